/*
 * Turns the inherited measurement tab into a gain-calibration tab: it rebuilds the layout, adds a
 * procedure panel for the expected level, measurement mode, auto mode, gain and path sliders and
 * highpass, and adds buttons for markers and tables. The start button is rewired to a background
 * routine that retunes frequency and beat power, asks the operator to confirm each setup, runs
 * three measurements and then builds calibration tables. Each table builder takes marker
 * frequencies, finds plot datasets by name for each gain stage and path, interpolates them,
 * subtracts the expected level and joins semicolon text blocks. The result is parsed into a
 * Calibration and loaded into Calibrator or sent to the device, with shared state held in static
 * fields of CalibManager, ConfigManager and Calibrator.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.Marker;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.calibration.Calibrator;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APButton;
import dorrito.apph.gui.component.APLogAxis;
import dorrito.apph.gui.component.APSlider;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.gui.dialog.CalibrationEditDialog;
import dorrito.apph.gui.dialog.CalibrationEditDialog_OLD;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.security.DebugManager;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Most widgets are built lazily by getters that create them on first call and cache them in a
 * field, so every later call returns the same instance. Several CalTabInterface callbacks are
 * empty here, and getMode always reports IDLE.
 */
public class CalGainTab extends Tab implements CalTabInterface {

	private static final long serialVersionUID = 1L;

	/** 
	 * Selects which of gain and filter path are set manually by the sliders.
	 */
	public enum GainCalAutoMode {
		/** automatic: gain and path slider disabled */
		AUTOMATIC, 
		/** manual: gain slider, path is automatic */
		MANUAL_GAIN, 
		/** manual: path slider, gain is automatic */
		MANUAL_PATH, 
		/** fully manual: gain and path slider */
		MANUAL_FULL;
	}
	
	/**
	 * Measurement kind offered in the mode combo box. toString returns the label so the JComboBox
	 * displays it, and the chosen constant is copied into CalibManager.gainMeasurementMode.
	 */
	public enum GainCalMeasurementMode {
		/**
		 * Phase noise, internal
		 */
		PHN_INTERNAL("Phase Noise (int)"),
		/**
		 * Phase noise, external
		 */
		PHN_EXTERNAL("Phase Noise (ext)"),
		/**
		 * Baseband noise
		 */
		BB("Baseband"),
		/**
		 * Amplitude noise
		 */
		AM("Amplitude Noise");
		
		/**
		 * Starts as "" and is always replaced by the constructor argument, so every constant has
		 * its own label.
		 */
		String label = "";
		private GainCalMeasurementMode(String labelText) {
			this.label = labelText;
		}

		@Override
		public String toString() {
			return label;
		}
	}
	
	/**
	 * "null" here is a family-name string, not a null reference; Java maps an unknown family name
	 * to a default font, so this gives a plain 11-point default font.
	 */
	private final Font defFont = new Font("null", Font.PLAIN, 11);
	
	private JPanel noiseMeasurementPanel;
	private JPanel calibPanel;
	private JLabel[] measLabels;
	private JLabel calibLabel;
	private APButton[] calibButtons;
	private JTextField noiseMeasExpectedTextField;
	private JCheckBox noiseMeasHighpassCheckBox;
	private APSlider noiseMeasGainSlider;
	private APButton certificateButton;
	private boolean stopMeasurement;
	private JPanel procedurePanel;
	private APSlider noiseMeasPathSlider;
	private JComboBox<GainCalAutoMode> selectAutoModeComboBox;
	private JComboBox<GainCalMeasurementMode> selectMeasurementModeComboBox;
	
	public CalGainTab(Gui parent) {
		super(parent);

		// adaptGUI must run first because it clears the layout built by Tab and creates the
		// sliders and text field that setGain, setPath and the axis marker rely on.
		adaptGUI();
		getAutoImportCheckBox().setSelected(true);

		getPlotPanel().setAxisLabel("Frequency", "Additive Phase Noise");
		getPlotPanel().setAxisScale(ISample.eScale.LOG, ISample.eScale.LIN);
		getPlotPanel().setAxisUnit(ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz);
		getPlotPanel().refreshAxes();

		// Registers this instance with CalibManager, and only after the widgets exist, so the
		// manager is handed a fully built tab.
		CalibManager.setCalibTab(this);
	}
	
