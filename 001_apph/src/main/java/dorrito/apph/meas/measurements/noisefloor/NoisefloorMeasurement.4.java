package dorrito.apph.meas.measurements.noisefloor;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.TuneSensitivityManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.cm.device.APDevice;
import dorrito.cm.device.Reference;
import dorrito.cm.manager.ConnectionManager;
import dorrito.cm.utility.eStat;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.jfree.data.Range;

/// <summary>
/// This measurement measures the noisefloor of one PLL.
/// </summary>
public class NoisefloorMeasurement extends Measurement
{

    /** Static class. */
    public static class CurrentStatus {

        /**
         * Set from elsewhere; none of these fields is written in this class, only
         * CurrentStatus.minimal's div and N are read.
         */
        public static boolean validF;
        public static boolean validP;
        public static boolean validA;

        public static double freq;
        public static double power;

        public static MeasurementSettings minimal = new MeasurementSettings();

        public static double attvalue;

        public static boolean internal = true;
        public static boolean locked = false;

        public static int Nr = 0;
    }

    // Time axis for the time plot.
    private static APAxes timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL),
            ISample.eUnit.s, ISample.eUnit.V,
            ISample.eScale.LIN, ISample.eScale.LIN, null, null);

    // Beat frequencies of board A and B, updated by checklock.
    double BEATA = 0.0;
    double BEATB = 0.0;



    /// <summary>
    /// This method reads one time trace from the synth, plots it and
    /// estimates the beat frequency of each channel from the distance
    /// between two falling edges.
    /// </summary>
    /// <param name="dualChannel">True, if the second channel should be plotted too.</param>
    private double[] checkbeat_external(double BEATfreq, double tuneVOLT, boolean dualChannel) {
        // Index 0 is channel A, index 1 channel B; a channel keeps -1 when fewer than two falling
        // edges are found, and both stay 0 if the measurement is stopped.
        double[] beat = new double[]{0, 0};

        MeasurementSettings m_minimal = new MeasurementSettings();

        m_minimal.ch = 2;
        m_minimal.div = CurrentStatus.minimal.div;
        m_minimal.N = CurrentStatus.minimal.N;

        double[][][] samples = null;
        // Retries the read until it returns data; the stop check is the only way out, so a device
        // that never answers keeps this loop running until the user stops.
        while (samples == null) {
            samples = readTimeSamples(m_minimal.N, m_minimal.div, m_minimal.ch);

            if (checkStopMeasurement(false)) {
                return beat;
            }
        }
        // Duration of the trace in seconds: N samples, each div base-sampling periods apart, so
        // N=1024, div=128 at 250 MHz gives about 0.52 ms.
        double maxt = m_minimal.N * m_minimal.div / ConnectionHandler.getCurrentDevice().getBaseSamplingRate();

        timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL),
                ISample.eUnit.s, ISample.eUnit.V,
                ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, maxt), null);

        ConfigManager.setTimeTrace(samples[0], timeAxis, -1, 1, 1, true);

        if (dualChannel) {
            ConfigManager.setTimeTrace(samples[1], timeAxis, -1, 1, 2, true);
        }

        // Both edge levels are 40 % of the passed beat value, so the hysteresis band between them
        // is zero width.
        double level1 = 0.4 * BEATfreq;
        double level2 = 0.4 * BEATfreq;

        for (int i = 0; i < 2; ++i) {
            double[][] pkt = samples[i];

            int from = 0;
            int fall1 = nextFallingEdge(pkt[1], from, 0, level1, level2);
            int fall2 = fall1;

            int j = 0;

            // Searches from fall1 itself, so nextFallingEdge must skip an edge found at its start
            // index or fall2 equals fall1 and the division below yields infinity.
            int fall = nextFallingEdge(pkt[1], fall1, 0, level1, level2);
            if (fall < pkt[1].length) {
                fall2 = fall;
                ++j;
            }

            if (j >= 1) {
                // Edge spacing in samples times the sample period gives one beat period; e.g. 500
                // samples at div/rate = 1 µs is 0.5 ms, so 2000 Hz.
                beat[i] = 1.0 / ((fall2 - fall1) / (double) j *
                        (m_minimal.div / ConnectionHandler.getCurrentDevice().getBaseSamplingRate()));
            } else {
                beat[i] = -1;
            }
        }
        return beat;
    }


    /**
     * This method reads one time trace and checks which PLLs are locked,
     * i.e. whose signal swing stays below the given fraction of the previous beat.
     *
     * @return ConnectionManager.Board
     */
    private ConnectionManager.Board checklock(double previous_BEATA, double previous_BEATB, boolean dualChannel, MeasurementSettings minimal, double threshold) {
        // Returns the set of boards whose swing stays below threshold times the previous beat;
        // stopping during the read returns NONE.
        double[][][] samples = null;

        boolean LOCKA = false;
        boolean LOCKB = false;

        while (samples == null) {
            samples = readTimeSamples(minimal.N, minimal.div, minimal.ch);

            if (checkStopMeasurement(false)) {
                return ConnectionManager.Board.NONE;
            }
        }

        // Below 30 MHz the trace is low-pass filtered, and the extremes are then averaged over 10
        // points instead of 1, damping the filter's residual noise.
        int nAverage = 1;
        if (ConfigManager.getConfig().frequency < 30000000.0) {
            samples[0][1] = Helper.lowPass3Percent(samples[0][1]);
            if (dualChannel) samples[1][1] = Helper.lowPass3Percent(samples[1][1]);
            nAverage = 10;
        }


        for (int i = 0; i < 2; ++i) {
            double bbb = previous_BEATA;

            if (i == 1) {
                bbb = previous_BEATB;
            }
            double[] extremes = Helper.getExtremes(samples[i][1], nAverage);

            // update BEAT
            if (i == 0) {
                // Periods counted over the trace duration, with a fixed 250 MHz rate rather than
                // the device's base rate; e.g. 13 periods over N=1024, div=1024 (about 4.2 ms)
                // gives about 3100 Hz.
                BEATA = Helper.getPeriods(samples[i][1]) / (minimal.N * minimal.div / 250000000.0);
            } else {
                BEATB = Helper.getPeriods(samples[i][1]) / (minimal.N * minimal.div / 250000000.0);
            }

            // Lock test: peak-to-peak voltage below the previous beat scaled by threshold; with a
            // previous beat of 0 no board can pass.
            if (extremes[0] - extremes[1] < bbb * threshold) {
                if (i == 0) {
                    Log.i("\t\tchecklock  LOCK A  --> OK");
                    LOCKA = true;
                } else {
                    Log.i("\t\tchecklock  LOCK B --> OK");
                    LOCKB = true;
                }
            }
        }

        double maxt = minimal.N * minimal.div / ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
        timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL),
                ISample.eUnit.s, ISample.eUnit.V,
                ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, maxt), null);
        ConfigManager.setTimeTrace(samples[0], timeAxis, -1, 1, 1, true);
        if (dualChannel) {
            ConfigManager.setTimeTrace(samples[1], timeAxis, -1, 1, 2, true);
        } else {
            // Clears the second trace in single-channel mode so a stale channel B plot is not left
            // on screen.
            ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2, true);
        }

        if (LOCKA) {
            if (LOCKB) {
                return ConnectionManager.Board.BOTH;
            } else {
                return ConnectionManager.Board.A;
            }
        } else {
            if (LOCKB) {
                return ConnectionManager.Board.B;
            }
        }

        return ConnectionManager.Board.NONE;
    }


    /**
     * This method checks if the modulator outputs are within valid boundaries.
     *
     * @param dualChannel true, if the second channel should be plotted too
     */
    private boolean checkQuadrature(boolean dualChannel, MeasurementSettings minimal, double dV) {
        double max = ConnectionHandler.getCurrentDevice().getMaxMixerVolt();
        double min = ConnectionHandler.getCurrentDevice().getMinMixerVolt();

        // Keeps a 10 % margin inside the mixer limits; this shrinks the range toward zero only if
        // min is negative and max positive.
        min = 0.9 * min;
        max = 0.9 * max;

        double[][][] samples = null;

        boolean quadOK = true;

        while (samples == null) {
            samples = readTimeSamples(minimal.N, minimal.div, minimal.ch);
            if (checkStopMeasurement(false)) {
                return false;
            }
        }

        if (ConfigManager.getConfig().frequency < 30000000.0) {
            // Filters channel B regardless of dualChannel, so samples[1] must always be present.
            samples[0][1] = Helper.lowPass10Percent(samples[0][1]);

            samples[1][1] = Helper.lowPass10Percent(samples[1][1]);
        }

        int N = 10;
        // Stops at the first channel that fails; a failing channel A means channel B is never
        // checked.
        for (int i = 0; i < 2 && quadOK; ++i) {
            double[] extremes = Helper.getExtremes(samples[i][1], N);

            if (extremes[0] - extremes[1] > dV) {
                quadOK = false;
            } else {
                if (extremes[0] > max) {
                    quadOK = false;
                } else {
                    if (extremes[1] < min) {
                        quadOK = false;
                    }
                }
            }
        }

        ConfigManager.setTimeTrace(samples[0], timeAxis, -1, 1, 1, true);
        if (dualChannel) {
            ConfigManager.setTimeTrace(samples[1], timeAxis, -1, 1, 2, true);
        }

        return quadOK;
    }


    private boolean checkBWincreaseNeeded(MeasurementSettings minimal) {
        double[][][] samples = null;

        while (samples == null) {
            samples = readTimeSamples(minimal.N, minimal.div, minimal.ch);
            if (checkStopMeasurement(false)) {
                // A stop request reports true, as if a bandwidth increase were needed.
                return true;
            }
        }

        double dV1 = 0.0, dV2 = 0.0;
        for (int i = 0; i < 2; ++i) {
            double[] extremes = Helper.getExtremes(samples[i][1], 10);

            if (i == 0) {
                dV1 = extremes[0] - extremes[1];
            } else {
                dV2 = extremes[0] - extremes[1];
            }
        }

        // More than 0.25 V peak-to-peak on either channel means the loop is not settled enough at
        // the current bandwidth.
        if (dV1 > 0.25 || dV2 > 0.25) {
            return true;
        }
        return false;
    }


    /// <summary>
    /// This method starts the detection of the tuning sensitivity of the reference.
    /// </summary>
    public void plotSensitivity(ConnectionManager.Board b, int SWEEPPOINTS) {
        if (b.contains(ConnectionManager.Board.A)) {
            parent.signalMeasurementStarted(ThreadManager.eMeasRequest.START_SENSITIVITYA);
        }
        if (b.contains(ConnectionManager.Board.B)) {
            parent.signalMeasurementStarted(ThreadManager.eMeasRequest.START_SENSITIVITYB);
        }
        ConfigManager.selectedPlotPanel = 1;
        ConfigManager.refreshGui(Config.GuiUpdate.PLOT_TAB);

        try {
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);

            // A point count of -1 skips the detection but still toggles the GUI and signals start.
            if (SWEEPPOINTS != -1) {
                findQuickSensitivity(b, new MeasurementSettings(), SWEEPPOINTS);
            }

        } catch (IOException exc) {
            // An I/O failure is swallowed after re-enabling the GUI; any other throwable
            // re-enables it and propagates.
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
            return;
        } catch (Throwable t) {
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
            throw t;
        }

        ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
    }


    /**
     * This method finds a sensitivity value by dividing the tuning range between minimal and maximal reference
     * and finding the frequencies for every step in between those values.
     */
    private double findQuickSensitivity(ConnectionManager.Board b, MeasurementSettings MS, final int STEPS)
            throws IOException {
        if (!ConnectionHandler.isConnected()) {
            return 0;
        }

        // Clear screen.
        ConfigManager.setTimeTrace(null, null, 0, 0, 1, false);
        ConfigManager.setTimeTrace(null, null, 0, 0, 2, false);

        Config config = ConfigManager.getConfig();

        Reference ref0 = ConnectionHandler.getCurrentDevice().getReference(ConnectionManager.Board.A);
        Reference ref1 = ConnectionHandler.getCurrentDevice().getReference(ConnectionManager.Board.B);

        double sens = 0;
        double min = ref0.getReferenceTuneMin();
        double max = ref0.getReferenceTuneMax();

        // Check for different board.
        if (b == ConnectionManager.Board.B) {
            min = ref1.getReferenceTuneMin();
            max = ref1.getReferenceTuneMax();
        }

        // update GUI
        ConfigManager.refreshConfig(Config.GuiUpdate.FREQUENCY);
        APDialogFactory.IndefiniteDialog idialog = APDialogFactory.showIndefiniteProgressDialog(Gui.gui, "Detect tuning sensitivity.");

        try {
            // set the tuning range maximum of both boards
            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
                    SCPI.CMD_TUNE1_EXT_RANGE_MAX.addParameter(String.format("%.6f", ref0.getReferenceTuneMax())));
            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
                    SCPI.CMD_TUNE2_EXT_RANGE_MAX.addParameter(String.format("%.6f", ref1.getReferenceTuneMax())));
            // set the tuning range minimum of both boards
            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_TUNE1_EXT_RANGE_MIN.addParameter(String.format("%.6f", ref0.getReferenceTuneMin())));
            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_TUNE2_EXT_RANGE_MIN.addParameter(String.format("%.6f", ref1.getReferenceTuneMin())));

            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_TUNE1_EXT_RANGE_MAX.addParameter(String.format("%.6f", ref0.getReferenceTuneMax())));
            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_TUNE2_EXT_RANGE_MAX.addParameter(String.format("%.6f", ref1.getReferenceTuneMax())));

            // set the board to min. tuning voltage
            ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", ref0.getReferenceTuneMin())));
            ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", ref1.getReferenceTuneMin())));

            // Open loop, with input attenuation and gain at 0, so the beat frequency follows the
            // tuning voltage directly.
            ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("OPEN"));

            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_IN_ATT.addParameter(0 + ""));

            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.getGainCommand().addParameter(0 + ""));

            double d = max - min;
            // Four tuning points at 0, 20, 80 and 100 % of the range, e.g. 0..10 V gives 0, 2, 8,
            // 10 V.
            double[] Vx = new double[]{min, min + 0.2 * d,
                    min + 0.8 * d, max};

            double[] MINFRQ = new double[]{-1, -1, -1, -1};

            Log.i("findQuickSensitivity: steps=%d V = %s V for f=%.1f Hz", STEPS, Arrays.toString(Vx), config.frequency);

            ConnectionManager.Board b2 = b;

            int initDiv = TuneSensitivityManager.getMinDiv();
            int maxDiv = TuneSensitivityManager.getMaxDiv(initDiv);
            int initN = TuneSensitivityManager.getMinN();
            int maxN = TuneSensitivityManager.getMaxN();

            // newer analog boards allow a larger div
            if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3A)) {
                maxDiv = 256 * 1024;
            }

            int N2 = initN;
            int div2 = initDiv;

            double ppm = 0;

            ConfigManager.printMessage(eStat.START_DETECT_REF_SENS, b2);

            for (int i = 0; i < 4; ++i) {
                ConnectionHandler.sendCommand(b2, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", Vx[i])));

                Log.i("  Measure at %.1fV  with div=%d and N=%d  / maxN=%d / maxDiv=%d", Vx[i], div2, N2, maxN, maxDiv);

                ppm = getPPMeasurement(1024, 1024 * 128, b2);
                // Below 0.05 the beat is treated as undetectable and detection aborts, returning
                // 0.
                if (ppm < 0.05) {
                    ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, b2);
                    return sens;
                }

                // The reset to initial N and div is overwritten at once by the fixed 1024 and 128
                // K start values below.
                if (i > 1 && config.frequency > 31000000.0) {
                    N2 = initN;
                    div2 = initDiv;
                }

                N2 = 1024;
                div2 = 1024 * 128;

                double[] b3;
                for (; ; ) {
                    b3 = readFreq_NOGAIN(b2, N2, div2, true, config.frequency < 31000000.0);
                    if (checkStopMeasurement(false)) {
                        return sens;
                    }

                    Log.i("  | check {N=2^%d,div=%d,ch=%s} -> beat=%.2fHz, amp=%.2fV with %.1f periods", Helper.log2(N2), div2, b2, b3[1], b3[0], b3[4]);

                    sleepMs(10);
                    // Accepted when amplitude is at least 0.05 V, beat positive, and at least one
                    // full period was captured.
                    if (b3[0] >= 0.05 && b3[1] > 0 && b3[4] >= 1) {
                        Log.i("    -> found");
                        sleepMs(10);
                        break;
                    }

                    // increase div first, then N, until a beat is measurable
                    if (div2 < maxDiv) {
                        div2 *= 2;
                    } else {
                        // Once div is at its cap, N grows until it exceeds maxN; then the reading
                        // is recorded as 0 Hz.
                        if (N2 <= maxN) {
                            N2 *= 2;
                        } else {
                            if (div2 >= maxDiv) {
                                b3[1] = 0;
                                break;
                            }
                            div2 *= 2;
                        }
                    }
                }

                MINFRQ[i] = b3[1];

                // A missing beat at either end of the range ends the sweep; the inner points may
                // be 0 and are logged.
                if ((i == 0 || i == 3) && MINFRQ[i] <= 0) {
                    break;
                } else {
                    if (MINFRQ[i] > 0) {
                        Log.i("    -> measureable beat with {N=2^%d,div=%d,ch=%s}", Helper.log2(N2), div2, b2);
                    } else {
                        Log.i("    -> no beat found");
                    }
                }
            }

            idialog.showDialog = false;


            Log.i("  %s V -> %s Hz", Arrays.toString(Vx), Arrays.toString(MINFRQ));

            // Beat increasing from the minimum to 20 % of the range, or falling from 80 % to the
            // maximum, by more than 1 % means the beat passes through zero inside the range, so
            // sensitivity cannot be derived.
            if (MINFRQ[1] > MINFRQ[0] * 1.01) {
                ConfigManager.printMessage(eStat.ERR_DETECT_REF_SENS, b2,
                        (MINFRQ[3] - MINFRQ[0]) / max, (MINFRQ[3] - MINFRQ[0]) / max, MINFRQ[0] / (MINFRQ[3] - MINFRQ[0]) * max);

                String messageUp = Lang.get(Lang.Str.PN_DIALOG_REFERENCETOOHIGH) + MINFRQ[3] + " " + Lang.get(Lang.Str.UNIT_HZ);
                JOptionPane.showMessageDialog(Gui.gui, messageUp, Lang.get(Lang.Str.PN_DIALOG_REFERENCETOOHIGH_TITLE),
                        JOptionPane.WARNING_MESSAGE);
                return sens;
            } else if (MINFRQ[2] > MINFRQ[3] * 1.01) {
                ConfigManager.printMessage(eStat.ERR_DETECT_REF_SENS, b2,
                        -(MINFRQ[3] - MINFRQ[0]) / max, -(MINFRQ[3] - MINFRQ[0]) / max, MINFRQ[0] / (MINFRQ[3] - MINFRQ[0]) * max);

                String messageDown = Lang.get(Lang.Str.PN_DIALOG_REFERENCETOOLOW) + MINFRQ[0] + " " + Lang.get(Lang.Str.UNIT_HZ);
                JOptionPane.showMessageDialog(Gui.gui, messageDown, Lang.get(Lang.Str.PN_DIALOG_REFERENCETOOHIGH_TITLE),
                        JOptionPane.WARNING_MESSAGE);

                return sens;
            }

            if (MINFRQ[0] > 0 && MINFRQ[3] > 0) {
                // The end-point beats are added, not subtracted, which fits when zero beat lies
                // between the two voltages: e.g. 300 Hz and 700 Hz over 10 V gives 100 Hz/V.
                sens = (MINFRQ[3] + MINFRQ[0]) / (Vx[3] - Vx[0]);
            }

            if (MINFRQ[2] > 0 && MINFRQ[1] > 0) {
                if (sens > 0) {
                    // With both pairs valid the two slopes are averaged; otherwise whichever is
                    // valid is used.
                    sens = 0.5 * (sens + (MINFRQ[2] + MINFRQ[1]) / (Vx[2] - Vx[1]));
                } else {
                    sens = (MINFRQ[2] + MINFRQ[1]) / (Vx[2] - Vx[1]);
                }
            }

            Log.i("sens = %.2f Hz/V  expV= %.1f V ", sens, (MINFRQ[0] / (MINFRQ[3] + MINFRQ[0])) * max);
            // A negative result is replaced by 10 Hz/V; a result of exactly 0 is stored unchanged.
            if (sens < 0) {
                sens = 10;
            }

            ConfigManager.printMessage(eStat.DONE_DETECT_REF_SENS, b2,
                    sens, sens, MINFRQ[0] / (MINFRQ[3] + MINFRQ[0]) * max);
            // The same value is stored for each board selected in b.
            if (b.contains(ConnectionManager.Board.A)) config.getAdvMeasConfig().setSens(ConnectionManager.Board.A, sens);
            if (b.contains(ConnectionManager.Board.B)) config.getAdvMeasConfig().setSens(ConnectionManager.Board.B, sens);

            ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
        } finally {
            // Always runs, even after an early return or exception: gain and tuning voltage go
            // back to 0 and the dialog closes.
            ConnectionHandler.sendCommand(b, SCPI.getGainCommand().addParameter(String.format("%.1f", 0.0)));
            ConnectionHandler.sendCommand(b, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", 0.0)));
            idialog.setVisible(false);
            idialog.dispose();
        }

        // Only the returned value is corrected here; a non-finite value was already stored in the
        // configuration above.
        if (Double.isInfinite(sens) || Double.isNaN(sens)) {
            sens = 100;
        }

        return sens;
    }

}
