/*
 * Runs a phase-noise measurement on a connected instrument over SCPI. A periodic check finds the
 * carrier frequency and beat power and posts a status message. A full measurement configures the
 * instrument, triggers it and polls partial results until the requested averages and correlations
 * are reached. periodicFrequencyCheck calls frequencySearch and readPower at most once every 3 s,
 * tracked in _timeSinceSearch, and shares results through ConfigManager's static fields and
 * Config.frequency. measureFull sends every setting before CMD_TRIG_INIT, and its finally block
 * sends CMD_ABORT and re-enables the GUI however the try block is left.
 */
package dorrito.apph.meas.measurements;

import static dorrito.apph.conn.SCPI.*;

import java.util.Locale;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.LOManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.Staging;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.cm.log.Level;
import dorrito.cm.log.Logger;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.component.eStat;

/**
 * FN ATE measurement
 */
public class FNATEMeasurement extends Measurement{

	/**
	 * Both axis labels are looked up once, when the class loads, and reused for every PlotInfo
	 * built in measureFull.
	 */
	private static final String xLabel = Lang.get(Lang.Str.FN_XLABEL);
	private static final String yLabel = Lang.get(Lang.Str.FN_YLABEL);

	double _power = -100;

	/**
	 * Holds the System.currentTimeMillis() value of the last device search, a point in time rather
	 * than a duration; periodicFrequencyCheck compares it with the current time to space out
	 * searches.
	 */
	long _timeSinceSearch;

	public FNATEMeasurement(MeasurementCommunication parent) {
		super(parent);
		// Backdating by 10 s puts the first periodicFrequencyCheck past the 3000 ms gap, so its
		// first call searches the device at once.
		_timeSinceSearch = System.currentTimeMillis()-10000;
	}

	@Override
	public boolean frequencySearchEnabled() {
		return true;
	}

	/**
	 * Does nothing while disconnected; with auto frequency off it only refreshes the frequency
	 * display and leaves cfg.frequency untouched.
	 */
	@Override
	public void periodicFrequencyCheck() {
		if(!ConnectionHandler.isConnected()) return;

		updateSupplyCurrentFromDevice();

		ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON_UPDATE);

		if(!ConfigManager.getConfig().isAutoFreqEnabled()) {
			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			return;
		}

		Config cfg = ConfigManager.getConfig();

		double frequency = 0;

		// The previous beat power is captured before a search may overwrite it; when no search
		// runs, beatPower is unchanged, so the check below sees a difference of 0 and sets no
		// reset.
		double oldPwr = ConfigManager.beatPower;
		long currentTime = System.currentTimeMillis();
		//search on the device at most every 3 seconds, otherwise reuse the configured frequency
		if(currentTime>_timeSinceSearch+3000) {
			frequency = frequencySearch();
			ConfigManager.beatPower = readPower();
			_timeSinceSearch = currentTime;
		} else {
			frequency = cfg.frequency;
		}


		// If a stop is reported here, frequency, beatValid and the status message keep their
		// previous values.
		if(checkStopMeasurement(false)) return;

		//query all pending errors (result unused)
		ConnectionHandler.sendQuery(Board.NONE, QRY_ERR_ALL);

		// Both device reads use -1 as the asDouble fallback, so a failed search fails this test;
		// any frequency of 0 or less, or above the device maximum, is treated as no DUT and
		// cfg.frequency becomes 0.
		boolean validDut = frequency > 0 && frequency <= ConnectionHandler.getMaxFNDutFrequency();

		if(validDut){
			ConfigManager.stableFrequency = true;
			Log.i("fullSearch ATE: f = "+ frequency/1e6 + " MHz ");
			cfg.frequency = frequency;

			ConfigManager.beatValid = true;
			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
		} else {
			cfg.frequency = 0;
			ConfigManager.beatValid = false;
			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		}

		// Flags a reset when beat power moves by more than 0.3, e.g. from -15.0 to -15.4
		// (difference 0.4).
		if(Math.abs(oldPwr - ConfigManager.beatPower) > 0.3) ConfigManager.reset = true;

