/*
 * Holds one measured trace for a chart, plus the series derived from it: a smoothed copy, spur
 * series in two units, an optional relative noise floor, and the display and measurement settings.
 * The constructor and setData copy the incoming series and spur list, then prepareDataArrays
 * computes the smoothed and spur series and gives every series a fresh key. getDataSeries builds
 * the displayed trace on demand. It smooths with the setup's aperture, cuts gaps at spurs and
 * applies the dB shift, and getFullData splices spur points into that result. The spur unit in the
 * global plot configuration decides which spur series and which gap bounds are used.
 */
package dorrito.apph.data.plot.dataset;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.security.Log;
import dorrito.apph.config.Reference;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

@SuppressWarnings("restriction")
public class PlotDataset3 
{
    private static final long serialVersionUID = -8002531834874722222L;
    public static final Object PLOTDATASET_SYNCER = new Object();
    /**
     * Counter shared by all instances; each constructor call takes the next value as its index, so
     * the first dataset gets 1 and that number appears in every key it builds.
     */
    private static int keyIndex = 0;
	
	/**
	 * Reference to the plotPanel this dataset 
	 * belongs to to enable permission-features
	 */
	public transient PlotPanel plotPanel = null;
	
	private int index = 0;
	
	/**
	 * The stored trace. It is always a copy of the series handed in, so later changes by the
	 * caller do not reach it.
	 */
	private XYSeries data;
	/**
	 * Smoothed with the fixed aperture used in calculateSmoothedData and already shifted, unlike
	 * the cached display series.
	 */
	private XYSeries smoothed;
	private XYSeries spurRaw;
	private XYSeries spurPower;
	/**
	 * Interleaved pairs, as read by getPlotRelativeNoisefloor: even indices hold frequencies and
	 * odd indices hold the values.
	 */
	private double[] relativeNoiseFloor;
	
	/**
	 * Kept by reference, so setMeasurementType changes the object the caller passed in.
	 */
	private final MeasurementInfo measInfo;
	
	private final PlotSetup plotSetup;
	
	private ArrayList<Spur2> spurList;
	
    public static class PlotMeasurementInfo
    {
        
    }
    
    public static class NoiseMeasurementInfo extends PlotMeasurementInfo
    {
        public boolean pulsed = false;
    }

    public static class MeasurementInfo
    {
        public PlotMeasurementType type = PlotMeasurementType.ABSOLUTE_PHASENOISE;
        
        public Date timeStamp;
        public String deviceSerial;
        public String deviceFW;
        public String deviceDescription;
        public String guiVersion;
        
        /**
         * Returns a PNMeasurementInfo copy only for that subtype; every other case yields a plain
         * MeasurementInfo with just the type and timestamp.
         */
        public @Override MeasurementInfo clone()
        {
            // Only absolute phase noise keeps its subtype fields. All other types, including NONE,
            // fall through and lose everything except the type and timestamp. A plain MeasurementInfo
            // of type ABSOLUTE_PHASENOISE also falls through, as it has no subtype fields.
            if(this.type == PlotMeasurementType.ABSOLUTE_PHASENOISE && this instanceof PNMeasurementInfo)
            {
                PNMeasurementInfo pnInfo = (PNMeasurementInfo)this;
                return new PNMeasurementInfo(this.type, pnInfo.reference, pnInfo.pulsed, pnInfo.pulseRate, pnInfo.pulseWidth, pnInfo.dutyCycle, pnInfo.aver, pnInfo.corr, pnInfo.fBW, pnInfo.fC, pnInfo.p, pnInfo.kPhiA, pnInfo.kPhiB, pnInfo.sensA, pnInfo.sensB, pnInfo.ifGain, pnInfo.totalMeasurementTime, this.timeStamp, pnInfo.deviceSerial, pnInfo.deviceFW, pnInfo.deviceDescription, pnInfo.guiVersion);
            }
            else if(this.type == PlotMeasurementType.ADDITIVE_PHASENOISE)
            {
            }
            else if(this.type == PlotMeasurementType.AMPLITUDE_NOISE)
            {
            }
            else if(this.type == PlotMeasurementType.BASEBAND)
            {
            }
            else if(this.type == PlotMeasurementType.SPECTRUM_MONITORING)
            {
            }
            else if(this.type == PlotMeasurementType.TIME_STABILITY)
            {
            }
            else if(this.type == PlotMeasurementType.TRANSIENT_ANALYSIS)
            {
            }
            else if(this.type == PlotMeasurementType.VCO_CHARACTERIZATION)
            {
                
            }
            
            MeasurementInfo ret = new MeasurementInfo();
            ret.type = this.type;
            ret.timeStamp = this.timeStamp;
            return ret;
        }
    }
    
	public static class PNMeasurementInfo extends MeasurementInfo
	{
        /**
         * The pulse fields are read by getSpurList through isPulsed and getPulseRate to drop spurs
         * above the pulse rate.
         */
        public boolean pulsed = false;
        public double pulseRate = 0d;
        public double dutyCycle = 0d;
        public double pulseWidth = 0d;
        
