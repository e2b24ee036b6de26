/*
 * Builds and drives the Swing tab for additive phase noise measurements. It reshapes the inherited
 * setup panel, inserts a phase monitoring sub-tab, and turns button presses into requests handed
 * to ThreadManager. Kphi (in V/rad) is found in a modal dialog: a background thread samples both
 * channels, subtracts a DC offset taken by measureDC, tracks the voltage extremes and hands the
 * limits to CalibManager.refreshBeat. The quad button then steps through MeasurementMode from
 * calibration to the full measurement, while setMode records the running ResidualMode and clears
 * the time traces. Phase traces passed to setPhaseMonitoringTrace feed a chart, max-hold markers,
 * a histogram and a statistics text, and much state is shared through static fields of
 * AdditiveManager, CalibManager and ConfigManager.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.Config.SigDetConfig;
import dorrito.apph.config.Const;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.AdditiveManager;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.CalibManager.PhaseShifter;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.meas.measurements.AdditivePhnMeasurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.component.eStat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.Range;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Tab for the additive phase noise measurement.
 */
public class AdditivePhNTab extends Tab {
	private static final long serialVersionUID = 1L;
	/*---------------------------------------------------------------------------------------------------------
	GUI MEMBERS
	---------------------------------------------------------------------------------------------------------*/	
	// Button
	private JButton quadButton;
	private JButton beatButton;
	private GradientButton kphiButton;
	private JButton phaseButton;
	// Textfield
	private JTextField ref1PowerTextField;
	private JTextField ref2PowerTextField;
	private JPanel phaseMonitoringPanel;
	// Markers
	private Marker3 maxHoldMaxMarker;
	private Marker3 maxHoldMinMarker;
	// TextField
	private JTextField[] preampTextFields;
	private JTextField[] attTextFields;
	// Icons
	private static final Icon greenIcon = new ImageIcon("resources/images/button/green.png");
	private static final Icon redIcon = new ImageIcon("resources/images/button/red.png");
	private static final Icon greenPressedIcon = new ImageIcon("resources/images/button/greenPress.png");
	private static final Icon redPressedIcon = new ImageIcon("resources/images/button/redPress.png");
	private static final Icon disabledIcon = new ImageIcon("resources/images/button/disabled.png");
	// Text
	private static final String ON_TEXT = Lang.get(Lang.Str.SETUP_BUTTON_MONITORPHASE);
	private static final String OFF_TEXT = Lang.get(Lang.Str.SETUP_BUTTON_STOP);
	/*---------------------------------------------------------------------------------------------------------
	NON GUI MEMBERS
	---------------------------------------------------------------------------------------------------------*/	
	private boolean phaseButtonReady = true;
	/**
	 * Single dispatcher for the start, beat, quad, Kphi and phase monitoring buttons, told apart
	 * by event source.
	 */
	private final ActionListener buttonListener = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Runs before any branch, so every press of any of these buttons saves the combo
			// index; enterPanel later maps index 0 to SINGLE and any other index to XCORR.
			ConfigManager.additiveMeasurementSelection = getMeasurementSelectionComboBox().getSelectedIndex();
			if(e.getSource() == getBeatMeasureButton()) {				
				clickOnBeatMeasureButton();
			}
			else if(e.getSource() == getQuadMeasureButton()) {
				clickOnQuadMeasureButton();
			}
			else if(e.getSource() == getKphiMeasureButton()) {
				clickOnKphiMeasureButton();
			}
			else if(e.getSource() == getStartButton()) {
				getPlotTabbedPane().setSelectedComponent(getPlotPanel());
				// The start button works as a toggle by its label: only the localized "measure"
				// text starts a measurement (with frequency search and phase monitoring switched
				// off), any other label asks for STOP.
				if(Lang.get(Lang.Str.SETUP_BUTTON_MEASURE).equalsIgnoreCase(getStartButton().getText())) {
					CalibManager.additiveEnableFreqSearch = false;
					AdditiveManager.phaseMonitoring = false;
					ThreadManager.addMeasRequest(eMeasRequest.START_MEASUREMENT);					
				}
				else {
					ThreadManager.addMeasRequest(eMeasRequest.STOP);
				}
				// Runs in both branches, so the time traces of channels 1 and 2 are cleared on
				// start and on stop alike.
				setMode(ResidualMode.MEAS);
			}
			else if(e.getSource() == getPhaseMonitoringButton()) {
				clickOnPhaseMeasureButton();
			}
		}
	};
	/**
	 * Flipped on every beat button press; it alone decides whether the next press starts or stops
	 * the beat measurement.
	 */
	private boolean beatMeasurementActive = false;
	private boolean phaseMeasurementActive = false;
	/**
	 * Loop condition of the Kphi worker thread; the thread sets it true when it starts, and the
	 * EDT sets it false once the modal Kphi dialog closes.
	 */
	private boolean runKphiMeasurementThread = true;
	/**
	 * Starts true, so the Kphi dialog opens in manual entry mode and its worker only sleeps until
	 * the user unticks "Manual". The value survives between dialogs.
	 */
	private boolean manualMode = true;
	/**
	 * Step of the quad button workflow; only setMeasurementMode writes it, and
	 * clickOnQuadMeasureButton branches on it.
	 */
	private MeasurementMode currentMode = MeasurementMode.NO_SIGNAL;
	/**
	 * Stays all zero until refreshBeat is called; while channel 1's peak-to-peak is zero,
	 * refreshBeatFromGUI passes nothing on. Kphi is shown as half the peak-to-peak value.
	 */
	private final double[][] saveKphiLimits = {{  0,  0,  0 },{  0,  0,  0 }}; // peak-to-peak, min, max; channel 1, channel 2
	private ChartPanel statisticsChartPanel;
	private MarkerChartPanel phaseChartPanel;
	private JFreeChart phaseChart;
	private JPanel statisticsPanel;
	private XYSeriesCollection phaseDataset;
	private JPanel phaseConfigPanel;
	private JCheckBox maxHoldCheckBox;
	private JFreeChart statisticsChart;
	private JComboBox<String> phaseMonitoringTimeSpanComboBox;
	private JTextArea statisticsArea;
	private JPanel statisticsTextPanel;
	
	/**
	 * Every phase sample received since the last reset, feeding the "since start" histogram and
	 * the statistics text; addData appends to it, clears it on null and thins it beyond 2^18
	 * entries.
	 */
	private final List<Double> fullPlot = new ArrayList<Double>();
		
	/*---------------------------------------------------------------------------------------------------------
	CONSTRUCTOR
	---------------------------------------------------------------------------------------------------------*/		
	public AdditivePhNTab(Gui gui, File guiTemplate) {
		super(gui, guiTemplate, MeasurementType.APN_MEASUREMENT);		
		AdditiveManager.setAdditiveTab(this);
		// Markers must exist before adaptGUI, which builds the phase chart panel and hands both
		// max-hold markers to it; in the other order the chart would get null entries.
		createMarkers();
		adaptGUI();
		
		// Plot setup
		getPlotPanel().setAxisLabel(Lang.get(Lang.Str.APN_XLABEL), Lang.get(Lang.Str.APN_YLABEL));
		getPlotPanel().setAxisScale(eScale.LOG, eScale.LIN);
		getPlotPanel().setAxisUnit(eUnit.Hz, eUnit.dBc_p_Hz);
		getPlotPanel().refreshAxes();
		// Other
		signalPanel.setEnableAutoFrequency(false);
		CalibManager.setResidualTab(this);
	}
	
	/*---------------------------------------------------------------------------------------------------------
	CREATION
	---------------------------------------------------------------------------------------------------------*/	
	private void createMarkers() {
		// Two horizontal lines at the stored max-hold limits, drawn without value labels and
		// visible only while AdditiveManager.maxHold is set.
		BasicStroke defaultStroke = new BasicStroke(1);
		maxHoldMinMarker = new Marker3(0, AdditiveManager.maxHoldMin, AdditiveManager.MAXHOLD_COLOR, Marker3.Orientation.HORIZONTAL, null, 0, defaultStroke);
		maxHoldMinMarker.setDrawLines(true).setDrawValue(false).setShowMarker(AdditiveManager.maxHold);
		maxHoldMaxMarker = new Marker3(0, AdditiveManager.maxHoldMax, AdditiveManager.MAXHOLD_COLOR, Marker3.Orientation.HORIZONTAL, null, 0, defaultStroke);
		maxHoldMaxMarker.setDrawLines(true).setDrawValue(false).setShowMarker(AdditiveManager.maxHold);
	}

	/*---------------------------------------------------------------------------------------------------------
	GUI
	---------------------------------------------------------------------------------------------------------*/		
	private void adaptGUI() {
		// Unmapping START button
		for(ActionListener al : getStartButton().getActionListeners()){
			getStartButton().removeActionListener(al);
		}
		// The loop above strips every listener the base class attached, so buttonListener becomes
		// the start button's only handler.
		getStartButton().addActionListener(buttonListener);
		// Adding Phase Monitoring button listener
		getPhaseMonitoringButton().addActionListener(buttonListener);
		// Phase monitoring panel
		getPlotTabbedPane().insertTab(Lang.get(Lang.Str.APN_SUBTAB_PHASEMONITORING_TITLE), null, getPhaseMonitoringPanel(), null, 3);
		// Removing all components
		this.removeAll();
		// Adapt setup panel
		adaptSetupPanel();
		// Disabling auto button
		signalPanel.setShowAuto(false);
		
		// Add settings panel
		this.add(signalPanel, String.format("w %d!, growy", 460));		
		// First row: signal panel fixed at 460 px, setup panel fixed at 500 px, and the plot
		// configuration panel taking the rest before wrapping; the tabbed plot spans the second
		// row.
		this.add(getSetupPanel(), String.format("w %d!, growy", 500));		
		this.add(getPlotPanel().getPlotConfigurationPanel(), "grow, pushx, wrap");
		
		// Add tabbed plot
		this.add(getPlotTabbedPane(), "spanx, grow");
		
		// Swaps the combo to two entries (SINGLE, XCORR) while keeping the prior choice. Example:
		// an old index 3 is clamped to the last entry, 1; an index of -1 leaves the new model's
		// own selection.
		int selectedIndex = getMeasurementSelectionComboBox().getSelectedIndex();
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
		model.addElement(RefMeas.SINGLE.getDesc());
		model.addElement(RefMeas.XCORR.getDesc());
		getMeasurementSelectionComboBox().setModel(model);
		if(selectedIndex >= 0 && selectedIndex < getMeasurementSelectionComboBox().getItemCount()) {
			getMeasurementSelectionComboBox().setSelectedIndex(selectedIndex);
		}
		else if(selectedIndex >= 0) {
			getMeasurementSelectionComboBox().setSelectedIndex(getMeasurementSelectionComboBox().getItemCount() - 1);
		}
		// The item listener is attached only after the model swap and reselection above, so those
		// programmatic changes do not switch the plot to the time panel.
		initProcedurePanel();
		
		// Starting mode; through setMode this also clears both time traces.
		setMode(ResidualMode.MEAS_BEAT);
		
	}
	        
	/**
	 * Rebuilds the setup panel: offset slider row, configuration buttons row, a filler row, then
	 * the Kphi and calibrate/quad buttons at the bottom.
	 */
	private void adaptSetupPanel() {		
		JPanel setupPanel = this.getSetupPanel();
		setupPanel.removeAll();
		
		setupPanel.add(new JLabel(Lang.get(Lang.Str.APN_LABEL_OFFSET)), "center");
		setupPanel.add(getOffsetSlider(), "spanx, growx, wrap");
		
		setupPanel.add(new JLabel(Lang.get(Lang.Str.APN_LABEL_CONFIG)), "center");				
		setupPanel.add(getAdvancedMeasurementSettingsButton(), "w 100!, h 50!");
		setupPanel.add(getCorrelationButton(), "w 75!, h 50!");
		setupPanel.add(getSupplySettingsButton(), "growx, pushx, h 50!, wrap");		
		
		// Empty label that takes all spare height, pushing the button row to the bottom of the
		// panel.
		setupPanel.add(new JLabel(), "pushy, spanx, wrap");
		
		// Kphi measurement and calibration buttons		
		JPanel buttonPanel = new JPanel(new MigLayout("insets 0, hidemode 0", "", ""));
		
		// Debug builds get a free-text attenuator field in front of the Kphi and quad buttons.
		if(APVersionControl.debugVersion) {
			JPanel tempAttControl = new JPanel(new MigLayout("insets 0, hidemode 0", "", ""));			
			tempAttControl.add(new JLabel("Attenuator"), "spanx 2, wrap");
			final JTextField tempAttTextField = new JTextField("0");
			// Every document change (insert, remove or attribute change) re-parses the text and
			// sends the attenuation command.
			tempAttTextField.getDocument().addDocumentListener(new DocumentListener() {
				private double attenuation = 0;
				@Override public void removeUpdate(DocumentEvent e) { this.updateAtti(); }
				@Override public void insertUpdate(DocumentEvent e) { this.updateAtti(); }
				@Override public void changedUpdate(DocumentEvent e) { this.updateAtti(); }
				
				private void updateAtti() {
					// An unparsable entry keeps the previous value, passed as the fallback.
					this.attenuation = Helper.str2Double(tempAttTextField.getText(), this.attenuation);
					// Each edit starts its own thread, so the command is sent off the EDT; the
					// value sent is twice the entry, e.g. typing "10" sends "2.0" for "1" and then
					// "20.0".
					new Thread("attenuation setter") { @Override
					public void run() {			    		  
					    ConnectionManager.get().sendCommand(SCPI.CMD_IN_ATT.addParameter(String.format("%.1f", 2.0 * attenuation)));
				    }}.start();;			   
				}
			});
			
			tempAttControl.add(tempAttTextField, "w 60!, h 30!");
			tempAttControl.add(new JLabel("dB"), "h 30!");
			buttonPanel.add(tempAttControl, "h 60!");
		}
		
		buttonPanel.add(getKphiMeasureButton(), "pushx, h 60!, right");	
		buttonPanel.add(getQuadMeasureButton(), "w 250!, h 60!, right");

		setupPanel.add(buttonPanel, "spanx, growx, pushx, wrap");		
	}
	
	public void updateRefPowers(double pow1, double pow2) {
		Color green = new Color(0f, 0.5f, 0f);
		Color grey = Color.gray;
		
		// Powers below -25 leave the field blank, others are shown signed with one decimal; above
		// 5 the text turns green. Example: -30 gives blank and grey, 3.24 gives "+3.2" in grey, 7
		// gives "+7.0" in green.
		String p1 = pow1 < -25 ? "" : String.format("%+.1f", pow1);		
		getRef1PowerTextField().setText(p1);
		getRef1PowerTextField().setForeground(pow1 > 5 ? green : grey);
		
		String p2 = pow2 < -25 ? "" : String.format("%+.1f", pow2);
		getRef2PowerTextField().setText(p2);			
		getRef2PowerTextField().setForeground(pow2 > 5 ? green : grey);
	}
	
	/**
	 * Created on first use as a read-only, right-aligned, bold 17 pt display starting at "+0.0".
	 */
	private JTextField getRef1PowerTextField() {
		if(this.ref1PowerTextField == null) {
			this.ref1PowerTextField = new JTextField("+0.0");
			this.ref1PowerTextField.setEditable(false);;
			this.ref1PowerTextField.setHorizontalAlignment(JTextField.RIGHT);
			this.ref1PowerTextField.setForeground(Color.gray);
			this.ref1PowerTextField.setFont(this.ref1PowerTextField.getFont().deriveFont(17f).deriveFont(Font.BOLD));
		}
		return this.ref1PowerTextField;
	}

	private JTextField getRef2PowerTextField() {
		if(this.ref2PowerTextField == null) {
			this.ref2PowerTextField = new JTextField("+0.0");
			this.ref2PowerTextField.setEditable(false);;
			this.ref2PowerTextField.setHorizontalAlignment(JTextField.RIGHT);
			this.ref2PowerTextField.setForeground(Color.gray);
			this.ref2PowerTextField.setFont(this.ref2PowerTextField.getFont().deriveFont(17f).deriveFont(Font.BOLD));
		}
		return this.ref2PowerTextField;
	}

	/**
	 * Field order is fixed: preamp fields 0 to 3 show lsb1, lsb2, usb1, usb2 (green ON, red OFF),
	 * attenuation fields 0 and 1 show LSB and USB with one decimal.
	 */
	public void setPreampAttInformation(boolean lsb1, boolean lsb2, 
									    boolean usb1, boolean usb2, 
									    double lsbAtt, double usbAtt) {
		Color green = new Color(0f, 0.5f, 0f);
		Color red = new Color(1f, 0f, 0f);
		
		getPreampTextField()[0].setText(lsb1 ? "ON" : "OFF");
		getPreampTextField()[1].setText(lsb2 ? "ON" : "OFF");
		getPreampTextField()[2].setText(usb1 ? "ON" : "OFF");
		getPreampTextField()[3].setText(usb2 ? "ON" : "OFF");		
		
		getPreampTextField()[0].setForeground(lsb1 ? green : red);
		getPreampTextField()[1].setForeground(lsb2 ? green : red);
		getPreampTextField()[2].setForeground(usb1 ? green : red);
		getPreampTextField()[3].setForeground(usb2 ? green : red);
		
		getAttTextField()[0].setText(String.format("%.1f", lsbAtt));
		getAttTextField()[1].setText(String.format("%.1f", usbAtt));
	}
	
	/**
	 * Four read-only, centred fields created on first use; indices match the order used by
	 * setPreampAttInformation.
	 */
	private JTextField[] getPreampTextField() {
		if(this.preampTextFields == null) {
			this.preampTextFields = new JTextField[4];
			for(int ii = 0 ; ii < 4; ii++) {
				this.preampTextFields[ii] = new JTextField();
				this.preampTextFields[ii].setEditable(false);
				this.preampTextFields[ii].setHorizontalAlignment(JTextField.CENTER);
			}			
		}
		return this.preampTextFields;
	}
	
	/**
	 * Two read-only, centred fields created on first use: index 0 for LSB, index 1 for USB
	 * attenuation.
	 */
	private JTextField[] getAttTextField() {
		if(this.attTextFields == null) {
			this.attTextFields = new JTextField[2];
			for(int ii = 0 ; ii < 2; ii++) {
				this.attTextFields[ii] = new JTextField();
				this.attTextFields[ii].setEditable(false);
				this.attTextFields[ii].setHorizontalAlignment(JTextField.CENTER);
			}			
		}
		return this.attTextFields;
	}
	
	/**
	 * Created on first use with a green start look; the listener added here toggles between ready
	 * and busy, while adaptGUI adds buttonListener as a second listener.
	 */
	private JButton getPhaseMonitoringButton() {
		if(this.phaseButton == null) {
			this.phaseButton = new GradientButton(ON_TEXT);
			this.phaseButton.setHorizontalTextPosition(SwingConstants.CENTER);
			this.phaseButton.setFocusPainted(false);
			this.phaseButton.setFont(new Font("null", Font.BOLD, 18));
			this.phaseButton.setForeground(Color.darkGray);
			this.phaseButton.setIcon(greenIcon);
			this.phaseButton.setPressedIcon(greenPressedIcon);
			this.phaseButton.setDisabledIcon(disabledIcon);
			this.phaseButton.setOpaque(true);
			this.phaseButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Locking on the button makes concurrent clicks read and switch
					// phaseButtonReady one at a time.
					synchronized (AdditivePhNTab.this.phaseButton) {
						if(AdditivePhNTab.this.phaseButtonReady) {
							// Each inner branch also checks the label, so the look is switched
							// only when the text does not already show the target state.
							if(OFF_TEXT.equals(getPhaseMonitoringButton().getText())) {
								// already busy by this tab
							}
							else {
								setPhaseButtonBusy();
							}
						}
						else {
							if(ON_TEXT.equals(getPhaseMonitoringButton().getText())) {
								// already ready by this tab
							}
							else {
								setPhaseButtonReady();
							}
						}
						
					}				
					
				}
			});
		}
		return this.phaseButton;
	}
	
	/**
	 * Restores the green start look and the ready flag; collected histogram data and max-hold
	 * limits are left as they are.
	 */
	private void setPhaseButtonReady() {
		this.phaseButtonReady = true;
		getPhaseMonitoringButton().setIcon(greenIcon);
		getPhaseMonitoringButton().setPressedIcon(greenPressedIcon);
		getPhaseMonitoringButton().setText(ON_TEXT);				
	}
	
	private void setPhaseButtonBusy() {
		this.phaseButtonReady = false;
		getPhaseMonitoringButton().setIcon(redIcon);
		getPhaseMonitoringButton().setPressedIcon(redPressedIcon);
		getPhaseMonitoringButton().setText(OFF_TEXT);
		// Passing null clears the accumulated samples and the histogram for the new run.
		setStatisticsHistData(null);
		// Max-hold limits start inverted, so the first trace's extremes replace them in
		// updateMaxHoldValues.
		AdditiveManager.maxHoldMin = Double.MAX_VALUE;
		AdditiveManager.maxHoldMax = -Double.MAX_VALUE;
	}
			
	/**
	 * Any item event (selection or deselection) brings the time panel to the front.
	 */
	private void initProcedurePanel() {
		getMeasurementSelectionComboBox().addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				getPlotTabbedPane().setSelectedComponent(getPlotPanel().getTimePanel());		
			}
		});
	}
	
	/**
	 * Passes the stored Kphi limits to the calibration and sets up the time traces accordingly.
	 */
	private void refreshBeatFromGUI() {
		// The caller's mode is saved so the finally block can restore it even after a failure.
		ResidualMode modeTemp = getMode();
		try {
			setMode(ResidualMode.MEAS_BEAT);			
			
			// Row layout matches saveKphiLimits: peak-to-peak, min, max for channel 1 and channel
			// 2.
			double[][] beat = new double[2][3];
			double kPhi1 = this.saveKphiLimits[0][0];
			double kPhi2 = this.saveKphiLimits[1][0];
			boolean xCorr = isCrosscorrelationSelected();
			
			// Acts only with a positive channel 1 Kphi and, for cross correlation, a positive
			// channel 2 Kphi as well; otherwise nothing is passed on.
			if(kPhi1 > 0 && (!xCorr || kPhi2 > 0)) {
				beat[0] = new double[] {kPhi1, -kPhi1/2, kPhi1/2};
				// Limits are symmetric around zero, e.g. a peak-to-peak of 0.8 gives {0.8, -0.4,
				// 0.4}. Without cross correlation channel 2 gets min MAX_VALUE above max
				// -MAX_VALUE, an empty range.
				beat[1] = xCorr ? new double[] {kPhi2, -kPhi2/2, kPhi2/2}
								: new double[] {0, Double.MAX_VALUE, -Double.MAX_VALUE};
				
				CalibManager.refreshBeat(beat, false);
				// Two-point placeholder trace, (0, 0) and (1e-5, 0), used for both channels.
				double[][] buffer = {{0,1e-5},{0,0}};
				
				// Range is 10 % wider than the half peak-to-peak and at least -1 to 1. Example:
				// kPhi1 0.8 gives ±0.44, widened to ±1; kPhi1 3 gives ±1.65.
				double timeStart = -1.1*kPhi1/2;
				double timeStop = 1.1*kPhi1/2;
				
				if(timeStart > -1) 
					timeStart = -1;
				if(timeStop < 1)
					timeStop = 1;
					
				ConfigManager.setTimeTrace(buffer, new APAxes(Lang.get(Lang.Str.APN_TIME_XLABEL),Lang.get(Lang.Str.APN_TIME_YLABEL),eUnit.s,eUnit.V,eScale.LIN, eScale.LIN, null, null), timeStart , timeStop, 1, false);
				ConfigManager.setTimeTrace(buffer, new APAxes(Lang.get(Lang.Str.APN_TIME_XLABEL),Lang.get(Lang.Str.APN_TIME_YLABEL),eUnit.s,eUnit.V,eScale.LIN, eScale.LIN, null, null), timeStart , timeStop, 2, false);
				
				getPlotPanel().setHorizontalTimeLines(Color.black);
			}				
		} catch (NumberFormatException e) {
			Log.exception(e);
		}
		finally {
			// Goes through setMode again, so both time traces are cleared once more on the way
			// out.
			setMode(modeTemp);
		}
	}
	
	/**
	 * Created on first use; its clicks go through buttonListener to clickOnBeatMeasureButton.
	 */
	private JButton getBeatMeasureButton() {
		if(this.beatButton == null) {
			this.beatButton = new GradientButton(Lang.get(Lang.Str.SETUP_BUTTON_MEASURE));			
			this.beatButton.setBackground(Const.ENABLE_COLOR);
			this.beatButton.addActionListener(this.buttonListener);			
		}
		return this.beatButton;
	}
	
	/**
	 * Each press flips beatMeasurementActive: the first press relabels the button to confirm,
	 * shows the time panel and asks for the residual beat measurement; the next press relabels it
	 * to measure, goes idle and asks for STOP.
	 */
	protected void clickOnBeatMeasureButton() {
		this.beatMeasurementActive = !this.beatMeasurementActive;
		
		// disable fft measurement
		AdditiveManager.fftMeasurementEnabled = false;
		
		if(this.beatMeasurementActive) {
			getBeatMeasureButton().setText(Lang.get(Lang.Str.SETUP_BUTTON_CONFIRM));
			getPlotTabbedPane().setSelectedComponent(getPlotPanel().getTimePanel());
			setBeat(0, 0);
			setMode(ResidualMode.MEAS_BEAT);
			ThreadManager.addMeasRequest(eMeasRequest.START_RESIDUAL_BEAT_MEASUREMENT);
		}
		else {
			getBeatMeasureButton().setText(Lang.get(Lang.Str.SETUP_BUTTON_MEASURE));
			setMode(ResidualMode.IDLE);
			ThreadManager.addMeasRequest(eMeasRequest.STOP);
		}	
	}
		
	/**
	 * Reads time samples of the given channels using the given divider.
	 * @param samplesPerChannel
	 * @param divider
	 * @param channels
	 * @return tdAB[channel][Time|Volt][nr_samples], or null if not enough data was received
	 */
	protected double[][][] readTimeSamples(int samplesPerChannel, int divider, int channels) {
		// Byte stream: 2 bytes per sample per channel, channels interleaved; anything shorter than
		// 2 × samples × channels is rejected and null returned.
		byte[] inData = ConnectionHandler.sampleBytes(samplesPerChannel, divider, channels);
		if(inData != null && inData.length >= 2 * samplesPerChannel * channels) {
			APDevice currentDevice = ConnectionHandler.getCurrentDevice();
			// Time axis starts at 0 with steps of divider / base sampling rate.
			double timeStep = divider / currentDevice.getBaseSamplingRate();
			double minMixerVolt = currentDevice.getMinMixerVolt();
			// Volts per LSB spread the mixer voltage span over 2^ADC bits. Example: -1 V to +1 V
			// with 12 bits gives 2/4096 ≈ 0.000488 V per step.
			double voltPerLsb = (currentDevice.getMaxMixerVolt() - minMixerVolt) / (1 << currentDevice.getADCBits());
			double[][][] result = new double[channels][2][samplesPerChannel];
			for(int ii = 0; ii < samplesPerChannel; ii++) {
				for(int ch = 0; ch < channels; ch++) {
					// samples are interleaved per channel, two bytes each, low byte first
					int low = inData[ii * 2 * channels + 2 * ch] & 0xff;
					// With two channels, sample 3 of channel 1 sits at bytes 14 (low) and 15
					// (high).
					int high = inData[ii * 2 * channels + 2 * ch + 1] & 0xff;
					result[ch][0][ii] = ii * timeStep;
					// The 16-bit raw value is read unsigned and shifted by the minimum voltage; in
					// the 12-bit example, raw 2048 maps to 0 V.
					result[ch][1][ii] = ((high << 8) + low) * voltPerLsb + minMixerVolt;
				}
			}
			return result;
		}
		Log.w("(AdditivePhN) readTimeSamples: Not enough data received; expected div=%d samples=%d; received inData.length=%d",
				divider, samplesPerChannel, inData == null ? -1 : inData.length);
		return null;
	}
	
	/**
	 * Measures the DC offset of one board: saves its preamp and attenuator settings, turns all
	 * preamps off with 62 attenuation on both sidebands, averages 4096 samples, then writes the
	 * saved settings back.
	 */
	private double measureDC(Board selectedBoard) {	
		// save attenuation/preamp
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter(selectedBoard == Board.A ? "A" : "B"));
		// Queries go to Board.NONE after the board select above; the answers are kept as strings
		// and sent back verbatim further down.
		String temp1 = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_PREAMP_LSB1_3C).asString();
		String temp2 = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_PREAMP_LSB2_3C).asString();
		String temp3 = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_PREAMP_USB1_3C).asString();
		String temp4 = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_PREAMP_USB2_3C).asString();
		String temp5 = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATT_LSB_3C).asString();
		String temp6 = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATT_USB_3C).asString();
		
		// set attenuation/preamp for DC measurement
		ConnectionHandler.sendCommand(selectedBoard, SCPI.CMD_PREAMP_LSB1_3C.addParameter("OFF"));
		ConnectionHandler.sendCommand(selectedBoard, SCPI.CMD_PREAMP_LSB2_3C.addParameter("OFF"));
		ConnectionHandler.sendCommand(selectedBoard, SCPI.CMD_PREAMP_USB1_3C.addParameter("OFF"));
		ConnectionHandler.sendCommand(selectedBoard, SCPI.CMD_PREAMP_USB2_3C.addParameter("OFF"));
		// Both sidebands get attenuation 62 so only the DC level is left to measure.
		ConnectionHandler.sendCommand(selectedBoard, SCPI.CMD_ATT_LSB_3C.addParameter("62"));
		ConnectionHandler.sendCommand(selectedBoard, SCPI.CMD_ATT_USB_3C.addParameter("62"));
		
		// Divider 128 and 4096 samples per channel; two channels are read whenever the board
		// contains B, one otherwise.
		double[][][] data = readTimeSamples(4096, 128, selectedBoard.contains(Board.B) ? 2 : 1);
		// Channel 0 is averaged for a board containing A, channel 1 otherwise; failed sampling
		// yields an offset of 0.
		double result = data == null ? 0 : Helper.getMean(data[selectedBoard.contains(Board.A) ? 0 : 1][1]);
		
		// reset attenuation/preamp
		ConnectionHandler.sendCommand(selectedBoard, SCPI.CMD_PREAMP_LSB1_3C.addParameter(temp1));
		// Settings are restored even when sampling failed, so the board returns to the user's
		// preamp and attenuator state.
		ConnectionHandler.sendCommand(selectedBoard, SCPI.CMD_PREAMP_LSB2_3C.addParameter(temp2));
		ConnectionHandler.sendCommand(selectedBoard, SCPI.CMD_PREAMP_USB1_3C.addParameter(temp3));
		ConnectionHandler.sendCommand(selectedBoard, SCPI.CMD_PREAMP_USB2_3C.addParameter(temp4));
		ConnectionHandler.sendCommand(selectedBoard, SCPI.CMD_ATT_LSB_3C.addParameter(temp5));
		ConnectionHandler.sendCommand(selectedBoard, SCPI.CMD_ATT_USB_3C.addParameter(temp6));
		
		return result;
	}
	
	protected void clickOnKphiMeasureButton() {
		// Without a connection only a warning is printed and no dialog opens.
		if( ! ConnectionHandler.isConnected()) {
			ConfigManager.printMessage(eStat.WARN_CONNECTION, Board.NONE);
			return;
		}		
		// Read once per dialog; it decides whether channel 2 gets a series, markers and a text
		// field.
		final boolean xcorr = ConfigManager.getConfig().apn.xCorr();
		setEnableAutoFrequency(false);
		final JDialog dialog = new JDialog();
		
		JPanel mainPanel = new JPanel(new MigLayout("insets 10", "", ""));
		
		// Creating XY-DATA-Sets
		final XYSeries series1 = new XYSeries("Channel 1");
		final XYSeries series2 = new XYSeries("Channel 2");
		// Setting data for chart panel
		final XYSeriesCollection seriesCollection = new XYSeriesCollection();
		seriesCollection.addSeries(series1);
		// Only channel 1 is plotted without cross correlation, although the worker still fills
		// both series.
		if(xcorr) {
			seriesCollection.addSeries(series2);
		}
		
		// Creating chart
		final JFreeChart chart = ChartFactory.createXYLineChart(null, "Time [s]", "Voltage [V]", seriesCollection, PlotOrientation.VERTICAL, true, false, false);
		
		// Resetting the zoom keeps the voltage axis fixed at ±1.2 V instead of auto-ranging.
		final MarkerChartPanel chartPanel = new MarkerChartPanel(chart) {
			private static final long serialVersionUID = 1L;
			
			/**{@inheritDoc}
			 * In this subclass the Y-bounds are changed.
			 */
			@Override
			public void restoreAutoBounds() {
				super.restoreAutoBounds();
				chart.getXYPlot().getRangeAxis().setRange(-1.2, 1.2);
			};
		};
		
		chartPanel.restoreAutoBounds();
		Color channel1MinColor = new Color(0.6f, 0, 0);
		Color channel1MaxColor = new Color(0.6f, 0, 0);
		Color channel2MinColor = new Color(0, 0, 0.6f);
		Color channel2MaxColor = new Color(0, 0, 0.6f);
		List<Marker3> markers = new ArrayList<Marker3>();
		// Dark red lines mark channel 1's extremes, dark blue lines channel 2's; they start at
		// ±MAX_VALUE until the first samples arrive.
		final Marker3 des1Max = new Marker3(0, Double.MAX_VALUE, channel1MaxColor, Marker3.Orientation.HORIZONTAL, channel1MaxColor, 0, new BasicStroke(1));
		final Marker3 des1Min = new Marker3(0, -Double.MAX_VALUE, channel1MinColor, Marker3.Orientation.HORIZONTAL, channel1MinColor, 0, new BasicStroke(1));
		final Marker3 des2Max = new Marker3(0, Double.MAX_VALUE, channel2MaxColor, Marker3.Orientation.HORIZONTAL, channel2MaxColor, 0, new BasicStroke(1));
		final Marker3 des2Min = new Marker3(0, -Double.MAX_VALUE, channel2MinColor, Marker3.Orientation.HORIZONTAL, channel2MinColor, 0, new BasicStroke(1));
		markers.add(des1Max);
		markers.add(des1Min);
		if(xcorr) {
			markers.add(des2Max);
		}
		if(xcorr) {
			markers.add(des2Min);
		}		
		chartPanel.setMarkers3(markers, null, null);
		chartPanel.setShowMarkerWindow(false);
		chartPanel.repaint();
		
		// -----------------------------------------------------------------
		
		final JCheckBox manual = new JCheckBox("Manual");
		manual .setFocusable(false);
		manual .setSelected(this.manualMode);
		// Fields start with the stored Kphi, i.e. half the saved peak-to-peak voltage.
		final JTextField maxText = new JTextField(String.format("%.3f", this.saveKphiLimits[0][0]/2));
		maxText.setEditable(this.manualMode);
		final JTextField maxText2 = new JTextField(String.format("%.3f", this.saveKphiLimits[1][0]/2));
		maxText2.setEditable(this.manualMode);
		// Mode can be switched while the dialog is open; the worker checks manualMode every 100 ms
		// and resumes sampling once manual is off.
		manual.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				AdditivePhNTab.this.manualMode = manual.isSelected();
				maxText.setEditable(AdditivePhNTab.this.manualMode);
				maxText2.setEditable(AdditivePhNTab.this.manualMode);
			}
		});
		
		GradientButton confirm = new GradientButton("Confirm");
		confirm.setFocusable(false);
		// In manual mode the entered Kphi values become limits {2v, -v, v}, e.g. 0.5 gives {1.0,
		// -0.5, 0.5}; an unparsable entry becomes -1, giving {-2, 1, -1}.
		confirm.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {	
				if(AdditivePhNTab.this.manualMode) {
					double v1 = Helper.str2Double(maxText.getText(), -1);
					double v2 = Helper.str2Double(maxText2.getText(), -1);
					double v1t = 2*v1;
					double v2t = 2*v2;
					CalibManager.refreshBeat(new double[][] 
					{{ v1t, -v1, v1 },
					{ v2t, -v2, v2}}, true);
					setMeasurementMode(MeasurementMode.SIGNAL_DETECTED);
				}
				
				// Hiding the modal dialog lets setVisible in the outer method return, which ends
				// the worker loop; in automatic mode the worker then stores the extremes itself.
				dialog.setVisible(false);
				
			}
		});	
		
		mainPanel.add(new JLabel("Adjust the phase slowly by 360\u00b0 to determine Kphi."), "pushx, left, wrap");	
		mainPanel.add(chartPanel, "w 640!, h 480!, wrap");
		mainPanel.add(manual, "wrap");
		mainPanel.add(new JLabel("Kphi Channel 1"), "spanx, split 3");
		mainPanel.add(maxText, "w 50!");
		mainPanel.add(new JLabel("V/rad"), "wrap");
		if(xcorr) {
			mainPanel.add(new JLabel("Kphi Channel 2"), "spanx, split 3");
			mainPanel.add(maxText2, "w 50!");
			mainPanel.add(new JLabel("V/rad"), "wrap");
		}
		mainPanel.add(confirm, "pushx, right");
		
		// Background job of the dialog: blocks periodic measurements, prepares the hardware, then
		// samples every 100 ms until the dialog closes.
		Runnable run = new Runnable() {			
			private double avgNormalT =0;
			private double avgNormalT2=0;
			@Override
			public void run() {
				try {
					// Set before stopping other measurements and cleared in finally, so periodic
					// measurements are unblocked even if sampling throws.
					ThreadManager.periodicMeasurementsBlocked = true;
					ThreadManager.stopAllMeasurements();
					
					AdditivePhNTab.this.runKphiMeasurementThread = true;
					
					// Index 0 holds the running minimum and index 1 the maximum; they never reset
					// inside one dialog, so the span grows while the user turns the phase through
					// 360°.
					double[] extr1 = new double[] {Double.MAX_VALUE, -Double.MAX_VALUE};
					double[] extr2 = new double[] {Double.MAX_VALUE, -Double.MAX_VALUE};
					
					prepareForKphiMeasurement();
					
					while (AdditivePhNTab.this.runKphiMeasurementThread) {
						ThreadManager.sleepMs(100);
						// In manual mode nothing is sampled, so the text fields stay editable
						// without being overwritten.
						if(AdditivePhNTab.this.manualMode)
							continue;
						// 1024 samples per channel at divider 32, always from two channels.
						double[][][] data = readTimeSamples(1024, 32, 2);
						if(data == null)
							continue;
						
						series1.clear();
						series2.clear();
						int s = data[0][0].length;					
						
						for (int ii = 0; ii < s; ii++) {
							double mV = 0;
							// The DC offset measured in prepareForKphiMeasurement is subtracted so
							// the extremes are taken around zero.
							mV = data[0][1][ii] - this.avgNormalT;
							series1.add(data[0][0][ii], mV, false);
							if(extr1[0] > mV)
								extr1[0] = mV;
							if(extr1[1] < mV)
								extr1[1] = mV;						
						}
						
						for (int ii = 0; ii < s; ii++) {
							double mV = 0;
							mV = data[1][1][ii] - this.avgNormalT2;
							series2.add(data[1][0][ii], mV, false);
							if(extr2[0] > mV)
								extr2[0] = mV;
							if(extr2[1] < mV)
								extr2[1] = mV;						
						}		
						
						// Markers follow the running extremes; channel 2 markers are updated even
						// when not on the chart.
						des1Min.setY(extr1[0], true);
						des1Max.setY(extr1[1], true);
						des2Min.setY(extr2[0], true);
						des2Max.setY(extr2[1], true);	
						
						series1.fireSeriesChanged();
						series2.fireSeriesChanged();
						// Shown Kphi is half the peak-to-peak span: extremes -0.42 V and 0.38 V
						// give 0.400.
						maxText.setText(String.format("%.3f", ((extr1[1] - extr1[0] )/2)));
						maxText2.setText(String.format("%.3f", ((extr2[1] - extr2[0] )/2)));						
					}
					
					// Runs only after the loop ends; in manual mode the confirm button has already
					// passed the entered values on.
					if( ! AdditivePhNTab.this.manualMode) {
						CalibManager.refreshBeat(new double[][]{{extr1[1] - extr1[0], extr1[0], extr1[1]}, {extr2[1] - extr2[0], extr2[0], extr2[1]}}, true);
						setMeasurementMode(MeasurementMode.SIGNAL_DETECTED);
					}
				}
				finally {
					// Reached on normal exit and on exceptions alike.
					ThreadManager.periodicMeasurementsBlocked = false;
				}
			}
			
			// Puts the hardware into the Kphi state in order: pulse mode from the signal detection
			// config, gain 0 on both boards, RF on, normal reference mode, OCXO on, then the DC
			// offsets with these settings.
			private void prepareForKphiMeasurement() {
			    
			    // Refreshing the whole configuration first makes the pulse flag and the xCorr
			    // choice below current.
			    ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
			    Config config = ConfigManager.getConfig();
			    config.setPulseDetected(config.getSigDetConfig().plsEn);
			    if(config.isPulseDetected()) {
			    	Log.i("beatMeasurement: ------------------------------------ PULSE ON");
			    	ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("ON"));
			    }
			    else {
			    	Log.i("beatMeasurement: ------------------------------------ PULSE OFF");
			        ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("OFF")); // no pulsing
			    }
			    ConnectionHandler.sendCommand(Board.BOTH, SCPI.getGainCommand().addParameter("0"));
			    ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("ON"));
			    ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_REF_MODE.addParameter("NORM")); // set normal mode
			    ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_ENABLE_OCXO.addParameter("ON"));
			    
			    // Board B is measured only for cross correlation; otherwise channel 2's offset is
			    // 0.
			    this.avgNormalT = measureDC(Board.A);
			    if(config.apn.xCorr()) {
			    	this.avgNormalT2 = measureDC(Board.B);	
			    }
			    else {
			    	this.avgNormalT2 = 0;
			    }
			    
			    // Called last, after the DC offsets have been measured.
			    AdditivePhnMeasurement.handlePathToExt(true);
			}
		};

		// Thread starts before the dialog is shown, because setVisible below blocks this method.
		new Thread(run).start();
		
		// --------------------------------------------------------------------
		// Showing dialog box
		dialog.setContentPane(mainPanel);
		dialog.pack();
		dialog.setResizable(false);
		dialog.setAlwaysOnTop(true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setLocationRelativeTo(Gui.gui);
		// Application-modal dialog, so setVisible(true) does not return until the dialog is hidden
		// or disposed.
		dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setVisible(true);
		
		// Runs only after the dialog has closed and tells the worker to leave its loop.
		this.runKphiMeasurementThread = false;
	}
	
	public MeasurementMode getMeasurementMode() {
		return this.currentMode;
	}
	
	public void setMeasurementMode(MeasurementMode mode) {
		this.currentMode = mode;
		// Two-line HTML label template: the %%s pairs become %s placeholders for a bold 18 pt
		// title and a 14 pt detail line.
		String myHtmlTitle = "<html>" + String.format("<div style='width: 150px; font-size:18pt; font-weight:bold; color:%s;'>%%s</div>", Helper.toHexString(Color.DARK_GRAY))
					  + String.format("<div style='width: 150px; font-size:14pt;color:%s'>%%s</div>", Helper.toHexString(Color.DARK_GRAY))
					  + "</html>";
		String voltPerRadString = String.format("%s/%s", Lang.get(Lang.Str.UNIT_VOLT), Lang.get(Lang.Str.UNIT_RADIAN));
		String dbString = String.format("%s", Lang.get(Lang.Str.UNIT_DB));
		if(this.currentMode == MeasurementMode.NO_SIGNAL) {
			getQuadMeasureButton().setText(String.format(myHtmlTitle, Lang.get(Lang.Str.APN_BUTTON_CALIBRATE), "<br />"));
			getQuadMeasureButton().setEnabled(false);
			getQuadMeasureButton().setBackground(Const.ENABLE_STOP_COLOR);
		}
		else if(this.currentMode == MeasurementMode.SIGNAL_DETECTED) {
			// Kphi is half the stored peak-to-peak; a saved 0.8 V shows as "0.400 V/rad", with a
			// second value after a slash for cross correlation.
			String kphiValue = ConfigManager.getConfig().apn.xCorr() ? String.format("%.3f/%.3f %s", getBeatFromTextField()[0][0] / 2.0,
																				getBeatFromTextField()[1][0] / 2.0,
																				voltPerRadString)
																	: String.format("%.3f %s", getBeatFromTextField()[0][0] / 2.0, voltPerRadString);
			getQuadMeasureButton().setText(String.format(myHtmlTitle, Lang.get(Lang.Str.APN_BUTTON_CALIBRATE),
																	  String.format("%s: %s", Lang.get(Lang.Str.APN_KPHI), kphiValue)));
			getQuadMeasureButton().setEnabled(true);
			getQuadMeasureButton().setBackground(Const.ENABLE_COLOR);
		}
		else if(this.currentMode == MeasurementMode.CALIBRATING_INTOLERABLE) {
			String gainValue = ConfigManager.getConfig().apn.xCorr() ? String.format("%.0f%s/%.0f%s", CalibManager.showGainA, dbString, CalibManager.showGainB, dbString)
																	 : String.format("%.0f%s", CalibManager.showGainA, dbString);
			getQuadMeasureButton().setText(String.format(myHtmlTitle, Lang.get(Lang.Str.APN_BUTTON_ADJUST),
																	  String.format("%s: %s", Lang.get(Lang.Str.APN_GAIN), gainValue)));
			getQuadMeasureButton().setEnabled(true);
			getQuadMeasureButton().setBackground(Const.ENABLE_STOP_COLOR);
		}
		else if(this.currentMode == MeasurementMode.CALIBRATING_TOLERABLE) {
			String gainValue = ConfigManager.getConfig().apn.xCorr() ? String.format("%.0f%s/%.0f%s", CalibManager.showGainA, dbString, CalibManager.showGainB, dbString)
																	 : String.format("%.0f%s", CalibManager.showGainA, dbString);
			getQuadMeasureButton().setText(String.format(myHtmlTitle, Lang.get(Lang.Str.APN_BUTTON_MEASURE),
																	  String.format("%s: %s", Lang.get(Lang.Str.APN_GAIN), gainValue)));
			getQuadMeasureButton().setEnabled(true);
			getQuadMeasureButton().setBackground(Const.ENABLE_WAIT_COLOR);
		}
		else if(this.currentMode == MeasurementMode.CALIBRATING_TARGET) {
			String gainValue = ConfigManager.getConfig().apn.xCorr() ? String.format("%.0f%s/%.0f%s", CalibManager.showGainA, dbString, CalibManager.showGainB, dbString)
																	 : String.format("%.0f%s", CalibManager.showGainA, dbString);
			getQuadMeasureButton().setText(String.format(myHtmlTitle, Lang.get(Lang.Str.APN_BUTTON_MEASURE),
																	  String.format("%s: %s", Lang.get(Lang.Str.APN_GAIN), gainValue)));
			getQuadMeasureButton().setEnabled(true);
			getQuadMeasureButton().setBackground(Const.ENABLE_COLOR);
		}
		else if(this.currentMode == MeasurementMode.MEASUREMENT) {
			getQuadMeasureButton().setText(String.format(myHtmlTitle, Lang.get(Lang.Str.APN_BUTTON_STOP), "<br />"));
			getQuadMeasureButton().setEnabled(true);
			getQuadMeasureButton().setBackground(Const.ENABLE_STOP_COLOR);
		}
	}
	
	/**
	 * Advances the quad button workflow by one step, based on currentMode.
	 */
	protected void clickOnQuadMeasureButton() {
		if(this.currentMode == MeasurementMode.NO_SIGNAL) {
			// nothing to do without a Kphi
		}
		else if(this.currentMode == MeasurementMode.SIGNAL_DETECTED) {
			
			
			// Stops whatever runs, then switches to the quadrature measurement: beat limits go out
			// first, the time panel is shown, and the mode goes to MEAS_QUAD before the start
			// request.
			ThreadManager.addMeasRequest(eMeasRequest.STOP);
			
			// refreshBeatFromGUI sets and restores the mode itself, so MEAS_QUAD is set only after
			// it returns.
			refreshBeatFromGUI();			
			getPlotTabbedPane().setSelectedComponent(getPlotPanel().getTimePanel());	
			setMode(ResidualMode.MEAS_QUAD);
			ThreadManager.addMeasRequest(eMeasRequest.START_RESIDUAL_BEAT_MEASUREMENT);		
			
			// disable fft measurement
			AdditiveManager.fftMeasurementEnabled = false;
			setMeasurementMode(MeasurementMode.CALIBRATING_INTOLERABLE);
		}
		else if(this.currentMode == MeasurementMode.CALIBRATING_INTOLERABLE) {			
			// stop measurement
			setMode(ResidualMode.IDLE);
			// Going back from adjusting drops to SIGNAL_DETECTED and turns the FFT measurement
			// back on.
			ThreadManager.addMeasRequest(eMeasRequest.STOP);
			
			refreshBeatFromGUI();
			
			// enable fft measurement
			AdditiveManager.fftMeasurementEnabled = true;
			setMeasurementMode(MeasurementMode.SIGNAL_DETECTED);			
		}
		else if(this.currentMode == MeasurementMode.CALIBRATING_TOLERABLE || this.currentMode == MeasurementMode.CALIBRATING_TARGET) {			
			// stop measurement
			setMode(ResidualMode.IDLE);			
			ThreadManager.addMeasRequest(eMeasRequest.STOP);
			// Waits until the quadrature measurement has actually stopped before START_MEASUREMENT
			// is queued below.
			ThreadManager.waitForMeasurementToStop();
			
			refreshBeatFromGUI();
						
			
			// enable fft measurement
			AdditiveManager.fftMeasurementEnabled = true;
			setMeasurementMode(MeasurementMode.MEASUREMENT);
			
			getPlotTabbedPane().setSelectedComponent(getPlotPanel());
			// The noise measurement starts with frequency search and phase monitoring switched
			// off, like the start button path in buttonListener.
			CalibManager.additiveEnableFreqSearch = false;
			AdditiveManager.phaseMonitoring = false;
			ThreadManager.addMeasRequest(eMeasRequest.START_MEASUREMENT);
			
			setMode(ResidualMode.MEAS);
		}
		else if(this.currentMode == MeasurementMode.MEASUREMENT) {	
			// Stopping returns the button to NO_SIGNAL, where it is disabled; the saved Kphi
			// limits stay stored.
			ThreadManager.addMeasRequest(eMeasRequest.STOP);				
			setMeasurementMode(MeasurementMode.NO_SIGNAL);
		}
	}
	
	protected void clickOnPhaseMeasureButton() {
		// Flipped on every call and separate from phaseButtonReady; start sets MEAS_PHASE before
		// refreshBeatFromGUI, which restores it afterwards.
		this.phaseMeasurementActive = !this.phaseMeasurementActive;	
		
		if(this.phaseMeasurementActive) {
			this.setMode(ResidualMode.MEAS_PHASE);
			refreshBeatFromGUI();
			ThreadManager.addMeasRequest(eMeasRequest.START_RESIDUAL_BEAT_MEASUREMENT);		
			
			// disable fft measurement
			AdditiveManager.fftMeasurementEnabled = false;
		}
		else {
			this.setMode(ResidualMode.IDLE);
			ThreadManager.addMeasRequest(eMeasRequest.STOP);		
			refreshBeatFromGUI();
			
			// enable fft measurement
			AdditiveManager.fftMeasurementEnabled = true;
		}
	}
	
	private JButton getQuadMeasureButton() {
		if(this.quadButton == null) {
			this.quadButton = new GradientButton("Calibrate");		
			this.quadButton.setBackground(Const.ENABLE_COLOR);
			this.quadButton.addActionListener(this.buttonListener);
			// The field is assigned first: setMeasurementMode calls getQuadMeasureButton, which
			// would otherwise create another button and recurse.
			setMeasurementMode(this.currentMode);
		}
		return this.quadButton;
	}
	
	private GradientButton getKphiMeasureButton() {
		if(this.kphiButton == null) {
			this.kphiButton = new GradientButton("Measure Kphi");
			this.kphiButton.setBackground(Const.ENABLE_COLOR);
			this.kphiButton.setForeground(Color.darkGray);
			this.kphiButton.addActionListener(this.buttonListener);
		}
		return this.kphiButton;
	}
	
	// Member
	private ResidualMode mode = ResidualMode.IDLE;
	
	private void setBeat(double value1, double value2) {
	}

	public void setMode(ResidualMode mode) {
		// Every mode change, including the temporary one in refreshBeatFromGUI, clears the time
		// traces of channels 1 and 2.
		this.mode = mode;
		
		// Remove traces.
		ConfigManager.setTimeTrace(null, null, 0, 0, 1, false);
		ConfigManager.setTimeTrace(null, null, 0, 0, 2, false);
	}
	
	public ResidualMode getMode() {
		return this.mode;
	}

	@Override
	public void refreshEnableState() {
		// Component sets handed to enableAllRec: setWhenEnabled, setBeat and disabledHWListSetup.
		Set<Component> disabledHWListSetup   = new HashSet<Component>();

		Set<Component> setWhenEnabled = new HashSet<Component>();
		Set<Component> setBeat        = new HashSet<Component>();
		
		// GUI is refreshed from the configuration before the enable state is worked out.
		ConfigManager.refreshGui(GuiUpdate.ALL);		
		
		setWhenEnabled.add(getPhaseMonitoringButton());		
		disabledHWListSetup.add(getQuadMeasureButton());
		setWhenEnabled.add(getStartButton());		
		
		if( ! p.enableGui) {
			setEnableBeatButton(false);			
			setEnableQuadButton(true);						
			enableAllRec(this.getSetupPanel(), false, null, setWhenEnabled, disabledHWListSetup);
		}
		else {		
			setWhenEnabled.add(getAdvancedMeasurementSettingsButton());
			
			// In ANALOG_TUNE phase shifter mode the beat button goes in the setBeat set instead of
			// setWhenEnabled.
			if(CalibManager.phaseshiftMode == PhaseShifter.ANALOG_TUNE) {
				setBeat.add(getBeatMeasureButton());
				setEnableBeatButton(false);				
				setEnableQuadButton(false);
			}			
			else{				
				setWhenEnabled.add(getBeatMeasureButton());
				setEnableBeatButton(true);						
				setEnableQuadButton(true);
			}

			if( ! isCrosscorrelationSelected()) {}
			
			enableAllRec(this.getSetupPanel(), true, setBeat, setWhenEnabled, disabledHWListSetup);
		}
		
		this.refreshVisibilityState();
		
		// Kphi can be measured with the LO enabled or, on analog boards at least ANALOG20G_4A,
		// above 1.5 GHz. Example: 1 GHz without LO disables it; 2 GHz on such a board enables it.
		boolean canDirectlyMeasure = AdditivePhnMeasurement.hasLOEnabled();
		if(ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(AnalogBoard.ANALOG20G_4A)) {
			canDirectlyMeasure |= ConfigManager.getConfig().frequency > 1.5e9;
		}
		getKphiMeasureButton().setEnabled(canDirectlyMeasure);
		getKphiMeasureButton().setBackground(canDirectlyMeasure ? Const.ENABLE_COLOR : Const.DISABLE_COLOR);		
		getKphiMeasureButton().setForeground(canDirectlyMeasure ? Color.darkGray : Color.lightGray);
	}
	
	private void setEnableQuadButton(boolean enableQuadButton) {
	}
	
	private void setEnableBeatButton(boolean enableBeatButton) {
	}
	
	/**
	 * Sets the phase threshold on the phase time trace.
	 */
	public void refreshPhaseThreshold() {
		// Order: orange lines at ± the tolerable quadrature phase, green lines at ± the target
		// phase, then a dark green line at zero.
		getPlotPanel().setHorizontalTimeLines(Color.ORANGE, -AdditiveManager.QUADRATURE_PHASE_TOLERABLE, AdditiveManager.QUADRATURE_PHASE_TOLERABLE);
		getPlotPanel().addHorizontalTimeLines(Color.GREEN, -AdditiveManager.QUADRATURE_PHASE_TARGET, AdditiveManager.QUADRATURE_PHASE_TARGET);	
		getPlotPanel().addHorizontalTimeLines(new Color(0, 0.5f, 0), 0.0);		
	}
	
	/**
	 * Stores the Kphi limits (peak-to-peak, min, max) of both channels.
	 * @param gain - limits (CH1/CH2)
	 */
	public void refreshBeat(double[][] gain) {
		// First three values of each row are copied (padded with zeros if shorter), so later
		// changes to the caller's arrays do not reach the saved limits; both rows must be present.
		this.saveKphiLimits[0] = Arrays.copyOf(gain[0], 3);
		this.saveKphiLimits[1] = Arrays.copyOf(gain[1], 3);		
		
		// Every store also sets the quadrature limit to 0.1.
		AdditiveManager.quadLimit = 0.1;
	}
	
	/**
	 * Returns copies of the saved limits, so callers cannot change saveKphiLimits through the
	 * result.
	 */
	public double[][] getBeatFromTextField() {
		return new double[][] { Arrays.copyOf(this.saveKphiLimits[0], 3), Arrays.copyOf(this.saveKphiLimits[1], 3) };	
	}
	
	/**
	 * Called when the tab is entered: picks the first reference entry on devices with an internal
	 * source, shows the time panel, goes idle and restores the reference measurement from the
	 * saved combo index.
	 */
	public void enterPanel() {
		// Selecting reference oscillator
		if(ConnectionHandler.getCurrentDevice().hasInternalSource()) {
			getSelectReferenceComboBox2().setSelectedIndex(0);
		}
		
		// Refreshing GUI elements
		getPlotTabbedPane().setSelectedComponent(getPlotPanel().getTimePanel());
		setMode(ResidualMode.IDLE);
		setBeat(0,0);
		
		// Index 0 means SINGLE, any other index XCORR, matching the two entries adaptGUI puts in
		// the combo.
		ConfigManager.getConfig().apn.adv.refMeas = ConfigManager.additiveMeasurementSelection == 0 ? RefMeas.SINGLE : RefMeas.XCORR;
		ConfigManager.refreshGui(Config.GuiUpdate.MEAS_SELECTION);	
		ConfigManager.refreshGui(Config.GuiUpdate.FREQ_SEARCH_RANGE);	
		
		// Frequency search is switched on on entry; the start and quad paths switch it off before
		// measuring.
		CalibManager.additiveEnableFreqSearch = true;
		// Refreshing button label
		ConfigManager.refreshGui(GuiUpdate.CONFIG_BUTTON);
	}

	@Override
	public void setRefMeasurement(RefMeas refMeas) {
		// Select the respective fine measurement.
		if(	   refMeas == RefMeas.SINGLE_A
			|| refMeas == RefMeas.SINGLE_B) {
			// The combo lists only SINGLE and XCORR, so both single-board variants map to SINGLE.
			refMeas = RefMeas.SINGLE;
		}
		// Decide which entry of the combo box to select.
		for(int idx = 0 ; idx < this.getMeasurementSelectionComboBox().getItemCount() ; ++idx) {
			if(this.getMeasurementSelectionComboBox().getItemAt(idx).equals(refMeas.getDesc())) {
				// Selecting only on a difference avoids an item event, which would bring the time
				// panel to the front; with no matching description nothing changes.
				if(this.getMeasurementSelectionComboBox().getSelectedIndex() != idx) {
					this.getMeasurementSelectionComboBox().setSelectedIndex(idx);
				}				
				break; // done here
			}				
		}
	}

	/**
	 * Layout: configuration column on the left spanning both rows, phase chart top right,
	 * histogram below it.
	 */
	private JPanel getPhaseMonitoringPanel() {
		if(this.phaseMonitoringPanel == null) {
			this.phaseMonitoringPanel = new JPanel(new MigLayout("insets 0"));
			// Order matters: the configuration panel creates statisticsArea, which
			// getStatisticsChartPanel writes to through setStatisticsHistData.
			this.phaseMonitoringPanel.add(getPhaseConfigPanel(), "spany, pushy, growy, top");
			this.phaseMonitoringPanel.add(getPhaseChartPanel(), "push, grow, wrap");
			this.phaseMonitoringPanel.add(getStatisticsChartPanel(), "push, grow");
		}
		return this.phaseMonitoringPanel;
	}
	
	/**
	 * Max-hold check box, time span selector, start/stop button and statistics text, top to
	 * bottom.
	 */
	private JPanel getPhaseConfigPanel() {		
		if(this.phaseConfigPanel == null) {
			this.phaseConfigPanel = new JPanel(new MigLayout("insets 10"));
			this.phaseConfigPanel.add(getMaxHoldCheckBox(), "spanx, wrap");
			this.phaseConfigPanel.add(new JLabel(Lang.get(Lang.Str.APN_SUBTAB_PHASEMONITORING_TIMESPAN)), "");
			this.phaseConfigPanel.add(getPhaseMonitoringTimeSpanComboBox(), "wrap");
			this.phaseConfigPanel.add(getPhaseMonitoringButton(), "spanx, h 40!, w 300!, wrap");
			this.phaseConfigPanel.add(getStatisticsPanel(), "spanx, grow, push, wrap");
		}
		return this.phaseConfigPanel;
	}
	
	/**
	 * Builds statisticsTextPanel and statisticsArea, a read-only text area in a scroll pane.
	 */
	private JPanel getStatisticsPanel() {
		if(this.statisticsTextPanel == null) {
			this.statisticsTextPanel = new JPanel(new MigLayout());
			this.statisticsArea = new JTextArea();
			this.statisticsArea.setEditable(false);
			this.statisticsArea.setFont(new Font(null, Font.PLAIN, 12));
			this.statisticsArea.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));	
			this.statisticsTextPanel.add(new JScrollPane(statisticsArea), "center, push, grow");
		}
		return this.statisticsTextPanel;
	}
	
	/**
	 * Presets in seconds: 1e-6, 1e-4, 1e-2 and 1 give "1 µs", "100 µs", "10 ms" and "1.0 s" via
	 * getTimeSpanString; the labels map back to seconds.
	 */
	private JComboBox<String> getPhaseMonitoringTimeSpanComboBox() {
		if(this.phaseMonitoringTimeSpanComboBox == null) {
			final double[] PRESET = {1e-6, 1e-4, 1e-2, 1};
			
			DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
			
			this.phaseMonitoringTimeSpanComboBox = new JComboBox<String>();
			this.phaseMonitoringTimeSpanComboBox.setModel(model);
			this.phaseMonitoringTimeSpanComboBox.setFocusable(false);
			
			final Map<String, Double> timeSpanStringMap = new HashMap<String, Double>();
			model.removeAllElements();
			for(double p: PRESET) {
				String timeSpanS = String.format("%s", getTimeSpanString(p));
				timeSpanStringMap.put(timeSpanS, p);
				model.addElement(timeSpanS);
			}
			
			this.phaseMonitoringTimeSpanComboBox.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					Double timeSpan = timeSpanStringMap.get(AdditivePhNTab.this.phaseMonitoringTimeSpanComboBox.getSelectedItem());
					// A label missing from the map falls back to 30e6 seconds.
					AdditiveManager.phaseMonitoringTimeSpan = timeSpan == null ? 30e6 : timeSpan;
				}
			});
			
			this.phaseMonitoringTimeSpanComboBox.setSelectedIndex(0);
			// Written explicitly, so the shared time span matches the first preset whether or not
			// selecting it fired the listener.
			AdditiveManager.phaseMonitoringTimeSpan = PRESET[0];
		}
		return this.phaseMonitoringTimeSpanComboBox;
	}
	
	private String getTimeSpanString(double timeInSeconds) {
		// Scaled to the largest fitting unit, e.g. 1800 s gives "0.5 h", 4e-12 s gives "4 ps".
		// Anything from 1000 s up is in hours, so 60 to 999 s stay in minutes.
		if(timeInSeconds >= 1000) {
			return String.format("%.1f %s", timeInSeconds / 3600.0, Lang.get(Lang.Str.UNIT_HOUR));
		}
		else if(timeInSeconds >= 60) {
			return String.format("%.1f %s", timeInSeconds / 60.0, Lang.get(Lang.Str.UNIT_MINUTE));
		}
		else if(timeInSeconds >= 1) {
			return String.format("%.1f %s", timeInSeconds, Lang.get(Lang.Str.UNIT_SECOND));
		}
		else if(timeInSeconds >= 1E-3) {
			return String.format("%.0f %s", timeInSeconds * 1E3, Lang.get(Lang.Str.UNIT_MILLISECOND));
		}
		else if(timeInSeconds >= 1E-6) {
			return String.format("%.0f %s", timeInSeconds * 1E6, Lang.get(Lang.Str.UNIT_MICROSECOND));
		}
		else if(timeInSeconds >= 1E-9) {
			return String.format("%.0f %s", timeInSeconds * 1E9, Lang.get(Lang.Str.UNIT_NANOSECOND));
		}
		else if(timeInSeconds >= 1E-12) {
			return String.format("%.0f %s", timeInSeconds * 1E12, Lang.get(Lang.Str.UNIT_PICOSECOND));
		}
		else if(timeInSeconds >= 1E-15) {
			return String.format("%.0f %s", timeInSeconds * 1E15, Lang.get(Lang.Str.UNIT_FEMTOSECOND));
		}
		// Below 1e-15 s (and for zero or negative values) the number is printed unscaled in
		// seconds.
		return String.format("%f %s", timeInSeconds, Lang.get(Lang.Str.UNIT_SECOND));
	}
	
	private JCheckBox getMaxHoldCheckBox() {
		if(this.maxHoldCheckBox == null) {
			this.maxHoldCheckBox = new JCheckBox(Lang.get(Lang.Str.APN_LIMITS));
			this.maxHoldCheckBox.setFocusPainted(false);
			this.maxHoldCheckBox.setForeground(AdditiveManager.MAXHOLD_COLOR);
			this.maxHoldCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only the shared flag changes; markers pick it up the next time
					// refreshMaxHoldMarkers runs.
					AdditiveManager.maxHold = AdditivePhNTab.this.maxHoldCheckBox.isSelected();					
				}
			});
		}
		return this.maxHoldCheckBox;
	}
	
	/**
	 * Builds statisticsPanel, holding the histogram chart, with phase differences fixed to
	 * -90..90° and relative frequency fixed to 0..0.2.
	 */
	private JPanel getStatisticsChartPanel() {
		if(this.statisticsPanel == null) {
			this.statisticsPanel = new JPanel(new MigLayout("", "", ""));
			this.statisticsPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.APN_BORDER_DISTR), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));			
			String xtext = "\u0394\u03c6 [\u00b0]";
			String ytext = Lang.get(Lang.Str.APN_DISTR_YLABEL);			
			this.statisticsChart = ChartFactory.createHistogram(null, xtext, ytext, new HistogramDataset(), PlotOrientation.VERTICAL, false, false, false);
			// Resetting the zoom brings back the fixed ranges; it reads the statisticsChart field,
			// so it also applies to the charts setStatisticsHistData creates later.
			this.statisticsChartPanel = new ChartPanel(this.statisticsChart) {
				private static final long serialVersionUID = 4355502634720989257L;

				/**{@inheritDoc}
				 * In this subclass the X- and Y-bounds are fixed. */
				@Override
				public void restoreAutoBounds() {
					AdditivePhNTab.this.statisticsChart.getXYPlot().getDomainAxis().setRange(new Range(-90, 90));
					AdditivePhNTab.this.statisticsChart.getXYPlot().getRangeAxis().setRange(new Range(0, 0.2));
				};
			};
			this.statisticsChart.getXYPlot().getDomainAxis().setRange(new Range(-90, 90));
			this.statisticsChart.getXYPlot().getRangeAxis().setRange(new Range(0, 0.2));	
			
			statisticsPanel.add(this.statisticsChartPanel, "growx, pushx, spanx");	
			statisticsChartPanel.setMouseWheelEnabled(true);
			
			// Chart and panel are assigned before this call, since setStatisticsHistData reads the
			// old chart's ranges and sets the new chart on the panel.
			setStatisticsHistData(null);
		}
		return this.statisticsPanel;
	}
	
	/**
	 * Phase trace chart: the zoom reset fixes the y axis to ±90° and auto-ranges time; the two
	 * max-hold markers are shown but cannot be dragged.
	 */
	private MarkerChartPanel getPhaseChartPanel() {
		if(this.phaseChartPanel == null) {
			this.phaseChartPanel = new MarkerChartPanel(getPhaseChart()) {
				private static final long serialVersionUID = 4355502634720989257L;

				/**{@inheritDoc}
				 * In this subclass the Y-bounds are changed. */
				@Override
				public void restoreAutoBounds() {
					AdditivePhNTab.this.phaseChart.getXYPlot().getRangeAxis().setRange(new Range(-90, 90));
					AdditivePhNTab.this.phaseChart.getXYPlot().getDomainAxis().setAutoRange(true);
				};
			};
			this.phaseChartPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.APN_BORDER_PHASE), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			
			List<Marker3> markers = Arrays.asList(this.maxHoldMinMarker, this.maxHoldMaxMarker);
			this.phaseChartPanel.setMarkers3(markers, eUnit.s, eUnit.NO_UNIT);
			this.phaseChartPanel.setMarkerDraggable(false);
			this.phaseChartPanel.setMouseWheelEnabled(true);
		}
		return this.phaseChartPanel;
	}
	
	private JFreeChart getPhaseChart() {
		if(this.phaseChart == null) {	
			// Starts with an empty series; setPhaseMonitoringTrace replaces it with each new
			// trace.
			getPhaseDataset().addSeries(new XYSeries("phaseSeries"));			
			String xtext = String.format("%s [%s]", Lang.get(Lang.Str.APN_PHASE_XLABEL), Lang.get(Lang.Str.UNIT_SECOND));
			String ytext = "\u0394\u03c6 [\u00b0]";
			this.phaseChart = ChartFactory.createXYLineChart(null, xtext, ytext, getPhaseDataset(), PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(this.phaseChart, true);
			this.phaseChart.getXYPlot().getRangeAxis().setRange(new Range(-90, 90));
		}
		return this.phaseChart;
	}
		
	private XYSeriesCollection getPhaseDataset() {
		if(this.phaseDataset == null) {
			this.phaseDataset = new XYSeriesCollection();
		}
		return this.phaseDataset;
	}
	
	/**
	 * Row 0 holds times and row 1 phases in degrees, read up to row 0's length; null clears the
	 * histogram data but still replaces the plot with an empty series.
	 */
	public void setPhaseMonitoringTrace(double[][] phaseSamples) {
		XYSeries s = new XYSeries("phaseMonitoringTrace");
		if(phaseSamples != null) {
			for(int ii=0; ii<phaseSamples[0].length; ii++) {
				s.add(phaseSamples[0][ii], phaseSamples[1][ii], false);
			}
			// Points are added without notification and one change event is fired at the end, so
			// the series is not redrawn per point.
			s.fireSeriesChanged();
			setStatisticsHistData(phaseSamples[1]);
			updateMaxHoldValues(phaseSamples[1]);
		}
		else {
			setStatisticsHistData(null);
		}
		
		// Old series is removed and the new one added, so the chart always shows only the latest
		// trace.
		getPhaseDataset().removeAllSeries();
		getPhaseDataset().addSeries(s);
	}
	
	/**
	 * Max-hold only widens: index 0 of the extremes counts as the trace maximum and index 1 as the
	 * minimum; setPhaseButtonBusy resets both limits.
	 */
	private void updateMaxHoldValues(double[] traceValues) {
		double[] extremes = Helper.getExtremes(traceValues);
		if(AdditiveManager.maxHoldMax < extremes[0]) {
			AdditiveManager.maxHoldMax = extremes[0];
		}
		if(AdditiveManager.maxHoldMin > extremes[1]) {
			AdditiveManager.maxHoldMin = extremes[1];
		}
		
		refreshMaxHoldMarkers();
	}
	
	/**
	 * Moves both markers to the current limits and applies the max-hold visibility flag.
	 */
	private void refreshMaxHoldMarkers() {
		this.maxHoldMinMarker.setY(AdditiveManager.maxHoldMin).setShowMarker(AdditiveManager.maxHold);
		this.maxHoldMaxMarker.setY(AdditiveManager.maxHoldMax).setShowMarker(AdditiveManager.maxHold);		
	}
	
	/**
	 * Accumulates the new samples, updates the statistics text, then rebuilds the histogram with
	 * 40 bins of relative frequency for the current trace and for all samples since start.
	 */
	private void setStatisticsHistData(double[] histData) {		
		double[] fullData = addData(histData);
		updateStatisticalData(fullData);
		histData = prepareHistData(histData);
		fullData = prepareHistData(fullData);
		
        HistogramDataset dataset = new HistogramDataset();
        dataset.setType(HistogramType.RELATIVE_FREQUENCY);
        try {
		    if(histData != null) {
		    	// addData(null) returns an empty array, for which JFreeChart's addSeries throws
		    	// IllegalArgumentException; the catch leaves that series out.
		    	dataset.addSeries("current plot", histData, 40);
		    }
		    if(fullData != null) {
		    	dataset.addSeries("since start", fullData, 40);
		    }
        }
        catch(IllegalArgumentException iae) {
        	// ignore, maybe not all values are within the interval
        }
        // Axis ranges of the old chart are saved so the user's zoom survives the chart rebuild.
        Range rangeRestorage = this.statisticsChart.getXYPlot().getRangeAxis().getRange();
        Range domainRestorage = this.statisticsChart.getXYPlot().getDomainAxis().getRange();
        this.statisticsChart = ChartFactory.createHistogram(null, "\u0394\u03c6 [\u00b0]", Lang.get(Lang.Str.APN_DISTR_YLABEL), dataset, PlotOrientation.VERTICAL, true, false, false);
        XYBarRenderer renderer = new XYBarRenderer(0);
        renderer.setBarPainter(new StandardXYBarPainter());        
        renderer.setDrawBarOutline(false);
        renderer.setShadowVisible(false); // important for correct layering of multiple data series!
        renderer.setGradientPaintTransformer(null); // important for correct layering of multiple data series!
        ((XYPlot)this.statisticsChart.getPlot()).setRenderer(renderer);
        this.statisticsChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));
        this.statisticsChart.getXYPlot().getRangeAxis().setRange(rangeRestorage);
        this.statisticsChart.getXYPlot().getDomainAxis().setRange(domainRestorage);
        // Partial transparency keeps the two overlapping histogram series both visible.
        this.statisticsChart.getXYPlot().setForegroundAlpha(0.6f);
        this.statisticsChartPanel.setChart(this.statisticsChart);
	}
	
	/**
	 * Synchronized so appends, clearing and thinning of fullPlot happen one caller at a time;
	 * returns a copy, never null.
	 */
	private synchronized double[] addData(double[] histData) {
		if(histData == null) {
			this.fullPlot.clear();
		}
		else {
			for(double d: histData) {
				this.fullPlot.add(d);
			}			
		}			
		int length = this.fullPlot.size();
		
		// decimate data if too large
		if(length > 1<<18) {
			// Above 262144 entries every third sample is removed, walking from the end so pending
			// indices stay valid; 262145 entries lose indices 262144, 262141, … 1, i.e. 87382,
			// leaving 174763.
			for(int ii = length-1; ii>0; ii-=3) {
				this.fullPlot.remove(ii);
			}
			length = this.fullPlot.size();
		}
		
		double[] result = new double[length];
		for(int ii=0; ii<length; ii++) {
			result[ii] = this.fullPlot.get(ii);
		}
		return result;
	}
	
	/**
	 * Population variance (divided by N) gives the phase standard deviation in degrees;
	 * peak-to-peak comes from the max-hold limits, not from the data.
	 */
	private void updateStatisticalData(double[] data) {
		if(data == null) {
			return;
		}
		int numVal = data.length;
		double variance = 0;
		double mean = 0;
		// One carrier period in seconds, used to turn degrees into time jitter.
		double carrierPeriod = 1.0 / ConfigManager.getConfig().frequency;
		
		mean = Helper.getMean(data);
		for(int ii=0; ii<numVal; ii++) {
			variance += (data[ii]-mean) * (data[ii]-mean) / numVal;
		}
		double stddev = Math.sqrt(variance);
		// Jitter = stddev / 360 × period. Example: 3.6° at 1 GHz gives 3.6 / 360 × 1 ns = 10 ps,
		// shown as "10 ps".
		double jitter = stddev * carrierPeriod / 360;
		double min = AdditiveManager.maxHoldMin;
		double max = AdditiveManager.maxHoldMax;
		
		// Peak-to-peak is shown only when both limits lie within ±360° and max ≥ min; right after
		// a reset the limits sit at ±MAX_VALUE, so "-" is shown.
		boolean isInRange = min < 360 && min > -360 && max < 360 && max > -360 && max >= min;
		StringBuffer sb = new StringBuffer(Lang.get(Lang.Str.APN_STAT_LINE1));
		sb.append(isInRange ? String.format("\n  %s: %.1f deg", Lang.get(Lang.Str.APN_STAT_LINE2), max - min) : String.format("\n  %s: -", Lang.get(Lang.Str.APN_STAT_LINE2)));
		sb.append(String.format("\n  %s: %.1f %s", Lang.get(Lang.Str.APN_STAT_LINE3), stddev, Lang.get(Lang.Str.UNIT_DEGREE)));
		sb.append(String.format("\n  %s: %s", Lang.get(Lang.Str.APN_STAT_LINE4), getTimeSpanString(jitter)));
		this.statisticsArea.setText(sb.toString());
	}
	
	/**
	 * Prepares a copy for the histogram: phases outside ±90°, the fixed axis range, become NaN;
	 * null passes through unchanged.
	 */
	private double[] prepareHistData(double[] histData) {
		if(histData == null) {
			return histData;
		}
		// Cloning keeps the caller's array, and the accumulated copy from addData, unchanged.
		histData = histData.clone();
		for(int ii=0; ii<histData.length; ii++) {
			if(histData[ii] < -90 || histData[ii] > 90) {
				histData[ii] = Double.NaN;
			}
			if(histData[ii] < -1.7976931348623156E306) {
				histData[ii] = Double.NaN;
			}
			if(histData[ii] > 1.7976931348623156E306) {
				histData[ii] = Double.NaN;
			}
		}
		return histData;
	}
	
	/**
	 * Only the button look and phaseButtonReady change; histogram data and max-hold limits stay
	 * until the next start.
	 */
	public void setMeasurementAvailable(boolean available) {
		// Resetting the phase monitoring button
		setPhaseButtonReady();
	}

	public PrintingChartPanel getPrintingChartPanel() {
		return getPlotPanel().getChartPanel();
	}

	@Override
	public void userSavePlotToFile() {
		getPlotPanel().userSavePlotToFile();
		
	}

	@Override
	public void userSavePlotToImage() {
		getPlotPanel().userSavePlotToImage();
	}
	
	/**
	 * Copies pulse enable, pulse rate and duty cycle from the signal detection config to the
	 * signal panel's display.
	 */
	public void updatePulsedParameters() {
		SigDetConfig sdc = ConfigManager.getConfig().getSigDetConfig();
		signalPanel.getSignalInformation().setPulseParameters(sdc.plsEn, sdc.plsRt, sdc.dc);
	}
	
	public void setEnableAutoFrequency(boolean enable) {
		signalPanel.setEnableAutoFrequency(enable);
	}

	/**
	 * Same call refreshBeatFromGUI makes at its end: a colour with no line positions.
	 */
	public void clearHorizontalTimeLines() {
		getPlotPanel().setHorizontalTimeLines(Color.black);		
	}
		
	/**
	 * Acquisition the tab currently expects, held in the mode field and changed only through
	 * setMode.
	 */
	public enum ResidualMode {
		IDLE,
		MEAS_BEAT,
		MEAS_QUAD,
		MEAS_PHASE,
		MEAS;
	}
		
		
	/**
	 * Steps of the quad button workflow: NO_SIGNAL until Kphi is known, SIGNAL_DETECTED, three
	 * calibration steps, then MEASUREMENT, whose stop returns to NO_SIGNAL.
	 */
	public enum MeasurementMode {
		NO_SIGNAL,
		SIGNAL_DETECTED,
		CALIBRATING_INTOLERABLE,
		CALIBRATING_TOLERABLE,
		CALIBRATING_TARGET,
		MEASUREMENT
	}
}
