/*
 * Holds the settings of a start/stop-frequency spectrum view as static fields, mostly for a
 * second-generation monitoring tab. Traces are forwarded unchanged to the registered tab, and the
 * refresh methods ask the tab to reload its controls from these fields. The averaging-mode enum
 * can be looked up by its localized label, so a label read back from the UI or a file maps to a
 * constant.
 */
package dorrito.apph.config.manager;

import dorrito.apph.config.language.Lang;
import dorrito.apph.gui.tabs.SpecMonitoringTab2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class SpecManager2 {
	
	public enum AveragingMode{
		NO_AVERAGING(Lang.get(Lang.Str.SPEC_AVERAGING_NONE)),
		AVERAGING(Lang.get(Lang.Str.SPEC_AVERAGING_AVERAGING)),
		MAX_HOLD(Lang.get(Lang.Str.SPEC_AVERAGING_MAXHOLD)),
		HOLD(Lang.get(Lang.Str.SPEC_AVERAGING_HOLD));
		;
		String label = "";
		AveragingMode(String label){
			this.label = label;
		}
		@Override
		public String toString() {
			return label;
		}
		/**
		 * Filled once when the enum loads, keyed by the Lang labels in force at that moment. If
		 * two labels were equal, the later constant would win.
		 */
		private static Map<String, AveragingMode> EnumByString = new HashMap<>();
		static {
			for (AveragingMode mode : AveragingMode.values()) {
				EnumByString.put(mode.toString(), mode);
			}
		}
		/**
		 * Returns null for any string that is not one of the current labels.
		 */
		public static AveragingMode getEnumByString(String string) {
			return EnumByString.get(string);
		}
	}
	
	//Maximal number of averages used in averaging
	public static final int MAX_AVERAGES_N = 100;
	//Maximal number of overlapping spectrum traces
	public static final int MAX_HOLD_N = 30;
	
	//All frequencies are given in Hz
	public static double startFrequency = 2e9;
	public static double stopFrequency = 10e9;
	
	//automatic RBW and VBW
	public static boolean autoRBW = false;
	/**
	 * Resolution bandwidth in Hz. With autoRBW set, the tab may derive it instead.
	 */
	public static double rbw = 1e3;
	public static boolean autoVBW = false;
	public static double vbw = 1e3;
	
	//All spectrum multiples are given in multiples of dB or dBm
	public static double referenceLevel = 0;
	public static double divAmplitude = 10;
	public static double nDiv = 10;
	
	//Spectrum Averaging
	public static int iterations = 1;
	//Spectrum grid points
	public static int points = 1000;
	
	//GUI
	private static SpecMonitoringTab2 spectrumTab;
	
	public static AveragingMode averagingMode = AveragingMode.NO_AVERAGING;
	public static boolean removeSpur = true;
	
	
	/**
	 * One permit with fair ordering, so callers that acquire it are served first-come
	 * first-served, one at a time.
	 */
	public static final Semaphore SEMAPHORE_COMMUNICATION = new Semaphore(1, true);
	//==== Averaging
	private static final List<double[][]> averagingList = new ArrayList<>();
	
	//GUI
	
	public static void setSpectrumMonitoringTab(SpecMonitoringTab2 spectrumTab) {
		SpecManager2.spectrumTab = spectrumTab;
	}
	
	/**
	 * Derived on every call. The defaults give 10e9 - 2e9 = 8e9 Hz.
	 */
	public static double span() {
		return stopFrequency - startFrequency;
	}
	
	public static void setSpectrumTrace(double[][] tA) {
		// Traces that arrive before a tab is registered are discarded.
		if (spectrumTab == null) return;
		
		spectrumTab.setSpectrumTrace(tA);
		
	}
	
	@Deprecated
	protected static void resetAveraging(double[][] referenceTrace) {
		boolean needsReset = false;
		
		double[][] oldTrace = (averagingList.isEmpty()) ? referenceTrace : averagingList.get(0) ;
		if (!needsReset && (oldTrace == null || referenceTrace == null)) needsReset = true;
		if (!needsReset && (oldTrace.length < 1 || oldTrace[0].length != referenceTrace[0].length)) needsReset = true;
		if (!needsReset && (oldTrace[0][1] - oldTrace[0][0] != referenceTrace[0][1]-referenceTrace[0][0])) needsReset = true;
		if (!needsReset && oldTrace[0][0] != referenceTrace[0][0]) needsReset = true;
		
		if (needsReset) {
			averagingList.clear();
		}
	}
	
	public static void refreshGUIFromConfig() {
		// Both refresh methods are no-ops until a tab is registered.
		if (spectrumTab != null) spectrumTab.refreshVCOGuiFromConfig();
	}
	
	public static void refreshRBWFromConfig() {
		if (spectrumTab != null) spectrumTab.refreshRBWFromConfig();
	}
	
}