        public Reference reference = null;
        
        public int aver;
        public int corr;
        public double fBW;
        public double fC;
        public double p;
        public double kPhiA = Double.NaN;
        public double kPhiB = Double.NaN;
        public double sensA = Double.NaN;
        public double sensB = Double.NaN;
        public double ifGain;
        public double totalMeasurementTime = -1d;
        
        /**
         * The argument order is pulseRate, pulseWidth, dutyCycle, which differs from the field
         * order above; keep callers in line with the parameter list.
         */
        public PNMeasurementInfo(PlotMeasurementType type, Reference reference, boolean pulsed, double pulseRate, double pulseWidth, double dutyCycle, int aver, int corr, double fBW, double fC, double p, double kPhiA, double kPhiB, double sensA, double sensB, double ifGain, double totalMeasurementTime, Date timeStamp, String deviceSerial, String deviceFW, String deviceDescription, String guiVersion)
        {
            this.type = type;
            this.pulsed = pulsed;
            this.pulseRate = pulseRate;
            this.pulseWidth = pulseWidth;
            this.dutyCycle = dutyCycle;
            this.reference = reference;
            
            this.aver = aver;
            this.corr = corr;
            this.fBW = fBW;
            this.fC = fC;
            this.p = p;
            this.kPhiA = kPhiA;
            this.kPhiB = kPhiB;
            this.sensA = sensA;
            this.sensB = sensB;
            this.ifGain = ifGain;
            this.totalMeasurementTime = totalMeasurementTime;
            
            this.timeStamp = timeStamp;
            this.deviceSerial = deviceSerial;
            this.deviceFW = deviceFW;
            this.deviceDescription = deviceDescription;
            this.guiVersion = guiVersion;
        }
        
        public @Override PNMeasurementInfo clone()
        {
            // The Reference and Date objects are passed on as the same references, so the copy
            // shares them with the original.
            return new PNMeasurementInfo(this.type, this.reference, this.pulsed, this.pulseRate, this.pulseWidth, this.dutyCycle, this.aver, this.corr, this.fBW, this.fC, this.p, this.kPhiA, this.kPhiB, this.sensA, this.sensB, this.ifGain, this.totalMeasurementTime, this.timeStamp, this.deviceSerial, this.deviceFW, this.deviceDescription, this.guiVersion);
        }
	}
	
	public static class PlotSetup
	{
	    public String nameStr = "";
        public APAxes axes = null;
        /**
         * The base colour of the trace; getSmoothedColor derives the overlay colour from it.
         */
        public Color dataColor = Color.red;
        public boolean visible = false;
        public boolean selected = false;
        public double smoothingAperture = 0.0;
        public double shiftDB = 0.0;
        public boolean showRelativeNoisefloor = false;
        public boolean showSmoothed = false;
        public boolean showSpur = false;
        public double spurMargin = 0.0;
        /**
         * getLineWidth and setLineWidth both clamp to at least 1.
         */
        public int lineWidth = 2; // min.: 1
	    
	    public PlotSetup(String nameStr, APAxes axes, Color dataColor, boolean visible, boolean selected, double smoothingAperture, double shiftDB, boolean showRelativeNoisefloor, boolean showSmoothed,
	            boolean showSpur, double spurMargin)
	    {
	        this.nameStr = nameStr;
	        this.axes = axes;
	        this.dataColor = dataColor;
	        this.visible = visible;
	        this.selected = selected;
	        this.smoothingAperture = smoothingAperture;
	        this.shiftDB = shiftDB;
	        this.showRelativeNoisefloor = showRelativeNoisefloor;
	        this.showSmoothed = showSmoothed;
	        this.showSpur = showSpur;
	        this.spurMargin = spurMargin;
	    }
	    
	    public @Override PlotSetup clone()
	    {
	        // Passes the same APAxes object, so setUnit on either setup changes the units seen by
	        // both.
	        return new PlotSetup(this.nameStr, this.axes, this.dataColor, this.visible, this.selected, this.smoothingAperture, this.shiftDB, this.showRelativeNoisefloor, this.showSmoothed, this.showSpur, this.spurMargin);
	    }
	    
	}
	
    public static enum PlotMeasurementType
    {
        /**
         * Each description is looked up through Lang once, when the enum is initialized, so it
         * stays in the language active at that moment.
         */
        ABSOLUTE_PHASENOISE(Lang.get(Str.MODE_ABSOLUTE_PHASENOISE)),
        ADDITIVE_PHASENOISE(Lang.get(Str.MODE_ADDITIVE_PHASENOISE)),
        BASEBAND(Lang.get(Str.MODE_FFT_ANALYZER)),
        TRANSIENT_ANALYSIS(Lang.get(Str.MODE_TRANSIENT_ANALYZER)),
        VCO_CHARACTERIZATION(Lang.get(Str.MODE_VCO_CHARACTERIZATION)),
        SPECTRUM_MONITORING(Lang.get(Str.MODE_SPECTRUM_MONITORING)),
        AMPLITUDE_NOISE(Lang.get(Str.MODE_AMPLITUDE_NOISE)),
        TIME_STABILITY(Lang.get(Str.MODE_TIME_STABILITY)),
        NONE("");
        
