package dorrito.apph.meas.calibration;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.Calibration;

/**
 * Level correction of spectrum monitoring traces for firmware that returns uncalibrated spectra.
 */
public class SpecMonitoringCalibrator {

	/**
	 * Corrects the level row of a {frequency, level} spectrum in place with the RF calibration
	 * of the given calibration data; the frequency row must be ascending.
	 * @param spectrum [0] frequencies in Hz, [1] levels; null is ignored
	 * @param cal the calibration to use, or null for the one loaded for the current device
	 */
	public static void calibrateSpectrum(double[][] spectrum, Calibration cal) {
		// A null cal is replaced by the shared ConfigManager.cal read at call time. If that is
		// also null, the next call throws a NullPointerException.
		if (cal == null)
			cal = ConfigManager.cal;
		cal.calibrateSpectrumRF(spectrum);
	}
}
