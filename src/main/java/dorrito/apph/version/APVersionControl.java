package dorrito.apph.version;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.gui.Gui;
import dorrito.apph.security.APSecurityManager;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

/**
 * Reads and evaluates version strings (e.g. firmware or software version requirements).
 * <br>The version is used to check for compatibility, warn about incompatability, and
 * perform software / firmware updates (uploads).
 */
public class APVersionControl {
	
	public static final boolean TOUCH_VERSION = false;

	private static final long MODE_PW = 11235813213455L; // means: Extended Mode
	private static final long MODE_ACCEPT = 31415926535L; // means: Bit set
	private static final long MODE_DENY = 0L; // means: Bit not set

	public static String dateString = "-";
	public static boolean debugVersion = false;
	public static String minFWRequired = "0.4.21";
	private static String softwareVersion = "-"; // e.g. "1.3.5"
	public static String version; // "1.3.5_debug"

	public static String lastCompatibilityError = "";

	public static Comparator<String> firmwareComparator = new Comparator<String>() {
		public int compare(String o1, String o2) {
			return (o1 != null && o1.equals(o2))
					? 0
					: isFirmwareNewerOrEqual(o1, o2) ? -1 : +1;
		}
	};

	private static File versionFile = new File("resources/v.txt");
	private static File brandFile = new File("resources/b.txt");
	private static File dateFile = new File("resources/d.txt");

	public static void init() {
		OEMManager.setBrand(readBrandFromFile());
		dateString = readDateFromFile();
		softwareVersion = readVersionFromFile();
		version = softwareVersion + (APVersionControl.debugVersion ? "_debug" : "");

		ConfigManager.initializeSettingsDir();
		ConfigManager.initializeTempFolder();
		initializeModeFile();
	}

	// ****************  BRAND  ****************
	private static OEMManager.Brand readBrandFromFile() {
		try {
			final String brand = FileUtils.readFileToString(brandFile).trim();
			if ("BNC".equalsIgnoreCase(brand))
				return OEMManager.Brand.BNC;
			if ("Micran".equalsIgnoreCase(brand))
				return OEMManager.Brand.MICRAN;
			if ("Dorrito".equalsIgnoreCase(brand))
				return OEMManager.Brand.DORRITO;
		} catch (IOException e) {
			Log.exception(e);
		}
		return OEMManager.Brand.DORRITO;
	}

	// ****************  DATE  ****************
	private static String readDateFromFile() {
		try {
			return FileUtils.readFileToString(dateFile).trim();
		} catch (IOException e) {
			Log.exception(e);
		}
		return "1.1.2016";
	}

	// ****************  VERSION  ****************
	private static String readVersionFromFile() {
		try {
			return FileUtils.readFileToString(versionFile).trim();
		} catch (IOException e) {
			Log.exception(e);
		}
		return "1.0.0";
	}

	// ****************  DEBUG / EXTENDED MODE  ****************
	private static void initializeModeFile() {
		// the file containing the flag if version is debug or not...
		final File serviceModeFile = ConfigManager.getServiceModeFile();
		// create the file if missing and overwrite it if it is not valid
		try {
			if (!serviceModeFile.exists()) {
				Log.w("initializeModeFile: does not exist -> create");
				serviceModeFile.createNewFile();
			}
			if (!isExtendedModeFile(serviceModeFile)) {
				Log.w("initializeModeFile: is not valid -> overwrite");
				writeModeToFile(serviceModeFile, false);
			}
		} catch (Exception e) {
			Log.exception(e);
			Log.e("                  : something went wrong initializing %s", serviceModeFile.getName());
		}
		setDebugVersion(readModeFromFile(serviceModeFile), false);
	}
	
