/*
 * Captures a snapshot of one plot dataset, together with its plot panel's charts, jitter figures
 * and markers, as public fields. Serializer writes the snapshot to a .ser file under
 * Desktop/Reports/datasets in the user's home directory. saveToDisk builds the snapshot from a
 * PlotDataset2 and a PlotPanel and names the file after the dataset; loadFromDisk reads a file by
 * that name back and casts it. The nested Panel, Jitter and MeasurementInfo classes group related
 * values and are Serializable, so they are written along with the outer object. getSpurList also
 * trims the stored spur list for pulsed measurements.
 */
package dorrito.apph.data.export.pdf;

import dorrito.apph.config.Config;
import dorrito.apph.data.ISample;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.debug.Serializer;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.signalfeedback.SignalPanel;
import dorrito.apph.conn.APDevice;
import dorrito.apph.config.Reference;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;

public class ReportChartData implements Serializable {
		
	/**
	 * Main chart, with the size and data area it had on screen when the snapshot was saved.
	 */
	public Panel chartPanel;
	
	/**
	 * Allan chart, stored the same way as chartPanel.
	 */
	public Panel allanPanel;
	
	public Jitter jitter;
	
	/**
	 * getShiftDB reads its value from here; the shiftDB field below is stored but none of these
	 * getters reads it.
	 */
	public PlotDataset2.PlotSetup plotSetup;
	
	/**
	 * getPulseRate, isPulsed and getSpurList all read through this object, so it must be set
	 * before they are called.
	 */
	public MeasurementInfo measurementInfo;

	public PlotDataset2.PlotMeasurementType measurementType;
	
	public double[] relativeNoisefloor;
	
	public double[] phaseRelativeVariance;
	
	public double[] plotRelativeNoisefloor;
	
	public double shiftDB;
	
	public double pulseRate;
	
	public double dutyCycle;
	
	public double spurMargin;
	
	public double smoothingAperture;
	
	public String name;
	
	public String key;

	public String rawKey;
	
	public String powerKey;
	
	public String smoothedKey;
	
	public int nAver;
	
	public int nCorr;
	
	public int lineWidth;
	
	public XYSeries fullData;
	
	public XYSeries spurData;
	
	public XYSeries dataSeries;
	
	public XYSeries smoothedData;
	
	public XYSeries originalData;
	
	public ISample.eUnit xUnit;
	
	public ISample.eUnit yUnit;
	
	public ISample.eUnit relativeNoisefloorUnit;

	public Reference reference;
	
	/**
	 * getSpurList removes entries from this list in place.
	 */
	public ArrayList<Spur2> spurList;
	
	public List<Marker> markers;
	
	public Color color;
	
	public Color spurColor;
	
	public Color smoothedColor;
	
	/**
	 * Resolves <home>/Desktop/Reports/datasets/<name>.ser, the same path saveToDisk writes, and
	 * casts whatever Serializer.load returns, so a file holding another type fails with a
	 * ClassCastException.
	 */
	public static ReportChartData loadFromDisk(String name) {
		return (ReportChartData) Serializer.load(Paths.get(System.getProperty("user.home")).resolve("Desktop/Reports/datasets").resolve(name + ".ser").toFile());
	}
	
