package dorrito.apph.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.gui.signalfeedback.SignalInformation.Message;
import dorrito.apph.gui.signalfeedback.SignalPanel.FrequencyRange;
import dorrito.apph.gui.tabs.AdditivePhNTab.MeasurementMode;
import dorrito.apph.gui.tabs.AdditivePhNTab.ResidualMode;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.stub.instrument.InstrumentStandIn;

/**
 * Additive phase noise (AdditivePhNTab, AdditivePhnMeasurement, AdditivePlotDialog) run from its tab
 * against the stand-in: the user picks the frequency range in the tab's signal panel, which switches
 * the signal search on, then measures with the start button or calibrates and measures with the
 * Calibrate button (residual mode).
 */
class AdditivePhaseNoiseJobTest {

	private static InstrumentStandIn standIn;
	private static Tab tab;
	private static FrequencyRange rangeBefore, configRangeBefore;
	private static boolean autoBefore;

	@BeforeAll
	static void connect() throws Exception {
		standIn = TabJob.connect("APN");
		tab = TabJob.tab(PlotMeasurementType.ADDITIVE_PHASENOISE);
		TabJob.select(tab, MeasurementType.APN_MEASUREMENT, standIn, "APN");
		// Both config values are read before the panel range is changed, so disconnect can put
		// back exactly what was there.
		autoBefore = ConfigManager.getConfig().isAutoFreqEnabled();
		configRangeBefore = ConfigManager.getConfig().getSigDetConfig().freqRg;
		// Read on the EDT like every other access to the tab's Swing components.
		rangeBefore = SwingDriver.onEdt(() -> tab.signalPanel.getFrequencyRange());
		// the stand-in's carrier is 1 GHz: the user picks the range in the signal panel
		SwingDriver.onEdt(() -> {
			tab.signalPanel.setFrequencyRange(FrequencyRange.RANGE_1G_2G);
			// meanDeviation's 4 dB per-decade tolerance is set for exactly one average and one
			// correlation.
			tab.setConfigNAvg(1);
			tab.setConfigNCorr(1);
			return null;
		});
	}

	@AfterAll
	static void disconnect() throws Exception {
		// Waits up to 10 s for the last job to go idle before the settings are put back.
		TabJob.waitIdle(10000);
		SwingDriver.onEdt(() -> {
			tab.signalPanel.setFrequencyRange(rangeBefore);
			ConfigManager.setAutoFreqStatus(autoBefore);
			ConfigManager.getConfig().getSigDetConfig().freqRg = configRangeBefore;
			return null;
		});
		// A test that failed while the source was switched off would otherwise leave it off for
		// the next class.
		standIn.setSourceOn(true);
		TabJob.leave(standIn);
	}

	@BeforeEach
	void reset() throws Exception {
		// Every test starts from the source on at power 0, whatever the previous test left behind.
		standIn.setSourceOn(true);
		standIn.setPower(0);
		// Index [0][0] of getBeatFromGui must be above zero, which confirms that a beat value has
		// been read and not just that the mode changed.
		assertTrue(TabJob.waitFor(() -> CalibManager.getMeasurementMode() == MeasurementMode.SIGNAL_DETECTED
				&& CalibManager.getBeatFromGui()[0][0] > 0, 15000), "signal found and beat read");
		TabJob.waitIdle(10000);
		TabJob.clearStatus(tab);
	}

	private static PlotDataset2 trace() throws Exception {
		// The trace list is copied on the EDT, so it can then be read on the test thread; with no
		// traces the method yields null, and meanDeviation's assertNotNull reports that.
		List<PlotDataset2> traces = SwingDriver.onEdt(() -> List.copyOf(tab.getPlotPanel().getTraces()));
		return traces.isEmpty() ? null : traces.get(0);
	}

	/**
	 * Mean of plotted minus simulated level over the trace; the mean over each decade of offsets
	 * lies within 4 dB of the simulated level (one average, one correlation: the lowest decades
	 * rest on few FFT bins, whose logarithm reads up to 2.5 dB low; over the whole trace runs read
	 * between 0 and 1 dB low).
	 */
	private static double meanDeviation(PlotDataset2 t) {
		assertNotNull(t, "trace plotted");
		XYSeries s = t.getDataSeries();
		assertTrue(s.getItemCount() > 10, "points plotted: " + s.getItemCount());
		// Ten buckets indexed by floor(log10 f), clamped to 0..9; for example f = 3500 Hz gives
		// log10 3.54 and bucket 3, and anything below 1 Hz falls into bucket 0.
		double[] sum = new double[10];
		int[] n = new int[10];
		for (int i = 0; i < s.getItemCount(); i++) {
			double f = s.getX(i).doubleValue();
			int decade = (int) Math.max(0, Math.min(9, Math.floor(Math.log10(f))));
			// The deviation is plotted minus simulated, so a negative value means the plot reads
			// low.
			sum[decade] += s.getY(i).doubleValue() - standIn.phaseNoiseAt(f);
			n[decade]++;
		}
		double all = 0;
		for (int d = 0; d < 10; d++) {
			// Empty decades are skipped, which avoids a 0/0 check on a bucket with no points.
			if (n[d] > 0)
				assertEquals(0, sum[d] / n[d], 4, "offsets from 1e" + d + " Hz");
			all += sum[d];
		}
		// The mean is weighted by points, not by decades, so decades with many points count for
		// more than the sparse low decades.
		return all / s.getItemCount();
	}

