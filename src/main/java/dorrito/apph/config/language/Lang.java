/*
 * Holds every user-visible text of the GUI as an enum of identifiers with built-in English
 * defaults, and replaces them with translations read from a semicolon-separated UTF-8 language
 * file. At startup init first reads the language setting file to pick a column (1 for English, 2
 * for Russian), then loads that column of each known identifier into a shared static map. get
 * looks an identifier up in that map and falls back to the built-in English text. setLanguage
 * stores a new choice and then closes the application, because only init at the next start reads
 * the other column. createLanguageFile works the other way, writing a fresh language file that
 * lists every identifier with its English text and the text loaded at the moment.
 */
package dorrito.apph.config.language;

import dorrito.apph.data.FileManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

/**
 * Reads the strings from the language file and returns the correct String based on the user chosen language.
 * 
 *
 * <code>Lang</code> contains all user visible strings.
 *
 */
public class Lang {
    /**
     * Selected language; it stays ENGLISH until readLanguageFromFile finds a matching name in the
     * setting file, and it decides which column init reads.
     */
    private static Language language = Language.ENGLISH;
    /**
     * Identifier-to-text map filled only by init and read by get and createLanguageFile; an
     * identifier absent here falls back to its eng text. Nothing ever clears it, so a second init
     * call overwrites the keys it finds and keeps all others.
     */
    private static final Map<Str, String> stringMap = new HashMap<Str, String>();

    /**
     * The constant name is what setLanguage writes to the setting file and what
     * readLanguageFromFile compares against; the file column for each value is chosen in init, not
     * by declaration order.
     */
    public enum Language {
        ENGLISH,
        RUSSIAN;
    }

    /**
     * Builds a complete language file from the Str constants so translators get every identifier
     * with its English text and the currently loaded text. Rows have the form
     * NAME;english;current; with a closing ';', the same layout init splits. Entries missing from
     * the map are written as +++, and init would later load that literal +++ as the text if that
     * column is selected.
     */
    public static void createLanguageFile() {
        // Collects the whole file in memory and hands it over in a single write at the end.
        final StringBuffer buffer = new StringBuffer();
        buffer.append("# Language File for Signal Source Analyzer GUI\n");
        buffer.append("# This file needs to be saved in UTF-8\n");
        buffer.append("# Lines that begin with the hashtag (#) and empy lines are ignored\n");
        // Column header row; init reads it like any other row and drops it because LANGUAGE is not
        // a Str constant, so the column order here has to stay in step with the index init picks.
        buffer.append("LANGUAGE;english;russian;\n");
        // Walks Str.values() in declaration order, so the generated file lists groups and entries
        // in the order the enum declares them.
        for (Str str : Str.values()) {
            final String s = str.name();
            final String eng = str.eng;
            // META_TITLE constants are section headings, e.g. META_TITLE_MENU becomes '# Menu;;';
            // as '#' lines they are never loaded back by init.
            if (s.startsWith("META_TITLE")) {
                buffer.append(String.format("# %s;;\n", eng));
            } else {
                
                // Line breaks become the <newline> token so a text with breaks, such as
                // DIALOG_GUI_UPDATE_OLD, still fits on one row; init turns the token back into a
                // real line break.
                final String s1 = eng.replaceAll("\\n", "<newline>").replaceAll("\n", "<newline>");
                // The third column is whatever init stored for the selected language, so with
                // ENGLISH selected it repeats the English column of the file that was read; an
                // identifier with no entry gets +++.
                final String s2 = (stringMap.containsKey(str) ? stringMap.get(str) : "+++").replaceAll("\\n", "<newline>").replaceAll("\n", "<newline>");
                // Texts are passed as format arguments, so a % or %s inside them is copied
                // unchanged; e.g. FILTER_FIRMWARE_TAR with nothing loaded gives
                // 'FILTER_FIRMWARE_TAR;Firmware;+++;'.
                buffer.append(String.format("%s;%s;%s;\n", s, s1, s2));
            }
        }
        // Target file comes from FileManager.userSaveFile; the text is written as UTF-8, the same
        // charset init reads with.
        final File file = FileManager.userSaveFile();
        try {
            FileUtils.writeStringToFile(file, buffer.toString(), "UTF-8");
        } catch (IOException ex) {
            // A write failure is only handed to Log.exception; the caller gets no signal that
            // nothing was written.
            Log.exception(ex);
        }
    }

    /**
     * Reads the language file and puts it in the hashmap if the identifier exists.
     */
    public static void init() {
        // Path of the language file itself, from OEMManager.getLanguageFile; the setting file read
        // next comes from OEMManager.getLanguageSettingFile.
        final File f = new File(OEMManager.getLanguageFile());
        // Has to run before the column index is chosen, since it sets language from the setting
        // file; with no setting file the current value (ENGLISH by default) is kept.
        readLanguageFromFile();
        // Column 0 holds the identifier, so English is column 1 and Russian column 2, matching the
        // header row LANGUAGE;english;russian;.
        int index = 1;
        // Only RUSSIAN switches to column 2; every other value reads column 1.
        if (language == Language.RUSSIAN) {
            index = 2;
        }
        Log.d("Selected Language: %s", language);
        final Path languageFile = Paths.get(f.getPath());
        // UTF-8 matches the charset createLanguageFile writes, so non-Latin texts survive the
        // round trip.
        final Charset charset = Charset.forName("UTF-8");
        try {
            // Reads the whole file at once; a missing file or bytes that are not valid UTF-8 raise
            // an IOException handled below, which leaves the map as it was, so get keeps returning
            // eng texts.
            final List<String> lines = Files.readAllLines(languageFile, charset);

            for (String s : lines) {
                // Skips blank lines and every line that holds a '#' anywhere, not only at the
                // start, so heading lines and any row whose text contains '#' are not loaded;
                // those identifiers fall back to eng in get.
                if (s.startsWith("#") || s.contains("#") || s.trim().isEmpty()) {
                    continue;
                }
                
                // A line that starts with a comma has no identifier before the first field; it is
                // passed to Log.d and skipped.
                if (s.startsWith(",")) {
                    Log.d("no identifier: %s", s);
                    continue;
                }

                // trim only removes whitespace at the ends of the line; inner fields keep their
                // trailing spaces because a ';' closes them, e.g. 'DIALOG_FW_UPLOAD_STATUS1;Upload
                // & Configuration: ;x;' keeps the space after the colon. String.split drops
                // trailing empty fields, so 'A;b;;' gives [A, b], and a ';' inside a text splits
                // that text across columns.
                final String[] split = s.trim().split(";");
                // The try wraps each line separately, so one bad row is reported and the loop goes
                // on with the next.
                try {
                    // placeholder when the line has no column for the selected language
                    String value = "\u2395";
                    // With index 2 and the row 'MENU_FILE;File;;', split yields two fields, the
                    // check fails and the placeholder is what gets stored for MENU_FILE.
                    if (index < split.length) {
                        // Reverses the <newline> token written by createLanguageFile into real
                        // line breaks.
                        value = split[index].replace("<newline>", "\n");
                    }
                    // A literal backslash-u sequence in the file is not turned into a character
                    // here; it is only passed to Log.w and stored as written, so translations need
                    // the actual characters saved as UTF-8.
                    if (value.contains("\\u")) {
                        Log.w("raw unicode letter -> change: %s", value);
                    }
                    // Str.valueOf needs the exact constant name, case included; an unknown name
                    // throws IllegalArgumentException, caught below. A known name replaces any
                    // earlier value, so with duplicate rows the last one wins.
                    stringMap.put(Str.valueOf(split[0]), value);
                } catch (Exception ex) {
                    // The header row fails valueOf because LANGUAGE is not a constant and is
                    // skipped without a message, while any other unknown name, such as one for a
                    // renamed constant, is reported through Log.w.
                    if ("LANGUAGE".equals(split[0])) {
                        continue;
                    } else {
                        Log.w("invalid identifier: %s", split[0]);
                    }
                }
            }

        } catch (IOException ex) {
            // An unreadable language file only goes to Log.exception; entries already in the map
            // stay, and every other identifier shows its eng text.
            Log.exception(ex);
        }

    }

    /**
     * Sets language from the first line of the setting file, which has to equal a constant name
     * exactly, e.g. RUSSIAN; other content, surrounding spaces or a different case select ENGLISH.
     */
    private static void readLanguageFromFile() {
        final File f = new File(OEMManager.getLanguageSettingFile());
        final Path languageFile = Paths.get(f.getPath());
        final Charset charset = Charset.forName("UTF-8");
        try {
            // With no setting file nothing changes and the earlier value stays, ENGLISH unless
            // setLanguage ran before.
            if(!f.exists()) {
                return;
            }
            final List<String> lines = Files.readAllLines(languageFile, charset);
            // Reset first, so an empty file or an unmatched first line ends as ENGLISH rather than
            // keeping an earlier choice.
            Lang.language = Language.ENGLISH;
            
            // An empty setting file has no first line, so the ENGLISH just set stands.
            if(lines.size() >= 1) {
                final String l = lines.get(0);
                for(Language lang : Language.values()) {
                    // For an enum toString gives the constant name, the same string setLanguage
                    // writes, which keeps the two methods compatible.
                    if(lang.toString().equals(l)) {
                        Lang.language = lang;
                        break;
                    }
                }
            }
        } catch (IOException ex) {
            Log.exception(ex);
            // On a read error the fallback goes through setLanguage, which writes ENGLISH to the
            // setting file and also runs its restart step and closes the application through
            // Gui.gui.
            setLanguage(Language.ENGLISH);
        }
    }

    /**
     * Returns the correct String depending on the selected language.
     *
     * @param identifier string identifier
     * @return String to display
     */
    public static String get(Str identifier) {
        // Map first, then the built-in English text; before init runs, or for any identifier the
        // file did not supply, the result is identifier.eng. The text comes back exactly as
        // stored, with %s markers and HTML tags left for the caller. The identifier must not be
        // null: the map lookup then returns null and identifier.eng throws a NullPointerException.
        String result = stringMap.get(identifier);
        if (result == null) {
            result = identifier.eng;
        }
        return result;
    }
    
