package dorrito.apph.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.jfree.data.xy.XYSeries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.gui.signalfeedback.SignalInformation.Message;
import dorrito.stub.instrument.InstrumentStandIn;

/** Amplitude noise (ANATETab, ANATEMeasurement) run from its tab against the stand-in. */
class AmplitudeNoiseJobTest {

	/**
	 * Shared by every test; created once in connect and released through TabJob.leave in
	 * disconnect.
	 */
	private static InstrumentStandIn standIn;
	private static Tab tab;

	@BeforeAll
	static void connect() throws Exception {
		standIn = TabJob.connect("AM");
		tab = TabJob.tab(PlotMeasurementType.AMPLITUDE_NOISE);
		TabJob.select(tab, MeasurementType.AN_ATE_MEASUREMENT, standIn, "AN");
		// These two counts are what finalTrace waits for and what the first test expects to find
		// in SENS:AN:AVER and SENS:AN:CORR.
		SwingDriver.onEdt(() -> {
			tab.setConfigNAvg(2);
			tab.setConfigNCorr(2);
			return null;
		});
	}

	@AfterAll
	static void disconnect() throws Exception {
		TabJob.leave(standIn);
	}

	@BeforeEach
	void reset() throws Exception {
		TabJob.waitIdle(10000);
		standIn.setPower(0);
		standIn.setPowerLimits(-30, 20);
		standIn.setWaitTimeouts(0);
		standIn.setWaitError(null);
		TabJob.clearStatus(tab);
	}

	private static PlotDataset2 trace() throws Exception {
		// The trace list is copied on the EDT so it is not read while Swing changes it; the first
		// trace is returned, or null when the panel has none.
		List<PlotDataset2> traces = SwingDriver.onEdt(() -> List.copyOf(tab.getPlotPanel().getTraces()));
		return traces.isEmpty() ? null : traces.get(0);
	}

	/** Waits for the trace the program plots once the run has reached the requested averages. */
	private static PlotDataset2 finalTrace() throws Exception {
		// Polls for up to 5000 ms, counting a read that throws as not ready. The boolean result is
		// ignored, so after a timeout the trace found at that moment, possibly null, is returned.
		TabJob.waitFor(() -> {
			try {
				PlotDataset2 t = trace();
				return t != null && t.getNAver() == 2 && t.getNCorr() == 2;
			} catch (Exception e) {
				return false;
			}
		}, 5000);
		return trace();
	}

	@Test
	void measuresAndPlotsTheSimulatedAmplitudeNoise() throws Exception {
		standIn.setPhaseNoise(-100, -20, -150);
		// Starts the run and waits up to 20000 ms for it.
		TabJob.measure(20000);

		assertEquals("AN", standIn.getSetting("SENS:MODE"));
		assertEquals("2", standIn.getSetting("SENS:AN:AVER"));
		assertEquals("2", standIn.getSetting("SENS:AN:CORR"));
		PlotDataset2 t = finalTrace();
		assertEquals(2, t.getNAver());
		assertEquals(2, t.getNCorr());
		XYSeries s = t.getDataSeries();
		assertTrue(s.getItemCount() > 10, "points plotted: " + s.getItemCount());
		double offMin = ConfigManager.getConfig().an.off.offFreqMin, offMax = ConfigManager.getConfig().an.off.offFreqMax;
		for (int i = 0; i < s.getItemCount(); i++) {
			double f = s.getX(i).doubleValue(), y = s.getY(i).doubleValue();
			// Each offset must lie in the configured range widened by 1% on both sides; for
			// example, an offFreqMax of 1e6 accepts points up to 1.01e6 Hz.
			assertTrue(f >= offMin * 0.99 && f <= offMax * 1.01, "offset " + f + " outside " + offMin + ".." + offMax);
			// the stand-in's amplitude noise lies 10 dB below its phase noise
			assertEquals(standIn.phaseNoiseAt(f) - 10, y, 1.5, "at " + f + " Hz");
		}
		// The completion message must be in the status text; on failure the whole status is shown.
		assertTrue(TabJob.status(tab).contains(firstLine(Lang.Str.CONSOLE_DONE_MEASUREMENT_PROCESS)), TabJob.status(tab));
	}

