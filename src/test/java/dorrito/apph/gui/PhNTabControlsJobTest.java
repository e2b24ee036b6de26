package dorrito.apph.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;

import org.jfree.data.xy.XYSeries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.dialog.CorrelationDialog;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.stub.instrument.InstrumentStandIn;

/**
 * The controls of the absolute phase noise tab (PhNTab) against the stand-in: continuous mode and
 * Stop, correlations and averages from the correlation dialog, the spur list and the import of
 * the result to the trace list.
 */
class PhNTabControlsJobTest {

	/**
	 * Matches progress fragments of the form "(C:1/3 A:2/2,". It captures done and total
	 * correlations, then done and total averages.
	 */
	private static final Pattern PROGRESS = Pattern.compile("\\(C:(\\d+)/(\\d+) A:(\\d+)/(\\d+),");

	private static InstrumentStandIn standIn;

	@BeforeAll
	static void connect() throws Exception {
		standIn = StandIn.startAndConnect();
		MeasurementJobs.selectTab(MeasurementType.PN_MEASUREMENT, 100, 1e6, ConfigManager.getConfig().pn.avg);
	}

	@AfterAll
	static void disconnect() {
		ConnectionHandler.disconnect();
		standIn.stop();
	}

	@Test
	void continuousModeRepeatsUntilStopIsPressed() throws Exception {
		final Tab tab = Gui.gui.getSelectedTab();
		SwingDriver.runEdt(() -> tab.getContinuousMeasurementCheckBox().doClick());
		try {
			assertTrue(ConfigManager.getConfig().getContMeasStatus());
			// Waits until Start is enabled, the beat is valid with a frequency read and no
			// measurement is running, so the click starts a fresh pass.
			waitUntilStartable(tab);
			SwingDriver.runEdt(() -> tab.getStatusArea().setText(""));
			SwingDriver.clickLater(tab.getStartButton());
			// each pass ends with all averages done; the next pass starts its progress line again
			int passes = 0;
			boolean ended = false;
			long end = System.currentTimeMillis() + 60000;
			while (passes < 2 && System.currentTimeMillis() < end) {
				int[] p = progress(MeasurementJobs.statusText());
				// A pass is counted only on the change from unfinished to finished. ended
				// remembers the last line's state, so a finished line read over several polls
				// counts once. For example, the reads A:0/1, A:1/1, A:1/1 add one pass.
				if (p != null && !ended && p[2] == p[3])
					passes++;
				if (p != null)
					ended = p[2] == p[3];
				Thread.sleep(50);
			}
			// Two passes within 60 s, with the measurement request still current, show that the
			// run repeated itself instead of ending.
			assertEquals(2, passes, MeasurementJobs.statusText());
			assertEquals(eMeasRequest.START_MEASUREMENT, ThreadManager.getCurrentMeasurement());

			// the third pass runs; continuous off (else the next signal check starts anew) and Stop
			SwingDriver.waitUntil("the third pass", () -> {
				// statusText declares checked exceptions, which a BooleanSupplier cannot throw, so
				// a failed read counts as "not yet" and the wait polls again.
				try {
					int[] p = progress(MeasurementJobs.statusText());
					return p != null && p[2] < p[3];
				} catch (Exception e) {
					return false;
				}
			});
			SwingDriver.runEdt(() -> tab.getContinuousMeasurementCheckBox().doClick());
			assertFalse(ConfigManager.getConfig().getContMeasStatus());
			// With continuous mode off, this second click on the Start button during a run stops
			// the run. The next checks require the progress line to be cut short and the stop
			// message to be written.
			SwingDriver.clickLater(tab.getStartButton());
			SwingDriver.waitUntil("the measurement to stop", () -> ThreadManager.getCurrentMeasurement() != eMeasRequest.START_MEASUREMENT);
			String status = MeasurementJobs.statusText();
			int[] last = progress(status);
			assertTrue(last[2] < last[3], "the pass was cut short: " + status);
			assertTrue(status.contains(Lang.get(Lang.Str.CONSOLE_STOP_MEASUREMENT_PROCESS)), status);
			// After two seconds the measurement must still not have restarted, and the button must
			// show the measure caption again.
			Thread.sleep(2000);
			assertNotEquals(eMeasRequest.START_MEASUREMENT, ThreadManager.getCurrentMeasurement());
			assertEquals(Lang.get(Lang.Str.SETUP_BUTTON_MEASURE), SwingDriver.onEdt(() -> tab.getStartButton().getText()));
		} finally {
			// Continuous mode is unticked only if it is still on, because a click toggles it. The
			// STOP request then ends any pass still running.
			if (ConfigManager.getConfig().getContMeasStatus())
				SwingDriver.runEdt(() -> tab.getContinuousMeasurementCheckBox().doClick());
			ThreadManager.addMeasRequest(eMeasRequest.STOP);
		}
		assertFalse(ConfigManager.getConfig().getContMeasStatus());
	}

