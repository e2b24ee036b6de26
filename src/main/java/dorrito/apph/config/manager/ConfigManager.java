package dorrito.apph.config.manager;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigHandler;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.FileManagerPrevious;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.PlotXmlTag;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.signalfeedback.SignalInformation;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.security.OSUtil;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.cm.log.Logger;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.component.eStat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

/** Static class for managing configuration related important variables. It
 *  relies on the method of singleton classes. */
public class ConfigManager {
	
	/** does a lot of stuff, e.g., continue the initialization of the gui */
	public static boolean doInit = true;
	/** blocking the tune range commands which would otherwise be sent before
	 *  storing and after restoring the gui configuration.
	 */
	public static boolean blockTuneRangeCommands = false;
	
	/** Boolean indicating if the debug mode has been activated. This is
	 *  required if certain functions should be renamed, commands should be
	 *  blocked or alike. */
	public static boolean debugModeEnabled = false;
	
	private static boolean enablePrinting = true;
	
	private static String settingsDirPath;
	
	
	private static String tempDirPath;
	
	/** configuration of the current signal generator */
	private static Config config = new Config();
	/** instance of the graphical user interface */
	private static Gui gui;
	/** selected tab of the main window of the application */
	private static Tab selectedTab = null;
	public static int selectedPlotPanel = 0;
	
	public static SignalInformation.Message currentSignalMessage = SignalInformation.Message.INVALID_WAITING_FOR_SIGNAL;
	public static ArrayList<double[][]> calTable = new ArrayList<double[][]>();
	
	/** calibration signal of the AM modulator */
	public static double calibrationAMA = 10.0;
	/** calibration signal of the AM modulator */
	public static double calibrationAMB = 10.0;
	public static double calibrationLoopR = 1.0;
	public static double calibrationLoopC1 = 1.0;
	public static double calibrationLoopC2 = 1.0;
	public static double calibrationLoopC3 = 1.0;
	public static double calibrationLoopC4 = 1.0;
	/** calibration counter read from the calibration table */
	public static double calibrationCounter = 0.0;
	public static ArrayList<double[]> powerCalibration = new ArrayList<>();
	public static double beatPower = -100.0;
	public static boolean beatValid = false;
	public static boolean pulsedBeatLow = false;
	/** indicates a stable frequency; must be combined with beatPower and
	 *  pulsedBeatLow */
	public static boolean stableFrequency = false;
	public static ArrayList<double[]> calibrationGainList = new ArrayList<>();
	
	public static boolean reset = true;
	public static boolean useATEMode = false;
	public static boolean searchdone = false;
	public static double[] premeasPP = {0.0, 0.0};
	
	public static double[] offset = {0.0, 0.0};
	public static List<double[]> specLineList = new ArrayList<>();
	public static ISample.eUnit specLineUnit = ISample.eUnit.dBc_p_Hz;
	/** FPGA warning timer */
	private static Timer fpgaTimer;
	/** simply a lower and upper frequency range for jitter calculations */
	private static double[] jitterRange = {12e3, 20e6};
	/** reference list of text field pairs to be updated upon changing the entries */
	private static List<String[]> jitterRangeList = new ArrayList<>();
	/** combo boxes showing the unit of spurs */
	private static Set<JComboBox<ISample.DisguisedUnit>> spurUnitList = new HashSet<>();
	/** boolean for blocking to update the combo box of  the jitter range upon
	 *  changing the text field; prevents infinite update loop */
	private static boolean jitterUpdateBlocked = false;
	/** boolean blocking the unit update loop */
	private static boolean spurUnitUpdateBlocked = false;
	/** calibration object from external calibration table, used to calibrate
	 *  iq mod settings. */
	public static Calibration cal = new Calibration();
	/** behaviour related to the determination of the additive phase noise
	 * 0 - find additive noise while previous application in background (strict)
	 * 1 - load additive noise from application data and wait if previous application running
	 * 2 - do not update additive noise, i.e. reuse value from current or
	 * 	   previous application, or load measurement from application data */
	public static int additiveMeasurementSelection = 0;
	/** flag indicating that the user enabled the low noise mode which reduces
	 *  the values for residual phase noise to its theoretical floor. */
	public static boolean enableLowNoiseMode = false;
	/** Flag indicating that the frequency is rounded according definable step
	 * width */
	public static boolean enableFrequencyRounding = false;
	/** flag that is set high upon connection which will block the continuous
	 *  update of the frequency value after changing the frequency or switching
	 *  on/off. */
	public static boolean enableResetTime = true;
	/** instance of the last connected device */
	public static APDevice currentDevice = new APDevice();
	/** string wrapping the current ip address */
	public static String connectionAddress = "0.0.0.0";
	
