package dorrito.apph.meas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.SpecManager2;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.data.PlotFileDialogs;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.SwingDriver;
import dorrito.apph.gui.component.frequencybutton.NumberButton2;
import dorrito.apph.gui.component.frequencybutton.UnitInputDialog;
import dorrito.apph.gui.tabs.SpecMonitoringTab2;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.stub.instrument.InstrumentStandIn;

/** Spectrum monitoring (the tab for firmware from 0.4.121b1), run from its tab against the stand-in's carrier. */
class SpecMonitoringTest {

	private InstrumentStandIn standIn;

	@TempDir
	Path dir;

	@AfterEach
	void tearDown() throws Exception {
		TransientAnalyzerTest.leave(standIn);
	}

	/** The first series named key among the datasets of the plot, once it holds points; null if none within the time. */
	static XYSeries waitForSeries(XYPlot plot, String key, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			XYSeries s = series(plot, key);
			if (s != null)
				return s;
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * The first series named key among the datasets of the plot if it holds points, else null. The
	 * program replaces the series on its measurement thread, so this looks through a copy of each list.
	 */
	static XYSeries series(XYPlot plot, String key) {
		for (int d = 0; d < plot.getDatasetCount(); d++) {
			if (plot.getDataset(d) instanceof XYSeriesCollection) {
				for (Object s : ((XYSeriesCollection) plot.getDataset(d)).getSeries().toArray())
					if (s != null && key.equals(((XYSeries) s).getKey()) && ((XYSeries) s).getItemCount() > 0)
						return (XYSeries) s;
			}
		}
		return null;
	}

	static int peakIndex(XYSeries s) {
		int k = 0;
		for (int i = 1; i < s.getItemCount(); i++)
			if (s.getY(i).doubleValue() > s.getY(k).doubleValue())
				k = i;
		return k;
	}

	@Test
	void carrierShowsAtItsFrequencyAndLevel() throws Exception {
		standIn = TransientAnalyzerTest.startStandIn("SPEC");
		TransientAnalyzerTest.connectAndSelect(MeasurementType.SPECTRUM_MONITORING_MEASUREMENT, SpecMonitoringTab2.class);
		standIn.setCarrier(1.0013e9);
		standIn.setPower(-12);
		SpecManager2.startFrequency = 0.99e9;
		SpecManager2.stopFrequency = 1.01e9;
		SpecManager2.points = 2001;
		SpecManager2.autoRBW = false;
		SpecManager2.rbw = 30e3;
		SpecManager2.iterations = 1;

		ThreadManager.addMeasRequest(eMeasRequest.START_MEASUREMENT);
		XYSeries s = waitForSeries(((ChartPanel) ((SpecMonitoringTab2) Gui.gui.getSelectedTab()).getPrintingChartPanel()).getChart().getXYPlot(), "spectrumDataA", 10000);
		ThreadManager.stopAllMeasurements();

		assertNotNull(s, "spectrum plotted");
		assertEquals(2001, s.getItemCount());
		assertEquals(0.99e9, s.getX(0).doubleValue(), 1e3);
		assertEquals(1.01e9, s.getX(s.getItemCount() - 1).doubleValue(), 1e3);
		int k = peakIndex(s);
		assertEquals(1.0013e9, s.getX(k).doubleValue(), 10e3);
		assertEquals(-12, s.getY(k).doubleValue(), 0.5);
		assertTrue(s.getY(0).doubleValue() < -60, "floor away from the carrier: " + s.getY(0));

		// Plot > Export data as CSV: the file's frequency row is the plotted one
		File file = dir.resolve("spec.csv").toFile();
		new PlotFileDialogs().answer(file).run(Gui.gui.getSelectedTab()::userSavePlotToFile);
		String[] x = Files.readAllLines(file.toPath()).stream().filter(l -> !l.startsWith("#")).findFirst().get().replace(',', '.').split(";");
		assertEquals(2001, x.length);
		assertEquals(s.getX(0).doubleValue(), Double.parseDouble(x[0]), 1);
		assertEquals(s.getX(k).doubleValue(), Double.parseDouble(x[k]), 1);
	}

	/** More > Reference: on, locked, then off again puts the spectrum reference back on internal. */
	@Test
	void externalReferenceOffRevertsTheSpectrumReference() throws Exception {
		standIn = TransientAnalyzerTest.startStandIn("SPEC");
		TransientAnalyzerTest.connectAndSelect(MeasurementType.SPECTRUM_MONITORING_MEASUREMENT, SpecMonitoringTab2.class);
		JToggleButton ref = SwingDriver.findAll(Gui.gui.getSelectedTab(), JToggleButton.class).stream().filter(b -> b.getClass() == JToggleButton.class).findFirst().get();

		SwingDriver.onEdt(() -> { ref.doClick(); return null; });
		waitForText(ref, Lang.get(Lang.Str.TRAN_REFDET_LOCKED));
		assertEquals("EXT", standIn.getSetting("SENS:SPEC:TEST:ROSC:SOUR"));
		Thread.sleep(500); // the check ends just after it shows the lock
		SwingDriver.onEdt(() -> { ref.doClick(); return null; });
		SwingDriver.waitUntil("the spectrum reference back on INT", () -> "INT".equals(standIn.getSetting("SENS:SPEC:TEST:ROSC:SOUR")));
		assertEquals("INT", standIn.getSetting("SENS:SPEC:TEST:ROSC:SOUR"));
	}

	/** A reference check and an RBW readback while another task holds the communication semaphore add no permit. */
	@Test
	void busyCommunicationKeepsOnePermit() throws Exception {
		standIn = TransientAnalyzerTest.startStandIn("SPEC");
		TransientAnalyzerTest.connectAndSelect(MeasurementType.SPECTRUM_MONITORING_MEASUREMENT, SpecMonitoringTab2.class);
		JToggleButton ref = SwingDriver.findAll(Gui.gui.getSelectedTab(), JToggleButton.class).stream().filter(b -> b.getClass() == JToggleButton.class).findFirst().get();
		// the VBW button: a change of it reads the RBW back from the device
		NumberButton2 vbw = SwingDriver.findAll(Gui.gui.getSelectedTab(), NumberButton2.class).stream().filter(b -> b.getMaximumValue() == 1e8).findFirst().get();

		SpecManager2.SEMAPHORE_COMMUNICATION.acquire();
		SwingDriver.onEdt(() -> { ref.doClick(); vbw.fireValueChanged(); return null; });
		waitForText(ref, Lang.get(Lang.Str.TRAN_REFDET_NOTLOCKED));
		waitForText(ref, Lang.get(Lang.Str.TRAN_REFDET_OFF));
		SpecManager2.SEMAPHORE_COMMUNICATION.release();
		assertEquals(1, SpecManager2.SEMAPHORE_COMMUNICATION.availablePermits());
	}

	/** Span set to its maximum, 40 GHz, wider than the 5 MHz to 40 GHz band: the start sent stays at 5 MHz. */
	@Test
	void maximumSpanKeepsTheStartInTheBand() throws Exception {
		standIn = TransientAnalyzerTest.startStandIn("SPEC");
		TransientAnalyzerTest.connectAndSelect(MeasurementType.SPECTRUM_MONITORING_MEASUREMENT, SpecMonitoringTab2.class);
		NumberButton2 rbw = SwingDriver.findAll(Gui.gui.getSelectedTab(), NumberButton2.class).stream().filter(b -> b.getMaximumValue() == 4e6).findFirst().get();
		NumberButton2 span = SwingDriver.findAll(Gui.gui.getSelectedTab(), NumberButton2.class).stream().filter(b -> b.getMinimumValue() == 10).findFirst().get();

		SwingDriver.onEdt(() -> { rbw.setAutoSelected(false); rbw.fireValueChanged(); span.setValue(40e9); return null; });
		assertEquals(5e6, SpecManager2.startFrequency, 1);
		assertEquals(5e6, Double.parseDouble(standIn.getSetting("SENS:SPEC:TEST:FREQ:STAR")), 1);
	}

	/** A held trace from the start to the stop frequency is plotted from one end of the axis to the other. */
	@Test
	void heldTracesShowWithinTheAxis() throws Exception {
		standIn = TransientAnalyzerTest.startStandIn("SPEC");
		TransientAnalyzerTest.connectAndSelect(MeasurementType.SPECTRUM_MONITORING_MEASUREMENT, SpecMonitoringTab2.class);
		SpecMonitoringTab2 tab = (SpecMonitoringTab2) Gui.gui.getSelectedTab();
		XYPlot plot = ((ChartPanel) tab.getPrintingChartPanel()).getChart().getXYPlot();
		double start = SpecManager2.startFrequency, stop = SpecManager2.stopFrequency;

		SwingDriver.onEdt(() -> { tab.setHoldSpectrumTraces(new double[][][] { { { start, stop }, { -30, -20 } } }); return null; });
		XYSeries s = series(plot, "spectrumDataA0");
		assertEquals(plot.getDomainAxis().getLowerBound(), s.getX(0).doubleValue(), 1);
		assertEquals(plot.getDomainAxis().getUpperBound(), s.getX(1).doubleValue(), 1);
	}

	static void waitForText(JToggleButton b, String text) throws InterruptedException {
		SwingDriver.waitUntil("the reference button to show " + text, () -> text.equals(b.getText()));
	}

	/** Reference level: 5 typed and Enter takes it; 0 typed and then Escape cancels the entry, so 5 stays. */
	@Test
	void escapeInTheReferenceLevelEntryKeepsTheLevel() throws Exception {
		standIn = TransientAnalyzerTest.startStandIn("SPEC");
		TransientAnalyzerTest.connectAndSelect(MeasurementType.SPECTRUM_MONITORING_MEASUREMENT, SpecMonitoringTab2.class);
		NumberButton2 refLevel = SwingDriver.findAll(Gui.gui.getSelectedTab(), NumberButton2.class).stream()
				.filter(b -> b.getMinimumValue() == 0 && b.getMaximumValue() == 20).findFirst().get();
		String[] texts = { "5", "0" };
		int[] keys = { KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE };
		for (int k = 0; k < 2; k++) {
			final String text = texts[k];
			final int key = keys[k];
			int shown = SwingDriver.onEdt(() -> {
				SwingDriver.findAll(refLevel, JButton.class).get(0).doClick();
				int n = 0;
				for (Window w : Window.getWindows())
					if (w instanceof UnitInputDialog && w.isShowing()) {
						JTextField field = SwingDriver.findAll((UnitInputDialog) w, JTextField.class).get(0);
						field.setText(text);
						field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
						n++;
					}
				return n;
			});
			assertEquals(1, shown);
		}
		assertEquals(5, refLevel.getValue());
		assertEquals(5, SpecManager2.referenceLevel);
	}
}
