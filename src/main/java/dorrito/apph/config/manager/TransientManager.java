/*
 * Holds the transient analyzer's settings as static fields shared across the program and passes
 * trace data on to one registered tab, which is null until setTransientTab is called. Most
 * forwarding methods check for that tab and drop their data while none is registered.
 * setCurrentDatasetFromMeasurement refreshes the device info, then captures every setting and the
 * first series of each of the tab's five datasets into a TransientDataset.
 * setCurrentDatasetFromFile works the other way: it pushes a loaded dataset's stored series back
 * into the tab. getTransientDatasetList wraps the current dataset for saving.
 */
package dorrito.apph.config.manager;

import dorrito.apph.config.Config;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.TransientDataset;
import dorrito.apph.gui.tabs.TransientAnalyzerTab;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jfree.data.xy.XYSeries;

public class TransientManager {

	// TIME MODE
	public static double nbTimeSpan = 1.0;
	public static int nbN = 1000;
	public static int nbTimeDiv = 2;

	/**
	 * Null until setTransientTab runs, and every method that checks it silently does nothing while
	 * it is null.
	 */
	private static TransientAnalyzerTab transientTab;

	/**
	 * The XYSeries overloads hand finished series straight to the tab and are used when restoring
	 * a dataset. The double[][] overloads further down pass raw arrays and a PlotInfo, from which
	 * the tab builds its traces.
	 */
	public static void setWBFreqTrace(XYSeries ds) {
		if (transientTab != null)
			transientTab.setWBFreqDataset(ds);
	}

	public static void setNBFreqTrace(XYSeries ds) {
		if (transientTab != null)
			transientTab.setNBFreqDataset(ds);
	}

	public static void setNBPowerTrace(XYSeries ds) {
		if (transientTab != null)
			transientTab.setNBPowerDataset(ds);
	}

	public static void setNBPhaseTrace(XYSeries ds) {
		if (transientTab != null)
			transientTab.setNBPhaseDataset(ds);
	}

	public static void setConstellTrace(XYSeries ds) {
		if (transientTab != null)
			transientTab.setConstellDataset(ds);
	}

	public static void setWBFreqTrace(final double[][] data, PlotInfo info) {
		if (transientTab != null)
			transientTab.setWBFreqTrace(data, info);
	}

	public static void setNBFreqTrace(final double[][] data, PlotInfo info) {
		if (transientTab != null)
			transientTab.setNBFreqTrace(data, info);
	}

	public static void setNBPowerTrace(final double[][] npData, PlotInfo info) {
		if (transientTab != null)
			transientTab.setNBPowerTrace(npData, info);
	}

	public static void setNBPhaseTrace(final double[][] data, PlotInfo info) {
		if (transientTab != null)
			transientTab.setNBPhaseTrace(data);
	}

	/**
	 * Routes to the tab's narrowband frequency trace, exactly as setNBFreqTrace(data, info) does.
	 */
	@Deprecated
	public static void setNarrowBandTrace(final double[][] data, PlotInfo info) {
		if (transientTab != null)
			transientTab.setNBFreqTrace(data, info);
	}

	// WIDEBAND
	public static double wbTimeSpan = 1.0;
	public static int wbN = 1000;
	public static int wbTimeDiv = 2;
	public static double triggerOffset = 0.0;
	public static double nbFreqSpan = 45E6;
	public static double wbSpan = 1000.0;
	public static TransientAnalyzerTab.TriggerRepeat triggerRepeating = TransientAnalyzerTab.TriggerRepeat.SINGLE;
	public static double nbBaseFreq = 0;
	public static double nbFreqCenter = 100E6;
	public static double nbPhaseRef = 100E6;
	public static double LO = 0.0;
	public static TransientAnalyzerTab.TriggerType2 triggerType = TransientAnalyzerTab.TriggerType2.POSITIVE;
	public static TransientAnalyzerTab.TriggerSource2 triggerSource = TransientAnalyzerTab.TriggerSource2.NO_TRIGGER;
	/**
	 * The lowMHz and highMHz bounds of this range are what nbInRange clamps nbFreqCenter to.
	 */
	public static TransientAnalyzerTab.WideBandRange2 wbRange = TransientAnalyzerTab.WideBandRange2.ALG3A_5M_100M;
	public static int wbDiv;
	public static int nbDiv;
	public static double nbSpan;
	public static double triggerLevel1;
	public static double triggerLevel2;
	public static double triggerHysteresis = 1000;

	// FLAGS
	public static boolean triggered = false;

