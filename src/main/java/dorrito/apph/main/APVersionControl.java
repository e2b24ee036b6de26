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

import org.apache.commons.io.FileUtils;

/**
 * This class gathers information about the software version, brand and
 * release date from files and provides this info to other classes.
 * <p>
 * Method {@link #checkForSoftwareUpdates()} checks whether a newer GUI
 * version is available at the updates site; the result is returned by
 * {@link #isNewerVersionOnline()}.
 * </p>
 */
public final class APVersionControl {

  /**
   * Version string of the software.
   */
  private static String softwareVersion = "-";

  /**
   * Internal variable holding the release date of this program.
   */
  private static String dateString = "-";
  /**
   * File containing the current program's version.
   */
  private static File versionFile = new File("ressources/v.txt");

  /**
   * File containing the program brand.
   */
  private static File brandFile = new File("ressources/b.txt");

  /**
   * File containing the GUIs compilation date.
   */
  private static File dateFile = new File("ressources/d.txt");

  /**
   * Boolean value indicating if the current version is a debugVersion.
   */
  public static boolean debugVersion;

  public static final boolean TOUCH_VERSION = false;

  public static String minFWRequired = "0.4.21";

  public static String version;

  /**
   * Comparator to sort firmware versions.
   * {@link #isFirmwareNewerOrEqual(String, String)}
   */
  public static Comparator<String> firmwareComparator = new Comparator<String>() {
    // Equal non-null strings compare as 0. Otherwise the newer version sorts first, so a sort puts
    // versions in descending order. A null first argument always sorts after the second.
    public int compare(String firmware1, String firmware2) {
      if (firmware1 != null)
        if (firmware1.equals(firmware2)) return 0;
      return APVersionControl.isFirmwareNewerOrEqual(firmware1, firmware2) ? -1 : 1;
    }
  };


  /**
   * Initializes the Version controller by reading version information from
   * predefined files.
   */
  public static void init() {
    // The brand, date and version files are read before the version string is built. At this point
    // debugVersion is still false, so version has no "_debug" suffix.
    OEMManager.brand = readBrandFromFile();
    dateString = readDateFromFile();
    softwareVersion = readVersionFromFile();
    version = softwareVersion + (debugVersion ? "_debug" : "");

    // Initialize Mode file in ConfigManager settings.
    ConfigManager.initializeSettingsDir();
    // This runs last because it calls setDebugVersion, which rebuilds version from
    // softwareVersion.
    initializeModeFile();
  }

  /**
   * Reads file <code>v.txt</code> in folder <code>ressources</code>
   * to set the value of {@link #softwareVersion}.
   *
   * @return the software version, "1.0.0" if version file not readable
   */
  private static String readVersionFromFile() {
    // Stays "1.0.0" only if reading fails. An unreadable file therefore never yields null.
    String version = "1.0.0";
    try {
      version = FileUtils.readFileToString(versionFile);
      version = version.trim();
    } catch (IOException e) {
      Log.exception(e);
    }
    return version;
  }

  private static OEMManager.Brand readBrandFromFile() {
    String brand;
    try {
      // Matching ignores case. Unknown text falls through to DORRITO, the same as a read failure.
      brand = FileUtils.readFileToString(brandFile).trim();
      if ("BNC".equalsIgnoreCase(brand)) return OEMManager.Brand.BNC;
      if ("Dorrito".equalsIgnoreCase(brand)) return OEMManager.Brand.DORRITO;
    } catch (IOException e) {
      Log.exception(e);
    }
    return OEMManager.Brand.DORRITO;
  }

  /**
   * Reads file <code>d.txt</code> in folder <code>ressources</code>
   * to set the GUIs compilation date.
   *
   * @return the compilation date of the GUI, "1.1.2016" if date file was not readable
   */
  private static String readDateFromFile() {
    String date = "1.1.2016";
    try {
      date = FileUtils.readFileToString(dateFile);
      date = date.trim();
    } catch (IOException e) {
      Log.exception(e);
    }
    return date;
  }


