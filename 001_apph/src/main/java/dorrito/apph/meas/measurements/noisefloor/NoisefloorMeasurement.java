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
import dorrito.cm.device.APDevice;
import dorrito.cm.log.Level;
import dorrito.cm.log.Logger;
import dorrito.cm.manager.ConnectionManager;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.jfree.data.Range;

public class NoisefloorMeasurement extends Measurement {
	
	public static final boolean NOISEFLOOR_MEASUREMENT = false;

	protected static final boolean AD_BOARD_1B = false;

	private static final String XLABEL = Lang.get(Lang.Str.PN_XLABEL);
	private static final String YLABEL = Lang.get(Lang.Str.PN_YLABEL);

	private static APAxes timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), //
			Lang.get(Lang.Str.PN_TIME_YLABEL), //
			ISample.eUnit.s, // xUnit
			ISample.eUnit.V, // yUnit
			ISample.eScale.LIN, // xScale
			ISample.eScale.LIN, // yScale
			null, //
			null);

	protected double lockedVTuneA = -100;
	protected double lockedVTuneB = -100;

	protected boolean adjustgainneeded = true;
	protected boolean increaseBWneeded = false;
	protected boolean lockedA = false;
	protected boolean lockedB = false;
	protected double DELTAV = 0;
	double Rfilter = 100;

	double OFFSET_PPM = 2.0e-5;
	double BEATA = 0;
	double BEATB = 0;
	double _power = -100.0;

	long _timeSinceLastSearch = System.currentTimeMillis();

	boolean lastSearchWasPulsed = false;

	boolean firstsearch = true;

	boolean autoDisabled = false;
	
	public NoisefloorMeasurement(MeasurementCommunication mComm) {
		super(mComm);
	}

	/**
	 * Judges lock from a time trace taken at gain 10: a channel counts as locked when its
	 * peak-to-peak span stays under 0.2 V. The finally block restores the previous gain on every
	 * exit, including exceptions.
	 */
	private boolean validateLockDuringContinuousMeasurement() {
		double[][][] result = null;
		boolean isAlocked, isBlocked;

		// get current gain setting (store)
		double currentGain = ConnectionHandler.getCurrentGain();

		try {

			// set gain to 10
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.getGainCommand().addParameter("10"));

			// The first pass only reads samples, and the second pass evaluates them and returns,
			// so the loop runs until data is in hand or the measurement is stopped.
			do {
				// evaluate once samples have been read
				if (result != null) {
					int smooth = 1;

					// Below 30 MHz the traces are low-pass filtered and the extreme search uses a
					// smoothing of 10 instead of 1.
					if (ConfigManager.getConfig().frequency < 30000000) {
						result[0][1] = Helper.lowPass3Percent(result[0][1]);
						result[1][1] = Helper.lowPass3Percent(result[1][1]);
						smooth = 10;
					}

					// check for extremes (difference > 0.2 V)
					double[] extremes = Helper.getExtremes(result[0][1], smooth);
					isAlocked = (extremes[0] - extremes[1] < 0.2);

					Log.w("check lock -> A " + isAlocked + " (ext: " + Arrays.toString(extremes) + ")");

					extremes = Helper.getExtremes(result[1][1], smooth);
					isBlocked = (extremes[0] - extremes[1] < 0.2);

					Log.w("check lock -> B " + isBlocked + " (ext: " + Arrays.toString(extremes) + ")");

					return (isAlocked && isBlocked);
				}

				// 1024 samples at sampling rate 1024 with 2 data sets supply the A and B traces
				// checked above.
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
	 * Returns the beat frequency of channel A in Hz from one time-sample read, or -1 when stopped,
	 * flat or without edges.
	 */
	private double getBeatA(int recordLength, int samplingRate, boolean plot, boolean lp10) {
		double[][][] result;
		int dataSets = 1;

		// A second data set is read when the AD_BOARD_1B flag is set or for plotting with cross
		// correlation enabled, so channel B can be filtered and plotted too.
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
			// recordLength * samplingRate is int arithmetic; the product must fit in an int before
			// the division, and if getBaseSamplingRate returns an integer type the quotient is
			// truncated to whole seconds.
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
		// A peak-to-peak span under 0.02 V is treated as no oscillation; -1 is also returned when
		// the measurement is stopped or no edge is found.
		if (ext[0] - ext[1] < 0.02) {
			return -1; // no oscillation
		}

		// The threshold sits midway between the extremes and each swing is 20 % of the span, so a
		// sample must rise above 70 % of the span and then drop below 30 % to count as an edge,
		// which suppresses noise around the midpoint.
		double threshold = (ext[0] + ext[1]) / 2.0;
		double plusSwing = 0.2 * (ext[0] - ext[1]);
		double minusSwing = 0.2 * (ext[0] - ext[1]);

		// If no falling edge exists, i equals array.length, the loop never runs, nFallingEdge
		// stays 0 and -1 is returned.
		int i = nextFallingEdge(array, 0, threshold, plusSwing, minusSwing);
		int firstEdgeIdx = i;
		int lastEdgeIdx = 0;
		int second_last_EdgeIdx = -1;
		int last_EdgeIdx = i;

		int nFallingEdge = 0;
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
					// An edge spaced outside 0.7..1.4 times the previous spacing ends the count;
					// the edges before it still give the period.
					break;
				}
			}

			lastEdgeIdx = i;
			nFallingEdge++;
			second_last_EdgeIdx = last_EdgeIdx;
			last_EdgeIdx = i;
		}

		if (nFallingEdge >= 1) {
			// Period is the mean edge spacing in samples, e.g. first edge at 100, last at 1100
			// after 10 counted edges gives a period of 100 samples.
			double period = (lastEdgeIdx - firstEdgeIdx) / (double) nFallingEdge;
			// If getBaseSamplingRate returns an integer type, this division is integer division,
			// so a samplingRate below the base rate gives a sampling interval of 0 and an infinite
			// frequency.
			double samplingInterval = samplingRate
					/ ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
			// With a period of 100 samples and an interval of 1e-6 s, freq = 1 / 1e-4 = 10 kHz.
			double freq = 1.0 / (period * samplingInterval);

			return freq;
		}

		return -1;
	}

	/**
	 * Returns the index just after the signal first rises above threshold + plusSwing and then
	 * falls below threshold - minusSwing, or array.length if that never happens.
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
	 * In pulsed mode this returns the pulsed Kphi pair whether or not it was valid. Otherwise it
	 * returns beats as twice Kphi, or {-1, -1} when BOTH boards differ by more than 20 %.
	 */
	protected double[] performBeatRead(ConnectionManager.Board board, MeasurementSettings measSettings,
			boolean interpolate, int maxPick) throws IOException {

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

				// Each board is sent half of its own measured Kphi.
				double ref2= 0.5*kphi[0];
				// update Kphi for pulsed
				ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_ATE_PN_KPHI.addParameter(String.format("%.6f", ref2)));

				ref2= 0.5*kphi[1];
				ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_ATE_PN_KPHI.addParameter(String.format("%.6f", ref2)));

				return kphi;
			} else {
				config.getSigDetConfig().dc = 1.0;
				config.getSigDetConfig().plsRt = 0;
				ConfigManager.refreshGui(Config.GuiUpdate.PULSED);
				Log.i("Invalid BEAT in PULSE  --> perform beat read in CW");
				ConfigManager.printRawMessage(String.format("Invalid Pulse Signal --> use CW mode"));
			}
			

			return kphi;
		} 

		
		// continue in NON-pulsed domain, with different settings
		
		// 1. read CURRENT reference frequency
		String oldFreq = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_FREQ).asString();

		double beatA, beatB;

		double aMax = dev.getReference(ConnectionManager.Board.A).getReferenceTuneMax();
		double aMin = dev.getReference(ConnectionManager.Board.A).getReferenceTuneMin();

		// 2. check if board is EXTERNAL reference mode (based on 1. board)
		if (!dev.getReferenceMode(ConnectionManager.Board.A).isInternal()) {

			double aHold = aMax;

			// external reference
			ConnectionHandler.sendCommand(board, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", aHold)));

			// Each pass with a too-small beat doubles N and div. The loop exits only through the
			// break; once the measurement time exceeds 5 s it keeps repeating the PP measurements
			// without leaving the loop.
			while (true) {
				// check for time to solve lock problems
				if (measSettings.getMeasurementTimeS() > 5.0) {
					getPPMeasurement(measSettings.N, measSettings.div, ConnectionManager.Board.A);
					getPPMeasurement(measSettings.N, measSettings.div, ConnectionManager.Board.B);
					continue;
				}

				// get kphi
				kphi = BeatRead.getKphi(board, interpolate, config.frequency, measSettings.N, measSettings.div);
				beatA = 2.0 * kphi[0];
				beatB = 2.0 * kphi[1];

				if ((beatA < 0.05) || ((board.contains(ConnectionManager.Board.B) && (beatB < 0.05)))) {
					measSettings.N *= 2;
					measSettings.div *= 2;
				} else {
					break;
				}

			}

			// After the beat read, the external tune voltage moves from its maximum to mid range,
			// e.g. max 10 and min 0 give 5.
			aHold = 0.5 * (aMax + aMin);
			ConnectionHandler.sendCommand(board, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", aHold)));

		} else {
			// INTERNAL REFERENCE

			// measure BEAT at freq+500kHz, then restore freq
			String aFreq = String.format("%.0f", (double) ((double) config.frequency + 500000.0d));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(aFreq));
			kphi = BeatRead.getKphi(board, interpolate, config.frequency, 4096, 4);
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(oldFreq));
			beatA = 2.0 * kphi[0];
			beatB = 2.0 * kphi[1];

		}

		if (board == ConnectionManager.Board.BOTH) {
			if((beatA < 0.8 * beatB) || (beatA > 1.2 * beatB)) {
				Log.w("performBeatRead: completed with UNEQUAL beats: KphiA=" + beatA / 2 + " KphiB=" + beatB / 2);
				return new double[] { -1, -1 };
			}
		}

		Log.d("performBeatRead: completed: KphiA=" + beatA / 2 + " KphiB=" + beatB / 2);
		return new double[] { beatA, beatB };

	}

	private void plotAndBlock(double[][] boardA) {

		Plotting.plotInWindow(800, 600, boardA, "first measurement", Color.blue);		
		JOptionPane.showConfirmDialog(Gui.gui, "ready to proceed?");
	}

	/**
	 * Picks a loop filter, stage C plus R1 and R2, for the target PLL bandwidth. It tries the
	 * capacitor stages from 4 down to 1 and takes the first whose resistances fall in range.
	 * Returns null if the capacitor list query gives nothing.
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
		double GKv = halfKd * kd;

		// load capacity array
		String[] c_strings;
		double cab[];
		if (APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.92")) {
			String txt = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_LOOPC_LIST).asString();

			if (txt == null) {
				Logger.log(Level.WARNING, "Can't lock parameter because %s returned nothing",
						new Object[] { SCPI.QRY_LOOPC_LIST.getCommand() });
				return null;
			}

			// The list must hold at least four numeric entries; the stages index cab[0..3], and a
			// non-numeric entry makes parseDouble throw.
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
		int currentStage = 4;
		Rfilter= 100;

		if (!dif) {
			bwPLL = Math.sqrt(kd / 30.0);
			Log.i("getLockParameter20G: " + dev.getReferenceMode(ConnectionManager.Board.A));

			if(dev.getReferenceMode(ConnectionManager.Board.A)==APDevice.ReferenceMode.EXTERNAL && bwPLL < 1.0) {
				bwPLL = 0.5;
			}
			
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
		
		// With auto PLL on, the computed bandwidth is written back to the config; with it off, the
		// configured value overrides it. Either way the result is then clamped to 0.25..500.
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
		
		if(dif && config.isPulsedEnabled() && config.isPulseDetected()) {
			return new LockParam(10, 10, 10, sizeCab, bwPLL*6.28);
		}

		// loop until a valid LF is found
		boolean validLFfound = false;
		fn=6.28*bwPLL*damp;
		Log.i("getLockParameter20G: Find Filter for   sens=" + sens + "" + " Kd=" + halfKd + " fn="+(fn/6.3)+" Zeta=" + zetaFactor);
		double Q = zetaFactor;

		while (!validLFfound && currentStage > 0) {

			double c = cab[(currentStage - 1)] / fref;
			
			// calculate loop filter
			Q = zetaFactor;

			// From GKv = R1 * C * wn^2, R1 = GKv / (wn^2 * C); e.g. GKv 1e6, wn 100 and C 1 give
			// R1 = 100.
			r1 = GKv / (fn) / (fn) / c;

			if (r1 > RMAX) {
				// Raising wn by sqrt(R1/RMAX) brings R1 down to exactly RMAX.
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
				
			// R2 = 2 * zeta / (wn * C) sets the damping.
			r2 = 2 * Q / fn / c;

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
			
			if(r2>200&& r2<400) {
				r2=400;
			}
			
			// damp is forced to 1 after the first pass, so later stages start from 6.28 * bwPLL
			// without the caller's damping factor.
			damp = 1.0;
			
			if(r1 > 500 && r1 <= RMAX+0.1 && r2 > 300 && r2 <= RMAX+0.1) {
				Log.i("getLockParameter20G: VALID LF: C=" + c + "  und R1=" + r1 + "  und R2=" + r2+" z="+(r2*cab[currentStage-1]*fn/2));
				 validLFfound = true;
			}else {
				Log.i("getLockParameter20G: INVALID LF: C=" + c + "  und R1=" + r1 + "  und R2=" + r2+" z="+(r2*cab[currentStage-1]*fn/2));
				 fn = 6.28 * bwPLL*damp;
				 currentStage--;
			}
			
		}

		// check if no loop filter was found
		if (currentStage == 0) {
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
		
		double r2s = LockParam.roundResistance(r2);
		// Rfilter is subtracted before rounding and added back in the returned LockParam, so the
		// total series resistance is R1 plus the fixed 100 ohm.
		r1 = LockParam.roundResistance(r1 - Rfilter);
		
		fref= 1.0;
		
		// wn is recomputed from the rounded resistance, and the reported bandwidth is wn / 6.28
		// stored in the config.
		fn = Math.sqrt((GKv / (r1+ Rfilter)) / (cab[(currentStage - 1)] / fref));
		
		Log.i("getLockParameter20G: ---> USE LOOP FILTER (sens=" + sens + " Kd=" + halfKd + " fn="+(fn/6.3)+"): C=" + currentStage
				+ " / R1=" + r1 + " / R2=" + r2s + " ZETA=" + (r2s*cab[currentStage-1]*fn/2));
		
		ConfigManager.getConfig().getAdvMeasConfig().bwPLL=(fn/6.28);
		ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
		return new LockParam(r1+Rfilter, r2s, r1+Rfilter, currentStage, fn);
	}

	private void resetLoopParameter() {
		lockedVTuneB = 0.0;
		lockedVTuneA = 0.0;
		Locking.loopZetaB = 0;
		Locking.loopZetaA = 0;
		Locking.loopFnB = 0;
		Locking.loopFnA = 0;

	}

}
