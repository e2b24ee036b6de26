package dorrito.apph.conn.connections;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.DeviceName;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.DeviceConnection;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Concrete implementation of the USB connection using the native communication library
 */
public class APUSBDeviceConnection implements DeviceConnection {

	/**
	 * loads the native USB connection library
	 */
	public APUSBDeviceConnection() {
		// Picks the 64-bit native library on a 64-bit JVM, since the JVM can only load a library
		// built for its own bitness.
		int bitness = Integer.parseInt(System.getProperty("sun.arch.data.model"));
		String libraryStr = bitness == 64 ? "ressources/usb/ap_comm_lib_64" : "ressources/usb/ap_comm_lib";
		try {
			lib = (USBInterface) Native.loadLibrary(libraryStr, USBInterface.class);
			loaded = true;
			// activate debugging if debug-version
			if (APVersionControl.debugVersion)
				lib.ap_usb_startdebug("C:\\usbdebug\\test.txt\0".getBytes());
		} catch (UnsatisfiedLinkError e) {
			// A load failure is logged and leaves loaded false; every method checks loaded before
			// touching lib.
			Log.exception(e);
		} catch (java.lang.Error e) {
			Log.exception(e);
		}
		if (loaded)
			Log.c("%s.dll loaded.", libraryStr);
		else
			Log.e("Unable to load %s.dll.", libraryStr);
	}

	private USBInterface lib = null;
	public boolean loaded = false;

	private int linkID = -1;
	private APDevice currentDevice = null;

	private boolean verifiedConnection = false;
	private int currentTimeout = 2000;

	/**
	 * VISA status codes; success values have the top bit clear, error codes set it, so errors are
	 * negative as int.
	 */
	private static final int VI_SUCCESS = (int) Long.parseLong("00000000", 16);
	private static final int VI_SUCCESS_MAX_CNT = (int) Long.parseLong("3FFF0006", 16);
	private static final int VI_ERROR_SYSTEM_ERROR = (int) Long.parseLong("BFFF0000", 16);
	private static final int VI_ERROR_TMO = (int) Long.parseLong("BFFF0015", 16);
	private static final int VI_ERROR_CONN_LOST = (int) Long.parseLong("BFFF00A6", 16);
	private static final int VI_ERROR_FILE_ACCESS = (int) Long.parseLong("BFFF00A1", 16);


	private static final int VI_INTERFACE_SELECTION = (int) Long.parseLong("00000010", 16);

	public String retToString(int ret) {

		if (ret == VI_SUCCESS)
			return "VI_SUCCESS";
		else if (ret == VI_SUCCESS_MAX_CNT)
			return "VI_SUCCESS_MAX_CNT";
		else if (ret == VI_ERROR_CONN_LOST)
			return "VI_ERROR_CONN_LOST";
		else if (ret == VI_ERROR_FILE_ACCESS)
			return "VI_ERROR_FILE_ACCESS";
		else if (ret == VI_ERROR_SYSTEM_ERROR)
			return "VI_ERROR_SYSTEM_ERROR";
		else if (ret == VI_ERROR_TMO)
			return "VI_ERROR_TMO";
		else
			return "UNKNOWN";
	}

	@Override
	public boolean connect() {
		// check if correctly loaded and USB address is known
		if (loaded && currentDevice != null && currentDevice.getUSBAdress() != null) {
			// try to open connection
			final int[] returnID = new int[1];
			long t = System.currentTimeMillis();
			// Opening is retried for up to 2 s of wall time; if it never succeeds, linkID keeps
			// the last value returned and verifyConnection decides the result.
			while (System.currentTimeMillis() - t < 2000) {
				final int res = lib.ap_comm_open(currentDevice.getUSBAdress().getBytes(), 2000, returnID);
				linkID = returnID[0];
				Log.i("> ap_usb_open('%s' -> linkID=%d) > %s", currentDevice.getUSBAdress(), linkID, retToString(res));
				Log.c("> ap_usb_open('%s' -> linkID=%d) > %s", currentDevice.getUSBAdress(), linkID, retToString(res));
				if (res == VI_SUCCESS)
					break;
				else Log.e("retry");
			}
			// Sets the link timeout after opening because setTimeout ignores calls while no
			// positive linkID exists.
			setTimeout(2000);
			return verifyConnection();
		}
		return false;
	}

