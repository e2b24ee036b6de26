/*
 * Holds VCO characterization settings as public static fields shared by whatever code reads them,
 * and forwards measured traces to one registered tab. setVCOTab must run before results arrive,
 * because setTraceData drops data while no tab is set.
 */
package dorrito.apph.config.manager;

import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.gui.tabs.VCOCharacterizationTab;

public class VCOManager {
	private static VCOCharacterizationTab tab;
	public static boolean enableCharacteristics;
	public static boolean enableKvco;
	public static boolean enableCurrent;
	public static boolean enablePower;
	public static boolean enablePushing;
	public static boolean enablePhasenoise;
	public static double supply1;
	public static double dutTuneMin = 0;
	public static double dutTuneMax = 5;
	public static int nTune = 10;
	public static double supply2;
	public static double tune2;
	public static ConnectionManager.Board pushingChannel = ConnectionManager.Board.A;
	public static ConnectionManager.Board tuneChannel = ConnectionManager.Board.A;
	public static VCOCharacterizationTab.VCOUnit dutType = VCOCharacterizationTab.VCOUnit.MHZ;
	public static double fNominal = 100e6;

	/**
	 * Replaces any earlier tab, so only the last one registered receives data.
	 */
	public static void setVCOTab(VCOCharacterizationTab vcoCharacterizationTab) {
		tab = vcoCharacterizationTab;
	}

	/**
	 * Passes every array and the PlotInfo through unchanged; the tab decides how each is plotted.
	 */
	public static void setTraceData(int dut, double[][] fvt, double[][] kvt, double[][] pvt, double[][] ivt, double[][] pushing, double[][] ssb, PlotInfo pi) {
		if (tab != null) {
			tab.setTraceData(dut, fvt, kvt, pvt, ivt, pushing, ssb, pi);
		}

	}
}
