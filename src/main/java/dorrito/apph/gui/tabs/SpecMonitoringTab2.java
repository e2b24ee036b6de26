/*
 * Builds the spectrum monitoring tab. A column of configuration panels for frequency, amplitude,
 * markers, bandwidth and trace, reference, and measurement sits beside a JFreeChart spectrum plot.
 * Each control writes its value into static fields of SpecManager2, and the frequency, RBW, points
 * and reference controls also send SCPI commands through ConnectionHandler. refreshAxis then
 * rescales the chart from those fields. Traces arrive through setSpectrumTrace or
 * setHoldSpectrumTraces, which refill the shared XYSeriesCollection; refreshMarkerList then
 * interpolates each marker's level from series 0, and mouse listeners on the chart panel let
 * markers be dragged. The reference check and the RBW read-back reach the device only while
 * holding SpecManager2.SEMAPHORE_COMMUNICATION.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Const;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.SpecManager;
import dorrito.apph.config.manager.SpecManager2;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.ISample;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.export.ExportManager;
import dorrito.apph.data.marker.DeltaMarker;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.plot.Dataset;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.chartpanel.APChartPanel2;
import dorrito.apph.gui.component.PrintingChartPanel;
import dorrito.apph.gui.component.button.ArrowButton;
import dorrito.apph.gui.component.button.MarkerColorPicker;
import dorrito.apph.gui.component.frequencybutton.NumberButton2;
import dorrito.apph.gui.component.markerButton.MarkerButton;
import dorrito.apph.gui.component.markerButton.MarkerController;
import dorrito.apph.gui.component.markerButton.MarkerReferenceComboBox;
import dorrito.apph.gui.component.markerButton.PeakButton;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.security.OSUtil;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Components are built lazily by their getters, so whichever getter runs first decides
 * construction order, and several getters seed SpecManager2 fields that later getters read.
 */
public class SpecMonitoringTab2 extends Tab {

	private static final long serialVersionUID = 2698056911700301994L;

	/**
	 * Pixel sizes used in the MigLayout constraint strings of the configuration panels.
	 */
	private static final int LABEL_HEIGHT = 26;
	private static final int LABEL_WIDTH = 120;
	private static final int CONFIGPANEL_WIDTH = 340;
	/**
	 * Frequency limits given to the start, stop and center buttons and used for clamping in
	 * refreshFrequencyRange, where the upper limit drops to 18e9 for one analog board.
	 */
	private static final double FREQUENCY_MIN = 5e6;
	private static final double FREQUENCY_MAX = 40e9;
	/**
	 * Limits of the span button.
	 */
	private static final double SPAN_MIN = 10;
	private static final double SPAN_MAX = 40e9;
	/**
	 * Result of the last reference check, written by checkReferenceThread and read by it to pick
	 * the locked or not-locked branch; static, so shared by every instance of the tab.
	 */
	private static boolean locked = false;
	/**
	 * True while checkReferenceThread runs; the thread returns at once when it is already set, and
	 * the toggle button ignores clicks while it is set.
	 */
	private static boolean running = false;
	/**
	 * Re-entry guard for refreshFrequencyRange, whose button writes can lead back into the same
	 * method through the buttons' value listeners.
	 */
	private static boolean blockFrequencyRangeRefresh = false;
	/**
	 * Four plain markers at fixed start positions; addMarkers hides all of them until a marker row
	 * activates one.
	 */
	final Marker marker1 = new Marker(1, 3.98e9, 0, ISample.eUnit.dBm, true);
	final Marker marker2 = new Marker(2, 3.99e9, 0, ISample.eUnit.dBm, true);
	final Marker marker3 = new Marker(3, 4e9, 0, ISample.eUnit.dBm, true);
	final Marker marker4 = new Marker(4, 4.01e9, 0, ISample.eUnit.dBm, true);
	/**
	 * Each delta marker is built on the plain marker with the same number.
	 */
	final DeltaMarker markerDelta1 = new DeltaMarker(marker1, 4.02e9, 0, ISample.eUnit.dBm, true);
	final DeltaMarker markerDelta2 = new DeltaMarker(marker2, 4.03e9, 0, ISample.eUnit.dBm, true);
	final DeltaMarker markerDelta3 = new DeltaMarker(marker3, 4.03e9, 0, ISample.eUnit.dBm, true);
	final DeltaMarker markerDelta4 = new DeltaMarker(marker4, 4.03e9, 0, ISample.eUnit.dBm, true);
	/**
	 * Filled once by addMarkers. Hit testing, mouse release and refreshMarkerList all walk it in
	 * this order: plain markers first, then delta markers.
	 */
	final ArrayList<Marker> markers = new ArrayList<>();
	private JPanel configFrequencyPanel;
	private JPanel configReferencePanel;
	private JPanel configMarkerPanel;
	private JPanel configTracePanel;
	private JPanel measurementPanel;
	private JPanel morePanel;
	private JPanel spectrumPlotPanel;
	private NumberButton2 nDivButton;
	private NumberButton2 divAmpButton;
	private NumberButton2 freqStartButton;
	private NumberButton2 freqStopButton;
	private NumberButton2 freqCenterButton;
	private NumberButton2 freqSpanButton;
	private NumberButton2 vbwButton;
	private NumberButton2 rbwButton;
	private NumberButton2 refLevelButton;
	private NumberButton2 iterationButton;
	private JFreeChart spectrumChart;
	private XYSeriesCollection spectrumDataset;
	private APChartPanel2 spectrumChartPanel;
	private JToggleButton extRefToggleButton;
	private JComboBox<SpecManager2.AveragingMode> averagingComboBox;
	/**
	 * Marker being dragged. It is set by a mouse press that hits a marker and cleared on release,
	 * and while it is non-null further presses pick no other marker.
	 */
	private Marker currentlySelectedMarker = null;

