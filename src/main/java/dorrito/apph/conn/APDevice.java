package dorrito.apph.conn;

import dorrito.apph.config.Reference;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.Reference.ReferenceBoard;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.security.OEMManager.Brand;
import dorrito.apph.threadmanager.Helper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains informations about an APDevice and several parameters for correct data processing.
 */
public class APDevice implements Comparable<Object> {

	private DeviceName deviceName;
	private String hostName;
	private String serial,  fwVersion, company;
	private InetAddress ip;
	private String macAdress="";
	private Brand brand=Brand.DORRITO;

	private DeviceOption deviceOptions;
	private ConnectionType connectionType;
	private Case casing;
	private UserInterface u_if;
	private ControllerBoard controller;
	private AnalogBoard analogBoard;
	private boolean crossCorrelation, highPowerOption, gpibOption;
	private ADBoard adBoard;
	private ReferenceBoard reference;
	private int deviceIndex;
	private byte[] usbDesc;
	private String usbAdress;
	private boolean lowNoiseOption, pulsedOption;
	double baseSamplingRate=0;
	/** reference of board A [0] and B [1]; the hardware follows the decoded serial */
	private Reference[] references;
	private MeasurementType measurementMode;
	/** options the device reports in its '*OPT?' answer */
	private boolean optionLN, optionAM, optionPULSE, optionGPIB, optionBURST, optionAPN,
			optionTRAN, optionTSTAB, optionVCO, optionSPEC, optionLO, optionNPS;
	private double supplyMin, supplyMax;
	/** supply state of board A [0] and B [1] */
	private boolean[] supplyEnabled;
	private double[] supplyVoltage, supplyCurrent;
	private boolean dutTuneEnabled;
	private double dutTuneVoltage;
	private int availableFFTStages;
	private boolean externalReference10MEnabled;
	private boolean freqSearchDoneSinceConnect;

	/**
	 * Constructor
	 */
	public APDevice() {
		clear();
	}

	/**
	 * Constructor with device name
	 *
	 * @param name Device name
	 */
	public APDevice(DeviceName name) {
		clear();
		deviceName = name;
	}

