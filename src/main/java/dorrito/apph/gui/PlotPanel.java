/*
 * Hosts a tab's main noise chart with its side views: time-domain traces, frequency, power and
 * tune history, a raw data table, and statistics with Allan deviation and cumulative jitter. It
 * also holds the table of stored plots. Live data enters through setTraceData, which queues it for
 * a background trace thread; on the Swing event thread that thread swaps the single live trace at
 * index 0 of traceDataset, and importData later moves that trace into plotDataset. refreshRenderer
 * is the central redraw: refreshPlot rebuilds the chart collection with three series per dataset
 * (smoothed, data, spur), and the renderer built next must address series in that same order.
 * Statistics requests are coalesced in a queue that a second background thread works off.
 * Iteration over both dataset lists is guarded by PlotDataset2.PLOTDATASET_SYNCER.
 */
package dorrito.apph.gui;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.Constraint;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.chartpanel.APChartPanel2;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.gui.component.table.APTableExportModel;
import dorrito.apph.gui.component.table.APTableModel;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.config.Reference;
import dorrito.apph.conn.ConnectionManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.KeyEventDispatcher;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.PhaseManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.gui.tabs.ANATETab;
import dorrito.apph.gui.tabs.FFTAnalyzerTab;
import dorrito.apph.gui.tabs.FNATETab;
import dorrito.apph.gui.tabs.PhNTab;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import net.miginfocom.swing.MigLayout;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import dorrito.apph.gui.component.APXYLineAndShapeRenderer;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.SortedSet;
import java.util.TreeSet;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.NumberAxis;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.export.ExportManager;
import dorrito.apph.data.marker.MarkerListener;
import dorrito.apph.data.plot.Dataset;
import dorrito.apph.gui.component.APPHLogAxis;
import dorrito.apph.gui.component.APPHSmallLogAxis;
import dorrito.apph.gui.tabs.AdditivePhNTab;
import dorrito.apph.threadmanager.ThreadManager;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.Arrays;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.FileManagerPrevious;
import dorrito.apph.data.export.CsvSaver;
import dorrito.apph.data.export.ReportSaver;
import dorrito.apph.gui.dialog.ChooseDialog;
import dorrito.apph.gui.dialog.EditPlotDatasetDialog;
import dorrito.apph.security.OEMManager;
import dorrito.apph.conn.APDevice;
import com.keypoint.PngEncoder;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.border.TitledBorder;
import org.jfree.chart.ChartUtilities;
import dorrito.apph.data.reader.ImportManager;
import dorrito.apph.data.reader.PlotFormatReader;
import dorrito.apph.gui.component.APLogAxis;
import java.awt.KeyboardFocusManager;
import org.apache.commons.lang3.ArrayUtils;
import static dorrito.apph.config.language.Lang.Str.DIALOG_DELETE_TRACE;
import static dorrito.apph.config.language.Lang.Str.DIALOG_DELETE_TRACE_TITLE;
import static dorrito.apph.config.language.Lang.Str.DIALOG_TOOMANYTRACE;
import static dorrito.apph.config.language.Lang.Str.PLOT_EDIT_EXPORT_DIALOG;
import static dorrito.apph.config.language.Lang.Str.PLOT_EDIT_EXPORT_TITLE;
import static dorrito.apph.config.language.Lang.Str.TRACELIST_BUTTON_ADD;
import static dorrito.apph.config.language.Lang.Str.TRACELIST_BUTTON_COPY;
import static dorrito.apph.config.language.Lang.Str.TRACELIST_BUTTON_DELETE;
import static dorrito.apph.config.language.Lang.Str.TRACELIST_BUTTON_DOWN;
import static dorrito.apph.config.language.Lang.Str.TRACELIST_BUTTON_EDIT;
import static dorrito.apph.config.language.Lang.Str.TRACELIST_BUTTON_UNSELECT;
import static dorrito.apph.config.language.Lang.Str.TRACELIST_BUTTON_UP;
import static dorrito.apph.config.language.Lang.Str.UNIT_GHZ;
import static dorrito.apph.config.language.Lang.Str.UNIT_HZ;
import static dorrito.apph.config.language.Lang.Str.UNIT_KHZ;
import static dorrito.apph.config.language.Lang.Str.UNIT_MHZ;
import static dorrito.apph.gui.Gui.gui;
import static dorrito.apph.gui.dialog.APDialogFactory.showShortInformation;
import dorrito.apph.config.manager.StabilityManager;
import dorrito.apph.gui.component.MarkerListRenderer;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.gui.component.table.ColorEditor;
import dorrito.apph.gui.component.table.ColorRenderer;
import dorrito.apph.gui.component.table.DatasetExportRenderer;
import dorrito.apph.gui.component.table.DatasetRenderer;
import dorrito.apph.gui.component.table.StringExportRenderer;
import dorrito.apph.gui.component.table.StringRenderer;
import dorrito.apph.version.APVersionControl;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import dorrito.apph.config.manager.ColorManager;
import dorrito.apph.gui.dialog.APDialogFactory;
import java.util.Comparator;
import org.jfree.chart.annotations.XYPolygonAnnotation;
import dorrito.apph.data.marker.Marker2;
import dorrito.apph.security.DebugManager;
import dorrito.apph.gui.component.eStat;

/**
 * Panel that displays the {@link JFreeChart} for the plots of a {@link Tab}.<br>
 * <br>
 * Here data {@link #traceDataset} and {@link #plotDataset} are managed. They
 * are rendered in {@link APChartPanel2}.<br>
 * <br>
 * The PlotPanel also manages the graphical {@link #markers}.
 */
public class PlotPanel extends JPanel
{
	private static final long serialVersionUID = 1477029634959293502L;

	/**
	 * Maximum number of points taken from a trace for display
	 */
	private static final int MAXDATAPOINTS = 20000;
	private static final int MAXDATAPOINTS_CONT = 1000;

	/**
	 * ACCEPTABLE_APPH_FORMAT_VERSION: the acceptable format version of the apph files
	 * ACCEPTABLE_XML_FORMAT_VERSION: the acceptable format version of the xml files
	 */
	public static final int ACCEPTABLE_APPH_FORMAT_VERSION = 50;
	public static final int ACCEPTABLE_XML_FORMAT_VERSION = 60;
	/**
	 * The list selection color
	 */
	private static final Color listSelectionColor = new Color(215, 232, 255);

	/**
	 * Pointer to parent
	 */
	private Tab parent = null;

	/**
	 * The list where the traces in this panel are stored. The newest trace is inserted at the front.
	 */
	private List<PlotDataset2> traceDataset;
	/**
	 * The list where the plots in this panel are stored.
	 */
	private List<PlotDataset2> plotDataset;

	/**
	 * Internal plot series corresponding to the trace data sets.
	 */
	private ArrayList<XYSeries> traceSeries;
	/**
	 * Internal plot series corresponding to the plot data sets.
	 */
	private ArrayList<XYSeries> plotSeries;
	/**
	 * Frequency markers of the main chart. The list is created in getMarkerList together with the
	 * JList, so it is null until that getter first runs. refreshMarkerList keeps it sorted, and
	 * markers placed with the mouse get the lowest unused number starting at 1.
	 */
	private ArrayList<Marker> markers;

	/**
	 * The charts in this panel
	 */
	private JFreeChart chart;
	/**
	 * timeChart is built in getTimePanel, allanChart and phnChart in getStatisticsPanel, and
	 * freqChart in getFreqPanel. Each stays null until its panel getter has run, so methods that
	 * draw into one of them assume that panel was requested first.
	 */
	private JFreeChart timeChart;
	private JFreeChart allanChart;
	private JFreeChart phnChart;
	private JFreeChart freqChart;

	/**
	 * Backing dataset of the main chart. refreshPlot empties it and refills it from traceDataset
	 * and then plotDataset, three series per dataset, and the renderer built in refreshRenderer
	 * styles series purely by their position in this collection.
	 */
	private XYSeriesCollection collection;

	private XYSeriesCollection timeData;
	private XYSeriesCollection allanData;
	private XYSeriesCollection freqData;

	/**
	 * TimeTrace XYSeries
	 */
	private XYSeries timeASeries;
	private XYSeries timeBSeries;

	/**
	 * allanSeries holds Allan deviation values multiplied by the factor chosen in setAllanData,
	 * and statPNSeries holds a point-by-point copy of the selected dataset for the statistics
	 * chart.
	 */
	private XYSeries allanSeries;
	private XYSeries statPNSeries;
	private XYSeries freqSeries;
	private XYSeries powerSeries;
	private XYSeries freqLowSeries;
	private XYSeries freqHighSeries;

	/**
	 * Axis description of the main chart. Its yUnit is the unit that dataset values and overlay
	 * polygons are currently expressed in; setAxisUnit compares against it before converting, and
	 * the polygon setters convert into it.
	 */
	private APAxes currentAxes;

	/**
	 * Main overall panels
	 */
	private JPanel plotConfigPanel;
	private JPanel timePanel;
	private JPanel tablePanel;
	/**
	 * statistics panels
	 */
	private JPanel statPanel;
	/**
	 * frequency plot panel
	 */
	private JPanel freqPanel;
	/**
	 * button array of plots
	 */
	private JButton plotListButtonArray[];
	/**
	 * the button to export the Allan deviation
	 */
	private JButton exportADEVButton;

	/**
	 * The info text area which shows the statistics.
	 */
	private JTextArea statisticsTextArea;
	/**
	 * The list of markers
	 */
	private JList<Marker> markerList;

	/**
	 * The main chart panel
	 */
	private APChartPanel2 chartPanel;

	/**
	 * Allan variance chartPanel
	 */
	private MarkerChartPanel allanChartPanel;

	/**
	 * Statistics chartPanels
	 */
	private MarkerChartPanel statPNChartPanel;

	/**
	 * time chartPanel
	 */
	private MarkerChartPanel timeChartPanel;

	/**
	 * frequency chartPanel
	 */
	private ChartPanel freqChartPanel;

	/**
	 * time X axis
	 */
	private ValueAxis timeXAxis;

	/**
	 * time Y axis
	 */
	private ValueAxis timeYAxis;

	/**
	 * allan X - axis
	 */
	private ValueAxis allanXAxis;

	/**
	 * allan Y - axis
	 */
	private ValueAxis allanYAxis;

	/**
	 * time range
	 */
	private Range timeRange;

	/**
	 * chart background color
	 */
	public static Color chartbgColor;

	/**
	 * Pool of colors offered for new plots. It starts as a copy of initColorSet, and
	 * deleteSelected and clearPlots put a removed plot's color back only when that color belongs
	 * to initColorSet, so colors that came from elsewhere never enter the pool.
	 */
	public final Set<Color> colorSet = new HashSet<Color>();

	/**
	 * Fixed palette filled once in initComponents. Membership in this set decides whether a
	 * deleted plot's color returns to colorSet.
	 */
	private final Set<Color> initColorSet = new HashSet<Color>();

	/**
	 * The currently selected marker
	 */
	public Marker currentlySelectedMarker;

	/**
	 * Marker mode flag
	 */
	private boolean markerMode = false;

	/**
	 * the default model of the table
	 */
	private DefaultTableModel model;
	/**
	 * the conventional table model for displaying
	 */
	private APTableModel apmodel;
	/**
	 * the table model for exporting
	 */
	private APTableExportModel apExportModel;

	/**
	 * plotDataTable: GUI table
	 * exportDataTable: the table used for exporting
	 */
	private JTable plotDataTable, exportDataTable;

	/**
	 * tuner series
	 */
	private XYSeries tuneSeries1, tuneSeries2;

	/**
	 * the {@link XYSeriesCollection} of the tuner
	 */
	private XYSeriesCollection tuneData;

	/**
	 * the {@link JFreeChart} created for the tuner
	 */
	private JFreeChart tuneChart;

	/**
	 * the {@link ChartPanel} of the tuner
	 */
	private ChartPanel tuneChartPanel;

	/**
	 * the series collection of the power chart
	 */
	private XYSeriesCollection powerData;

	/**
	 * the power chart
	 */
	private JFreeChart powerChart;

	/**
	 * the panel in which the power chart is plotted
	 */
	private ChartPanel powerChartPanel;

	/**
	 * Warning icon next to the plot list title. It is shown by refreshRenderer whenever more than
	 * 100000 points are visible across all plots and traces.
	 */
	private JLabel traceListWarningLabel;

	/**
	 * Reentrancy guards for the jitter marker listeners. Each listener calls setX on its own
	 * marker, which fires the same listener again; the flag makes that nested call return
	 * immediately instead of recursing.
	 */
	private boolean rightJitterMarkerUpdateBlock = false;

	private boolean leftJitterMarkerUpdateBlock = false;

	/**
	 * Legend texts for the two time-domain channels, read each time refreshTimeLegend builds the
	 * fixed legend. They are public so callers can rename the channels before the next legend
	 * rebuild.
	 */
	public String timeSeriesALegendStr = Lang.get(Lang.Str.PLOT_TIME_CHANNEL) + " 1";

	public String timeSeriesBLegendStr = Lang.get(Lang.Str.PLOT_TIME_CHANNEL) + " 2";

	/**
	 * Constraints used for the time panel container
	 */
	private final List<Constraint> timePanelConstraints = new ArrayList<Constraint>();

	public static float baseFontSize = 13f;

	/**
	 * Jitter integration limits shown on the statistics phase-noise chart, starting at 12 kHz and
	 * 20 MHz. windowJitterMarker is the translucent band between them; updateWindowMarker derives
	 * its centre and half-width from the two limits.
	 */
	private final Marker3 leftJitterMarker = new Marker3(12000.0, 0.0, Color.BLUE, Marker3.Orientation.VERTICAL, null,
			0.0, new BasicStroke(1.0f));
	private final Marker3 rightJitterMarker = new Marker3(20000000, 0, Color.BLUE, Marker3.Orientation.VERTICAL, null,
			0.0, new BasicStroke(1.0f));
	private final Marker3 windowJitterMarker = new Marker3(1000000, 0, new Color(0.7f, 0.7f, 1f, 0.2f),
			Marker3.Orientation.VERTICAL, new Color(0.7f, 0.7f, 1f, 0f), 1000000, new BasicStroke(1.0f));

	// Data container for statistics like integrated jitter, integrated phase noise and modulation figures
	protected class Statistics
	{
		/**
		 * Filled by calculateCumulativeJitter and calculateFullStatistics. fC and p are copied
		 * from the selected dataset's measurement info (or from the configured defaults).
		 * jitterValue is in seconds, PMrad and PMdeg hold the integrated phase deviation,
		 * integralPN is in dBc, and FM is the root of the frequency-weighted sum. All of these
		 * cover the range from offsets[0] to the last offset.
		 */
		public double fC, p, jitterValue, integralPN, PMrad, PMdeg, FM, offMin, offMax;
		/**
		 * offsets holds the logarithmically spaced offset frequencies, and jitterPlot holds the
		 * cumulative jitter in seconds at each of them, index for index.
		 */
		public double[] jitterPlot, offsets;
	}

	/**
	 * Single instance shared by two parts of the code. The statistics thread fills it through work
	 * run on the event thread, and the statistics chart's paintComponent reads it to draw the text
	 * box, so both run on the event thread.
	 */
	private final Statistics currentStatistics = new Statistics();

	/**
	 * Counterparts of the jitter limits on the Allan chart, expressed in tau (seconds) rather than
	 * frequency. Only windowAllanMarker is placed on that chart, and updateWindowMarker
	 * repositions all three whenever the jitter limits change.
	 */
	private final Marker3 leftAllanMarker = new Marker3(12000.0, 0.0, Color.BLUE, Marker3.Orientation.VERTICAL, null,
			0.0, new BasicStroke(1.0f));
	private final Marker3 rightAllanMarker = new Marker3(20000000, 0, Color.BLUE, Marker3.Orientation.VERTICAL, null,
			0.0, new BasicStroke(1.0f));
	private final Marker3 windowAllanMarker = new Marker3(1000000, 0, new Color(0.7f, 0.7f, 1f, 0.2f),
			Marker3.Orientation.VERTICAL, new Color(0.7f, 0.7f, 1f, 0f), 1000000, new BasicStroke(1.0f));

	/**
	 * Cumulative jitter curve in femtoseconds. It is drawn against the second range axis of the
	 * statistics phase-noise chart.
	 */
	private final XYSeries statJitterSeries = new XYSeries("jitterPlot");

	/**
	 * The container record to pass the necessary data to the trace thread
	 */
	private class TraceContainer
	{
		/**
		 * Carries one trace update from setTraceData to the trace thread. The thread overwrites
		 * the style fields (noise floor and overlay flags, line width, color) with the current
		 * ConfigManager defaults, so only traceData, relativeNoisefloor, info and spurList reach
		 * the dataset as given.
		 */
		public TraceContainer(double[][] trace, double[][] shadow, boolean showShadow, boolean showVariance,
				PlotInfo info,
				int traceWidth, Color traceColor, List<Spur2> spurList)
		{
			traceData = trace;
			relativeNoisefloor = shadow;
			showRelativeNoisefloor = showShadow;
			showSmoothedOverlay = showVariance;
			lineWidth = traceWidth;
			color = traceColor;
			this.info = info;
			this.spurList = spurList;
		}

		/**
		 * traceData[0] holds the x values and traceData[1] the matching y values. The trace thread
		 * treats a null array as a request to clear the live trace.
		 */
		public double[][] traceData;
		public double[][] relativeNoisefloor;
		public boolean showRelativeNoisefloor;
		public boolean showSmoothedOverlay;
		public int lineWidth;
		public Color color;
		public PlotInfo info;
		public List<Spur2> spurList;
	}

	/**
	 * Installed by addMarker() and removed by resetMarker. Escape pressed anywhere in the window
	 * leaves marker mode without placing a marker. Returning false lets the key event continue to
	 * its normal target.
	 */
	KeyEventDispatcher ked = new KeyEventDispatcher() {
		@Override
		public boolean dispatchKeyEvent(KeyEvent ev)
		{
			if (ev.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				resetMarker();
			}
			return false;
		}
	};

