package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import java.util.ArrayList;
import static dorrito.apph.conn.ConnectionManager.sendCommand;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.PlotDataset.PlotMeasurementType;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;
import java.io.IOException;
import java.util.Arrays;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.gui.PlotPanel.AspectRatio;
import static dorrito.apph.conn.ConnectionManager.Cmd.AM;
import static dorrito.apph.conn.ConnectionManager.Cmd.FREQ;
import static dorrito.apph.conn.ConnectionManager.Cmd.HIGHPASS;
import static dorrito.apph.conn.ConnectionManager.Cmd.IN_ATT;
import static dorrito.apph.conn.ConnectionManager.Cmd.LNA_GAIN;
import static dorrito.apph.conn.ConnectionManager.Cmd.SELECT_ANALOG_BOARD;
import static dorrito.apph.data.ISample.eScale.LIN;
import static dorrito.apph.data.ISample.eScale.LOG;
import static dorrito.apph.data.ISample.eUnit.Hz;
import static dorrito.apph.data.ISample.eUnit.V;
import static dorrito.apph.data.ISample.eUnit.dBc_p_Hz;
import static dorrito.apph.data.ISample.eUnit.s;
import static dorrito.apph.data.PlotDataset.PlotMeasurementType.ABSOLUTE_PHASENOISE;
import static dorrito.apph.threadmanager.ThreadManager.eGuiRequest.DISABLE_GUI;
import static dorrito.apph.threadmanager.ThreadManager.eGuiRequest.ENABLE_GUI;
import static java.lang.Double.NaN;
import dorrito.apph.config.Reference;
import dorrito.apph.conn.APDevice;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.SpurDetector;
import org.jfree.data.Range;
import dorrito.apph.gui.Tab.ReferenceNoiseMode;
import static dorrito.apph.conn.ConnectionManager.Cmd.VTUNE;
import static dorrito.apph.threadmanager.Helper.findAllZeroCrossings_hyst;
import static dorrito.apph.threadmanager.Helper.lowPass10Percent;
import static dorrito.apph.threadmanager.Helper.lowPass3Percent;
import static dorrito.apph.threadmanager.Helper.removeOffset;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.dialog.APDialogFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import static dorrito.apph.conn.ConnectionManager.sendQuery;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

/**
 * AM calibration measurement. It finds an input attenuation that keeps the AM detector level in
 * range, then records the amplitude noise trace relative to that level.
 */
public class CalGainMeasurement extends Measurement {

	public enum eFreqState {
		LOCKED, UNLOCKED, NO_FREQ
	}

	private static final String XLABEL = "Frequency";
	private static final String YLABEL = "SSB Phase Noise";
	protected static final boolean AD_BOARD_1B = false;
	/**
	 * Shared axis for the two time traces cleared at the start of each run.
	 */
	private static APAxes timeAxis = new APAxes("Time","Voltage",ISample.eUnit.s,ISample.eUnit.V,ISample.eScale.LIN,ISample.eScale.LIN,null,null);

	/* initial range estimation */
	protected double lockedVTuneA=-100;
	protected double lockedVTuneB=-100;
	
	/* collected frequency axis */
	private final ArrayList<double[]> freqTraceList = new ArrayList<>();
	private final long freqTraceStart;
    /**
     * Starts at NO_FREQ, so on internal reference the first check always runs a full search; the
     * switch moves a LOCKED state to UNLOCKED before searching again.
     */
	public eFreqState currentLockState = eFreqState.NO_FREQ;

	/* Universal Gain Measurement */
	protected boolean adjustgainneeded=true;
	public static final String extPreString="extcal";
	public static final String intPreString="intcal";
	public static final String amPreString="amcal";
	public static final String bbPreString="bbcal";
	private static String intDefString = "";
	double Rfilter=4700;
	

	public CalGainMeasurement(MeasurementCommunication _parent) {
		super(_parent);
		// Start time of the collected frequency traces, in milliseconds.
		freqTraceStart = System.currentTimeMillis();
	}

