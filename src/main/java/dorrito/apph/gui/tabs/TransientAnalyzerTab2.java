/*
 * Builds the transient analyzer tab: a configuration column, wide band and narrow band
 * frequency-versus-time charts with draggable markers, and an optional histogram panel. Widgets
 * are created lazily by getters. Their listeners write each choice into static fields of
 * TransientManager, and traces come back in through setWideBandTrace, setNarrowBandTrace and the
 * add...TracePoints methods. The span, narrow band filter and narrow band enable controls all
 * re-run the time resolution box's listeners, so its divider limits are recomputed whenever any of
 * them changes. Markers, text fields and manager fields are kept in step in both directions, and
 * guard flags break the resulting feedback loops.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.Marker3;
import dorrito.apph.data.Marker3.Orientation;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APComboBox;
import dorrito.apph.gui.component.FrequencyOnlyDocumentFilter;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.Helper.VideoBandwidth;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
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
 * Every widget is a field filled on first use by its getter, which returns the same instance
 * afterwards. Listeners therefore call getters rather than fields when the component may not have
 * been built yet.
 */
public class TransientAnalyzerTab2 extends Tab {

	private static final long serialVersionUID = -6838632710908341474L;

	private JPanel timeplotPanel;

	private JPanel transientConfigPanel;

	private JPanel fvsTPanel;

	private JPanel wideHistPanel;

	private JPanel triggerConfigPanel;

	private JPanel triggerLevel1Panel;

	private JPanel triggerLevel2Panel;

	private JPanel hysteresisPanel;

	private JFreeChart wideFvsTChart;

	private JFreeChart narrowFvsTChart;

	/**
	 * Each collection holds exactly one XYSeries, added when its chart is built. The trace setters
	 * read series 0, so they depend on the matching chart getter having run first.
	 */
	private XYSeriesCollection wideFvsTDataset;

	private APComboBox<String> wideBandTimeSpanComboBox;

	private APComboBox<String> wideBandSpanSamplingRateComboBox;

	private JComboBox<String> repeatingMeasurementComboBox;

	private JComboBox<String> wideBandFrequencyRangeComboBox;

	private APComboBox<TriggerType2> triggerTypeComboBox;

	private APComboBox<TriggerSource2> triggerSourceComboBox;

	private JTextField hysteresisTextField;

	private JTextField triggerLevel1TextField;

	private JTextField triggerLevel2TextField;

	private XYSeriesCollection narrowFvsTDataset;

	private JCheckBox triggerTypeCheckBox;

	private JCheckBox histogrammCheckBox;

	private JCheckBox marker1CheckBox;

	private JCheckBox marker2CheckBox;

	private MarkerChartPanel wideChartPanel;

	private MarkerChartPanel narrBandChartPanel;

	private ChartPanel wideHistChartPanel;

	/**
	 * Three trigger markers: triggerSingle for the slope types, triggerWindow for the window types
	 * and triggerExternal for the external source. refreshTriggerVisibility shows at most one of
	 * them at a time.
	 */
	private Marker3 triggerSingle;

	private Marker3 triggerWindow;

	/**
	 * Markers 1 and 2 exist twice, once for each chart. createMarkers links each pair so that
	 * moving either copy moves the other.
	 */
	private Marker3 marker1Wide;

	private Marker3 marker2Wide;

	private Marker3 marker1Narrow;

	private Marker3 marker2Narrow;

	private Marker3 triggerExternal;

	/**
	 * Range selector shown instead of wideBandFrequencyRangeComboBox when enterPanel finds an
	 * ANALOG20G_2B or newer analog board. Only one of the two boxes is visible at a time.
	 */
	private APComboBox<WideBandRange2> wideBandFrequencyRange2BComboBox;

	private JCheckBox referenceCheckBox;

	private JLabel referenceLockedLabel;

	private JTextField narrBandFreqCenterTextField;

	private APComboBox<String> narrBandVideoBWComboBox;

	private JLabel invalidNarrowCenterLabel;

	private JComboBox<NarrowBandSpan> narrBandSpanComboBox;

	/**
	 * Builds the whole component tree before registering with TransientManager, so the manager
	 * only ever gets a tab whose widgets and markers already exist.
	 */
	public TransientAnalyzerTab2(Gui gui) {
		super(gui);
		adaptGUI();
		TransientManager.setTransientTab(this);
	}

	private void adaptGUI() {
		// Markers must exist before any panel is built, because the marker checkboxes take their
		// colours from them and the chart panels receive them in their marker lists.
		createMarkers();
		removeAll();
		setLayout(new MigLayout("insets 5", "", ""));
		add(getTransientPanel(), "grow, push");
	}

	/**
	 * Static guard shared by every instance of this tab. It breaks the narrow-to-wide echo in the
	 * linked marker pair listeners.
	 */
	private static boolean blockMarkerUpdate = false;

	private void createMarkers() {
		final Color colMark1 = new Color(0.8f, 0.2f, 0.8f, 1f);
		final Color colMark2 = new Color(0f, 0f, 1f, 1f);
		final Color colTrigger = new Color(0f, 0.6f, 0.2f, 1f);
		final BasicStroke vStroke = new BasicStroke(1f);
		final BasicStroke hStroke = new BasicStroke(1.3f);

		// Both pairs start with setShowMarker(false), so they stay hidden until the Marker 1 or
		// Marker 2 checkbox is ticked.
		marker1Wide = new Marker3(0.01, 0., colMark1, Orientation.VERTICAL, null, 0., vStroke)
				.setSnapValueToCurve(true);
		marker1Wide.setDrawLines(true).setDrawValue(true).setShowMarker(false);
		marker2Wide = new Marker3(0.02, 0., colMark2, Orientation.VERTICAL, null, 0., vStroke)
				.setSnapValueToCurve(true);
		marker2Wide.setDrawLines(true).setDrawValue(true).setShowMarker(false);
		marker1Narrow = new Marker3(0.01, 0., colMark1, Orientation.VERTICAL, null, 0., vStroke)
				.setSnapValueToCurve(true);
		marker1Narrow.setDrawLines(true).setDrawValue(true).setShowMarker(false);
		marker2Narrow = new Marker3(0.02, 0., colMark2, Orientation.VERTICAL, null, 0., vStroke)
				.setSnapValueToCurve(true);
		marker2Narrow.setDrawLines(true).setDrawValue(true).setShowMarker(false);

		// keep the wide band and narrow band markers at the same time position
		marker1Narrow.addXValueListener(new Marker3.IListeners() {
			@Override
			public void valueChanged(double x) {
				if (blockMarkerUpdate) {
					return;
				}
				// The flag is raised before the wide copy is moved, because the wide listener
				// moves the narrow marker again and that nested call must return at the check
				// above. Dragging the wide copy ends the same way: wide listener, narrow listener,
				// wide listener, and then the narrow listener sees the flag and stops.
				blockMarkerUpdate = true;
				marker1Wide.setX(x);
				blockMarkerUpdate = false;
			}
		});
		// No guard here, since the loop is broken on the narrow side. Wide-to-narrow propagation
		// therefore always goes through.
		marker1Wide.addXValueListener(new Marker3.IListeners() {
			@Override
			public void valueChanged(double x) {
				marker1Narrow.setX(x);
			}
		});
		marker2Narrow.addXValueListener(new Marker3.IListeners() {
			@Override
			public void valueChanged(double x) {
				if (blockMarkerUpdate) {
					return;
				}
				blockMarkerUpdate = true;
				marker2Wide.setX(x);
				blockMarkerUpdate = false;
			}
		});
		marker2Wide.addXValueListener(new Marker3.IListeners() {
			@Override
			public void valueChanged(double x) {
				marker2Narrow.setX(x);
			}
		});

		// Slope trigger marker. Its y is trigger level 1 in MHz, its x is the trigger offset in
		// seconds, and its range is the hysteresis. TransientManager keeps the hysteresis in Hz,
		// so dividing by 1e6 draws it in MHz; for example, 20000 Hz becomes a 0.02 MHz band.
		triggerSingle = new Marker3(0., 1e3, colTrigger, Orientation.NONE, Color.blue,
				TransientManager.hysteresis / 1e6, hStroke);
		triggerSingle.addRangeListener(new Marker3.IListeners() {
			@Override
			public void valueChanged(double val) {
				// Dragging the hysteresis band converts back to Hz (0.05 MHz is stored as 50000)
				// and mirrors the MHz value into the text field with six decimals.
				TransientManager.hysteresis = val * 1e6;
				getHysteresisTextField().setText(String.format("%.6f", val));
			}
		});
		triggerSingle.addXValueListener(new Marker3.IListeners() {
			@Override
			public void valueChanged(double val) {
				// Both bands share one trigger offset, and moving this marker also moves the
				// external trigger marker. The offset field shows milliseconds, so x = 0.0025 s is
				// written as 2.5.
				TransientManager.narrBandTriggerOffset = TransientManager.wideBandTriggerOffset = val;
				triggerExternal.setX(val);
				final DecimalFormat format = new DecimalFormat("#.######");
				getTriggerOffsetTextField().setText(format.format(val * 1e3));
			}
		});
		triggerSingle.addYValueListener(new Marker3.IListeners() {
			@Override
			public void valueChanged(double val) {
				TransientManager.triggerLevel1 = val;
				getTriggerLevel1TextField().setText(String.format("%.6f", val));
				refreshPanels();
			}
		});
		triggerSingle.setRange(true, TransientManager.hysteresis / 1e6, Orientation.VERTICAL, Color.blue);
		triggerSingle.setDrawLines(true).setDrawValue(true);

		// Window trigger marker. Its y is the window centre and its range is the window width, so
		// the two levels are y minus and y plus half the range. For example, y 1000 MHz with the
		// range of 100 set below gives levels 950 and 1050.
		triggerWindow = new Marker3(0., 1e3, colTrigger, Orientation.NONE, Color.blue, 1e9, hStroke);
		triggerWindow.addRangeListener(new Marker3.IListeners() {
			@Override
			public void valueChanged(double val) {
				TransientManager.triggerLevel1 = triggerWindow.getY() - triggerWindow.getRange() / 2;
				TransientManager.triggerLevel2 = triggerWindow.getY() + triggerWindow.getRange() / 2;
				getTriggerLevel1TextField().setText(String.format("%.6f", TransientManager.triggerLevel1));
				getTriggerLevel2TextField().setText(String.format("%.6f", TransientManager.triggerLevel2));
			}
		});
		triggerWindow.addXValueListener(new Marker3.IListeners() {
			@Override
			public void valueChanged(double val) {
				TransientManager.narrBandTriggerOffset = TransientManager.wideBandTriggerOffset = val;
				triggerExternal.setX(val);
				final DecimalFormat format = new DecimalFormat("#.######");
				getTriggerOffsetTextField().setText(format.format(val * 1e3));
			}
		});
		triggerWindow.addYValueListener(new Marker3.IListeners() {
			@Override
			public void valueChanged(double val) {
				TransientManager.triggerLevel1 = triggerWindow.getY() - triggerWindow.getRange() / 2;
				TransientManager.triggerLevel2 = triggerWindow.getY() + triggerWindow.getRange() / 2;
				getTriggerLevel1TextField().setText(String.format("%.6f", TransientManager.triggerLevel1));
				getTriggerLevel2TextField().setText(String.format("%.6f", TransientManager.triggerLevel2));
				// Keeps the external trigger marker at the same height as the window centre.
				triggerExternal.setY(val, false);
			}
		});
		triggerWindow.setRange(true, 100., Orientation.VERTICAL, Color.blue);
		triggerWindow.setDrawLines(false).setDrawValue(false);

		// External trigger marker: a vertical line whose x is the shared offset. It carries no
		// level, so its drawn value and range are switched off and it only reports offset changes.
		triggerExternal = new Marker3(0., 1e3, colTrigger, Orientation.VERTICAL, null, 0., hStroke);
		triggerExternal.addXValueListener(new Marker3.IListeners() {
			@Override
			public void valueChanged(double val) {
				TransientManager.narrBandTriggerOffset = TransientManager.wideBandTriggerOffset = val;
				final DecimalFormat format = new DecimalFormat("#.######");
				getTriggerOffsetTextField().setText(format.format(val * 1e3));
			}
		});
		triggerExternal.setDrawLines(true).setDrawValue(false).setShowMarker(false)
				.setRange(false, 0., Orientation.VERTICAL, null);
	}

