/*
 * Runs the VCO characterization from its tab against an InstrumentStandIn, then checks the
 * commands the instrument got and what the charts plot. BeforeAll connects once and selects the
 * VCO ATE measurement, so all tests share the static instrument and tab. BeforeEach waits for the
 * tab to be idle, clears the injected wait timeouts and wait error, and empties the status. charts
 * walks the tab's components on the event thread, and series picks a plotted series by part of the
 * value axis label.
 */
package dorrito.apph.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractButton;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.VCOATEManager;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.stub.instrument.InstrumentStandIn;

/** VCO characterization (VCOCharacterizationTab, VCOATEMeasurement) run from its tab against the stand-in. */
class VCOCharacterizationJobTest {

	/**
	 * Static so that every test reuses the single connection made in BeforeAll.
	 */
	private static InstrumentStandIn standIn;
	private static Tab tab;

	@BeforeAll
	static void connect() throws Exception {
		standIn = TabJob.connect("VCO");
		tab = TabJob.tab(PlotMeasurementType.VCO_CHARACTERIZATION);
		TabJob.select(tab, MeasurementType.VCO_ATE_CHARACTERIZATION_MEASUREMENT, standIn, "VCO");
	}

	@AfterAll
	static void disconnect() throws Exception {
		TabJob.leave(standIn);
	}

	@BeforeEach
	void reset() throws Exception {
		TabJob.waitIdle(10000);
		// Faults injected by an earlier test are cleared, so each run starts without them.
		standIn.setWaitTimeouts(0);
		standIn.setWaitError(null);
		TabJob.clearStatus(tab);
	}

	/** The plotted series of each chart of the tab, by the chart's value axis label. */
	private static Map<String, XYSeriesCollection> charts() throws Exception {
		return SwingDriver.onEdt(() -> {
			Map<String, XYSeriesCollection> m = new HashMap<>();
			collect(tab, m);
			return m;
		});
	}

	/**
	 * A ChartPanel with no chart, or with a dataset other than XYSeriesCollection, is skipped.
	 * Charts with the same axis label overwrite each other in the map.
	 */
	private static void collect(Component c, Map<String, XYSeriesCollection> m) {
		if (c instanceof ChartPanel && ((ChartPanel) c).getChart() != null) {
			XYPlot p = ((ChartPanel) c).getChart().getXYPlot();
			if (p.getDataset() instanceof XYSeriesCollection)
				m.put(p.getRangeAxis().getLabel(), (XYSeriesCollection) p.getDataset());
		}
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				collect(k, m);
	}

	/**
	 * The label is matched by part of its text. If several labels match, HashMap iteration order
	 * decides which one wins. The series is taken by index i.
	 */
	private static XYSeries series(Map<String, XYSeriesCollection> charts, String axisPart, int i) {
		for (Map.Entry<String, XYSeriesCollection> e : charts.entrySet())
			if (e.getKey() != null && e.getKey().contains(axisPart))
				return e.getValue().getSeries(i);
		throw new AssertionError("no chart '" + axisPart + "' in " + charts.keySet());
	}

