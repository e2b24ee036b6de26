/*
 * Holds one complete transient analysis measurement for storage. The five plotted series live in a
 * TranPlotData and the settings needed to reproduce the measurement live in a TranMeasInfo, and
 * both nested classes are Serializable along with the outer dataset. Both constructors tag the
 * dataset with TRANSIENT_ANALYSIS through setDatasetSource. The static isCompatibleWith lets
 * callers test a measurement type before choosing this class. Getters and setters hand out and
 * replace the nested objects directly, so callers share the very instances this dataset holds.
 */
package dorrito.apph.data.plot;

import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.NarrowBandSpan;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerRepeat;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerSource2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerType2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.WideBandRange2;
import dorrito.apph.threadmanager.Helper.VideoBandwidth;

import java.io.Serializable;
import java.util.Date;

import org.jfree.data.xy.XYSeries;

/**
 * Dataset for a complete Transient analysis measurement
 *
 */
public class TransientDataset extends Dataset implements Serializable {

	/**
	 * Changing this value makes Java serialization reject previously stored TransientDataset
	 * objects with InvalidClassException.
	 */
	private static final long serialVersionUID = 7286419557930329570L;

	/**
	 * Initialized here so a dataset built with the no-arg constructor already has empty series and
	 * default settings instead of null parts.
	 */
	private TranPlotData plotData = new TranPlotData();
	private TranMeasInfo measInfo = new TranMeasInfo();

	/**
	 * Create empty {@link TransientDataset} object
	 */
	public TransientDataset() {
		setDatasetSource(PlotMeasurementType.TRANSIENT_ANALYSIS);
	}

	/**
	 * Create {@link TransientDataset} with given data
	 * @param plotData
	 * @param measInfo
	 */
	public TransientDataset(TranPlotData plotData, TranMeasInfo measInfo) {
		// The given objects are assigned as they are and may be null; nothing here checks them.
		setDatasetSource(PlotMeasurementType.TRANSIENT_ANALYSIS);
		this.plotData = plotData;
		this.measInfo = measInfo;
	}

	/**
	 * Returns the held object itself, so changing its public fields changes this dataset.
	 */
	public TranPlotData getPlotData() {
		return this.plotData;
	}

	public TranMeasInfo getMeasInfo() {
		return this.measInfo;
	}

	/**
	 * Replaces the held object; a null is accepted and is later returned by the getter.
	 */
	public void setPlotData(TranPlotData plotData) {
		this.plotData = plotData;
	}

	public void setMeasInfo(TranMeasInfo measInfo) {
		this.measInfo = measInfo;
	}

	/**
	 * Data structure that holds all plot data from the plot, which
	 * can be stored to HDD
	 */
	public static class TranPlotData implements Serializable {

		/**
		 * Versioned apart from the outer class, so changing only this value still breaks reading
		 * stored TranPlotData.
		 */
		private static final long serialVersionUID = 3271245595609619322L;
		/**
		 * Public mutable fields: callers fill the series directly, and whatever objects they
		 * assign are what gets serialized.
		 */
		public XYSeries wbFreqData;
		public XYSeries nbFreqData;
		public XYSeries nbPowerData;
		public XYSeries nbPhaseData;
		public XYSeries constellData;

		/**
		 * Create {@link TranPlotData} with given data
		 * @param wbFreqData
		 * @param nbFreqData
		 * @param nbPowerData
		 * @param nbPhaseData
		 * @param constellData
		 */
		public TranPlotData(XYSeries wbFreqData, XYSeries nbFreqData, XYSeries nbPowerData, XYSeries nbPhaseData,
				XYSeries constellData) {
			this.wbFreqData = wbFreqData;
			this.nbFreqData = nbFreqData;
			this.nbPowerData = nbPowerData;
			this.nbPhaseData = nbPhaseData;
			this.constellData = constellData;

		}