	/**
	 * Recomputes which controls are enabled. Components in ignoreList are passed to enableAllRec
	 * as exempt, so the start button, time and range selectors, marker and trigger controls keep
	 * their own state. Only disableList varies, depending on the trigger source.
	 */
	@Override
	public void refreshEnableState() {
		Set<Component> disableList = new HashSet<>();
		Set<Component> ignoreList = new HashSet<>();
		ignoreList.add(getStartButton());
		ignoreList.add(getWideBandTimeSpanComboBox());
		ignoreList.add(getWideBandTimeResolutionComboBox());
		ignoreList.add(getWideBandTimeSpanLabel());
		ignoreList.add(getWideBandTimeResolutionLabel());
		ignoreList.add(getTriggerTypeCheckBox());
		ignoreList.add(getTriggerTypeComboBox());
		ignoreList.add(getMarker1CheckBox());
		ignoreList.add(getMarker2CheckBox());
		ignoreList.add(getTriggerTypeCheckBox());
		ignoreList.add(getTriggerTypeComboBox());
		ignoreList.add(getHysteresisPanel());
		ignoreList.add(getTriggerLevel1Panel());
		ignoreList.add(getTriggerLevel2Panel());
		ignoreList.add(getWideBandFrequencyRangeComboBox());
		ignoreList.add(getWideAutoRangeYCheckBox());
		ignoreList.add(getWideBandFrequencyRangeComboBox());
		ignoreList.add(getWideBandFrequencyRangeComboBox_2B());
		ignoreList.add(getNarrBandVideoBWComboBox());
		ignoreList.add(getInvalidNarrowCenterLabel());
		ignoreList.add(getNarrBandFreqCenterTextField());
		ignoreList.add(getNarrBandFreqSpanComboBox());
		ignoreList.add(getTransientPlotTabbedPane());
		ignoreList.add(getTriggerSourceComboBox());

		/** Handle external trigger **/
		if (TransientManager.triggerSource == TriggerSource2.EXTERNAL) {
			// With an external source the level, hysteresis and trigger type controls are put in
			// the disable set. This matches refreshTriggerVisibility, which also hides them in
			// that case.
			disableList.add(getTriggerLevel1Panel());
			disableList.add(getTriggerLevel2Panel());
			disableList.add(getHysteresisPanel());
			disableList.add(getTriggerTypeComboBox());
			disableList.add(getTriggerTypeCheckBox());
		}

		enableAllRec(getTransientConfigPanel(), p.enableGui, disableList, null, ignoreList);
		enableAllRec(getFvsTPlotPanel(), p.enableGui, disableList, null, ignoreList);
		enableAllRec(getWideHistPanel(), p.enableGui, disableList, null, ignoreList);

		refreshVisibilityState();
	}

	/**
	 * Three-cell layout. The 300 px configuration column spans both rows on the left, the
	 * frequency-vs-time panel takes the rest of the first row, and the histogram panel sits below
	 * it at 20% height. hidemode 3 lets the hidden histogram panel give up its space.
	 */
	private JPanel getTransientPanel() {
		if (timeplotPanel == null) {
			timeplotPanel = new JPanel(new MigLayout("insets 0, hidemode 3", "", ""));

			timeplotPanel.add(getTransientConfigPanel(), "w 300!, spany, grow, pushy");
			timeplotPanel.add(getFvsTPlotPanel(), "push, grow, wrap");
			timeplotPanel.add(getWideHistPanel(), "grow, h 20%");
		}

		return timeplotPanel;
	}

