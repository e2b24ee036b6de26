package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.Tab.ReferenceNoiseMode;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

import static dorrito.apph.conn.ConnectionManager.Cmd.FREQ;
import static dorrito.apph.conn.ConnectionManager.Cmd.LNA_GAIN;
import static dorrito.apph.conn.ConnectionManager.Cmd.VTUNE;
import static dorrito.apph.threadmanager.Helper.findAllZeroCrossings_hyst;
import static dorrito.apph.threadmanager.Helper.lowPass10Percent;
import static dorrito.apph.threadmanager.Helper.lowPass3Percent;
import static dorrito.apph.threadmanager.Helper.removeOffset;

/**
 * Calibrates the phase-detector gain by reading a beat between the reference and the DUT for Board
 * A and, if selected, Board B. Results are indexed 0 for A and 1 for B. A positive pair is a
 * peak-to-peak gain; negative entries are codes: -1 no beat, -2 beat too fast, -3 no usable zero
 * crossings.
 */
public class CalGainMeasurement extends Measurement {
	/**
	 * Retries up to five times. When the slope estimate disagrees with the measured peak-to-peak
	 * swing, the last try returns the raw peak-to-peak values instead. set.N and set.div are
	 * multiplied in place on each fallback and are never reset between tries.
	 */
	private double[] performBeatRead(ConnectionManager.Board board, MeasurementSettings set, boolean plot, int domainToPlot) throws IOException {
		Config config = ConfigManager.getConfig();
		boolean beatAValid = false;
		boolean beatBValid = false;
		int tryCount = 5;
		while (true) {
			tryCount--;
			// small helping array for error return codes
			double[] badOut = {1,1};
			double[] pp = {0,0};
			// perform the estimation!
			double deltaF = 50000; // first estimation step
			double freqBeatA = -1.;
			double freqBeatB = -1.;
			if (config.phn.references[0].type.isInternal()) {
				if (ConnectionManager.getCurrentDevice().hasAnalogOrNewer(APDevice.AnalogBoard.ANALOG20G_2B)) {
					deltaF = 200000; // higher beat possible
				}
				// With an internal reference, the source is detuned by deltaF below the carrier so
				// that a beat of about deltaF is produced.
				ConnectionManager.sendCommand(Board.NONE, FREQ, String.format("%.0f", config.frequency - deltaF));
				boolean isHighSens = ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS;
				if (isHighSens) {
					ConnectionManager.sendCommand(board, VTUNE,String.format("%.1f", 2.0));
				}
			}
			// The low-pass cut-in is 30 MHz in general but only 8 MHz on the ANALOG20G_2D board.
			boolean useLowPassFilter = ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG20G_2D && config.frequency < 30E6;
			useLowPassFilter = useLowPassFilter || ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG20G_2D && config.frequency < 8E6;
			double tunemax = config.phn.refA_extvTuneMax;
			// The beat frequency for A is at index 1 and for B at index 3. A negative value means
			// no beat was found.
			double[] tempFreqBeat = readFreq_NOGAIN(board,set.N,set.div,plot,useLowPassFilter);
			Log.i("performBeatRead  (+ dF / tuneMin): (N=%d @div%d) beatA=%.2fkHz beatB=%.2fkHz"
					,set.N
					,set.div
					,tempFreqBeat[1] / 1e3
					,tempFreqBeat[3] / 1e3);

			if (tempFreqBeat[1] < 0 || board.contains(Board.B) && tempFreqBeat[3] < 0) {
				if (config.phn.references[0].type.isExternal()) {
					// external
					// set to "maximum"
					ConnectionManager.sendCommand(board, VTUNE,String.format("%.1f", tunemax));
					if (tempFreqBeat[1] < 0) {
						ConnectionManager.sendCommand(Board.A, VTUNE,String.format("%.1f", 0.0));
					}
					if (board.contains(Board.B)) {
						if (tempFreqBeat[3] < 0) {
							ConnectionManager.sendCommand(Board.B, VTUNE,String.format("%.1f", tunemax));
						}
					}
					// External fallback: more samples at a coarser divider, for the slower beat
					// expected after retuning.
					set.N = set.N * 4;
					set.div = set.div * 2;
				}
				else {
					// Internal fallback: moves the offset to -3*deltaF, for example 150 kHz below
					// the carrier with deltaF = 50 kHz.
					ConnectionManager.sendCommand(Board.BOTH, FREQ, String.format("%.0f", config.frequency - 3 * deltaF));
				}
				tempFreqBeat = readFreq_NOGAIN(board,set.N,set.div,plot,useLowPassFilter);
			}
			if (tempFreqBeat[1] < 0 || board.contains(Board.B) && tempFreqBeat[3] < 0) {
				// try up
				set.div = set.div * 2;
				set.N = set.N * 2;
				// Last attempt goes above the carrier at +4*deltaF. The divider doubles, so the
				// sample spacing grows with it.
				ConnectionManager.sendCommand(Board.BOTH, FREQ, String.format("%.0f", config.frequency + 4 * deltaF));
				tempFreqBeat = readFreq_NOGAIN(board,set.N,set.div,plot,useLowPassFilter);
			}

			if (checkStopMeasurement(false))
				return badOut;

			if (board.contains(Board.A)) {
				freqBeatA = tempFreqBeat[1];
			}
			if (board.contains(Board.B)) {
				freqBeatB = tempFreqBeat[3];
			}
			if (board.contains(Board.A) && freqBeatA <= 0) {
				badOut[0] = -1; // bad return
			}
			if (board.contains(Board.B) && freqBeatB <= 0) {
				badOut[1] = -1; // bad return
			}
			// Returns as soon as either active channel has no beat, even if the other channel is
			// good.
			if (badOut[0] <= 0 || badOut[1] <= 0) {
				return badOut; // this is still bad => stop!
			}
			// if we were able to get a usable MaxBeatA, we extract 20° out of this
			final double CALC_DEGREE = 20;
			// get the number of degree ranges for beat A and B within max. allowed degree range
			int dA = 15;
			int dB = 15;
			double samplingRate = ConnectionManager.getCurrentDevice().getBaseSamplingRate();
			if (board.contains(Board.A)) {
				// Samples per beat period after decimation. For example, 1 MHz sampling with a 10
				// kHz beat and div 2 gives 50 samples. 20° of that is 50*20/360, which truncates
				// to 2 samples.
				double samplesPerPeriod = samplingRate/freqBeatA/set.div;
				dA = (int) (samplesPerPeriod * CALC_DEGREE / 360);
			}
			if (board.contains(Board.B)) {
				double samplesPerPeriod = samplingRate/freqBeatB/set.div;
				dB = (int) (samplesPerPeriod * CALC_DEGREE / 360);
			}
			// A window shorter than one sample means the beat is too fast to resolve 20°, so the
			// measurement is stopped instead of retried.
			if (dA <= 0 || dB <= 0) {
				Log.i("performBeatRead: beat too fast A/B");
				parent.stopMeasurement();
				if (dA <= 0) {
					badOut[0] = -2; // bad return, beat too high
				}
				if (dA <= 0) {
					ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.A, System.currentTimeMillis());
				}
				if (dB <= 0) {
					badOut[1] = -2;
				}
				if (dB <= 0) {
					ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.B, System.currentTimeMillis());
				}
				return badOut;
			}
			double[][][] temp = readTimeSamples(set.N,set.div,board == Board.BOTH ? 2 : 1);

