/*
 * Finds narrow outliers (spurs) in a two-row trace whose row 0 holds frequencies and row 1 levels.
 * Each point is compared with a median or mean taken over a window sliding along the trace, and
 * points beyond a noise-scaled threshold are flagged. Each flagged index gets a replacement level
 * near the local baseline with small Gaussian jitter, becomes a Spur, and is widened onto
 * neighbouring slope points before the list is sorted by frequency. All state is static:
 * setSpurList must supply the list before any detect call, and the detect methods rebuild
 * dBcpHzTrace. cleanUpSpurList and evaluateSpurs then prune that same list; evaluateSpurs also
 * restores trace points around spurs the device reports as DDS spurs.
 */
package dorrito.apph.data.spur;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.Staging;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Every member is static, so each detect call replaces the previous results for all callers.
 */
public class SpurDetectorLegacy {

	/**
	 * The list given to setSpurList is used directly, and every detect method begins with clear(),
	 * so it must be non-null and mutable before the first call.
	 */
	private static List<Spur> spurList;
	/**
	 * Row 0 copies the frequencies and row 1 the levels of the last trace given to a detect
	 * method; detectSpurs and detectSpurs_fastTry overwrite points that fall below the threshold
	 * with their replacement level.
	 */
	private static double[][] dBcpHzTrace;
	/**
	 * Shared generator for the Gaussian jitter added to every replacement level, so repeated runs
	 * on one trace give slightly different replacements.
	 */
	private static Random rand = new Random();
	/**
	 * 1e8 Hz by default; evaluateSpurs divides it by the connection's prescaler before any band
	 * mapping.
	 */
	public static double setFrequency = 100000.0d * 1000.0d; // Hz

	/*
	 * Minimum for setting threshold through median window
	 */
	private static final double SPUR_DETECT_MIN_THRESHOLD = 3.0; // dB
	
	/*
	 * Factor for setting the threshold by median window. The standard deviation
	 * calculated from median difference will be multiplied by this value to set
	 * a threshold, above which an outlier will indicate a spur.
	 */
	private static final double SPUR_DETECT_VAR_FACTOR = 2.20;
	
	/*
	 * The window width of the median smoothing for determination of outliers,
	 * relative to the trace length.
	 */
	private static final double SPUR_DETECT_WINDOW_APERTURE = 0.035;							
	

	public static void setSpurList( List<Spur> spurList ) {
		SpurDetectorLegacy.spurList = spurList;
	}

	public static double[][] getDBCPHZTrace() {
		return dBcpHzTrace;
	}