        private final String desc;
        
        PlotMeasurementType(String desc)
        {
            this.desc = desc;
        }
        
        public String getDesc()
        {
            return this.desc;
        }
    }
    
    /**
     * Constructor for a PlotDataset<br>
     * 
     * @param plotPanel
     * @param data
     * @param relativeNoiseFloor
     * @param mInfo
     * @param plotSetup
     * @param spurList
     */
	public PlotDataset3(PlotPanel plotPanel, XYSeries data, double[] relativeNoiseFloor, MeasurementInfo mInfo, PlotSetup plotSetup, List<Spur2> spurList) 
	{
	    // Pre-increment means the counter and this index both hold the new value, for example 1
	    // for the first dataset created.
	    index = ++keyIndex;
	    
		this.plotPanel = plotPanel;
	    this.measInfo = mInfo;
        this.plotSetup = plotSetup;
        
        // A panel that refuses more visible data forces the dataset hidden, whatever the setup
        // requested; without a panel the setup's flag is kept.
        this.plotSetup.visible = plotPanel != null && !plotPanel.allowSetVisible() ? false : this.plotSetup.visible;
		// A shallow copy of the list: spurs removed later by getSpurList leave the caller's list
		// intact, but the Spur2 objects themselves are shared.
		this.spurList = spurList == null ? new ArrayList<Spur2>() : new ArrayList<Spur2>(spurList);

		// The data must be set before prepareDataArrays, which smooths it and reads the spurs
		// against it.
		this.data = cloneSeries(data, getKey()); 
		prepareDataArrays();
		
		// Relative Noisefloor
		if(relativeNoiseFloor != null)
		{
    		this.relativeNoiseFloor = new double[relativeNoiseFloor.length];
            System.arraycopy(relativeNoiseFloor, 0, this.relativeNoiseFloor, 0, relativeNoiseFloor.length);
		}
	}
	
	public void setData(XYSeries data, double[] relativeNoiseFloor, List<Spur2> spurList)
	{
	    // setData redoes the constructor's steps but leaves the index, setup and measurement info
	    // as they are.
	    this.spurList = spurList == null ? new ArrayList<Spur2>() : new ArrayList<Spur2>(spurList);

        this.data = cloneSeries(data, getKey()); 
        prepareDataArrays();
        
        // Relative Noisefloor
        if(relativeNoiseFloor != null)
        {
            this.relativeNoiseFloor = new double[relativeNoiseFloor.length];
            System.arraycopy(relativeNoiseFloor, 0, this.relativeNoiseFloor, 0, relativeNoiseFloor.length);
        }
	}
	
	/**
	 * Smoothing and spur series are rebuilt from the current data and spur list, then refreshKeys
	 * hands all four series new random keys.
	 */
	private void prepareDataArrays()
	{
        // Calculate data
        calculateSmoothedData();
        calculateSpuriousData();
	    refreshKeys();
	}
	
	public MeasurementInfo getMeasurementInfo()
	{
	    return this.measInfo;
	}
	
	public PlotSetup getPlotSetup()
	{
	    return this.plotSetup;
	}
	
	public XYSeries getOriginalData()
	{
	    return this.data;
	}
    
    /**
     * Cache state for getDataSeries: the built series and the settings it was built with; -1 for
     * aperture and margin starts them off unequal to any real setting.
     */
    private XYSeries lastData_series = null;
    private double lastData_smoothingAperture = -1;
    private double lastData_lastSpurMargin = -1;
    private boolean lastData_showSpur = false;
    private eUnit lastData_spurUnit = eUnit.Hz;
    
    /**
     * Compares each remembered setting with the current plot setup and the configured spur unit.
     */
    private boolean checkRefreshNeccessary_data()
    {
        if(this.lastData_series == null) return true;
        else if(this.lastData_smoothingAperture != this.plotSetup.smoothingAperture) return true;
        else if(this.lastData_showSpur != this.plotSetup.showSpur) return true;
        else if(this.lastData_lastSpurMargin != this.plotSetup.spurMargin) return true;
        else if(this.lastData_spurUnit != ConfigManager.getConfig().getMainPlotConfiguration().spurUnit) return true;
        else return true;
    }
    
    /**
     * Must run after a rebuild so the remembered values match the settings that built the cached
     * series.
     */
    private void rememberLastSettings_data()
    {
        this.lastData_smoothingAperture = this.plotSetup.smoothingAperture;
        this.lastData_showSpur = this.plotSetup.showSpur;
        this.lastData_lastSpurMargin = this.plotSetup.spurMargin;
        this.lastData_spurUnit = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;
    }
	