	@Override
	public void measureFull(boolean baseProcess){
		// Without a connection nothing is measured and the calibration flag is left untouched.
		if(!ConnectionManager.isConnected()){
			ConfigManager.printMessage(eStat.WARN_CONNECTION, ConnectionManager.Board.NONE);
			return;
		}
		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		Log.d("Measure: %s",CalibManager.gainMeasurementMode);

		try {
			//don't disable any calibration during certificate measurement
			if (!CalibManager.certificateMeasurement) CalibManager.disableCalibration = true;
			switch(CalibManager.gainMeasurementMode) {
			case EXTERNAL:
				measureExtCal(baseProcess);
				break;
			case INTERNAL:
				// Cleared before each internal run because the field is static and shared by all
				// instances.
				intDefString = "";
				// The reference is switched to normal mode before the internal calibration starts.
				ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.REF_MODE, "NORM");
				measureIntCal_newCal(baseProcess);
				break;
			case AM:
				measureAMCal(baseProcess);
				break;
			case BB:
				measureBBCal(baseProcess);
				break;
			// Unknown modes do nothing, but the finally still resets the flag.
			default:
				break;
			}
			
		}
		finally {
			// Runs on every exit, including early exceptions from any mode, so calibration is
			// never left disabled after a measurement; note this also clears the flag during
			// certificate measurements.
			CalibManager.disableCalibration = false;
		}

	}
	

	


	/**
	 * Mutable global state for the current run; minimal and validP are written here and read by
	 * later steps.
	 */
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
			return;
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
			return;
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
		// An IOException is logged and returns, so like the early returns it skips these success
		// flags.
		measSuccessful = true;
		NamedPipe.measurementSuccessFul = true;
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis() - start);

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
		// The end index starts just before indStart, but not below 1. It advances until the sample before it lies
		// above fStop, so the span can contain one point beyond fStop.
		indEnd = Math.max(indStart-1, 1);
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
			return;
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
		// returns too.
		measSuccessful =  true;
		NamedPipe.measurementSuccessFul = true;
		
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis()-start);
	}
    /**
     * Runs the AM calibration: searches a suitable input attenuation (and the zero levels on
     * boards that need them), detects the AM peak levels and records the amplitude noise trace.
     */
    private void measureAMCal(boolean baseProcess)
    {
        ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
        long startTime = System.currentTimeMillis();
        Log.i("AM-Measurement");
        double beat1 = 0;
        double beat2 = 0;
        Config cfg = ConfigManager.getConfig();

        try {
            ThreadManager.addGuiRequest(DISABLE_GUI);
            initializeDevice(Board.BOTH);
            ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE, 0.0, 0.0, 0.0, 0.0);

            ConnectionManager.setPath(Board.BOTH, AM); // set AM path
            ConnectionManager.sendCommand(Board.BOTH, FREQ, String.format("%.0f", 100.0E06));
            ConnectionManager.sendCommand(Board.BOTH, HIGHPASS, "0");
            ConnectionManager.sendCommand(Board.BOTH, LNA_GAIN, "0");
            ConnectionManager.disableReference(ConfigManager.getConfig().phn.references[0]);
            ConnectionManager.disableReference(ConfigManager.getConfig().phn.references[1]);

            // 2^15 = 32768 samples are used for the zero-level and peak reads. The coarse
            // attenuator search uses only 2^13 = 8192.
            int psamples = (int) Math.pow(2, 15);
            double dispMin = (ConnectionManager.getCurrentDevice().getMinADCVolt());
            double dispMax = (ConnectionManager.getCurrentDevice().getMaxADCVolt());

            double peak1 = 0;
            double peak2 = 0;
            double zeroLevel1 = 0;
            double zeroLevel2 = 0;

            double inatt=0;
            // The coarse search runs only with auto attenuation on, on boards other than ANALOG_1F
            // and outside the APPH20G family. In every other case the fine search starts at 0 dB.
            if(cfg.phn.autoAtt && (ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG_1F) && !ConnectionManager.getCurrentDevice().isAPPH20GFamily())
            {

                ConfigManager.printMessage(eStat.START_ADJUST_INATT, Board.NONE);
                double trigger =50.0;
                // Steps are 0, 2, 4 … 30 dB. If no step is unsaturated, the loop exits with inatt
                // = 32, which is above 30.5, and the method ends below with measSuccessful false.
                for (inatt=0; inatt<30.5; inatt+=2.0)
                {

                    // Set attenuator
                    ConnectionManager.sendCommand(Board.BOTH, IN_ATT, String.format("%.1f", inatt));
                    ConfigManager.printMessage(eStat.DONE_ADJUST_INATT, Board.NONE, inatt, -1.0);
                    double[][][] tempData = readTimeSamples((int)Math.pow(2, 13), 1, 2);
                    if(checkStopMeasurement(baseProcess)) return;
                    // Show time trace for debugging purposes
                    final APAxes timeAxes = new APAxes("Time", "Peak", s, V, LIN, LIN, null, null);
                    ConfigManager.setTimeTrace(tempData[0], timeAxes, dispMin, dispMax, 1);
                    if ((cfg.phn.xCorr()))
                    {
                        ConfigManager.setTimeTrace(tempData[1], timeAxes, dispMin, dispMax, 2);
                    }

                    Log.d("Adjust: Set Input Attenuator: " + inatt);

                    // Both channels must be below the trigger before the search stops. Channel B
                    // is checked even when only channel A is displayed.
                    if(!isSaturated(tempData[0][1], trigger) && !isSaturated(tempData[1][1], trigger))
                    {
                        break;
                    }

                }

            }
            else
            {
                inatt=0.0;
            }



            // These boards have a DC offset at the detector. It is averaged here at the maximum
            // 31.5 dB attenuation, which sits outside the 0–30 range searched for the peak. It is
            // later subtracted from each peak average.
            if(ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F ||  ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG20G_1B )
            {
                // measure the zero level at the input with the maximum attenuation

                // Set attenuator
                ConnectionManager.sendCommand(Board.BOTH, IN_ATT, String.format("%.1f", 31.5));

                double[][][] tempData = readTimeSamples(psamples, 2, 2);
                if(checkStopMeasurement(baseProcess)) return;
                // Show time trace for debugging purposes
                final APAxes timeAxes = new APAxes("Time", "Peak", s, V, LIN, LIN, null, null);

                // Both channels are summed in the same loop, so channel B is assumed to be at
                // least as long as channel A.
                for(int j = 0; j<tempData[0][1].length; j++)
                {
                    zeroLevel1+=tempData[0][1][j];
                    zeroLevel2+=tempData[1][1][j];
                }
                zeroLevel1/=tempData[0][1].length;
                zeroLevel2/=tempData[1][1].length;
                ConfigManager.setTimeTrace(tempData[0], timeAxes, dispMin, dispMax, 1);
                if ((cfg.phn.xCorr()))
                {
                    ConfigManager.setTimeTrace(tempData[1], timeAxes, dispMin, dispMax, 2);
                }

                Log.i("Zero Levels =" + zeroLevel1 + " and " + zeroLevel2);
            }

            if(inatt>30.5)
            {

                measSuccessful=false;
                ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis()-startTime);
                return;

            }
            else {
                // search for amPeak
                while (inatt >= 0 && inatt < 30.5) {
                    // Set attenuator
                    Log.d("Set Input Attenuator: " + inatt);
                    ConnectionManager.sendCommand(Board.BOTH, IN_ATT, String.format("%.1f", inatt));
                    // The delay lets the new attenuation settle before sampling.
                    sleepMs(200);
                    double[][][] tempData = readTimeSamples(psamples, 2, 2);
                    if(checkStopMeasurement(baseProcess)) return;
                    // Show time trace for debugging purposes
                    final APAxes timeAxes = new APAxes("Time", "Peak", s, V, LIN, LIN, null, null);
                    ConfigManager.setTimeTrace(tempData[0], timeAxes, dispMin, dispMax, 1);
                    if ((cfg.phn.xCorr())) {
                        ConfigManager.setTimeTrace(tempData[1], timeAxes, dispMin, dispMax, 2);
                    }

                    // average level over all samples
                    peak1 = 0;
                    peak2 = 0;
                    for (int j = 0; j < tempData[0][1].length; j++) {
                        peak1 += tempData[0][1][j];
                        peak2 += tempData[1][1][j];
                    }
                    peak1 /= tempData[0][1].length;
                    peak2 /= tempData[1][1].length;
                    Log.i("AM Peak  Levels =" + peak1 + " and " + peak2);
                    if(ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG_1F && ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG20G_1B )
                    {
                    // A mean detector voltage is converted to a level as 10·log10(10·v²). For
                    // example, v = 0.1 V gives 10·log10(0.1) = -10, which is inside the -20 to -5
                    // window.
                    beat1 = Math.log10(peak1 * peak1 * 10) * 10.0;
                    beat2 = Math.log10(peak2 * peak2 * 10) * 10.0;


                    Log.d("Beat=" + beat1 + " dBm with Att=" + inatt + " dB");
                    // Only channel A steers the search; beat2 is just reported. Higher attenuation
                    // lowers the level, so a level above the window adds attenuation and one below
                    // it removes some.
                    if (beat1 > -20.0 && beat1 < -5.0) break;
                    if (beat1 > -5.0) inatt += 0.5;
                    else inatt -= 0.5;
                    }
                    else
                    {
                        // for Analog1F Board we need to subtract zero level
                        peak1-=zeroLevel1;
                        peak2-=zeroLevel2;
                        beat1 = Math.log10(peak1 * peak1 * 10) * 10.0;
                        beat2 = Math.log10(peak2 * peak2 * 10) * 10.0;


                    Log.d("Beat=" + beat1 + " dBm with Att=" + inatt + " dB");
                    if (beat1 > -50.0 && beat1 < 5.0) break;
                    if (beat1 > -05.0) inatt += 0.5;
                        else inatt -= 0.5;
                    }

                }


                // The attenuation is stored even if the search left the range without hitting the
                // window. In that case it can be -0.5 or 30.5.
                cfg.phn.attenuation = inatt;
                // Board A is selected so that getCurrentGain reports A's gain for the first
                // message.
                ConnectionManager.sendCommand(Board.NONE, SELECT_ANALOG_BOARD, "A");
                ConfigManager.printMessage(eStat.DONE_DETECT_AM_PEAK, Board.A, cfg.frequency, ConnectionManager.getCurrentGain(), beat1);
                if ((cfg.phn.xCorr())) {


                    ConfigManager.printMessage(eStat.DONE_DETECT_AM_PEAK, Board.B, cfg.frequency, ConnectionManager.getCurrentGain(), beat2);


                }
                Log.d("peak: %.5fV, beat: %.2fdBm\n", peak1, beat1);

                // Set highpass filter

                ConnectionManager.sendCommand(Board.BOTH, HIGHPASS, "1");

                // The highpass filter is switched on only after the peak search, because the
                // search relies on the DC level. The wait lets the filter settle before the gains
                // are adjusted.
                sleepMs(700);

                // Adjust the gains
                adjustGain(Board.BOTH, new MeasurementSettings(psamples, 1, 2));

                // Update the calibration table from the instrument
                ConfigManager.setCalTable(ConnectionManager.getCalibrationTable(false));

                double mirrorCorrection = 6.0;
                levelAdjust=true;
                // The noise trace is referenced to the detected beat level. A fixed 6 dB mirror
                // correction and per-board calibration constants are added to it.
                levelAdjustment[0] = beat1 + mirrorCorrection + ConfigManager.calibrationAMA;
                levelAdjustment[1] = beat2 + mirrorCorrection + ConfigManager.calibrationAMB;

                // Measure the amplitude noise trace
                double[][] measData = null;

                APAxes axes = new APAxes("Frequency", "Amplitude Noise", Hz, dBc_p_Hz, LOG, LIN, null, null);

                // Half of each peak average is passed as the per-channel level for the plot.
                PlotInfo pi = new PlotInfo(ABSOLUTE_PHASENOISE, 0.0, 0.0, ConfigManager.beatPower,
                        ConnectionManager.getCurrentGain(),
                        cfg.nAver, cfg.nCorr, axes, peak1 / 2.0, peak2 / 2.0,
                        NaN, NaN, false, 0, 0);
                // Board B is read only in cross-correlation mode.
                measData = readFFTSamples(cfg.phn.xCorr() ? Board.BOTH : Board.A, false, pi);

                if(checkStopMeasurement(baseProcess)) return;

                ConfigManager.setTrace(measData, null, false, pi, dBcpHzTrace,spurList);

            }
        }
        catch (IOException e){
            // a device error ends the measurement below like a finished run
        } finally {

            // Reset the UI
            ThreadManager.addGuiRequest(ENABLE_GUI);
            ConfigManager.setShadowTrace(null, dBc_p_Hz);
        }

        // This runs after a full run and also after an IOException. Both paths report the process
        // done and leave measSuccessful false. Early returns skip this block.
        measSuccessful = false;
        ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis()-startTime);
    }

    /**
     * do the baseband noise measurement
     */
    private void measureBBCal(boolean baseProcess){
        Config config = ConfigManager.getConfig();
        // settings
        ConfigManager.getSelectedPlotConfig().yUnit = ISample.eUnit.dBc_p_Hz;
        ConfigManager.getConfig().spurDetectMaster = false;
        ConfigManager.getConfig().phn.plot.spurUnit = ISample.eUnit.dBc_p_Hz;
        ConfigManager.getSelectedPlotConfig().showSpurs   = false;
        ConfigManager.getConfig().phn.plot.showSpurs = false;
        // Fixes the run at 5 correlations, 1 average, 10 Hz to 50 MHz offsets and a 100 MHz
        // carrier. This matches the FREQ command sent below.
        config.nCorr = 5; config.nAver = 1;
        config.offsetFreqMin = 10; config.offsetFreqMax = 50000000;
        config.frequency =  100.0E6;
        CalibManager.setDefaultMarkers();
        ConfigManager.getConfig().cal.plot.showMarkerList = false;
        // update GUI
        ConfigManager.getConfig().cal.plot.xAutoRange = true;
        ConfigManager.getConfig().cal.plot.yAutoRange = true;
        ConfigManager.refreshGui(Config.GuiUpdate.PLOT);
        ConfigManager.refreshGui(Config.GuiUpdate.ALL);
        boolean xCorr = config.phn.xCorr();
        MeasurementSettings p;
        ConnectionManager.Board board = xCorr ? ConnectionManager.Board.BOTH : ConnectionManager.Board.A;
        double[][][] temp;
        double[][] readData;
        final String xL = "Frequency";
        final String yL = "Voltage Noise Density";
        // sanity check
        if(!ConnectionManager.isConnected()){
            ConfigManager.printMessage(eStat.WARN_CONNECTION, ConnectionManager.Board.NONE);
            return;
        }
        long start = System.currentTimeMillis();
        try{
            // print status
            Log.d("--------------------------------------------------------");
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
            ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
            ConfigManager.setTrace(null, null, false, null, null, null);
            measSuccessful = false; // assume that measurement won't be successful
            // Both phn references are disabled before the baseband path is selected. This assumes
            // references holds at least two entries.
            ConnectionManager.disableReference(ConfigManager.getConfig().phn.references[0]);
            ConnectionManager.disableReference(ConfigManager.getConfig().phn.references[1]);
            ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, 0.0, 0.0, 0.0, 0.0);
            // source frequency
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", 100e6));
            // switch to baseband mode and autorange beat
            ConnectionManager.setPath(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.BB);
            // 20G-family devices are ranged using time-domain peaks. Others have their high-pass
            // turned off and use adjustGain with 2^17 samples.
            if(ConnectionManager.getCurrentDevice().isAPPH20GFamily() ){
                ConnectionManager.setPath(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.BB);
                temp = null;
                int count = 0;
                double[] minmax = new double[]{0.0,0.0};
                // Boards older than ANALOG20G_2A are ranged by hand against sample extremes. Newer
                // boards use adjustGain with 2^12 samples, div 32, on two channels.
                if( ! ConnectionManager.getCurrentDevice().hasAnalogOrNewer(APDevice.AnalogBoard.ANALOG20G_2A) ){
                    ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, "20");
                    do{
                        temp = readTimeSamples((int)Math.pow(2.0,13) , 512, 2);
                        if(checkStopMeasurement(baseProcess))  return;
                        minmax = Helper.getExtremes(temp[0][1],2);
                        Log.i("20dB: minmax %f    %f ", minmax[0], minmax[1]);
                        // The level correction for the 20 dB LNA setting is 17.5 + 7.3 = 24.8. The
                        // 0 dB fallback below uses 4.0, and the adjustGain branches use 0.0.
                        levelAdjustment[0] = 17.5 + 7.3;
                        levelAdjustment[1] = 17.5 + 7.3;
                        count++;
                    }while(count<3 && (Math.abs(minmax[0]) > 0.5 || Math.abs(minmax[1]) > 0.5));
                    if(Math.abs(minmax[0]) > 0.5 || Math.abs(minmax[1]) > 0.5){
                        ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, "0");
                        ConnectionManager.setPath(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.BB);
                        levelAdjustment[0] = 4.0;
                        levelAdjustment[1] = 4.0;
                        temp = readTimeSamples((int)Math.pow(2.0,13) , 512, 2);
                        if (checkStopMeasurement(baseProcess)) return;
                        minmax = Helper.getExtremes(temp[0][1],2);
                        ConfigManager.setTimeTrace(temp[0], new APAxes("Time","Voltage", ISample.eUnit.s, ISample.eUnit.V,  ISample.eScale.LIN, ISample.eScale.LIN, null, null), -1.0, 1.0, 1);
                        Log.d("0dB: minmax %f    %f ", minmax[0], minmax[1]);
                    }
                }else{
                    p = new MeasurementSettings((int) Math.pow(2.0, 12.0), 32,2);
                    adjustGain(board, p);
                    levelAdjustment[0] = 0.0;
                    levelAdjustment[1] = 0.0;
                    Log.d("Gain corr: %.0f",ConnectionManager.getCurrentGain());
                }
                // minmax stays {0,0} in the adjustGain branch, so this limit can only fail after
                // the 20 dB or 0 dB reads. A 0.78 V extreme is treated as a failed LNA adjustment,
                // and the method returns before any gain stage is measured.
                if (Math.abs(minmax[0]) > 0.78 || Math.abs(minmax[1]) > 0.78){
                    ConfigManager.printMessage(eStat.ERR_ADJUST_LNA, ConnectionManager.Board.BOTH);
                    return;
                }else{
                    levelAdjust = true;
                    ConfigManager.printMessage(eStat.DONE_ADJUST_LNA, ConnectionManager.Board.BOTH, System.currentTimeMillis() - start);
                }
                temp = readTimeSamples((int)Math.pow(2.0,12) , 1, 2);
                if (checkStopMeasurement(baseProcess)) return;
                // plot it
                ConfigManager.setTimeTrace(temp[0], new APAxes("Time","Voltage", ISample.eUnit.s, ISample.eUnit.V,  ISample.eScale.LIN, ISample.eScale.LIN, null, null), -1.0, 1.0, 1);
                if(xCorr){
                    ConfigManager.setTimeTrace(temp[1], new APAxes("Time","Voltage", ISample.eUnit.s, ISample.eUnit.V,  ISample.eScale.LIN, ISample.eScale.LIN, null, null), -1.0, 1.0, 2);
                }
            }else{
                ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.HIGHPASS, "0");
                levelAdjustment[0] = 0.0;
                levelAdjustment[1] = 0.0;
                p = new MeasurementSettings((int) Math.pow(2.0, 17.0), 2,2);
                adjustGain(board, p);
            }
            if (checkStopMeasurement(baseProcess)) return;
            levelAdjust = true;
            // fake the beat power and frequency and use NaN for the loop gain and open loop bandwidth
            APAxes axes = new APAxes(xL, yL, ISample.eUnit.Hz, ISample.eUnit.dBV_p_Hz, ISample.eScale.LOG, ISample.eScale.LOG, null, null);
            // The PlotInfo is created once and reused for every trace. Only its name changes per
            // gain and path, e.g. "bbcal20dB_" followed by the path string.
            PlotInfo pi = new  PlotInfo(PlotDataset.PlotMeasurementType.BASEBAND, 0.0,0.0,ConfigManager.beatPower,ConnectionManager.getCurrentGain(),1,config.nCorr, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, false, 0.0, 0.0);
            // A non-continuous run makes exactly one pass. In continuous mode the full gain and
            // path sweep repeats until the flag is cleared.
            do {
                double[] pathList = CalibManager.getPathsFromMode();
                double[] gainList = CalibManager.getGainStagesFromMode();
                for (int gainCounter = 0; gainCounter < gainList.length; ++gainCounter) {
                    // useGain is a shared static that setCalibrationParameters and the LNA_GAIN
                    // command both read. It must be set before either is called in this iteration.
                    CalibManager.useGain = gainList[gainCounter];
                    readData = null;
                    for (int i = 0; i < pathList.length; i++) {
                        // Path 0.0 is skipped entirely for gain stages above 12 dB, so no
                        // calibration trace is produced for that combination.
                        if (pathList[i] == 0.0 && gainList[gainCounter] > 12.0) {
                            continue;
                        }
                        // A fresh FFT read is taken only for paths at or below 0.0, or for any
                        // path at gain 20 dB and above. Other paths reuse readData from the last
                        // read in this gain stage, relabelled with their own path and name.
                        if( pathList[i] <= 0.0 || gainList[gainCounter] >= 20.0 ){
                            Log.d("INTERNAL: using gain stage %d: %.0fdB, path %.0f", gainCounter, gainList[gainCounter], pathList[i]);
                            CalibManager.setCalibrationParameters(
                                    CalibManager.useHighPass,
                                    CalibManager.useGain,
                                    pathList[i]
                            );
                            // set gain
                            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, String.format("%.0f",CalibManager.useGain));
                            // set path
                            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.SELECT_FPGA_FILTER, CalibManager.getPathStr(pathList[i]));
                            pi.name = String.format("%s%.0fdB_%s","bbcal",CalibManager.useGain,CalibManager.getPathStr(pathList[i]));
                            // read BB
                            if (checkStopMeasurement(baseProcess)) return;
                            readData = readFFTSamples(config.phn.xCorr() ? ConnectionManager.Board.BOTH : ConnectionManager.Board.A,  true, pi);
                            if (checkStopMeasurement(baseProcess)) return;
                            // set trace
                            ConfigManager.setTrace(readData, null, false, pi, dBcpHzTrace, spurList);
                            ConfigManager.importTraceToPlots();
                        }
                        // reuse the data read last in this gain stage, if any
                        else{
                            Log.d("INTERNAL: adding  gain stage %d: %.0fdB, path %.0f", gainCounter, gainList[gainCounter], pathList[i]);
                            CalibManager.setCalibrationParameters(
                                    CalibManager.useHighPass,
                                    CalibManager.useGain,
                                    pathList[i]
                            );
                            pi.name = String.format("%s%.0fdB_%s","bbcal",CalibManager.useGain,CalibManager.getPathStr(pathList[i]));
                            // set trace
                            ConfigManager.setTrace(readData, null, false, pi, dBcpHzTrace, spurList);
                            ConfigManager.importTraceToPlots();
                        }
                    }
                }
                // done
            } while(ConfigManager.continuousMeasurement);
        }
        /* catch exceptions */
        catch(IOException e){
            Log.exception(e);
        }
        finally{
            // The finally block runs on every exit, including the early returns on stop or LNA
            // error. A calibration file and PNG are therefore generated even after a partial
            // sweep, unless this is a certificate measurement.
            ThreadManager.sleepMs(3000);
            if(!CalibManager.isCertificateMeasurement()){
                // generate calibration file
                CalibManager.generateGainCalibration();
                ConfigManager.savePlotToPNG(FileManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(),"gainCalibration.png"), PlotPanel.AspectRatio.ORIGINAL);
            }
            // These commands leave both boards in OPEN mode with 0 dB LNA gain and 7.0 V tune on
            // every exit path.
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.MODE, "OPEN");
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.0));
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.VTUNE, String.format("%.1f", 7.0));
            Log.d("--------------------------------------------------------");
            // make sure to enable GUI also in case of an exception
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
            ConfigManager.setShadowTrace(null, ISample.eUnit.dBc_p_Hz);
        } // finally
        // This line is reached only when no exception escapes. Returns inside the try skip it,
        // even though finally has run, so measSuccessful stays false for them.
        measSuccessful = true;
        ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, System.currentTimeMillis() - start);
    } // measure BB

    /**
     * sets the references for the selected gain measurement mode
     */
    private void setupGuiForMeasurement(){
        ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
        Config config = ConfigManager.getConfig();
        APDevice dev = ConnectionManager.getCurrentDevice();
        /* set reference */
        switch (CalibManager.gainMeasurementMode) {
            case INTERNAL:
                config.phn.references = new Reference[]{
                        new Reference(dev.getAvailableInternalSource(), ConnectionManager.Board.A),
                        new Reference(dev.getAvailableInternalSource(), ConnectionManager.Board.B),
                };
                break;
            case TUNE2TRACK:
                config.phn.references = new Reference[]{
                        new Reference(Reference.Ref.EXTERNAL, ConnectionManager.Board.A),
                        new Reference(Reference.Ref.EXTERNAL, ConnectionManager.Board.B),
                };
                // TUNE2TRACK sets both boards to an external reference with sensitivity 300.0 and
                // a tune range of 0 to 5 V.
                config.phn.setSens(ConnectionManager.Board.A, 300.0);
                config.phn.setSens(ConnectionManager.Board.B, 300.0);
                config.phn.refB_extvTuneMin = config.phn.refA_extvTuneMin = 0.0;
                config.phn.refB_extvTuneMax = config.phn.refA_extvTuneMax = 5.0;
                break;
            default:
            case EXTERNAL:
                break;
        }
        /* update the GUI */
        ConfigManager.refreshGui(Config.GuiUpdate.ALL);
    }
    /**
     * this method snaps the frequency to the coarsest round value (1 MHz down to 10 kHz)
     * that lies within the allowed tuning difference
     * @return snapped frequency
     */
    private double snaptofreq(){
        Config config = ConfigManager.getConfig();
        double prescaler = ConnectionManager.getPrescaler();
        double freq = config.frequency;
        /* do not snap low frequencies */
        boolean success = (freq < 50e6 && ConnectionManager.getCurrentDevice().hasAPPHISSource());
        /* sens */
        double sens0 = config.phn.getSens(ConnectionManager.Board.A)*prescaler;
        Log.i("snaptofreq: snap frequency="+config.frequency+" sens="+sens0);
        int roundto = 1000000; /* start with 1MHz */
        // Tries 1 MHz, 100 kHz and 10 kHz steps. The loop stops at roundto 1000 because 10 kHz
        // divided by 10 fails the > 1000 test, so a 1 kHz step is never tried.
        while(!success && roundto > 1000){
            double nextSnapFreq = Math.round(freq/roundto)*roundto;
            /* allow a difference of up to the tuning range times sensitivity divided by 3.5 */
            if (Math.abs(nextSnapFreq - freq) < (config.phn.getvTuneMin(ConnectionManager.Board.A)+config.phn.getvTuneMax(ConnectionManager.Board.A))/3.5 * sens0) {
                freq            = nextSnapFreq;
                success         = true;
            }
            /* try next freq step */
            roundto/=10;
        }
        // The result is also published to SpurDetector, including when no snap happened.
        SpurDetector.setFrequency = freq;
        return freq;
    }
    /**
     * this method returns the appropriate input attenuation,
     * the first one at which the beat power drops by more than 1dB
     */
    private double adjustInputAttenuation(ConnectionManager.Board board, MeasurementSettings minimal, boolean plot) throws IOException{
        // start with 0dB
        Log.i(" adjustInputAttenuation:");
        ConnectionManager.sendCommand(board, ConnectionManager.Cmd.IN_ATT, "0.0");
        // Converts half the amplitude to a power in dB: 10*log10((0.5*A)^2*10). For example, A =
        // 1.0 gives 10*log10(2.5), about 4.0.
        double noAttBeat = 10.0*Math.log10(Math.pow(0.5*getAmpA(minimal.N, minimal.div, plot),2)*10.0);
        // A return of -1.0 means the user stopped the measurement, not an attenuation value.
        if(checkStopMeasurement(false)) return -1.0;
        // check whether we can skip it
        if(noAttBeat < -10.0) {
            Log.i(" adjustInputAttenuation: -> use %.1fdB", 0.0);
            return 0.0;
        }
        // increase attenuation until difference in beat power exceeds 1.0dB
        double newAtt = 0.0;
        // Steps 1 to 9 dB. If no step drops the beat by more than 1 dB, the loop exits with newAtt
        // = 10.0, outside the tested range, and that value is sent.
        for(newAtt = 1.0; newAtt < 10.0; newAtt+=1.0){
            ConnectionManager.sendCommand(board, ConnectionManager.Cmd.IN_ATT, String.format("%.1f",newAtt));
            double fullAttBeat = 10.0*Math.log10(Math.pow(0.5*getAmpA(minimal.N, minimal.div, plot),2)*10.0);
            if(checkStopMeasurement(false)) return -1.0;
            Log.i(" adjustInputAttenuation: -> 0dB: %.1fdBm    xdB: %.1fdBm", noAttBeat, fullAttBeat);
            if(noAttBeat - fullAttBeat > 1.0) break;
        }
        // set result
        if(checkStopMeasurement(false)) return -1.0;
        ConnectionManager.sendCommand(board, ConnectionManager.Cmd.IN_ATT, String.format("%.1f",newAtt));
        Log.i(" adjustInputAttenuation: -> use %.1fdB", newAtt);
        return newAtt;
    }
    /**
     * reads time samples and plots them, optionally low pass filtered
     */
    private void plotBeat(int samples, int div, int ch, boolean filter) {
        /* convert samples to measurement time */
        MeasurementSettings set = new MeasurementSettings();
        set.set(samples, div, ch);
        double tmax = set.getMeasurementTimeS();
        Log.i("PlotBeat N=" + samples + " div=" + div + " time=" + tmax);
        /* sample axes */
        timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, tmax), null);
        /* get time traces */
        double[][][] temp = readTimeSamples(samples, div, ch);
        if (checkStopMeasurement(false)) return; // stop if user desires it
        /* apply lowpass */
        if (filter) {
            temp[0][1] = Helper.lowPass10Percent(temp[0][1]);
            // Channel B is filtered and plotted only when ch is 2. Otherwise trace 2 is cleared.
            if (ch == 2) temp[1][1] = Helper.lowPass10Percent(temp[1][1]);
        }
        /* plot */
        ConfigManager.setTimeTrace(temp[0], timeAxis, -1.0, 1.0, 1);
        if (ch == 2) ConfigManager.setTimeTrace(temp[1], timeAxis, -1.0, 1.0, 2);
        else        ConfigManager.setTimeTrace(null, timeAxis, -1.0, 1.0, 2);
    } // end plotBeat

    /**
     * plots samples on the time domain plots
     */
    private void plot_timedomain(double[][][] temp, int samples, int div, int channels, double maxtime) {
        // Falls back to 15 ms for the axis range when maxtime is not positive. The samples and div
        // arguments are not used.
        double tmax = maxtime > 0.0 ? maxtime : 0.015;
        /* plot sample A */
        timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, tmax), null);
        ConfigManager.setTimeTrace(temp[0], timeAxis, -1.0, 1.0, 1);
        /* plot sample B */
        if (channels > 1) {
            ConfigManager.setTimeTrace(temp[1], timeAxis, -1.0, 1.0, 2);
        } else {
            ConfigManager.setTimeTrace(null, new APAxes("Time", "Voltage",  ISample.eUnit.s, ISample.eUnit.V,  ISample.eScale.LIN, ISample.eScale.LIN, null, null), -1.0, 1.0, 2);
        }
    }
	
	private double[] readFreq_NOGAIN(ConnectionManager.Board board, int samples, int div, boolean plot, boolean filter) {
		// Slots are A peak-to-peak, A frequency, B peak-to-peak, B frequency and period count; -1
		// marks a value that was not measured.
		double[] outData = new double[] { -1.0, -1.0, -1.0, -1.0, -1.0 };
		
		int bSamples = samples;
		
		int nChan = 1;
		if (board.contains(Board.B))
			nChan = 2;
		
		// With both channels, div is raised from 1 to at least 2 before reading.
		if (nChan==2 && div==1)
			div = 2;
		
		double[][][] temp = readTimeSamples(bSamples, div, nChan);
		MeasurementSettings set = new MeasurementSettings();
		set.set(samples, div, nChan);
		
		if (checkStopMeasurement(false))
			return outData;
		
		try {
			if (filter) {
				temp[0][1] = Helper.lowPass10Percent(temp[0][1]);
				if (nChan==2)
					temp[1][1] = Helper.lowPass10Percent(temp[1][1]);
			}
		} catch (Exception e) {}
		
		double[][] beatDataA = null;
		if (board.contains(Board.A)) {
			beatDataA = temp[0];
		}
		double[][] beatDataB = null;
		if (board.contains(Board.B)) {
			beatDataB = temp[1];
		}
		
		double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		
		if (board.contains(Board.A)) {
			
			double[] extA = Helper.getExtremes(beatDataA[1], 1);
			int[] zIndA = Helper.findAllZeroCrossings_hyst(beatDataA[1], 1, extA[1]+(extA[0]-extA[1])*0.2, extA[0]-(extA[0]-extA[1])*0.2);
			double nPeriodA = (zIndA.length-1)/2.0;
			if (nPeriodA >= 1) {
				int ind=0;
				double dpA = ( zIndA[zIndA.length-1] - zIndA[0] ) / nPeriodA;
				double th = (extA[0]-extA[1])*0.25;
				// Holds at most 1000 edge indices; the loop stops at ind 999 so m[ind] stays in
				// bounds.
				int m[] = new int[1000];
				int sign = 0; int i = 0;
				for (i = 0; i<beatDataA[1].length; i++) {
					if (beatDataA[1][i] < th) {
						m[0] = i;
						sign = -1;
						break; }
					else if (beatDataA[1][i] > th) {
						m[0] = i;
						sign = 1;
						break; }		
				}
				for (i = i; i<beatDataA[1].length && ind<999; i++) {
					// A new edge counts only when more than a quarter of the estimated period dpA
					// has passed since the last one, which suppresses repeated crossings from
					// noise near the threshold.
					if (sign==1 && beatDataA[1][i] < th && i-m[ind]>dpA/4.0) {
						ind++;
						m[ind] = i;
						sign = -1; }
					if (sign==-1 && beatDataA[1][i] > th && i-m[ind]>dpA/4.0) {
						ind++;
						m[ind] = i;
						sign = 1; }
				}
				// Rounds the edge count down to an even number, so m[0] and m[ind] share the same
				// crossing direction and ind/2 whole periods lie between them. Example: ind=7
				// becomes 6, giving three periods.
				ind = 2 * (int)(0.5*ind);
				outData[0] = extA[0]-extA[1];
				outData[1] = 1 / ((dpA-1.0)*ds);
				outData[4] = nPeriodA;
				if (ind>0)
					outData[1] = 1 / ds * ind / 2.0 / (m[ind]-m[0]);
			}
		}
		
		if (board.contains(Board.B)) {
			
			double[] extB = Helper.getExtremes(beatDataB[1], 1);
			int[] zIndB = Helper.findAllZeroCrossings_hyst(beatDataB[1], 1, extB[1]+(extB[0]-extB[1])*0.25, extB[0]-(extB[0]-extB[1])*0.25);
			double nPeriodB = (zIndB.length-1)/2.0;
			if (nPeriodB >= 1) {
				double dpB = ( zIndB[zIndB.length-1] - zIndB[0] ) / nPeriodB;
				double th = (extB[0]-extB[1])*0.25;
				int ind=0;
				int m[] = new int[1000];
				int sign = 0; int i = 0;
				for (i = 0; i<beatDataB[1].length; i++) {
					if (beatDataB[1][i] < th) {
						m[0] = i;
						sign = -1;
						break; }
					else if (beatDataB[1][i] > th) {
						m[0] = i;
						sign = 1;
						break; }		
				}
				for (i = i; i<beatDataB[1].length && ind<999; i++) {
					if (sign==1 && beatDataB[1][i] < th && i-m[ind]>dpB/4.0) {
						ind++;
						m[ind] = i;
						sign = -1; }
					if (sign==-1 && beatDataB[1][i] > th && i-m[ind]>dpB/4.0) {
						ind++;
						m[ind] = i;
						sign = 1; }
				}
				ind = 2 * (int)(0.5*ind);
				outData[2] = extB[0]-extB[1];
				outData[3] = 1 / ((dpB-1.0)*ds);
				outData[4] = nPeriodB;
				if (ind>0)
					outData[3] = 1 / ds * ind / 2.0 / (m[ind]-m[0]);
			}
		}
				
		// For board B alone, the B results are copied into the A slots so callers can read slots 0
		// and 1 whatever the board.
		if (board==Board.B) {
			outData[0] = outData[2];
			outData[1] = outData[3];
		}
		
		plot_timedomain(temp, samples, div, nChan, set.getMeasurementTimeS());
		return outData;
	}
	
	/**
	 * Skips first past samples below offset+hystNeg, then past samples above offset-hystPos, so it
	 * returns the first index after a full high-to-low transition. Returns array.length when no
	 * such edge remains.
	 */
	private int nextFallingEdge(double[] array, int currentIndex, double offset, double hystNeg, double hystPos) {
		int currInd = currentIndex;
		while (currInd < array.length && array[currInd]-offset-hystNeg<0)
			currInd++;
		while (currInd < array.length && array[currInd]-offset+hystPos>0)
			currInd++;
		return currInd;
	}
	

	
	/* 
	 * Measures the peak to peak amplitude of the signal on channel A
	 */
	private double getAmpA(int samples, int div, boolean plot) {
				
		int bSamples = samples;
		
		double[][][] temp = readTimeSamples(bSamples, div, 1);
		if (checkStopMeasurement(false))
			return -1.0;
		
		if (plot) {
			// Plot A
			double tmax = samples*div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
			Log.i("getAmpA N="+samples+" div="+div+" time="+tmax);
			timeAxis = new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, new Range(0, tmax), null);
			plot_timedomain(temp, samples, div, 1, tmax);
		}		
				
		double[][] beatDataA = temp[0];

		double[] minmax = Helper.getExtremes(beatDataA[1], 2);
		
		return minmax[0] - minmax[1];
	}
	
	/* 
	 * Measures the beat in trigger-less mode by counting the falling edges in the time-domain
	 * The samples are optionally filtered with a 10% lowpass
	 */
	private double getBeatA(int samples, int div, boolean plot, boolean filter) {
		
		// The second channel is read only when plotting with cross-correlation enabled.
		int ch = plot && ConfigManager.getConfig().phn.xCorr() ? 2 : 1;
				
		double[][][] temp = readTimeSamples(samples, div, ch);
		if (checkStopMeasurement(false))
			return -1;
		
		if (filter) {
			temp[0][1] = Helper.lowPass10Percent(temp[0][1]);
			if (ch==2)
				temp[1][1] = Helper.lowPass10Percent(temp[1][1]);
		}
		
		if (plot) {
			// Plot AB
			if (plot) {
				double tmax = samples*div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
				timeAxis = new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, new Range(0, tmax), null);
				ConfigManager.setTimeTrace(temp[0], timeAxis, -1, 1, 1);
				if (ch==2)
					ConfigManager.setTimeTrace(temp[1], timeAxis, -1, 1, 2);
				else
					ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2);
			}
		}
				
		double[][] beatDataA = temp[0];
		double[] minmax = Helper.getExtremes(beatDataA[1], 2);
		
		// A peak-to-peak swing below 20 mV is treated as no signal.
		if (minmax[0] - minmax[1] < 20e-3) {
			return -1;
		}
		
		double mean = (minmax[0]+minmax[1])/2.0;
		double hystNeg = (minmax[0]-minmax[1])*0.2;
		double hystPos = (minmax[0]-minmax[1])*0.2;
		
		// Find first falling edge
		int i = nextFallingEdge(beatDataA[1], 0, mean, hystNeg, hystPos);
		int start = i;
		int stop = 0;
		
		int i1 = -1;
		int i2 = i;
		int periodCount = 0;
		
		while (i<beatDataA[1].length) {
			i = nextFallingEdge(beatDataA[1], i, mean, hystNeg, hystPos);
			if (i<beatDataA[1].length) {
				if (periodCount>3) {
					// After the first four periods, a period shorter than 0.7 or longer than 1.4
					// times the previous one ends the count, so only a run of regular edges sets
					// the frequency. Example: previous period 100 samples, next 150 gives ratio
					// 1.5 and stops the loop.
					if ((double)(i-i2)/(i2-i1) < 0.7 || (double)(i-i2)/(i2-i1) > 1.4) {
						break;
					}
				}
				stop = i;
				periodCount++;
				i1 = i2;
				i2 = i;
			}
		}
		
		if (periodCount >=1) {		
			// Average period in samples over all counted edges from the first falling edge.
			// Example: edges at 10 and 410 with 4 periods give 100 samples per period.
			double dpA = (double)(stop-start)/periodCount;
			double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
			return 1 / (dpA*ds);			
		}
		
		return -1;
	}
	
	/*
	 * Estimate the frequency of A in trigger-less mode
	 */
	private double countFrequency(int samples, int div, boolean plot, double percentHyst) {
		double[][][] temp = readTimeSamples(samples, div, 1);
		if (checkStopMeasurement(false))
			return -1;
		
		double[][] beatDataA = temp[0];
		
		double mean = Helper.getMean(beatDataA[1]);
		double[] minmax = Helper.getExtremes(beatDataA[1], 2);
		
		double hystNeg = (minmax[0]-minmax[1])*0.2;
		double hystPos = (minmax[0]-minmax[1])*percentHyst;
		
		// The midpoint of the extremes replaces the arithmetic mean as the edge threshold.
		mean = (minmax[0]+minmax[1])/2.0;
		
		
		int i = nextFallingEdge(beatDataA[1], 0, mean, hystNeg, hystPos);
		int start = i;
		int stop = 0;
		
		int i1 = -1;
		int i2 = i;
		int periodCount = 0;
		
		while (i<beatDataA[1].length) {
			i = nextFallingEdge(beatDataA[1], i, mean, hystNeg, hystPos);
			if (i<beatDataA[1].length) {
				// An irregular period resets the count while at most three periods have been seen,
				// so a noisy start is discarded; once more than three periods are counted, an
				// irregular one ends the search instead.
				if ((double)(i-i2)/(i2-i1) < 0.7 || (double)(i-i2)/(i2-i1) > 1.4) {
					if (periodCount>3)
						break;
					periodCount=0;
				}
				stop = i;
				periodCount++;
				i1 = i2;
				i2 = i;
			}
		}
		
		if (plot) {
			ConfigManager.setTimeTrace(
					beatDataA, 
					new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), 
					0, 0, 1);
		}
		
		if (plot) {
			ConfigManager.setTimeTrace(
					new double[][] {{beatDataA[0][0],beatDataA[0][beatDataA[0].length-1] }, {mean, mean}},
					new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), 
					0, 0, 2);
		}
	
		if (periodCount >=1) {		
			double dpA = (double)(stop-start)/periodCount;
			// The sample spacing is scaled by 1.000125 before the frequency is computed, so the
			// result comes out about 0.0125 percent lower than with the plain base sampling rate.
			double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate() * 1.000125;
			
			return 1/(dpA*ds);	
		}

		return -1;
	}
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

    /**
     * Sweeps the tune voltage of the given board over four points, measures the beat at each, and
     * derives the tuning sensitivity in Hz/V. Returns 0 when not connected, when no beat is found,
     * on a non-finite result, or when the reference does not overlap the tuning range.
     */
    private double findQuickSensitivity(Board board, MeasurementSettings set, int Nsteps) throws IOException {
        if (!ConnectionManager.isConnected()) {
            return 0;
        }
        // Clear the stored time traces for both channels (masks 0x1 and 0x2) so no earlier trace
        // remains while the sensitivity is being detected.
        ConfigManager.setTimeTrace(null, null, 0, 0, 0x1);
        ConfigManager.setTimeTrace(null, null, 0, 0, 0x2);

        Config config = ConfigManager.getConfig();
        double outSens = 0;
        double vTuneMin = config.phn.getvTuneMin(Board.A);
        double vTuneMax = config.phn.getvTuneMax(Board.A);

        if (board == Board.B) {
            vTuneMin = config.phn.getvTuneMin(Board.B);
            vTuneMax = config.phn.getvTuneMax(Board.B);
        }

        ConfigManager.updateFromGui(GuiUpdate.FREQUENCY);
        JDialog diag = APDialogFactory.showIndefiniteProgressDialog(Gui.gui, "Detect tuning sensitivity.");

        try {
            initializeDevice(board);
            ConnectionManager.setPath(board, Cmd.PN);
            ConnectionManager.sendCommand(Board.A, Cmd.MODE, "OPEN");
            ConnectionManager.sendCommand(Board.B, Cmd.MODE, "OPEN");
            ConnectionManager.sendCommand(Board.BOTH, Cmd.IN_ATT, "0");
            ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, "0");

            // Four tune points: the two outer ends and 10 % and 90 % of vTuneMax. The outer points
            // (index 0 and 3) must show a beat or the sweep stops early.
            double[] vx = {vTuneMin, 0.1 * vTuneMax, 0.9 * vTuneMax, vTuneMax};
            double[] f = {-1, -1, -1, -1};
            Log.i("Find Sensitivity: V = %s V for f=%.1f HZ", Arrays.toString(vx), config.frequency);

            // The smallest divider is 4 on the 20G family and 8 otherwise. The upper limit is 2048
            // times that, e.g. 8 * 2048 = 16384.
            int minDiv = ConnectionManager.getCurrentDevice().isAPPH20GFamily() ? 4 : 8;
            int minN = 256;
            int samples = 256;
            int maxDiv = minDiv * 2048;
            int maxN = 16384;

            // Below 31 MHz on the 20G family the divider may only go from 8 to 32, and the sample
            // count may rise to 2^20 instead of 2^14.
            if (config.frequency < 31e6 && ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
                minDiv = 8;
                maxN = 1048576;
                maxDiv = minDiv * 4;
            }

            int div = minDiv;
            double inFreq[] = null;

            ConfigManager.printMessage(eStat.START_DETECT_REF_SENS, board);
            for (int i = 0; i < 4; i++) {
                ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", vx[i]));
                Log.i("--> Measure at %.1fV  with div=%d and N=%d", vx[i], div, samples);
                // At the third point the search starts again from the smallest divider and sample
                // count. The log line above still shows the values carried over from the previous
                // point.
                if (i == 2) {
                    samples = 256;
                    div = minDiv;
                }

                //--------------------------------------------------

                // raise the divider first, then the number of samples, until a usable beat is seen
                while (true) {
                    inFreq = readFreq_NOGAIN(board, samples, div, true, (config.frequency < 31e6));

                    if (checkStopMeasurement(false)) {
                        // A stop request returns the value found so far; the finally block below
                        // still restores the gain and tune voltage.
                        return outSens;
                    }
                    sleepMs(1000);
                    Log.i("  | check {N=2^%d,div=%d,ch=%s} -> beat=%.1fHz, amp=%.2fV with %.1f periods", Helper.log2(samples), div, board, inFreq[1], inFreq[0], inFreq[4]);

                    // A reading is accepted at amplitude >= 0.05 V, a positive beat and at least 4
                    // periods in the window (indices 0, 1 and 4 as logged above).
                    if (inFreq[0] >= 0.05 && inFreq[1] > 0 && inFreq[4] >= 4) {
                        break;
                    }
                    // Raise the divider first. The sample count doubles only once the divider is
                    // at maxDiv, and the search stops at maxN even if no beat was seen.
                    if (div < maxDiv) {
                        div *= 2;
                        continue;
                    }
                    if (samples >= maxN) {
                        break;
                    }
                    samples *= 2;
                }

                //--------------------------------------------------
                f[i] = inFreq[1];

                // A missing beat at an outer point ends the sweep. Any points not yet measured
                // keep -1 and are excluded by the > 0 checks below.
                if ((i == 0 || i == 3) && f[i] <= 0) {
                    break;
                }
                if (f[i] > 0) {
                    Log.i("    -> measureable beat with {N=2^%d,div=%d,ch=%s}", Helper.log2(samples), div, board);
                } else {
                    Log.i("    -> no beat found");
                }
            }

            diag.setVisible(false);
            diag.dispose();

            Log.i("  %s V -> %s Hz", Arrays.toString(vx), Arrays.toString(f));
            // If the 10 % point gives a beat more than 1 % above the lowest-voltage point, the
            // beat is not moving the expected way, so the reference is reported too high and 0 is
            // returned.
            if (f[1] > (1.01 * f[0])) {
                double ranger = f[3] - f[0];

                ConfigManager.printMessage(eStat.ERR_DETECT_REF_SENS, board, ranger / vTuneMax, ranger / vTuneMax, f[0] / ranger * vTuneMax);
                JOptionPane.showMessageDialog(Gui.gui, "Reference frequency too HIGH. " + " Max Beat = " + f[3] + " Hz", "Frequency not overlapping.", JOptionPane.WARNING_MESSAGE);
                return (outSens);
            }
            // The same check at the top end: if the 90 % point is more than 1 % above the
            // maximum-voltage beat, the reference is reported too low.
            if (f[2] > (1.01) * f[3]) {
                double ranger = f[3] - f[0];

                ConfigManager.printMessage(eStat.ERR_DETECT_REF_SENS, board, -ranger / vTuneMax, -ranger / vTuneMax, f[0] / ranger * vTuneMax);
                JOptionPane.showMessageDialog(Gui.gui, "Reference frequency too LOW. Max Beat = " + f[0] + " Hz", "Frequency not overlapping.", JOptionPane.WARNING_MESSAGE);
                return (outSens);
            }

            if (f[0] > 0 && f[3] > 0) // sensitivity from the outer voltage points
            {
                // Example: f0 = 200 Hz, f3 = 800 Hz over 0..10 V gives (800 + 200) / 10 = 100
                // Hz/V.
                outSens = (f[3] + f[0]) / (vx[3] - vx[0]);
            }

            if (f[2] > 0 && f[1] > 0) // sensitivity from the inner voltage points, averaged if both exist
            {
                // When both point pairs gave a beat, the two estimates are averaged.
                if (outSens > 0) {
                    outSens = 0.5 * (outSens + (f[2] + f[1]) / (vx[2] - vx[1]));
                } else {
                    outSens = (f[2] + f[1]) / (vx[2] - vx[1]);
                }
            }

            Log.i("sens = %.1f Hz/V  expV= %.1f V ", outSens, f[0] / (f[3] + f[0]) * vTuneMax);
            ConfigManager.printMessage(eStat.DONE_DETECT_REF_SENS, board, outSens, outSens, f[0] / (f[3] + f[0]) * vTuneMax);

            ConfigManager.updateFromGui(GuiUpdate.REF_SELECTION);

            // A board value covering both channels stores the same sensitivity on A and on B.
            if (board.contains(Board.A)) {
                config.phn.setSens(Board.A, outSens);
            }

            if (board.contains(Board.B)) {
                config.phn.setSens(Board.B, outSens);
            }

            ConfigManager.refreshGui(GuiUpdate.REF_SENSITIVITY);

        } finally {
            // This runs on every exit, including the stop return and exceptions. It sets the LNA
            // gain back to 0 and parks the tune voltage at half the span.
            ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, String.format("%.1f", 0.0));
            ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", (vTuneMax - vTuneMin) * 0.5));
            if (diag.isVisible()) {
                diag.setVisible(false);
                diag.dispose();
            }
        }

        // A zero voltage span or a -1 entry can produce Inf or NaN. These are mapped to 0, the
        // same value as "no result".
        if (Double.isInfinite(outSens) || Double.isNaN(outSens)) {
            outSens = 0;
        }

        return outSens;
    }

    /**
     * Builds the PLL loop parameters and keeps the capacitor count of the QUAD result. The
     * resistors depend on the oscillator option and the configured frequency.
     */
    private LockParam getLockParameterPLL(LockParam quad, double Kvco, double Kpd, double fnPref) {
        double r1 = LockParam.roundResistance(250);
        double r2 = LockParam.roundResistance(250);
        double r3 = LockParam.roundResistance(250);
        int cN = quad.cN; //fixed cN from QUAD loop

        if (ConnectionManager.getCurrentDevice().hasOCXO()) {
            r1 = LockParam.roundResistance(50000);
            r1 = LockParam.roundResistance(250);
            r2 = LockParam.roundResistance(250);
            r3 = LockParam.roundResistance(250);
            cN = quad.cN; //fixed cN from QUAD loop
            if (ConfigManager.getConfig().frequency < 160e6) {
                r2 = LockParam.roundResistance(500);
            }
            if (ConfigManager.getConfig().frequency < 20.0e6) {
                r2 = LockParam.roundResistance(25000);
            }
        }

        if (ConnectionManager.getCurrentDevice().hasOCXO_15V() || ConnectionManager.getCurrentDevice().hasIS6GSource()) {
            r1 = LockParam.roundResistance(250);
            r2 = LockParam.roundResistance(250);
            r3 = LockParam.roundResistance(250);
            cN = quad.cN; //fixed cN from QUAD loop
            if (ConfigManager.getConfig().frequency < 160e6) {
                r2 = LockParam.roundResistance(500);
            }
            if (ConfigManager.getConfig().frequency < 20.0e6) {
                r2 = LockParam.roundResistance(5000);
            }
        }

        LockParam outParam = new LockParam(r1, r2, r3, cN, 0);

        double Kv = (Kvco) * 2 * Math.PI;
        double Kd = (Kpd) / 2.0;

        double K;
        // gain factor 5 except on analog boards 1E and 1F
        if ((ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG_1E) && (ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG_1F)) {
            K = 5 * Kd * Kv;
        } else {
            K = 1 * Kd * Kv;
        }

        // R1 = K / (wn^2 * C)    in Ohm
        outParam.omega = Math.sqrt(K / (outParam.r1 * outParam.getC())) / (2 * Math.PI);

        return outParam;
    }

    /**
     * Chooses the loop filter for the QUAD loop. It tries capacitor counts from cN downward until
     * R1 and R2 both exceed 999 Ohm.
     */
    private LockParam getLockParameterQuad(double sens, double vPP, double fnPref, double fact) {
        double Gain = 1.0;
        if ((ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1C) || (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1D)) {
            Gain = 5.0;
        }

        double Kvco = (sens) * 2 * Math.PI;
        double Kd = vPP / 2.0;
        double K = Gain * Kd * Kvco;

        double[] c = ConnectionManager.getCurrentDevice().getCArray();
        double[] ZETA = {2, 2, 2, 2};

        double wn = 6.28 * fnPref * Math.sqrt(fact);

        // The natural frequency is capped at Kvco.
        if (wn > Kvco) {
            wn = Kvco;
        }

        int cN = 3; //use only 3 caps
        if ((ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F) && (!ConfigManager.getConfig().phn.autoLoopBW)) {
            cN = 4; //use 4th cap on purpose
        }

        double zeta = 0;
        boolean validFilter = false;
        double r1 = 0;
        double r2 = 0;

        while ((!validFilter) && (cN > 0)) {
            double C = c[cN - 1] / 1;
            zeta = ZETA[cN - 1];

            r1 = K / wn / wn / C;
            r2 = 2.0 * zeta / wn / C;
            // R2 values between 600 and 1000 Ohm are raised to 1 kOhm.
            if ((r2 > 600) && (r2 < 1.0e3)) {
                r2 = 1000.0;
            }
            fact = 1;

            // it may be possible that r1 is larger than 250k here
            // use a larger wn
            while (r1 > 250.0e3) {
                // Each step multiplies fact by 1.2, so wn grows by sqrt(1.2) and R1 shrinks by
                // 1.2, until R1 is at most 250 kOhm.
                fact *= 1.2;
                wn = 6.28 * fnPref * Math.sqrt(fact);
                r1 = K / wn / wn / C;
                r2 = 2.0 * zeta / wn / C;
                if ((r2 > 600) && (r2 < 1.0e3)) {
                    r2 = 1000.0;
                }
            }

            // try new value of r1,r2
            if ((r1 > 999) && (r2 > 999)) { //valid filter found
                // round the two filter resistors to an optimal value
                r1 = LockParam.roundResistance(r1);
                r2 = LockParam.roundResistance(r2);
                validFilter = true;
            } else {
                // Reset wn and try the next smaller capacitor.
                fact = 1.0;
                wn = 6.28 * fnPref * Math.sqrt(fact);
                if (wn > Kvco) {
                    wn = Kvco;
                }
                cN--;
            }
        }

        // If no capacitor gave a valid filter, fall back to one capacitor with the unrounded R1
        // and R2 from the last attempt.
        if (cN == 0) {
            cN = 1;
            Log.w("WARNING: NO FILTER FOUND. Using last LOOP FILTER QUAD sens=" + sens + " fact=" + fact + " fn=" + wn / 6.3 + " C=" + cN + " gain=" + Gain + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + r2 * c[cN - 1] * wn / 2.0);
        }

        Log.i("---> LOOP FILTER QUAD sens=" + sens + " fact=" + fact + " fn=" + wn / 6.3 + " C=" + cN + " gain=" + Gain + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + r2 * c[cN - 1] * wn / 2.0);
        fnPref = wn / 6.28;
        // The third resistor is fixed at 25 kOhm.
        LockParam p = new LockParam(r1, r2, 25.0e3, cN, wn);
        return p;
    }

    /**
     * Chooses the loop filter for the 20G source. It starts with 4 capacitors and uses a series
     * resistance Rfilter of 100 Ohm.
     */
    private LockParam getLockParameter20G(double sens, double vPP, double fnPref, double fact, boolean overwrite) {

        double Kvco = (1.0 * sens) * 2 * Math.PI;
        double Kd = (vPP) / 2.0;
        double K = Kd * Kvco;

        double[] c = ConnectionManager.getCurrentDevice().getCArray();
        Config config = ConfigManager.getConfig();
        double[] ZETA = {1, 1, 1, 1};

        double wn = 0.0;
        double r1 = 0, r2 = 0;
        if (wn > Kvco) {
            wn = Kvco;
        }

        int cN = 4; // use 4 caps for the 20G source
        Rfilter = 100.0;

        if (!overwrite) {
            // Default loop bandwidth: sqrt(Kvco / 10). A manual setting in the config overrides
            // it; in auto mode the result is written back to the config.
            fnPref = Math.sqrt(Kvco / 10.0);
        }

        cN = 4;

        if (!ConfigManager.getConfig().phn.autoLoopBW) {
            fnPref = config.phn.loopBandwidth;
        } else {
            config.phn.loopBandwidth = fnPref;
        }

        // The loop bandwidth is clamped to 0.1 .. 2000 Hz.
        if (fnPref > 2.0e3) {
            fnPref = 2.0e3;
        }

        if (fnPref < 0.1) {
            fnPref = 0.1;
        }

        double zeta = 0;
        boolean validFilter = false;

        wn = 6.28 * fnPref * fact;
        while ((!validFilter) && (cN > 0)) {
            double C = c[cN - 1] / 1;
            zeta = ZETA[cN - 1];
            Log.i("cN=" + cN + " fn=" + fnPref);
            r1 = K / wn / wn / C;
            if (r1 > 100e3) {
                // Scaling wn by sqrt(r1 / 100k) brings R1 to exactly 100 kOhm, e.g. 400 kOhm -> wn
                // * 2 -> 100 kOhm.
                wn = wn * Math.sqrt(r1 / 100e3);
                r1 = K / wn / wn / C;
                r2 = 2.0 * zeta / wn / C;
                // If R2 then exceeds 300 kOhm, wn is raised by that ratio, which lowers R1
                // further.
                if (r2 > 300.0e3) {
                    wn = wn * r2 / 300.0e3;
                    r1 = K / wn / wn / C;
                }
                Log.i("Corr wn:  cN=" + cN + " fn=" + wn / 6.3);
            }
            r2 = 2.0 * zeta / wn / C;
            // R2 values between 150 and 300 Ohm are raised to 300 Ohm.
            if ((r2 > 150) && (r2 < 300.0)) {
                r2 = 300.0;
            }
            fact = 1.0;

            // A filter is valid when R1 exceeds Rfilter + 150 and R2 lies between 250 Ohm and 310
            // kOhm.
            if ((r1 > Rfilter + 150) && (r2 > 250.0) && (r2 < 310.0e3)) {
                Log.i("VALID LOOP FILTER  sens=" + sens + " Kd=" + Kd + " fn=" + wn / 6.3 + " C=" + C + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + r2 * c[cN - 1] * wn / 2.0);
                validFilter = true;
            } else {
                Log.i("NOT VALID LOOP FILTER  sens=" + sens + " Kd=" + Kd + " fn=" + wn / 6.3 + " C=" + C + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + r2 * c[cN - 1] * wn / 2.0);
                fact = 1.0;
                wn = 6.28 * fnPref * fact;
                cN--;
            }
        }

        // Rfilter is subtracted before rounding, so the stored R1 is what is left after the fixed
        // 100 Ohm.
        r1 = LockParam.roundResistance(r1 - Rfilter);
        r2 = LockParam.roundResistance(r2);

        // Without a valid filter, one capacitor is used and R1 is held at least at 250 Ohm.
        if (cN == 0) {
            cN = 1;
            if (r1 < 250) {
                r1 = LockParam.roundResistance(250);
            }
            Log.w("WARNING: NO FILTER FOUND. Using last LOOP FILTER QUAD sens=" + sens + " fact=" + fact + " fn=" + wn / 6.3 + " C=" + cN + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + r2 * c[cN - 1] * wn / 2.0);
        }

        Log.i("---> USE LOOP FILTER  sens=" + sens + " Kd=" + Kd + " fn=" + wn / 6.3 + " C=" + cN + "  und R1=" + r1 + "  und R2=" + r2 + " z=" + r2 * c[cN - 1] * wn / 2.0);
        fnPref = wn / 6.28;
        // The bandwidth actually reached is written back to the config before the GUI update.
        config.phn.loopBandwidth = fnPref;
        ConfigManager.updateFromGui(GuiUpdate.ALL);
        // R3 takes the same value as R1.
        LockParam p = new LockParam(r1, r2, r1, cN, wn);

        return p;
    }

    /**
     * Sets the locked tune voltages and loop zeta/fn for both boards to 0.
     */
    private void resetLoopParameter() {
        lockedVTuneB = 0.0;
        lockedVTuneA = 0.0;
        loopZetaB = 0.0;
        loopZetaA = 0.0;
        loopFnB = 0.0;
        loopFnA = 0.0;
    }
		
		
		
		private boolean performLock_20G(Board board, double pp1, double pp2) throws IOException {
			this.resetLoopParameter();
			boolean boardA = board.contains(Board.A);
			boolean boardB = board.contains(Board.B);
	
			ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
			Config config = ConfigManager.getConfig();
	
			// optimize bandwidth according to beat notes, then lock, then increase bandwidth
			
			double fnPrefA; // bandwidth values
			double fnPrefA_old = 0;
			fnPrefA = 1.0;
			
			// warn if beats are too different
			if (board==Board.BOTH && (pp1/pp2>1.2 || pp1/pp2<.8)) {
				Log.w("ERROR: Beats on Ch2 unequal!!");
			}
			
			LockParam quadA = null;
			LockParam quadB = null;
	
			boolean locked = false, increasedA = false;
			double factA = 1.0, factB = 1.0;
			int trycount = 0;
			
			boolean overwrite = false;
			final int maxtries = 3;
			
			while (!locked && trycount < maxtries) {
				trycount++;
	
				// Calculate values for QUAD mode
				quadA = getLockParameter20G(config.phn.getSens(Board.A), pp1, fnPrefA, factA, overwrite);
								
				if (boardB) {
					// get parameters for channel B				
					// not autodetect, but use fixed fn from A (need same FN for comparison)
					quadB = getLockParameter20G(config.phn.getSens(Board.B), pp2, quadA.omega/(2*Math.PI), 1.0, true);
				} else {
					quadB = quadA;
				}
				
				ConfigManager.printRawMessage(String.format("PLL CH1: "+quadA));
				if (boardB) {
					ConfigManager.printRawMessage(String.format("PLL CH2: " + quadB));
				}
				ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2,
						(quadA.omega / (2 * Math.PI)));
				
				if (checkStopMeasurement(false)) {
					return false;
				}
	
				// if init PLL frequency for A increased and new value is outside realistic boundaries
				if (boardA && increasedA
						&& ((quadA.omega / (2 * Math.PI) <= 0) || (quadA.omega / (2 * Math.PI) > config.phn.getSens(Board.A)))) {
					ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.A);
				}
	
				long start;
	
				// lock in all available boards
				start = System.currentTimeMillis();
				
				ConfigManager.printMessage(eStat.START_LOCK_HELPER, board);
				// now lock with lockHelper and measure time
				if (config.phn.references[0].type.isExternal()&&(ConnectionManager.getCurrentDevice().getAnalogBoard()==AnalogBoard.ANALOG20G_1C)) {
					locked = EXTERNAL_NEW_lockInAPPH20G(board, quadA, quadB, pp1, pp2);
				} else {
					// The last of the three tries is flagged to the lock routine.
					locked = NEW_lockInAPPH20G(board, quadA, quadB, pp1, pp2, (trycount == 3) ? true : false);
				}
				
				ConfigManager.printRawMessage(String.format("--> Time elapsed for lock only: %d",
						(System.currentTimeMillis() - start)));
				if (locked) {
					ConfigManager.printMessage(eStat.DONE_LOCK_HELPER, board, (System.currentTimeMillis() - start));
				}
				
				if (checkStopMeasurement(false)) {
					return false;
				}
	
				// not locked: retry with wider loop bandwidth
				if (!locked) {
						ConfigManager.printMessage(eStat.ERR_LOCK_HELPER, board,
								(System.currentTimeMillis() - start));
						overwrite = true;
						
						// A failed 20G try restarts from 1.25 × the configured loop bandwidth, and
						// the result is doubled if it falls below 6. For example, 4 becomes 5,
						// then 10. The result is capped at 50000.
						fnPrefA = 1.25*config.phn.loopBandwidth;
						if (fnPrefA<6) {
							fnPrefA*=2;
						}
						if (fnPrefA>50000) {
							fnPrefA=50000;
						}
						
						factA = 1.0;
						increasedA = true;
				}
				
				if (checkStopMeasurement(false)) {
					return false;
				}
			}
			
			// After three failed tries the whole measurement is stopped, not just this lock
			// attempt.
			if (!locked && trycount >= maxtries) {
				parent.stopMeasurement();
				ConfigManager.printMessage(eStat.ERR_LOCK_PROCESS, Board.BOTH);
				return false;
			}
			
			// store loop parameters and tuning voltage
			if (boardA) {
				loopFnA = quadA.omega / (2 * Math.PI);
				loopZetaA = quadA.r2 * quadA.getC() * quadA.omega / 2;
				ConnectionManager.sendCommand(Board.A, Cmd.SELECT_ANALOG_BOARD, "A");
				String tune = ConnectionManager.sendQuery(Query.VTUNE, null);
				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneA = Double.parseDouble(tune);
					}
				} catch (NumberFormatException ignore) {
				}
			}	
			if (boardB) {
				loopFnB = quadB.omega / (2 * Math.PI);
				loopZetaB = quadB.r2 * quadB.getC() * quadB.omega / 2;
				ConnectionManager.sendCommand(Board.B, Cmd.SELECT_ANALOG_BOARD, "B");
				String tune = ConnectionManager.sendQuery(Query.VTUNE, null);
				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneB = Double.parseDouble(tune);
					}
				} catch (NumberFormatException ignore) {
				}
			}		
		
			return true;
		}

		private boolean performLock(Board board, double pp1, double pp2) throws IOException {
			this.resetLoopParameter();
			boolean boardA = board.contains(Board.A);
			boolean boardB = board.contains(Board.B);
	
			ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
			Config config = ConfigManager.getConfig();
	
			// initial bandwidth from sensitivity, at least 5, unless set manually
			double fnPrefA = Math.sqrt(config.phn.getSens(Board.A) / 10);
			double fnPrefB = fnPrefA;
			double fnPrefA_old = 0, fnPrefB_old = 0;
			if (fnPrefA < 5) {
				fnPrefA = 5;
			}
			if (fnPrefB < 5) {
				fnPrefB = 5;
			}
			if (!ConfigManager.getConfig().phn.autoLoopBW) {
				fnPrefA = config.phn.loopBandwidth;
				fnPrefB = config.phn.loopBandwidth;
			}
	
			double amp1 = pp1, amp2 = pp2;
			// ANALOG_1F locks with fixed amplitude 2.0 and 20 dB LNA gain. The gain is reset to 0
			// dB only after a successful lock; the early-return paths leave it at 20 dB.
			if (ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F) {
				amp1 = 2.0;
				amp2 = 2.0;
				ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.1f", 20.0));
			}
	
			LockParam pllA = null;
			LockParam pllB = null;
			LockParam quadA = null;
			LockParam quadB = null;
	
			boolean locked = false, increasedA = false, increasedB = false;
			double factA = 1.0, factB = 1.0;
			int trycount = 0;
	
			while (!locked && trycount < 3) {
				trycount++;
	
				// Calculate values for QUAD mode
				if (boardA) {
					quadA = getLockParameterQuad(config.phn.getSens(Board.A), pp1, fnPrefA, factA);
				}
				if (boardB) {
					quadB = getLockParameterQuad(config.phn.getSens(Board.B), pp2, fnPrefB, factB);
				}
				// The loop bandwidth is always taken from quadA, even when only board B is
				// requested. quadA must therefore be set, or this throws a NullPointerException.
				config.phn.loopBandwidth = quadA.omega / (2 * Math.PI);
				ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
	
				// get PLL parameters
				if (boardA) {
					pllA = getLockParameterPLL(quadA, config.phn.getSens(Board.A), pp1, fnPrefA);
				}
				if (boardB) {
					pllB = getLockParameterPLL(quadB, config.phn.getSens(Board.B), pp2, fnPrefB);
				}
				
				if (boardA) {
					ConfigManager.printRawMessage("CALC PLL A: " + pllA.toString(false) + "\n> CALC QUADA: " + quadA);
				}
				if (boardB) {
					ConfigManager.printRawMessage("CALC PLL B: " + pllB.toString(false) + "\n> CALC QUADB: " + quadB);
				}
				ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2,
						(quadA.omega / (2 * Math.PI)));
	
				if (checkStopMeasurement(false)) {
					return freqSearchSuccess_unlocked();
				}
	
				// if bandwidth was increased but new value is outside realistic boundaries
				if (boardA && increasedA
						&& ((quadA.omega / (2 * Math.PI) <= fnPrefA_old) || (quadA.omega / (2 * Math.PI) > config.phn.getSens(Board.A)))) {
					ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.A);
				}
				if (boardB && increasedB
						&& ((quadB.omega / (2 * Math.PI) <= fnPrefB_old) || (quadB.omega / (2 * Math.PI) > config.phn.getSens(Board.B)))) {
					ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.B);
				}
	
				Board prelock = Board.BOTH;
				boolean helperlock = false;
				long start = System.currentTimeMillis();
	
				// pre-lock in PLL mode, on failure try lock helper (ANALOG_1F only)
				prelock = lockInPLL(board, pllA, pllB, quadA, quadB, amp1, amp2);
				if (prelock == Board.NONE) {
					ConfigManager.printMessage(eStat.DONE_LOCK_PLL, board, (System.currentTimeMillis() - start));
				} else {
					ConfigManager.printMessage(eStat.ERR_LOCK_PLL, board);
					if (ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F) {
						ConfigManager.printMessage(eStat.START_LOCK_HELPER, board);
						ConfigManager.printRawMessage(String.format("--> Time elapsed (before starting lock): %d",
								(System.currentTimeMillis() - start)));
						helperlock = lockInHELPER(board, quadA, quadB, amp1, amp2);
						ConfigManager.printRawMessage(String.format("--> Time elapsed (after completing lock): %d",
								(System.currentTimeMillis() - start)));
						if (helperlock) {
							ConfigManager.printMessage(eStat.DONE_LOCK_HELPER, board, (System.currentTimeMillis() - start));
						}
					}
				}
	
				if (checkStopMeasurement(false)) {
					return false;
				}
	
				// final lock in QUAD mode
				start = System.currentTimeMillis();
				Board quadLock = Board.NONE;
				// If the lock helper succeeded, quadLock stays NONE, so the QUAD lock step is
				// skipped and the loop counts as locked.
				if (!helperlock) {
					quadLock = lockInQUAD(board, pllA, pllB, quadA, quadB, amp1, amp2);
				}
				if (quadLock == Board.NONE) {
					locked = true;
					ConfigManager.printMessage(eStat.DONE_LOCK_QUAD, board, (System.currentTimeMillis() - start));
				} else {
					// Any partial failure is widened to BOTH, so the retry below always widens
					// bandwidth on every requested board.
					quadLock = Board.BOTH;
					ConfigManager.printMessage(eStat.ERR_LOCK_QUAD, board);
				}
				Log.i("perform lock: Quadlock failed = " + quadLock + " lock = " + locked);
	
				// not locked: retry with 10% wider bandwidth
				if (quadLock.contains(Board.A) || quadLock.contains(Board.B)) {
					fnPrefA_old = quadA.omega / (2 * Math.PI);
					fnPrefA = 1.1 * quadA.omega / (2 * Math.PI);
					factA = 1.0;
					increasedA = true;
					if (board.contains(Board.B)) {
						fnPrefB_old = quadB.omega / (2 * Math.PI);
						fnPrefB = 1.1 * quadB.omega / (2 * Math.PI);
						factB = 1.0;
						increasedB = true;
					}
				}
	
				if (checkStopMeasurement(false)) {
					return freqSearchSuccess_unlocked();
				}
			}
	
			if (!locked && trycount >= 3) {
				parent.stopMeasurement();
				return false;
			}
			
			ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.1f", 0.0));
	
			// store loop parameters and tuning voltage
			if (boardA) {
				ConfigManager.printRawMessage(String.format("Lock A: " + quadA));
				ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2,
						(quadA.omega / (2 * Math.PI)));
				loopFnA = quadA.omega / (2 * Math.PI);
				loopZetaA = quadA.r2 * quadA.getC() * quadA.omega / 2;
				ConnectionManager.sendCommand(Board.A, Cmd.SELECT_ANALOG_BOARD, "A");
				String tune = ConnectionManager.sendQuery(Query.VTUNE, null);
				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneA = Double.parseDouble(tune);
					}
				} catch (NumberFormatException ignore) {
				}
			}
			if (boardB) {
				ConfigManager.printRawMessage(String.format("Lock B: " + quadB));
				loopFnB = quadB.omega / (2 * Math.PI);
				loopZetaB = quadB.r2 * quadB.getC() * quadB.omega / 2;
				ConnectionManager.sendCommand(Board.B, Cmd.SELECT_ANALOG_BOARD, "B");
				String tune = ConnectionManager.sendQuery(Query.VTUNE, null);
				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneB = Double.parseDouble(tune);
					}
				} catch (NumberFormatException ignore) {
				}
			}
			
			return freqSearchSuccess_locked();
		}


	/**
	 * Wait until the locked loop stops drifting.
	 * 
	 * @param board
	 *            board for locking
	 * @param maxTime_ms
	 *            ms timeout for automated loop bandwidth adjustment
	 * @return true once no drift occurs; false if maxTime_ms exceeded, lock lost
	 *         or measurement aborted
	 */
	private boolean waitUntilNoDrift(Board board, double pp1, double pp2, double maxTime_ms) {
		// A channel counts as settled once successive mean values differ by less than 5 × the
		// value in the second slot returned by Helper.getMeanVar.
		final double sigmaFac = 5.0; // threshold for change sqrt(<(mean(N_t-1)-mean(N_t-2))^2>_t), decides whether
										// still drifting

		boolean boardA = board.contains(Board.A);
		boolean boardB = board.contains(Board.B);
		boolean drifting = true;
		boolean driftingA = true, driftingB = true;
		double[][][] lockData;
		double[] avgA, avgB;
		// Starting at -100 makes the first comparison almost always report drift, so at least two
		// reads are needed before a channel can count as settled.
		double lastValueA = -100, lastValueB = -100;
		long start = System.currentTimeMillis();

		while (drifting && (System.currentTimeMillis() - start < maxTime_ms)) {
			lockData = readTimeSamples(measSettings.N, measSettings.div, measSettings.ch);

			if (checkStopMeasurement(false)) {
				return false;
			}

			// check if lock still ok
			Board unlocked = getUnlockedBoards(board, lockData, pp1, pp2, true);
			// Losing lock ends the wait as a failure immediately, whatever time remains.
			if (unlocked != Board.NONE) {
				// TODO should ALSO recalculate a reasonable bandwidth based on last
				// mean/sigma values
				return false;
			}

			// get mean value.
			avgA = new double[] { 0, 0 };
			avgB = new double[] { 0, 0 };

			if (boardA) {
				avgA = Helper.getMeanVar(lockData[0][1]); // TODO channel index for board
			}
			// Board B's data is only read when a second channel array exists. Otherwise avgB stays
			// {0,0}, and the drift test becomes |0 - last| < 0, which never clears.
			if (boardB && lockData.length > 1) {
				avgB = Helper.getMeanVar(lockData[1][1]); // TODO channel index for board
			}

			// if difference to prev value smaller than threshold, no drift occurs
			if (boardA) {
				// Once a channel stops drifting it stays marked as settled. Later drift is not
				// re-detected.
				if (Math.abs(avgA[0] - lastValueA) < sigmaFac * avgA[1]) {
					driftingA = false;
				}
				lastValueA = avgA[0];
			}
			if (boardB) {
				if (Math.abs(avgB[0] - lastValueB) < sigmaFac * avgB[1]) {
					driftingB = false;
				}
				lastValueB = avgB[0];
			}

			// Only requested boards count toward drifting, so an unrequested board's flag staying
			// true does not block the exit.
			drifting = (boardA && driftingA) || (boardB && driftingB);

		} // end while
		return !drifting;
	}

	/**
	 * PLL lock (M2). If it fails, failed boards are switched to QUAD mode with high
	 * bandwidth; for ANALOG_1F boards with external reference, other charge pump
	 * polarities and frequencies are tried instead.
	 * 
	 * @param board
	 * @param pA
	 * @param pB
	 * @param quadA
	 * @param quadB
	 * @return boards that failed to lock
	 * @throws IOException
	 */
	private Board lockInPLL(Board board, LockParam pA, LockParam pB, LockParam quadA, LockParam quadB, double pp1,
			double pp2) throws IOException {
		Config config = ConfigManager.getConfig();
		double freq = config.frequency;
		
		Log.i("* lock in PLL");
			getTune();
			if (board.contains(Board.A)) {
				Log.i("     Set parameters for PLL A: " + pA.toString(false) + ", M2");	
				ConnectionManager.sendCommand(Board.A, Cmd.INVERT_CHARGEPUMP, "INV");
				ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R1, String.format("%.0f", pA.r1));
				ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R3, String.format("%.0f", pA.r3));
				ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R2, String.format("%.0f", pA.r2));
				ConnectionManager.sendCommand(Board.A, Cmd.LOOP_C, String.format("%d", pA.cN));
				ConnectionManager.sendCommand(Board.A, Cmd.MODE, "PLL");
				
			}
			if (board.contains(Board.B)) { 
				Log.i("     Set parameters for PLL B: " + pB.toString(false) + ", M2");	
				ConnectionManager.sendCommand(Board.B, Cmd.INVERT_CHARGEPUMP, "INV");
				ConnectionManager.sendCommand(Board.B, Cmd.LOOP_R1, String.format("%.0f", pB.r1));
				ConnectionManager.sendCommand(Board.B, Cmd.LOOP_R3, String.format("%.0f", pB.r3));
				ConnectionManager.sendCommand(Board.B, Cmd.LOOP_R2, String.format("%.0f", pB.r2));
				ConnectionManager.sendCommand(Board.B, Cmd.LOOP_C, String.format("%d", pB.cN));
				ConnectionManager.sendCommand(Board.B, Cmd.MODE, "PLL");
				
			}
			
			// This is applied after the per-board INV setting, so with an INTERNAL_6010 reference
			// both boards start in NORM polarity.
			if (ConfigManager.getConfig().phn.references[0].type == Reference.Ref.INTERNAL_6010) {
				ConnectionManager.sendCommand(Board.BOTH, Cmd.INVERT_CHARGEPUMP, "NORM");
			}
		
				// Stage one tries PLL mode with a 1000 ms wait. Any board still unlocked is
				// carried into the fallback stages below, which reuse the same failed set.
				Board failed = waitForLock(board, pp1, pp2, 1000, false);				
				Log.i("M2 failed lock = " + failed);
				if (failed==Board.NONE) {
					return failed;
				}
				
				// second trial: switch failed boards to QUAD mode
				if (ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG_1F) {
					// The fallback switches only the failed boards to QUAD mode, with very high
					// bandwidth. Boards that already locked in PLL are left untouched.
					ConnectionManager.sendCommand(failed, Cmd.MODE, "QUAD");
					//  very high bandwidth
					ConnectionManager.sendCommand(failed, Cmd.LOOP_R1, String.format("%.0f", 100.0));
					ConnectionManager.sendCommand(failed, Cmd.LOOP_R3, String.format("%.0f", 25000.0));
					ConnectionManager.sendCommand(failed, Cmd.LOOP_R2, String.format("%.0f", 100000.0));
					// The fallback timeout shrinks as the loop bandwidth grows:
					// 5000/sqrt(omega/6). For example, omega = 600 gives 5000/10 = 500 ms, and
					// omega = 6 gives the full 5000 ms. quadA must be non-null here even when only
					// board B is requested.
					failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega/6), false);
					Log.i("HIGH BW QUAD failed lock = " + failed);
					return failed;
				} else {							
					// ANALOG_1F boards get no QUAD fallback. With an external reference they cycle
					// through charge pump polarities and a second frequency. With an internal
					// reference the first failed set is returned unchanged.
					if (ConfigManager.getConfig().phn.references[0].type.isExternal()) {
						// now try other polarity
						ConnectionManager.sendCommand(Board.BOTH, Cmd.INVERT_CHARGEPUMP, "NORM");
						
						failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega/6), false);
						Log.i("M2 CP=NORM failed = " + failed);
						if (failed==Board.NONE) {
							return failed;
						}
						// set other frequency
						if (freq<450E6) {
							ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ, String.format("%.0f", 100E6));
						} else {
							ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ, String.format("%.0f", 1000E6));
						}
						
						// now try every other polarity
						
						ConnectionManager.sendCommand(Board.BOTH, Cmd.INVERT_CHARGEPUMP, "INV");
						
						failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega/6), false);
						Log.i("M2 with other polarity PLL = " + failed);
						if (failed==Board.NONE) {
							return failed;
						}
						
						ConnectionManager.sendCommand(Board.BOTH, Cmd.INVERT_CHARGEPUMP, "NORM");
						
						failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega/6), false);
					}
					return failed;
									
				}
	}
	/**
	 * Read tuning values via updateTab.
	 * 
	 * @return
	 */
	private double[] getTune(){
		return updateTab();		
	}
	
	/**
	 * Average ground level of the given channel, relative to 2.5 V.
	 * 
	 * @return
	 */
	private double getGND(int channel){		
		double result =2.5; 
		double[][][] temp = null;
		
		// Samples are read at most once. The loop then exits either after averaging or when the
		// measurement is stopped.
		while (true) {
			if (temp != null) {
				double _avgGND = 0;
						
				for (int j = 0; j < 8192; j++) {
					_avgGND+=temp[channel][1][j];
				}
				// The value is 2.5 minus the mean of 8192 samples from data row 1 of the channel.
				// If stopped before data arrives, the plain 2.5 is returned.
				result = 2.5 - ( _avgGND/8192 );
				 break;
			} else {
				temp = readTimeSamples(8192, 256, 2);
			}
			if (checkStopMeasurement(false)) {
				break;
			}		
		}
		return result;
	}
	
	//Helper fct for Loop gain
	 private boolean NEW_lockInAPPH20G(ConnectionManager.Board b , LockParam pA, LockParam pB, double pp1, double pp2, boolean lastiter) throws IOException
	 {
		 Config param = ConfigManager.getConfig();
		 boolean UseBoardB = b.contains(ConnectionManager.Board.B);
		 //finding Vground
		 double VGNDA = getGND(0);
		 double VGNDB = getGND(1);
		 //init Volt for HelperLock
		 double freq = param.frequency; //Frequency to be measure
		 // The unclamped amplitudes are kept for checklock; only the helper voltage step below
		 // uses the 0.3 floor.
		 double amp1 = pp1;
		 double amp2 = pp2;
		 if(pp1 < 0.3) pp1 = 0.3;
		 if(pp2 < 0.3) pp2 = 0.3;
		 // Helper voltages sit symmetrically around ground, with Vup below it. For example,
		 // VGND=2.5 and pp=0.8 give Vdown=2.7 and Vup=2.3; the pp/2 variants below give 2.9 and
		 // 2.1.
		 double VdownA = VGNDA+pp1/4;
		 double VupA   = VGNDA-pp1/4;
		 double VdownB = VGNDB+pp2/4;
		 double VupB   = VGNDB-pp2/4;
		 
		 // Tune window. For example, vTuneMax=15 gives VTmax=13.75 and VTmin=1.5; board A's
		 // maximum is used for both boards.
		 double VTmax = 0.95*param.phn.getvTuneMax(ConnectionManager.Board.A) - 0.5;
		 double VTmin = 0.1*param.phn.getvTuneMax(ConnectionManager.Board.A);
		 double Vcenter = 7.2;  //center of the range used for locking
		 double Vrange = 1.0;  //threshold to checklock again
		 
		 Log.i("--------------------------------> _TEST_Analog2B_lockAPPH20G------------------------------------------------------");
		 Log.i("------> _TEST_Analog2B_lockAPPH20G: START VgndA : "+VGNDA+" VgndB : "+VGNDB+" Vcenter : "+Vcenter);
 	
		 // The two mode flags are read separately, so the LN block below can override values set
		 // in the high-sensitivity block.
		 boolean isHighSens = ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS;
		 boolean isLN = ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.LN;
		 
		 if(isHighSens)
		 {
		   VTmin = 0.05;
		   VTmax = 0.65*param.phn.getvTuneMax(ConnectionManager.Board.A);
		   Vcenter = 1.4;
		   Vrange = 0.9;
		 
		   VdownA = VGNDA+pp1/2;
		   VupA   = VGNDA-pp1/2;
		   VdownB = VGNDB+pp2/2;
		   VupB   = VGNDB-pp2/2;
		 }
		 
		 
		 if(isLN)
		 {
			 Log.i("-------------------------------------------------------------------------------------------------------> LN LN!!");
			 Vrange = 2.0;
			 VdownA = VGNDA+pp1/2;
			 VupA   = VGNDA-pp1/2;
			 VdownB = VGNDB+pp2/2;
			 VupB   = VGNDB-pp2/2;
		 }
		  
		 long start = System.currentTimeMillis();
		 Board failed = b; //will contain wich board fails
		 Board locked = Board.NONE;

		 boolean lockedA = false;	
		 boolean lockedB = false;	
		 timeAxis = new APAxes("Time","Voltage",eUnit.s,eUnit.V, eScale.LIN, eScale.LIN, new Range(0,32e-3), null);
					
		 MeasurementSettings set = new MeasurementSettings();
		 // Sample count grows as omega falls. For example, below 30 MHz with omega=50,
		 // N=4096*4*16=262144 and div=16*4=64. High-sensitivity mode then replaces both with 256.
		 set.N = (int) Math.pow(2,8);
		 set.div = 1024;
		 set.ch= 2;
		 if(ConfigManager.getConfig().frequency < 30e6)
		 {
			 set.N = (int) Math.pow(2,12);
			 set.div = 16;
		 }
		 if(pA.omega < 120) set.N = set.N * 4;	 //adapt for low omega
		 if(pA.omega < 60) {
			 set.N = set.N * 16;	 //adapt for low omega
			 set.div = set.div*4;
		 }
		 
		 if(isHighSens){
			 set.div = 256;
			 set.N = 256;
		 }
		 
		 															
		//adapt R3 resistance to omega
		 double r3a = pA.r1;
		 double r3b = pB.r1;
		 // On older analog boards the helper resistance is scaled down from r1. For example,
		 // r1=1500 gives 750 and r1=20000 gives 2000, because the second test overrides the first.
		 if(!ConnectionManager.getCurrentDevice().hasAnalogOrNewer(AnalogBoard.ANALOG20G_2A))
		 {
			 if(pA.r1 > 1000) r3a = 0.5*pA.r1;
			 if(pA.r1 > 10000) r3a = 0.1*pA.r1;
			 if(pB.r1 > 1000) r3b = 0.5*pB.r1;
			 if(pB.r1 > 10000) r3b = 0.1*pB.r1;
			 VdownA = VGNDA+pp1/2;
			 VupA   = VGNDA-pp1/2;
			 VdownB = VGNDB+pp2/2;
			 VupB   = VGNDB-pp2/2;
			 Log.i("------> 1C BOARD!!");
		 }
		 else
		 {					
			r3a = 1e3;
			r3b = 1e3;
			if(ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.LN)
			{
				 r3a = 1e4;
				 r3b = 1e4;	
				 double factor = 0.5;
				 if(pA.r1 > 1e4) 
					 factor = 0.15;
				 factor = 1;
				 if(pA.omega < 600)
				 {
					r3a = factor*pA.r1;
					r3b = factor*pB.r1;
				 }
			}
		 
			 if(isHighSens)
			 {
				if(pA.r1 > 1000) r3a = 1.0*pA.r1;
				if(pA.r1 > 10000) r3a = 1.0*pA.r1;
				if(pB.r1 > 1000) r3b = 1.0*pB.r1;
				if(pB.r1 > 10000) r3b = 1.0*pB.r1;
			}
		}
		 
		 lockedA = false;
		 lockedB = false;
		 double[] tune = {0,0};
		 double tuneAold = -1;
		 double tuneBold = -1;

		 double tuneA = 0;
		 double tuneB = 0;
		
		//-----------------------------INIT BOARD----------------------------------//	
		ConnectionManager.sendCommand(Board.BOTH, ConnectionManager.Cmd.MODE, "QUAD");
		// While helping, R1 and R3 are both set to the helper resistance; a board's own r1 is
		// restored only once it counts as locked.
		ConnectionManager.sendCommand(Board.BOTH, ConnectionManager.Cmd.LOOP_C, String.format("%d", pA.cN));   //homogenise board capa
		ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3a)));  
		ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(r3a)));  
		
		ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3b))); 
		ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(r3b))); 
	
		ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f", LockParam.roundResistance(pA.r2))); //Reset r2
		ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f", LockParam.roundResistance(pB.r2)));
    
		tune = getTune();
		tuneA = tune[0];
		tuneB = tune[1];
					    
		//-----------------------------check lock status---------------------------//	
		locked = checklock(amp1,amp2, UseBoardB, set, 0.5);
		if(checkStopMeasurement(false)) return false;
		
		//a board only counts as locked if its tune voltage is also within range
		lockedA = locked.contains(Board.A) && tuneA>VTmin && tuneA < VTmax;
		lockedB = locked.contains(Board.B) && tuneB>VTmin && tuneB < VTmax;
				
		//########################### SWEEP VTUNE ONCE  #######################//
		if(lockedA)
		{
			ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(pA.r1)));
		}
		if(lockedB)
		{
			ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(pB.r1))); 
		}
		double VdirA = VdownA;
		double VdirB = VdownB;
			  			    	
		// A tune voltage in the lower half of the window starts the sweep upward (Vup, below
		// ground), otherwise downward.
		if(tuneA < VTmax/2) VdirA = VupA;
		if(tuneB < VTmax/2) VdirB = VupB;
		ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VdirA));	
		ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VdirB));	
			  			    
		if(!lockedA)  ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.MODE, "HELP");
		if(!lockedB)  ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.MODE, "HELP"); 
			  			    
		if(VdirA < VGNDA) 
			 Log.i("------> _TEST_Analog2B_lockAPPH20G: START with VdirA : UP");
		else 
			 Log.i("------> _TEST_Analog2B_lockAPPH20G: START with VdirA : DOWN");
			  			    	
		if(VdirB < VGNDA) 
			 Log.i("------> _TEST_Analog2B_lockAPPH20G: START with VdirB : UP");
		else 
			 Log.i("------> _TEST_Analog2B_lockAPPH20G: START with VdirB : DOWN");							
			  			    
		Log.i("------> _TEST_Analog2B_lockAPPH20G: START with VtuneA : "+tuneA+ " VtuneB : "+tuneB+" LockA="+lockedA+" LockB="+lockedB+" /  VtuneMAX="+VTmax);
		

		if(lockedA && lockedB)
		{
			if(freq<9.9e6 || ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS)
			{
				locked = checklock(amp1,amp2, UseBoardB, set, 0.5);
			}
			else
  	  			locked = checklock(amp1,amp2, UseBoardB, set, 0.5);
			
			if(checkStopMeasurement(false)) return false;
			
			lockedA = locked.contains(Board.A);
			// When board B is not used it is treated as locked, so only A decides the result.
			lockedB = !UseBoardB || locked.contains(Board.B);
		  			  
			Log.i("* START lock ok? A="+lockedA+" B="+lockedB);
		  	if(lockedA && lockedB)
		  	{
			  	Log.i(" START: Verify lock with QUADTEST ");
			  	// Up to five extra quadrature checks, 50 ms apart, before falling back to helper
			  	// mode on both boards.
			  	int i = 0;
			  	boolean lock = checkQuadrature(UseBoardB, set, 0.5) && checkTuneValid();
			  	if(checkStopMeasurement(false)) return false;
			  	for( ; i < 5 && !lock; i++)
			  	{	  	    	
			  		lock = checkQuadrature(UseBoardB, set, 0.5) && checkTuneValid();
			  		if(checkStopMeasurement(false)) return false;
			  		sleepMs(50);
			  		Log.i((i+1)+" locked = "+lock);
			  	}	
			  	if(i == 5 && !lock )
			  	{
			  		lockedA = false;
			  		lockedB = false;
			  		ConnectionManager.sendCommand(Board.BOTH, ConnectionManager.Cmd.MODE, "HELP");
			  		Log.i("NO QUAD LOCK AT START. Continue locking");
			  	}
			  	else if(lock)
			  	{
			  		Log.i(" QUAD LOCKED CONFIRMED.");
			  	}
			}
		}

	   
		//########################### LOOP QUADLOCK ##################################
		//measure time for lock
		long timeforlock = 6000;
		long timeElapsed = System.currentTimeMillis();
		while(!(lockedA && (!UseBoardB || lockedB)) && (System.currentTimeMillis()-timeElapsed < timeforlock))
	  	{
			  tune = getTune();
			  tuneAold  =tuneA;
			  tuneBold = tuneB;
			  tuneA = tune[0];
			  tuneB = tune[1];
			  
			  if(isHighSens){
				  if(Math.abs(tuneA-tuneAold) < 0.02 && (tuneA < VTmin || tuneA > VTmax)){
					  Log.i(" STUCK A.");
					  ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.MODE, "HELP");
					  ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(500.0)));
				  }if(Math.abs(tuneB-tuneBold) < 0.02 && (tuneB < VTmin || tuneB > VTmax)){
					  Log.i(" STUCK B.");
					  ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.MODE, "HELP");
					  ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(500.0)));
				  }
			  }
		  	
			  sleepMs(10);
			  	
			  double dA = Math.abs(Vcenter-tuneA);
			  double dB = Math.abs(Vcenter-tuneB);
			 
			  // The lock state is only re-read once a tune voltage is within Vrange of Vcenter.
			  // Outside that band the previous lockedA and lockedB are kept.
			  if(dA < Vrange || dB < Vrange )
			  { 
				  if(freq<2.99e7 || ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS)
				  {
					  locked = checklock(amp1,amp2, UseBoardB, set, 0.8);
				  }
				  else  locked = checklock(amp1,amp2,UseBoardB, set, 0.5);
				  
				  if(checkStopMeasurement(false)) return false;
				  // A board reported as locked is rejected if its tune voltage is outside the
				  // VTmin to VTmax window.
				  lockedA = locked.contains(Board.A) && tuneA>VTmin && tuneA < VTmax;
				  lockedB = locked.contains(Board.B) && tuneB>VTmin && tuneB < VTmax;
			  }
			  
			  if(lockedA)
			  {
				  ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.MODE, "QUAD");  
				  ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(pA.r1)));
			  }
				
			  if(lockedB)
			  {
				 ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.MODE, "QUAD");  
				 ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(pB.r1)));
			  }

				  // recheck BOTH and read the status:
			  if(lockedA || lockedB )
			  {
			  	tune = getTune();
			  	tuneA = tune[0];
			  	tuneB = tune[1];

				if(freq<2.99e7 || ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS)
				{
					locked = checklock(amp1, amp2, UseBoardB, set, 0.8);
				}
			  	else  locked = checklock(amp1, amp2, UseBoardB, set, 0.8);  
			    
			  	if(checkStopMeasurement(false)) return false;
			  	if(lockedA) lockedA = locked.contains(Board.A) && tuneA > VTmin && tuneA < VTmax;
			  	if(lockedB) lockedB = locked.contains(Board.B) && tuneB > VTmin && tuneB < VTmax;
			  	if(lockedA) Log.i("lockAPPH20G:  A now locked  in Quad : Vtune=%.2f",tuneA);
			  	if(lockedB)  Log.i("lockAPPH20G:  B now locked  in Quad : Vtune=%.2f",tuneB);
			  		  
			  	if(!lockedA) //failed lock during quad => back to helper mode
			  	{
			  		 ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.MODE, "HELP");
			  		 ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3a)));
			  		 ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(r3a)));
			 	}
			  	if(!lockedB)
			  	{
			  		ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.MODE, "HELP");
			  		ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3b)));
			  		ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(r3b)));
			  	}
			  }
			  
			  if(lockedA && lockedB )
			  {
				  Log.i(" VERIFY LOCK WITH QUADTEST :  "+set.toString()+" -> "+set.getMeasurementTimeS()+"s");
			  	  int i = 0;
			  	  boolean lock;
				  if(freq<2.99e7 || ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS)
				  {
					lock = checkQuadrature(UseBoardB, set, 0.8);
				  }
				  else lock = checkQuadrature(UseBoardB, set, 0.5); 
			  		
			  	if(checkStopMeasurement(false)) return false;
			  		
			  	for( ; i < 5 && !lock; i++)
			  	{
			  		// The wait scales inversely with omega. For example, omega=150 gives 10 ms;
			  		// omega above 1500 gives 0 after the int cast.
			  		sleepMs((int)(1500/pA.omega));
			  		
			  		if(freq<2.99e7 || ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS)
					{
						lock = checkQuadrature(UseBoardB, set, 0.8);
					 }
					 else lock = checkQuadrature(UseBoardB, set, 0.5);  	
						  		
					 if(checkStopMeasurement(false)) return false;
							               	
					 Log.i("    "+(i+1)+" locked = "+locked);
						  
					 }
					 // After five failed quadrature retries both boards restart helping. Otherwise
					 // the lock is confirmed and the loop is left early.
					 if(i == 5 && !lock )
					 {
						  lockedA = false;
					      lockedB = false;
					      ConnectionManager.sendCommand(Board.BOTH, ConnectionManager.Cmd.MODE, "HELP");
					      ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3a)));
					      ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(r3a)));
					      ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3b)));
					      ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(r3b)));
					      Log.i("ERROR: NO QUAD LOCKED. Continue locking"); 					
				     }
					 else
					 {
						  Log.i(" QUAD LOCKED CONFIRMED.");
						  break;
					 }
				  
					
			  }
			  	  	
			  if(tuneA > VTmax)
			  {
				  // The direction changes only if the helper was pushing the other way. Each
				  // reversal moves Vdown 10% closer to ground, so the swing shrinks. For example,
				  // 2.7 around 2.5 becomes 2.68.
				  if(VdirA < VGNDA) //go DOWN
				  {
					  VdirA = VdownA;
					  VdownA =  VdownA - (VdownA-VGNDA)/10;
					  Log.i("go DOWN A"+" Vup="+VupA+" Vdown="+VdownA);
					  if(!lockedA)  ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VdirA));	
				  }
														
				  ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3a))); //reset loop R3
			  }
			  if(tuneA < VTmin)
			  {
				  // Same narrowing for the upward voltage. For example, Vup 2.3 around 2.5 becomes
				  // 2.32.
				  if(VdirA > VGNDA)//go UP
				  {
					  VdirA =  VupA;
					  VupA =  VupA + (VGNDA-VupA)/10;
					  Log.i("go UP A"+" Vup="+VupA+" Vdown="+VdownA);
					  if(!lockedA) ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VdirA));
				  }
				  ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3a))); //reset loop R3
			  }
				  	  	  	
			  if(tuneB > VTmax)
			  {
				  if(VdirB < VGNDB)//go DOWN
			  	  {
					  VdirB = VdownB;
					  VdownB = VdownB - (VdownB-VGNDB)/10;
					  Log.i("go DOWN B"+" Vup="+VupB+" Vdown="+VdownB);
					  if(!lockedB) ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VdirB));
			  	  }
				  ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3b))); //reset loop R3
			  }
			  if(tuneB < VTmin)
			  {
				  if(VdirB > VGNDB)//go UP
				  {
					  VdirB = VupB;
					  VupB =  VupB + (VGNDB-VupB)/10;
					  Log.i("go UP B"+" Vup="+VupB+" Vdown="+VdownB);
					  if(!lockedB) ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VdirB));
				  }
				
				  ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3b))); //reset loop R3
			  }
			  	  
			  if(checkStopMeasurement(false)) return false;
		 } 
		
		 
		 boolean quad = true;
		 // Reaching this point before the deadline means the loop exited on lock. On timeout,
		 // failed keeps the requested boards and the method returns false.
		 if((System.currentTimeMillis()-timeElapsed < timeforlock))
		 {
			 Log.i(((System.currentTimeMillis()-start))+" LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : ");
			//finding VTune value
		    tune = getTune();
		    tuneA = tune[0];
			tuneB = tune[1];
		    
			// Tune voltages more than 20% of VTmax apart are logged as a false lock. Only the
			// window flags are recomputed, and the result is not changed.
			if(Math.abs(tuneA-tuneB) > 0.2*VTmax) //false lock
			{
				 lockedA = tuneA > VTmin && tuneA < VTmax;
				 lockedB = tuneB > VTmin && tuneB < VTmax;
				 Log.i("ERROR: FALSE LOCK DETECTED  tuneA="+tuneA+" tuneB="+tuneB);
			}
			
			ConnectionManager.sendCommand(Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.0));
			 	   
			failed = Board.NONE;
			
			// This early return skips the R3 and helper-voltage reset below.
			if(freq > 9.9e6 && !lastiter)
				{
				Log.i(" LOCK is not stable. Increase BW");
				return false;
				}
		}
		 
		// Loop R3 goes back to each board's r1, and the helper voltage is parked at ground.
		ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(pA.r1))); //reset loop R3
	    ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(pB.r1))); //reset loop R3 
	    ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VGNDA));	  
	    ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VGNDB));	 

		
		Log.i(" QUADLOCK true / failed Boards = "+failed);
		
		return ((failed == Board.NONE) ? true : false);
	 }
	
	/** tune voltages of both boards are valid if they differ by less than 2.5 V */
	private boolean checkTuneValid() {
		double[] tune = {0.0 , 0.0};
		tune=getTune();
		// A difference of exactly 2.5 V already counts as invalid.
		if (Math.abs(tune[0]-tune[1])<2.5) 
			return true;
		else
			return false;

	}

	/**
	 * Acquire oscillations (repeated only while no samples could be read) and check whether the signal is locked,
	 * i.e. does not exceed the ADC limits and has less than maxDev difference between minimum and maximum value.
	 * The acquired oscillation is set as time trace in ConfigManager.
	 * @param quadatureOscilloscope boolean if the second channel should also be set as time trace
	 * @param set MeasurementSettings containing sample rate, number of samples, channels
	 * @param maxDev oscillation volt
	 * @return boolean true if locked
	 */
	private boolean checkQuadrature(boolean quadatureOscilloscope, MeasurementSettings set, double maxDev) {
		double vLimitMax = +1.0;
		double vLimitMin = -1.0;

		// The limits are 90 % of the device ADC range, so a signal close to clipping already
		// counts as unlocked.
		vLimitMin = 0.9 * ConnectionManager.getCurrentDevice().getMinADCVolt();
		vLimitMax = 0.9 * ConnectionManager.getCurrentDevice().getMaxADCVolt();

		double [][][] temp = null;	// to note the oscilloscope read data

		// temp is null on the first pass, so the loop reads samples first. It analyses them on the
		// next pass and returns, and only repeats the read while no samples were returned.
		boolean quadok = true;		// to start the loop
		do {
			if (temp!=null) {
				// Below 30 MHz both channels are low-pass filtered before their extremes are
				// taken.
				if (ConfigManager.getConfig().frequency<30_000_000) {	// 30 MHz
					temp[0][1] = Helper.lowPass10Percent(temp[0][1]);
					temp[1][1] = Helper.lowPass10Percent(temp[1][1]);
				}
				// The loop stops at the first channel that fails.
				for (int ch1=0; ch1<2 && quadok; ch1++) {
					double[] tempf;
					// here analyze of the oscillations
					tempf=Helper.getExtremes(temp[ch1][1], 10);
					// These checks can only clear quadok, never set it back, so one failed channel
					// or limit marks the signal unlocked.
					quadok = (tempf[0]-tempf[1])>maxDev? false : quadok;
					quadok = (tempf[0]>vLimitMax)?false:quadok;
					quadok = (tempf[1]<vLimitMin)?false:quadok;
				}
				// The time trace is published even when the signal is not locked.
				ConfigManager.setTimeTrace(temp[0], timeAxis, -1, +1, 1);
				if (quadatureOscilloscope)
					ConfigManager.setTimeTrace(temp[1], timeAxis, -1, +1, 2);
				return quadok;
			}
						
			temp = readTimeSamples(set.N, set.div, set.ch);
		} while ( !checkStopMeasurement(false) ) ;
		// Reached only when the measurement is stopped before samples could be analysed.
		return false;
	}


	/**
	 * try to lockin HELPER/QUADRATURE with HELPER parameters passed by quadA and quadB
	 * After this has been done the measurement is done in QUADRATURE mode.
	 * If it fails to lock in QUADRATURE mode, switch to HELPER mode anyway
	 * @param pp1 passed on to the lock checks
	 * @param pp2 passed on to the lock checks
	 * @return boolean true if locked, false if not locked or aborted
	 * @throws IOException  if sending a command fails
	 */
	private boolean lockInHELPER(ConnectionManager.Board board, LockParam quadA, LockParam quadB, double pp1, double pp2) throws IOException  {

		boolean boardA = board.contains(ConnectionManager.Board.A);
		boolean boardB = board.contains(ConnectionManager.Board.B);

		double Vdown = 5.0;
		double Vup = 0.0;
		
		final double VTmax = 11.0;
		final double VTmin = 2.0;

		Log.i("* lock in HELPER");

		double[] tune = {0.0 , 0.0};
		
		if (boardA) {
			/* Set HELPER loop parameters on board A */
			Log.i("     Set parameters for HELPER A: " +quadA.toString(false));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R1, String.format("%.0f", quadA.r1));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R3, String.format("%.0f", quadA.r3));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R2, String.format("%.0f", quadA.r2));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_C, String.format("%d", quadA.cN));
			if (boardA)
				ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "HELP");
			else
				ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "QUAD");
		}
		if (boardB) {
			/* Set HELPER loop parameters on board B */
			Log.i("     Set parameters for HELPER B: "+quadB.toString(false));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R1, String.format("%.0f", quadB.r1));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R3, String.format("%.0f", quadB.r3));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R2, String.format("%.0f", quadB.r2));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_C, String.format("%d", quadB.cN));
			if (boardB)
				ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "HELP");
			else
				ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "QUAD");
		}

		tune=getTune();
		double tuneA = tune[0];
		double tuneB = tune[1];
		ConnectionManager.Board failed = board;
		// A board that is not selected counts as already locked, so the loop conditions only wait
		// on the selected boards.
		boolean lockedA = boardA ? false : true;
		boolean lockedB = boardB ? false : true;

		double VAold = 0.0;
		double VBold = 0.0;

		int count=0;
		// At most 5 up/down rounds run, each starting from a narrower voltage pair.
		while ((!lockedA || (!lockedB&&boardB)) && count<5) {
			/* Try to lock in HELPER going up */
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.LOCKHELPER_VOLT, String.format("%.1f", Vup));
			Log.i("START GO UP with V="+Vup+" VtuneA : "+tuneA+" VtuneB : "+tuneB + " LockA="+lockedA + " LockB="+lockedB);

			count++;
			int count2=0;
			// Because && binds tighter than ||, the 25-pass limit applies only to the board B
			// clause. The board A clause ends only when A locks, its tune reaches VTmax, or the
			// measurement is stopped.
			while ((tuneA < VTmax && !lockedA) || (boardB && tuneB < VTmax && !lockedB) && count2<25) {
				count2++;
				// check oscillation
				tune = getTune();
				tuneA = tune[0];
				tuneB = tune[1];
				// A board counts as locked when its tune lies strictly between 2 V and 11 V and
				// has moved less than 10 mV since the previous pass.
				lockedA=(tuneA<VTmax && tuneA>VTmin && Math.abs(tuneA-VAold)<0.01) ? true: false;
				lockedB=(tuneB<VTmax && tuneB>VTmin && Math.abs(tuneB-VBold)<0.01) ? true: false;
				if ((tuneA-VAold)<-0.1) Log.i("WARNING: oscilating A Vtune="+tuneA + " before Vtune="+VAold);
				if (boardB&&(tuneB-VBold)<-0.1) {
					Log.i("WARNING: oscilating B Vtune="+tuneB + " before Vtune="+VBold);
				}
				Log.i("----- GO UP with Vup=" +Vup+  " VtuneA : "+tuneA+" VtuneB : "+tuneB+" LockA="+lockedA + " LockB="+lockedB);

				// The lock is checked with up to 300 before the tune-based lock flags are trusted.
				failed = waitForLock(board, pp1, pp2, 300, false);
				if (lockedA || lockedB) {
					sleepMs(10);
					failed = waitForLock(board, pp1, pp2, 300, false);
					lockedA = failed.contains(ConnectionManager.Board.A) ? false:true;
					lockedB = failed.contains(ConnectionManager.Board.B) ? false:true;
					if (lockedA || (boardB&&lockedB)){
						VAold = tuneA;
						tune = getTune();
						tuneA =tune[0];
						tuneB =tune[1];
						lockedA=(tuneA<VTmax && Math.abs(tuneA-VAold)<0.01) ? true: false;
						if (lockedA) {
							// Once HELPER has settled, the board is switched to QUAD. If QUAD does
							// not hold the lock, it is put back into HELP and the sweep continues.
							ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "QUAD");
							failed = waitForLock(board, pp1, pp2, 300, false);
							lockedA = !failed.contains(ConnectionManager.Board.A);
							if (!lockedA) {
								ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "HELP");
								Log.i("A: Sorry, no");
							}
						}
						lockedB=(tuneB<VTmax && Math.abs(tuneB-VBold)<0.01) ? true: false;
						if (boardB&&lockedB) {
							ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "QUAD");
							failed = waitForLock(board, pp1, pp2, 300, false);
							lockedB = !failed.contains(ConnectionManager.Board.B);
							if (!lockedB) {
								ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "HELP");
								Log.i("B: Sorry, no");
							}
						}
					}
				}
				// The current tune is remembered so the next pass can measure the drift against
				// it.
				VAold = tuneA;
				VBold = tuneB;
				// A stop request aborts with false and leaves the boards in whatever mode they
				// reached.
				if (checkStopMeasurement(false)) {
					return false;
				}
			}
			
			if (!lockedA || (!lockedB&&boardB)) {
				/* Try to lock in HELPER going down */
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.LOCKHELPER_VOLT, String.format("%.1f", Vdown));
				tune = getTune();
				tuneA = tune[0];
				tuneB = tune[1];
				Log.i("START GO DOWN with Vdown="+Vdown+" VtuneA : "+tuneA+" VtuneB : "+tuneB + " LockA="+lockedA + " LockB="+lockedB);
				
				// The old values are reset so the first down pass counts as settled only if the
				// tune already sits within 10 mV of 0 V.
				VAold=0;
				VBold=0;
				count2=0;
				// Same precedence as the up sweep: count2<25 limits only the board B clause, and
				// the board A clause runs until A locks, its tune falls to VTmin, or a stop.
				while ((tuneA > VTmin && !lockedA) || (boardB && tuneB > VTmin && !lockedB) && count2<25) {
					count2++;
					tune = getTune();
					tuneA = tune[0];
					tuneB = tune[1];
					lockedA=(tuneA<VTmax && tuneA>VTmin && Math.abs(tuneA-VAold)<0.01) ? true: false;
					lockedB=(tuneB<VTmax && tuneB>VTmin && Math.abs(tuneB-VBold)<0.01) ? true: false;
					Log.i("----> GO DOWN with Vdown="+Vdown+" VtuneA : "+tuneA+" VtuneB : "+tuneB + " LockA="+lockedA + " LockB="+lockedB);
					failed = waitForLock(board, pp1, pp2, 300, false);
					if ((tuneA-VAold)>0.1&&(tuneA<VTmax)) Log.i("WARNING: oscilating A"); 
					if ((tuneB-VBold)>0.1&&(tuneB<VTmax)) Log.i("WARNING: oscilating B");
					if (lockedA || lockedB) {
						sleepMs(10);
						// The settle time scales with 1/sqrt(omega/6): omega=6 gives 1000,
						// omega=24 gives 500.
						failed = waitForLock(board, pp1, pp2, 1000/Math.sqrt(quadA.omega/6.0), false);
						lockedA = lockedA && !failed.contains(ConnectionManager.Board.A);
						lockedB = lockedB && !failed.contains(ConnectionManager.Board.B);
						if (lockedA || (boardB&&lockedB)){
							VAold = tuneA;
							tune = getTune();
							tuneA =tune[0];
							tuneB =tune[1];
							lockedA=(tuneA>VTmin && Math.abs(tuneA-VAold)<0.01) ? true: false;
							if (lockedA) {
								ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "QUAD");
								failed = waitForLock(board, pp1, pp2, 300, false);
								lockedA = !failed.contains(ConnectionManager.Board.A);
								if (!lockedA) {
									ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "HELP");
									Log.i("A: Sorry, no");
								}
							}
							lockedB=(tuneB>VTmin && Math.abs(tuneB-VBold)<0.01) ? true: false;
							if (boardB&&lockedB) {
								ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "QUAD");
								failed = waitForLock(board, pp1, pp2, 300, false);
								lockedB = !failed.contains(ConnectionManager.Board.B);
								if (!lockedB) {
									ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "HELP");
									Log.i("B: Sorry, no");
								}
							}
						}
					}
					VAold = tuneA;
					VBold = tuneB;
					if (checkStopMeasurement(false)) {
						return false;
					}
				}
			}

			// Stop widening as soon as every selected board is locked.
			if (lockedA && (!boardB||lockedB)) {
				break;
			} else {
				// The down and up start voltages each move a quarter of the way toward 2.6 V each
				// round. Vdown is updated first, so it still uses the old Vup. Example: Vup=0,
				// Vdown=5 gives Vdown=4.35, Vup=0.65, then Vdown=3.8625, Vup=1.1375.
				Vdown=Vdown-(2.6-Vup)*0.25;
				Vup=Vup+(2.6-Vup)*0.25;
			}
		}
		
		Log.i(" LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : Vup="+Vup + " Vdown="+Vdown);
		Log.i("     HELPER LOCKED with VtuneA : "+tuneA+" VtuneB : "+tuneB + "  failed="+failed);
		// Uses the same omega scaling with a 5000 base, e.g. 5000 for omega=6 and 2500 for
		// omega=24, truncated to int.
		waitUntilNoDrift(board, pp1, pp2, (int)(5000/Math.sqrt(quadA.omega/6.0)));
	
		/* if success, also go into quadrature */
		if (lockedA && lockedB) {
			// With both boards locked, R1 and R2 are lowered to 80 % of their HELPER values on
			// both boards.
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R1, String.format("%.0f", 0.8*quadA.r1));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R2, String.format("%.0f", 0.8*quadA.r2));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R1, String.format("%.0f", 0.8*quadB.r1));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R2, String.format("%.0f", 0.8*quadB.r2));
			waitUntilNoDrift(board, pp1, pp2, 1*(int)(5000/Math.sqrt(quadA.omega/6.0)));
			failed=waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega/6.0), false);
			
			waitUntilNoDrift(board, pp1, pp2, 1*(int)(5000/Math.sqrt(quadA.omega/6.0)));
			Log.i("     AND in QUAD failed= "+failed );
		}
 		// The result depends only on the last waitForLock report: true only when no board failed.
 		if (failed==ConnectionManager.Board.NONE) {
 			return true;
 		} else {
 			return false;
 		}
		

	}

    /**
     * Returns the boards still unlocked after the staged QUAD sequence (NONE when all requested
     * boards locked), or the requested board unchanged if the measurement is stopped. Every wait
     * scales as 1/sqrt(quadA.omega/6): omega = 6 gives 3000 ms, omega = 24 gives 1500 ms; omega of
     * zero makes the waits infinite and a negative omega makes them NaN. The quadA timing is also
     * used when only B is requested.
     */
    private ConnectionManager.Board lockInQUAD(ConnectionManager.Board board, LockParam pllA, LockParam pllB, LockParam quadA, LockParam quadB, double pp1, double pp2) throws IOException {
        ConnectionManager.Board fb = board;
        // pp1 and pp2 are the threshold value
        // check which board is being requested for lock
        final boolean A = board.contains(ConnectionManager.Board.A);
        final boolean B = board.contains(ConnectionManager.Board.B);
        getTune();

        // The high-pass command is sent to both boards even when only one is requested; ANALOG_1F
        // boards never receive it.
        if (ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG_1F) {
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.HIGHPASS, "1");
        }

        Log.i("* lock in QUAD");

        Log.i("     Set parameters for QUAD A: " + quadA.toString(false) + ", M3");
        if (B)
            Log.i("     Set parameters for QUAD B: " + quadB.toString(false) + ", M3");

        double freq = ConfigManager.getConfig().frequency;


        if (A)
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
        if (B)
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");

        // start with a reduced R1 to pull in the loop
        if (A) ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", 25000D));
        if (B) ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", 25000D));
        if (A)
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(quadA.r1 / 25.0)));
        if (B)
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(quadB.r1 / 25.0)));
        // After this call fb holds the boards not yet locked; each later waitForLock overwrites
        // it, so only the last stage decides the result.
        fb = waitForLock(board, pp1, pp2, (3000 / Math.sqrt(quadA.omega / 6.0)), true);
        Log.i("after R1/25 failed  = " + fb);

        // Three paths: OCXO devices restore R1 and then R2 in two quick stages, non-OCXO devices
        // get longer settling with drift waits, and ANALOG_1F / ANALOG20G_1B use 0.8 times R2 and
        // R1 instead of the nominal values.
        if (ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG_1F && ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG20G_1B) {
            if (ConnectionManager.getCurrentDevice().hasOCXO() == true) {
                sleepMs((int) (5000 / Math.sqrt(quadA.omega / 6.0)));
                if (A)
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", quadA.r1));
                if (B)
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", quadB.r1));
                fb = waitForLock(board, pp1, pp2, (3000 / Math.sqrt(quadA.omega / 6.0)), true);
                Log.i("after R1 failed  = " + fb);
                if (A)
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f", quadA.r2));
                if (B)
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f", quadB.r2));
                fb = waitForLock(board, pp1, pp2, (3000 / Math.sqrt(quadA.omega / 6.0)), true);
                Log.i("after R2 failed = " + fb);
            } else {
                // In the 220-250 MHz and 480-520 MHz bands the first settling wait is a fixed 2000
                // ms, and R2 is first raised tenfold before the nominal value is set.
                if (freq > 220E6 && freq < 250E6 || (freq > 480E6 && freq < 520E6)) {
                    sleepMs(2000);
                } else {
                    sleepMs((int) (3000 / Math.sqrt(quadA.omega / 6.0)));
                }

                if (A)
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", quadA.r1));
                if (B)
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", quadB.r1));

                fb = waitForLock(board, pp1, pp2, (5000 / Math.sqrt(quadA.omega / 6.0)), true);
                Log.i("after R1 failed = " + fb);

                waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(quadA.omega / 6.0)));
                if (freq > 220E6 && freq < 250E6 || (freq > 480E6 && freq < 520E6)) {
                    if (A)
                        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f", 10.0 * quadA.r2));
                    if (B)
                        ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f", 10.0 * quadB.r2));
                    fb = waitForLock(board, pp1, pp2, (5000 / Math.sqrt(quadA.omega / 6.0)), true);
                    Log.i("after R2x10 failed = " + fb);

                    sleepMs((int) (5000 / Math.sqrt(quadA.omega / 6.0)));
                }

                if (A)
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f", quadA.r2));
                if (B)
                    ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f", quadB.r2));
                fb = waitForLock(board, pp1, pp2, (5000 / Math.sqrt(quadA.omega / 6.0)), true);
                Log.i("after R2 failed = " + fb);

                waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(quadA.omega / 6.0)));

                getTune();
            }
        } else {
            if (A)
                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f", 0.8 * quadA.r2));
            if (B)
                ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f", 0.8 * quadB.r2));
            fb = waitForLock(board, pp1, pp2, (5000 / Math.sqrt(quadA.omega / 6.0)), true);
            Log.i("after R2 setting failed  = " + fb);
            if (A)
                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", 0.8 * quadA.r1));
            if (B)
                ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", 0.8 * quadB.r1));
            fb = waitForLock(board, pp1, pp2, (5000 / Math.sqrt(quadA.omega / 6.0)), true);
            Log.i("after QUAD setting failed  = " + fb);
            // The drift wait runs only when both boards already report lock.
            if (fb == ConnectionManager.Board.NONE)
                waitUntilNoDrift(board, pp1, pp2, (int) (5000 / Math.sqrt(quadA.omega / 6.0)));
            getTune();
        }
        // A stop request reports the requested boards as unlocked, so callers do not treat an
        // aborted run as a lock.
        if (checkStopMeasurement(false)) return board;
        return fb;
    }

    /**
     * Estimates the beat frequency of each channel from one period between two falling edges. A
     * channel without a second edge returns -1; a stop request returns {0, 0}. Edge hysteresis is
     * 0.4 * fbMin on both sides of 0 V, so fbMin = 0.5 gives +/-0.2 V.
     */
    private double[] checkbeat_external(double fbMin, double th, boolean fbAll) {

        MeasurementSettings meas = new MeasurementSettings();
        meas.ch = 2;
        meas.div = CurrentStatus.minimal.div;
        meas.N = CurrentStatus.minimal.N;
        double[][][] data = null;
        boolean stopFlag = false;
        // The loop runs twice: the first pass captures, the second pass evaluates and always
        // returns.
        do {
            if (data == null) {
                data = readTimeSamples(meas.N, meas.div, meas.ch);
                if (checkStopMeasurement(false)) {
                    return new double[]{0, 0};
                }
            } else {
                // Capture length in seconds: N * div / base rate, e.g. 8192 * 512 / 100e6 = about
                // 0.042 s.
                double meast = meas.N * meas.div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
                timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, meast), null);
                ConfigManager.setTimeTrace(data[0], timeAxis, -1, +1, 1);
                if (fbAll == true) {
                    ConfigManager.setTimeTrace(data[1], timeAxis, -1, +1, 2);
                }


                double[] pf = new double[]{0, 0};	// beat frequency per channel, -1 if no full period was found
                double mean = 0;
                double hystNeg = 0.4d * fbMin;
                double hystPos = 0.4d * fbMin;

                for (int p = 0; p < 2; p++) {
                    double[][] bd = data[p];
                    // measure one period between two consecutive falling edges
                    int i = nextFallingEdge(bd[1], 0, 0.0, hystNeg, hystPos);
                    int ts = i;
                    int te = 0;
                    int i1 = -1;
                    int i2 = i;
                    int k = 0;
                    i = nextFallingEdge(bd[1], i, 0.0, hystNeg, hystPos);
                    // If the first search already ran off the end, the second search starts past
                    // the data and k stays 0.
                    if (i < bd[1].length) {
                        te = i;
                        k++;
                        i1 = i2;
                        i2 = i;
                    }

                    if (k >= 1) {
                        // k is at most 1 here, so the period is just te - ts samples; multiplied
                        // by the sample step div / base rate it gives seconds, and 1 / seconds
                        // gives Hz.
                        double fbBitPeriodA = (double) (te - ts) / k;
                        double fbStep = meas.div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
                        pf[p] = 1 / (fbBitPeriodA * fbStep);
                    } else {
                        pf[p] = -1;
                    }
                }
                return pf;
            }
        } while (stopFlag == false);
        return new double[]{0d, 0d};
    }

    /**
     * Switches to QUAD each board whose beat peak-to-peak is below fbMin * reducedto, and returns
     * the boards switched. A stop during capture returns NONE with no board switched.
     */
    private ConnectionManager.Board checklock(double fbMin, double th, boolean fbAll, MeasurementSettings meas, double reducedto) {
        double[][][] data = null;
        boolean stopFlag = false;
        boolean foundA = false;
        boolean foundB = false;

        do {
            if (data == null) {
                data = readTimeSamples(meas.N, meas.div, meas.ch);
                if (checkStopMeasurement(false)) {
                    return ConnectionManager.Board.NONE;
                }
            } else {
                for (int p = 0; p < 2; p++) {
                    // Extremes use a parameter of 10 in Helper.getExtremes; pf2[0] is taken as the
                    // maximum and pf2[1] as the minimum.
                    double pf2[] = Helper.getExtremes(data[p][1], 10);
                    double pp2 = pf2[0] - pf2[1];
                    // a small beat amplitude means the board is close to lock: switch it to QUAD
                    if (pp2 < fbMin * reducedto) {
                        if (p == 0) {
                            Log.i("checklock: N=" + meas.N + " Div=" + meas.div + " => beat pp1=" + fbMin + "  peak-peak = " + pp2);
                            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "QUAD");
                            foundA = true;
                        } else {
                            Log.i("checklock: N=" + meas.N + " Div=" + meas.div + " => beat pp2=" + fbMin + "  peak-peak = " + pp2);
                            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "QUAD");
                            foundB = true;
                        }
                    }
                }

                double meast = meas.N * meas.div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
                timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, meast), null);
                ConfigManager.setTimeTrace(data[0], timeAxis, -1, +1, 1);
                if (fbAll == true) {
                    ConfigManager.setTimeTrace(data[1], timeAxis, -1, +1, 2);
                }

                if (foundA) {
                    if (foundB) {
                        return ConnectionManager.Board.BOTH;
                    } else {
                        return ConnectionManager.Board.A;
                    }
                } else {

                    if (foundB) {
                        return ConnectionManager.Board.B;
                    } else {
                        return ConnectionManager.Board.NONE;
                    }
                }

            }
        } while (stopFlag == false);
        return ConnectionManager.Board.NONE;
    }

    /**
     * Repeats the lock check until every requested board reports lock, the measurement is stopped,
     * or "to" milliseconds pass; it returns the last result. The first check always runs because
     * previousLock starts as the requested board.
     */
    private ConnectionManager.Board waitForLock(ConnectionManager.Board board, double pp1, double pp2, double to, boolean quad) {
        // board = board that is expected to be locked for the check
        long start;
        start = System.currentTimeMillis();
        ConnectionManager.Board previousLock = board;
        MeasurementSettings meas = new MeasurementSettings();
        // Fixed capture used for the 20G family: 2^13 = 8192 samples at divider 512 on 2 channels;
        // other devices use the shared CurrentStatus.minimal settings.
        meas.N = (int) Math.pow(2d, 13d);
        meas.div = 512;
        meas.ch = 2;
        do {
            if (previousLock == ConnectionManager.Board.NONE) {
                return ConnectionManager.Board.NONE;
            }
            if (ConnectionManager.getCurrentDevice().isAPPH20GFamily() == false) {
                previousLock = checkLockWithMeasurement(board, CalGainMeasurement.CurrentStatus.minimal, pp1, pp2, quad);
            } else {
                previousLock = checkLockWithMeasurement(board, meas, pp1, pp2, quad);
            }
        } while (checkStopMeasurement(false) == false && (System.currentTimeMillis() - start) <= to);

        return previousLock;

    }

    /**
     * Captures once and classifies the result; a stop during capture returns the requested board
     * as still unlocked.
     */
    private ConnectionManager.Board checkLockWithMeasurement(ConnectionManager.Board board, MeasurementSettings meas, double pp1, double pp2, boolean quad) {
        double[][][] data = null;
        do {
            if (data != null) {
                if (board.contains(ConnectionManager.Board.A)) {
                    ConfigManager.setTimeTrace(data[0], timeAxis, -1, +1, 1);
                }

                if (board.contains(ConnectionManager.Board.B)) {
                    ConfigManager.setTimeTrace(data[1], timeAxis, -1, +1, 2);
                }

                return getUnlockedBoards(board, data, pp1, pp2, quad);
            } else {
                data = readTimeSamples(meas.N, meas.div, meas.ch);
                if (checkStopMeasurement(false)) {
                    return board;
                }
            }
        } while (true);
    }

    // returns the requested boards whose beat signal or offset still shows no lock
    private ConnectionManager.Board getUnlockedBoards(ConnectionManager.Board board, double[][][] data, double pp1, double pp2, boolean quad) {
        double pp1Meas = 0, pp2Meas = 0, pf2[], avg1 = 0, avg2 = 0;
        if (board.contains(ConnectionManager.Board.A)) {
            pf2 = Helper.getExtremes(data[0][1], 10);
            pp1Meas = pf2[0] - pf2[1];
            avg1 = Math.abs(pf2[0] + pf2[1]) / 2.;
        }

        // Board B is only evaluated when the capture holds more than one channel entry;
        // otherwise pp2Meas and avg2 stay 0 and B always counts as locked.
        if (board.contains(ConnectionManager.Board.B) && data.length > 1) {
            pf2 = Helper.getExtremes(data[1][1], 10);
            pp2Meas = pf2[0] - pf2[1];
            avg2 = Math.abs(pf2[0] + pf2[1]) / 2.;
        }

        // For the 20G family both the beat fraction and the QUAD offset limit become 0.25 instead
        // of 0.5.
        double p = 0.5E0;
        double quadLockRange = 0.5E0;
        if (ConnectionManager.getCurrentDevice().isAPPH20GFamily() == true) {
            p = 0.25;
            quadLockRange = 0.25;
        }

        // In QUAD mode an absolute mid-level, |max + min| / 2, above the limit marks the board
        // unlocked before the amplitude test is done; e.g. max 0.9 and min 0.3 give 0.6, which
        // exceeds 0.5.
        if (quad) {
            if (board.contains(ConnectionManager.Board.A) && (avg1 > quadLockRange) &&
                    board.contains(ConnectionManager.Board.B) && (avg2 > quadLockRange))
                return ConnectionManager.Board.BOTH;

            if (board.contains(ConnectionManager.Board.A) && (avg1 > quadLockRange))
                return ConnectionManager.Board.A;

            if (board.contains(ConnectionManager.Board.B) && (avg2 > quadLockRange))
                return ConnectionManager.Board.B;
        }

        // A board counts as unlocked while its measured peak-to-peak exceeds p times its
        // threshold, e.g. pp1 = 1.0 and p = 0.5 flag anything above 0.5.
        if (board.contains(ConnectionManager.Board.A) && p * pp1 < pp1Meas &&
                board.contains(ConnectionManager.Board.B) && p * pp2 < pp2Meas)
            return ConnectionManager.Board.BOTH;

        if (board.contains(ConnectionManager.Board.A) && p * pp1 < pp1Meas)
            return ConnectionManager.Board.A;

        if (board.contains(ConnectionManager.Board.B) && p * pp2 < pp2Meas)
            return ConnectionManager.Board.B;

        return ConnectionManager.Board.NONE;
    }

	private double frequencySearchArround_DIRECT(Board board, double ppm, double[] f){
		Config config = ConfigManager.getConfig();
		int		bit=0, waitTimeMs = 50;
		double  start, stop, deltaF;
		String 	statStr = "";
		double 	fMiddle, fold;
		boolean beatChecked = false, found = false;

		start = f[0]; stop = f[2]; 
		// Start frequencies below 2 MHz are raised to 2 MHz, so the start check only runs when
		// start is strictly above that floor.
		if(start < (double)2E6) start = (double)2E6;

		Log.i( "frequencySearchArround_DIRECT: FREQ SEARCH BETWEEN with start = %.1f  stop = %.1f", start, stop);

		//first check start and stop frequencies  
		if(start > (double)2E6){
			// Status is read after each edge: a 1 at the start or a 0 at the stop means the target
			// is outside the bracket, and the search gives up with -1.
			sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", start) ); //start in FF should give "1",start in FB sould give "0"
			sleepMs(300);
			statStr = sendQuery( Query.GET_STATUS, null  );
			if( statStr == null || statStr.isEmpty() ) return  -1.0;
			try {
				bit =Integer.parseInt(statStr); 
			}catch (NumberFormatException e){}
			if( bit == 1) return -1.0;
		}
		// The stop check only runs below 6.1 GHz, so a higher stop is taken as valid without a
		// status read.
		if( stop < (double)6.1E9){
			sendCommand(Board.A, Cmd.FREQ , String.format("%.0f", stop) );
			sleepMs(300); 	
			if((start <= (double)2.3E8) && (stop > (double)2.3E8)) {
				sleepMs(100); //conservative, because of hardwar crossover 
			}
			if((start <= (double)4.0E8) && (stop > (double)4.0E8)) {
				sleepMs(100); //conservative, because of potential hardwar crossover to 20GHz widebandBAB 
			}
			statStr = sendQuery( Query.GET_STATUS, null  );
			if( statStr == null || statStr.isEmpty() ) return  -1.0; 
			try {
				bit =Integer.parseInt(statStr); 
			}catch (NumberFormatException e){}	
			if( bit == 0) return -1.0; 
		}
		
		//search frequency stop and start  with getStatus
		fMiddle=start; fold =start;
		do{
			sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", fMiddle) );
			config.frequency = (double)fMiddle;
			// Intermediate values are shown only once the bracket is within 1 % of start, which
			// keeps the GUI from redrawing on every step.
			if((Math.abs(start-stop)/start)<0.01) ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);  // just display the "live search" value if the bracket is below 1%
			// Settling time grows with the frequency and with the bracket width: at fMiddle = 1e9
			// and a 100 MHz bracket it is 50 + 4 + 4 = 58 ms.
			deltaF   =(int)(50.0+ fMiddle/2.5E8+ (stop-start)/25E6);// settling time in ms
			// Extra settling is added only when the step moves down across the boundary, judged
			// from the previous midpoint fold.
			if((fMiddle <= (double)2.3E8) && (fold > (double)2.3E8)) {
				deltaF += 200; //conservative, because of hardwar crossover
			}
			if((fMiddle <= (double)4.0E8) && (fold > (double)4.0E8)) {
				deltaF += 200; //conservative, because of potential hardwar crossover to 20GHz widebandBAB 
			}
			sleepMs((int)deltaF);
			statStr = sendQuery( Query.GET_STATUS, null  );
			if( statStr == null || statStr.isEmpty() ) return  -1.0; 
			try {
				bit =Integer.parseInt(statStr); 
			}catch (NumberFormatException e){}	
			
			// The width is tested after the status is read, so the last bit read belongs to the
			// final fMiddle and later decides the sign of the beat correction.
			if( (stop-start) < 250000) { found = true; break; } //stop bisection when start-stop is too close to get a result
			// Status 1 means fMiddle lies above the target, so the upper bound moves down; any
			// other value, including an unparsable reply that leaves the old bit, moves the lower
			// bound up.
			if( bit == 1) stop = fMiddle; else start = fMiddle;
			fold = fMiddle; 
			fMiddle=(stop+start)/2.0;
		}while(!parent.isMeasurementStopped());

		// measurement stopped before the bisection converged
		if(!found) return -1.0;
		
		//now start to find the right beat
		Log.i( "frequencySearchArround_DIRECT: Binary Search detected %.1f", fMiddle);


		double freqBeat = getBeatA((int)Math.pow(2,11), 1, false , false);

		// The beat has no sign, so the side is taken from the last status bit of the bisection.
		if( bit == 1 ) fMiddle -= freqBeat;else fMiddle += freqBeat;  //correct with a crude beat measurement
		sendCommand( Board.A, Cmd.FREQ  ,String.format("%.0f", fMiddle +5000.0) ); //test the other sign choice!
		double tmp = getBeatA((int)Math.pow(2,11),1, false , false); freqBeat = tmp;
		config.frequency = fMiddle; //set frequency to bin search value
		// A beat between 0 and 0.4 MHz at the 5 kHz offset counts as a hit; otherwise a coarse
		// scan from 40 MHz below to 30 MHz above fMiddle follows.
		if(freqBeat > 0 && freqBeat < 400000/*0.4MHz*/ ) return fMiddle;		
		Log.i( "Binary Search failed with %.1f and Beat= %.1f Hz Ampl = %.1f", fMiddle, freqBeat, tmp);


		//now check if frequency range is forbidden by exact beat
		double fstep;
		// The scan window is 70 MHz wide and starts 40 MHz below the bisection result, with 2 MHz
		// steps or 1 MHz steps near the 2 MHz floor.
		double fstart = fMiddle - 4E+7, fstop = fstart + 70E+6;
		if(fstart < 2.1E+8 && fstart > 2.09E8) fstart = 2.3E8; //to avoid 200 MHz range
		if(fstart < 2.0E6)  {
			fstart = 2.05E6;
			fstep = 1.0E6;
			fstop = fstart + 10.0E6;	
		}else{
			fstep = 2.0E6; //increment 2 MHz for all others
		}


		for(double ff=fstart; ff<fstop; ff+=fstep){
			sendCommand( Board.A, Cmd.FREQ  ,String.format("%.0f",  ff)); //frequency
			tmp = getBeatA((int)Math.pow(2,12),1, false , false);				

			//check if beat at deltaF lower ?but not too small?, otherwise scan found frequency	
			if(tmp > 0){
				// A hit needs a beat below 110 kHz and an amplitude above 5 %; the tmp < 0 branch
				// can never be true inside the tmp > 0 block.
				if(  (tmp < 110000/*0.11*/ && getAmpA((int)Math.pow(2,12),128,false) >0.05/* amplitude larger 5% */ ) || tmp < 0){
					return ff;
				}else {ff-=1.0E6;} // go back 1 MHz
				if(ff <fMiddle + 30.0E6){
					ff += 200000.0;
					sendCommand( Board.A, Cmd.FREQ  , String.format("%.0f",ff));
					double _f = tmp;
					tmp = getBeatA((int)Math.pow(2,12),1, false , false); 
					_f=Math.abs(_f-tmp);//difference with respect to minimal beat
					return ff;		
				}
			}
		}
		return -1.0;
	}

	
	/**
	 * Returns -100 as a sentinel when the reply is empty or cannot be parsed, otherwise the power
	 * calibrated for config.frequency.
	 */
	private double getPower(){ //reads and converts
		Config config = ConfigManager.getConfig();
		sendCommand( Board.A, Cmd.SELECT_ANALOG_BOARD, "A"  );
		String resp;
		resp = sendQuery( Query.POW, null  );
		if( resp == null || resp.isEmpty() ) return -100.0;
		try {
			return	ConfigManager.calibratePower(config.frequency,false,Double.parseDouble(resp));
		} catch (NumberFormatException e) {
			return -100.0;
		} 
	}

	
	/**
	 * Estimates the sign and size of the frequency error from two beats taken 2 x prescaler x 5
	 * kHz apart; the difference should equal deltaF, and a ratio outside 0.8 to 1.2 triggers one
	 * more beat reading.
	 */
	private boolean checkBeatForPeriodicFreqSearch(){
		Config config = ConfigManager.getConfig();
		
		if(!ConfigManager.searchdone) return freqSearchFailed(); 
		Log.i("checkBeatForPeriodicFreqSearch: f="+config.frequency);
		boolean filter = config.frequency < 3.0E7;

		if( !ConnectionManager.isConnected() ) return freqSearchFailed(); // is shared between both references
		if( config.phn.references[0].type.isExternal() ) return freqSearchFailed(); 
		if(parent.isMeasurementStopped())  return freqSearchFailed();
		
		double prescaler = ConnectionManager.getPrescaler();

		double freqBeat1, freqBeat2, deltaF = 5000.0;

		// send gain and find out if a beat becomes visible
		sendCommand( Board.BOTH, Cmd.VTUNE	, String.format("%.1f",7.0));
		sendCommand( Board.BOTH, Cmd.MODE	, "OPEN");
		sendCommand( Board.BOTH, Cmd.LNA_GAIN , String.format("%.1f", 0.0));

		MeasurementSettings fastSet = new MeasurementSettings();
		// The minimal settings are computed lazily, once, and then reused for every later periodic
		// check.
		if( CurrentStatus.minimal == null ){
			Log.i("checkBeatForPeriodicFreqSeeach WARNING: CurrentStatus.minimal  UNDEFINED");
			CurrentStatus.minimal = new MeasurementSettings();
			CurrentStatus.minimal = getMinimalSettings_1F( Board.A );
			if(checkStopMeasurement( false )) return false;
		}
		fastSet = CurrentStatus.minimal;

		// set new frequency and check beat at this frequency

		sendCommand( Board.BOTH, Cmd.FREQ  , String.format("%.0f", config.frequency + (double)prescaler *5000.0));
		// The amplitude snapshot uses four times the minimal N as a quick test before any beat
		// frequency is measured.
		if(getAmpA(4*fastSet.N, fastSet.div,false) < 0.05) //make snapshot with very fast settings
		{ //no beat visible: return and do nothing
			if(checkStopMeasurement( false )) return false;
			Log.i("checkBeatForPeriodicFreqSearch: No beat"); getBeatA((int)Math.pow(2,12), 2, true, false);
			return freqSearchFailed();
		}		 

		// check beat and calculate gradient
		freqBeat1 = 0.0; freqBeat2 = 0.0;
		freqBeat1=getBeatA((int)Math.pow(2,12), 2, true, false); //frequency 1
		if(checkStopMeasurement( false )) return false;
		sendCommand( Board.BOTH, Cmd.FREQ  , String.format("%.0f",  config.frequency + (double)2.0*prescaler*deltaF));
		sleepMs(10);//get the pll in LOCK
		freqBeat2=getBeatA((int)Math.pow(2,12), 2, false, false); // frequency 2
		if(checkStopMeasurement( false )) return false;
		double ratio = (freqBeat2 - freqBeat1)/deltaF; 
		if(ratio < 0.8 ||  ratio > 1.2){ //redo scan
			Log.i("checkBeatForPeriodicFreqSearch: ERROR:  beat1="+freqBeat1+" beat2="+freqBeat2+" should be deltaF="+deltaF);

			if( !ConnectionManager.getCurrentDevice().isAPPH20GFamily() ){
				freqBeat2=getBeatA((int)Math.pow(2,12), 2, false, false);
			}else{
				freqBeat2=getBeatA((int)Math.pow(2,12), 128, false, filter);//apph20G may get a filter as well 
			}
			if(checkStopMeasurement( false )) return false;
		}

		Log.i("checkBeatForPeriodicFreqSearch: pre="+prescaler+" beat1="+freqBeat1+" beat2="+freqBeat2+" should be deltaF="+deltaF);

		// Above 25 MHz, a beat larger than 14 times the board A sensitivity plus deltaF is treated
		// as not found.
		if(config.frequency > (double)2.5E7 && freqBeat1 > 14.0 * config.phn.getSens(Board.A) + deltaF) return  freqSearchFailed();//too highfrequency! not found
		if(freqBeat1 <= 0.0 && freqBeat2 <= 0.0) return freqSearchFailed();

		// get current frequency of desired frequency
		if(freqBeat1>freqBeat2)
			config.frequency += prescaler * (freqBeat1+deltaF);
		else 
			config.frequency -= prescaler *(freqBeat2-2*deltaF);
		sendCommand( Board.BOTH, Cmd.FREQ  , String.format("%.0f",  config.frequency + (double)prescaler * 5000.0));

		ConfigManager.beatValid = true;
		CurrentStatus.validP = true;
		updateTab();
		return freqSearchSuccess_unlocked();
	}

	
	public double getFreq(){
		sendCommand( Board.A, Cmd.FREQ_MEAS , "" );
		final String result = sendQuery( Query.FREQ, null, 2000 );
		try {
			double freq = Double.parseDouble( result );
			// The measured frequency is scaled down by 9 ppm; a null or unparsable reply returns
			// -1.
			return freq * (1-9E-6);
		} catch (Exception e) {
			return -1.0;
		}
	}

	
	public MeasurementSettings getMinimalSettings( Board b ){
		MeasurementSettings set = new MeasurementSettings();
		set.setExp(11, 2, 2 );
		Config c = ConfigManager.getConfig();
		// When the sensitivity is zero the division gives infinity, which is clamped to 0.1 s and
		// then set to 0.1 s explicitly.
		double meastime = 1/c.phn.getSens( Board.A );

		if(meastime < 0.001) meastime = 0.001;
		if(meastime >  0.1) meastime =  0.1;
		if(c.phn.getSens( Board.A )==0.0) meastime = 0.1;
		set.div = 512; //divider trying to speed up display;
		if(meastime>0.01) set.div *=4;

		if( c.phn.references[0].type.isExternal() )	{
			set.div = 512;
			double sens = c.phn.getSens( Board.A );

			// Both branches give 32, so the frequency makes no difference here.
			set.div = (c.frequency < 30E+6) ? 32 : 32; //external version has no filter switch

			if(sens > 1000) set.div=32;
			if(sens > 2000) set.div=8;
			if(sens > 8000) set.div=1;

			set.exp = 12; set.N = (int)Math.pow(2, 12);
			// For external references the minimum capture time is half a period of the external
			// sensitivity; without the low-pass filter the divider doubles until that time is
			// covered.
			meastime = 0.5/c.phn.refExtSensA;
			boolean useLowPassFilter =
					(ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG20G_2D &&
							c.frequency < 30E+6 );
			useLowPassFilter = useLowPassFilter ||
					(ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG20G_2D &&
							c.frequency <  8E+6 );
			if(!useLowPassFilter ) {
				while(set.getMeasurementTimeS() < meastime ) set.div *= 2;//set to minimum divider
			}
		}else{
			set.div = 16;
			meastime = 0.001;
			if(ConnectionManager.getCurrentDevice().hasAnalogOlderThan( AnalogBoard.ANALOG20G_2A )) { //original clock
				if (c.frequency > 2e8 ) set.div = 16; //512 is too agressive!
				if (c.frequency > 3.2e9 )  set.div = 8; //60 is too agressive!
				if( c.frequency < 30e6 ) {
					set.div = 4;//NEW! DETAILED SLOPE DEPENDEND GAIN
					meastime = 0.001;
				}
			}else{
				set.div = 32;// DUMMY 128 for the gain does not work to get a clean 100 MHz sine wave
				meastime = 0.001;
				if( c.frequency < 30e6 ) {
					set.div = 4;//NEW! DETAILED SLOPE DEPENDEND GAIN
					meastime = 0.001;
				}
			}
			// Boards of 2B or newer override every divider chosen above.
			if(ConnectionManager.getCurrentDevice().hasAnalogOrNewer(AnalogBoard.ANALOG20G_2B) ){
				set.div = 8;
				meastime = 0.0001;
				if(c.frequency > 3e7)  set.div = 16; // 256 too agressive
				if(c.frequency > 1e9)  set.div = 2; //256 too agressive
				if(c.frequency > 4e9)  set.div = 2;
				if( c.frequency < 30e6 && ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG20G_2D ) {
					set.div = 1;
					meastime = 0.0005;
				} //0.5 ms otherwise we loose the 500 KHz filter
			}
		}
		// N follows from capture time, sampling rate and divider, is capped at 2^20 and rounded up
		// to a power of two no smaller than 2^8; for example 1 ms at 100 MS/s with div 16 gives
		// 6250, which rounds up to 8192.
		set.N = (int)(meastime * ConnectionManager.getCurrentDevice().getBaseSamplingRate()/set.div);
		if(set.N > Math.pow(2.0,20)) set.N = (int)Math.pow(2.0,20);
		set.exp=8; //smallest power of two that holds N
		while(Math.pow(2,set.exp) < set.N)  set.exp++;
		set.N = (int)Math.pow(2,set.exp);

		if(c.frequency < 30E+6) { //fill the mask, because the 500kHz filter is introducing low frequency noise!
			while(set.getMeasurementTimeS() < meastime ) set.div *= 2;//set to minimum divider
		}
		Log.i("getMinimalSettings:  "+set.toString() + " -> " + set.getMeasurementTimeS()+ "s");
		return set;
	}

	
	public MeasurementSettings getMinimalSettings_old( Board b ){
		MeasurementSettings set = new MeasurementSettings();
		set.setExp(11, 2, 2 );
		Config c = ConfigManager.getConfig();
		double meastime = 1/c.phn.getSens( Board.A );
		Log.i("getMinimalSettings:  sens=" + c.phn.getSens( Board.A ) + " -> 1/sens = "+meastime+"s"); 

		if(meastime < 0.001) meastime = 0.001;
		if(meastime >  0.1) meastime =  0.1;
		set.div = 512; //divider trying to speed up display;
		if(meastime>0.01) set.div *=4;

		if( c.phn.references[0].type.isExternal() ) {
			set.div = (c.frequency < 3e7)?32:512; //external version has no filter
			set.exp = 12; set.N = (int)Math.pow(2, 12);
			meastime = 0.1/c.phn.refExtSensA;
			if(c.frequency > 3e7 )  //take care of divider far out of the capture time
				while(set.getMeasurementTimeS() < meastime ) set.div *= 2;//set to minimum divider
		}else{
			if( c.frequency > 2e8 ) set.div = 128;
			if( c.frequency > 3.2e9 ) set.div = 4;
			if( c.frequency < 30e6 ) {
				set.div = 4;//NEW! DETAILED SLOPE DEPENDEND GAIN
				meastime = 0.001;
			}
		}

		set.N = (int)(meastime * ConnectionManager.getCurrentDevice().getBaseSamplingRate()/set.div);
		if(set.N > Math.pow(2.0,20)) set.N = (int)Math.pow(2.0,20);
		set.exp=8; //smallest power of two that holds N
		while(Math.pow(2,set.exp) < set.N) set.exp++;
		set.N = (int)Math.pow(2,set.exp);

		if(c.frequency < 3e7) { //fill the mask, because the 500kHz filter is introducing low frequency noise!
			while(set.getMeasurementTimeS() < meastime ) set.div *= 2;//set to minimum divider
		}
		Log.i("getMinimalSettings:  "+set.toString() + " -> " + set.getMeasurementTimeS()+ "s");
		return set;
	}
	

	public double[] updateTab() {
		double prescaler = ConnectionManager.getPrescaler();
		Config config = ConfigManager.getConfig();
		String tuneBstr;
		double [] tune= {0.0, 0.0};// both boards initialized to zero

		sendCommand( Board.A, Cmd.SELECT_ANALOG_BOARD, "A"  );
		tuneBstr = sendQuery( Query.VTUNE, null  );
		if( tuneBstr != null && !tuneBstr.isEmpty() ) {
			try {	tune[0] = Double.parseDouble(tuneBstr); } catch (NumberFormatException e) { }
		}

		sendCommand( Board.B, Cmd.SELECT_ANALOG_BOARD, "B"  );
		tuneBstr = sendQuery( Query.VTUNE, null  );
		if( tuneBstr != null && !tuneBstr.isEmpty() ) {
			try{ tune[1] = Double.parseDouble(tuneBstr); } catch (NumberFormatException e) { }
		}


		// Frequency trace: time, frequency, beat power and Vtune of both boards
		double currentTime = (double) (System.currentTimeMillis()-freqTraceStart) / 1000d;
		// Each row holds seconds since creation, frequency in MHz, beat power, Vtune B and Vtune
		// A; the plotted traces read Vtune in that order.
		freqTraceList.add ( new double[]{currentTime, config.frequency/(1E+6), ConfigManager.beatPower, tune[1],tune[0]} );
		// only 30 sec of data are plotted! after dataList has the same size, add and remove at same time
		while(!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < currentTime - 30){
			freqTraceList.remove(0);
		}
		//distribute the recorded data in 3 subsets
		double[][] dataF = new double[2][freqTraceList.size()];
		double[][] dataP = new double[2][freqTraceList.size()];
		double[][] dataT = new double[3][freqTraceList.size()];//Vtune saved as additional trace.
		for(int i = 0; i < freqTraceList.size(); i++) {
			// Times are stored relative to now, so plotted x values run from about -30 to 0.
			dataT[0] [i] = dataP[0][i] = dataF[0][i] = freqTraceList.get(i)[0] - currentTime;
			dataF[1][i] = freqTraceList.get(i)[1];
			dataP[1][i] = freqTraceList.get(i)[2];
			dataT[1][i] = freqTraceList.get(i)[3];
			dataT[2][i] = freqTraceList.get(i)[4];
		}
		Log.i("update(): VtuneA : "+ tune[0]+ " VtuneB : " +tune[1]);
		double d= config.phn.refA_intvTuneMax-config.phn.refA_intvTuneMin;
		ConfigManager.refreshGui( GuiUpdate.FREQUENCY );
		// The plot limits are the frequency plus and minus half the internal Vtune span times the
		// sensitivity and the prescaler.
		ConfigManager.setFreqTrace( dataF, dataP, dataT, config.frequency - prescaler * d/2.0 * config.phn.refIntSensA,
				config.frequency + prescaler * d/2.0 * config.phn.refIntSensA );
		// remove old values again
		while(!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < currentTime - 30){
			freqTraceList.remove(0);
		}
		return tune;
	}
	
	
	public MeasurementSettings getMinimalSettings_1F( Board b ){
		MeasurementSettings set = new MeasurementSettings();
		set.setExp(8, 2, 2 );
		Config c = ConfigManager.getConfig();
		double meastime =1/ c.phn.getSens( Board.A );
		// A capture time above 1 s, which comes from a sensitivity below 1, falls back to 1 ms
		// instead of being clamped to 1 s.
		if(meastime >  1) meastime =  0.001;
		if(meastime < 0.001) meastime = 0.001;
		set.div = 8;//divider trying to speed up display;
		if( c.frequency > 0.1e9 ) set.div = 2;
		if( c.frequency > 3.2e9 ) set.div = 2;
		// External references below 99 MHz use divider 256, which makes N much smaller for the
		// same capture time.
		if( c.phn.references[0].type.isExternal() &&  c.frequency < 99e6 ) set.div = 256;
		set.N = (int)(meastime * ConnectionManager.getCurrentDevice().getBaseSamplingRate()/set.div);
		set.exp=8; //smallest power of two that holds N
		while(Math.pow(2,set.exp) < set.N) set.exp++;
		set.N = (int)Math.pow(2,set.exp);
		return set;
	}

    /**
     * Runs its command sequence only once while ConfigManager.doInit is set, then clears it;
     * IOExceptions are swallowed.
     */
    public void prepareDeviceForFreqSearch() {
        try {
            if (ConfigManager.doInit) {
                initializeDevice(ConnectionManager.Board.BOTH);
                ConfigManager.doInit = false;
                ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "OPEN");
                ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "OPEN");
                ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.0));
                ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, "0");
                ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, "100000000");
                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ_MEAS_TIME, "0.05");
                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "OPEN");
                ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "OPEN");
                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f", 7.0));

            }
        } catch (IOException e) {

        }
    }

    /**
     * Frequency search for the 1F analog board: coarse detection through the MUX divider, then
     * beat-based refinement on board A.
     */
    public boolean fullSearch_1F() {
        int samplesCoarse = 32 * 1024;
        int samplesFine = 16 * 1024;
        int lowerlimitFed = (int) 1E6;
        Log.i("-------------------------------------------------------------------------------");
        Log.i("  fullSearch_1F: ");
        double freq = -1;
        Config config = ConfigManager.getConfig();
        if (!ConnectionManager.isConnected()) {
            // Not connected, or first reference external: search is not possible and the failure
            // path runs.
            return freqSearchFailed();
        }
        if (config.phn.references[0].type.isExternal()) {
            return freqSearchFailed();
        }
        if (parent.isMeasurementStopped()) {
            return false;
        }
        // Only reference 0 is used here; reference 1 is disabled.
        ConnectionManager.enableReference(config.phn.references[0]);
        ConnectionManager.disableReference(config.phn.references[1]);
        if (parent.isMeasurementStopped()) {
            return false;
        }
        try {
            initializeDevice(ConnectionManager.Board.A);
            if (checkStopMeasurement(false)) {
                return false;
            }
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "OPEN");
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "OPEN");
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 30.0));
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, "0");
            // Config attenuation is kept in step with the IN_ATT 0 just sent.
            config.phn.attenuation = 0.0;
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.VTUNE, String.format("%.1f", 7.0));
            ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX);
        } catch (IOException e) {
        }
        if (parent.isMeasurementStopped()) {
            return false;
        }
        boolean success = false;