	public static void setDBCPHZTrace(double[][] trcFinalSpr) {
		dBcpHzTrace = trcFinalSpr;
	}
	
	
	/**
	 * Keeps window centred on index i as i advances by one per call; j is the next unread index of
	 * y and is returned for the next call. Near the left edge two points are added per step so the
	 * window holds 2i+1 values, in the middle one is added and the oldest dropped, and near the
	 * right edge two are dropped. Example w=10, length=100: at i=4 it holds y0..y8, at i=5 y1..y9,
	 * at i=95 y91..y99 with j reaching 100, at i=96 y93..y99.
	 */
	private static int expandWindowArroundIndex( 	ArrayList<Double> window,
													int i, 
													int j, 
													int w, 
												 	double[] y, 
												 	int length ) {
		if( i == 0 ) {
			window.add( y[j++] );			
		} else if( i < 1.0*w/2 ) {
			window.add( y[j++] );
			window.add( y[j++] );
		} else if( i > length-1.0*w/2 ) {
			if( window.size() > 0 ) window.remove(0);
			if( window.size() > 0 ) window.remove(0);
		} else {
			window.add( y[j++] );				
			if( window.size() > 0 ) window.remove(0);
		}
		return j;
	}
	
	
	/**
	 * Inserts valueToAdd into sortedList at its ordered position and appends it to unsortedList,
	 * which keeps arrival order so the oldest value can be dropped later. The binary search ends
	 * at the first element greater than the value, so equal values go after existing copies:
	 * adding 3 to [1,3,3,5] ends with low=2, total=3 and gives [1,3,3,3,5].
	 */
	private static void fastExpandAdd( 	ArrayList<Double> sortedList,
										ArrayList<Double> unsortedList,
										double valueToAdd ) {
		int total = sortedList.size();
		int low = -1;
		while( total-low > 1 ) {
			int mid = (total+low)/2;
			if( valueToAdd < sortedList.get( mid ) ) {
				total = mid;
			} else {
				low = mid;
			}
		}
		sortedList.add( total, valueToAdd );
		unsortedList.add( valueToAdd );
	}

	
	/**
	 * Callers pass the head of unsortedList, so the oldest value leaves both lists; remove(Object)
	 * drops the first element equal by Double.equals, and any equal copy is interchangeable, so
	 * the sorted list still matches the window contents.
	 */
	private static void fastExpandRemove(  	ArrayList<Double> sortedList,
											ArrayList<Double> unsortedList,
											double valueToRemove ) {
		sortedList.remove( Double.valueOf( valueToRemove ) );
		unsortedList.remove( 0 );
	}
	

	
	/**
	 * Same edge, middle and tail rules as expandWindowArroundIndex, but keeps a sorted copy
	 * through fastExpandAdd and fastExpandRemove so getMedianFromSortedArrayList receives an
	 * already ordered list.
	 */
	private static int fastExpandWindowArroundIndex( 	ArrayList<Double> sorted,
														ArrayList<Double> unsorted,
														int i, 
														int j, 
														int w, 
														double[] y, 
														int length ) {
		if( i == 0 ) {
			fastExpandAdd( sorted, unsorted, y[j++] );			
		} else if( i < 1.0*w/2 ) {
			fastExpandAdd( sorted, unsorted, y[j++] );		
			fastExpandAdd( sorted, unsorted, y[j++] );
		} else if( i > length-1.0*w/2 ) {
			fastExpandRemove( sorted, unsorted, unsorted.get(0) );
			fastExpandRemove( sorted, unsorted, unsorted.get(0) );
		} else {
			fastExpandAdd( sorted, unsorted, y[j++] );			
			if( sorted.size() > 0 ) 
				fastExpandRemove( sorted, unsorted, unsorted.get(0) );
		}
		return j;
	}

	
	/**
	 * Same detection as detectSpurs, but with the sorted sliding window for medians, the shoulder
	 * rule without the 1 dB allowance, and a final pass removing local minima between adjacent
	 * spurs.
	 */
	public static void detectSpurs_fastTry(double[][] trc, ISample.eUnit unit, boolean hasPreselector, int start, int stop) {

		// Cleared before the config check, so with spurDetectMaster off the list is left empty and
		// dBcpHzTrace keeps the previous result.
		spurList.clear();
		if( !ConfigManager.getConfig().spurDetectMaster )
			return;		
		
		/*
		 * Median filter algorithm:
		 *    1. Get window size w
		 *    2. Get median and difference per point (keep just state variables for spur detect)
		 *    3. Get standard deviation sigma, e.g. sqrt( 1/N sum Di^2 )
		 *    4. Get levels above threshold, if
		 *       Pi > m + 2.2*sqrt( 1/N sum Di^2 )
		 *    5. Get spur replacement value and create spur list
		 */
		
		int length = trc[0].length;
		// 3.5% of the point count, truncated: 1000 points give 35. Below 86 points the width is
		// under 3 and each window holds only y[i].
		int windowSize = (int)( SPUR_DETECT_WINDOW_APERTURE * length );
		
		
		ArrayList<Double> window = new ArrayList<Double>();				// sorted window for median
		ArrayList<Double> windowSorted = new ArrayList<Double>();		// insertion order of the window values
		double[] median = new double[trc[0].length];
		double[] difference = new double[trc[0].length];
		Map<Integer,double[]> indicesSpurReplacement = new HashMap<>();
		List<Integer> excluded = new ArrayList<>();
		
		// A new array each call, so arrays returned earlier by getDBCPHZTrace are not changed by
		// later runs.
		dBcpHzTrace = new double[2][trc[0].length];
		
		/*
		 * 1. Expand window from left to right and take the median around each point
		 */
		int vi = 0;
		// This first pass fills median and difference for every index, because getStd in the
		// second pass reads differences up to half a window to the right of i, which that pass has
		// not reached yet.
		for( int i = 0; i < length; ++i ) {
			// window receives the sorted copy and windowSorted the arrival order, as the argument
			// positions show; vi carries the next unread index between calls.
			vi = fastExpandWindowArroundIndex( window, windowSorted, i, vi, windowSize, trc[1], length );
			median[i] = Helper.getMedianFromSortedArrayList( window );
			difference[i] = trc[1][i] - median[i];
			
			dBcpHzTrace[0][i] = trc[0][i];
			dBcpHzTrace[1][i] = trc[1][i];
		}
		// Both lists and vi must restart empty and at 0, or the second pass would begin with the
		// first pass's last window.
		window.clear();
		windowSorted.clear();

		
		/*
		 * 2. Find spurs with second loop and write into list
		 */
		double std;
		double thr;
		double[] spurRepl;
		double med;
		ArrayList<Integer> excludedTemp = new ArrayList<>();
		Map<Integer, double[]> indicesSpurReplacementTemp = new HashMap<>();
		vi = 0;
		for( int i = 0; i < length; ++i ) {
			vi = fastExpandWindowArroundIndex( window, windowSorted, i, vi, windowSize, trc[1], length );
			median[i] = Helper.getMedianFromSortedArrayList( window );
			difference[i] = trc[1][i] - median[i];
			// Indices flagged earlier in this pass are left out of the RMS, so a tall spur does
			// not raise the threshold for the points after it.
			std = getStd( difference, i, windowSize, length, excluded );
			med = median[i];
			
			// The larger of 3 dB and 2.2 sigma: sigma 1.0 gives 3 dB, sigma 2.0 gives 4.4 dB.
			thr = Math.max( SPUR_DETECT_MIN_THRESHOLD, SPUR_DETECT_VAR_FACTOR * std ); 
			
			// Points above the band are only recorded; the output trace keeps their level.
			if( trc[1][i] > median[i] + thr ) {
				indicesSpurReplacementTemp.put( i, getSpurReplacement( med, std ) );				
				excluded.add( i );
			}
			// Points below the band are recorded too, and their dBcpHzTrace value becomes the
			// replacement level.
			if( trc[1][i] < median[i] - thr ) {
				spurRepl = getSpurReplacement( med, std );
				indicesSpurReplacementTemp.put( i, spurRepl );
				excluded.add( i );
				dBcpHzTrace[1][i] = spurRepl[0];
			}
		}
		windowSorted.clear();
		
		indicesSpurReplacement.putAll( indicesSpurReplacementTemp );
		excluded.addAll( excludedTemp );

				
		// Staging is looked up once for the whole sweep and passed to every createSpur call.
		Staging staging = Measurement.getStaging( ConfigManager.getOffsetMin(), start, stop );
		// HashMap iteration order says nothing about frequency, which is why the list is sorted
		// afterwards.
		for( int i : indicesSpurReplacement.keySet() ) {
			spurList.add( createSpur( i, indicesSpurReplacement, trc, unit, hasPreselector, staging ) );
		}

		if( spurList.isEmpty() ) return;
		
		
		/*
		 * 5. Sort the spur list by frequency from low to high
		 */
		sortSpurList();

		/*
		 * Special step: Add side points for slopes from peak to minimum shoulder
		 */
		List<Spur> spurListTemp = new ArrayList<>();
		// Each peak is widened by up to 5 points per side; added points take the peak's
		// replacement with fresh jitter and collect in spurListTemp so spurList is not changed
		// while being iterated.
		for( Spur spur : spurList ) {
			int indexL = spur.originalIndex - 1;
			int indexR = spur.originalIndex + 1;
						
			
			// Leftward, a point is taken while it is not higher than its right neighbour, not
			// below its median and not yet recorded; indexL < length-1 keeps indexL+1 in range.
			// Example: peak at 100 with levels 7, 8, 9 at 97..99, all above median, adds 99, 98
			// and 97, and stops at 96 if its level exceeds 7.
			while( indexL >= 0 
					 && indexL < length-1
					 && spur.originalIndex - indexL <= 5 
					 && !( (trc[1][indexL] > trc[1][indexL+1])) 
					 && !( trc[1][indexL] < median[indexL] )
					 && !(indicesSpurReplacement.containsKey( indexL ) ) ) {
				indicesSpurReplacement.put( indexL, calcSpurReplacement( indicesSpurReplacement.get( spur.originalIndex ) ) );
				spurListTemp.add( createSpur( indexL, indicesSpurReplacement, trc, unit, hasPreselector, staging ) );
				indexL--;
			}
			// Rightward, indexR is taken only while the point after it is not higher, so the walk
			// ends at a point followed by a rise without adding it; a shoulder already claimed by
			// another peak also ends it.
			while( indexR >= 1 
				     && indexR < length-1
					 && indexR - spur.originalIndex <= 5 
					 && !( (trc[1][indexR+1] > trc[1][indexR])) 
					 && !( trc[1][indexR] < median[indexR] )
					 && !(indicesSpurReplacement.containsKey( indexR ) ) ) {
				indicesSpurReplacement.put( indexR, calcSpurReplacement( indicesSpurReplacement.get( spur.originalIndex ) ) );
				spurListTemp.add( createSpur( indexR, indicesSpurReplacement, trc, unit, hasPreselector, staging ) );
				indexR++;
			}			
		}
		// Shoulder spurs were appended peak by peak, so the merged list is sorted again.
		spurList.addAll( spurListTemp );
		sortSpurList();

		/*
		 * Remove spurs which are local minima between two adjacent spurs.
		 */
		if( spurList.size() < 2 ) return;
		// Among three spurs at consecutive indices, the middle one is removed if it is below both
		// neighbours: levels -60, -70, -65 at indices 10, 11, 12 remove index 11. Removal is
		// deferred, so each decision sees the list as it was.
		List<Spur> spursToRemove = new ArrayList<>();
		Spur spNxt;
		Spur spCur = spurList.get(0);
		Spur spPrv = spurList.get(1);
		// spNxt holds the lower-index spur, spCur the middle one and spPrv the higher-index one;
		// all three shift up by one spur each iteration.
		for( int i = 1; i < spurList.size()-1; ++i ) {
			spNxt = spCur;
			spCur = spPrv;
			spPrv = spurList.get(i+1);
			if( spNxt.originalIndex == spCur.originalIndex-1 &&
					spCur.originalIndex == spPrv.originalIndex-1 && 
					trc[1][spNxt.originalIndex] > trc[1][spCur.originalIndex] && 
					trc[1][spCur.originalIndex] < trc[1][spPrv.originalIndex] ) {
				spursToRemove.add(spCur);
			}
		}
		spurList.removeAll( spursToRemove );
		
	}
	
	
	/**
	 * Median-window detection with an unsorted window; it returns after the shoulder widening,
	 * without the local-minimum pass.
	 */
	public static void detectSpurs(double[][] trc, ISample.eUnit unit, boolean hasPreselector, int start, int stop) {

		spurList.clear();
		if( !ConfigManager.getConfig().spurDetectMaster )
			return;		
		
		/*
		 * Median filter algorithm:
		 *    1. Get window size w
		 *    2. Get median and difference per point (keep just state variables for spur detect)
		 *    3. Get standard deviation sigma, e.g. sqrt( 1/N sum Di^2 )
		 *    4. Get levels above threshold, if
		 *       Pi > m + 2.2*sqrt( 1/N sum Di^2 )
		 *    5. Get spur replacement value and create spur list
		 */
		
		int length = trc[0].length;
		int windowSize = (int)( SPUR_DETECT_WINDOW_APERTURE * length );
		
		
		ArrayList<Double> window = new ArrayList<Double>();				// window for median
		double[] median = new double[trc[0].length];
		double[] difference = new double[trc[0].length];
		Map<Integer,double[]> indicesSpurReplacement = new HashMap<>();
		List<Integer> excluded = new ArrayList<>();
		
		dBcpHzTrace = new double[2][trc[0].length];
		
		/*
		 * 1. Expand window from left to right and take the median around each point
		 */
		int vi = 0;
		for( int i = 0; i < length; ++i ) {
			vi = expandWindowArroundIndex( window, i, vi, windowSize, trc[1], length );
			// window is unordered here, so the helper for unsorted lists is used.
			median[i] = Helper.getMedianFromUnsortedArrayList( window );
			difference[i] = trc[1][i] - median[i];
			
			dBcpHzTrace[0][i] = trc[0][i];
			dBcpHzTrace[1][i] = trc[1][i];
		}
		window.clear();

		
		/*
		 * 2. Find spurs with second loop and write into list
		 */
		double std;
		double thr;
		double[] spurRepl;
		double med;
		ArrayList<Integer> excludedTemp = new ArrayList<>();
		Map<Integer, double[]> indicesSpurReplacementTemp = new HashMap<>();
		vi = 0;
		for( int i = 0; i < length; ++i ) {
			vi = expandWindowArroundIndex( window, i, vi, windowSize, trc[1], length );
			median[i] = Helper.getMedianFromUnsortedArrayList( window );
			difference[i] = trc[1][i] - median[i];
			std = getStd( difference, i, windowSize, length, excluded );
			med = median[i];
			
			thr = Math.max( SPUR_DETECT_MIN_THRESHOLD, SPUR_DETECT_VAR_FACTOR * std ); 
			
			if( trc[1][i] > median[i] + thr ) {
				indicesSpurReplacementTemp.put( i, getSpurReplacement( med, std ) );				
				excluded.add( i );
			}
			if( trc[1][i] < median[i] - thr ) {
				spurRepl = getSpurReplacement( med, std );
				indicesSpurReplacementTemp.put( i, spurRepl );
				excluded.add( i );
				dBcpHzTrace[1][i] = spurRepl[0];
			}
		}
		window.clear();
	
		indicesSpurReplacement.putAll( indicesSpurReplacementTemp );
		excluded.addAll( excludedTemp );
		
				
		Staging staging = Measurement.getStaging( ConfigManager.getOffsetMin(), start, stop );
		for( int i : indicesSpurReplacement.keySet() ) {
			spurList.add( createSpur( i, indicesSpurReplacement, trc, unit, hasPreselector, staging ) );
		}

		if( spurList.isEmpty() ) return;
		
		
		/*
		 * 5. Sort the spur list by frequency from low to high
		 */
		sortSpurList();

		/*
		 * Advanced step: Add side points for slopes from peak to minimum shoulder
		 */
		List<Spur> spurListTemp = new ArrayList<>();
		for( Spur spur : spurList ) {
			int indexL = spur.originalIndex - 1;
			int indexR = spur.originalIndex + 1;
						
			
			// Unlike detectSpurs_fastTry, a point higher than its inner neighbour is still taken
			// when it lies at least 1 dB above its median; a point below its median always ends
			// the walk.
			while( indexL >= 0 
					 && indexL < length-1
					 && spur.originalIndex - indexL <= 5 
					 && !( trc[1][indexL] < median[indexL] )
					 && ( !(trc[1][indexL] > trc[1][indexL+1]) || !(trc[1][indexL] < median[indexL] + 1.0) )
					 && !(indicesSpurReplacement.containsKey( indexL ) ) ) {
				indicesSpurReplacement.put( indexL, calcSpurReplacement( indicesSpurReplacement.get( spur.originalIndex ) ) );
				spurListTemp.add( createSpur( indexL, indicesSpurReplacement, trc, unit, hasPreselector, staging ) );
				indexL--;
			}
			// Same rule to the right: taken if the next point is not higher, or if this point is
			// at least 1 dB above its median.
			while( indexR >= 1 
				     && indexR < length-1
					 && indexR - spur.originalIndex <= 5 
					 && !( trc[1][indexR] < median[indexR] )
					 && ( !(trc[1][indexR+1] > trc[1][indexR]) || !(trc[1][indexR] < median[indexR] + 1.0) )
					 && !(indicesSpurReplacement.containsKey( indexR ) ) ) {
				indicesSpurReplacement.put( indexR, calcSpurReplacement( indicesSpurReplacement.get( spur.originalIndex ) ) );
				spurListTemp.add( createSpur( indexR, indicesSpurReplacement, trc, unit, hasPreselector, staging ) );
				indexR++;
			}			
		}
		spurList.addAll( spurListTemp );
		sortSpurList();
		
	}
	
	
	/**
	 * Collections.sort is stable, so spurs with equal frequency keep their relative order.
	 */
	private static void sortSpurList() {
		// Sorting the spur list by frequency from low to high
		Collections.sort( spurList, new Comparator<Spur>() {
			@Override
			public int compare(Spur o1, Spur o2) {
				return o1.frequency < o2.frequency ? -1 : o1.frequency > o2.frequency ? 1 : 0;
			}
		} );		
	}
	
	
	/**
	 * Builds one Spur for index i; map must hold an entry for i or val is null. The height is
	 * level minus replacement, and the dBc value adds 10·log10(rbw / (getDiv_20G · getNFFT)), so a
	 * ratio of 100 adds 20 dB. For nV_p_sqrt_Hz traces the level and dBc value are converted, and
	 * the height uses the converted replacement, while rep is passed on unconverted. Constructor
	 * order: frequency, height, replacement, level, dBc value, index.
	 */
	private static Spur createSpur( int i, 
									Map<Integer, double[]> map,
									double[][] trc,
									ISample.eUnit unit,
									boolean hasPreselector,
									Staging staging ) {
		double rbw = ConnectionManager.getDevice().getBaseSamplingRate();
		double[] val = map.get( i );	
		double frequency = trc[0][i];
		double rep = val[0];
		double spur = 0;
		double dbc = trc[1][i] + 10.0*Math.log10( rbw / (Measurement.getDiv_20G( frequency, staging )
				* Measurement.getNFFT( frequency, staging)) );
		double dbm = trc[1][i];
		
		spur = dbm - rep;

		if( unit == ISample.eUnit.nV_p_sqrt_Hz ) {
			dbc = Helper.convertFromnVpHzTodBc(dbc);
			dbm = Helper.convertFromnVpHzTodBc(dbm);
			spur = dbm - Helper.convertFromnVpHzTodBc(rep);
		}
		
		return new Spur( trc[0][i], spur, rep, dbm, dbc, i );		
	}
	
	
	/**
	 * Maps [r, s] to [r + N(0,1)·0.1·s, s], so r = -100 and s = 2 give values spread with standard
	 * deviation 0.2; s passes through so every shoulder of one peak uses the same spread.
	 */
	private static double[] calcSpurReplacement( double[] spurRepl ) {
		return new double[] { spurRepl[0] + rand.nextGaussian()*0.1*spurRepl[1], spurRepl[1] };
	}
	
	
	/**
	 * Reads a statistics array laid out as in statsInit, mean at index 2 and std at index 4,
	 * returning the same two-element layout calcSpurReplacement reads.
	 */
	private static double[] calcSpurReplacement2( double[] spurRepl ) {
		return new double[] { spurRepl[2] + rand.nextGaussian()*0.1*spurRepl[4], spurRepl[4] };
	}
	
	
	/**
	 * Field order: start, stop, mean, variance, std, excluded count; indices are stored as
	 * doubles.
	 */
	private static void setArray(	double[] a,
									int start, 
									int stop,
									double avg,
									double variance,
									double std,
									int eCount ) {
		a[0] = start;	
		a[1] = stop;	
		a[2] = avg;
		a[3] = variance;
		a[4] = std;
		a[5] = eCount;
	}
	
	
	/**
	 * Callers pass the window's RMS deviation as variance; index 1 is what calcSpurReplacement
	 * later scales its jitter by.
	 */
	private static double[] getSpurReplacement( double median, double variance ) {
		return new double[] { median + rand.nextGaussian()*0.1*variance, variance };	
	}


