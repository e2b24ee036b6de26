package dorrito.apph.meas.measurements.beat;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.meas.measurements.lock.Locking;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

import org.jfree.data.Range;

/**
 * Reads the beat amplitude (Kphi) of the phase detectors from one time trace. Extends Locking
 * only to use its static time sample reader.
 */
public class BeatRead extends Locking {

	/**
	 * Reads one time trace of the channels in board and returns Kphi per channel: half the
	 * peak-to-peak voltage of that channel's samples. A failed read is repeated until it succeeds
	 * or the measurement is stopped.
	 * @param board the channels to read: A, B or BOTH
	 * @param showBeat true to show the traces in the time domain plot
	 * @param carrierHz the carrier frequency, only logged
	 * @param samples samples per channel
	 * @param div sampling divider
	 * @return {Kphi A, Kphi B} in V; a channel not in board gives 0, and both are 0 if the
	 *         measurement was stopped before a trace was read
	 */
	public static double[] getKphi(Board board, boolean showBeat, double carrierHz, int samples, int div) {
		final MeasurementCommunication communication = ThreadManager.getMeasurementCommunication();
		// These zeros are returned as they are when the measurement stops before any trace
		// arrives.
		final double[] kphi = { 0, 0 };
		// channel B is the second of two channels, so it needs both read
		final int channels = board.contains(Board.B) ? 2 : 1;
		// The raised divider is the one used for the duration and written to the log.
		if (channels == 2 && div == 1)
			div = 2; //no div1 for two channel measurement
		double[][][] wfm = null;
		// readTimeSamples returns null on a short or stopped read, so this retries until a full
		// trace arrives.
		while (wfm == null) {
			wfm = readTimeSamples(communication, samples, div, channels);
			if (wfm == null && communication.checkStopMeasurement(false))
				return kphi;
		}
		if (board.contains(Board.A))
			kphi[0] = 0.5 * Helper.getPeakPeak(wfm[0][1]);
		if (board.contains(Board.B))
			kphi[1] = 0.5 * Helper.getPeakPeak(wfm[1][1]);

		if (showBeat) {
			// Capture length in seconds. For example, 1000 samples at div 2 and 1,000,000 samples
			// per second span 2 ms.
			final double durationS = (double) samples * div / ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
			final APAxes axes = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL),
					ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN,
					new Range(0, durationS), null);
			// Channel A goes to trace 1 and channel B to trace 2. A channel not in board is passed
			// as null.
			ConfigManager.setTimeTrace(board.contains(Board.A) ? wfm[0] : null, axes, -1.0, 1.0, 1, true);
			ConfigManager.setTimeTrace(board.contains(Board.B) ? wfm[1] : null, axes, -1.0, 1.0, 2, true);
		}
		Log.d("getKphi: carrier %s, N=%d div=%d, %s -> KphiA=%.4f V KphiB=%.4f V", Helper.f2S(carrierHz),
				samples, div, board, kphi[0], kphi[1]);
		return kphi;
	}
}
