/*
 * Finds spurs in a trace whose row 0 holds frequencies and row 1 levels, and keeps them in a
 * static list that setSpurList must supply before any other call. detectSpurs slides a window over
 * the trace, tracking a running mean and std, and flags points that leave the mean by more than
 * max(2.5, 1.7·std). Over five passes it substitutes a near-mean value for flagged points so they
 * stop pulling later windows. Flagged indices become Spur objects, are widened with falling
 * neighbours and thinned of interior minima. cleanUpSpurList merges close spurs, and evaluateSpurs
 * drops those the device classes as DDS spurs, restoring the trace there.
 */
package dorrito.apph.data;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.ConfigManager.MeasurementType;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.data.ISample.eUnit;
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

public class SpurDetector {
	/**
	 * Shared output list; detectSpurs leaves it sorted by ascending frequency, the order
	 * cleanUpSpurList walks.
	 */
	private static List<Spur> spurList;
	private static double[][] dBcpHzTrace;
	private static Random rand = new Random();
	
	/**
	 * Divided by the prescaler in evaluateSpurs to give the frequency for the DDS check.
	 */
	public static double setFrequency = 100e6;
	
	
	public static void setSpurList(List<Spur> list) {
		spurList = list;
	}
	
	public static double[][] getDBCPHZTrace(){
		return dBcpHzTrace;
	}
	
	public static void setDBCPHZTrace(double[][] data){
		dBcpHzTrace = data;
	}
	
	
	public static void detectSpurs(final double[][] full, eUnit inputUnit, boolean xCorr) {
		// Cleared before the config check, so with detection switched off the list ends empty.
		spurList.clear();
		
		if (!ConfigManager.getConfig().spurDetectMaster) {
			return;
		}
		
		final int N = full[0].length;
		// Half-width of the window: N = 1000 gives 35, so the window grows to about 71 points.
		final int nWin = (int) (0.07*N/2);
		final double[] smoothed = new double[N];
		final double[] normalized = new double[N];
		// Maps a trace index to {replacement level, std}; the window statistics read the
		// replacement instead of the raw level at those indices.
		final Map<Integer, double[]> spurs = new HashMap<>();
		final List<Integer> ignore = new ArrayList<Integer>();
		
		dBcpHzTrace = new double[2][N];
		
		// Window state: {first index, last index, mean, variance, std, ignored count}, starting on
		// points 0 and 1.
		double[] array = new double[]{0.0, 1.0, 0.0, 0.0, 0.0, 0.0};
		
		statsInit(array, full);
		
		for (int i = 0; i < N; i++) {
			updateStats(i, N, nWin, array, full, ignore, spurs, normalized);
			smoothed[i] = array[2];
			normalized[i] = full[1][i] - smoothed[i];
			
			dBcpHzTrace[0][i] = full[0][i];
			dBcpHzTrace[1][i] = full[1][i];
		}
		
		
		final int nIterations = 5;
		
		// spurToAdd is merged only after each pass, so a pass's finds shape the statistics from
		// the next pass on; a point flagged again gets a fresh replacement.
		for (int it = 0 ; it < nIterations; it++) {
			
			array = new double[]{0.0, 1.0, 0.0, 0.0, 0.0, 0.0};
			
			statsInit(array, full, ignore, spurs);
			final List<Integer> ignoreToAdd = new ArrayList<Integer>();
			final Map<Integer, double[]> spurToAdd = new HashMap<>();
			for (int i = 0; i < N; i++) {
				
				updateStats(i, N, nWin, array, full, ignore, spurs, normalized);
				
				smoothed[i] = array[2];
				normalized[i] = full[1][i] - smoothed[i];
				
				// Deviation limit never below 2.5: std 1 gives 2.5, std 2 gives 3.4.
				double vStd = Math.max(2.5, 1.7*array[4]);
				
				if (full[1][i] > smoothed[i] + vStd) {
					spurToAdd.put(i, calcSpurReplacement2(array));
				}
				// Points far below the local mean are flagged the same way as points above it.
				if (full[1][i] < smoothed[i] - vStd) {
					spurToAdd.put(i, calcSpurReplacement2(array));
				}				
			}
			
			spurs.putAll(spurToAdd);
			ignore.addAll(ignoreToAdd);
			
		}
		
		
		final Config c = ConfigManager.getConfig();
		final Staging staging = Measurement.getStaging(c.offsetFreqMin, c.nCorr, c.nAver);
		
		
		for (int i : spurs.keySet()) {
			spurList.add(createSpur(i, spurs, full, inputUnit, xCorr, staging));
		}
		
		if (spurList.isEmpty()) {
			return;
		}
		
		sortSpurList();
		
		// New neighbour spurs are collected here so spurList is not changed while it is iterated.
		List<Spur> toAdd = new ArrayList<>();
		
		//Add adjacent points
		for(Spur s : spurList) {
			int ind1 = s.originalIndex - 1;
			int ind2 = s.originalIndex + 1;
			
			// Walks left at most five points while each point is no higher than its right
			// neighbour and not yet a spur; ind1 < N - 1 keeps ind1 + 1 in range. Each added point
			// gets a replacement drawn around the centre spur's entry.
			while (ind1 >= 0 && ind1 < N - 1 && (s.originalIndex - ind1) <= 5) {
				if (full[1][ind1] > full[1][ind1+1]) break;
				if (spurs.containsKey(ind1)) break;
				spurs.put(ind1, calcSpurReplacement(spurs.get(s.originalIndex)));
				toAdd.add(createSpur(ind1, spurs, full, inputUnit, xCorr, staging));
				ind1--;
			}
			
			// Mirror walk to the right, stopping at the first rise or known spur.
			while (ind2 >= 1 && ind2 < N && (ind2 - s.originalIndex) <= 5) {
				if (full[1][ind2] > full[1][ind2-1]) break;
				if (spurs.containsKey(ind2)) break;
				spurs.put(ind2, calcSpurReplacement(spurs.get(s.originalIndex)));
				toAdd.add(createSpur(ind2, spurs, full, inputUnit, xCorr, staging));
				ind2++;
			}
			
		}
		
		spurList.addAll(toAdd);
		
		sortSpurList();
		
		if (spurList.size() < 3) {
			return;
		}
		
		//Remove spurs that are a local minimum between two adjacent spurs
		final List<Spur> toRemove = new ArrayList<>();
		Spur s1 = spurList.get(0);
		Spur s2 = spurList.get(1);
		
		for (int i = 1; i < spurList.size()-1; i++) {
			final Spur s0 = s1;
			s1 = s2;
			s2 = spurList.get(i+1);
			final int i0 = s0.originalIndex;
			final int i1 = s1.originalIndex;
			final int i2 = s2.originalIndex;
			// Three spurs on consecutive indices whose middle level is below both sides: levels
			// -100, -110, -105 at indices 10, 11, 12 remove index 11.
			if (i0 == i1-1 && i1 == i2-1 && full[1][i0] > full[1][i1] && full[1][i1] < full[1][i2]) {
				toRemove.add(s1);
			}
		}
		
		spurList.removeAll(toRemove);
	}

