package dorrito.apph.meas;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.gui.tabs.TransientAnalyzerTab;
import dorrito.apph.meas.measurements.PhNMeasurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.cm.manager.ConnectionManager;
import java.io.IOException;
import org.jfree.data.Range;

/**
 * Virtual class representing a general measurement in APPH.
 */
public abstract class Measurement {



	public boolean frequencyViaTransient(int N, int div) {
		final Config c = ConfigManager.getConfig();
		ConfigManager.beatPower = 0.0;
		// The current ATE mode is read before switching to TRAN so the finally block can restore
		// it.
		String ateMode = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_MODE).asString();
		TransientAnalyzerTab.WideBandRange2 wideBand = TransientAnalyzerTab.WideBandRange2.ALG3A_320M_3G;
		try {
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_MODE.addParameter("TRAN"));

			// SET INITIAL GAIN TO 0
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.getGainCommand().addParameter(String.format("%d",0)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_DEMOD_MONO.addParameter("OFF"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_DEMOD_CHANNEL_A.addParameter("FM"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_DEMOD_CHANNEL_B.addParameter("FM"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_MUX_DIVIDER.addParameter(String.format("%d",64)));

			// sample count, divider and trigger of the transient capture
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_SAMP_A.addParameter(String.format("%d", N)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_DIV_A.addParameter(String.format("%d", div)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_SAMP_B.addParameter(String.format("%d", N)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_DIV_B.addParameter(String.format("%d", div)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_DIAG_FVST_CONT.addParameter("OFF"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_TRIG_SOURCE.addParameter("IMM"));

			// Per-range tables: range0 is the frequency set on board A, range1 and range2 are the
			// lower and upper wideband limits passed to frequencyWB for the same index.
			double[] range0 = { 1e9, 5e9, 1e10  };
			double[] range1 = { 30*1e6, 1.3*1e9, 4*1e9 };
			double[] range2 = { 1.3*1e9, 5*1e9, 20*1e9 };
			int maxRange = 3;

			// With a known frequency above 30 MHz only one range is tried, and entry 0 of each
			// table is overwritten with the band that contains it; e.g. 2 GHz uses 5 GHz on A and
			// limits 1.3 to 20 GHz.
			if (c.frequency > 30*1e6) {
				maxRange = 1;
				if (c.frequency < 1.3e9) {
					range0[0] = 1e9;
				} else if (c.frequency < 5e9) {
					range0[0] = 5e9;
					range1[0] = range1[1];
					range2[0] = range2[1];
				} else {
					range0[0] = 1e10;
					range1[0] = range1[2];
					range2[0] = range2[2];
				}
			} else {
				// no usable frequency known yet: start from a default guess
				ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_FREQ.addParameter(String.format("%f",5e9)));
			}

			boolean validTranAmp_dbc_A = false;
			c.getSigDetConfig().dc = 1.0;
			c.getSigDetConfig().plsRt = 0.0;
			ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_RF.addParameter("OFF"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_RF.addParameter("OFF"));
			for (int r=0;r<maxRange;r++) {

				if (validTranAmp_dbc_A) {
					break;
				}

				ConnectionHandler.sendCommand(ConnectionManager.Board.A,
											  SCPI.CMD_FREQ.addParameter(String.format("%f",range0[r])));

				// The sample divider scales with the prescaler reported after A is tuned, so it is
				// read inside the loop for each range.
				wideBand.presc = (int) ConnectionHandler.getPrescaler();
				int smplDivider = 64 * wideBand.presc;

				int cnt = 1;
				double lockInFrequency = -1.0;
				// Holds at most 100 hits, but the loop below ends after four captures, so the
				// index stays small.
				double[] lastFoundFreq = new double[100];
				int numberOfDiffFound = 0;
				// Repeats wideband captures until two results agree within 0.1 % or four captures
				// have been made; only positive results are stored as candidates.
				do {
					if (checkStopMeasurement(false)) {
						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ABORT);
						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_CONT.addParameter("OFF"));
						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_MODE.addParameter(ateMode));
						return false;
					}

					double freq = frequencyWB(N, div, smplDivider, range1[r], range2[r]);

					// accept a frequency once it has been seen twice
					for (int j=0;j<numberOfDiffFound;j++) {
						if (lockInFrequency < 0 && Math.abs(freq-lastFoundFreq[j])/freq < 0.001 && freq > 0) {
							lockInFrequency = freq;
						}
					}
					if (freq > 0) {
						lastFoundFreq[numberOfDiffFound] = freq;
						numberOfDiffFound++;
					}
					cnt++;
				} while (!(lockInFrequency > 0.0 || cnt >= 5));


				// Board B is offset 25 MHz times the prescaler from the locked frequency to
				// produce a beat; e.g. 1 GHz with prescaler 2 gives 1.05 GHz.
				double beatFreqA = lockInFrequency + 25e6*wideBand.presc;

				// Only a lock above 30 MHz counts; otherwise c.frequency is reset to -1 so the
				// next range starts without a stale value.
				validTranAmp_dbc_A = lockInFrequency > 30*1e6;
				c.frequency = lockInFrequency;


				if (!validTranAmp_dbc_A) {


					c.frequency = -1.0;

				}

				if (validTranAmp_dbc_A) {

					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_FREQ.addParameter(String.format("%.0f", beatFreqA)));
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_RF.addParameter("ON"));

					double lockInFrequency2 = -1.0;
					// Recomputed with the prescaler read now, after B has been tuned, which may
					// differ from the earlier value.
					double beatFreqB = lockInFrequency + 25e6*ConnectionHandler.getPrescaler();
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_FREQ.addParameter(String.format("%.0f", beatFreqB)));

					sleepMs(50);
					cnt=1;
					while (cnt < 5 && lockInFrequency2 < 0.0) {
						lockInFrequency2 = frequencyNB(N, div, (int) ConnectionHandler.getPrescaler(), beatFreqB);
						cnt++;
					}

					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_RF.addParameter("OFF"));

					// The narrowband result is final: if it fails, frequency, duty cycle and pulse
					// rate are cleared even though the wideband lock succeeded.
					validTranAmp_dbc_A = lockInFrequency2 > 0.0;
					if (validTranAmp_dbc_A) {
						c.frequency = lockInFrequency2;
					} else {
						c.frequency = -1.0;
						c.getSigDetConfig().dc = 0.0;
						c.getSigDetConfig().plsRt = 0.0;
					}
				}
				ConfigManager.refreshGui(Config.GuiUpdate.PULSED_FORCED);
			}
			if (!validTranAmp_dbc_A && !(c.frequency > 0.0)) {
				Log.i("frequencyViaTransient: nothing found f= " + c.frequency);
			}
			else {
				Log.i("frequencyViaTransient: found f= " + c.frequency);
			}


			if (validTranAmp_dbc_A || c.frequency > 0.0) {
				Log.w("Measure Frequency via Transient: N=%d div=%d -> %s", N, div, Helper.f2S(c.frequency));
			} else {
				Log.w("Measure Frequency via Transient: N=%d div=%d -> nothing found", N, div);
			}
			return validTranAmp_dbc_A;
		}
		finally {
					// Runs on every exit, including the early stop return and exceptions: aborts
					// the capture, stops continuous mode and puts back the ATE mode read at entry,
					// so the device never stays in transient mode.
					ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ABORT);
					ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_CONT.addParameter("OFF"));
					ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_MODE.addParameter(ateMode));
				}

	}

	public double frequencyWB(int N, int div, int smplDivider, double leftWideband, double rightWideband) {


		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_START_FVST);


		// Waits until the status reads 0; a reply that cannot be parsed yields -1 and keeps the
		// loop polling.
		while (ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_FVST_STATUS_BIT).asInteger(-1) != 0) {
			sleepMs(50);
		}

		byte[] readBytes = ConnectionHandler.sampleBytes(ConnectionManager.Board.A,
			SCPI.QRY_DIAG_READ_TRANSIENT.addParameter("A"));

		if ((checkStopMeasurement(false)) || (readBytes == null)) {
			return -1.0;
		}

		double[] dReadBytes = convertByteArrayToDoubleArray(readBytes);

		// At least N values are needed because the binning below reads the first N unchecked.
		if (dReadBytes.length < N) {
			Log.e("got %d samples, %d requested", dReadBytes.length, N);
			return -1.0;
		}

		int MAX_ENTRIES = N;
		double[] lastFoundFreq = new double[MAX_ENTRIES];
		int[] numberInEachFreqBin = new int[MAX_ENTRIES];
		int numberOfDiffFound = 0;

		// group the samples into frequency bins within 2 %
		for(int i=0;i<MAX_ENTRIES;i++) {
			// Each sample times the divider gives a frequency in Hz.
			double thisFrequency = dReadBytes[i] * smplDivider;


			boolean isNewValue = true;
			for (int j=0;j<numberOfDiffFound;j++) {
				// A sample joins a bin when it is within 2 % of the bin mean and inside the
				// wideband limits; the bin stores a running sum, so the mean is sum divided by
				// count.
				if (Math.abs((lastFoundFreq[j]/numberInEachFreqBin[j]-thisFrequency))/thisFrequency < 0.02 && thisFrequency > leftWideband && thisFrequency < rightWideband) {
					isNewValue = false;
					lastFoundFreq[j] += thisFrequency;
					numberInEachFreqBin[j]++;
					break;
				}
			}
			// Samples at or below 2 MHz never open a bin.
			if (isNewValue && thisFrequency > 2e6) {
				lastFoundFreq[numberOfDiffFound] = thisFrequency;
				numberInEachFreqBin[numberOfDiffFound] = 1;
				numberOfDiffFound++;
			}
		}


		double lockInFrequency = -1.0;
		double maxf = lastFoundFreq[0];
		int maxn = 1;
		for(int i=0;i<numberOfDiffFound;i++) {
			if (numberInEachFreqBin[i] > maxn) {
				maxf = lastFoundFreq[i]/numberInEachFreqBin[i];
				maxn = numberInEachFreqBin[i];
			}
		}
		// At least 11 samples must fall in one bin, otherwise -1 is returned.
		if (maxn > 10) {
			lockInFrequency = maxf;
		}

		return lockInFrequency;
	}



	public static void sleepMs(int value) {
		try {
			Thread.sleep(value);
		} catch (InterruptedException ex) {
		}
	}

	public double frequencyNB(int N, int div, int smplDivider, double centerVal) {

		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_START_FVST);

		while (ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_FVST_STATUS_BIT).asInteger(-1) != 0) {
			sleepMs(50);
		}

		byte[] readBytes = ConnectionHandler.sampleBytes(ConnectionManager.Board.B,
			SCPI.QRY_DIAG_READ_TRANSIENT.addParameter("B"));

		if ((checkStopMeasurement(false)) || (readBytes == null)) {
			return -1.0;
		}

		double[] dReadBytes = convertByteArrayToDoubleArray(readBytes);

		if (dReadBytes.length < N) {
			Log.e("got %d samples, %d requested", dReadBytes.length, N);
			return -1.0;
		}

		int MAX_ENTRIES = N;
		double[] lastFoundFreq = new double[MAX_ENTRIES];
		int[] numberInEachFreqBin = new int[MAX_ENTRIES];
		int[] numberOfSkippedInitialBins = new int[MAX_ENTRIES];
		int numberOfDiffFound = 0;

		for(int i=0;i<MAX_ENTRIES;i++) {
			// Narrowband samples are offsets from centerVal, so the frequency is centerVal minus
			// the scaled sample.
			double thisFrequency = centerVal - dReadBytes[i] * smplDivider;


			boolean isNewValue = true;
			for (int j=0;j<numberOfDiffFound;j++) {
				// Bins here match within 0.001 %, far tighter than the 2 % used in wideband mode.
				if (Math.abs((lastFoundFreq[j]/numberInEachFreqBin[j]-thisFrequency))/thisFrequency < 0.00001) {
					isNewValue = false;
					lastFoundFreq[j] += thisFrequency;
					numberInEachFreqBin[j]++;
					if ((numberOfSkippedInitialBins[j] < 0) && (i+numberOfSkippedInitialBins[j]>10) && (j < numberOfDiffFound-1)) {
						numberOfSkippedInitialBins[j] += i;
					}
					break;
				}
			}

			// New bins open only 10 to 90 MHz away from centerVal.
			if (isNewValue && (Math.abs(thisFrequency - centerVal) > 10000000) && Math.abs(thisFrequency - centerVal) < 90000000) {
				lastFoundFreq[numberOfDiffFound] = thisFrequency;
				numberInEachFreqBin[numberOfDiffFound] = 1;
				// Stores the negative index of the first hit, later shifted by adding the index of
				// a repeat hit.
				numberOfSkippedInitialBins[numberOfDiffFound] = -i;
				numberOfDiffFound++;
			}
		}


		double lockInFrequency = -1.0;
		int numberOfSkippedInitialBins_winner = 1;
		double maxf = lastFoundFreq[0];
		int maxn = 1;
		for(int i=0;i<numberOfDiffFound;i++) {
			if (numberInEachFreqBin[i] > maxn) {
				maxf = lastFoundFreq[i]/numberInEachFreqBin[i];
				maxn = numberInEachFreqBin[i];
				numberOfSkippedInitialBins_winner=numberOfSkippedInitialBins[i];
			}
		}
		double periodValue = 1;
		// skip a pulse that is already running at the start of the record
		int i = 0;
		// Steps over samples already on the winning frequency at the start, so the first measured
		// start is a rising edge.
		while (i < N && Math.abs((centerVal - dReadBytes[i] * smplDivider) - maxf) / maxf < 0.00001) {
			i += 2;
		}
		i += 3;
		int laststart = -1;
		// the pulse period is the distance between the starts of two pulses
		while (i<N) {
			double thisf = centerVal - dReadBytes[i] * smplDivider;
			if (Math.abs(thisf - maxf) / maxf < 0.00001) {
				if (laststart >= 0) {
					// Period in samples between two pulse starts; it stays 1 if fewer than two
					// starts are found.
					periodValue = (double) i - (double)laststart;
					break;
				}
				laststart = i;
				while (i < N) {
					thisf = centerVal - dReadBytes[i] * smplDivider;
					if (Math.abs(thisf - maxf) / maxf < 0.00001) {
						i++;
					} else {
						break;
					}
				}
				// Skips six samples past the end of a pulse before looking for the next start.
				i += 6;
			}
			else {
				i++;
			}
		}


		if (maxn > 2) {
			lockInFrequency = maxf;

			// Duty cycle estimate from the winning bin count plus 10, over N; e.g. 90 hits in 1000
			// samples gives 0.1.
			ConfigManager.getConfig().getSigDetConfig().dc = (10+maxn)/(1.0*N);

			if (periodValue > 3) {
				// Pulse rate is 250 MHz divided by the divider and the period; e.g. div 4 and
				// period 125 gives 500 kHz. Rates above 5 MHz or below 0 are set to 0.
				ConfigManager.getConfig().getSigDetConfig().plsRt = 250e6 / div / periodValue;
			} else {
				ConfigManager.getConfig().getSigDetConfig().plsRt = 0;
			}

			if (ConfigManager.getConfig().getSigDetConfig().plsRt > 5e6 || ConfigManager.getConfig().getSigDetConfig().plsRt < 0) {
				ConfigManager.getConfig().getSigDetConfig().plsRt = 0;
			}
		} else {
			lockInFrequency = -1.0;
		}


		return  lockInFrequency;
	}

	/**
	 * Decodes little-endian 32-bit floats; trailing bytes beyond a multiple of 4 are ignored.
	 */
	protected static double[] convertByteArrayToDoubleArray(byte[] byteArray) {
		int nValue = byteArray.length / 4;
		double doubleArray[] = new double[nValue];

		for (int i = 0; i < nValue; i++) {
			doubleArray[i] = Float.intBitsToFloat((byteArray[i * 4 + 0] & 0xFF & 0xFF) | (byteArray[i * 4 + 1] & 0xFF & 0xFF) << 8 | (byteArray[i * 4 + 2] & 0xFF & 0xFF) << 16 | (byteArray[i * 4 + 3] & 0xFF & 0xFF) << 24);
		}
		return doubleArray;
	}


	/**
	 * Detects the pulse parameters (duty cycle, pulse rate, longest off time, bit length) from time samples,
	 * stores the required sample count and divider in minimal and returns the peak-peak voltages of both channels.
	 */
	protected double[] PULSED_performBeatRead(ConnectionManager.Board board, MeasurementSettings minimal, boolean arteryMode, int N) throws IOException {

		double[] vPP_B = {0, 0};
		Config c = ConfigManager.getConfig();
		final Config.SigDetConfig sigDetConf = c.getSigDetConfig();

		try {
			String pathThatIsUsed = "BP5M";
			Log.i("Switching to %s path for Kphi detection", pathThatIsUsed);

			for (int pphCount = 0; pphCount < 1; pphCount++) {
				// Tunes to 10 MHz and then 100 kHz above the carrier, giving a 100 kHz beat for
				// the reference peak-peak reading.
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", c.frequency+10e6)));
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", c.frequency+100e3)));
				ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_SELECT_FPGA_FILTER.addParameter(pathThatIsUsed));
				ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_SELECT_FPGA_FILTER.addParameter("DC"));

				sleepMs(100);
				// Channel count is 2 only when both boards are used.
				double[] vRangeAmplOneDevice = Helper.getExtremes(readTimeSamples(2 * 1024*1024, 1 , (board == ConnectionManager.Board.BOTH) ? 2 : 1)[0][1]);
				vPP_B[0] = (vRangeAmplOneDevice[0] - vRangeAmplOneDevice[1]);
				Log.i("    set beatFrequency=%s -> vPP=%f -> take as reference vPP", Helper.f2S(100E3), vPP_B[0]);
			}

			pathThatIsUsed = "DC";
			Log.i("Switching to %s path for pulse parameter detection", pathThatIsUsed);
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", c.frequency + 20e6)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_SELECT_FPGA_FILTER.addParameter(pathThatIsUsed));
			sleepMs(100);

			double[] pphKphi = new double[]{1.0, 1.0};
			double[] vPP_A = new double[]{0.0, 0.0};
			double[][][] data = readTimeSamples(2 * 1024*1024, 1, (board == ConnectionManager.Board.BOTH) ? 2 : 1);


			if (checkStopMeasurement(false)) {
				return pphKphi;
			}

			// Calculate key parameters A
			double[] pulsedParameters = Helper.getPulsedParameters(data[0], 1, vPP_B[0], false);
			sigDetConf.dc = pulsedParameters[0];
			sigDetConf.plsRt = pulsedParameters[1];
			c.pulseLongestOff = pulsedParameters[3];
			c.bitLength = pulsedParameters[4];
			// The detected amplitude is doubled into a peak-peak value.
			vPP_A[0] = 2.0 * pulsedParameters[2];


			// Calculate key parameters B
			if (board.contains(ConnectionManager.Board.B)) {

				pulsedParameters = Helper.getPulsedParameters(data[1], 1, vPP_B[0], false);
				// With board B, duty cycle and pulse rate are the mean of both channels, while the
				// longest off time is taken from B alone.
				sigDetConf.dc = (sigDetConf.dc + pulsedParameters[0]) / 2;
				sigDetConf.plsRt = (sigDetConf.plsRt + pulsedParameters[1]) / 2;
				c.pulseLongestOff = pulsedParameters[3];

				vPP_A[1] = 2.0 * pulsedParameters[2];
			}


			Log.i("1) PULSED performBeatRead   (N=1048576 / Div=1) DutyCycle=" + sigDetConf.dc + " Pulse rate=" + sigDetConf.plsRt);
			Log.i("1) PULSED performBeatRead   ppA=" + vPP_A[0] + "  /  ppB = " + vPP_A[1]);

			ConfigManager.refreshGui(Config.GuiUpdate.PULSED_FORCED);

			minimal.div = 1;
			double samplingRate = ConnectionHandler.getCurrentDevice().getBaseSamplingRate();

			// Doubles the divider up to 1024 while the rate still gives more than 200 samples per
			// pulse width; e.g. 1 kHz rate with 10 % duty needs under 2 Msample/s.
			while (minimal.div < 1024) {
				if (samplingRate / minimal.div > 200 * sigDetConf.plsRt / sigDetConf.dc) {
					minimal.div *= 2;
				} else {
					break;
				}
			}

			// enough samples for three pulse periods
			int requiredSamples = (int) (3 / sigDetConf.plsRt * (samplingRate) / minimal.div);

			minimal.N = 64;
			while (minimal.N < requiredSamples) {
				minimal.N *= 2;
			}

			Log.i("--> determined required samples PULSED performBeatRead: N=" + minimal.N + "  div=" + minimal.div);

			if (minimal.N < 512) {
				minimal.N = 512;
			}

			data = readTimeSamples(minimal.N, minimal.div, (board == ConnectionManager.Board.BOTH) ? 2 : 1);

			if (checkStopMeasurement(false)) {
				return pphKphi;
			}
			// The settings are published before the time traces are drawn.
			PhNMeasurement.CurrentStatus.minimal = minimal;
			APAxes axes = new APAxes(Lang.get(Lang.Str.MAIN_TIME_XLABEL), Lang.get(Lang.Str.MAIN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, minimal.getMeasurementTimeS()), null);
			ConfigManager.setTimeTrace(data[0], axes, -1.0, 1.0, 1, false);

			if (board.contains(ConnectionManager.Board.B))	{
				ConfigManager.setTimeTrace(data[1], axes, -1.0, 1.0, 2, false);
			}

			// The message is printed only if the pulse rate is finite and the duty cycle is a
			// number.
			if ((Double.isFinite(sigDetConf.plsRt)) && (!Double.isNaN(sigDetConf.dc))) {
				ConfigManager.printRawMessage("Detected Pulse Rate: " + String.format("%.3fkHz", sigDetConf.plsRt / 1000.0) + ", Duty Cycle: " + String.format("%.1f%%", sigDetConf.dc * 100.0) + ", Pulse Width: " + UnitConverter.val2Str(c.bitLength, 3, "s"));
			}

			Log.d("Detected Pulse Rate: %s, Duty Cycle: %.1f%%, Pulse Width: %s, Kphi: %.3f/%.3f V",
				UnitConverter.freq2Str(sigDetConf.plsRt), sigDetConf.dc * 100.0,
				UnitConverter.val2Str(c.bitLength, 5, "s"), vPP_A[0], vPP_A[1]);

			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

			return vPP_A;

		}

		finally {
			sigDetConf.plsRt = sigDetConf.plsRt;
			sigDetConf.dc = sigDetConf.dc;
 		}
	}

	@SuppressWarnings("ConstantConditions")
	protected double getPPMeasurement(int N, int div, ConnectionManager.Board board) {

		// Reads two channels regardless of board; the smaller peak-peak of the selected boards is
		// returned, or Double.MAX_VALUE if neither is selected.
		double[][][] data = readTimeSamples(N, div,2);
		if (data == null) {
			return 0;
		}

		double ppValue = Double.MAX_VALUE;
		if (board.contains(ConnectionManager.Board.A))	{
			double temp = Helper.getPeakPeak(data[0][1]);
			if (temp < ppValue) {
				ppValue = temp;
			}
		}
		if (board.contains(ConnectionManager.Board.B))	{
			double temp = Helper.getPeakPeak(data[1][1]);
			if (temp < ppValue) {
				ppValue = temp;
			}
		}
		return ppValue;
	}


    private enum ThinoutMethod {
		LINEAR, STATISTICAL_SIMULATION, NEAREST_NEIGHBOUR;
	}

	 public enum WindowFunction {
		RECTANGULAR (Lang.get(Lang.Str.MAIN_WINDOW_RECTANGULAR)), HANN(Lang.get(Lang.Str.MAIN_WINDOW_HANN)), HFT248 (Lang.get(Lang.Str.MAIN_WINDOW_HFT248)), BLACKMAN_HARRIS (Lang.get(Lang.Str.MAIN_WINDOW_BLACKMANHARRIS)), NUTALL (Lang.get(Lang.Str.MAIN_WINDOW_NUTALL));

		@Override
		public String toString() {
			return label;
		}

		private String label = "";

		WindowFunction (String label) {
			this.label = label;
		}


	}

}