		/**
		 * Create empty {@link TranPlotData}
		 */
		public TranPlotData() {
			// Each series gets an empty key and the XYSeries defaults of sorting by x and allowing
			// duplicate x values.
			this.wbFreqData = new XYSeries("");
			this.nbFreqData = new XYSeries("");
			this.nbPowerData = new XYSeries("");
			this.nbPhaseData = new XYSeries("");
			this.constellData = new XYSeries("");
		}
	}

	/**
	 * Data structure that holds all relevant information about the plot
	 * for reproducing the measurement setup
	 */
	public static class TranMeasInfo implements Serializable {

		private static final long serialVersionUID = -6812014474810263475L;
		/**
		 * The full constructor replaces this default with its type argument, which need not be
		 * TRANSIENT_ANALYSIS.
		 */
		public PlotMeasurementType type = PlotMeasurementType.TRANSIENT_ANALYSIS;

		public Date timeStamp;
		/**
		 * The full constructor has no parameter for the time unit, so an instance built either way
		 * holds "s" unless the field is set afterwards.
		 */
		public String timeUnitStr = "s";

		public String deviceSerial;
		public String deviceFW;
		public String deviceDescription;
		public String guiVersion;

		public boolean enableWbFreq = true;
		public boolean enableNbFreq = true;
		public boolean enableNbPower = false;
		public boolean enableNbPhase = true;
		public boolean enableWb = true;
		public boolean enableNb = false;

		public boolean autoWbFreqRangeAxis = false;
		public boolean autoNbFreqRangeAxis = false;
		public boolean autoNbPowerRangeAxis = false;
		public boolean autoNbPhaseRangeAxis = false;
		public boolean enableAutoPhaseCorr = false;

		//General
		public double LO = 0;

		// Wide band demod settings
		public int wbN = 1000;
		public double wbTimeSpan = 1;
		public int wbTimeDiv = 2;
		public double wbRealSpan = 1000;
		/**
		 * No initializer, so it is 0 after the no-arg constructor; the same holds for nbBaseFreq,
		 * nbDiv, nbSpan and both trigger levels.
		 */
		public int wbDiv;
		// Advanced settings
		public int wbMuxDiv = 64;
		public WideBandRange2 wbRange = WideBandRange2.ALG3A_5M_100M;

		// Narrow band demod settings
		public int nbN = 1000;
		public double nbTimeSpan = 1;
		public int nbTimeDiv = 2;
		public double nbFreqSpan = 45e6;
		public double nbFreqCenter = 100e6;
		public double nbBaseFreq;
		public double nbPhaseRef = 100e6;
		// Advanced settings
		public int nbDiv;
		public double nbSpan;
		public int nbPrescaler = 1;
		public NarrowBandSpan nbFreqSpanFilter = NarrowBandSpan.SPAN_80M;

		// Trigger settings
		public boolean triggered = false;
		public double triggerOffset = 0;
		public double triggerHysteresis = 1000;
		public double triggerLevel1;
		public double triggerLevel2;
		public TriggerRepeat triggerRepeating = TriggerRepeat.SINGLE;
		public TriggerType2 triggerType = TriggerType2.POSITIVE;
		public TriggerSource2 triggerSource = TriggerSource2.NO_TRIGGER;

		public VideoBandwidth videoBW = VideoBandwidth.NONE;

		public double videoFilterDelay = 0;

		/**
		 * Keeps every field initializer above, for example wbN 1000, nbFreqCenter 100e6 and a
		 * single positive trigger with NO_TRIGGER as source.
		 */
		public TranMeasInfo() {
			super();
		}



