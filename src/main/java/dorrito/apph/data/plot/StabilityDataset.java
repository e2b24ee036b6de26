/*
 * Holds one stability measurement: plot arrays in StabPlotData and measurement metadata in
 * StabMeasInfo. Both constructors tag it TIME_STABILITY. The static check accepts only that type.
 * The outer class and both nested holders are Serializable, and the nested ones expose public
 * mutable fields.
 */
package dorrito.apph.data.plot;

import java.io.Serializable;
import java.util.Date;

import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;

/**
 * Dataset itself is not Serializable, so datasetSource is not written out. A deserialized instance
 * gets it from Dataset's no-arg constructor, which leaves it null.
 */
public class StabilityDataset extends Dataset implements Serializable {

	/**
	 * Changing this value makes streams written with the old value fail to load with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 7286419326750329570L;
	
	/**
	 * The no-arg constructor relies on these initializers to give non-null holders.
	 */
	private StabPlotData plotData = new StabPlotData();
	private StabMeasInfo measInfo = new StabMeasInfo();

	public StabilityDataset() {
		super();
		setDatasetSource(PlotDataset2.PlotMeasurementType.TIME_STABILITY);
	}
	
	/**
	 * The arguments replace the default holders as given, null included.
	 */
	public StabilityDataset(StabPlotData plotData, StabMeasInfo measInfo) {
		super();
		
		setDatasetSource(PlotDataset2.PlotMeasurementType.TIME_STABILITY);
		
		this.plotData = plotData;
		this.measInfo = measInfo;
	}
	
	public StabPlotData getPlotData() {
		return this.plotData;
	}

	public StabMeasInfo getMeasInfo() {
		return this.measInfo;
	}
	
	public void setPlotData(StabPlotData plotData) {
		this.plotData = plotData;
	}

	public void setMeasInfo(StabMeasInfo measInfo) {
		this.measInfo = measInfo;
	}

	// QUERY
	public static boolean isCompatibleWith(PlotMeasurementType measType) {
		
		// A null measType makes the switch throw NullPointerException.
		switch(measType) {
			case ABSOLUTE_PHASENOISE:
			case ABSOLUTE_PHASENOISE_HIGHDRIFT:
			case ADDITIVE_PHASENOISE:
			case AMPLITUDE_NOISE:
			case BASEBAND:
			case SPECTRUM_MONITORING:
			case TRANSIENT_ANALYSIS:
			case TRANSIENT_ANALYSIS_BURST:
			case VCO_CHARACTERIZATION:
				return false;
			case TIME_STABILITY:
				return true;
			default:
				return false;
		}
		
	}
	
	/**
	 * The no-arg constructor keeps the field defaults below. The full constructor overwrites all
	 * sixteen fields.
	 */
	public static class StabMeasInfo implements Serializable {
		private static final long serialVersionUID = 8969763321258812825L;
		
		public StabMeasInfo() {
			
		}
		
		/**
		 * The type argument is stored as given, even if it is not TIME_STABILITY.
		 */
		public StabMeasInfo(
				 PlotMeasurementType			type,
				 Date						timeStamp,
				 String						deviceSerial,
				 String						deviceFW,
				 String						deviceDescription,
				 String						guiVersion,
				 boolean					preamp,
				 boolean					filter,
				 boolean					ddc,
				 boolean					extRef,
				 boolean					showAdevPn,
				 double						fDut,
				 double						fIFADC,
				 double						fIFCounter,
				 double						gateTime,
				 double						measurementTime
				 ) {
			this.type = type;
			this.timeStamp = timeStamp;
			this.deviceSerial = deviceSerial;
			this.deviceFW = deviceFW;
			this.deviceDescription = deviceDescription;
			this.guiVersion = guiVersion;
			this.preamp = preamp;
			this.filter = filter;
			this.ddc = ddc;
			this.extRef = extRef;
			this.showAdevPn = showAdevPn;
			this.fDut = fDut;
			this.fIFADC = fIFADC;
			this.fIFCounter = fIFCounter;
			this.gateTime = gateTime;
			this.measurementTime = measurementTime;
		}

		// description of measurement meta data 
		public PlotMeasurementType	type = PlotMeasurementType.TIME_STABILITY;
		/**
		 * Until set, timeStamp and the four strings are null.
		 */
		public Date					timeStamp;
		public String				deviceSerial;
		public String				deviceFW;
		public String 				deviceDescription;
		public String 				guiVersion;
		public boolean				preamp = true;
		public boolean				filter = true;
		public boolean				ddc = false;
		public boolean				extRef = false;
		public boolean				showAdevPn = false;
		
		public double				fDut = 0.0;
		public double				fIFADC = 100000.0;	// [ Hz ]
		public double				fIFCounter = 20000.0; // [ Hz ]
		public double				gateTime = 0.01;	// [ s ] 
		// period for the oscillator to be observed
		public double				measurementTime = 20.0; 	// [ s ]
	}
	
	/**
	 * The constructor stores the caller's arrays, not copies, and does not check their shapes.
	 */
	public static class StabPlotData implements Serializable {
		
		private static final long serialVersionUID = -7217489254675630266L;

		public StabPlotData() {
			super();
		}
		
		public StabPlotData(
				double [][] adevPN,	 
				double [][] adevTSTAB,
				double [][] time1,
				double [][] time2
				) {
			super();
			
			this.adevPN = adevPN;
			this.adevTSTAB = adevTSTAB;
			this.time1 = time1;
			this.time2 = time2;
		}

		/**
		 * All four arrays stay null after the no-arg constructor.
		 */
		public double[][] adevPN	= null;
		public double[][] adevTSTAB = null;
		public double[][] time1 	= null; 
		public double[][] time2 	= null;
	}
}
