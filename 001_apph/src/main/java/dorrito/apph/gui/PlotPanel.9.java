package dorrito.apph.gui;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.StabilityManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.marker.Marker2;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.security.DebugManager;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;
import dorrito.cm.manager.ConnectionManager;
import dorrito.cm.utility.eStat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class PlotPanel extends JPanel{
	private Tab parent = null;	//Tab that owns this plotpanel
	private List<PlotDataset2> traceDataset; //holds info of traces from devices
	private List<PlotDataset2> plotDataset; //holds info of traces plotted 
	private JFreeChart chart; 
	private JFreeChart freqChart;
	private XYSeriesCollection freqData;
	private XYSeries freqSeries;
	private XYSeries powerSeries;
	private APAxes currentAxes;
	
	private JButton exportADEVButton;
	
	
	private MarkerChartPanel timeChartPanel;
	//Set for the color of dataset plotted
	public final Set<Color> colorSet = new HashSet<Color>();
	private final Set<Color> initColorSet = new HashSet<Color>();
	private boolean markerMode = false;
	
	private XYSeries tuneSeries1;
	private XYSeries tuneSeries2;
	private XYSeriesCollection tuneData;
	private JFreeChart tuneChart;
	
	private XYSeriesCollection powerData;
	private JFreeChart powerChart;
	
	private double[] shadowData;
	private double[] specLineData;
	
	private static boolean refreshingAxis = false;
	
	//calculate cutoff to align plot to the left
	private double[][] cuttoffToFirstZeroCrossing(double[][] data, boolean cutoffAutoCor, boolean cutoffXCor)
	{
		// Null or empty input is returned unchanged; the x values are otherwise shifted in place,
		// so the caller's array is modified.
		if((null == data) || (0 == data.length) || (null == data[0]))
		{
			//illegal data
			return data;
		}
		
		double cuttoff = 0; 
		double cuttoff2 = 0; 
		
		// Autocorrelation wins when both flags are set; the cross-correlation branch runs only
		// when cutoffAutoCor is false.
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
	
	public void setFreqTrace(final double[][] freqSample, final double[][] powerSample, final double[][] tune, final double minPower, final double startFreq)
	{
		
		
		// Chart series are only changed on the Swing event thread; the arrays are read when the
		// task runs, not when this method is called.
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
						// Points are added without notification and a single change event is fired
						// afterwards, so the chart redraws once instead of once per point.
						freqSeries.add(d, false);
					}
					freqSeries.fireSeriesChanged();
					freqChart.getXYPlot().getRenderer().setSeriesVisible(0, true);
					freqChart.getXYPlot().getRenderer().setSeriesVisible(1, true);
					freqChart.getXYPlot().getRenderer().setSeriesVisible(2, true);
					
					
					XYPlot p = freqChart.getXYPlot();
					
					// The axis is padded by 0.002% on each side. Example: 10 MHz to 10 MHz gives
					// 9,999,800 to 10,000,200. Non-positive or inverted bounds fall back to auto
					// range.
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
					// The power axis is fixed to a 2 unit window centred on
					// ConfigManager.beatPower, whatever the samples contain.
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
					
					// The tune axis range comes from board A of the current device, so a device
					// must be connected when tune data is passed.
					double tuneMin = ConnectionHandler.getCurrentDevice().getReference(ConnectionManager.Board.A).getReferenceTuneMin();
					double tuneMax = ConnectionHandler.getCurrentDevice().getReference(ConnectionManager.Board.A).getReferenceTuneMax();
					tuneChart.getXYPlot().getRangeAxis().setRange(tuneMin, tuneMax);
				}
				
				
			}
		});
		
	}
	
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
	
	public void setAxisUnit(ISample.eUnit xUnit, ISample.eUnit yUnit)
	{
		getChartPanel().setXUnit(xUnit);
		getChartPanel().setYUnit(yUnit);
		
		// Data is converted only when the y unit actually changes; repeating the same unit leaves
		// the stored values untouched, so converting twice never happens.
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
			// Shadow and spec-line arrays use the old unit as their source, so this must run
			// before currentAxes.yUnit is overwritten below.
			Helper.convertYUnitAnnotationData(shadowData, currentAxes.yUnit, yUnit);
			Helper.convertYUnitAnnotationData(specLineData, currentAxes.yUnit, yUnit);
		}
		// Updated only after all conversions, because the conversions above read the previous unit
		// from currentAxes.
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
		// Static guard against re-entry: setAxisUnit calls refreshAxes again, which would recurse
		// without this flag. Being static, a refresh in one panel also skips refreshAxes in every
		// other panel until it finishes.
		if(!refreshingAxis)
		{
			refreshingAxis = true;
			// Unit goes first so that the data conversion in setAxisUnit runs before the label is
			// written back to the configuration.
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
	
	public void refreshShows()
	{
		Config.MainPlotConfig conf = getPlotConfig();
		// Pushes the stored per-measurement visibility flags into the chart panel, then redraws
		// the derived lists so they match those flags.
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
	
	public void setHorizontalMarkers(double yValue)
	{

		List<Marker2> markerList = new ArrayList<Marker2>();
		
		markerList.add(new Marker2(yValue, getPlotConfig().chart.y.unit, false, Color.black, new BasicStroke(1), Marker2.MarkerOrientation.HORIZONTAL));
		
		getChartPanel().setHMarkers(markerList);
		
		getChartPanel().repaint();
	}
	
	public void clearPlots()
	{
		// Clearing happens under the shared dataset lock so readers never see a half-cleared list.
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
	
	public PlotDataset2 getSelectedDataset(boolean ignoreFirstTrace)
	{
		int row = getPlotDataTable().getSelectedRow();
		PlotDataset2 d = null;
		if(row >= 0)
		{
			// A selected row past the end of the list, or a hidden or empty dataset, returns null.
			// The first device trace is used only when no row is selected.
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
					// The empty statement means a visible, non-empty trace is kept; otherwise d
					// becomes null.
					if(d.isVisible() && !d.getFullData().isEmpty());
						else
							d = null;
				}
			}
		}
		return d;
	}
	
	public List<PlotDataset2> getSelectedDatasets(){
		int[] rows = getPlotDataTable().getSelectedRows();
		List<PlotDataset2> d = new ArrayList<PlotDataset2>();
		
		// With no selection this falls back to the first device trace, matching
		// getSelectedDataset.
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
	
	public void selectFirstTrace() {
		// The short sleep comes before the selection so the table has time to settle;
		// removeFirstTrace relies on the same order before deleting.
		ThreadManager.sleepMs(100);
		getPlotDataTable().getSelectionModel().setSelectionInterval(0,0);
	}
	
	public void removeFirstTrace() {
		ThreadManager.sleepMs(100);
		getPlotDataTable().getSelectionModel().setSelectionInterval(0,0);
		deleteSelected();
	}
	
	public boolean allowSetVisible() {
		// Debug builds may lift the 100000 visible-point limit.
		return (APVersionControl.debugVersion && DebugManager.isAllowInfinitePlots) || (getNumberOfVisiblePoints() < 100000);
	}
	
	public void refreshPlotDataTable() {
		getPlotDataTable().repaint();
	}
	
	public void refreshADEVPlot() {
		PlotDataset2 pds = getSelectedDataset(false);
		if(pds!=null){
			XYSeries series = pds.getFullData();
			double minX = series.getMinX();
			double maxX = series.getMaxX();
			// A zero bound would make 1/x infinite, so the ADEV calculation is skipped.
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
				// Without measurement info the carrier frequency defaults to 10 MHz.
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
    				// The y values are taken as dB and turned into linear power before
    				// integration.
    				double nu = Math.pow(10, yVal/10);
    				// This is a rectangle-rule integral over each step to the next x, weighted by
    				// 4 sin^4(pi f tau) / (pi fC tau)^2; the last point has no width and is left
    				// out.
    				adevMeas += (4 * ((Math.pow(Math.sin(Math.PI * xVal * tau), 4)) / (Math.pow((Math.PI * cf * tau), 2))) * nu * 
    						(series.getDataItem(i+1).getXValue() - xVal));
    			}
    			adevMeas = Math.sqrt(adevMeas);
    			
    			allanPlot.add(new double[]{tau, adevMeas});
    		}
    		if(allanPlot != null)
    		{
    			
    			int allanPlotSize = allanPlot.size();
    			// The result is published through a static field, where the export button reads it
    			// later.
    			StabilityManager.adevPn = new double[2][allanPlotSize];
    			
    			for(int i = 0; i < allanPlotSize; i++)
    			{
					StabilityManager.adevPn[0][i] = allanPlot.get(i)[0];
					StabilityManager.adevPn[1][i] = allanPlot.get(i)[1];
    			}
    		}
			
		}else{
			// With no usable dataset the Allan data is cleared instead of keeping old results.
			setAllanData(null);
		}
	}
	
	private JButton getExportADEVButton(){
		if(exportADEVButton == null){
			exportADEVButton = new JButton(Lang.get(Lang.Str.PLOT_STATISTICS_EXPORT_ADEV));
			exportADEVButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					// The export button does nothing until refreshADEVPlot has filled adevPn.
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
	

	public enum AspectRatio {
		
		/**
		 * A ratio of -1 marks "keep original" or no selection rather than a real aspect ratio.
		 */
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
	
	protected class Statistics {
		/* 
		 * fC = carrier frequency
		 * p = DUT power
		 * PMdeg = PM peak phase deviation in degrees
		 * PMrad = PM peak phase deviation in rad
		 * FM = FM in Hz
		 * offMin = offset minimum
		 * offMax = offset maximum
		*/
	
		public double fC;
		public double p;
		public double[] jitterPlot;
		public double[] offsets;
		public double offMin;
		public double offMax;
		public double jitterValue;
		public double integralPN;
		public double PMdeg;
		public double PMrad;
		public double FM;
		
	}
	
	protected class StatisticsContainer {
	}
	
	
	private class TraceContainer {
		public double[][] traceData;
		public double[][] relativeNoisefloor;
		public boolean showRelativeNoisefloor;
		public boolean showSmoothedOverlay;
		public int lineWidth;
		public Color color;
		public PlotInfo info;
		public List<Spur2> spurList;
		
		public TraceContainer(double[][] traceData, double[][] relativeNoisefloor, boolean showRelativeNoisefloor, boolean showSmoothedOverlay, 
								PlotInfo info, int lineWidth, Color color, List<Spur2> spurList){

			this.traceData = traceData;
			this.relativeNoisefloor = relativeNoisefloor;
			this.showRelativeNoisefloor = showRelativeNoisefloor;
			this.showSmoothedOverlay = showSmoothedOverlay;
			this.lineWidth = lineWidth;
			this.color= color;
			this.info=info;
			this.spurList = spurList;
		}
	}
	
}
