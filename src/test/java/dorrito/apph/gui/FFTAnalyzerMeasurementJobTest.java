package dorrito.apph.gui;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.stub.instrument.InstrumentStandIn;

/**
 * FFT analyzer (FFTAnalyzerTab) against the stand-in: BBMeasurement adjusts the gain and reads the
 * FFT stages without lock or calibration; the plot shows the input's voltage noise.
 */
class FFTAnalyzerMeasurementJobTest {

	private static InstrumentStandIn standIn;

	@BeforeAll
	static void connect() throws Exception {
		standIn = StandIn.startAndConnect();
		// The offset range of 100 Hz to 1 MHz matches the range the plot check reads; selectTab
		// sets the averages to one average and one correlation.
		MeasurementJobs.selectTab(MeasurementType.BB_MEASUREMENT, 100, 1e6, ConfigManager.getConfig().bn.avg);
	}

	@AfterAll
	static void disconnect() throws Exception {
		TabJob.leave(standIn);
	}

	@Test
	void plotsTheSimulatedNoiseAndFollowsItsLevel() throws Exception {
		// in baseband mode the stand-in's noise in dBV/Hz
		MeasurementJobs.assertPlotsTheNoiseAndFollowsItsLevel(standIn, 50);
	}
}
