package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.IOException;

import static dorrito.apph.conn.ConnectionManager.Cmd.AM;
import static dorrito.apph.conn.ConnectionManager.Cmd.FREQ;
import static dorrito.apph.conn.ConnectionManager.Cmd.HIGHPASS;
import static dorrito.apph.conn.ConnectionManager.Cmd.IN_ATT;
import static dorrito.apph.conn.ConnectionManager.Cmd.LNA_GAIN;
import static dorrito.apph.conn.ConnectionManager.Cmd.SELECT_ANALOG_BOARD;
import static dorrito.apph.data.ISample.eScale.LIN;
import static dorrito.apph.data.ISample.eScale.LOG;
import static dorrito.apph.data.ISample.eUnit.Hz;
import static dorrito.apph.data.ISample.eUnit.V;
import static dorrito.apph.data.ISample.eUnit.dBc_p_Hz;
import static dorrito.apph.data.ISample.eUnit.s;
import static dorrito.apph.data.PlotDataset.PlotMeasurementType.ABSOLUTE_PHASENOISE;
import static dorrito.apph.threadmanager.ThreadManager.eGuiRequest.DISABLE_GUI;
import static dorrito.apph.threadmanager.ThreadManager.eGuiRequest.ENABLE_GUI;
import static java.lang.Double.NaN;

/**
 * AM calibration measurement. It finds an input attenuation that keeps the AM detector level in
 * range, then records the amplitude noise trace relative to that level.
 */
