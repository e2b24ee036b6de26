/*
 * A Swing tab that turns user input into settings on static SpecManager fields: center frequency,
 * span, averaging mode and count, window function and automatic frequency search. It also plots
 * spectrum traces that other code passes to setSpectrumTrace or setHoldSpectrumTraces in a
 * JFreeChart line chart. The chart's x values are offsets from SpecManager.centerFrequency, and a
 * custom axis format writes them back as labelled offsets. Components are created lazily by their
 * getters. The constructor builds the whole layout, which also creates the chart panel. enterPanel
 * rebuilds the span choices for the connected device each time the tab is entered.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.SpecManager;
import dorrito.apph.config.manager.SpecManager.AveragingMode;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.export.ExportManager;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.chartpanel.APChartPanel2;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.meas.Measurement.WindowFunction;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class SpecMonitoringNEW extends Tab {
	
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
	private JCheckBox marker1CheckBox;
	private JCheckBox marker2CheckBox;
	private Marker marker1;
	private Marker marker2;
	private APChartPanel2 spectrumChartPanel;
	private JLabel markerTagLabel;
	private JButton marker1PeakButton;
	private JButton marker2PeakButton;
	/**
	 * Used only for the marker section heading.
	 */
	private static final Font TINY_FONT = new Font("null", Font.PLAIN, 11);
	APChartPanel2 pannn;

	public SpecMonitoringNEW(Gui gui, File file) {
		super(gui, file);
		// Everything, including the chart panel, is built here, so the tab is fully usable right
		// after construction.
		adaptGUI();
	}
	
	private void adaptGUI() {
		// Must come first: building the config panel reaches getSpectrumChartPanel through the
		// span combo box, and that getter hands marker1 and marker2 to the chart panel, so they
		// have to exist by then.
		createMarkers();
		
		// Clears anything the Tab base constructor may have added before this tab's own two-column
		// layout goes in.
		removeAll();
		setLayout(new MigLayout("insets 5", "", ""));
		// Fixed 360 px wide config column on the left, spanning all rows; the plot takes the
		// remaining space.
		add(getConfigPanel(), "w 360!, spany, growy, pushy");
		add(getSpectrumPlotPanel(), "grow, push");
		
		// On each start press, averaging state and the frequency shift are reset, so a new run
		// does not carry over old averaged data or an old offset.
		getStartButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SpecManager.resetAveraging();
				SpecManager.frequencyShift = 0.0;
			}
		});
	}
	
	private void createMarkers() {
		// Both markers start with identical settings; only the check boxes and chart panel tell
		// them apart.
		marker1 = new Marker(0.01, 0.0, eUnit.dBm, true);
		marker2 = new Marker(0.01, 0.0, eUnit.dBm, true);
	}

	private JPanel getConfigPanel() {
		if (configPanel == null) {
			// With hidemode 1, the hidden N label and spinner take no space, so the rows below
			// close up while averaging is off.
			configPanel = new JPanel(new MigLayout("insets 10, hidemode 1", "", ""));
			configPanel.setBorder(BorderFactory.createTitledBorder(null, 
					Lang.get(Str.SPEC_BORDER_CONFIG), TitledBorder.LEFT, TitledBorder.TOP,
					new Font("null", Font.BOLD, 12), Color.BLUE));
			
			// Center frequency
			configPanel.add(new JLabel(Lang.get(Str.SPEC_LABEL_FREQUENCY)), "");
			configPanel.add(getCenterFreqTextField(), "pushx, growx");
			configPanel.add(new JLabel(Lang.get(Str.UNIT_MHZ)), "");
			configPanel.add(getAutoFreqCheckBox(), "wrap");
			
			// Span
			configPanel.add(new JLabel(Lang.get(Str.SPEC_LABEL_SPAN)), "");
			// Creating the span combo box already fills it, picks the widest span and sets
			// SpecManager.frequencySpan.
			configPanel.add(getFreqSpanComboBox(), "spanx, pushx, growx, wrap");
			
			// RBW
			configPanel.add(new JLabel(Lang.get(Str.SPEC_LABEL_RBW)), "");
			configPanel.add(getRBWLabel(), "spanx, pushx, growx, wrap");
			
			// Averaging
			configPanel.add(new JLabel(Lang.get(Str.SPEC_LABEL_AVERAGING)), "");
			configPanel.add(getAveragingComboBox(), "spanx, pushx, growx, wrap");
			configPanel.add(getAverageNLabel(), "");
			// Shown only for AVERAGING or HOLD; see getAveragingComboBox.
			configPanel.add(getAverageNSpinner(), "spanx, pushx, growx, wrap");
			
			configPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, pushx, growx, wrap");
			
			// Marker
			configPanel.add(getMarkerTagLabel(), "spanx, wrap");
			configPanel.add(getMarker1CheckBox(), "");
			configPanel.add(getMarker1PeakButton(), "wrap");
			configPanel.add(getMarker2CheckBox(), "");
			configPanel.add(getMarker2PeakButton(), "wrap");
			
			configPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, pushx, growx, wrap");
			
			// Start button
			configPanel.add(getStartButton(), "spanx, pushx,  w 270!, h 40!, right, wrap");
			// Fill
			configPanel.add(new JLabel(), "push, grow, wrap");
		}
			
		return configPanel;
	}

	private JButton getMarker1PeakButton() {
		if (marker1PeakButton == null) {
			marker1PeakButton = new GradientButton(Lang.get(Str.SPEC_MARKER_PEAK));
			marker1PeakButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
				}
			});
		}
		return marker1PeakButton;
	}

	private JButton getMarker2PeakButton() {
		if (marker2PeakButton == null) {
			marker2PeakButton = new GradientButton(Lang.get(Str.SPEC_MARKER_PEAK));
			marker2PeakButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
				}
			});
		}
		return marker2PeakButton;
	}
	
	private JLabel getMarkerTagLabel() {
		if (markerTagLabel == null) {
			markerTagLabel = new JLabel(Lang.get(Str.SPEC_MARKER_TITLE));
			markerTagLabel.setFont(TINY_FONT);
		}
		return markerTagLabel;
	}
	
	private JCheckBox getMarker1CheckBox() {
		if (marker1CheckBox == null) {
			marker1CheckBox = new JCheckBox(Lang.get(Str.SPEC_MARKER_TITLE) + " 1");
			marker1CheckBox.setFocusable(false);
			// A ChangeListener also fires on rollover and press, not only on selection changes;
			// setDraw always gets the current selection, so the extra calls just repeat the same
			// state and a repaint.
			marker1CheckBox.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					marker1.setDraw(marker1CheckBox.isSelected());
					refreshPanels();
				}
			});
		}
		return marker1CheckBox;
	}
	
	private JCheckBox getMarker2CheckBox() {
		if (marker2CheckBox == null) {
			marker2CheckBox = new JCheckBox(Lang.get(Str.SPEC_MARKER_TITLE) + " 2");
			marker2CheckBox.setFocusable(false);
			marker2CheckBox.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					marker2.setDraw(marker2CheckBox.isSelected());
					refreshPanels();
				}
			});
		}
		return marker2CheckBox;
	}
	
	private void refreshPanels() {
		// Only a repaint is needed, because the chart panel already holds both Marker objects and
		// reads their draw flag when painting.
		this.getSpectrumChartPanel().repaint();
	}
	
	private JLabel getAverageNLabel() {
		if (averageNLabel == null) {
			averageNLabel = new JLabel("   N");
		}
		return averageNLabel;
	}

	private JSpinner getAverageNSpinner() {
		if (averageNSpinner == null) {
			averageNSpinner = new JSpinner();
			// Default 10 averages, allowed from 1 to 100 in steps of 1.
			final SpinnerNumberModel  model = new SpinnerNumberModel(10, 1, 100, 1);
			averageNSpinner.setModel(model);
			model.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Only changes reach SpecManager.averagingN; setHoldSpectrumTraces also reads
					// this count to colour its series.
					SpecManager.averagingN = model.getNumber().intValue();
				}
			});
		}
		return averageNSpinner;
	}
	
	private JComboBox<AveragingMode> getAveragingComboBox() {
		if (averagingComboBox == null) {
			averagingComboBox = new JComboBox<AveragingMode>(AveragingMode.values());
			// The listener is added before the default selection is made, so selecting the default
			// below may already run it once.
			averagingComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SpecManager.averaging = (AveragingMode) averagingComboBox.getSelectedItem();
					// Any mode change discards averaged data gathered under the previous mode.
					SpecManager.resetAveraging();
					boolean showAverageN =	SpecManager.averaging == AveragingMode.AVERAGING 
											|| SpecManager.averaging == AveragingMode.HOLD;
					getAverageNLabel().setVisible(showAverageN);
					getAverageNSpinner().setVisible(showAverageN);
				}
			});
			// The manager is set before the combo box, so both agree from the start even if the
			// listener does not fire.
			SpecManager.averaging = AveragingMode.NO_AVERAGING;
			averagingComboBox.setSelectedItem(SpecManager.averaging);
			// The default mode is NO_AVERAGING, so the N controls start hidden.
			getAverageNLabel().setVisible(false);
			getAverageNSpinner().setVisible(false);
		}
		return averagingComboBox;
	}

	private JComboBox<WindowFunction> getWindowComboBox() {
		if (windowComboBox == null) {
			windowComboBox = new JComboBox<WindowFunction>(WindowFunction.values());
			windowComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SpecManager.windowFunction = (WindowFunction) windowComboBox.getSelectedItem();
					// A new window function changes the spectrum shape, so averaged data from the
					// old window is discarded.
					SpecManager.resetAveraging();
				}
			});
			// Creating the combo box also overwrites SpecManager.windowFunction with this default.
			SpecManager.windowFunction = WindowFunction.BLACKMAN_HARRIS;
			windowComboBox.setSelectedItem(SpecManager.windowFunction);
		}
		return windowComboBox;
	}
	
	private JCheckBox getAutoFreqCheckBox() {
		if (autoFreqCheckBox == null) {
			autoFreqCheckBox = new JCheckBox(Lang.get(Str.SPEC_LABEL_AUTO));
			autoFreqCheckBox.setFocusable(false);
			autoFreqCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SpecManager.frequencySearch = autoFreqCheckBox.isSelected();
				}
			});
			// Creating the check box switches automatic frequency search on in SpecManager, so the
			// check box and the flag agree from the start.
			SpecManager.frequencySearch = true;
			autoFreqCheckBox.setSelected(SpecManager.frequencySearch);
		}
		return autoFreqCheckBox;
	}
	
	/**
	 * Picks the largest unit the span reaches and rounds to whole units: 5e3 gives "5" plus the
	 * kHz label, 100e6 gives "100" plus MHz, 800 gives "800" plus Hz.
	 */
	private static String getFrequencySpanString(double span) {
		if (span >= 1e6) {
			return String.format("%.0f %s", span/1e6, Lang.get(Str.UNIT_MHZ));
		}
		else if (span >= 1e3) {
			return String.format("%.0f %s", span/1e3, Lang.get(Str.UNIT_KHZ));
		}
		else {
			return String.format("%.0f %s", span, Lang.get(Str.UNIT_HZ));
		}
	}
	
	/** Returns the span options. */
	private double[] getFrequencySpanOptions() {
		// Devices that report FPGA 2A or higher get 100 MHz as the widest span; all others stop at
		// 50 MHz. The four smaller choices are the same for both.
		if (ConnectionManager.getDevice().hasFPGA2AorHigher()) {
			return new double[] {
				5e3,					// 5 kHz
				50e3,					// 50 kHz
				500e3,					// 500 kHz
				5e6,					// 5 MHz
				100e6					// 100 MHz
			};
		} else {
			return new double[] {
				5e3,					// 5 kHz
				50e3,					// 50 kHz
				500e3,					// 500 kHz
				5e6,					// 5 MHz
				50e6					// 50 MHz
			};
		}
	}

	/**
	 * Maps each combo box label back to its span in Hz. It is never cleared, but every label
	 * always maps to the same value, so repeated refreshes only overwrite entries.
	 */
	final Map<String, Double> spanMap = new HashMap<String, Double>();

	/** Updates the span from the frequency span combo box. */
	private void updateSpanFromComboBox() {
		// Looks up the chosen label; a null or unknown selection yields null.
		Double dSpan = spanMap.get(freqSpanComboBox.getSelectedItem());
		// If the lookup fails, the span falls back to 50 MHz instead of staying null.
		SpecManager.frequencySpan = (dSpan == null) ? 50e6 : dSpan;
		// Refresh plot
		getSpectrumChartPanel().restoreAutoBounds();
		
	}
	
	private JComboBox<String> getFreqSpanComboBox() {
		if (freqSpanComboBox == null) {
			freqSpanComboBox = new JComboBox<String>();
			spanModel = new DefaultComboBoxModel<String>();
			freqSpanComboBox.setModel(spanModel);
			// Runs before the listener below is attached, so on first creation only the explicit
			// update at the end of refreshFreqSpanOptions sets SpecManager.frequencySpan.
			refreshFreqSpanOptions();
			// Listener to update the span values on change
			freqSpanComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					 updateSpanFromComboBox();
				}
			});
		}
		return freqSpanComboBox;
	}	

	private void refreshFreqSpanOptions() {
		// Repopulate span options
		double[] freqSpanOptions = getFrequencySpanOptions();
		// When the listener is attached (later calls from enterPanel), clearing and refilling the
		// model can fire selection events; a null selection then takes the 50 MHz fallback until
		// the final update below.
		spanModel.removeAllElements();
		for (double span : freqSpanOptions) {
			String nameStr = String.format("%s", getFrequencySpanString(span));
			spanMap.put(nameStr, span);
			spanModel.addElement(nameStr);
		}
		// Set span default states to the widest span.
		freqSpanComboBox.setSelectedIndex(spanModel.getSize() - 1);
		// Restore the frequency span.
		updateSpanFromComboBox();
	}
	
	private JTextField getCenterFreqTextField() {
		if (centerFreqTextField == null) {
			// SpecManager stores Hz; the field shows MHz with six decimals, i.e. 1 Hz resolution.
			centerFreqTextField = new JTextField(String.format("%.6f", SpecManager.centerFrequency / 1e6));
			centerFreqTextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The entered MHz value is converted to Hz; the current center frequency in
					// MHz is passed to Helper.str2Double as its second argument. Entering 2.5
					// gives 2.5e6 Hz.
					SpecManager.centerFrequency = 1e6 *
							Helper.str2Double(centerFreqTextField.getText(), SpecManager.centerFrequency/1e6);
					// limit the range of frequencies
					SpecManager.centerFrequency = Math.min(
							SpecManager.centerFrequency, 
							ConnectionManager.getDevice().getMaxPNDutFrequency());
					// show the limited frequency
					centerFreqTextField.setText(String.format("%.6f", SpecManager.centerFrequency / 1e6));
				}
			});
			centerFreqTextField.setHorizontalAlignment(SwingConstants.RIGHT);
		}
		return centerFreqTextField;
	}

	private APChartPanel2 getSpectrumChartPanel() {
		// The chart settings file name is built by joining the OEM chart folder and a fixed name
		// with a backslash.
		if (spectrumChartPanel == null) {
			File settingsFile = 
					new File(OEMManager.getChartSettingsFolder() + "\\config_Chart_special_Spec.txt");
			
			// An anonymous subclass changes what "restore auto bounds" means for this chart and
			// sends "save as" to this tab's export.
			spectrumChartPanel = new APChartPanel2(settingsFile, getPlotPanel(), getSpectrumChart(), false) {
				private static final long serialVersionUID = 1L;
				
				@Override
				public void restoreAutoBounds() {
					NumberAxis range = (NumberAxis) getSpectrumChart().getXYPlot().getRangeAxis();
					range.setAutoRange(false);
					// Fixed level window from the span-dependent floor up to 20 dBm; only the
					// frequency axis is auto-ranged.
					range.setRange(new Range(getSpectrumMinLevel(), 20));
					getSpectrumChart().getXYPlot().getDomainAxis().setAutoRange(true);
				}

				@Override
				public void doSaveAs() throws IOException {
					userSavePlotToFile();
				}
			};
			
			spectrumChartPanel.setMaximumDrawHeight(10000);
			spectrumChartPanel.setMaximumDrawWidth(10000);
			spectrumChartPanel.setMinimumDrawWidth(10);
			spectrumChartPanel.setMinimumDrawHeight(10);
			
			List<Marker> markerList = Arrays.asList(marker1, marker2);
			// The markers are passed in a new modifiable list, with an empty array as the second
			// marker set.
			spectrumChartPanel.setMarkers(new ArrayList<Marker>(markerList), new Marker[] {});		
		}
		return spectrumChartPanel;
	}

	private JPanel getSpectrumPlotPanel() {
		if (spectrumPlotPanel == null) {
			spectrumPlotPanel = new JPanel(new MigLayout("", "", ""));
			spectrumPlotPanel.setBorder(BorderFactory.createTitledBorder(null, 
					Lang.get(Str.SPEC_BORDER_PLOT), TitledBorder.LEFT, TitledBorder.TOP,
					new Font("null", Font.BOLD, 12), Color.BLUE));
			spectrumPlotPanel.add(getSpectrumChartPanel(), "push, grow");
		}
		return spectrumPlotPanel;
	}
	
	protected double getSpectrumMinLevel() {
		// The floor drops by 10 dB per decade of narrower span. 100e6 gives -100; 50e6 gives about
		// -103.0; 5e3 gives -100 - 10*log10(20000), about -143.0.
		return -100 - 10 * Math.log10(100e6/SpecManager.frequencySpan);
	}

	private JFreeChart getSpectrumChart() {
		if (spectrumChart == null) {
			// A placeholder series so the chart has a series when it is created; setSpectrumTrace
			// replaces it.
			XYSeries spectrumSeries = new XYSeries("pushing chart");
			getSpectrumDataset().addSeries(spectrumSeries);
			spectrumChart = ChartFactory.createXYLineChart(
					null,
					String.format("%s [%s]", Lang.get(Str.SPEC_XLABEL), Lang.get(Str.UNIT_HZ)),
					String.format("%s [%s]", Lang.get(Str.SPEC_YLABEL), Lang.get(Str.UNIT_DBM)),
					getSpectrumDataset(),
					PlotOrientation.VERTICAL,
					false, // Legend
					false, // Tooltips
					false
			);
			// initial visible range for y axis
			NumberAxis range = (NumberAxis) spectrumChart.getXYPlot().getRangeAxis();
			range.setAutoRange(false);
			// Starting level window before any span-based bounds are applied.
			range.setRange(new Range(-100, 20));
			NumberAxis xAxis = (NumberAxis) spectrumChart.getXYPlot().getDomainAxis();
			// x axis labels are offsets from the center frequency; zero shows the center frequency itself
			NumberFormat nf = new NumberFormat() {
				private static final long serialVersionUID = -7118131076545139447L;
				
				// Returns minus the engineering exponent (a multiple of 3) of the larger bound
				// magnitude. For -2.5e6..2.5e6, log10(2.5e6) is about 6.4, /3 is about 2.13, floor
				// 2, times 3 gives 6, so the result is -6. A zero bound gives -Infinity and loses
				// to the other bound in the max.
				private int getSignificantBitsFromAxisRange(Range range) {
					double lowerBound = Math.abs(range.getLowerBound());
					double upperBound = Math.abs(range.getUpperBound());
					return (int) -Math.max(
							3.0 * Math.floor(Math.log10(lowerBound)/3.0), 
							3.0 * Math.floor(Math.log10(upperBound)/3.0)
					);
				}
				
				private String getString(double d) {
					// The zero tick stands for the center frequency, so it shows the absolute
					// frequency scaled by the center frequency's own exponent. For 10e6 the
					// exponent is 6, so "10" is followed by UnitConverter.getPrefix(6).
					if (d == 0.0) {					
						DecimalFormat df = new DecimalFormat("0.#########");
						int n = getSignificantBitsFromAxisRange(
								new Range(SpecManager.centerFrequency, SpecManager.centerFrequency));
						return String.format("%s%s", 
								df.format(SpecManager.centerFrequency * Math.pow(10.0, n)), 
								UnitConverter.getPrefix(-n));
					}
					// Positive offsets get an explicit "+"; the negative subpattern only supplies
					// the "-" prefix and keeps the positive pattern's digits.
					DecimalFormat df = new DecimalFormat("+0.##########;-#");
					// All non-zero ticks share one scale taken from the current visible x range,
					// so zooming can change the prefix. With a range of +-2.5e6, a tick at 1.25e6
					// becomes "+1.25" followed by getPrefix(6).
					int n = getSignificantBitsFromAxisRange(xAxis.getRange());
					
					return String.format(
							"%s%s", 
							df.format(d * Math.pow(10.0, n)), 
							UnitConverter.getPrefix(-n)
				);
				}
				
				@Override
				public StringBuffer format(
						long number, 
						StringBuffer toAppendTo, 
						FieldPosition pos) 
				{
					// A long tick value widens to double and goes through the same labelling.
					StringBuffer sb = toAppendTo.append(getString(number));
					return sb;
				}
				
				@Override
				public StringBuffer format(
						double number,
						StringBuffer toAppendTo, 
						FieldPosition pos) 
				{
			    	StringBuffer sb = toAppendTo.append(getString(number));
			    	return sb;
			       
				}

				@Override
				public Number parse(String source, ParsePosition parsePosition) {
					return null;
				}
	
			};
			((NumberAxis) spectrumChart.getXYPlot().getDomainAxis()).setNumberFormatOverride(nf);
			// Chart background matches the look-and-feel label background, so the chart blends
			// into the panel.
			spectrumChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));
		}
		return spectrumChart;
	}

	private XYSeriesCollection getSpectrumDataset() {
		if (spectrumDataset == null) {
			spectrumDataset = new XYSeriesCollection();
		}
		return spectrumDataset;
	}

	@Override
	public void setRefMeasurement(RefMeas refMeasurement) {
	}
	
	/**
	 * This method sets the measurement of this tab to the data.
	 * @param tracePlusFreq frequencies (in Hz) and levels of the first trace, may be null.
	 * @param traceMinusFreq frequencies (in Hz) and levels of the second trace, may be null.
	 */
	public void setSpectrumTrace(double[][] tracePlusFreq, double[][] traceMinusFreq) {		
		// The RBW comes from the first trace's bin spacing only; a null first trace gives 0.
		SpecManager.setRBWValue(getRBW(tracePlusFreq));
		// Old traces are dropped, so the dataset always holds exactly the traces of this call:
		// series 0 is the first non-null trace.
		getSpectrumDataset().removeAllSeries();
		XYSeries xyTracePlusFreq = new XYSeries("spectrumData"+"A");
		XYSeries xyTraceMinusFreq = new XYSeries("spectrumData"+"B");
		if (tracePlusFreq != null) {
			
			// Row 0 holds frequencies in Hz and row 1 the levels; both rows are assumed to have
			// the same length.
			for (int i = 0, length = tracePlusFreq[0].length; i < length; i++) {
				// The center frequency is subtracted so x is an offset, which the axis format
				// relies on. Points are added without notification, to avoid one chart update per
				// point.
				xyTracePlusFreq.add(tracePlusFreq[0][i] - SpecManager.centerFrequency, tracePlusFreq[1][i], false);
			}
			// One change notification after all points.
			xyTracePlusFreq.fireSeriesChanged();
			getSpectrumDataset().addSeries(xyTracePlusFreq);
		}
		if (traceMinusFreq != null) {
			for (int i = 0, length = traceMinusFreq[0].length; i < length; i++) {
				xyTraceMinusFreq.add(traceMinusFreq[0][i] - SpecManager.centerFrequency, traceMinusFreq[1][i], false);
			}
			xyTraceMinusFreq.fireSeriesChanged();
			getSpectrumDataset().addSeries(xyTraceMinusFreq);
		}
		refreshRelativeMode();
	}

	public void setHoldSpectrumTraces(double[][][] traces) {		
		// The RBW is taken from the first trace; traces must have at least one element.
		SpecManager.setRBWValue(getRBW(traces[0]));
		getSpectrumDataset().removeAllSeries();
		int index = 0;
		for (double[][] trace : traces) {
			// The index increases even for null traces, so names keep each trace's position;
			// dataset order, however, shifts past skipped traces.
			XYSeries xyTracePlusFreq = new XYSeries("spectrumData"+"A"+(index++));
			if (trace != null) {
				for (int i = 0, length = trace[0].length; i < length; i++) {
					xyTracePlusFreq.add(trace[0][i] - SpecManager.centerFrequency, trace[1][i], false);
				}
				xyTracePlusFreq.fireSeriesChanged();
				getSpectrumDataset().addSeries(xyTracePlusFreq);
			}
		}
		// set colors for multiple measurements
		XYItemRenderer renderer = spectrumChart.getXYPlot().getRenderer();
		// Colours are set for averagingN series slots, independent of how many traces arrived.
		int n = SpecManager.averagingN;
		for (int i = 0; i < n; i++) {
			// Series i gets red with green and blue at i/n, fading from pure red toward white:
			// with n = 10, series 0 is (1, 0, 0) and series 5 is (1, 0.5, 0.5).
			renderer.setSeriesPaint(i, new Color(1.0f, (float) i/n, (float) i/n));
		}	
		refreshRelativeMode();
	}
	
	private void refreshRelativeMode() {
		// Only the y-axis label changes; level values are plotted as given in both modes.
		if (SpecManager.relativeMode) {
			getSpectrumChart().getXYPlot().getRangeAxis().setLabel(
					String.format("%s [%s]", 
							Lang.get(Str.SPEC_PLOT_YLABEL_ALT),
							Lang.get(Str.UNIT_DBC)));
			// Logs the relative reference frequency on every trace update while relative mode is
			// on.
			Log.w("relative freq: %s", Helper.f2S(SpecManager.relativeMaxFreq));
		} else {
			getSpectrumChart().getXYPlot().getRangeAxis().setLabel(
					String.format("%s [%s]", 
							Lang.get(Str.SPEC_YLABEL),
							Lang.get(Str.UNIT_DBM)));
		}
	}

	public void setRBWValue(double rbwValue) {
		// The label shows the formatted value.
		getRBWLabel().setText(getFrequencyString(rbwValue));
	}
	
	private JLabel getRBWLabel() {
		if (rbwLabel == null) {
			rbwLabel = new JLabel("-");
		}
		return rbwLabel;
	}
	
	private String getFrequencyString(double frequency) {
		// Picks the unit and decimals by magnitude: 0.5 gives "500" millihertz, 18.9 gives "18.9"
		// Hz, 25000 gives "25" kHz, 3.2e6 gives "3.2" MHz. Values below 10 of a unit get one more
		// decimal, and below 1 mHz two.
		if (frequency < 1e-3) {
			return String.format("%.2f%s", frequency/1e-3, Lang.get(Str.UNIT_MILLIHZ));
		} else if (frequency < 1e-2) {
			return String.format("%.1f%s", frequency/1e-3, Lang.get(Str.UNIT_MILLIHZ));
		} else if (frequency < 1e+0) {
			return String.format("%.0f%s", frequency/1e-3, Lang.get(Str.UNIT_MILLIHZ));
		} else if (frequency < 100) {
			return String.format("%.1f%s", frequency/1e+0, Lang.get(Str.UNIT_HZ));
		} else if (frequency < 1000) {
			return String.format("%.0f%s", frequency/1e+0, Lang.get(Str.UNIT_HZ));
		} else if (frequency < 1e4) {
			return String.format("%.1f%s", frequency/1e+3, Lang.get(Str.UNIT_KHZ));
		} else if (frequency < 1e6) {
			return String.format("%.0f%s", frequency/1e+3, Lang.get(Str.UNIT_KHZ));
		} else if (frequency < 1e7) {
			return String.format("%.1f%s", frequency/1e+6, Lang.get(Str.UNIT_MHZ));
		} else if (frequency < 1e9) {
			return String.format("%.0f%s", frequency/1e+6, Lang.get(Str.UNIT_MHZ));
		} else if (frequency < 1e10) {
			return String.format("%.1f%s", frequency/1e+9, Lang.get(Str.UNIT_GHZ));
		} else {
			return String.format("%.0f%s", frequency/1e+9, Lang.get(Str.UNIT_GHZ));
		}
		
	}

	private double getRBW(double[][] spec) {
		// Needs two rows and at least two frequencies to measure a bin spacing; otherwise 0.
		if (spec == null || spec.length != 2 || spec[0] == null || spec[0].length < 2) {
			return 0.0;
		} else {
			// 1.89 times the spacing of the first two bins: bins 10 Hz apart give 18.9 Hz.
			return 1.89 * (spec[0][1] - spec[0][0]);
		}
	}

	public void updateCenterFrequencyFromManager() {
		// Re-syncs the text field after other code has changed the center frequency, using the
		// same MHz format as user entry.
		getCenterFreqTextField().setText(String.format("%.6f", SpecManager.centerFrequency / 1e6));
	}

	public PrintingChartPanel getPrintingChartPanel() {
		// The same chart panel used on screen serves for printing.
		return getSpectrumChartPanel();
	}
	
	@Override
	public void userSavePlotToFile() {	
		// The dataset holds offsets, so the center frequency is passed along with it;
		// ExportManager builds the export list, labelled Hz/dBm with a log x scale.
		List plot = ExportManager.convertList(
				getSpectrumDataset(), 
				1,
				new double[] {SpecManager.centerFrequency, 1, 0, 1},
				new String[] {"Spectrum"},
				"Frequency", "Power Level",
				eUnit.Hz, eUnit.dBm,
				eScale.LOG, eScale.LIN);
		ExportManager.userSavePlotToFile(
				this.getSpectrumChartPanel(),
				plot,
				"Spectrum",
				PlotMeasurementType.SPECTRUM_MONITORING
		);
	}
	
	
	public void enterPanel() {
		// Entering this tab always sets ConfigManager.stableFrequency.
		ConfigManager.stableFrequency = true;	
		// Rebuilds the span list for the current device, which resets the span to the widest one
		// each time the tab is entered.
		refreshFreqSpanOptions();
	}
}
