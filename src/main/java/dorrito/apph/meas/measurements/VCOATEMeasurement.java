package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.config.manager.VCOATEManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.gui.tabs.VCOCharacterizationTab;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.component.eStat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Measurement running the VCO characterization (ATE) on the device.
 *
 */
public class VCOATEMeasurement extends Measurement {

    VCOConfiguration vcoConfig = new VCOConfiguration();

    private double[][] dataFVT;
    private double[][] dataIVT;
    private double[][] dataPUSH;
    private double[][] dataKVT;
    private double[][] dataSSB1;
    private double[][] dataSSB2;
    private double[][] dataSSB3;
    private double[][] dataSSB4;
    private double[][] dataSSB5;
    private double[][] dataSSB6;
    private double[][] dataSSB7;
    private double[][] dataSSB8;
    private double[][] dataPVT;

    /**
     * Creates the measurement.
     *
     * @param parent - communication interface of the measurement
     */
    public VCOATEMeasurement(MeasurementCommunication parent) {
        super(parent);
    }

    @Override
    public boolean frequencySearchEnabled() {
        return VCOATEManager.isAutoFreqEnabled();
    }

    @Override
    public void periodicFrequencyCheck() {
        //Get supply currents
        double currentSupply1_mA = -1;
        double currentSupply2_mA = -1;
        if (ConnectionHandler.getCurrentDevice().isSupplyEnabled(ConnectionManager.Board.A)) {
            currentSupply1_mA = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_SUPPLY_CURRENT.addParameter("1")).asDouble(-1.0);
        }
        if (ConnectionHandler.getCurrentDevice().isSupplyEnabled(ConnectionManager.Board.B)) {
            currentSupply2_mA = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_SUPPLY_CURRENT.addParameter("2")).asDouble(-1.0);
        }
        // A disabled supply keeps -1, so the manager receives -1000 for that supply; an enabled
        // supply whose reply fails to parse also yields -1000.
        VCOATEManager.setSupplyCurrents(currentSupply1_mA * 1000, currentSupply2_mA * 1000);

        //Get spurious Frequency
        double counterFreq_Hz = readCounter();
        double spuriousPower_dBc = readPower();
        // The beat is valid only for a finite reading strictly between -20 and 20 dBc. A failed
        // reading gives -1.0, which falls inside this range.
        ConfigManager.beatValid = !Double.isNaN(spuriousPower_dBc) && spuriousPower_dBc < 20 && spuriousPower_dBc > -20;
        ConfigManager.getConfig().frequency = counterFreq_Hz;
        ConfigManager.beatPower = spuriousPower_dBc;

        //Set Frequency in UI
        VCOATEManager.setSignalInformation(counterFreq_Hz, spuriousPower_dBc);

    }

    /**
     * Performs a full characterization measurement. Retrieves all necessary configuration data
     * and iterates until target iterations are reached.
     *
     * @param contMeas - not used; the repetition is controlled by the continuous measurement
     *                   status of the configuration
     */
    @Override
    public void measureFull(boolean contMeas) {
        try {

            //Disable GUI
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);

            //Clear former plot area
            updatePlots(false, 0, 0, null, null, null, null, null, null, null, null, null, null, null, null, null);

            //Write Message
            ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, 0, 0, 0, 0);

            //Init configuration and arrays
            isConfigChanged();
            boolean modifiedConfig = true;
            // Must follow isConfigChanged, because the arrays are sized and filled from the nTune
            // and tune range just copied.
            resetArray();

            //Loop is repeated while the continuous measurement is enabled
            //and no stop is requested
            while (true) {

                //Start a time stamp before sending the config configuration
                TimeManager.startTimer();
                boolean isMeasuring;
                boolean successful;

                //Check for a stop request before starting
                isMeasuring = checkStopMeasurement(false);

                //Send all ATE parameters
                if (modifiedConfig) {
                    //Sending Configuration
                    //Number of Tuning Steps
                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_VCO_POINT.addParameter(String.format("%d", vcoConfig.nTune)));

                    //Enabling (and setting) the DUT supplies
                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SUPP1_ENABLE.addParameter(vcoConfig.enableSupply1 ? "ON" : "OFF"));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SUPP1_VOLT.addParameter(String.format("%.6f", vcoConfig.supply1)));

                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SUPP2_ENABLE.addParameter(vcoConfig.enableSupply2 ? "ON" : "OFF"));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SUPP2_VOLT.addParameter(String.format("%.6f", vcoConfig.supply2)));

                    //Set lower and upper tune value
                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_VCO_STAR.addParameter(String.format("%.2f", vcoConfig.dutTuneMin)));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_VCO_STOP.addParameter(String.format("%.2f", vcoConfig.dutTuneMax)));

                    //Disable / enable the complete characteristics
                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_VCO_EN_FREQ.addParameter(vcoConfig.enableCharacteristics ? "ON" : "OFF"));

                    //Enable or disable individual sub parameters
                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_VCO_EN_ISUP.addParameter(vcoConfig.enableCurrent ? "ON" : "OFF"));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_VCO_EN_KPUS.addParameter(vcoConfig.enablePushing ? "ON" : "OFF"));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_VCO_EN_KVCO.addParameter(vcoConfig.enableKvco ? "ON" : "OFF"));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_VCO_EN_PN.addParameter(vcoConfig.enablePhasenoise ? "ON" : "OFF"));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_VCO_PN_OFFSET.addParameter(getOffsetList()));
                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_VCO_EN_POW.addParameter(vcoConfig.enablePower ? "ON" : "OFF"));

                    //Finally set the DUT type
                    ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_VCO_DUT_TYPE.addParameter(String.format("%s", vcoConfig.dutType.getSCPI())));
                }

                //Now start by clearing all errors and starting the measurement
                ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL);
                ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_TRIG_INIT);
                successful = false;

                //After starting the measurement, this loop is running until
                //1) All tuning points have been read out
                //2) The measurement process has been stopped
                //3) An error occurred
                while (!isMeasuring) {
                    sleepMs(100);

                    //Wait for the next result; repeat while the device reports -393416
                    String defaValue = "";
                    String err = defaValue;

                    // The stop request is checked before every wait command so that a stop ends
                    // the polling without waiting for the device.
                    do {
                        isMeasuring = checkStopMeasurement(false);
                        if (isMeasuring) {
                            break;
                        }
                        ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_VCO_WAIT.addParameter("NEXT,1000"));
                        defaValue = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL).asString();
                        // Only the error code before the first comma is compared. Code "-393416"
                        // means keep waiting, "0" means new results are ready, and anything else
                        // ends this run as failed.
                        err = defaValue.split(",")[0];
                    } while (err.equals("-393416"));

                    // A stop inside the polling loop leaves err unequal to "0", so that path also
                    // goes to the failure branch and marks the run as not successful.
                    if (err.equals("0")) {
                        int niter = readOutResults();
                        // The run counts as successful only once the device reports at least nTune
                        // results; isMeasuring is then set so that the outer while exits.
                        if (niter >= vcoConfig.nTune) {
                            successful = true;
                            isMeasuring = true;
                        }

                        //Update UI once more than one result has been received
                        if (niter > 1) {
                            updatePlots(false, niter, vcoConfig.nTune, dataFVT, dataKVT, dataPVT, dataIVT, dataPUSH, dataSSB1, dataSSB2, dataSSB3, dataSSB4, dataSSB5, dataSSB6, dataSSB7, dataSSB8);
                        }

                        //Update Time consumption
                        double timeCoferM_s = TimeManager.getMeasurementTimeS();
                        if (niter > 1) {
                            // The remaining-time estimate is scaled linearly. Example: 12 s after
                            // 4 of 20 points gives an estimated total of 12 / 4 * 20 = 60 s.
                            ConfigManager.printMessage(eStat.INTERMEDIATE_MEASUREMENT, ConnectionManager.Board.NONE, niter, vcoConfig.nTune, 1, 1, timeCoferM_s, timeCoferM_s / niter * vcoConfig.nTune);
                        }
                        //Repeat waiting for new data
                    } else {
                        Log.w("Measurement failed: %s", defaValue);
                        successful = false;
                        ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.STOPPED);
                        break;
                    }
                }

                //Print Time consumption
                if (!successful) {
                    ConfigManager.printMessage(eStat.STOP_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, TimeManager.getMeasurementTimeS());
                } else {
                    ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, TimeManager.getMeasurementTimeS());
                }

                //Continue in the measurement loop
                //If the stop has been initiated by the user, break the loop
                isMeasuring = checkStopMeasurement(false);
                if (isMeasuring) {
                    break;
                }

                //Continuous Measurement: resend the configuration only if it has changed
                modifiedConfig = isConfigChanged();
                if (modifiedConfig) {
                    resetArray();
                }

                //Leave the measurement loop if no continuous measurement is requested
                if (!ConfigManager.getConfig().getContMeasStatus()) {
                    break;
                }
            }

        } catch (Exception e) {
            Log.exception(e);
        } finally {

            // The finally block runs after a normal end, a stop or an exception, so the DUT tune
            // is always returned to the minimum and the device is aborted before the GUI is
            // enabled again.
            ConnectionHandler.getCurrentDevice().setDutTune(true, VCOATEManager.dutTuneMin);

            //Ending Routine - required in any case (might be called by an error or by stop)
            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ABORT);
            ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ_EXEC);

            //Wait some milliseconds
            sleepMs(500);

            //Finally enable the GUI again
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
            ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
        }
    }

    /**
     * Passes the trace data together with the plot information to the
     * {@link VCOATEManager}.
     *
     * @param plot - not used
     * @param niter - number of received results
     * @param nTune - number of tuning points
     * @param fvt - frequency data
     * @param kvt - Kvco data
     * @param pvt - power data
     * @param ivt - supply current data
     * @param push - pushing data
     * @param phase1 - phase noise data of offset 1
     * @param phase2 - phase noise data of offset 2
     * @param phase3 - phase noise data of offset 3
     * @param phase4 - phase noise data of offset 4
     * @param phase5 - phase noise data of offset 5
     * @param phase6 - phase noise data of offset 6
     * @param phase7 - phase noise data of offset 7
     * @param phase8 - phase noise data of offset 8
     */
    private void updatePlots(boolean plot, int niter, int nTune, double[][] fvt, double[][] kvt, double[][] pvt, double[][] ivt, double[][] push, double[][] phase1, double[][] phase2, double[][] phase3, double[][] phase4, double[][] phase5, double[][] phase6, double[][] phase7, double[][] phase8) {
        APDevice dut = ConnectionHandler.getCurrentDevice();
        String serialnumber = dut.getSerial();
        String firmwareVersion = dut.getFirmwareVersion();
        String DUTidentifier = dut.getFullName();
        String softwareVersion = APVersionControl.getVersionString();
        PlotInfo plotInfo = new PlotInfo(PlotDataset2.PlotMeasurementType.VCO_CHARACTERIZATION, 0, 0, 0, 0,
                0, 0, new APAxes("Time [s]", "Frequency [Hz]",
                ISample.eUnit.s, ISample.eUnit.Hz, ISample.eScale.LIN, ISample.eScale.LIN, null, null),
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1.0, false, 0.0, 0.0, 0.0, serialnumber, firmwareVersion, DUTidentifier, softwareVersion);
        VCOATEManager.setTraceData(nTune, niter, fvt, kvt, pvt, ivt, push, phase1, phase2, phase3, phase4, phase5, phase6, phase7, phase8, plotInfo);
    }

    /**
     * Checks if the configuration has been changed since the last call of this
     * method. Note thta the actual configuration is retrieved directly from GUI
     * variables managed by the {@link VCOATEManager} class.
     *
     * @return true if the configuration has been changed
     */
    private boolean isConfigChanged() {
        //Number of Tuning Steps
        boolean isCompletelyEqual = false;
        if (vcoConfig.nTune != VCOATEManager.nTune) {
            vcoConfig.nTune = VCOATEManager.nTune;
            isCompletelyEqual = true;
        }

        //Minimum DUT Tuning
        if (vcoConfig.dutTuneMin != VCOATEManager.dutTuneMin) {
            vcoConfig.dutTuneMin = VCOATEManager.dutTuneMin;
            isCompletelyEqual = true;
        }
        //Maximum DUT Tuning
        if (vcoConfig.dutTuneMax != VCOATEManager.dutTuneMax) {
            vcoConfig.dutTuneMax = VCOATEManager.dutTuneMax;
            isCompletelyEqual = true;
        }

        //Set Individual supply voltage values
        if (vcoConfig.supply1 != VCOATEManager.supply1) {
            vcoConfig.supply1 = VCOATEManager.supply1;
            isCompletelyEqual = true;
        }
        if (vcoConfig.supply2 != VCOATEManager.supply2) {
            vcoConfig.supply2 = VCOATEManager.supply2;
            isCompletelyEqual = true;
        }

        //Enabling or disabling individual supplies
        if (vcoConfig.enableSupply1 != VCOATEManager.supplyOn1) {
            vcoConfig.enableSupply1 = VCOATEManager.supplyOn1;
            isCompletelyEqual = true;
        }
        if (vcoConfig.enableSupply2 != VCOATEManager.supplyOn2) {
            vcoConfig.enableSupply2 = VCOATEManager.supplyOn2;
            isCompletelyEqual = true;
        }

        //Activate Characteristics
        if (vcoConfig.enableCharacteristics != VCOATEManager.enableFrequency) {
            vcoConfig.enableCharacteristics = VCOATEManager.enableFrequency;
            isCompletelyEqual = true;
        }
        //Activate Current Consumption
        if (vcoConfig.enableCurrent != VCOATEManager.enableCurrent) {
            vcoConfig.enableCurrent = VCOATEManager.enableCurrent;
            isCompletelyEqual = true;
        }
        //Activate Power
        if (vcoConfig.enablePower != VCOATEManager.enablePower) {
            vcoConfig.enablePower = VCOATEManager.enablePower;
            isCompletelyEqual = true;
        }
        //Activate Pushing
        if (vcoConfig.enablePushing != VCOATEManager.enablePushing) {
            vcoConfig.enablePushing = VCOATEManager.enablePushing;
            isCompletelyEqual = true;
        }
        //Activate KVCO
        if (vcoConfig.enableKvco != VCOATEManager.enableKvco) {
            vcoConfig.enableKvco = VCOATEManager.enableKvco;
            isCompletelyEqual = true;
        }
        //Activate Phase Noise
        if (vcoConfig.enablePhasenoise != VCOATEManager.enablePhasenoise) {
            vcoConfig.enablePhasenoise = VCOATEManager.enablePhasenoise;
            isCompletelyEqual = true;
        }

        //Detect if DUT Type is a VCO or an Amplifier
        if (vcoConfig.dutType != VCOATEManager.dutType) {
            vcoConfig.dutType = VCOATEManager.dutType;
            isCompletelyEqual = true;
        }

        //PN Offset List Detektion
        boolean isDifferent = false;
        // A null list (first call) or a length change always counts as a change, so the offsets
        // are copied in before getOffsetList reads them.
        if (vcoConfig.offsetList == null || vcoConfig.offsetList.length != VCOATEManager.pnOffsetKHz.length) {
            isDifferent = true;
        } else {
            // Only the first 8 entries are compared, which matches the 8 phase noise offsets
            // handled everywhere else in this class.
            for (int i = 0; i < 8; i++) {
                if (vcoConfig.offsetList[i] != VCOATEManager.pnOffsetKHz[i]) {
                    isDifferent = true;
                    break;
                }
            }
        }

        //Update OFfsets
        if (isDifferent) {
            isCompletelyEqual = true;
            // A fresh array is stored rather than the manager's own array, so later changes made
            // through the manager are still detected on the next comparison.
            vcoConfig.offsetList = new double[8];
            for (int i = 0; i < 8; i++) {
                vcoConfig.offsetList[i] = VCOATEManager.pnOffsetKHz[i];
            }
        }
        return isCompletelyEqual;
    }

    /**
     * Recreates all data arrays for the current number of tuning points. Row 0
     * holds the tuning values, row 1 is cleared to NaN.
     */
    private void resetArray() {
        dataFVT = new double[2][vcoConfig.nTune];
        dataIVT = new double[2][vcoConfig.nTune];
        dataPUSH = new double[2][vcoConfig.nTune];
        dataKVT = new double[2][vcoConfig.nTune];
        dataSSB1 = new double[2][vcoConfig.nTune];
        dataSSB2 = new double[2][vcoConfig.nTune];
        dataSSB3 = new double[2][vcoConfig.nTune];
        dataSSB4 = new double[2][vcoConfig.nTune];
        dataSSB5 = new double[2][vcoConfig.nTune];
        dataSSB6 = new double[2][vcoConfig.nTune];
        dataSSB7 = new double[2][vcoConfig.nTune];
        dataSSB8 = new double[2][vcoConfig.nTune];
        dataPVT = new double[2][vcoConfig.nTune];
        double tuneStart = vcoConfig.dutTuneMin;
        // With nTune = 1 the divisor is 0, so the step is infinite or NaN and row 0 is not
        // meaningful; with nTune = 0 no points are filled. Example: min 0, max 3, nTune 4 gives a
        // step of 1.0 and tune values 0, 1, 2, 3.
        double tuneStepSize = (vcoConfig.dutTuneMax - vcoConfig.dutTuneMin) / (vcoConfig.nTune - 1);

        for (int i = 0; i < vcoConfig.nTune; i++) {
            dataFVT[0][i] = dataIVT[0][i] = dataPUSH[0][i] = dataKVT[0][i] = dataSSB1[0][i] = dataSSB2[0][i] = dataSSB3[0][i] = dataSSB4[0][i] = dataSSB5[0][i] = dataSSB6[0][i] = dataSSB7[0][i] = dataSSB8[0][i] = dataPVT[0][i] = tuneStart + tuneStepSize * i;
            dataFVT[1][i] = dataIVT[1][i] = dataPUSH[1][i] = dataKVT[1][i] = dataSSB1[1][i] = dataSSB2[1][i] = dataSSB3[1][i] = dataSSB4[1][i] = dataSSB5[1][i] = dataSSB6[1][i] = dataSSB7[1][i] = dataSSB8[1][i] = dataPVT[1][i] = Double.NaN;
        }
    }

    /**
     * Read the configured offsets and collect all enabled offset frequencies.
     *
     * @return comma separated list of all enabled offset frequencies
     */
    private String getOffsetList() {
        //If Phase noise is inactive send 1 kHz
        if (!vcoConfig.enablePhasenoise) {
            // With phase noise disabled a single 1000 is still sent, so the offset command always
            // carries a value.
            return "1000";
        }

        // An offset counts as enabled only if it is greater than 0; zero or negative entries are
        // skipped, and the remaining ones keep their order.
        boolean off1On = vcoConfig.offsetList[0] > 0;
        boolean off2On = vcoConfig.offsetList[1] > 0;
        boolean off3On = vcoConfig.offsetList[2] > 0;
        boolean off4On = vcoConfig.offsetList[3] > 0;
        boolean off5On = vcoConfig.offsetList[4] > 0;
        boolean off6On = vcoConfig.offsetList[5] > 0;
        boolean off7On = vcoConfig.offsetList[6] > 0;
        boolean off8On = vcoConfig.offsetList[7] > 0;

        //Write in Buffer
        StringBuffer offsetList = new StringBuffer();
        List<Double> offsets = new ArrayList<>();
        if (off1On) {
            offsets.add(vcoConfig.offsetList[0] * 1000);
        }
        if (off2On) {
            offsets.add(vcoConfig.offsetList[1] * 1000);
        }
        if (off3On) {
            offsets.add(vcoConfig.offsetList[2] * 1000);
        }
        if (off4On) {
            offsets.add(vcoConfig.offsetList[3] * 1000);
        }
        if (off5On) {
            offsets.add(vcoConfig.offsetList[4] * 1000);
        }
        if (off6On) {
            offsets.add(vcoConfig.offsetList[5] * 1000);
        }
        if (off7On) {
            offsets.add(vcoConfig.offsetList[6] * 1000);
        }
        if (off8On) {
            offsets.add(vcoConfig.offsetList[7] * 1000);
        }
        for (int i = 0; i < offsets.size(); i++) {
            // Values are converted from kHz to Hz and joined without a trailing comma. Example:
            // offsets of 10 and 100 kHz give "10000.00,100000.00". If every offset is disabled the
            // result is an empty string.
            offsetList.append(String.format(Locale.ROOT, "%.2f%s", offsets.get(i), i == offsets.size() - 1 ? "" : ","));
        }
        return offsetList.toString();
    }

    /**
     * Read out the data from the DUT and return the number of received results.
     *
     * @return Number of received results.
     */
    private int readOutResults() {
        // An unparsable reply counts as 0 results.
        int niter = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_VCO_NITER).asInteger(0);
        if (VCOATEManager.enableFrequency) {
            // Frequency and pushing are scaled by 1e-6 and current by 1e3 before storing; phase
            // noise and power are stored unscaled.
            mergeData(dataFVT, Helper.multiplyArray(ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_VCO_QRY_FREQ), 1e-6));
        }
        if (VCOATEManager.enableCurrent) {
            mergeData(dataIVT, Helper.multiplyArray(ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_VCO_QRY_ISUPPLY), 1e3));
        }
        if (VCOATEManager.enablePushing) {
            mergeData(dataPUSH, Helper.multiplyArray(ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_VCO_QRY_KPUSH), 1e-6));
        }
        if (VCOATEManager.enableKvco) {

            //If not all tuning points are done, the last Kvco value is dropped
            if (niter == VCOATEManager.nTune) {
                mergeData(dataKVT, Helper.multiplyArray(ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_VCO_QRY_KVCO), 1e-6));
            } else {
                mergeData(dataKVT, reduceArray(Helper.multiplyArray(ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_VCO_QRY_KVCO), 1e-6), 1));
            }
        }
        if (VCOATEManager.enablePhasenoise) {
            // These enable flags must match the ones used for the offset list, so that each PN
            // index lines up with its dataSSB array.
            boolean off1On = VCOATEManager.pnOffsetKHz[0] > 0;
            boolean off2On = VCOATEManager.pnOffsetKHz[1] > 0;
            boolean off3On = VCOATEManager.pnOffsetKHz[2] > 0;
            boolean off4On = VCOATEManager.pnOffsetKHz[3] > 0;
            boolean off5On = VCOATEManager.pnOffsetKHz[4] > 0;
            boolean off6On = VCOATEManager.pnOffsetKHz[5] > 0;
            boolean off7On = VCOATEManager.pnOffsetKHz[6] > 0;
            boolean off8On = VCOATEManager.pnOffsetKHz[7] > 0;
            if (off1On) {
                mergeData(dataSSB1, Helper.multiplyArray(ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_VCO_QRY_PN.addParameter("1")), 1.0));
            }
            if (off2On) {
                mergeData(dataSSB2, Helper.multiplyArray(ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_VCO_QRY_PN.addParameter("2")), 1.0));
            }
            if (off3On) {
                mergeData(dataSSB3, Helper.multiplyArray(ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_VCO_QRY_PN.addParameter("3")), 1.0));
            }
            if (off4On) {
                mergeData(dataSSB4, Helper.multiplyArray(ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_VCO_QRY_PN.addParameter("4")), 1.0));
            }
            if (off5On) {
                mergeData(dataSSB5, Helper.multiplyArray(ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_VCO_QRY_PN.addParameter("5")), 1.0));
            }
            if (off6On) {
                mergeData(dataSSB6, Helper.multiplyArray(ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_VCO_QRY_PN.addParameter("6")), 1.0));
            }
            if (off7On) {
                mergeData(dataSSB7, Helper.multiplyArray(ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_VCO_QRY_PN.addParameter("7")), 1.0));
            }
            if (off8On) {
                mergeData(dataSSB8, Helper.multiplyArray(ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_VCO_QRY_PN.addParameter("8")), 1.0));
            }
        }
        if (VCOATEManager.enablePower) {
            mergeData(dataPVT, Helper.multiplyArray(ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_VCO_QRY_POWER), 1.0));
        }
        return niter;
    }

    /**
     * Merges new measured data in the shown data. New data is only written to
     * row 1, which holds the measured values (initialized with NaN).
     *
     * Copying stops at the first non-finite value or when the target array is
     * full.
     *
     * @param data - array with old data
     * @param newData - array with new data
     */
    private void mergeData(double[][] data, double[] newData) {
        if (newData == null) {
            return;
        }
        // The target length is nTune. Extra samples are ignored, and a NaN or infinite value ends
        // the copy, so later points keep their earlier value or NaN.
        int numTargetSamples = data[0].length;
        int numReadSamples = newData.length;
        for (int i = 0; i < numReadSamples; i++) {
            if (i >= numTargetSamples || !Double.isFinite(newData[i])) {
                break;
            }
            data[1][i] = newData[i];
        }
    }

    /**
     * Method requested in case of the Kvco, which needs one point less.
     *
     * @param data - data that shall be reduced
     * @param redCnt - number of values to drop at the end (at least one value is kept)
     */
    private double[] reduceArray(double[] data, int redCnt) {
        // At least one value is always kept, even when redCnt is larger than the array.
        int newSize = Math.max(1, data.length - redCnt);
        double[] arrayOut = new double[newSize];
        for (int i = 0; i < newSize; i++) {
            arrayOut[i] = data[i];
        }
        return arrayOut;
    }

    /**
     * Triggers the counter on board A, then uses the error query with a 20 s timeout as the
     * completion wait before reading the frequency. An unparsable reply gives -1.0.
     */
    private double readCounter() {
        //Start Counter Measurement
        ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_FREQ_EXEC);
        //Wait for measurement completed
        ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL, 20000);
        return ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_CALC_FREQ, 20000).asDouble(-1.0);
    }

    public double readPower() {
        // An unparsable reply gives -1.0.
        return ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_CALC_POW, 20000).asDouble(-1.0);
    }

    /*
     * INNER CLASS
     */
    private class VCOConfiguration {

        /**
         * nTune starts at 0, so the first isConfigChanged call always differs whenever the manager
         * holds a positive value.
         */
        public int nTune = 0;
        public double dutTuneMin = 0;
        public double dutTuneMax = 3;
        public double supply1 = 0;
        public double supply2 = 0;
        public boolean enableCharacteristics = true;
        public boolean enableCurrent = true;
        public boolean enablePower = true;
        public boolean enablePushing = true;
        public boolean enableKvco = true;
        public boolean enablePhasenoise = true;
        public boolean enableSupply1 = false;
        public boolean enableSupply2 = false;
        /**
         * Stays null until the first isConfigChanged call fills it. getOffsetList relies on that
         * call having run.
         */
        public double[] offsetList = null;
        public VCOCharacterizationTab.DUTType dutType = VCOCharacterizationTab.DUTType.VCO;
    }
}
