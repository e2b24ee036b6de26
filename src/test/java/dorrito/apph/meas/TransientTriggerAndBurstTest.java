package dorrito.apph.meas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.data.plot.TransientDataset;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.SwingDriver;
import dorrito.apph.gui.tabs.TransientAnalyzerTab;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerSource2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerType2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.WideBandRange2;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.stub.instrument.InstrumentStandIn;

/**
 * The transient analyzer's trigger (source, type, level, offset), repeat mode and burst sub-tab, set
 * with the tab's own controls and run with its start button against the stand-in's 50 -> 60 MHz step.
 */
class TransientTriggerAndBurstTest {

	private InstrumentStandIn standIn;
	private TransientAnalyzerTab tab;
	/**
	 * Selections found before a test changes them: trigger source, repeat mode, trigger type and
	 * plot sub-tab, restored in tearDown.
	 */
	private int sourceIndex, repeatIndex, typeIndex, subTabIndex;

	@BeforeEach
	void setUp() throws Exception {
		standIn = TransientAnalyzerTest.startStandIn("TRAN");
		TransientAnalyzerTest.connectAndSelect(MeasurementType.TRANSIENT_ANALYSIS_MEASUREMENT, TransientAnalyzerTab.class);
		tab = (TransientAnalyzerTab) Gui.gui.getSelectedTab();
		standIn.setCarrier(50e6);
		standIn.setTransientStep(10e6);
		// Read on the event thread, where Swing components are meant to be accessed.
		sourceIndex = SwingDriver.onEdt(() -> this.<JComboBox<?>>control("getTriggerSourceComboBox").getSelectedIndex());
		repeatIndex = SwingDriver.onEdt(() -> this.<JComboBox<?>>control("getRepeatingMeasurementComboBox").getSelectedIndex());
		typeIndex = SwingDriver.onEdt(() -> this.<JComboBox<?>>control("getTriggerTypeComboBox").getSelectedIndex());
		subTabIndex = SwingDriver.onEdt(() -> this.<JTabbedPane>control("getTransientPlotTabbedPane").getSelectedIndex());
		// the 5 - 100 MHz wide band and the narrow band at 55 MHz, as the user picks them
		SwingDriver.onEdt(() -> {
			// Whichever of the two range boxes is visible gets its matching 5 - 100 MHz item; a
			// hidden box is left as it is.
			for (String box : new String[] { "getWideBandFrequencyRangeComboBox_3A", "getWideBandFrequencyRangeComboBox_4A" }) {
				JComboBox<?> c = control(box);
				if (c.isVisible())
					c.setSelectedItem(box.endsWith("3A") ? WideBandRange2.ALG3A_5M_100M : WideBandRange2.ALG4A_5M_100M);
			}
			// Typed in MHz; the assert below finds it as 55e6 Hz in TransientManager.
			this.<JTextField>control("getNarrBandFreqCenterTextField").setText("55");
			return null;
		});
		// The controls' listeners write straight into TransientManager, so these checks confirm
		// that setUp took effect before any test begins.
		assertEquals(5.0, TransientManager.wbRange.lowMHz);
		assertEquals(55e6, TransientManager.nbFreqCenter, 1);
	}

	@AfterEach
	void tearDown() throws Exception {
		// tab stays null when setUp failed before the tab was selected; then only the instrument
		// is left.
		if (tab != null)
			SwingDriver.onEdt(() -> {
				this.<JTabbedPane>control("getTransientPlotTabbedPane").setSelectedIndex(subTabIndex);
				this.<JComboBox<?>>control("getTriggerTypeComboBox").setSelectedIndex(typeIndex);
				this.<JComboBox<?>>control("getTriggerSourceComboBox").setSelectedIndex(sourceIndex);
				this.<JComboBox<?>>control("getRepeatingMeasurementComboBox").setSelectedIndex(repeatIndex);
				// Returns the trigger marker to zero so triggerOffset does not carry the 30 %
				// offset into the next test.
				marker("triggerSingle").setX(0.0);
				return null;
			});
		TransientAnalyzerTest.leave(standIn);
	}