			if (checkStopMeasurement(false))
				return badOut;

			// The offset is stored globally and removed before filtering and extreme detection, so
			// the hysteresis is centred on zero.
			ConfigManager.offset[0] = removeOffset(temp[0][1]);
			if (board.contains(Board.B)) {
				ConfigManager.offset[1] = removeOffset(temp[1][1]);
			}

			if (config.frequency < 30E6) {
				temp[0][1] = lowPass3Percent(temp[0][1]);
				if (board.contains(Board.B)) {
					temp[1][1] = lowPass3Percent(temp[1][1]);
				}
			}

			double[] extA1 = Helper.getExtremes(temp[0][1],1);
			double[] extB1 = { -1, 1, 0, 0};
			if (board.contains(Board.B)) {
				extB1 = Helper.getExtremes(temp[1][1],1);
			}
			// extB1 defaults to {-1,1,...}, so ppB is 2 when B is not measured. This keeps the B
			// ratios finite.
			pp[0] = Math.abs(extA1[0]-extA1[1]);
			pp[1] = Math.abs(extB1[0]-extB1[1]);

			double ppA = pp[0];
			double ppB = pp[1];
			int zIndA[] = null;
			int zIndB[] = null;
			final double hystFact = 0.4;
			// The hysteresis is ±40% of peak-to-peak. Crossings are then counted only on full
			// swings, which rejects noise near zero.
			double hystA = hystFact * ppA;
			double hystB = hystFact * ppB;
			double nPeriodA=0, nPeriodB=0, dpA=0, dpB=0, autoBeatA=0, autoBeatB=0;
			int d10degreePhase = 0;