public class CalGainMeasurement extends Measurement {
    /**
     * Runs the AM calibration: searches a suitable input attenuation (and the zero levels on
     * boards that need them), detects the AM peak levels and records the amplitude noise trace.
     */
    private void measureAMCal(boolean baseProcess)
    {
        ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
        long startTime = System.currentTimeMillis();
        Log.i("AM-Measurement");
        double beat1 = 0;
        double beat2 = 0;
        Config cfg = ConfigManager.getConfig();

        try {
            ThreadManager.addGuiRequest(DISABLE_GUI);
            initializeDevice(Board.BOTH);
            ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE, 0.0, 0.0, 0.0, 0.0);

            ConnectionManager.setPath(Board.BOTH, AM); // set AM path
            ConnectionManager.sendCommand(Board.BOTH, FREQ, String.format("%.0f", 100.0E06));
            ConnectionManager.sendCommand(Board.BOTH, HIGHPASS, "0");
            ConnectionManager.sendCommand(Board.BOTH, LNA_GAIN, "0");
            ConnectionManager.disableReference(ConfigManager.getConfig().phn.references[0]);
            ConnectionManager.disableReference(ConfigManager.getConfig().phn.references[1]);

            // 2^15 = 32768 samples are used for the zero-level and peak reads. The coarse
            // attenuator search uses only 2^13 = 8192.
            int psamples = (int) Math.pow(2, 15);
            double dispMin = (ConnectionManager.getCurrentDevice().getMinADCVolt());
            double dispMax = (ConnectionManager.getCurrentDevice().getMaxADCVolt());

            double peak1 = 0;
            double peak2 = 0;
            double zeroLevel1 = 0;
            double zeroLevel2 = 0;

            double inatt=0;
            // The coarse search runs only with auto attenuation on, on boards other than ANALOG_1F
            // and outside the APPH20G family. In every other case the fine search starts at 0 dB.
            if(cfg.phn.autoAtt && (ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG_1F) && !ConnectionManager.getCurrentDevice().isAPPH20GFamily())
            {

                ConfigManager.printMessage(eStat.START_ADJUST_INATT, Board.NONE);
                double trigger =50.0;
                // Steps are 0, 2, 4 … 30 dB. If no step is unsaturated, the loop exits with inatt
                // = 32, which is above 30.5, and the method ends below with measSuccessful false.
                for (inatt=0; inatt<30.5; inatt+=2.0)
                {

                    // Set attenuator
                    ConnectionManager.sendCommand(Board.BOTH, IN_ATT, String.format("%.1f", inatt));
                    ConfigManager.printMessage(eStat.DONE_ADJUST_INATT, Board.NONE, inatt, -1.0);
                    double[][][] tempData = readTimeSamples((int)Math.pow(2, 13), 1, 2);
                    if(checkStopMeasurement(baseProcess)) return;
                    // Show time trace for debugging purposes
                    final APAxes timeAxes = new APAxes("Time", "Peak", s, V, LIN, LIN, null, null);
                    ConfigManager.setTimeTrace(tempData[0], timeAxes, dispMin, dispMax, 1);
                    if ((cfg.phn.xCorr()))
                    {
                        ConfigManager.setTimeTrace(tempData[1], timeAxes, dispMin, dispMax, 2);
                    }

                    Log.d("Adjust: Set Input Attenuator: " + inatt);

                    // Both channels must be below the trigger before the search stops. Channel B
                    // is checked even when only channel A is displayed.
                    if(!isSaturated(tempData[0][1], trigger) && !isSaturated(tempData[1][1], trigger))
                    {
                        break;
                    }

                }

            }
            else
            {
                inatt=0.0;
            }



            // These boards have a DC offset at the detector. It is averaged here at the maximum
            // 31.5 dB attenuation, which sits outside the 0–30 range searched for the peak. It is
            // later subtracted from each peak average.
            if(ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F ||  ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG20G_1B )
            {
                // measure the zero level at the input with the maximum attenuation

                // Set attenuator
                ConnectionManager.sendCommand(Board.BOTH, IN_ATT, String.format("%.1f", 31.5));

                double[][][] tempData = readTimeSamples(psamples, 2, 2);
                if(checkStopMeasurement(baseProcess)) return;
                // Show time trace for debugging purposes
                final APAxes timeAxes = new APAxes("Time", "Peak", s, V, LIN, LIN, null, null);

                // Both channels are summed in the same loop, so channel B is assumed to be at
                // least as long as channel A.
                for(int j = 0; j<tempData[0][1].length; j++)
                {
                    zeroLevel1+=tempData[0][1][j];
                    zeroLevel2+=tempData[1][1][j];
                }
                zeroLevel1/=tempData[0][1].length;
                zeroLevel2/=tempData[1][1].length;
                ConfigManager.setTimeTrace(tempData[0], timeAxes, dispMin, dispMax, 1);
                if ((cfg.phn.xCorr()))
                {
                    ConfigManager.setTimeTrace(tempData[1], timeAxes, dispMin, dispMax, 2);
                }

                Log.i("Zero Levels =" + zeroLevel1 + " and " + zeroLevel2);
            }

            if(inatt>30.5)
            {

                measSuccessful=false;
                ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis()-startTime);
                return;

            }
            else {
                // search for amPeak
                while (inatt >= 0 && inatt < 30.5) {
                    // Set attenuator
                    Log.d("Set Input Attenuator: " + inatt);
                    ConnectionManager.sendCommand(Board.BOTH, IN_ATT, String.format("%.1f", inatt));
                    // The delay lets the new attenuation settle before sampling.
                    sleepMs(200);
                    double[][][] tempData = readTimeSamples(psamples, 2, 2);
                    if(checkStopMeasurement(baseProcess)) return;
                    // Show time trace for debugging purposes
                    final APAxes timeAxes = new APAxes("Time", "Peak", s, V, LIN, LIN, null, null);
                    ConfigManager.setTimeTrace(tempData[0], timeAxes, dispMin, dispMax, 1);
                    if ((cfg.phn.xCorr())) {
                        ConfigManager.setTimeTrace(tempData[1], timeAxes, dispMin, dispMax, 2);
                    }

                    // average level over all samples
                    peak1 = 0;
                    peak2 = 0;
                    for (int j = 0; j < tempData[0][1].length; j++) {
                        peak1 += tempData[0][1][j];
                        peak2 += tempData[1][1][j];
                    }
                    peak1 /= tempData[0][1].length;
                    peak2 /= tempData[1][1].length;
                    Log.i("AM Peak  Levels =" + peak1 + " and " + peak2);
                    if(ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG_1F && ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG20G_1B )
                    {
                    // A mean detector voltage is converted to a level as 10·log10(10·v²). For
                    // example, v = 0.1 V gives 10·log10(0.1) = -10, which is inside the -20 to -5
                    // window.
                    beat1 = Math.log10(peak1 * peak1 * 10) * 10.0;
                    beat2 = Math.log10(peak2 * peak2 * 10) * 10.0;


                    Log.d("Beat=" + beat1 + " dBm with Att=" + inatt + " dB");
                    // Only channel A steers the search; beat2 is just reported. Higher attenuation
                    // lowers the level, so a level above the window adds attenuation and one below
                    // it removes some.
                    if (beat1 > -20.0 && beat1 < -5.0) break;
                    if (beat1 > -5.0) inatt += 0.5;
                    else inatt -= 0.5;
                    }
                    else
                    {
                        // for Analog1F Board we need to subtract zero level
                        peak1-=zeroLevel1;
                        peak2-=zeroLevel2;
                        beat1 = Math.log10(peak1 * peak1 * 10) * 10.0;
                        beat2 = Math.log10(peak2 * peak2 * 10) * 10.0;


                    Log.d("Beat=" + beat1 + " dBm with Att=" + inatt + " dB");
                    if (beat1 > -50.0 && beat1 < 5.0) break;
                    if (beat1 > -05.0) inatt += 0.5;
                        else inatt -= 0.5;
                    }

                }


                // The attenuation is stored even if the search left the range without hitting the
                // window. In that case it can be -0.5 or 30.5.
                cfg.phn.attenuation = inatt;
                // Board A is selected so that getCurrentGain reports A's gain for the first
                // message.
                ConnectionManager.sendCommand(Board.NONE, SELECT_ANALOG_BOARD, "A");
                ConfigManager.printMessage(eStat.DONE_DETECT_AM_PEAK, Board.A, cfg.frequency, ConnectionManager.getCurrentGain(), beat1);
                if ((cfg.phn.xCorr())) {


                    ConfigManager.printMessage(eStat.DONE_DETECT_AM_PEAK, Board.B, cfg.frequency, ConnectionManager.getCurrentGain(), beat2);


                }
                Log.d("peak: %.5fV, beat: %.2fdBm\n", peak1, beat1);

                // Set highpass filter

                ConnectionManager.sendCommand(Board.BOTH, HIGHPASS, "1");

                // The highpass filter is switched on only after the peak search, because the
                // search relies on the DC level. The wait lets the filter settle before the gains
                // are adjusted.
                sleepMs(700);

                // Adjust the gains
                adjustGain(Board.BOTH, new MeasurementSettings(psamples, 1, 2));

                // Update the calibration table from the instrument
                ConfigManager.setCalTable(ConnectionManager.getCalibrationTable(false));

                double mirrorCorrection = 6.0;
                levelAdjust=true;
                // The noise trace is referenced to the detected beat level. A fixed 6 dB mirror
                // correction and per-board calibration constants are added to it.
                levelAdjustment[0] = beat1 + mirrorCorrection + ConfigManager.calibrationAMA;
                levelAdjustment[1] = beat2 + mirrorCorrection + ConfigManager.calibrationAMB;

                // Measure the amplitude noise trace
                double[][] measData = null;

                APAxes axes = new APAxes("Frequency", "Amplitude Noise", Hz, dBc_p_Hz, LOG, LIN, null, null);

                // Half of each peak average is passed as the per-channel level for the plot.
                PlotInfo pi = new PlotInfo(ABSOLUTE_PHASENOISE, 0.0, 0.0, ConfigManager.beatPower,
                        ConnectionManager.getCurrentGain(),
                        cfg.nAver, cfg.nCorr, axes, peak1 / 2.0, peak2 / 2.0,
                        NaN, NaN, false, 0, 0);
                // Board B is read only in cross-correlation mode.
                measData = readFFTSamples(cfg.phn.xCorr() ? Board.BOTH : Board.A, false, pi);

                if(checkStopMeasurement(baseProcess)) return;

                ConfigManager.setTrace(measData, null, false, pi, dBcpHzTrace,spurList);

            }
        }
        catch (IOException e){
            // a device error ends the measurement below like a finished run
        } finally {

            // Reset the UI
            ThreadManager.addGuiRequest(ENABLE_GUI);
            ConfigManager.setShadowTrace(null, dBc_p_Hz);
        }

        // This runs after a full run and also after an IOException. Both paths report the process
        // done and leave measSuccessful false. Early returns skip this block.
        measSuccessful = false;
        ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis()-startTime);
    }
}
