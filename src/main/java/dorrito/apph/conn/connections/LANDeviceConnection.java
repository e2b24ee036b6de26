/*
 * Drives an instrument over TCP port 18 with text commands and queries, each framed by a newline
 * before and after, and reads binary blocks that start with a 4-byte header length (which must be
 * 0) and a 4-byte data length. Devices are found by broadcasting an empty UDP datagram on port
 * 9998 and turning the replies into APDevice entries. setConnectionParameter must choose a device
 * before connect opens the socket, drains stale input and checks the link with *IDN? (and *TST? on
 * newer firmware). isConnected needs that check to have passed, so the command, query and byte
 * methods do nothing until it does. When LAN is disabled at construction, every method returns
 * false, null or empty.
 */
package dorrito.apph.conn.connections;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.DeviceConnection;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** Implementation of the connection to an APPH device via ethernet.
 * @see dorrito.apph.conn.DeviceConnection */
public class LANDeviceConnection implements DeviceConnection {
    /**
     * Cleared at the start of each search and returned as the same instance, so a caller's list
     * changes on the next search.
     */
    private final ArrayList<APDevice> deviceList = new ArrayList<>();
    private APDevice currentDevice;
	
    protected Socket socket = null;
    protected BufferedReader inAPPH = null;
    protected PrintWriter outAPPH = null;
    
    private static final int port = 18; // tcp port 18 -> remote command 
    /**
     * Size of the first receive buffer in readBytes(N, timeout); the buffer then doubles up to N,
     * so a large N does not allocate everything up front.
     */
    private static final int READ_CHUNK = 65536;
    /**
     * Shared by the byte readers: sampleBytes and both readBytes variants clear it, and only a
     * complete read in readBytes(N, timeout) sets it true; that method also uses it as its
     * retry-loop condition.
     */
    private boolean measurementStatus = true;
    /**
     * Set only when LAN is enabled at construction; every public method tests it first.
     */
    private boolean loaded = false;
    
    /**
     * Set true only at the end of a successful verifyConnection and cleared by resetConnection and
     * disconnect; isConnected requires it.
     */
    private boolean verifiedConnection = false;
    /**
     * Starts true so that devices which skip the *TST? check count as passed.
     */
    private boolean selfTestPassed = true;
    
    /** initializes the Ethernet interface */
    public LANDeviceConnection() {
        if (!ConnectionManager.ENABLE_LAN) {
        	return;
        }
        loaded = true;
    }
    
    public boolean getMeasurementStatus() {
        if (!loaded) return false;
        return measurementStatus;
    }
    
    @Override
    public String toString() {
        return "LAN Device";
    }

