package dorrito.apph.meas.measurements.noisefloor;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.cm.device.APDevice;
import dorrito.cm.manager.ConnectionManager.Board;
import dorrito.cm.utility.eStat;

import org.jfree.data.Range;

public class NoisefloorMeasurement extends Measurement {

	public static class CurrentStatus {
		public static boolean validF, validP, validA;
		public static double freq, power;
		public static MeasurementSettings minimal = new MeasurementSettings();
		public static double attvalue;
		public static boolean internal = true,locked=false;
		public static int Nr = 0;
	}

	private static APAxes timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null);
	double _power = -100.0;
	long _timeSinceLastSearch = System.currentTimeMillis();
	boolean lastSearchWasPulsed = false;
	boolean firstsearch =true;
	///////////////////////////		ATE interface functions

	public boolean fullSearch_20G_ATE() {

		ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();

		// Stays 0 when the search path leaves it unset, which fails the later DUTDetected range
		// check.
		double oldframRaw = 0;
		double recentBeatPower = ConfigManager.beatPower;

		boolean freqSearchDoneSinceConnect = ConnectionHandler.getCurrentDevice().isFrequencySearchDoneSinceConnect();
		long timepast = System.currentTimeMillis();

		boolean DUTStatus;

		// with an external reference on newer analog boards, switch the reference to normal while searching
		if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_4A) && ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_REFERENCE_MODE.addParameter("NORM"));
		}

		if(config.isPulsedEnabled()) {
			// A new pulsed search runs when none has happened since connect, the stored frequency
			// is unusable (non-finite or negative), more than 10 s have passed since the last
			// successful search, or the previous search was not pulsed. Otherwise the stored
			// frequency is reused.
			if (!freqSearchDoneSinceConnect || !Double.isFinite(config.frequency) || config.frequency < 0 || timepast > _timeSinceLastSearch + 10000 || !lastSearchWasPulsed) {
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("OFF"));
				if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_4A)){
					config.frequency = oldframRaw = frequencySearch();
					lastSearchWasPulsed = true;
					if (config.frequency > 0){
						ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", config.frequency + 1e6)));}
					if (config.isAutoFreqEnabled()) {
						config.getSigDetConfig().dc = readDutyCycle();
						config.getSigDetConfig().plsRt = readPulseRate();
					}
					Log.i("------------------------------------------------- > f="+config.frequency);
					DUTStatus = config.frequency > 0;
				} else {
					double searchFreq = 20000;
					double searchBW = 32;
					DUTStatus = frequencyViaTransient((int)Math.round(searchFreq), (int)Math.round(searchBW));
					if (DUTStatus) {
						frequencySearch();
					}
					oldframRaw = config.frequency;
					Log.i("fullSearch_20G_ATE PULSED: raw f = %.4f MHz time passed=%.3f s", oldframRaw / 1e6, (timepast - _timeSinceLastSearch) / 1000.0);
					if (oldframRaw >0) {ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", oldframRaw+100000)));}
					if (oldframRaw >0) {ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", oldframRaw+200000)));}
					ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("ON"));
				}
				// The timestamp advances only after a positive frequency, so a failed search is
				// retried on the next call instead of waiting 10 s.
				if (config.frequency > 0) {
					_timeSinceLastSearch = timepast;
				}
			} else {
				oldframRaw = config.frequency;
			}

			ConfigManager.beatPower = -100;
		}
		else {
			lastSearchWasPulsed = false;
			ConfigManager.pulsedBeatLow = false;
			// The fast path applies only within 5 s of the last full search, for a known frequency
			// between 1 MHz and 1.3 GHz on a 3A-or-newer analog board. It re-reads power and
			// repeats the search only if the power moved more than 0.1 dBm.
			if(timepast < _timeSinceLastSearch + 5000 && config.frequency > 1e6 && config.frequency < 1.3e9 && ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3A)) {	// max.1.3GHz and min. 1 MHz

				DUTStatus = ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("OFF"));
				if (!DUTStatus) {
					return false;
				}
				double beatPowerNew = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_POW,3000).asDouble(-1);
				// -40 is also the fallback value readPower uses when a reply cannot be parsed.
				// Matching it here invalidates the stored frequency.
				if(beatPowerNew == -40) {config.frequency=-1;}

				if(Math.abs(beatPowerNew-_power) > 0.1){	// power changed by more than 0.1dbm
					oldframRaw = frequencySearch();
					_power = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_POW,3000).asDouble(-1);		// power measurement
				}
				else oldframRaw = config.frequency;

				// This overwrites the value re-queried inside the branch above, so _power always
				// holds beatPowerNew.
				_power = beatPowerNew;

				ConfigManager.beatPower = _power;

				if (!ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
					ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("ON"));
				}
			}
			else{
				oldframRaw = frequencySearch();
				ConfigManager.beatPower = readPower();
				// Older analog boards report no usable power above 27 GHz, so beat power is forced
				// to 0 dBm. That still passes the -20 dBm check further down.
				if(ConnectionHandler.getCurrentDevice().hasAnalogOlderThan(APDevice.AnalogBoard.ANALOG20G_4A) && oldframRaw > 27E9) {
					ConfigManager.beatPower = 0.0;
				}
				Log.i("fullSearch_20G_ATE: raw f = %.4f MHz time passed=%.3f s", oldframRaw / 1e6, (timepast - _timeSinceLastSearch) / 1000.0);
				_timeSinceLastSearch = System.currentTimeMillis();
			}

			if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_4A) && ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_REFERENCE_MODE.addParameter("EXT"));
			}
			if(oldframRaw > 0) {ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", oldframRaw+500000)));}
		}

		if(checkStopMeasurement(false)) return false; // to do: check what happens with the measurement (when aborted, especially pulsed)

		// A DUT counts as detected only strictly above 490 kHz and at or below the device's
		// maximum PN DUT frequency; the -1 returned by a failed or disconnected search always
		// falls outside this window.
		boolean DUTDetected = 490000 < oldframRaw && oldframRaw <= ConnectionHandler.getMaxPNDutFrequency();
		Log.i("fullSearch PN found = " + DUTDetected + " f1 = " + oldframRaw);
		double AccuracyLimit = 0.00001;
		if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_LOWNOISE){
			AccuracyLimit = 0.0000012;}
		
		if(!DUTDetected) {
			config.f1 = -1;
			config.frequency = -1;
			ConfigManager.beatPower = -100;
			config.freqcounter = 1;
			ConfigManager.beatValid = false; // to do: check what happens with the measurement (when aborted, especially pulsed)
		}

		if(DUTDetected){
			// Relative change test. With AccuracyLimit 1e-5, a 10 GHz beat must move more than 100
			// kHz to count as new; with the low-noise internal reference (1.2e-6) the step is 12
			// kHz. The first search after construction always takes this branch.
			if ( Math.abs((oldframRaw-config.frequency)/oldframRaw) > AccuracyLimit || firstsearch){	// if frequency changed by more 0.001%
				firstsearch = false;
				Log.i("fullSearch ATE: NEW f = " + oldframRaw / 1e6 + " MHz ");

				CurrentStatus.minimal = getMinimalSettings(Board.A);

				config.freqcounter=1;
				ConfigManager.stableFrequency = false;
				ConfigManager.reset = true;	// restart measurement after new f found
				config.f5= oldframRaw;
				config.f4= oldframRaw;
				config.f3= oldframRaw;
				config.f2= oldframRaw;
				config.f1= oldframRaw;
				config.frequency = oldframRaw;
			}
			else{
				config.freqcounter ++;
				ConfigManager.stableFrequency = true;
				// freqcounter wraps from 6 back to 1, so each new stable reading replaces the
				// oldest of the five slots.
				if(config.freqcounter>5) config.freqcounter=1;
				if(config.freqcounter==1) config.f1 = oldframRaw;
				if(config.freqcounter==2) config.f2 = oldframRaw;
				if(config.freqcounter==3) config.f3 = oldframRaw;
				if(config.freqcounter==4) config.f4 = oldframRaw;
				if(config.freqcounter==5) config.f5 = oldframRaw;
				// The five-slot average is overwritten on the next line, so config.frequency ends
				// up as the latest raw reading. The f1..f5 ring and freqcounter (cycling 1..5) are
				// still kept up to date.
				config.frequency = (config.f1+config.f2+config.f3+config.f4+config.f5)/5d;
				config.frequency = oldframRaw;
			}

			if (config.isPulsedEnabled()) {
				if (ConfigManager.pulsedBeatLow) {
					ConfigManager.beatValid = false;			// to do: check what happens with the measurement (when aborted, especially pulsed)
					ConfigManager.printMessage(eStat.LOW_PEAKPOWER, Board.BOTH);
				}
				else {
					// The checks run in priority order: high duty cycle (>0.9), then low pulse
					// rate (0..1000), then low duty cycle (0..0.02). In each case beatValid stays
					// true and only the status message differs.
					if (config.getSigDetConfig().dc > 0.9) {
						ConfigManager.beatValid = true;
						ConfigManager.printMessage(eStat.HIGH_DUTYCYCLE, Board.BOTH);
					} else if (config.getSigDetConfig().plsRt > 0 && config.getSigDetConfig().plsRt < 1000) {
						ConfigManager.beatValid = true;
						ConfigManager.printMessage(eStat.LOW_PRF, Board.BOTH);
					} else if (config.getSigDetConfig().dc > 0 && config.getSigDetConfig().dc < 0.02) {
						ConfigManager.beatValid = true;
						ConfigManager.printMessage(eStat.LOW_DUTYCYCLE, Board.BOTH);
					} else {
						ConfigManager.beatValid = true;
						ConfigManager.printMessage(eStat.VALID_DUT, Board.NONE);
					}
					ConfigManager.refreshGui(Config.GuiUpdate.PULSED);
				}
			}
			else {
				ConfigManager.beatValid = true;
				ConfigManager.printMessage(eStat.VALID_DUT, Board.NONE);
			}

			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);

			ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_OPC);

			ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", 7.0)));
			plotBeatDuringFrequencySearch(config, oldframRaw);

			if(checkStopMeasurement(false)) return false;

		}
		else{
			ConfigManager.beatValid = false;
			ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 1, false);
			ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2, false);

			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
			ConfigManager.printMessage(eStat.NO_DUT, Board.NONE);
		}

		if(DUTDetected) {
			// A beat power change of more than 0.3 dB against the value read on entry forces the
			// measurement to recompute.
			if(Math.abs(recentBeatPower - ConfigManager.beatPower) > .3) {
				ConfigManager.reset = true;			//force recompute
			}

			if(ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("OFF"));
			}

			// Success requires a valid pulsed beat with duty cycle of at least 2 % and pulse rate
			// above 1000, or a beat power above -20 dBm. Low power is reported only in CW mode.
			if((config.isPulsedEnabled() && ConfigManager.beatValid && config.getSigDetConfig().dc >= 0.02 && config.getSigDetConfig().plsRt > 1000) || ConfigManager.beatPower > -20 ) {
				ConfigManager.printMessage(eStat.VALID_DUT, Board.NONE);

				updateDUTInfoTab();

				if (ConfigManager.getConfig().getContMeasStatus()) {
					ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.START_MEASUREMENT);
				}

				return true;
			} else if (!config.isPulsedEnabled()) {
				ConfigManager.printMessage(eStat.LOW_POWER, Board.BOTH);
			}

		}
		return false;
	}

	/* return frequency in Hz */
	public double frequencySearch() {
		Config config = ConfigManager.getConfig();

		double freq;

		// no frequency without a connection
		if(!ConnectionHandler.isConnected()) {
			return -1;
		}

		// clear error queue
		ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL);

		// The first search after connect always runs a full frequency execution and marks the
		// device. After that, with auto-frequency off on a 4A-or-newer board, only power is
		// re-executed and the stored frequency is returned unchanged.
		if (!ConnectionHandler.getCurrentDevice().isFrequencySearchDoneSinceConnect()) {
			ConnectionHandler.getCurrentDevice().setFreqSearchDoneSinceConnect();
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ_EXEC);
		}else {
			if(!config.isAutoFreqEnabled() && ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_4A)) {
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_POW_EXEC);
				freq = config.frequency;
				return freq;
			}
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ_EXEC);
		}

		// query frequency
		freq = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_CALC_FREQ, 20000).asDouble(-1);
		return freq;
	}

	// returns duty cycle as fraction
	public double readDutyCycle() {

		// clear error queue
		ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL);

		// query duty cycle
		double dc =  ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_DUTYCYCLE, 20000).asDouble(0);
		return dc;
	}

	public double readPulseRate() {
		// clear error queue
		ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL);

		// query pulse rate
		double pulseRate = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_PULSERATE, 20000).asDouble(0);
		return pulseRate;
	}

	public double readPower() {
		// clear error queue
		ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL);

		// query beat power
		double beatPower = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_CALC_POW, 20000).asDouble(-40);
		return beatPower;
	}

	/** Reads time traces with the minimal settings of board A and plots them to the beat
	 * traces in the PN GUI. This function does not check whether the device is still connected.
	 *
	 * @param config current configuration
	 * @param fmeasured measured frequency in Hz
	 */
	private void plotBeatDuringFrequencySearch(final Config config, double fmeasured) {
		// Waits 300 ms before sampling, which gives the device time after the tuning voltage
		// command sent just before this call.
		CurrentStatus.minimal = getMinimalSettings(Board.A);

		// plot first time samples
		sleepMs(300);
		int numberOfChannels = config.getAdvMeasConfig().xCorr() ? 2 : 1;

		if(ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isInternal()) {
			plotBeat(CurrentStatus.minimal.N, CurrentStatus.minimal.div, numberOfChannels, (fmeasured < 30000000));
		}else
			plotBeat(CurrentStatus.minimal.N, CurrentStatus.minimal.div, numberOfChannels, (fmeasured < 30000000));
	}

	// plot normalized samples
	private void plotBeat(final int n, final int div, int channels, boolean filter) {

		MeasurementSettings minimal = new MeasurementSettings();
		minimal.set(n,div,channels);
		double time = minimal.getMeasurementTimeS();

		// A non-positive measurement time is replaced with 0.1 s so the time axis range stays
		// valid. The axis spans 90 % of that time.
		if (time <= 0.0) {
			time = 0.1;
		}

		timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0.0, time * 0.9), null);

		double[][][] rawTracesChannel = readTimeSamples(n, div, channels);

		if (checkStopMeasurement(false)) {
			return;
		}

		// antialiasing filter if sample rate is low
		if (filter) {
			rawTracesChannel[0][1] = Helper.lowPass10Percent(rawTracesChannel[0][1]);

			if (channels == 2) {
				rawTracesChannel[1][1] = Helper.lowPass10Percent(rawTracesChannel[1][1]);
			}
		}

		ConfigManager.offset[0] = Helper.removeOffset(rawTracesChannel[0][1]);
		if (channels == 2){
			ConfigManager.offset[1] = Helper.removeOffset(rawTracesChannel[1][1]);
		}

		// In pulsed mode the trace is not marked as stopped, so it keeps updating.
		boolean stop = !ConfigManager.getConfig().isPulsedEnabled();

		ConfigManager.setTimeTrace(rawTracesChannel[0], timeAxis, -1, 1, 1, stop);
		if (channels == 2) {
			ConfigManager.setTimeTrace(rawTracesChannel[1], timeAxis, -1, 1, 2, stop);
		} else {
			ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2, stop);
		}

		if (ConfigManager.getConfig().isPulsedEnabled()) {
			double[] peakPowerChannel0 = Helper.getExtremes(rawTracesChannel[0][1]);
			// Flags the pulsed beat as too low when the peak-to-peak spread of channel 0 is under
			// 0.1 (in V, per the axis unit).
			ConfigManager.pulsedBeatLow = (peakPowerChannel0[0] - peakPowerChannel0[1]) < 0.1;
		}

	}

	@Override
	public double[] updateDUTInfoTab(){
		Config config = ConfigManager.getConfig();
		double[] vtune= {0,0};

		// The analog board must be selected before each VTUNE query. The fallback on a bad reply
		// is the 0 the array was initialised with.
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
		vtune[0] = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asDouble(vtune[0]);

		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
		vtune[1] = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asDouble(vtune[1]);

		double timeNow = (System.currentTimeMillis()-freqTraceStart)/1000.0;

		freqTraceList.add(new double[] { timeNow, config.frequency/1000000.0/* Hz to MHz	*/,
				ConfigManager.beatPower, vtune[1], vtune[0]});

		// remove every point that is older than 30 s
		// 0: time in s, 1: frequency in MHz, 2: power in dBm, 3: VtuneB in V, 4: VtuneA in V
		while(!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < timeNow-30) {
			freqTraceList.remove(0);
		}

		// convert the list into X and Y arrays for the charts
		double[][] freq = new double[2][freqTraceList.size()];
		double[][] beat = new double[2][freqTraceList.size()];
		double[][] volt = new double[3][freqTraceList.size()];

		for(int i = 0; i < freqTraceList.size(); i++) {
			// The X values are ages relative to now, so they are 0 or negative, with the newest
			// point at 0.
			volt[0][i] = beat[0][i] = freq[0][i] = freqTraceList.get(i)[0]-timeNow;
			freq[1][i] = freqTraceList.get(i)[1];
			beat[1][i] = freqTraceList.get(i)[2];
			volt[1][i] = freqTraceList.get(i)[3];
			volt[2][i] = freqTraceList.get(i)[4];
		}

		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

		// The Y range for the frequency chart is ±5 ppm around the current frequency. For 10 GHz
		// that is ±50 kHz.
		ConfigManager.setFreqTrace(freq, beat, volt, 0.999995 * config.frequency, 1.000005 * config.frequency);

		while(!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < timeNow-30) freqTraceList.remove(0);//Keeps only the last 30 secs data

		return vtune;
	}


}
