package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.PlotDataset.PlotMeasurementType;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.gui.Tab.ReferenceNoiseMode;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import java.io.IOException;

/**
 * Freq. dependant measurement of signal chain gain
 */
public class CalGainMeasurement extends Measurement {

	static public class CurrentStatus {
		static public boolean validF = false;
		static public boolean validP = false;
		static public boolean validM = false;
		static public boolean validA = false;
		static public double freq = 0;
		static public double power = 0;
		public static MeasurementSettings minimal= new MeasurementSettings();
		public static double attvalue = 0;
		public static boolean internal = true;
		public static boolean locked = false;
		public static int Nr = 0;
	}

	public double frequencySearch() {
		ConnectionManager.sendCommand(Board.A, Cmd.FREQ_EXEC, "");
		// Blocks until the device has run FREQ_EXEC, so CALC_FREQ reads the new result.
		ConnectionManager.sendQuery(Query.ERR_ALL); //wait for command to be executed
		// Waits up to 3000 ms for the result, which is parsed to -1.0 when it is not a number.
		String result = ConnectionManager.sendQuery(Query.CALC_FREQ, null, 3000);

		return Helper.parseDouble(result, -1.0);
	}

	//ATE function
	public boolean fullSearch_20G_ATE() {
		CurrentStatus.locked = false;
		ConfigManager.updateFromGui(GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();
		boolean found = false;
		double f1 = 0;
		double old_power = ConfigManager.beatPower;
		f1 = frequencySearch();

		if (checkStopMeasurement(false)) {
			return false;
		}
		// A negative result means the search failed (frequencySearch parses to -1.0 on bad input).
		// Only 1C boards get a second attempt.
		if (f1 < 0
				&& ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG20G_1C) {
			f1 = frequencySearch();
			if (checkStopMeasurement(false)) {
				return false;
			}
		}
		found = f1 > 0;
		// Non-20G devices accept only counts below 7.1 GHz.
		found = found
				&& (ConnectionManager.getCurrentDevice().isAPPH20G() || f1 < 7.1e9);

		// Default tolerance, loosened to 1e-4 in HIGH_SENS mode and tightened to 1.2e-6 in LN
		// mode.
		double maxerr = 1e-5;
		if (ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS)
			maxerr = 1e-4;
		if (ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.LN)
			maxerr = 1.2e-6;

		// pulsed signal not found: use the configured frequency, set 4 MHz below it
		if (!found && config.phn.pulsed) {
			// Pulsed fallback: the configured frequency is assumed and the board is tuned 4 MHz
			// below it. The rest of the path then treats the DUT as found.
			f1 = config.frequency;
			ConnectionManager.sendCommand(Board.NONE, Cmd.FREQ,
					String.format("%.0f", (f1 - 4e6)));
			found = true;

		}
		if (found) {
			// refine low frequencies on 1C boards with the beat note
			if (ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG20G_1C
					&& f1 < 9.9e7) {
				ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ,
						String.format("%.0f", f1 + 2e3));
				double beat = getBeatA(1024 * 128, 16, false, true);
				if (checkStopMeasurement(false)) {
					return false;
				}
				if (beat > 0) {
					// The board was tuned 2 kHz above f1, so the corrected carrier is f1 + 2 kHz
					// minus the measured beat. A beat of 0 or less is treated as no reading and
					// leaves f1 unchanged.
					f1 = f1 - beat + 2e3;
				}
			}

			// Relative deviation of the new count from the current frequency. With maxerr 1e-5, a
			// 10 GHz carrier may move up to 100 kHz and still count as stable; a larger jump
			// restarts the averaging with all five slots set to f1.
			if (Math.abs((f1 - config.frequency) / f1) > maxerr) {
				config.freqcounter = 1;
				ConfigManager.stableFrequency = false;
				ConfigManager.reset = true;
				config.f5 = f1;
				config.f4 = f1;
				config.f3 = f1;
				config.f2 = f1;
				config.f1 = f1;
				config.frequency = f1;
			} else {
				// average over the last 5 stable frequency counts
				config.freqcounter++;
				ConfigManager.stableFrequency = true;
				// Counter wraps from 5 back to 1, so the five slots are filled round-robin.
				if (config.freqcounter > 5)
					config.freqcounter = 1;
				if (config.freqcounter == 1)
					config.f1 = f1;
				if (config.freqcounter == 2)
					config.f2 = f1;
				if (config.freqcounter == 3)
					config.f3 = f1;
				if (config.freqcounter == 4)
					config.f4 = f1;
				if (config.freqcounter == 5)
					config.f5 = f1;
				// Mean of the five slots f1..f5. After a reset all five hold the same new value,
				// so the mean starts at that value. Each stable reading then overwrites one slot
				// in turn, e.g. slot 3 on the third reading.
				config.frequency = (config.f1 + config.f2 + config.f3 + config.f4 + config.f5) / 5.0;
			}
			ConfigManager.refreshGui(GuiUpdate.FREQUENCY);

			// Beat power is read after the frequency settles. It is compared with old_power
			// further down to decide whether to reset.
			ConfigManager.beatPower = readPower();
			ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
			// set attenuation on A+B board here in case auto attenuation search is disabled
			if (ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG20G_1C) {
				if (!config.phn.autoAtt) {
					ConnectionManager.sendCommand(Board.BOTH, Cmd.IN_ATT,
							String.format("%.1f", config.phn.attenuation));
				} else {// use auto attenuation setting
					set_attenuation();
				}
			}
			Log.i("fullSearch ATE: SENS:FREQ:EXEC returns Frequency = %.6f MHz  / P = %.1f dBm  / ATT = %.1f dB / sens = %.0f HZ/V",
					f1 / 1e6, ConfigManager.beatPower, config.phn.attenuation, config.phn.refIntSensA);
		} else {
			config.frequency = 0;
			ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
			ConfigManager.printMessage(eStat.NO_DUT, Board.NONE);
		}

		if (checkStopMeasurement(false)) {
			return false;
		}
		// Set frequency 400kHz below carrier for beat note plot
		if (found)
			ConnectionManager.sendCommand(Board.NONE, Cmd.FREQ,
					String.format("%.0f", (f1 - 0.4e6)));

		// Beat note plot
		if (ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG20G_1C) {
			if (f1 < 3.1e7)
				plotBeat((int) Math.pow(2.0, 14), 2, 2, true);
			else
				plotBeat(1024, 16, 2, false);
		} else {
			if (ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG20G_2A) {
				if (ConnectionManager.getCurrentDevice().hasAnalogOrNewer(AnalogBoard.ANALOG20G_2B)) {
					double tsample = 1e-5;
					int div = 2;
					int samples = 128;
					// Doubles the sample count until twice the capture time, samples divided by
					// the base sampling rate, reaches tsample of 10 µs.
					while ((samples / ConnectionManager.getCurrentDevice().getBaseSamplingRate())
							* 2 < tsample) {
						samples *= 2;
					}
					sleepMs(300);
					int ch = 1;
					if (config.phn.xCorr())
						ch = 2;
					if (f1 < 3.1e7 && ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG20G_2D) {
						plotBeat((int) Math.pow(2.0, 12), 4, ch, true);
					} else if (f1 < 9e6 && ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG20G_2D) {
						plotBeat((int) Math.pow(2.0, 12), 4, ch, true);
					} else {
						plotBeat(samples, 2, ch, false);
					}
					Log.i("fullSearch ATE: f = " + f1 / 1e6 + " MHz / div ="
							+ 2 + " / samples =" + samples);

				} else {
					int div = 32;
					if (f1 > 2e9)
						div = 16;
					if (f1 > 4e9)
						div = 8;
					int samples = 128;
					// Sample count grows as refIntSensA shrinks. It is the smallest power of two
					// from 128 up that is at least 2097152 / refIntSensA.
					while (samples < (int) (2097152 / config.phn.refIntSensA)) {
						samples *= 2;
					}
					if (f1 < 3.1e7) {
						plotBeat((int) Math.pow(2.0, 12), 16, 2, true);
					} else {
						plotBeat(samples, div, 2, false);
					}
				}
			} else {
				if (f1 < 3.1e7) {
					plotBeat((int) Math.pow(2.0, 17), 2, 2, true);//segment for finding beat signal
				} else {
					plotBeat(1024, 16, 2, false);
				}
			}		
		}
		// Restore frequency to carrier
		if (found)
			ConnectionManager.sendCommand(Board.NONE, Cmd.FREQ,
					String.format("%.0f", f1));

		if (!found) {
			ConfigManager.beatValid = false;
			return false;
		}
		ConnectionManager.updateSensFromDevice();
		ConfigManager.refreshGui(GuiUpdate.REF_SENSITIVITY);
		// A beat power change of more than 0.3 dB forces the next measurement to start over.
		if (Math.abs(old_power - ConfigManager.beatPower) > 0.3)
			ConfigManager.reset = true;
		// Display data and open measurement page
		ConfigManager.beatValid = true;
		CurrentStatus.minimal=getMinimalSettings(Board.A);
		// Below -20 dBm the DUT is reported as low power and no measurement is started. Carriers
		// above 26 GHz skip this check.
		if (ConfigManager.beatPower > -20 || config.frequency > 26e9) {
			ConfigManager.printMessage(eStat.VALID_DUT, Board.NONE);
		} else {
			ConfigManager.printMessage(eStat.LOW_POWER, Board.BOTH);
			return false;
		}
		updateTab();
		if (ConfigManager.continuousMeasurement) {
			ThreadManager.addMeasRequestPriority(eMeasRequest.START_MEASUREMENT);
		}
		// Returns false on every path, including success. Callers cannot use the return value to
		// tell the outcome.
		return false;
	}


