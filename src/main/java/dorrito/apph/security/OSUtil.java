package dorrito.apph.security;

import java.util.Locale;

/**
 * Tells which operating system the GUI runs on, from the "os.name" system property. The name is
 * read once, when the class is first used.
 */
public class OSUtil {
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	/**
	 * True on any Windows version ("Windows 10", "Windows Server 2019", ...).
	 */
	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}

	/**
	 * True when os.name starts with "linux" in any case, since the name was lower-cased once at
	 * load.
	 */
	public static boolean isLinux() {
		return OS_NAME.startsWith("linux");
	}
}
