/*
 * Locates a device under test by frequency, captures its beat waveform, turns beat voltages into
 * phase error in degrees, and runs the FFT measurement that produces additive phase-noise traces.
 * The shared beatLimits array holds, per board, the beat peak-to-peak value and its low and high
 * bounds. measureQuickBeat, performAnalogBeatDetection and setBeatLimits write it, and
 * convertToPhaseError and measureFull read it. Because the arcsine conversion divides by that
 * peak-to-peak value, beat limits have to be set before phase errors mean anything.
 * beatMeasurement runs a gain-stepping loop that leaves its last gains in gainSetA/gainSetB, which
 * measureFull later sends to the boards.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.AdditiveManager;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.CalibManager.PhaseShifter;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.LOManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.gui.dialog.AdditivePlotDialog;
import dorrito.apph.gui.tabs.AdditivePhNTab.MeasurementMode;
import dorrito.apph.gui.tabs.AdditivePhNTab.ResidualMode;
import dorrito.apph.meas.Initializer;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.meas.measurements.lock.Locking;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.cm.log.Level;
import dorrito.cm.log.Logger;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.component.eStat;

import java.io.IOException;

/**
 * Subclass of Measurement that hands itself to CalibManager on construction and keeps per-instance
 * beat limits, gains and a search timestamp between calls.
 */
public class AdditivePhnMeasurement extends Measurement {
	/**
	 * While false, getTimeMeasurementSettings sizes captures from the pulse rate instead of the
	 * fixed TIME_DEFAULT_N/TIME_DEFAULT_DIV pair.
	 */
	private static final boolean USE_TIMEMEASUREMENT_DEFAULT = false;
	/**
	 * Upper bound on samples per time capture; when a wanted span needs more, the divider grows
	 * instead.
	 */
	private static final int TIME_DEFAULT_N = 4096;
	private static final int TIME_DEFAULT_DIV = 1024;
	/* ----------------------------------------------------------------------------------------
	 * FIELDS
	 * ---------------------------------------------------------------------------------------- */
	private static final String xL = Lang.get(Lang.Str.APN_XLABEL);
	/**
	 * Axis labels for the frequency-domain trace built in measureFull.
	 */
	private static final String yL = Lang.get(Lang.Str.APN_YLABEL);

	/**
	 * Voltage-over-time axes, used for raw beat traces and, in plotTimeData, whenever the residual
	 * mode is MEAS_BEAT.
	 */
	private final APAxes m1Axes = new APAxes(Lang.get(Lang.Str.APN_TIME_XLABEL), Lang.get(Lang.Str.APN_TIME_YLABEL), eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null);
	/**
	 * Degree-over-time axes for traces already converted by convertToPhaseError.
	 */
	private final APAxes m2Axes = new APAxes(Lang.get(Lang.Str.APN_PHASE_XLABEL), Lang.get(Lang.Str.APN_PHASE_YLABEL), eUnit.s, eUnit.degree, eScale.LIN, eScale.LIN, null, null);

	/**
	 * Last gain in dB written to board A by beatMeasurement; measureFull sends it again, and
	 * updateQuadrateMeasurementMode grades it against 0 and 30.
	 */
	double gainSetA = 0;
	double gainSetB = 0;
	/**
	 * Row 0 is board A and row 1 board B, each {peak-to-peak, low, high}. convertToPhaseError
	 * takes half of element 0 as the sine amplitude, so an all-zero row yields non-finite ratios
	 * that get replaced.
	 */
	private double[][] beatLimits = {{0,0,0},{0,0,0}};
	/**
	 * System time in milliseconds of the last search in fullSearch_20G_ATE; throttles new searches
	 * to one per 10 s (pulsed) or 3 s (continuous).
	 */
	private long _timeSinceSearch;
	
	/* ----------------------------------------------------------------------------------------
	 * CONSTRUCTOR
	 * ---------------------------------------------------------------------------------------- */
	public AdditivePhnMeasurement(MeasurementCommunication communication) {
		super(communication);
		// Registration happens once per instance, so CalibManager refers to the most recently
		// built measurement.
		CalibManager.setAdditiveMeas(this);
	}

