package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

public class AMTestMeasurement extends Measurement {

    public static class CurrentStatus {
        public static boolean validF = false;
        public static boolean validP = false;
        public static boolean validM = false;
        public static boolean validA = false;

        public static double freq;
        public static double power;
        public static MeasurementSettings minimal = new MeasurementSettings();
        public static double attvalue;
    }

    public eFreqState currentLockState = eFreqState.NO_FREQ;
    public enum eFreqState {
        LOCKED,
        UNLOCKED,
        NO_FREQ;
    }

    private boolean measureBeatForPeriodicFreqSearch_1F() {
        Config config = ConfigManager.getConfig();
        MeasurementSettings fastSet = new MeasurementSettings();
        try {
        	if (!ConnectionManager.isConnected())
        		return freqSearchFailed();

        	// external reference not supported
        	if (config.phn.references[0].type.isExternal()) {
                return freqSearchFailed();
            }

        	if (checkStopMeasurement(false))
                return false;

        	// we need to measure the beat Vpp now. Thus, first, go to a tune voltage in the middle of the range
        	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.VTUNE, String.format("%.1f", 0.0));

        	// measure fast
        	fastSet.set((int) Math.pow(2, 10), 1, 1);
        	// if expected frequency known, take into account to match measurement time
        	double expectedFreq = config.phn.getSens(ConnectionManager.Board.A) * (config.phn.getvTuneMax(ConnectionManager.Board.A)-config.phn.getvTuneMin(ConnectionManager.Board.A)) / 2 / config.getPrescaler();
        	// Example: an expected beat of 1e5 Hz needs 5e-5 s of data.
        	double wantedMeasurementTime = 5/expectedFreq; // need to collect "5" beats to get good beat frequency measurement
        	// N is doubled up to 2^16 first, and only then is div doubled. div stops at 128, so
        	// very low expected frequencies can end with a time shorter than the wanted one.
        	while (fastSet.getMeasurementTimeS() < wantedMeasurementTime && fastSet.div < 128) {
        		if (fastSet.N < Math.pow(2, 16))
        			fastSet.N *= 2;
        		else
        			fastSet.div *= 2;
        	}
        	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, "0");

        	// enable cross correlation if needed
        	if (config.amp.xCorr())
        		ConnectionManager.enableReference(config.phn.references[1]);