	/**
	 * Set every parameter of this device to its default value. Use in constructor.
	 */
	public void clear() {
		connectionType=ConnectionType.NONE;
		deviceName = DeviceName.APPH20G;
		hostName = "NONE";
		serial = "000000000";
		deviceOptions = DeviceOption.SUPPLY_15V;
		fwVersion = "0.0";
		casing = Case.NONE;
		u_if = UserInterface.NONE;
		controller = ControllerBoard.NONE;
		analogBoard = AnalogBoard.ANALOG20G_2D;
		crossCorrelation = false;
		highPowerOption = false;
		gpibOption = false;
		adBoard = ADBoard.APPH_ADFPGA_1E;
		reference = ReferenceBoard.EXTERNAL;
		references = new Reference[] {new Reference(reference, ConnectionManager.Board.A), new Reference(reference, ConnectionManager.Board.B)};
		measurementMode = MeasurementType.PN_MEASUREMENT;
		optionLN = optionAM = optionPULSE = optionGPIB = optionBURST = optionAPN = false;
		optionTRAN = optionTSTAB = optionVCO = optionSPEC = optionLO = optionNPS = false;
		supplyMin = 0;
		supplyMax = 5;
		supplyEnabled = new boolean[2];
		supplyVoltage = new double[2];
		supplyCurrent = new double[2];
		dutTuneEnabled = false;
		dutTuneVoltage = 0;
		availableFFTStages = 8;
		externalReference10MEnabled = false;
		freqSearchDoneSinceConnect = false;
		deviceIndex = 0;
		lowNoiseOption=false;
		pulsedOption=false;
		baseSamplingRate=0;



		// An all-zero 4-byte address gives an IP value that is never null. getByAddress only
		// throws for a wrong length.
		byte[] addr = new byte[4];
		try {
			ip = InetAddress.getByAddress(addr);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set every parameter of this device depending on the device's response of an IDN query.
	 *
	 * @param response Response string retrieved from polling broadcast query 'IDN?'
	 * @param _ip IP address of the device
	 */
	public void setDeviceFromIDN(ConnectionType connType, String response, InetAddress _ip) {
		// A null or empty response leaves every field unchanged, including the connection type,
		// because clear() is skipped.
		if((response == null) || response.isEmpty())
		{
			return;
		}
		clear();
		connectionType = connType;
		try {
			StringTokenizer st = new StringTokenizer(response, ",");
			company = st.nextToken();
			hostName = st.nextToken();
			serial = st.nextToken();
			fwVersion = st.nextToken();
		} catch (NoSuchElementException e) {
			Log.exception(e);
		}
		ip = _ip;
		processSerial();
	}

	/**
	 * Set every parameter of this device depending by the response of a broadcast message.
	 *
	 * @param message Response string retrieved from polling broadcast query
	 * @param _ip IP address of the device
	 * @return returns weather this APDevice object was created successfully
	 */
	public boolean setDeviceFromBroadcast(String message, InetAddress _ip) {
		clear();
		connectionType = ConnectionType.ETHERNET;
		ip = _ip;
		// The message uses fixed columns: host name in 21..50, serial in 51..80, firmware in
		// 81..86. At least 111 characters are required, and a shorter message leaves the cleared
		// defaults.
		if (message.length() < 111) {
			return false;
			}
		deviceOptions = DeviceOption.NONE;
		hostName = message.substring(21, 51).trim();
		serial = message.substring(51, 81).trim();
		fwVersion = message.substring(81, 87).trim();
		// An empty firmware field becomes "-1" so version comparisons have a value.
		if (fwVersion.length() == 0) fwVersion = "-1";
		processSerial();
		return true;
	}

	/**
	 * Set every parameter of this device depending by the USB device description string.
	 *
	 * @param devStr Device description string of the connected device
	 * @param desc Raw USB device description of the connected device
	 * @return returns weather this APDevice object was created successfully
	 */
	public boolean setDeviceFromUSBDesc(String devStr, byte[] desc) {

		clear();
		connectionType = ConnectionType.USB;
		usbDesc = desc.clone();
		serial = getValidSerialFromUSB(devStr);
		if (serial == null) return false;
		deviceOptions = DeviceOption.NONE;

		// StringTokenizer treats "::" as a set of single-colon delimiters, so every colon splits.
		// The last token is kept as the host name.
		StringTokenizer st = new StringTokenizer(devStr, "::");
		while (st.hasMoreTokens()) hostName = st.nextToken();
		fwVersion = "0.0.0";
		processSerial();
		return true;
	}

	public void setUSBDevice(String hostname, String serial, String usbAddress){
		clear();
		connectionType = ConnectionType.USB;


		usbAdress=usbAddress;

		this.serial=serial;
		this.hostName=hostname;
		processSerial();

	}
	public void setGPIBDevice(String hostname, String serial, String gpibAddress){
		clear();
		connectionType = ConnectionType.GPIB;


		// The GPIB address is stored in the same field as the USB address, and getGPIBAdress reads
		// that field.
		usbAdress=gpibAddress;

		this.serial=serial;
		this.hostName=hostname;
		processSerial();

	}

	public String getGPIBAdress() {
		return getUSBAdress();
	}
	/**
	 * Returns USB address string
	 *
	 * @return    Returns USB address string
	 */
	public String getUSBAdress() {
		return usbAdress;
	}

	public byte[] getUSBDesc() {
		return usbDesc;
	}

	/**
	 * Returns valid Dorrito serial extracted from a USB device description
	 *
	 * @param devStr a USB device description string
	 * @return returns null if string is no valid Dorrito serial, returns the serial string otherwise
	 */
	public static String getValidSerialFromUSB(String devStr) {
		StringTokenizer st = new StringTokenizer(devStr, "::");
		String secondToLast = "", lastStr = "";
		while (st.hasMoreTokens()) {
			secondToLast = lastStr;
			lastStr = st.nextToken();
		}
		// A device string is valid only when its last "::"-separated token is INSTR and the token
		// before it is a serial.
		if (lastStr.equalsIgnoreCase("INSTR") && isSerial(secondToLast)) return secondToLast;

		return null;
	}

	/**
	 * Returns weather a given string represents an Dorrito serial number (three dash separated alphanumeric groups of 3, 9 and 4 characters)
	 *
	 * @param ser a string tested weather it is an Dorrito serial number
	 * @return returns weather a given string represents an Dorrito serial number
	 */
	static private boolean isSerial(String ser) {
		if (ser == null) return false;
		// Length 18 is exactly 3+9+4 plus two dashes. countTokens also rejects extra dashes.
		if (ser.length() != 18) return false;
		StringTokenizer st = new StringTokenizer(ser, "-");
		if (st.countTokens() != 3) return false;
		String first = st.nextToken(), second = st.nextToken(), third = st.nextToken();
		if (first.length() != 3 || second.length() != 9 || third.length() != 4) return false;
		if (isAlphaNumeric(first) && isAlphaNumeric(second) && isAlphaNumeric(third)) return true;
		else return false;
	}

	/**
	 * Tests if a string is an IP address. Works for IPv4.
	 *
	 * @param in This string will be tested to be an IP address
	 * @return    This method returns true if the string is an IP address, false otherwise.
	 */
	static public boolean isIP(String in) {
		if (in == null || in.equals("")) return false;
		String IPADDRESS_PATTERN = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
		Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
		Matcher matcher = pattern.matcher(in);
		if (matcher.find() && matcher.group().equals(in)) return true;
		return false;
	}

	/**
	 * Returns weather a given string is alphanumeric
	 *
	 * @param inputData the string which is tested
	 * @return returns true if the string is alphanumeric, false otherwise
	 */
	static private boolean isAlphaNumeric(String inputData) {
		return inputData.matches("[0-9a-zA-Z]+");
	}

	/**
	 * Returns the minimal ADC input voltage
	 *
	 * @return minimal ADC input voltage
	 */
	public double getMinADCVolt() {
		return adBoard.getMinVolt();
	}

	/**
	 * Returns the maximal ADC input voltage
	 *
	 * @return maximal ADC input voltage
	 */
	public double getMaxADCVolt() {
		return adBoard.getMaxVolt();
	}

	/**
	 * Returns the minimal controller input voltage
	 *
	 * @return minimal controller input voltage
	 */
	public double getMinISVolt() {
		return reference.getMinVolt(this);
	}

	/**
	 * Returns maximal controller input voltage
	 *
	 * @return maximal controller input voltage
	 */
	public double getMaxISVolt() {
		return reference.getMaxVolt(this);
	}

	/**
	 * Returns the analog to digital converter bits
	 *
	 * @return analog to digital converter bits
	 */
	public int getADCBits() {
		return adBoard.getBits();
	}

	/**
	 * Decodes the 18-character serial by fixed character positions: [0] family and brand, [1]
	 * model, [2] case, [4] user interface, [5] controller, [6] analog board, [7] options, [8]
	 * noise/pulsed or high power, [9] AD board, [10] reference, [11] GPIB, [14..17] the device
	 * index. Any other length only logs and leaves the clear() defaults in place.
	 */
	private void processSerial() {
		// A serial shorter than 18 characters would make the fixed indexes below throw, so the
		// length is checked before anything is read.
		if(!(serial.length() == 18))
			{
			Log.e("invalid serial: '%s' (hostname: %s)", serial, hostName);
			return;
			}

		char[] s = serial.toCharArray();
		// From here on, a serial whose first digit matches no family leaves the name UNKNOWN
		// instead of the clear() default.
		deviceName = DeviceName.UNKNOWN;
		if (s[0] == '1' || s[0] == '4') { // APSIN family
			if (s[1] == '1') deviceName = DeviceName.APSIN6010;
			else if (s[1] == '2') deviceName = DeviceName.APSIN20G;
			else if (s[1] == '5') deviceName = DeviceName.APSIN2010;
			else if (s[1] == '6') deviceName = DeviceName.APSIN4010;
			else if (s[1] == '7' || s[1] == '4') deviceName = DeviceName.APSIN12G;
			else if (s[1] == '8') deviceName = DeviceName.APSIN26G;
			// Example: for a serial ending in "0042", the index is 42. Characters 14..17 must be
			// decimal digits, because parseInt throws NumberFormatException on anything else, and
			// isSerial allows letters there.
			deviceIndex = Integer.parseInt(serial.substring(14, 18));
		} else if (s[0] == '2' || s[0] == '5') { // APPH6000 or 20G
			// First digit '5' marks the BNC brand and '2' marks Dorrito. Both decode the same way
			// after this point.
			if (s[0] == '5')
				brand=Brand.BNC;
			else
				brand=Brand.DORRITO;

			if (s[1] == '1' || s[1] == '3') { // APPH6000 or APPH30G
				if (s[1] == '1') deviceName = DeviceName.APPH6000;
				else if (s[1] == '3') deviceName = DeviceName.APPH30G;
				if (s[6] == '1') analogBoard = AnalogBoard.ANALOG_1C;
				else if (s[6] == '2') analogBoard = AnalogBoard.ANALOG_1D;
				else if (s[6] == '3') analogBoard = AnalogBoard.ANALOG_1E;
				else if (s[6] == '4') analogBoard = AnalogBoard.ANALOG_1F;
				else analogBoard = AnalogBoard.ANALOG_1F;
				deviceOptions = DeviceOption.SUPPLY_APPH6000;
				if (s[9] == '1') adBoard = ADBoard.APPH_AD_1B;
				else if (s[9] == '2') adBoard = ADBoard.APPH_AD_1C;
				else adBoard = ADBoard.APPH_AD_1C;
				// A reference digit that matches no branch keeps ReferenceBoard.EXTERNAL from clear().
				if (s[10] == '1' || s[10] == '2')
					reference = ReferenceBoard.INTERNAL_6010;
				else if (s[10] == '3')
					reference = ReferenceBoard.INTERNAL_IS400_VCXO;
				else if (s[10] == '4')
					reference = ReferenceBoard.INTERNAL_IS400_OCXO;
				else if (s[10] == '5')
					reference = ReferenceBoard.INTERNAL_IS6G;
				else if (s[10] == '6')
					reference = ReferenceBoard.INTERNAL_IS400_OCXO_15V;
			} else if (s[1] == '2' || s[1] == '4') {// APPH20G or APPH6040
				if (s[1] == '2') deviceName = DeviceName.APPH20G;
				else if (s[1] == '4') deviceName = DeviceName.APPH6040;
				if (s[6] == '1') analogBoard = AnalogBoard.ANALOG20G_1B;
				else if (s[6] == '2') analogBoard = AnalogBoard.ANALOG20G_1C;
				else if (s[6] == '3') analogBoard = AnalogBoard.ANALOG20G_2A;
				else if (s[6] == '4') analogBoard = AnalogBoard.ANALOG20G_2B;
				else if (s[6] == '5') analogBoard = AnalogBoard.ANALOG20G_2C;
				else if (s[6] == '6') analogBoard = AnalogBoard.ANALOG20G_2D;
				else analogBoard = AnalogBoard.ANALOG20G_1C;
				// For the 20G family, position 7 selects a single DeviceOption. The
				// crossCorrelation flag below reads the same position, so '1' also sets it.
				if (s[7] == '1') deviceOptions = DeviceOption.XCORR;
				else if (s[7] == '2') deviceOptions = DeviceOption.SUPPLY_5V;
				else if (s[7] == '3') deviceOptions = DeviceOption.SUPPLY_15V;
				else deviceOptions = DeviceOption.NONE;
				// Position 8 is a two-bit style code: 1 = low noise, 2 = pulsed, 3 = both. The
				// common block below also sets highPowerOption when this character is '1'.
				if(s[8]=='1')
					{
					lowNoiseOption = true;
					}
				else if(s[8]=='2')
					{
					pulsedOption = true;
					}
				else if(s[8]=='3')
					{
					pulsedOption = true;
					lowNoiseOption = true;
					}
				else
				{
                pulsedOption=false;
                lowNoiseOption=false;
				}

				if (s[9] == '1') adBoard = ADBoard.APPH_ADFPGA_1B;
				else if (s[9] == '2') adBoard = ADBoard.APPH_ADFPGA_1C;
				else if (s[9] == '3') adBoard = ADBoard.APPH_ADFPGA_1C_TD;
				else if (s[9] == '4') adBoard = ADBoard.APPH_ADFPGA_1D;
				else if (s[9] == '5') adBoard = ADBoard.APPH_ADFPGA_1E;
				else if (s[9] == '6') adBoard = ADBoard.APPH_ADFPGA_2A;
				else adBoard = ADBoard.APPH_ADFPGA_1C;
				if (s[10] == '5') reference = ReferenceBoard.INTERNAL_IS6G;
				else if (s[10] == '6') reference = ReferenceBoard.INTERNAL_IS400_OCXO_15V;
				else if (s[10] == '7') reference = ReferenceBoard.INTERNAL_APPHIS_1B;
				else if (s[10] == '8') reference = ReferenceBoard.INTERNAL_APPHIS_2A;
				else if (s[10] == '9') reference = ReferenceBoard.INTERNAL_APPHIS_2B;
			}
			// common for all APPH devices
			if (s[2] == '1') casing = Case.PORTABLE;
			else if (s[2] == '2') casing = Case.RACKMOUNT_1U;
			else if (s[2] == '3') casing = Case.RACKMOUNT_3U;
			if (s[4] == '0') u_if = UserInterface.NONE;
			else if (s[4] == '1') u_if = UserInterface.DISP;
			else if (s[4] == '2') u_if = UserInterface.HC;
			else if (s[4] == '3') u_if = UserInterface.TOUCH_PANEL;
			if (s[5] == '1') controller = ControllerBoard.ARM_CONT_1D;
			// These flags are set for both APPH families, so one character can carry a different
			// meaning in each family.
			if (s[7] == '1') crossCorrelation = true;
			if (s[8] == '1') highPowerOption = true;
			if (s[11] == '1') gpibOption = true;
			deviceIndex = Integer.parseInt(serial.substring(14, 18));
			}
	}

	/**
	 * Returns true if this device provides a valid Dorrito serial number or false otherwise.
	 *
	 * @return mothod returns true if this device provides a valid Dorrito serial number or false otherwise
	 */
	public boolean isValid() {
		return isSerial(serial);
	}

	/**
	 * Returns the AP-device name enumberator of Dorrito
	 *
	 * @return AP Device name enumerator of this device
	 */
	public DeviceName getEDeviceName() {
		return deviceName;
	}

	/**
	 * Returns the hostname of this device
	 *
	 * @return the hostname  of this device
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * Returns the serial number of this device
	 *
	 * @return the serial number of this device
	 */
	public String getSerial() {
		return serial;
	}

	/**
	 * Returns a string descriping the HW options of this device
	 *
	 * @return a string descriping the HW options of this device
	 */
	public String getOptionsAsString() {
		StringBuffer sb = new StringBuffer();
		int count = 0;
		if(!isAPPH()) return sb.toString();
		if(isAPPH20GFamily())
		{
			if (hasLowNoiseOption())
				{
				// count++ == 0 means only the first option gets no leading space, so options are
				// joined by single spaces.
				sb.append(String.format("%sLN", count++ == 0 ? "" : " "));
				}
			if(hasPulsedOption())
				{
				sb.append(String.format("%sPULSED", count++ == 0 ? "" : " "));
				}
			if (hasGBIP())
				{
				sb.append(String.format("%sGPIB", count++ == 0 ? "" : " "));
				}

		}
		else
		{
		if (hasCrosscorrelation()) sb.append(String.format("%sCC", count++ == 0 ? "" : " "));
		if (hasHighPower())sb.append(String.format("%sHP", count++ == 0 ? "" : " "));
		if (hasIS400Source()) sb.append(String.format("%sIS400", count++ == 0 ? "" : " "));
		if (hasIS6GSource()) sb.append(String.format("%sIS", count++ == 0 ? "" : " "));
		if (hasGBIP()) sb.append(String.format("%sGPIB", count++ == 0 ? "" : " "));
		}
		return sb.toString();
	}

	/**
	 * Returns the current firmware string
	 *
	 * @return the current firmware string
	 */
	public String getFWVersion() {
		return fwVersion;
	}

	/**
	 * Returns the current ip address
	 *
	 * @return InetAddress the current ip address
	 */
	public InetAddress getIPAddress() {
		return ip;
	}

	/**
	 * Returns weather a internal reference source is found
	 *
	 * @return weather a internal reference source is found
	 */
	public boolean hasInternalSource() {
		if(hasInternal6010Source() ||
			hasIS400Source() ||
			hasIS6GSource() ||
			hasAPPHISSource() ||
			hasAPPHISSource2X())
			return true;
		else
			return false;
	}

	public boolean hasAPPHISSource(){
		if(reference == ReferenceBoard.INTERNAL_APPHIS_1B) return true;
		return false;
	}
	public boolean hasAPPHISSource2X(){
		if(reference == ReferenceBoard.INTERNAL_APPHIS_2A || reference == ReferenceBoard.INTERNAL_APPHIS_2B) return true;
		return false;
	}
	/**
	 * Returns weather a internal 6010 source is found
	 *
	 * @return weather a internal 6010 source is found
	 */
	public boolean hasInternal6010Source() {
		if(reference == ReferenceBoard.INTERNAL_6010) return true;
		return false;
	}

	/**
	 * Returns weather a internal IS400 VCXO or OCXO is found
	 *
	 * @return weather a internal IS400 VCXO or OCXO is found
	 */
	public boolean hasIS400Source() {
		if (reference == ReferenceBoard.INTERNAL_IS400_VCXO ||
			  reference == ReferenceBoard.INTERNAL_IS400_OCXO ||
			  reference == ReferenceBoard.INTERNAL_IS400_OCXO_15V) return true;
		return false;
	}

	/**
	 * Returns weather a internal IS6G source is found
	 *
	 * @return weather a internal IS6G source is found
	 */
	public boolean hasIS6GSource() {
		if (reference == ReferenceBoard.INTERNAL_IS6G) return true;
		return false;
	}

	/**
	 * Returns weather a oven controlled oscillator is found
	 *
	 * @return weather a oven controlled oscillator is found
	 */
	public boolean hasOCXO() {
		if (reference == ReferenceBoard.INTERNAL_IS400_OCXO) return true;
		return false;
	}

	/**
	 * Returns weather a oven controlled oscillator (+15V) is found
	 *
	 * @return weather a oven controlled oscillator  (+15V) is found
	 */
	public boolean hasOCXO_15V() {
		if (reference == ReferenceBoard.INTERNAL_IS400_OCXO_15V) return true;
		return false;
	}

	public double getDutTuneMin()
		{
		if(analogBoard==AnalogBoard.ANALOG20G_2A)
			return 0;
		else if(analogBoard==AnalogBoard.ANALOG20G_2B)
			return 0;
		else if(analogBoard==AnalogBoard.ANALOG20G_2C)
			return 0;
		else if(analogBoard==AnalogBoard.ANALOG20G_2D)
			return -5;
		else
			return 0;
		}
	public double getDutTuneMax()
		{
		if(analogBoard==AnalogBoard.ANALOG20G_2A)
			return 15;
		else if(analogBoard==AnalogBoard.ANALOG20G_2B)
			return 15;
		else if(analogBoard==AnalogBoard.ANALOG20G_2C)
			return 15;
		else if(analogBoard==AnalogBoard.ANALOG20G_2D)
			return 20;
		else
			return 15;
		}

	/**
	 * get minimum tune range for VCXOs in V
	 *
	 * @return get minimum tune range for VCXOs in V
	 */
	public double getTuneMin() {
		if(reference==ReferenceBoard.INTERNAL_APPHIS_1B)
			return 0;
		else if(reference==ReferenceBoard.INTERNAL_APPHIS_2A)
			return 0;
		else if(reference==ReferenceBoard.INTERNAL_APPHIS_2B)
			return 0;
		else if(reference==ReferenceBoard.INTERNAL_IS400_OCXO || reference==ReferenceBoard.INTERNAL_IS400_VCXO)
			return 0;
		else if(reference==ReferenceBoard.INTERNAL_IS400_OCXO_15V)
			return 0;
		else if(reference==ReferenceBoard.INTERNAL_IS6G)
			return 0;
		else if(reference==ReferenceBoard.INTERNAL_6010)
			return -5;
		else
			return 0;
	}
	/**
	 * get maximum tune range for VCXOs in V
	 *
	 * @return get maximum tune range for VCXOs in V
	 */
	public double getTuneMax() {


		if(reference==ReferenceBoard.INTERNAL_APPHIS_1B)
			return 15;
		else if(reference==ReferenceBoard.INTERNAL_APPHIS_2A)
			return 15;
		else if(reference==ReferenceBoard.INTERNAL_APPHIS_2B)
			return 15;
		else if(reference==ReferenceBoard.INTERNAL_IS400_OCXO || reference==ReferenceBoard.INTERNAL_IS400_VCXO)
			return 5;
		else if(reference==ReferenceBoard.INTERNAL_IS400_OCXO_15V)
			return 15;
		else if(reference==ReferenceBoard.INTERNAL_IS6G)
			return 15;
		else if(reference==ReferenceBoard.INTERNAL_6010)
			return 5;
		else
			return 5;
	}

	/**
	 * Returns if device supports crosscorrelation
	 *
	 * @return true if device supports crosscorrelation
	 */
	public boolean hasCrosscorrelation() {
		return crossCorrelation;
	}

	/**
	 * returns if device supports high power mode
	 *
	 * @return if device supports high power mode
	 */
	public boolean hasHighPower() {
		return highPowerOption;
	}

	/**
	 * returns device specific device id integic index
	 *
	 * @return device specific integer index
	 */
	public String getDeviceID() {
		return String.format("%04d", deviceIndex);
	}

	/**
	 * Returns the analog car board
	 *
	 * @return  analog car board
	 */
	public AnalogBoard getAnalogBoard() {
		return analogBoard;
	}

	/**
	 * Returns weather the analog car board is older than a given board type
	 *
	 * @param board a given board type
	 * @return  weather the analog car board is older than a given board type
	 */
	public boolean hasAnalogOlderThan(AnalogBoard board) {
		return !hasAnalogOrNewer(board);
	}

	/**
	 * Returns weather the analog car board is newer or equal than a given board type
	 *
	 * @param board a given board type
	 * @return  weather the analog car board is newer or equal than a given board type
	 */
	public boolean hasAnalogOrNewer(AnalogBoard board) {
		// Newer means later in the same board line. The two lines are never compared with each
		// other. An argument outside both lines, such as NONE, counts as satisfied.
		AnalogBoard b = analogBoard;
		switch (board) {
			case ANALOG_1C:
				if (b == AnalogBoard.ANALOG_1C
						|| b == AnalogBoard.ANALOG_1D
						|| b == AnalogBoard.ANALOG_1E
						|| b == AnalogBoard.ANALOG_1F)
					return true;
				else
					return false;
			case ANALOG_1D:
				if (b == AnalogBoard.ANALOG_1D
						|| b == AnalogBoard.ANALOG_1E
						|| b == AnalogBoard.ANALOG_1F)
					return true;
				else
					return false;
			case ANALOG_1E:
				if (b == AnalogBoard.ANALOG_1E
						|| b == AnalogBoard.ANALOG_1F)
					return true;
				else
					return false;
			case ANALOG_1F:
				if (b == AnalogBoard.ANALOG_1F)
					return true;
				else
					return false;
			case ANALOG20G_1B:
				if (b == AnalogBoard.ANALOG20G_1B
						|| b == AnalogBoard.ANALOG20G_1C
						|| b == AnalogBoard.ANALOG20G_2A
						|| b == AnalogBoard.ANALOG20G_2B
						|| b == AnalogBoard.ANALOG20G_2C
						|| b == AnalogBoard.ANALOG20G_2D
						|| isAnalog3AOrNewer(b))
					return true;
				else
					return false;
			case ANALOG20G_1C:
				if (b == AnalogBoard.ANALOG20G_1C
						|| b == AnalogBoard.ANALOG20G_2A
						|| b == AnalogBoard.ANALOG20G_2B
						|| b == AnalogBoard.ANALOG20G_2C
						|| b == AnalogBoard.ANALOG20G_2D
						|| isAnalog3AOrNewer(b))
					return true;
				else
					return false;
			case ANALOG20G_2A:
				if (b == AnalogBoard.ANALOG20G_2A
						|| b == AnalogBoard.ANALOG20G_2B
						|| b == AnalogBoard.ANALOG20G_2C
						|| b == AnalogBoard.ANALOG20G_2D
						|| isAnalog3AOrNewer(b))
					return true;
				else
					return false;
			case ANALOG20G_2B:
				if (b == AnalogBoard.ANALOG20G_2B
						|| b == AnalogBoard.ANALOG20G_2C
						|| b == AnalogBoard.ANALOG20G_2D
						|| isAnalog3AOrNewer(b))
					return true;
				else
					return false;
			case ANALOG20G_2C:
				if (b == AnalogBoard.ANALOG20G_2C
						|| b == AnalogBoard.ANALOG20G_2D
						|| isAnalog3AOrNewer(b))
					return true;
				else
					return false;
			case ANALOG20G_2D:
				if (b == AnalogBoard.ANALOG20G_2D
						|| isAnalog3AOrNewer(b))
					return true;
				else
					return false;
			case ANALOG20G_3A:
			case ANALOG20G_3B:
			case ANALOG20G_3C:
			case ANALOG20G_4A:
				return isAnalog3AOrNewer(b) && b.compareTo(board) >= 0;
			default:
				return true;
		}
	}

	/** The 20G boards from 3A on follow each other in the enum, before NONE. */
	private static boolean isAnalog3AOrNewer(AnalogBoard b) {
		return b.compareTo(AnalogBoard.ANALOG20G_3A) >= 0 && b != AnalogBoard.NONE;
	}

	public boolean hasAnalogNewerOrEqualThan(AnalogBoard board) {
		return hasAnalogOrNewer(board);
	}

	/**
	 * Returns this device name's IP address
	 *
	 * @return ip address of  this device name
	 */
	public String getIPAddressAsString() {
		// For USB and GPIB devices, the stored address string is returned instead of the IP.
		if(getConnectionType()==ConnectionType.USB)
			return getUSBAdress();
		if(getConnectionType()==ConnectionType.GPIB)
			return getGPIBAdress();
		String out = ip.getHostAddress();
		if (isIP(out))
			return out;
		else
			return "0.0.0.0";
	}

	public void setConnectionType(ConnectionType connType) {
		connectionType = connType;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object o) {
		if (o == null) return 1;
		if (this.getClass() != o.getClass()) return 1;

		APDevice oAPD = (APDevice) o;

		if(oAPD.getConnectionType()!=getConnectionType())
			{
			if (getConnectionType()==ConnectionType.USB)
				return -1;
			else
				return 1;
			}
		else
			{
			if (getConnectionType()==ConnectionType.USB && oAPD.getConnectionType()==ConnectionType.USB)
			  return 0;
			}

		if (getConnectionType()==ConnectionType.GPIB && oAPD.getConnectionType()==ConnectionType.GPIB)
			  return 0;


		// Dots are replaced by '0' so an IP string could be read as a number. The result is only
		// used for the USB/GPIB/empty checks below; ordering is by device index.
		String aStr = getIPAddressAsString().replace('.', '0'), bStr = oAPD.getIPAddressAsString().replace('.', '0');
		if (aStr.startsWith("USB") || bStr.startsWith("USB")) return -1;
		if (aStr.startsWith("GPIB") || bStr.startsWith("GPIB")) return -1;
		if (aStr.isEmpty() || bStr.isEmpty()) return -1;

		double a = Double.parseDouble(getDeviceID());
		double b = Double.parseDouble(oAPD.getDeviceID());
		// Sorts by descending device index. Example: this index 5 and other index 12 give 7, so
		// this device sorts after. USB sorts before every other connection type, and two devices
		// of the same USB or GPIB type compare equal.
		return (int)(b-a);


	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (this.getClass() != o.getClass()) return false;
		APDevice oAPD = (APDevice) o;

		if(oAPD.getConnectionType()!=getConnectionType())
			return false;
		else
			{
			// Any two USB devices, and likewise any two GPIB devices, count as equal whatever
			// their addresses.
			if (getConnectionType()==ConnectionType.USB && oAPD.getConnectionType()==ConnectionType.USB)
				return true;
			}

		if (getConnectionType()==ConnectionType.GPIB && oAPD.getConnectionType()==ConnectionType.GPIB)
			return true;

		String aStr = getIPAddressAsString().replace('.', '0'), bStr = oAPD.getIPAddressAsString().replace('.', '0');
		if (aStr.isEmpty() || bStr.isEmpty()) return false;
		double a = Double.parseDouble(aStr), b = Double.parseDouble(bStr);
		if (a == b)
			return true;
		else
			return false;
	}

	/**
	 * String representation of the device name
	 *
	 * @return String representation of the device name
	 */
	public String toString() {
		String connStr = "???";
		if (connectionType == ConnectionType.ETHERNET) {
			connStr = ip.getHostAddress();
		} else if (connectionType == ConnectionType.USB) {
			connStr = "USB";
		} else if (connectionType == ConnectionType.GPIB) {
			connStr = "GPIB";
		}else {
			return connStr + ": " + hostName;
		}
		String devStr = hostName;
		if (!isValid()) return connStr + ": Unknown";
		// The index is formatted as a double with no decimals and padded to four digits, for
		// example 7 becomes "0007".
		if (deviceName.isAPPH()) return String.format("%04.0f: ", (double) deviceIndex) + devStr + " (" + connStr + ")";
		else return String.format("%04.0f: %s (%s)", (double) deviceIndex, devStr, connStr);
	}

	/**
	 * Returns extended string representation of this device
	 *
	 * @return extended string representation of this device
	 */
	public String extendedString() {
		String outStr = "company:    " + company + "\n" +
										"name:       " + hostName + "\n" +
										"connection: " + connectionType + "\n" +
										"serial:     " + serial ;
			outStr +=  "\n  Device:       " + deviceName +
								 "\n  Case:         " + casing +
								 "\n  XCorr:        " + crossCorrelation +
								 "\n  High Power:   " + highPowerOption +
								 "\n  Contr. Board: " + controller.name +
								 "\n  AD Board:     " + adBoard.name +
								 "\n  Analog Board: " + analogBoard.name +
								 "\n  Int. Source:  " + reference +
								 "\n  Index:        " + deviceIndex;
		outStr +=	"\nfw:         " + fwVersion;

		return outStr;
	}

	/**
	 * Returns the MAC address of the device, if available
	 *
	 * @return the MAC address of the device, if available
	 */
	public String getMAC(){
		return macAdress;
	}

	private static boolean isValidMAC(String mac) {
		if(mac==null) return false;
		// Six hex pairs, each followed by a colon except the last, which is followed by the end of
		// the string. Example: "00:1a:2b:3c:4d:5e".
		Matcher m = Pattern.compile("^([0-9a-fA-F]{2}(:|$)){6}$").matcher(mac);
		return m.matches();
	}

	/**
	 * Set the MAC address of this device
	 * @param mac    MAC address of this device
	 */
	public void setMAC(String mac){
		if(isValidMAC(mac) )
			macAdress = mac;
		else
			macAdress = "not available";
	}

	/**
	 * Returns the available reference source
	 *
	 * @return returns the available reference source
	 */
	public ReferenceBoard getAvailableInternalSource() {
		return reference;
	}

	/**
	 * Returns the C cap array of the analog board
	 *
	 * @return c cap array
	 */
	public double[] getCArray() {
		return analogBoard.getCArray();
	}

	/**
	 * returns the maximal power frequency of this device
	 *
	 * @return maximal power frequency of this device
	 */
	public double getMaxPowerFrequency()
		{
		// An IS400 reference caps the frequency at 3.2 GHz before the model is even checked.
		if(hasIS400Source())
			return 3.2e9;

		if(isAPPH30G() || isAPPH20G())
			{
			if (getAnalogBoard()==AnalogBoard.ANALOG20G_2A)
				return 20.5e9;
			if (getAnalogBoard()==AnalogBoard.ANALOG20G_2B)
				return 26e9;
			if (getAnalogBoard()==AnalogBoard.ANALOG20G_2C)
				return 28e9;
			if (getAnalogBoard()==AnalogBoard.ANALOG20G_2D)
				return 28e9;

			return 15e9;
			}
		if (isAPPH6040())
			return 7.1e9;
		if (isAPPH6000())
			return 6.1e9;

		return 6.1e9;
		}

	/**
	 * Returns the highest CW output frequency of a device, without taking any phase noise limitations into account
	 *
	 * @return the highest CW output frequency of a device
	 */
	public double getMaxDutFrequency()
		{
		if(hasIS400Source())
			return 3.2e9;

		if(isAPPH30G())
			return 28e9;
		if(isAPPH20G())
			return 30e9;
		if (isAPPH6040())
			return 7.05e9;
		if (isAPPH6000())
			return 6.1e9;

		return 6.1e9;
		}

	/**
	 * Retrieve the base sampling rate
	 *
	 * @return the base sampling rate of this device
	 */
	public double getBaseSamplingRate(){
		// Without an AD board the plain AD sampling rate is used, and nothing is cached.
		if(adBoard==null) return ADBoard.BASE_FS_AD; //set to standard sampling rate
		// The value is cached after the first lookup. clear() resets it, so a device reused
		// for a different board looks the rate up again.
		if(baseSamplingRate<=0)
			{
			if(isAPPH20GFamily())
				{
				// This may query the connected instrument. Only the 20G family uses the
				// board-specific rate.
				baseSamplingRate = adBoard.getBaseSamplingRate();
				}
			else
				baseSamplingRate = ADBoard.BASE_FS_AD;
			}
		return baseSamplingRate;
	}

	public double[] getGainStages(){
		if(isAPPH20GFamily())
		{

		// Boards from 2A onward have six gain stages. Older 20G boards have four.
		if(hasAnalogOrNewer(AnalogBoard.ANALOG20G_2A))
			return new double[]{0,12,20,32,44,56};
		else
			return new double[]{0,20,26,46};
		}
		else
			return new double[]{0,10,20,30,40,50,60};
	}

	private boolean checkGainStagesFeasability(double[] d){
		// Accepts 3 to 7 stages, each between 0 and 70 dB inclusive.
		if(d.length<3 || d.length > 7) return false; // between 3 and 7 gain stages
		for(double dd : d) {
			if(dd<0 || dd>70) return false;// not more than 70 dB
		}
		return true;
	}

	/**
	 * Returns weather this device is a APPH device
	 *
	 * @return weather is APPH
  	*/
	public boolean isAPPH()
		{
		return deviceName.isAPPH();
		}

	/**
	 * Returns weather this device is a APPH6000 or APPH30G
	 *
	 * @return weather is APPH6000 or APPH30G
  	*/
	public boolean isAPPH6000Family()
		{
		if(deviceName == DeviceName.APPH6000 ||
		   deviceName == DeviceName.APPH30G)
			return true;
		else
			return false;
		}

	/**
	 * Returns weather this device is a APPH6040 or APPH20G
	 *
	 * @return weather is APPH6040 or APPH20G
  	*/
	public boolean isAPPH20GFamily()
		{
		if(deviceName == DeviceName.APPH20G ||
		   deviceName == DeviceName.APPH33G ||
		   deviceName == DeviceName.APPH40G ||
		   deviceName == DeviceName.APPH6040)
			return true;
		else
			return false;
		}

	/**
	 * Returns weather this device is a APPH20G device
	 *
	 * @return weather this device is a APPH20G device
  */
	public boolean isAPPH20G()
		{
		if(deviceName==DeviceName.APPH20G) return true;
		return false;
		}

	/**
	 * Returns weather this device is a APPH30G device
	 *
	 * @return weather this device is a APPH30G device
     */
	public boolean isAPPH30G()
		{
		if(deviceName==DeviceName.APPH30G) return true;
		return false;
		}

	/**
	 * Returns weather this device is a APPH6000 device
	 *
	 * @return weather this device is a APPH6000 device
  */
	public boolean isAPPH6000()
		{
		if(deviceName==DeviceName.APPH6000) return true;
		return false;
		}

	/**
	 * Returns weather this device is a APPH6040 device
	 *
	 * @return weather this device is a APPH6040 device
  */
	public boolean isAPPH6040()
		{
		if(deviceName==DeviceName.APPH6040) return true;
		return false;
		}

	/**
	 * Returns weather this device has general purpose interface bus
	 *
	 * @return weather this device has general purpose interface bus
  */
	public boolean hasGBIP()
		{
		return gpibOption;
		}

	/**
	 * get company short name, e.g. "Dorrito"
	 *
	 * @return company short name
	 */
	public String getCompanyShortName()
		{
		if(getDeviceBrand() == Brand.BNC) return "BNC";
		return "Dorrito";
		}

	/**
	 * get company long name, e.g. "Dorrito AG, Switzerland"
	 *
	 * @return company long name
	 */
	public String getCompanyLongName()
		{
		if(getDeviceBrand() == Brand.BNC) return "Berkeley Nucleonics Corporation";

		return "Dorrito AG, Switzerland";
		}

	/**
	 * Get Dorrito OEM brand
	 *
	 * @return Dorrito OEM brand
	 */
	public Brand getDeviceBrand()
		{
		 return brand;
		}

	/**
	 * Get weather this device has a phase noise measurment option for an external supply voltage
	 *
	 * @return  weather this device has a phase noise measurment option for an external supply voltage
	 */
	public boolean hasSupplyOption()
		{
		if(deviceOptions == DeviceOption.SUPPLY_APPH6000 ||
			 deviceOptions == DeviceOption.SUPPLY_5V ||
			 deviceOptions == DeviceOption.SUPPLY_15V)
			return true;
		else
			return false;
		}

	/**
	 * Returns weather this device has VCO characterization option
	 *
	 * @return weather this device has VCO characterization option
	 */
	public boolean hasVCOCharacterization()
		{
		if(isAPPH20GFamily())
			{
			if (getAnalogBoard()==AnalogBoard.ANALOG20G_2A && hasSupplyOption())
				return !hasVCOATECharacterization();
			if (getAnalogBoard()==AnalogBoard.ANALOG20G_2B && hasSupplyOption())
				return !hasVCOATECharacterization();
			if (getAnalogBoard()==AnalogBoard.ANALOG20G_2C && hasSupplyOption())
				return !hasVCOATECharacterization();
			if (getAnalogBoard()==AnalogBoard.ANALOG20G_2D && hasSupplyOption())
				return !hasVCOATECharacterization();
			}
		return false;
		}

	/**
	 * Returns weather this device has advanced VCO characterization option
	 *
	 * @return weather this device has advanced VCO characterization option
	 */
	public boolean hasVCOATECharacterization()
		{
		// The advanced option needs firmware at or above this version. hasVCOCharacterization
		// returns its complement, so the two are never both true.
		boolean minFW = APVersionControl.isFirmwareNewerOrEqual(getFWVersion(),"0.4.62b2");
		if(isAPPH20GFamily())
			{
			if (getAnalogBoard()==AnalogBoard.ANALOG20G_2A && hasSupplyOption())
				return minFW;
			if (getAnalogBoard()==AnalogBoard.ANALOG20G_2B && hasSupplyOption())
				return minFW;
			if (getAnalogBoard()==AnalogBoard.ANALOG20G_2C && hasSupplyOption())
				return minFW;
			if (getAnalogBoard()==AnalogBoard.ANALOG20G_2D && hasSupplyOption())
				return minFW;
			}
		return false;
		}

	/**
	 * Returns weather this device has spectrum monitoring option
	 *
	 * @return weather this device has spectrum monitoring option
	 */
	public boolean hasSpectrumMonitoring()
		{
		return false;
		}

	/**
	 * Returns weather this device has additive phase noise option
	 *
	 * @return weather this device has additive phase noise option
	 */
	public boolean hasAdditivePhaseNoise()
		{
		return true;
		}

	/**
	 * Returns weather this device has time domain analysis option
	 *
	 * @return weather this device has time domain analysis option
	 */
	public boolean hasTimeDomainAnalysis()
		{
		// Only an analog 2A board paired with a time-domain-capable AD board qualifies.
		if(isAPPH20GFamily())
				if(getAnalogBoard()==AnalogBoard.ANALOG20G_2A)
					if(adBoard==ADBoard.APPH_ADFPGA_1C_TD) return true;
					else if(adBoard==ADBoard.APPH_ADFPGA_1D) return true;
		return false;
		}

	public boolean hasTransientAnalysis()
		{
		if(isAPPH20GFamily())
			{
				if(getAnalogBoard()==AnalogBoard.ANALOG20G_2B)
					if(adBoard==ADBoard.APPH_ADFPGA_1C_TD) return true;
					else if(adBoard==ADBoard.APPH_ADFPGA_1D) return true;
					else if(adBoard==ADBoard.APPH_ADFPGA_1E) return true;
				if(getAnalogBoard()==AnalogBoard.ANALOG20G_2C)
					if(adBoard==ADBoard.APPH_ADFPGA_1C_TD) return true;
					else if(adBoard==ADBoard.APPH_ADFPGA_1D) return true;
					else if(adBoard==ADBoard.APPH_ADFPGA_1E) return true;
				if(getAnalogBoard()==AnalogBoard.ANALOG20G_2D)
					if(adBoard==ADBoard.APPH_ADFPGA_1C_TD) return true;
					else if(adBoard==ADBoard.APPH_ADFPGA_1D) return true;
					else if(adBoard==ADBoard.APPH_ADFPGA_1E) return true;
			}
		return false;
		}


	public boolean hasExternalTrigger()
		{
		if(isAPPH20GFamily())
			{
				if(adBoard==ADBoard.APPH_ADFPGA_1E) return true;
				if(adBoard==ADBoard.APPH_ADFPGA_1E) return true;
				if(adBoard==ADBoard.APPH_ADFPGA_1E) return true;
			}

		// Every other device reports no external trigger.
		return false;
		}


	public boolean hasReferenceBuffer()
		{
		if(isAPPH20GFamily())
			{
				if(getAnalogBoard()==AnalogBoard.ANALOG20G_2A) return false;
				if(getAnalogBoard()==AnalogBoard.ANALOG20G_2B) return false;
				if(getAnalogBoard()==AnalogBoard.ANALOG20G_2C) return false;
				if(getAnalogBoard()==AnalogBoard.ANALOG20G_2D) return false;
			}
		// Only 20G-family devices with board 2A or later lack the buffer. Every other device
		// reports it as present.
		return true;
		}

	public boolean hasLowNoiseOption()
		{
		return lowNoiseOption;
		}

	public boolean hasPulsedOption()
		{
		return pulsedOption;
		}

	public boolean hasHighSensitivityOption()
		{
		if(isAPPH20GFamily())
			if(hasAPPHISSource2X()) return true;
		return false;
		}

	/**
	 * Returns the ReferenceMode of board A, describing the state of the reference noise mode
	 *
	 * @return the state of the reference noise mode
	 */
	public ReferenceMode getReferenceNoiseMode(){
		return getReferenceMode(ConnectionManager.Board.A);
	}
	/**
	 * Sets the ReferenceMode of both boards to a different mode
	 *
	 */
	public void setReferenceNoiseMode(ReferenceMode m){
		setReferenceMode(m, ConnectionManager.Board.BOTH);
	}

	/**
	 * Returns weather this device is capable of tuning the reference source
	 *
	 * @return Returns weather this APPH20G family device is capable of tuning its reference
	 * source from GUI input. False otherwise.
	 */
	public boolean hasDutTune(){
		if(isAPPH20GFamily()) {
			if(hasAnalogOrNewer(AnalogBoard.ANALOG20G_2B)) return true;
		}
		return false;
	}

	public boolean isDDSSpur(double f, double freq){
		// Uses the current device from ConnectionManager, not this instance, to choose the spur
		// model.
		if(ConnectionManager.getCurrentDevice().hasAPPHISSource()){
			boolean valid=true;
			int j=0;
			int k=0;
			int z=0;
			double R=0;

			// APPHIS source: for each harmonic k from 1 to 299, R is the distance of k*freq from
			// the nearest multiple of 3 GHz, which is at most 1.5 GHz. Example: freq = 4 GHz and k
			// = 1 give 4/3 = 1.333, fraction 0.333, so R = 1 GHz.
			for(k=1;k<300 && valid;k++){
				R=k*freq/3e9;
				R-=(int)R;
				if(R>0.5) R=1-R;
				R*=3e9;
					for(z=1; z<(2*k+1) && valid; z++)
						{
						double x1=Math.abs(R-freq)/z;
						double x2=Math.abs(R-freq)*z;
						double x3=R*z;
						double x4=R/z;

						// f counts as a spur when it lies within 1% of any of the products or
						// quotients of R and |R-freq|. The loop stops as soon as one candidate
						// matches.
						valid=valid&&(Math.abs(x1-f)/f>0.01);
						valid=valid&&(Math.abs(x2-f)/f>0.01);
						valid=valid&&(Math.abs(x3-f)/f>0.01);
						valid=valid&&(Math.abs(x4-f)/f>0.01);
						}
			}
			if(ConfigManager.enableLowNoiseMode){
				j=1;
				while(j<6 && valid){
					// In low noise mode, frequencies within 4% of 10, 20, 30, 40 or 50 MHz are
					// also counted as spurs.
					valid=valid&&((Math.abs(j*1e7-f)/f)>0.04);
					j++;
					}

				}
			// Returns true when f is treated as a spur, that is, when some candidate lay within
			// tolerance.
			return !valid;
		}
		boolean valid=true;
		int j=0;
		int k=0;
		double R=0;

		//mod 1 GHz
		for(k=1;k<5 && valid;k++){
			// Other sources: R is the distance of k*freq (k = 1..4) from the nearest multiple of 1
			// GHz. The tolerance here is 5%.
			R=k*freq/1e9;
			while(R>1) R-=1;

			if(R>0.5) R=1-R;
			R*=1e9;
			valid = (valid && Math.abs(Math.abs(R - freq) - f) / f > 0.05);
			valid = (valid && Math.abs(0.5*Math.abs(R - freq) - f) / f > 0.05);
			valid = (valid && Math.abs(1.5*Math.abs(R - freq) - f) / f > 0.05);
			valid = (valid && Math.abs(2.0*Math.abs(R - freq) - f) / f > 0.05);
			valid = (valid && Math.abs(2.5*Math.abs(R - freq) - f) / f > 0.05);

			valid = (valid && Math.abs(3.5*Math.abs(R - freq) - f) / f > 0.05);

			// Integer multiples 3..48 of |R-freq| are tested. Together with the fixed factors
			// above, this also covers 0.5, 1, 1.5, 2, 2.5 and 3.5.
			for(j=3;j<49 && valid;j+=1)
				valid=valid&&(Math.abs(j*Math.abs(R-freq)-f)/f>0.05);

		}

			if(!valid) Log.i("evaluateSpurs: remove spur at "+f);
			return !valid;
	}

	public boolean hasDutTuneStat(){
		if(isAPPH20GFamily() && hasDutTune()){
			// Needs a DUT-tunable device and firmware at or above this version.
			return APVersionControl.isFirmwareNewerOrEqual(getFWVersion(),"0.4.62");
		}
		return false;
	}

	/**
	 * Returns weather an external pre scaler exists
	 *
	 * @return weather an external pre scaler exists
	 */
	public boolean hasExternalPrescaler(){
			if(isAPPH20GFamily())
				return !hasAnalogOrNewer(AnalogBoard.ANALOG20G_2A);
			return false;
	}

	/**
	 * Returns weather this device has an ADFPGA 2A board
	 *
	 * @return weather this device has an ADFPGA 2A board
	 */
	public boolean hasFPGA2AorHigher(){
		if(adBoard==ADBoard.APPH_ADFPGA_2A) return true;
		return false;
	}

	public void setDeviceBrand(Brand brand) {
		this.brand = brand;
	}

	public String getFirmwareVersion() {
		return fwVersion;
	}

	public DeviceName getDeviceName() {
		return deviceName;
	}

	/**
	 * @return company and device name, e.g. for reports
	 */
	public String getFullName() {
		return String.format("%s %s", getCompanyShortName(), deviceName);
	}

	public String getAddressAsString() {
		return getIPAddressAsString();
	}

	public boolean hasValidSerial() {
		return isValid();
	}

	public MeasurementType getMeasurementMode() {
		return measurementMode;
	}

	public void setMeasurementMode(MeasurementType mode) {
		measurementMode = mode;
	}

	public boolean hasOptionLN() {
		return optionLN;
	}

	public void setOptionLN(boolean enable) {
		optionLN = enable;
	}

	public boolean hasOptionAM() {
		return optionAM;
	}

	public void setOptionAM(boolean enable) {
		optionAM = enable;
	}

	public boolean hasOptionPULSE() {
		return optionPULSE;
	}

	public void setOptionPULSE(boolean enable) {
		optionPULSE = enable;
	}

	public boolean hasOptionGPIB() {
		return optionGPIB;
	}

	public void setOptionGPIB(boolean enable) {
		optionGPIB = enable;
	}

	public boolean hasOptionBURST() {
		return optionBURST;
	}

	public void setOptionBURST(boolean enable) {
		optionBURST = enable;
	}

	public boolean hasOptionAPN() {
		return optionAPN;
	}

	public void setOptionAPN(boolean enable) {
		optionAPN = enable;
	}

	public boolean hasOptionTRAN() {
		return optionTRAN;
	}

	public void setOptionTRAN(boolean enable) {
		optionTRAN = enable;
	}

	public boolean hasOptionTSTAB() {
		return optionTSTAB;
	}

	public void setOptionTSTAB(boolean enable) {
		optionTSTAB = enable;
	}

	public boolean hasOptionVCO() {
		return optionVCO;
	}

	public void setOptionVCO(boolean enable) {
		optionVCO = enable;
	}

	public boolean hasOptionSPEC() {
		return optionSPEC;
	}

	public void setOptionSPEC(boolean enable) {
		optionSPEC = enable;
	}

	public boolean hasOptionLO() {
		return optionLO;
	}

	public void setOptionLO(boolean enable) {
		optionLO = enable;
	}

	public boolean hasOptionNPS() {
		return optionNPS;
	}

	public void setOptionNPS(boolean enable) {
		optionNPS = enable;
	}

	/**
	 * The frequency noise ATE measurement runs on every APPH20G family device.
	 */
	public boolean hasFNMeasurement() {
		return isAPPH20GFamily();
	}

	public boolean hasAPPHIS1XSource() {
		return hasAPPHISSource();
	}

	public boolean hasAPPHIS2AOrNewerSource() {
		return hasAPPHISSource2X() || reference == ReferenceBoard.INTERNAL_APPHIS_3B;
	}

	/**
	 * @return the reference of board A or B (A for any other value)
	 */
	public Reference getReference(ConnectionManager.Board board) {
		Reference ref = references[board == ConnectionManager.Board.B ? 1 : 0];
		ref.hardware = reference;
		return ref;
	}

	public ReferenceMode getReferenceMode(ConnectionManager.Board board) {
		return getReference(board).getReferenceMode();
	}

	/**
	 * Sets the mode of each board the given value contains (A, B or BOTH).
	 */
	public void setReferenceMode(ReferenceMode refMode, ConnectionManager.Board board) {
		if (board.contains(ConnectionManager.Board.A)) references[0].setReferenceMode(refMode);
		if (board.contains(ConnectionManager.Board.B)) references[1].setReferenceMode(refMode);
	}

	/**
	 * @return true while the low noise reference of board A is still warming up
	 */
	public boolean isWaitingForLNReferenceWarmup() {
		return getReferenceMode(ConnectionManager.Board.A) == ReferenceMode.INTERNAL_LOWNOISE && ConnectionHandler.isLNWarmupRunning();
	}

	public boolean isExternalReference10MEnabled() {
		return externalReference10MEnabled;
	}

	public void setExternalReference10MEnabled(boolean enable) {
		externalReference10MEnabled = enable;
	}

	public boolean isFrequencySearchDoneSinceConnect() {
		return freqSearchDoneSinceConnect;
	}

	public void setFreqSearchDoneSinceConnect() {
		freqSearchDoneSinceConnect = true;
	}

	/**
	 * The mixer output is what the ADC samples, so its range is the ADC input range.
	 */
	public double getMinMixerVolt() {
		return getMinADCVolt();
	}

	public double getMaxMixerVolt() {
		return getMaxADCVolt();
	}

	/**
	 * @return the highest offset frequency of the platform in Hz (100 MHz)
	 */
	public double getOffsetMax() {
		return 1E8;
	}

	public int getAvailableFFTStages() {
		return availableFFTStages;
	}

	public void setAvailableFFTStages(int stages) {
		availableFFTStages = stages;
	}

	/**
	 * Sampling rate of an FFT stage: stage 0 samples at the base rate, stage 1 decimates by 20 and
	 * every further stage by 10 (250 MHz, 12.5 MHz, 1.25 MHz, ...).
	 */
	public double getStageSamplingRate(int stage) {
		if (stage <= 0) return getBaseSamplingRate();
		return getBaseSamplingRate() / 20 / Math.pow(10, stage - 1);
	}

	public void setSupplyRange(double min, double max) {
		supplyMin = min;
		supplyMax = max;
	}

	public double getSupplyVoltageMin() {
		return supplyMin;
	}

	public double getSupplyVoltageMax() {
		return supplyMax;
	}

	/**
	 * Stores state and voltage of the supply of each board the given value contains.
	 */
	public void setSupply(ConnectionManager.Board board, boolean enabled, double voltage) {
		for (int i = 0; i < 2; i++) {
			if (board.contains(i == 0 ? ConnectionManager.Board.A : ConnectionManager.Board.B)) {
				supplyEnabled[i] = enabled;
				supplyVoltage[i] = voltage;
			}
		}
	}

	public boolean isSupplyEnabled(ConnectionManager.Board board) {
		return supplyEnabled[board == ConnectionManager.Board.B ? 1 : 0];
	}

	public double getSupplyVoltage(ConnectionManager.Board board) {
		return supplyVoltage[board == ConnectionManager.Board.B ? 1 : 0];
	}

	public double getSupplyCurrent(ConnectionManager.Board board) {
		return supplyCurrent[board == ConnectionManager.Board.B ? 1 : 0];
	}

	public void setSupplyCurrent(ConnectionManager.Board board, double current) {
		supplyCurrent[board == ConnectionManager.Board.B ? 1 : 0] = current;
	}

	public void setDutTune(boolean enabled, double voltage) {
		dutTuneEnabled = enabled;
		dutTuneVoltage = voltage;
	}

	public boolean isDutTuneEnabled() {
		return dutTuneEnabled;
	}

	public double getDutTuneVoltage() {
		return dutTuneVoltage;
	}

	/**
	 * Measurement modes of the device ('SENS:MODE?')
	 */
	public static enum MeasurementType {
		PN_MEASUREMENT(Lang.Str.MODE_ABSOLUTE_PHASENOISE),
		APN_MEASUREMENT(Lang.Str.MODE_ADDITIVE_PHASENOISE),
		BB_MEASUREMENT(Lang.Str.MODE_FFT_ANALYZER),
		AN_ATE_MEASUREMENT(Lang.Str.MODE_AMPLITUDE_NOISE),
		FN_ATE_MEASUREMENT(Lang.Str.MODE_ABSOLUTE_PHASENOISE),
		TRANSIENT_ANALYSIS_MEASUREMENT(Lang.Str.MODE_TRANSIENT_ANALYZER),
		SPECTRUM_MONITORING_MEASUREMENT(Lang.Str.MODE_SPECTRUM_MONITORING),
		SPECTRUM_MONITORING_MEASUREMENT_NEW(Lang.Str.MODE_SPECTRUM_MONITORING),
		TIME_STABILITY_MEASUREMENT(Lang.Str.MODE_TIME_STABILITY),
		VCO_ATE_CHARACTERIZATION_MEASUREMENT(Lang.Str.MODE_VCO_CHARACTERIZATION),
		;

		private final Lang.Str printTitle;

		MeasurementType(Lang.Str printTitle) {
			this.printTitle = printTitle;
		}

		/**
		 * @return the name of the measurement mode, used as title of a printed plot
		 */
		public String getPrintTitle() {
			return Lang.get(printTitle);
		}
	}

	/**
	 * Operating mode of a reference, with the word the device uses for it ('SENS:PN:REF?')
	 */
	public static enum ReferenceMode {
		INTERNAL_STANDARD("NORM"),
		INTERNAL_LOWNOISE("LN"),
		INTERNAL_HIGHSENS("HIGH"),
		EXTERNAL("EXT"),
		;

		private final String command;

		ReferenceMode(String command) {
			this.command = command;
		}

		public boolean isExternal() {
			return this == EXTERNAL;
		}

		public boolean isInternal() {
			return !isExternal();
		}

		/**
		 * @param command the device's word for the mode; "LNPLL" is a low noise mode too
		 * @return the mode, INTERNAL_STANDARD for an unknown word
		 */
		public static ReferenceMode findModeWithCommand(String command) {
			if ("LNPLL".equalsIgnoreCase(command)) return INTERNAL_LOWNOISE;
			for (ReferenceMode m : values()) {
				if (m.command.equalsIgnoreCase(command)) return m;
			}
			return INTERNAL_STANDARD;
		}

		/**
		 * @param string the constant's name or the device's word for the mode
		 * @return the mode, INTERNAL_STANDARD for an unknown string
		 */
		public static ReferenceMode getReferenceModeByString(String string) {
			for (ReferenceMode m : values()) {
				if (m.name().equalsIgnoreCase(string)) return m;
			}
			return findModeWithCommand(string);
		}
	}

	/**
	 * FPGA firmware and AD board enumerator
	 */
	public static enum ADBoard {
		APPH_AD_1B("AD 1B"),
		APPH_AD_1C("AD 1C"),
		APPH_ADFPGA_1B("ADFPGA 1B"),
		APPH_ADFPGA_1C("ADFPGA 1C"),
		APPH_ADFPGA_1C_TD("ADFPGA 1C + TD"),
		APPH_ADFPGA_1D("ADFPGA 1D"),
		APPH_ADFPGA_1E("ADFPGA 1E"),
		APPH_ADFPGA_2A("ADFPGA 2A"),
		NONE("None"),
		;
		private String name = "";

		ADBoard(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}

		/**
		 * Returns the minimal ADC input voltage
		 *
		 * @return minimal ADC input voltage
		 */
		public double getMinVolt() {
			if (this == APPH_ADFPGA_1B)
				return -1;
			else if (this == APPH_ADFPGA_1C)
				return -0.72;
			else if (this == APPH_ADFPGA_1C_TD)
				return -0.72;
			else if (this == APPH_ADFPGA_1D)
				return -0.72;
			else if (this == APPH_ADFPGA_1E)
				return -0.84;
			else if (this == APPH_ADFPGA_2A)
				return -0.84;
			else if (this == APPH_AD_1C)
				return -1.1885;
			else
				return -4.938888888888888;
		}

		/**
		 * Returns the maximal ADC input voltage
		 *
		 * @return maximal ADC input voltage
		 */
		public double getMaxVolt() {
			if (this == APPH_ADFPGA_1B)
				return 1;
			else if (this == APPH_ADFPGA_1C)
				return 0.88;
			else if (this == APPH_ADFPGA_1C_TD)
				return 0.88;
			else if (this == APPH_ADFPGA_1D)
				return 0.88;
			else if (this == APPH_ADFPGA_1E)
				return 0.88;
			else if (this == APPH_ADFPGA_2A)
				return 0.88;
			else if (this == APPH_AD_1C)
				return 1.1885;
			else
				return 4.938888888888888 ;
		}

		/**
		 * Returns the analog to digital converter bits
		 *
		 * @return analog to digital converter bits
		 */
		public int getBits() {
			return 16;
		}

		private final static double BASE_FS_FPGA = 125e6;
		private final static double BASE_FS_FPGA_2 = 250e6;
		private final static double BASE_FS_AD = 4.128e6;

		/**
		 * Uses the current device's firmware, not a device tied to this board. On firmware at or
		 * above the threshold, the instrument's reported rate takes priority. Any exception,
		 * including a parse failure, falls back to the fixed table below.
		 */
		public double getBaseSamplingRate(){
			try {
				if(APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(),"0.4.14beta7")){
					String res = ConnectionManager.sendQuery(ConnectionManager.Query.SAMPLING_RATE);
					return Double.parseDouble(res);
				}
			} catch (Exception e) {}
			//query failed or firmware too old:
			if(this == APPH_ADFPGA_1B) return ADBoard.BASE_FS_FPGA;
			else if (this == APPH_ADFPGA_1C) return ADBoard.BASE_FS_FPGA;
			else if (this == APPH_ADFPGA_1C_TD) return ADBoard.BASE_FS_FPGA;
			else if (this == APPH_ADFPGA_1D) return ADBoard.BASE_FS_FPGA;
			else if (this == APPH_ADFPGA_1E) return ADBoard.BASE_FS_FPGA;
			else if (this == APPH_ADFPGA_2A) return ADBoard.BASE_FS_FPGA_2;
			return ADBoard.BASE_FS_AD;
		}

		/**
		 * Returns weather external trigger is supported for transient and time domain analysis
		 *
		 * @return returns weather external trigger is supported for transient and time domain analysis
		 */
		public boolean hasExternalTrigger() {
			if (this == ADBoard.APPH_ADFPGA_1E) return true;
			return false;
		}

	}

	/**
	 * Analog/Frontend board enumerator
	 */
	public static enum AnalogBoard {
		ANALOG_1C("Analog 1C"),
		ANALOG_1D("Analog 1D"),
		ANALOG_1E("Analog 1E"),
		ANALOG_1F("Analog 1F"),
		ANALOG20G_1B("Analog 1B"),
		ANALOG20G_1C("Analog 1C"),
		ANALOG20G_2A("Analog 2A"),
		ANALOG20G_2B("Analog 2B"),
		ANALOG20G_2C("Analog 2C"),
		ANALOG20G_2D("Analog 2D"),
		ANALOG20G_3A("Analog 3A"),
		ANALOG20G_3B("Analog 3B"),
		ANALOG20G_3C("Analog 3C"),
		ANALOG20G_4A("Analog 4A"),
		NONE("None"),
		;

		private String name = "";
		private double prescalerThreshold = 1e9;

		/**
		 *
		 * @param name Name of analog board
		 */
		AnalogBoard(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}

		/**
		 * Returns the C cap array
		 *
		 * @return c cap array
		 */
		public double[] getCArray() {
			// With new enough firmware, the list is read from the instrument and overrides the
			// per-board table. Entries that do not parse become -1.
			if(APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(), "0.4.92"))
				{
				String[] list=ConnectionManager.sendQuery(ConnectionManager.Query.LOOPC_LIST).split(",");

				double[] capacities=new double[list.length];

				for(int i=0;i<list.length;i++)
					capacities[i]=Helper.str2Double(list[i], -1);

				return capacities;
				}

			else if (this == ANALOG_1F)
			    return new double[]{2e-7, 9.4e-7, 9.4e-6, 1e-4};
			else if (this == ANALOG20G_1B)
				return new double[]{2e-7, 9.4e-7, 14e-6, 1.09e-4};
			else if (this == ANALOG20G_1C)
				return new double[]{2e-7, 9.4e-7, 1.88e-6, 3.76e-6};
			else if (this == ANALOG20G_2A)
				return new double[]{2e-7, 9.4e-7, 1.88e-6, 3.76e-6};
			else if (this == ANALOG20G_2B)
				return new double[]{1e-8, 2e-7, 9.4e-7, 3.76e-6};
			else if (this == ANALOG20G_2C)
				return new double[]{1e-8, 2e-7, 9.4e-7, 3.76e-6};
			else if (this == ANALOG20G_2D)
				return new double[]{1e-8, 2e-7, 9.4e-7, 3.76e-6};
			else
				return new double[]{1e-8, 8e-7, 72e-6};
		}

		/**
		 * The threshold lives on the enum constant, so a change here affects every device with
		 * this board.
		 */
		public void setPrescalerThreshold(double thresh){
			prescalerThreshold = thresh;
		}

		/**
		 * Doubles the prescaler (1, 2, 4, 8) until freq/pre is at or below the threshold, and
		 * stops at 8. Example: with the default 1 GHz threshold, 3.5 GHz gives 4.
		 */
		public int estimatePrescaler(double freq){
			int pre = 1;
			while(pre<8 && freq/pre>prescalerThreshold) pre = pre<<1;
			return pre;
		}



	}

