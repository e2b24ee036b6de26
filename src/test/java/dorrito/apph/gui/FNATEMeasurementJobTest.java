package dorrito.apph.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.conn.ConnectionHandler;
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
		MeasurementJobs.selectTab(MeasurementType.FN_ATE_MEASUREMENT, 100, 1e6, ConfigManager.getConfig().fn.avg);
	}

	@AfterAll
	static void disconnect() throws Exception {
		SwingUtilities.invokeAndWait(() -> Gui.gui.selectMeasurementTab(MeasurementType.PN_MEASUREMENT));
		ConnectionHandler.disconnect();
		standIn.stop();
	}

	@Test
	void plotsTheSimulatedPhaseNoiseAndFollowsItsLevel() throws Exception {
		standIn.setPhaseNoise(-110, -20, -170);
		String status = MeasurementJobs.measure(30000);
		List<double[]> low = MeasurementJobs.plotted(100, 1e6);
		assertTrue(low.size() > 20, "plotted points: " + low.size() + "\n" + status);
		assertEquals(0, MeasurementJobs.medianDeviation(low, standIn::phaseNoiseAt), 1.5);

		standIn.setPhaseNoise(-100, -20, -170);
		MeasurementJobs.measure(30000);
		List<double[]> high = MeasurementJobs.plotted(100, 1e6);
		double shift = MeasurementJobs.medianDeviation(high, f -> 0) - MeasurementJobs.medianDeviation(low, f -> 0);
		assertEquals(10, shift, 2);
		standIn.setPhaseNoise(-110, -20, -160);
	}
}
