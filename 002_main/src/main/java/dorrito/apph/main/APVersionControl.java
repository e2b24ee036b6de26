package dorrito.apph.main;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.security.APSecurityManager;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * contains static strings and other data about the version management
 */
public final class APVersionControl {
	
	// ****************** VERSION info ********************************
	
	private static String softwareVersion = "1.2.60";
	private static String dateString = "01.11.2016";
	private static OEMManager.Brand oemVersion = OEMManager.Brand.DORRITO;
	
	final public static boolean TOUCH_VERSION = false;
	public static String minFWRequired = "0.4.8";
	public static boolean debugVersion = false;
	public static String version; 
	
	//variables needed by several of the methods below
	private static boolean newerGUIVersionOnline = false;

	// ****************** Release info ********************************
	
	public static void init(){
		// The brand must be set before anything reads OEMManager, and the settings directory must
		// exist before the mode file inside it is opened.
		OEMManager.brand = oemVersion;
		//update version
		version = softwareVersion +  (debugVersion ? "_debug" : "");
		//init 
		ConfigManager.initializeSettingsDir();
		initializeModeFile();
	}
	
	
	
	// ****************** Version check section ********************************
	
	/**
	 * checks for new versions of the GUI
	 */
	public static void checkForUpdates(){
		String[] latestUpdate = getLatestUpdate(String.format("SW,APPH,%s",OEMManager.getCompanyShortName() ));
		if(latestUpdate != null){
			// Field 3 of the update line holds the published version. Debug builds compare without
			// their "_debug" tag.
			newerGUIVersionOnline = !isSoftwareNewerOrEqual(getVersionString(), latestUpdate[3]);
		}
	}
	
	/**
	 * @return the comma-split fields of the first line of the update list that starts with the given prefix, null if none found or an error occurred 
	 */
	public static String[] getLatestUpdate(final String startsWith){
		String url = APSecurityManager.getNewUpdateURL();
		if(!checkURL(url))return null;
		//else
		String latestUpdate = "";
		Scanner s = null;
		try {
			s = new Scanner(new URL(url).openStream());
			// Reads lines until one starts with the prefix. If the stream ends first, the last
			// line read fails the check below and null is returned.
			while(s.hasNext() && !latestUpdate.startsWith(startsWith))
				latestUpdate = s.nextLine();
			if(!latestUpdate.startsWith(startsWith)) return null;
			Log.d("looking for '%s' -> %s", startsWith, Arrays.toString(latestUpdate.split(",")));
			return latestUpdate.split(",");
		} catch(Exception e) {}
		finally {
			if(s != null)s.close();
		}
		Log.w("looking for '%s' -> nothing found", startsWith);
		return null;
	}
	
	/**
	 * Connects to a URL and checks if the server replies with HTTP 200. Timeout 1000ms
	 * @param urlStr URL as a String
	 * @return true when reachable
	 */
	private static boolean checkURL(final String urlStr) {
		// Index 0 means the server answered 200, and index 1 means the probe thread has finished.
		// A plain array is used because the anonymous Runnable can only capture effectively final
		// locals.
		boolean[] available = {false, false};
        Thread t = new Thread(new Runnable() {
        	@Override
        	public void run() {
        		try {
        			URL url = new URL(urlStr);
        			HttpURLConnection huc = (HttpURLConnection) url.openConnection();
        			if (huc.getResponseCode() == 200) {
                    	available[1] = available[0] = true;
                    	return;
                	}
        		} 
                catch (MalformedURLException e) {}
                catch (IOException e) {}
                available[1] = true;
        	}
        });
        t.start();
        long start = System.currentTimeMillis();
        // Polls every 20 ms for at most about 1000 ms. After that the result is treated as
        // unreachable, while the probe thread may keep running in the background.
        while(System.currentTimeMillis() - start < 1000 && !available[1])
        	ThreadManager.sleepMs(20);
        Log.d("Connection to %s: %b", urlStr, available[0]);
        return available[0];
    }
	
	public static boolean isNewerVersionOnline(){
		return newerGUIVersionOnline;
	}

