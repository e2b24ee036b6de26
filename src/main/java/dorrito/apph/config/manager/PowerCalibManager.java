/*
 * Moves a power calibration table between the calibration tab's text, files the user picks, and
 * the connected device. userSave and userLoad copy text between a chosen file and the tab.
 * sendCalibration converts the tab text into a three-row device table under key 33002, merges it
 * with the table read back from the device, and sends the result. initialize must run before the
 * save, load, get, set or send methods, which use the tab without a null check; the trace and
 * marker setters return quietly while it is null.
 */
package dorrito.apph.config.manager;

import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.tabs.CalPowerTab;
import dorrito.apph.security.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JFileChooser;

public class PowerCalibManager {

	private static CalPowerTab tab;
	private static String calibrationString = "";

	public static void initialize(CalPowerTab _tab) {
		tab = _tab;
	}

	public static void userSave() {
		JFileChooser fileChooser = new JFileChooser(ConfigManager.getCalibrationFolder());
		int ret = fileChooser.showSaveDialog(Gui.gui);
		if(ret != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = fileChooser.getSelectedFile();
		BufferedWriter writer = null;
		String calibrationStr = getCurrentCalibrationString();
		try {
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(calibrationStr);
			writer.flush();
		}
		catch(FileNotFoundException e) {
			Log.exception(e);
		}
		catch(IOException e) {
			Log.exception(e);
		}
		finally {
			try {
				if(writer != null) {
					writer.close();
				}
			}
			catch(IOException e) {}
		}
	}

	public static void userLoad() {
		JFileChooser fileChooser = new JFileChooser(ConfigManager.getCalibrationFolder());
		int ret = fileChooser.showOpenDialog(Gui.gui);
		if(ret != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = fileChooser.getSelectedFile();
		String calibrationStr = "";
		int lines = 0;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			// Reads while the reader reports ready, counting each line so the count can be passed
			// to the tab as the number of calibration points.
			while(reader.ready()) {
				lines++;
				calibrationStr += reader.readLine() + "\n";
			}
		}
		catch(FileNotFoundException e) {
			Log.exception(e);
		}
		catch(IOException e) {
			Log.exception(e);
		}
		finally {
			try {
				if(reader != null) {
					reader.close();
				}
			}
			catch(IOException e) {}
		}
		// Runs even after a read exception, so the tab then receives whatever was read before the
		// failure, possibly an empty string with a count of 0.
		setCurrentCalibrationString(calibrationStr, lines);
	}


	public static String getCurrentCalibrationString() {
		calibrationString = tab.getCalibrationString();
		return calibrationString;
	}

	public static void setCurrentCalibrationString(String newStr, int n) {
		calibrationString = newStr;
		tab.setCalibrationString(newStr);
		tab.setNumberOfCalPoints(n);
	}

	public static void sendCalibration() {
		if(!ConnectionManager.isConnected()) {
			return;
		}

		// Converting also refills ConfigManager.powerCalibration with the parsed frequency and
		// value pairs as a side effect.
		String newTable = convertToDeviceCalibration(getCurrentCalibrationString());
		String oldTable = ConnectionManager.getCalibrationTable(true);
		String mergedTable = ConfigManager.getMergedCalTable("33002", oldTable, newTable);
		ConnectionManager.sendCalibrationTable(mergedTable);
	}

	private static String convertToDeviceCalibration(String textAreaString) {
		// A CRLF line ending yields an extra empty entry; it fails to parse and is dropped by the
		// catch below, as are headers, blank lines and lines with fewer than two fields.
		String[] lines = textAreaString.split("[\\r\\n]");
		//power calibration table
		ConfigManager.powerCalibration.clear();
		StringBuffer ab = new StringBuffer();
		StringBuffer bb = new StringBuffer();
		StringBuffer cb = new StringBuffer();

		for(String line : lines) {
			String[] e = line.split(";");
			try {
				double freq = Double.parseDouble(e[0]);
				double value = Double.parseDouble(e[1]);
				String factor;
				if(e.length > 2) {
					// A third field is rounded to three decimals; without one the factor defaults
					// to 1.0.
					factor = String.format(Locale.ROOT, "%.3f;", Double.parseDouble(e[2]));
				}
				else {
					factor = "1.0;";
				}
				ConfigManager.powerCalibration.add(new double[] {freq, value});
				ab.append(String.format(Locale.ROOT, "%.0f;", freq));
				bb.append(String.format(Locale.ROOT, "%.2f;", value));
				cb.append(factor);
			}
			catch(NumberFormatException | IndexOutOfBoundsException | NullPointerException ex) {}
		}
		String a = ab.toString();
		String b = bb.toString();
		String c = cb.toString();
		// Removes the trailing separator that each appended entry leaves behind.
		if(a.endsWith(";")) {
			a = a.substring(0, a.length()-1);
		}
		if(b.endsWith(";")) {
			b = b.substring(0, b.length()-1);
		}
		if(c.endsWith(";")) {
			c = c.substring(0, c.length()-1);
		}


		// For example, the lines "1000;-10.5" and "2000;-11;0.98" give
		// "33002;1000;2000\n0;-10.50;-11.00\n0;1.0;0.980".
		String table = String.format("%s;%s\n0;%s\n0;%s", "33002", a, b, c);


		return table;
	}

	public static void setCalibrationTrace(final double[][] dataA, final String label, final APAxes axes, final int yMin, final int yMax, final int index) {
		if( tab == null) {
			return;
		}
		tab.setCalibrationTrace(dataA, label, axes, yMin, yMax, index);
	}

	public static void setPowerCalMarker(Marker3 marker) {
		if(tab == null) {
			return;
		}
		// The same marker is handed to the tab both as its time marker and as its power
		// calibration marker.
		tab.setTimeMarker(marker);
		tab.setPowerCalMarker(marker);
	}
}
