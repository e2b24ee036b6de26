/*
 * Connects this program to one measuring device over a LAN, USB or GPIB DeviceConnection, sends it
 * text commands and queries, and reads its replies, binary sample frames and calibration table.
 * Static state holds the selected transport, the current APDevice, the board last selected on the
 * device and a one-permit fair semaphore; the singleton from get() works on that same state. A
 * connect runs setCurrentDevice or connectDevice, then openDevice (choose transport, connect,
 * check '*IDN?', select board A), and for the GUI path finishSetCurrentDevice and
 * adjustToConnectedDevice, which read device settings and refresh the GUI. Each command is checked
 * and formatted by createCommand, prefixed by a board selection when needed, and written while the
 * permit is held. Static methods take the permit through waitForConnection/freeConnection; helpers
 * called while it is held pass waitForConn=false, and instance methods acquire it directly.
 */
package dorrito.apph.conn;

import dorrito.apph.config.Config;
import dorrito.apph.config.Reference;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.connections.APUSBDeviceConnection;
import dorrito.apph.conn.connections.GPIBDeviceConnection;
import dorrito.apph.conn.connections.LANDeviceConnection;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.data.calibration.Calibrator;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.gui.dialog.ChooseDeviceDialog;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.measurements.PhNMeasurement;
import dorrito.apph.security.APSecurityManager;
import dorrito.apph.security.DebugManager;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.Component;
import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.math.complex.Complex;

import dorrito.cm.conn.response.Answer;
import dorrito.cm.scpi.SCPICommandInterface;

/**
 * Manages the connection to the selected APDevice. Offers a sendCommand and
 * sendQuery method like to send commands to the device. It also provides
 * several small methods that abstracts and simplify often used commands. The
 * currently selected APDevice is stored internally.
 * <p>
 * {@link #get()} returns the single instance, through which {@link ConnectionHandler} talks to the
 * device with {@link SCPICommandInterface} commands and {@link Answer} replies. The instance works
 * on the same connection, device and board state as the static methods.
 */
public class ConnectionManager {
	
	/**
	 * Read once during class initialisation to build conUSB, conGPIB and conLAN; a transport whose
	 * flag is false gets a null connection, and openDevice also refuses USB or GPIB devices while
	 * their flag is false. Changing a flag later creates no connection object.
	 */
	public static boolean ENABLE_USB = true;
	public static boolean ENABLE_GPIB = false;
	public static boolean ENABLE_LAN = true;
	
	/*****************************************************************************************************************************************************
	 * ----> USED FOR SCPI ERROR CHECKING in isValidCommand() <-------
	 *****************************************************************************************************************************************************/
	/** The command is a valid {@link Cmd} or {@link Query}*/	
	public final static int VALID_CMD = 0; 
	/** The command is invalid for the currently selected APDevice, or has a typo */
	public final static int ERR_INVALID_CMD = -1; 
	/** The command is valid but the parameter is invalid */
	public final static int ERR_INVALID_PARAM = -2; 
	/** The command is valid, the parameter is valid but out of range */
	public final static int ERR_PARAM_OUT_OF_RANGE = -3;
	
	public static final boolean SHOW_GPIB_TO_USER = false;
	
	/**
	 * Set to CONNECTING when a connect starts, CONNECTED only by finishSetCurrentDevice for a
	 * valid device or by connectDevice on success, and DISCONNECTED by disconnect(); both static
	 * sampleBytes methods return null unless the status is CONNECTED.
	 */
	public enum ConnectionStatus {
		DISCONNECTED,CONNECTING,CONNECTED;
	}
	private static ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;


	/**
	 * Sets the flag back to true; the failure paths of readMemAll, readMemAll20G, readMem and
	 * readBinaryFloatList set it to false, and isMeasurementRunning reports it.
	 */
	public static void resetMeasurementStatus(){
		measurementStatus = true;
	}

	/**
	 * A board indicator for {@link ConnectionManager#sendCommand(Board, Cmd, String)}. {@link Board#BOTH} addresses
	 * both analog boards, {@link Board#NONE} sends the command without selecting a board.
	 */
	public enum Board {
		A,
		B,
		BOTH,
		NONE;

		/**
		 * Any receiver contains NONE; A and B are contained by themselves and by BOTH; BOTH only
		 * by BOTH. So BOTH.contains(A) is true, A.contains(BOTH) is false and NONE.contains(A) is
		 * false, which makes sendCommand skip both board branches for NONE and use its own NONE
		 * branch.
		 */
		public boolean contains(Board board) {
			if (board == NONE) return true;
			if (board == A && (this == A || this == BOTH)) return true;
			if (board == B && (this == B || this == BOTH)) return true;
			if (board == BOTH && this == BOTH) return true;
			return false;
		}

		/**
		 * A and B swap; BOTH and NONE both map to BOTH.
		 */
		public Board other() {
			if (this == A) return B;
			if (this == B) return A;
			return BOTH;
		}
	}


	// ------- STUFF FOR SENDING COMMANDS ---------

	private static final Set<Cmd> checkList = new HashSet<Cmd>();
	/**
	 * Per-board maps of the last value sent for a command; openDevice empties all three on every
	 * device open.
	 */
	private static final Map<Cmd, String> lastCommandMapA = new HashMap<Cmd, String>();
	private static final Map<Cmd, String> lastCommandMapB = new HashMap<Cmd, String>();
	private static final Map<Cmd, String> lastCommandMapNone = new HashMap<Cmd, String>();

	/**
	 * The single fair permit serialises all traffic on conn, so a query's reply cannot be taken by
	 * another thread. Static callers wait at most about 1.5 to 2 s in waitForConnection, instance
	 * methods wait without limit, and both use this same permit.
	 */
	private static Semaphore semaphore = new Semaphore(1, true);
	// threads currently holding or waiting for the connection
	private static final List<Thread> syncList = Collections.synchronizedList(new ArrayList<Thread>());

	/**
	 * Counts commands without a '?' in sendCommand: the first 20 pass, the 21st pushes it above
	 * 20, resets it to 0 and sends '*OPC?' first, so every 21st command syncs with the device.
	 */
	private static int commandCounter = 0;

	/**
	 * Six buffer sizes; getBufferSizeList refills it with defaults whenever it does not hold
	 * exactly six entries, and adjustToConnectedDevice reads them from newer firmware.
	 */
	private static ArrayList<Integer> bufferSize = new ArrayList<Integer>();
	/**
	 * Cached gain stages of the current device; null makes getGainStages reload them, and both
	 * connect paths set it to null.
	 */
	private static double[] gainStages;

	/**
	 * Measures the total time in ms that was necessary to transfer data from 
	 * all channel measurements, as set in the measurement settings of the last
	 * measurement. (Useful for debugging).
	 */
	public static long measurementMillis = 0;

	/**
	 * A separate TCP socket to a signal generator, kept open between setAPSINCommand calls while
	 * the target host address stays the same.
	 */
	private static Socket apSocket = null;


	/**
	 * Called whenever a send or read fails: it resets beat and validity state, refreshes the GUI
	 * and replaces currentDevice with an empty APDevice before closing the link. It leaves
	 * connectionStatus and the semaphore alone, so it can run from inside a method that still
	 * holds the connection; that method's finally block releases the permit.
	 */
	public static void performRequestedDisconnect(){
		Log.e("*** DISCONNETING FROM DEVICE ***");
		APDialogFactory.showShortInformation(5000,"Device is not responding. Connection lost. Try:\n"
				+ " - Reconnecting\n - Restarting the device\n - Connecting with DUT search disabled, then upload new firmware");
		ConfigManager.beatPower = -100;
		ConfigManager.beatValid = false;
		PhNMeasurement.CurrentStatus.validP = false;
		PhNMeasurement.CurrentStatus.validA = false;
		ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(Config.GuiUpdate.DEVICE);
		ThreadManager.periodicMeasurementsBlocked = true;

		ConfigManager.printMessage(eStat.DISCON_ESTABLISHED, Board.NONE);

		// The empty device fails isValid(), so later calls see no device even before the link is
		// closed.
		currentDevice = new APDevice();
		DeviceConnection con = conn;

		if(con == null) return;
		con.disconnect();

		ThreadManager.periodicMeasurementsBlocked = false;
	}
	// ------- GET / SET CurrentDevice ---------

	private static APDevice currentDevice = new APDevice();
	/**
	 * Caches the board last selected on the device so sendCommand can skip redundant 'A'
	 * selections; connect() resets it to -1 so the first board A command after a connect always
	 * resends the selection.
	 */
	public  static int currentBoard = -1; // -1 unknown, 0 = A, 1 = B
	private static double currentGain;
	private static int currentPath;

	/**
	 * The inclusive range isValidParameter applies to VSUPP values; the defaults allow 0 to 5.
	 */
	protected static double vSupplyMin = 0, vSupplyMax = 5;
	/** tune voltages of board A and B read when the device was selected */
	private static double extTuneVoltA, extTuneVoltB;

	/* Indicates if the measurement is running.*/
	private static boolean measurementStatus = true;

	/**
	 * One connection object per transport lives for the whole run; switching devices only points
	 * conn at another of them.
	 */
	private static DeviceConnection conUSB  = ENABLE_USB  ? new APUSBDeviceConnection() : null;
	private static DeviceConnection conGPIB = ENABLE_GPIB ? new GPIBDeviceConnection() : null;
	private static DeviceConnection conLAN  = ENABLE_LAN  ? new LANDeviceConnection() : null;
	/**
	 * Starts on LAN; openDevice and connect() repoint it, and it is null when the chosen
	 * transport's flag is false.
	 */
	private static DeviceConnection conn = conLAN;

	/**
	 * The finally block runs finishSetCurrentDevice on success, failure and exception alike, so
	 * GUI state is always brought in line with whatever currentDevice ended up as and periodic
	 * measurements are unblocked again. Periodic measurements stay blocked from here until that
	 * finally block ends.
	 */
	public static boolean setCurrentDevice(APDevice dev) {
		connectionStatus = ConnectionStatus.CONNECTING;
		gainStages = null;
		try {
			ThreadManager.periodicMeasurementsBlocked = true;

			ConfigManager.printMessage(eStat.CLEAR, Board.NONE);
			ConfigManager.doInit = true; // should always be true to make sure process() does an initialisation

			Log.i("ConfigManager.doInit  EXECUTE INITIALIZE !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			return openDevice(dev);

		} finally {
			finishSetCurrentDevice();
		}

	}

	/**
	 * Opens the connection to the device and identifies it by '*IDN?'; board A is selected then.
	 *
	 * @return true if the device answered
	 */
	private static boolean openDevice(APDevice dev) {
			// reset last command, because commands are lost in the device
			lastCommandMapA.clear();
			lastCommandMapB.clear();
			lastCommandMapNone.clear();

			// only in initial call
			if (checkList.isEmpty()) createIngoreTestList();


			// An open link is closed first, which also queues a STOP for running measurements, so
			// every open starts from a fresh connect.
			if(isConnected()) {
				disconnect();	
			}

			// A null device becomes an empty APDevice, whose connection type then picks the
			// transport below.
			if (dev == null) dev = new APDevice();

			if (!ENABLE_USB && dev.getConnectionType() == APDevice.ConnectionType.USB)
				return false;

			if (!ENABLE_GPIB && dev.getConnectionType() == APDevice.ConnectionType.GPIB)
				return false;

			currentDevice = dev;

			// Any type other than USB or GPIB, including that of an empty device, uses the LAN
			// connection.
			if(dev.getConnectionType() == APDevice.ConnectionType.USB) {
				conn = conUSB;
			} else if(dev.getConnectionType() == APDevice.ConnectionType.GPIB) {
				conn = conGPIB;
			} else {
				conn = conLAN;				
			}



			// Reached when the selected transport's connection was not built because its flag is
			// off; the device is cleared so nothing later treats it as selected.
			if (conn == null) {
				currentDevice = new APDevice();
				return false;
			}


			// connect() sets the same parameters again from currentDevice, which is this same dev
			// object.
			conn.setConnectionParameter(dev);


			Log.i("Connecting to ID = "+dev.getConnectionType());


			/** FIRST: test connection and identification  **/
			if (connect()){	
				// A 5000 ms timeout covers the identification reply; an empty or null answer
				// counts as no device.
				conn.setTimeout(5000);
				String idn = "";
				idn = conn.sendQuery("\n*IDN?\n");

				Log.i("Query IDN = "+idn);


				// performRequestedDisconnect also replaces currentDevice with an empty device, so
				// the caller sees an invalid device afterwards.
				if (idn == null || idn.isEmpty()) {
					Log.i("Query IDN invalid. Disconnect");
					ConfigManager.printMessage(eStat.NO_IDN, Board.NONE);
					performRequestedDisconnect();
					return false;
				}

				// ok we have connected sucessfully
				currentDevice.setDeviceFromIDN(dev.getConnectionType(), idn, currentDevice.getIPAddress());

				// After identification, board A is selected through sendCommand with Board.NONE;
				// the tail of sendCommand then records currentBoard = 0 from the value "A".
				conn.clearDevice();

				// set Device on Board A
				sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "A");

				return true;
			} else {
				// Failed connect: the same state reset as performRequestedDisconnect but without
				// its dialog, since connect() has already shown one.
				ConfigManager.beatPower = -100;
				ConfigManager.beatValid = false;
				PhNMeasurement.CurrentStatus.validP = false;
				PhNMeasurement.CurrentStatus.validA = false;
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				ConfigManager.refreshGui(Config.GuiUpdate.DEVICE);

				currentDevice = new APDevice();
				return false;
			}
	}

	/**
	 * adjustToConnectedDevice runs first so the device's settings are read before the status
	 * changes; only a valid device becomes CONNECTED and gets its calibration table read with
	 * measurements blocked. An invalid device leaves the status as it was set before, and the
	 * phase noise calibration is reset either way.
	 */
	private static void finishSetCurrentDevice() {

			adjustToConnectedDevice(); // if currentDevice == NONE, should set all to default values

			Log.i("......................................................");

			if(currentDevice.isValid()) {
				connectionStatus = ConnectionStatus.CONNECTED;
				ConfigManager.setCalTable(getCalibrationTable(true));
				ConfigManager.printMessage(eStat.READY, Board.NONE);
			}

			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
			Config c = ConfigManager.getConfig();
			ConfigManager.beatPower = -100;
			ConfigManager.beatValid = false;
			// The auto-frequency flag is forced on only while the beat power refresh runs with
			// frequency -1, and the user's previous setting is put back right after.
			boolean before = c.isAutoFreqEnabled();
			c.setAutoFreq(true);
			c.frequency = -1;
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
			c.setAutoFreq(before);

			// reset phase noise calibration every time a device is selected, i.e. also disconnected
			Calibrator.reset();

			ThreadManager.periodicMeasurementsBlocked = false;

	}
	public static void setCurrentDevice(String addressString) {
		Log.i("setCurrentDevice(String:"+addressString+")");
		// do not continue if is already the same
		if(currentDevice.getIPAddressAsString().equals(addressString)) return;

		// first disconnect, to make sure the connection procedure is correct in
		// setCurrentDevice(APDevice)
		if(isConnected())
			disconnect();
		
		if (addressString == null || addressString.equals("0.0.0.0") || addressString.isEmpty()) {
			currentDevice = new APDevice();
			adjustToConnectedDevice(); // if currentDevice == NONE, should set all to default values
			return;
		}
		
		try {

			// same as when a device is selected in the GUI:		
			currentDevice = new APDevice();
			if (addressString.startsWith("USB")) {
				currentDevice.setConnectionType(APDevice.ConnectionType.USB);
				currentDevice.setUSBDevice("NONE", "", addressString);
			} else if (addressString.startsWith("GPIB")) {
				currentDevice.setConnectionType(APDevice.ConnectionType.GPIB);
				currentDevice.setGPIBDevice("NONE", "", addressString);
			} else {
				currentDevice.setConnectionType(APDevice.ConnectionType.ETHERNET);
				currentDevice.setDeviceFromBroadcast("", InetAddress.getByName(addressString));
			}

			// When the open fails, finishSetCurrentDevice has already run for the failed device;
			// currentDevice is then replaced by an empty one.
			if ( !setCurrentDevice(currentDevice) ) currentDevice = new APDevice();
		} catch (IOException e) {
			currentDevice = new APDevice();
			adjustToConnectedDevice();
		}
	}
	public static APDevice getCurrentDevice() {
		return currentDevice;
	}
	// ------ GENERAL Threading Stuff --------
	public static void sleepMs(int ms) {
		// An interrupt ends the sleep early and is swallowed, which also clears the thread's
		// interrupted status, so callers cannot tell.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// ------- CONNECTION ------------

	public static boolean connect() {
		// With the link already open it only clears the device. Otherwise a null conn is chosen
		// from currentDevice's type, parameters are set, invalid parameters show the refused
		// dialog, and after connecting the device is cleared; each failure returns false after
		// showing a dialog.
		currentBoard = -1;

		if (isConnected()) {
			conn.clearDevice();
			return true;
		}	


		if (conn == null) {
			if (currentDevice.getConnectionType() == APDevice.ConnectionType.USB) conn = conUSB;
			else if (currentDevice.getConnectionType() == APDevice.ConnectionType.GPIB) conn = conGPIB;
			else 
			{ 
				if(currentDevice.getIPAddressAsString().equals("0.0.0.0")) // if the combo box entry "NONE" is selected, this method gets "0.0.0.0" as connection string
				{
					APDialogFactory.showConnectionRefusedDialog(currentDevice.getIPAddressAsString());
					return false;
				}
				conn = conLAN;		    	
			}
		}


		Log.i("selected connection: %s", conn);

		conn.setConnectionParameter(currentDevice);


		// isValid is checked after setConnectionParameter, so it judges the parameters of
		// currentDevice.
		if (!conn.isValid()) {
			APDialogFactory.showConnectionRefusedDialog(currentDevice.getIPAddressAsString());			
			return false;
		}

		conn.connect();
		Log.i("connect():  isConnected()="+isConnected());

		if(isConnected()) {
			conn.clearDevice();
			ThreadManager.sleepMs(10);
			return true;
		}
		APDialogFactory.showShortInformation(3000,String.format("Connection to IP %s failed.\nThe device might be already connected to another GUI or previous connection was improperly closed.", currentDevice.getIPAddressAsString()));
		return false;
	}
	/**
	 * Queues a priority STOP and resets beat and validity state even when no connection exists;
	 * only with a connection is the status set to DISCONNECTED and the link closed, with periodic
	 * measurements blocked during the close.
	 */
	public static void disconnect() {
		ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP); // stop all measurements
		ConfigManager.beatValid = false;
		PhNMeasurement.CurrentStatus.validP = false;
		PhNMeasurement.CurrentStatus.validA = false;
		ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

		DeviceConnection con = conn;

		if(con == null) return;
		connectionStatus = ConnectionStatus.DISCONNECTED;
		ThreadManager.periodicMeasurementsBlocked = true;
		ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP); // stop all measurements

