/*
 * Connects the application to one device by choosing a USB, GPIB or LAN connection from the
 * device's connection type, validating the parameters and opening the link. The outcome is kept in
 * one shared static status, which decides whether the GUI is refreshed and what connectDevice
 * returns. The target device, the selected connection and the status are static, so calls are not
 * meant to overlap. A second part is a test harness: a single-thread executor runs
 * CommunicationAtom tasks one at a time over one shared socket, and main floods it from many
 * threads.
 */
package dorrito.apph.conn;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.connections.APUSBDeviceConnection;
import dorrito.apph.conn.connections.GPIBDeviceConnection;
import dorrito.apph.conn.connections.LANDeviceConnection;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ConnectionManager2 {
	
    /**
     * Read once at class initialization to decide which connection objects are created; a type
     * that is disabled then has a null connection.
     */
    public static boolean ENABLE_USB = true;
    public static boolean ENABLE_GPIB = false;
    public static boolean ENABLE_LAN = true;

	//Usage:
	// ConnectionManager2.connectDevice(device)
	//  - connectDevice() selects the connection based on the device's connection type
	//  - then the connection and the device are tested



	private static class ConnectionStatus {
		private boolean connected;
		private boolean responsive;
		private boolean testSuccessful;

		private boolean isConnected() {
			return this.connected;
		}

		/**
		 * Available needs all three checks to pass.
		 */
		private boolean isAvailable() {
			return ((this.connected && this.responsive && this.testSuccessful) ? true : false);
		}

		/**
		 * Firmware writing needs only a connected and responsive link, not a passed device test.
		 */
		private boolean isFWWriteable() {
			return ((this.connected && this.responsive) ? true : false);
		}
	}
	



	/**
	 * Set by connect() even when the connection fails, so the next connectDevice call disconnects
	 * first.
	 */
	private static APDevice device = null;
	private static APDevice toConnect = null; //device passed to connectDevice()

	/**
	 * One shared instance whose fields are overwritten on each connectDevice call.
	 */
	private static ConnectionStatus status = new ConnectionStatus();

	private static DeviceConnection conUSB = ENABLE_USB ? new APUSBDeviceConnection() : null;
	private static DeviceConnection conGPIB = ENABLE_GPIB ? new GPIBDeviceConnection() : null;
	private static DeviceConnection conLAN = ENABLE_LAN ? new LANDeviceConnection() : null;
	
	/**
	 * conn is selected by connect() according to the connection type of the device to connect.
	 */
	private static DeviceConnection conn = null;
    private static ConnectionManager.Board currentBoard;


		
	/**
	 * Runs disconnect, connect and the tests in order; the result tells whether the device is
	 * available.
	 */
	public static boolean connectDevice(APDevice dev) {
		// Must be set before connect(), which reads the connection type and address from it.
		toConnect = dev;

		//1) stop everything
		if(device != null) {
			// Runs only when an earlier attempt recorded a device.
			disconnect();
		} 

		//2) try to connect
		status.connected = connect();

		//3a) test the connection
		status.responsive = testConnection();

		//3b) test the device
		status.testSuccessful = testDevice();


		// The GUI is refreshed when the device is available or at least firmware-writeable;
		// otherwise it is left as it was.
		if(status.isAvailable()) {
			//write main fields to GUI
			updateGUIFromDevice();
		} else if(status.isFWWriteable()) {
			//write main fields to GUI
			updateGUIFromDevice();
		}
		return status.isAvailable();
	}


	/**
	 * Returns true only when a connection was selected, its parameters were valid and its
	 * connect() succeeded; currentBoard is reset to NONE first.
	 */
	private static boolean connect() {
		//select connection according to the connection type
		currentBoard = ConnectionManager.Board.NONE;
		// Clearing conn first means no earlier selection survives into this attempt.
		conn = null;
		if(conn == null) {
			// Any type other than USB or GPIB is treated as LAN.
			if(toConnect.getConnectionType() == APDevice.ConnectionType.USB) {
				conn = conUSB;
			} else if(toConnect.getConnectionType() == APDevice.ConnectionType.GPIB) { 
				conn = conGPIB;
			} else {
				//absolutely empty IP (0.0.0.0)
				if(toConnect.getIPAddressAsString().equals("0.0.0.0")) {
					// An all-zero address fails at once, with no dialog and without touching
					// device.
					return false;
				}
				conn = conLAN;
			}
		}
		Log.i("selected connection: %s", conn);
		// Parameters must be set before isValid(), which judges the device just passed; an invalid
		// one shows the refused dialog with its address.
		conn.setConnectionParameter(toConnect);
		if(!conn.isValid()) { //maybe IP makes no sense
			APDialogFactory.showConnectionRefusedDialog(toConnect.getIPAddressAsString());
			return false;
		}
		boolean success = conn.connect();
		Log.i("connect():  isConnected()=" + success);
		if(success) {
			// The freshly connected device is cleared, then given 10 ms before it is recorded.
			conn.clearDevice();
			ThreadManager.sleepMs(10);
			device = toConnect;
			return true;
		} else {
			APDialogFactory.showShortInformation(7000, 
					String.format("Connection to IP %s failed.\n"
							+ "The device might be already connected to another GUI or"
							+ " previous connection was improperly closed.",
							toConnect.getIPAddressAsString()));
			// Recorded despite the failure so the next connectDevice call still runs disconnect().
			device = toConnect;
			return false;
		}
	}


	/**
	 * Blocks periodic measurements and queues a priority STOP before closing the link; with no
	 * selected connection it returns before the block flag is cleared again.
	 */
	private static void disconnect() {
		ThreadManager.periodicMeasurementsBlocked = true;
		ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);

		if(conn == null) {
			return;
		}
		status.connected = false;
		ThreadManager.stopAllMeasurements();

		// After closing, a disconnect message is printed with Board.NONE.
		conn.disconnect();
		ConfigManager.printMessage(eStat.DISCON_ESTABLISHED, ConnectionManager.Board.NONE);

		ThreadManager.periodicMeasurementsBlocked = false;
	}


	private static boolean testConnection() {
		return false;
	}

	private static boolean testDevice() {
		return false;
	}

	
	
	public static void updateGUIFromDevice() {
		
	}
	
	public static void sendCommand(String cmd, String... options) {
		
	}
	
	
	
	public static String sendQuery(String cmd, String... options) {
		
		return null; 
	}

	public static float[] retrieveBinaryList(String cmd, String... options) {
		
		return null;
	}
	
	public static boolean sendFile(String filename) {
		
		return false;
	}
	
	public static byte[] retrieveByteArray(String cmd, String... options) {
		
		return null;
		
	}



	/**
	 * Returns the last device connect() recorded, which may be one whose connection failed.
	 */
	public static APDevice getDevice() {
		return device;
	}


	
	
	
	/**
	 * A single worker thread runs tasks strictly one after another, so the shared socket is used
	 * by one task at a time.
	 */
	private static final ExecutorService threadPool = Executors.newSingleThreadExecutor();
	private static final CompletionService<String> pool = new ExecutorCompletionService<>(threadPool);
	
	
	
	//////////////////////////////////////////////////////////////
	/////////////////// TEST 1: POOL ECHO ////////////////////////
	//////////////////////////////////////////////////////////////
		
	private static Socket sock;
	/**
	 * Shared streams opened by setupConnection(), which must run before any CommunicationAtom is
	 * called.
	 */
	private static PrintWriter outAPPH;
	private static BufferedReader inAPPH;

	
	/**
	 * A "?" anywhere in cmd marks it as a query that reads one reply line: "*IDN?" waits for a
	 * line, while an empty command gets null. The caller blocks on its own future; interrupt or
	 * task errors are printed and give null.
	 */
	public static String sendThreadQuery(String cmd) {
		
    	boolean isQuery = cmd.contains("?");
    	Future<String> future = pool.submit(new CommunicationAtom(cmd, isQuery));
    	String result = null;
		try {
			result = future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// Non-null replies are trimmed; null passes through.
		return (result == null) ? result : result.trim();
	}
	
	   /**
	    * Opens the test socket with a 500 ms connect timeout; a refused connect is only logged,
	    * and the following stream calls then throw into the catch blocks below, leaving the
	    * streams unset.
	    */
	   private static void setupConnection() {
           try
           {
               sock = new Socket();
               sock.setKeepAlive(true);

               SocketAddress socketAddress = new InetSocketAddress("192.168.1.95", 18);
               try
               {
               	sock.connect(socketAddress, 500);
               }
               catch (IOException netException)
               {
                   Log.e("Measurement.connect(): Connection to " + socketAddress + " refused.");
               }

               // Auto-flush is on, so each println in CommunicationAtom is sent at once.
               outAPPH = new PrintWriter(sock.getOutputStream(), true);
               inAPPH = new BufferedReader(new InputStreamReader(sock.getInputStream()));

           } catch (ConnectException e) {
               e.printStackTrace();
           } catch (UnknownHostException e) {
               e.printStackTrace();
           } catch (IOException e) {
               e.printStackTrace();
           }
	   }
	   
	   

		/**
		 * One write, and for queries one read, on the shared test streams, run on the pool's
		 * single thread.
		 */
		private static final class CommunicationAtom implements Callable<String> {

			String command;
			boolean expectAnswer = false;

			public CommunicationAtom(String command, boolean expectAnswer) {
				this.command = command;
				this.expectAnswer = expectAnswer;
			}

			@Override
			public String call() {
				
				if(!sock.isConnected()) {
					return null;
				}
				
		    	outAPPH.println(command.trim());

		    	// Without a "?" no reply is read, since waiting for a line that never comes would
		    	// block the pool's only thread.
		    	if(!expectAnswer) {
		    		return null;
		    	}

		    	try {
					return inAPPH.readLine();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				return null;
			}   
			
			
		}

	   public static void main(String[] args) {
		   //connect to APPH test mode and run a huge number of queries
		   
		   
		   setupConnection();
		   // The empty command contains no "?", so it is written without reading a reply.
		   final String[] cmds = new String[] {
				   "*IDN?", 
				   "SENS:FREQ:EXEC;:CALC:FREQ?", //measure freq...
				   "" //nothing!
		   };
		   
		   // 100 threads each send 100 commands, 10000 calls in all, all queued onto the single
		   // pool thread.
		   for (int i = 0; i < 100; i++) {

			   //start 100 threads issuing commands randomly
			   new Thread(new Runnable() {

				public void run() {
					for (int i = 0; i < 100; i++) {
						//send random command
						String cmd = cmds[(int) (0.99 * Math.random() * cmds.length)];
						System.out.println(String.format("%s -> %s", cmd, sendThreadQuery(cmd)));
					}
				}
			   }).start();
		   }
		   
		   //wait for 10 seconds:
		   try {
			    // After 10 seconds the socket is closed whether or not every call has finished.
			    TimeUnit.SECONDS.sleep(10);
				sock.close();
		   } catch (Exception e) {
			    e.printStackTrace();
		   }
		   
		   // Exiting ends the test threads and the pool's worker thread, which would otherwise
		   // keep the program alive.
		   System.exit(1);
			   
	   }
	
}
