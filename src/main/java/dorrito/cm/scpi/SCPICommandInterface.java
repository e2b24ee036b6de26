package dorrito.cm.scpi;

/**
 * A command the connection manager can send: its text, the parameters and options set through the
 * builder methods, and the timeout the manager applies while it waits for the reply.
 */
public interface SCPICommandInterface
{
	enum ActionType
	{
		SYSTEM,
		COMMUNICATION
	}

	enum ResponseType
	{
		STRING,
		NONE
	}

	/**
	 * @return the command text with its parameters filled in, or null for SYSTEM actions
	 */
	String getCommand();

	/**
	 * These return a command, so calls can be chained, as in
	 * SCPI.QRY_DIAG_READ_TRANSIENT.addParameter("A").
	 */
	SCPICommandInterface addParameter(String... parameter);

	SCPICommandInterface executionOption(Object... option);

	/**
	 * Until this is called, getTimeout gives -1.
	 */
	SCPICommandInterface setTimeout(int timeoutMs);

	/**
	 * @return the timeout in ms set for this command, or -1 if none was set
	 */
	int getTimeout();

	/**
	 * @return STRING for queries answered by a text line; NONE for commands and for queries
	 *         answered in binary
	 */
	ResponseType getResponseType();
}
