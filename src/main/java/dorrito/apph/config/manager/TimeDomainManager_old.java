package dorrito.apph.config.manager;

import dorrito.apph.data.PlotInfo;
import dorrito.apph.gui.tabs.TransientAnalyzerTab;

/**
 * Static holder of time-domain settings plus a forwarder to one TransientAnalyzerTab; every
 * forwarding method is a silent no-op until setTimeDomainTab has been called.
 */
public class TimeDomainManager_old {
	/**
	 * Samples per second, 125e6; one sample lasts 8 ns.
	 */
	public static final double SAMPLING_RATE = 125e6;
	private static TransientAnalyzerTab timeTab;

	public static double narrowBandSpan = 1;
	/**
	 * Written as (int) 1e3 because 1e3 is a double literal; the cast gives 1000.
	 */
	public static int useNarrowN = (int) 1e3;
	public static int narrowBandDiv = 2;
	public static double narrowBandTriggerOffset = 0;
	public static double useNarrowSpan = 1e3;
	
	public static double wideBandSpan = 1;
	public static int useWideN = (int) 1e3;
	public static int wideBandDiv = 2;
	public static double wideBandTriggerOffset = 0;
	public static double narrowBandFrequencySpan = 50e6;
	public static double useWideSpan = 1e3;
	
	
	public static TransientAnalyzerTab.TriggerRepeat triggerRepeating = TransientAnalyzerTab.TriggerRepeat.SINGLE;
	
	public static double baseFrequency;
	public static double narrowBandFrequencyCenter;
	
	public static TransientAnalyzerTab.TriggerType triggerType = TransientAnalyzerTab.TriggerType.POSITIVE;
	public static TransientAnalyzerTab.TriggerSource triggerSource = TransientAnalyzerTab.TriggerSource.NO_TRIGGER;
	
	public static TransientAnalyzerTab.WideBandRange wideBandRange;
	
	public static int useWideDiv;
	public static int useNarrowDiv;
	

	public static double triggerLevel1;
	public static double triggerLevel2;
	public static double hysteresis = 1e3;
	
	public static boolean showHistogramms = true;
	public static boolean autoRangeWideYAxis = false;
	public static int wideBandMuxDiv = 64;
	public static boolean useUpperLONarrowBand = true;
	public static boolean deviceIs2BOrNewer = false;

	/**
	 * Drops the data without error when no tab is registered, so acquisition code can call this
	 * before the GUI exists.
	 */
	public static void setWideBandTrace(double[][] data, PlotInfo pi) {
		if (timeTab != null)
			timeTab.setWideBandTrace(data, pi);
	}
	public static void setNarrowBandTrace(double[][] data, PlotInfo pi) {
		if (timeTab != null)
			timeTab.setNarrowBandTrace(data, pi);
	}
	/**Sets the time-domain GUI tab for displaying new data as soon as they arrive.
	 * @param tab
	 */
	public static void setTimeDomainTab(TransientAnalyzerTab tab) {
		// Passing null detaches the GUI; later trace calls are then ignored.
		timeTab = tab;
	}
	
	/**Adds traces to a given plot.
	 * 
	 * @param dataAdd Data to add. data[channel][sampleNumber]
	 * @param firstDataPointToShow Number of first data point that is included in dataAdd
	 */
	public static void addWideBandTracePoints(double[][] dataAdd, double firstDataPointToShow) {
		if (timeTab != null)
			timeTab.addWideBandTracePoints(dataAdd, firstDataPointToShow);
	}
	/**Adds traces to a given plot.
	 * 
	 * @param dataAdd Data to add. data[channel][sampleNumber]
	 * @param firstDataPointToShow NUmber of first data point that is included in dataAdd
	 */
	public static void addNarrowBandTracePoints(double[][] dataAdd, double firstDataPointToShow) {
		if (timeTab != null)
			timeTab.addNarrowBandTracePoints(dataAdd, firstDataPointToShow);
	}
	
	/**Notifies the GUI that the settings have changed such that
	 * it can adjust the GUI.
	 */
	public static void triggerGuiUpdate() {
		if (timeTab != null)
			timeTab.triggerGuiUpdate();
	}
	
	/**Debug purpose only: Displays some raw data in the time domain GUI tab.
	 * 
	 * @param trace Trace number to use as data source
	 * @param data Data to add. data[channel][sampleNumber]
	 */
	public static void debugTimeData(int trace, double[][] data) {
		if (timeTab != null)
			timeTab.debugTimeData(trace, data);
	}
}
