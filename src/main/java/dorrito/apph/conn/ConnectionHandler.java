package dorrito.apph.conn;

import dorrito.apph.config.Config;
import dorrito.apph.config.Const;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.gui.signalfeedback.SignalPanel;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.measurements.noisefloor.NoisefloorMeasurement;
import dorrito.apph.security.DebugManager;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;
import dorrito.cm.conn.response.Answer;
import dorrito.apph.conn.APDevice;
import dorrito.cm.log.Level;
import dorrito.cm.log.Logger;
import dorrito.apph.conn.ConnectionManager;
import dorrito.cm.scpi.SCPICommandInterface;
import dorrito.apph.gui.component.eStat;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.IOUtils;
import org.apache.commons.math.complex.Complex;

/**
 * This static class manages the device connection and the communication with the connected device:
 * connects to a supported device, reads/sets internals of the device and transfers measurement data.
 */

public class ConnectionHandler {

    // List to synchronize threads for connection
    private static final List<Thread> syncList = Collections.synchronizedList(new ArrayList<Thread>());

    // keep track of time spent measuring (for performance tests) //
    public static long measurementMillis = 0;

    // to store max dut frequencies //
    static double maxPNDutFrequency = 0;
    static double maxANDutFrequency = 0;
    static double maxFNDutFrequency = 0;

    // connection manager instance
    private static ConnectionManager connectionManager = ConnectionManager.get();

    private static ConnectionManager INSTANCE;

    // current gain stage
    private static double currentGain;

    // device response status
    private static boolean measurementStatus = true;

    // connection status
    private static boolean connectionStatus = false;

    // thread checking if server disconnects itself
    private static Thread connectionStatusThread;

    // timer checking if server disconnects itself
    private static Timer devConCheckTimer;

    // list to store the available gain stages
    private static double[] gainStages;

    private static Semaphore semaphore = new Semaphore(1, true);

    private static Instant waitForLNTimestamp;

    // set while sendQuery reconnects after a lost answer
    private static boolean reconnecting = false;

    /**
     * initializes ConnectionHandler//
     */
    public static void init(Component component, File fileKill, File fileSysCmd, boolean useHashMap, boolean forceSecondIF) {
        Logger.setEnableLogging(true);
        connectionManager = ConnectionManager.get();
        connectionManager.setParentComponent(component);
    }

    public static void setParentComponent(Component component) {
        connectionManager.setParentComponent(component);
    }

    /**
     * opens dialog to look for available supported devices and lets the user choose the device to connect
     */
    public static void userChooseDevice() {
        ThreadManager.stopAllMeasurements(); // stop all measurements

        // update supported devices //
        List<APDevice.DeviceName> deviceNames = new ArrayList<>();
        deviceNames.add(APDevice.DeviceName.APPH6040);
        deviceNames.add(APDevice.DeviceName.APPH20G);
        deviceNames.add(APDevice.DeviceName.APPH33G);
        deviceNames.add(APDevice.DeviceName.APPH40G);

        if (isConnected()) {
            disconnect();
        }

        handlePreConnect();

        // special case: Micran brand //
        if (OEMManager.getBrand() == OEMManager.Brand.MICRAN) {
            connectionManager.setForcedBrand(dorrito.apph.security.OEMManager.Brand.MICRAN);
        }

        connectionManager.connectToDeviceFromDialogBox(Gui.gui, deviceNames);

        handlePostConnect();
    }

    private static double calibrateVoltageWithMeasurement(double volt, double[][] tab) {
        // interpolate measured & calibrated voltages

        // x - ideal voltage, y - measured voltage
        int i = 0; // also contains index for x-list
        // Walks the segments of the measured curve, where a measured voltage is the ideal voltage
        // plus its offset, until volt falls below the next measured point. Stopping at length - 2
        // keeps i + 1 in range, so inputs beyond either end extrapolate along the first or last
        // segment. The table needs at least two points, and each row must rise, or y2 - y1 can be
        // zero or the segment search fails.
        while (i < tab[1].length - 2 && volt > tab[0][i + 1] + tab[1][i + 1]) {
            i++;
        }
        // Example with the six-point table whose offsets are -0.016 and -0.002 at -5 and 0. Then
        // y1 = -5.016 and y2 = -0.002. An input of -2.5 maps to -5 + 2.514 / 5.014 * 5, which is
        // about -2.493.
        double x1 = tab[0][i];
        double x2 = tab[0][i + 1];
        double y1 = tab[0][i] + tab[1][i];
        double y2 = tab[0][i + 1] + tab[1][i + 1];

        // Given y, calculate x
        return x1 + (volt - y1) / (y2 - y1) * (x2 - x1);
    }

    /**
     * Inverse of calibrateVoltageWithMeasurement. It takes an ideal voltage x and returns the
     * measured voltage y, interpolating over the same table. Here the segment search compares
     * against the ideal voltages in tab[0] rather than the measured ones.
     */
    private static double calibrateVoltageWithMeasurement_reverse(double volt, double[][] tab) {
        // interpolate measured & calibrated voltages

        // x - ideal voltage, y - measured voltage
        int i = 0; // also contains index for y-list
        while (i < tab[0].length - 2 && volt > tab[0][i + 1]) {
            i++;
        }
        // Example with a three-point table whose offsets are -0.013, -0.032 and -0.036. An input
        // of 7.5 uses the first segment, so y1 = 4.987 and y2 = 9.968. The result is 4.987 + 0.5 *
        // 4.981, which is about 7.4775.
        double x1 = tab[0][i];
        double x2 = tab[0][i + 1];
        double y1 = tab[0][i] + tab[1][i];
        double y2 = tab[0][i + 1] + tab[1][i + 1];

        // Given x, calculate y
        return y1 + (volt - x1) / (x2 - x1) * (y2 - y1);
    }

    /**
     * Applies per-unit voltage correction to query answers, but only for devices whose serial ends
     * in 0529 or 0532. It turns the value the device reports back into the value the user set,
     * which makes it the counterpart of checkItmoVoltageCase. Both methods must use the same
     * tables, or a value written and read back will drift.
     */
    private static Answer checkItmoVoltageCase_reverse(SCPI command, Answer answer) {

        // Calls getSerial() on the current device without a null check, so this path needs a
        // connected device with a serial number.
        boolean is0529 = connectionManager.getDevice().getSerial().endsWith("0529");
        boolean is0532 = connectionManager.getDevice().getSerial().endsWith("0532");

        if (!is0529 && !is0532) {
            return answer;
        }

        String serialNumber = null;

        if (command == SCPI.QRY_DUT_TUNE) {
            double val = answer.asDouble();

            double[][] values0529 = {{-5.0, 0, 5.0, 10.0, 15.0, 20.0}, {-0.016, -0.002, 0.012, 0.027, 0.041, 0.056}};
            double[][] values0532 = {{-5.0, 0, 5.0, 10.0, 15.0, 20.0}, {-0.007, -0.0035, 0, 0.005, 0.009, 0.014}};

            double[][] values = is0529 ? values0529 : values0532;
            // Formats the result with six decimals on the way back, while the command path writes
            // five.
            val = calibrateVoltageWithMeasurement_reverse(val, values);

            // String.format uses the root locale, so the answer always carries a dot as the
            // decimal mark.
            return new Answer(String.format(Locale.ROOT, "%.6f", val).getBytes());
        } else if (command == SCPI.QRY_EXTERNAL_REFERENCE1_TUNE_MIN || command == SCPI.QRY_EXTERNAL_REFERENCE1_TUNE_MAX) {
            double val = answer.asDouble();

            double[][] values0529 = {{5.0, 10.0, 15.0}, {-0.013, -0.032, -0.036}};
            double[][] values0532 = {{5.0, 10.0, 15.0}, {-0.008, -0.032, -0.026}};

            double[][] values = is0529 ? values0529 : values0532;
            val = calibrateVoltageWithMeasurement_reverse(val, values);

            return new Answer(String.format(Locale.ROOT, "%.6f", val).getBytes());

        } else if (command == SCPI.QRY_EXTERNAL_REFERENCE2_TUNE_MIN || command == SCPI.QRY_EXTERNAL_REFERENCE2_TUNE_MAX) {
            double val = answer.asDouble();

            double[][] values0529 = {{5.0, 10.0, 15.0}, {0.003, -0.011, -0.012}};
            double[][] values0532 = {{5.0, 10.0, 15.0}, {-0.011, -0.033, -0.026}};

            double[][] values = is0529 ? values0529 : values0532;
            val = calibrateVoltageWithMeasurement_reverse(val, values);

            return new Answer(String.format(Locale.ROOT, "%.6f", val).getBytes());
        }
        return answer;
    }

