/*
 * Keeps the spectrum-monitoring settings as shared static fields and post-processes each incoming
 * trace pair before handing it to the registered tab. Traces are double[2][n] arrays, with row 0
 * holding frequencies and row 1 holding powers. setSpectrumTrace picks the processing path from
 * the current averaging mode: pass-through, per-bin maximum, a running mean over the last
 * averagingN traces, or a stack of recent traces drawn on top of each other. Buffered results are
 * kept between calls and are dropped whenever the new trace's frequency grid differs from the
 * stored one.
 */
package dorrito.apph.config.manager;

import dorrito.apph.config.language.Lang;
import dorrito.apph.gui.tabs.SpectrumMonitoringTab;
import dorrito.apph.meas.Measurement;

import java.util.ArrayList;
import java.util.List;

public class SpecManager {
	
	/**
	 * Each constant's label is fetched from Lang when the enum is first loaded, and toString
	 * returns it, so combo boxes show the localized text.
	 */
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
	}
	
	public static final int MAX_AVERAGES_N = 100;
	public static final int MAX_HOLD_N = 30;
	
	public static double centerFrequency = 1.000e9;
	public static double frequencySpan = 100e6;
	public static double frequencyShift = 0;
	public static double prescaler = 1;

	public static boolean freqFound = false;
	public static double LOOffset1 = centerFrequency - frequencySpan / 2;
	public static double LOOffset2 = centerFrequency - frequencySpan / 2;
	public static boolean frequencySearch = true;
	
	/**
	 * Must be set through setSpectrumMonitoringTab before traces are shown. setSpectrumTrace does
	 * nothing while it is null.
	 */
	private static SpectrumMonitoringTab spectrumTab;
	
	public static int useDiv = 1;
	public static int useN = 1024;
	
	public static double expectedPower = 0;
	public static double maxP = 0;
	public static double centerF = 0;
	
	public static Measurement.WindowFunction windowFunction = Measurement.WindowFunction.BLACKMAN_HARRIS;
	public static AveragingMode averaging = AveragingMode.NO_AVERAGING;
	/**
	 * Max-hold buffer for channel A. It is replaced, not changed in place, on each MAX_HOLD call.
	 */
	private static double[][] tempSpectrumA;
	private static double[][] tempSpectrumB;
	/**
	 * Ring of held traces, with index 0 the newest. Its length is min(MAX_HOLD_N, averagingN).
	 */
	private static double[][][] tempSpectrumHold;
	public static int averagingN = 10;
	
	public static double rbw = 1e6;
	public static double vbw = 1e6;
	
	public static boolean removeSpur = true;
	public static boolean relativeMode = false;
	public static double relativeMaxFreq = 0;

	
	//==== Averaging
	private static final List<double[][]> averagingList = new ArrayList<>();
	
	//GUI
	
	public static void setSpectrumMonitoringTab(SpectrumMonitoringTab spectrumTab) {
		SpecManager.spectrumTab = spectrumTab;
	}
	
	/**
	 * tB is used only in NO_AVERAGING and MAX_HOLD. AVERAGING and HOLD process tA alone, and
	 * AVERAGING sends null for B.
	 */
	public static void setSpectrumTrace(double[][] tA, double[][] tB) {
		if (spectrumTab == null) return;
		
		// Runs before the mode branch so that a grid change, or any mode other than AVERAGING,
		// empties the averaging list before tA is added.
		resetAveraging(tA);
		
		if (averaging == AveragingMode.NO_AVERAGING) {
			spectrumTab.setSpectrumTrace(tA, tB);
		}else if (averaging == AveragingMode.MAX_HOLD) {
			tempSpectrumA = getMaxHold(tempSpectrumA,tA);
			tempSpectrumB = getMaxHold(tempSpectrumB,tB);
			spectrumTab.setSpectrumTrace(tempSpectrumA,tempSpectrumB);
		}else if (averaging == AveragingMode.AVERAGING) {
			if (tA != null) {
				averagingList.add(tA);
			}
			// Keeps only the newest averagingN traces. If averagingN drops from 10 to 5, the next
			// call trims an 11-entry list down to 5.
			while (averagingList.size() > averagingN) {
				averagingList.remove(0);
			}
			tempSpectrumA = getAverage(averagingList);
			spectrumTab.setSpectrumTrace(tempSpectrumA, null);
		}else if (averaging == AveragingMode.HOLD) {
			processHold(tA);
			spectrumTab.setHoldSpectrumTraces(tempSpectrumHold);
		}
		
	}
	
	/**
	 * Compares the new trace with the oldest averaged trace by point count, first frequency step
	 * and first frequency. A mismatch, a null or an empty list clears the list. It always clears
	 * when the mode is not AVERAGING.
	 */
	private static void resetAveraging(double[][] referenceTrace) {
		boolean needsReset = false;
		
		if (!needsReset && averaging != AveragingMode.AVERAGING) needsReset = true;
		
		double[][] oldTrace = (averagingList.isEmpty()) ? referenceTrace : averagingList.get(0) ;
		if (!needsReset && (oldTrace == null || referenceTrace == null)) needsReset = true;
		if (!needsReset && (oldTrace.length < 1 || oldTrace[0].length != referenceTrace[0].length)) needsReset = true;
		if (!needsReset && (oldTrace[0][1] - oldTrace[0][0] != referenceTrace[0][1]-referenceTrace[0][0])) needsReset = true;
		if (!needsReset && oldTrace[0][0] != referenceTrace[0][0]) needsReset = true;
		
		if (needsReset) {
			averagingList.clear();
		}
	}
	
	/**
	 * Sums each bin divided by the trace count. With two traces at -10 and -20 in a bin: -10/2 +
	 * -20/2 = -15. Frequencies are copied from the oldest trace.
	 */
	private static double[][] getAverage(List<double[][]> averagingList){
		if (averagingList.isEmpty()) return null;
		double[][] result = new double[2][averagingList.get(0)[0].length];
		int nAvg = averagingList.size();
		double[][] firstTrace = averagingList.get(0);
		
		//Get Freq
		for (int i = 0; i < result[0].length; i++) {
			result[0][i] = firstTrace[0][i];
		}
		
		//Update Power
		for (double[][] trace : averagingList) {
			for (int i = 0; i < result[1].length; i++) {
				result[1][i] += trace[1][i]/nAvg;
			}
		}
		return result;
	}
	
	private static void processHold(double[][] referenceTrace) {
		if (referenceTrace == null) return;
		double[][][] oldHoldTraces = tempSpectrumHold;
		// With averagingN = 10 this gives 10 slots. With averagingN = 50 it is capped at 30.
		int traceN = Math.min(MAX_HOLD_N, averagingN);
		
		//Check if need reset
		boolean needsReset = false;
		if (!needsReset && (oldHoldTraces == null || referenceTrace == null)) needsReset = true;
		if (!needsReset && (oldHoldTraces.length < 1 || oldHoldTraces[0][0].length != referenceTrace[0].length)) needsReset = true;
		if (!needsReset && (oldHoldTraces[0][0][1] - oldHoldTraces[0][0][0] != referenceTrace[0][1]-referenceTrace[0][0])) needsReset = true;
		if (!needsReset && oldHoldTraces[0][0][0] != referenceTrace[0][0]) needsReset = true;
		if (!needsReset && oldHoldTraces.length != traceN) needsReset = true;
		if (needsReset) {
			tempSpectrumHold = new double[traceN][2][referenceTrace[0].length];	
			for (int i = 0; i < traceN; i++) {
				tempSpectrumHold[i] = null;
			}
		}
		
		//Fill in holds
		for (int i = traceN -1; i > 0; i--) {
			tempSpectrumHold[i] = tempSpectrumHold[i-1];
		}
		tempSpectrumHold[0] = referenceTrace;
	}
	
	/**
	 * Returns the new trace unchanged when there is no previous trace or the grids differ, which
	 * restarts the hold. Otherwise it takes the larger power per bin: an old bin at -50 and a new
	 * one at -55 gives -50.
	 */
	private static double[][] getMaxHold(double[][] oldTrace, double[][] referenceTrace){
		if (oldTrace == null || referenceTrace == null) return referenceTrace;
		if (oldTrace[0].length != referenceTrace[0].length) return referenceTrace;
		if (oldTrace[0][1] - oldTrace[0][0] != referenceTrace[0][1]-referenceTrace[0][0]) return referenceTrace;
		if (oldTrace[0][0] != referenceTrace[0][0]) return referenceTrace;
		
		double[][] result = new double[2][oldTrace[0].length];
		for (int i = 0; i < result[0].length; i++) {
			result[0][i] = referenceTrace[0][i];
			result[1][i] = Math.max(referenceTrace[1][i], oldTrace[1][i]);
		}
		return result;
	}
	
	/**
	 * Clears the max-hold and hold buffers only. The averaging list is left alone and is cleared
	 * later by the private check.
	 */
	public static void resetAveraging() {
		tempSpectrumA = null;
		tempSpectrumB = null;
		tempSpectrumHold = null;
	}
	
	public static void updateCenterFrequency() {
		spectrumTab.updateCenterFrequencyFromManager();
	}
	
	public static void setRBWValue(double rbw) {
		// The tab receives the absolute value, while the field keeps the signed value as passed
		// in.
		spectrumTab.setRBWValue(Math.abs(rbw));
		SpecManager.rbw = rbw;
	}

}
