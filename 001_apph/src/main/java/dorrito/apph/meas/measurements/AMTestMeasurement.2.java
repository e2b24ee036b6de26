package dorrito.apph.meas.measurements;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

import org.jfree.data.Range;

public class AMTestMeasurement extends Measurement{
	
	private APAxes timeAxis = new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
												eScale.LIN, null, null);

	/**
	 * Sets the input attenuation from the beat amplitudes measured with full and with zero attenuation
	 * @return the attenuation set, -1 if the measurement was stopped
	 * @throws IOException 
	 */
	private double adjustInputAttenuation_new(Board board, MeasurementSettings minimal) throws IOException {
		
		// set full input attenuation to always measure
		ConnectionManager.sendCommand(board, Cmd.IN_ATT, "20.0");
		
		// Peak-to-peak amplitude halved gives the sine peak; its square times 10 inside 10*log10
		// gives the level in dB, so 1 V peak-to-peak gives about 4 dB.
		double fullAttBeat = 10*Math.log10(Math.pow(0.5*getAmpA(minimal.N, minimal.div, false),2)*10);
		
		if(checkStopMeasurement(false)) return -1;
		
		// if beat amplitudes were too low, set RF port attenuation to zero immediately
		if(fullAttBeat < -20.0){ // rms value of the sine
			ConfigManager.getConfig().phn.attenuation = 0.0;
			return 0.0;
		}
		
		// set zero input attenuation
		ConnectionManager.sendCommand(board, Cmd.IN_ATT, "0.0");
		
		// measure without attenuator
		double noAttBeat = 10*Math.log10(Math.pow(0.5*getAmpA(minimal.N, minimal.div, false),2)*10);
		
		// get difference and round to 0.5dB
		double newAtt = Math.round(2*(20.0-(noAttBeat-fullAttBeat)))/2.0;
		
		if(checkStopMeasurement(false)) return -1;
		
		// Attenuation is held to 0 to 31.5 dB.
		if(newAtt>31.5) newAtt = 31.5;
		if(newAtt<0.0) newAtt = 0.0;
		
		// change the value in ConfigManager
		ConfigManager.getConfig().phn.attenuation = newAtt;
		// set the att on the HW
		ConnectionManager.sendCommand(board, Cmd.IN_ATT, String.format("%.1f", newAtt));
		Log.d(" adjustInputAttenuation: -> use %.1fdB", newAtt);
		return newAtt;
	}
	
	
	/**
	 * count periods to get beatnote frequency
	 * @return number of periods and frequency per channel, -1 where it could not be deduced
	 */
	private double[] readFreq(Board board, int samples, int div, boolean plot, int domainToPlot) {
		double[] outData = new double[]{-1, -1, -1, -1};
		int bSamples = samples;
		int nChan = 2;
		if(board.contains(Board.B)) nChan = 2;
		if(nChan==2 && div==1) div = 2;

		// measure frequency of signal at ADC
		double[][][] temp = readTimeSamples(bSamples, div, nChan);
		if(checkStopMeasurement(false)) return outData;

		if(plot){
			// update both time domain traces
			ConfigManager.setTimeTrace(temp[0], new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
					eScale.LIN, null, null), -5, 5, 1);
			if(board.contains(Board.B))
				ConfigManager.setTimeTrace(temp[1], new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
						eScale.LIN, null, null), -5, 5, 2);
			else ConfigManager.setTimeTrace(null, new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
					eScale.LIN, null, null), -5, 5, 2);
		}

		double[][] beatDataA = null;
		if(board.contains(Board.A)) beatDataA = temp[0];
		double[][] beatDataB = null;
		if(board.contains(Board.B)) beatDataB = temp[1];

		// Sample interval in seconds: the base sampling rate divided down by div, so div=4 at 100
		// MHz gives ds = 40 ns.
		double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate();

		int[] zIndA, zIndB;
		if(board.contains(Board.A)){
			// ChA: find all zero crossings and compute beatnote period
			zIndA = Helper.findAllZeroCrossings_hyst(beatDataA[1], 15, 0.8*ConnectionManager.getCurrentDevice().getMinADCVolt(), 0.8*ConnectionManager.getCurrentDevice().getMaxADCVolt());
			// Two hysteresis crossings make one period, so 11 crossings give nPeriodA = 5; fewer
			// than three crossings leave the -1 defaults.
			double nPeriodA = (double)(zIndA.length-1)/2;
			if(nPeriodA>1.0){
				// Samples per period, averaged from the first to the last crossing: crossings at
				// 10 and 110 with 5 periods give dpA = 20.
				double dpA = (zIndA[zIndA.length-1]-zIndA[0])/(nPeriodA);
				outData[0] = nPeriodA;
				// The period used here is one sample shorter than dpA, so dpA = 20 and ds = 40 ns
				// give 1/(19*40 ns), about 1.32 MHz.
				outData[1] = 1/((dpA-1)*ds);
			}
		}
		if(board.contains(Board.B)){
			// ChB: find all zero crossings and compute beatnote period
			zIndB = Helper.findAllZeroCrossings_hyst(beatDataB[1], 15, 0.8*ConnectionManager.getCurrentDevice().getMinADCVolt(), 0.8*ConnectionManager.getCurrentDevice().getMaxADCVolt());
			double nPeriodB = (double)(zIndB.length-1)/2;
			if(nPeriodB>1.0){
				double dpB = (zIndB[zIndB.length-1]-zIndB[0])/(nPeriodB);
				outData[2] = nPeriodB;
				outData[3] = 1/((dpB-1)*ds);
			}
		}
		// A B-only board reports its channel B values in slots 0 and 1, so callers can read the
		// first pair whatever the board.
		if(board==Board.B){
			outData[0] = outData[2];
			outData[1] = outData[3];
		}
		return outData;
	}

	private double[] readFreq_NOGAIN(Board board, int samples, int div, boolean plot) {
		double[] outData = new double[]{-1, -1, -1, -1};
		int bSamples = samples;
		int nChan = 1;
		if(board.contains(Board.B)) nChan = 2;
		if(nChan==2 && div==1) div = 2;

		// set lna gain for beat measurement 
		ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, String.format("%.1f", 0d));

		// measure frequency of signal at ADC
		double[][][] temp = readTimeSamples(bSamples, div, nChan);
		if(checkStopMeasurement(false)){
			return outData;
		}

		double[][] beatDataA = null;
		if(board.contains(Board.A)) beatDataA = temp[0];
		double[][] beatDataB = null;
		if(board.contains(Board.B)) beatDataB = temp[1];

		double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate();

		int[] zIndA, zIndB;
		if(board.contains(Board.A)){
			// ChA: find all zero crossings and compute beatnote period
			double[] extA = Helper.getExtremes(beatDataA[1], 1);
			// Hysteresis thresholds sit a quarter of the peak-to-peak amplitude inside the
			// extremes: min -1 and max 1 give -0.5 and 0.5.
			zIndA = Helper.findAllZeroCrossings_hyst(beatDataA[1], 1, extA[1]+(extA[0]-extA[1])*0.25, extA[0]-(extA[0]-extA[1])*0.25);
			double nPeriodA = (double)(zIndA.length-1)/2;
			// Needs at least three crossings; unlike readFreq, exactly one period is accepted
			// here.
			if(nPeriodA>=1){
				int ind = 0;
				double dpA = (zIndA[zIndA.length-1]-zIndA[0])/(nPeriodA);
				// th is a quarter of the amplitude measured from zero volts rather than from the
				// signal midpoint, so the edge search below assumes a signal centred near zero.
				double th = (extA[0]-extA[1])*0.25;
				// Edge indices are stored in a fixed buffer of 1000 and the loop stops after 999
				// edges, so longer records are only partly counted.
				int m[] = new int[1000];
				int sign = 0;
				int i = 0;
				// The starting level is taken from the first sample that is not exactly on th.
				for(i=0; i<beatDataA[1].length; i++){
					if(beatDataA[1][i]<th){ m[0] = i; sign = -1; break;}
					if(beatDataA[1][i]>th){ m[0] = i; sign = 1; break;}
				}
				for(; (i<beatDataA[1].length&&ind<999); i++){
					// An edge counts only if it lies more than a quarter of the zero-crossing
					// period after the previous one, which rejects noise around the threshold.
					if(sign==1&&beatDataA[1][i]<th&&(double)(i-m[ind])>dpA/4.0){
						m[++ind] = i; sign = -1;
					}
					if(sign==-1&&beatDataA[1][i]>th&&(double)(i-m[ind])>dpA/4.0){
						m[++ind] = i; sign = 1;
					}
				}
				// Rounds the edge count down to an even number so m[0] and m[ind] share a polarity
				// and span whole periods: 7 edges become 6, that is 3 periods.
				ind = 2*(int)(0.5*ind);
				// Slot 0 holds the peak-to-peak amplitude here, not the period count that readFreq
				// returns.
				outData[0] = extA[0]-extA[1];
				outData[1] = 1/((dpA-1)*ds);
				if(ind>0){
					// With 6 edges between indices 0 and 300 at 40 ns this gives 3 periods in 12
					// us, 250 kHz; the dpA estimate is kept only when fewer than two edges were
					// found.
					outData[1] = 1/ds*(double)ind/2/(m[ind]-m[0]);
				}
			}
		}
		if(board.contains(Board.B)){
			// ChB: find all zero crossings and compute beatnote period
			double[] extB = Helper.getExtremes(beatDataB[1], 1);
			zIndB = Helper.findAllZeroCrossings_hyst(beatDataB[1], 1, extB[1]+(extB[0]-extB[1])*0.25, extB[0]-(extB[0]-extB[1])*0.25);
			double nPeriodB = (double)(zIndB.length-1)/2;
			if(nPeriodB>=1){
				double dpB = (zIndB[zIndB.length-1]-zIndB[0])/(nPeriodB);
				double th = (extB[0]-extB[1])*0.25;
				int ind = 0;
				int m[] = new int[1000];
				int sign = 0;
				int i = 0;
				for(i=0; i<beatDataB[1].length; i++){
					if(beatDataB[1][i]<th){ m[0] = i; sign = -1; break;}
					if(beatDataB[1][i]>th){ m[0] = i; sign = 1; break;}
				}
				for(; (i<beatDataB[1].length&&ind<999); i++){
					if(sign==1&&beatDataB[1][i]<th&&(double)(i-m[ind])>dpB/4.0){
						m[++ind] = i; sign = -1;
					}
					if(sign==-1&&beatDataB[1][i]>th&&(double)(i-m[ind])>dpB/4.0){
						m[++ind] = i; sign = 1;
					}
				}
				ind = 2*(int)(0.5*ind);
				outData[2] = extB[0]-extB[1];
				outData[3] = 1/((dpB-1)*ds);
				if(ind>0){
					outData[3] = 1/ds*(double)ind/2/(m[ind]-m[0]);
				}
			}
		}
		if(board==Board.B){
			outData[0] = outData[2];
			outData[1] = outData[3];
		}

		// Plots only once a positive frequency is known, since the x range spans five beat
		// periods: 250 kHz gives 0 to 20 us.
		if(plot && outData[1]>0.0){
			// update both time domain traces
			ConfigManager.setTimeTrace(temp[0], new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
					eScale.LIN, new Range(0, 5/outData[1]), null), -1, 1, 1);
			if(board.contains(Board.B))
				ConfigManager.setTimeTrace(temp[1], new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
						eScale.LIN, null, null), -1, 1, 2);
			else ConfigManager.setTimeTrace(null, new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
					eScale.LIN, null, null), -1, 1, 2);
		}

		return outData;
	}
	
	/**
	 * Returns the next index for the next falling edge 
	 * @param array data array
	 * @param currentIndex current index, function finds next falling edge starting from here
	 * @param offset if data has no zero mean, the offset can be added
	 * @param hystNeg negative hysteresis
	 * @param hystPos positive hysteresis
	 * @return index of falling edge
	 */
	private int nextFallingEdge(double[] array, int currentIndex, double offset, double hystNeg, double hystPos){
		// First leaves the region below offset+hystNeg, then walks to the first sample below
		// offset-hystPos; the two thresholds keep noise from giving a second edge. Returns
		// array.length when no edge is found.
		while(currentIndex < array.length && array[currentIndex]-offset-hystNeg < 0) // skip values below offset+hystNeg
			currentIndex++;
		while(currentIndex < array.length && array[currentIndex]-offset+hystPos > 0) // skip values above offset-hystPos
			currentIndex++;
		return currentIndex;
	}
	
	
	private double getAmpA(int samples, int div, boolean plot) {
		int bSamples = samples;
		
		// measure 
		double[][][] temp = readTimeSamples(bSamples, div, 1);
		if(checkStopMeasurement(false)) return -1;
		
		
		double[][] beatDataA = temp[0];
		
		// peak-to-peak amplitude
		double[] minmax = Helper.getExtremes(beatDataA[1], 2);
		return minmax[0]-minmax[1];
	}

	
	/**
	 * count periods to get beatnote frequency
	 * @return beat frequency, -1 if it could not be deduced
	 */
	private double getBeatA(int samples, int div, boolean plot) {
		int bSamples = samples;
		
		// set lna gain for beat measurement 
		ConnectionManager.sendCommand(Board.A, Cmd.LNA_GAIN, String.format("%.1f", 0d));
		
		double[][][] temp = readTimeSamples(bSamples, div, 1);
		if(checkStopMeasurement(false)) return -1;

		double[][] beatDataA = temp[0];
		

		double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		int periodCount = 0;
		int start = 0;
		int stop = 0;
		
		// amplitude (max-min) and mean level
		double[] minmax = Helper.getExtremes(beatDataA[1], 2);
		// Both hysteresis bands are 15 % of the peak-to-peak amplitude around the midpoint of the
		// extremes.
		double hystNeg = 0.15*(minmax[0]-minmax[1]);
		double hystPos = 0.15*(minmax[0]-minmax[1]);
		double mean = (minmax[0]+minmax[1])/2;
		
		// Below 10 mV peak-to-peak no edges are searched and -1 is returned.
		if(minmax[0]-minmax[1]<0.01) return -1; // ampl too low

		
		// search for first falling edge
		int i = nextFallingEdge(beatDataA[1], 0, mean, hystNeg, hystPos);
		start = i;
		
		// count periods
		int i1 = -1;
		int i2 = i;
		while(i < beatDataA[1].length){
			i = nextFallingEdge(beatDataA[1], i, mean, hystNeg, hystPos);
			if(i < beatDataA[1].length){
				// After four periods, an interval shorter than 0.7 or longer than 1.4 times the
				// previous one ends the count, so stop stays on the last regular edge.
				if(periodCount>3&& (((double)(i -i2)/(i2-i1)<0.7) || ((double)(i -i2)/(i2-i1)>1.4))){
					// interval was different from the last one
					// break off to avoid measureing the envelope of the curve
					break;
				} else  stop = i;
				periodCount++;
				i1 = i2;
				i2 = i;
			}
		}

		if(periodCount>=1){
			double dpA = (double)(stop-start)/periodCount;

			if(plot) {
				// beat on trace 1
				ConfigManager.setTimeTrace(	temp[0], new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
						eScale.LIN, new Range(0, 5/(1/(dpA*ds))), null), -1, 1, 1);
				// no trace on board b
				ConfigManager.setTimeTrace(	null, new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
						eScale.LIN, null, null), -1, 1, 2);
			}

			// Frequency from the mean samples per period: 6 periods over 120 samples at 40 ns give
			// 1/(20*40 ns) = 1.25 MHz.
			return 1/(dpA*ds);
		} else return -1;
	}
	
	private double plotA(int samples, int div) {
		
		int bSamples = samples;
		double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate();

		double[][][] temp = readTimeSamples(bSamples, div, 1);
		if(checkStopMeasurement(false)) return -1;
		
		ConfigManager.setTimeTrace(	temp[0], new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
				eScale.LIN, new Range(0, samples*ds), null), -1, 1, 1);
		ConfigManager.setTimeTrace(	null, new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
				eScale.LIN, null, null), -1, 1, 2);
		// This always returns -1; the value carries no measurement.
		return -1;
	}
	
	
	/**
	 * measure frequency by counting periods
	 * @param percentHyst positive hysteresis as fraction of the amplitude
	 * @return frequency, -1 if it could not be deduced
	 */
	private double countFrequency(int samples, int div, boolean plot, double percentHyst) {
		int bSamples = samples;
		
		// measure frequency of signal at ADC
		double[][][] temp = readTimeSamples(bSamples, div, 1);
		if(checkStopMeasurement(false)) return -1;

		double[][] beatDataA = temp[0];
		

		double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		// The sample interval is scaled up by 1.25e-4, which lowers every frequency from this
		// method by the same fraction.
		ds *= 1.000125; // correction factor for the sample interval
		int periodCount = 0;
		int start = 0;
		int stop = 0;
		
		// amplitude (max-min) and mean level
		double mean = Helper.getMean(beatDataA[1]);
		double[] minmax = Helper.getExtremes(beatDataA[1], 2);
		double hystNeg = 0.2*(minmax[0]-minmax[1]);
		double hystPos = percentHyst*(minmax[0]-minmax[1]);
		// The mean from getMean is overwritten with the midpoint of the extremes, and that
		// midpoint is also drawn as trace 2.
		mean = (minmax[0]+minmax[1])/2;
		
		
		// search for first falling edge
		int i = nextFallingEdge(beatDataA[1], 0, mean, hystNeg, hystPos);
		start = i;
		
		// count periods
		int i1 = -1;
		int i2 = i;
		Log.d("    -> amplitude: %f, hystPos: %f   hystNeg = %f ", minmax[0]-minmax[1], hystPos, hystNeg);
		while(i < beatDataA[1].length){
			i = nextFallingEdge(beatDataA[1], i, mean, hystNeg, hystPos);
			if(i < beatDataA[1].length){
				if(periodCount>3&& (((double)(i -i2)/(i2-i1)<0.7) || ((double)(i -i2)/(i2-i1)>1.4))){
					// interval was different from the last one
					// break off to avoid measureing the envelope of the curve
					break;
				} else  stop = i;
				periodCount = periodCount + 1;
				i1 = i2;
				i2 = i;
			}
		}
		
		// plot
		if(plot) ConfigManager.setTimeTrace(	beatDataA, new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
				eScale.LIN, null, null), 0, 0, 1);
		
		// Trace 2 is a horizontal line at the mean level across the whole record.
		if(plot) ConfigManager.setTimeTrace(new double[][]{{beatDataA[0][0], beatDataA[0][beatDataA[0].length-1]}, {mean, mean}},
				new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), 0, 0, 2);
		
		if(periodCount>=1){
			double dpA = (double)(stop-start)/periodCount; 
			Log.d("    -> periods: %s, samples: %s   frequency = %s", periodCount, (stop-start), Helper.freq2StrPrec(1/(dpA*ds), 10.0));
			return 1/(dpA*ds);
		} else return -1;
	}
	

	/**
	 * reads the beat and gets its peak-to-peak amplitude and the frequency of the FFT maximum
	 * @return amplitude and frequency of channel A and of channel B, -1 if no data was received
	 */
	private double[] readBeatAndFreq(Board board, int samples, int div, boolean plot, int domainToPlot) throws IOException {
		double[] outData = new double[]{-1, -1, -1, -1};
		double ppA = 0, ppB = 0;
		int bSamples = samples;
		int nChan = 1;
		if(board.contains(Board.B)) nChan = 2;
		
		// 	read channels
		double[][][] temp;
		temp = readTimeSamples(bSamples, div, nChan);
		if(checkStopMeasurement(false)){
			Log.e("performBeatRead(): no data received");
			return outData;
		}

		double[][] beatDataA = temp[0];
		double[][] beatDataB = null;
		if(board.contains(Board.B)) beatDataB = temp[1];
		
		double maxA = -50; double minA = 50; double maxB = -50; double minB = 50;
		
		// Loops over bSamples, so each channel must return at least that many samples.
		for(int i = 0; i<bSamples; i++){
			if(minA>beatDataA[1][i]) minA = beatDataA[1][i];
			if(maxA<beatDataA[1][i]) maxA = beatDataA[1][i];
			ppA = Math.abs(maxA - minA);
		}
		if(beatDataB != null) {
			for(int i = 0; i<bSamples; i++){
				if(minB>beatDataB[1][i]) minB = beatDataB[1][i];
				if(maxB<beatDataB[1][i]) maxB = beatDataB[1][i];
			}
			ppB = Math.abs(maxB - minB);
		} else {
			ppB = ppA;
		}
		
		// The plotted copies are thinned before the mean is removed, so the plot shows the raw
		// signal with its offset.
		double[][] dataB = null, dataA = thinoutTime(beatDataA, beatDataA[0].length);
		if(beatDataB != null) dataB = thinoutTime(beatDataB, beatDataB[0].length);
		
		
		double avgA = 0;
		double avgB = 0;
		
		// beat -> zero mean (subtract mean), ChA
		for(int i = 0; i<beatDataA[0].length; i++) avgA += beatDataA[1][i];
		avgA = avgA/beatDataA[0].length;
		for(int i = 0; i<beatDataA[0].length; i++) beatDataA[1][i] = beatDataA[1][i]-avgA;
		beatDataA = fft_real(beatDataA, false, null, 0);
		
		if(beatDataB != null) {
			// beat -> zero mean (subtract mean), ChB
			for(int i = 0; i<beatDataB[0].length; i++) avgB += beatDataB[1][i];
			avgB = avgB/beatDataB[0].length;
			for(int i = 0; i<beatDataB[0].length; i++) beatDataB[1][i] = beatDataB[1][i]-avgB;
			beatDataB = fft_real(beatDataB, false, null, 0);
		}
		
		// plot
		if(plot){
			ConfigManager.setTimeTrace(dataA, timeAxis, -1, 1, 1);
			if(dataB != null){
				ConfigManager.setTimeTrace(dataB, timeAxis, -1, 1, 2);
			}
		}
		
		// frequency of the FFT maximum
		double fA = 0;
		double maxFFTA = -1;
		double fB = 0;
		double maxFFTB = -1;
		// Searches bins 1 up to half the length, skipping DC and the mirrored half; exact zeros
		// are ignored and fA stays 0 if no bin qualifies.
		for(int i = 1; i<beatDataA[0].length/2; i++){
			if(maxFFTA<beatDataA[1][i] && beatDataA[1][i] != 0) {
				fA = beatDataA[0][i];
				maxFFTA = beatDataA[1][i];
			}
		}
		
		if(beatDataB !=null) {
			for(int i = 1; i<beatDataB[0].length/2; i++){
				if(maxFFTB<beatDataB[1][i] && beatDataB[1][i] != 0) {
					fB = beatDataB[0][i];
					maxFFTB = beatDataB[1][i];
				}
			}
		}
		
		outData[0] = ppA; 
		outData[1] = fA;
		outData[2] = ppB;
		outData[3] = fB;
		
		if(board == Board.B) {
			outData[0] = ppB; 
			outData[1] = fB;
		}

		return outData;
		
	}
}
