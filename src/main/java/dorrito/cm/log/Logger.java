package dorrito.cm.log;

import dorrito.apph.security.Log;

/**
 * Static logger of the connection layer. Every message goes through the program's own
 * {@link Log}, so its level switches and its log file apply here too.
 * <p>
 * A pattern is formatted with its arguments like {@link String#format(String, Object...)}; a
 * pattern without arguments is printed as it is. Messages carry no prefix.
 */
public class Logger
{
	private static boolean enabled = true;

	/**
	 * When disabled, only errors and exceptions are printed.
	 */
	public static void setEnableLogging(boolean enable)
	{
		enabled = enable;
	}

	/**
	 * Main selects the simple format, which prints the message only; it is the one format there is.
	 */
	public static void useSimpleLogFormat(boolean simple)
	{
	}

	public static void debug(Object pattern, Object... args)
	{
		log(Level.DEBUG, pattern, args);
	}

	public static void info(Object pattern, Object... args)
	{
		log(Level.INFO, pattern, args);
	}

	public static void warning(Object pattern, Object... args)
	{
		log(Level.WARNING, pattern, args);
	}

	/**
	 * A Throwable given as last argument is printed with its stack trace after the message.
	 */
	public static void error(Object pattern, Object... args)
	{
		log(Level.ERROR, pattern, args);
		// The Throwable also takes part in the formatting, so error("failed: %s", e) prints the
		// message with e in it, then the stack trace.
		if (args.length > 0 && args[args.length - 1] instanceof Throwable)
			Log.exception((Throwable) args[args.length - 1]);
	}

	/**
	 * Exceptions are passed on even while logging is disabled.
	 */
	public static void log(Throwable e)
	{
		Log.exception(e);
	}

	public static void log(Throwable e, Object pattern, Object... args)
	{
		log(Level.ERROR, pattern, args);
		Log.exception(e);
	}

	public static void log(Level level, Object pattern, Object... args)
	{
		// Errors pass even while logging is disabled.
		if (!enabled && level != Level.ERROR)
			return;

		// Without arguments, a '%' in the message needs no escaping. With arguments, a pattern
		// that does not match them makes String.format throw.
		String text = args.length == 0 ? String.valueOf(pattern) : String.format(String.valueOf(pattern), args);

		switch (level)
		{
			case DEBUG:
				// The text goes in as the argument of "%s", so a '%' in it is not read as a
				// pattern a second time.
				Log.d("%s", text);
				break;
			case INFO:
				Log.i("%s", text);
				break;
			case WARNING:
				Log.w("%s", text);
				break;
			default:
				Log.e("%s", text);
				break;
		}
	}
}
