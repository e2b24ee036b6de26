/*
 * Runs a two-board noise-floor measurement and the support steps around it. It finds the signal
 * frequency and beat power, derives sampling settings, computes loop-filter resistors and a
 * capacitor stage from the reference sensitivity, and drives each board into a quadrature lock
 * with helper voltages. The measurement then reads FFT traces and hands them to the plots.
 * performLock_20G repeats getLockParameter20G and lockInAPPH20G, which hands the work to one of
 * three CW lock routines. These routines share checklock, checkQuadrature and getTune, which read
 * device samples and refresh the GUI. State is shared through static fields (timeAxis,
 * CurrentStatus, Locking's loop values), instance fields such as DELTAV and BEATA/BEATB, and
 * ConfigManager.
 */
package dorrito.apph.meas.measurements.noisefloor;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.Plotting;
import dorrito.apph.gui.Gui;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.meas.measurements.beat.BeatRead;
import dorrito.apph.meas.measurements.lock.Locking;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.cm.log.Level;
import dorrito.cm.log.Logger;
import dorrito.apph.conn.ConnectionManager;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.jfree.data.Range;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.conn.APDevice.ReferenceMode;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.data.TuneSensitivityManager;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.config.Reference;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.data.spur.SpurDetector;
import static dorrito.apph.conn.ConnectionManager.Board.A;
import static dorrito.apph.conn.ConnectionManager.Board.B;
import static dorrito.apph.conn.ConnectionManager.Board.BOTH;

/**
 * Noisefloor measurement. A quadrature lock is established using the loop resistances of the lock parameters.
 */
public class NoisefloorMeasurement extends Measurement {
	
	public static final boolean NOISEFLOOR_MEASUREMENT = false;

	/**
	 * Held false, so getBeatA reads a second channel only when it plots and cross-correlation is
	 * enabled.
	 */
	protected static final boolean AD_BOARD_1B = false;

	/**
	 * Axis labels for the phase-noise traces, looked up once when the class is loaded, so a later
	 * language switch does not reach them.
	 */
	private static final String XLABEL = Lang.get(Lang.Str.PN_XLABEL);
	private static final String YLABEL = Lang.get(Lang.Str.PN_YLABEL);