	/**
	 * The dataset name becomes the file name, so saving two datasets with the same name targets
	 * the same file.
	 */
	public static void saveToDisk(PlotDataset2 plotDataset, PlotPanel plotPanel) {		
		ReportChartData reportChartData = new ReportChartData();
		
		reportChartData.chartPanel = new Panel();
		// Stores the chart object together with the panel's current size and data area, which are
		// read from the live chart panel at save time.
		reportChartData.chartPanel.chart = plotPanel.getChartPanel().getChart();
		reportChartData.chartPanel.size = plotPanel.getChartPanel().getSize();
		reportChartData.chartPanel.screenDataArea = plotPanel.getChartPanel().getScreenDataArea();
		
		reportChartData.allanPanel = new Panel();
		reportChartData.allanPanel.chart = plotPanel.getAllanChartPanel().getChart();
		reportChartData.allanPanel.size = plotPanel.getAllanChartPanel().getSize();
		reportChartData.allanPanel.screenDataArea = plotPanel.getAllanChartPanel().getScreenDataArea();
		
		reportChartData.jitter = new Jitter();
		// The chart panel's jitter object is read once per field and copied into a new Jitter.
		reportChartData.jitter.fC = plotPanel.getChartPanel().getJitter().fC;
		reportChartData.jitter.jitter = plotPanel.getChartPanel().getJitter().jitter;
		reportChartData.jitter.pm = plotPanel.getChartPanel().getJitter().pm;
		reportChartData.jitter.fm = plotPanel.getChartPanel().getJitter().fm;
		reportChartData.jitter.intPhn = plotPanel.getChartPanel().getJitter().intPhn;
		reportChartData.jitter.range = plotPanel.getChartPanel().getJitter().range;
		
		reportChartData.measurementInfo = new MeasurementInfo();
		// The measurement info is copied field by field into a new nested MeasurementInfo, so a
		// value added to the dataset's info is saved only if it is also added both here and to the
		// nested class.
		reportChartData.measurementInfo.type = plotDataset.getMeasurementInfo().type;
		reportChartData.measurementInfo.pulsed = plotDataset.getMeasurementInfo().pulsed;
		reportChartData.measurementInfo.pulseRate = plotDataset.getMeasurementInfo().pulseRate;
		reportChartData.measurementInfo.dutyCycle = plotDataset.getMeasurementInfo().dutyCycle;
		reportChartData.measurementInfo.pulseWidth = plotDataset.getMeasurementInfo().pulseWidth;
		reportChartData.measurementInfo.reference = plotDataset.getMeasurementInfo().reference;
		reportChartData.measurementInfo.offsetMin = plotDataset.getMeasurementInfo().offsetMin;
		reportChartData.measurementInfo.offsetMax = plotDataset.getMeasurementInfo().offsetMax;
		reportChartData.measurementInfo.refMode = plotDataset.getMeasurementInfo().refMode;
		reportChartData.measurementInfo.sampRes = plotDataset.getMeasurementInfo().sampRes;
		reportChartData.measurementInfo.freqRg = plotDataset.getMeasurementInfo().freqRg;
		reportChartData.measurementInfo.manFreq = plotDataset.getMeasurementInfo().manFreq;
		reportChartData.measurementInfo.refCh1 = plotDataset.getMeasurementInfo().refCh1;
		reportChartData.measurementInfo.refCh2 = plotDataset.getMeasurementInfo().refCh2;
		reportChartData.measurementInfo.sup1 = plotDataset.getMeasurementInfo().sup1;
		reportChartData.measurementInfo.sup2 = plotDataset.getMeasurementInfo().sup2;
		reportChartData.measurementInfo.dut = plotDataset.getMeasurementInfo().dut;
		reportChartData.measurementInfo.aver = plotDataset.getMeasurementInfo().aver;
		reportChartData.measurementInfo.corr = plotDataset.getMeasurementInfo().corr;
		reportChartData.measurementInfo.fBW = plotDataset.getMeasurementInfo().fBW;
		reportChartData.measurementInfo.fC = plotDataset.getMeasurementInfo().fC;
		reportChartData.measurementInfo.p = plotDataset.getMeasurementInfo().p;
		reportChartData.measurementInfo.kPhiA = plotDataset.getMeasurementInfo().kPhiA;
		reportChartData.measurementInfo.kPhiB = plotDataset.getMeasurementInfo().kPhiB;
		reportChartData.measurementInfo.sensA = plotDataset.getMeasurementInfo().sensA;
		reportChartData.measurementInfo.sensB = plotDataset.getMeasurementInfo().sensB;
		reportChartData.measurementInfo.ifGain = plotDataset.getMeasurementInfo().ifGain;
		reportChartData.measurementInfo.totalMeasurementTime = plotDataset.getMeasurementInfo().totalMeasurementTime;
		reportChartData.measurementInfo.timeStamp = plotDataset.getMeasurementInfo().timeStamp;
		reportChartData.measurementInfo.deviceSerial = plotDataset.getMeasurementInfo().deviceSerial;
		reportChartData.measurementInfo.deviceFW = plotDataset.getMeasurementInfo().deviceFW;
		reportChartData.measurementInfo.deviceDescription = plotDataset.getMeasurementInfo().deviceDescription;
		reportChartData.measurementInfo.guiVersion = plotDataset.getMeasurementInfo().guiVersion;
		
		// The remaining values are stored exactly as the dataset getters return them; the markers
		// alone come from the plot panel.
		reportChartData.plotSetup = plotDataset.getPlotSetup();
		
		reportChartData.measurementType = plotDataset.getMeasurementType();
		
		reportChartData.relativeNoisefloor = plotDataset.getRelativeNoisefloor();
	
		reportChartData.phaseRelativeVariance = plotDataset.getPhaseRelativeVariance();
		
		reportChartData.plotRelativeNoisefloor = plotDataset.getPlotRelativeNoisefloor();
		
		reportChartData.shiftDB = plotDataset.getShiftDB();
		
		reportChartData.pulseRate = plotDataset.getPulseRate();
		
		reportChartData.dutyCycle = plotDataset.getDutyCycle();
		
		reportChartData.spurMargin = plotDataset.getSpurMargin();
		
		reportChartData.smoothingAperture = plotDataset.getSmoothingAperture();
		
		reportChartData.nAver = plotDataset.getNAver();
		
		reportChartData.nCorr = plotDataset.getNCorr();
		
		reportChartData.lineWidth = plotDataset.getLineWidth();
		
		reportChartData.name = plotDataset.getName();
		
		reportChartData.key = plotDataset.getKey();
		
		reportChartData.rawKey = plotDataset.getRawKey();
		
		reportChartData.powerKey = plotDataset.getPowerKey();
		
		reportChartData.smoothedKey = plotDataset.getSmoothedKey();
		
		reportChartData.fullData = plotDataset.getFullData();
		
		reportChartData.spurData = plotDataset.getSpurData();
		
		reportChartData.dataSeries = plotDataset.getDataSeries();
		
		reportChartData.smoothedData = plotDataset.getSmoothedData();
		
		reportChartData.originalData = plotDataset.getOriginalData();
		
		reportChartData.xUnit = plotDataset.getxUnit();
		
		reportChartData.yUnit = plotDataset.getyUnit();
		
		reportChartData.relativeNoisefloorUnit = plotDataset.getRelativeNoisefloorUnit();
		
		reportChartData.reference = plotDataset.getReference();
		
		reportChartData.spurList = plotDataset.getSpurList();
		
		reportChartData.markers = plotPanel.getMarkers();
		
		reportChartData.color = plotDataset.getColor();
		
		reportChartData.spurColor = plotDataset.getSpurColor();
		
		reportChartData.smoothedColor = plotDataset.getSmoothedColor();

		// Writes into the directory that loadFromDisk reads from, under the dataset name plus
		// .ser.
		Serializer.save(reportChartData, Paths.get(System.getProperty("user.home")).resolve("Desktop/Reports/datasets").resolve(plotDataset.getName() + ".ser"));
	}
	