	/**
	 * checks the connection by sending "*IDN?" to the device
	 */
	private boolean verifyConnection() {
		// when no connection established, return false
		if (linkID == -1)
			return false;

		final long t1 = System.currentTimeMillis();
		final String resp1 = sendQuery("*IDN?");
		// when timeout occurred, return false
		if (resp1 == null || resp1.isEmpty() || (System.currentTimeMillis() - t1) / 1e3 > 0.7) {
			return false;
		} else {
			// send connection success message to GUI
			ConfigManager.printMessage(eStat.START_CONNECTION, Board.NONE);

			// start self test
			if (currentDevice.isAPPH20GFamily() && APVersionControl.isFirmwareNewerOrEqual(currentDevice.getFWVersion(), "0.4.25")) {
				// Absolute value of the self-test result; an unparseable reply defaults to 1.0 and
				// so reports an error code of 1.
				int test = (int) Math.abs(Helper.parseDouble(sendQuery("*TST?"), 1.0));
				if (test != 0) {
					Log.e("verifying connection: '*TST?' -> %d", test);
					ConfigManager.printMessage(eStat.DEVICE_TEST_ERROR, Board.NONE, test);
				} else
					ConfigManager.printMessage(eStat.DEVICE_TEST_SUCCESS, Board.NONE);
			}

			// isConnected only reports true once this flag is set, so an open link that failed the
			// identity check still counts as disconnected.
			verifiedConnection = true;
			return true;
		}
	}

	private int nAPLinkID = -1;

	@Override
	public boolean connectToNonDorritoDevice(String address) {
		if (!loaded)
			return false;
		final int[] returnID = new int[1];
		final int res = lib.ap_comm_open(address.getBytes(), 2000, returnID);
		nAPLinkID = returnID[0];
		Log.c("> ap_comm_open('%s' -> linkID=%d) > %s", address, nAPLinkID, retToString(res));
		setTimeout(2000);
		return res == VI_SUCCESS;
	}

	@Override
	public void disconnectFromNonDorritoDevice() {
		// Ids of zero or below mean no open link, so close is skipped.
		if (!loaded || nAPLinkID <= 0)
			return;
		final int res = lib.ap_comm_close(nAPLinkID);
		Log.c("> ap_comm_close(nAP) > %s", retToString(res));
		nAPLinkID = -1;
	}

	@Override
	public void writeToNonDorritoDevice(String cmd) {
		if (!loaded || nAPLinkID <= 0)
			return;
		final int[] retCount = new int[1];
		// Commands end in exactly one newline; any surrounding whitespace in the caller's text is
		// removed first.
		cmd = cmd.trim() + "\n";
		final int res = lib.ap_comm_puts(nAPLinkID, cmd.getBytes(), cmd.getBytes().length, retCount);
		Log.c("> ap_comm_puts('%s') > %s", cmd.trim(), retToString(res));
	}

	@Override
	public String readFromNonDorritoDevice() {
		final int[] retCount = new int[1];
		byte[] buf = new byte[256];

		lib.ap_comm_setTmoMs(nAPLinkID, 2000);
		final int res = lib.ap_comm_gets(nAPLinkID, buf, buf.length, retCount);
		Log.c("> ap_comm_gets(%d) > %s", buf.length, retToString(res));
		String result = new String(buf).replaceAll("\\r|\\n", "[newline]");
		Log.c("> READ FROM QUERY:  %d bytes: extract{'%s'...}", retCount[0], result.substring(0, Math.min(50, result.length())));
		// Trimmed from the whole 256-byte buffer rather than cut at retCount, so trailing zero
		// bytes stay unless trim drops them.
		return new String(buf).trim();
	}