	@Test
	void wideBandTriggerPutsTheStepOnTheTriggerAndTheWrongSlopeWaitsUntilStop() throws Exception {
		// Pretrigger of 30 % of the wide-band span; the record should then begin at -offset.
		double offset = 0.3 * TransientManager.wbTimeSpan;
		// the stand-in has no external trigger input: Narrow Band can be picked from the list, External not
		JComboBox<?> source = control("getTriggerSourceComboBox");
		// Setting the index fires the same listener as a click in the list, so the choice reaches
		// TransientManager at once.
		SwingDriver.onEdt(() -> { source.setSelectedIndex(TriggerSource2.NARROWBAND_F.ordinal()); return null; }); // as a click in the list
		assertSame(TriggerSource2.NARROWBAND_F, TransientManager.triggerSource);
		SwingDriver.onEdt(() -> { source.setSelectedIndex(TriggerSource2.EXTERNAL.ordinal()); return null; });
		// Checked as not EXTERNAL rather than still NARROWBAND_F, so the check holds whatever the
		// tab keeps instead.
		assertNotSame(TriggerSource2.EXTERNAL, TransientManager.triggerSource);
		SwingDriver.onEdt(() -> {
			this.<JComboBox<?>>control("getTriggerSourceComboBox").setSelectedItem(TriggerSource2.WIDEBAND_F);
			this.<JComboBox<?>>control("getRepeatingMeasurementComboBox").setSelectedIndex(0); // single
			this.<JComboBox<?>>control("getTriggerTypeComboBox").setSelectedItem(TriggerType2.POSITIVE);
			this.<JTextField>control("getTriggerLevel1TextField").setText("55");
			marker("triggerSingle").setX(offset); // the user drags the trigger marker
			return null;
		});
		// Dragging the marker writes its x straight into triggerOffset.
		assertEquals(offset, TransientManager.triggerOffset, 1e-12);

		// clickStart only queues the click; waitForEnd first waits for START_MEASUREMENT to appear
		// and then for it to end.
		clickStart();
		TransientAnalyzerTest.waitForEnd(20000);

		// Trigger on channel A, which carries the wide band, with a rising edge.
		assertEquals("A", standIn.getSetting("DIAG:FVST:TRIG"));
		assertEquals("POS", standIn.getSetting("DIAG:FVST:MODE"));
		assertEquals(55e6, Double.parseDouble(standIn.getSetting("DIAG:FVST:LEV")), 1);
		XYSeries wb = TransientManager.getCurrentDataset().getPlotData().wbFreqData;
		assertTrue(wb.getItemCount() > 100, "wideband points: " + wb.getItemCount());
		double dt = wb.getX(1).doubleValue() - wb.getX(0).doubleValue();
		// the level is crossed on the trigger (time 0); the offset before it shows the old frequency
		assertEquals(0.0, firstAbove(wb, 55.0), 3 * dt);
		assertEquals(-offset, wb.getX(0).doubleValue(), 0.1 * offset);
		// valueAt takes the first sample at or after -offset/2, halfway through the pretrigger
		// part.
		assertEquals(50.0, valueAt(wb, -offset / 2), 0.05);
		// The second-to-last sample, well after the step.
		assertEquals(60.0, wb.getY(wb.getItemCount() - 2).doubleValue(), 0.1);

		// a falling edge never comes: the capture waits for its trigger until Stop
		TransientDataset before = TransientManager.getCurrentDataset();
		SwingDriver.onEdt(() -> {
			this.<JComboBox<?>>control("getTriggerTypeComboBox").setSelectedItem(TriggerType2.NEGATIVE);
			return null;
		});
		clickStart();
		Thread.sleep(1500);
		assertEquals("NEG", standIn.getSetting("DIAG:FVST:MODE"));
		assertSame(eMeasRequest.START_MEASUREMENT, ThreadManager.getCurrentMeasurement(), "waits for the trigger");
		assertFalse(TransientManager.triggered);
		// While a measurement runs, the same button stops it.
		clickStart(); // Stop
		TransientAnalyzerTest.waitForEnd(5000);
		assertSame(before, TransientManager.getCurrentDataset(), "no capture without a trigger");
	}

