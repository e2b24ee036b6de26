/*
 * Builds the main application window: a tabbed pane with one Tab per measurement mode, a
 * three-label status bar, and a menu bar whose items all route through one shared action listener.
 * Every tab is built once in initGui, and refreshGui with TAB_AVAILABILITY decides which of them
 * sit in the pane, based on connection state, debug build and device options. Most plot, trace,
 * status and export calls are forwarded to getSelectedTab, which is the tab last reported by the
 * pane's change listener. Device transfers raise ThreadManager.periodicMeasurementsBlocked, queue
 * a STOP and poll until no measurement runs before talking to the device.
 */
package dorrito.apph.gui;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.ConfigHandler;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Language;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.CalibManager.CalibrationMode;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.StabilityManager;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.Constraint;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.FileManager.FileExtension;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.export.ExportManager;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.data.plot.Dataset;
import dorrito.apph.data.plot.Dataset.DatasetList;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.data.plot.SpectrumDataset;
import dorrito.apph.data.plot.StabilityDataset;
import dorrito.apph.data.plot.TransientDataset;
import dorrito.apph.data.plot.VCODataset;
import dorrito.apph.data.reader.ImportManager;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.component.APGlassPane;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.gui.dialog.ActivateDebugDialog;
import dorrito.apph.gui.dialog.DeviceInfoDialog;
import dorrito.apph.gui.dialog.DeviceSelfTestDialog;
import dorrito.apph.gui.dialog.GUIResponsivenessTestDialog;
import dorrito.apph.gui.dialog.GUIResponsivenessTestSimpleDialog;
import dorrito.apph.gui.dialog.NetworkConfigDialog;
import dorrito.apph.gui.dialog.PowerCalibrationDialog;
import dorrito.apph.gui.dialog.SetSerialNumberDialog;
import dorrito.apph.gui.dialog.SingleValueCalibrationDialog;
import dorrito.apph.gui.dialog.SpecLineDialog;
import dorrito.apph.gui.tabs.ANATETab;
import dorrito.apph.gui.tabs.AdditivePhNTab;
import dorrito.apph.gui.tabs.FFTAnalyzerTab;
import dorrito.apph.gui.tabs.FNATETab;
import dorrito.apph.gui.tabs.PhNTab;
import dorrito.apph.gui.tabs.SpecMonitoringTab2;
import dorrito.apph.gui.tabs.SpectrumMonitoringTab;
import dorrito.apph.gui.tabs.TimeStabilityTab;
import dorrito.apph.gui.tabs.TransientAnalyzerTab;
import dorrito.apph.gui.tabs.VCOCharacterizationTab;
import dorrito.apph.meas.Initializer;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.DebugManager;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.security.OEMManager.Brand;
import dorrito.apph.security.OSUtil;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.version.AutoUpdate;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.ConnectionType;
import dorrito.apph.conn.APDevice.DeviceName;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.cm.log.Logger;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.component.eStat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

import net.miginfocom.swing.MigLayout;

/**
 * Graphical User Interface of Automated Phase Noise Analyzer.
 * 
 * 
 */
public class Gui extends JFrame {
	
	/**
	 * Enable or disable change plot-tabs on measurement mode change.
	 */
	public static final boolean CHANGE_PLOT_TABS = false;

	private static final long serialVersionUID = -1049958103353244632L;

	/**
	 * Assigned to this instance at the start of the constructor, before initGui runs, because the
	 * tab-change listener, menu actions and refreshGui all reach the window through this static
	 * field rather than through this.
	 */
	public static Gui gui;
	
	/**
	 * Assigned only after initGui returns, so it is still null while the tabs and menus are being
	 * built.
	 */
	public static JFrame frame;


	private JMenuBar menuBar;
	private JTabbedPane tabbedPane;
	/**
	 * Holds every tab in a fixed order, whether or not refreshGui put it in the pane.
	 * loadWindowPositions uses the position here as the index of the startup plot file, so
	 * reordering this array changes which stored layout each tab gets.
	 */
	private Tab[] allTabs;
	/**
	 * Each tab field is filled once in initGui and never replaced. The mapping methods near the
	 * end of the class identify tabs by comparing references against these fields.
	 */
	private Tab phnTab;
	private Tab bbTab;
	private Tab apnTab;
	private Tab transientTab;
	private Tab stabilityTab;
	private Tab vcoATETab;
	private Tab spectrumTab;
	private Tab spectrumTabNEW;
	private Tab anATETab;
	private Tab fnATETab;
	/**
	 * Left-hand status text, written by setTitle with the connection title. status2Label, next to
	 * it, carries free status messages from setStatus.
	 */
	private JLabel status1Label;
	private JLabel status2Label;
	/**
	 * Static so that the static setTemperature and setTemperatureVisible can reach it. It is null
	 * until initGui creates it, which is why both methods check for null first.
	 */
	private static JLabel status3Label;
	/**
	 * Flips between black and dark gray on each setTemperature call, so a change of shade marks a
	 * fresh reading even when the text stays the same.
	 */
	private static Color tempColor = Color.BLACK;
	/**
	 * Shared DEBUG menu, created lazily and hidden by getDebugMenu; getAPMenuBar fills it and
	 * shows it only in a debug build.
	 */
	private static JMenu menuDebug;
	/**
	 * Set only by the tab-change listener. While it is null, getSelectedTab falls back to
	 * allTabs[0], the absolute phase noise tab.
	 */
	private Tab currentTab;
	private APGlassPane glassPane;
	private JMenuItem deviceUpdateItem;
	private JMenuItem deviceUploadCalItem;
	private JMenuItem guiUpdateMenuItem;
	private JMenuItem fwUpdateMenuItem;

	/**
	 * Whole-window enable flag. disableAll and enableAll set it, then push it to the tabbed pane
	 * and to the selected tab's controls.
	 */
	public boolean enableGui;
	/**
	 * When true, the tab-change listener returns at once. The constructor holds it true for all of
	 * construction, so tab additions made while building do not stop measurements or enter panels.
	 */
	public boolean blockTabChangeHandling;

	private boolean fullScreen;
	/**
	 * Window bounds saved before switching to fullscreen, as x, y, width and height, and restored
	 * when switching back.
	 */
	private final int[] rememberedLocation = new int[] { 0, 0, 0, 0 };
	/**
	 * Time of the last fullscreen toggle in milliseconds. toggleFullscreen uses it to drop toggles
	 * that come within 500 ms of each other.
	 */
	private long lastTime;

	/**
	 * Gui constructor.
	 */
	public Gui() {
		enableGui = true;
		fullScreen = false;
		lastTime = 0;
		blockTabChangeHandling = true;
		try {
			// gui must point here before initGui runs, because the listeners and refreshGui built
			// or called during initGui reach the window through it.
			gui = this;
			initGui();
			setFocusable(true);
			frame = this;

			// Set default mode.
			ConfigManager.setDebugMode(APVersionControl.debugVersion);
		} finally {
			// Runs even if initGui throws, so the listener is never left blocked on a partly built
			// window.
			blockTabChangeHandling = false;
		}
	}
	
	/**
	 * Lazily creates a hidden menu shared by all callers; repeated calls return the same instance,
	 * so items added anywhere end up in one menu.
	 */
	public static JMenu getDebugMenu(){
		if (menuDebug == null) {
			menuDebug = new JMenu("DEBUG");
			menuDebug.setVisible(false);
		}
		return menuDebug;
	}