	/**
	 * RMS of difference over a window around index, skipping excluded indices. Start is index -
	 * windowSize/2 clipped at 0, and the end is capped at 2·index so the range stays centred near
	 * the left edge: index 3 with windowSize 10 covers 0..6, index 50 covers 45..55.
	 * excluded.contains scans the list, so cost grows with the number of flagged points.
	 */
	private static double getStd(	double[] difference, 
									int index, 
									int windowSize, 
									int length, 
									List<Integer> excluded  ) {
		int startSquared = Math.max( 0, index-windowSize/2 );
		int stopSquared = Math.min( 2*index, Math.min( length-1, startSquared+windowSize ) );
		double average = 0.0;
		int ecount = 0;
		for( int i = startSquared; i <= stopSquared; ++i ) {
			if( !excluded.contains(i) ) {
				ecount++;
				average += difference[i]*difference[i];
			}
		}
		// If every index in range is excluded, ecount is 0 and the result is NaN, which makes the
		// threshold NaN and both comparisons in the callers false.
		return Math.sqrt(average/ecount);
	}
	

	
	/**
	 * Extends the range one point right and updates mean and population variance without
	 * rescanning, using E[x²] = variance + mean². An excluded point only raises the excluded
	 * count; a replaced point contributes its replacement. Example: mean 2, variance 1 over {1,
	 * 3}, adding 5, gives len 3, mean 3 and variance 35/3 - 9 = 8/3, matching {1, 3, 5}.
	 */
	private static void statsAddRight(	double[] a,
										double[][] trc,
										List<Integer> excluded,
										Map<Integer, double[]> map,
										double[] difference ) {
		a[1] = a[1]+1;
		int start = (int)a[0];
		int stop = (int)a[1];
		
		if( excluded.contains(stop) ) {
			a[5]++;
			return;
		}
		double x = map.containsKey(stop) ? map.get(stop)[0] : trc[1][stop]; 
		int ecount = (int)a[5];
		int len = stop-start+1-ecount;			
		double avg = a[2];
		double variance = a[3];
		double rm = (avg*(len-1)+x)/len;
		double mq = (((variance+avg*avg)*(len-1)+x*x)/len)-(rm*rm);
		setArray(a,start,stop,rm,mq,Math.sqrt(mq),ecount);
	}
	
	
	/**
	 * Drops the point at the old start (start-1 after the increment) with the inverse update,
	 * len+1 being the count before removal: removing 1 from {1, 3, 5} (mean 3, variance 8/3) gives
	 * mean 4, variance 1. An excluded point only lowers the excluded count.
	 */
	private static void statsSubLeft(	double[] a, 
										double[][] trc,
										List<Integer> excluded,
										Map<Integer, double[]> map,
										double[] difference )  {
		a[0] = a[0]+1;
		int start = (int)a[0];
		int stop = (int)a[1];
		if( excluded.contains(start-1) ) {
			a[5]--;
			return;
		}
		double x = map.containsKey(start-1) ? map.get(start-1)[0] : trc[1][start-1]; 
		int ecount = (int)a[5];
		int len = stop-start+1-ecount;			
		double avg = a[2];
		double variance = a[3];
		double rm = (avg*(len+1)-x)/len;
		double mq = (((variance+avg*avg)*(len+1)-x*x)/len)-(rm*rm);
		setArray(a,start,stop,rm,mq,Math.sqrt(mq),ecount);
	}

	
	/**
	 * Adding before removing keeps the width constant, and with one point in range the count never
	 * drops to zero in between.
	 */
	private static void statsMoveRight(	double[] s,
										double[][] trc,
										List<Integer> excluded,
										Map<Integer, double[]> map,
										double[] difference ) {
		// Do both updates
		statsAddRight( s, trc, excluded, map, difference );
		statsSubLeft( s, trc, excluded, map, difference );
	}
	
	
	/*
	 * 0 : start - int in double
	 * 1 : stop - int in double
	 * 2 : avg
	 * 3 : mq
	 * 4 : std
	 * 5 : eCount - excluded value count
	 */	
	private static void statsInit( double[] a, double[][] trc ) {
		// Seeds the initial [start, stop] range with no exclusions or replacements; index 3 gets
		// the squared std, the variance statsAddRight and statsSubLeft then update.
		double[] meanStd = getMeanStd( trc, (int)a[0], (int)a[1], new ArrayList<>(), new HashMap<>() );
		a[2] = meanStd[0];
		a[3] = meanStd[1]*meanStd[1];
		a[4] = meanStd[1];
	}
	

	
	/**
	 * One update per outer index: while the range starts at 0 and its half width is below w it
	 * only grows, by two points once i > 2; once stop reaches the last index it only shrinks from
	 * the left; otherwise it slides. The mean in s[2] is the baseline detectSpurs_old uses.
	 */
	private static void updateStats(	int i, 			// enumerator outer fct
										int length,		// string length num
										int w, 			// window size of median window
										double[] s,		// statistic parameter set
										double[][] trc,	// trace
										List<Integer> excluded,	// excluded values
										Map<Integer, double[]> map,	// replacement
										double[] difference ) {	// difference map
		if( s[0] == 0 && (s[1]-s[0])/2 < w ) {
			statsAddRight( s, trc, excluded, map, difference ); // initial stage, ini median right to index i
			if( i > 2 ) 
				statsAddRight( s, trc, excluded, map, difference );
		} else if( s[1] == length-1 ) {
			statsSubLeft( s, trc, excluded, map, difference );
		} else {
			statsMoveRight( s, trc, excluded, map, difference );
		}
	}
	
	
	/**
	 * Mean and population std of row 1 over [start, stop] in two passes, skipping excluded indices
	 * and using replacement levels where map has them. With every index excluded, len is 0 and
	 * both results are NaN.
	 */
	private static double[] getMeanStd( 	double[][] trc,
											int start,
											int stop,
											List<Integer> excluded,
											Map<Integer, double[]> map ) {
		int len = stop-start+1;
		double average = 0.0;
		double average2 = 0.0;
		for( int i = start; i <= stop; ++i ) {
			if( excluded.contains(i) ) {
				len--;
				continue;
			}
			average += ( map.containsKey(i) ? map.get(i)[0] : trc[1][i] );
		}
		average = average/len;  // mean
		
		for( int i = start; i <= stop; ++i ) {
			if( excluded.contains(i) ) continue;
			double dif = ( map.containsKey(i) ? map.get(i)[0] : trc[1][i] ) - average;
			average2 += dif*dif;
		}
		double stdDev = Math.sqrt(  average2/len );
		return new double[] { average, stdDev };
	}
	
	
	/**
	 * Uses a sliding mean from the incremental statistics instead of a median, and the window's
	 * level std as sigma. Five detection passes run; updateStats reads indicesSpurReplacement, so
	 * replacements found in one pass stand in for raw levels in the next. dBcpHzTrace here stays
	 * an unchanged copy of trc.
	 */
	public static void detectSpurs_old(double[][] trc, ISample.eUnit unit, boolean hasPreselector, int start, int stop) {

		spurList.clear();
		if( !ConfigManager.getConfig().spurDetectMaster )
			return;
		

		/*
		 * Median filter algorithm:
		 *    1. Get window size w
		 *    2. Get median and difference per point (keep just state variables for spur detect)
		 *    3. Get standard deviation sigma, e.g. sqrt( 1/N sum Di^2 )
		 *    4. Get levels above threshold, if
		 *       Pi > m + 2.2*sqrt( 1/N sum Di^2 )
		 *    5. Get spur replacement value and create spur list
		 */
		
		int length = trc[0].length;
		// Half of 7% of the point count, truncated: 1000 points give 35.
		int windowSize = (int) ( (0.07*length)/2 );
		
		double[] median = new double[trc[0].length];
		double[] difference = new double[trc[0].length];
		Map<Integer,double[]> indicesSpurReplacement = new HashMap<>();
		List<Integer> excluded = new ArrayList<>();
		
		dBcpHzTrace = new double[2][trc[0].length];
		
		/*
		 * First sweep
		 */
		/*
		 * 0 : start - int in double
		 * 1 : stop - int in double
		 * 2 : avg
		 * 3 : mq
		 * 4 : std
		 * 5 : eCount - excluded value count
		 */	
		double[] s = new double[] { 0, 1, 0, 0, 0, 0 };	
		statsInit( s, trc );
		for( int i = 0; i < length; ++i ) {
			updateStats( i, length, windowSize, s, trc, excluded, indicesSpurReplacement, difference );
			median[i] = s[2];
			difference[i] = trc[1][i] - median[i];
			
			dBcpHzTrace[0][i] = trc[0][i];
			dBcpHzTrace[1][i] = trc[1][i];

		}
		/*
		 * Then iterate and mark every point outside the threshold as spur
		 */
		for( int n = 0; n < 5; ++n ) {
			/*
			 * 0 : start - int in double
			 * 1 : stop - int in double
			 * 2 : avg
			 * 3 : mq
			 * 4 : std
			 * 5 : eCount - excluded value count
			 */	
			s = new double[] { 0, 1, 0, 0, 0, 0 };	
			// Each pass restarts the statistics from the first two points.
			statsInit( s, trc );
			ArrayList<Integer> excludedTemp = new ArrayList<>();
			Map<Integer, double[]> indicesSpurReplacementTemp = new HashMap<>();
			for( int i = 0; i < length; ++i ) {
				updateStats( i, length, windowSize, s, trc, excluded, indicesSpurReplacement, difference );
				
				median[i] = s[2];
				difference[i] = trc[1][i] - median[i];
				// Sigma here is the std of levels in the window, not of median residuals as in the
				// median variants.
				double thr = Math.max( SPUR_DETECT_MIN_THRESHOLD, SPUR_DETECT_VAR_FACTOR*s[4] ); 
				
				if( trc[1][i] > median[i] + thr ) {
					indicesSpurReplacementTemp.put( i, calcSpurReplacement2( s ) );
				}
				if( trc[1][i] < median[i] - thr ) {
					indicesSpurReplacementTemp.put( i, calcSpurReplacement2( s ) );
				}							
			}
			// An index found again in a later pass gets its newer replacement, since putAll
			// overwrites existing keys.
			indicesSpurReplacement.putAll( indicesSpurReplacementTemp );
			excluded.addAll( excludedTemp );
		}
		
		
		Staging staging = Measurement.getStaging( ConfigManager.getOffsetMin(), start, stop );
		for( int i : indicesSpurReplacement.keySet() ) {
			spurList.add( createSpur( i, indicesSpurReplacement, trc, unit, hasPreselector, staging ) );
		}
		
		if( spurList.isEmpty() ) return;
		
		sortSpurList();

		List<Spur> spurListTemp = new ArrayList<>();
		// Shoulder widening without median checks: leftward while the level is not above its right
		// neighbour, rightward while it is not above its left neighbour, bounded by index <
		// length.
		for( Spur spur : spurList ) {
			int index = spur.originalIndex-1;
			while( index >= 0 
					&& index < length-1
					&& spur.originalIndex - index <= 5 
					&& !( trc[1][index] > trc[1][index+1] ) 
					&& !(indicesSpurReplacement.containsKey( index ) ) ) {
				indicesSpurReplacement.put( index, calcSpurReplacement( indicesSpurReplacement.get( spur.originalIndex ) ) );
				spurListTemp.add( createSpur( index, indicesSpurReplacement, trc, unit, hasPreselector, staging ) );
				--index;
			}
			index = spur.originalIndex+1;
			while( index >= 1 
					&& index < length 
					&& index - spur.originalIndex <= 5 
					&& !( trc[1][index] > trc[1][index-1] ) 
					&& !(indicesSpurReplacement.containsKey( index ) ) ) {
				indicesSpurReplacement.put( index, calcSpurReplacement( indicesSpurReplacement.get( spur.originalIndex ) ) );
				spurListTemp.add( createSpur( index, indicesSpurReplacement, trc, unit, hasPreselector, staging ) );
				++index;
			}
		}
		spurList.addAll( spurListTemp );
		sortSpurList();

		/*
		 * Remove spurs which are local minima between two adjacent spurs.
		 */
		if( spurList.size() < 2 ) return;
		List<Spur> spursToRemove = new ArrayList<>();
		Spur spNxt;
		Spur spCur = spurList.get(0);
		Spur spPrv = spurList.get(1);
		for( int i = 1; i < spurList.size()-1; ++i ) {
			spNxt = spCur;
			spCur = spPrv;
			spPrv = spurList.get(i+1);
			if( spNxt.originalIndex == spCur.originalIndex-1 &&
					spCur.originalIndex == spPrv.originalIndex-1 && 
					trc[1][spNxt.originalIndex] > trc[1][spCur.originalIndex] && 
					trc[1][spCur.originalIndex] < trc[1][spPrv.originalIndex] ) {
				spursToRemove.add(spCur);
			}
		}
		spurList.removeAll( spursToRemove );
		
	}
	
	
	/**
	 * For each entry of windowSizes, fits a quadratic in frequency to a window of neighbouring
	 * points and flags a level exceeding the fit by more than spurThreshold times the window's
	 * sample std. Indices off the fit by more than the tolerance in either direction go into
	 * indicesValsToDel and stay out of windows in all later rounds, while spurList is cleared each
	 * round, so only last-round spurs remain.
	 */
	private static void createSpurList_old(double[][] trc, boolean hasPreselector, Staging staging) {
		
		int[] windowSizes = new int[] { 10, 80, 10, 10, 20, 30 };
		int iterateNum = windowSizes.length;
		double spurThresold = ConfigManager.getConfig().spurThreshold;
		List<Integer> indicesValsToDel = new ArrayList<>();
		// Holds the point count, used as the exclusive end index.
		double stopFreq = trc[0].length;
		double freqVarMin = 0.005;
		int iremember = -1;
		ArrayList<Integer> window = new ArrayList<Integer>();
		for( int i = 0; i < iterateNum; ++i ) {
			int windowSize = windowSizes[i];
			window.clear();
			int j = -1;
			double freqvar = 0.0;
			spurList.clear();
			
			for( int ind = windowSize/2; ind < stopFreq; ++ind ) {
				double freq = trc[0][ind];
				double level = trc[1][ind];				
				// The window grows until it has windowSize points and its upper end lies at least
				// as far above freq, as a frequency ratio, as its lower end lies below; it also
				// stops once j passes the last point.
				while( window.size() < windowSize || trc[0][ window.get( window.size()-1 ) ]/freq < freq/trc[0][ window.get(0)] ) {
					j++;
					if( j >= stopFreq ) {
						break;
					}
					if( !indicesValsToDel.contains( j ) ) {
						if(  trc[0][j] > freqvar  ) {
							if( window.size() >= windowSize )
								window.remove(0);
							window.add( j );
							// Only points at least 10^0.005 ≈ 1.0116 times the last accepted
							// frequency enter, so accepted points are at least 0.005 decades
							// apart.
							freqvar = Math.pow( 10.0, Math.log10(trc[0][j]) + freqVarMin );
						}
					}
				}

				// ind is passed as the point under test, which the fit reads from its left
				// neighbour.
				double[] fittedCoeffs = getRegressionCoefficients2ndOrder( window, trc, ind );
				double var = 0;
				double mean = 0;
				for( int l : window ) {
					mean += trc[1][l];
				}
				mean = mean/window.size();
				for( int l : window )
					var += ( trc[1][l] - mean )*( trc[1][l] - mean );
				var = var/(window.size()-1);
				var = Math.sqrt( var );
				double tol = spurThresold*var;
				double yCalc = fittedCoeffs[0] * freq * freq + fittedCoeffs[1] * freq + fittedCoeffs[2];
				// A flagged point is removed from the window, and the index after its last entry
				// is appended when one exists.
				if( Math.abs( yCalc - level ) > tol ) {
					indicesValsToDel.add( ind );
					window.remove( (Integer)ind );
					if( window.get( window.size()-1 )+1 < trc[0].length ) {
						window.add( window.get( window.size()-1 )+1 );
					}
				}
				
				double dBchz = level;
				if( level - yCalc > tol ) {
					ConfigManager.getConfig();
					double bandwidth = ConnectionManager.getDevice().getBaseSamplingRate();
					double dbc = 10.0*Math.log10( bandwidth / ( Measurement.getDiv_20G( freq, staging ) * 512 ) );
					if( dbc > 10.0 ) {
						Log.i( dbc );
					}
					dBchz += dbc;
					// The reporting tolerance scales with (dbc + 25)/25: dbc = 0 keeps tol, dbc =
					// -5 lowers it to 0.8·tol.
					if( level-yCalc > tol*(dbc+25.0)/25.0 ) {						
						spurList.add( new Spur( freq, level-yCalc, yCalc+new Random().nextGaussian()*0.1*var, level, dBchz, ind ) );
						iremember = ind;
					}
				}
			}
		}
	}
	

