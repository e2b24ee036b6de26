package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.Marker;
import dorrito.apph.data.PlotDataset.PlotMeasurementType;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.IOException;
import java.util.Arrays;

public class CalGainMeasurement extends Measurement {

	/**
	 * Shared axis for the two time traces cleared at the start of each run.
	 */
	private static APAxes timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN,
			ISample.eScale.LIN, null, null);

	/**
	 * Mutable global state for the current run; minimal and validP are written here and read by
	 * later steps.
	 */
	public static class CurrentStatus {
		public static boolean validF = false;
		public static double freq = 0.0;
		public static boolean validP = false;
		public static boolean validM = false;
		public static boolean validA = false;
		public static double power = 0.0;
		public static MeasurementSettings minimal = new MeasurementSettings();
		public static double attvalue = 0.0;
		public static boolean internal = true;
		public static boolean locked = false;
		public static int Nr = 0;
	}

	private static String intDefString = "";

	/**
	 * Runs the internal gain calibration: prepares the plots and settings, detects the beat,
	 * locks, sets the gain and level adjustments, records the traces and restores the
	 * hardware afterwards.
	 */
	private void measureIntCal_newCal(boolean baseProcess) {
		final Config config = ConfigManager.getConfig();

		if (CalibManager.isCertificateMeasurement()) {
			ConfigManager.clearPlots();
			ConfigManager.setPlotMarkers(Arrays.asList(
					new Marker(100e3, 0, ISample.eUnit.nV_p_sqrt_Hz, true),
					new Marker(1e6, 0, ISample.eUnit.nV_p_sqrt_Hz, true),
					new Marker(10e6, 0, ISample.eUnit.nV_p_sqrt_Hz, true)
					));
			ConfigManager.getConfig().cal.plot.showMarkerList = true;
			ConfigManager.getConfig().cal.plot.xRangeMin = 50e3;
			ConfigManager.getConfig().cal.plot.xRangeMax = 50e6;
			ConfigManager.getConfig().cal.plot.xAutoRange = false;
			ConfigManager.getConfig().cal.plot.yRangeMin=-145;
			ConfigManager.getConfig().cal.plot.yRangeMax=-120;
			ConfigManager.getConfig().cal.plot.yAutoRange = false;
			ConfigManager.continuousMeasurement = false;
			ConfigManager.refreshGui(Config.GuiUpdate.PLOT);
			ConfigManager.refreshGui(Config.GuiUpdate.ALL);
		} else {
			ConfigManager.getSelectedPlotConfig().yUnit = ISample.eUnit.dBc_p_Hz;
			ConfigManager.getConfig().spurDetectMaster = false;
			ConfigManager.getConfig().phn.plot.spurUnit = ISample.eUnit.dBc_p_Hz;
			ConfigManager.getSelectedPlotConfig().showSpurs = false;
			ConfigManager.getConfig().phn.plot.showSpurs = false;
			config.nCorr = 5;
			config.nAver = 1;
			config.offsetFreqMin = 10;
			config.offsetFreqMax = 50e6;
			
			CalibManager.setDefaultMarkers();
			ConfigManager.getConfig().cal.plot.showMarkerList = false;
			ConfigManager.getConfig().cal.plot.xAutoRange = true;
			ConfigManager.getConfig().cal.plot.yAutoRange = true;

			ConfigManager.refreshGui(Config.GuiUpdate.PLOT);
			ConfigManager.refreshGui(Config.GuiUpdate.ALL);
			config.frequency = CalibManager.calibrationFrequency;
			ConnectionManager.sendCommand(Board.NONE, Cmd.FREQ, String.format("%.0f", config.frequency));
			ConfigManager.beatPower = CalibManager.calibrationPowerLevel;
			ConfigManager.beatValid=true;
			ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
		}
		// The frequency and power are searched even in the non-certificate branch, which
		// overwrites the calibration values it just applied to the device.
		CalibManager.calibrationFrequency = frequencySearch();
		CalibManager.calibrationPowerLevel = getPower();
		Log.d("Calibration: Found %s at %s", UnitConverter.freq2Str(CalibManager.calibrationFrequency), UnitConverter.val2Str(CalibManager.calibrationPowerLevel, 2, "dBm"));

		ConnectionManager.sendCommand(Board.BOTH, Cmd.PREAMP, CalibManager.preampActivated ?"ON" : "OFF");

		final long start = System.currentTimeMillis();

		Log.i("-----------------------------------------------------------------------------------");
		measSuccessful = false;
		ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE);
		ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 1);
		ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2);

		try {
			
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);

			
			
			ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ, String.format("%.0f", config.frequency));
			ConnectionManager.updateSensFromDevice();
			
			double freq = snaptofreq();
			Log.i("MeasureFull:  initial configuration at freq = " + config.frequency + " / Start = " + freq);
			if (APVersionControl.debugVersion) {
				ConfigManager.printRawMessage(String.format("SET FREQUENCY = %.6f  MHz", freq / 1E6));
			}
			Log.i("* detect beatMeasurementSettings");
			long start2 = System.currentTimeMillis();
			
			ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, (config.phn.xCorr() ? Board.BOTH : Board.A));
			if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
				CurrentStatus.minimal = getMinimalSettings(Board.A);
			}else {
				CurrentStatus.minimal = getMinimalSettings_1F(config.phn.xCorr() ? Board.BOTH : Board.A);
			}
			// Each stop check returns early, but the finally block still restores the hardware and
			// re-enables the GUI; measSuccessful stays false only on a return from inside the try.
			if (checkStopMeasurement(baseProcess))
				return;
			
			if (config.phn.xCorr()) {
				ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, Board.BOTH, System.currentTimeMillis() - start2);
			} else
				ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, Board.A, System.currentTimeMillis() - start2);
			if (checkStopMeasurement(baseProcess))
				return;
			
			ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.1f", 0.0));
			ConnectionManager.sendCommand(Board.BOTH, Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
			Log.i("---> ATTENUATION SET (dB): A= " + config.phn.attenuation + "  B= " + config.phn.attenuation);

			ConfigManager.printRawMessage(String.format("Time elapsed: (after init) %d", System.currentTimeMillis() - start));
			Log.d("Determine Kphi");
			double[] pp = ConfigManager.premeasPP;
			// The premeasured peak-to-peak values are reused only when auto attenuation is on,
			// pp[0] is at least 0.002, the beat was already read, and the device is of the 20G
			// family; any other case forces a fresh beat read.
			if(!config.phn.autoAtt || pp[0] < 0.002 || !CurrentStatus.validP || !ConnectionManager.getCurrentDevice().isAPPH20GFamily() ) {
				pp = performBeatRead(config.phn.xCorr() ? Board.BOTH : Board.A, CurrentStatus.minimal, true, 0);
			}
			ConfigManager.beatValid = true;
			CurrentStatus.validP = true;

			ConfigManager.printRawMessage(String.format("Time elapsed: (after beat read) %d", System.currentTimeMillis() - start));
			Log.d("Evaluate beat");

			if (checkStopMeasurement(baseProcess))
				return;

			// --------check amplitude / return if too low

			if (pp[0] <= 0.08 || config.phn.xCorr() && pp[1] <= 0.08) { // path A always read
				
				// Negative values between -1.5 and 0 are reported as detection errors and positive
				// values below the threshold as warnings; a value of exactly 0 or at or below -1.5
				// gets no per-path message before the stop.
				if (pp[0] < 0 && pp[0]>-1.5)
					ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, Board.A, System.currentTimeMillis());
				if (config.phn.xCorr() && pp[1] < 0 && pp[1]>-1.5)
					ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, Board.B, System.currentTimeMillis());
				if (pp[0] > 0)
					ConfigManager.printMessage(eStat.WARN_DETECT_BEAT, Board.A, System.currentTimeMillis());
				if (config.phn.xCorr() && pp[1] > 0)
					ConfigManager.printMessage(eStat.WARN_DETECT_BEAT, Board.B, System.currentTimeMillis());

				ConfigManager.printMessage(eStat.STOP_MEASUREMENT_PROCESS, Board.NONE);
				// The stop is requested on the parent before checkStopMeasurement so the check
				// sees it and performs its cleanup; its result is ignored because the method
				// returns anyway.
				parent.stopMeasurement();
				checkStopMeasurement(baseProcess);
				return;
			}
			ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "A");
			if (pp[0] > 0)
				ConfigManager.printMessage(eStat.DONE_DETECT_BEAT, Board.A, freq, ConnectionManager.getCurrentGain(), pp[0] / 2);
			else {
				// A non-positive amplitude here can only occur on path A when it is between 0.08
				// and 0, which the check above already caught, so this branch acts as a guard
				// before locking.
				parent.stopMeasurement();
				if (checkStopMeasurement(baseProcess))
					return;
			}
			if (config.phn.xCorr()) {
				ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "B");
				if (pp[1] > 0)
					ConfigManager.printMessage(eStat.DONE_DETECT_BEAT, Board.B, freq, ConnectionManager.getCurrentGain(), pp[1] / 2);
				else {
					parent.stopMeasurement();
					if (checkStopMeasurement(baseProcess))
						return;
				}
			}


			if (checkStopMeasurement(baseProcess))
				return;

			// Frequency rounding is enabled only for the one FREQ command that sets the snapped
			// frequency and is switched off again right after.
			if(ConfigManager.enableFrequencyRounding) {
				ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ_ROUND, "ON");
			}
			ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ, String.format("%.0f", freq*1.0));
			if(ConfigManager.enableFrequencyRounding) {
				ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ_ROUND, "OFF");
			}
			
			ConfigManager.printMessage(eStat.START_LOCK_PROCESS, Board.BOTH);
			ConfigManager.printRawMessage(String.format("Time elapsed (before lock): %d", System.currentTimeMillis() - start));
			if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
				boolean locked = performLock_20G(Board.BOTH, pp[0], pp[1]);
				// When lock fails, the measurement continues if checkStopMeasurement reports no
				// stop.
				if (!locked) {
					ConfigManager.printMessage(eStat.NO_LOCK, Board.BOTH);
					parent.stopMeasurement();
					if (checkStopMeasurement(baseProcess))
						return;
				}	
			}else {
				boolean locked = performLock(Board.BOTH, pp[0], pp[1]);
				if (!locked) {
					ConfigManager.printMessage(eStat.NO_LOCK, Board.BOTH);
					parent.stopMeasurement();
					if (checkStopMeasurement(baseProcess))
						return;
				}
			}
			ConfigManager.printRawMessage(String.format("Time elapsed (after lock): %d", System.currentTimeMillis() - start));
			
			if (CalibManager.useHighPass) {
				ConnectionManager.sendCommand(Board.BOTH, Cmd.HIGHPASS, "1");
			} else {
				ConnectionManager.sendCommand(Board.BOTH, Cmd.HIGHPASS, "0");
			}
			ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.0f", CalibManager.useGain));

			if (checkStopMeasurement(baseProcess))
				return;

			ConfigManager.printRawMessage(String.format("Time elapsed (after gain adjust): %d", System.currentTimeMillis() - start));
			/* gain adjustment */

			double[] beat = {
					20 * Math.log10(pp[0] / 2.0),
					20 * Math.log10(pp[1] / 2.0)
			};
			// The SINGLE_EQUALDUT reference mode adds 9 dB instead of 6 dB to the level
			// adjustment; both paths get the same correction.
			double mirrorCorrection = config.phn.refMeas == RefMeas.SINGLE_EQUALDUT ? 9 : 6;
			
			// @formatter:off
			levelAdjust = true;			
			if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
				// The 20G family divides the amplitude by 2 once more than the beat value: pp[0] =
				// 0.4 gives 20*log10(0.1) = -20 dB plus the mirror correction, where beat[0] would
				// be about -14 dB.
				levelAdjustment[0] = mirrorCorrection + 20 * Math.log10(pp[0] / 2.0 / 2.0);
				levelAdjustment[1] = mirrorCorrection + 20 * Math.log10(pp[1] / 2.0 / 2.0);
			}else {
				levelAdjustment[0] = beat[0] + mirrorCorrection;
				levelAdjustment[1] = beat[1] + mirrorCorrection;
			}
			
			// Prescaler gain is taken out of the level on 1F analog boards and the 20G family; a
			// prescaler of 2 lowers both adjustments by about 6.02 dB.
			if(ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F || ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
				final double pre = ConnectionManager.getPrescaler();
				levelAdjustment[0] -= 20 * Math.log10(pre);
				levelAdjustment[1] -= 20 * Math.log10(pre);
			}

			//@formatter:on



			APAxes axes = new APAxes("Frequency", "SSB Phase Noise", ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG, ISample.eScale.LIN, null, null);
			boolean preamp = Helper.parseBoolean(ConnectionManager.sendQuery(Query.PREAMP), false);
			Log.d("preamp: %b", preamp);
			// In continuous mode the whole gain and path sweep repeats until the flag is cleared;
			// certificate measurements set it to false so they run once.
			do {
				PlotInfo pi = new PlotInfo(PlotMeasurementType.ABSOLUTE_PHASENOISE,
						loopFnA,
						config.frequency, ConfigManager.beatPower, ConnectionManager.getCurrentGain(), config.nAver, config.nCorr,
						axes, pp[0] / 2.0, pp[1] / 2.0, config.phn.getSens(Board.A), config.phn.getSens(Board.B), false, 0.0, 0.0);

				
				if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
					double[] pathList = CalibManager.getPathsFromMode();
					double[] gainList = CalibManager.getGainStagesFromMode();
					Log.d("pathList: %s", Arrays.toString(pathList));
					Log.d("gainList: %s", Arrays.toString(gainList));
					for (int gainCounter = 0; gainCounter < gainList.length; gainCounter++) {
						CalibManager.useGain = gainList[gainCounter];
						double[][] readData = null;
						for(int i = 0; i < pathList.length; i++) {
							// Frequencies below 2 GHz are named as 1G, all others as 3G, so the
							// trace name depends on where the beat was found, not on the
							// configured frequency.
							String fStr = CalibManager.calibrationFrequency < 2e9 ? "1G" : "3G";
							pi.name = String.format("%s_%s%s%.0fdB_%s_%s", fStr, "intcal", intDefString, CalibManager.useGain, CalibManager.getPathStr(pathList[i]), CalibManager.preampActivated ? "PRE" : "NO");
							// Path 0 is skipped for gains above 12 dB, so no trace is recorded for
							// that combination.
							if(pathList[i] == 0.0 && gainList[gainCounter] > 12)
								continue;
							
							// Non-zero paths below 20 dB gain are not measured; they reuse
							// readData from the previous path of this gain stage, which is null
							// when the first path handled lands here.
							if(pathList[i] > 0 && gainList[gainCounter] < 20) {
								Log.d("INTERNAL: adding  gain stage %d: %.0fdB, path %.0f", gainCounter, gainList[gainCounter], pathList[i]);
								CalibManager.setCalibrationParameters(CalibManager.useHighPass, CalibManager.useGain, pathList[i]);
								ConfigManager.setTrace(readData, null, false, pi, dBcpHzTrace, spurList);
								ConfigManager.importTraceToPlots();
								continue;
							}
							Log.d("INTERNAL: using gain stage %d: %.0fdB, path %.0f", gainCounter, gainList[gainCounter], pathList[i]);
							CalibManager.setCalibrationParameters(CalibManager.useHighPass, CalibManager.useGain, pathList[i]);
							ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.0f", CalibManager.useGain));
							ConnectionManager.sendCommand(Board.BOTH, Cmd.SELECT_FPGA_FILTER, CalibManager.getPathStr(pathList[i]));
							
							if (checkStopMeasurement(baseProcess))
								return;
							
							readData = readFFTSamples(config.phn.xCorr() ? Board.BOTH : Board.A, true, pi);
							if (checkStopMeasurement(baseProcess))
								return;
							
							// Only the band from 30 kHz to 52 MHz is kept, which covers the 50 kHz
							// to 50 MHz range set for certificate plots.
							readData = cutCalibrationData(readData, 30e3, 52e6);
							ConfigManager.setTrace(readData, null, false, pi, dBcpHzTrace, spurList);
							ConfigManager.importTraceToPlots();											
						}						
					}					
				}else {
					double[] pathList = CalibManager.getPathsFromMode();
					double[] gainList = CalibManager.getGainStagesFromMode();
					Log.d("pathList: %s", Arrays.toString(pathList));
					Log.d("gainList: %s", Arrays.toString(gainList));
					for (int gainCounter = 0; gainCounter < gainList.length; gainCounter++) {
						CalibManager.useGain = gainList[gainCounter];
						double[][] readData = null;
						for(int i = 0; i < pathList.length; i++) {
							// Only the last entry of pathList is handled on non-20G devices; an
							// empty pathList records nothing for any gain stage.
							if(i < pathList.length -1 ) 
								continue;//only the last path is measured here
							if(pathList[i] == 0.0 && gainList[gainCounter] > 12)
								continue;
							
							if(pathList[i] > 0 && gainList[gainCounter] < 20) {
								Log.i("INTERNAL: adding  gain stage %d: %.0fdB, path %.0f", gainCounter, gainList[gainCounter], pathList[i]);
								CalibManager.setCalibrationParameters(CalibManager.useHighPass, CalibManager.useGain, pathList[i]);	
								pi.name = String.format("%s%s%.0fdB_%s", "intcal", intDefString, CalibManager.useGain, CalibManager.getPathStr(pathList[i]));
								ConfigManager.setTrace(readData, null, false, pi, dBcpHzTrace, spurList);
								ConfigManager.importTraceToPlots(15);
								continue;
							}												
							Log.i("INTERNAL: using gain stage %d: %.0fdB, path %.0f", gainCounter, gainList[gainCounter], pathList[i]);
							CalibManager.setCalibrationParameters(CalibManager.useHighPass, CalibManager.useGain, pathList[i]);							
							ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.0f", CalibManager.useGain));							
							if (checkStopMeasurement(baseProcess))
								return;
							
							readData = readFFTSamples(config.phn.xCorr() ? Board.BOTH : Board.A, true, pi);
							if (checkStopMeasurement(baseProcess))
								return;
							
							// Every measured gain stage gets the same name prefix, so traces
							// differ only by their gain in dB.
							pi.name = String.format("calBoth%.0fdB", CalibManager.useGain);//same name for all here
							ConfigManager.setTrace(readData, null, false, pi, dBcpHzTrace, spurList);
							ConfigManager.importTraceToPlots(15);
						}						
					}
				}
				
				
			} while (ConfigManager.continuousMeasurement);
			ConfigManager.printRawMessage(String.format("Time elapsed (after measurement): %d", System.currentTimeMillis() - start));

		} catch (IOException e) {
			Log.exception(e);
		} finally {
			// The pause keeps the last trace visible for a few seconds before the boards are reset
			// and the plot is saved.
			ThreadManager.sleepMs(3000); //wait for a few seconds before we change back
			// The PNG is written only for regular calibrations; certificate runs keep their own
			// plot ranges and markers.
			if (!CalibManager.isCertificateMeasurement()) {
				ConfigManager.savePlotToPNG(FileManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "gainCalibration.png"), PlotPanel.AspectRatio.ORIGINAL);				
			}

			// Both boards are opened and reset to 0 dB gain and a 7 V tune voltage, then returned
			// to the configured frequency, whether the run finished, stopped or threw an
			// IOException.
			ConnectionManager.sendCommand(Board.A, Cmd.MODE, "OPEN");
			ConnectionManager.sendCommand(Board.B, Cmd.MODE, "OPEN");
			ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.1f", 0.0));
			ConnectionManager.sendCommand(Board.BOTH, Cmd.VTUNE, String.format("%.1f", 7.0));
			ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ, String.format("%.0f", config.frequency));
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);

			ConfigManager.setShadowTrace(null, ISample.eUnit.dBc_p_Hz);
		}
		// An IOException is logged and swallowed, so these success flags are set even when reading
		// failed; only the early returns skip them.
		measSuccessful = true;
		NamedPipe.measurementSuccessFul = true;
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis() - start);

	}
}