			zIndA = findAllZeroCrossings_hyst(temp[0][1], dA, -hystA, hystA);
			if (zIndA.length > 0) {
				// Two crossings per period. For example, 11 crossings give 5 periods, and dpA is
				// the mean period length in samples.
				nPeriodA = (zIndA.length-1)/2.;
				dpA = (zIndA[zIndA.length-1] - zIndA[0]) / nPeriodA;
				// Reuses the measured period instead of the earlier frequency-based estimate, so
				// the slope window matches the actual samples.
				d10degreePhase = (int) ((dpA * CALC_DEGREE)/360);
			}
			if (nPeriodA <= 0 || d10degreePhase <= 0) {
				parent.stopMeasurement();
				ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.BOTH, System.currentTimeMillis());
				badOut[0] = -3; // bad return, no overlap
				badOut[1] = -3;
				return badOut;
			}
			autoBeatA = Helper.approximateBeat(temp[0], zIndA, d10degreePhase, CALC_DEGREE);
			Log.d("%d: A: %.4f V/rad" ,5-tryCount ,autoBeatA);

			if (board.contains(Board.B)) {
				zIndB = findAllZeroCrossings_hyst(temp[1][1], dB, -hystB, hystB);
				if (zIndB.length > 0) {
					nPeriodB = (zIndB.length-1)/2.;
					dpB = (zIndB[zIndB.length-1] - zIndB[0]) / nPeriodB;
					d10degreePhase = (int) ((dpB * CALC_DEGREE)/360);
				}
				// B checks == 0 where A checks <= 0. A truncated negative window is accepted here.
				if (nPeriodB <= 0 || d10degreePhase == 0) {
					parent.stopMeasurement();
					ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.BOTH, System.currentTimeMillis());
					badOut[1] = -3; // bad return, no overlap
					return badOut;
				}

				autoBeatB = Helper.approximateBeat(temp[1], zIndB, d10degreePhase, CALC_DEGREE);
				// Logs tryCount, while A logs 5-tryCount, so the two try numbers in the log run in
				// opposite directions.
				Log.d("%d: B: %.4f V/rad" ,tryCount, autoBeatB);
			}

			// Below 50 MHz, a slope estimate more than 20% above the peak-to-peak swing is clamped
			// to half the swing.
			if (config.frequency < 50e6) {
				if (2 * autoBeatA > 1.2 * ppA) {
					autoBeatA = ppA / 2.;
				}
				if (2 * autoBeatB > 1.2 * ppB) {
					autoBeatB = ppB / 2.;
				}
			}

			beatAValid = false;
			// An absent B counts as valid, so only A decides the result.
			beatBValid = !board.contains(Board.B);
			// Accepts when twice the slope gain is within ±20% of the peak-to-peak swing, as a
			// sine should satisfy.
			beatAValid |= ((2 * autoBeatA > 0.8 * ppA) // not too low
					&& (2 * autoBeatA < 1.2 * ppA)); // not too high
			beatBValid |= ((2 * autoBeatB > 0.8 * ppB) // not too low
					&& (2 * autoBeatB < 1.2 * ppB)); // not too high
			// With both boards, A must also lie within ±20% of B, otherwise the pair is retried.
			if (board == Board.BOTH && (autoBeatA  < 0.8 * autoBeatB || autoBeatA  > 1.2 * autoBeatB)) {
				beatBValid = false;
				beatAValid = false;
			}
			if (beatAValid && beatBValid) {
				// Returns the doubled gains so that they compare directly with peak-to-peak
				// values.
				double[] outPP = {2*autoBeatA, 2*autoBeatB};
				Log.i("performBeatRead: completed: KphiA="+autoBeatA+" KphiB="+autoBeatB+" maxbeatA="+ppA+" maxbeatB="+ppB);
				return outPP;
			} else {
				if (tryCount <= 0) {
					double[] outPP = {ppA, ppB};
					Log.i("performBeatRead: Using PP beat because of deviation maxBeatA: %.3f, beatA=%.3f", ppA, autoBeatA);
					Log.i("performBeatRead: Using PP beat because of deviation maxBeatB: %.3f, beatB=%.3f", ppB, autoBeatB);
					return outPP;
				}
				// wait 100 ms and try again
				sleepMs(100);
			}
		}
	}

	/**
	 * An earlier variant with a single pass and no retries. It sets the LNA gain to 0 dB, detunes
	 * by 2 kHz plus 1 ppm of the carrier times the prescaler, and uses a 10° window with ±5%
	 * hysteresis.
	 */
	private double[] performBeatRead_old(ConnectionManager.Board board, MeasurementSettings set, boolean plot, int domainToPlot) throws IOException {
		Config config = ConfigManager.getConfig();
		// small helping array for error return codes
		double[] badOut = {1,1};
		double[] pp = {0,0};
		// For example, at 1 GHz this is 2000 + 1000 = 3000 Hz, before the prescaler multiplies it.
		double deltaF = 2000.0 + config.frequency * 1e-6;
		double freqBeatA = -1;
		double freqBeatB = -1;
		// 0dB LNA gain
		ConnectionManager.sendCommand(Board.BOTH, LNA_GAIN, String.format("%.1f", 0.0));
		if (config.phn.references[0].type.isExternal()) {
			ConnectionManager.sendCommand(board, VTUNE, String.format("%.1f", 0.0));
		}
		else {
			ConnectionManager.sendCommand(Board.BOTH, FREQ, String.format("%.0f", config.frequency + ConnectionManager.getPrescaler() * deltaF));
		}
		double[] tempFreqBeat = readFreq_NOGAIN(board,set.N,set.div,plot,config.frequency < 30E6);
		Log.i("performBeatRead 1st: -"+ConnectionManager.getPrescaler() * deltaF+" beatA="+tempFreqBeat[1]+" beatB="+tempFreqBeat[3]);

		if (tempFreqBeat[1] < 0 || board.contains(Board.B) && tempFreqBeat[3] < 0) {
			if (config.phn.references[0].type.isExternal()) {
				// external
				if (tempFreqBeat[1] < 0) {
					ConnectionManager.sendCommand(Board.A, VTUNE,String.format("%.1f", 10.0));
				}
				if (board.contains(Board.B)) {
					if (tempFreqBeat[3] < 0) {
						ConnectionManager.sendCommand(Board.B, VTUNE,String.format("%.1f", 10.0));
					}
				}
			}
			else {
				// -prescaler*ddF
				ConnectionManager.sendCommand(board, FREQ, String.format("%.0f", config.frequency - ConnectionManager.getPrescaler() * deltaF));
			}
			set.N = set.N * 4;
			set.div = set.div * 2;
			tempFreqBeat = readFreq_NOGAIN(board,set.N,set.div,plot,config.frequency < 30E6);
			Log.i("performBeatRead 2nd: +"+ConnectionManager.getPrescaler() * deltaF+" beatA="+tempFreqBeat[1]+" beatB="+tempFreqBeat[3]);
		}
		if (tempFreqBeat[1] < 0 || board.contains(Board.B) && tempFreqBeat[3] < 0) {
			if (tempFreqBeat[1] < 0) {
				ConnectionManager.sendCommand(Board.A, VTUNE,String.format("%.1f", 0.0));
			}
			if (board.contains(Board.B)) {
				if (tempFreqBeat[3] < 0) {
					ConnectionManager.sendCommand(Board.B, VTUNE,String.format("%.1f", 0.0));
				}
			}
			set.div = set.div * 2;
			tempFreqBeat = readFreq_NOGAIN(board,set.N,set.div,plot,config.frequency < 30E6);
			Log.i("performBeatRead 3rd: +"+ConnectionManager.getPrescaler() * deltaF+" beatA="+tempFreqBeat[1]+" beatB="+tempFreqBeat[3]);
		}

		if (checkStopMeasurement(false))
			return badOut;


		if (board.contains(Board.A)) {
			freqBeatA = tempFreqBeat[1];
		}
		if (board.contains(Board.B)) {
			freqBeatB = tempFreqBeat[3];
		}
		Log.i("performBeatRead: beatA="+freqBeatA+" beatB="+freqBeatB
				+" maxbeat = "+(config.phn.refA_intvTuneMax * config.phn.getSens(Board.A))+" delta="+deltaF);
		if (board.contains(Board.A) && freqBeatA <= 0) {
			badOut[0] = -1; // bad return
		}
		if (board.contains(Board.B) && freqBeatB <= 0) {
			badOut[1] = -1; // bad return
		}
		if (badOut[0] <= 0 || badOut[1] <= 0) {
			return badOut; // this is still bad => stop!
		}
		// if we were able to get a usable MaxBeatA, we extract 10° out of this
		// get the number of degree ranges for beat A and B within max. allowed degree range
		int dA = 15;
		int dB = 15;
		double samplingRate = ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		if (board.contains(Board.A)) {
			double samplesPerPeriod = samplingRate/freqBeatA/set.div;
			dA = (int) (samplesPerPeriod * 10 / 360);
		}
		if (board.contains(Board.B)) {
			double samplesPerPeriod = samplingRate/freqBeatB/set.div;
			dB = (int) (samplesPerPeriod * 10 / 360);
		}
		if (dA <= 0 || dB <= 0) {
			Log.i("performBeatRead: beat too fast A/B");
			parent.stopMeasurement();
			if (dA <= 0) {
				badOut[0] = -2; // bad return, beat too high
			}
			if (dA <= 0) {
				ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.A, System.currentTimeMillis());
			}
			if (dB <= 0) {
				badOut[1] = -2;
			}
			if (dB <= 0) {
				ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.B, System.currentTimeMillis());
			}
			return badOut;
		}
		// perform the estimation!
		double[][][] temp = readTimeSamples(set.N,set.div,board == Board.BOTH ? 2 : 1);

		if (checkStopMeasurement(false))
			return badOut;


		ConfigManager.offset[0] = removeOffset(temp[0][1]);
		if (board.contains(Board.B)) {
			ConfigManager.offset[1] = removeOffset(temp[1][1]);
		}

		if (config.frequency < 30E6) {
			temp[0][1] = lowPass10Percent(temp[0][1]);
			if (board.contains(Board.B)) {
				temp[1][1] = lowPass10Percent(temp[1][1]);
			}
		}


		double[] extA1 = Helper.getExtremes(temp[0][1],1);
		double[] extB1 = { -1, 1, 0, 0};
		if (board.contains(Board.B)) {
			extB1 = Helper.getExtremes(temp[1][1],1);
		}
		pp[0] = Math.abs(extA1[0]-extA1[1]);
		pp[1] = Math.abs(extB1[0]-extB1[1]);

		double maxbeatA = pp[0];
		double maxbeatB = pp[1];
		int zIndA[] = findAllZeroCrossings_hyst(temp[0][1], dA, -0.05*pp[0], 0.05*pp[0]);
		int zIndB[] = null;
		// With no crossings this is -0.5. dpA below then falls back to 0, which gives the
		// no-overlap error.
		double nPeriodA=(zIndA.length-1)/2.;
		double nPeriodB;
		// without zero crossings the period stays 0 and the overlap error below is reported
		double dpA = zIndA.length > 0 ? (zIndA[zIndA.length-1] - zIndA[0]) / nPeriodA : 0;
		double dpB = 0;
		double autoBeatA = 0;
		double autoBeatB = 0;
		int d10degreePhase = (int) ((dpA * 10)/360);
		Log.d("performBeatRead: beatA="+freqBeatA+" beatB="+freqBeatB);
		if (zIndA.length > 0 && nPeriodA > 0 && d10degreePhase != 0) {
			int nTemp = temp[0][1].length;
			int countA = zIndA.length;
			for (int i = 0; i < zIndA.length; i++) {
				// Skips crossings whose ±window would leave the array and removes them from the
				// average count.
				if (zIndA[i]+d10degreePhase < nTemp && zIndA[i]-d10degreePhase >= 0) {
					// The finite-difference slope across 2*window samples, scaled to volts per
					// period. The sum is later divided by 2π to give volts per radian.
					autoBeatA = autoBeatA + Math.abs(temp[0][1][zIndA[i]+d10degreePhase] - temp[0][1][zIndA[i]-d10degreePhase]) * dpA / (2 * d10degreePhase);
				}
				else {
					countA = countA-1;
				}
			}
			// If every crossing was skipped, countA is 0 and the division yields NaN or infinity.
			autoBeatA = autoBeatA / (countA * 2 * Math.PI);
			if (board.contains(Board.B)) {
				zIndB = findAllZeroCrossings_hyst(temp[1][1], dB, -0.05 * pp[1], 0.05 * pp[1]);
				nPeriodB = (zIndB.length - 1) / 2.;
				dpB = zIndB.length > 0 ? (zIndB[zIndB.length - 1] - zIndB[0]) / nPeriodB : 0;
				d10degreePhase = (int) ((dpB * 10) / 360);
				if (zIndB.length > 0 && nPeriodB > 0 && d10degreePhase != 0) {
					nTemp = temp[1][1].length;
					int countB = zIndB.length;
					for (int i = 0; i < zIndB.length; i++) {
						if (zIndB[i] + d10degreePhase < nTemp && zIndB[i] - d10degreePhase >= 0) {
							autoBeatB = autoBeatB + Math.abs(temp[1][1][zIndB[i] + d10degreePhase] - temp[1][1][zIndB[i] - d10degreePhase]) * dpB / (2 * d10degreePhase);
						}
						else {
							countB -= 1;
						}
					}
					autoBeatB = autoBeatB / (countB * 2 * Math.PI);
				}
				else {
					parent.stopMeasurement();
					ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.BOTH, System.currentTimeMillis());
					badOut[1] = -3; // bad return, no overlap
					return badOut;
				}
			}

			if (2 * autoBeatA > 1.2 * maxbeatA) {
				autoBeatA = maxbeatA / 2.;
			}
			if (2 * autoBeatB > 1.2 * maxbeatB) {
				autoBeatB = maxbeatB / 2.;
			}
			Log.i("performBeatRead: completed: KphiA="+autoBeatA+" KphiB="+autoBeatB+" maxbeatA="+maxbeatA+" maxbeatB="+maxbeatB);
			double[] outPP = {2*autoBeatA,2*autoBeatB};
			// Rejects the result when the slope estimate and the peak-to-peak value differ by more
			// than a factor of 10 in either direction.
			if (((outPP[0] > pp[0]) ? outPP[0]/ pp[0]: pp[0]/ outPP[0]) > 10) { return badOut;}
			return outPP;
		} else {
			parent.stopMeasurement();
			ConfigManager.printMessage(eStat.ERR_NO_OVERLAP, Board.BOTH, System.currentTimeMillis());
			badOut[0] = -3; // bad return, no overlap
			badOut[1] = -3;
			return badOut;
		}
	}
}
