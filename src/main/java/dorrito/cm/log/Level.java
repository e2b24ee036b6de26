package dorrito.cm.log;

/**
 * The levels {@link Logger#log(Level, Object, Object...)} accepts.
 */
public enum Level
{
	DEBUG,
	INFO,
	WARNING,
	/**
	 * ERROR is the only level printed while logging is disabled.
	 */
	ERROR
}
