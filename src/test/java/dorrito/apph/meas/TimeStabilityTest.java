package dorrito.apph.meas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.StabilityManager;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.gui.tabs.TimeStabilityTab;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.stub.instrument.InstrumentStandIn;

/** The time stability measurement, run from its tab against the stand-in's drifting counter input. */
class TimeStabilityTest {

	private InstrumentStandIn standIn;

	@AfterEach
	void tearDown() throws Exception {
		TransientAnalyzerTest.leave(standIn);
	}

	/**
	 * Starts a stand-in whose counter input drifts by drift per second, selects the time stability tab,
	 * waits until the periodic frequency search has found the carrier and starts the measurement.
	 */
	static InstrumentStandIn startDriftRun(double drift) throws Exception {
		InstrumentStandIn standIn = TransientAnalyzerTest.startStandIn("TSTAB");
		TransientAnalyzerTest.connectAndSelect(MeasurementType.TIME_STABILITY_MEASUREMENT, TimeStabilityTab.class);
		standIn.setCounterDrift(drift, 1e-12);
		long end = System.currentTimeMillis() + 10000;
		// Written negated so that a NaN frequency keeps the loop waiting.
		while (!(Math.abs(ConfigManager.getConfig().frequency - 1e9) < 1) && System.currentTimeMillis() < end)
			Thread.sleep(100); // the periodic frequency search finds the carrier
		assertEquals(1e9, ConfigManager.getConfig().frequency, 1);

		ThreadManager.addMeasRequest(eMeasRequest.START_MEASUREMENT);
		return standIn;
	}

	@Test
	void allanDeviationOfALinearDriftGrowsAsDriftTimesTauOverRootTwo() throws Exception {
		final double drift = 1e-8; // per second
		standIn = startDriftRun(drift);
		long end = System.currentTimeMillis() + 30000;
		// about 5 s of counts are dropped at the start; processed every 2 s
		while ((StabilityManager.adevTStab == null || StabilityManager.measurementTime < 13) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		ThreadManager.stopAllMeasurements();

		double[][] adev = StabilityManager.adevTStab;
		assertNotNull(adev, "Allan deviation plotted");
		int checked = 0;
		for (int i = 0; i < adev[0].length; i++) {
			double tau = adev[0][i];
			assertFalse(Double.isNaN(adev[1][i]), "tau " + tau + " has a deviation");
			// Short taus are still checked for NaN above; only the value check is skipped.
			if (tau < 0.3)
				continue; // shorter taus average few gates

			// The Allan deviation of a linear drift D is D·τ/√2. For D = 1e-8 and τ = 1 s, this is
			// 7.07e-9 ± 1.77e-9.
			assertEquals(drift * tau / Math.sqrt(2), adev[1][i], 0.25 * drift * tau / Math.sqrt(2), "tau " + tau);
			checked++;
		}
		// More than three taus of at least 0.3 s must have been checked.
		assertTrue(checked > 3, "points checked: " + checked);
	}
}
