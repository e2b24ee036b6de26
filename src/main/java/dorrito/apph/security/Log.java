package dorrito.apph.security;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.version.APVersionControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Formatter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jfree.ui.FilesystemFilter;

/**
 * A static logger. Each enabled level goes to the console and, while APCrypto has a writer, to the
 * encoded log file. The first logging call loads logconfig.txt and opens the file if FILE_OUTPUT
 * is set.
 */
public class Log {
	/**
	 * Show timestamps, and which log levels are enabled
	 */
	private static boolean SHOW_TIME = true;
	public static boolean INFO = true;
	private static boolean WAR = true;
	private static boolean ERR = true;
	public static boolean COMM = false;
	public static boolean THREAD = false;
	public static boolean DEBUG = false;
	public static boolean JK = false;

	/**
	 * Save log files on disk?
	 */
	public static boolean FILE_OUTPUT = false;

	private static Formatter formatter = null;

	private static boolean initialized = false;

	private static void init() {
		getShowLogFromFile();
		resetCrypto();
		print(String.format("Log initialized: GUI v%s", APVersionControl.version), "INIT");
		// Set only after the first print. print never calls init, so this does not recurse.
		initialized = true;
	}

	public static void resetCrypto() {
		// A null file closes the current writer, so file output stops whenever FILE_OUTPUT is
		// false.
		APCrypto.reset(FILE_OUTPUT ? ConfigManager.getLogfile() : null);
	}

	/**
	 * Turns on every level, overriding logconfig.txt, before the new file is opened.
	 */
	public static void startCrypto(File logfile) {
		THREAD = true;
		JK = true;
		WAR = true;
		ERR = true;
		INFO = true;
		DEBUG = true;
		COMM = true;

		APCrypto.reset(logfile);
	}

	public static void startCrypto(File logfile, boolean comm, boolean debug, boolean info, boolean err, boolean war, boolean jk, boolean thread) {
		COMM = comm;
		DEBUG = debug;
		INFO = info;
		ERR = err;
		WAR = war;
		JK = jk;
		THREAD = thread;

		APCrypto.reset(logfile);
	}

	/**
	 * Asks for the file through a GUI dialog. Cancelling clears FILE_OUTPUT and closes any open
	 * writer.
	 */
	public static void startCrypto() {
		if (!FILE_OUTPUT) {
			resetCrypto();
			return;
		}

		JFileChooser fc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
		fc.setFileFilter(new FilesystemFilter(".log", "GUI Log File"));
		fc.setDialogTitle("Choose log file");

		int ret = fc.showSaveDialog(Gui.gui);
		if (ret != JFileChooser.APPROVE_OPTION) {
			FILE_OUTPUT = false;
			resetCrypto();
			return;
		}

		File file = fc.getSelectedFile();
		// For example, "run" becomes "run.log"; a name already ending in ".log" is kept.
		if (!file.getAbsolutePath().endsWith(".log")) {
			file = new File(file.getAbsolutePath() + ".log");
		}

		startCrypto(file);
	}