	/**
	 * The histogram chart created here is replaced straight away by setWideHistData(null), which
	 * installs the styled empty chart. Later data calls swap a new chart onto the same ChartPanel.
	 */
	private JPanel getWideHistPanel() {
		if (wideHistPanel == null) {
			wideHistPanel = new JPanel(new MigLayout("", "", ""));
			wideHistPanel.setBorder(BorderFactory.createTitledBorder(null, "Frequency Density Distribution",
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

			wideHistChartPanel = new ChartPanel(ChartFactory.createHistogram(null, "Frequency [MHz]", "Density",
					new HistogramDataset(), PlotOrientation.VERTICAL, false, false, false));
			wideHistChartPanel.setMaximumDrawHeight(10000);
			wideHistChartPanel.setMaximumDrawWidth(10000);
			wideHistChartPanel.setMinimumDrawWidth(10);
			wideHistChartPanel.setMinimumDrawHeight(10);

			wideHistPanel.add(wideHistChartPanel, "growx, pushx, spanx");

			setWideHistData(null);
		}
		return wideHistPanel;
	}

	private static final Font TINY_FONT = new Font("null", Font.PLAIN, 11);

	/**
	 * The order of these add calls is the on-screen order. Building the panel also builds every
	 * combo box it holds, and several of those run their listeners at once through
	 * setSelectedIndex, which writes their defaults into TransientManager.
	 */
	private JPanel getTransientConfigPanel() {
		if (transientConfigPanel == null) {
			transientConfigPanel = new JPanel(new MigLayout("insets 10, hidemode 3", "", ""));
			transientConfigPanel.setBorder(BorderFactory.createTitledBorder(null, "Configuration",
					TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

			/** Supply Settings **/
			JLabel voltTagLabel = new JLabel("Output Voltages");
			voltTagLabel.setFont(TINY_FONT);
			transientConfigPanel.add(voltTagLabel, "spanx, wrap");
			// The empty label fills the label column so the supply button lines up with the other
			// controls.
			transientConfigPanel.add(new JLabel(""), "");
			transientConfigPanel.add(getSupplySettingsButton(), "spanx, pushx, growx, wrap");

			transientConfigPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, pushx, growx, wrap");

			/** Narrow Band settings **/
			transientConfigPanel.add(new JLabel("FM Video Filter"), "");
			transientConfigPanel.add(getNarrBandVideoBWComboBox(), "spanx, pushx, growx, wrap");

			/** Wideband settings **/
			JLabel widebandTagLabel = new JLabel("Wide Band");
			widebandTagLabel.setFont(TINY_FONT);
			transientConfigPanel.add(widebandTagLabel, "spanx, wrap");
			transientConfigPanel.add(new JLabel("Frequency Range"), "");
			transientConfigPanel.add(getWideBandFrequencyRangeComboBox(), "spanx, pushx, growx, wrap");
			transientConfigPanel.add(getWideBandFrequencyRangeComboBox_2B(), "spanx, pushx, growx, wrap");

			/** Narrowband settings **/
			JLabel narrBandTagLabel = new JLabel("Narrow Band");
			narrBandTagLabel.setFont(TINY_FONT);
			transientConfigPanel.add(narrBandTagLabel, "");
			transientConfigPanel.add(getInvalidNarrowCenterLabel(), "spanx, wrap");
			transientConfigPanel.add(new JLabel("Center Frequency"), "");
			transientConfigPanel.add(getNarrBandFreqCenterTextField(), "pushx, growx");
			transientConfigPanel.add(new JLabel("MHz"), "wrap");

			transientConfigPanel.add(new JLabel("Frequency Span"), "");
			transientConfigPanel.add(getNarrBandFreqSpanComboBox(), "pushx, growx, wrap");

			/** Trigger **/
			JLabel triggerTagLabel = new JLabel("Trigger");
			triggerTagLabel.setFont(TINY_FONT);
			transientConfigPanel.add(triggerTagLabel, "spanx, wrap");
			transientConfigPanel.add(new JLabel("Trigger Source"), "");
			transientConfigPanel.add(getTriggerSourceComboBox(), "pushx, spanx, growx, wrap");
			transientConfigPanel.add(getTriggerTypeCheckBox(), "");
			transientConfigPanel.add(getTriggerTypeComboBox(), "pushx, spanx, growx, wrap");

			transientConfigPanel.add(getTriggerConfigPanel(), "pushx, spanx, growx, wrap");

			transientConfigPanel.add(new JLabel(), "");
			transientConfigPanel.add(getRepeatingMeasurementComboBox(), "pushx, spanx, growx, wrap");

			transientConfigPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, pushx, growx, wrap");

			/** References **/
			JLabel refTagLabel = new JLabel("FPGA Reference");
			refTagLabel.setFont(TINY_FONT);
			transientConfigPanel.add(refTagLabel, "spanx, wrap");
			// split 3 puts the checkbox, the lock label and a filler into one cell.
			transientConfigPanel.add(getReferenceCheckBox(), "spanx, split 3");
			transientConfigPanel.add(getReferenceLockedLabel(), "pushx, growx");
			transientConfigPanel.add(new JLabel(), "wrap");

			transientConfigPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, pushx, growx, wrap");

			/** markers **/
			JLabel markerTagLabel = new JLabel("Marker");
			markerTagLabel.setFont(TINY_FONT);
			transientConfigPanel.add(markerTagLabel, "spanx, wrap");
			transientConfigPanel.add(getMarker1CheckBox(), "wrap");
			transientConfigPanel.add(getMarker2CheckBox(), "wrap");

			transientConfigPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, pushx, growx, wrap");

			transientConfigPanel.add(getStartButton(), "spanx, pushx,  w 270!, h 40!, right, wrap");

			transientConfigPanel.add(getHistogrammCheckBox(), "pushx, spanx, growx, wrap");

			transientConfigPanel.add(new JLabel(), "push, grow, wrap");
		}
		return transientConfigPanel;
	}

	/**
	 * The listener is attached after the three items are added, so filling the box does not run it
	 * and the manager's span fields change only on a later selection.
	 */
	private JComboBox<NarrowBandSpan> getNarrBandFreqSpanComboBox() {
		if (narrBandSpanComboBox == null) {
			narrBandSpanComboBox = new JComboBox<NarrowBandSpan>();
			narrBandSpanComboBox.addItem(NarrowBandSpan.SPAN_50M);
			narrBandSpanComboBox.addItem(NarrowBandSpan.SPAN_1M25);
			narrBandSpanComboBox.addItem(NarrowBandSpan.SPAN_0M2);
			narrBandSpanComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {

					// The chosen span carries both its width in Hz and its video filter. Every
					// listener of the time resolution box is then invoked by hand so the minimum
					// divider follows the new filter; for example, 200 kHz with the narrow band
					// enabled pushes the resolution to 5 µs or coarser.
					TransientManager.narrBandFreqSpanFilter = (NarrowBandSpan) narrBandSpanComboBox.getSelectedItem();

					// trigger update of wide band digital filter
					TransientManager.narrBandFreqSpan = TransientManager.narrBandFreqSpanFilter.span;
					for (ActionListener listener : getWideBandTimeResolutionComboBox().getActionListeners()) {
						listener.actionPerformed(e);
					}

					Log.d("new span: %s", UnitConverter.freq2Str(TransientManager.narrBandFreqSpan));

				}
			});
		}
		return narrBandSpanComboBox;
	}

	/**
	 * Narrow band span choices. span is in Hz and sets the narrow chart's symmetric y range; for
	 * example, SPAN_1M25 gives ±0.625 MHz around the centre.
	 */
	public enum NarrowBandSpan {
		SPAN_50M("50 MHz", 45e6, VideoBandwidth.NONE), SPAN_1M25("1.25 MHz", 1.25e6,
				VideoBandwidth.PERCENT_12P5), SPAN_0M2("200 kHz", 200e3, VideoBandwidth.PERCENT_1P25);

		public double span = 0.;
		private String desc = "";
		public VideoBandwidth filter = VideoBandwidth.NONE;

		private NarrowBandSpan(String label, double span, VideoBandwidth bw) {
			this.span = span;
			this.desc = label;
			this.filter = bw;
		}

		@Override
		public String toString() {
			return desc;
		}
	}

	/**
	 * Created with a fully transparent foreground, so it keeps its layout space but shows nothing
	 * until some code gives it a visible colour.
	 */
	private JLabel getInvalidNarrowCenterLabel() {
		if (invalidNarrowCenterLabel == null) {
			invalidNarrowCenterLabel = new JLabel("not in wideband range");
			invalidNarrowCenterLabel.setFont(TINY_FONT);
			invalidNarrowCenterLabel.setForeground(new Color(1f, 1f, 1f, 0f));
			invalidNarrowCenterLabel.setForeground(new Color(1f, 1f, 1f, 0f));
		}
		return invalidNarrowCenterLabel;
	}

	/**
	 * Entries are keyed by each VideoBandwidth's desc text. The list fixes their order, and the
	 * map turns the selected string back into the enum.
	 */
	private APComboBox<String> getNarrBandVideoBWComboBox() {
		if (narrBandVideoBWComboBox == null) {
			final Map<String, VideoBandwidth> rangeMap = new HashMap<String, VideoBandwidth>();
			final List<String> list = new ArrayList<String>();

			VideoBandwidth bw = VideoBandwidth.NONE;
			rangeMap.put(bw.desc, bw);
			list.add(bw.desc);

			bw = VideoBandwidth.PERCENT_25;
			rangeMap.put(bw.desc, bw);
			list.add(bw.desc);

			bw = VideoBandwidth.PERCENT_10;
			rangeMap.put(bw.desc, bw);
			list.add(bw.desc);

			bw = VideoBandwidth.PERCENT_5;
			rangeMap.put(bw.desc, bw);
			list.add(bw.desc);

			narrBandVideoBWComboBox = new APComboBox<>();
			for (String str : list) {
				narrBandVideoBWComboBox.addItem(str, true);
			}
			narrBandVideoBWComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					TransientManager.videoBW = rangeMap.get(narrBandVideoBWComboBox.getSelectedItem());
				}
			});
			// Selecting index 0 after the listener is attached writes the first entry, NONE, into
			// TransientManager.videoBW.
			narrBandVideoBWComboBox.setSelectedIndex(0);
		}
		return narrBandVideoBWComboBox;
	}

	/**
	 * True while the centre text field's listener is running. The 2B range box listener checks it
	 * so it does not write to that field's document during the field's own notification, which
	 * Swing does not allow.
	 */
	private boolean blockNarrowBandCenterFreqUpdates = false;

	private JTextField getNarrBandFreqCenterTextField() {
		if (narrBandFreqCenterTextField == null) {
			// The document filter is installed before the listener. Every document change, whether
			// typed or set by code, then goes through update().
			narrBandFreqCenterTextField = new JTextField("100");
			((AbstractDocument) narrBandFreqCenterTextField.getDocument())
					.setDocumentFilter(new FrequencyOnlyDocumentFilter());
			narrBandFreqCenterTextField.getDocument().addDocumentListener(new DocumentListener() {

				@Override
				public void removeUpdate(DocumentEvent e) {
					update();
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					update();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					update();
				}

				private void update() {
					if (blockNarrowBandCenterFreqUpdates) {
						return;
					}
					blockNarrowBandCenterFreqUpdates = true;
					try {

						// The text is in MHz and is stored in Hz, so "2400" becomes 2.4e9. The
						// current centre in MHz is the fallback handed to Helper.str2Double.
						TransientManager.narrBandFreqCenter = 1e6 * Helper.str2Double(
								narrBandFreqCenterTextField.getText(), TransientManager.narrBandFreqCenter / 1e6);

						// The wide range is settled first; the box listener sees the flag and
						// skips clamping the centre. Only then is the narrow y axis recentred and
						// the narrow chart given the centre in MHz as its marker y shift.
						updateWideBandRangeFromNarrBand();

						setFixNarrBandFrequencyRange(
								TransientManager.narrBandFreqCenter / 1e6 - TransientManager.narrBandFreqSpan / 1e6 / 2,
								TransientManager.narrBandFreqCenter / 1e6
										+ TransientManager.narrBandFreqSpan / 1e6 / 2);
						getNarrowChartPanel().setMarker3YShift(TransientManager.narrBandFreqCenter / 1e6);
					} finally {
						blockNarrowBandCenterFreqUpdates = false;
					}

				}

				// Only for ANALOG20G_2B or newer boards. It picks a range that contains the
				// centre: 7.5 GHz and up needs ALG2B_7G5_26G5, 2.02 to 7.5 GHz needs
				// ALG2B_2G2_7G5, and below 2.02 GHz any of the three lower ranges is kept,
				// otherwise ALG2B_50M_2G4 is chosen. A 3000 MHz centre therefore selects
				// ALG2B_2G2_7G5.
				private void updateWideBandRangeFromNarrBand() {
					if (ConnectionManager.getCurrentDevice().hasAnalogOlderThan(AnalogBoard.ANALOG20G_2B)) {
						return;
					}
					final double narrCentFreq = TransientManager.narrBandFreqCenter;
					if (narrCentFreq >= 7.5e9) {
						// MUST BE ALG2B_7G5_26G5
						if (TransientManager.wideBandRange != WideBandRange2.ALG2B_7G5_26G5) {
							getWideBandFrequencyRangeComboBox_2B().setSelectedItem(WideBandRange2.ALG2B_7G5_26G5);
						}
					} else if (narrCentFreq < 7.5e9 && narrCentFreq >= 2.02e9) {
						if (TransientManager.wideBandRange != WideBandRange2.ALG2B_2G2_7G5) {
							getWideBandFrequencyRangeComboBox_2B().setSelectedItem(WideBandRange2.ALG2B_2G2_7G5);
						}
					} else if (narrCentFreq < 2.02e9) {
						boolean isOneOfThem = TransientManager.wideBandRange == WideBandRange2.ALG2B_1M_50M;
						isOneOfThem = isOneOfThem || TransientManager.wideBandRange == WideBandRange2.ALG2B_5M_200M;
						isOneOfThem = isOneOfThem || TransientManager.wideBandRange == WideBandRange2.ALG2B_50M_2G4;
						if (!isOneOfThem) {
							getWideBandFrequencyRangeComboBox_2B().setSelectedItem(WideBandRange2.ALG2B_50M_2G4);
						}
					}

					// Reads the selection back from the box, because the low-band branch may leave
					// the current choice unchanged.
					TransientManager.wideBandRange = (WideBandRange2) getWideBandFrequencyRangeComboBox_2B()
							.getSelectedItem();
					setFixWideBandFrequencyRange(TransientManager.wideBandRange.lowMHz,
							TransientManager.wideBandRange.highMHz);
				}
			});
		}
		return narrBandFreqCenterTextField;
	}

	/**
	 * Starts unticked with the histogram panel hidden, and TransientManager.showHistogramms is
	 * reset to match. setNarrowBandTrace only feeds the histogram while that flag is true.
	 */
	private JCheckBox getHistogrammCheckBox() {
		if (histogrammCheckBox == null) {
			histogrammCheckBox = new JCheckBox("Histogramms");

			histogrammCheckBox.setSelected(false);
			TransientManager.showHistogramms = false;
			getWideHistPanel().setVisible(histogrammCheckBox.isSelected());

			histogrammCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					getWideHistPanel().setVisible(histogrammCheckBox.isSelected());
					TransientManager.showHistogramms = histogrammCheckBox.isSelected();
				}
			});
		}
		return histogrammCheckBox;
	}

	/**
	 * Shows or hides both copies of marker 1 together, then repaints, because the markers are
	 * drawn by the chart panels.
	 */
	private JCheckBox getMarker1CheckBox() {
		if (marker1CheckBox == null) {
			marker1CheckBox = new JCheckBox("Marker 1");
			marker1CheckBox.setForeground(marker1Wide.getColor());

			marker1CheckBox.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent arg0) {
					marker1Wide.setShowMarker(marker1CheckBox.isSelected());
					marker1Narrow.setShowMarker(marker1CheckBox.isSelected());
					refreshPanels();
				}
			});
		}
		return marker1CheckBox;
	}

	private JCheckBox getMarker2CheckBox() {
		if (marker2CheckBox == null) {
			marker2CheckBox = new JCheckBox("Marker 2");
			marker2CheckBox.setForeground(marker2Wide.getColor());

			marker2CheckBox.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent arg0) {
					marker2Wide.setShowMarker(marker2CheckBox.isSelected());
					marker2Narrow.setShowMarker(marker2CheckBox.isSelected());
					refreshPanels();
				}
			});
		}
		return marker2CheckBox;
	}

	/**
	 * Shows whichever trigger marker fits the current type without changing
	 * TransientManager.triggerSource. The setSelected(true) below does not run this listener,
	 * because action listeners fire on clicks or doClick, not on setSelected.
	 */
	private JCheckBox getTriggerTypeCheckBox() {
		if (triggerTypeCheckBox == null) {
			triggerTypeCheckBox = new JCheckBox("Trigger");

			triggerTypeCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					final boolean enabled = triggerTypeCheckBox.isSelected();
					final boolean single = (TransientManager.triggerType == TriggerType2.NEGATIVE
							|| TransientManager.triggerType == TriggerType2.POSITIVE);

					triggerSingle.setShowMarker(enabled && single);
					triggerWindow.setShowMarker(enabled && !single);
					refreshPanels();
				}
			});
			triggerTypeCheckBox.setFocusPainted(false);
			triggerTypeCheckBox.setSelected(true);
			triggerTypeCheckBox.setForeground(triggerSingle.getColor());
		}
		return triggerTypeCheckBox;
	}

	/**
	 * Sends EXT or INT to the device as the reference choice. Ticking shows "not locked" in red
	 * and starts lock polling; unticking stops polling and hides the label.
	 */
	private JCheckBox getReferenceCheckBox() {
		if (referenceCheckBox == null) {
			referenceCheckBox = new JCheckBox("External 10M Reference");
			referenceCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {

					ConnectionManager.sendCommand(Board.NONE, Cmd.FPGA_REF_STAT,
							referenceCheckBox.isSelected() ? "EXT" : "INT");

					Log.d("set Reference to %s", (referenceCheckBox.isSelected() ? "EXT" : "INT"));

					if (referenceCheckBox.isSelected()) {
						getReferenceLockedLabel().setForeground(Color.red.darker());
						getReferenceLockedLabel().setText("not locked");
						t.restart();
					} else {
						stopTimer();
					}

					getReferenceLockedLabel().setVisible(referenceCheckBox.isSelected());
				}

				// The timer belongs to this listener. Every 500 ms it queries FPGA_REF_LOCKED and
				// stops once the reply is "1". Any other reply, null included, keeps the red label
				// and the polling, and restart() begins a fresh cycle each time the box is ticked.
				private final Timer t = new Timer(500, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String resp = ConnectionManager.sendQuery(Query.FPGA_REF_LOCKED);
						if ("1".equals(resp)) {
							getReferenceLockedLabel().setForeground(Color.green.darker());
							getReferenceLockedLabel().setText("locked");
							Log.d("locked");
							stopTimer();
						} else {
							getReferenceLockedLabel().setForeground(Color.red.darker());
							getReferenceLockedLabel().setText("not locked");
							Log.d("not locked");
						}
					}
				});

				private void stopTimer() {
					t.stop();
				}
			});

			referenceCheckBox.setFocusPainted(false);
		}
		return referenceCheckBox;
	}

	private JLabel getReferenceLockedLabel() {
		if (referenceLockedLabel == null) {
			referenceLockedLabel = new JLabel("locked");
			referenceLockedLabel.setForeground(Color.green.darker());
			referenceLockedLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			referenceLockedLabel.setVisible(false);
		}
		return referenceLockedLabel;
	}

	/**
	 * Range box used when enterPanel finds no 2B-or-newer board. Display strings map to
	 * WideBandRange2 values. Index 2, "100M - 6.0G" (PRESC2_500M_6G), is selected at build time,
	 * so the wide y axis is first fixed to 100 to 6000 MHz unless autorange is on.
	 */
	private JComboBox<String> getWideBandFrequencyRangeComboBox() {
		if (wideBandFrequencyRangeComboBox == null) {
			final Map<String, WideBandRange2> rangeMap = new HashMap<String, WideBandRange2>();
			final List<String> list = new ArrayList<String>();

			String entry;
			entry = "5M - 2.5G";
			rangeMap.put(entry, WideBandRange2.PRESC1_5M_2G5);
			list.add(entry);

			entry = "5M - 2.5G PREAMP";
			rangeMap.put(entry, WideBandRange2.PRESC1_5M_2G5_AMP);
			list.add(entry);

			entry = "100M - 6.0G";
			rangeMap.put(entry, WideBandRange2.PRESC2_500M_6G);
			list.add(entry);

			entry = "200M - 12.0G";
			rangeMap.put(entry, WideBandRange2.PRESC4_1G_12G);
			list.add(entry);

			entry = "500M - 24.0G";
			rangeMap.put(entry, WideBandRange2.PRESC8_2G_24G);
			list.add(entry);

			wideBandFrequencyRangeComboBox = new JComboBox<String>(list.toArray(new String[list.size()]));
			wideBandFrequencyRangeComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					TransientManager.wideBandRange = rangeMap.get(wideBandFrequencyRangeComboBox.getSelectedItem());
					setFixWideBandFrequencyRange(TransientManager.wideBandRange.lowMHz,
							TransientManager.wideBandRange.highMHz);
				}
			});
			wideBandFrequencyRangeComboBox.setSelectedIndex(2);
		}
		return wideBandFrequencyRangeComboBox;
	}

	/**
	 * lowMHz and highMHz bound the wide chart's y axis and decide whether the narrow centre fits.
	 * setLow and setHigh are where the centre is moved when it falls outside; for example,
	 * ALG2B_50M_2G4 moves a 3000 MHz centre to 2000 MHz. desc is the display text.
	 */
	public enum WideBandRange2 {
		/**
		 * prescaler, low freq, hi freq all in MHz
		 */
		PRESC1_5M_2G5(1, 5, 2500, "0.05 - 2.5 GHz", 5, 2500), PRESC1_5M_2G5_AMP(1, 5, 2500, "0.05 - 2.5 GHz - Amp", 5,
				2500), PRESC2_500M_6G(2, 100, 6000, "0.5 - 6 GHz", 100, 6000), PRESC4_1G_12G(4, 200, 12000, "1 - 12 GHz",
						200, 12000), PRESC8_2G_24G(8, 500, 24000, "2 - 24 GHz", 500, 24000), ALG2B_1M_50M(1, 1, 50,
								"1 - 50 MHz", 1., 50), ALG2B_5M_200M(1, 5, 200, "5 - 200 MHz", 5., 200), ALG2B_50M_2G4(
										1, 50, 2400, "0.05 - 2.4 GHz", 50., 2000), ALG2B_2G2_7G5(2, 2200, 7500,
												"2.2 - 7.5 GHz", 2030., 7400), ALG2B_7G5_26G5(4, 7500, 26500,
														"7.5 - 26.5 GHz", 7600., 26500);

		public double lowMHz, highMHz, setLow, setHigh;
		public int presc;
		public String desc;

		private WideBandRange2(int prescaler, double low, double high, String desc, double setL, double setH) {
			this.lowMHz = low;
			this.highMHz = high;
			this.presc = prescaler;
			this.desc = desc;
			this.setLow = setL;
			this.setHigh = setH;
		}

		@Override
		public String toString() {
			return desc;
		}
	}

	/**
	 * Offers only the ALG2B ranges. blockUpdates stops re-entry, since changing the range can
	 * rewrite the centre text field, whose listener may select a range again.
	 */
	private APComboBox<WideBandRange2> getWideBandFrequencyRangeComboBox_2B() {
		if (wideBandFrequencyRange2BComboBox == null) {
			final List<WideBandRange2> list = new ArrayList<WideBandRange2>();

			list.add(WideBandRange2.ALG2B_1M_50M);
			list.add(WideBandRange2.ALG2B_5M_200M);
			list.add(WideBandRange2.ALG2B_50M_2G4);
			list.add(WideBandRange2.ALG2B_2G2_7G5);
			list.add(WideBandRange2.ALG2B_7G5_26G5);

			wideBandFrequencyRange2BComboBox = new APComboBox<>();
			for (WideBandRange2 range : list) {
				wideBandFrequencyRange2BComboBox.addItem(range, true);
			}
			wideBandFrequencyRange2BComboBox.addActionListener(new ActionListener() {
				private boolean blockUpdates = false;

				@Override
				public void actionPerformed(ActionEvent arg0) {
					if (blockUpdates) {
						return;
					}
					blockUpdates = true;
					try {
						TransientManager.wideBandRange = (WideBandRange2) wideBandFrequencyRange2BComboBox
								.getSelectedItem();
						setFixWideBandFrequencyRange(TransientManager.wideBandRange.lowMHz,
								TransientManager.wideBandRange.highMHz);

						// update narrowband values in case they are outside the wideband limits
						if (blockNarrowBandCenterFreqUpdates) {
							// Skipped while the centre field is itself being edited, because
							// updateNarrBandFromWide would write to that field's document during
							// its own notification. The return still runs the finally block that
							// clears blockUpdates.
							return;
						}
						updateNarrBandFromWide();
					} finally {
						blockUpdates = false;
					}
				}

				// Clamps the narrow centre into the new range and writes it back in whole MHz, but
				// only when the text differs, so an unchanged centre fires no document events. For
				// example, switching to ALG2B_2G2_7G5 with a 100 MHz centre gives 100e6 < 2200e6,
				// so the centre becomes setLow (2030 MHz) and the field shows "2030".
				private void updateNarrBandFromWide() {
					if (TransientManager.narrBandFreqCenter > TransientManager.wideBandRange.highMHz * 1e6) {
						TransientManager.narrBandFreqCenter = TransientManager.wideBandRange.setHigh * 1e6;
					}
					if (TransientManager.narrBandFreqCenter < TransientManager.wideBandRange.lowMHz * 1e6) {
						TransientManager.narrBandFreqCenter = TransientManager.wideBandRange.setLow * 1e6;
					}

					final String toSet = String.format("%.0f", TransientManager.narrBandFreqCenter / 1e6);
					if (!getNarrBandFreqCenterTextField().getText().equals(toSet)) {
						getNarrBandFreqCenterTextField().setText(toSet);
					}
				}
			});

			// Selecting index 1 runs the listener at build time, so TransientManager.wideBandRange
			// starts as ALG2B_5M_200M and the centre is clamped into 5 to 200 MHz.
			wideBandFrequencyRange2BComboBox.setSelectedIndex(1);
		}
		return wideBandFrequencyRange2BComboBox;
	}

	/**
	 * Lists every TriggerType2 in declaration order, so indices 0 to 3 are POSITIVE, NEGATIVE, IN
	 * and OUT. refreshTriggerVisibility relies on 2 and 3 being the window types. Selecting 1 and
	 * then 0 leaves POSITIVE selected after the listener has run.
	 */
	private APComboBox<TriggerType2> getTriggerTypeComboBox() {
		if (triggerTypeComboBox == null) {
			triggerTypeComboBox = new APComboBox<>();

			for (TriggerType2 type : TriggerType2.values()) {
				triggerTypeComboBox.addItem(type, true);
			}
			triggerTypeComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					TransientManager.triggerType = (TriggerType2) triggerTypeComboBox.getSelectedItem();
					refreshTriggerVisibility();
					refreshPanels();
				}
			});
			triggerTypeComboBox.setSelectedIndex(1);
			triggerTypeComboBox.setSelectedIndex(0);
		}
		return triggerTypeComboBox;
	}

	/**
	 * Derives trigger visibility from source and type. Free Run hides everything; External shows
	 * only the offset and the external marker; Internal shows level 1 plus either hysteresis
	 * (slope types) or level 2 (window types). The visible marker's levels are then copied into
	 * TransientManager and the text fields, so switching from a slope to a window type replaces
	 * level 1 with the window's lower edge.
	 */
	private void refreshTriggerVisibility() {
		boolean enabled = TransientManager.triggerSource != TriggerSource2.NO_TRIGGER;
		boolean external = TransientManager.triggerSource == TriggerSource2.EXTERNAL;
		boolean single = (TransientManager.triggerType == TriggerType2.NEGATIVE
				|| TransientManager.triggerType == TriggerType2.POSITIVE);

		// Window types cannot be chosen together with an external source.
		getTriggerTypeComboBox().setEnabled(2, !external);
		getTriggerTypeComboBox().setEnabled(3, !external);

		getTriggerOffsetPanel().setVisible(enabled);
		getTriggerLevel1Panel().setVisible(enabled && !external);
		getTriggerLevel2Panel().setVisible(enabled && !single && !external);
		getHysteresisPanel().setVisible(enabled && single && !external);
		triggerSingle.setShowMarker(enabled && single && !external);
		triggerWindow.setShowMarker(enabled && !single && !external);

		triggerExternal.setShowMarker(enabled && external);
		if (enabled && !single) {
			TransientManager.triggerLevel1 = triggerWindow.getY() - triggerWindow.getRange() / 2;
			TransientManager.triggerLevel2 = triggerWindow.getY() + triggerWindow.getRange() / 2;
			getTriggerLevel1TextField().setText(String.format("%.6f", TransientManager.triggerLevel1));
			getTriggerLevel2TextField().setText(String.format("%.6f", TransientManager.triggerLevel2));
		}
		if (enabled && single) {
			TransientManager.triggerLevel1 = triggerSingle.getY();
			getTriggerLevel1TextField().setText(String.format("%.6f", TransientManager.triggerLevel1));
		}
	}

	/**
	 * The null checks are needed because combo box listeners run during construction, before the
	 * chart panels exist. The wide chart panel, for instance, is only created with the plot tabs,
	 * after the configuration column.
	 */
	private void refreshPanels() {
		if (wideChartPanel != null) {
			wideChartPanel.repaint();
		}
		if (narrBandChartPanel != null) {
			narrBandChartPanel.repaint();
		}

	}

	/**
	 * The insets indent the trigger rows 30 px from the left, and hidemode 1 gives hidden rows
	 * zero size.
	 */
	private JPanel getTriggerConfigPanel() {
		if (triggerConfigPanel == null) {
			triggerConfigPanel = new JPanel(new MigLayout("insets 0 30 0 0, hidemode 1"));

			triggerConfigPanel.add(getTriggerOffsetPanel(), "pushx, growx, wrap");
			triggerConfigPanel.add(getTriggerLevel1Panel(), "pushx, growx, wrap");
			triggerConfigPanel.add(getTriggerLevel2Panel(), "pushx, growx, wrap");
			triggerConfigPanel.add(getHysteresisPanel(), "pushx, growx, wrap");

		}
		return triggerConfigPanel;
	}

	private JPanel triggerOffsetPanel;

	private JTextField triggerOffsetTextField;

	private JLabel wideBandTimeResolutionLabel;

	private JLabel wideBandTimeSpanLabel;

	private JCheckBox wideAutoRangeYCheckBox;

	private JCheckBox wideBandSelectionCheckBox;

	private JTabbedPane transientPlotTabbedPane;

	private JCheckBox narrBandSelectionCh;

	private JPanel getTriggerOffsetPanel() {
		if (triggerOffsetPanel == null) {
			triggerOffsetPanel = new JPanel(new MigLayout("insets 0"));

			triggerOffsetPanel.add(new JLabel("Offset"), "pushx");
			triggerOffsetPanel.add(getTriggerOffsetTextField(), "w 100!, growx");
			triggerOffsetPanel.add(new JLabel("ms"), "w 30!, wrap");
		}
		return triggerOffsetPanel;
	}

	private JPanel getTriggerLevel1Panel() {
		if (triggerLevel1Panel == null) {
			triggerLevel1Panel = new JPanel(new MigLayout("insets 0"));

			triggerLevel1Panel.add(new JLabel("Level 1"), "pushx");
			triggerLevel1Panel.add(getTriggerLevel1TextField(), "w 100!, growx");
			triggerLevel1Panel.add(new JLabel("MHz"), "w 30!, wrap");
		}
		return triggerLevel1Panel;
	}

	private JPanel getTriggerLevel2Panel() {
		if (triggerLevel2Panel == null) {
			triggerLevel2Panel = new JPanel(new MigLayout("insets 0"));

			triggerLevel2Panel.add(new JLabel("Level 2"), "pushx");
			triggerLevel2Panel.add(getTriggerLevel2TextField(), "w 100!, growx");
			triggerLevel2Panel.add(new JLabel("MHz"), "w 30!, wrap");
		}
		return triggerLevel2Panel;
	}

	private JPanel getHysteresisPanel() {
		if (hysteresisPanel == null) {
			hysteresisPanel = new JPanel(new MigLayout("insets 0"));

			hysteresisPanel.add(new JLabel("Hysteresis"), "pushx");
			hysteresisPanel.add(getHysteresisTextField(), "w 100!, growx");
			hysteresisPanel.add(new JLabel("MHz"), "w 30!, wrap");
		}
		return hysteresisPanel;
	}

	/**
	 * Enter commits the value. For slope types it moves the single marker's height. For window
	 * types it rereads both fields, sets the window centre to their mean and its width to their
	 * difference (1000 and 1300 give centre 1150 and width 300). Unparsable text falls back to
	 * 1000.
	 */
	private JTextField getTriggerLevel1TextField() {
		if (triggerLevel1TextField == null) {
			triggerLevel1TextField = new JTextField("1000");

			triggerLevel1TextField.setHorizontalAlignment(SwingConstants.RIGHT);
			triggerLevel1TextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if (TransientManager.triggerType == TriggerType2.NEGATIVE
							|| TransientManager.triggerType == TriggerType2.POSITIVE) {
						TransientManager.triggerLevel1 = Helper.str2Double(triggerLevel1TextField.getText(), 1e3);
						triggerSingle.setY(TransientManager.triggerLevel1, false);
					} else {
						TransientManager.triggerLevel1 = Helper
								.str2Double(getTriggerLevel1TextField().getText(), 1e3);
						TransientManager.triggerLevel2 = Helper
								.str2Double(getTriggerLevel2TextField().getText(), 1e3);

						triggerWindow.setY((TransientManager.triggerLevel1 + TransientManager.triggerLevel2) / 2, false);
						triggerWindow.setRange(true,
								TransientManager.triggerLevel2 - TransientManager.triggerLevel1, null, null, false);
					}


					refreshPanels();
				}

			});

			// Seeds TransientManager.triggerLevel1 from the default text when the field is first
			// built.
			TransientManager.triggerLevel1 = Helper.str2Double(triggerLevel1TextField.getText(), 1e3);

		}
		return triggerLevel1TextField;
	}

	/**
	 * The field is in ms and stored in seconds, so "2.5" becomes 0.0025. Only the marker matching
	 * the current source and type is moved. The offset is reset to 0 at build time to match the
	 * field's initial text.
	 */
	private JTextField getTriggerOffsetTextField() {
		if (triggerOffsetTextField == null) {
			triggerOffsetTextField = new JTextField("0");

			triggerOffsetTextField.setHorizontalAlignment(SwingConstants.RIGHT);
			triggerOffsetTextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					TransientManager.narrBandTriggerOffset = TransientManager.wideBandTriggerOffset = 1e-3
							* Helper.str2Double(triggerOffsetTextField.getText(), 0.);

					if (TransientManager.triggerSource == TriggerSource2.EXTERNAL) {
						triggerExternal.setX(TransientManager.wideBandTriggerOffset, false);
					} else if (TransientManager.triggerType == TriggerType2.NEGATIVE
							|| TransientManager.triggerType == TriggerType2.POSITIVE) {
						triggerSingle.setX(TransientManager.wideBandTriggerOffset, false);
					} else {
						triggerWindow.setX(TransientManager.wideBandTriggerOffset, false);
					}
					refreshPanels();
				}

			});
			TransientManager.narrBandTriggerOffset = TransientManager.wideBandTriggerOffset = 0.;

		}
		return triggerOffsetTextField;
	}

	/**
	 * Always treats the pair as a window, since the level 2 row is only visible for window types.
	 * Unparsable text falls back to 1000 in the listener, while the initial seed below falls back
	 * to 1300.
	 */
	private JTextField getTriggerLevel2TextField() {
		if (triggerLevel2TextField == null) {
			triggerLevel2TextField = new JTextField("1300");
			triggerLevel2TextField.setHorizontalAlignment(SwingConstants.RIGHT);
			triggerLevel2TextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					TransientManager.triggerLevel1 = Helper
							.str2Double(getTriggerLevel1TextField().getText(), 1e3);
					TransientManager.triggerLevel2 = Helper
							.str2Double(getTriggerLevel2TextField().getText(), 1e3);

					triggerWindow.setY((TransientManager.triggerLevel1 + TransientManager.triggerLevel2) / 2, false);
					triggerWindow.setRange(true, TransientManager.triggerLevel2 - TransientManager.triggerLevel1, null,
							null, false);
					refreshPanels();

				}

			});
			TransientManager.triggerLevel2 = Helper.str2Double(triggerLevel2TextField.getText(), 1.3e3);

		}
		return triggerLevel2TextField;
	}

	/**
	 * Shown in MHz with six decimals and stored in Hz; invalid text keeps the previous value. The
	 * new width becomes the slope marker's range.
	 */
	private JTextField getHysteresisTextField() {
		if (hysteresisTextField == null) {
			hysteresisTextField = new JTextField(String.format("%.6f", TransientManager.hysteresis / 1e6));
			hysteresisTextField.setHorizontalAlignment(SwingConstants.RIGHT);
			hysteresisTextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					TransientManager.hysteresis = 1e6
							* Helper.str2Double(hysteresisTextField.getText(), TransientManager.hysteresis / 1e6);
					triggerSingle.setRange(true, TransientManager.hysteresis / 1e6, null, null, false);
					refreshPanels();

				}

			});
		}
		return hysteresisTextField;
	}

	/**
	 * Lists every TriggerSource2, so index 2 is EXTERNAL, which enterPanel enables only when the
	 * device reports an external trigger. Free Run hides the whole trigger block. Selecting 1 and
	 * then 0 runs the listener at build time and leaves Free Run selected.
	 */
	private APComboBox<TriggerSource2> getTriggerSourceComboBox() {
		if (triggerSourceComboBox == null) {
			triggerSourceComboBox = new APComboBox<>();

			for (TriggerSource2 source : TriggerSource2.values()) {
				triggerSourceComboBox.addItem(source, true);
			}
			triggerSourceComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					TransientManager.triggerSource = (TriggerSource2) triggerSourceComboBox.getSelectedItem();
					getTriggerConfigPanel().setVisible(TransientManager.triggerSource != TriggerSource2.NO_TRIGGER);
					getTriggerTypeComboBox().setVisible(TransientManager.triggerSource != TriggerSource2.NO_TRIGGER);
					getTriggerTypeCheckBox().setVisible(TransientManager.triggerSource != TriggerSource2.NO_TRIGGER);
					refreshTriggerVisibility();
					refreshPanels();
				}
			});
			triggerSourceComboBox.setSelectedIndex(1);
			triggerSourceComboBox.setSelectedIndex(0);
		}
		return triggerSourceComboBox;
	}

	/**
	 * Maps the two labels to TransientAnalyzerTab.TriggerRepeat. The default, index 1, makes
	 * measurements continuous.
	 */
	private JComboBox<String> getRepeatingMeasurementComboBox() {
		if (repeatingMeasurementComboBox == null) {
			final Map<String, TransientAnalyzerTab.TriggerRepeat> spanMap = new HashMap<String, TransientAnalyzerTab.TriggerRepeat>();
			final List<String> list = new ArrayList<String>();
			String entry;
			entry = "single";
			spanMap.put(entry, TransientAnalyzerTab.TriggerRepeat.SINGLE);
			list.add(entry);

			entry = "continuous";
			spanMap.put(entry, TransientAnalyzerTab.TriggerRepeat.CONTINUOUS);
			list.add(entry);

			repeatingMeasurementComboBox = new JComboBox<String>(list.toArray(new String[list.size()]));
			repeatingMeasurementComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					TransientAnalyzerTab.TriggerRepeat selectedRule = spanMap.get(repeatingMeasurementComboBox
							.getSelectedItem());
					TransientManager.triggerRepeating = selectedRule;
				}
			});
			repeatingMeasurementComboBox.setSelectedIndex(1);
		}
		return repeatingMeasurementComboBox;
	}

	/**
	 * Declaration order doubles as the combo index in getTriggerSourceComboBox and enterPanel, so
	 * reordering these constants changes which entry index 2 enables or disables.
	 */
	public enum TriggerSource2 {
		NO_TRIGGER("Free Run"), INTERNAL("Internal"), EXTERNAL("External");
		String label;

		private TriggerSource2(String lab) {
			this.label = lab;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * cmd is the short form returned by getCommand, kept separate from the display label. Order
	 * matters for the index-based enabling in refreshTriggerVisibility.
	 */
	public enum TriggerType2 {
		POSITIVE("Positive Slope", "POS"), NEGATIVE("Negative Slope", "NEG"), IN("Entering Window",
				"IN"), OUT("Exiting Window", "OUT");
		String label, cmd;

		private TriggerType2(String lab, String command) {
			this.label = lab;
			this.cmd = command;
		}

		public String getCommand() {
			return cmd;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public enum TriggerRepeat2 {
		SINGLE, CONTINUOUS;
	}

	/**
	 * The top row holds the autorange, time span and time resolution controls shared by both
	 * charts; the tabbed charts fill the rest.
	 */
	private JPanel getFvsTPlotPanel() {
		if (fvsTPanel == null) {
			fvsTPanel = new JPanel(new MigLayout("", "", ""));
			fvsTPanel.setBorder(BorderFactory.createTitledBorder(null, "Frequency vs Time", TitledBorder.LEFT,
					TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

			fvsTPanel.add(getWideAutoRangeYCheckBox(), "");
			fvsTPanel.add(getWideBandTimeSpanLabel(), "right, pushx");
			fvsTPanel.add(getWideBandTimeSpanComboBox(), "");
			fvsTPanel.add(getWideBandTimeResolutionLabel(), "");
			fvsTPanel.add(getWideBandTimeResolutionComboBox(), "wrap");
			fvsTPanel.add(getTransientPlotTabbedPane(), "push, grow, spanx");
		}
		return fvsTPanel;
	}

	/**
	 * Each tab header is replaced by a transparent panel holding a checkbox and the tab name, so
	 * each band's enable switch sits in its tab title.
	 */
	private JTabbedPane getTransientPlotTabbedPane() {
		if (transientPlotTabbedPane == null) {
			transientPlotTabbedPane = new JTabbedPane();
			transientPlotTabbedPane.setFocusable(false);

			transientPlotTabbedPane.add("Wide Band", getWideChartPanel());
			transientPlotTabbedPane.add("Narrow Band", getNarrowChartPanel());

			JPanel panel1 = new JPanel(new MigLayout());
			panel1.add(getWideBandSelectionCheckBox(), "");
			panel1.add(new JLabel("Wide Band"), "");
			panel1.setOpaque(false);
			panel1.setFocusable(false);

			JPanel panel2 = new JPanel(new MigLayout());
			panel2.add(getNarrowBandSelectionCheckBox(), "");
			panel2.add(new JLabel("Narrow Band"), "");
			panel2.setOpaque(false);
			panel2.setFocusable(false);

			transientPlotTabbedPane.setTabComponentAt(0, panel1);
			transientPlotTabbedPane.setTabComponentAt(1, panel2);

		}
		return transientPlotTabbedPane;
	}

	/**
	 * Starts unticked, unlike the wide checkbox. Toggling it reruns the time resolution listeners,
	 * because enabling the narrow band raises the minimum divider and greys out the finest
	 * entries.
	 */
	private JCheckBox getNarrowBandSelectionCheckBox() {
		if (narrBandSelectionCh == null) {
			narrBandSelectionCh = new JCheckBox();
			narrBandSelectionCh.setOpaque(false);
			narrBandSelectionCh.setFocusable(false);

			narrBandSelectionCh.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					TransientManager.enableNarrBand = narrBandSelectionCh.isSelected();
					for (ActionListener listener : getWideBandTimeResolutionComboBox().getActionListeners()) {
						listener.actionPerformed(e);
					}
				}
			});
		}
		return narrBandSelectionCh;
	}

	private JCheckBox getWideBandSelectionCheckBox() {
		if (wideBandSelectionCheckBox == null) {
			wideBandSelectionCheckBox = new JCheckBox();
			wideBandSelectionCheckBox.setOpaque(false);
			wideBandSelectionCheckBox.setFocusable(false);

			wideBandSelectionCheckBox.setSelected(true);

			wideBandSelectionCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					TransientManager.enableWideBand = wideBandSelectionCheckBox.isSelected();
				}
			});
		}
		return wideBandSelectionCheckBox;
	}

	/**
	 * The narrow chart plots offsets from the centre, so its markers get the centre in MHz as a y
	 * shift and the current timeFactor for x.
	 */
	private MarkerChartPanel getNarrowChartPanel() {
		if (narrBandChartPanel == null) {

			narrBandChartPanel = new MarkerChartPanel(getNarrowFvsTChart()) {

				private static final long serialVersionUID = -1841381239680283636L;

				// A zoom reset returns to the fixed ±span/2 window (or to autorange) instead of
				// JFreeChart's data-based bounds.
				@Override
				public void restoreAutoBounds() {
					setFixNarrBandFrequencyRange(
							TransientManager.narrBandFreqCenter / 1e6 - TransientManager.narrBandFreqSpan / 1e6 / 2,
							TransientManager.narrBandFreqCenter / 1e6 + TransientManager.narrBandFreqSpan / 1e6 / 2);
				}

				// Save As from the chart's own menu exports only the narrow dataset.
				@Override
				public void doSaveAs() throws IOException {
					String[] name = new String[] { "narrowband transient analysis" };
					eUnit[] xUnit = new eUnit[] { eUnit.s };
					eUnit[] yUnit = new eUnit[] { eUnit.Hz };
					Helper.userSavePlotToFile(narrBandChartPanel, getNarrowFvsTDataset(), name[0], name, xUnit, yUnit,
							"mat,csv,xls,png", "Matlab File,Comma Separated Values,Microsoft Excel,Portable Network Graphics",
							PlotDataset.PlotMeasurementType.VCO_CHARACTERIZATION);
				};

			};

			narrBandChartPanel.setMaximumDrawHeight(10000);
			narrBandChartPanel.setMaximumDrawWidth(10000);
			narrBandChartPanel.setMinimumDrawWidth(10);
			narrBandChartPanel.setMinimumDrawHeight(10);

			// Only marker 1, marker 2 and the external trigger appear on the narrow chart; the
			// slope and window trigger markers live on the wide chart alone.
			List<Marker3> list3 = Arrays.asList(marker1Narrow, marker2Narrow, triggerExternal);
			narrBandChartPanel.setMarkers3(list3, eUnit.s, eUnit.MHz);
			narrBandChartPanel.setMarker3XFactor(TransientManager.timeFactor);
			narrBandChartPanel.setMarker3YShift(TransientManager.narrBandFreqCenter / 1e6);
			narrBandChartPanel.setMouseWheelEnabled(true);

			narrBandChartPanel.setMarkerDraggable(true);
			// Releasing the mouse, for instance after dragging a marker, re-reads both level
			// fields into TransientManager, with 1000 as the fallback for unparsable text.
			narrBandChartPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent arg0) {
					TransientManager.triggerLevel1 = Helper.str2Double(triggerLevel1TextField.getText(), 1e3);
					TransientManager.triggerLevel2 = Helper.str2Double(triggerLevel2TextField.getText(), 1e3);
				}
			});
		}
		return narrBandChartPanel;
	}

	/**
	 * Same construction as the narrow panel, except that no y shift is set, because this chart's y
	 * axis shows absolute frequency in MHz.
	 */
	private MarkerChartPanel getWideChartPanel() {
		if (wideChartPanel == null) {

			wideChartPanel = new MarkerChartPanel(getWideFvsTChart()) {

				private static final long serialVersionUID = -1841381239680283636L;

				@Override
				public void restoreAutoBounds() {
					setFixWideBandFrequencyRange(TransientManager.wideBandRange.lowMHz,
							TransientManager.wideBandRange.highMHz);
				}

				@Override
				public void doSaveAs() throws IOException {
					String[] name = new String[] { "wideband transient analysis" };
					eUnit[] xUnit = new eUnit[] { eUnit.s };
					eUnit[] yUnit = new eUnit[] { eUnit.Hz };
					Helper.userSavePlotToFile(wideChartPanel, getWideFvsTDataset(), name[0], name, xUnit, yUnit,
							"mat,csv,xls,png", "Matlab File,Comma Separated Values,Microsoft Excel,Portable Network Graphics",
							PlotDataset.PlotMeasurementType.VCO_CHARACTERIZATION);
				};

			};

			wideChartPanel.setMaximumDrawHeight(10000);
			wideChartPanel.setMaximumDrawWidth(10000);
			wideChartPanel.setMinimumDrawWidth(10);
			wideChartPanel.setMinimumDrawHeight(10);

			// All five markers are drawn here, including both trigger markers whose y values are
			// levels in MHz.
			List<Marker3> list3 = Arrays.asList(triggerSingle, triggerWindow, marker1Wide, marker2Wide, triggerExternal);
			wideChartPanel.setMarkers3(list3, eUnit.s, eUnit.MHz);
			wideChartPanel.setMarker3XFactor(TransientManager.timeFactor);
			wideChartPanel.setMouseWheelEnabled(true);

			wideChartPanel.setMarkerDraggable(true);
			wideChartPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent arg0) {
					TransientManager.triggerLevel1 = Helper.str2Double(triggerLevel1TextField.getText(), 1e3);
					TransientManager.triggerLevel2 = Helper.str2Double(triggerLevel2TextField.getText(), 1e3);
				}
			});
		}
		return wideChartPanel;
	}

	/**
	 * Stores the choice and reapplies both axis setups, since setFixWideBandFrequencyRange and
	 * setFixNarrBandFrequencyRange read TransientManager.autoRangeYAxis to choose between
	 * autorange and a fixed window.
	 */
	private JCheckBox getWideAutoRangeYCheckBox() {
		if (wideAutoRangeYCheckBox == null) {
			wideAutoRangeYCheckBox = new JCheckBox("Y Axis Autorange");
			wideAutoRangeYCheckBox.setFocusPainted(false);

			wideAutoRangeYCheckBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					TransientManager.autoRangeYAxis = wideAutoRangeYCheckBox.isSelected();
					setFixWideBandFrequencyRange(TransientManager.wideBandRange.lowMHz,
							TransientManager.wideBandRange.highMHz);
					setFixNarrBandFrequencyRange(
							TransientManager.narrBandFreqCenter / 1e6 - TransientManager.narrBandFreqSpan / 1e6 / 2,
							TransientManager.narrBandFreqCenter / 1e6 + TransientManager.narrBandFreqSpan / 1e6 / 2);

				}
			});
		}
		return wideAutoRangeYCheckBox;
	}

	/**
	 * Entries run 10, 20, 50 µs and onward in 1-2-5 steps into the seconds range, then 30 s ("30.0
	 * s") and 60 s ("1.0 min"); index 6 is 1 ms. Labels are map keys, so each label must be
	 * unique.
	 */
	private APComboBox<String> getWideBandTimeSpanComboBox() {
		if (wideBandTimeSpanComboBox == null) {
			final Map<String, Double> strToSpanMap = new HashMap<String, Double>();
			final List<String> list = new ArrayList<String>();

			// add times between 10 us and 10 s
			for (double span = 10e-6; span <= 10; span *= 10) {
				addTimeSpanToMap(span, strToSpanMap, list);
				if (span < 10) {
					addTimeSpanToMap(2 * span, strToSpanMap, list);
				}
				if (span < 10) {
					addTimeSpanToMap(5 * span, strToSpanMap, list);
				}
			}

			// add times above 10 s
			addTimeSpanToMap(30, strToSpanMap, list);
			addTimeSpanToMap(60, strToSpanMap, list);

			wideBandTimeSpanComboBox = new APComboBox<>();
			for (String str : list) {
				wideBandTimeSpanComboBox.addItem(str, true);
			}
			wideBandTimeSpanComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// Picks the time unit from the span: above 1 s seconds, above 1 ms
					// milliseconds, above 1 µs microseconds, otherwise nanoseconds. For example, 5
					// ms gives timeFactor 1e3 and the axis label "Time [ms]". Plotted x values and
					// marker readouts are multiplied by timeFactor.
					double selectedSpan = strToSpanMap.get(wideBandTimeSpanComboBox.getSelectedItem());

					TransientManager.wideBandTimeSpan = selectedSpan;

					if (TransientManager.wideBandTimeSpan > 1) {
						TransientManager.timeFactor = 1.;
						TransientManager.timeUnitStr = "s";
					} else if (TransientManager.wideBandTimeSpan > 1e-3) {
						TransientManager.timeFactor = 1e3;
						TransientManager.timeUnitStr = "ms";
					} else if (TransientManager.wideBandTimeSpan > 1e-6) {
						TransientManager.timeFactor = 1e6;
						TransientManager.timeUnitStr = "\u00b5s";
					} else {
						TransientManager.timeFactor = 1e9;
						TransientManager.timeUnitStr = "ns";
					}
					getWideChartPanel().setMarker3XFactor(TransientManager.timeFactor);
					getNarrowChartPanel().setMarker3XFactor(TransientManager.timeFactor);

					getNarrowFvsTChart().getXYPlot().getDomainAxis()
							.setLabel(String.format("Time [%s]", TransientManager.timeUnitStr));
					getWideFvsTChart().getXYPlot().getDomainAxis()
							.setLabel(String.format("Time [%s]", TransientManager.timeUnitStr));
					// The resolution listeners rerun so the divider keeps the point count between
					// 10 and 6000 for the new span. Both axes are then reset so time runs from 0
					// to 1.01 × span in display units.
					for (ActionListener listener : getWideBandTimeResolutionComboBox().getActionListeners()) {
						listener.actionPerformed(arg0);
					}

					setFixWideBandFrequencyRange(TransientManager.wideBandRange.lowMHz,
							TransientManager.wideBandRange.highMHz);
					setFixNarrBandFrequencyRange(
							TransientManager.narrBandFreqCenter / 1e6 - TransientManager.narrBandFreqSpan / 1e6 / 2,
							TransientManager.narrBandFreqCenter / 1e6 + TransientManager.narrBandFreqSpan / 1e6 / 2);
				}

			});
			// Index 6, 1 ms, is the starting span. wideBandTimeSpan is stored before the listener
			// first calls the resolution box getter, so that box's own initial check already sees
			// this span.
			wideBandTimeSpanComboBox.setSelectedIndex(6);
		}
		return wideBandTimeSpanComboBox;
	}

	/**
	 * Scales the x of each vertical or unoriented marker in proportion to the new span. The wide
	 * chart's time axis bounds are divided by timeFactor to get seconds, matching the markers' x.
	 */
	protected void scaleVerticalMarkers(List<Marker3> markerList, double newSpan, double previousSpan) {

		final Range xRange = getWideChartPanel().getChart().getXYPlot().getDomainAxis().getRange();
		final double xl = xRange.getLowerBound() / TransientManager.timeFactor;
		final double xu = xRange.getUpperBound() / TransientManager.timeFactor;
		final double alpha = 1e-2;
		for (Marker3 m : markerList) {
			if (m.getOrientation() == Orientation.VERTICAL || m.getOrientation() == Orientation.NONE) {

				Log.d("previousSpan: %s,  newSpan: %s, limits [%s,%s]", UnitConverter.time2Str(previousSpan),
						UnitConverter.time2Str(newSpan), UnitConverter.time2Str(xl), UnitConverter.time2Str(xu));
				// For example, a marker at 0.4 ms moves to 4 ms when the span goes from 1 ms to 10
				// ms. If the axis still ends at 1.01 ms, 4 ms is past the upper bound and the
				// marker is pulled to 99% of the axis width. A marker below the lower bound goes
				// to 1% of the width.
				m.setX(m.getX() / previousSpan * newSpan);
				if (m.getX() < xl) {
					m.setX(xl + (xu - xl) * alpha);
				}
				if (m.getX() > xu) {
					m.setX(xl + (xu - xl) * (1 - alpha));
				}
			}
		}
		refreshPanels();
	}

	/**
	 * Appends in call order, so the list order is the combo order; the map only serves lookup.
	 */
	private void addTimeSpanToMap(double span, Map<String, Double> strToSpanMap, List<String> list) {
		final String entry = String.format("%s", getTimeSpanString(span));
		strToSpanMap.put(entry, span);
		list.add(entry);
	}

	/**
	 * Chooses the unit by magnitude. Spans under 1 s are rounded to whole units (2e-5 gives "20
	 * µs", 0.5 gives "500 ms"); seconds and minutes keep one decimal.
	 */
	private String getTimeSpanString(double spanS) {
		if (spanS >= 1e3) {
			return String.format("%.1f hr", spanS / 3600);
		} else if (spanS >= 60) {
			return String.format("%.1f min", spanS / 60);
		} else if (spanS >= 1) {
			return String.format("%.1f s", spanS);
		} else if (spanS >= 1e-3) {
			return String.format("%.0f ms", spanS * 1e3);
		} else if (spanS >= 1e-6) {
			return String.format("%.0f \u00b5s", spanS * 1e6);
		} else if (spanS >= 1e-9) {
			return String.format("%.0f ns", spanS * 1e9);
		} else {
			return String.format("%f s", spanS);
		}
	}

	/**
	 * Each entry is a divider of the 1.25e8 base rate, labelled with the sample interval div /
	 * 1.25e8 (4 gives "32 ns", 250 gives "2 µs"). fs / 8 is integer division equal to 1. The list
	 * is therefore 4, 8, 16, 32, 64, then 125, 250 and 625 times 1, 10, 100, 1000 and 10000, then
	 * 12500000 ("100 ms"): 21 entries.
	 */
	private APComboBox<String> getWideBandTimeResolutionComboBox() {
		if (wideBandSpanSamplingRateComboBox == null) {
			final Map<String, Integer> dTToDivMap = new HashMap<String, Integer>();
			final List<String> list = new ArrayList<String>();

			final double start = 1.25e8;
			final int fs = 8;

			addDividerToMap(4 * (fs / 8), start, dTToDivMap, list);
			addDividerToMap(8 * (fs / 8), start, dTToDivMap, list);
			addDividerToMap(16 * (fs / 8), start, dTToDivMap, list);
			addDividerToMap(32 * (fs / 8), start, dTToDivMap, list);
			addDividerToMap(64 * (fs / 8), start, dTToDivMap, list);

			for (int resUs = (fs / 8); resUs < 1e5; resUs *= 10) {
				addDividerToMap(1 * 1000 * resUs / 8, start, dTToDivMap, list);
				addDividerToMap(2 * 1000 * resUs / 8, start, dTToDivMap, list);
				addDividerToMap(5 * 1000 * resUs / 8, start, dTToDivMap, list);
			}

			addDividerToMap(12500000, start, dTToDivMap, list);

			wideBandSpanSamplingRateComboBox = new APComboBox<>();
			for (String str : list) {
				wideBandSpanSamplingRateComboBox.addItem(str, true);
			}
			wideBandSpanSamplingRateComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// Narrow band filters need coarse enough sampling. With the narrow band on,
					// 1.25 MHz requires a divider of at least 32 (256 ns) and 200 kHz at least 625
					// (5 µs).
					int minAllowedDiv = 1;
					if (TransientManager.enableNarrBand
							&& TransientManager.narrBandFreqSpanFilter == NarrowBandSpan.SPAN_1M25) {
						minAllowedDiv = 32;
					}
					if (TransientManager.enableNarrBand
							&& TransientManager.narrBandFreqSpanFilter == NarrowBandSpan.SPAN_0M2) {
						minAllowedDiv = 625;
					}

					// gray out lower settings if the narrowband is enabled
					if (TransientManager.enableNarrBand) {
						// upToIndex matches those minima by list position: index 3 is divider 32
						// and index 7 is 625. Entries before it are disabled, and a selection
						// below it is moved up to it.
						int upToIndex = 0;
						if (TransientManager.narrBandFreqSpanFilter == NarrowBandSpan.SPAN_1M25) {
							upToIndex = 3;
						}
						if (TransientManager.narrBandFreqSpanFilter == NarrowBandSpan.SPAN_0M2) {
							upToIndex = 7;
						}
						for (int i = 0; i < upToIndex; i++) {
							wideBandSpanSamplingRateComboBox.setEnabled(i, false);
						}
						for (int i = upToIndex; i < wideBandSpanSamplingRateComboBox.getItemCount(); i++) {
							wideBandSpanSamplingRateComboBox.setEnabled(i, true);
						}
						if (wideBandSpanSamplingRateComboBox.getSelectedIndex() < upToIndex) {
							wideBandSpanSamplingRateComboBox.setSelectedIndex(upToIndex);
						}
					} else {
						for (int i = 0; i < wideBandSpanSamplingRateComboBox.getItemCount(); i++) {
							wideBandSpanSamplingRateComboBox.setEnabled(i, true);

						}
					}

					String newDivStr = (String) wideBandSpanSamplingRateComboBox.getSelectedItem();
					int selectedDiv = dTToDivMap.get(newDivStr);

					// The divider is stepped until span × 1.25e8 / div lies between 10 and 6000
					// points and is not below the filter minimum. A 10 s span at 250 gives 5e6
					// points, so it climbs to 250000 (2 ms) for 5000 points. A 10 µs span at 250
					// gives 5 points, so it drops to 125 (1 µs) for exactly 10.
					final int MAX_ALLOWED_POINTS = 6000;
					final int MIN_ALLOWED_POINTS = 10;

					double currentDiv = selectedDiv;
					final double span = TransientManager.wideBandTimeSpan;

					while (span * start / currentDiv < MIN_ALLOWED_POINTS) {
						newDivStr = findNextSmallerDiv(currentDiv, newDivStr, list, dTToDivMap);
						currentDiv = dTToDivMap.get(newDivStr);
					}
					while (span * start / currentDiv > MAX_ALLOWED_POINTS) {
						newDivStr = findNextLargerDiv(currentDiv, newDivStr, list, dTToDivMap);
						currentDiv = dTToDivMap.get(newDivStr);
					}
					while (currentDiv < minAllowedDiv) {
						newDivStr = findNextLargerDiv(currentDiv, newDivStr, list, dTToDivMap);
						currentDiv = dTToDivMap.get(newDivStr);
					}
					// The box is changed only when the divider moved. selectedDiv is then read
					// back from the box, so wideBandTimeDiv holds whatever divider the box ends up
					// showing.
					if (currentDiv != selectedDiv) {
						getWideBandTimeResolutionComboBox().setSelectedItem(newDivStr);
						selectedDiv = dTToDivMap.get(wideBandSpanSamplingRateComboBox.getSelectedItem());
					}

					TransientManager.wideBandTimeDiv = selectedDiv;

				}

				// Returns the label of the smallest divider above div; when none is larger, the
				// given label comes back unchanged.
				private String findNextLargerDiv(double div, String str, List<String> list,
						Map<String, Integer> dTToDivMap) {
					double min = Double.MAX_VALUE;
					for (String s : list) {
						final double candidate = dTToDivMap.get(s);
						if (candidate > div) {
							if (candidate < min) {
								min = candidate;
								str = s;
							}
						}
					}
					return str;
				}

				// Returns the label of the largest divider below div, or the given label when none
				// is smaller.
				private String findNextSmallerDiv(double div, String str, List<String> list,
						Map<String, Integer> dTToDivMap) {
					double max = 0;
					for (String s : list) {
						final double candidate = dTToDivMap.get(s);
						if (candidate < div) {
							if (candidate > max) {
								max = candidate;
								str = s;
							}
						}
					}
					return str;
				}
			});
			// Index 6 is divider 250 (2 µs). With the 1 ms starting span that is 500 points,
			// inside the limits.
			wideBandSpanSamplingRateComboBox.setSelectedIndex(6);
		}
		return wideBandSpanSamplingRateComboBox;
	}

	/**
	 * The interval is div / start seconds, so divider 625 gives 5e-6 s and the label "5 µs".
	 */
	private void addDividerToMap(int div, double start, Map<String, Integer> dTToDivMap, List<String> list) {
		final double dT = div / start;
		final String entry = String.format("%s", getTimeResolutionString(dT));
		dTToDivMap.put(entry, div);
		list.add(entry);
	}

	/**
	 * Whole units below 1 s, one decimal from 1 to 10 s and none above; for example, 5.12e-7 s
	 * becomes "512 ns".
	 */
	private String getTimeResolutionString(double deltaT) {
		if (deltaT >= 10) {
			return String.format("%.0f s", deltaT);
		} else if (deltaT >= 1) {
			return String.format("%.1f s", deltaT);
		} else if (deltaT >= 1e-3) {
			return String.format("%.0f ms", deltaT * 1e3);
		} else if (deltaT >= 1e-6) {
			return String.format("%.0f \u00b5s", deltaT * 1e6);
		} else {
			return String.format("%.0f ns", deltaT * 1e9);
		}
	}

	private JLabel getWideBandTimeSpanLabel() {
		if (wideBandTimeSpanLabel == null) {
			wideBandTimeSpanLabel = new JLabel("Time Span");
		}
		return wideBandTimeSpanLabel;
	}

	private JLabel getWideBandTimeResolutionLabel() {
		if (wideBandTimeResolutionLabel == null) {
			wideBandTimeResolutionLabel = new JLabel("Time Resolution");
		}
		return wideBandTimeResolutionLabel;
	}

	/**
	 * The series is added to the dataset before the chart is created; setWideBandTrace later reads
	 * it as series 0. With autoRangeIncludesZero off, autorange fits the data instead of
	 * stretching down to 0 MHz.
	 */
	private JFreeChart getWideFvsTChart() {
		if (wideFvsTChart == null) {

			final XYSeries series = new XYSeries("wideFvsT series");
			getWideFvsTDataset().addSeries(series);

			wideFvsTChart = ChartFactory.createXYLineChart(null, "Time [s]", "Frequency [MHz]", getWideFvsTDataset(),
					PlotOrientation.VERTICAL, false, false, false);

			ConfigManager.colorizeChart(wideFvsTChart);
			((NumberAxis) wideFvsTChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
			wideFvsTChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));

		}
		return wideFvsTChart;
	}

	/**
	 * With autorange on, the y axis fits the data plus 10% margins. Otherwise it is pinned to the
	 * given MHz range with no margins, and that range is also set as the axis default auto range.
	 * The x axis always runs from 0 to 1.01 × span in display units, for example 5.05 for a 5 ms
	 * span.
	 */
	protected void setFixWideBandFrequencyRange(double lowMHz, double highMHz) {
		if (TransientManager.autoRangeYAxis) {
			getWideFvsTChart().getXYPlot().getRangeAxis().setAutoRange(true);
			getWideFvsTChart().getXYPlot().getRangeAxis().setLowerMargin(0.1);
			getWideFvsTChart().getXYPlot().getRangeAxis().setUpperMargin(0.1);
		} else {
			Range r = new Range(lowMHz, highMHz);
			getWideFvsTChart().getXYPlot().getRangeAxis().setLowerMargin(0.);
			getWideFvsTChart().getXYPlot().getRangeAxis().setUpperMargin(0.);
			((NumberAxis) getWideFvsTChart().getXYPlot().getRangeAxis()).setDefaultAutoRange(r);
			((NumberAxis) getWideFvsTChart().getXYPlot().getRangeAxis()).setAutoRange(false);
			((NumberAxis) getWideFvsTChart().getXYPlot().getRangeAxis()).setRange(r);
		}

		getWideFvsTChart().getXYPlot().getDomainAxis().setRange(0, TransientManager.wideBandTimeSpan
				* TransientManager.timeFactor * 1.01);
	}

	/**
	 * Only the width of lowMHz to highMHz matters, because the narrow chart shows offsets from the
	 * centre. 2375 to 2425 MHz and -25 to 25 both give a y range of -25 to +25.
	 */
	protected void setFixNarrBandFrequencyRange(double lowMHz, double highMHz) {
		if (TransientManager.autoRangeYAxis) {
			getNarrowFvsTChart().getXYPlot().getRangeAxis().setAutoRange(true);
			getNarrowFvsTChart().getXYPlot().getRangeAxis().setLowerMargin(0.1);
			getNarrowFvsTChart().getXYPlot().getRangeAxis().setUpperMargin(0.1);
		} else {
			Range r = new Range(-(highMHz-lowMHz)/2, +(highMHz-lowMHz)/2);
			getNarrowFvsTChart().getXYPlot().getRangeAxis().setLowerMargin(0.);
			getNarrowFvsTChart().getXYPlot().getRangeAxis().setUpperMargin(0.);
			((NumberAxis) getNarrowFvsTChart().getXYPlot().getRangeAxis()).setDefaultAutoRange(r);
			((NumberAxis) getNarrowFvsTChart().getXYPlot().getRangeAxis()).setAutoRange(false);
			((NumberAxis) getNarrowFvsTChart().getXYPlot().getRangeAxis()).setRange(r);
		}

		getNarrowFvsTChart().getXYPlot().getDomainAxis().setRange(0, TransientManager.wideBandTimeSpan
				* TransientManager.timeFactor * 1.01);
	}

	private XYSeriesCollection getWideFvsTDataset() {
		if (wideFvsTDataset == null) {
			wideFvsTDataset = new XYSeriesCollection();

		}
		return wideFvsTDataset;
	}

	private XYSeriesCollection getNarrowFvsTDataset() {
		if (narrowFvsTDataset == null) {
			narrowFvsTDataset = new XYSeriesCollection();

		}
		return narrowFvsTDataset;
	}

	/**
	 * Built like the wide chart. The y axis is then set to ±span/2 around zero and given the
	 * custom tick formatter below.
	 */
	private JFreeChart getNarrowFvsTChart() {
		if (narrowFvsTChart == null) {

			final XYSeries series = new XYSeries("narrowFvsT series");
			getNarrowFvsTDataset().addSeries(series);

			narrowFvsTChart = ChartFactory.createXYLineChart(null, "Time [s]", "Frequency Difference [Hz]",
					getNarrowFvsTDataset(), PlotOrientation.VERTICAL, false, false, false);

			ConfigManager.colorizeChart(narrowFvsTChart);
			((NumberAxis) narrowFvsTChart.getXYPlot().getRangeAxis()).setAutoRangeIncludesZero(false);
			narrowFvsTChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));
			setFixNarrBandFrequencyRange(
					TransientManager.narrBandFreqCenter / 1e6 - TransientManager.narrBandFreqSpan / 1e6 / 2,
					TransientManager.narrBandFreqCenter / 1e6 + TransientManager.narrBandFreqSpan / 1e6 / 2);

			final NumberAxis xAxis = (NumberAxis) narrowFvsTChart.getXYPlot().getRangeAxis();
			final NumberFormat deltaFormat = new NumberFormat() {

				private static final long serialVersionUID = -7118131076545139447L;

				// Rounds the larger magnitude of the two range ends down to a power of 1000 and
				// returns the negated exponent. A range of -22.5 to 22.5 gives 0; -0.1 to 0.1
				// gives 3, because log10 0.1 = -1 and floor(-1/3) = -1.
				private int getSignificantBitsFromAxisRange(final Range range) {
					final double absLow = Math.abs(range.getLowerBound());
					final double absHigh = Math.abs(range.getUpperBound());
					final double da = 3 * Math.floor(Math.log10(absLow) / 3);
					final double db = 3 * Math.floor(Math.log10(absHigh) / 3);
					return (int) -Math.max(da, db);
				}

				// A zero tick is labelled with the centre itself: 2.4e9 Hz gives d = -9, so the
				// text is "2.4" followed by getPrefix(9). Other ticks show the offset times 10^d
				// with a forced sign, followed by getPrefix(6 - d); the 6 accounts for values
				// being in MHz. With range ±0.1, a tick at 0.05 prints "+50" and getPrefix(3).
				private String getString(final double freqMHz) {
					if (freqMHz == 0) {
						final DecimalFormat form = new DecimalFormat("0.#########");
						final int d = getSignificantBitsFromAxisRange(
								new Range(TransientManager.narrBandFreqCenter, TransientManager.narrBandFreqCenter));
						return String.format("%s%s", form.format(TransientManager.narrBandFreqCenter * Math.pow(10, d)),
								UnitConverter.getPrefix(-d));
					}
					final DecimalFormat form = new DecimalFormat("+0.##########;-#");
					final int d = getSignificantBitsFromAxisRange(xAxis.getRange());
					return String.format("%s%s", form.format(freqMHz * Math.pow(10, d)),
							UnitConverter.getPrefix(6 - d));
				}

				// Both numeric overloads go through getString; the long value is widened to
				// double.
				@Override
				public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
					return toAppendTo.append(getString(number));
				}

				@Override
				public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
					return toAppendTo.append(getString(number));
				}

				// Parsing is not supported and always returns null, so this format serves only for
				// printing tick labels.
				@Override
				public Number parse(String source, ParsePosition parsePosition) {
					return null;
				}
			};
			((NumberAxis) narrowFvsTChart.getXYPlot().getRangeAxis()).setNumberFormatOverride(deltaFormat);

		}
		return narrowFvsTChart;
	}

	/**
	 * Empty: this tab does not use reference measurements.
	 */
	@Override
	public void setRefMeasurement(RefMeas refMeas) {
	}

	/**
	 * Works on a copy, so the trace array passed in is left intact. Values of 1 or less and
	 * magnitudes above about 1.8e306 become NaN, so {0, 1.5, 2e307} becomes {NaN, 1.5, NaN}. Null
	 * passes straight through.
	 */
	private double[] prepareHistData(double[] data) {
		if (data == null) {
			return data;
		}
		final double[] histData = data.clone();

		for (int i = 0; i < histData.length; i++) {
			if (histData[i] <= 1) {
				histData[i] = Double.NaN;
			}
			if (histData[i] < -1.7976931348623156E306) {
				histData[i] = Double.NaN;
			}
			if (histData[i] > 1.7976931348623156E306) {
				histData[i] = Double.NaN;
			}
		}
		return histData;
	}

	/**
	 * Builds a fresh 50-bin relative-frequency histogram and puts it on wideHistChartPanel. Null
	 * data, or an IllegalArgumentException from addSeries (which is dropped), leaves the dataset
	 * empty and an empty histogram is shown.
	 */
	private void setWideHistData(double[] data) {
		final double[] histData = prepareHistData(data);
		final HistogramDataset histDataset = new HistogramDataset();
		histDataset.setType(HistogramType.RELATIVE_FREQUENCY);
		try {
			if (histData != null) {
				histDataset.addSeries("H1", histData, 50);
			}
		} catch (IllegalArgumentException e) {
		}

		final JFreeChart histChart = ChartFactory.createHistogram(null, "Frequency [MHz]", "Density", histDataset,
				PlotOrientation.VERTICAL, false, false, false);

		// Flat bars: zero margin, plain painter, and no outline, shadow or gradient.
		XYBarRenderer renderer = new XYBarRenderer(0.0);
		renderer.setBarPainter(new StandardXYBarPainter());
		renderer.setDrawBarOutline(false);
		renderer.setShadowVisible(false);
		renderer.setGradientPaintTransformer(null);
		((XYPlot) histChart.getPlot()).setRenderer(renderer);

		histChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));
		wideHistChartPanel.setChart(histChart);

	}

	/**
	 * Expects two rows, times and values, with at least two points; anything else is ignored.
	 * Points are added without per-point notification, one change event follows, and the resulting
	 * line chart replaces whatever wideHistChartPanel showed.
	 */
	private void setWideDebugTimeData(double[][] data) {
		if (data == null || data.length != 2 || data[0].length < 2) {
			return;
		}
		final XYSeriesCollection col = new XYSeriesCollection();
		XYSeries series = new XYSeries("wideTime");
		for (int i = 0; i < data[0].length; i++) {
			series.add(data[0][i], data[1][i], false);
		}
		series.fireSeriesChanged();
		col.addSeries(series);

		final JFreeChart histChart = ChartFactory.createXYLineChart(null, "Time [s]", "Voltage []", col,
				PlotOrientation.VERTICAL, false, false, false);
		ConfigManager.colorizeChart(histChart);

		histChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));
		wideHistChartPanel.setChart(histChart);
	}

	/**
	 * Same as the wide version but without colorizeChart. The chart goes to wideHistChartPanel,
	 * the only histogram panel this tab has.
	 */
	private void setNarrowDebugTimeData(double[][] data) {
		if (data == null || data.length != 2 || data[0].length < 2) {
			return;
		}
		final XYSeriesCollection col = new XYSeriesCollection();
		XYSeries series = new XYSeries("narrowTime");
		for (int i = 0; i < data[0].length; i++) {
			series.add(data[0][i], data[1][i], false);
		}
		series.fireSeriesChanged();
		col.addSeries(series);

		final JFreeChart histChart = ChartFactory.createXYLineChart(null, "Time [s]", "Voltage []", col,
				PlotOrientation.VERTICAL, false, false, false);

		histChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));
		wideHistChartPanel.setChart(histChart);
	}

	/**
	 * Replaces the wide trace; null simply clears it. data[0] holds times in seconds, scaled by
	 * timeFactor into display units (0.0025 s at factor 1e3 plots at 2.5), and data[1] holds
	 * frequencies. Adding with notify false and firing once avoids a redraw per point.
	 */
	public void setWideBandTrace(double[][] data, PlotInfo pi) {
		final XYSeries s = getWideFvsTDataset().getSeries(0);
		s.clear();
		if (data != null) {

			for (int i = 0; i < data[0].length; i++) {
				s.add(data[0][i] * TransientManager.timeFactor, data[1][i], false);
			}
			s.fireSeriesChanged();
		}

	}

	/**
	 * Same as the wide setter. While showHistogramms is set, the frequency row also feeds the
	 * histogram, which is emptied when data is null.
	 */
	public void setNarrowBandTrace(double[][] data, PlotInfo pi) {
		final XYSeries s = getNarrowFvsTDataset().getSeries(0);
		s.clear();
		if (data != null) {

			for (int i = 0; i < data[0].length; i++) {
				s.add(data[0][i] * TransientManager.timeFactor, data[1][i], false);
			}
			s.fireSeriesChanged();
		}

		if (TransientManager.showHistogramms) {
			this.setWideHistData(data == null ? null : data[1]);
		}

	}

	/**
	 * Appends a chunk to a rolling display; null leaves the trace untouched. Leading points are
	 * first dropped while their plotted x, already scaled by timeFactor, is below
	 * firstDataPointToShow, so that threshold must be in the same display unit.
	 */
	public void addWideBandTracePoints(double dataAdd[][], double firstDataPointToShow) {
		final XYSeries s = getWideFvsTDataset().getSeries(0);
		if (dataAdd != null) {
			while (!s.isEmpty() && s.getX(0).doubleValue() < firstDataPointToShow) {
				s.remove(0);
			}
			for (int i = 0; i < dataAdd[0].length; i++) {
				s.add(dataAdd[0][i] * TransientManager.timeFactor, dataAdd[1][i], false);
			}
			s.fireSeriesChanged();
		}
	}

	/**
	 * Same rolling update as addWideBandTracePoints, applied to the narrow band series.
	 */
	public void addNarrowBandTracePoints(double dataAdd[][], double firstDataPointToShow) {
		final XYSeries s = getNarrowFvsTDataset().getSeries(0);
		if (dataAdd != null) {
			while (!s.isEmpty() && s.getX(0).doubleValue() < firstDataPointToShow) {
				s.remove(0);
			}
			for (int i = 0; i < dataAdd[0].length; i++) {
				s.add(dataAdd[0][i] * TransientManager.timeFactor, dataAdd[1][i], false);
			}
			s.fireSeriesChanged();
		}
	}

	/**
	 * Index 0 selects the wide debug view; any other value selects the narrow one.
	 */
	public void debugTimeData(int i, double[][] data) {
		if (i == 0) {
			setWideDebugTimeData(data);
		} else {
			setNarrowDebugTimeData(data);
		}
	}

	/**
	 * Refreshes the device-dependent controls. A disconnected device counts as not 2B, so the
	 * first range box shows. The last 2B range (index 4) is enabled only when the maximum DUT
	 * frequency exceeds 1e10, the histogram toggle only when APVersionControl.debugVersion is set,
	 * and the External source only if the device reports an external trigger.
	 */
	public void enterPanel() {
		ConfigManager.stableFrequency = true;
		refreshMeasurementButtonColor();
		TransientManager.deviceIs2B = ConnectionManager.getCurrentDevice()
				.hasAnalogOrNewer(AnalogBoard.ANALOG20G_2B);
		if (!ConnectionManager.isConnected()) {
			TransientManager.deviceIs2B = false;
		}
		getWideBandFrequencyRangeComboBox().setVisible(!TransientManager.deviceIs2B);
		getWideBandFrequencyRangeComboBox_2B().setVisible(TransientManager.deviceIs2B);
		getWideBandFrequencyRangeComboBox_2B()
				.setEnabled(4, ConnectionManager.getCurrentDevice().getMaxDutFrequency() > 1e10);
		getHistogrammCheckBox().setVisible(APVersionControl.debugVersion);
		final boolean hasExternal = ConnectionManager.getCurrentDevice().hasExternalTrigger();
		getTriggerSourceComboBox().setEnabled(2, hasExternal);
	}

	/**
	 * Printing uses the wide chart panel.
	 */
	public PrintingChartPanel getPrintingChartPanel() {
		return getWideChartPanel();
	}

	/**
	 * Exports the wide chart and its dataset. The two comma lists pair each file extension with
	 * its description by position, and the units passed are seconds and Hz. This path uses
	 * TRANSIENT_ANALYSIS as the measurement type, while each chart's own Save As uses
	 * VCO_CHARACTERIZATION.
	 */
	@Override
	public void userSavePlotToFile() {
		String[] name = new String[] { "Frequency vs Time" };
		eUnit[] xUnit = new eUnit[] { eUnit.s };
		eUnit[] yUnit = new eUnit[] { eUnit.Hz };
		Helper.userSavePlotToFile(getWideChartPanel(), getWideFvsTDataset(), "Transient Analysis", name, xUnit, yUnit,
				"mat,csv,xls,png", "Matlab File,Comma Separated Values,Microsoft Excel,Portable Network Graphics",
				PlotDataset.PlotMeasurementType.TRANSIENT_ANALYSIS);
	}

}
