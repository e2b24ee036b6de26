/*
 * Drives measurement instruments through a native VISA-style library loaded with JNA, implementing
 * DeviceConnection over its find, open, puts, gets, read, clear and settmo calls. The constructor
 * tries to load the library once and sets loaded. setConnectionParameter must supply the device
 * before connect opens a session, whose ID is kept in linkID. The I/O methods return early unless
 * the library is loaded and linkID is positive. Any native status other than the two success codes
 * resets the ConnectionManager device to a fresh APDevice and queues a priority STOP request with
 * ThreadManager.
 */
package dorrito.apph.conn.connections;

import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.DeviceConnection;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GPIBDeviceConnection implements DeviceConnection {

	private GPIBInterface lib = null;
	public boolean loaded = false;
	/**
	 * -1 means no open session; isConnected treats only values above zero as an open link.
	 */
	private int linkID = -1;
	private APDevice currentDevice = null;

	/* status return codes from ap_visa_lib */
	private static final int VI_SUCCESS = (int) Long.parseLong("00000000", 16);
	private static final int VI_SUCCESS_MAX_CNT = (int) Long.parseLong("3FFF0006", 16);
	/**
	 * Parsed through Long because hex values above 7FFFFFFF overflow Integer.parseInt; the int
	 * cast keeps the low 32 bits, so these error codes become negative ints that compare equal to
	 * what the native calls return.
	 */
	private static final int VI_ERROR_SYSTEM_ERROR = (int) Long.parseLong("BFFF0000", 16);
	private static final int VI_ERROR_TMO = (int) Long.parseLong("BFFF0015", 16);
	private static final int VI_ERROR_CONN_LOST = (int) Long.parseLong("BFFF00A6", 16);
	private static final int VI_ERROR_FILE_ACCESS = (int) Long.parseLong("BFFF00A1", 16);

	/**
	 * Gives the text for each known status code as an extra Log argument; a code not in the map
	 * yields null.
	 */
	private static Map<Integer, String> returnMap = new HashMap<Integer, String>();
	static {
		returnMap.put(VI_SUCCESS, "Operation completed successfully");
		returnMap.put(VI_SUCCESS_MAX_CNT, "The number of bytes read is equal to the input count");
		returnMap.put(VI_ERROR_SYSTEM_ERROR, "Unknown system error");
		returnMap.put(VI_ERROR_TMO, "Timeout expired before operation completed");
		returnMap.put(VI_ERROR_CONN_LOST, "The connection for the given session has been lost");
		returnMap.put(VI_ERROR_FILE_ACCESS, "Accessing the file system failed");
	}

	/**
	 * Returns the constant's name for logging, and "UNKNOWN" for any code not declared above.
	 */
	public String retToString(int ret) {
		if (ret == VI_SUCCESS) {
			return "VI_SUCCESS";
		} else if (ret == VI_SUCCESS_MAX_CNT) {
			return "VI_SUCCESS_MAX_CNT";
		} else if (ret == VI_ERROR_CONN_LOST) {
			return "VI_ERROR_CONN_LOST";
		} else if (ret == VI_ERROR_FILE_ACCESS) {
			return "VI_ERROR_FILE_ACCESS";
		} else if (ret == VI_ERROR_SYSTEM_ERROR) {
			return "VI_ERROR_SYSTEM_ERROR";
		} else if (ret == VI_ERROR_TMO) {
			return "VI_ERROR_TMO";
		} else {
			return "UNKNOWN";
		}
	}
	
	/**
	 * Constructor of GPIB Connection that simply tries to load the library.
	 */
	public GPIBDeviceConnection() {
		// A failed load usually surfaces as an Error such as UnsatisfiedLinkError, so both catches
		// leave lib null and loaded false, and later methods return early.
		try {
			lib = (GPIBInterface) Native.loadLibrary("ressources/gpib/ap_visa_lib", GPIBInterface.class);
			loaded = true;
		} catch (Exception e) {
		} catch (Error e) { }
		
		if (!loaded) {
			Log.c("Unable to load ap_visa_lib.dll.");
		} else {
			Log.c("ap_visa_lib.dll loaded.");
		}
	}

	@Override
	public boolean connect() {
		if (!loaded || currentDevice == null || currentDevice.getUSBAdress() == null) return false;
		// The address string is passed as raw bytes; true is returned whatever ID comes back, and
		// isConnected then decides by the sign of linkID.
		linkID = lib.ap_visa_open(currentDevice.getUSBAdress().getBytes());
		Log.c("> ap_visa_open('%s') > %d", currentDevice.getUSBAdress(), linkID);
		return true;
	}

	@Override
	public void disconnect() {
		if (!loaded) return;
		int res = lib.ap_visa_close(linkID);
		Log.c("> ap_visa_close() > %s", retToString(res), returnMap.get(res));
		// Reset regardless of the close status, so isConnected reports false afterwards.
		linkID = -1;
	}

	@Override
	public boolean isConnected() {
		if (linkID > 0) return true; else return false;
	}

	@Override
	public boolean sendCommand(String cmd) {
		if (!loaded || linkID <= 0) return false;
		int[] retCount = new int[1];
		// Any surrounding whitespace is replaced by exactly one newline terminator, for example "
		// *IDN? " becomes "*IDN?\n".
		cmd = cmd.trim() + "\n";
		int res = lib.ap_visa_puts(linkID, cmd.getBytes(), cmd.getBytes().length, retCount);
		Log.c("> ap_visa_puts('%s') > %s", cmd.trim(), retToString(res), returnMap.get(res));
		if (res != VI_SUCCESS &&
			res != VI_SUCCESS_MAX_CNT) {
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
			return false;
		}
		return true;
	}

	@Override
	public String sendQuery(String query) {
		if (!loaded || linkID <= 0) return null;
		// flushBuffer has an empty body here, and the outcome of sendCommand is not checked before
		// reading.
		flushBuffer();
		sendCommand(query);
		// One gets call reads at most 256 bytes of reply.
		byte[] buf = new byte[256];
		int[] retCount = new int[1];
		
		int res = lib.ap_visa_gets(linkID, buf, buf.length, retCount);
		Log.c("> ap_visa_gets(%d) > %s", buf.length, retToString(res), returnMap.get(res));
		// Only the logged copy has CR and LF swapped for a marker and is cut to 50 characters.
		String result = (new String(buf)).replaceAll("\\r|\\n", "[newline]");
		Log.c("  %d bytes: extract{'%s'...}", retCount[0], result.substring(0,Math.min(50, result.length())));
		
		if (res != VI_SUCCESS &&
			res != VI_SUCCESS_MAX_CNT) {
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
			return null;
		}
		// Only the first retCount bytes count as the reply, for example six bytes "1.23\r\n" give
		// "1.23".
		return ((new String(buf)).substring(0,retCount[0])).trim();
	}

	@Override
	public byte[] sampleBytes(int n, int div, int ch) {
		if (!loaded || linkID <= 0) return null;
		
		int[] ret = new int[1];
		// Goes through getRealTimeout, so the native timeout becomes 100*2000+50000 = 250000 ms.
		setTimeout(2000);
		sendCommand("MEAS:NOIS?");
		// Two bytes per sample per channel, for example n=1000 and ch=2 gives 4000 bytes.
		int bytesToRead = 2*n*ch;
		
		// The reply starts with an 8-byte header of two little-endian ints: a header length that
		// must be 0 and a payload length that must be at least bytesToRead.
		byte[] header = receiveBytes(8, ret);
		if (header == null || ret[0] != 8) {
			Log.e("  read %d bytes (8 requested)", ret[0]);
			return null;
		} else {
			int headerLength = getIntFrom4Bytes(header,0);
			if (headerLength != 0) {
				Log.e("  header: %d bytes != 0", headerLength);
				return null;
			} else {
				int dataLength = getIntFrom4Bytes(header,4);
				if (dataLength < bytesToRead) {
					Log.e("  data: %d bytes (%d requested) -> not enough", dataLength, bytesToRead);
					return null;
				} else {
					return readBytes(bytesToRead, 2000);
				}
			}
		}
	}
	
	/**
	 * Makes one raw read into a buffer of exactly n bytes and reports the count actually filled
	 * through sampledN[0]; on a failing status it returns null after triggering the reset and
	 * stop.
	 */
	private byte[] receiveBytes(int n, int[] sampledN) {
		if (!loaded || linkID <= 0) return null;
		byte[] buf = new byte[n];
		int[] retCount = new int[1];
		int res = lib.ap_visa_read(linkID, buf, buf.length, retCount);
		Log.c("> ap_visa_read(%d) > %s", buf.length, retToString(res), returnMap.get(res));

		if (res != VI_SUCCESS &&
			res != VI_SUCCESS_MAX_CNT) {
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
			return null;
		}
		sampledN[0] = retCount[0];
		return buf;
	}
	
	@Override
	public byte[] readBytes(int bytesToRead, int timeout) {
		timeout = getRealTimeout(timeout);

		if (!loaded || linkID <= 0) return null;
		int[] ret = new int[1];
		byte[] output = new byte[bytesToRead];
		// Each pass asks for the full length again but copies only min(received, remaining), for
		// example 4000 wanted, 2500 on the first read, then at most 1500 on the next.
		for (int bytesRead = 0; bytesRead < bytesToRead;) {
			if (!isConnected()) return null;
			byte[] readBytes = receiveBytes(bytesToRead, ret);
			if (readBytes == null) return null;
			int nSamp = Math.min(ret[0], bytesToRead-bytesRead);
			for(int i=0;i<nSamp;i++) {
				output[bytesRead+i] = readBytes[i];
			}
			bytesRead += nSamp;
		}
		return output;
	}

	@Override
	public boolean sendFirmware(File firmware) {
		if (!loaded || linkID <= 0) return false;
		return false;
	}

	@Override
	public void setConnectionParameter(APDevice dev) {
		currentDevice = dev;
	}

	@Override
	public List<APDevice> searchForDevices(List<APDevice.DeviceName> filter) {
		if (!loaded) return new ArrayList<APDevice>();
		// The find call gets a 100 timeout and a 1024-byte buffer for the list of found devices.
		int timeout = 100;
		byte[] devices = new byte[1024];
		int[] retCount = new int[1];
		int res = lib.ap_visa_find(devices, timeout, devices.length, retCount);
		Log.c("> ap_visa_find(byte[1024], %d, %d, int[]) > %s", timeout, devices.length, retToString(res), returnMap.get(res));
		if (res != VI_SUCCESS &&
			res != VI_SUCCESS_MAX_CNT) {
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
			return new ArrayList<APDevice>();
		}
		// Trimmed text of the buffer is matched entry by entry, so separators between entries do
		// not matter.
		return extractAdressesFromDeviceBuffer((new String(devices)).trim(), filter);
	}
	
	/**
	 * Parses the 'hostname:serial:address' entries of the buffer returned by ap_visa_lib
	 * and returns the devices whose name is contained in the filter.
	 */
	private List<APDevice> extractAdressesFromDeviceBuffer(String deviceBuffer, List<APDevice.DeviceName> filter) {
		List<APDevice> deviceMap = new ArrayList<APDevice>();
		
		// Three colon-separated fields, where only the last may itself hold colons; split with
		// limit 3 keeps them, so "host1:AB-12:gpib0:5" gives address "gpib0:5".
		final String regex = "[0-9a-zA-Z]+:[0-9a-zA-Z-]+:[0-9a-zA-Z:-]+";
		final Pattern pattern = Pattern.compile(regex);
	    final Matcher deviceMatcher = pattern.matcher(deviceBuffer);
	    while(deviceMatcher.find()) {
	    	String[] splitString = deviceMatcher.group().split(":",3);	    	
	    	String hostname = splitString[0];
	    	String serial = splitString[1];
	    	String gpibAddress = splitString[2];
	    	
	    	APDevice dev = new APDevice();
	    	dev.setGPIBDevice(hostname, serial, gpibAddress);
			// Devices are kept only if their name is in filter, so filter must not be null.
			if (filter.contains(dev.getEDeviceName())) {
				deviceMap.add(dev);
			}
		}
	    return deviceMap;
	}

	@Override
	public void flushBuffer() {
	}

	@Override
	public void clearDevice() {
		if (!loaded || linkID <= 0) return;
		int res = lib.ap_visa_clear(linkID);
		Log.c("> ap_visa_clear() > %s", retToString(res), returnMap.get(res));
		if (res != VI_SUCCESS &&
			res != VI_SUCCESS_MAX_CNT) {
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
		}
	}

	@Override
	public void setTimeout(int ms) {
		// The caller's value is scaled before use, for example 10 becomes 51000 ms.
		ms = getRealTimeout(ms);
		if (!loaded || linkID <= 0) return;
		int res = lib.ap_visa_settmo(linkID, ms);
		Log.c("> ap_visa_settmo(%d) > %s", ms, retToString(res), returnMap.get(res));
		if (res != VI_SUCCESS &&
			res != VI_SUCCESS_MAX_CNT) {
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
		}
	}

	@Override
	public int getTimeout() {
		// Fixed at 60000 and not tied to what setTimeout last sent.
		return 60000;
	}

	/**
	 * Converts 4 little-endian bytes starting at offset to the corresponding integer.
	 * Accounts for unsigned values.
	 */
	public static int getIntFrom4Bytes(byte[] b, int offset) {
		// Null, too short or negatively offset input gives 0, which callers cannot tell apart from
		// a real zero.
		if (b == null || b.length < 4+offset || offset < 0) return 0;
		int ret = 0;
		ret += (b[offset+0] & 0xFF) << 0;
		ret += (b[offset+1] & 0xFF) << 8;
		ret += (b[offset+2] & 0xFF) << 16;
		// A top byte of 0x80 or more gives a negative int, for example bytes 10 27 00 00 give
		// 10000.
		ret += (b[offset+3] & 0xFF) << 24;
		return ret;
	}

    /** JNA interface to run C functions from ap_visa_lib.dll **/
	public interface GPIBInterface extends Library {
        /**
         * JNA passes each byte[] as a buffer pointer and each one-element int[] as an
         * out-parameter that the native side fills in.
         */
        int ap_visa_find(byte[] deviceList, int timeout, int deviceListMaxLen, int[] retCount);
        int ap_visa_open(byte[] addr);
        int ap_visa_close(int linkId);
        int ap_visa_puts(int linkId, byte[] buf, int count, int[] retCount);
        int ap_visa_gets(int linkId, byte[] buf, int count, int[] retCount);
        int ap_visa_read(int linkId, byte[] buf, int count, int[] retCount);
        int ap_visa_clear(int linkId);
        int ap_visa_settmo(int linkId, int ms);
        void ap_visa_startdebug(byte[] file);
        void ap_visa_stopdebug();
    }

	@Override
	public boolean isValid() {
		if (!loaded) return false;
		// Expects setConnectionParameter to have supplied a device, since currentDevice is
		// dereferenced directly.
		String gpibaddress = currentDevice.getGPIBAdress();
		if (gpibaddress == null || gpibaddress.isEmpty()) return false;
		return true;
	}

	@Override
	public boolean isSelfTestPassed() {
		return true;
	}

	private static int getRealTimeout(int timeout) {
		// Linear scaling with a 50000 ms floor, for example 0 gives 50000 and 2000 gives 250000.
		return 100 * timeout + 50000;
	}

	@Override
	public byte[] readBytes(int N) {
		// Returns null; reading on this connection goes through readBytes(int, int).
		return null;
	}

	@Override
	public boolean sendBytes(byte[] command) {
		return false;
	}

	@Override
	public List<String> searchForNonDorritoDevices() {
		return null;
	}

	@Override
	public boolean connectToNonDorritoDevice(String device) {
		return false;
	}

	@Override
	public void disconnectFromNonDorritoDevice() {
		
	}

	@Override
	public void writeToNonDorritoDevice(String command) {
		
	}

	@Override
	public String readFromNonDorritoDevice() {
		return null;
	}
}