	/**
	 * A plain mean of the plotted levels, used only as a difference between two runs; an empty
	 * series gives NaN (0.0/0).
	 */
	private static double meanLevel(PlotDataset2 t) {
		XYSeries s = t.getDataSeries();
		double sum = 0;
		for (int i = 0; i < s.getItemCount(); i++)
			sum += s.getY(i).doubleValue();
		return sum / s.getItemCount();
	}

	/** Clicks a button as the user does. */
	private static void click(JButton b) throws Exception {
		SwingDriver.onEdt(() -> {
			b.doClick();
			return null;
		});
	}

	/** The tab's start button is clicked; waits until the run has ended and its done message is shown. */
	private static void measureWithStartButton() throws Exception {
		// Checked first, because clicking a disabled button starts nothing and the failure would
		// only show later as the 10 s timeout.
		assertTrue(SwingDriver.onEdt(() -> tab.getStartButton().isEnabled()), "start button enabled");
		click(tab.getStartButton());
		// The request must appear within 10 s and clear within 30 s; this proves that a new run
		// took place and not merely that none was running.
		assertTrue(TabJob.waitFor(() -> ThreadManager.getCurrentMeasurement() == eMeasRequest.START_MEASUREMENT, 10000), "started");
		assertTrue(TabJob.waitFor(() -> ThreadManager.getCurrentMeasurement() != eMeasRequest.START_MEASUREMENT, 30000), "ended");
		waitForDone();
	}

	private static void waitForDone() throws Exception {
		// Only the text before the first placeholder and newline is matched, because the status
		// shows the formatted message.
		String done = first(Lang.Str.CONSOLE_DONE_MEASUREMENT_PROCESS);
		// The result is ignored here: the assertion below checks again and reports the whole
		// status text if the message never appeared within 3 s.
		TabJob.waitFor(() -> {
			try {
				return TabJob.status(tab).contains(done);
			} catch (Exception e) {
				return false;
			}
		}, 3000);
		assertTrue(TabJob.status(tab).contains(done), TabJob.status(tab));
	}

	@Test
	void measuresTheSimulatedAdditiveNoiseAndFollowsItsLevel() throws Exception {
		standIn.setPhaseNoise(-120, -10, -150);
		measureWithStartButton();
		// The run itself must have put the instrument into APN mode.
		assertEquals("APN", standIn.getSetting("SENS:MODE"));
		PlotDataset2 first = trace();
		// The -0.5 ± 1 dB window matches the 0 to 1 dB low reading that the helper's comment
		// describes for a whole trace.
		assertEquals(-0.5, meanDeviation(first), 1, "mean deviation");

		standIn.setPhaseNoise(-110, -10, -140); // 10 dB more noise at every offset
		measureWithStartButton();
		PlotDataset2 second = trace();
		assertEquals(-0.5, meanDeviation(second), 1, "mean deviation after the change");
		// The rise in mean plotted level must be 10 dB within ±1.5 dB, comparing the two traces
		// returned by trace().
		assertEquals(10, meanLevel(second) - meanLevel(first), 1.5, "plotted level follows the change");
	}