	@Test
	void triggerLevelAndOffsetStayWhenTheTabIsSelectedAgain() throws Exception {
		double offset = 0.3 * TransientManager.wbTimeSpan;
		SwingDriver.onEdt(() -> {
			this.<JTextField>control("getTriggerLevel1TextField").setText("55");
			marker("triggerSingle").setX(offset);
			return null;
		});
		// Leaving for the phase noise tab and coming back initializes the transient mode again,
		// which refreshes the tab's fields; the level and the offset must survive that refresh.
		SwingUtilities.invokeAndWait(() -> Gui.gui.selectMeasurementTab(MeasurementType.PN_MEASUREMENT));
		Thread.sleep(1500);
		SwingUtilities.invokeAndWait(() -> Gui.gui.selectMeasurementTab(MeasurementType.TRANSIENT_ANALYSIS_MEASUREMENT));
		Thread.sleep(1500); // the tab change initializes the mode, and so refreshes the tab, in the background
		// Unlike connectAndSelect, this wait has no time limit.
		while (ThreadManager.periodicMeasurementsBlocked)
			Thread.sleep(100);
		assertEquals(55.0, TransientManager.triggerLevel1, 1e-6);
		assertEquals(offset, TransientManager.triggerOffset, 1e-9);
	}

	@Test
	void continuousRepeatCapturesAgainUntilStop() throws Exception {
		SwingDriver.onEdt(() -> {
			this.<JComboBox<?>>control("getTriggerSourceComboBox").setSelectedItem(TriggerSource2.NO_TRIGGER);
			this.<JComboBox<?>>control("getRepeatingMeasurementComboBox").setSelectedIndex(1); // continuous
			return null;
		});
		// Each finished capture puts a new dataset object in TransientManager, so every change of
		// identity counts as one capture.
		TransientDataset before = TransientManager.getCurrentDataset();
		clickStart();
		int captures = 0;
		TransientDataset last = before;
		long end = System.currentTimeMillis() + 20000;
		// Polled every 10 ms. Two captures within one poll would count once, so 3 counted changes
		// mean at least 3 captures.
		while (captures < 3 && System.currentTimeMillis() < end) {
			if (TransientManager.getCurrentDataset() != last) {
				last = TransientManager.getCurrentDataset();
				captures++;
			}
			Thread.sleep(10);
		}
		assertTrue(captures >= 3, "captures: " + captures);
		// After three captures the measurement must still be running, not ended after one.
		assertSame(eMeasRequest.START_MEASUREMENT, ThreadManager.getCurrentMeasurement(), "still repeating");
		clickStart(); // Stop
		TransientAnalyzerTest.waitForEnd(5000);
		// The 500 ms lets a capture that finishes at Stop be stored; the next 1 s must then bring
		// no new dataset.
		Thread.sleep(500);
		last = TransientManager.getCurrentDataset();
		Thread.sleep(1000);
		assertSame(last, TransientManager.getCurrentDataset(), "no capture after Stop");
		// At least one capture replaced the dataset found before Start.
		assertNotSame(before, last);
	}

