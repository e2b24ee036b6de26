package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

import org.jfree.data.Range;

public class CalGainMeasurement extends Measurement {
    private static APAxes timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null);
    public eFreqState currentLockState = eFreqState.NO_FREQ;

    public static class CurrentStatus {
        public static boolean validF;
        public static boolean validP;
        public static boolean validM;
        public static boolean validA;
        public static double freq;
        public static double power;
        public static MeasurementSettings minimal = new MeasurementSettings();
        public static double attvalue;
        public static boolean internal = true;
        public static boolean locked = false;
        public static int Nr = 0;
    }

    public enum eFreqState {
        LOCKED, UNLOCKED, NO_FREQ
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
}