	/**
	 * removeAll drops the layout from Tab and re-adds the parts as two MigLayout rows: the
	 * 460-pixel setup panel beside the plot configuration, then the 460-pixel procedure panel
	 * beside the plot tabs.
	 */
	private void adaptGUI() {
		// adapt gui components
		removeAll();
		add(getSetupPanel(), String.format("w %d!, growy", 460));
		add(getPlotPanel().getPlotConfigurationPanel(), "left, pushx, growx, wrap");
		add(getProcedurePanel(), String.format("w %d!, growy", 460));
		add(getPlotTabbedPane(), "grow, wrap");

		getConnectivitySchematicButton().setVisible(false);

		// adapt selection set
		int index = getMeasurementSelectionComboBox().getSelectedIndex();
		// The old selection index was read before the model is replaced. The new model holds only
		// the XCORR description, so index 0 is kept, any larger index such as 3 is clamped to 0
		// (item count minus one), and -1 leaves the model's own selection of its first entry.
		DefaultComboBoxModel<String> dutModel = new DefaultComboBoxModel<String>();
		dutModel.addElement(RefMeas.XCORR.getDesc());
		getMeasurementSelectionComboBox().setModel(dutModel);

		if(index >= 0 && index < getMeasurementSelectionComboBox().getItemCount()) {
			getMeasurementSelectionComboBox().setSelectedIndex(index);
		} else if (index >= 0) {
			getMeasurementSelectionComboBox().setSelectedIndex(getMeasurementSelectionComboBox().getItemCount()-1);
		}
		// setMode has an empty body in this class, so this call changes nothing; getMode keeps
		// returning IDLE.
		setMode(AdditivePhNTab.ResidualMode.MEAS_BEAT);
		
		// add certificate button and replace the start button action by the threaded calibration method
		getSetupPanel().add(getCertificateMeasurementButton(), "spanx, pushx, right, wrap");
		// Every listener Tab put on the start button is removed, so a click runs only the
		// calibration listener below and not the inherited start action as well.
		for (ActionListener al : getStartButton().getActionListeners()) {
			getStartButton().removeActionListener(al);
		}
		getStartButton().addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// toggleFlag stays set for 300 ms after each toggle, so repeated clicks inside
				// that window are ignored.
				if( toggleFlag) {
					return;
				}
				// startButtonReady is read after this toggle, so the branch below sees the state
				// the toggle leaves behind rather than the state before the click.
				toggleCalibrationStartButtonStatus();

				if(startButtonReady) {
					ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.STOP);
				} else {
					// The highpass checkbox and gain slider value are copied into CalibManager,
					// while the path is kept at CalibManager.usePath. This happens before other
					// measurements are stopped and the threaded sequence is started.
					CalibManager.setCalibrationParameters(
							getNoiseMeasHighpassCheckBox().isSelected(), 
							getNoiseMeasGainSlider().getValueDouble(), 
							CalibManager.usePath);
					ThreadManager.stopAllMeasurements();
					startCalibrationMeasurement();
				}				
			}
		});
	}
	
	/**
	 * Built once and handed to DebugManager.addToVisibilityList, which manages whether the button
	 * is shown; pressing it starts the certificate sequence.
	 */
	private APButton getCertificateMeasurementButton() {
		if(certificateButton == null) {
			certificateButton = new APButton("Measure for Certificate");
			DebugManager.addToVisibilityList(certificateButton);
			certificateButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					startCertificateMeasurement();
				}
			});
		}
		return certificateButton;
	}
		
	/**
	 * Queues a single START_MEASUREMENT request from a short-lived thread, with none of the
	 * frequency, power or operator prompts that startCalibrationMeasurement performs.
	 */
	protected void startCalibrationMeasurement_old() {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Log.d("Start Measurement: %s", CalibManager.gainMeasurementMode);
				ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_MEASUREMENT);
			}
		}, "temporaryCalibrationGainMeasurementThread");
		t.start();
	}
	
	/**
	 * Runs on its own thread because it sleeps, waits for measurements to end and blocks on
	 * confirm dialogs. The three passes are 1 GHz at 5 dBm without preamp, 1 GHz at 5 dBm with
	 * preamp, and 3 GHz at -5 dBm with preamp, and then generateNewGainCalibration runs. Declining
	 * any prompt ends the sequence at that point.
	 */
	protected void startCalibrationMeasurement() {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					// Plots are cleared first, so the datasets later looked up by name come only
					// from the passes of this run.
					ConfigManager.clearPlots();
					
					int sel = 0;
					// frequency sweep init
					Config config = ConfigManager.getConfig();
					// Automatic frequency is switched off and shown in the GUI before the
					// frequency is forced; the one-second pause separates that refresh from the
					// retuning.
					config.autoFreq = false;
					ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
					ThreadManager.sleepMs(1000);
					
					config.frequency = 1e9;
					// "%.0f" sends the frequency as a whole number of hertz with no exponent, for
					// example 1e9 becomes "1000000000".
					ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency));
					
					// Beat power and its valid flag are written straight into ConfigManager's
					// static fields; the two refreshGui calls then show the new frequency and
					// power.
					ConfigManager.beatPower = 5;
					ConfigManager.beatValid = true;
					ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
					ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
					ThreadManager.sleepMs(1000);
					ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency));
					// Sets both the text field and the horizontal plot marker; -132.1 matches the
					// fixed level later used for the 1 GHz tables.
					setExpectedLevel(-132.1);
					
					ThreadManager.sleepMs(2000);
					// OK_OPTION and YES_OPTION share the value 0, so answering Yes continues,
					// while No, Cancel or closing the dialog returns; the finally block still
					// runs.
					sel = JOptionPane.showConfirmDialog(Gui.gui, "Set the APNS to 1GHz, 5dBm. (no preamp)");
					if(sel != JOptionPane.OK_OPTION) {
						return;
					}
					
					// Frequency, power (here 5) and preamp state for this pass are written to
					// CalibManager before the start request is queued.
					CalibManager.calibrationFrequency = 1e9;
					CalibManager.calibrationPowerLevel = ConfigManager.beatPower;
					CalibManager.preampActivated = false;
					Log.d("Start Measurement: %s", CalibManager.gainMeasurementMode);
					ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_MEASUREMENT);
					// The one-second pause comes between queuing the start request and waiting for
					// the measurement to stop, so the wait follows a measurement that has been
					// asked to begin.
					ThreadManager.sleepMs(1000);
					ThreadManager.waitForMeasurementToStop();

					
					
					// The second pass repeats the 1 GHz, 5 dBm setup; it differs from the first
					// only in its prompt and in setting preampActivated to true.
					config.frequency = 1e9;
					ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency));
					ConfigManager.beatPower = 5;
					ConfigManager.beatValid = true;
					ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
					ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
					ThreadManager.sleepMs(1000);
					ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency));
					setExpectedLevel(-132.1);

					ThreadManager.sleepMs(2000);
					sel = JOptionPane.showConfirmDialog(Gui.gui, "Set the APNS to 1GHz, 5dBm, with 7dB Attenuator. (preamp)");
					if(sel != JOptionPane.OK_OPTION) {
						return;
					}
					
					CalibManager.calibrationFrequency = 1e9;
					CalibManager.calibrationPowerLevel = ConfigManager.beatPower;
					CalibManager.preampActivated = true;
					Log.d("Start Measurement: %s", CalibManager.gainMeasurementMode);
					ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_MEASUREMENT);

					ThreadManager.sleepMs(1000);
					ThreadManager.waitForMeasurementToStop();
					ThreadManager.sleepMs(2000);
					// The third pass moves to 3 GHz at -5 dBm with expected level -124.3. Unlike
					// the first two passes, the CalibManager fields are set before the prompt, and
					// the frequency is sent again after the operator confirms.
					config.frequency = 3e9;
					ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency));
					ConfigManager.beatPower = -5;
					ConfigManager.beatValid = true;
					config.frequency = 3e9;
					ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
					ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
					ThreadManager.sleepMs(1000);
					ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency));
					setExpectedLevel(-124.3);
					
					ThreadManager.sleepMs(1000);
					CalibManager.calibrationFrequency = 3e9;
					CalibManager.calibrationPowerLevel = ConfigManager.beatPower;
					CalibManager.preampActivated = true;
					ThreadManager.sleepMs(1000);

					sel = JOptionPane.showConfirmDialog(Gui.gui, "Now set the APNS to 3GHz, -5dBm.");
					if(sel != JOptionPane.OK_OPTION) {
						return;
					}
					ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency));
					Log.d("Start Measurement: %s", CalibManager.gainMeasurementMode);
					ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_MEASUREMENT);
					ThreadManager.sleepMs(1000);
					ThreadManager.waitForMeasurementToStop();
					// Runs on this worker thread once the last measurement has stopped. The three
					// internal tables use the fixed levels -132.1 and -124.3, while the ext, AM
					// and BB blocks read the text field, which now holds -124.3.
					generateNewGainCalibration();
					
				} finally {
					// Queued on every exit, whether that is a declined prompt, normal completion
					// or an exception, so the GUI is re-enabled after the sequence.
					ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
				}
				
			}
		}, "temporaryCalibrationGainMeasurementThread");
		t.start();
	}
	
	/**
	 * Plots the gain-mix coefficients of a copy of the Calibrator calibration, one series per path
	 * and gain stage, and saves a PNG screenshot to the given location.
	 */
	private void saveCalibrationCoefficientsPlot(String calibrationLocation) {
		
		// Each row of getGainCalMix holds the frequency in column 0 and then 3*nGain corrections,
		// read here path-major as column 1+p*nGain+g. For example, with four gain stages, path 1
		// and gain index 2 read column 7.
		Calibration cal = Calibrator.cloneCalibration();
		List<double[]> list = cal.getGainCalMix();
		double[] gainStages = cal.getGainStages();
		int nGain = gainStages.length;
		int n = list.size();
		
		XYSeriesCollection dataset = new XYSeriesCollection();
		// Paths 0, 1 and 2 are labelled "05", "20" and "50", so gain 20 on path 0 gives the series
		// name "20B_05M".
		for (int p = 0; p < 3; p++) {
			for (int g = 0; g < nGain; g++) {
				XYSeries series = new XYSeries(String.format("%.0fB_%sM", gainStages[g], p == 0 ? "05" : p == 1 ? "20" : "50"));
				for (int i = 0; i < n; i++) {
					double d[] = list.get(i);
					// Points are added with notify set to false, so listeners are not called once
					// per point; the single fireSeriesChanged after the loop announces the filled
					// series.
					series.add(d[0], d[1+p*nGain + g], false);
				}
				series.fireSeriesChanged();
				dataset.addSeries(series);
			}
		}

		JFreeChart chart = ChartFactory.createXYLineChart("Calibration Coefficients", null, "Correction [dB]", dataset, PlotOrientation.VERTICAL, true, false, false);
		ConfigManager.colorizeChart(chart);
		chart.getXYPlot().setDomainAxis(new APLogAxis("Frequency [Hz]"));

		ChartPanel panel = new ChartPanel(chart);

		// make panel visible in a standardsized JDialog
		JDialog diag = new JDialog();
		// The chart is placed in an undecorated, always-on-top dialog of fixed size 1000 by 600
		// and made visible, so the panel has that on-screen size when the screenshot is taken.
		diag.setAlwaysOnTop(true);
		diag.setUndecorated(true);
		diag.getRootPane().setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));					
		diag.setLayout(new MigLayout());
		diag.add(panel, "w 1000!, h 600!");
		diag.pack();
		diag.setLocationRelativeTo(Gui.gui);
		diag.setVisible(true);

		// A failed save is only logged; the dialog is still hidden and disposed below.
		try {
			Helper.savePanelScreenshot_png(new File(calibrationLocation), panel);
		} catch (IOException e) {
			Log.exception(e);
		}

		// remove dialog again
		diag.setVisible(false);
		diag.dispose();
	}

	/**
	 * Queues a priority stop and polls every 100 ms on the calling thread until no measurement
	 * runs. It then clears the expected level to 0 and leaves calibration mode before the worker
	 * thread starts.
	 */
	protected void startCertificateMeasurement() {
		
		ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
		while(ThreadManager.isMeasurementRunning()) {
			ThreadManager.sleepMs(100);
		}
		setExpectedLevel(0);
		CalibManager.setCalibrating(false);
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The current auto mode is saved so that, after the passes, gain 46 on path 0 can
				// be set under the mode the user had.
				GainCalAutoMode modeTemp = CalibManager.gainAutoMode;
				try {
					CalibManager.setCertificateMeasurement(true);
					// Sets the offset range from 5 Hz to 5e7 Hz, the XCORR reference and a
					// correlation count of 5 before any pass starts.
					prepareCertificateMeasurement(5, 5e7, RefMeas.XCORR, 5);
					
					// Six passes at gains 0, 12, 20, 32, 44 and 56 dB, all on path 50, each run to
					// completion before the next one begins.
					performMeasurement(0, 50);
					performMeasurement(12, 50);
					performMeasurement(20, 50);
					performMeasurement(32, 50);
					performMeasurement(44, 50);
					performMeasurement(56, 50);
					// The first trace is selected before the plot is saved, so the PNG in the
					// certificate folder is taken with that selection.
					ConfigManager.selectFirstTrace();
					ConfigManager.savePlotToPNG(FileManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "genericCalCertificate/plot_absolutePhasenoise.png"), PlotPanel.AspectRatio.ORIGINAL);
					CalibManager.setGainAndPath(modeTemp, 46, 0);
					ThreadManager.sleepMs(1000);
				} finally {
					CalibManager.setCalibrating(true);
					CalibManager.setCertificateMeasurement(false);
					setExpectedLevel(-137.0);
					Calibrator.reset();
				}
			}

			// Forces MANUAL_FULL with the given gain and path, then queues a start. The loop exits
			// as soon as isMeasurementRunning is false, so the one-second pause lets the queued
			// start take effect before polling every 300 ms.
			private void performMeasurement(double gain, int path) {
				CalibManager.setGainAndPath(GainCalAutoMode.MANUAL_FULL, gain, path);
				ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.START_MEASUREMENT);
				ThreadManager.sleepMs(1000);
				while(ThreadManager.isMeasurementRunning()) {
					ThreadManager.sleepMs(300);
				}
			}
		}, "temporaryCertificateGainMeasurementThread");
		t.start();
	}
	
	/**
	 * The GUI is read into the config, the offset range and correlation count are overridden, and
	 * the config is pushed back to the GUI.
	 */
	private void prepareCertificateMeasurement(double offMin, double offMax, RefMeas ref, int nCorr) {
		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		Config c = ConfigManager.getConfig();
		c.offsetFreqMax = offMax;
		c.offsetFreqMin = offMin;
		c.nCorr = nCorr;
		ConfigManager.refreshGui(Config.GuiUpdate.ALL);
		ThreadManager.sleepMs(1000);		
		// After the one-second pause the config is read from the GUI again, so it holds whatever
		// the GUI shows after the refresh; the reference measurement is set last.
		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		setRefMeasurement(ref);
	}
	
	
	/**
	 * Stacks the noise measurement panel and the table generation panel, each under a 2-pixel
	 * separator, inside a titled border.
	 */
	private JPanel getProcedurePanel() {
		if(procedurePanel == null) {
			procedurePanel = new JPanel( new MigLayout("insets 0", "", ""));
			procedurePanel.setBorder( BorderFactory.createTitledBorder( null, "Calibration Config", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			procedurePanel.add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, pushx, growx, h 2!, wrap");
			procedurePanel.add( getNoiseMeasurementPanel(), "spanx, shrinky, top, growx, wrap");
			procedurePanel.add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, growx, h 2!, wrap");
			procedurePanel.add( getCalibPanel(), "spanx, shrinky, top, growx, wrap");
		}
		return procedurePanel;
		
	}
	/**
	 * Label indices are placed out of numeric order: 0 is the header, 1 and 2 surround the
	 * expected-level field, 3 is gain, 5 is filter path and 4 is the highpass row.
	 */
	private JPanel getNoiseMeasurementPanel() {
		if( noiseMeasurementPanel == null) {
			noiseMeasurementPanel = new JPanel();
			noiseMeasurementPanel.setLayout( new MigLayout( "insets 0 0 7 10", "", "top, align 50%"));
			noiseMeasurementPanel.add( getNoiseMeasLabels()[0], "spanx, growx, pushx, wrap");
			noiseMeasurementPanel.add( getNoiseMeasLabels()[1], "w 160!, shrinkx");
			noiseMeasurementPanel.add( getNoiseMeasExpectedTextField(), "split 2, w 90!");
			noiseMeasurementPanel.add( getNoiseMeasLabels()[2], "pushx, wrap");	
			noiseMeasurementPanel.add(new JLabel("Measurement Mode"), "w 160!");
			noiseMeasurementPanel.add(getSelectMeasurementModeComboBox(), "wrap");
			noiseMeasurementPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, growx, h 2!, wrap");
			noiseMeasurementPanel.add(new JLabel(""), "w 160!");
			noiseMeasurementPanel.add(getSelectAutoModeComboBox(), "wrap");
			noiseMeasurementPanel.add( getNoiseMeasLabels()[3], "w 160!");
			noiseMeasurementPanel.add( getNoiseMeasGainSlider(), "wrap");
			noiseMeasurementPanel.add( getNoiseMeasLabels()[5], "w 160!");
			noiseMeasurementPanel.add( getNoiseMeasPathSlider(), "wrap");
			noiseMeasurementPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, growx, h 2!, wrap");
			noiseMeasurementPanel.add( getNoiseMeasLabels()[4], "w 160!");
			noiseMeasurementPanel.add( getNoiseMeasHighpassCheckBox(), "wrap");
			
		}
		return noiseMeasurementPanel;
	}

	private JComboBox<GainCalMeasurementMode> getSelectMeasurementModeComboBox() {
		if(selectMeasurementModeComboBox == null) {
			// The display order is internal, external, AM, baseband, which differs from the
			// declaration order of the enum.
			GainCalMeasurementMode[] options = new GainCalMeasurementMode[] {
					GainCalMeasurementMode.PHN_INTERNAL,
					GainCalMeasurementMode.PHN_EXTERNAL,
					GainCalMeasurementMode.AM,
					GainCalMeasurementMode.BB
			};
			selectMeasurementModeComboBox = new JComboBox<GainCalMeasurementMode>(options);
			// Each selection writes the chosen mode into CalibManager.gainMeasurementMode.
			selectMeasurementModeComboBox.addActionListener(new ActionListener() {
				
				@Override				
				public void actionPerformed(ActionEvent e) {
					CalibManager.gainMeasurementMode = (GainCalMeasurementMode) selectMeasurementModeComboBox.getSelectedItem();
				}
			});
			// The combo already starts at index 0, so moving to 1 and back to 0 after the listener
			// is attached produces real selection changes; the listener runs and CalibManager
			// starts with PHN_INTERNAL.
			selectMeasurementModeComboBox.setSelectedIndex(1);
			selectMeasurementModeComboBox.setSelectedIndex(0);
		}
		return selectMeasurementModeComboBox;
	}
	
	/**
	 * Building this combo also creates both sliders through their getters if they do not exist
	 * yet.
	 */
	private JComboBox<GainCalAutoMode> getSelectAutoModeComboBox() {
		if(selectAutoModeComboBox == null) {
			GainCalAutoMode[] options = new GainCalAutoMode[] {
					GainCalAutoMode.AUTOMATIC,
					GainCalAutoMode.MANUAL_GAIN,
					GainCalAutoMode.MANUAL_PATH,
					GainCalAutoMode.MANUAL_FULL
			};
			selectAutoModeComboBox = new JComboBox<GainCalAutoMode>(options);
			// Enables only the sliders that the mode leaves manual, for example MANUAL_PATH
			// enables the path slider alone, and then records the mode in
			// CalibManager.gainAutoMode.
			selectAutoModeComboBox.addActionListener(new ActionListener() {
				
				@Override				
				public void actionPerformed(ActionEvent e) {
					// set fields editable 
					switch ((GainCalAutoMode) selectAutoModeComboBox.getSelectedItem()) {
					case AUTOMATIC:
						getNoiseMeasGainSlider().setEnabled(false);
						getNoiseMeasPathSlider().setEnabled(false);
						break;
					case MANUAL_GAIN:
						getNoiseMeasGainSlider().setEnabled(true);
						getNoiseMeasPathSlider().setEnabled(false);
						break;
					case MANUAL_PATH:
						getNoiseMeasGainSlider().setEnabled(false);
						getNoiseMeasPathSlider().setEnabled(true);
						break;
					case MANUAL_FULL:
						getNoiseMeasGainSlider().setEnabled(true);
						getNoiseMeasPathSlider().setEnabled(true);
						break;
					default:
						break;
					}
					CalibManager.gainAutoMode = (GainCalAutoMode) selectAutoModeComboBox.getSelectedItem();
				}
			});
			// The same 1-then-0 selection makes the listener run, so the tab starts in AUTOMATIC
			// with both sliders disabled and CalibManager agreeing.
			selectAutoModeComboBox.setSelectedIndex(1);
			selectAutoModeComboBox.setSelectedIndex(0);
		}
		return selectAutoModeComboBox;
	}
	
	/**
	 * The Markers row holds buttons 0 (Get Markers) and 3 (Default Marker); the Table row holds 1
	 * (Show Device Table) and 2 (Generate Table).
	 */
	private JPanel getCalibPanel() {
		if(calibPanel == null) {
			calibPanel = new JPanel();
			calibPanel.setLayout( new MigLayout( "insets 0 0 7 10", "", "top, align 50%"));
			calibPanel.add( getCalibLabel(), "spanx, growx, pushx, wrap");
			calibPanel.add(new JLabel("Markers"), "pushx");
			calibPanel.add( getCalibButtons()[0], "growx");
			calibPanel.add( getCalibButtons()[3], "growx, wrap");
			calibPanel.add(new JLabel("Table"), "pushx");
			calibPanel.add( getCalibButtons()[1], "growx");
			calibPanel.add( getCalibButtons()[2], "growx");
		}
		return calibPanel;
	}
	
	private APButton[] getCalibButtons() {
		if(calibButtons == null) {
			calibButtons = new APButton[4];
			calibButtons[0] = new APButton("Get Markers");
			calibButtons[1] = new APButton("Show Device Table");
			calibButtons[2] = new APButton("Generate Table");
			calibButtons[3] = new APButton("Default Marker");
			// buttonListener is an instance field initializer, so it has been assigned before the
			// constructor body reaches adaptGUI and this getter. All four buttons share it.
			calibButtons[0].addActionListener(buttonListener);
			calibButtons[1].addActionListener(buttonListener);
			calibButtons[2].addActionListener(buttonListener);
			calibButtons[3].addActionListener(buttonListener);
		}
		return calibButtons;
	}
	
	private JLabel getCalibLabel() {
		if(calibLabel == null) {
			calibLabel = new JLabel("Table generation:");
			calibLabel.setFont(defFont);
		}
		return calibLabel;
	}

	/**
	 * Default points are 0 to 60 dB in 10 dB steps; refreshPanel replaces them with the device's
	 * gain stages.
	 */
	private APSlider getNoiseMeasGainSlider() {
		if(noiseMeasGainSlider == null) {
			noiseMeasGainSlider = new APSlider();
			noiseMeasGainSlider.addNewPoint(0, "0dB");
			noiseMeasGainSlider.addNewPoint(10, "10dB");
			noiseMeasGainSlider.addNewPoint(20, "20dB");
			noiseMeasGainSlider.addNewPoint(30, "30dB");
			noiseMeasGainSlider.addNewPoint(40, "40dB");
			noiseMeasGainSlider.addNewPoint(50, "50dB");
			noiseMeasGainSlider.addNewPoint(60, "60dB");
			noiseMeasGainSlider.setValueDouble(0);
			noiseMeasGainSlider.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					// In this class getMode returns IDLE, so this condition is false and moving
					// the slider alone does not update CalibManager. The gain reaches CalibManager
					// when the start button is pressed or setGain is called.
					if( getMode() == AdditivePhNTab.ResidualMode.MEAS_QUAD || getMode() == AdditivePhNTab.ResidualMode.MEAS) {
						CalibManager.setCalibrationParameters( CalibManager.useHighPass, noiseMeasGainSlider.getValueDouble(), CalibManager.usePath);
					}
				}
			});
		}
		return noiseMeasGainSlider;
	}
	
	/**
	 * Points are DC as 0 and the 5, 20 and 50 MHz paths as their numbers; the numeric value is
	 * what reaches CalibManager.
	 */
	private APSlider getNoiseMeasPathSlider() {
		if(noiseMeasPathSlider == null) {
			noiseMeasPathSlider = new APSlider();
			noiseMeasPathSlider.addNewPoint( 0.0, "DC");
			noiseMeasPathSlider.addNewPoint( 5.0, "5MHz");
			noiseMeasPathSlider.addNewPoint( 20.0, "20MHz");
			noiseMeasPathSlider.addNewPoint( 50.0, "50MHz");
			noiseMeasPathSlider.setValueDouble(0.0);
			noiseMeasPathSlider.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent e) {
					// Only in MANUAL_PATH or MANUAL_FULL is the path pushed, together with the
					// gain CalibManager already holds rather than the slider's gain.
					if( CalibManager.gainAutoMode == GainCalAutoMode.MANUAL_PATH || CalibManager.gainAutoMode == GainCalAutoMode.MANUAL_FULL) {
						// The int cast truncates the slider value, for example 20.0 becomes 20.
						CalibManager.setCalibrationParameters( CalibManager.useHighPass, CalibManager.useGain, (int)noiseMeasPathSlider.getValueDouble());
					}
				}
			});
		}
		return noiseMeasPathSlider;
	}
	
	/**
	 * The checkbox is read only when the start button is pressed, so toggling it has no effect
	 * until the next calibration start.
	 */
	private JCheckBox getNoiseMeasHighpassCheckBox() {
		if( noiseMeasHighpassCheckBox == null) {
			noiseMeasHighpassCheckBox = new JCheckBox();
		}
		return noiseMeasHighpassCheckBox;
	}
	
	private JTextField getNoiseMeasExpectedTextField() {
		if(noiseMeasExpectedTextField == null) {
			// The initial text is -137.0 with one decimal.
			noiseMeasExpectedTextField = new JTextField(String.format("%.1f", -137.0));
			noiseMeasExpectedTextField.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Pressing Enter moves the horizontal marker to the new level and asks
					// CalibManager to regenerate the gain calibration.
					getPlotPanel().setHorizontalMarkers(getExpectedLevel());
					CalibManager.generateGainCalibration();
				}
			});
			// The field is assigned before this line, so getExpectedLevel reaches the cached field
			// here instead of entering this branch again.
			getPlotPanel().setHorizontalMarkers(getExpectedLevel());
		}
		return noiseMeasExpectedTextField;
	}
	
	/**
	 * Six labels whose positions in the array are what getNoiseMeasurementPanel refers to by
	 * index.
	 */
	private JLabel[] getNoiseMeasLabels() {
		if( measLabels == null) {
			measLabels = new JLabel[6];
			measLabels[0] = new JLabel("Measure:");
			measLabels[0].setFont( defFont);
			measLabels[1] = new JLabel("Expected phase noise");
			measLabels[2] = new JLabel("dBc/Hz");
			measLabels[3] = new JLabel("Gain");
			measLabels[4] = new JLabel("Enable highpass");
			measLabels[5] = new JLabel("Filter Path");
		}
		return measLabels;
	}
	
	private final ActionListener buttonListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Matches the event source by identity against the cached buttons, so each button
			// starts exactly one action and unknown sources are ignored.
			if(e.getSource() == getCalibButtons()[0]) {
				updateMarkers();
			} else if (e.getSource() == getCalibButtons()[3]) {
				setDefaultMarker();
			} else if(e.getSource() == getCalibButtons()[1]) {
				showTable();
			} else if (e.getSource() == getCalibButtons()[2]) {
				generateCalibTableFromPlot();
			}
		}

	};
	
	
	/**
	 * Gate shared by every marker and table action: below firmware 0.4.8 it shows a warning naming
	 * the installed version and returns false.
	 */
	private boolean isFirmwareCalibratable() {
		if (!APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(), String.format("0.4.8"))) {
			JOptionPane.showMessageDialog(Gui.gui, String.format("Calibration is only available in firmware 0.4.8 or later. The connected device has %s installed.", ConnectionManager.getCurrentDevice().getFWVersion()), "Newer firmware required", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	private void showTable() {

		// abort if firmware does not support it
		if (!isFirmwareCalibratable()) {
			return;
		}

		// For the 20G family, the in-memory calibration in ConfigManager.cal is shown. Other
		// devices read the device table string, parse it and show it in the older dialog. The
		// dialog result is not used, so nothing is sent back.
		if ( ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			CalibrationEditDialog dialog = new CalibrationEditDialog(Gui.gui, ConfigManager.cal, false);
			dialog.showCalibrationDialog();
		} else {
			ArrayList<double[][]> tab = ConfigManager.convertStringToCalTable(ConnectionManager.getCalibrationTable(true));
			CalibrationEditDialog_OLD dialog = new CalibrationEditDialog_OLD(null, tab, false);
			dialog.showCalibrationDialog();
		}
	}
	
	/**
	 * Replaces all plot markers with one marker per calibration row, taking the frequency from the
	 * row's first value, setting level 0 and numbering from 1.
	 */
	private void updateMarkers() {

		// abort if firmware does not support it
		if (!isFirmwareCalibratable()) {
			return;
		}

		// On the 20G family the rows come from getGainCalMix; otherwise each parsed table block
		// contributes its [0][0] value.
		if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			Calibration cal = new Calibration(ConnectionManager.getCalibrationTable(true));
			getPlotPanel().clearMarkers();
			int count = 1;
			for (double d[] : cal.getGainCalMix()) {
				Marker mark = new Marker(d[0], 0, ConfigManager.getSelectedPlotConfig().yUnit, false);
				mark.number = count++;
				getPlotPanel().addMarker(mark);
			}
			getPlotPanel().refreshMarkerList();
			
		} else {
			ArrayList<double[][]> tab = ConfigManager.convertStringToCalTable(ConnectionManager.getCalibrationTable(true));
			getPlotPanel().clearMarkers();
			int count = 1;
			for(double[][] d : tab) {
				Marker mark = new Marker( d[0][0], 0, ConfigManager.getSelectedPlotConfig().yUnit, false);
				mark.number = count++;
				getPlotPanel().addMarker( mark);
			}
			getPlotPanel().refreshMarkerList();
		}
	}
	
	/**
	 * Replaces the markers with a fixed list; the marker frequencies later become the table
	 * columns in generateGainCalibration and the related methods.
	 */
	@Override
	public void setDefaultMarker() {
		
		// abort if firmware does not support it
		if (!isFirmwareCalibratable()) {
			return;
		}

		getPlotPanel().clearMarkers();
		// Seventy frequencies in ascending order from 62 kHz to 52 MHz, numbered 1 to 70 as they
		// are added.
		double[] markerFreqs = {62e3, 70e3, 200e3, 600e3, 1e6, 1.4e6, 2.11e6, 2.9e6, 3.5e6, 3.84e6, 4.53e6, 4.77e6, 5.0e6, 5.18e6, 5.21e6, 5.4e6, 5.67e6, 5.93e6, 6.38e6, 6.8e6, 7e6, 7.4e6, 7.6e6, 7.85e6, 8.14e6, 8.43e6, 8.76e6, 9.31e6, 9.93e6, 10e6, 10.1e6, 11.6e6, 12.5e6, 13.3e6, 14.3e6, 15.6e6, 16.7e6, 17.9e6, 19.0e6, 20.0e6, 22.2e6, 23.8e6, 25.1e6, 26.3e6, 28.6e6, 30.3e6, 31.5e6, 32.2e6, 33.4e6, 34.2e6, 34.9e6, 35.6e6, 36.2e6, 37.3e6, 38.5e6, 40.2e6, 41.7e6, 43.5e6, 45.0e6, 46.0e6, 46.8e6, 47.5e6, 48.1e6, 48.5e6, 48.7e6, 49.4e6, 49.58e6, 49.6e6, 49.7e6, 52.0e6};
		int count = 1;
		for(double f : markerFreqs) {
			Marker mark = new Marker( f, 0, ConfigManager.getSelectedPlotConfig().yUnit, false);
			mark.number = count++;
			getPlotPanel().addMarker( mark);
		}
		getPlotPanel().refreshMarkerList();
	}
	
	/**
	 * Builds one table block: a header "marker;0;f1;f2;..." followed by one line per gain stage
	 * and path, in gain-major order, matching the index g*paths.length+p used when the series were
	 * collected. Each cell is the interpolated measured level minus the expected level, e.g.
	 * -130.0 measured against -132.1 expected gives 2.1. A missing series yields 0 in every cell.
	 * The returned text ends with a newline, so blocks can be concatenated.
	 */
	private String addTable(String marker, double[] freqs, double gainStages[], String[] paths, PlotDataset[] data) {
		String calTable = marker + ";0";
		for(double f : freqs) {
			calTable += String.format(";%.2f", f);
		}
		
		String line = "";
		for(int g = 0; g < gainStages.length; g++) {
			for(int p = 0; p < paths.length; p++) {
				// Starting each line anew drops the previous block's values. "%.0f" prints a gain
				// of 26.0 as "26".
				line = String.format("0;%.0f", gainStages[g]);
				for(double f : freqs) {
					double prevCal = 0;
					// interpolatePointAt already returns 0 for a null dataset, which would give 0
					// minus the expected level, for example 137.0 at -137.0. The next line forces
					// 0 in that case instead.
					double newCal = interpolatePointAt(data[g*paths.length+p], f) - getExpectedLevel();
					double correction = data[g*paths.length + p] == null ? 0 : newCal;
					line += String.format(";%.1f", prevCal + correction);
				}
				calTable += "\n" + line;
			}
		}
		calTable += "\n";
		
		return calTable;
	}
	
	/**
	 * Builds a block with header "marker;nG;nF;nP;f1;..." and one line per (gain, filter, power)
	 * combination. The line order must match index = iG*nF*nP + iF*nP + iP, which is also how the
	 * data array was filled. For example, with 3 filters and 1 power level, gain 1 and filter 2
	 * map to index 5. Like addTable, this block ends with a newline, so blocks can be
	 * concatenated.
	 */
	private String addAdvancedGainTableTable(String marker, double expectedLevel, double[] freqs, double gainStage[], double[] filter, double[] power, PlotDataset[] data) {
		final int nG = gainStage.length;
		final int nF = filter.length;
		final int nP = power.length;
		StringBuffer calTable = new StringBuffer(String.format("%s;%d;%d;%d", marker, nG, nF, nP));
		
		for(double f : freqs) {
			calTable.append(String.format(";%.2f", f));
		}
		for (int iG = 0; iG < nG; iG++) {
			for (int iF = 0; iF < nF; iF++) {
				for (int iP = 0; iP < nP; iP++) {
					// Gain and filter are printed without decimals and power with one, for example
					// "0;20;5;0.0".
					StringBuffer line = new StringBuffer(String.format("0;%.0f;%.0f;%.1f", gainStage[iG], filter[iF], power[iP]));
					int index = iG * nF * nP + iF * nP + iP;
					PlotDataset dataset = data[index];
					for(double f : freqs) {
						// The expected level comes from the parameter, not the text field, so each
						// block can be measured against its own reference.
						double correction = dataset == null ? 0 : interpolatePointAt(dataset, f) - expectedLevel;
						line.append(String.format(";%.1f",correction ));
					}
					calTable.append(String.format("\n%s", line.toString()));
				}
			}
		}
		calTable.append("\n");
		return calTable.toString();
	}
	
	/**
	 * Builds tables from the current plots and loads the internal and baseband parts into
	 * Calibrator; the table is not sent to the device here.
	 */
	@Override
	public void generateGainCalibration() {
		
		
		// abort if firmware does not support it or the expected level does not parse
		if (!isFirmwareCalibratable() || !isExpectedLevelValid()) {
			return;
		}

		// Calibrator is reset first, so any category not found below stays cleared instead of
		// keeping earlier values.
		Calibrator.reset();
		
		List<Marker> markers = getPlotPanel().getMarkers();
		// Columns follow the marker list order. With no markers the header has no frequencies and
		// every line holds only its gain.
		double freqs[] = new double[markers.size()];
		for(int i = 0; i < markers.size(); i++) {
			freqs[i] = markers.get(i).getFrequency();
		}
		if( ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			// Each array has one slot per gain stage and path at index g*3+p, for example gain
			// index 2 on path BP50M gives slot 8.
			double[] gainStages = ConnectionManager.getGainStages();
			String[] paths = new String[] {"BP5M", "BP20M", "BP50M"};
			PlotDataset intSeries[] = new PlotDataset[gainStages.length*paths.length];
			PlotDataset extSeries[] = new PlotDataset[gainStages.length*paths.length];
			PlotDataset amSeries[] = new PlotDataset[gainStages.length*paths.length];
			PlotDataset bbSeries[] = new PlotDataset[gainStages.length*paths.length];
			
			boolean useInt = false;
			boolean useExt = false;
			boolean useAM = false;
			boolean useBB = false;
			
			List<PlotDataset> plotDataset = getPlotPanel().getPlots();

			String expectedInt;
			String expectedExt;
			String expectedAM;
			String expectedBB;
			// Names such as "intcal20dB_BP5M" are compared ignoring case. The else-if chain puts a
			// dataset into at most one category, and because the loop does not stop at a match,
			// the last plot with a given name wins.
			for(int g = 0; g < gainStages.length; g++) {
				for(int p = 0; p < paths.length; p++) {
					expectedInt = String.format("%s%.0fdB_%s", "intcal", gainStages[g],paths[p]);
					expectedExt = String.format("%s%.0fdB_%s", "extcal", gainStages[g],paths[p]);
					expectedAM = String.format("%s%.0fdB_%s", "amcal", gainStages[g],paths[p]);
					expectedBB = String.format("%s%.0fdB_%s", "bbcal", gainStages[g],paths[p]);
					// try find series objects
					synchronized (plotDataset) {
						// The scan holds the monitor of the list returned by getPlots for its
						// whole length.
						for(PlotDataset dataset : plotDataset) {
							if(dataset.getName().equalsIgnoreCase(expectedInt)) {
								intSeries[g*paths.length+p] = dataset;
								useInt = true;
								Log.d("found INT series for %s", expectedInt);
							} else if(dataset.getName().equalsIgnoreCase(expectedExt)) {
								extSeries[g*paths.length+p] = dataset;
								useExt = true;
								Log.d("found EXT series for %s", expectedExt);
							} else if( dataset.getName().equalsIgnoreCase(expectedAM)) {
								amSeries[g*paths.length+p] = dataset;
								useAM = true;
								Log.d("found AM series for %s", expectedAM);
							} else if( dataset.getName().equalsIgnoreCase(expectedBB)) {
								bbSeries[g*paths.length + p] = dataset;
								useBB = true;
								Log.d("found BB series for %s", expectedBB);
							}
						}
					}
				}
			}
			
			// generate int cal string
			String calTable = "";
			// Blocks are appended in the order internal, external, AM, baseband, and only for
			// categories where at least one dataset was found.
			if( useInt) {
				calTable += addTable("33000", freqs, gainStages, paths, intSeries);
			}
			
			// generate ext cal string
			if( useExt) {
				calTable += addTable("33005", freqs, gainStages, paths, extSeries);
			}

			// generate AM cal string
			if( useAM) {
				calTable += addTable("33006", freqs, gainStages, paths, amSeries);
			}

			// generate BB cal string
			if( useBB) {
				calTable += addTable("33007", freqs, gainStages, paths, bbSeries);
			}

			// The external and AM blocks are parsed and logged with the rest but are not passed to
			// Calibrator below.
			Calibration calib = new Calibration(calTable);
			Log.d("added calibration (%s%s%s%s):\n%s", useInt?"int":"", useExt?"ex":"", useAM?"am":"", useBB?"bb":"", calib.convertToString(false));

			// Without internal data the gain table is set to null, so Calibrator holds no stale
			// gain correction.
			if(useInt) {
				Calibrator.setGainCal( calib.getGainCalMix(), gainStages);
			} else {
				Calibrator.setGainCal( null, null);
			}
			
			if(useBB) {
				Calibrator.setBBCal( calib.getGainCalBB(), gainStages);
			} else {
				Calibrator.setBBCal( null, null);
			}
			Log.d("Calibrator:\n%s", Calibrator.convertToString());
		} else {
			// Devices outside the 20G family use seven datasets named "calBoth0dB" to
			// "calBoth60dB", matched exactly and case-sensitively; the first match is kept.
			PlotDataset[] gainSeries = new PlotDataset[7];
			
			List<PlotDataset> plotDataset = getPlotPanel().getPlots();

			String expectedNameA;
			for(int i = 0; i < 7; i++) {
				expectedNameA = String.format("calBoth%.0fdB", (double)(i*10));
				synchronized (plotDataset) {
					for(PlotDataset dataset : plotDataset) {
						if(dataset.getName().equals(expectedNameA)) {
							gainSeries[i] = dataset;
							break;
						}
					}
				}
				if(gainSeries[i] == null) {
					Log.d("no CC series found for %s", expectedNameA);
				}
			}
			
			// The device's current table is stored in ConfigManager, so getCorrectionFromCalTable
			// below adds the new corrections on top of the existing ones.
			String currentCalTableStr = ConnectionManager.getCalibrationTable(false);
			ConfigManager.setCalTable(currentCalTableStr);
			
			String calTable = "33000;0";
			for(double f : freqs) {
				calTable += String.format(";%.2f", f);
			}

			// Each gain gets two lines, board A then board B. Each cell is the existing value plus
			// measured minus expected, for example 1.5 + (-135.0 - -137.0) = 3.5.
			for(int g = 0; g < gainSeries.length; g++) {
				calTable += String.format("\n0;%d", g*10);
				for(double f : freqs) {
					calTable += String.format(";%.1f", ConfigManager.getCorrectionFromCalTable(ConnectionManager.Board.A, g*10, f) + (gainSeries[g] == null ? 0 : interpolatePointAt(gainSeries[g], f) - getExpectedLevel()));
				}
				calTable += String.format("\n0;%d", g*10);
				for(double f : freqs) {
					calTable += String.format(";%.1f", ConfigManager.getCorrectionFromCalTable(ConnectionManager.Board.B, g*10, f) + (gainSeries[g] == null ? 0 : interpolatePointAt(gainSeries[g], f) - getExpectedLevel()));
				}
			}
			ArrayList<double[][]> table = ConfigManager.convertStringToCalTable(calTable);
			Log.w("Generated old calibration -> saved nowhere!", table);
		}

		// Every path that passes the first checks ends here, writing the level used to the
		// calibration folder.
		saveExpectedLevelToCalibrationFolder();
	}

	/**
	 * Same flow as generateGainCalibration, but internal data is split into three tables and built
	 * with addAdvancedGainTableTable.
	 */
	@Override
	public void generateNewGainCalibration() {
		
		
		// abort if firmware does not support it or the expected level does not parse
		if (!isFirmwareCalibratable() || !isExpectedLevelValid()) {
			return;
		}

		Calibrator.reset();
		
		List<Marker> markers = getPlotPanel().getMarkers();
		double freqs[] = new double[markers.size()];
		for(int i = 0; i < markers.size(); i++) {
			freqs[i] = markers.get(i).getFrequency();
		}
		if( ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			// There is a single power level of 0, so index = iG*3*1 + iF*1 + 0, for example gain
			// index 1 on BP50M gives 5.
			double[] gainStage = ConnectionManager.getGainStages();
			
			// path labels
			String[] filter = new String[] {
					"BP5M", 
					"BP20M", 
					"BP50M"
			};
			// power levels
			double power[] = new double[] {
					0
			};
			PlotDataset intSub2GSeries[] = new PlotDataset[gainStage.length * filter.length * power.length];
			PlotDataset intSub2GPreSeries[] = new PlotDataset[gainStage.length * filter.length * power.length];
			PlotDataset intSup2GSeries[] = new PlotDataset[gainStage.length * filter.length * power.length];
			PlotDataset extSeries[] = new PlotDataset[gainStage.length * filter.length * power.length];
			PlotDataset amSeries[] = new PlotDataset[gainStage.length * filter.length * power.length];
			PlotDataset bbSeries[] = new PlotDataset[gainStage.length * filter.length * power.length];
			
			boolean useSub2GInt = false;
			boolean useSub2GIntPre = false;
			boolean useSup2GInt = false;
			
			boolean useExt = false;
			boolean useAM = false;
			boolean useBB = false;
			
			List<PlotDataset> plotDataset = getPlotPanel().getPlots();

			String expectedSub2GInt; /** int cal <2G without preamp*/
			String expectedSub2GIntPre; /** int cal <2G with preamp*/
			String expectedSup2GInt; /** int cal >2G with preamp*/
			String expectedExt;
			String expectedAM;
			String expectedBB;
			for (int iG = 0; iG < gainStage.length; iG++) {
				for(int iF = 0; iF < filter.length; iF++) {
					for (int iP = 0; iP < power.length; iP++) {
						// Names such as "1G_intcal20dB_BP5M_PRE" are compared ignoring case. The
						// 1G_ or 3G_ prefix and the _NO or _PRE suffix decide which of the three
						// internal tables a dataset feeds.
						expectedSub2GInt = String.format("1G_%s%.0fdB_%s_NO",		"intcal",gainStage[iG], filter[iF]);
						expectedSub2GIntPre = String.format("1G_%s%.0fdB_%s_PRE",	"intcal",gainStage[iG], filter[iF]);
						expectedSup2GInt = String.format("3G_%s%.0fdB_%s_PRE",		"intcal",gainStage[iG], filter[iF]);
						
						expectedExt = String.format("%s%.0fdB_%s", "extcal", gainStage[iG],filter[iF]);
						expectedAM = String.format("%s%.0fdB_%s", "amcal", gainStage[iG],filter[iF]);
						expectedBB = String.format("%s%.0fdB_%s", "bbcal", gainStage[iG],filter[iF]);
						
						// try find series objects
						synchronized (plotDataset) {
							for(PlotDataset dataset : plotDataset) {
								// The index is constant for one gain, filter and power combination
								// and matches the line order that addAdvancedGainTableTable
								// writes.
								final int index = iG * filter.length * power.length + iF * power.length + iP;
								if(dataset.getName().equalsIgnoreCase(expectedSub2GInt)) {
									intSub2GSeries[index] = dataset;
									useSub2GInt = true;
									Log.d("found INT series <2G (no preamp) for %s", expectedSub2GInt);
								} else if(dataset.getName().equalsIgnoreCase(expectedSub2GIntPre)) {
									intSub2GPreSeries[index] = dataset;
									useSub2GIntPre = true;
									Log.d("found INT series <2G (preamp) for %s", expectedSub2GIntPre);
								} else if(dataset.getName().equalsIgnoreCase(expectedSup2GInt)) {
									intSup2GSeries[index] = dataset;
									useSup2GInt = true;
									Log.d("found INT series >2G for %s", expectedSup2GInt);
								} else if(dataset.getName().equalsIgnoreCase(expectedExt)) {
									extSeries[index] = dataset;
									useExt = true;
									Log.d("found EXT series for %s", expectedExt);
								} else if( dataset.getName().equalsIgnoreCase(expectedAM)) {
									amSeries[index] = dataset;
									useAM = true;
									Log.d("found AM series for %s", expectedAM);
								} else if( dataset.getName().equalsIgnoreCase(expectedBB)) {
									bbSeries[index] = dataset;
									useBB = true;
									Log.d("found BB series for %s", expectedBB);
								}
							}
						}
					}
				}
			}
			
			// generate int cal string
			String calTable = "";
			// The two 1 GHz tables use -132.1 and the 3 GHz table uses -124.3, the same levels
			// startCalibrationMeasurement sets for those passes.
			if( useSub2GInt) {
				calTable += addAdvancedGainTableTable("33201", -132.1, freqs, gainStage, getNumericFilters(filter), power, intSub2GSeries);
			}
			if (useSub2GIntPre) {
				calTable += addAdvancedGainTableTable("33203", -132.1, freqs, gainStage, getNumericFilters(filter), power, intSub2GPreSeries);
			}
			if (useSup2GInt) {
				calTable += addAdvancedGainTableTable("33202", -124.3, freqs, gainStage, getNumericFilters(filter), power, intSup2GSeries);
			}
			
			// generate ext cal string
			if( useExt) {
				// External, AM and baseband blocks keep the older addTable format and measure
				// against the text-field level.
				calTable += addTable("33005", freqs, gainStage, filter, extSeries);
			}

			// generate AM cal string
			if( useAM) {
				calTable += addTable("33006", freqs, gainStage, filter, amSeries);
			}

			// generate BB cal string
			if( useBB) {
				calTable += addTable("33007", freqs, gainStage, filter, bbSeries);
			}

			Log.e("new calibration:\n%s", calTable);
			// Each internal table and the baseband table is either loaded into Calibrator or set
			// to null; external and AM data only appear in the logged text.
			Calibration calib = new Calibration(calTable);

			if(useSub2GInt) {
				Calibrator.setAdv1GGainCal( calib.getAdv1GGainCal(), gainStage);
			} else {
				Calibrator.setAdv1GGainCal( null, null);
			}
			if (useSub2GIntPre) {
				Calibrator.setAdv1GPreGainCal( calib.getAdv1GPreGainCal(), gainStage);
			} else {
				Calibrator.setAdv1GPreGainCal( null, null);
			}
			if (useSup2GInt) {
				Calibrator.setAdv3GGainCal( calib.getAdv3GGainCal(), gainStage);
			} else {
				Calibrator.setAdv3GGainCal( null, null);
			}
			
			if(useBB) {
				Calibrator.setBBCal( calib.getGainCalBB(), gainStage);
			} else {
				Calibrator.setBBCal( null, null);
			}
			Log.d("Calibrator:\n%s", Calibrator.convertToString());
		} else {
			// Same as the older-device branch of generateGainCalibration: the result is only
			// parsed and logged.
			PlotDataset[] gainSeries = new PlotDataset[7];
			
			List<PlotDataset> plotDataset = getPlotPanel().getPlots();

			String expectedNameA;
			for(int i = 0; i < 7; i++) {
				expectedNameA = String.format("calBoth%.0fdB", (double)(i*10));
				synchronized (plotDataset) {
					for(PlotDataset dataset : plotDataset) {
						if(dataset.getName().equals(expectedNameA)) {
							gainSeries[i] = dataset;
							break;
						}
					}
				}
				if(gainSeries[i] == null) {
					Log.d("no CC series found for %s", expectedNameA);
				}
			}
			
			String currentCalTableStr = ConnectionManager.getCalibrationTable(false);
			ConfigManager.setCalTable(currentCalTableStr);
			
			String calTable = "33000;0";
			for(double f : freqs) {
				calTable += String.format(";%.2f", f);
			}

			for(int g = 0; g < gainSeries.length; g++) {
				calTable += String.format("\n0;%d", g*10);
				for(double f : freqs) {
					calTable += String.format(";%.1f", ConfigManager.getCorrectionFromCalTable(ConnectionManager.Board.A, g*10, f) + (gainSeries[g] == null ? 0 : interpolatePointAt(gainSeries[g], f) - getExpectedLevel()));
				}
				calTable += String.format("\n0;%d", g*10);
				for(double f : freqs) {
					calTable += String.format(";%.1f", ConfigManager.getCorrectionFromCalTable(ConnectionManager.Board.B, g*10, f) + (gainSeries[g] == null ? 0 : interpolatePointAt(gainSeries[g], f) - getExpectedLevel()));
				}
			}
			ArrayList<double[][]> table = ConfigManager.convertStringToCalTable(calTable);
			Log.w("Generated old calibration -> saved nowhere!", table);
		}

		saveExpectedLevelToCalibrationFolder();
	}
	
	/**
	 * Maps filter labels to numbers: "BP5M", "BP20M" and "BP50M" give 5, 20 and 50, and "DC" gives
	 * 0. An unknown label keeps the default 0.0, and a null array gives an empty result.
	 */
	private double[] getNumericFilters(String[] filter) {
		if(filter == null) {
			return new double[0];
		}
		double[] output = new double[filter.length];
		for(int i = 0; i < filter.length; i++) {
			if("DC".equals(filter[i])) {
				output[i] = 0.0;
			}
			if("BP50M".equals(filter[i])) {
				output[i] = 50.0;
			}
			if("BP20M".equals(filter[i])) {
				output[i] = 20.0;
			}
			if("BP5M".equals(filter[i])) {
				output[i] = 5.0;
			}
		}
		
		return output;
	}
	/**
	 * Unlike the other builders, this does not reset Calibrator. It builds a single internal
	 * block, lets the user edit it, and sends it to the device only if the dialog returns 1.
	 */
	public void generateCalibTableFromPlot() {
		
		// abort if firmware does not support it or the expected level does not parse
		if (!isFirmwareCalibratable() || !isExpectedLevelValid()) {
			return;
		}

		List<Marker> markers = getPlotPanel().getMarkers();
		double freqs[] = new double[markers.size()];
		for(int i = 0; i < markers.size(); i++) {
			freqs[i] = markers.get(i).getFrequency();
		}
		
		if( ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			double[] gainStages = ConnectionManager.getGainStages();
			String[] paths = new String[] {"BP5M", "BP20M", "BP50M"};
			PlotDataset gainSeries[] = new PlotDataset[gainStages.length*paths.length];
			
			List<PlotDataset> plotDataset = getPlotPanel().getPlots();

			String expectedName;
			for(int g = 0; g < gainStages.length; g++) {
				for(int p = 0; p < paths.length; p++) {
					expectedName = String.format("%s%.0fdB_%s", "intcal", gainStages[g],paths[p]);
					// On ANALOG20G_2A, and on ANALOG20G_2B or newer boards, gains below 13 dB look
					// up a "_DC" dataset. All three paths of such a gain then read the same plot;
					// the extra paths[p] argument is ignored by String.format.
					if( ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG20G_2A && gainStages[g] < 13) {
						expectedName = String.format("%s%.0fdB_DC", "intcal", gainStages[g],paths[p]);
					}
					if( ConnectionManager.getCurrentDevice().hasAnalogOrNewer(APDevice.AnalogBoard.ANALOG20G_2B) && gainStages[g] < 13) {
						expectedName = String.format("%s%.0fdB_DC", "intcal", gainStages[g],paths[p]);
					}
					// try find series objects
					synchronized (plotDataset) {
						// Stops at the first case-insensitive match, so here the first plot with a
						// given name wins.
						for(PlotDataset dataset : plotDataset) {
							if(dataset.getName().equalsIgnoreCase(expectedName)) {
								gainSeries[g*paths.length+p] = dataset;
								Log.d("found CC series for %s", expectedName);
								break;
							}
						}
					}
					if(gainSeries[g*paths.length+p] == null) {
						Log.d("no CC series found for %s", expectedName);
					}
				}
			}
			
			// Builds the same lines as addTable but without a trailing newline, since this block
			// is not joined to others.
			String calTable = "33000;0";
			for(double f : freqs) {
				calTable += String.format(";%.2f", f);
			}
			Log.d("first line: %s", calTable);
			String line = "";
			for(int g = 0; g < gainStages.length; g++) {
				for(int p = 0; p < paths.length; p++) {
					line = String.format("0;%.0f", gainStages[g]);
					for(double f : freqs) {
						double prevCal = 0;
						// A missing dataset gives a correction of 0 instead of minus the expected
						// level.
						double newCal = gainSeries[g*paths.length + p] == null ? 0 : interpolatePointAt(gainSeries[g*paths.length + p], f) - getExpectedLevel();
						line += String.format(";%.1f", prevCal + newCal);
					}
					calTable += "\n" + line;
				}
			}

			// The parsed table is loaded into Calibrator before the dialog opens, so the
			// coefficient plot saved at the end reflects this table even if the edit is cancelled.
			Calibration calib = new Calibration(calTable);
			Calibrator.setGainCal( calib.getGainCalMix(), gainStages);
			CalibrationEditDialog dialog = new CalibrationEditDialog(Gui.gui, calib, true);
			int select = dialog.showCalibrationDialog();
			// Only a result of 1 sends the edited table to the device and replaces
			// ConfigManager.cal with it.
			if(select == 1) {
				String newTable = dialog.getCalibration().convertToString();
				ConnectionManager.sendCalibrationTable(newTable);
				ConfigManager.cal = new Calibration(newTable);
			}
		} else {
			PlotDataset[] gainSeries = new PlotDataset[7];
			
			List<PlotDataset> plotDataset = getPlotPanel().getPlots();

			String expectedNameA;
			for(int i = 0; i < 7; i++) {
				expectedNameA = String.format("calBoth%.0fdB", (double)(i*10));
				synchronized (plotDataset) {
					for(PlotDataset dataset : plotDataset) {
						if(dataset.getName().equals(expectedNameA)) {
							gainSeries[i] = dataset;
							break;
						}
					}
				}
				if(gainSeries[i] == null) {
					Log.d("no CC series found for %s", expectedNameA);
				}
			}
			
			// The device table is read again and kept, so the edited block can be merged into it
			// under the "33000" key before sending.
			String currentCalTableStr = ConnectionManager.getCalibrationTable(true);
			ConfigManager.setCalTable(currentCalTableStr);
			
			String calTable = "33000;0";
			for(double f : freqs) {
				calTable += String.format(";%.2f", f);
			}

			for(int g = 0; g < gainSeries.length; g++) {
				calTable += String.format("\n0;%d", g*10);
				for(double f : freqs) {
					calTable += String.format(";%.1f", ConfigManager.getCorrectionFromCalTable(ConnectionManager.Board.A, g*10, f) + (gainSeries[g] == null ? 0 : interpolatePointAt(gainSeries[g], f) - getExpectedLevel()));
				}
				calTable += String.format("\n0;%d", g*10);
				for(double f : freqs) {
					calTable += String.format(";%.1f", ConfigManager.getCorrectionFromCalTable(ConnectionManager.Board.B, g*10, f) + (gainSeries[g] == null ? 0 : interpolatePointAt(gainSeries[g], f) - getExpectedLevel()));
				}
			}
			ArrayList<double[][]> table = ConfigManager.convertStringToCalTable(calTable);
			CalibrationEditDialog_OLD dialog = new CalibrationEditDialog_OLD(null, table, true);
			int select = dialog.showCalibrationDialog();
			if(select == 1) {
				calTable = ConfigManager.getMergedCalTable("33000", currentCalTableStr, ConfigManager.convertCalTableToString(dialog.getTable()));
				ConnectionManager.sendCalibrationTable(calTable);			
			}
		}
		
		saveExpectedLevelToCalibrationFolder();
		
		// The coefficient plot reads Calibrator, so it shows the gain table set above, or whatever
		// Calibrator held on older devices.
		saveCalibrationCoefficientsPlot(FileManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "plots/gainCalibrationCoefficients.png"));
	}

	/**
	 * Writes the current expected level into genericCalCertificate/expectedLevel.txt in the
	 * device's calibration folder.
	 */
	private void saveExpectedLevelToCalibrationFolder() {
		File file = new File(FileManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "genericCalCertificate/expectedLevel.txt"));
		Log.d("saving file %s", file.getAbsolutePath());
		// If the file cannot be created or overwritten, the method returns without writing and
		// without a message.
		if(!Helper.createFile(file, Helper.FileCreation.OVERWRITE, false)) {
			return;
		}
		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file.getAbsolutePath(), false)));
			// The file holds a single number with one decimal and no line break, for example
			// "-132.1".
			out.print(String.format("%.1f", getExpectedLevel()));
			out.close();
		} catch (IOException e) {
			Log.exception(e);
		}
	}
	
	/**
	 * Returns the level at frequency f by linear interpolation between neighbouring points of the
	 * dataset's spurious-data series. Points are read in index order, and the first segment with
	 * x1 <= f <= x2 is used.
	 */
	private double interpolatePointAt(PlotDataset dataset, double f) {
		if( dataset == null) {
			return 0;
		}
		XYSeries s = dataset.getSpuriousData();		
		for(int i = 0; i < s.getItemCount()-1; i++) {
			XYDataItem d1 = s.getDataItem(i);
			XYDataItem d2 = s.getDataItem(i+1);
			if ( f >= d1.getXValue() && f <= d2.getXValue()) {
				double f1 = d1.getXValue();
				double f2 = d2.getXValue();
				double y1 = d1.getYValue();
				double y2 = d2.getYValue();
				// For example, between (1e6, -130) and (2e6, -134), f = 1.5e6 gives -130 +
				// (-4)*0.5 = -132.
				return y1 + (y2 - y1) * ( f - f1) / (f2 - f1);
			}
		}
		// A frequency outside the series takes the level of the nearest end point instead of being
		// extrapolated.
		if( f < s.getDataItem(0).getXValue()) {
			return s.getDataItem(0).getYValue();
		} else if( f > s.getDataItem(s.getItemCount()-1).getXValue()) {
			return s.getDataItem(s.getItemCount()-1).getYValue();
		}
		return 0;
	}
	
	/**
	 * Returns 0 when the text field does not parse; the calibration actions check the field with
	 * isExpectedLevelValid first, so no correction is computed from that 0.
	 */
	private double getExpectedLevel() {
		double expectedLevel = 0;
		try {
			expectedLevel = Double.parseDouble( getNoiseMeasExpectedTextField().getText());
		} catch (NumberFormatException e) {}
		return expectedLevel;
	}
	
	/**
	 * Shows an error and returns false when the expected level field does not parse, so the
	 * calibration action returns early.
	 */
	private boolean isExpectedLevelValid() {
		try {
			Double.parseDouble( getNoiseMeasExpectedTextField().getText());
			return true;
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(Gui.gui, String.format("The expected level '%s' is not a number.", getNoiseMeasExpectedTextField().getText()), "Invalid expected level", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	private void setExpectedLevel(double level) {
		getNoiseMeasExpectedTextField().setText(String.format("%.1f", level));
		// The marker is set from the text read back, so it matches the rounded value, for example
		// -132.14 becomes -132.1.
		getPlotPanel().setHorizontalMarkers(getExpectedLevel());
	}

	@Override
	public void setPhaseError(double errorDegree0, double errorDegree1, boolean nA, boolean xCorr) {
		// nothing to do here
	}
	
	/**
	 * Intentionally empty here; the tab keeps no residual mode of its own.
	 */
	private void setMode( AdditivePhNTab.ResidualMode newMode) {}

	/**
	 * Always IDLE, which keeps the gain slider listener from pushing values to CalibManager.
	 */
	@Override
	public AdditivePhNTab.ResidualMode getMode() {
		return AdditivePhNTab.ResidualMode.IDLE;
	}

	@Override
	public void refreshPhaseThreshold() {}

	@Override
	public void refreshBeat(double[][] beatLimits) {}

	@Override
	public void signalMeasurementStatus(boolean running) {}

	/**
	 * Rebuilds the gain slider from the device's gain stages and resets it to 0. The measurement
	 * combo goes back to the single XCORR entry, as in adaptGUI.
	 */
	public void refreshPanel() {
		try {
			double[] gainList = ConnectionManager.getGainStages();
			getNoiseMeasGainSlider().clearPoints();
			for(double gain : gainList) {
				getNoiseMeasGainSlider().addNewPoint(gain, String.format("%.0fdB", gain));
			}
			getNoiseMeasGainSlider().setValueDouble(0);
		} catch (NullPointerException e) {
			try {
				if(ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
					getNoiseMeasGainSlider().clearPoints();
					getNoiseMeasGainSlider().addNewPoint(0, "0dB");
					getNoiseMeasGainSlider().addNewPoint(20, "20dB");
					getNoiseMeasGainSlider().addNewPoint(26, "26dB");
					getNoiseMeasGainSlider().addNewPoint(46, "46dB");
					getNoiseMeasGainSlider().setValueDouble(0);
				} else {
					getNoiseMeasGainSlider().clearPoints();
					getNoiseMeasGainSlider().addNewPoint(0, "0dB");
					getNoiseMeasGainSlider().addNewPoint(10, "10dB");
					getNoiseMeasGainSlider().addNewPoint(20, "20dB");
					getNoiseMeasGainSlider().addNewPoint(30, "30dB");
					getNoiseMeasGainSlider().addNewPoint(40, "40dB");
					getNoiseMeasGainSlider().addNewPoint(50, "50dB");
					getNoiseMeasGainSlider().addNewPoint(60, "60dB");
					getNoiseMeasGainSlider().setValueDouble(0);
				}
			} catch (NullPointerException e2) {}
		}
		// Refreshes the slider so the new tick labels are painted; any failure is only logged.
		try {
			getNoiseMeasGainSlider().updateUI();
		} catch (Exception e) {
			Log.exception(e);
		}
		
		DefaultComboBoxModel<String> dutModel = new DefaultComboBoxModel<String>();
		dutModel.addElement(RefMeas.XCORR.getDesc());
		getMeasurementSelectionComboBox().setModel(dutModel);		

	}

	@Override
	public void setRefMeasurement(RefMeas refMeas) {
		// SINGLE_A and SINGLE_EQUALDUT are treated as SINGLE before the description is matched.
		if(refMeas == RefMeas.SINGLE_A || refMeas == RefMeas.SINGLE_EQUALDUT) {
			refMeas = RefMeas.SINGLE;
		}
		for(int i = 0; i < getMeasurementSelectionComboBox().getItemCount(); i++) {
			if(!getMeasurementSelectionComboBox().getItemAt(i).equals(refMeas.getDesc())) {
				continue;
			}
			// The index is changed only when it differs, so an unchanged selection triggers no
			// event. If no entry matches the description, the selection is left as it is.
			if(getMeasurementSelectionComboBox().getSelectedIndex() != i) {
				getMeasurementSelectionComboBox().setSelectedIndex(i);
			}
			break;
		}
	}

	/**
	 * Returns null; this tab supplies no beat limits.
	 */
	@Override
	public double[][] getBeatFromTextField() {
		return null;
	}

	/**
	 * On entry the frequency is set to 1 GHz and shown, and the button text is refreshed with
	 * false.
	 */
	public void enterPanel() {
		Config c = ConfigManager.getConfig();
		c.frequency = 1e9;
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		ConfigManager.refreshButtonText(false);
	}
	
	/**
	 * Uses the field directly, so the slider must already exist; the constructor creates it
	 * through adaptGUI.
	 */
	@Override
	public void setGain(double useGain) {
		this.noiseMeasGainSlider.setValueDouble(useGain);
	}

	/**
	 * Like setGain, this relies on the path slider having been created during construction.
	 */
	@Override
	public void setPath(double usePath) {
		this.noiseMeasPathSlider.setValueDouble(usePath);
	}

	public PrintingChartPanel getPrintingChartPanel() {
		return getPlotPanel().getChartPanel();
	}
	@Override
	public void userSavePlotToFile() {
		getPlotPanel().userSavePlotToFile();
	}
	/**
	 * Short debounce: a call within 300 ms of the previous toggle is ignored here and in the start
	 * listener.
	 */
	protected void toggleCalibrationStartButtonStatus() {
		if( toggleFlag) {
			return;
		}
		// The switch between ready and busy happens while holding the start button's monitor, and
		// the start time is recorded for TimeManager.
		synchronized (getStartButton()) {
			if(startButtonReady) {
				setStartButtonBusy();
			} else {
				setStartButtonReady();
			}
			TimeManager.startTime = System.currentTimeMillis();

			// block further toggles for a short time
			toggleFlag = true;

			// A helper thread clears toggleFlag after 300 ms, which reopens the button to clicks.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ThreadManager.sleepMs(300);
					} catch (Exception e) {
					}
					toggleFlag = false;
				}
			}, "waitForStartButton").start();
		}
	}
}