    /**
     * Returns true as soon as the socket and streams are open, even if verifyConnection then
     * fails, so callers must use isConnected to know whether the link is usable; currentDevice
     * must already be set.
     */
    @Override
    public boolean connect() {
        if (!loaded) return false;
        try {
        	// Clears the verified flag before opening so isConnected stays false until
        	// verifyConnection succeeds.
        	resetConnection();
            socket = new Socket();
            socket.setKeepAlive(true);
            SocketAddress socketAddress = new InetSocketAddress(currentDevice.getIPAddressAsString(), port);

            try {
            	// A 500 ms connect timeout; on failure the method returns false and the
            	// unconnected socket stays in the field.
            	socket.connect(socketAddress, 500);
            } catch (IOException e) {
            	Log.e("Measurement.connect(): Connection to "+socketAddress+" refused.");
            	return false;
            }

			// Auto-flush only acts on println, so every write below uses print followed by an
			// explicit flush.
			this.outAPPH = new PrintWriter(this.socket.getOutputStream(), true);
			this.inAPPH = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
		} catch (ConnectException e) {
			Log.e("Measurement.connect(): Connection to " + currentDevice.getIPAddressAsString()+" refused. (ConnectException)");
			return false;
        } catch (UnknownHostException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
        
    	Log.c("Connected to device at "+currentDevice.getIPAddressAsString());
    	// Drops anything the device sent before the first query so it cannot be mixed into the
    	// *IDN? reply.
    	flushBuffer();
    	verifyConnection();
        return true;
    }
    
    private void resetConnection() {
    	verifiedConnection = false;
    }
    
    /**
     * The link counts as verified only if *IDN? returns non-empty text within 0.7 s; a reply after
     * 800 ms gives 0.8 > 0.7 and fails. A failed self test still sets verifiedConnection and only
     * clears selfTestPassed.
     */
    private boolean verifyConnection() {
        if (socket == null || !socket.isConnected()) return false;
        long t1 = System.currentTimeMillis();
        String resp1 = sendTestQuery("*IDN?");
        if (resp1 == null || resp1.isEmpty() || (System.currentTimeMillis()-t1)/1000.0 > 0.7) return false;
        ConfigManager.printMessage(eStat.START_CONNECTION, ConnectionManager.Board.NONE);
        // ------------------ *TST? check ------------------------
        
        selfTestPassed = true;
        if (currentDevice.isAPPH20GFamily() && APVersionControl.isFirmwareNewerOrEqual(currentDevice.getFWVersion(),"0.4.25")) {
            // Any non-zero result logs the code, reports DEVICE_TEST_ERROR, shows a 3-second
            // dialog and clears selfTestPassed.
            int test = (int) Helper.parseDouble(sendTestQuery("*TST?"),1);
            if (test != 0) {
                Log.e("verifying connection: '*TST?' -> %d", test);
                ConfigManager.printMessage(eStat.DEVICE_TEST_ERROR, ConnectionManager.Board.NONE, test);
                APDialogFactory.showShortInformation(3000, "Instrument self test failed.");
                selfTestPassed = false;
            } else {
                ConfigManager.printMessage(eStat.DEVICE_TEST_SUCCESS, ConnectionManager.Board.NONE);
            }
        }
        
        // connection is working:
        verifiedConnection = true;
        return true;
    }
    
    /**
     * Writes without checking isConnected, using the same newline framing as sendCommand.
     */
    private void sendTestCommand(String cmd) {
        String commandStr = cmd.trim();
        if (outAPPH == null) {
        	return;
        }
        this.outAPPH.print("\n"+commandStr+"\n");
        this.outAPPH.flush();
    }
    /**
     * Skips the isConnected check because verifyConnection calls it before verifiedConnection is
     * true. Returns null when nothing arrives in time, and an empty string when there is no
     * writer.
     */
    private String sendTestQuery(String query) {
        setTimeout(500);
        String response = "";
        String queryStr = query.trim();
        if (outAPPH == null) {
        	Log.w("  Sending Query "+queryStr+" failed.(LAN)");
        	return "";
        }
        long t = System.currentTimeMillis();
        try {
        	flushBuffer();
			this.outAPPH.print("\n"+queryStr+"\n");
			this.outAPPH.flush();
			int timeSum = 0;
			// timeSum counts only the sleep time, not the real elapsed time; the wait ends when it
			// reaches 510, after 51 polls of 10 ms.
			while (!inAPPH.ready()) {
			    if (timeSum > 500) {
                    Log.w("Query '%s' to LAN device -> no response (%.0f ms)", queryStr, ((System.currentTimeMillis()-t)*1.0));
			        return null;
			    }
        	    sleepMs(10);
        	    timeSum += 10;
        	}
        	// Lines received are joined with no separator, unlike sendQuery.
        	while (inAPPH.ready()) {
        		response += inAPPH.readLine() ;
        		sleepMs(5);
        	}
		} catch (IOException e) {}
        Log.c("Query to LAN device [%s]: %s -> '%s' (%.0f ms)", (ConnectionManager.currentBoard == 0) ? "A" : "B" , queryStr, response, ((System.currentTimeMillis()-t)*1.0));
        return response;
    }

    @Override
    public void disconnect() {
    	verifiedConnection = false;
        // The verified flag is cleared even when LAN is disabled.
        if (!loaded) return;
        try {
            if (socket != null) socket.close();
            // Dropping the reference makes isConnected false even if the flag were set again.
            socket = null;
        	if (currentDevice != null)
        		Log.c("Disconnected from device at "+currentDevice.getIPAddressAsString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isConnected() {
        if (!loaded) return false;
        if (socket != null && socket.isConnected() && verifiedConnection) return true;
        return false;
    }
    
    @Override
    public boolean isSelfTestPassed() {
        if (isConnected() && selfTestPassed)
            return true;
        return false;
    }

    @Override
    public boolean sendCommand(String cmd) {
        if (!loaded || !isConnected()) return false;
        String commandStr = cmd.trim();
        if (outAPPH == null) {
        	ConnectionManager.performRequestedDisconnect();
        	Log.w("  Sending Command "+commandStr+" failed.(LAN)");
        	return false;
        }
        this.outAPPH.print("\n"+commandStr+"\n");
		this.outAPPH.flush();
        // A 5 ms pause after each write spaces out successive commands.
        sleepMs(5);
        // The prefix is tested on the untrimmed cmd, so leading whitespace still lets such
        // commands be logged.
        if (!cmd.startsWith("CONF:NOIS:BOAR")) 
        	Log.c("Write to LAN device [%s]: %s    > %s", (ConnectionManager.currentBoard == 0) ? "A" : "B",  commandStr, Thread.currentThread());

        return true;
    }
    
    @Override
    public String sendQuery(String query) {
        if (!loaded || !isConnected()) return "";
        String queryStr = query.trim();
        if (outAPPH == null) {
        	Log.w("  Sending Query "+queryStr+" failed.(LAN)");
        	return "";
        }
        // The wait budget is five times the socket timeout: at 500 ms it gives up after timeSum
        // passes 2500 (251 polls). getTimeout returns 0 when no timeout is set, which makes temp
        // 0, so the query gives up after one 10 ms poll.
        int temp = 5*getTimeout(); // todo: rausfinden warum*5
        String response = "";
        long t = System.currentTimeMillis();
        try {
        	flushBuffer();
			this.outAPPH.print("\n"+queryStr+"\n");
			this.outAPPH.flush();
			int timeSum = 0;
        	while (!inAPPH.ready()) {
        		if (timeSum > temp) {  
        			Log.w("Query '%s' to LAN device -> no response  ", queryStr);
        			// With no response, a priority STOP request goes to ThreadManager before the
        			// empty result is returned.
        			ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
		            return "";
		        }
        	    sleepMs(10);
        	    timeSum += 10;
        	}
            int l = 0;
        	while (inAPPH.ready()) {
                // Lines are joined with "\n" between them, with none after the last.
                if (l > 0) response += "\n";
        		response += inAPPH.readLine() ;
        		l++;
        		sleepMs(5);
        	}
		} catch (IOException e) {}
        Log.c("Query to LAN device [%s]: %s -> '%s' (%.0f ms)    > %s",   (ConnectionManager.currentBoard == 0) ? "A" : "B" ,  queryStr, response, ((System.currentTimeMillis()-t)*1.0), Thread.currentThread());
        
        return response;
    }    
    
    @Override
    public byte[] sampleBytes(int N, int div, int ch) {
        if (!loaded || !isConnected()) return null;
        measurementStatus = false;
        flushBuffer();
        // ds is seconds per sample. Two channels at div 1 double it. For example, with an assumed
        // base rate of 1,000,000 and N = 65536, div = 1 and ch = 2, ds = 2e-6 and timeout = 1 +
        // 0.131 = 1.131 s.
        double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate();
        if (ch == 2 && div ==1) ds *= 2;
        double measurementDurationMs = N*ds*1000;
        double timeout = 1 + 1*(N)*(ds); // s
        int oldtimeout = getTimeout();
        setTimeout((int) (timeout*1000));
        Log.c("Reading 2^%.0f samples (%d bytes) from %d channels @div=%d (%.3fs/TO:%.3fs)\n", Math.log(N)/Math.log(2), 2*N*ch, ch, div, measurementDurationMs/1000, timeout);
        
        sendCommand(String.format("MEAS:NOIS?"));
        sleepMs(10);        
        // The value passed here in milliseconds is doubled again inside readBytes.
        byte outHeader[] = readBytes(8, (int) (timeout*1000));
        if (outHeader==null) {
        	measurementStatus = false;
        	return null;
		}
        int headerLength = ConnectionManager.getIntFrom4Bytes(outHeader, 0);
        // Only an empty header block is accepted, so the data length always sits at offset 4.
        if (headerLength != 0) {
        	measurementStatus = false;
        	return null;
        }
        int offset = 4+headerLength;
        int dataLength = ConnectionManager.getIntFrom4Bytes(outHeader, offset);
        // Halving and then doubling rounds an odd length down to even: 1001 becomes 500, and 1000
        // bytes are read.
        dataLength=dataLength/2;
        final byte outByte[] = readBytes(2*dataLength, (int)(timeout*1000));
        if (outByte==null) {
			measurementStatus = false; 
			return null;
		}
        setTimeout(oldtimeout);
        return outByte;
    }
    
    @Override
    public byte[] readBytes(int n) {
        if (!loaded || !isConnected()) return null;
        measurementStatus = false;
        flushBuffer();
        sleepMs(10);
        byte outHeader[] = readBytes(8, 500);
        if (outHeader==null) {
        	measurementStatus = false; 
        	return null;
        }
        int headerLength = ConnectionManager.getIntFrom4Bytes(outHeader, 0);
        if (headerLength != 0) {
        	measurementStatus = false;
        	return null;
        }
        int offset = 4+headerLength;
        int numberOfBytes = ConnectionManager.getIntFrom4Bytes(outHeader, offset);
        byte outByte[] = readBytes(numberOfBytes, 500);
        if (outByte==null) {
        	measurementStatus = false; return null;
        }
        return outByte;
    }
    
    @Override
    public boolean sendFirmware(File fwFile) {
        if (!loaded || !isConnected()) return false;
        if(fwFile == null) 
        	return false;
        DataOutputStream outStream;
        try {
        	sendCommand("DIAG:FW:DATA");
			outStream = new DataOutputStream(socket.getOutputStream());
			
			byte[] headerLengthBytes = Helper.get4ByteFromInt(0);
			byte[] headerBytes = new byte[0];
			byte[] dataLengthBytes = Helper.get4ByteFromInt((int) fwFile.length());
			FileInputStream fin = new FileInputStream(fwFile);
			byte[] dataBytes = new byte[(int) fwFile.length()];
			fin.read(dataBytes);
			fin.close();
	
			outStream.write(headerLengthBytes);
			outStream.write(headerBytes);
			outStream.write(dataLengthBytes);
			outStream.write(dataBytes);
			
			outStream.flush();
			sendCommand("DIAG:FW:UPD");
			disconnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
    }
    
    @Override
	public boolean sendBytes(byte[] dataBytes) {
        if (!loaded || !isConnected()) return false;
    	try {
			DataOutputStream outStream = new DataOutputStream(socket.getOutputStream());
			
			byte[] headerLengthBytes = Helper.get4ByteFromInt(0);
			byte[] headerBytes = new byte[0];
			byte[] dataLengthBytes = Helper.get4ByteFromInt(dataBytes.length);
	
			outStream.write(headerLengthBytes);
			outStream.write(headerBytes);
			outStream.write(dataLengthBytes);
			outStream.write(dataBytes);
			
			outStream.flush();
			return true;
		} catch (IOException e) {}
    	return false;
	}

    @Override
    public void setConnectionParameter(APDevice dev) {
        if (!loaded) return;
        currentDevice = dev;
    }
    
    @Override
    public List<APDevice> searchForDevices(List<APDevice.DeviceName> filter) {
		deviceList.clear();
        if (!loaded) return deviceList;
		try {
			MulticastSocket s = new MulticastSocket(9998);
			// A 1 ms receive timeout, so each attempt in getDevices waits at most about 1 ms.
			s.setSoTimeout(1);
			getDevices(s, 20, filter);
			getDevices(s, 50, filter);
			s.close();
		} catch (Exception e) {
		}
	    StringBuffer sb = new StringBuffer("LAN search: [");
		for (int i=0;i<deviceList.size();i++) {	
			if (i>0) sb.append(", ");
			sb.append(String.format("%s:%s", deviceList.get(i).getDeviceID(), deviceList.get(i).getHostName()));
		}
	    sb.append("]");
	    Log.c(sb.toString());
	    return deviceList;
    }
    
    /**
     * Sends one empty datagram to the limited broadcast address on port 9998, waits 10 ms, then
     * makes n receive attempts. A timeout or a reply that cannot be parsed is skipped on its own,
     * so a round always ends after n attempts.
     */
    private void getDevices(MulticastSocket s, int n, List<APDevice.DeviceName> filter) throws IOException {
    	String msg = "";
    	APDevice dev = null;
		byte[] buf = new byte[1000];
		InetAddress group = InetAddress.getByName("255.255.255.255");
		DatagramPacket recv = new DatagramPacket(buf, buf.length);
		DatagramPacket sendHi = new DatagramPacket(msg.getBytes(), msg.length(), group, 9998);
		s.send(sendHi);
		sleepMs(10);
		for (int i=0;i<n;i++){
			try {
				s.receive(recv);
				String message = new String(recv.getData(), 0, recv.getLength());
				dev = new APDevice();
				dev.setDeviceFromBroadcast(message, recv.getAddress());
				addDeviceToList(dev,filter);
			} catch (Exception e) {	
			}
		}
    }
    
    /**
     * Rejects a device that is invalid, excluded by the filter, or already listed; the contains
     * check, which uses APDevice equality, removes replies that show up in both probe rounds.
     */
    private boolean addDeviceToList(APDevice device, List<APDevice.DeviceName> filter) {
    	if(!device.isValid())
    		return false;
    	
    	if(!filterDevice(filter,device.getEDeviceName()))
    		return false;
    	
    	if(deviceList.contains(device))
    		return false;
    	
    	return deviceList.add(device);
    }
    
    /**
     * An empty filter accepts every device; otherwise the name must match an entry by reference
     * equality.
     */
    private boolean filterDevice(List<APDevice.DeviceName> filt, APDevice.DeviceName dev) {
    	if (filt.isEmpty())
    		return true;
    	Iterator<APDevice.DeviceName> iterator = filt.iterator();
    	while (iterator.hasNext()) {
    		APDevice.DeviceName eDev = iterator.next();
    		if (eDev == dev)
    			return true;
    	}
    	return false;
    }
    
    /**
     * An interrupt ends the sleep early and is not raised again.
     */
    private void sleepMs(int ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) {}
    }

    @Override
    public void flushBuffer() {
        if (!loaded) return;
        if (outAPPH != null) {
        	outAPPH.flush();
        }
        try {
			while (inAPPH != null && inAPPH.ready()) {
				sleepMs(5);
				inAPPH.readLine();
			}
		} catch (IOException e) {}
    }
    
    @Override
    public void clearDevice() {
        if(!loaded)
            return;
    
    
        flushBuffer();
    }
    
    /** reads N bytes from the socket's input stream, retrying up to three times on read errors.
     * 
     * @param N - number of expected bytes
     * @return byte array with data, or null on failure
     */
    @Override
    public byte[] readBytes(int N, int timeout) {
        if (!loaded || !isConnected()) return null;
        if (N < 0) {
            Log.w("invalid byte count: %d", N);
            return null;
        }
        if (timeout*2 <= 0) {
            Log.w("big timeout: %d (overflow to %d) -> set to max", timeout, timeout*2);
            timeout = Integer.MAX_VALUE;
        }else {
            timeout *= 2;
        }
    	
        // N = 0 gives an empty array; the loop does not run and the empty array is returned.
        byte outByte[] = new byte[Math.min(N, READ_CHUNK)];
        measurementStatus = false;
        if (socket == null) 
        	return null;
        int tryout;
        // This local shadows the BufferedReader field, so the bytes come straight from the
        // socket's input stream.
        DataInputStream inAPPH = null;
        try {
			inAPPH = new DataInputStream(socket.getInputStream());
			 tryout = 3;
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
        
        int oldTimeout = getTimeout();
        setTimeout(timeout);
        int read = 0;
        while (!measurementStatus) {
                    try {
                        while (read < N) {
                            if (read == outByte.length) {
                                // The buffer grows when full: for N = 200000 it goes from 65536 to
                                // 131072 to 200000.
                                outByte = Arrays.copyOf(outByte, (int) Math.min((long) N, 2L * outByte.length));
                            }
                            int len = inAPPH.read(outByte, read, outByte.length - read);
                            if (len < 0) {
                                throw new EOFException();
                            }
                            read += len;
                        }
                        measurementStatus = true;
                    } catch (IOException e) {
                        tryout--;
                        if (tryout < 0) {
                            setTimeout(oldTimeout);
                            return null;
                        }

            }
        }
        setTimeout(oldTimeout);
        return outByte;
    }

    @Override
    public void setTimeout(int ms) {
        if (!loaded || !isConnected()) return;
    	if (socket == null)
    		return;
		try {
			socket.setSoTimeout(ms);
		} catch (SocketException e) {
			Log.exception(e);
		}
        catch (IllegalArgumentException e){
            Log.exception(e);
        }
    }

    @Override
    public int getTimeout() {
        if (!loaded || !isConnected()) return 0;
    	if (socket == null) {
    		return 0;
    	}
		try {
			int timeout = socket.getSoTimeout();
			return timeout;
		} catch (SocketException e) {
			return 0;
		}
    }
    
    @Override
    public boolean isValid() {
        if (!loaded) return false;
        String ip = currentDevice.getIPAddressAsString();
        if (ip == null || ip.isEmpty() || ip.contains("0.0.0.0")) return false;
        return true;
    }

    /**
     * This connection gives no access to non-Dorrito devices: these methods return null or false,
     * or do nothing.
     */
    @Override
    public List<String> searchForNonDorritoDevices() {
        return null;
    }

    @Override
    public boolean connectToNonDorritoDevice(String address) {
        return false;
    }

    @Override
    public void disconnectFromNonDorritoDevice() {
        return;
    }

    @Override
    public void writeToNonDorritoDevice(String command) {
        return;
    }

    @Override
    public String readFromNonDorritoDevice() {
        return null;
    }

}