	public void performColbyProcedure(String address) {
		final int[] returnID = new int[1];
		int res = lib.ap_comm_open(address.getBytes(), 2000, returnID);
		nAPLinkID = returnID[0];
		Log.c("> ap_comm_open('%s' -> linkID=%d) > %s", address, nAPLinkID, retToString(res));
		// A non-positive id means the open failed, and no further command is sent.
		if (nAPLinkID <= 0)
			return;

		final int[] retCount = new int[1];

		// send command "DEL {n} ps\n" for n = 0,100,...,5000 in picoseconds
		for (int n = 0; n <= 5000; n = n + 100) {
			String cmd = String.format("DEL %d ps\n", n);
			final int res1 = lib.ap_comm_puts(nAPLinkID, cmd.getBytes(), cmd.getBytes().length, retCount);
			Log.c("> ap_comm_puts('%s') > %s", cmd.trim(), retToString(res1));
		}

		// send command "DEL?\n"
		String cmd = "DEL?\n";
		final int res2 = lib.ap_comm_puts(nAPLinkID, cmd.getBytes(), cmd.getBytes().length, retCount);
		Log.c("> ap_comm_puts('%s') > %s", cmd.trim(), retToString(res2));

		// wait 1 second
		ThreadManager.sleepMs(1000);

		// read result
		byte[] buf = new byte[256];
		final int res3 = lib.ap_comm_gets(nAPLinkID, buf, buf.length, retCount);
		Log.c("> ap_comm_gets(%d) > %s", buf.length, retToString(res3));
		String result = new String(buf).replaceAll("\\r|\\n", "[newline]");
		Log.c("> READ FROM QUERY:  %d bytes: extract{'%s'...}", retCount[0], result.substring(0, Math.min(50, result.length())));

		res = lib.ap_comm_close(nAPLinkID);
		Log.c("> ap_comm_close(nAP) > %s", retToString(res));
		nAPLinkID = -1;
	}

	@Override
	public void disconnect() {
		verifiedConnection = false;
		if (!loaded)
			return;

		// Close is called even when linkID is already -1; linkID is reset to -1 afterwards in
		// every case.
		final int res = lib.ap_comm_close(linkID);
		Log.c("> ap_usb_close() > %s", retToString(res));
		linkID = -1;
	}

	@Override
	public boolean isConnected() {
		// Needs both a verified identity check and a positive link id.
		if (verifiedConnection && linkID > 0)
			return true;
		else
			return false;
	}

	@Override
	public boolean sendCommand(String cmd) {
		if (!loaded || linkID <= 0)
			return false;
		final int[] retCount = new int[1];
		cmd = cmd.trim() + "\n";

		final int res = lib.ap_comm_puts(linkID, cmd.getBytes(), cmd.getBytes().length, retCount);

		// Any write error is treated as a lost link: it disconnects, resets the current device and
		// stops measurements.
		if (res != VI_SUCCESS && res != VI_SUCCESS_MAX_CNT) {
			// disconnect at error
			disconnect();
			Log.e("Write to USB device [%s]: %s > %s", (ConnectionManager.currentBoard == 0) ? "A" : "B", cmd.trim(), retToString(res));
			// reset the device to empty and set status to disconnect
			ConnectionManager.setCurrentDevice(new APDevice());
			// stop running measurements because the connection is closed
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			return false;
		}
		Log.c("Write to USB device [%s]: %s", (ConnectionManager.currentBoard == 0) ? "A" : "B", cmd.trim());
		return true;
	}