	/**
	 * Indicates whether the given {@link File} is an extended mode file or not.
	 * <br>This method will read the first bytes of the file and
	 * compare them to the mode password. If both are equal,
	 * this method returns {@code true}.
	 * @param file the file to be validated
	 * @return {@code true} if the given file is an extended mode file
	 */
	private static boolean isExtendedModeFile(final File file) {
		DataInputStream d = null;
		try {
			d = new DataInputStream(new FileInputStream(file));
			final long lf = d.readLong();
			return lf == MODE_PW;
		} catch (Exception e1) {
		} finally {
			try {
				if (null != d)
					d.close();
			} catch (IOException e) {}
		}
		return false;
	}

	private static void writeModeToFile(final File file, final boolean mode) {
		DataOutputStream d = null;
		try {
			d = new DataOutputStream(new FileOutputStream(file));
			d.writeLong(MODE_PW);
			d.writeLong(mode ? MODE_ACCEPT : MODE_DENY);
			d.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != d)
					d.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void setDebugVersion(final boolean mode, final boolean write) {
		debugVersion = mode;
		version = softwareVersion + (debugVersion ? "_debug" : "");
		Gui.getDebugMenu().setVisible(debugVersion);
		Gui.setTemperatureVisible(debugVersion);
		ConfigManager.setDebugMode(debugVersion);
		if (write) {
			writeModeToFile(ConfigManager.getServiceModeFile(), mode);
		}
	}

	private static boolean readModeFromFile(final File file) {
		DataInputStream d = null;
		try {
			d = new DataInputStream(new FileInputStream(file));
			final long lf = d.readLong();
			final long lm = d.readLong();
			if (lf != MODE_PW)
				return false;
			return lm == MODE_ACCEPT;
		} catch (IOException e) {
		} finally {
			try {
				if (null != d)
					d.close();
			} catch (IOException e) {}
		}
		return false;
	}

	// ****************  TOOL METHODS  ****************

	/**
	 * Returns the GUI date formatted to the localized {@link DateFormat}.
	 * <br>
	 * If formatting the date string failed, the date is returned as read from file.
	 * @return the formatted date string (not null)
	 */
	public static String getGUIDateString() {
		String date = APVersionControl.dateString;
		try {
			Date parsedDate = new SimpleDateFormat("dd.MM.yyyy").parse(APVersionControl.dateString);
			date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(parsedDate);
		} catch (ParseException e) {
			Log.exception(e);
		}
		return date;
	}

	public static boolean isFWValid(final String strVersion) {
		final Pattern pVersion = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(beta(\\d*))?");
		final Matcher mVersion = pVersion.matcher(strVersion);
		return mVersion.matches();
	}

	public static boolean isFWCompatible(String strFwVersion) {
		try {
			return isFirmwareNewerOrEqual(strFwVersion, minFWRequired);
		} catch (IllegalArgumentException e) {}
		return false;
	}

	/**
	 * Indicates whether the given firmware version string is
	 * newer or equal to the requested version.
	 * <b>A 'null' firmware is NEVER newer.</b>
	 * <b>A 'null' required is always newer.</b>
	 * @param firmware firmware version to check
	 * @param required string indicating the version to compare to
	 * @return true the firmware version to check is newer or equal to required
	 */
	public static boolean isFirmwareNewerOrEqual(final String firmware, final String required) {
		// a 'null' firmware is NEVER newer..
		if (firmware == null) {
			return false;
		}
		// a 'null' required is always newer..
		if (required == null) {
			return true;
		}
		// a 'zero' firmware is always treated as newer or equal
		if (firmware.equals("0.0.0")) {
			return true;
		}
		try {
			final int[] swFirmware = getFirmwareVersionNumbers(firmware);
			int[] reqFirmware;
			try {
				reqFirmware = getFirmwareVersionNumbers(required);
				for (int i = 0; i < swFirmware.length; i++) {
					if (swFirmware[i] != reqFirmware[i])
						return swFirmware[i] > reqFirmware[i];
				}
				return true;
			} catch (IllegalArgumentException e) {
				// the required version is malformed
				return true;
			}
		} catch (IllegalArgumentException e) {
			// the firmware version is malformed
			return true;
		}
	}

	private static int[] getFirmwareVersionNumbers(final String strFwVersion) throws IllegalArgumentException {
		final Pattern pVersion = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)([a-zA-Z]+(\\d*))?");
		final Matcher mVersion = pVersion.matcher(strFwVersion);
		if (!mVersion.matches()) {
			throw new IllegalArgumentException("Malformed FW version");
		} else {
			return new int[] { Integer.parseInt(mVersion.group(1)), // major
					Integer.parseInt(mVersion.group(2)), // minor
					Integer.parseInt(mVersion.group(3)), // micro
					mVersion.group(4) == null
							? Integer.MAX_VALUE
							: mVersion.group(5).isEmpty()
									? 0x01
									: Integer.parseInt(mVersion.group(5)) // rc
			};
		}
	}