	public static boolean autoWbFreqRangeYAxis = false;
	public static boolean autoNbFreqRangeYAxis = false;
	public static boolean autoNbPowerRangeYAxis = false;
	public static boolean autoNbPhaseRangeYAxis = false;
	public static int wbMuxDiv = 64;
	public static boolean enableWb = true;
	public static boolean enableNb = false;
	public static int nbPrescaler = 1;
	public static Helper.VideoBandwidth videoBw = Helper.VideoBandwidth.NONE;
	public static TransientAnalyzerTab.NarrowBandSpan nbFreqSpanFilter = TransientAnalyzerTab.NarrowBandSpan.SPAN_80M;
	public static double videoFilterDelay = 0.0;

	public static boolean enableWbFreq = true;
	public static boolean enableNbFreq = true;
	public static boolean enableNbPower = false;
	public static boolean enableNbPhase = true;
	private static TransientDataset currentDataset;

	// Burst Mode
	public static boolean burstMode = false;
	public static double burstGateMin = 0.0;
	public static double burstGateMax = 5.0;
	/**
	 * The copy-on-write list lets readers iterate over a snapshot while bursts are added, without
	 * any external locking.
	 */
	public static List<double[][]> burstList = new CopyOnWriteArrayList<>();
	public static int burstNFFT = 1024;
	
	public static boolean enableAutoPhaseCorr = false;
	public static boolean enableNarrowBandAutoUnwrapping = false;

	// clamps the narrowband center frequency into the wideband range; false if it had to be clamped
	public static boolean nbInRange() {
		boolean b = true;
		// When the wideband frequency trace is disabled, the center is left untouched and true is
		// returned. Example: highMHz 100 gives a limit of 1e8 Hz, so a center of 120e6 is set to
		// 100e6 and the method reports false.
		if (enableWbFreq) {
			if (TransientManager.nbFreqCenter > TransientManager.wbRange.highMHz * 1e6) {
				TransientManager.nbFreqCenter = TransientManager.wbRange.highMHz * 1e6;
				b = false;
			}
			if (TransientManager.nbFreqCenter < TransientManager.wbRange.lowMHz * 1e6) {
				TransientManager.nbFreqCenter = TransientManager.wbRange.lowMHz * 1e6;
				b = false;
			}
		}
		return b;
	}

	/**
	 * Redraws the chart panels so they pick up the new offset, if a tab is registered.
	 */
	public static void setTriggerOffset(double triggerOffset) {
		TransientManager.triggerOffset = triggerOffset;
		if (transientTab != null)
			transientTab.refreshChartPanels();
	}

	public static void detectReference() {
		if (transientTab != null)
			transientTab.detectReference();
	}

	public static void updateExtRefButton() {
		if (transientTab != null)
			transientTab.updateExtRefButton();
	}

	/**
	 * Routes through ConfigManager so the start button reflects the new trigger state.
	 */
	public static void setTriggered(boolean triggered) {
		TransientManager.triggered = triggered;
		ConfigManager.refreshGui(Config.GuiUpdate.START_BUTTON);
	}

	/**
	 * The text is matched case-insensitively. "A" depends on wbFreq: true gives WIDEBAND_F and
	 * false gives NARROWBAND_F. "B" always gives NARROWBAND_F. Null or unknown text falls through
	 * to NO_TRIGGER, because equalsIgnoreCase(null) is false.
	 */
	public static TransientAnalyzerTab.TriggerSource2 getTriggerSource(String text, boolean wbFreq) {
		if ("IMM".equalsIgnoreCase(text))
			return TransientAnalyzerTab.TriggerSource2.NO_TRIGGER;
		else if ("A".equalsIgnoreCase(text) && wbFreq)
			return TransientAnalyzerTab.TriggerSource2.WIDEBAND_F;
		else if ("A".equalsIgnoreCase(text) && !wbFreq)
			return TransientAnalyzerTab.TriggerSource2.NARROWBAND_F;
		else if ("B".equalsIgnoreCase(text))
			return TransientAnalyzerTab.TriggerSource2.NARROWBAND_F;
		else if ("EXT".equalsIgnoreCase(text))
			return TransientAnalyzerTab.TriggerSource2.EXTERNAL;
		else
			return TransientAnalyzerTab.TriggerSource2.NO_TRIGGER;
	}

	/**
	 * Null or unknown text defaults to POSITIVE, the same result as "POS".
	 */
	public static TransientAnalyzerTab.TriggerType2 getTriggerType(String text) {
		if ("POS".equalsIgnoreCase(text))
			return TransientAnalyzerTab.TriggerType2.POSITIVE;
		else if ("NEG".equalsIgnoreCase(text))
			return TransientAnalyzerTab.TriggerType2.NEGATIVE;
		else
			return TransientAnalyzerTab.TriggerType2.POSITIVE;
	}

	public static void refreshTab() {
		if (transientTab != null)
			transientTab.refreshFromManager();
	}

	public static void setPhaseCorr(double phaseCorr) {
		transientTab.setPhaseCorrection(phaseCorr);
	}