	public boolean fullSearch_20G_ATE_backup() {
		CurrentStatus.locked = false;
		ConfigManager.updateFromGui(GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();
		boolean found = false;
		double f1 = 0;
		double old_power = ConfigManager.beatPower;
		if (checkStopMeasurement(false)) {
			return false;
		}

		f1 = readCounter();

		if (checkStopMeasurement(false)) {
			return false;
		}
		if (f1 < 0
				&& ConnectionManager.getCurrentDevice().hasAnalogOlderThan(AnalogBoard.ANALOG20G_2A)) {
			f1 = readCounter();
		}
		if (checkStopMeasurement(false)) {
			return false;
		}
		found = f1 > 0;
		found = found
				&& (ConnectionManager.getCurrentDevice().isAPPH20G() || f1 < 7.1e9);
		if (found) {
			CurrentStatus.validF = true;
			// A change of more than 5e-6 relative forces a reset, but the new count is taken
			// directly without averaging.
			if (Math.abs((f1 - config.frequency) / f1) > 5e-6)
				ConfigManager.reset = true;

			config.frequency = f1;
			set_attenuation();
			Log.i("fullSearch ATE: SENS:FREQ:EXEC returns Frequency = %.6f MHz  / P = %.1f dBm  / ATT = %.1f dB ",
					f1 / 1e6, ConfigManager.beatPower, config.phn.attenuation);
			ConnectionManager.sendCommand(Board.BOTH, Cmd.IN_ATT,
					String.format("%.1f", config.phn.attenuation));
		} else {
			CurrentStatus.validF = false;
			ConfigManager.printMessage(eStat.NO_DUT, Board.NONE);
			if (ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG20G_2A) {
				ConnectionManager.sendCommand(Board.BOTH, Cmd.IN_ATT,String.format("%.1f", 32.0));
			}
		}

		if (checkStopMeasurement(false)) {
			return false;
		}
		double prescaler = ConnectionManager.getPrescaler();
		ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN,String.format("%.1f", 0.0));
		double fmax = 1.5e10;
		// Offset of 5 kHz plus 1 ppm of the carrier, scaled by the prescaler, e.g. 15 kHz for a 10
		// GHz carrier.
		double deltaf = 5e3 + config.frequency * 1e-6;
		if (found)
			ConnectionManager.sendCommand(
					Board.BOTH,Cmd.FREQ,
					String.format("%.0f", (config.frequency + prescaler
							* deltaf)));

		if (!ConnectionManager.getCurrentDevice().hasAnalogOrNewer(AnalogBoard.ANALOG20G_2A)) {
			if (f1 < 3.1e7) {
				if (found)
					ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ,String.format("%.0f", (f1 + 2e2)));
				double beat = getBeatA(131072, 2, true,true);
				if (checkStopMeasurement(false)) {
					return false;
				}
				if (beat > 0) {
					// Same correction as the 1C path, with a 200 Hz offset.
					f1 = f1 - beat + 2e2;
				}

				Log.i("fullSearch ATE: beat =" + beat + " deltaf = 200"
						+ " New F1=" + f1);
			} else if (f1 / prescaler < 5e8) {
				plotBeat((int) Math.pow(2.0, 9), 256, 2, f1 < 3.1e7);
			}
			else if (f1 / prescaler < 1e9) {
				plotBeat((int) Math.pow(2.0, 9), 256, 2, f1 < 3.1e7);
			}
			else if (f1 / prescaler < 2e9) {
				plotBeat((int) Math.pow(2.0, 9), 256, 2, f1 < 3.1e7);
			}
			else if (f1 / prescaler > 2e9) {
				plotBeat((int) Math.pow(2.0, 9), 128, 2, f1 < 3.1e7);
			}
		}
		else {
			if (f1 < 3.1e7) {
				plotBeat((int) Math.pow(2.0, 15), 2, 2, true);//segment for finding beat signal
			} else {
				plotBeat((int) Math.pow(2.0, 8), 256, 2, false);//actual measurement
			}
		}

		ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
		if (!found) {
			return freqSearchFailed();
		}
		ConnectionManager.updateSensFromDevice();
		ConfigManager.refreshGui(GuiUpdate.REF_SENSITIVITY);
		if (Math.abs(old_power - ConfigManager.beatPower) > 0.3)
			ConfigManager.reset = true;
		// Display data and open measurement page
		ConfigManager.beatValid = true;
		CurrentStatus.validP = true;
		CurrentStatus.validA = true;
		CurrentStatus.minimal=getMinimalSettings(Board.A);
		// Uses fmax of 15 GHz as the power-check bypass here, instead of the 26 GHz used above.
		if (ConfigManager.beatPower > -20 || config.frequency > fmax) {
			ConfigManager.printMessage(eStat.VALID_DUT, Board.NONE);
		} else {
			ConfigManager.printMessage(eStat.LOW_POWER, Board.BOTH);
			return freqSearchSuccess_unlocked();
		}
		updateTab();
		if (ConfigManager.continuousMeasurement) {
			ThreadManager.addMeasRequestPriority(eMeasRequest.START_MEASUREMENT);
		}
		return freqSearchSuccess_unlocked();
	}

	public void ATE_measureFull(boolean baseProcess) {
		if (!ConnectionManager.isConnected()) {
			ConfigManager.printMessage(eStat.WARN_CONNECTION, Board.NONE);
			return;
		}
		ConfigManager.updateFromGui(GuiUpdate.ALL);
		long start = System.currentTimeMillis();
		measSuccessful = false;
		ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE);
		ConfigManager.printRawMessage(String.format("delay: %.3fs",
				(System.currentTimeMillis() - TimeManager.startTime) / 1000.0));

		Config config = ConfigManager.getConfig();

		try {
			ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);
			Log.i("-----------------------------------------------------------------------------------");
			Log.i(" ---> Start ATE");
			APAxes axes = new APAxes("Frequency", "SSB Phase Noise", ISample.eUnit.Hz,
					ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG, ISample.eScale.LIN, null, null);
			// Repeats while continuous mode is on. Only the first pass can use a pending reset,
			// since reset is cleared after each pass.
			do{
				if (checkStopMeasurement(baseProcess))
					return;
				double[][] readData = ATE_performMeasurement(Board.BOTH, axes,
						ConfigManager.reset,
						PlotDataset.PlotMeasurementType.ABSOLUTE_PHASENOISE);
				// Cleared after a measurement has used it, so only a fresh frequency or power
				// change triggers the next reset.
				ConfigManager.reset = false;
				ConfigManager.setShadowTrace(null, eUnit.dBV_p_Hz);
				PlotInfo pi = new PlotInfo(PlotMeasurementType.ABSOLUTE_PHASENOISE,
						loopFnA, config.frequency, ConfigManager.beatPower,
						ConnectionManager.getCurrentGain(), config.nAver,
						config.nCorr, new APAxes("Frequency", "SSB Phase Noise",
						ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG,
						ISample.eScale.LIN, null, null), Double.NaN, Double.NaN,
						Double.NaN, Double.NaN, false, 0.0, 0.0);
				if (checkStopMeasurement(baseProcess))
					return;
				spurList = ATE_readSpurs(readData);

				ConfigManager.setTrace(readData, null, false, pi, dBcpHzTrace, spurList);
				if (ConfigManager.autoImport) {
					ConfigManager.importTraceToPlots(15);
				}
			} while (ConfigManager.continuousMeasurement);
			ConfigManager.printRawMessage(String.format(
					"Time elapsed (after measurement): %d",
					System.currentTimeMillis() - start));
		} catch (IOException e) {
			Log.exception(e);
		} finally {
			Log.i("-----------------------------------------------------------------------------------");
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
			ConfigManager.setShadowTrace(null, eUnit.dBc_p_Hz);
		}
		// Also reached after an IOException, since the catch only logs it. An early return on stop
		// skips these lines.
		measSuccessful = true;
		NamedPipe.measurementSuccessFul = true;
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE,
				(System.currentTimeMillis() - start));
	}
}