    /**
     * Returns only the "main-data"
     * 
     * @return
     */
	public XYSeries getDataSeries()
	{
	    // When a rebuild runs, the series is smoothed from the stored data, so gaps and shift from
	    // an earlier build never pile up.
	    if(this.checkRefreshNeccessary_data())
	    {
	        this.lastData_series = this.smooth(this.data, this.plotSetup.smoothingAperture);
	        
	        if(this.lastData_series != null)
	        {
		    	if (this.plotSetup.showSpur) 
		    	{
		    		eUnit spurUnit = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;
		    		for (Spur2 spur : this.getSpurList()) 
		    		{
		    			// Open gap only if spur margin is exceeded
		    			if (spur.getSpurThreshold(spurUnit) <= this.plotSetup.spurMargin) continue;
		    			
		    			// For units other than dBc/Hz the gap spans 1 on the x axis, centred on
		    			// the spur frequency, for example 999.5 to 1000.5 for a spur at 1000.
		    			double freqSpurStart = spur.getSpurFrequency() - 0.5;
		    			double freqSpurStop = spur.getSpurFrequency() + 0.5;
		    			if(spurUnit == eUnit.dBc_p_Hz)
		    			{
		    			    freqSpurStart = spur.getSpurFrequencyStart();
		    			    freqSpurStop = spur.getSpurFrequencyStop();
		    			}
		    		    
		    			// Needs a non-empty second row of spur data, since its first and last
		    			// entries become the values at the gap edges.
		    			if(spur.getSpurData().length > 0 && spur.getSpurData()[1].length > 0)
		    			{
		    		    	// Walking from the end keeps the indices of items not yet visited
		    		    	// valid while items are removed.
		    		    	for (int i = this.lastData_series.getItemCount() - 1; i >= 0; --i) 
		    		    	{
		    		    		XYDataItem item = this.lastData_series.getDataItem(i);
		    		    		if (item.getXValue() >= freqSpurStart && item.getXValue() <= freqSpurStop) 
		    		    		{
		    		    			this.lastData_series.remove(i);
		    		    		}
		    		    	}
			
		    		    	// Three points replace the removed stretch: the start edge, a NaN at
		    		    	// the spur frequency that breaks the drawn line, and the stop edge. A
		    		    	// series built with only a key sorts by x, so they land in order.
		    		    	this.lastData_series.add(freqSpurStart, spurUnit == eUnit.dBc_p_Hz ? spur.getSpurData()[1][0] : spur.getReplacement());
		    		    	this.lastData_series.add(spur.getSpurFrequency(), Double.NaN);
		    		    	this.lastData_series.add(freqSpurStop, spurUnit == eUnit.dBc_p_Hz ?  spur.getSpurData()[1][spur.getSpurData()[0].length - 1] : spur.getReplacement());
		    			}
		    		}
		    	}
	        }
            
            // Apply shift 
            this.lastData_series = this.applyShiftToSeries(lastData_series);
	        
	        this.rememberLastSettings_data();
	    }
	    
		return this.lastData_series;
	}
	
	/**
     * Returns only the "spur-data"
     * 
     * @return
     */
	public XYSeries getSpurData()
	{
	    // Power spurs are shown for dBc; any other configured unit gets the raw spur series.
	    if(ConfigManager.getConfig().getMainPlotConfiguration().spurUnit == eUnit.dBc)
	    {
	        // Returns a copy with a fresh key each time, so callers can change it without touching
	        // the stored spur series.
	        return cloneSeries(this.spurPower, getPowerKey());
	    }
	    else
	    {
	        return cloneSeries(this.spurRaw, getRawKey());
	    }
	}

	/**
	 * Returns only the smoothed data
	 * 
	 * @return
	 */
	public XYSeries getSmoothedData() 
	{
		// A fresh copy on every call, keyed anew, like getSpurData.
		return cloneSeries(smoothed, getSmoothedKey());
	}
	
    // Full-Data cached separately
    private XYSeries lastFullData_series = null;
    private double lastFullData_smoothingAperture = -1;
    private double lastFullData_lastSpurMargin = -1;
    private boolean lastFullData_showSpur = false;
    private eUnit lastFullData_spurUnit = eUnit.Hz;
    
    private boolean checkRefreshNeccessary_dataFull()
    {
        if(this.lastFullData_series == null) return true;
        else if(this.lastFullData_smoothingAperture != this.plotSetup.smoothingAperture) return true;
        else if(this.lastFullData_showSpur != this.plotSetup.showSpur) return true;
        else if(this.lastFullData_lastSpurMargin != this.plotSetup.spurMargin) return true;
        else if(this.lastFullData_spurUnit != ConfigManager.getConfig().getMainPlotConfiguration().spurUnit) return true;
        else return true;
    }
    
    private void rememberLastSettings_dataFull()
    {
        this.lastFullData_smoothingAperture = this.plotSetup.smoothingAperture;
        this.lastFullData_showSpur = this.plotSetup.showSpur;
        this.lastFullData_lastSpurMargin = this.plotSetup.spurMargin;
        this.lastFullData_spurUnit = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;
    }
	