  /**
   * Check online resources for latest software version.
   */
  public static void checkForSoftwareUpdates() {
    // The entry's fields are split at ','. Field 3 holds the version that is compared with the
    // running one.
    String[] latestUpdate = getLatestUpdate(String
       .format("SW,APPH,%s", OEMManager.getCompanyShortName()));
    // If no entry is found or the site can't be reached, the previous value (false by default) is
    // kept.
    if (latestUpdate != null)
      newerGUIVersionOnline = !isSoftwareNewerOrEqual(getVersionString(), latestUpdate[3]);
  }


  /**
   * Searches through updates on remote site for entry matching the
   * pattern
   *
   * @param pattern The search pattern e.g {@code String.format("SW,%s,", OEMManager.getCompanyShortName())}
   * @return the the updateSearchPattern split at ',' or null if not found.
   */
  public static String[] getLatestUpdate(String pattern) {
    String urlString = APSecurityManager.getNewUpdateURL();

    // The reachability probe limits the wait to about one second before the stream is opened.
    if (!checkURL(urlString))
      return null;

    Scanner s = null;
    String line = "";
    try {
      s = new Scanner(new URL(urlString).openStream());
      // Lines are skipped until one starts with the pattern. Only the first matching line is used.
      while (s.hasNext() && !line.startsWith(pattern))
        line = s.nextLine();
      // The loop can also end at end of input, so the last line read is checked again.
      if (!line.startsWith(pattern))
        return null;
      Log.d("checkForUpdates(): looking for '%s' -> %s", pattern, Arrays.toString(line.split(",")));
      return line.split(",");
    } catch (Exception e) {
      Log.w("looking for '%s' -> nothing found", pattern);
    } finally {
      if (s != null)
        s.close();
    }
    return null;
  }

