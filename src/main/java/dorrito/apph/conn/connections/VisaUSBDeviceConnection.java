package dorrito.apph.conn.connections;

import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.DeviceName;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.DeviceConnection;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.util.ArrayList;
import java.util.IllegalFormatCodePointException;
import java.util.List;

/** Communicates with USB device over NI-VISA.
 *  This requires the NI-VISA to be installed on the system. Also, the 32 or 64 bit
 *  versions of the <i>visa32.dll</i> and <i>visa64.dll</i> need to be installed in a
 *  directory specified in the PATH environement variable of the system!
 *  <p>
 *  As soon as the library can be loaded, the valid flag will be set to true. After
 *  setting the visavalid flag to false, no methods will fire and the application 
 *  continues working without any problems. */
@Deprecated
public class VisaUSBDeviceConnection implements DeviceConnection {

	public static final boolean printVISAStuff = false;
	
	
	
	/** Imports all necessary NI-VISA methods from the <i>visa32.dll</i> or <i>visa64.dll</i>. */
	private USBInterface lib = null;
	
	
	
	/** Initializes the <i>visa32.dll</i> or <i>visa64.dll</i> library. If loading fails, this results in 
	 *  <i>visavalid</i> to be set to false and no communication can be established. */
	public VisaUSBDeviceConnection() {
		try {

			// The JVM data model decides which VISA library is loaded. On any other value lib
			// stays null, yet visavalid is still set to true.
			int bitness = Integer.parseInt( System.getProperty("sun.arch.data.model") ) ;
			if ( lib == null ) 
				if ( bitness == 32 )
					lib = (USBInterface)Native.loadLibrary("visa32", VisaUSBDeviceConnection.USBInterface.class) ;
				else if ( bitness == 64 )
					lib = (USBInterface)Native.loadLibrary("visa64", VisaUSBDeviceConnection.USBInterface.class) ;
			
			// Reached only when no exception or error was thrown during loading.
			visavalid = true; 

		}
		catch (UnsatisfiedLinkError e) 	{ 
			visavalid = false;
		}
		catch (Exception e) {
			visavalid = false;
		} 
		catch (Error e) { 
			visavalid = false;
		} 
		// Runs after every outcome; initVisa returns at once when visavalid is false.
		initVisa(); 
	}

	/** When set to false no library function will be called. */
	private static boolean visavalid = false;

	/** Some VISA variables. */
	int[] defaultRM = null ;
	int[] fList = new int[1] ;
	int[] numInstrs = new int[1] ;
	int[] instr = new int[1] ;
	int[] retCount = new int[1] ;
	int status = 0 ;

	/** Connection state flag. */
	private boolean connected = false ;

