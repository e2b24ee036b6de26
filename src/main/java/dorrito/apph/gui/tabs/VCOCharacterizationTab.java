/*
 * Builds the Swing tab for characterizing a VCO or VCXO. It shows a configuration panel (supply
 * sliders and spinners, tune range, tune points, measurement checkboxes, phase-noise offsets), six
 * JFreeChart plots of frequency, Kvco, current, power, pushing and SSB phase noise against tune
 * voltage, a result summary and a marker table. Every setting is mirrored into static fields of
 * VCOATEManager and, when a connection exists and no measurement is running, sent as an SCPI
 * command. Results arrive through setTraceData as two-row arrays (row 0 tune voltage, row 1
 * value), which drive refreshCalculations, refreshPlots, refreshCurrentMarker, refreshResultsPanel
 * and refreshMarkersFromList in that order. User markers live in markerList and are shared by all
 * six charts.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Const;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.VCOATEManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.export.ExportManager;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.data.marker.MarkerListener;
import dorrito.apph.data.plot.Dataset;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APRangeSlider;
import dorrito.apph.gui.component.APSliderUI;
import dorrito.apph.gui.component.DefaultComponents;
import dorrito.apph.gui.component.FrequencyOnlyDocumentFilter;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.gui.dialog.VCOOffsetDialog;
import dorrito.apph.gui.signalfeedback.SignalPanel;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.DefaultFormatter;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYSeriesLabelGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.RangeType;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Tab for the VCO ATE characterization measurement; the constructor builds the whole GUI, fixes
 * the plot axis spacing and hands this instance to VCOATEManager before setting line widths, so
 * all charts exist before any trace data can be pushed in.
 */
public class VCOCharacterizationTab extends Tab {

	private static final long serialVersionUID = -6838632710908341474L;
	private JPanel vcoConfigPanel;
	private JPanel markerPanel;
	private JPanel resultsPanel;
	private JPanel fvtPanel;
	private JPanel pvtPanel;
	private JPanel pusPanel;
	private JPanel ssbPanel;
	private JPanel ivtPanel;
	private JPanel kvtPanel;
	private JFreeChart fVsTuneChart;
	private JFreeChart pVsTuneChart;
	private JFreeChart pushingChart;
	private JFreeChart ssbChart;
	private JFreeChart iVsTChart;
	private JFreeChart kvcoVsTuneChart;
	private JSlider supply1Slider;
	private JSlider supply2Slider;
	private JSlider voltageSlider;
	private JLabel tuneRangeLabel;
	private JLabel dutTuneRangeLabel;
	private JLabel configSelectionLabel;
	private JLabel tunePointsLabel;
	private JLabel dutTypeLabel;
	private JLabel unitLabel;
	private JLabel supply1UnitLabel;
	private JLabel supply2UnitLabel;
	private JLabel nominalLabel;
	private JLabel nominalUnitLabel;
	private JLabel[] maxCurrentLabel;
	private JLabel[] tagLabel;
	private APRangeSlider tuneRangeSlider;
	private APRangeSlider dutTuneRangeSlider;
	private JCheckBox[] enableCheckBoxes;
	private XYSeriesCollection wideFvsTDataset;
	private XYSeriesCollection iVsTuneDataset;
	private XYSeriesCollection kvcoVsTDataset;
	private XYSeriesCollection pVsTDataset;
	private XYSeriesCollection pushingDataset;
	private XYSeriesCollection ssbDataset;
	private JSpinner tunePointsSpinner;
	private JSpinner supply1Spinner;
	private JSpinner supply2Spinner;
	private JSpinner voltageSpinner;
	private JSpinner dutTuneMinSpinner;
	private JSpinner dutTuneMaxSpinner;
	private JToggleButton vcoSupply1Button;
	private JToggleButton vcoSupply2Button;
	private JToggleButton voltageButton;
	private JComboBox<String> tuneSelectionComboBox;
	private MarkerChartPanel ssbChartPanel;
	private PrintableVCOPlotPanel vcoPlotPanel;
	private JComboBox<VCOUnit> unitComboBox;
	private JTextField nominalFreqTextField;
	private JPanel nominalPanel;
	private JPanel altPanel;
	/**
	 * Each trace array has the shape [2][n] and is set to null by setTraceData whenever its
	 * measurement checkbox is off, which every reader treats as "no data" (NaN in the table, "-"
	 * in the results, an empty plot series).
	 */
	private double[][] fvtData; // Frequency vs Tune x: accurate (voltage), y: frequency [MHz]
	private double[][] kvtData; // Kvco vs tune x: accurate (voltage), y: Kvco [MHz/V]
	private double[][] pvtData; // Power vs tune x: accurate (voltage), y: power [dBm]
	private double[][] ivtData; // Current vs tune x: accurate (voltage), y: current [mA]
	private double[][] pusData; // Pushing vs tune x: accurate (voltage), y: pushing [Hz/V]
	private double[][] ssbData1;	// SSB vs tune x: accurate (voltage), y: SSB [dBc/Hz]
	private double[][] ssbData2;	// SSB vs tune x: accurate (voltage), y: SSB [dBc/Hz]
	private double[][] ssbData3;	// SSB vs tune x: accurate (voltage), y: SSB [dBc/Hz]
	private double[][] ssbData4;	// SSB vs tune x: accurate (voltage), y: SSB [dBc/Hz]
	private double[][] ssbData5;	// SSB vs tune x: accurate (voltage), y: SSB [dBc/Hz]
	private double[][] ssbData6;	// SSB vs tune x: accurate (voltage), y: SSB [dBc/Hz]
	private double[][] ssbData7;	// SSB vs tune x: accurate (voltage), y: SSB [dBc/Hz]
	private double[][] ssbData8;	// SSB vs tune x: accurate (voltage), y: SSB [dBc/Hz]
	/**
	 * Least-squares line through the frequency trace, same x values as fvtData; rebuilt by
	 * refreshCalculations and set to null when no frequency data is present.
	 */
	private double[][] regression;
	/**
	 * Two-point horizontal line at the average Kv used as series 1 of the Kv chart; null when
	 * fewer than two points were measured.
	 */
	private double[][] kvAvg;
	private PlotInfo piData;
	/**
	 * Point count received with the last traces; used as the loop bound in setSeries and
	 * refreshCalculations instead of the array lengths.
	 */
	private int nData = 0;
	private JTextArea markerTextArea;
	private JButton spotConfigButton;
	private JLabel[] offsetLabels;
	private JTextField[] offsetTextField;
	private JLabel[] offsetTagLabels;
	private JComboBox<DUTType> dutTypeComboBox;
	private JPanel offsetSubPanel;
	private DefaultTableModel markerModel;
	private JTable markerTable;
	/**
	 * Markers the user added; marker i is shown in marker table column i + 1 because column 0
	 * carries the row labels, so every table index is shifted by one.
	 */
	private final List<VCOCharacterizationTab.MarkerWrapper> markerList = new ArrayList<>();
	/**
	 * Set whenever markers are added, removed or the table model is rebuilt;
	 * refreshMarkersFromList only rebuilds the chart marker lists while this is true.
	 */
	private boolean markersChanged = false;
	/**
	 * Reentrancy guard for refreshMarkersFromList, which can be triggered again from inside itself
	 * through marker value listeners and table model changes.
	 */
	private boolean refreshMarkerBlocked = false;
	private JTextArea markerTextArea2;
	private JPanel markerButtonPanel;
	private JTextField markerVoltageField;
	private JTextField markerFrequencyField;
	private static final Font plainFont = DefaultComponents.getDefaultLabelFont();
	private static final Font boldFont = plainFont.deriveFont(Font.BOLD);
	/**
	 * Slider step in volts: a slider index is the voltage divided by 0.5, so 15 V is index 30 and
	 * 3.5 V is index 7.
	 */
	private static final double SUPPLY_RESOLUTION_COARSE = 0.5;
	/**
	 * Spinner step in volts; spinners keep this finer value and refreshSupply reads the spinners,
	 * not the sliders.
	 */
	private static final double SUPPLY_RESOLUTION_FINE = 0.01;
	/**
	 * Set while a spinner pushes its rounded value into a slider, so the slider listener does not
	 * write the coarse value back into the spinner; static, so shared by every instance of this
	 * tab.
	 */
	private static boolean blockSupplyUpdateFine = false;
	/**
	 * Set while the DUT tune slider or spinners update each other, so each listener returns early
	 * instead of echoing the change back.
	 */
	private static boolean blockTuneUpdateFine = false;
	/**
	 * Chart panels stay null until the plot panel getters run; refreshAutoBounds checks for null,
	 * but refreshMarkersFromList and repaintAllPlots assume all six exist.
	 */
	MarkerChartPanel fvtChartPanel = null;
	MarkerChartPanel ivtChartPanel = null;
	MarkerChartPanel kvtChartPanel = null;
	MarkerChartPanel pvtChartPanel = null;
	MarkerChartPanel pusChartPanel = null;

	/**
	 * Hidden vertical marker placed first in every chart's marker list; the same instance is
	 * shared by all six charts.
	 */
	private final Marker3 emptyMarker = new Marker3(-3, -1, Color.green, Marker3.Orientation.VERTICAL, null, 0,
			new BasicStroke(1f)).setShowMarker(false);
	/**
	 * Red, non-draggable markers that refreshCurrentMarker moves onto the most recently reported
	 * measurement point of each chart.
	 */
	private final Marker3 currentFvTMarker = new Marker3(-3, -1, Color.red, Marker3.Orientation.NONE, null, 0,
			new BasicStroke(1f)).setShowMarker(true).setSnapValueToCurve(true).setDrawValue(true).setDragable(false);
	private final Marker3 currentKvTMarker = new Marker3(-3, -1, Color.red, Marker3.Orientation.NONE, null, 0,
			new BasicStroke(1f)).setShowMarker(true).setSnapValueToCurve(true).setDrawValue(true).setDragable(false);
	private final Marker3 currentIvTMarker = new Marker3(-3, -1, Color.red, Marker3.Orientation.NONE, null, 0,
			new BasicStroke(1f)).setShowMarker(true).setSnapValueToCurve(true).setDrawValue(true).setDragable(false);
	private final Marker3 currentPvTMarker = new Marker3(-3, -1, Color.red, Marker3.Orientation.NONE, null, 0,
			new BasicStroke(1f)).setShowMarker(true).setSnapValueToCurve(true).setDrawValue(true).setDragable(false);
	private final Marker3 currentPushMarker = new Marker3(-3, -1, Color.red, Marker3.Orientation.NONE, null, 0,
			new BasicStroke(1f)).setShowMarker(true).setSnapValueToCurve(true).setDrawValue(true).setDragable(false);
	private final Marker3 currentSSBMarker = new Marker3(-3, -1, Color.red, Marker3.Orientation.NONE, null, 0,
			new BasicStroke(1f)).setShowMarker(true).setSnapValueToCurve(true).setDrawValue(true).setDragable(false);
	
	/**
	 * Single-plot mode toggled by double-clicking a chart; showSinglePlot 1 to 6 selects
	 * frequency, Kv, current, power, pushing or phase noise, matching the indices passed to
	 * getExpansionAdapter.
	 */
	private boolean isShowSinglePlot = false;
	private int showSinglePlot = 0;

	/**
	 * Constructor.
	 * 
	 * @param gui                   - the gui of this tab.
	 * @param measurementConfigFile - the configuration file of this tab.
	 */
	public VCOCharacterizationTab(Gui gui, File measurementConfigFile) {
		// Construct the tab
		super(gui, measurementConfigFile, APDevice.MeasurementType.VCO_ATE_CHARACTERIZATION_MEASUREMENT);

		// The GUI has to exist first: alignPlots ends in refreshPlotAxis, which calls
		// refreshMarkersFromList and needs the marker table model created by getMarkerPanel.
		adaptGUI();
		alignPlots();

		VCOATEManager.setVCOTab(this);
		// Series 0 of each chart gets a 3 px blue line and series 1 (regression or average Kv) a
		// 1.5 px translucent gray line.
		setPlotLineWidth(3f, Color.blue);
	}

	/**
	 * Gives every plot the same fixed 60 px space for its range axis, so the data areas line up
	 * across the grid no matter how wide each chart's tick labels are.
	 */
	private void alignPlots() {
		AxisSpace space = new AxisSpace();
		space.setTop(0.);
		space.setLeft(60.);
		space.setBottom(0.);
		space.setRight(0.);
		getPVTChart().getXYPlot().setFixedRangeAxisSpace(space);
		getFVTChart().getXYPlot().setFixedRangeAxisSpace(space);
		getPusChart().getXYPlot().setFixedRangeAxisSpace(space);
		getSSBChart().getXYPlot().setFixedRangeAxisSpace(space);
		getIVTChart().getXYPlot().setFixedRangeAxisSpace(space);
		getKVThart().getXYPlot().setFixedRangeAxisSpace(space);
		// Installs range axes that match the current unit type and then refreshes the marker
		// lists.
		refreshPlotAxis();
	}

	/**
	 * Creates the VCO measurement GUI.
	 */
	private void adaptGUI() {
		// Clears the tab so the layout can be built from scratch.
		removeAll();

		// Create tab panel
		setLayout(new MigLayout("insets 5", "", ""));
		// Add signal information panel
		signalPanel = new SignalPanel(getShowAuto(this), getShowRange(this), getShowManual(this));
		// Pulse and message components of the signal panel are not used by this measurement.
		signalPanel.setShowPulsed(false);
		signalPanel.setShowMessageComponents(false);
		signalPanel.setShowPulsedComponents(false);
		add(signalPanel, String.format("w %d!", 460));

		// Add the plot panel
		vcoPlotPanel = new PrintableVCOPlotPanel();
		vcoPlotPanel.setLayout(new MigLayout("insets 0", "", ""));
		// spany lets the plot panel take the full height of the second column, beside the signal,
		// config, results and marker panels stacked in the first.
		add(vcoPlotPanel, "spany, pushx, grow, wrap");

		// The config panel must be built before the marker panel: getConfigPanel creates the chart
		// panels through refreshMeasurementPanels, and getMarkerPanel ends in repaintAllPlots,
		// which repaints all of them.
		add(getConfigPanel(), "grow, wrap");
		add(getResultsPanel(), "grow, wrap");
		add(getMarkerPanel(), "grow");
		refreshPlotPanel();
	}
	
	/**
	 * Rebuilds the plot area: in single-plot mode only the selected chart is added and grows to
	 * fill the panel; otherwise all six are laid out as a three-row, two-column grid, each at half
	 * the width and height.
	 */
	private void refreshPlotPanel() {
		vcoPlotPanel.removeAll();
		if (isShowSinglePlot) {
			if (showSinglePlot == 1) vcoPlotPanel.add(getFVTPlotPanel(), "grow, push");
			if (showSinglePlot == 2) vcoPlotPanel.add(getKVTPlotPanel(), "grow, push");
			if (showSinglePlot == 3) vcoPlotPanel.add(getIVTPlotPanel(), "grow, push");
			if (showSinglePlot == 4) vcoPlotPanel.add(getPVTPlotPanel(), "grow, push");
			if (showSinglePlot == 5) vcoPlotPanel.add(getPusPlotPanel(), "grow, push");
			if (showSinglePlot == 6) vcoPlotPanel.add(getSSBPlotPanel(), "grow, push");
		} else {
			vcoPlotPanel.add(getFVTPlotPanel(), "w 50%, h 50%");
			vcoPlotPanel.add(getKVTPlotPanel(), "w 50%, h 50%, wrap");
			vcoPlotPanel.add(getIVTPlotPanel(), "w 50%, h 50%");
			vcoPlotPanel.add(getPVTPlotPanel(), "w 50%, h 50%, wrap");
			vcoPlotPanel.add(getPusPlotPanel(), "w 50%, h 50%");
			vcoPlotPanel.add(getSSBPlotPanel(), "w 50%, h 50%, wrap");
		}
		// Children changed after layout, so the panel has to be validated again before the new
		// arrangement shows.
		vcoPlotPanel.revalidate();
	}