	/**
	 * Returns "main-data" combined with the calculated carrier-"spur"
	 *  
	 * @return
	 */
	public XYSeries getFullData() 
	{
	    if(this.checkRefreshNeccessary_dataFull())
	    {
	        // This is the very series object cached by getDataSeries, not a copy, so the removals
	        // and additions below show up in that cached object too.
	        this.lastFullData_series = getDataSeries();
	    
	        if (this.plotSetup.showSpur) 
	        {
	            for (int i = this.lastFullData_series.getItemCount() - 1; i >= 0; --i) 
	            {
	                XYDataItem item = this.lastFullData_series.getDataItem(i);
	                // Takes out the NaN markers that getDataSeries placed at each spur frequency,
	                // so the spur points added next fill the gaps.
	                if(Double.isNaN(item.getYValue()))
	                {
	                    this.lastFullData_series.remove(i);
	                }
	            } 
	        
	        
                XYSeries spurs = getSpurData();
                for (int i = 0; i < spurs.getItemCount(); i++) 
                {
                    XYDataItem item = spurs.getDataItem(i);
                    if (!Double.isNaN(item.getYValue())) 
                    {
                        // Adding without notification and firing once after the loop avoids a
                        // change event per point.
                        this.lastFullData_series.add(item, false);
                    }
                }
                this.lastFullData_series.fireSeriesChanged();
	        }
            
            this.rememberLastSettings_dataFull();
	    }
	    
		return this.lastFullData_series;
	}

    /**
     * Get list of spurious signals.
     *
     * @return Spurious signals
     */
    public ArrayList<Spur2> getSpurList() 
    {
        // Hide all spurs that are above the pulse rate if it's a pulsed measurement
        if (this.isPulsed() && this.getMeasurementInfo().type != PlotMeasurementType.ADDITIVE_PHASENOISE) 
        {
            List<Spur2> spursToRemove = new ArrayList<Spur2>();
            for (Spur2 spur : spurList) 
            {
                // A spur is dropped when its stop frequency lies above the pulse rate, for example
                // a spur ending at 1.2 kHz when the rate is 1 kHz.
                if (spur.getSpurFrequencyStop() > this.getPulseRate()) 
                {
                    spursToRemove.add(spur);
                }
            }
        
            this.spurList.removeAll(spursToRemove);
        }
        
        return this.spurList;
    }
    
    /**
     * Returns whether the dataset has been acquired with pulsing
     * @return
     */
    public boolean isPulsed()
    {
        // Requires the measurement info to be a PNMeasurementInfo; any other type makes the cast
        // throw a ClassCastException. The getters below that cast carry the same requirement.
        return ((PNMeasurementInfo)this.measInfo).pulsed;
    }
    
    /**
     * Returns the pulse-rate (if acquired with pulsing)
     * otherwise 0.0
     * @return
     */
    public double getPulseRate()
    {
        return ((PNMeasurementInfo)this.measInfo).pulseRate;
    }

    /**
     * Returns the duty-cycle (if acquired with pulsing)
     * otherwise 0.0
     * @return
     */
    public double getDutyCycle()
    {
        return ((PNMeasurementInfo)this.measInfo).dutyCycle;
    }
    
	/**
	 * Returns name of the dataset
	 * @return name of the dataset
	 */
	public String getName() 
	{
		return plotSetup.nameStr;
	}
	
	/**
     * Sets the name of the dataset
     * @return this dataset
     */
	public PlotDataset3 setName(String name)
	{
	    this.plotSetup.nameStr = name;
	    // The name is part of every key, so the series keys are rebuilt to carry the new name.
	    this.refreshKeys();
		return this;
	}
	
	/**
	 * Returns the Linewidth
	 * with which this dataset shall 
	 * be plotted.
	 * 
	 * Min.: 1, Max:Integer.Max
	 * @return
	 */
	public int getLineWidth()
	{
	    // Clamping here also covers values written straight into the public setup field; 0 or -3
	    // come back as 1.
	    return Math.max(1, this.plotSetup.lineWidth);
	}
	
	/**
     * Sets the Linewidth
     * with which this dataset shall 
     * be plotted
     * 
     * @param newWidth (Min: 1)
     */
    public void setLineWidth(int newWidth)
    {
        this.plotSetup.lineWidth = Math.max(1, newWidth);
    }

    public static final Random r = new Random();
	
	public String getKey() 
	{
	    // A new random int is drawn on every call, so two calls for the same dataset give
	    // different keys, for example "A_3-" followed by the number; a negative number shows a
	    // second dash.
	    return this.plotSetup.nameStr + "_" + this.index + "-" + r.nextInt();
	}
	
	public String getPowerKey() 
	{
	    return this.plotSetup.nameStr + "_" + "Power" + "_" + this.index + "-" + r.nextInt();
	}
	
	public String getRawKey() 
	{
	    return this.plotSetup.nameStr + "_" + "Raw" + "_" + this.index + "-" + r.nextInt();
	}
	
	public String getSmoothedKey() 
	{
	    return this.plotSetup.nameStr + "_" + "smoothed" + "_" + this.index + "-" + r.nextInt();
	}
	