	/**
	 * Set UI font for all elements.
	 * 
	 * @param f
	 */
	public static void setUIFont(FontUIResource f) {
		// Walks every UIManager default key and replaces only values that are FontUIResource,
		// leaving explicitly set fonts and non-font entries alone. It affects components whose UI
		// is installed after the call.
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				UIManager.put(key, f);
			}
		}
	}
	
	public static void setUIColor(String variable, Color c) {
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			// Matches by substring of the key's string form and is case-sensitive: "foreground"
			// hits "Label.foreground" and "Button.foreground" but not "List.selectionForeground",
			// whose F is capital.
			if(key.toString().contains(variable)){
				UIManager.put(key, c);
			}
		}
	}
	
	/**
	 * Set visibility of temperature output.
	 */
	public static void setTemperatureVisible(boolean visible){
		// Does nothing before initGui has created the label.
		if(status3Label != null){
			status3Label.setVisible(visible);
		}
	}
	
	/**
	 * Set temperature output.
	 * @param tempCont Controller temperature.
	 * @param tempFPGA FPGA temperature. Value not above 0 prints "na".
	 * @param tempIS1 Internal Signal Generator temperature.
	 * @param tempIS2 Internal Signal Generator temperature.
	 */
	public static void setTemperature(double tempCont, double tempFPGA, double tempIS1, double tempIS2) {
		if(status3Label != null){
			// Any sensor value of zero or less shows as "na". Example: tempCont 41.27, tempFPGA 0,
			// tempIS1 38.04, tempIS2 -1 gives "Cont: 41.3°C | FPGA: na | IS: 38.0°C/na". The
			// controller value is always printed as a number.
			status3Label.setText(String.format("Cont: %.1f\u00b0C | FPGA: %s | IS: %s/%s", tempCont, 
					tempFPGA > 0 ? String.format("%.1f\u00b0C", tempFPGA) : "na", 
					tempIS1 > 0 ? String.format("%.1f\u00b0C", tempIS1) : "na", 
					tempIS2 > 0 ? String.format("%.1f\u00b0C", tempIS2) : "na"));
			if(tempColor == Color.BLACK){
				tempColor = Color.DARK_GRAY;
			} else {
				tempColor = Color.BLACK;
			}
			status3Label.setForeground(tempColor);
		}
	}

	/**
	 * Updates the Gui with configuration changes.
	 * 
	 * @param config
	 * @param guiUpdate
	 */
	public void refreshGui(Config config, Config.GuiUpdate guiUpdate) {
		// The title is refreshed for DEVICE and ALL updates, and shows the no-connection text
		// whenever the current device has no valid serial. The current device is dereferenced
		// without a null check, so it must exist.
		if (guiUpdate == GuiUpdate.DEVICE || guiUpdate == GuiUpdate.ALL) {
			APDevice dev = ConnectionHandler.getCurrentDevice();
			String title = !dev.hasValidSerial() ? Lang.get(Str.DEVICE_CONNECTION_NO)
					: String.format("%s %s", Lang.get(Str.DEVICE_CONNECTION), ConnectionHandler.getCurrentDevice());
			setTitle(title);
		}
		if (guiUpdate == GuiUpdate.TAB_AVAILABILITY) {
			APDevice currentDevice = ConnectionHandler.getCurrentDevice();
			boolean connected = ConnectionHandler.isConnected();
			boolean debug = APVersionControl.debugVersion;

			// Each optional tab is shown when no device is connected, in a debug build, or when
			// the connected device reports the matching option. While disconnected, every one of
			// these tabs is offered.
			boolean available_AMN = 		(!connected || debug || currentDevice.hasOptionAM());
			boolean available_FN = 			(!connected || debug || currentDevice.hasFNMeasurement());
			boolean available_APN = 			(!connected || debug || currentDevice.hasOptionAPN());
			boolean available_TRAN = 		(!connected || debug || currentDevice.hasOptionTRAN());
			boolean available_TSTAB = 		(!connected || debug || currentDevice.hasOptionTSTAB());
			boolean available_VCO = 			(!connected || debug || currentDevice.hasOptionVCO());
			// The two spectrum tabs split on the shown firmware threshold. A connected customer
			// device with the SPEC option gets the old tab on older firmware and the new tab on
			// equal or newer firmware. While disconnected or in debug builds the new tab always
			// appears, and the old one only when the device object still reports SPEC with older
			// firmware.
			boolean available_SPEC = 		currentDevice.hasOptionSPEC() && !APVersionControl.isFirmwareNewerOrEqual(currentDevice.getFirmwareVersion(), "0.4.121b1");
			boolean available_SPEC_NEW = 	(!connected || debug || (currentDevice.hasOptionSPEC() && APVersionControl.isFirmwareNewerOrEqual(currentDevice.getFirmwareVersion(), "0.4.121b1")));

			// Raised only while the pane is being emptied and refilled, so whatever reads it sees
			// that the tab set is in transition.
			Initializer.blockInit = true;
			// removeAll followed by add rebuilds the pane in a fixed order. The phase noise and
			// FFT tabs are added unconditionally, so the pane is never empty and index 0 is always
			// the phase noise tab.
			getTabsPane().removeAll();
			getTabsPane().add(Lang.get(Str.MODE_ABSOLUTE_PHASENOISE), phnTab);
			if(available_APN){
				getTabsPane().add(Lang.get(Str.MODE_ADDITIVE_PHASENOISE), apnTab);
			}
			if(available_AMN){
				getTabsPane().add(Lang.get(Str.MODE_AMPLITUDE_NOISE), anATETab);
			}
			if(available_FN){
				getTabsPane().add(Lang.get(Str.MODE_ABSOLUTE_PHASENOISE_HIGHDRIFT), fnATETab);
			}
			getTabsPane().add(Lang.get(Str.MODE_FFT_ANALYZER), bbTab);
			if(available_TRAN){
				getTabsPane().add(Lang.get(Str.MODE_TRANSIENT_ANALYZER), transientTab);
			}
			if(available_TSTAB){
				getTabsPane().add(Lang.get(Str.MODE_TIME_STABILITY), stabilityTab);
			}
			if(available_VCO){
				getTabsPane().add(Lang.get(Str.MODE_VCO_CHARACTERIZATION), vcoATETab);
			}
			if(available_SPEC){
				getTabsPane().add(Lang.get(Str.MODE_SPECTRUM_MONITORING), spectrumTab);
			}
			if(available_SPEC_NEW){
				getTabsPane().add(Lang.get(Str.MODE_SPECTRUM_MONITORING), spectrumTabNEW);
			}
			Initializer.blockInit = false;
			
			// The rebuild loses the previous selection, so the tab matching the device's
			// measurement mode is selected again. If that tab is not in the pane,
			// selectMeasurementTab logs the exception and the selection stays where Swing left it.
			gui.selectMeasurementTab(currentDevice.getMeasurementMode());
			
			// The upload-calibration item exists only once getAPMenuBar has run, and it is shown
			// only in debug builds.
			if(deviceUploadCalItem != null){
				deviceUploadCalItem.setVisible(debug);
			}
		}
		// The selected tab refreshes with Tab.blockReferenceUpdate raised, and the flag is lowered
		// again afterwards. If the tab's refresh throws, the flag stays raised.
		Tab.blockReferenceUpdate = true;
		if (getSelectedTab() != null) {
			getSelectedTab().refreshGui(config, guiUpdate);
		}
		Tab.blockReferenceUpdate = false;
	}

	@Override
	public void setTitle(String title) {
		// The title appears in two places: status1Label shows it bare, and the frame title wraps
		// it as the GUI name followed by the title in brackets. Example: title "Not connected"
		// becomes "<GUI name> (Not connected)". status1Label must already exist, which holds only
		// after initGui.
		status1Label.setText(title);
		super.setTitle((OEMManager.getGUIName() + " " + "(" + title + ")"));
	}

	private final JTabbedPane getTabsPane() {
		// Created on first use. initGui and refreshGui both go through this getter, so there is
		// only ever one pane.
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane();
			tabbedPane.setFocusable(false);
			tabbedPane.setFont(tabbedPane.getFont().deriveFont(15F));
			// The tab insets are put into UIManager after this pane is constructed, so they take
			// effect for tabbed-pane UIs installed afterwards, for example after a look-and-feel
			// update.
			UIManager.put("TabbedPane.tabInsets", new Insets(5, 5, 5, 5));
		}
		return tabbedPane;
	}

	/**
	 * Select tab for measurement type.
	 * 
	 * @param meas
	 */
	public void selectMeasurementTab(MeasurementType meas) {
		try{
			APDevice dev = ConnectionHandler.getCurrentDevice();
			// setSelectedComponent throws IllegalArgumentException when the component is not in
			// the pane, for example when the device lacks the option. The outer catch logs it and
			// leaves the selection as it was. Measurement types without a case change nothing.
			switch (meas) {
			case APN_MEASUREMENT:
				getTabsPane().setSelectedComponent(apnTab);
				break;
			case PN_MEASUREMENT:
				getTabsPane().setSelectedComponent(phnTab);
				break;
			case BB_MEASUREMENT:
				getTabsPane().setSelectedComponent(bbTab);
				break;
			case FN_ATE_MEASUREMENT:
				getTabsPane().setSelectedComponent(fnATETab);
				break;
			case AN_ATE_MEASUREMENT:
				getTabsPane().setSelectedComponent(anATETab);
				break;
			case TRANSIENT_ANALYSIS_MEASUREMENT:
				// Transient analysis prefers the transient tab and falls back to the time
				// stability tab. If the device has neither option, no tab is selected.
				if(dev.hasOptionTRAN()){
					getTabsPane().setSelectedComponent(transientTab);
				} else if(dev.hasOptionTSTAB()){
					getTabsPane().setSelectedComponent(stabilityTab);
				}
				break;
			case TIME_STABILITY_MEASUREMENT:
				getTabsPane().setSelectedComponent(stabilityTab);
				break;
			case VCO_ATE_CHARACTERIZATION_MEASUREMENT:
				getTabsPane().setSelectedComponent(vcoATETab);
				break;
			case SPECTRUM_MONITORING_MEASUREMENT:
				// Tries the new spectrum tab first. If it is absent from the pane, the Swing
				// exception switches the selection to the old spectrum tab. If that one is missing
				// too, the outer catch logs the exception.
				try{
					getTabsPane().setSelectedComponent(spectrumTabNEW);
				} catch (IllegalArgumentException e){
					getTabsPane().setSelectedComponent(spectrumTab);
				}
				break;
			default:
				break;
			}
		} catch (Exception e){
			Log.exception(e);
		}
	}

	/**
	 * Returns currently selected tab.
	 * 
	 * @return
	 */
	public Tab getSelectedTab() {
		// Falls back to allTabs[0] before any tab change, so callers get the phase noise tab
		// rather than null. allTabs must already be built, which holds once initGui has passed its
		// tab construction.
		return currentTab == null ? allTabs[0] : currentTab;
	}

	/**
	 * Updates the configuration by GUI changes.
	 * 
	 * @param toComplete
	 * @param guiUpdate
	 */
	public void refreshConfiguration(Config toComplete, Config.GuiUpdate guiUpdate) {
		// Lets the selected tab copy its widget values into the given config. Tabs that are not
		// selected are not asked.
		getSelectedTab().refreshConfig(toComplete, guiUpdate);
	}

	private void initGui() {
		// Every default UI font becomes the platform label font at 15 points, plain. This must run
		// before the tabs are created so their components pick it up.
		setUIFont(new FontUIResource(new JLabel().getFont().deriveFont(15F).deriveFont(Font.PLAIN)));
		setUIColor("foreground", new Color(20, 20, 20));

		UIDefaults defaults = UIManager.getLookAndFeelDefaults();
		// Focus colors with alpha 0 make the focus indicator of buttons, checkboxes and sliders
		// invisible while keeping the entries in place as UI resources.
		defaults.put("Button.focus", new ColorUIResource(new Color(0, 0, 0, 0)));
		defaults.put("CheckBox.focus", new ColorUIResource(new Color(0, 0, 0, 0)));
		defaults.put("Slider.focus", new ColorUIResource(new Color(0, 0, 0, 0)));

		// initialize all tabs
		ConfigManager.blockTuneRangeCommands = true;
		// Each tab gets its own chart settings file inside the OEM chart settings folder, joined
		// with a backslash on Windows and a slash elsewhere.
		File phnSettingsFile = new File(
				OEMManager.getChartSettingsFolder() + (OSUtil.isWindows() ? "\\config_Chart_PN.txt" : ("/config_Chart_PN.txt")));
		File bbSettingsFile = new File(
				OEMManager.getChartSettingsFolder() + (OSUtil.isWindows() ? "\\config_Chart_FFT.txt" : ("/config_Chart_FFT.txt")));
		File anSettingsFile = new File(
				OEMManager.getChartSettingsFolder() + (OSUtil.isWindows() ? "\\config_Chart_AN.txt" : ("/config_Chart_AN.txt")));
		File fnSettingsFile = new File(
				OEMManager.getChartSettingsFolder() + (OSUtil.isWindows() ? "\\config_Chart_FN.txt" : ("/config_Chart_FN.txt")));
		File apnSettingsFile = new File(
				OEMManager.getChartSettingsFolder() + (OSUtil.isWindows() ? "\\config_Chart_APN.txt" : ("/config_Chart_APN.txt")));
		File tranSettingsFile = new File(
				OEMManager.getChartSettingsFolder() + (OSUtil.isWindows() ? "\\config_Chart_TRAN.txt" : ("/config_Chart_TRAN.txt")));
		File timeSettingsFile = new File(
				OEMManager.getChartSettingsFolder() + (OSUtil.isWindows() ? "\\config_Chart_TIME.txt" : ("/config_Chart_TIME.txt")));
		File vcoSettingsFile = new File(
				OEMManager.getChartSettingsFolder() + (OSUtil.isWindows() ? "\\config_Chart_VCO.txt" : ("/config_Chart_VCO.txt")));
		File specSettingsFile = new File(
				OEMManager.getChartSettingsFolder() + (OSUtil.isWindows() ? "\\config_Chart_SPEC.txt" : ("/config_Chart_SPEC.txt")));
		// Tab construction runs with ConfigManager.blockTuneRangeCommands raised. The finally
		// lowers it again even when a tab constructor throws.
		try{
			phnTab = new PhNTab(this, phnSettingsFile);
			bbTab = new FFTAnalyzerTab(this, bbSettingsFile);
			anATETab = new ANATETab(this, anSettingsFile);
			fnATETab = new FNATETab(this, fnSettingsFile);
			apnTab = new AdditivePhNTab(this, apnSettingsFile);
			transientTab = new TransientAnalyzerTab(this, tranSettingsFile);
			stabilityTab = new TimeStabilityTab(this, timeSettingsFile);
			vcoATETab = new VCOCharacterizationTab(this, vcoSettingsFile);
			spectrumTab = new SpectrumMonitoringTab(this, specSettingsFile);
			// Both spectrum tabs are given the same settings file.
			spectrumTabNEW = new SpecMonitoringTab2(this, specSettingsFile);
		} finally {
			ConfigManager.blockTuneRangeCommands = false;
		}
		// The order here is the stored order used by getTab(int), getTab(Class) and
		// loadWindowPositions. getSelectedTab's fallback relies on phnTab being first.
		allTabs = new Tab[] { phnTab, apnTab, anATETab, fnATETab, bbTab, transientTab, stabilityTab, spectrumTab, spectrumTabNEW, vcoATETab };
		// The glass pane is installed and then immediately hidden by setEnableGlassPane.
		setGlassPane(getAPGlassPane());
		setEnableGlassPane(true);

		JPanel topJPanel = new JPanel();
		topJPanel.setLayout(new BorderLayout());
		topJPanel.add(getTabsPane(), BorderLayout.CENTER);
		// add status bar
		JPanel statusJPanel = new JPanel();
		topJPanel.add(statusJPanel, BorderLayout.SOUTH);

		// The status strip is 18 px high with labels fixed at 15 px. MigLayout gives the first
		// label 30 % and the second 35 % of the width, and the temperature label its natural
		// width. The temperature label is visible only in debug builds.
		statusJPanel.setPreferredSize(new Dimension(getWidth(), 18));
		statusJPanel.setLayout(new MigLayout("insets 2 0 0 0", "", ""));
		
		status1Label = new JLabel("");
		status1Label.setHorizontalAlignment(SwingConstants.LEFT);
		status1Label.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
		status2Label = new JLabel(" ");
		status2Label.setHorizontalAlignment(SwingConstants.LEFT);
		status2Label.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));
		status3Label = new JLabel(" ");
		status3Label.setHorizontalAlignment(SwingConstants.LEFT);
		status3Label.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
		status3Label.setVisible(APVersionControl.debugVersion);
		statusJPanel.add(status1Label, "pushx, growx, w 30%, h 15!");
		statusJPanel.add(status2Label, "pushx, growx, w 35%, h 15!");
		statusJPanel.add(status3Label, "h 15!");

		// The content is fixed at a preferred size of 1516 by 1000 inside a scroll pane, so a
		// smaller window scrolls instead of squeezing the tabs. Scrolling moves 32 px per unit.
		JScrollPane pane = new JScrollPane(topJPanel);
		pane.getHorizontalScrollBar().setUnitIncrement(32);
		pane.getVerticalScrollBar().setUnitIncrement(32);
		topJPanel.setPreferredSize(new Dimension(1516, 1000));
		this.setContentPane(pane);
		
		getTabsPane().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Handling is skipped while the constructor is still building the window.
				if (blockTabChangeHandling) {
					return;
				}
				// Any tab change clears the pulse-detected flag and the additive frequency search,
				// and refreshes the frequency controls, before currentTab is updated.
				ConfigManager.getConfig().setPulseDetected(false);
				CalibManager.additiveEnableFreqSearch = false;
				ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
				// Only here does currentTab change. Every later call in this handler, and every
				// delegating method in the class, then acts on the new tab.
				currentTab = (Tab) tabbedPane.getSelectedComponent();

				// stop any running measurement
				ThreadManager.addMeasRequest(eMeasRequest.STOP);

				// setup the new enabled & disabled comboboxes and checkboxes
				if (gui.getSelectedTab() instanceof PhNTab) {
					((PhNTab) gui.getSelectedTab()).enterPanel();
				}
				if (gui.getSelectedTab() instanceof AdditivePhNTab) {
					((AdditivePhNTab) gui.getSelectedTab()).enterPanel();
				}
				if (gui.getSelectedTab() instanceof FNATETab) {
					((FNATETab) gui.getSelectedTab()).enterPanel();
				}
				if (gui.getSelectedTab() instanceof FFTAnalyzerTab) {
					((FFTAnalyzerTab) gui.getSelectedTab()).enterPanel();
				}
				if (gui.getSelectedTab() instanceof VCOCharacterizationTab) {
					((VCOCharacterizationTab) gui.getSelectedTab()).enterPanel();
				}
				if (gui.getSelectedTab() instanceof TransientAnalyzerTab) {
					((TransientAnalyzerTab) gui.getSelectedTab()).enterPanel();
				}
				if(gui.getSelectedTab() instanceof SpectrumMonitoringTab){
					((SpectrumMonitoringTab) gui.getSelectedTab()).enterPanel();
				}
				if(gui.getSelectedTab() instanceof SpecMonitoringTab2){
					((SpecMonitoringTab2) gui.getSelectedTab()).enterPanel();
				}

				if (gui.getSelectedTab() instanceof TimeStabilityTab) {
					((TimeStabilityTab) gui.getSelectedTab()).enterPanel();
				}
				// The steps run in a fixed order: the new tab's enterPanel, then its enable state,
				// then a reference-selection update with Tab.blockReferenceUpdate raised, and last
				// its measurement selection. Each enterPanel is chosen by instanceof, so a tab
				// class without a branch here gets no enterPanel call.
				getSelectedTab().refreshEnableState();

				Tab.blockReferenceUpdate = true;
				getSelectedTab().updateReferenceSelection();
				Tab.blockReferenceUpdate = false;
				
				getSelectedTab().refreshMeasurementSelection();

				// Measurement.onTabChanged is run in a SwingWorker, off the event dispatch thread,
				// so the listener returns without waiting for it. The worker reads
				// gui.getSelectedTab() when it runs, so a quick second tab change may be what it
				// sees.
				class TaskGetSelectedTab extends SwingWorker<Void, Void> {
					@Override
					protected Void doInBackground() throws Exception {
						Measurement.onTabChanged(gui.getSelectedTab());
						return null;
					}
				}

				// notify the measurement of the tab change in a background worker
				TaskGetSelectedTab task = new TaskGetSelectedTab();
				task.execute();
			}
		});
		// The menu bar is installed before the availability refresh below, so refreshGui finds
		// deviceUploadCalItem already created.
		setJMenuBar(getAPMenuBar());

		// Decides which tabs appear in the pane. Until this runs the pane holds no tabs.
		ConfigManager.refreshGui(GuiUpdate.TAB_AVAILABILITY);
	}
	
	/**
	 * Initializes current measurement-mode.
	 * @param autoselectFNMode
	 */
	public void initializeMeasurementMode(boolean autoselectFNMode) {
		// Passes the selected tab, so the mode set up is the one for whatever tab getSelectedTab
		// returns now, including the phase noise fallback.
		Measurement.initializeMeasurementMode(getSelectedTab(), autoselectFNMode);
	}
	
	/**
	 * Hides the glass pane; the argument is ignored.
	 * 
	 * @param b
	 */
	public void setEnableGlassPane(boolean b) {
		getAPGlassPane().setVisible(false);
	}

	/**
	 * Created lazily and set visible here, but setEnableGlassPane hides it right after it is
	 * installed.
	 */
	private APGlassPane getAPGlassPane() {
		if (glassPane == null) {
			glassPane = new APGlassPane();
			glassPane.setOpaque(false);
			glassPane.setVisible(true);
		}
		return glassPane;
	}

	/**
	 * Show GUI.
	 */
	public void startGui() {
		// initialize the settings folder
		ConfigManager.initializeSettingsFolder();

		// The settings folder is set up first, then the look and feel is refreshed. Both happen
		// before the window becomes visible.
		ConfigManager.refreshLAF();

		// Closing the window goes through closeApplication, so the same save, disconnect and exit
		// sequence runs as for the Exit menu item.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeApplication();
			}
		});
		setIconImages(ConfigManager.getIconList());

		// load location of frame
		ConfigManager.loadFrameLocation(this);

		// The stored frame location is applied before the window is shown, so it opens at the
		// saved position.
		setVisible(true);
		ConfigManager.printMessage(eStat.READY, Board.NONE);

		// A global key dispatcher sees key events for every window of the application, not only
		// this frame.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				// Reacts only to key releases. Menu accelerators fire on the press, so Ctrl+F
				// reaches both the View accelerator and this branch; the 500 ms guard in
				// toggleFullscreen drops the second toggle.
				if (e.getID() != KeyEvent.KEY_RELEASED)
					return false;
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					// take this as an fullscreen escape
					if (fullScreen) {
						toggleFullscreen();
					}
				} else if (e.getKeyCode() == KeyEvent.VK_F && ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK)) {
					// toggle fullscreen
					toggleFullscreen();
				} else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					// Delete removes the selected traces only when this frame has focus, so Delete
					// typed in a dialog does not remove traces.
					if(gui.isFocused()){
						gui.deleteSelectedTraces();
					}
				}
				// Always returns false, so every key event is still delivered to its component
				// after this handler has looked at it.
				return false;
			}
		});
	}
	
	/**
	 * Gets called when the gui shall be closed.
	 */
	public void closeApplication() {
		// The GUI configuration is saved, a disconnect is queued, the connection is closed and the
		// frame location is saved. The first exception skips the remaining steps and is logged.
		try {
			// save the GUI configuration
			ConfigManager.saveGUIConfiguration();
			// disconnect from device
			ThreadManager.addMeasRequest(eMeasRequest.DISCONNECT);
			ConnectionHandler.close();
			ConfigManager.saveFrameLocation(gui);
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			// The finally makes the JVM exit in every case, including when saving or disconnecting
			// failed.
			System.exit(0);
		}
	}
	
	/**
	 * Switches between fullscreen and non-fullscreen.
	 */
	private void toggleFullscreen() {
		// Calls within 500 ms of the previous toggle return at once, so one key release plus its
		// accelerator switch the mode only once.
		if(System.currentTimeMillis() - this.lastTime < 500){
			// ignore repeated toggles
			return;
		}
		this.lastTime = System.currentTimeMillis() + 50000;
		if(this.fullScreen){
			// toggle to non-fullscreen
			this.setVisible(false);
			// Swing refuses to change decoration on a displayable frame, so the frame is disposed
			// before setUndecorated and then shown again.
			this.dispose();
			this.setUndecorated(false);
			this.setVisible(true);
			this.setExtendedState( JFrame.NORMAL );        
			// Restores the bounds saved on entering fullscreen. Before the first switch into
			// fullscreen they are all zero.
			this.setSize(this.rememberedLocation[2], this.rememberedLocation[3]);
			this.setLocation(this.rememberedLocation[0], this.rememberedLocation[1]);
			this.fullScreen = false;
		} else {
			// toggle to fullscreen
			this.rememberedLocation[0] = this.getLocation().x;
			this.rememberedLocation[1] = this.getLocation().y;
			this.rememberedLocation[2] = this.getSize().width;
			this.rememberedLocation[3] = this.getSize().height;
			this.setVisible(false);
			this.dispose();
			this.setUndecorated(true);
			this.setVisible(true);
			// Undecorated and maximized in both directions gives the fullscreen look. The
			// fullScreen flag flips only after the switch completes.
			this.setExtendedState(JFrame.MAXIMIZED_BOTH);
			this.fullScreen = true;
		}
		this.lastTime = System.currentTimeMillis();
	}

	protected void deleteSelectedTraces() {
		// Acts on the selected tab's plot panel, so traces on tabs that are not selected are never
		// removed.
		this.getSelectedTab().getPlotPanel().deleteSelected();
	}

	/**
	 * Creates and returns the Menu Bar.
	 * @return
	 */
	public final JMenuBar getAPMenuBar() {
		// Built once. Later calls return the same bar, so the items and the single listener are
		// created only once.
		if (menuBar == null) {
			menuBar = new JMenuBar();
			
			/* #################### FILE ##################### */
			
			JMenu fileMenu = new JMenu(Lang.get(Str.MENU_FILE));

			JMenu settingsMenu = new JMenu(Lang.get(Str.MENU_FILE_SETTINGS));
			JMenuItem settingsSaveItem = new JMenuItem(Lang.get(Str.MENU_FILE_SETTINGS_SAVE));
			JMenuItem settingsLoadItem = new JMenuItem(Lang.get(Str.MENU_FILE_SETTINGS_LOAD));
			JMenuItem settingsResetItem = new JMenuItem(Lang.get(Str.MENU_FILE_SETTINGS_RESET));
			JMenu languageMenu = new JMenu(Lang.get(Str.MENU_FILE_SETTINGS_LANGUAGE));
			JMenuItem languageEnItem = new JMenuItem(Lang.get(Str.MENU_FILE_SETTINGS_LANGUAGE_EN));
			JMenuItem languageRuItem = new JMenuItem(Lang.get(Str.MENU_FILE_SETTINGS_LANGUAGE_RU));

			JMenuItem exitItem = new JMenuItem(Lang.get(Str.MENU_FILE_EXIT));
			// Alt+F4 is bound explicitly, and it runs closeApplication like the window close
			// button.
			exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_DOWN_MASK));
			
			/* #################### DEVICE ##################### */
			
			JMenu deviceMenu = new JMenu(Lang.get(Str.MENU_DEVICE));
			
			JMenuItem connectItem = new JMenuItem(Lang.get(Str.MENU_DEVICE_CONNECT));
			connectItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_DOWN_MASK));
			JMenuItem disconnectItem = new JMenuItem(Lang.get(Str.MENU_DEVICE_DISCONNECT));
			JMenuItem deviceNetworkItem = new JMenuItem(Lang.get(Str.MENU_DEVICE_NETWORK));
			JMenuItem deviceDownloadCalItem = new JMenuItem(Lang.get(Str.MENU_DEVICE_CALDOWN));
			deviceUploadCalItem = new JMenuItem(Lang.get(Str.MENU_DEVICE_CALUP));
			deviceUpdateItem = new JMenuItem(Lang.get(Str.MENU_DEVICE_FWUP));
			JMenuItem deviceUploadLicenseItem = new JMenuItem(Lang.get(Str.MENU_DEVICE_LICENSEUP));
			JMenuItem deviceClearItem = new JMenuItem(Lang.get(Str.MENU_DEVICE_CLEAR));
			JMenuItem deviceInfoItem = new JMenuItem(Lang.get(Str.MENU_DEVICE_INFO));
			deviceInfoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_DOWN_MASK));
			JMenuItem deviceSelfTestItem = new JMenuItem(Lang.get(Str.MENU_DEVICE_SELFTEST));

			// Each time the Device menu opens, item 3 is enabled or greyed. Items count from 0
			// with the separator included (connect 0, disconnect 1, separator 2, network 3), so
			// this is the network item. It is disabled while a measurement other than the periodic
			// frequency search is running. Reordering the menu changes which item is affected.
			deviceMenu.addMenuListener(new MenuListener() {
				@Override
				public void menuSelected(MenuEvent arg0) {
					if (ThreadManager.isMeasurementRunning()
							&& ThreadManager.getCurrentMeasurement()!= eMeasRequest.START_PERIODIC_FREQSEARCH) {
						deviceMenu.getItem(3).setEnabled(false);
						deviceMenu.getItem(3).setForeground(Color.GRAY);
					} else {
						deviceMenu.getItem(3).setEnabled(true);
						deviceMenu.getItem(3).setForeground(Color.BLACK);
					}
				}
				@Override
				public void menuDeselected(MenuEvent arg0) {
				}
				@Override
				public void menuCanceled(MenuEvent arg0) {
				}
			});
			
			/* #################### PLOT ##################### */
			
			JMenu plotMenu= new JMenu(Lang.get(Str.MENU_PLOT));
			
			JMenuItem exportToPDFItem = new JMenuItem(Lang.get(Str.MENU_PLOT_PDF));
			JMenuItem exportToXMLItem = new JMenuItem(Lang.get(Str.MENU_PLOT_EXPORT_DATA));
			// Ctrl+S exports plot data and Ctrl+Shift+S exports the image; the two differ only in
			// the Shift modifier.
			exportToXMLItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK));
			JMenuItem exportToChartItem = new JMenuItem(Lang.get(Str.MENU_PLOT_EXPORT_IMAGE));
			exportToChartItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
			JMenuItem exportSpurItem = new JMenuItem(Lang.get(Str.MENU_PLOT_EXPORT_SPUR));
			
			JMenuItem openXMLItem = new JMenuItem(Lang.get(Str.MENU_PLOT_IMPORT_DATA));
			openXMLItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK));
			
			JMenuItem printPlotItem = new JMenuItem(Lang.get(Str.MENU_PLOT_PRINT));
			printPlotItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK));
			JMenuItem setSpecLineItem = new JMenuItem(Lang.get(Str.MENU_PLOT_SPECSET));
			JMenuItem clearSpecLineItem = new JMenuItem(Lang.get(Str.MENU_PLOT_SPECDEL));
			
			JMenuItem plotSettingsItem = new JMenuItem(Lang.get(Str.MENU_PLOT_SETTINGS));
			plotSettingsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK));
	
			/* #################### VIEW ##################### */
			JMenu viewMenu = new JMenu(Lang.get(Str.MENU_VIEW));
			JMenuItem viewFullscreenItem = new JMenuItem(Lang.get(Str.MENU_VIEW_FULLSCREEN));
			// Ctrl+F is bound here and also caught by the key dispatcher in startGui.
			// toggleFullscreen's 500 ms guard keeps the two from cancelling each other.
			viewFullscreenItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK));

			/* #################### HELP ##################### */

			JMenu helpMenu = new JMenu(Lang.get(Str.MENU_HELP));
			JMenuItem debugModeItem = new JMenuItem(Lang.get(Str.MENU_HELP_SERVICE));
			debugModeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
			JCheckBoxMenuItem loggingItem = new JCheckBoxMenuItem(Lang.get(Str.MENU_HELP_LOGGING));
			JMenuItem supportItem = new JMenuItem(Lang.get(Str.MENU_HELP_SUPPORT));
			// These come from the lazy getters, so setGuiUpdateMenuItemVersion and later callers
			// change the same instances shown in the Help menu.
			JMenuItem updateGUIItem = getGuiUpdateMenuItem();
			JMenuItem updateFWItem = getFWUpdateMenuItem();
			JMenuItem helpAboutItem = new JMenuItem(Lang.get(Str.MENU_HELP_ABOUT));
			helpAboutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));

			/* #################### DEBUG ##################### */
			
			getDebugMenu();
			// Debug menu labels are fixed English strings, not Lang lookups, so a language change
			// does not translate them.
			JMenuItem amCalibrationItem = new JMenuItem("AM & Loop Calibration");
			JMenuItem powerCalibrationItem = new JMenuItem("Power Calibration");
			JMenuItem serialNoItem = new JMenuItem("Set Serial Number");
			JMenuItem deactivateDebugItem = new JMenuItem("Switch to Customer Mode");
			JMenuItem plotFromCSVMenuItem = new JMenuItem("Load CSV data into plot");
			JMenuItem createLanguageFileItem = new JMenuItem("Create Language File with current Language");
			JMenuItem gUIResponsivenessTestMenuItem = new JMenuItem("GUI Responsiveness Test");
			JMenuItem gUIResponsivenessSimpleTestMenuItem = new JMenuItem("GUI Responsiveness Simple Test");
			JMenuItem adcViewerItem = new JMenuItem("Start ADC Viewer");
			JCheckBoxMenuItem alternativeATEItem = new JCheckBoxMenuItem("Enable ATE Measurement Mode.");
			JCheckBoxMenuItem noPlotVisibilityLimit = new JCheckBoxMenuItem("No Plot Visibility Limit");
			JMenu selectCalMenu = new JMenu("Select Calibration");
			JCheckBoxMenuItem selectCalAutoItem = new JCheckBoxMenuItem("choose automatically");
			JCheckBoxMenuItem selectCal1GItem = new JCheckBoxMenuItem("always use 1 GHz calibration table");
			JCheckBoxMenuItem selectCal3GItem = new JCheckBoxMenuItem("always use 3 GHz calibration table");

			// The three calibration checkboxes start in the state matching the current
			// CalibManager mode, so exactly one of them is checked.
			selectCalAutoItem.setSelected(CalibrationMode.AUTO.equals(CalibManager.useCalibrationMode));
			selectCal1GItem.setSelected(CalibrationMode.ALWAYS_1G.equals(CalibManager.useCalibrationMode));
			selectCal3GItem.setSelected(CalibrationMode.ALWAYS_3G.equals(CalibManager.useCalibrationMode));

			ActionListener calibrateAction = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// One listener serves all items and tells them apart by reference, in an
					// if-else chain. A new menu item needs both a branch here and an
					// addActionListener call below.
					JMenuItem currentObject = (JMenuItem) e.getSource();
					/* #################### GLOBAL ##################### */
					if (currentObject.equals(exitItem)) {
						closeApplication();
					} else if (currentObject == helpAboutItem) {
						APDialogFactory.showAboutDialog(gui);
					} else if (currentObject == supportItem) {
						APDialogFactory.showSupportDialog(gui);
					} else if (currentObject == updateGUIItem) {
						performOnlineGuiUpdate();
					} else if (currentObject == updateFWItem) {
						APVersionControl.performOnlineFirmwareUpdate();
					} else if(currentObject == connectItem){
						// Connect and disconnect both queue the request and untick the selected
						// tab's continuous-measurement box. The config is then set from that box,
						// so continuous measurement is off in both places.
						ThreadManager.addMeasRequest(eMeasRequest.CONNECT);
						// disable continuous measurement. will be set after
						// connecting
						gui.getSelectedTab().getContinuousMeasurementCheckBox().setSelected(false);
						ConfigManager.getConfig().setContMeas(gui.getSelectedTab().getContinuousMeasurementCheckBox().isSelected());
					} else if(currentObject == disconnectItem){
						ThreadManager.addMeasRequest(eMeasRequest.DISCONNECT);
						// disable continuous measurement. will be set after connecting
						gui.getSelectedTab().getContinuousMeasurementCheckBox().setSelected(false);
						ConfigManager.getConfig().setContMeas(gui.getSelectedTab().getContinuousMeasurementCheckBox().isSelected());
					} else if (currentObject == deviceInfoItem) {
						showDeviceInfo();
					} else if (currentObject == deviceSelfTestItem) {
						performSelfTest();
					} else if (currentObject == deviceClearItem) {
						clearDevice();
					} else if(currentObject == deviceNetworkItem){
						userConfigIP();
					} else if(currentObject == deviceUpdateItem){
						userUploadFirmware();
					} else if(currentObject == deviceUploadCalItem){
						userUploadCalibrationFile();
					} else if(currentObject == deviceUploadLicenseItem){
						userUploadLicenseFile();
					/* #################### FILE #################### */
					} else if (currentObject == settingsLoadItem){
						userLoadSettings();
					} else if (currentObject == settingsSaveItem){
						userSaveSettings();
					} else if (currentObject == settingsResetItem){
						userResetSettings();
					} else if (currentObject == languageEnItem) {
						Lang.setLanguage(Language.ENGLISH);
					} else if (currentObject == languageRuItem) {
						Lang.setLanguage(Language.RUSSIAN);
					/* #################### VIEW #################### */
					} else if (currentObject == viewFullscreenItem){
						toggleFullscreen();
					/* #################### DEBUG #################### */
					} else if (currentObject == amCalibrationItem) {
						userCalibrateSingle();
					} else if (currentObject == gUIResponsivenessTestMenuItem) {
						startGUIResponsivenessTest();
					} else if(currentObject == gUIResponsivenessSimpleTestMenuItem){
						startGUIResponsivenessSimpleTest();
					} else if (currentObject == powerCalibrationItem) {
						userCalibratePower();
					} else if (currentObject == deviceDownloadCalItem) {
						userSaveCalibration();
					} else if (currentObject == serialNoItem) {
						userConfigSN();
					} else if (currentObject == debugModeItem
							&& !APVersionControl.debugVersion) {
						// The service item opens the activation dialog only when the build is not
						// already a debug build; otherwise the click matches no branch and does
						// nothing.
						userActivateDebugMode();
					} else if (currentObject == loggingItem) {
						// The checkbox state decides whether the log writes to file, and
						// Log.startCrypto is called on every toggle, in either direction.
						Log.FILE_OUTPUT = loggingItem.isSelected();
						Log.startCrypto();
					} else if (currentObject == deactivateDebugItem) {
						APVersionControl.setDebugVersion(false, true);
					} else if (currentObject == plotFromCSVMenuItem) {
						userLoadPlotFromCSV();
					} else if (currentObject == createLanguageFileItem) {
						Lang.createLanguageFile();
					} else if (currentObject == adcViewerItem) {
						startADCViewer();
					} else if (currentObject == alternativeATEItem) {
						// Debug checkboxes copy their new selected state straight into static
						// flags, so the flags follow the checkbox after each click.
						ConfigManager.useATEMode = alternativeATEItem.isSelected();
					} else if (currentObject == noPlotVisibilityLimit){
						DebugManager.isAllowInfinitePlots = (noPlotVisibilityLimit.isSelected());
					/* #################### PLOT #################### */
					} else if (currentObject == exportToXMLItem) {
						userSavePlot();
					} else if (currentObject == exportToChartItem) {
						userSavePlotImage();
					} else if (currentObject == exportToPDFItem) {
						userSaveReport();
					} else if (currentObject == openXMLItem) {
						userLoadPlot();
					} else if (currentObject == printPlotItem) {
						userPrintPlot();
					} else if (currentObject == exportSpurItem) {
						saveSpurToCSV();
					} else if (currentObject == setSpecLineItem) {
						userSetSpecLine();
					} else if (currentObject == clearSpecLineItem) {
						userClearSpecLine();
					} else if (currentObject == plotSettingsItem) {
						userPlotConfig();
					/* #################### DEBUG OBJECTS #################### */
					} else if (currentObject == selectCalAutoItem) {
						// After the mode is set, all three checkboxes are synced from it, so
						// exactly one stays checked. Clicking the already checked Auto item
						// unticks it in Swing, then the sync ticks it again.
						CalibManager.useCalibrationMode = CalibrationMode.AUTO;
						selectCalAutoItem.setSelected(CalibrationMode.AUTO.equals(CalibManager.useCalibrationMode));
						selectCal1GItem.setSelected(CalibrationMode.ALWAYS_1G.equals(CalibManager.useCalibrationMode));
						selectCal3GItem.setSelected(CalibrationMode.ALWAYS_3G.equals(CalibManager.useCalibrationMode));
					} else if (currentObject == selectCal1GItem) {
						CalibManager.useCalibrationMode = CalibrationMode.ALWAYS_1G;
						selectCalAutoItem.setSelected(CalibrationMode.AUTO.equals(CalibManager.useCalibrationMode));
						selectCal1GItem.setSelected(CalibrationMode.ALWAYS_1G.equals(CalibManager.useCalibrationMode));
						selectCal3GItem.setSelected(CalibrationMode.ALWAYS_3G.equals(CalibManager.useCalibrationMode));
					} else if (currentObject == selectCal3GItem) {
						CalibManager.useCalibrationMode = CalibrationMode.ALWAYS_3G;
						selectCalAutoItem.setSelected(CalibrationMode.AUTO.equals(CalibManager.useCalibrationMode));
						selectCal1GItem.setSelected(CalibrationMode.ALWAYS_1G.equals(CalibManager.useCalibrationMode));
						selectCal3GItem.setSelected(CalibrationMode.ALWAYS_3G.equals(CalibManager.useCalibrationMode));
					}
				}
			};
			
			// settingsMenu is a JMenu, which is also a JMenuItem, so it can be registered here; no
			// branch in the listener matches it.
			settingsMenu.addActionListener(calibrateAction);
			settingsSaveItem.addActionListener(calibrateAction);
			settingsLoadItem.addActionListener(calibrateAction);
			settingsResetItem.addActionListener(calibrateAction);
			languageEnItem.addActionListener(calibrateAction);
			languageRuItem.addActionListener(calibrateAction);
			exitItem.addActionListener(calibrateAction);
			
			connectItem.addActionListener(calibrateAction);
			disconnectItem.addActionListener(calibrateAction);
			deviceInfoItem.addActionListener(calibrateAction);
			deviceClearItem.addActionListener(calibrateAction);
			deviceNetworkItem.addActionListener(calibrateAction);
			deviceUploadCalItem.addActionListener(calibrateAction);
			deviceUpdateItem.addActionListener(calibrateAction);
			deviceUploadLicenseItem.addActionListener(calibrateAction);
			deviceSelfTestItem.addActionListener(calibrateAction);
			
			exportToXMLItem.addActionListener(calibrateAction);
			exportToChartItem.addActionListener(calibrateAction);
			exportToPDFItem.addActionListener(calibrateAction);
			exportSpurItem.addActionListener(calibrateAction);
			openXMLItem.addActionListener(calibrateAction);
			printPlotItem.addActionListener(calibrateAction);
			setSpecLineItem.addActionListener(calibrateAction);
			clearSpecLineItem.addActionListener(calibrateAction);
			plotSettingsItem.addActionListener(calibrateAction);
			
			viewFullscreenItem.addActionListener(calibrateAction);
			
			debugModeItem.addActionListener(calibrateAction);
			loggingItem.addActionListener(calibrateAction);
			helpAboutItem.addActionListener(calibrateAction);
			supportItem.addActionListener(calibrateAction);
			updateFWItem.addActionListener(calibrateAction);
			updateGUIItem.addActionListener(calibrateAction);
			
			amCalibrationItem.addActionListener(calibrateAction);
			gUIResponsivenessTestMenuItem.addActionListener(calibrateAction);
			gUIResponsivenessSimpleTestMenuItem.addActionListener(calibrateAction);
			powerCalibrationItem.addActionListener(calibrateAction);
			deviceDownloadCalItem.addActionListener(calibrateAction);
			serialNoItem.addActionListener(calibrateAction);
			deactivateDebugItem.addActionListener(calibrateAction);
			plotFromCSVMenuItem.addActionListener(calibrateAction);
			createLanguageFileItem.addActionListener(calibrateAction);
			adcViewerItem.addActionListener(calibrateAction);
			alternativeATEItem.addActionListener(calibrateAction);
			noPlotVisibilityLimit.addActionListener(calibrateAction);
			selectCalAutoItem.addActionListener(calibrateAction);
			selectCal1GItem.addActionListener(calibrateAction);
			selectCal3GItem.addActionListener(calibrateAction);


			fileMenu.add(settingsMenu);
				settingsMenu.add(settingsSaveItem);
				settingsMenu.add(settingsLoadItem);
				settingsMenu.add(settingsResetItem);
				settingsMenu.add(languageMenu);
					languageMenu.add(languageEnItem);
					// The Russian item is added for every brand except the one named here, while
					// its listener is registered either way.
					if(OEMManager.getBrand()!= Brand.BNC){
						languageMenu.add(languageRuItem);
					}
			fileMenu.add(new JSeparator());
			fileMenu.add(exitItem);
			menuBar.add(fileMenu);
			fileMenu.setBorder(BorderFactory.createEmptyBorder(4, 15, 4, 15));

			deviceMenu.add(connectItem);
			deviceMenu.add(disconnectItem);
			deviceMenu.add(new JSeparator());
			deviceMenu.add(deviceNetworkItem);
			deviceMenu.add(deviceDownloadCalItem);
			deviceMenu.add(deviceUploadCalItem);
			deviceMenu.add(deviceUpdateItem);
			deviceMenu.add(deviceUploadLicenseItem);
			deviceMenu.add(deviceSelfTestItem);
			deviceMenu.add(new JSeparator());
			deviceMenu.add(deviceClearItem);
			deviceMenu.add(deviceInfoItem);
			menuBar.add(deviceMenu);
			deviceMenu.setBorder(BorderFactory.createEmptyBorder(4, 15, 4, 15));
			
			plotMenu.add(openXMLItem);
			plotMenu.add(exportToXMLItem);
			plotMenu.add(exportToChartItem);
			plotMenu.add(exportSpurItem);
			plotMenu.add(exportToPDFItem);
			plotMenu.add(printPlotItem);
			plotMenu.add(new JSeparator());
			plotMenu.add(setSpecLineItem);
			plotMenu.add(clearSpecLineItem);
			plotMenu.add(new JSeparator());
			plotMenu.add(plotSettingsItem);
			menuBar.add(plotMenu);
			plotMenu.setBorder(BorderFactory.createEmptyBorder(4, 15, 4, 15));
			
			viewMenu.add(viewFullscreenItem);
			menuBar.add(viewMenu);
			viewMenu.setBorder(BorderFactory.createEmptyBorder(4, 15, 4, 15));
			
			helpMenu.add(debugModeItem);
			helpMenu.add(loggingItem);
		// The support item is added only for the brand checked here. Its listener is registered
		// for all brands.
		if(OEMManager.getBrand() == Brand.DORRITO){
			helpMenu.add(supportItem);
		}
			helpMenu.add(updateGUIItem);
			// Visibility of the two update items is decided once, when the bar is built, from
			// AutoUpdate's online check; it is not rechecked on later menu opens.
			updateGUIItem.setVisible(AutoUpdate.isNewerCompSWVersionOnline());
			helpMenu.add(updateFWItem);
			updateFWItem.setVisible(AutoUpdate.isNewerFWVersionOnline());
			helpMenu.add(helpAboutItem);
			menuBar.add(helpMenu);
			helpMenu.setBorder(BorderFactory.createEmptyBorder(4, 15, 4, 15));

			// Debug menu
			getDebugMenu().setVisible(APVersionControl.debugVersion);
			// The debug menu is added to the bar in every build but shown only when the build is a
			// debug build. Changing that visibility is the only thing needed to reveal it.
			getDebugMenu().add(amCalibrationItem);
			getDebugMenu().add(powerCalibrationItem);
			getDebugMenu().add(new JSeparator());
			getDebugMenu().add(serialNoItem);
			getDebugMenu().add(adcViewerItem);
			getDebugMenu().add(new JSeparator());
			getDebugMenu().add(alternativeATEItem);
			getDebugMenu().add(noPlotVisibilityLimit);
			getDebugMenu().add(selectCalMenu);
			selectCalMenu.add(selectCalAutoItem);
			selectCalMenu.add(selectCal1GItem);
			selectCalMenu.add(selectCal3GItem);
			getDebugMenu().add(new JSeparator());
			getDebugMenu().add(plotFromCSVMenuItem);
			getDebugMenu().add(new JSeparator());
			getDebugMenu().add(createLanguageFileItem);
			getDebugMenu().add(new JSeparator());
			getDebugMenu().add(deactivateDebugItem);
			getDebugMenu().add(new JSeparator());
			getDebugMenu().add(gUIResponsivenessTestMenuItem);
			getDebugMenu().add(gUIResponsivenessSimpleTestMenuItem);
			menuBar.add(getDebugMenu());
			getDebugMenu().setBorder(BorderFactory.createEmptyBorder(4, 15, 4,15));

			JButton button = new GradientButton(Lang.get(Str.MENU_UPDATEAVAILABLE));
			button.setFocusable(false);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					performOnlineGuiUpdate();
				}
			});

			// Runs after every menu and item has been added, since setMenuBorders only reaches
			// components already in the tree.
			setMenuBorders(menuBar, 5);
		}
		return menuBar;
	}
	
	/**
	 * Lazily creates the item, so the menu bar and later callers share one instance.
	 */
	public JMenuItem getGuiUpdateMenuItem() {
		if(guiUpdateMenuItem == null){
			guiUpdateMenuItem = new JMenuItem(Lang.get(Str.MENU_HELP_UPDATE_GUI));
		}
		return guiUpdateMenuItem;
	}
	
	/**
	 * Requires the item to exist. The field is null until getGuiUpdateMenuItem or getAPMenuBar has
	 * run. Example: version 2.0.3 gives the label text followed by " (2.0.3)".
	 */
	public void setGuiUpdateMenuItemVersion(String version){
		guiUpdateMenuItem.setText(String.format("%s (%s)", Lang.get(Str.MENU_HELP_UPDATE_GUI), version));
	}

	/**
	 * Same lazy pattern as the GUI update item, giving the Help menu and other callers one shared
	 * instance.
	 */
	public JMenuItem getFWUpdateMenuItem() {
		if(fwUpdateMenuItem == null){
			fwUpdateMenuItem = new JMenuItem(Lang.get(Str.MENU_HELP_UPDATE_FW));
		}
		return fwUpdateMenuItem;
	}

	/**
	 * Updates the default margins/padding size of menus
	 * 
	 * @param c
	 * @param margin
	 */
	private void setMenuBorders(Component c, int margin) {
		// Recurses from the menu bar through each menu's components. Separators are neither
		// JMenuItem nor JMenu, so they are skipped.
		if (c == null) {
			return;
		}
		if (c instanceof JMenuBar) {
			for (int i = 0; i < ((JMenuBar) c).getMenuCount(); i++) {
				// Top-level menus always get margin 5 here, whatever margin the bar was passed.
				setMenuBorders(((JMenuBar) c).getMenu(i), 5);
			}
		}
		// A JMenu is also a JMenuItem, so it gets the margin itself and then the block below
		// recurses into its children.
		if (c instanceof JMenuItem) {
			((JMenuItem) c).setMargin(new Insets(margin, 0, margin, 0));
		}
		if (c instanceof JMenu) {
			for (int i = 0; i < ((JMenu) c).getMenuComponentCount(); i++) {
				setMenuBorders(((JMenu) c).getMenuComponent(i), margin);
			}
		}
	}

	/**
	 * asks the user to select a TEXT CSV File and loads this data into the
	 * plot
	 */
	protected void userLoadPlotFromCSV() {
		// A cancelled file choice returns null and nothing is loaded. Otherwise the data goes into
		// the selected tab only.
		File csvFile = FileManager.userOpenFile();
		if (csvFile == null) {
			return;
		}
		getSelectedTab().loadPlotFromCSV(csvFile);
	}

	protected void startADCViewer() {
		try {
			// The path is relative, so it resolves against the process working directory. An
			// IOException from starting it is caught and nothing is reported.
			Runtime.getRuntime().exec("resources/tools/ADCViewer.exe");
		} catch (IOException e) {
		}
	}

	protected void startGUIResponsivenessTest() {
		new GUIResponsivenessTestDialog(this);
	}

	protected void startGUIResponsivenessSimpleTest() {
		new GUIResponsivenessTestSimpleDialog(this);
	}
	
	/**
	 * Calibrate source and A&M Analyzer for one frequency.
	 */
	protected void userCalibrateSingle() {
		try{
			// Periodic measurements stay blocked for exactly as long as showDialog runs, and the
			// finally lowers the flag even if the dialog throws.
			ThreadManager.periodicMeasurementsBlocked = true;
			SingleValueCalibrationDialog dialog =  new SingleValueCalibrationDialog(this);
			dialog.showDialog();
		} finally {
			ThreadManager.periodicMeasurementsBlocked = false;
		}
	}

	/**
	 * Show source and A&M Analyzer calibration dialog.
	 */
	protected void userCalibratePower() {
		try{
			ThreadManager.periodicMeasurementsBlocked = true;
			PowerCalibrationDialog dialog =  new PowerCalibrationDialog(this);
			dialog.showDialog();
		} finally {
			ThreadManager.periodicMeasurementsBlocked = false;
		}
	}

	/**
	 * Show dialog to activate debug mode.
	 */
	protected void userActivateDebugMode() {
		// No measurement blocking here, unlike the calibration dialogs.
		ActivateDebugDialog dialog = new ActivateDebugDialog(this);
		dialog.showDialog();
	}

	protected void userLoadSettings() {
		// The config is loaded and the GUI refreshed only when the user picked a path. A cancel
		// leaves the running configuration untouched.
		boolean success = ConfigHandler.setConfigPathByUser();
		if(success){
			ConfigHandler.loadCompleteConfig(ConfigManager.getConfig());
			ConfigManager.refreshGui(GuiUpdate.ALL);
		}
	}

	/**
	 * Asks the user for a configuration path and saves the current configuration there.
	 */
	protected void userSaveSettings() {
		boolean success = ConfigHandler.setConfigPathByUser();
		if(success){
			// GUI values are copied into the config before saving, so the file holds what the
			// controls show rather than the last stored config.
			ConfigManager.refreshConfig(GuiUpdate.ALL);
			ConfigHandler.saveCompleteConfig(ConfigManager.getConfig());
			final String oldMessage = status2Label.getText();
			// The saved path is shown in status2Label, and the previous message is kept so it can
			// be put back.
			setStatus("> Config saved to " + ConfigHandler.getConfigPath());
			// Swing timers repeat by default, so the callback stops its own timer after the first
			// firing. That makes it a single restore 3 s later, through ConfigManager.setStatus.
			new Timer(3000, e -> {
				ConfigManager.setStatus(oldMessage);
				((Timer) e.getSource()).stop();
			}).start();
		}
	}
	protected void userResetSettings() {
		// the defaults go to the current settings file and from there into the running configuration
		ConfigHandler.saveCompleteConfig(new Config());
		ConfigHandler.loadCompleteConfig(ConfigManager.getConfig());
		ConfigManager.refreshGui(GuiUpdate.ALL);
	}

	private boolean userPrintPlot() {
		
		// The chart panel is picked by measurement type and cast to the matching tab class. A type
		// without a case leaves pcp null, and nothing is printed.
		MeasurementType meas = getSelectedMeasurementType();
		PrintingChartPanel pcp = null;
		switch(meas){
			case APN_MEASUREMENT:				pcp = ((AdditivePhNTab)getSelectedTab()).getPrintingChartPanel(); break;
			case PN_MEASUREMENT:				pcp = ((PhNTab)getSelectedTab()).getPrintingChartPanel(); break;
			case TIME_STABILITY_MEASUREMENT:			pcp = ((TimeStabilityTab)getSelectedTab()).getPrintingChartPanel(); break;
			case FN_ATE_MEASUREMENT:			pcp = ((FNATETab)getSelectedTab()).getPrintingChartPanel(); break;
			case AN_ATE_MEASUREMENT:			pcp = ((ANATETab)getSelectedTab()).getPrintingChartPanel(); break;
			case BB_MEASUREMENT:				pcp = ((FFTAnalyzerTab)getSelectedTab()).getPrintingChartPanel(); break;
			case TRANSIENT_ANALYSIS_MEASUREMENT:	pcp = ((TransientAnalyzerTab)getSelectedTab()).getPrintingChartPanel(); break;
			case VCO_ATE_CHARACTERIZATION_MEASUREMENT:	pcp = ((VCOCharacterizationTab)getSelectedTab()).getPrintingChartPanel(); break;
			case SPECTRUM_MONITORING_MEASUREMENT:	pcp = ((SpectrumMonitoringTab)getSelectedTab()).getPrintingChartPanel(); break;
			case SPECTRUM_MONITORING_MEASUREMENT_NEW:	pcp = ((SpecMonitoringTab2)getSelectedTab()).getPrintingChartPanel(); break;
			default: break;
		}
		
		if(pcp != null){
			// A blank title is replaced by the measurement type's print title only for the
			// printout. The original value, even null or empty, is put back afterwards.
			String oldTitle = pcp.getTitle();
			if(oldTitle == null || oldTitle.isEmpty()){
				pcp.setTitle(meas.getPrintTitle());
			}
			pcp.printOutChart();
			pcp.setTitle(oldTitle);
		}
		
		return false;
	}

	private void userSetSpecLine() {
		new SpecLineDialog(this);
	}

	private void userClearSpecLine() {
		// Clears the shared spec line list for all tabs, then lets ConfigManager redraw.
		ConfigManager.specLineList.clear();
		ConfigManager.refreshSpecLine();	
	}

	public void userPlotConfig() {
		getSelectedTab().getPlotPanel().userPlotConfigDialog();
	}

	private void userLoadPlot() {
		Tab currentTab = getSelectedTab();
		// The transient and time stability tabs have their own file loaders; every other tab loads
		// through its plot panel.
		if(currentTab instanceof TransientAnalyzerTab){
			((TransientAnalyzerTab)currentTab).userLoadPlotFromFile();
		} else if(currentTab instanceof TimeStabilityTab){
			((TimeStabilityTab)currentTab).userLoadPlotFromFile();
		} else {
			currentTab.getPlotPanel().userLoadPlotFromFile();
		}
	}

	private void userSavePlot() {
		this.getSelectedTab().userSavePlotToFile();
	}

	private void userSavePlotImage() {
		this.getSelectedTab().userSavePlotToImage();
	}

	private void userSaveReport() {
		// The selected measurement type is passed along, so the report is built for the tab that
		// is on screen.
		this.getSelectedTab().userSaveReport(this.getSelectedMeasurementType());
	}

	public void savePreviousPlots() {
		// Gathers the datasets of all tabs and writes them to the startup plot file, which
		// loadPreviousPlots later reads back through ImportManager.
		Dataset.DatasetList plots = getAllDatasets();
		ExportManager.savePlotToFile_xml(ConfigManager.getStartupPlotFileXML(), plots);
	}

	public DatasetList getAllDatasets() {
		DatasetList plots = null;
		List<PlotDataset2> phnPlots = null;
		List<PlotDataset2> bbPlots = null;
		List<PlotDataset2> anPlots = null;
		List<PlotDataset2> fnPlots = null;
		List<PlotDataset2> apnPlots = null;
		List<PlotDataset2> tranPlotPlots = null;
		List<TransientDataset> tranMngrPlots = null;
		List<VCODataset> vcoPlots = null;
		List<StabilityDataset> stabilityPlots = null;
		List<SpectrumDataset> specPlots = null;
		// Walks allTabs and picks lists by reference. Stability and transient data come from their
		// managers, and the transient tab also contributes its plot panel's plots. No branch fills
		// the spectrum or VCO lists, so those arguments are null.
		for(int i = 0; i < getTabCount(); i++){
			if(allTabs[i] == phnTab){
				phnPlots = this.phnTab.getPlotPanel().getPlots();
			} else if(allTabs[i] == bbTab){
				bbPlots = this.bbTab.getPlotPanel().getPlots();
			} else if(allTabs[i] == anATETab){
				anPlots = this.anATETab.getPlotPanel().getPlots();
			} else if(allTabs[i] == fnATETab){
				fnPlots = this.fnATETab.getPlotPanel().getPlots();
			} else if(allTabs[i] == apnTab){
				apnPlots = this.apnTab.getPlotPanel().getPlots();
			} else if(allTabs[i] == stabilityTab){
				stabilityPlots = StabilityManager.getStabilityDatasetList();
			} else if(allTabs[i] == transientTab){
				tranMngrPlots = TransientManager.getTransientDatasetList();
				tranPlotPlots = this.transientTab.getPlotPanel().getPlots();
			}
		}
		// The argument order must match the DatasetList constructor.
		plots = new DatasetList(phnPlots, bbPlots, anPlots, fnPlots, apnPlots, tranPlotPlots, tranMngrPlots, specPlots, stabilityPlots, vcoPlots);
		return plots;
	}

	public int getTabCount() {
		// Counts every built tab, 10 here, including tabs that refreshGui left out of the pane.
		return allTabs.length;
	}

	public void loadPreviousPlots() {
		ImportManager.loadAutosavedPlots();
	}

	public void loadWindowPositions() {
		for(int i = 0; i < this.getTabCount(); i++){
			if(allTabs[i] != null){
				// Tab i reads the startup plot file with index i, so the index ties each tab to
				// its stored window layout through allTabs' order.
				allTabs[i].getPlotPanel().loadWindowPositions(ConfigManager.getStartupPlotFileXML(i));
			}
		}
	}

	public void setStartMeasurement(boolean running){
		getSelectedTab().setStartMeasurement(running);
	}

	public void printRawStatus(String statusMessage) {
		getSelectedTab().printRawMessage(statusMessage);	
	}

	public void printStatus(eStat status, Board board, double... args) {
		// The current device's address is passed as the device name; the device must exist.
		printMessage(status, board, ConnectionHandler.getCurrentDevice().getAddressAsString(), args);
	}

	public void printMessage(eStat status, Board board, String deviceName, double... args) {
		getSelectedTab().printMessage(status, board, deviceName, args);
	}
	
	private void showDeviceInfo(){
		DeviceInfoDialog dialog = new DeviceInfoDialog(this);
		dialog.setDevice(ConnectionHandler.getCurrentDevice());
		dialog.showDialog();
	}
	
	private void performSelfTest() {
		new DeviceSelfTestDialog(this, 1000, 30000);
	}

	public void clearDevice() {
		if(!ConnectionHandler.isConnected()){
			// not connected
			return;
		}
		// Sends the clear command, then the QRY_OPC query, then waits one second before the 2 s
		// notice. When not connected it returns without sending or showing anything.
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_CLEARUSERDATA);
		ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_OPC);
		ThreadManager.sleepMs(1000);
		
		APDialogFactory.showShortInformation(2000, "User data cleared from device.");
	}
	
	public void userConfigIP() {
		try{
			// Periodic measurements are blocked, all measurements stopped and the code waits for
			// them to end before the network dialog opens. The flag is lowered again in the
			// finally.
			ThreadManager.periodicMeasurementsBlocked = true;
			ThreadManager.stopAllMeasurements();
			ThreadManager.waitForMeasurementToStop();
			new NetworkConfigDialog(this).showDialog();
		} finally {
			ThreadManager.periodicMeasurementsBlocked = false;
		}
	}

	public void userConfigSN(){
		try{
			ThreadManager.periodicMeasurementsBlocked = true;
			if(!ConnectionHandler.isConnected()){
				// not connected
				return;
			}
			// The early return above still runs the finally, so periodicMeasurementsBlocked is
			// lowered on that path too.
			String oldSN = ConnectionHandler.getCurrentDevice().getSerial();
			SetSerialNumberDialog dialog = new SetSerialNumberDialog(this);
			dialog.setInitialValues(oldSN);
			if(dialog.showSettingsDialog() == 1){
				String newSN = dialog.getNewSerial();
				// The set-serial command is sent twice, first with old and new serial, then with
				// the new serial twice. Example: old "A1", new "B2" sends "A1,B2" then "B2,B2".
				// Nothing is sent unless the dialog returns 1.
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_SET_SERIAL.addParameter(oldSN + "," + newSN));
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_SET_SERIAL.addParameter(newSN + "," + newSN));
			}
		} finally {
			ThreadManager.periodicMeasurementsBlocked = false;
		}
	}

	/**
	 * Shows the dialog for uploading new firmware to the device.
	 */
	private void userUploadFirmware() {
		// The picker is restricted to the firmware archive extension; a cancel returns null and
		// stops here.
		File file = FileManager.userLoadFile("Select firmware to upload", "Upload", FileExtension.TAR_FIRMWARE);
		if(file == null){
			return;
		}
		uploadFirmware(file);
	}

	public void uploadFirmware(File selectedFile) {
		// All the work runs on a separate named thread, so the 200 ms polling and the upload do
		// not block the event dispatch thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// Initialize progressbar dialog
					final JProgressBar pb = new JProgressBar(0, 100);
					pb.setPreferredSize(new Dimension(300,20));
					pb.setStringPainted(true);
					pb.setValue(0);
					pb.setIndeterminate(true);
					pb.setString(Lang.get(Str.DIALOG_FW_UPLOAD_MSG1));
	
					JLabel textLabel = new JLabel(Lang.get(Str.DIALOG_FW_UPLOAD_STATUS1));
	
					JPanel panel = new JPanel();
					panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
							new EmptyBorder(10, 10, 10, 10)));
					panel.setLayout(new BorderLayout(10, 10));
					panel.add(textLabel, BorderLayout.WEST);
					panel.add(pb, BorderLayout.CENTER);
					JLabel remindLabel = new JLabel(Lang.get(Str.DIALOG_FW_UPLOAD_REMIND));
					remindLabel.setFont(remindLabel.getFont().deriveFont(18f).deriveFont(Font.BOLD));
					remindLabel.setForeground(new Color(1f, 0.5f, 0.5f));
					remindLabel.setHorizontalAlignment(SwingConstants.CENTER);
					panel.add(remindLabel, BorderLayout.NORTH);
	
					final JDialog dialog = new JDialog(gui, Lang.get(Str.DIALOG_FW_UPLOAD_TITLE1));
					dialog.getContentPane().add(panel);
					// The main frame is disabled while the undecorated progress dialog is shown,
					// and the dialog ignores the close button. Every failure path below re-enables
					// the frame.
					gui.setEnabled(false);
					dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
					dialog.setResizable(false);
					dialog.setUndecorated(true);
					dialog.pack();
					dialog.setLocationRelativeTo(gui);
					dialog.setVisible(true);
					
					// STOP is queued with priority, then the loop polls every 200 ms until no
					// measurement runs. An interrupt only prints its stack trace and the loop goes
					// on.
					ThreadManager.periodicMeasurementsBlocked = true;
					// signal measurement threads to stop
					ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
					
					while(ThreadManager.isMeasurementRunning()){
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					boolean abort = false;
					// Check compatibility
					if(!APVersionControl.isFirmwareCompatibleToCurrentDevice(selectedFile)){
						// An incompatible file can still be sent in a debug build once the user
						// answers Yes; the progress dialog is hidden while asking. Customer builds
						// always abort.
						if(APVersionControl.debugVersion){
							dialog.setVisible(false);
							String message = String.format(
									Lang.get(Str.DIALOG_FW_UPLOAD_INCOMPATIBEL),
									selectedFile.getName(),
									ConnectionHandler.getCurrentDevice().getHostName(), 
									APVersionControl.lastCompatibilityError);
							int selectedOption = JOptionPane.showConfirmDialog(
									gui, 
									message, 
									Lang.get(Str.DIALOG_FW_UPLOAD_INCOMPATIBEL_TITLE), 
									JOptionPane.YES_NO_OPTION);
							if(selectedOption!=JOptionPane.YES_OPTION) abort = true;
							dialog.setVisible(true);
						} else {
							abort = true;
						}
						if(abort) {
							dialog.dispose(); 
							gui.setEnabled(true);
						}
					}
					
					// Start firmware upload.
					if(abort || !ConnectionHandler.sendFirmware(selectedFile)){
						// Abort and a failed send both end here. The error text depends on the
						// connection type, and the thread returns without starting the countdown.
						dialog.dispose();
						gui.setEnabled(true);
						if(ConnectionHandler.getCurrentDevice().getConnectionType() == ConnectionType.USB){
							JOptionPane.showMessageDialog(
									gui, 
									Lang.get(Str.DIALOG_FW_UPLOAD_WARNING_USB), 
									Lang.get(Str.DIALOG_FW_UPLOAD_TITLE1), 
									JOptionPane.ERROR_MESSAGE);
						} else if(ConnectionHandler.getCurrentDevice()
								.getConnectionType() == ConnectionType.GPIB){
							JOptionPane.showMessageDialog(
									gui, 
									Lang.get(Str.DIALOG_FW_UPLOAD_WARNING_USB), 
									Lang.get(Str.DIALOG_FW_UPLOAD_TITLE1), 
									JOptionPane.ERROR_MESSAGE);
						} else {
							JOptionPane.showMessageDialog(
									gui, 
									Lang.get(Str.DIALOG_FW_UPLOAD_FAIL), 
									Lang.get(Str.DIALOG_FW_UPLOAD_TITLE1), 
									JOptionPane.ERROR_MESSAGE);
						}
						return;
					}
					
					// success
	
					pb.setIndeterminate(false);
	
					// After a successful send, a 500 ms timer drives the progress bar over a fixed
					// wait of 340 000 ms. When the count passes it, the timer beeps, stops, closes
					// the dialog, re-enables the frame, shows the finished notice and queues a
					// reconnect.
					final Timer timer = new Timer(500, new ActionListener() {
						private int count = 0;
		
						@Override
						public void actionPerformed(ActionEvent e) {
							// The end is reached when count times 500 exceeds 340 000, first at
							// count 681, about 340.5 s after the start.
							if(count*500 > 340000f){
								Toolkit.getDefaultToolkit().beep();
								((Timer) e.getSource()).stop();
								pb.setString(Lang.get(Str.DIALOG_FW_UPLOAD_FINISHED));
								pb.setValue(100);
								dialog.dispose();
								gui.setEnabled(true);
								JOptionPane.showConfirmDialog(
										gui, 
										Lang.get(Str.DIALOG_FW_UPLOAD_MSG2),
										Lang.get(Str.DIALOG_FW_UPLOAD_TITLE2), 
										JOptionPane.YES_NO_OPTION, 
										JOptionPane.PLAIN_MESSAGE, 
										null);
								// reconnect after the update
								ThreadManager.addMeasRequest(eMeasRequest.CONNECT);
							}
							// Percent is count × 500 / 340 000 × 100, truncated. Example: count
							// 340 gives 50, count 681 gives 100.
							int curPercent = (int) (100.0 * count++ * 500.0 / 340000.0);
							pb.setString(Lang.get(Str.DIALOG_FW_UPLOAD_STATUS2));
							pb.setValue(curPercent);
						}
					});
					timer.start();
				} finally {	
					// Runs as soon as this thread returns, which after a successful send is right
					// after the timer starts, so the block is lifted before the countdown ends.
					ThreadManager.periodicMeasurementsBlocked = false;
				}
			}
		}, "Gui.uploadFirmware").start();
	}
	
	private void userUploadLicenseFile() {
		File file = FileManager.userLoadFile("Select license file", "Install");
		if(file==null){
			return;
		}
		// Like the firmware upload, this runs off the event dispatch thread, stops measurements
		// and waits in 200 ms steps before sending. The finally lowers the block even if the
		// upload throws.
		new Thread(() -> {
			try {
				ThreadManager.periodicMeasurementsBlocked = true;
				// signal all running measurement threads to stop
				ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
				// wait until all looping threads have terminated
				while (ThreadManager.isMeasurementRunning()) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				ConnectionHandler.uploadLicenseFile(file);
			} finally {	
				ThreadManager.periodicMeasurementsBlocked = false;
			}
		}, "Gui.uploadLicense").start();
	}

	/**
	 * Redraw all panels.
	 */
	public void refreshPanels() {
		// Only the FFT and phase noise tabs have a refreshPanel step; other tabs are skipped.
		for(Tab t : allTabs){
			if(t instanceof FFTAnalyzerTab){
				((FFTAnalyzerTab)t).refreshPanel();
			}
			if(t instanceof PhNTab){
				((PhNTab)t).refreshPanel();
			}
		}
	}

	/**
	 * Opens the dialog for the user to select & upload a new calibration file.
	 */
	private void userUploadCalibrationFile() {
		try{
			// This stop-and-poll loop runs on the calling thread, so when it comes from the menu
			// it runs on the event dispatch thread until measurements have stopped.
			ThreadManager.periodicMeasurementsBlocked = true;
			// signal all running measurement threads to stop
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			// wait until all looping threads have terminated
			while (ThreadManager.isMeasurementRunning()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Log.exception(e);
				}
			}
			// Show warning
			int selectedOption = JOptionPane.showConfirmDialog(
					this,
					Lang.get(Str.DIALOG_CALUP_WARNING),
					Lang.get(Str.DIALOG_CALUP_WARNING_TITLE), 
					JOptionPane.OK_CANCEL_OPTION, 
					JOptionPane.WARNING_MESSAGE);
			// Cancelling the warning or the file chooser returns early, and the finally still
			// unblocks periodic measurements.
			if(selectedOption!=JOptionPane.OK_OPTION){
				return;
			}
	
			File selectedFile = FileManager.userLoadFile("Select calibration file to upload.", "Upload", FileExtension.CAL);
			if(selectedFile==null){
				return;
			}
			// Start calibration file upload.
	
			if(ConnectionHandler.sendCalibrationFile(selectedFile)){
				// After a failed send the message depends on the connection type, with separate
				// texts for USB and GPIB and a general failure text otherwise.
				JOptionPane.showMessageDialog(
						this, 
						Lang.get(Str.DIALOG_CALUP_SUCCESS), 
						Lang.get(Str.DIALOG_CALUP_TITLE), 
						JOptionPane.PLAIN_MESSAGE);
			} else if(ConnectionHandler.getCurrentDevice()
					.getConnectionType() == ConnectionType.USB){
				JOptionPane.showMessageDialog(
						this, 
						Lang.get(Str.DIALOG_CALUP_WARNING_USB), 
						Lang.get(Str.DIALOG_CALUP_TITLE), 
						JOptionPane.ERROR_MESSAGE);
			} else if(ConnectionHandler.getCurrentDevice()
					.getConnectionType() == ConnectionType.GPIB){
				JOptionPane.showMessageDialog(
						this, 
						Lang.get(Str.DIALOG_CALUP_WARNING_GPIB), 
						Lang.get(Str.DIALOG_CALUP_TITLE), 
						JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(
						this, 
						Lang.get(Str.DIALOG_CALUP_FAIL), 
						Lang.get(Str.DIALOG_CALUP_TITLE), 
						JOptionPane.ERROR_MESSAGE);
			}
		} finally {	
			ThreadManager.periodicMeasurementsBlocked = false;
		}
	}
	
	/**
	 * Saves the calibration table from the device to the local hard drive.
	 */
	private void userSaveCalibration() {
		try{
			ThreadManager.periodicMeasurementsBlocked = true;
			// signal all running measurement threads to stop
			ThreadManager.addMeasRequestPriority(eMeasRequest.STOP);
			// wait until all looping threads have terminated
			while (ThreadManager.isMeasurementRunning()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// The table is read from the device before the save dialog opens, so a cancelled
			// dialog still costs the device query.
			String ctable = ConnectionHandler.getCalibrationTable(true);

			File fileSaveDir = FileManager.userSaveFile(FileExtension.CAL);
			if(fileSaveDir == null){
				return;
			}
			BufferedWriter file = null;
			try {
				// A write error is logged and shown to the user, and the writer is still closed in
				// the finally.
				file=new BufferedWriter(new FileWriter(fileSaveDir));
				file.write( ctable );	
			} catch (IOException e) {
				Log.exception(e);
				JOptionPane.showMessageDialog(this, e.getMessage(), "Save Calibration", JOptionPane.ERROR_MESSAGE);
			} finally {
				// Close errors are reported the same way, in their own dialog.
				try {
					if (file != null) {
						file.close();
					}
				} catch (IOException ex) {
					Log.exception(ex);
					JOptionPane.showMessageDialog(this, ex.getMessage(), "Save Calibration", JOptionPane.ERROR_MESSAGE);
				}
			}
		} finally {	
			ThreadManager.periodicMeasurementsBlocked = false;
		}
	}

	public MeasurementType getSelectedMeasurementType() {
		return getMeasurementTypeByTab(getSelectedTab());
	}
	
	public MeasurementType getMeasurementTypeByTab(Tab currentTab){
		// Tabs are matched by reference against the fields set in initGui.
		if(currentTab == phnTab){
			return MeasurementType.PN_MEASUREMENT;
		} else if(currentTab == bbTab){
			return MeasurementType.BB_MEASUREMENT;
		} else if(currentTab == fnATETab){
			return MeasurementType.FN_ATE_MEASUREMENT;
		} else if(currentTab == anATETab){
			return MeasurementType.AN_ATE_MEASUREMENT;
		} else if(currentTab == apnTab){
			return MeasurementType.APN_MEASUREMENT;
		} else if(currentTab == transientTab){
			return MeasurementType.TRANSIENT_ANALYSIS_MEASUREMENT;
		} else if(currentTab == stabilityTab){
			return MeasurementType.TIME_STABILITY_MEASUREMENT;
		} else if(currentTab == vcoATETab){
			return MeasurementType.VCO_ATE_CHARACTERIZATION_MEASUREMENT;
		} else if(currentTab == spectrumTab){
			return MeasurementType.SPECTRUM_MONITORING_MEASUREMENT;	
		} else if(currentTab == spectrumTabNEW){
			return MeasurementType.SPECTRUM_MONITORING_MEASUREMENT_NEW;
		}
		// An unknown tab, including null, is reported as phase noise.
		return MeasurementType.PN_MEASUREMENT;
	}

	public PlotMeasurementType getSelectedPlotMeasurementType() {
		return getPlotMeasurementTypeByTab(getSelectedTab());
	}
	
	/**
	 * The new spectrum tab has no case here and yields null, like any unknown tab; callers must
	 * handle null.
	 */
	public PlotMeasurementType getPlotMeasurementTypeByTab(Tab currentTab){
		if(currentTab == phnTab){
			return PlotMeasurementType.ABSOLUTE_PHASENOISE;
		} else if(currentTab == bbTab){
			return PlotMeasurementType.BASEBAND;
		} else if(currentTab == fnATETab){
			return PlotMeasurementType.ABSOLUTE_PHASENOISE_HIGHDRIFT;
		} else if(currentTab == anATETab){
			return PlotMeasurementType.AMPLITUDE_NOISE;
		} else if(currentTab == apnTab){
			return PlotMeasurementType.ADDITIVE_PHASENOISE;
		} else if(currentTab == transientTab){
			return PlotMeasurementType.TRANSIENT_ANALYSIS;
		} else if(currentTab == stabilityTab){
			return PlotMeasurementType.TIME_STABILITY;
		} else if(currentTab == vcoATETab){
			return PlotMeasurementType.VCO_CHARACTERIZATION;
		} else if(currentTab == spectrumTab){
			return PlotMeasurementType.SPECTRUM_MONITORING;	
		}
		return null;
	}

	/**
	 * Only six tabs have a source type; the transient tab maps to the burst variant rather than
	 * the plain transient type, and all other tabs give null.
	 */
	public PlotMeasurementType getPlotDatasetSourceFromTab(Tab tab){
		if(tab == phnTab) {
			return PlotMeasurementType.ABSOLUTE_PHASENOISE;
		} else if(tab == bbTab) {
			return PlotMeasurementType.BASEBAND;
		} else if(tab == fnATETab) {
			return PlotMeasurementType.ABSOLUTE_PHASENOISE_HIGHDRIFT;
		} else if(tab == anATETab) {
			return PlotMeasurementType.AMPLITUDE_NOISE;
		} else if(tab == apnTab) {
			return PlotMeasurementType.ADDITIVE_PHASENOISE;
		} else if(tab == transientTab) {
			return PlotMeasurementType.TRANSIENT_ANALYSIS_BURST;
		}
		return null;
	}
	
	/**
	 * Both transient plot types lead to the transient tab, and spectrum monitoring leads to the
	 * old spectrum tab. Other types, including null, return null.
	 */
	public Tab getTabByPlotMeasurementType(PlotMeasurementType type){
		if(type == PlotMeasurementType.ABSOLUTE_PHASENOISE){
			return phnTab;
		} else if(type == PlotMeasurementType.BASEBAND){
			return bbTab;
		} else if(type == PlotMeasurementType.ABSOLUTE_PHASENOISE_HIGHDRIFT){
			return fnATETab;
		} else if(type == PlotMeasurementType.AMPLITUDE_NOISE){
			return anATETab;
		} else if(type == PlotMeasurementType.ADDITIVE_PHASENOISE){
			return apnTab;
		} else if(type == PlotMeasurementType.TRANSIENT_ANALYSIS){
			return transientTab;
		} else if(type == PlotMeasurementType.TRANSIENT_ANALYSIS_BURST){
			return transientTab;
		} else if(type == PlotMeasurementType.TIME_STABILITY){
			return stabilityTab;
		} else if(type == PlotMeasurementType.VCO_CHARACTERIZATION){
			return vcoATETab;
		} else if(type == PlotMeasurementType.SPECTRUM_MONITORING){
			return spectrumTab;
		}
		return null;
	}
	
	public void importTrace(int startFreq) {
		// The trace is imported into the selected tab's plot panel only.
		getSelectedTab().getPlotPanel().importDataFromTrace(startFreq);
	}

	public void importTrace() {
		getSelectedTab().getPlotPanel().importDataFromTrace();
	}

	public void setTrace(double[][] data, double[][] unc, boolean hasOffset, PlotInfo info,
			List<Spur2> spurList) {
		// The new trace goes to whatever tab is selected when this is called, not to the tab that
		// started the measurement.
		getSelectedTab().setTrace(data, unc, hasOffset, info, spurList);
	}

	public void setShadowTrace(double[][] shadow, eUnit unit){
		getSelectedTab().setShadowTrace(shadow, unit);
	}
	
	public void setSpecLine(List<double[]> mask, eUnit unit) {
		getSelectedTab().setSpecLine(mask, unit);
	}
	
	public void setVarianceTrace(final double[][] sdi, final eUnit ordinateUnit) {
		getSelectedTab().setVarianceTrace(sdi, ordinateUnit);
	}

	public void setTimeTrace(double[][] data, APAxes axis, double relTime, double signalFrequency, int selectedTrace, boolean isTemporary) {
		getSelectedTab().setTimeTrace(data, axis, relTime, signalFrequency, selectedTrace, isTemporary);
	}
	
	public void setRefTuningTraces(Board b, boolean refEnabled, double[][] dataRef, boolean tuningEnabled, double[][] dataTuning) {
		getSelectedTab().setRefTuningTraces(b, refEnabled, dataRef, tuningEnabled, dataTuning);
	}
	
	/**
	 * Sets a time marker on the selected tab.
	 * @param data Marker to set.
	 */
	public void setTimeMarker(Marker3 data) {
		getSelectedTab().setTimeMarker(data);
	}
	
	public void setFreqTrace(double[][] freq, double[][] mag, double[][] spur, double freqStart, double freqStop) {
		getSelectedTab().setFreqTrace(freq, mag, spur, freqStart, freqStop);
	}

	public Tab getTab(int i) {
		return this.allTabs[i];
	}
	
	/**
	 * Matches the exact runtime class, so a subclass of the given class does not match. The first
	 * match in allTabs order is returned, and null if there is none.
	 */
	public Tab getTab(Class tab) {
		for(int i = 0; i < this.getTabCount(); i++){
			if(allTabs[i].getClass().equals(tab)){
				return allTabs[i];
			}
		}
		return null;
	}
	
	public void disableAll() {
		// The flag is set first because refreshEnableState reads it. The trace is cleared only
		// when continuous measurement is off.
		this.enableGui = false;
		refreshEnableState();
		this.resetTimeTraces();
		if (!ConfigManager.getConfig().getContMeasStatus()) {
			ConfigManager.setTrace(null, null, false, null, null);
		}
	}
	
	private void refreshEnableState() {
		// Only the pane and the selected tab are updated. Other tabs pick up enableGui through
		// refreshEnableState when they become selected.
		this.getTabsPane().setEnabled(this.enableGui);
		this.getSelectedTab().refreshEnableState();
	}
	
	private void resetTimeTraces(){
		// When ConfigManager.enableResetTime is set, time traces 1 and 2 are cleared with empty
		// axes and zero times.
		if(ConfigManager.enableResetTime){
			ConfigManager.setTimeTrace(null, new APAxes(), 0, 0, 1, false);
			ConfigManager.setTimeTrace(null, new APAxes(), 0, 0, 2, false);
		}
	}

	public void enableAll() {
		this.enableGui = true;
		refreshEnableState();
		this.resetTimeTraces();
	}

	public void savePlotToCSV(final String csvPath) {
		try {
			// invokeAndWait blocks the caller until the CSV is written on the event dispatch
			// thread. Swing throws an Error if it is called from that thread itself. Interrupt and
			// invocation exceptions are caught and nothing is reported.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
						try {
							Gui.this.getSelectedTab().getPlotPanel().autoSavePlots_csv(new File(csvPath), ",");
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			});
		} catch (InterruptedException | InvocationTargetException e) {
		}
	}


	/**
	 * Saves current plot to a png file.
	 *
	 * @param pngPath
	 *            Path to save the png to.
	 * @param choice
	 *            Aspect ratio (not used).
	 */
	public void savePlotToPNG(final String pngPath, final PlotPanel.AspectRatio choice) {
		// invokeLater returns at once, so the file may not exist yet when this method returns.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Gui.this.getSelectedTab().getPlotPanel().getChartPanel().saveAsPNG(new File(pngPath));
			}
		});
	}

	/**
	 * Saves the current time plot as PNG to the passed path.
	 *
	 * @param pngPath
	 */
	public void saveTimePlotToPNG(String pngPath) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Gui.this.getSelectedTab().getPlotPanel().saveTimePlotToFile_png(new File(pngPath));
			}
		});
	}

	public void saveSpurToCSV() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The file is asked for on the event dispatch thread and then written by the
				// selected tab's plot panel. An IOException is printed only.
				try {
					File outputFile = FileManager.userSaveSpurToFile();
					Gui.this.getSelectedTab().getPlotPanel().autoSaveSpurs_csv(outputFile);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});
	}
	
	public void setDebugMode(boolean debugOn) {
		DebugManager.setDebugMode(debugOn);
	}

	public void clearPlots() {
		this.getSelectedTab().getPlotPanel().clearPlots();
	}

	public void setStatus(String message) {
		status2Label.setText(message);
	}

	/**
	 * Starts the download for update of PN Analyzer GUI in the background.
	 * Starts the installer after it has been downloaded.
	 */
	public void performOnlineGuiUpdate() {
		// Any old download is deleted and an empty file made at the same place. A failure is only
		// logged, and the code goes on.
		String saveDir = String.format("%s/temp.exe", OEMManager.getTemporaryFolder());
		final File newFile = new File(saveDir);

		try {
			if (newFile.exists()) {
				newFile.delete();
			}
			newFile.createNewFile();
		} catch (IOException e) {
			Log.exception(e);
		}

		APDevice dev = ConnectionHandler.getCurrentDevice();
		// The serial is sent for compatibility only when a real device is present; with no device,
		// or the NONE device, null is passed.
		String[] update = AutoUpdate.getLatestCompatibleUpdate((dev == null || dev.getDeviceName().equals(DeviceName.NONE)) ? null : dev.getSerial(),"GUI");
		if(update == null){
			Logger.warning("Could not retrieve info about the latest update, defaulting to 0.0.1");
		}
		Log.i("updating GUI: %s" , Arrays.toString(update));
		// Element 3 of the update info is the version and element 4 the download URL. Without
		// info, 0.0.1 is used for comparison.
		String updateVersion = update == null ? "0.0.1":update[3];
		String currentVersion = APVersionControl.getVersionString();

		// If the installed version is equal or newer, the user is told so and nothing is
		// downloaded.
		if(APVersionControl.isSoftwareNewerOrEqual(currentVersion, updateVersion)){
			JOptionPane.showMessageDialog(gui,Lang.get(Str.DIALOG_GUI_OK));
			return;
		}
		
		// When the offered update is 1.2.14 or newer and the installed version is at most 1.2.15,
		// the old-version dialog is shown; otherwise the dialog states the current and new
		// versions.
		boolean oldVersionActual = APVersionControl.isSoftwareNewerOrEqual(updateVersion, "1.2.14"); 
		boolean oldVersionLocal = APVersionControl.isSoftwareNewerOrEqual("1.2.15", currentVersion); 
		
		int selectedOption;
		if(oldVersionLocal && oldVersionActual){
			// support for updating from older versions of GUI
			selectedOption = 
					JOptionPane.showConfirmDialog(gui,
							String.format(Lang.get(Str.DIALOG_GUI_UPDATE_OLD), updateVersion),
							Lang.get(Str.DIALOG_GUI_UPDATE_TITLE),
							JOptionPane.YES_NO_CANCEL_OPTION);
		} else {
			selectedOption = 
					JOptionPane.showConfirmDialog(gui,
								String.format(Lang.get(Str.DIALOG_GUI_UPDATE_PRE), APVersionControl.getVersionString())
								+ "\n"
								+ String.format(Lang.get(Str.DIALOG_GUI_UPDATE), updateVersion),
							Lang.get(Str.DIALOG_GUI_UPDATE_TITLE),
							JOptionPane.YES_NO_CANCEL_OPTION);
		}

		// Only Yes continues; No, Cancel and closing the dialog all return.
		if (selectedOption != JOptionPane.YES_OPTION) {
			return;
		}
		
		try {
			// Needs at least five entries, since index 4 holds the URL; a null or shorter array
			// stops after the warning.
			if(update == null || update.length < 5){
				Logger.warning("Not enough update info available to perform update");
				return;
			}
			// The download runs through Helper with the given progress text. When it finishes, the
			// callback starts the installer and exits the application.
			Helper.downloadFromURL(String.format("%s: %s", Lang.get(Str.DIALOG_GUI_DOWNLOADING), updateVersion), 
						new URL(update[4]), newFile , 
					true, () -> {
				try {
					// The installer is started through cmd.exe with its own folder as working
					// directory. closeApplication runs only if that start succeeds; otherwise the
					// error is shown and the GUI keeps running.
					Runtime.getRuntime().exec("cmd.exe /c \"" + newFile.getAbsolutePath() + "\"", null,newFile.getParentFile());
					closeApplication();
				} catch (IOException e2) {
					Logger.log(e2);
					JOptionPane.showMessageDialog(gui, Lang.get(Str.DIALOG_FW_FAIL) + "\n" + e2.getMessage());
				} 
			});
		} catch (MalformedURLException e1) {
			Logger.log(e1);
		}
	}

	public void selectFirstTrace() {
		this.getSelectedTab().getPlotPanel().selectFirstTrace();
	}

	public void removeFirstTrace() {
		this.getSelectedTab().getPlotPanel().removeFirstTrace();
	}

	public void refreshPlot() {
		this.getSelectedTab().getPlotPanel().refreshPlot();
		this.getSelectedTab().getPlotPanel().refreshShows();
		this.getSelectedTab().getPlotPanel().refreshStatisticsTab(true);
	}
	
	public void setPlotMarkers(List<Marker> markers){
		// Existing markers are cleared first, then the given ones are added in list order.
		this.getSelectedTab().getPlotPanel().clearMarkers();
		for(Marker marker : markers){
			this.getSelectedTab().getPlotPanel().addMarker(marker);
		}
	}
	
	public void clearTimePanelConstraints(){
		this.getSelectedTab().getPlotPanel().clearTimePanelConstraints();
	}
	
	public void addTimePanelConstraint(Constraint constraint){
		this.getSelectedTab().getPlotPanel().addTimePanelConstraints(constraint);
	}

	/**
	 * Refreshes the axis ranges for plotting  
	 */
	public void refreshAxes() {
		getSelectedTab().getPlotPanel().refreshAxes();
	}

	/**
	 * Imports the selected ADEV data on the phase noise tab.
	 */
	public void updateADEVPlot() {
		// ADEV import always goes to the phase noise tab, whichever tab is selected.
		if(phnTab != null){
			((PhNTab)phnTab).importSelectedADEV();
		}
	}
	
	public Tab[] getTabs() {
		return allTabs;
	}
}