	/**
	 * Case of the phase noise analyzer enumerator
	 */
	public static enum Case {
		PORTABLE("Portable"),
		RACKMOUNT_1U("19\" 1U"),
		RACKMOUNT_3U("19\" 3U"),
		NONE("None"),
		;
		private String name = "";

		Case(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * APDevice connection type enumerator
	 */
	public static enum ConnectionType {
		USB("USB"),
		GPIB("GPIB"),
		ETHERNET("LAN"),
		NONE("None")
		;
		private String name = "";
		ConnectionType(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * Phase noise processing unit controller enumerator
	 */
	public static enum ControllerBoard {
		ARM_CONT_1D("ARM Controller 1D"),
		NONE("None"),
		;

		private String name = "";
		ControllerBoard(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * Dorrito device name enumerator
	 */
	public static enum DeviceName {
		/**
		 * Display names come from OEMManager when the enum is initialised.
		 */
		APPH6000("APPH6000"),
		APPH20G(OEMManager.getAPPH20GName()),
		APPH33G(OEMManager.getAPPH33GName()),
		APPH40G(OEMManager.getAPPH40GName()),
		APPH30G("APPH30G"),
		APPH6040(OEMManager.getAPPH6040Name()),
		APSIN6010(OEMManager.getAPSIN6010Name()),
		APSIN20G(OEMManager.getAPSIN20GName()),
		APSIN2010(OEMManager.getAPSIN2010Name()),
		APSIN4010(OEMManager.getAPSIN4010Name()),
		APSIN12G(OEMManager.getAPSIN12GName()),
		APSIN26G(OEMManager.getAPSIN26GName()),
		UNKNOWN("Unknown"),
		NONE("None"),
		;

		private String name = "";
		DeviceName(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}

		/**
		 * Is device an APPH class
		 *
		 * @return  Is device an APPH class
		 */
		public boolean isAPPH() {
			if (this == APPH20G || this == APPH33G || this == APPH40G || this == APPH30G || this == APPH6000 || this == APPH6040) return true;
			else return false;
		}
	}

	/**
	 * Auxiliary device options enumerator
	 */
	public static enum DeviceOption {
		XCORR,
		SUPPLY_APPH6000,
		SUPPLY_5V,
		SUPPLY_15V, NONE
	}

	/**
	 * User interface enumerator
	 */
	public static enum UserInterface {
		DISP("DISP"),
		HC("HC"),
		TOUCH_PANEL("Touch panel"),
		NONE("None"),;

		private String name = "";
		UserInterface(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	}