    /**
     * Rewrites the voltage parameter of tune commands in place, before sending, for the two
     * serials handled here. The value the user set is converted to the value the device must
     * receive.
     */
    private static void checkItmoVoltageCase(SCPI command) {

        boolean is0529 = connectionManager.getDevice().getSerial().endsWith("0529");
        boolean is0532 = connectionManager.getDevice().getSerial().endsWith("0532");

        if (!is0529 && !is0532) {
            return;
        }

        String serialNumber = null;

        if (command == SCPI.CMD_DUT_TUNE_VOLT) {
            // Parses the first parameter of the command and falls back to 0 if it is not a number.
            double val = Helper.parseDouble(command.getParameters()[0], 0);

            double[][] values0529 = {{-5.0, 0, 5.0, 10.0, 15.0, 20.0}, {-0.016, -0.002, 0.012, 0.027, 0.041, 0.056}};
            double[][] values0532 = {{-5.0, 0, 5.0, 10.0, 15.0, 20.0}, {-0.007, -0.0035, 0, 0.005, 0.009, 0.014}};

            double[][] values = is0529 ? values0529 : values0532;
            val = calibrateVoltageWithMeasurement(val, values);

            // Formats the corrected value with five decimals. Like the reverse path, this uses
            // the root locale.
            command.addParameter(String.format(Locale.ROOT, "%.5f", val));
        }
        // The three branches are separate if statements, not else-if. A command matches at most
        // one of them because each compares against different constants.
        if (command == SCPI.CMD_TUNE1_EXT_RANGE_MIN || command == SCPI.CMD_TUNE1_EXT_RANGE_MAX) {
            double val = Helper.parseDouble(command.getParameters()[0], 0);

            double[][] values0529 = {{5.0, 10.0, 15.0}, {-0.013, -0.032, -0.036}};
            double[][] values0532 = {{5.0, 10.0, 15.0}, {-0.008, -0.032, -0.026}};

            double[][] values = is0529 ? values0529 : values0532;
            val = calibrateVoltageWithMeasurement(val, values);

            command.addParameter(String.format(Locale.ROOT, "%.5f", val));
        }
        if (command == SCPI.CMD_TUNE2_EXT_RANGE_MIN || command == SCPI.CMD_TUNE2_EXT_RANGE_MAX) {
            double val = Helper.parseDouble(command.getParameters()[0], 0);

            double[][] values0529 = {{5.0, 10.0, 15.0}, {0.003, -0.011, -0.012}};
            double[][] values0532 = {{5.0, 10.0, 15.0}, {-0.011, -0.033, -0.026}};

            double[][] values = is0529 ? values0529 : values0532;
            val = calibrateVoltageWithMeasurement(val, values);

            command.addParameter(String.format(Locale.ROOT, "%.5f", val));
        }
    }

