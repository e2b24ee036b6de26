package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.Reference;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

import org.jfree.data.Range;

public class AMTestMeasurement extends Measurement {

	private APAxes timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null);

	/**
	 * Function to read the N-point sampled beat signals from ADC
	 */
	private double[] performBeatRead(ConnectionManager.Board board, MeasurementSettings set, boolean plot, int domainToPlot) throws IOException {
		Config config = ConfigManager.getConfig();
		boolean ZERO_CROSSING = true;
		double[] badOut = { -1, -1 };
		double[] pp = { 0, 0 };

		/*
		 * make sure V-Tune is set to minimum to find the highest beats
		 */
		if (board.contains(ConnectionManager.Board.A)) {
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f", config.phn.getvTuneMin(Board.A)));
		}
		if (board.contains(ConnectionManager.Board.B)) {
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.VTUNE, String.format("%.1f", config.phn.getvTuneMin(Board.B)));
		}

		double freqBeatA = -1;
		double freqBeatB = -1;
		/*
		 * Step 1: take a sample and see if we can measure the beat note; if not then increase the sensitivity until we get a measurement at all.
		 */
		double[] tempFreqBeat = readFreq_NOGAIN(board, set.N, set.div, true);
		if (checkStopMeasurement(false))
			return badOut;

		if (board.contains(ConnectionManager.Board.A)) {
			freqBeatA = tempFreqBeat[1];
		}
		if (board.contains(ConnectionManager.Board.B)) {
			freqBeatB = tempFreqBeat[3];
		}
		Log.i("  setA   N=%d div=%d Beat=%f", set.N, set.div, freqBeatA);
		// Gain is raised first by doubling div up to 256. The loop condition already caps div
		// below 256, so inside the loop the else branch that doubles N is not reached.
		while ((freqBeatA < 0 || (board.contains(ConnectionManager.Board.B) && freqBeatB < 0)) && set.div < 256 && set.N < Math.pow(2.0, 17)) {
			if (set.div < 256) {
				set.div = set.div * 2;
			} else {
				set.N = set.N * 2;
			}

			tempFreqBeat = readFreq_NOGAIN(board, set.N, set.div, true);
			if (checkStopMeasurement(false))
				return badOut;

			if (board.contains(ConnectionManager.Board.A)) {
				freqBeatA = tempFreqBeat[1];
			}
			if (board.contains(ConnectionManager.Board.B)) {
				freqBeatB = tempFreqBeat[3];
			}
			Log.i("  set   N=%d B=%d", set.N, set.div);
		}
		// Quit only if beat for A fails
		if (tempFreqBeat[1] <= 0)
			return badOut;

		// check beat note for consistency with the sensitivity measured before
		if (tempFreqBeat[1] > config.phn.getSens(Board.A) * (config.phn.getvTuneMax(Board.A) - config.phn.getvTuneMin(Board.A))) {
			return new double[] { -2, -2 };
		} else {
			Log.i("  Frequency  A=%.1fHz B=%.1fHz", freqBeatA, freqBeatB);
		}

		// if beat is greater than 50kHz (or B greater than 50kHz), shift V-Tune
		double nMaxFreq = 50000;
		double shiftVA = 0;
		double shiftVB = 0;
		// V-Tune is stepped up 1 V at a time from its minimum until both beats fall to 50 kHz or
		// below. Saturation only requests a stop; the loop itself ends through
		// checkStopMeasurement after the next read.
		while (freqBeatA > nMaxFreq || (board.contains(ConnectionManager.Board.B) && freqBeatB > nMaxFreq)) {
			if (board.contains(ConnectionManager.Board.A) && freqBeatA > nMaxFreq) {
				shiftVA = shiftVA + 1;
				Log.i(" A Adjust Vtune  dV=%.1f V sens=%.1fHz", shiftVA, config.phn.getSens(Board.A));
				if (shiftVA > config.phn.getvTuneMax(Board.A) - config.phn.getvTuneMin(Board.A)) { // saturated
					parent.stopMeasurement();
				}
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f", config.phn.getvTuneMin(Board.A) + shiftVA));
			}
			if (board.contains(ConnectionManager.Board.B) && freqBeatB > nMaxFreq) {
				shiftVB = shiftVB + 1;
				Log.i(" B Adjust Vtune  dV=%.1f V sens=%.1fHz", shiftVB, config.phn.getSens(Board.B));
				if (shiftVB > config.phn.getvTuneMax(Board.B) - config.phn.getvTuneMin(Board.B)) { // saturated
					parent.stopMeasurement();
				}
				ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.VTUNE, String.format("%.1f", config.phn.getvTuneMin(Board.B) + shiftVB));
			}

			// Read again
			tempFreqBeat = readFreq_NOGAIN(board, set.N, set.div, true);
			if (checkStopMeasurement(false))
				return badOut;
			freqBeatA = tempFreqBeat[1];
			freqBeatB = tempFreqBeat[3];
		}

		int dA = 15;
		int dB = 15;
		if (board.contains(ConnectionManager.Board.A)) {
			// Samples per beat period, N / (f * T), for example 4096 / (1000 Hz * 0.1 s) gives
			// about 41 samples, so dA = 41*10/360 = 1. This value sets the hysteresis spacing for
			// zero-crossing detection.
			double samplesPerPeriodA = set.N / (freqBeatA * set.getMeasurementTimeS());
			dA = (int) (samplesPerPeriodA * 10 / 360); // 10 degrees difference
		}
		if (board.contains(ConnectionManager.Board.B)) {
			double samplesPerPeriodB = set.N / (freqBeatB * set.getMeasurementTimeS());
			dB = (int) (samplesPerPeriodB * 10 / 360); // 10 degrees difference
		}
		// A spacing of zero means the beat is too fast for the sampling, and the zero-crossing
		// search would not be usable.
		if (dA <= 0 || dB <= 0) {
			parent.stopMeasurement();
			return badOut;
		}

		// Read the time trace with higher sampling
		set.N = set.N * 4;
		double[][][] temp = readTimeSamples(set.N, set.div, (board == Board.BOTH) ? 2 : 1);
		if (checkStopMeasurement(false))
			return badOut;
		// Remove DC offset and calculate P2P
		Helper.removeOffset(temp[0][1]);
		if (board.contains(ConnectionManager.Board.B))
			Helper.removeOffset(temp[1][1]);

		if (board.contains(ConnectionManager.Board.A))
			ConfigManager.setTimeTrace(temp[0], new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null), -1, 1, 1);
		if (board.contains(ConnectionManager.Board.B))
			ConfigManager.setTimeTrace(temp[1], new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null), -1, 1, 2);

		double[] extA1 = Helper.getExtremes(temp[0][1], 1);

		// Placeholder extremes with a peak-to-peak of 2, so pp[1] stays finite when only A is
		// measured.
		double[] extB1 = new double[] { -1, 1, 0, 0 }; // needed for only A path
		if (board.contains(ConnectionManager.Board.B))
			extB1 = Helper.getExtremes(temp[1][1], 1);

		pp[0] = Math.abs(extA1[0] - extA1[1]);
		pp[1] = Math.abs(extB1[0] - extB1[1]);

		// Crossings are counted only after the signal leaves a band of plus or minus 5% of
		// peak-to-peak around zero, which keeps noise from producing extra crossings.
		int[] zIndA = Helper.findAllZeroCrossings_hyst(temp[0][1], dA, -0.05 * pp[0], 0.05 * pp[0]);
		int[] zIndB = null;
		// Crossings alternate rising and falling, so two crossings make one period: 9 crossings
		// give 4 periods. The array is read at its first and last index before the length check
		// below, so an empty result fails here rather than in that check.
		double nPeriodA = (zIndA.length - 1) / (double) 2;
		double dpA = (zIndA[zIndA.length - 1] - zIndA[0]) / nPeriodA;
		double dpB = 0;
		double beatA = 0;
		double beatB = 0;
		// Sample offset that corresponds to 10 degrees of one beat period: a period of 720 samples
		// gives 20. A zero offset would make the slope estimate divide by zero, which the
		// following check prevents.
		int d10degreePhase = (int) (dpA * 10 / (360));
		Log.i("* performBeatRead:  dpA=" + dpA + ", d10degreePhase=" + d10degreePhase + ", nPeriod=" + nPeriodA + ", dA=" + dA);

		if (zIndA.length > 0 && nPeriodA > 0 && d10degreePhase != 0) {
			int nTemp = temp[0][1].length;
			int countA = zIndA.length;
			for (int i = 0; i < zIndA.length; i++) {
				if (zIndA[i] + d10degreePhase < nTemp && zIndA[i] - d10degreePhase >= 0)
					beatA += Math.abs(temp[0][1][zIndA[i] + d10degreePhase] - temp[0][1][zIndA[i] - d10degreePhase]) * dpA / (2 * (d10degreePhase)); // good approximation of beatnote
				else
					countA--;
			}
			// Each zero crossing contributes a slope-based amplitude estimate; dividing by the
			// number of usable crossings averages them, and 2*PI turns the slope times period into
			// an amplitude. If every crossing sat within d10degreePhase of an edge, countA would
			// be zero and the result non-finite.
			beatA /= countA * 2 * Math.PI; // factor 2 -> P2P-> Amplitude
			if (board.contains(ConnectionManager.Board.B)) {
				zIndB = Helper.findAllZeroCrossings_hyst(temp[1][1], dB, -0.05 * pp[1], 0.05 * pp[1]);

				double nPeriodB = (zIndB.length - 1) / (double) 2;
				dpB = (zIndB[zIndB.length - 1] - zIndB[0]) / nPeriodB;
				d10degreePhase = (int) (dpB * 10 / (360));
				Log.i("* performBeatRead:  dpB=" + dpB + ", d10degreePhase=" + d10degreePhase + ", nPeriod=" + nPeriodB + ", dB=" + dB);
				if (zIndB.length <= 0 || nPeriodB <= 0 || d10degreePhase == 0) {
					parent.stopMeasurement();
					return badOut;
				}

				nTemp = temp[1][1].length;
				int countB = zIndB.length;
				for (int i = 0; i < zIndB.length; i++) {
					if (zIndB[i] + d10degreePhase < nTemp && zIndB[i] - d10degreePhase >= 0)
						beatB += Math.abs(temp[1][1][zIndB[i] + d10degreePhase] - temp[1][1][zIndB[i] - d10degreePhase]) * dpB / (2 * (d10degreePhase));
					else
						countB--;
				}
				beatB /= countB * 2 * Math.PI;
			}

			if (plot) {
				if (board.contains(ConnectionManager.Board.A)) {
					ConfigManager.setTimeTrace(thinoutTime(temp[0], temp[0][0].length), timeAxis, -1, 1, 1);
				} else
					ConfigManager.setTimeTrace(null, null, 0, 0, 1);

				if (board.contains(ConnectionManager.Board.B)) {
					ConfigManager.setTimeTrace(thinoutTime(temp[1], temp[1][0].length), timeAxis, -1, 1, 2);
				} else
					ConfigManager.setTimeTrace(null, null, 0, 0, 2);
			}
			double[] outPP = { 2 * beatA, 2 * beatB }; // factor 2 -> P2P amplitude

			/*
			 * check beat vs. P2P
			 */
			if (Math.max(outPP[0], pp[0]) / Math.min(outPP[0], pp[0]) > 10)
				return badOut;

			return outPP;
		} else {
			parent.stopMeasurement();
			return badOut;
		}
	}

	/**
	 * Measures the tuning sensitivity with a sweep of 10 steps.
	 */
	private double findSensitivity(ConnectionManager.Board board) throws IOException {
		return findQuickSensitivity(board, new MeasurementSettings(), 10);
	}

	/**
	 * Sweeps V-Tune over its range in Nsteps steps and derives the sensitivity from the beat frequencies around the minimum.
	 */
	private double findQuickSensitivity(ConnectionManager.Board board, MeasurementSettings set, int Nsteps) throws IOException {
		ConfigManager.setTimeTrace(null, null, 0, 0, 1);
		ConfigManager.setTimeTrace(null, null, 0, 0, 2);

		Config config = ConfigManager.getConfig();

		if (!board.contains(ConnectionManager.Board.A))
			ConnectionManager.disableReference(config.phn.references[0]);

		if (!board.contains(ConnectionManager.Board.B))
			ConnectionManager.disableReference(config.phn.references[1]);

		double outSens = 0;
		double vTuneMin = config.phn.getvTuneMin(Board.A);
		double vTuneMax = config.phn.getvTuneMax(Board.A);
		int factor = 64;
		if (board == ConnectionManager.Board.B) {
			vTuneMin = config.phn.getvTuneMin(Board.B);
			vTuneMax = config.phn.getvTuneMax(Board.B);
		}
		// The V-Tune DAC resolution is 10 V over 94 codes, about 0.106 V, counted from -5 V. The
		// sweep limits are rounded inward onto that grid so every set point is one the hardware
		// can reach.
		double discreteStepUnit = 10. / 94;

		vTuneMin = -5 + Math.ceil((vTuneMin - -5) / discreteStepUnit) * discreteStepUnit;
		vTuneMax = -5 + Math.floor((vTuneMax - -5) / discreteStepUnit) * discreteStepUnit;

		// The step is a whole number of DAC codes. For example, a 9.57 V span over 10 steps gives
		// 0.957 V, which is floored to 9 codes, about 0.957 V.
		double tuneStep = Math.floor((vTuneMax - vTuneMin) / (double) Nsteps / (double) discreteStepUnit) * discreteStepUnit;
		if (tuneStep == 0) // set to one DQ steps, no matter what
			tuneStep = discreteStepUnit;

		// The count includes both ends of the sweep, so with the example above the sweep has 11
		// points.
		int N = (int) ((vTuneMax - vTuneMin) / tuneStep) + 1;
		double[] volt = new double[N];
		double[] freq = new double[N];

		int div = 2;
		int samples = factor * set.N;

		ConnectionManager.sendCommand(board, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 60.));
		ConnectionManager.sendCommand(board, ConnectionManager.Cmd.VTUNE, String.format("%.1f", vTuneMin));

		double[] temp = null;
		temp = readFreq(board, samples, div, false, 0);
		if (checkStopMeasurement(false))
			return outSens;

		// Before sweeping, the divider and then the sample count are raised by a factor of 4 until
		// a beat is found. It gives up at 2^18 samples and returns a sensitivity of 0.
		while (temp[1] < 0) {
			freq[0] = temp[1];
			if (temp[1] < 0) {
				if (div < 128)
					div *= 4;
				else {
					samples *= 4;

					if (samples >= (int) Math.pow(2.0, 18))
						return outSens;
				}
			}
			temp = readFreq(board, samples, div, false, 0);
			Log.i("With N=%d, div=%d, ch=%s Periods=%.2f freq=%.1f", samples, div, board, temp[0], temp[1]);
			if (checkStopMeasurement(false))
				return outSens;
		}

		Log.i("Got measureable beat with N=%d, div=%d, ch=%s Periods=%.2f", samples, div, board, temp[0]);
		APAxes sensAxes = new APAxes("Tune Voltage", "Beat Frequency", ISample.eUnit.V, ISample.eUnit.Hz, ISample.eScale.LIN, ISample.eScale.LIN, new Range(config.phn.getvTuneMin(Board.A), config.phn.getvTuneMax(Board.A)),
				null);
		double minFreq = Double.MAX_VALUE;
		int index = 0;
		double lastF = 1e4;
		boolean is1C = ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1C;
		// The frequency correction for the internal reference depends on which analog board is
		// fitted; other references are used unscaled.
		double fact = (config.phn.references[0].type == Reference.Ref.INTERNAL_6010) ? ((is1C) ? 0.85714287f : 1.15053763f) : 1f;
		double maxF = 0;

		for (int i = 0; i < N; i++) {
			volt[i] = vTuneMin + i * tuneStep;

			ConnectionManager.sendCommand(board, ConnectionManager.Cmd.VTUNE, String.format("%.1f", volt[i]));
			double[] inFreq = readFreq(board, samples, div, false, 0);
			if (checkStopMeasurement(false))
				return outSens;

			// A failed read is retried with higher precision only while the previous frequency is
			// above 5% of the largest seen so far. Near the minimum, or once limits are reached, a
			// placeholder of 0.1 Hz is used so the sweep continues.
			while (inFreq[1] < 0 && lastF > 0.05 * maxF) {
				if (factor < 8192) {
					if (div < 128) {// try higher precision
						factor *= 4;
						div *= 4;
						inFreq = readFreq(board, samples, div, false, 0);
						if (checkStopMeasurement(false))
							return outSens;

					} else if (samples < (int) Math.pow(2.0, 18)) {
						samples *= 4;
						factor *= 4;
						inFreq = readFreq(board, samples, div, false, 0);
						if (checkStopMeasurement(false))
							return outSens;

					} else {
						inFreq[1] = .1;
						inFreq[0] = .1;
					}
				} else {
					inFreq[1] = .1;
					inFreq[0] = .1;
				}
			}
			Log.i(" done v=%.1fV > f=%.1fHz  factor=%d samples=%d div=%d  periods=%.1f lastF=%.1fHz", volt[i], freq[i], factor, samples, div, inFreq[0], lastF);
			// The frequency is stored only here, so the "done" log line above prints the value
			// from before this point, which is 0 on the first sweep.
			freq[i] = fact * inFreq[1];
			lastF = freq[i] * 1;
			if (maxF < freq[i])
				maxF = freq[i];

			if (freq[i] < minFreq) {
				minFreq = freq[i];
				index = i;
			}

			// too many periods measured: lower the factor again
			if (inFreq[0] > 3) {
				// With more than 3 periods captured, resolution is given back by halving the
				// samples, down to 1024, or else the divider, down to 2. The loop ends once the
				// halved period estimate reaches 3 or factor reaches 1.
				while (inFreq[0] > 3 && factor > 1) {
					if (samples > (int) Math.pow(2.0, 10)) {
						samples /= 2;
						factor /= 2;
					} else {
						if (div > 2) {
							div /= 2;
							factor /= 2;
						}
					}
					inFreq[0] /= 2;
				}
			}
			double[][] tempPlot = new double[2][i + 1];
			for (int k = 0; k < tempPlot[0].length; k++) {
				tempPlot[0][k] = volt[k];
				tempPlot[1][k] = freq[k];
			}
			ConfigManager.setTimeTrace(tempPlot, sensAxes, 0, 0, (board == Board.A) ? 1 : 2);
			Log.i(" Final v=%.1fV > fB=%.1fHz  factor=%d samples=%d div=%d  periods=%.1f", volt[i], freq[i], factor, samples, div, inFreq[0]);

		}

		ConnectionManager.sendCommand(board, ConnectionManager.Cmd.VTUNE, String.format("%.1f", ((vTuneMax - vTuneMin) * 0.5)));

		// calculate the sensitivity via small area around minimum.
		if (index > 4 && index < N - 4)
			outSens = (freq[index - 4] + freq[index + 4]) / (volt[index + 4] - volt[index - 4]);
		else if (index <= 4)
			outSens = (freq[index] + freq[index + 8]) / (volt[index + 8] - volt[index]);
		else
			outSens = (freq[index - 8] + freq[index]) / (volt[index] - volt[index - 8]);

		// Undoes the disabling of the unused reference at the start. The early returns above skip
		// this, so those paths leave it disabled and the LNA gain at 60.
		if (!board.contains(ConnectionManager.Board.A))
			ConnectionManager.enableReference(config.phn.references[0]);
		if (!board.contains(ConnectionManager.Board.B))
			ConnectionManager.enableReference(config.phn.references[1]);

		ConnectionManager.sendCommand(board, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.));
		ConfigManager.updateFromGui(Config.GuiUpdate.REF_SELECTION);

		if (board.contains(ConnectionManager.Board.A))
			config.phn.setSens(Board.A, outSens);
		if (board.contains(ConnectionManager.Board.B))
			config.phn.setSens(Board.B, outSens);

		ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);

		return outSens;
	}

	/**
	 * Gets the PLL lock parameters.
	 *
	 * @param quad
	 *            starting lock parameter set.
	 * @return
	 *         The calculated Lock Parameter set
	 */
	private LockParam getLockParameterPLL(LockParam quad, double Kvco, double Kpd, double fnPref) {

		double r1 = LockParam.roundResistance(250);
		double r2 = LockParam.roundResistance(250);
		double r3 = LockParam.roundResistance(250);
		int cN = quad.cN;

		if (ConnectionManager.getCurrentDevice().hasOCXO()) {
			r1 = LockParam.roundResistance(50000);
			r1 = LockParam.roundResistance(250);
			r2 = LockParam.roundResistance(250);
			r3 = LockParam.roundResistance(250);
			cN = quad.cN;
			// Lower output frequencies get a larger r2, with the lowest range checked last so that
			// it overrides the 160 MHz setting.
			if (ConfigManager.getConfig().frequency < 160e6)
				r2 = LockParam.roundResistance(500);
			if (ConfigManager.getConfig().frequency < 20e6)
				r2 = LockParam.roundResistance(25000);
		}

		if (ConnectionManager.getCurrentDevice().hasOCXO_15V() || ConnectionManager.getCurrentDevice().hasIS6GSource()) {
			r1 = LockParam.roundResistance(250);
			r2 = LockParam.roundResistance(250);
			r3 = LockParam.roundResistance(250);
			cN = quad.cN;
			if (ConfigManager.getConfig().frequency < 160e6)
				r2 = LockParam.roundResistance(500);
			if (ConfigManager.getConfig().frequency < 20e6)
				r2 = LockParam.roundResistance(5000);
		}

		LockParam outParam = new LockParam(r1, r2, r3, cN, 0);

		// The VCO gain is converted from Hz/V to rad/s/V, and half the phase detector gain is
		// used.
		double Kv = (Kvco * 2 * Math.PI);
		double Kd = Kpd / 2.;

		// analog boards 1E and 1F use a loop gain factor of 1, all others 5
		double K = (ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG_1E &&
				ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG_1F ? 5 : 1) * Kd * Kv;

		// This is the natural frequency, sqrt(K / (R1 * C)) in rad/s, divided by 2*PI to give Hz.
		// It uses r1 and C as they are stored after LockParam rounding.
		outParam.omega = Math.sqrt(K / (outParam.r1 * outParam.getC())) / (2 * Math.PI);

		return outParam;
	}

}
