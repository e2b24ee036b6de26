package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotDataset.PlotMeasurementType;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.gui.PlotPanel.AspectRatio;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;

import java.io.IOException;

public class CalGainMeasurement extends Measurement
{
	public static class CurrentStatus
	{
		/**
		 * Static flags are shared across measurements. validP is set here once the beat read
		 * succeeds.
		 */
		public static boolean validF, validP, validM, validA;
		public static double freq, power;
		public static MeasurementSettings minimal;
		public static double attvalue;
		public static boolean internal;
		public static boolean locked;
		
		public static int Nr;
		
		static {minimal = new MeasurementSettings(); internal = true; locked = false; Nr = 0;} 
	}
	
	private static APAxes timeAxis;
	
	static
	{
		timeAxis = new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null);
	}
	
	/////////////////////////////////////////////////////////
	/// Main Measurement functions
	/////////////////////////////////////////////////////////
	
	private double[][] cutCalibrationData(double[][] input, double fStart, double fStop)
	{
		// Row 0 of input holds ascending frequencies and row 1 holds the matching values. The
		// result is the contiguous span copied from indStart to indEnd.
		int nIn = input[0].length;
		int nOut = 0;
		// Scanning starts at index 1. It stops at the point where the next sample reaches fStart.
		int indStart = 1;
		int indEnd = 0;
		
		while (indStart < nIn-1 && !(input[0][indStart+1] >= fStart)) indStart++;
		// The end index starts just before indStart. It advances until the sample before it lies
		// above fStop, so the span can contain one point beyond fStop.
		indEnd = indStart-1;
		while (indEnd < nIn-1 && !(input[0][indEnd-1] > fStop)) indEnd++;
		
		// The output is sized from the inclusive index range. The same range bounds the copy loop
		// below.
		nOut = indEnd - indStart + 1;
		
		double[][] output = new double[2][nOut];
		
		Log.d("nOut = %d (nIn:%d), %d-%d", nOut, nIn, indStart, indEnd);
		
		for (int i=0; i<nOut; i++)
		{
			output[0][i] = input[0][indStart+i];
			output[1][i] = input[1][indStart+i];
		}
		
		return output;
	}
	
	private void measureExtCal(boolean baseProcess)
	{
		setupGuiForMeasurement();
		
		if (!ConnectionManager.isConnected()) {ConfigManager.printMessage(eStat.WARN_CONNECTION, Board.NONE); return;}
		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		
		long start = System.currentTimeMillis();
		
		Log.i("-----------------------------------------------------------------------------------");
		
		double pp[];
		measSuccessful =  false;
		ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE);
		ConfigManager.printRawMessage(String.format("DELAY FROM CLICK TO MEASUREFULL: %.3fs", (System.currentTimeMillis() - TimeManager.startTime) / 1000.0));
		Config config = ConfigManager.getConfig();

		// ==== Initialize axes ====
		ConfigManager.setTimeTrace(null, timeAxis, -1.0, 1.0, 1);
		ConfigManager.setTimeTrace(null, timeAxis, -1.0, 1.0, 2);
		 
		// === Send measurement configuration ==========================================

		ConnectionManager.sendCommand(Board.BOTH, Cmd.AUTO_PRESCALER, "OFF");
		// In ATE mode the prescaler is forced to 1. Otherwise the configured external prescaler
		// for reference A is used. Auto-prescaling is switched off first so this value stays
		// fixed.
		ConnectionManager.sendCommand(Board.BOTH, Cmd.PRESCALER, String.format("%d", ConfigManager.useATEMode ? 1 : config.phn.refA_extPrescaler));
		
		try
		{
			ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);

			// === Set initial frequency ==== 
			ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ, String.format("%.0f", config.frequency));

			ConnectionManager.updateSensFromDevice();
				
			double freq = snaptofreq();
			Log.i("MeasureFull:  initial configuration at freq = " + config.frequency + " / Start = " + freq);
			if (APVersionControl.debugVersion) ConfigManager.printRawMessage(String.format("SET FREQUENCY = %.6f  MHz", freq / 1E6));

			// ========================================================================================
			// Initialize the device
			// ========================================================================================
			
			double[] newSens = null;
			
			newSens = initializeDevice(Board.BOTH);
			
			// Keep both loop signals off
			ConnectionManager.sendCommand(Board.A, Cmd.MODE, "OPEN");
			ConnectionManager.sendCommand(Board.B, Cmd.MODE, "OPEN");
			// Both loops are left open with the tuning voltage at 7.0 V. The finally block
			// restores this same state.
			ConnectionManager.sendCommand(Board.BOTH, Cmd.VTUNE, String.format("%.1f", 7.0));
			
			ConfigManager.updateFromGui(Config.GuiUpdate.REF_SELECTION);
			
			// newSens[0] is the sensitivity for board A and newSens[1] is for board B. Both come
			// from initializeDevice.
			config.phn.setSens(Board.A, newSens[0]);
			config.phn.setSens(Board.B, newSens[1]);
			ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
			
			MeasurementSettings minimal;
				
			// === Phase detector and PLL lock ===============================================================================
			
			// Detect beat voltage and frequencies at actual frequency
			Log.i("* detect beatMeasurementSettings");
			long start2 = System.currentTimeMillis();
			if (config.phn.xCorr()) ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, Board.BOTH);
			else ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, Board.A);
			// Non-20G devices detect minimal settings on both boards in cross-correlation mode.
			// 20G devices detect only on board A.
			if (!(ConnectionManager.getCurrentDevice().isAPPH20GFamily()))
				minimal = getMinimalSettings_1F(config.phn.xCorr() ? Board.BOTH : Board.A);
			else
				minimal = getMinimalSettings(Board.A);
			CurrentStatus.minimal = minimal;
			if (checkStopMeasurement(baseProcess)) return;
			if (config.phn.xCorr()) ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, Board.BOTH, System.currentTimeMillis() - start2);
			else ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, Board.A, System.currentTimeMillis() - start2);
			
			if (checkStopMeasurement(baseProcess)) return;
			
			// === Adjust input attenuation before measurement ================
				
			if (config.phn.autoAtt)
			{
					
				// On 20G devices, set_attenuation applies the attenuation itself. Otherwise the
				// computed value is stored in config and the GUI is refreshed.
				if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) set_attenuation();
				else
				{
					config.phn.attenuation = adjustInputAttenuation(Board.A, CurrentStatus.minimal, true);
					ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				}				
			}
				
			// Gain is reset to 0 dB while attenuation is applied. The calibration gain is set only
			// after lock.
			ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.1f", 0.0));
			ConnectionManager.sendCommand(Board.BOTH, Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
			Log.i("---> ATTENUATION SET (dB): A= " + config.phn.attenuation + "  B= " + config.phn.attenuation);
			
			ConfigManager.printRawMessage(String.format("Time elapsed: (after init) %d", System.currentTimeMillis()-start));
			
			// === Detect beat frequencies and power ==

			pp = ConfigManager.premeasPP;
			// pp[0] belongs to board A and pp[1] to board B. This read overwrites the premeasured
			// values assigned just above.
			pp = performBeatRead(config.phn.xCorr() ? Board.BOTH : Board.A, CurrentStatus.minimal, true, 0);
			ConfigManager.beatValid = true;
			CurrentStatus.validP = true;
			ConfigManager.printRawMessage(String.format("Time elapsed: (after beat read) %d", System.currentTimeMillis()-start));
			
			if (checkStopMeasurement(baseProcess)) return;
			
			// Stop the measurement if the beat note is at or below 80 mV
			if ((pp[0] <= 0.080) || (config.phn.xCorr() && (pp[1] <= 0.080)))
			{	
				// A negative reading between -1.5 and 0 is reported as a detection error. A
				// positive but small reading is reported only as a warning.
				if (pp[0] < 0 && pp[0] > -1.5) ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, Board.A, System.currentTimeMillis());
				if (config.phn.xCorr() && pp[1] < 0 && pp[1] > -1.5) ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, Board.B, System.currentTimeMillis());
				if (pp[0] > 0) ConfigManager.printMessage(eStat.WARN_DETECT_BEAT, Board.A, System.currentTimeMillis());
				if (config.phn.xCorr() && pp[1] > 0) ConfigManager.printMessage(eStat.WARN_DETECT_BEAT, Board.B, System.currentTimeMillis());
				ConfigManager.printMessage(eStat.STOP_MEASUREMENT_PROCESS, Board.NONE);
				parent.stopMeasurement();
				checkStopMeasurement(baseProcess); 
				return;
			}
							
			// ==== Select (only) analog board channel A again ====
			ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "A");
			
			// pp/2 is reported as the beat amplitude. A non-positive reading stops the measurement
			// instead.
			if (pp[0] > 0)
			{
				ConfigManager.printMessage(eStat.DONE_DETECT_BEAT, Board.A, freq, ConnectionManager.getCurrentGain(), pp[0] / 2.0);
			} else
			{
				parent.stopMeasurement();
				if (checkStopMeasurement(baseProcess)) return;
			}
			if (config.phn.xCorr())
			{
				ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "B");
				if (pp[1] > 0)
				{
					ConfigManager.printMessage(eStat.DONE_DETECT_BEAT, Board.B, freq, ConnectionManager.getCurrentGain(), pp[1] / 2.0);
				} else
				{
					parent.stopMeasurement();
					if (checkStopMeasurement(baseProcess)) return;
				}
			}
				
			if (checkStopMeasurement(baseProcess)) return;
			
			// ==== Set output frequency ====
			if (ConfigManager.enableFrequencyRounding)
				ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ_ROUND, "ON");
			ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ, String.format("%.0f", freq * 1));
			if (ConfigManager.enableFrequencyRounding)
				ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ_ROUND, "OFF");
			
			// === Lock the PLL ===========================================================================================
			ConfigManager.printMessage(eStat.START_LOCK_PROCESS, Board.BOTH);
			ConfigManager.printRawMessage(String.format("Time elapsed (before lock): %d", System.currentTimeMillis()-start));
			
			// If the lock fails, parent.stopMeasurement is called. The following
			// checkStopMeasurement then decides whether to return.
			if (ConnectionManager.getCurrentDevice().isAPPH20GFamily())
			{
				boolean locked = performLock_20G(config.phn.xCorr() ? Board.BOTH : Board.A, pp[0], pp[1]);
				if (!locked)
				{
					ConfigManager.printMessage(eStat.NO_LOCK, Board.BOTH);
					parent.stopMeasurement();
					if (checkStopMeasurement(baseProcess)) return;
				}
			}
			else			
			{
				boolean locked = performLock(config.phn.xCorr() ? Board.BOTH : Board.A, pp[0], pp[1]);
				if (!locked)
				{
					ConfigManager.printMessage(eStat.NO_LOCK, Board.BOTH);
					parent.stopMeasurement();
					if (checkStopMeasurement(baseProcess)) return;
				}
			}
			
			ConfigManager.printRawMessage(String.format("Time elapsed (after lock): %d", System.currentTimeMillis()-start));
			
			// The high-pass setting and LNA gain go only to the boards in use: both in
			// cross-correlation mode, otherwise only A.
			if (CalibManager.useHighPass) ConnectionManager.sendCommand(config.phn.xCorr() ? Board.BOTH : Board.A, Cmd.HIGHPASS, "1");
			else ConnectionManager.sendCommand(config.phn.xCorr() ? Board.BOTH : Board.A, Cmd.HIGHPASS, "0");
			
			ConnectionManager.sendCommand(config.phn.xCorr() ? Board.BOTH : Board.A, Cmd.LNA_GAIN, String.format("%.0f", CalibManager.useGain));
			
			if (checkStopMeasurement(baseProcess)) return;
			
			ConfigManager.printRawMessage(String.format("Time elapsed (after gain adjust): %d", System.currentTimeMillis()-start));

			// Converts peak-to-peak beat voltages to amplitude in dB. For example, pp = 0.4 V
			// gives 0.2 V, and 20*log10(0.2) ≈ -13.98 dB.
			double[] beat = { 20*Math.log10(pp[0] / 2), 20*Math.log10(pp[1] / 2) }; // Divide by 2 in Volt -> 6 dB
			
			// The correction is 9 dB for RefMeas.SINGLE_EQUALDUT and 6 dB for every other
			// reference mode. It is added to both channels.
			double mirrorCorrection = (config.phn.refMeas == RefMeas.SINGLE_EQUALDUT ? 9 : 6);
				
			// levelAdjust and levelAdjustment are consumed by readFFTSamples and setTrace for the
			// traces below.
			levelAdjust = true;
				
			if (ConnectionManager.getCurrentDevice().isAPPH20GFamily())
			{
				// The 20G family divides by 2 once more and does not use beat[]. For example, pp =
				// 0.4 V gives 0.1 V, which is -20 dB, and with a mirror correction of 6 the result
				// is -14 dBc.
				levelAdjustment[0] = mirrorCorrection + 20.0*Math.log10(pp[0] / 2.0 / 2); // dBc
				levelAdjustment[1] = mirrorCorrection + 20.0*Math.log10(pp[1] / 2.0 / 2); // dBc
			}
			else
			{
				levelAdjustment[0] = beat[0] + mirrorCorrection;
				levelAdjustment[1] = beat[1] + mirrorCorrection;
			}
			
			// On 1F analog boards and the 20G family, the prescaler division is removed from the
			// level. For example, a prescaler of 4 subtracts 20*log10(4) ≈ 12.04 dB from each
			// channel.
			if (ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F || ConnectionManager.getCurrentDevice().isAPPH20GFamily())
			{
				double pre = ConnectionManager.getPrescaler();
				levelAdjustment[0] -= 20*Math.log10(pre);
				levelAdjustment[1] -= 20*Math.log10(pre);
			}
			
			APAxes axes = new APAxes("Frequency", "SSB Phase Noise", eUnit.Hz, eUnit.dBc_p_Hz, eScale.LOG, eScale.LIN, null, null);
				
			// The body runs once and repeats while continuousMeasurement stays set. A stop check
			// inside each branch is the way out.
			do
			{
				
				// create plot info, also used for CAL both
				PlotInfo pi = new PlotInfo(PlotMeasurementType.ABSOLUTE_PHASENOISE,
											loopFnA,
											config.frequency,
											ConfigManager.beatPower,
											ConnectionManager.getCurrentGain(),
											config.nCorr,
											config.nCorr,
											axes,
											pp[0] / 2.0, // OK due to Volt, beat is voltage, power would be pp[0]*pp[0] / 2
											pp[1] / 2.0,
											config.phn.getSens(Board.A),
											config.phn.getSens(Board.B),
											false,
											0.0, 0.0);
				
				// In calibration, 20G devices sweep every gain stage and FPGA filter path, storing
				// one trace per combination. Other devices store a single trace at the current
				// gain.
				if (CalibManager.isCalibrating())
				{
					if (ConnectionManager.getCurrentDevice().isAPPH20GFamily())
					{
						double[] pathList = CalibManager.getPathsFromMode();
						double[] gainStages = CalibManager.getGainStagesFromMode();
						
						for (int gainCounter=0; gainCounter<gainStages.length; gainCounter++)
						{
							if (!CalibManager.isCalibrating() && gainCounter > 0) continue; // Only add first gain stage if we are not calibrating
							
							if (CalibManager.isCalibrating())
								CalibManager.useGain = gainStages[gainCounter];
							
							for (int i=0; i<pathList.length; i++)
							{
								Log.i("using gain stage %d: %.0fdB, path %.0f", gainCounter, gainStages[gainCounter], pathList[i]);
								CalibManager.setCalibrationParameters(CalibManager.useHighPass, CalibManager.useGain, pathList[i]);
								
								// Apply settings
								ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.0f", CalibManager.useGain));
								ConnectionManager.sendCommand(Board.BOTH, Cmd.SELECT_FPGA_FILTER, CalibManager.getPathStr(pathList[i]));
								
								if (checkStopMeasurement(baseProcess)) return;
								
								double[][] readData = readFFTSamples(config.phn.xCorr() ? Board.BOTH : Board.A, true, pi);
								
								if (checkStopMeasurement(baseProcess)) return;
								
								// The trace name encodes gain and path, so gain 20 on a path gives
								// "extcal20dB_" followed by that path string. Names must stay
								// distinct for generateGainCalibration to tell the traces apart.
								pi.name = String.format("%s%.0fdB_%s", "extcal", CalibManager.useGain, CalibManager.getPathStr(pathList[i]));
								ConfigManager.setTrace(readData, null, false, pi, dBcpHzTrace, spurList);
								ConfigManager.importTraceToPlots(15);
							}
						}
					}
					else
					{
						if (checkStopMeasurement(baseProcess)) return;
						
						double[][] readData = readFFTSamples(config.phn.xCorr() ? Board.BOTH : Board.A, true, pi);
						
						if (checkStopMeasurement(baseProcess)) return;
						
						pi.name = String.format("calBoth%.0fdB", CalibManager.useGain);
						ConfigManager.setTrace(readData, null, false, pi, dBcpHzTrace, spurList);
						ConfigManager.importTraceToPlots(15);
					}
					
				}
				else if (CalibManager.certificateMeasurement)
				{
					// In a certificate measurement, the FPGA filter path is selected only when a
					// positive gain is in use.
					if (CalibManager.useGain > 0) ConnectionManager.sendCommand(Board.BOTH, Cmd.SELECT_FPGA_FILTER, CalibManager.getUsePathStr());
					
					if (checkStopMeasurement(baseProcess)) return;
					
					double[][] readData = readFFTSamples(config.phn.xCorr() ? Board.BOTH : Board.A, true, pi);
					
					if (checkStopMeasurement(baseProcess)) return;
					
					ConfigManager.setTrace(readData, null, false, pi, dBcpHzTrace, spurList);
					ConfigManager.importTraceToPlots(15);
				}
				
			} while (ConfigManager.continuousMeasurement);
			
			ConfigManager.printRawMessage(String.format("Time elapsed (after measurement): %d", System.currentTimeMillis()-start));
		} catch (IOException e)
		{
			Log.exception(e);
		} finally
		{
			// The finally block also runs after every early return and after an IOException.
			// Calibration results are generated and saved from whatever traces were imported.
			if (CalibManager.isCalibrating())
			{
				// A 3 s pause precedes generating the gain calibration and saving the plot image.
				ThreadManager.sleepMs(3000);
				CalibManager.generateGainCalibration();
				ConfigManager.savePlotToPNG(FileManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "gainCalibration.png"), AspectRatio.ORIGINAL);
			}
			
			// The device is returned to open loops, 0 dB gain, 7.0 V tuning and the configured
			// frequency before the GUI is enabled again.
			ConnectionManager.sendCommand(Board.A, Cmd.MODE, "OPEN");
			ConnectionManager.sendCommand(Board.B, Cmd.MODE, "OPEN");
			ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.1f", 0.0));
			ConnectionManager.sendCommand(Board.BOTH, Cmd.VTUNE, String.format("%.1f", 7.0));
			ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ, String.format("%.0f", config.frequency));
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
			ConfigManager.setShadowTrace(null, eUnit.dBc_p_Hz);
		}

		
		// This point is reached only when no early return occurred. An IOException caught above
		// still reaches it.
		measSuccessful =  true;
		NamedPipe.measurementSuccessFul = true;
		
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis()-start);
	}


}
