/*
 * Finds spurs in a phase-noise profile, records them as Spur2 entries in a shared static list and
 * replaces them in the profile with noise at the level of a moving median. detectSpurs compares
 * each point with the moving median and flags points far above it, using one threshold per
 * frequency decade. It grows each peak into a segment, builds the entries and drops the lower of
 * any two spurs whose segments overlap. cleanUpSpurList and filterInternalSpurs then work on the
 * same list, which setSpurList must supply before detectSpurs runs. filterInternalSpurs drops
 * spurs that match the device's internal clock products and copies the replaced levels over their
 * span in the source profile.
 */
package dorrito.apph.data.spur;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.ISample;
import dorrito.apph.data.Staging;
import dorrito.apph.gui.Gui;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class SpurDetector{
	/**
	 * Lower limit of the detection threshold, so a point must lie at least this far above the
	 * moving median even where the local deviation is small.
	 */
	private static final double SPUR_DETECT_MIN_THRESHOLD 		= 3;
	/**
	 * Multiplier on the per-decade RMS deviation; the threshold is max(3, 2·stdDev).
	 */
	private static final double SPUR_DETECT_VAR_FACTOR 			= 2;
	/**
	 * Median window as a fraction of the profile length: 1000 points give a window of 20.
	 */
	private static final double SPUR_DETECT_WINDOW_APERTURE 	= 0.02;
	private static final double SPUR_DETECT_MIN_FREQUENCY		= 1;
	/**
	 * Debug plot series shared across calls; they are refilled only on the third detection pass.
	 */
	private static final XYSeries smoothSeries 					= new XYSeries("smoothed");
	private static final XYSeries originalSeries 				= new XYSeries("original");
	private static final XYSeries upperbound 					= new XYSeries("upper bound");
	private static final XYSeries lowerbound 					= new XYSeries("lower bound");
	/**
	 * Carrier frequency that isInternalSpur divides by the prescaler to get the DDS frequency.
	 */
	public static double setFrequency							= 100e6;
	public static boolean showDebugFrame 						= false;
	private static List<Spur2> spur2List;
	/**
	 * Gaussian noise source for replacement levels, so two runs on the same profile give different
	 * replaced values.
	 */
	private static Random rand 									= new Random();
	private static JFrame frame;
	
	/**
	 * Works in place: row 0 must hold ascending frequencies, because the decade windows are found
	 * by walking forward, and row 1 holds the levels, which are overwritten for accepted spur
	 * segments and for points far below the median.
	 */
	public static void detectSpurs(final double[][] profileNoConstF, ISample.eUnit unit, boolean isBB, int rangeMin, int rangeMax){
	// INITIALISE *********************************************************************************
		spur2List.clear();
		if(ConfigManager.getConfig().spurDetectMaster==false){
			return;
		}
		if(profileNoConstF==null){
			return;
		}
		final int N 										= profileNoConstF[0].length;
		// Truncated to int; with fewer than 50 points the window is 0, each median equals its own
		// point, diff is all zero and nothing is flagged.
		final int windowSize 							 = (int)(SPUR_DETECT_WINDOW_APERTURE * N);
		// initialise the variables
		final ArrayList<Double> medianList 				= new ArrayList<>();
		final double[] movMedian 						= new double[N];
		final double[] diff 							= new double[N];
		Map<Integer,double[]> spurMap 					= new HashMap<>();
		final double minFreq 							= profileNoConstF[0][0]; 
		// First decade exponent: minFreq 10 Hz gives floor(1)+1 = 2, so the first window ends at
		// 5·10² = 500 Hz.
		int start 										= (int)Math.floor(Math.log10(minFreq))+1;
		final List<Integer> spurIndices 				= new ArrayList<>();
		XYSeriesCollection dataset						= new XYSeriesCollection();
		// The window is built only on the first call and then reused.
		if(frame==null){
			frame = new JFrame("Evaluation");
			JFreeChart chart = ChartFactory.createXYLineChart(null, "Frequency", "SSB Phase Noise", dataset, PlotOrientation.VERTICAL, true, false, false);
			chart.getXYPlot().setDomainAxis(new LogarithmicAxis("Frequency"));
			ChartPanel jpanel = new ChartPanel(chart);
		    frame.setContentPane(jpanel);
		    frame.setSize(1300,1000);
		    frame.setLocationRelativeTo(Gui.gui);
		}
		if(showDebugFrame){
			frame.setVisible(true);
		}
		
	// START **************************************************************************************	
		// 1. identify all spurs across the spectrum from small to large frequencies ********************************************
		// 1.1 a moving median of the ph. noise is generated in order to compare the local fluctuations to the global "mean" (median)
		calculateMedianArray(profileNoConstF[1], movMedian, diff, N, windowSize);
		// 1.2 the detection runs three passes; indices found in earlier passes are left out of the deviation estimate
		for(int i=0; i<3; i++){
			// On the third pass the debug series are emptied and re-added, so the plot shows only
			// the final thresholds.
			if(showDebugFrame && i==2){
				dataset.removeAllSeries();
				smoothSeries.clear();
				originalSeries.clear();
				upperbound.clear();
				lowerbound.clear();
				dataset.addSeries(smoothSeries);
				dataset.addSeries(originalSeries);	
				dataset.addSeries(upperbound);
				dataset.addSeries(lowerbound);
			}
			// 1.3 dynamically detect spurs in logarithmic freq. windows
			int index 			= 0;
			int endIndex;
			int startIndex 		= 0;
			// check for a closer minFreq maybe above the following steps
			double thereshFreq 	= Math.max(SPUR_DETECT_MIN_FREQUENCY, 1.5 * minFreq); 
			// Decade windows run from 0.5·10^e to 5·10^e, e.g. e=3 covers 500 Hz to 5 kHz; the
			// last decade reaches 1.1·10^8 Hz.
			for(int e=start; e<=7; e++){
				double minRange = Math.max(thereshFreq, (e==start)?0:0.5*Math.pow(10, e));
				double maxRange = Math.max(thereshFreq-0.001, ((e==7)?11:5) * Math.pow(10, e));
				while(index<N-1 && profileNoConstF[0][index]<minRange){index++;};
				startIndex = index;
				while(index<N-1 && profileNoConstF[0][index]<maxRange){
					index++;
				};
				endIndex 	= index;
				double sum 		= 0.0;
				double N_		= 0.0;
				// diff is computed once, so later passes differ only because points flagged
				// earlier are left out, which lowers the deviation and the threshold.
				for(int m=startIndex; m<=endIndex; m++){
					if(spurIndices.contains(m))
						continue;
					sum += diff[m]*diff[m];
					N_++;
				}
				
				// The +1 keeps the denominator positive when every point is excluded; diffs of ±2
				// over 8 points give sqrt(32/9) ≈ 1.89, so lim = max(3, 3.77) = 3.77.
				double stdDev 	= Math.sqrt(sum/(N_+1));
				Map<Integer,double[]> tempMap 	= new HashMap<>();
				double lim 		= Math.max(SPUR_DETECT_MIN_THRESHOLD, SPUR_DETECT_VAR_FACTOR * stdDev);
				for(int n=startIndex; n<=endIndex; n++){
					if(showDebugFrame&&i==2){
						originalSeries.add(profileNoConstF[0][n], profileNoConstF[1][n],false);
						smoothSeries.add(profileNoConstF[0][n], movMedian[n],false);
						upperbound.add(profileNoConstF[0][n], movMedian[n]+lim,false);
						lowerbound.add(profileNoConstF[0][n], movMedian[n]-lim,false);
					}
					// Peaks are only remembered with their replacement here; the profile is
					// changed later, once the peak's segment is known.
					if(diff[n]>lim){
						tempMap.put(n, getSpurReplacement(movMedian[n], stdDev));
						// The same index can be added on several passes; contains ignores the
						// duplicates.
						spurIndices.add(n);
					}
					// Dips are overwritten at once and never become spurs.
					if(diff[n]<-lim){
						double[] replacement	= getSpurReplacement(movMedian[n], stdDev);
						spurIndices.add(n);
						profileNoConstF[1][n] = replacement[0];
					}
				}
				medianList.clear();
				// An index flagged again on a later pass gets that pass's replacement, so the
				// third pass's deviation wins.
				spurMap.putAll(tempMap);
			}
			if(showDebugFrame&&i==2){
				originalSeries.fireSeriesChanged();
				smoothSeries.fireSeriesChanged();
				upperbound.fireSeriesChanged();
				lowerbound.fireSeriesChanged();
			}
		}
		// Staging supplies the NFFT and divider per frequency that createSpur2 uses for its level
		// correction.
		Staging staging=Measurement.getStaging(ConfigManager.getConfig().getOffsetMin(),rangeMin,rangeMax);
		// END LOGARITHMIC FOR LOOP *******************************************************************		
			// 1.4 select the max value of the profile as a representative value for the spur
		// 2. the detected spurs are put into the final spurList ************************************************************************
		// 2.1 create the Spur instance
		for(Integer index : spurMap.keySet()){
			int startIndex_=index-1;
			int stopIndex_=Math.min(index+1, N-1);
			boolean isHighestOfNeighborhood=true;
			// The walk stops at the first point at or below the median, which becomes the segment
			// border, and at index 0 at the latest.
			while(isHighestOfNeighborhood&&startIndex_>0){
				// A higher flagged point in the same run means this index is not the peak; equal
				// heights keep both.
				if(spurMap.containsKey(startIndex_)&&profileNoConstF[1][index]<profileNoConstF[1][startIndex_]){
					isHighestOfNeighborhood=false;
				}
				if (profileNoConstF[1][startIndex_] <= movMedian[startIndex_]) {
					break;
				}
				startIndex_--;
			}	
			while(isHighestOfNeighborhood&&stopIndex_<N-1){
				if(spurMap.containsKey(stopIndex_)&&profileNoConstF[1][index] < profileNoConstF[1][stopIndex_]){
					isHighestOfNeighborhood=false;
				}
				if(profileNoConstF[1][stopIndex_] <= movMedian[stopIndex_]) {
					break;
				}
				stopIndex_++;
			}
			
			if(isHighestOfNeighborhood){
				// Copy of the original levels over the segment, borders included, taken before the
				// profile is overwritten.
				double[][] spurData=new double[2][stopIndex_-startIndex_+1];
				double[] replacement=spurMap.get(index);
				for(int i=startIndex_;i<=stopIndex_;i++){
					spurData[0][i - startIndex_] = profileNoConstF[0][i];
					spurData[1][i - startIndex_] = profileNoConstF[1][i];
				}
				int mostLeftIndex = startIndex_;
				int mostRightIndex = stopIndex_;
				Spur2 spur;
				if(unit==ISample.eUnit.nV_p_sqrt_Hz)
					spur=createSpur2(index, replacement, mostLeftIndex, mostRightIndex, profileNoConstF, unit, isBB, staging,spurData);
				else{
					spur=createSpur2(index, replacement, mostLeftIndex, mostRightIndex, profileNoConstF, unit, isBB, staging,spurData);
				}
				spur2List.add(spur);
				// 2.2 put back the spur replacement signal into the measured PN profile
				for(int i=mostLeftIndex;i<=mostRightIndex;i++){
					profileNoConstF[1][i]=calcSpurReplacement(movMedian[i],replacement[1]);
				}
				// The stored borders take the replaced values, so the spur data starts and ends at
				// noise level while its interior keeps the spur shape.
				spurData[1][0]=profileNoConstF[1][mostLeftIndex];
				spurData[1][mostRightIndex-mostLeftIndex]=profileNoConstF[1][mostRightIndex];
			}
		}
		if(spur2List.isEmpty()){
			return;
		// END FOR LOOP ********************************************************************************************************************************
		// 3. sort the spur list ************************************************************************************************************************
		}
		sortSpur2List();
		// 4. overlaps ?! *******************************************************************************************************************************
		List<Spur2> toRemove=new ArrayList<>();
		for(int i=0;i<spur2List.size();i++){
			for(int j=i+1;j<spur2List.size();j++){
				Spur2 spur=spur2List.get(i);
				Spur2 spur2=spur2List.get(j);
				double spurFrequency=spur.getSpurFrequency();
				double spurFrequency2=spur2.getSpurFrequency();
				double startSpur=spur.getSpurData()[0][0];
				double stopSpur=spur.getSpurData()[0][spur.getSpurData()[0].length-1];
				double startSpur2=spur2.getSpurData()[0][0];
				double stopSpur2=spur2.getSpurData()[0][spur2.getSpurData()[0].length-1];
				boolean overlap=false;
				// Two spurs overlap when a border of either segment lies strictly inside the
				// other, or when either peak frequency lies inside the other's segment.
				if(overlap==false && (startSpur>startSpur2 && startSpur<stopSpur2)||(stopSpur>startSpur2&&stopSpur<stopSpur2)){
					overlap=true;
				}
				if(overlap==false && (startSpur2>startSpur && startSpur2<stopSpur)||(stopSpur2>startSpur&&stopSpur2<stopSpur)){
					overlap=true;
				}
				if(overlap==false && ( (spurFrequency>startSpur2 && spurFrequency<stopSpur2) || (spurFrequency2>startSpur&&spurFrequency2<stopSpur) )){
					overlap=true;
				}
				if(overlap){
					// The spur with the lower dBc/Hz peak is dropped, and on a tie the
					// lower-frequency one; a spur may be queued more than once, which removeAll
					// absorbs.
					if(spur.getSpurDBcpHzPeak()>spur2.getSpurDBcpHzPeak()){
						toRemove.add(spur2);
					}
					else{
						toRemove.add(spur);
					}
				}
			}
		}
		spur2List.removeAll(toRemove);
		// END OVERLAP CHECK *****************************************************************************************************************************
		// for testing
		if(showDebugFrame)
		try{
			XYSeries noSpurSeries	= new XYSeries("no spur data");
			for(int i=0;i<profileNoConstF[0].length;i++){
				// The 0.1 offset keeps this curve visible next to the others.
				noSpurSeries.add(profileNoConstF[0][i],profileNoConstF[1][i]+0.1,false);
			}
			noSpurSeries.fireSeriesChanged();
			dataset.addSeries(noSpurSeries);
		
			XYSeries spurDbcHzProfile=new XYSeries("dBc/Hz");
			for(Spur2 spur:spur2List){
				double[][] data=spur.getSpurData();
				// NaN points before and after each segment break the plotted line between spurs.
				spurDbcHzProfile.add(data[0][0]-0.001, Double.NaN,false);
				for(int i=0;i<data[0].length;i++){
					spurDbcHzProfile.add(data[0][i], data[1][i]+0.1,false);
				}
				spurDbcHzProfile.add(data[0][data[0].length-1]+0.001, Double.NaN,false);
			}
			spurDbcHzProfile.fireSeriesChanged();
			dataset.addSeries(spurDbcHzProfile);
			
			XYSeries spurDbcProfile=new XYSeries("dBc");
			for(Spur2 spur:spur2List){
				// Each spur is drawn as a triangle from the replacement level at ±0.5 Hz up to its
				// dBc peak.
				spurDbcProfile.add(spur.getSpurFrequency()-0.5-0.001, Double.NaN,false);
				spurDbcProfile.add(spur.getSpurFrequency()-0.5,spur.getReplacement(),false);
				spurDbcProfile.add(spur.getSpurFrequency(),spur.getSpurDBcPeak(),false);
				spurDbcProfile.add(spur.getSpurFrequency()+0.5,spur.getReplacement(),false);
				spurDbcProfile.add(spur.getSpurFrequency()+0.5+0.001, Double.NaN,false);
			}
			spurDbcProfile.fireSeriesChanged();
			dataset.addSeries(spurDbcProfile);
		}catch(Exception e){
			Log.exception(e);
		}
	}
	
	/**
	 * One list slides along the profile, so each median costs a single add and remove; a positive
	 * diff means the point lies above the median.
	 */
	private static void calculateMedianArray(double[] noConst, double[] movMedian, double[] diff, int N, int windowSize){
		ArrayList<Double> medianList = new ArrayList<>();
		int k=0;
		for(int k_=0; k_<N; k_++){
			k = expandWindowArroundIndex(medianList, k_, k, windowSize, noConst, N);
			movMedian[k_] = Helper.getMedianFromUnsortedArrayList(medianList);
			diff[k_] = noConst[k_]-movMedian[k_];
		}
		medianList.clear();
	}
	
	/**
	 * Creates a replacement for a spur section: the base level plus gaussian noise scaled by the segment deviation.
	 * @param baseLevel
	 * @param segmentMaxPower
	 * @return spur replacement double[] {replacement level, segment deviation}
	 */
	private static double[] getSpurReplacement(final double baseLevel, final double segmentMaxPower){
		// The first element is a noisy level spread by 0.1 times the second argument; the second
		// element carries that argument on to calcSpurReplacement.
		return new double[]{baseLevel + 0.1 * rand.nextGaussian() * segmentMaxPower, segmentMaxPower};
	}
	
	private static Spur2 createSpur2(final int index, final double[] replacement, final int from, final int to, final double[][] profileNoConstF, ISample.eUnit unit, boolean isBB, Staging staging,double[][] profileSegment){
		double samplingRate=ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
		double freq=profileNoConstF[0][index];
		double level=profileNoConstF[1][index];
		double replacementLevel=replacement[0];
		// NFFT is doubled for frequencies below the first staging bound.
		int nfft=(freq<staging.low[0]?2:1)*Measurement.getNFFT(freq, staging);
		int div_20G=Measurement.getDiv_20G(freq, staging);
		// E.g. samplingRate 100 MHz, div_20G 1 and nfft 65536 give 10·log10(1525.9) ≈ 31.8 dB.
		double correction=10*Math.log10(samplingRate/(div_20G*nfft));
		double levelDBcHz=level+correction;
		double levelDBc=level;
		// The above-noise levels are measured against the replacement level, not against the
		// median.
		double levelDBcHzAboveNoise=levelDBcHz-replacementLevel;
		double levelDBcAboveNoise=levelDBc-replacementLevel;
		
		// For nV/√Hz input the levels are converted before the differences are taken, and the
		// replacement level is converted separately.
		if(unit==ISample.eUnit.nV_p_sqrt_Hz){
			levelDBcHz=Helper.convertFromnVpHzTodBc(levelDBcHz);
			levelDBc=Helper.convertFromnVpHzTodBc(levelDBc);
			levelDBcHzAboveNoise=levelDBcHz-Helper.convertFromnVpHzTodBc(replacementLevel);
			levelDBcAboveNoise=levelDBc-Helper.convertFromnVpHzTodBc(replacementLevel);
		}
		return new Spur2(index, profileNoConstF[0][from], profileNoConstF[0][index], profileNoConstF[0][to], levelDBcHz, levelDBc,levelDBcHzAboveNoise,levelDBcAboveNoise,replacementLevel,profileSegment);
	}
	
	/**
	 * Same formula as the first element of getSpurReplacement, used when the whole segment is
	 * refilled.
	 */
	private static double calcSpurReplacement(final double baseLevel, final double segmentMaxPower){
		return baseLevel + 0.1 * rand.nextGaussian() * segmentMaxPower;
	}
		
	private static void sortSpur2List(){
		Collections.sort(spur2List, new Comparator<Spur2>() {
		    @Override
			public int compare(Spur2 o1, Spur2 o2) {
		        // Ascending by peak frequency; equal frequencies compare as 0, and
		        // Collections.sort is stable, so they keep their order.
		        return o1.getSpurFrequency() < o2.getSpurFrequency() ? -1 : o1.getSpurFrequency() > o2.getSpurFrequency() ? 1 : 0;
		    }
		});
	}
	
	/**
	 * Moves the median window one step: grows it at the start, shrinks it at the end
	 * and shifts it in between.
	 * @return the next read position in <code>noConst</code>
	 */
	private static int expandWindowArroundIndex(ArrayList<Double> movMedian, int index, int k,final int windowSize, final double[] noConst, final int N) {
		// For windowSize 20 and N 1000 the window grows by two per step to 19 values by index 9,
		// then slides centred on the index, reading noConst[999] last at index 990, and shrinks by
		// two per step afterwards.
		if(index == 0) {
			movMedian.add(noConst[k++]);
		} else if(index < windowSize/2.0){
			movMedian.add(noConst[k++]);
			movMedian.add(noConst[k++]);
		} else if(index > N-windowSize/2.0){
			if(movMedian.size() > 0) movMedian.remove(0);
			if(movMedian.size() > 0) movMedian.remove(0);
		} else {
			movMedian.add(noConst[k++]);
			if(movMedian.size() > 0) movMedian.remove(0);
		}
		return k;
	}

	/**
	 * Logs one entry per spur as frequency(dBc/Hz peak); a null list logs only the comment line.
	 */
	public static void printSpurList(final List<Spur2> spurList, final String comment){ 
		StringBuffer sb=new StringBuffer(comment+"\nSpurs: ");
		if(spurList!=null){
			for(final Spur2 spur : spurList){
				sb.append(String.format("%s(%.1f), ", Helper.f2S(spur.getSpurFrequency()),spur.getSpurDBcpHzPeak()));
			}
		}
		Log.w(sb.toString());
	}	
	
	public static void cleanUpSpurList(double[][] noSpur){
		// set the segment borders to the values of the spur-free profile
		for (final Spur2 spur : spur2List) {
			double f_low = spur.getSpurFrequencyStart();
			double f_high = spur.getSpurFrequencyStop();
			
			final double[][] data = spur.getSpurData();
			final int length = data[0].length;
			double left = interpolateFromArray(noSpur, f_low);
			data[1][0] = left;
			double right = interpolateFromArray(noSpur, f_high);
			data[1][length - 1] = right;
		}
		// With a pulse detected, spurs starting above the pulse rate are dropped, except in APN
		// measurements.
		if(ConfigManager.getConfig().isPulseDetected() && ConfigManager.getSelectedMeasurementType() != APDevice.MeasurementType.APN_MEASUREMENT){
			double plsRt = ConfigManager.getConfig().getSigDetConfig().plsRt;
			List<Spur2> toRemove = new ArrayList<Spur2>();
			for (Spur2 spur : spur2List) {
				if(spur.getSpurFrequencyStart() > plsRt){
					toRemove.add(spur);
				}
			}
			Log.w("removing: %s",toRemove);
			spur2List.removeAll(toRemove);
		}
	}
	
	/**
	 * Uses the first pair with noSpur[0][i] <= freq <= noSpur[0][i+1]; with no such pair,
	 * including profiles of fewer than two points, it returns 0.
	 */
	private static double interpolateFromArray(double[][] noSpur, double freq){
		int N = noSpur[0].length;
		for(int i=0; i<N-1; i++){
			if(noSpur[0][i]<=freq&&noSpur[0][i+1]>=freq){
				return Helper.map(freq, noSpur[0][i], noSpur[0][i+1], noSpur[1][i], noSpur[1][i+1]);
			}
		}
		return 0;
	}	
	
	public static void filterInternalSpurs(double[][] profileSrc, double[][] profileNoConstF) {
		// The i-- after a removal makes the loop check the element that shifted into position i.
		for (int i = 0; i < spur2List.size(); i++) {
			Spur2 spur = spur2List.get(i);
			double spurFrequency = spur.getSpurFrequency();
			if (isInternalSpur(spurFrequency)) {
				removeDDSSpur(profileSrc, profileNoConstF, spurFrequency);
				spur2List.remove(i--);				
			}
		}
	}
	
	private static boolean isInternalSpur(double spurFreq) {
		// if in BB - shall not get examined
		if (ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.BB_MEASUREMENT) {
			return false;
		}
		// with external reference - return false
		if (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A).isExternal()) {
			return false;
		}
		// DDS frequency = carrier / prescaler, e.g. 100 MHz with prescaler 1 gives 100 MHz.
		double ddsFreq = setFrequency / ConnectionHandler.getPrescaler();
		boolean isGeq0453 = APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.53");
		if (ConnectionHandler.getCurrentDevice().hasAPPHIS2AOrNewerSource() && isGeq0453 && ddsFreq>400e6) {
			ddsFreq = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_PD_FREQ).asDouble(-1);				
		}
		if ((ConnectionHandler.getCurrentDevice().hasAPPHIS2AOrNewerSource() && !isGeq0453) || ConnectionHandler.getCurrentDevice().hasIS6GSource()) {
			// Doubled until at least 3 GHz, then divided per band: 500 MHz doubles to 4 GHz, which
			// lies in (3.9, 4.1] GHz, so it becomes 250 MHz.
			if (ddsFreq > 400e6) {
				while (ddsFreq < 3e9) {
					ddsFreq *= 2;
				}
				// Values landing exactly on 3, 3.9, 5.2 or 5.4 GHz match no band and stay
				// undivided.
				if ((ddsFreq > 3e9 && ddsFreq < 3.9e9) || (ddsFreq > 4.1e9 && ddsFreq <= 4.5e9)) {
					ddsFreq /= 12;
				} else if (ddsFreq > 5.2e9 && ddsFreq < 5.4e9) {
					ddsFreq /= 24;
				} else if ((ddsFreq > 3.9e9 && ddsFreq <= 4.1e9) || (ddsFreq > 4.5e9 && ddsFreq < 5.2e9) || (ddsFreq > 5.4e9 && ddsFreq <= 6.1e9)) {
					ddsFreq /= 16;
				}
			}
		}
		
		return isDDSSpur(spurFreq, ddsFreq);
	}
	
	private static void removeDDSSpur(double[][] profileSrc, double[][] profileNoConstF, double spurFreq) {
		int index = 0;
		int leftOffset = 1;
		int rightOffset = 0;
		// index ends at the first frequency not below the spur frequency, or at the array length.
		while (profileNoConstF[0].length > index && profileNoConstF[0][index] < spurFreq) {
			index++;
		}
		// Walks outward from the spur and copies values only while the two profiles differ, so it
		// copies the contiguous replaced span and stops at the first unchanged point.
		while (index - leftOffset >= 0 && profileNoConstF[1][index - leftOffset] != profileSrc[1][index - leftOffset]) {
			profileSrc[1][index - leftOffset] = profileNoConstF[1][index - leftOffset];
			leftOffset++;
		}
		while (index + rightOffset < profileNoConstF[1].length && profileNoConstF[1][index + rightOffset] != profileSrc[1][index + rightOffset]) {
			profileSrc[1][index + rightOffset] = profileNoConstF[1][index + rightOffset];
			rightOffset++;
		}
	}
	
	/**
	 * Check for internal clock spurs.<br>
	 * Returns <code>true</code> if DDS spurs are detected, else <code>false</code>.
	 * 
	 * @param spurFreq (peak frequency in Hz)
	 * @param dds_f   (DDS frequency in Hz)
	 * @return <code>true</code> if DDS spurs are detected, else <code>false</code>
	 */
	private static boolean isDDSSpur(double spurFreq, double dds_f) {
		// A spur counts as internal as soon as any of the products checked below lies close enough
		// to it.
		if (ConnectionManager.get().getDevice().hasAPPHIS2AOrNewerSource()) {
			boolean noSheddingOrIsolatedSpur = true;
			boolean test1 = false;
			boolean test2 = false;
			boolean test3 = false;
			double lvl = 0.0;
			// check worst cases first... for all of them
			for(int i=1;i<7;i++) {
				// Fixed low-frequency products: for i = 2 any spur from 250 to 266 Hz matches.
				if(Math.abs(spurFreq-129*i)<=8*i) {
					return true;
				}
			}
			// The i-th DDS harmonic is folded against a 3 GHz clock: for 250 MHz and i = 5, 1.25
			// GHz / 3 GHz = 0.417, so f_dac = 1.25 GHz and f_shed = 1 GHz.
			for (int i = 1; i < 300 && noSheddingOrIsolatedSpur; i++) {
				double dds = i * dds_f / 3e9;
				double f_dac = dds - (int) dds;
				if (f_dac > 0.5)
					f_dac = 1 - f_dac;
				f_dac = f_dac * 3e9;
				double f_shed = Math.abs(f_dac - dds_f);
				// Matches within 1% of f_shed and f_dac, their multiples and their divisions by up
				// to 2i.
				for (int j = 1; j < 2*i+1 && noSheddingOrIsolatedSpur; j++) {
					test1 = noSheddingOrIsolatedSpur && Math.abs(f_shed / j - spurFreq) / spurFreq > 0.01;
					test2 = test1 && Math.abs(f_shed * j - spurFreq) / spurFreq > 0.01;
					test3 = test2 && Math.abs(f_dac * j - spurFreq) / spurFreq > 0.01;
					noSheddingOrIsolatedSpur = test3 && Math.abs(f_dac / j - spurFreq) / spurFreq > 0.01;
				}
			}
			// In low-noise mode, spurs within 4% of 10, 20, 30, 40 or 50 MHz also count.
			if(ConnectionHandler.isEnableLowNoiseMode()) {
				for (int i = 1; i < 6 && noSheddingOrIsolatedSpur; i++) {
					noSheddingOrIsolatedSpur = noSheddingOrIsolatedSpur && Math.abs(i*1e7 - spurFreq) / spurFreq > 0.04;
				}
			}
			return !noSheddingOrIsolatedSpur;
		} else {
			boolean noSheddingOrIsolatedSpur = true;
			for (int i = 1; i < 5 && noSheddingOrIsolatedSpur; i++) {
				// Older sources fold the first four harmonics against a 1 GHz clock and use a 5%
				// tolerance.
				double dds = i * dds_f / 1e9;
				double f_dac = dds;
				while (f_dac > 1) {
					f_dac -= 1;
				}
				if (f_dac > 0.5)
					f_dac = 1 - f_dac;
				f_dac = f_dac * 1e9;
				double f_shed = Math.abs(f_dac - dds_f);
				noSheddingOrIsolatedSpur = noSheddingOrIsolatedSpur && Math.abs(f_shed - spurFreq) / spurFreq > 0.05;
				noSheddingOrIsolatedSpur = noSheddingOrIsolatedSpur && Math.abs(0.5 * f_shed - spurFreq) / spurFreq > 0.05;
				noSheddingOrIsolatedSpur = noSheddingOrIsolatedSpur && Math.abs(1.5 * f_shed - spurFreq) / spurFreq > 0.05;
				noSheddingOrIsolatedSpur = noSheddingOrIsolatedSpur && Math.abs(2 * f_shed - spurFreq) / spurFreq > 0.05;
				noSheddingOrIsolatedSpur = noSheddingOrIsolatedSpur && Math.abs(2.5 * f_shed - spurFreq) / spurFreq > 0.05;
				noSheddingOrIsolatedSpur = noSheddingOrIsolatedSpur && Math.abs(3.5 * f_shed - spurFreq) / spurFreq > 0.05;
				// integer multiples of the shedding frequency
				for (int j = 3; j < 49 && noSheddingOrIsolatedSpur; j++) {
					noSheddingOrIsolatedSpur = noSheddingOrIsolatedSpur && Math.abs(j*f_shed - spurFreq) / spurFreq > 0.05;
				}
			}
			return !noSheddingOrIsolatedSpur;
		}
	}	

	/**
	 * Sets the list the detected spurs are stored in.
	 * 
	 * @param spurList
	 */
	public static void setSpurList(List<Spur2> spurList) {
		// The list is stored, not copied; detectSpurs clears it and refills it, and the other
		// methods read or trim it.
		spur2List = spurList;
	}
	
	
}