	public static String getDateString(){
		// If the built-in date cannot be parsed, the raw "dd.MM.yyyy" string is returned instead
		// of the locale's medium date format.
		String dateOutput = dateString;
		try{
			DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
		    Date date = formatter.parse(dateString);
		    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		    dateOutput = dateFormat.format(date);
		}catch(ParseException e){
			// this should never happen
			Log.exception(e);
		}
	    return dateOutput;
	}
	
	
	//Additional Mode file
	private final static long MODE_PW = 11235813213455L, MODE_ACCEPT = 31415926535L, MODE_DENY = 0; 
	private static void initializeModeFile(){
		final File extModeFile = ConfigManager.getServiceModeFile();
		try {
			if(!extModeFile.exists()){ // file not exists
				Log.w("initializeModeFile: does not exist -> create");
				extModeFile.createNewFile();
			}
			// A mode file is valid when its first long equals MODE_PW. An empty or foreign file is
			// rewritten with the mode off.
			if(!isExtendedModeFile(extModeFile)){ // is no service mode file
				Log.w("initializeModeFile: is not valid -> overwrite");
				writeModeToFile(extModeFile, false);
			}
		} catch (IOException e) {
			Log.exception(e);
			Log.e("                  : something went wrong initializing %s", extModeFile.getName());
		}
		// Applies the stored mode even if creating or rewriting the file failed. An unreadable
		// file yields false.
		setDebugVersion(readModeFromFile(extModeFile), false);
	}
	
