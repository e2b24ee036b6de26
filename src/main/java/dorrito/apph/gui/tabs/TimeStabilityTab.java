/*
 * Builds the Swing tab for time-stability measurement: a left column with signal settings,
 * reference choice, save-file target and start button, and a right column with a
 * frequency-versus-time chart above an Allan-deviation chart. The configuration controls write
 * their choices directly into static fields of StabilityManager and TimeManager rather than
 * keeping state in the tab. Data arrives through setTimeTrace and the ADEV setters, which refill
 * JFreeChart series. The measured ADEV series is multiplied by 1E10 for display and copied back
 * unscaled into StabilityManager.adevTStab, which the ADEV export uses. Panels, charts and
 * datasets are created lazily by their getters, and the constructor builds them all once before
 * aligning the two plots.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Config;
import dorrito.apph.config.Const;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.StabilityManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.export.ExportManager;
import dorrito.apph.data.plot.Dataset;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.reader.ImportManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APLogAxis;
import dorrito.apph.gui.component.APPHSmallLogAxis;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.conn.APDevice;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class TimeStabilityTab extends Tab {

	private static final long	serialVersionUID	= -6838632710908341474L;

	/**********************
	 * ATTRIBUTES
	 **********************/

	// This panel contains all UI elements in the tab
	private JPanel				fullPanel;
	// The panel holding all config elements
	private JPanel				transientConfigPanel, fvsTPanel;
	// The time domain measurement chart
	private JFreeChart			timeChart, adevChart;
	// The dataset of the allan deviation plot (one dataset for measurement,
	// one to import files)
	private XYSeriesCollection	adevDataset, timeDataset;

	// Panel for additional configuration
	private JPanel				generalConfigPanel;
	private JComboBox<String>	refComboBox;
	private GradientButton		saveFileButton, delImportButton;

	// The default size of a minor label
	private static final Font	TINY_FONT			= new Font("null", Font.PLAIN, 12);

	// The chart panels
	private MarkerChartPanel	timeChartPanel, adevChartPanel;

	/**********************
	 * CONSTRUCTOR
	 **********************/

	public TimeStabilityTab(Gui gui, File loadFileAtStartup) {
		// The measurement type passed here tells the shared Tab base which kind of measurement
		// this tab drives.
		super(gui, loadFileAtStartup, APDevice.MeasurementType.TIME_STABILITY_MEASUREMENT);

		// The tab registers itself with StabilityManager before any component exists, so that
		// manager can reach this instance later.
		StabilityManager.setStabilityTab(this);
		
		// adaptGUI builds every panel and chart through the lazy getters, so alignPlots below
		// finds both charts already created.
		adaptGUI();
		// Align the first plot with the second
		alignPlots();
	}

	/**
	 * Gives both plots the same fixed range-axis space so their data areas start at the same
	 * horizontal position. Without it, each plot sizes its left margin to its own tick labels.
	 * Short ppm values and long log-axis labels would then shift the two charts against each
	 * other.
	 */
	private void alignPlots() {
		AxisSpace as = new AxisSpace();
		as.setTop(0.0); // Empty, to have same top and bottom
		// 100 pixels are reserved on the left for the range axis of each plot. Labels wider than
		// that are not given extra room.
		as.setLeft(100);
		as.setBottom(0.0);
		as.setRight(0.0);
		
		getTimeChart().getXYPlot().setFixedRangeAxisSpace(as);
		getADEVChart().getXYPlot().setFixedRangeAxisSpace(as);
	}

	/***************************
	 * GUI SETUP
	 ***************************/

	private void adaptGUI() {
		// Remove all components from the panel
		removeAll();

		// Change the layout manager
		setLayout(new MigLayout("insets 5", "", ""));

		// Fill the content with components
		add(getFullPanel(), "grow, push");
	}

	/***************************
	 * PANEL SETUP
	 ***************************/

	private JPanel getFullPanel() {
		// Built once; later calls return the same panel, so the layout is never added twice.
		if (fullPanel == null) {
			fullPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "", ""));

			// Add all other panels
			fullPanel.add(getConfigPanel(), "spany, grow, pushy");
			fullPanel.add(getResultPanel(), "push, grow, wrap");
		}
		return fullPanel;
	}

	private static JLabel getTinyLabel(String name) {
		JLabel ret = new JLabel(name);
		ret.setFont(TINY_FONT);
		return ret;
	}

	/**
	 * Each row pairs a 120-pixel label with a control that fills the rest of the row at a fixed
	 * height of 35. The delete-import button has no label and skips the first cell, so it lines up
	 * under the controls.
	 */
	public JPanel getGeneralConfigPanel() {
		if (generalConfigPanel == null) {
			// The panel
			generalConfigPanel = new JPanel(new MigLayout("insets 0, gapx 3"));
			generalConfigPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.TSTAB_BORDER_CONFIG), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

			// Reference settings
			generalConfigPanel.add(getTinyLabel(Lang.get(Lang.Str.TSTAB_CONFIG_REFERENCE)), "w 120!");
			generalConfigPanel.add(getRefComboBox(), String.format("pushx, grow, h %d!, wrap", 35));

			// Save file
			generalConfigPanel.add(getTinyLabel(Lang.get(Lang.Str.TSTAB_CONFIG_SAVETOFILE)), "w 120!");
			generalConfigPanel.add(getSaveFileButton(), String.format("pushx, grow, h %d!, wrap", 35));

			// Delete import:
			generalConfigPanel.add(getDelImportButton(), String.format("skip 1, pushx, grow"));
			// The delete-import button is only shown while an imported ADEV trace is displayed, as
			// recorded in StabilityManager.showAdevPn.
			delImportButton.setVisible(StabilityManager.showAdevPn);
		}
		return generalConfigPanel;
	}

	private JComboBox<String> getRefComboBox() {
		// Index 0 is the internal reference and index 1 the external one. The initial selection
		// and the listener both depend on this order.
		if (refComboBox == null) {
			refComboBox = new JComboBox<String>(new String[] {
					Lang.get(Lang.Str.TSTAB_REFERENCE_INT), Lang.get(Lang.Str.TSTAB_REFERENCE_EXT)
			});
			refComboBox.setSelectedIndex(StabilityManager.extRef ? 1 : 0);
			refComboBox.setFocusable(false);

			// Add listener, that stores the selected choice
			refComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The choice is kept only as the boolean StabilityManager.extRef. For example,
					// selecting index 1 sets it to true.
					StabilityManager.extRef = refComboBox.getSelectedIndex() == 1;
				}
			});
		}
		return refComboBox;
	}

	private GradientButton getSaveFileButton() {
		if (saveFileButton == null) {
			saveFileButton = new GradientButton("-");
			// Add listener
			saveFileButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// FileManager returns null when the user cancels the dialog.
					File file = FileManager.userSaveFileExtendedFC("Save to file", "Save", FileManager.FileExtension.CSV);
					// Cancelling also clears any file chosen earlier and resets the label to "-".
					// Choosing a file stores it in TimeManager.saveTimeFile and shows its name on
					// the button.
					if(file == null) {
						// Dialog has been canceled
						TimeManager.saveTimeFile = null;
						saveFileButton.setText("-");
					} else {
						TimeManager.saveTimeFile = file;
						saveFileButton.setText(TimeManager.saveTimeFile.getName());
					}
				}
			});
		}
		return saveFileButton;
	}

	private GradientButton getDelImportButton() {
		if (delImportButton == null) {
			delImportButton = new GradientButton(Lang.get(Lang.Str.TSTAB_CONFIG_DELIMPORT));
			// Add listener
			delImportButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The guard makes a second click a no-op once the import is gone. Otherwise
					// the flag is cleared, the button hidden, the imported series emptied and the
					// legend hidden, so the chart returns to the measured trace only.
					if(StabilityManager.showAdevPn){
						StabilityManager.showAdevPn = false;
						delImportButton.setVisible(false);
						deleteADEVTracePn();
						setADEVChartLegendVisibility(false);
					}
				}
			});
		}
		return delImportButton;
	}

	private JPanel getConfigPanel() {
		if (transientConfigPanel == null) {
			transientConfigPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "", ""));

			// Setup the signal Panel
			signalPanel.setShowPulsedComponents(false);
			signalPanel.setShowMessageComponents(false);
			
			// Add signal panel and general config panel
			transientConfigPanel.add(signalPanel, String.format("w %d!, growy, wrap", 460));
			transientConfigPanel.add(getGeneralConfigPanel(), "pushx, growx, wrap");

			// Add start button
			transientConfigPanel.add(getStartButton(), "spanx, pushx,  w 270!, h 40!, right, wrap");
			// spacer
			transientConfigPanel.add(new JLabel(), "push, grow, wrap");
		}
		return transientConfigPanel;
	}

	/**** REFRESH GUI ****/

	public void refreshChartPanels() {
		// The getters create the panels if needed, so this repaints both charts.
		if (getTimeChartPanel() != null)
			getTimeChartPanel().repaint();
		if (getADEVChartPanel() != null)
			getADEVChartPanel().repaint();
	}

	/**** RESULT PANEL ****/

	private JPanel getResultPanel() {
		if (fvsTPanel == null) {
			fvsTPanel = new JPanel(new MigLayout("insets 0, gap 2", "", ""));
			fvsTPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.TSTAB_BORDER_RESULT), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

			// The time chart gets 30% of the height and the ADEV chart 70%.
			fvsTPanel.add(getTimeChartPanel(), "pushx, h 30%, grow, wrap");
			fvsTPanel.add(getADEVChartPanel(), "pushx, h 70%, grow, wrap");
		}
		return fvsTPanel;
	}

	private MarkerChartPanel getTimeChartPanel() {
		if (timeChartPanel == null) {
			timeChartPanel = new MarkerChartPanel(getTimeChart()) {
				private static final long	serialVersionUID	= 1L;

				@Override
				public void doSaveAs() throws IOException {
					userSaveFrequencyDataToFile();
				}
			};

			// Maximum size
			timeChartPanel.setMaximumDrawHeight(10000);
			timeChartPanel.setMaximumDrawWidth(10000);
			timeChartPanel.setMinimumDrawWidth(10);
			timeChartPanel.setMinimumDrawHeight(10);
			// Mouse and wheel zoom
			timeChartPanel.setMouseWheelEnabled(true);
			// Allow the marker to be moved by mouse
			timeChartPanel.setMarkerDraggable(true);

			// Fix the language of the right-click menu item
			JMenuItem jMenuItem = (JMenuItem)((JPopupMenu)((JMenu)timeChartPanel.getPopupMenu().getSubElements()[2]).getSubElements()[0]).getSubElements()[0];
			jMenuItem.setText(Lang.get(Lang.Str.PLOT_CHOOSEFILE));
		}
		return timeChartPanel;
	}

	public void userSaveFrequencyDataToFile() {
		// Exports TimeManager.timeData as time in seconds against frequency in Hz, both on linear
		// scales.
		List exportedSet = ExportManager.convertList(TimeManager.timeData, new double[] { 0.0, 1.0, 0.0, 1.0 }, "Frequency", "Time", "Frequency", ISample.eUnit.s, ISample.eUnit.Hz, ISample.eScale.LIN, ISample.eScale.LIN, PlotDataset2.PlotMeasurementType.TIME_STABILITY);
		Dataset.DatasetList datasetList = new Dataset.DatasetList(exportedSet);
		// The stability dataset list is attached so it is saved together with the frequency data.
		datasetList.setStabDataset(StabilityManager.getStabilityDatasetList());
		ExportManager.userSaveDataset(getTimeChartPanel(), datasetList, true, "", PlotDataset2.PlotMeasurementType.TIME_STABILITY);
	}

	@Override
	public void userSavePlotToImage() {
		// Image export is not offered for this tab; the user only gets a message.
		JOptionPane.showMessageDialog(Gui.gui, Lang.get(Lang.Str.DIALOG_EXPORT_TRACES_NOT_SUPPORTED_MESSAGE));
	}

	/**
	 * Appends the rows of TimeManager.timeData that have not yet been written to the temp file,
	 * one "time,frequency" line each. Locale.US keeps the decimal point as '.', so the comma stays
	 * an unambiguous separator.
	 */
	public static void writeChunkToTempFile() {
		if (TimeManager.timeData == null)
			return;
		StringBuilder sb = new StringBuilder();
		// The length of row 0 bounds the loop, so row 1 must be at least as long.
		int len = TimeManager.timeData[0].length;

		// For example, with currentPosition 100 and 150 samples, rows 100 to 149 are written, 50
		// lines in all.
		for (int i = TimeManager.currentPosition; i < len; i++) {
			sb.append(String.format(Locale.US, "%f,%f\n", TimeManager.timeData[0][i], TimeManager.timeData[1][i]));
		}

		File tf = OEMManager.getTempFile_TSTABFreqData();
		try {
			// Append to temp file
			BufferedWriter bw = new BufferedWriter(new FileWriter(tf, true), 32768);
			bw.append(sb);
			bw.close();
			// Save current position
			TimeManager.currentPosition = len;
		} catch (IOException e) {
			Log.exception(e);
		}
	}

	private MarkerChartPanel getADEVChartPanel() {
		if (adevChartPanel == null) {
			adevChartPanel = new MarkerChartPanel(getADEVChart()) {
				private static final long	serialVersionUID	= 1L;

				@Override
				public void doSaveAs() throws IOException {
					// The ADEV chart's "save as" routes to the ADEV data export.
					userSavePlotToFile();
				}
			};

			// Fix the language of the right-click menu item
			JMenuItem jMenuItem = (JMenuItem)((JPopupMenu)((JMenu)adevChartPanel.getPopupMenu().getSubElements()[2]).getSubElements()[0]).getSubElements()[0];
			jMenuItem.setText(Lang.get(Lang.Str.PLOT_CHOOSEFILE));

			// Maximum size
			adevChartPanel.setMaximumDrawHeight(10000);
			adevChartPanel.setMaximumDrawWidth(10000);
			adevChartPanel.setMinimumDrawWidth(10);
			adevChartPanel.setMinimumDrawHeight(10);
			// Mouse and wheel zoom
			adevChartPanel.setMouseWheelEnabled(true);
			// Allow the marker to be moved by mouse
			adevChartPanel.setMarkerDraggable(true);
		}
		return adevChartPanel;
	}

	/**** GET DATASETS ****/

	private XYSeriesCollection getADEVDataset() {
		if (adevDataset == null)
			adevDataset = new XYSeriesCollection();
		return adevDataset;
	}

	private XYSeriesCollection getTimeDataset() {
		if (timeDataset == null)
			timeDataset = new XYSeriesCollection();
		return timeDataset;
	}

	/**** GET CHARTS ****/

	private JFreeChart getTimeChart() {
		if (timeChart == null) {
			// Series 0 and 1 are the two channels. setTimeTrace fills them by index, so this order
			// must stay.
			getTimeDataset().addSeries(new XYSeries("time1 data"));
			getTimeDataset().addSeries(new XYSeries("time2 data"));
			timeChart = ChartFactory.createXYLineChart(null, String.format("%s [%s]", Lang.get(Lang.Str.TSTAB_PLOT_TIME_XLABEL), Lang.get(Lang.Str.UNIT_SECOND)), null, getTimeDataset(), PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(timeChart, true);
			timeChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));
			timeChart.getXYPlot().setDomainAxis(new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.TSTAB_PLOT_TIME_XLABEL), Lang.get(Lang.Str.UNIT_SECOND))));
			// The range axis shows the deviation in ppm.
			timeChart.getXYPlot().setRangeAxis(new NumberAxis(String.format("Δf [%s]", Lang.get(Lang.Str.UNIT_PPM))));
			((NumberAxis) timeChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
		}
		return timeChart;
	}

	private JFreeChart getADEVChart() {
		if (adevChart == null) {
			// Series 0 holds the measured ADEV and series 1 the imported one. All ADEV setters and
			// deleters address them by these indices.
			getADEVDataset().addSeries(new XYSeries("Measured Allan Deviation"));
			getADEVDataset().addSeries(new XYSeries("Imported Allan Deviation"));
			// A legend is created but hidden at once. setADEVChartLegendVisibility shows it only
			// when two traces need telling apart.
			adevChart = ChartFactory.createXYLineChart(null, null, null, getADEVDataset(), PlotOrientation.VERTICAL, true, false, false);
			adevChart.getLegend().setVisible(false);
			ConfigManager.colorizeChart(adevChart, true);
			adevChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));
			// The range axis receives the same factor 1E10 that is applied to every ADEV value
			// added to the series.
			adevChart.getXYPlot().setRangeAxis(new APPHSmallLogAxis(String.format("%s σ(τ)", Lang.get(Lang.Str.TSTAB_PLOT_ADEV_YLABEL)), 1E10));
			adevChart.getXYPlot().setDomainAxis(new APLogAxis(String.format("%s τ [%s]", Lang.get(Lang.Str.TSTAB_PLOT_ADEV_XLABEL), Lang.get(Lang.Str.UNIT_SECOND))));
		}
		return adevChart;
	}

	public void setADEVChartLegendVisibility(boolean visible) {
		getADEVChart().getLegend().setVisible(visible);
	}

	/*** Additional overrides ***/

	@Override
	public void setRefMeasurement(RefMeas rm) {
	}

	/**** ADD DATA TO DATASETS ****/

	/**
	 * Copies the measured Allan deviation trace, without its first point and
	 * rescaled by 1E10, into StabilityManager.adevTStab
	 */
	private void updateAdevData() {
		// Point 0 of the measured series is skipped. The array length is the item count minus one,
		// clamped to 0 so an empty series gives two empty rows.
		XYSeries measAdevSer = getADEVDataset().getSeries(0);
		int cnt = measAdevSer.getItemCount();
		StabilityManager.adevTStab = new double[2][Math.max(cnt - 1, 0)];
		for(int i = 1; i < cnt; i++){
			StabilityManager.adevTStab[0][i - 1] = measAdevSer.getDataItem(i).getXValue();
			// Dividing by 1E10 undoes the display scaling. For example, a stored 0.3 becomes 3E-11
			// again, as originally supplied.
			StabilityManager.adevTStab[1][i - 1] = measAdevSer.getDataItem(i).getYValue() / 1E10;
		}
	}

	/**
	 * Replaces the measured ADEV trace, scaling each value by 1E10. Data rows 0 and 1 must have
	 * equal length. A null argument just leaves the series empty and does not touch
	 * StabilityManager.adevTStab.
	 */
	public void setADEVTraceTStab(double[][] data) {
		XYSeries series = getADEVDataset().getSeries(0);
		series.clear();
		if (data != null) {
			for (int ii = 0; ii < data[0].length; ii++) {
				// Passing false suppresses a change event for each point. The single
				// fireSeriesChanged after the loop triggers only one redraw.
				series.add(data[0][ii], data[1][ii] * 1E10 , false);
			}
			series.fireSeriesChanged();
			updateAdevData();
		}
	}
	
	public void deleteADEVTraceTStab(){
		XYSeries series = getADEVDataset().getSeries(0);
		series.clear();
		series.fireSeriesChanged();
	}

	/**
	 * Same as setADEVTraceTStab, but fills the imported series 1 and does not update
	 * StabilityManager.adevTStab.
	 */
	public void setADEVTracePN(double[][] data) {
		XYSeries series = getADEVDataset().getSeries(1);
		series.clear();
		if (data != null) {
			for (int ii = 0; ii < data[0].length; ii++) {
				series.add(data[0][ii], data[1][ii] * 1E10, false);
			}
			series.fireSeriesChanged();
		}
	}

	public void deleteADEVTracePn(){
		XYSeries series = getADEVDataset().getSeries(1);
		series.clear();
		series.fireSeriesChanged();
	}

	/**
	 * Updates both time-dataset, for both channels.
	 */
	public void setTimeTrace(double[][] traces, double[][] traces2) {
		XYSeries series = getTimeDataset().getSeries(0);
		series.clear();
		// Fewer than four points leaves the series empty. The count is the shorter of the two
		// rows, so mismatched lengths do not overrun.
		if (traces != null && traces[1] != null && traces[0].length > 3) {
			int cnt = Math.min(traces[0].length, traces[1].length);
			for (int ii = 0; ii < cnt; ii++) {
				series.add(traces[0][ii], traces[1][ii], false);
			}
			series.fireSeriesChanged();
		}

		// Do exact same for second time data
		series = getTimeDataset().getSeries(1);
		series.clear();
		// The second channel repeats the rules of the first; a null traces2 leaves series 1 empty.
		if (traces2 != null && traces2[0].length > 3) {
			int cnt = Math.min(traces2[0].length, traces2[1].length);
			for (int ii = 0; ii < cnt; ii++) {
				series.add(traces2[0][ii], traces2[1][ii], false);
			}
			series.fireSeriesChanged();
		}
	}

	/**
	 * Unlike the setter, this appends to the measured series without clearing it.
	 */
	public void addADEVTrace(double[][] data) {
		XYSeries series = getADEVDataset().getSeries(0);
		if (data != null) {
			for (int ii = 0; ii < data[0].length; ii++) {
				series.add(data[0][ii], data[1][ii] * 1E10, false);
			}
			series.fireSeriesChanged();
		}
		// The export copy is rebuilt even when data is null, so it always mirrors the current
		// series.
		updateAdevData();
	}

	/***************************
	 * MEASUREMENT
	 ***************************/

	@Override
	public void refreshEnableState() {
		// Enable all components that have to be enabled
		Set<Component> exceptions = new HashSet<Component>();
		Set<Component> startButtonExceptions = new HashSet<Component>();
		startButtonExceptions.add(getStartButton());
		// Both columns follow the base's enableGui flag. The start button is passed in its own set
		// rather than the plain exception set.
		enableAllRec(getConfigPanel(), p.enableGui, exceptions, null, startButtonExceptions);
		enableAllRec(getResultPanel(), p.enableGui, exceptions, null, startButtonExceptions);
		refreshVisibilityState(); // Call this AFTER changing enable states!
	}

	/**** START BUTTON ****/

	@Override
	protected boolean isStartButtonMeasuring() {
		// The measuring state is read from the button's label, so it depends on the texts set in
		// setStartButtonReady and setStartButtonBusy.
		if (Lang.get(Lang.Str.SETUP_BUTTON_STOP).equals(getStartButton().getText()))
			return true;
		return false;
	}

	@Override
	protected boolean isStartButtonReady() {
		if (Lang.get(Lang.Str.SETUP_BUTTON_MEASURE).equals(getStartButton().getText()))
			return true;
		return false;
	}

	@Override
	protected void setStartButtonReady() {
		// While toggleFlag is set, the button keeps its current look and the ready flag is not
		// changed.
		if (toggleFlag)
			return;
		startButtonReady = true;
		getStartButton().setBackground(Const.ENABLE_COLOR);
		getStartButton().setText(Lang.get(Lang.Str.SETUP_BUTTON_MEASURE));
	}

	@Override
	protected void setStartButtonBusy() {
		if (toggleFlag)
			return;
		startButtonReady = false;
		// Both branches show the Stop label. Only the background colour tells a triggered
		// measurement apart.
		if (TransientManager.triggered) {
			getStartButton().setBackground(Const.ENABLE_TRIGGER_COLOR);
			getStartButton().setText(Lang.get(Lang.Str.SETUP_BUTTON_STOP));
		} else {
			getStartButton().setBackground(Const.ENABLE_STOP_COLOR);
			getStartButton().setText(Lang.get(Lang.Str.SETUP_BUTTON_STOP));
		}
	}

	/***************************
	 * PANEL ENTRY
	 ***************************/

	public void enterPanel() {
		// Set mode to stable frequency mode
		ConfigManager.stableFrequency = true;
		// The stable-frequency flag is set before the refreshes, so the frequency, search-range
		// and config-button views are rebuilt in that mode. The ADEV plot is updated last.
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(Config.GuiUpdate.FREQ_SEARCH_RANGE);
		ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON);
		p.updateADEVPlot();
	}

	public PrintingChartPanel getPrintingChartPanel() {
		// The time chart panel, not the ADEV panel, is the one handed out for printing.
		return getTimeChartPanel();
	}

	/**** IO OPERATIONS ****/

	@Override
	public void userSavePlotToFile() {
		// Exports the unscaled StabilityManager.adevTStab on log-log scales, so the saved values
		// match the original ADEV rather than the 1E10-scaled display.
		List exportedSet = ExportManager.convertList(StabilityManager.adevTStab, new double[] { 0.0, 1.0, 0.0, 1.0 }, Lang.get(Lang.Str.PLOT_STATISTICS_ADEV_TITLE), Lang.get(Lang.Str.TSTAB_PLOT_ADEV_XLABEL), "ADEV", ISample.eUnit.s, ISample.eUnit.NO_UNIT, ISample.eScale.LOG, ISample.eScale.LOG, PlotDataset2.PlotMeasurementType.TIME_STABILITY);
		Dataset.DatasetList datasetList = new Dataset.DatasetList(exportedSet);
		datasetList.setStabDataset(StabilityManager.getStabilityDatasetList());
		ExportManager.userSaveDataset(getADEVChartPanel(), datasetList, true, Lang.get(Lang.Str.PLOT_STATISTICS_ADEV_TITLE), PlotDataset2.PlotMeasurementType.TIME_STABILITY);
	}
	
	public  String userLoadPlotFromFile() {
		// XML, APPH and CSV files are offered. Loading is done by ImportManager, and null is
		// returned whether or not a file was chosen.
		File file = FileManager.userOpenFile(FileManager.FileExtension.XML, FileManager.FileExtension.APPH, FileManager.FileExtension.CSV);
		if (file == null)
			return null;
		ImportManager.loadUserPlot(file);
		return null;
	}

	public void setDelImportButtonVisibility(boolean b) {
		// This uses the field directly, so the general config panel must already have been built,
		// which the constructor does.
		delImportButton.setVisible(b);
	}
	
	
}
