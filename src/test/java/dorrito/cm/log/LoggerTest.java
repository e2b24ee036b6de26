/*
 * Captures System.err to check three things: disabled logging drops warnings but still prints
 * errors, and a message without arguments is printed unformatted, so its % survives.
 */
package dorrito.cm.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LoggerTest {

	@Test
	void disabledLoggingStillPrintsErrors() {
		// Saved and restored in finally, so a failing call cannot leave System.err redirected or
		// logging off for later tests.
		final PrintStream err = System.err;
		final ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			Logger.setEnableLogging(false);
			Logger.warning("LoggerTest warning %d", 1);
			Logger.error("LoggerTest error %d", 2);
			Logger.setEnableLogging(true);
			Logger.warning("LoggerTest 100% warning"); // no arguments: printed as it is
		} finally {
			Logger.setEnableLogging(true);
			System.setErr(err);
		}
		final String out = captured.toString();
		assertFalse(out.contains("LoggerTest warning 1"), out);
		assertTrue(out.contains("LoggerTest error 2"), out);
		assertTrue(out.contains("LoggerTest 100% warning"), out);
	}
}