	private static void getShowLogFromFile() {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader("logconfig.txt"));
			while (in.ready()) {
				String line = in.readLine();
				// Each line is a four-letter key, one separator character and the value, for
				// example "info true". The jk key is "jk" followed by three spaces, then the
				// value. Shorter lines are skipped.
				if (line == null || line.isEmpty() || line.length() < 5) {
					continue;
				}
				String mark = line.substring(0, 4);
				// parseBoolean gives true only for "true" in any case, so any other value, typos
				// included, turns the level off.
				String value = line.substring(5);
				if (mark.equalsIgnoreCase("show")) {
					SHOW_TIME = Boolean.parseBoolean(value);
				} else if (mark.equalsIgnoreCase("info")) {
					INFO = Boolean.parseBoolean(value);
				} else if (mark.equalsIgnoreCase("warn")) {
					WAR = Boolean.parseBoolean(value);
				} else if (mark.equalsIgnoreCase("erro")) {
					ERR = Boolean.parseBoolean(value);
				} else if (mark.equalsIgnoreCase("comm")) {
					COMM = Boolean.parseBoolean(value);
				} else if (mark.equalsIgnoreCase("thre")) {
					THREAD = Boolean.parseBoolean(value);
				} else if (mark.equalsIgnoreCase("debu")) {
					DEBUG = Boolean.parseBoolean(value);
				} else if (mark.equalsIgnoreCase("jk  ")) {
					JK = Boolean.parseBoolean(value);
				}
			}
		} catch (Exception e) {
			// operation failed and this is fine.
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Prints out a threading message
	 * @param pattern: message
	 * @param args: arguments
	 */
	public static void t(final Object pattern, final Object... args) {
		formatter = new Formatter();
		if (!initialized)
			init();

		if (THREAD) {
			print(formatter.format(pattern.toString(), args).toString(), "T");
		}
	}

	/**
	 * Prints out an info message
	 * @param pattern: message
	 * @param args: arguments
	 */
	public static void i(final Object pattern, final Object... args) {
		formatter = new Formatter();
		if (!initialized)
			init();

		if (INFO) {
			print(formatter.format(pattern.toString(), args).toString(), "I");
		}
	}

	/**
	 * Prints out a special info message for JK
	 * @param pattern: message
	 * @param args: arguments
	 */
	public static void j(final Object pattern, final Object... args) {
		formatter = new Formatter();
		if (!initialized)
			init();

		if (JK) {
			print(formatter.format(pattern.toString(), args).toString(), "J");
		}
	}

	/**
	 * Prints out a debugging (verbose) message
	 * @param pattern: message
	 * @param args: arguments
	 */
	public static void d(final Object pattern, final Object... args) {
		formatter = new Formatter();
		if (!initialized)
			init();

		if (DEBUG) {
			print(formatter.format(pattern.toString(), args).toString(), "D");
		}
	}

	/**
	 * Prints out a communication message
	 * @param pattern: message
	 * @param args: arguments
	 */
	public static void c(final Object pattern, final Object... args) {
		formatter = new Formatter();
		if (!initialized)
			init();

		if (COMM) {
			print(formatter.format(pattern.toString(), args).toString(), "C");
		}
	}

	private static boolean enableErrorStackTrace = false;

	public static void enableErrorStackTrace(boolean enable) {
		enableErrorStackTrace = enable;
	}

	/**
	 * Prints out an error message. If enableErrorStackTrace(true) was called before it will append the stack trace.
	 * @param pattern: message
	 * @param args: arguments
	 */
	public static void e(final Object pattern, final Object... args) {
		formatter = new Formatter();
		if (!initialized)
			init();

		// Not gated by ERR: errors always reach stderr and the file.
		err(formatter.format(pattern.toString(), args).toString(), "E");

		if (enableErrorStackTrace) {
			printStackTrace();
		}
	}

	/**
	 * Prints out an exception with its stack trace.
	 * @param e
	 */
	public static void exception(Throwable e) {
		if (!initialized)
			init();

		// With Windows line ends the split would put an empty line between each pair; for example
		// "a\r\nb" gives "a", "", "b".
		ex(ExceptionUtils.getStackTrace(e).replace("\r\n", "\n"), "EXCEPTION");
	}

	/**
	 * Prints out an exception message in pattern style.
	 * @param pattern
	 * @param args
	 */
	public static void exception(Object pattern, Object... args) {
		formatter = new Formatter();
		if (!initialized)
			init();

		ex(formatter.format(pattern.toString(), args).toString(), "UNCAUGHT EXCEPTION");
	}

	/**
	 * Prints out a warning message - tag is W
	 * @param pattern
	 * @param args
	 */
	public static void w(final Object pattern, final Object... args) {
		formatter = new Formatter();
		if (!initialized)
			init();

		// Not gated by WAR: warnings always reach stderr and the file.
		err(formatter.format(pattern.toString(), args).toString(), "W");
	}

	/**
	 * Splits a message into its lines; text made only of line breaks gives one empty line.
	 */
	private static String[] lines(String text) {
		// split drops trailing empty strings, so text ending in a line break gets no blank last
		// line.
		String[] parts = text.split("[\\n\\r]");
		return parts.length == 0 ? new String[] { "" } : parts;
	}

	/**
	 * Prints a tagged message to standard output and the log file
	 * @param text: message
	 * @param tag: tag
	 */
	private static void print(String text, String tag) {
		String[] parts = lines(text);
		if (SHOW_TIME) {
			SimpleDateFormat sdf = new SimpleDateFormat("[HH:mm:ss.SSS]");
			tag = sdf.format(Calendar.getInstance().getTime()) + " " + tag;
		}

		String pre = "";
		if (parts.length > 1) {
			// Continuation lines are indented to the tag's width so "| " lines up under ": ". For
			// example, "I: a" is followed by " | b".
			pre = StringUtils.repeat(" ", tag.length());
		}

		System.out.println(tag + ": " + parts[0]);
		APCrypto.addString(tag + ": " + parts[0] + "\n");
		for (int i = 1; i < parts.length; i++) {
			System.out.println(pre + "| " + parts[i]);
			APCrypto.addString(pre + "| " + parts[i] + "\n");
		}
	}

	/**
	 * Prints a tagged message to standard error and the log file
	 * @param text
	 * @param tag
	 */
	private static void err(String text, String tag) {
		String[] parts = lines(text);
		if (SHOW_TIME) {
			SimpleDateFormat sdf = new SimpleDateFormat("[HH:mm:ss.SSS]");
			tag = sdf.format(Calendar.getInstance().getTime()) + " " + tag;
		}

		String pre = "";
		if (parts.length > 1) {
			pre = StringUtils.repeat(" ", tag.length());
		}

		System.err.println(tag + ": " + parts[0]);
		// The leading ">" marks stderr lines in the file only; the console copy has no marker.
		APCrypto.addString(">" + tag + ": " + parts[0] + "\n");
		for (int i = 1; i < parts.length; i++) {
			System.err.println(pre + "| " + parts[i]);
			APCrypto.addString(">" + pre + "| " + parts[i] + "\n");
		}
	}

	private static void ex(String text, String tag) {
		String[] parts = lines(text);
		if (SHOW_TIME) {
			SimpleDateFormat sdf = new SimpleDateFormat("[HH:mm:ss.SSS]");
			tag = sdf.format(Calendar.getInstance().getTime()) + " " + tag;
		}

		String pre = "";
		if (parts.length > 1) {
			pre = StringUtils.repeat(" ", tag.length());
		}

		System.err.println(tag + ": " + parts[0]);
		APCrypto.addString(">" + tag + ": " + parts[0] + "\n");
		for (int i = 1; i < parts.length; i++) {
			System.err.println(pre + "| " + parts[i]);
			APCrypto.addString(">" + pre + "| " + parts[i] + "\n");
		}
	}

	/**
	 * Prints out the stack trace
	 */
	public static void printStackTrace() {
		if (!initialized)
			init();

		// The printed trace starts at this method, not at the caller.
		Throwable t = new Throwable();
		t.printStackTrace();
	}
}
