/*
 * Runs an amplitude-noise cross-correlation measurement on a connected instrument over SCPI, and
 * checks the device's beat frequency and power between runs. periodicFrequencyCheck refreshes
 * supply current and the GUI. When connected with auto frequency on, it calls fullSearch_20G_ATE,
 * which finds the frequency, reads beat power, sets the static ConfigManager flags beatValid,
 * stableFrequency and reset, and in continuous mode can queue a measurement start. measureFull
 * configures the instrument and polls intermediate results until the device-reported correlation
 * and average counts are reached, pushing every intermediate trace to ConfigManager. Continuous
 * mode repeats the whole run.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.Staging;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.component.eStat;

import java.io.IOException;

public class ANATEMeasurement extends Measurement {
    /**
     * Axis labels for the x and y axes of the APAxes built for each pushed trace, read once from
     * the language table.
     */
    private static final String xL = Lang.get(Lang.Str.AN_XLABEL);
    private static final String yL = Lang.get(Lang.Str.AN_YLABEL);
    double _power = -100;
    /**
     * Millisecond timestamp of the last frequency search. Because it starts at construction time,
     * a check in the first 3 s in the non-pulsed path reuses cfg.frequency instead of searching.
     */
    long _timeSinceSearch = System.currentTimeMillis();

    public ANATEMeasurement(MeasurementCommunication parent) {
        super(parent);
    }

    @Override
    public boolean frequencySearchEnabled() {
        return true;
    }

    @Override
    public void periodicFrequencyCheck() {
        // Supply current and the config button are refreshed before the connection test, so they
        // update even when no device is connected.
        updateSupplyCurrentFromDevice();
        ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON_UPDATE);
        
        if(!ConnectionHandler.isConnected()) return;
        // With auto frequency off, only the frequency display is refreshed and no search is sent
        // to the device.
        if(!ConfigManager.getConfig().isAutoFreqEnabled()) {
            ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
            return;
        }

        fullSearch_20G_ATE();
    }

    @Override
    public void measureFull(boolean forceRecall) {
        measureANTE();
    }
    
    /**
     * Performs one measurement, or repeats it in continuous mode. Each pass configures the
     * analyzer, reads the device's effective settings, starts acquisition, then loops reading
     * noise, noise-floor and offset lists until the targets are met, publishing a thinned trace
     * after every average.
     */
    private void measureANTE() {
        // Every command, query and message in this run goes to Board.NONE.
        ConnectionManager.Board a = ConnectionManager.Board.NONE;
        
        // This return comes before the try block, so the finally block never runs here: no abort
        // is sent and the GUI is never disabled.
        if(!ConnectionHandler.isConnected()) {ConfigManager.printMessage(eStat.WARN_CONNECTION, a); return;}
        
        TimeManager.startTimer();

        try {
            // The GUI stays disabled for the whole run. The finally block re-enables it on every
            // exit, including the early returns inside the polling loops.
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
            ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
            // In single-shot mode the old trace is cleared first. In continuous mode it stays
            // visible until the first new trace replaces it.
            if(!ConfigManager.getConfig().getContMeasStatus()) ConfigManager.setTrace(null, null, false, null, null);
            // Stops any acquisition still running before the settings below are changed.
            ConnectionHandler.sendCommand(a, SCPI.CMD_ABORT);

            // The config is re-read at the top of each pass, so edits made during continuous
            // measurement apply from the next pass on.
            do {
                // Cleared on each pass and set true only in the finally block, so an interrupted
                // pass does not leave an earlier success standing.
                measSuccessful = false;
                Config cfg = ConfigManager.getConfig();
                int nCor = cfg.an.avg.nCor;
                int nAvg = cfg.an.avg.nAvg;
                double offFreqMin = cfg.an.off.offFreqMin;
                double offFreqMax = cfg.an.off.offFreqMax;

                //create message
                ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, a, 0.0, 0.0, 0.0, 0.0);

                // Done before the settings are sent, because refinePulsedParameters may rewrite
                // cfg.an.sig.dc and plsRt, which are sent below.
                if(cfg.isPulsedEnabled() && cfg.isAutoFreqEnabled()) {
                    refinePulsedParameters();               // Figure out what settings may be optimal in pulsed mode
                }

                //Settings for measurement
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_REFSOURCE.addParameter("INT"));
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_MODE.addParameter("AN"));
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_REFSOURCE.addParameter("INT"));
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_FREQ.addParameter(String.format("%f", cfg.frequency)));
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_OFFSET_START.addParameter(String.format("%f", offFreqMin)));
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_OFFSET_STOP.addParameter(String.format("%f", offFreqMax)));
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_FREQ_DETERMINE.addParameter("NEV")); //do not determine input frequency
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_FREQ_AUTO.addParameter("OFF"));
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_CORR.addParameter(String.format("%d", nCor)));
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_AVER.addParameter(String.format("%d", nAvg)));	
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_PPD.addParameter("0"));	//during pulsed measurement this defines if pulse pair distance is determined. 0=off
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_SPUR_OMIS.addParameter("OFF"));
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_SPUR_THRESHOLD.addParameter("10"));
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_SMOOTHING.addParameter("OFF"));           //currently disabled
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_SMOOTHING_APERTURE.addParameter("1"));

                if(cfg.isPulsedEnabled()) {
                    ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_PULSE_ENABLE.addParameter("1"));
                    // The pulse rate is sent as a whole number and the duty cycle as a fraction
                    // with five decimals, e.g. dc 0.25 is sent as "0.25000".
                    ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_PULSE_RATE.addParameter(String.format("%.0f", cfg.an.sig.plsRt)));
                    ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_PULSE_DUTYCYCLE.addParameter(String.format("%.5f", cfg.an.sig.dc)));
                    ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_PULSE_GATE.addParameter("1"));
                } else {
                    ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_PULSE_ENABLE.addParameter("0"));
                }

                // The reset comes after all parameters so the analyzer starts from the new
                // configuration.
                ConnectionHandler.sendCommand(a, SCPI.CMD_ATE_AN_RESET);
                
                //change the correlations & averages to what the device returns
                nCor = ConnectionHandler.sendQuery(a, SCPI.QRY_ATE_AN_CORRELATIONS, 1000).asInteger(nCor);
                // From here on, the device-reported counts and offset limits, not the configured
                // ones, set the loop bounds, the staging and the thinning.
                nAvg = ConnectionHandler.sendQuery(a, SCPI.QRY_ATE_AN_AVERAGES, 1000).asInteger(nAvg);
                offFreqMin = ConnectionHandler.sendQuery(a, SCPI.QRY_ATE_AN_OFFSETMIN, 1000).asDouble(offFreqMin);
                offFreqMax = ConnectionHandler.sendQuery(a, SCPI.QRY_ATE_AN_OFFSETMAX, 1000).asDouble(offFreqMax);
                
                ConnectionHandler.sendQuery(a, SCPI.QRY_ERR_ALL).asString(); //reset the error register

                // Acquisition starts only after the error queue is emptied, so the SYST:ERR reads
                // in the loop see only errors from this run.
                ConnectionHandler.sendCommand(a, SCPI.CMD_TRIG_INIT);

                int powerLowSeen = 0;                           // save if the power was low at any point
                double[] offsetList = null;                     // save offset list
                double[] noiseList = null;                      // save noise list
                boolean requestOffsetList = true;               // should the offset list be reloaded
                // Starting both counters at -1 makes the loop run at least once, even when nAvg or
                // nCor is 0. It ends only when both device counts reach their targets. For
                // example, nCor 10 and nAvg 5 end once the device reports 10 correlations and 5
                // averages.
                int preliminaryAverages = -1;            // save progress to check if max is reached
                int preliminaryCorrelations = -1;
                while ((preliminaryAverages < nAvg) || (preliminaryCorrelations < nCor)) {
                    String stat;
                    do {
                        // Waits for the next average, then reads the error queue to learn how the
                        // wait ended.
                        ConnectionHandler.sendCommand(a, SCPI.CMD_CALC_WAIT_AVER.addParameter("NEXT,800"));
                        stat = ConnectionHandler.sendQuery(a, SCPI.QRY_ERR_ALL).asString();
                        if(checkStopMeasurement(false)) return;
                    } while ((stat == null) || stat.startsWith("-393416,")); // wait again on timeout error
                    // Any reply not starting with "0," is treated as an error. The measurement is
                    // stopped, and the method returns only if checkStopMeasurement then reports
                    // the stop. Otherwise this pass is still processed.
                    if(!stat.startsWith("0,")) {
                        Log.e("SYST:ERR:ALL: Errors found. Stop Measurement: " + stat);
                        ConfigManager.printMessage(eStat.ERR_LOCK_PROCESS, a);
                        parent.stopMeasurement();
                        if(checkStopMeasurement(false)) return;
                    }

                    //read beat power
                    ConfigManager.beatPower = readPower();
                    ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
                    // An unparseable status reply counts as 0, so neither the low-power nor the
                    // overdrive bit is seen.
                    int powerStat = ConnectionHandler.sendQuery(a, SCPI.QRY_ATE_ANFN_POWER_STATUS_BITS).asInteger(0);
                    boolean powerLow = (powerStat&2)>0;        // query bit(1): power low
                    if(powerLowSeen == 0 && powerLow) {
                        ConfigManager.printMessage(eStat.WARN_ATE_MEAS_POWER_LOW, a, TimeManager.getMeasurementTimeS());
                        //do not return here because trace must be managed first
                    }
                    powerLowSeen |= (powerLow ? 1 : 0);

                    // A failed reply gives -1, which keeps the polling loop running.
                    preliminaryAverages = ConnectionHandler.sendQuery(a, SCPI.QRY_ATE_AN_PREL_AVER, 1000).asInteger( -1); 
                    preliminaryCorrelations = ConnectionHandler.sendQuery(a, SCPI.QRY_ATE_AN_PREL_CORR, 1000).asInteger(-1); 

                    // The offset axis is read only once per run, since requestOffsetList is
                    // cleared after the first read. The noise and noise-floor lists are re-read on
                    // every iteration.
                    if(requestOffsetList || offsetList == null) {
                        offsetList = ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_AN_RESULT_OFFSET_LIST);
                        requestOffsetList = false;
                    }

                    noiseList = ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_AN_RESULT_NOISE_LIST);
                    double[] noiseFloor = ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_AN_RESULT_NOISEFLOOR_LIST);
                    if(checkStopMeasurement(false)) return;

                    //Cut away low frequency values
                    int minfreq = 0;
                    while(offsetList[minfreq + 1] < offFreqMin) minfreq++;

                    // The loop above stops at the last offset below offFreqMin, so that point is
                    // kept. For example, offsets 1, 10, 100, 1000 with offFreqMin 50 give minfreq
                    // 1, and the arrays hold 3 points starting at 10. Row 0 holds offsets and row
                    // 1 holds values.
                    double[][] res = new double[2][noiseList.length - minfreq];
                    double[][] nof = new double[2][noiseList.length - minfreq];
                    // finiteValues is the inherited flag the finally block reads to decide
                    // success.
                    finiteValues = true;
                    for (int i = minfreq, j = 0; i < noiseList.length; i++, j++) {
                        finiteValues &= Double.isFinite(noiseList[i]);
                        finiteValues &= Double.isFinite(offsetList[i]);
                        // A single non-finite noise or offset value ends the whole measurement,
                        // not only this iteration. The finally block then reports that the trace
                        // was discarded.
                        if(!finiteValues) return;
                        res[1][j] = noiseList[i];
                        res[0][j] = offsetList[i];
                        nof[1][j] = noiseFloor[i];
                        nof[0][j] = offsetList[i];
                    }

                    //set the pulsed parameters for the trace
                    cfg.setPulseDetected(cfg.isPulsedEnabled());
                    // The bit length is the reciprocal of the pulse rate. A rate of 1e6 gives
                    // 1e-6. A rate of 0, as set by refinePulsedParameters when detection fails,
                    // gives positive infinity under double division.
                    cfg.bitLength = 1/cfg.an.sig.plsRt;
                    
                    // Staging is built from the device-reported offset minimum and counts, so it
                    // matches what the analyzer actually runs.
                    Staging st = getStaging100M(offFreqMin, nCor, nAvg, true);
                    // The noise trace and the noise floor go through the same thinning with
                    // different boolean flags. Both are cut to the offset range, and only the
                    // floor is smoothed afterwards.
                    res = cutAtOffsetRange(thinoutFreq100M(res, offFreqMin, offFreqMax, st, true, true, ISample.eUnit.dBc_p_Hz, true, nCor, nAvg, null));
                    nof = cutAtOffsetRange(thinoutFreq100M(nof, offFreqMin, offFreqMax, st, false, false, ISample.eUnit.dBc_p_Hz, true, nCor, nAvg, null));
                    nof = Helper.smooth(nof, 0.05);
                    
                    // Device identity and software version are read on every iteration and stored
                    // in the PlotInfo that goes with the trace.
                    APDevice con = ConnectionHandler.getCurrentDevice();
                    String serial = con.getSerial();
                    String hardware = con.getFirmwareVersion();
                    String name = con.getFullName();
                    String sw = APVersionControl.getVersionString();

                    PlotInfo i = new PlotInfo(PlotDataset2.PlotMeasurementType.AMPLITUDE_NOISE, 20d, cfg.frequency, ConfigManager.beatPower, 0d, 
                    		preliminaryAverages, preliminaryCorrelations, new APAxes(xL, yL, ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, 
                    				ISample.eScale.LOG, ISample.eScale.LIN, null, null), 0.5d, 0.5d, 
                    				cfg.getAdvMeasConfig().getSens(ConnectionManager.Board.A), cfg.getAdvMeasConfig().getSens(ConnectionManager.Board.B), 0d, cfg.isPulseDetected(), cfg.an.sig.plsRt, 
                    				cfg.bitLength, cfg.an.sig.dc, serial, hardware, name, sw);
                    i.axes.xUnit = ISample.eUnit.Hz;
                    i.axes.yUnit = ISample.eUnit.dBc_p_Hz;
                    // The total time is the elapsed time at this iteration, so every intermediate
                    // trace records how long the run has taken so far.
                    i.totalMeasurementTime = TimeManager.getMeasurementTimeS();
                    // Each intermediate result replaces the current trace with both the noise and
                    // the noise floor, so the plot updates while averaging continues.
                    ConfigManager.setTrace(res, nof, true, i, spur2List);

                    if(checkStopMeasurement(false)) return;

                    double timePassed = TimeManager.getMeasurementTimeS();
                    // Projects the full-run time from progress so far. With nCor 10, nAvg 5, 2
                    // correlations and 3 averages done after 7 s, done = 2*5+3+1 = 14 of 50, so
                    // the estimate is 7/14*50 = 25 s. The +1 keeps the divisor positive when both
                    // counts are still 0.
                    double avrgTimePassed = timePassed / (preliminaryCorrelations * nAvg + preliminaryAverages + 1) * nCor * nAvg;
                    ConfigManager.printMessage(eStat.DONE_MEASUREMENT_XCORR, a, preliminaryCorrelations, nCor, preliminaryAverages, nAvg, timePassed, avrgTimePassed);
                    ConfigManager.refreshConfig(Config.GuiUpdate.ALL);   // the stop measurement button
                }
                // Auto import happens once per completed pass, after the polling loop finishes,
                // not after each intermediate trace.
                if(ConfigManager.getConfig().getAutoImportStatus()) ConfigManager.importTraceToPlots(15);
            } while(ConfigManager.getConfig().getContMeasStatus());

        } finally {

            // The abort is sent on every exit from the try block, so the analyzer never keeps
            // acquiring after this method ends.
            ConnectionHandler.sendCommand(a, SCPI.CMD_ABORT);
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);

            // The outcome reported here depends only on finiteValues, as last set by the loop.
            if(finiteValues) {
                measSuccessful = true;
                ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, a, TimeManager.getMeasurementTimeS());
            } else {
                Log.w("Amplitude Noise: Values not finite. Trace was discarded.");
                ConfigManager.printMessage(eStat.VALUES_NOT_FINITE, a, TimeManager.getMeasurementTimeS());
            }

        }
    }

    /**
     * Reads beat values on both boards with fixed settings, then decides whether pulsed auto
     * settings can be kept. If not, it falls back to a duty cycle of 1.0 and a pulse rate of 0.
     */
    private void refinePulsedParameters() {
        Config cfg = ConfigManager.getConfig();
        // Initial values used if the read does not return a result.
        double[] tmp = {1d, 1d};
        MeasurementSettings r = new MeasurementSettings();
        r.setExp(11,2,2);
        try {
            tmp = PULSED_performBeatRead(ConnectionManager.Board.BOTH, r, true, 0);
        } catch(IOException e) {
            Log.exception(e);
        } finally {
            // The check runs in finally, so it also runs after a caught IOException, when tmp
            // still holds its initial {1, 1}. Both values must exceed 500e-6 and dc must be below
            // 0.9. For example, tmp {2e-4, 1e-3} fails because the first value is too small.
            if(!(tmp[0] > 500e-6 && tmp[1] > 500e-6 && cfg.an.sig.dc < 0.9)) {
                // There was an error. Auto DC not possible. Disabling auto DC
                cfg.an.sig.dc = 1.0;
                cfg.an.sig.plsRt = 0d;
            } else {
                cfg.setPulseDetected(true);
            }
            ConfigManager.refreshGui(Config.GuiUpdate.PULSED);
            ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
            // The duty cycle is logged as a percentage, e.g. 0.25 prints as 25.0%.
            Log.d("   refined pulse Parameters to: dutyCycle: %.1f%%, pulseRate: %s",cfg.an.sig.dc*100d,UnitConverter.freq2Str(cfg.an.sig.plsRt));
        }
    }
    
    /**
     * Computes the staging for the current offset minimum and counts, and writes its stage count,
     * per-stage correlations and FFT sizes to the FPGA. The channel is then set to
     * cross-correlation.
     */
    private Staging reconfigureFPGAStages() {
        Config config = ConfigManager.getConfig();
        ConnectionManager.Board none = ConnectionManager.Board.NONE;

        // get frequency staging of the measurement
        Staging st = getStaging100M(config.an.off.offFreqMin, config.an.avg.nCor, config.an.avg.nAvg, true);

        // configure staging of FPGA accordingly
        ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_STAG.addParameter(String.format("%d", st.stages)));
        // Only the first st.stages entries, up to nine, are sent. For example, 3 stages send CORR0
        // to CORR2 and FFTSIZE0 to FFTSIZE2.
        if(st.stages >= 1) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_CORR0.addParameter(String.format("%d", st.nCorr[0])));
        if(st.stages >= 2) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_CORR1.addParameter(String.format("%d", st.nCorr[1])));
        if(st.stages >= 3) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_CORR2.addParameter(String.format("%d", st.nCorr[2])));
        if(st.stages >= 4) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_CORR3.addParameter(String.format("%d", st.nCorr[3])));
        if(st.stages >= 5) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_CORR4.addParameter(String.format("%d", st.nCorr[4])));
        if(st.stages >= 6) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_CORR5.addParameter(String.format("%d", st.nCorr[5])));
        if(st.stages >= 7) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_CORR6.addParameter(String.format("%d", st.nCorr[6])));
        if(st.stages >= 8) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_CORR7.addParameter(String.format("%d", st.nCorr[7])));
        if(st.stages >= 9) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_CORR8.addParameter(String.format("%d", st.nCorr[8])));
        if(st.stages >= 1) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_FFTSIZE0.addParameter(String.format("%d", st.nFFT[0])));
        if(st.stages >= 2) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_FFTSIZE1.addParameter(String.format("%d", st.nFFT[1])));
        if(st.stages >= 3) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_FFTSIZE2.addParameter(String.format("%d", st.nFFT[2])));
        if(st.stages >= 4) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_FFTSIZE3.addParameter(String.format("%d", st.nFFT[3])));
        if(st.stages >= 5) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_FFTSIZE4.addParameter(String.format("%d", st.nFFT[4])));
        if(st.stages >= 6) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_FFTSIZE5.addParameter(String.format("%d", st.nFFT[5])));
        if(st.stages >= 7) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_FFTSIZE6.addParameter(String.format("%d", st.nFFT[6])));
        if(st.stages >= 8) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_FFTSIZE7.addParameter(String.format("%d", st.nFFT[7])));
        if(st.stages >= 9) ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_FFTSIZE8.addParameter(String.format("%d", st.nFFT[8])));
        ConnectionHandler.sendCommand(none, SCPI.CMD_FPGA_CHAN.addParameter("XCOR"));

        return st;
    }

    /**
     * Finds the DUT frequency, decides whether the beat is valid, updates the GUI and status, and
     * in continuous mode may queue a measurement start.
     */
    public void fullSearch_20G_ATE() {
        ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
        Config cfg = ConfigManager.getConfig();
        double f = 0; // result of frequency search
        // Kept so the power change can be compared after the new reading.
        double lastBeatPower = ConfigManager.beatPower;
        long timeNow = System.currentTimeMillis();
        // The transient search is used only in pulsed mode on devices whose analog board is older
        // than ANALOG20G_4A.
        if(cfg.isPulsedEnabled() && !ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_4A)) {

            // The previous frequency is reused if it is not negative and the last successful
            // search was within 10 s.
            if(!(cfg.frequency < 0d) && timeNow <= _timeSinceSearch + 10000) {
                f = cfg.frequency;  // zero if not detected in previous measurement
            } else {
                //search for pulses but if failed only search for CW beat
                if(!frequencyViaTransient(20000, 32) || cfg.an.sig.plsRt < 1d) frequencyViaTransient(10000, 2000);
                f = cfg.frequency;
                // The timestamp advances only when a positive frequency was found, so failed
                // searches are retried on every check.
                if(f > 0) _timeSinceSearch = timeNow;
            }
        } else {            
            // The device search runs at most once every 3 s. In this path the timestamp advances
            // even when the search finds nothing.
            if(timeNow > _timeSinceSearch + 3000) {
                f = frequencySearch();
                ConfigManager.beatPower = readPower();
                _timeSinceSearch = timeNow;
            } else {
                f = cfg.frequency;
            }
        }
        // Cleared here and read again below, after the new power reading.
        ConfigManager.pulsedBeatLow = false;

        //stop immediately if target is already toggled and return 
        if(checkStopMeasurement(false)) return;

        // Zero, negative results such as -1.0, and frequencies above the device's maximum all
        // count as no DUT.
        boolean validDUT = (f > 0.0 && f <= ConnectionHandler.getMaxANDutFrequency());
        if(validDUT) {
            //Valid DUT should be connected
            ConfigManager.stableFrequency = true;

            cfg.frequency = f;

            //update beat power
            ConfigManager.beatPower = readPower();

            if(cfg.isPulsedEnabled()) {
                if(ConfigManager.pulsedBeatLow) {
                    ConfigManager.beatValid = false;
                    ConfigManager.printMessage(eStat.LOW_PEAKPOWER, ConnectionManager.Board.BOTH);
                } else {
                    // A duty cycle above 0.90 still counts as a valid beat, but a high duty cycle
                    // warning is shown instead of the valid DUT message.
                    if(cfg.an.sig.dc > 0.90)  {
                        ConfigManager.beatValid = true;
                        ConfigManager.printMessage(eStat.HIGH_DUTYCYCLE, ConnectionManager.Board.BOTH);
                    } else {
                        ConfigManager.beatValid = true;
                        ConfigManager.printMessage(eStat.VALID_DUT, ConnectionManager.Board.NONE);
                    }
                    ConfigManager.refreshGui(Config.GuiUpdate.PULSED);
                }
            } else {
                ConfigManager.beatValid = true;
                ConfigManager.printMessage(eStat.VALID_DUT, ConnectionManager.Board.NONE);
            }

        } else {
            //No DUT is connected
            cfg.frequency = 0.0;
            ConfigManager.beatValid = false;
            ConfigManager.printMessage(eStat.NO_DUT, ConnectionManager.Board.NONE);
        }

        //trigger GuiRefresh
        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
        ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);

        // A change of more than 0.3 in beat power sets the reset flag. For example, -10.0 to -10.5
        // sets it, and -10.0 to -10.2 does not.
        if(Math.abs(lastBeatPower-ConfigManager.beatPower) > 0.3) ConfigManager.reset = true;

        if(cfg.isPulsedEnabled()) {
            // In pulsed mode, follow-up only happens for a valid beat with a duty cycle of at
            // least 0.02 and a pulse rate above 1000.
            if(ConfigManager.beatValid && cfg.an.sig.dc >= 0.02 && cfg.an.sig.plsRt > 1000) {
                //update Trace Information Tab
                updateDUTInfoTab();
                if(cfg.an.contMeas) ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.START_MEASUREMENT);
            }
        } else {
            // In CW mode a power above -20.0 is enough to continue. Below that, the beat is marked
            // invalid.
            if(ConfigManager.beatPower > -20.0) {
                int powerStat = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_ANFN_POWER_STATUS_BITS).asInteger(0);
                boolean powerLow = (powerStat&2)>0;      // query bit(1): power low
                boolean overdrive = (powerStat&1)>0;     // query bit(0): power overdrive
                // Low power is only warned about when there is no overdrive. The DUT info is
                // updated and a measurement may start either way.
                if(!overdrive && powerLow) ConfigManager.printMessage(eStat.INVALID_DUT_POWER_LOW, ConnectionManager.Board.NONE);
                updateDUTInfoTab();
                if(cfg.an.contMeas) ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.START_MEASUREMENT);
            } else {
                ConfigManager.beatValid = false;
                ConfigManager.printMessage(eStat.NO_DUT, ConnectionManager.Board.BOTH);
            }
        }
    }

    /**
     * Empties the error queue, starts the search on board A, then uses a long-timeout error query
     * to wait for the search before reading the frequency. The -1.0 passed to asDouble falls in
     * the range fullSearch_20G_ATE treats as no DUT.
     */
    public double frequencySearch() {
        //make sure no error state is set
        ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL);

        //start frequency search
        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_FREQ_EXEC);

        //check for errors after search is complete
        ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL, 20000);

        //retrieve frequency value
        return ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_CALC_FREQ, 20000).asDouble(-1.0);
    }
    
    /**
     * Uses the same 20000 timeout and -1.0 fallback argument as the frequency query.
     */
    public double readPower() {
        return ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_CALC_POW, 20000).asDouble(-1.0);
    }
}