	/* ----------------------------------------------------------------------------------------
	 * METHODS
	 * ---------------------------------------------------------------------------------------- */
	public static void handlePathToExt(boolean turnOffSources) {
		// Only the no-LO branch reads turnOffSources; with an LO active the boards are retuned and
		// the LO1 state and frequency resent instead of switching sources off.
		Config config = ConfigManager.getConfig();
		
		if (hasLOEnabled()) {
			// Board.NONE commands go to the device as a whole, while Board.BOTH sends the
			// frequency to both analog boards.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_REF_MODE.addParameter("EXT"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_FREQ.addParameter(String.format("%.0f", config.frequency)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_LO1_ENABLE.addParameter(LOManager.sourceLO1Enable ? "ON" : "OFF"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_LO1_FREQ.addParameter(String.format("%f", LOManager.sourceLO1Freq)));
		} else {
			if (turnOffSources) {
				// RF is switched off before the reference mode change, and the OCXO only after it.
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_RF.addParameter("OFF"));
			}
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_REF_MODE.addParameter("EXT"));
			if (turnOffSources) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_ENABLE_OCXO.addParameter("OFF"));
			}
		}
	}

	public static boolean hasLOEnabled() {
		// True only when the device reports the LO option and at least one of LO1 or LO2 is
		// enabled in LOManager.
		return (ConnectionHandler.getCurrentDevice().hasOptionLO() && (LOManager.sourceLO1Enable || LOManager.sourceLO2Enable));
	}


	/* ----------------------------------------------------------------------------------------
	 * ADDITIVE PHN
	 * ---------------------------------------------------------------------------------------- */
	private void startPhaseMonitoring() {
		// Streams board A's phase error until a stop is requested; the finally block marks the
		// measurement available again even when a capture or command throws.
		Config config = ConfigManager.getConfig();

		try {
			config.setPulseDetected(config.isPulsedEnabled());
			config.apn.sig.plsRt = config.apn.sig.plsRt;
			config.apn.sig.dc = config.apn.sig.dc;
			// Pulse mode on the device follows the configured pulse flag.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter(config.isPulsedEnabled() ? "ON" : "OFF"));
			ConnectionHandler.sendQuery(ConnectionManager.Board.BOTH, SCPI.getGainCommand().addParameter("0"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_HIGHPASS.addParameter("0"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_FREQ.addParameter(String.format("%.0f", config.frequency)));
			// Passing true also switches internal sources off when no LO is active.
			handlePathToExt(true);

			while (true) {
				// 1024 samples with divider 1 on one channel; only element 0 is converted, with
				// zero DC and 0 dB, so mValue is 1 and the amplitude is beatLimits[0][0]/2.
				double[][][] sampleData = readTimeSamples(1024, 1, 1);

				// This is the only exit from the loop apart from an exception.
				if (checkStopMeasurement(false)) {
					return;
				} 

				sampleData[0] = convertToPhaseError(sampleData[0], this.beatLimits[0], 0, 0);
				AdditiveManager.setPhaseMonitoringTrace(sampleData[0]);
				// Pause of 100 ms between traces sets the refresh rate of the monitoring plot.
				sleepMs(100);
			}
		} finally {
			AdditiveManager.setMeasurementAvailable(true);
		}
	}

	/**
	 * Returns false when disconnected; otherwise runs a beat sweep and then a quadrature search,
	 * and returns only the quadrature outcome.
	 */
	private boolean initAnalogTune() {
		if(!ConnectionHandler.isConnected()) {
			ConfigManager.printMessage(eStat.WARN_CONNECTION, Board.NONE);
			return false;
		}

		ConfigManager.refreshConfig(GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();
		// The configured reference-measurement choice decides whether A, B or both boards are
		// swept.
		Board board = config.apn.adv.refMeas.getBoard();

		// Captures use Helper.p2(5) samples and divider 2, with two channels under
		// cross-correlation and one otherwise.
		MeasurementSettings measureSettings = new MeasurementSettings((int) Helper.p2(5),2,config.apn.xCorr()?2:1);

		double tuneMin = CalibManager.analogTuneRange.getLowerBound();
		double tuneMax = CalibManager.analogTuneRange.getUpperBound();

		// The beat sweep runs first because it leaves beatLimits filled, and the quadrature search
		// converts voltages to degrees with those limits; its boolean result is not checked.
		Log.i("beat detection"); {
			performAnalogBeatDetection(board, measureSettings, tuneMin, tuneMax);
		}
		int counter = 0;
		Log.i("quadrature position"); {
			return performAnalogQuadrature(board, measureSettings, tuneMin, tuneMax);
		}
	}

	/**
	 * A coarse sweep of up to 40 tune voltages finds where each board's phase error changes sign,
	 * binarySearch refines each crossing, and the phase error at the refined voltage must be
	 * within 3 degrees. Boards that are not selected count as passed.
	 */
	private boolean performAnalogQuadrature(Board board, MeasurementSettings measureSettings, double tuneMin, double tuneMax) {
		boolean a = board.contains(Board.A);
		boolean b = board.contains(Board.B);

		// Starting at !a makes an unselected board count as good, so it cannot fail the final
		// check.
		boolean a_good = !a;
		boolean b_good = !b;

		int pA=0;
		int pB=0;

		Config config = ConfigManager.getConfig();
		// The NaN fill marks slots not yet measured; the sign test against them is never reached
		// because it needs jj>0 and a measured predecessor.
		double[] Yv = new double[30+10];
		double[] YpA = new double[30+10];
		double[] YpB = new double[30+10];
		Helper.setDoubleArray(Double.NaN, Yv,YpA,YpB);

		// MEAS_QUAD makes plotTimeData choose the degree axes.
		CalibManager.setMode(ResidualMode.MEAS_QUAD);

		// Both boards run at gain 36 during the sweep, and getPhaseError reads this back through
		// getCurrentGain to scale the conversion.
		ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.getGainCommand().addParameter("36"));

		// Starting at 100 keeps |previousA| above 0.25 so the first pass always measures.
		double previousA = +100;
		double previousB = +100;

		// The sweep starts at the bottom of the tune range; each step is a fraction of that range,
		// so with a 0 to 10 V range the first step is 0.25 V.
		double currentV = tuneMin;
		double stepIndicationV = 0.025;

		// Steps the tune voltage by stepIndicationV times the tune range while the sign of the
		// error on A holds. On a sign change the step is halved and reversed, which homes in on a
		// crossing. Once |previousA| is at most 0.25 the remaining passes only keep
		// the voltage in Yv.
		for (int jj=0;jj<30+10;jj++) {
			// Yv is written on every pass, including passes after convergence, so later slots
			// repeat the last voltage and still give binarySearch a valid bracket.
			Yv[jj] = currentV;
			if(Math.abs(previousA)>0.25) {
				double[] previousBoth = getPhaseError(board, measureSettings, currentV);

				if (checkStopMeasurement(false)) return false;
				YpA[jj] = previousBoth[0];
				YpB[jj] = previousBoth[1];
				// first sign change of each board: Yv[p-1] and Yv[p+1] bracket its crossing
				if (pA==0 && jj>0 && Math.signum(YpA[jj]) != Math.signum(YpA[jj-1])) pA = jj;
				if (pB==0 && jj>0 && Math.signum(YpB[jj]) != Math.signum(YpB[jj-1])) pB = jj;

				// The first pass only seeds previousA/previousB; stepping starts from the second
				// measurement.
				if (jj==0) { previousA = previousBoth[0]; previousB = previousBoth[1]; }
				else {

					// Reports the preceding errors to CalibManager for display before deciding the
					// next step.
					CalibManager.updateResidualPhaseError(previousA, previousB, config.apn.xCorr());
					// Only board A's sign steers the voltage; board B's errors are recorded for pB
					// but never move currentV.
					if(a && Math.signum(previousA) == Math.signum(previousBoth[0])) { // same sign: keep stepping in this direction
						previousA = previousBoth[0];
						currentV += stepIndicationV*(tuneMax-tuneMin);
					} else { // go back with half the step
						previousA = previousBoth[0];
						// Halving and reversing gives steps 0.025, -0.0125, +0.00625 of the range
						// after successive sign changes.
						stepIndicationV *= -0.5;
					}
					Log.i("%d: tune=%.2fV /  VerrA=%.2f V  ", jj, currentV, previousA);
				}
			}
		}


		// ------------------------------------------------------------------------------

		int iA = pA==0 ? 1 : (pA==Yv.length-1) ? Yv.length-2 : pA;
		// Clamping to 1..length-2 keeps both neighbours valid indices: no crossing (0) brackets
		// Yv[0]..Yv[2], a crossing at 7 brackets Yv[6]..Yv[8], and a crossing at 39 is moved to
		// 38.
		int iB = pB==0 ? 1 : (pB==Yv.length-1) ? Yv.length-2 : pB;

		// The refined voltage is measured once more to read the phase offset left at that point;
		// board B's value is at index 1.
		double vA_quad = a ? binarySearch(Board.A, measureSettings, Yv[iA-1], Yv[iA+1]) : 0;
		double vA_quad_phaseOffset = a ? getPhaseError(Board.A, measureSettings, vA_quad)[0] : 0;	

		double vB_quad = b ? binarySearch(Board.B, measureSettings, Yv[iB-1], Yv[iB+1]) : 0;
		double vB_quad_phaseOffset = b ? getPhaseError(Board.B, measureSettings, vB_quad)[1] : 0;	

		Log.i("quadrature \t\tA: %.2fV/%.2f V    B: %.2fV/%.2f V", vA_quad, vA_quad_phaseOffset, vB_quad, vB_quad_phaseOffset);

		// The final offsets are pushed to the display before they are graded.
		CalibManager.updateResidualPhaseError(vA_quad_phaseOffset, vB_quad_phaseOffset, config.apn.xCorr());
		// 3 degrees is the acceptance band, since convertToPhaseError returns degrees.
		if(a && Math.abs(vA_quad_phaseOffset)<=3)  a_good = true;
		if(b && Math.abs(vB_quad_phaseOffset)<=3)  b_good = true;

		// Restores the normal residual mode whichever way the search ended.
		CalibManager.setMode(ResidualMode.MEAS);
		return (!a||a_good) && (!b||b_good);
	}

	/**
	 * Narrows [vA, vB] to a zero of the phase error. A bound whose error is Double.MAX_VALUE is
	 * measured again on the next pass, so each pass measures at most the bounds that just moved.
	 * Same-sign errors push the worse bound past the better one, and opposite signs bisect.
	 */
	private double binarySearch(final Board board, MeasurementSettings measureSettings, double vA, double vB) {
		// The channel index picks which element of getPhaseError's result is read: 1 for A, 2 for
		// B, used as ch-1.
		measureSettings.ch = board.contains(Board.B) ? 2 : 1 ;
		double errorA=Double.MAX_VALUE; 
		double errorB=Double.MAX_VALUE;

		boolean go = true;
		while(go) {
			errorA = (errorA==Double.MAX_VALUE) ? getPhaseError(board, measureSettings, vA)[measureSettings.ch-1] : errorA;
			errorB = (errorB==Double.MAX_VALUE) ? getPhaseError(board, measureSettings, vB)[measureSettings.ch-1] : errorB;
			// The running error is shown in board A's slot when searching A and in board B's slot
			// when searching B.
			CalibManager.updateResidualPhaseError((board.contains(Board.B) ? 0 : errorA),(board.contains(Board.B) ? errorA : 0), board.contains(Board.B));

			if(Math.signum(errorA) == Math.signum(errorB)) {
				// x + 0.*(y = z) assigns y and keeps x: the old point moves to the other side
				if (Math.abs(errorA)<Math.abs(errorB)) { 
					// Extrapolation places the new point 1.5 times the gap beyond the better
					// bound: vA=1, vB=2 with errors 5 and 10 gives 2.5*1-1.5*2=-0.5. After the
					// swap vA=-0.5 is unmeasured and vB=1 keeps error 5.
					vB = 2.5*vA-1.5*vB;
					vA = vB+0.*(vB = vA);
					errorB = errorA+0.*(errorA = Double.MAX_VALUE);
				} else { 
					vA = 2.5*vB-1.5*vA;
					vB = vA+0.*(vA = vB);
					errorA = errorB+0.*(errorB = Double.MAX_VALUE);
				}
			} else {
				// Opposite signs mean a crossing lies inside, so the bound with the larger error
				// moves to the midpoint and is marked for a new measurement; 0 times
				// Double.MAX_VALUE is 0, so the added term changes nothing.
				if (Math.abs(errorA)<Math.abs(errorB)) {
					errorB=Double.MAX_VALUE;
					vB = (vB+vA)/2.0+0.*errorB;
				} else {
					errorA=Double.MAX_VALUE;
					vA = (vB+vA)/2.0+0.*errorA;
				}
			}
			// An error under 1 degree collapses both bounds onto that point, which makes vB-vA
			// zero and ends the loop.
			if(Math.abs(errorA)<1) {
				errorB = errorA;
				vB = vA+0.*errorB;
			} else if(Math.abs(errorB)<1) {
				errorA = errorB;
				vA = vB+0.*errorA;
			}

			// Stops once the bracket is no wider than 0.05 or vA's error is within 0.5; the
			// returned vA can be a midpoint that was never measured.
			go = (vB-vA)>0.05 && Math.abs(errorA)>0.5;
		}
		return vA;
	}

	/**
	 * Sets the internal tune voltage to three decimals, waits 100 ms, captures, converts to
	 * degrees and returns the mean phase error per board as {A, B}; unselected boards and stopped
	 * measurements give 0.
	 */
	private double[] getPhaseError(Board board, MeasurementSettings measureSettings, double vV) {
		ConnectionHandler.sendCommand(board, SCPI.CMD_TUNE_INT_VOLT.addParameter(String.format("%.3f",vV)));
		ThreadManager.sleepMs(100);
		double[] values = {0,0};

		boolean a = board.contains(Board.A);
		boolean b = board.contains(Board.B);
		// This writes into the caller's MeasurementSettings, so later captures with the same
		// object use this channel count.
		measureSettings.ch = b ? 2 : 1;

		final double[][][] timeDataAll = readTimeSamples(measureSettings.N,measureSettings.div,measureSettings.ch);
		if (checkStopMeasurement(false)) return values;

		// The gain in dB read from the device scales both the DC level and the amplitude in
		// convertToPhaseError, so captures taken at gain 36 are compared with limits measured at
		// another gain.
		double gain = ConnectionHandler.getCurrentGain();

		double[][] timeDataA = a ? convertToPhaseError(timeDataAll[0], this.beatLimits[0], (double)0, gain) : null;
		double[][] timeDataB = b ? convertToPhaseError(timeDataAll[1], this.beatLimits[1], 0.0         , gain) : null;

		// Plots the converted traces; plotTimeData skips rows for boards not in the selection.
		plotTimeData(new double[][][] {timeDataA, timeDataB}, board);

		double vA = a ? Helper.getMean(timeDataA[1]):0;
		double vB = b ? Helper.getMean(timeDataB[1]):0;
		values[0] = vA;
		values[1] = vB;
		return values;
	}

	/**
	 * Steps 30 tune voltages and records each board's mean beat voltage, recomputing beatLimits
	 * after every step from the largest magnitude seen so far. Returns false only when a stop is
	 * requested.
	 */
	private boolean performAnalogBeatDetection(Board board, MeasurementSettings measureSettings, double vMin, double vMax) {
		boolean a = board.contains(Board.A);
		boolean b = board.contains(Board.B);

		double[] Yv = new double[30];
		double[] YpA = new double[30];
		double[] YpB = new double[30];
		Helper.setDoubleArray(Double.NaN, Yv,YpA,YpB);

		CalibManager.setMode(ResidualMode.MEAS_BEAT);

		for (int jj=0;jj<Yv.length;jj++) {
			// frac runs from 0 to 29/30, so vMax itself is never set: 0 to 3 V gives 0.0, 0.1, ...
			// 2.9 V.
			double frac = jj*1.0/Yv.length; 
			Yv[jj] = (1-frac)*vMin+frac*vMax;

			// The voltage is sent with one decimal, coarser than the three decimals used by
			// getPhaseError.
			ConnectionHandler.sendCommand(board, SCPI.CMD_TUNE_INT_VOLT.addParameter(String.format("%.1f",Yv[jj])));

			final double[][][] tmp = readTimeSamples(measureSettings.N,measureSettings.div,measureSettings.ch);
			if (checkStopMeasurement(false)) return false;
			YpA[jj] = a?Helper.getMean(tmp[0][1]):0;
			YpB[jj] = b?Helper.getMean(tmp[1][1]):0;

			// The unfilled slots are NaN, and NaN fails every comparison in getCurrentKphi, so
			// they do not affect the result.
			double kphiA = a? getCurrentKphi(YpA) : 0;
			double kphiB = b? getCurrentKphi(YpB) : 0;
			this.plotTimeData(new double[][][] {{Yv,YpA}, {Yv,YpB}}, board);
			// Limits are symmetric about zero with peak-to-peak kphi, so a later conversion uses
			// an amplitude of kphi/2.
			this.beatLimits = new double[][] {{kphiA,-kphiA/2,kphiA/2},{kphiB,-kphiB/2,kphiB/2}};
			refreshGuiBeat();
		}
		return true;
	}

	/**
	 * Returns twice the larger magnitude of the minimum and maximum: values -0.4 and 0.3 give 0.8.
	 * ma starts at Double.MIN_VALUE, the smallest positive double, so an all-negative input is
	 * sized by its minimum alone. An empty or all-NaN input leaves mi at Double.MAX_VALUE and
	 * returns positive infinity.
	 */
	private double getCurrentKphi(double[] in) {
		double mi=Double.MAX_VALUE;
		double ma=Double.MIN_VALUE;
		for(double d : in) {
			if(mi>d) mi=d;
			if(ma<d) ma=d;
		}
		if(Math.abs(mi) > Math.abs(ma)) return 2*Math.abs(mi);
		else						  	return 2*Math.abs(ma);
	}

	/**
	 * Takes the largest absolute least-squares slope over 11-point windows centred at indices 5
	 * through length-6, logs both arrays without their NaN entries, and returns that slope
	 * multiplied by 180/π. Windows containing NaN give slope 0.
	 */
	private double getCurrentKphi(double[] yData, double[] xData) {
		double slopeMax=0;

		for (int jj=5;jj<yData.length-5;jj++) {
			double slope = Math.abs(getAverageSlope(yData, xData, jj, 5));
			if (slope>slopeMax) slopeMax = slope;
		}

		StringBuffer sb1 = new StringBuffer("[");
		StringBuffer sb2 = new StringBuffer("[");
		for(int jj=0; jj<yData.length; jj++) if(!Double.isNaN(yData[jj])) sb1.append(String.format("%.3f, ", yData[jj]));
		for(int jj=0; jj<xData.length; jj++) if(!Double.isNaN(xData[jj])) sb2.append(String.format("%.3f, ", xData[jj]));
		String s1=sb1.toString(); String s2=sb2.toString();
		Log.i("degree: %s\nx     : %s\n     -> %f = %.3f V/rad", s1,s2,slopeMax,slopeMax*180/Math.PI);
		return slopeMax*180/Math.PI;
	}

	/**
	 * Fits a line over 2*range+1 points around index and returns its slope, treating yData as the
	 * abscissa and xData as the ordinate; any NaN in the window returns 0.
	 */
	private double getAverageSlope(double[] yData, double[] xData, int index, int range) {
		int N = yData.length;

		// Clamping keeps the window inside the array: with 30 points and range 5, index 2 becomes
		// 5 (window 0..10) and index 27 becomes 24 (window 19..29).
		if(index<range) index=range;
		if(index>N-range-1) index=N-range-1;

		// number of points in the regression window
		int n = 2*range+1;

		// least squares fit with the first array as abscissa
		double sx = 0;
		double sy = 0;
		double sxx = 0;
		double sxy = 0;
		for (int i=index-range; i<=index+range; i++) {
			if(Double.isNaN(yData[i]) || Double.isNaN(xData[i])) return 0;
			sx += yData[i];
			sy += xData[i];
			sxx+= (yData[i]*yData[i]);
			sxy+= yData[i]*xData[i];
		}
		// Standard formula (nΣxy - ΣxΣy)/(nΣx² - (Σx)²); if every abscissa value in the window is
		// equal the denominator is 0 and the result is infinite or NaN.
		double slopeNew = (n * sxy - sx * sy)/(n * sxx-(sx*sx));

		return slopeNew;
	}

	/**
	 * Shows board A in channel 1 and board B in channel 2. The vertical range starts at ±1 and
	 * widens to 1.1 times any sample beyond it.
	 */
	private void plotTimeData(double[][][] tmp, Board board) {
		if (tmp==null) return;
		final APAxes axes = (CalibManager.getMode() == ResidualMode.MEAS_BEAT) ? this.m1Axes : this.m2Axes;
		double yMax = (CalibManager.getMode() == ResidualMode.MEAS_BEAT) ? 1 : 1;
		double yMin = -yMax;

		// The loop length comes from board A's x array when A is selected, otherwise from B's, so
		// a row for an unselected board may be null.
		for(int jj=0;jj<tmp[board.contains(Board.A)?0:1][0].length;jj++) {
			if( board.contains(Board.A) && tmp[0][1][jj]<yMin) yMin = 1.1*tmp[0][1][jj];
			if( board.contains(Board.A) && tmp[0][1][jj]>yMax) yMax = 1.1*tmp[0][1][jj];
			if( board.contains(Board.B) && tmp[1][1][jj]<yMin) yMin = 1.1*tmp[1][1][jj];
			if( board.contains(Board.B) && tmp[1][1][jj]>yMax) yMax = 1.1*tmp[1][1][jj];
		}

		if(board.contains(Board.A)) ConfigManager.setTimeTrace(tmp[0], axes, yMin, yMax, 1, false);
		if(board.contains(Board.B)) ConfigManager.setTimeTrace(tmp[1], axes, yMin, yMax, 2, false);
	}

	/* ----------------------------------------------------------------------------------------
	 * BEAT MEASUREMENT
	 * ---------------------------------------------------------------------------------------- */
	public void beatMeasurement(boolean respectMeasurementFlag) {
		// Shows a raw beat, then repeatedly captures with per-board gain stepping, converts to
		// phase error and updates the calibration mode and traces until a stop is requested. GUI
		// and button locking are undone in the finally block.
		if (!ConnectionHandler.isConnected()) {
			ConfigManager.printMessage(eStat.WARN_CONNECTION, Board.NONE);
			return;
		}
		ConfigManager.refreshConfig(GuiUpdate.ALL);

		Config config = ConfigManager.getConfig();
		config.setPulseDetected(config.isPulsedEnabled());
		config.apn.sig.plsRt = config.apn.sig.plsRt;
		config.apn.sig.dc = config.apn.sig.dc;
		// Pulse mode on the device follows the pulse flag that was just copied from the pulsed
		// setting.
		if (config.isPulseDetected()) {
			Log.i("beatMeasurement: ------------------------------------ PULSE ON");
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("ON"));
		} else {
			Log.i("beatMeasurement: ------------------------------------ PULSE OFF");
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("OFF"));
		}

		ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH,SCPI.getGainCommand().addParameter("0"));

		// 1024 samples with divider 32 on two channels, plotted raw at ±1 V before any gain is
		// applied.
		final double[][][] timeData0 = readTimeSamples(1024,32,2);
		if (checkStopMeasurement(false)) {return;}

		APAxes axes = new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null);
		ConfigManager.setTimeTrace(timeData0[0], axes, -1, 1, 1, false);
		ConfigManager.setTimeTrace(timeData0[1], axes, -1, 1, 2,false);

		if (checkStopMeasurement(respectMeasurementFlag)) {return;}
		ResidualMode mod = CalibManager.getMode();
		// Only the quadrature and phase modes move the reference path to external, switching
		// internal sources off where no LO is active.
		if (mod == ResidualMode.MEAS_QUAD || mod == ResidualMode.MEAS_PHASE)
		{
			Log.i("beatMeasurement: Adjust to QUAD with  int refs disabled  f=" + config.frequency);
			handlePathToExt(true);
		}

		try {
			ConfigManager.disableMeasurementButton = true;
			ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);
			double gainA = 0;
			double gainB = 0;

			// DC offsets are measured once before the loop and reused by every conversion; board B
			// is measured only under cross-correlation, and its offset is 0 otherwise.
			double dcA = measureDC(Board.A);
			double dcB = config.apn.xCorr() ? measureDC(Board.B) : 0;
			while (true) { // endless loop
				config = ConfigManager.getConfig();
				// Settings are recomputed each pass because the pulse rate and the monitoring span
				// in the freshly read config can change.
				final MeasurementSettings timeMeasSetting = getTimeMeasurementSettings(mod, config);
				if (checkStopMeasurement(respectMeasurementFlag)) {return;}

				double[] deg_tmpA = null;   double[] deg_tmpB = null;
				APAxes xAxes;
				CalibManager.showGainA = gainA;
				CalibManager.showGainB = gainB;
				// Gains are rounded to whole dB when sent, and gainSetA/gainSetB record what was
				// sent for updateQuadrateMeasurementMode.
				ConnectionHandler.sendCommand(Board.A, SCPI.getGainCommand().addParameter(String.format("%.0f",gainA)));
				gainSetA = gainA;
				if (config.apn.xCorr()) { 
					ConnectionHandler.sendCommand(Board.B, SCPI.getGainCommand().addParameter(String.format("%.0f",gainB)));
					gainSetB = gainB;
				}
				final double[][][] timeData = readTimeSamples(timeMeasSetting.N, timeMeasSetting.div, timeMeasSetting.ch);
				if (checkStopMeasurement(respectMeasurementFlag)) {return;}
				// The next gain moves in 10 dB steps between 0 and 30 based on this capture's mean
				// and variance.
				gainA = extractNextIterationGain(timeData[0],gainA);
				if (config.apn.xCorr()) 
					gainB = extractNextIterationGain(timeData[1],gainB);

				// Outside phase mode, four 20-sample snapshots at 0, 10, 20 and 30 dB feed
				// AdditivePlotDialog; each snapshot is followed by a stop check.
				if(mod != ResidualMode.MEAS_PHASE) {
					ConnectionHandler.sendCommand(Board.BOTH, SCPI.getGainCommand().addParameter("0"));
					final double[][][] timeData2 = readTimeSamples(20, timeMeasSetting.div, timeMeasSetting.ch);
					if (checkStopMeasurement(respectMeasurementFlag)) {return;}

					ConnectionHandler.sendCommand(Board.BOTH, SCPI.getGainCommand().addParameter("10"));
					final double[][][] timeData3 = readTimeSamples(20, timeMeasSetting.div, timeMeasSetting.ch);
					if (checkStopMeasurement(respectMeasurementFlag)) {return;}

					ConnectionHandler.sendCommand(Board.BOTH, SCPI.getGainCommand().addParameter("20"));
					final double[][][] timeData4 = readTimeSamples(20, timeMeasSetting.div, timeMeasSetting.ch);
					if (checkStopMeasurement(respectMeasurementFlag)) {return;}

					ConnectionHandler.sendCommand(Board.BOTH, SCPI.getGainCommand().addParameter("30"));
					final double[][][] timeData5 = readTimeSamples(20, timeMeasSetting.div, timeMeasSetting.ch);
					if (checkStopMeasurement(respectMeasurementFlag)) {return;}

					boolean xC = (timeMeasSetting.ch > 1);
					AdditivePlotDialog.plot(20,timeData2[0], xC ? timeData2[1] : null, timeData3[0], xC ? timeData3[1] : null, timeData4[0], xC ? timeData4[1] : null, timeData5[0], xC ? timeData5[1] : null);
				}

				// The trace that is converted and shown is always taken at 30 dB on both boards,
				// whatever gain the stepping chose.
				ConnectionHandler.sendCommand(Board.BOTH, SCPI.getGainCommand().addParameter("30"));
				final double[][][] timeData6 = readTimeSamples(timeMeasSetting.N, timeMeasSetting.div, timeMeasSetting.ch);
				if (checkStopMeasurement(respectMeasurementFlag)) {return;}
				double[] extA = Helper.getExtremes(timeData6[0][1]);
				Log.w("beatLimits: %.2f to %.2f, raw data: %.2f to %.2f (DC: %.2f)",beatLimits[0][1],beatLimits[0][2],extA[1],extA[0],dcA);
				// Gain 0 is passed, so neither the DC offset nor the beat amplitude is scaled by
				// the 30 dB capture gain.
				double[][] timeDataA = convertToPhaseError(timeData6[0], this.beatLimits[0], dcA         , 0);
				double[][] timeDataB = config.apn.xCorr() ? convertToPhaseError(timeData6[1], this.beatLimits[1], dcB         , 0) : null;
				// Grades the calibration state from the gains just set, not from the converted
				// errors.
				updateQuadrateMeasurementMode(gainSetA, gainSetB, timeDataA, timeDataB);
				CalibManager.refreshQuadratureLimits();

				// Vertical range is ±1 for beat mode, ±30 for quadrature mode and ±0.4 otherwise.
				double yMax = mod == ResidualMode.MEAS_BEAT ? 1 : 0.4;
				if(mod == ResidualMode.MEAS_QUAD) yMax = 30;
				double yMin = -yMax;

				double[][] primaryTD =   {{},{}};
				double[][] secondaryTD = null; boolean ch2=false;
				
				if      (mod == ResidualMode.MEAS_BEAT) { primaryTD = timeDataA; ch2 = config.apn.xCorr(); if (ch2) secondaryTD = timeDataB; }
				else 									{
																					primaryTD = timeDataA;
					// A SINGLE_B reference shows board B as the primary trace; every other choice
					// keeps board A.
					if      (config.apn.adv.refMeas == RefMeas.SINGLE   ) 		  { primaryTD = timeDataA; }
					else if (config.apn.adv.refMeas == RefMeas.SINGLE_A  )			  { primaryTD = timeDataA; }
					else if (config.apn.adv.refMeas == RefMeas.SINGLE_B  )			  { primaryTD = timeDataB; }
					ch2 = config.apn.xCorr(); if (ch2) secondaryTD = timeDataB;
				}
				xAxes = mod == ResidualMode.MEAS_BEAT ? m1Axes : m2Axes;

				// Phase mode feeds the monitoring trace only, leaving the time-trace plots
				// untouched.
				if ( mod == ResidualMode.MEAS_PHASE) {
					AdditiveManager.setPhaseMonitoringTrace(primaryTD);
				} else {
					ConfigManager.setTimeTrace(   primaryTD, xAxes, yMin, yMax, 1, false);
					ConfigManager.setTimeTrace( secondaryTD, xAxes, yMin, yMax, 2, false);
				}
				// A 50 ms pause between iterations; the loop has no exit other than the stop
				// checks and exceptions.
				sleepMs(50);
			}
		} finally {
			// Resends the configured frequency from the latest config so the device is back at the
			// plain frequency after the loop.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", config.frequency)));
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
			ConfigManager.disableMeasurementButton = false;
			AdditivePlotDialog.closePlot();
		}
	}

	/**
	 * Records the preamp and attenuator settings, switches the preamps off with maximum
	 * attenuation to read the DC offset, then restores them. If the capture returns null it exits
	 * with 0.
	 */
	private double measureDC(Board board) {
		// Queries go to Board.NONE after the board selection above, while the OFF and restore
		// commands are addressed to the board itself.
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter(board==Board.A ? "A" : "B"));
		String preLSB1 = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_PREAMP_LSB1_3C).asString();
		String preLSB2 = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_PREAMP_LSB2_3C).asString();
		String preUSB1 = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_PREAMP_USB1_3C).asString();
		String preUSB2 = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_PREAMP_USB2_3C).asString();
		
		String attLSB = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATT_LSB_3C).asString();
		String attUSB = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATT_USB_3C).asString();
		// With preamps off and both attenuators at 62, the capture holds little beat signal, so
		// its mean is the offset.
		ConnectionHandler.sendCommand(board, SCPI.CMD_PREAMP_LSB1_3C.addParameter("OFF"));
		ConnectionHandler.sendCommand(board, SCPI.CMD_PREAMP_LSB2_3C.addParameter("OFF"));
		ConnectionHandler.sendCommand(board, SCPI.CMD_PREAMP_USB1_3C.addParameter("OFF"));
		ConnectionHandler.sendCommand(board, SCPI.CMD_PREAMP_USB2_3C.addParameter("OFF"));
		ConnectionHandler.sendCommand(board, SCPI.CMD_ATT_LSB_3C.addParameter("62"));
		ConnectionHandler.sendCommand(board, SCPI.CMD_ATT_USB_3C.addParameter("62"));
		final double[][][] timeData = readTimeSamples(4096, 128, (board.contains(Board.B) ? 2 : 1));	

		// Settings are restored before the null check, so a failed capture still leaves the board
		// as it was; an exception thrown in between would skip the restore.
		ConnectionHandler.sendCommand(board, SCPI.CMD_PREAMP_LSB1_3C.addParameter(preLSB1));
		ConnectionHandler.sendCommand(board, SCPI.CMD_PREAMP_LSB2_3C.addParameter(preLSB2));
		ConnectionHandler.sendCommand(board, SCPI.CMD_PREAMP_USB1_3C.addParameter(preUSB1));
		ConnectionHandler.sendCommand(board, SCPI.CMD_PREAMP_USB2_3C.addParameter(preUSB2));
		ConnectionHandler.sendCommand(board, SCPI.CMD_ATT_LSB_3C.addParameter(attLSB));
		ConnectionHandler.sendCommand(board, SCPI.CMD_ATT_USB_3C.addParameter(attUSB));

		if(timeData == null) {
			return 0;
		}

		// Board A's DC comes from channel index 0 and board B's from index 1.
		double dc = Helper.getMean(timeData[board.contains(Board.A) ? 0 : 1][1]);
		
		return dc;
	}

	/**
	 * Picks samples and divider so a capture spans a wanted time, never exceeding TIME_DEFAULT_N
	 * samples, and always requests two channels.
	 */
	private MeasurementSettings getTimeMeasurementSettings(ResidualMode mode, Config config) {		
		// Despite its name this is the base sampling period, 1 divided by the device's base rate.
		final double dFplusFmin = 1/ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
		int samples = TIME_DEFAULT_N;
		int div = 1;
		if (mode == ResidualMode.MEAS_PHASE) {
			// Phase mode sizes the capture to the monitoring span: with a 1 µs period and a 0.1 s
			// span, 100000 samples are capped at 4096 and the divider becomes
			// (int)(0.1/0.004096)=24.
			samples = (int)(AdditiveManager.phaseMonitoringTimeSpan/dFplusFmin);
			if(samples > TIME_DEFAULT_N) { samples = TIME_DEFAULT_N; div = (int) (AdditiveManager.phaseMonitoringTimeSpan/(samples*dFplusFmin)); }
			return new MeasurementSettings(samples, div,  2);
		}

		if ( USE_TIMEMEASUREMENT_DEFAULT ) {
			samples = TIME_DEFAULT_N;
			div = TIME_DEFAULT_DIV;
		}
		else {
			samples = 1024;
			// Pulse rates above 1 Hz set the capture to two pulse periods: 1 kHz at 1 µs gives
			// 2000 samples with divider 1.
			if (config.apn.sig.plsRt>1) {
				samples = (int)(2/dFplusFmin/config.apn.sig.plsRt);
			}
			// Above the cap the divider is truncated: 100 Hz at 1 µs wants 20000 samples, so 4096
			// samples with divider (int)4.88=4 cover about 16.4 ms of the 20 ms.
			if(samples > TIME_DEFAULT_N) { samples = TIME_DEFAULT_N; div=(int) (2/config.apn.sig.plsRt/(samples*dFplusFmin)); }
		}

		Log.i("   N=%d div=%d  RP=%f",samples,div,config.apn.sig.plsRt);
		return new MeasurementSettings(samples, div, 2);
	}

	/**
	 * Returns the gain for the next pass: 10 dB down when the beat is out of range and the gain is
	 * above 0, 10 dB up when it is in range and the gain is below 30, and unchanged otherwise; a
	 * null capture keeps the gain.
	 */
	private double extractNextIterationGain(double[][] timeData, final double gainSet_dB) {
		if(timeData==null) return gainSet_dB; 
		final double[] mv = Helper.getMeanVar(timeData[1]);
		double mean = mv[0];
		double var = mv[1];		

		double min = 0;
		double max = 0;

		// At 0 dB the reject band is unbounded, so only a variance above 0.2 can mark it out, and
		// that cannot lower the gain. Above 20 dB the accept band is empty, so the gain never
		// rises there.
		if(gainSet_dB==0) 			{ max = 0.15; 			min = Double.MAX_VALUE; }
		else if (gainSet_dB<=10) 	{ max = 0.15; 			min = 0.3; }
		else if (gainSet_dB<=20) 	{ max = 0.15; 			min = 0.3; }	
		else 					 	{ max = -Double.MAX_VALUE; 	min = 0.3; }

		final double gMax = +max;
		final double gMin = -max;
		final double rMax = +min;
		final double rMin = -min;

		// In range means |mean| under 0.15 with variance at most 0.2. Out of range means |mean|
		// above 0.3 or variance above 0.2. Means between 0.15 and 0.3 hold the gain.
		boolean in = (mean > gMin && mean < gMax) && (!(var>0.2));
		boolean out = (mean<rMin || mean>rMax) || (var>0.2);
		
		double nextGain;
		// Lowering wins over raising: at 10 dB a mean of 0.35 gives 0 dB, while a mean of 0.1 with
		// variance 0.01 gives 20 dB.
		if(gainSet_dB>0 && out) 		{ nextGain = gainSet_dB-10; Log.d("decreasing gain: %.1f dB",nextGain); }
		else if (gainSet_dB<30 && in) 	{ nextGain = gainSet_dB+10; Log.d("increasing gain: %.1f dB",nextGain); }
		else 							{ 	nextGain = gainSet_dB; }
		return nextGain;
	}

	/**
	 * Maps each voltage sample to asin((v - dc)/(amplitude)) in degrees, with amplitude
	 * beatLimits[0]/2 and both dc and amplitude multiplied by 10^(gainDb/20). Input that is null,
	 * has a null time row or does not have exactly two rows is returned unchanged.
	 */
	private double[][] convertToPhaseError(double[][] timeData, final double[] beatLimits, double dcLevel, double gainDb) {
		final double measdB = gainDb;
		final double errordB = 20;
		// A gain of 20 dB gives mValue 10, 0 dB gives 1.
		double mValue = Math.pow(10,(measdB)/20);

		double[][] postVerticalTimeData = null;
		if (timeData == null) return timeData;
		if (timeData.length == 2) {
			if (timeData[0] == null) return timeData;

			postVerticalTimeData = new double[2][timeData[0].length];
			double dc = dcLevel * mValue;
			for(int i = 0; i < timeData[0].length; i++) {
				postVerticalTimeData[0][i] = timeData[0][i];
				// Example: peak-to-peak 0.8 at 0 dB with no DC and v=0.2 gives asin(0.5)=30
				// degrees.
				double temp = 180/Math.PI*Math.asin((timeData[1][i]-dc)/(beatLimits[0]/2*mValue));
				// Ratios beyond ±1 give NaN and a zero amplitude gives an infinite or NaN ratio;
				// such samples copy the previous converted value, or 90 when they are the first
				// sample.
				if(!Double.isFinite(temp)) {
					temp = (i==0) ? 90 : (postVerticalTimeData[1][i-1]);
				}
				postVerticalTimeData[1][i] = temp;
				if      (postVerticalTimeData[1][i] >  90) postVerticalTimeData[1][i] =  90;
				else if (postVerticalTimeData[1][i] < -90) postVerticalTimeData[1][i] = -90;
			}
		} else return timeData;
		return postVerticalTimeData;
	}

	/**
	 * Without cross-correlation only board A is graded. Any gain at 0 is intolerable, every graded
	 * gain at 30 is the target, and anything else is tolerable; with A at 30 and B at 20 the
	 * result is tolerable. Writes the mean errors for display and needs timeDataA to be non-null.
	 */
	private void updateQuadrateMeasurementMode(double gainSetA, double gainSetB, double[][] timeDataA, double[][] timeDataB) {
		Config config = ConfigManager.getConfig();
		boolean tooLowGain  = (gainSetA <= 0)  	|| ((config.apn.xCorr() ? gainSetB <= 0 	    : false));
		boolean tooHighGain = (gainSetA >= 30) 	&& ((config.apn.xCorr() ? gainSetB >= 30 	    : true));

		if (tooLowGain) {
			CalibManager.setMeasurementMode(MeasurementMode.CALIBRATING_INTOLERABLE);
		} else if (!tooHighGain) {
			CalibManager.setMeasurementMode(MeasurementMode.CALIBRATING_TOLERABLE);
		} else {
			CalibManager.setMeasurementMode(MeasurementMode.CALIBRATING_TARGET);
		}

		CalibManager.showErrorA = Helper.getMean(timeDataA[1]);
		CalibManager.showErrorB = config.apn.xCorr() ? Helper.getMean(timeDataB[1]) : 0;
	}

	@Deprecated
	private void updateQuadrateMeasurementMode_errorBased(double gainSetA, double gainSetB, double[][] timeDataA, double[][] timeDataB) {
		Config config = ConfigManager.getConfig();
		double meanA = Helper.getMean(timeDataA[1]);
		double meanB = config.apn.xCorr() ? Helper.getMean(timeDataB[1]) : 0;

		CalibManager.showErrorA = meanA;
		CalibManager.showErrorB = meanB;

		boolean tooLowGain  = false;
		boolean tooHighGain = false;
		boolean A10 = Helper.isInsideRange(meanA,-AdditiveManager.QUADRATURE_PHASE_TARGET,AdditiveManager.QUADRATURE_PHASE_TARGET);
		boolean B10 = config.apn.xCorr() ? Helper.isInsideRange(meanB,-AdditiveManager.QUADRATURE_PHASE_TARGET,AdditiveManager.QUADRATURE_PHASE_TARGET) : true;
		if(A10 && B10) tooHighGain = false;
		else {
			boolean A45 = Helper.isInsideRange(meanA,-AdditiveManager.QUADRATURE_PHASE_TOLERABLE,AdditiveManager.QUADRATURE_PHASE_TOLERABLE);
			boolean B45 = config.apn.xCorr() ? Helper.isInsideRange(meanB,-AdditiveManager.QUADRATURE_PHASE_TOLERABLE,AdditiveManager.QUADRATURE_PHASE_TOLERABLE) : true;
			if (A45 && B45) tooHighGain = true;
			else tooLowGain = true;
		}

		if (tooLowGain) {
			CalibManager.setMeasurementMode(MeasurementMode.CALIBRATING_INTOLERABLE);
			return;
		}
		if (tooHighGain) {
			CalibManager.setMeasurementMode(MeasurementMode.CALIBRATING_TOLERABLE);
			return;
		} else {
			CalibManager.setMeasurementMode(MeasurementMode.CALIBRATING_TARGET);
		}
	}

	@Deprecated
	private double OLD_extractNextIterationGain(double[][] timeData, final double gainSet_dB) {
		if(timeData==null) return gainSet_dB; 

		double mean = Helper.getMean(timeData[1]);
		double min = 0;
		double max = 0;

		if(gainSet_dB==0) 			{ max = 30; 			min = Double.MAX_VALUE; }
		else if (gainSet_dB<=10) 	{ max = 10; 			min = 45; }
		else if (gainSet_dB<=20) 	{ max = 3; 			min = 20; }	
		else 					 	{ max = -Double.MAX_VALUE; 	min = 5; }

		final double gMax = +max;
		final double gMin = -max;
		final double rMax = +min;
		final double rMin = -min;

		boolean in = (mean > gMin && mean < gMax);
		boolean out = (mean<rMin || mean>rMax);
		
		double nextGain;
		if(gainSet_dB>0 && out) 		{ nextGain = gainSet_dB-10; Log.d("decreasing gain: %.1f dB",nextGain); }
		else if (gainSet_dB<20 && in) 	{ nextGain = gainSet_dB+10; Log.d("increasing gain: %.1f dB",nextGain); }
		else 							{ 	nextGain = gainSet_dB; }
		return nextGain;
	}

	/**
	 * Stores the given array reference itself, so later changes by the caller show up here. Rows
	 * must follow the {peak-to-peak, low, high} layout.
	 */
	public void setBeatLimits(double[][] beatLimits) {
		this.beatLimits = beatLimits;
	}

	/* ----------------------------------------------------------------------------------------
	 * OVERRIDES
	 * ---------------------------------------------------------------------------------------- */
	@Override
	public boolean frequencySearchEnabled() {
		// Always reports that frequency search is available for this measurement.
		return true;
	}

	@Override
	public void periodicFrequencyCheck() {
		// update the supply current from the device
		updateSupplyCurrentFromDevice();

		// update the config button
		ConfigManager.refreshGui(GuiUpdate.CONFIG_BUTTON_UPDATE);

		// grab the current configuration
		ConfigManager.refreshConfig(GuiUpdate.ALL);

		// early return if not connected
		if (!ConnectionHandler.isConnected()) {
			// This return happens before the try block, so the frequency GUI refresh in the
			// finally block is skipped when disconnected.
			return;
		}

		try {
			// With auto-frequency off, only a beat preview is shown, and only when an LO is
			// active; no search runs.
			if (!ConfigManager.getConfig().isAutoFreqEnabled()) {
				if ( hasLOEnabled() ) {
					ConfigManager.beatPower = readPower();
					try {
						Config config = ConfigManager.getConfig();
						final double[][][] timeData = readTimeSamples(1024, 4, config.apn.xCorr() ? 2 : 1);
						// Returning here still runs the inner finally, so the mode becomes
						// SIGNAL_DETECTED even though nothing was captured.
						if (timeData == null) return;

						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%f", config.frequency)));
						refreshGuiBeat();

						double yMin = -1;
						double yMax = 1;
						double[][] timevalues = timeData[0]; 
						double[][] timevalues2 = (config.apn.xCorr() ? timeData[1]: null); 

						// Widens the ±1 range to 1.1 times any sample outside it, using channel B
						// only when cross-correlation gives a second trace.
						for(int jj=0;jj<timevalues[0].length;jj++) {
							if( timevalues[1][jj]<yMin) yMin = 1.1*timevalues[1][jj];
							if( timevalues[1][jj]>yMax) yMax = 1.1*timevalues[1][jj];
							if( timevalues2!=null && timevalues2[1][jj]<yMin) yMin = 1.1*timevalues2[1][jj];
							if( timevalues2!=null && timevalues2[1][jj]>yMax) yMax = 1.1*timevalues2[1][jj];
						}
						ConfigManager.setTimeTrace(timevalues, m1Axes, yMin, yMax, 1, false);
						ConfigManager.setTimeTrace(timevalues2, m1Axes, yMin, yMax, 2, false);
					} finally {
						ConfigManager.disableMeasurementButton = false;
						CalibManager.setMeasurementMode(MeasurementMode.SIGNAL_DETECTED);
					}
					return;
				} else {
					return;
				}
			}

			// Any mode other than NO_SIGNAL or SIGNAL_DETECTED means a calibration or measurement
			// owns the device, so the search is skipped.
			if ( CalibManager.getMeasurementMode()!= MeasurementMode.NO_SIGNAL &&
				 CalibManager.getMeasurementMode() != MeasurementMode.SIGNAL_DETECTED) {
				return;
			}
			this.fullSearch_20G_ATE();

			// Checked again because the search can run long and the mode may have changed
			// meanwhile.
			if ( CalibManager.getMeasurementMode() != MeasurementMode.NO_SIGNAL && 
				 CalibManager.getMeasurementMode() != MeasurementMode.SIGNAL_DETECTED) {
				return;
			}

			// A pulsed signal counts as detected even when the beat is not valid.
			if(!ConfigManager.beatValid && !ConfigManager.getConfig().isPulsedEnabled()) {
				CalibManager.setMeasurementMode(MeasurementMode.NO_SIGNAL);
			} else {
				CalibManager.setMeasurementMode(MeasurementMode.SIGNAL_DETECTED);
			}

			// Board A is selected before the quick beat capture.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
			measureQuickBeat();
		} finally {
			ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
		}
	}

	@Override
	public void measureFull(boolean respectMeasurementFlag) {
		if(!ConnectionHandler.isConnected()) {
			ConfigManager.printMessage(eStat.WARN_CONNECTION, Board.NONE);
			return;
		}
		TimeManager.startTimer();

		if(CalibManager.phaseshiftMode == PhaseShifter.ANALOG_TUNE) {
			boolean isOK = initAnalogTune();
			// The frequency search is re-enabled here too, since the finally block below is not
			// reached on this path.
			if (checkStopMeasurement(respectMeasurementFlag) || !isOK) { CalibManager.additiveEnableFreqSearch  = true; return; }
		}

		ConfigManager.refreshConfig(GuiUpdate.ALL);
		final Config config = ConfigManager.getConfig();
		// Only the SINGLE choice measures board A alone; SINGLE_A and SINGLE_B still read both
		// boards.
		final Board measuredBoard = (config.apn.adv.refMeas == RefMeas.SINGLE) ? Board.A : Board.BOTH;

		CalibManager.signalMeasurementStatus(true);
		try {
			ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);

			// Phase monitoring replaces the FFT measurement; returning from inside the try still
			// runs the cleanup.
			if (AdditiveManager.phaseMonitoring) {
				this.startPhaseMonitoring();
				return;
			}

			config.setPulseDetected(config.isPulsedEnabled());
			if (config.isPulseDetected()) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("ON"));
				Log.i("PULSE: Rate=%.3f kHz  DutyCycle = %.1f ", config.apn.sig.plsRt / 1000, config.apn.sig.dc * 100);
			} else {
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("OFF"));
				// A duty cycle of 1 for continuous signals makes the later duty-cycle scaling of
				// beat limits in measureQuickBeat a no-op.
				config.apn.sig.dc = 1;
			}

			// if lt20G_3C board, disable the preamp
			if(!ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3C)) {
				// Only analog boards older than ANALOG20G_3C get their preamp switched off.
				ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_PREAMP.addParameter("OFF"));
			}

			// switch the reference path to external
			handlePathToExt(true);

			// set the gain of both boards
			ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.getGainCommand().addParameter(String.format("%.0f", gainSetB)));
			// Gains left by the last beatMeasurement are sent again; both are 0 if that loop never
			// ran on this instance.
			ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.getGainCommand().addParameter(String.format("%.0f", gainSetA)));

			if(checkStopMeasurement(respectMeasurementFlag)) return;

			ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE);
			if(checkStopMeasurement(respectMeasurementFlag)) return;

			ConfigManager.setTrace(null, null, false, null, null);

			// levelAdjust and levelAdjustment are inherited from Measurement and correct the FFT
			// level for the beat amplitude.
			levelAdjust = true;
			// The fallback row gives a peak-to-peak of 0.01, so the level math below has a
			// non-zero amplitude.
			if(this.beatLimits==null) this.beatLimits = new double[][]{{.01,0,0},{.01,0,0}};
			do {
				double beatppA 	= this.beatLimits[0][0]/2;
				double beatppB 	= this.beatLimits[1][0]/2;

				// Half of the peak-to-peak is the amplitude, halved again inside the log. With a
				// peak-to-peak of 0.8: 20·log10(0.2)+6 = -7.98 dB, and a prescaler of 2 subtracts
				// 6.02 for -14.0 dB. The 0.01 fallback gives -46.04 dB before the prescaler.
				levelAdjustment[0] = (6 + 20*Math.log10((beatppA/2)));
				levelAdjustment[1] = (6 + 20*Math.log10((beatppB/2)));

				double pss = ConnectionHandler.getPrescaler();
				levelAdjustment[0] -= 20*Math.log10(pss);
				levelAdjustment[1] -= 20*Math.log10(pss);

				Log.i("**********************************************************************");
				Log.i("* measure residual ");
				Log.i("measureFull:  beatPP=" + (2*beatppA) +"  Leveladjustment in dB = " + levelAdjustment[0]);

				APAxes axes = new APAxes(xL, yL, eUnit.Hz, eUnit.dBc_p_Hz, eScale.LOG, eScale.LIN, null, null);
				final APDevice dut = ConnectionHandler.getCurrentDevice();
				final String serNo = dut.getSerial();
				final String swv = dut.getFirmwareVersion();
				final String dutName = dut.getFullName();
				final String swGui = APVersionControl.getVersionString();

				// The plot metadata records the beat amplitude (half the peak-to-peak) per board
				// together with the device identity and the pulse settings.
				final PlotInfo pi = new PlotInfo(PlotMeasurementType.ADDITIVE_PHASENOISE, Locking.loopFnA, config.frequency, ConfigManager.beatPower, 
						 ConnectionHandler.getCurrentGain(), config.apn.avg.nAvg, config.apn.avg.nCor, axes,
						beatLimits[0][0]/2, beatLimits[1][0]/2, Double.NaN,Double.NaN ,0,
						config.isPulseDetected(), config.apn.sig.plsRt, config.bitLength, config.apn.sig.dc,
						serNo, swv, dutName, swGui);

				// The shadow samples fetched next come from this same read, so the two calls stay
				// in this order.
				double[][] fl = readFFTSamples(measuredBoard, false, pi, config.apn.avg.nCor, config.apn.avg.nAvg);
				final double[][] flAvg = this.getLastFFTSamplesShadow();

				if(checkStopMeasurement(respectMeasurementFlag)) return;

				pi.totalMeasurementTime = TimeManager.getMeasurementTimeS();
				ConfigManager.setTrace(fl, flAvg, true, pi, spur2List);
				if (config.getAutoImportStatus()) ConfigManager.importTraceToPlots(15);

			} while (config.getContMeasStatus());
		} catch (IOException e) {
			Log.exception(e);
		} finally {
			ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, TimeManager.getMeasurementTimeS());
			CalibManager.signalMeasurementStatus(false);
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
			ConfigManager.setShadowTrace(null, eUnit.dBc_p_Hz);
			ConfigManager.setVarianceTrace(null, eUnit.dBV_p_Hz);
			CalibManager.additiveEnableFreqSearch  = true;
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_REF_MODE.addParameter("INT"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.getGainCommand().addParameter("0"));
			CalibManager.setMeasurementMode(MeasurementMode.SIGNAL_DETECTED);
		}
	}

	/**
	 * Queries the measured power with a 20*1000 timeout argument and returns the reply parsed by
	 * asDouble(-1).
	 */
	public double readPower() {
		double power = ConnectionHandler.sendQuery(
				Board.NONE,
				SCPI.QRY_CALC_POW,
				20*1000).asDouble(-1);
		return power;
	}

	private void refreshGuiBeat() {
		// Pushes the current beatLimits array to CalibManager for display.
		CalibManager.refreshBeat(this.beatLimits, true);
	}

	/* ----------------------------------------------------------------------------------------
	 * FREQUENCY SEARCH
	 * ---------------------------------------------------------------------------------------- */
	public void fullSearch_20G_ATE() {
		ConfigManager.refreshConfig(GuiUpdate.ALL);

		double fAtDut = 0;
		final Config config = ConfigManager.getConfig();
		// The old beat power is kept to detect a change of DUT once the search has updated it.
		double beatPower = ConfigManager.beatPower;
		double frequency;
		final long ms = System.currentTimeMillis();
		if (config.isPulsedEnabled()) {
			// A negative frequency forces a search even inside the 10 s window.
			if( config.frequency<0 || ms>_timeSinceSearch+(10*1000)) { // frequency check
				boolean succes = frequencyViaTransient(10*1000,32);
				_timeSinceSearch = ms;
				// A failed transient search, or a pulse rate below 1 Hz, triggers a second attempt
				// with the larger argument pair.
				if(!succes || config.apn.sig.plsRt<1) {
					frequencyViaTransient(20*1000,3000);
				}
				if (config.frequency>0) {
					fAtDut = config.frequency;
					// Frequency and pulse commands are sent in this order before the search runs;
					// the frequency used afterwards is read back from config.frequency.
					ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", fAtDut+100e3)));
					ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("ON")); 
					ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", fAtDut+400e3))); 
					ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_RF.addParameter("ON"));
					Log.i("set f1+100k ,  enable pulse, RF on, set f1+400k  , execute freq search");
					frequencySearch();
				}
				frequency = config.frequency;
			}
			else { frequency = config.frequency; Log.i("skip"); }
			ConfigManager.pulsedBeatLow = false;
		} else {
			if(ms>_timeSinceSearch+3000) {
				frequency = frequencySearch();
				// Continuous signals are treated as 100 % duty cycle, and the beat power is
				// re-read only when a search actually ran.
				config.apn.sig.dc = 1;
				ConfigManager.beatPower = readPower();
				_timeSinceSearch = ms;
			}
			else { frequency = config.frequency; }
			ConfigManager.pulsedBeatLow = false;
		}
		if (checkStopMeasurement(false)) return;

		// A search counts as successful only for a frequency above 0 and at most the device's
		// maximum DUT frequency; the -1 default from a failed parse therefore fails.
		boolean frequencySearchSuccessfull = (frequency>0 && frequency<=ConnectionHandler.getMaxANDutFrequency());
		if (frequencySearchSuccessfull) {
			ConfigManager.stableFrequency = true;
			config.frequency = frequency;
			if(config.isPulsedEnabled()) {
				if(ConfigManager.pulsedBeatLow) {
					ConfigManager.beatValid = false;
					ConfigManager.printMessage(eStat.LOW_PEAKPOWER, Board.BOTH);
				}
				else if(config.apn.sig.dc>0.9) {
					ConfigManager.beatValid = true;
					ConfigManager.printMessage(eStat.HIGH_DUTYCYCLE, Board.BOTH);
				}
				else {
					ConfigManager.beatValid = true;
					ConfigManager.printMessage(eStat.VALID_DUT, Board.NONE);
				}
				ConfigManager.refreshGui(GuiUpdate.PULSED);
			} else {
				ConfigManager.beatValid = true;
				ConfigManager.printMessage(eStat.VALID_DUT, Board.NONE);
			}
		} else {
			// A failed search zeroes the frequency, which makes measureQuickBeat clear its trace
			// and return.
			config.frequency = 0;
			ConfigManager.beatValid = false;
			ConfigManager.printMessage(eStat.NO_DUT, Board.NONE);
		}
		ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
		ConfigManager.refreshGui(GuiUpdate.REF_SENSITIVITY);

		// check for DUT change
		if (Math.abs(beatPower - ConfigManager.beatPower) > 0.3) {
			ConfigManager.reset = true;
		}

		if (config.isPulsedEnabled()) {
			// Pulsed signals need a valid beat and at least a 2 % duty cycle; continuous ones need
			// a beat power above -20.
			if( ConfigManager.beatValid && config.apn.sig.dc>=0.02  ) {
				updateDUTInfoTab();
				if (config.getContMeasStatus()) { // continuous measurement
					ThreadManager.addMeasRequestPriority(eMeasRequest.START_MEASUREMENT);
				}
			}
		} else {
			if( ConfigManager.beatPower>-20 ) {
				updateDUTInfoTab();
				if (config.getContMeasStatus()) { // continuous measurement
					ThreadManager.addMeasRequestPriority(eMeasRequest.START_MEASUREMENT);
				}
			}
		}
	}

	/**
	 * Switches to the internal reference with RF and OCXO on, offsets the frequency to get a beat,
	 * captures it, and sets beatLimits from the raw minimum and maximum scaled by duty cycle.
	 */
	private void measureQuickBeat() {
		if (!ConnectionHandler.isConnected()) {return;}
		CalibManager.clearHorizontalTimeLines();

		ConfigManager.refreshConfig(GuiUpdate.ALL);
		final Config config = ConfigManager.getConfig();		
		// No usable frequency clears trace 3 and skips the capture.
		if (Double.isNaN(config.frequency) || config.frequency <= 0) {
			ConfigManager.setTimeTrace(null, m1Axes, -1, 1, 3, false);
			return;
		}	

		config.setPulseDetected(config.isPulsedEnabled());
		config.apn.sig.plsRt = config.apn.sig.plsRt;
		config.apn.sig.dc = config.apn.sig.dc;

		double[][] beatLimitHere = new double[][] {{0,Double.MAX_VALUE,-Double.MAX_VALUE},{0,Double.MAX_VALUE,-Double.MAX_VALUE}}; 
		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.getGainCommand().addParameter("0"));
		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_REF_MODE.addParameter("INT"));
		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_RF.addParameter("ON"));
		ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_ENABLE_OCXO.addParameter("ON"));

		int div = 32;
		int N = 1024 * 2;

		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", config.frequency)));
		// Slower pulse rates get a smaller offset, more samples and a larger divider: under 100 Hz
		// +2 kHz with divider 5000 and 8192 samples, under 2 kHz +20 kHz with 500 and 8192, under
		// 20 kHz +200 kHz with the defaults, and otherwise +1 MHz with 8 and 8192.
		if (config.isPulsedEnabled() && config.apn.sig.plsRt > 0) {
			if (config.apn.sig.plsRt < 100) { 
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", (config.frequency + 2e3))));
				div = 5000;
				N *= 4; 
			} 
			else if (config.apn.sig.plsRt < 2000) { 
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", (config.frequency + 20e3))));
				div = 500;
				N *= 4; 
			} 
			else if (config.apn.sig.plsRt < 20000) { 
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", (config.frequency + 200e3))));
			}
			else {
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", (config.frequency + 1e6))));
				div = 8;
				N *= 4; 
			}
		} else {
			// A continuous signal uses a +200 kHz offset with divider 32 and 2048 samples.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", (config.frequency + 200e3))));
		}

		try {
			final Config configCh = ConfigManager.getConfig();
			final double[][][] timeData = readTimeSamples(N, div, configCh.apn.xCorr() ? 2 : 1);
			if (timeData == null) return;
			// updateBeatLimits returns null only for a null capture, which was handled above, so
			// the new limits always replace the old ones here.
			double[][] beat = updateBeatLimits(timeData);
			if (beat != null) this.beatLimits = beat;
			// Only peak-to-peak is scaled, not the low and high bounds: a raw span of 0.8 at a
			// duty cycle of 0.25 becomes 0.2.
			this.beatLimits[0][0] *= configCh.apn.sig.dc;
			this.beatLimits[1][0] *= configCh.apn.sig.dc;

			this.refreshGuiBeat();

			double yMin = -1;
			double yMax = 1;
			double[] xValuesA = timeData[0][0];

			double[][] yValuesA =timeData[0];
			double[][] yValuesB = (configCh.apn.xCorr() ? timeData[1] : null);

			for(int jj=0;jj<xValuesA.length;jj++) {
				if( yValuesA[1][jj]<yMin) yMin = 1.1*yValuesA[1][jj];
				if( yValuesA[1][jj]>yMax) yMax = 1.1*yValuesA[1][jj];
				if( yValuesB!=null && yValuesB[1][jj]<yMin) yMin = 1.1*yValuesB[1][jj];
				if( yValuesB!=null && yValuesB[1][jj]>yMax) yMax = 1.1*yValuesB[1][jj];
			}

			ConfigManager.setTimeTrace(yValuesA, m1Axes, yMin, yMax, 1, false);
			ConfigManager.setTimeTrace(yValuesB, m1Axes, yMin, yMax, 2, false);
		} finally {
			// Re-enables the measurement button even when the capture returns null or throws.
			ConfigManager.disableMeasurementButton = false;
		}
	}

	/**
	 * Execute the frequency search.
	 * @return the new current frequency.
	 */
	public double frequencySearch() {
		// The error queue is read first, so only errors from the search itself are left
		// afterwards.
		ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL);
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_FREQ_EXEC);
		// The second error query carries a 20*1000 timeout argument and sits between starting the
		// search and reading its result.
		ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL, 20*1000);
		// The found frequency is parsed with asDouble(-1), which fullSearch_20G_ATE then rejects
		// as not positive.
		double newFrequency = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_CALC_FREQ, 20*1000).asDouble(-1);
		Logger.log(Level.DEBUG, "Additive Phn Frequency Measurement: %f", newFrequency);
		return newFrequency;
	}

	/**
	 * Builds fresh {peak-to-peak, min, max} rows from raw voltages, one per channel in order. A
	 * null channel keeps its row index, so channel 1 always fills row 1. More than two channels
	 * would index past the two rows.
	 */
	private double[][] updateBeatLimits(double[][][] timeData) {
		if(timeData==null) return null;

		int i = 0;
		double[][] newLimits = new double[][]{{0,Double.MAX_VALUE,-Double.MAX_VALUE},{0,Double.MAX_VALUE,-Double.MAX_VALUE}};
		for(double[][] tmp : timeData) {
			if (tmp != null) {
				for (int j=0; j<tmp[0].length;j++) {
					if (newLimits[i][1] > tmp[1][j]) { newLimits[i][1] = tmp[1][j]; }
					if (newLimits[i][2] < tmp[1][j]) { newLimits[i][2] = tmp[1][j]; }
				}
			}
			i++;
		}
		// An untouched row has min Double.MAX_VALUE and max -Double.MAX_VALUE, so its span is
		// negative infinity and is clamped to 0.
		newLimits[0][0] = newLimits[0][2]-newLimits[0][1];
		if (newLimits[0][0] < 0) { newLimits[0][0] = 0; }
		newLimits[1][0] = newLimits[1][2]-newLimits[1][1];
		if (newLimits[1][0] < 0) { newLimits[1][0] = 0; }
		return newLimits;
	}

	/* ----------------------------------------------------------------------------------------
	 * PULSE DETECTION
	 * ---------------------------------------------------------------------------------------- */
	/**
	 * Method for pulsed detection.
	 */
	public void pulsedDetection() {
		// Default used by the finally block if the filter query is never reached.
		String originalFilter = "BP5M";
		try {
			// A raw wideband capture taken before the device is reconfigured gives the
			// peak-to-peak voltage that getPulsedParameters uses as its reference.
			final double[][][] timeData0 = readTimeSamples(256*1024, 1, 2);
			double[] extremes = Helper.getExtremes(timeData0[0][1]); 
			// Element 0 of getExtremes is the maximum and element 1 the minimum, so this is max
			// minus min.
			double vpp = extremes[0]-extremes[1];

			originalFilter = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_FPGA_FILTER).asString();
				
			Config config = ConfigManager.getConfig();
			double[] kphi = {0,0};
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_ENABLE_OCXO.addParameter("ON"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_REF_MODE.addParameter("NORM"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_RF.addParameter("ON"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("OPEN"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_FREQ.addParameter(String.format("%.0f", (config.frequency + 8e6))));
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.getGainCommand().addParameter("0"));
			// The DC filter is selected for detection, and the finally block puts the queried
			// filter back.
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_SELECT_FPGA_FILTER.addParameter("DC"));
			sleepMs(100);
			int N = 64 * 1024;
			int div = 1;
			final double[][][] timeData = readTimeSamples(N, div, 2);
			if (checkStopMeasurement(false)) return;
			// getPulsedParameters returns the duty cycle at index 0 and the pulse rate at index 1;
			// the two channels' results are averaged.
			double[] parameters = Helper.getPulsedParameters(timeData[0], div, vpp, true);
			config.apn.sig.dc = parameters[0];
			config.apn.sig.plsRt = parameters[1];

			parameters = Helper.getPulsedParameters(timeData[1], div, vpp, true);
			config.apn.sig.dc = (config.apn.sig.dc + parameters[0])/2; 
			config.apn.sig.plsRt = (config.apn.sig.plsRt + parameters[1])/2;

			Log.d("PULSED performBeatRead   (N="+N+" / Div="+div+") DutyCycle="+config.apn.sig.dc+" Pulse rate="+config.apn.sig.plsRt);

			// A NaN rate means no pulse edges were found, so the capture is repeated over a longer
			// span: 4096 samples with divider 128 at a +62.5 kHz offset.
			if (Double.isNaN(config.apn.sig.plsRt)) {
				N /= 16;
				div *= 128;
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f",  (config.frequency + 62.5e3))));

				sleepMs(100);

				final double[][][] timeDataTmp = readTimeSamples(N, div, 2);
				if (checkStopMeasurement(false)) return;
				parameters = Helper.getPulsedParameters(timeDataTmp[0], div, vpp, true);
				config.apn.sig.dc = parameters[0];
				config.apn.sig.plsRt = parameters[1];

				parameters = Helper.getPulsedParameters(timeDataTmp[1], div, vpp, true);
				config.apn.sig.dc = (config.apn.sig.dc + parameters[0])/2; 
				config.apn.sig.plsRt = (config.apn.sig.plsRt + parameters[1])/2;

				Log.d("PULSED performBeatRead   (N="+N+" / Div="+div+") DutyCycle="+config.apn.sig.dc+" Pulse rate="+config.apn.sig.plsRt);
			}
			// Leaves the device at a +200 kHz offset before showing the pulsed waveform.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", (config.frequency + 200e3))));
			displayPulsedSignal();
			ConfigManager.printRawMessage(String.format(
					"Detected Pulse Rate: %.3fkHz, Duty Cycle: %.1f%%, Pulse Width: %s",
					config.apn.sig.plsRt / 1e3, config.apn.sig.dc*100,
					UnitConverter.val2Str(config.bitLength, 3, "s")));
			// kphi stays at {0,0} in this method, so the logged values are always zero.
			Log.d("Detected Pulse Rate: %s, Duty Cycle: %.1f%%, Pulse Width: %s, Kphi: %.3f/%.3f V",
					UnitConverter.freq2Str(config.apn.sig.plsRt),
					config.apn.sig.dc*100,
					UnitConverter.val2Str(config.bitLength, 5, "s"),
					kphi[0],kphi[1]);
			ConfigManager.refreshGui(GuiUpdate.FREQUENCY);

		} finally {
			// Runs even on a stop or an exception, and is followed by refreshing the pulsed
			// parameters and initialising again from the config.
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_SELECT_FPGA_FILTER.addParameter(originalFilter));
			AdditiveManager.updatePulsedParameters();
			Initializer.initAdditivePhaseNoise(ConfigManager.getConfig());
		}
	}

	/**
	 * Chooses a power-of-two divider up to 1024 and a power-of-two sample count of at least 1024
	 * to cover the pulse train, then plots both channels at ±1 V and waits 1 s.
	 */
	private void displayPulsedSignal() {
		Config config = ConfigManager.getConfig();

		int N = 64;
		int div = 1;
		double fs = ConnectionHandler.getCurrentDevice().getBaseSamplingRate();

		// The on-time is dc/plsRt, so 200 samples in it need 200·plsRt/dc samples per second: 1
		// kHz at a duty cycle of 0.1 gives 2 MHz. With a 64 MHz base rate the divider doubles to
		// 32, where 2 MHz is no longer above the target.
		final double desiredFs = 200.0 * config.apn.sig.plsRt / config.apn.sig.dc;
		while (div < 1024 && fs / (div) > desiredFs) div *= 2;

		// capture about 6 pulse periods with about 200 samples per pulse-on time
		final double timeTotal = 6 / config.apn.sig.plsRt;

		// Continuing that example, 6 ms at 2 MHz is 12000 samples, rounded up to 16384; the count
		// has a floor of 1024 and no upper bound.
		int Ntot = (int) (timeTotal * fs / (div));
		while (N < Ntot) N *= 2;
		if (N < 1024) N = 1024;

		// Both channels are captured, since the two plotted traces use indices 0 and 1.
		final double[][][] data = readTimeSamples(N, div, 2);
		if (checkStopMeasurement(false)) return;

		APAxes axes = new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null);
		ConfigManager.setTimeTrace(data[0], axes, -1, 1, 1, false);
		ConfigManager.setTimeTrace(data[1], axes, -1, 1, 2, false);
		sleepMs(1000);
	}
}
