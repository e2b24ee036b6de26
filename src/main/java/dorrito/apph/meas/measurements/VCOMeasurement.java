/*
 * Sweeps a VCO's tuning voltage over VCOManager.nTune evenly spaced points from dutTuneMin to
 * dutTuneMax. At each point it reads the output frequency, and optionally the tuning slope, power,
 * supply current, supply pushing and phase noise. Every result goes into a 2×n array whose row 0
 * holds the tune voltage and row 1 the value. measureFull drives the sweep, calling readCounter,
 * readPower and the inherited ATE_performMeasurement, and passes the partial arrays through
 * updatePlots to VCOManager.setTraceData for plotting. The GUI is disabled for the whole run, and
 * the finally block sets the tune voltage back to zero.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.VCOManager;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

public class VCOMeasurement extends Measurement {

    public VCOMeasurement(MeasurementCommunication _parent) {
        super(_parent);
    }

    @Override
    public void measureFull(boolean baseProcess) {
        long start = System.currentTimeMillis();
        // Chooses once whether the sweep drives the device's own DUT_TUNE or an external VTUNE_EXT
        // channel; the finally block uses the same flag to zero the matching output.
        boolean dutTune = ConnectionManager.getCurrentDevice().hasDutTune();

        try {
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
            ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, 0.0, 0.0, 0.0, 0.0);
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VSUPP1, String.format("%.1f", VCOManager.supply1));
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.VSUPP2, String.format("%.1f", VCOManager.supply2));
            // The tuning channel not being swept is held at the fixed tune2 voltage.
            ConnectionManager.sendCommand(VCOManager.tuneChannel.other(), ConnectionManager.Cmd.VTUNE, String.format("%.2f", VCOManager.tune2));

            int n = VCOManager.nTune;
            double tune0 = VCOManager.dutTuneMin;
            double tune1 = VCOManager.dutTuneMax;

            Log.d("iteration %d [%.1f - %.1f]", n, tune0, tune1);

            double[][] fvt = new double[2][n];
            double[][] kvt = new double[2][n];
            double[][] pvt = new double[2][n];
            double[][] ivt = new double[2][n];
            double[][] pushing = new double[2][n];
            double[][] ssb = new double[2][n];

            // Hands VCOManager a point count of 0 and no arrays before any point is measured.
            updatePlots(true, 0, null, null, null, null, null, null);
            Config config = ConfigManager.getConfig();

            // The phase-noise settings are written before the loop so that every point's
            // ATE_performMeasurement runs with them.
            config.offsetFreqMin = 100.0;
            config.nCorr = 1;
            ConfigManager.refreshGui(Config.GuiUpdate.OFFSET_RANGE);
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.DUT_TUNE_STAT, "ON");

            for (int i = 0; i < n; i++) {
                // Returning here still runs the finally block, so the tune output is zeroed and
                // the GUI re-enabled.
                if (checkStopMeasurement(baseProcess)) {
                    return;
                }

                // Linear step, for example tune0 = 0, tune1 = 10, n = 11 gives a 1 V step, so i =
                // 3 sets 3.0 V.
                double vT = tune0 + (tune1 - tune0) / (n - 1) * i;

                if (dutTune) {
                    ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.DUT_TUNE, String.format("%.2f", vT));
                    Log.d("Set DUT Tune Volt: %.2fV", vT);
                } else {
                    ConnectionManager.sendCommand(VCOManager.tuneChannel, ConnectionManager.Cmd.VTUNE_EXT, String.format("%.2f", vT));
                }

                // Row 0 of every result array gets the same voltage, so each trace can be plotted
                // against tune voltage.
                fvt[0][i] = kvt[0][i] = pvt[0][i] = ivt[0][i] = pushing[0][i] = ssb[0][i] = vT;
                Log.i("VCO Measurement %d: %.1f V", i, vT);
                sleepMs(20);
                sleepMs(200);

                double f;
                boolean enableCharacteristics = VCOManager.enableCharacteristics;

                // Read the counter up to five times until a valid frequency is returned
                int k = 0;
                // The first read sets k to 1, and reads repeat only while the result is negative,
                // so there are at most five reads; the last value is stored even if it is still
                // negative. Dividing by 1e6 stores MHz.
                for (f = readCounter() / 1e6, k++; f < 0.0 && k < 5; f = readCounter() / 1e6, k++) {}
                fvt[1][i] = f;

                if (VCOManager.enableKvco) {
                    // Central difference over two steps. It uses the spacing of (tune1 -
                    // tune0)/(n-1), the same as for vT. The value for i-1 is written once
                    // fvt[i] exists.
                    if (i > 1 && i < n) {
                        // Example: with a 1 V step, fvt[0] = 1000 and fvt[2] = 1040 give kvt[1][1]
                        // = 40 / 10 × 10 / 2 = 20 MHz/V.
                        kvt[1][i-1] = (fvt[1][i] - fvt[1][i-2]) / (tune1 - tune0) * (n - 1) / 2.0;
                    }

                    if (i == 1) {
                        // The first point has no left neighbour, so a one-sided forward difference
                        // over a single step is used.
                        kvt[1][0] = (fvt[1][i] - fvt[1][i-1]) / (tune1 - tune0) * (n - 1);
                    }

                    if (i == n - 1) {
                        // The last point has no right neighbour, so a backward difference is used.
                        kvt[1][i] = (fvt[1][i] - fvt[1][i-1]) / (tune1 - tune0) * (n - 1);
                    }
                }

                if (VCOManager.enablePower) {
                    pvt[1][i] = readPower();
                }

                if (VCOManager.enableCurrent) {
                    // Queries the current of supply "1" or "2", chosen by pushingChannel; 0.0 is
                    // passed to parseDouble as fallback, and the result is multiplied by 1000
                    // (0.035 becomes 35).
                    ivt[1][i] = Helper.parseDouble(ConnectionManager.sendQuery(ConnectionManager.Query.SUPPLY_CURRENT, VCOManager.pushingChannel == ConnectionManager.Board.A ? "1" : "2"), 0.0) * 1000.0;
                }

                if (VCOManager.enablePushing) {
                    double supplyDev = 0.5;
                    if (VCOManager.pushingChannel == ConnectionManager.Board.A) {
                        // The chosen supply is lowered by 0.5 V for one extra frequency read and
                        // then restored.
                        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VSUPP1, String.format("%.1f", VCOManager.supply1 - 0.5));
                    } else {
                        ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.VSUPP2, String.format("%.1f", VCOManager.supply2 - 0.5));
                    }

                    sleepMs(50);
                    // Dividing the frequency drop by the 0.5 V change is the factor 2: a drop from
                    // 1000.0 to 999.8 MHz gives 0.4 MHz/V.
                    pushing[1][i] = 2.0 * (fvt[1][i] - readCounter() / 1e6);

                    if (VCOManager.pushingChannel == ConnectionManager.Board.A) {
                        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VSUPP1, String.format("%.1f", VCOManager.supply1));
                    } else {
                        ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.VSUPP2, String.format("%.1f", VCOManager.supply2));
                    }
                }

                if (VCOManager.enablePhasenoise) {
                    APAxes axes = new APAxes("", "", ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG, ISample.eScale.LIN, null, null);
                    double[][] readData = ATE_performMeasurement(ConnectionManager.Board.BOTH, axes, true, PlotDataset.PlotMeasurementType.VCO_CHARACTERIZATION);

                    int offsetIndex = 1;
                    // The scan starts at index 1 and stops at the first offset of at least 1e5 Hz,
                    // never going past length - 1.
                    for (; offsetIndex < readData[0].length - 1 && readData[0][offsetIndex] < 1e5; offsetIndex++) {}
                    // The stored phase noise value is the sample found by the offset search
                    // above, or the last sample of the trace.
                    ssb[1][i] = readData[1][offsetIndex];
                }

                // The plot update is skipped after the first point; from then on it gets i + 1
                // filled columns.
                if (i > 0) {
                    updatePlots(false, i + 1, fvt, kvt, pvt, ivt, pushing, ssb);
                }
            }

            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.DUT_TUNE, "0.0");
        } catch (Exception e) {
            Log.exception(e);
        } finally {
            if (dutTune) {
                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.DUT_TUNE, String.format("%.2f", 0.0));
            } else {
                ConnectionManager.sendCommand(VCOManager.tuneChannel, ConnectionManager.Cmd.VTUNE_EXT, String.format("%.2f", 0.0));
            }

            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
            // Reports the elapsed time in milliseconds, measured from the start of measureFull.
            ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, System.currentTimeMillis() - start);
        }
    }

    /**
     * Builds a fresh PlotInfo for every call; with all set to true the caller passes n = 0 and
     * null arrays.
     */
    private void updatePlots(boolean all, int n, final double[][] fvt, final double[][] kvt, final double[][] pvt, final double[][] ivt, final double[][] pushing, final double[][] ssb) {
        PlotInfo pi = new PlotInfo(PlotDataset.PlotMeasurementType.VCO_CHARACTERIZATION, 0.0, 0.0, 0.0, 0.0, 0, 0, new APAxes("Time [s]", "Frequency [Hz]", ISample.eUnit.s, ISample.eUnit.Hz, ISample.eScale.LIN, ISample.eScale.LIN, null, null), Double.NaN, Double.NaN, Double.NaN, Double.NaN, false, 0.0D, 0.0D);
        VCOManager.setTraceData(n, fvt, kvt, pvt, ivt, pushing, ssb, pi);
    }

    /**
     * Triggers a counter measurement, clears pending errors with ERR_ALL, then reads the result.
     * It returns -1.0 if the reply does not parse as a number, or if the following error query
     * does not begin with "0,", so callers treat negative values as invalid.
     */
    public double readCounter() {
        double f = -1.0;
        ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ_EXEC, "");
        // Draining the error queue here means the check after the read sees only errors raised by
        // this measurement.
        ConnectionManager.sendQuery(ConnectionManager.Query.ERR_ALL);

        String result = ConnectionManager.sendQuery(ConnectionManager.Query.CALC_FREQ, null, 3000);

        try {
            f = Double.parseDouble(result);
        } catch (Exception ignored) {
            return f;
        }

        String resp = ConnectionManager.sendQuery(ConnectionManager.Query.ERR_ALL, null);
        if (!resp.startsWith("0,")) {
            return -1.0;
        }

        return f;
    }

    /**
     * Returns the parsed CALC_POW reply unchanged, or -1.0 if it does not parse as a number.
     */
    public double readPower() {
        String result = ConnectionManager.sendQuery(ConnectionManager.Query.CALC_POW, null, 3000);

        try {
            double pow = Double.parseDouble(result);
            return pow;
        } catch (Exception e) {
            return -1.0;
        }
    }

	@Override
	public boolean frequencySearchEnabled() {
		return false;
	}

	@Override
	public void periodicFrequencyCheck() {}
}