		if(validDut){
			// Power above -20 or a frequency above 26e9 counts as a usable DUT. For example, -25
			// at 10 GHz gives LOW_POWER, while -25 at 30 GHz gives VALID_DUT; only the valid
			// branch queues a measurement start in continuous mode.
			if(ConfigManager.beatPower > -20 || cfg.frequency > 26e9) {
				ConfigManager.printMessage(eStat.VALID_DUT,Board.NONE);
				updateDUTInfoTab();
				if(ConfigManager.getConfig().getContMeasStatus()) ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.START_MEASUREMENT);
			} else ConfigManager.printMessage(eStat.LOW_POWER,Board.BOTH);
		} else {
			ConfigManager.printMessage(eStat.NO_DUT,Board.NONE);
		}

	}

	/**
	 * The connection is checked only once, at entry. The timer starts before the try block, so
	 * elapsed and estimated times span every continuous pass.
	 */
	@Override
	public void measureFull(boolean continuous) {

		if(!ConnectionHandler.isConnected()){
			ConfigManager.printMessage(eStat.WARN_CONNECTION,Board.NONE);
			return;
		}

		TimeManager.startTimer();

		try {

			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);

			ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
			// Only a single-shot run clears the stored trace; in continuous mode the previous
			// trace stays visible until the first new setTrace.
			if(!ConfigManager.getConfig().getContMeasStatus()) ConfigManager.setTrace(null,null,false,null,null);

			do{

				measSuccessful = false;
				Config cfg = ConfigManager.getConfig();
				double frequency = cfg.frequency;
				// In downconversion mode the LOManager frequency replaces the configured carrier
				// frequency for the whole pass.
				if(LOManager.enableDownconversionMode)frequency = LOManager.downconversionFrequencyMeasurement;
				Log.w("measure with f: %s",Helper.f2S(frequency));

				int accuracy = cfg.fn.avg.nCor;
				int averages = cfg.fn.avg.nAvg;
				double fmin = cfg.fn.off.offFreqMin;
				double fmax = cfg.fn.off.offFreqMax;

				ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE, 0.0, 0.0, 0.0, 0.0);

				/** measurement configuration*/
				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_REFSOURCE.addParameter("INT"));
				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_MODE.addParameter("FN"));

				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_DITHERING.addParameter("RAND"));


				// Locale.ROOT keeps '.' as the decimal separator whatever the JVM's default locale
				// is.
				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_FREQ.addParameter(String.format(Locale.ROOT, "%f",frequency)));
				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_OFFSET_START.addParameter(String.format(Locale.ROOT, "%f", fmin)));
				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_OFFSET_STOP.addParameter(String.format(Locale.ROOT, "%f", fmax)));
				// Auto frequency on maps to ALW/ON; off maps to NEV/OFF.
				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_FREQ_DETERMINE.addParameter(cfg.isAutoFreqEnabled()? "ALW" : "NEV"));
				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_FREQ_AUTO.addParameter(cfg.isAutoFreqEnabled()? "ON" : "OFF"));
				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_CORR.addParameter(String.format("%d",accuracy)));
				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_AVER.addParameter(String.format("%d",averages)));

				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_PPD.addParameter("250"));

				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_SPUR_OMIS.addParameter("OFF"));
				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_SPUR_THRESHOLD.addParameter("10"));
				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_SMOOTHING.addParameter("OFF"));//TODO put in config?
				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_SMOOTHING_APERTURE.addParameter("1"));

				// The reset is sent after every setting and before the read-back queries, so the
				// queries see the applied state.
				ConnectionHandler.sendCommand(Board.NONE, CMD_ATE_FN_RESET);

				// The device's read-back values replace the requested ones, so the poll's exit
				// condition, the offset cut and the staging all use what the instrument accepted.
				// A failed read falls back to the requested value.
				int accuracyReceived = ConnectionHandler.sendQuery(Board.NONE, QRY_ATE_FN_CORRELATIONS,1000).asInteger(accuracy);
				int averagesReceived = ConnectionHandler.sendQuery(Board.NONE, QRY_ATE_FN_AVERAGES,1000).asInteger(averages);
				double fmin_received = ConnectionHandler.sendQuery(Board.NONE, QRY_ATE_FN_OFFSETMIN,1000).asDouble(fmin);
				double fmax_received = ConnectionHandler.sendQuery(Board.NONE, QRY_ATE_FN_OFFSETMAX,1000).asDouble(fmax);

				accuracy = accuracyReceived;
				averages = averagesReceived;
				fmin = fmin_received;
				fmax = fmax_received;


				/** Initiate Measurement after configuration is done*/
				ConnectionHandler.sendQuery(Board.NONE, QRY_ERR_ALL).asString();//empty error queue
				// The error queue was emptied just before, so errors polled in the loop belong to
				// this run.
				ConnectionHandler.sendCommand(Board.NONE, CMD_TRIG_INIT);



				// Starting both totals at -1 makes the poll loop run at least once, even when 0
				// averages and 0 correlations are requested.
				int totalAverages = -1;
				int totalCorrelations = -1;
				double[] offsets = null;
				boolean sentWarning = false;

				while(totalAverages<averages || totalCorrelations<accuracy) {
					String cmd_wait_aver = "NEXT";
					ConnectionHandler.sendCommand(Board.NONE, CMD_CALC_WAIT_AVER.addParameter(cmd_wait_aver+",800"));

					String err = ConnectionHandler.sendQuery(Board.NONE, QRY_ERR_ALL).asString();
					if(checkStopMeasurement(false)) return;
					// A null reply or this specific error code skips the rest of the iteration and
					// waits again with the totals unchanged.
					if(err==null || err.startsWith("-393416,")) continue;//keep waiting while this error is reported

					// Any reply not starting with "0," asks parent to stop. If
					// checkStopMeasurement does not then report a stop, processing of this poll
					// continues.
					if(!err.startsWith("0,")){
						Log.e("SYST:ERR:ALL: Errors found. Stop Measurement: "+ err);
						ConfigManager.printMessage(eStat.ERR_LOCK_PROCESS,Board.NONE);
						parent.stopMeasurement();
						if(checkStopMeasurement(false)) return;
					}

					//power readout
					ConfigManager.beatPower = readPower();


					ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);

					//check for power overload or low power warning
					int bits = ConnectionHandler.sendQuery(Board.NONE,
							QRY_ATE_ANFN_POWER_STATUS_BITS).asInteger(0);

					// Bit 0 means overload and bit 1 means low power. sentWarning latches after
					// either one, so with bits = 3 both warnings print in the same poll and then
					// neither prints again during this pass.
					boolean overload = (bits & 1) > 0;
					if(!sentWarning && overload){
						ConfigManager.printMessage(eStat.WARN_ATE_MEAS_POWER_OVERLOAD,Board.NONE,TimeManager.getMeasurementTimeS());
					}

					boolean low = (bits & 2) > 0;
					if(!sentWarning&&low){
						ConfigManager.printMessage(eStat.WARN_ATE_MEAS_POWER_LOW,Board.NONE,TimeManager.getMeasurementTimeS());
					}
					sentWarning |= (overload||low);

					// A failed read gives -1, which keeps the loop polling.
					totalAverages = ConnectionHandler.sendQuery(Board.NONE, QRY_ATE_FN_PREL_AVER,1000).asInteger(-1);
					totalCorrelations = ConnectionHandler.sendQuery(Board.NONE, QRY_ATE_FN_PREL_CORR,1000).asInteger(-1);

					/** read data from device and fill it in arrays for further Hardware independent processing*/
					if(offsets==null) {//read once in measurement
						// The offset axis is fetched once per pass and reused for the noise lists
						// of every later poll.
						offsets = ConnectionHandler.readBinaryFloatList(CMD_ATE_FN_RESULT_OFFSET_LIST);
					}

					double[] noise = ConnectionHandler.readBinaryFloatList(CMD_ATE_FN_RESULT_NOISE_LIST);
					double[] noisefloor = ConnectionHandler.readBinaryFloatList(CMD_ATE_FN_RESULT_NOISEFLOOR_LIST);

					if(checkStopMeasurement(false)) return;

					// Skips the offsets whose successor is still below fmin. For offsets
					// [1,10,100,1000] and fmin 50 the index stops at 1, so 10 becomes the first
					// kept point.
					int minOffsetIndex=0;
					while(offsets[minOffsetIndex+1]< fmin) minOffsetIndex++;

					//copy the data to 2D-Arrays used in the GUI
					double[][] noiseData = new double[2][noise.length-minOffsetIndex];
					// Row 0 holds the offsets and row 1 the values, trimmed by minOffsetIndex;
					// offsets and noisefloor must be at least as long as noise.
					double[][] noiseFloorData = new double[2][noise.length-minOffsetIndex];

					// Logging stops after two non-finite points per poll, but those values are
					// still copied into the plot arrays.
					int errLim = 2;
					for(int i=minOffsetIndex,j=0;i<noise.length;i++,j++){

						//check for erroneous measurement
						if(!Double.isFinite(noise[i]) || !Double.isFinite(noisefloor[i]) ){
							if(errLim-->0) Log.e("offset: %s -> noise: %f  noisefloor: %f",Helper.f2S(offsets[i]),noise[i],noisefloor[i]);//prints a maximum of 2 times
						}

						noiseData[1][j] = noise[i];
						noiseData[0][j] = offsets[i];
						noiseFloorData[1][j] = noisefloor[i];
						noiseFloorData[0][j] = offsets[i];
					}


					// The staging uses the read-back fmin, correlations and averages, and both the
					// noise and noise-floor thinning share it.
					Staging staging0_100M = getStaging100M(fmin,accuracy,averages,true);

					double[][] outData = cutAtOffsetRange(thinoutFreq100M(noiseData,fmin,fmax,staging0_100M,true,true,eUnit.dBc_p_Hz, true, accuracy, averages, null));

					// The noise floor gets different thinning flags from the measured noise and is
					// then smoothed with 0.05 after the offset cut.
					double[][] noiseFloor_out = thinoutFreq100M(noiseFloorData,fmin,fmax,staging0_100M,false,false,eUnit.dBc_p_Hz, true, accuracy, averages, null);
					noiseFloor_out = cutAtOffsetRange(noiseFloor_out);
					noiseFloor_out = Helper.smooth(noiseFloor_out,0.05);

					APDevice dev = ConnectionHandler.getCurrentDevice();
					String serial = dev.getSerial();
					String fwVersion= dev.getFirmwareVersion();
					String model = dev.getFullName();
					String frameworkVersion = APVersionControl.getVersionString();

					// Totals from the latest poll and the current device identity go into the
					// trace metadata.
					PlotInfo info = new PlotInfo(PlotMeasurementType.ABSOLUTE_PHASENOISE_HIGHDRIFT, 20, frequency,
							ConfigManager.beatPower, 0, totalAverages, totalCorrelations,
							new APAxes(xLabel, yLabel, eUnit.Hz, eUnit.dBc_p_Hz, eScale.LOG, eScale.LIN,
									null, null), 0.5, 0.5,
							cfg.getAdvMeasConfig().getSens(Board.A),cfg.getAdvMeasConfig().getSens(Board.B),
							0, cfg.isPulseDetected(), cfg.fn.sig.plsRt, cfg.bitLength, cfg.fn.sig.dc,
							serial,fwVersion,model,frameworkVersion);
					info.axes.xUnit = eUnit.Hz;
					info.axes.yUnit = eUnit.dBc_p_Hz;
					info.totalMeasurementTime = TimeManager.getMeasurementTimeS();
					// The trace is replaced on every poll, so the plot shows partial results while
					// averaging continues.
					ConfigManager.setTrace(outData, noiseFloor_out, true, info, spur2List);

					if(checkStopMeasurement(false)) return;

					double elapsedTime = TimeManager.getMeasurementTimeS();
					// Estimated total time equals elapsed time divided by the progress so far,
					// times the total work. For example, 10 s with 2 correlations, 5 averages, 3
					// completed averages and 10 correlations requested gives 10/(2*5+3+1)*50 ≈
					// 35.7 s; the +1 keeps the divisor non-zero when both totals are 0.
					double estimatedTime = elapsedTime/(totalCorrelations*averages+totalAverages+1)*accuracy*averages;
					ConfigManager.printMessage(eStat.DONE_MEASUREMENT_XCORR,Board.NONE,totalCorrelations,accuracy,totalAverages,averages,elapsedTime,estimatedTime);

					ConfigManager.refreshConfig(Config.GuiUpdate.ALL);

				}

				// The import runs after each completed pass, so it can run more than once in
				// continuous mode.
				if(ConfigManager.getConfig().getAutoImportStatus()){
					ConfigManager.importTraceToPlots(15);
				}

			}while(ConfigManager.getConfig().getContMeasStatus());
		} finally {
			// Also runs on the early returns inside the loop, so the device is aborted and the GUI
			// re-enabled on every exit from the try block.
			ConnectionHandler.sendCommand(Board.NONE, CMD_ABORT);
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);

		}


		// Reached only on normal completion; early returns leave measSuccessful false from the
		// start of the pass and skip the done message.
		measSuccessful = true;

		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS,Board.NONE,TimeManager.getMeasurementTimeS());


	}


	/**
	 * Clears the error queue, starts the search on board A and waits on an error query with a
	 * 20000 timeout before reading the result; -1 is returned when the frequency cannot be read.
	 */
	public double frequencySearch() {
		ConnectionHandler.sendQuery(Board.NONE, QRY_ERR_ALL);
		ConnectionHandler.sendCommand(Board.A, CMD_FREQ_EXEC);
		ConnectionHandler.sendQuery(Board.NONE, QRY_ERR_ALL,20000);

		double f =  ConnectionHandler.sendQuery(Board.NONE, QRY_CALC_FREQ,20000).asDouble(-1);
		Logger.log(Level.DEBUG, "FNATE Frequency Measurement: %f",f);
		return f;
	}


	/**
	 * Uses the same 20000 timeout and -1 fallback as the frequency read, so a failed read shows up
	 * as power -1.
	 */
	public double readPower() {
		return ConnectionHandler.sendQuery(Board.NONE, QRY_CALC_POW,20000).asDouble(-1);
	}

}
