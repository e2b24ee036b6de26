/*
 * Holds the state of a time-stability measurement in static fields: GUI inputs, counter time
 * traces, ADEV curves and device information. setCurrentDatasetFromMeasurement snapshots that
 * state into a StabilityDataset for saving. setCurrentDatasetFromFile goes the other way, pushing
 * a loaded dataset's plot data into the fields and redrawing the tab. Every plotting call goes
 * through the tab registered with setStabilityTab, so that must happen before any trace is
 * updated.
 */
package dorrito.apph.config.manager;

import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.StabilityDataset;
import dorrito.apph.gui.tabs.TimeStabilityTab;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StabilityManager {
	
	private static TimeStabilityTab tab;
	private static StabilityDataset currentDataset;
	
	/**
	 * Scaling factor kept with the stability settings.
	 */
	public static final double DEVIATION_FACTOR = 1e10;
	
	//GUI INPUT
	public static boolean preamp = true, filter = true, ddc = false, extRef = false, showAdevPn = false;
	public static double fDut = 0, fIFADC = 1e5, fIFCounter = 2e4, gateTime = 1e-2, measurementTime = 20;
	
	//TIME TRACE
	public static double[][] time1 = null, time2 = null;
	/**
	 * data starts as eight empty rows rather than null.
	 */
	public static double[][] adev = null, data = new double[8][0];
	
	public static double[][] adevPn = null;
	public static double[][] adevTStab = null;
	
	//DEVICE INFO
	public static Date timeStamp;
	public static String devSer, devFW, devDesc, guiV;
	
	//GUI input
	public static TimeStabilityTab getTimeStabilityTab() {
		return tab;
	}
	public static void setStabilityTab(TimeStabilityTab tab) {
		StabilityManager.tab = tab;
	}
	
	public static void updateADEVTracePn() {
		// Redraws from the current adevPn field, which must already hold the trace to show.
		tab.setADEVTracePN(adevPn);
	}
	
	/**
	 * Unlike deleteADEVTraceTStab, this leaves adevPn set, so a later dataset snapshot still
	 * includes it.
	 */
	public static void deleteADEVTracePn() {
		tab.deleteADEVTracePn();
	}
	
	public static void updateADEVTraceTStab() {
		tab.setADEVTraceTStab(adevTStab);
	}
	
	public static void deleteADEVTraceTStab() {
		// Cleared first so that a dataset built afterwards no longer carries the removed trace.
		adevTStab = null;
		tab.deleteADEVTraceTStab();
	}
	
	public static void setTimeTrace(double[][] counter1, double[][] counter2) {
		tab.setTimeTrace(counter1, counter2);
	}
	
		//STABILITY TAB
	public static void updateDeviceInfo() {
		// Requires a connected device. The timestamp is the moment of the call, not the moment the
		// data was taken.
		APDevice dev = ConnectionHandler.getCurrentDevice();
		devSer = dev.getSerial();
		devFW = dev.getFirmwareVersion();
		devDesc = dev.getFullName();
		guiV = APVersionControl.getVersionString();
		timeStamp = Calendar.getInstance().getTime();
	}
	
	public static List<StabilityDataset> getStabilityDatasetList() {
		// Returns null rather than an empty list when nothing has been measured or loaded.
		if (currentDataset == null) return null;
		
		//set measurement type as time stability
		currentDataset.setDatasetSource(PlotDataset2.PlotMeasurementType.TIME_STABILITY);
		
		List<StabilityDataset> result = new ArrayList<>();
		result.add(currentDataset);
		
		return result;
	}
	
	public static StabilityDataset getCurrentDataset() {
		return currentDataset;
	}
	
	//==== READ FROM FILE
	public static void setStabilityPlotData(StabilityDataset.StabPlotData plotData) {
		// Replaces all four trace fields, including with null if the file lacks a trace.
		adevPn = plotData.adevPN;
		adevTStab = plotData.adevTSTAB;
		time1 = plotData.time1;
		time2 = plotData.time2;
		
		//PLOT
		updateADEVTraceTStab();
		// The phase-noise ADEV trace and its legend and delete button appear only if showAdevPn is
		// currently set.
		if (showAdevPn) {
			updateADEVTracePn();
			tab.setADEVChartLegendVisibility(true);
			tab.setDelImportButtonVisibility(true);
		}
		setTimeTrace(time1, time2);
	}
	
	private static void setStabilityMeasInfo(StabilityDataset.StabMeasInfo measInfo) {
		timeStamp = measInfo.timeStamp;
		devSer = measInfo.deviceSerial;
		devFW = measInfo.deviceFW;
		devDesc = measInfo.deviceDescription;
		guiV = measInfo.guiVersion;
		preamp = measInfo.preamp;
		filter = measInfo.filter;
		ddc = measInfo.ddc;
		extRef = measInfo.extRef;
		showAdevPn = measInfo.showAdevPn;
		fDut = measInfo.fDut;
		fIFADC = measInfo.fIFADC;
		fIFCounter = measInfo.fIFCounter;
		gateTime = measInfo.gateTime;
		measurementTime = measInfo.measurementTime;
	}
	
	/**
	 * Only the plot data is applied here. The measurement info fields keep their current values.
	 */
	public static void setCurrentDatasetFromFile(StabilityDataset dataset) {
		currentDataset = dataset;
		setStabilityPlotData(dataset.getPlotData());
	}
	
	//==== SAVE TO FILE
	public static void setCurrentDatasetFromMeasurement() {
		// Device info is refreshed first so that the snapshot records the connected device and the
		// current time.
		StabilityManager.updateDeviceInfo();
		StabilityDataset.StabMeasInfo info = new StabilityDataset.StabMeasInfo(PlotDataset2.PlotMeasurementType.TIME_STABILITY, timeStamp, devSer, devFW, devDesc, guiV, preamp, filter, ddc, extRef, showAdevPn, fDut, fIFADC, fIFCounter, gateTime, measurementTime);
		StabilityDataset.StabPlotData plotData = new StabilityDataset.StabPlotData(adevPn, adevTStab, time1, time2);
		currentDataset = new StabilityDataset(plotData, info);
	}
	
}