	/**
	 * Indicates whether the given software version string is
	 * newer or equal to the requested version.
	 * <b>A 'null' software is NEVER newer.</b>
	 * <b>A 'null' required is always newer.</b>
	 * @param software software version to check
	 * @param required string indicating the version to compare to
	 * @return true the software version to check is newer or equal to required
	 */
	public static boolean isSoftwareNewerOrEqual(final String software, final String required) {
		// a 'null' software is NEVER newer..
		if (software == null) {
			return false;
		}
		// a 'null' required is always newer..
		if (required == null) {
			return true;
		}
		// a 'zero' version is always treated as newer or equal
		if (software.equals("0.0.0")) {
			return true;
		}
		try {
			final int[] swSoftware = getSWVersionNumbers(software);
			try {
				int[] reqSoftware = getSWVersionNumbers(required);
				for (int i = 0; i < swSoftware.length; i++) {
					if (swSoftware[i] != reqSoftware[i])
						return swSoftware[i] > reqSoftware[i];
				}
				return true;
			} catch (IllegalArgumentException e) {
				// the required version is malformed
				return true;
			}
		} catch (IllegalArgumentException e) {
			// the software version is malformed
			return false;
		}
	}

	/**
	 * Returns any software version as integer array: maj/min/micro/rev
	 * @param strFwVersion the software version, e.g. 1.3.5, 2.0.0rc1
	 * @return integer array with version parts, revision is 'MAX_VALUE' for releases
	 * @throws IllegalArgumentException if the given version does not match the pattern
	 */
	private static int[] getSWVersionNumbers(final String strFwVersion) throws IllegalArgumentException {
		final Pattern pVersion = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(b(\\d*))?(rc(\\d*))?");
		final Matcher mVersion = pVersion.matcher(strFwVersion);
		if (!mVersion.matches()) {
			throw new IllegalArgumentException("Malformed FW version");
		} else {
			return new int[] { Integer.parseInt(mVersion.group(1)), // major
					Integer.parseInt(mVersion.group(2)), // minor
					Integer.parseInt(mVersion.group(3)), // micro
					mVersion.group(4) == null
							? mVersion.group(6) == null
									? Integer.MAX_VALUE // release
									: 0x3FFFFFFF + Integer.parseInt(mVersion.group(7)) // rc
							: Integer.parseInt(mVersion.group(5)) // b / beta
			};
		}
	}

	/**
	 * Returns the GUI software version as read from file.
	 * <br>The recommended version format is {@code <MAJOR>.<MINOR>.<PATCH>}.
	 * @return the GUI SW version string, e.g. "1.2.0"
	 */
	public static String getVersionString() {
		return version.replaceAll("_debug", "");
	}

	public static void checkGUIOnStartup() {
		final String[] info = AutoUpdate.getLatestCompatibleUpdate(null, "GUI");
		if (info != null && isSoftwareNewer(info[3], softwareVersion)) {
			AutoUpdate.setGuiVersionOnline(true, info);
			Log.d("Newer GUI version online: %s. Current GUI version: %s", info[3], softwareVersion);
			Gui.gui.getJMenuBar().getMenu(4).getItem(3).setVisible(true);
			Gui.gui.setGuiUpdateMenuItemVersion(info[3]);
		}
	}

