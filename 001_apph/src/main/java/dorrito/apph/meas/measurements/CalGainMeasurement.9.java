package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class CalGainMeasurement extends Measurement {
    protected double lockedVTuneA = -100;
    protected double lockedVTuneB = -100;

    double Rfilter = 4700;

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
}