    /**
     * Stores the new choice and then ends the application, since the map still holds texts of the
     * old language and only init at the next start reads the other column. The setting file
     * receives the bare constant name with no line break, which is exactly what
     * readLanguageFromFile compares as the first line.
     */
    public static void setLanguage(Language lang) {
        language = lang;
        final Path languageFile = Paths.get(new File(OEMManager.getLanguageSettingFile()).getPath());
        try {
            // getBytes uses the platform default charset, and the enum names are plain ASCII
            // letters. A write failure is only logged, the restart and close still follow, and the
            // next start then reads the old choice.
            Files.write(languageFile, language.toString().getBytes());
        } catch (IOException ex) {
            Log.exception(ex);
        }
        // run is called directly, so this block executes on the calling thread and finishes before
        // closeApplication below; no new thread is started.
        new Runnable() {
            
            @Override
            public void run() {
                try {
                    final String workdir = System.getProperty("user.dir");
                    // Builds the launcher path from the working directory joined with a Windows
                    // backslash; if that file exists it is started as a new process, otherwise the
                    // user is asked to restart by hand.
                    final File f = new File(workdir + "\\APPH GUI.exe");
                    if (f.exists()) {
                        // exec starts the launcher as a separate process; the current one is
                        // closed right after this block.
                        Runtime.getRuntime().exec(f.getAbsolutePath());
                    } else {
                        // Gui.gui is the dialog's parent; the message goes through get, so it
                        // appears in the language loaded at startup, not in the newly chosen one.
                        JOptionPane.showMessageDialog(Gui.gui, Lang.get(Str.DIALOG_LANGUAGE_RESTART_MESSAGE));
                    }
                } catch (IOException ex) {
                }
            }
        }.run();
        // Always reached, whether the launch worked, failed with an IOException that is ignored,
        // or the dialog was shown.
        Gui.gui.closeApplication();
    }
    