	public String getName() {
		return name;
	}
	
	public Jitter getJitter() {
		return jitter;
	}
	
	public MeasurementInfo getMeasurementInfo() {
		return measurementInfo;
	}
	
	public double getShiftDB() {
		return plotSetup.shiftDB;
	}
	
	public double getPulseRate() {
		return measurementInfo.pulseRate;
	}
	
	public boolean isPulsed() {
		return measurementInfo.pulsed;
	}
	
	/**
	 * For pulsed measurements other than ADDITIVE_PHASENOISE, drops every spur whose stop
	 * frequency is above the pulse rate, changing the stored list itself. For example, with a 10
	 * kHz pulse rate a spur ending at 12 kHz is removed, while one ending at exactly 10 kHz stays.
	 * The check uses measurementInfo.type, not the measurementType field.
	 */
	public ArrayList<Spur2> getSpurList() {
		if (isPulsed() && getMeasurementInfo().type != PlotDataset2.PlotMeasurementType.ADDITIVE_PHASENOISE){
			// Matches are collected first and removed afterwards, because removing from spurList
			// inside its for-each loop would throw ConcurrentModificationException.
			List<Spur2> spurs2Remove = new ArrayList<>();
			for (Spur2 spur2 : spurList) {
				if (spur2.getSpurFrequencyStop() > getPulseRate()){
					spurs2Remove.add(spur2);
				}
			}
			spurList.removeAll(spurs2Remove);
		}
		return spurList;
	}
	
	public List<Marker> getMarkers() {
		return markers;
	}
	
	/**
	 * A chart paired with the on-screen size and data area it had when saved.
	 */
	public static final class Panel implements Serializable{
		public JFreeChart chart;
		
		public Rectangle2D screenDataArea;
		
		public Dimension size;
	}
	
	/**
	 * Its values are copied one to one from the chart panel's jitter object; range is JFreeChart's
	 * pair of lower and upper bounds.
	 */
	public static final class Jitter implements Serializable{
		public double fC;
		
	    public double jitter;
	    
	    public double pm;
	    
	    public double fm;
	    
	    public double intPhn;
	    
	    public Range range;
	}
	
	public static final class MeasurementInfo implements Serializable{
		public PlotDataset2.PlotMeasurementType type;
		
		public boolean pulsed;
		public double pulseRate;
		public double dutyCycle;
		public double pulseWidth;
		
		public Reference reference;
		public double offsetMin;
		public double offsetMax;
		/** Reference signal mode */
		public APDevice.ReferenceMode refMode;
		
		/** Pre-determined (definite) sampling resolution <code>[res_min, res_max]</code> */
		public int[] sampRes;

		public SignalPanel.FrequencyRange freqRg;
		public double manFreq;
		public Config.RefChannelConfig refCh1;
		public Config.RefChannelConfig refCh2;
		public Config.SupTypConfig sup1;
		public Config.SupTypConfig sup2;
		public Config.SupTypConfig dut;
		
		public int aver;
		public int corr;
		public double fBW;
		public double fC;
		public double p;
		
		public double kPhiA;
		public double kPhiB;
		
		public double sensA;
		public double sensB;
		public double ifGain;
		
		public double totalMeasurementTime;
		public Date timeStamp;
		public String deviceSerial;
		public String deviceFW;
		public String deviceDescription;
		public String guiVersion;
				
		/**
		 * Values of fC below 1e9 are shown in MHz with six decimals, and values from 1e9 up in GHz
		 * with nine. For example, 100e6 gives 100.000000 MHz and 2.4e9 gives 2.400000000 GHz, with
		 * the decimal separator following the locale. Zero, negative values and NaN give "-"
		 * because the fC > 0 test fails.
		 */
		public String getDUTFreqStr() {
			if (fC > 0){
				if (fC < 1e9){
					return String.format("%.6f MHz", fC / 1e6);
				} else {
					return String.format("%.9f GHz", fC / 1e9);
				}
			} else {
				return "-";
			}
		}
	}
}