	/** standard margin for an application specific offset of spurs */
	public static final double SPUR_MARGIN_MIN = 0.0;
	/** blocks overwriting the current trace with a new one */
	private static boolean blockTraceOverwrite = false;
	
	/** default color of the application */
	public static Color backgroundColor = null;
	
	/** dedicated list of FFT sizes associated to the regions of the spurs */
	public static int[] overwriteFFTSize = {512, 512, 512, 512, 512, 512, 512, 512, 512};
	/** default and set value to measure averaging time */
	public static long connectionTime = 0;
	/** three jumps (measurement start/beg_connect/end_connect) into a window without focus
	 *  result in a diasbled singleMeasurment button having this red mark. Here we allow a
	 *  dynamically disabling of this feature. */
	public static boolean disableMeasurementButton = false;
	/** flag indicating if the residual noise floor should be plotted upon each phase noise
	 *  trace plot. */
	public static boolean showResidualNoisefloor = true;
	/** globally defining the trace line width used for every new created trace */
	public static int traceDefaultLineWidth = 2;
	/** globally defining the trace line color used for every new created trace */
	public static Color traceDefaultColor = Color.RED;
	
	public static boolean traceDefaultShowSmoothedOverlay = true;
	public static boolean traceDefaultShowRelativeNoisefloor = true;
	

	public static String readTableFromFile(File file) {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		
		try {
			br = new BufferedReader(new FileReader(file));
			while(br.ready()) {
				sb.append(br.readLine()).append('\n');
			}
		} catch(FileNotFoundException e) {
			// file does not exist.
		} catch(IOException e) {
			// format does not fit
		} finally {
			try {
				if(br != null) {
					br.close();
				}
			} catch(IOException e) { }
		}
		
		return sb.toString();
	}
	
	public static String getEmptyCalibTable() {
		String calibTable = Calibration.MARKER_GAIN_MIX + " ; 0;0.1;2000000\n";
		calibTable += "0; 0;0;0 \n0; 0;0;0\n";
		calibTable += "0;10;0;0 \n0;10;0;0\n";
		calibTable += "0;20;0;0 \n0;20;0;0\n";
		calibTable += "0;30;0;0 \n0;30;0;0\n";
		calibTable += "0;40;0;0 \n0;40;0;0\n";
		calibTable += "0;50;0;0 \n0;50;0;0\n";
		calibTable += "0;60;0;0 \n0;60;0;0\n";
		
		return calibTable;
	}
	
	public static String getDefaultCalibTable() {
		return getEmptyCalibTable();
	}
	
	public static ArrayList<double[]> getDefaultPowerCalibration() {
		ArrayList<double[]> list = new ArrayList<>();
		list.add(new double[] {0e6, -6.5});
		list.add(new double[] {10e6, -6.5});
		list.add(new double[] {50e6, -6.5});
		list.add(new double[] {100e6, -7.1});
		list.add(new double[] {240e6, -7.2});
		list.add(new double[] {1000e6, -8});
		list.add(new double[] {2000e6, -10.0});
		list.add(new double[] {3000e6, -12.5});
		list.add(new double[] {4000e6, -13.5});
		list.add(new double[] {4500e6, -16.2});
		list.add(new double[] {5000e6, -14});
		list.add(new double[] {5500e6, -14.5});
		list.add(new double[] {6000e6, -15});
		list.add(new double[] {7000e6, -15});
		return list;
	}
	
	public static ArrayList<double[][]> convertStringToCalTable(String calTable) {
		String[] line = calTable.split("[\\r\\n]");      //split string to lines
		ArrayList<double[][]> caltable = new ArrayList<>();
		int row = 0;
		// find the header line of the calibration table
		for (row = 0; row < line.length; row++)
			if (line[row].length() >= Calibration.MARKER_GAIN_MIX.length())
				if (!(row < line.length-1)
						|| line[row].substring(0, Calibration.MARKER_GAIN_MIX.length()).equals(
								Calibration.MARKER_GAIN_MIX))
					break;
		if(row >= line.length-14)
			return convertStringToCalTable(getDefaultCalibTable());

		try {
			String[] temp = line[row].split(";");

			// The first two fields of the header are not data columns, so "33000;0;a;b" yields two
			// columns.
			double[][] iLen = new double[temp.length-2][8];
			double[][] qlen = new double[temp.length-2][8];

			for (int i = 0; i < 8; i++) {
				String[] values = line[(i == 0) ? row : row + 2*i-1].split(";");
				for (int j = 0; j < temp.length-2; j++)
					iLen[j][i] = Double.parseDouble(values[2 + j]);
			}
			for (int i = 0; i < 8; i++) {
				String[] values = line[row + 2*i].split(";");
				for (int j = 0; j < temp.length-2; j++)
					qlen[j][i] = Double.parseDouble(values[2 + j]);
			}
			for (int i = 0; i < temp.length-2; i++)
				caltable.add(new double[][] {iLen[i], qlen[i]});

			Collections.sort(caltable, new Comparator<double[][]>() {
				@Override
				public int compare(double[][] arg0, double[][] arg1) {
					// The difference is scaled by 100 and truncated to int, so keys closer than
					// 0.01 compare as equal and keep their relative order in the stable sort.
					return (int) (100 * (arg0[0][0] - arg1[0][0]));
				}
			});
			return caltable;

		} catch(Exception e) {
			// The default table must parse without error; otherwise this fallback would recurse
			// without end.
			return convertStringToCalTable(getDefaultCalibTable());
		}
	}
	