    /**
     * Every user-visible text: the constant name is the identifier in column 0 of the language
     * file, and eng is the English default get returns when the file gives nothing. Declaration
     * order is the row order createLanguageFile writes. Renaming a constant makes the existing
     * file rows for it unknown, so init reports them and the English text shows until the file is
     * updated.
     */
    public enum Str {
        /**
         * Constants whose names begin with META_TITLE only label a group; createLanguageFile
         * writes them as '#' heading lines, e.g. '# File Filter;;', and init never loads them.
         */
        META_TITLE_FILTER("File Filter"),
        FILTER_FIRMWARE_TAR("Firmware"),
        FILTER_CALIBRATION_CAL("Calibration File"),
        FILTER_LIST_CSV("Comma Separated Values"),
        FILTER_LIST_PNG("Portable Document Format"),
        FILTER_LIST_APPH("Binary Plot Data"),
        FILTER_LIST_PDF("Portable Document Format"),
        FILTER_LIST_XLS("Excel Spreadsheet"),
        FILTER_LIST_LOG("Log File"),
        FILTER_LIST_MAT("Matlab"),
        FILTER_LIST_XLM_SETTINGS("Settings"),
        FILTER_LIST_XML("Extensible Markup Language"),
        FILTER_PLOTDATA_APPH("Plot Data"),
        FILTER_REPORT_PDF("Report PDF"),
        /**
         * Branding group: three parallel sets of company and product names, each using the same
         * suffixes COMPANY, COMPANY_SHORT, APPH_FULL, MEASUREMENT and APPHGUI.
         */
        META_TITLE_BRANDING("Branded Names"),
        NAMES_AP_COMPANY("Northwind Instruments"),
        NAMES_AP_COMPANY_SHORT("Northwind"),
        NAMES_AP_APPH_FULL("Northwind APPH"),
        NAMES_AP_MEASUREMENT("Northwind SSA Measurement"),
        NAMES_AP_APPHGUI("Northwind APPH GUI"),
        NAMES_BNC_COMPANY("Southfield Electronics Inc."),
        NAMES_BNC_COMPANY_SHORT("SFE"),
        NAMES_BNC_APPH_FULL("SFE Model 7000 Series"),
        NAMES_BNC_MEASUREMENT("SFE SSA Measurement"),
        NAMES_BNC_APPHGUI("7000 Series GUI"),
        NAMES_MICRAN_COMPANY("Eastmark"),
        NAMES_MICRAN_COMPANY_SHORT("Eastmark"),
        NAMES_MICRAN_APPH_FULL("Eastmark XK6M GUI"),
        NAMES_MICRAN_MEASUREMENT("Eastmark XK6M Measurement"),
        NAMES_MICRAN_APPHGUI("Eastmark XK6M GUI"),
        /**
         * Device names repeat one model across the sets, in groups of three for the analyzer
         * models and in pairs for the APSIN models, followed by option codes, each paired with a
         * _DESC_ entry that holds its description.
         */
        META_TITLE_DEVICE_NAMES("Device Names and Options"),
        NAMES_MICRAN_APPH6040("XK6M-07A"),
        NAMES_BNC_APPH6040("Model 7070"),
        NAMES_AP_APPH6040("APPH6040"),
        NAMES_MICRAN_APPH20G("XK6M-26A"),
        NAMES_BNC_APPH20G("Model 7300"),
        NAMES_AP_APPH20G("APPH20G"),
        NAMES_MICRAN_APPH33G("XK6M-33A"),
        NAMES_BNC_APPH33G("Model 7330"),
        NAMES_AP_APPH33G("APPH33G"),
        NAMES_MICRAN_APPH40G("XK6M-40A"),
        NAMES_BNC_APPH40G("Model 7340"),
        NAMES_AP_APPH40G("APPH40G"),
        NAMES_OPTION_AM("AM"),
        NAMES_OPTION_DESC_AM("Amplitude noise measurement"),
        NAMES_OPTION_LN("LN"),
        NAMES_OPTION_DESC_LN("Ultra-low noise internal references"),
        NAMES_OPTION_PULSED("PULSED"),
        NAMES_OPTION_DESC_PULSED("Pulsed signal measurement"),
        NAMES_OPTION_GPIB("GPIB"),
        NAMES_OPTION_DESC_GPIB("GPIB interface"),
        NAMES_OPTION_LO("LO"),
        NAMES_OPTION_DESC_LO("Access to internal reference"),
        NAMES_OPTION_NPS("NPS"),
        NAMES_OPTION_DESC_NPS("Narrow pulsed signal measurement"),
        NAMES_OPTION_APN("APN"),
        NAMES_OPTION_DESC_APN("Additive phase noise measurement"),
        NAMES_OPTION_BURST("BURST"),
        NAMES_OPTION_DESC_BURST("Burst mode phase noise measurement"),
        NAMES_OPTION_SPEC("SPEC"),
        NAMES_OPTION_DESC_SPEC("Spectrum analysis"),
        NAMES_OPTION_TRAN("TRAN"),
        NAMES_OPTION_DESC_TRAN("Transient analysis"),
        NAMES_OPTION_TSTAB("TSTAB"),
        NAMES_OPTION_DESC_TSTAB("Time stability analysis"),
        NAMES_OPTION_VCO("VCO"),
        NAMES_OPTION_DESC_VCO("VCO characterization"),
        NAMES_AP_APSIN2010("APSIN2010"),
        NAMES_BNC_APSIN2010("Model 835-2"),
        NAMES_AP_APSIN4010("APSIN4010"),
        NAMES_BNC_APSIN4010("Model 835-4"),
        NAMES_AP_APSIN6010("APSIN6010"),
        NAMES_BNC_APSIN6010("Model 835-6"),
        NAMES_AP_APSIN12G("APSIN12G"),
        NAMES_BNC_APSIN12G("Model 845-12"),
        NAMES_AP_APSIN20G("APSIN20G"),
        NAMES_BNC_APSIN20G("Model 845-20"),
        NAMES_AP_APSIN26G("APSIN26G"),
        NAMES_BNC_APSIN26G("Model 845-26"),
        META_TITLE_UNITS("Units"),
        UNIT_NANOHZ("nHz"),
        UNIT_MICROHZ("\u00B5Hz"),
        UNIT_MILLIHZ("mHz"),
        UNIT_HZ("Hz"),
        UNIT_KHZ("kHz"),
        UNIT_MHZ("MHz"),
        UNIT_GHZ("GHz"),
        UNIT_ATTOSECOND("as"),
        UNIT_FEMTOSECOND("fs"),
        UNIT_PICOSECOND("ps"),
        UNIT_NANOSECOND("ns"),
        UNIT_MICROSECOND("\u00B5s"),
        UNIT_MILLISECOND("ms"),
        UNIT_SECOND("s"),
        UNIT_MINUTE("min"),
        UNIT_HOUR("hr"),
        UNIT_DAY("d"),
        UNIT_DB("dB"),
        UNIT_DBC("dBc"),
        UNIT_DBCPHZ("dBc/Hz"),
        UNIT_DBM("dBm"),
        UNIT_DBV("dBV"),
        UNIT_NANOVOLT("nV"),
        UNIT_MICROVOLT("\u00B5V"),
        UNIT_MILLIVOLT("mV"),
        UNIT_VOLT("V"),
        UNIT_MILLIAMPERE("mA"),
        UNIT_AMPERE("A"),
        UNIT_MILLIWATT("mW"),
        UNIT_WATT("W"),
        UNIT_MICRODEGREE("\u00B5deg"),
        UNIT_MILLIDEGREE("mdeg"),
        UNIT_DEGREE("deg"),
        UNIT_MICRORADIAN("\u00B5rad"),
        UNIT_MILLIRADIAN("mrad"),
        UNIT_RADIAN("rad"),
        UNIT_PPM("ppm"),
        UNIT_MEGABYTE("MB"),
        /**
         * A bare % is safe in createLanguageFile because texts are only passed as format arguments
         * there, never used as the format string itself.
         */
        UNIT_PERCENT("%"),
        UNIT_DEGREE_SIGN("\u00B0"),
        /**
         * Signal detection texts come as short, HEAD and BODY variants of one state; several BODY
         * texts carry <br /> markup, which init keeps as written because only <newline> is turned
         * into a line break.
         */
        META_TITLE_SIGNAL_DETECTION("Signal Detection"),
        SIGNALDETECT_TITLE("Signal Detection"),
        SIGNALDETECT_SEARCH("Search"),
        SIGNALDETECT_ON("ON"),
        SIGNALDETECT_OFF("OFF"),
        SIGNALDETECT_PULSED("Pulsed"),
        SIGNALDETECT_PRF("PRF"),
        SIGNALDETECT_DUTYCYCLE("Duty<br />Cycle"),
        SIGNALDETECT_MSG_WAITING("Waiting for signal"),
        SIGNALDETECT_MSG_HEAD_WAITING("No signal detected, waiting for signal input"),
        SIGNALDETECT_MSG_VALID("Valid signal"),
        SIGNALDETECT_WARNING_LOWPOW("Warning: Low power level"),
        SIGNALDETECT_WARNING_HEAD_LOWPOW("Signal with low power level"),
        SIGNALDETECT_WARNING_BODY_LOWPOW("Please increase the power level of the signal."),
        SIGNALDETECT_INVALID_NOSIGNAL("No signal"),
        SIGNALDETECT_INVALID_HEAD_NOSIGNAL("No signal"),
        SIGNALDETECT_INVALID_BODY_NOSIGNAL("Make sure that the signal is connected.<br />Ensure that the frequency is within the frequency range of this unit.<br />Power level should be within -20dBm and 20dBm."),
        SIGNALDETECT_WARN_AN_OVERLOAD("Power overload"),
        SIGNALDETECT_WARN_AN_HEAD_OVERLOAD("Signal with high power level"),
        SIGNALDETECT_WARN_AN_BODY_OVERLOAD("Please reduce the power level of the signal."),
        SIGNALDETECT_WARN_AN_LOW("Low signal power level"),
        SIGNALDETECT_WARN_AN_HEAD_LOW("Signal with low power level"),
        SIGNALDETECT_WARN_AN_BODY_LOW("Please increase the power level of the signal."),
        SIGNALDETECT_INVALID_PULSE_LOWPOW("No beat"),
        SIGNALDETECT_INVALID_PULSE_HEAD_LOWPOW("No beat"),
        SIGNALDETECT_INVALID_PULSE_BODY_LOWPOW("Make sure that the signal is connected.<br />Power level should be above 0 dBm."),
        SIGNALDETECT_WARN_PULSE_LOWPRF("Warning: Low PRF"),
        SIGNALDETECT_WARN_PULSE_HEAD_LOWPRF("Signal with low pulse repetition frequency"),
        SIGNALDETECT_WARN_PULSE_BODY_LOWPRF("Measurement is possible, but difficult. If not successful, restart the measurement."),
        SIGNALDETECT_WARN_PULSE_LOWDC("Warning: Low duty cycle"),
        SIGNALDETECT_WARN_PULSE_LOW("Warning: Low pulse width"),
        SIGNALDETECT_WARN_PULSE_HEAD_LOWDC("Signal with low duty cycle"),
        SIGNALDETECT_WARN_PULSE_HEAD_LOW("Signal with low pulse width"),
        SIGNALDETECT_WARN_PULSE_BODY_LOWDC("Measurement is possible, but difficult. If not successful, restart the measurement."),
        SIGNALDETECT_WARN_PULSE_BODY_LOW("Measurement is possible, check but frequency detection may not be accurate. Enter frequency manually"),
        SIGNALDETECT_INVALID_PULSE_NODC("CW signal"),
        SIGNALDETECT_INVALID_PULSE_HEAD_NODC("CW signal"),
        SIGNALDETECT_INVALID_PULSE_BODY_NODC("To measure this signal, disable the pulsed option."),
        /**
         * Some short texts here, such as ON and OFF, repeat values from other groups, but each
         * constant has its own row in the file and so needs its own translation.
         */
        META_TITLE_GENERAL("General Text"),
        ON("ON"),
        OFF("OFF"),
        CORR("Corr."),
        AVER("Aver."),
        TO("to"),
        NOT_AVAILABLE("not available"),
        INVALID("invalid"),
        SIGNAL_SOURCE_ANALYZER("Signal Source Analyzer"),
        FREQUENCY("Frequency"),
        DEVICE_CONNECTION_NO("no device connected"),
        DEVICE_CONNECTION("connected to"),
        SETUP_BUTTON_MEASURE("Measure"),
        SETUP_BUTTON_STOP("Stop"),
        SETUP_BUTTON_TRIGGERED("Triggered"),
        SETUP_BUTTON_MONITORPHASE("Monitor Phase"),
        SETUP_BUTTON_WAITINGTRIG("Waiting for Trigger"),
        SETUP_BUTTON_CONFIRM("Confirm"),
        SETUP_BUTTON_WARMUP("Warming Up"),
        SETUP_CHECKBOX_CONTINUOUS("Continuous"),
        SETUP_CHECKBOX_SAVE("Save Trace"),
        SETUP_BORDERTTITLE("Measurement Setup"),
        SETUP_OFFSET("Offset"),
        SETUP_CONFIG("Config"),
        SETUP_CHANNEL("Channel"),
        SETUP_SUPPLY("Supply"),
        SETUP_DUTTUNE("DUT Tune"),
        SETUP_REFSELECT_TWOCHANNEL("2 Channel"),
        SETUP_REFSELECT_SINGLEEQUAL("DUT vs DUT"),
        SETUP_REFSELECT_SINGLE("1 Channel"),
        SETUP_REFSELECT_INTERNAL("Int Ref"),
        SETUP_REFSELECT_INTERNALLN("LN Ref"),
        SETUP_REFSELECT_INTERNALHSENS("HSens Ref"),
        SETUP_REFSELECT_EXTERNAL("Ext Ref"),
        TRACELIST_BORDER_TITLE("Plot Configuration"),
        TRACELIST_TITLE("Traces"),
        TRACELIST_BUTTON_UP("Up"),
        TRACELIST_BUTTON_DOWN("Down"),
        TRACELIST_BUTTON_EDIT("Edit"),
        TRACELIST_BUTTON_SETTINGS("Settings"),
        TRACELIST_BUTTON_UNSELECT("Unsel"),
        TRACELIST_BUTTON_DELETE("Del"),
        TRACELIST_BUTTON_ADD("Add"),
        TRACELIST_BUTTON_COPY("Copy"),
        SUBTABS_MEASUREMENT("Measurement"),
        SUBTABS_TIMEDOMAIN("Time Domain"),
        SUBTABS_DATA("Data Table"),
        SUBTABS_STATISTICS("Statistics"),
        SUBTABS_INFO("DUT Info"),
        SUBTABS_STATUS("Measurement Status"),
        /**
         * MENU_FILE_SETTINGS_LANGUAGE_EN and _RU label the two values of the Language enum; init
         * maps only RUSSIAN to a column other than 1.
         */
        META_TITLE_MENU("Menu"),
        MENU_UPDATEAVAILABLE("Update available"),
        MENU_FILE("File"),
        MENU_FILE_SETTINGS("Settings"),
        MENU_FILE_SETTINGS_SAVE("Save"),
        MENU_FILE_SETTINGS_LOAD("Load"),
        MENU_FILE_SETTINGS_RESET("Reset"),
        MENU_FILE_SETTINGS_LANGUAGE("Language"),
        MENU_FILE_SETTINGS_LANGUAGE_EN("English"),
        MENU_FILE_SETTINGS_LANGUAGE_RU("Russian"),
        MENU_FILE_EXIT("Exit"),
        MENU_DEVICE("Device"),
        MENU_DEVICE_CONNECT("Connect"),
        MENU_DEVICE_DISCONNECT("Disconnect"),
        MENU_DEVICE_NETWORK("Network Configuration"),
        MENU_DEVICE_CALDOWN("Download Calibration File"),
        MENU_DEVICE_CALUP("Upload Calibration File"),
        MENU_DEVICE_FWUP("Upload Firmware"),
        MENU_DEVICE_GPIBEN("GPIB enabled"),
        MENU_DEVICE_GPIBDIS("GPIB disabled"),
        MENU_DEVICE_LICENSEUP("Upload License File"),
        MENU_DEVICE_INFO("Info"),
        MENU_DEVICE_CLEAR("Clear User Data"),
        MENU_DEVICE_SELFTEST("Device Self-Test"),
        MENU_PLOT("Plot"),
        MENU_PLOT_PDF("Create PDF Report"),
        MENU_PLOT_EXPORT_DATA("Export Trace Data"),
        MENU_PLOT_EXPORT_IMAGE("Export Trace Image"),
        MENU_PLOT_EXPORT_SPUR("Export Spur Data"),
        MENU_PLOT_IMPORT_DATA("Import Trace Data"),
        MENU_PLOT_PRINT("Print"),
        MENU_PLOT_SPECSET("Set Spec Line"),
        MENU_PLOT_SPECDEL("Delete Spec Line"),
        MENU_PLOT_SETTINGS("Settings"),
        MENU_VIEW("View"),
        MENU_VIEW_FULLSCREEN("Toggle Fullscreen"),
        MENU_HELP("Help"),
        MENU_HELP_SERVICE("Switch to Service Mode"),
        MENU_HELP_SUPPORT("Contact Support"),
        MENU_HELP_LOGGING("Activate Logging"),
        MENU_HELP_UPDATE("Check for GUI Update"),
        MENU_HELP_UPDATE_GUI("Update GUI"),
        MENU_HELP_UPDATE_FW("Update Firmware"),
        MENU_HELP_ABOUT("About"),
        /**
         * Dialog texts with %s markers, e.g. DIALOG_FW_NEW with two and DIALOG_ABOUT_COPYRIGHT
         * with four, come back from get with the markers intact, so a translation has to keep the
         * same number of them in the same order.
         */
        META_TITLE_DIALOG("Dialog"),
        DIALOG_BUTTON_UPLOAD("Upload"),
        DIALOG_BUTTON_SELECT("Select"),
        DIALOG_BUTTON_RESET("Reset"),
        DIALOG_BUTTON_APPLY("Apply"),
        DIALOG_BUTTON_CLOSE("Close"),
        DIALOG_BUTTON_CONFIRM("Confirm"),
        DIALOG_BUTTON_OK("Ok"),
        DIALOG_BUTTON_CANCEL("Cancel"),
        DIALOG_BUTTON_SAVE("Save"),
        DIALOG_BUTTON_LOAD("Load"),
        DIALOG_BUTTON_CHECK_FOR_GUI_UPDATE("Check for GUI update"),
        DIALOG_TITLE_SELECT_CONFIG_FILE("Select Config File"),
        DIALOG_SUPPORT_TITLE("Contact Support"),
        DIALOG_SUPPORT_BUTTON("Open Support Form"),
        DIALOG_PNG_ASPECTRATIO_MESSAGE("Aspect ratio of the image (width : height)"),
        DIALOG_PNG_ASPECTRATIO_TITLE("Aspect ratio"),
        DIALOG_PNG_ASPECTRATIO_ORIG("Keep Aspect Ratio"),
        DIALOG_PNG_ASPECTRATIO_A4("A4 Landscape (1.414:1)"),
        DIALOG_PNG_ASPECTRATIO_LETTER("US Letter Landscape (1.294:1)"),
        /**
         * Texts with \n hold real line breaks; createLanguageFile writes each one as <newline> and
         * init restores it, so each such text stays on one row of the file.
         */
        DIALOG_GUI_UPDATE_OLD("Attention: This version will not support USB for devices with firmware older than 0.4.26.\nPlease update the firmware of your devices first, then update the GUI.\n\nThere is a new GUI version available (%s). Do you want to update the GUI?"),
        DIALOG_GUI_UPDATE_PRE("Your current GUI version is %s."),
        DIALOG_GUI_UPDATE("There is a new version available (%s). Do you want to update the GUI?"),
        DIALOG_GUI_UPDATE_TITLE("GUI update available"),
        DIALOG_GUI_OK("The latest software version is installed."),
        DIALOG_GUI_DOWNLOADING("Downloading latest setup package"),
        DIALOG_FW_NEW("There is a new firmware available for the connected device (%s). Do you want to update?\nThe currently installed firmware version is %s."),
        DIALOG_FW_DOWNLOADING("Downloading latest firmware"),
        DIALOG_FW_FAIL("Update failed."),
        DIALOG_FW_UPLOAD_MSG1("Uploading Firmware"),
        DIALOG_FW_UPLOAD_STATUS1("Upload & Configuration: "),
        DIALOG_FW_UPLOAD_TITLE1("Upload Device Firmware"),
        DIALOG_FW_UPLOAD_REMIND("Do not turn off the Device during the update"),
        DIALOG_FW_UPLOAD_INCOMPATIBEL_TITLE("Incompatible Firmware"),
        DIALOG_FW_UPLOAD_INCOMPATIBEL("Firmware %s is incompatible with the device (%s). Upload firmware anyway (available because of debug mode)?\n%s"),
        DIALOG_FW_UPLOAD_FINISHED("Finished"),
        DIALOG_FW_UPLOAD_TITLE2("Restart the device"),
        DIALOG_FW_UPLOAD_MSG2("The firmware has been installed on the device. Please restart the device to complete the firmware update.\nHave you restarted the device?"),
        DIALOG_FW_UPLOAD_STATUS2("Installing and Restarting Device"),
        DIALOG_FW_UPLOAD_WARNING_USB("Firmware upload not possible over USB. Please connect to your device over LAN to upload a firmware."),
        DIALOG_FW_UPLOAD_WARNING_GPIB("Firmware upload not possible over GPIB. Please connect to your device over LAN to upload a firmware."),
        DIALOG_FW_UPLOAD_FAIL("Firmware upload failed. Please make sure that the device is connected and the firmware is compatible with your instrument."),
        DIALOG_CALUP_WARNING_TITLE("Upload Calibration File"),
        DIALOG_CALUP_WARNING("Only upload valid device calibration files. Uploading other files can uncalibrate the device. Do you want to proceed?"),
        DIALOG_CALUP_TITLE("Calibration Upload"),
        DIALOG_CALUP_WARNING_USB("Calibration upload not possible over USB. Please connect to your device over LAN to upload a firmware."),
        DIALOG_CALUP_WARNING_GPIB("Calibration upload not possible over GPIB. Please connect to your device over LAN to upload a firmware."),
        DIALOG_CALUP_FAIL("Calibration upload failed. Please make sure that the device is connected."),
        DIALOG_CALUP_SUCCESS("Calibration file valid. Calibration upload successful."),
        DIALOG_LICENSE("Select License File to Upload"),
        DIALOG_LICENSE_WARNING_TITLE("Upload License File"),
        DIALOG_LICENSE_REQUIRES_ETH("Licenses can only be uploaded via ethernet. Please connect to the instrument via ethernet and try again."),
        DIALOG_REFERENCES_BORDER_REF("References"),
        DIALOG_REFERENCES_BORDER_LOCK("Locking Configuration"),
        DIALOG_REFERENCES_PLL("Auto PLL Bandwidth Selection"),
        DIALOG_REFERENCES_ATT("Auto Input Attenuation"),
        DIALOG_REFERENCES_MEASSENSITIVITY("Meas"),
        DIALOG_REFERENCES_SENSITIVITY("Sensitivity"),
        DIALOG_REFERENCES_TUNERANGE("Tune Range"),
        DIALOG_REFERENCES_TUNEVOLTAGE("Tuning"),
        DIALOG_REFERENCES_MODE("Mode"),
        DIALOG_CONNECTION_FAIL_TITLE("Connection Error"),
        DIALOG_CONNECTION_FAIL("Connection with '%s' was refused."),
        DIALOG_REPORT_SELECTION("Please first select a trace from the list."),
        DIALOG_REPORT_SELECTION_TITLE("No trace selected"),
        DIALOG_DELETE_TRACE_TITLE("Delete datasets"),
        DIALOG_DELETE_TRACE("Delete all selected datasets?"),
        DIALOG_TOOMANYTRACE("Too many traces. Please remove older traces before adding new traces."),
        DIALOG_ALREADYEXIST("already exists. Do you want to backup the old file?"),
        DIALOG_ALREADYEXIST_TITLE("File already exists"),
        DIALOG_REFERENCE_INTSTD("Internal References - Standard"),
        DIALOG_REFERENCE_INTLN("Internal References - Low Noise"),
        DIALOG_REFERENCE_INTHSENS("Internal References - High Sensitivity"),
        DIALOG_REFERENCE_EXT("External References"),
        DIALOG_DATASETTOOLTIP_TYPE("Type"),
        DIALOG_DATASETTOOLTIP_FREQUENCY("DUT Frequency"),
        DIALOG_DATASETTOOLTIP_POWER("DUT Power"),
        DIALOG_DATASETTOOLTIP_CORR("Correlations"),
        DIALOG_DATASETTOOLTIP_AVER("Averages"),
        DIALOG_DATASETTOOLTIP_PLL("PLL BW"),
        DIALOG_DATASETTOOLTIP_KPHI("K&phi; (CH1/2)"),
        DIALOG_DATASETTOOLTIP_TUNE("Tune Slope (CH1/2)"),
        DIALOG_DATASETTOOLTIP_SHIFT("Shift Trace"),
        DIALOG_DATASETTOOLTIP_GAIN("PD IF Gain"),
        DIALOG_DATASETTOOLTIP_PRF_DUTY_CYCLE("PRF, Duty Cycle"),
        DIALOG_DATASETTOOLTIP_TIME("Measurement Time"),
        DIALOG_DATASETTOOLTIP_DATE("Date"),
        DIALOG_DATASETTOOLTIP_NA("N/A"),
        DIALOG_GLASSPANE_MSG("No device connected. Click here to show the connection dialog."),
        DIALOG_ABOUT_TITLE("About"),
        DIALOG_ABOUT_VERSION("version"),
        DIALOG_ABOUT_DATE("date"),
        DIALOG_ABOUT_JAVA("java"),
        DIALOG_ABOUT_COPYRIGHT("2010-%s %s. All Rights Reserved. The %s logo is a trademark of %s."),
        DIALOG_ABOUT_LICENSE_AGREEMENT("License Agreement"),
        DIALOG_DEVICE_SELF_TEST_TITLE("Device Self-Test"),
        DIALOG_SERVICE_TITLE("Switch to Service Mode"),
        DIALOG_SERVICE_PASSWORD("Activation Password"),
        DIALOG_SERVICE_BUTTON_REQUEST("Enter password to switch to service mode."),
        DIALOG_ADVMEASUREMENT_TITLE("Advanced Measurement Settings"),
        DIALOG_ADVMEASUREMENT_BORDER_LO_CONFIG("LO Configuration"),
        DIALOG_ADVMEASUREMENT_BUTTON_LO_1_ON("LO1 - ON"),
        DIALOG_ADVMEASUREMENT_BUTTON_LO_1_OFF("LO1 - OFF"),
        DIALOG_ADVMEASUREMENT_BUTTON_LO_2_ON("LO2 - ON"),
        DIALOG_ADVMEASUREMENT_BUTTON_LO_2_OFF("LO2 - OFF"),
        DIALOG_ADVMEASUREMENT_TEXT_POWER_LEVEL("Power Level"),
        DIALOG_ADVMEASUREMENT_BORDER_CONFIG("Channel Configuration"),
        DIALOG_ADVMEASUREMENT_BORDER_SPUR("Spur Handling"),
        DIALOG_ADVMEASUREMENT_BORDER_SAMPLING("Sampling Configuration"),
        DIALOG_ADVMEASUREMENT_BANDWIDTH("Resolution Bandwidth"),
        DIALOG_ADVMEASUREMENT_CORR("Corr."),
        DIALOG_ADVMEASUREMENT_BUTTON_RESET("Reset"),
        DIALOG_ADVMEASUREMENT_CHANNEL_SINGLE("One Channel"),
        DIALOG_ADVMEASUREMENT_CHANNEL_EQUALDUT("One Channel with equal Reference"),
        DIALOG_ADVMEASUREMENT_CHANNEL_XCORR("Two Channel Crosscorrelation"),
        DIALOG_CONNECT_TITLE("Choose Device"),
        DIALOG_CONNECT_BUTTON_SELECT("Select"),
        DIALOG_CONNECT_REFRESH("Refreshing"),
        DIALOG_CONNECT_MANUALIP("Manual IP"),
        DIALOG_SCHEMATIC_TITLE("Connectivity Schematic"),
        DIALOG_CORR_TITLE("Averaging Configuration"),
        DIALOG_CORR_NCORR("Number of Correlations"),
        DIALOG_CORR_NAVER("Number of Averages"),
        DIALOG_DEVICEINFO_TITLE("Device Information"),
        DIALOG_DEVICEINFO_NODEVICE("no device connected"),
        DIALOG_DEVICEINFO_DEVICE("Device"),
        DIALOG_DEVICEINFO_FW("Firmware Version"),
        DIALOG_DEVICEINFO_CONN("Connection"),
        DIALOG_DEVICEINFO_NOCONN("None"),
        DIALOG_DEVICEINFO_MACADDRESS("MAC"),
        DIALOG_DEVICEINFO_SERIAL("Serial"),
        DIALOG_DEVICEINFO_OPTION("Options"),
        DIALOG_NETWORK_TITLE("Configure Network Settings"),
        DIALOG_NETWORK_DEVICE("Device"),
        DIALOG_NETWORK_IP("IP"),
        DIALOG_NETWORK_SUBNET("Subnet"),
        DIALOG_NETWORK_GATEWAY("Gateway"),
        DIALOG_SPECLINE_TITLE("Spec Line Dialog"),
        DIALOG_SPECLINE_BUTTON_ADD("Add"),
        DIALOG_SPECLINE_EXPLAIN("click to add, drag to move, CTRL+click to remove"),
        DIALOG_SPECLINE_XLABEL("offset [Hz]"),
        DIALOG_SPECLINE_YLABEL("limit [dBc/Hz]"),
        DIALOG_SUPPLY_TITLE("Supply Configuration"),
        DIALOG_SUPPLY_BORDER_SUPPLY("Supply Voltages"),
        DIALOG_SUPPLY_LABEL_SUPPLY("Supply"),
        DIALOG_SUPPLY_BORDER_CONTROL("Control Voltages"),
        DIALOG_SUPPLY_LABEL_DUT("DUT Tune"),
        DIALOG_SAVED("Saved"),
        DIALOG_SAVEDTO("Saved to"),
        DIALOG_SPLASHSCREEN_TITLE("Graphical User Interface"),
        DIALOG_SPLASHSCREEN_VERSION("version"),
        DIALOG_SPLASHSCREEN_JAVA("running with Java"),
        DIALOG_SPLASHSCREEN_COPYRIGHT("All Rights Reserved"),
        DIALOG_CONNECTION_NOTRESPONDING("Device is not responding. Connection lost. Try:\n - Reconnecting\n - Restarting the device\n - Connecting with DUT search disabled, then upload new firmware"),
        DIALOG_CONNECTION_FAILED("Connection to IP %s failed.\nThe device might be already connected to another GUI or previous connection was improperly closed."),
        DIALOG_CONNECTION_SELFTEST("Instrument self test failed."),
        DIALOG_COMPATIBILITY_SW_TOOOLD("The GUI is not guaranteed to be compatible with the firmware (because it is more than 3 weeks older than the firmware). Please update the GUI."),
        DIALOG_COMPATIBILITY_SW_TOOOLD_DISCONNECT("The GUI is not guaranteed to be compatible with the firmware (because it is more than 3 weeks older than the firmware). Please update the GUI. Until then this device will be disconnected."),
        DIALOG_COMPATIBILITY_SW_TOOOLD_WARNING("The firmware of this device is newer than the GUI. If available, please update the GUI."),
        DIALOG_COMPATIBILITY_SW_TOOOLD_QUESTION("The GUI is older than the firmware and this could cause incompatibility issues. Would you like to update now?"),
        DIALOG_COMPATIBILITY_LEGACY("The hardware on this device is not supported with this GUI. Do you want to downgrade the GUI to the latest compatible version?"),
        DIALOG_COMPATIBILITY_DOWNLOADING("Downloading setup package"),
        DIALOG_COMPATIBILITY_FAILED("Update failed"),
        DIALOG_TOOMANYDATAPOINTS("Too many datapoints to display."),
        /**
         * setLanguage shows this text when the launcher is not found in the working directory.
         */
        DIALOG_LANGUAGE_RESTART_MESSAGE("Changing the language setting requires a restart of the application. Shutting down now, please restart."),
        DIALOG_EXPORT_TRACE_MESSAGE("Select trace to export."),
        DIALOG_EXPORT_TRACES_MESSAGE("Select traces to export."),
        DIALOG_EXPORT_TRACES_ALL_BUTTON("Select All"),
        DIALOG_EXPORT_TRACES_CLEAR_BUTTON("Clear All"),
        DIALOG_EXPORT_TRACES_WARNING_MESSAGE("Warning: No traces were exported!"),
        DIALOG_EXPORT_TRACES_WARNING_TITLE("Warning!"),
        DIALOG_EXPORT_SPUR_WARNING_MESSAGE("Warning: No spurs were exported!"),
        DIALOG_EXPORT_SPUR_WARNING_TITLE("Warning!"),
        DIALOG_EXPORT_TRACES_ERROR_TITLE("Trace Export Error"),
        DIALOG_EXPORT_TRACES_NOTHING_AVAILABLE("No traces are available. Traces were not exported."),
        DIALOG_EXPORT_TRACES_NOTHING_SELECTED("No traces are selected. Traces were not exported."),
        DIALOG_EXPORT_TRACES_NOT_SUPPORTED_TITLE("Unsupported"),
        DIALOG_EXPORT_TRACES_NOT_SUPPORTED_MESSAGE("This is currently not supported for this tab."),
        DIALOG_IMPORT_TRACES_COMPATIBLE_MESSAGE("The traces in this file belong to the %s tab but are compatible to this tab.\nDo you want to load them into this tab?"),
        DIALOG_IMPORT_TRACES_COMPATIBLE_TITLE("Compatible Traces Found"),
        DIALOG_IMPORT_TRACES_INCOMPATIBLE_MESSAGE("Incompatible traces found inside this file!\nSelect the %s tab to load these traces."),
        DIALOG_IMPORT_TRACES_INCOMPATIBLE_TITLE("Incompatible Traces Found"),
        /**
         * Measurement mode names; the META_TITLE_MODE headings further down group the texts of
         * each mode's tab.
         */
        META_TITLE_MEASUREMENT_MODES("Measurement Modes"),
        MODE_ABSOLUTE_PHASENOISE("Absolute Phase Noise"),
        MODE_ADDITIVE_PHASENOISE("Additive Phase Noise"),
        MODE_AMPLITUDE_NOISE("Amplitude Noise"),
        MODE_ABSOLUTE_PHASENOISE_HIGHDRIFT("Absolute Phase Noise (High Drift)"),
        MODE_FFT_ANALYZER("FFT Analyzer"),
        MODE_TRANSIENT_ANALYZER("Transient Analyzer"),
        MODE_TRANSIENT_ANALYZER_BURST("Transient Analyzer Burst"),
        MODE_TIME_STABILITY("Time Stability"),
        MODE_VCO_CHARACTERIZATION("VCO Characterization"),
        MODE_SPECTRUM_MONITORING("Spectrum Analysis"),
        /**
         * PLOT_MARKER_DELTA and SPEC_MARKER_DELTA hold the same escaped character but are separate
         * identifiers, each with its own row and translation.
         */
        META_TITLE_PLOT("Plot Area"),
        PLOT_PULSERATE("Pulse Rate"),
        PLOT_PULSEWIDTH("Pulse Width"),
        PLOT_PULSEDUTYCYYCLE("Duty Cycle"),
        PLOT_MARKER_MARKER("Marker"),
        PLOT_MARKER_DELTA("\u0394"),
        PLOT_CHOOSEFILE("Choose File"),
        PLOT_NODATASELSELECTED("no dataset selected"),
        PLOT_BUTTON_SETTINGS("Settings"),
        PLOT_BUTTON_RESET("Reset Position"),
        PLOT_BUTTON_LEGEND("Legend"),
        PLOT_BUTTON_DUTINFO("DUT Info"),
        PLOT_BUTTON_MARKERS("Markers"),
        PLOT_BUTTON_SPURS("Spurs"),
        PLOT_BUTTON_STATISTICS("Statistics"),
        PLOT_WIN_INFO_DUTFREQ("DUT Frequency"),
        PLOT_WIN_INFO_DUTPOW("DUT Power"),
        PLOT_WIN_INFO_KPHI("K\u03c6"),
        PLOT_WIN_INFO_TUNESLOPE("Tune Slope"),
        PLOT_WIN_INFO_CORR("Correlations"),
        PLOT_WIN_INFO_REF("Reference"),
        PLOT_WIN_INFO_GAIN("PD IF Gain"),
        PLOT_WIN_INFO_PLLBW("PLL BW"),
        PLOT_WIN_INFO_MEASUREMENTTIME("Measurement Time"),
        PLOT_WIN_INFO_DATE("Date"),
        PLOT_WIN_STAT_TITLE("Residual Noise"),
        PLOT_WIN_STAT_RANGE("Range"),
        PLOT_WIN_STAT_RMSJITTER("RMS Jitter"),
        PLOT_WIN_STAT_PM("Residual PM"),
        PLOT_WIN_STAT_FM("Residual FM"),
        PLOT_WIN_STAT_INTEG("Integral PhN"),
        PLOT_WIN_STAT_NODATASET("no dataset selected or no data within range"),
        PLOT_WIN_MARKER_TITLE("Markers"),
        PLOT_WIN_MARKER_SHOW("show"),
        PLOT_WIN_MARKER_VALUE("value"),
        PLOT_WIN_MARKER_DEFAULT("default"),
        PLOT_WIN_MARKER_NOTAVAILABLE("NA"),
        PLOT_WIN_SPUR_TITLE("Spurs"),
        PLOT_WIN_SPUR_UNIT("Unit"),
        PLOT_WIN_SPUR_RAW("Raw"),
        PLOT_WIN_SPUR_HZEQ("1 Hz Eq."),
        PLOT_WIN_SPUR_NODATASET("no dataset selected"),
        PLOT_WIN_SPUR_ENABLE("enable"),
        PLOT_WIN_LEGEND_NODATASET("no datasets available"),
        PLOT_SETTINGS_DIALOG_TITLE("Axis Configuration"),
        PLOT_SETTINGS_DIALOG_GENERAL("General"),
        PLOT_SETTINGS_DIALOG_X("x Axis"),
        PLOT_SETTINGS_DIALOG_Y("y Axis"),
        PLOT_SETTINGS_DIALOG_SETTITLE("Title"),
        PLOT_SETTINGS_DIALOG_LEGEND("Legend Labels"),
        PLOT_SETTINGS_DIALOG_LEGEND_TRACE("Trace Name"),
        PLOT_SETTINGS_DIALOG_LEGEND_FREQ("Carrier Frequency"),
        PLOT_SETTINGS_DIALOG_COLOR("Plot Colors"),
        PLOT_SETTINGS_DIALOG_COLOR_BG("Background"),
        PLOT_SETTINGS_DIALOG_COLOR_GRID("Grid"),
        PLOT_SETTINGS_DIALOG_CROSSHAIR("Show Crosshair"),
        PLOT_SETTINGS_DIALOG_FONT("Font"),
        PLOT_SETTINGS_DIALOG_LABELFONTSIZE("Label Font Size"),
        PLOT_SETTINGS_DIALOG_TICKFONTSIZE("Tick Font Size"),
        PLOT_SETTINGS_DIALOG_CROSSHAIRFONTSIZE("Crosshair Font Size"),
        PLOT_SETTINGS_DIALOG_OVERLAYFONTSIZE("Overlay Font Size"),
        PLOT_SETTINGS_DIALOG_GLOBAL("Set Font & Colors for all Plots"),
        PLOT_SETTINGS_DIALOG_APPLY("Apply Globally"),
        PLOT_SETTINGS_DIALOG_RESET("Reset"),
        PLOT_SETTINGS_DIALOG_CONFIRM("Confirm"),
        PLOT_SETTINGS_DIALOG_LABEL("Label"),
        PLOT_SETTINGS_DIALOG_TYPE("Type"),
        PLOT_SETTINGS_DIALOG_TYPE_LOG("Logarithmic"),
        PLOT_SETTINGS_DIALOG_TYPE_LIN("Linear"),
        PLOT_SETTINGS_DIALOG_AUTO("Automatic Range"),
        PLOT_SETTINGS_DIALOG_MIN("Minimum Value"),
        PLOT_SETTINGS_DIALOG_MAX("Maximum Value"),
        PLOT_SETTINGS_DIALOG_STEP("Tick Intervall"),
        PLOT_SETTINGS_DIALOG_COLOR_CHOOSE("Choose color"),
        PLOT_SETTINGS_DIALOG_AUTOTICK("auto"),
        PLOT_EDIT_SHOW("Show Trace"),
        PLOT_EDIT_NAME("Trace Name"),
        PLOT_EDIT_COLOR("Trace Color"),
        PLOT_EDIT_COLORCHANGE("change"),
        PLOT_EDIT_LINEWIDTH("Line Width"),
        PLOT_EDIT_SPURS("Spurs Above"),
        PLOT_EDIT_SMOOTHING("Smoothing Aperture"),
        PLOT_EDIT_OFFSET("Offset Trace by"),
        PLOT_EDIT_NOISEFLOOR("Show Relative Noise Floor"),
        PLOT_EDIT_OVERLAY("Show Smoothed Overlay"),
        PLOT_EDIT_RESET("Reset"),
        PLOT_EDIT_CONFIRM("Confirm"),
        PLOT_EDIT_EXPORT("Export to other Tab"),
        PLOT_EDIT_EXPORT_DIALOG("Select Tab:"),
        PLOT_EDIT_EXPORT_TITLE("Trace Export"),
        PLOT_TIME_CHANNEL("Channel"),
        PLOT_TIME_YLABEL("Voltage"),
        PLOT_TIME_XLABEL("Time"),
        PLOT_YLABEL_PN("SSB Phase Noise"),
        PLOT_YLABEL_AN("Amplitude Noise"),
        PLOT_YLABEL_FFT("Voltage Noise Densitiy"),
        PLOT_XLABEL_OFFSET("Offset Frequency"),
        PLOT_INFO_FREQ_YLABEL("Frequency"),
        PLOT_INFO_TUNE_YLABEL("Ref Tune"),
        PLOT_INFO_POWER_YLABEL("Power"),
        PLOT_INFO_XLABEL("Time"),
        PLOT_STATISTICS_ADEV_TITLE("Allan Deviation"),
        PLOT_STATISTICS_PN_TITLE("SSB Phase Noise"),
        PLOT_STATISTICS_EXPORT_ADEV("Export ADEV to Time Stability Tab"),
        PLOT_STATISTICS_PN_YLABEL2("RMS Jitter"),
        PLOT_STATISTICS_ADEV("ADEV"),
        PLOT_STATISTICS_STAT_TXT1("Residual noise"),
        PLOT_STATISTICS_STAT_TXT2("RMS Jitter"),
        PLOT_STATISTICS_STAT_TXT3("Residual PM"),
        PLOT_STATISTICS_STAT_TXT4("Residual FM"),
        PLOT_STATISTICS_STAT_TXT5("Integrated PN"),
        PLOT_STATISTICS_STAT_RANGE("Range"),
        PLOT_STATISTICS_SAVE_TITLE("Choose delimiter"),
        PLOT_STATISTICS_SAVE_DEL1("(Comma)"),
        PLOT_STATISTICS_SAVE_DEL2("(Semicolon)"),
        PLOT_STATISTICS_SAVE_DEL3("(Tab)"),
        PLOT_STATISTICS_SAVE_DEL4("(Space)"),
        PLOT_TRACELIST_WARNING("There are many datapoints shown in the plot.<br />This might slow down the application."),
        /**
         * From here on each META_TITLE_MODE heading opens the group of one measurement mode; axis
         * labels such as the XLABEL and YLABEL entries repeat per mode so each mode can be
         * translated on its own.
         */
        META_TITLE_MODE_PN("Mode: Absolute Phase Noise"),        
        MAIN_TIME_XLABEL("Time"),
        MAIN_TIME_YLABEL("Voltage"),
        MAIN_WINDOW_RECTANGULAR("Rectangular"),
        MAIN_WINDOW_HANN("Hann"),
        MAIN_WINDOW_HFT248("HFT248"),
        MAIN_WINDOW_BLACKMANHARRIS("Blackman Harris"),
        MAIN_WINDOW_NUTALL("Nutall"),
        PN_DIALOG_REFERENCETOOHIGH_TITLE("Frequency not overlapping"),
        PN_DIALOG_REFERENCETOOHIGH("Reference frequency too HIGH.  Max Beat = "),
        PN_DIALOG_REFERENCETOOLOW("Reference frequency too LOW.  Max Beat = "),
        PN_XLABEL("Offset Frequency"),
        PN_YLABEL("SSB Phase Noise"),
        PN_TIME_XLABEL("Time"),
        PN_TIME_YLABEL("Voltage"),
        META_TITLE_MODE_APN("Mode: Additive Phase Noise"),
        APN_BUTTON_CALIBRATE("Calibrate"),
        APN_BUTTON_ADJUST("Adjust Phase"),
        APN_BUTTON_MEASURE("Measure"),
        APN_BUTTON_STOP("Stop"),
        APN_LABEL_OFFSET("Offset"),
        APN_LABEL_CONFIG("Config"),
        APN_KPHI("K\u03c6"),
        APN_GAIN("gain"),
        APN_XLABEL("Offset Frequency"),
        APN_YLABEL("Additive Phase Noise"),
        APN_TIME_XLABEL("Time"),
        APN_TIME_YLABEL("Voltage"),
        APN_PHASE_XLABEL("Time"),
        APN_PHASE_YLABEL("Phase Error"),
        APN_DISTR_YLABEL("Density"),
        APN_SUBTAB_PHASEMONITORING_TITLE("Phase Monitoring"),
        APN_SUBTAB_PHASEMONITORING_TIMESPAN("Time Span"),
        APN_LIMITS("Show Limits"),
        APN_BORDER_DISTR("Phase Distribution"),
        APN_BORDER_PHASE("Phase"),
        APN_STAT_LINE1("Statistical Analysis"),
        APN_STAT_LINE2("Phase error peak-peak"),
        APN_STAT_LINE3("Phase error RMS"),
        APN_STAT_LINE4("Jitter RMS"),
        META_TITLE_MODE_AN("Mode: Amplitude Noise"),
        AN_XLABEL("Offset Frequency"),
        AN_YLABEL("Amplitude Noise"),
        META_TITLE_MODE_FN("Mode: Frequency Noise"),
        FN_XLABEL("Offset Frequency"),
        FN_YLABEL("SSB Phase Noise"),
        META_TITLE_MODE_BB("Mode: Baseband"),
        BB_XLABEL("Frequency"),
        BB_YLABEL("Voltage Noise Density"),
        BB_TIME_XLABEL("Time"),
        BB_TIME_YLABEL("Voltage"),
        META_TITLE_MODE_SPEC("Mode: Spectrum Monitoring"),
        SPEC_XLABEL("Frequency"),
        SPEC_YLABEL("Power Spectrum"),
        SPEC_BORDER_CONFIG("Configuration"),
        SPEC_BORDER_PLOT("Spectrum"),
        SPEC_PLOT_YLABEL_ALT("Relative Power Level"),
        SPEC_LABEL_FREQUENCY("Center Frequency"),
        SPEC_LABEL_SPAN("Frequency Span"),
        SPEC_LABEL_RBW("RBW"),
        SPEC_LABEL_AVERAGING("Averaging"),
        SPEC_LABEL_AUTO("auto"),
        SPEC_MARKER_TITLE("Marker"),
        SPEC_MARKER_PEAK("Peak"),
        SPEC_AVERAGING_NONE("None"),
        SPEC_AVERAGING_AVERAGING("Averaging"),
        SPEC_AVERAGING_MAXHOLD("Max Hold"),
        SPEC_AVERAGING_HOLD("Hold"),
        SPEC_REGION_MEASUREMENT("Measurement"),
        SPEC_REGION_MORE("More"),
        SPEC_PARAM_REFERENCE("10M Reference"),
        SPEC_REGION_BWTRACE("BW / Trace"),
        SPEC_PARAM_RBW("RBW"),
        SPEC_PARAM_VBW("VBW"),
        SPEC_PARAM_AVERAGING("Averaging Mode"),
        SPEC_PARAM_ITER("Iterations"),
        SPEC_PARAM_AMPLITUDE("Amplitude"),
        SPEC_PARAM_REFLVL("Reference Level"),
        SPEC_PARAM_DBPDIV("dB / Div"),
        /**
         * This text begins with '#', and init skips every file line containing '#', so this
         * identifier always shows its eng text.
         */
        SPEC_PARAM_NDIV("#Div"),
        SPEC_PARAM_START("Start"),
        SPEC_PARAM_STOP("Stop"),
        SPEC_PARAM_CENTER("Center"),
        SPEC_PARAM_SPAN("Span"),
        SPEC_MARKER_DELTA("\u0394"),
        SPEC_PLOT_YLABEL("Power Spectrum"),
        SPEC_SAVE_TITLE("Spectrum"),
        SPEC_SAVE_POWERLEVEL("Power Level"),
        /**
         * Time stability texts; like every group, its rows appear in the generated file under the
         * heading '# Mode: Time Stability;;'.
         */
        META_TITLE_MODE_TSTAB("Mode: Time Stability"),
        TSTAB_BORDER_CONFIG("Configuration"),
        TSTAB_BORDER_RESULT("Results"),
        TSTAB_CONFIG_REFERENCE("Reference"),
        TSTAB_CONFIG_SAVETOFILE("Save Time Data"),
        TSTAB_CONFIG_DELIMPORT("Delete Imported Trace"),
        TSTAB_REFERENCE_INT("Internal"),
        TSTAB_REFERENCE_EXT("External"),
        TSTAB_PLOT_TIME_XLABEL("Time"),
        TSTAB_PLOT_ADEV_XLABEL("Tau"),
        TSTAB_PLOT_ADEV_YLABEL("Allan Deviation"),
        /**
         * Transient analysis texts; a text containing ';' or '#' would not load from the file, so
         * the ones here use neither character.
         */
        META_TITLE_MODE_TRAN("Mode: Transient Analysis"),
        TRAN_TRIGGTYPE_POS("Positive Slope"),
        TRAN_TRIGGTYPE_NEG("Negative Slope"),
        TRAN_TRIGGTYPE_ENTER("Entering Window"),
        TRAN_TRIGGTYPE_EXIT("Exiting Window"),
        TRAN_TRIGG_FREE("Free Run"),
        TRAN_TRIGG_INTERNAL("Internal"),
        TRAN_TRIGG_EXTERNAL("External"),
        TRAN_TRIGG_WB("Wide Band"),
        TRAN_TRIGG_NB("Narrow Band"),
        TRAN_SUBTAB_TRAN("Transient Analysis"),
        TRAN_SUBTAB_BURST("Burst Analysis"),
        TRAN_SUBTAB_CONSTALL("Constellation Diagram"),
        TRAN_BORDER_GENERAL("General"),
        TRAN_GENERAL_DC("DC Ports"),
        TRAN_GENERAL_SPAN("Time Span"),
        TRAN_GENERAL_RESOLUTION("Time Resolution"),
        TRAN_GENERAL_REF10("External 10M"),
        TRAN_GENERAL_FILTER("FM Video Filter"),
        TRAN_GENERAL_CHAN_SEL("Measurement Parameters"),
        TRAN_CHAN_SEL_WBF("WB freq"),
        TRAN_CHAN_SEL_NBF("NB freq"),
        TRAN_CHAN_SEL_NBPW("NB pow"),
        TRAN_CHAN_SEL_NBPH("NB pha"),
        TRAN_BORDER_WB("Wide Band"),
        TRAN_WB_RANGE("Frequency Range"),
        TRAN_BORDER_NB("Narrow Band"),
        TRAN_NB_FREQ("Center Frequency"),
        TRAN_NB_FREQWARN("not in wideband range"),
        TRAN_NB_FREQWARN_EXT("Narrow band frequency center outside of wide band range."),
        TRAN_NB_SPAN("Frequency Span"),
        TRAN_NB_PHASECORR("Phase Correction"),
        TRAN_NB_AUTOM_PHASECORR("Set automatically"),
        TRAN_BORDER_TRIGGER("Trigger"),
        TRAN_TRIGG_SOUR_TITLE("Source"),
        TRAN_TRIGG_SOUR_REPEAT("Repeat"),
        TRAN_TRIGG_SOUR_TYPE("Type"),
        TRAN_TRIGG_SOUR_OFFSET("Offset"),
        TRAN_TRIGG_SOUR_L1("Level 1"),
        TRAN_TRIGG_SOUR_L2("Level 2"),
        TRAN_TRIGG_SOUR_HYST("Hysteresis"),
        TRAN_TRIGG_TITLE("Trigger"),
        TRAN_TRIGG_OFFSET("Offset"),
        TRAN_TRIGG_SINGLE("Single"),
        TRAN_TRIGG_CONTINUOUS("Continuous"),
        TRAN_BORDER_PLOTS("Plots"),
        TRAN_CONSTALL_TITLE("Constellation Diagram"),
        TRAN_CONSTALL_XLABEL("In-Phase"),
        TRAN_CONSTALL_YLABEL("Quadrature"),
        TRAN_ENABLE_WBF("Wide Band Frequency"),
        TRAN_ENABLE_NBF("Narrow Band Frequency"),
        TRAN_ENABLE_NBPOW("Narrow Band Power"),
        TRAN_ENABLE_NBPHAS("Narrow Band Phase"),
        TRAN_LABEL_NBF("Narrow Band Frequency"),
        TRAN_REFDET_OFF("Off"),
        TRAN_REFDET_CHECK("Checking..."),
        TRAN_REFDET_LOCKED("Locked"),
        TRAN_REFDET_NOTLOCKED("Not Locked"),
        TRAN_PLOT_AUTORANGE("Auto Range"),
        TRAN_PLOT_XLABEL("Time"),
        TRAN_PLOT_YLABEL_FREQ("Frequency"),
        TRAN_PLOT_YLABEL_POW("Relative Power"),
        TRAN_PLOT_YLABEL_PHASE("Relative Phase"),
        TRAN_PLOT_BURST_XLABEL("Offset Frequency"),
        TRAN_PLOT_BURST_YLABEL("SSB Phase Noise"),
        /**
         * VCO characterization texts; VCO_CONFIG_UNIT_FNOM carries <sub> markup, which init passes
         * through untouched.
         */
        META_TITLE_MODE_VCO("Mode: VCO Characterization"),
        VCO_BORDER_CONFIG("Configuration"),
        VCO_BORDER_RESULT("Analysis"),
        VCO_BORDER_MARKER("Marker"),
        VCO_BORDER_FV("FV Characteristic"),
        VCO_BORDER_KV("Kv"),
        VCO_BORDER_I("Supply Current"),
        VCO_BORDER_POW("Power"),
        VCO_BORDER_PUSH("Pushing"),
        VCO_BORDER_PN("SSB Phase Noise at Offsets"),
        VCO_CONFIG_TYPE("DUT Type"),
        VCO_CONFIG_UNIT("Unit"),
        VCO_CONFIG_UNIT_FNOM("f<sub>Nom.</sub>"),
        VCO_CONFIG_UNIT_ABS("Absolute"),
        VCO_CONFIG_UNIT_REL("Relative"),
        VCO_CONFIG_SUPPLY("Supply"),
        VCO_CONFIG_TUNE("DUT Tune"),
        VCO_CONFIG_POINTS("Tune Points"),
        VCO_CONFIG_SELECT("Select"),
        VCO_CONFIG_SEL_FREQ("Frequency"),
        VCO_CONFIG_SEL_KVCO("Kvco"),
        VCO_CONFIG_SEL_I("Supply Current (Supply 1)"),
        VCO_CONFIG_SEL_POW("Power"),
        VCO_CONFIG_SEL_PUSH("Pushing (Supply 1)"),
        VCO_CONFIG_SEL_PN("Phase Noise"),
        VCO_CONFIG_PN_OFFSET("Offset Frequency"),
        VCO_CONFIG_MAX("max"),
        VCO_RESULT_L0("Marker Values"),
        VCO_RESULT_L1("FV Characteristics"),
        VCO_RESULT_L2("Kv"),
        VCO_RESULT_L3("Supply Current"),
        VCO_RESULT_L4("Output Power"),
        VCO_RESULT_L5("Supply Pushing"),
        VCO_RESULT_L6("PN"),
        VCO_RESULT_L7("Linearity"),
        VCO_RESULT_L8("Pull Range"),
        VCO_RESULT_L9("Average Kv"),
        VCO_PLOT_XLABEL("Tune Voltage"),
        VCO_PLOT_F_YLABEL1("Frequency Deviation (Pull)"),
        VCO_PLOT_F_YLABEL2("Frequency"),
        VCO_PLOT_PUSH_YLABEL("Pushing"),
        VCO_PLOT_I_YLABEL("Supply Current"),
        VCO_PLOT_K_YLABEL("Kvco"),
        VCO_PLOT_POW_YLABEL("Power"),
        VCO_PLOT_PN_YLABEL("SSB PhN"),
        /**
         * Console messages; prefixes such as ERROR: and WARNING: are part of the text itself, so a
         * translation changes the prefix along with the message.
         */
        META_TITLE_CONSOLE("Console"),
        CONSOLE_DONE("Done"),
        CONSOLE_FAILED("Failed"),
        CONSOLE_STOPPED("Stopped"),
        CONSOLE_INVALID_SEND("ERROR: Communication timeout. Sending data failed."),
        CONSOLE_USB_INVALID_DATA("ERROR: USB Communication timeout. Device does not reply to Board.NONE, SCPI.QRY_"),
        CONSOLE_NO_REPLY("ERROR: Timeout. Device does not reply to Board.NONE, SCPI.QRY_"),
        CONSOLE_NO_IDN("ERROR: No valid IDN string received."),
        CONSOLE_CON_FAILURE("Connection to device failed."),
        CONSOLE_OLD_FW("WARNING: Old Firmware detected. Please update to latest version."),
        CONSOLE_ERR_ATE_DATA("ERROR: No data received from FPGA."),
        CONSOLE_CON_ESTABLISHED("Connection to device established."),
        CONSOLE_READY("GUI ready."),
        CONSOLE_DISCON_ESTABLISHED("Connection to device terminated."),
        CONSOLE_DEVICE_TEST_SUCCESS("Hardware self-test completed. No errors found."),
        CONSOLE_DEVICE_TEST_ERROR1("ERROR: Device test failed, FPGA softcore not responding."),
        CONSOLE_DEVICE_TEST_ERROR2("ERROR: Device test failed, FPGA Hardware."),
        CONSOLE_DEVICE_TEST_ERROR3("ERROR: Device test failed, internal reference A not responding."),
        CONSOLE_DEVICE_TEST_ERROR4("ERROR: Device test failed, internal reference B not responding."),
        CONSOLE_DEVICE_TEST_ERROR5("ERROR: Device test failed. Try hardware restart."),
        CONSOLE_DEVICE_TEST_ERROR6("Try to reconnect. If still no success, restart device. Finally reinstall firmware."),
        CONSOLE_NO_LOCK("ERROR: Reference cannot lock. Check DUT power and/or stability."),
        CONSOLE_START_MEASUREMENT_PROCESS("Measurement started."),
        CONSOLE_DONE_MEASUREMENT_PROCESS("Measurement completed."),
        CONSOLE_DONE_MEASUREMENT_PROCESS_TIMETOTAL("total"),
        CONSOLE_STOP_MEASUREMENT_PROCESS("Measurement stopped."),
        CONSOLE_WARN_MEASUREMENT_PROCESS_SATURATED("WARNING: IF Gain saturated, reducing IF gain."),
        CONSOLE_STOP_MEASUREMENT_PROCESS_SATURATED("ERROR: IF Gain saturated. Try measurement with wider loop bandwidth."),
        CONSOLE_STOP_MEASUREMENT_PROCESS_POWER("ERROR: Measurement stopped. DUT power changed. Restart measurement."),
        CONSOLE_STOP_MEASUREMENT_PROCESS_TUNE("ERROR: Measurement stopped. Ref lock lost. Restart measurement."),
        CONSOLE_STOP_MEASUREMENT_PROCESS_FREQ("ERROR: Measurement stopped. DUT frequency changed. Restart measurement."),
        CONSOLE_ERR_JUST_MEASURE("WARNING: No lock data found. Please use the start button first."),
        CONSOLE_DETECT_BEATFREQ("Detecting beat note"),
        CONSOLE_DONE_FDUT_SEARCH1("WARNING: DUT frequency search"),
        CONSOLE_FDUT_SEARCH("DUT frequency search"),
        CONSOLE_WARN_FDUT_SEARCH("WARNING: Frequency search not possible with external reference."),
        CONSOLE_ADJUST_INATT("Adjusting input attenuator"),
        CONSOLE_ERR_ADJUST_INATT("ERROR: Adjusting input attenuator"),
        CONSOLE_ADJUST_LNA("Adjusting LNA gain"),
        CONSOLE_DETECT_REF_SENS("Detect Sensitivity"),
        CONSOLE_DONE_DETECT_REF_SENS("est. lock voltage"),
        CONSOLE_ERR_DETECT_REF_SENS("but out of tuning range: est. lock voltage"),
        CONSOLE_DONE_DETECT_BEAT("Phase detector sensitivity"),
        CONSOLE_ERR_NO_OVERLAP("Beat signal too fast. Check DUT and REF signals."),
        CONSOLE_ERR_DETECT_BEAT("Beat signal too low. Check DUT and REF signals."),
        CONSOLE_WARN_DETECT_BEAT("WARNING: Beat signal weak."),
        CONSOLE_DONE_DETECT_AM_PEAK("Peak power detected"),
        CONSOLE_ERR_DETECT_AM_PEAK("No valid beat found. Check DUT and REF signals."),
        CONSOLE_ERR_LOCK_PROCESS("ERROR: Locking process failed."),
        CONSOLE_ERR_CALCULATE_LOOP("WARNING: Loop bandwidth can not be increased."),
        CONSOLE_WARN_CHANGE_LOOPBW("Loop bandwidth adapted."),
        CONSOLE_LOCK_PLL("Phase Locking"),
        CONSOLE_ERR_LOCK_PLL("No frequency overlap?"),
        CONSOLE_LOCK_HELPER("Locking"),
        CONSOLE_ERR_LOCK_HELPER("Increasing bandwidth"),
        CONSOLE_START_LOCK_QUAD("Adjusting Quadrature"),
        CONSOLE_LOCK_QUAD("Quadrature locking"),
        CONSOLE_MEASURE("Measure"),
        CONSOLE_XCORRMEASURE("XCorr Measurement."),
        /**
         * CONSOLE_WARN_MEASUREMENT and CONSOLE_ERR_FIRMWARE1 below each carry one %s left for the
         * caller, which a translation has to keep.
         */
        CONSOLE_WARN_MEASUREMENT("The %s measurement is invalid."),
        CONSOLE_WARN_ATE_MEAS_POWER_LOW("WARNING: Low power detected. Please increase the DUT power."),
        CONSOLE_WARN_ATE_MEAS_POWER_OVERLOAD("WARNING: Power overload detected. Please lower the DUT power."),
        CONSOLE_START_CONNECTION("Device connected"),
        CONSOLE_DONE_CONNECTION("Device disconnected"),
        CONSOLE_WARN_CONNECTION("WARNING: No device connected"),
        CONSOLE_DONE_SET_SUPPLY("Supply voltage set to"),
        CONSOLE_DONE_SAVE("STATUS: Window saved at"),
        CONSOLE_DONE_SAVE_PLOT("STATUS: Plot saved at"),
        CONSOLE_DONE_LOAD("loaded"),
        CONSOLE_ERR_FIRMWARE1("ERROR: Firmware of device not compatible, %s required"),
        CONSOLE_ERR_FIRMWARE2("check Controller->Info for more information on currently connected device"),
        CONSOLE_WARN_TOOMANYPLOTS("WARNING: Try to reduce the number of traces in the list."),
        CONSOLE_WARN_FPGA_RESET("WARNING: Measurement delayed. FPGA is resetting."),
        CONSOLE_DONE_EXPORT_ADEV("Export of ADEV to Time Stability Tab successful."),
        CONSOLE_VALUES_NOT_FINITE("ERROR: Measurement stopped. Values were not finite."),
        /**
         * Saving texts for reports and data tables, the last group createLanguageFile writes.
         */
        META_TITLE_SAVING("Saving"),
        SAVE_REPORT("Report"),
        SAVE_PNTABLE("Phase Noise Data Table"),
        SAVE_BBTABLE("Baseband Noise Data Table"),
        SAVE_ANTABLE("Amplitude Noise Data Table"),
        SAVE_WARN_NODATASET("Warning - no valid dataset selected"),
        SAVE_MEASUREMENT("Measurement"),
        SAVE_MEASPARAMS("Measurement Parameters"),
        SAVE_SELECTEDTRACE("Selected Trace"),
        SAVE_TARGETFREQ("Target Frequency"),
        SAVE_RESIDUALNOISE("Residual Noise"),
        SAVE_FIRSTPAGE("First Page"),
        SAVE_SECONDPAGE("Second Page"),;
        /**
         * English default and fallback for get; it is public and not final, so code elsewhere
         * could change it, and createLanguageFile writes whatever value it holds at that moment.
         */
        public String eng;

        /**
         * Only the constant declarations above invoke this constructor, so eng is set once for
         * each constant when the enum class is initialized.
         */
        private Str(String eng) {
            this.eng = eng;
        }
    }
}
