package dorrito.apph.gui;

import static dorrito.apph.gui.SwingDriver.button;
import static dorrito.apph.gui.SwingDriver.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jfree.data.xy.XYSeries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.FileManagerPrevious;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.version.APVersionControl;
import dorrito.stub.instrument.InstrumentStandIn;

/**
 * Service mode: the FFT analyzer's Measure for Certificate runs a single-reference and a 40-correlation
 * measurement from 10 Hz to 100 MHz against the stand-in, imports both to the trace list and saves the
 * plot as PNG in the device's calibration folder.
 */
class CertificateMeasurementJobTest {

	private static InstrumentStandIn standIn;

	@BeforeAll
	static void connect() throws Exception {
		standIn = StandIn.startAndConnect();
	}

	@AfterAll
	static void disconnect() throws Exception {
		try {
			SwingUtilities.invokeAndWait(() -> Gui.gui.selectMeasurementTab(MeasurementType.PN_MEASUREMENT));
			ConnectionHandler.disconnect();
		} finally {
			standIn.stop();
		}
	}

	@Test
	void importsBothTracesAndSavesThePlot() throws Exception {
		File png = new File(FileManagerPrevious.getCalibrationLocation(ConnectionHandler.getCurrentDevice(), "genericCalCertificate/plot_baseband.png"));
		File deviceFolder = png.getParentFile().getParentFile();
		// The finally block deletes this whole folder, so the test must start without one.
		assertFalse(deviceFolder.exists(), "left over: " + deviceFolder);
		standIn.setPhaseNoise(-230, 0, -230); // the input's noise (dBV/Hz) far below the channels' own
		APVersionControl.setDebugVersion(true, false); // rebuilds the tabs: the tab is selected after it
		try {
			MeasurementJobs.selectTab(MeasurementType.BB_MEASUREMENT, 10, 100e6, ConfigManager.getConfig().bn.avg);
			AbstractButton measure = onEdt(() -> button(Gui.gui.getSelectedTab(), "Measure for Certificate"));
			assertTrue(onEdt(measure::isShowing));
			SwingDriver.runEdt(measure::doClick);
			List<PlotDataset2> plots = Gui.gui.getSelectedTab().getPlotPanel().getPlots();
			long t0 = System.currentTimeMillis();
			// plots is the live list of the panel; waits up to 60 s for both runs to be imported.
			while (plots.size() < 2 && System.currentTimeMillis() - t0 < 60000)
				Thread.sleep(100);
			// after both runs the chart panel asks for the image's aspect ratio
			JDialog ask = SwingDriver.waitForWindow(JDialog.class, w -> !SwingDriver.findAll(w, JOptionPane.class).isEmpty());
			SwingDriver.runEdt(button(ask, PlotPanel.AspectRatio.ORIGINAL.toString())::doClick);
			SwingDriver.waitUntil("the PNG", png::exists);
			// The file exists as soon as it is created; the pause gives the writer time to finish
			// before it is read.
			Thread.sleep(500);
			assertTrue(ImageIO.read(png).getWidth() > 100);

			assertEquals(2, plots.size(), MeasurementJobs.statusText());
			// the list holds the newest first: the correlated trace, then the single-reference one
			double correlated = median(plots.get(0)), single = median(plots.get(1));
			assertEquals(40, plots.get(0).getMeasurementInfo().corr);
			assertEquals(1, plots.get(1).getMeasurementInfo().corr);
			assertEquals(10, plots.get(1).getMeasurementInfo().offsetMin);
			assertEquals(100e6, plots.get(1).getMeasurementInfo().offsetMax);
			// Forty correlations lower the channels' own noise, so the correlated median must be
			// more than 3 dB below the single one.
			assertTrue(correlated < single - 3, "correlated " + correlated + " single " + single);
		} finally {
			SwingUtilities.invokeAndWait(() -> Gui.gui.getSelectedTab().getPlotPanel().clearPlots());
			APVersionControl.setDebugVersion(false, false);
			deleteAll(deviceFolder);
			deviceFolder.getParentFile().delete(); // the calibration folder, if the test made it
		}
	}

	private static double median(PlotDataset2 d) {
		XYSeries s = d.getOriginalData();
		// Only offsets from 100 kHz up; nV/√Hz values become dBV/Hz, e.g. 10 nV/√Hz gives
		// 20·log10(1e-8) = -160.
		double[] y = IntStream.range(0, s.getItemCount()).filter(i -> s.getX(i).doubleValue() >= 1e5)
				.mapToDouble(i -> d.getyUnit() == eUnit.nV_p_sqrt_Hz ? 20 * Math.log10(s.getY(i).doubleValue() * 1e-9) : s.getY(i).doubleValue()).sorted().toArray();
		// Upper median for an even count; with no points at or above 100 kHz the index is out of
		// bounds.
		return y[y.length / 2];
	}

	/**
	 * Children first, since a folder is only deleted when empty; listFiles is null for a plain
	 * file.
	 */
	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteAll(c);
		f.delete();
	}
}