	/**
	 * Time axis; the lock routine limits it to 32ms.
	 */
	private static APAxes timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), //
			Lang.get(Lang.Str.PN_TIME_YLABEL), //
			ISample.eUnit.s, // xUnit
			ISample.eUnit.V, // yUnit
			ISample.eScale.LIN, // xScale
			ISample.eScale.LIN, // yScale
			null, //
			null);

	/**
	 * Tune voltages read back from the device after a successful lock in performLock_20G;
	 * resetLoopParameter sets both to 0 before each lock run, so -100 survives only until the
	 * first run on this instance.
	 */
	protected double lockedVTuneA = -100;
	protected double lockedVTuneB = -100;

	protected boolean adjustgainneeded = true;
	/**
	 * Set by the CW lock routines when checkBWincreaseNeeded sees too large a swing after locking;
	 * performLock_20G then multiplies the next bandwidth by a further 1.5 and clears the flag.
	 */
	protected boolean increaseBWneeded = false;
	protected boolean lockedA = false;
	protected boolean lockedB = false;
	/**
	 * Voltage offset written by snaptofreq: the frequency difference left by snapping divided by
	 * the Hz-per-volt sensitivity; the lock routines add it to the 7.2 V tune centre.
	 */
	protected double DELTAV = 0;
	/**
	 * Series resistance that getLockParameter20G sets back to 100 on every call; it is subtracted
	 * from R1 before rounding and added back into the returned LockParam, so the total stays R1.
	 */
	double Rfilter = 100;

	double OFFSET_PPM = 2.0e-5;
    // Beat frequencies of board A and B, updated by checklock.
	double BEATA = 0;
	double BEATB = 0;
	/**
	 * Last beat power read on the quick CW path of fullSearch_20G_ATE; a new reading that differs
	 * from it by more than 0.1 triggers a fresh frequency search.
	 */
	double _power = -100.0;

	/**
	 * Holds a time stamp in ms, not an elapsed time; fullSearch_20G_ATE compares it with the
	 * current time against 5 s (CW) and 10 s (pulsed) windows to skip repeat searches.
	 */
	long _timeSinceLastSearch = System.currentTimeMillis();

	/**
	 * False after a CW search, which makes the next pulsed search run in full even inside the 10 s
	 * window.
	 */
	boolean lastSearchWasPulsed = false;

	/**
	 * Makes the first detected frequency count as new, so minimal settings and the f1..f5 history
	 * are set once even when config.frequency already matches the reading.
	 */
	boolean firstsearch = true;

	/**
	 * Latches the READY message in periodicFrequencyCheck so it is printed once while automatic
	 * search is off; the internal auto path clears it again.
	 */
	boolean autoDisabled = false;
	
	public NoisefloorMeasurement(MeasurementCommunication mComm) {
		super(mComm);
	}

	/**
	 * Checks that both boards still sit in lock during a continuous run. It sets gain to 10, reads
	 * one two-channel trace and calls a board locked when its smoothed peak-to-peak swing is under
	 * 0.2 V. The first loop pass only reads and the second evaluates and returns; a stop request
	 * seen after the read makes it return false. The earlier gain is sent back in the finally
	 * block with one decimal, even when an exception leaves the method.
	 */
	private boolean validateLockDuringContinuousMeasurement() {
		double[][][] result = null;
		boolean isAlocked, isBlocked;

		// get current gain setting (store)
		double currentGain = ConnectionHandler.getCurrentGain();

		try {

			// set gain to 10
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.getGainCommand().addParameter("10"));

			do {
				// evaluate once samples have been read
				if (result != null) {
					// Second argument to getExtremes; below 30 MHz it becomes 10 and both traces
					// are low-pass filtered first.
					int smooth = 1;

					if (ConfigManager.getConfig().frequency < 30000000) {
						result[0][1] = Helper.lowPass3Percent(result[0][1]);
						result[1][1] = Helper.lowPass3Percent(result[1][1]);
						smooth = 10;
					}

					// check for extremes (difference > 0.2 V)
					double[] extremes = Helper.getExtremes(result[0][1], smooth);
					// The code treats extremes[0] as the maximum and extremes[1] as the minimum:
					// 0.65 V and 0.50 V give a 0.15 V swing, which counts as locked.
					isAlocked = (extremes[0] - extremes[1] < 0.2);

					Log.w("check lock -> A " + isAlocked + " (ext: " + Arrays.toString(extremes) + ")");

					extremes = Helper.getExtremes(result[1][1], smooth);
					isBlocked = (extremes[0] - extremes[1] < 0.2);

					Log.w("check lock -> B " + isBlocked + " (ext: " + Arrays.toString(extremes) + ")");

					// Both boards must pass; a single board with a larger swing fails the whole
					// check.
					return (isAlocked && isBlocked);
				}

				// The stop test sits at the end of the do-while, so at least one read happens
				// before the method can give up.
				result = readTimeSamples(1024, 1024, 2);
			} while (!checkStopMeasurement(false));

			return false;

		} finally {
			// restore gain value
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH,
					SCPI.getGainCommand().addParameter(String.format("%.1f", currentGain)));
		}
	}

	/**
	 * Estimates board A's beat frequency from one time trace. It finds falling crossings of the
	 * mid level with 20 % hysteresis, stops counting when an edge spacing leaves 70–140 % of the
	 * previous spacing, and divides the span of accepted edges by their count to get a period.
	 * Returns -1 on a stop request, on a swing under 0.02 V or when no edge follows the first.
	 * With plot set it also fills the time-trace panes, clearing pane 2 when only one channel was
	 * read.
	 */
	private double getBeatA(int recordLength, int samplingRate, boolean plot, boolean lp10) {
		double[][][] result;
		int dataSets = 1;

		if (AD_BOARD_1B || (plot && ConfigManager.getConfig().getAdvMeasConfig().xCorr())) {
			dataSets = 2;
		}

		result = readTimeSamples(recordLength, samplingRate, dataSets);

		if (checkStopMeasurement(false)) {
			return -1;
		}

		// low pass filter if requested
		if (lp10) {
			result[0][1] = Helper.lowPass10Percent(result[0][1]);
			if (dataSets == 2) {
				result[1][1] = Helper.lowPass10Percent(result[1][1]);
			}
		}

		// plot if given
		if (plot) {
			// Trace length in seconds (record length times divider over the base sampling rate),
			// used as the x range of the plot.
			double readout_time = recordLength * samplingRate
					/ ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
			timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), //
					Lang.get(Lang.Str.PN_TIME_YLABEL), //
					ISample.eUnit.s, // xUnit
					ISample.eUnit.V, // yUnit
					ISample.eScale.LIN, // xScale
					ISample.eScale.LIN, // yScale
					new Range(0, readout_time), //
					null);
			// Pane 1 always shows channel 1; pane 2 shows channel 2 or is cleared when only one
			// data set was read.
			ConfigManager.setTimeTrace(result[0], timeAxis, -1, 1, 1, true);
			if (dataSets == 2) {
				ConfigManager.setTimeTrace(result[1], timeAxis, -1, 1, 2, true);
			} else {
				ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2, true);
			}
		}

		// find at least two edges
		double[] array = result[0][1];

		// check for extremes (difference > 0.02 V)
		double[] ext = Helper.getExtremes(array, 2);
		// A peak-to-peak value under 0.02 V is treated as no beat, so noise is never searched for
		// edges.
		if (ext[0] - ext[1] < 0.02) {
			return -1; // no oscillation
		}

		// Example: extremes 1.0 V and -0.2 V give threshold 0.4 V and swings of 0.24 V, so an edge
		// needs the signal above 0.64 V and then below 0.16 V.
		double threshold = (ext[0] + ext[1]) / 2.0;
		double plusSwing = 0.2 * (ext[0] - ext[1]);
		double minusSwing = 0.2 * (ext[0] - ext[1]);

		// The first edge is only a reference point; nFallingEdge counts edges after it, so it
		// equals the number of whole periods between firstEdgeIdx and lastEdgeIdx.
		int i = nextFallingEdge(array, 0, threshold, plusSwing, minusSwing);
		int firstEdgeIdx = i;
		int lastEdgeIdx = 0;
		// Starts at -1 before two edges are known; the ratio test waits for more than three
		// counted edges, by which time this holds a real index.
		int second_last_EdgeIdx = -1;
		int last_EdgeIdx = i;

		int nFallingEdge = 0;
		// Each pass jumps to the next edge; the loop ends when the scan runs past the array or an
		// edge spacing fails the ratio test.
		while (i < array.length) {
			i = nextFallingEdge(array, i, threshold, plusSwing, minusSwing);
			if (i >= array.length) {
				break;
			}
			// check for valid falling edge
			if (nFallingEdge > 3) {
				// get relative frequency
				double freqChange = (i - last_EdgeIdx) / ((double) (last_EdgeIdx - second_last_EdgeIdx));
				// current edge should not be smaller / bigger then 70 / 140
				// percent
				if (freqChange < 0.7 || freqChange > 1.4) {
					// Example: previous spacing 100 samples, new spacing 150 samples gives 1.5,
					// above 1.4, so counting stops and the period uses only the edges accepted so
					// far.
					break;
				}
			}

			lastEdgeIdx = i;
			nFallingEdge++;
			second_last_EdgeIdx = last_EdgeIdx;
			last_EdgeIdx = i;
		}

		if (nFallingEdge >= 1) {
			// Example: a first edge at index 0 and accepted edges at 100, 200 and 300 give n = 3
			// and a period of 300/3 = 100 samples; if one sample spans 16 ns the result is 1/(100
			// × 16 ns) = 625 kHz.
			double period = (lastEdgeIdx - firstEdgeIdx) / (double) nFallingEdge;
			double samplingInterval = samplingRate
					/ ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
			double freq = 1.0 / (period * samplingInterval);

			return freq;
		}

		return -1;
	}

	/**
	 * Returns the index of the next falling crossing: it first advances until a sample reaches
	 * threshold + plusSwing, then until a sample drops to threshold - minusSwing, and returns that
	 * index. The two-stage scan gives hysteresis, so noise hovering around the threshold does not
	 * produce extra edges. When either stage runs off the end the result is array.length, which
	 * callers compare against the array length.
	 */
	private int nextFallingEdge(double[] array, int iStart, double threshold, double plusSwing, double minusSwing) {
		double swing = plusSwing;
		int i = iStart;

		// skip values below threshold + plusSwing
		while (i < array.length && array[i] - threshold - swing < 0) {
			i++;
		}

		// skip values above threshold - minusSwing
		swing = minusSwing;
		while (i < array.length && array[i] - threshold + swing > 0) {
			i++;
		}

		return i;
	}

	/**
	 * In pulsed mode this returns the pulsed Kphi pair when it is valid, else it falls back to the
	 * CW beat read. That read returns beats as twice Kphi, or {-1, -1} when BOTH boards differ by
	 * more than 20 %.
	 */
	protected double[] performBeatRead(ConnectionManager.Board board, MeasurementSettings measSettings,
			boolean interpolate, int maxPick) throws IOException {

		// The pulse-detected flag is cleared first, so it ends true only when the pulsed branch
		// accepts its result. For CW with an external reference the board's tune voltage sits at
		// the range maximum during the reads and goes to mid-range afterwards; the doubling of N
		// and div is written into measSettings, so callers see the larger values. With an internal
		// reference the device frequency is moved 500 kHz up for one read and then set back to the
		// value read in step 1.
		double[] kphi;
		Config config = ConfigManager.getConfig();
		APDevice dev = ConnectionHandler.getCurrentDevice();

		// reset Sig Det
		ConfigManager.getConfig().setPulseDetected(false);

		// indicates active pulse modulation
		if (ConfigManager.getConfig().isPulsedEnabled()) {

			double[] pulseRatio = { 1, 1 };
			kphi = PULSED_performBeatRead(board, measSettings, interpolate, maxPick);
			ConfigManager.refreshGui(Config.GuiUpdate.PULSED_FORCED);

			// valid beat in pulse mode
			if (kphi[0] > 0.4e-3 && kphi[1] > 0.4e-3 && config.getSigDetConfig().dc < 1.01 ) {
				if (config.getSigDetConfig().dc >= 0.99) {
					config.getSigDetConfig().plsRt = 1e8;
				}
				ConfigManager.getConfig().setPulseDetected(true);

				// Each board receives half of its own value, sent with six decimals.
				double ref2= 0.5*kphi[0];
				// update Kphi for pulsed
				ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_ATE_PN_KPHI.addParameter(String.format("%.6f", ref2)));

				ref2= 0.5*kphi[1];
				ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_ATE_PN_KPHI.addParameter(String.format("%.6f", ref2)));

				return kphi;
			} else {
				// On rejection the duty cycle and pulse rate go back to 1.0 and 0 before execution
				// falls through to the CW read below.
				config.getSigDetConfig().dc = 1.0;
				config.getSigDetConfig().plsRt = 0;
				ConfigManager.refreshGui(Config.GuiUpdate.PULSED);
				Log.i("Invalid BEAT in PULSE  --> perform beat read in CW");
				ConfigManager.printRawMessage(String.format("Invalid Pulse Signal --> use CW mode"));
			}
			

		} 

		
		// continue in NON-pulsed domain, with different settings
		
		// 1. read CURRENT reference frequency
		String oldFreq = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_FREQ).asString();

		// These stay -1 only when the 5 s guard fires before the first read; a later guard hit
		// keeps the last, too small, beats.
		double beatA = -1, beatB = -1;

		double aMax = dev.getReference(ConnectionManager.Board.A).getReferenceTuneMax();
		double aMin = dev.getReference(ConnectionManager.Board.A).getReferenceTuneMin();

		// 2. check if board is EXTERNAL reference mode (based on 1. board)
		if (!dev.getReferenceMode(ConnectionManager.Board.A).isInternal()) {

			double aHold = aMax;

			// external reference
			ConnectionHandler.sendCommand(board, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", aHold)));

			// Each pass with a too-small beat doubles N and div. Once the measurement time exceeds
			// 5 s the PP measurements run once more and the loop ends with beats of -1.
			while (true) {
				// check for time to solve lock problems
				if (measSettings.getMeasurementTimeS() > 5.0) {
					// When the settings already exceed 5 s of measurement time, the PP measurement
					// runs once on each board with the enlarged N and div before the loop ends.
					getPPMeasurement(measSettings.N, measSettings.div, ConnectionManager.Board.A);
					getPPMeasurement(measSettings.N, measSettings.div, ConnectionManager.Board.B);
					break;
				}

				// get kphi
				kphi = BeatRead.getKphi(board, interpolate, config.frequency, measSettings.N, measSettings.div);
				beatA = 2.0 * kphi[0];
				beatB = 2.0 * kphi[1];

				// Board B's beat is tested only when B is requested. Example: beatA 0.03 doubles N
				// and div, e.g. 1024/16 to 2048/32, and the read repeats.
				if ((beatA < 0.05) || ((board.contains(ConnectionManager.Board.B) && (beatB < 0.05)))) {
					measSettings.N *= 2;
					measSettings.div *= 2;
				} else {
					break;
				}

			}

			// After the reads the tune voltage goes to the middle of board A's range, e.g. 7.5 V
			// for a 0 to 15 V range.
			aHold = 0.5 * (aMax + aMin);
			ConnectionHandler.sendCommand(board, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", aHold)));

		} else {
			// INTERNAL REFERENCE

			// measure BEAT at freq+500kHz, then restore freq
			String aFreq = String.format("%.0f", config.frequency + 500000.0d);
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(aFreq));
			// This read uses fixed N 4096 and div 4, independent of measSettings.
			kphi = BeatRead.getKphi(board, interpolate, config.frequency, 4096, 4);
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(oldFreq));
			beatA = 2.0 * kphi[0];
			beatB = 2.0 * kphi[1];

		}

		if (board == ConnectionManager.Board.BOTH) {
			// Example: beatA 1.0 and beatB 1.3 give 1.0 < 0.8 × 1.3 = 1.04, so both are reported
			// as -1; beatA between 0.8 and 1.2 times beatB passes.
			if((beatA < 0.8 * beatB) || (beatA > 1.2 * beatB)) {
				Log.w("performBeatRead: completed with UNEQUAL beats: KphiA=" + beatA / 2 + " KphiB=" + beatB / 2);
				return new double[] { -1, -1 };
			}
		}

		Log.d("performBeatRead: completed: KphiA=" + beatA / 2 + " KphiB=" + beatB / 2);
		return new double[] { beatA, beatB };

	}

	/**
	 * Plots board A's trace in an 800 × 600 window and blocks the calling thread until the confirm
	 * dialog is closed; the dialog's answer is not used.
	 */
	private void plotAndBlock(double[][] boardA) {

		Plotting.plotInWindow(800, 600, boardA, "first measurement", Color.blue);		
		JOptionPane.showConfirmDialog(Gui.gui, "ready to proceed?");
	}

	/**
	 * Computes a quadrature-loop filter for one board: kd = 2π·sens, GKv = kd·kdUncenter/2, a loop
	 * bandwidth bwPLL, then a search over capacitor stages 4 down to 1 for R1 = GKv/(fn²·C) and R2
	 * = 2ζ/(fn·C) until both fall in range. With dif false the bandwidth is chosen here from
	 * reference mode, frequency and board generation; with dif true the argument is used. Returns
	 * null when the capacitor list query answers nothing. It writes the final bandwidth fn/6.28
	 * into the config and refreshes the GUI config.
	 */
	private LockParam getLockParameter20G(double sens, double kdUncenter, double bwPLL, double damp, boolean dif) {
		double IMAXANALOG = 1.0;
		double fref = 1.0;
		double RMAX = 100000.0;
		double r1 = 0.0, r2 = 0.0;
		Config config=ConfigManager.getConfig();
		APDevice dev = ConnectionHandler.getCurrentDevice();

		// get Kd
		double kd = IMAXANALOG * sens * 2.0 * Math.PI;

		// loop gain
		double halfKd = kdUncenter / 2.0;
		// Example: sens 100 gives kd ≈ 628.3; kdUncenter 1.0 gives halfKd 0.5 and GKv ≈ 314.2.
		double GKv = halfKd * kd;

		// load capacity array
		String[] c_strings;
		double cab[];
		// Newer firmware reports the capacitor values as a comma-separated list; older devices use
		// the array from the analog-board description. A non-numeric list entry throws
		// NumberFormatException out of this method.
		if (APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.92")) {
			String txt = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_LOOPC_LIST).asString();

			if (txt == null) {
				Logger.log(Level.WARNING, "Can't lock parameter because %s returned nothing",
						new Object[] { SCPI.QRY_LOOPC_LIST.getCommand() });
				return null;
			}

			c_strings = txt.split(",");
			cab = new double[c_strings.length];
			for (int n = 0; n < c_strings.length; n++) {
				cab[n] = Double.parseDouble(c_strings[n]);
			}

		} else {
			cab = ConnectionHandler.getCurrentDevice().getAnalogBoard().getCArray();
		}
		
		double cabP[] = { 
				1.2,
				1.2, 
				1.2, 
				1.2};

		double zetaFactor = 0.7;
		double beatEnd = 0.0;
		double fn = 0.0;
		double r2t = 0.0;
		// The search starts at stage 4 and indexes cab[currentStage - 1], so the capacitor list
		// needs at least four entries.
		int currentStage = 4;
		Rfilter= 100;

		// With dif false the incoming bwPLL is discarded and recomputed below; with dif true it is
		// kept, apart from the manual override and the 0.25..500 clamp further down.
		if (!dif) {
			// Starts from sqrt(kd/30); with an external reference a result under 1 is set to 0.5.
			bwPLL = Math.sqrt(kd / 30.0);
			Log.i("getLockParameter20G: " + dev.getReferenceMode(ConnectionManager.Board.A));

			if(dev.getReferenceMode(ConnectionManager.Board.A)==APDevice.ReferenceMode.EXTERNAL && bwPLL < 1.0) {
				bwPLL = 0.5;
			}
			
			// Later frequency tests override earlier ones, so the lowest matching band wins.
			// Example at 100 MHz: older boards end at 40, 3C-or-newer boards at 10.
			if(dev.getReferenceMode(ConnectionManager.Board.A)==APDevice.ReferenceMode.INTERNAL_STANDARD) {
				bwPLL = 100.0;
				
				if ( config.frequency  < 5e9) {
					bwPLL = 50.0;
				}
				if ( config.frequency < 2e8) {
					bwPLL = 40.0;
				}
				if ( config.frequency < 5e7)  { // 50 MHz
					bwPLL = 5.0;
				}
			
				if(ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3C)) {
					
					bwPLL = 40.0;
					
					if ( config.frequency  < 5e9) {
						bwPLL = 20.0;
					}
					if ( config.frequency < 1.3e9) {
						bwPLL = 10.0;
					}
				
					if ( config.frequency < 5e7)  { // 50 MHz
						bwPLL = 5.0;
					}
				}
			}
			// Low-noise reference: 5, or 15 when pulsed mode is enabled, but any frequency below 2
			// GHz puts it back to 5, and below 20 MHz it becomes 1.
			if(dev.getReferenceMode(ConnectionManager.Board.A)==APDevice.ReferenceMode.INTERNAL_LOWNOISE) {
				bwPLL = 5.0;
				
				if ( config.isPulsedEnabled()) {
					bwPLL = 15.0;
				}
				
				if ( config.frequency  < 2e9) {
					bwPLL = 5.0;
				}
				if ( config.frequency < 2e8) {
					bwPLL = 5.0;
				}
				if ( config.frequency < 2e7)  { // 20MHz
					bwPLL = 1.0;
				}
			}
			
			// On 3C-or-newer analog boards this overrides every mode choice above: sqrt(GKv/30),
			// with values under 1 set to 0.5 and a cap of 15; for a detected pulse
			// sqrt(GKv/9.4e-6/1500)/6.28 capped at 50. Example: GKv 314.2 gives sqrt(10.47) ≈
			// 3.24.
			if(ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3C)) {
				bwPLL =  Math.sqrt(GKv/30.0);
				
				if(bwPLL <1.0) {
					bwPLL=0.5;
				}
				if(bwPLL>15) {
					bwPLL = 15.0;
				}
				
				if ( config.isPulsedEnabled() && config.isPulseDetected()) {
					bwPLL = Math.sqrt(((GKv/9.4e-6)/1500))/6.28;
					if(bwPLL>50) {
						bwPLL = 50.0;
					}
				}
				
			}
		}

		// Damping ends at 0.7 in every case except a detected pulse on boards older than 3C, where
		// it is 3.
		if(dev.getReferenceMode(ConnectionManager.Board.A).isExternal() ) {
			zetaFactor=0.7;
		}
		
		if(dev.getReferenceMode(ConnectionManager.Board.A)==APDevice.ReferenceMode.INTERNAL_LOWNOISE) {
			fref =1.0;
			zetaFactor=0.7;
			
			if(config.frequency>1e9) {
				zetaFactor=0.7;
			}
			
		}
		
		if(config.isPulsedEnabled() && config.isPulseDetected()) {
			zetaFactor=3.;
			if(ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3C)) {
				zetaFactor = 0.7;
			}
				
		}

		int sizeCab = 4;
		
		// Manual mode takes the bandwidth from the config; auto mode writes the computed value
		// there so the GUI shows it. The clamp below keeps the result in 0.25..500.
		if (!ConfigManager.getConfig().getAdvMeasConfig().autoPLL ) {
			bwPLL = config.getAdvMeasConfig().bwPLL;
		} else {
			config.getAdvMeasConfig().bwPLL = bwPLL;
		}
		
		if(bwPLL>500) {
			bwPLL = 500.0;
		}
		if(bwPLL<0.25) {
			bwPLL = 0.25;
		}
		
		// For a pulsed second board no filter is searched: fixed values of 10, stage 4 and omega
		// 6.28·bwPLL are returned.
		if(dif && config.isPulsedEnabled() && config.isPulseDetected()) {
			return new LockParam(10, 10, 10, sizeCab, bwPLL*6.28);
		}

		// loop until a valid LF is found
		boolean validLFfound = false;
		// fn is angular (6.28·bwPLL·damp); the log lines divide by 6.3 to show it in Hz.
		fn=6.28*bwPLL*damp;
		Log.i("getLockParameter20G: Find Filter for   sens=" + sens + "" + " Kd=" + halfKd + " fn="+(fn/6.3)+" Zeta=" + zetaFactor);
		double Q = zetaFactor;

		while (!validLFfound && currentStage > 0) {

			// c is the stage capacitance divided by fref, which is 1 here.
			double c = cab[(currentStage - 1)] / fref;
			
			// calculate loop filter
			Q = zetaFactor;

			// Worked pass with cab 1e-6, GKv 314.2 and fn 31.4: R1 = 314.2/986/1e-6 ≈ 318,700
			// exceeds RMAX, so fn grows by sqrt(3.187) to ≈ 56.05 and R1 becomes 100,000; R2 =
			// 2·0.7/56.05/1e-6 ≈ 24,980, and the stage is valid.
			r1 = GKv / (fn) / (fn) / c;

			// R1 scales with 1/fn², so multiplying fn by sqrt(R1/RMAX) brings R1 exactly to RMAX;
			// R2 scales with 1/fn, so an R2 above RMAX is fixed by multiplying fn by R2/RMAX.
			if (r1 > RMAX) {
				fn = fn * Math.sqrt(r1 / RMAX);
				r1 = GKv / (fn) / (fn) / c;

				r2t = 2 * Q / fn / c;
				
				if (r2t > RMAX) {
					fn = fn * r2t / RMAX;
					r1 = GKv / (fn) / (fn) / c;
					Log.i("r1 & r2 > RMAX-->   sens=" + sens + "" + " Kd=" + halfKd + " fn="+(fn/6.3)+" Zeta=" + zetaFactor);
				}
				Log.i("r1>RMAX-->   sens=" + sens + "" + " Kd=" + halfKd + " fn="+(fn/6.3)+" Zeta=" + zetaFactor);
			}
				
			r2 = 2 * Q / fn / c;

			// An R2 between 100 k and 200 k is pulled down to RMAX by raising fn; if that leaves
			// R1 between 400 and 800, fn is lowered again until R1 is 800.
			if(r2>100000 && r2<200000) {
				fn = fn * r2 / RMAX;
				r1 = GKv / (fn) / (fn) / c;
				
				if(r1<800 && r1>400) {
					fn = fn * Math.sqrt(r1 / 800);
					r1 = GKv / (fn) / (fn) / c;
				}
				
				r2 = 2 * Q / fn / c;
				Log.i("r2>RMAX-->   sens=" + sens + "" + " Kd=" + halfKd + " fn="+(fn/6.3)+" Zeta=" + zetaFactor);
			}
			
			// R2 values between 200 and 400 are raised to 400 so they pass the > 300 test below.
			if(r2>200&& r2<400) {
				r2=400;
			}
			
			// damp shapes only the first fn; a rejected stage restarts from 6.28·bwPLL without it.
			damp = 1.0;
			
			// Valid when 500 < R1 ≤ RMAX and 300 < R2 ≤ RMAX; the 0.1 margin absorbs rounding from
			// the fn rescaling above.
			if(r1 > 500 && r1 <= RMAX+0.1 && r2 > 300 && r2 <= RMAX+0.1) {
				Log.i("getLockParameter20G: VALID LF: C=" + c + "  und R1=" + r1 + "  und R2=" + r2+" z="+(r2*cab[currentStage-1]*fn/2));
				 validLFfound = true;
			}else {
				Log.i("getLockParameter20G: INVALID LF: C=" + c + "  und R1=" + r1 + "  und R2=" + r2+" z="+(r2*cab[currentStage-1]*fn/2));
				 fn = 6.28 * bwPLL*damp;
				 // Each rejected stage moves to the next lower index, so at most four stages are
				 // tried.
				 currentStage--;
			}
			
		}

		// check if no loop filter was found
		if (currentStage == 0) {
			// No stage fit: stage 1 is used with the last R1 and R2; if R1 was under 400 it is
			// replaced by the rounded value of 250, and fn and R2 are recomputed from it.
			currentStage = 1;
			
			if(r1<400) {
				fn = fn / 293 * r1;
				r1 = LockParam.roundResistance(250);

				fn = Math.sqrt(GKv/(r1)/cab[currentStage-1]);
				
				r2 = 2*Q/(fn)/cab[currentStage-1];
				
				r2 = LockParam.roundResistance(r2);
			}
		
			Log.w("WARNING: NO FILTER FOUND. Using last LOOP FILTER QUAD sens=" + sens + " fact=" + damp + " fn="+(fn/6.3)+" C=" + currentStage
					+ "  und R1=" + r1 + "  und R2=" + r2+" z="+(r2*cab[currentStage-1]*fn/2));
			
		}
		
		// R1 is rounded after Rfilter is removed, and fn is then recomputed from the rounded R1 +
		// Rfilter so it matches the resistance actually set.
		double r2s = LockParam.roundResistance(r2);
		r1 = LockParam.roundResistance(r1 - Rfilter);
		
		fref= 1.0;
		
		// Example: if rounding leaves R1 + Rfilter at 100,000 with C 1e-6 and GKv 314.2, fn stays
		// ≈ 56.05, about 8.9 Hz.
		fn = Math.sqrt((GKv / (r1+ Rfilter)) / (cab[(currentStage - 1)] / fref));
		
		Log.i("getLockParameter20G: ---> USE LOOP FILTER (sens=" + sens + " Kd=" + halfKd + " fn="+(fn/6.3)+"): C=" + currentStage
				+ " / R1=" + r1 + " / R2=" + r2s + " ZETA=" + (r2s*cab[currentStage-1]*fn/2));
		
		// The final bandwidth in Hz is stored even in manual mode, so the next call with autoPLL
		// off starts from it.
		ConfigManager.getConfig().getAdvMeasConfig().bwPLL=(fn/6.28);
		ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
		// The first and third values both carry R1 with Rfilter added back; performLock_20G reads
		// r1, r2, cN and omega.
		return new LockParam(r1+Rfilter, r2s, r1+Rfilter, currentStage, fn);
	}

	/**
	 * Clears the loop values shared through Locking's static fields and this instance's locked
	 * tune voltages before a new lock run.
	 */
	private void resetLoopParameter() {
		lockedVTuneB = 0.0;
		lockedVTuneA = 0.0;
		Locking.loopZetaB = 0;
		Locking.loopZetaA = 0;
		Locking.loopFnB = 0;
		Locking.loopFnA = 0;

	}


	/**
	 * Locks the requested boards in up to 3 attempts (5 for a detected pulse). Each attempt
	 * computes A's filter, computes B's at A's bandwidth, aligns their capacitor stages and calls
	 * lockInAPPH20G. After a failure the bandwidth is widened and passed with dif true, so it is
	 * used as given. On success the loop fn and damping of each locked board go to Locking and its
	 * tune voltage is read back; after the last failure the parent measurement is stopped. A stop
	 * request returns false at once.
	 */
	@SuppressWarnings("static-access")
	private boolean performLock_20G(Board board, double beatsA, double beatsB)
			throws IOException {
		boolean lockA = false;
		boolean lockB = false;
		int lockCounter = 0;
		int lockRetry = 0;
		resetLoopParameter();
		lockA = board.contains(Board.A);
		lockB = board.contains(Board.B);

		ConfigManager.refreshConfig(GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();
		// Matters only once lockIncreasedBW is true; the first attempt lets getLockParameter20G
		// choose its own bandwidth.
		double bwPLL = 0.5;
		// if lock chanel 1 and chan 2, check if  beatA=~beatB
		if (board == Board.BOTH && (beatsA / beatsB > 1.2 || beatsA / beatsB < 0.8))
			Log.w("ERROR: Beats on Ch2 unequal!!  Try anyways..");

		LockParam p1 = null;
		LockParam p2 = null;
		boolean lockIncreasedBW = false;

		boolean lock = false;
		double loopSpeedDec = 1;
		int maxLocks = 3;
		if (config.isPulsedEnabled() && config.isPulseDetected())
			maxLocks = 5;
		// lock is set only by lockInAPPH20G; the counter bounds the number of attempts.
		while (!lock && lockCounter < maxLocks) {
			lockCounter++;
			p1 = getLockParameter20G( config.getAdvMeasConfig().getSens(Board.A), beatsA, bwPLL, loopSpeedDec,  lockIncreasedBW  );

			// B gets A's bandwidth in Hz (omega/2π) with dif true so both loops aim at the same
			// speed; with only A requested, p2 is the same object as p1.
			if (lockB)
				p2 = getLockParameter20G(  config.getAdvMeasConfig().getSens(Board.B), beatsB, p1.omega / (2 * Math.PI), 1,  true );
			else
				p2 = p1;

			// If B's omega differs from A's by more than 10 %, both are recomputed from board B's
			// sensitivity and beats: p1 from p2's bandwidth, then p2 from the new p1.
			if (Math.abs(p1.omega - p2.omega) / p1.omega > 0.1) {

				p1 = getLockParameter20G( config.getAdvMeasConfig().getSens(Board.B), beatsB, p2.omega / (2 * Math.PI), 1,  true);
				p2 = getLockParameter20G(  config.getAdvMeasConfig().getSens(Board.B), beatsB, p1.omega / (2 * Math.PI), 1,  true);

			}

			// A's loop frequency in Hz.
			double fn = p1.omega / (2 * Math.PI);
			// raise the loop frequency by 10% until both channels use the same divider
			while (p1.cN != p2.cN) {
				// Example: A on stage 3 and B on stage 4 at 20 Hz: A is recomputed at 22 Hz, B
				// follows A's new bandwidth, and this repeats until both cN values match.
				fn = p1.omega / (2 * Math.PI) * 1.1;
				p1 = getLockParameter20G(  config.getAdvMeasConfig().getSens(Board.A), beatsA, fn, loopSpeedDec,  true);
				p2 = getLockParameter20G( config.getAdvMeasConfig().getSens(Board.B), beatsB, p1.omega / (2 * Math.PI), 1,  true);
			}

			// For a detected pulse the device's automatic loop setting is switched off and it
			// receives A's bandwidth in whole Hz (omega/2π).
			if (config.isPulsedEnabled() && config.isPulseDetected()) {
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LOOP_AUTO.addParameter("0"));
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LOOP_BW.addParameter( String.format("%.0f", .5 * p1.omega / Math.PI)));
			}

			ConfigManager.printRawMessage( String.format("PLL CH1: " + p1));
			if (lockB)
				ConfigManager.printRawMessage( String.format("PLL CH2: " + p2));
			
			ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP,
					board, p1.cN, p1.r1, p1.r2, p1.omega / (2 * Math.PI));

			if (checkStopMeasurement(false))
				return false;

			// From the second attempt on, a loop frequency that is not positive or exceeds board
			// A's sensitivity value is reported as a loop calculation error; the attempt still
			// runs.
			if (lockA)
				if (lockRetry != 0
						&& (p1.omega / (2 * Math.PI) <= 0 || p1.omega / (2 * Math.PI) > config.getAdvMeasConfig().getSens(Board.A))) {

					// TODO take lowest current value as wortst case
					ConfigManager.printMessage(
							eStat.ERR_CALCULATE_LOOP, Board.A);

				}
			
			
			
			long tStart = System.currentTimeMillis();
			ConfigManager.printMessage(eStat.START_LOCK_HELPER, board);
			// The last attempt passes true, which each CW routine uses to skip its post-lock
			// stability check, so a marginal lock is accepted then.
			lock = lockInAPPH20G(board, p1, p2, beatsA, beatsB, lockCounter == maxLocks);
			ConfigManager.printRawMessage(String.format("--> Time elapsed for lock only: %.3fs", (System.currentTimeMillis() - (double)tStart) / 1000.0 ) );
			
			if (lock)
				ConfigManager.printMessage(eStat.DONE_LOCK_HELPER, board, (System.currentTimeMillis() - (double)tStart) / 1000.0);
			if (checkStopMeasurement(false))
				return false;
			if (!lock) {
				
				Log.w("#" + lockCounter + "  ERROR: no lock, increasing BW!!");
				ConfigManager.printMessage(eStat.ERR_LOCK_HELPER, board, (System.currentTimeMillis() - (double)tStart) / 1000.0);
				lockIncreasedBW = true;
				// Example: config bandwidth 3 Hz gives 4.5, doubled to 9 because it is under 6,
				// then 13.5 if the last lock asked for more bandwidth; the cap is 500.
				bwPLL = 1.5 * config.getAdvMeasConfig().bwPLL;
				if (bwPLL < 6)
					bwPLL *= 2;

				if (increaseBWneeded)
					bwPLL *= 1.5;
				if (bwPLL > 500)			//max BW is hardcoded to 500
					bwPLL = 500;
				
				// loopSpeedDec returns to 1 and lockRetry marks the following attempts as retries
				// for the range check above.
				loopSpeedDec = 1;
				lockRetry = 1;
				increaseBWneeded = false;
			}
		}

		// After every attempt fails, the parent measurement is stopped before the error is
		// reported, so callers get false and a stopped run.
		if (!lock) {
			parent.stopMeasurement();
			ConfigManager.printMessage(eStat.ERR_LOCK_PROCESS, Board.BOTH);
			return false;
		}

		Log.i("#" + lockCounter + "  finished locking: " + lock);

		if (lockA) {

			Locking.loopFnA = p1.omega / (2 * Math.PI);
			// Damping ζ = R2·C·ω/2 from the parameters actually used; a detected pulse reports 0.7
			// instead.
			Locking.loopZetaA = (p1.r2) * (p1.getC()) * p1.omega / 2;
			
			if (config.isPulsedEnabled() && config.isPulseDetected())
				Locking.loopZetaA = 0.7;
			
			// The VTUNE query answers for the selected analog board, so the board is selected
			// first; an empty or non-numeric answer keeps the earlier value, 0 after
			// resetLoopParameter.
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
			String strVTuneA = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asString();
			
			try {
				if (strVTuneA != null && !strVTuneA.isEmpty()){
					lockedVTuneA = Double.parseDouble(strVTuneA);
				}
			}  catch (NumberFormatException e) {}
		}

		if (lockB) {

			Locking.loopFnB = p2.omega / (2 * Math.PI);
			Locking.loopZetaB = (p2.r2) * (p2.getC()) * p2.omega / 2;
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
			String strVTuneB = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asString();
			try {
				if (strVTuneB != null && !strVTuneB.isEmpty()){
					lockedVTuneB = Double.parseDouble(strVTuneB);
				}
			}  catch (NumberFormatException e) {}
			
		}

		return true;
	}
	
	
	/**
	 * Reads both tune voltages through updateDUTInfoTab, so each call also appends a point to the
	 * 30 s history and refreshes the frequency display.
	 */
	private double[] getTune(){
		return updateDUTInfoTab();
	}
	
	/**
	 * Helper ground level: 2.5 V for either channel; the channel argument is not consulted.
	 */
	private double getGND(int channel){
		return 2.5;
	}
	
	
	/**
	 * True when the two boards' tune voltages are less than 5 V apart, e.g. 7.0 and 11.9 V pass
	 * while 7.0 and 12.1 V fail; it reads fresh voltages on every call.
	 */
	private boolean checkTuneValid(){
		double[] gnd = new double[]{0, 0};

		double[] tune = getTune();
		return 	 ((Math.abs(tune[0] - tune[1]) < 5)) ? true :false ;			// tune values of both channels must be close to each other
	}

	/**
	 * Picks the lock procedure. With a detected pulse the device locks by itself: a trigger
	 * starts, averaging is awaited and the error queue is polled; a reply beginning with 0, counts
	 * as success and the device's loop bandwidth becomes omega of both parameter sets. Without a
	 * pulse, 3C-or-newer analog boards use Nov19_CW_lockAPPH20G for the low-noise reference and
	 * Analog3C_CW_lockAPPH20G otherwise, while older boards use CW_lockAPPH20G.
	 */
	private boolean lockInAPPH20G(Board board, LockParam p1, LockParam p2, double beatsA, double beatsB, boolean isLastLock )
			throws IOException {
		Config config = ConfigManager.getConfig();
		if (config.isPulsedEnabled() && config.isPulseDetected()) {
			Log.i("Before INIT: SYST:ERR:ALL? --> " + ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL).asString());
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TRIG_INIT);
			String result = null;
			do {
				// Each pass waits for averaging with the argument ALL,1000 and then reads the
				// whole error queue with a 2 s timeout.
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_CALC_WAIT_AVER.addParameter("ALL,1000"));
				result = ConnectionHandler.sendQuery(Board.NONE,SCPI.QRY_ERR_ALL.setTimeout(2000)).asString();
				Log.i("After INIT: SYST:ERR:ALL? --> " + result);
				
				if (checkStopMeasurement(false)){
					ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ABORT);
					return false;
				}
			} while (result == null || result.startsWith("-393416,"));

			if (result.startsWith("0,")) {
				String strLoopBW = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_PN_LOOPBW).asString();
				
				try {
					// An unparsable bandwidth leaves omega unchanged, and the lock is still
					// reported as successful.
					p1.omega =Double.parseDouble(strLoopBW) * 6.28;
					p2.omega = p1.omega;
					ConfigManager.printRawMessage( String.format("ATE PLL CH1/2: " + p1));
					
				} catch (Exception e) {}
			
				return true;
			}
			return false;

		} else { // not pulsed:
			if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3C)) {
				if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A) == ReferenceMode.INTERNAL_LOWNOISE) {
					return Nov19_CW_lockAPPH20G(board, p1, p2, beatsA, beatsB, isLastLock );
				} else
					return Analog3C_CW_lockAPPH20G(board, p1, p2, beatsA, beatsB, isLastLock );
			} else
				return CW_lockAPPH20G(board, p1, p2, beatsA, beatsB, isLastLock );
		}
	}

	/**
	 * Process-wide status shared through static fields. minimal holds the sampling settings from
	 * getMinimalSettings, refreshed after each new frequency, and is read by the
	 * external-reference wait of the lock routines and by checkbeat_external.
	 * periodicFrequencyCheck sets internal back to true on the internal path, which also arms
	 * device initialisation.
	 */
	public static class CurrentStatus {
		
		public static boolean validF = false;
		public static boolean validP = false;
		public static boolean validA = false;
		public static double freq = 0.0;
		public static double power = 0.0;
		public static MeasurementSettings minimal = new MeasurementSettings();
		public static double attvalue = 0.0;
		public static boolean internal = true;
		public static boolean locked = false;
		public static int Nr = 0;
	}


	/**
	 * Quadrature lock for analog boards older than 3C. Each board starts in QUAD; a board not
	 * already locked with its tune voltage inside (VtuneMin, VvvcoRangeMax2) goes to HELP, where a
	 * helper voltage beside the 2.5 V ground pushes its tune voltage. The loop tests lock near the
	 * tune centre, gives locked boards their loop R1, verifies quadrature for both and steps the
	 * helper voltages when a tune voltage leaves the range, until both lock or Timeout passes.
	 * Returns true only without a false lock and, above 9.9 MHz, with a steady lock unless
	 * ignoreBW.
	 */
	private boolean CW_lockAPPH20G(ConnectionManager.Board boards, LockParam lpA, LockParam lpB, double crossA, double crossB, boolean ignoreBW) throws IOException {

		Config config = ConfigManager.getConfig();

		APDevice device = ConnectionHandler.getCurrentDevice();

		boolean lockB = boards.contains(ConnectionManager.Board.B);

		double VgndA = getGND(0);
		double VgndB = getGND(1);
		double freq = config.frequency;

		double crossAA = crossA;
		double crossBB = crossB;

		// Amplitudes under 0.6 are raised for the helper window only; checklock still receives the
		// raw crossA and crossB. Example: crossA 1.0 gives helper levels of 2.75 and 2.25 V.
		if (crossA < 0.6) {
			crossAA = 0.6;
		}
		if (crossB < 0.6) {
			crossBB = 0.6;
		}

		double PeakSearchUPA = 0.0, PeakSearchDOWNA = 0.0, PeakSearchUPB = 0.0, PeakSearchDOWNB = 0.0;
		PeakSearchUPA = VgndA + crossAA / 4;
		PeakSearchDOWNA = VgndA - crossAA / 4;
		PeakSearchUPB = VgndB + crossBB / 4;
		PeakSearchDOWNB = VgndB - crossBB / 4;

		// Example: a range maximum of 15 V gives an upper tune limit of 13.75 V and a lower limit
		// of 1.5 V; the tune centre is 7.2 V plus DELTAV.
		double VvvcoRangeMax2 = 0.95 * device.getReference(ConnectionManager.Board.A).getReferenceTuneMax() - 0.5;
		double VtuneMin = 0.1 * device.getReference(ConnectionManager.Board.A).getReferenceTuneMax();
		double Vcenter = 7.2 + DELTAV;
		double delta = 2.0;

		Log.i("-------------------------------->  CW_lockAPPH20G  ------------------------------------------------------");
		Log.i("CW_lockAPPH20G: START VgndA : " + VgndA + " VgndB : " + VgndB + " Vcenter : " + Vcenter + " Vmax : " + VvvcoRangeMax2);


		boolean lowsensA = ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS;

		boolean ext = device.getReferenceMode(ConnectionManager.Board.A).isExternal();

		boolean lownoiseA = ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_LOWNOISE;

		/*
		 *  HIGH SENSITIVE reference
		 */

		if (lowsensA) {
			// lowsensA is true for the INTERNAL_HIGHSENS reference: limits 0.05 V to 65 % of the
			// maximum, centre 1.4 V, tolerance 0.9 V and helper levels at half the amplitude.
			VtuneMin = 0.05;
			VvvcoRangeMax2 = 0.65 * device.getReference(ConnectionManager.Board.A).getReferenceTuneMax();
			Vcenter = 1.4;
			delta = 0.9;
			PeakSearchUPA = VgndA + crossAA / 2;
			PeakSearchDOWNA = VgndA - crossAA / 2;
			PeakSearchUPB = VgndB + crossBB / 2;
			PeakSearchDOWNB = VgndB - crossBB / 2;
		}

		/*
		 *  LOW NOISE
		 */

		if (lownoiseA) {
			Log.i("-------------------------------------------------------------------------------------------------------> LN LN!!");
			// Low-noise reference: 15 V tolerance and a 0.5 V floor; the helper levels set here go
			// back to a quarter amplitude further down.
			delta = 15.0;
			VtuneMin = 0.5;
			PeakSearchUPA = VgndA + crossAA / 2;
			PeakSearchDOWNA = VgndA - crossAA / 2;
			PeakSearchUPB = VgndB + crossBB / 2;
			PeakSearchDOWNB = VgndB - crossBB / 2;
		}
    	
    	/*
    	 *  EXT reference
    	 */

		if (ext) {
			Log.i("-------------------------------------------------------------------------------------------------------> EXT!!");
			// External reference: only the tolerance widens here; the lock loop later starts every
			// board in HELP mode.
			delta = 15.0;
		}


		//lock timeout
		long Timeout = 6000;
		// Below 30 MHz the loop may run 25 s instead of 6 s; low-noise mode also gets 25 s further
		// down.
		if (ConfigManager.getConfig().frequency < 3E7) Timeout = 25000;

		long t = System.currentTimeMillis();
		long lastAA = System.currentTimeMillis();
		long lastBB = System.currentTimeMillis();


		boolean lA = false, lB = false;
		boolean lBTemp = lockB;

		ConnectionManager.Board ret = boards;
		ConnectionManager.Board nac = ConnectionManager.Board.NONE;
		int AB_lock_cnt = 0, AB_unlock_cnt = 0;
		double VtuneA = 0, VtuneB = 0;

		/*
		 * Lock setup
		 */

		timeAxis = new APAxes(
				Lang.get(Lang.Str.PN_TIME_XLABEL),
				Lang.get(Lang.Str.PN_TIME_YLABEL),
				ISample.eUnit.s,
				ISample.eUnit.V,
				ISample.eScale.LIN,
				ISample.eScale.LIN,
				new Range(0.0, 0.032),
				null);

		MeasurementSettings minsettingsC = new MeasurementSettings();

		// Lock-check traces use N 1024 and div 16; below 30 MHz N 4096, with div 3 on 3A-or-newer
		// boards.
		minsettingsC.N = (int) Math.pow(2.0, 10.0);   //N
		minsettingsC.div = 16;   //predel
		minsettingsC.ch = 2;             //channel

		if (ConfigManager.getConfig().frequency < 3E7) {
			minsettingsC.N = (int) Math.pow(2.0, 12.0); //N
			minsettingsC.div = 16;  //predel
			if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3A)) {
				minsettingsC.N = (int) Math.pow(2.0, 12.0); //N
				minsettingsC.div = 3;  //predel
			}
		}

		// Slow loops get longer traces: omega 100 gives N × 4, omega 50 gives N × 64 and div × 4,
		// e.g. 1024/16 becomes 65536/64. Low-noise multiplies div by 16, and INTERNAL_HIGHSENS
		// overrides both with 256/256.
		if (lpA.omega < 120) minsettingsC.N *= 4;
		if (lpA.omega < 60) {
			minsettingsC.N *= 16;
			minsettingsC.div *= 4;
		}
		if (lownoiseA) {
			minsettingsC.div *= 16;
		}

		if (lowsensA) {
			minsettingsC.div = 256;
			minsettingsC.N = 256;
		}

		double r2A = lpA.r1;
		double r2B = lpB.r1;

		// r3A and r3B are the helper resistances for R3 and R1, 1000 by default; in low-noise mode
		// a loop slower than omega 600 uses 20 % of the loop's R1.
		double r3A = 1000.0, r3B = 1000.0;  //Helpers
		if (lownoiseA) {
			Timeout = 25000;
			PeakSearchUPA = VgndA + crossAA / 4;
			PeakSearchDOWNA = VgndA - crossAA / 4;
			PeakSearchUPB = VgndB + crossBB / 4;
			PeakSearchDOWNB = VgndB - crossBB / 4;
			r3A = 1000.0;
			r3B = 1000.0;
			// Keeps the low-noise helper levels at least 0.1 V from ground on each side.
			if (PeakSearchUPA - VgndA < 0.1) {
				PeakSearchDOWNA = VgndA - 0.1;
				PeakSearchUPA = VgndA + 0.1;
			}
			if (PeakSearchUPB - VgndB < 0.1) {
				PeakSearchDOWNB = VgndB - 0.1;
				PeakSearchUPB = VgndB + 0.1;
			}
			if (lpA.omega < 600.0) {
				r3A = 0.2 * lpA.r1;
				r3B = 0.2 * lpB.r1;
			}
		}

		int oldval = 0;
		int oldvalB = 0;
		double[] oldtuneval = new double[2];
		oldtuneval[0] = 0.0;
		oldtuneval[1] = 0.0;
		double freqdirA = -1.0, freqdirB = -1.0;
		double oldfreqtuneA = 0.0, oldfreqtuneB = 0.0;
		double[] freqtune = new double[2];

		double UP = 0.0, UPb = 0.0;


		// Initial setup: QUAD on both boards, each board's capacitor stage, the helper resistance
		// on R3 and R1, and the loop's R2.
		ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("QUAD"));
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_C.addParameter(String.format("%d", lpA.cN)));
		ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_C.addParameter(String.format("%d", lpB.cN)));
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
		ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
		ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(lpA.r2))));
		ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(lpB.r2))));


		// Tune readings before the first check; they decide the in-range test and which helper
		// level starts.
		freqtune = getTune();
		VtuneA = freqtune[0];
		VtuneB = freqtune[1];

		double quad = 0.5;
		// quad scales the previous amplitude into checklock's swing limit: 0.5 normally, 0.8 when
		// either amplitude exceeds 1.5. Example: 2.0 with 0.8 counts as locked below a 1.6 V
		// swing.
		if ((crossA > 1.5) || (crossB > 1.5)) quad = 0.8;
		ConnectionManager.Board lockRet = checklock(crossA, crossB, lBTemp, minsettingsC, quad);    //Start check
		if (checkStopMeasurement(false)) return false;
		//
		// HELPER SETUP
		//
		lA = lockRet.contains(ConnectionManager.Board.A) && ((VtuneA > VtuneMin) && (VtuneA < VvvcoRangeMax2));
		// A board counts as locked only if checklock agrees and its tune voltage is inside the
		// allowed range; such a board then gets its real R1.
		lB = lockRet.contains(ConnectionManager.Board.B) && ((VtuneB > VtuneMin) && (VtuneB < VvvcoRangeMax2));

		if (lA) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpA.r1))));
		}
		if (lB) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpB.r1))));
		}

		UP = PeakSearchUPA;
		UPb = PeakSearchUPB;
		// A tune voltage in the lower half of the range selects the lower helper level, e.g. 3 V
		// against a 13.75 V limit (half 6.875 V).
		if (VtuneA < VvvcoRangeMax2 / 2.0) UP = PeakSearchDOWNA;
		if (VtuneB < VvvcoRangeMax2 / 2.0) UPb = PeakSearchDOWNB;
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", UP)));
		ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", UPb)));

		// Unlocked boards switch to HELP with the helper resistance on R3 and R1.
		if (lA == false) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_MODE.addParameter("HELP"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
			ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
		}
		if (lB == false) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("HELP"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
			ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
		}

		Log.i("CW_lockAPPH20G: START with VtuneA : " + VtuneA + " VtuneB : " + VtuneB + " LockA=" + lA + " LockB=" + lB + " /  VtuneMAX=" + VvvcoRangeMax2);

		// When both boards already look locked, lock is rechecked, with B counted as locked when
		// not requested, and quadrature is sampled six times; only the last sample decides, and a
		// failure puts both boards in HELP.
		if (lA && lB) {

			if ((freq < 9.9E06) || (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS)) {
				lockRet = checklock(crossA, crossB, lBTemp, minsettingsC, 0.5);
			} else {
				lockRet = checklock(crossA, crossB, lBTemp, minsettingsC, 0.5);
			}
			if (checkStopMeasurement(false)) return false;
			lA = lockRet.contains(ConnectionManager.Board.A);
			lB = !lockB || lockRet.contains(ConnectionManager.Board.B);
			if (lA && lB) {
				int i = 0;
				boolean a = false;
				Log.i("CW_lockAPPH20G START: Verify lock with QUADTEST ");
				a = (checkQuadrature(lBTemp, minsettingsC, 0.2) && checkTuneValid());
				if (checkStopMeasurement(false)) return false;
				freqtune = getTune();
				VtuneA = freqtune[0];
				VtuneB = freqtune[1];
				while (i < 5) {
					a = (checkQuadrature(lBTemp, minsettingsC, 0.2) && checkTuneValid());
					if (checkStopMeasurement(false)) return false;
					sleepMs(50);
					i++;
					Log.i(i + " locked = " + a);
				}
				if (i == 5 && !a) {
					lA = false;
					lB = false;
					ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
					Log.i("CW_lockAPPH20G: NO QUAD LOCK AT START. Continue locking");
				} else Log.i("CW_lockAPPH20G: QUAD LOCKED CONFIRMED.");
			}

		}

		//----------------------------------------------------------------------------------------------
		//    LOCKING
		//----------------------------------------------------------------------------------------------

		long time = System.currentTimeMillis();

		//    EXT REFERENCE -> start in helper mode
		if (ext) {
			// With an external reference both boards enter the loop in HELP mode regardless of the
			// start-up result.
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
			lA = false;
			lB = false;
		}

		// Runs until A is locked and, when B is requested, B too, or until Timeout ms pass after
		// the loop started.
		while ((lA == false || (lockB && lB == false)) && ((System.currentTimeMillis() - time) < Timeout)) {

			double[] freqtuneOLD = new double[2];
			// Keeps the previous reading so a tune voltage that moved less than 0.02 V since the
			// last pass can be seen as stuck.
			freqtuneOLD = freqtune;
			oldfreqtuneA = freqtuneOLD[0];
			oldfreqtuneB = freqtuneOLD[1];

			freqtune = getTune();
			VtuneA = freqtune[0];
			VtuneB = freqtune[1];

			//----------------------------------------------------------------------
			//  HIGH SENSE: JUST TAKE B IN THE LOCK
			//----------------------------------------------------------------------
			if (lowsensA) {

				// INTERNAL_HIGHSENS only: when a tune voltage is stuck outside the range, board B
				// is put in HELP with an R3 of 500.
				if ((Math.abs(VtuneA - oldfreqtuneA) < (0.02)) && ((VtuneA < VtuneMin) || (VtuneA > VvvcoRangeMax2))) {
					Log.i("CW_lockAPPH20G: STUCK A.");

					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("HELP"));
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(500.0))));
				}
				if ((Math.abs(VtuneB - oldfreqtuneB) < (0.02)) && ((VtuneB < VtuneMin) || (VtuneB > VvvcoRangeMax2))) {
					Log.i("CW_lockAPPH20G: STUCK B.");

					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("HELP"));
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(500.0))));
				}
			}

			// Short pause between reading the tune voltages and testing lock.
			sleepMs(10);

			double dA = Math.abs(Vcenter - VtuneA);
			double dB = Math.abs(Vcenter - VtuneB);

			// Lock is tested only while at least one tune voltage is within delta of the centre;
			// the factor is 0.8 below 29.9 MHz or for INTERNAL_HIGHSENS, quad otherwise.
			if (dA < delta || dB < delta) { //In den Zäunen
				if ((freq < 2.99E07) || (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS)) {
					lockRet = checklock(crossA, crossB, lBTemp, minsettingsC, 0.8);
				} else {
					lockRet = checklock(crossA, crossB, lBTemp, minsettingsC, quad);
				}
				if (checkStopMeasurement(false)) return false;
				lA = lockRet.contains(ConnectionManager.Board.A) && ((VtuneA > VtuneMin) && (VtuneA < VvvcoRangeMax2));
				lB = lockRet.contains(ConnectionManager.Board.B) && ((VtuneB > VtuneMin) && (VtuneB < VvvcoRangeMax2));
			}

			// Each board that passed switches to QUAD with its real R1.
			if (lA) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_MODE.addParameter("QUAD"));
				ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpA.r1))));
			}
			if (lB) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("QUAD"));
				ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpB.r1))));
			}

			// Second look after switching: fresh tune voltages and a check with factor 0.8; tune
			// voltages more than delta apart drop both boards back to HELP.
			if (lA || lB) {

				freqtune = getTune();
				VtuneA = freqtune[0];
				VtuneB = freqtune[1];

				if ((freq < 2.99E07) || (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS)) {
					lockRet = checklock(crossA, crossB, lBTemp, minsettingsC, 0.8);
				} else {
					lockRet = checklock(crossA, crossB, lBTemp, minsettingsC, 0.8);
				}
				if (checkStopMeasurement(false)) return false;
				// Only boards already marked locked are re-evaluated; an unlocked board stays
				// unlocked in this pass.
				if (lA) lA = lockRet.contains(ConnectionManager.Board.A) && ((VtuneA > VtuneMin) && (VtuneA < VvvcoRangeMax2));
				if (lB) lB = lockRet.contains(ConnectionManager.Board.B) && ((VtuneB > VtuneMin) && (VtuneB < VvvcoRangeMax2));

				if (lA) Log.i("CW_lockAPPH20G:  A now locked  in Quad : Vtune=%.2f", VtuneA);
				if (lB) Log.i("CW_lockAPPH20G:  B now locked  in Quad : Vtune=%.2f", VtuneB);
				else Log.i("CW_lockAPPH20G:  B NOT locked  in Quad : Vtune=%.2f", VtuneB);


				//Check if both have the same Vcontrol ?
				if (Math.abs(VtuneA - VtuneB) > delta) {
					lA = false;
					lB = false;
					Log.i("CW_lockAPPH20G:  tune A/B different : VtuneA/B=%.2f  / %.2f", VtuneA, VtuneB);
				}
				if (!lA) {
					ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_MODE.addParameter("HELP"));
					ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
					ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
				}
				if (!lB) {
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("HELP"));
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
				}
			}

			// Both locked: wait 300 ms, then up to six quadrature checks, each retry after
			// 1500/omega ms (omega 300 gives 5 ms). Any pass leaves the lock loop; five failed
			// retries return both boards to HELP with helper resistances.
			if (lA && lB) {

				Log.i("CW_lockAPPH20G: VERIFY LOCK WITH QUADTEST :  " + minsettingsC.toString() + " -> " + minsettingsC.getMeasurementTimeS() + "s");
				sleepMs(300);

				int i = 0;
				boolean a = false;
				if ((freq < 2.99E07) || (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS)) {
					a = checkQuadrature(lBTemp, minsettingsC, 0.8);
				} else {
					a = checkQuadrature(lBTemp, minsettingsC, 0.2);
				}
				if (checkStopMeasurement(false)) return false;
				while (i < 5 && a == false) {
					sleepMs((int) (1500.0 / lpA.omega));
					i++;
					if ((freq < 2.99E07) || (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS)) {
						a = checkQuadrature(lBTemp, minsettingsC, 0.8);
					} else {
						a = checkQuadrature(lBTemp, minsettingsC, 0.2);
					}
					if (checkStopMeasurement(false)) return false;
					Log.i("    " + i + " locked = " + a);
				}
				if (i == 5 && a == false) {
					lA = false;
					lB = false;
					ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
					ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
					ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
					Log.i("ERROR: NO QUAD LOCKED. Continue locking");

				} else {
					Log.i(" QUAD LOCKED CONFIRMED.");
					break;
				}
			}


			// Time stamp for the once-per-second widening of the helper levels.
			long zzz = System.currentTimeMillis();

			//////////////////////////////////////////////////////////////////////////////////////////////////////
			//  LOCK HELPERS
			//////////////////////////////////////////////////////////////////////////////////////////////////////
			if (VtuneA > VvvcoRangeMax2) {
				// Tune above the range: the upper level is applied when the current helper is
				// below ground or a second has passed. At most once a second, and only while the
				// helper is above ground, the level first widens by a fifth of its offset; every
				// use then shrinks it by a tenth. Example: 2.75 V widens to 2.80 V, is applied,
				// and is stored as 2.77 V.
				if (UP < VgndA || ((zzz - lastAA) > 1000)) {
					Log.i("CHECK VOLTAGE RANGES:  tA=" + (zzz - lastAA) + " tB =" + (zzz - lastBB));
					if (((zzz - lastAA) > 1000)) {
						if (UP > VgndA) {
							lastAA = zzz;
							PeakSearchUPA = PeakSearchUPA + (PeakSearchUPA - VgndA) / 5.0;
						}
					}

					UP = PeakSearchUPA;
					PeakSearchUPA = PeakSearchUPA - (PeakSearchUPA - VgndA) / 10.0;
					Log.i("go DOWN A Vup=" + PeakSearchDOWNA + " Vdown=" + PeakSearchUPA + " r3a=" + r3A);
					if (lA == false)
						ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", UP)));
				}

				// R3 returns to the helper resistance on every pass while A's tune voltage is
				// above the range.
				ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));

			}
			// Mirror case for a tune voltage below the range, using the lower level, which moves
			// outward by a fifth and back toward ground by a tenth.
			if (VtuneA < VtuneMin) {
				if (UP > VgndA || ((zzz - lastAA) > 1000)) {
					Log.i("CHECK VOLTAGE RANGES:  tA=" + (zzz - lastAA) + " tB =" + (zzz - lastBB));
					if (((zzz - lastAA) > 1000)) {
						if (UP < VgndA) {
							lastAA = zzz;
							PeakSearchDOWNA = PeakSearchDOWNA - (VgndA - PeakSearchDOWNA) / 5.0;
						}
					}

					UP = PeakSearchDOWNA;
					PeakSearchDOWNA = PeakSearchDOWNA + (VgndA - PeakSearchDOWNA) / 10.0;
					Log.i("go UP A Vup=" + PeakSearchDOWNA + " Vdown=" + PeakSearchUPA + " r3a=" + r3A);
					if (lA == false)
						ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", UP)));
				}

				ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
			}
			// Same stepping for board B with its own timer lastBB and level UPb.
			if (VtuneB > VvvcoRangeMax2) {
				if (UPb < VgndB || ((zzz - lastBB) > 1000)) {
					Log.i("CHECK VOLTAGE RANGES:  tA=" + (zzz - lastAA) + " tB =" + (zzz - lastBB));
					if (((zzz - lastBB) > 1000)) {
						if (UPb > VgndB) {
							lastBB = zzz;
							PeakSearchUPB = PeakSearchUPB + (PeakSearchUPB - VgndB) / 5.0;
						}
					}
					UPb = PeakSearchUPB;
					PeakSearchUPB = PeakSearchUPB - (PeakSearchUPB - VgndB) / 10.0;
					Log.i("go DOWN B Vup=" + PeakSearchDOWNB + " Vdown=" + PeakSearchUPB + " r3b=" + r3B);
					if (lB == false)
						ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", UPb)));
				}

				ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));

			}
			if (VtuneB < VtuneMin) {
				if (UPb > VgndB || ((zzz - lastBB) > 1000)) {
					Log.i("CHECK VOLTAGE RANGES:  tA=" + (zzz - lastAA) + " tB =" + (zzz - lastBB));
					if (((zzz - lastBB) > 1000)) {
						if (UPb < VgndB) {
							lastBB = zzz;
							PeakSearchDOWNB = PeakSearchDOWNB - (VgndB - PeakSearchDOWNB) / 5.0;
						}
					}
					UPb = PeakSearchDOWNB;
					PeakSearchDOWNB = PeakSearchDOWNB + (VgndB - PeakSearchDOWNB) / 10.0;
					Log.i("go UP B Vup=" + PeakSearchDOWNB + " Vdown=" + PeakSearchUPB + " r3b=" + r3B);
					if (lB == false)
						ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", UPb)));
				}

				ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
			}

			if (checkStopMeasurement(false)) return false;
        }
        
        //
        //   End LOCKING
        //

		if ((System.currentTimeMillis() - time) < Timeout) {

			// The loop ended before Timeout, so both boards locked and quadrature was confirmed;
			// the false-lock and stability checks follow.
			Log.i((System.currentTimeMillis() - t) + " LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : ");

			//FALSE LOCK TEST
    		ret=ConnectionManager.Board.NONE;
    		freqtune = getTune();
			VtuneA = freqtune[0];
			VtuneB = freqtune[1];

			// False lock: with B requested, tune voltages more than 20 % of the range limit apart
			// (2.75 V for 13.75 V) mark both boards failed.
			if (lockB) {
				if (Math.abs(VtuneA - VtuneB) > (0.2) * VvvcoRangeMax2) {

					lA = false;
					lB = false;

					if (VtuneA > VtuneMin && (VtuneA < VvvcoRangeMax2)) lA = true;
					if (VtuneB > VtuneMin && (VtuneB < VvvcoRangeMax2)) lB = true;

					Log.i("ERROR: FALSE LOCK DETECTED  tuneA=" + VtuneA + " tuneB=" + VtuneB);
					ret = ConnectionManager.Board.BOTH;
				}
			}

			//Set gain to zero again from helper mode
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.getGainCommand().addParameter(String.format("%.1f", 0.0)));
			// External reference: quadrature is sampled every 300 ms for the measurement time of
			// CurrentStatus.minimal before the stability check.
			if (device.getReferenceMode(ConnectionManager.Board.A).isExternal()) {
				double compuMeasurementTimet = CurrentStatus.minimal.getMeasurementTimeS();
				long t0l = System.currentTimeMillis();
				Log.i("wait to stabilize for " + (2.0 * compuMeasurementTimet) + " secs");
				while ((System.currentTimeMillis() - t0l) < (1000.0 * compuMeasurementTimet)) {
					checkQuadrature(lBTemp, minsettingsC, 0.2);
					sleepMs(300);
				}
			}

			// Above 9.9 MHz and unless ignoreBW, a swing over 0.25 V on either channel sets
			// increaseBWneeded and fails this attempt.
			if ((freq > 9.9E06) && ignoreBW == false) {  //check lock stability above 9.9 MHz

				if (checkBWincreaseNeeded(minsettingsC)) {
					Log.i(" LOCK is not stable. Increase BW");
					increaseBWneeded = true;
					return false;
				}
			}

		}

		// Reached on every outcome except early returns, timeout included: R3 takes the loop's R1
		// and the helper voltage goes back to ground.
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(lpA.r1))));
		ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(lpB.r1))));

		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", VgndA)));
		ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", VgndB)));

		Log.i(" QUADLOCK true / failed Boards = " + ret);

		// On timeout ret still holds the requested boards, so the result is false unless no board
		// was requested.
		if (ret == ConnectionManager.Board.NONE) {
			return true;
		} else {
			return false;
		}

	}



    /// <summary>
    /// This method reads one time trace from the synth, plots it and
    /// estimates the beat frequency of each channel from the distance
    /// between two falling edges.
    /// </summary>
    /// <param name="dualChannel">True, if the second channel should be plotted too.</param>
    private double[] checkbeat_external(double BEATfreq, double tuneVOLT, boolean dualChannel) {
        // Reads two channels with CurrentStatus.minimal's N and div, retrying until samples
        // arrive; a stop returns {0, 0}. Each channel's beat is 1/(edge spacing × div / base rate)
        // from the first two falling crossings of 0 V, or -1 without a second edge. Example: edges
        // 500 samples apart with div 1024 and a 250 MHz base rate give 2.048 ms, about 488 Hz.
        double[] beat = new double[]{0, 0};

        MeasurementSettings m_minimal = new MeasurementSettings();

        m_minimal.ch = 2;
        m_minimal.div = CurrentStatus.minimal.div;
        m_minimal.N = CurrentStatus.minimal.N;

        double[][][] samples = null;
        while (samples == null) {
            samples = readTimeSamples(m_minimal.N, m_minimal.div, m_minimal.ch);

            if (checkStopMeasurement(false)) {
                return beat;
            }
        }
        // Trace duration in seconds, used as the plot's x range.
        double maxt = m_minimal.N * m_minimal.div / ConnectionHandler.getCurrentDevice().getBaseSamplingRate();

        timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL),
                ISample.eUnit.s, ISample.eUnit.V,
                ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, maxt), null);

        ConfigManager.setTimeTrace(samples[0], timeAxis, -1, 1, 1, true);

        if (dualChannel) {
            ConfigManager.setTimeTrace(samples[1], timeAxis, -1, 1, 2, true);
        }

        // Hysteresis of 0.4·BEATfreq on each side of 0 V.
        double level1 = 0.4 * BEATfreq;
        double level2 = 0.4 * BEATfreq;

        for (int i = 0; i < 2; ++i) {
            double[][] pkt = samples[i];

            int from = 0;
            int fall1 = nextFallingEdge(pkt[1], from, 0, level1, level2);
            int fall2 = fall1;

            int j = 0;

            // Only one edge after the first is searched, so j is 0 or 1.
            int fall = nextFallingEdge(pkt[1], fall1, 0, level1, level2);
            if (fall < pkt[1].length) {
                fall2 = fall;
                ++j;
            }

            if (j >= 1) {
                beat[i] = 1.0 / ((fall2 - fall1) / (double) j *
                        (m_minimal.div / ConnectionHandler.getCurrentDevice().getBaseSamplingRate()));
            } else {
                beat[i] = -1;
            }
        }
        return beat;
    }


    /**
     * This method reads one time trace and checks which PLLs are locked,
     * i.e. whose signal swing stays below the given fraction of the previous beat.
     *
     * @return ConnectionManager.Board
     */
    private ConnectionManager.Board checklock(double previous_BEATA, double previous_BEATB, boolean dualChannel, MeasurementSettings minimal, double threshold) {
        // Reads until samples arrive and returns NONE on a stop. Both channels are always
        // evaluated, so the settings must read two channels; every caller in this class passes ch
        // = 2. Besides the lock result it refreshes BEATA and BEATB from the counted periods over
        // the trace time at a fixed 250 MHz. Example: 1024 × 256 samples last 1.049 ms, so 5
        // periods give about 4768 Hz.
        double[][][] samples = null;

        boolean LOCKA = false;
        boolean LOCKB = false;

        while (samples == null) {
            samples = readTimeSamples(minimal.N, minimal.div, minimal.ch);

            if (checkStopMeasurement(false)) {
                return ConnectionManager.Board.NONE;
            }
        }

        // Passed to getExtremes; 10 below 30 MHz, together with the low-pass filter.
        int nAverage = 1;
        if (ConfigManager.getConfig().frequency < 30000000.0) {
            samples[0][1] = Helper.lowPass3Percent(samples[0][1]);
            if (dualChannel) samples[1][1] = Helper.lowPass3Percent(samples[1][1]);
            nAverage = 10;
        }


        for (int i = 0; i < 2; ++i) {
            double bbb = previous_BEATA;

            if (i == 1) {
                bbb = previous_BEATB;
            }
            double[] extremes = Helper.getExtremes(samples[i][1], nAverage);

            // update BEAT
            if (i == 0) {
                BEATA = Helper.getPeriods(samples[i][1]) / (minimal.N * minimal.div / 250000000.0);
            } else {
                BEATB = Helper.getPeriods(samples[i][1]) / (minimal.N * minimal.div / 250000000.0);
            }

            // Example: previous amplitude 1.0 with threshold 0.2: a swing under 0.2 V counts as
            // locked, 0.25 V does not.
            if (extremes[0] - extremes[1] < bbb * threshold) {
                if (i == 0) {
                    Log.i("\t\tchecklock  LOCK A  --> OK");
                    LOCKA = true;
                } else {
                    Log.i("\t\tchecklock  LOCK B --> OK");
                    LOCKB = true;
                }
            }
        }

        // The plot spans the read time N·div over the base rate; pane 2 is cleared when only one
        // channel is shown.
        double maxt = minimal.N * minimal.div / ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
        timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL),
                ISample.eUnit.s, ISample.eUnit.V,
                ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, maxt), null);
        ConfigManager.setTimeTrace(samples[0], timeAxis, -1, 1, 1, true);
        if (dualChannel) {
            ConfigManager.setTimeTrace(samples[1], timeAxis, -1, 1, 2, true);
        } else {
            ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2, true);
        }

        if (LOCKA) {
            if (LOCKB) {
                return ConnectionManager.Board.BOTH;
            } else {
                return ConnectionManager.Board.A;
            }
        } else {
            if (LOCKB) {
                return ConnectionManager.Board.B;
            }
        }

        return ConnectionManager.Board.NONE;
    }


    /**
     * This method checks if the modulator outputs are within valid boundaries.
     *
     * @param dualChannel true, if the second channel should be plotted too
     */
    private boolean checkQuadrature(boolean dualChannel, MeasurementSettings minimal, double dV) {
        // Quadrature holds when each channel's averaged swing is at most dV and its extremes stay
        // within 90 % of the device's mixer voltage limits; e.g. limits of -1.0 and 1.0 V become
        // -0.9 and 0.9 V. Checking stops at the first failing channel, and a stop request returns
        // false. The plot uses the shared timeAxis as last built elsewhere.
        double max = ConnectionHandler.getCurrentDevice().getMaxMixerVolt();
        double min = ConnectionHandler.getCurrentDevice().getMinMixerVolt();

        min = 0.9 * min;
        max = 0.9 * max;

        double[][][] samples = null;

        boolean quadOK = true;

        while (samples == null) {
            samples = readTimeSamples(minimal.N, minimal.div, minimal.ch);
            if (checkStopMeasurement(false)) {
                return false;
            }
        }

        // Below 30 MHz both traces are filtered whatever dualChannel says.
        if (ConfigManager.getConfig().frequency < 30000000.0) {
            samples[0][1] = Helper.lowPass10Percent(samples[0][1]);

            samples[1][1] = Helper.lowPass10Percent(samples[1][1]);
        }

        int N = 10;
        for (int i = 0; i < 2 && quadOK; ++i) {
            double[] extremes = Helper.getExtremes(samples[i][1], N);

            if (extremes[0] - extremes[1] > dV) {
                quadOK = false;
            } else {
                if (extremes[0] > max) {
                    quadOK = false;
                } else {
                    if (extremes[1] < min) {
                        quadOK = false;
                    }
                }
            }
        }

        ConfigManager.setTimeTrace(samples[0], timeAxis, -1, 1, 1, true);
        if (dualChannel) {
            ConfigManager.setTimeTrace(samples[1], timeAxis, -1, 1, 2, true);
        }

        return quadOK;
    }


    /**
     * Reads one trace and returns true when either channel's peak-to-peak value, averaged over 10,
     * exceeds 0.25 V; a stop request also returns true, so the caller ends the attempt as failed.
     */
    private boolean checkBWincreaseNeeded(MeasurementSettings minimal) {
        double[][][] samples = null;

        while (samples == null) {
            samples = readTimeSamples(minimal.N, minimal.div, minimal.ch);
            if (checkStopMeasurement(false)) {
                return true;
            }
        }

        double dV1 = 0.0, dV2 = 0.0;
        for (int i = 0; i < 2; ++i) {
            double[] extremes = Helper.getExtremes(samples[i][1], 10);

            if (i == 0) {
                dV1 = extremes[0] - extremes[1];
            } else {
                dV2 = extremes[0] - extremes[1];
            }
        }

        if (dV1 > 0.25 || dV2 > 0.25) {
            return true;
        }
        return false;
    }


    /// <summary>
    /// This method starts the detection of the tuning sensitivity of the reference.
    /// </summary>
    public void plotSensitivity(ConnectionManager.Board b, int SWEEPPOINTS) {
        // Signals the sensitivity measurement for each requested board, shows plot panel 1 and
        // disables the GUI while findQuickSensitivity runs, which is skipped when SWEEPPOINTS is
        // -1. The GUI is enabled again on every path: an IOException ends the call quietly, any
        // other throwable is rethrown after re-enabling.
        if (b.contains(ConnectionManager.Board.A)) {
            parent.signalMeasurementStarted(ThreadManager.eMeasRequest.START_SENSITIVITYA);
        }
        if (b.contains(ConnectionManager.Board.B)) {
            parent.signalMeasurementStarted(ThreadManager.eMeasRequest.START_SENSITIVITYB);
        }
        ConfigManager.selectedPlotPanel = 1;
        ConfigManager.refreshGui(Config.GuiUpdate.PLOT_TAB);

        try {
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);

            if (SWEEPPOINTS != -1) {
                findQuickSensitivity(b, new MeasurementSettings(), SWEEPPOINTS);
            }

        } catch (IOException exc) {
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
            return;
        } catch (Throwable t) {
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
            throw t;
        }

        ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
    }


    /**
     * This method finds a sensitivity value by dividing the tuning range between minimal and maximal reference
     * and finding the frequencies for every step in between those values.
     */
    private double findQuickSensitivity(ConnectionManager.Board b, MeasurementSettings MS, final int STEPS)
            throws IOException {
        // Measures the beat at four tune voltages (0 %, 20 %, 80 % and 100 % of the board's range)
        // with the loop open and derives Hz per volt from the end and inner pairs; it warns when
        // the reference looks too high or too low. The result is stored for each requested board.
        // Returns 0 when not connected, on a weak beat, on a stop and after a warning. The finally
        // block always sets gain and tune voltage to 0 and closes the progress dialog.
        if (!ConnectionHandler.isConnected()) {
            return 0;
        }

        // Clear screen.
        ConfigManager.setTimeTrace(null, null, 0, 0, 1, false);
        ConfigManager.setTimeTrace(null, null, 0, 0, 2, false);

        Config config = ConfigManager.getConfig();

        Reference ref0 = ConnectionHandler.getCurrentDevice().getReference(ConnectionManager.Board.A);
        Reference ref1 = ConnectionHandler.getCurrentDevice().getReference(ConnectionManager.Board.B);

        double sens = 0;
        double min = ref0.getReferenceTuneMin();
        double max = ref0.getReferenceTuneMax();

        // Check for different board.
        if (b == ConnectionManager.Board.B) {
            min = ref1.getReferenceTuneMin();
            max = ref1.getReferenceTuneMax();
        }

        // update GUI
        ConfigManager.refreshConfig(Config.GuiUpdate.FREQUENCY);
        // Hidden after the sweep and disposed in the finally block.
        APDialogFactory.IndefiniteDialog idialog = APDialogFactory.showIndefiniteProgressDialog(Gui.gui, "Detect tuning sensitivity.");

        try {
            // set the tuning range maximum of both boards
            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
                    SCPI.CMD_TUNE1_EXT_RANGE_MAX.addParameter(String.format("%.6f", ref0.getReferenceTuneMax())));
            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
                    SCPI.CMD_TUNE2_EXT_RANGE_MAX.addParameter(String.format("%.6f", ref1.getReferenceTuneMax())));
            // set the tuning range minimum of both boards
            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_TUNE1_EXT_RANGE_MIN.addParameter(String.format("%.6f", ref0.getReferenceTuneMin())));
            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_TUNE2_EXT_RANGE_MIN.addParameter(String.format("%.6f", ref1.getReferenceTuneMin())));

            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_TUNE1_EXT_RANGE_MAX.addParameter(String.format("%.6f", ref0.getReferenceTuneMax())));
            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_TUNE2_EXT_RANGE_MAX.addParameter(String.format("%.6f", ref1.getReferenceTuneMax())));

            // set the board to min. tuning voltage
            ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", ref0.getReferenceTuneMin())));
            ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", ref1.getReferenceTuneMin())));

            // Open loop with input attenuation 0 and gain 0 for the sweep.
            ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("OPEN"));

            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_IN_ATT.addParameter(0 + ""));

            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.getGainCommand().addParameter(0 + ""));

            double d = max - min;
            // Example: a range of 0 to 15 V gives 0, 3, 12 and 15 V.
            double[] Vx = new double[]{min, min + 0.2 * d,
                    min + 0.8 * d, max};

            double[] MINFRQ = new double[]{-1, -1, -1, -1};

            Log.i("findQuickSensitivity: steps=%d V = %s V for f=%.1f Hz", STEPS, Arrays.toString(Vx), config.frequency);

            ConnectionManager.Board b2 = b;

            // Bounds come from TuneSensitivityManager, but each step below starts from fixed N and
            // div.
            int initDiv = TuneSensitivityManager.getMinDiv();
            int maxDiv = TuneSensitivityManager.getMaxDiv(initDiv);
            int initN = TuneSensitivityManager.getMinN();
            int maxN = TuneSensitivityManager.getMaxN();

            // newer analog boards allow a larger div
            if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3A)) {
                // 3A-or-newer analog boards allow dividers up to 262,144.
                maxDiv = 256 * 1024;
            }

            int N2 = initN;
            int div2 = initDiv;

            double ppm = 0;

            ConfigManager.printMessage(eStat.START_DETECT_REF_SENS, b2);

            for (int i = 0; i < 4; ++i) {
                // Only the requested board's tune voltage moves.
                ConnectionHandler.sendCommand(b2, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", Vx[i])));

                Log.i("  Measure at %.1fV  with div=%d and N=%d  / maxN=%d / maxDiv=%d", Vx[i], div2, N2, maxN, maxDiv);

                ppm = getPPMeasurement(1024, 1024 * 128, b2);
                // A PP result under 0.05 at any step means no usable beat: an error is shown and
                // sens, still 0, is returned.
                if (ppm < 0.05) {
                    ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, b2);
                    return sens;
                }

                if (i > 1 && config.frequency > 31000000.0) {
                    N2 = initN;
                    div2 = initDiv;
                }

                // Every step starts from N 1024 and div 131,072.
                N2 = 1024;
                div2 = 1024 * 128;

                double[] b3;
                for (; ; ) {
                    // Filtering is requested below 31 MHz; readFreq_NOGAIN applies it only on
                    // boards older than 3A.
                    b3 = readFreq_NOGAIN(b2, N2, div2, true, config.frequency < 31000000.0);
                    if (checkStopMeasurement(false)) {
                        return sens;
                    }

                    Log.i("  | check {N=2^%d,div=%d,ch=%s} -> beat=%.2fHz, amp=%.2fV with %.1f periods", Helper.log2(N2), div2, b2, b3[1], b3[0], b3[4]);

                    sleepMs(10);
                    // A read counts when the amplitude is at least 0.05 V, the frequency is
                    // positive and at least one period was seen.
                    if (b3[0] >= 0.05 && b3[1] > 0 && b3[4] >= 1) {
                        Log.i("    -> found");
                        sleepMs(10);
                        break;
                    }

                    // increase div first, then N, until a beat is measurable
                    if (div2 < maxDiv) {
                        // Example with maxDiv 262,144: div goes from 131,072 to 262,144, then N
                        // doubles on each failed read until it exceeds maxN, and then the step
                        // gives up with frequency 0.
                        div2 *= 2;
                    } else {
                        if (N2 <= maxN) {
                            N2 *= 2;
                        } else {
                            if (div2 >= maxDiv) {
                                b3[1] = 0;
                                break;
                            }
                            div2 *= 2;
                        }
                    }
                }

                MINFRQ[i] = b3[1];

                // No beat at either end stops the sweep; an inner point may stay non-positive and
                // is skipped below.
                if ((i == 0 || i == 3) && MINFRQ[i] <= 0) {
                    break;
                } else {
                    if (MINFRQ[i] > 0) {
                        Log.i("    -> measureable beat with {N=2^%d,div=%d,ch=%s}", Helper.log2(N2), div2, b2);
                    } else {
                        Log.i("    -> no beat found");
                    }
                }
            }

            idialog.showDialog = false;


            Log.i("  %s V -> %s Hz", Arrays.toString(Vx), Arrays.toString(MINFRQ));

            // A beat at 20 % more than 1 % above the one at 0 % gives the too-high warning; a beat
            // at 80 % more than 1 % above the one at 100 % gives the too-low warning. Either
            // returns 0.
            if (MINFRQ[1] > MINFRQ[0] * 1.01) {
                ConfigManager.printMessage(eStat.ERR_DETECT_REF_SENS, b2,
                        (MINFRQ[3] - MINFRQ[0]) / max, (MINFRQ[3] - MINFRQ[0]) / max, MINFRQ[0] / (MINFRQ[3] - MINFRQ[0]) * max);

                String messageUp = Lang.get(Lang.Str.PN_DIALOG_REFERENCETOOHIGH) + MINFRQ[3] + " " + Lang.get(Lang.Str.UNIT_HZ);
                JOptionPane.showMessageDialog(Gui.gui, messageUp, Lang.get(Lang.Str.PN_DIALOG_REFERENCETOOHIGH_TITLE),
                        JOptionPane.WARNING_MESSAGE);
                return sens;
            } else if (MINFRQ[2] > MINFRQ[3] * 1.01) {
                ConfigManager.printMessage(eStat.ERR_DETECT_REF_SENS, b2,
                        -(MINFRQ[3] - MINFRQ[0]) / max, -(MINFRQ[3] - MINFRQ[0]) / max, MINFRQ[0] / (MINFRQ[3] - MINFRQ[0]) * max);

                String messageDown = Lang.get(Lang.Str.PN_DIALOG_REFERENCETOOLOW) + MINFRQ[0] + " " + Lang.get(Lang.Str.UNIT_HZ);
                JOptionPane.showMessageDialog(Gui.gui, messageDown, Lang.get(Lang.Str.PN_DIALOG_REFERENCETOOHIGH_TITLE),
                        JOptionPane.WARNING_MESSAGE);

                return sens;
            }

            if (MINFRQ[0] > 0 && MINFRQ[3] > 0) {
                // The two beats are added, as for a zero beat lying between the voltages. Example:
                // 600, 420, 120 and 300 Hz at 0, 3, 12 and 15 V give (300 + 600)/15 = 60 Hz/V and
                // (120 + 420)/9 = 60 Hz/V, averaged to 60.
                sens = (MINFRQ[3] + MINFRQ[0]) / (Vx[3] - Vx[0]);
            }

            if (MINFRQ[2] > 0 && MINFRQ[1] > 0) {
                if (sens > 0) {
                    sens = 0.5 * (sens + (MINFRQ[2] + MINFRQ[1]) / (Vx[2] - Vx[1]));
                } else {
                    sens = (MINFRQ[2] + MINFRQ[1]) / (Vx[2] - Vx[1]);
                }
            }

            Log.i("sens = %.2f Hz/V  expV= %.1f V ", sens, (MINFRQ[0] / (MINFRQ[3] + MINFRQ[0])) * max);
            // A negative result becomes 10 Hz/V; infinite or NaN values become 100 after the
            // finally block.
            if (sens < 0) {
                sens = 10;
            }

            ConfigManager.printMessage(eStat.DONE_DETECT_REF_SENS, b2,
                    sens, sens, MINFRQ[0] / (MINFRQ[3] + MINFRQ[0]) * max);
            // Both boards receive the same value when both were measured.
            if (b.contains(ConnectionManager.Board.A)) config.getAdvMeasConfig().setSens(ConnectionManager.Board.A, sens);
            if (b.contains(ConnectionManager.Board.B)) config.getAdvMeasConfig().setSens(ConnectionManager.Board.B, sens);

            ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
        } finally {
            // Runs on every exit, including the early returns inside the try.
            ConnectionHandler.sendCommand(b, SCPI.getGainCommand().addParameter(String.format("%.1f", 0.0)));
            ConnectionHandler.sendCommand(b, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", 0.0)));
            idialog.setVisible(false);
            idialog.dispose();
        }

        if (Double.isInfinite(sens) || Double.isNaN(sens)) {
            sens = 100;
        }

        return sens;
    }


	/**
	 * Reads one trace, passing powerRange as the record length and samples as the divider, and
	 * estimates amplitude and beat frequency for each requested board. Frequency comes from an
	 * edge counter at a quarter of the peak-to-peak value, with edges at least a quarter of the
	 * hysteresis-based mean period apart; without edges it falls back to that mean period. Returns
	 * all -1 on a stop or when A's swing is under 0.05 V. When only B is requested its values are
	 * copied into slots 0 and 1.
	 */
	private double[] readFreq_NOGAIN(ConnectionManager.Board board, int powerRange, int samples, boolean plot, boolean doFiltering) {
		double[] results = {-1.0, -1.0, -1.0, -1.0, -1.0}; // amplitude A (V), frequency A (Hz), amplitude B (V), frequency B (Hz), nr of periods
		double[][][] data;
		int powerrange = powerRange;
		int currentBoards = 1;
		int nrOfTimeSamples = samples;
		if (board.contains(ConnectionManager.Board.B)) currentBoards = 2;
		if (currentBoards == 2 && samples == 1) nrOfTimeSamples = 2; // two boards have to use at least two samples
		data = readTimeSamples(powerrange, nrOfTimeSamples, currentBoards);
		if (checkStopMeasurement(false)) return results;
		int secondsSamplingRate = 1;
		try {
			// Only boards older than 3A are filtered; secondsSamplingRate then becomes 10 and
			// scales the sample time Tspl.
			if (doFiltering && !ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3A)) {
				Log.i("readFreq_NOGAIN: Filtering samples");
				data[0][1] = Helper.lowPass10Percent(data[0][1]);
				if (currentBoards == 2) data[1][1] = Helper.lowPass10Percent(data[1][1]);
				secondsSamplingRate = 10;
			}
		} catch (Exception e) {
			// that's fine
		}
		MeasurementSettings set = new MeasurementSettings();
		set.set(powerRange, nrOfTimeSamples, currentBoards);
		plot_timedomain(data, powerrange, nrOfTimeSamples, currentBoards, set.getMeasurementTimeS());
		double[][] dataA = null, dataB = null;
		if (board.contains(ConnectionManager.Board.A)) {
			dataA = data[0];
		}
		if (board.contains(ConnectionManager.Board.B)) {
			dataB = data[1];
		}
		double Tspl = (double) (nrOfTimeSamples / ConnectionHandler.getCurrentDevice().getBaseSamplingRate())*secondsSamplingRate;
		StringBuffer sb = new StringBuffer("readFreq - ");
		if (board.contains(ConnectionManager.Board.A)) {
			double[] ext = Helper.getExtremes(dataA[1], 1);
			if (ext[0] - ext[1] < 0.05) return results;
			// Hysteresis at 20 % and 80 % of the span, e.g. -0.3 and 0.3 V for -0.5 to 0.5 V.
			// Crossings alternate, so (count - 1)/2 gives whole periods: 11 crossings give 5.
			int[] zc = Helper.findAllZeroCrossings_hyst(dataA[1], 1, ext[1] + (ext[0] - ext[1]) * 0.2, ext[0] - (ext[0] - ext[1]) * 0.2);
			double nper = ((double) zc.length - 1.0) / 2.0;
			results[0] = ext[0] - ext[1];
			if (nper >= 1.0) {
				// periode durch doppelte halbwellen-laengen-mittelung ermitteln
				double mean_period = (double) (zc[zc.length - 1] - zc[0]) / nper;

				// limi = 0.25 × (max - min) is the switching level of the edge counter below.
				double limi = (ext[0] - ext[1]) * 0.25;
				int edgecntr = 0;
				int lastedge = 0;
				int state = 0;
				int[] zar = new int[1000];
				int j = 0;
				// Sets the starting state from the first sample and records its index as zar[0].
				for (j = 0; j < dataA[1].length; j++) {
					if (dataA[1][j] < limi) {
						state = -1;
						zar[0] = j;
						break;
					}
					if (dataA[1][j] > limi) {
						state = 1;
						zar[0] = j;
						break;
					}
				}
				for (j = j; j < dataA[1].length; j++) {
					// An edge counts only when the trace crosses limi more than a quarter mean
					// period after the previous edge, which skips noise crossings; at most 999
					// edges fit in zar.
					if (state == 1 && dataA[1][j] < limi && ((double) j - (double) zar[edgecntr]) > mean_period / 4.0) {
						edgecntr++;
						zar[edgecntr] = j;
						state = -1;
					}
					if (state == -1 && dataA[1][j] > limi && ((double) j - (double) zar[edgecntr]) > mean_period / 4.0) {
						edgecntr++;
						zar[edgecntr] = j;
						state = 1;
					}
					if (edgecntr > 998) j = dataA[1].length;
				}
				// Rounded down to an even count so whole periods are used, e.g. 9 edges become 8.
				edgecntr = 2 * (int) (0.5 * (double) (edgecntr)); // auf sicher gerades setzen
				// -1 wegen periodenlaenge geht nur bis vor nullpunkt
				results[1] = 1 / ((mean_period - 1) * Tspl);
				results[4] = nper;
				// Example: 8 edges from index 100 to 900 with Tspl 1 µs give 4 periods in 800 µs,
				// i.e. 5 kHz.
				if (edgecntr > 0) results[1] = (1 / Tspl * (double) (edgecntr) / (double) (2)) / (double) (zar[edgecntr] - zar[0]);
			}
			sb.append(String.format("   > A: %.2fkHz, %.3fV, %.1f periods", results[1] / 1e3, results[0], results[4]));
		}
		if (board.contains(ConnectionManager.Board.B)) {
			// Board B has no minimum-swing exit, uses 25 % hysteresis, writes its amplitude only
			// when a period is found, and overwrites the period count in slot 4.
			double[] ext = Helper.getExtremes(dataB[1], 1);
			int[] zc = Helper.findAllZeroCrossings_hyst(dataB[1], 1, ext[1] + (ext[0] - ext[1]) * 0.25, ext[0] - (ext[0] - ext[1]) * 0.25);
			double nper = ((double) zc.length - 1.0) / 2.0;
			if (nper >= 1.0) {
				// periode durch doppelte halbwellen-laengen-mittelung ermitteln
				double mean_period = (double) (zc[zc.length - 1] - zc[0]) / nper;

				double limi = (ext[0] - ext[1]) * 0.25;
				int edgecntr = 0;
				int lastedge = 0;
				int state = 0;
				int[] zar = new int[1000];
				int j = 0;
				for (j = 0; j < dataB[1].length; j++) {
					if (dataB[1][j] < limi) {
						state = -1;
						zar[0] = j;
						break;
					}
					if (dataB[1][j] > limi) {
						state = 1;
						zar[0] = j;
						break;
					}
				}
				for (j = j; j < dataB[1].length; j++) {
					if (state == 1 && dataB[1][j] < limi && ((double) j - (double) zar[edgecntr]) > mean_period / 4.0) {
						edgecntr++;
						zar[edgecntr] = j;
						state = -1;
					}
					if (state == -1 && dataB[1][j] > limi && ((double) j - (double) zar[edgecntr]) > mean_period / 4.0) {
						edgecntr++;
						zar[edgecntr] = j;
						state = 1;
					}
					if (edgecntr > 998) j = dataB[1].length;
				}
				edgecntr = 2 * (int) (0.5 * (double) (edgecntr)); // auf sicher gerades setzen
				results[2] = ext[0] - ext[1];
				// -1 wegen periodenlaenge geht nur bis vor nullpunkt
				results[3] = 1 / ((mean_period - 1) * Tspl);
				results[4] = nper;
				if (edgecntr > 0) results[3] = (1 / Tspl * (double) (edgecntr) / (double) (2)) / (double) (zar[edgecntr] - zar[0]);
			}
			sb.append(String.format("   > B: %.2fkHz, %.3fV, %.1f periods", results[3] / 1e3, results[2], results[4]));
		}
		if (board == ConnectionManager.Board.B) {
			results[0] = results[2];
			results[1] = results[3];
		}
		return results;
	}




	/**
	 * Shows the trace or traces with an x range of Tm seconds, or 15 ms when Tm is not positive;
	 * with one board pane 2 is cleared with an axis without range.
	 */
	private void plot_timedomain(double[][][] data, int powerrange, int nrOfTimeSamples, int currentBoards, double Tm) {
		double xmax = 0.015;
		if (Tm > 0) xmax = Tm;
		timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0.0, xmax), null);
		dorrito.apph.config.manager.ConfigManager.setTimeTrace(data[0], timeAxis, -1.0, 1.0, 1, true);
		if (currentBoards > 1) dorrito.apph.config.manager.ConfigManager.setTimeTrace(data[1], timeAxis, -1.0, 1.0, 2, true);
		else dorrito.apph.config.manager.ConfigManager.setTimeTrace(null, new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null), -1.0, 1.0, 2, true);
	}


	/**
	 * Starts a frequency measurement on board A and reads the result with a 2 s timeout, scaled by
	 * 0.999991; a failed read gives -1 times that factor, still negative.
	 */
	public double getFreq() {
		double freqDUTB = 0.0;
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_FREQ_MEAS);
		freqDUTB = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_FREQ, 2000).asDouble(-1.0) * 0.999991;
		return freqDUTB;
	}

	/**
	 * Runs device initialisation once while ConfigManager.doInit is set; the flag is cleared only
	 * after initialisation returns normally, so an IOException leaves it set for the next call.
	 */
	public void prepareDeviceForFreqSearch() {
		try {
			if (ConfigManager.doInit) {
				initializeDevice(ConnectionManager.Board.BOTH);
				ConfigManager.doInit = false;
			}
		} catch (IOException e) {
			// that's fine
		}
	}



	/**
	 * Below 20 GHz with a prescaler under 2, chooses input attenuation from the measured beat
	 * power when autoAtt is on. Only the branch above 5 sends the attenuation to the device; the
	 * other branches change the config value. The power is stored as beatPower below 20 GHz; above
	 * it attenuation (when automatic) and beatPower become 0.
	 */
	public void set_attenuation() {
		Config config = dorrito.apph.config.manager.ConfigManager.getConfig();
		double atq = 0.0;
		if (config.frequency < 20e9) {
			atq = readPower();
			double pre = ConnectionHandler.getPrescaler();
			dorrito.apph.config.manager.ConfigManager.beatPower = atq;
			if (pre < 2) {
				// Weak beats (under -2 below 350 MHz, under 1 above it) set 32; between 1 and 5
				// sets 0; between -2 and 1 sets 0 unless 0 or 32 is already chosen.
				if (((atq < -2) && (config.frequency < 350e6))
						|| ((atq < 1) && (config.frequency > 350e6))) {
					if (config.getAdvMeasConfig().autoAtt) config.getAdvMeasConfig().att = 32.0;
				}
				if ((atq > 1) && (atq < 5)) {
					if (config.getAdvMeasConfig().autoAtt) config.getAdvMeasConfig().att = 0.0;
				}
				if ((atq > -2) && (atq < 1)) {
					if (config.getAdvMeasConfig().autoAtt && config.getAdvMeasConfig().att != 0 && config.getAdvMeasConfig().att != 32) config.getAdvMeasConfig().att = 0.0;
				}
				// Above 5, each extra unit (1 below 30 MHz, 2 otherwise) adds one step: 9 at 100
				// MHz gives round(4/2) = 2.
				if (atq > 5.0) {
					if (config.getAdvMeasConfig().autoAtt) {
						if (config.frequency < 30e6) {
							config.getAdvMeasConfig().att = (double) Math.round((atq - 5.0) / 1.0);
						} else if (config.frequency < 300e6) {
							config.getAdvMeasConfig().att = (double) Math.round((atq - 5.0) / 2.0);
						} else {
							config.getAdvMeasConfig().att = (double) Math.round((atq - 5.0) / 2.0);
						}
					}
					ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, (SCPI.CMD_IN_ATT.addParameter(String.format("%.1f", config.getAdvMeasConfig().att))));
				}
			}

		} else {
			if (config.getAdvMeasConfig().autoAtt) config.getAdvMeasConfig().att = 0.0;
			dorrito.apph.config.manager.ConfigManager.beatPower = 0.0;
		}
		dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.MEAS_SELECTION);
	}


	/**
	 * Lets the device run the phase-noise measurement. Each pass calls ATE_performMeasurement for
	 * both boards with the pending reset flag, then clears it, queries gain, loop bandwidth and
	 * Kphi, and publishes the trace with device and version details. Passes repeat while
	 * continuous measurement is on. measSuccessful and the done message are set only when the loop
	 * ends normally; a stop or IOException returns first. The GUI is enabled again and shadow and
	 * variance traces cleared in every case.
	 */
	public void ATE_measureFull(boolean useCheckStopSleep) {
		if (!ConnectionHandler.isConnected()) {
			ConfigManager.printMessage(eStat.WARN_CONNECTION, ConnectionManager.Board.NONE);
			return;
		}
		dorrito.apph.config.manager.ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
		// Restarted so the reported elapsed times count from here.
		TimeManager.startTimer();
		measSuccessful = false;
		ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE);
		ConfigManager.printRawMessage(String.format("delay: %.3fs", TimeManager.getMeasurementTimeS()));
		Config config = dorrito.apph.config.manager.ConfigManager.getConfig();
		try {
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
			Log.i("-----------------------------------------------------------------------------------");
			Log.i(" ---> Start ATE");

			double[][] res = null;
			ConnectionManager.Board currentBoard = ConnectionManager.Board.BOTH;
			PlotDataset2.PlotMeasurementType currentMeas = PlotDataset2.PlotMeasurementType.ABSOLUTE_PHASENOISE;
			APAxes traceAxes = new APAxes(XLABEL, YLABEL, ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG, ISample.eScale.LIN, null, null);

			do {
				if (checkStopMeasurement(useCheckStopSleep)) return;
				// ConfigManager.reset is consumed here; fullSearch_20G_ATE sets it when the
				// frequency or beat power changed.
				res = ATE_performMeasurement(currentBoard, traceAxes, ConfigManager.reset, currentMeas, config.getAvgConfig().nCor, config.getAvgConfig().nAvg);
				ConfigManager.reset = false;

				ConfigManager.setShadowTrace(null, ISample.eUnit.dBV_p_Hz);
				ConfigManager.setVarianceTrace(null, ISample.eUnit.dBV_p_Hz);

				double pnGain = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_PN_GAIN).asDouble(-1.0);
				APDevice d = ConnectionHandler.getCurrentDevice();
				String serial = d.getSerial();
				String fw = d.getFirmwareVersion();
				String name = d.getFullName();
				String gui = APVersionControl.getVersionString();


				// Loop frequency comes from Locking as left by the last lock run; fixed 0.2 values
				// are passed for the two beat amplitudes.
				PlotInfo info = new PlotInfo(
						currentMeas,
						Locking.loopFnA,
						config.frequency,
						ConfigManager.beatPower,
						pnGain,
						config.getAvgConfig().nAvg,
						config.getAvgConfig().nCor,
						traceAxes,
						0.2,
						0.2,
						config.getAdvMeasConfig().getSens(ConnectionManager.Board.A),
						config.getAdvMeasConfig().getSens(ConnectionManager.Board.B),
						0.0,
						config.isPulseDetected(),
						config.getSigDetConfig().plsRt,
						config.bitLength,
						config.getSigDetConfig().dc,
						serial,
						fw,
						name,
						gui);
				info.fBW = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_PN_LOOPBW).asDouble(-1.0);
				// The device reports one Kphi, used for both boards.
				info.kPhiA = info.kPhiB = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_PN_KPHI).asDouble(-1.0);

				if (checkStopMeasurement(useCheckStopSleep)) return;

				info.totalMeasurementTime = TimeManager.getMeasurementTimeS();
				ConfigManager.setTrace(res, null, false, info, null);

				if (config.getAutoImportStatus()) ConfigManager.importTraceToPlots(15);

			} while (config.getContMeasStatus());
			ConfigManager.printRawMessage(String.format("Time elapsed (after measurement): %.3fs", TimeManager.getMeasurementTimeS()));
		} catch (IOException e) {
			Log.exception(e);
			return;
		} finally {
			Log.i("-----------------------------------------------------------------------------------");
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
			ConfigManager.setShadowTrace(null, ISample.eUnit.dBc_p_Hz);
			ConfigManager.setVarianceTrace(null, ISample.eUnit.dBV_p_Hz);
		}
		measSuccessful = true;
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, TimeManager.getMeasurementTimeS());
	}


	@Override
	public boolean frequencySearchEnabled() {
		return true;
	}

	/**
	 * Snapshots the detected signal first and restores it in the finally block only when a stop
	 * was requested. External reference: auto search or 4A-or-newer boards run fullSearch_20G_ATE;
	 * otherwise READY is shown once. Internal reference: a switch from external arms
	 * initialisation and turns auto frequency on; auto mode or a 4A-or-newer board runs the full
	 * search, otherwise one search runs 200 kHz above the current frequency with pulse detection
	 * on during it.
	 */
	@Override
	public void periodicFrequencyCheck() {
		DetectedSignal oldDetectedSignal = new DetectedSignal().getFromConfiguration();
		try {
			updateSupplyCurrentFromDevice();
			dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON_UPDATE);
			dorrito.apph.config.manager.ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
			Config config = dorrito.apph.config.manager.ConfigManager.getConfig();
			if (!ConnectionHandler.isConnected()) return;
			if (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A).isExternal()) {
				if (config.isAutoFreqEnabled() || !ConnectionHandler.getCurrentDevice().hasAnalogOlderThan(APDevice.AnalogBoard.ANALOG20G_4A)) {
					Log.w("periodicFrequencyCheck: EXTERNAL & AUTO");
					fullSearch_20G_ATE();
				} else {
					if (autoDisabled) return;
					autoDisabled = true;
					ConfigManager.printMessage(eStat.READY, ConnectionManager.Board.NONE);
					dorrito.apph.config.manager.ConfigManager.beatValid = true;
					dorrito.apph.config.manager.ConfigManager.beatPower = -100.0;
				}
				dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				return;
			}
			if (!NoisefloorMeasurement.CurrentStatus.internal) {
				Log.i("ConfigManager.doInit  EXECUTE INITIALIZE !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				ConfigManager.doInit = true;
				NoisefloorMeasurement.CurrentStatus.internal = true;
				config.setAutoFreq(true);
				ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
			}
			ConfigManager.printMessage(eStat.UNWARN_FDUT_SEARCH, ConnectionManager.Board.NONE);
			if (config.isAutoFreqEnabled() || !ConnectionHandler.getCurrentDevice().hasAnalogOlderThan(APDevice.AnalogBoard.ANALOG20G_4A)) {
				autoDisabled = false;
				dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				fullSearch_20G_ATE();
				return;
			}
			Log.i("periodicFrequencyCheck:   f = %.4f MHz ", config.frequency / 1e6);
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", config.frequency + 200e3)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("ON"));
			frequencySearch();
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("OFF"));
			if (autoDisabled) return;
			autoDisabled = true;
			ConfigManager.printMessage(eStat.READY, ConnectionManager.Board.NONE);
			dorrito.apph.config.manager.ConfigManager.beatValid = true;
			dorrito.apph.config.manager.ConfigManager.beatPower = -100.0;
			dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
			return;
		} finally {
			if (checkStopMeasurement(false)) {
				oldDetectedSignal.applyToConfiguration();
			}
		}
	}

	/**
	 * Noise-floor run with user steps: the user is asked to switch off the device under test,
	 * sampling settings are found for an external reference, tune voltages go to mid-range, and
	 * the user steps the frequency from -20 % to +20 % and confirms one. After gain adjustment and
	 * level correction, FFT traces are read, repeating while continuous mode is on. The finally
	 * block always restores NORM reference (when external), OPEN mode and gain 0, and with pulses
	 * enabled runs two frequency searches.
	 */
	@SuppressWarnings("Duplicates")
	@Override
	public void measureFull(final boolean asymMode) {
		Log.e("Noisefloor Measurement");
		Config cfg = ConfigManager.getConfig();
		APDevice dev = ConnectionHandler.getCurrentDevice();
		TimeManager.startTimer();
		try {
			// The answer is not checked; the run continues once the dialog closes.
			JOptionPane.showConfirmDialog(Gui.gui, "Turn Off DUT");
			if (!ConnectionHandler.isConnected()) {
				ConfigManager.printMessage(eStat.WARN_CONNECTION, ConnectionManager.Board.NONE);
				return;
			}
			ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
			Log.i("-----------------------------------------------------------------------------------");
			measSuccessful = false; //assume failure. will be set true at end of measurement
			ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE);
            ConfigManager.printRawMessage(String.format("DELAY FROM CLICK TO MEASUREFULL: %.3fs", TimeManager.getMeasurementTimeS()));

			// Both time-trace panes are cleared at the start.
			ConfigManager.setTimeTrace(null, timeAxis, -1.0, 1.0, 1, false);
			ConfigManager.setTimeTrace(null, timeAxis, -1.0, 1.0, 2, false);

			// Auto prescaler is turned on for beat measurement
            ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_AUTO_PRESCALER.addParameter("ON"));

			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);

			// Sensitivities are refreshed from the device first, since snaptofreq and the
			// external-reference step below use them.
			ConnectionHandler.updateSensFromDevice();
			double tempFreq = 0;
			// newer analog boards use the exact frequency, older ones snap to a nearby frequency
			if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3C)) {
				double exactFrequency = cfg.frequency;
				tempFreq = exactFrequency;
			}
			else
			{
				// Older boards snap to a grid through snaptofreq, which also sets DELTAV.
				tempFreq = snaptofreq();
			}
			if (APVersionControl.debugVersion) ConfigManager.printRawMessage(String.format("USE FREQUENCY = %.6f  MHz", tempFreq / 1e6));


            if (dev.getReferenceMode(ConnectionManager.Board.A).isExternal()) {
                // External reference: the per-channel external sensitivities sensEx replace the
                // current values.
                cfg.getAdvMeasConfig().setSens(ConnectionManager.Board.A, cfg.getAdvMeasConfig().ch1.sensEx);
                cfg.getAdvMeasConfig().setSens(ConnectionManager.Board.B, cfg.getAdvMeasConfig().ch2.sensEx);
                ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
			}

            boolean isExternalReference = dev.getReferenceMode(ConnectionManager.Board.A).isExternal();

            // Forces EXT reference mode and recomputes CurrentStatus.minimal for board A; the
            // progress messages name both boards when cross-correlation is on.
            if (isExternalReference || CurrentStatus.minimal == null) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_REFERENCE_MODE.addParameter("EXT")); // set external reference mode
				Log.i("* detect beatMeasurementSettings");

				long tstart = System.currentTimeMillis();
				if (cfg.getAdvMeasConfig().xCorr()) {
					ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, ConnectionManager.Board.BOTH);
				} else {
					ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, ConnectionManager.Board.A);
				}

				CurrentStatus.minimal = getMinimalSettings(ConnectionManager.Board.A);

				if (checkStopMeasurement(asymMode)) return;
				if (cfg.getAdvMeasConfig().xCorr()) {
					ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, ConnectionManager.Board.BOTH, (System.currentTimeMillis() - tstart) / 1000.0);
				} else {
					ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, ConnectionManager.Board.A, (System.currentTimeMillis() - tstart) / 1000.0);
				}
			}
			if (checkStopMeasurement(asymMode)) return;

			ConfigManager.printRawMessage(String.format("Time elapsed: (after init) %.3fs", TimeManager.getMeasurementTimeS()));

			double minv = dev.getReference(ConnectionManager.Board.A).getReferenceTuneMin();
			double maxv = dev.getReference(ConnectionManager.Board.A).getReferenceTuneMax();
			// Tune voltages go to the middle of board A's range, e.g. 7.5 V for 0 to 15 V.
			double tunevolt = 0.5 * (maxv + minv);
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", tunevolt)));
			// Fixed at 0.8 per board, so with these values the checks below skip every stop path
			// and print DONE_DETECT_BEAT with 0.8/2 = 0.4 as the beat.
			double[] beatpower = {0.8,0.8};
			ConfigManager.printRawMessage(String.format("Time elapsed: (after beat read) %.3fs", TimeManager.getMeasurementTimeS()));

			if (checkStopMeasurement(asymMode)) return;

			// check beat power
            if (beatpower[0] <= 0 || cfg.getAdvMeasConfig().xCorr() && beatpower[1] <= 0) {
                if (beatpower[0] < 0 && beatpower[0]>-1.5) ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, ConnectionManager.Board.A, TimeManager.getMeasurementTimeS());
                if (cfg.getAdvMeasConfig().xCorr() && beatpower[1] < 0 && beatpower[1]>-1.5) ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, ConnectionManager.Board.B, TimeManager.getMeasurementTimeS());
                ConfigManager.printMessage(eStat.STOP_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE);
                parent.stopMeasurement();
                checkStopMeasurement(asymMode);
                return;
            }
            if (beatpower[0] > 0 && beatpower[0]<0.02 && !cfg.isPulsedEnabled()) ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, ConnectionManager.Board.A, TimeManager.getMeasurementTimeS());
            else if (beatpower[0] > 0 &&beatpower[0]<0.02) ConfigManager.printMessage(eStat.WARN_DETECT_BEAT, ConnectionManager.Board.A, TimeManager.getMeasurementTimeS());
            if (cfg.getAdvMeasConfig().xCorr() && beatpower[1] > 0 && beatpower[1]<0.02 && !cfg.isPulsedEnabled()) ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, ConnectionManager.Board.B, TimeManager.getMeasurementTimeS());
            else if (cfg.getAdvMeasConfig().xCorr() && beatpower[1] > 0 && beatpower[1]<0.02) ConfigManager.printMessage(eStat.WARN_DETECT_BEAT, ConnectionManager.Board.B, TimeManager.getMeasurementTimeS());

            if (beatpower[0] > 0.02 || (cfg.isPulsedEnabled() && beatpower[0] > 0.0001)) {
            	ConfigManager.printMessage(eStat.DONE_DETECT_BEAT, ConnectionManager.Board.A, tempFreq, ConnectionHandler.getCurrentGain(), beatpower[0]/2.0);
            } else {
            	parent.stopMeasurement();
            	if (checkStopMeasurement(asymMode)) return;
            }

			// Selects analog board A, and B as well with cross-correlation, before the frequency
			// is set.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
            if (cfg.getAdvMeasConfig().xCorr()) {
                if (beatpower[1] > 0.0001) ConfigManager.printMessage(eStat.DONE_DETECT_BEAT, ConnectionManager.Board.B, tempFreq, ConnectionHandler.getCurrentGain(), beatpower[1]/2.0);
                else {
                	parent.stopMeasurement();
                	if (checkStopMeasurement(asymMode)) return;
                }
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
            }
			if (checkStopMeasurement(asymMode)) return;

			// tempFreq, exact or snapped, is set before the sweep, which then changes the
			// frequency step by step.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", tempFreq)));

			ConfigManager.printMessage(eStat.START_LOCK_PROCESS, ConnectionManager.Board.BOTH);
			ConfigManager.printRawMessage(String.format("Time elapsed (before lock): %.3fs", TimeManager.getMeasurementTimeS()));
			ConfigManager.printRawMessage(String.format("Time elapsed (after lock): %.3fs", TimeManager.getMeasurementTimeS()));

			// Gain 30 for the visual sweep.
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.getGainCommand().addParameter("30"));

			// sweep from -20% to +20% of the set frequency until the user confirms the time trace
			double fstart = 0.8 * cfg.frequency;
			double fstop = 1.2 * cfg.frequency;
			double df = fstart;
			double freq = cfg.frequency;
			// Example: at 1 GHz the sweep runs 800, 808, 816.08 MHz and so on up to 1.2 GHz; YES
			// stores the shown frequency in the config and leaves, NO moves to the next step.
			for (; df < fstop; df *= 1.01) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_FREQ.addParameter(String.format("%.0f", df)));
				sleepMs(100);
				double[][][] data = readTimeSamples(4096, 512, 2);
				ConfigManager.setTimeTrace(data[0], timeAxis, -1.0, 1.0, 1, false);
				ConfigManager.setTimeTrace(data[1], timeAxis, -1.0, 1.0, 2, false);
				Log.e("Frequency: %s", Helper.f2S(df));
				int rr = JOptionPane.showConfirmDialog(Gui.gui, "Ok?");
				if (rr == JOptionPane.YES_OPTION) {
					freq = df;
					cfg.frequency = freq;
					break;
				}
				// Dividing by 1.0201 = 1.01² and then the loop's × 1.01 leaves df one step below
				// the shown value, e.g. 808 MHz is followed by 800 MHz.
				if (rr == JOptionPane.CANCEL_OPTION) {
					// step back so the same frequency is shown again
					df = df / 1.0201;
				}
			}

			// Adjusts gain on both boards with cross-correlation, otherwise on A, with
			// CurrentStatus.minimal.
			adjustGain(cfg.getAdvMeasConfig().xCorr() ? ConnectionManager.Board.BOTH : ConnectionManager.Board.A, CurrentStatus.minimal);

			if (checkStopMeasurement(asymMode)) return;

			ConfigManager.printRawMessage(String.format("Time elapsed (after gain adjust): %.3fs", TimeManager.getMeasurementTimeS()));

			double ref;
			if (cfg.getAdvMeasConfig().refMeas == RefMeas.SINGLE_EQUALDUT) {
				ref = 9.0;
			} else {
				ref = 6.0;
			}

			levelAdjust = true;
			// Example: beat 0.8 and ref 6 give 6 + 20·log10(0.2) ≈ -7.98 dB; a prescaler of 2
			// subtracts 6.02, giving ≈ -14.0 dB. ref is 9 for the SINGLE_EQUALDUT reference
			// measurement, 6 otherwise.
			levelAdjustment[0] = ref + 20 * Math.log10(beatpower[0] / 2 / 2);
			levelAdjustment[1] = ref + 20 * Math.log10(beatpower[1] / 2 / 2);

			double preDiv = ConnectionHandler.getPrescaler();
			levelAdjustment[0] -= 20 * Math.log10(preDiv);
			levelAdjustment[1] -= 20 * Math.log10(preDiv);

			APAxes axis = new APAxes(XLABEL, YLABEL, ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG, ISample.eScale.LIN, null, null);

			// TimeManager is restarted per pass in continuous mode so each trace reports its own
			// time.
			do//cont. measurement
			{
				if (ConfigManager.getConfig().getContMeasStatus())
					TimeManager.startTimer(); //reset time in case of continuous measurement
				String serial = dev.getSerial();
				String firmVersion = dev.getFirmwareVersion();
				String sourceName = dev.getFullName();
				String swVersion = APVersionControl.getVersionString();
                Config.SigDetConfig sigDetConfig = cfg.getSigDetConfig();

                // The bit length passed is duty cycle over pulse rate, which equals the pulse
                // width: 0.1 at 1000 Hz gives 100 µs.
                PlotInfo trace = new PlotInfo(
                    PlotDataset2.PlotMeasurementType.ABSOLUTE_PHASENOISE,
                    Locking.loopFnA,
                    cfg.frequency, ConfigManager.beatPower, ConnectionHandler.getCurrentGain(),
                    cfg.getAvgConfig().nAvg, cfg.getAvgConfig().nCor, axis,
                    beatpower[0] / (2),
                    beatpower[1] / (2),
                    cfg.getAdvMeasConfig().getSens(ConnectionManager.Board.A),
                    cfg.getAdvMeasConfig().getSens(ConnectionManager.Board.B),
                    0, cfg.isPulseDetected(),
                            sigDetConfig.plsRt,
                            sigDetConfig.dc / sigDetConfig.plsRt,
                            sigDetConfig.dc,
                    serial, firmVersion, sourceName, swVersion
                    );

				if (checkStopMeasurement(asymMode)) return;

				// Reads averaged FFT data for both boards with cross-correlation, otherwise for A,
				// with nCor and nAvg from the config.
				double[][] result = readFFTSamples(cfg.getAdvMeasConfig().xCorr() ? ConnectionManager.Board.BOTH : ConnectionManager.Board.A, true, trace, cfg.getAvgConfig().nCor, cfg.getAvgConfig().nAvg);
				double[][] fftshadow = getLastFFTSamplesShadow();

				Log.i("---> MeasureFull completed.");
				Log.i("-----------------------------------------------------------------------------------");

				ConfigManager.setShadowTrace(null, ISample.eUnit.dBV_p_Hz);
				ConfigManager.setVarianceTrace(null, ISample.eUnit.dBV_p_Hz);

				if (checkStopMeasurement(asymMode))
				return;

				trace.aver = cfg.getAvgConfig().nAvg;
				trace.corr = cfg.getAvgConfig().nCor;
				trace.totalMeasurementTime = TimeManager.getMeasurementTimeS();

				ConfigManager.setTrace(result, fftshadow, ConfigManager.showResidualNoisefloor, trace, spur2List);

				if (cfg.getAutoImportStatus())
					ConfigManager.importTraceToPlots(15);

				ConfigManager.printRawMessage(String.format("Time elapsed (after measurement): %.3fs", TimeManager.getMeasurementTimeS()));
			}
			while (cfg.getContMeasStatus());
		} catch (IOException exc) {
			Log.exception(exc);
			return;
		} finally {
			if (dev.getReferenceMode(ConnectionManager.Board.A).isExternal())
			{
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_REFERENCE_MODE.addParameter("NORM"));
			}
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("OPEN"));
            ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.getGainCommand().addParameter(String.format("%d", 0)));
			// Pulsed mode runs fullSearch_20G_ATE twice on the way out, even after a stop or
			// exception.
			if (cfg.isPulsedEnabled()) {
				Log.d("Perform Frequency Search after measurement.");
				fullSearch_20G_ATE();
				fullSearch_20G_ATE();
				Log.d("Perform Frequency Search after measurement. -> Done");
			}
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
            ConfigManager.setShadowTrace(null, ISample.eUnit.dBc_p_Hz);
            ConfigManager.setVarianceTrace(null, ISample.eUnit.dBV_p_Hz);
        }
        // This line is reached only when the try block completes. Early returns and exceptions
        // skip it.
        measSuccessful = true; //finished normally
        ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, TimeManager.getMeasurementTimeS());
    }

    /**
     * Chooses a frequency near config.frequency and records it in SpurDetector.setFrequency. When
     * hasAPPHIS1XSource() is true it clears low tuning-word bits; otherwise it rounds to 1 MHz,
     * 100 kHz or 10 kHz when within refRes and sets DELTAV to the remaining difference in volts.
     */
    private double snaptofreq() {
        Config cfg = ConfigManager.getConfig();

        double presc = ConnectionHandler.getPrescaler();
        double freqToSet = cfg.frequency;


        int snapped = 0;
        if (ConnectionHandler.getCurrentDevice().hasAPPHIS1XSource())
        {
            // Tuning word for a 3 GHz clock and a 32-bit word, truncated toward zero by the cast.
            long FTW =  (long) ((Math.pow(2,32)-1) / 3e9 * freqToSet); // frequency tuning word
            double DELTAF = cfg.getAdvMeasConfig().getSens(ConnectionManager.Board.A) * presc;

            double deltafresfreq = 3.e9/Math.pow(2,32);

            long df_bits = 1;
            // clear low FTW bits while the resulting frequency step stays below 5 x sensitivity
            for (; deltafresfreq * 2 * df_bits < 5*DELTAF; df_bits *= 2) {
                // -1 - df_bits is the bitwise complement of df_bits, so one bit is cleared per
                // pass. Example: sens 100 Hz/V and prescaler 1 give DELTAF 100; 0.6985 × 2 ×
                // df_bits stays under 500 for df_bits 1 to 256, so bits 0 to 8 are cleared and the
                // frequency drops to a multiple of 512 words, about 357.6 Hz.
                FTW = FTW & (-1-df_bits);
            }

            freqToSet = 3.e9 / (Math.pow(2,32)-1) * FTW;
            Log.i(" FTW = "+FTW);
            // Set on both paths; this path leaves DELTAV untouched.
            SpurDetector.setFrequency = freqToSet;
            return freqToSet;
        }

        double DELTAF = cfg.getAdvMeasConfig().getSens(ConnectionManager.Board.A) * presc;
        // Allowed snap distance: the frequency worth of tune maximum / 4.5 volts, or half a volt
        // for INTERNAL_HIGHSENS. Example: 15 V and 100 Hz/V give about 333 Hz.
        double refRes = ConnectionHandler.getCurrentDevice().getReference(ConnectionManager.Board.A).getReferenceTuneMax() / 4.5 * DELTAF;
        if (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS) {
            refRes = 0.5 * DELTAF;
        }
        // Tries 1 MHz, then 100 kHz, then 10 kHz and takes the first grid point within refRes; the
        // loop stops before 1 kHz.
        for (int div = 1000000; snapped == 0 && div > 1000; div /= 10) {
            double freqTmp = Math.round(freqToSet / div) * div;

            if (Math.abs(freqTmp - freqToSet) < refRes) {
                freqToSet = freqTmp;
                snapped = 1;
            }
        }

        // Example: 1,000,000,200 Hz snaps to 1 GHz on the 1 MHz grid, so DELTAV = 200/100 = 2 V
        // and the lock routines centre at 9.2 V; without a snap DELTAV is 0.
        DELTAV = (cfg.frequency - freqToSet) / DELTAF;
        Log.i("snaptofreq: snap frequency="+freqToSet+" sens="+DELTAF+" deltaV="+DELTAV);

        SpurDetector.setFrequency = freqToSet;
        return freqToSet;
    }



    /**
     * Derives record length N and divider for beat traces from reference mode, sensitivity, pulse
     * rate and frequency. A target capture time sampleschosen is chosen first; N becomes that time
     * in samples over div, capped at 2^20 and rounded up to a power of two of at least 2^8. Below
     * 30 MHz div then doubles until the trace lasts at least the target. The sensitivity is
     * refreshed from the device and the GUI first.
     */
    public MeasurementSettings getMinimalSettings(ConnectionManager.Board board) {
		MeasurementSettings tmpStg = new MeasurementSettings();

		// Starting values from setExp(11, 2, 2); N, div and exp are overwritten below.
		tmpStg.setExp(11, 2, 2);

		Config cfg = ConfigManager.getConfig();

		ConnectionHandler.updateSensFromDevice();
		ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);

		double sampleschosen;
		if (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A).isExternal()) {
			double maxv;

			// External reference: larger sensitivity gives a smaller divider (32768, 1024 above
			// 50, 8 above 2000, 1 above 8000) and a target of 2/sens seconds, e.g. 20 ms for 100.
			// At 30 MHz or more, div doubles here until the time reaches the target.
			tmpStg.div = 32768;
			maxv = cfg.getAdvMeasConfig().getSens(ConnectionManager.Board.A);
			// Raising sensitivity to at least 0.2 bounds the target at 2/0.2 = 10 s.
			if (maxv < 0.2) {
				maxv = 0.2;
			}

			if (maxv > 50) tmpStg.div = 1024;
			if (maxv > 2000) tmpStg.div = 8;
			if (maxv > 8000) tmpStg.div = 1;
			sampleschosen = 2/maxv;
			tmpStg.exp = 12;
			tmpStg.N = (int) Math.pow(2, tmpStg.exp);

			if (!(cfg.frequency < 30e6))
			{
				while (tmpStg.getMeasurementTimeS() < sampleschosen)
				{
					tmpStg.div = 2 * tmpStg.div;
				}
			}
		} else {
			// Pulsed: two pulse periods (2/plsRt) with div 4, 8 above 0.2 ms or 16 above 0.4 ms;
			// without a known rate 4 ms with div 1024.
			if (cfg.isPulsedEnabled()) {
				if (cfg.getSigDetConfig().plsRt > 0)
				{
					sampleschosen = 2 / (cfg.getSigDetConfig().plsRt);

					tmpStg.div = 4;

					if (sampleschosen>0.2e-3) tmpStg.div=8;
					if (sampleschosen>0.4e-3) tmpStg.div=16;
				}
				else
				{
					sampleschosen = 4e-3;
					tmpStg.div = 1024;
				}
			} else {
				// CW: 100 µs (800 µs above 20 GHz) with div 9, 32 above 31 MHz, or 4 above 100
				// MHz.
				sampleschosen = 100e-6;

				tmpStg.div = 9;

				if (cfg.frequency > 20e9) sampleschosen = 8*100e-6;
				if (cfg.frequency > 31e6) tmpStg.div = 32;
				if (cfg.frequency > 100e6) tmpStg.div = 4;
				if (cfg.frequency > 4e9) tmpStg.div = 4;
			}
		}
		// Example with a 250 MHz base rate at 1 GHz CW: 100 µs × 250 MHz / 4 = 6250 samples,
		// rounded up below to 8192 = 2^13.
		tmpStg.N = (int) (sampleschosen * ConnectionHandler.getCurrentDevice().getBaseSamplingRate() / tmpStg.div);
		// Cap at 2^20 = 1,048,576 samples.
		if (tmpStg.N > Math.pow(2, 20))
			tmpStg.N = (int) Math.pow(2, 20);


		int minexp=8;
		// The exponent starts at 8 and rises to the smallest power of two not below N, so N is at
		// least 256.
		tmpStg.exp = minexp;
		while (Math.pow(2, tmpStg.exp) < tmpStg.N) tmpStg.exp++;
		tmpStg.N = (int) Math.pow(2, tmpStg.exp);

		if (cfg.frequency < 30e6)
		{
			while (tmpStg.getMeasurementTimeS() < sampleschosen)
			{
				tmpStg.div = 2 * tmpStg.div;
			}
		}

		return tmpStg;
	}
	///////////////////////////		ATE interface functions

	public boolean fullSearch_20G_ATE() {

		// Finds the frequency and beat power of the device under test, judges whether the signal
		// is usable and updates config, status messages and plots. Pulsed and CW modes search
		// differently and skip repeat searches inside 10 s and 5 s windows. A relative frequency
		// change above AccuracyLimit counts as new and resets the history and minimal settings;
		// otherwise the reading rotates into f1..f5. Returns true only for a detected, usable
		// signal, after queueing a measurement in continuous mode.
		ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();

		double oldframRaw = 0;
		// Kept to compare with the new beat power at the end.
		double recentBeatPower = ConfigManager.beatPower;

		boolean freqSearchDoneSinceConnect = ConnectionHandler.getCurrentDevice().isFrequencySearchDoneSinceConnect();
		long timepast = System.currentTimeMillis();

		boolean DUTStatus;

		// with an external reference on newer analog boards, switch the reference to normal while searching
		if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_4A) && ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_REFERENCE_MODE.addParameter("NORM"));
		}

		if(config.isPulsedEnabled()) {
			// A pulsed search runs when none ran since connecting, the frequency is not finite or
			// negative, more than 10 s passed, or the previous search was CW; otherwise the stored
			// frequency is reused.
			if (!freqSearchDoneSinceConnect || !Double.isFinite(config.frequency) || config.frequency < 0 || timepast > _timeSinceLastSearch + 10000 || !lastSearchWasPulsed) {
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("OFF"));
				if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_4A)){
					config.frequency = oldframRaw = frequencySearch();
					lastSearchWasPulsed = true;
					if (config.frequency > 0){
						// The found frequency + 1 MHz goes to the device; with auto frequency on,
						// duty cycle and pulse rate are read as well.
						ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", config.frequency + 1e6)));}
					if (config.isAutoFreqEnabled()) {
						config.getSigDetConfig().dc = readDutyCycle();
						config.getSigDetConfig().plsRt = readPulseRate();
					}
					Log.i("------------------------------------------------- > f="+config.frequency);
					DUTStatus = config.frequency > 0;
				} else {
					double searchFreq = 20000;
					double searchBW = 32;
					// Older boards detect through a transient capture with 20000 and 32 before the
					// search, then set the found frequency + 100 kHz, then + 200 kHz, and switch
					// RF on again.
					DUTStatus = frequencyViaTransient((int)Math.round(searchFreq), (int)Math.round(searchBW));
					if (DUTStatus) {
						frequencySearch();
					}
					oldframRaw = config.frequency;
					Log.i("fullSearch_20G_ATE PULSED: raw f = %.4f MHz time passed=%.3f s", oldframRaw / 1e6, (timepast - _timeSinceLastSearch) / 1000.0);
					if (oldframRaw >0) {ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", oldframRaw+100000)));}
					if (oldframRaw >0) {ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", oldframRaw+200000)));}
					ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("ON"));
				}
				// The 10 s window restarts only when a frequency was found.
				if (config.frequency > 0) {
					_timeSinceLastSearch = timepast;
				}
			} else {
				oldframRaw = config.frequency;
			}

			// Pulsed mode reports no beat power.
			ConfigManager.beatPower = -100;
		}
		else {
			lastSearchWasPulsed = false;
			// A CW search clears the pulsed markers.
			ConfigManager.pulsedBeatLow = false;
			// Quick CW path: last search under 5 s ago, 1 MHz to 1.3 GHz, and a 3A-or-newer board.
			// It re-searches only when the beat power moved by more than 0.1; a failed RF-off
			// command ends the method with false.
			if(timepast < _timeSinceLastSearch + 5000 && config.frequency > 1e6 && config.frequency < 1.3e9 && ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3A)) {	// max.1.3GHz and min. 1 MHz

				DUTStatus = ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("OFF"));
				if (!DUTStatus) {
					return false;
				}
				double beatPowerNew = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_POW,3000).asDouble(-1);
				// A power reading of exactly -40 sets the frequency to -1, so detection below
				// fails.
				if(beatPowerNew == -40) {config.frequency=-1;}

				if(Math.abs(beatPowerNew-_power) > 0.1){	// power changed by more than 0.1dbm
					oldframRaw = frequencySearch();
					_power = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_POW,3000).asDouble(-1);		// power measurement
				}
				else oldframRaw = config.frequency;

				_power = beatPowerNew;

				ConfigManager.beatPower = _power;

				// RF goes back on only for an internal reference.
				if (!ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
					ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("ON"));
				}
			}
			else{
				oldframRaw = frequencySearch();
				ConfigManager.beatPower = readPower();
				// Boards older than 4A report beat power 0 above 27 GHz.
				if(ConnectionHandler.getCurrentDevice().hasAnalogOlderThan(APDevice.AnalogBoard.ANALOG20G_4A) && oldframRaw > 27E9) {
					ConfigManager.beatPower = 0.0;
				}
				Log.i("fullSearch_20G_ATE: raw f = %.4f MHz time passed=%.3f s", oldframRaw / 1e6, (timepast - _timeSinceLastSearch) / 1000.0);
				_timeSinceLastSearch = System.currentTimeMillis();
			}

			if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_4A) && ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_REFERENCE_MODE.addParameter("EXT"));
			}
			// The device is set 500 kHz above the found frequency.
			if(oldframRaw > 0) {ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", oldframRaw+500000)));}
		}

		if(checkStopMeasurement(false)) return false; // to do: check what happens with the measurement (when aborted, especially pulsed)

		// Detected means above 490 kHz and at most the device's maximum DUT frequency; -1 from a
		// failed search is not detected.
		boolean DUTDetected = 490000 < oldframRaw && oldframRaw <= ConnectionHandler.getMaxPNDutFrequency();
		Log.i("fullSearch PN found = " + DUTDetected + " f1 = " + oldframRaw);
		// Relative change threshold 1e-5 (10 kHz at 1 GHz), or 1.2e-6 for the low-noise reference
		// (1.2 kHz at 1 GHz).
		double AccuracyLimit = 0.00001;
		if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_LOWNOISE){
			AccuracyLimit = 0.0000012;}
		
		// No signal: frequency, history and beat power reset, so the next detection counts as new.
		if(!DUTDetected) {
			config.f1 = -1;
			config.frequency = -1;
			ConfigManager.beatPower = -100;
			config.freqcounter = 1;
			ConfigManager.beatValid = false; // to do: check what happens with the measurement (when aborted, especially pulsed)
		}

		if(DUTDetected){
			if ( Math.abs((oldframRaw-config.frequency)/oldframRaw) > AccuracyLimit || firstsearch){	// if frequency changed by more 0.001%
				firstsearch = false;
				Log.i("fullSearch ATE: NEW f = " + oldframRaw / 1e6 + " MHz ");

				// New frequency: sampling settings are recomputed, all five history slots take the
				// new value and the running measurement is marked for restart.
				CurrentStatus.minimal = getMinimalSettings(Board.A);

				config.freqcounter=1;
				ConfigManager.stableFrequency = false;
				ConfigManager.reset = true;	// restart measurement after new f found
				config.f5= oldframRaw;
				config.f4= oldframRaw;
				config.f3= oldframRaw;
				config.f2= oldframRaw;
				config.f1= oldframRaw;
				config.frequency = oldframRaw;
			}
			else{
				// freqcounter cycles 1 to 5 (5 goes to 6, then back to 1), so each stable reading
				// replaces one history slot in turn; stableFrequency marks the repeat.
				config.freqcounter ++;
				ConfigManager.stableFrequency = true;
				if(config.freqcounter>5) config.freqcounter=1;
				if(config.freqcounter==1) config.f1 = oldframRaw;
				if(config.freqcounter==2) config.f2 = oldframRaw;
				if(config.freqcounter==3) config.f3 = oldframRaw;
				if(config.freqcounter==4) config.f4 = oldframRaw;
				if(config.freqcounter==5) config.f5 = oldframRaw;
				config.frequency = (config.f1+config.f2+config.f3+config.f4+config.f5)/5d;
				config.frequency = oldframRaw;
			}

			if (config.isPulsedEnabled()) {
				// Message order: low peak power first (beat invalid), then duty cycle above 0.9,
				// pulse rate under 1000, duty cycle under 0.02, else a valid signal.
				if (ConfigManager.pulsedBeatLow) {
					ConfigManager.beatValid = false;			// to do: check what happens with the measurement (when aborted, especially pulsed)
					ConfigManager.printMessage(eStat.LOW_PEAKPOWER, Board.BOTH);
				}
				else {
					if (config.getSigDetConfig().dc > 0.9) {
						ConfigManager.beatValid = true;
						ConfigManager.printMessage(eStat.HIGH_DUTYCYCLE, Board.BOTH);
					} else if (config.getSigDetConfig().plsRt > 0 && config.getSigDetConfig().plsRt < 1000) {
						ConfigManager.beatValid = true;
						ConfigManager.printMessage(eStat.LOW_PRF, Board.BOTH);
					} else if (config.getSigDetConfig().dc > 0 && config.getSigDetConfig().dc < 0.02) {
						ConfigManager.beatValid = true;
						ConfigManager.printMessage(eStat.LOW_DUTYCYCLE, Board.BOTH);
					} else {
						ConfigManager.beatValid = true;
						ConfigManager.printMessage(eStat.VALID_DUT, Board.NONE);
					}
					ConfigManager.refreshGui(Config.GuiUpdate.PULSED);
				}
			}
			else {
				ConfigManager.beatValid = true;
				ConfigManager.printMessage(eStat.VALID_DUT, Board.NONE);
			}

			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);

			ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_OPC);

			// Both boards' tune voltage goes to 7 V before the beat is plotted.
			ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", 7.0)));
			plotBeatDuringFrequencySearch(config, oldframRaw);

			if(checkStopMeasurement(false)) return false;

		}
		else{
			ConfigManager.beatValid = false;
			// No signal: both trace panes are cleared.
			ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 1, false);
			ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2, false);

			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
			ConfigManager.printMessage(eStat.NO_DUT, Board.NONE);
		}

		if(DUTDetected) {
			// A beat-power change over 0.3 forces the next measurement to restart.
			if(Math.abs(recentBeatPower - ConfigManager.beatPower) > .3) {
				ConfigManager.reset = true;			//force recompute
			}

			if(ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("OFF"));
			}

			// Usable: pulsed with a valid beat, duty cycle of at least 0.02 and pulse rate over
			// 1000, or beat power above -20; otherwise CW reports LOW_POWER and the method returns
			// false.
			if((config.isPulsedEnabled() && ConfigManager.beatValid && config.getSigDetConfig().dc >= 0.02 && config.getSigDetConfig().plsRt > 1000) || ConfigManager.beatPower > -20 ) {
				ConfigManager.printMessage(eStat.VALID_DUT, Board.NONE);

				// Refreshes the tune-voltage history and GUI.
				updateDUTInfoTab();

				if (ConfigManager.getConfig().getContMeasStatus()) {
					ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.START_MEASUREMENT);
				}

				return true;
			} else if (!config.isPulsedEnabled()) {
				ConfigManager.printMessage(eStat.LOW_POWER, Board.BOTH);
			}

		}
		return false;
	}

	/* return frequency in Hz */
	public double frequencySearch() {
		// Returns the counted frequency in Hz, or -1. The first search after connecting always
		// runs a full frequency search and marks it done; later, with auto frequency off on
		// 4A-or-newer boards, only a power measurement runs and the stored frequency is returned.
		// The result query waits up to 20 s.
		Config config = ConfigManager.getConfig();

		double freq;

		// no frequency without a connection
		if(!ConnectionHandler.isConnected()) {
			return -1;
		}

		// clear error queue
		ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL);

		// The done flag is set before the command is sent, so a failed search still counts as
		// done.
		if (!ConnectionHandler.getCurrentDevice().isFrequencySearchDoneSinceConnect()) {
			ConnectionHandler.getCurrentDevice().setFreqSearchDoneSinceConnect();
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ_EXEC);
		}else {
			if(!config.isAutoFreqEnabled() && ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_4A)) {
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_POW_EXEC);
				freq = config.frequency;
				return freq;
			}
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ_EXEC);
		}

		// query frequency
		freq = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_CALC_FREQ, 20000).asDouble(-1);
		return freq;
	}

	// returns duty cycle as fraction
	public double readDutyCycle() {

		// clear error queue
		ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL);

		// query duty cycle
		double dc =  ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_DUTYCYCLE, 20000).asDouble(0);
		// Clears the error queue, then reads the duty cycle with a 20 s timeout; 0 when
		// unreadable.
		return dc;
	}

	/**
	 * Same pattern for the pulse rate; 0 when unreadable.
	 */
	public double readPulseRate() {
		// clear error queue
		ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL);

		// query pulse rate
		double pulseRate = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_PULSERATE, 20000).asDouble(0);
		return pulseRate;
	}

	/**
	 * Same pattern for the beat power; -40 when unreadable.
	 */
	public double readPower() {
		// clear error queue
		ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL);

		// query beat power
		double beatPower = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_CALC_POW, 20000).asDouble(-40);
		return beatPower;
	}

	/** Reads time traces with the minimal settings of board A and plots them to the beat
	 * traces in the PN GUI. This function does not check whether the device is still connected.
	 *
	 * @param config current configuration
	 * @param fmeasured measured frequency in Hz
	 */
	private void plotBeatDuringFrequencySearch(final Config config, double fmeasured) {
		// Refreshes CurrentStatus.minimal for board A, waits 300 ms and plots one channel, or two
		// with cross-correlation, filtered below 30 MHz.
		CurrentStatus.minimal = getMinimalSettings(Board.A);

		// plot first time samples
		sleepMs(300);
		int numberOfChannels = config.getAdvMeasConfig().xCorr() ? 2 : 1;

		if(ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isInternal()) {
			plotBeat(CurrentStatus.minimal.N, CurrentStatus.minimal.div, numberOfChannels, (fmeasured < 30000000));
		}else
			plotBeat(CurrentStatus.minimal.N, CurrentStatus.minimal.div, numberOfChannels, (fmeasured < 30000000));
	}

	// plot normalized samples
	private void plotBeat(final int n, final int div, int channels, boolean filter) {

		// Reads and plots a normalised beat trace: the axis spans 90 % of the trace time, or of
		// 0.1 s when that time is not positive; the traces are filtered when asked. In pulsed mode
		// setTimeTrace gets false as its last argument and pulsedBeatLow is set when channel 1's
		// swing is under 0.1.
		MeasurementSettings minimal = new MeasurementSettings();
		minimal.set(n,div,channels);
		double time = minimal.getMeasurementTimeS();

		if (time <= 0.0) {
			time = 0.1;
		}

		timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0.0, time * 0.9), null);

		double[][][] rawTracesChannel = readTimeSamples(n, div, channels);

		if (checkStopMeasurement(false)) {
			return;
		}

		// antialiasing filter if sample rate is low
		if (filter) {
			rawTracesChannel[0][1] = Helper.lowPass10Percent(rawTracesChannel[0][1]);

			if (channels == 2) {
				rawTracesChannel[1][1] = Helper.lowPass10Percent(rawTracesChannel[1][1]);
			}
		}

		// removeOffset's result is stored per channel in ConfigManager.offset.
		ConfigManager.offset[0] = Helper.removeOffset(rawTracesChannel[0][1]);
		if (channels == 2){
			ConfigManager.offset[1] = Helper.removeOffset(rawTracesChannel[1][1]);
		}

		boolean stop = !ConfigManager.getConfig().isPulsedEnabled();

		ConfigManager.setTimeTrace(rawTracesChannel[0], timeAxis, -1, 1, 1, stop);
		if (channels == 2) {
			ConfigManager.setTimeTrace(rawTracesChannel[1], timeAxis, -1, 1, 2, stop);
		} else {
			ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2, stop);
		}

		if (ConfigManager.getConfig().isPulsedEnabled()) {
			double[] peakPowerChannel0 = Helper.getExtremes(rawTracesChannel[0][1]);
			ConfigManager.pulsedBeatLow = (peakPowerChannel0[0] - peakPowerChannel0[1]) < 0.1;
		}

	}

	/**
	 * Reads both tune voltages (0 when a query gives no number), appends time, frequency in MHz,
	 * beat power and both voltages to freqTraceList, drops points older than 30 s and sends the
	 * history to the frequency charts. Times are relative to now, so all are zero or negative, and
	 * the y range is ±5 ppm, e.g. ±5 kHz at 1 GHz. Returns {VtuneA, VtuneB}.
	 */
	@Override
	public double[] updateDUTInfoTab(){
		Config config = ConfigManager.getConfig();
		double[] vtune= {0,0};

		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
		vtune[0] = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asDouble(vtune[0]);

		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
		vtune[1] = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asDouble(vtune[1]);

		double timeNow = (System.currentTimeMillis()-freqTraceStart)/1000.0;

		freqTraceList.add(new double[] { timeNow, config.frequency/1000000.0/* Hz to MHz	*/,
				ConfigManager.beatPower, vtune[1], vtune[0]});

		// remove every point that is older than 30 s
		// 0: time in s, 1: frequency in MHz, 2: power in dBm, 3: VtuneB in V, 4: VtuneA in V
		while(!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < timeNow-30) {
			freqTraceList.remove(0);
		}

		// convert the list into X and Y arrays for the charts
		double[][] freq = new double[2][freqTraceList.size()];
		double[][] beat = new double[2][freqTraceList.size()];
		double[][] volt = new double[3][freqTraceList.size()];

		for(int i = 0; i < freqTraceList.size(); i++) {
			// One shared time axis for all three charts.
			volt[0][i] = beat[0][i] = freq[0][i] = freqTraceList.get(i)[0]-timeNow;
			freq[1][i] = freqTraceList.get(i)[1];
			beat[1][i] = freqTraceList.get(i)[2];
			volt[1][i] = freqTraceList.get(i)[3];
			volt[2][i] = freqTraceList.get(i)[4];
		}

		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

		// Example: 1 GHz gives a range of 999,995,000 to 1,000,005,000 Hz.
		ConfigManager.setFreqTrace(freq, beat, volt, 0.999995 * config.frequency, 1.000005 * config.frequency);

		while(!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < timeNow-30) freqTraceList.remove(0);//Keeps only the last 30 secs data

		return vtune;
	}

    /**
     * Quadrature lock for 3C-or-newer analog boards, dispatched for references other than
     * low-noise. It follows CW_lockAPPH20G: start in QUAD, send unlocked boards to HELP with
     * helper voltages, test lock near the 7.2 V + DELTAV centre, verify quadrature and step helper
     * levels when a tune voltage leaves (vtuneMIN, vtuneMAX). Tune limits sit 0.2 V inside the
     * reference range, R3 drops to 10 % while A is far from the centre, and quadrature retries
     * stop at the first failure. Returns false on timeout, false lock, stop, or an unsteady lock
     * above 9.9 MHz unless bWIncTried.
     */
    private boolean Analog3C_CW_lockAPPH20G(ConnectionManager.Board board, LockParam lpA, LockParam lpB, double v_rangeA, double v_rangeB,boolean bWIncTried ) throws IOException {
        Config cfg = ConfigManager.getConfig();
        APDevice device = ConnectionHandler.getCurrentDevice();
        boolean isQuad = board.contains(ConnectionManager.Board.B);

        double vGND_A= getGND(0), vGND_B=getGND(1);

        double fc = cfg.frequency;
        double orig_rangeA= v_rangeA, orig_rangeB=v_rangeB;

        // range at least 0.6
        if(v_rangeA<0.6) v_rangeA=0.6;
        // Amplitudes under 0.6 are raised for the helper window only; orig_rangeA and orig_rangeB
        // go unchanged to checklock. Example: 1.0 gives 2.75 and 2.25 V.
        if(v_rangeB<0.6) v_rangeB=0.6;
        double vup_A   = vGND_A+(v_rangeA/4.0d);
        double vdwn_A  = vGND_A-(v_rangeA/4.0d) ;

        double vup_B   = vGND_B+(v_rangeB/4.0d);
        double vdwn_B  = vGND_B-(v_rangeB/4.0d) ;

        // Example: a range of 0 to 15 V gives limits 0.2 and 14.8 V.
        double vtuneMAX=  device.getReference(ConnectionManager.Board.A).getReferenceTuneMax()-.2d; 
        double vtuneMIN = .2d+ device.getReference(ConnectionManager.Board.A).getReferenceTuneMin();

        double vtuneCENT = 7.2d +DELTAV  ;
        double vRange = 2.0;

        boolean isExternal = device.getReferenceMode(ConnectionManager.Board.A).isExternal();
        boolean isLNoise = ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A)==APDevice.ReferenceMode.INTERNAL_LOWNOISE;
        if(isLNoise) {
            Log.i("-------------------------------------------------------------------------------------------------------> LN LN!!");
            vRange = 3.0;
            vtuneMIN = 0.5;
              // Low-noise above 100 kHz: limits 7 V either side of the centre, e.g. 0.2 to 14.2 V
              // with DELTAV 0.
              if (cfg.frequency>100*1000.0) {
                vRange = 14.0;
                vtuneMIN = (vtuneCENT-vRange/2.0f);
                vtuneMAX = (vtuneCENT+vRange/2.0f);
            }

            //  F>8GHz Einschränken  schwer lock
            if (cfg.frequency>8.0E9) {
                vRange = 14.0;
                vtuneMIN = (vtuneCENT-vRange/2.0f);
                vtuneMAX = (vtuneCENT+vRange/2.0f);
            }

            vup_A   = vGND_A+(v_rangeA/2.0d);
            vdwn_A  = vGND_A-(v_rangeA/2.0d) ;

            vup_B   = vGND_B+(v_rangeB/2.0d);
            vdwn_B  = vGND_B-(v_rangeB/2.0d) ;

        }
        if (isExternal) {
            Log.i("-------------------------------------------------------------------------------------------------------> EXT!!");
        }
        // vRange is 15 from here on in both cases; it is the allowed distance from the centre and
        // between the two tune voltages.
        vRange = (isExternal?15:15);
        long  TIMEOUTms = 6000;
        if (ConfigManager.getConfig().frequency < 30E6) { // f <30 Mhz harter Timeout
            TIMEOUTms = 25000;
        }

        long startms = System.currentTimeMillis();
        long vA_change=System.currentTimeMillis(),vB_change=System.currentTimeMillis();
        ConnectionManager.Board failedBoards = board;

        ConnectionManager.Board lockedBoard = ConnectionManager.Board.NONE;



        timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL),Lang.get(Lang.Str.PN_TIME_YLABEL),ISample.eUnit.s  ,ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN,new Range(0 , 0.032),null);
        MeasurementSettings M = new MeasurementSettings();
        // Lock-check traces: N 1024 and div 256, N 8192 below 30 MHz; omega under 120 gives N × 4,
        // under 60 gives div × 4, and low-noise gives div × 4.
        M.N = (int) (Math.pow(2, 10));
        M.div = 256;
        M.ch = 2;


        if (ConfigManager.getConfig().frequency < 30E6) {
            M.N = (int) (Math.pow(2, 13));
            M.div = 256;
        }


        if (lpA.omega < 120) M.N *=4;
        if (lpA.omega < 60 )   M.div *=4;
        if (isLNoise) {
            M.div *=4;
        }

        // Helper resistance for R3 and R1 is 1000; low-noise loops slower than omega 600 use each
        // loop's R1.
        double LOCKR3A=1.0E3,LOCKR3B=1.0E3;
        double LOCKR1A=lpA.r1,LOCKR1B=lpB.r1;

        if(isLNoise) {
            TIMEOUTms = 25000;
            vup_A   = vGND_A+(v_rangeA/4.0d);
            vdwn_A  = vGND_A-(v_rangeA/4.0d) ;

            vup_B   = vGND_B+(v_rangeB/4.0d);
            vdwn_B  = vGND_B-(v_rangeB/4.0d) ;

            LOCKR3A = 1000;
            LOCKR3B = 1000;

            if (vup_A-vGND_A<0.1) {vdwn_A   = vGND_A-(0.1d);vup_A  = vGND_A+(0.1d);}
            if (vup_B-vGND_B<0.1) {vdwn_B   = vGND_B-(0.1d);vup_B  = vGND_B+(0.1d);}
            if(lpA.omega<600) {
                LOCKR3A = lpA.r1;
                LOCKR3B = lpB.r1;
            }
        }


        boolean locked=false;
        int cp=0;
        int quadT=0;
        double  bw = 0.0f;
        double vt_A=0.0,vt_B=0.0;


        Log.i("-------------------------------->  3C_CW_lockAPPH20G  ------------------------------------------------------");
        Log.i("3C_lockAPPH20G: START VgndA : " + vGND_A + " VgndB : " + vGND_B + " Vcenter : " + vtuneCENT + " Vmax : "  + vtuneMAX);
        ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH , SCPI.CMD_MODE.addParameter("QUAD"));
        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_C.addParameter(String.format("%d", lpA.cN)));
        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_C.addParameter(String.format("%d", lpB.cN)));

        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A))));
        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A)))); //erhöht

        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));

        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(lpA.r2))));
        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(lpB.r2))));

        double BW = lpA.omega/6.3;
        double tune[]=getTune();
        double vtA=tune[0],vtB=tune[1];

        // Start check with factor 0.2 against the unclamped amplitudes; lock also needs the tune
        // voltage in range.
        ConnectionManager.Board lockval = checklock(orig_rangeA, orig_rangeB, isQuad,M,0.2d);

        if (checkStopMeasurement(false)) return false;
        boolean lockA = lockval.contains(ConnectionManager.Board.A)  && vtA > vtuneMIN && vtA < vtuneMAX;
        boolean lockB = lockval.contains(ConnectionManager.Board.B)  && vtB > vtuneMIN && vtB < vtuneMAX;

        if (lockA) ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpA.r1))));
        if (lockB) ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpB.r1))));

        double vA=vup_A;// VOLTAGE
        double vB=vup_B;// VOLTAGE

        // A tune voltage in the lower half of the range selects the lower helper level.
        if(vtA<vtuneMAX/2.0d) vA=vdwn_A;
        if(vtB<vtuneMAX/2.0d) vB=vdwn_B;

        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter( String.format("%.2f",vA)));
        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter( String.format("%.2f",vB)));

        if (!lockA) {
            ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_MODE.addParameter("HELP"));
            ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A))));
            ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A)))); //erhöht
        }

        if (!lockB) {
            ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("HELP")); //HELP
            ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
            ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
        }

        Log.i("CW_lockAPPH20G: START with Vtmin : " + vtuneMIN + " VRange : " + vRange + " /  VtuneMAX=" +vtuneMAX );

        // first lock attempt
        if(lockA && lockB) {
            // Both already locked: recheck, counting B as locked when not requested, then sample
            // quadrature six times 50 ms apart; only the last sample decides.
            lockval = checklock(orig_rangeA, orig_rangeB, isQuad,M,0.2d);
            if (checkStopMeasurement(false)) return false;
            lockA = lockval.contains(ConnectionManager.Board.A);
            lockB = !isQuad || lockval.contains(ConnectionManager.Board.B);

            //************* QUADTEST **********************************
            if(lockA && lockB)  {
                Log.i("CW_lockAPPH20G START: Verify lock with QUADTEST "); quadT=0;
                locked=  (checkQuadrature(isQuad,M,0.2d) && checkTuneValid());
                if (checkStopMeasurement(false)) return false;


                tune=getTune();
                vt_A=tune[0];
                vt_B=tune[1];

                while(quadT<5) { // TEST
                    locked=  (checkQuadrature(isQuad,M,0.2d) && checkTuneValid());
                    if (checkStopMeasurement(false)) return false;
                    sleepMs(50);
                    quadT++;
                    Log.i(quadT+" locked = " + locked );

                }
                if (quadT==5 && !locked) {  // false lock -> release wrong lock
                    lockA= false;
                    lockB = false;
                    ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
                    Log.i("CW_lockAPPH20G: NO QUAD LOCK AT START. Continue locking");
                } else {
                    Log.i("CW_lockAPPH20G: QUAD LOCKED CONFIRMED.");
                }
            }
        }

        long start=System.currentTimeMillis();
        if(isExternal) { // external Reference
            // An external reference always enters the loop in HELP mode.
            ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
            lockA= false;
            lockB = false;
        }
        //******************************************** MAIN LOOP LOCKING ****************************************************
        while ((!lockA || (isQuad && !lockB)) && (System.currentTimeMillis()-start<TIMEOUTms) ){
            //******************** check VOLTAGES*********************
            tune=getTune();
            vt_A=tune[0];
            vt_B=tune[1];
            sleepMs(10);
            double deltaA=Math.abs(vtuneCENT-vt_A)  ,  deltaB=Math.abs(vtuneCENT-vt_B)  ;
            // Far from the centre (distance of at least vRange) R3 drops to a tenth of the helper
            // resistance; closer in it goes back to the full value.
            if (deltaA < vRange) {
                ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A))));
            } else {
                ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A*0.1)))); //DEC P3
            }

            if (deltaA < vRange) {
                ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
            } else {
                ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B*0.1)))); //DEC P3
            }

            // Lock is tested only while a tune voltage is within vRange of the centre; factor 0.8
            // below 29.9 MHz, else 0.2.
            if (deltaA < vRange || deltaB < vRange) {
                if (fc <29.9E6) {
                    lockval = checklock(orig_rangeA, orig_rangeB, isQuad,M,0.8d);
                } else {
                    lockval = checklock(orig_rangeA, orig_rangeB, isQuad,M,0.2d);
                }
                if (checkStopMeasurement(false)) return false;
                lockA = lockval.contains(ConnectionManager.Board.A) && vt_A > vtuneMIN && vt_A < vtuneMAX;
                lockB = lockval.contains(ConnectionManager.Board.B) && vt_B > vtuneMIN && vt_B < vtuneMAX;
            }
            if (lockA) {
                Log.i("CW_lockAPPH20G: lockedA-->  VtuneA/ VtuneB=%.2f  / %.2f",vt_A,vt_B);
                ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_MODE.addParameter("QUAD"));
                ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpA.r1))));
            }

            if (lockB) {
                Log.i("CW_lockAPPH20G: lockedB-->  VtuneA/ VtuneB=%.2f  / %.2f",vt_A,vt_B);
                ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("QUAD"));
                ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpB.r1))));
            }



            if (lockA || lockB) {  // CHECK locked

                // CHECK LOCK FREQ
                tune=getTune();
                vt_A=tune[0];
                vt_B=tune[1];
                if (fc <29.9E6) {
                    lockval = checklock(orig_rangeA, orig_rangeB, isQuad,M,0.8d);
                } else {
                    lockval = checklock(orig_rangeA, orig_rangeB, isQuad,M,0.2d);
                }
                if (checkStopMeasurement(false)) return false;

                if (lockA) lockA = lockval.contains(ConnectionManager.Board.A) && vt_A > vtuneMIN && vt_A < vtuneMAX;
                if (lockB) lockB = lockval.contains(ConnectionManager.Board.B) && vt_B > vtuneMIN && vt_B < vtuneMAX;

                if (lockA) Log.i("CW_lockAPPH20G:  A now locked  in Quad : Vtune=%.2f", vt_A);
                if (lockB) Log.i("CW_lockAPPH20G:  B now locked  in Quad : Vtune=%.2f", vt_B);
                else Log.i("CW_lockAPPH20G:  B NOT locked  in Quad : Vtune=%.2f", vt_B);



                // Tune voltages more than vRange apart count as a false lock on both boards.
                if (Math.abs(vt_A-vt_B) > vRange) { // Cross-Check tune
                    lockA = false;
                    lockB = false;
                    Log.i("CW_lockAPPH20G:  tune A/B different : VtuneA/B=%.2f  / %.2f",vt_A,vt_B);
                }

                if (!lockA) {
                    ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_MODE.addParameter("HELP"));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A))));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A)))); //erhöht
                }

                if (!lockB) {
                    ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("HELP")); //HELP
                    ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B)))); //reset R1
                }
            }





            //************* QUADTEST **********************************
            if (lockA && lockB){
                Log.i("CW_lockAPPH20G: VERIFY LOCK WITH QUADTEST :  " + M.toString() + " -> " +M.getMeasurementTimeS()+"s");
                sleepMs(300);
                quadT=0;

                if (fc < 29.9E6||ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS ) {
                    locked=  checkQuadrature(isQuad,M,0.8d);
                } else {
                    locked=  checkQuadrature(isQuad,M,0.2d);
                }
                if (checkStopMeasurement(false)) return false;

                // Unlike the start-up test, retries continue only while quadrature holds, so the
                // first check and five more, each after 1500/omega ms, must all pass.
                while(quadT<5 && locked) { // TEST

                    sleepMs((int)(1500 / lpA.omega));

                    quadT++;
                    if (fc < 29.9E6||ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS) {
                        locked=  checkQuadrature(isQuad,M,0.8d);
                    } else {
                        locked=  checkQuadrature(isQuad,M,0.2d);
                    }

                    if (checkStopMeasurement(false)) return false;

                    Log.i("    " +quadT+" locked = " + locked);
                }
                // Any quadrature failure returns both boards to HELP with helper resistances and
                // the loop continues.
                if (locked) {
                    Log.i(" QUAD LOCKED CONFIRMED.");
                    break;
                } else {
                    lockA= false;
                    lockB = false;
                    ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A))));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A)))); //erhöht
                    ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));

                    Log.i("ERROR: NO QUAD LOCKED. Continue locking");
                }
            }
            //**********************************************************************

            //======================================= CHECK VOLTAGE   ===========================================================

            long actms= System.currentTimeMillis(); //timestamps

            if(vt_A>vtuneMAX) {
                // Same stepping as CW_lockAPPH20G: at most once a second the level widens by a
                // fifth of its offset while the helper sits above ground, is applied, and then
                // shrinks by a tenth toward ground.
                if(vA<vGND_A||(actms-vA_change>1000)) {
                    Log.i("CHECK VOLTAGE RANGES: "+ " tA="+(actms-vA_change)+" tB ="+(actms-vB_change));
                    if((actms-vA_change>1000) && vA>vGND_A){vA_change=actms;vup_A+=(vup_A-vGND_A)/5;}
                    vA=vup_A;vup_A-=(vup_A-vGND_A)/10;
                    Log.i("go DOWN A Vup=" + vdwn_A  +    " Vdown=" +  vup_A + " r3a=" + LOCKR3A   );
                    if (!lockA)      ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f",vA)));
                }
                ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A))));
            }

            if(vt_A<vtuneMIN)      {
                if(vA>vGND_A||(actms-vA_change>1000)) {
                    Log.i("CHECK VOLTAGE RANGES: "+ " tA="+(actms-vA_change)+" tB ="+(actms-vB_change));
                    if((actms-vA_change>1000) && vA<vGND_A){vA_change=actms;vdwn_A-=(vGND_A-vdwn_A)/5;}
                    vA=vdwn_A;vdwn_A+=(vGND_A-vdwn_A)/10;
                    Log.i("go UP A Vup=" + vdwn_A  +    " Vdown=" +  vup_A + " r3a=" + LOCKR3A   );
                    if (!lockA)  ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f",vA)));
                }
                ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3A))));
            }

            if(vt_B>vtuneMAX) {
                if(vB<vGND_B||(actms-vB_change>1000)) {
                    Log.i("CHECK VOLTAGE RANGES: "+ " tA="+(actms-vA_change)+" tB ="+(actms-vB_change));
                    if ((actms - vB_change > 1000) && vB > vGND_B) {
                        vB_change = actms;
                        vup_B += (vup_B - vGND_B) / 5;
                    }
                    vB = vup_B;
                    vup_B -= (vup_B - vGND_B) / 10;
                    Log.i("go DOWN B Vup=" + vdwn_B + " Vdown=" + vup_B + " r3b=" + LOCKR3B);
                    if (!lockB)
                        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vB)));
                }
                    ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
            }
            if(vt_B<vtuneMIN)      {
                if(vB>vGND_B||(actms-vB_change>1000)) {
                    Log.i("CHECK VOLTAGE RANGES: "+ " tA="+(actms-vA_change)+" tB ="+(actms-vB_change));
                    if((actms-vB_change>1000) && vB<vGND_B){vB_change=actms;vdwn_B-=(vGND_B-vdwn_B)/5;}
                    vB=vdwn_B;vdwn_B+=(vGND_B-vdwn_B)/10;
                    Log.i("go UP B Vup=" + vdwn_B  +    " Vdown=" +  vup_B + " r3b=" + LOCKR3B  );
                    if (!lockB)    ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vB)));
                }
                ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(LOCKR3B))));
            }
            if (checkStopMeasurement(false)) return false;
        }

        // The loop ended before the timeout, so both boards locked and quadrature was confirmed.
        if(System.currentTimeMillis()-start< TIMEOUTms){
            Log.i (System.currentTimeMillis()-startms+" LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : ");
            failedBoards = ConnectionManager.Board.NONE;
            tune=getTune();
            vt_A=tune[0];
            vt_B=tune[1];
            // False lock: tune voltages more than 20 % of vtuneMAX apart, e.g. 2.96 V for a 14.8 V
            // limit.
            if(isQuad && (Math.abs(vt_A-vt_B)>(0.20d*vtuneMAX))) {
                lockA =  vt_A>vtuneMIN  && vt_A<vtuneMAX ;// Tune ok
                lockB =  vt_B>vtuneMIN  && vt_B<vtuneMAX ;// Tune ok
                Log.i("ERROR: FALSE LOCK DETECTED  tuneA=" + vt_A + " tuneB=" + vt_B);
                failedBoards = ConnectionManager.Board.BOTH;
            }

            boolean extRef = device.getReferenceMode(ConnectionManager.Board.A).isExternal();
            if(extRef) {
                double timeMS = CurrentStatus.minimal.getMeasurementTimeS();
                long tstart=System.currentTimeMillis();
                Log.i("wait to stabilize for " + 2.0 * timeMS + " secs");
                while (System.currentTimeMillis()-tstart < 1000.0*timeMS) {
                    checkQuadrature(isQuad,M,0.2d);
                    sleepMs(300);
                }
            }
            if (fc > 9.9E6 && !bWIncTried && checkBWincreaseNeeded(M)) {
                Log.i(" LOCK is not stable. Increase BW");
                increaseBWneeded = true;
                return false;
            }
        }

        // Final settings on every path that reaches here: R3 takes each loop's R1 and the helpers
        // return to ground.
        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter( String.format("%.0f",LockParam.roundResistance(lpA.r1))));
        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter( String.format("%.0f",LockParam.roundResistance(lpB.r1))));
        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter( String.format("%.2f",vGND_A)));
        ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter( String.format("%.2f",vGND_B)));

        Log.i(" QUADLOCK true / failed Boards = " + failedBoards);
        // On timeout failedBoards still holds the requested boards, so the result is false.
        return failedBoards == ConnectionManager.Board.NONE;
    }


    /**
     * Quadrature lock used on 3C-or-newer boards with the low-noise reference. R2 is tripled
     * during the lock and restored at the end. Besides the checklock result, the beat estimates
     * BEATA and BEATB that checklock stores steer each board: above three times the sensitivity
     * Kvco the board goes to HELP with R3 at 5 %; between one and three times to HELP with full
     * R3; below that it is left alone. Helper stepping, verification, false-lock and stability
     * checks follow the other routines; skipCheckIncDevice skips the stability check.
     */
    private boolean Nov19_CW_lockAPPH20G(ConnectionManager.Board board, LockParam param1, LockParam param2,
                                             double Vrel_A, double Vrel_B, boolean skipCheckIncDevice) throws IOException {
        Config config = ConfigManager.getConfig();
        APDevice device = ConnectionHandler.getCurrentDevice();
        boolean isbothA = board.contains(ConnectionManager.Board.B);
        double  VgndA = getGND(0);
        double  VgndB = getGND(1);
        double fc = config.frequency;
        double oldVrel_A=Vrel_A;
        double oldVrel_B=Vrel_B;

        if(Vrel_A<0.6)Vrel_A=0.6;
        if(Vrel_B<0.6)Vrel_B=0.6;

        // Example: Vrel 1.0 gives helper levels of 2.75 and 2.25 V.
        double VpA = VgndA + Vrel_A/4 ;
        double VmA = VgndA - Vrel_A/4 ;
        double VpB = VgndB + Vrel_B/4 ;
        double VmB = VgndB - Vrel_B/4 ;
        double VtMax = device.getReference(ConnectionManager.Board.A).getReferenceTuneMax() - 0.2;
        double VtMin = 0.2 + device.getReference(ConnectionManager.Board.A).getReferenceTuneMin();
        double VtCenter = 7.2 + DELTAV;
        double VRange = 2.0;
        final boolean isExternal = device.getReferenceMode(ConnectionManager.Board.A).isExternal();
        int LOWNOISE = (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_LOWNOISE)? 1:0;
        double Kvco = config.getAdvMeasConfig().getSens(ConnectionManager.Board.A);
        if(LOWNOISE==1) {
            Log.i("-------------------------------------------------------------------------------------------------------> LN LN!!");
            // Low-noise: limits 7 V either side of the centre, e.g. 0.2 to 14.2 V with DELTAV 0;
            // VRange 14 is also the allowed gap between the two tune voltages.
            VRange  = 14;
            VtMax = VtCenter + VRange/2 ;
            VtMin = VtCenter - VRange/2 ;

            VpA = VgndA + Vrel_A/2;
            VmA = VgndA - Vrel_A/2 ;
            VpB = VgndB + Vrel_B/2;
            VmB = VgndB - Vrel_B/2 ;
        }
        long TimeOut=6000;

        if(ConfigManager.getConfig().frequency<30000000)TimeOut=25000;

        long t1 = System.currentTimeMillis();
        long t1A = System.currentTimeMillis();
        long t1B = System.currentTimeMillis();
        Board BoardResult = board;
        Board BoardResultLocked = Board.NONE;
        int iA = 0, iB=0;

        double[] AverageVtune = {0, 0};

        double BeatFA=0;
        double BeatFB=0;

        double VavgA=0;
        double VavgB=0;

        double RA=param1.r1;
        double RB=param2.r1;
        timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL),
                ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN,
                new Range(0.0, 0.032), null);

        MeasurementSettings imin =  new MeasurementSettings();

        // Lock-check traces: N 1024 and div 256, N 8192 below 30 MHz; omega under 120 gives N × 4,
        // under 60 gives div × 4, and low-noise gives div × 4.
        imin.N=(int) Math.pow(2,10);
        imin.div=256;
        imin.ch=2;

        if(ConfigManager.getConfig().frequency<30000000){
            imin.N=(int) Math.pow(2,13);
            imin.div=256;
        }


        if( param1.omega<120)imin.N=imin.N*4;
        if( param1.omega<60)imin.div=imin.div*4;


        if(LOWNOISE==1) {
            imin.div=imin.div*4;
        }


        // Low-noise overrides: 25 s timeout, quarter-amplitude levels at least 0.1 V from ground,
        // and helper R of 1000, or each loop's R1 below omega 600.
        if(LOWNOISE==1) {
            TimeOut = 25000;
            VpA = VgndA + Vrel_A / 4;
            VmA = VgndA - Vrel_A / 4;
            VpB = VgndB + Vrel_B / 4;
            VmB = VgndB - Vrel_B / 4;
            RB=1000;
            RA=1000;
            if(VpA-VgndA<0.1) {
                VmA = VgndA - 0.1;
                VpA = VgndA + 0.1;
            }
            if(VpB-VgndB<0.1) {
                 VmB = VgndB - 0.1;
                 VpB = VgndB + 0.1;
            }
            if( param1.omega<600) {
                RA = param1.r1;
                RB = param2.r1;
            }
        }
        int Ncheck1A=0;
        int Ncheck1B=0;

        Log.i("-------------------------------->  3C_CW_lockAPPH20G  ------------------------------------------------------");
        Log.i("Nov19_lockAPPH20G: START VgndA : " + VgndA + " VgndB : " + VgndB + " Vcenter : " + VtCenter + " Vmax : " + VtMax);
        ConnectionHandler.sendCommand(BOTH, SCPI.CMD_MODE.addParameter("QUAD"));
        ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_C.addParameter(String.format("%d", param1.cN)));
        ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_C.addParameter(String.format("%d", param2.cN)));

        ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(RA))));
        ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(RA))));

        ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(RB))));
        ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(RB))));

        // R2 is set to three times the computed value for the lock phase; the end of the method
        // writes the computed value back.
        ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(param1.r2*3))));
        ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(param2.r2*3))));


        double[] avgtune = getTune();
        VavgA = avgtune[0];
        VavgB = avgtune[1];
        // Start check with factor 0.2 and the unclamped amplitudes; lock also needs the tune
        // voltage in range.
        ConnectionManager.Board LOCKER = checklock(oldVrel_A, oldVrel_B, isbothA, imin, 0.2);
        if(checkStopMeasurement(false)) return false;

        boolean LOCKED_A =  LOCKER.contains(ConnectionManager.Board.A) && (VavgA>VtMin &&  VavgA<VtMax);
        boolean LOCKED_B =  LOCKER.contains(ConnectionManager.Board.B) && (VavgB>VtMin && VavgB<VtMax);
        if(LOCKED_A)ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(param1.r1))));
        if(LOCKED_B)ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(param2.r1))));
        // helper voltages currently applied to A and B
        double VA1 = VpA;
        double VA2 = VpB;
        if(VavgA<VtMax/2)VA1 = VmA;
        if(VavgB<VtMax/2)VA2 = VmB;
        ConnectionHandler.sendCommand(A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", (VA1) )));
        ConnectionHandler.sendCommand(B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", (VA2) )));
        if(!LOCKED_A)ConnectionHandler.sendCommand(A, SCPI.CMD_MODE.addParameter("HELP"));
        if(!LOCKED_B)ConnectionHandler.sendCommand(B, SCPI.CMD_MODE.addParameter("HELP"));

        Log.i("Nov19_lockAPPH20G: START with Vtmin : " + VtMin + " VRange : " + VRange + " /  VtuneMAX="+VtMax+" /  kvco="+ Kvco);

       if(LOCKED_A && LOCKED_B) {
            LOCKER = checklock(oldVrel_A, oldVrel_B, isbothA, imin, 0.2);
            if(checkStopMeasurement(false)) return false;

            LOCKED_A =  LOCKER.contains(ConnectionManager.Board.A) ;
            LOCKED_B =  (!isbothA)      || LOCKER.contains(ConnectionManager.Board.B);
            int quadtest=0;
            if(LOCKED_A && LOCKED_B){
                Log.i("Nov19_lockAPPH20G START: Verify lock with QUADTEST ");

                boolean quad_LOCK= checkQuadrature(isbothA, imin,0.2) && checkTuneValid();
                if(checkStopMeasurement(false)) return false;
                AverageVtune=getTune();
                VavgA=AverageVtune[0];
                VavgB=AverageVtune[1];
                quadtest=0;


                while (quadtest<5) {
                    quad_LOCK= checkQuadrature(isbothA, imin,0.2) && checkTuneValid();
                    if(checkStopMeasurement(false)) return false;
                    sleepMs(50);
                    quadtest++;
                    Log.i(quadtest +" locked = "  + quad_LOCK);
                }
                if(quadtest==5 && !quad_LOCK) {
                    LOCKED_A=false;
                    LOCKED_B=false;
                    ConnectionHandler.sendCommand(BOTH, SCPI.CMD_MODE.addParameter("HELP"));
                    Log.i("Nov19_lockAPPH20G: NO QUAD LOCK AT START. Continue locking");
                }else{
                    Log.i("Nov19_lockAPPH20G: QUAD LOCKED CONFIRMED.");
                }
            }
        }
        long T1 = System.currentTimeMillis();
        if(isExternal){
            ConnectionHandler.sendCommand(BOTH, SCPI.CMD_MODE.addParameter("HELP"));
            LOCKED_A=false;
            LOCKED_B=false;
        }

        while ((!LOCKED_A|| (isbothA && !LOCKED_B)) && System.currentTimeMillis()- T1 < TimeOut) {

            AverageVtune = getTune();
            VavgA = AverageVtune[0];
            VavgB = AverageVtune[1];
            sleepMs(10);
            // In the main loop, lock comes from checklock alone with factor 0.2; the tune-range
            // test of the start-up check is not repeated.
            LOCKER = checklock(oldVrel_A, oldVrel_B, isbothA, imin, 0.2);

            LOCKED_A = LOCKER.contains(ConnectionManager.Board.A);
            LOCKED_B= LOCKER.contains(ConnectionManager.Board.B);

            if(LOCKED_A) {
                Log.i("Nov19_lockAPPH20G: lockedA-->  VtuneA/ VtuneB=%.2f  / %.2f", VavgA, VavgB);

                ConnectionHandler.sendCommand(A, SCPI.CMD_MODE.addParameter("QUAD"));
            }

            if(LOCKED_B) {
                Log.i("Nov19_lockAPPH20G: lockedB-->  VtuneA/ VtuneB=%.2f  / %.2f", VavgA, VavgB);

                ConnectionHandler.sendCommand(B, SCPI.CMD_MODE.addParameter("QUAD"));
            }

            if(LOCKED_A || LOCKED_B) {
                AverageVtune = getTune();
                VavgA = AverageVtune[0];
                VavgB = AverageVtune[1];

                if (fc<29900000) {
                    LOCKER = checklock(oldVrel_A, oldVrel_B, isbothA, imin, 0.8);
                } else {
                    LOCKER = checklock(oldVrel_A, oldVrel_B, isbothA, imin, 0.2);
                }
                if(checkStopMeasurement(false)) return false;
                LOCKED_A =  LOCKER.contains(ConnectionManager.Board.A) ;
                LOCKED_B=   LOCKER.contains(ConnectionManager.Board.B) ;
                if (LOCKED_A) Log.i("Nov19_lockAPPH20G:  A now locked  in Quad : Vtune=%.2f", VavgA);
                if (LOCKED_B) Log.i("Nov19_lockAPPH20G:  B now locked  in Quad : Vtune=%.2f", VavgB);
                else Log.i("Nov19_lockAPPH20G:  B NOT locked  in Quad : Vtune=%.2f", VavgB);

                if(Math.abs(VavgA-VavgB)>VRange){
                    LOCKED_A=false;
                    LOCKED_B=false;
                    Log.i("Nov19_lockAPPH20G:  tune A/B different : VtuneA/B=%.2f  / %.2f", VavgA, VavgB);
                }

                if(!LOCKED_A)ConnectionHandler.sendCommand(A, SCPI.CMD_MODE.addParameter("HELP"));
                if(!LOCKED_B)ConnectionHandler.sendCommand(B, SCPI.CMD_MODE.addParameter("HELP"));
            }

            // Example with Kvco 100: BEATA 450 gives R3 at 5 % and HELP, 200 gives full R3 and
            // HELP, 50 leaves the board as it is.
            if(BEATA>3*Kvco){
                ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(RA*0.05))));
                Log.i("Speed up A-->  VtuneA=%.2f BEATA=%.2f Hz", VavgA,BEATA);
                ConnectionHandler.sendCommand(A, SCPI.CMD_MODE.addParameter("HELP"));
            }else{
                if(BEATA<1.0*Kvco){
                    Log.i("QUAD A-->  VtuneA=%.2f BEATA=%.2f Hz", VavgA,BEATA);
                }else {
                    ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(RA))));
                    Log.i("HELPER A-->  VtuneA=%.2f BEATA=%.2f Hz", VavgA,BEATA);
                    ConnectionHandler.sendCommand(A, SCPI.CMD_MODE.addParameter("HELP"));
                }
            }

            // Same rule for board B with BEATB.
            if(BEATB>3*Kvco){
                ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(RB*0.05))));
                Log.i("Speed up B-->  VtuneB=%.2f BEATB=%.2f Hz", VavgB,BEATB);
                ConnectionHandler.sendCommand(B, SCPI.CMD_MODE.addParameter("HELP"));
            }else{
                if(BEATB<1.0*Kvco){
                    Log.i("B-->  VtuneB=%.2f BEATB=%.2f Hz", VavgB,BEATB);
                    Log.i("QUAD B-->  VtuneB=%.2f BEATB=%.2f Hz", VavgB,BEATB);
                }else {
                    Log.i("HELPER B-->  VtuneB=%.2f BEATB=%.2f Hz", VavgB,BEATB);
                    ConnectionHandler.sendCommand(B, SCPI.CMD_MODE.addParameter("HELP"));
                    ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(RB))));
                }
            }

            // Both locked: wait 300 ms, then quadrature must pass the first check and five
            // retries, each after 1500/param1.omega ms.
            if(LOCKED_A && LOCKED_B){

                Log.i("Nov19_lockAPPH20G: VERIFY LOCK WITH QUADTEST :  " + imin.toString() + " -> " +  imin.getMeasurementTimeS() + "s");
                sleepMs(300);

                int quadtest=0;

                if (fc<29900000
                        || ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS) {
                    LOCKED_A= checkQuadrature(isbothA, imin,0.8);
                } else {
                    LOCKED_A= checkQuadrature(isbothA, imin,0.2);
                }
                if(checkStopMeasurement(false)) return false;

                while (quadtest<5 && LOCKED_A) {
                    sleepMs((int)( (1500/param1.omega)));
                    quadtest++;
                    if (fc<29900000
                            || ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS) {
                        LOCKED_A= checkQuadrature(isbothA, imin,0.8);
                    } else {
                        LOCKED_A= checkQuadrature(isbothA, imin,0.2);
                    }
                    if(checkStopMeasurement(false)) return false;
                    Log.i("    " + quadtest + " locked = "  + LOCKED_A);
                }

                if(LOCKED_A){
                    Log.i(" QUAD LOCKED CONFIRMED.");
                    break; // leave enclosing (outer) loop
                }else{
                    LOCKED_A=false;
                    LOCKED_B=false;
                    ConnectionHandler.sendCommand(BOTH, SCPI.CMD_MODE.addParameter("HELP"));
                    Log.i("ERROR: NO QUAD LOCKED. Continue locking");
                }
            }

            // tune voltage out of range: move the helper voltage and step it back toward ground
            long nowisNow =  System.currentTimeMillis();
            // Tune above VtMax with the helper below ground or a second gone: at most once a
            // second VpA widens by a fifth of its offset, is applied, then shrinks by a tenth
            // toward ground.
            if (VavgA>VtMax && (VA1 <VgndA || (nowisNow-t1A>1000) ) ) {
                Log.i("CHECK VOLTAGE RANGES:  tA="+(nowisNow-t1A) + " tB ="+ (nowisNow-t1B));

                if( (nowisNow-t1A>1000) && VA1 > VgndA){
                    t1A=nowisNow;
                    VpA += (VpA-VgndA)/5;
                }
                VA1 = VpA;
                VpA -= (VpA-VgndA)/10;
                Log.i("go DOWN A Vup="+VmA + " Vdown="+VpA + " r3a=" + RA );
               if(!LOCKED_A)ConnectionHandler.sendCommand(A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f",  VA1 )));
            }

            if (VavgA<VtMin && (VA1 >VgndA || (nowisNow-t1A>1000) )) {
                Log.i("CHECK VOLTAGE RANGES:  tA="+(nowisNow-t1A) + " tB ="+ (nowisNow-t1B));
                if((nowisNow-t1A>1000) && VA1 < VgndA) {
                    t1A=nowisNow;
                    VmA -=  (VgndA-VmA)/5;
                }
                VA1 = VmA;
                VmA += (VgndA-VmA)/10;
                Log.i("go UP A Vup="+VmA + " Vdown="+VpA + " r3a=" + RA );
               if(!LOCKED_A) ConnectionHandler.sendCommand(A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f",  VA1 )));
            }

            if (VavgB>VtMax && (VA2 <VgndB  || (nowisNow-t1B>1000 ) )) {
                Log.i("CHECK VOLTAGE RANGES:  tA="+(nowisNow-t1A) + " tB ="+ (nowisNow-t1B));

                if( (nowisNow-t1B>1000) && VA2 > VgndB){
                    t1B=nowisNow;
                    VpB += (VpB-VgndB)/5;
                }
                VA2 = VpB;
                VpB -= (VpB-VgndB)/10;
                Log.i("go DOWN B Vup="+VmB + " Vdown="+VpB + " r3b=" + RB );
                 if(!LOCKED_B)ConnectionHandler.sendCommand(B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", VA2 )));

            }
            if ((VavgB < VtMin &&  (VA2 >VgndB  || (nowisNow-t1B>1000) ))){
                Log.i("CHECK VOLTAGE RANGES:  tA="+(nowisNow-t1A) + " tB ="+ (nowisNow-t1B));

                if((nowisNow-t1B>1000) && VA2 < VgndB){
                    t1B=nowisNow;
                    VmB -= (VgndB-VmB)/5;
                }

                VA2 = VmB;
                VmB +=(VgndB-VmB)/10;
                Log.i("go UP B Vup="+VmB + " Vdown="+VpB + " r3b=" + RB );
               if(!LOCKED_B) ConnectionHandler.sendCommand(B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f",  VA2 )));

            }
            if(checkStopMeasurement(false)) return false;
        }

        if (System.currentTimeMillis() - T1 < TimeOut) {

            Log.i( (System.currentTimeMillis()-t1) + " LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : ");
            BoardResult = Board.NONE;

            AverageVtune = getTune();
            VavgA = AverageVtune[0];
            VavgB = AverageVtune[1];
            // False lock when both boards are requested and the tune voltages differ by more than
            // 20 % of VtMax.
            boolean wrongLOCK = isbothA && (Math.abs(VavgA-VavgB)> 0.20*VtMax);
            if (wrongLOCK) {
                LOCKED_A=VavgA>VtMin &&  VavgA<VtMax;
                LOCKED_B=VavgB>VtMin &&  VavgB<VtMax;
                Log.i( "ERROR: FALSE LOCK DETECTED  tuneA=" + VavgA + " tuneB=" + VavgB );
                BoardResult = BOTH;
            }

           boolean EXB=  device.getReferenceMode(ConnectionManager.Board.A).isExternal();
            if (EXB) {
                double waitTime = CurrentStatus.minimal.getMeasurementTimeS();
                long waittime_t1 = System.currentTimeMillis();
                Log.i( "wait to stabilize for " + 2.0*waitTime + " secs");
                while (System.currentTimeMillis() - waittime_t1 < 1000.0*waitTime) {
                    checkQuadrature(isbothA, imin,0.2);
                    sleepMs(300);
                }
            }

            // Above 9.9 MHz, a swing over 0.25 V sets increaseBWneeded and fails the attempt
            // unless skipCheckIncDevice.
            if((fc> 9900000) && !skipCheckIncDevice &&  checkBWincreaseNeeded(imin)) {
                Log.i( " LOCK is not stable. Increase BW");
                increaseBWneeded = true;
                return false;
            }
        }

        // Restores the computed R2, sets R3 to each loop's R1 and returns the helpers to ground on
        // every outcome that reaches here.
        ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(param1.r2))));
        ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(param2.r2))));
        ConnectionHandler.sendCommand(A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(param1.r1))));
        ConnectionHandler.sendCommand(B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(param2.r1))));

        ConnectionHandler.sendCommand(A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", VgndA)));
        ConnectionHandler.sendCommand(B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", VgndB)));
        Log.i( " QUADLOCK true / failed Boards = " + BoardResult);
        // On timeout BoardResult still holds the requested boards, so the result is false.
        return (BoardResult == Board.NONE);
    }

	/**
	 * Snapshot of the detected signal as frequency, power, pulse width and pulse period.
	 * getFromConfiguration copies it from the config, and applyToConfiguration writes it back,
	 * converting period and width to rate and duty cycle. Example: rate 1000 Hz and duty cycle 0.1
	 * give a 1 ms period and 100 µs width, and back again. As an inner class its instances need an
	 * enclosing NoisefloorMeasurement.
	 */
	public class DetectedSignal {
		public boolean signalDetected = false;
		public double frequency = 0;
		public double power = 0;
		public boolean pulsedSignal = false;
		public double pulseWidth = 0;
		public double pulsePeriod = 0;
		
		public DetectedSignal() {}

		public DetectedSignal(boolean signalDetected, double frequency, double power) {
			this.signalDetected = signalDetected;
			this.frequency = frequency;
			this.power = power;
		}

		/**
		 * Returns this so it can be chained after a constructor.
		 */
		public DetectedSignal setPulsed(boolean pulsedSignal, double pulseWidth, double pulsePeriod) {
			this.pulsedSignal = pulsedSignal;
			this.pulseWidth = pulseWidth;
			this.pulsePeriod = pulsePeriod;

			return this;
		}
		
		/**
		 * Reads the live config and beat power into this object and returns it, so it can follow
		 * new DetectedSignal() directly.
		 */
		public DetectedSignal getFromConfiguration() {
			Config config = ConfigManager.getConfig();

			signalDetected = config.frequency > 0; // ATTENTION: There is not necessarily a signal detected if the frequency is set
			frequency = config.frequency;
			power = ConfigManager.beatPower;
			pulsedSignal = config.isPulseDetected();
			pulsePeriod = 1 / config.getSigDetConfig().plsRt;
			pulseWidth = pulsePeriod * config.getSigDetConfig().dc;

			return this;
		}
		
		public void applyToConfiguration() {
			Config config = ConfigManager.getConfig();

				ConfigManager.beatValid = power > -20; // The beat counts as valid only above -20
				
				config.frequency = frequency;
				ConfigManager.beatPower = power;

				config.setPulseDetected(pulsedSignal);
				config.getSigDetConfig().plsRt = (1 / pulsePeriod); // Convert the pulse period to a rate
				config.getSigDetConfig().dc = pulseWidth / pulsePeriod;
				// The bit length is the pulse length
				config.bitLength = pulseWidth;

				// Update the GUI
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY); // Update the frequency field
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER); // Update the beat power
		}
	}
}