	@Test
	void lowPowerDuringTheRunIsReportedOnceAndTheTraceIsStillPlotted() throws Exception {
		standIn.setPowerLimits(5, 20); // 0 dBm now counts as low power
		TabJob.measure(20000);

		String status = TabJob.status(tab);
		String warning = firstLine(Lang.Str.CONSOLE_WARN_ATE_MEAS_POWER_LOW);
		// The run spans several averages, yet the low-power warning must appear exactly once in
		// the status text.
		assertEquals(1, count(status, warning), status);
		PlotDataset2 t = finalTrace();
		assertEquals(2, t.getNAver());
	}

	@Test
	void waitTimeoutsAreWaitedOutAndOtherErrorsStopTheRun() throws Exception {
		standIn.setWaitTimeouts(3);
		TabJob.measure(20000);
		assertEquals(2, finalTrace().getNCorr());
		assertFalse(TabJob.status(tab).contains(firstLine(Lang.Str.CONSOLE_ERR_LOCK_PROCESS)));

		SwingDriver.onEdt(() -> {
			// Clears the trace left by the first run on the EDT, so the null check below concerns
			// only the failed run.
			ConfigManager.setTrace(null, null, false, null, null);
			return null;
		});
		// Every wait now returns this error, which must stop the run with the lock error message.
		standIn.setWaitError("-200,\"Execution error\"");
		TabJob.measure(20000);
		assertTrue(TabJob.status(tab).contains(firstLine(Lang.Str.CONSOLE_ERR_LOCK_PROCESS)), TabJob.status(tab));
		// Polls up to 2000 ms for the plot panel to hold no trace.
		assertTrue(TabJob.waitFor(() -> {
			try {
				return trace() == null;
			} catch (Exception e) {
				return false;
			}
		}, 2000), "no trace after the failed wait");
	}

	@Test
	void lowPowerOfTheFoundSignalIsShownUnlessTheInputIsOverloaded() throws Exception {
		// -15 dBm is below the lower limit of -10, so the signal message must turn to the
		// low-power warning within 10 s.
		standIn.setPower(-15);
		standIn.setPowerLimits(-10, 20);
		assertTrue(TabJob.waitFor(() -> ConfigManager.currentSignalMessage == Message.WARNING_SIGNAL_AN_LOW_POWER, 10000));

		// -15 is both below -10 and above -20, so low power and overload are flagged together and
		// the message must switch to a valid signal.
		standIn.setPowerLimits(-10, -20); // the status word now has both bits
		assertTrue(TabJob.waitFor(() -> ConfigManager.currentSignalMessage == Message.VALID_SIGNAL_DETECTED, 10000));
		// Waits 1.5 s and checks again that the message stays at a valid signal rather than
		// falling back to the warning.
		Thread.sleep(1500);
		assertEquals(Message.VALID_SIGNAL_DETECTED, ConfigManager.currentSignalMessage);
	}

	/**
	 * Text before the first '%', then its first line, trimmed; for example, "Done %s\nnext" gives
	 * "Done".
	 */
	private static String firstLine(Lang.Str s) {
		String t = Lang.get(s);
		int i = t.indexOf('%');
		return (i < 0 ? t : t.substring(0, i)).split("\n")[0].trim();
	}

	/**
	 * Restarts the search one character after each hit, so overlapping hits count: "aa" occurs
	 * twice in "aaa".
	 */
	private static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
			n++;
		return n;
	}

	@Test
	void saveTraceTickedHereLeavesTheOtherTabsUnticked() throws Exception {
		try {
			// Ticking the box on this tab must set only an.autoSave; the finally block unticks it
			// so the config is not left changed.
			SwingDriver.runEdt(() -> tab.getAutoImportCheckBox().setSelected(true));
			assertTrue(ConfigManager.getConfig().an.autoSave);
			assertFalse(ConfigManager.getConfig().apn.autoSave);
		} finally {
			SwingDriver.runEdt(() -> tab.getAutoImportCheckBox().setSelected(false));
		}
	}
}