	/**
	 * Run on a fresh thread by detectReference. It switches board B to the external reference,
	 * polls for lock, and then sets the toggle button and the device's external-reference flag to
	 * the outcome.
	 */
	Runnable checkReferenceThread = new Runnable() {
		@Override
		public void run() {
			if(running) return;
			try {
				// Set before any UI change, so a second click or call during the check returns
				// early.
				running = true;
				getStartButton().setEnabled(false);
				getStartButton().setForeground(Color.gray);
				getExtRefToggleButton().setText(Lang.get(Lang.Str.TRAN_REFDET_CHECK));
				getExtRefToggleButton().setBackground(Const.ENABLE_WAIT_COLOR);
				// Cleared first, so a timeout on the semaphore leads straight to the not-locked
				// branch.
				locked = false;

				// The device is only accessed with the permit. Without it within 3 s the reference
				// counts as not locked, and no release is made.
				if(SpecManager2.SEMAPHORE_COMMUNICATION.tryAcquire(3000, TimeUnit.MILLISECONDS)) {
					// switch to the external reference and poll for lock
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_ATE_SPEC_REFERENCE.addParameter("EXT"));

					// Up to five queries about 100 ms apart; if the third reply is true, the loop
					// exits after two sleeps.
					for(int i=0;i<5;i++) {
						// A reply that cannot be read as a boolean falls back to false and counts
						// as not locked.
						if(ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_SPEC_REFERENCE).asBoolean(false)) {
							locked = true;
							break;
						}
						ThreadManager.sleepMs(100);
					}
					// Released only inside the branch where tryAcquire succeeded, so each release
					// pairs with one acquire.
					SpecManager2.SEMAPHORE_COMMUNICATION.release();
				}
				if(locked) {
					getExtRefToggleButton().setSelected(true);
					getExtRefToggleButton().setText(Lang.get(Lang.Str.TRAN_REFDET_LOCKED));
					getExtRefToggleButton().setBackground(Const.ENABLE_COLOR);
					ConnectionHandler.getCurrentDevice().setExternalReference10MEnabled(true);
				}else { // not locked
					getExtRefToggleButton().setText(Lang.get(Lang.Str.TRAN_REFDET_NOTLOCKED));
					getExtRefToggleButton().setBackground(Const.ENABLE_STOP_COLOR);
					// The not-locked text stays visible for 1.5 s before the button returns to its
					// off state.
					ThreadManager.sleepMs(1500);
					getExtRefToggleButton().setText(Lang.get(Lang.Str.TRAN_REFDET_OFF)); // switch back to off
					getExtRefToggleButton().setSelected(false);
					getExtRefToggleButton().setBackground(Const.DEFAULT_BACKGROUND);
					// The switch back to the internal reference is sent outside the semaphore.
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_ATE_SPEC_REFERENCE.addParameter("INT"));
					ConnectionHandler.getCurrentDevice().setExternalReference10MEnabled(false);
				}
				getStartButton().setForeground(Color.darkGray);
				getStartButton().setEnabled(true);
			} catch (InterruptedException e) {
				Log.exception(e);
			} finally {
				// Cleared on every exit path, including an interrupt, so a later click can start a
				// new check.
				running = false;
			}
		}
	};



	/**
	 * The tab registers itself with SpecManager2 before building the GUI; refreshAxis then applies
	 * the stored level and frequency settings to the freshly built chart.
	 */
	public SpecMonitoringTab2(Gui gui, File folder) {
		super(gui, folder, APDevice.MeasurementType.SPECTRUM_MONITORING_MEASUREMENT_NEW);
		SpecManager2.setSpectrumMonitoringTab(this);
		adaptGUI();
		refreshAxis();
	}


	/**
	 * removeAll first, so a repeated call rebuilds rather than duplicates. The frequency panel is
	 * requested first, and its getter creates the frequency buttons, runs refreshFrequencyRange
	 * and, through refreshAxis, creates the chart.
	 */
	private void adaptGUI() {
		removeAll();
		setLayout(new MigLayout("insets 5", "", ""));

		add(getConfigFrequencyPanel(), String.format("w %d!", CONFIGPANEL_WIDTH));
		// The plot sits in the second column and spans seven rows: the six configuration panels
		// plus the filler label.
		add(getSpectrumPlotPanel(), "grow, pushx, spany 7, wrap");
		add(getConfigReferencePanel(), String.format("w %d!, wrap", CONFIGPANEL_WIDTH));
		add(getConfigMarkerPanel(), String.format("w %d!, wrap", CONFIGPANEL_WIDTH));
		add(getConfigTracePanel(), String.format("w %d!, wrap", CONFIGPANEL_WIDTH));
		add(getMorePanel(), String.format("w %d!, wrap", CONFIGPANEL_WIDTH));
		add(getMeasurementPanel(), String.format("w %d!, wrap", CONFIGPANEL_WIDTH));
		// The empty label takes the leftover vertical space so the panels stay packed at the top.
		add(new JLabel(), "pushy");

		// Runs after every panel is built, so the buttons whose arrows are replaced already exist.
		addFrequencyManipulators();
	}


	/**
	 * Holds only the start button that the Tab base class provides.
	 */
	private JPanel getMeasurementPanel() {
		if(measurementPanel == null) {
			measurementPanel = new JPanel(new MigLayout("insets 10 10 0 10, hidemode 1", "", ""));

			measurementPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.SPEC_REGION_MEASUREMENT), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

			measurementPanel.add(getStartButton(), "spanx, pushx,  w 270!, h 40!, right, wrap");
			measurementPanel.add(new JLabel(), "push, grow, wrap");
		}
		return measurementPanel;
	}


	/**
	 * Holds the external reference toggle with its label.
	 */
	private JPanel getMorePanel() {
		if(morePanel == null) {
			morePanel = new JPanel(new MigLayout("insets 10 10 0 10, hidemode 1", "", ""));

			morePanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.SPEC_REGION_MORE), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

			morePanel.add(new JLabel(Lang.get(Lang.Str.SPEC_PARAM_REFERENCE)), String.format("w %d!", LABEL_WIDTH));
			morePanel.add(getExtRefToggleButton(), "pushx, growx, wrap");
		}
		return morePanel;
	}


	/**
	 * Building this panel creates the RBW, VBW, averaging and iteration controls, whose getters
	 * push their starting values into SpecManager2 and, for RBW and VBW, to the device.
	 */
	private JPanel getConfigTracePanel() {
		if(configTracePanel == null) {
			configTracePanel = new JPanel(new MigLayout("insets 10 10 0 10, hidemode 1", "", ""));

			configTracePanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.SPEC_REGION_BWTRACE), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

			configTracePanel.add(new JLabel(Lang.get(Lang.Str.SPEC_PARAM_RBW)), String.format("w %d!", LABEL_WIDTH));
			configTracePanel.add(getRBWButton(), "spanx, pushx, growx, wrap");

			configTracePanel.add(new JLabel(Lang.get(Lang.Str.SPEC_PARAM_VBW)), String.format("w %d!", LABEL_WIDTH));
			configTracePanel.add(getVBWButton(), "spanx, pushx, growx, wrap");

			configTracePanel.add(new JLabel(Lang.get(Lang.Str.SPEC_PARAM_AVERAGING)), String.format("w %d!", LABEL_WIDTH));
			configTracePanel.add(getAveragingModeCombobox(), "spanx, pushx, growx, wrap");

			configTracePanel.add(new JLabel(Lang.get(Lang.Str.SPEC_PARAM_ITER)), String.format("w %d!", LABEL_WIDTH));
			configTracePanel.add(getIterationButton(), "spanx, pushx, growx, wrap");
		}
		return configTracePanel;
	}


	/**
	 * Reference level, dB per division and number of divisions; each one rescales the y axis
	 * through refreshAxis.
	 */
	private JPanel getConfigReferencePanel() {
		if(configReferencePanel == null) {
			configReferencePanel = new JPanel(new MigLayout("insets 10 10 0 10, hidemode 1", "", ""));

			configReferencePanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.SPEC_PARAM_AMPLITUDE), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

			configReferencePanel.add(new JLabel(Lang.get(Lang.Str.SPEC_PARAM_REFLVL)), String.format("w %d!, h %d!", LABEL_WIDTH, LABEL_HEIGHT));
			configReferencePanel.add(getRefLevelButton(), String.format("spanx, pushx, growx, h %d!, wrap", LABEL_HEIGHT));

			configReferencePanel.add(new JLabel(Lang.get(Lang.Str.SPEC_PARAM_DBPDIV)), String.format("w %d!, h %d!", LABEL_WIDTH, LABEL_HEIGHT));
			configReferencePanel.add(getAmplitudeDivButton(), String.format("spanx, pushx, growx, h %d!, wrap", LABEL_HEIGHT));

			configReferencePanel.add(new JLabel(Lang.get(Lang.Str.SPEC_PARAM_NDIV)), String.format("w %d!, h %d!", LABEL_WIDTH, LABEL_HEIGHT));
			configReferencePanel.add(getNDivButton(), String.format("spanx, pushx, growx, h %d!, wrap", LABEL_HEIGHT));

		}
		return configReferencePanel;
	}


	/**
	 * Start and stop are created before center and span, whose defaults read
	 * SpecManager2.startFrequency and stopFrequency. With 1e9 and 2e9 seeded, center is 1.5e9 and
	 * span 1e9, and refreshFrequencyRange(true) turns these back into start 1e9 and stop 2e9 and
	 * sends them to the device.
	 */
	private JPanel getConfigFrequencyPanel() {
		if(configFrequencyPanel == null) {
			configFrequencyPanel = new JPanel(new MigLayout("insets 10 10 0 10, hidemode 1", "", ""));

			configFrequencyPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.FREQUENCY), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

			configFrequencyPanel.add(new JLabel(Lang.get(Lang.Str.SPEC_PARAM_START)), String.format("w %d!, h %d!", LABEL_WIDTH, LABEL_HEIGHT));
			configFrequencyPanel.add(getFreqStartButton(), String.format("h %d!, pushx, growx, wrap", LABEL_HEIGHT));

			configFrequencyPanel.add(new JLabel(Lang.get(Lang.Str.SPEC_PARAM_STOP)), String.format("w %d!, h %d!", LABEL_WIDTH, LABEL_HEIGHT));
			configFrequencyPanel.add(getFreqStopButton(), String.format("h %d!, pushx, growx, wrap", LABEL_HEIGHT));

			configFrequencyPanel.add(new JLabel(Lang.get(Lang.Str.SPEC_PARAM_CENTER)), String.format("w %d!, h %d!", LABEL_WIDTH, LABEL_HEIGHT));
			configFrequencyPanel.add(getFreqCenterButton(), String.format("h %d!, pushx, growx, wrap", LABEL_HEIGHT));

			configFrequencyPanel.add(new JLabel(Lang.get(Lang.Str.SPEC_PARAM_SPAN)), String.format("w %d!, h %d!", LABEL_WIDTH, LABEL_HEIGHT));
			configFrequencyPanel.add(getFreqSpanButton(), String.format("h %d!, pushx, growx, wrap", LABEL_HEIGHT));

			refreshFrequencyRange(true);
		}
		return configFrequencyPanel;
	}

	/**
	 * Four plain marker rows, a separator, then four delta marker rows, each built around its own
	 * MarkerController.
	 */
	private JPanel getConfigMarkerPanel() {
		if(configMarkerPanel == null) {
			configMarkerPanel = new JPanel(new MigLayout("insets 10 10 0 10, hidemode 1", "", ""));

			configMarkerPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.PLOT_MARKER_MARKER), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

			configMarkerPanel.add(addMarkerRow(marker1, Lang.get(Lang.Str.PLOT_MARKER_MARKER) + " 1"), "grow, push, span, wrap");
			configMarkerPanel.add(addMarkerRow(marker2, Lang.get(Lang.Str.PLOT_MARKER_MARKER) + " 2"), "grow, push, span, wrap");
			configMarkerPanel.add(addMarkerRow(marker3, Lang.get(Lang.Str.PLOT_MARKER_MARKER) + " 3"), "grow, push, span, wrap");
			configMarkerPanel.add(addMarkerRow(marker4, Lang.get(Lang.Str.PLOT_MARKER_MARKER) + " 4"), "grow, push, span, wrap");
			JSeparator separator = new JSeparator();
			separator.setForeground(Color.LIGHT_GRAY);
			configMarkerPanel.add(separator, "push, grow, span, wrap");
			configMarkerPanel.add(addDeltaMarkerRow(markerDelta1, Lang.get(Lang.Str.SPEC_MARKER_DELTA) + " 1"), "grow, push, span, wrap");
			configMarkerPanel.add(addDeltaMarkerRow(markerDelta2, Lang.get(Lang.Str.SPEC_MARKER_DELTA) + " 2"), "grow, push, span, wrap");
			configMarkerPanel.add(addDeltaMarkerRow(markerDelta3, Lang.get(Lang.Str.SPEC_MARKER_DELTA) + " 3"), "grow, push, span, wrap");
			configMarkerPanel.add(addDeltaMarkerRow(markerDelta4, Lang.get(Lang.Str.SPEC_MARKER_DELTA) + " 4"), "grow, push, span, wrap");
		}
		return configMarkerPanel;
	}

	/**
	 * The controller binds the marker to the dataset and chart panel. The button activates the
	 * marker, the two arrow buttons call findPeak and findNextPeak, and the checkbox calls
	 * showMoreInfo. The first such call to getSpectrumChartPanel creates the panel and runs
	 * addMarkers.
	 */
	private JPanel addMarkerRow(Marker marker, String markerID) {
		JPanel p = new JPanel(new MigLayout("insets 0, gap 1, hidemode 1", "", ""));
		MarkerController markerController = new MarkerController(marker, getSpectrumDataset(), getSpectrumChartPanel());
		MarkerButton markerButton = new MarkerButton(markerID, markerController::activate);
		MarkerColorPicker colorPicker = new MarkerColorPicker(marker, getSpectrumChartPanel());
		PeakButton peakMoverTop = new PeakButton(ArrowButton.Direction.TOP, markerController::findPeak);
		PeakButton peakMoverRight = new PeakButton(ArrowButton.Direction.RIGHT, markerController::findNextPeak);
		JCheckBox showMoreInfoCheckbox = new JCheckBox("More Info");
		showMoreInfoCheckbox.addActionListener(e->{markerController.showMoreInfo();});
		markerController.addMarkerStateListener(markerButton);
		p.add(markerButton, "w 100!, h 26!, grow");
		p.add(colorPicker, "w 20!, h 24!, grow");
		// Absolute x positions keep the arrow buttons and checkbox aligned from row to row.
		p.add(peakMoverTop, "w 30!, h 26!, x 121");
		p.add(peakMoverRight, "w 30!, h 26!, x 171");
		p.add(showMoreInfoCheckbox, "x 221, span, wrap");
		return p;
	}

	/**
	 * Same as addMarkerRow but with no color picker or info checkbox; a combo box instead passes
	 * the chosen reference to the controller's updateMarkerReference.
	 */
	private JPanel addDeltaMarkerRow(DeltaMarker marker, String markerID) {
		JPanel p = new JPanel(new MigLayout("insets 0, gap 1, hidemode 1", "", ""));
		MarkerController markerController = new MarkerController(marker, getSpectrumDataset(), getSpectrumChartPanel());
		MarkerButton markerButton = new MarkerButton(markerID, markerController::activate);
		PeakButton peakMoverTop = new PeakButton(ArrowButton.Direction.TOP, markerController::findPeak);
		PeakButton peakMoverRight = new PeakButton(ArrowButton.Direction.RIGHT, markerController::findNextPeak);
		MarkerReferenceComboBox referenceComboBox = new MarkerReferenceComboBox(marker, markerController::updateMarkerReference);
		markerController.addMarkerStateListener(markerButton);
		p.add(markerButton, "w 100!, h 26!, grow, pushx");
		p.add(peakMoverTop, "w 30!, h 26!, pushx");
		p.add(peakMoverRight, "w 30!, h 26!, pushx");
		p.add(referenceComboBox, "grow, span, wrap");
		return p;
	}
	
	/**
	 * Called once, from getSpectrumChartPanel's lazy creation. It registers all eight markers in
	 * the list and with the chart panel, hidden, and installs the drag and click listeners that
	 * move them.
	 */
	private void addMarkers(APChartPanel2 chartPanel) {
		this.markers.add(marker1);
		this.markers.add(marker2);
		this.markers.add(marker3);
		this.markers.add(marker4);
		this.markers.add(markerDelta1);
		this.markers.add(markerDelta2);
		this.markers.add(markerDelta3);
		this.markers.add(markerDelta4);
		this.marker1.setShowMarker(false);
		this.marker2.setShowMarker(false);
		this.marker3.setShowMarker(false);
		this.marker4.setShowMarker(false);
		this.marker1.setShowExtraInfo(false);
		this.marker2.setShowExtraInfo(false);
		this.marker3.setShowExtraInfo(false);
		this.marker4.setShowExtraInfo(false);
		this.markerDelta1.setShowMarker(false);
		this.markerDelta2.setShowMarker(false);
		this.markerDelta3.setShowMarker(false);
		this.markerDelta4.setShowMarker(false);
		
		// The markers go in as the first argument, with an empty array as the second.
		chartPanel.setMarkers(this.markers, new Marker[0]);
		chartPanel.setShowMarkersList(true);
		JFreeChart chart = chartPanel.getChart();
		// While a marker is selected, each drag moves it to the frequency under the cursor,
		// snapping to a nearby snap point.
		chartPanel.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(final MouseEvent e) {
				if(SpecMonitoringTab2.this.currentlySelectedMarker != null) {
					// frequency marker
					Point2D p = e.getPoint();
				    Rectangle2D dataArea = chartPanel.getScreenDataArea();
				    XYPlot plot = (XYPlot) chart.getPlot();
				    // Converts the cursor's pixel x into a frequency on the current domain axis.
				    double currentFreq = plot.getDomainAxis().java2DToValue(p.getX(), dataArea, plot.getDomainAxisEdge());
					final double snappedFreq = snapFreq(currentFreq);
					final double snappedFreqPixel = plot.getDomainAxis().valueToJava2D(snappedFreq, dataArea, plot.getDomainAxisEdge());
					// Snaps only when the snap point lies within 10 pixels on screen, so the snap
					// pull stays constant in pixels whatever the zoom.
					if(Math.abs(p.getX()-snappedFreqPixel) < 10) {
						currentFreq = snappedFreq;
					}
					SpecMonitoringTab2.this.currentlySelectedMarker.setPosition(currentFreq);
					// setDraw(true) lasts for the drag; mouseReleased resets it on every marker.
					SpecMonitoringTab2.this.currentlySelectedMarker.setDraw(true);
					refreshMarkerList();
					return;
				}
			}
		});

		chartPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				// Only a press with no marker already held can pick one.
				if(SpecMonitoringTab2.this.currentlySelectedMarker != null) return;
				Point2D p = e.getPoint();
			    Rectangle2D dataArea = chartPanel.getScreenDataArea();
			    XYPlot plot = (XYPlot) chart.getPlot();
			    double currentFrequency = plot.getDomainAxis().java2DToValue(p.getX(), dataArea, plot.getDomainAxisEdge());
			    double snappedFreq = snapFreq(currentFrequency);
			    double snappedFreqPixel = plot.getDomainAxis().valueToJava2D(snappedFreq, dataArea, plot.getDomainAxisEdge());
				if(Math.abs(p.getX()-snappedFreqPixel) < 10) {
					currentFrequency = snappedFreq;
				}
				// When chartPanel.selWin is set, the press picks no marker.
				if(chartPanel.selWin != null) return;
				// The first marker hit in list order wins, so a plain marker beats a delta marker
				// at the same spot.
				for(Marker marker : SpecMonitoringTab2.this.markers) {
					if(!markerCaptured(marker, p, plot, dataArea)) continue;
					// Zooming is turned off so the drag moves the marker rather than also being
					// taken as a zoom gesture; mouseReleased turns it back on.
					chartPanel.setDomainZoomable(false);
					chartPanel.setRangeZoomable(false);
					marker.setPosition(currentFrequency);
					SpecMonitoringTab2.this.currentlySelectedMarker = marker;
					break;
				}
			}
			
			
			// Hidden markers never hit. Otherwise the press must be within 15 px horizontally of
			// the marker, and vertically near the plot's top edge, its bottom edge, or the
			// marker's own level. In Java2D y grows downward, so for a plain marker the level
			// window runs 30 px above to 10 px below; for example, with the level at y 200, a
			// press at y 175 hits.
			private boolean markerCaptured(Marker marker, Point2D p, XYPlot plot, Rectangle2D dataArea) {
				if(!marker.isShowMarker()) return false;
				double x = p.getX();
				double y = p.getY();
				double xcap = plot.getDomainAxis().valueToJava2D(marker.getFrequency(), dataArea, plot.getDomainAxisEdge());
				boolean captuedX = x > xcap - 15 && x < xcap + 15;
				double ycapUp = plot.getRangeAxis().valueToJava2D(plot.getRangeAxis().getUpperBound(), dataArea, plot.getRangeAxisEdge());
				double ycapDown = plot.getRangeAxis().valueToJava2D(plot.getRangeAxis().getLowerBound(), dataArea, plot.getRangeAxisEdge());
				double ycap = plot.getRangeAxis().valueToJava2D(marker.getCurrentValue(), dataArea, plot.getRangeAxisEdge());
				boolean capturedYUp  = y < ycapUp + 10 && y > ycapUp - 15;
				boolean capturedYDown = y < ycapDown + 10 && y > ycapDown - 30;
				// Delta markers use a window 15 px above to 20 px below their level, shifted down
				// compared with plain markers.
				boolean capturedYCap = (marker instanceof DeltaMarker)?
						y < ycap + 20 && y > ycap - 15 :
							y < ycap + 10 && y > ycap - 30;
				return captuedX && (capturedYUp || capturedYDown || capturedYCap);
			}


			@Override
			public void mouseReleased(final MouseEvent e) {
				// Runs on every release, even when nothing was dragged. It restores zooming,
				// clears draw flags and the selection, then recomputes marker values at their
				// possibly new positions.
				chartPanel.setDomainZoomable(true);
				chartPanel.setRangeZoomable(true);
				for(Marker marker : SpecMonitoringTab2.this.markers) {
					marker.setDraw(false);
				}
				SpecMonitoringTab2.this.currentlySelectedMarker = null;
				refreshMarkerList();
			}

		});
	}



	/**
	 * Offers only the AVERAGING mode and is created disabled; the listener copies any selection
	 * into SpecManager2.averagingMode.
	 */
	private JComboBox<SpecManager2.AveragingMode> getAveragingModeCombobox() {
		if(averagingComboBox == null) {
			SpecManager2.AveragingMode[] averagingModes = {SpecManager2.AveragingMode.AVERAGING};
			averagingComboBox = new JComboBox<SpecManager2.AveragingMode>(averagingModes);
			averagingComboBox.setFocusable(false);
			averagingComboBox.setEnabled(false);			
			((JLabel)averagingComboBox.getRenderer()).setHorizontalAlignment(JLabel.RIGHT);
			averagingComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					SpecManager2.averagingMode = (SpecManager2.AveragingMode)averagingComboBox.getSelectedItem();
				}
			});
		}
		return averagingComboBox;
	}


	/**
	 * Range 1 to 10000 with no unit; the listener stores the value truncated to int.
	 */
	private NumberButton2 getIterationButton() {
		if(iterationButton == null) {
			iterationButton = new NumberButton2(1, 1, 10000, ISample.eUnit.NO_UNIT, false);
			iterationButton.addValueListener(new ChangeListener() {
				@Override
				public void stateChanged(final ChangeEvent e) {
					SpecManager2.iterations = (int) iterationButton.getValue();
				}
			});
			// Seeded on creation to match the button's starting value of 1.
			SpecManager2.iterations = 1;
		}
		return iterationButton;
	}


	/**
	 * Selecting the button starts a reference check. Deselecting it switches the FPGA, both boards
	 * and board B to the internal reference, clears the device flag, and shows the off state, all
	 * without taking the semaphore.
	 */
	private JToggleButton getExtRefToggleButton() {
		if(extRefToggleButton == null) {
			extRefToggleButton = new JToggleButton(Lang.get(Lang.Str.TRAN_REFDET_OFF));
			extRefToggleButton.setContentAreaFilled(false);
			extRefToggleButton.setOpaque(true);
			extRefToggleButton.setBorderPainted(true);
			extRefToggleButton.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			extRefToggleButton.setBackground(Const.DEFAULT_BACKGROUND);
			extRefToggleButton.addActionListener(new ActionListener() {
				// on - off
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Swing has already flipped the selection by the time this runs; when a check
					// is running, the click is ignored and the check sets the selection itself
					// when it finishes.
					if(running) return;
					// detect referencing
					if(extRefToggleButton.isSelected()) {
						detectReference();
					}else {
						// set to internal 
						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,SCPI.CMD_FPGA_REF_STAT.addParameter("INT"));
						ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH,SCPI.CMD_IS_REF_STAT.addParameter("INT"));
						ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_ATE_SPEC_REFERENCE.addParameter("INT"));
						ConnectionHandler.getCurrentDevice().setExternalReference10MEnabled(false);
						getExtRefToggleButton().setText(Lang.get(Lang.Str.TRAN_REFDET_OFF));
						getExtRefToggleButton().setBackground(Const.DEFAULT_BACKGROUND);
					}
				}
			});
			extRefToggleButton.setFocusable(false);
		}
		return extRefToggleButton;
	}


	/**
	 * Starts a new thread on each call; overlapping checks return early through the running flag.
	 */
	public void detectReference() {
		new Thread(this.checkReferenceThread).start();
	}


	/**
	 * With flagChangeSpan true, start and stop come from center and span; with false, center and
	 * span come from start and stop. The result goes to SpecManager2 and the device, then is
	 * written back to all four buttons. The span uses the one-argument setValue, unlike the other
	 * three; any listener call it reaches comes back in while the guard is set and returns at
	 * once.
	 */
	private void refreshFrequencyRange(final boolean flagChangeSpan) {
		// The guard is also set while the buttons are written back below, so their listeners
		// cannot start a nested refresh.
		if(blockFrequencyRangeRefresh) return;
		blockFrequencyRangeRefresh = true;
		double freqMax = FREQUENCY_MAX;
		// On the ANALOG20G_4A board the upper limit is 18e9 instead of FREQUENCY_MAX.
		if(ConnectionHandler.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG20G_4A) {
			freqMax = 18e9;
		}
		try {
			double span;
			double center;
			double start;
			double end;
			if(flagChangeSpan) { // change span, center
				center = getFreqCenterButton().getValue();
				span = getFreqSpanButton().getValue();
				// Clamps the center so that the whole span stays within FREQUENCY_MIN..freqMax.
				// Example: span 2 GHz, center 39.5 GHz, freqMax 40 GHz gives center 39 GHz, start
				// 38 GHz, end 40 GHz. A span wider than the allowed band is first cut to the band.
				span = Math.min(span, freqMax - FREQUENCY_MIN);
				center = Math.min(freqMax - span / 2, Math.max(FREQUENCY_MIN + span / 2, center));
				start = center - span / 2;
				end = start + span;
			} else { // change start stop
				start = getFreqStartButton().getValue();
				end = getFreqStopButton().getValue();
				// Both ends are clamped separately: start 3e6 becomes 5e6, and stop 41e9 becomes
				// 40e9, or 18e9 on the 20G board.
				start = Math.min(freqMax, Math.max(FREQUENCY_MIN, start));
				end = Math.min(freqMax, Math.max(FREQUENCY_MIN, end));
				// A stop below start moves to start plus 10 Hz, the span minimum. For example,
				// start 2e9 and stop 1e9 give stop 2e9+10, center 2e9+5 and span 10.
				if(end < start) end = start + 10;
				center = (start + end) / 2;
				span = Math.abs(end - start);
			}
			SpecManager2.startFrequency = start;
			SpecManager2.stopFrequency = end;
			// Frequencies go to the device as %f text with six decimals.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_SPEC_FREQSTART.addParameter(String.format("%f", SpecManager2.startFrequency)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_SPEC_FREQSTOP.addParameter(String.format("%f", SpecManager2.stopFrequency)));
			getFreqStartButton().setValue(start, false);
			getFreqStopButton().setValue(end, false);
			getFreqCenterButton().setValue(center, false);
			getFreqSpanButton().setValue(span);
			// Clears series 0 so that points from the old range are neither drawn nor used for
			// marker values.
			if(getSpectrumDataset().getSeriesCount() > 0) { // invalidate the old trace
				getSpectrumDataset().getSeries(0).clear();
			}
		} finally {
			// Runs even if a send throws, so the axis follows SpecManager2 and the guard is always
			// released.
			refreshAxis();
			blockFrequencyRangeRefresh = false;
		}
	}


	/**
	 * Reads the RBW the device actually uses and shows it. A reply that cannot be parsed keeps the
	 * current SpecManager2.rbw. The button is written with the two-argument setValue and false,
	 * the form this class uses for programmatic refreshes.
	 */
	private void updateRBWFromDevice() {
		try {
			// Without a permit within 3 s the RBW is not read back, and no release is made.
			if(!SpecManager2.SEMAPHORE_COMMUNICATION.tryAcquire(3000, TimeUnit.MILLISECONDS)) return;
		} catch (InterruptedException e) {
			Log.exception(e);
			return;
		}
		if(ConnectionHandler.isConnected()) {
			SpecManager2.rbw = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_SPEC_CONFIG_RBW).asDouble(SpecManager2.rbw);
			getRBWButton().setValue(SpecManager2.rbw, false);
		}
		// Released once acquired, whether or not a connection exists.
		SpecManager2.SEMAPHORE_COMMUNICATION.release();
	}


	/**
	 * Range 0.1 to 50 dB with default 10; every change rescales the y axis.
	 */
	private NumberButton2 getAmplitudeDivButton() {
		if(divAmpButton == null) {
			divAmpButton = new NumberButton2(10, 0.1, 50, ISample.eUnit.dB, false);
			SpecManager2.divAmplitude = 10;
			divAmpButton.addValueListener(new ChangeListener() {
				@Override
				public void stateChanged(final ChangeEvent e) {
					SpecManager2.divAmplitude = divAmpButton.getValue();
					refreshAxis();
				}
			});
		}
		return divAmpButton;
	}



	/**
	 * Range 1 to 20 divisions; the arrow buttons are replaced so each step adds or removes exactly
	 * one division.
	 */
	private NumberButton2 getNDivButton() {
		if(nDivButton == null) {
			nDivButton = new NumberButton2(SpecManager2.nDiv, 1, 20, ISample.eUnit.NO_UNIT, false, true, false);
			nDivButton.setNumberManipulator(new NumberButton2.NumberManipulator() { // step linearly by one division
				@Override
				public void increaseValue() {
					nDivButton.setValue(nDivButton.getValue()+1);
				}

				@Override
				public void decreaseValue() {
					nDivButton.setValue(nDivButton.getValue()-1);
				}
			});
			nDivButton.addValueListener(new ChangeListener() {
				@Override
				public void stateChanged(final ChangeEvent e) {
					SpecManager2.nDiv = nDivButton.getValue();
					refreshAxis();
				}
			});
		}
		return nDivButton;
	}



	/**
	 * Starts at 1e9 and seeds SpecManager2.startFrequency, which the center and span getters read
	 * for their defaults.
	 */
	private NumberButton2 getFreqStartButton() {
		if(freqStartButton == null) {
			freqStartButton = new NumberButton2(1e9, FREQUENCY_MIN, FREQUENCY_MAX, ISample.eUnit.Hz, false);
			SpecManager2.startFrequency = 1e9;
			freqStartButton.addValueListener(new ChangeListener() {
				@Override
				public void stateChanged(final ChangeEvent e) {
					refreshFrequencyRange(false);
				}
			});
		}
		return freqStartButton;
	}



	/**
	 * Starts at 2e9 and seeds SpecManager2.stopFrequency in the same way as the start button.
	 */
	private NumberButton2 getFreqStopButton() {
		if(freqStopButton == null) {
			freqStopButton = new NumberButton2(2e9, FREQUENCY_MIN, FREQUENCY_MAX, ISample.eUnit.Hz, false);
			SpecManager2.stopFrequency = 2e9;
			freqStopButton.addValueListener(new ChangeListener() {
				@Override
				public void stateChanged(final ChangeEvent e) {
					refreshFrequencyRange(false);
				}
			});
		}
		return freqStopButton;
	}



	/**
	 * The default center is the midpoint of the current SpecManager2 start and stop values.
	 */
	private NumberButton2 getFreqCenterButton() {
		if(freqCenterButton == null) {
			freqCenterButton = new NumberButton2((SpecManager2.startFrequency+SpecManager2.stopFrequency)/2, FREQUENCY_MIN, FREQUENCY_MAX, ISample.eUnit.Hz, false);
			freqCenterButton.addValueListener(new ChangeListener() {
				@Override
				public void stateChanged(final ChangeEvent e) {
					refreshFrequencyRange(true);
				}
			});
		}
		return freqCenterButton;
	}


	/**
	 * Also refreshes VBW, because auto VBW and the point count follow the span.
	 */
	private NumberButton2 getFreqSpanButton() {
		if(freqSpanButton == null) {
			freqSpanButton = new NumberButton2(SpecManager2.stopFrequency-SpecManager2.startFrequency, SPAN_MIN, SPAN_MAX, ISample.eUnit.Hz, false);
			freqSpanButton.addValueListener(new ChangeListener() {
				@Override
				public void stateChanged(final ChangeEvent e) {
					refreshFrequencyRange(true);
					refreshVBW();
				}
			});
		}
		return freqSpanButton;
	}


	/**
	 * Auto is on by default. On each change the listener sends the auto state, and when auto is
	 * off it also sends the manual value; it then reads back the RBW the device reports.
	 */
	private NumberButton2 getRBWButton() {
		if(rbwButton == null) {
			rbwButton = new NumberButton2(4e6, 1, 4e6, ISample.eUnit.Hz, true);
			rbwButton.setAutoSelected(true);
			rbwButton.addValueListener(new ChangeListener() {
				@Override
				public void stateChanged(final ChangeEvent e) {
					SpecManager2.autoRBW = rbwButton.isAutoSelected();
					if(SpecManager2.autoRBW) {
						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,SCPI.CMD_ATE_SPEC_RBW_AUTO.addParameter("ON"));
					}else {
						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,SCPI.CMD_ATE_SPEC_RBW_AUTO.addParameter("OFF"));
						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_SPEC_RBW.addParameter(String.format("%f", rbwButton.getValue())));
					}
					updateRBWFromDevice();
				}
			});
			// Set after the listener is registered, so a notification here already sends the RBW
			// commands during construction.
			rbwButton.setValue(4e6);
		}
		return rbwButton;
	}


	/**
	 * blockLoop stops re-entry, because refreshVBW writes the VBW back to this same button through
	 * refreshVBWFromConfig.
	 */
	private NumberButton2 getVBWButton() {
		if(vbwButton == null) {
			vbwButton = new NumberButton2(4e6, 1, 1e8, ISample.eUnit.Hz, true);
			vbwButton.setAutoSelected(true);
			vbwButton.addValueListener(new ChangeListener() {

				private boolean blockLoop = false;
				@Override
				public void stateChanged(final ChangeEvent e) {
					if(blockLoop) return;
					blockLoop = true;
					try {
						SpecManager2.vbw = vbwButton.getValue();
						SpecManager2.autoVBW =  vbwButton.isAutoSelected();
						refreshVBW();
					} finally {
						blockLoop = false;
					}
				}
			});
			// Forces one listener run so that SpecManager2.vbw, autoVBW and the point count are
			// set when the button is created.
			vbwButton.fireValueChanged();
		}
		return vbwButton;
	}



	/**
	 * In auto mode VBW is 0.1 % of the span, so a 1e9 span gives 1e6. The point count is span
	 * divided by VBW, so in auto mode it is 1000 for any span, up to floating rounding; with a
	 * manual 4e6 and the same span it is 250.
	 */
	protected void refreshVBW() {
		if(SpecManager2.autoVBW) {
			SpecManager2.vbw = 0.001 * (SpecManager2.stopFrequency-SpecManager2.startFrequency);
			refreshVBWFromConfig();
		}
		// The cast to int drops the fraction of the quotient.
		SpecManager2.points = (int) ((SpecManager2.stopFrequency-SpecManager2.startFrequency)/SpecManager2.vbw);
		if(ConnectionHandler.isConnected()) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_SPEC_POINTS.addParameter(String.format("%d", SpecManager2.points)));
		}
		// The RBW is read back after every points change.
		updateRBWFromDevice();
	}

	/**
	 * Range 0 to 20 dBm with default 10; this value is the top of the y axis.
	 */
	private NumberButton2 getRefLevelButton() {
		if(refLevelButton == null) {
			refLevelButton = new NumberButton2(10, 0, 20, ISample.eUnit.dBm, false);
			SpecManager2.referenceLevel = 10;
			refLevelButton.addValueListener(new ChangeListener() {
				@Override
				public void stateChanged(final ChangeEvent e) {
					SpecManager2.referenceLevel = refLevelButton.getValue();
					refreshAxis();
				}
			});
			SpecManager2.referenceLevel = refLevelButton.getValue();
		}
		return refLevelButton;
	}


	/**
	 * The y axis runs from refLevel minus nDiv times the division size up to refLevel, one tick
	 * per division; with level 10, nDiv 10 and 10 dB per division that is -90 to 10. The x axis
	 * shows start to stop with ten tick steps, so 1e9 to 2e9 gives ticks every 1e8.
	 */
	private void refreshAxis() {
		final double nDiv = SpecManager2.nDiv;
		final double divAmpitude = SpecManager2.divAmplitude;
		final double refLevel = SpecManager2.referenceLevel;
		final double start = refLevel-nDiv*divAmpitude;
		final NumberAxis ya = (NumberAxis) getSpectrumChart().getXYPlot().getRangeAxis();
		ya.setRange(start, refLevel);
		ya.setTickUnit(new NumberTickUnit(SpecManager2.divAmplitude));
		final double freqMin = SpecManager2.startFrequency;
		final double freqMax = SpecManager2.stopFrequency;
		if(freqMin < freqMax) {
			final double delta = (freqMax-freqMin)/10.0;
			// Any other domain axis type is replaced by a NumberAxis with the same label before
			// its range is set.
			if(!(getSpectrumChart().getXYPlot().getDomainAxis() instanceof NumberAxis)) {
				// change from other domain axis
				final NumberAxis xa = new NumberAxis(getSpectrumChart().getXYPlot().getDomainAxis().getLabel());
				getSpectrumChart().getXYPlot().setDomainAxis(xa);
			}
			final NumberAxis xa = (NumberAxis) getSpectrumChart().getXYPlot().getDomainAxis();
			xa.setRange(freqMin, freqMax);
			xa.setTickUnit(new NumberTickUnit(delta));
		}else {
			// When start is not below stop, a fixed 0.95 to 1.05 GHz view with 10 MHz ticks is
			// shown.
			final NumberAxis xa = (NumberAxis) getSpectrumChart().getXYPlot().getDomainAxis();
			xa.setRange(0.95e9, 1.05e9);
			xa.setTickUnit(new NumberTickUnit(10.0e6));
		}
	}


	/**
	 * The settings file path is joined with the separator for the OS. restoreAutoBounds is
	 * overridden to reapply the configured axes instead of fitting the data, and Save As exports
	 * the trace data through userSavePlotToFile.
	 */
	private APChartPanel2 getSpectrumChartPanel() {
		if(spectrumChartPanel == null) {
			final File configFile;
			if(OSUtil.isWindows()) {
				configFile = new File(OEMManager.getChartSettingsFolder()+"\\"+"config_Chart_special_Spec2.txt");
			}else {
				configFile = new File(OEMManager.getChartSettingsFolder()+"/"+"config_Chart_special_Spec2.txt");
			}
			spectrumChartPanel = new APChartPanel2(configFile, getPlotPanel(), getSpectrumChart(), false) {
				private static final long serialVersionUID = 1L;

				@Override
				public void restoreAutoBounds() {
					refreshAxis();
				}

				@Override
				public void doSaveAs() throws IOException {
					userSavePlotToFile();
				}
			};
			spectrumChartPanel.setMouseWheelEnabled(true);
			spectrumChartPanel.setShowMarkerNumbersTop(true);
			spectrumChartPanel.setShowSpectrumMarkerList(true);
			spectrumChartPanel.setYUnit(ISample.eUnit.dBm);
			spectrumChartPanel.setYLabel(Lang.get(Lang.Str.SPEC_PLOT_YLABEL));
			spectrumChartPanel.setXUnit(ISample.eUnit.Hz);
			spectrumChartPanel.setXLabel(Lang.get(Lang.Str.FREQUENCY));
			spectrumChartPanel.refreshPlotColors();
			spectrumChartPanel.setMaximumDrawHeight(10000);
			spectrumChartPanel.setMaximumDrawWidth(10000);
			spectrumChartPanel.setMinimumDrawWidth(10);
			spectrumChartPanel.setMinimumDrawHeight(10);

			// Runs only here, inside the null check, so the markers are registered and the
			// listeners installed once.
			addMarkers(spectrumChartPanel);
		}
		return spectrumChartPanel;
	}

	/**
	 * Snap points are the decades from 10^-1 to 10^7 Hz plus 20, 50 and 100 MHz. A frequency
	 * within 0.1 decade of one, about a factor of 1.26, snaps to it, and the first match in list
	 * order is used. For example, 1.1e7 has log 7.04 and snaps to 1e7, while 1.5e9 matches nothing
	 * and is returned unchanged.
	 */
	private double snapFreq(double freq) {
	    List<Double> pointsInLog = new ArrayList<>(); 
	    for(int log = -1; log < 8; log++) {
	    	pointsInLog.add((double) log);
	    }
	    pointsInLog.add(Math.log10(20e6));
	    pointsInLog.add(Math.log10(50e6));
	    pointsInLog.add(Math.log10(100e6));
	    
	    double currentFreqLog = Math.log10(freq);
	    for(double snapPointInLog : pointsInLog) {
	    	if(Math.abs(currentFreqLog - snapPointInLog) < 0.1) {
	    		return Math.pow(10, snapPointInLog);
	    	}
	    }

		return freq;
	}


	/**
	 * Wraps the chart panel in a titled border and lets it take all the space.
	 */
	private JPanel getSpectrumPlotPanel() {
		if(spectrumPlotPanel == null) {
			spectrumPlotPanel = new JPanel(new MigLayout("", "", ""));
			spectrumPlotPanel.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.SPEC_BORDER_PLOT), TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			spectrumPlotPanel.add(getSpectrumChartPanel(), "push, grow");
		}
		return spectrumPlotPanel;
	}


	/**
	 * Reads SpecManager.frequencySpan: a 100e6 span gives -100 and a 1e6 span gives -120, so a
	 * narrower span lowers the floor by 10 dB per decade.
	 */
	protected double getSpectrumMinLevel() {
		return -100 - 10.0*Math.log10(100.0e6/SpecManager.frequencySpan);
	}

	/**
	 * An empty series is added first, so the dataset has a series 0 before any trace arrives; the
	 * y axis starts fixed at -100 to 20 until refreshAxis runs.
	 */
	private JFreeChart getSpectrumChart() {
		if(spectrumChart == null) {
			XYSeries spectrumTrace = new XYSeries("pushing chart");
			getSpectrumDataset().addSeries(spectrumTrace);
			spectrumChart = ChartFactory.createXYLineChart(null,
					String.format("%s [%s]", Lang.get(Lang.Str.SPEC_XLABEL), Lang.get(Lang.Str.UNIT_HZ)),
					String.format("%s [%s]", Lang.get(Lang.Str.SPEC_YLABEL), Lang.get(Lang.Str.UNIT_DBM)),
					getSpectrumDataset(), // data
					PlotOrientation.VERTICAL,
					false, // legend
					false,
					false);
			// change range
			final NumberAxis numberAxis = (NumberAxis) spectrumChart.getXYPlot().getRangeAxis();
			numberAxis.setAutoRange(false);
			numberAxis.setRange(new Range(-100.0, 20.0));
			// auto-formatting of X-axis
			final NumberFormat numberFormat = new NumberFormat() {
				private static final long serialVersionUID = -7118131076545139447L;

				@Override
				public StringBuffer format(final double value, final StringBuffer buffer, final FieldPosition position) {
					return buffer.append(getString(value));
				}

				@Override
				public StringBuffer format(final long value, final StringBuffer buffer, final FieldPosition position) {
					return buffer.append(getString(value));
				}

				private String getString(final double value) {
					// A tick at exactly 0 shows the SpecManager center frequency instead, scaled
					// by that frequency's own magnitude.
					if(value == 0) {
						DecimalFormat format = new DecimalFormat("0.#########");
						int significantBits = getSignificantBitsFromAxisRange(new Range(SpecManager.centerFrequency, SpecManager.centerFrequency)); 
						return String.format("%s%s", format.format(SpecManager.centerFrequency*Math.pow(10, significantBits)), UnitConverter.getPrefix(-significantBits));
					}
					DecimalFormat numberOfSignificantBits = new DecimalFormat("+0.##########;-#");
					NumberAxis domainAxis = (NumberAxis) SpecMonitoringTab2.this.spectrumChart.getXYPlot().getDomainAxis();
					final int significantBits = getSignificantBitsFromAxisRange(domainAxis.getRange()); 
					return String.format("%s%s", numberOfSignificantBits.format(value*Math.pow(10, significantBits)), UnitConverter.getPrefix(-significantBits));
				}

				// Returns minus the larger of the two bounds' exponents, rounded down to a
				// multiple of 3. For 1e9 to 2e9 the logs are 9 and 9.3, so it returns -9, and a
				// tick at 1.5e9 prints as +1.5 followed by the prefix for 9.
				private int getSignificantBitsFromAxisRange(final Range range) {
					double lowerBoundMagnitude = Math.abs(range.getLowerBound());
					double upperBoundMagnitude = Math.abs(range.getUpperBound());
					return (int) -Math.max(3.0*Math.floor(Math.log10(lowerBoundMagnitude)/3), 3.0*Math.floor(Math.log10(upperBoundMagnitude)/3));
				}

				// Only formatting is used on the axis, so parsing returns null.
				@Override
				public Number parse(final String source, final ParsePosition parsePosition) {
					return null;
					// not used
				}
			};
			((NumberAxis)spectrumChart.getXYPlot().getDomainAxis()).setNumberFormatOverride(numberFormat);
			// The chart background matches the look-and-feel label background.
			spectrumChart.setBackgroundPaint(UIManager.getLookAndFeelDefaults().getColor("Label.background"));
		}
		return spectrumChart;
	}

	/**
	 * Row 0 of traceData holds frequencies and row 1 levels. The RBW estimate is set first, at 0
	 * for null data. All series are then replaced by one new series, filled without per-point
	 * events and announced once. With null data the dataset stays empty and marker values are left
	 * as they were.
	 */
	public void setSpectrumTrace(double traceData[][]) {
		SpecManager.setRBWValue(getRBW(traceData));
		getSpectrumDataset().removeAllSeries();
		XYSeries spectrum = new XYSeries("spectrumDataA");
		if(traceData != null) {
			// Uses the shorter row, so extra values in either row are ignored.
			int size = Math.min(traceData[0].length, traceData[1].length);
			for(int i=0;i<size;i++) {
				spectrum.add(traceData[0][i], traceData[1][i], false);
			}
			spectrum.fireSeriesChanged();
			getSpectrumDataset().addSeries(spectrum);
			refreshMarkerList();
		}
	}


	/**
	 * Returns 1.89 times the spacing of the first two frequencies, so a 1e6 spacing gives 1.89e6.
	 * Null data, a shape other than two rows, or fewer than two points give 0.
	 */
	private double getRBW(final double[][] traceData) {
		if(traceData == null) return 0;
		if(traceData.length != 2) return 0;
		if(traceData[0] == null || traceData[0].length < 2) return 0;
		return 1.89*(traceData[0][1]-traceData[0][0]);
	}


	/**
	 * Created on first use and shared by the chart, the marker controllers and the export.
	 */
	private XYSeriesCollection getSpectrumDataset() {
		if(this.spectrumDataset == null) {
			this.spectrumDataset = new XYSeriesCollection();
		}
		return this.spectrumDataset;
	}

	/**
	 * Only series 0 is used. For each marker it finds the nearest sample at or below and at or
	 * above its frequency and interpolates linearly. With samples at 1.0e9 of -50 and 1.1e9 of
	 * -40, a marker at 1.05e9 reads -45.
	 */
	protected void refreshMarkerList() {
		if(this.getSpectrumDataset().getSeriesCount() == 0) {
			return;
		}
		final XYSeries series = this.getSpectrumDataset().getSeries(0);
		// do the same for marker lists
		for(final Marker marker : this.markers) {
			marker.setInRange(true);
			final double freq = marker.getFrequency();
			if(series.isEmpty()) {
				marker.setInRange(false);
				continue;
			}
			// The sentinel exceeds any frequency difference in the trace, so the first qualifying
			// sample always replaces it.
			final double startMax = 1e15;
			double minFreqStart = startMax;
			double minFreqStop = startMax;
			int index1 = -1;
			int index2 = -1;
			for(int i=0;i<series.getItemCount();i++) {
				final double xi = series.getX(i).doubleValue();
				if(freq <= xi) {
					final double deltaStop = xi-freq;
					if(deltaStop < minFreqStop) {
						minFreqStop = deltaStop;
						index2 = i;
					}
				}
				if(freq >= xi) {
					final double deltaStart = freq-xi;
					if(deltaStart < minFreqStart) {
						minFreqStart = deltaStart;
						index1 = i;
					}
				}
			}
			// A marker beyond either end of the trace lacks one neighbour and is marked out of
			// range.
			if(index1 == -1 || index2 == -1) { // not found
				marker.setInRange(false);
				continue;
			}
			marker.setInRange(true);
			final double leftValue = series.getX(index1).doubleValue();
			final double rightValue = series.getX(index2).doubleValue();
			if(leftValue <= freq && rightValue >= freq) {
				final double leftP = series.getY(index1).doubleValue();
				final double rightP = series.getY(index2).doubleValue();
				final double value = leftP + (rightP-leftP)*(freq-leftValue)/(rightValue-leftValue);
				// On an exact sample hit both indices are equal; that sample's level is used
				// directly, which also avoids dividing by zero.
				marker.setCurrentValue((index1 == index2) ? leftP : value, ISample.eUnit.dBm);
			}else {
				marker.setInRange(false);
			}
		}
	}


	/**
	 * Each non-null trace becomes its own series. Names keep counting across null entries, but the
	 * series indices do not. The RBW estimate comes from the first trace.
	 */
	public void setHoldSpectrumTraces(double traceData[][][]) {
		SpecManager.setRBWValue(getRBW(traceData[0]));
		getSpectrumDataset().removeAllSeries();
		int index = 0;
		for(double[][] trace : traceData) {
			XYSeries spectrum = new XYSeries("spectrumDataA" + index++);
			if(trace != null) {
				int size = trace[0].length;
				for(int i=0;i<size;i++) {
					// Held traces are plotted at absolute frequencies, as in setSpectrumTrace.
					spectrum.add(trace[0][i], trace[1][i], false);
				}
				spectrum.fireSeriesChanged();
				getSpectrumDataset().addSeries(spectrum);
			}
		}
		// color the held traces from red towards white
		XYItemRenderer renderer = spectrumChart.getXYPlot().getRenderer();
		// Paints the first SpecManager.averagingN series: series 0 is pure red and later ones fade
		// toward white; with N of 4, series 3 gets (1, 0.75, 0.75).
		int averagingN = SpecManager.averagingN;
		for(int i=0;i<averagingN;i++) {
			renderer.setSeriesPaint(i, new Color(1.0f, (float) i / averagingN, (float) i / averagingN));
		}
	}


	/**
	 * Exposes the spectrum chart panel for printing.
	 */
	public PrintingChartPanel getPrintingChartPanel() {
		return getSpectrumChartPanel();
	}


	@Override
	public void userSavePlotToFile() {
		final List dataList = ExportManager.convertList(getSpectrumDataset(),
				1, 
				new double[] {0, 1, 0, 1},
				new String[] {Lang.get(Lang.Str.SPEC_SAVE_TITLE)},
				Lang.get(Lang.Str.FREQUENCY),
				Lang.get(Lang.Str.SPEC_SAVE_POWERLEVEL),
				ISample.eUnit.Hz,
				ISample.eUnit.dBm,
				ISample.eScale.LOG,
				ISample.eScale.LIN, PlotDataset2.PlotMeasurementType.SPECTRUM_MONITORING);
		ExportManager.userSaveDataset(getSpectrumChartPanel(), new Dataset.DatasetList(dataList), true, Lang.get(Lang.Str.SPEC_SAVE_TITLE), PlotDataset2.PlotMeasurementType.SPECTRUM_MONITORING);
	}

	@Override
	public void userSavePlotToImage() {
		// Image export is not offered for this tab; only a message is shown.
		JOptionPane.showMessageDialog(Gui.gui, Lang.get(Lang.Str.DIALOG_EXPORT_TRACES_NOT_SUPPORTED_MESSAGE));
	}

	@Override
	public void setRefMeasurement(final RefMeas refMeas) {
		// not used
	}

	@Override
	protected void setStartButtonReady() {
		// While toggleFlag is set, the start button keeps its current state and text.
		if(toggleFlag) return;
		this.startButtonReady = true;
		getStartButton().setBackground(Const.ENABLE_COLOR);
		getStartButton().setText(Lang.get(Lang.Str.SETUP_BUTTON_MEASURE));
	}

	@Override
	protected void setStartButtonBusy() {
		// Same toggleFlag rule as setStartButtonReady.
		if(toggleFlag) return;
		this.startButtonReady = false;
		getStartButton().setBackground(Const.ENABLE_TRIGGER_COLOR);
		getStartButton().setText(Lang.get(Lang.Str.SETUP_BUTTON_TRIGGERED));
	}

	/**
	 * Called when the tab is entered; it only sets ConfigManager.stableFrequency.
	 */
	public void enterPanel() {
		ConfigManager.stableFrequency = true;
	}


	/**
	 * Shows SpecManager2.vbw on the button using the two-argument setValue with false.
	 */
	public void refreshVBWFromConfig() {
		getVBWButton().setValue(SpecManager2.vbw, false);
	}

	public void refreshRBWFromConfig() {
		getRBWButton().setValue(SpecManager2.rbw, false);
	}


	/**
	 * Start and stop are copied to locals first, because the start button's listener path may
	 * rewrite SpecManager2.stopFrequency before the stop button is set. If the listeners fire, a
	 * new start above the old stop is first given stop start+10, and the stop write then corrects
	 * it.
	 */
	public void refreshVCOGuiFromConfig() {
		double freqStart = SpecManager2.startFrequency;
		double freqStop = SpecManager2.stopFrequency;
		getFreqStartButton().setValue(freqStart);
		getFreqStopButton().setValue(freqStop);
		getRefLevelButton().setValue(SpecManager2.referenceLevel);
		refreshRBWFromConfig();
		refreshVBWFromConfig();
		getIterationButton().setValue(SpecManager2.iterations);
	}

	/**
	 * The arrows on start, stop and center all shift the center by half the span, so center 1.5e9
	 * with span 1e9 steps to 2.0e9 or 1.0e9. The span arrows double or halve the span.
	 */
	private void addFrequencyManipulators() {
		//create number manipulators that add a tune shortcut
		NumberButton2.NumberManipulator freqCenterManipulator = new NumberButton2.NumberManipulator() {
			@Override
			public void increaseValue(){
				getFreqCenterButton().setValue(getFreqCenterButton().getValue()+getFreqSpanButton().getValue()/2d);
			}
			@Override
			public void decreaseValue(){
				getFreqCenterButton().setValue(getFreqCenterButton().getValue()-getFreqSpanButton().getValue()/2d);
			}
		};
		getFreqStartButton().setNumberManipulator(freqCenterManipulator);
		getFreqStopButton().setNumberManipulator(freqCenterManipulator);
		getFreqCenterButton().setNumberManipulator(freqCenterManipulator);
		
		getFreqSpanButton().setNumberManipulator(new NumberButton2.NumberManipulator() {
			@Override
			public void increaseValue(){
				getFreqSpanButton().setValue(getFreqSpanButton().getValue()*2);
			}
			@Override
			public void decreaseValue(){
				getFreqSpanButton().setValue(getFreqSpanButton().getValue()/2d);
			}
		});
		getAmplitudeDivButton().setNumberManipulator(new NumberButton2.NumberManipulator() {
			@Override
			public void increaseValue(){
				final double current = getAmplitudeDivButton().getValue();
				// Steps up to the next multiple of 5: 7 becomes 10, and 10 becomes 15.
				getAmplitudeDivButton().setValue((int)(current/5)*5+5);
			}
			@Override
			public void decreaseValue(){
				final double current = getAmplitudeDivButton().getValue();
				// Steps down to a multiple of 5: from 7 the rounding gives 2, so the result is 5;
				// from 10 it also gives 5.
				getAmplitudeDivButton().setValue((int)(current/5+0.999999)*5-5);
			}
		});
		
		this.getRBWButton().setNumberManipulator(new NumberButton2.NumberManipulator() {
			@Override
			public void increaseValue() {
				// Up multiplies the RBW by 6, down divides it by 2.
				getRBWButton().setValue(getRBWButton().getValue() * 6);
			}
			@Override
			public void decreaseValue() {
				getRBWButton().setValue(getRBWButton().getValue() / 2d);
			}
		});

		this.getVBWButton().setNumberManipulator(new NumberButton2.NumberManipulator() {
			@Override
			public void increaseValue() {
				getVBWButton().setValue(getVBWButton().getValue() * 2);
			}
			@Override
			public void decreaseValue() {
				getVBWButton().setValue(getVBWButton().getValue() / 2d);
			}
		});
		
		this.getIterationButton().setNumberManipulator(new NumberButton2.NumberManipulator() {
			@Override
			public void increaseValue() {
				// Iterations double or halve; the listener stores the result truncated to int.
				getIterationButton().setValue(getIterationButton().getValue() * 2);
			}
			@Override
			public void decreaseValue() {
				getIterationButton().setValue(getIterationButton().getValue() / 2d);
			}
		});
		
		this.getRefLevelButton().setNumberManipulator(new NumberButton2.NumberManipulator() {
			@Override
			public void increaseValue() {
				// The reference level moves in 2 dB steps.
				getRefLevelButton().setValue(getRefLevelButton().getValue() + 2);
			}
			@Override
			public void decreaseValue() {
				getRefLevelButton().setValue(getRefLevelButton().getValue() - 2);
			}
		});
	}
}