	/**
	 * Indicates whether the given software version string is
	 * newer than the requested version.
	 * <b>A 'null' software is NEVER newer.</b>
	 * <b>A 'null' required is always newer.</b>
	 * @param software software version to check
	 * @param required string indicating the version to compare to
	 * @return true the software version to check is newer than required
	 */
	public static boolean isSoftwareNewer(final String software, final String required) {
		// a 'null' software is NEVER newer..
		if (software == null) {
			return false;
		}
		// a 'null' required is always newer..
		if (required == null) {
			return true;
		}
		// a 'zero' version is always treated as newer
		if (software.equals("0.0.0")) {
			return true;
		}
		try {
			final int[] swSoftware = getSWVersionNumbers(software);
			try {
				int[] reqSoftware = getSWVersionNumbers(required);
				for (int i = 0; i < swSoftware.length; i++) {
					if (swSoftware[i] != reqSoftware[i])
						return swSoftware[i] > reqSoftware[i];
				}
				return false;
			} catch (IllegalArgumentException e) {
				// the required version is malformed
				return true;
			}
		} catch (IllegalArgumentException e) {
			// the software version is malformed
			return false;
		}
	}

	public static boolean checkGUIOnConnect() {

		final APDevice currDevice = ConnectionHandler.getCurrentDevice();

		final String[] info = AutoUpdate.getLatestCompatibleUpdate(
				currDevice == null
						? null
						: currDevice.getSerial(),
				"GUI");
		if (info == null) {
			AutoUpdate.setGuiVersionOnline(false, null);
			AutoUpdate.setCompatibleGuiVersionOnline(false, null);
			return false;
			// no compatible version online -> we are finished
		} else {
			// compatible version online
			final boolean isGUIOld = isSoftwareNewer(info[3], softwareVersion);
			if (isGUIOld) {
				Log.d("Newer GUI version online. Current GUI version: %s", softwareVersion);
				AutoUpdate.setCompatibleGuiVersionOnline(true, info);
				if (true == (checkSoftwareCompatibility())) {
					if (!performForcedOnlineSoftwareInstallation2("GUI",
							Lang.get(Lang.Str.DIALOG_COMPATIBILITY_SW_TOOOLD_QUESTION),
							info))
						return false;
				} else {
					Gui.gui.getGuiUpdateMenuItem().setVisible(true);
				}
			}
		}
		return false;
	}

