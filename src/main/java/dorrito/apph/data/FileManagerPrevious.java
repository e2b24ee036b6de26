package dorrito.apph.data;

import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.security.OSUtil;
import dorrito.apph.conn.APDevice;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JFileChooser;

import org.apache.commons.io.FileUtils;

/**
 * Static helpers that build paths under the application data folder and write text files.
 */
public class FileManagerPrevious {

	/**
	 * The separator is chosen per OS because the name is appended directly to the application data
	 * folder path.
	 */
	private static String REPORT_SAVE_FILE = OSUtil.isWindows() ? "\\lastSaveReport" : "/lastSaveReport";
	private static String REPORT_DEFAULT_LOCATION = FileUtils.getUserDirectoryPath();

	@Deprecated
	public static File getLastReportLocation() {
		// The stored path is read if the file exists. Any read error silently falls back to the
		// user home directory.
		File f = new File(OEMManager.getApplicationDataFolder() + REPORT_SAVE_FILE);
		String defaultPath = REPORT_DEFAULT_LOCATION;
		try {
			if (f.exists())
				defaultPath = FileUtils.readFileToString(f, "UTF-8");
		} catch (Exception e) {}

		return new File(defaultPath);
	}

	public static void saveLastReport(File file) {
		File f = new File(OEMManager.getApplicationDataFolder() + REPORT_SAVE_FILE);
		try {
			// Write errors are swallowed, so a failed save is not reported.
			FileUtils.writeStringToFile(f, file.getAbsolutePath(), "UTF-8");
		} catch (IOException e) {}
	}

	/**
	 * Get the calibration file location for a given APDevice and calibration file name.
	 * 
	 * @param device
	 *            device, or null for the calibration base folder
	 * @param calFileName
	 *            calibration file name
	 * @return path of the calibration file
	 */
	public static String getCalibrationLocation(APDevice device, String calFileName) {
		// With a null device, the calibration base folder is returned, or a file inside it. A null
		// name becomes empty, which gives the folder path itself.
		if (device == null) {
			if (calFileName == null)
				calFileName = "";

			if (OSUtil.isWindows()) {
				// On Windows, the Z drive takes priority over the application data folder whenever
				// that drive exists.
				if (existsDrive("Z"))
					return String.format("Z:\\Projects\\APPH20G\\Calibration\\%s", calFileName);
				else
					return String.format(OEMManager.getApplicationDataFolder() + "\\Calibration\\%s", calFileName);
			} else {
				return String.format(OEMManager.getApplicationDataFolder() + "/Calibration/%s", calFileName);
			}
		}

		if (calFileName == null)
			calFileName = "genericCalibration.cal";

		// The per-device folder is "<deviceID>_<serial>".
		String folderName = String.format("%s_%s", device.getDeviceID(), device.getSerial());

		if (OSUtil.isWindows()) {
			if (existsDrive("Z")) {
				// The host name decides which Z-drive subfolder suffix is used: the four listed
				// names get "-Dorrito", all others get "-BNC".
				if ("APPH40G".equals(device.getHostName()) ||
						"APPH33G".equals(device.getHostName()) ||
						"APPH20G".equals(device.getHostName()) ||
						"APPH6040".equals(device.getHostName()))
					return String.format("Z:\\Projects\\APPH20G\\Calibration\\%s-Anapico\\%s", folderName, calFileName);
				else
					return String.format("Z:\\Projects\\APPH20G\\Calibration\\%s-BNC\\%s", folderName, calFileName);
			} else
				return String.format(OEMManager.getApplicationDataFolder() + "\\Calibration\\%s\\%s", folderName,
																														calFileName);
		} else {
			return String.format(OEMManager.getApplicationDataFolder() + "/Calibration/%s/%s", folderName,
																													calFileName);
		}
	}

	/**
	 * Check if a given drive is available on this computer
	 * 
	 * @param drive
	 *            drive letter
	 * @return true if the drive exists
	 */
	private static boolean existsDrive(String drive) {
		File f = new File(drive + ":\\");
		// This only checks whether the drive root exists.
		if (!f.exists())
			return false;

		return true;
	}

	/**
	 * Save String to text file.
	 * 
	 * @param file
	 * @param EData
	 */
	public static void saveStringToFile(File file, String EData) {
		try {
			// A null file opens a plain chooser. Cancelling it returns without writing.
			if (file == null) {
				// Create a file chooser
				JFileChooser fc = new JFileChooser();
				int returnVal = fc.showSaveDialog(null);
				if (returnVal != JFileChooser.APPROVE_OPTION)
					return;
				file = fc.getSelectedFile();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			// FileWriter replaces any existing content and uses the platform default charset. All
			// errors are only logged.
			FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fileWriter);
			bw.write(EData, 0, EData.length());
			bw.close();
		} catch (Exception ex) {
			Log.exception(ex);
		}
	}

	/**
	 * Save 2D array to text file.
	 * 
	 * @param file
	 * @param aData
	 */
	@Deprecated
	public static void saveArray2DToFile(File file, double[][] aData) {
		StringBuffer s = new StringBuffer();
		// aData[0] and aData[1] must have the same length, or an index exception follows. X is
		// written with 20 decimals and Y with the default 6, one "x,y" pair per line.
		for (int i = 0, n = aData[0].length; i < n; i++) {
			s.append(String.format(Locale.ROOT, "%.20f,%f\n", aData[0][i], aData[1][i]));
		}
		saveStringToFile(file, s.toString());
	}

}
