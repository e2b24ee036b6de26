/*
 * Holds VCO characterization settings as static fields and forwards measurement results to one
 * registered tab. While no tab is registered, results are dropped and isAutoFreqEnabled reports
 * false. getOffsetList turns the eight phase-noise offsets, stored in kHz, into a comma-separated
 * string of values in Hz.
 */
package dorrito.apph.config.manager;

import dorrito.apph.data.PlotInfo;
import dorrito.apph.gui.tabs.VCOCharacterizationTab;
import dorrito.apph.conn.ConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VCOATEManager
{
	/**
	 * Stays null until setVCOTab runs, and each forwarding method checks it first.
	 */
	private static VCOCharacterizationTab tab = null;
	
	public static final int NUM_PNOFFSETS = 8;
	
	/**
	 * Java initializes each entry to 0.0, and getOffsetList treats any entry that is zero or below
	 * as unset.
	 */
	public static final double[] pnOffsetKHz = new double[NUM_PNOFFSETS];

	// DATA
	public static boolean
		enableFrequency,
		enableKvco,
		enableCurrent,
		enablePower,
		enablePushing,
		enablePhasenoise;
	public static double supply1;
	public static double dutTuneMin = 0.0;
	public static double dutTuneMax = 5.0;
	public static int nTune = 10;
	public static double supply2;
	public static double tune2;
	public static ConnectionManager.Board pushingChannel = ConnectionManager.Board.A;
	public static ConnectionManager.Board tuneChannel = ConnectionManager.Board.A;// Tune Channel
	
	public static VCOCharacterizationTab.VCOUnit unitType = VCOCharacterizationTab.VCOUnit.MHZ;
	public static VCOCharacterizationTab.DUTType dutType = VCOCharacterizationTab.DUTType.VCO;
	public static double 
		fNominal = 100e6,
		linearityPercentage = 0.0;
	public static double KvBar = 0.0;
	public static double pullRange = 0.0;

	public static boolean supplyOn1 = false;
	public static boolean supplyOn2 = false;

	public static void setVCOTab(VCOCharacterizationTab vcoTab) {
		tab = vcoTab;
	}

	/*
	 * StaticMeasure Data
	 */
	public static void setTraceData(final int freqIndex, final int kvcoIndex, final double[][] idd, final double[][] iss,
			final double[][] freq, final double[][] kvco, final double[][] pow2f0, final double[][] pow2f0range,
			final double[][] pow2f0Trace, final double[][] lInoButfNotch, final double[][] lInoButfNotchTrace,
			final double[][] lIcl, final double[][] lIclTrace,
			final double[][] pushing, final double[][] pulling, final PlotInfo plotDataChanged)
	{
		if (tab != null)
			tab.setTraceData(freqIndex, kvcoIndex, idd, iss, freq, kvco, pow2f0, pow2f0range, pow2f0Trace, lInoButfNotch, lInoButfNotchTrace, lIcl, lIclTrace, pushing, pulling, plotDataChanged);
	}

	public static void setSupplyCurrents(final double iddVal, final double issVal) {
		if (tab != null)
			tab.setSupplyCurrents(iddVal, issVal);
	}

	public static void setSignalInformation(final double phaseNoiseVal, final double harmonicsVal) {
		if (tab != null)
			tab.setSignalInformation(phaseNoiseVal, harmonicsVal);
	}

	/**
	 * Reports false when no tab is registered.
	 */
	public static boolean isAutoFreqEnabled() {
		if (tab != null)
			return tab.isAutoFreqEnabled();
		else
			return false;
	}

	public static void refreshGUIFromConfig() {
		if (tab != null)
			tab.refreshVCOGuiFromConfig();
	}

	// comma-separated list of the positive phase noise offsets in Hz
	public static String getOffsetList() {
		// When phase noise is disabled, a fixed single value is returned and the offset array is
		// never read.
		if(!enablePhasenoise)
			return "1000";
		
		// Only strictly positive entries are kept, and they stay in array order. For example, if
		// only entries 2 and 5 are set, to 2.5 and 50 kHz, the list becomes 2500.0 and 50000.0 Hz.
		boolean offset0Set = pnOffsetKHz[0] > 0.0,
			offset1Set = pnOffsetKHz[1] > 0.0,
			offset2Set = pnOffsetKHz[2] > 0.0,
			offset3Set = pnOffsetKHz[3] > 0.0,
			offset4Set = pnOffsetKHz[4] > 0.0,
			offset5Set = pnOffsetKHz[5] > 0.0,
			offset6Set = pnOffsetKHz[6] > 0.0,
			offset7Set = pnOffsetKHz[7] > 0.0;

		StringBuffer buffer = new StringBuffer();
		
		List<Double> offsetList = new ArrayList<>();
		if (offset0Set)
			offsetList.add(pnOffsetKHz[0] * 1000);
		if (offset1Set)
			offsetList.add(pnOffsetKHz[1] * 1000);
		if (offset2Set)
			offsetList.add(pnOffsetKHz[2] * 1000);
		if (offset3Set)
			offsetList.add(pnOffsetKHz[3] * 1000);
		if (offset4Set)
			offsetList.add(pnOffsetKHz[4] * 1000);
		if (offset5Set)
			offsetList.add(pnOffsetKHz[5] * 1000);
		if (offset6Set)
			offsetList.add(pnOffsetKHz[6] * 1000);
		if (offset7Set)
			offsetList.add(pnOffsetKHz[7] * 1000);

		// Each value is converted to Hz with two decimals, and a comma is placed between values
		// but not after the last. For example, offsets 1 and 10 kHz give "1000.00,10000.00". If no
		// offset is set, the result is an empty string. The root locale keeps the decimal point
		// apart from the comma between values.
		for (int i = 0; i < offsetList.size(); i++)
			buffer.append(String.format(Locale.ROOT, "%.2f%s", offsetList.get(i), (i == offsetList.size() - 1 ? "" : ",")));

		return buffer.toString();
	}
}
