package dorrito.apph.meas.measurements;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.LockParam;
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

/**
 * Lock and calibration steps for one or two analog boards (A, B); a board "locked" here means its
 * beat amplitude and, in QUAD mode, its DC offset have fallen below the thresholds checked in
 * getUnlockedBoards.
 */
public class CalGainMeasurement extends Measurement {

    /**
     * Shared by all instances; checklock and checkbeat_external replace it with an axis whose time
     * range matches the last capture, and checkLockWithMeasurement plots with whatever axis was
     * set last.
     */
    private static APAxes timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null);

    /**
     * Process-wide mutable state with no synchronization; every reader and writer sees the same
     * values.
     */
    public static class CurrentStatus {

        public static boolean validF = false;
        public static boolean validP = false;
        public static boolean validM = false;
        public static boolean validA = false;
        public static double freq = 0;
        public static double power = 0;
        public static MeasurementSettings minimal = new MeasurementSettings();
        public static double attvalue = 0;
        public static boolean internal = true;
        public static boolean locked = false;
        public static int Nr = 0;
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

        // Board B is only evaluated when the capture holds more than two channel entries;
        // otherwise pp2Meas and avg2 stay 0 and B always counts as locked.
        if (board.contains(ConnectionManager.Board.B) && data.length > 2) {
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


}
