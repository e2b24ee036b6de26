package dorrito.apph.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.gui.signalfeedback.SignalInformation;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.stub.instrument.InstrumentStandIn;

/**
 * Absolute phase noise (PhNTab) against the stand-in: frequency search, beat, lock, gain and FFT
 * stages through PhNMeasurement, plotted as L(f); the periodic frequency check; the error paths.
 */
class PhNMeasurementJobTest {

	private static InstrumentStandIn standIn;

	@BeforeAll
	static void connect() throws Exception {
		standIn = StandIn.startAndConnect();
		// the offset range Connect gives, as the tab reads it again after a tab switch
		MeasurementJobs.selectTab(MeasurementType.FN_ATE_MEASUREMENT, ConfigManager.getConfig().fn.avg);
		MeasurementJobs.selectTab(MeasurementType.PN_MEASUREMENT, ConfigManager.getConfig().pn.avg);
	}

	@AfterEach
	void restoreSource() throws Exception {
		standIn.setSourceOn(true);
		standIn.setPower(0);
		standIn.setCarrier(1e9);
		// These noise values match the reset at the end of
		// MeasurementJobs.assertPlotsTheNoiseAndFollowsItsLevel, so every test starts from the
		// same source.
		standIn.setPhaseNoise(-110, -20, -160);
		// the next test starts once the periodic search shows the restored carrier
		assertTrue(TabJob.waitFor(() -> Math.abs(ConfigManager.getConfig().frequency - 1e9) < 1 && ConfigManager.beatValid, 15000));
	}

	@AfterAll
	static void disconnect() {
		ConnectionHandler.disconnect();
		standIn.stop();
	}

	@Test
	void plotsTheSimulatedPhaseNoiseAndFollowsItsLevel() throws Exception {
		standIn.setPhaseNoise(-110, -20, -170);
		// If the status holds the no-lock message, the test fails here with the whole status as
		// the assertion message.
		String status = MeasurementJobs.measure(60000);
		assertFalse(status.contains(Lang.get(Lang.Str.CONSOLE_NO_LOCK)), status);
		List<double[]> low = MeasurementJobs.plotted(100, 1e6);
		assertTrue(low.size() > 50, "plotted points: " + low.size() + "\n" + status);
		assertEquals(0, MeasurementJobs.medianDeviation(low, standIn::phaseNoiseAt), 1.5);
		assertEquals(1e9, ConfigManager.getConfig().frequency, 1);

		InstrumentStandIn lowLevel = new InstrumentStandIn();
		lowLevel.setPhaseNoise(-110, -20, -170);
		standIn.setPhaseNoise(-100, -20, -170);
		MeasurementJobs.measure(60000);
		List<double[]> high = MeasurementJobs.plotted(100, 1e6);
		assertEquals(0, MeasurementJobs.medianDeviation(high, standIn::phaseNoiseAt), 1.5);
		assertEquals(10, MeasurementJobs.medianDeviation(high, lowLevel::phaseNoiseAt), 2);
	}

	@Test
	void startDuringTheSearchThatFindsTheCarrierKeepsIt() throws Exception {
		standIn.setCarrier(2.5e9);
		// Waits until the periodic search has stored the new carrier. The next assertion requires
		// that this search is still running when the start request is queued.
		assertTrue(TabJob.waitFor(() -> Math.abs(ConfigManager.getConfig().frequency - 2.5e9) < 1 && ConfigManager.beatValid, 15000));
		// the search that stored the carrier is still running (it plots the beat next)
		assertEquals(eMeasRequest.START_PERIODIC_FREQSEARCH, ThreadManager.getCurrentMeasurement());
		// The trace object is kept by reference, so the identity check later shows that a new
		// trace was plotted, not just that some trace exists.
		final Object before = lastTrace();
		SwingUtilities.invokeAndWait(() -> Gui.gui.getSelectedTab().getStatusArea().setText(""));
		ThreadManager.addMeasRequest(eMeasRequest.START_MEASUREMENT);
		// First START_MEASUREMENT must become current; then the test waits, for up to 60 s, until
		// nothing runs or the periodic search has taken over again.
		assertTrue(TabJob.waitFor(() -> ThreadManager.getCurrentMeasurement() == eMeasRequest.START_MEASUREMENT, 15000));
		assertTrue(TabJob.waitFor(() -> !ThreadManager.getCurrentMeasurement().isRunning()
				|| ThreadManager.getCurrentMeasurement() == eMeasRequest.START_PERIODIC_FREQSEARCH, 60000));
		String status = MeasurementJobs.statusText();
		// The stored carrier must still be 2.5 GHz after a measurement that was started during the
		// search which stored it.
		assertEquals(2.5e9, ConfigManager.getConfig().frequency, 1, status);
		assertTrue(TabJob.waitFor(() -> lastTrace() != before, 2000), status);
		assertTrue(MeasurementJobs.plotted(100, 1e6).size() > 50, status);
	}

	@Test
	void periodicCheckFollowsTheCarrierAndReportsNoSignal() throws Exception {
		standIn.setCarrier(2.5e9);
		assertTrue(TabJob.waitFor(() -> Math.abs(ConfigManager.getConfig().frequency - 2.5e9) < 1 && ConfigManager.beatValid, 15000),
				"frequency " + ConfigManager.getConfig().frequency);
		standIn.setSourceOn(false);
		// Once the source is off, the periodic check must clear the beat flag and record the
		// no-signal message.
		assertTrue(TabJob.waitFor(() -> !ConfigManager.beatValid, 15000));
		assertEquals(SignalInformation.Message.INVALID_NO_SIGNAL, ConfigManager.currentSignalMessage);
	}

	@Test
	void noSignalAtTheInputStopsAtTheBeat() throws Exception {
		// With beforeStart given, measure blocks the periodic searches and switches the source off
		// just before Start, so the measurement itself meets the missing signal.
		String status = MeasurementJobs.measure(30000, () -> standIn.setSourceOn(false));
		// The beat error must carry the REF1 prefix, and the lock helper message must be absent,
		// which shows the run stopped at the beat step before any lock attempt.
		assertTrue(status.contains("REF1: " + Lang.get(Lang.Str.CONSOLE_ERR_DETECT_BEAT)), status);
		assertFalse(status.contains(Lang.get(Lang.Str.CONSOLE_LOCK_HELPER)), status);
	}

	@Test
	void failedLockIsReported() throws Exception {
		try {
			// the references cannot be pulled onto the carrier
			String status = MeasurementJobs.measure(60000, () -> standIn.setReferenceSensitivity(0));
			assertTrue(status.contains(Lang.get(Lang.Str.CONSOLE_NO_LOCK)), status);
		} finally {
			// Runs even when the assertion fails, so the other tests get back the sensitivity that
			// lets the references lock.
			standIn.setReferenceSensitivity(1e5);
		}
	}

	private static Object lastTrace() {
		// Returns the first trace, or null when none is shown. The search test compares the result
		// by identity.
		List<?> traces = Gui.gui.getSelectedTab().getPlotPanel().getTraces();
		return traces.isEmpty() ? null : traces.get(0);
	}
}
