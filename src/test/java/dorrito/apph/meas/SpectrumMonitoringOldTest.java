package dorrito.apph.meas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dorrito.apph.config.manager.SpecManager;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.tabs.SpectrumMonitoringTab;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.stub.instrument.InstrumentStandIn;

/** Spectrum monitoring on firmware 0.4.119 (the option list) to before 0.4.121b1 (the older tab), run against the stand-in's carrier. */
class SpectrumMonitoringOldTest {

	private InstrumentStandIn standIn;

	@AfterEach
	void tearDown() throws Exception {
		TransientAnalyzerTest.leave(standIn);
	}

	/**
	 * Starts a stand-in with firmware 0.4.120 and a carrier of -7 dBm at 1.0042 GHz, selects the older
	 * spectrum monitoring tab (which it must get) and sets a span of 20 MHz.
	 */
	static InstrumentStandIn startOlderTab() throws Exception {
		InstrumentStandIn standIn = TransientAnalyzerTest.startStandIn("SPEC");
		// Firmware 0.4.120 lies between 0.4.119 and 0.4.121b1, so connectAndSelect must find
		// SpectrumMonitoringTab and not the newer tab.
		standIn.setIdentity("Dorrito", "STANDIN", InstrumentStandIn.DEFAULT_SERIAL, "0.4.120");
		standIn.setCarrier(1.0042e9);
		standIn.setPower(-7);
		TransientAnalyzerTest.connectAndSelect(MeasurementType.SPECTRUM_MONITORING_MEASUREMENT, SpectrumMonitoringTab.class);
		SpecManager.frequencySpan = 20e6;
		return standIn;
	}

	/** The plot of the older spectrum monitoring tab. */
	static XYPlot plot() {
		return ((ChartPanel) ((SpectrumMonitoringTab) Gui.gui.getSelectedTab()).getPrintingChartPanel()).getChart().getXYPlot();
	}

	@Test
	void olderFirmwareGetsTheOlderTabWhichShowsTheCarrierAtItsFrequencyAndLevel() throws Exception {
		standIn = startOlderTab();

		ThreadManager.addMeasRequest(eMeasRequest.START_MEASUREMENT);
		// the levels are referred to the counted carrier's power from the pass after it was counted
		XYPlot plot = plot();
		long end = System.currentTimeMillis() + 15000;
		// The wait for freqFound shares its deadline with the loop below. The first spectrum after
		// that is skipped, since the comment above says only the following pass is referred to the
		// counted power.
		while (!SpecManager.freqFound && System.currentTimeMillis() < end)
			Thread.sleep(50);
		XYSeries first = SpecMonitoringTest.waitForSeries(plot, "spectrumDataA", 15000), s = first;
		// If a call returns null, s is no longer first and the loop ends; assertNotNull then
		// fails.
		while (s == first && System.currentTimeMillis() < end)
			s = SpecMonitoringTest.waitForSeries(plot, "spectrumDataA", 1000);
		ThreadManager.stopAllMeasurements();

		assertNotNull(s, "spectrum plotted");
		int k = SpecMonitoringTest.peakIndex(s);
		// The bin width is taken from the first two points; the peak may lie two bins off.
		double bin = s.getX(1).doubleValue() - s.getX(0).doubleValue();
		assertEquals(1.0042e9, s.getX(k).doubleValue(), 2 * bin);
		assertEquals(-7, s.getY(k).doubleValue(), 0.5);
		assertTrue(s.getY(0).doubleValue() < -40, "floor away from the carrier: " + s.getY(0));
	}
}