	public static String convertCalTableToString(ArrayList<double[][]> calTable) {
		String caltablestring = Calibration.MARKER_GAIN_MIX + ";" + "0";
		for(int i = 0; i < 8; i++) {
			// For i = 1 the prefix is "0;0", and for i = 7 it is "0;60".
			caltablestring += (i == 0) ? "" : String.format("0;%d", (i-1)*10);
			for(double[][] t : calTable)
				caltablestring += String.format((i == 0) ? ";%.2f" : ";%.1f", t[0][i]);
			caltablestring += "\n";
			caltablestring += (i == 0) ? "" : String.format("0;%d", (i-1)*10);
			if(i != 0) {
				for(double[][] t : calTable)
					caltablestring += String.format((i == 0) ? ";%.2f" : ";%.1f", t[1][i]);
				caltablestring += "\n";
			}
		}
		return caltablestring;
	}
	
	/**
	 * The order does not matter between these steps: each one parses the same raw text on its own
	 * and ignores unknown lines.
	 */
	public static void setCalTable(String calTable) {
		ConfigManager.calTable.clear();
		ConfigManager.calTable.addAll(convertStringToCalTable(calTable));
		//extract the single power values:
		refreshSingleCalibration(calTable);
		refreshPowerCalibration(calTable);
		cal.setFromString(calTable);
	}

	/**
	 * Uses the first line whose first field is "33002" as frequencies and the line after it as the
	 * power values, paired by column. Pairs that cannot be parsed are skipped. If no such line
	 * exists, the default list is used.
	 */
	private static void refreshPowerCalibration(String calTable) {
		powerCalibration.clear();
		String[] line = calTable.split("[\\r\\n]");      //split string to lines
		for (int i = 0; i < line.length; i++) {
			String[] pwrcal = line[i].split(";");
			if (pwrcal != null && pwrcal.length >= 1)
				if (pwrcal[0].equals(Calibration.MARKER_POWER)){
					// If the "33002" line is the last line, this index throws, and the throw is
					// not caught here.
					String[] pwrval = line[i+1].split(";");
					for (int j = 1; j < pwrcal.length; j++) {
						double[] pair = {0.0, 0.0};
						try {
							pair[0] = Double.parseDouble(pwrcal[j]);
							pair[1] = Double.parseDouble(pwrval[j]);
							powerCalibration.add(pair);
						} catch(NumberFormatException | IndexOutOfBoundsException | NullPointerException e) { }
					}
					// Returns after the first "33002" line even if no pair was added, which leaves
					// the list empty rather than using the defaults.
					return;
				}
		}
		// This replaces the list object instead of refilling it, so any holder of the previous
		// reference keeps the old values.
		powerCalibration = getDefaultPowerCalibration();
	}
	
	/**
	 * Resets all single values to their defaults and then reads them from the first line starting
	 * with "33001". A short or malformed line keeps the values parsed before the failure and the
	 * defaults for the rest.
	 */
	private static void refreshSingleCalibration(String calTable) {
		String[] lines = calTable.split("[\\r\\n]");      //split string to lines
		calibrationAMB = 10.0;
		calibrationAMA = 10.0;
		calibrationLoopC4 = 1.0;
		calibrationLoopC3 = 1.0;
		calibrationLoopC2 = 1.0;
		calibrationLoopC1 = 1.0;
		calibrationLoopR = 1.0;
		calibrationCounter = 0.0;
		for (String string : lines) {
			String[] single = string.split(";");
			if (single != null && single.length >= 1)
				if (single[0].equals(Calibration.MARKER_SINGLEVAL)){
					try {
						calibrationAMA = Double.parseDouble(single[1]);
						calibrationAMB = Double.parseDouble(single[2]);
						calibrationLoopR = Double.parseDouble(single[3]);
						calibrationLoopC1 = Double.parseDouble(single[4]);
						calibrationLoopC2 = Double.parseDouble(single[5]);
						calibrationLoopC3 = Double.parseDouble(single[6]);
						calibrationLoopC4 = Double.parseDouble(single[7]);
						calibrationCounter = Double.parseDouble(single[8]);
					} catch(NumberFormatException | IndexOutOfBoundsException | NullPointerException e) { }
					return;
				}
		}
	}
	