		ConfigManager.printMessage(eStat.DISCON_ESTABLISHED, Board.NONE);

		con.disconnect();
		ThreadManager.periodicMeasurementsBlocked = false;
	}


	public static boolean isConnected() {
		boolean connected = conn != null && conn.isConnected();
		return connected;
	}
	public static boolean isSelfTestPassed() {
		if(isConnected() && conn.isSelfTestPassed()) return true;
		return false;
	}
	// ------------ Send Command ------------
	public static int isValidCommand(String cmd){
		// Only the first space-separated token is compared, ignoring case, with each Cmd's full
		// template text, so only a template with no parameter part can match: "sens:reset" finds
		// SENS_RESET, while an empty string matches NONE and is reported as ERR_INVALID_CMD. The
		// second token, or "" when absent, goes to isValidParameter.
		String[] splits = cmd.split(" ");
		cmd = splits[0]; // get first part as command
		Cmd send = Cmd.NONE;
		for (Cmd s: Cmd.values()){
			if (cmd.equalsIgnoreCase(s.cmd)){
				send = s;
				break;
			}
		}
		if (send == Cmd.NONE) return ERR_INVALID_CMD;
		String value = splits.length>1 ? splits[1]:"";
		return isValidParameter(send, value);
	}
	/**
	 * Checks the value of listed commands and returns VALID_CMD for all others. Several cases
	 * allow extra values only for ANALOG_1F boards or isAPPH20GFamily devices: LOOP_C "4" is valid
	 * there and ERR_INVALID_PARAM elsewhere, while PRESCALER, AUTO_PRESCALER and MUX on other
	 * devices give ERR_INVALID_CMD. Listed cases call methods on the value, so the callers shown
	 * pass null only for commands outside the switch, such as FPGA_MEAS, ABORT and GET_CAL_TABLE.
	 */
	private static int isValidParameter(Cmd send, String value) {
		switch (send){
		case MODE: 
			if (getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F || getCurrentDevice().isAPPH20GFamily())  {
				if (!(isValidParameter(value, "OPEN","EXTO", "PLL", "QUAD", "HELP"))) return ERR_INVALID_PARAM;
			} else {
				if (!(isValidParameter(value, "OPEN", "PLL", "QUAD"))) return ERR_INVALID_PARAM;
			}
			break;
		// Numeric limits are inclusive: "50" and "250000" pass, "49.9" or text gives
		// ERR_PARAM_OUT_OF_RANGE.
		case LOOP_R1: if (!(isDoubleInRange(value, 50, 250_000))) return ERR_PARAM_OUT_OF_RANGE; break;
		case LOOP_R2: if (!(isDoubleInRange(value, 50, 250_000))) return ERR_PARAM_OUT_OF_RANGE; break;
		case LOOP_R3: if (!(isDoubleInRange(value, 50, 250_000))) return ERR_PARAM_OUT_OF_RANGE; break;
		case LOOP_C:
			if (getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F || getCurrentDevice().isAPPH20GFamily()) {
				if (!(isValidParameter(value, "1", "2", "3", "4"))) return ERR_INVALID_PARAM;
			} else {
				if (!(isValidParameter(value, "1", "2", "3"))) return ERR_INVALID_PARAM;
			}
			break;
		case LNA_GAIN: if (!(isDoubleInRange(value, 0, 70))) return ERR_PARAM_OUT_OF_RANGE; break;
		case IN_ATT:{ 
			double fact = 4;
			// createCommand clamps IN_ATT to 0..0x3F before calling here, so values reaching this
			// check from sendCommand always lie inside it.
			if (!(isDoubleInRange(value, 0, 0x7E))) return ERR_PARAM_OUT_OF_RANGE;
			break;
		}
		case FREQ:
			// The upper limit is the current device's maximum DUT frequency, so with no device the
			// limit is that of an empty APDevice.
			if (!(isDoubleInRange(value, 0, getCurrentDevice().getMaxDutFrequency()))) return ERR_PARAM_OUT_OF_RANGE;
			break;
		case PRESCALER:
			if (getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F || getCurrentDevice().isAPPH20GFamily()) {
				if (!(isValidParameter(value, "1","2","4","8"))) return ERR_INVALID_PARAM; 
			} else return ERR_INVALID_CMD;
			break;
		case AUTO_PRESCALER: 
			if (getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F || getCurrentDevice().isAPPH20GFamily()) {
				if (!(isValidParameter(value, "ON","OFF"))) return ERR_INVALID_PARAM; 
			} else return ERR_INVALID_CMD;
			break;
		case HIGHPASS: if (!(isValidParameter(value, "0", "1", "2", "3"))) return ERR_INVALID_PARAM; break;
		case VTUNE: if (!(isDoubleInRange(value, -5, 22))) return ERR_PARAM_OUT_OF_RANGE; break;
		// Uses the supply range fields at the time of the call.
		case VSUPP: if (!(isDoubleInRange(value, vSupplyMin, vSupplyMax))) return ERR_PARAM_OUT_OF_RANGE; break;
		case AM: if (!(isValidParameter(value, "ON","OFF"))) return ERR_INVALID_PARAM; break;
		case PN: if (!(isValidParameter(value, "ON","OFF"))) return ERR_INVALID_PARAM; break;
		case BB: if (!(isValidParameter(value, "ON","OFF"))) return ERR_INVALID_PARAM; break;
		case MUX: 
			if (getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F || getCurrentDevice().isAPPH20GFamily()) {
				if (!(isValidParameter(value, "ON","OFF"))) return ERR_INVALID_PARAM; 
			} else return ERR_INVALID_CMD;
			break;
		case INVERT_CHARGEPUMP: if (!(isValidParameter(value, "INV","NORM"))) return ERR_INVALID_PARAM; break;
		case VTUNE_MIN: if (!(isDoubleInRange(value, -5, 22))) return ERR_PARAM_OUT_OF_RANGE; break;
		case VTUNE_MAX: if (!(isDoubleInRange(value, -5, 22))) return ERR_PARAM_OUT_OF_RANGE; break;
		case REF_SELECT: if (!(isValidParameter(value, "INT","EXT", "EXTA"))) return ERR_INVALID_PARAM; break;
		case SELECT_ADFILTER: if (!(isValidParameter(value, "0","1","2","3"))) return ERR_INVALID_PARAM; break;
		case SELECT_ANALOG_BOARD: if (!(isValidParameter(value, "A","B"))) return ERR_INVALID_PARAM; break;
		case ENABLE_SUPP: 
			if (!(isValidParameter(value, "ON","OFF"))) return ERR_INVALID_PARAM; 
			break;
		case _FM_STAT: if (!(isValidParameter(value, "ON","OFF"))) return ERR_INVALID_PARAM; break;
		case _FM_SENS:
			if (!(isDoubleInRange(value, 0, 1e6))) return ERR_PARAM_OUT_OF_RANGE; 
			break;
		case _FM_SOUR: if (!(isValidParameter(value, "EXT","INT"))) return ERR_INVALID_PARAM; break;
		case _FM_COUP: if (!(isValidParameter(value, "DC","AC"))) return ERR_INVALID_PARAM; break;
		case RF: if (!(isValidParameter(value, "ON","OFF"))) return ERR_INVALID_PARAM; break;
		case NOIS_SAMP: if (!(isDoubleInRange(value, 1, Integer.MAX_VALUE))) return ERR_PARAM_OUT_OF_RANGE; break;
		case NOIS_CHAN: if (!(isValidParameter(value, "1","2"))) return ERR_INVALID_PARAM; break;
		case NOIS_FIR: if (!(isValidParameter(value, "1","2","3","4","5","6"))) return ERR_INVALID_PARAM; break;
		case LAN_DHCP: if (!(isValidParameter(value, "MANUAL","DHCP","AUTO"))) return ERR_INVALID_PARAM; break;
		case LOCKHELPER_VOLT: if (!(isDoubleInRange(value, 0, 5))) return ERR_PARAM_OUT_OF_RANGE; break;
		case FREQ_ROUND: if (!(isValidParameter(value, "ON","OFF"))) return ERR_INVALID_PARAM; break;
		default: break;
		}
		return VALID_CMD;
	}

	/**
	 * Transforms IN_ATT, validates the value and throws IllegalArgumentException with the error
	 * kind, records currentGain for LNA_GAIN and currentPath for SELECT_FPGA_FILTER and FREQ, then
	 * fills the template. The recording happens on every call, including sendCommand's first call
	 * that only validates and counts, so it takes effect even if the send fails later.
	 */
	private static String createCommand(Cmd param, String value) throws IllegalArgumentException
	{
		// TRANSFORM VALUES
		if (param == Cmd.IN_ATT) {
			// The value is cut toward zero and clamped to 0..63: "12.7" gives "12", "80" gives
			// "63", "-3" gives "0", and unparseable text gives "0".
			try {
				int val = (int) (Double.parseDouble(value) * 1);
				if (val < 0) val = 0;
				if (val > 0x3F) val = 0x3F;
				value = String.format("%d", val);
			} catch (Exception e){
				value = "0";
			}

		}
		// CHECK IF COMMAND IS VALID

		int ret = isValidParameter(param, value);
		if (ret == ERR_INVALID_CMD) throw new IllegalArgumentException("Invalid Command for " + param + ": " + value);
		else if (ret == ERR_INVALID_PARAM) throw new IllegalArgumentException("Invalid Parameter for " + param + ": " + value);
		else if (ret == ERR_PARAM_OUT_OF_RANGE) throw new IllegalArgumentException("Parameter out of range for " + param + ": " + value);


		if (param == Cmd.LNA_GAIN) { try {	currentGain = Double.parseDouble(value); } catch (Exception e) {} }
		// "BP5M" sets path 0 and "BP20M" path 1; any other value, "DC" included, ends at 2 because
		// the if-else chain after the "DC" test runs too.
		if (param == Cmd.SELECT_FPGA_FILTER){
			if (value.equals("DC")) currentPath = -1;
			if (value.equals("BP5M")) currentPath = 0;
			else if (value.equals("BP20M")) currentPath = 1;
			else if (value.equals("BP50M")) currentPath = 2;
			else currentPath = 2;
		}
		// Frequencies below 10 MHz give path 0, below 70 MHz path 1, others path 2: "5e6" gives 0,
		// "50e6" gives 1, and an unparseable value falls back to 100e6 and gives 2.
		if (param == Cmd.FREQ) {
			double frequency = Helper.parseDouble(value, 100e6);
			currentPath = (frequency < 10e6) ? 0 : (frequency < 70e6) ? 1 : 2; 
		}
		// String.format fills the %s of the template: MODE with "PLL" gives "DIAG:PN:MODE PLL";
		// templates without %s, such as "ABOR", ignore the value.
		return String.format(param.cmd, value);
	}
	/**
	 * Inclusive on both ends; anything Double.parseDouble accepts counts, so "1e3" is 1000, while
	 * NaN never passes the comparison.
	 */
	private static boolean isDoubleInRange(String value, double min, double max) {
		try {	
			double v = Double.parseDouble(value);
			if (v >= min && v <= max) return true;
		} catch (NumberFormatException e) {}
		return false;
	}
	private static boolean isValidParameter(String value, String... validParams) {
		for (String candidate: validParams)
			if (value.equalsIgnoreCase(candidate))
				return true;
		return false;
	}

	/**
	 * Only READ_MEM_QUERY, BUFF_SIZE_QUERY and BUFF_SAMP_QUERY have checks; others format
	 * directly. BUFF_SIZE_QUERY with "A3" gives "MEM:RAM:FNA3:SIZE?", and SUPPLY_VOLT with "1"
	 * gives "SOUR:SUPP1:VOLT?".
	 */
	private static String createQuery(Query query, String value){
		// CHECK FOR VALID COMMAND
		int ret = isValidParameter(query, value);
		if (ret == ERR_INVALID_CMD) throw new IllegalArgumentException("Invalid Command for " + query + ": " + value);
		else if (ret == ERR_INVALID_PARAM) throw new IllegalArgumentException("Invalid Parameter for " + query + ": " + value);
		return String.format(query.query, value);
	}
	/**
	 * READ_MEM_QUERY needs at least two characters with A or B first; the digit test is reached
	 * only for a one-character value, which is rejected anyway. The buffer queries need board
	 * letter A or B followed by a digit 0 to 5: "B5" passes, "C0" and "A6" give ERR_INVALID_PARAM.
	 */
	private static int isValidParameter(Query query, String value) {
		switch (query){
		case READ_MEM_QUERY:
			if (!isValidParameter(value.substring(0,1), "A","B")) return ERR_INVALID_PARAM;
			if (!(value.length() != 1 && (value.length() != 1 || isValidParameter(value.substring(1,2), "0","1","2","3","4","5")))) return ERR_INVALID_PARAM;
			break;
		case BUFF_SIZE_QUERY:
		case BUFF_SAMP_QUERY:
			if (!isValidParameter(value.substring(0,1), "A","B")) return ERR_INVALID_PARAM;
			if (!isValidParameter(value.substring(1,2), "0","1","2","3","4","5")) return ERR_INVALID_PARAM;
			break;
		default: break;
		}
		return VALID_CMD;
	}


	private static void createIngoreTestList() {
		checkList.clear();
		checkList.add(Cmd.FREQ_MEAS_CMIN);
		checkList.add(Cmd.FREQ_MEAS_TIME);
		checkList.add(Cmd.ENABLE_OCXO);
		checkList.add(Cmd.IN_ATT);
		checkList.add(Cmd.MODE);
		checkList.add(Cmd.NOIS_AVG);
		checkList.add(Cmd.NOIS_CHAN);
		checkList.add(Cmd.NOIS_DEL);
		checkList.add(Cmd.RF);
		checkList.add(Cmd.LOOP_C);
		checkList.add(Cmd.LOOP_R1);
		checkList.add(Cmd.LOOP_R2);
		checkList.add(Cmd.LOOP_R3);
		checkList.add(Cmd.ENABLE_SUPP1);
		checkList.add(Cmd.ENABLE_SUPP2);
		checkList.add(Cmd.VSUPP1);
		checkList.add(Cmd.VSUPP2);
	}


	private static boolean checkIfSendNeccessary(Board board, Cmd param, String value) {

		boolean somethingToSend = true;
		// check if commands has to be checked: 
		if (checkList.contains(param)) {
			somethingToSend = false;
			boolean boardA = board.contains(Board.A);
			boolean boardB = board.contains(Board.B);
			boolean boardNone = board == Board.NONE;
			String lastValue = "";
			if (boardA) {
				if (value != null && value.equals(lastCommandMapA.get(param))) lastValue += "|A:" + lastCommandMapA.get(param);
				if (value == null ||  !value.equals(lastCommandMapA.get(param))) {
					lastCommandMapA.put(param, value);
					somethingToSend = true;
				}
			} 
			if (boardB) {
				if (value != null && value.equals(lastCommandMapB.get(param))) lastValue += "|B:" + lastCommandMapB.get(param);
				if (value == null ||  !value.equals(lastCommandMapB.get(param))) {
					lastCommandMapB.put(param, value);
					somethingToSend = true;
				}
			} 
			if (boardNone) {
				if (value != null && value.equals(lastCommandMapNone.get(param))) lastValue += "|NONE:" + lastCommandMapNone.get(param);
				if (value == null ||  !value.equals(lastCommandMapNone.get(param))){
					lastCommandMapNone.put(param, value);
					somethingToSend = true;
				}
			}
		}
		return somethingToSend;
	}

	/**
	 * Registers the calling thread in syncList and then tries the permit in 500 ms steps. If the
	 * thread is already registered, as in a nested call from a thread that already waits for or
	 * holds the connection, it is removed and false returns at once instead of blocking on the one
	 * permit. It also gives up when the link closes or more than 1500 ms have passed; attempts
	 * start at about 0, 500, 1000 and possibly 1500 ms, so a caller waits at most about 2 s. Only
	 * a true result holds the permit, and only then may the caller call freeConnection.
	 */
	private static boolean waitForConnection(String msg) {
		int i=0;
		long tStart = System.currentTimeMillis();
		synchronized (syncList) {
			if (syncList.contains(Thread.currentThread())){ 
				syncList.remove(Thread.currentThread());
				return false;
			}
			syncList.add(Thread.currentThread());
		}
		while(true) {
			if(!isConnected()) {
				Log.w("   "+"'%s' connection closed", msg);
				syncList.remove(Thread.currentThread());
				return false;
			}

			i++;
			if (System.currentTimeMillis() - tStart > 1500) { 
				Log.w("   "+"'%s' time over    > %s", msg, Thread.currentThread());
				syncList.remove(Thread.currentThread());
				return false; // connection timed out!!
			}
			try {
				boolean gotit = semaphore.tryAcquire(500, TimeUnit.MILLISECONDS);
				if(!gotit) Log.w("   "+"'%s' timed out -> try %d", msg, i);
				if(!gotit) continue;
				return true;
			} catch (InterruptedException e) {
				Log.exception(e);
			}
		}

	}
	/**
	 * Must pair with a successful waitForConnection: it unregisters the thread and releases the
	 * permit unconditionally. The message is not used.
	 */
	private static void freeConnection(String msg) {
		synchronized (syncList) {syncList.remove(Thread.currentThread());}
		semaphore.release();
	}

	/**
	 * Sends the specified Command to the device. You can provide a Parameter,
	 * or send only simple commands without parameter.
	 *
	 * @param board
	 * @param param
	 * @param val
	 * @return false if not connected or error in sending.
	 */
	public static boolean sendCommand(Board board, Cmd param, String val) {
		return sendCommand(board, param, val, true);
	}
	/**
	 * Validation and counting come first, before the connection is taken, so an invalid command
	 * fails without waiting. The '*OPC?' sync goes through sendQuery with waiting on; when the
	 * caller already holds the connection, waitForConnection sees the thread registered and
	 * returns false, so the sync is skipped for that command and the thread is unregistered. The
	 * command is then rebuilt from the value as adjusted below.
	 */
	private static boolean sendCommand(Board board, Cmd param, String val, boolean waitForConn) {

		try {
			if(!createCommand(param, val).contains("?"))
				if(++commandCounter > 20) {
					// periodically synchronize with the device
					commandCounter = 0;
					sendQuery(Query.OPC);
				}
		} catch (Exception e){
			Log.e("sendCommand: %s", e.getMessage());
			return false;
		}

		// wait for exclusive access to the connection
		if (waitForConn && !waitForConnection(String.format("sendCommand:%s %s", param.cmd, val))) return false;


		/* now: exclusive access */
		try {
			if(!conn.isConnected()) return false;

			// set correct parameters for autoTune
			String value = val;
			// With an external reference on the addressed board, MODE "OPEN" is sent as "EXTO".
			if (param == Cmd.MODE && board.contains(Board.A) && getCurrentDevice().getReferenceMode(Board.A).isExternal()) if ("OPEN".equalsIgnoreCase(val)) value = "EXTO";
			if (param == Cmd.MODE && board.contains(Board.B) && getCurrentDevice().getReferenceMode(Board.B).isExternal()) if ("OPEN".equalsIgnoreCase(val)) value = "EXTO";

			// A REF_MODE command also updates the reference mode stored for both boards before
			// anything is sent, so the board B rules below already see the new mode.
			if (param == Cmd.REF_MODE) updateReferenceOscillatorMode(val);

			// with external tuning on board B, these commands are redirected to board A or dropped
			if(board.contains(Board.B) && getCurrentDevice().getReferenceMode(Board.B).isExternal()) {
				// With board B on an external reference, a VTUNE differing from extTuneVoltB, a
				// VTUNE_MAX other than 15, and any MODE, REF_SELECT, FREQ or SET_REFS are not sent
				// to B: addressed to B alone the call returns false, with BOTH it goes to A only.
				// For example VTUNE "3.0" with BOTH while extTuneVoltB is 5.0 reaches A only; an
				// unparseable value compares as -1. Early returns here still release the permit in
				// the finally block.
				boolean allowedParams = (param == Cmd.VTUNE)
						|| (param == Cmd.VTUNE_MAX)  
						|| (param == Cmd.MODE) 
						|| (param == Cmd.REF_SELECT) 
						|| (param == Cmd.SET_REFS) 
						|| (param == Cmd.FREQ); 

				if(allowedParams){
					APDevice.ReferenceMode ref2 = getCurrentDevice().getReferenceMode(Board.B);
					boolean extTuneCase = ref2.isExternal();

					if(extTuneCase) {
						if((param == Cmd.VTUNE) && (extTuneVoltB != Helper.str2Double(value, -1))) {
							if(board != Board.BOTH) return false;
							board = Board.A;
						} else if((param == Cmd.VTUNE_MAX) && (15 != Helper.str2Double(value, -1))) {
							if(board != Board.BOTH) return false;
							board = Board.A;
						} else if((param == Cmd.MODE) || (param == Cmd.REF_SELECT) || (param == Cmd.FREQ) || (param == Cmd.SET_REFS) || (param == Cmd.FREQ)) {
							if(board != Board.BOTH) return false;
							board = Board.A;
						}
					}

				}
			}

			// When the security check fails, the value carried back in the Command object is sent
			// instead of the caller's value.
			APSecurityManager.Command cmd = new APSecurityManager.Command(board, param, value);
			if(!APSecurityManager.checkParameter(getCurrentDevice(), cmd)) value = cmd.value;

			boolean somethingToSend = true;
			boolean success = true;

			// The command is rebuilt because the value may have changed above; a failure here
			// returns false without dropping the connection.
			String commandStr;
			try {
				commandStr = createCommand(param, value);
			} catch (IllegalArgumentException e) {
				Log.e("Error in sendCommand(): %s (cmd:%s value:%s)" , e.getLocalizedMessage(), param.cmd, value);
				return false;
			}

			// send command to both boards
			if (board.contains(Board.A)){
				// Board A is selected only when the cache says it is not already; board B is
				// selected every time. BOTH sends select A if needed, the command, select B, the
				// command, and leaves currentBoard at 1, so the next board A command reselects A.
				// With &= one failed write fails the call, but the writes after it are still
				// tried.
				if (currentBoard != 0) { // only send board change command if it makes a difference
					success &= conn.sendCommand(createCommand(Cmd.SELECT_ANALOG_BOARD, "A"));
					currentBoard = 0;
				}
				success &= conn.sendCommand(commandStr);
			}
			if (board.contains(Board.B)) {
				success &= conn.sendCommand(createCommand(Cmd.SELECT_ANALOG_BOARD, "B"));
				currentBoard = 1;
				success &= conn.sendCommand(commandStr);
			}
			if (board == Board.NONE){
				success &= conn.sendCommand(commandStr);
			}

			// A failed write drops the connection while the permit is still held; the finally
			// block then releases it.
			if (!success){
				ConfigManager.printMessage(eStat.INVALID_SEND, Board.NONE);
				performRequestedDisconnect();
			}
			// For a direct board selection the cache follows the value: only exactly "A" records
			// 0, any other value records 1.
			if (param == Cmd.SELECT_ANALOG_BOARD) currentBoard = "A".equals(value) ? 0 : 1;

			return success;
		} finally {
			if (waitForConn) freeConnection("");
		}

	}



	/**
	 * Looks up the mode by its command text and stores it for both boards of the current device.
	 */
	private static void updateReferenceOscillatorMode(String val) {
		getCurrentDevice().setReferenceMode(APDevice.ReferenceMode.findModeWithCommand(val), Board.BOTH);
	}


	public static String sendQuery(Query param) {
		return sendQuery(param, null);
	}
	public static String sendQuery(Query param, String val, int timeoutMs) {
		return sendQuery(param, val, timeoutMs, true);
	}
	/**
	 * Returns "" when the connection cannot be taken, the link is closed or the query is invalid,
	 * so callers that parse the reply fall back to their defaults. A positive timeoutMs replaces
	 * the connection timeout for this query only and the old one is put back in the finally block;
	 * a reply is trimmed and null becomes "".
	 */
	private static String sendQuery(Query param, String val, int timeoutMs, boolean waitForConn) {

		int timeOut = 0;
		String query = null;
		String response = "";

		if (waitForConn && !waitForConnection(new String("Query: " + param))) return "";

		try {
			if(!conn.isConnected()) return "";

			if (timeoutMs > 0) {
				timeOut = conn.getTimeout();
				conn.setTimeout(timeoutMs);
			}
			try {
				query = createQuery(param, val);
			} catch (IllegalArgumentException e) {
				Log.e("Error in sendQuery(): %s (cmd:%s value:%s)" , e.getLocalizedMessage(), param, val);
				return "";
			}

			response = conn.sendQuery(query);

			response = response != null ? response.trim() : "";

			return response;

		}   finally {
			if (timeoutMs > 0) conn.setTimeout(timeOut);
			if (waitForConn) freeConnection("");
		}

	}
	public static String sendQuery(Query param, String val) {
		return sendQuery(param, val, -1);
	}

	/**
	 * Devices of the isAPPH20GFamily kind are queried on each call; a reply that does not parse is
	 * logged and, like all other devices, gets the value last recorded by createCommand for
	 * LNA_GAIN.
	 */
	public static double getCurrentGain() {

		if(getCurrentDevice().isAPPH20GFamily()) {
			try {
				String resp = sendQuery(Query.LNA_GAIN);
				return Double.parseDouble(resp);
			}catch(Exception e) {
				Log.exception(e);
			}

		}
		return currentGain;
	}
	public static int getCurrentPath() {
		return currentPath;
	}


	/**
	 * Samples the last values from the specified board, with the indicated division.
	 *
	 * @param samples number of samples to read
	 * @param div division factor
	 * @param channels the number of channels
	 * @return the raw bytes, or null on failure
	 */
	public static byte[] sampleBytes(int samples, int div, int channels) {
		// Needs the CONNECTED status as well as an open link, so it returns null while a connect
		// is still in progress. A null reply from the device drops the connection before the
		// permit is released.
		if(!waitForConnection(String.format("sampleBytes(N=%d, div=%d, ch=%d)", samples, div, channels))) return null;
		try {
			if(connectionStatus != ConnectionStatus.CONNECTED) return null;
			if(!conn.isConnected()) return null;
			byte[] outBytes = conn.sampleBytes(samples, div, channels);

			if (outBytes == null) {
				ConfigManager.printMessage(eStat.NO_REPLY, Board.NONE);
				performRequestedDisconnect();				
			}
			return outBytes;
		}finally {
			freeConnection(String.format("sampleBytes(N=%d, div=%d, ch=%d)", samples, div, channels));
		}


	}

	/**
	 * Reads the given number of time domain sample bytes from the device.
	 *
	 * @param size number of bytes to read
	 * @return the raw bytes, or null on failure
	 */
	public static byte[] sampleBytes(int size) {
		// Sends nothing: it reads size bytes that an earlier request has left waiting on the link,
		// with the same status checks and drop-on-null as the method above.
		if(!waitForConnection("waiting for time domain samples")) return null;
		try {
			if(connectionStatus != ConnectionStatus.CONNECTED) return null;
			if(!conn.isConnected()) return null;
			byte[] outBytes = conn.readBytes(size);

			if (outBytes == null) {
				ConfigManager.printMessage(eStat.NO_REPLY, Board.NONE);
				performRequestedDisconnect();				
			}
			return outBytes;
		}finally {
			freeConnection("");
		}

	}

	public static boolean isMeasurementRunning() {
		return measurementStatus;
	}


	/**
	 * Shared failure exit: marks the measurement as stopped, drops the connection and returns null
	 * so each check can end with a single return statement.
	 */
	public static ArrayList<double[][]> fail_readMemAll() {
		measurementStatus = false;

		performRequestedDisconnect();
		return null;
	}

	/**
	 * Reads the frequency noise memory of all stages of the given board. Each entry holds {{x...}, {y...}}.
	 *
	 * @param board
	 * @param set
	 * @return the measurement data, or null on failure
	 */
	public static ArrayList<double[][]> readMemAll(Board board, MeasurementSettings set) {
		// Timeout is the measurement time times 5000 ms, at least 1000: 0.1 s gives 1000 ms, 2 s
		// gives 10000 ms. After a flush, MEM_FREQ_NOISE is sent with "A" for board A and "B" for
		// any other board, without waiting because the permit is held. The reply is a little
		// endian frame: int32 header length, header (an int32 then one int32 byte count per
		// stage), int32 data length, data. A header length of zero or less leaves nParts at 0 and
		// gives an empty list.
		if(!waitForConnection("readMemAll")) return null;
		try {
		if(!conn.isConnected()) return null;

		int timeout_ms = Math.max(1000,(int)(set.getMeasurementTimeS()*5000));

		double ds = set.getDs();
		double[][] outData = null;
		int oldtimeout = conn.getTimeout();


		Log.i("readMemAll: timeout="+set.getMeasurementTimeS() +"  set="+set.N +" / "+set.div);

		
		conn.setTimeout(timeout_ms);
		flushBuffers(false);

		sendCommand(Board.NONE, Cmd.MEM_FREQ_NOISE, board == Board.A ? "A" : "B", false);

		long start = System.currentTimeMillis();

		byte[] header = conn.readBytes(4, timeout_ms);

		if (header == null) return fail_readMemAll();


		int headerLength = getIntFrom4Bytes(header, 0);
		int[] stageN = new int[1];
		int nParts = 0;
		if (headerLength > 0) {
			header = conn.readBytes(headerLength, timeout_ms);
			if (header == null) return fail_readMemAll();



			int part0Layers = getIntFrom4Bytes(header, 0);
			nParts = (headerLength - 4) / 4;
			stageN = new int[nParts];
			for (int i = 0; i < stageN.length; i++) {
				// Each byte count is halved into a 16-bit sample count; a negative count fails,
				// and a zero count reduces the number of stages read.
				stageN[i] = getIntFrom4Bytes(header, 4 + i*4) / 2;
				if (stageN[i] < 0) return fail_readMemAll();
				if(stageN[i] == 0) nParts = nParts - 1; 
			}
		}

		byte[] body = conn.readBytes(4, timeout_ms);
		if (body == null) return fail_readMemAll();

		int dataLength = getIntFrom4Bytes(body, 0);
		if (dataLength < 0) return fail_readMemAll();
		byte[] outByte = conn.readBytes(dataLength, timeout_ms);

		if (outByte == null) return fail_readMemAll();

		long requiredSamples = 0;
		for (int iStage = 0; iStage < nParts; iStage++) requiredSamples += stageN[iStage];
		// The data must hold 2 bytes for every sample of the stages read, or the read fails.
		if (requiredSamples * 2 > outByte.length) return fail_readMemAll();

		measurementMillis += System.currentTimeMillis()- start;

		APDevice dev = getCurrentDevice();
		// Samples are unsigned 16-bit little endian values scaled over the ADC range: with 0 to 2
		// V and 16 bits, fact is 2/65536, about 30.5 µV, so raw 32768 becomes 1.0 V. x is the
		// sample index times ds, and ds is scaled by Helper.p2(3) for each further stage.
		double fact = (dev.getMaxADCVolt()-dev.getMinADCVolt()) / (1 << dev.getADCBits());
		double ord = dev.getMinADCVolt();


		int add = 0;
		ArrayList<double[][]> output = new ArrayList<double[][]>();
		for(int iStage=0;iStage<nParts;iStage++) {

			outData = new double[2][stageN[iStage]];
			for (int i = 0; i < stageN[iStage]; i++) {
				int ub1 = (outByte[(add+i) * 2 + 0] & 0xFF);
				int ub2 = (outByte[(add+i) * 2 + 1] & 0xFF);
				outData[0][i] = i*ds;
				outData[1][i] = ((ub2 << 8) + ub1) * fact + ord;
			}
			ds *= Helper.p2(3);
			output.add(outData);
			add += stageN[iStage];

		}

		conn.setTimeout(oldtimeout);

		return output;
		} finally {
			freeConnection("readMemAll");
		}

	}


	/**
	 * Like fail_readMemAll, but also reports the data error in the GUI.
	 */
	private static List<Complex[]> failReadMemAll20G(){
		measurementStatus = false;
		ConfigManager.printMessage(eStat.ERR_ATE_DATA, Board.NONE);
		performRequestedDisconnect();
		return null;
	}

	/**
	 * FPGA_MEAS is sent first, taking and releasing the connection itself, before this method
	 * takes it for the whole readout. On firmware that supports it, WAIT_FOR_MEASUREMENT "0.5" is
	 * polled with an 800 ms timeout until the device reports completion; an empty reply fails and
	 * a stop request sends ABORT and returns null. Then each stage s is read with MEM_FREQ_DOMAIN
	 * s, using a timeout of the expected time plus 2000 ms, at least 1000 ms.
	 */
	public static List<Complex[]> readMemAll20G(int nStage, double expectedTimeMs, Measurement meas) {

		sendCommand(Board.NONE, Cmd.FPGA_MEAS, null);

		if(!waitForConnection("readMemAll20G")) return null;

		List<Complex[]> output; 

		try { 

			if(!conn.isConnected()) return null;
			boolean breakableFW = APVersionControl.isFirmwareNewerOrEqual(getCurrentDevice().getFWVersion(), "0.4.66b2");

			while(breakableFW) {					
				String resp = sendQuery(Query.WAIT_FOR_MEASUREMENT, "0.5", 800, false);
				if (resp == null || resp.isEmpty()) return failReadMemAll20G();
				boolean finished = Helper.parseBoolean(resp, false);
				Log.i("waiting for measurement (%s)", resp);
				if(meas.checkStopMeasurement(false)) {
					sendCommand(Board.NONE, Cmd.ABORT, null, false);
					return null;
				}
				if(finished) break;
			}
			Log.i("measurement ready.");
			int timeout_ms = Math.max(1000, (int) (expectedTimeMs + 2000));
			int oldtimeout = conn.getTimeout();
			conn.setTimeout(timeout_ms);
			flushBuffers(false);

			output = new ArrayList<Complex[]>();
			for(int s=0; s<nStage;s++) {
				long start = System.currentTimeMillis();

				sendCommand(Board.NONE, Cmd.MEM_FREQ_DOMAIN, String.format("%d",s), false);

				// The FPGA warning timer is stopped as soon as the first frame header read
				// returns, before the null check.
				byte[] header = conn.readBytes(4, timeout_ms);
				ConfigManager.stopFPGAWarningTimer();
				if (header == null) return failReadMemAll20G();

				int headerLength = getIntFrom4Bytes(header, 0);
				if (headerLength > 0)
				{
					conn.readBytes(headerLength, timeout_ms); // discard static meta data
				}

				byte[] body = conn.readBytes(4, timeout_ms);
				if (body == null) return failReadMemAll20G();
				int dataLength = getIntFrom4Bytes(body, 0);
				if (dataLength < 0) return failReadMemAll20G();
				byte[] outByte = conn.readBytes(dataLength, timeout_ms);
				if (outByte == null) return failReadMemAll20G();


				// Each value takes 8 bytes, a little endian float32 real part followed by a
				// float32 imaginary part, so 4096 data bytes give 512 complex values; any trailing
				// partial value is ignored.
				int nDat = Math.min(dataLength, outByte.length)/4/2;
				Complex[] outData = new Complex[nDat];

				for (int i = 0; i < nDat; i++) {
					int ub1 = (outByte[i * 8 + 0] & 0xFF);
					int ub2 = (outByte[i * 8 + 1] & 0xFF);
					int ub3 = (outByte[i * 8 + 2] & 0xFF);
					int ub4 = (outByte[i * 8 + 3] & 0xFF);

					int ub5 = (outByte[i * 8 + 4] & 0xFF);
					int ub6 = (outByte[i * 8 + 5] & 0xFF);
					int ub7 = (outByte[i * 8 + 6] & 0xFF);
					int ub8 = (outByte[i * 8 + 7] & 0xFF);

					float real = Float.intBitsToFloat(ub1 & 0xff | (ub2 & 0xff) << 8 | (ub3 & 0xff) << 16 | (ub4 & 0xff) << 24);
					float imag = Float.intBitsToFloat(ub5 & 0xff | (ub6 & 0xff) << 8 | (ub7 & 0xff) << 16 | (ub8 & 0xff) << 24);

					outData[i] = new Complex(real,imag);
				}
				output.add( outData );
				measurementMillis += System.currentTimeMillis()- start;
			}

			conn.setTimeout(oldtimeout);
		} finally {
			freeConnection("");
		}

		return output;

	}



	/**
	 * Unlike the other failure exits, this one keeps the connection and only reports the error.
	 */
	private static double[] ATE_fail() {
		measurementStatus = false;

		ConfigManager.printMessage(eStat.ERR_ATE_DATA, Board.NONE);
		return null;
	}

	/**
	 * This function reads multiple double values in a list for the ATE measurement.
	 *
	 * @return double[] List of values. Might contain Double.NaN for values that
	 * could not be measured correctly.
	 */
	public static double[] readBinaryFloatList() {
		// Sends nothing: it reads a reply already requested, as a definite-length block '#', one
		// digit n, n ASCII digits giving the byte count N, then N bytes. "#3128" announces 128
		// bytes, i.e. 32 little endian float32 values. Any malformed part gives ATE_fail, and
		// values at or below -1000 become NaN.
		if(!waitForConnection("getATEList")) return ATE_fail();
		try {
			double[] outData = null;
			int timeout_ms = 2000;
			byte[] header = conn.readBytes(1, timeout_ms); // read '#' data identifier
			if (header == null) return ATE_fail();
			if (((char)header[0]) != '#') return ATE_fail();
			byte[] digitCount = conn.readBytes(1, timeout_ms);
			if (digitCount == null || digitCount.length < 1) return ATE_fail();
			int ndigits = ((char)digitCount[0]) - '0'; // get amount of digits from identifier
			if (ndigits < 0 || ndigits > 9) return ATE_fail();
			byte[] Narray = conn.readBytes(ndigits, timeout_ms);
			if (Narray == null || Narray.length < ndigits) return ATE_fail();
			int N = 0;
			for (int i = 0; i < ndigits; i++) {
				if (Narray[i] < '0' || Narray[i] > '9') return ATE_fail();
				N = N*10+(Narray[i] - '0');
			}
			byte[] outByte = conn.readBytes(N, timeout_ms);
			if (outByte == null) return ATE_fail();

			int nDat = Math.min(N, outByte.length) / 4;

			outData = new double[nDat];
			for (int i = 0; i < nDat; i++) {
				int ub1 = (outByte[i * 4 + 0] & 0xFF);
				int ub2 = (outByte[i * 4 + 1] & 0xFF);
				int ub3 = (outByte[i * 4 + 2] & 0xFF);
				int ub4 = (outByte[i * 4 + 3] & 0xFF);
				float value = Float.intBitsToFloat(ub1 & 0xff | (ub2 & 0xff) << 8 | (ub3 & 0xff) << 16 | (ub4 & 0xff) << 24);
				outData[i] = value <= -1000 ? Double.NaN : value;
			}

			return outData;
		} finally {
			freeConnection("");
		}
	}


	/**
	 * This function reads out a memory content form the device. It needs the parameters of the last performed noise measurement.<br>
	 * The memory content (time-domain samples) is transferred as an equidistant array.
	 *
	 * @param board The board from which the memory content is read (A -> Chan A, otherwise Chan B)
	 * @param memI The index of the memory to read out
	 * @param set The measurement settings from the last measurement. Required for timeout/length calculation
	 * @return the memory content as {{x...}, {y...}}, or null on failure
	 */
	public static double[][] readMem(Board board, int memI, MeasurementSettings set) {
		// Timeout is 2.5 times the measurement time, at least 1000 ms: 0.2 s gives 1000 ms, 2 s
		// gives 5000 ms. The request names the board letter and memory index, so board A with memI
		// 2 sends "MEM:RAM:FNA2:READ?". Failures clear measurementStatus and drop the connection.
		int oldtimeout;
		if(!waitForConnection("readMem")) return null;
		try {
			if(!conn.isConnected()) return null;
			int timeout_ms = (int)(set.getMeasurementTimeS()*1000 * 2.5);
			double ds = set.getDs();
			double[][] outData = null;
			int minTimeoutMs = 1000;

			if (timeout_ms < minTimeoutMs) timeout_ms = minTimeoutMs;
			oldtimeout = conn.getTimeout();
			conn.setTimeout(timeout_ms);

			flushBuffers(false);

			sendCommand(Board.NONE, Cmd.MEM_FREQ_NOISE, String.format("%s%d", board == Board.A ? "A" : "B", memI), false);

			long start = System.currentTimeMillis();
			// Eight bytes are read at once: the int32 header length plus the next int32, which is
			// the data length when the header is empty. With a header, the next read takes the
			// rest of the header and the data length, so the data length always sits at offset 4 +
			// headerLength of the joined array: for headerLength 12 the array has 20 bytes and the
			// length is at 16.
			byte[] header = conn.readBytes(8, timeout_ms);

			if (header == null) {
				measurementStatus = false;
				performRequestedDisconnect();
				return null;
			}

			int headerLength = getIntFrom4Bytes(header, 0);
			if (headerLength > 0) {
				byte[] rest = conn.readBytes(headerLength, timeout_ms);
				if (rest == null || rest.length < headerLength) {
					measurementStatus = false;
					performRequestedDisconnect();
					return null;
				}
				byte[] full = new byte[header.length + headerLength];
				System.arraycopy(header, 0, full, 0, header.length);
				System.arraycopy(rest, 0, full, header.length, headerLength);
				header = full;
				@SuppressWarnings("unused")
				int part0Layers = getIntFrom4Bytes(header, 4);
				int nParts = Math.max(0, Math.min((headerLength - 8) / 4, (header.length - 8) / 4));
				int[] iSize = new int[nParts];
				for (int i = 0; i < nParts; i++)
					iSize[i] = getIntFrom4Bytes(header, 8 + i*4);
			}
			int offset = 4 + headerLength;
			// The data length counts bytes and is halved into 16-bit samples, which are then
			// scaled exactly as in readMemAll with x = index times ds.
			int dataLength = getIntFrom4Bytes(header, offset)/2;
			if (dataLength < 0) {
				measurementStatus = false;
				performRequestedDisconnect();
				return null;
			}
			byte[] outByte = conn.readBytes(2*dataLength, timeout_ms);
			if (outByte == null || outByte.length < 2*dataLength) {
				measurementStatus = false;
				performRequestedDisconnect();
				return null;
			}
			measurementMillis += System.currentTimeMillis()- start;
			APDevice dev = getCurrentDevice();
			double fact = (dev.getMaxADCVolt()-dev.getMinADCVolt()) / (1 << dev.getADCBits());
			double ord = dev.getMinADCVolt();

			outData = new double[2][dataLength];
			for (int i = 0; i < dataLength; i++) {
				int ub1 = (outByte[i * 2 + 0] & 0xFF);
				int ub2 = (outByte[i * 2 + 1] & 0xFF);
				outData[0][i] = i*ds;
				outData[1][i] = ((ub2 << 8) + ub1) * fact + ord;
			}
			conn.setTimeout(oldtimeout);
			return outData;
		} finally {
			freeConnection("");
		}
	}


	//// --------- APSIN signal generator -------

	private static boolean setAPSINCommand(String ip, String command) {
		// The socket is reused while its host address equals ip and it is connected; otherwise any
		// old one is closed and a new one opened to port 18. The command is followed by '*OPC?',
		// and reading one reply line makes the call wait until the generator has worked through
		// it. Any IOException closes the socket and returns false, so the next call reconnects.
		PrintWriter outWrite = null;
		try {
			if (apSocket == null || !apSocket.getInetAddress().getHostAddress().equals(ip) || !apSocket.isConnected()) {
				closeAPSIN();
				apSocket = new Socket(ip, 18);
			}
			outWrite = new PrintWriter(apSocket.getOutputStream(), true);
			outWrite.print(command.trim() + "\n");
			outWrite.print("*OPC?\n");
			outWrite.flush();
			BufferedReader inputReader = new BufferedReader(new InputStreamReader(apSocket.getInputStream()));

			inputReader.readLine(); // the answer is ignored, the read only waits for completion
			Log.c("setAPSIN(): '%s'", command.trim());
			return true;
		} catch (IOException e) {
			Log.e("setAPSIN(): failed (" + e.getMessage() + ")"); 
			closeAPSIN();
			return false;
		}
	}



	/**
	 * Builds one combined line: f = 1e9, pow = -10 and enable = true give "POW -10;:SOUR:FREQ
	 * 1000000000;:OUTP:STAT ON"; %.0f rounds to whole units.
	 */
	public static boolean setAPSIN(String ip, double f, double pow, boolean enable) {
		String cmd = String.format("POW %.0f", pow);
		cmd += String.format(";:SOUR:FREQ %.0f", f);
		cmd += String.format(";:OUTP:STAT %s", enable ? "ON" : "OFF");
		return setAPSINCommand(ip, cmd);
	}

	public static boolean setAPSIN_FrequencyAndPower(String ip, double f, double pow) {
		String cmd = String.format("POW %.0f", pow);
		cmd += String.format(";:SOUR:FREQ %.0f", f);
		return setAPSINCommand(ip, cmd);
	}
	public static boolean setAPSIN_Frequency(String ip, double f) {
		String cmd = String.format("SOUR:FREQ %.0f", f);
		return setAPSINCommand(ip, cmd);
	}
	public static boolean setAPSIN_Power(String ip, double pow) {
		String cmd = String.format("POW %.0f", pow);
		return setAPSINCommand(ip, cmd);
	}

	/**
	 * The field is set to null even when close fails, so the next command always opens a new
	 * socket.
	 */
	public static void closeAPSIN() {
		if (apSocket != null)
			try {
				apSocket.close();
			} catch (IOException e) {
				Log.exception(e);
			}
		apSocket = null;
	}

	/**
	 * Newer firmware takes one SELECT_PATH command naming the path, and a path other than AM, BB,
	 * PN or MUX sends nothing. Older firmware gets all four paths switched off and then the
	 * requested one switched on.
	 */
	public static void setPath(Board board, Cmd path) {
		// new commands !!
		if (APVersionControl.isFirmwareNewerOrEqual(getCurrentDevice().getFWVersion(), "0.4.13")) {
			if (path == Cmd.AM) sendCommand(board, Cmd.SELECT_PATH, "AM");
			else if(path == Cmd.BB) sendCommand(board, Cmd.SELECT_PATH, "BB");
			else if(path == Cmd.PN) sendCommand(board, Cmd.SELECT_PATH, "PN");
			else if(path == Cmd.MUX) sendCommand(board, Cmd.SELECT_PATH, "MUX");
			

		} else {
			sendCommand(board, Cmd.AM, "OFF");
			sendCommand(board, Cmd.BB, "OFF");
			sendCommand(board, Cmd.PN, "OFF");
			sendCommand(board, Cmd.MUX, "OFF");
			sendCommand(board, path, "ON");
		}


	}

	/**
	 * An unparseable reply falls back to the configured prescaler cut to an int.
	 */
	public static double getPrescaler() {
		return Helper.str2Int(ConnectionManager.sendQuery(Query.PRESCALER), (int)ConfigManager.getConfig().getPrescaler());
	}

	/**
	 * Loads the gain stages on first use after a connect; both connect paths set the cache to
	 * null.
	 */
	public static double[] getGainStages() {
		if(gainStages == null) refreshGainStages();
		return gainStages;
	}
	
	
	

	/**
	 * Little endian, the inverse of getIntFrom4Bytes: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
	 */
	public static byte[] get4ByteFromInt(int value) {
		byte[] ba = new byte[4];
		ba[0] = (byte) (value & 0xFF);
		ba[1] = (byte) ((value & 0x0000FF00) >>> 8);
		ba[2] = (byte) ((value & 0x00FF0000) >>> 16);
		ba[3] = (byte) ((value & 0xFF000000) >>> 24);
		return ba;
	}


	/**
	 * The file is read whole and every run of CR and LF becomes a single '\n', which also drops
	 * empty lines. A read error returns false; otherwise the text goes to sendCalibrationTable,
	 * which blocks measurements and merges it with the device's table.
	 */
	public static boolean sendCalibrationFile(File selFile) {
		String loadString = "";
		FileInputStream inputStream = null;

		try{
			inputStream = new FileInputStream(selFile);
			loadString = IOUtils.toString(inputStream).replaceAll("[\\r\\n]+", "\n"); // this cleans the string from windows line breaks
		} catch (IOException e) {
			try {if (inputStream != null) inputStream.close();return false; } catch (IOException e1) {	return false;}
		} finally {
			try {if (inputStream != null) inputStream.close();} catch (IOException e) {return false; } 
		}

		return sendCalibrationTable(loadString);
	}

	/**
	 * Returns the stored list itself; a list that does not hold exactly six entries is first
	 * refilled with six defaults of 0x40000.
	 */
	public static ArrayList<Integer> getBufferSizeList() {
		if (bufferSize.size() != 6) {
			bufferSize.clear();
			for (int i = 0; i < 6; i++) bufferSize.add(0x40000); 	// max buffer size
		}
		return bufferSize;
	}

	/**
	 * The whole string must be four dot-separated numbers from 0 to 255: an octet of 256, or any
	 * extra text before or after, fails. find() plus the equality test make a partial match count
	 * as no match.
	 */
	public static boolean isIP(String in) {
		if(in == null || in.equals("")) return false;
		Pattern ptn = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
		Matcher mat = ptn.matcher(in);
		if(mat.find() && mat.group().equals(in)) return true;
		return false;
	}

	/**
	 * An internal reference selects INT on its own board, an external one sends SET_REFS EXT
	 * without a board. The tune maximum is then sent with one decimal and Locale.ROOT, so 12.345
	 * becomes "12.3" with a dot whatever the default locale; for board B on an external reference
	 * it passes sendCommand's redirect rules.
	 */
	public static void enableReference(Reference ref) {
		if(!conn.isConnected()) return;
		if(ref == null) return;
		Config c = ConfigManager.getConfig();

		if(ref.hardware.isInternal()) {
			Log.i("enableReference:  Internal: now seletct internal on device and set RF ON");
			sendCommand(ref.getBoard(), Cmd.REF_SELECT, "INT"); // select internal

		} else {
			Log.i("enableReference:  External:  seletct external  ");
			sendCommand(Board.NONE, Cmd.SET_REFS, "EXT"); // select external
		}

		sendCommand(ref.getBoard(), Cmd.VTUNE_MAX, String.format(Locale.ROOT, "%.1f", ref.getReferenceTuneMax()));

		Log.i("enableReference:  ref.getReferenceTuneMax()= " + ref.getReferenceTuneMax());
	}

	/**
	 * Only an internal reference has its RF output switched off; an external one is left as is.
	 */
	public static void disableReference(Reference ref) {
		if(ref == null) return;
		if(ref.hardware.isInternal()) {
			sendCommand(ref.getBoard(), Cmd.RF, "OFF"); 
		}
	}

	/**
	 * Little endian: {0x04, 0x03, 0x02, 0x01} gives 0x01020304. A null array, a negative offset or
	 * fewer than 4 bytes from the offset give 0, and four 0xFF bytes give -1, which callers reject
	 * with their negative-length checks.
	 */
	public static int getIntFrom4Bytes(byte[] b, int offset) {
		if(b == null || b.length < (4 + offset) || offset < 0 ) return 0;
		int ret = (b[offset + 0] & 0xFF) << 0;
		ret |= (b[offset + 1] & 0xFF) << 8;
		ret |= (b[offset + 2] & 0xFF) << 16;
		ret |= (b[offset + 3] & 0xFF) << 24;

		return ret;
	}


	/**
	 * With block set, periodic measurements are blocked and the method polls every 100 ms, without
	 * limit, until the running measurement ends. Old firmware, a missing connection or a failed
	 * read return the empty table, and a missing reply also drops the connection. The reply is a
	 * frame of int32 header length, header, int32 data length and data, with 100 ms timeouts for
	 * the parts and 200 ms for the data.
	 */
	public static String getCalibrationTable(boolean block) {
		String emptyTable = ConfigManager.getEmptyCalibTable();
		// The running measurement is stopped before the connection is taken: while it still needs
		// the connection, it could not finish.
		if(block) ThreadManager.periodicMeasurementsBlocked = true;
		if(block){ 
			ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.STOP);
			while (ThreadManager.isMeasurementRunning())
				try {Thread.sleep(100);} catch (InterruptedException e) {} // Wait until finished
		}
		if(!waitForConnection("getCalibrationTable")) {
			if(block) ThreadManager.periodicMeasurementsBlocked = false;
			return emptyTable;
		}
		try{
			if(!conn.isConnected()) return emptyTable;

			if (!APVersionControl.isFirmwareNewerOrEqual(currentDevice.getFWVersion(), "0.4.8")) {

				Log.w("old FW: " + currentDevice.getFWVersion() + " -> no calibration table");
				return emptyTable; // only new FW update
			}


			sendCommand(Board.NONE, Cmd.GET_CAL_TABLE, null, false);

			// read length of global header
			int headerLength;
			byte[] header = conn.readBytes(4, 100); // HEADER_LENGTH
			if (header == null){ performRequestedDisconnect(); return emptyTable; }
			headerLength = getIntFrom4Bytes(header, 0);

			// expecting 0 array, enter anyway
			if(headerLength > 1024 || headerLength < 0) headerLength = 0; // assume device has sent bad data
			if(headerLength != 0) 	header = conn.readBytes(headerLength, 100); // skip array

			byte[] body = conn.readBytes(4, 100); // read data length
			if (body == null){ performRequestedDisconnect(); return emptyTable; }

			int dataLength = getIntFrom4Bytes(body, 0); // get length of data
			if (dataLength < 0) return emptyTable;

			try{
				// Errors thrown while reading the data, which the Error catch covers, return the
				// empty table instead of ending the thread.
				body = conn.readBytes(dataLength, 200); // get data
			}catch(Error err){return emptyTable;}

			if (body == null){ performRequestedDisconnect(); return emptyTable; }
			return new String(body);
		}finally{

			if(block) ThreadManager.periodicMeasurementsBlocked = false;

			freeConnection("getCalibrationTable");
		}
	}

	/**
	 * Returns false without flushing when the link is closed; the argument is not used.
	 */
	private static boolean flushBuffers(boolean err) {
		if (!conn.isConnected()) return false;
		conn.flushBuffer();
		return true;
	}



	/**
	 * Runs on its own thread so the GUI stays responsive: measurements are stopped, a disconnect
	 * request is queued and a chooser is shown over the LAN, USB and GPIB connections. After a
	 * choice it connects behind a progress dialog, ignoring exceptions, and reports an invalid
	 * device. Firmware that is not valid gets a warning and a switch to the NONE device; firmware
	 * that is valid but incompatible only gets a warning and stays connected. Then the online
	 * firmware check runs.
	 */
	public static void userSelectDevice(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 1. STOP ALL MEASUREMENT
				ThreadManager.stopAllMeasurements();
				ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.DISCONNECT);

				// 2. Search for devices and offer possible connection
				List<APDevice.DeviceName> filter = new ArrayList<APDevice.DeviceName>();
				filter.add(APDevice.DeviceName.APPH6000);
				filter.add(APDevice.DeviceName.APPH20G);
				filter.add(APDevice.DeviceName.APPH30G);
				filter.add(APDevice.DeviceName.APPH6040);

				ArrayList<DeviceConnection> conVect = new ArrayList<DeviceConnection>();
				conVect.add(ConnectionManager.conLAN);
				conVect.add(ConnectionManager.conUSB);
				conVect.add(ConnectionManager.conGPIB); 

				ChooseDeviceDialog dialog = new ChooseDeviceDialog(Gui.gui,conVect, filter);

				// show dialog !
				int retVal = dialog.showDeviceChooseDialog();

				if(retVal != ChooseDeviceDialog.SELECT) return;

				final APDevice chDev = dialog.getSelectedItem();
				if(chDev == null) return;

				// 3. dispose old connection and try to establish communication
				JDialog diag = APDialogFactory.showIndefiniteProgressDialog(Gui.gui,String.format("Connecting to device %s.",chDev.toString()));
				try{
					setCurrentDevice(chDev);
				} catch (Exception e) {}
				diag.setVisible(false); diag.dispose();

				// show errors
				if (!getCurrentDevice().isValid()){
					ConfigManager.printMessage(eStat.CON_FAILURE, Board.NONE);
					return;
				}

				if (!APVersionControl.isFWCompatible(getCurrentDevice().getFWVersion())){
					if(!APVersionControl.isFWValid(getCurrentDevice().getFWVersion())) {
						// show dialog if not a NamedPipe device
						if(!NamedPipe.PIPE_ACTIVE) JOptionPane.showMessageDialog(Gui.gui, String.format("Connection to device (%s) is not possible.\nThe firmware is not responsive. Restart the firmware or reboot your device and try again.\n",getCurrentDevice().getIPAddressAsString()), String.format("Connection not possible: %s",getCurrentDevice().getIPAddressAsString()), JOptionPane.WARNING_MESSAGE);
						setCurrentDevice( new APDevice(APDevice.DeviceName.NONE) ); // disconnect device again
					} else {
						// show dialog if not a NamedPipe device
						if(!NamedPipe.PIPE_ACTIVE) JOptionPane.showMessageDialog(Gui.gui, String.format("No compatible firmware detected. Firmware version %s or higher is required.\nThe firmware is not up to date. Install a newer firmware.",APVersionControl.minFWRequired), String.format("Firmware incompatible: %s",getCurrentDevice().getFWVersion()), JOptionPane.WARNING_MESSAGE);
					}
				}

				performOnlineFirmwareUpdate();
			}
		}).start();

	}


	/**
	 * Works only with an open link and an isAPPH20GFamily device. The update info is looked up by
	 * "FW,<host name>,<company short name>"; entry 3 is the version and entry 4 the URL, whose
	 * text after the last '/' names the file in the temporary folder. That file is deleted and
	 * recreated before the user is asked, and only a version newer than the device's leads to a
	 * prompt. After "yes" the file is downloaded and the callback hands it to Gui.uploadFirmware.
	 */
	public static void performOnlineFirmwareUpdate() {
		if(!isConnected()) return;


		// 1. read out available versions online
		Log.d("  FW: %s: ", String.format("FW,%s,%s", 
				getCurrentDevice().getHostName(), getCurrentDevice().getCompanyShortName()) );

		if(!getCurrentDevice().isAPPH20GFamily()) return; 

		String[] latestUpdate = APVersionControl.getLatestUpdate(
				String.format("FW,%s,%s", getCurrentDevice().getHostName(), getCurrentDevice().getCompanyShortName()));
		String newestFirmwareVersionOnline = "0.0.1";
		String newestFirmwareURLOnline = "";
		if (latestUpdate != null) {
			newestFirmwareVersionOnline = latestUpdate[3];
			newestFirmwareURLOnline = latestUpdate[4];
			Log.d("  FW: %s: %s", latestUpdate[3], latestUpdate[4]);
		}
		String filename = newestFirmwareURLOnline.substring(newestFirmwareURLOnline.lastIndexOf("/") + 1);

		File file = new File( String.format("%s/%s",OEMManager.getTemporaryFolder(), filename));
		// remove file if exists
		boolean update = false;
	
		try {
			if (file.exists()) file.delete();
			file.createNewFile();
		} catch (MalformedURLException e) {
			Log.exception(e);
		} catch (IOException e) {
			Log.exception(e);
		}

		// 2. check the version numbers

		final String version =  newestFirmwareVersionOnline;
		Log.d("current device fw: %s, online available: %s -> %s", getCurrentDevice().getFWVersion(), version,
				(!APVersionControl.isFirmwareNewerOrEqual(getCurrentDevice().getFWVersion(), version)) ? "NEWER VERSION AVAILABLE" : "NO NEWER VERSION AVAILABLE" );


		if(!APVersionControl.isFirmwareNewerOrEqual(getCurrentDevice().getFWVersion(), version)) {
			int ret = JOptionPane.showConfirmDialog(Gui.gui, 
					String.format("There is a new firmware available for the connected device (%s). Do you want to update?\n"
						+"The currently installed firmware version is %s.", version, getCurrentDevice().getFWVersion()));
			update = ret == JOptionPane.YES_OPTION;
		} 

		if(update == true) {
			// 3. download new file

			try {
				Helper.downloadFromURL(String.format("Downloading latest firmware: %s", file.getName()), new URL(newestFirmwareURLOnline), file, true, 
					new Runnable() {
					@Override
					public void run() {
						Gui.gui.uploadFirmware(file);
					}
				});
			} catch (MalformedURLException e) {
				Log.exception(e);
			}
		}
	}

	/**
	 * Publishes currentDevice to ConfigManager and resets both supplies to off. With an open link
	 * it reads the MAC, sensitivities and buffer sizes, the supply range and setpoints, low-noise
	 * and rounding flags, the prescaler threshold and each board's tune voltage, then reloads the
	 * gain stages and clears pulse flags for devices without the pulsed option. The GUI refreshes,
	 * the glass pane and the calibration upload check run in both cases.
	 */
	private static void adjustToConnectedDevice() {
		Log.i("adjustToConnectedDevice: CONNECTION VALID = " + isConnected());
		Config config = ConfigManager.getConfig();
		ConfigManager.currentDevice = currentDevice;
		currentDevice.setSupply(Board.BOTH, false, 0);
		ConfigManager.refreshGui(Config.GuiUpdate.SUPPLY);
		// the tune range of an internal source comes from the device's Reference (getReferenceTuneMin/Max)
		ConfigManager.refreshGui(Config.GuiUpdate.DEVICE);


		if (isConnected()){
			if(APVersionControl.isFirmwareNewerOrEqual(currentDevice.getFWVersion(),"0.4.20")){
				String resp = sendQuery(Query.GET_MAC);
				currentDevice.setMAC(resp.replaceAll("\"", ""));
			}

			if (currentDevice.hasInternalSource()) {
				try{
					updateSensFromDevice();

					// update buffer size only if new firmware
					if (APVersionControl.isFirmwareNewerOrEqual(getCurrentDevice().getFWVersion(), "0.4.13beta3")) {
						bufferSize.clear();
						for (int i = 0; i < 6; i++) {
							// The six sizes are queried as "A0" to "A5"; a reply that does not
							// parse, such as "", ends the loop with fewer than six entries, and
							// getBufferSizeList then replaces the partial list with defaults.
							bufferSize.add(Integer.parseInt(sendQuery(Query.BUFF_SIZE_QUERY, String.format("A%d", i))));
						}
					}
				} catch (NumberFormatException e){
				}
			}


			if(currentDevice.hasSupplyOption()) {
				double min = 0; // reset first
				double max = 5;
				double setA = 0;
				double setB = 0;
				boolean supply1Act = false;
				boolean supply2Act = false;

				if (currentDevice.isAPPH20GFamily() && APVersionControl.isFirmwareNewerOrEqual(currentDevice.getFWVersion(), "0.4.28b2")) {
					// Defaults stand in for unparseable replies: min 0, max 5, setpoints 0 and
					// supplies off; a supply counts as on only when its status parses as exactly
					// 1.
					min = Helper.parseDouble(sendQuery(Query.SUPPLY_MIN, "1"), 0);
					max = Helper.parseDouble(sendQuery(Query.SUPPLY_MAX, "1"), 5);
					setA = Helper.parseDouble(sendQuery(Query.SUPPLY_VOLT, "1"), 0);
					setB = Helper.parseDouble(sendQuery(Query.SUPPLY_VOLT, "2"), 0);
					supply1Act = Helper.parseDouble(sendQuery(Query.SUPPLY_STAT, "1"), 0) == 1;
					supply2Act = Helper.parseDouble(sendQuery(Query.SUPPLY_STAT, "2"), 0) == 1;
				}

				if (currentDevice.isAPPH20GFamily() && currentDevice.hasAnalogOrNewer(APDevice.AnalogBoard.ANALOG20G_2B)) {
					Log.e("asdf");
					updateReferenceOscillatorMode(sendQuery(Query.REF_MODE));
					Log.e("jkl\u00f6");
				}

				currentDevice.setSupplyRange(min, max);
				currentDevice.setSupply(Board.A, supply1Act, setA);
				currentDevice.setSupply(Board.B, supply2Act, setB);
				ConfigManager.refreshGui(Config.GuiUpdate.SUPPLY);
			}

			if (currentDevice.isAPPH20GFamily() && currentDevice.hasAPPHISSource()) {
				String resp = sendQuery(Query.LOW_NOISE_OPTION);
				DebugManager.setLowNoiseOption(resp.equalsIgnoreCase("1") || resp.equalsIgnoreCase("ON"));

				resp = sendQuery(Query.FREQ_ROUND);
				DebugManager.setFreqRound(resp.equalsIgnoreCase("1") || resp.equalsIgnoreCase("ON"));
				
				// The reply is multiplied by 1e6: "2000" gives 2e9, and an unparseable reply falls
				// back to 1000, giving 1e9.
				currentDevice.getAnalogBoard().setPrescalerThreshold(Helper.str2Double(sendQuery(Query.PRESCALER_THRESHOLD), 1000) *1e6);
				
			}


			// the references of both boards are held by the device (APDevice.getReference)

			sendCommand(Board.A, Cmd.SELECT_ANALOG_BOARD, "A");
			// Each VTUNE query follows a board selection, so the value belongs to that board. With
			// Board.A, the first call selects A and records 0; the second finds A already
			// selected, writes 'CONF:NOIS:BOAR B' and records 1 from its value.
			extTuneVoltA = Helper.parseDouble(sendQuery(Query.VTUNE, null), 0);
			sendCommand(Board.A, Cmd.SELECT_ANALOG_BOARD, "B");
			extTuneVoltB = Helper.parseDouble(sendQuery(Query.VTUNE, null), 0);


			ConfigManager.refreshGui(Config.GuiUpdate.REF_SELECTION);
			ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);

			ConfigManager.refreshGui(Config.GuiUpdate.MEAS_SELECTION);
			refreshGainStages();

			// set detected pulse flag first
			boolean pulsed = getCurrentDevice().hasPulsedOption();
			if(pulsed == false){
				ConfigManager.getConfig().setPulseDetected(false);
				ConfigManager.getConfig().autoDetectPulse = ConfigManager.getConfig().getSigDetConfig().plsEn = false;
			}

		} else {
			ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
		}

		// -- end if(isConnected())

		ConfigManager.refreshGui(Config.GuiUpdate.DEVICE);
		ConfigManager.refreshGui(Config.GuiUpdate.TAB_AVAILABILITY);
		ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		ConfigManager.refreshGui(Config.GuiUpdate.REF_TUNERANGE);

		ConfigManager.refreshGui(Config.GuiUpdate.OFFSET_RANGE); // update the offset range
		ConfigManager.getConfig().getOffset().offFreqMax = 100e6;
		ConfigManager.refreshGui(Config.GuiUpdate.OFFSET_RANGE); // update the offset range

		ConfigManager.refreshPanels();


		// The glass pane covers the GUI whenever no link is open.
		ConfigManager.setEnableGlassPane(!isConnected());
		ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON);

		uploadNewCalibrationTableIfNeccessary();

	}


	/**
	 * For device IDs "0200" and "0202", a matching file in the ressources folder is sent merged
	 * with the device's table; only if that succeeds is the device's table backed up, and only if
	 * both succeed is the file renamed to *_written.cal so it is not sent again on the next
	 * connect. Paths are relative to the working directory, and any exception is only logged.
	 */
	private static void uploadNewCalibrationTableIfNeccessary() {

		try {
			File file0200 = new File("ressources/0200.cal");
			File file0202 = new File("ressources/0202.cal");

			if("0200".equals(currentDevice.getDeviceID()) && file0200.exists() && sendCalibrationFile(file0200) && 
					backupCalibration(new File("ressources/0200_backup.cal"))) {
				try {
					FileUtils.moveFile(file0200, new File("ressources/0200_written.cal"));
				} catch (IOException e) {
					Log.exception(e);
				}
			}

			if("0202".equals(currentDevice.getDeviceID()) && file0202.exists() && sendCalibrationFile(file0202) && 
					backupCalibration(new File("ressources/0202_backup.cal"))) {
				try {
					FileUtils.moveFile(file0202, new File("ressources/0202_written.cal"));
				} catch (IOException e) {
					Log.exception(e);
				}
			}
		}	catch (Exception e) {
			Log.exception(e);
		}

	}


	/**
	 * Reads the device table with measurements blocked and writes it as text to the file; only a
	 * write error returns false.
	 */
	private static boolean backupCalibration(File selFile) {
		String tableToSave = getCalibrationTable(true);

		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(selFile));
			out.write(tableToSave);
		} catch (IOException e) {
			Log.exception(e);
			return false;
		}finally{
			try{if (out != null) out.close();} catch(IOException e1){}
		}
		return true;
	}


	public static void retrieveCalibrationFile(File selFile) {

		getCalibrationTable(true);

	}



	/**
	 * Blocks measurements and merges with the device's table by default.
	 */
	public static boolean sendCalibrationTable(String strTable) { 
		return sendCalibrationTable(strTable, true);
	}
	public static boolean sendCalibrationTable(String strTable, boolean block) { 
		return sendCalibrationTable(strTable, block, true);
	}
	/**
	 * The device table is read before the connection is taken, since getCalibrationTable takes it
	 * itself and a nested wait from the same thread would fail. Text failing the format check is
	 * shown in a dialog and rejected. Otherwise periodic measurements are blocked, a running one
	 * is stopped when block is set, old firmware is refused, the tables are merged if asked, and
	 * the result is written; a failed write drops the connection. ConfigManager receives the table
	 * sent, whatever the write's outcome.
	 */
	public static boolean sendCalibrationTable(String strTable, boolean block, boolean mergeWithDeviceCalibration) { 

		String deviceTable = mergeWithDeviceCalibration ? getCalibrationTable(true) : null;
		if(!waitForConnection("sendCalibrationTable")) return false;
		try{
			if(!conn.isConnected()) return false;
			if(!evaluateCalTableBeforeSend(strTable)) {
				
				JTextArea textArea = new JTextArea(strTable);
				JScrollPane scrollPane = new JScrollPane(textArea);
				textArea.setEditable(false);
				scrollPane.setPreferredSize(new Dimension(500,500));
				JPanel panel = new JPanel(new MigLayout("insets 10"));
				panel.add(new JLabel("The selected file is invalid. File content:"),"wrap");
				panel.add(scrollPane, "wrap");
				JOptionPane.showMessageDialog(Gui.gui,panel,"Invalid calibration file",JOptionPane.ERROR_MESSAGE);
				
				return false; 
			}

			ThreadManager.periodicMeasurementsBlocked = true;
			try{
				if(block){ 
					ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.STOP);
					while (ThreadManager.isMeasurementRunning())
						try {Thread.sleep(100);} catch (InterruptedException e) {} // Wait until finished
				}

				// check fw
				if (!APVersionControl.isFirmwareNewerOrEqual(currentDevice.getFWVersion(), "0.4.8")) return false;

				if(strTable == null) return false;

				if(mergeWithDeviceCalibration) {
					strTable = Calibration.getMergedCalString(deviceTable, strTable);
				}

				boolean success = writeCalibrationTableToDevice(strTable);

				if (!success){
					performRequestedDisconnect();
				}

				ConfigManager.setCalTable(strTable);

				return success;
			} finally {
				ThreadManager.periodicMeasurementsBlocked = false;
			}
		}finally{
			freeConnection("sendCalibrationTable");
		}
	}
	/**
	 * Writes the table to the device, lets the device load it and stores today as calibration date.
	 * The caller holds the connection.
	 *
	 * @return true if the table was written
	 */
	private static boolean writeCalibrationTableToDevice(String strTable) {
		// The caller must hold the connection. 'DIAG:CAL:WRIT' is followed by the table's raw
		// bytes; only if those were written is 'DIAG:CAL:LOAD' sent and '*OPC?' awaited, before
		// today's date is stored with ';' replaced by '/'. That date goes through sendCommand
		// without waiting because the permit is already held.
		byte[] dataBytes = strTable.getBytes();

		//-------------------------------------------------------------------------------------------------------------
		// WRITE
		//-------------------------------------------------------------------------------------------------------------

		conn.sendCommand("DIAG:CAL:WRIT"); // write command

		boolean success = conn.sendBytes(dataBytes); // write binary data
		Log.c("Write '%s'.getBytes() to device", strTable);

		//-------------------------------------------------------------------------------------------------------------
		// LOAD
		//-------------------------------------------------------------------------------------------------------------

		// FW tells HW that memory has to be written into table
		if (success) {
			conn.sendCommand("DIAG:CAL:LOAD");
			conn.sendQuery("*OPC?"); // wait until calibration stored
			String dateStr = Calibration.dateFormat.format(Calendar.getInstance().getTime()).replaceAll(";", "/");
			sendCommand(Board.NONE, Cmd.CAL_WRITE_DATE, dateStr, false); // store the calibration date
		}
		return success;
	}

	/**
	 * The text may only contain digits, '-', '.', ';', spaces, CR and LF; empty lines disappear in
	 * the split. It is read as groups: a marker line whose first field is an integer from 32000 to
	 * 33300, followed by lines starting with "0;" that have the same number of ';'-separated
	 * fields. "32001;1;2" followed by "0;5;6" passes, while "0;5" after that marker fails; any
	 * line not starting with "0;" begins a new group and must be a marker.
	 */
	private static boolean evaluateCalTableBeforeSend(String strTable) {
		if(strTable == null) {Log.e("table is null");return false;}
		if(strTable.isEmpty()) {Log.e("table is empty.");return false;}

		if(!strTable.matches("^[-0-9\\.; \\r\\n]+$")) {
			Log.e("table has invalid characters:\n'%s'", strTable);
			return false;
		}

		String[] lines = strTable.split("[\\r\\n]+");
		int c = 0;
		while(c < lines.length) {
			String[] num = lines[c].trim().split(";");
			int m = Helper.str2Int(num[0], -1);
			if(m < 32000 || m > 33300){
				Log.e("table has unexpected marker %d:\n'%s'", m, strTable);
				return false;
			}
			// data lines ("0;...") following a marker must have the marker's column count
			while(c+1 < lines.length && lines[c+1].startsWith("0;")) {
				c++;
				if(lines[c].split(";").length != num.length) {
					Log.e("table has wrong format at line: '%s'\n'%s'", lines[c], strTable);
					return false;
				}
			}
			c++;
		}

		return true;
	}
	/**
	 * Takes the gain stages from the current device without querying it.
	 */
	private static void refreshGainStages() {
		gainStages = getCurrentDevice().getGainStages();
	}
	/**
	 * With the connection held, the firmware file must match the device by host name and serial
	 * unless this is a debug version; a failed upload drops the connection.
	 */
	public static boolean sendFirmware(File firmware) {
		if(!waitForConnection("firmware update")) return false;
		try{
			if(!conn.isConnected()) return false;
			if(!APVersionControl.debugVersion && !isFirmwareCompatibleToCurrentDevice(firmware)) return false;
			boolean success = conn.sendFirmware(firmware);
			if (!success) performRequestedDisconnect();
			return success;
		}finally{
			freeConnection("firmware update");
		}
	}
	/**
	 * Only the first ten lines are read. In a 'package_device,' line the fields after the first,
	 * except the last, are compared with the host name ignoring case. In a 'package_sn,' line the
	 * same fields, with '-' removed, must have the serial's length and equal it character by
	 * character, where '*' matches any character: serial "12-34" becomes "1234", "12**" matches
	 * and "123" does not. Both must match; any file error returns false.
	 */
	public static boolean isFirmwareCompatibleToCurrentDevice(File firmware) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(firmware));

			String line = br.readLine();
			boolean hostnameMatch = false;
			boolean serialMatch = false;
			for(int i=0;i<10 && line != null; i++) {
				if(line.startsWith("package_device,")) {
					String[] tokens = line.trim().split(",");
					for(int k=1;k<tokens.length-1;k++) {
						Log.d("Compare hostnames: device='%s', tar='%s'", getCurrentDevice().getHostName(), tokens[k]);
						if(!getCurrentDevice().getHostName().equalsIgnoreCase(tokens[k].trim())) continue;
						hostnameMatch = true;
						break;
					}
				}
				if(line.startsWith("package_sn,")) {
					String[] tokens = line.trim().split(",");
					String deviceSerial = getCurrentDevice().getSerial().replace("-", "").trim();
					mainLoop:
						for(int k=1;k<tokens.length-1;k++) {
							String tok = tokens[k].replace("-", "").trim();
							Log.d("Compare serials: device='%s', tar='%s'", deviceSerial, tok);
							boolean notTheSameLength = tok.length() != deviceSerial.length();
							boolean notExpected = false;
							// '*' in the pattern matches any character
							for(int c=0;c<tok.length();c++) {
								if(tok.charAt(c) == '*' || (c < deviceSerial.length() && tok.charAt(c) == deviceSerial.charAt(c))) continue;
								notExpected = true;
							}
							if(notTheSameLength || notExpected) continue;
							serialMatch = true;
							break mainLoop;
						}
				}
				line = br.readLine();
			}

			Log.d("hostname check: %b               serial check: %b", hostnameMatch, serialMatch);
			return hostnameMatch && serialMatch;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {if (br != null) br.close();} catch (IOException e) {e.printStackTrace();}
		}
		return false;
	}

	/**
	 * Board B is read into ch2 and then board A into ch1, which leaves A selected on the device
	 * and in the board cache. A reply that does not parse keeps the configured value.
	 */
	public static void updateSensFromDevice() {
		Config config = ConfigManager.getConfig();
		// BOARD_B
		sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "B");
		String resp = sendQuery(Query.FM_SENS, null);
		config.getAdvMeasConfig().ch2.sensIn = Helper.parseDouble(resp.trim(), config.getAdvMeasConfig().ch2.sensIn);

		//BOARD_A
		sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "A");
		resp = sendQuery(Query.FM_SENS, null);
		config.getAdvMeasConfig().ch1.sensIn = Helper.parseDouble(resp.trim(), config.getAdvMeasConfig().ch1.sensIn);
	}
	

	/**
	 * Queries the FPGA reset counter of the device.
	 * @return the counter, or Integer.MAX_VALUE if the reply is not a number
	 */
	public static int getFPGAResetCounter() {
		int fpgaResCount = Integer.MAX_VALUE;
		try{
			fpgaResCount = Integer.parseInt(sendQuery(Query.FPGA_RESET_COUNT));
		}catch(NumberFormatException e) {
			Log.exception(e);
		}
		return fpgaResCount;
	}


	/**
	 * The device search runs on the LAN connection only.
	 */
	public static List<APDevice> searchForDevices(List<APDevice.DeviceName> filter) {
		return conLAN.searchForDevices(filter);
	}
	/**
	 * These calls go straight to the USB connection object and do not take the connection
	 * semaphore.
	 */
	public static List<String> searchForNonDorritoDevices() {
		return conUSB.searchForNonDorritoDevices();
	}
	
	/**
	 * Connects to a non-dorrito device over the USB connection.
	 */
	public static boolean connectToNonDorritoDevice(String address) {
		return conUSB.connectToNonDorritoDevice(address);
	}
	
	/**
	 * This will disconnect from our non-dorrito device.
	 */
	public static void disconnectFromNonDorritoDevice() {
		conUSB.disconnectFromNonDorritoDevice();
	}
	
	/**
	 * Writes a command directly to the non-dorrito device.
	 */
	public static void writeToNonDorritoDevice(String command) {
		conUSB.writeToNonDorritoDevice(command);
	}
	
	/**
	 * This will read whatever output the device returns.
	 */
	public static String readFromNonDorritoDevice() {
		return conUSB.readFromNonDorritoDevice();
	}
	
	/**
	 * Old firmware gives "X"; otherwise the stored date comes back with '/' turned into ';', the
	 * reverse of the conversion used when it was written.
	 */
	public static String getCalibrationWriteDateStr() {

		if(!APVersionControl.isFirmwareNewerOrEqual(getCurrentDevice().getFWVersion(), "0.4.27")) return "X";

		return sendQuery(Query.CAL_WRITE_DATE).replaceAll("/", ";");
	}
	public static void performColbyProcedure(String address) {
		((APUSBDeviceConnection)conUSB).performColbyProcedure(address);
	}
	/**
	 * Only the replies "NORM", "HIGH", "LN" and "LNPLL", ignoring case, are mapped to a mode; any
	 * other reply, a closed link or an unsupported board gives INTERNAL_STANDARD.
	 */
	public static APDevice.ReferenceMode getReferenceNoiseModeFromDevice() {
		if(isConnected() && currentDevice.isAPPH20GFamily() && currentDevice.hasAnalogOrNewer(APDevice.AnalogBoard.ANALOG20G_2B)) {
			String resp = sendQuery(Query.REF_MODE);
			if("NORM".equalsIgnoreCase(resp) || "HIGH".equalsIgnoreCase(resp) || "LN".equalsIgnoreCase(resp) || "LNPLL".equalsIgnoreCase(resp))
				return APDevice.ReferenceMode.findModeWithCommand(resp);
		}
		return APDevice.ReferenceMode.INTERNAL_STANDARD;
	}
	/**
	 * Starts LowNoiseWarmUpTask on a new named thread and returns at once.
	 */
	public static void waitForLowNoise() {
		new Thread(new LowNoiseWarmUpTask(), "ConnectionManager.waitForLownoise").start();

	}
	/**
	 * Only isAPPH20GFamily devices are asked; an unparseable reply and all other devices give
	 * false.
	 */
	public static boolean isPreampEnabled() {
		if(getCurrentDevice().isAPPH20GFamily()) {
			try{
				String resp = sendQuery(Query.PREAMP);
				return Helper.parseBoolean(resp, false);
			}catch(Exception e) {
				Log.exception(e);
			}
		}
		return false;
	}


	// ------- INSTANCE ACCESS (ConnectionHandler) ---------

	private static ConnectionManager instance;

	/**
	 * Dialog owner used when connectToDeviceFromDialogBox gets no parent.
	 */
	private Component parentComponent;
	/**
	 * Applied by connectDevice after a successful identification, so it replaces the brand set
	 * from the '*IDN?' reply.
	 */
	private OEMManager.Brand forcedBrand = null;

	private ConnectionManager() {
	}

	/**
	 * @return the single instance, created on first use
	 */
	public static synchronized ConnectionManager get() {
		if (instance == null) instance = new ConnectionManager();
		return instance;
	}

	/**
	 * @return the currently selected device (same as {@link #getCurrentDevice()})
	 */
	public static APDevice getDevice() {
		return currentDevice;
	}

	public void setParentComponent(Component component) {
		parentComponent = component;
	}

	/**
	 * The connection works alike in debug mode; ConnectionHandler.setDebugMode passes it on here.
	 */
	public void setDebugVersion(boolean enable) {
	}

	/**
	 * The brand given here replaces the one decoded from the serial of every device connected
	 * afterwards; null keeps the decoded one.
	 */
	public void setForcedBrand(OEMManager.Brand brand) {
		forcedBrand = brand;
	}

	/**
	 * Connects to the device at the given address (IP, or a USB/GPIB address string) and
	 * identifies it; the device state is read afterwards by {@link ConnectionHandler}.
	 *
	 * @return true if the device answered '*IDN?'
	 */
	public boolean connectToDevice(String address) {
		Log.i("connectToDevice(%s)", address);
		if (isConnected()) disconnect();
		if (address == null || address.isEmpty() || address.equals("0.0.0.0")) {
			currentDevice = new APDevice();
			return false;
		}
		APDevice dev = new APDevice();
		try {
			if (address.startsWith("USB")) {
				dev.setConnectionType(APDevice.ConnectionType.USB);
				dev.setUSBDevice("NONE", "", address);
			} else if (address.startsWith("GPIB")) {
				dev.setConnectionType(APDevice.ConnectionType.GPIB);
				dev.setGPIBDevice("NONE", "", address);
			} else {
				dev.setConnectionType(APDevice.ConnectionType.ETHERNET);
				dev.setDeviceFromBroadcast("", InetAddress.getByName(address));
			}
		} catch (IOException e) {
			Log.e("connectToDevice: invalid address '%s'", address);
			currentDevice = new APDevice();
			return false;
		}
		return connectDevice(dev);
	}

	/**
	 * Lets the user choose one of the devices found (or enter an address) and connects to it.
	 *
	 * @return true if a device was chosen and answered
	 */
	public boolean connectToDeviceFromDialogBox(Component parent, List<APDevice.DeviceName> filter) {
		// The dialog gets an owner frame only when the chosen component is a JFrame; otherwise it
		// has none.
		Component owner = parent != null ? parent : parentComponent;
		ArrayList<DeviceConnection> conVect = new ArrayList<DeviceConnection>();
		conVect.add(conLAN);
		conVect.add(conUSB);
		conVect.add(conGPIB);

		ChooseDeviceDialog dialog = new ChooseDeviceDialog(owner instanceof JFrame ? (JFrame) owner : null, conVect, filter);
		if (dialog.showDeviceChooseDialog() != ChooseDeviceDialog.SELECT) return false;

		APDevice chDev = dialog.getSelectedItem();
		if (chDev == null) return false;

		boolean connected = connectDevice(chDev);
		if (!connected) ConfigManager.printMessage(eStat.CON_FAILURE, Board.NONE);
		return connected;
	}

	/**
	 * Same open as setCurrentDevice but without blocking measurements or reading device settings;
	 * the finally block sets CONNECTED only when the open succeeded and the link is still up, and
	 * DISCONNECTED in every other case, exceptions included.
	 */
	private boolean connectDevice(APDevice dev) {
		connectionStatus = ConnectionStatus.CONNECTING;
		gainStages = null;
		boolean connected = false;
		try {
			connected = openDevice(dev);
			if (connected && forcedBrand != null) currentDevice.setDeviceBrand(forcedBrand);
			return connected;
		} finally {
			connectionStatus = connected && isConnected() ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED;
		}
	}

	/**
	 * Maps the cache: 0 to A, 1 to B, anything else, such as -1 after a connect, to NONE.
	 */
	public Board getCurrentBoard() {
		return currentBoard == 0 ? Board.A : (currentBoard == 1 ? Board.B : Board.NONE);
	}

	/**
	 * Records the board selected on the device; BOTH and NONE record "unknown".
	 */
	public void setBoard(Board board) {
		currentBoard = board == Board.A ? 0 : (board == Board.B ? 1 : -1);
	}

	/**
	 * Sends a command without reply; a board selection ('CONF:NOIS:BOAR x') is recorded.
	 *
	 * @return false if not connected or the sending failed
	 */
	public boolean sendCommand(SCPICommandInterface command) {
		// Takes the permit directly, without syncList and without a time limit, so it waits behind
		// static callers; a thread already holding the permit through waitForConnection must not
		// call it. A successful command of exactly two tokens whose first equals 'CONF:NOIS:BOAR',
		// ignoring case, updates the board cache: 'conf:nois:boar b' records B, and any letter but
		// A or B records unknown.
		String cmd = command.getCommand();
		if (cmd == null || !isConnected()) return false;
		semaphore.acquireUninterruptibly();
		try {
			boolean success = conn.sendCommand(cmd);
			String[] parts = cmd.trim().split("\\s+");
			if (success && parts.length == 2 && parts[0].equalsIgnoreCase(Cmd.SELECT_ANALOG_BOARD.cmd.split(" ")[0])) {
				setBoard("A".equalsIgnoreCase(parts[1]) ? Board.A : ("B".equalsIgnoreCase(parts[1]) ? Board.B : Board.NONE));
			}
			return success;
		} finally {
			semaphore.release();
		}
	}

	/**
	 * Sends a query and reads its reply: a text line for commands of ResponseType STRING, else the
	 * reply as it comes (a '#' block or a text line).
	 *
	 * @return the reply, or null if none came (the link is taken as lost)
	 */
	public Answer sendQuery(SCPICommandInterface command) {
		// Commands whose response type is not STRING go to sendRawQuery, which can read binary
		// blocks. For STRING replies a positive command timeout is used for this query only; an
		// empty reply gives null and the rest is wrapped trimmed.
		String cmd = command.getCommand();
		if (cmd == null || !isConnected()) return null;
		if (command.getResponseType() != SCPICommandInterface.ResponseType.STRING) {
			return sendRawQuery(cmd, command.getTimeout());
		}
		semaphore.acquireUninterruptibly();
		int timeoutBackup = conn.getTimeout();
		try {
			if (command.getTimeout() > 0) conn.setTimeout(command.getTimeout());
			String response = conn.sendQuery(cmd);
			if (response == null || response.isEmpty()) return null;
			return new Answer(response.trim().getBytes());
		} finally {
			if (command.getTimeout() > 0) conn.setTimeout(timeoutBackup);
			semaphore.release();
		}
	}

	/**
	 * Sends a query whose reply may be binary, e.g. a '#' block.
	 *
	 * @return the reply, or null if none came
	 */
	public Answer sendQuery(String query) {
		if (query == null || !isConnected()) return null;
		return sendRawQuery(query, -1);
	}

	/**
	 * The buffer is flushed before sending so bytes left from an earlier exchange are not taken as
	 * this reply; the reply is read with whichever timeout is now in effect.
	 */
	private Answer sendRawQuery(String query, int timeoutMs) {
		semaphore.acquireUninterruptibly();
		int timeoutBackup = conn.getTimeout();
		try {
			if (timeoutMs > 0) conn.setTimeout(timeoutMs);
			conn.flushBuffer();
			if (!conn.sendCommand(query)) return null;
			byte[] reply = readReply(conn.getTimeout());
			return reply == null ? null : new Answer(reply);
		} finally {
			if (timeoutMs > 0) conn.setTimeout(timeoutBackup);
			semaphore.release();
		}
	}

	/**
	 * Reads one reply from the connection: a block "#&lt;n&gt;&lt;len&gt;&lt;data&gt;" as a whole, or else
	 * the bytes up to the end of the line.
	 */
	private static byte[] readReply(int timeoutMs) {
		// Reads one byte to decide the reply form. A block "#15hello" reads digit count 1, length
		// "5" and then 5 bytes, and the returned array includes the "#15" prefix. Otherwise bytes
		// are read one at a time up to and including '\n'; a timeout mid-line returns what arrived
		// so far.
		byte[] first = conn.readBytes(1, timeoutMs);
		if (first == null || first.length < 1) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(first[0]);
		if (first[0] == '#') {
			byte[] digitCount = conn.readBytes(1, timeoutMs);
			if (digitCount == null || digitCount.length < 1) return null;
			out.write(digitCount[0]);
			int ndigits = digitCount[0] - '0';
			if (ndigits < 0 || ndigits > 9) return null;
			byte[] lenDigits = conn.readBytes(ndigits, timeoutMs);
			if (lenDigits == null || lenDigits.length < ndigits) return null;
			out.write(lenDigits, 0, ndigits);
			int n = Helper.str2Int(new String(lenDigits, 0, ndigits), -1);
			if (n < 0) return null;
			byte[] data = conn.readBytes(n, timeoutMs);
			if (data == null) return null;
			out.write(data, 0, Math.min(n, data.length));
			return out.toByteArray();
		}
		while (first[0] != '\n') {
			first = conn.readBytes(1, timeoutMs);
			if (first == null || first.length < 1) break;
			out.write(first[0]);
		}
		return out.toByteArray();
	}

	/**
	 * Measures and reads time domain samples ('MEAS:NOIS?').
	 *
	 * @param timeoutMs timeout for the whole transfer
	 * @return the raw sample bytes, or null on failure
	 */
	public byte[] sampleBytes(int samples, int div, int channels, int timeoutMs) {
		// The timeout is set for the whole sequence of three configuration commands and the sample
		// transfer, and restored afterwards. Those commands are built by createCommand, so invalid
		// values throw IllegalArgumentException out of this method after the permit is released: 3
		// channels, or fewer than 1 sample, do that. The results of the three sends are not
		// checked.
		if (!isConnected()) return null;
		semaphore.acquireUninterruptibly();
		int timeoutBackup = conn.getTimeout();
		try {
			conn.setTimeout(timeoutMs);
			conn.sendCommand(createCommand(Cmd.NOIS_SAMP, String.format("%d", samples)));
			conn.sendCommand(createCommand(Cmd.NOIS_DIV, String.format("%d", div)));
			conn.sendCommand(createCommand(Cmd.NOIS_CHAN, String.format("%d", channels)));
			return conn.sampleBytes(samples, div, channels);
		} finally {
			conn.setTimeout(timeoutBackup);
			semaphore.release();
		}
	}

	/**
	 * Sends a query answered by a binary frame (int32 header length, header, int32 data length,
	 * data; little endian) and returns the data.
	 *
	 * @return the data bytes, or null on failure
	 */
	public byte[] sampleBytes(SCPICommandInterface command) {
		// Reads the same little endian frame as readMemAll, after a flush; the header bytes are
		// read and discarded, and a negative data length gives null.
		String cmd = command.getCommand();
		if (cmd == null || !isConnected()) return null;
		semaphore.acquireUninterruptibly();
		int timeoutBackup = conn.getTimeout();
		try {
			if (command.getTimeout() > 0) conn.setTimeout(command.getTimeout());
			int timeoutMs = conn.getTimeout();
			conn.flushBuffer();
			if (!conn.sendCommand(cmd)) return null;
			byte[] header = conn.readBytes(4, timeoutMs);
			if (header == null) return null;
			int headerLength = getIntFrom4Bytes(header, 0);
			if (headerLength > 0 && conn.readBytes(headerLength, timeoutMs) == null) return null;
			byte[] body = conn.readBytes(4, timeoutMs);
			if (body == null) return null;
			int dataLength = getIntFrom4Bytes(body, 0);
			if (dataLength < 0) return null;
			return conn.readBytes(dataLength, timeoutMs);
		} finally {
			if (command.getTimeout() > 0) conn.setTimeout(timeoutBackup);
			semaphore.release();
		}
	}

	/**
	 * Writes the given bytes as one binary frame.
	 */
	public boolean sendBytes(byte[] data) {
		// Holds the permit for the write so the bytes cannot mix with another thread's traffic.
		if (!isConnected()) return false;
		semaphore.acquireUninterruptibly();
		try {
			return conn.sendBytes(data);
		} finally {
			semaphore.release();
		}
	}

	/**
	 * Writes the (checked) calibration table to the device and lets the device load it.
	 *
	 * @return true if the table was written
	 */
	public boolean writeCalibrationTable(String table) {
		// Takes the connection through waitForConnection; unlike sendCalibrationTable it runs no
		// format check, no merge and no measurement blocking.
		if (!waitForConnection("writeCalibrationTable")) return false;
		try {
			if (!conn.isConnected()) return false;
			return writeCalibrationTableToDevice(table);
		} finally {
			freeConnection("writeCalibrationTable");
		}
	}

	/**
	 * @return the calibration table stored on the device, or the empty table
	 */
	public String getCalibrationTable() {
		// Unlike the GUI path, it reads the table without stopping measurements first.
		return getCalibrationTable(false);
	}

	/**
	 * Holds the permit so the flush cannot discard bytes another thread is reading.
	 */
	public void flushBuffer() {
		semaphore.acquireUninterruptibly();
		try {
			flushBuffers(false);
		} finally {
			semaphore.release();
		}
	}

	public int getTimeout() {
		return conn != null ? conn.getTimeout() : 0;
	}

	public void setTimeout(int timeoutMs) {
		if (conn != null) conn.setTimeout(timeoutMs);
	}

	/**
	 * @return true if the device reported its low noise reference option as on
	 */
	public boolean isLowNoiseEnabled() {
		return ConfigManager.enableLowNoiseMode;
	}

	/**
	 * Runs the task asynchronously.
	 */
	public <T> CompletableFuture<T> sendTask(Supplier<T> task) {
		// Runs the task on CompletableFuture's default async executor; it does not take the
		// connection permit, so the task's own calls must do so.
		return CompletableFuture.supplyAsync(task);
	}

	/**
	 * Closes the connections; to be called when the program ends.
	 */
	public void shutdown() {
		// Closes the device link, which also queues a STOP, and the signal generator socket.
		if (isConnected()) disconnect();
		closeAPSIN();
	}


	/**
	 * Each template's %s is filled by createCommand through String.format; templates without %s
	 * ignore the value. Templates containing '?' are queries that sendCommand leaves out of its
	 * sync counter, and several names share the same text, e.g. READ_CAL and GET_CAL_TABLE, or
	 * SET_REFS and REF_MODE.
	 */
	public enum Cmd {
		NONE(""),
		DET_FREQ("SENS:FREQ:AUTO ON"),
		KPHI("SENS:PN:KPHI  %s"),
		DET_KPHI("SENS:PN:KPHI:DET %s"),
		DET_ASET("SENS:PN:ASET:DET %s"),
		DET_IFGAIN("SENS:PN:IFGAIN:DET %s"),
		SENS_RESET("SENS:RESET"),
		SENS_PPD("SENS:PN:PPD %s"),
		CALC_DATA("CALC:PN:TRACE:NOIS?"),
		CALC_DATA_POWER("CALC:PN:TRACE:POW?"),
		CALC_OFFSET("CALC:PN:TRACE:FREQ?"),
		CALC_SPUR_DATA("CALC:PN:TRAC:SPUR:POW?"),
		CALC_SPUR_OFFSET("CALC:PN:TRAC:SPUR:FREQ?"),
		CALC_SPOTNOISE("SENS:PN:FREQ:SPOT %s"),
		CALC_WAIT_ALL("CALC:WAIT:AVER ALL"),
		CALC_WAIT_AVER("CALC:WAIT:AVER %s"),
		CALC_WAIT_NEXT("CALC:WAIT:AVER NEXT"),
		CALC_WAIT_NEXT1000("CALC:WAIT:AVER NEXT,1000"),
		STARTOFF("SENS:PN:FREQ:START %s"),
		STOPOFF("SENS:PN:FREQ:STOP %s"),
		ATE_AVER("SENS:PN:AVER %s"),
		ATE_CORR("SENS:PN:CORR %s"),
		PN_PPD("SENS:PN:PPD %s"),
		TRIG_INIT("INIT"),
		MODE("DIAG:PN:MODE %s"),
		LOOP_R1("DIAG:PN:LOOP:R1 %s"),
		LOOP_R2("DIAG:PN:LOOP:R2 %s"),
		LOOP_R3("DIAG:PN:LOOP:R3 %s"),
		LOOP_AUTO("SENS:PN:LOB:AUTO %s"),
		LOOP_BW("SENS:PN:LOB %s"),
		LOOP_C("DIAG:PN:LOOP:C %s"),
		LNA_GAIN("CONF:NOIS:GAIN %s"),
		IN_ATT("SENS:PN:ASET %s"),
		FREQ("SENS:FREQ %s"),
		FREQ_AUTO("SOUR:FREQ:AUTO %s"),
		FREQ_EXEC("SENS:FREQ:EXEC"),
		FREQ_MEAS("SOUR:FREQ:MEAS"),
		FREQ_MEAS_CMIN("SOUR:FREQ:MEAS:CMIN %s"),
		FREQ_MEAS_TIME("SOUR:FREQ:MEAS:TIME %s"),
		PRESCALER("SOUR:FREQ:PRE %s"),
		AUTO_PRESCALER("SOUR:FREQ:PRE:AUTO %s"),
		PRESCALER_THRESHOLD("DIAG:PRET %s"),
		HIGHPASS("DIAG:AMP:COUP %s"),
		VTUNE("SOUR:TUNE:VOLT %s"),
		VTUNE_EXT("SOUR:TUNE:EXT:VOLT %s"),
		DUT_TUNE("SOUR:TUNE:DUT:VOLT %s"),
		DUT_TUNE_STAT("SOUR:TUNE:DUT:STAT %s"),
		VSUPP("SOUR:SUPP:VOLT %s"),
		VSUPP1("SOUR:SUPP1:VOLT %s"),
		VSUPP2("SOUR:SUPP2:VOLT %s"),
		SELECT_PATH("SENS:PATH %s"),
		AM("SENS:PATH:AM %s"),
		PN("SENS:PATH:PN %s"),
		BB("SENS:PATH:BB %s"),
		MUX("SENS:PATH:MUX %s"),
		INVERT_CHARGEPUMP("SOUR:TUNE:POL %s"),
		VTUNE_MIN("DIAG:VOUT:VNEG %s"),
		VTUNE_MAX("DIAG:VOUT:VPOS %s"),
		REF_SELECT("SOUR:ROSC:SOUR %s"),
		SELECT_ADFILTER("CONF:NOIS:FILT %s"),
		LFO_FREQ("SOUR:LFO:FREQ %s"),
		LFO_AMP("SOUR:LFO:AMPL %s"),
		LFO_STAT("SOUR:LFO:STAT %s"),
		LFO_SOUR("SOUR:LFO:SOUR %s"),
		SELECT_ANALOG_BOARD("CONF:NOIS:BOAR %s"),
		ENABLE_SUPP("SOUR:SUPP:STAT %s"),
		ENABLE_SUPP1("SOUR:SUPP1:STAT %s"),
		ENABLE_SUPP2("SOUR:SUPP2:STAT %s"),
		_FM_STAT("SOUR:FM:STAT %s"),
		_FM_SENS("SOUR:FM:SENS %s"),
		_FM_SOUR("SOUR:FM:SOUR %s"),
		_FM_COUP("SOUR:FM:COUP %s"),
		RF("OUTP:STAT %s"),
		ENABLE_OCXO("SOUR:ROSC:INT:STAT %s"),
		FPGA_CORR0("DIAG:PN:FD0:CORR %s"),
		FPGA_CORR1("DIAG:PN:FD1:CORR %s"),
		FPGA_CORR2("DIAG:PN:FD2:CORR %s"),
		FPGA_CORR3("DIAG:PN:FD3:CORR %s"),
		FPGA_CORR4("DIAG:PN:FD4:CORR %s"),
		FPGA_CORR5("DIAG:PN:FD5:CORR %s"),
		FPGA_CORR6("DIAG:PN:FD6:CORR %s"),
		FPGA_CORR7("DIAG:PN:FD7:CORR %s"),
		FPGA_CORR8("DIAG:PN:FD8:CORR %s"),
		FPGA_FFTSIZE0("DIAG:PN:FD0:SAMP %s"),
		FPGA_FFTSIZE1("DIAG:PN:FD1:SAMP %s"),
		FPGA_FFTSIZE2("DIAG:PN:FD2:SAMP %s"),
		FPGA_FFTSIZE3("DIAG:PN:FD3:SAMP %s"),
		FPGA_FFTSIZE4("DIAG:PN:FD4:SAMP %s"),
		FPGA_FFTSIZE5("DIAG:PN:FD5:SAMP %s"),
		FPGA_FFTSIZE6("DIAG:PN:FD6:SAMP %s"),
		FPGA_FFTSIZE7("DIAG:PN:FD7:SAMP %s"),
		FPGA_FFTSIZE8("DIAG:PN:FD8:SAMP %s"),
		FPGA_CHAN("DIAG:PN:FD:CHAN %s"),
		FPGA_STAG("DIAG:PN:FD:STAG %s"),
		FPGA_MEAS("MEAS:NOIS:FD"),
		FPGA_REF_STAT("SENS:ADC:ROSC:SOUR %s"),
		NOIS_SAMP("CONF:NOIS:SAMP %s"),
		NOIS_DIV("CONF:NOIS:DIV %s"),
		NOIS_CHAN("CONF:NOIS:CHAN %s"),
		NOIS_DEL("CONF:NOIS:DEL %s"),
		NOIS_AVG("SENS:PN:AVER:COUN %s"),
		NOIS_FIR("MEAS:NOIS:FILT %s"),
		NOIS_FIR20G("MEAS:NOIS:FILT"),
		LAN_IP("SYST:COMM:LAN:IP %s"),
		LAN_SUBNET("SYST:COMM:LAN:SUBN %s"),
		LAN_GATEWAY("SYST:COMM:LAN:GATE %s"),
		LAN_DHCP("SYST:COMM:LAN:CONF %s"),
		LAN_RESET("SYST:COMM:LAN:REST %s"),
		SET_SERIAL("DIAG:SN %s"),
		INTERNAL_SENS("DIAG:PN:VCO:SENS %s"),
		MUX_DIVIDER("DIAG:MUX:DIV %s"),
		LOCKHELPER_VOLT("DIAG:LOCK:VOLT %s"),
		MEM_FREQ_NOISE("MEM:RAM:FN%s:READ?"),
		MEM_FREQ_DOMAIN("MEM:RAM:FD%s:READ?"),
		READ_CAL("DIAG:CAL:READ?"),
		SELECT_FPGA_FILTER("DIAG:IF:PATH %s"),
		INIT_POTIS("DIAG:FIX"),
		FREQ_ROUND("SOUR:FREQ:ROUN %s"),
		SET_REFS("SENS:PN:REF %s"),
		CAL_WRITE_DATE("DIAG:CAL:DATE %s"),
		TIME_FREQ_START("CONF:FVST:FREQ:START %s"),
		TIME_FREQ_STOP("CONF:FVST:FREQ:STOP %s"),
		TIME_TIME_SPAN("CONF:FVST:TIME:SPAN %s"),
		TIME_SAMPLINGRATE("CONF:FVST:RATE %s"),
		TIME_START_MEAS("DIAG:FVST:%s"),
		DIAG_READ_TRANSIENT("DIAG:FVST:READ:%s?"),
		DIAG_START_FVST("DIAG:FVST:CAPT"),
		DIAG_FVST_SAMP_A("DIAG:FVST:SAMP:A %s"),
		DIAG_FVST_SAMP_B("DIAG:FVST:SAMP:B %s"),
		DIAG_FVST_DIV_A("DIAG:FVST:DIV:A %s"),
		DIAG_FVST_DIV_B("DIAG:FVST:DIV:B %s"),
		DIAG_FVST_CONT("DIAG:FVST:CONT %s"),
		DIAG_FVST_TRIG_SOURCE("DIAG:FVST:TRIG %s"),
		DIAG_FVST_TRIG_MODE("DIAG:FVST:MODE %s"),
		DIAG_FVST_TRIG_LEV("DIAG:FVST:LEV %s"),
		DIAG_FVST_TRIG_HYST("DIAG:FVST:HYST %s"),
		DIAG_FVST_TRIG_LEV1("DIAG:FVST:LEV:LOW %s"),
		DIAG_FVST_TRIG_LEV2("DIAG:FVST:LEV:HIGH %s"),
		DIAG_FVST_TRIG_OFFS("DIAG:FVST:OFFS %s"),
		DIAG_FVST_TRIG_OFFSA("DIAG:FVST:OFFS:A %s"),
		DIAG_FVST_TRIG_OFFSB("DIAG:FVST:OFFS:B %s"),
		MEM_TIME_DOMAIN("MEM:RAM:TD%s:READ?"),
		LOW_NOISE_OPTION("SENS:ROSC:INT:LOWN %s"),
		SETFTW("DIAG:DDS:FTW %s"),
		SPUROMIS("SENS:PN:SPUR:OMIS %s"),
		FREQDET("SENS:FREQ:DET %s"),
		ABORT("ABOR"),
		REF_MODE_OLD("SOUR:ROSC:INT:MODE %s"),
		REF_MODE("SENS:PN:REF %s"),
		PREAMP("DIAG:PN:PREA %s"),
		GET_CAL_TABLE("DIAG:CAL:READ?"),
		TRANS_DEL("DIAG:VCO:TUNE:DEL %s"),
		PULSE("SENS:PN:PULS %s"),
		ATE_VCO_POINT("SENS:VCO:VOLT:POINTS %s"),
		ATE_VCO_STAR("SENS:VCO:VOLT:STAR %s"),
		ATE_VCO_STOP("SENS:VCO:VOLT:STOP %s"),
		ATE_VCO_EN_FREQ("SENS:VCO:TEST:FREQ %s"),
		ATE_VCO_EN_ISUP("SENS:VCO:TEST:ISUP %s"),
		ATE_VCO_EN_KPUS("SENS:VCO:TEST:KPUS %s"),
		ATE_VCO_EN_KVCO("SENS:VCO:TEST:KVCO %s"),
		ATE_VCO_EN_PN("SENS:VCO:TEST:PN %s"),
		ATE_VCO_EN_POW("SENS:VCO:TEST:POW %s"),
		ATE_MODE("SENS:MODE %s"),
		ATE_VCO_WAIT("CALC:VCO:WAIT %s"),
		ATE_VCO_PN_OFFSET("SENS:VCO:TEST:PN:OFFS %s"),
		ATE_VCO_DUT_TYPE("SENS:VCO:TYPE %s"),
		ATE_VCO_QRY_VOLT("CALC:VCO:TRAC:VOLT?"),
		ATE_VCO_QRY_FREQ("CALC:VCO:TRAC:FREQ?"),
		ATE_VCO_QRY_ISUPPLY("CALC:VCO:TRAC:ISUP?"),
		ATE_VCO_QRY_KPUSH("CALC:VCO:TRAC:KPUS?"),
		ATE_VCO_QRY_KVCO("CALC:VCO:TRAC:KVCO?"),
		ATE_VCO_QRY_PN("CALC:VCO:TRAC:PN? %s"),
		ATE_VCO_QRY_POWER("CALC:VCO:TRAC:POW?"),
		ATE_PN_SPUR("SENS:PN:SPUR:OMIS %s"),
		ATE_PN_SMOOTHING("SENS:PN:SMO:STAT %s");

		/**
		 * Besides formatting, the first token of SELECT_ANALOG_BOARD's text is what
		 * sendCommand(SCPICommandInterface) compares to spot board selections.
		 */
		public String cmd;

		Cmd(String command) {
			cmd = command;
		}
	}

	/**
	 * Templates whose %s is filled by createQuery from the value passed to sendQuery: SUPPLY_STAT
	 * with "2" gives "SOUR:SUPP2:STAT?".
	 */
	public enum Query {
		NONE(""),
		ERR_ALL("SYST:ERR:ALL?"),
		CALC_PREL_AVER("CALC:PN:PREL:AVER?"),
		CALC_PREL_CORR("CALC:PN:PREL:CORR?"),
		DEVICE_STATUS("DIAG:STAT?"),
		GET_STATUS("STAT:NOIS?"),
		NOIS_VALID("MEAS:NOIS:VALID?"),
		READ_MEM_QUERY("MEM:RAM:FN%s:READ?"),
		GET_MAC("SYST:COMM:LAN:MAC?"),
		BUFF_SIZE_QUERY("MEM:RAM:FN%s:SIZE?"),
		BUFF_SAMP_QUERY("MEM:RAM:FN%s:SAMP?"),
		FM_SENS("SOUR:FM:SENS?"),
		IP("SYST:COMM:LAN:IP?"),
		SUBNET("SYST:COMM:LAN:SUBN?"),
		GATEWAY("SYST:COMM:LAN:GATE?"),
		DHCP("SYST:COMM:LAN:CONF?"),
		INTERNAL_SENS("DIAG:PN:VCO:SENS?"),
		VTUNE("DIAG:PN:VTUN?"),
		IDN("*IDN?"),
		PRESCALER("SOUR:FREQ:PRE?"),
		PRESCALER_THRESHOLD("DIAG:PRET?"),
		AUTO_PRESCALER("SOUR:FREQ:PRE:AUTO?"),
		LNA_GAIN("CONF:NOIS:GAIN?"),
		LNA_GAIN_STAGES("CONF:NOIS:GAIN:LIST?"),
		SAMPLING_RATE("CONF:NOIS:FS?"),
		FREQ("SOUR:FREQ?"),
		CALC_GETSPOTNOISE("CALC:PN:TRAC:SPOT?"),
		CALC_FREQ("CALC:FREQ?"),
		CALC_FREQ_RAW("CALC:FREQ:RAW?"),
		POW("SOUR:POW?"),
		REF_POW("SOUR:POW:REF?"),
		POW_RAW("SOUR:POW:RAW?"),
		CALC_POW("CALC:POW?"),
		FPGA_RESET_COUNT("DIAG:FPGA:RES:COUN?"),
		CAL_WRITE_DATE("DIAG:CAL:DATE?"),
		SUPPLY_CURRENT("MEAS:SUPP%s:CURR?"),
		DUT_TUNE("SOUR:TUNE:DUT:VOLT?"),
		DUT_TUNE_STAT("SOUR:TUNE:DUT:STAT?"),
		SUPPLY_VOLT("SOUR:SUPP%s:VOLT?"),
		SUPPLY_STAT("SOUR:SUPP%s:STAT?"),
		SUPPLY_MIN("SOUR:SUPP%s:VOLT? MIN"),
		SUPPLY_MAX("SOUR:SUPP%s:VOLT? MAX"),
		OPC("*OPC?"),
		TIME_SAMPLES("CONF:FVST:SAMP?"),
		LOW_NOISE_OPTION("SENS:ROSC:INT:LOWN?"),
		FREQ_ROUND("SOUR:FREQ:ROUN?"),
		FVST_STATUS_BIT("STAT:OPER:COND?"),
		MODE("DIAG:PN:MODE?"),
		REF_MODE("SOUR:ROSC:INT:MODE?"),
		LOWNOISE_READY("SOUR:ROSC:INT:MODE:READY?"),
		PD_FREQ("DIAG:PN:PD?"),
		FPGA_REF_LOCKED("SENS:ADC:ROSC:LOCK?"),
		ATE_VCO_NITER("CALC:VCO:ITER?"),
		WAIT_FOR_MEASUREMENT("DIAG:COMP? %s"),
		FPGA_FILTER("DIAG:IF:PATH?"),
		FPGA_STAGES_AVAILABLE("DIAG:PN:FD:STAG? MAX"),
		TEMP_CONT("DIAG:TEMP:CONT?"),
		PREAMP("DIAG:PN:PREA?"),
		ATE_PN_GAIN("SENS:PN:IFG?"),
		ATE_PN_LOOPBW("SENS:PN:LOB?"),
		ATE_PN_KPHI("SENS:PN:KPHI?"),
		LOOPC_LIST("DIAG:PN:LOOP:CAP:LIST?");

		public String query;

		Query(String q) {
			query = q;
		}
	}
}
