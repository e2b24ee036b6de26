package dorrito.apph.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jfree.data.xy.XYSeries;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.stub.instrument.InstrumentStandIn;

/**
 * Test support for the measurement job tests: selects a tab, sets its offset range through the
 * tab's slider (or keeps the device's) and its averages through the config, starts a measurement
 * as the Start button does and reads what the tab's plot panel and status area show.
 */
final class MeasurementJobs {

	private MeasurementJobs() {
	}

	/**
	 * The slider is set after selectTab, whose wait covers the mode initialisation, so the
	 * device's offsets read there do not replace these values.
	 */
	static void selectTab(MeasurementType type, double offMin, double offMax, Config.AvgConfig avg) throws Exception {
		selectTab(type, avg);
		SwingUtilities.invokeAndWait(() -> {
			Gui.gui.getSelectedTab().getOffsetSlider().setLowerValueDouble(offMin);
			Gui.gui.getSelectedTab().getOffsetSlider().setUpperValueDouble(offMax);
		});
	}

	/** Selects the tab and keeps the offset range its mode initialisation read from the device. */
	static void selectTab(MeasurementType type, Config.AvgConfig avg) throws Exception {
		SwingUtilities.invokeAndWait(() -> Gui.gui.selectMeasurementTab(type));
		ThreadManager.sleepMs(1500); // the tab's mode initialisation reads the device's offsets
		// One average and one correlation keep each measurement short; refreshGui brings the
		// config buttons up to date.
		avg.nAvg = 1;
		avg.nCor = 1;
		// The status is cleared so that later reads hold only this test's lines.
		SwingUtilities.invokeAndWait(() -> Gui.gui.getSelectedTab().getStatusArea().setText(""));
		ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON);
	}

	/** Starts a measurement as the Start button does and waits until it has ended. */
	static String measure(long timeoutMs) throws Exception {
		return measure(timeoutMs, null);
	}

	/**
	 * Waits until the Start button is enabled and the periodic search has found the signal, runs beforeStart (if not
	 * null), starts a measurement as the Start button does and waits until it has ended.
	 */
	static String measure(long timeoutMs, Runnable beforeStart) throws Exception {
		long tEnabled = System.currentTimeMillis();
		// Waits up to 20 s. Baseband needs no beat; the other types also wait for a valid beat and
		// a found signal frequency. On timeout the measurement starts anyway.
		while (!(Gui.gui.getSelectedTab().getStartButton().isEnabled() && (ConfigManager.getSelectedMeasurementType() == MeasurementType.BB_MEASUREMENT
				|| ConfigManager.beatValid && Gui.gui.getSelectedTab().signalPanel.readSignalFrequency() > 0)) && System.currentTimeMillis() - tEnabled < 20000)
			Thread.sleep(50);
		// a fault set by beforeStart must meet the Start, not a periodic search before it: such a
		// test starts between two searches, with the periodic search blocked as the program's
		// dialogs block it
		ThreadManager.periodicMeasurementsBlocked = beforeStart != null;
		try {
			// With a fault to set, waits (up to 30 s from tEnabled) until no measurement runs, so
			// the fault lands between two searches.
			while (beforeStart != null && ThreadManager.getCurrentMeasurement() != eMeasRequest.STOP && System.currentTimeMillis() - tEnabled < 30000)
				Thread.sleep(10);
			SwingUtilities.invokeAndWait(() -> Gui.gui.getSelectedTab().getStatusArea().setText(""));
			if (beforeStart != null)
				beforeStart.run();
			ThreadManager.addMeasRequest(eMeasRequest.START_MEASUREMENT);
			long t0 = System.currentTimeMillis();
			// First waits up to 10 s for the request to be taken up, then until it ends; the
			// periodic search taking over also means it has ended.
			while (ThreadManager.getCurrentMeasurement() != eMeasRequest.START_MEASUREMENT && System.currentTimeMillis() - t0 < 10000)
				Thread.sleep(10);
			while (ThreadManager.getCurrentMeasurement().isRunning() && ThreadManager.getCurrentMeasurement() != eMeasRequest.START_PERIODIC_FREQSEARCH
					&& System.currentTimeMillis() - t0 < timeoutMs)
				Thread.sleep(50);
		} finally {
			// The flag is reset in finally, so a failure does not leave the periodic search
			// blocked for later tests.
			ThreadManager.periodicMeasurementsBlocked = false;
		}
		Thread.sleep(300); // the plot panel takes the trace on its own thread
		// An empty EDT task lets the GUI updates already queued run before the status is read.
		SwingUtilities.invokeAndWait(() -> { });
		return statusText();
	}

	static String statusText() throws Exception {
		final String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> text[0] = Gui.gui.getSelectedTab().getStatusArea().getText());
		return text[0];
	}

	/** The trace the plot panel shows: {offset, level in dB (dBc/Hz or dBV/Hz)} within fMin..fMax. */
	static List<double[]> plotted(double fMin, double fMax) {
		List<PlotDataset2> traces = Gui.gui.getSelectedTab().getPlotPanel().getTraces();
		List<double[]> out = new ArrayList<>();
		if (traces.isEmpty())
			return out;
		PlotDataset2 d = traces.get(0);
		XYSeries s = d.getOriginalData();
		for (int i = 0; i < s.getItemCount(); i++) {
			double f = s.getX(i).doubleValue(), y = s.getY(i).doubleValue();
			// Converts nV/√Hz to dBV/Hz; for example, 10 nV gives 20·log10(1e-8) = -160.
			if (d.getyUnit() == eUnit.nV_p_sqrt_Hz)
				y = 20 * Math.log10(y * 1e-9);
			if (f >= fMin && f <= fMax)
				out.add(new double[] { f, y });
		}
		return out;
	}

	/** Median of plotted minus expected level over the points. */
	static double medianDeviation(List<double[]> points, java.util.function.DoubleUnaryOperator expected) {
		// Takes the element at length/2, which is the upper middle value for an even count; an
		// empty list throws here.
		double[] d = points.stream().mapToDouble(p -> p[1] - expected.applyAsDouble(p[0])).sorted().toArray();
		return d[d.length / 2];
	}

	/**
	 * Measures on the selected tab with the stand-in's noise at -110 dB at 1 Hz: the plot shows it
	 * (more than minPoints points from 100 Hz to 1 MHz, within 1.5 dB); raised by 10 dB, the plotted
	 * trace rises by 10 dB. The stand-in's noise is set back to its default afterwards.
	 */
	static void assertPlotsTheNoiseAndFollowsItsLevel(InstrumentStandIn standIn, int minPoints) throws Exception {
		standIn.setPhaseNoise(-110, -20, -170);
		String status = measure(30000);
		List<double[]> low = plotted(100, 1e6);
		assertTrue(low.size() > minPoints, "plotted points: " + low.size() + "\n" + status);
		assertEquals(0, medianDeviation(low, standIn::phaseNoiseAt), 1.5);

		// This instance is used only for phaseNoiseAt, to give the lower curve that the rise is
		// measured against.
		InstrumentStandIn lowLevel = new InstrumentStandIn();
		lowLevel.setPhaseNoise(-110, -20, -170);
		standIn.setPhaseNoise(-100, -20, -170);
		measure(30000);
		List<double[]> high = plotted(100, 1e6);
		// The trace should rise by 10 dB, with 2 dB of tolerance.
		assertEquals(10, medianDeviation(high, lowLevel::phaseNoiseAt), 2);
		standIn.setPhaseNoise(-110, -20, -160);
	}
}