	/**
	 * Least-squares fit y = a·x² + b·x + c, returning {a, b, c}. S sums are powers of x and T sums
	 * x-powers times y; the coefficients come from Cramer's rule on the 3×3 normal equations. With
	 * fewer than three distinct frequencies the determinant is 0 and the coefficients become
	 * infinite or NaN.
	 */
	public final static double[] getRegressionCoefficients2ndOrder( List<Integer> window, 
																	double[][] trc, 
																	int MIDFREQ ) {
		double[] xVal = new double[ window.size() ];		
		double[] yVal = new double[ window.size() ];
		for( int i = 0; i < window.size(); ++i ) {
			// The point at MIDFREQ is read from its left neighbour so its own level stays out of
			// the fit; index 0 is read as is.
			if( window.get(i) == MIDFREQ  && MIDFREQ != 0 ) {  // Jump over
				xVal[i] = trc[0][ window.get(i)-1 ];
				yVal[i] = trc[1][ window.get(i)-1 ];
			} else {
				xVal[i] = trc[0][ window.get(i) ];
				yVal[i] = trc[1][ window.get(i) ];
			}

		}
		
		double S00 = 0.0, S10 = 0.0, S20 = 0.0, S30 = 0.0, S40 = 0.0;
		double T00 = 0.0, T10 = 0.0, T20 = 0.0;
		double x = 0.0, y = 0.0;
		
		for( int i = 0; i < xVal.length; ++i ) {
			x = xVal[i];
			y = yVal[i];
			
			S00++;
			S10 += x;
			S20 += x*x;
			S30 += x*x*x;
			S40 += x*x*x*x;
			T00 += y;
			T10 += x*y;
			T20 += x*x*y;
		}

		double determinant = 
				S00*S20*S40 
						- S10*S10*S40 
						- S00*S30*S30 
						+ 2*S10*S20*S30 
						- S20*S20*S20;
		
		double[] dCc = new double[]{ ( T00*S10*S30 - T10*S00*S30 - T00*S20*S20 + T10*S10*S20 + T20*S00*S20 - T20*S10*S10)/determinant,
				( T10*S00*S40 - T00*S10*S40 + T00*S20*S30 - T20*S00*S30 - T10*S20*S20 + T20*S10*S20)/determinant,
				( T00*S20*S40 - T10*S10*S40 - T00*S30*S30 + T10*S20*S30 + T20*S10*S30 - T20*S20*S20)/determinant
		};
		
		return dCc;
	}