// 50MHz Check
        int ratio = 1000;
        if (!success) {
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, "10E6");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX, "ON");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d", ratio));
            sleepMs(200);
            double f = countFrequency(samplesCoarse, 2, false, 0.4);
            // The counter sees the MUX output, so the reading is multiplied back by the divider;
            // e.g. 50 kHz counted at ratio 1000 gives 5E7 Hz.
            f = f * ratio;
            Log.i("  try 50MHz (ADF4002) yields " + f);
            // Accept only results above lowerlimitFed (1 MHz) and at most 350 MHz; anything else
            // falls through to the next check.
            if (f > lowerlimitFed && f <= 3.5E8) {
                success = true;
            }
            if (success) {
                ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);
                freq = f;
                ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
                double bf = getBeatA(samplesFine, 1, false, false);
                // A candidate from the counter is confirmed only if a beat above 0.03 is seen on
                // the phase-noise path; otherwise the next check runs.
                success = bf > 0.03;
            }
        }
        if (parent.isMeasurementStopped()) {
            return false;
        }
//end 50MHz Check
// 13GHz Check
        if (!success) {
            // Second attempt uses a larger divider and 60 dB LNA gain with the device tuned to 13
            // GHz.
            ratio = 100000;
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 60.0));
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, "13E9");
            ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX);
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d", ratio));
            sleepMs(200);
            double f = countFrequency(samplesFine, 1, false, 0.02);
            // Count is scaled by the divider and a further factor 8; e.g. 10 Hz counted at ratio
            // 100000 gives 8E6 Hz.
            f = f * ratio * 8;
            Log.i("  try 13GHz (prescaler = 8 ) yields " + f);
            if (f > 1.5E8 && f < 26.6E9) {
                Log.i("    -> first guess after MUX measurement: %s", Helper.freq2StrPrec(f, 10.0));
            }
            if (f > 1.5E8 && f < 26.6E9) {
                success = true;
            }
            if (success) {
                ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);
                freq = f;
                ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
                double bf = getBeatA(samplesCoarse / 32, 1, false, false);
                success = bf > 0.0;
            }
        }
        if (parent.isMeasurementStopped()) {
            return false;
        }