	public static void setTransientTab(TransientAnalyzerTab transientTab) {
		TransientManager.transientTab = transientTab;
	}

	@Deprecated
	public static void addWideBandTracePoints(double[][] dataXY, double time) {
		if (transientTab != null)
			transientTab.addWideBandTracePoints(dataXY, time);
	}

	@Deprecated
	public static void addNarrowBandTracePoints(double[][] dataXY, double time) {
		if (transientTab != null)
			transientTab.addNarrowBandTracePoints(dataXY, time);
	}

	/* save / load */

	public static List<TransientDataset> getTransientDatasetList() {
		if (currentDataset == null)
			return null;
		currentDataset.setDatasetSource(PlotDataset2.PlotMeasurementType.TRANSIENT_ANALYSIS);
		List<TransientDataset> list = new ArrayList<>();
		list.add(currentDataset);
		return list;
	}

	public static TransientDataset getCurrentDataset() {
		return currentDataset;
	}
	
	/**
	 * Replaces all five chart series in turn with those stored in the dataset. Each one is dropped
	 * if no tab is registered.
	 */
	private static void setTransientPlotData(TransientDataset.TranPlotData data) 
	{
		setWBFreqTrace(data.wbFreqData);
		setNBFreqTrace(data.nbFreqData);
		setNBPowerTrace(data.nbPowerData);
		setNBPhaseTrace(data.nbPhaseData);
		setConstellTrace(data.constellData);
	}
	
	/**
	 * Filled by updateDeviceInfo and copied into each measurement snapshot.
	 */
	public static String 
		devSer,
		devFW,
		devDesc,
		guiV;
	
	public static Date timeStamp = null;
	
	/**
	 * Reads the connected device's serial, firmware and full name, plus the GUI version, and
	 * records the current time. setCurrentDatasetFromMeasurement calls this first so the snapshot
	 * carries values from this capture.
	 */
	public static void updateDeviceInfo() {
		// set device info
		final APDevice currentDevice = ConnectionHandler.getCurrentDevice();
		devSer = currentDevice.getSerial();
		devFW = currentDevice.getFirmwareVersion();
		devDesc = currentDevice.getFullName();
		guiV = APVersionControl.getVersionString();
		// time
		timeStamp = Calendar.getInstance().getTime();
	}
	
	/**
	 * The dataset must not be null, because getPlotData is called on it right after it is stored.
	 */
	public static void setCurrentDatasetFromFile(TransientDataset dataset) {
		currentDataset = dataset;
		// update plot data as well
		setTransientPlotData(currentDataset.getPlotData());
		
		
	}
	
	/**
	 * A tab must be registered, because its datasets are read without a check. Arguments go in the
	 * order the TranMeasInfo constructor expects, and only series 0 of each of the five datasets
	 * is captured.
	 */
	public static void setCurrentDatasetFromMeasurement() {
		updateDeviceInfo();
		//  create info
		TransientDataset.TranMeasInfo measurementInfo = new TransientDataset.TranMeasInfo(
			LO,
			// trace enable
			enableWbFreq,
			enableNbFreq,
			enableNbPower,
			enableNbPhase,
			enableWb,
			enableNb,
			// auto axis
			autoWbFreqRangeYAxis,
			autoNbFreqRangeYAxis,
			autoNbPowerRangeYAxis,
			autoNbPhaseRangeYAxis,
			// auto phase
			enableAutoPhaseCorr,
			// meas info
			PlotDataset2.PlotMeasurementType.TRANSIENT_ANALYSIS,
			timeStamp,
			devSer,
			devFW,
			devDesc,
			guiV,
			// time mode
			wbN,
			wbTimeSpan,
			wbTimeDiv,
			wbSpan,
			wbDiv,
			wbMuxDiv,
			wbRange,
			// freq mode
			nbN,
			nbTimeSpan,
			nbTimeDiv,
			nbFreqSpan,
			nbBaseFreq,
			nbFreqCenter,
			nbPhaseRef,
			nbDiv,
			nbSpan,
			nbPrescaler,
			nbFreqSpanFilter,
			triggered,
			// trigger settings
			triggerOffset,
			triggerHysteresis,
			triggerLevel1,
			triggerLevel2,
			triggerRepeating,
			triggerType,
			triggerSource,
			videoBw,
			videoFilterDelay
		);
		// create plot data
		TransientDataset.TranPlotData plotData = new TransientDataset.TranPlotData(
			transientTab.getWBFreqDataset().getSeries(0),
			transientTab.getNBFreqDataset().getSeries(0),
			transientTab.getNBPowerDataset().getSeries(0),
			transientTab.getNBPhaseDataset().getSeries(0),
			transientTab.getConstellDataset().getSeries(0)
		);
		// create transient dataset
		currentDataset = new TransientDataset(plotData, measurementInfo);
	}
}
