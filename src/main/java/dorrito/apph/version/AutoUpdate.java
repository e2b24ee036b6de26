/*
 * Reads an online update list and keeps static flags that record whether newer software versions
 * are available. getLatestCompatibleUpdate first probes the list URL with checkURL. It then reads
 * the list line by line and returns the first comma-split entry whose name matches and which fits
 * either the device serial pattern or the GUI brand. The flags and definitions are set from
 * outside through the setters and read through the is...Online getters.
 */
package dorrito.apph.version;

import dorrito.apph.security.APSecurityManager;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.cm.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

public class AutoUpdate {
	
	private static boolean newerGUIVersionOnline = false;
	private static String[] onlineGUIVersionDefinition = null;
	
	private static boolean newerFWVersionOnline = false;
	private static String[] onlineFWVersionDefinition = null;
	private static boolean newerCompGUIVersionOnline = false;
	private static String[] onlineCompGUIVersionDefinition = null;
	
	public static boolean isNewerSWVersionOnline() {
		return AutoUpdate.newerGUIVersionOnline;
	}
	
	public static boolean isNewerFWVersionOnline() {
		return AutoUpdate.newerFWVersionOnline;
	}
	
	public static boolean isNewerCompSWVersionOnline() {
		return AutoUpdate.newerCompGUIVersionOnline;
	}
	
	public static String[] getLatestCompatibleUpdate(String serial, String name) {
		String v2UpdateURL = APSecurityManager.getV2UpdateURL();
		
		// If the HEAD request fails or does not return 200, the lookup ends with null before the
		// list is read.
		if(checkURL(v2UpdateURL) == false)
			return null;
		
		Scanner s = null;
		String info = "";
		
		try {
			s = new Scanner(new URL(v2UpdateURL).openStream());
			Log.d("Checking for updates online. Looking for '%s' against serial %s (GUI brand is %s)", name, serial, OEMManager.getBrand().toString());
			while(s.hasNext()) {

				String line = s.nextLine();
				if(line.startsWith("#") || line.isEmpty())
					continue;
				if(line.startsWith(name)) {
					// SW,SN_range,BRAND,...
					String [] array = line.split(",");
					if(serial != null) {
						// Each "*" in the serial range matches one digit or uppercase letter, and
						// the whole serial must match. For example, range "AB**" matches "AB1Z"
						// but not "AB1z".
						if(serial.matches(array[1].replaceAll("\\*", "[0-9A-Z]"))) {
							Log.d("   Found compatible update: %s", Arrays.toString(array));
							return array;
						}
					} else {
						if(OEMManager.getBrand() == OEMManager.Brand.DORRITO) {
							if(array[2].contains("Dorrito")) {
								Log.d("   Found compatible update: %s", Arrays.toString(array));
								return array;
							}
						} else if(OEMManager.getBrand() == OEMManager.Brand.BNC) {
							if(array[2].contains("BNC")) {
								Log.d("   Found compatible update: %s", Arrays.toString(array));
								return array;
							}
						} else if(OEMManager.getBrand() != OEMManager.Brand.MICRAN || array[2].contains("Dorrito")) {
							Log.d("   Found compatible update: %s", Arrays.toString(array));
							return array;
						}
					}
				}
			}
			
		} catch(Exception e) {
			// Any failure while reading, including a line with too few fields, returns null.
			Log.exception(e);
			Log.w("Looking for '%s' -> nothing found", name);
			return null;
		} finally {
			if(s != null)
				s.close();
		}
		
		// Reaching the end of the list without a match also returns null.
		return null;
	}
	
	public static boolean checkURL(String URL) {
		try {
			HttpURLConnection con =
					(HttpURLConnection) new URL(URL).openConnection();
			con.setRequestMethod("HEAD");
			// Only the connect step is limited to 2 seconds. Reading the response code has no
			// timeout set here.
			con.setConnectTimeout(2000);
			return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
		}
		catch (IOException e) {
			Logger.error("Can't connect to %s", URL);
			return false;
		}
	}
	
	public static void setGuiVersionOnline(boolean b, String[] array) {
		AutoUpdate.newerGUIVersionOnline = b;
		AutoUpdate.onlineGUIVersionDefinition = array;
	}
	
	public static void setCompatibleGuiVersionOnline(boolean b, String[] array) {
		AutoUpdate.newerCompGUIVersionOnline = b;
		AutoUpdate.onlineCompGUIVersionDefinition = array;
	}

}