  /**
   * Checks if URL is reachable. Sends an asynchronous HTTP request to the
   * given URL and returns if it was successful or timeout (1sec).
   *
   * @param urlStr URL to resource
   * @return True, if connection can be established.
   */
  private static boolean checkURL(String urlStr) {
    // An array is used because the inner class can only capture effectively final locals. Index 0
    // means HTTP 200 was received; index 1 means the probe has finished, either way.
    final boolean[] available = {false, false};
    new Thread(new Runnable() {
      public void run() {
        try {
          HttpURLConnection connection = (HttpURLConnection)
             new URL(urlStr)
                .openConnection();

          if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            available[0] = available[1] = true;

        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
        // The probe is marked as finished on every path, including errors, so the wait below can
        // stop early.
        available[1] = true;
      }
    }).start();
    long time = System.currentTimeMillis();
    // Polls every 20 ms for up to 1000 ms. After a timeout the probe thread keeps running, but its
    // result is no longer read.
    while (System.currentTimeMillis() - time < 1000L && !available[1])
      ThreadManager.sleepMs(20);
    Log.d("checkURL(): Connection to %s: %b", urlStr, available[0]);
    return available[0];
  }

  /**
   * Indicates if a new GUI version might be available at the updates site.
   */
  private static boolean newerGUIVersionOnline = false;

  /**
   * Returns whether an updated version is available online.
   *
   * @return True if available, False otherwise.
   */
  public static boolean isNewerVersionOnline() {
    return newerGUIVersionOnline;
  }


  /**
   * Returns a String denoting the compilation date of the GUI app.
   *
   * @return date string on dd.mm.yyyy form
   */
  public static String getGUIDate() {
    return dateString;
  }

  /**
   * Returns a String denoting the compilation date of the GUI app in the
   * default locale's medium date format.
   *
   * @return date string e.g. Feb 29, 1944
   */
  public static String getGUIDateString() {
    String dateStr = dateString;
    try {
      // The stored date is expected in the form dd.MM.yyyy, e.g. "1.1.2016".
      Date date = new SimpleDateFormat("dd.MM.yyyy").parse(dateString);
      dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    } catch (ParseException e) {
      // If parsing fails, the raw stored string is returned unchanged.
      Log.exception(e);
    }
    return dateStr;
  }

  /**
   * The mode file holds two longs. The first must equal MODE_PW for the file to count as valid.
   * The second is MODE_ACCEPT for debug mode and anything else for normal mode.
   */
  private static final long MODE_PW = 11235813213455L, MODE_ACCEPT = 31415926535L, MODE_DENY = 0;

  private static void initializeModeFile() {
    File serviceModeFile = ConfigManager.getServiceModeFile();
    try {
      if (!serviceModeFile.exists()) {
        Log.w("initializeModeFile: does not exist -> create");
        // A newly created empty file fails the token check below, so it is overwritten with normal
        // mode.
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
    // Runs even if creating or writing the file failed; in that case the read returns false and
    // normal mode is applied.
    setDebugVersion(readModeFromFile(serviceModeFile), false);
  }

  private static boolean readModeFromFile(File serviceModeFile) {
    DataInputStream stream = null;
    boolean flag;
    try {
      stream = new DataInputStream(new FileInputStream(serviceModeFile));
      long longTime = stream.readLong();
      long longMode = stream.readLong();
      // A wrong token means normal mode, whatever the second value is.
      if (longTime != MODE_PW) return false;
      flag = longMode == MODE_ACCEPT;
    } catch (IOException e) {
      // A missing or short file (under 16 bytes) gives false.
      return false;
    } finally {
      try {
        if (stream != null)
          stream.close();
      } catch (IOException ignored) {
      }
    }
    return flag;
  }

  private static void writeModeToFile(File serviceModeFile, boolean mode) {
    DataOutputStream stream = null;
    try {
      stream = new DataOutputStream(new FileOutputStream(serviceModeFile));
      stream.writeLong(MODE_PW);
      // Only MODE_ACCEPT and MODE_DENY are ever written.
      stream.writeLong(mode ? MODE_ACCEPT : MODE_DENY);
      stream.flush();
    } catch (Exception io) {
      io.printStackTrace();
    } finally {
      try {
        if (stream != null)
          stream.close();
      } catch (IOException io) {
        io.printStackTrace();
      }
    }
  }

  private static boolean isExtendedModeFile(File serviceMode) {
    DataInputStream stream = null;
    boolean valid = true;
    try {
      stream = new DataInputStream(new FileInputStream(serviceMode));
      // Only the first long is checked here. The mode value is checked later by readModeFromFile.
      long token = stream.readLong();
      valid = (token == MODE_PW);
    } catch (Exception ignored) {
      valid = false;
    } finally {
      try {
        if (stream != null)
          stream.close();
      } catch (IOException ignored) {
      }
    }
    return valid;
  }

  public static boolean isFWValid(String fw) {
    // Accepts only a "beta" suffix, e.g. "1.2.3" or "0.4.21beta2". Parsing in getFWVersionNumbers
    // accepts any letter suffix.
    return Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(beta(\\d*))?")
       .matcher(fw)
       .matches();
  }

  public static boolean isFWCompatible(String fw) {
    try {
      return isFirmwareNewerOrEqual(fw, minFWRequired);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /**
   * Parses a firmware version string.
   *
   * @param fw firmware version string
   * @return [major, minor, sub, beta]
   * @throws IllegalArgumentException if the version string is malformed
   */
  private static int[] getFWVersionNumbers(String fw) throws IllegalArgumentException {
    // Without a suffix, the fourth number is Integer.MAX_VALUE, so a release ranks above its
    // betas. A suffix without digits counts as 1. Example: "1.2.3beta" gives [1,2,3,1] and "1.2.3"
    // gives [1,2,3,MAX].
    Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)([a-zA-Z]+(\\d*))?").matcher(fw);
    if (!matcher.matches()) throw new IllegalArgumentException("Malformed FW version");
    return new int[]{
       Integer.parseInt(matcher.group(1)),
       Integer.parseInt(matcher.group(2)),
       Integer.parseInt(matcher.group(3)),
       (matcher.group(4) == null ?
          Integer.MAX_VALUE : (matcher.group(5).isEmpty() ?
          1 : Integer.parseInt(matcher.group(5))))};
  }

  public static boolean isFirmwareNewerOrEqual(String fw, String other) {
    if (fw == null) return false;
    if (other == null) return true;
    // "0.0.0" is treated as newer than or equal to anything.
    if (fw.equals("0.0.0")) return true;
    int a[], b[];
    try {
      a = getFWVersionNumbers(fw);
    } catch (IllegalArgumentException e) {
      // If either string can't be parsed, the result is true, so malformed versions are never
      // rejected as older.
      return true;
    }
    try {
      b = getFWVersionNumbers(other);
    } catch (IllegalArgumentException e) {
      return true;
    }
    int i = 0;
    // Compares major, minor, sub and suffix in that order; the first difference decides. Fully
    // equal arrays give true.
    while (i < a.length)
      if (a[i] != b[i]) return a[i] > b[i];
      else i++;
    return true;
  }

  /**
   * Parses a software version string.
   *
   * @param sw software version string
   * @return [major, minor, sub, beta/rc]
   * @throws IllegalArgumentException if the version string is malformed
   */
  private static int[] getSWVersionNumbers(String sw) throws IllegalArgumentException {
    // A "b" suffix uses its number directly. An "rc" suffix maps to 1073741823 + n, which places
    // it above any realistic beta and below a release (MAX_VALUE). Example: "2.1.0rc2" gives
    // [2,1,0,1073741825].
    Matcher matcher = Pattern
       .compile("(\\d+)\\.(\\d+)\\.(\\d+)(b(\\d*))?(rc(\\d*))?")
       .matcher(sw);
    if (!matcher.matches()) throw new IllegalArgumentException("Malformed FW version");
    return new int[]{
       Integer.parseInt(matcher.group(1)),
       Integer.parseInt(matcher.group(2)),
       Integer.parseInt(matcher.group(3)),
       (matcher.group(4) == null ?
          ((matcher.group(6) == null) ? Integer.MAX_VALUE : 1073741823 + Integer.parseInt(matcher.group(7))) :
          Integer.parseInt(matcher.group(5)))};
  }

  public static boolean isSoftwareNewerOrEqual(String fw, String other) {
    if (fw == null) return false;
    if (other == null) return true;
    if (fw.equals("0.0.0")) return true;
    int a[], b[];
    try {
      a = getSWVersionNumbers(fw);
    } catch (IllegalArgumentException e) {
      // Here, unlike the firmware check, an unparsable own version counts as older. An unparsable
      // other version still gives true.
      return false;
    }
    try {
      b = getSWVersionNumbers(other);
    } catch (IllegalArgumentException e) {
      return true;
    }
    int i = 0;
    while (i < a.length)
      if (a[i] != b[i]) return a[i] > b[i];
      else i++;
    return true;
  }


  /**
   * When update is true, the flag is also written to the mode file so that it persists across
   * restarts.
   */
  public static void setDebugVersion(boolean flag, boolean update) {
    debugVersion = flag;
    version = softwareVersion + (debugVersion ? "_debug" : "");

    // Updates debug element in all GUI elements
    Gui.getDebugMenu().setVisible(debugVersion);
    Gui.setTemperatureVisible(debugVersion);
    ConfigManager.setDebugMode(debugVersion);

    if (update)
      writeModeToFile(ConfigManager.getServiceModeFile(), flag);
  }

  public static String getVersionString() {
    // Always returns the version without the debug marker, so it can be used in comparisons.
    return version.replaceAll("_debug", "");
  }


}
