package dorrito.apph.gui;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.stub.instrument.InstrumentStandIn;

/**
 * High-drift phase noise (FNATETab) against the stand-in: FNATEMeasurement configures the
 * instrument's FN run, waits for its averages and plots the trace it reads back.
 */
class FNATEMeasurementJobTest {

	private static InstrumentStandIn standIn;

	@BeforeAll
	static void connect() throws Exception {
		standIn = StandIn.startAndConnect();
		// No offset range is passed, so the tab keeps the range it read from the device.
		MeasurementJobs.selectTab(MeasurementType.FN_ATE_MEASUREMENT, ConfigManager.getConfig().fn.avg);
	}

	@AfterAll
	static void disconnect() throws Exception {
		TabJob.leave(standIn);
	}

	@Test
	void plotsTheSimulatedPhaseNoiseAndFollowsItsLevel() throws Exception {
		// The assert needs more than 20 plotted points, fewer than the 50 needed in baseband.
		MeasurementJobs.assertPlotsTheNoiseAndFollowsItsLevel(standIn, 20);
	}
}
