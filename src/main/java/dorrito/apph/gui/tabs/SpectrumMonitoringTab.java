/*
 * Builds the spectrum-monitoring tab: a fixed-width configuration column on the left and a
 * JFreeChart spectrum plot with two draggable markers on the right. Each control's listener writes
 * its value straight into static fields of SpecManager, and the span, window and averaging
 * controls also reset SpecManager's averaging. The constructor registers the tab with SpecManager,
 * and traces come back in through setSpectrumTrace or setHoldSpectrumTraces, which replace every
 * series in the shared dataset. The markers must exist before either panel is built, because the
 * marker checkboxes and the chart panel both read them.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.SpecManager;
import dorrito.apph.config.manager.SpecManager.AveragingMode;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.export.ExportManager;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.data.plot.Dataset;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APButton;
import dorrito.apph.gui.component.APSlider;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.meas.Measurement.WindowFunction;
import dorrito.apph.threadmanager.Helper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class SpectrumMonitoringTab extends Tab {
	private static final long serialVersionUID = 2698056911700301994L;
	private JPanel configPanel;
	private JPanel spectrumPlotPanel;
	private JFreeChart spectrumChart;
	private XYSeriesCollection spectrumDataset;

	private JTextField centerFreqTextField;

	private JComboBox<String> freqSpanComboBox;
	private DefaultComboBoxModel<String> spanModel;
	private JCheckBox autoFreqCheckBox;
	private JLabel rbwLabel;
	
	private JComboBox<WindowFunction> windowComboBox;
	private JComboBox<AveragingMode> averagingComboBox;
	private JLabel averageNLabel;
	private JSpinner averageNSpinner;
	
	private APSlider vbwSlider;
	
	private JCheckBox marker1CheckBox;
	private JCheckBox marker2CheckBox;

	private Marker3 marker1;
	private Marker3 marker2;
	private MarkerChartPanel spectrumChartPanel;

	private JLabel markerTagLabel;
	private APButton marker1PeakButton;
	private APButton marker2PeakButton;
	
	//constructor
	public SpectrumMonitoringTab(Gui _p, File importFile) {
		super(_p, importFile, MeasurementType.SPECTRUM_MONITORING_MEASUREMENT);
		adaptGUI();
		// Registration is the last step, so SpecManager only gets a tab whose controls and chart
		// already exist.
		SpecManager.setSpectrumMonitoringTab(this);
	}
		
	//prepare all components
	private void adaptGUI(){
		// Must run first: getMarker1CheckBox reads marker1.getColor() and getSpectrumPlotPanel
		// hands both markers to the chart panel, so null markers here would throw during layout.
		createMarkers();
		// Clears whatever the base Tab added before this tab lays out its own two panels.
		removeAll();
		
		setLayout(new MigLayout("insets 5", "", ""));
		// The configuration column is pinned to 360 pixels and spans every row, so only the plot
		// panel grows with the window.
		add(getConfigPanel(), "w 360!, spany, growy, pushy");
		add(getSpectrumPlotPanel(), "grow, push");
		
		// An extra listener on the inherited start button, so each new run starts with
		// SpecManager's averaging history cleared.
		getStartButton().addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				SpecManager.resetAveraging();
			}
		});
		
	}

	private void createMarkers() {
		Color colMark1 = new Color(0.8f, 0.2f, 0.8f, 1.0f);
		Color colMark2 = new Color(0f, 0f, 1.0f, 1.0f);
		BasicStroke vStroke = new BasicStroke(1f);
		// Markers start at x = 0.01 and 0.02, snap to the curve, and stay hidden until their
		// checkbox is ticked.
		marker1 = new Marker3(0.01, 0, colMark1, Marker3.Orientation.VERTICAL, null, 0, vStroke).setSnapValueToCurve(true);
		marker1.setDrawLines(true).setDrawValue(true).setShowMarker(false);
		marker2 = new Marker3(0.02, 0, colMark2, Marker3.Orientation.VERTICAL, null, 0, vStroke).setSnapValueToCurve(true);
		marker2.setDrawLines(true).setDrawValue(true).setShowMarker(false);	
	}

	private final static Font TINY_FONT = new Font("null", Font.PLAIN, 11);
	
	//the configuration panel for the spectrum measurement
	private JPanel getConfigPanel(){
		// Built once and cached; rows follow a label, field, unit, extra column grid, and "wrap"
		// ends each row.
		if (configPanel==null){
			configPanel = new JPanel(new MigLayout("insets 10, hidemode 1", "", ""));
			configPanel.setBorder(BorderFactory.createTitledBorder(null, "Configuration", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			
			//center frequency
			configPanel.add(new JLabel("Center Frequency"),"");
			configPanel.add(getCenterFreqTextField(), "pushx, growx");
			configPanel.add(new JLabel("MHz"),"");
			configPanel.add(getAutoFreqCheckBox(), "wrap");
			//frequency span
			configPanel.add(new JLabel("Frequency Span"),"");
			configPanel.add(getFreqSpanComboBox(), "spanx, pushx, growx, wrap");
			//RBW
			configPanel.add(new JLabel("RBW"), "");
			configPanel.add(getRBWLabel(), "spanx, pushx, growx, wrap");
			//VBW
			configPanel.add(new JLabel("VBW"), "");
			// The slider spans two columns so that the "x RBW" unit label lands in the third,
			// where "MHz" sits in the center frequency row.
			configPanel.add(getVBWSlider(), "spanx 2, pushx, growx");
			configPanel.add(new JLabel("x RBW"), "wrap");
			//window function
			configPanel.add(new JLabel("Window Function"), "");
			configPanel.add(getWindowComboBox(), "spanx, pushx, growx, wrap");
			//averaging
			configPanel.add(new JLabel("Averaging"), "");
			configPanel.add(getAveragingComboBox(), "spanx, pushx, growx, wrap");
			configPanel.add(getAverageNLabel(), "");
			configPanel.add(getAverageNSpinner(), "spanx, pushx, growx, wrap");
			configPanel.add(new JSeparator(JSeparator.HORIZONTAL), "spanx, pushx, growx, wrap");
			//markers
			configPanel.add(getMarkerTagLabel(), "spanx, wrap");
			configPanel.add(getMarker1CheckBox(), "");
			configPanel.add(getMarker1PeakButton(), "wrap");
			configPanel.add(getMarker2CheckBox(), "");
			configPanel.add(getMarker2PeakButton(), "wrap");
			//add separator
			configPanel.add(new JSeparator(JSeparator.HORIZONTAL), "spanx, pushx, growx, wrap");
			//add start button
			configPanel.add(getStartButton(), "spanx, pushx,  w 270!, h 40!, right, wrap");
			// The empty label pushes and grows to take up the leftover height, which keeps all
			// rows packed at the top.
			JLabel vSpacerJLabel = new JLabel();
			configPanel.add(vSpacerJLabel, "push, grow, wrap");
		}
		return configPanel;
	}

	private APButton getMarker1PeakButton() {
		if (marker1PeakButton==null)
		{
			marker1PeakButton = new APButton("Peak");
			marker1PeakButton.addActionListener(new ActionListener(){
				@Override public void actionPerformed(ActionEvent e) {
					// spectrumChartPanel is created later, in getSpectrumPlotPanel, but it is only
					// read when the button is clicked, after the constructor has finished.
					spectrumChartPanel.detectPeak(marker1);
				}
			});	
		}
		return marker1PeakButton;
	}
	
	private APButton getMarker2PeakButton() {
		if (marker2PeakButton==null)
		{
			marker2PeakButton = new APButton("Peak");
			marker2PeakButton.addActionListener(new ActionListener(){
				@Override public void actionPerformed(ActionEvent e) {
					spectrumChartPanel.detectPeak(marker2);
				}
			});	
		}
		return marker2PeakButton;
	}

	private JLabel getMarkerTagLabel() {
		if (markerTagLabel==null)
		{
			markerTagLabel = new JLabel("Marker");
			markerTagLabel.setFont(TINY_FONT);
		}
		
		return markerTagLabel;
	}

	private JCheckBox getMarker1CheckBox() {
		if (marker1CheckBox==null)
		{
			marker1CheckBox = new JCheckBox("Marker 1");
			marker1CheckBox.setForeground(marker1.getColor());
			// A ChangeListener fires on rollover and press as well as on selection, so marker
			// visibility is simply set again from isSelected each time, followed by a repaint.
			marker1CheckBox.addChangeListener(new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent e) {
					marker1.setShowMarker(marker1CheckBox.isSelected());
					refreshPanels();
				}
			});
		}
		
		return marker1CheckBox;
	}
	
	private JCheckBox getMarker2CheckBox() {
		if (marker2CheckBox==null)
		{
			marker2CheckBox = new JCheckBox("Marker 2");
			marker2CheckBox.setForeground(marker2.getColor());
			marker2CheckBox.addChangeListener(new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent e) {
					marker2.setShowMarker(marker2CheckBox.isSelected());
					refreshPanels();
				}
			});
		}
		
		return marker2CheckBox;
	}
	
	//force update panels
	private void refreshPanels(){
		// The marker checkboxes are built in getConfigPanel before the plot panel exists, so a
		// change event can arrive while the chart panel is still null.
		if(spectrumChartPanel != null)
			spectrumChartPanel.repaint();
	}

	/**
	 * The slider values are VBW factors relative to RBW, not frequencies.
	 */
	private APSlider getVBWSlider() {
		if (vbwSlider == null){
			ChangeListener changeListener = new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent e) {
					// VBW is factor times the RBW SpecManager holds at that moment; it is
					// recomputed only when the slider moves, so a later RBW change does not alter
					// vbw by itself.
					SpecManager.vbw = vbwSlider.getValueDouble()*SpecManager.rbw;
				}
			};
			vbwSlider = new APSlider();
			vbwSlider.clearPoints();
			// Each decade v from 1 downward adds v and, below 1, also 3v; for example v = 0.1 adds
			// 0.3 and 0.1, which builds a 1, 0.3, 0.1, 0.03 … ladder.
			for (double v = 1; v >= 1e-3; v/=10){
				if (v<1) vbwSlider.addNewPoint(3*v, getFactorString(3*v));
				vbwSlider.addNewPoint(v, getFactorString(v));
			}
			// Points are inserted out of order (0.3 before 0.1 and so on), so they are sorted
			// before a value is selected.
			vbwSlider.sortPoints();
			vbwSlider.setValueDouble(1);
			vbwSlider.setMajorTickSpacing(5);
			vbwSlider.setMinorTickSpacing(1);
			vbwSlider.addChangeListener(changeListener);
			vbwSlider.setValueDouble(1);
		}
		return vbwSlider;
	}
	
	private static String getFactorString(double val) {
		// One integer digit in scientific form, so 0.3 becomes "3E-1", 1 becomes "1E0" and 0.001
		// becomes "1E-3".
		DecimalFormat nf = new DecimalFormat("0.#E0"); 
		return nf.format(val);
	}

	private JLabel getAverageNLabel() {
		if (averageNLabel == null){
			averageNLabel = new JLabel();
		}
		return averageNLabel;
	}

	private JSpinner getAverageNSpinner() {
		if (averageNSpinner == null)
		{
			averageNSpinner = new JSpinner();
			// Defaults to 10 averages, limited to the range 1 to 100 in steps of 1; the listener
			// sits on the model, so typed and arrow changes both reach SpecManager.averagingN.
			SpinnerNumberModel model = new SpinnerNumberModel(10, 1, 100, 1); 
			averageNSpinner.setModel(model);
			model.addChangeListener(new ChangeListener(){
				@Override public void stateChanged(ChangeEvent e) {
					SpecManager.averagingN = model.getNumber().intValue();
				}
			});
		}
		return averageNSpinner;
	}

	private JComboBox<AveragingMode> getAveragingComboBox() {
		if (averagingComboBox==null)
		{
			averagingComboBox = new JComboBox<AveragingMode>(AveragingMode.values());
			averagingComboBox.addActionListener(new ActionListener(){
				@Override public void actionPerformed(ActionEvent e) {
					//Get config values before reset
					SpecManager.averaging = (AveragingMode)averagingComboBox.getSelectedItem();
					// Switching mode discards the previous accumulation, because a running average
					// or hold from another mode would not be valid.
					SpecManager.resetAveraging();
					
					// The count N applies only to averaging and hold; the other modes hide the
					// spinner.
					boolean enableAverageN = (SpecManager.averaging == AveragingMode.AVERAGING) ||
											 (SpecManager.averaging == AveragingMode.HOLD);
					
					getAverageNLabel().setVisible(enableAverageN);
					getAverageNSpinner().setVisible(enableAverageN);
				}
			});
			// The mode is written to SpecManager before selection, so SpecManager holds
			// NO_AVERAGING even if selecting the item changes nothing.
			SpecManager.averaging = AveragingMode.NO_AVERAGING;
			averagingComboBox.setSelectedItem(SpecManager.averaging);
			// Hidden explicitly so the starting state matches NO_AVERAGING no matter what the
			// listener did during setup.
			getAverageNLabel().setVisible(false);
			getAverageNSpinner().setVisible(false);
		}
		return averagingComboBox;
	}

	private JComboBox<WindowFunction> getWindowComboBox() {
		if (windowComboBox == null)
		{
			windowComboBox = new JComboBox<WindowFunction>(WindowFunction.values());
			windowComboBox.addActionListener(new ActionListener(){
				@Override public void actionPerformed(ActionEvent e) {
					// Changing the window alters the spectrum shape, so the averaged history is
					// reset along with it.
					SpecManager.windowFunction = (WindowFunction)windowComboBox.getSelectedItem();
					SpecManager.resetAveraging();
				}
			});
			// Blackman-Harris is stored in SpecManager before the combo shows it, so both agree
			// from the start.
			SpecManager.windowFunction = WindowFunction.BLACKMAN_HARRIS;
			windowComboBox.setSelectedItem(SpecManager.windowFunction);
		}
		return windowComboBox;
	}

	private JCheckBox getAutoFreqCheckBox() {
		if (autoFreqCheckBox == null)
		{
			autoFreqCheckBox = new JCheckBox("auto");
			autoFreqCheckBox.addActionListener(new ActionListener(){
				@Override public void actionPerformed(ActionEvent e) {
					// An ActionListener runs only on user clicks, not on setSelected, which is why
					// the start value is also written to SpecManager directly below.
					SpecManager.frequencySearch = autoFreqCheckBox.isSelected();
				}
			});
			SpecManager.frequencySearch = true;
			autoFreqCheckBox.setSelected(true);
		}
		return autoFreqCheckBox;
	}

	/**
	 * Picks the largest unit at or below the value and rounds to whole units: 50 gives "50 Hz",
	 * 5e3 gives "5 kHz", 500e3 gives "500 kHz", 50e6 gives "50 MHz".
	 */
	private static String getFrequencySpanString(double f){
		if (f >= 1e6){
			return String.format("%.0f MHz", f/1e6);
		}
		if (f >= 1e3){
			return String.format("%.0f kHz", f/1e3);
		}
		return String.format("%.0f Hz", f);
	}

	private JComboBox<String> getFreqSpanComboBox() {
		if (freqSpanComboBox==null)
		{
			// Span choices in hertz, one per decade and all starting with 5, from 50 Hz to 50 MHz.
			double[] span = new double[]{50.0, 500.0, 5e3, 50e3, 500e3, 5e6, 50e6};
			spanModel = new DefaultComboBoxModel<String>();
			freqSpanComboBox = new JComboBox<String>();
			freqSpanComboBox.setModel(spanModel);
			// Maps each label back to its span in hertz; every span formats to a different label,
			// so no key is overwritten.
			final Map<String, Double> spanMap = new HashMap<String, Double>();
			spanModel.removeAllElements();
			for (double f : span){
				String entry = String.format("%s", getFrequencySpanString(f));
				spanMap.put(entry, f);
				spanModel.addElement(entry);
			}
			freqSpanComboBox.addActionListener(new ActionListener(){
				@Override public void actionPerformed(ActionEvent e) {
					Double s = spanMap.get(freqSpanComboBox.getSelectedItem());
					// 50 MHz is used when the selected text has no entry in the map, for example
					// when nothing is selected.
					double selectedSpan = (s==null) ? 50e6 : s;
					SpecManager.frequencySpan = selectedSpan;
				}
			});
			// The listener is already attached, so choosing the last entry also pushes 50 MHz into
			// SpecManager.frequencySpan.
			freqSpanComboBox.setSelectedIndex(span.length-1);
		}
		return freqSpanComboBox;
	}

	private JTextField getCenterFreqTextField() {
		if (centerFreqTextField==null)
		{
			// The field shows MHz with six decimals, while SpecManager.centerFrequency is held in
			// hertz.
			centerFreqTextField = new JTextField(String.format("%.6f",SpecManager.centerFrequency/1e6));
			centerFreqTextField.addActionListener(new ActionListener(){
				@Override public void actionPerformed(ActionEvent e) {
					// Runs on Enter; the typed MHz value is converted to hertz, with the current
					// value in MHz passed as str2Double's second argument.
					SpecManager.centerFrequency = 1e6*Helper.str2Double(centerFreqTextField.getText(), SpecManager.centerFrequency/1e6);
					// Capped at the connected device's maximum DUT frequency, and the field is
					// rewritten with the stored value, so typing 7000 on a device limited to 6e9
					// Hz shows 6000.000000.
					SpecManager.centerFrequency = Math.min(SpecManager.centerFrequency, ConnectionManager.getCurrentDevice().getMaxDutFrequency());
					centerFreqTextField.setText(String.format("%.6f",SpecManager.centerFrequency/1e6));
				}
			});
			centerFreqTextField.setHorizontalAlignment(JTextField.RIGHT);
		}
		return centerFreqTextField;
	}

	//spectrum plot setup
	private JPanel getSpectrumPlotPanel(){
		if (spectrumPlotPanel==null){
			spectrumPlotPanel = new JPanel(new MigLayout("", "", ""));
			spectrumPlotPanel.setBorder(BorderFactory.createTitledBorder(null, "Spectrum Plot", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

			// Resetting the zoom pins the power axis to -160 to 20 dBm, the same range set in
			// getSpectrumChart, and autoscales only the frequency axis.
			spectrumChartPanel = new MarkerChartPanel(getSpectrumChart()) {
				private static final long serialVersionUID = 4228414685314209473L;
				@Override
				public void restoreAutoBounds() {
					NumberAxis axis = (NumberAxis)getSpectrumChart().getXYPlot().getRangeAxis();
					axis.setAutoRange(false);
					axis.setRange(new Range(-160, 20));
					getSpectrumChart().getXYPlot().getDomainAxis().setAutoRange(true);
				}

				// The chart's own save action exports the plotted data through userSavePlotToFile
				// instead of the library's default save.
				@Override public void doSaveAs() throws IOException {
					userSavePlotToFile();
				}
			};
			spectrumChartPanel.setMaximumDrawHeight(10000);
			spectrumChartPanel.setMaximumDrawWidth(10000);
			spectrumChartPanel.setMinimumDrawWidth(10);
			spectrumChartPanel.setMinimumDrawHeight(10);
			List<Marker3> list = Arrays.asList(marker1, marker2);
			// Both markers read their values in Hz on the x axis and dBm/Hz on the y axis.
			spectrumChartPanel.setMarkers3(list, eUnit.Hz, eUnit.dBm_p_Hz);
			spectrumChartPanel.setMarkerDraggable(true);
			spectrumChartPanel.setMouseWheelEnabled(true);
			spectrumPlotPanel.add(spectrumChartPanel, "push, grow");
		}
		return spectrumPlotPanel;
	}
	
	private JFreeChart getSpectrumChart()  {
		if (spectrumChart == null){
			// A placeholder series so the chart starts with one series; the first trace update
			// removes it.
			XYSeries series = new XYSeries("pushing chart");
			getSpectrumDataset().addSeries(series);
			spectrumChart = ChartFactory.createXYLineChart(null, "Frequency [Hz]", "Power Level  [dBm]", getSpectrumDataset(), PlotOrientation.VERTICAL, false, false, false);
			ConfigManager.colorizeChart(spectrumChart);
			
			//range
			NumberAxis axis = (NumberAxis)spectrumChart.getXYPlot().getRangeAxis();
			axis.setAutoRange(false);
			axis.setRange(new Range(-160, 20));
			
			
			//colorize
			spectrumChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));
			spectrumChart.getXYPlot().setBackgroundPaint(ConfigManager.getConfig().getMainPlotConfiguration().chart.bgClr);
			spectrumChart.getXYPlot().setDomainGridlinePaint(ConfigManager.getConfig().getMainPlotConfiguration().chart.gridClr);
			spectrumChart.getXYPlot().setRangeGridlinePaint(ConfigManager.getConfig().getMainPlotConfiguration().chart.gridClr);
		}
		return spectrumChart;
	}
	
	private XYSeriesCollection getSpectrumDataset(){
		if (spectrumDataset == null){
			spectrumDataset = new XYSeriesCollection();
		}
		return spectrumDataset;
	}

	/**
	 * Reference measurements play no part in spectrum monitoring.
	 */
	@Override public void setRefMeasurement(RefMeas refMeas) {
		//do nothing
	}
	
	/**
	 * Each trace is a [2][n] array, with frequencies in row 0 and levels in row 1; RBW is taken
	 * from dataA before its null check, and getRBW returns 0 for null.
	 */
	public void setSpectrumTrace(double[][] dataA, double[][] dataB) {
		double rbw = getRBW(dataA);
		SpecManager.setRBWValue(rbw);
		// Every earlier series, the placeholder included, is dropped, so the chart shows only this
		// update.
		getSpectrumDataset().removeAllSeries();
		XYSeries seriesA = new XYSeries("spectrumDataA");
		XYSeries seriesB = new XYSeries("spectrumDataB");
		if (dataA != null){
			int n = dataA[0].length;
			for (int i = 0; i < n; i++){
				// Points are added with notification off, and a single fireSeriesChanged follows,
				// instead of one change event per point.
				seriesA.add(dataA[0][i], dataA[1][i], false);
			}
			seriesA.fireSeriesChanged();
			getSpectrumDataset().addSeries(seriesA);
		}
		if (dataB != null){
			int n = dataB[0].length;
			for (int i = 0; i < n; i++){
				seriesB.add(dataB[0][i], dataB[1][i], false);
			}
			seriesB.fireSeriesChanged();
			getSpectrumDataset().addSeries(seriesB);
		}
	}
	
	/**
	 * Each entry of the hold array becomes its own series; RBW comes from the first entry only.
	 */
	public void setHoldSpectrumTraces(double[][][] tempSpectrumHold) {
		double rbw = getRBW(tempSpectrumHold[0]);
		SpecManager.setRBWValue(rbw);
		getSpectrumDataset().removeAllSeries();
		int seriesIndex = 0;
		for (double [][] data : tempSpectrumHold){
			// The index advances even for null entries, so each series name matches its position
			// in the array.
			XYSeries series = new XYSeries("spectrumDataA"+(seriesIndex++));
			if (data != null){
				int n = data[0].length;
				for (int j = 0; j < n; j++){
					series.add(data[0][j], data[1][j], false);
				}
				series.fireSeriesChanged();
				getSpectrumDataset().addSeries(series);
			}
		}
	}
	
	public void setRBWValue(double rbw){
		// Shows the RBW as text in the configuration column.
		getRBWLabel().setText(getFrequencyString(rbw));
	}

	private JLabel getRBWLabel() {
		if (rbwLabel==null)
		{
			rbwLabel = new JLabel("-");
		}
		return rbwLabel;
	}

	/**
	 * One decimal in the first decade of each unit and none above it: 500 gives "500Hz", 2500
	 * gives "2.5kHz", 25000 gives "25kHz", 2.5e6 gives "2.5MHz" and 3e9 gives "3.0GHz".
	 */
	private String getFrequencyString(double rbw){
		if (rbw < 1e3){
			return String.format("%.0fHz", rbw/1.0);
		}
		if (rbw < 1e4){
			return String.format("%.1fkHz", rbw/1e3);
		}
		if (rbw < 1e6){
			return String.format("%.0fkHz", rbw/1e3);
		}
		if (rbw < 1e7){
			return String.format("%.1fMHz", rbw/1e6);
		}
		if (rbw < 1e9){
			return String.format("%.0fMHz", rbw/1e6);
		}
		if (rbw < 1e10){
			return String.format("%.1fGHz", rbw/1e9);
		}
		return String.format("%.0fGHz", rbw/1e9);
	}

	/**
	 * RBW is the spacing of the first two frequency bins, so {1000, 1500, …} yields 500 Hz; it is
	 * 0 when the data isn't two rows or has fewer than two points.
	 */
	private double getRBW(double[][] data) {
		if (data == null || data.length != 2){
			return 0.0;
		}
		if (data[0] == null || data[0].length < 2){
			return 0.0;
		}
		return data[0][1]-data[0][0];
	}
	
	public void updateCenterFrequencyFromManager() {
		// setText does not fire the field's ActionListener, so the value from SpecManager is shown
		// as is, without the device-maximum cap.
		getCenterFreqTextField().setText(String.format("%.6f",SpecManager.centerFrequency/1e6));
	}

	/**
	 * Returns the chart panel created in getSpectrumPlotPanel, which the constructor has already
	 * built.
	 */
	public PrintingChartPanel getPrintingChartPanel() {
		return spectrumChartPanel;
	}

	@Override public void userSavePlotToFile() {
		String[] name = new String[]{"Spectrum Analysis"};
		// Exports every series currently in the dataset under one name, with frequency in Hz and
		// power in dBm/Hz on linear scales.
		List<PlotDataset2> dataList = ExportManager.convertList(getSpectrumDataset(), name, "Frequency", "Power Level", eUnit.Hz, eUnit.dBm_p_Hz, eScale.LIN, eScale.LIN, PlotMeasurementType.SPECTRUM_MONITORING);
		ExportManager.userSaveDataset(this.spectrumChartPanel, new Dataset.DatasetList(dataList), true, "Spectrum Analysis", PlotMeasurementType.SPECTRUM_MONITORING);
	}

	@Override public void userSavePlotToImage() {
		ExportManager.userSavePlotAsImage(this.spectrumChartPanel);
	}

	public void enterPanel() {
		// Sets ConfigManager.stableFrequency to true each time the tab is entered.
		ConfigManager.stableFrequency = true;
	}

}