    /**
     * sends a SCPI command to get data without response
     *
     * @param command the SCPI command data
     * @return send status
     */
    public static boolean sendCommand(ConnectionManager.Board board, SCPI command) {
        // When no device is connected, nothing is sent and the method returns false. The caller
        // can tell this apart from a sent command only through that return value.
        if (connectionManager.isConnected()) {
            String cmd = command.getCommand();
            // The voltage correction must run before the command is sent, because it rewrites the
            // command's parameter.
            checkItmoVoltageCase(command);
            Logger.debug("Sending command %s", command.getCommand());
            // Board.NONE sends the command to whichever board is currently selected, with no
            // switching.
            if (board == ConnectionManager.Board.NONE) {
                connectionManager.sendCommand(command);
            } else {
                // A Board value that contains both A and B sends the command twice, once after
                // selecting each board. The board select command is skipped when the device is
                // already on the target board.
                if (board.contains(ConnectionManager.Board.A)) {
                    if (connectionManager.getCurrentBoard() != ConnectionManager.Board.A) {
                        connectionManager.sendCommand(SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
                        // Records the requested value, not A, as the current board. The next
                        // comparison against A therefore sees the composite value, and that can
                        // trigger a repeated select.
                        connectionManager.setBoard(board);
                    }
                    connectionManager.sendCommand(command);
                }
                if (board.contains(ConnectionManager.Board.B)) {
                    if (connectionManager.getCurrentBoard() != ConnectionManager.Board.B) {
                        connectionManager.sendCommand(SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
                        connectionManager.setBoard(board);
                    }
                    connectionManager.sendCommand(command);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * sends a SCPI command to get data with modified timeout
     *
     * @param command the SCPI command data
     * @param timeout SCPI timeout
     * @return SCPI answer
     */
    public static Answer sendQuery(ConnectionManager.Board board, SCPI command, int timeout) {
        // The timeout is set on the command object itself, so later uses of that same command
        // object keep it.
        command.setTimeout(timeout);
        return sendQuery(board, command);
    }

    /**
     * sends a SCPI command to get data with response
     *
     * @param command the SCPI command data
     * @return SCPI answer
     */
    public static Answer sendQuery(ConnectionManager.Board board, SCPI command) {
        // Returns null only when no device is connected. Callers that chain asString() or
        // asDouble() without a check will then throw.
        Answer answer = null;
        if (connectionManager.isConnected()) {
            // The board in use before the query is captured here for comparison, but it is never
            // restored afterwards.
            ConnectionManager.Board boardBackup = connectionManager.getCurrentBoard();
            if (board.contains(ConnectionManager.Board.A)) {
                if (boardBackup != ConnectionManager.Board.A) {
                    connectionManager.sendCommand(SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
                    connectionManager.setBoard(board);
                }
            }
            if (board.contains(ConnectionManager.Board.B)) {
                if (boardBackup != ConnectionManager.Board.B) {
                    connectionManager.sendCommand(SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
                    connectionManager.setBoard(board);
                }
            }

            // Query answers pass through the reverse voltage correction, so tune values read back
            // are already in user terms.
            answer = checkItmoVoltageCase_reverse(command, connectionManager.sendQuery(command));
            // A null answer is treated as a lost connection. The handler reconnects to the same
            // address, reruns post-connect, and retries the query once. While that runs, a null
            // answer (of post-connect's queries or of the retry) is returned as it is, so a
            // device that never answers does not make this recurse.
            if (answer == null) { // answer is null -> connection lost
                if (reconnecting)
                    return null;
                APDevice device = getCurrentDevice();
                disconnect();

                reconnecting = true;
                try {
                    connectionManager.connectToDevice(device.getAddressAsString());
                    handlePostConnect();
                    return sendQuery(board, command);
                } finally {
                    reconnecting = false;
                }
            }
            // Long answers are logged by size only, which keeps binary payloads out of the log.
            // The count logged is the length of the string form, not the byte count.
            if (answer.asByteArray().length > 100) { // log SCPI answer
                Logger.debug("Sent query %s -> %d bytes received", command.getCommand(), answer.asString().length());
            } else {
                Logger.debug("Sent query %s -> %s", command.getCommand(), answer.asString());
            }
        }
        return answer;
    }

    /**
     * sends a custom task
     *
     * @param task the task data
     * @return task answer
     */
    public static <T> CompletableFuture<T> sendTask(Supplier<T> task) {
        return connectionManager.sendTask(task);
    }

    /**
     * set debug mode on/off
     *
     * @param enable 1/0
     */
    public static void setDebugMode(boolean enable) {
        connectionManager.setDebugVersion(enable);
    }

    /**
     * @return true if there is a measurement running
     */
    public static boolean isMeasurementRunning() {
        // The value starts true and is set false only by the ATE and memory-read failure helpers.
        // It signals that the last data read did not fail, rather than whether a measurement is
        // running.
        return measurementStatus;
    }

    /**
     * Sets the running measurement status to true
     */
    public static void resetMeasurementStatus() {
        measurementStatus = true;
    }

    /**
     * Send firmware to device
     *
     * @param fwFile file containing firmware
     * @return sending status
     */
    public static boolean sendFirmware(File fwFile) {

        // The try/finally pairing with freeConnection must stay intact even though
        // waitForConnection currently always grants access.
        if (!waitForConnection("firmware update"))
            return false;

        try {
            if (!isConnected()) {
                return false;
            }

            // Debug builds skip the firmware compatibility check and send any file.
            final boolean debugFW = APVersionControl.debugVersion;
            if (!debugFW) {
                boolean compatible = APVersionControl.isFirmwareCompatibleToCurrentDevice(fwFile);
                if (!compatible) {
                    return false;
                }
            }
            return connectionManager.sendFirmware(fwFile);
        } finally {
            freeConnection("firmware update");
        }
    }

    // used for connection methods
    private static boolean waitForConnection(String purpose) {
        // Grants access to every caller without blocking. The semaphore and syncList are only
        // touched in freeConnection, so there is no mutual exclusion between threads here.
        return true;
    }

    /**
     *
     * @return connection status
     */
    public static boolean isConnected() {
        // Reflects the cached status set by post-connect, disconnect and the check timer. It is
        // not a live query of the connection manager.
        return connectionStatus;
    }

    /**
     * frees connection after call of waitforconnection that returned true
     */
    private static void freeConnection(String purpose) {
        // Removing the current thread from the list is harmless when it was never added.
        synchronized (syncList) {
            syncList.remove(Thread.currentThread());
        }

        // Releases only when no permit is left, which keeps the permit count at no more than one
        // even when freeConnection runs more often than an acquire.
        if (semaphore.availablePermits() < 1) {
            semaphore.release();
        }
    }

    public static APDevice getCurrentDevice() {
        if (connectionManager.getDevice() == null) {
            Logger.log(Level.WARNING, "getCurrentDevice returns null");
        }
        return connectionManager.getDevice();
    }

    /**
     * @param address device IP address
     */
    public static void setCurrentDevice(String address) {
        if (address == null)
            return;

        if (!address.equals("0.0.0.0"))
            APDialogFactory.showConnectingDialog(address);

        handlePreConnect();
        connectionManager.connectToDevice(address);
        handlePostConnect();
        // The dialog is hidden only after post-connect finishes, so every device query in that
        // phase runs while it is shown. If post-connect throws, the dialog stays open.
        APDialogFactory.hideConnectingDialog();
    }

    private static void handlePreConnect() {
        maxPNDutFrequency = 0;
        maxANDutFrequency = 0;
        maxFNDutFrequency = 0;
    }

    /**
     * completes connect phase: reads the device state and options, updates the configuration,
     * starts the connection check timer and refreshes the GUI
     */
    private static void handlePostConnect() {
        // Post-connect reads device state through sendQuery. When the connection fails, only the
        // else branch and the GUI refresh run.
        ConfigManager.connectionTime = System.currentTimeMillis();
        Config config = ConfigManager.getConfig();

        APDevice device = getCurrentDevice();
        ConfigManager.currentDevice = device;
        ConfigManager.refreshGui(Config.GuiUpdate.DEVICE);

        // if connection was successful
        if (connectionManager.isConnected()) {
            connectionStatus = true;

            // The options query exists only from firmware 0.4.119. Older devices keep whatever
            // option flags the device object already holds.
            if (APVersionControl.isFirmwareNewerOrEqual(device.getFirmwareVersion(), "0.4.119")) {
                enableAvailableDeviceOptions();
            }
            if (device.hasOptionPULSE()) {
                // Reading the pulse state requires the PULSE option. Without it, pulse detection
                // is switched off in the config.
                ConfigManager.getConfig().getSigDetConfig().plsEn = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_PN_PULSE).asBoolean(false);
            } else {
                ConfigManager.getConfig().getSigDetConfig().plsEn = false;
                ConfigManager.getConfig().autoDetectPulse = false;
                ConfigManager.getConfig().setPulseDetected(false);
            }
            // Echo is switched on before any further queries. Later parsing may rely on it.
            sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_COMMUNICATION_ECHO.addParameter("ON"));

            // An unknown mode string is logged and falls back to PN measurement.
            device.setMeasurementMode(convertMeasurementModeString(sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_MEASUREMENT_MODE).asString()));
            ConfigManager.initializeMeasurementMode(false); // device info directly load measurement and detector modes

            if (APVersionControl.isFirmwareNewerOrEqual(device.getFirmwareVersion(), "0.4.20")) {
                device.setMAC(sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_GET_MAC).asString().replaceAll("\"", ""));
            }

            if (device.hasInternalSource()) {
                try {
                    // A parse failure here only prints a stack trace, so connecting continues with
                    // the sensitivities the config already held.
                    updateSensFromDevice();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (APVersionControl.isFirmwareNewerOrEqual(device.getFirmwareVersion(), "0.4.94b3")) {
                    updateReferenceOscillatorMode(sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_REF_MODE).asString());
                } else {
                    // Firmware older than 0.4.94b3 cannot report the reference mode and is assumed
                    // to be in NORM.
                    updateReferenceOscillatorMode("NORM");
                }
            }

            // config external reference for device
            if (APVersionControl.isFirmwareNewerOrEqual(device.getFirmwareVersion(), "0.4.94b3")) {
                // These queries pass through the reverse voltage correction. The tune limits
                // stored are therefore in user terms, and the defaults of 0 and 1 apply when an
                // answer does not parse.
                device.getReference(ConnectionManager.Board.A).setExternalTuneMin(sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_EXTERNAL_REFERENCE1_TUNE_MIN).asDouble(0.0));
                device.getReference(ConnectionManager.Board.A).setExternalTuneMax(sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_EXTERNAL_REFERENCE1_TUNE_MAX).asDouble(1.0));
                device.getReference(ConnectionManager.Board.B).setExternalTuneMin(sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_EXTERNAL_REFERENCE2_TUNE_MIN).asDouble(0.0));
                device.getReference(ConnectionManager.Board.B).setExternalTuneMax(sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_EXTERNAL_REFERENCE2_TUNE_MAX).asDouble(1.0));

                config.getAdvMeasConfig().setExtSens(ConnectionManager.Board.A, sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_EXTERNAL_REFERENCE1_SENS).asDouble(1.0));
                config.getAdvMeasConfig().setExtSens(ConnectionManager.Board.B, sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_EXTERNAL_REFERENCE2_SENS).asDouble(1.0));

                // ext. reference refresh gui
                ConfigManager.refreshGui(Config.GuiUpdate.EXT_REF);
            }