	/**
	 * Replaces or appends the section whose key line matches the key. Lines starting with "0"
	 * belong to the section opened by the preceding key line. Later sections whose key repeats an
	 * earlier one are dropped together with their "0" lines. A null current table yields only the
	 * updated table.
	 */
	public static String getMergedCalTable(String key, String currentTable, String updatedTable)
	{
		if (null == currentTable)
		{
			return updatedTable.trim() + "\n";
		}
	
		boolean foundEntry = false;
		boolean appendASCII = true;
		/* remember all single keys to filter out duplicates */
		Set<String> tableEntries = new HashSet<>();

		String result = "";
		String[] line = currentTable.split("[\\r\\n]");      //split string to lines
		for (int row = 0; row < line.length; row++)
		{
			String[] tmp = line[row].split(";");
			/* copy all ASCII and binary data corresponding to different frequencies */
			if (tmp[0].equals("0"))
			{
				// The "0" lines of the replaced section and of duplicate sections are suppressed,
				// because appendASCII is false while inside them.
				if (appendASCII)
				{
					result += line[row] + "\n";
				}
			}
			/* same table entry found */
			else if (tmp[0].trim().equals(key))
			{
				appendASCII = false;
				// Only the first matching section is replaced. Later sections with the same key
				// are dropped.
				if (!foundEntry)
				{
					result += updatedTable.trim() + "\n";
				}
				foundEntry = true;
			}
			// filter out duplicates without removing the first table entry
			else if (tableEntries.contains(tmp[0].trim()))
			{
				appendASCII = false;
			}
			// default case
			else
			{
				tableEntries.add(tmp[0].trim());
				appendASCII = true;
				result += line[row] + "\n";
			}
		}
		/* table entry did not exist before */
		if (!foundEntry)
		{
			result += updatedTable.trim() + "\n";
		}
		// Trimming removes the final newline, unlike the null-table branch above, which keeps one.
		return result.trim();
	}
	
