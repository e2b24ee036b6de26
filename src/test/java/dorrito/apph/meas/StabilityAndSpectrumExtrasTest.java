package dorrito.apph.meas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dorrito.apph.config.manager.SpecManager;
import dorrito.apph.config.manager.SpecManager.AveragingMode;
import dorrito.apph.config.manager.StabilityManager;
import dorrito.apph.data.PlotFileDialogs;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.SwingDriver;
import dorrito.apph.gui.tabs.TimeStabilityTab;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.stub.instrument.InstrumentStandIn;

/**
 * The export of the Allan deviation from the time stability tab, and the averaging modes of the
 * older spectrum monitoring tab, run against the stand-in.
 */
class StabilityAndSpectrumExtrasTest {

	private InstrumentStandIn standIn;

	@TempDir
	Path dir;

	@AfterEach
	void tearDown() throws Exception {
		TransientAnalyzerTest.leave(standIn);
	}

	@Test
	void allanDeviationExportWritesTheMeasuredValues() throws Exception {
		standIn = TimeStabilityTest.startDriftRun(1e-8);
		long end = System.currentTimeMillis() + 30000;
		// adevTStab[0] holds the taus, so this waits for at least four of them or for 30 s.
		while ((StabilityManager.adevTStab == null || StabilityManager.adevTStab[0].length < 4) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		ThreadManager.stopAllMeasurements();
		Thread.sleep(500);
		// The empty invokeAndWait returns only after the events queued on the EDT before it have
		// run, so the tab has taken the final values before the export.
		SwingUtilities.invokeAndWait(() -> { });
		final double[][] adev = StabilityManager.adevTStab;
		assertNotNull(adev, "Allan deviation measured");

		// Plot > Export data, answered with a CSV file
		File file = dir.resolve("adev.csv").toFile();
		final TimeStabilityTab tab = (TimeStabilityTab) Gui.gui.getSelectedTab();
		PlotFileDialogs dialogs = new PlotFileDialogs().answer(file);
		dialogs.run(tab::userSavePlotToFile);
		// The first entry recorded by the dialog answerer must come from the file chooser, so the
		// file was written through the chooser path.
		assertTrue(!dialogs.seen.isEmpty() && dialogs.seen.get(0).startsWith("chooser:"), "file chooser answered: " + dialogs.seen);

		assertTrue(file.exists(), "file written");
		List<double[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath())) {
			if (line.startsWith("#") || line.isBlank())
				continue;
			String[] f = line.split(";");
			double[] r = new double[f.length];
			for (int i = 0; i < f.length; i++)
				r[i] = Double.parseDouble(f[i].trim().replace(',', '.'));
			rows.add(r);
		}
		assertEquals(2, rows.size(), "one row of tau, one of the deviation");
		assertEquals(adev[0].length, rows.get(0).length);
		for (int i = 0; i < adev[0].length; i++) {
			// The tolerance is absolute plus relative: for tau 10 it is 1e-6 + 1e-5 = 1.1e-5.
			assertEquals(adev[0][i], rows.get(0)[i], 1e-6 + 1e-6 * adev[0][i], "tau " + i);
			// For a NaN deviation the delta is 0, and JUnit counts NaN as equal to NaN, so the
			// file must also hold NaN there.
			assertEquals(adev[1][i], rows.get(1)[i], Double.isNaN(adev[1][i]) ? 0 : 1e-5 * adev[1][i], "deviation " + i);
		}
		assertTrue(adev[1][adev[1].length - 1] > 0, "the longest tau has a deviation");
	}