	/**
	 * Initializes the VISA resource (only if not already initialized). 
	 */
	private void initVisa() {
		if ( visavalid == false ) return ;
		// The resource manager is opened only once per instance; defaultRM being non-null marks it
		// as opened.
		if (defaultRM != null) return ;
		defaultRM = new int[1] ;
		// A failure is only logged. defaultRM stays allocated, so later calls will not retry the
		// open.
		status = lib.viOpenDefaultRM(defaultRM);
		if ( status < 0 ) {
			Log.e( "   FATAL: not able to initialize NI_VISA" );
		}
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#connect()
	 */
	public boolean connect() {
		if ( visavalid == false ) return false ;
		if ( isConnected() ) 
		{
			return false ;
		}
		
		if (  currentDevice == null ) {
			
			return false ;
		}
		if (descUSB == null) {
			
			return false ;
		}
			
		initVisa() ;

		status = lib.viOpen( defaultRM[0], descUSB, 0, 0, instr );

		// connected is set before the status check so that getStatusDesc, which reports "[not
		// connected]" otherwise, can describe a successful open.
		connected = true;
		// des is computed but not used afterwards.
		String des = (new String(descUSB)).trim() ;

		if (status < 0) {
			connected = false; 
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			return false ;
		}
		else {
			Log.c( "   Successfully connected to USB device %s", getStatusDesc(status) );
		}

		// A successful open is followed by a device clear before returning true.
		clearDevice();

		return true;
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#flushBuffer()
	 */
	public void flushBuffer() {
		if ( visavalid == false ) return ;
		if ( !isConnected() ) {

			return ;
		}

		// Mask 3 is passed to viFlush unchanged.
		status = lib.viFlush(instr[0], 3);

		Log.c( "flushBuffer: flush -> %s", getStatusDesc(status) ); 			
		if (status < 0) {
			connected = false; 
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
		}
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#clearDevice()
	 */
	public void clearDevice() {
		if ( visavalid == false ) return ;
		if ( !isConnected() ) {

			return ;
		}

		status = lib.viClear(instr[0]);

		Log.c( "clearDevice: -> %s", getStatusDesc(status) ); 
		if (status < 0) {
			connected = false; 
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
		}
	}

	/** Returns the status description. */
	private String getStatusDesc(int s) {
		if ( visavalid == false ) return "VISA invalid" ;
		// A zero status is reported as "[0]" without calling the library.
		if (s == 0) return "[0]" ;

		// Descriptions need an open session, since instr[0] is passed to viStatusDesc.
		if ( !isConnected() ) return "[not connected]" ;

		boolean enableStatusDesc = true ; 
		if ( enableStatusDesc ) {

			byte[] statDesc = new byte[1024] ;

			lib.viStatusDesc(instr[0], s, statDesc) ;

			String outString = "" ;
			// All 1024 bytes are formatted, including the zeros after the text. Any byte that
			// cannot be formatted becomes "_".
			for (int i=0; i<statDesc.length; i++) 
				try { outString += String.format("%c", statDesc[i]) ; }
			catch (Exception e) { outString += "_" ; }
			return "[" + outString.trim() + "]" ;
		}
		else return "[" +  s + "]" ;

	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#disconnect()
	 */
	public void disconnect() {
		if ( visavalid == false ) return ;

		if ( !connected ) {
			return ;
		}

		status = lib.viClose(instr[0]);
		// connected is cleared whatever the close status is; only a failure also resets the
		// current device and requests STOP.
		connected = false ;

		if (status < 0) {
			connected = false;
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
		}
		else Log.c( "Successfully disconnected from USB device %s", getStatusDesc(status) ); 
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#isConnected()
	 */
	public boolean isConnected() {
		if ( visavalid == false ) return false ;
		return connected ; 
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#sendCommand(java.lang.String)
	 */
	public boolean sendCommand( String cmd ) {
		if ( visavalid == false ) return false ;
		// Tries one implicit connect before giving up, whereas sendQuery does not reconnect.
		if ( !isConnected() ) connect();
		if ( !isConnected() ) {

			return false ;
		}

		// A newline terminator is appended, and the count is the character length plus one.
		status = lib.viWrite( instr[0], cmd + "\n", cmd.length()+1, retCount);
		Log.c( "Write '%s' to USB device %s", cmd.trim(), getStatusDesc(status));  
		if (status < 0) {
			connected = false;
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			return false ; 
		}
		return true ;
	}

	public String toString() {
		if ( visavalid == false ) return "VISA invalid" ;
		return "USB Device" ;
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#sendQuery(java.lang.String)
	 */
	public String sendQuery(String query) {
		if ( visavalid == false ) return null ;
		if ( !isConnected() ) {

			return null ;
		}

		// Flushes pending data so the read below returns the reply to this query rather than
		// leftover output.
		flushBuffer();

		status = lib.viWrite(instr[0], query + "\n", query.length()+1, retCount);

		if (status < 0) {
			connected = false;
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			return null ;
		}


		int bufferSize = 1024 ;
		byte[] buffer = new byte[bufferSize];

		status = lib.viRead(instr[0], buffer, bufferSize, retCount);

		if (status < 0) {
			connected = false;
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			return null ;
		}


		String str = "";
		// The reply ends at the first NUL or line feed, and at most 1024 bytes are kept.
		for (int j=0; j<buffer.length ; j++)  {
			if ( buffer[j] == 0) break ;
			if ( buffer[j] == 0x0a) break ;
			try { str += String.format("%c", buffer[j]) ;
			} catch (IllegalFormatCodePointException e){}
		}
		
		Log.c( "Query '%s' to USB device -> '%s'", query.trim(), str);
		return str; 
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#sampleBytes(int, int, int)
	 */
	public byte[] sampleBytes(int N, int div, int ch) {

		if ( visavalid == false ) return null ;
		if ( !isConnected() ) {

			return null;
		} 

		status = 0 ; 

		flushBuffer();

		// Leading and trailing newlines surround the query.
		sendCommand(String.format("\nMEAS:NOIS?\n"));

		double ds = (double) div / (double)ConnectionManager.getCurrentDevice().getBaseSamplingRate() ;
		// With two channels and no division, each sample takes twice as long, so the time per
		// sample is doubled.
		if ( (ch == 2) && (div == 1) ) ds *= 2 ;
		// Timeout is twice the expected sampling time, but never below one second. Example: base
		// rate 1e6, div 10, N 50000 gives ds = 1e-5 and timeout = 2 * 1e-5 * 50000 = 1.0 s.
		double timeout = (2.0d * ds * (double)N) > 1.0d ? (2.0d * ds * (double)N) : 1.0d ;
		
		setTimeout( (int) (timeout * 1000) );

		// The wait estimate caps N at 32768 samples, so waitTime never goes above ds * 32768.
		double waitTime = ds * (double) (N < 32768 ? N : 32768 ) ; 
		
		boolean waitBetweenReads = waitTime > 2.0d ? true : false ;

		// Waiting between reads is forced off, so the sleeps below never run and waitTime has no
		// effect.
		waitBetweenReads = false ;

		// buffer for reading stuf
		int bytesToRead = N * ch * 2;
		// Each sample is 2 bytes per channel. Example: N 1000 with ch 2 gives 4000 bytes.
		int bufferSize = bytesToRead ;
		byte[] byteOut = new byte[bytesToRead];
		byte[] buffer = new byte[bufferSize];
		int bytesRead = 0 ;

		/* The device sends all information in the following form:
		 * - firstly the header length is sent as a 4-byte integer LSB,
		 * - then the header itself appears (ignore this for the moment)
		 * - the next thing is the data size of the data block as another 4-byte
		 *   integer LSB
		 * - then the data block itself (ain form of int16) follows. */

		// wait as long as the first data bytes returning from dorrito have arrived
		if ( waitBetweenReads ) try { Thread.sleep( (long) (waitTime * 0.75d * 1000) ) ; } catch (InterruptedException e) {} ;

		// read the block until have 4 bytes in there
		status = lib.viRead(instr[0], buffer, bufferSize, retCount);

		if (status < 0) {
			connected = false; 
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			return null; 
		}


		// now get the header length in the first 4 bytes (first 4 bytes of buffer),
		// make sure we have more than 4 bytes available in buffer
		if ( retCount[0] < 4 ) {
			Log.e ( "  buffer length < 4 = 4" );
			clearDevice();
			return null ;
		}
		// Only a header length of zero is accepted here, so in practice dataStart is always 8 once
		// the 4-byte size field is skipped.
		int headerLength = getIntFrom4Bytes( new byte[] { buffer[0], buffer[1], buffer[2], buffer[3] } );
		if ( headerLength != 0 ) {
			return null ;
		}

		// dataStart signalizes the index at which the data block starts in the buffer. Should be
		// now after the first header.
		int dataStart = 4 + headerLength ; // 4 bytes for header length

		// find out how long the data block actually is, so search the next 4 bytes (LSB!) 
		// and again make sure we have that many bytes in the buffer
		if ( retCount[0] < dataStart + 4 ) {
			Log.e ( "  buffer length < dataStart + 4 = " + (dataStart+4) );
			clearDevice(); 
			return null ;
		}
		int dataLength = getIntFrom4Bytes( new byte[] { 
				buffer[dataStart], buffer[dataStart+1], buffer[dataStart+2], buffer[dataStart+3] } );
		// A zero or negative announced size aborts with null.
		if ( dataLength <= 0 ) return null ;
		// we want exactly bytesToRead because we don't care about the rest
		if ( dataLength < bytesToRead ) 
			bytesToRead = dataLength; 

		// in any case move the dataStart behind the 4 bytes of data size
		dataStart += 4 ;

		// now fit the data into byteOut
		if ( retCount[0] < dataStart + dataLength ) dataLength = retCount[0]-dataStart ;
		// dataLength has been clamped to what the first read delivered, but it is not clamped to
		// byteOut.length.
		for (int i=0; i<dataLength; i++) byteOut[i] = buffer[i+dataStart] ;
		bytesRead = dataLength ;

		// read further data
		int tryCount = 0 ;
		
		// The loop runs until bytesToRead is reached. Five failed reads, each followed by a 100 ms
		// pause, mark the device as disconnected; a partly filled byteOut is still returned.
		while ( bytesRead < bytesToRead ) {
			if ( waitBetweenReads ) try { Thread.sleep( (long) (waitTime * 0.75d * 1000) ) ; } catch (InterruptedException e) {} ;
			status = lib.viRead(instr[0], buffer, bufferSize, retCount);

			if ( status >= 0) {

				dataLength = retCount[0] ;
				// The bound check drops any bytes beyond byteOut, so surplus data from the device
				// is read and discarded.
				for (int i=0; i<dataLength; i++) if ( (bytesRead + i) < byteOut.length )
					byteOut[bytesRead+i] = buffer[i] ;
				bytesRead += dataLength ;
			}
			else {
				
				Log.w( "  sampleBytes -> %s", getStatusDesc(status) ) ;
				
				try { Thread.sleep( 100 ) ; } catch (InterruptedException e) {} ;
				if ( ++tryCount >= 5 ) {
					connected = false; 
					ConnectionManager.setCurrentDevice(new APDevice());
					ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
					break ;
				}
			}
		}

		return byteOut ;
	}

	/** Makes a small dance and creates an integer value from 4 bytes, LSB! */
	public static int getIntFrom4Bytes( byte[] b )
	{
		if ( b == null ) return 0 ;
		if ( b.length < 4 ) return 0 ;
		// Assembles bytes in little-endian order: b = {0x10, 0x00, 0x00, 0x00} gives 16. Each byte
		// is masked with 0xFF so that negative bytes add 0..255 rather than a sign-extended value.
		// A null array or one shorter than 4 bytes yields 0.
		int ret = (b[0] & 0xFF) << (0 * Byte.SIZE ) ;
		ret += (b[1] & 0xFF) << (1 * Byte.SIZE ) ;
		ret += (b[2] & 0xFF) << (2 * Byte.SIZE ) ;
		ret += (b[3] & 0xFF) << (3 * Byte.SIZE ) ;
		return ret; 
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#sendFirmware(java.io.File)
	 */
	public boolean sendFirmware(File firmware) {
		if ( visavalid == false ) return false ;
		if ( !isConnected() ) {
			return false; 
		}
		return false ;
	}

	@Override
	public boolean isSelfTestPassed() {

		return true ;
	}

	/** Stores the current device. */
	private APDevice currentDevice = null ;

	/**
	 * @see dorrito.apph.conn.DeviceConnection#setConnectionParameter(dorrito.apph.conn.APDevice)
	 */
	@Override
	public void setConnectionParameter(APDevice dev) {
		if ( visavalid == false ) return ;
		currentDevice = dev ;

		byte[] desc = dev.getUSBDesc() ;
		// A copy is kept so that later changes to the device's array do not affect descUSB. When
		// desc is null, the previous descUSB is kept.
		if ( desc != null ) descUSB = desc.clone() ;
	}
	

	
	/** Stores the received USB description of the device. */
	private byte[] descUSB = null ;

	/**
	 * @see dorrito.apph.conn.DeviceConnection#searchForDevices()
	 */
	@Override
	public List<APDevice> searchForDevices( List<DeviceName> filter ) {

		List<APDevice> deviceMap = new ArrayList<APDevice>();

		if ( visavalid == false ) return deviceMap;

		byte[] desc = new byte[256] ;

		initVisa() ;

		// desc receives the first match; the following matches are fetched with viFindNext.
		status = lib.viFindRsrc( defaultRM[0], "?*INSTR", fList, numInstrs, desc );

		if (status < 0) {
			connected = false; 
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			return deviceMap ;
		}
		String[] devices = new String[numInstrs[0]] ;
		for ( int i=0; i<numInstrs[0]; i++ ) {

			String str = "";
			// All 256 bytes are formatted, and trim removes the padding.
			for (int j=0; j<desc.length; j++)  
				str += String.format("%c", desc[j]) ;
			devices[i] = str.trim() ;
			APDevice temp = new APDevice();
			temp.setDeviceFromUSBDesc( devices[i], desc );

			// check only added to filter...
			if ( filterDevice(filter, temp.getEDeviceName()) ) 
				deviceMap.add( temp );

			// viFindNext is not called after the last match. Its status is not checked.
			if ( i<numInstrs[0]-1 )
			{
				desc = new byte[256] ;
				status = lib.viFindNext( fList[0], desc );
			}

		}

		return deviceMap;

	}

	/** Filters the device only if it is inside the filter list. */
	private boolean filterDevice( List<DeviceName> filt, DeviceName dev ) {
		if (  visavalid == false ) return false ;
		// An empty filter accepts every device.
		if ( filt.isEmpty() ) return true ;

		for (DeviceName eDev : filt )
			if ( eDev.toString().equals( dev.toString() ) ) return true ;

		return false ;
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#searchForNonDorritoDevices()
	 */
	@Override
	public List<String> searchForNonDorritoDevices() {
		return null;
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#connectToNonDorritoDevice(java.lang.String)
	 */
	@Override
	public boolean connectToNonDorritoDevice(String address) {
		return false;
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#disconnectFromNonDorritoDevice()
	 */
	@Override
	public void disconnectFromNonDorritoDevice() {
		
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#writeToNonDorritoDevice(java.lang.String)
	 */
	@Override
	public void writeToNonDorritoDevice(String command) {
		
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#readFromNonDorritoDevice()
	 */
	@Override
	public String readFromNonDorritoDevice() {
		return null;
	}





	@Override
	public byte[] readBytes(int N, int timeout) {
		if ( visavalid == false ) return null ;
		if ( !isConnected() ) {

			return null ;
		}

		status = 0 ; 

		int bytesToRead = N ;
		int bufferSize = bytesToRead ;
		byte[] byteOut = new byte[bytesToRead];
		byte[] buffer = new byte[bufferSize];
		int bytesRead = 0 ;

		// read the data
		int tryCount = 0 ;

		while ( bytesRead < bytesToRead ) {
			
			status = lib.viRead(instr[0], buffer, bufferSize, retCount);

			if ( status >= 0) {
				// As in sampleBytes, bytes beyond byteOut are read and discarded.
				for (int i=0; i<retCount[0]; i++) if ( (bytesRead + i) < byteOut.length )
					byteOut[bytesRead+i] = buffer[i] ;
				bytesRead += retCount[0] ;
			}
			else {
				
				try { Thread.sleep( 10 ) ; } catch (InterruptedException e) {} ;
				// Five failed reads, each followed by a 10 ms pause, drop the connection and
				// return null instead of partial data.
				if ( ++tryCount >= 5 ) {
					connected = false; 
					ConnectionManager.setCurrentDevice(new APDevice());
					ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
					return null ;
				}
			}
		}

		return byteOut ;
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#setTimeout(int)
	 */
	@Override
	public void setTimeout( int ms ) {
		if ( visavalid == false ) return ;
		// The attribute id is passed to viSetAttribute as it stands. No connection check is made
		// first.
		int attr = 0x3FFF001A ;
		status = lib.viSetAttribute(instr[0], attr, ms) ;
		if (status < 0) {
			connected = false; 
			ConnectionManager.setCurrentDevice(new APDevice());
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
		}
		
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#getTimeout()
	 */
	@Override
	public int getTimeout() {
		// A fixed value is returned; setTimeout does not change it.
		return 60000;
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#readBytes(int)
	 */
	@Override
	public byte[] readBytes(int N) {
		return null;
	}

	/**
	 * @see dorrito.apph.conn.DeviceConnection#sendBytes(byte[])
	 */
	@Override
	public boolean sendBytes(byte[] dataBytes) {
		return false;
	}

	@Override
	public boolean isValid() {
		// Returns false if no device has been set through setConnectionParameter.
		if ( currentDevice == null ) return false ;
		if ( currentDevice.getUSBDesc() == null) return false ;
		return true;
	}
	
	/** Imports all necessary NI-VISA methods from the <i>visa32.dll</i> or <i>visa64.dll</i>. */
	public interface USBInterface extends Library {
		
		int viOpenDefaultRM (int[] rm) ;
		int viFindRsrc (int rm, String expr, int[] findList, int[] retCnt, byte[] desc);
		int viClose (int session);
		int viFindNext (int findList, byte[] desc);
		int viOpen(int rm, byte[] resource, int mode, int timeout, int[] session);
		int viWrite (int session, String buf, int count, int[] retCount);
		int viRead (int session, byte[] buf, int count, int[] retCount);
		int viFlush (int session, int mask );
		int viSetAttribute( int session, int attr, int value );
		int viClear (int session);
		int viStatusDesc ( int session, int status, byte[] desc );

	}

}