		/**
		 * Sets every field except timeUnitStr from its arguments. The parameter order differs from
		 * the field order (LO first, type after the flags, nbBaseFreq before nbFreqCenter), and
		 * many neighbouring parameters share a type, so swapped arguments still compile; callers
		 * must match this signature position by position.
		 */
		public TranMeasInfo(double LO, boolean enableWbFreq, boolean enableNbFreq, boolean enableNbPower,
				boolean enableNbPhase, boolean enableWb, boolean enableNb, boolean autoWbFreqRangeAxis,
				boolean autoNbFreqRangeAxis, boolean autoNbPowerRangeAxis, boolean autoNbPhaseRangeAxis,
				boolean enableAutoPhaseCorr, PlotMeasurementType type, Date timeStamp, String deviceSerial, String deviceFW,
				String deviceDescription, String guiVersion, int wbN, double wbTimeSpan, int wbTimeDiv, double wbRealSpan, int wbDiv,
				int wbMuxDiv, WideBandRange2 wbRange, int nbN, double nbTimeSpan, int nbTimeDiv, double nbFreqSpan, double nbBaseFreq,
				double nbFreqCenter, double nbPhaseRef, int nbDiv, double nbSpan, int nbPrescaler, NarrowBandSpan nbFreqSpanFilter,
				boolean triggered, double triggerOffset, double triggerHysteresis, double triggerLevel1, double triggerLevel2,
				TriggerRepeat triggerRepeating, TriggerType2 triggerType, TriggerSource2 triggerSource, VideoBandwidth videoBW,
				double videoFilterDelay) {
			super();
			this.type = type;
			this.timeStamp = timeStamp;
			this.timeUnitStr = this.timeUnitStr;
			this.deviceSerial = deviceSerial;
			this.deviceFW = deviceFW;
			this.deviceDescription = deviceDescription;
			this.guiVersion = guiVersion;
			this.enableWbFreq = enableWbFreq;
			this.enableNbFreq = enableNbFreq;
			this.enableNbPower = enableNbPower;
			this.enableNbPhase = enableNbPhase;
			this.enableWb = enableWb;
			this.enableNb = enableNb;
			this.autoWbFreqRangeAxis = autoWbFreqRangeAxis;
			this.autoNbFreqRangeAxis = autoNbFreqRangeAxis;
			this.autoNbPowerRangeAxis = autoNbPowerRangeAxis;
			this.autoNbPhaseRangeAxis = autoNbPhaseRangeAxis;
			this.enableAutoPhaseCorr = enableAutoPhaseCorr;
			this.LO = LO;
			this.wbN = wbN;
			this.wbTimeSpan = wbTimeSpan;
			this.wbTimeDiv = wbTimeDiv;
			this.wbRealSpan = wbRealSpan;
			this.wbDiv = wbDiv;
			this.wbMuxDiv = wbMuxDiv;
			this.wbRange = wbRange;
			this.nbN = nbN;
			this.nbTimeSpan = nbTimeSpan;
			this.nbTimeDiv = nbTimeDiv;
			this.nbFreqSpan = nbFreqSpan;
			this.nbBaseFreq = nbBaseFreq;
			this.nbFreqCenter = nbFreqCenter;
			this.nbPhaseRef = nbPhaseRef;
			this.nbDiv = nbDiv;
			this.nbSpan = nbSpan;
			this.nbPrescaler = nbPrescaler;
			this.nbFreqSpanFilter = nbFreqSpanFilter;
			this.triggered = triggered;
			this.triggerOffset = triggerOffset;
			this.triggerHysteresis = triggerHysteresis;
			this.triggerLevel1 = triggerLevel1;
			this.triggerLevel2 = triggerLevel2;
			this.triggerRepeating = triggerRepeating;
			this.triggerType = triggerType;
			this.triggerSource = triggerSource;
			this.videoBW = videoBW;
			this.videoFilterDelay = videoFilterDelay;
		}

	}

	/**
	 * Check if the given {@link PlotMeasurementType} is compatible with {@link TransientDataset}
	 * @param eType
	 * @return
	 */
	public static boolean isCompatibleWith(PlotMeasurementType eType) {
		// Only TRANSIENT_ANALYSIS gives true; a null argument throws NullPointerException, because
		// a switch on an enum dereferences it.
		switch (eType) {
		case TRANSIENT_ANALYSIS:
			return true;

		default:
			return false;
		}
	}
}
