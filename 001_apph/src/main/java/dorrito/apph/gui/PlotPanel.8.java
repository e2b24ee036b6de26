package dorrito.apph.gui;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ColorManager;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.data.marker.MarkerListener;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.component.APXYLineAndShapeRenderer;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYPolygonAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class PlotPanel extends JPanel {
	
	private Tab parent = null;
	private List<PlotDataset2> traceDataset;
	private List<PlotDataset2> plotDataset;
	private ArrayList<XYSeries> traceSeries;
	private ArrayList<XYSeries> plotSeries;
	private JFreeChart chart;
	private JFreeChart timeChart;
	private XYSeriesCollection collection;
	private XYSeries timeASeries;
	private XYSeries timeBSeries;
	private APAxes currentAxes;
	private MarkerChartPanel timeChartPanel;
	private ValueAxis timeXAxis;
	private ValueAxis timeYAxis;
	
	private class TraceContainer{
		public double [][] traceData;
		public double[][] relativeNoisefloor;
		public boolean showRelativeNoisefloor;
		public boolean showSmoothedOverlay;
		public int lineWidth;
		public Color color;
		public PlotInfo info;
		public List<Spur2> spurList;
		
		public TraceContainer(double [][] traceData, double relativeNoisefloor[][], boolean showRelativeNoisefloor, boolean showSmoothedOverlay, PlotInfo info, int lineWidth, Color color, List<Spur2> spurList){
			this.traceData = traceData;
			this.relativeNoisefloor = relativeNoisefloor;
			this.showRelativeNoisefloor = showRelativeNoisefloor;
			this.showSmoothedOverlay = showSmoothedOverlay;
			this.lineWidth = lineWidth;
			this.color = color;
			this.info = info;
			this.spurList = spurList;
		}
	}
	
	private final LinkedBlockingQueue<TraceContainer> traceQueue = new LinkedBlockingQueue<PlotPanel.TraceContainer>();
	
	private double [] shadowData;
	private double[] specLineData;
	private boolean refreshShadow = true;
	
	public void refreshPlot(){
		// Notifications stay off while the collection is rebuilt so the chart redraws once at the
		// end instead of once per removed or added series; both are switched back on in reverse
		// order at the end.
		chart.setNotify(false);
		collection.setNotify(false);
		
		plotSeries.clear();
		// Every PlotDataset2 adds three series in a fixed order (smoothed, data, spur), so the
		// series index in the collection is 3 * dataset position plus 0, 1 or 2; refreshRenderer
		// relies on this order to assign strokes, paints and visibility.
		traceSeries.clear();
		
		collection.removeAllSeries();

		// Both dataset lists are read under the shared PlotDataset2 lock so their contents cannot
		// change between the trace pass and the plot pass.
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
			
			// Trace datasets come first, so plot datasets start at series index 3 *
			// traceDataset.size().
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

		

		// setShadowTraceData clears this flag around its own refreshRenderer call, which keeps
		// that refresh from scheduling another shadow update and looping.
		if(refreshShadow){
			PlotDataset2 selectedDataset = this.getSelectedDataset();
			boolean showRelative = selectedDataset == null ? false : selectedDataset.isShowRelativeNoiseFloor();
			
			/* Set shadow data according to selected trace */
			setShadowTraceData(
					showRelative ? selectedDataset.getPlotRelativeNoisefloor() : null,
					showRelative ? selectedDataset.getRelativeNoisefloorUnit() : ISample.eUnit.dBc_p_Hz);
		}
		
		
		synchronized (this.plotDataset) {
			this.getChartPanel().setLegend(this.plotDataset, !this.getChartPanel().isShowTraceName());
		}
		
		collection.setNotify(true);
		chart.setNotify(true);
	}
	
	/**
	 * Rebuilds the series first and then creates a fresh renderer whose per-series settings follow
	 * the same smoothed, data, spur order that refreshPlot used.
	 */
	public void refreshRenderer(){
		
		this.refreshMarkerList();
		this.refreshShows();
		
		this.refreshPlot();
		
		APXYLineAndShapeRenderer renderer = new APXYLineAndShapeRenderer();
		
		if(this.specLineData != null){
			renderer.addAnnotation(new XYPolygonAnnotation(this.specLineData, null, null, new Color(1f, 0.5f, 0.5f, 0.2f)));
		}

		if(this.shadowData != null){
			renderer.addAnnotation(new XYPolygonAnnotation(this.shadowData, null, null, new Color(0.1f,0.1f,0.1f,0.4f)));
		}
		if(this.varianceData != null){
			renderer.addAnnotation(new XYPolygonAnnotation(this.varianceData, null, null, new Color(0.1f,0.1f,0.1f,0.4f)));
		}
		
		int seriesCounter = 0;
		
	
		synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
			renderer.setBaseShapesVisible(false);
			renderer.setBaseShapesFilled(false);

			// The stroke index is line width minus one, plus two when the dataset is selected,
			// clamped to the strokes array. For example, width 2 selected gives 1 + 2 = 3.
			for(int i = 0; i < this.traceDataset.size(); i++){
				PlotDataset2 p = this.traceDataset.get(i);
				int tempWidth = p.getLineWidth()-1;
				if(p.isSelected())tempWidth+=2;

				tempWidth = Math.max(0, Math.min(strokes.length-1, tempWidth));
				
				BasicStroke stroke = strokes[tempWidth];
				
				renderer.setSeriesStroke(seriesCounter, stroke);
				renderer.setSeriesPaint(seriesCounter, p.getSmoothedColor());
				renderer.setSeriesVisible(seriesCounter, p.isVisible() && p.getPlotSetup().showSmoothed);
				
				// The counter moves forward once per series, so each dataset takes three
				// consecutive renderer indices, matching the collection order.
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
		

		try{
			if(parent.getPlotTabbedPane().getSelectedComponent() == this.getDataPanel())this.refreshDataTable();
			if(parent.getPlotTabbedPane().getSelectedComponent() == this.getStatisticsPanel())this.refreshStatisticsTab();

		}catch(NullPointerException ne){
			Log.exception(ne);
		}
		
		// The warning counts the full data of every visible dataset, not the downsampled chart
		// points, and appears above 100000 points.
		if(this.getNumberOfVisiblePoints() > 100000){
			this.getTraceListWarningLabel().setVisible(true);
		}else{
			this.getTraceListWarningLabel().setVisible(false);
		}
		this.getChartPanel().repaint();
		
	}
	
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
	 * Spurs at or below the selected dataset's spurMargin in the configured spur unit are left
	 * out. The list is empty when no dataset is selected or spurs are hidden, and it is cut to
	 * maxAmount after sorting.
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
		
		// Spurs whose peak is less than 3 dB above their replacement sort after those more than 3
		// dB above. After that, larger peak values come first, and equal peaks are ordered by
		// descending frequency.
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
		
		while (result.size() > maxAmount) {
			result.remove(result.size() - 1);
		}
		
		return result;
	}
	
	private void refreshSpurList(){
		PlotDataset2 selectedDataset = this.getSelectedDataset();
		ArrayList<Spur2> spurListToShow = getCurrentDisplayedSpurList();
		this.getChartPanel().setSpurArray(selectedDataset == null ? false : selectedDataset.isShowSpur(), spurListToShow);
		this.getChartPanel().setShowSpurList(this.getPlotConfig().wSpur.vis);
	}
	
	/**
	 * The index is ignored; the first trace dataset is always the one imported.
	 */
	public void importDataFromTrace(int traceIndex){
		importDataFromTrace();
	}
	
	/**
	 * importData changes Swing table and selection state, so it runs on the event dispatch thread
	 * and the caller waits until it finishes.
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
	 * Moves the first trace into position 0 of the plot list with a new unused color. The list is
	 * capped at 100 plots, and an empty name becomes "trace N", where N is the new plot count.
	 */
	private void importData(){
		try{
			synchronized (PlotDataset2.PLOTDATASET_SYNCER) {
				if(this.traceDataset.isEmpty() || this.traceDataset.get(0).getFullData().isEmpty())return;
				if(plotDataset.size() >= 100){
					APDialogFactory.showShortInformation(2000, Lang.get(Lang.Str.DIALOG_TOOMANYTRACE));
					return;
				}
				if(traceDataset.get(0).getName().isEmpty())traceDataset.get(0).setName("trace "+(plotDataset.size()+1));

				traceDataset.get(0).setColor(getNewImportColor());
				traceDataset.get(0).setShowRelativeNoisefloor(false);
				traceDataset.get(0).setShowSmoothedOverlay(false);
				traceDataset.get(0).setSelected(true);
				plotDataset.add(0, traceDataset.get(0));
				traceDataset.clear();
			}
		}finally{
			// This runs on every exit, including the early returns, so the renderer, table row and
			// selection are refreshed even when nothing was imported.
			this.refreshRenderer();
			this.getModel().fireTableRowsInserted(0, 0);
			this.getPlotDataTable().getSelectionModel().setSelectionInterval(0, 0);
			this.updatePlotSelection();
		}

	}
	
	private Color getNewImportColor(){
		return ColorManager.getUnusedColor(this);
	}

	public void setTraceData(double[][] traceData, double [][] relativeNoisefloor, boolean showRelativeNoisefloor, PlotInfo info, List<Spur2> spurList) {
		if(spurList != null && spurList.size() > 0){
			
		}
		
		// The queue holds only the latest trace; older pending traces are dropped.
		this.traceQueue.clear();
		this.traceQueue.add(new TraceContainer(traceData, relativeNoisefloor, showRelativeNoisefloor, ConfigManager.traceDefaultShowSmoothedOverlay, info, ConfigManager.traceDefaultLineWidth, ConfigManager.traceDefaultColor, spurList));
	}
	

	// Builds a closed polygon (x/y pairs) from the trace, anchored at y = -500 on both ends
	protected double[] convertShadowTrace(double[][] data){
		if(data == null || data.length == 0 || data[0].length == 0)return null;
		// Two extra points bring the outline down to y = -500 at the first and last x, which
		// closes the area under the trace.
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
	
	public void setShadowTraceData(final double[] shadowPlotData, final ISample.eUnit shadowUnit){
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				if(shadowPlotData == null){
					shadowData = null;
				}else{
					// The array is copied before unit conversion so the caller's array is not
					// changed.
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
	
	public void setSpecLine(final List<double[]> specLineList, final ISample.eUnit specUnit) {
		
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				// A null list fails here; an empty list clears the spec line.
				if(specLineList.isEmpty()){
					specLineData = null;
				}else{
					// This mirrors convertShadowTrace but anchors the ends at y = 500, so the
					// filled area lies above the spec line.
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

	private double[] varianceData;
	private boolean refreshVariance = true;
	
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
		XYDataItem []result = null;
		// A null array or a missing row gives one dummy point (0, 0) so the series is never empty.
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
				// For lengths of 20000 or more, samples are taken at floor(i * length / 20000).
				// With length 50000 the step is 2.5, giving indices 0, 2, 5, 7 and so on.
				double jump = length/(double)20000;
				for(int i = 0; i < 20000; i++){
					int a = (int) (jump*i);
					result[i] = new XYDataItem(data[0][a], data[select][a]);
				}
			}
		}
		return result;
	}
	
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
	
	public void setTimeTrace(final double[][] source, final APAxes axes, final double yMin, final double yMax, final int traceMode, final boolean filterSinus) {
		final int trSel = traceMode;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// A traceMode of 1 selects series A, 2 selects B, and 3 selects both; other values
				// update neither series.
				boolean tr1 = trSel == 1 || trSel == 3;
				boolean tr2 = trSel == 2 || trSel == 3;
				double[][] data;
				if(filterSinus){
					data = cuttoffToFirstZeroCrossing(source, tr1, tr2);
				}else{
					data = source;
				}
				// When the zero-crossing cut yields null, the selected series are hidden rather
				// than cleared, and axes and ranges stay unchanged.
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
						// Points are added without notification and one change event is fired
						// afterwards, which avoids a redraw for every point.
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
				// The given y limits are used only when yMin < yMax; otherwise the axes' own range
				// is used.
				setTimeYRange((yMin<yMax) ? new Range(yMin, yMax) : axes.yRange);
				
				refreshTimeLegend();
			}
		});
	}

}