	/**
	 * Expects spurList sorted by frequency, since the bin index only moves forward. Spurs within
	 * 1.5 local bin widths of the previous one extend a run counted by indexCnt; in each such pair
	 * the lower-dBcpHz spur is queued for removal, and if that is the current one it first takes
	 * the previous spur's values so the higher level carries into the next comparison. When a gap
	 * ends a run shorter than 5, the spur before the gap is queued too.
	 */
	public static void cleanUpSpurList(double[][] trc) {
		// trc.length counts rows, so this only checks that both rows exist; the frequency row
		// needs at least two points for the bin width.
		if( trc.length < 2 )  return;
		int index = 0;
		int indexCnt = 1;
		double binSize = trc[0][index+1]/trc[0][index];
		// Placeholder at frequency 0, so the first real spur counts as adjacent only within 1.5
		// bins of 0 Hz.
		Spur prevSpur = new Spur( 0d, 0d, 0d, 0d, 0d, 0 );
		List<Spur> spursToRemove = new ArrayList<>();
		for( Spur spr : spurList ) {
			// Advances to the bin whose upper edge is at or above the spur frequency, stopping at
			// length-2 so index+1 stays valid.
			while( index < trc[0].length - 2 
					&& trc[0][index+1] < spr.frequency  ) {
				index++;
			}
			double binFreqSize = trc[0][index+1] - trc[0][index];
			// With bins 1 kHz wide, a spur less than 1.5 kHz above the previous one counts as
			// adjacent.
			if( prevSpur.frequency + 1.5*binFreqSize > spr.frequency ) {
				indexCnt++;
				if( prevSpur.dBcpHz() > spr.dBcpHz() ) {
					spursToRemove.add(spr);
					spr.setValues( prevSpur.dBcpHz(), prevSpur.dBc(), prevSpur.rep() );
				} else {
					spursToRemove.add(prevSpur);
				}
			} else {
				if( indexCnt < 5 ) {
					spursToRemove.add(prevSpur);
				}
				indexCnt = 1;
			}
			prevSpur = spr;
		}
		spurList.removeAll( spursToRemove );
	}
	
	
	/**
	 * Removes spurs the device classifies as DDS spurs for a reference frequency, restoring trc
	 * from orig around each. The reference starts as setFrequency over the prescaler; above 400
	 * MHz it is queried from the device or, for the other listed sources, mapped into a band by
	 * doubling and division. The BB_MEASUREMENT type skips all of this.
	 */
	public static void evaluateSpurs( 	double[][] trc, 
										double[][] orig ) {
		if( ConfigManager.getSelectedMeasurementType() == ConfigManager.MeasurementType.BB_MEASUREMENT ) return;
		double frequency = setFrequency / ConnectionManager.getPrescaler();
		
		Log.i( "evaluateSpurs: START " );
		
		boolean installedHasHighBandSource = APVersionControl.isFirmwareNewerOrEqual( ConnectionManager.getDevice().getFWVersion(), "0.4.53" );
		if ( ConnectionManager.getDevice().hasAPPHIS2AOrNewerSource() && installedHasHighBandSource && frequency > 400e6) {
			frequency = Helper.parseDouble( ConnectionManager.sendQuery(ConnectionManager.Query.PD_FREQ), -1.0 );
		}

		// Doubling brings a value below 3 GHz into [3 GHz, 6 GHz), then the sub-band picks the
		// divider: 800 MHz doubles to 3.2 GHz and becomes 3.2e9/12 ≈ 266.7 MHz. A value exactly at
		// 3 GHz, or outside every listed range, stays as it is.
		if( ( (ConnectionManager.getDevice().hasAPPHIS2AOrNewerSource() && !installedHasHighBandSource) ||
				ConnectionManager.getDevice().hasIS6GSource() ) && frequency > 400e6 ) {
			while( frequency < 3e9 ) 
				frequency = frequency*2.0;
			if( frequency > 3e9 && frequency < 3.9e9 || frequency > 4.1e9 && frequency <= 4.5e9 ) {
				frequency = frequency/12.0;
			} else if( frequency > 5.2e9 && frequency < 5.4e9 ) {
				frequency = frequency/24.0;
			} else if( (frequency > 3.9e9 && frequency <= 4.1e9) 
						|| (frequency > 4.5e9 && frequency < 5.2e9)
						|| (frequency > 5.4e9 && frequency <= 6.1e9) ) {
				frequency = frequency/16.0;
			}
		}
		
		for( int i = 0; i < spurList.size(); ++i ) {
			Spur spur = spurList.get(i);
			
			if( ConnectionManager.getDevice().isDDSSpur( spur.frequency, frequency ) ) {
				removeDDSSpur( trc, orig, spur.frequency );
				// i is decremented so the element shifted into slot i by the removal is still
				// checked.
				spurList.remove( i-- );
			}
		}		
	}


	/**
	 * Finds the first orig point at or above the spur frequency, then copies orig into trc
	 * leftward from the point before it and rightward from it, each walk stopping at the first
	 * point where both already agree. trc and orig must share one point grid; a spur above the
	 * last frequency puts indexCur at the length, so only the leftward walk runs.
	 */
	private static void removeDDSSpur( double[][] trc, double[][] orig, double dSpurFreq ) {
		int indexCur = 0;
		int indexLow = 1;
		int indexHigh = 0;

		while( orig[0].length > indexCur && orig[0][indexCur] < dSpurFreq ) {
			indexCur++;
		}
		while( indexCur - indexLow >= 0 && orig[1][indexCur - indexLow] != trc[1][indexCur - indexLow] ) {
			trc[1][indexCur - indexLow] = orig[1][indexCur - indexLow];
			indexLow++;
		}
		while( indexCur + indexHigh < orig[1].length && orig[1][indexCur + indexHigh] != trc[1][indexCur + indexHigh] ) {
			trc[1][indexCur + indexHigh] = orig[1][indexCur + indexHigh];
			indexHigh++;
		}
	}
	
}