	@Test
	void burstSubTabShowsThePhaseNoiseOfTheSameCapture() throws Exception {
		SwingDriver.onEdt(() -> {
			this.<JComboBox<?>>control("getTriggerSourceComboBox").setSelectedItem(TriggerSource2.NO_TRIGGER);
			this.<JComboBox<?>>control("getRepeatingMeasurementComboBox").setSelectedIndex(0);
			this.<JTabbedPane>control("getTransientPlotTabbedPane").setSelectedIndex(1); // burst
			return null;
		});
		// Selecting the burst sub-tab switches burstMode on in TransientManager.
		assertTrue(TransientManager.burstMode);
		standIn.setTransientStep(0); // the noise alone

		clickStart();
		TransientAnalyzerTest.waitForEnd(20000);

		XYSeries nb = TransientManager.getCurrentDataset().getPlotData().nbFreqData;
		// The burst sub-tab's copy of the narrow-band plot must match the stored series in length
		// and at its middle point.
		XYSeries shown = SwingDriver.onEdt(() -> this.<XYSeriesCollection>control("getNBFreqDataset_copy").getSeries(0));
		assertTrue(nb.getItemCount() > 100, "narrowband points: " + nb.getItemCount());
		assertEquals(nb.getItemCount(), shown.getItemCount());
		assertEquals(nb.getY(nb.getItemCount() / 2).doubleValue(), shown.getY(shown.getItemCount() / 2).doubleValue());
		// One single capture gives one burst.
		assertEquals(1, TransientManager.burstList.size());
		XYSeriesCollection pn = SwingDriver.onEdt(() -> tab.getNBBurstPNDataset());
		assertNotNull(pn.getSeries(0));
		XYSeries s = pn.getSeries(0);
		assertTrue(s.getItemCount() > 100, "burst points: " + s.getItemCount());
		for (int i = 0; i < s.getItemCount(); i++)
			assertTrue(Double.isFinite(s.getY(i).doubleValue()), "burst value " + i);
		// without a step the stand-in's frequency carries white noise of 1 kHz rms per sample:
		// S_phi(f) = 2 (1 kHz)^2 / fs / f^2, seen below the narrow band's filter (1 - 20 kHz)
		double fs = ConnectionHandler.getCurrentDevice().getBaseSamplingRate() / TransientManager.wbDiv;
		double sum = 0;
		int k = 0;
		for (int i = 0; i < s.getItemCount(); i++) {
			double f = s.getX(i).doubleValue();
			if (f >= 1e3 && f <= 2e4) {
				// Adding 20 log10 f removes the 1/f^2 slope, leaving 10 log10(2e6 / fs) at each
				// point; for example, fs = 1e6 would give about 3 dB.
				sum += s.getY(i).doubleValue() + 20 * Math.log10(f);
				k++;
			}
		}
		// More than 10 points in the band, so the mean is not one noisy value; it must fall within
		// 4 dB.
		assertTrue(k > 10, "points 1 - 20 kHz: " + k);
		assertEquals(10 * Math.log10(2e6 / fs), sum / k, 4.0);
	}

	// ---------------------------------------------------------------- helpers

	private void clickStart() throws Exception {
		Thread.sleep(400); // the start button takes a click 300 ms after the last
		// Queued without waiting, so the test thread goes straight on to poll the measurement
		// state.
		SwingUtilities.invokeLater(tab.getStartButton()::doClick);
	}

	/** A control of the tab, through its own (private) getter. */
	@SuppressWarnings("unchecked")
	private <T> T control(String getter) throws Exception {
		// getDeclaredMethod finds only methods declared in TransientAnalyzerTab itself. The cast
		// to T is unchecked, so a wrong type fails at the caller's assignment.
		Method m = TransientAnalyzerTab.class.getDeclaredMethod(getter);
		m.setAccessible(true);
		return (T) m.invoke(tab);
	}

	private Marker3 marker(String name) throws Exception {
		// Reads a private marker field by its name, such as triggerSingle.
		Field f = TransientAnalyzerTab.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Marker3) f.get(tab);
	}

	/**
	 * Returns NaN when no sample lies above the level, and NaN then fails any assertEquals that
	 * expects a finite value.
	 */
	private static double firstAbove(XYSeries s, double level) {
		for (int i = 0; i < s.getItemCount(); i++)
			if (s.getY(i).doubleValue() > level)
				return s.getX(i).doubleValue();
		return Double.NaN;
	}

	/**
	 * Takes the y of the first sample at or after x, with no interpolation; returns NaN when x
	 * lies past the last sample.
	 */
	private static double valueAt(XYSeries s, double x) {
		for (int i = 0; i < s.getItemCount(); i++)
			if (s.getX(i).doubleValue() >= x)
				return s.getY(i).doubleValue();
		return Double.NaN;
	}
}