	public Color getSmoothedColor() 
	{
		int r = this.plotSetup.dataColor.getRed();
		int g = this.plotSetup.dataColor.getGreen();
		int b = this.plotSetup.dataColor.getBlue();
		// Halves each channel and makes the colour half transparent: red (255,0,0) becomes
		// (127,0,0) with alpha 128.
		return new Color((int) (r * 0.5), (int) (g * 0.5), (int) (b * 0.5), 128);
	}
	
	public Color getSpurColor() 
	{
		return Color.darkGray;
	}
	
	public Color getColor() 
	{
		return this.plotSetup.dataColor;
	}
	
	public PlotDataset3 setColor(Color c) 
	{
	    this.plotSetup.dataColor = c;
		return this;
	}
	
	public boolean isVisible() 
	{
		return this.plotSetup.visible;
	}
	
	public PlotDataset3 setVisible(boolean visible, boolean override)
	{
	    // Hiding is always allowed; only making the dataset visible is subject to the panel's
	    // limit.
	    if(!visible)
	    {
	        this.plotSetup.visible = visible;
	    }
	    else
	    {
	        // Showing goes through when forced, when there is no panel, or when the panel still
	        // allows it; otherwise a short notice appears and visibility is left unchanged.
	        if(override || this.plotPanel == null || this.plotPanel.allowSetVisible())
	        {
	            this.plotSetup.visible = visible;
	        }
	        else
	        {
	            APDialogFactory.showShortInformation(2000, Lang.get(Str.DIALOG_TOOMANYDATAPOINTS));
	        }
	    }
		
		return this;
	}
	
	public PlotDataset3 setVisible(boolean visible) 
	{
		// Never forces visibility, so the panel's limit applies.
		return setVisible(visible, false);
	}
	
	public boolean isSelected()
	{
	    return this.plotSetup.selected;
	}
	
	public PlotDataset3 setSelected(boolean selected)
	{
	    this.plotSetup.selected = selected;
	    return this;
	}
	
	public eUnit getxUnit () 
	{
	    return this.plotSetup.axes.xUnit;
	}
	
	public eUnit getyUnit () 
	{
	    return this.plotSetup.axes.yUnit;
	}
	
