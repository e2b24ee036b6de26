package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.Reference;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.SpurDetector;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.IOException;

import org.jfree.data.Range;

public class CalGainMeasurement extends Measurement {

    /* sample axes */
    private static APAxes timeAxis = new APAxes("Time","Voltage", ISample.eUnit.s, ISample.eUnit.V,  ISample.eScale.LIN, ISample.eScale.LIN, null, null);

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
}