	@Test
	void sweepsTheTuneRangeAndPlotsTheSimulatedVco() throws Exception {
		standIn.setCarrier(1e9);
		standIn.setPower(3);
		standIn.setPhaseNoise(-100, -20, -160);
		// The manager's fields are set on the event thread, and refreshGUIFromConfig then pushes
		// them into the tab's controls before measuring.
		SwingDriver.onEdt(() -> {
			VCOATEManager.nTune = 6;
			VCOATEManager.dutTuneMin = 1;
			VCOATEManager.dutTuneMax = 6;
			VCOATEManager.supply1 = 5;
			VCOATEManager.supplyOn1 = true;
			VCOATEManager.refreshGUIFromConfig();
			return null;
		});
		TabJob.measure(20000);

		assertEquals("6", standIn.getSetting("SENS:VCO:VOLT:POINTS"));
		// The start and stop voltages are sent with two decimals.
		assertEquals("1.00", standIn.getSetting("SENS:VCO:VOLT:STAR"));
		assertEquals("6.00", standIn.getSetting("SENS:VCO:VOLT:STOP"));
		Map<String, XYSeriesCollection> charts = charts();
		XYSeries f = series(charts, Lang.get(Lang.Str.VCO_PLOT_F_YLABEL2), 0);
		XYSeries i = series(charts, "Supply Current", 0);
		XYSeries pn = series(charts, Lang.get(Lang.Str.VCO_PLOT_PN_YLABEL), 0);
		assertEquals(6, f.getItemCount());
		// 3.5 V is the middle of the 1 to 6 V tune range. For example, 1 V gives 1000 + 10 × (1 −
		// 3.5) = 975 MHz, and 6 V gives 1025 MHz.
		double mid = 3.5;
		for (int k = 0; k < 6; k++) {
			double v = f.getX(k).doubleValue();
			// Six points over 1 to 6 V give 1 V steps, so point k lies at 1 + k volts.
			assertEquals(1 + k, v, 1e-9);
			// the stand-in's VCO: 10 MHz/V around the carrier, plotted in MHz
			assertEquals(1e3 + 10 * (v - mid), f.getY(k).doubleValue(), 1e-3);
			// supply 1 at 5 V into 100 ohm, plotted in mA
			assertEquals(50, i.getY(k).doubleValue(), 1e-3);
			// first offset of the tab's list (kHz), phase noise with 0.3 dB scatter
			assertEquals(standIn.phaseNoiseAt(VCOATEManager.pnOffsetKHz[0] * 1e3), pn.getY(k).doubleValue(), 1.5);
		}
		// Only the message's fixed start is checked; see first.
		assertTrue(TabJob.status(tab).contains(first(Lang.Str.CONSOLE_DONE_MEASUREMENT_PROCESS)), TabJob.status(tab));
	}

	@Test
	void waitTimeoutsAreWaitedOutAndOtherErrorsStopTheSweep() throws Exception {
		// Three wait timeouts are waited out, and the sweep still reports done.
		standIn.setWaitTimeouts(3);
		TabJob.measure(20000);
		assertTrue(TabJob.status(tab).contains(first(Lang.Str.CONSOLE_DONE_MEASUREMENT_PROCESS)), TabJob.status(tab));

		TabJob.clearStatus(tab);
		// Any other error answer stops the sweep, so the status shows stop and not done.
		standIn.setWaitError("-200,\"Execution error\"");
		TabJob.measure(20000);
		String status = TabJob.status(tab);
		assertTrue(status.contains(first(Lang.Str.CONSOLE_STOP_MEASUREMENT_PROCESS)), status);
		assertFalse(status.contains(first(Lang.Str.CONSOLE_DONE_MEASUREMENT_PROCESS)), status);
	}

	@Test
	void offsetListKeepsItsDecimalPointsUnderACommaLocale() throws Exception {
		Locale before = Locale.getDefault();
		AbstractButton pn = SwingDriver.onEdt(() -> SwingDriver.button(tab, Lang.get(Lang.Str.VCO_CONFIG_SEL_PN)));
		try {
			// The locale is changed only inside try, and finally puts the previous one back for
			// later tests.
			Locale.setDefault(Locale.GERMANY);
			// off and on again: the tab sends the offset list to the device
			SwingDriver.runEdt(() -> {
				pn.doClick();
				pn.doClick();
			});
			// Only positive offsets count as set entries.
			long set = Arrays.stream(VCOATEManager.pnOffsetKHz).filter(v -> v > 0).count();
			String sent = standIn.getSetting("SENS:VCO:TEST:PN:OFFS");
			// A decimal comma would split one value in two. For example, "1.5,10" has two parts,
			// but "1,5,10" has three.
			assertEquals(set, sent.split(",").length, sent);
		} finally {
			Locale.setDefault(before);
		}
	}

	/**
	 * The text before the first '%' is kept, then its first line, trimmed. For example, "A %d\nB"
	 * gives "A".
	 */
	private static String first(Lang.Str s) {
		String t = Lang.get(s);
		int i = t.indexOf('%');
		return (i < 0 ? t : t.substring(0, i)).split("\n")[0].trim();
	}
}