	public PlotDataset3 setUnit (eUnit xUnit, eUnit yUnit) 
	{
	    // Writes into the shared APAxes object, so every setup holding the same axes sees the new
	    // units.
	    this.plotSetup.axes.xUnit = xUnit;
	    this.plotSetup.axes.yUnit = yUnit;
	    
	    return this;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	public PlotDataset3 clear() 
	{
		// Empties the stored series in place; the smoothed and spur series are rebuilt, but the
		// keys are left as they are.
		this.data.clear();
		calculateSmoothedData();
		calculateSpuriousData();
		return this;
	}

	public int getNCorr() 
	{
		return ((PNMeasurementInfo)this.measInfo).corr;
	}

	public int getNAver() 
	{
		return ((PNMeasurementInfo)this.measInfo).aver;
	}
	
	public boolean isShowSpur()
	{
	    return this.plotSetup.showSpur;
	}
	
	public double getSpurMargin()
	{
	    return this.plotSetup.spurMargin;
	}
	
	public double getSmoothingAperture()
	{
	    return this.plotSetup.smoothingAperture;
	}
	
	private double getConvertedShiftDB()
	{
	    // For nV/√Hz the dB shift becomes an amplitude factor, sqrt(10^(dB/10)): 20 dB gives 10
	    // and 6 dB gives about 1.995. Other units keep the plain dB value, which is added.
	    return this.plotSetup.axes.yUnit == eUnit.nV_p_sqrt_Hz ? Math.sqrt(Math.pow(10d, this.plotSetup.shiftDB / 10d)) : this.plotSetup.shiftDB;
	}
	
	public PlotDataset3 setShiftDB(double shiftDB)
	{
	    this.plotSetup.shiftDB = shiftDB;
	    // Shift the spurs, too
	    for (Spur2 spur : getSpurList()) 
	    {
            spur.setShiftDB(shiftDB);
	    }
	    
	    // Only the smoothed and spur series are rebuilt here; the display series picks up the new
	    // shift on its next rebuild in getDataSeries.
	    calculateSmoothedData();
        calculateSpuriousData();
	    
	    return this;
	}
	
	public double getShiftDB()
	{
	    return this.plotSetup.shiftDB;
	}
	
	public PlotDataset3 setSpurHandling(boolean enabled, double margin)
	{
	    this.plotSetup.showSpur = enabled;
	    this.plotSetup.spurMargin = margin;
	    // The display caches compare showSpur and spurMargin, so getDataSeries and getFullData
	    // pick up the change on their own.
	    this.calculateSpuriousData();
	    return this;
	}
	
	public PlotDataset3 setSmoothing(double aperture)
	{
	    // Nothing is recomputed; getDataSeries reads the new aperture on its next rebuild, while
	    // the smoothed overlay keeps its fixed aperture.
	    this.plotSetup.smoothingAperture = aperture;
	    return this;
	}
	
	public PlotDataset3 copy()
	{
	    // Series and arrays are duplicated by the constructor; the spurs are copied here.
	    return new PlotDataset3(this.plotPanel, this.data, this.relativeNoiseFloor, this.measInfo.clone(), this.plotSetup.clone(), this.spurList.stream().map(Spur2::new).toList());
	}
	
	public PlotDataset3 setShowRelativeNoisefloor(boolean enabled)
    {
        this.plotSetup.showRelativeNoisefloor = enabled;
        return this;
    }
	
	public PlotDataset3 setShowSmoothedOverlay(boolean enabled)
	{
	    this.plotSetup.showSmoothed = enabled;
	    return this;
	}
	
	public boolean isShowRelativeNoiseFloor()
	{
	    return this.plotSetup.showRelativeNoisefloor;
	}
	
	public boolean isShowSmoothedOverlay()
	{
	    return this.plotSetup.showSmoothed;
	}
	
	/**
	 * Stores a copy of a non-null array; null removes the noise floor.
	 */
	public PlotDataset3 setRelativeNoisefloor(double[] relativeNoiseFloor)
	{
	    if(relativeNoiseFloor != null)
        {
            this.relativeNoiseFloor = new double[relativeNoiseFloor.length];
            System.arraycopy(relativeNoiseFloor, 0, this.relativeNoiseFloor, 0, relativeNoiseFloor.length);
        }
	    else
	    {
	        this.relativeNoiseFloor = null;
	    }
	    
	    return this;
	}
	
	public double[] getRelativeNoisefloor()
	{
	    // Returns the stored array itself, so changes by the caller alter this dataset.
	    return this.relativeNoiseFloor;
	}
	
	/**
	 * Returns the relative-noisefloor that can be
	 * combined with the rest of the plot-dataset into
	 * a graph, meaning: The shift will be incorporated
	 * into the values that are being returned
	 * @return
	 */
	public double[] getPlotRelativeNoisefloor()
	{
	    // Works on a new array, so the stored noise floor stays unshifted. With a shift of 3 dB,
	    // {10, -150, 100, -160} becomes {10, -147, 100, -157}.
	    if(this.relativeNoiseFloor == null) return null;
	    double[] plotNoisefloor = new double[this.relativeNoiseFloor.length];
	    double shiftDB = getConvertedShiftDB();
	    for(int i = 0; i < plotNoisefloor.length; i++)
	    {
	        if(i % 2 == 0) plotNoisefloor[i] = this.relativeNoiseFloor[i]; // Frq
	        else
	        {
	            // Values are multiplied by the amplitude factor for nV/√Hz and offset by the dB
	            // shift otherwise, matching applyShiftToSeries.
	            if(this.plotSetup.axes.yUnit == eUnit.nV_p_sqrt_Hz) plotNoisefloor[i] = this.relativeNoiseFloor[i] * shiftDB;
	            else plotNoisefloor[i] = this.relativeNoiseFloor[i] + shiftDB;
	        }
	    }
	    
	    return plotNoisefloor;
	}
	
	/**
	 * Returns the unit of the relativeNoisefloor to be
	 * plotted correctly inside the diagram associated
	 * with the dataset
	 * @return
	 */
	public eUnit getRelativeNoisefloorUnit()
	{
	    // Always dBc/Hz, whatever units the axes are set to.
	    return eUnit.dBc_p_Hz;
	}
	
	public PlotMeasurementType getMeasurementType()
	{
	    return this.measInfo.type;
	}
	
	public PlotDataset3 setMeasurementType(PlotMeasurementType type)
	{
	    // Changes the shared measurement info object rather than a copy.
	    this.measInfo.type = type;
	    return this;
	}
	
	public Reference getReference()
	{
	    return ((PNMeasurementInfo)this.measInfo).reference;
	}
	
	private void refreshKeys()
	{
	    // Each series is checked for null, because cloneSeries can return null and the smoothed
	    // series is null when there is no data.
	    if(this.data != null)
	    {
	        this.data.setKey(getKey());
	    }
        if(this.smoothed != null)
        {
            this.smoothed.setKey(getSmoothedKey());
        }
        if(this.spurRaw != null)
        {
            this.spurRaw.setKey(getRawKey());
        }
        if(this.spurPower != null)
        {
            this.spurPower.setKey(getPowerKey());
        }
	}
	
	private void calculateSmoothedData()
	{
	    if(this.data == null)
        {
            this.smoothed = null;
        }
        else
        {
            // Uses a fixed aperture of 2E-2, independent of the setup: 500 points give 10, which
            // is made odd, so an 11-point window.
            this.smoothed = applyShiftToSeries(smooth(this.data, 2E-2));
            this.smoothed.setKey(getSmoothedKey());
        }
	}
	
	private void calculateSpuriousData()
	{
	    // Both spur series start empty on every call; with no data they stay empty.
	    this.spurRaw = new XYSeries(getRawKey());
	    this.spurPower = new XYSeries(getPowerKey());
	    
	    if(this.data == null)
        {
            return;
        }

        for (Spur2 spur : getSpurList()) 
        {
            // Each spur is checked separately against the margin in each unit, so it may appear in
            // the power series, the raw series, both or neither.
            if(spur.getSpurThreshold(eUnit.dBc) > this.plotSetup.spurMargin)
            {
                spur.apply(this.spurPower, eUnit.dBc, true);
            }
            
            if(spur.getSpurThreshold(eUnit.dBc_p_Hz) > this.plotSetup.spurMargin)
            {
                spur.apply(this.spurRaw, eUnit.dBc_p_Hz, true);
            }
        }
	}
	
	/**
	 * Smoothing function.
	 *
	 * @param series Data to be smoothed
	 *
	 * @param apperture Smoothing aperture on range from 0...1 (0 deactivates smoothing, 1 boxcar)
	 *
	 * @return Smoothed data 
	 */
	private XYSeries smooth(XYSeries series, double apperture) 
	{
		// Get aperture in points
		int pts = (int) (series.getItemCount() * apperture);
		// The window size is forced to be odd so it can be centred on each point: 100 points at
		// 0.02 give 2, which becomes 3.
		if (pts < 1) pts = 1;
		if (pts % 2 == 0) pts += 1;

		// Only smooth if more than 1 point is requested
		if (pts == 1 || series.getItemCount() <= 1) 
		{
			// With a one-point window, or at most one item, the data is copied unchanged, under a
			// fresh key.
			return cloneSeries(series, getKey());
		} 
		else 
		{
			XYSeries smoothedSeries = new XYSeries(series.getKey());
		
			// Calculate sum of neighbouring points
			double sum = 0.0;
			double factor = 1.0 / pts;
			// Primes the running sum as if the window were centred just before index 0, with
			// out-of-range indices clamped to the first item. For a 3-point window this adds item
			// 0 three times.
			for (int i = - pts / 2 - 1; i < (pts / 2); i ++) 
			{
				// Use first point if index is below zero
				if (i < 0) 
				{
					sum += series.getDataItem(0).getYValue();
				} 
				else 
				{
					sum += series.getDataItem(i).getYValue();
				}
			}
			
			// Update every point
			final int cachedSize = series.getItemCount();
			double y;
			// Each step removes the item that leaves the window and adds the one that enters it.
			// For a 3-point window, index 0 averages y0, y0 and y1, and index 1 averages y0, y1
			// and y2.
			for (int i = 0; i < cachedSize; i++) 
			{
				// Subtract first item of current range
				if (i - pts / 2 - 1 > 0) 
				{
					sum -= series.getDataItem(i - pts / 2 - 1).getYValue();
				} else {
					sum -= series.getDataItem(0).getYValue();
				}
				// Add last item of next range
				if (i + pts / 2 < cachedSize) 
				{
					sum += series.getDataItem(i + pts / 2).getYValue();
				} 
				else 
				{
					// Past the end the last item is repeated, so the final point averages toward
					// the last value instead of shrinking the window.
					sum += series.getDataItem(cachedSize - 1).getYValue();
				}

				// Add item to the new series
				y = sum * factor;
								
				// Adding without notification and firing once afterwards avoids a change event per
				// point.
				smoothedSeries.add(series.getDataItem(i).getXValue(), y, false);
			}
			
			smoothedSeries.fireSeriesChanged();
			
			return smoothedSeries;
		}
	}
	
	private XYSeries applyShiftToSeries(XYSeries series)
	{
	    // Null and empty series are returned as they are; any other series yields a new series
	    // with the same key, and the input is left unchanged.
	    if(series == null || series.isEmpty()) return series;
	    
	    XYSeries shiftedSeries = new XYSeries(series.getKey());
	    
	    final int cachedSize = series.getItemCount();
	    double shiftDB = this.getConvertedShiftDB();
	    
        // The branch is chosen from the axis unit, matching how getConvertedShiftDB formed the
        // factor: a multiplier for nV/√Hz, an offset in dB otherwise.
        if(this.plotSetup.axes.yUnit == eUnit.nV_p_sqrt_Hz)
        {
            for (int i = 0; i < cachedSize; i++) 
            {
                // Modify item and add to the new series
                shiftedSeries.add(series.getX(i).doubleValue(), series.getY(i).doubleValue() * shiftDB);
            }
        }
        else
        {
            for (int i = 0; i < cachedSize; i++) 
            {
                // Modify item and add to the new series
                shiftedSeries.add(series.getX(i).doubleValue(), series.getY(i).doubleValue() + shiftDB);
            }
        }
        
        return shiftedSeries;
	}

	private static XYSeries cloneSeries(XYSeries series, String key)
	{
	    try
        {
            // Copies every item from the first to the last index into a new series, which then
            // takes the given key.
            XYSeries clonedSeries = series.createCopy(0, series.getItemCount() - 1);
            clonedSeries.setKey(key);
            return clonedSeries;
        } catch (CloneNotSupportedException e)
        {
            // When copying is not supported the error is logged and null is returned, so callers
            // receive no series.
            Log.exception(e);
            return null;
        }
	}
}