	/**
	 * @returns is extended mode set to on
	 */
	private static boolean readModeFromFile(File extModeFile){
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(extModeFile));
			// The file layout is two big-endian longs: the marker MODE_PW, then MODE_ACCEPT for
			// on, or any other value for off.
			long pw = in.readLong();
			long inLong = in.readLong();
			if(pw == MODE_PW)
				return inLong == MODE_ACCEPT; 
			else 
				return false;
		}
		catch (IOException e1) {
			return false;
		}
		finally{
			try { 
				if(in != null) in.close(); 
			} catch (IOException e) { }
		}
	}
	
	/**
	 * Creates the file if it does not exist
	 * @param mode true means extended mode is enabled
	 */
	private static void writeModeToFile(File extModeFile, boolean mode){
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new FileOutputStream(extModeFile));
			out.writeLong(MODE_PW);
			// The second long is MODE_DENY when the mode is off. Only MODE_ACCEPT is read back as
			// on.
			out.writeLong(mode ? MODE_ACCEPT : MODE_DENY);
			out.flush();
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
		finally{
			try { 
				if(out != null) out.close(); 
			} catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	private static boolean isExtendedModeFile(File plotFile) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(plotFile));
			long pw = in.readLong();
			return pw == MODE_PW;
		} catch(Exception e) {
			return false;
		}
		finally{
			try { 
				if(in != null) in.close(); 
			} catch (IOException e) { }
		}
	}
	
	/** 
	 * @return true when the input String matches the format
	 */
	public static boolean isFWValid(String fw){
		// Only accepts a "beta" suffix, with optional digits. The parser below also accepts any
		// letter suffix.
		Pattern p = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(beta(\\d*))?");
		Matcher m = p.matcher(fw);
		return m.matches();
	}

	public static boolean isFWCompatible(final String fw) {
		try{
			return isFirmwareNewerOrEqual(fw, minFWRequired);
		}
		catch(IllegalArgumentException e){}
		return false;
	}

	/** Parses the three version numbers and the suffix number of a firmware string */
	private static int[] getFWVersionNumbers(String fw) throws IllegalArgumentException{
		Pattern p = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)([a-zA-Z]+(\\d*))?");
		Matcher m = p.matcher(fw);
		if(!m.matches())
			throw new IllegalArgumentException("Malformed FW version");
		return new int[] {
			Integer.parseInt(m.group(1)), 
			Integer.parseInt(m.group(2)), 
			Integer.parseInt(m.group(3)), 
			m.group(4) == null ? Integer.MAX_VALUE : 
				m.group(5).isEmpty() ? 1 : Integer.parseInt(m.group(5)) }; 
		
	}

	/** Compares two firmware version strings */
	public static boolean isFirmwareNewerOrEqual(String testFW, String baseFW){
		if(testFW == null)return false;
		if(baseFW == null)return true;
		// "0.0.0" as the tested version always passes, whatever the base is.
		if(testFW.equals("0.0.0")) return true;
		int[] testVer;
		try {
			testVer = getFWVersionNumbers(testFW);
		} catch (IllegalArgumentException e) {
			// An unparsable firmware string on either side counts as newer-or-equal, so
			// isFWCompatible only rejects well-formed versions older than minFWRequired.
			return true;
		}
		int[] baseVer;  
		try{
			baseVer = getFWVersionNumbers(baseFW);
		}catch(IllegalArgumentException e){
			return true;
		}
		for(int i=0; i< testVer.length; i++)
			if(testVer[i] != baseVer[i])
				return testVer[i] > baseVer[i];
		return true;
	}	
	
	/** Parses the three version numbers and the beta/rc number of a software string */
	private static int[] getSWVersionNumbers(String fw) throws IllegalArgumentException{
		Pattern p = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(b(\\d*))?(rc(\\d*))?");
		Matcher m = p.matcher(fw);
		if(!m.matches())
			throw new IllegalArgumentException("Malformed FW version");
		return new int[] {
			Integer.parseInt(m.group(1)), 
			Integer.parseInt(m.group(2)), 
			Integer.parseInt(m.group(3)), 
			m.group(4) == null ?  // release version?
				m.group(6) == null ? // rc version?
					Integer.MAX_VALUE 
					:
					((1 << 30) - 1 /* rc versions rank above beta versions */) + Integer.parseInt(m.group(7)) // rc version
				
				// this is a beta version
				:
				Integer.parseInt(m.group(5)) }; 
		
	}

	/** Compares two software version strings */
	public static boolean isSoftwareNewerOrEqual(final String testSW, final String baseSW){
		if(testSW == null)return false;
		if(baseSW == null)return true;
		if(testSW.equals("0.0.0")) return true;
		int[] testVer;
		try {
			testVer = getSWVersionNumbers(testSW);
		} catch (IllegalArgumentException e) {
			// Unlike the firmware check, an unparsable tested software version counts as older. A
			// malformed base version still counts as newer-or-equal.
			return false; 
		}
		int[] baseVer;  
		try{
			baseVer = getSWVersionNumbers(baseSW);
		}catch(IllegalArgumentException e){
			return true;
		}
		// Compares major, minor, patch and then the suffix rank. The first differing field
		// decides, and all-equal means equal.
		for(int i=0; i< testVer.length; i++)
			if(testVer[i] != baseVer[i])
				return testVer[i] > baseVer[i];
		return true;
	}	

	// ****************** debug mode *******************************************
	public static void setDebugVersion(boolean b, boolean writeBack){
		debugVersion = b;
		//update version
		version = softwareVersion +  (debugVersion ? "_debug" : "");
		
		// The debug menu, temperature display and config debug mode are all kept in step with
		// debugVersion.
		Gui.getDebugMenu().setVisible(debugVersion);
		Gui.setTemperatureVisible(debugVersion);
		ConfigManager.setDebugMode(debugVersion);
		// Only persists the mode when asked to. init passes false, because the value was just read
		// from the file.
		if(writeBack)
			writeModeToFile(ConfigManager.getServiceModeFile(), b);
	}
	
	public static String getVersionString(){
		// Strips the debug tag so that version comparisons and the update check see the plain
		// software version.
		return version.replaceAll("_debug", "");
	}

	public static Comparator<String> firmwareComparator = new Comparator<String>(){
		@Override
		public int compare(final String v1, final String v2) {
			if((v1 != null) && v1.equals(v2))
				return 0; // reduces comparison
			// Never returns 0 for unequal strings, so newer versions sort first. Versions that are
			// unparsable or null on the right compare as if v1 were newer.
			return isFirmwareNewerOrEqual(v1, v2)? -1 : 1;
		}};
	
	
}
