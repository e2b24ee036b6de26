package dorrito.apph.conn;

import java.io.File;
import java.util.List;

/**
 * Common operations come first, then USB-specific and LAN-specific groups, then non-Dorrito device
 * access.
 */
public interface DeviceConnection
{
    /* COMMON ***************************************************************/
	
	
	/**
	 * Opens the connection to the devices
     */
    public boolean connect();
    
    /**
     * Closes the connection to the devices
     */
    public void disconnect();
    
    /**
     * Returns true if the current connection is valid
     */
    public boolean isConnected();

    /**
     * Reports whether the device self-test passed.
     */
    public boolean isSelfTestPassed();
    
    /**
     * Sends a single command to the selected board
     * @param cmd
     */
    public boolean sendCommand(String cmd);
    
    /**
     * Sends a single command to the selected board and returns the result
     * @param cmd
     */
    public String sendQuery(String cmd);
    
    /**
     * Sends a bootloader command and sample step_count times step_size bytes and concatenates the result
     * @param bootcmd
     */
    public byte[] sampleBytes(int bootcmd, int step_count, int step_size);

    /**
     * Sends a bootloader command and returns the result
     * @param bootcmd
     */
    public byte[] readBytes(int bootcmd);

    /**
     * Sends a bootloader command (i.e. read from FLASH) with size parameter and returns the result
     * @param bootcmd
     * @param sizeNbBytes
     */
    public byte[] readBytes(int bootcmd, int sizeNbBytes);

    /**
     * Sends a bootloader command given as array of bytes
     * @param ordered_message
     */
    public boolean sendBytes(byte[] ordered_message);


    
    /**
     * Sends a firmware binary file and try to flash the instruments
     * @param file
     */
    public boolean sendFirmware(File file);

    /**
     * Sets the device to connect to
     * @param device
     */
    public void setConnectionParameter(APDevice device);
    /* END COMMON ***********************************************************/
    
    
    
    /* USB  *****************************************************************/

	/**
	 * returns the current timeout
	 */
    public int getTimeout();

    /**
     * tests if a connection was established 
     * (i.e. link exists)
     */
    public boolean isValid();
    
	/**
	 * Clears the (found) device immediately after connection.
	 */
	public void clearDevice();
    
    /**
     * sets the current timeout for the transfers
     */
    public void setTimeout(int timeout);

    /* END USB *******************************************************************/
        
    
    
    
    /* LAN  *****************************************************************/
    
    /**
     * searches for devices
     * optional: search for specific devices (COM, WB, MWS,...)
     */
    public List<APDevice> searchForDevices(List<APDevice.DeviceName> devList);

    /**
     * searches for non-Dorrito devices
     */
    public List<String> searchForNonDorritoDevices();



    /* END LAN ***************************************************************/
    
    
    public void flushBuffer();

	
    
    /**
     * Connects to a non-Dorrito device at the given IPv4 address
     * @param IPv4address
     */
    public boolean connectToNonDorritoDevice(String IPv4address);
    /**
     * The non-Dorrito calls form a separate channel: connect by IPv4 address, then write, read and
     * disconnect.
     */
    public void disconnectFromNonDorritoDevice();
	public void writeToNonDorritoDevice(String input);
	public String readFromNonDorritoDevice();

}