	private static boolean checkSoftwareCompatibility() {
		// check FW date
		final String strDate = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_BULD_DATE).asString();
		try {
			final Date fwDate = new SimpleDateFormat("MMM d yyyy, HH:mm:ss")
					.parse(strDate.replace("  ", " "));
			final DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			final Date guiDate = sdf.parse(getGUIDate());
			Calendar alertCal = Calendar.getInstance();
			alertCal.setTime(guiDate);
			alertCal.add(Calendar.DAY_OF_YEAR, 21);
			if (alertCal.getTime().before(fwDate)) {
				Log.w("SW Compatibility: GUI (%s) is more than 3 weeks older than FW (%s)",
						sdf.format(guiDate), sdf.format(fwDate));
				return true;
			} else {
				Log.d("SW Compatibility: GUI (%s) is compatibel with FW (%s)",
						sdf.format(guiDate), sdf.format(fwDate));
				return false;
			}
		} catch (ParseException e) {
			Log.exception(e);
			return true;
		}
	}

	public static boolean performForcedOnlineSoftwareInstallation2(String strComponent, String strComment,
			final String[] info) {

		if (!ConnectionHandler.isConnected())
			return false;
		final APDevice currDevice = ConnectionHandler.getCurrentDevice();
		if (currDevice == null)
			return false;

		// recreate temp file
		File fTemp = new File(String.format("%s/temp.exe", OEMManager.getTemporaryFolder()));
		try {
			if (fTemp.exists()) {
				fTemp.delete();
			}
			fTemp.createNewFile();
		} catch (Exception ex) {
			Log.exception(ex);
		}

		final String strVersion = info == null ? "0.0.1" : info[3];

		// ask if the forced download must be done
		boolean bConfirmed = false;
		if (strComment != null) {
			bConfirmed = (JOptionPane.showConfirmDialog(Gui.gui, strComment) == JOptionPane.YES_OPTION);
		}
		if (bConfirmed) {
			try {
				Helper.downloadFromURL(String.format("%s: %s", Lang.get(Lang.Str.DIALOG_COMPATIBILITY_DOWNLOADING), strVersion),
						new URL(info[4]),
						fTemp,
						true,
						new Runnable() {
							@Override
							public void run() {
								final Runnable trigger = new Runnable() {
									@Override
									public void run() {
										try {
											Runtime.getRuntime().exec("cmd.exe /c \"" + fTemp.getAbsolutePath() + "\"",
													null,
													fTemp.getParentFile());
										} catch (IOException ex) {
											JOptionPane.showMessageDialog(Gui.gui,
													Lang.get(Lang.Str.DIALOG_COMPATIBILITY_FAILED)
															+ ".\n" + ex.getMessage());
										}
									}
								};
								trigger.run();
								Gui.gui.closeApplication();
							}
						});
				return true;
			} catch (MalformedURLException ex) {
				Log.exception(ex);
			}
		}
		return false;
	}

	public static boolean performForcedOnlineSoftwareInstallation2(String strComponent, String strComment) {
		if (!ConnectionHandler.isConnected())
			return false;
		final APDevice currDevice = ConnectionHandler.getCurrentDevice();
		if (currDevice == null)
			return false;
		// recreate temp file
		File fTemp = new File(String.format("%s/temp.exe", OEMManager.getTemporaryFolder()));

		final String[] info = AutoUpdate.getLatestCompatibleUpdate(currDevice == null ? null : currDevice.getSerial(),
				strComponent);
		try {
			if (fTemp.exists()) {
				fTemp.delete();
			}
			fTemp.createNewFile();
		} catch (Exception ex) {
			Log.exception(ex);
		}

		final String strVersion = info == null ? "0.0.1" : info[3];

		// ask if the forced download must be done
		boolean bConfirmed = false;
		if (strComment != null) {
			bConfirmed = (JOptionPane.showConfirmDialog(Gui.gui, strComment) == JOptionPane.YES_OPTION);
		}
		if (bConfirmed && info != null) {
			try {
				Helper.downloadFromURL(String.format("%s: %s", Lang.get(Lang.Str.DIALOG_COMPATIBILITY_DOWNLOADING), strVersion),
						new URL(info[4]),
						fTemp,
						true,
						new Runnable() {
							@Override
							public void run() {
								final Runnable trigger = new Runnable() {
									@Override
									public void run() {
										try {
											Runtime.getRuntime().exec("cmd.exe /c \"" + fTemp.getAbsolutePath() + "\"",
													null,
													fTemp.getParentFile());
										} catch (IOException ex) {
											JOptionPane.showMessageDialog(Gui.gui,
													Lang.get(Lang.Str.DIALOG_COMPATIBILITY_FAILED)
															+ ".\n" + ex.getMessage());
										}
									}
								};
								trigger.run();
								Gui.gui.closeApplication();
							}
						});
				return true;
			} catch (MalformedURLException ex) {
				Log.exception(ex);
			}
		}

		return false;
	}

	public static String getGUIDate() {
		return dateString;
	}

	/**
	 * Searches the update list on the remote site for the first line starting with the pattern.
	 * @param pattern the search pattern, e.g. {@code String.format("FW,%s,%s", hostName, companyShortName)}
	 * @return the matching line split at ',' or null if not found or the site can't be reached
	 */
	public static String[] getLatestUpdate(final String pattern) {
		final String urlString = APSecurityManager.getNewUpdateURL();
		if (!AutoUpdate.checkURL(urlString))
			return null;
		Scanner s = null;
		String line = "";
		try {
			s = new Scanner(new URL(urlString).openStream());
			while (s.hasNextLine() && !line.startsWith(pattern))
				line = s.nextLine();
			if (line.startsWith(pattern)) {
				Log.d("looking for '%s' -> %s", pattern, Arrays.toString(line.split(",")));
				return line.split(",");
			}
		} catch (IOException e) {
			Log.exception(e);
		} finally {
			if (s != null)
				s.close();
		}
		Log.w("looking for '%s' -> nothing found", pattern);
		return null;
	}

	public static void checkFWOnConnect() {
		final APDevice currDevice = ConnectionHandler.getCurrentDevice();
		final String strSerial = (currDevice == null ? null : currDevice.getSerial());
		final String strDevFW = (currDevice == null ? null : currDevice.getFirmwareVersion());
		final String[] info = AutoUpdate.getLatestCompatibleUpdate(strSerial, "FW");

		Log.w("comparing device FW (%s) to online FW: %s", strDevFW, Arrays.toString(info));
		if (info != null && !isFirmwareNewerOrEqual(strDevFW, info[3])) {
			Log.w("Newer FW version online. Current FW version: %s", strDevFW);
			AutoUpdate.setGuiVersionOnline(true, info);
			Gui.gui.getFWUpdateMenuItem().setVisible(true);
		} else {
			Gui.gui.getFWUpdateMenuItem().setVisible(false);
		}
	}

	/**
	 * Downloads an online firmware (if available) and uploads it to
	 * the connected device - if the device is online.
	 * @return {@code true} if the FW upgrade process has been started
	 */
	public static boolean performOnlineFirmwareUpdate() {
		if (!ConnectionHandler.isConnected())
			return false;
		final APDevice currDevice = ConnectionHandler.getCurrentDevice();
		// skip products with IDs 410..414
		int iProductID = Helper.str2Int(currDevice.getDeviceID(), 0);
		if (iProductID >= 410 && iProductID <= 414) {
			Log.w("check update: %s -> skip check (leave at current FW)", currDevice.getDeviceID());
			return false;
		}
		final String[] info = AutoUpdate.getLatestCompatibleUpdate(currDevice.getSerial(), "FW");
		// get version string
		String strVersion = "0.0.1";
		String strUrl = "";
		if (info != null) {
			strVersion = info[3];
			strUrl = info[4];
			Log.d("  FW: %s: %s", info[3], info[4]);
		}
		final String strFileName = strUrl.substring(1 + strUrl.lastIndexOf("/"));

		// recreate temp file
		File fTemp = new File(String.format("%s/%s", OEMManager.getTemporaryFolder(), strFileName));
		try {
			if (fTemp.exists()) {
				fTemp.delete();
			}
			fTemp.createNewFile();
		} catch (MalformedURLException e1) {
			Log.exception(e1);
		} catch (IOException e1) {
			Log.exception(e1);
		}
		String strAvail = strVersion;
		Log.d("current device fw: %s, online available: %s -> %s", currDevice.getFirmwareVersion(),
				strAvail,
				isFirmwareNewerOrEqual(currDevice.getFirmwareVersion(), strAvail)
						? "NO NEWER VERSION AVAILABLE"
						: "NEWER VERSION AVAILABLE");
		// ask if the firmware update must be done
		boolean bConfirmed = false;
		if (!isFirmwareNewerOrEqual(currDevice.getFirmwareVersion(), strAvail)) {
			bConfirmed = (JOptionPane.showConfirmDialog(Gui.gui,
					String.format(Lang.get(Lang.Str.DIALOG_FW_NEW),
							strAvail, currDevice.getFirmwareVersion())) == JOptionPane.OK_OPTION);
		}
		if (bConfirmed) {
			try {
				Helper.downloadFromURL(String.format("%s: %s", Lang.get(Lang.Str.DIALOG_FW_DOWNLOADING), fTemp.getName()),
						new URL(strUrl),
						fTemp,
						true,
						new Runnable() {
							@Override
							public void run() {
								Gui.gui.uploadFirmware(fTemp);
							}
						});
				return true;
			} catch (MalformedURLException e) {
				Log.exception(e);
			}
		}
		return false;
	}

	/**
	 * Performs a non-optional installation
	 * @param strComponent the component to look up the update for
	 * @param strComment the confirmation question, no installation if {@code null}
	 * @return always {@code false}
	 */
	public static boolean performForcedOnlineSoftwareInstallation(String strComponent, String strComment) {

		if (!ConnectionHandler.isConnected())
			return false;
		// recreate temp file
		File fTemp = new File(String.format("%s/temp.exe", OEMManager.getTemporaryFolder()));

		// get Version string
		final String[] info = AutoUpdate.getLatestCompatibleUpdate(null, strComponent);
		try {
			if (fTemp.exists()) {
				fTemp.delete();
			}
			fTemp.createNewFile();
		} catch (Exception ex) {
			Log.exception(ex);
		}

		final String strVersion = info == null ? "0.0.1" : info[3];

		// ask if the forced installation must be done
		boolean bConfirmed = false;
		if (strComment != null) {
			bConfirmed = (JOptionPane.showConfirmDialog(Gui.gui, strComment) == JOptionPane.YES_OPTION);
		}
		if (bConfirmed && info != null) {
			try {
				Helper.downloadFromURL(String.format("%s: %s", Lang.get(Lang.Str.DIALOG_COMPATIBILITY_DOWNLOADING), strVersion),
						new URL(info[4]),
						fTemp,
						true,
						new Runnable() {
							@Override
							public void run() {
								final Runnable trigger = new Runnable() {
									@Override
									public void run() {
										try {
											Runtime.getRuntime()
													.exec("cmd.exe /c \"" + fTemp.getAbsolutePath() + "\"", null,
															fTemp.getParentFile());
										} catch (IOException ex) {
											JOptionPane
													.showMessageDialog(Gui.gui,
															Lang.get(Lang.Str.DIALOG_COMPATIBILITY_FAILED) + ".\n"
																	+ ex.getMessage());
										}
									}
								};
								trigger.run();
								Gui.gui.closeApplication();
							}
						});
			} catch (MalformedURLException ex) {
				Log.exception(ex);
			}
		}

		return false;
	}

	public static boolean isFirmwareCompatibleToCurrentDevice(final File file) {
		// check hostname compatibility and serial compatibility
		// using the package header lines of the file
		// - prerequesion is that there is a valid connection to a device
		BufferedReader reader = null;
		try {
			final APDevice device = ConnectionHandler.getCurrentDevice();
			reader = new BufferedReader(new FileReader(file));
			String strLine = reader.readLine();
			boolean isHostnameCompatible = false;
			boolean isSNCompatible = false;
			lastCompatibilityError = "";
			for (int iLine = 0; iLine < 10 && strLine != null; iLine++, strLine = reader.readLine()) {
				// check for package device
				if (strLine.startsWith("package_device,")) {
					final String[] sa = strLine.trim().split(",");
					for (int i = 1; i < sa.length - 1; i++) {
						Log.d("Compare hostnames: device='%s', tar='%s'", device.getHostName(), sa[i]);
						if (device.getHostName().equalsIgnoreCase(sa[i].trim())) {
							isHostnameCompatible = true;
							break;
						}
					}
					if (!isHostnameCompatible) {
						lastCompatibilityError += String.format("hostname issue: %s\n", Arrays.toString(sa));
					}
				}

				// check for serial number

				if (strLine.startsWith("package_sn,")) {
					final String[] sa = strLine.trim().split(",");
					String thisSerial = device.getSerial().trim();
					for (int i = 1; i < sa.length - 1; i++) {
						if (thisSerial.matches(sa[i].trim().replace("*", "[0-9A-Z]"))) {
							isSNCompatible = true;
							break;
						}
					}
					if (!isSNCompatible) {
						lastCompatibilityError += String.format("serial issue: %s\n", Arrays.toString(sa));
					}
				}
			}
			lastCompatibilityError = lastCompatibilityError.trim();
			Log.d("hostname check: %b               serial check: %b",
					isHostnameCompatible,
					isSNCompatible);
			return isHostnameCompatible && isSNCompatible;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != reader)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
}