//end 13GHz Check
// 1GHz Check
        if (!success) {
            // Third attempt, tuned to 1 GHz; runs only when both earlier checks failed.
            ratio = 2000;
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, "1000E6");
            ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX);
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d", ratio));
            sleepMs(200);
            double f = countFrequency(samplesFine / 2, 1, false, 0.02);
            // Count is scaled by the divider and a further factor 4; e.g. 50 Hz counted at ratio
            // 2000 gives 4E5 Hz.
            f = f * ratio * 4;
            Log.i("  try 1GHz (ADF4106) yields " + f);
            if (f > 4E7 && f < 1E9) {
                success = true;
            }
            if (success) {
                ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);
                freq = f;
                ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
                double bf = getBeatA(samplesCoarse / 32, 1, false, false);
                success = bf > 0.0;
            }
        }
        if (parent.isMeasurementStopped()) {
            return false;
        }
//end 1GHz Check
        if (!success) {
            return false;
        }

        // LNA gain back to 0 before the sensitivity query and beat measurements that follow.
        ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.0));
        String resp = ConnectionManager.sendQuery(ConnectionManager.Query.FM_SENS, null);

        if ((resp != null) && (!resp.isEmpty())) {
            try {
                // Both sensitivities are seeded from board A's reply times the prescaler; board B
                // is re-queried after the final frequency is known.
                config.phn.refIntSensA = config.phn.refIntSensB = ConnectionManager.getPrescaler() * Double.parseDouble(resp);
            } catch (NumberFormatException nfe) {
            }
        }
        ConfigManager.getConfig().frequency = freq;
        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
        ConnectionManager.updateSensFromDevice();
        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
        double logPrescaler = ConnectionManager.getPrescaler();
        // Sample count and divider for all later beat measurements come from the minimal settings
        // chosen at this frequency.
        CurrentStatus.minimal = getMinimalSettings_1F(ConnectionManager.Board.A);
        int samples = CurrentStatus.minimal.N;
        int div = CurrentStatus.minimal.div;

        timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, 1E-3), null);
        double fBeat = getBeatA(samples, div, false, false);
        // Above 500 kHz the beat is large enough that the side is probed directly: step up by
        // prescaler*fBeat, then down by twice that, and keep the side with the smaller beat.
        if (fBeat > 500E3) {
            freq = freq + logPrescaler * fBeat;
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
            double fBeat1 = getBeatA(samples, div, false, false);
            if (parent.isMeasurementStopped()) {
                return false;
            }
            // Stepping down by 2*logPrescaler*fBeat lands one beat below the starting frequency,
            // mirror of the previous step.
            freq = freq - 2 * logPrescaler * fBeat;
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
            double fBeat2 = getBeatA(samples, div, false, false);
            if (parent.isMeasurementStopped()) {
                return false;
            }
            // If the upper probe beat was smaller, return to the upper side by adding back the
            // same 2*logPrescaler*fBeat.
            if (fBeat1 < fBeat2) {
                freq = freq + 2 * logPrescaler * fBeat;
                ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
            }
            // Re-measure at the chosen side so the half-beat probing below uses the remaining
            // offset.
            fBeat = getBeatA(samples, div, false, false);
            if (parent.isMeasurementStopped()) {
                return false;
            }
        }

        // Probe half a beat below and above the current setting; whichever side gives the smaller
        // beat shows which side of the signal freq lies on.
        double freq_f1 = freq - 0.5 * logPrescaler * fBeat;
        double freq_f2 = freq + 0.5 * logPrescaler * fBeat;

        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq_f1));
        sleepMs(10);
        double f1 = getBeatA(samples, div, false, false);
        if (parent.isMeasurementStopped()) {
            return false;
        }
        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq_f2));
        sleepMs(10);
        double f2 = getBeatA(samples, div, false, false);
        if (parent.isMeasurementStopped()) {
            return false;
        }
        // A negative beat is clamped to 1.0 so the f1/f2 comparison still yields a direction, not
        // a sign artefact.
        if (f1 < 0.0) {
            f1 = 1.0;
        }
        if (f2 < 0.0) {
            f2 = 1.0;
        }

        // A larger beat at freq_f2 means the signal is below freq, so step down by one full beat
        // times the prescaler; otherwise step up.
        if (f2 > f1) {
            freq = freq - logPrescaler * fBeat;
        } else {
            freq = freq + logPrescaler * fBeat;
        }

        Log.i("  fullSearch_1F: finished with f = %.6f MHz, samples=%d  div=%d", freq / 1e6, samples, div);
