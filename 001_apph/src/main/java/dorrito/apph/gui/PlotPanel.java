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
import dorrito.cm.device.Reference;
import dorrito.cm.manager.ConnectionManager;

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
	private ArrayList<Marker> markers;

	/**
	 * The charts in this panel
	 */
	private JFreeChart chart;
	private JFreeChart timeChart;
	private JFreeChart allanChart;
	private JFreeChart phnChart;
	private JFreeChart freqChart;

	private XYSeriesCollection collection;

	private XYSeriesCollection timeData;
	private XYSeriesCollection allanData;
	private XYSeriesCollection freqData;

	/**
	 * TimeTrace XYSeries
	 */
	private XYSeries timeASeries;
	private XYSeries timeBSeries;

	private XYSeries allanSeries;
	private XYSeries statPNSeries;
	private XYSeries freqSeries;
	private XYSeries powerSeries;
	private XYSeries freqLowSeries;
	private XYSeries freqHighSeries;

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

	public final Set<Color> colorSet = new HashSet<Color>();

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

	private JLabel traceListWarningLabel;

	private boolean rightJitterMarkerUpdateBlock = false;

	private boolean leftJitterMarkerUpdateBlock = false;

	public String timeSeriesALegendStr = Lang.get(Lang.Str.PLOT_TIME_CHANNEL) + " 1";

	public String timeSeriesBLegendStr = Lang.get(Lang.Str.PLOT_TIME_CHANNEL) + " 2";

	/**
	 * Constraints used for the time panel container
	 */
	private final List<Constraint> timePanelConstraints = new ArrayList<Constraint>();

	public static float baseFontSize = 13f;

	/**
	 * Start positions are 12 kHz and 20 MHz.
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
		public double fC, p, jitterValue, integralPN, PMrad, PMdeg, FM, offMin, offMax;
		public double[] jitterPlot, offsets;
	}

	private final Statistics currentStatistics = new Statistics();

	private final Marker3 leftAllanMarker = new Marker3(12000.0, 0.0, Color.BLUE, Marker3.Orientation.VERTICAL, null,
			0.0, new BasicStroke(1.0f));
	private final Marker3 rightAllanMarker = new Marker3(20000000, 0, Color.BLUE, Marker3.Orientation.VERTICAL, null,
			0.0, new BasicStroke(1.0f));
	private final Marker3 windowAllanMarker = new Marker3(1000000, 0, new Color(0.7f, 0.7f, 1f, 0.2f),
			Marker3.Orientation.VERTICAL, new Color(0.7f, 0.7f, 1f, 0f), 1000000, new BasicStroke(1.0f));

	private final XYSeries statJitterSeries = new XYSeries("jitterPlot");

	/**
	 * The container record to pass the necessary data to the trace thread
	 */
	private class TraceContainer
	{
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
	 * Escape resets the marker. Returning false lets the key event keep going to its normal
	 * target.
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

	private final LinkedBlockingQueue<StatisticsContainer> refreshStatisticsQueue = new LinkedBlockingQueue<StatisticsContainer>();
	// Recomputes the phase noise statistics, the Allan deviation and the cumulative jitter of the selected dataset
	final Thread refreshStatisticsThread = new Thread(new Runnable() {

		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					// The queued object carries no data; it only triggers a refresh, and the
					// values are read again from the current selection.
					refreshStatisticsQueue.take();
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run()
						{
							Range jitterRange = new Range(ConfigManager.getJitterRange()[0],
									ConfigManager.getJitterRange()[1]);
							PlotDataset2 pd = getSelectedDataset(false);
							if (pd != null)
							{
								XYSeries seriesPN = pd.getFullData();
								XYDataItem item;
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
								// A zero frequency at either end would make tau infinite, so the
								// refresh stops here and leaves the Allan and jitter data as they
								// were.
								if (fMax == 0 || fMin == 0)
								{
									return;
								}
								ArrayList<double[]> adev = new ArrayList<double[]>();
								double tau;
								// The tau grid runs from 1/fMax to 1/fMin in steps of 10 percent.
								// For offsets from 10 Hz to 1 MHz this is 1 us up to 0.1 s, about
								// 121 points.
								double tauLow = 1 / fMax;
								double tauHigh = 1 / fMin;
								double fac = 1.1;

								ArrayList<Double> tauList = new ArrayList<Double>();
								for (double t = tauLow; t <= tauHigh; t = t * fac)
								{
									tauList.add(t);
								}
								// With no measurement info the carrier is taken as 10 MHz.
								double fC = (pd.getMeasurementInfo() == null) ? 10E+6 : pd.getMeasurementInfo().fC;
								if (fC != 0)
								{
									// Allan deviation from the phase noise: integral of 4 sin^4(pi f tau) / (pi fC tau)^2 * L(f) df
									for (int i = 0; i < tauList.size(); i++)
									{
										tau = tauList.get(i);
										double allanDevSq = 0;
										double f, df, dphi;
										// Rectangle rule: each point is weighted by the gap to the
										// next point, so the last point adds nothing.
										for (int m = 0; m < seriesPN.getItemCount() - 1; m++)
										{
											f = seriesPN.getDataItem(m).getXValue();
											// The phase noise in dB is turned into a linear ratio,
											// so -100 dB becomes 1e-10.
											dphi = Math.pow(10, seriesPN.getDataItem(m).getYValue() / 10.);
											df = seriesPN.getDataItem(m + 1).getXValue() - f;
											allanDevSq += 4. * Math.pow(Math.sin(Math.PI * f * tau), 4)
													/ Math.pow(Math.PI * fC * tau, 2) * dphi * df;
										}
										adev.add(new double[] { tau, Math.sqrt(allanDevSq) });
									}
									setAllanData(adev);
								}
								else
								{
									return;
								}
								allanSeries.fireSeriesChanged();
								final double lowerJitter = jitterRange.getLowerBound();
								final double upperJitter = jitterRange.getUpperBound();
								// The cumulative jitter uses the configured jitter range and is
								// skipped on every path that returned earlier.
								calculateCumulativeJitter(pd, lowerJitter, upperJitter, 100);
							}
							else
							{
								statPNSeries.clear();
								setAllanData(null);
								statJitterSeries.clear();
							}
							// Runs on every path that does not return early.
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
					// Cleared after every pass, including failed ones, so a new refresh can be
					// requested.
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

	protected boolean waiting = false;

	/**
	 * Accepts a drop as a copy and loads each .apph, .xml or .csv file. Any other file is ignored,
	 * and an error in one file is logged without stopping the rest.
	 */
	public void loadFileFromDropEvent(DropTargetDropEvent dtde)
	{
		try
		{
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
	 * The worker threads start only after the components exist, because both of them write to
	 * series and panels built in initComponents.
	 */
	public PlotPanel(Tab tab, File dataFile)
	{
		parent = tab;
		initComponents(dataFile);
		traceThread.start();
		refreshStatisticsThread.start();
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

	public List<PlotDataset2> getPlots()
	{
		return plotDataset;
	}

	public List<PlotDataset2> getTraces()
	{
		return traceDataset;
	}

	/**
	 * Index n holds a round-capped stroke of width n+1, for widths 1 to 14.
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

	private final LinkedBlockingQueue<TraceContainer> traceQueue = new LinkedBlockingQueue<TraceContainer>();
	/**
	 * Consumes traceQueue forever and turns each raw trace into the single displayed trace dataset
	 * on the Swing thread.
	 */
	private final Thread traceThread = new Thread(new Runnable() {
		private double[][] lastData = null;

		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					final TraceContainer con = traceQueue.take();
					// The display settings passed in the container are always replaced by the
					// configured trace defaults before use.
					con.showRelativeNoisefloor = ConfigManager.traceDefaultShowRelativeNoisefloor;
					con.showSmoothedOverlay = ConfigManager.traceDefaultShowSmoothedOverlay;
					con.lineWidth = ConfigManager.traceDefaultLineWidth;
					con.color = ConfigManager.traceDefaultColor;
					final double[][] traceData = con.traceData;
					// A trace array that is the same object as the one drawn last is skipped, so
					// queueing one measurement twice gives one redraw. A null array is never
					// skipped, because null means the trace is to be cleared.
					if (traceData != null && traceData == lastData)
					{
						continue;
					}
					lastData = traceData;
					// The info is cloned and the spur list copied here, off the Swing thread, so
					// that later changes by the producer do not reach the dataset built on the
					// event thread.
					final PlotInfo info = con.info == null ? null : con.info.createClone();
					final boolean showSmoothedOverlay = con.showSmoothedOverlay;
					final boolean showRelativeNoisefloor = con.showRelativeNoisefloor;
					final double[][] relativeNoisefloor = con.relativeNoisefloor;
					final List<Spur2> spurList = con.spurList == null ? new ArrayList<Spur2>() : new ArrayList<Spur2>(con.spurList); // clone constructor for ArrayList
					// invokeAndWait keeps this thread blocked until the event thread has finished
					// the trace, so traces are drawn one at a time and in queue order.
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run()
						{
							// Null trace data clears every trace and its series under the dataset
							// lock and then redraws the empty plot.
							if (traceData == null)
							{
								// Trace lists are changed only while holding PLOTDATASET_SYNCER,
								// the lock shared with the datasets.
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
							// Stride through the source so at most MAX points are kept: 50000
							// points with MAX 20000 gives a stride of 2.5, reading indices 0, 2,
							// 5, 7 and so on. When the trace is shorter than MAX the stride is 1
							// and every point is read.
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

									// Non-finite values are dropped, so a trace can hold fewer
									// points than length.
									if (Double.isFinite(yVal) && Double.isFinite(xVal))
									{
										series.add(xVal, yVal, false);
									}
								}
								// The stride can skip the final sample, so the last point is
								// appended when the series does not already end at the last source
								// frequency. This keeps the plotted span equal to the measured
								// span.
								int last = traceData[0].length - 1;
								if (series.getMaxX() != traceData[0][last])
								{
									series.add(traceData[0][last], traceData[1][last]);
								}
							}
							synchronized (PlotDataset2.PLOTDATASET_SYNCER)
							{
								// Only one trace is kept: the previous one at the front is removed
								// before the new one goes in at index 0.
								if (traceDataset.size() > 0)
								{
									traceDataset.remove(0);
								}
								Reference ref = ConnectionHandler.getCurrentDevice().getReference(ConnectionManager.Board.A);

								Config.SupConfig supConfig = getSupConfig();
								Config.AdvMeasConfig advMeasConfig = getAdvMeasConfig();
								// info is dereferenced without a null check, so each queued trace
								// is expected to carry a PlotInfo.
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
								Helper.convertYUnitPlotDataset(dataset, getCurrentAxes().yUnit);
								traceDataset.add(0, dataset);
							}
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

	private double[] shadowData;

	private double[] specLineData;

	private double[] varianceData;

	private boolean refreshShadow = true;

	private boolean refreshVariance = true;

	private static boolean refreshingAxis = false;

}