	private JPanel getConfigPanel() {
		if (vcoConfigPanel == null) {
			// hidemode 3 makes invisible components take no space, so hiding the nominal frequency
			// row or the tune rows collapses the layout instead of leaving gaps.
			vcoConfigPanel = new JPanel(new MigLayout("insets 10, hidemode 3", "", ""));
			vcoConfigPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.VCO_BORDER_CONFIG),
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));

			vcoConfigPanel.add(getDUTTypeLabel(), "");
			vcoConfigPanel.add(getDUTTypeComboBox(), "wrap");

			vcoConfigPanel.add(getUnitLabel(), "");
			vcoConfigPanel.add(getUnitComboBox(), "");

			nominalPanel = new JPanel(new MigLayout("insets 0", "", ""));
			nominalPanel.add(getNominalLabel(), "right");
			nominalPanel.add(getNominalFreqTextField(), "pushx, growx");
			nominalPanel.add(getNominalUnitLabel(), "");
			nominalPanel.setVisible(false);
			vcoConfigPanel.add(nominalPanel, "span, growx, wrap");

			altPanel = new JPanel(new MigLayout("insets 0", "", ""));
			vcoConfigPanel.add(altPanel, "wrap");

			// Creates both supply buttons and gives them the two-line ON/OFF text with an empty
			// current line.
			setSupplyCurrents(-1, -1);

			// First supply row
			vcoConfigPanel.add(getTagLabels()[0], "");
			vcoConfigPanel.add(getVCOSupply1Slider(), "growx, spany 2");
			vcoConfigPanel.add(getVCOSupply1Spinner(), "split 2, w 60!, growx, spany 2");
			vcoConfigPanel.add(getVCOSupply1UnitLabel(), "w 20!, spany 2");
			vcoConfigPanel.add(getVCOSupply1Button(), "w 75!, h 30!, spany 2, wrap");

			// Max-current labels by index: 0 sits under supply 1, 2 under supply 2, 1 under the
			// tune range row and 3 under the tune voltage row.
			vcoConfigPanel.add(getMaxCurrentLabel()[0], "right, top, h 20!, wrap");

			// Second supply row
			vcoConfigPanel.add(getTagLabels()[1], "");
			vcoConfigPanel.add(getVCOSupply2Slider(), "growx, spany 2");
			vcoConfigPanel.add(getVCOSupply2Spinner(), "split 2, w 60!, growx, spany 2");
			vcoConfigPanel.add(getVCOSupply2UnitLabel(), "w 20!, spany 2");
			vcoConfigPanel.add(getVCOSupply2Button(), "w 75!, h 30!, spany 2, wrap");

			vcoConfigPanel.add(getMaxCurrentLabel()[2], "right, top, h 20!, wrap");

			// DUT tune row; enterPanel shows it only when the connected device has a DUT tune
			// output.
			vcoConfigPanel.add(getTagLabels()[4], "");
			vcoConfigPanel.add(getDutTuneRangeSlider(), "growx");
			vcoConfigPanel.add(getDutTuneMinSpinner(), "split 2, w 60!, growx");
			vcoConfigPanel.add(new JLabel("V to"), "w 30!, growx");
			vcoConfigPanel.add(getDutTuneMaxSpinner(), "split 2, w 60!, growx");
			vcoConfigPanel.add(new JLabel("V"), "w 15!, growx, wrap");

			// Tune range row
			vcoConfigPanel.add(getTuneSelectionComboBox(), "");
			vcoConfigPanel.add(getVCOTuneRangeSlider(), "w 200!, growx, spany 2");
			vcoConfigPanel.add(getVCOTuneRangeLabel(), "spanx, spany 2,wrap");

			vcoConfigPanel.add(getMaxCurrentLabel()[1], "right, top, h 20!, wrap");

			vcoConfigPanel.add(getTagLabels()[3], "");
			vcoConfigPanel.add(getVoltageSlider(), "w 200!, growx, spany 2");
			vcoConfigPanel.add(getVoltageSpinner(), "w 60!, growx, spany 2");
			vcoConfigPanel.add(getTagLabels()[5], "w 20!, spany 2");
			vcoConfigPanel.add(getvoltageButton(), "w 75!, spany 2, wrap");

			vcoConfigPanel.add(getMaxCurrentLabel()[3], "right, top, h 20!, wrap");

			vcoConfigPanel.add(getTunePointsLabel(), "");
			vcoConfigPanel.add(getTunePointsSpinner(), "spanx, w 75!, right, wrap");

			// Config selection
			vcoConfigPanel.add(getConfigSelectLabel(), "h 20!, gaptop 10");
			vcoConfigPanel.add(getEnableCheckBoxes()[0],	String.format("h 20!, pushx, growx"));
			vcoConfigPanel.add(getEnableCheckBoxes()[1], String.format("h 20!, pushx, growx, spanx, wrap"));
			vcoConfigPanel.add(new JLabel(""), "h 20!");
			vcoConfigPanel.add(getEnableCheckBoxes()[2], String.format("h 20!, pushx, growx"));
			vcoConfigPanel.add(getEnableCheckBoxes()[3], String.format("h 20!, pushx, growx, spanx, wrap"));
			vcoConfigPanel.add(new JLabel(""), "h 20!");
			vcoConfigPanel.add(getEnableCheckBoxes()[4], String.format("h 20!, pushx, growx"));
			vcoConfigPanel.add(getEnableCheckBoxes()[5], String.format("h 20!, pushx, growx, spanx, split 2"));
			vcoConfigPanel.add(getSpotConfigButton(), String.format("h 20!, pushx, wrap"));
			getConnectivitySchematicButton().setEnabled(false);

			// Copies the checkbox states into VCOATEManager and sets plot visibility before the
			// start button is added.
			refreshMeasurementPanels();

			vcoConfigPanel.add(new JLabel(""), "h 0!");

			// Start button
			vcoConfigPanel.add(getContinuousMeasurementCheckBox(), "spanx, split 2");
			vcoConfigPanel.add(getStartButton(), "pushx, growx, h 40!, wrap");
		}
		return vcoConfigPanel;
	}

	private Component getNominalUnitLabel() {
		if (nominalUnitLabel == null) {
			nominalUnitLabel = new JLabel(Lang.get(Lang.Str.UNIT_MHZ));
		}
		return nominalUnitLabel;
	}

	private JLabel getNominalLabel() {
		if (nominalLabel == null) {
			nominalLabel = new JLabel("<html>" + Lang.get(Lang.Str.VCO_CONFIG_UNIT_FNOM) + "</html>");
		}
		return nominalLabel;
	}

	private JLabel getUnitLabel() {
		if (unitLabel == null) {
			unitLabel = new JLabel(Lang.get(Lang.Str.VCO_CONFIG_UNIT));
		}
		return unitLabel;
	}

	private JLabel getDUTTypeLabel() {
		if (dutTypeLabel == null) {
			dutTypeLabel = new JLabel(Lang.get(Lang.Str.VCO_CONFIG_TYPE));
		}
		return dutTypeLabel;
	}

	private JLabel getConfigSelectLabel() {
		if (configSelectionLabel == null) {
			configSelectionLabel = new JLabel(Lang.get(Lang.Str.VCO_CONFIG_SELECT));
		}
		return configSelectionLabel;
	}

	/**
	 * Sixteen labels for the eight offset rows of getOffsetPanel: even indices are empty leading
	 * labels, odd indices are the kHz unit labels.
	 */
	private JLabel[] getOffsetTagLabels() {
		if (offsetTagLabels == null) {
			offsetTagLabels = new JLabel[16];
			for (int i = 0; i < 8; i++) {
				offsetTagLabels[2 * i] = new JLabel();
				offsetTagLabels[2 * i + 1] = new JLabel(Lang.get(Lang.Str.UNIT_KHZ));
			}
		}
		return offsetTagLabels;
	}

	private JLabel[] getOffsetLabels() {
		if (offsetLabels == null) {
			offsetLabels = new JLabel[8];
			for (int i = 0; i < 8; i++) {
				offsetLabels[i] = new JLabel(Lang.get(Lang.Str.VCO_CONFIG_PN_OFFSET) + " " + (i + 1));
				offsetLabels[i].setHorizontalAlignment(SwingConstants.RIGHT);
			}
		}
		return offsetLabels;
	}

	/**
	 * Eight offset fields in kHz, the first three defaulting to 10, 100 and 1000 and the rest
	 * empty; -1 is passed as the fallback for text that cannot be parsed, and refreshResultsPanel
	 * and the SSB legend only treat offsets above zero as active.
	 */
	private JTextField[] getOffsetTextFields() {
		if (offsetTextField == null) {
			offsetTextField = new JTextField[8];
			for (int i = 0; i < 8; i++) {
				offsetTextField[i] = new JTextField(i == 0 ? "10" : (i == 1 ? "100" : (i == 2 ? "1000" : "")));
				offsetTextField[i].setHorizontalAlignment(SwingConstants.RIGHT);
				final int no = i;
				// Insert and remove events cover typing; changedUpdate only reports attribute
				// changes on a plain text field, so it is left empty.
				offsetTextField[i].getDocument().addDocumentListener(new DocumentListener() {
					@Override
					public void changedUpdate(DocumentEvent e) {
					}

					@Override
					public void removeUpdate(DocumentEvent e) {
						update();
					}

					@Override
					public void insertUpdate(DocumentEvent e) {
						update();
					}

					private void update() {
						// The parsed offset is capped at 4e7 kHz before it is stored.
						VCOATEManager.pnOffsetKHz[no] = Math.min(4e7, Helper.str2Double(offsetTextField[no].getText(), -1.));
						// Like every setting in this tab, the new offset list is sent only while
						// connected and no measurement is running; otherwise it is only stored and
						// sent with the next refreshMeasurementPanels.
						if (ConnectionHandler.isConnected() && !ThreadManager.isMeasurementRunning()) {
							ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
									SCPI.CMD_ATE_VCO_PN_OFFSET.addParameter(VCOATEManager.getOffsetList()));
						}
						refreshResultsPanel();
					}
				});
				// The text is set in the constructor before the listener exists, so the initial
				// values are written into VCOATEManager here by hand.
				VCOATEManager.pnOffsetKHz[i] = Helper.str2Double(offsetTextField[i].getText(), -1.);
			}
			refreshResultsPanel();
		}
		return offsetTextField;
	}

	private JButton getSpotConfigButton() {
		if (spotConfigButton == null) {
			spotConfigButton = new GradientButton("...");
			spotConfigButton.setFocusable(false);
			spotConfigButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					new VCOOffsetDialog(VCOCharacterizationTab.this).showDialog();
				}
			});
		}
		return spotConfigButton;
	}

	/**
	 * Lays out the eight offset rows as blank label, numbered offset label, text field and kHz
	 * label, creating each array on first use.
	 */
	public JPanel getOffsetPanel() {
		if (offsetSubPanel == null) {
			offsetSubPanel = new JPanel(new MigLayout("insets 10", "", ""));
			for (int i = 0; i < 8; i++) {
				offsetSubPanel.add(getOffsetTagLabels()[2 * i], "h 20!");
				offsetSubPanel.add(getOffsetLabels()[i], "h 20!");
				offsetSubPanel.add(getOffsetTextFields()[i], "w 120!");
				offsetSubPanel.add(getOffsetTagLabels()[2 * i + 1], "wrap");
			}
		}
		return offsetSubPanel;
	}

	/**
	 * Adds a marker of either kind: with snapToFrequency the value is a frequency in Hz and the
	 * marker stays hidden and red until snapFrequencyMarkers finds the tune voltage for it;
	 * otherwise the value is a tune voltage in volts. A frequency marker starts at x = 0 because
	 * its tuneVoltage is still 0.
	 */
	private MarkerWrapper addMarker(boolean snapToFrequency, double frequency) {
		MarkerWrapper mw = new MarkerWrapper();
		mw.snapToFrequency = snapToFrequency;
		if (snapToFrequency) {
			mw.frequency = frequency;
			mw.marker.setColor(Color.red);
			mw.marker.setDragable(false);
			mw.marker.setShowMarker(false);
		} else {
			mw.tuneVoltage = frequency;
		}
		mw.marker.setX(mw.tuneVoltage);
		markerList.add(mw);
		markersChanged = true;
		return mw;
	}

	/**
	 * Column 0 holds the row labels, so the selected column is decremented first; with column 0 or
	 * no selection (-1) nothing is removed, yet markersChanged is still set.
	 */
	private void removeSelectedMarker() {
		int idx = markerTable.getSelectedColumn();
		if (--idx >= 0 && idx < markerList.size()) {
			markerList.remove(idx);
		}
		markersChanged = true;
	}

	/**
	 * Removes one column by copying every other column into a new DefaultTableModel and installing
	 * it, so markerModel is replaced on each call. Example: with columns 0, 1, 2 and col = 0, old
	 * columns 1 and 2 become 0 and 1. Because refreshMarkersFromList calls this for every column,
	 * markersChanged ends up true after each table rebuild, so the next refresh also rebuilds the
	 * chart marker lists.
	 */
	private void removeColumn(int col, JTable table) {
		if (table == null) {
			return;
		}
		int rows = table.getRowCount();
		int cols = table.getColumnCount() - 1;
		Object[][] data = new Object[rows][cols];
		String[] colNames = new String[cols];
		for (int c = 0; c < cols; c++) {
			if (c < col) {
				colNames[c] = table.getColumnName(c);
				for (int r = 0; r < rows; r++) {
					data[r][c] = table.getValueAt(r, c);
				}
			} else {
				colNames[c] = table.getColumnName(c + 1);
				for (int r = 0; r < rows; r++) {
					data[r][c] = table.getValueAt(r, c + 1);
				}
			}
		}
		markerModel = new DefaultTableModel(data, colNames) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				// Only row 0 of a marker column is editable; it holds the marker's voltage or
				// frequency, which refreshMarkerFromSelectedTableEntry reads back after an edit.
				if (row == 0 && column != 0) {
					return true;
				} else {
					return false;
				}
			}
		};
		table.setModel(markerModel);
		markersChanged = true;
	}

	/**
	 * Rebuilds the marker table and, when markers changed, the chart marker lists. The table is
	 * transposed: each of the sixteen quantities is a row and each marker is a column, with the
	 * quantity names in column 0.
	 */
	private void refreshMarkersFromList() {
		if (refreshMarkerBlocked) {
			return;
		}
		refreshMarkerBlocked = true;
		try {
			int numMarkers = markerList.size();
			// These names become the row labels in column 0, not table headers; the header is
			// hidden.
			String[] colNames = new String[] { "Marker [V] / [MHz]", "Type", "Vtune [V]", "FV [MHz]", "Kv [MHz/V]",
					"Current [mA]", "Power [dBm]", "Pushing [MHz/V]", "PN1 [dBc/Hz]", "PN2 [dBc/Hz]", "PN3 [dBc/Hz]",
					"PN4 [dBc/Hz]", "PN5 [dBc/Hz]", "PN6 [dBc/Hz]", "PN7 [dBc/Hz]", "PN8 [dBc/Hz]" };
			// tableData[i] holds the values of marker i, which become table column i + 1.
			String[][] tableData = new String[numMarkers][colNames.length];

			// Refresh marker on plot
			if (markersChanged) {
				List<Marker3> fvtMarkers = new ArrayList<>();
				List<Marker3> kvtMarkers = new ArrayList<>();
				List<Marker3> ivtMarkers = new ArrayList<>();
				List<Marker3> pvtMarkers = new ArrayList<>();
				List<Marker3> pusMarkers = new ArrayList<>();
				List<Marker3> ssbMarkers = new ArrayList<>();
				fvtMarkers.addAll(Arrays.asList(emptyMarker, currentFvTMarker));
				kvtMarkers.addAll(Arrays.asList(emptyMarker, currentKvTMarker));
				ivtMarkers.addAll(Arrays.asList(emptyMarker, currentIvTMarker));
				pvtMarkers.addAll(Arrays.asList(emptyMarker, currentPvTMarker));
				pusMarkers.addAll(Arrays.asList(emptyMarker, currentPushMarker));
				ssbMarkers.addAll(Arrays.asList(emptyMarker, currentSSBMarker));
				for (VCOCharacterizationTab.MarkerWrapper mw : markerList) {
					fvtMarkers.add(mw.marker);
					kvtMarkers.add(mw.marker);
					ivtMarkers.add(mw.marker);
					pvtMarkers.add(mw.marker);
					pusMarkers.add(mw.marker);
					ssbMarkers.add(mw.marker);
				}
				// PPM selects ppm units and every other unit type MHz; the Kv and pushing charts
				// use the matching per-volt units below.
				ISample.eUnit unit = VCOATEManager.unitType == VCOUnit.MHZ ? ISample.eUnit.MHz
						: (VCOATEManager.unitType == VCOUnit.PPM ? ISample.eUnit.ppm : ISample.eUnit.MHz);
				fvtChartPanel.setMarkers3(fvtMarkers, ISample.eUnit.V, unit);
				unit = VCOATEManager.unitType == VCOUnit.MHZ ? ISample.eUnit.MHz_p_V
						: (VCOATEManager.unitType == VCOUnit.PPM ? ISample.eUnit.ppm_p_V : ISample.eUnit.MHz_p_V);
				kvtChartPanel.setMarkers3(kvtMarkers, ISample.eUnit.V, unit);
				ivtChartPanel.setMarkers3(ivtMarkers, ISample.eUnit.V, ISample.eUnit.mA);
				pvtChartPanel.setMarkers3(pvtMarkers, ISample.eUnit.V, ISample.eUnit.dBm);
				unit = VCOATEManager.unitType == VCOUnit.MHZ ? ISample.eUnit.Hz_p_V
						: (VCOATEManager.unitType == VCOUnit.PPM ? ISample.eUnit.ppm_p_V : ISample.eUnit.Hz_p_V);
				pusChartPanel.setMarkers3(pusMarkers, ISample.eUnit.V, unit);
				ssbChartPanel.setMarkers3(ssbMarkers, ISample.eUnit.V, ISample.eUnit.dBc_p_Hz);
				markersChanged = false;
			}

			// Refresh markers in table
			// Remove and reinsert all columns
			while (markerModel.getColumnCount() > 0) {
				removeColumn(0, markerTable);
			}
			markerModel.addColumn("h", colNames);
			for (int i = 0; i < numMarkers; i++) {
				MarkerWrapper mw = markerList.get(i);
				// A frequency marker whose frequency was not found on the curve is hidden by
				// snapFrequencyMarkers, and its value cells are left empty.
				boolean rowHidden = mw.snapToFrequency ? !mw.marker.isShowMarker() : false;
				// Frequency markers show MHz with six decimals, voltage markers volts with two.
				tableData[i][0] = mw.snapToFrequency ? String.format("%f", mw.frequency / 1e6)
						: String.format("%.2f", mw.tuneVoltage);
				tableData[i][1] = mw.snapToFrequency ? "Freq" : "Tune";
				tableData[i][2] = rowHidden ? "" : String.format("%.2f", mw.tuneVoltage);
				tableData[i][3] = rowHidden ? ""
						: String.format("%.2f", getValueFromArray(fvtData, mw.tuneVoltage));
				tableData[i][4] = rowHidden ? ""
						: String.format("%.2f", getValueFromArray(kvtData, mw.tuneVoltage));
				tableData[i][5] = rowHidden ? ""
						: String.format("%.2f", getValueFromArray(ivtData, mw.tuneVoltage));
				tableData[i][6] = rowHidden ? ""
						: String.format("%.2f", getValueFromArray(pvtData, mw.tuneVoltage));
				// The pushing value is divided by 1e6 to match the MHz/V row label.
				tableData[i][7] = rowHidden ? ""
						: String.format("%.2f", getValueFromArray(pusData, mw.tuneVoltage) / 1e6);
				tableData[i][8] = rowHidden ? ""
						: String.format("%.2f", getValueFromArray(ssbData1, mw.tuneVoltage));
				tableData[i][9] = rowHidden ? ""
						: String.format("%.2f", getValueFromArray(ssbData2, mw.tuneVoltage));
				tableData[i][10] = rowHidden ? ""
						: String.format("%.2f", getValueFromArray(ssbData3, mw.tuneVoltage));
				tableData[i][11] = rowHidden ? ""
						: String.format("%.2f", getValueFromArray(ssbData4, mw.tuneVoltage));
				tableData[i][12] = rowHidden ? ""
						: String.format("%.2f", getValueFromArray(ssbData5, mw.tuneVoltage));
				tableData[i][13] = rowHidden ? ""
						: String.format("%.2f", getValueFromArray(ssbData6, mw.tuneVoltage));
				tableData[i][14] = rowHidden ? ""
						: String.format("%.2f", getValueFromArray(ssbData7, mw.tuneVoltage));
				tableData[i][15] = rowHidden ? ""
						: String.format("%.2f", getValueFromArray(ssbData8, mw.tuneVoltage));
				markerModel.addColumn("a", tableData[i]);
			}
			markerTable.getColumnModel().getColumn(0).setPreferredWidth(120);
			markerTable.getColumnModel().getColumn(0).setMinWidth(120);
			markerTable.getColumnModel().getColumn(0).setMaxWidth(120);
			markerTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
			// Renderer for frequency-marker columns, red like the markers addMarker creates; the
			// first two rows (marker value and type) are drawn bold.
			DefaultTableCellRenderer f = new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						boolean hasFocus, int row, int column) {
					Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					if (((JLabel) c).getText().equalsIgnoreCase("NaN")) {
						((JLabel) c).setText("");
					}

					if (row < 2) {
						c.setForeground(Color.red);
						((JLabel) c).setFont(((JLabel) c).getFont().deriveFont(Font.BOLD));
					} else {
						c.setForeground(Color.red);
					}
					setBorder(noFocusBorder);
					return c;
				}
			};
			f.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
			// Renderer for voltage-marker columns, in the same green as MarkerWrapper's marker.
			DefaultTableCellRenderer v = new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						boolean hasFocus, int row, int column) {
					Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					if (((JLabel) c).getText().equalsIgnoreCase("NaN")) {
						((JLabel) c).setText("");
					}
					if (row < 2) {
						c.setForeground(new Color(0f, 0.6f, 0.2f, 1.0f));
						((JLabel) c).setFont(((JLabel) c).getFont().deriveFont(Font.BOLD));
					} else {
						c.setForeground(new Color(0f, 0.6f, 0.2f, 1.0f));
					}
					setBorder(noFocusBorder);
					return c;
				}
			};
			v.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);

			// Column i shows marker i - 1, so the renderer is picked by that marker's type.
			for (int i = 1; i < markerModel.getColumnCount(); i++) {
				markerTable.getColumnModel().getColumn(i).setCellRenderer(markerList.get(i - 1).snapToFrequency ? f : v);
			}

			// Also rewrites the results text, which reads the first marker's tune voltage.
			repaintAllPlots();
		} finally {
			// Released in finally so an exception during the rebuild does not leave refreshes
			// blocked for good.
			refreshMarkerBlocked = false;
		}
	}

	private JPanel getMarkerPanel() {
		if (markerPanel == null) {
			markerPanel = new JPanel(new MigLayout("insets 0 10 0 10, hidemode 2", "", ""));
			markerPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.VCO_BORDER_MARKER),
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));

			// Starts with eleven empty rows and no columns; the first refresh adds the label
			// column and one column per marker.
			markerModel = new DefaultTableModel(new String[] {}, 11);
			markerTable = new JTable(markerModel);
			// No header is shown because column 0 already labels each row.
			markerTable.setTableHeader(null);
			markerTable.setFocusable(true);
			markerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Only single columns can be selected, so selecting a cell means selecting a marker.
			markerTable.setColumnSelectionAllowed(true);
			markerTable.setRowSelectionAllowed(false);
			// markersChanged is still false here, so only the table is built; the repaint at its
			// end relies on the chart panels made by the config panel.
			refreshMarkersFromList();
			markerTable.setSelectionBackground(Color.lightGray);
			// A click copies the selected marker's value into the matching input field (MHz with
			// six decimals or volts with two); clicking the label column resets the voltage field
			// to 0.
			markerTable.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					synchronized (markerList) {
						int idx = markerTable.getSelectedColumn();
						idx--;
						if (idx >= 0 && idx < markerList.size()) {
							MarkerWrapper marker = markerList.get(idx);
							if (marker.snapToFrequency) {
								markerFrequencyField.setText(String.format("%.6f", marker.frequency / 1e6));
							} else {
								markerVoltageField.setText(String.format("%.2f", marker.tuneVoltage));
							}
						} else {
							markerVoltageField.setText("0");
						}
					}
				}
			});

			JScrollPane scrollPane = new JScrollPane(markerTable);
			scrollPane.setOpaque(false);

			Action removeAction = new AbstractAction() {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent evt) {
					removeSelectedMarker();
					refreshMarkersFromList();
				}
			};
			// Binds a key, while the table has focus, to the same action as the Remove button.
			markerTable.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(127, 0), "removeMarker");
			markerTable.getActionMap().put("removeMarker", removeAction);

			// Whether an edit is committed or cancelled, row 0 of the selected column is read back
			// into the marker.
			markerTable.getDefaultEditor(String.class).addCellEditorListener(new CellEditorListener() {
				@Override
				public void editingCanceled(ChangeEvent e) {
					refreshMarkerFromSelectedTableEntry();
				}

				@Override
				public void editingStopped(ChangeEvent e) {
					refreshMarkerFromSelectedTableEntry();
				}
			});

			// Add marker controls and marker table
			JPanel buttonPanel = getMarkerButtonPanel();
			markerPanel.add(buttonPanel, "grow, wrap");
			markerPanel.add(scrollPane, "spanx, growx, wrap");
		}

		return markerPanel;
	}

	/**
	 * Applies the edited row 0 value to the selected marker; on unparsable text the old value is
	 * kept because it is passed as the fallback. Frequency markers take MHz, are stored in Hz and
	 * are snapped to the curve again; voltage markers are moved to the new x.
	 */
	protected void refreshMarkerFromSelectedTableEntry() {
		int idx = markerTable.getSelectedColumn();
		idx--;
		if (idx >= 0 && idx < markerList.size()) {
			MarkerWrapper marker = markerList.get(idx);
			if (marker.snapToFrequency) {
				marker.frequency = 1e6 * Helper
						.parseDouble(((String) markerModel.getValueAt(0, idx + 1)), (marker.frequency / 1e6));
				snapFrequencyMarkers();
			} else {
				marker.tuneVoltage = Helper.parseDouble(((String) markerModel.getValueAt(0, idx + 1)),
						marker.tuneVoltage);
				marker.marker.setX(marker.tuneVoltage);
			}
		}

		refreshMarkersFromList();
	}

	/**
	 * Builds the compact results area; its text is replaced by refreshResultsPanel with linearity,
	 * pull range and average Kv.
	 */
	private JPanel getResultsPanel() {
		if (resultsPanel == null) {
			resultsPanel = new JPanel(new MigLayout("insets 0 10 0 10, hidemode 2", "", ""));
			resultsPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.VCO_BORDER_RESULT),
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));

			markerTextArea2 = new JTextArea();
			markerTextArea2.setOpaque(false);
			markerTextArea2.setText("Linearity: \t133.4%%\nPull Range: \t830 kHz\nAverage Kv: \t1.12 GHz");
			markerTextArea2.setEditable(false);
			markerTextArea2.setMargin(new Insets(5, 5, 5, 5));
			Font tmpFont = new Font(null, Font.PLAIN, 14);
			markerTextArea2.setFont(tmpFont);

			resultsPanel.add(markerTextArea2, "grow, wrap");
		}

		return resultsPanel;
	}

	/**
	 * Builds the controls for adding voltage or frequency markers, editing the selected one and
	 * removing it.
	 */
	private JPanel getMarkerButtonPanel() {
		if (markerButtonPanel == null) {
			markerButtonPanel = new JPanel(new MigLayout());

			markerVoltageField = new JTextField();
			markerVoltageField.setHorizontalAlignment(JTextField.RIGHT);
			markerFrequencyField = new JTextField();
			markerFrequencyField.setHorizontalAlignment(JTextField.RIGHT);

			JButton addVoltageMarkerButton = new JButton("Add");
			JButton removeMarkerButton = new JButton("Remove");
			JButton addFrequencyMarkerButton = new JButton("Add");

			addVoltageMarkerButton.setFocusable(false);
			removeMarkerButton.setFocusable(false);
			addFrequencyMarkerButton.setFocusable(false);

			addVoltageMarkerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Unparsable voltage text adds a marker at 0 V.
					addMarker(false, Helper.parseDouble(markerVoltageField.getText(), 0));
					// refreshCalculations also snaps frequency markers, so it only runs once
					// frequency data exists.
					if (fvtData != null) {
						refreshCalculations();
					}
					refreshMarkersFromList();
				}
			});
			removeMarkerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					removeSelectedMarker();
					refreshMarkersFromList();
				}
			});
			addFrequencyMarkerButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// The field is in MHz and the marker stores Hz.
					addMarker(true, 1e6 * Helper.parseDouble(markerFrequencyField.getText(), 0));
					if (fvtData != null) {
						refreshCalculations();
					}
					refreshMarkersFromList();
				}
			});

			// Enter moves the selected voltage marker's chart position; a selected frequency
			// marker is left unchanged, though the lists and calculations are still refreshed.
			markerVoltageField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					synchronized (markerList) {
						int idx = markerTable.getSelectedColumn();
						idx--;
						if (idx >= 0 && idx < markerList.size()) {
							MarkerWrapper marker = markerList.get(idx);
							double value = Helper.parseDouble(markerVoltageField.getText(), 0);
							if (!marker.snapToFrequency) {
								marker.marker.setX(value);
							}
							refreshMarkersFromList();
							refreshCalculations();
						}
					}
				}
			});
			// Enter sets the selected frequency marker's frequency in Hz; refreshCalculations then
			// snaps it onto the curve if frequency data exists.
			markerFrequencyField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					synchronized (markerList) {
						int idx = markerTable.getSelectedColumn();
						idx--;
						if (idx >= 0 && idx < markerList.size()) {
							MarkerWrapper marker = markerList.get(idx);
							double value = Helper.parseDouble(markerFrequencyField.getText(), 0);
							if (marker.snapToFrequency) {
								marker.frequency = 1e6 * value;
							}
							refreshMarkersFromList();
							refreshCalculations();
						}
					}
				}
			});

			markerButtonPanel.add(new JLabel("Voltage Marker"), "pushx, right");
			markerButtonPanel.add(markerVoltageField, "w 100!");
			markerButtonPanel.add(new JLabel("V"), "w 30!");
			markerButtonPanel.add(addVoltageMarkerButton, "wrap");
			markerButtonPanel.add(new JLabel("Frequency Marker"), "pushx, right");
			markerButtonPanel.add(markerFrequencyField, "w 100!");
			markerButtonPanel.add(new JLabel("MHz"), "w 30!");
			markerButtonPanel.add(addFrequencyMarkerButton, "");
			markerButtonPanel.add(removeMarkerButton, "pushx, right");
		}

		return markerButtonPanel;
	}

	/**
	 * Writes the result text for the first marker's tune voltage, or 0 V with no markers. A line
	 * appears only for enabled measurements and shows "-" while its data is null. Values are
	 * scaled before UnitConverter formats them: MHz times 1e6, and mA divided by 1000.
	 */
	private void refreshResultsPanel() {
		String markerString = "";

		double tuneVoltage = markerList.isEmpty() ? 0 : markerList.get(0).tuneVoltage;

		markerString += String.format(Lang.get(Lang.Str.VCO_RESULT_L0) + "\n");
		if (VCOATEManager.enableFrequency)
			markerString += String.format("   %s \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L1), (fvtData == null) ? "-"
					: UnitConverter.freq2Str(getValueFromArray(fvtData, tuneVoltage) * 1e6));
		if (VCOATEManager.enableKvco)
			markerString += String.format("   %s                 \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L2),
					(kvtData == null) ? "-"
							: UnitConverter.val2Str(getValueFromArray(kvtData, tuneVoltage) * 1e6, 4, "Hz/V"));
		if (VCOATEManager.enableCurrent)
			markerString += String.format("   %s     \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L3), (ivtData == null) ? "-"
					: UnitConverter.curr2Str(getValueFromArray(ivtData, tuneVoltage) / 1000, 3));
		if (VCOATEManager.enablePower)
			markerString += String.format("   %s              \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L4),
					(pvtData == null) ? "-"
							: UnitConverter.val2Str(getValueFromArray(pvtData, tuneVoltage), 3, "dBm"));
		if (VCOATEManager.enablePushing)
			markerString += String.format("   %s            \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L5),
					(pusData == null) ? "-"
							: UnitConverter.val2Str(getValueFromArray(pusData, tuneVoltage) * 1e6, 4, "Hz/V"));
		// Phase-noise lines appear only for offsets above zero, so an empty offset field (stored
		// as -1) adds no line; the offset is shown in Hz (kHz times 1e3).
		if (VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[0] > 0)
			markerString += String.format("   %s 1: %s  \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L6),
					UnitConverter.val2Str(VCOATEManager.pnOffsetKHz[0] * 1e3, 4, "Hz"), (ssbData1 == null) ? "-"
							: UnitConverter.val2Str(getValueFromArray(ssbData1, tuneVoltage), 4, "dBc/Hz"));
		if (VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[1] > 0)
			markerString += String.format("   %s 2: %s  \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L6),
					UnitConverter.val2Str(VCOATEManager.pnOffsetKHz[1] * 1e3, 4, "Hz"), (ssbData2 == null) ? "-"
							: UnitConverter.val2Str(getValueFromArray(ssbData2, tuneVoltage), 4, "dBc/Hz"));
		if (VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[2] > 0)
			markerString += String.format("   %s 3: %s  \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L6),
					UnitConverter.val2Str(VCOATEManager.pnOffsetKHz[2] * 1e3, 4, "Hz"), (ssbData3 == null) ? "-"
							: UnitConverter.val2Str(getValueFromArray(ssbData3, tuneVoltage), 4, "dBc/Hz"));
		if (VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[3] > 0)
			markerString += String.format("   %s 4: %s  \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L6),
					UnitConverter.val2Str(VCOATEManager.pnOffsetKHz[3] * 1e3, 4, "Hz"), (ssbData4 == null) ? "-"
							: UnitConverter.val2Str(getValueFromArray(ssbData4, tuneVoltage), 4, "dBc/Hz"));
		if (VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[4] > 0)
			markerString += String.format("   %s 5: %s  \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L6),
					UnitConverter.val2Str(VCOATEManager.pnOffsetKHz[4] * 1e3, 4, "Hz"), (ssbData5 == null) ? "-"
							: UnitConverter.val2Str(getValueFromArray(ssbData5, tuneVoltage), 4, "dBc/Hz"));
		if (VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[5] > 0)
			markerString += String.format("   %s 6: %s  \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L6),
					UnitConverter.val2Str(VCOATEManager.pnOffsetKHz[5] * 1e3, 4, "Hz"), (ssbData6 == null) ? "-"
							: UnitConverter.val2Str(getValueFromArray(ssbData6, tuneVoltage), 4, "dBc/Hz"));
		if (VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[6] > 0)
			markerString += String.format("   %s 7: %s  \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L6),
					UnitConverter.val2Str(VCOATEManager.pnOffsetKHz[6] * 1e3, 4, "Hz"), (ssbData7 == null) ? "-"
							: UnitConverter.val2Str(getValueFromArray(ssbData7, tuneVoltage), 4, "dBc/Hz"));
		if (VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[7] > 0)
			markerString += String.format("   %s 8: %s  \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L6),
					UnitConverter.val2Str(VCOATEManager.pnOffsetKHz[7] * 1e3, 4, "Hz"), (ssbData8 == null) ? "-"
							: UnitConverter.val2Str(getValueFromArray(ssbData8, tuneVoltage), 4, "dBc/Hz"));
		markerString += String.format("\n");
		// Linearity, pull range and average Kv always appear; they are the values last stored by
		// refreshCalculations.
		markerString += String.format("%s          \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L7),
				String.format("%.1f%%", VCOATEManager.linearityPercentage));
		markerString += String.format("%s         \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L8),
				UnitConverter.val2Str(VCOATEManager.pullRange * 1e6, 5, "Hz"));
		markerString += String.format("%s         \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L9),
				UnitConverter.val2Str(VCOATEManager.KvBar * 1e6, 4, "Hz/V"));

		getMarkerTextArea().setText(markerString);

		// Non-finite linearity is shown blank here, for example when the tune range is zero wide
		// and the division in refreshCalculations gives infinity or NaN.
		if (markerTextArea2 != null) {
			StringBuffer buffer = new StringBuffer();

			buffer.append(String.format("%s \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L7),
					Double.isFinite(VCOATEManager.linearityPercentage)
							? String.format("%.1f%%", VCOATEManager.linearityPercentage)
							: ""));
			buffer.append(String.format("%s \t%s\n", Lang.get(Lang.Str.VCO_RESULT_L8),
					UnitConverter.val2Str(VCOATEManager.pullRange * 1e6, 5, "Hz")));
			buffer.append(String.format("%s \t%s", Lang.get(Lang.Str.VCO_RESULT_L9),
					UnitConverter.val2Str(VCOATEManager.KvBar * 1e6, 4, "Hz/V")));

			markerTextArea2.setText(buffer.toString());
		}

		// Hides legend entries for offsets that are switched off or not above zero, so only active
		// SSB series are listed.
		getSSBChart().getXYPlot().getRenderer().setSeriesVisibleInLegend(0,
				VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[0] > 0);
		getSSBChart().getXYPlot().getRenderer().setSeriesVisibleInLegend(1,
				VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[1] > 0);
		getSSBChart().getXYPlot().getRenderer().setSeriesVisibleInLegend(2,
				VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[2] > 0);
		getSSBChart().getXYPlot().getRenderer().setSeriesVisibleInLegend(3,
				VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[3] > 0);
		getSSBChart().getXYPlot().getRenderer().setSeriesVisibleInLegend(4,
				VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[4] > 0);
		getSSBChart().getXYPlot().getRenderer().setSeriesVisibleInLegend(5,
				VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[5] > 0);
		getSSBChart().getXYPlot().getRenderer().setSeriesVisibleInLegend(6,
				VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[6] > 0);
		getSSBChart().getXYPlot().getRenderer().setSeriesVisibleInLegend(7,
				VCOATEManager.enablePhasenoise && VCOATEManager.pnOffsetKHz[7] > 0);
	}

	/**
	 * Reads the value at tune voltage x by linear interpolation between neighbouring points, with
	 * row 0 assumed ascending; values outside the range clamp to the first or last point, and null
	 * gives NaN. Example: x = {0, 1, 2}, y = {10, 20, 40}: x = 1.5 stops at c = 2 and gives 20 +
	 * 0.5 * 20 / 1 = 30; x = -1 gives 10; x = 3 gives 40. Full array length is used, not nData.
	 */
	private double getValueFromArray(double[][] values, double x) {
		if (values == null) {
			return Double.NaN;
		} else {
			double y = 0;
			int len = values[0].length;
			int c = 1;
			if (values[0][0] > x) {
				return values[1][0];
			} else if (values[0][len - 1] < x) {
				return values[1][len - 1];
			} else {
				// The scan cannot run past the end because the branch above already returned when
				// the last x is below the target.
				while (values[0][c] < x) {
					c++;
				}
				y = values[1][c - 1] + (x - values[0][c - 1]) * (values[1][c] - values[1][c - 1])
						/ (values[0][c] - values[0][c - 1]);
				return y;
			}
		}
	}

	/**
	 * Assigns the field before calling refreshResultsPanel, which calls back here; without that
	 * order the two methods would recurse.
	 */
	private JTextArea getMarkerTextArea() {
		if (markerTextArea == null) {
			markerTextArea = new JTextArea();
			markerTextArea.setOpaque(false);
			markerTextArea.setText("");
			markerTextArea.setEditable(false);
			markerTextArea.setMargin(new Insets(0, 20, 0, 20));
			Font tmpFont = new Font(null, Font.PLAIN, 14);
			markerTextArea.setFont(tmpFont);

			refreshResultsPanel();
		}

		return markerTextArea;
	}

	/**
	 * Nominal frequency for ppm mode, typed in MHz and filtered by FrequencyOnlyDocumentFilter;
	 * Enter stores it in Hz, with 100 MHz as the fallback for unparsable text, and redraws the
	 * plots so the ppm conversion uses it.
	 */
	private JTextField getNominalFreqTextField() {
		if (nominalFreqTextField == null) {
			nominalFreqTextField = new JTextField();
			((AbstractDocument) nominalFreqTextField.getDocument()).setDocumentFilter(new FrequencyOnlyDocumentFilter());
			nominalFreqTextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					VCOATEManager.fNominal = 1e6 * Helper.parseDouble(nominalFreqTextField.getText(), 100);
					refreshPlots();
				}
			});
			nominalFreqTextField.setHorizontalAlignment(JTextField.RIGHT);
		}

		return nominalFreqTextField;
	}

	/**
	 * Index 0 selects board A as the tune channel and index 1 board B; refreshSupply then drives
	 * the external tune voltage on the other board.
	 */
	private JComboBox<String> getTuneSelectionComboBox() {
		if (tuneSelectionComboBox == null) {
			tuneSelectionComboBox = new JComboBox<String>(new String[] { "Tune 1", "Tune 2" });
			tuneSelectionComboBox.setFont(tuneSelectionComboBox.getFont().deriveFont(Font.BOLD));
			tuneSelectionComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					VCOATEManager.tuneChannel = tuneSelectionComboBox
							.getSelectedIndex() == 0 ? ConnectionManager.Board.A : ConnectionManager.Board.B;
					refreshLabels();
					refreshSupply();
				}
			});
		}

		return tuneSelectionComboBox;
	}

	/**
	 * Row labels by index: 0 supply 1, 1 supply 2, 3 the tune voltage row, 4 the DUT tune row, 5
	 * the volt unit of the tune voltage row.
	 */
	private JLabel[] getTagLabels() {
		if (tagLabel == null) {
			tagLabel = new JLabel[6];
			tagLabel[0] = new JLabel(Lang.get(Lang.Str.VCO_CONFIG_SUPPLY) + " 1");
			tagLabel[1] = new JLabel(Lang.get(Lang.Str.VCO_CONFIG_SUPPLY) + " 2");
			tagLabel[2] = new JLabel("Tune 1");
			tagLabel[3] = new JLabel("Tune 2");
			tagLabel[4] = new JLabel(Lang.get(Lang.Str.VCO_CONFIG_TUNE));
			tagLabel[5] = new JLabel(Lang.get(Lang.Str.UNIT_VOLT));

			refreshLabels();
		}
		return tagLabel;
	}

	/**
	 * Bold marks the supply on VCOATEManager.pushingChannel; the tune voltage row is named after
	 * the board opposite the tune channel, the board refreshSupply sends the tune voltage to.
	 */
	protected void refreshLabels() {
		boolean pushingOnA = VCOATEManager.pushingChannel == ConnectionManager.Board.A;
		getTagLabels()[0].setFont(pushingOnA ? boldFont : plainFont);
		getTagLabels()[1].setFont(!pushingOnA ? boldFont : plainFont);

		boolean tuneOnA = VCOATEManager.tuneChannel == ConnectionManager.Board.A;
		getTagLabels()[3].setText(tuneOnA ? "Tune 2" : "Tune 1");
	}

	/**
	 * Five small dark red labels with fixed limits: 500 mA for the two supplies and 10 mA for the
	 * tune rows.
	 */
	private JLabel[] getMaxCurrentLabel() {
		if (maxCurrentLabel == null) {
			maxCurrentLabel = new JLabel[5];
			maxCurrentLabel[0] = new JLabel(
					String.format("%s 500%s", Lang.get(Lang.Str.VCO_CONFIG_MAX), Lang.get(Lang.Str.UNIT_MILLIAMPERE)));
			maxCurrentLabel[0].setFont(maxCurrentLabel[0].getFont().deriveFont(8f));
			maxCurrentLabel[0].setForeground(new Color(0.5f, 0, 0));
			maxCurrentLabel[1] = new JLabel(
					String.format("%s 10%s", Lang.get(Lang.Str.VCO_CONFIG_MAX), Lang.get(Lang.Str.UNIT_MILLIAMPERE)));
			maxCurrentLabel[1].setFont(maxCurrentLabel[1].getFont().deriveFont(8f));
			maxCurrentLabel[1].setForeground(new Color(0.5f, 0, 0));
			maxCurrentLabel[2] = new JLabel(
					String.format("%s 500%s", Lang.get(Lang.Str.VCO_CONFIG_MAX), Lang.get(Lang.Str.UNIT_MILLIAMPERE)));
			maxCurrentLabel[2].setFont(maxCurrentLabel[2].getFont().deriveFont(8f));
			maxCurrentLabel[2].setForeground(new Color(0.5f, 0, 0));
			maxCurrentLabel[3] = new JLabel(
					String.format("%s 10%s", Lang.get(Lang.Str.VCO_CONFIG_MAX), Lang.get(Lang.Str.UNIT_MILLIAMPERE)));
			maxCurrentLabel[3].setFont(maxCurrentLabel[3].getFont().deriveFont(8f));
			maxCurrentLabel[3].setForeground(new Color(0.5f, 0, 0));
			maxCurrentLabel[4] = new JLabel(
					String.format("%s 10%s", Lang.get(Lang.Str.VCO_CONFIG_MAX), Lang.get(Lang.Str.UNIT_MILLIAMPERE)));
			maxCurrentLabel[4].setFont(maxCurrentLabel[3].getFont().deriveFont(8f));
			maxCurrentLabel[4].setForeground(new Color(0.5f, 0, 0));
		}		
		return maxCurrentLabel;
	}

	/**
	 * Get the on/off Button for VCO supply 1.
	 * 
	 * @return the on/off Button for VCO supply 1.
	 */
	public JToggleButton getVCOSupply1Button() {
		// The toggle state goes into supplyOn1; refreshSupply then sends it and rewrites the
		// button text through setSupplyCurrents.
		if (vcoSupply1Button == null) {
			vcoSupply1Button = new JToggleButton("OFF");
			vcoSupply1Button.setFont(vcoSupply1Button.getFont().deriveFont(9f));
			vcoSupply1Button.setFocusPainted(false);
			vcoSupply1Button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					VCOATEManager.supplyOn1 = vcoSupply1Button.isSelected();
					refreshSupply();
				}
			});
		}

		return vcoSupply1Button;
	}

	/**
	 * Get the on/off Button for VCO supply 2.
	 * 
	 * @return the on/off Button for VCO supply 2.
	 */
	public JToggleButton getVCOSupply2Button() {
		if (vcoSupply2Button == null) {
			vcoSupply2Button = new JToggleButton("OFF");
			vcoSupply2Button.setFont(vcoSupply2Button.getFont().deriveFont(9f));
			vcoSupply2Button.setFocusPainted(false);
			vcoSupply2Button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					VCOATEManager.supplyOn2 = vcoSupply2Button.isSelected();
					refreshSupply();
				}
			});
		}

		return vcoSupply2Button;
	}

	/**
	 * Get the on/off Button for the VCO external tune voltage.
	 * 
	 * @return the on/off Button for the VCO external tune voltage.
	 */
	public JToggleButton getvoltageButton() {
		if (voltageButton == null) {
			voltageButton = new JToggleButton("OFF");
			voltageButton.setFocusPainted(false);
			voltageButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Only the text follows the selection here; refreshSupply sends the spinner
					// voltage while selected and 0 V otherwise.
					voltageButton.setText(voltageButton.isSelected() ? "ON" : "OFF");
					refreshSupply();
				}
			});
		}

		return voltageButton;
	}

	/**
	 * Get the VCO Supply 1 Spinner.
	 * 
	 * @return the VCO Supply 1 Spinner.
	 */
	protected JSpinner getVCOSupply1Spinner() {
		// Supply 1 spinner, 0 to 15 V in 0.01 V steps. The value is rounded onto the 0.5 V slider
		// grid only to move the slider; the spinner keeps its own value. Example: 3.27 V gives
		// round(6.54) = 7, that is 3.5 V and slider index 7. The slider listener still stores 3.5
		// in VCOATEManager.supply1, while refreshSupply sends the spinner's 3.27.
		if (supply1Spinner == null) {
			SpinnerNumberModel model = new SpinnerNumberModel(0.00, 0.00, 15.00, SUPPLY_RESOLUTION_FINE);
			supply1Spinner = new JSpinner(model);
			supply1Spinner.setEditor(new JSpinner.NumberEditor(supply1Spinner, "#0.00"));
			supply1Spinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					double value = (double) supply1Spinner.getValue();
					value = Math.round(value / SUPPLY_RESOLUTION_COARSE) * SUPPLY_RESOLUTION_COARSE;
					// Both sides are multiples of 0.5 and exact in binary, so comparing the
					// doubles directly is reliable.
					if (value != getVCOSupply1SliderValue()) {
						blockSupplyUpdateFine = true;
						setVCOSupply1SliderValue(value);
						blockSupplyUpdateFine = false;
					}
					refreshSupply();
				}
			});
		}

		return supply1Spinner;
	}

	/**
	 * Get the VCO Supply 2 Spinner.
	 * 
	 * @return the VCO Supply 2 Spinner.
	 */
	protected JSpinner getVCOSupply2Spinner() {
		if (supply2Spinner == null) {
			SpinnerNumberModel model = new SpinnerNumberModel(0.00, 0.00, 15.00, SUPPLY_RESOLUTION_FINE);
			supply2Spinner = new JSpinner(model);
			supply2Spinner.setEditor(new JSpinner.NumberEditor(supply2Spinner, "#0.00"));
			supply2Spinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					double value = (double) supply2Spinner.getValue();
					value = Math.round(value / SUPPLY_RESOLUTION_COARSE) * SUPPLY_RESOLUTION_COARSE;
					if (value != getVCOSupply2SliderValue()) {
						blockSupplyUpdateFine = true;
						setVCOSupply2SliderValue(value);
						blockSupplyUpdateFine = false;
					}
					refreshSupply();
				}
			});
		}

		return supply2Spinner;
	}

	/**
	 * Get the Voltage Spinner.
	 * 
	 * @return the Voltage Spinner.
	 */
	protected JSpinner getVoltageSpinner() {
		if (voltageSpinner == null) {
			SpinnerNumberModel model = new SpinnerNumberModel(0.00, 0.00, 15.00, SUPPLY_RESOLUTION_FINE);
			voltageSpinner = new JSpinner(model);
			voltageSpinner.setEditor(new JSpinner.NumberEditor(voltageSpinner, "#0.00"));
			voltageSpinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					double value = (double) voltageSpinner.getValue();
					value = Math.round(value / SUPPLY_RESOLUTION_COARSE) * SUPPLY_RESOLUTION_COARSE;
					// tune2 receives the coarse 0.5 V value, not the spinner's finer one.
					VCOATEManager.tune2 = value;
					if (value != getVoltageSliderValue()) {
						blockSupplyUpdateFine = true;
						setVoltageSliderValue(value);
						blockSupplyUpdateFine = false;
					}
					refreshSupply();
				}
			});
		}

		return voltageSpinner;
	}

	/**
	 * Slider index times 0.5 V, so index 7 reads as 3.5 V.
	 */
	private double getVCOSupply1SliderValue() {
		return getVCOSupply1Slider().getValue() * SUPPLY_RESOLUTION_COARSE;
	}

	private void setVCOSupply1SliderValue(double value) {
		// Adding 0.5 before the cast rounds to the nearest index for non-negative voltages: 2.74 V
		// gives 5.48 + 0.5 = 5.98, index 5, 2.5 V.
		getVCOSupply1Slider().setValue(0 + (int) (value / SUPPLY_RESOLUTION_COARSE + 0.5));
	}

	private double getVCOSupply2SliderValue() {
		return getVCOSupply2Slider().getValue() * SUPPLY_RESOLUTION_COARSE;
	}

	private void setVCOSupply2SliderValue(double value) {
		getVCOSupply2Slider().setValue(0 + (int) (value / SUPPLY_RESOLUTION_COARSE + 0.5));
	}

	private double getVoltageSliderValue() {
		return getVoltageSlider().getValue() * SUPPLY_RESOLUTION_COARSE;
	}

	private void setVoltageSliderValue(double value) {
		getVoltageSlider().setValue(0 + (int) (value / SUPPLY_RESOLUTION_COARSE + 0.5));
	}

	private JLabel getTunePointsLabel() {
		if (tunePointsLabel == null) {
			tunePointsLabel = new JLabel(Lang.get(Lang.Str.VCO_CONFIG_POINTS));
		}
		return tunePointsLabel;
	}

	/**
	 * Number of tune points, 1 to 1000, starting at 10; the default goes into VCOATEManager first
	 * so the model starts there, and commitsOnValidEdit applies typed values without Enter.
	 */
	private JSpinner getTunePointsSpinner() {
		if (tunePointsSpinner == null) {
			VCOATEManager.nTune = 10;
			tunePointsSpinner = new JSpinner(new SpinnerNumberModel(VCOATEManager.nTune, 1, 1000, 1));
			((DefaultFormatter) (((JFormattedTextField) tunePointsSpinner.getEditor().getComponent(0)).getFormatter()))
					.setCommitsOnValidEdit(true);
			tunePointsSpinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					VCOATEManager.nTune = ((SpinnerNumberModel) tunePointsSpinner.getModel()).getNumber().intValue();
					if (ConnectionHandler.isConnected() && !ThreadManager.isMeasurementRunning()) {
						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
								SCPI.CMD_ATE_VCO_POINT.addParameter(String.format("%d", VCOATEManager.nTune)));
					}
				}
			});
		}
		return tunePointsSpinner;
	}

	/**
	 * Six measurement switches, in the order frequency, Kvco, current, power, pushing, phase
	 * noise; refreshMeasurementPanels maps them to VCOATEManager by this index.
	 */
	private JCheckBox[] getEnableCheckBoxes() {
		if (enableCheckBoxes == null) {
			enableCheckBoxes = new JCheckBox[] { new JCheckBox(Lang.get(Lang.Str.VCO_CONFIG_SEL_FREQ)),
					new JCheckBox(Lang.get(Lang.Str.VCO_CONFIG_SEL_KVCO)),
					new JCheckBox(Lang.get(Lang.Str.VCO_CONFIG_SEL_I)),
					new JCheckBox(Lang.get(Lang.Str.VCO_CONFIG_SEL_POW)),
					new JCheckBox(Lang.get(Lang.Str.VCO_CONFIG_SEL_PUSH)),
					new JCheckBox(Lang.get(Lang.Str.VCO_CONFIG_SEL_PN)) };
			ActionListener action = new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					refreshMeasurementPanels();
				}
			};
			for (JCheckBox jc : enableCheckBoxes) {
				jc.addActionListener(action);
				// setSelected does not fire ActionEvents, so the defaults are applied by the
				// explicit refreshMeasurementPanels call below.
				jc.setSelected(true);
				jc.setFocusable(false);
			}
			// The field is already assigned, so the getEnableCheckBoxes calls inside
			// refreshMeasurementPanels return at once instead of recursing.
			refreshMeasurementPanels();
		}
		return enableCheckBoxes;
	}

	/**
	 * Copies the checkbox states into VCOATEManager, shows or hides the matching plot panels and,
	 * when connected and idle, sends all six enable flags plus the offset list before refreshing
	 * the start button state.
	 */
	protected void refreshMeasurementPanels() {
		VCOATEManager.enableFrequency = getEnableCheckBoxes()[0].isSelected();
		VCOATEManager.enableKvco = getEnableCheckBoxes()[1].isSelected();
		VCOATEManager.enableCurrent = getEnableCheckBoxes()[2].isSelected();
		VCOATEManager.enablePower = getEnableCheckBoxes()[3].isSelected();
		VCOATEManager.enablePushing = getEnableCheckBoxes()[4].isSelected();
		VCOATEManager.enablePhasenoise = getEnableCheckBoxes()[5].isSelected();

		getFVTPlotPanel().setVisible(VCOATEManager.enableFrequency);
		getKVTPlotPanel().setVisible(VCOATEManager.enableKvco);
		getIVTPlotPanel().setVisible(VCOATEManager.enableCurrent);
		getPVTPlotPanel().setVisible(VCOATEManager.enablePower);
		getPusPlotPanel().setVisible(VCOATEManager.enablePushing);
		getSSBPlotPanel().setVisible(VCOATEManager.enablePhasenoise);

		if (ConnectionHandler.isConnected() && !ThreadManager.isMeasurementRunning()) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_VCO_EN_FREQ.addParameter(VCOATEManager.enableFrequency ? "ON" : "OFF"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_VCO_EN_ISUP.addParameter(VCOATEManager.enableCurrent ? "ON" : "OFF"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_VCO_EN_KPUS.addParameter(VCOATEManager.enablePushing ? "ON" : "OFF"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_VCO_EN_KVCO.addParameter(VCOATEManager.enableKvco ? "ON" : "OFF"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_VCO_EN_PN.addParameter(VCOATEManager.enablePhasenoise ? "ON" : "OFF"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_VCO_EN_POW.addParameter(VCOATEManager.enablePower ? "ON" : "OFF"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_VCO_PN_OFFSET.addParameter(VCOATEManager.getOffsetList()));
		}
		refreshEnableState();
	}

	private JLabel getDutTuneRangeLabel() {
		if (dutTuneRangeLabel == null) {
			dutTuneRangeLabel = new JLabel(String.format("-5.0%s..5.0%s", Lang.get(Lang.Str.UNIT_VOLT),
					Lang.get(Lang.Str.UNIT_VOLT)));
		}
		return dutTuneRangeLabel;
	}

	private JLabel getVCOTuneRangeLabel() {
		if (tuneRangeLabel == null) {
			tuneRangeLabel = new JLabel(String.format("-5.0%s..5.0%s", Lang.get(Lang.Str.UNIT_VOLT),
					Lang.get(Lang.Str.UNIT_VOLT)));
		}
		return tuneRangeLabel;
	}

	private JLabel getVCOSupply1UnitLabel() {
		if (supply1UnitLabel == null) {
			supply1UnitLabel = new JLabel(Lang.get(Lang.Str.UNIT_VOLT));
		}
		return supply1UnitLabel;
	}

	private JLabel getVCOSupply2UnitLabel() {
		if (supply2UnitLabel == null) {
			supply2UnitLabel = new JLabel(Lang.get(Lang.Str.UNIT_VOLT));
		}
		return supply2UnitLabel;
	}

	/**
	 * DUT tune range slider from -5 to 20 V in 0.5 V steps (51 points), labelled at every multiple
	 * of 5 V, that is -5, 0, 5, 10, 15 and 20.
	 */
	private APRangeSlider getDutTuneRangeSlider() {
		if (dutTuneRangeSlider == null) {
			dutTuneRangeSlider = new APRangeSlider();
			dutTuneRangeSlider.setOpaque(false);
			dutTuneRangeSlider.setSliderSize(2f);
			dutTuneRangeSlider.clearPoints();
			for (double i = -5.0; i <= 20; i = i + 0.5) {
				dutTuneRangeSlider.addNewPoint(i,
						i % 5. == 0. ? String.format("%.0f%s", i, Lang.get(Lang.Str.UNIT_VOLT)) : "");
			}
			dutTuneRangeSlider.sortPoints();
			dutTuneRangeSlider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					// The range is committed only once dragging stops; refreshDutTuneRange then
					// updates the spinners with the guard set, so their listeners return early.
					// The axis bounds are reset on every change, dragging included.
					if (blockTuneUpdateFine) {
						return;
					}
					try {
						blockTuneUpdateFine = true;
						if (!dutTuneRangeSlider.getValueIsAdjusting()) {
							VCOATEManager.dutTuneMin = dutTuneRangeSlider.getLowerValueDouble();
							VCOATEManager.dutTuneMax = dutTuneRangeSlider.getUpperValueDouble();
							refreshDutTuneRange();
						}
					} finally {
						blockTuneUpdateFine = false;
					}
					refreshAutoBounds();
				}
			});
			dutTuneRangeSlider.setMajorTickSpacing(2);
			dutTuneRangeSlider.setMinorTickSpacing(1);
			dutTuneRangeSlider.setPaintLabels(true);
			dutTuneRangeSlider.setPaintTicks(true);
		}
		return dutTuneRangeSlider;
	}

	/**
	 * Refreshes the DUT tune range information in the GUI.
	 */
	public void refreshDutTuneRange() {
		// The previous guard value is restored instead of cleared, so a call from a guarded
		// listener does not lift that listener's block too early.
		boolean blocked = blockTuneUpdateFine;
		try {
			blockTuneUpdateFine = true;
			getDutTuneRangeSlider().setLowerValueDouble(VCOATEManager.dutTuneMin);
			getDutTuneRangeSlider().setUpperValueDouble(VCOATEManager.dutTuneMax);
			getDutTuneMinSpinner().setValue(VCOATEManager.dutTuneMin);
			getDutTuneMaxSpinner().setValue(VCOATEManager.dutTuneMax);
		} finally {
			blockTuneUpdateFine = blocked;
		}

		if (ConnectionHandler.isConnected() && !ThreadManager.isMeasurementRunning()) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_VCO_STAR.addParameter(String.format("%.2f", VCOATEManager.dutTuneMin)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_VCO_STOP.addParameter(String.format("%.2f", VCOATEManager.dutTuneMax)));
		}
	}

	/**
	 * Lower DUT tune spinner, -5 to 20 V in 0.01 V steps. An unchanged value returns early; a
	 * minimum above the maximum pushes the maximum up with it, for example a minimum of 4 V with a
	 * maximum of 3 V makes both 4 V.
	 */
	protected JSpinner getDutTuneMinSpinner() {
		if (dutTuneMinSpinner == null) {
			SpinnerNumberModel model = new SpinnerNumberModel(0.00, -5.00, 20.00, SUPPLY_RESOLUTION_FINE);
			dutTuneMinSpinner = new JSpinner(model);
			dutTuneMinSpinner.setEditor(new JSpinner.NumberEditor(dutTuneMinSpinner, "#0.00"));
			dutTuneMinSpinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					if (blockTuneUpdateFine) {
						return;
					}
					double value = (double) dutTuneMinSpinner.getValue();
					value = Math.round(value / SUPPLY_RESOLUTION_FINE) * SUPPLY_RESOLUTION_FINE;
					if (value == VCOATEManager.dutTuneMin) {
						return;
					}
					try {
						blockTuneUpdateFine = true;
						VCOATEManager.dutTuneMin = value;
						if (VCOATEManager.dutTuneMin > VCOATEManager.dutTuneMax) {
							VCOATEManager.dutTuneMax = VCOATEManager.dutTuneMin;
						}
						refreshDutTuneRange();
					} finally {
						blockTuneUpdateFine = false;
					}
					refreshAutoBounds();
				}
			});
		}

		return dutTuneMinSpinner;
	}

	/**
	 * Upper DUT tune spinner, starting at 3 V; a maximum below the minimum pulls the minimum down
	 * with it.
	 */
	protected JSpinner getDutTuneMaxSpinner() {
		if (dutTuneMaxSpinner == null) {
			SpinnerNumberModel model = new SpinnerNumberModel(3.00, -5.00, 20.00, SUPPLY_RESOLUTION_FINE);
			dutTuneMaxSpinner = new JSpinner(model);
			dutTuneMaxSpinner.setEditor(new JSpinner.NumberEditor(dutTuneMaxSpinner, "#0.00"));
			dutTuneMaxSpinner.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					if (blockTuneUpdateFine) {
						return;
					}
					double value = (double) dutTuneMaxSpinner.getValue();
					value = Math.round(value / SUPPLY_RESOLUTION_FINE) * SUPPLY_RESOLUTION_FINE;
					if (value == VCOATEManager.dutTuneMax) {
						return;
					}
					try {
						blockTuneUpdateFine = true;
						VCOATEManager.dutTuneMax = value;
						if (VCOATEManager.dutTuneMin > VCOATEManager.dutTuneMax) {
							VCOATEManager.dutTuneMin = VCOATEManager.dutTuneMax;
						}
						refreshDutTuneRange();
					} finally {
						blockTuneUpdateFine = false;
					}
					refreshAutoBounds();
				}
			});
		}
		return dutTuneMaxSpinner;
	}

	/**
	 * Each chart panel's restoreAutoBounds is overridden to set the x axis to the DUT tune range
	 * and the y axis to auto range.
	 */
	private void refreshAutoBounds() {
		if (fvtChartPanel != null)
			fvtChartPanel.restoreAutoBounds();
		if (kvtChartPanel != null)
			kvtChartPanel.restoreAutoBounds();
		if (pvtChartPanel != null)
			pvtChartPanel.restoreAutoBounds();
		if (ivtChartPanel != null)
			ivtChartPanel.restoreAutoBounds();
		if (pusChartPanel != null)
			pusChartPanel.restoreAutoBounds();
		if (ssbChartPanel != null)
			ssbChartPanel.restoreAutoBounds();
	}

	/**
	 * Tune range slider from 0 to 15 V in 0.5 V steps, used on devices without DUT tune; it writes
	 * the same dutTuneMin and dutTuneMax fields as the DUT tune controls and sends the same start
	 * and stop commands.
	 */
	private APRangeSlider getVCOTuneRangeSlider() {
		if (tuneRangeSlider == null) {
			tuneRangeSlider = new APRangeSlider();
			tuneRangeSlider.setSliderSize(2f);
			tuneRangeSlider.clearPoints();
			for (double i = 0.0; i <= 15; i = i + 0.5) {
				tuneRangeSlider.addNewPoint(i, i % 5. == 0. ? String.format("%.0f%s", i, Lang.get(Lang.Str.UNIT_VOLT))
						: "");
			}
			tuneRangeSlider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					if (!tuneRangeSlider.getValueIsAdjusting()) {
						double l = tuneRangeSlider.getLowerValueDouble();
						double u = tuneRangeSlider.getUpperValueDouble();
						getVCOTuneRangeLabel().setText(String.format("%.1f%s to %.1f%s", l, Lang.get(Lang.Str.UNIT_VOLT),
								u, Lang.get(Lang.Str.UNIT_VOLT)));
						VCOATEManager.dutTuneMin = l;
						VCOATEManager.dutTuneMax = u;
						if (ConnectionHandler.isConnected() && !ThreadManager.isMeasurementRunning()) {
							ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
									SCPI.CMD_ATE_VCO_STAR.addParameter(String.format("%.2f", VCOATEManager.dutTuneMin)));
							ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
									SCPI.CMD_ATE_VCO_STOP.addParameter(String.format("%.2f", VCOATEManager.dutTuneMax)));
						}
						refreshAutoBounds();
					}
				}
			});
			// The initial selection covers the full 0 to 15 V range.
			tuneRangeSlider.setUpperValue(tuneRangeSlider.getMaximum());
			tuneRangeSlider.setLowerValue(tuneRangeSlider.getMinimum());

			tuneRangeSlider.setOpaque(false);
		}
		return tuneRangeSlider;
	}

	/**
	 * Switching to PPM shows the nominal frequency row, fills it with the current nominal
	 * frequency in MHz and hides the alternative panel; the axes are rebuilt before the plots so
	 * the converted series land on axes with matching labels.
	 */
	private JComboBox<VCOUnit> getUnitComboBox() {
		if (unitComboBox == null) {
			unitComboBox = new JComboBox<VCOUnit>(VCOUnit.values());
			unitComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					VCOATEManager.unitType = (VCOUnit) unitComboBox.getSelectedItem();
					nominalPanel.setVisible(VCOATEManager.unitType == VCOUnit.PPM);
					altPanel.setVisible(!nominalPanel.isVisible());
					VCOCharacterizationTab.this.nominalFreqTextField
							.setText(String.format("%.3f", VCOATEManager.fNominal / 1e6));
					refreshPlotAxis();
					refreshPlots();
				}
			});
			unitComboBox.setFocusable(false);
		}
		return unitComboBox;
	}

	/**
	 * Stores the DUT type and, when connected and idle, sends its SCPI token.
	 */
	private JComboBox<DUTType> getDUTTypeComboBox() {
		if (dutTypeComboBox == null) {
			dutTypeComboBox = new JComboBox<DUTType>(DUTType.values());
			dutTypeComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					VCOATEManager.dutType = (DUTType) dutTypeComboBox.getSelectedItem();
					if (ConnectionHandler.isConnected() && !ThreadManager.isMeasurementRunning()) {
						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_VCO_DUT_TYPE
								.addParameter(String.format("%s", VCOATEManager.dutType.getSCPI())));
					}
				}
			});
			dutTypeComboBox.setFocusable(false);
		}
		return dutTypeComboBox;
	}

	/**
	 * Replaces the frequency, Kv and pushing range axes to match the unit type. The minimum auto
	 * range is 0.1 in ppm and 0.001 in MHz, so a nearly flat trace still gets at least that span.
	 * Ends by refreshing markers, whose units also depend on the unit type.
	 */
	protected void refreshPlotAxis() {
		NumberAxis fvtAxis = new NumberAxis();
		fvtAxis.setAutoRangeIncludesZero(false);
		if (VCOATEManager.unitType == VCOUnit.PPM) {
			fvtAxis.setLabel(
					String.format("%s [%s]", Lang.get(Lang.Str.VCO_PLOT_F_YLABEL1), Lang.get(Lang.Str.UNIT_PPM)));
			fvtAxis.setAutoRangeMinimumSize(0.1);
		} else if (VCOATEManager.unitType == VCOUnit.MHZ) {
			fvtAxis.setLabel(
					String.format("%s [%s]", Lang.get(Lang.Str.VCO_PLOT_F_YLABEL2), Lang.get(Lang.Str.UNIT_MHZ)));
			fvtAxis.setAutoRangeMinimumSize(0.001);
		}
		getFVTChart().getXYPlot().setRangeAxis(fvtAxis);

		NumberAxis kvtAxis = new NumberAxis();
		kvtAxis.setAutoRangeIncludesZero(false);
		if (VCOATEManager.unitType == VCOUnit.PPM) {
			kvtAxis.setLabel(String.format("%s [%s/%s]", Lang.get(Lang.Str.VCO_PLOT_K_YLABEL),
					Lang.get(Lang.Str.UNIT_PPM), Lang.get(Lang.Str.UNIT_VOLT)));
			kvtAxis.setAutoRangeMinimumSize(0.1);
		} else if (VCOATEManager.unitType == VCOUnit.MHZ) {
			kvtAxis.setLabel(String.format("%s [%s/%s]", Lang.get(Lang.Str.VCO_PLOT_K_YLABEL),
					Lang.get(Lang.Str.UNIT_MHZ), Lang.get(Lang.Str.UNIT_VOLT)));
			kvtAxis.setAutoRangeMinimumSize(0.001);
		}
		getKVThart().getXYPlot().setRangeAxis(kvtAxis);

		NumberAxis pushingAxis = new NumberAxis();
		pushingAxis.setAutoRangeIncludesZero(false);
		if (VCOATEManager.unitType == VCOUnit.PPM) {
			pushingAxis.setLabel(String.format("%s [%s/%s]", Lang.get(Lang.Str.VCO_PLOT_PUSH_YLABEL),
					Lang.get(Lang.Str.UNIT_PPM), Lang.get(Lang.Str.UNIT_VOLT)));
			pushingAxis.setAutoRangeMinimumSize(0.1);
		} else if (VCOATEManager.unitType == VCOUnit.MHZ) {
			pushingAxis.setLabel(String.format("%s [%s/%s]", Lang.get(Lang.Str.VCO_PLOT_PUSH_YLABEL),
					Lang.get(Lang.Str.UNIT_MHZ), Lang.get(Lang.Str.UNIT_VOLT)));
			pushingAxis.setAutoRangeMinimumSize(0.001);
		}
		getPusChart().getXYPlot().setRangeAxis(pushingAxis);

		refreshMarkersFromList();
	}

	/**
	 * Supply 1 slider: 2 steps per volt, so indices run from 0 to 30 (15 * 2 + 0.5 truncates to
	 * 30) and start at 0.
	 */
	private JSlider getVCOSupply1Slider() {
		if (supply1Slider == null) {
			int res = (int) Math.round(1.0 / SUPPLY_RESOLUTION_COARSE);
			int min = (int) (0 + (0.0 * res) + 0.5);
			int max = (int) (0 + (15.0 * res) + 0.5);
			int val = (int) (0 + (0.0 * res) + 0.5);
			supply1Slider = new JSlider(min, max, val);
			VCOATEManager.supply1 = 0.0;
			supply1Slider.setUI(new APSliderUI(supply1Slider));
			supply1Slider.setMajorTickSpacing(2);
			supply1Slider.setMinorTickSpacing(1);
			supply1Slider.setPaintLabels(true);
			supply1Slider.setPaintTicks(true);
			supply1Slider.setFocusable(false);
			supply1Slider.setOpaque(false);

			// Building the label table also creates the supply 2 and tune voltage sliders; their
			// own label table calls find this field already set, so creation does not recurse. The
			// listener is added afterwards, so setup fires nothing.
			refreshSupplyLabelTable();
			supply1Slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					// Only settled values are used; the spinner is updated unless the change came
					// from the spinner itself.
					if (!supply1Slider.getValueIsAdjusting()) {
						double value = getVCOSupply1SliderValue();
						VCOATEManager.supply1 = value;
						if (!blockSupplyUpdateFine) {
							getVCOSupply1Spinner().setValue(value);
						}
						refreshSupply();
					}
				}
			});
		}
		return supply1Slider;
	}

	private JSlider getVCOSupply2Slider() {
		if (supply2Slider == null) {
			int res = (int) Math.round(1.0 / SUPPLY_RESOLUTION_COARSE);
			int min = (int) (0 + (0.0 * res) + 0.5);
			int max = (int) (0 + (15.0 * res) + 0.5);
			int val = (int) (0 + (0.0 * res) + 0.5);
			supply2Slider = new JSlider(min, max, val);
			supply2Slider.setUI(new APSliderUI(supply2Slider));
			supply2Slider.setMajorTickSpacing(2);
			supply2Slider.setMinorTickSpacing(1);
			supply2Slider.setPaintLabels(true);
			supply2Slider.setPaintTicks(true);
			supply2Slider.setFocusable(false);
			supply2Slider.setOpaque(false);

			refreshSupplyLabelTable();
			supply2Slider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					if (!supply2Slider.getValueIsAdjusting()) {
						double value = getVCOSupply2SliderValue();
						VCOATEManager.supply2 = value;
						if (!blockSupplyUpdateFine) {
							getVCOSupply2Spinner().setValue(value);
						}
						refreshSupply();
					}
				}
			});
		}
		return supply2Slider;
	}

	private JSlider getVoltageSlider() {
		if (voltageSlider == null) {
			int res = (int) Math.round(1.0 / SUPPLY_RESOLUTION_COARSE);
			int min = (int) (0 + (0.0 * res) + 0.5);
			int max = (int) (0 + (15.0 * res) + 0.5);
			int val = (int) (0 + (0.0 * res) + 0.5);
			voltageSlider = new JSlider(min, max, val);
			voltageSlider.setUI(new APSliderUI(voltageSlider));
			voltageSlider.setMajorTickSpacing(2);
			voltageSlider.setMinorTickSpacing(1);
			voltageSlider.setPaintLabels(true);
			voltageSlider.setPaintTicks(true);
			voltageSlider.setFocusable(false);
			voltageSlider.setOpaque(false);

			refreshSupplyLabelTable();
			voltageSlider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					if (!voltageSlider.getValueIsAdjusting()) {
						double value = getVoltageSliderValue();
						VCOATEManager.tune2 = value;
						if (!blockSupplyUpdateFine) {
							getVoltageSpinner().setValue(value);
						}
						refreshSupply();
					}
				}
			});
		}
		return voltageSlider;
	}

	/**
	 * When connected, sends the supply states and the external tune voltage. Supply commands go
	 * out only while no measurement runs or during the periodic frequency search, but the device
	 * object's supply state is updated either way. The tune board is switched to EXTO and gets the
	 * spinner voltage, or 0 V when the tune voltage button is off. The supply buttons are reset to
	 * a blank current line even when offline.
	 */
	public void refreshSupply() {
		if (ConnectionHandler.isConnected()) {
			boolean supplyOn1 = getVCOSupply1Button().isSelected();
			boolean supplyOn2 = getVCOSupply2Button().isSelected();
			boolean voltageOn = getvoltageButton().isSelected();
			double supply1 = ((SpinnerNumberModel) (getVCOSupply1Spinner().getModel())).getNumber().doubleValue();
			double supply2 = ((SpinnerNumberModel) (getVCOSupply2Spinner().getModel())).getNumber().doubleValue();
			double voltage = voltageOn
					? ((SpinnerNumberModel) (getVoltageSpinner().getModel())).getNumber().doubleValue()
					: 0;

			if (ThreadManager.getCurrentMeasurement() == ThreadManager.eMeasRequest.START_PERIODIC_FREQSEARCH
					|| !ThreadManager.isMeasurementRunning()) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
						SCPI.CMD_SUPP1_ENABLE.addParameter(supplyOn1 ? "ON" : "OFF"));
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
						SCPI.CMD_SUPP1_VOLT.addParameter(String.format("%.6f", supply1)));
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
						SCPI.CMD_SUPP2_ENABLE.addParameter(supplyOn2 ? "ON" : "OFF"));
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
						SCPI.CMD_SUPP2_VOLT.addParameter(String.format("%.6f", supply2)));
			}
			APDevice apd = ConnectionHandler.getCurrentDevice();
			apd.setSupply(ConnectionManager.Board.A, supplyOn1, supply1);
			apd.setSupply(ConnectionManager.Board.B, supplyOn2, supply2);

			ConnectionHandler.sendCommand(VCOATEManager.tuneChannel.other(), SCPI.CMD_MODE.addParameter("EXTO"));
			ConnectionHandler.sendCommand(VCOATEManager.tuneChannel.other(),
					SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", voltage)));

			refreshEnableState();
		}
		setSupplyCurrents(-1, -1);
	}

	/**
	 * A label every 10 slider steps, that is every 5 V (10 * 0.5): 0, 5, 10 and 15 V.
	 */
	private void refreshSupplyLabelTable() {
		Font supplyLabelFont = new Font(null, Font.PLAIN, 8);
		Hashtable<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
		for (int i = getVCOSupply1Slider().getMinimum(); i <= getVCOSupply1Slider().getMaximum(); i++) {
			if (i % 10 == 0) {
				JLabel lab = new JLabel(String.format("%.0f%s", i * SUPPLY_RESOLUTION_COARSE, Lang.get(Lang.Str.UNIT_VOLT)));
				lab.setFont(supplyLabelFont);
				labels.put(i, lab);
			}
		}
		getVCOSupply1Slider().setLabelTable(labels);

		labels = new Hashtable<Integer, JLabel>();
		for (int i = getVCOSupply2Slider().getMinimum(); i <= getVCOSupply2Slider().getMaximum(); i++) {
			if (i % 10 == 0) {
				JLabel lab = new JLabel(String.format("%.0f%s", i * SUPPLY_RESOLUTION_COARSE, Lang.get(Lang.Str.UNIT_VOLT)));
				lab.setFont(supplyLabelFont);
				labels.put(i, lab);
			}
		}
		getVCOSupply2Slider().setLabelTable(labels);

		labels = new Hashtable<Integer, JLabel>();
		for (int i = getVoltageSlider().getMinimum(); i <= getVoltageSlider().getMaximum(); i++) {
			if (i % 10 == 0) {
				JLabel lab = new JLabel(String.format("%.0f%s", i * SUPPLY_RESOLUTION_COARSE, Lang.get(Lang.Str.UNIT_VOLT)));
				lab.setFont(supplyLabelFont);
				labels.put(i, lab);
			}
		}
		getVoltageSlider().setLabelTable(labels);
	}
	
	/**
	 * A double-click toggles single-plot mode for the chart with this index.
	 */
	private MouseAdapter getExpansionAdapter(int index) {
		return new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					expandPlotWindow(index);
				}
			}
		};
	}

	/**
	 * Frequency chart panel; saving the chart exports all six datasets through userSavePlotToFile.
	 */
	private JPanel getFVTPlotPanel() {
		if (fvtPanel == null) {
			fvtPanel = new JPanel(new MigLayout("insets 0", "", ""));
			fvtPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.VCO_BORDER_FV),
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));

			fvtChartPanel = new MarkerChartPanel(getFVTChart()) {
				private static final long serialVersionUID = -668324437443168660L;

				@Override
				public void restoreAutoBounds() {
					getFVTChart().getXYPlot().getDomainAxis()
							.setRange(new Range(VCOATEManager.dutTuneMin, VCOATEManager.dutTuneMax));
					getFVTChart().getXYPlot().getRangeAxis().setAutoRange(true);
				}

				@Override
				public void doSaveAs() throws IOException {
					userSavePlotToFile();
				}
			};

			fvtChartPanel.addMouseListener(getExpansionAdapter(1));
			fvtChartPanel.setMarkerDraggable(true);
			List<Marker3> markers = Arrays.asList(emptyMarker, currentFvTMarker);
			fvtChartPanel.setMarkers3(markers, ISample.eUnit.V, ISample.eUnit.MHz);
			fvtChartPanel.setShowMarkerWindow(false);
			fvtPanel.add(fvtChartPanel, "grow, push");
		}
		return fvtPanel;
	}
	
	/**
	 * While already expanded, any double-click returns to the grid, whatever index it carries.
	 */
	protected void expandPlotWindow(int showSinglePlot) {
		if (isShowSinglePlot) {
			isShowSinglePlot = false;
			this.showSinglePlot = 0;
		} else {
			isShowSinglePlot = true;
			this.showSinglePlot = showSinglePlot;
		}
		refreshPlotPanel();
	}

	/**
	 * Needs all six chart panels to exist; also refreshes the result text.
	 */
	protected void repaintAllPlots() {
		fvtChartPanel.repaint();
		kvtChartPanel.repaint();
		ivtChartPanel.repaint();
		pvtChartPanel.repaint();
		pusChartPanel.repaint();
		ssbChartPanel.repaint();
		
		refreshResultsPanel();
	}

	private JPanel getIVTPlotPanel() {
		if (ivtPanel == null) {
			ivtPanel = new JPanel(new MigLayout("insets 0", "", ""));
			ivtPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.VCO_BORDER_I),
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));

			ivtChartPanel = new MarkerChartPanel(getIVTChart()) {
				private static final long serialVersionUID = -3316396677704621094L;

				@Override
				public void restoreAutoBounds() {
					getIVTChart().getXYPlot().getDomainAxis()
							.setRange(new Range(VCOATEManager.dutTuneMin, VCOATEManager.dutTuneMax));
					getIVTChart().getXYPlot().getRangeAxis().setAutoRange(true);
				}

				@Override
				public void doSaveAs() throws IOException {
					userSavePlotToFile();
				}
			};

			ivtChartPanel.addMouseListener(getExpansionAdapter(3));
			ivtChartPanel.setMarkerDraggable(true);
			List<Marker3> markers = Arrays.asList(emptyMarker, currentIvTMarker);
			ivtChartPanel.setMarkers3(markers, ISample.eUnit.V, ISample.eUnit.mA);
			ivtChartPanel.setShowMarkerWindow(false);
			ivtPanel.add(ivtChartPanel, "grow, push");
		}
		return ivtPanel;
	}

	private JPanel getKVTPlotPanel() {
		if (kvtPanel == null) {
			kvtPanel = new JPanel(new MigLayout("insets 0", "", ""));
			kvtPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.VCO_BORDER_KV),
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));

			kvtChartPanel = new MarkerChartPanel(getKVThart()) {
				private static final long serialVersionUID = -4380836137586258657L;

				@Override
				public void restoreAutoBounds() {
					getKVThart().getXYPlot().getDomainAxis()
							.setRange(new Range(VCOATEManager.dutTuneMin, VCOATEManager.dutTuneMax));
					getKVThart().getXYPlot().getRangeAxis().setAutoRange(true);
				}

				@Override
				public void doSaveAs() throws IOException {
					userSavePlotToFile();
				}
			};

			kvtChartPanel.addMouseListener(getExpansionAdapter(2));
			kvtChartPanel.setMarkerDraggable(true);
			List<Marker3> markers = Arrays.asList(emptyMarker, currentKvTMarker);
			kvtChartPanel.setMarkers3(markers, ISample.eUnit.V, ISample.eUnit.MHz_p_V);
			kvtChartPanel.setShowMarkerWindow(false);
			kvtPanel.add(kvtChartPanel, "grow, push");
		}
		return kvtPanel;
	}

	private JPanel getPVTPlotPanel() {
		if (pvtPanel == null) {
			pvtPanel = new JPanel(new MigLayout("insets 0", "", ""));
			pvtPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.VCO_BORDER_POW),
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));

			pvtChartPanel = new MarkerChartPanel(getPVTChart()) {
				private static final long serialVersionUID = -730909150127472701L;

				@Override
				public void restoreAutoBounds() {
					getPVTChart().getXYPlot().getDomainAxis()
							.setRange(new Range(VCOATEManager.dutTuneMin, VCOATEManager.dutTuneMax));
					getPVTChart().getXYPlot().getRangeAxis().setAutoRange(true);
				}

				@Override
				public void doSaveAs() throws IOException {
					userSavePlotToFile();
				}
			};

			pvtChartPanel.addMouseListener(getExpansionAdapter(4));
			pvtChartPanel.setMarkerDraggable(true);
			List<Marker3> markers = Arrays.asList(emptyMarker, currentPvTMarker);
			pvtChartPanel.setMarkers3(markers, ISample.eUnit.V, ISample.eUnit.dBm);
			pvtChartPanel.setShowMarkerWindow(false);
			pvtPanel.add(pvtChartPanel, "grow, push");
		}
		return pvtPanel;
	}

	private JPanel getPusPlotPanel() {
		if (pusPanel == null) {
			pusPanel = new JPanel(new MigLayout("insets 0", "", ""));
			pusPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.VCO_BORDER_PUSH),
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));

			pusChartPanel = new MarkerChartPanel(getPusChart()) {
				private static final long serialVersionUID = 416176177042976831L;

				@Override
				public void restoreAutoBounds() {
					getPusChart().getXYPlot().getDomainAxis()
							.setRange(new Range(VCOATEManager.dutTuneMin, VCOATEManager.dutTuneMax));
					getPusChart().getXYPlot().getRangeAxis().setAutoRange(true);
				}

				@Override
				public void doSaveAs() throws IOException {
					userSavePlotToFile();
				}
			};

			pusChartPanel.addMouseListener(getExpansionAdapter(5));
			pusChartPanel.setMarkerDraggable(true);
			List<Marker3> markers = Arrays.asList(emptyMarker, currentPushMarker);
			pusChartPanel.setMarkers3(markers, ISample.eUnit.V, ISample.eUnit.MHz_p_V);
			pusChartPanel.setShowMarkerWindow(false);
			pusPanel.add(pusChartPanel, "grow, push");
		}
		return pusPanel;
	}

	private JPanel getSSBPlotPanel() {
		if (ssbPanel == null) {
			ssbPanel = new JPanel(new MigLayout("insets 0", "", ""));
			ssbPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.VCO_BORDER_PN),
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12),
					Color.BLUE));

			ssbChartPanel = new MarkerChartPanel(getSSBChart()) {
				private static final long serialVersionUID = -730909150127472701L;

				@Override
				public void restoreAutoBounds() {
					getSSBChart().getXYPlot().getDomainAxis()
							.setRange(new Range(VCOATEManager.dutTuneMin, VCOATEManager.dutTuneMax));
					getSSBChart().getXYPlot().getRangeAxis().setAutoRange(true);
				}

				@Override
				public void doSaveAs() throws IOException {
					userSavePlotToFile();
				}
			};

			ssbChartPanel.addMouseListener(getExpansionAdapter(6));
			ssbChartPanel.setMarkerDraggable(true);
			List<Marker3> markers = Arrays.asList(emptyMarker, currentSSBMarker);
			ssbChartPanel.setMarkers3(markers, ISample.eUnit.V, ISample.eUnit.dBc_p_Hz);
			ssbChartPanel.setShowMarkerWindow(false);
			ssbPanel.add(ssbChartPanel, "grow, push");
		}
		return ssbPanel;
	}

	/**
	 * The chart is created without axis labels and then gets localized axes; the frequency axis
	 * only covers positive values.
	 */
	private JFreeChart getFVTChart() {
		if (fVsTuneChart == null) {
			fVsTuneChart = ChartFactory.createXYLineChart(null, "", "", getFvsTuneDataset(), PlotOrientation.VERTICAL,
					false, false, false);
			ConfigManager.colorizeChart(fVsTuneChart, true);

			NumberAxis fAxis = new NumberAxis(
					String.format("%s [%s]", Lang.get(Lang.Str.VCO_PLOT_F_YLABEL2), Lang.get(Lang.Str.UNIT_MHZ)));
			fAxis.setAutoRangeIncludesZero(false);
			fAxis.setRangeType(RangeType.POSITIVE);
			fVsTuneChart.getXYPlot().setRangeAxis(fAxis);

			NumberAxis tAxis = new NumberAxis(
					String.format("%s [%s]", Lang.get(Lang.Str.VCO_PLOT_XLABEL), Lang.get(Lang.Str.UNIT_VOLT)));
			tAxis.setAutoRangeIncludesZero(false);
			fVsTuneChart.getXYPlot().setDomainAxis(tAxis);
		}
		return fVsTuneChart;
	}

	private JFreeChart getIVTChart() {
		if (iVsTChart == null) {
			iVsTChart = ChartFactory.createXYLineChart(null, "Tune Voltage [V]", "Supply Current [mA]",
					getIVsTuneDataset(), PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(iVsTChart, true);

			((NumberAxis)iVsTChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);

			NumberAxis iAxis = new NumberAxis(
					String.format("%s [%s]", Lang.get(Lang.Str.VCO_PLOT_I_YLABEL), Lang.get(Lang.Str.UNIT_MILLIAMPERE)));
			iAxis.setAutoRangeMinimumSize(1.);
			iAxis.setAutoRangeIncludesZero(false);
			iAxis.setRangeType(RangeType.POSITIVE);
			iVsTChart.getXYPlot().setRangeAxis(iAxis);

			NumberAxis tAxis = new NumberAxis(
					String.format("%s [%s]", Lang.get(Lang.Str.VCO_PLOT_XLABEL), Lang.get(Lang.Str.UNIT_VOLT)));
			tAxis.setAutoRangeIncludesZero(false);
			iVsTChart.getXYPlot().setDomainAxis(tAxis);
		}
		return iVsTChart;
	}

	private JFreeChart getKVThart() {
		if (kvcoVsTuneChart == null) {
			kvcoVsTuneChart = ChartFactory.createXYLineChart(null, "Tune Voltage [V]", "Kvco [MHz/V]",
					getKvcoVsTuneDataset(), PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(kvcoVsTuneChart, true);

			((NumberAxis)kvcoVsTuneChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);

			NumberAxis kvAxis = new NumberAxis(String.format("%s [%s/%s]", Lang.get(Lang.Str.VCO_PLOT_K_YLABEL),
					Lang.get(Lang.Str.UNIT_MHZ), Lang.get(Lang.Str.UNIT_VOLT)));
			kvAxis.setAutoRangeIncludesZero(false);
			kvcoVsTuneChart.getXYPlot().setRangeAxis(kvAxis);

			NumberAxis tAxis = new NumberAxis(
					String.format("%s [%s]", Lang.get(Lang.Str.VCO_PLOT_XLABEL), Lang.get(Lang.Str.UNIT_VOLT)));
			tAxis.setAutoRangeIncludesZero(false);
			kvcoVsTuneChart.getXYPlot().setDomainAxis(tAxis);
		}
		return kvcoVsTuneChart;
	}

	private JFreeChart getPVTChart() {
		if (pVsTuneChart == null) {
			pVsTuneChart = ChartFactory.createXYLineChart(null, "Tune Voltage [V]", "Power [dBm]", getPvsTuneDataset(),
					PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(pVsTuneChart, true);

			((NumberAxis)pVsTuneChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);

			NumberAxis pAxis = new NumberAxis(
					String.format("%s [%s]", Lang.get(Lang.Str.VCO_PLOT_POW_YLABEL), Lang.get(Lang.Str.UNIT_DBM)));
			pAxis.setAutoRangeMinimumSize(0.5);
			pAxis.setAutoRangeIncludesZero(false);
			pVsTuneChart.getXYPlot().setRangeAxis(pAxis);

			NumberAxis tAxis = new NumberAxis(
					String.format("%s [%s]", Lang.get(Lang.Str.VCO_PLOT_XLABEL), Lang.get(Lang.Str.UNIT_VOLT)));
			tAxis.setAutoRangeIncludesZero(false);
			pVsTuneChart.getXYPlot().setDomainAxis(tAxis);
		}
		return pVsTuneChart;
	}

	private JFreeChart getPusChart() {
		if (pushingChart == null) {
			pushingChart = ChartFactory.createXYLineChart(null, "Tune Voltage [V]", "Pushing [MHz/V]",
					getPushingDataset(), PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(pushingChart, true);

			((NumberAxis)pushingChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);

			NumberAxis KpusAxis = new NumberAxis(String.format("%s [%s/%s]", Lang.get(Lang.Str.VCO_PLOT_PUSH_YLABEL),
					Lang.get(Lang.Str.UNIT_MHZ), Lang.get(Lang.Str.UNIT_VOLT)));
			KpusAxis.setAutoRangeIncludesZero(false);
			pushingChart.getXYPlot().setRangeAxis(KpusAxis);

			NumberAxis tAxis = new NumberAxis(
					String.format("%s [%s]", Lang.get(Lang.Str.VCO_PLOT_XLABEL), Lang.get(Lang.Str.UNIT_VOLT)));
			tAxis.setAutoRangeIncludesZero(false);
			pushingChart.getXYPlot().setDomainAxis(tAxis);
		}
		return pushingChart;
	}

	/**
	 * The only chart created with a legend; its entries come from the offset label generator set
	 * in setPlotLineWidth.
	 */
	private JFreeChart getSSBChart() {
		if (ssbChart == null) {
			ssbChart = ChartFactory.createXYLineChart(null, "Tune Voltage [V]", "SSB PhN [dBc/Hz]", getSSBDataset(),
					PlotOrientation.VERTICAL, true, false, false);
			ConfigManager.colorizeChart(ssbChart, true);
			ssbChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));

			NumberAxis aSSB = new NumberAxis(String.format("%s [%s/%s]", Lang.get(Lang.Str.VCO_PLOT_PN_YLABEL),
					Lang.get(Lang.Str.UNIT_DBC), Lang.get(Lang.Str.UNIT_HZ)));
			aSSB.setAutoRangeMinimumSize(2.);
			aSSB.setAutoRangeIncludesZero(false);
			ssbChart.getXYPlot().setRangeAxis(aSSB);

			NumberAxis tAxis = new NumberAxis(
					String.format("%s [%s]", Lang.get(Lang.Str.VCO_PLOT_XLABEL), Lang.get(Lang.Str.UNIT_VOLT)));
			tAxis.setAutoRangeIncludesZero(false);
			ssbChart.getXYPlot().setDomainAxis(tAxis);
		}
		return ssbChart;
	}

	/**
	 * Series 0 holds the measured frequency and series 1 the regression line.
	 */
	private XYSeriesCollection getFvsTuneDataset() {
		if (wideFvsTDataset == null) {
			wideFvsTDataset = new XYSeriesCollection();
			wideFvsTDataset.addSeries(new XYSeries("fvst series"));
			wideFvsTDataset.addSeries(new XYSeries("regression"));
		}
		return wideFvsTDataset;
	}

	private XYSeriesCollection getIVsTuneDataset() {
		if (iVsTuneDataset == null) {
			iVsTuneDataset = new XYSeriesCollection();
			iVsTuneDataset.addSeries(new XYSeries("ivst series"));
		}
		return iVsTuneDataset;
	}

	/**
	 * Series 0 holds the measured Kv and series 1 the average-Kv line.
	 */
	private XYSeriesCollection getKvcoVsTuneDataset() {
		if (kvcoVsTDataset == null) {
			kvcoVsTDataset = new XYSeriesCollection();
			kvcoVsTDataset.addSeries(new XYSeries("kvst series"));
			kvcoVsTDataset.addSeries(new XYSeries("KV average"));
		}
		return kvcoVsTDataset;
	}

	private XYSeriesCollection getPvsTuneDataset() {
		if (pVsTDataset == null) {
			pVsTDataset = new XYSeriesCollection();
			pVsTDataset.addSeries(new XYSeries("pvst series"));
		}
		return pVsTDataset;
	}

	private XYSeriesCollection getPushingDataset() {
		if (pushingDataset == null) {
			pushingDataset = new XYSeriesCollection();
			pushingDataset.addSeries(new XYSeries("pushing chart"));
		}
		return pushingDataset;
	}

	/**
	 * Eight series; series i shows ssbData(i + 1) and is labelled with offset i.
	 */
	private XYSeriesCollection getSSBDataset() {
		if (ssbDataset == null) {
			ssbDataset = new XYSeriesCollection();
			for (int i = 0; i < 8; i++)
				ssbDataset.addSeries(new XYSeries(String.format("ssb chart %d", i)));
		}
		return ssbDataset;
	}

	@Override
	public void setRefMeasurement(RefMeas data) {
	}

	/**
	 * Clears the series and, for non-null input, adds the first nDataSeries points without events,
	 * then notifies listeners once; input must have at least that many columns. Null input leaves
	 * the series empty.
	 */
	private void setSeries(XYSeries series, double[][] input, int nDataSeries, PlotInfo piData) {
		series.clear();
		if (input != null) {
			for (int i = 0; i < nDataSeries; i++) {
				series.add(input[0][i], input[1][i], false);
			}
			series.fireSeriesChanged();
		}
	}

	/**
	 * Styles all six renderers: series 0 at full width in the given colour, series 1 at half width
	 * in translucent gray, and the eight SSB series in eight fixed colours.
	 */
	private void setPlotLineWidth(float lineWidth, Color color) {
		BasicStroke sModiLineWidth = new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		BasicStroke sModiLineWidth2 = new BasicStroke(lineWidth / 2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

		XYLineAndShapeRenderer[] renderer = new XYLineAndShapeRenderer[6];
		renderer[0] = (XYLineAndShapeRenderer) getFVTChart().getXYPlot().getRenderer();
		renderer[1] = (XYLineAndShapeRenderer) getKVThart().getXYPlot().getRenderer();
		renderer[2] = (XYLineAndShapeRenderer) getIVTChart().getXYPlot().getRenderer();
		renderer[3] = (XYLineAndShapeRenderer) getPVTChart().getXYPlot().getRenderer();
		renderer[4] = (XYLineAndShapeRenderer) getPusChart().getXYPlot().getRenderer();
		renderer[5] = (XYLineAndShapeRenderer) getSSBChart().getXYPlot().getRenderer();
		
		renderer[5].setLegendItemLabelGenerator(new StandardXYSeriesLabelGenerator() {
			private static final long serialVersionUID = 0;
			@Override
			public String generateLabel(XYDataset dataset, int series) {
				// The legend label is read at render time, so it follows later offset changes.
				return UnitConverter.val2Str(VCOATEManager.pnOffsetKHz[series] * 1e3, 4, "Hz");
			}
		});

		Color[] colors = { Color.red, Color.blue, Color.green, Color.gray, Color.magenta, Color.orange, Color.pink,
				Color.black };
		for (XYLineAndShapeRenderer r : renderer) {
			boolean isSSB = r == renderer[5] ? true : false;
			if (!isSSB) {
				r.setSeriesStroke(0, sModiLineWidth);
				r.setSeriesPaint(0, color);
				r.setSeriesStroke(1, sModiLineWidth2);
				r.setSeriesPaint(1, new Color(0.5f, 0.5f, 0.5f, 0.5f));
			} else {
				for (int i = 0; i < 8; i++) {
					r.setSeriesStroke(i, sModiLineWidth);
					r.setSeriesPaint(i, colors[i]);
				}
			}
		}
	}

	/**
	 * Colours the start button: while it shows the measure label, current or pushing measurement
	 * without supply 1 switched on above 0 V gives the wait colour, for example supplyOn1 true
	 * with supply1 = 0. Any other label gives the stop colour.
	 */
	@Override
	public void refreshEnableState() {
		if (Lang.get(Lang.Str.SETUP_BUTTON_MEASURE).equals(getStartButton().getText())) {
			boolean invalidSupply = (VCOATEManager.enableCurrent || VCOATEManager.enablePushing)
					&& !(VCOATEManager.supplyOn1 && !(VCOATEManager.supply1 <= 0));
			if (invalidSupply) {
				getStartButton().setBackground(Const.ENABLE_WAIT_COLOR);
			} else {
				getStartButton().setBackground(Const.ENABLE_COLOR);
			}
		} else {
			getStartButton().setBackground(Const.ENABLE_STOP_COLOR);
		}

		Set<Component> enableButtons = new HashSet<Component>();
		Set<Component> enableStartButtons = new HashSet<Component>();
		Set<Component> enableMeasTypesDDIC = new HashSet<Component>();

		// The configuration controls go into the third set only while continuous measurement is
		// active; enableAllRec receives the three sets together with p.enableGui.
		if (ConfigManager.getConfig().getContMeasStatus()) {
			enableMeasTypesDDIC.add(getDUTTypeLabel());
			enableMeasTypesDDIC.add(getDUTTypeComboBox());
			enableMeasTypesDDIC.add(getUnitLabel());
			enableMeasTypesDDIC.add(getUnitComboBox());
			enableMeasTypesDDIC.add(getNominalLabel());
			enableMeasTypesDDIC.add(getNominalFreqTextField());
			enableMeasTypesDDIC.add(getNominalUnitLabel());
			for (JLabel l : getTagLabels()) {
				enableMeasTypesDDIC.add(l);
			}
			enableMeasTypesDDIC.add(getVCOSupply1Slider());
			enableMeasTypesDDIC.add(getVCOSupply1Spinner());
			enableMeasTypesDDIC.add(getVCOSupply1Button());
			enableMeasTypesDDIC.add(getVCOSupply1UnitLabel());
			enableMeasTypesDDIC.add(getVCOSupply2Slider());
			enableMeasTypesDDIC.add(getVCOSupply2Spinner());
			enableMeasTypesDDIC.add(getVCOSupply2Button());
			enableMeasTypesDDIC.add(getVCOSupply2UnitLabel());
			enableMeasTypesDDIC.add(getDutTuneRangeSlider());
			enableMeasTypesDDIC.add(getDutTuneRangeLabel());
			for (JLabel l : getMaxCurrentLabel())
				enableMeasTypesDDIC.add(l);
			enableMeasTypesDDIC.add(getTunePointsSpinner());
			enableMeasTypesDDIC.add(getTunePointsLabel());
			enableMeasTypesDDIC.add(getConfigSelectLabel());
			for (JCheckBox c : getEnableCheckBoxes()) {
				enableMeasTypesDDIC.add(c);
			}
			enableMeasTypesDDIC.add(getSpotConfigButton());
		}

		enableStartButtons.add(getStartButton());
		enableButtons.add(getConnectivitySchematicButton());

		enableAllRec(getConfigPanel(), p.enableGui, enableButtons, enableStartButtons, enableMeasTypesDDIC);
		refreshVisibilityState();
	}

	/**
	 * Prepares the tab for the connected device. The stored DUT tune range is narrowed to the
	 * device limits, for example device limits -2 to 12 V with a stored range of 0 to 15 V give 0
	 * to 12 V. Supply states are read from devices whose firmware supports it. Then either the DUT
	 * tune controls or the tune channel, tune range and tune voltage controls are shown, depending
	 * on whether the device has DUT tune.
	 */
	public void enterPanel() {
		APDevice dev = ConnectionHandler.getCurrentDevice();
		boolean hasDutTune = dev.hasDutTune();
		ConfigManager.getConfig().setContMeas(getContinuousMeasurementCheckBox().isSelected());
		ConfigManager.stableFrequency = true;

		double devMin = dev.getDutTuneMin();
		double devMax = dev.getDutTuneMax();

		getDutTuneRangeSlider().enableRangeExclusively(devMin, devMax);
		VCOATEManager.dutTuneMin = Math.max(devMin, VCOATEManager.dutTuneMin);
		VCOATEManager.dutTuneMax = Math.min(devMax, VCOATEManager.dutTuneMax);
		getDutTuneRangeSlider().setLowerValueDouble(VCOATEManager.dutTuneMin);
		getDutTuneRangeSlider().setUpperValueDouble(VCOATEManager.dutTuneMax);
		getDutTuneMinSpinner().setValue(VCOATEManager.dutTuneMin);
		getDutTuneMaxSpinner().setValue(VCOATEManager.dutTuneMax);

		if (APVersionControl.isFirmwareNewerOrEqual(dev.getFirmwareVersion(), "0.4.28b2")) {
			// Only read the supplies if the firmware supports it
			VCOATEManager.supply1 = dev.getSupplyVoltage(ConnectionManager.Board.A);
			VCOATEManager.supply2 = dev.getSupplyVoltage(ConnectionManager.Board.B);
			VCOATEManager.supplyOn1 = dev.isSupplyEnabled(ConnectionManager.Board.A);
			VCOATEManager.supplyOn2 = dev.isSupplyEnabled(ConnectionManager.Board.B);	
		}

		getVCOSupply1Button().setSelected(VCOATEManager.supplyOn1);
		// These texts are written directly; refreshSupply and setSupplyCurrents later replace them
		// with the two-line form.
		vcoSupply1Button.setText(vcoSupply1Button.isSelected() ? "ON" : "OFF");
		getVCOSupply2Button().setSelected(VCOATEManager.supplyOn2);
		vcoSupply2Button.setText(vcoSupply2Button.isSelected() ? "ON" : "OFF");
		vcoSupply2Button.setText(vcoSupply2Button.isSelected() ? "ON" : "OFF");
		getVCOSupply1Spinner().setValue(VCOATEManager.supply1);
		getVCOSupply2Spinner().setValue(VCOATEManager.supply2);

		// Hide labels, etc for VCO
		getTagLabels()[4].setVisible(hasDutTune);
		getDutTuneRangeLabel().setVisible(hasDutTune);
		getDutTuneRangeSlider().setVisible(hasDutTune);
		getMaxCurrentLabel()[4].setVisible(hasDutTune);

		getTuneSelectionComboBox().setVisible(!hasDutTune);
		getVCOTuneRangeSlider().setVisible(!hasDutTune);
		getVCOTuneRangeLabel().setVisible(!hasDutTune);
		getMaxCurrentLabel()[1].setVisible(!hasDutTune);
		getTagLabels()[3].setVisible(!hasDutTune);
		getVoltageSlider().setVisible(!hasDutTune);
		getVoltageSpinner().setVisible(!hasDutTune);
		getvoltageButton().setVisible(!hasDutTune);
		getMaxCurrentLabel()[3].setVisible(!hasDutTune);
		getTagLabels()[5].setVisible(!hasDutTune);
		refreshEnableState();

		Log.d("enterPanel finished");
	}

	@Override
	public void refreshButtonText() {
	}

	@Override
	public void updateReferenceSelection() {
	}
	
	public PrintingChartPanel getPrintingChartPanel() {
		return vcoPlotPanel;
	}

	/**
	 * Collects the frequency, Kv, power, current and pushing datasets, each with its own scale
	 * array and units, plus the eight SSB series named by getOffsetNames. The save target is the
	 * SSB chart panel when the plot tabbed pane shows index 1 and the whole plot panel otherwise.
	 */
	@Override
	public void userSavePlotToFile() {
		List ls = ExportManager.convertList(getFvsTuneDataset(), 1, new double[] { 0, 1, 0, 1e6 },
				new String[] { "Frequency" }, "Tune Voltage", "Frequency", ISample.eUnit.V, ISample.eUnit.Hz,
				ISample.eScale.LIN, ISample.eScale.LIN, PlotDataset2.PlotMeasurementType.VCO_CHARACTERIZATION);
		ls.addAll(ExportManager.convertList(getKvcoVsTuneDataset(), 1, new double[] { 0, 1, 0, 1e6 },
				new String[] { "Tuning Sensitivity" }, "Tune Voltage", "Kvco", ISample.eUnit.V, ISample.eUnit.Hz_p_V,
				ISample.eScale.LIN, ISample.eScale.LIN, PlotDataset2.PlotMeasurementType.VCO_CHARACTERIZATION));
		ls.addAll(ExportManager.convertList(getPvsTuneDataset(), 1, new double[] { 0, 1, 0, 1 },
				new String[] { "Power Output" }, "Tune Voltage", "Power", ISample.eUnit.V, ISample.eUnit.dBm,
				ISample.eScale.LIN, ISample.eScale.LIN, PlotDataset2.PlotMeasurementType.VCO_CHARACTERIZATION));
		ls.addAll(ExportManager.convertList(getIVsTuneDataset(), 1, new double[] { 0, 1, 0, 1e-3 },
				new String[] { "Current" }, "Tune Voltage", "Current", ISample.eUnit.V, ISample.eUnit.A,
				ISample.eScale.LIN, ISample.eScale.LIN, PlotDataset2.PlotMeasurementType.VCO_CHARACTERIZATION));
		ls.addAll(ExportManager.convertList(getPushingDataset(), 1, new double[] { 0, 1, 0, 1e6 },
				new String[] { "Pushing" }, "Tune Voltage", "Pushing", ISample.eUnit.V, ISample.eUnit.Hz_p_V,
				ISample.eScale.LIN, ISample.eScale.LIN, PlotDataset2.PlotMeasurementType.VCO_CHARACTERIZATION));
		String[] names = getOffsetNames();
		ls.addAll(ExportManager.convertList(getSSBDataset(), names, "Tune Voltage", "SSB Phase Noise", ISample.eUnit.V,
				ISample.eUnit.dBc_p_Hz, ISample.eScale.LIN, ISample.eScale.LIN,
				PlotDataset2.PlotMeasurementType.VCO_CHARACTERIZATION));
		ExportManager.userSaveDataset(getPlotTabbedPane().getSelectedIndex() == 1 ? ssbChartPanel : vcoPlotPanel,
				new Dataset.DatasetList(ls), false, "", PlotDataset2.PlotMeasurementType.VCO_CHARACTERIZATION);
	}

	@Override
	public void userSavePlotToImage() {
		JOptionPane.showMessageDialog(Gui.gui, Lang.get(Lang.Str.DIALOG_EXPORT_TRACES_NOT_SUPPORTED_MESSAGE));
	}

	/**
	 * One name per offset, all eight, with the offset converted from kHz to Hz; inactive offsets
	 * get names too.
	 */
	private String[] getOffsetNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 8; i++) {
			names.add("SSB Phase Noise @ " + Helper.f2S(1e3 * VCOATEManager.pnOffsetKHz[i]));
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Receives a complete set of traces. Disabled measurements are stored as null. Calculations
	 * come first because the plots draw the regression and average-Kv lines they produce, and the
	 * marker table is rebuilt last, from the new data.
	 */
	public void setTraceData(int n, int updateMarkerIndex, double[][] traceFvsT, double[][] traceKvsT,
			double[][] tracePvsT, double[][] traceIvsT, double[][] tracePushing, double[][] traceSSB1,
			double[][] traceSSB2, double[][] traceSSB3, double[][] traceSSB4, double[][] traceSSB5, double[][] traceSSB6,
			double[][] traceSSB7, double[][] traceSSB8, PlotInfo pi) {
		this.fvtData = VCOATEManager.enableFrequency ? traceFvsT : null;
		this.kvtData = VCOATEManager.enableKvco ? traceKvsT : null;
		this.pvtData = VCOATEManager.enablePower ? tracePvsT : null;
		this.ivtData = VCOATEManager.enableCurrent ? traceIvsT : null;
		this.pusData = VCOATEManager.enablePushing ? tracePushing : null;
		this.ssbData1 = VCOATEManager.enablePhasenoise ? traceSSB1 : null;
		this.ssbData2 = VCOATEManager.enablePhasenoise ? traceSSB2 : null;
		this.ssbData3 = VCOATEManager.enablePhasenoise ? traceSSB3 : null;
		this.ssbData4 = VCOATEManager.enablePhasenoise ? traceSSB4 : null;
		this.ssbData5 = VCOATEManager.enablePhasenoise ? traceSSB5 : null;
		this.ssbData6 = VCOATEManager.enablePhasenoise ? traceSSB6 : null;
		this.ssbData7 = VCOATEManager.enablePhasenoise ? traceSSB7 : null;
		this.ssbData8 = VCOATEManager.enablePhasenoise ? traceSSB8 : null;
		this.piData = pi;
		this.nData = n;
		if (fvtData != null)
			refreshCalculations();
		else
			regression = kvAvg = null;
		refreshPlots();
		refreshCurrentMarker(updateMarkerIndex);
		refreshResultsPanel();
		refreshMarkersFromList();
	}

	/**
	 * Fits v = a + b * u by least squares with b = Suv / Suu and a = meanV - b * meanU, then takes
	 * the largest distance of a point from the line as a percentage of the line's rise over the
	 * DUT tune range. Example: u = {0, 1, 2}, v = {100, 110, 130}: means 1 and 113.33, Suu = 2,
	 * Suv = 30, so b = 15 and a = 98.33; the largest deviation is 3.33, and with a 0 to 2 V range
	 * the rise is 30, giving 11.1 %. A single point gives 0 / 0, so the linearity becomes NaN.
	 */
	private void refreshCalculations() {
		if (fvtData == null) {
			return;
		}
		
		// Snap frequency markers onto the measured curve
		snapFrequencyMarkers();

		double[] u = fvtData[0];
		double[] v = fvtData[1];
		double sumU = 0;
		double sumV = 0;
		int nPoints = nData;

		// Calculate the means of the x and y inputs
		for (int i = 0; i < nPoints; i++) {
			sumU += u[i];
			sumV += v[i];
		}
		double meanU = sumU / nPoints;
		double meanV = sumV / nPoints;

		double ssuu = 0;
		double ssuv = 0;

		// Calculate the SSuu and SSuv values
		for (int i = 0; i < nPoints; i++) {
			ssuu += (u[i] - meanU) * (u[i] - meanU);
			ssuv += (u[i] - meanU) * (v[i] - meanV);
		}
		double b = ssuv / ssuu;
		double a = meanV - b * meanU;

		// Linearity calculation
		double deviation = 0;
		double y_start = a + b * VCOATEManager.dutTuneMin;
		double y_stop = a + b * VCOATEManager.dutTuneMax;
		regression = new double[2][nPoints];
		for (int i = 0; i < nPoints; i++) {
			regression[0][i] = u[i];
			regression[1][i] = a + regression[0][i] * b;

			if (Math.abs(v[i] - regression[1][i]) > deviation) { // Check for highest value
				deviation = Math.abs(v[i] - regression[1][i]);
			}
		}
		VCOATEManager.linearityPercentage = deviation / Math.abs(y_stop - y_start) * 100;

		// Calculate of average Kvco
		VCOATEManager.KvBar = 0.0;
		// Only finite Kv values are averaged; if none are finite the count is 0 and KvBar becomes
		// NaN.
		if (VCOATEManager.enableKvco) {
			int cnt = 0;
			for (int i = 0; i < nData; i++) {
				if (Double.isFinite(kvtData[1][i])) {
					VCOATEManager.KvBar += kvtData[1][i];
					cnt++;
				}
			}
			VCOATEManager.KvBar /= cnt;
		}

		// Horizontal line showing the average Kvco
		kvAvg = nData > 1 ? new double[][] { { u[0], u[nData - 2] }, { VCOATEManager.KvBar, VCOATEManager.KvBar } } : null;

		// Calculate pull range
		VCOATEManager.pullRange = Math.abs(fvtData[1][nData - 1] - fvtData[1][0]);
	}

	/**
	 * For each frequency marker, finds the first pair of neighbouring points whose frequencies
	 * bracket the target, rising or falling, and interpolates the tune voltage. Example: x = {0,
	 * 1, 2}, f = {100, 110, 130} MHz, target 120 MHz: the pair 110 and 130 matches, giving 1 + 10
	 * / 20 * 1 = 1.5 V. Without a crossing the marker is hidden at x = 0.
	 */
	private void snapFrequencyMarkers() {
		if (fvtData == null) {
			return;
		}
		for (MarkerWrapper mw : markerList) {
			if (mw.snapToFrequency) {
				boolean found = false;
				int len = fvtData[1].length;
				double i0 = fvtData[1][0];
				double f = mw.frequency / 1e6;
				for (int i = 1; i < len; i++) {
					if ((i0 <= f && fvtData[1][i] >= f) || (i0 >= f && fvtData[1][i] <= f)) {
						double x0 = fvtData[0][i - 1];
						double x1 = fvtData[0][i];
						i0 = fvtData[1][i - 1];
						double vTune = x0 + (f - i0) / (fvtData[1][i] - i0) * (x1 - x0);
						mw.marker.setX(vTune);
						mw.marker.setShowMarker(true);
						found = true;
						break;
					}
					i0 = fvtData[1][i];
				}
				if (!found) {
					mw.marker.setX(0);
					mw.marker.setShowMarker(false);
				}
			}
		}
	}

	/**
	 * Frequency, Kv and pushing pass through convertUnit for ppm display; current, power and SSB
	 * are plotted as measured, and the average-Kv line always has two points.
	 */
	private void refreshPlots() {
		setSeries(getFvsTuneDataset().getSeries(0), convertUnit(fvtData, false), nData, piData);
		setSeries(getFvsTuneDataset().getSeries(1), convertUnit(regression, false), nData, piData);
		setSeries(getKvcoVsTuneDataset().getSeries(0), convertUnit(kvtData, true), nData, piData);
		setSeries(getKvcoVsTuneDataset().getSeries(1), convertUnit(kvAvg, true), 2, piData);
		setSeries(getIVsTuneDataset().getSeries(0), ivtData, nData, piData);
		setSeries(getPvsTuneDataset().getSeries(0), pvtData, nData, piData);
		setSeries(getPushingDataset().getSeries(0), convertUnit(pusData, true), nData, piData);
		setSeries(getSSBDataset().getSeries(0), ssbData1, nData, piData);
		setSeries(getSSBDataset().getSeries(1), ssbData2, nData, piData);
		setSeries(getSSBDataset().getSeries(2), ssbData3, nData, piData);
		setSeries(getSSBDataset().getSeries(3), ssbData4, nData, piData);
		setSeries(getSSBDataset().getSeries(4), ssbData5, nData, piData);
		setSeries(getSSBDataset().getSeries(5), ssbData6, nData, piData);
		setSeries(getSSBDataset().getSeries(6), ssbData7, nData, piData);
		setSeries(getSSBDataset().getSeries(7), ssbData8, nData, piData);
	}

	/**
	 * Moves the current-point markers to the reported point: an index above zero is taken as
	 * one-based and decremented, then clamped to the last frequency point. Example: index 5 with
	 * 10 points shows point 4. Without frequency data index 0 is used.
	 */
	private void refreshCurrentMarker(int i) {
		i = Math.min((fvtData == null ? 0 : fvtData[0].length - 1), i > 0 ? i - 1 : 0);
		if (fvtData != null) {
			double[][] fvt = convertUnit(fvtData, false);
			currentFvTMarker.setX(fvt[0][i]).setY(fvt[1][i]);
		}
		if (kvtData != null) {
			double[][] kvt = convertUnit(kvtData, true);
			currentKvTMarker.setX(kvt[0][i]).setY(kvt[1][i]);
		}
		if (ivtData != null) {
			currentIvTMarker.setX(ivtData[0][i]).setY(ivtData[1][i]);
		}
		if (pvtData != null) {
			currentPvTMarker.setX(pvtData[0][i]).setY(pvtData[1][i]);
		}
		if (pusData != null) {
			double[][] pus = convertUnit(pusData, true);
			currentPushMarker.setX(pus[0][i]).setY(pus[1][i]);
		}
		if (ssbData1 != null) {
			currentSSBMarker.setX(ssbData1[0][i]).setY(ssbData1[1][i]);
		}
	}

	/**
	 * In MHz mode the input array itself is returned. In ppm mode a new array is built:
	 * frequencies become (f * 1e6 - fNominal) / fNominal * 1e6, and per-volt values use 0 instead
	 * of fNominal. Example: 100.001 MHz at fNominal 100 MHz gives 10 ppm; 1 MHz/V gives 10000
	 * ppm/V.
	 */
	private double[][] convertUnit(double[][] input, boolean forKV) {
		if (input == null) {
			return null;
		}
		if (VCOATEManager.unitType == VCOUnit.MHZ) {
			return input;
		} else if (VCOATEManager.unitType == VCOUnit.PPM) {
			double[][] output = new double[2][input[0].length];
			double fZero = forKV ? 0 : VCOATEManager.fNominal;
			for (int i = 0; i < input[0].length; i++) {
				output[0][i] = input[0][i];
				output[1][i] = (1e6 * input[1][i] - fZero) / VCOATEManager.fNominal * 1e6;
			}
			return output;
		}
		return input;
	}

	/**
	 * Shows ON or OFF with the current below it, rounded to whole mA; a negative current leaves
	 * the second line blank, for example -1 gives an empty line and 123.4 gives 123mA.
	 */
	public void setSupplyCurrents(double I1, double I2) {
		boolean onOff1 = getVCOSupply1Button().isSelected();
		boolean onOff2 = getVCOSupply2Button().isSelected();
		String message1 = String.format("<html>%s<br />%s<html>", onOff1 ? "ON" : "OFF",
				I1 >= 0 ? String.format("%.0fmA", I1) : " ");
		getVCOSupply1Button().setText(message1);
		String message2 = String.format("<html>%s<br />%s<html>", onOff2 ? "ON" : "OFF",
				I2 >= 0 ? String.format("%.0fmA", I2) : " ");
		getVCOSupply2Button().setText(message2);
	}

	/**
	 * Updates the signal panel and marks the signal as measured.
	 */
	public void setSignalInformation(double signalFrequency, double signalPower) {
		signalPanel.getSignalInformation().setSignal(signalFrequency, signalPower).measurementEnabled = true;
		signalPanel.updateSignalMessage();
	}

	/**
	 * Tells if auto frequency is enabled in the signal panel.
	 * 
	 * @return {@code true}, if the signal panel exists and has auto frequency
	 *         enabled, otherwise {@code false}
	 */
	public boolean isAutoFreqEnabled() {
		if (signalPanel == null) {
			return false;
		}
		return signalPanel.isAutoFrequencyEnabled();
	}

	/**
	 * Pushes VCOATEManager values into the widgets. Setting the offset texts fires their document
	 * listeners, which store the values again and may send them, and the closing
	 * refreshMeasurementPanels applies the checkbox states, since setSelected fires no
	 * ActionEvent.
	 */
	public void refreshVCOGuiFromConfig() {
		getTunePointsSpinner().setValue(VCOATEManager.nTune);
		double min = VCOATEManager.dutTuneMin;
		double max = VCOATEManager.dutTuneMax;
		getDutTuneRangeSlider().setUpperValueDouble(max);
		getDutTuneRangeSlider().setLowerValueDouble(min);
		getVCOSupply1Button().setEnabled(VCOATEManager.supplyOn1);
		getVCOSupply2Button().setEnabled(VCOATEManager.supplyOn2);
		getVCOSupply1Spinner().setValue(VCOATEManager.supply1);
		getVCOSupply2Spinner().setValue(VCOATEManager.supply2);
		getEnableCheckBoxes()[0].setSelected(VCOATEManager.enableFrequency);
		getEnableCheckBoxes()[1].setSelected(VCOATEManager.enableKvco);
		getEnableCheckBoxes()[2].setSelected(VCOATEManager.enableCurrent);
		getEnableCheckBoxes()[3].setSelected(VCOATEManager.enablePower);
		getEnableCheckBoxes()[4].setSelected(VCOATEManager.enablePushing);
		getEnableCheckBoxes()[5].setSelected(VCOATEManager.enablePhasenoise);
		for (int i = 0; i < 8; i++) {
			getOffsetTextFields()[i].setText(String.format("%.0f", VCOATEManager.pnOffsetKHz[i]));
		}
		getDUTTypeComboBox().setSelectedItem(VCOATEManager.dutType);
		refreshMeasurementPanels();
	}

	/**
	 * Prints the plot grid on one portrait page: the panel is laid out at 2.5 times the imageable
	 * size, drawn scaled down by the same factor, and then returned to its on-screen size.
	 */
	private class PrintableVCOPlotPanel extends JPanel implements PrintingChartPanel, Printable {
		private static final long serialVersionUID = -2230618115894348336L;

		@Override
		public boolean printOutChart() {
			// Create a printer job for this component.
			PrinterJob printJob = PrinterJob.getPrinterJob();
			PageFormat pf = new PageFormat();
			pf.setOrientation(PageFormat.PORTRAIT);
			printJob.setPrintable(this, pf);
			// Printing runs only if the user confirms the print dialog; a PrinterException is
			// shown in a message box, and false is returned either way.
			if (printJob.printDialog()) {
				try {
					printJob.print();
				} catch (PrinterException e) {
					JOptionPane.showMessageDialog(this, e);
				}
			}
			return false;
		}

		@Override
		public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
			double zoom = 2.5;
			return print(g, pf, pageIndex, zoom);
		}

		public int print(Graphics graphics, PageFormat pf, int pageIndex, double zoom) {
			// Everything fits on page 0, so any further page index ends the print job.
			if (pageIndex != 0) {
				return NO_SUCH_PAGE;
			}

			Graphics2D g2d = (Graphics2D) graphics;

			double x = pf.getImageableX();
			double y = pf.getImageableY();

			double width = pf.getImageableWidth() * zoom;
			double height = pf.getImageableHeight() * zoom;

			Dimension sizeBkp = getSize();
			setSize((int) width, (int) height);
			g2d.translate(x, y);
			g2d.scale(1 / zoom, 1 / zoom);

			this.paintAll(g2d);

			setSize(sizeBkp);
			revalidate();

			/* tell the caller that this page is part of the printed document */
			return PAGE_EXISTS;
		}

		@Override
		public String getTitle() {
			return null;
		}

		@Override
		public void setTitle(String string) {
		}

	}

	/**
	 * Holds one user marker together with its tune voltage, its target frequency in Hz and its
	 * kind; dragging the chart marker updates tuneVoltage through the listener and refreshes the
	 * table.
	 */
	private class MarkerWrapper {

		public double tuneVoltage;
		public double frequency;
		public boolean snapToFrequency = false;
		public final Marker3 marker = new Marker3(0, 0.5, new Color(0f, 0.6f, 0.2f, 1.0f), Marker3.Orientation.VERTICAL,
				null, 0, new BasicStroke(1f)).setSnapValueToCurve(true).setDrawLines(true).setDrawValue(true)
						.setShowMarker(true);

		private MarkerWrapper() {
			marker.addXValueListener(new MarkerListener() {
				@Override
				public void valueChanged(double value) {
					tuneVoltage = value;
					refreshMarkersFromList();
				}
			});
		}
	}

	/**
	 * Frequency display unit; the localized names are built when the enum loads, and toString and
	 * getEnumByString use that display text.
	 */
	public enum VCOUnit {
		MHZ(String.format("%s [%s]", Lang.get(Lang.Str.VCO_CONFIG_UNIT_ABS), Lang.get(Lang.Str.UNIT_MHZ))),
		PPM(String.format("%s [%s]", Lang.get(Lang.Str.VCO_CONFIG_UNIT_REL), Lang.get(Lang.Str.UNIT_PPM)));

		private String name = "";
		private static Map<String, VCOUnit> EnumByString = new HashMap<String, VCOUnit>();
		static {
			for (VCOUnit enumt : VCOUnit.values()) {
				EnumByString.put(enumt.toString(), enumt);
			}
		}

		VCOUnit(String name) {
			this.name = name;
		}

		public String toString() {
			return this.name;
		}

		public static VCOUnit getEnumByString(String shortName) {
			return EnumByString.get(shortName);
		}
	}

	/**
	 * Device type with its display name and the token sent with the DUT type command.
	 */
	public enum DUTType {
		VCO("VCO", "VCO"), VCXO("VCXO", "VCXO");

		private String name = "";
		private String scpi = "";
		private static Map<String, DUTType> EnumByString = new HashMap<String, DUTType>();
		static {
			for (DUTType enumt : DUTType.values()) {
				EnumByString.put(enumt.toString(), enumt);
			}
		}

		DUTType(String name, String scpi) {
			this.name = name;
			this.scpi = scpi;
		}

		public String toString() {
			return this.name;
		}

		public String getSCPI() {
			return this.scpi;
		}

		public static DUTType getEnumByString(String shortName) {
			return EnumByString.get(shortName);
		}
	}
}