	/**
	 * Coalescing request queue. refreshStatisticsTab and refreshStatisticsTab_wait clear it before
	 * adding a new StatisticsContainer, so at most one refresh is pending while the thread is
	 * busy.
	 */
	private final LinkedBlockingQueue<StatisticsContainer> refreshStatisticsQueue = new LinkedBlockingQueue<StatisticsContainer>();
	// Recomputes the phase noise statistics, the Allan deviation and the cumulative jitter of the selected dataset
	final Thread refreshStatisticsThread = new Thread(new Runnable() {

		@Override
		public void run()
		{
			// Loops forever. It blocks on take, then does the whole computation on the event
			// thread through invokeAndWait, so chart series are only touched there and the next
			// request is not taken before this one has finished.
			while (true)
			{
				try
				{
					refreshStatisticsQueue.take();
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run()
						{
							// The jitter limits come from the shared array that the jitter markers
							// and the polling thread in createStatPNChartPanel also write.
							Range jitterRange = new Range(ConfigManager.getJitterRange()[0],
									ConfigManager.getJitterRange()[1]);
							// Passing false lets the live trace stand in when no plot row is
							// selected.
							PlotDataset2 pd = getSelectedDataset(false);
							if (pd != null)
							{
								XYSeries seriesPN = pd.getFullData();
								XYDataItem item;
								// Points are added with notification off and a single
								// fireSeriesChanged follows, so the chart redraws once instead of
								// once per point.
								statPNSeries.clear();
								if (seriesPN != null && !seriesPN.isEmpty())
								{
									for (int i = 0; i < seriesPN.getItemCount(); i++)
									{
										item = seriesPN.getDataItem(i);
										statPNSeries.add(item.getXValue(), item.getYValue(), false);
									}
								}
								statPNSeries.fireSeriesChanged();
								double fMin = seriesPN.getMinX();
								double fMax = seriesPN.getMaxX();
								// A zero bound would make 1/fMin or 1/fMax infinite, so the
								// refresh stops here. The Allan and jitter series then keep their
								// previous content.
								if (fMax == 0 || fMin == 0)
								{
									return;
								}
								ArrayList<double[]> adev = new ArrayList<double[]>();
								double tau;
								// tau runs from 1/fMax up to 1/fMin in steps of 10 %. For data
								// from 1 Hz to 10 MHz this covers 1e-7 s to 1 s, about 170 values,
								// since ln(1e7)/ln(1.1) ≈ 169.
								double tauLow = 1 / fMax;
								double tauHigh = 1 / fMin;
								double fac = 1.1;

								ArrayList<Double> tauList = new ArrayList<Double>();
								for (double t = tauLow; t <= tauHigh; t = t * fac)
								{
									tauList.add(t);
								}
								// Without measurement info, a carrier of 10 MHz is assumed (10E+6
								// equals 1e7).
								double fC = (pd.getMeasurementInfo() == null) ? 10E+6 : pd.getMeasurementInfo().fC;
								if (fC != 0)
								{
									// Allan deviation from the phase noise: integral of 4 sin^4(pi f tau) / (pi fC tau)^2 * L(f) df
									for (int i = 0; i < tauList.size(); i++)
									{
										tau = tauList.get(i);
										double allanDevSq = 0;
										double f, df, dphi;
										// Each point contributes over the width df up to the next
										// point, so the last point only serves as an upper edge.
										// dphi turns the dB value back into a linear density; for
										// example, -100 gives 1e-10.
										for (int m = 0; m < seriesPN.getItemCount() - 1; m++)
										{
											f = seriesPN.getDataItem(m).getXValue();
											dphi = Math.pow(10, seriesPN.getDataItem(m).getYValue() / 10.);
											df = seriesPN.getDataItem(m + 1).getXValue() - f;
											allanDevSq += 4. * Math.pow(Math.sin(Math.PI * f * tau), 4)
													/ Math.pow(Math.PI * fC * tau, 2) * dphi * df;
										}
										adev.add(new double[] { tau, Math.sqrt(allanDevSq) });
									}
									// setAllanData rescales the values for display and also stores
									// the unscaled pairs in StabilityManager.adevPn.
									setAllanData(adev);
								}
								else
								{
									return;
								}
								allanSeries.fireSeriesChanged();
								final double lowerJitter = jitterRange.getLowerBound();
								final double upperJitter = jitterRange.getUpperBound();
								// The cumulative jitter is sampled at 100 logarithmically spaced
								// offsets across the jitter range. This call also refreshes
								// currentStatistics, which feeds the text box of the statistics
								// chart.
								calculateCumulativeJitter(pd, lowerJitter, upperJitter, 100);
							}
							else
							{
								// With no usable dataset, all three statistics series are emptied.
								statPNSeries.clear();
								setAllanData(null);
								statJitterSeries.clear();
							}
							// Rescales the statistics chart after every refresh. The overridden
							// restoreAutoBounds returns early while statPNSeries is empty.
							statPNChartPanel.restoreAutoBounds();
						}
					});
				} catch (InterruptedException e1)
				{
					Log.exception(e1);
				} catch (InvocationTargetException e2)
				{
					Log.exception(e2);
				} finally
				{
					// Cleared after every request, whether or not it succeeded. This is what ends
					// the sleep loop in refreshStatisticsTab_wait.
					waiting = false;
				}
			}
		}

	}, "refreshStatisticsThread");

	/**
	 * Request object queued to trigger a statistics refresh
	 */
	protected class StatisticsContainer
	{
	}

	/**
	 * Set by refreshStatisticsTab_wait just before it queues a request, and cleared by the
	 * statistics thread once that request has been handled.
	 */
	protected boolean waiting = false;

	/**
	 * Accepts the drop as a copy and loads each dropped file whose name ends in .apph, .xml or
	 * .csv; other files are ignored. A failure on one file is logged and the remaining files are
	 * still tried. Both the panel and the plot table use this as their drop handler.
	 */
	public void loadFileFromDropEvent(DropTargetDropEvent dtde)
	{
		try
		{
			// The drop has to be accepted before getTransferData may be asked for the file list.
			dtde.acceptDrop(DnDConstants.ACTION_COPY);
			@SuppressWarnings("unchecked")
			List<File> droppedFiles0 = (List<File>) dtde.getTransferable().getTransferData(
					DataFlavor.javaFileListFlavor);
			for (File file : droppedFiles0)
			{
				/*
				 * THIS BLOCK handles files that are dragged from the computer File Manager onto the program windows.
				 */
				if (file.getName().endsWith(".apph") || file.getName().endsWith(".xml") || file.getName().endsWith(".csv"))
				{
					try
					{
						loadPlotFromFile(file);
					}
					catch (Exception e)
					{
						Log.exception(e);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * initComponents already queues an empty trace through setTraceData. That only adds to
	 * traceQueue, so the trace is processed once traceThread starts here. Both worker threads loop
	 * forever and are started once per panel.
	 */
	public PlotPanel(Tab tab, File dataFile)
	{
		parent = tab;
		initComponents(dataFile);
		traceThread.start();
		refreshStatisticsThread.start();
		// Replaces the default drop handling so that files dragged onto any part of the panel are
		// loaded as plots.
		setDropTarget(new DropTarget()
		{
			private static final long serialVersionUID = 1027241516543580360L;

			@Override
			public synchronized void drop(DropTargetDropEvent dtde)
			{
				loadFileFromDropEvent(dtde);
			}
		});
	}

	/**
	 * Returns the live list itself. Callers that iterate it should hold
	 * PlotDataset2.PLOTDATASET_SYNCER, as the code in this panel does.
	 */
	public List<PlotDataset2> getPlots()
	{
		return plotDataset;
	}

	public List<PlotDataset2> getTraces()
	{
		return traceDataset;
	}

	/**
	 * Round strokes from 1 to 14 px wide. refreshRenderer picks index lineWidth - 1, adds 2 for a
	 * selected dataset and clamps to 0..13; a selected dataset of width 2 therefore gets index 3,
	 * the 4 px stroke.
	 */
	private static final BasicStroke strokes[] = new BasicStroke[] { new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
			new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
			new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
			new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
			new BasicStroke(5.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
			new BasicStroke(6.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
			new BasicStroke(7.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
			new BasicStroke(8.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
			new BasicStroke(9.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
			new BasicStroke(10.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
			new BasicStroke(11.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
			new BasicStroke(12.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
			new BasicStroke(13.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
			new BasicStroke(14.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND) };

	/**
	 * setTraceData clears this queue before adding, so the trace thread only ever sees the newest
	 * pending trace and skips intermediate ones.
	 */
	private final LinkedBlockingQueue<TraceContainer> traceQueue = new LinkedBlockingQueue<TraceContainer>();
	/**
	 * Turns queued raw traces into the PlotDataset2 at index 0 of traceDataset. The thread itself
	 * only dequeues and prepares; all series and dataset work runs on the event thread through
	 * invokeAndWait, which also keeps it from taking the next trace before the chart is updated.
	 */
	private final Thread traceThread = new Thread(new Runnable() {
		// The previously handled array, compared by identity. A container carrying the very same
		// array object is skipped, while a new array with equal content is processed again.
		private double[][] lastData = null;

		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					final TraceContainer con = traceQueue.take();
					// The container's style is replaced by the current defaults here, so default
					// changes made after setTraceData still apply.
					con.showRelativeNoisefloor = ConfigManager.traceDefaultShowRelativeNoisefloor;
					con.showSmoothedOverlay = ConfigManager.traceDefaultShowSmoothedOverlay;
					con.lineWidth = ConfigManager.traceDefaultLineWidth;
					con.color = ConfigManager.traceDefaultColor;
					final double[][] traceData = con.traceData;
					if (traceData != null && traceData == lastData)
					{
						continue;
					}
					lastData = traceData;
					final PlotInfo info = con.info == null ? null : con.info.createClone();
					final boolean showSmoothedOverlay = con.showSmoothedOverlay;
					final boolean showRelativeNoisefloor = con.showRelativeNoisefloor;
					final double[][] relativeNoisefloor = con.relativeNoisefloor;
					// The spur list is copied into a new ArrayList, so the producer may keep
					// changing its own list without affecting the dataset built below.
					final List<Spur2> spurList = con.spurList == null ? new ArrayList<Spur2>() : new ArrayList<Spur2>(con.spurList); // clone constructor for ArrayList
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run()
						{
							// A null array is not an error: it clears both trace collections and
							// redraws.
							if (traceData == null)
							{
								synchronized (PlotDataset2.PLOTDATASET_SYNCER)
								{
									traceDataset.clear();
									traceSeries.clear();
								}
								refreshPlot();
								refreshRenderer();
								return;
							}
							// Subsample the trace to at most MAX points
							int MAX = ConfigManager.getConfig().getContMeasStatus() ? MAXDATAPOINTS
									: MAXDATAPOINTS;
							XYSeries series = new XYSeries("Trace");
							// item is the sampling step. With 50000 points and MAX 20000 it is
							// 2.5, so source indices 0, 2, 5, 7, 10 and so on are taken (i * 2.5
							// truncated). Below MAX points the step is 1 and every point is used.
							double item = (double) traceData[0].length / (double) MAX; // set the shifting position to the correct offset
							double index;
							int length;
							if (item < 1)
							{
								length = traceData[0].length;
								index = 1;
							}
							else
							{
								length = MAX;
								index = item;
							}
							if (length > 0)
							{
								for (int i = 0; i < length; i++)
								{
									double yVal = traceData[1][(int) (i * index)];
									double xVal = traceData[0][(int) (i * index)];

									// Samples that are NaN or infinite are dropped, so the series
									// can end up with fewer than length points.
									if (Double.isFinite(yVal) && Double.isFinite(xVal))
									{
										series.add(xVal, yVal, false);
									}
								}
								// Thinning may skip the final sample, so it is appended whenever
								// the series does not already end at the last x value.
								int last = traceData[0].length - 1;
								if (series.getMaxX() != traceData[0][last])
								{
									series.add(traceData[0][last], traceData[1][last]);
								}
							}
							synchronized (PlotDataset2.PLOTDATASET_SYNCER)
							{
								// Only one live trace is kept: the previous trace at index 0 is
								// removed before the new one is inserted there.
								if (traceDataset.size() > 0)
								{
									traceDataset.remove(0);
								}
								// The measurement info combines the received PlotInfo with the
								// tab's current configuration sections and the reference of board
								// A of the current device. It therefore describes the settings at
								// the moment the trace is turned into a dataset.
								Reference ref = ConnectionHandler.getCurrentDevice().getReference(ConnectionManager.Board.A);

								Config.SupConfig supConfig = getSupConfig();
								Config.AdvMeasConfig advMeasConfig = getAdvMeasConfig();
								PlotDataset2.MeasurementInfo measurementInfo = new PlotDataset2.MeasurementInfo(info.type, ref, getOffsetConfig().offFreqMin,
										getOffsetConfig().offFreqMax, advMeasConfig.refMode, advMeasConfig.sampRes,
										getSigDetConfig().freqRg, getSigDetConfig().manFreq, advMeasConfig.ch1, advMeasConfig.ch2,
										supConfig.sup1, supConfig.sup2, supConfig.dut, info.pulsed, info.pulseRate,
										info.pulseWidth, info.dutyCycle, info.aver, info.corr, info.fBW, info.fC, info.p, info.kPhiA,
										info.kPhiB, info.sensA, info.sensB, info.ifGain, info.totalMeasurementTime, info.timeStamp,
										info.deviceSerial, info.deviceFW, info.deviceDescription, info.guiVersion);

								PlotDataset2.PlotSetup plotSetup = new PlotDataset2.PlotSetup(info.name, info.axes, Color.RED, true, false, getPlotConfig().smoothingApt, 0.0, showRelativeNoisefloor, showSmoothedOverlay, getPlotConfig().showSpurs, getPlotConfig().spurMarg);
								PlotDataset2 dataset = new PlotDataset2(PlotPanel.this, series, convertShadowTrace(relativeNoisefloor),
										measurementInfo, plotSetup, spurList);
								dataset.setVisible(true, true);
								dataset.setLineWidth(con.lineWidth);
								dataset.setColor(con.color);
								// Converts the new dataset into the chart's current y unit before
								// it is inserted, so a trace arriving in another unit lines up
								// with the stored plots.
								Helper.convertYUnitPlotDataset(dataset, getCurrentAxes().yUnit);
								traceDataset.add(0, dataset);
							}
							// Once the dataset is in place, the axis labels follow the trace's own
							// axes. updatePlotSelection marks the trace selected unless a plot row
							// is selected.
							setAxisLabel(info.axes.xLabel, info.axes.yLabel);
							updatePlotSelection();
							refreshPlot();
							refreshRenderer();
						}
					});
				} catch (InterruptedException e1)
				{
					Log.exception(e1);
				} catch (InvocationTargetException e2)
				{
					Log.exception(e2);
				}
			}
		}
	}, "trace thread");

	/**
	 * Closed polygon as consecutive x, y pairs in the chart's current y unit. refreshRenderer
	 * draws it as a dark translucent area; it is set through setShadowTraceData from the selected
	 * dataset's relative noise floor.
	 */
	private double[] shadowData;

	/**
	 * Closed polygon built by setSpecLine. refreshRenderer draws it as a light red translucent
	 * area.
	 */
	private double[] specLineData;

	private double[] varianceData;

	/**
	 * Cleared while setShadowTraceData runs refreshRenderer. Otherwise the refreshPlot inside that
	 * refresh would call setShadowTraceData again, which would queue yet another refresh on the
	 * event thread, endlessly.
	 */
	private boolean refreshShadow = true;

	private boolean refreshVariance = true;

	/**
	 * Static, so a refreshAxes run in any PlotPanel blocks nested refreshAxes calls in all panels
	 * until it finishes.
	 */
	private static boolean refreshingAxis = false;


    /**
     * Constructs the swing containers and sets up the {@link #chartPanel}.
     */
    private void initComponents(File file) {
        ConfigManager.refreshLAF();

        // Init colors
        this.initColorSet.add(Color.blue);
        this.initColorSet.add(new Color(0x12, 0x9A, 0x2F));
        this.initColorSet.add(new Color(0x32, 0x95, 0xBA));
        this.initColorSet.add(new Color(0x70, 0xDB, 0x93));
        this.initColorSet.add(new Color(0x00, 0x64, 0x00));
        this.initColorSet.add(new Color(0x4F, 0x4F, 0x2F));
        this.initColorSet.add(new Color(0x8B, 0x25, 0x00));
        this.initColorSet.add(new Color(0x99, 0x32, 0xCC));
        this.initColorSet.add(new Color(0x8B, 0x65, 0x08));
        // colorSet starts out holding the whole palette, and colors flow back into it when plots
        // are deleted.
        for (Color color : this.initColorSet) {
            this.colorSet.add(color);
        }

        // Construct chart with x yLabel.
        String yLabel;
        // The y label follows the type of the owning tab. Any tab type not listed falls back to
        // the phase-noise label.
        if (this.parent instanceof ANATETab) {
            yLabel = Lang.get(Str.PLOT_YLABEL_AN);
        } else if (this.parent instanceof FNATETab) {
            yLabel = Lang.get(Str.PLOT_YLABEL_PN);
        } else if (this.parent instanceof FFTAnalyzerTab) {
            yLabel = Lang.get(Str.PLOT_YLABEL_FFT);
        } else {
            yLabel = Lang.get(Str.PLOT_YLABEL_PN); // Fallback
        }
        this.collection = new XYSeriesCollection();
        // Legend, tooltips and URLs are off in JFreeChart itself; the legend is drawn by
        // APChartPanel2 through setLegend in refreshPlot.
        this.chart = ChartFactory.createXYLineChart("", Lang.get(Str.PLOT_XLABEL_OFFSET), yLabel, this.collection, PlotOrientation.VERTICAL, false, false, false);

        // Init elements & config: Data
        this.plotDataset = Collections.synchronizedList(new ArrayList<PlotDataset2>());
        // A synchronized list only makes single calls atomic. Iteration over these lists is
        // guarded by PlotDataset2.PLOTDATASET_SYNCER instead.
        this.traceDataset = Collections.synchronizedList(new ArrayList<PlotDataset2>());
        this.plotSeries = new ArrayList<XYSeries>();
        this.traceSeries = new ArrayList<XYSeries>();

        // Init elements & config: Visuals
        ISample.eUnit y1;
        // The FFT analyzer tab starts in nV/√Hz and every other tab in dBc/Hz. calculateStatistics
        // and calculateFullStatistics convert any unit other than dBc/Hz before integrating.
        if (this.parent instanceof FFTAnalyzerTab) {
        	y1 = ISample.eUnit.nV_p_sqrt_Hz;
        } else {
        	y1 = ISample.eUnit.dBc_p_Hz;
        }
        this.currentAxes = new APAxes("", "", ISample.eUnit.Hz, y1, eScale.DEFAULT, eScale.DEFAULT, null, null);
        // This writes to the shared configuration object, so it affects every reader of
        // showMarkVal, not only this panel.
        ConfigManager.getConfig().getMainPlotConfiguration().showMarkVal = true;
        if (this.parent instanceof FFTAnalyzerTab) {
        	// An empty two-row trace is queued so that the trace thread creates the first dataset
        	// and sets the axis labels. The FFT tab gets log-log baseband axes from 0.09 Hz to 3
        	// MHz and from 0.01 to 10.
        	setTraceData(
    				new double[][] { new double[0], new double[0] },
    				null,
    				false,
    				new PlotInfo(
    						PlotMeasurementType.BASEBAND,
    						0.0, 1e8, 0.0, 0.0,
    						1, 1,
    						new APAxes(
    								Lang.get(Str.BB_XLABEL),
    								yLabel,
    								eUnit.Hz, y1,
    								eScale.LOG, eScale.LOG,
    								new Range(0.090, 3e+06),
    								new Range(0.01, 10.0)),
    						Double.NaN,
    						Double.NaN,
    						Double.NaN,
    						Double.NaN, 
    						-1.0,
							false,
							0.0, 0.0, 0.0, null, null, null, null), null
    				);
        } else {
    		// Other tabs get a log x axis from 0.09 Hz to 3 MHz and a linear y axis from -200 to
    		// 0.
    		this.setTraceData(
    				new double[][] { new double[0], new double[0] },
    				null,
    				false,
    				new  PlotInfo(
    						PlotMeasurementType.NONE,
    						0.0, 1e8, 0.0, 0.0,
    						1, 1,
    						new APAxes(
    								Lang.get(Str.PN_XLABEL),
    								yLabel,
    								eUnit.Hz, y1,
    								eScale.LOG, eScale.LIN,
    								new Range(0.090, 3.0e6),
    								new Range(-200.0, 0.0)),
    						Double.NaN,
    						Double.NaN,
    						Double.NaN,
    						Double.NaN, 
    						-1.0,
							false,
							0.0, 0.0, 0.0, null, null, null, null), null
    		);
        }

        // With MigLayout hidemode 3, invisible children take no space at all.
        this.setLayout(new MigLayout("hidemode 3", "", ""));

        // Init elements: Children
        // Add phase plot if PhN tab.
        if (this.parent instanceof PhNTab) {
            // Phase-noise tabs get a phase plot of fixed 120 px height above the main chart.
            this.add(PhaseManager.getPhasePlot(this), "pushx, growx, h 120!, wrap");
        }
        // Add JFreeChart based ChartPanel.
        this.add(getChartPanel(file), "push, grow, wrap"); // Chart panel is already a JPanel.
        // getChartPanel enabled the mouse wheel while building the panel; it is switched off again
        // here.
        getChartPanel().setMouseWheelEnabled(false);
    }

    /**
     * Returns the {@link APChartPanel2} which contains the JFreeChart on which
     * the data series are attached. Fixed settings of the chart panel are set
     * when it is constructed.
     *
     * @return {@link APChartPanel2} for {@link JFreeChart}.
     */
    public APChartPanel2 getChartPanel() {
        // Passing null is harmless once the panel exists, because the file only matters on the
        // first call, which initComponents makes.
        return getChartPanel(null);
    }

    /**
     * Like {@link #getChartPanel()} but with preset file for saving the chart.
     *
     * @param file
     *            {@link File} passed to the chart panel when it is constructed.
     * @return {@link APChartPanel2} for {@link JFreeChart}.
     * @see #getChartPanel()
     * @see #initComponents(File)
     */
    private APChartPanel2 getChartPanel(File file) {
        // Built only once. All mouse handling of the main chart (marker preview, drag,
        // double-click selection, marker placement) is attached here.
        if (this.chartPanel == null) {
            this.chartPanel = new APChartPanel2(file, this, this.chart, true);
            // Init jFreeChartPanel
            this.chartPanel.refreshPlotColors();
            this.chartPanel.setMouseWheelEnabled(true);
            this.chartPanel.setAutoscrolls(true);
            this.chartPanel.addMouseMotionListener(new MouseMotionListener() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    // In marker mode a preview marker follows the cursor. It is drawn together
                    // with the existing markers but never stored in markers.
                    if (PlotPanel.this.markerMode) {
                        Point2D p = e.getPoint();
                        Rectangle2D dataArea = PlotPanel.this.chartPanel.getScreenDataArea();
                        XYPlot plot = (XYPlot) PlotPanel.this.chart.getPlot();
                        ArrayList<Marker> points = new ArrayList<Marker>();
                        double value = plot.getDomainAxis().java2DToValue(p.getX(), dataArea, plot.getDomainAxisEdge());
                        // The cursor value is replaced by the snap frequency only if that
                        // frequency lies within 10 px on screen, so snapping never moves the
                        // marker visibly far from the pointer.
                        double newValue = snapFreq(value);
                        if (Math.abs(p.getX() - plot.getDomainAxis().valueToJava2D(newValue, dataArea, plot.getDomainAxisEdge())) < 10.0) {
                            value = newValue;
                        }
                        Marker mark = new Marker(value, 0.0, getPlotConfig().chart.y.unit, true);
                        // Takes the lowest free number. With markers numbered 1 and 3, the
                        // candidates 1, 2, 3 lose 1 and 3, leaving 2. There are always size + 1
                        // candidates, so at least one stays free.
                        ArrayList<Integer> numberStack = new ArrayList<>();
                        for (int i = 1; i <= PlotPanel.this.markers.size() + 1; i++) {
                            numberStack.add(i);
                        }
                        for (Marker marker : PlotPanel.this.markers) {
                            numberStack.remove(Integer.valueOf(marker.number));
                        }
                        mark.number = numberStack.get(0);
                        points.add(mark);
                        for (Marker marker : PlotPanel.this.markers) {
                            points.add(marker);
                        }
                        // Marker values are read from the selected dataset before drawing, so the
                        // preview shows the curve level at the cursor.
                        PlotPanel.this.refreshMarkerValues(points);
                        PlotPanel.this.chartPanel.setMarkers(points, PlotPanel.this.getMarkerList().getSelectedValuesList().toArray());
                    }
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                	// While a window of the chart panel is being dragged (selWin is set), no
                	// marker may move.
                	if (PlotPanel.this.chartPanel.selWin != null) {
                		PlotPanel.this.currentlySelectedMarker = null;
                	}
                    // Outside marker mode, a drag moves the marker that mousePressed caught,
                    // snapping the same way as the preview.
                    if (!PlotPanel.this.markerMode && PlotPanel.this.currentlySelectedMarker != null) {
                        Point2D p = e.getPoint();
                        Rectangle2D dataArea = PlotPanel.this.chartPanel.getScreenDataArea();
                        XYPlot plot = (XYPlot) PlotPanel.this.chart.getPlot();
                        double value = plot.getDomainAxis().java2DToValue(p.getX(), dataArea, plot.getDomainAxisEdge());
                        double newValue = snapFreq(value);
                        if (Math.abs(p.getX() - plot.getDomainAxis().valueToJava2D(newValue, dataArea, plot.getDomainAxisEdge())) < 10.0) {
                            value = newValue;
                        }
                        PlotPanel.this.currentlySelectedMarker.setPosition(value);
                        PlotPanel.this.currentlySelectedMarker.setDraw(true);
                        PlotPanel.this.refreshMarkerList();
                    }
                }
            });

            this.chartPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Double click -> search for closest JFreeChart series and highlights/selects
                    // it.
                    Point2D p = e.getPoint();
                    Rectangle2D dataArea = PlotPanel.this.chartPanel.getScreenDataArea();
                    XYPlot plot = (XYPlot) PlotPanel.this.chart.getPlot();
                    double value = plot.getDomainAxis().java2DToValue(p.getX(), dataArea, plot.getDomainAxisEdge());
                    // Clicks over an overlay window of the chart panel are ignored.
                    if (!PlotPanel.this.chartPanel.isBlockedByWindows(e)) {
                        // A double click without Control replaces the selection; with Control the
                        // new dataset is added to it.
                        if (e.getClickCount() == 2) {
                        	// Clear old selection unless control is held
                            if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != KeyEvent.CTRL_DOWN_MASK) {
                                PlotPanel.this.clearSelection();
                            }
                            // search the closest data point to the point from the series and select it.
                            synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
                                boolean ctrlDown = e.isControlDown();
                                // Live traces are searched first, and stored plots only if no
                                // trace lies close enough.
                                if (!findAndSelectClosest(PlotPanel.this.traceDataset, p, dataArea, plot, false, ctrlDown)) {
                                    findAndSelectClosest(PlotPanel.this.plotDataset, p, dataArea, plot, true, ctrlDown);
                                }
                            }
                        }
                        double newValue = snapFreq(value);
                        if (Math.abs(p.getX() - plot.getDomainAxis().valueToJava2D(newValue, dataArea, plot.getDomainAxisEdge())) < 10.0) {
                            value = newValue;
                        }
                        // In marker mode, a single click fixes a new marker at the (possibly
                        // snapped) position, hides its value and leaves marker mode through
                        // resetMarker.
                        if (PlotPanel.this.markerMode) {
                            Marker mark = new Marker(value, 0.0, PlotPanel.this.getPlotConfig().chart.y.unit, true);
                            ArrayList<Integer> numberStack = new ArrayList<>();
                            for (int i = 1; i <= PlotPanel.this.markers.size() + 1; i++) {
                                numberStack.add(i);
                            }
                            for (Marker marker : PlotPanel.this.markers) {
                                numberStack.remove(Integer.valueOf(marker.number));
                            }
                            mark.number = numberStack.get(0);
                            mark.setDraw(false);
                            PlotPanel.this.markers.add(mark);
                            PlotPanel.this.refreshMarkerList();
                            PlotPanel.this.resetMarker();
                        }
                    }
                }

                /**
                 * Finds the visible dataset closest to the given point and selects it.
                 *
                 * @param datasets
                 *            {@link PlotDataset2}s to search within.
                 * @param p
                 *            point within the frame.
                 * @param dataArea
                 *            The area of open space inside the axis frames of the {@link XYPlot}.
                 * @param plot
                 *            The {@link XYPlot} of the chart.
                 * @param setMarker
                 *            If the closest dataset is to be selected in the plot data table.
                 * @param ctrlDown
                 *            If control key is pressed.
                 * @return {@code true} if data was selected.
                 */
                private boolean findAndSelectClosest(List<PlotDataset2> datasets, Point2D p, Rectangle2D dataArea, XYPlot plot, boolean setMarker, boolean ctrlDown) {
                    // closeness starts at 20, so a dataset is only taken if its curve passes
                    // within 20 px vertically of the click; the closest such dataset wins.
                    int closest = -1;
                    double closeness = 20;

                    ValueAxis domainAxis = plot.getDomainAxis();
                    ValueAxis rangeAxis = plot.getRangeAxis();
                    double mouseX = domainAxis.java2DToValue(p.getX(), dataArea, plot.getDomainAxisEdge());
                    // The horizontal search width is 12 px converted to data units. On a log axis
                    // this is a ratio, so it spans more Hz at higher offsets.
                    double mouseX_plus1 = domainAxis.java2DToValue(p.getX() + 12, dataArea, plot.getDomainAxisEdge());
                    double minDiff = mouseX_plus1 - mouseX; // mouse pos + 12 pixels

                    // Searches along Domain axis (Horizontally) for the closest
                    // place of a
                    // data point & its y value from.
                    for (int i = 0; i < datasets.size(); i++) {
                        PlotDataset2 data = datasets.get(i);
                        if (data.isVisible()) {
                            XYSeries series = data.getFullData();
                            // Diff for this exact frequency.
                            int j = Helper.findClosestXInXYSeries(series, mouseX, 0, series.getItemCount(), minDiff);
                            // A negative index means findClosestXInXYSeries found no point within
                            // minDiff of mouseX.
                            if (j >= 0 && j <= series.getItemCount()) {
                                // Value Axis: Value at this point.
                                double value = series.getY(j).doubleValue();
                                // Compare the y values of the datapoints to the mouseY coordinates.
                                double mouseY = rangeAxis.valueToJava2D(value, dataArea, plot.getRangeAxisEdge());
                                if (Math.abs(mouseY - p.getY()) <= closeness) {
                                    closeness = Math.abs(mouseY - p.getY());
                                    closest = i;
                                }
                            }
                        }

                    }
                    // Selects closest plot and opens it for editing unless control is pressed.
                    if (datasets.size() > 0 && closest >= 0) {
                        // A stored plot is added to the table selection. For a trace, the table
                        // selection is cleared instead, which makes updatePlotSelection mark the
                        // trace as selected.
                        if (setMarker) { PlotPanel.this.getPlotDataTable().getSelectionModel().addSelectionInterval(closest, closest); }
                        else { PlotPanel.this.clearSelection(); }
                        // Without Control, the edit dialog opens for the new selection.
                        if (!ctrlDown) {
                            PlotPanel.this.editSeries();
                        }
                        return true;
                    } else {
                        // Nothing was hit: the selection is cleared, and false lets the caller try
                        // the next list.
                        PlotPanel.this.clearSelection(); // If anything is selected as a
                        // reaction on double click, remove the selection.
                        return false;
                    }
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // A press near a marker grabs it. The marker jumps to the press position, and
                    // zooming is disabled so the following drag moves the marker instead of
                    // drawing a zoom rectangle; mouseReleased re-enables zooming.
                    if (!PlotPanel.this.markerMode) {
                        Point2D p = e.getPoint();
                        Rectangle2D dataArea = PlotPanel.this.chartPanel.getScreenDataArea();
                        XYPlot plot = (XYPlot) PlotPanel.this.chart.getPlot();
                        double value = plot.getDomainAxis().java2DToValue(p.getX(), dataArea, plot.getDomainAxisEdge());
                        double newValue = snapFreq(value);
                        if (Math.abs(p.getX() - plot.getDomainAxis().valueToJava2D(newValue, dataArea, plot.getDomainAxisEdge())) < 10.0) {
                            value = newValue;
                        }
                        // Reset on every press, so a drag that did not start on a marker moves
                        // nothing.
                        PlotPanel.this.currentlySelectedMarker = null;
                        if (PlotPanel.this.chartPanel.selWin != null) { return; }
                        for (Marker marker : PlotPanel.this.markers) {
                            if (markerCaptured(marker, p, plot, dataArea)) {
                                PlotPanel.this.chartPanel.setDomainZoomable(false);
                                PlotPanel.this.chartPanel.setRangeZoomable(false);
                                marker.setPosition(value);
                                PlotPanel.this.currentlySelectedMarker = marker;
                                return;
                            }
                        }
                    }
                }

                // A hit needs the pointer within 15 px left or right of the marker line, and in
                // one of three vertical bands: near the top of the plot area, near the bottom, or
                // near the marker's value on the curve. Each band reaches 10 px below its point
                // and 15 px (top) or 30 px (bottom and value) above it.
                protected boolean markerCaptured(Marker marker, Point2D p, XYPlot plot, Rectangle2D dataArea) {
                    double x = p.getX();
                    double y = p.getY();
                    // Calculate the position of the marker in pixel values
                    double markerPosPx_x = plot.getDomainAxis().valueToJava2D(marker.getFrequency(), dataArea, plot.getDomainAxisEdge());
                    boolean onDomainAxis = (x > markerPosPx_x - 15 && x < markerPosPx_x + 15) ? true : false;
                    // Calculate the position of 3 marker markers in pixel values.
                    double top_domainPx = plot.getRangeAxis().valueToJava2D(plot.getRangeAxis().getUpperBound(), dataArea, plot.getRangeAxisEdge());
                    double bot_domainPx = plot.getRangeAxis().valueToJava2D(plot.getRangeAxis().getLowerBound(), dataArea, plot.getRangeAxisEdge());
                    double bhalf_domainPx = plot.getRangeAxis().valueToJava2D(marker.getCurrentValue(), dataArea, plot.getRangeAxisEdge());

                    return (onDomainAxis && ((y < top_domainPx + 10 && y > top_domainPx - 15)
                            || (y < bot_domainPx + 10 && y > bot_domainPx - 30)
                            || (y < bhalf_domainPx + 10 && y > bhalf_domainPx - 30))) ? true : false;
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    // Every release restores zooming and stops drawing marker values, whether or
                    // not a marker was dragged.
                    PlotPanel.this.chartPanel.setDomainZoomable(true);
                    PlotPanel.this.chartPanel.setRangeZoomable(true);
                    for (Marker marker : PlotPanel.this.markers) {
                        marker.setDraw(false);
                    }
                    PlotPanel.this.refreshMarkerList();
                }
            });
        }
        return this.chartPanel;
    }

    /**
     * Snap new marker positions to suggested values (e.g. spur frequencies) if
     * near these values.
     *
     * @param pos
     *            Position of marker.
     * @return Position value left if far from suggested values, new position
     *         value if near a suggested value.
     */
    private double snapFreq(double pos) {
        // Snap targets are kept as base-10 logarithms. They are the whole decades from 0.01 Hz to
        // 10 MHz, the three fixed frequencies, and the spurs currently displayed for the selected
        // dataset.
        List<Double> frequencies = new ArrayList<Double>();
        // Add integers of the decade
        for (int i = -2; i < 8; i++) {
            frequencies.add((double) i);
        }
        // Add snap frequencies at 20, 50 and 100 MHz
        frequencies.add(Math.log10(20e6));
        frequencies.add(Math.log10(50e6));
        frequencies.add(Math.log10(100e6));
        // Add Spur Table frequencies
        for (Spur2 spur : this.getCurrentDisplayedSpurList(Integer.MAX_VALUE)) {
            // Integer.MAX_VALUE takes every displayed spur rather than the default five.
            frequencies.add(Math.log10(spur.getSpurFrequency()));
        }
        // Now search the closest point and return if suggested value if it is near the
        // position
        double logPos = Math.log10(pos);
        // A target counts only within 0.1 decade (about a factor 1.26), and the nearest one wins.
        // For 95 Hz, log 1.978 is 0.022 from 2, so the marker snaps to 100 Hz; 150 Hz (log 2.176)
        // is 0.176 away and stays. A non-positive position has a NaN log, matches nothing and is
        // returned unchanged.
        double minDiff = 0.1;
        double newPos = pos;
        for (double freq : frequencies) {
            if (Math.abs(logPos - freq) < minDiff) {
                minDiff = Math.abs(logPos - freq);
                newPos = Math.pow(10, freq);
            }
        }
        return newPos;
    }

    /**
     * Empties the marker list and removes all markers from the chart.
     */
    public void clearMarkers() {
        this.markers.clear();
        this.getChartPanel().setMarkers(new ArrayList<Marker>(), this.getMarkerList().getSelectedValuesList().toArray());
    }

    /**
     * Appends without renumbering or sorting; refreshMarkerList sorts later.
     */
    public void addMarker(Marker marker) {
        this.markers.add(marker);
        this.refreshMarkerValues();
        this.getChartPanel().setMarkers(this.markers, this.getMarkerList().getSelectedValuesList().toArray());
    }

	
	/**
	 * Lazily builds three stacked charts sharing a -30..0 s time axis: DUT frequency in MHz, power
	 * in dBm and tune voltage. All series start hidden, and setFreqTrace makes them visible when
	 * data arrives.
	 */
	public JPanel getFreqPanel() {
		if (freqPanel == null) {
			freqPanel = new JPanel();
			// the DUT frequency
			freqSeries = new XYSeries("DUT frequency vs. time");
			freqLowSeries = new XYSeries("low");
			freqHighSeries = new XYSeries("high");
			powerSeries = new XYSeries("DUT power vs. time");
			tuneSeries1 = new XYSeries("Channel 1");
			tuneSeries2 = new XYSeries("Channel 2");
			freqData = new XYSeriesCollection();
			// Order matters: index 1 is the blue DUT frequency, and indices 0 and 2 are the black
			// low and high series.
			freqData.addSeries(freqLowSeries);
			freqData.addSeries(freqSeries);
			freqData.addSeries(freqHighSeries);
			powerData = new XYSeriesCollection();
			powerData.addSeries(powerSeries);
			tuneData = new XYSeriesCollection();
			tuneData.addSeries(tuneSeries1);
			tuneData.addSeries(tuneSeries2);
			
			freqChart = ChartFactory.createXYLineChart("", "", "", freqData, PlotOrientation.VERTICAL, false, false, false);
			tuneChart = ChartFactory.createXYLineChart("", "", "", tuneData, PlotOrientation.VERTICAL, false, false, false);
			powerChart = ChartFactory.createXYLineChart("", "", "", powerData, PlotOrientation.VERTICAL, false, false, false);

			ConfigManager.colorizeChart(freqChart, true);
			ConfigManager.colorizeChart(tuneChart, true);
			ConfigManager.colorizeChart(powerChart, true);

			final XYPlot xyPlot = freqChart.getXYPlot();
			xyPlot.getRenderer().setSeriesPaint(0, new Color(0f, 0f, 0f));
			xyPlot.getRenderer().setSeriesPaint(1, Color.BLUE);
			xyPlot.getRenderer().setSeriesPaint(2, new Color(0f, 0f, 0f));
			xyPlot.getRenderer().setSeriesVisible(0, false);
			xyPlot.getRenderer().setSeriesVisible(1, false);
			xyPlot.getRenderer().setSeriesVisible(2, false);
			xyPlot.setDomainGridlinesVisible(true);
			xyPlot.setRangeGridlinesVisible(true);
			NumberAxis xNumAx = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_INFO_XLABEL), Lang.get(Lang.Str.UNIT_SECOND)));
			xNumAx.setRange(-30, 0);
			final NumberAxis yAxisFreq = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_INFO_FREQ_YLABEL), Lang.get(Lang.Str.UNIT_MHZ)));
			yAxisFreq.setAutoRange(true);
			yAxisFreq.setAutoRangeIncludesZero(false);
			xyPlot.setDomainMinorGridlinesVisible(true);
			xyPlot.setDomainAxis(xNumAx);
			xyPlot.setRangeAxis(yAxisFreq);

			final XYPlot xyPlot2 = tuneChart.getXYPlot();
			xyPlot2.getRenderer().setSeriesPaint(0, Color.BLUE);
			xyPlot2.getRenderer().setSeriesVisible(0, false);
			xyPlot2.setDomainGridlinesVisible(true);
			xyPlot2.setRangeGridlinesVisible(true);
			NumberAxis xNumAxTune = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_INFO_XLABEL), Lang.get(Lang.Str.UNIT_SECOND)));
			xNumAxTune.setRange(-30, 0);
			final NumberAxis yAxisTune = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_INFO_TUNE_YLABEL), Lang.get(Lang.Str.UNIT_VOLT)));
			// The tune axis starts fixed at 0..15 V. setFreqTrace later replaces this with the
			// reference's tuning limits.
			yAxisTune.setRange(0, 15);
			yAxisTune.setAutoRangeIncludesZero(false);
			xyPlot2.setDomainMinorGridlinesVisible(true);
			xyPlot2.setDomainAxis(xNumAxTune);
			xyPlot2.setRangeAxis(yAxisTune);

			
			final XYPlot xyPlot3 = powerChart.getXYPlot();
			xyPlot3.getRenderer().setSeriesPaint(0, Color.BLUE);
			xyPlot3.getRenderer().setSeriesVisible(0, false);
			xyPlot3.setDomainGridlinesVisible(true);
			xyPlot3.setRangeGridlinesVisible(true);
			NumberAxis xNumAxPower = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_INFO_XLABEL), Lang.get(Lang.Str.UNIT_SECOND)));
			xNumAxPower.setRange(-30, 0);
			final NumberAxis yAxisPower = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_INFO_POWER_YLABEL), Lang.get(Lang.Str.UNIT_DBM)));
			yAxisPower.setAutoRange(true);
			yAxisPower.setAutoRangeIncludesZero(false);
			xyPlot3.setDomainMinorGridlinesVisible(true);
			xyPlot3.setDomainAxis(xNumAxPower);
			xyPlot3.setRangeAxis(yAxisPower);
			
			freqChartPanel = new ChartPanel(freqChart);
			freqChartPanel.setMaximumDrawHeight(5000);
			freqChartPanel.setMaximumDrawWidth(5000);
			freqChartPanel.setMinimumDrawWidth(10);
			freqChartPanel.setMinimumDrawHeight(10);
			freqChartPanel.setMouseWheelEnabled(true);
			freqChartPanel.setAutoscrolls(true);
			// The mouse wheel ends up disabled for all three charts; zooming works by dragging in
			// both directions.
			freqChartPanel.updateUI();
			// Zoom and pan freqChartPanel
			freqChartPanel.setDomainZoomable(true);
			freqChartPanel.setRangeZoomable(true);
			freqChartPanel.setMouseWheelEnabled(false);

			powerChartPanel = new ChartPanel(powerChart);
			powerChartPanel.setMaximumDrawHeight(5000);
			powerChartPanel.setMaximumDrawWidth(5000);
			powerChartPanel.setMinimumDrawWidth(10);
			powerChartPanel.setMinimumDrawHeight(10);
			powerChartPanel.setMouseWheelEnabled(true);
			powerChartPanel.setAutoscrolls(true);
			powerChartPanel.updateUI();
			// Zoom and pan powerChartPanel
			powerChartPanel.setDomainZoomable(true);
			powerChartPanel.setRangeZoomable(true);
			powerChartPanel.setMouseWheelEnabled(false);

			tuneChartPanel = new ChartPanel(tuneChart);
			tuneChartPanel.setMaximumDrawHeight(5000);
			tuneChartPanel.setMaximumDrawWidth(5000);
			tuneChartPanel.setMinimumDrawWidth(10);
			tuneChartPanel.setMinimumDrawHeight(10);
			tuneChartPanel.setMouseWheelEnabled(true);
			tuneChartPanel.setAutoscrolls(true);
			tuneChartPanel.updateUI();
			// Zoom and pan tuneChartPanel
			tuneChartPanel.setDomainZoomable(true);
			tuneChartPanel.setRangeZoomable(true);
			tuneChartPanel.setMouseWheelEnabled(false);

			
			// layout
			freqPanel.setLayout(new MigLayout("insets 10", ""));

			freqPanel.add(freqChartPanel, "grow, push, wrap");
			freqPanel.add(powerChartPanel, "grow, push, wrap");
			freqPanel.add(tuneChartPanel, "grow, push, wrap");
		}
		return freqPanel;
	}
	
	

	/**
	 * Lazily builds the time-domain chart for the two channel series. setTimeTrace fills the
	 * series and makes them visible.
	 */
	public JPanel getTimePanel() {
		if (timePanel == null) {
			timePanel = new JPanel();
			timeRange = new Range(-1, 1);

			timeASeries = new XYSeries("Time Series 1");
			// Caps each series at 20000 points, the most that convert produces.
			timeASeries.setMaximumItemCount(20000);
			timeBSeries = new XYSeries("Time Series 2");
			timeBSeries.setMaximumItemCount(20000);
			timeData = new XYSeriesCollection();
			try {
				timeData.addSeries(timeASeries);
				timeData.addSeries(timeBSeries);
			} catch (Exception e) {
				e.printStackTrace();
			}
			timeChart = ChartFactory.createXYLineChart("", "", "", timeData, PlotOrientation.VERTICAL, true, true, false);
			ConfigManager.colorizeChart(timeChart, true);

			// Customize the time plot
			final XYPlot xyPlot = timeChart.getXYPlot();
			xyPlot.getRenderer().setSeriesVisible(0, false);
			xyPlot.getRenderer().setSeriesVisible(1, false);
			xyPlot.setDomainGridlinesVisible(true);
			xyPlot.setRangeGridlinesVisible(true);
			timeXAxis = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_TIME_XLABEL), Lang.get(Lang.Str.UNIT_SECOND)));
			// setTimeXRange works on timeXAxis, so it has to run after that axis exists.
			setTimeXRange(new Range(0, 0.015));
			timeYAxis = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_TIME_YLABEL), Lang.get(Lang.Str.UNIT_VOLT)));
			((NumberAxis)timeYAxis).setAutoRange(true);
			xyPlot.setDomainAxis(timeXAxis);
			xyPlot.setRangeAxis(timeYAxis);
			xyPlot.setDomainMinorGridlinesVisible(true);

			timeChartPanel = new MarkerChartPanel(timeChart);
			
			timeChartPanel.setMaximumDrawHeight(5000);
			timeChartPanel.setMaximumDrawWidth(5000);
			timeChartPanel.setMinimumDrawWidth(10);
			timeChartPanel.setMinimumDrawHeight(10);
			
			timePanel.setLayout(new MigLayout());
			timePanel.add(timeChartPanel, "push, grow");
			
			// Zoom and pan timeChartPanel
			timeChartPanel.setMouseWheelEnabled(true);
			timeChartPanel.setAutoscrolls(true);
			timeChartPanel.updateUI();
			timeChartPanel.setDomainZoomable(true);
			timeChartPanel.setRangeZoomable(true);
			timeChartPanel.setMouseWheelEnabled(false);
			
			// refreshTimeRenderer replaces the renderer that ChartFactory created and hides both
			// channels until data arrives.
			refreshTimeRenderer();
			refreshTimeLegend();
		}
		return timePanel;
	}

	
	/**
	 * Builds a fixed legend that contains only the visible channels, so a hidden channel gets no
	 * entry. It has to run again after visibility changes, as setTimeTrace does.
	 */
	public void refreshTimeLegend() {
		LegendItemCollection lic = new LegendItemCollection();
		Stroke stroke = null;
		
		LegendItem net1 = new LegendItem(timeSeriesALegendStr, "-", null, null,
				new Rectangle(6, 6), Color.RED);
		if (timeChart.getXYPlot().getRenderer().isSeriesVisible(0)) {
			lic.add(net1);
		}
		LegendItem net2 = new LegendItem(timeSeriesBLegendStr, "-", null, null,
				new Rectangle(6, 6), Color.BLUE);
		if (timeChart.getXYPlot().getRenderer().isSeriesVisible(1)) {
			lic.add(net2);
		}
		timeChart.getXYPlot().setFixedLegendItems(lic);
	}
	
    /**
     * Constraints become chart annotations only when the renderer is rebuilt, which is why each
     * change calls refreshTimeRenderer.
     */
    public void clearTimePanelConstraints() {
    	timePanelConstraints.clear();
    	refreshTimeRenderer();
    }
    
    /**
     * Adds one constraint, whose annotation is drawn once refreshTimeRenderer has run.
     */
    public void addTimePanelConstraints(Constraint constraint) {
    	timePanelConstraints.add(constraint);
    	refreshTimeRenderer();
    }
    
	/**
	 * Creates a new renderer on each call, which resets both channels to hidden; callers that need
	 * them visible must show them again, as setTimeTrace does. The zero-size shapes draw lines
	 * without point symbols, and every stored constraint is attached as an annotation.
	 */
	public void refreshTimeRenderer() {
		
		APXYLineAndShapeRenderer renderer = new APXYLineAndShapeRenderer();
		BasicStroke stroke = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		renderer.setSeriesStroke(0, stroke);
		renderer.setSeriesShape(0, new Rectangle(new Dimension(0,0)));
		renderer.setSeriesPaint(0, Color.RED);
		renderer.setSeriesVisible(0, false);
		
		renderer.setSeriesStroke(1, stroke);
		renderer.setSeriesShape(1, new Rectangle(new Dimension(0,0)));
		renderer.setSeriesPaint(1, Color.BLUE);
		renderer.setSeriesVisible(1, false);
		
		for (Constraint constraint : timePanelConstraints) {
			renderer.addAnnotation(constraint.getAnnotation());
		}

		timeChart.getXYPlot().setRenderer(renderer);
		
		// These UIManager and ToolTipManager settings are global and affect tooltips across the
		// whole application: light grey background, shown at once, never dismissed.
		UIManager.put("ToolTip.background", new Color(0.9f, 0.9f, 0.9f));
		UIManager.put("ToolTip.font", null);
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
		ToolTipManager.sharedInstance().setInitialDelay(0);
		
	}

	/**
	 * Lazily builds the read-only table for raw values. refreshDataTable later replaces its whole
	 * data vector, header included.
	 */
	public JPanel getDataPanel() {
		if (tablePanel == null) {
			tablePanel = new JPanel();
			tablePanel.setLayout(new MigLayout("insets 0", "", ""));
			String[] columnNames = new String[] {
					Lang.get(Lang.Str.PLOT_XLABEL_OFFSET),
					"V",
			};
			model = new DefaultTableModel(columnNames, 0);
			JTable table = new JTable(model) {
				private static final long serialVersionUID = 2857498864613063813L;

				@Override
				public boolean isCellEditable(int row, int column) {
					return false;
				};
			};

			table.setGridColor(Color.lightGray);
			table.setColumnSelectionAllowed(false);
			table.setRowSelectionAllowed(false);
			table.setCellSelectionEnabled(true);
			JScrollPane dataPane = new JScrollPane(table);
			dataPane.getVerticalScrollBar().setUnitIncrement(50);
			tablePanel.add(dataPane, "w 80%, right, pushy, growy");
		}

		return tablePanel;
	}

	private void clearDataTable() {
	}

	/**
	 * Returns the rows and writes the header row into headers[0]. Columns are the selected plots,
	 * or the live trace when no row is selected. Rows are the sorted union of all x values, and a
	 * cell stays empty where a series has no point at that x. For example, x values {1, 2, 3} and
	 * {2, 4} give rows 1, 2, 3, 4, with the second column empty at 1 and 3.
	 */
	private String[][] getDataTableArray(String[][] headers, int xfmt, int yfmt) {
		int jj[] = getPlotDataTable().getSelectedRows();
		int sss = jj.length;
		XYSeries[] sers = new XYSeries[sss];
		String[] yUnits = new String[sss];
		if (sss == 0) {
			// if no rows are selected, display the first trace
			if (traceDataset.size() != 0 && !traceDataset.get(0).getFullData().isEmpty()) {
				sers = new XYSeries[] {traceDataset.get(0).getFullData()};
				yUnits = new String[] {traceDataset.get(0).getName() + " [" + traceDataset.get(0).getyUnit() + "]"};
				// With no row selected and no non-empty trace, sss stays 0 and the result holds
				// the x column only.
				sss = 1;
			} else {
				clearDataTable();
			}
		} else {
			for (int i = 0; i < sss; i++) {
				sers[i] = plotDataset.get(jj[i]).getFullData();
				yUnits[i] = plotDataset.get(jj[i]).getName() + " [" + plotDataset.get(jj[i]).getyUnit() + "]";
			}
		}

		headers[0] = new String[sss + 1];
		headers[0][0] = String.format("%s [%s]", Lang.get(Lang.Str.PLOT_XLABEL_OFFSET), Lang.get(Lang.Str.UNIT_HZ));
		for (int i = 0; i < sss; i++) {
			headers[0][i+1] = yUnits[i];
		}

		// The TreeSet both sorts the x values and drops duplicates shared by several series.
		SortedSet<Double> xxs = new TreeSet<>();
		for (int i = 0; i < sss; i++) {
			for (int j = 0; j < sers[i].getItemCount(); j++) {
				xxs.add(sers[i].getX(j).doubleValue());
			}
		}

		List<Double> xx = new ArrayList<Double>(xxs);

		// xfmt and yfmt are decimal counts: 2 builds the pattern %.2f.
		String xfmtstr = String.format("%%.%df", xfmt);
		String yfmtstr = String.format("%%.%df", yfmt);
		String[][] data = new String[xx.size()][sss+1];
		for (int i = 0; i < xx.size(); i++) {
			data[i][0] = String.format(xfmtstr, xx.get(i));
		}
		// merge all series on the common sorted x values; missing points stay empty
		for (int i = 0; i < sss; i++) {
			// pos only moves forward, which relies on each series being sorted by x like xx, so
			// each series is scanned once. pos is clamped to the last item so the equality test
			// never reads past the end.
			int pos = 0;
			for (int j = 0; j < xx.size(); j++) {
				double x = xx.get(j);
				while (pos < sers[i].getItemCount() && x > sers[i].getX(pos).doubleValue()) {
					pos++;
				}
				if (pos >= sers[i].getItemCount())
					pos = sers[i].getItemCount() - 1;
				if (pos >= 0 && x == sers[i].getX(pos).doubleValue()) {
					data[j][i + 1] = String.format(yfmtstr, sers[i].getY(pos).doubleValue());
				} else {
					data[j][i + 1] = "";
				}
			}
		}
		return data;
	}

	/**
	 * Rebuilds only while the data tab is the selected tab, with x shown to 2 decimals and y to 1.
	 */
	private void refreshDataTable() {
		Component c = parent.getPlotTabbedPane().getSelectedComponent();
		if (c != getDataPanel())
			return;

		String[][] headers = new String[1][1];
		String[][] data = getDataTableArray(headers, 2, 1);
		model.setDataVector(data, headers[0]);
		model.fireTableDataChanged();
	}


	/**
	 * Lazily builds the statistics view: a phase-noise chart with the cumulative jitter on a
	 * second axis, the Allan deviation chart beside it, and the ADEV export button above. The
	 * statistics thread fills both charts later.
	 */
	public JPanel getStatisticsPanel() {
		if (statPanel == null) {

			statPanel = new JPanel();

			// allan chart
			allanSeries = new XYSeries("Allan Deviation");
			allanData = new XYSeriesCollection();
			allanData.addSeries(allanSeries);
			allanChart = ChartFactory.createXYLineChart(
					"", "", "", 
					allanData, 
					PlotOrientation.VERTICAL, 
					false, false, false
					);
			ConfigManager.colorizeChart(allanChart, true);
			XYPlot plot = allanChart.getXYPlot();

			plot.setDomainGridlinesVisible(true);
			plot.setRangeGridlinesVisible(true);

			// The Allan y axis is a small-value log axis. setAllanData multiplies the data and
			// passes the same factor to it through setFactor.
			allanXAxis = new APPHLogAxis(String.format("\u03c4 [%s]", Lang.get(Str.UNIT_SECOND)));
			allanYAxis = new APPHSmallLogAxis(Lang.get(Str.PLOT_STATISTICS_ADEV) + " \u03c3(\u03c4)", 1.e10);

			allanChart.setTitle(Lang.get(Str.PLOT_STATISTICS_ADEV_TITLE));
			allanChart.getTitle().setFont(allanChart.getTitle().getFont().deriveFont(14f));
			allanChart.getTitle().setPadding(0, 0, 0, 0);
			plot.setDomainAxis(allanXAxis);
			plot.setRangeAxis(allanYAxis);
			plot.setDomainMinorGridlinesVisible(true);

			// phn chart with jitter range
			statPNSeries = new XYSeries("Phase Noise");
			XYSeriesCollection statPNCollection = new XYSeriesCollection();
			statPNCollection.addSeries(statPNSeries);
			XYSeriesCollection statJitterCollection = new XYSeriesCollection();
			statJitterCollection.addSeries(statJitterSeries);
			phnChart = ChartFactory.createXYLineChart(
					"", "", "", 
					statPNCollection, 
					PlotOrientation.VERTICAL, 
					false, false, false
					);
			ConfigManager.colorizeChart(phnChart, true);
			XYPlot statPNPlot = phnChart.getXYPlot();
			statPNPlot.setDomainGridlinesVisible(true);
			statPNPlot.setRangeGridlinesVisible(true);
			// Dataset 0 (phase noise, red) is mapped to range axis 0 in dBc/Hz, and dataset 1
			// (jitter, blue) to axis 1 in fs, each with its own renderer.
			statPNPlot.setDataset(0, statPNCollection);
			statPNPlot.setDataset(1, statJitterCollection);
			APXYLineAndShapeRenderer statPNRenderer = new APXYLineAndShapeRenderer();
			BasicStroke noiseStroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND); 
			statPNRenderer.setSeriesStroke(0, noiseStroke );
			statPNRenderer.setSeriesShape(0, new Rectangle(new Dimension(0, 0)));
			statPNRenderer.setSeriesPaint(0, Color.RED);
			statPNRenderer.setSeriesVisible(0, true);
			APXYLineAndShapeRenderer statJitterRenderer = new APXYLineAndShapeRenderer();
			statJitterRenderer.setSeriesStroke(0, noiseStroke);
			statJitterRenderer.setSeriesShape(0, new Rectangle(new Dimension(0, 0)));
			statJitterRenderer.setSeriesPaint(0, Color.BLUE);
			statJitterRenderer.setSeriesVisible(0, true);
			statPNPlot.setRenderer(0, statPNRenderer);
			statPNPlot.setRenderer(1, statJitterRenderer);
			ValueAxis phnsXAxis = new APPHLogAxis(String.format("%s [%s]", Lang.get(Str.PLOT_XLABEL_OFFSET), Lang.get(Str.UNIT_HZ)));
			NumberAxis phnsYAxis1 = new NumberAxis(String.format("%s [%s/%s]", Lang.get(Str.PLOT_YLABEL_PN), Lang.get(Str.UNIT_DBC), Lang.get(Str.UNIT_HZ)));
			NumberAxis phnsYAxis2 = new NumberAxis(String.format("%s [%s]", Lang.get(Str.PLOT_STATISTICS_PN_YLABEL2), Lang.get(Str.UNIT_FEMTOSECOND)));
			phnsYAxis1.setAutoRangeIncludesZero(false);
			phnsYAxis2.setAutoRangeIncludesZero(false);
			phnsYAxis2.setUpperMargin(0.4);
			statPNPlot.setDomainAxis(phnsXAxis);
			statPNPlot.setRangeAxis(0, phnsYAxis1);
			statPNPlot.setRangeAxis(1, phnsYAxis2);
			statPNPlot.mapDatasetToRangeAxis(0, 0);
			statPNPlot.mapDatasetToRangeAxis(1, 1);

			allanChartPanel = createStatAllanChartPanel(allanChart);
			allanChartPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
			statPNChartPanel = createStatPNChartPanel(phnChart);
			statPNChartPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

			phnChart.setTitle(Lang.get(Str.PLOT_STATISTICS_PN_TITLE));
			phnChart.getTitle().setFont(phnChart.getTitle().getFont().deriveFont(14f));
			phnChart.getTitle().setPadding(0, 0, 0, 0);

			statPanel.setLayout(new MigLayout("wrap 2, insets 3")); 
			statPanel.add(getExportADEVButton(), "skip 1, w 50%, pushx");
			statPanel.add(statPNChartPanel, "w 50%, pushy, growy");
			statPanel.add(allanChartPanel, "w 50%, pushy, growy");
			
			allanChartPanel.setMouseWheelEnabled(false);
			allanChartPanel.setAutoscrolls(true);
			allanChartPanel.updateUI();
			refreshTimeRenderer();
			refreshTimeLegend();
		}
		
		return statPanel;
	}

	/**
	 * Builds the chart panel that draws the statistics text box over the plot. It wires the
	 * draggable jitter limits to the shared jitter range and, for phase-noise tabs, starts a
	 * thread that follows range changes made elsewhere.
	 */
	private MarkerChartPanel createStatPNChartPanel(JFreeChart chart) {

		final MarkerChartPanel chartPanel = new  MarkerChartPanel(chart) {
			private static final long serialVersionUID = -2703658995973491790L;
			public void paintComponent(Graphics g) {

				super.paintComponent(g);

				// The box is anchored to the top right of the data area. Its right edge sits 5 px
				// inside, its width is the widest text line but at least 300 px, and its height is
				// one line per string plus 10 px.
				Rectangle2D screenDataArea = this.getScreenDataArea();     
				XYPlot xyPlot = this.getChart().getXYPlot(); 
				Range xRange = xyPlot.getDomainAxis().getRange();
				Range yRange = xyPlot.getRangeAxis().getRange();
				// This method converts data coordinates to screen (java2D) coordinates.
				g.setFont(new Font(null, 0, 10));
				int statY = (int) (xyPlot.getRangeAxis().valueToJava2D(yRange.getUpperBound(), screenDataArea, xyPlot.getRangeAxisEdge()));
				int statX = (int) (xyPlot.getDomainAxis().valueToJava2D(xRange.getLowerBound(), screenDataArea, xyPlot.getDomainAxisEdge()));
				double width = (int) (screenDataArea.getWidth());

				g.setFont(g.getFont().deriveFont(14f));
				FontMetrics fm = g.getFontMetrics();
				// The last line shows the width of the integration range: 12 kHz to 20 MHz gives
				// 19.988 MHz.
				double jitStart [] = ConfigManager.getJitterRange();
				final String strings [] = new String [] {
						String.format("%s (%s, %.2f %s)", Lang.get(Str.PLOT_STATISTICS_STAT_TXT1),
								UnitConverter.freq2Str(currentStatistics.fC), currentStatistics.p, Lang.get(Str.UNIT_DBM)),
								String.format(" "),
								String.format("  %s: %s", Lang.get(Str.PLOT_STATISTICS_STAT_TXT2), UnitConverter.time2Str(currentStatistics.jitterValue)),
								String.format("  %s: %.4f %s", Lang.get(Str.PLOT_STATISTICS_STAT_TXT3), currentStatistics.PMdeg, Lang.get(Str.UNIT_DEGREE)),
								String.format("  %s: %.2f %s / %.2f %s", Lang.get(Str.PLOT_STATISTICS_STAT_TXT3), currentStatistics.PMdeg * 1e3, Lang.get(Str.UNIT_MILLIDEGREE), currentStatistics.PMrad * 1e6, Lang.get(Str.UNIT_MICRORADIAN)),
								String.format("  %s: %s", Lang.get(Str.PLOT_STATISTICS_STAT_TXT4), UnitConverter.freq2Str(currentStatistics.FM)),
								String.format("  %s: %.2f %s / %s", Lang.get(Str.PLOT_STATISTICS_STAT_TXT5), currentStatistics.integralPN, Lang.get(Str.UNIT_DBC), UnitConverter.freq2Str(jitStart[1]-jitStart[0])),
				};
				int stringWidth;
				double maxWidth = 0;
				for (String string : strings) {
					stringWidth = fm.stringWidth(string);
					maxWidth = Math.max(maxWidth, stringWidth);
				}
				maxWidth = Math.max(maxWidth, 300);

				int stringHeight = fm.getHeight();

				g.setColor(new Color(0.9f, 0.9f, 1, 1));
				g.fillRect((int)(statX + width - 10 - maxWidth - 5), statY + 10 + stringHeight - 5 - stringHeight,
						(int) (maxWidth + 10), strings.length * stringHeight + 10);

				g.setColor(g.getColor().darker());
				g.drawRect((int)(statX + width - 10 - maxWidth - 5), statY + 10 + stringHeight - 5 - stringHeight,
						(int) (maxWidth + 10), strings.length * stringHeight + 10);

				g.setColor(new Color(0, 0, 0, 0.8f));
				for (int i = 0; i < strings.length; i ++) {
					g.drawString(strings[i], (int)(statX + width - 10 - maxWidth), (int) (statY + 10 + stringHeight + (i - 0.3) * stringHeight)); 
				}
			}
			@Override
			public void restoreAutoBounds() {
				// Does nothing until the series holds data. The phase-noise axis gets 5 % padding
				// on both sides: data from -160 to -60 gives an axis from -165 to -55.
				if (statPNSeries == null || statPNSeries.isEmpty()) return;
				double minY = statPNSeries.getMinY();
				double maxY = statPNSeries.getMaxY();
				getChart().getXYPlot().getRangeAxis(0).setRange(minY - 0.05 * (maxY - minY), maxY + 0.05 * (maxY - minY));
				double height = getSize().getHeight() - 50;
				// Scales the jitter axis so its curve stays about 200 px below the top, leaving
				// room for the text box. A 450 px panel (height 400) with a 500 fs maximum gives
				// 400 × 500 / 200 = 1000 fs. The axis never ends below 100 fs.
				double maxYJitter = height * statJitterSeries.getMaxY() / (height - 200);
				maxYJitter = Math.max(100, maxYJitter);
				getChart().getXYPlot().getRangeAxis(1).setRange(0, maxYJitter);
				// The x axis starts at 80 % of the lowest offset and always ends at 1.5 GHz.
				Range currentRangeX = new Range(0.8 * (statPNSeries == null || statPNSeries.isEmpty()?0.8:statPNSeries.getMinX()), 1.5e9);
				getChart().getXYPlot().getDomainAxis().setRange(currentRangeX);
			}
		};

		// Recomputed on every resize, because the jitter axis range depends on the panel height.
		chartPanel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				chartPanel.restoreAutoBounds();
			}
		});

		chartPanel.restoreAutoBounds();

		chartPanel.setMaximumDrawHeight(5000);
		chartPanel.setMaximumDrawWidth(5000);
		chartPanel.setMinimumDrawWidth(10);
		chartPanel.setMinimumDrawHeight(10);

		// The two limits are drawn as plain lines without values; the window marker draws only its
		// translucent band.
		leftJitterMarker.setDrawLines(true).setDrawValue(false).setRange(false, 0, null, null);;
		rightJitterMarker.setDrawLines(true).setDrawValue(false).setRange(false, 0, null, null);
		windowJitterMarker.setDrawLines(false).setDrawValue(false).setShowMarker(true);
		windowJitterMarker.setRange(true, 1e6, Marker3.Orientation.HORIZONTAL, windowJitterMarker.getRangeColor());
		updateWindowMarker(windowJitterMarker, leftJitterMarker, rightJitterMarker);
		// The listeners are attached below, so these initial positions are not written back into
		// the shared jitter range.
		leftJitterMarker.setX(12e3);
		rightJitterMarker.setX(20e6);
		leftJitterMarker.addXValueListener(new MarkerListener() {
			public void valueChanged(double newValue) {
				if (!leftJitterMarkerUpdateBlock) {
					leftJitterMarkerUpdateBlock = true;
					// Keeps the left limit at least 1 Hz below the right one, writes it into the
					// shared jitter range array, then moves the window band and recomputes the
					// jitter text.
					if (newValue >= rightJitterMarker.getX()) newValue = rightJitterMarker.getX() - 1;
					ConfigManager.getJitterRange()[0] = newValue;
					leftJitterMarker.setX(newValue);
					updateWindowMarker(windowJitterMarker, leftJitterMarker, rightJitterMarker);
					refreshJitter();
					leftJitterMarkerUpdateBlock = false;
				}
			}
		});
		rightJitterMarker.addXValueListener(new MarkerListener() {
			public void valueChanged(double newValue) {
				if (!rightJitterMarkerUpdateBlock) {
					rightJitterMarkerUpdateBlock = true;
					if (newValue <= leftJitterMarker.getX()) newValue = leftJitterMarker.getX() + 1;
					ConfigManager.getJitterRange()[1] = newValue;
					rightJitterMarker.setX(newValue);
					updateWindowMarker(windowJitterMarker, leftJitterMarker, rightJitterMarker);					
					refreshJitter();
					rightJitterMarkerUpdateBlock = false; 
				}
			}
		});

		// Polls the shared jitter range every 500 ms and refreshes the jitter display on the event
		// thread when either bound has changed, for example through the configuration dialog. It
		// keeps its own snapshot and never ends.
		java.lang.Thread jitRangeRefresher = new Thread(new Runnable() {
			public void run() {
				double oldJitStart [] = ConfigManager.getJitterRange().clone();
				while (true) {
					try {
						ThreadManager.sleepMs(500);
						final double jitStart [] = ConfigManager.getJitterRange();
						if (jitStart[0] != oldJitStart[0] ||
								jitStart[1] != oldJitStart[1]) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									refreshJitter();
								}
							});
							oldJitStart[0] = jitStart[0];
							oldJitStart[1] = jitStart[1];
						}
					} catch (Exception e) {
						Log.exception(e);
					}
				}
			}
		});
		// The poller is started only for phase-noise and additive phase-noise tabs.
		if (parent instanceof PhNTab) {
			jitRangeRefresher.start();
		} else if (parent instanceof AdditivePhNTab) {
			jitRangeRefresher.start();
		}
		chartPanel.setMarkers3(Arrays.asList(leftJitterMarker, rightJitterMarker, windowJitterMarker)
				, ISample.eUnit.V, ISample.eUnit.MHz);
		chartPanel.setShowMarkerWindow(false);
		chartPanel.setMarkerDraggable(true);
		chartPanel.setMarkerSnapToGrid(true);

		return chartPanel;

	}

	/**
	 * Save As on this chart exports the Allan data instead of an image. Only the window marker is
	 * shown and it cannot be dragged; it follows the jitter limits through updateWindowMarker.
	 */
	private MarkerChartPanel createStatAllanChartPanel(JFreeChart chart) {
		allanChartPanel = new MarkerChartPanel(chart) {
			private static final long serialVersionUID = 1L;
			@Override
			public void doSaveAs() throws IOException {
				userSaveADEVDataToFile();
			}
		};

		allanChartPanel.restoreAutoBounds();

		allanChartPanel.setMaximumDrawHeight(5000);
		allanChartPanel.setMaximumDrawWidth(5000);
		allanChartPanel.setMinimumDrawWidth(10);
		allanChartPanel.setMinimumDrawHeight(10);

		// rename the export data menu item of the popup menu
		((JMenuItem)((JPopupMenu)((JMenu)allanChartPanel.getPopupMenu().getSubElements()[2]).getSubElements()[0]).getSubElements()[0]).setText(Lang.get(Str.PLOT_CHOOSEFILE));	
		
		leftAllanMarker.setDrawLines(true).setDrawValue(false).setRange(false, 0, null, null);;
		rightAllanMarker.setDrawLines(true).setDrawValue(false).setRange(false, 0, null, null);
		windowAllanMarker.setDrawLines(false).setDrawValue(false).setShowMarker(true);
		windowAllanMarker.setRange(true, 1e6, Marker3.Orientation.HORIZONTAL, windowAllanMarker.getRangeColor());
		java.util.List<Marker3> markers = Arrays.asList(windowAllanMarker);
		allanChartPanel.setMarkers3(markers, ISample.eUnit.V, ISample.eUnit.MHz);
		allanChartPanel.setShowMarkerWindow(false);
		allanChartPanel.setMarkerDraggable(false);
		// Run once so the Allan window matches the current jitter limits from the start.
		updateWindowMarker(windowJitterMarker, leftJitterMarker, rightJitterMarker);
		return allanChartPanel;
	}

	/**
	 * Exports the Allan series through ExportManager with time and frequency labels and the VCO
	 * characterization type, letting the user choose the destination.
	 */
	public void userSaveADEVDataToFile() {
		List exportDataset = ExportManager.convertList(allanData, 1, new double [] {0, 1, 0, 1e6}, new String[] {"Frequency"}, "Time", "Frequency"
				, ISample.eUnit.s, ISample.eUnit.Hz, ISample.eScale.LIN, ISample.eScale.LIN, PlotDataset2.PlotMeasurementType.VCO_CHARACTERIZATION);
		ExportManager.userSaveDataset(allanChartPanel, new Dataset.DatasetList(exportDataset), true, "", PlotDataset2.PlotMeasurementType.VCO_CHARACTERIZATION);
	}
    /**
     * Centres m between the two limits with half their distance as its range, then maps the limits
     * to tau by taking reciprocals. With 12 kHz and 20 MHz the jitter band is centred at 10.006
     * MHz with half-width 9.994 MHz, and the Allan band runs from 1/20 MHz = 50 ns to 1/12 kHz ≈
     * 83.3 µs.
     */
    private void updateWindowMarker(Marker3 m, Marker3 left, Marker3 right) {
        double leftX = left.getX(),
                rightX = right.getX();
        m.setX((leftX + rightX) / 2, false).setRange(true, (rightX - leftX) / 2, Marker3.Orientation.HORIZONTAL, m.getRangeColor());
        // update allan window marker
        double allanLeft = 1.0 / rightX, allanRight = 1.0 / leftX;
        double allanAverage = (allanLeft + allanRight)/2.0;
        double allanRange = (allanRight - allanLeft)/2.0;
        if (leftAllanMarker.getX() != leftX) {
            leftAllanMarker.setX(allanLeft);
        }
        if (rightAllanMarker.getX() != rightX) {
            rightAllanMarker.setX(allanRight);
        }
        windowAllanMarker.setX(allanAverage, false).setRange(true, allanRange, Marker3.Orientation.HORIZONTAL, windowAllanMarker.getRangeColor());
    }
    /**
     * Writes the Allan series as text: a commented header, then one x and y pair per line,
     * separated by the delimiter the user picks. It returns without writing data when no file is
     * chosen, the series is empty, or the dialog returns 0 or -1.
     */
    protected void userSaveAllanVarianceCSV() {
        // user save file
        File f = FileManager.userSaveFile(FileManager.FileExtension.CSV);
        if (f == null) {
            return;
        }
        FileWriter write = null;
        try {
            // create some CSV
            write = new FileWriter(f);

            XYSeries s = allanSeries;

            if (s.isEmpty()) {
                return;
            }

            int AmountOfRow = s.getItemCount();

            String[] del = new String[] {",", ";", "\t"};
            String[] del2 = new String[] {
                "," + " " + Lang.get(Lang.Str.PLOT_STATISTICS_SAVE_DEL1),
                ";" + " " + Lang.get(Lang.Str.PLOT_STATISTICS_SAVE_DEL2),
                "\\t" + " " + Lang.get(Lang.Str.PLOT_STATISTICS_SAVE_DEL3)};

            ChooseDialog c = new ChooseDialog(Gui.gui,
                    Lang.get(Lang.Str.PLOT_STATISTICS_SAVE_TITLE),
                    del,
                    del2);

            int chooseDel = c.showChooseDialog();
            if (chooseDel == 0 || chooseDel == -1) {
                return;
            }
            String chooseDelS = c.getSelectedItem();

            write.append(""
                    + "# " + OEMManager.getMeasurementTitle() + ": Allan variance\n"
                    + "# title 'Allan variance'\n"
                    + "# n " + AmountOfRow + "\n"
                    + "# xUnit s\n"
                    + "# yUnit \n" +
                    "# Format: \n" +
                    "# x[0]" + chooseDelS + "y[0]\n" +
                    "# x[1]" + chooseDelS + "y[1]\n" +
                    "# ...\n" +
                    "# x[n]" + chooseDelS + "y[n]\n\n");

            for (int xx = 0; xx < AmountOfRow; xx++) {
                // y is divided by the axis factor to undo the scaling from setAllanData, so the
                // file holds the real deviation. Both values print with 20 decimals.
                write.append(String.format("%.20f%s%.20f\n",
                        s.getDataItem(xx).getXValue(),
                        chooseDelS,
                        s.getDataItem(xx).getYValue() / ((APPHSmallLogAxis) allanYAxis).getFactor()));
            }
            write.flush();
            write.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (write != null) {
                    write.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Repairs the range in place. An inverted range gets a lower bound of a tenth of the upper
     * bound; the lower bound is at least 0.01 Hz and the upper at most 1 GHz; if the bounds still
     * collide, the upper becomes ten times the lower. Example: [5e6, 1e6] becomes [5e5... no, 0.1
     * × 1e6 = 1e5, giving [1e5, 1e6].
     */
    public static void checkJitterRange(double[] range) {
        // some checks on the window to ensure it is a suitable range
        if (range[0] >= range[1]) {
            range[0] = 0.1 * range[1];
        }
        if (range[0] < 0.01) {
            range[0] = 0.01;
        }
        if (range[1] > 1e9) {
            range[1] = 1e9;
        }
        if (range[0] >= range[1]) {
            range[1] = 10 * range[0];
        }

    }

    /**
     * Lazily created text area whose content is set by refreshJitter.
     */
    private JTextArea getStatisticsTextArea() {
        if (statisticsTextArea == null) {
            statisticsTextArea = new JTextArea();

            statisticsTextArea.setOpaque(false);
            statisticsTextArea.setText("");
            statisticsTextArea.setEditable(false);
            statisticsTextArea.setMargin(new Insets(0, 20, 0, 20));

            Font f = new Font(null, Font.PLAIN, 12);
            statisticsTextArea.setFont(f);
        }

        return statisticsTextArea;
    }

    public void userPlotConfigDialog() {
        getChartPanel().showUserConfigurationDialog();
    }

    /**
     * Loads the icon from a path relative to the working directory. The label stays hidden until
     * refreshRenderer finds too many visible points.
     */
    private JLabel getTraceListWarningLabel() {
        if (traceListWarningLabel == null) {
            ImageIcon ii = new ImageIcon(
                    "resources/images/icons/warning.png", "");
            traceListWarningLabel = new JLabel(ii);
            traceListWarningLabel.setVisible(false);
            traceListWarningLabel.setToolTipText(String.format(
                    "<html>%s</html>", Lang
                            .get(Lang.Str.PLOT_TRACELIST_WARNING)));
        }
        return traceListWarningLabel;
    }

    /**
     * Lazily assembles the plot list: the title with its warning icon, the plot table and a row of
     * seven buttons. Actions are bound by array index, so the order in getPlotListButtonArray must
     * stay up, down, edit, unselect, delete, add, copy.
     */
    public JPanel getPlotConfigurationPanel() {
        if (plotConfigPanel == null) {
            plotConfigPanel = new JPanel();
            plotConfigPanel.setLayout(new MigLayout(String.format(
                    "insets %d, gap %d! %d!, hidemode 1", 5, 5, 0), "", ""));
            TitledBorder titledBorder = BorderFactory
                    .createTitledBorder(null, Lang
                            .get(Lang.Str.TRACELIST_BORDER_TITLE),
                            TitledBorder.LEFT, TitledBorder.TOP, new Font(
                            "null", Font.BOLD, 12), Color.BLUE);
            plotConfigPanel.setBorder(titledBorder);
            plotConfigPanel.add(new JLabel(Lang.get(Lang.Str.TRACELIST_TITLE)),
                    "split 2");
            plotConfigPanel.add(getTraceListWarningLabel(), "h 20!, wrap");
            JScrollPane scrollPane = new JScrollPane(getPlotDataTable());
            plotConfigPanel.add(scrollPane, "spanx 2, w 650!, grow, pushy, wrap");
            JPanel p = new JPanel(new GridLayout(1, 0));
            for (int i = 0; i < getPlotListButtonArray().length; i++) {
                p.add(getPlotListButtonArray()[i]);
            }
            plotConfigPanel.add(p,
                    String.format("spanx 2, h %d!, growx", 25));

            // show the selected markers on the chart
            getMarkerList().addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    // A click in the marker list highlights the selected markers on the chart.
                    getChartPanel().setMarkers(markers, getMarkerList().getSelectedValuesList().toArray());
                }
            });
            getMarkerList().addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // The Delete key removes every selected marker.
                    if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                        deleteSelectedMarker();
                    }
                }
            });

            getPlotListButtonArray()[0].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    moveSeries(true);
                }
            });
            getPlotListButtonArray()[1].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    moveSeries(false);
                }
            });
            getPlotListButtonArray()[2].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    editSeries();
                }
            });
            getPlotListButtonArray()[3].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    clearSelection();
                }
            });
            getPlotListButtonArray()[4].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    deleteSelected();
                }
            });
            getPlotListButtonArray()[5].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The add button moves the live trace into the plot list.
                    importDataFromTrace();
                }
            });
            getPlotListButtonArray()[6].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The copy button duplicates the selected plots into another tab chosen by the
                    // user.
                    exportSelectedPlots();
                }
            });
        }
        return plotConfigPanel;
    }

    /**
     * Opens the configuration panel
     */
    public void showPlotConfigDialog() {
        parent.p.userPlotConfig();
    }

    /**
     * Only one edit dialog at a time: while the dialog's static alreadyCreated flag is set, a
     * second request returns.
     */
    protected void editSeries() {
        if (EditPlotDatasetDialog.alreadyCreated) {
            return;
        }
        EditPlotDatasetDialog epd = new EditPlotDatasetDialog(Gui.frame, plotDataTable, plotDataset, traceDataset);
        epd.showEditDialog(this);
    }

    /**
     * Clearing the table selection also makes the live trace the selected dataset.
     */
    protected void clearSelection() {
        getPlotDataTable().clearSelection();
        updatePlotSelection();
    }

    /**
     * Saves the plot(s) in a file where the user can choose.
     */
    public void userSavePlotToFile() {
        // The measurement type of the first stored plot labels the export, or NONE when there are
        // no plots.
        PlotDataset2.PlotMeasurementType type = PlotDataset2.PlotMeasurementType.NONE;
        if (plotDataset.size() > 0) {
            type = plotDataset.get(0).getMeasurementType();
        }
        ExportManager.userSaveDatasetExtendedFC(getChartPanel(), true, chart.getTitle().getText(), type);
    }

    /**
     * Saves the plot(s) as image.
     */
    public void userSavePlotToImage() {
        ExportManager.userSavePlotAsImage(getChartPanel());
    }

    /**
     * Writes only the dataset returned by getSelectedDataset, that is, the selected plot or else
     * the live trace.
     */
    public void autoSavePlots_csv(final File file, String del) throws IOException {
        List<PlotDataset2> list = new ArrayList<>();
        PlotDataset2 d = getSelectedDataset();
        list.add(d);
        CsvSaver.savePlotToFile_csv(file, list, true, del, "Measurement", d.getMeasurementType());
    }

    /**
     * Saves the spurs of the dataset selected for export as CSV file
     */
    public void autoSaveSpurs_csv(File file) throws IOException {
        // Reads the export selection from the panel of the currently selected tab, which need not
        // be this one. Nothing is written when no plot is flagged for export.
        PlotDataset2 d = Gui.gui.getSelectedTab().getPlotPanel().getForExportSelectedDataset();
        if (d != null) {
            CsvSaver.saveSpursToFile_csv(file, d.getName(), d.getSpurList());
        }
    }

    /**
     * Saves a pdf-report with some information about the measurements and
     * overall.
     *
     * @param cmd the measurement type of the report
     * @param current_tab the current tab
     */
    public void userSaveReport(final APDevice.MeasurementType cmd, Tab current_tab) {
        // check if there is some PlotDataSet
        PlotDataset2 d = getSelectedDataset();
        // A report needs a dataset flagged as selected; otherwise an error dialog appears and
        // nothing is saved. The report file is remembered as the last report after saving.
        if (d == null || !d.isSelected()) {
            JOptionPane.showMessageDialog(getPlotDataTable(),
                Lang.get(Lang.Str.DIALOG_REPORT_SELECTION),
                Lang.get(Lang.Str.DIALOG_REPORT_SELECTION_TITLE),
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }
        File f = FileManager.userSaveFile(FileManager.FileExtension.PDF);
        if (f == null) {
            return;
        }

        ReportSaver user_saver = new ReportSaver();
        user_saver.userSaveReportPDF(f, cmd, this);
        FileManagerPrevious.saveLastReport(f);
    }

    /**
     * Writes the Allan chart to a PNG for a report and returns the file name, with .png added if
     * needed, or null when the file cannot be created. Around the export it temporarily changes
     * the main plot's overlay window flags.
     */
    public String saveAllanForReport(File file, final int width, final int height) {
        String fileS = file.getPath();
        String fileName = file.getName();
        if (!fileS.endsWith(".png")) {
            fileS += ".png";
            fileName += ".png";
        }
        // create file
        final File saveToFile = new File(fileS);
        // configuration
        final Config config = ConfigManager.getConfig();

        boolean oldSettingSpur = config.getMainPlotConfiguration().wDUT.vis;
        boolean oldSettingFC = config.getMainPlotConfiguration().wLeg.vis;
        boolean oldSettingChar = config.getMainPlotConfiguration().wMark.vis;
        boolean oldSettingPlot = config.getMainPlotConfiguration().wStat.vis;
        boolean oldSettingFC2 = config.getMainPlotConfiguration().wSpur.vis;

        // The flags are changed on the shared configuration and applied with refreshShows; the
        // saved values are put back after the image has been written.
        config.getMainPlotConfiguration().wDUT.vis = false;
        config.getMainPlotConfiguration().wLeg.vis = true;
        config.getMainPlotConfiguration().wMark.vis = true;
        config.getMainPlotConfiguration().wStat.vis = false;
        config.getMainPlotConfiguration().wSpur.vis = false;

        refreshShows();

        try {
            if (!saveToFile.exists()) {
                File dataDir = saveToFile.getParentFile();

                if (dataDir != null && !dataDir.exists()) {
                    dataDir.mkdirs();
                }

                saveToFile.createNewFile();
            }
        } catch (IOException exc) {
            exc.printStackTrace();
            return null;
        }

        try {
            // Rendering runs on the event thread and invokeAndWait blocks until the file is
            // written, so this method has to be called from another thread.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    try {
                        OutputStream os = new BufferedOutputStream(new FileOutputStream(saveToFile));
                        // The image is encoded without alpha and without filtering, at compression
                        // level 9, and tagged with 300 dpi.
                        PngEncoder pngEncoder = new PngEncoder(getHighResChartImage(getAllanChartPanel(), width, height, 300), false, PngEncoder.FILTER_NONE, 9);
                        pngEncoder.setDpi(300, 300);
                        byte[] result = pngEncoder.pngEncode();
                        os.write(result);
                        os.close();
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        config.getMainPlotConfiguration().wDUT.vis = oldSettingSpur;
        config.getMainPlotConfiguration().wLeg.vis = oldSettingFC;
        config.getMainPlotConfiguration().wMark.vis = oldSettingChar;
        config.getMainPlotConfiguration().wStat.vis = oldSettingPlot;
        config.getMainPlotConfiguration().wSpur.vis = oldSettingFC2;

        refreshShows();

        return fileName;
    }

    public MarkerChartPanel getAllanChartPanel() {
        return allanChartPanel;
    }

    /**
     * Draws the chart at width × height logical size into an image enlarged by dpi divided by the
     * screen resolution. Both are ints, so the factor is whole: 300 dpi on a 96 dpi screen gives
     * 300 / 96 = 3, and an 800 × 600 chart becomes 2400 × 1800 pixels.
     */
    private BufferedImage getHighResChartImage(ChartPanel chartPanel, int width, int height, int dpi) {
        double scaleFactor = dpi / Toolkit.getDefaultToolkit().getScreenResolution();
        BufferedImage image = new BufferedImage((int) (width * scaleFactor), (int) (height * scaleFactor), BufferedImage.TYPE_INT_RGB);

        Graphics2D g = image.createGraphics();
        AffineTransform transform = AffineTransform.getScaleInstance(scaleFactor, scaleFactor);
        g.transform(transform);

        Paint background = chartPanel.getChart().getBackgroundPaint(); //store current transparent background
        // A temporary opaque white background replaces the chart's own for the image and is put
        // back right after drawing.
        chartPanel.getChart().setBackgroundPaint(new Color(1f, 1f, 1f, 1f));
        chartPanel.getChart().draw(g, new Rectangle2D.Double(0, 0, width, height), null);
        chartPanel.getChart().setBackgroundPaint(background); //restore transparent background

        g.dispose();

        return image;
    }

    /**
     * Saves the plotPanel with size width and height to file
     */
    public String savePlotForReport(File file, final int width, final int height) {
        String fileS = file.getPath();
        String fileName = file.getName();
        if (!fileS.endsWith(".png")) {
            fileS += ".png";
            fileName += ".png";
        }
        // create file
        File saveToFile = new File(fileS);
        final Dimension size = new Dimension(width, height);

        // configuration
        final Config config = ConfigManager.getConfig();

        boolean oldSettingSpur = config.getMainPlotConfiguration().wDUT.vis;
        boolean oldSettingFC = config.getMainPlotConfiguration().wLeg.vis;
        boolean oldSettingChar = config.getMainPlotConfiguration().wMark.vis;
        boolean oldSettingPlot = config.getMainPlotConfiguration().wStat.vis;
        boolean oldSettingFC2 = config.getMainPlotConfiguration().wSpur.vis;

        // For the report, only the data-information window is shown, plus the marker list when
        // markers exist.
        config.getMainPlotConfiguration().wDUT.vis = true;
        config.getMainPlotConfiguration().wLeg.vis = false;
        config.getMainPlotConfiguration().wMark.vis = !markers.isEmpty();
        config.getMainPlotConfiguration().wStat.vis = false;
        config.getMainPlotConfiguration().wSpur.vis = false;

        refreshShows();

        try {
            if (!saveToFile.exists()) {
                File dataDir = saveToFile.getParentFile();

                if (dataDir != null && !dataDir.exists()) {
                    dataDir.mkdirs();
                }

                saveToFile.createNewFile();
            }
        } catch (IOException exc) {
            exc.printStackTrace();
            return null;
        }
        // hide all other visible series
        PlotDataset2 curr = getSelectedDataset();

        // Every other visible plot and trace is hidden so the image shows only the selected
        // dataset. The hidden ones are remembered and made visible again after saving.
        List<PlotDataset2> notSelectedSeries = new ArrayList<>();
        synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
            for (PlotDataset2 d : plotDataset) {
                if (d.isVisible() && !curr.equals(d)) {
                    notSelectedSeries.add(d);
                    d.setVisible(false);
                }
            }
            for (PlotDataset2 d : traceDataset) {
                if (d.isVisible() && !curr.equals(d)) {
                    notSelectedSeries.add(d);
                    d.setVisible(false);
                }
            }
        }
        updatePlotsForSaving();

        // Create Image
        final BufferedImage image = (BufferedImage) this.createImage(
                size.width + 2, size.height + 2);
        try {

            // draw the chart on the EDT
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    Graphics g = image.getGraphics();
                    g.setColor(Color.white);
                    g.fillRect(0, 0, size.width + 2, size.height + 2);
                    // The page format places the chart at offset 1, 1 inside an image 2 px larger
                    // than the requested size, which leaves a 1 px white border.
                    PageFormat pf = new PageFormat() {
                        @Override
                        public double getImageableX() {
                            return 1;
                        }

                        @Override
                        public double getImageableY() {
                            return 1;
                        }

                        @Override
                        public double getImageableWidth() {
                            return size.width;
                        }

                        @Override
                        public double getImageableHeight() {
                            return size.height;
                        }

                    };

                    getChartPanel().print(g, pf, 0, 0.8);
                    ThreadManager.sleepMs(100);
                    g.dispose();
                }
            });

        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        try {
            ImageIO.write(image, "png", saveToFile);
        } catch (IOException exc) {
        }

        ThreadManager.sleepMs(1000);

        config.getMainPlotConfiguration().wDUT.vis = oldSettingSpur;
        config.getMainPlotConfiguration().wLeg.vis = oldSettingFC;
        config.getMainPlotConfiguration().wMark.vis = oldSettingChar;
        config.getMainPlotConfiguration().wStat.vis = oldSettingPlot;
        config.getMainPlotConfiguration().wSpur.vis = oldSettingFC2;

        synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
            for (PlotDataset2 d : notSelectedSeries) {
                d.setVisible(true);
            }
        }
        updatePlotsForSaving();

        refreshShows();
        return fileName;
    }

    /**
     * Rebuilds series and renderer on the event thread and waits for it, so the drawing that
     * follows sees the changed visibility. Like the callers, it has to run off the event thread.
     */
    private void updatePlotsForSaving() {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    refreshPlot();
                    refreshRenderer();
                }
            });
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the time plot to file and returns the file name.
     *
     * @param f The given file. If not ends with .png, .png is added
     */
    public String saveTimePlotToFile_png(File f) {
        // if not end with .png add .png
        if (!f.getPath().endsWith(".png")) {
            f = new File(f.getPath() + ".png");
        }
        // check if file could be created
        if (!Helper.createFile(f, Helper.FileCreation.BACKUP, false)) {
            // Helper.createFile with BACKUP decides whether the file may be written, and null is
            // returned when it refuses. The image uses the time panel's current on-screen size.
            return null;
        }
        try {
            ChartUtilities.saveChartAsPNG(f, timeChart, getTimePanel()
                    .getSize().width, getTimePanel().getSize().height);
        } catch (IOException e) {
            Log.exception(e);
        }

        return f.getName();
    }


    @Deprecated
    public void saveChartToFile_png(File file, final JFreeChart chart, Dimension dim) {
        if (!file.getPath().endsWith(".png")) {
            file = new File(file.getPath() + ".png");
        }
        if (!Helper.createFile(file, Helper.FileCreation.BACKUP, false)) {
            return;
        }

        try {
            ChartUtilities.saveChartAsPNG(file, chart, dim.width, dim.height);
        } catch (IOException e) {
            Log.exception(e);
        }
    }

    @Deprecated
    protected void userPrintPlot(final APDevice.MeasurementType mType, final Tab tab) {
        getChartPanel().createChartPrintJob();
    }

    /**
     * ImportManager loads the file; the table model is then told that all rows may have changed.
     */
    public void loadPlotFromFile(final File file) {
        ImportManager.loadUserPlot(file);
        apmodel.fireTableDataChanged();
    }
    public void loadWindowPositions(final File file) {
        PlotFormatReader.loadWindowPositions(file, this);
    }

    public void setTimeYRange(final Range r) {
        timeRange = r;
        refreshTimeAxes();
    }

    /**
     * A null range switches the x axis to auto range. Zero is never forced into the range.
     */
    private void setTimeXRange(final Range r) {
        if (timeXAxis instanceof NumberAxis) {
            ((NumberAxis) timeXAxis).setAutoRangeIncludesZero(false);
        }
        if (r == null) {
            timeXAxis.setAutoRange(true);
        } else {
            timeXAxis.setRange(r);
        }
    }

    /**
     * Swaps in a new axis only when the requested scale differs from the current axis type. New
     * axes start without labels, which setTimeTrace sets right after calling this.
     */
    private void setTimeScale(final ISample.eScale x, final ISample.eScale y) {
        if (!(timeXAxis instanceof APLogAxis) && x == ISample.eScale.LOG) {
            timeXAxis = new APLogAxis("");
            ((APLogAxis) timeXAxis).setMinorTickCount(10);
            ((APLogAxis) timeXAxis).setMinorTickMarksVisible(true);
            ((APLogAxis) timeXAxis).setBase(10);
            timeChart.getXYPlot().setDomainAxis(timeXAxis);
        } else if (!(timeXAxis instanceof NumberAxis) && x == ISample.eScale.LIN) {
            timeXAxis = new NumberAxis("");
            timeChart.getXYPlot().setDomainAxis(timeXAxis);
        }

        if (!(timeYAxis instanceof APLogAxis) && y == ISample.eScale.LOG) {
            timeYAxis = new APLogAxis("");
            ((APLogAxis) timeYAxis).setMinorTickCount(10);
            ((APLogAxis) timeYAxis).setMinorTickMarksVisible(true);
            ((APLogAxis) timeYAxis).setBase(10);
            timeChart.getXYPlot().setRangeAxis(timeYAxis);
        } else if (!(timeYAxis instanceof NumberAxis) && y == ISample.eScale.LIN) {
            timeYAxis = new NumberAxis("");
            timeChart.getXYPlot().setRangeAxis(timeYAxis);
        }
    }

    /**
     * A null timeRange means auto range. Nothing happens before getTimePanel has created the axis.
     */
    private void refreshTimeAxes() {
        if (timeYAxis == null) {
            return;
        }

        try {
            if (timeRange != null) {
                timeYAxis.setRange(timeRange);
            } else {
                timeYAxis.setAutoRange(true);
            }
            if (timeChart != null && timeChart.getXYPlot() != null) {
                timeChart.getXYPlot().setRangeAxis(timeYAxis);
            }
        } catch (NullPointerException | IndexOutOfBoundsException e) {

        }
    }

    /**
     * Returns null in every case; the axes are reapplied after loading.
     */
    public String userLoadPlotFromFile() {
        final File file = FileManager.userOpenFile(FileManager.FileExtension.XML, FileManager.FileExtension.APPH, FileManager.FileExtension.CSV);
        if (file == null) {
            return null;
        }
        loadPlotFromFile(file);
        refreshAxes();
        return null;
    }

    /**
     * Enters marker mode: mouse moves show a preview, and the next click places a marker. Escape,
     * through ked, leaves the mode without placing one.
     */
    public void addMarker() {
        markerMode = true;
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(ked);
    }

    /**
     * Replaces all markers with nine at the decades from 1 Hz to 100 MHz, numbered 1 to 9, then
     * leaves marker mode.
     */
    public void createMarkerGrid() {
        final double[] gridMarkers = new double[]{1e0, 1e+1, 1e+2, 1e+3, 1e+4, 1e+5, 1e+6, 1e+7, 1e+8};
        markers.clear();

        int num = 1;
        for (final double gridMarker : gridMarkers) {
            final Marker m = new Marker(gridMarker, 0, getPlotConfig().chart.y.unit, false);
            m.number = num++;
            addMarker(m);
        }
        refreshMarkerList();
        resetMarker();
    }

    /**
     * Leaves marker mode, redraws the stored markers without the preview, and stops listening for
     * Escape.
     */
    private void resetMarker() {
        markerMode = false;
        getChartPanel().setMarkers(markers, getMarkerList().getSelectedValuesList().toArray());
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(ked);
    }

    /**
     * An index outside the list is ignored, but the list is refreshed either way.
     */
    public void deleteMarker(final int index) {
        if (index >= 0 && index < markers.size()) {
            markers.remove(index);
        }
        refreshMarkerList();
    }

    private void deleteSelectedMarker() {
        final int[] indices = getMarkerList().getSelectedIndices();
        // Removes from the highest index down, so earlier removals do not shift indices that are
        // still to be removed.
        for (int i = indices.length - 1; i >= 0; --i) {
            markers.remove(indices[i]);
        }
        getMarkerList().clearSelection();
        refreshMarkerList();
    }

    /**
     * Updates the marker values, sorts the markers, and pushes them to the chart and the list. The
     * previous selection is restored by index, not by marker. Ends with a jitter refresh.
     */
    public void refreshMarkerList() {
        if (markers == null) {
            return;
        }

        refreshMarkerValues();

        Collections.sort(markers); //Ensure right order
        getChartPanel().setMarkers(markers, getMarkerList().getSelectedValuesList().toArray());

        final int[] indices = getMarkerList().getSelectedIndices();
        getMarkerList().setListData(markers.toArray(new Marker[markers.size()]));
        getMarkerList().setSelectedIndices(indices);

        refreshJitter();
    }

    private void refreshMarkerValues() {
        refreshMarkerValues(markers);
    }

    /**
     * For each marker, finds the nearest point at or below its frequency (imin) and at or above it
     * (imax) in the selected dataset, and interpolates linearly between them. Markers outside the
     * data, or with no dataset selected, are flagged out of range.
     */
    private void refreshMarkerValues(final ArrayList<Marker> markers) {
        final PlotDataset2 dataset = getSelectedDataset();
        XYSeries data = new XYSeries("nullData");//TODO: rework
        if (dataset != null) {
            data = dataset.getFullData();
        }

        for (final Marker marker : markers) {
            marker.setInRange(true);
            //iterate over all markers
            final double markerFreq = marker.getFrequency();

            // An empty series, including the placeholder used when nothing is selected, marks
            // every marker out of range.
            if (data.isEmpty()) {
                marker.setInRange(false);
                continue;
            }

            //Search in all data points
            double minLower = 1e15;
            double minUpper = 1e15;
            int imin = -1;
            int imax = -1;
            for (int i = 0; i < data.getItemCount(); i++) {
                final double currentFreq = data.getX(i).doubleValue();

                if (markerFreq <= currentFreq) {
                    final double distance = currentFreq - markerFreq;
                    if (distance < minUpper) {
                        minUpper = distance;
                        imax = i;
                    }
                }
                if (markerFreq >= currentFreq) {
                    final double distance = markerFreq - currentFreq;
                    if (distance < minLower) {
                        minLower = distance;
                        imin = i;
                    }
                }
            }

            if (imax == -1 || imin == -1) { // No neighbours found
                marker.setInRange(false);
                continue;
            }

            //check if marker is in range of interval
            marker.setInRange(true);
            // imax_current_x holds the x of the lower neighbour imin, and imin_current_x that of
            // the upper neighbour imax. Points (100 Hz, -80) and (200 Hz, -90) with a marker at
            // 150 Hz give -85. A marker exactly on a point has imin equal to imax and uses that
            // value, which avoids dividing by zero.
            final double imax_current_x = data.getX(imin).doubleValue();
            final double imin_current_x = data.getX(imax).doubleValue();

            if (imax_current_x <= markerFreq && imin_current_x >= markerFreq) {
                //In between points - interpolate
                final double imin_v = data.getY(imin).doubleValue();
                final double imax_v = data.getY(imax).doubleValue();
                final double interVal = imin_v + (imax_v - imin_v) * (markerFreq - imax_current_x) / (imin_current_x - imax_current_x);
                marker.setCurrentValue(imin == imax ? imin_v : interVal, currentAxes.yUnit);
            } else {
                marker.setInRange(false);
            }
        }
        getChartPanel().setMarkers(markers, getMarkerList().getSelectedValuesList().toArray());
    }

    /**
     * Shows the data-information window for the selected dataset, or clears it when there is none
     * or it carries no measurement info.
     */
    public void refreshBasicInformation() {//TODO: PIM has no parameters
        final PlotDataset2 dataset = getSelectedDataset(); //TODO: dataset1 or 2??
        if (dataset != null && dataset.getMeasurementInfo() != null) {
            getChartPanel().setDataInformation(dataset);
        } else {
            getChartPanel().setDataInformation(null);
        }
    }

    /**
     * Integrates the selected dataset over the shared jitter range and shows the result in two
     * places: the chart panel's jitter window and the statistics text area. Without a named
     * dataset, both are cleared.
     */
    public void refreshJitter() {
        refreshPlot();
        // Jitter
        //TODO: holds spectra
        final PlotDataset2 dataset1 = getSelectedDataset(false);
        if (dataset1 == null || dataset1.getName() == null) {
            getChartPanel().setJitter(null, false, 0, 0, 0, 0, 0, null, null);
            getStatisticsTextArea().setText(Lang.get(Lang.Str.PLOT_WIN_STAT_NODATASET) + ".\n\n\n\n\n");
            return;
        }

        //TODO: mark plot line in window
        final String name1 = dataset1.getName();

        // The configured frequency is only a fallback carrier, used when the dataset has no
        // measurement info.
        final double fC = ConfigManager.getConfig().frequency;//TODO: fC simply from last dataset (freq.)
        final double fC2;
        if (dataset1 != null && dataset1.getMeasurementInfo() != null) {
            fC2 = dataset1.getMeasurementInfo().fC;
        } else {
            fC2 = fC;
        }

        final Color col = dataset1.getColor();
        final Range range = new Range(ConfigManager.getJitterRange()[0], ConfigManager.getJitterRange()[1]);
        // values holds the integrated noise in dBc, the phase deviation in rad, the jitter in s
        // and the FM term, at indices 0 to 3.
        final double[] values = calculateStatistics(dataset1.getFullData(), range, getCurrentAxes().yUnit, fC2, false);

        getChartPanel().setJitter(name1, true, fC2, values[2], values[1], values[3], values[0], range, col);

        String text = "";
        text += String.format("%s: '%s'\n", Lang.get(Lang.Str.PLOT_WIN_STAT_TITLE), name1);
        text += String.format("%s: [%s - %s] @ fC=%s\n", Lang.get(Lang.Str.PLOT_WIN_STAT_RANGE), getFreqStr(range.getLowerBound()), getFreqStr(range.getUpperBound()), getFreqStr(fC2));
        text += String.format("   %s: %s\n", Lang.get(Lang.Str.PLOT_WIN_STAT_RMSJITTER), Helper.getTimeStr_s(values[2]));
        text += String.format("   %s: %s / %s\n", Lang.get(Lang.Str.PLOT_WIN_STAT_PM), Helper.getDegreeStr(values[1]), Helper.getRadStr(values[1]));
        text += String.format("   %s: %s\n", Lang.get(Lang.Str.PLOT_WIN_STAT_FM), getFreqStrPlus(values[3]));
        text += String.format("   %s: %.1f %s / %s\n", Lang.get(Lang.Str.PLOT_WIN_STAT_INTEG), values[0], Lang.get(Lang.Str.UNIT_DBC), getFreqStr(range.getUpperBound() - range.getLowerBound()));

        getStatisticsTextArea().setText(text);

    }

    /**
     * Keeps the points inside range, converts them to dBc/Hz if needed, extends the curve flat to
     * both range ends, and integrates the linear density with the trapezoid rule. A total of 1e-6
     * gives -60 dBc and √(2e-6) ≈ 1.41 mrad; at a 100 MHz carrier that is 1.41e-3 / (2π × 1e8) ≈
     * 2.25 ps.
     */
    private static double[] calculateStatistics(final XYSeries dataset, final Range range, final ISample.eUnit yUnit, double fC2, final boolean areaEqual) {
        final double[] values = {0, 0, 0, 0};

        // A null or empty series, or one with no point inside range, returns all zeros.
        if (dataset == null || dataset.isEmpty()) {
            return values;
        }
        List<Double> freqValues = new ArrayList<>();
        List<Double> yValues = new ArrayList<>();

        for (int i = 0; i < dataset.getItemCount(); ++i) {
            final XYDataItem data = dataset.getDataItem(i);
            if (!(data.getXValue() >= range.getLowerBound() && data.getXValue() <= range.getUpperBound())) {
                continue;}

            freqValues.add(data.getXValue());      
            yValues.add(data.getYValue());
        }

        if (freqValues.size() == 0) {
            return values;
        }
        
        //Get values in dBc/Hz
        if (yUnit != ISample.eUnit.dBc_p_Hz) {
            convertFrom_nVpSqrt_to_dBcpHz(yValues);
        }
        
        // Extension points are spaced by a factor of 10^0.005 ≈ 1.0116, that is 200 points per
        // decade.
        final double df = Math.pow(10,0.005); //extrapolation step of 0.005 decades
        final double offsets[][] = createExtendedArray(freqValues, yValues, range, df);
        final int num = offsets[0].length;
        double sum = 0.0, sumPeak = 0.0;

        //Linear interpolation:
        double f1 = offsets[0][0];
        // dB values become linear through 10^(y/10): -100 dBc/Hz is 1e-10 per Hz.
        double y1 = Math.pow(10, offsets[1][0]/10);
        
        // With areaEqual set, only the noise integral is summed, so values[3] comes out as 0.
        if(areaEqual) {
            for (int i = 0; i < num - 1; ++i) {
                double f0 = f1;
                double y0 = y1;
                f1 = offsets[0][i + 1];
                y1 = Math.pow(10, offsets[1][i + 1]/10);

                double area = 0.5 * (y0 + y1) * Math.abs(f1 - f0);
                sum += area;
            }
        } else {
            for (int i = 0; i < num - 1; ++i) {
                double f0 = f1;
                double y0 = y1;
                f1 = offsets[0][i + 1];
                y1 = Math.pow(10, offsets[1][i + 1]/10);
                double fmid = 0.5 * (f0 + f1);

                //Trapezoidal integral of the linear noise density
                double area = 0.5 * (y0 + y1) * Math.abs(f1 - f0);
                sum += area;
                // sumPeak weights each segment with the square of its mid frequency; its root
                // becomes values[3].
                sumPeak += 0.5 * (y0 + y1) * Math.abs(f1 - f0) * fmid * fmid;
            }
        }//(areaEqual)
        double db = 10.0 * Math.log10(sum); //dBc
        // rad is √(2 · sum), and the jitter divides it by 2π times the carrier fC2.
        double rad = Math.sqrt(2 * sum); //rad
        double jitter = rad / (2 * Math.PI * fC2); //jitter(fC) 
        double sumPeakValues = Math.sqrt(2 * sumPeak);
        values[0] = db;
        values[1] = rad;
        values[2] = jitter;
        values[3] = sumPeakValues;
        return values;
    }

    /**
     * Integrates from the highest offset downward and, for each requested offset, records in
     * statistics.jitterPlot the jitter accumulated from that offset up to the top. The totals over
     * the whole range go into the other fields. The range is taken from the first and last entry
     * of statistics.offsets, which must be ascending and non-empty.
     */
    private static void calculateFullStatistics(final XYSeries dataset, final Statistics statistics, final ISample.eUnit yUnit, double fC2, final boolean areaEqual) {

        if (dataset == null || dataset.isEmpty()) {
            return;
        }
        List<Double> freqValues = new ArrayList<>();
        List<Double> yValues = new ArrayList<>();

        //Extract only values in desired frequency range
        int ioffset = statistics.offsets.length;
        Range range = new Range(statistics.offsets[0], statistics.offsets[ioffset-1]);
        
        for (int i = 0; i < dataset.getItemCount(); ++i) {
            final XYDataItem data = dataset.getDataItem(i);
            if (!(data.getXValue() >= range.getLowerBound() && data.getXValue() <= range.getUpperBound())) {continue;}

            freqValues.add(data.getXValue());      
            yValues.add(data.getYValue());
        }
        if (freqValues.size() == 0) {return;}
        
        //Get values in dBc/Hz
        if (yUnit != ISample.eUnit.dBc_p_Hz) {
            convertFrom_nVpSqrt_to_dBcpHz(yValues);
        }
        
        final double df = Math.pow(10,0.005); //extrapolation step of 0.005 decades
        final double offsets[][] = createExtendedArray(freqValues, yValues, range, df);
        final int num = offsets[0].length;
        double sum = 0.0, sumPeak = 0.0;

        //Linear interpolation, integrated from the upper end downwards:
        double f1 = offsets[0][num-1];
        double y1 = Math.pow(10, offsets[1][num-1]/10);

        int i2 = 0;
        statistics.jitterPlot = new double[ioffset];
        // The first pass has f0 equal to f1 and adds nothing, which records offsets at or above
        // the top edge with zero jitter. The last pass, i = -1, closes the segment down to the
        // lowest frequency.
        for (int i = num - 2; i >= -1; --i) {
            double f0 = f1;
            double y0 = y1;
            f1 = offsets[0][i + 1];
            y1 = Math.pow(10, offsets[1][i + 1]/10);
            double fmid = 0.5 * (f0 + f1);
            double area = 0.5 * (y0 + y1) * Math.abs(f1 - f0);
            sum += area;
            sumPeak += area * fmid*fmid;
            
            //Calculate value when passed defined offset
            while(i2 < ioffset && statistics.offsets[ioffset-1-i2] >= f1) {            
                // Once the lower edge f1 of the integrated part reaches an offset, that offset
                // gets the running jitter, so jitterPlot is filled from its high end downward.
                double rad0 = Math.sqrt(2 * sum);
                statistics.jitterPlot[ioffset-1-i2] = rad0 / (2 * Math.PI * fC2);
                i2++;
            }            
        }//for
        
        statistics.integralPN = 10.0 * Math.log10(sum); //dBc
        statistics.PMrad = Math.sqrt(2 * sum); //rad
        // Converts radians to degrees: 1 mrad is about 0.0573°.
        statistics.PMdeg = (statistics.PMrad / (2 * Math.PI)) * 360; //deg
        statistics.jitterValue = statistics.PMrad / (2 * Math.PI * fC2); //jitter(fC) 
        statistics.FM = Math.sqrt(2 * sumPeak);
    }

    /**
     * Returns x in row 0 and y in row 1. Below the first point, the first y value is repeated from
     * the range start in log steps of df; above the last point, the last y value is repeated up to
     * the range end. Data starting at 10 kHz with a range from 1 kHz gets about 200 flat points,
     * one decade at 200 per decade.
     */
    private static double[][] createExtendedArray(final List<Double> freqValues, final List<Double> yValues, final Range range, double df) {

        final double f0 = freqValues.get(0);
        final double f1 = freqValues.get(freqValues.size() - 1);
        final double lo = yValues.get(0);
        final double hi = yValues.get(yValues.size() - 1);

        final List<double[]> dArray = new ArrayList<>();
        
        //Add LOWER part of (extrapolated) range
        if (f0 > range.getLowerBound()) {
            for (double f = range.getLowerBound(); f < f0; f = f * df) {
                dArray.add(new double[]{f, lo});
            }
        }
        
        //Add MEASUREMENT points
        for(int i = 0; i < freqValues.size(); ++i) {
            final double f = freqValues.get(i);   
            // Points outside range are skipped here as well, so callers may pass lists that still
            // contain them.
            if (f < range.getLowerBound() || f > range.getUpperBound()) {continue;}
            dArray.add(new double[]{f, yValues.get(i)});
        }     

        //Add UPPER part of (extrapolated) range
        if (f1 < range.getUpperBound()) {
            for (double f = f1 * df; f <= range.getUpperBound(); f = f * df) {
                dArray.add(new double[]{f, hi});
            }
        }

        double offsets[][] = new double[2][dArray.size()];
        for (int i = 0; i < dArray.size(); ++i) {
            offsets[0][i] = dArray.get(i)[0];
            offsets[1][i] = dArray.get(i)[1];
        }
        return offsets;
    }

    /**
     * Turns nV/√Hz into a power density in a 50 Ω load: square, divide by 50, take 10·log10 and
     * add 30 for mW. 1 nV/√Hz gives 1e-18 V²/Hz, 2e-20 W/Hz, -197 dBW/Hz and finally about -167
     * dBm/Hz.
     */
    private static void convertFrom_nVpSqrt_to_dBcpHz(final List<Double> yValues) {
        for (int i = 0, size = yValues.size(); i < size; ++i) {
            final double vn_nVSqrt = yValues.get(i);
            final double vn_VsqHz = (vn_nVSqrt / (1000 * 1000 * 1000)) * (vn_nVSqrt / (1000 * 1000 * 1000));//V^2/Hz
            final double Pn_dBcpHz = 10 * Math.log10(vn_VsqHz / 50.0 /*50Ohm*/);
            final double Pn_dBmpHz = 30 + Pn_dBcpHz;

            yValues.set(i, Pn_dBmpHz);//dBm/Hz
        }
    }

    /**
     * Queues a refresh only while the statistics tab is showing.
     */
    protected void refreshStatisticsTab() {
        refreshStatisticsTab(true);
    }
    
    /**
     * Queues a refresh regardless of visibility and blocks the caller, polling once per second,
     * until the statistics thread has finished it. It must not run on the event thread, because
     * the refresh itself waits for that thread.
     */
    public void refreshStatisticsTab_wait() {
        refreshStatisticsQueue.clear();
        waiting = true;
        refreshStatisticsQueue.add(new StatisticsContainer());

        while(waiting) {
            ThreadManager.sleepMs(1000);
        }
    }
    
    /**
     * With checkVisible set, the request is dropped unless the statistics tab is showing. A
     * pending request is replaced, never stacked.
     */
    public void refreshStatisticsTab(boolean checkVisible) {
        
        if(checkVisible && parent.getPlotTabbedPane().getSelectedComponent() != getStatisticsPanel()) {
            return;}
        refreshStatisticsQueue.clear();
        refreshStatisticsQueue.add(new StatisticsContainer());
    }
    
    //////////// CUMULATIVE PHASE NOISE
    private double calculateCumulativeJitter(final PlotDataset2 dataset, double fromFreq, double toFreq, int number) {
        // Builds number logarithmically spaced offsets between the two frequencies, computes the
        // full statistics for the dataset, and loads the jitter curve in femtoseconds. Carrier and
        // power default to the configured frequency (at least 1 MHz) and the beat power, and come
        // from the selected dataset's measurement info when it has one. Returns the jitter in
        // seconds.
        final XYSeries data = dataset.getFullData();
        
        double fC2 = Math.max(1e6, ConfigManager.getConfig().frequency);
        double y1 = ConfigManager.beatPower;
        if(getSelectedDataset()!=null && getSelectedDataset().getMeasurementInfo() != null) {
            fC2 = getSelectedDataset().getMeasurementInfo().fC;        
            y1 = getSelectedDataset().getMeasurementInfo().p;
        }

        // Ratio between neighbouring offsets: 1 kHz to 1 MHz with 100 points gives 1000^(1/99) ≈
        // 1.0723.
        final double mFactor = Math.pow(toFreq / fromFreq, 1.0/(number-1));
        List<Double> cmvDouble = new ArrayList<>();
        for ( double f = fromFreq; f <= toFreq; f = f * mFactor) {
            cmvDouble.add(f);
        }
        
        if(!cmvDouble.contains(toFreq)) { //Last may be skipped if exactly  at end of loop
            cmvDouble.add(toFreq);
        }
        
        currentStatistics.fC = fC2;
        currentStatistics.p = y1;
        currentStatistics.offsets = ArrayUtils.toPrimitive(cmvDouble.toArray(new Double[cmvDouble.size()]));
        currentStatistics.offMin = currentStatistics.offsets[0];
        currentStatistics.offMax = currentStatistics.offsets[currentStatistics.offsets.length-1];
        
        calculateFullStatistics(data, currentStatistics, getCurrentAxes().yUnit, fC2, true);
        
        //Fill & Update Jitter Plot
        statJitterSeries.clear();
        for(int i = 0; i < currentStatistics.offsets.length; ++i) {
            if(i < currentStatistics.jitterPlot.length) {
                // Multiplying by 1e15 converts seconds to femtoseconds, the unit of the second
                // axis.
                statJitterSeries.add(currentStatistics.offsets[i], currentStatistics.jitterPlot[i]*1e15, false);
            }
        }
        statJitterSeries.fireSeriesChanged();
        
        return currentStatistics.jitterValue;
    }


	/**
	 * Replaces the Allan series. Values are multiplied by a power of ten that brings the smallest
	 * one into [1, 10), and the axis receives the same factor so its labels show the real values.
	 * A minimum of 3.2e-12 has log10 -11.49, floor -12, factor 1e12 and shows as 3.2. null only
	 * clears the series.
	 */
	public void setAllanData(ArrayList<double[]> allanData) {
		allanSeries.clear();
		if (allanData != null) {
			double minimumY = Double.MAX_VALUE;
			for (double[] point : allanData)
				if (minimumY > point[1])
					minimumY = point[1];
			// scale so that the smallest value lies between 1 and 10
			double factorY = Math.pow(10, -Math.floor(Math.log10(minimumY)));
			((APPHSmallLogAxis) allanYAxis).setFactor(factorY);
			for (double[] point : allanData)
				allanSeries.add(point[0], point[1] * factorY, false);
			allanSeries.fireSeriesChanged();
			int size = allanData.size();
			// The unscaled pairs are also published to StabilityManager.adevPn, where the ADEV
			// export button picks them up.
			StabilityManager.adevPn = new double[2][size];
			for (int i = 0; i < size; i++) {
				final double[] pp = allanData.get(i);
				StabilityManager.adevPn[0][i] = pp[0];
				StabilityManager.adevPn[1][i] = pp[1];
			}
		}
	}

	/**
	 * Picks the unit by magnitude and uses fewer decimals as the number grows: 12345 Hz gives 12.3
	 * in kHz, 999 Hz gives 999 in Hz, and 2.5e9 gives 2.5 in GHz, each followed by the localized
	 * unit text.
	 */
	private String getFreqStr(double f) {
		String result = "";
		if (f < 1)
			result = String.format("%.2f%s", f, Lang.get(UNIT_HZ));
		else if (f < 1000)
			result = String.format("%.0f%s", f, Lang.get(UNIT_HZ));
		else if (f < 10000)
			result = String.format("%.2f%s", f / 1000., Lang.get(UNIT_KHZ));
		else if (f < 100000)
			result = String.format("%.1f%s", f / 1000., Lang.get(UNIT_KHZ));
		else if (f < 1000000)
			result = String.format("%.0f%s", f / 1000., Lang.get(UNIT_KHZ));
		else if (f < 10000000)
			result = String.format("%.2f%s", f / 1000000., Lang.get(UNIT_MHZ));
		else if (f < 100000000)
			result = String.format("%.1f%s", f / 1000000., Lang.get(UNIT_MHZ));
		else if (f < 1000000000)
			result = String.format("%.0f%s", f / 1000000., Lang.get(UNIT_MHZ));
		else
			result = String.format("%.1f%s", f / 1000000000., Lang.get(UNIT_GHZ));
		return result;
	}

	/**
	 * Same bands as getFreqStr with one more decimal in each: 12340 Hz gives 12.34 in kHz.
	 */
	private String getFreqStrPlus(double f) {
		String result = "";
		if (f < 1)
			result = String.format("%.3f%s", f, Lang.get(UNIT_HZ));
		else if (f < 1000)
			result = String.format("%.1f%s", f, Lang.get(UNIT_HZ));
		else if (f < 10000)
			result = String.format("%.3f%s", f / 1000., Lang.get(UNIT_KHZ));
		else if (f < 100000)
			result = String.format("%.2f%s", f / 1000., Lang.get(UNIT_KHZ));
		else if (f < 1000000)
			result = String.format("%.1f%s", f / 1000., Lang.get(UNIT_KHZ));
		else if (f < 10000000)
			result = String.format("%.3f%s", f / 1000000., Lang.get(UNIT_MHZ));
		else if (f < 100000000)
			result = String.format("%.2f%s", f / 1000000., Lang.get(UNIT_MHZ));
		else if (f < 1000000000)
			result = String.format("%.1f%s", f / 1000000., Lang.get(UNIT_MHZ));
		else
			result = String.format("%.2f%s", f / 1000000000., Lang.get(UNIT_GHZ));
		return result;
	}

	public List<Marker> getMarkers() {
		return markers;
	}
	/**
	 * Creates markers together with the list, so markers is null until the first call;
	 * refreshMarkerList checks for that.
	 */
	private JList<Marker> getMarkerList() {
		if (markerList == null) {
			markers = new ArrayList<>();
			markerList = new JList<Marker>(markers.toArray(new Marker[markers.size()]));
			markerList.setCellRenderer(new MarkerListRenderer());
			markerList.setSelectionBackground(listSelectionColor);
		}
		return markerList;
	}

	/**
	 * Swaps the selected plot with its neighbour and moves the selection along. The first row
	 * cannot move up and the last cannot move down; in those cases nothing is redrawn.
	 */
	public void moveSeries(boolean up) {
		int ind = getPlotDataTable().getSelectedRow();
		if (ind == -1)
			return;
		boolean changed = false;
		if (up && ind - 1 >= 0) {
			synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
				Collections.swap(plotDataset, ind, ind - 1);
			}
			getPlotDataTable().getSelectionModel().setSelectionInterval(ind - 1, ind - 1);
			// Only the two swapped rows are reported to the model.
			getModel().fireTableRowsUpdated(ind - 1, ind);
			changed = true;
		} else if (!up && ind + 1 < plotDataset.size()) {
			synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
				Collections.swap(plotDataset, ind, ind + 1);
			}
			getPlotDataTable().getSelectionModel().setSelectionInterval(ind + 1, ind + 1);
			getModel().fireTableRowsUpdated(ind, ind + 1);
			changed = true;
		}
		if (changed)
			refreshRenderer();
	}

	/**
	 * Without a selected row, the live trace is cleared at once without asking. Otherwise the
	 * selected plots are removed after confirmation.
	 */
	public void deleteSelected() {
		int[] ind = getPlotDataTable().getSelectedRows();
		if (ind == null || ind.length == 0) {
			clearTrace();
		} else {
			int re = JOptionPane.showConfirmDialog(parent, Lang.get(DIALOG_DELETE_TRACE), Lang.get(DIALOG_DELETE_TRACE_TITLE), JOptionPane.OK_CANCEL_OPTION);
			if (re != JOptionPane.OK_OPTION)
				return;
			synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
				// Deletes from the highest row down so row indices stay valid, and returns palette
				// colors to colorSet.
				for (int i = ind.length - 1; i >= 0; i--) {
					Color col = plotDataset.get(ind[i]).getColor();
					if (initColorSet.contains(col))
						colorSet.add(col);
					plotDataset.remove(ind[i]);
					getModel().fireTableRowsDeleted(ind[i], ind[i]);
				}
			}
			refreshRenderer();
		}
		updatePlotSelection();
	}

	/**
	 * Copies the selected plots, or the live trace, into the tab the user picks. The 100-plot
	 * limit is checked on this panel's list.
	 */
	private void exportSelectedPlots() {
		final PlotMeasurementType selectedTab = getSelectedTabFromUser();
		if (selectedTab == null)
			return;
		if (plotDataset.size() >= 100) {
			showShortInformation(2000, Lang.get(DIALOG_TOOMANYTRACE));
			return;
		}
		final List<PlotDataset2> datasetList = gatherSelectedDatasets();
		final List<PlotDataset2> copiedDatasets = getCopiedDatasetList(datasetList, selectedTab);
		updateGuiWithCopiedDatasets(copiedDatasets, selectedTab);
	}

	/**
	 * Without a connection, or in a debug build, every optional target is offered; otherwise the
	 * device's options decide. Absolute phase noise and baseband are always offered.
	 */
	public static List<PlotMeasurementType> getAvailablePlotConfigurations() {
		final APDevice dev = ConnectionHandler.getCurrentDevice();
		final boolean connected = ConnectionHandler.isConnected();
		final boolean debugVersion = APVersionControl.debugVersion;

		final boolean optionAM = !connected || debugVersion || dev.hasOptionAM();
		final boolean option12 = !connected || debugVersion || dev.hasFNMeasurement();
		final boolean option1S = !connected || debugVersion || dev.hasOptionAPN();

		List<PlotMeasurementType> availableTabs = new ArrayList<>();
		availableTabs.add(PlotMeasurementType.ABSOLUTE_PHASENOISE);
		if (option1S)
			availableTabs.add(PlotMeasurementType.ADDITIVE_PHASENOISE);
		if (optionAM)
			availableTabs.add(PlotMeasurementType.AMPLITUDE_NOISE);
		if (option12)
			availableTabs.add(PlotMeasurementType.ABSOLUTE_PHASENOISE_HIGHDRIFT);
		availableTabs.add(PlotMeasurementType.BASEBAND);
		return availableTabs;
	}

	/**
	 * Returns null when the user cancels the dialog.
	 */
	private static PlotMeasurementType getSelectedTabFromUser() {
		final List<PlotMeasurementType> availableTabs = getAvailablePlotConfigurations();

		final PlotMeasurementType selectedTab = (PlotMeasurementType) JOptionPane.showInputDialog(gui,
				Lang.get(PLOT_EDIT_EXPORT_DIALOG), Lang.get(PLOT_EDIT_EXPORT_TITLE), JOptionPane.QUESTION_MESSAGE, null,
				availableTabs.toArray(), gui.getSelectedPlotMeasurementType());
		return selectedTab;
	}

	private List<PlotDataset2> gatherSelectedDatasets() {
		final List<PlotDataset2> datasetList = new ArrayList<>();
		final int[] selectedRows = getPlotDataTable().getSelectedRows();
		if (selectedRows == null || selectedRows.length == 0) {
			// With no row selected, only the live trace is taken, and only if it is visible and
			// non-empty.
			if (traceDataset.isEmpty() || traceDataset.get(0).getDataSeries().isEmpty())
				return datasetList;
			final PlotDataset2 copy = traceDataset.get(0).copy();
			if (copy.isVisible() && !copy.getFullData().isEmpty())
				datasetList.add(copy);
		} else {
			for (int row : selectedRows) {
				// Stored plots are added as they are; getCopiedDatasetList makes the copies.
				final PlotDataset2 copy = plotDataset.get(row);
				if (copy.isVisible() && !copy.getFullData().isEmpty()) {
					datasetList.add(copy);
				}
			}
		}
		return datasetList;
	}

	/**
	 * Walks the list backwards. Combined with insertion at index 0 in updateGuiWithCopiedDatasets,
	 * this keeps the original order: [A, B, C] becomes [C, B, A] here and ends up as A, B, C at
	 * the top of the target list.
	 */
	private static List<PlotDataset2> getCopiedDatasetList(List<PlotDataset2> datasetList, PlotMeasurementType selectedTab) {
		final List<PlotDataset2> copiedDatasets = new ArrayList<>();
		for (int i = datasetList.size() - 1; i >= 0; i--) {
			PlotDataset2 copy = datasetList.get(i).copy();
			if (copy != null) {
				// Unnamed copies receive a fixed default name.
				if (copy.getName().isEmpty())
					copy.setName("copy of trace");
				copy.setDatasetSource(selectedTab);
				copiedDatasets.add(copy);
			}
		}
		return copiedDatasets;
	}

	/**
	 * Adds the copies to the target tab's panel, which may be this one, and selects the first
	 * inserted row afterwards.
	 */
	private static void updateGuiWithCopiedDatasets(final List<PlotDataset2> copiedDatasets, final PlotMeasurementType selectedTab) {
		final PlotPanel panel = gui.getTabByPlotMeasurementType(selectedTab).getPlotPanel();
		for (final PlotDataset2 dataset : copiedDatasets)
			panel.plotDataset.add(0, dataset);
		panel.getModel().fireTableRowsInserted(0, copiedDatasets.size());
		panel.getPlotDataTable().getSelectionModel().addSelectionInterval(0, 0);
		panel.refreshRenderer();
	}

	/**
	 * Empties the live trace list and its series, then redraws.
	 */
	public void clearTrace() {
		synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
			traceDataset.clear();
		}
		traceSeries.clear();
		refreshRenderer();
	}

	/**
	 * Lazily builds the plot table on the shared APTableModel. Columns 0, 1, 2 and 4 get fixed
	 * widths, so the model must provide at least five columns.
	 */
	public JTable getPlotDataTable() {
		if (plotDataTable == null) {

			plotDataTable = new JTable(getModel());
			plotDataTable.setFont(plotDataTable.getFont().deriveFont(14f));
			plotDataTable.setPreferredScrollableViewportSize(new Dimension(650, 70));
			plotDataTable.setFillsViewportHeight(true);
			plotDataTable.setTableHeader(null);
			plotDataTable.setShowVerticalLines(false);
			plotDataTable.setIntercellSpacing(new Dimension(1, 1));
			plotDataTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			plotDataTable.setSelectionBackground(listSelectionColor);
			plotDataTable.setRowSelectionAllowed(true);
			plotDataTable.setDefaultRenderer(Color.class, new ColorRenderer(true));
			plotDataTable.setDefaultRenderer(PlotDataset2.class, new DatasetRenderer(true));
			plotDataTable.setDefaultRenderer(String.class, new StringRenderer(plotDataset));
			plotDataTable.setDefaultEditor(Color.class, new ColorEditor());
			plotDataTable.setRowHeight(25);

			// sizing
			plotDataTable.getColumnModel().getColumn(0).setPreferredWidth(20);
			plotDataTable.getColumnModel().getColumn(0).setMinWidth(20);
			plotDataTable.getColumnModel().getColumn(0).setMaxWidth(20);
			plotDataTable.getColumnModel().getColumn(1).setPreferredWidth(300);
			plotDataTable.getColumnModel().getColumn(1).setMinWidth(300);
			plotDataTable.getColumnModel().getColumn(1).setMaxWidth(300);
			plotDataTable.getColumnModel().getColumn(2).setPreferredWidth(165);
			plotDataTable.getColumnModel().getColumn(2).setMinWidth(165);
			plotDataTable.getColumnModel().getColumn(2).setMaxWidth(165);
			plotDataTable.getColumnModel().getColumn(4).setPreferredWidth(25);
			plotDataTable.getColumnModel().getColumn(4).setMinWidth(25);
			plotDataTable.getColumnModel().getColumn(4).setMaxWidth(25);
			// sizing end

			plotDataTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// While the selection is still adjusting, only the selection flags are
					// updated; the full refreshRenderer runs once the change is final.
					if (e.getValueIsAdjusting()) {
						updatePlotSelection();
					} else {
						refreshRenderer();
					}
				}

			});

			plotDataTable.setDropTarget(new DropTarget() {
				private static final long serialVersionUID = 1064515817401007403L;

				public synchronized void drop(DropTargetDropEvent event) {
					loadFileFromDropEvent(event);
				}
			});
			// A double click on a selected row opens the edit dialog.
			plotDataTable.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent event) {
					final JTable target = (JTable) event.getSource();
					if (event.getClickCount() == 2 && target.getSelectedRow() != -1)
						editSeries();
				}
			});
		}
		return plotDataTable;
	}

	/**
	 * Built once, but every call selects all rows again, which through the listener marks every
	 * plot for export.
	 */
	public JTable getPlotDataExportTable() {
		if (exportDataTable == null) {
			exportDataTable = new JTable(getExportModel());
			exportDataTable.setFont(exportDataTable.getFont().deriveFont(14f));
			exportDataTable.setPreferredScrollableViewportSize(new Dimension(425, 70));
			exportDataTable.setFillsViewportHeight(true);
			exportDataTable.setTableHeader(null);
			exportDataTable.setShowVerticalLines(false);
			exportDataTable.setIntercellSpacing(new Dimension(1, 1));
			exportDataTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			exportDataTable.setSelectionBackground(listSelectionColor);
			exportDataTable.setRowSelectionAllowed(true);
			exportDataTable.setColumnSelectionAllowed(false);
			exportDataTable.setDefaultRenderer(PlotDataset2.class, new DatasetExportRenderer(true));
			exportDataTable.setDefaultRenderer(String.class, new StringExportRenderer(plotDataset));
			exportDataTable.setRowHeight(25);

			// sizing
			exportDataTable.getColumnModel().getColumn(0).setPreferredWidth(150);
			exportDataTable.getColumnModel().getColumn(0).setMinWidth(150);
			exportDataTable.getColumnModel().getColumn(0).setMaxWidth(150);
			exportDataTable.getColumnModel().getColumn(1).setPreferredWidth(165);
			exportDataTable.getColumnModel().getColumn(1).setMinWidth(165);
			exportDataTable.getColumnModel().getColumn(1).setMaxWidth(165);
			// sizing end

			exportDataTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					updateExportSelection();
				}
			});
		}
		exportDataTable.getSelectionModel().clearSelection();
		for (int i = 0; i < plotDataset.size(); i++) {
			exportDataTable.getSelectionModel().addSelectionInterval(i, i);
		}
		return exportDataTable;
	}

	/**
	 * Mirrors the table selection into each plot's selected flag. The live trace counts as
	 * selected only when no plot row is. This reads the plotDataTable field directly, so
	 * getPlotDataTable must have run first.
	 */
	private void updatePlotSelection() {
		boolean anySelection = false;
		synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
			for (int i = 0; i < plotDataset.size(); i++) {
				if (plotDataTable.isRowSelected(i))
					anySelection = true;
				plotDataset.get(i).setSelected(plotDataTable.isRowSelected(i));
			}
			if (!traceDataset.isEmpty()) {
				traceDataset.get(0).setSelected(!anySelection);
			}
		}
	}

	private void updateExportSelection() {
		synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
			for (int i = 0; i < plotDataset.size(); i++) {
				plotDataset.get(i).setSelectedForExport(exportDataTable.isRowSelected(i));
			}
		}
	}

	/**
	 * Any change to the model rebuilds the chart through refreshRenderer.
	 */
	public APTableModel getModel() {
		if (apmodel == null) {
			apmodel = new APTableModel();
			apmodel.setDataSet(plotDataset);
			apmodel.addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent evt) {
					refreshRenderer();
				}
			});
		}
		return apmodel;
	}

	public APTableExportModel getExportModel() {
		if (apExportModel == null) {
			apExportModel = new APTableExportModel();
			apExportModel.setDataSet(plotDataset);
			apExportModel.addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent evt) {
					refreshRenderer();
				}
			});
		}
		return apExportModel;
	}

	/**
	 * The array order here defines which action each button gets in getPlotConfigurationPanel.
	 */
	private JButton[] getPlotListButtonArray() {
		if (plotListButtonArray == null) {
			plotListButtonArray = new JButton[] { new GradientButton(Lang.get(TRACELIST_BUTTON_UP)), new GradientButton(Lang.get(TRACELIST_BUTTON_DOWN)), new GradientButton(Lang.get(TRACELIST_BUTTON_EDIT)),
					new GradientButton(Lang.get(TRACELIST_BUTTON_UNSELECT)), new GradientButton(Lang.get(TRACELIST_BUTTON_DELETE)), new GradientButton(Lang.get(TRACELIST_BUTTON_ADD)), new GradientButton(Lang.get(TRACELIST_BUTTON_COPY)) };
			for (int i = 0; i < plotListButtonArray.length; i++) {
				plotListButtonArray[i].setFocusPainted(false);
				plotListButtonArray[i].setMargin(new Insets(0, 0, 0, 0));
			}
		}
		return plotListButtonArray;
	}
	
	/**
	 * Rebuilds the chart collection from both lists with notification off, so the chart redraws
	 * once at the end. Each dataset contributes its smoothed, data and spur series in that order,
	 * traces before plots, and refreshRenderer relies on this order for its series indices.
	 */
	public void refreshPlot(){
		chart.setNotify(false);
		collection.setNotify(false);
		
		plotSeries.clear();
		traceSeries.clear();
		
		collection.removeAllSeries();

		synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
			for(PlotDataset2 p : this.traceDataset){
				XYSeries s1 = p.getDataSeries();
				XYSeries s2 = p.getSpurData();
				XYSeries s3 = p.getSmoothedData();
				try{
					traceSeries.add(s3);
					traceSeries.add(s1);			
					traceSeries.add(s2);
					collection.addSeries(s3);
					collection.addSeries(s1);
					collection.addSeries(s2);
				}catch(Exception e){}
			}
			
			for(PlotDataset2 p : this.plotDataset){
				XYSeries s1 = p.getDataSeries();
				XYSeries s2 = p.getSpurData();
				XYSeries s3 = p.getSmoothedData();
				try{
					if(plotSeries != null)plotSeries.add(s3);
					if(plotSeries != null)plotSeries.add(s1);
					if(plotSeries != null)plotSeries.add(s2);	
					if(collection != null)collection.addSeries(s3);
					if(collection != null)collection.addSeries(s1);
					if(collection != null)collection.addSeries(s2);
				}catch(Exception e){}
			}
	
		}

		

		// refreshShadow is false only while setShadowTraceData itself refreshes; this stops that
		// refresh from queuing another shadow update.
		if(refreshShadow){
			PlotDataset2 selectedDataset = this.getSelectedDataset();
			boolean showRelative = selectedDataset == null ? false : selectedDataset.isShowRelativeNoiseFloor();
			
			/* Set shadow data according to selected trace */
			setShadowTraceData(
					showRelative ? selectedDataset.getPlotRelativeNoisefloor() : null,
					showRelative ? selectedDataset.getRelativeNoisefloorUnit() : ISample.eUnit.dBc_p_Hz);
		}
		
		
		synchronized (this.plotDataset) {
			// The chart legend lists only the stored plots.
			this.getChartPanel().setLegend(this.plotDataset, !this.getChartPanel().isShowTraceName());
		}
		
		collection.setNotify(true);
		chart.setNotify(true);
	}
	
	/**
	 * Central redraw: updates markers and overlay windows, rebuilds the series, then builds a
	 * renderer with the overlay polygons and per-series styles. Afterwards it refreshes whichever
	 * side tab is showing and the point-count warning.
	 */
	public void refreshRenderer(){
		
		this.refreshMarkerList();
		this.refreshShows();
		
		this.refreshPlot();
		
		APXYLineAndShapeRenderer renderer = new APXYLineAndShapeRenderer();
		
		// Overlay polygons become annotations of the new renderer: the spec line in light red, the
		// shadow and variance in dark grey.
		if(this.specLineData != null){
			renderer.addAnnotation(new XYPolygonAnnotation(this.specLineData, null, null, new Color(1f, 0.5f, 0.5f, 0.2f)));
		}

		if(this.shadowData != null){
			renderer.addAnnotation(new XYPolygonAnnotation(this.shadowData, null, null, new Color(0.1f,0.1f,0.1f,0.4f)));
		}
		if(this.varianceData != null){
			renderer.addAnnotation(new XYPolygonAnnotation(this.varianceData, null, null, new Color(0.1f,0.1f,0.1f,0.4f)));
		}
		
		// seriesCounter walks the collection in the order refreshPlot used: for every trace and
		// then every plot, smoothed, data, spur.
		int seriesCounter = 0;
		
	
		synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
			renderer.setBaseShapesVisible(false);
			renderer.setBaseShapesFilled(false);

			for(int i = 0; i < this.traceDataset.size(); i++){
				PlotDataset2 p = this.traceDataset.get(i);
				// Stroke index is lineWidth - 1, plus 2 when selected; width 1 unselected uses the
				// 1 px stroke, width 1 selected the 3 px stroke.
				int tempWidth = p.getLineWidth()-1;
				if(p.isSelected())tempWidth+=2;

				tempWidth = Math.max(0, Math.min(strokes.length-1, tempWidth));
				
				BasicStroke stroke = strokes[tempWidth];
				
				renderer.setSeriesStroke(seriesCounter, stroke);
				renderer.setSeriesPaint(seriesCounter, p.getSmoothedColor());
				// The smoothed and spur series are visible only when the dataset is visible and
				// its setup enables them.
				renderer.setSeriesVisible(seriesCounter, p.isVisible() && p.getPlotSetup().showSmoothed);
				
				seriesCounter++;
				renderer.setSeriesStroke(seriesCounter, stroke);
				renderer.setSeriesPaint(seriesCounter, p.getColor());
				renderer.setSeriesVisible(seriesCounter, p.isVisible());
				
				seriesCounter++;
				renderer.setSeriesStroke(seriesCounter, stroke);
				renderer.setSeriesPaint(seriesCounter, p.getSpurColor());
				renderer.setSeriesVisible(seriesCounter, p.isVisible() && p.getPlotSetup().showSpur);
				
				seriesCounter++;
			}
			
			for(int i = 0; i < this.plotDataset.size(); i++){
				PlotDataset2 p = this.plotDataset.get(i);
				
				int tempWidth = p.getLineWidth()-1;
				if(p.isSelected())tempWidth+=2;

				tempWidth = Math.max(0, Math.min(strokes.length-1, tempWidth));
				
				BasicStroke stroke = strokes[tempWidth];
				renderer.setSeriesStroke(seriesCounter, stroke);
				renderer.setSeriesPaint(seriesCounter, p.getSmoothedColor());
				renderer.setSeriesVisible(seriesCounter, p.isVisible() && p.getPlotSetup().showSmoothed);
				
				seriesCounter++;
				renderer.setSeriesStroke(seriesCounter, stroke);
				renderer.setSeriesPaint(seriesCounter, p.getColor());
				renderer.setSeriesVisible(seriesCounter, p.isVisible());
				
				seriesCounter++;
				renderer.setSeriesStroke(seriesCounter, stroke);
				renderer.setSeriesPaint(seriesCounter, p.getSpurColor());
				renderer.setSeriesVisible(seriesCounter, p.isVisible() && p.getPlotSetup().showSpur);
				
				seriesCounter++;
			}

		}

		
		try{
			XYPlot plot = chart.getXYPlot();
			plot.setRenderer(renderer);
		}catch(Exception ex){
		}
		

		// Side tabs are refreshed only while showing; the statistics refresh is just queued for
		// its thread.
		try{
			if(parent.getPlotTabbedPane().getSelectedComponent() == this.getDataPanel())this.refreshDataTable();
			if(parent.getPlotTabbedPane().getSelectedComponent() == this.getStatisticsPanel())this.refreshStatisticsTab();

		}catch(NullPointerException ne){
			Log.exception(ne);
		}
		
		// Above 100000 visible points the warning icon appears; allowSetVisible uses the same
		// limit.
		if(this.getNumberOfVisiblePoints() > 100000){
			this.getTraceListWarningLabel().setVisible(true);
		}else{
			this.getTraceListWarningLabel().setVisible(false);
		}
		this.getChartPanel().repaint();
		
	}
	
	/**
	 * Counts the full data of every visible plot and trace, not only the points drawn.
	 */
	private int getNumberOfVisiblePoints(){
		int result = 0;
		for(PlotDataset2 p : this.plotDataset){
			if(p.isVisible())result += p.getFullData().getItemCount();
		}
		for(PlotDataset2 p : this.traceDataset){
			if(p.isVisible())result += p.getFullData().getItemCount();
		}
		return result;
	}
	
	public ArrayList<Spur2> getCurrentDisplayedSpurList() {
		return this.getCurrentDisplayedSpurList(5);
	}
	
	/**
	 * Keeps the selected dataset's spurs whose threshold exceeds the dataset's spur margin, or
	 * none when its spur display is off. The result is sorted and cut to maxAmount.
	 */
	public ArrayList<Spur2> getCurrentDisplayedSpurList(int maxAmount) {
		ArrayList<Spur2> result = new ArrayList<Spur2>();
		
		final ISample.eUnit spurUnit = getPlotConfig().spurUnit;
		
		PlotDataset2 selectedDataset = getSelectedDataset();
		ArrayList<Spur2> spurList = selectedDataset == null ? new ArrayList<Spur2>() : selectedDataset.getSpurList();
		
		for (Spur2 spur : spurList) {
			if (!(spur.getSpurThreshold(spurUnit) <= selectedDataset.getPlotSetup().spurMargin))
				result.add(spur);
		}
		
		if (selectedDataset != null && !selectedDataset.isShowSpur())
			result.clear();
		
		// Spurs less than 3 dB above their replacement level sort after those more than 3 dB above
		// it. Otherwise larger peak values come first, and equal peaks put the higher frequency
		// first.
		Collections.sort(result, new Comparator<Spur2>() {
			@Override
			public int compare(Spur2 s1, Spur2 s2) {
				final double dbHz1 = s1.getSpurDBcpHzPeak() - s1.getReplacement();
				final double dbHz2 = s2.getSpurDBcpHzPeak() - s2.getReplacement();
				
				final double value1 = s1.getPeakValue(false, spurUnit);
				final double value2 = s2.getPeakValue(false, spurUnit);
				
				if (dbHz1 < 3 && dbHz2 > 3)
					return 1;
				if (dbHz2 < 3 && dbHz1 > 3)
					return -1;
				
				if (value1 == value2)
					return (int)(s2.getSpurFrequency() - s1.getSpurFrequency());
				return value1 < value2 ? 1 : -1;
			}
		});
		
		// Drops from the end, so the least prominent spurs go first.
		while (result.size() > maxAmount) {
			result.remove(result.size() - 1);
		}
		
		return result;
	}
	
	/**
	 * Passes the spurs to show and the spur-list window flag to the chart panel.
	 */
	private void refreshSpurList(){
		PlotDataset2 selectedDataset = this.getSelectedDataset();
		ArrayList<Spur2> spurListToShow = getCurrentDisplayedSpurList();
		this.getChartPanel().setSpurArray(selectedDataset == null ? false : selectedDataset.isShowSpur(), spurListToShow);
		this.getChartPanel().setShowSpurList(this.getPlotConfig().wSpur.vis);
	}
	
	public void importDataFromTrace(int traceIndex){
		importDataFromTrace();
	}
	
	/**
	 * Runs importData on the event thread, waiting for it when called from any other thread.
	 */
	public void importDataFromTrace(){
		if(SwingUtilities.isEventDispatchThread()){
			//Already in AWT-EDT thread
			importData();
		}else{
			try{
				SwingUtilities.invokeAndWait(new Runnable() {
					
					@Override
					public void run() {
						importData();
					}
				});
			}catch(Exception ex){
				Log.e(ex);
			}
		}
	}
	
	/**
	 * Moves the live trace to the top of the plot list as a new plot. It gets a name if it has
	 * none, a fresh color and no overlays, and the trace list is cleared. At 100 plots a short
	 * notice is shown instead.
	 */
	private void importData(){
		try{
			synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
				if(this.traceDataset.isEmpty() || this.traceDataset.get(0).getFullData().isEmpty())return;
				if(plotDataset.size() >= 100){
					APDialogFactory.showShortInformation(2000, Lang.get(Lang.Str.DIALOG_TOOMANYTRACE));
					return;
				}
				// Default names count up from the current number of plots: with 3 plots the trace
				// becomes "trace 4".
				if(traceDataset.get(0).getName().isEmpty())traceDataset.get(0).setName("trace "+(plotDataset.size()+1));

				traceDataset.get(0).setColor(getNewImportColor());
				traceDataset.get(0).setShowRelativeNoisefloor(false);
				traceDataset.get(0).setShowSmoothedOverlay(false);
				traceDataset.get(0).setSelected(true);
				plotDataset.add(0, traceDataset.get(0));
				traceDataset.clear();
			}
		}finally{
			// Runs even after an early return, so the table and selection are always refreshed,
			// with row 0 selected.
			this.refreshRenderer();
			this.getModel().fireTableRowsInserted(0, 0);
			this.getPlotDataTable().getSelectionModel().setSelectionInterval(0, 0);
			this.updatePlotSelection();
		}

	}
	
	private Color getNewImportColor(){
		return ColorManager.getUnusedColor(this);
	}

	/**
	 * May be called from any thread, because it only replaces the pending queue entry and the
	 * trace thread does the work. A null traceData clears the live trace.
	 */
	public void setTraceData(double[][] traceData, double [][] relativeNoisefloor, boolean showRelativeNoisefloor, PlotInfo info, List<Spur2> spurList) {
		if(spurList != null && spurList.size() > 0){
			
		}
		
		this.traceQueue.clear();
		this.traceQueue.add(new TraceContainer(traceData, relativeNoisefloor, showRelativeNoisefloor, ConfigManager.traceDefaultShowSmoothedOverlay, info, ConfigManager.traceDefaultLineWidth, ConfigManager.traceDefaultColor, spurList));
	}
	

	// Builds a closed polygon (x/y pairs) from the trace, anchored at y = -500 on both ends
	protected double[] convertShadowTrace(double[][] data){
		// Three points x0..x2, y0..y2 give ten values: x0, -500, x0, y0, x1, y1, x2, y2, x2, -500.
		// The curve is thereby closed along y = -500 beneath it.
		if(data == null || data.length == 0 || data[0].length == 0)return null;
		double [] result = new double[data[0].length*2+4];
		result[result.length-1] = -500;
		result[1] = -500;
		result[0] = data[0][0];
		result[result.length-2] = data[0][data[0].length-1];
		for(int i = 1; i <= data[0].length; i++){
			result[i*2] = data[0][i-1];
			result[i*2+1] = data[1][i-1];
		}
		return result;
	}
	
	/**
	 * Runs later on the event thread. The array is copied so the caller may reuse its own, then
	 * converted from shadowUnit to the chart's y unit and drawn.
	 */
	public void setShadowTraceData(final double[] shadowPlotData, final ISample.eUnit shadowUnit){
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				if(shadowPlotData == null){
					shadowData = null;
				}else{
					shadowData = Arrays.copyOf(shadowPlotData, shadowPlotData.length);
				}
				Helper.convertYUnitAnnotationData(shadowData, shadowUnit, currentAxes.yUnit);
				refreshShadow = false;
				refreshRenderer();
				refreshShadow = true;
			}
		});

	}
	
	public void setShadowTraceData(final double[][] unitShadow, ISample.eUnit shadowUnit){
	}
	
	/**
	 * Builds a closed polygon from the [x, y] pairs, anchored at y = 500 at both ends, so the area
	 * above the line is shaded. An empty list removes the spec line.
	 */
	public void setSpecLine(final List<double[]> specLineList, final ISample.eUnit specUnit) {
		
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				if(specLineList.isEmpty()){
					specLineData = null;
				}else{
					specLineData = new double[2*specLineList.size()+4];
					specLineData[0] = specLineList.get(0)[0];
					specLineData[specLineData.length-2] = specLineList.get(specLineList.size()-1)[0];
					specLineData[specLineData.length-1] = 500;
					specLineData[1] = 500;
					for(int i = 1; i <= specLineList.size(); i++){
						specLineData[i*2] = specLineList.get(i-1)[0];
						specLineData[i*2+1] = specLineList.get(i-1)[1];
					}
					
				}
				Helper.convertYUnitAnnotationData(specLineData, specUnit, currentAxes.yUnit);
				refreshRenderer();
			}
		});
	}
	
	/**
	 * Same pattern as setShadowTraceData: the copied polygon is converted to the chart's y unit
	 * and drawn as a dark grey area; null removes it.
	 */
	public void setVarianceTraceData(double[] varianceTrace, ISample.eUnit varianceUnit){
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if(varianceTrace == null){
					varianceData = null;
				}else{
					varianceData = Arrays.copyOf(varianceTrace, varianceTrace.length);
				}
				Helper.convertYUnitAnnotationData(varianceData, varianceUnit, currentAxes.yUnit);
				refreshVariance = false;
				refreshRenderer();
				refreshVariance = true;
			}
		});

	}
	
	public void setVarianceTraceData(double[][] varianceTrace, ISample.eUnit varianceUnit){
	}
	
	// Converts to chart items, downsampling to at most 20000 points
	public XYDataItem[] convert(double [][] data, int select){
		// Row 0 gives x and row select gives y. Missing data returns a single (0, 0) item. 50000
		// points give a step of 2.5, taking items from indices 0, 2, 5, 7 and so on up to 20000
		// items.
		XYDataItem []result = null;
		if(data == null || data.length <= select){
			result = new XYDataItem[1];
			result[0] = new XYDataItem(0, 0);
		}else{
			int length = data[0].length;
			if(length < 20000){
				result = new XYDataItem[length];
				for(int i = 0; i < data[0].length; i++){
					result[i] = new XYDataItem(data[0][i], data[select][i]);
				}
			}else{
				result = new XYDataItem[20000];
				double jump = length/(double)20000;
				for(int i = 0; i < 20000; i++){
					int a = (int) (jump*i);
					result[i] = new XYDataItem(data[0][a], data[select][a]);
				}
			}
		}
		return result;
	}
	
	/**
	 * Replaces all markers of the time chart with ma and repaints whenever its x changes. It is
	 * ignored until the time panel exists, and each call adds another listener to ma.
	 */
	public void setTimeMarker(Marker3 ma){
		if(timeChartPanel == null)return;
		ArrayList<Marker3> markerList = new ArrayList<Marker3>();
		markerList.add(ma);
		ma.addXValueListener(new MarkerListener() {
			
			@Override
			public void valueChanged(double newValue) {
				timeChartPanel.repaint();
			}
		});
		timeChartPanel.setShowMarkerWindow(false);
		timeChartPanel.setMarkers3(markerList, null, null);
		timeChartPanel.repaint();
	}
	
	/**
	 * traceMode 1 updates channel 1, 2 updates channel 2, and 3 updates both with the same data
	 * from row 1 of source. An explicit yMin < yMax wins over axes.yRange.
	 */
	public void setTimeTrace(final double[][] source, final APAxes axes, final double yMin, final double yMax, final int traceMode, final boolean filterSinus) {
		final int trSel = traceMode;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				boolean tr1 = trSel == 1 || trSel == 3;
				boolean tr2 = trSel == 2 || trSel == 3;
				double[][] data;
				if(filterSinus){
					data = cuttoffToFirstZeroCrossing(source, tr1, tr2);
				}else{
					data = source;
				}
				// Null data hides the affected channels and leaves their series unchanged.
				if(data == null){
					if(tr1)timeChart.getXYPlot().getRenderer().setSeriesVisible(0, false);
					if(tr2)timeChart.getXYPlot().getRenderer().setSeriesVisible(1, false);
					return;
				}
				setTimeScale(axes.xScale, axes.yScale);
				timeXAxis.setLabel(axes.xLabel + " [" + axes.xUnit.getName() + "]");
				timeYAxis.setLabel(axes.yLabel + " [" + axes.yUnit.getName() + "]");
				XYDataItem[] converted = convert(data, 1);

				if(tr1){
					timeASeries.clear();
					for(int i = 0; i < converted.length; i++){
						timeASeries.add(converted[i], false);
					}
					timeASeries.fireSeriesChanged();
					timeChart.getXYPlot().getRenderer().setSeriesVisible(0, true);
				}
				if(tr2){
					timeBSeries.clear();
					for(int i = 0; i < converted.length; i++){
						timeBSeries.add(converted[i], false);
					}
					timeBSeries.fireSeriesChanged();
					timeChart.getXYPlot().getRenderer().setSeriesVisible(1, true);
				}

				
				setTimeXRange(axes.xRange);
				setTimeYRange((yMin<yMax) ? new Range(yMin, yMax) : axes.yRange);
				
				refreshTimeLegend();
			}
		});
	}

	
	//calculate cutoff to align plot to the left
	private double[][] cuttoffToFirstZeroCrossing(double[][] data, boolean cutoffAutoCor, boolean cutoffXCor)
	{
		// Shifts x so that the first upward zero crossing (or exact zero) of row 1 lies at 0,
		// changing the caller's array in place. The first flag takes precedence when both are set.
		// Example: x 0, 1, 2 with y -1, -0.5, 0.3 becomes x -2, -1, 0.
		if((null == data) || (0 == data.length) || (null == data[0]))
		{
			//illegal data
			return data;
		}
		
		double cuttoff = 0; 
		double cuttoff2 = 0; 
		
		if(cutoffAutoCor){
			int N = data[0].length;
			
			//finding cutoff to sychronise x-axis
			for(int i = 1; i < N; i++)
			{
				//find first crossing with x-axis
				if((data[1][i] == 0) || (data[1][i-1]<0 && data[1][i]>0))
				{
					cuttoff = data[0][i];
					break;
				}
			}
			
			for(int i = 0; i < N; i++)
			{
				data[0][i] -= cuttoff; 
			}
			return data;
		}
		else
		{
			if(cutoffXCor)
			{
				int N = data[0].length;
				
				//finding cutoff to sychronise x-axis
				for(int i = 1; i < N; i++)
				{
					//find first crossing with x-axis
					if((data[1][i] == 0) || (data[1][i-1]<0 && data[1][i]>0))
					{
						cuttoff2 = data[0][i];
						break;
					}
				}
				
				for(int i = 0; i < N; i++)
				{
					data[0][i] -= cuttoff2; 
				}
				return data;
			}
			else
			{
				return data;
			}
		}
		
	}
	
	/**
	 * Each argument may be null to leave its chart unchanged. All updates run later on the event
	 * thread.
	 */
	public void setFreqTrace(final double[][] freqSample, final double[][] powerSample, final double[][] tune, final double minPower, final double startFreq)
	{
		
		
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if(null != freqSample)
				{
					XYDataItem[] data = convert(freqSample, 1);
					freqSeries.clear();
					for(XYDataItem d : data)
					{
						freqSeries.add(d, false);
					}
					freqSeries.fireSeriesChanged();
					freqChart.getXYPlot().getRenderer().setSeriesVisible(0, true);
					freqChart.getXYPlot().getRenderer().setSeriesVisible(1, true);
					freqChart.getXYPlot().getRenderer().setSeriesVisible(2, true);
					
					
					XYPlot p = freqChart.getXYPlot();
					
					// The frequency axis is fitted with a 0.002 % margin: 100 MHz gives 99.998 to
					// 100.002 MHz. A non-positive or flat range falls back to auto range.
					double min = 0.99998*freqSeries.getMinY();
					double max = 1.00002*freqSeries.getMaxY();
					
					if(min < max && min > 0)
					{
						p.getRangeAxis().setRange(min, max);
					}
					else
					{
						p.getRangeAxis().setAutoRange(true);
					}
					
				}
				
				if(null!=powerSample)
				{
					XYDataItem[] data = convert(powerSample, 1);
					powerSeries.clear();
					for(XYDataItem d : data)
					{
						powerSeries.add(d, false);
					}
					powerSeries.fireSeriesChanged();
					powerChart.getXYPlot().getRenderer().setSeriesVisible(0, true);
					// The power axis spans 1 dB on either side of the configured beat power.
					powerChart.getXYPlot().getRangeAxis().setRange(ConfigManager.beatPower-1d, ConfigManager.beatPower+1d);
				
				}
				if(null != tune)
				{
					XYDataItem[] data1 = convert(tune, 1);
					XYDataItem[] data2 = convert(tune, 2);
					
					tuneSeries1.clear();
					tuneSeries2.clear();
					for(XYDataItem d : data1)
					{
						tuneSeries1.add(d, false);
					}
					for(XYDataItem d : data2)
					{
						tuneSeries2.add(d, false);
					}
					
					Log.j("set tuneseries: %s", Arrays.toString(data1));
					
					tuneSeries1.fireSeriesChanged();
					tuneSeries2.fireSeriesChanged();
					tuneChart.getXYPlot().getRenderer().setSeriesVisible(0, true);
					tuneChart.getXYPlot().getRenderer().setSeriesVisible(1, true);
					
					// The tune axis follows the tuning limits of the reference on board A.
					double tuneMin = ConnectionHandler.getCurrentDevice().getReference(ConnectionManager.Board.A).getReferenceTuneMin();
					double tuneMax = ConnectionHandler.getCurrentDevice().getReference(ConnectionManager.Board.A).getReferenceTuneMax();
					tuneChart.getXYPlot().getRangeAxis().setRange(tuneMin, tuneMax);
				}
				
				
			}
		});
		
	}
	
	/**
	 * Writes the labels to the chart panel, currentAxes and the tab's plot configuration, so they
	 * survive the next refreshShows.
	 */
	public void setAxisLabel(String xLabel, String yLabel)
	{
		
		getChartPanel().setXLabel(xLabel);
		getChartPanel().setYLabel(yLabel);
		
		currentAxes.xLabel = xLabel;
		currentAxes.yLabel = yLabel;
		getPlotConfig().chart.x.lbl = xLabel;
		getPlotConfig().chart.y.lbl = yLabel;
		
	}
	
	public void setAxisScale(ISample.eScale xScale, ISample.eScale yScale)
	{
		//axis scales are not applied to the plot
	}
	
	/**
	 * Converts every dataset and the shadow and spec polygons only when the y unit actually
	 * changes, then redraws. The conversions read currentAxes.yUnit as the source, so it is
	 * updated only afterwards.
	 */
	public void setAxisUnit(ISample.eUnit xUnit, ISample.eUnit yUnit)
	{
		getChartPanel().setXUnit(xUnit);
		getChartPanel().setYUnit(yUnit);
		
		if(currentAxes.yUnit != yUnit)
		{
			synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
				for(PlotDataset2 d : plotDataset)
				{
					Helper.convertYUnitPlotDataset(d, yUnit);
				}
			}
			synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
				for(PlotDataset2 d : traceDataset)
				{
					Helper.convertYUnitPlotDataset(d, yUnit);
				}
			}
			Helper.convertYUnitAnnotationData(shadowData, currentAxes.yUnit, yUnit);
			Helper.convertYUnitAnnotationData(specLineData, currentAxes.yUnit, yUnit);
		}
		currentAxes.xUnit = xUnit;
		currentAxes.yUnit = yUnit;
		refreshAxes();
		refreshShows();
		refreshPlot();
		refreshRenderer();
	}
	
	/**
	 * Reapplies the configured axes units, scales and labels
	 */
	public void refreshAxes()
	{
		// The flag stops refreshAxes from re-entering through the refresh calls inside
		// setAxisUnit.
		if(!refreshingAxis)
		{
			refreshingAxis = true;
			setAxisUnit(getPlotConfig().chart.x.unit, getPlotConfig().chart.y.unit);
			setAxisScale(getPlotConfig().chart.x.scale, getPlotConfig().chart.y.scale);
			setAxisLabel(getPlotConfig().chart.x.lbl, getPlotConfig().chart.y.lbl);
			refreshingAxis = false;
		}
	}
	
	public void updateTab()
	{
		parent.updateUI();
		parent.invalidate();
	}
	
	/**
	 * Applies the overlay window flags of the tab's plot configuration to the chart panel, then
	 * refreshes spurs, jitter and basic information. Callers that toggle these flags call it to
	 * make them take effect.
	 */
	public void refreshShows()
	{
		Config.MainPlotConfig conf = getPlotConfig();
		getChartPanel().setShowJitter(conf.wStat.vis);
		getChartPanel().setShowBasicInformation(conf.wDUT.vis);
		getChartPanel().setShowMarkersList(conf.wMark.vis);
		
		setAxisLabel(conf.chart.x.lbl, conf.chart.y.lbl);
		
		setShowLegend(conf.wLeg.vis);

		refreshSpurList();
		refreshJitter();
		refreshBasicInformation();
	}
	
	public void setShowLegend(boolean visible)
	{
		getChartPanel().setShowLegend(visible);
	}
	
	/**
	 * @return String of plot's title
	 */
	public String getPlotTitle() { return chart.getTitle().getText(); }
	
	public APAxes getCurrentAxes()
	{
		return currentAxes;
	}
	
	/**
	 * Keeps the existing time-chart markers and adds one horizontal line per y value.
	 */
	public void addHorizontalTimeLines(Color lineColor, double... yValues)
	{
		int size = yValues.length;
		List<Marker3> markerList = new ArrayList<Marker3>(timeChartPanel.getMarkers3());
		for(int i=0;i<size;i++)
		{
			markerList.add(new Marker3(0, yValues[i], lineColor, Marker3.Orientation.HORIZONTAL, lineColor, 0, new BasicStroke(1)));
		}
		timeChartPanel.setMarkers3(markerList, null, null);
		timeChartPanel.setShowMarkerWindow(false);
		timeChartPanel.repaint();
        
	}
	
	/**
	 * Replaces all time-chart markers with one horizontal line per y value.
	 */
	public void setHorizontalTimeLines(Color lineColor, double... yValues)
	{
		int size = yValues.length;
		List<Marker3> markerList = new ArrayList<Marker3>();
		for(int i=0;i<size;i++)
		{
			markerList.add(new Marker3(0, yValues[i], lineColor, Marker3.Orientation.HORIZONTAL, lineColor, 0, new BasicStroke(1)));
		}
		
		timeChartPanel.setMarkers3(markerList, null, null);
		timeChartPanel.setShowMarkerWindow(false);
		timeChartPanel.repaint();
	}
	
	/**
	 * Replaces the main chart's horizontal markers with a single black line at yValue.
	 */
	public void setHorizontalMarkers(double yValue)
	{

		ArrayList<Marker2> markerList = new ArrayList<Marker2>();
		
		markerList.add(new Marker2(yValue, getPlotConfig().chart.y.unit, false, Color.black, new BasicStroke(1), Marker2.MarkerOrientation.HORIZONTAL));
		
		getChartPanel().setHMarkers(markerList);
		
		getChartPanel().repaint();
	}
	
	/**
	 * Returns palette colors to colorSet, removes every stored plot and redraws.
	 */
	public void clearPlots()
	{
		synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
			//Return the colors of the removed datasets to colorSet
			for(PlotDataset2 d : plotDataset)
				if(initColorSet.contains(d.getColor()))
					colorSet.add(d.getColor());
			plotDataset.clear();
			getModel().fireTableDataChanged();
		}
		refreshRenderer();
	}
	
	/**
	 * Formats both bounds with one decimal and passes them to the chart panel only if they differ
	 * from its current text, then recomputes the jitter.
	 */
	public void setJitterRange(double lower, double upper)
	{
		String fLower = String.format("%.1f", lower);
		String fUpper = String.format("%.1f", upper);
		if(!fLower.equals(getChartPanel().getJitterRange()[0])) getChartPanel().setJitterLower(fLower);
		if(!fUpper.equals(getChartPanel().getJitterRange()[1])) getChartPanel().setJitterUpper(fUpper);
		refreshJitter();
	}
	
	public PlotDataset2 getSelectedDataset() { return getSelectedDataset(false); }
	
	public boolean isPlotSelected(){
		int row = getPlotDataTable().getSelectedRow();
		return row >= 0;
	}
	
	/**
	 * With a row selected, returns that plot if it is visible and non-empty, else null. With no
	 * row selected, returns the live trace under the same conditions unless ignoreFirstTrace is
	 * set.
	 */
	public PlotDataset2 getSelectedDataset(boolean ignoreFirstTrace)
	{
		int row = getPlotDataTable().getSelectedRow();
		PlotDataset2 d = null;
		if(row >= 0)
		{
			if(plotDataset.size() > row)
			{
				PlotDataset2 selected = plotDataset.get(row);
				if(selected.isVisible() && ! selected.getOriginalData().isEmpty())
					d = selected;
				else
					row = -1;
			}
		} 
		else
		{
			if(!ignoreFirstTrace)
			{
				if(!traceDataset.isEmpty())
				{

					d = traceDataset.get(0);
					if(d.isVisible() && !d.getFullData().isEmpty());
						else
							d = null;
				}
			}
		}
		return d;
	}
	
	/**
	 * Same rule as getSelectedDataset, for every selected row.
	 */
	public List<PlotDataset2> getSelectedDatasets(){
		int[] rows = getPlotDataTable().getSelectedRows();
		List<PlotDataset2> d = new ArrayList<PlotDataset2>();
		
		if(rows == null || rows.length == 0) {
			if(traceDataset.size() > 0) {
				PlotDataset2 data = traceDataset.get(0);
				if(data.isVisible() && !data.getFullData().isEmpty())
					d.add(data);
			}
		} else
			for(int i : rows) {
				PlotDataset2 data = plotDataset.get(i);
				if(data.isVisible() && !data.getFullData().isEmpty())
					d.add(data);
			}
		
		return d;
	}
	
	/**
	 * Returns the last plot flagged for export, or null.
	 */
	public PlotDataset2 getForExportSelectedDataset() {
		PlotDataset2 d = null;
		for(int i = 0; i < plotDataset.size(); i++)
			if(plotDataset.get(i).isSelectedForExport()) d = plotDataset.get(i);
		return d;
	}
	
	public List<PlotDataset2> getForExportSelectedDatasets() {
		List<PlotDataset2> d = new ArrayList<PlotDataset2>();
		for(int i = 0; i < plotDataset.size(); i++)
			if(plotDataset.get(i).isSelectedForExport()) d.add(plotDataset.get(i));
		return d;
	}
	
	/**
	 * Sleeps 100 ms on the calling thread before selecting row 0.
	 */
	public void selectFirstTrace() {
		ThreadManager.sleepMs(100);
		getPlotDataTable().getSelectionModel().setSelectionInterval(0,0);
	}
	
	/**
	 * Selects row 0 after 100 ms and deletes it, which still asks for confirmation.
	 */
	public void removeFirstTrace() {
		ThreadManager.sleepMs(100);
		getPlotDataTable().getSelectionModel().setSelectionInterval(0,0);
		deleteSelected();
	}
	
	/**
	 * Debug builds may lift the 100000-point limit through DebugManager.
	 */
	public boolean allowSetVisible() {
		return (APVersionControl.debugVersion && DebugManager.isAllowInfinitePlots) || (getNumberOfVisiblePoints() < 100000);
	}
	
	public void refreshPlotDataTable() {
		getPlotDataTable().repaint();
	}
	
	/**
	 * Recomputes the Allan deviation of the selected dataset with the same formula and tau grid as
	 * the statistics thread, and stores the unscaled result only in StabilityManager.adevPn. The
	 * chart series changes only when there is no dataset, which clears it.
	 */
	public void refreshADEVPlot() {
		PlotDataset2 pds = getSelectedDataset(false);
		if(pds!=null){
			XYSeries series = pds.getFullData();
			double minX = series.getMinX();
			double maxX = series.getMaxX();
			if(maxX==0 || minX == 0)
				return;
        	ArrayList<double[]> allanPlot = new ArrayList<double[]>();
    		double t = 1 / maxX;
    		double maxt = 1 / minX;
    		List<Double> t_m = new ArrayList<Double>();
    		
    		//tau values from 1/maxX to 1/minX in steps of 10%
    		while(t <= maxt){
    			t_m.add(t);
    			t *= 1.1;
    		}
			double cf = 0;

			if(pds.getMeasurementInfo()==null){
				cf = 10000000;
			}else{
	    		cf = pds.getMeasurementInfo().fC;
			}
			if(cf==0){
				return;
			}
    		for(int idxTau = 0; idxTau < t_m.size(); idxTau++){
    			double tau = t_m.get(idxTau);
    			double adevMeas = 0;
    			for(int i = 0; i < series.getItemCount() - 1; i++)
    			{
    				double xVal = series.getDataItem(i).getXValue();
    				double yVal = series.getDataItem(i).getYValue();
    				double nu = Math.pow(10, yVal/10);
    				adevMeas += (4 * ((Math.pow(Math.sin(Math.PI * xVal * tau), 4)) / (Math.pow((Math.PI * cf * tau), 2))) * nu * 
    						(series.getDataItem(i+1).getXValue() - xVal));
    			}
    			adevMeas = Math.sqrt(adevMeas);
    			
    			allanPlot.add(new double[]{tau, adevMeas});
    		}
    		if(allanPlot != null)
    		{
    			
    			int allanPlotSize = allanPlot.size();
    			StabilityManager.adevPn = new double[2][allanPlotSize];
    			
    			for(int i = 0; i < allanPlotSize; i++)
    			{
					StabilityManager.adevPn[0][i] = allanPlot.get(i)[0];
					StabilityManager.adevPn[1][i] = allanPlot.get(i)[1];
    			}
    		}
			
		}else{
			setAllanData(null);
		}
	}
	
	/**
	 * The export button does nothing until adevPn holds data; then it shows that data in the
	 * stability tab and prints a success status.
	 */
	private JButton getExportADEVButton(){
		if(exportADEVButton == null){
			exportADEVButton = new JButton(Lang.get(Lang.Str.PLOT_STATISTICS_EXPORT_ADEV));
			exportADEVButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					if (StabilityManager.adevPn != null){//not empty
						StabilityManager.showAdevPn = true;
						StabilityManager.getTimeStabilityTab().setDelImportButtonVisibility(true);
						StabilityManager.updateADEVTracePn();
						StabilityManager.getTimeStabilityTab().setADEVChartLegendVisibility(true);
						ConfigManager.printMessage(eStat.ADEV_EXPORT_SUCCESS, ConnectionManager.Board.NONE);
					}
				}
			});
		}
		return exportADEVButton;
	}
	
	public boolean getMarkerMode() { return markerMode; }
	
	public Tab getParentTab(){	
		return parent;
	}
	
	/**
	 * Each configuration getter resolves the section that belongs to the owning tab's measurement
	 * type.
	 */
	public Config.MainPlotConfig getPlotConfig(){
		return ConfigManager.getConfig().getMainPlotConfigFromMeasType(parent.getMeasurementType());
	}
	
	public Config.AdvMeasConfig getAdvMeasConfig(){
		return ConfigManager.getConfig().getAdvMeasConfigFromMeasType(parent.getMeasurementType());
	}
	
	public Config.SigDetConfig getSigDetConfig() {
		return ConfigManager.getConfig().getSigDetConfigFromMeasType(parent.getMeasurementType());
	}
	
	public Config.OffsetConfig getOffsetConfig(){
		return  ConfigManager.getConfig().getOffsetFromMeasType(parent.getMeasurementType());
	}
	
	public Config.SupConfig getSupConfig(){
		return  ConfigManager.getConfig().getSupConfigFromMeasType(parent.getMeasurementType());
	}
	
	public Config.AvgConfig getAvgConfig(){
		return  ConfigManager.getConfig().getAvgConfigFromMeasType(parent.getMeasurementType());
	}
	

	/**
	 * desc is what toString returns, so list and combo-box entries show the localized label; ratio
	 * is the value carried with each entry.
	 */
	public enum AspectRatio {
		
		ORIGINAL(Lang.get(Lang.Str.DIALOG_PNG_ASPECTRATIO_ORIG), -1),
		A4_LANDSCAPE(Lang.get(Lang.Str.DIALOG_PNG_ASPECTRATIO_A4), 1.42),
		LETTER_LANDSCAPE(Lang.get(Lang.Str.DIALOG_PNG_ASPECTRATIO_LETTER), 1.3),
		EMPTY("",-1);
		
		
		public double ratio = 0;
		String desc = "";
		AspectRatio(String desc, double ratio){
			this.ratio = ratio;
			this.desc = desc;
		}
		
		@Override
		public String toString() {
			return desc;
		}
		
	}
	
}