	/**
	 * Ascending frequency; Collections.sort is stable, so equal frequencies keep their order.
	 */
	private static void sortSpurList() {
		Collections.sort(spurList, new Comparator<Spur>() {
			@Override
			public int compare(Spur s1, Spur s2) {
				return (s1.frequency < s2.frequency) ? -1: ((s1.frequency > s2.frequency) ? 1:0 );
			}});
	}

	/**
	 * rbw is the bin width in dB, 10·log10(fS divided by the bin count), where the count comes
	 * from staging on the 20G family or from stage and FFT size otherwise. Adding it to the
	 * density gives a per-bin value: a 1 kHz bin gives 30 dB and turns -150 dBc/Hz into -120 dBc.
	 */
	private static Spur createSpur(int i, Map<Integer, double[]> spurs, final double[][] full, eUnit inputUnit, boolean xCorr, Staging staging) {
		Config config = ConfigManager.getConfig();
		double fS = ConnectionManager.getCurrentDevice().getBaseSamplingRate();

		final double[] s = spurs.get(i);
		final double x = full[0][i];
		final double y = full[1][i];
		
		final double yEst = s[0];
		
		double rbw = 0.0;
		if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			rbw = 10.0*Math.log10(fS / (Measurement.getDiv_20G(x, staging) *  Measurement.getNFFT(x, staging)));
		}else {
			int stage = Measurement.getStage(x);
			
			int div = (!xCorr) ? 1:2;
			int nSamp = Measurement.getNumberOfSamples(config.offsetFreqMin, div);
			int nFFT = Measurement.getFFTSize(nSamp, stage, config.overSampling[5-stage], div, config.offsetFreqMin);
			
			rbw = 10*Math.log10(fS /(2*div*Helper.p2(3*stage) *  (nFFT)));
		}
		
