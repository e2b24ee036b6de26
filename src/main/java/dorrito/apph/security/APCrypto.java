/*
 * Obscures log text with a repeating-key shift over code points, writing each shifted character to
 * the log file as it arrives and keeping all of it in memory. reset must be given a file before
 * addString records anything. counter carries the key position across calls. decrypt undoes the
 * shift on text that starts at the last reset.
 */
package dorrito.apph.security;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class APCrypto {
	private static int counter = 0;
	private static String password = "<log-password>";
	private static String currentString = "";
	private static int MAX = 128;
	private static File logFile = null;
	private static PrintWriter writer = null;

	public static boolean reset(File file) {
		if (writer != null) {
			writer.flush();
			writer.close();
			writer = null;
		}

		// Restarting the key position here is what lets decrypt, which indexes the key from zero,
		// undo the text written since this reset.
		counter = 0;
		currentString = "";

		if (file != null) {
			logFile = file;
			try {
				writer = new PrintWriter(logFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}

			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					if (writer != null) {
						writer.flush();
						writer.close();
						writer = null;
					}
					System.out.println("shutdown hook activated");
				}
			});
		}
		return true;
	}

	public static void addString(String text) {
		if (writer == null)
			return;

		for (int i = 0; i < text.length(); i++) {
			int c = text.codePointAt(i);
			int p = password.codePointAt(counter % password.length());

			// Example: c = 100 and p = 60 give 160, which wraps to 32; decrypt then takes 32 - 60
			// = -28 and adds 128 to get back 100.
			int n = c + p;
			while (n > MAX)
				n -= MAX;

			String nStr = new String(new int[] { n }, 0, 1);
			currentString += nStr;
			if (writer != null) {
				writer.append(nStr);
			}

			counter++;
		}
		if (writer != null) {
			writer.flush();
		}
	}

	public static String getEncryptedString() {
		return currentString;
	}

	public static String decrypt(String text) {
		String output = "";
		for (int i = 0; i < text.length(); i++) {
			int c = text.codePointAt(i);
			int p = password.codePointAt(i % password.length());

			int n = c - p;
			while (n < 0)
				n += MAX;

			String nStr = new String(new int[] { n }, 0, 1);
			output += nStr;
		}
		return output;
	}
}