	@Test
	void calibratesToQuadratureThenMeasuresTheResidualNoise() throws Exception {
		standIn.setPhaseNoise(-115, -10, -155);
		// Found by its localized label, so the search does not depend on the component layout.
		JButton calibrate = calibrateButton();
		assertTrue(SwingDriver.onEdt(calibrate::isEnabled));
		click(calibrate);

		// the beat measurement steps the gain up until the mixer output is good enough to measure
		assertTrue(TabJob.waitFor(() -> CalibManager.getMeasurementMode() == MeasurementMode.CALIBRATING_TOLERABLE
				|| CalibManager.getMeasurementMode() == MeasurementMode.CALIBRATING_TARGET, 15000), "mode " + CalibManager.getMeasurementMode());
		// Calibration runs in quadrature mode as a residual beat measurement, with the external
		// reference selected on the instrument.
		assertEquals(ResidualMode.MEAS_QUAD, CalibManager.getMode());
		assertEquals(eMeasRequest.START_RESIDUAL_BEAT_MEASUREMENT, ThreadManager.getCurrentMeasurement());
		assertEquals("EXT", standIn.getSetting("SENS:PN:REF"));
		// showGainA must reach at least 10, consistent with the 10, 20 and 30 dB snapshots counted
		// below.
		assertTrue(CalibManager.showGainA >= 10, "gain " + CalibManager.showGainA);
		// the plot dialog shows the 20-sample snapshots at 0, 10, 20 and 30 dB gain
		assertTrue(TabJob.waitFor(() -> snapshotCounts().size() == 4, 5000), "snapshots " + snapshotCounts());
		for (int n : snapshotCounts())
			assertEquals(20, n);

		click(calibrate); // "Measure"
		assertTrue(TabJob.waitFor(() -> ThreadManager.getCurrentMeasurement() == eMeasRequest.START_MEASUREMENT, 10000), "started");
		assertEquals(MeasurementMode.MEASUREMENT, CalibManager.getMeasurementMode());
		// Clicking "Measure" must close the plot dialog, which snapshotCounts reads as an empty
		// list.
		assertTrue(snapshotCounts().isEmpty(), "plot dialog closed");
		assertTrue(TabJob.waitFor(() -> ThreadManager.getCurrentMeasurement() != eMeasRequest.START_MEASUREMENT, 30000), "ended");
		waitForDone();
		assertEquals(-0.5, meanDeviation(trace()), 1, "mean deviation");
		// After the residual run, the mode must return to SIGNAL_DETECTED.
		assertEquals(MeasurementMode.SIGNAL_DETECTED, CalibManager.getMeasurementMode());
	}

	@Test
	void withoutASignalNothingCanBeCalibratedUntilTheSignalIsBack() throws Exception {
		standIn.setSourceOn(false);
		assertTrue(TabJob.waitFor(() -> CalibManager.getMeasurementMode() == MeasurementMode.NO_SIGNAL, 15000));
		// Losing the carrier must also set the no-signal message shown to the user.
		assertEquals(Message.INVALID_NO_SIGNAL, ConfigManager.currentSignalMessage);
		JButton calibrate = calibrateButton();
		assertFalse(SwingDriver.onEdt(calibrate::isEnabled));

		standIn.setSourceOn(true);
		assertTrue(TabJob.waitFor(() -> CalibManager.getMeasurementMode() == MeasurementMode.SIGNAL_DETECTED, 15000));
		// When the signal returns, the detected frequency must again be 1 GHz, within 1 Hz.
		assertEquals(1e9, ConfigManager.getConfig().frequency, 1);
		assertTrue(TabJob.waitFor(calibrate::isEnabled, 5000), "Calibrate enabled again");
	}

	private static JButton calibrateButton() throws Exception {
		String text = Lang.get(Lang.Str.APN_BUTTON_CALIBRATE);
		JButton b = SwingDriver.onEdt(() -> find(tab, text));
		assertNotNull(b, "Calibrate button");
		return b;
	}

	/**
	 * A depth-first search in component order: the first button whose text contains the given text
	 * wins, and null means none was found.
	 */
	private static JButton find(Container c, String text) {
		for (Component k : c.getComponents()) {
			// The null check skips buttons without text, which would otherwise throw on contains.
			if (k instanceof JButton && ((JButton) k).getText() != null && ((JButton) k).getText().contains(text))
				return (JButton) k;
			if (k instanceof Container) {
				JButton b = find((Container) k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** Points of channel 1 in each chart of the visible plot dialog (AdditivePlotDialog). */
	private static List<Integer> snapshotCounts() {
		try {
			return SwingDriver.onEdt(() -> {
				List<Integer> n = new ArrayList<>();
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isVisible() && w.getOwner() == Gui.gui)
						charts(w, n);
				return n;
			});
		} catch (Exception e) {
			// Any failure reads as "no dialog", the same result the closed-dialog check expects.
			return List.of();
		}
	}

	private static void charts(Component c, List<Integer> n) {
		// Only charts whose dataset is an XYSeriesCollection count, and only their first series.
		if (c instanceof ChartPanel && ((ChartPanel) c).getChart() != null
				&& ((ChartPanel) c).getChart().getXYPlot().getDataset() instanceof XYSeriesCollection)
			n.add(((XYSeriesCollection) ((ChartPanel) c).getChart().getXYPlot().getDataset()).getSeries(0).getItemCount());
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				charts(k, n);
	}

	private static String first(Lang.Str s) {
		String t = Lang.get(s);
		int i = t.indexOf('%');
		// For a text such as "Done in %d s\nnext" this yields "Done in": the part cut at '%', then
		// the first line, trimmed.
		return (i < 0 ? t : t.substring(0, i)).split("\n")[0].trim();
	}
}