		double dBcValue = y + rbw;
		double dBcpHzValue = y;
		// Height of the point above its replacement level, stored as the spur's threshold.
		double threshold = y - yEst;

		// threshold is recomputed from the converted values rather than by converting the raw
		// difference.
		if (inputUnit == eUnit.nV_p_sqrt_Hz) {		//convert values given in nV/sqrt(Hz) to dBc
			dBcValue = Helper.convertFromnVpHzTodBc(dBcValue);
			dBcpHzValue = Helper.convertFromnVpHzTodBc(dBcpHzValue);
			threshold = dBcpHzValue - Helper.convertFromnVpHzTodBc(yEst);
		}
		
		Spur spur = new Spur(full[0][i], threshold, yEst, dBcpHzValue, dBcValue, i);
		return spur;
	}
	
	/**
	 * Takes a spurs entry {level, std} and returns a new entry near that level with Gaussian
	 * jitter of 0.1·std, keeping the std.
	 */
	private static double[] calcSpurReplacement(double stat[]) {
		
		return new double[] {stat[0] + rand.nextGaussian()*0.1*stat[1], stat[1]};
	}
	
	/**
	 * Same, but from window stats: the mean plus jitter of 0.1 times the window std.
	 */
	private static double[] calcSpurReplacement2(double[] arr) {
		return new double[] { arr[2] + rand.nextGaussian()*0.1*arr[4], arr[4]};
	}
	
	// Sliding calculation of running mean and running variance
	private static void setArray(double[] arr, int i0, int i1, double mean, double var, double std, int nIgn) {
		arr[0] = i0;
		arr[1] = i1;
		arr[2] = mean;
		arr[3] = var;
		arr[4] = std;
		arr[5] = nIgn;
	}
	
	/**
	 * Grows the window by one point on the right using running sums: the old E[y²] is var + mean²,
	 * so adding y gives the new mean and E[y²] − mean². Example: {1, 3} has mean 2, var 1; adding
	 * 5 gives mean 3 and var (5·2 + 25)/3 − 9 = 2.667, the population variance of {1, 3, 5}.
	 */
	private static void statsAddRight(double[] array, double[][] x, List<Integer> ignore, Map<Integer, double[]> spurs, double[] normalized) {
		array[1] += 1;
		int i0 = (int) array[0];
		
		int i1 = (int) array[1];
		
		// An ignored index only raises the ignored count so that N excludes it.
		if (ignore.contains(i1)) {
			array[5] += 1;
			return;
		}
		
		final double y = (spurs.containsKey(i1)) ? spurs.get(i1)[0] : x[1][i1];
		
		int nIgn = (int) array[5];
		
		int N = (i1-i0+1) - nIgn;
		double mean_old = array[2];
		double var_old = array[3];
		
		double mean = (mean_old*(N-1) + y)/N;
		double var = ((var_old + mean_old*mean_old)*(N-1) + y*y)/N - mean*mean;
		
		setArray(array, i0, i1, mean, var, Math.sqrt(var), nIgn);
	}
	
	/**
	 * Drops point i0 − 1 after moving the left edge, inverting the statsAddRight update with N as
	 * the count after removal.
	 */
	private static void statsSubLeft(double[] array, double[][] x, List<Integer> ignore, Map<Integer, double[]> spurs, double[] normalized) {
		array[0] += 1.0;
		int i0 = (int) array[0];
		int i1 = (int) array[1];
		
		if (ignore.contains(i0-1)) {
			array[5] -= 1;
			return;
		}
		
		final double y = spurs.containsKey(i0-1) ? spurs.get(i0-1)[0] : x[1][i0-1];
		
		
		int nIgn = (int) array[5];
		int N = (i1-i0+1) - nIgn;
		double mean_old = array[2];
		double var_old = array[3];
		
		double mean = (mean_old*(N+1) - y)/N;
		double var = ((var_old + mean_old*mean_old)*(N+1) - y*y)/N - mean*mean;
		
		setArray(array, i0, i1, mean, var, Math.sqrt(var), nIgn);
	}
	
	
	private static void statsMoveRight(double[] array, double[][] x, List<Integer> ignore, Map<Integer, double[]> spurs, double[] normalized) {
		// Adding before removing keeps the count above zero in the intermediate step.
		statsAddRight(array, x, ignore, spurs, normalized);
		statsSubLeft(array, x, ignore, spurs, normalized);
	}
	
	
	private static void statsInit(double[] array, double[][] x) {
		statsInit(array, x, new ArrayList<Integer>(), new HashMap<Integer, double[]>());
	}
	
	/**
	 * Seeds the stats with a direct mean and population std over the window already set in
	 * array[0] and array[1].
	 */
	private static void statsInit(double[] array, double[][] x, List<Integer> ignore, Map<Integer, double[]> spurs) {
		double[] temp = getMeanStd(x, (int) array[0], (int) array[1], ignore, spurs);
		array[2] = temp[0];
		array[3] = temp[1]*temp[1];
		array[4] = temp[1];
	}
	
	private static void updateStats(int i, int N, int nWin, double[] array, double[][] full, 
			List<Integer> ignore, Map<Integer, double[]> spurs, double[] normalized) {
		// While the left edge is at 0 and the half-width is below nWin the window grows, two
		// points per step from i = 3 on, so it stays roughly centred on i; once the right edge
		// reaches N − 1 it only shrinks from the left; otherwise it slides by one.
		if (array[0] == 0 && (array[1] - array[0])/2.0 < nWin) {
			//initial phase
			statsAddRight(array, full, ignore, spurs, normalized);
			if (i > 2) {
				statsAddRight(array, full, ignore, spurs, normalized);
			}
		} else if (array[1] == N-1) {
			//end phase 
			statsSubLeft(array, full, ignore, spurs, normalized);
		} else {
			//main phase
			statsMoveRight(array, full, ignore, spurs, normalized);
		}
	}
	
	
	/**
	 * Divides by the count of points not ignored, giving the population std; if every point is
	 * ignored the count is zero and the results are NaN.
	 */
	private static double[] getMeanStd(double[][] in, int i0, int i1, List<Integer> ignore, Map<Integer, double[]> spurs) {
		
		int nNew = (i1-i0+1);
		
		double mean = 0.0, std = 0.0;
		
		//calculate mean
		for (int k = i0; k <= i1; k++) {
			if(ignore.contains(k)) {
				nNew--;
				continue;
			}
			mean += (spurs.containsKey(k)) ? spurs.get(k)[0] : in[1][k];
		}
			
		mean /= nNew;
		
		//calculate std
		for (int k = i0; k <= i1; k++) {
			if(ignore.contains(k)) continue;
		
			double value = ((spurs.containsKey(k)) ? spurs.get(k)[0] : in[1][k]) - mean;
			std += value*value;
		}
			
		std = Math.sqrt(std/(nNew));
		
		return new double[] {mean, std};
	}
	
	/**
	 * Runs one pass per entry of Nr, each with its own window size. ignoreList persists across
	 * passes while spurList is rebuilt, so only the last pass's spurs remain. Each point is
	 * compared against a quadratic fitted to nearby points that are not ignored.
	 */
	private static void createSpurList_old(final double[][] full, boolean xCorr, Staging staging) {
		int[] Nr = new int[]{10,80,10,10,20,30};
		int nIterations = Nr.length;
		
		double stdFac = ConfigManager.getConfig().spurThreshold;
		
		ArrayList<Integer> ignoreList = new ArrayList<Integer>();
		
		double nSamp = full[0].length;
		double flow = 0;
		// Minimum spacing in decades: a point is accepted only above 10^0.005 ≈ 1.0116 times the
		// last accepted frequency, e.g. above about 1.0116 MHz after 1 MHz.
		double nSpace = 0.005;
		int currentPointsInd = -1;
		
		ArrayList<Integer> points = new ArrayList<Integer>();
		
		for (int iteration = 0; iteration < nIterations; iteration++) {
			
			int nWin = Nr[iteration];
		
			points.clear();
			currentPointsInd = -1;
			flow = 0;
			spurList.clear();
			
			
			for (int current = nWin/2; current < nSamp; current++) {
				double x = full[0][current];
				double y = full[1][current];
				
				//find n points upstream of set space that are not ignored and above the current position
				while (true) {
					// Stops once the window is full and x lies at or below its geometric centre
					// (last/x ≥ x/first), or the trace is exhausted.
					if (points.size() >= nWin && full[0][points.get(points.size()-1)] / x >= x/full[0][points.get(0)]) break;
					
					currentPointsInd++;
					
					if (currentPointsInd >= nSamp) break;
					
					if (!ignoreList.contains(currentPointsInd) && full[0][currentPointsInd] > flow) {
						if (points.size() >=  nWin) {
							points.remove(0);
						}
						points.add(currentPointsInd); 
						flow = Math.pow(10, Math.log10(full[0][currentPointsInd])+nSpace);
					}
				}
				
				//calculate regression coefficients
				double[] c = getRegressionCoefficients2ndOrder(points, full, current);
				
				//calculate new std
				
				double vStd = 0.0;
				double mean = 0.0;
				
				for (int p : points) {
					mean += full[1][p];
				}
				mean /= points.size();
				
				for (int p : points) {
					vStd += (full[1][p]-mean) * (full[1][p]-mean);
				}
				vStd = Math.sqrt(vStd/(points.size()-1));
				
				double v = stdFac * vStd;
				double yEst = c[0]*x*x + c[1]*x + c[2];
				
				
				if (Math.abs(yEst-y) > v) {
					ignoreList.add(current);		//add value to list of ignored value inicises
					// Integer.valueOf makes this remove by value, not by position.
					points.remove(Integer.valueOf(current)); //exclude current element from point list if it's included
					
					//add next element if there is one
					if (points.get(points.size()-1)+1 < nSamp) {
						points.add(points.get(points.size()-1)+1);
					}
				}
				
				
				
				if (y-yEst > v) {//spur found
					final Config config = ConfigManager.getConfig();
					final double fS = ConnectionManager.getCurrentDevice().getBaseSamplingRate();
					
					double rbw = 0.0;
					if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
						rbw = 10.0*Math.log10(fS / (Measurement.getDiv_20G(x, staging) *  512));
						
						if (rbw > 10) {
							Log.i(rbw);
						}
					}else {
						int stage = Measurement.getStage(x);
	    				
	    				final int div = (!xCorr) ? 1:2;
	    				final int N = Measurement.getNumberOfSamples(config.offsetFreqMin, div);
	    				final int nFFT = Measurement.getFFTSize(N, stage, config.overSampling[5-stage], div, config.offsetFreqMin);
	    				
	    				rbw = 10*Math.log10(fS /(2*div*Helper.p2(3*stage) *  (nFFT)));
					}
					
					final double dBcValue = y + rbw;
					final double dBcpHzValue = y;
					
					// The limit grows with rbw: rbw 0 keeps v, rbw 25 doubles it.
					if (y - yEst > v * (rbw + 25)/25.0) {
						spurList.add(new Spur(x, y - yEst, yEst + new Random().nextGaussian()*0.1*vStd, dBcpHzValue, dBcValue, current));
					}
				}
			}
		}
	}
	
	/**
	 * Least-squares fit y = a·x² + b·x + c: sjk sums x^j·y^k, and a, b, c solve the 3×3 normal
	 * equations by Cramer's rule with denom as the determinant. Fewer than three distinct x values
	 * make denom zero, giving Infinity or NaN.
	 */
	public static final double[] getRegressionCoefficients2ndOrder(List<Integer> points, double[][] data, int current) {
		double[] xx = new double[points.size()];
		double[] yy = new double[points.size()];
		
		for (int i = 0; i < points.size(); i++) {
			int ind = points.get(i);
			
			// The point under test is replaced by its left neighbour so it does not pull the fit
			// toward itself.
			if (ind == current && current != 0) {
				xx[i] = data[0][ind-1];
				yy[i] = data[1][ind-1];
			}else {
				xx[i] = data[0][ind];
				yy[i] = data[1][ind];
			}
			
		}
		
		double s00 = 0, s10 = 0, s20 = 0, s30 = 0, s40 = 0;
		double s01 = 0, s11 = 0, s21 = 0;
		for (int i = 0 ; i < xx.length; i++) {
			double x = xx[i];
			double y = yy[i];
			s00 += 1;
			s10 += x;
			s20 += x*x;
			s30 += x*x*x;
			s40 += x*x*x*x;
			s01 += y;
			s11 += x*y;
			s21 += x*x*y;
		}
		
		double denom = (s00*s20*s40 - s10*s10*s40 - s00*s30*s30 + 2*s10*s20*s30 - s20*s20*s20);
		double a = (s01*s10*s30 - s11*s00*s30 - s01*s20*s20 + s11*s10*s20 + s21*s00*s20 - s21*s10*s10)/denom;
		double b = (s11*s00*s40 - s01*s10*s40 + s01*s20*s30 - s21*s00*s30 - s11*s20*s20 + s21*s10*s20)/denom;
		double c = (s01*s20*s40 - s11*s10*s40 - s01*s30*s30 + s11*s20*s30 + s21*s10*s30 - s21*s20*s20)/denom;
		
		return new double[] {a, b, c};
	}
	
	//accumulates spur components
	public static void cleanUpSpurList(final double[][] full) {
		if (full.length < 2) return;
		
		int k = 0;
		int clusterCount = 1;
		double binWidth = (full[0][k+1]/full[0][k]);
		Spur lastD = new Spur(0, 0, 0, 0, 0, 0);
		List<Spur> toRemove = new ArrayList<>();
		
		for(Spur d: spurList) {
			while (k < full[0].length-2 && full[0][k+1] < d.frequency) k++;
			binWidth = full[0][k+1]-full[0][k];
			
			// Within 1.5 local bin widths of the previous spur counts as the same cluster; with 1
			// Hz bins, 1000 and 1001 Hz join. The weaker one is marked, and if that is d, d takes
			// lastD's levels so the stronger values carry on to the next comparison.
			if (lastD.frequency + 1.5*binWidth > d.frequency) {
				clusterCount ++;
				if (lastD.dBcpHz() > d.dBcpHz()) {
					toRemove.add(d);
					
					//make spurs merge
					d.setValues(lastD.dBcpHz(), lastD.dBc(), lastD.rep());
					
				}else {
					//make spurs merge
					toRemove.add(lastD);
				}
			}else {
				// A gap ends the cluster, and lastD is marked when the cluster had fewer than five
				// members. The initial placeholder at frequency 0 is not in the list, so marking
				// it changes nothing.
				if (clusterCount < 5) toRemove.add(lastD);
				clusterCount = 1;
			}
			
			lastD = d;
		}
		
		//remove all marked spurs
		spurList.removeAll(toRemove);
	}
	

	public static void evaluateSpurs(double[][] dBcpHz, double[][] outData) {
		if (ConfigManager.getConfig().phn.references[0].type.isExternal()) return;
		if (ConfigManager.getSelectedMeasurementType() == MeasurementType.BB_MEASUREMENT) return;
		
		double freq = setFrequency/ConnectionManager.getPrescaler();
		
		boolean newIS2AFW = APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(), "0.4.53");
		
		// With the newer firmware, a frequency above 400 MHz is queried from the device instead of
		// derived.
		if (ConnectionManager.getCurrentDevice().hasAPPHISSource2X() && newIS2AFW && freq > 400e6) 
			freq = Helper.parseDouble(ConnectionManager.sendQuery(Query.PD_FREQ), -1);
		
		if (((ConnectionManager.getCurrentDevice().hasAPPHISSource2X() && !newIS2AFW) || ConnectionManager.getCurrentDevice().hasIS6GSource())
				&& freq > 400e6) {
			
			// Doubles to at least 3 GHz, then divides by 12, 24 or 16 by band: 1 GHz becomes 4
			// GHz, then 250 MHz. A value outside every band keeps the doubled frequency.
			while (freq < 3e9) {
				freq *= 2;
			}
			
			if (freq > 3e9 && freq < 3.9e9 || freq > 4.1e9 && freq <= 4.5e9) freq /= 12;
			else if (freq > 5.2e9 && freq < 5.4e9) freq /= 24;
			else if (freq > 3.9e9 && freq <= 4.1e9 || freq > 4.5e9 && freq < 5.2e9 || freq > 5.4e9 && freq <= 6.1e9 ) freq /= 16;
		
		}
		
		
		for (int i = 0; i < spurList.size(); i ++) {
			
			double f = spurList.get(i).frequency;
			boolean isDDSSpur = ConnectionManager.getCurrentDevice().isDDSSpur(f, freq);
			
			if (isDDSSpur) {
				removeDDSSpur(dBcpHz, outData, f);
				// The decrement keeps the index on the element that moved into the removed slot.
				spurList.remove(i--);
			}
		}
	}
	
	
	/**
	 * Starting at the first index at or above frequency, copies data into dBcpHz leftward from ind
	 * − 1 and rightward from ind while the two differ, stopping at the first equal point on each
	 * side.
	 */
	private static void removeDDSSpur(double[][] dBcpHz, double[][] data, double frequency) {
		int ind = 0;
		int minus = 1; 
		int plus = 0;
		
		while (data[0].length > ind && data[0][ind] < frequency) ind++;	//get index upward

		while (ind-minus >= 0 && data[1][ind-minus] != dBcpHz[1][ind-minus]) {
			dBcpHz[1][ind-minus] = data[1][ind-minus];
			minus ++;
		}
		
		while (ind+plus < data[1].length && data[1][ind+plus] != dBcpHz[1][ind+plus]) {
			dBcpHz[1][ind+plus] = data[1][ind+plus];
			plus ++;
		}
	}
}