	@Override
	public String sendQuery(final String query) {
		int maxiter = 3;

		if (!loaded || linkID <= 0)
			return null;
		int res = -100;
		long t = System.currentTimeMillis();
		byte[] buf = new byte[256];
		int[] retCount = new int[1];
		int count = 0;

		int prevTimeout = currentTimeout;
		try {
			flushBuffer();

			// A failed puts or gets is logged and retried, and both count toward maxiter.
			while (res != VI_SUCCESS) {
				count++;
				final String cmd = query.trim() + "\n";
				res = lib.ap_comm_puts(linkID, cmd.getBytes(), cmd.getBytes().length, retCount);
				if (res == VI_SUCCESS)
					res = lib.ap_comm_gets(linkID, buf, buf.length, retCount);
				// VI_SUCCESS_MAX_CNT means the reply filled the buffer and may be cut off; it ends
				// the loop just like VI_SUCCESS.
				if (res == VI_SUCCESS || res == VI_SUCCESS_MAX_CNT) {
					final String result = new String(buf).replaceAll("\\r|\\n", "[newline]");
					Log.c("Query to USB device [%s]: %s -> '%s' (%.0f ms)", (ConnectionManager.currentBoard == 0) ? "A" : "B", cmd.trim(), result.substring(0, Math.min(50, result.length())), (System.currentTimeMillis() - t) * 1.);
					break;
				} else {
					Log.e("Query to USB device [%s]: %s > %s (%.0f ms)", (ConnectionManager.currentBoard == 0) ? "A" : "B", cmd.trim(), retToString(res), (System.currentTimeMillis() - t) * 1.);
					if (count >= maxiter) {
						// stop running measurements because the connection is closed
						ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);

						// reset the device to empty and set status to disconnect
						ConnectionManager.setCurrentDevice(new APDevice());

						return null;
					}
					continue;
				}
			}
			// Only the retCount[0] bytes reported by the last gets are kept, so stale bytes left
			// in the 256-byte buffer by an earlier longer reply are cut off before trimming.
			return new String(buf).substring(0, retCount[0]).trim();
		} finally {
			// Restores the timeout that was active on entry, whatever path returns, so callers
			// that raised the timeout keep it after the query.
			setTimeout(prevTimeout);
		}
	}

	@Override
	public byte[] sampleBytes(final int n, final int div, final int ch) {

		if (!loaded || linkID <= 0) {
			return null;
		}

		final int[] ret = new int[1];
		final int headerLength, dataLength;
		final int bytesToRead;
		final byte[] header;

		final double baseSamplingRate = ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		double ds = div / baseSamplingRate;
		// Two channels at divider 1 take twice as long per sample, so the estimated sampling time
		// is doubled.
		if (ch == 2 && div == 1)
			ds = ds * 2.0;
		// Read timeout in seconds grows with the expected sampling time: 2 s of slack plus 1.5
		// times n samples at ds seconds each. With n=1000 and ds=0.001 this gives 2 + 1.5 = 3.5 s,
		// set as 3500 ms.
		final double timeout = 2.0 + 1.5 * n * ds;

		// getTimeout always reports 2000, so the timeout restored afterwards is 2000 ms regardless
		// of what was set before.
		final int oldtimeout = getTimeout();
		try {
			setTimeout((int) (timeout * 1000));
			sendCommand("MEAS:NOIS?");
			// Two bytes per sample per channel; n=1000 on 2 channels expects 4000 data bytes.
			bytesToRead = 2 * n * ch;

			// The reply starts with an 8-byte frame: a 4-byte header length that must be 0, then a
			// 4-byte data length. This matches the layout sendBytes writes.
			header = receiveBytes(8, ret);

			if (header == null || ret[0] != 8) {
				Log.e("  read %d bytes (8 requested)", ret[0]);
				return null;
			}
			// check if header length is zero:
			headerLength = getIntFrom4Bytes(header, 0);
			if (headerLength != 0) {
				Log.e("  header: %d bytes != 0", headerLength);
				return null;
			}
			dataLength = getIntFrom4Bytes(header, 4);
			// check if data would be sufficient
			if (dataLength < bytesToRead) {
				Log.e("  data: %d bytes (%d requested) -> not enough", dataLength, bytesToRead);
				return null;
			}

			// The caller's sampling timeout has already been set on the link, and the finally
			// block restores the previous one afterwards.
			return readBytes(bytesToRead, 2000);
		} finally {
			setTimeout(oldtimeout);
		}
	}

	private byte[] receiveBytes(final int n, final int[] sampledN) {
		int res;
		final byte[] buf = new byte[n];
		final int[] retCount = new int[1];

		res = lib.ap_comm_read(linkID, buf, buf.length, retCount);

		Log.c("> ap_usb_read(%d) > %s", buf.length, retToString(res));

		// One retry is made before the read counts as failed; a second failure stops measurements
		// and returns null.
		if (res != VI_SUCCESS && res != VI_SUCCESS_MAX_CNT) {
			Log.i("Trying again after no data received");
			
			// try again
			res = lib.ap_comm_read(linkID, buf, buf.length, retCount);
			Log.i("now ap_usb_read(%d) > %s", buf.length, retToString(res));
		}
		
		if (res != VI_SUCCESS && res != VI_SUCCESS_MAX_CNT) {
			ConfigManager.printMessage(eStat.USB_INVALID_DATA, Board.NONE);
			Log.e("> ap_usb_read(%d) > %s", buf.length, retToString(res));
			Log.printStackTrace();

			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			return null;
		}

		// The byte count is only written back on success, so on null the caller's previous value
		// stays.
		sampledN[0] = retCount[0];

		return buf;
	}

	@Override
	public byte[] readBytes(final int bytesToRead, final int timeout) {

		// wait for results
		int bytesRead = 0; // total number of bytes read
		final int[] ret = new int[1];
		final byte[] output = new byte[bytesToRead];
		final long start = System.currentTimeMillis();
		while (bytesRead < bytesToRead) {

			// check if we are still connected and leave the loop if not
			if (!isConnected())
				return null;

			// Each read asks for the full bytesToRead, not only the remainder; any surplus is
			// discarded by the clamp below.
			final byte[] readBytes = receiveBytes(bytesToRead, ret);
			if (readBytes != null) {
				// Clamped to the bytes still missing, so a read that returns more than needed
				// cannot write past the end of output.
				final int nSamp = Math.min(ret[0], bytesToRead - bytesRead);
				for (int i = 0; i < nSamp; i++)
					output[bytesRead + i] = readBytes[i];
				bytesRead += nSamp;
			} else if (start + timeout > System.currentTimeMillis()) {
				continue;
			} else
				return null;
		}
		return output;
	}

	@Override
	public boolean sendFirmware(File fwFile) {
		if (!loaded || linkID <= 0)
			return false;

		if (fwFile == null)
			return false;
		try {
			sendCommand("DIAG:FW:DATA");

			FileInputStream fin = new FileInputStream(fwFile);
			// The whole file is held in memory; its length is cast to int, so the size must fit in
			// an int.
			byte[] dataBytes = new byte[(int) fwFile.length()];
			fin.read(dataBytes);
			fin.close();

			if (!sendBytes(dataBytes))
				return false;

			// The update command follows the data, and the link is then closed because the device
			// applies the new firmware.
			sendCommand("DIAG:FW:UPD");
			disconnect();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void setConnectionParameter(APDevice dev) {
		currentDevice = dev;
	}

	/**
	 * searches for available USB devices using the library
	 * 
	 * @return list of {@link APDevice}
	 */
	@Override
	public List<APDevice> searchForDevices(List<DeviceName> filter) {
		if (!loaded)
			return new ArrayList<APDevice>();

		int res;
		int timeout = 2000;
		final int bufferLength = 1024;
		final byte[] devices = new byte[bufferLength];
		final int[] retCount = new int[1];
		// VI_INTERFACE_SELECTION has bit 4 set, which selects the Other interfaces in the flag
		// layout documented on ap_comm_find.
		res = lib.ap_comm_find(devices, timeout, bufferLength, retCount, VI_INTERFACE_SELECTION);

		if (res != VI_SUCCESS && res != VI_SUCCESS_MAX_CNT) {
			ConnectionManager.setCurrentDevice(new APDevice());

			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			return new ArrayList<APDevice>();
		}
		// Entries separated by ';' are parsed; the trailing ';' gives an empty entry that is
		// skipped without logging.
		List<APDevice> list = extractAdressesFromDeviceBuffer(new String(devices).trim(), filter);
		Log.c("USB search: %s", Arrays.toString(list.toArray()));
		return list;
	}

	@Override
	public List<String> searchForNonDorritoDevices() {
		// if there is no library loaded, just skip this
		if (!loaded)
			return new ArrayList<String>();

		int res;
		int timeout = 2000;
		final int bufferLength = 1024;
		final byte[] devices = new byte[bufferLength];
		final int[] retCount = new int[1];
		res = lib.ap_comm_find(devices, timeout, bufferLength, retCount, VI_INTERFACE_SELECTION);

		Log.d("NonDorrito Search: %s", new String(devices).trim());

		if (res != VI_SUCCESS && res != VI_SUCCESS_MAX_CNT) {
			return new ArrayList<String>();
		} else {
			// Returns the raw address strings without filtering, including an empty last entry
			// when the buffer ends with ';'.
			List<String> list = Arrays.asList(new String(devices).trim().split(";"));
			return list;

		}
	}

	/**
	 * extract the device addresses from the device buffer
	 * 
	 * @param deviceBuffer
	 *            , the devices as returned by the USB library
	 * @return the map connecting the {@link APDevice}
	 */
	private List<APDevice> extractAdressesFromDeviceBuffer(String deviceBuffer, List<DeviceName> filter) {
		List<APDevice> deviceMap = new ArrayList<APDevice>();

		// devices are separated by ';'
		String[] devices = deviceBuffer.split(";");

		for (String devStr : devices) {
			// check if the device string is fitting the form, for example: 'Device:123-1234-12345:USB0ABSDSD'
			Matcher deviceMatcher = Pattern.compile("^[0-9a-zA-Z ]+:[0-9-]+:.+$").matcher(devStr);
			if (deviceMatcher.matches()) {
				// split it by ':' to extract hostname, serial and address
				String[] splitString = devStr.split(":", 3);
				String hostname = splitString[0];
				String serial = splitString[1];
				String address = splitString[2];

				APDevice device = new APDevice();

				// Entries that match but do not use a USB address are logged and dropped.
				if (!address.startsWith("USB")) {
					Log.c("nousb: %s", devStr);
				} else {
					device.setUSBDevice(hostname, serial, address);
					// Only devices whose name is in filter are returned; an empty filter returns
					// nothing.
					if (filter.contains(device.getEDeviceName()))
						deviceMap.add(device);
				}

			} else if (!devStr.trim().isEmpty()) {
				Log.c("na   : %s", devStr);
			}
		}
		return deviceMap;
	}

	@Override
	public void flushBuffer() {
	}

	@Override
	public void clearDevice() {
		final int res = lib.ap_comm_clear(linkID);
		Log.c("> ap_comm_clear() > %s", retToString(res));
	}

	@Override
	public void setTimeout(final int ms) {
		if (!loaded || linkID <= 0)
			return; // ignore if no connection

		final int res = lib.ap_comm_setTmoMs(linkID, ms);
		Log.c("> ap_usb_settmo(%d) > %s", ms, retToString(res));

		// On failure currentTimeout keeps its old value and measurements are stopped.
		if (res != VI_SUCCESS && res != VI_SUCCESS_MAX_CNT) {
			ConnectionManager.setCurrentDevice(new APDevice());

			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			Log.e("Timeout set FAILED");
		} else {
			currentTimeout = ms;
		}
	}

	@Override
	public int getTimeout() {
		return 2000;
	}

	/**
	 * converts the four given {@link Byte} of a {@link Byte} array from a given offset to an integer
	 * 
	 * @param b
	 * @param offset
	 * @return the extracted {@link Integer}
	 */
	public static int getIntFrom4Bytes(byte[] b, int offset) {
		// safety check
		if (b == null || b.length < (4 + offset) || offset < 0)
			return 0;

		int ret = 0;
		ret += (b[offset + 0] & 0xFF) << 0;
		// Assembles a little-endian int, lowest byte first; bytes {0x10,0x00,0x00,0x00} give 16.
		// Each byte is masked with 0xFF so a negative signed byte adds 0..255 instead of
		// sign-extending into the upper bits.
		ret += (b[offset + 1] & 0xFF) << 8;
		ret += (b[offset + 2] & 0xFF) << 16;
		ret += (b[offset + 3] & 0xFF) << 24;

		return ret;
	}

	@Override
	public boolean isValid() {
		String usbaddress = currentDevice.getUSBAdress();
		if (usbaddress == null || usbaddress.isEmpty())
			return false;
		return true;
	}

	@Override
	public boolean sendBytes(byte[] dataBytes) {
		if (!loaded || linkID <= 0)
			return false;

		// the ap_comm_write function has to be called with 4 parts:
		// (1) the length of the header (4 bytes)
		// (2) the header itself
		// (3) the number of the data (4 bytes)
		// (4) the data itself

		// for all of them, you have to call separately the ap_comm_write function

		byte[] headerLengthBytes = Helper.get4ByteFromInt(0); // there is no header, so the length is 0
		// Each of the four parts is written with its own write call, in this order: header length
		// 0, empty header, data length, data.
		byte[] headerBytes = new byte[] {}; // no header, so the byte array is empty
		byte[] dataLengthBytes = Helper.get4ByteFromInt(dataBytes.length); // length is the number of bytes of the data

		final int[] retCount = new int[1]; // used to check how many bytes was send to the device
		// send them in order length_header, header, length_data, data
		int res = lib.ap_comm_write(linkID, headerLengthBytes, headerLengthBytes.length, retCount);
		res = lib.ap_comm_write(linkID, headerBytes, headerBytes.length, retCount);
		res = lib.ap_comm_write(linkID, dataLengthBytes, dataLengthBytes.length, retCount);
		res = lib.ap_comm_write(linkID, dataBytes, dataBytes.length, retCount);

		// use last response entry to check for errors
		Log.c("> ap_usb_write(header + dataBytes[%d]) > %s", dataBytes.length, retToString(res));
		// Only the result of the final data write is checked; errors in the three earlier writes
		// are overwritten.
		if (res != VI_SUCCESS && res != VI_SUCCESS_MAX_CNT) {
			return false;
		} else {
			return true;
		}
	}

	public interface USBInterface extends Library {
		/**
		 * Returns a list of accessible VISA devices connected to the PC USB, TCP/IP,
		 * GPIB, LXI, or serial interfaces. (visa-api: viFindRsrc+viFindNext+viGetAttribute)*
		 * 
		 * @param buffer
		 *            ptr to a buffer where to store the VISA resource string list separated
		 *            by ';' as in: USB1::2391::1031::MY00000000::RAW;USB1::1155::30016::OG000000000000::RAW;TCPIP0::127.0.0.1::inst0;GPIB::20;
		 * @param timeout_ms
		 *            set a timeout for the find. Note: USB interface restricted to ~2 seconds.
		 *            Timeout is compared to an execution time returned by viGetAttribute().
		 *            A value of 5 sec timeout corresponds to +-4 sec elapsed time.
		 * @param buffer_length
		 *            max output buffer length
		 * @param ret_count
		 *            pointer to an int returning the actually stored string length in characters
		 * @param interface_selection
		 *            flag to select which interfaces are searched: bit0=GPIB, bit1=TCPIP, bit2=USB, bit3=LXI, bit4=Other
		 * @return VISA return code
		 */
		int ap_comm_find(byte[] buffer, int timeout_ms, int buffer_length, int[] ret_count, int interface_selection);

		/**
		 * 
		 * Opens a connection to a USB, TCP/IP, GPIB, LXI, or serial interface instrument and
		 * returns a linkID for the connection. (visa-api: viOpen)*
		 * 
		 * @param address
		 *            ptr to a string containing the full or logical (alias) VISA Resource Name (e.g. myinst1 or USB1::0x2391::0x1031::MY00000000::RAW
		 * @param timeout_ms
		 *            Timeout in ms (Note: USB interface timeout is restricted to 5 seconds)
		 * @param link_id
		 *            pointer to an int returning the link_id in case of success. set to -1 in case of error.
		 * @return VISA return code
		 */
		int ap_comm_open(byte[] address, int timeout_ms, int[] link_id);

		/**
		 * 
		 * Closes the connection to the linkID.
		 * 
		 * @param link_id
		 *            the link id to close
		 * @return VISA return code
		 */
		int ap_comm_close(int link_id);

		/**
		 * 
		 * Writes a SCPI query or command on the connection specified by linkID.
		 * 
		 * @param link_id
		 *            the link id to write to
		 * @param data
		 *            ptr to the outgoing string
		 * @param length
		 *            number of bytes to write
		 * @param ret_length
		 *            pointer to an int returning the actually written length in characters
		 * @return a VISA return code
		 */
		int ap_comm_puts(int link_id, byte[] data, int length, int[] ret_length);

		/**
		 * 
		 * Reads the response to a SCPI query on the connection specified by linkID. Waits for the first response to be received until timeout occurs.
		 * 
		 * @param link_id
		 *            the link id to get the answer to the query from
		 * @param data
		 *            ptr to a buffer where the response will be stored
		 * @param length
		 *            max length of the buffer
		 * @param ret_length
		 *            pointer to an int returning the actually stored response length in characters
		 * @return a VISA return code
		 */
		int ap_comm_gets(int link_id, byte[] data, int length, int[] ret_length);

		/**
		 * 
		 * Write binary data (not SCPI) to the connection specified by link_id
		 * 
		 * @param link_id
		 *            id of the link on which the query is
		 * @param data
		 *            ptr to outgoing binary data
		 * @param length
		 *            number of bytes to write. Set to strlen when casting string to char* (e.g. ap_comm_write(id, (char*)"*idn?", 5, pdata); ).
		 * @param ret_length
		 *            pointer to an int returning the actually write length in characters
		 * @return VISA return code
		 */
		int ap_comm_write(int link_id, byte[] data, int length, int[] ret_length);

		/**
		 * 
		 * Read binary data from the connection specified by link_id
		 * 
		 * @param link_id
		 *            id of the link on which the query is
		 * @param data
		 *            ptr to a buffer where to store the result data
		 * @param length
		 *            max length of the buffer
		 * @param ret_length
		 *            pointer to an int returning the actually stored response length in characters
		 * @return VISA return code
		 */
		int ap_comm_read(int link_id, byte[] data, int length, int[] ret_length);

		/**
		 * 
		 * @param link_id
		 *            id of the link on which the query is
		 * @return VISA return code
		 */
		int ap_comm_clear(int link_id);

		/**
		 * 
		 * @param link_id
		 *            id of the link on which the query is
		 * @param timeout_ms
		 *            timeout in ms. Note: USB timeout range = 0-5000. Three special
		 *            timeout values: 0=poll, -1 (0xFFFFFFFFL)=infinite,or any
		 *            value <=0 such as -5 = timeout immediately.
		 * @return VISA return code
		 */
		int ap_comm_setTmoMs(int link_id, int timeout_ms);

		/**
		 * this function enables one of the 5 debugging levels early in the ap_comm_startup() sequence. It must be called before any of the other functions are called.
		 * 
		 * @param filename
		 *            ptr to a char array string containing the file name (e.g. "/rsprod/tools/apollo/bin/usblog.txt"). Note: To disable this option, set the filename ptr to a Null ("\0") string.
		 */
		void ap_usb_startdebug(byte[] filename);

		void ap_usb_stopdebug();

		int ap_comm_loadVisa();

		int ap_comm_freeVisa();
	}

	@Override
	public boolean isSelfTestPassed() {
		return true;
	}

	@Override
	public byte[] readBytes(int N) {
		if (!loaded)
			return null;

		if (!isConnected())
			return null;

		flushBuffer();

		// read header
		final byte[] header = readBytes(8, 500);
		if (header == null)
			return null;

		// check if header length is zero:
		final int headerLength = ConnectionManager.getIntFrom4Bytes(header, 0);
		if (headerLength != 0)
			return null;

		// The data length follows right after the 4-byte header length field, and since
		// headerLength must be 0 the offset is always 4.
		final int offset = 4 + headerLength;
		final int numberOfBytes = ConnectionManager.getIntFrom4Bytes(header, offset);

		final byte[] outByte = readBytes(numberOfBytes, 500);
		if (outByte == null)
			return null;

		return outByte;
	}
}
