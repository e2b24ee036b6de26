package dorrito.apph.gui;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.PhaseManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.chartpanel.APChartPanel2;
import dorrito.apph.gui.tabs.ANATETab;
import dorrito.apph.gui.tabs.FFTAnalyzerTab;
import dorrito.apph.gui.tabs.FNATETab;
import dorrito.apph.gui.tabs.PhNTab;
import dorrito.apph.threadmanager.Helper;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Panel that displays the {@link JFreeChart} for the plots of a {@link Tab}.<br>
 * <br>
 * Here data {@link #traceDataset} and {@link #plotDataset} are managed. They
 * are rendered in {@link APChartPanel2}.<br>
 * <br>
 * The PlotPanel also manages the graphical {@link #markers}.
 */
public class PlotPanel extends JPanel {
    // From data classes ------------------------------------------------------------------------------------------------
    /** Trace datasets ({@link PlotDataset2}). */
    private List<PlotDataset2> traceDataset;
    /** Data sets ({@link PlotDataset2}). */
    private List<PlotDataset2> plotDataset;

    // Data structs for charting with JFreeChart ------------------------------------------------------------------------
    /** Series of the {@link #traceDataset}. */
    private ArrayList<XYSeries> traceSeries;
    /** Series of the {@link #plotDataset}. */
    private ArrayList<XYSeries> plotSeries;

    /**
     * {@link Marker}s. Markers show the value of the trace data at the position
     * of the marker line.
     */
    private ArrayList<Marker> markers;

    /** Main {@link JFreeChart} containing a {@link XYPlot}. */
    private JFreeChart chart;

    /** {@link XYSeriesCollection} displayed in {@link #chart}. */
    private XYSeriesCollection collection;

    // Graphical visualisation of the data sets --------------------------------------------------------------------------
    /** Axes of the PlotPanel. */
    private APAxes currentAxes;

    /** Chart panel displaying {@link #chart}. */
    private APChartPanel2 chartPanel;

    // Colors --------------------------------------------------------------------------------------------------------------
    /** All available colors for all data. */
    public final Set<Color> colorSet = new HashSet<Color>();
    /** Initial colors, copied into the {@link #colorSet}. */
    private final Set<Color> initColorSet = new HashSet<Color>();

    /**
     * Currently selected {@link Marker}.<br>
     * Can be moved along the domain axis of the {@link XYPlot} by pressing down
     * the mouse button and dragging.
     */
    public Marker currentlySelectedMarker;

    /** Determines if a new marker is to be placed. */
    private boolean markerMode = false;

    private Tab parent;

    /**
     * Constructs the swing containers and sets up the {@link #chartPanel}.
     */
    private void initComponents(File file) {
        // The look and feel is refreshed before any Swing component is created so the chart and
        // panels pick it up.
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
        // colorSet is a working copy so colors can be taken from it while initColorSet keeps the
        // full palette.
        for (Color color : this.initColorSet) {
            this.colorSet.add(color);
        }

        // Construct chart with x yLabel.
        String yLabel;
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
        this.chart = ChartFactory.createXYLineChart("", Lang.get(Str.PLOT_XLABEL_OFFSET), yLabel, this.collection, PlotOrientation.VERTICAL, false, false, false);

        // Init elements & config: Data
        this.plotDataset = Collections.synchronizedList(new ArrayList<PlotDataset2>());
        this.traceDataset = Collections.synchronizedList(new ArrayList<PlotDataset2>());
        this.plotSeries = new ArrayList<XYSeries>();
        this.traceSeries = new ArrayList<XYSeries>();

        // Init elements & config: Visuals
        ISample.eUnit y1;
        // FFT analyzer tabs plot noise density in nV/√Hz; all other tabs plot dBc/Hz.
        if (this.parent instanceof FFTAnalyzerTab) {
        	y1 = ISample.eUnit.nV_p_sqrt_Hz;
        } else {
        	y1 = ISample.eUnit.dBc_p_Hz;
        }
        this.currentAxes = new APAxes("", "", ISample.eUnit.Hz, y1, eScale.DEFAULT, eScale.DEFAULT, null, null);
        // Marker values are forced on in the shared main plot configuration, which affects every
        // panel using it.
        ConfigManager.getConfig().getMainPlotConfiguration().showMarkVal = true;
        if (this.parent instanceof FFTAnalyzerTab) {
        	// An empty trace is set so the axes, scales and ranges are in place before any
        	// measurement arrives; the FFT tab uses log-log scaling, others log-linear from -200
        	// to 0.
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
    		// Fallback for non-FFT tabs: empty trace with a log frequency axis from 0.09 Hz to 3
    		// MHz.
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

        this.setLayout(new MigLayout("hidemode 3", "", ""));

        // Init elements: Children
        // Add phase plot if PhN tab.
        if (this.parent instanceof PhNTab) {
            // The phase plot is added before the chart so it sits on top with a fixed 120 pixel
            // height.
            this.add(PhaseManager.getPhasePlot(this), "pushx, growx, h 120!, wrap");
        }
        // Add JFreeChart based ChartPanel.
        this.add(getChartPanel(file), "push, grow, wrap"); // Chart panel is already a JPanel.
        // The chart panel enables the mouse wheel when created; it is disabled again here once
        // embedded.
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
        // The chart panel is created once; later calls ignore the file argument and return the
        // same instance.
        if (this.chartPanel == null) {
            this.chartPanel = new APChartPanel2(file, this, this.chart, true);
            // Init jFreeChartPanel
            this.chartPanel.refreshPlotColors();
            this.chartPanel.setMouseWheelEnabled(true);
            this.chartPanel.setAutoscrolls(true);
            this.chartPanel.addMouseMotionListener(new MouseMotionListener() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    if (PlotPanel.this.markerMode) {
                        Point2D p = e.getPoint();
                        Rectangle2D dataArea = PlotPanel.this.chartPanel.getScreenDataArea();
                        XYPlot plot = (XYPlot) PlotPanel.this.chart.getPlot();
                        // The preview marker is put first in a temporary list and never added to
                        // markers; the stored list stays unchanged until a click.
                        ArrayList<Marker> points = new ArrayList<Marker>();
                        double value = plot.getDomainAxis().java2DToValue(p.getX(), dataArea, plot.getDomainAxisEdge());
                        double newValue = snapFreq(value);
                        // Snapping is accepted only if the snapped value lands within 10 pixels of
                        // the cursor, so at coarse zoom a far-away snap point in log space does
                        // not yank the marker.
                        if (Math.abs(p.getX() - plot.getDomainAxis().valueToJava2D(newValue, dataArea, plot.getDomainAxisEdge())) < 10.0) {
                            value = newValue;
                        }
                        Marker mark = new Marker(value, 0.0, getPlotConfig().chart.y.unit, true);
                        ArrayList<Integer> numberStack = new ArrayList<>();
                        // Numbers 1..size+1 are candidates; removing those in use leaves at least
                        // one, so get(0) is the lowest free marker number and never fails.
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
                        PlotPanel.this.refreshMarkerValues(points);
                        PlotPanel.this.chartPanel.setMarkers(points, PlotPanel.this.getMarkerList().getSelectedValuesList().toArray());
                    }
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                	// An open selection window cancels marker dragging so the drag goes to the
                	// window instead.
                	if (PlotPanel.this.chartPanel.selWin != null) {
                		PlotPanel.this.currentlySelectedMarker = null;
                	}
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
                    // Clicks on overlaid windows are ignored entirely, including marker placement.
                    if (!PlotPanel.this.chartPanel.isBlockedByWindows(e)) {
                        if (e.getClickCount() == 2) {
                        	// Clear old selection unless control is held
                            if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != KeyEvent.CTRL_DOWN_MASK) {
                                PlotPanel.this.clearSelection();
                            }
                            // search the closest data point to the point from the series and select it.
                            synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
                                boolean ctrlDown = e.isControlDown();
                                // Trace datasets take priority; plot datasets are searched only
                                // when no trace is close enough.
                                if (!findAndSelectClosest(PlotPanel.this.traceDataset, p, dataArea, plot, false, ctrlDown)) {
                                    findAndSelectClosest(PlotPanel.this.plotDataset, p, dataArea, plot, true, ctrlDown);
                                }
                            }
                        }
                        double newValue = snapFreq(value);
                        if (Math.abs(p.getX() - plot.getDomainAxis().valueToJava2D(newValue, dataArea, plot.getDomainAxisEdge())) < 10.0) {
                            value = newValue;
                        }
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
                            // A newly placed marker is not drawn as dragged; resetMarker then
                            // leaves marker mode after a single placement.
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
                    int closest = -1;
                    // Only series whose value at the cursor is within 20 pixels vertically count;
                    // the nearest of those wins.
                    double closeness = 20;

                    ValueAxis domainAxis = plot.getDomainAxis();
                    ValueAxis rangeAxis = plot.getRangeAxis();
                    double mouseX = domainAxis.java2DToValue(p.getX(), dataArea, plot.getDomainAxisEdge());
                    // The horizontal search tolerance is 12 pixels converted to data units, so it
                    // scales with zoom and the log axis.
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
                            // A negative index means no point lay within the horizontal tolerance.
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
                        // Only plot datasets are selected in the data table; for traces the table
                        // selection is cleared instead.
                        if (setMarker) { PlotPanel.this.getPlotDataTable().getSelectionModel().addSelectionInterval(closest, closest); }
                        else { PlotPanel.this.clearSelection(); }
                        if (!ctrlDown) {
                            PlotPanel.this.editSeries();
                        }
                        return true;
                    } else {
                        // A miss clears the selection so a double click on empty space deselects.
                        PlotPanel.this.clearSelection(); // If anything is selected as a
                        // reaction on double click, remove the selection.
                        return false;
                    }
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    if (!PlotPanel.this.markerMode) {
                        Point2D p = e.getPoint();
                        Rectangle2D dataArea = PlotPanel.this.chartPanel.getScreenDataArea();
                        XYPlot plot = (XYPlot) PlotPanel.this.chart.getPlot();
                        double value = plot.getDomainAxis().java2DToValue(p.getX(), dataArea, plot.getDomainAxisEdge());
                        double newValue = snapFreq(value);
                        if (Math.abs(p.getX() - plot.getDomainAxis().valueToJava2D(newValue, dataArea, plot.getDomainAxisEdge())) < 10.0) {
                            value = newValue;
                        }
                        // Any press outside marker mode first drops the previous marker selection;
                        // it is regained only if a marker grab zone is hit.
                        PlotPanel.this.currentlySelectedMarker = null;
                        if (PlotPanel.this.chartPanel.selWin != null) { return; }
                        for (Marker marker : PlotPanel.this.markers) {
                            if (markerCaptured(marker, p, plot, dataArea)) {
                                // Zooming is turned off while a marker is grabbed so the drag
                                // moves the marker instead of drawing a zoom box; mouseReleased
                                // restores it.
                                PlotPanel.this.chartPanel.setDomainZoomable(false);
                                PlotPanel.this.chartPanel.setRangeZoomable(false);
                                marker.setPosition(value);
                                PlotPanel.this.currentlySelectedMarker = marker;
                                return;
                            }
                        }
                    }
                }

                protected boolean markerCaptured(Marker marker, Point2D p, XYPlot plot, Rectangle2D dataArea) {
                    double x = p.getX();
                    double y = p.getY();
                    // Calculate the position of the marker in pixel values
                    double markerPosPx_x = plot.getDomainAxis().valueToJava2D(marker.getFrequency(), dataArea, plot.getDomainAxisEdge());
                    // A marker is grabbable within 15 pixels horizontally of its line.
                    boolean onDomainAxis = (x > markerPosPx_x - 15 && x < markerPosPx_x + 15) ? true : false;
                    // Calculate the position of 3 marker markers in pixel values.
                    double top_domainPx = plot.getRangeAxis().valueToJava2D(plot.getRangeAxis().getUpperBound(), dataArea, plot.getRangeAxisEdge());
                    double bot_domainPx = plot.getRangeAxis().valueToJava2D(plot.getRangeAxis().getLowerBound(), dataArea, plot.getRangeAxisEdge());
                    double bhalf_domainPx = plot.getRangeAxis().valueToJava2D(marker.getCurrentValue(), dataArea, plot.getRangeAxisEdge());

                    // Grab zones are bands at the top edge, the bottom edge and the marker's
                    // current value; screen y grows downward, so the bands reach mostly upward
                    // from each point.
                    return (onDomainAxis && ((y < top_domainPx + 10 && y > top_domainPx - 15)
                            || (y < bot_domainPx + 10 && y > bot_domainPx - 30)
                            || (y < bhalf_domainPx + 10 && y > bhalf_domainPx - 30))) ? true : false;
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    // Always re-enabled on release, even when no marker was grabbed.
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
        // Candidates are compared in log10 space, so snapping tolerance is relative, not absolute:
        // within 0.1 decades (about a factor of 1.26) of a candidate, e.g. 9.0e5 snaps to 1e6 (log
        // 5.954 vs 6, diff 0.046).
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
            frequencies.add(Math.log10(spur.getSpurFrequency()));
        }
        // Now search the closest point and return if suggested value if it is near the
        // position
        double logPos = Math.log10(pos);
        // Starting at 0.1 both sets the snap window and makes the loop keep only the nearest
        // candidate, since each match narrows the window to its own distance.
        double minDiff = 0.1;
        double newPos = pos;
        for (double freq : frequencies) {
            if (Math.abs(logPos - freq) < minDiff) {
                minDiff = Math.abs(logPos - freq);
                // Converting back from log space means the snapped value can differ from the exact
                // spur frequency by floating-point rounding.
                newPos = Math.pow(10, freq);
            }
        }
        return newPos;
    }

    public void clearMarkers() {
        // Only the marker list is cleared; the chart is given a new empty list so it draws
        // nothing.
        this.markers.clear();
        this.getChartPanel().setMarkers(new ArrayList<Marker>(), this.getMarkerList().getSelectedValuesList().toArray());
    }

    public void addMarker(Marker marker) {
        this.markers.add(marker);
        // Values are refreshed before handing the list to the chart so new markers show current
        // trace values.
        this.refreshMarkerValues();
        this.getChartPanel().setMarkers(this.markers, this.getMarkerList().getSelectedValuesList().toArray());
    }
}