// set frequency on both for correct sensitivity setting later
        ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));

        resp = ConnectionManager.sendQuery(ConnectionManager.Query.FM_SENS, null);
        if ((resp != null) && (!resp.isEmpty())) {
            try {
                config.phn.refIntSensB = Double.parseDouble(resp);
            } catch (NumberFormatException nfe) {
            }
        }

        // Board A is still at freq_f2 from the probing and must be set to the final frequency
        // before its query.
        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
        resp = ConnectionManager.sendQuery(ConnectionManager.Query.FM_SENS, null);
        if ((resp != null) && (!resp.isEmpty())) {
            try {
                config.phn.refIntSensA = Double.parseDouble(resp);
            } catch (NumberFormatException nfe) {
            }
        }

        ConnectionManager.updateSensFromDevice();

// write the new frequency to config
        ConfigManager.getConfig().frequency = freq;
// reflect the new frequency to user
        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
        CurrentStatus.validF = true;
        return freqSearchSuccess_unlocked();
    }

    /**
     * Entry point for periodic search: dispatches 20G-family and 1F devices to their own searches
     * before the generic range scan.
     */
    public boolean fullSearchForPeriodicFreqSearch() {
        // Set before dispatch, so it is true even when a device-specific search runs or fails.
        ConfigManager.searchdone = true;
        if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) return fullSearch_20G_ATE();
        if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F)
            return fullSearch_1F();
        Config config = ConfigManager.getConfig();
        if (!ConnectionManager.isConnected()) {
            return freqSearchFailed();
        }
        if (config.phn.references[0].type.isExternal()) {
            return freqSearchFailed();
        }
        if (parent.isMeasurementStopped()) {
            return false;
        }
        // Last known frequency becomes the centre of the first search range.
        double freqE = config.frequency;
        ConnectionManager.enableReference(config.phn.references[0]);
        ConnectionManager.enableReference(config.phn.references[1]);
        if (parent.isMeasurementStopped()) {
            return false;
        }
        try {
            initializeDevice(ConnectionManager.Board.BOTH);

            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, "0");
            // VTUNE starts midway between board A's tuning limits.
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.VTUNE, String.format("%.1f", (config.phn.getvTuneMin(ConnectionManager.Board.A) + config.phn.getvTuneMax(ConnectionManager.Board.A)) / 2.0));
            ConnectionManager.setPath(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.PN);

            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "OPEN");
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.MODE, "OPEN");
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "NORM");
            ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.0));
        } catch (IOException e) {
        }

        double tolInitial = 0.000001;
        if (parent.isMeasurementStopped()) {
            return false;
        }
        // search ranges, tried in order until one yields a frequency
        double[][] f = {
                {freqE - 11E6, 22E6, freqE + 11E6},
                {5E6, 5E6, 15E6},
                {10E6, 85E6, 230E6},
                {224E6, 6E6, 233E6},
                {231E6, 100E6, 400E6},
                {250E6, 100E6, 401E6},
                {280E6, 100E6, 401E6},
                {299E6, 100E6, 401E6}
        };
        // Devices without the IS400 source get a wider range list reaching into the GHz region;
        // each row is passed as is to frequencySearchArround_DIRECT.
        if(!ConnectionManager.getCurrentDevice().hasIS400Source()){
            f = new double[][]{
                    {freqE - 100E6,1000000,freqE+100E6},
                    {5000E6,1000E6,6100E6},
                    {400E6,1000E6,5100E6},
                    {3000E6,1000E6,5100E6},
                    {2000E6,1000E6,4100E6},
                    {900E6,1000E6,3000E6},
                    {400E6,1000E6,6000E6},
                    {5E6, 5E6, 15E6},
                    {10E6, 85E6, 230E6},
                    {224E6, 6E6, 250E6},
                    {231E6, 100E6, 255E6},
                    {250E6, 100E6, 400E6},
                    {350E6, 100E6, 399999900},
                    {299E6, 100E6, 401E6},
                    {400E6, 100E6, 480E6}
            };
        }
        // Ranges are tried in order; the first positive result ends the scan, and a stop request
        // reports failure.
        for (int i = 0; i < f.length; i++) {
            freqE = frequencySearchArround_DIRECT(ConnectionManager.Board.A, tolInitial, f[i]);
            if (parent.isMeasurementStopped()) {
                return freqSearchFailed();
            }
            if (freqE > 0.0) {
                break;
            }
        }
        // A negative value after all ranges means no range found a frequency.
        if (freqE < 0.0) {
            return freqSearchFailed();
        }
        ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freqE));
        ConnectionManager.updateSensFromDevice();
        config.frequency = freqE;
        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
        // Ensures minimal is not null before validM is set, since it is replaced only afterwards.
        if (CurrentStatus.minimal == null) CurrentStatus.minimal = new MeasurementSettings();
        CurrentStatus.validM = true;
        CurrentStatus.minimal = getMinimalSettings_1F(ConnectionManager.Board.A);
        timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, 1E-3), null);
        Log.i("fullSearchForPeriodicFreqSearch: NEW FREQ=" + freqE);
        CurrentStatus.validF = true;
        CurrentStatus.freq = freqE;
        currentLockState = eFreqState.UNLOCKED;
        ConnectionManager.updateSensFromDevice();
        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
        config.frequency = freqE;
        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

        Log.i(" fullSearchForPeriodicFreqSearch:     completed f=%.8f    ",freqE);
        sleepMs(10);
        return freqSearchSuccess_unlocked();
    }

	private boolean measureBeatForPeriodicFreqSearch_1F()
	{
		Config config = ConfigManager.getConfig();
		MeasurementSettings fastSet = new MeasurementSettings();
		
		try {
			if(!ConnectionManager.isConnected()) return freqSearchFailed();
			if(config.phn.references[0].type.isExternal()) return freqSearchFailed();
			if(checkStopMeasurement(false)) return false;
			
			fastSet = CurrentStatus.minimal;
			
			// Above 6.1 GHz the beat is not measured. The power is forced to -100 dBm, but both
			// flags are still set to valid.
			if(config.frequency > 6.1e9) 
			{
				ConfigManager.beatPower = -100;
				CurrentStatus.validP = true;
				ConfigManager.beatValid = true;
			}
			else
			{

				// For the measurement, the prescaler is held at 1 and the tuning is set 5000 Hz
				// above the DUT frequency.
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "OFF");
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.PRESCALER, "1");
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency + 5000));
				
				// The fixed input attenuation steps down as frequency rises: 20 dB, then 15 dB
				// above 0.7 GHz, then 8 dB above 3 GHz.
				double att = 20.0;	
				if(config.frequency > 0.7e9) att = 15.0;
				if (config.frequency>3e9) att = 8;
				if (config.frequency>5e9) att = 8.;
				
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", att));

				double pp = getAmpA( fastSet.N, fastSet.div, false);

				if (checkStopMeasurement(false) ) return false;
				
				// A negative amplitude is treated as a failed reading and aborts the search
				// without the failure bookkeeping.
				if (pp < 0 || checkStopMeasurement(false)) return false;

				// With pp as the peak-to-peak voltage, pp*pp*2.5 is taken as the power in mW
				// before 10*log10 turns it into dBm. Example: pp = 0.2 V gives 0.1 mW, which is
				// -10 dBm.
				double beatpower = convertBeatToDutPower(10. * Math.log10(pp*pp*2.5), config.frequency, att);// some corrections and assumption, inlcuding coupler coupling and pad attenuation
				// A change of more than 0.5 dB since the last reading marks the attenuation as
				// stale, so the finally block adjusts it again.
				if (Math.abs(beatpower - ConfigManager.beatPower) > 0.5 )
				{
					CurrentStatus.validA = false;
				}
				ConfigManager.beatPower = beatpower;
				Log.i("measureBeatForPeriodicFreqSearch_1F: Deteced RF strength (dBm)=" + ConfigManager.beatPower);
				
				if (ConfigManager.beatPower < -20)
				{
					CurrentStatus.validA = false;
					ConfigManager.beatValid = false;
				}	
				CurrentStatus.validP = ConfigManager.beatValid;
				ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);

				if (ConfigManager.beatPower < -20 ) return freqSearchFailed();
				
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency - 5000));
				
			}
		}
		finally
		{
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency + 5000));

			// auto attenuation
			try
			{
				if (config.phn.autoAtt && !CurrentStatus.validA)
				{
					// This only runs when auto attenuation is enabled and the level was judged
					// stale or too weak.
					config.phn.attenuation = adjustInputAttenuation(ConnectionManager.Board.BOTH, fastSet, false );
					if(checkStopMeasurement(false)) return false;
				}
					ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
					Log.i(" ATT WITH PRESCALER ON: -> %.1fdB", config.phn.attenuation);
			}
			catch (IOException e){
			}

		}

		// This line is reached only when no early return fired. The attenuation is then taken as
		// valid for the next call.
		CurrentStatus.validA = true;
		return true;		
	}	


	/**
	 * Measures the beat level, retunes the attenuation if needed and returns true only when the
	 * search failed. Otherwise it returns false.
	 */
	private boolean measureBeatForPeriodicFreqSearch()
	{
		// 20G-family devices skip the beat measurement and report an unlocked success. 1F analog
		// boards use their own routine.
		if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) return freqSearchSuccess_unlocked();
		if(ConnectionManager.getCurrentDevice().getAnalogBoard()==APDevice.AnalogBoard.ANALOG_1F)
			return measureBeatForPeriodicFreqSearch_1F();
			
		Config config = ConfigManager.getConfig();

		if(!ConnectionManager.isConnected()) return freqSearchFailed();
		
		if(config.phn.references[0].type.isExternal()) 
		{
			return freqSearchFailed();
		}

		if (checkStopMeasurement(false)) return false;
		
		MeasurementSettings frfast = CurrentStatus.minimal;

		double pp = getAmpA(frfast.N,frfast.div,false);

		if(checkStopMeasurement(false)) return false;

		double beat =convertBeatToDutPower(10. * Math.log10(pp*pp*2.5), 
				config.frequency, config.phn.attenuation);

		Log.i("measureBeatForPeriodicFreqSearch:  Vpp=%.3f V, beatpower=%.1f dBm (uncorr %.1fdBm), att=%.1fdB",pp, beat,10. * Math.log10(pp*pp*2.5), config.phn.attenuation);
		if(beat < -20) ConfigManager.beatValid = false;
		CurrentStatus.validP = ConfigManager.beatValid;
		
		try
		{
			if(config.phn.autoAtt)
			{
				// The attenuation is readjusted when the level moved more than 3 dB, the amplitude
				// exceeds 0.38 Vpp, or the signal is weak while attenuation is still applied.
				if((Math.abs(beat - ConfigManager.beatPower)>3 || pp> 0.38|| (beat < -10 && config.phn.attenuation>0)))
				{
					double attAdjusted = adjustInputAttenuation(ConnectionManager.Board.BOTH, frfast, false );
					if(checkStopMeasurement(false)) return false;
					config.phn.attenuation = attAdjusted;
					ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));

					pp=getAmpA(frfast.N,frfast.div,false);//measure Vpp again
					if(checkStopMeasurement(false)) return false;
					
					beat =convertBeatToDutPower(10. * Math.log10(pp*pp*2.5), 
							config.frequency ,attAdjusted);//again for new attenuation
					ConfigManager.beatPower = beat;
					// After readjustment the validity limit is -15 dBm, stricter than the -20 dBm
					// used before.
					if(beat < -15) ConfigManager.beatValid = false;
					CurrentStatus.validP = ConfigManager.beatValid;
					
					Log.i("after adjust Vpp = %.1f Vpp beatpower=%.1f dBm  att=%.1fdB", pp,beat, config.phn.attenuation);
				}
			}
			else
			{
				ConfigManager.beatPower = beat;
			}
			ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
			Log.i("Vpp = %.1f Vpp beatpower=%.1f dBm  att=%.1fdB", pp,beat, config.phn.attenuation);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// This reads the stored beatPower, which is only updated here when auto attenuation ran a
		// readjustment or is off.
		if(ConfigManager.beatPower<-20)
		{
			ConfigManager.beatPower=beat;

			CurrentStatus.validA = false;
			CurrentStatus.validF = false;
			CurrentStatus.validM = false;
			CurrentStatus.validP = false;
			ConfigManager.beatValid = false;

			return freqSearchFailed();
		}

		return false;		
	}

	private double convertBeatToDutPower(double beat, double f, double att)
	{
		double loss = 0;

		double[] mF = new double[ConfigManager.powerCalibration.size()];
		double[] mL = new double[ConfigManager.powerCalibration.size()];
		for (int i = 0; i < mF.length; i++)
		{
			mF[i] = ConfigManager.powerCalibration.get(i)[0];
			mL[i] = ConfigManager.powerCalibration.get(i)[1];
		}
		int ind = 1;
		// Finds the first calibration point at or above f, starting at index 1 so that ind - 1 is
		// always a valid lower neighbour when ind is in range.
		while (ind < mF.length && mF[ind] < f)
			ind++;

		// Linear interpolation between the two neighbouring points. Example: points (1e9, 10) and
		// (2e9, 14) with f = 1.5e9 give loss = 10 + 0.5 * 4 = 12. When f lies above the last
		// point, or the table has fewer than two entries, the mean of all losses is used.
		if (ind < mF.length)
			loss = mL[ind - 1] + (f - mF[ind - 1]) / (mF[ind] - mF[ind - 1]) * (mL[ind] - mL[ind - 1]);
		else
			loss = Helper.getMean(mL);

		// The DUT power is the beat level plus the input attenuation minus the calibrated path
		// loss.
		return beat + att - loss;
	}
	
	/**
	 * Always returns false, so callers treat the search as failed, here with NO_FREQ. A
	 * non-positive frequency is replaced with 10 MHz.
	 */
	private boolean freqSearchFailed() 
	{
		currentLockState = eFreqState.NO_FREQ;
		if (ConfigManager.getConfig().frequency<=0) ConfigManager.getConfig().frequency=1e7;
		ConfigManager.beatPower = -100;
		ConfigManager.beatValid = false;
		ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
		return false;
	}

	/**
	 * 20G devices fall back to 5 MHz when no frequency is set.
	 */
	private boolean freqSearchSuccess_unlocked() 
	{
		currentLockState = eFreqState.UNLOCKED;
		if (ConfigManager.getConfig().frequency<=0) ConfigManager.getConfig().frequency=5e6;
		ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
		ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
		return true;
	}

	private boolean freqSearchSuccess_locked() 
	{
		if (ConfigManager.getConfig().frequency<=0) ConfigManager.getConfig().frequency=5e6;
		currentLockState = eFreqState.LOCKED;
		ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
		return true;
	}



	/**
	 * Locks one or both boards by first trying QUAD mode, then helper mode for any board that did
	 * not lock. In helper mode the helper voltage flips whenever the beat frequency rises, and R3
	 * grows by a factor of 1.5 on each flip.
	 */
	private boolean EXTERNAL_NEW_lockInAPPH20G(Board board, LockParam quadA, LockParam quadB, double pp1, double pp2) throws IOException
	{
		boolean allLocked;
		boolean bothboards = board.contains(Board.B);

		int maxtry = 20;
		Board failed = board;
		Board locked = Board.NONE;

		Log.i("     Set parameters for HELPER A&B (20G): %s", quadA.toString(false));

		boolean lockedA = false;
		boolean lockedB = false;
		int trynr = 0;
		double VGNDA, VdownA, VupA;
		double VGNDB, VdownB, VupB;
		VGNDA = 2.5;
		VGNDB = 2.5;
		// The two helper voltages sit symmetrically around 2.5 V using the amplitudes passed in,
		// before pp1 and pp2 are overwritten with 1.6 below.
		VdownA = VGNDA + pp1 / 2;
		VupA = VGNDA - pp1 / 2;
		VdownB = VGNDB + pp2 / 2;
		VupB = VGNDB - pp2 / 2;

		ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.1f", 26.0) );

		double R3 = 500;
		pp1 = 1.6;
		pp2 = 1.6;

		//***INITIALIZATION AND FIRST LOCK***

		ConnectionManager.sendCommand(Board.BOTH, Cmd.MODE, "QUAD");
		
		ConnectionManager.sendCommand(Board.BOTH, Cmd.LOOP_C, String.format("%d", quadA.cN));//set the Capacitor value
		ConnectionManager.sendCommand(Board.BOTH, Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(R3)));
		ConnectionManager.sendCommand(Board.BOTH, Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(R3)));

		ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R2, String.format("%.0f", LockParam.roundResistance(quadA.r2)));
		ConnectionManager.sendCommand(Board.B, Cmd.LOOP_R2, String.format("%.0f", LockParam.roundResistance(quadB.r2)));
		
		lockedA = false;
		lockedB = false;
					
		double[] freq = { 0, 0 };
		double fA = 1e6;
		double fB = 1e6;

		locked = checklock(pp1, pp2, bothboards, CurrentStatus.minimal, 0.7);

		lockedA = locked.contains(Board.A);
		lockedB = locked.contains(Board.B);

		double amp1 = pp1;
		double amp2 = pp2;

		if (lockedA)
		{
			ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(quadA.r1)));
		}
		if (lockedB)
		{
			ConnectionManager.sendCommand(Board.B, Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(quadB.r1)));
		}

		if (!lockedA) ConnectionManager.sendCommand(Board.A, Cmd.MODE, "HELP");
		if (!lockedB) ConnectionManager.sendCommand(Board.B, Cmd.MODE, "HELP");

		ConnectionManager.sendCommand(Board.BOTH, Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(R3)));
		
		double VdirA = VupA;
		double VdirB = VupB;

		//set initial lock polarity
		if (!lockedA)
		{
			ConnectionManager.sendCommand(Board.A, Cmd.LOCKHELPER_VOLT, String.format("%.1f", VdirA));
		}
		if (!lockedB)
		{
			ConnectionManager.sendCommand(Board.B, Cmd.LOCKHELPER_VOLT, String.format("%.1f", VdirB));
		}

		
		//***LOCK LOOP ITERATIONS***

		while ((!lockedA || (bothboards && !lockedB)) && R3 < 1e5 && trynr < maxtry)
		{
			trynr++;
			
			freq = checkbeat_external(amp1, amp2, bothboards);

			// While the beat keeps falling, the threshold tracks it at 99 %. A rise above the
			// threshold means the sweep runs the wrong way, so the polarity flips and the
			// threshold resets to 1 MHz.
			if (freq[0] > fA )//check beatnote
			{
				if (!lockedA)
				{
					VdirA = VdirA == VdownA ? VupA : VdownA;
					
					ConnectionManager.sendCommand(Board.A, Cmd.LOCKHELPER_VOLT, String.format("%.1f", VdirA));
					fA = 1e6;
					// Each flip multiplies R3 by 1.5, starting at 500. The loop ends once R3
					// reaches 1e5, which takes about 14 flips.
					R3 *= 1.5;
					ConnectionManager.sendCommand(Board.BOTH, Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(R3)));
				}
			}
			else
			{
				fA = freq[0] * 0.99;
				
			}
			if (freq[1] > fB)//check beatnote
			{
				if (!lockedB)
				{
					VdirB = VdirB == VdownB ? VupB : VdownB;
					ConnectionManager.sendCommand(Board.B, Cmd.LOCKHELPER_VOLT, String.format("%.1f", VdirB));
					fB = 1e6;
					R3 *= 1.5;
					ConnectionManager.sendCommand(Board.BOTH, Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(R3)));
				}
			}
			else
			{
				fB = freq[1] * 0.99;
			}

			Log.i("fA=" + freq[0] + " fB=" + freq[1] + " LockA=" + lockedA + " LockB=" + lockedB + " VA=" + VdirA + " VB=" + VdirB);
			
			// A reading of -1 from either board triggers a fresh QUAD lock attempt. Boards that
			// still do not lock return to helper mode with R1 equal to R3.
			if (freq[0] == -1 || freq[1] == -1)// if either beatnote goes out of range or unlocked it loses the lock
			{
				if (!lockedA) ConnectionManager.sendCommand(Board.A, Cmd.MODE, "QUAD");
				if (!lockedB) ConnectionManager.sendCommand(Board.B, Cmd.MODE, "QUAD");
				locked = checklock(pp1, pp2, bothboards, CurrentStatus.minimal, 0.7);

				lockedA = locked.contains(Board.A);
				lockedB = locked.contains(Board.B);

				if (lockedA)
				{
					ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(quadA.r1)));
				}
				if (lockedB)
				{
					ConnectionManager.sendCommand(Board.B, Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(quadB.r1)));
				}

				// with both boards relocked, check the lock once more
				if (lockedA && lockedB)
				{
					locked = checklock(pp1, pp2, bothboards, CurrentStatus.minimal, 0.7);
					lockedA = locked.contains(Board.A);
					lockedB = locked.contains(Board.B);
				}
				
				if (!lockedA)
				{
					ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(R3)));
					ConnectionManager.sendCommand(Board.A, Cmd.MODE, "HELP");
				}
				if (!lockedB)
				{
					ConnectionManager.sendCommand(Board.B, Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(R3)));
					ConnectionManager.sendCommand(Board.B, Cmd.MODE, "HELP");
				}
			}
			

			if(checkStopMeasurement(false)) return false;
			if(checkStopMeasurement(false)) return false;
		}

		// Success is judged by both limits being unreached, not by the lock flags.
		allLocked = R3 < 1e5 && trynr < maxtry;
		if(allLocked) failed = Board.NONE;


		Log.i(" LOCK after " + trynr +" iterations: : "+ (failed == Board.NONE));
		if (failed == Board.NONE)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 when the counter reply does not parse, or when the error queue holds anything
	 * other than the no-error code "0,". The first ERR_ALL query clears old errors before the
	 * reading.
	 */
	public double readCounter()
	{
		ConnectionManager.sendCommand(Board.A, Cmd.FREQ_EXEC, "");

		ConnectionManager.sendQuery(Query.ERR_ALL);
		String result = ConnectionManager.sendQuery(Query.CALC_FREQ, null, 3000);
		double f = -1.;
		try
		{
			f = Double.parseDouble(result);
		}
		catch (Exception e)
		{
			return f;
		}

		String resp = ConnectionManager.sendQuery(Query.ERR_ALL, null);
		if( !resp.startsWith("0," ))
		{
			Log.i("No DUT:"  + resp);
			f= -1.;
		}

		return f;
	}
	
	/**
	 * Returns -1 when the reply does not parse, which can't be told apart from a real reading of
	 * -1 dBm.
	 */
	public double readPower()
	{
		String result = ConnectionManager.sendQuery(Query.CALC_POW, null, 3000);
		try
		{
			double pow = Double.parseDouble(result);
			return pow;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * The input attenuation is chosen from the measured power. At or above 15 GHz the attenuation
	 * is zero and the beat power is reported as 0.
	 */
	public void set_attenuation()
	{
		Config config = ConfigManager.getConfig();
		double fmax = 1.5e10;
		double power = 0;
		if (config.frequency < fmax)
		{
			power = readPower();
			double prescaler = ConnectionManager.getPrescaler();
			ConfigManager.beatPower = power;
			if (prescaler < 2)
			{
				if(ConnectionManager.getCurrentDevice().hasAnalogOlderThan(APDevice.AnalogBoard.ANALOG20G_2A))
				{
					if (power < -2 && config.frequency < 350e6 || power < 1 && config.frequency > 350e6)
					{
						if (config.phn.autoAtt)
							config.phn.attenuation = 32;
					}

					if (power > 1 && power < 5 && config.phn.autoAtt) config.phn.attenuation = 0;
					if (power > -2 && power < 1 && config.phn.autoAtt)
					{
						if (config.phn.attenuation != 0 && config.phn.attenuation!=32)
							config.phn.attenuation = 0;
					}

					if (power > 5)
					{
						if (config.phn.autoAtt)
						{
							// Above 5 dBm the excess power is converted to dB of attenuation.
							// Example: 11 dBm at 100 MHz gives round(6 / 2) = 3 dB.
							if (config.frequency < 3e7) config.phn.attenuation =
									Math.round((power - 5) / 1);
							else if(config.frequency < 3e8) config.phn.attenuation =
									Math.round((power - 5) / 2);
							else config.phn.attenuation =
									Math.round((power - 5) / 2);
						}
					}
				}
				else
				{
					// Newer analog boards only switch between 32 dB and 0 dB. This happens even
					// when auto attenuation is off.
					if(power < 3) config.phn.attenuation = 32;
					else config.phn.attenuation = 0;
				}
			}
			else
			{
				if (config.phn.autoAtt) config.phn.attenuation = 0;
			}
		}
		else
		{
			if (config.phn.autoAtt) config.phn.attenuation = 0;
			ConfigManager.beatPower = 0;
		}

		ConnectionManager.sendCommand(Board.BOTH, Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
		ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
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
			return;
		} finally {
			Log.i("-----------------------------------------------------------------------------------");
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
			ConfigManager.setShadowTrace(null, eUnit.dBc_p_Hz);
		}
		// Not reached after an IOException, since the catch returns. An early return on stop
		// skips these lines too.
		measSuccessful = true;
		NamedPipe.measurementSuccessFul = true;
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE,
				(System.currentTimeMillis() - start));
	}

    /**
     * Periodic check of the frequency, for external and internal reference mode.
     */
    @Override
    public void periodicFrequencyCheck() {
        // GUI values are pulled into the config before it is read, so every branch below sees the
        // current user settings.
        ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();

        if (!ConnectionManager.isConnected()) {
            return;
        }

		// turn on board output
        if (config.autoFreq) {
            prepareDeviceForFreqSearch();
        }

       		if (config.phn.references[0].type.isExternal()) {
			/**
			 * Execute if external reference
			 */


			if(CurrentStatus.internal) {
				ConfigManager.doInit = true;
				CurrentStatus.internal = false;
				config.autoFreq = false;
				ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
			}
			// With auto attenuation on, external reference always sends 0.0 dB, overwriting any
			// stored value.
			if(config.phn.autoAtt) config.phn.attenuation = 0.0;
			ConnectionManager.sendCommand(Board.BOTH, Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));

			// Outside the APPH20G family a DUT search under external reference is not done. All
			// validity flags are cleared and the beat is plotted with single-frequency minimal
			// settings at minimum tuning voltage.
			if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
				ConfigManager.printMessage(eStat.WARN_FDUT_SEARCH, Board.NONE);
				CurrentStatus.validF = false;
				CurrentStatus.validA = false;
				CurrentStatus.validM = false;
				CurrentStatus.validP = false;
				ConfigManager.beatValid = false;
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				CurrentStatus.minimal = getMinimalSettings_1F(Board.A);
				ConnectionManager.sendCommand(Board.A, Cmd.VTUNE, String.format("%.1f", config.phn.getvTuneMin(Board.A)));
				ConnectionManager.sendCommand(Board.B, Cmd.VTUNE, String.format("%.1f", config.phn.getvTuneMin(Board.B)));

				// plot the beat with minimal settings
                plotBeat(CurrentStatus.minimal.N, CurrentStatus.minimal.div, 2, false);
                return;
			}

            if (config.autoFreq) {
                Log.i("periodicFrequencyCheck: EXTERNAL & AUTO");
                ConfigManager.beatValid = false;
                double f = readCounter();
                // A counter reading of zero or below means no DUT; the previous config.frequency
                // and beat power are then kept, only beatValid is cleared.
                boolean dutFoundInBand = f > 0;
                if (dutFoundInBand) {
                    config.frequency = f;
                    ConfigManager.beatValid = true;
                }

                if (dutFoundInBand) {
                    ConfigManager.beatPower = getPower();
                }

                // Power is read before the OCXO, RF and LNA gain are turned off, so the reading is
                // taken under the search settings.
                ConnectionManager.sendCommand(Board.BOTH, Cmd.ENABLE_OCXO, "OFF");
                ConnectionManager.sendCommand(Board.BOTH, Cmd.RF, "OFF");
                ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.1f", 0.0));

                // plot the beat with minimal settings
                CurrentStatus.minimal = getMinimalSettings(Board.A);
                // The last argument is true only below 30 MHz, for example 10e6 gives true and
                // 100e6 gives false.
                plotBeat(CurrentStatus.minimal.N, CurrentStatus.minimal.div, 2, (config.frequency<30e6));

                if (dutFoundInBand) {
                    Log.i("periodicFrequencyCheck: Frequency = %.3f MHz  / P = %.1f dBm  / ATT = %.1f dB ", f / 1e6, ConfigManager.beatPower, config.phn.attenuation);
                } else {
                    Log.i("periodicFrequencyCheck: NO DUT");
                }
            }

            ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
            ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
            return;
        } else {

			/**
        	 * Execute if internal reference
			 */

			if (!CurrentStatus.internal) {
                ConfigManager.doInit = true;
                CurrentStatus.internal = true;
                config.autoFreq = true;
                ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
            }

			ConfigManager.printMessage(eStat.UNWARN_FDUT_SEARCH, Board.NONE);

			// do not search
			if (config.autoFreq == false && !parent.isTestMeasurement()) {
				CurrentStatus.validP = false;
				CurrentStatus.validM = false;
				CurrentStatus.validA = false;
				CurrentStatus.validF = false;

				// continue measurement
				ConfigManager.searchdone = false;

                if(false != false) Log.i("searchdone=false");
				ConfigManager.searchdone = false;
				CurrentStatus.locked = false;

				// mark the beat as valid with a placeholder power
				if (ConfigManager.beatValid == false) {

					ConfigManager.beatValid = true;
					ConfigManager.beatPower = -100;
					ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
					ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				}

				return;
			}

			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
        	ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);

			switch (currentLockState) {
				case LOCKED:
					// set own state to unlocked
					currentLockState = eFreqState.UNLOCKED;

					// The APPH20G family always does a full search and does not try to reuse the
					// previous beat.
					if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
						fullSearchForPeriodicFreqSearch();
                        break;
					}

					if (!checkBeatForPeriodicFreqSearch()) {
						// lost contact to frequency
						fullSearchForPeriodicFreqSearch();
					}

					break;

				case UNLOCKED:
					if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
						fullSearchForPeriodicFreqSearch();
                        break;
					}

					// give it another try
					checkBeatForPeriodicFreqSearch();
					// refresh GUI
					ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
					ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
					//check the frequency again
					if (currentLockState != eFreqState.NO_FREQ) {
						measureBeatForPeriodicFreqSearch();
					}

					break;
				case NO_FREQ:
					CurrentStatus.validA = false;
					ConfigManager.beatValid = false;
					ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
					ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
					fullSearchForPeriodicFreqSearch();
					break;
			}

			return;
		}

    }

    @Override
    public boolean frequencySearchEnabled() {
        return true;
    }
}
