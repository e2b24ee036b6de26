package dorrito.apph.meas.measurements;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import org.jfree.data.Range;

public class CalGainMeasurement extends Measurement {
	private static APAxes timeAxis = new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null);
	
	private double[] readFreq_NOGAIN(ConnectionManager.Board board, int samples, int div, boolean plot, boolean filter) {
		// Slots are A peak-to-peak, A frequency, B peak-to-peak, B frequency and period count; -1
		// marks a value that was not measured.
		double[] outData = new double[] { -1.0, -1.0, -1.0, -1.0, -1.0 };
		
		int bSamples = samples;
		
		int nChan = 1;
		if (board.contains(Board.B))
			nChan = 2;
		
		// With both channels, div is raised from 1 to at least 2 before reading.
		if (nChan==2 && div==1)
			div = 2;
		
		double[][][] temp = readTimeSamples(bSamples, div, nChan);
		MeasurementSettings set = new MeasurementSettings();
		set.set(samples, div, nChan);
		
		if (checkStopMeasurement(false))
			return outData;
		
		try {
			if (filter) {
				temp[0][1] = Helper.lowPass10Percent(temp[0][1]);
				if (nChan==2)
					temp[1][1] = Helper.lowPass10Percent(temp[1][1]);
			}
		} catch (Exception e) {}
		
		double[][] beatDataA = null;
		if (board.contains(Board.A)) {
			beatDataA = temp[0];
		}
		double[][] beatDataB = null;
		if (board.contains(Board.B)) {
			beatDataB = temp[1];
		}
		
		double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		
		if (board.contains(Board.A)) {
			
			double[] extA = Helper.getExtremes(beatDataA[1], 1);
			int[] zIndA = Helper.findAllZeroCrossings_hyst(beatDataA[1], 1, extA[1]+(extA[0]-extA[1])*0.2, extA[0]-(extA[0]-extA[1])*0.2);
			double nPeriodA = (zIndA.length-1)/2.0;
			if (nPeriodA >= 1) {
				int ind=0;
				double dpA = ( zIndA[zIndA.length-1] - zIndA[0] ) / nPeriodA;
				double th = (extA[0]-extA[1])*0.25;
				// Holds at most 1000 edge indices; the loop stops at ind 999 so m[ind] stays in
				// bounds.
				int m[] = new int[1000];
				int sign = 0; int i = 0;
				for (i = 0; i<beatDataA[1].length; i++) {
					if (beatDataA[1][i] < th) {
						m[0] = i;
						sign = -1;
						break; }
					else if (beatDataA[1][i] > th) {
						m[0] = i;
						sign = 1;
						break; }		
				}
				for (i = i; i<beatDataA[1].length && ind<999; i++) {
					// A new edge counts only when more than a quarter of the estimated period dpA
					// has passed since the last one, which suppresses repeated crossings from
					// noise near the threshold.
					if (sign==1 && beatDataA[1][i] < th && i-m[ind]>dpA/4.0) {
						ind++;
						m[ind] = i;
						sign = -1; }
					if (sign==-1 && beatDataA[1][i] > th && i-m[ind]>dpA/4.0) {
						ind++;
						m[ind] = i;
						sign = 1; }
				}
				// Rounds the edge count down to an even number, so m[0] and m[ind] share the same
				// crossing direction and ind/2 whole periods lie between them. Example: ind=7
				// becomes 6, giving three periods.
				ind = 2 * (int)(0.5*ind);
				outData[0] = extA[0]-extA[1];
				outData[1] = 1 / ((dpA-1.0)*ds);
				outData[4] = nPeriodA;
				if (ind>0)
					outData[1] = 1 / ds * ind / 2.0 / (m[ind]-m[0]);
			}
		}
		
		if (board.contains(Board.B)) {
			
			double[] extB = Helper.getExtremes(beatDataB[1], 1);
			int[] zIndB = Helper.findAllZeroCrossings_hyst(beatDataB[1], 1, extB[1]+(extB[0]-extB[1])*0.25, extB[0]-(extB[0]-extB[1])*0.25);
			double nPeriodB = (zIndB.length-1)/2.0;
			if (nPeriodB >= 1) {
				double dpB = ( zIndB[zIndB.length-1] - zIndB[0] ) / nPeriodB;
				double th = (extB[0]-extB[1])*0.25;
				int ind=0;
				int m[] = new int[1000];
				int sign = 0; int i = 0;
				for (i = 0; i<beatDataB[1].length; i++) {
					if (beatDataB[1][i] < th) {
						m[0] = i;
						sign = -1;
						break; }
					else if (beatDataB[1][i] > th) {
						m[0] = i;
						sign = 1;
						break; }		
				}
				for (i = i; i<beatDataB[1].length && ind<999; i++) {
					if (sign==1 && beatDataB[1][i] < th && i-m[ind]>dpB/4.0) {
						ind++;
						m[ind] = i;
						sign = -1; }
					if (sign==-1 && beatDataB[1][i] > th && i-m[ind]>dpB/4.0) {
						ind++;
						m[ind] = i;
						sign = 1; }
				}
				ind = 2 * (int)(0.5*ind);
				outData[2] = extB[0]-extB[1];
				outData[3] = 1 / ((dpB-1.0)*ds);
				outData[4] = nPeriodB;
				if (ind>0)
					outData[3] = 1 / ds * ind / 2.0 / (m[ind]-m[0]);
			}
		}
				
		// For board B alone, the B results are copied into the A slots so callers can read slots 0
		// and 1 whatever the board.
		if (board==Board.B) {
			outData[0] = outData[2];
			outData[1] = outData[3];
		}
		
		plot_timedomain(temp, samples, div, nChan, set.getMeasurementTimeS());
		return outData;
	}
	
	/**
	 * Skips first past samples below offset+hystNeg, then past samples above offset-hystPos, so it
	 * returns the first index after a full high-to-low transition. Returns array.length when no
	 * such edge remains.
	 */
	private int nextFallingEdge(double[] array, int currentIndex, double offset, double hystNeg, double hystPos) {
		int currInd = currentIndex;
		while (currInd < array.length && array[currInd]-offset-hystNeg<0)
			currInd++;
		while (currInd < array.length && array[currInd]-offset+hystPos>0)
			currInd++;
		return currInd;
	}
	

	
	/* 
	 * Measures the peak to peak amplitude of the signal on channel A
	 */
	private double getAmpA(int samples, int div, boolean plot) {
				
		int bSamples = samples;
		
		double[][][] temp = readTimeSamples(bSamples, div, 1);
		if (checkStopMeasurement(false))
			return -1.0;
		
		if (plot) {
			// Plot A
			double tmax = samples*div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
			Log.i("getAmpA N="+samples+" div="+div+" time="+tmax);
			timeAxis = new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, new Range(0, tmax), null);
			plot_timedomain(temp, samples, div, 1, tmax);
		}		
				
		double[][] beatDataA = temp[0];

		double[] minmax = Helper.getExtremes(beatDataA[1], 2);
		
		return minmax[0] - minmax[1];
	}
	
	/* 
	 * Measures the beat in trigger-less mode by counting the falling edges in the time-domain
	 * The samples are optionally filtered with a 10% lowpass
	 */
	private double getBeatA(int samples, int div, boolean plot, boolean filter) {
		
		// The second channel is read only when plotting with cross-correlation enabled.
		int ch = plot && ConfigManager.getConfig().phn.xCorr() ? 2 : 1;
				
		double[][][] temp = readTimeSamples(samples, div, ch);
		if (checkStopMeasurement(false))
			return -1;
		
		if (filter) {
			temp[0][1] = Helper.lowPass10Percent(temp[0][1]);
			if (ch==2)
				temp[1][1] = Helper.lowPass10Percent(temp[1][1]);
		}
		
		if (plot) {
			// Plot AB
			if (plot) {
				double tmax = samples*div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
				timeAxis = new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, new Range(0, tmax), null);
				ConfigManager.setTimeTrace(temp[0], timeAxis, -1, 1, 1);
				if (ch==2)
					ConfigManager.setTimeTrace(temp[1], timeAxis, -1, 1, 2);
				else
					ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2);
			}
		}
				
		double[][] beatDataA = temp[0];
		double[] minmax = Helper.getExtremes(beatDataA[1], 2);
		
		// A peak-to-peak swing below 20 mV is treated as no signal.
		if (minmax[0] - minmax[1] < 20e-3) {
			return -1;
		}
		
		double mean = (minmax[0]+minmax[1])/2.0;
		double hystNeg = (minmax[0]-minmax[1])*0.2;
		double hystPos = (minmax[0]-minmax[1])*0.2;
		
		// Find first falling edge
		int i = nextFallingEdge(beatDataA[1], 0, mean, hystNeg, hystPos);
		int start = i;
		int stop = 0;
		
		int i1 = -1;
		int i2 = i;
		int periodCount = 0;
		
		while (i<beatDataA[1].length) {
			i = nextFallingEdge(beatDataA[1], i, mean, hystNeg, hystPos);
			if (i<beatDataA[1].length) {
				if (periodCount>3) {
					// After the first four periods, a period shorter than 0.7 or longer than 1.4
					// times the previous one ends the count, so only a run of regular edges sets
					// the frequency. Example: previous period 100 samples, next 150 gives ratio
					// 1.5 and stops the loop.
					if ((double)(i-i2)/(i2-i1) < 0.7 || (double)(i-i2)/(i2-i1) > 1.4) {
						break;
					}
				}
				stop = i;
				periodCount++;
				i1 = i2;
				i2 = i;
			}
		}
		
		if (periodCount >=1) {		
			// Average period in samples over all counted edges from the first falling edge.
			// Example: edges at 10 and 410 with 4 periods give 100 samples per period.
			double dpA = (double)(stop-start)/periodCount;
			double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
			return 1 / (dpA*ds);			
		}
		
		return -1;
	}
	
	/*
	 * Estimate the frequency of A in trigger-less mode
	 */
	private double countFrequency(int samples, int div, boolean plot, double percentHyst) {
		double[][][] temp = readTimeSamples(samples, div, 1);
		if (checkStopMeasurement(false))
			return -1;
		
		double[][] beatDataA = temp[0];
		
		double mean = Helper.getMean(beatDataA[1]);
		double[] minmax = Helper.getExtremes(beatDataA[1], 2);
		
		double hystNeg = (minmax[0]-minmax[1])*0.2;
		double hystPos = (minmax[0]-minmax[1])*percentHyst;
		
		// The midpoint of the extremes replaces the arithmetic mean as the edge threshold.
		mean = (minmax[0]+minmax[1])/2.0;
		
		
		int i = nextFallingEdge(beatDataA[1], 0, mean, hystNeg, hystPos);
		int start = i;
		int stop = 0;
		
		int i1 = -1;
		int i2 = i;
		int periodCount = 0;
		
		while (i<beatDataA[1].length) {
			i = nextFallingEdge(beatDataA[1], i, mean, hystNeg, hystPos);
			if (i<beatDataA[1].length) {
				// An irregular period resets the count while at most three periods have been seen,
				// so a noisy start is discarded; once more than three periods are counted, an
				// irregular one ends the search instead.
				if ((double)(i-i2)/(i2-i1) < 0.7 || (double)(i-i2)/(i2-i1) > 1.4) {
					if (periodCount>3)
						break;
					periodCount=0;
				}
				stop = i;
				periodCount++;
				i1 = i2;
				i2 = i;
			}
		}
		
		if (plot) {
			ConfigManager.setTimeTrace(
					beatDataA, 
					new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), 
					0, 0, 1);
		}
		
		if (plot) {
			ConfigManager.setTimeTrace(
					new double[][] {{beatDataA[0][0],beatDataA[0][beatDataA[0].length-1] }, {mean, mean}},
					new APAxes("Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), 
					0, 0, 2);
		}
	
		if (periodCount >=1) {		
			double dpA = (double)(stop-start)/periodCount;
			// The sample spacing is scaled by 1.000125 before the frequency is computed, so the
			// result comes out about 0.0125 percent lower than with the plain base sampling rate.
			double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate() * 1.000125;
			
			return 1/(dpA*ds);	
		}

		return -1;
	}

}
