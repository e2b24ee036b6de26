/*
 * Runs measurement requests on background threads and controls exclusive access to the instrument.
 * A single-permit fair semaphore serialises instrument use. startMeasurement picks a measurement
 * object for the configured measurement type, creating and caching one per type, and then carries
 * out the requested action on it while holding that permit. The static status field records which
 * request is active and is reset to STOP when the worker thread ends. stopMeasurement only sets a
 * flag that isMeasurementStopped reports, and the GUI is told through ThreadManager requests when
 * a request starts and stops.
 */
package dorrito.apph.meas;

import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.gui.Gui;
import dorrito.apph.meas.measurements.ANATEMeasurement;
import dorrito.apph.meas.measurements.AdditivePhnMeasurement;
import dorrito.apph.meas.measurements.BBMeasurement;
import dorrito.apph.meas.measurements.FNATEMeasurement;
import dorrito.apph.meas.measurements.PhNMeasurement;
import dorrito.apph.meas.measurements.SpecMonitoringMeasurement2;
import dorrito.apph.meas.measurements.SpectrumMonitoringMeasurement;
import dorrito.apph.meas.measurements.TimeStabilityMeasurement;
import dorrito.apph.meas.measurements.TransientAnalyzerMeasurement;
import dorrito.apph.meas.measurements.VCOATEMeasurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.conn.ConnectionManager.Board;

import java.util.concurrent.Semaphore;

public class MeasurementCommunication {
    private static final boolean PRINT_COMM_DURING_FREQSEARCH = true;
    /**
     * One permit with fair ordering, so only one thread talks to the instrument at a time and
     * waiting threads get it in arrival order; being static, it is shared by every instance.
     */
    private static final Semaphore CONNECTION_SEMAPHORE = new Semaphore(1, true);
    /** System time in milliseconds at which the temperatures were last read. */
    public static long timeAtLastTemperatureRead = 0;

    /**
     * Volatile because the worker thread writes it while other threads poll it; STOP is both the
     * start value and the idle state.
     */
    private static volatile eMeasRequest measurementStatus = eMeasRequest.STOP;
    /**
     * Static and shared by all instances; set by stopMeasurement only while a request runs, and
     * cleared when a new request starts or signalMeasurementStarted is called.
     */
    private static boolean requestStop = false;
    private static boolean loadedWindowPositions = false;
    /**
     * Set back to true when a running periodic frequency search is stopped to make way for another
     * request.
     */
    public boolean enablePeriodicFreqSearchEntries = true;

    /**
     * One cached instance per measurement type, created on first use and then reused;
     * currentMeasurement points at the one chosen for the latest request and stays null until a
     * request reaches the selection.
     */
    private Measurement phnMeas, bbMeas, amATEMeas, fmATEMeas, aphnMeas, transientMeas, stabilityMeas, vcoATEMeasurement, spectrumMeasurement, 
        spectrumMeasurementNEW, currentMeasurement;

    @Deprecated
    public static boolean tryAccess() {
        // Does not block: returns false at once when another thread holds the permit, and a true
        // result must be paired with releaseAccess.
        return CONNECTION_SEMAPHORE.tryAcquire();
    }

    /**
     * @return - true if access to Dorrito Instrument is granted.
     */
    public static boolean getAccess() {
        // Blocks until the permit is free; if the waiting thread is interrupted, the exception is
        // logged and false is returned, and the caller must then not call releaseAccess.
        boolean ret = false;
        try {
            CONNECTION_SEMAPHORE.acquire();
            ret = true;
        }
        catch (InterruptedException err) {
            Log.exception(err);
        }
        return ret;
    }

    public static void releaseAccess() {
        // Call only after a successful getAccess or tryAccess, because a release always adds a
        // permit and an extra one would let two threads in at once.
        CONNECTION_SEMAPHORE.release();
    }

    public eMeasRequest getCurrentMeasurement() {
        return measurementStatus;
    }

