/*
 * Checks device commands against model limits. For devices reporting isAPPH6040 or isAPPH6000,
 * checkParameter caps a FREQ value at 7.1e9 through capFrequency. When the value changes, it
 * rewrites the value in place and returns false.
 */
package dorrito.apph.security;

import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.threadmanager.Helper;

public class APSecurityManager {

	public static final boolean GLASSPANE_ENABLED = false;

	public static class Command {
		public ConnectionManager.Board board;
		public ConnectionManager.Cmd param;
		public String value;

		public Command(ConnectionManager.Board board, ConnectionManager.Cmd param, String value) {
			this.board = board;
			this.param = param;
			this.value = value;
		}
	}

	public static boolean checkParameter(APDevice dev, Command cmd) {
		if ((dev.isAPPH6040() || dev.isAPPH6000()) && cmd.param == ConnectionManager.Cmd.FREQ) {
			double frequency = Helper.parseDouble(cmd.value, 1e8);
			double f = capFrequency(dev, frequency);
			if (f != frequency) {
				// %.0f writes the capped value with no decimals, so 7.1e9 becomes "7100000000".
				// The false return tells the caller that the command was changed.
				cmd.value = String.format("%.0f", f);
				return false;
			}
		}

		return true;
	}

	public static double capFrequency(APDevice dev, double f) {
		if (dev.isAPPH6040() || dev.isAPPH6000()) {
			// maximum frequency for APPH6000 and APPH6040
			if (f > 7.1e9) {
				return 7.1e9;
			}
		}

		return f;
	}

	public static String getNewUpdateURL() {
		return OEMManager.getNewUpdateURL();
	}

	public static String getV2UpdateURL() {
		return OEMManager.getV2UpdateURL();
	}
}