	@Test
	void averagingModesShapeThePlottedSpectrum() throws Exception {
		standIn = SpectrumMonitoringOldTest.startOlderTab();
		final XYPlot plot = SpectrumMonitoringOldTest.plot();
		final int averagingN = SpecManager.averagingN;
		try {
			ThreadManager.addMeasRequest(eMeasRequest.START_MEASUREMENT);
			XYSeries s = null;
			long end = System.currentTimeMillis() + 20000;
			while ((s == null || Math.abs(peak(s) + 7) > 0.5) && System.currentTimeMillis() < end)
				s = next(plot, "spectrumDataA", s);
			assertEquals(-7, peak(s), 0.5);

			// the carrier's power read anew recentres the span on the counted carrier
			standIn.setPower(-20);
			waitForExpectedPower(-20);
			// Takes the spectrum after the next one, so the one kept as raw comes from a pass
			// after the power change was seen.
			s = next(plot, "spectrumDataA", next(plot, "spectrumDataA", s));
			final XYSeries raw = s;

			// max hold: on one frequency grid the plotted spectrum never falls and takes in each new one
			selectMode(AveragingMode.MAX_HOLD);
			s = next(plot, "spectrumDataA", s);
			int pairs = 0, rises = 0;
			for (int k = 0; k < 4; k++) {
				XYSeries n = next(plot, "spectrumDataA", s);
				// Only pairs on the same grid (same count and first frequency) are compared, since
				// recentring can move the grid.
				if (n.getItemCount() == s.getItemCount() && n.getX(0).equals(s.getX(0))) {
					pairs++;
					for (int i = 0; i < n.getItemCount(); i++) {
						assertTrue(n.getY(i).doubleValue() >= s.getY(i).doubleValue(), "point " + i);
						rises += n.getY(i).doubleValue() > s.getY(i).doubleValue() ? 1 : 0;
					}
				}
				s = n;
			}
			// At least three of the four pairs must share a grid, and some point must rise, or max
			// hold was not taking in new spectra.
			assertTrue(pairs >= 3 && rises > 0, "pairs " + pairs + " rises " + rises);
			assertEquals(-20, peak(s), 0.5);

			// averaging over 8: the mean of the last 8 spectra scatters less than one spectrum
			SpecManager.averagingN = 8;
			selectMode(AveragingMode.AVERAGING);
			// Nine new spectra fill the window of 8 before the scatter is measured.
			for (int k = 0; k < 9; k++)
				s = next(plot, "spectrumDataA", s);
			assertEquals(-20, peak(s), 0.5);
			assertTrue(roughness(s) < 0.5 * roughness(raw), "scatter " + roughness(s) + " of one spectrum " + roughness(raw));

			// hold of 3: the plot shows the last three spectra, the newest first
			SpecManager.averagingN = 3;
			selectMode(AveragingMode.HOLD);
			XYSeries newest = null;
			end = System.currentTimeMillis() + 20000;
			// In hold mode the spectra are plotted as spectrumDataA0, A1, A2; this loops until the
			// third one appears.
			while (SpecMonitoringTest.series(plot, "spectrumDataA2") == null && System.currentTimeMillis() < end)
				newest = next(plot, "spectrumDataA0", newest);
			assertNotNull(SpecMonitoringTest.series(plot, "spectrumDataA2"), "three spectra held");
			XYSeries previous = newest;
			// After one more spectrum the previous newest must have moved to A1 unchanged, point
			// for point.
			newest = next(plot, "spectrumDataA0", previous);
			XYSeries second = SpecMonitoringTest.series(plot, "spectrumDataA1");
			assertEquals(previous.getItemCount(), second.getItemCount());
			for (int i = 0; i < second.getItemCount(); i++)
				assertEquals(previous.getY(i).doubleValue(), second.getY(i).doubleValue(), 0, "point " + i);
		} finally {
			ThreadManager.stopAllMeasurements();
			SpecManager.averagingN = averagingN;
			// Puts the mode back to no averaging even when an assertion failed.
			selectMode(AveragingMode.NO_AVERAGING);
		}
	}

	// ---------------------------------------------------------------- spectrum helpers

	/** Chooses the mode in the tab's averaging box, as the user does. */
	@SuppressWarnings("unchecked")
	private static void selectMode(AveragingMode mode) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The averaging box is the combo whose first item is an AveragingMode.
			for (JComboBox<?> c : SwingDriver.findAll(Gui.gui.getSelectedTab(), JComboBox.class))
				if (c.getItemCount() > 0 && c.getItemAt(0) instanceof AveragingMode)
					((JComboBox<AveragingMode>) c).setSelectedItem(mode);
		});
		// Once invokeAndWait has returned, the selection must already be in SpecManager.averaging.
		assertEquals(mode, SpecManager.averaging);
	}

	private static void waitForExpectedPower(double dBm) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (Math.abs(SpecManager.expectedPower - dBm) > 0.5 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(dBm, SpecManager.expectedPower, 0.5);
	}

	/** The next spectrum the plot shows under this key (a series other than previous). */
	private static XYSeries next(XYPlot plot, String key, XYSeries previous) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			XYSeries s = SpecMonitoringTest.series(plot, key);
			// The comparison is by identity: the same series object still shown means no new
			// spectrum yet.
			if (s != null && s != previous)
				return s;
			Thread.sleep(20);
		}
		throw new AssertionError("no new spectrum " + key);
	}

	/** Median step between neighbouring points of the floor (20 dB and more below the peak). */
	private static double roughness(XYSeries s) {
		double top = peak(s);
		List<Double> d = new ArrayList<>();
		// Only steps where both points lie 20 dB or more below the peak count, so the carrier's
		// flanks are left out.
		for (int i = 1; i < s.getItemCount(); i++)
			if (s.getY(i).doubleValue() < top - 20 && s.getY(i - 1).doubleValue() < top - 20)
				d.add(Math.abs(s.getY(i).doubleValue() - s.getY(i - 1).doubleValue()));
		d.sort(null);
		// The median is the element at size/2: for five steps, the third smallest. If no step
		// qualifies, the list is empty and get throws.
		return d.get(d.size() / 2);
	}

	private static double peak(XYSeries s) {
		return s.getY(SpecMonitoringTest.peakIndex(s)).doubleValue();
	}
}
