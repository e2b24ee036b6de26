package dorrito.apph.meas.measurements.signaldetection;

import dorrito.apph.conn.APDevice.MeasurementType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps the last signal found by the periodic frequency search, one per measurement type, and
 * tells the search when it may be skipped.
 */
public class FrequencySearchManager {

	/**
	 * A detected signal is trusted this long after it was stored; within it the periodic search
	 * of the same measurement type is skipped. The periodic search is queued every 500 ms and
	 * runs the check twice per pass, so this spares the repeated check in the same pass and the
	 * next tick, while staying well below the 5 s in which PhNMeasurement only re-reads the power.
	 */
	public static final long HOLD_TIME_MS = 1000;

	/**
	 * Immutable pair of frequency and storage time, so a reader never sees a half-updated entry.
	 */
	private static class Signal {
		final double frequencyHz;
		final long timeMs;

		Signal(double frequencyHz, long timeMs) {
			this.frequencyHz = frequencyHz;
			this.timeMs = timeMs;
		}
	}

	/**
	 * EnumMap is not thread-safe, so every access goes through the synchronized static methods
	 * below.
	 */
	private static final Map<MeasurementType, Signal> lastSignals = new EnumMap<>(MeasurementType.class);

	/**
	 * @return true if a signal (frequency above 0 Hz) was stored for this measurement type less
	 *         than HOLD_TIME_MS ago; false if none was stored, it is older, or no signal was found
	 */
	public static synchronized boolean skipDetection(MeasurementType type) {
		final Signal s = lastSignals.get(type);
		// NaN and 0 Hz fail the frequency test. If the clock steps back, the difference goes
		// negative and the old signal still counts as fresh.
		return s != null && s.frequencyHz > 0 && System.currentTimeMillis() - s.timeMs < HOLD_TIME_MS;
	}

	/**
	 * Replaces the stored signal of this measurement type by the given one, stamped with the
	 * current time (the power is not kept: nothing reads it). A frequency of 0 Hz or below (or NaN)
	 * means no signal was found.
	 */
	public static synchronized void applyLastSignal(MeasurementType type, double frequencyHz, double powerDbm) {
		// Overwrites unconditionally, so storing a failed search ends the hold of an earlier valid
		// signal at once.
		lastSignals.put(type, new Signal(frequencyHz, System.currentTimeMillis()));
	}
}
