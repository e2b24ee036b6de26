package dorrito.apph.meas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.jfree.data.xy.XYSeries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dorrito.apph.StandIn;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.tabs.TransientAnalyzerTab;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.stub.instrument.InstrumentStandIn;

/** The transient analyzer, run from its tab against the stand-in's frequency step. */
class TransientAnalyzerTest {

	private InstrumentStandIn standIn;

	/**
	 * Runs after every test, so the next test finds nothing running, no connection and the phase
	 * noise tab selected.
	 */
	@AfterEach
	void tearDown() throws Exception {
		leave(standIn);
	}

	/** Stops what runs, disconnects, stops the stand-in and selects the absolute phase noise tab again. */
	static void leave(InstrumentStandIn standIn) throws Exception {
		ThreadManager.stopAllMeasurements();
		ConnectionHandler.disconnect();
		standIn.stop();
		// invokeAndWait returns only once the tab is selected on the event thread.
		SwingUtilities.invokeAndWait(() -> Gui.gui.selectMeasurementTab(MeasurementType.PN_MEASUREMENT));
	}

	/** Starts the program and a stand-in that reports the given options. */
	static InstrumentStandIn startStandIn(String... options) throws Exception {
		StandIn.startProgram();
		InstrumentStandIn s = StandIn.start();
		// Set before connectAndSelect makes the connection.
		s.setOptions(options);
		return s;
	}

	/** Connects the program to the stand-in and selects the tab of the measurement. */
	static void connectAndSelect(MeasurementType type, Class<?> tabClass) throws Exception {
		ConnectionHandler.setCurrentDevice("127.0.0.1");
		assertTrue(ConnectionHandler.isConnected());
		// One 10 s deadline covers both the tab selection and the wait for periodic measurements.
		long end = System.currentTimeMillis() + 10000;
		// Selection is retried every 200 ms until the tab actually shows.
		while (!tabClass.isInstance(Gui.gui.getSelectedTab()) && System.currentTimeMillis() < end) {
			SwingUtilities.invokeAndWait(() -> Gui.gui.selectMeasurementTab(type));
			Thread.sleep(200);
		}
		assertTrue(tabClass.isInstance(Gui.gui.getSelectedTab()), "tab " + tabClass.getSimpleName() + " selectable");
		// the tab change initializes the mode in the background and stops what runs
		Thread.sleep(1500);
		// Past the deadline this returns without failing.
		while (ThreadManager.periodicMeasurementsBlocked && System.currentTimeMillis() < end)
			Thread.sleep(100);
	}

	/**
	 * Queues a start request and waits until that measurement has begun and ended, timeoutMs in
	 * all.
	 */
	static void runOnce(long timeoutMs) throws Exception {
		ThreadManager.addMeasRequest(eMeasRequest.START_MEASUREMENT);
		waitForEnd(timeoutMs);
	}

	/** Waits until a started measurement has begun and ended. */
	static void waitForEnd(long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		// The request is only queued, so without this first wait the second loop could return
		// before the measurement begins.
		while (ThreadManager.getCurrentMeasurement() != eMeasRequest.START_MEASUREMENT && System.currentTimeMillis() < end)
			Thread.sleep(20);
		while (ThreadManager.getCurrentMeasurement() == eMeasRequest.START_MEASUREMENT && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse(ThreadManager.getCurrentMeasurement() == eMeasRequest.START_MEASUREMENT, "measurement ended");
	}

	@Test
	void singleCaptureFindsTheFrequencyStepAtItsTime() throws Exception {
		standIn = startStandIn("TRAN");
		connectAndSelect(MeasurementType.TRANSIENT_ANALYSIS_MEASUREMENT, TransientAnalyzerTab.class);
		standIn.setCarrier(50e6);
		standIn.setTransientStep(10e6);
		assertEquals(MeasurementType.TRANSIENT_ANALYSIS_MEASUREMENT, ConfigManager.getSelectedMeasurementType());
		// Set on the manager directly, not through the tab's controls.
		TransientManager.triggerRepeating = TransientAnalyzerTab.TriggerRepeat.SINGLE;
		TransientManager.triggerSource = TransientAnalyzerTab.TriggerSource2.NO_TRIGGER;
		TransientManager.wbRange = TransientAnalyzerTab.WideBandRange2.ALG3A_5M_100M;
		// Halfway between 50 and 60 MHz, so the narrow band shows the step as -5 to +5 MHz.
		TransientManager.nbFreqCenter = 55e6;

		runOnce(20000);

		assertNotNull(TransientManager.getCurrentDataset());
		// wide band: the input frequency in MHz; the step begins at 10 % of the record the device took
		XYSeries wb = TransientManager.getCurrentDataset().getPlotData().wbFreqData;
		assertTrue(wb.getItemCount() > 100, "wideband points: " + wb.getItemCount());
		double dt = wb.getX(1).doubleValue() - wb.getX(0).doubleValue();
		// The point at 5 % of the record lies before the step at 10 %.
		assertEquals(50.0, wb.getY(wb.getItemCount() / 20).doubleValue(), 0.05);
		assertEquals(60.0, wb.getY(wb.getItemCount() - 2).doubleValue(), 0.1);
		int n = Integer.parseInt(standIn.getSetting("DIAG:FVST:SAMP:A"));
		// With n = 1000 samples the step lies 100 samples in, at 100 dt, less the filter delay and
		// the trigger offset.
		double expected = 0.1 * n * dt - TransientManager.videoFilterDelay - TransientManager.triggerOffset;
		assertEquals(expected, firstAbove(wb, 50.5), 3 * dt);
		// narrow band: the offset from its centre (55 MHz), in MHz
		XYSeries nb = TransientManager.getCurrentDataset().getPlotData().nbFreqData;
		assertTrue(nb.getItemCount() > 100, "narrowband points: " + nb.getItemCount());
		assertEquals(-5.0, nb.getY(nb.getItemCount() / 20).doubleValue(), 0.05);
		assertEquals(5.0, nb.getY(nb.getItemCount() - 2).doubleValue(), 0.1);
		// -4.5 MHz from the 55 MHz centre is the same 50.5 MHz level, so it is crossed at the same
		// time.
		assertEquals(expected, firstAbove(nb, -4.5), 3 * dt);
	}

	/**
	 * x of the first point strictly above the level; NaN when there is none, which fails any
	 * assertEquals.
	 */
	private static double firstAbove(XYSeries s, double level) {
		for (int i = 0; i < s.getItemCount(); i++)
			if (s.getY(i).doubleValue() > level)
				return s.getX(i).doubleValue();
		return Double.NaN;
	}
}
