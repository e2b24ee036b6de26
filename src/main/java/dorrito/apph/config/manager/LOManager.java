/*
 * Keeps local-oscillator and downconversion settings in static fields and computes the LO plan for
 * targets of at least 40 GHz. downconversionCalculateParameters picks a PFD frequency of 6 GHz
 * divided by the smallest suitable divider, stores the PFD, LO and measurement frequencies, and
 * sends them to the instrument only when the target has changed.
 */
package dorrito.apph.config.manager;

import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.conn.ConnectionManager;

public class LOManager
{

	public static boolean sourceLO1Enable = false;
	public static boolean sourceLO2Enable = false;
	public static double sourceLO1Freq = 1e9;
	public static double sourceLO2Freq = 1e9;

	public static boolean enableDownconversionMode = false;
	/**
	 * Zu messende Frequenz bei den Downconversions.
	 */
	public static double downconversionFrequency = 8.7e10;
	public static double downconversionFrequencyPFD = 0.0;
	public static double downconversionFrequencyLO = 0.0;
	public static double downconversionFrequencyMeasurement = 0.0;
	/**
	 * Multiplikationsfaktor der LO-Frequenz.
	 */
	public static int downconversionLOMultiplier = 6;
	/**
	 * Minimale Messfrequenz für die Downconversion.
	 */
	public static final double DOWNCONVERSION_FREQ_MEAS_MIN = 100e6;
	/**
	 * Maximale Messfrequenz für die Downconversion.
	 */
	public static final double DOWNCONVERSION_FREQ_MEAS_MAX = 1300e6;

	/**
	 * Tuning sensitivity factor.
	 */
	public static final double TUNING_SENS_FACTOR = 61.0;

	/**
	 * Berechnet die Parameter der Downconversion und sendet sie bei
	 * geänderter Frequenz an das Gerät.
	 *
	 * @param freq
	 */
	public static void downconversionCalculateParameters(double freq)
	{
		if (freq < 40e9) {
			return;
		}
		double oldFreq = downconversionFrequency;
		downconversionFrequency = freq;
		double pfdFreqMin;
		int n = downconversionLOMultiplier;
		// loMin exceeds loMax. Taking lo as the floor index at loMin keeps the measurement
		// frequency at least 100 MHz, and an index at loMax that differs keeps it below 1300 MHz.
		double loMin = (freq - DOWNCONVERSION_FREQ_MEAS_MIN) / n;
		double loMax = (freq - DOWNCONVERSION_FREQ_MEAS_MAX) / n;
		int divider = 1;
		int lo;
		lo = 1;
		// Kleinsten Teiler suchen, bei dem ein LO-Vielfaches im Messbereich liegt
		for (; divider < 127; divider++) {
			pfdFreqMin = 6.0e9 / divider;
			int loMaxIndex = (int) (loMax / pfdFreqMin);
			int loMinIndex = (int) (loMin / pfdFreqMin);
			// Example: 87 GHz with n 6 gives loMin 14.483 GHz and loMax 14.283 GHz. Divider 5 (PFD
			// 1.2 GHz) is the first to give different indices, 12 and 11, so LO is 14.4 GHz and
			// the measurement frequency is 600 MHz.
			if (loMaxIndex != loMinIndex) {
				lo = loMinIndex;
				break;
			}
		}

		// If no divider below 127 qualifies, divider ends at 127 and lo stays 1.
		downconversionFrequencyPFD = 6.0e9 / divider;
		downconversionFrequencyLO = downconversionFrequencyPFD * lo;
		downconversionFrequencyMeasurement = downconversionFrequency
				- n * (downconversionFrequencyLO);

		if (oldFreq != downconversionFrequency) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_DOWNCONVERSION_FREQ.addParameter(String.valueOf(downconversionFrequency)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_DOWNCONVERSION_STAT.addParameter("ON"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_LO1_ENABLE.addParameter("ON"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_LO2_ENABLE.addParameter("ON"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_FREQ.addParameter(String.valueOf(downconversionFrequencyMeasurement)));
		}
	}
}
