package dorrito.apph.meas.measurements.signaldetection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dorrito.apph.conn.APDevice.MeasurementType;

/**
 * Uses measurement types the program itself does not pass (it passes PN_MEASUREMENT), so the
 * periodic search of a running program does not interfere.
 */
class FrequencySearchManagerTest {

	@Test
	void aFoundSignalIsHeldPerTypeAndReplacedByTheLastOne() {
		final MeasurementType type = MeasurementType.APN_MEASUREMENT;
		final MeasurementType otherType = MeasurementType.FN_ATE_MEASUREMENT;
		// Clears any signal held for otherType, for example by an earlier test in the same JVM.
		FrequencySearchManager.applyLastSignal(otherType, 0, -100);

		FrequencySearchManager.applyLastSignal(type, 1e9, 0);
		assertTrue(FrequencySearchManager.skipDetection(type));
		// A held signal counts only for its own type.
		assertFalse(FrequencySearchManager.skipDetection(otherType));

		// no signal found (0 Hz or NaN) replaces the held one
		FrequencySearchManager.applyLastSignal(type, 0, -100);
		assertFalse(FrequencySearchManager.skipDetection(type));
		FrequencySearchManager.applyLastSignal(type, 1e9, 0);
		FrequencySearchManager.applyLastSignal(type, Double.NaN, -100);
		assertFalse(FrequencySearchManager.skipDetection(type));
	}

	@Test
	void aFoundSignalIsNoLongerHeldAfterTheHoldTime() throws InterruptedException {
		final MeasurementType type = MeasurementType.TRANSIENT_ANALYSIS_MEASUREMENT;
		FrequencySearchManager.applyLastSignal(type, 1e9, 0);
		assertTrue(FrequencySearchManager.skipDetection(type));
		// 20 ms past the hold time, as a margin.
		Thread.sleep(FrequencySearchManager.HOLD_TIME_MS + 20);
		assertFalse(FrequencySearchManager.skipDetection(type));
	}
}