            // config FFT stages
            if (device.hasFPGA2AorHigher()) {
                // Devices below FPGA 2A, or answers that cannot be parsed, fall back to 8 FFT
                // stages.
                device.setAvailableFFTStages(sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_FPGA_STAGES_AVAILABLE).asInteger(8));
            } else {
                device.setAvailableFFTStages(8);
            }

            // Defaults used when the firmware is older than 0.4.28b2: a supply range of 0 to 5 V
            // with both supplies off at 0 V.
            double min = 0, max = 5, volt1 = 0, volt2 = 0;
            boolean stat1 = false, stat2 = false;

            if (APVersionControl.isFirmwareNewerOrEqual(device.getFirmwareVersion(), "0.4.28b2")) {
                // The supply minimum and maximum are read for supply 1 only and applied to both
                // boards.
                min = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_SUPPLY_MIN.addParameter("1")).asDouble(0.0);
                max = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_SUPPLY_MAX.addParameter("1")).asDouble(5.0);
                volt1 = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_SUPPLY_VOLT.addParameter("1")).asDouble(0.0);
                volt2 = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_SUPPLY_VOLT.addParameter("2")).asDouble(0.0);
                stat1 = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_SUPPLY_STAT.addParameter("1")).asBoolean(false);
                stat2 = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_SUPPLY_STAT.addParameter("2")).asBoolean(false);
            }

            device.setSupplyRange(min, max);
            device.setSupply(ConnectionManager.Board.A, stat1, volt1);
            device.setSupply(ConnectionManager.Board.B, stat2, volt2);

            if (device.hasDutTune()) {
                double tune = 0.0;
                boolean stat = false;

                if (APVersionControl.isFirmwareNewerOrEqual(device.getFirmwareVersion(), "0.4.28b2")) {
                    tune = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_DUT_TUNE).asDouble(0.0);
                    stat = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_DUT_TUNE_STAT).asBoolean(false);
                }
                device.setDutTune(stat, tune);
            }

            if (device.hasAPPHIS1XSource()) {
                // get LO status
                String res_LO = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_LOW_NOISE_OPTION).asString();
                DebugManager.setLowNoiseOption(res_LO.equalsIgnoreCase("1") || res_LO.equalsIgnoreCase("ON"));

                // get round freq status
                String resFreqRound = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_FREQ_ROUND).asString();
                DebugManager.setFreqRound(resFreqRound.equalsIgnoreCase("1") || resFreqRound.equalsIgnoreCase("ON"));

                // get pre threshold
                device.getAnalogBoard().setPrescalerThreshold(sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_PRESCALER_THRESHOLD).asDouble(1000.) * 1E6); // MHz -> Hz
            }


            // config frequency range
            String rg = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_FREQ_RANGE).asString();
            SignalPanel.FrequencyRange defaultValue = SignalPanel.FrequencyRange.AUTO;

            // set the frequency range
            SignalPanel.FrequencyRange fr = rg != null ? SignalPanel.FrequencyRange.getFrequencyRangeByString(rg) : defaultValue;
            if (fr != null) {
                ConfigManager.getConfig().getSigDetConfig().freqRg = fr;
            }

            ConfigManager.setCalTable(getCalibrationTable(false));
            // Sets the device's LAN reconnect timeout with the value 10.
            sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_LAN_RECONNECT_TIMEOUT.addParameter("10"));
            refreshGainStages();

            // Starts the connection check timer without stopping any earlier one. Reaching this
            // point more than once without a disconnect between leaves the older timer running.
            startDeviceConCheckTimer();

            // if connection didn't succeed
        } else {
            connectionStatus = false;
            ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
        }

        // refresh GUI
        ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
        ConfigManager.refreshGui(Config.GuiUpdate.FREQ_SEARCH_RANGE);
        ConfigManager.refreshGui(Config.GuiUpdate.MEAS_SELECTION);
        ConfigManager.refreshGui(Config.GuiUpdate.DEVICE);
        ConfigManager.refreshGui(Config.GuiUpdate.TAB_AVAILABILITY);
        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
        // Every connect attempt, successful or not, resets the offset upper bound to 100 MHz.
        ConfigManager.getConfig().getOffset().offFreqMax = 1E8; // use 100MHz offset upper bound by default
        ConfigManager.refreshGui(Config.GuiUpdate.OFFSET_RANGE);
        ConfigManager.refreshGui(Config.GuiUpdate.PULSED);
        ConfigManager.refreshPanels();
        // The glass pane is enabled exactly when no device is connected.
        ConfigManager.setEnableGlassPane(!connectionStatus);
        ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON);
    }

    /**
     * Resets all known option flags to false first, then enables only the options that appear in
     * the device's option list. An option missing from the answer therefore ends up disabled.
     */
    public static void enableAvailableDeviceOptions() {
        APDevice currentDevice = getCurrentDevice();
        Map<String, Function<APDevice, Boolean>> allOptionsForDevice = getOptionsSupportedByDevice();

        // first disable all options and update them accordingly
        toggleOptionForDeviceMap(currentDevice, false).values().forEach(Runnable::run);

        // now enable the options returned by the server
        String response = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_OPT).asString();
        // Strips one pair of surrounding quotes from the answer, if present.
        if (response.startsWith("\"") && response.endsWith("\"")) {
            response = response.substring(1, response.length() - 1);
        }
        // The first comma-separated field of the answer is not an option name, so it is skipped.
        // Names are matched exactly, including case and spaces, so a field written as " LN" will
        // not match.
        List<String> enabledOptions = Arrays.stream(response.split(",")).skip(1).toList();
        // Only option names known to both maps are applied. An unknown name from the device is
        // ignored, which keeps toggleOptionMap.get from returning null.
        List<String> enableOptions = allOptionsForDevice.keySet().stream().filter(enabledOptions::contains).toList();
        Map<String, Runnable> toggleOptionMap = toggleOptionForDeviceMap(currentDevice, true);

        enableOptions.forEach(o -> toggleOptionMap.get(o).run());
    }

    /**
     * The keys must stay in step with toggleOptionForDeviceMap. A key present here but absent
     * there makes enableAvailableDeviceOptions throw a NullPointerException.
     */
    private static Map<String, Function<APDevice, Boolean>> getOptionsSupportedByDevice() {
        Map<String, Function<APDevice, Boolean>> allOptions = new HashMap<>();
        allOptions.put("LN", APDevice::hasOptionLN);
        allOptions.put("AM", APDevice::hasOptionAM);
        allOptions.put("PULSE", APDevice::hasOptionPULSE);
        allOptions.put("GPIB", APDevice::hasOptionGPIB);
        allOptions.put("BURST", APDevice::hasOptionBURST);
        allOptions.put("APN", APDevice::hasOptionAPN);
        allOptions.put("TRAN", APDevice::hasOptionTRAN);
        allOptions.put("TSTAB", APDevice::hasOptionTSTAB);
        allOptions.put("VCO", APDevice::hasOptionVCO);
        allOptions.put("SPEC", APDevice::hasOptionSPEC);
        allOptions.put("LO", APDevice::hasOptionLO);
        allOptions.put("NPS", APDevice::hasOptionNPS);
        return allOptions;
    }

    private static Map<String, Runnable> toggleOptionForDeviceMap(APDevice device, boolean enable) {
        Map<String, Runnable> allOptions = new HashMap<>();
        allOptions.put("LN", () -> device.setOptionLN(enable));
        allOptions.put("AM", () -> device.setOptionAM(enable));
        allOptions.put("PULSE", () -> device.setOptionPULSE(enable));
        allOptions.put("GPIB", () -> device.setOptionGPIB(enable));
        allOptions.put("BURST", () -> device.setOptionBURST(enable));
        allOptions.put("APN", () -> device.setOptionAPN(enable));
        allOptions.put("TRAN", () -> device.setOptionTRAN(enable));
        allOptions.put("TSTAB", () -> device.setOptionTSTAB(enable));
        allOptions.put("VCO", () -> device.setOptionVCO(enable));
        allOptions.put("SPEC", () -> device.setOptionSPEC(enable));
        allOptions.put("LO", () -> device.setOptionLO(enable));
        allOptions.put("NPS", () -> device.setOptionNPS(enable));
        return allOptions;
    }


    private static APDevice.MeasurementType convertMeasurementModeString(String serverString) {
        if ("PN".equals(serverString) || "INTN".equals(serverString)) {
            return APDevice.MeasurementType.PN_MEASUREMENT;
        } else if ("APN".equals(serverString)) {
            return APDevice.MeasurementType.APN_MEASUREMENT;
        } else if ("BN".equals(serverString)) {
            return APDevice.MeasurementType.BB_MEASUREMENT;
        } else if ("AN".equals(serverString)) {
            return APDevice.MeasurementType.AN_ATE_MEASUREMENT;
        } else if ("FN".equals(serverString)) {
            return APDevice.MeasurementType.FN_ATE_MEASUREMENT;
        } else if ("TRAN".equals(serverString)) {
            return APDevice.MeasurementType.TRANSIENT_ANALYSIS_MEASUREMENT;
        } else if ("SPEC".equals(serverString)) {
            return APDevice.MeasurementType.SPECTRUM_MONITORING_MEASUREMENT;
        } else if ("VCO".equals(serverString)) {
            return APDevice.MeasurementType.VCO_ATE_CHARACTERIZATION_MEASUREMENT;
        } else {
            Log.w("  invalid mode: %s", serverString);

            // use default mode
            return APDevice.MeasurementType.PN_MEASUREMENT;
        }
    }

    /**
     * Reads the FM sensitivity of board B first, then board A, and leaves board A selected at the
     * end. If either answer is null, the method returns early and keeps the old value, which can
     * leave board B selected. A value that fails to parse keeps the previous config value.
     */
    public static void updateSensFromDevice() {
        Config config = ConfigManager.getConfig();

        // Ch2
        sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
        String s1 = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_FM_SENS).asString();
        if (s1 == null) {
            return;
        }
        config.getAdvMeasConfig().ch2.sensIn = Helper.parseDouble(s1.trim(), config.getAdvMeasConfig().ch2.sensIn);


        // Ch1
        sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
        s1 = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_FM_SENS).asString();
        if (s1 == null) {
            return;
        }
        config.getAdvMeasConfig().ch1.sensIn = Helper.parseDouble(s1.trim(), config.getAdvMeasConfig().ch1.sensIn);
    }

    public static void updateReferenceOscillatorMode(String refMode) {
        if (refMode.equals("LN")) {
            // Only the LN mode starts a warm-up period. For other modes waitForLNTimestamp keeps
            // its old value.
            waitForLNTimestamp = Instant.now().plusSeconds(Const.LN_WARMUP_TIME);
        }

        getCurrentDevice().setReferenceMode(APDevice.ReferenceMode.findModeWithCommand(refMode), ConnectionManager.Board.BOTH);
    }

    /**
     * @return true while the warm-up period that started with the LN reference mode runs
     */
    public static boolean isLNWarmupRunning() {
        return waitForLNTimestamp != null && Instant.now().isBefore(waitForLNTimestamp);
    }

    public static Duration getRemainingWarmupTime() {
        // Throws if LN mode was never set, because the timestamp is still null. The result goes
        // negative once the warm-up period has passed.
        return Duration.between(Instant.now(), waitForLNTimestamp);
    }

    /**
     * read device calibration table
     *
     * @param showDialogs block periodic measurements and stop running ones while reading
     * @return the calibration table
     */
    public static String getCalibrationTable(boolean showDialogs) {

        // Falls back to the empty table when there is no connection, when firmware is older than
        // 0.4.8, or when the connection is not granted.
        String calibrationTable = ConfigManager.getEmptyCalibTable();

        // The device is fetched before the connection check, so getFirmwareVersion below would
        // fail on a null device if connectionStatus were stale.
        APDevice device = getCurrentDevice();

        // sync & block multiple connection threads at same time
        if (!waitForConnection("getCalibrationTable"))
            return calibrationTable;

        try {
            if (showDialogs) {
                // Measurements are blocked only when showDialogs is set, and the finally block
                // always lifts the block again. This also overrides a block set by a caller.
                // sendCalibrationTable relies on it by reading with true.
                ThreadManager.periodicMeasurementsBlocked = true;
                ThreadManager.stopAllMeasurements();
            }

            if (!isConnected())
                return calibrationTable;

            // Old firmware has no reading/writing cal table function
            if (!APVersionControl.isFirmwareNewerOrEqual(device.getFirmwareVersion(), "0.4.8")) {
                Log.w("old FW: " + device.getFirmwareVersion() + " -> no calibration table");
                return calibrationTable;
            }

            calibrationTable = readCalibrationTable();

        } finally {
            if (showDialogs) {
                ThreadManager.periodicMeasurementsBlocked = false;
            }
            freeConnection("getCalibrationTable");
        }

        return calibrationTable;
    }

    /**
     * refresh gain stages vector
     */
    private static void refreshGainStages() {
        gainStages = getCurrentDevice().getGainStages();
    }

    /**
     * disconnects from device
     */
    public static void disconnect() {
        // The order matters: measurements and the check timer stop before the link closes, and the
        // status resets only afterwards.
        handlePreDisconnect();
        connectionManager.disconnect();
        handlePostDisconnect();
    }

    /**
     * create a timer to check if the server disconnected itself
     */
    public static void startDeviceConCheckTimer() {
        // Polls the connection every second, after a one second delay, and mirrors the result into
        // connectionStatus. The timer cancels itself at the first disconnect, so a lost link is
        // noticed within about one second. The pre-disconnect steps do not run when the link is
        // lost this way.
        devConCheckTimer = new Timer("deviceConnectionCheckTimer");

        devConCheckTimer.schedule(new TimerTask() {
            public void run() {
                connectionStatus = connectionManager.isConnected();

                if (!connectionStatus) {
                    stopDeviceConCheckTimer();
                }
            }
        }, 1000, 1000);
    }

    private static String readCalibrationTable() {
        return connectionManager.getCalibrationTable();
    }

    /**
     * executes the required disconnect phase steps
     */
    private static void handlePreDisconnect() {
        ThreadManager.periodicMeasurementsBlocked = true;
        ThreadManager.noMoreRequests = true;

        ThreadManager.stopAllMeasurements();
        stopDeviceConCheckTimer();

        ConfigManager.beatValid = false;
        NoisefloorMeasurement.CurrentStatus.validP = false;
        NoisefloorMeasurement.CurrentStatus.validA = false;
        ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
        ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
        ConfigManager.printMessage(eStat.NO_DUT, ConnectionManager.Board.NONE);
    }

    /**
     * completes disconnect phase: refreshes the GUI, resets the connection status
     * and re-allows measurement requests
     */
    private static void handlePostDisconnect() {

        ConfigManager.refreshGui(Config.GuiUpdate.DEVICE);

        ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
        connectionStatus = false;
        ConfigManager.refreshGui(Config.GuiUpdate.TAB_AVAILABILITY);
        ThreadManager.noMoreRequests = false;
        // After a disconnect, periodic measurements stay blocked until something else clears the
        // flag.
        ThreadManager.periodicMeasurementsBlocked = true;
    }

    public static void stopDeviceConCheckTimer() {
        if (devConCheckTimer != null) {
            devConCheckTimer.cancel();
        }
    }

    /**
     * @param file license file
     * @return true if the file could be read and sent
     */
    public static boolean uploadLicenseFile(File file) {

        if (!isConnected())
            return false;

        // License upload requires firmware 0.4.119 or newer, the same version that introduced the
        // options query.
        if (!APVersionControl.isFirmwareNewerOrEqual(getCurrentDevice().getFirmwareVersion(), "0.4.119")) {
            return false;
        }

        byte[] data;
        try (FileInputStream in = new FileInputStream(file)) {
            data = IOUtils.toByteArray(in);
        } catch (IOException e) {
            Logger.log(e, "Failed to upload License File");
            return false;
        }

        // The payload is a 4-byte offset of 0, then a 4-byte length, then the file bytes. A
        // 1000-byte license therefore goes out as 1008 bytes.
        connectionManager.sendCommand(SCPI.CMD_WRITE_LICENSE_FILE);
        byte[] offset = dorrito.apph.threadmanager.Helper.get4ByteFromInt(0);
        byte[] len = dorrito.apph.threadmanager.Helper.get4ByteFromInt(data.length);
        byte[] datain = new byte[offset.length + len.length + data.length];
        System.arraycopy(offset, 0, datain, 0, offset.length);
        System.arraycopy(len, 0, datain, offset.length, len.length);
        System.arraycopy(data, 0, datain, offset.length + len.length, data.length);

        if (connectionManager.sendBytes(datain)) {
            JOptionPane.showMessageDialog(Gui.gui, "License file has been successfully uploaded.", "License File Upload", JOptionPane.PLAIN_MESSAGE);

            // has to be called, because some options might be enabled now
            enableAvailableDeviceOptions();
            ConfigManager.refreshGui(Config.GuiUpdate.DEVICE);
            ConfigManager.refreshGui(Config.GuiUpdate.TAB_AVAILABILITY);
        }

        // Returns true once the bytes have been handed over, even when sendBytes reported failure.
        // That result only decides whether the success dialog is shown.
        return true;
    }

    /**
     * The cal table is evaluated before written to the device, as a sanity check
     *
     * @param calTable SCPI-Calibtable
     * @return true if it is OK
     */
    private static boolean evaluateCalTableBeforeSend(String calTable) {

        if (calTable == null) {
            Log.e("table is null");
            return false;
        }

        if (calTable.isEmpty()) {
            Log.e("table is empty.");
            return false;
        }

        // Only digits, minus signs, dots, semicolons, spaces and line breaks are allowed.
        if (!calTable.matches("^[-0-9\\.; \\r\\n]+$")) {
            Log.e("table has invalid characters:\n'%s'", calTable);
            return false;
        }

        // Runs of CR and LF count as a single break, so blank lines never produce empty rows.
        String[] rows = calTable.split("[\\r\\n]+");
        for (int row_idx = 0; row_idx < rows.length; row_idx++) {
            String row = rows[row_idx].trim();

            String[] cols = row.split(";");
            // The first column of each header row must be a marker from 32000 to 33400. A missing
            // or non-numeric value parses as -1 and fails the check.
            int if_bw = Helper.str2Int(cols[0].trim(), -1);
            if (if_bw < 32000 || if_bw > 33400) {
                Log.e("table has unexpected marker %d:\n'%s'", if_bw, calTable);
                return false;
            }

            // following rows starting with "0;" belong to this marker and must have the same column count
            while (row_idx + 1 < rows.length && rows[row_idx + 1].startsWith("0;")) {
                row_idx++;
                row = rows[row_idx];
                String[] autoPolCalFilterCols = row.split(";");
                if (autoPolCalFilterCols.length != cols.length) {
                    Log.e("table has wrong format at line: '%s'\n'%s'", rows[row_idx], calTable);
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * @param file calibration File
     * @return calibration upload status
     */
    public static boolean sendCalibrationFile(File file) {
        String calString = "";

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The file is read with the platform default charset.
            calString = IOUtils.toString(in);
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                return false;
            }
        }

        // Line endings are normalised to LF before the table is validated and sent.
        calString = calString.replaceAll("[\\r\\n]+", "\n");

        // A file upload does not merge: its contents replace the device table.
        return sendCalibrationTable(calString, true, false);
    }

    /**
     * send calibration table to device
     *
     * @param calibTable       calibration table
     * @param stopMeasurements should stop measurements
     * @param merge            should merge with calibration table
     * @return calibration upload status
     */
    public static boolean sendCalibrationTable(String calibTable, boolean stopMeasurements, boolean merge) {
        // sync & block multiple connection threads at same time
        if (!waitForConnection("sendCalibrationTable")) {
            return false;
        }

        try {
            if (!isConnected()) {
                return false;
            }

            // Sanity check with calTable
            if (!evaluateCalTableBeforeSend(calibTable)) {
                JTextArea textArea = new JTextArea(calibTable);
                JScrollPane scrollPane = new JScrollPane(textArea);
                textArea.setEditable(false);

                scrollPane.setPreferredSize(new Dimension(500, 500));

                JPanel panel = new JPanel(new MigLayout("insets 10"));
                panel.add(new JLabel("The selected file is invalid. File content:"), "wrap");
                panel.add(scrollPane, "wrap");

                JOptionPane.showMessageDialog(Gui.gui, panel, "Invalid calibration file", JOptionPane.ERROR_MESSAGE);

                return false;
            }


            // Blocks periodic measurements for the whole upload, and the inner finally always
            // clears the block again.
            ThreadManager.periodicMeasurementsBlocked = true;

            try {
                if (stopMeasurements) {
                    // Busy-waits in 100 ms steps until the measurement thread stops, and swallows
                    // interrupts. A measurement that never stops blocks this thread indefinitely.
                    ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.STOP);

                    // wait until thread stops
                    while (ThreadManager.isMeasurementRunning()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                if (!APVersionControl.isFirmwareNewerOrEqual(getCurrentDevice().getFirmwareVersion(), "0.4.8")) {
                    return false;
                }
                if (calibTable == null) {
                    return false;
                }

                // merge the new table into the table currently stored on the device
                if (merge) {
                    // Reads the current device table so the new rows can be merged into it.
                    // Because showDialogs is true here, that read clears
                    // periodicMeasurementsBlocked before this method's own finally runs.
                    String tempTab = ConnectionHandler.getCalibrationTable(true);
                    calibTable = Calibration.getMergedCalString(tempTab, calibTable);
                }

                // writes the table and lets the device load it (DIAG:CAL:WRIT, DIAG:CAL:LOAD)
                boolean result = connectionManager.writeCalibrationTable(calibTable);
                // The local cache is updated with the table whether or not the send succeeded.
                ConfigManager.setCalTable(calibTable);
                return result;
            } finally {
                ThreadManager.periodicMeasurementsBlocked = false;
            }
        } finally {
            freeConnection("sendCalibrationTable");
        }
    }

    /**
     * send calibration table to device
     *
     * @param calibTable       calibration table
     * @param stopMeasurements should stop measurements
     * @return calibration upload status
     */
    private static boolean sendCalibrationTable(String calibTable, boolean stopMeasurements) {
        return sendCalibrationTable(calibTable, stopMeasurements, true);
    }

    /**
     * send calibration table to device
     *
     * @param calibTable calibration table
     * @return calibration upload status
     */
    public static boolean sendCalibrationTable(String calibTable) {
        return sendCalibrationTable(calibTable, true);
    }


    /**
     * @return current gain value
     */
    public static double getCurrentGain() {
        // Falls back to the last cached gain when the answer cannot be parsed. A null answer from
        // sendQuery throws instead.
        return Helper.parseDouble(sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_LNA_GAIN).asString(), currentGain);
    }

    public static IFPath getCurrentPath() {
        String path = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_IF_PATH).asString();
        for (IFPath ifPath : IFPath.values()) {
            if (ifPath.param.equals(path)) {
                return ifPath;
            }
        }
        // An unrecognised path falls back to BP100M.
        return IFPath.BP100M;
    }

    /**
     * @return gain stages vector
     */
    public static double[] getGainStages() {
        // Gain stages are read lazily from the device and cached until the next post-connect.
        if (gainStages == null) {
            refreshGainStages();
        }
        return gainStages;
    }

    /**
     * @return prescaler factor
     */
    public static double getPrescaler() {
        // Falls back to the configured prescaler, truncated to an integer.
        return sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_PRESCALER).asInteger((int) ConfigManager.getConfig().getPrescaler());
    }

    /**
     * @return true if preamplifier is enabled
     */
    public static boolean isPreampEnabled() {
        return sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_PREAMP).asBoolean(false);
    }

    public static boolean isEnableLowNoiseMode() {
        return connectionManager.isLowNoiseEnabled();
    }

    /**
     * @return null array
     */
    private static double[][] ATE_STAB_fail() {
        // ATE data block invalid - mark measurement as failed //
        measurementStatus = false;
        ConfigManager.printMessage(eStat.ERR_ATE_DATA, ConnectionManager.Board.NONE);
        return null;
    }

    /**
     * @return null error
     */
    private static double[] ATE_fail() {
        // ATE data block invalid - mark measurement as failed
        measurementStatus = false;
        ConfigManager.printMessage(eStat.ERR_ATE_DATA, ConnectionManager.Board.NONE);
        return null;
    }

    /**
     * @param COMMAND the query string without termination (makes use of binary float format)
     * @return the list of floating-point numbers returned by the device
     */
    public static double[] readBinaryFloatList(SCPICommandInterface COMMAND) {
        // Bypasses the voltage correction, the reconnect retry and the connection check in
        // sendQuery.
        return connectionManager.sendQuery(COMMAND).asFloatList();
    }

    /**
     * @param command the query string without termination (uses binary float format)
     * @return ATE list used for stability measurements when requesting data from the device
     */
    public static double[][] readStabilityFloatList(SCPICommandInterface command) {
        if (!waitForConnection("getATEList"))    // sync & block multiple connection threads at same time
            return ATE_STAB_fail();

        try {
            return connectionManager.sendQuery(command.getCommand()).asStabilityFloatList();

        } finally {
            freeConnection("");
        }
    }

    /**
     * capture time domain samples from adc and write data as bytes
     *
     * @param nrSamples number of samples
     * @param decimat   decimation rate
     * @param ioChannel LSBit refers to I-Channel, MSBit refers to Q-Channel
     * @return the sampled data
     */
    public static byte[] sampleBytes(int nrSamples, int decimat, int ioChannel) {

        // sync & block multiple connection threads at same time //
        if (!waitForConnection(String.format("sampleBytes(N=%d, div=%d, ch=%d)", nrSamples, decimat, ioChannel)))
            return null;

        try {
            if (!isConnected()) {
                return null;
            }

            // timeout derived from the expected sampling duration
            final int timeout = Math.max(2, decimat);
            final double samplingRate = getCurrentDevice().getBaseSamplingRate();
            // The timeout is 1.5 times the expected capture time plus 20 seconds of margin,
            // converted to milliseconds. For example, decimation 4 at a 100 MHz base rate for
            // 1,000,000 samples gives 1000 * (0.06 + 20), or 20060 ms.
            int realTimeout = (int) (1000.0 * (timeout / samplingRate * nrSamples * 1.5 + 20.0));

            return connectionManager.sampleBytes(nrSamples, decimat, ioChannel, realTimeout);

        } finally {
            // free connection
            freeConnection(String.format("sampleBytes(N=%d, div=%d, ch=%d)", nrSamples, decimat, ioChannel));
        }
    }

    /**
     * Retrieve all measurement points
     *
     * @param stageCount      the number of stages to read back
     * @param expectedRuntime the expected runtime used to set the timeout in milliseconds
     * @param measurement     the measurement object for status feedback
     * @return 2D list containing the measurement result indexed by sweep and point
     */
    public static List<Complex[]> readMemAll20G(int stageCount, double expectedRuntime, Measurement measurement) {
        // The measurement is started before the connection is granted. A denied connection can
        // therefore leave a measurement running on the device.
        if (!sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_MEAS)) {
            return null;
        }

        // sync & block multiple connection threads at same time
        if (!waitForConnection("readMemAll20G")) {
            return null;
        }

        try {
            if (!isConnected()) {
                return null;
            }

            boolean newFW = APVersionControl.isFirmwareNewerOrEqual(getCurrentDevice().getFirmwareVersion(), "0.4.66b2");

            // fetch rx status and wait until device has finished measurement
            while (newFW) {
                // The wait parameter and timeout are set on the shared command object, so these
                // values stay on it afterwards.
                boolean rxStatus = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_WAIT_FOR_MEASUREMENT.addParameter("0.5").setTimeout(800)).asBoolean(false);
                if (measurement.checkStopMeasurement(false)) {
                    sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ABORT);
                    return null;
                }
                if (rxStatus) {
                    break;
                }
            }

            // The read timeout is the expected runtime plus 2 s, and at least 1 s.
            int tout = Math.max(1000, (int) (expectedRuntime + 2000));

            // store actual timeout and set new one
            final int timeoutBackup = connectionManager.getTimeout();
            connectionManager.setTimeout(tout);

            // Stale bytes are flushed so the first memory read is not mixed with earlier answers.
            flushBuffers(false);

            // read results
            List<Complex[]> result = new ArrayList<>();
            for (int j = 0; j < stageCount; j++) {

                long start2 = System.currentTimeMillis();

                byte[] data = sampleBytes(ConnectionManager.Board.NONE, SCPI.QRY_MEM_FREQ_DOMAIN_READ.addParameter(String.format("%d", j)));
                // Failure paths return before the old timeout is restored, so the longer timeout
                // stays in effect.
                if (data == null)
                    return failReadMemAll20G();
                int pointsPerSweep = data.length / 4 / 2;
                Complex[] p = new Complex[pointsPerSweep];
                for (int k = 0; k < pointsPerSweep; k++) {
                    int bi0 = data[k * 8 + 0] & 0xFF;
                    int bi1 = data[k * 8 + 1] & 0xFF;
                    int bi2 = data[k * 8 + 2] & 0xFF;
                    int bi3 = data[k * 8 + 3] & 0xFF;
                    int bq0 = data[k * 8 + 4] & 0xFF;
                    int bq1 = data[k * 8 + 5] & 0xFF;
                    int bq2 = data[k * 8 + 6] & 0xFF;
                    int bq3 = data[k * 8 + 7] & 0xFF;
                    // assemble little-endian floats
                    float re = Float.intBitsToFloat(
                            (bi0 & 0xFF) |
                                    (bi1 & 0xFF) << 8 |
                                    (bi2 & 0xFF) << 16 |
                                    (bi3 & 0xFF) << 24);
                    float im = Float.intBitsToFloat(
                            (bq0 & 0xFF) |
                                    (bq1 & 0xFF) << 8 |
                                    (bq2 & 0xFF) << 16 |
                                    (bq3 & 0xFF) << 24);
                    p[k] = new Complex(re, im);
                }
                result.add(p);
                measurementMillis += (System.currentTimeMillis() - start2);
            }

            // restore actual timeout
            connectionManager.setTimeout(timeoutBackup);

            // return the list
            return result;

        } finally {
            // free connection
            freeConnection("");
        }
    }

    private static boolean flushBuffers(boolean forceActive) {

        if (!isConnected())
            return false;

        connectionManager.flushBuffer();

        return true;
    }

    /**
     * Retrieve binary sample data for the given command
     *
     * @param board    Board Selection
     * @param COMMAND  SCPI command to send
     * @return the sampled data
     */
    public static byte[] sampleBytes(ConnectionManager.Board board, SCPICommandInterface COMMAND) {
        // sync & block multiple connection threads at same time
        if (!waitForConnection("waiting for time domain samples"))
            return null;

        try {
            if (!isConnected()) {
                return null;
            }

            if (board == ConnectionManager.Board.NONE) {
                byte[] dat = connectionManager.sampleBytes(COMMAND);
                if (dat == null) {
                    Logger.log(Level.WARNING, "sampleBytes: retry with reopened connection");
                    // A failed read returns null, so readMemAll20G treats it as a failure. The
                    // log text speaks of a retry, but none is made.
                    return null;
                }
                return dat;
            } else if (board == ConnectionManager.Board.A) {
                if (connectionManager.getCurrentBoard() != ConnectionManager.Board.A) {
                    connectionManager.sendCommand(SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
                    connectionManager.setBoard(board);
                }
                byte[] dat = connectionManager.sampleBytes(COMMAND);
                if (dat == null) {
                    Logger.log(Level.WARNING, "sampleBytes: retry with reopened connection");
                    return new byte[0];
                }
                return dat;
            } else if (board == ConnectionManager.Board.B) {
                if (connectionManager.getCurrentBoard() != ConnectionManager.Board.B) {
                    connectionManager.sendCommand(SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
                    connectionManager.setBoard(board);
                }
                byte[] dat = connectionManager.sampleBytes(COMMAND);
                if (dat == null) {
                    Logger.log(Level.WARNING, "sampleBytes: retry with reopened connection");
                    return new byte[0];
                }
                return dat;
            }
        } finally {
            // free connection
            freeConnection("");
        }
        return new byte[0];
    }

    /**
     * Failed Read Mem. Measurement
     *
     * @return null array
     */
    private static List<Complex[]> failReadMemAll20G() {
        // memory read block invalid - mark measurement as failed
        measurementStatus = false;
        ConfigManager.printMessage(eStat.ERR_ATE_DATA, ConnectionManager.Board.NONE);
        return null;
    }

    /**
     * @return maximum device dut frequency
     */
    public static double getMaxPNDutFrequency() {
        // A stored value of 0 means not yet known. With older firmware the default is recomputed
        // on every call and never cached. A device answer of 0 also keeps the lookup repeating.
        if (maxPNDutFrequency == 0) {
            if (!APVersionControl.isFirmwareNewerOrEqual(getCurrentDevice().getFirmwareVersion(), "0.4.94")) {
                // return default freq //
                if (getCurrentDevice().hasIS400Source())
                    return 3.2E9;
                if (getCurrentDevice().getDeviceName() == APDevice.DeviceName.APPH20G)
                    return 3.0E10;
                if (getCurrentDevice().getDeviceName() == APDevice.DeviceName.APPH33G)
                    return 3.5E10;
                if (getCurrentDevice().getDeviceName() == APDevice.DeviceName.APPH40G)
                    return 4.05E10;
                if (getCurrentDevice().getDeviceName() == APDevice.DeviceName.APPH6040)
                    return 7.05E9;
                else
                    return 6.1E9;
            } else {
                // return device dut frequency //
                maxPNDutFrequency = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_MAX_FREQUENCY_PN).asDouble(0.0);
            }
        }
        return maxPNDutFrequency;
    }

    /**
     * @return maximum amplitude noise device dut frequency
     */
    public static double getMaxANDutFrequency() {
        // Once a value has been cached, later calls return the cached value.
        if (maxANDutFrequency == 0) {
            if (APVersionControl.isFirmwareNewerOrEqual(getCurrentDevice().getFirmwareVersion(), "0.4.94")) {
                // return device dut frequency //
                maxANDutFrequency = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_MAX_FREQUENCY_AN).asDouble(0.0);
            } else if (getCurrentDevice().getDeviceName() == APDevice.DeviceName.APPH6040) {
                return 7.05E9; // return default freq //
            } else {
                return 4.05E10; // return default freq
            }
        } else {
            return maxANDutFrequency;
        }
        return maxANDutFrequency;
    }

    /**
     * @return maximum frequency modulation noise device dut frequency
     */
    public static double getMaxFNDutFrequency() {
        // Once a value has been cached, later calls return the cached value.
        if (maxFNDutFrequency == 0) {
            if (APVersionControl.isFirmwareNewerOrEqual(getCurrentDevice().getFirmwareVersion(), "0.4.94")) {
                // return device dut frequency //
                maxFNDutFrequency = sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_MAX_FREQUENCY_FN).asDouble(0.0);
            } else if (getCurrentDevice().getDeviceName() == APDevice.DeviceName.APPH6040) {
                return 7.05E9; // return default freq //
            } else {
                return 2.65E10; // return default freq
            }
        } else {
            return maxFNDutFrequency;
        }
        return maxFNDutFrequency;
    }

    public static void close() {
        connectionManager.shutdown();
    }

    /**
     * param is the string the device reports for the IF path, and value is its numeric code, with
     * -1 for DC.
     */
    public enum IFPath {
        DC("DC", -1),
        BP5M("BP5M", 0),
        BP20M("BP20M", 1),
        BP50M("BP50M", 2),
        BP100M("BP100M", 3);
        public final String param;
        public final int value;

        private IFPath(String ifp, int val) {
            this.param = ifp;
            this.value = val;
        }
    }
}