	@Test
	void correlationsAndAveragesFromTheDialogReachTheInstrumentAndTheRead() throws Exception {
		final Tab tab = Gui.gui.getSelectedTab();
		try {
			// The correlation button is cast to AbstractButton so that clickLater can click it.
			SwingDriver.clickLater((AbstractButton) tab.getCorrelationButton());
			CorrelationDialog d = SwingDriver.waitForWindow(CorrelationDialog.class);
			SwingDriver.runEdt(() -> {
				// The spinners are set on the tab while the dialog shows. Pressing OK in the
				// dialog must then store the counts in the config and send them to the instrument,
				// as the two waits check.
				tab.getNCorrSpinner().setValue(3);
				tab.getNAvgSpinner().setValue(2);
			});
			SwingDriver.clickLater(SwingDriver.button(d, Lang.get(Lang.Str.DIALOG_BUTTON_OK)));
			SwingDriver.waitUntil("the counts stored", () -> tab.getConfigNCorr() == 3 && tab.getConfigNAvg() == 2);
			SwingDriver.waitUntil("the instrument told", () -> "3".equals(standIn.getSetting("SENS:PN:CORR")) && "2".equals(standIn.getSetting("SENS:PN:AVER")));

			String status = MeasurementJobs.measure(90000);
			// the last FFT stage (from 100 Hz) correlates as often as asked
			assertEquals("3", standIn.getSetting("DIAG:PN:FD4:CORR"), status);
			// The last progress line must read C:3/3 A:2/2, and the trace's measurement info must
			// record the same counts.
			assertTrue(status.contains("(C:3/3 A:2/2,"), status);
			PlotDataset2.MeasurementInfo info = tab.getPlotPanel().getTraces().get(0).getMeasurementInfo();
			assertEquals(3, info.corr);
			assertEquals(2, info.aver);
		} finally {
			SwingDriver.runEdt(() -> {
				// The counts go back to one and the config button is refreshed, matching what
				// selectTab set for the other tests.
				tab.setConfigNCorr(1);
				tab.setConfigNAvg(1);
			});
			ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON_UPDATE);
		}
	}

	@Test
	void aSpurOfTheSourceIsDetectedAndListed() throws Exception {
		final Config.MainPlotConfig plotConfig = ConfigManager.getConfig().getMainPlotConfiguration();
		final boolean shown = plotConfig.showSpurs;
		plotConfig.showSpurs = true; // the check box of the plot's spur window, no trace selected
		// Adds a -65 spur at 10 kHz to the source. Setting it to negative infinity in finally
		// removes it.
		standIn.setSpur(10e3, -65);
		try {
			String status = MeasurementJobs.measure(60000);
			final PlotPanel panel = Gui.gui.getSelectedTab().getPlotPanel();
			List<Spur2> listed = SwingDriver.onEdt(() -> new ArrayList<>(panel.getChartPanel().getSpurList()));
			List<String> seen = new ArrayList<>();
			Spur2 found = null;
			for (Spur2 s : listed) {
				seen.add(s.toString());
				// A listed spur within 250 Hz of 10 kHz counts as found. Every listed spur is also
				// collected into seen for the failure message.
				if (Math.abs(s.getSpurFrequency() - 10e3) < 250)
					found = s;
			}
			// The found spur's peak must then be -65 minus 10·log10(125000/2/511), which is about
			// -65 - 20.9 = -85.9 dBc/Hz, within 1 dB.
			assertTrue(found != null, "listed: " + seen + "\n" + status);
			// the line's density in its bin: the FFT stage from 5 kHz samples at 125 kHz, 512 points
			assertEquals(-65 - 10 * Math.log10(125e3 / 2 / 511), found.getSpurDBcpHzPeak(), 1, "listed: " + seen);
		} finally {
			standIn.setSpur(10e3, Double.NEGATIVE_INFINITY);
			plotConfig.showSpurs = shown;
		}
	}

	@Test
	void autoImportMovesTheResultToTheTraceList() throws Exception {
		final Tab tab = Gui.gui.getSelectedTab();
		final PlotPanel panel = tab.getPlotPanel();
		// The number of saved plots before the test. Afterwards the list must have grown by
		// exactly one, and after cleanup it must be back to this number.
		final int before = panel.getPlots().size();
		SwingDriver.runEdt(() -> tab.getAutoImportCheckBox().doClick());
		PlotDataset2 imported = null;
		try {
			assertTrue(ConfigManager.getConfig().getAutoImportStatus());
			MeasurementJobs.measure(60000);
			assertEquals(before + 1, panel.getPlots().size());
			// The test takes the list's first entry as the imported result.
			imported = panel.getPlots().get(0);
			// With auto import on, the panel's live traces must be empty once the measurement has
			// ended.
			assertTrue(panel.getTraces().isEmpty(), "the trace moved to the list");
			List<double[]> points = new ArrayList<>();
			XYSeries s = imported.getOriginalData();
			for (int i = 0; i < s.getItemCount(); i++)
				points.add(new double[] { s.getX(i).doubleValue(), s.getY(i).doubleValue() });
			assertTrue(points.size() > 50, "imported points: " + points.size());
			// Unlike plotted(), no unit conversion is applied here: the imported values are
			// compared as they are stored.
			assertEquals(0, MeasurementJobs.medianDeviation(points, standIn::phaseNoiseAt), 1.5);
		} finally {
			SwingDriver.runEdt(() -> tab.getAutoImportCheckBox().doClick());
			// Copied into a final local so the event-thread lambda can use it.
			final PlotDataset2 d = imported;
			if (d != null)
				SwingDriver.runEdt(() -> {
					// The removal holds PlotDataset2's shared lock, and the panel is redrawn only
					// afterwards.
					synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
						panel.getPlots().remove(d);
					}
					panel.refreshPlot();
				});
		}
		assertFalse(ConfigManager.getConfig().getAutoImportStatus());
		assertEquals(before, panel.getPlots().size());
	}

	/** {done correlations, of, done averages, of} of the last progress line, null if none. */
	private static int[] progress(String status) {
		// Scans every match and keeps the last one, so the newest progress line decides. Returns
		// null when the status has none.
		Matcher m = PROGRESS.matcher(status);
		int[] last = null;
		while (m.find())
			last = new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)) };
		return last;
	}

	private static void waitUntilStartable(Tab tab) throws InterruptedException {
		// The last condition keeps the click from landing on a run that is already going, so the
		// click starts a new pass.
		SwingDriver.waitUntil("the start button", () -> tab.getStartButton().isEnabled() && ConfigManager.beatValid
				&& tab.signalPanel.readSignalFrequency() > 0 && ThreadManager.getCurrentMeasurement() != eMeasRequest.START_MEASUREMENT);
	}
}
