package dorrito.apph.meas.measurements;

import static dorrito.apph.conn.ConnectionManager.sendCommand;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.ConfigManager;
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
import dorrito.apph.data.Marker;
import dorrito.apph.data.PlotDataset.PlotMeasurementType;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;

import java.io.IOException;
import java.util.Arrays;

public class CalGainMeasurement extends Measurement {
	private static APAxes timeAxis = new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null);

	private static String intDefString = "";

	public static class CurrentStatus {
		public static boolean validF = false;
		public static boolean validP = false;
		public static boolean validM = false;
		public static boolean validA = false;

		public static double freq;
		public static double power;

		public static MeasurementSettings minimal = new MeasurementSettings();
		public static double attvalue;

		public static boolean internal = true;
		public static boolean locked = false;

		public static int Nr = 0;
	}

	private void measureIntCal(boolean baseProcess) {
		Config config = ConfigManager.getConfig();
		if (CalibManager.isCertificateMeasurement()) {
			ConfigManager.clearPlots();
			// Certificate runs fix the markers at 100 kHz, 1 MHz and 10 MHz and pin the axes to 50
			// kHz–50 MHz and -145 to -120. Continuous mode is also turned off.
			ConfigManager.setPlotMarkers(Arrays.asList(new Marker[] { new Marker(100e3, 0, eUnit.nV_p_sqrt_Hz, true),
					new Marker(1e6, 0, eUnit.nV_p_sqrt_Hz, true), new Marker(10e6, 0, eUnit.nV_p_sqrt_Hz, true), }));
			ConfigManager.getConfig().cal.plot.showMarkerList = true;
			ConfigManager.getConfig().cal.plot.xRangeMin = 50e3;
			ConfigManager.getConfig().cal.plot.xRangeMax = 50e6;
			ConfigManager.getConfig().cal.plot.xAutoRange = false;
			ConfigManager.getConfig().cal.plot.yRangeMin = -145;
			ConfigManager.getConfig().cal.plot.yRangeMax = -120;
			ConfigManager.getConfig().cal.plot.yAutoRange = false;

			ConfigManager.continuousMeasurement = false;

			ConfigManager.refreshGui(Config.GuiUpdate.PLOT);
			ConfigManager.refreshGui(Config.GuiUpdate.ALL);

		} else {
			ConfigManager.getSelectedPlotConfig().yUnit = eUnit.dBc_p_Hz;
			ConfigManager.getConfig().spurDetectMaster = false;
			ConfigManager.getConfig().phn.plot.spurUnit = eUnit.dBc_p_Hz;
			ConfigManager.getSelectedPlotConfig().showSpurs = false;
			ConfigManager.getConfig().phn.plot.showSpurs = false;
			// Normal calibration uses 5 correlations, 1 average, and a 10 Hz–50 MHz offset range,
			// with spur display off.
			config.nCorr = 5;
			config.nAver = 1;

			config.offsetFreqMin = 10.0;
			config.offsetFreqMax = 50e6;

			ConfigManager.clearPlots();
			CalibManager.setDefaultMarkers();

			ConfigManager.getConfig().cal.plot.showMarkerList = false;

			ConfigManager.getConfig().cal.plot.xAutoRange = true;
			ConfigManager.getConfig().cal.plot.yAutoRange = true;
			ConfigManager.refreshGui(Config.GuiUpdate.PLOT);
			ConfigManager.refreshGui(Config.GuiUpdate.ALL);
		}

		long start = System.currentTimeMillis();

		/**
		 * Internal calibration procedure: set the given frequency, lock, then
		 * measure all gain stages and filter paths of the current mode
		 */
		Log.i("-----------------------------------------------------------------------------------");

		measSuccessful = false;
		ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE);

		// Both time traces, with indices 1 and 2, are reset before the run. The -1 and 1 arguments
		// are passed through unchanged to setTimeTrace.
		ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 1);
		ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2);

		try {
			ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);
			sendCommand(Board.BOTH, Cmd.FREQ, String.format("%.0f", config.frequency));
			ConnectionManager.updateSensFromDevice();	
			
			double freq = CalGainMeasurement.this.snaptofreq();
			Log.i("MeasureFull:  initial configuration at freq = " + config.frequency + " / Start = " + freq);
			if (APVersionControl.debugVersion)
				ConfigManager.printRawMessage(String.format("SET FREQUENCY = %.6f  MHz", freq / 1e6));

			/**
			 * Detect beat frequency at the starting frequency.
			 */
			Log.i("* detect beatMeasurementSettings");
			long start2 = System.currentTimeMillis();

			ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, config.phn.xCorr() ? Board.BOTH : Board.A);

			if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
				CurrentStatus.minimal = getMinimalSettings(Board.A);
			}
			else {
				CurrentStatus.minimal = getMinimalSettings_1F(config.phn.xCorr() ? Board.BOTH : Board.A);
			}
			if (checkStopMeasurement(baseProcess))
				return;

			if (config.phn.xCorr()) {
				ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, Board.BOTH,
						System.currentTimeMillis() - start2);
			} else {
				ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, Board.A, System.currentTimeMillis() - start2);
			}
			if (checkStopMeasurement(baseProcess))
				return;

			// LNA gain is set to 0 before the input attenuation, so the lock starts from the
			// lowest gain. The gain from CalibManager.useGain is applied only after the lock.
			sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.1f", 0.0));
			
			sendCommand(Board.BOTH, Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));

			Log.i("---> ATTENUATION SET (dB): A= " + config.phn.attenuation + "  B= " + config.phn.attenuation);

			APAxes axes;

			ConfigManager.printRawMessage(
					String.format("Time elapsed: (after init) %d", (System.currentTimeMillis() - start)));
			Log.d("Determine Kphi");
			// reuse the premeasured beat only on APPH_20G with auto attenuation and a valid, non-zero previous result
			
			double [] pp = ConfigManager.premeasPP;
			// The beat is read fresh unless all of these hold: auto attenuation is on, the
			// premeasured pp[0] is at least 0.002, validP is already set, and the device is in the
			// 20G family. Any failed condition forces a new beat read on A, or on both boards when
			// xCorr is on.
			if(!config.phn.autoAtt || pp[0]<0.002 || !CurrentStatus.validP || !ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
				pp = performBeatRead(config.phn.xCorr() ? Board.BOTH : Board.A, CurrentStatus.minimal, true, 0);
			}
			ConfigManager.beatValid = true;
			CurrentStatus.validP = true;

			ConfigManager.printRawMessage(
					String.format("Time elapsed: (after beat read) %d", (System.currentTimeMillis() - start)));

			Log.d("Evaluate beat");
			
			
			if (checkStopMeasurement(baseProcess))
				return;

			// A beat with an amplitude of 0.08 or less aborts the run, and so does pp[1] when
			// xCorr is on. A value between -1.5 and 0 is reported as a detection error. A positive
			// but small value is reported as a warning. Other negative values only stop the run
			// without a per-board message.
			if (pp[0] <= 0.08 || (config.phn.xCorr() && pp[1] <= 0.08)) {
				if (pp[0] < 0.0 && pp[0]>-1.5) {
					ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, Board.A, System.currentTimeMillis());
				}
				if (config.phn.xCorr() && pp[1] < 0.0 && pp[1]>-1.5) {
					ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, Board.B, System.currentTimeMillis());
				}
				if (pp[0] > 0.0) {
					ConfigManager.printMessage(eStat.WARN_DETECT_BEAT, Board.A, System.currentTimeMillis());
				}
				if (config.phn.xCorr() && pp[1] > 0.0) {
					ConfigManager.printMessage(eStat.WARN_DETECT_BEAT, Board.B, System.currentTimeMillis());
				}
				ConfigManager.printMessage(eStat.STOP_MEASUREMENT_PROCESS, Board.NONE);
				parent.stopMeasurement();
				checkStopMeasurement(baseProcess);
				return;
			} else {
				// The analog board is selected before printing because printMessage reads the
				// current gain from ConnectionManager. That gain belongs to whichever board was
				// selected last.
				sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "A");
				if (pp[0] > 0.0) {
					ConfigManager.printMessage(eStat.DONE_DETECT_BEAT, Board.A, freq,
							ConnectionManager.getCurrentGain(), pp[0] / 2);
				} else {
					// A non-positive amplitude on a board that passed the check above still stops
					// the measurement. The return happens only if checkStopMeasurement reports the
					// stop.
					parent.stopMeasurement();
					if (checkStopMeasurement(baseProcess))
						return;
				}

				if (config.phn.xCorr()) {
					sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "B");
					if (pp[1] > 0.0) {
						ConfigManager.printMessage(eStat.DONE_DETECT_BEAT, Board.B, freq,
								ConnectionManager.getCurrentGain(), pp[1] / 2);
					} else {
						parent.stopMeasurement();
						if (checkStopMeasurement(baseProcess))
							return;
					}
				}

				if (checkStopMeasurement(baseProcess))
					return;

				/**
				 * Enable frequency rounding
				 */

				if (ConfigManager.enableFrequencyRounding) {
					// Rounding is switched on only for this single FREQ command and switched off
					// right after it, so later frequency commands are sent unrounded.
					sendCommand(Board.BOTH, Cmd.FREQ_ROUND, "ON");
				}

				sendCommand(Board.BOTH, Cmd.FREQ, String.format("%.0f", freq * 1.0));

				if (ConfigManager.enableFrequencyRounding) {
					sendCommand(Board.BOTH, Cmd.FREQ_ROUND, "OFF");
				}
				/**
				 * Adjust VTune and gain
				 */

				ConfigManager.printMessage(eStat.START_LOCK_PROCESS, Board.BOTH);
				ConfigManager.printRawMessage(
						String.format("Time elapsed (before lock): %d", (System.currentTimeMillis() - start)));

				if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
					// A failed lock stops the measurement, but the run continues unless
					// checkStopMeasurement reports the stop.
					boolean locked = performLock_20G(Board.BOTH, pp[0], pp[1]);
					if (!locked) {
						ConfigManager.printMessage(eStat.NO_LOCK, Board.BOTH);
						parent.stopMeasurement();
						if (checkStopMeasurement(baseProcess))
							return;
					}
				} else {
					boolean locked = performLock(Board.BOTH, pp[0], pp[1]);
					if (!locked) {
						ConfigManager.printMessage(eStat.NO_LOCK, Board.BOTH);
						parent.stopMeasurement();
						if (checkStopMeasurement(baseProcess))
							return;
					}
				}
				ConfigManager.printRawMessage(
						String.format("Time elapsed (after lock): %d", (System.currentTimeMillis() - start)));

				/**
				 * Configure high-pass filter and LNA gain
				 */
				if (CalibManager.useHighPass) {
					sendCommand(Board.BOTH, Cmd.HIGHPASS, "1");
				} else {
					sendCommand(Board.BOTH, Cmd.HIGHPASS, "0");
				}

				sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.0f", CalibManager.useGain));

				if (checkStopMeasurement(baseProcess))
					return;

				ConfigManager.printRawMessage(
						String.format("Time elapsed (after gain adjust): %d", (System.currentTimeMillis() - start)));

				// pp holds peak-to-peak values, so pp/2 is the amplitude. For example, pp[0] = 0.2
				// gives 20*log10(0.1) = -20 dB. A non-positive pp[1] gives NaN or -Infinity here;
				// that can happen when xCorr is off, because pp[1] is only checked when xCorr is
				// on.
				double[] beat = new double[] { 20.0 * Math.log10(pp[0] / 2), 20.0 * Math.log10(pp[1] / 2) };
				
				// The mirror correction is 9 dB when refMeas is SINGLE_EQUALDUT and 6 dB
				// otherwise. It is added to the beat level in dB in both branches below.
				double mirrorCorrection=config.phn.refMeas==RefMeas.SINGLE_EQUALDUT?9:6;
				levelAdjust=true;

				if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
					// pp has 6dB loss in each arm 
					levelAdjustment[0]= mirrorCorrection+20.0*Math.log10((pp[0] / 2)/2);
					levelAdjustment[1]= mirrorCorrection+20.0*Math.log10((pp[1] / 2)/2);
					
				}
				else {
					levelAdjustment[0]=beat[0]+mirrorCorrection;
					levelAdjustment[1]=beat[1]+mirrorCorrection;
				}
				
				if(ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F
						|| ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
					double pre=ConnectionManager.getPrescaler();
					levelAdjustment[0] = levelAdjustment[0] - 20.0* Math.log10(pre );
					levelAdjustment[1] = levelAdjustment[1] - 20.0* Math.log10(pre );
				}

				axes = new APAxes("Frequency", "SSB Phase Noise", eUnit.Hz, eUnit.dBc_p_Hz, eScale.LOG, eScale.LIN,
						null, null);

				PlotInfo pi;
				
				// This repeats for as long as continuousMeasurement is set. The certificate branch
				// clears that flag, so a certificate run makes one pass only.
				do {
					pi = new PlotInfo(PlotMeasurementType.ABSOLUTE_PHASENOISE, CalGainMeasurement.this.loopFnA,
							config.frequency, ConfigManager.beatPower, ConnectionManager.getCurrentGain(),
							config.nAver, config.nCorr, axes, pp[0] / 2, pp[1] / 2,
							config.phn.getSens(Board.A), config.phn.getSens(Board.B), false, 0.0, 0.0);
					if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
						double[] pathList=CalibManager.getPathsFromMode();
						double[] gainList=CalibManager.getGainStagesFromMode();
			            Log.d("pathList: %s",Arrays.toString(pathList));
			            Log.d("gainList: %s",Arrays.toString(gainList));
			            
						for (int gainCounter = 0; gainCounter < gainList.length; gainCounter++) {
							CalibManager.useGain = gainList[gainCounter];
							double[][] readData = null;
							for (int i = 0; i < pathList.length; i++) {
								// path 0 is skipped for gain stages above 12dB
								if (pathList[i] == 0.0 && gainList[gainCounter] > 12.0) {
									continue;
								}
								// For a positive path below 20 dB gain, no new samples are read.
								// The trace is stored with readData from an earlier path of the
								// same gain stage, or with null if no read has happened yet for
								// this stage, because readData is reset per gain stage.
								if (pathList[i] > 0 && gainList[gainCounter] < 20.0) {
									Log.d("INTERNAL: adding  gain stage %d: %.0fdB, path %.0f", gainCounter,
											gainList[gainCounter], pathList[i]);
									CalibManager.setCalibrationParameters(CalibManager.useHighPass, CalibManager.useGain, pathList[i]);
									pi.name = String.format("%s%s%.0fdB_%s", "intcal", intDefString, CalibManager.useGain,
											CalibManager.getPathStr(pathList[i]));
									ConfigManager.setTrace(readData, null, false, pi, dBcpHzTrace, spurList);
									
									ConfigManager.importTraceToPlots();
								} else {
									Log.d("INTERNAL: using gain stage %d: %.0fdB, path %.0f", gainCounter,
											gainList[gainCounter], pathList[i]);
									CalibManager.setCalibrationParameters(CalibManager.useHighPass, CalibManager.useGain, pathList[i]);
									sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.0f", CalibManager.useGain));
									sendCommand(Board.BOTH, Cmd.SELECT_FPGA_FILTER,
											CalibManager.getPathStr(pathList[i]));

									if (checkStopMeasurement(baseProcess))
										return;
									readData = readFFTSamples(config.phn.xCorr() ? Board.BOTH : Board.A,
											true, pi);
									if (checkStopMeasurement(baseProcess))
										return;
									pi.name = String.format("%s%s%.0fdB_%s", "intcal", intDefString, CalibManager.useGain,CalibManager.getPathStr(pathList[i]));
									ConfigManager.setTrace(readData, null, false, pi, dBcpHzTrace, spurList);
									ConfigManager.importTraceToPlots();
								}
							}
						}
					} else {
						double[] pathList=CalibManager.getPathsFromMode();
						double[] gainList=CalibManager.getGainStagesFromMode();
			            Log.d("pathList: %s",Arrays.toString(pathList));
			            Log.d("gainList: %s",Arrays.toString(gainList));
			            
						for (int gainCounter = 0; gainCounter < gainList.length; gainCounter++) {
							CalibManager.useGain = gainList[gainCounter];
							double[][] readData = null;
							for (int i = 0; i < pathList.length; i++) {
								
								// only the last path is used; path 0 is skipped for gain stages above 12dB
								if ((i == (pathList.length-1)) && !(pathList[i] == 0.0 && gainList[gainCounter] > 12.0)) {
									
									if(pathList[i] > 0.0 && gainList[gainCounter]<20.0) {
										Log.i("INTERNAL: adding  gain stage %d: %.0fdB, path %.0f", gainCounter,
												gainList[gainCounter], pathList[i]);									
										CalibManager.setCalibrationParameters(CalibManager.useHighPass, CalibManager.useGain, pathList[i]);
										pi.name = String.format("%s%s%.0fdB_%s", "intcal", intDefString, CalibManager.useGain,
												CalibManager.getPathStr(pathList[i]));
										ConfigManager.setTrace(readData, null, false, pi, dBcpHzTrace, spurList);
										
										ConfigManager.importTraceToPlots(15);
									}
									else {
										Log.i("INTERNAL: using gain stage %d: %.0fdB, path %.0f", gainCounter,
												gainList[gainCounter], pathList[i]);
										CalibManager.setCalibrationParameters(CalibManager.useHighPass, CalibManager.useGain, pathList[i]);
										sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.0f", CalibManager.useGain));

										if (checkStopMeasurement(baseProcess))
											return;
										readData = readFFTSamples(config.phn.xCorr() ? Board.BOTH : Board.A,true, pi);
										if (checkStopMeasurement(baseProcess))
											return;
										// This trace is named calBoth<gain>dB, unlike the intcal
										// names used elsewhere. It is imported with the argument
										// 15, while the 20G branch uses the no-argument import.
										pi.name = String.format("calBoth%.0fdB", CalibManager.useGain);
										ConfigManager.setTrace(readData, null, false, pi, dBcpHzTrace,
												spurList);
										ConfigManager.importTraceToPlots(15);
									}
								}
								
							}
						}
					}

				} while (ConfigManager.continuousMeasurement);

			}
			ConfigManager.printRawMessage(
					String.format("Time elapsed (after measurement): %d", (System.currentTimeMillis() - start)));
			
		} catch (IOException e) {
			Log.exception(e);
		} finally {
			// The finally block runs even after an early return or an IOException. It waits 3 s,
			// then restores the boards: both set to OPEN mode, LNA gain 0, VTune 7 V, and the
			// configured frequency. After that the GUI is enabled again.
			ThreadManager.sleepMs(3000);

			// The gain calibration and its PNG are generated only for non-certificate runs. This
			// happens even when the run was stopped or failed.
			if(!CalibManager.isCertificateMeasurement()) {
				CalibManager.generateGainCalibration();
				ConfigManager.savePlotToPNG(
						FileManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "gainCalibration.png"),
						PlotPanel.AspectRatio.ORIGINAL);
	
			}
			sendCommand(Board.A, Cmd.MODE, "OPEN");
			sendCommand(Board.B, Cmd.MODE, "OPEN");
			sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.1f", 0.0));

			sendCommand(Board.BOTH, Cmd.VTUNE, String.format("%.1f", 7.0));

			sendCommand(Board.BOTH, Cmd.FREQ, String.format("%.0f", config.frequency));
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);

			ConfigManager.setShadowTrace(null, eUnit.dBc_p_Hz);

		}
		// These lines are reached only when the try block finishes without returning. An early
		// return skips them, so measSuccessful stays false.
		measSuccessful = true;
		NamedPipe.measurementSuccessFul = true;

		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis() - start);
	}

}
