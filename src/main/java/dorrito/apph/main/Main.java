/*
 * Starts the application. main prepares version control, the log format, language and the
 * connection handler, and keeps a copy of the command-line arguments. It then turns on file
 * logging for -l or -log, installs a process-wide handler for uncaught exceptions, shows the
 * splash screen unless -e is given, fixes the default locale and creates the ThreadManager. The
 * argument copy must be stored before setupLogIfNeccessary runs, because that method reads the
 * arguments back through getComandLineArguments rather than from main's parameter.
 */
package dorrito.apph.main;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.security.OSUtil;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;
import dorrito.cm.log.Logger;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class Main {
	
	private static String[] cmdArgs;

	/** Main method for starting the APPH
	 */
	public static void main(String[] args) {
		
		APVersionControl.init();
		
		Logger.useSimpleLogFormat(true);

		if (OSUtil.isLinux()) {
			// On Linux the four log settings JK, INFO, DEBUG and COMM all take the value of
			// Log.THREAD through one chained assignment.
			Log.JK = Log.INFO = Log.DEBUG = Log.COMM = Log.THREAD;
		}

		Lang.init();
		
		ConnectionHandler.init(
			null,
			ConfigManager.getLogfile(),
			OEMManager.getLibraryFolder(),
			ConfigManager.debugModeEnabled,
			ConfigManager.enableLowNoiseMode);
		
		cmdArgs = args.clone();

		setupLogIfNeccessary();
		
		setupExceptionHandler();

		if (!Arrays.asList(args).contains("-e")) {
			ThreadManager.showSplashScreen();
		}

		// This is set before the ThreadManager is created, so String.format calls made after it,
		// such as the tuning voltage in Initializer, write a dot as the decimal mark.
		Locale.setDefault(new Locale("en", "US"));

		new ThreadManager();
		
		APVersionControl.checkGUIOnStartup();
	}

	private static void setupLogIfNeccessary() {
		if (containsArguments(getComandLineArguments(), "-l", "-log")) {
			Log.FILE_OUTPUT = true;
			Log.startCrypto();
		}
	}

	/**
	 * Each argument is compared with each key, ignoring case, so "-LOG" matches "-log". A null or
	 * empty argument array gives false.
	 */
	private static boolean containsArguments(String[] args, String... keys) {
		if (args == null) {
			return false;
		}

		if (args.length == 0) {
			return false;
		}

		for (int i = 0; i < args.length; i++) {
			for (String key : keys) {
				if (args[i].equalsIgnoreCase(key)) {
					return true;
				}
			}
		}

		return false;
	}

	public static void setupExceptionHandler() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			/**
			 * method to handle occuring uncaught exceptions
			 * 
			 * @param thread the thread in which the exception occurred
			 * @param e      the exception, or error that occurred
			 */
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				// Line endings in the stack trace are reduced to \n before it is logged with the
				// thread's name.
				String s = ExceptionUtils.getStackTrace(e).replace("\r\n", "\n");
				Log.exception("in Thread '%s':\n %s", thread.getName(), s);
			}
		});
	}

	public static String[] getComandLineArguments() {
		return cmdArgs;
	}

}
