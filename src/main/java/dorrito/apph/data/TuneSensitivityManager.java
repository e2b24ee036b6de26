/*
 * Returns divider and N bounds for tuning, rereading the configured frequency from ConfigManager
 * on every call so results track the current config; getMinN is fixed at 2048.
 */
package dorrito.apph.data;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;

public class TuneSensitivityManager {

	public static int getMinDiv() {

		Config config = ConfigManager.getConfig();

		int minDiv = 4;
		// The two checks run in order, so 50e6 gives 512 while 20e6 passes both and ends at 8;
		// 110e6 and above keeps 4.
		if (config.frequency < 110e6)
			minDiv = 512;
		if (config.frequency < 31e6)
			minDiv = 8;

		return minDiv;
	}

	public static int getMaxDiv(int maxDiv) {

		Config config = ConfigManager.getConfig();

		// computed but not used for the result
		int scaledDiv = 32 * maxDiv;

		int div = 8192;
		if (config.frequency < 30e6)
			div = 256;

		return div;
	}

	public static int getMinN() {
		return 2048;
	}

	public static int getMaxN() {

		Config config = ConfigManager.getConfig();

		int maxN = 262144;
		if (config.frequency < 31e6)
			maxN = 1048576;

		return maxN;
	}
}
