package dorrito.apph.gui;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.reader.ImportManager;
import dorrito.apph.data.reader.PlotFormatReader;
import dorrito.apph.gui.component.APLogAxis;
import dorrito.apph.gui.component.table.APTableModel;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.cm.device.APDevice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import javax.swing.JPanel;

import org.apache.commons.lang3.ArrayUtils;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class PlotPanel extends JPanel {

    private ArrayList<Marker> markers;
    private JFreeChart timeChart;
    private APAxes currentAxes; // for marker calculations
    private ValueAxis timeXAxis, timeYAxis;
    private Range timeRange;

    private boolean markerMode = false;

    private APTableModel apmodel;

    //STATISTICS
    protected class Statistics {
        public double fC, p; //Carrier
        public double[] jitterPlot;
        public double[] offsets;
        public double offMin, offMax; //offsets start and end
        public double jitterValue; //vs. frequency
        public double integralPN; // in dBc
        public double PMdeg; // degree
        public double PMrad; // rad
        public double FM;
    }
    private final Statistics currentStatistics = new Statistics();
    private final XYSeries statJitterSeries = new XYSeries("jitterPlot");

    private Tab parent = null;

    KeyEventDispatcher ked = new KeyEventDispatcher() {
        @Override
        public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                resetMarker();
            }
            // Returning false lets the key event continue to its normal target. ESC only leaves
            // marker mode.
            return false;
        }
    };

    @Deprecated
    public void saveChartToFile_png(File file, final JFreeChart chart, Dimension dim) {
        // The .png extension is appended when missing, and the file is created first (with
        // backup). Saving is abandoned when creation fails.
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

    private void setTimeXRange(final Range r) {
        // Auto-range on a NumberAxis would otherwise force zero into the x range.
        if (timeXAxis instanceof NumberAxis) {
            ((NumberAxis) timeXAxis).setAutoRangeIncludesZero(false);
        }
        if (r == null) {
            timeXAxis.setAutoRange(true);
        } else {
            timeXAxis.setRange(r);
        }
    }

    private void setTimeScale(final ISample.eScale x, final ISample.eScale y) {
        // The axis is replaced only when its scale type changes, so existing ranges survive
        // repeated calls with the same scale.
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

    private void refreshTimeAxes() {
        // Nothing is applied until the y axis exists. The range is stored and used on a later
        // refresh.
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

    public String userLoadPlotFromFile() {
        final File file = FileManager.userOpenFile(FileManager.FileExtension.XML, FileManager.FileExtension.APPH, FileManager.FileExtension.CSV);
        if (file == null) {
            return null;
        }
        loadPlotFromFile(file);
        refreshAxes();
        return null;
    }

    public void addMarker() {
        // The dispatcher is registered globally and removed again in resetMarker.
        markerMode = true;
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(ked);
    }

    public void createMarkerGrid() {
        // One marker per decade from 1 to 1e8, numbered from 1. Any existing markers are
        // discarded.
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

    private void resetMarker() {
        markerMode = false;
        getChartPanel().setMarkers(markers, getMarkerList().getSelectedValuesList().toArray());
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(ked);
    }

    public void deleteMarker(final int index) {
        if (index >= 0 && index < markers.size()) {
            markers.remove(index);
        }
        refreshMarkerList();
    }

    private void deleteSelectedMarker() {
        final int[] indices = getMarkerList().getSelectedIndices();
        // Removal walks from the highest index down so earlier removals do not shift the indices
        // still to be removed. This relies on getSelectedIndices returning them in ascending
        // order.
        for (int i = indices.length - 1; i >= 0; --i) {
            markers.remove(indices[i]);
        }
        getMarkerList().clearSelection();
        refreshMarkerList();
    }

    public void refreshMarkerList() {
        if (markers == null) {
            return;
        }

        refreshMarkerValues();

        // Sorting reorders the list, so the indices restored below refer to positions and may
        // point at different markers than before.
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

            // Without a selected dataset the series is the empty placeholder, so every marker is
            // marked out of range.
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

            // An index stays -1 when every sample lies on one side of the marker, so the marker is
            // outside the data and gets no value.
            if (imax == -1 || imin == -1) { // No neighbours found
                marker.setInRange(false);
                continue;
            }

            //check if marker is in range of interval
            marker.setInRange(true);
            final double imax_current_x = data.getX(imin).doubleValue();
            final double imin_current_x = data.getX(imax).doubleValue();

            if (imax_current_x <= markerFreq && imin_current_x >= markerFreq) {
                //In between points - interpolate
                final double imin_v = data.getY(imin).doubleValue();
                final double imax_v = data.getY(imax).doubleValue();
                // Linear interpolation between the nearest sample at or below the marker (imin)
                // and the nearest at or above it (imax). Despite their names, imax_current_x holds
                // the lower x and imin_current_x the upper x. Example: points (100, -80) and (200,
                // -90), marker at 150, gives -85.
                final double interVal = imin_v + (imax_v - imin_v) * (markerFreq - imax_current_x) / (imin_current_x - imax_current_x);
                // When the marker sits exactly on a sample, imin equals imax and the interpolation
                // divisor would be zero, so the sample value is used directly.
                marker.setCurrentValue(imin == imax ? imin_v : interVal, currentAxes.yUnit);
            } else {
                marker.setInRange(false);
            }
        }
        getChartPanel().setMarkers(markers, getMarkerList().getSelectedValuesList().toArray());
    }

    public void refreshBasicInformation() {//TODO: PIM has no parameters
        final PlotDataset2 dataset = getSelectedDataset(); //TODO: dataset1 or 2??
        if (dataset != null && dataset.getMeasurementInfo() != null) {
            getChartPanel().setDataInformation(dataset);
        } else {
            getChartPanel().setDataInformation(null);
        }
    }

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

        final double fC = ConfigManager.getConfig().frequency;//TODO: fC simply from last dataset (freq.)
        final double fC2;
        if (dataset1 != null && dataset1.getMeasurementInfo() != null) {
            fC2 = dataset1.getMeasurementInfo().fC;
        } else {
            fC2 = fC;
        }

        final Color col = dataset1.getColor();
        final Range range = new Range(ConfigManager.getJitterRange()[0], ConfigManager.getJitterRange()[1]);
        // These values only feed the chart overlay and the text below. The areaEqual=false path
        // also computes the FM value shown.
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

    private static double[] calculateStatistics(final XYSeries dataset, final Range range, final ISample.eUnit yUnit, double fC2, final boolean areaEqual) {
        // Result layout: [0] integrated noise in dBc, [1] RMS phase in rad, [2] RMS jitter in s,
        // [3] residual FM. All entries are zero when no data falls in the range.
        final double[] values = {0, 0, 0, 0};

        if (dataset == null || dataset.isEmpty()) {
            return values;
        }
        List<Double> freqValues = new ArrayList<>();
        List<Double> yValues = new ArrayList<>();

        for (int i = 0; i < dataset.getItemCount(); ++i) {
            final XYDataItem data = dataset.getDataItem(i);
            // Only samples inside [lower, upper], bounds included, are kept. The samples are
            // assumed to be sorted by ascending frequency, because createExtendedArray takes the
            // first and last as the ends.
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
        
        // Extrapolation step as a frequency ratio: 10^0.005 is about 1.0116, so there are 200
        // points per decade.
        final double df = Math.pow(10,0.005); //extrapolation step of 0.005 decades
        final double offsets[][] = createExtendedArray(freqValues, yValues, range, df);
        final int num = offsets[0].length;
        double sum = 0.0, sumPeak = 0.0;

        //Linear interpolation:
        double f1 = offsets[0][0];
        double y1 = Math.pow(10, offsets[1][0]/10);
        
        // With areaEqual set only the plain integral is summed and sumPeak stays 0, so values[3]
        // (FM) becomes 0.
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
                // Residual FM: the integral of L(f)*f^2, weighted at the midpoint of each
                // trapezoid.
                sumPeak += 0.5 * (y0 + y1) * Math.abs(f1 - f0) * fmid * fmid;
            }
        }//(areaEqual)
        // Integrated phase noise L in dBc. If sum is zero (a single point after extension) this
        // gives -Infinity.
        double db = 10.0 * Math.log10(sum); //dBc
        // RMS phase error in rad is sqrt(2 * integral of L(f)), which treats L as single-sideband.
        // Example: sum 1e-6 gives about 1.41e-3 rad.
        double rad = Math.sqrt(2 * sum); //rad
        // RMS jitter = phase / (2*pi*fC). Example: 1.41e-3 rad at fC = 1e9 is about 225 fs.
        double jitter = rad / (2 * Math.PI * fC2); //jitter(fC) 
        double sumPeakValues = Math.sqrt(2 * sumPeak);
        values[0] = db;
        values[1] = rad;
        values[2] = jitter;
        values[3] = sumPeakValues;
        return values;
    }

    private static void calculateFullStatistics(final XYSeries dataset, final Statistics statistics, final ISample.eUnit yUnit, double fC2, final boolean areaEqual) {

        if (dataset == null || dataset.isEmpty()) {
            return;
        }
        List<Double> freqValues = new ArrayList<>();
        List<Double> yValues = new ArrayList<>();

        //Extract only values in desired frequency range
        int ioffset = statistics.offsets.length;
        // The integration range runs from the first to the last requested offset. This needs at
        // least one offset, otherwise indexing ioffset-1 fails.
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
        // The loop runs down to i = -1 so that the last pass reads offsets[0] and closes the
        // integral at the lowest frequency. The sum therefore grows from the upper end of the
        // range downwards.
        for (int i = num - 2; i >= -1; --i) {
            double f0 = f1;
            double y0 = y1;
            f1 = offsets[0][i + 1];
            y1 = Math.pow(10, offsets[1][i + 1]/10);
            double fmid = 0.5 * (f0 + f1);
            // Trapezoid area in linear units (power ratio per Hz times Hz). Math.abs keeps the
            // area positive even though f1 < f0 while walking downwards.
            double area = 0.5 * (y0 + y1) * Math.abs(f1 - f0);
            sum += area;
            sumPeak += area * fmid*fmid;
            
            //Calculate value when passed defined offset
            while(i2 < ioffset && statistics.offsets[ioffset-1-i2] >= f1) {            
                double rad0 = Math.sqrt(2 * sum);
                statistics.jitterPlot[ioffset-1-i2] = rad0 / (2 * Math.PI * fC2);
                i2++;
            }            
        }//for
        
        statistics.integralPN = 10.0 * Math.log10(sum); //dBc
        statistics.PMrad = Math.sqrt(2 * sum); //rad
        statistics.PMdeg = (statistics.PMrad / (2 * Math.PI)) * 360; //deg
        statistics.jitterValue = statistics.PMrad / (2 * Math.PI * fC2); //jitter(fC) 
        statistics.FM = Math.sqrt(2 * sumPeak);
    }

    private static double[][] createExtendedArray(final List<Double> freqValues, final List<Double> yValues, final Range range, double df) {

        // The inputs must be non-empty. Both callers return early when no sample lies in range.
        final double f0 = freqValues.get(0);
        final double f1 = freqValues.get(freqValues.size() - 1);
        final double lo = yValues.get(0);
        final double hi = yValues.get(yValues.size() - 1);

        final List<double[]> dArray = new ArrayList<>();
        
        //Add LOWER part of (extrapolated) range
        if (f0 > range.getLowerBound()) {
            // The lowest measured level lo is held flat from the range start up to the first
            // sample. The loop multiplies, so a lower bound of 0 or below would never advance.
            for (double f = range.getLowerBound(); f < f0; f = f * df) {
                dArray.add(new double[]{f, lo});
            }
        }
        
        //Add MEASUREMENT points
        for(int i = 0; i < freqValues.size(); ++i) {
            final double f = freqValues.get(i);   
            // Points outside the range are skipped again, so this method also works on unfiltered
            // lists.
            if (f < range.getLowerBound() || f > range.getUpperBound()) {continue;}
            dArray.add(new double[]{f, yValues.get(i)});
        }     

        //Add UPPER part of (extrapolated) range
        if (f1 < range.getUpperBound()) {
            // The highest measured level hi is held flat from one step above the last sample up to
            // the range end.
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

    private static void convertFrom_nVpSqrt_to_dBcpHz(final List<Double> yValues) {
        for (int i = 0, size = yValues.size(); i < size; ++i) {
            final double vn_nVSqrt = yValues.get(i);
            // nV/sqrt(Hz) is scaled to V and squared, giving V^2/Hz.
            final double vn_VsqHz = (vn_nVSqrt / (1000 * 1000 * 1000)) * (vn_nVSqrt / (1000 * 1000 * 1000));//V^2/Hz
            // Converted to power into 50 ohm, in dBW/Hz. Adding 30 gives dBm/Hz. Example: 1
            // nV/sqrt(Hz) gives 10*log10(1e-18/50)+30, about -167 dBm/Hz.
            final double Pn_dBcpHz = 10 * Math.log10(vn_VsqHz / 50.0 /*50Ohm*/);
            final double Pn_dBmpHz = 30 + Pn_dBcpHz;

            yValues.set(i, Pn_dBmpHz);//dBm/Hz
        }
    }

    protected void refreshStatisticsTab() {
        refreshStatisticsTab(true);
    }
    
    public void refreshStatisticsTab_wait() {
        refreshStatisticsQueue.clear();
        waiting = true;
        refreshStatisticsQueue.add(new StatisticsContainer());

        // Blocks the caller, polling once a second, until whatever consumes refreshStatisticsQueue
        // clears waiting. It never returns if that never happens.
        while(waiting) {
            ThreadManager.sleepMs(1000);
        }
    }
    
    public void refreshStatisticsTab(boolean checkVisible) {
        
        // Unless forced, the refresh is skipped while the statistics panel is not the selected
        // tab.
        if(checkVisible && parent.getPlotTabbedPane().getSelectedComponent() != getStatisticsPanel()) {
            return;}
        // The queue is cleared first so at most one refresh request is pending. Repeated calls
        // coalesce into one.
        refreshStatisticsQueue.clear();
        refreshStatisticsQueue.add(new StatisticsContainer());
    }
    
    protected class StatisticsContainer {
    }
    private final LinkedBlockingQueue<StatisticsContainer> refreshStatisticsQueue = new LinkedBlockingQueue<>();

    protected boolean waiting = false;
    
    //////////// CUMULATIVE PHASE NOISE
    private double calculateCumulativeJitter(final PlotDataset2 dataset, double fromFreq, double toFreq, int number) {
        final XYSeries data = dataset.getFullData();
        
        // The carrier falls back to the configured frequency, but no lower than 1 MHz, and is
        // replaced by the selected dataset's fC when one exists.
        double fC2 = Math.max(1e6, ConfigManager.getConfig().frequency);
        double y1 = ConfigManager.beatPower;
        if(getSelectedDataset()!=null && getSelectedDataset().getMeasurementInfo() != null) {
            fC2 = getSelectedDataset().getMeasurementInfo().fC;        
            y1 = getSelectedDataset().getMeasurementInfo().p;
        }

        // Ratio between successive offsets, so that number points span fromFreq to toFreq
        // geometrically. Example: 10 to 1e6 with number 6 gives a factor of 10. number must be at
        // least 2 and fromFreq positive.
        final double mFactor = Math.pow(toFreq / fromFreq, 1.0/(number-1));
        List<Double> cmvDouble = new ArrayList<>();
        for ( double f = fromFreq; f <= toFreq; f = f * mFactor) {
            cmvDouble.add(f);
        }
        
        // Floating-point rounding of repeated multiplication can land just above toFreq and drop
        // the end point, so it is appended when it was not hit exactly.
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
            // The guard matters because jitterPlot is not rebuilt when calculateFullStatistics
            // returns early for missing data, and it may then still hold a different length.
            if(i < currentStatistics.jitterPlot.length) {
                // The values are scaled by 1e15, so the plot series is in femtoseconds.
                statJitterSeries.add(currentStatistics.offsets[i], currentStatistics.jitterPlot[i]*1e15, false);
            }
        }
        statJitterSeries.fireSeriesChanged();
        
        return currentStatistics.jitterValue;
    }

}