        	// make sure there is enough power to attempt a frequency search
        	if (config.frequency > 6.1e9) {
        		// this is in the currently unmeasurable range, do not perform power check
        		ConfigManager.beatPower = -100;
        		CurrentStatus.validP = true;
        		ConfigManager.beatValid = true;
        	}
        	else { // below 6.1e9, do perform a power measurement
	        	// The power measurement needs a fixed prescaler of 1. Auto prescaler is turned
	        	// back on at 98 and again in the finally block.
	        	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "OFF");
	    		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.PRESCALER, "1");
	        	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency));
	
	    		// The fixed attenuation steps down as frequency rises: 20 dB up to 700 MHz, 15 dB
	    		// up to 3 GHz, 5 dB up to 5 GHz, then 0 dB.
	    		double att = 20;
	    		if (config.frequency > 700e6)
	    			att = 15;
	    		if (config.frequency > 3e9)
	    			att = 5;
	    		if (config.frequency > 5e9)
	    			att = 0;
	    		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", att));
	    		// The amplitude is read at the fixed attenuation, so convertBeatToDutPower gets
	    		// the same att value.
	    		double pp = getAmpA(fastSet.N, fastSet.div, true);
	    		getBeatA(fastSet.N, fastSet.div, true); // update beat frequency in display
	    		// This logs the value before it is recalculated on the next lines, so it shows the
	    		// previous beat power.
	    		Log.i("beat power="+ConfigManager.beatPower);
	    		// The beat power in dB is computed from the peak amplitude as pp*pp*2.5. Example:
	    		// pp = 0.2 gives 10*log10(0.1) = -10.
	    		double corr = 10*Math.log10(pp * pp * 2.5); // 2.5 is the beat power gain of the AP
	    		ConfigManager.beatPower = convertBeatToDutPower(corr, config.frequency, att);
	    		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
	    		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency));
	        	// -20 dBm is the lowest DUT power accepted for a search.
	        	if (ConfigManager.beatPower < -20) {
	        		ConfigManager.beatValid = false;
	        	}
	        	CurrentStatus.validP = ConfigManager.beatValid;
	        	ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
	        	if (ConfigManager.beatPower < -20) {
	        		// hide beat and error power
	        		CurrentStatus.validA = false;
	        		CurrentStatus.validF = false;
	        		CurrentStatus.validM = false;
	        		CurrentStatus.validP = false;
	        		ConfigManager.beatValid = false;
	        		return freqSearchFailed();
	        	}
        	}

        	// found a plausible frequency, adjust input attenuation
        	try {
        		if (config.phn.autoAtt) {
        			adjustInputAttenuation_new(ConnectionManager.Board.BOTH, fastSet);

        			if (checkStopMeasurement(false))
        				return false;
        		}

            	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
            } catch (IOException e) { } // unable to adjust input attenuation, go on anyway

        	// show beat frequency
        	if (config.frequency > 6.1e9)
        		getBeatA(fastSet.N, fastSet.div, true);
        } finally {
        	// Runs on every exit, including the early returns, so the prescaler, frequency and
        	// tune voltage are always restored.
        	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
        	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency));

        	// put the tune voltage back to 0
            try {
            	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.VTUNE, String.format("%.1f", 0.0));

            	if (config.phn.autoAtt) {
            		adjustInputAttenuation_new(ConnectionManager.Board.BOTH, fastSet);

            		// A return in finally replaces whatever return value the try block produced.
            		if (checkStopMeasurement(false))
                        return false;
            	}

            	// set back to selected attenuation
            	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
            } catch (IOException e) { } // unable to adjust input attenuation, go on anyway
        }

		// status for GUI
		CurrentStatus.validA = true;

        return true;
    }

    private boolean measureBeatForPeriodicFreqSearch() {
    	// The 1F analog board uses its own sequence on both boards.
    	if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F) {
    		return measureBeatForPeriodicFreqSearch_1F();
    	}

    	Log.d("  measureBeatForPeriodicFreqSearch: ");
    	Config config = ConfigManager.getConfig();

        if (!ConnectionManager.isConnected())
    		return freqSearchFailed();

        // external reference not supported
    	if (config.phn.references[0].type.isExternal()) {
            return freqSearchFailed();
        }

        if (checkStopMeasurement(false))
            return false;

        // measure very fast (2^10 * 1)
    	MeasurementSettings fastSet = new MeasurementSettings();
    	fastSet.set((int) Math.pow(2, 10), 1, 1);
    	// The prescaler is not applied here, unlike in the 1F path.
    	double expectedFreq = config.phn.getSens(ConnectionManager.Board.A) * (config.phn.getvTuneMax(ConnectionManager.Board.A)-config.phn.getvTuneMin(ConnectionManager.Board.A)) / 2;
    	double wantedMeasurementTime = 5/expectedFreq; // need to collect "5" beats to get good beat frequency measurement
    	while (fastSet.getMeasurementTimeS() < wantedMeasurementTime && fastSet.div < 128) {
    		if (fastSet.N < Math.pow(2, 16))
    			fastSet.N *= 2;
    		else
    			fastSet.div *= 2;
    	}

    	// set back to previous attenuation
    	if (CurrentStatus.validP) {
    		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
    	}

    	// set tune voltage to 0V
    	ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f", 0.0));

    	// measure power using peak amplitude of beat
    	double pp = getAmpA(fastSet.N, fastSet.div, false);
        if (checkStopMeasurement(false))
            return false;
        // Same conversion as the 1F path. pp = 0.38, the hysteresis limit below, gives about -4.4.
        double pBeat = 10*Math.log10(pp * pp * 2.5); // beat power gain of AP is 2.5
        double corr = convertBeatToDutPower(pBeat, config.frequency, config.phn.attenuation);
        Log.d("Vpp=%.3f V, beatpower=%.1f dBm (uncorr %.1fdBm), att=%.1fdB", pp, corr, pBeat, config.phn.attenuation);
        if (corr < -20) {
        	ConfigManager.beatValid = false;
        }
        CurrentStatus.validP = ConfigManager.beatValid;
        CurrentStatus.attvalue = config.phn.attenuation;

    	// when a certain power is set, install some hysteresis to avoid attenuation being changed constantly
        try {
        	// Without auto attenuation the reading is stored directly. Hysteresis only applies in
        	// auto mode.
        	if (!config.phn.autoAtt) // only adjust attenuation automatically if desired
        		ConfigManager.beatPower = corr;
        	else if (Math.abs(corr-ConfigManager.beatPower) > 1 || pp > 0.38 || (corr < -10 && config.phn.attenuation > 0)) {
	            double a = adjustInputAttenuation_new(ConnectionManager.Board.A, fastSet);

	            pp = getAmpA(fastSet.N, fastSet.div, false);
	            if (checkStopMeasurement(false))
	                return false;
	            pBeat = 10*Math.log10(pp * pp * 2.5); // beat power gain of AP is 2.5
	            // The conversion uses the attenuation returned by the adjustment, not the
	            // configured value.
	            corr = convertBeatToDutPower(pBeat, config.frequency, a);
	            ConfigManager.beatPower = corr;
	            // After re-adjustment the validity limit is -15 dBm, stricter than the -20 used
	            // before.
	            if (corr < -15) {
	            	ConfigManager.beatValid = false;
	            }
	            CurrentStatus.validP = ConfigManager.beatValid;
	            CurrentStatus.attvalue = config.phn.attenuation;
	        }
        } catch (IOException e) {
            // unable to adjust attenuation, ignore warning but print stack trace
            e.printStackTrace();
        }
        // This compares the stored beat power, which without a re-adjustment may still hold the
        // previous value rather than corr.
        if (ConfigManager.beatPower < -20) {
    		ConfigManager.beatPower = corr;
    		// hide beat and error power
    		CurrentStatus.validA = false;
    		CurrentStatus.validF = false;
    		CurrentStatus.validM = false;
    		CurrentStatus.validP = false;
    		ConfigManager.beatValid = false;
    		return freqSearchFailed();
    	}
        // Returning false lets the caller's UNLOCKED branch fall through to break.
        return false;
    }

    /**
     * Use calibration values to convert the measured beat power to DUT noise power
     * @param beat measured beat power
     * @param f frequency used to interpolate the calibration loss
     * @param att input attenuation
     * @return DUT power
     */
    private double convertBeatToDutPower(double beat, double f, double att) {
    	double loss = 0;
    	double[] mixF = new double[ConfigManager.powerCalibration.size()];
    	double[] mixLoss = new double[ConfigManager.powerCalibration.size()];
    	for (int i = 0; i < mixF.length; i++) {
    		mixF[i] = ConfigManager.powerCalibration.get(i)[0];
    		mixLoss[i] = ConfigManager.powerCalibration.get(i)[1];
    	}
    	// Starts at 1 so ind-1 is always a valid lower neighbour. The loop stops at the first
    	// calibration point at or above f.
    	int ind = 1;
    	while (ind < mixF.length && mixF[ind] < f) {
    		ind++;
    	}
    	// f is above the last calibration point, or there are fewer than two points, so no
    	// interpolation is possible and the mean loss is used instead.
    	if (ind < mixF.length) {
    		// Linear interpolation between the two points around f. Example: points (1e9, 4) and
    		// (2e9, 6) at f = 1.5e9 give 4 + 0.5*2 = 5 dB of loss.
    		loss = mixLoss[ind-1] + (f-mixF[ind-1])/(mixF[ind]-mixF[ind-1])*(mixLoss[ind]-mixLoss[ind-1]);
    	}
    	else {
    		loss = Helper.getMean(mixLoss);
    	}
        // The attenuation is added back and the calibrated loss is subtracted. Example: a 10 dB
        // beat with 5 dB att and 5 dB loss gives 10 dBm.
        return beat + att - loss;
    }

    /**
     * Returns true so callers treat the failure as handled. It always puts the state back to
     * NO_FREQ.
     */
    private boolean freqSearchFailed() {
    	currentLockState = eFreqState.NO_FREQ;
    	// Keeps a positive default frequency so later FREQ commands and calculations stay valid.
    	if (ConfigManager.getConfig().frequency <= 0)
        	ConfigManager.getConfig().frequency = 1e7;

        ConfigManager.beatPower = -100;
        ConfigManager.beatValid = false;
        ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
        ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
        return true;
    }

    private boolean freqSearchSuccess_unlocked() {
    	currentLockState = eFreqState.UNLOCKED;
    	if (ConfigManager.getConfig().frequency <= 0)
        	ConfigManager.getConfig().frequency = 1e7;

        ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
        ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
        return true;
    }

    private boolean freqSearchSuccess_locked() {
    	if (ConfigManager.getConfig().frequency <= 0)
        	ConfigManager.getConfig().frequency = 1e7;

    	currentLockState = eFreqState.LOCKED;
        ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
        return true;
    }

    @Override
    public boolean frequencySearchEnabled() {
        return false;
    }

    @Override
    public void periodicFrequencyCheck() {
        ConfigManager.updateFromGui(GuiUpdate.ALL);
        if (!ConnectionManager.isConnected()) {
            return;
        }

        // external reference not supported
        if (ConfigManager.getConfig().phn.references[0].type.isExternal()) {
            // The warning only matters when automatic frequency search is on, but all status flags
            // are cleared either way.
            if (ConfigManager.getConfig().autoFreq)
                ConfigManager.printMessage(eStat.WARN_FDUT_SEARCH, ConnectionManager.Board.NONE);
            CurrentStatus.validF = false; CurrentStatus.validA = false; CurrentStatus.validM = false; CurrentStatus.validP = false;
            ConfigManager.beatValid = false;
            ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
            return;
        }
        ConfigManager.printMessage(eStat.UNWARN_FDUT_SEARCH, ConnectionManager.Board.NONE);

        // With auto search off and no test measurement, the beat is flagged valid at -100 so the
        // display shows a neutral value. The GUI is refreshed only when that state changes.
        if ((!ConfigManager.getConfig().autoFreq) && (!super.parent.isTestMeasurement())) {
            CurrentStatus.validP = false; CurrentStatus.validM = false; CurrentStatus.validA = false; CurrentStatus.validF = false;
            if (!ConfigManager.beatValid) {
                ConfigManager.beatValid = true;
                ConfigManager.beatPower = -100;
                ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
                ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
            }
            return;
        }
        ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
        ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
        // LOCKED escalates step by step from cheap checks to a full search. NO_FREQ always does a
        // full search.
        switch (currentLockState) {
        case LOCKED :
        	// 1) check for tune voltage unlocking
        	if (checkTuneVoltageForPeriodicFreqSearch())
        		return;

        	// 2) quick AP search, beat power measurement only
        	if (checkBeatForPeriodicFreqSearch())
        		return;

        	// 3) full frequency search
        	fullSearchForPeriodicFreqSearch();
            break;
        case UNLOCKED :
        	// 1) quick AP search, beat power measurement only
        	checkBeatForPeriodicFreqSearch();
            ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);

            // 2 beat measurement to detect unlocking
            if (currentLockState != eFreqState.NO_FREQ && measureBeatForPeriodicFreqSearch())
                return;
            break;
        case NO_FREQ :
        	ConfigManager.beatValid = false;
            ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
        	// full frequency search
        	fullSearchForPeriodicFreqSearch();
            break;
        }
    }
}