    public void startMeasurement(eMeasRequest requestedMeasurement) {
        // The whole request runs on a new named thread, so the caller returns at once, and the
        // checks below see the state at the time the thread runs, not at the time of the call.
        new Thread(new Runnable() { @Override public void run() {
            // A request equal to the active one is ignored; this return and the one below come
            // before the try, so the status is left as it is.
            if (measurementStatus == requestedMeasurement)
                return;
            // Only a periodic frequency search gives way to another request. Example: status
            // START_PERIODIC_FREQSEARCH, request START_MEASUREMENT; everything is stopped and the
            // status is polled every 10 ms until the periodic thread's finally sets STOP.
            if (measurementStatus == eMeasRequest.START_PERIODIC_FREQSEARCH && requestedMeasurement != eMeasRequest.START_PERIODIC_FREQSEARCH) {
                ThreadManager.stopAllMeasurements();
                enablePeriodicFreqSearchEntries = true;
                while (measurementStatus == eMeasRequest.START_PERIODIC_FREQSEARCH)
                    ThreadManager.sleepMs(10);
            }
            // A periodic frequency search handed over to another request is stopped just above,
            // and this thread waits until the periodic run has reset the status to STOP before
            // going on.
            if (measurementStatus.isRunning())
                return;
            // From the status assignment onward, the outer finally resets the status to STOP
            // whether the request completes, throws or returns early.
            ConnectionHandler.resetMeasurementStatus();
            measurementStatus = requestedMeasurement;
            requestStop = false;
            try {
                // make sure correct measurement is selected!
                MeasurementType selectedMeasurementType = ConfigManager.getSelectedMeasurementType();
                // The object is chosen by the configured measurement type, not by the request; the
                // request only decides which action is run on that object.
                switch (selectedMeasurementType) {
                case BB_MEASUREMENT:
                    if (bbMeas == null)
                        bbMeas = new BBMeasurement(MeasurementCommunication.this);
                    currentMeasurement = bbMeas;
                    break;
                case AN_ATE_MEASUREMENT:
                    if (amATEMeas == null)
                        amATEMeas = new ANATEMeasurement(MeasurementCommunication.this);
                    currentMeasurement = amATEMeas;
                    break;
                case FN_ATE_MEASUREMENT:
                    if (fmATEMeas == null)
                        fmATEMeas = new FNATEMeasurement(MeasurementCommunication.this);
                    currentMeasurement = fmATEMeas;
                    break;
                case PN_MEASUREMENT:
                    if (phnMeas == null)
                        phnMeas = new PhNMeasurement(MeasurementCommunication.this);
                    currentMeasurement = phnMeas;
                    break;
                case APN_MEASUREMENT:
                    if (aphnMeas == null)
                        aphnMeas = new AdditivePhnMeasurement(MeasurementCommunication.this);
                    currentMeasurement = aphnMeas;
                    break;
                case TRANSIENT_ANALYSIS_MEASUREMENT:
                    if (transientMeas == null)
                        transientMeas = new TransientAnalyzerMeasurement(MeasurementCommunication.this);
                    currentMeasurement = transientMeas;
                    break;
                case TIME_STABILITY_MEASUREMENT:
                    if (stabilityMeas == null)
                        stabilityMeas = new TimeStabilityMeasurement(MeasurementCommunication.this);
                    currentMeasurement = stabilityMeas;
                    break;
                case VCO_ATE_CHARACTERIZATION_MEASUREMENT:
                    if (vcoATEMeasurement == null)
                        vcoATEMeasurement = new VCOATEMeasurement(MeasurementCommunication.this);
                    currentMeasurement = vcoATEMeasurement;
                    break;
                case SPECTRUM_MONITORING_MEASUREMENT:
                    if (spectrumMeasurement == null)
                        spectrumMeasurement = new SpectrumMonitoringMeasurement(MeasurementCommunication.this);
                    currentMeasurement = spectrumMeasurement;
                    break;
                case SPECTRUM_MONITORING_MEASUREMENT_NEW:
                    if (spectrumMeasurementNEW == null)
                        spectrumMeasurementNEW = new SpecMonitoringMeasurement2(MeasurementCommunication.this);
                    currentMeasurement = spectrumMeasurementNEW;
                    break;
                // An unknown type ends the request with no GUI notification and no instrument
                // access, while the finally still resets the status.
                default:
                    // set to null, but this should NOT occur !
                    currentMeasurement = null;
                    return;
                }
                // start actual measurement now
                if (requestedMeasurement != eMeasRequest.START_PERIODIC_FREQSEARCH && requestedMeasurement != eMeasRequest.START_RESIDUAL_BEAT_MEASUREMENT)
                    ThreadManager.addGuiRequest(eGuiRequest.STARTED_MEASUREMENT);
                // Waits until no other thread holds the instrument; if interrupted, nothing runs
                // and no STOPPED request is sent, but the status is still reset.
                if (getAccess()) {
                    try {
                        switch (requestedMeasurement) {
                        // A plain frequency search does no work inside this switch.
                        case START_FREQSEARCH:
                            break;
                        case START_RESIDUAL_BEAT_MEASUREMENT:
                            if (currentMeasurement instanceof AdditivePhnMeasurement)
                                ((AdditivePhnMeasurement) currentMeasurement).beatMeasurement(true);
                            break;
                        case START_MEASUREMENT:
                            boolean bFinish = true;
                            currentMeasurement.measureFull(bFinish);
                            break;
                        case START_PERIODIC_FREQSEARCH:
                            if (!loadedWindowPositions)
                                loadedWindowPositions = true;
                            // The comm log flag is saved here and written back at the end of this
                            // case, so any change made to Log.COMM during the frequency checks is
                            // undone.
                            boolean isCommLog = Log.COMM;
                            boolean mode = false;
                            /* Check Temperature of Module: */
                            if (ConnectionHandler.isConnected()) {
                                ConfigManager.refreshGui(GuiUpdate.CONFIG_BUTTON_UPDATE);
                                // Temperatures are read only in a debug build with firmware 0.4.82
                                // or newer, and only when more than 5000 ms have passed. Example:
                                // last read at 10000 ms and now 14000 ms gives a gap of 4000, so
                                // the read is skipped; at 15001 ms it reads.
                                if (APVersionControl.debugVersion && APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.82")) {
                                    if (System.currentTimeMillis() - timeAtLastTemperatureRead > 5000) { // want to read this not too often, only every 5 seconds
                                        double temperature = 0.0, fpgaTemp = 0;
                                        temperature = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_TEMP_CONT).asDouble(-1.0);
                                        if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(AnalogBoard.ANALOG20G_4A))
                                            mode = true;
                                        else
                                            mode = false;
                                        // The FPGA temperature is queried only with firmware
                                        // 0.4.148b1 or newer and an analog board of ANALOG20G_4A
                                        // or newer; otherwise 0 is shown.
                                        if (APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.148b1") && mode)
                                            fpgaTemp = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_TEMP_FPGA).asDouble(-1.0);
                                        else
                                            fpgaTemp = 0;
                                        // The last two sensor values are given as 0.0 here; only
                                        // the block further down fills them.
                                        Gui.setTemperature(temperature, fpgaTemp, 0.0, 0.0);
                                        timeAtLastTemperatureRead = System.currentTimeMillis();
                                    }
                                }
                            }
                            // do the actual frequency search(es/step) now
                            if (currentMeasurement != null && currentMeasurement.frequencySearchEnabled())
                                currentMeasurement.periodicFrequencyCheck();
                            ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
                            // Unlike the block above, this one does not check the connection.
                            // Because the block above stamps timeAtLastTemperatureRead, this one
                            // reads again in the same pass only if more than 5000 ms have passed
                            // since then, for example when that block was skipped.
                            if (APVersionControl.debugVersion && APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.82")) {
                                if (System.currentTimeMillis() - timeAtLastTemperatureRead > 5000) { // want to read this not too often, only every 5 seconds
                                    String temperature = "0", fpgaTemp = "0", isaTemp = "0", isbTemp = "0"; // defaults are kept when the firmware does not support the query
                                    temperature = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_TEMP_CONT).asString();
                                    if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(AnalogBoard.ANALOG20G_4A))
                                        mode = true;
                                    else
                                        mode = false;
                                    // Same condition for the FPGA query as in the block above.
                                    fpgaTemp = (APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.148b1") && mode)
                                            ? ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_TEMP_FPGA).asString() : "0";
                                    // The ISA and ISB sensors are queried only on firmware
                                    // 0.4.180b1 or newer; older firmware keeps their "0" defaults.
                                    if (APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.180b1")) {
                                        isaTemp = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_TEMP_ISA).asString();
                                        isbTemp = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_TEMP_ISB).asString();
                                    }
                                    // Each reply string is converted with Helper.str2Double, with
                                    // -1.0 passed as the fallback value.
                                    Gui.setTemperature(Helper.str2Double(temperature, -1.0), Helper.str2Double(fpgaTemp, -1.0), Helper.str2Double(isaTemp, -1.0), Helper.str2Double(isbTemp, -1));
                                    timeAtLastTemperatureRead = System.currentTimeMillis();
                                }
                            }
                            if (currentMeasurement != null && currentMeasurement.frequencySearchEnabled())
                                currentMeasurement.periodicFrequencyCheck();
                            ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
                            // Puts back the comm log flag saved at the start of this case.
                            Log.COMM = isCommLog;
                            break;
                        // A sensitivity plot runs only when the configured type is phase noise;
                        // for any other type the case does nothing.
                        case START_SENSITIVITYA:
                            if (currentMeasurement instanceof PhNMeasurement)
                                ((PhNMeasurement) currentMeasurement).plotSensitivity(Board.A);
                            break;
                        case START_SENSITIVITYB:
                            if (currentMeasurement instanceof PhNMeasurement)
                                ((PhNMeasurement) currentMeasurement).plotSensitivity(Board.B);
                            break;
                        case START_PULSED_DETECTION:
                            if (currentMeasurement instanceof AdditivePhnMeasurement)
                                ((AdditivePhnMeasurement) currentMeasurement).pulsedDetection();
                        default:
                            Log.i("-> nothing");
                            break;
                        }
                        // A periodic search sends nothing to the GUI; every other request that got
                        // access sends STOPPED, including residual beat measurements, which sent
                        // no STARTED request.
                        if (requestedMeasurement != eMeasRequest.START_PERIODIC_FREQSEARCH)
                            ThreadManager.addGuiRequest(eGuiRequest.STOPPED);
                    }
                    finally {
                        // Released even when the measurement throws, so a failed request does not
                        // lock out later ones.
                        releaseAccess();
                    }
                }
            }
            finally {
                // Runs on every path after the status was claimed, so the next startMeasurement
                // call is not blocked by a stale running status.
                measurementStatus = eMeasRequest.STOP;
            }
        }}, "MeasurementCommunication.startMeasurement").start();
    }

    public void stopMeasurement() {
        // requestStop is read only by isMeasurementStopped, so a stop takes effect only where the
        // running measurement checks that method.
        if (measurementStatus.isRunning())
            requestStop = true;
        Log.i("stopMeasurement: ABORT");
    }

    public boolean isMeasurementStopped() {
        // Example: during START_MEASUREMENT after stopMeasurement, this returns true even though
        // the status still says START_MEASUREMENT.
        return !measurementStatus.isRunning() || requestStop;
    }

    public void signalMeasurementStarted(eMeasRequest newMeasurementStatus) {
        // Lets a running measurement change the status in the middle of a run, and it also drops
        // any pending stop request.
        measurementStatus = newMeasurementStatus;
        MeasurementCommunication.requestStop = false;
    }

    public void signalMeasurementShouldRepeat() {
        // Overwrites the status only; the worker's finally still sets STOP when its thread ends.
        measurementStatus = eMeasRequest.REPEAT;
    }

    public boolean checkStopMeasurement(boolean offLock) {
        // Delegates to the selected measurement; currentMeasurement is null until a request has
        // selected one, so calling this earlier throws a NullPointerException.
        return currentMeasurement.checkStopMeasurement(offLock);
    }

    public double[] updateDUTInfoTab() {
        // Has the same precondition: a measurement must already have been selected by
        // startMeasurement.
        return currentMeasurement.updateDUTInfoTab();
    }
}