	/** refreshes the complete gui */
	public static void refreshGui(final Config.GuiUpdate mode) {
		if (gui == null)
		{
			return;
		}
		// Swing components may only be touched on the event dispatch thread, so calls from other
		// threads are queued.
		if (SwingUtilities.isEventDispatchThread()) {
			gui.refreshGui(config, mode);
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					gui.refreshGui(config, mode);
				}

			});
		}
	}
	
	/** reloads all values without changing the default panel */
	public static void refreshConfig(final Config.GuiUpdate mode) {
		// Unlike refreshGui, this calls the gui on the caller's thread.
		if(gui == null) {
			return;
		}
		gui.refreshConfiguration(config, mode);
	}

	/** sets the instance of the gui */
	public static void setGui(Gui gui) {
		ConfigManager.gui = gui;
	}

	/** returns a list of icon images for the graphical user interface. This
	 *  list may differ in order to the desired contained icon sizes. */
	public static List<Image> getIconList() {
		return OEMManager.getIconList();
	}
	
	/** returns the relative resources folder. */
	@Deprecated
	public static File getTestPath() {
		return new File("resources/");
	}
	
	/** Method returning the file indicating the last chosen delimiter. */
	public static File getDelimiterFile() {
		// The settings path is null until initializeSettingsDir runs, so calling these earlier
		// yields paths starting with "null".
		if(OSUtil.isWindows()) {
			return new File(settingsDirPath + "\\delim.txt");
		} else {
			return new File(settingsDirPath + "/delim.txt");
		}
	}
	
	/** Method returning the reset file in the settings folder. */
	public static File getResetFile() {
		if(OSUtil.isWindows()) {
			return new File(settingsDirPath + "\\reset.xml");
		} else {
			return new File(settingsDirPath + "/reset.xml");
		}
	}
	
	public static File getStartupFile() {
		if(OSUtil.isWindows()) {
			return new File(settingsDirPath + "\\startup.xml");
		} else {
			return new File(settingsDirPath + "/startup.xml");
		}
	}
	
	public static String getTempPath() {
		return tempDirPath;
	}
	
	public static File getServiceModeFile() {
		String folder = OEMManager.getApplicationDataFolder();
		Log.i("create file: %s\\extMod.dat", folder);
		if(OSUtil.isWindows()) {
			return new File(folder + "\\extMod.dat");
		}
		return new File(folder + "/extMod.dat");
	}
	
	public static File getGUILocationFile() {
		String folder = OEMManager.getApplicationDataFolder();
		if(OSUtil.isWindows()) {
			return new File(folder + "\\loc.dat");
		} else {
			return new File(folder + "/loc.dat");
		}
	}
	
	public static File getLogfile() {
		String folder = OEMManager.getApplicationDataFolder();
		// The file name carries minute resolution, so two calls within the same minute return the
		// same file.
		String date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm"));
		if(OSUtil.isWindows()) {
			return new File(folder + String.format("\\%s.log", date));
		} else {
			return new File(folder + String.format("/%s.log", date));
		}
	}
	
	/************************** STARTUP PLOT XML *******************************************************************/

	public static File getStartupPlotFileAPPH(int panel) {
		if(OSUtil.isWindows()) {
			return new File(settingsDirPath + String.format("\\startupPlot%d.apph", panel));
		} else {
			return new File(settingsDirPath + String.format("/startupPlot%d.apph", panel));
		}
	}
	
	public static File getStartupPlotFileXML() {
		if(OSUtil.isWindows()) {
			return new File(settingsDirPath + String.format("\\startupPlot.xml"));
		} else {
			return new File(settingsDirPath + String.format("/startupPlot.xml"));
		}
	}
	
	public static File getStartupPlotFileXML(int panel) {
		if(OSUtil.isWindows()) {
			return new File(settingsDirPath + String.format("\\startupPlot%d.xml", panel));
		} else {
			return new File(settingsDirPath + String.format("/startupPlot%d.xml", panel));
		}
	}
	
	public static void initializeSettingsDir() {
		if(OSUtil.isWindows()){
			settingsDirPath = OEMManager.getApplicationDataFolder() + "\\settings";
		} else {
			settingsDirPath = OEMManager.getApplicationDataFolder() + "/settings";
		}
		
		File sett = new File(settingsDirPath);
		if(!sett.exists()){
			sett.mkdirs();
		}
	}
	
	public static void initializeTempFolder() {
		if(OSUtil.isWindows()){
			tempDirPath = OEMManager.getApplicationDataFolder() + "\\temp";
		} else {
			tempDirPath = OEMManager.getApplicationDataFolder() + "/temp";
		}
		File sett = new File(tempDirPath);
		if(!sett.exists()){
			sett.mkdir();
		}
		
	}
	
	/** This method is initializing the settings folder. It creates the directory (if not existent) and the
	 * startup plot file. */
	public static void initializeSettingsFolder() {
		ConfigManager.initializeSettingsDir();
		
		File xmlSf1 = getStartupPlotFileXML();
		checkAndCreatePlotFile(xmlSf1);
	}

	private static void checkAndCreatePlotFile(File file) {
		try {		
			if(!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			Log.w("Something went wrong creating %s.", file.getName());
		}
		
	}
	
	public static boolean isXmlTabListPresent(File xmlFile) {
		boolean tabListPresent = false;
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// External entities are disabled, so the reader never resolves them while scanning the
		// file.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLEventReader reader;
		try {
			
			reader = factory.createXMLEventReader(new FileReader(xmlFile));
			
			// Stops at the first TAB_LIST start element. A file that is missing or unreadable
			// reports false.
			while(reader.hasNext()){
				XMLEvent event = reader.nextEvent();
				if (event.isStartElement()){
					if (event.asStartElement().getName().getLocalPart().equals(PlotXmlTag.PlotTags.TAB_LIST.toString())){
						tabListPresent = true;
						break;
					}
				}
			}
			
			reader.close();
			
			return tabListPresent;
		} catch (FileNotFoundException e) {
			Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
		} catch (XMLStreamException e) {
			Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
		}
		
		return tabListPresent;
	}
	
	public static void importTraceToPlots(int selectedFrame) {
		gui.importTrace(selectedFrame);
	}
	
	public static void importTraceToPlots() {
		gui.importTrace();
	}
	
	public static void savePlotToCSV(String filepath) {
		gui.savePlotToCSV(filepath);
	}
	
	public static void savePlotToPNG(String filepath, PlotPanel.AspectRatio ratio) {
		gui.savePlotToPNG(filepath, ratio);
	}
	
	/** Method setting the flag indicating that the application is in the debug mode. */
	public static void setDebugMode(boolean mode) {
		debugModeEnabled = mode;
		
		ConnectionHandler.setDebugMode(mode);
		
		if(gui != null) {
			gui.setDebugMode(mode);
		}
		
		if(!mode) {
			// Leaving debug mode always re-enables spur detection.
			ConfigManager.getConfig().spurDetectMaster = true;
		}
		
		ConnectionHandler.setDebugMode(mode);
		refreshGui(Config.GuiUpdate.ALL);
		refreshGui(Config.GuiUpdate.TAB_AVAILABILITY);
		
		PhaseManager.setVisibility(mode);
	}
	
	/** Returns the path to the calibration folder. */
	public static String getCalibrationFolder() {
		return FileManagerPrevious.getCalibrationLocation(null, null);
	}
	
	/** Method sending a print only a raw message to the gui. */
	public static void printRawMessage(String message) {
		if(gui != null && APVersionControl.debugVersion && enablePrinting) {
			gui.printRawStatus(message);
		}
	}
	
	/** Method displaying a message (specified by the stat enumeration) to
	 *  the status text area. */
	public static void printMessage(eStat stat, ConnectionManager.Board board, double... params) {
		if(gui != null && enablePrinting) {
			gui.printStatus(stat, board, params);
		}
	}
	
	/** Method enabling or blocking the overwriting of a trace with a new one. */
	public static void blockTrace(boolean doBlock) {
		ConfigManager.blockTraceOverwrite = doBlock;
	}

	public static void setTrace(double[][] trace, double[][] specLine, boolean append, final PlotInfo info, final List<Spur2> startupSpurList) {
		if(gui != null && !blockTraceOverwrite) {
			gui.setTrace(trace, specLine, append, info, startupSpurList);
		}
	}
	
	public static void setShadowTrace(double[][] trace, ISample.eUnit unit) {
		if(gui != null && !blockTraceOverwrite) {
			gui.setShadowTrace(trace, unit);
		}
	}

	public static void setPlotSpecLine(List<double[]> specLine) {
		specLineList.clear();
		specLineList.addAll(specLine);
		specLineUnit = ISample.eUnit.dBV_p_Hz;
		refreshSpecLine();
	}
	
	public static void setVarianceTrace(double[][] trace, ISample.eUnit unit) {
		if(gui != null) {
			gui.setVarianceTrace(trace, unit);
		}
	}

	public static void refreshSpecLine() {
		if(gui != null) {
			gui.setSpecLine(specLineList, specLineUnit);
		}
	}

	public static void setTimeTrace(final double[][] trace, final APAxes axes, final double max, final double min, final int refFrequency, final boolean sort) {
		if(gui != null) {
			gui.setTimeTrace(trace, axes, max, min, refFrequency, sort);
		}
	}
	
	public static void setRefTuningTraces(ConnectionManager.Board board, boolean refFreq1Required, double[][] refFreq1Trace,
										  boolean refFreq2Required, double[][] refFreq2Trace) {
		if(gui != null) {
			gui.setRefTuningTraces(board, refFreq1Required, refFreq1Trace, refFreq2Required, refFreq2Trace);
		}
	}
	
	@Deprecated
	public static void setTimeMarker(Marker3 timeMarker) {
		if(gui != null) {
			gui.setTimeMarker(timeMarker);
		}
	}
	
	public static void setFreqTrace(final double[][] freqTrace, double[][] integTrace, double[][] listMode, double spurThreshold, double spurMargin) {
		// A list-mode entry at or below -90 only logs a stack trace. The trace is still passed on.
		if(listMode != null) { // if list mode sample contains a low value
			if(findEntry(listMode[0], -90) ||
				findEntry(listMode[1], -90)) {
				Log.printStackTrace();
			}
		}
		
		if(gui != null) {
			gui.setFreqTrace(freqTrace, integTrace, listMode, spurThreshold, spurMargin);
		}
	}
	
	/** Method checking if any entry of the given row is less than or equal
	 * to the given value. */
	private static boolean findEntry(double[] row, double value) {
		if(row == null) {
			return false;
		}
		for(double d : row) {
			if(d<= value) {
				return true;
			}
		}
		return false;
	}
	
	/** Method refreshing the look and feel of the application. */
	public static void refreshLAF() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			
			UIManager.put("Button.disabledText", new ColorUIResource(Color.GRAY));
			if(gui != null) {
				SwingUtilities.updateComponentTreeUI(gui);
			}
		} catch (Exception e) { }
	}
	
	/** Method returning the selected measurement type. */
	public static APDevice.MeasurementType getSelectedMeasurementType() {
		
		if(gui == null) {
			return APDevice.MeasurementType.PN_MEASUREMENT;
		}
			
		return gui.getSelectedMeasurementType();
	}

	/** Singleton getter method */
	public static Config getConfig() {
		return config;
	}
	
	public static void saveFrameLocation(Gui gui) {
		File file = ConfigManager.getGUILocationFile();
		
		DataOutputStream dos = null;
		
		try {
			if(!file.exists()) {
				Log.w("%s: does not exist -> create", file.getName());
				file.createNewFile();
			}
			
			// The state is captured before normalising, because the maximised bounds are not the
			// restorable window position.
			int state = gui.getExtendedState();
			
			// change state in order to get the correct position
			gui.setExtendedState(Frame.NORMAL);
			
			// store values
			dos = new DataOutputStream(new FileOutputStream(file));
			// Layout is int x, int y, double width, double height, int state. loadFrameLocation
			// must read it in the same order.
			dos.writeInt(gui.getLocation().x);
			dos.writeInt(gui.getLocation().y);
			
			dos.writeDouble(gui.getSize().getWidth());
			dos.writeDouble(gui.getSize().getHeight());
			
			dos.writeInt(state);
			dos.flush();
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("                  : something went wrong initializing %s", file.getName());
		} finally {
			try {
				if(dos != null) {
					dos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Without a stored file, the window size is 80% of the screen and the window is centred. On a
	 * 1920x1080 screen this gives 1536x864, which is large enough for NORMAL state; smaller
	 * screens start maximised.
	 */
	public static void loadFrameLocation(Gui gui) {
		// get the size of the desktop
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		// default parameters covering a subset of the desktop
		int w = (int) (0.8 * screenSize.getWidth());
		int h = (int) (0.8 * screenSize.getHeight());
		int x = -1;
		int y = -1;
		int state = (w >= 1200 && h > 800) ? Frame.NORMAL : Frame.MAXIMIZED_BOTH;
		
		// get the file containing the location
		File file = ConfigManager.getGUILocationFile();
		
		// if file exists, load the values
		if(file.exists()) {
			DataInputStream dis = null;
			
			try {
				dis = new DataInputStream(new FileInputStream(file));
				// A truncated file leaves the fields read so far set and keeps the defaults for
				// the rest.
				x = dis.readInt();
				y = dis.readInt();
				w = (int) dis.readDouble();
				h = (int) dis.readDouble();
				
				state = dis.readInt();
			} catch(Exception e) {
				// catches nothing due to multiple reasons: file length has changed, file
				// does not exist anymore and so on
			} finally {
				try {
					if(dis != null) {
						dis.close();
					}
				} catch (IOException e) { }
			}
		} else {
			Log.w("%s: does not exist", file.getName());
		}
		
		gui.setAlwaysOnTop(false);
		gui.setSize(w, h);
		// The value -1 for both coordinates is used as a "not stored" sentinel, so a window
		// actually stored at (-1,-1) is centred instead.
		if(x == -1 && y == -1) {
			gui.setLocationRelativeTo(null);
		} else {
			gui.setLocation(x, y);
		}
		
		gui.setExtendedState(state);
	}

	public static void clearPlots() {
		gui.clearPlots();
	}
	
	/** writes the delimiter into a file for later load. */
	public static void writeLastDelimiter(final String delimiter) {
		File file = getDelimiterFile();
		
		PrintWriter pw = null;
		
		try {
			if(file == null || !file.exists()) {
				file.createNewFile();
			}
			
			pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			pw.write(delimiter);
			// Only the first line is read back by readLastDelimiter. The "csv" line is not used
			// there.
			pw.write("\ncsv");
			pw.flush();
		} catch(Exception e) {
			return;
		} finally {
			if(pw != null) {
				pw.close();
			}
		}
	}
	
	/** reads the last used delimiter */
	public static String readLastDelimiter() {
		File file = getDelimiterFile();
		
		BufferedReader br = null;
		
		try {
			if(file == null || !file.exists()) {
				return ",";
			}
			
			br = new BufferedReader(new FileReader(file));
			
			// An empty file returns null rather than the default ",".
			return br.readLine();
		} catch(Exception e) {
			return ",";
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) { }
			}
		}
	}
	
	public static double calibratePower(double offset, boolean isListMode, double power) {
		if(cal == null) {
			return power;
		}
		// The offset argument is not used, and the frequency is taken from the current config.
		return cal.calibratePower(config.frequency, isListMode, power);
	}
	
	public static void refreshPanels() {
		if(gui != null) {
			gui.refreshPanels();
		}
	}
	
	public static void setStatus(String msg) {
		if(gui != null) {
			gui.setStatus(msg);
		}
	}
	
	/** returns the range for the jitter calculation.
	 *  @return start stop array */
	public static double[] getJitterRange() {
		return jitterRange;
	}
	
	/** updates the range of the jitter calculation to a new one. If the values have been
	 *  changed, the registered text field pairs will be updated as well. */
	public static void setJitterRange(final double startFrequency, final double stopFrequency) {
		// Re-entrant calls made while the text fields update are ignored, which prevents an update
		// loop.
		if(!jitterUpdateBlocked) {
			jitterUpdateBlocked = true;

			jitterRange[0] = startFrequency;
			jitterRange[1] = stopFrequency;
			
			// loop registered entries and check for same string
			for(String[] x : jitterRangeList) {
				// Values are compared as two-decimal strings, so changes smaller than 0.01 Hz
				// leave the fields unchanged.
				String startString = String.format("%.2f", startFrequency);
				String stopString = String.format("%.2f", stopFrequency);
				
				// if there is no difference, do nothing
				if(!startString.equals(x[0])) {
					x[0] = startString;
				}
				
				if(!stopString.equals(x[1])) {
					x[1] = stopString;
				}
			}

			jitterUpdateBlocked = false;
		}
	}
	
	/** adds a tuple of text fields to be updated if the range of the
	 *  jitter calculation is updated in another text field. */
	public static void addJitterRangeList(final String[] textField) {
		// already in the list?
		if(!jitterRangeList.contains(textField)) {
			jitterRangeList.add(textField);
		}
	}
	
	/** adds a spur unit list for later updates when entering a new unit */
	public static void addSpurUnitList(final JComboBox<ISample.DisguisedUnit> cbUnit) {
		spurUnitList.add(cbUnit);
	}
	
	/** stops the FPGA warning timer. */
	public static void stopFPGAWarningTimer() {
		if(fpgaTimer != null) {
			fpgaTimer.cancel();
		}
		// The timer is cancelled before the reference is dropped, so no scheduled warning can
		// still fire.
		fpgaTimer = null;
	}
	
	/** enables or disables the glass pane and brings the glass pane to the top of
	 *  the z order. Used for windows that are in front of the messageBox, e.g. preferences,
	 *  IQ modulator and alike. */
	public static void setEnableGlassPane(final boolean enabled) {
		if(gui != null) {
			gui.setEnableGlassPane(enabled);
		}
	}
	
	public static File getLogoSmallFile() {
		return OEMManager.getLogoSmallFile();
	}
	
	public static void selectFirstTrace() {
		if(gui != null) {
			gui.selectFirstTrace();
		}
	}
	
	public static void removeFirstTrace() {
		if(gui != null) {
			gui.removeFirstTrace();
		}
	}
	
	public static void refreshPlot() {
		if(gui != null) {
			gui.refreshPlot();
		}
	}
	
	public static void setPlotMarkers(List<Marker> markerList) {
		if(gui != null) {
			gui.setPlotMarkers(markerList);
		}
	}
	
	/**
	 * Colorizes the chart like the plots of the tabs (white plot, dark gray grid).
	 * @param chart the chart to colorize
	 */
	public static void colorizeChart(JFreeChart chart) {
		colorizeChart(chart, true);
	}

	public static void colorizeChart(JFreeChart chart, boolean forPrint) {
		// The colour is cached on first use, so a later look-and-feel change does not update it.
		if(backgroundColor == null) {
			backgroundColor = UIManager.getLookAndFeelDefaults().getColor("Label.background");
		}
		chart.setBackgroundPaint(backgroundColor);
		
		if(forPrint) {
			XYPlot plot = chart.getXYPlot();
			plot.setBackgroundPaint(Color.WHITE);
			plot.setDomainGridlinePaint(Color.DARK_GRAY);
			plot.setRangeGridlinePaint(Color.DARK_GRAY);
		}
	}
	
	public static void saveGUIConfiguration() {
		// ATTEMPT, because store shouldn't prohibit the shutdown
		try {
			// WRITE all config elements into file
			refreshConfig(Config.GuiUpdate.ALL);
			ConfigHandler.saveCompleteConfig(ConfigManager.getConfig());
			
			// first get the current plots and write out the information into the plot list
			Gui.gui.savePreviousPlots();
		} catch ( RuntimeException e ){
			Logger.log( e );
		}
	}
	
	public static void initializeMeasurementMode(boolean flag) {
		Gui.gui.initializeMeasurementMode(flag);
	}
	
	private static Config getDefaultConfiguration() {
		Config c = new Config();
		
		ConfigManager.currentDevice = new APDevice();
		calibrationGainList.clear();
		calibrationGainList.add(new double[] {0.1, 0, 0, 0, 0, 0, 0, 0});
		calibrationGainList.add(new double[] {1e6, 0, 0, 0, 0, 0, 0, 0});
		
		c.spurThreshold = 1.0; 
		FileManager.lastSaveLocation = null;
		
		return c;
	}


	public static void setAutoFreqStatus(boolean autoFreqEnabled) {
		ConfigManager.getConfig().setAutoFreq(autoFreqEnabled);
	}

}
