package dorrito.apph.meas;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.PhaseManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.Staging;
import dorrito.apph.meas.measurements.lock.Locking;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.cm.device.APDevice;
import dorrito.cm.manager.ConnectionManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.apache.commons.math.complex.Complex;

public abstract class Measurement {

	/*
	 * Measurement specific variables
	 */

	protected boolean levelAdjust;
	/** dB correction terms. Index 0: A, index 1: B */
	protected double[] levelAdjustment = new double[] { 0d, 0d };
	
	/** the last relative noisefloor data, the term "relative" is used to distinguish the measurement from the estimated absolute noise floor */
	private double[][] lastRelativeNoisefloorData;
	/** the previous noise floor data, blended into the new noise floor above 100 MHz */
	private double[][] oldNoisefloorData;
	
	/**
	 * Accesses 100M measurements. 
	 * 
	 * @param onlyA
	 *            if set, the level of all spectra is adjusted by the mean of both channels' adjustments
	 * @param applyDeembed
	 * @param ffts
	 * @param stg
	 *            {@link Staging}
	 * @param minFreq
	 * @param maxFreq
	 * @param pltInfo
	 * @param availableCores
	 * @param threadIndex
	 * @return two spectra: the interpolated amplitude and the imaginary part
	 */
	private double[][][] getPlotData100M(	boolean onlyA, 
									boolean applyDeembed,
									List<Complex[]> ffts,
									Staging stg,
									double minFreq, double maxFreq, 
									PlotInfo pltInfo,
									int availableCores, int threadIndex) {

		List<double[]> listA = new ArrayList<double[]>();
		List<double[]> listA2 = new ArrayList<double[]>();
		List<double[]> listPhaseA = new ArrayList<double[]>();
		List<double[]> listAbsA = new ArrayList<double[]>();
		List<double[]> listRealA = new ArrayList<double[]>();
		List<double[]> listImagA = new ArrayList<double[]>();
		
		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
		boolean basebandMeasurement = ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.BB_MEASUREMENT;
		boolean absoluteScale = ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.PN_MEASUREMENT;
		
		double pwr = ConnectionHandler.getCurrentGain();
		ConnectionHandler.IFPath sensor = ConnectionHandler.getCurrentPath();
		boolean preamp = ConnectionHandler.isPreampEnabled();

		double[] freqList = new double[4096];
		
		for (int k = 0; k < stg.stages; k++) {
			double Fs = stg.fS[k];
			int nFFT = stg.nFFT[k];
			if (k == 0 && ConfigManager.overwriteFFTSize[0] < 4096) {
				// When the first stage's overridden FFT size is below 4096, nFFT is scaled up by
				// the ratio, e.g. 1024 bins with an override of 1024 become 4096. freqList holds
				// 4096 entries, so the scaled size must not exceed that.
				nFFT = nFFT * 4096 / ConfigManager.overwriteFFTSize[0];
			}

			// create f axis of the FFT
			for (int i = 0; i < nFFT; i++)
				freqList[i] = (i - 0.5) * Fs * 0.5 / (nFFT - 1);

			Complex[] fftA;
			
			if (applyDeembed) {
				fftA = deembed(absoluteScale, new double[] { Locking.loopFnA, Locking.loopZetaA, nFFT, Fs }, nFFT, ffts.get(k), pwr);
			} else {
				fftA = ffts.get(k);
			}
			
			int nFreq = 0;
			// This skips bins below the stage's lower edge. The bound nFFT - 1 keeps the index
			// valid even when every bin lies below stg.low[k].
			while (nFreq < nFFT - 1 && freqList[nFreq] < stg.low[k])
				nFreq++;

			// Collection stops at the stage's upper edge or at the first null bin, whichever comes
			// first. Bins after a null are dropped even if they lie within range.
			while (nFreq < nFFT && freqList[nFreq] < stg.high[k] && fftA[nFreq] != null) {
				double f = freqList[nFreq];
				double rA = Math.abs(fftA[nFreq].getReal());
				double iA = Math.abs(fftA[nFreq].getImaginary());
				double aA = fftA[nFreq].abs();
				double phaseA = Math.atan2(fftA[nFreq].getImaginary(), fftA[nFreq].getReal());
				
				// blend from the real part (below 50 kHz) to the magnitude (above 200 kHz)
				double newV = Helper.interpolate(rA, aA, 50e3d, 200e3d, f);

				listA.add(new double[] { f, newV });
				listA2.add(new double[] { f, iA });
				listPhaseA.add(new double[] { f, phaseA });
				listRealA.add(new double[] { f, rA });
				listImagA.add(new double[] { f, iA });
				listAbsA.add(new double[] { f, aA });
								
				nFreq++;
			}
		}

		Comparator<double[]> cp = new Comparator<double[]>() {
			
			@Override
			public int compare(double[] o1, double[] o2) {
				if (o1[0] < o2[0])
					return -1;
				if (o1[0] > o2[0])
					return 1;
				return 0;
			}
		};
		
		// Stages can overlap in frequency, so each list is sorted by frequency before being
		// flattened into arrays. All six lists are sorted with the same comparator, so their
		// indices stay aligned.
		Collections.sort(listA, cp);
		Collections.sort(listA2, cp);
		Collections.sort(listPhaseA, cp);
		Collections.sort(listAbsA, cp);
		Collections.sort(listRealA, cp);
		Collections.sort(listImagA, cp);
		
		double[][][] spc = new double[2][2][listA.size()];
		double[][] spcPhaseA = new double[2][listPhaseA.size()];
		double[][] spcAbsA = new double[2][listAbsA.size()];
		double[][] spcRealA = new double[2][listRealA.size()];
		double[][] spcImagA = new double[2][listImagA.size()];
		lastRelativeNoisefloorData = new double[2][listA.size()];
		for (int k = 0; k < listA.size(); k++) {
			spc[0][0][k] = listA.get(k)[0];
			// Values are converted to dB with 10*log10. A zero magnitude gives negative infinity.
			spc[0][1][k] = 10 * Math.log10(listA.get(k)[1]);

			spc[1][0][k] = listA2.get(k)[0];
			spc[1][1][k] = 10 * Math.log10(listA2.get(k)[1]);

			spcPhaseA[0][k] = listPhaseA.get(k)[0];
			// Phase is converted from radians to degrees, in the range -180 to 180.
			spcPhaseA[1][k] = listPhaseA.get(k)[1] * 180.0 / Math.PI;

			spcAbsA[0][k] = listAbsA.get(k)[0];
			spcAbsA[1][k] = 10 * Math.log10(listAbsA.get(k)[1]);

			spcRealA[0][k] = listRealA.get(k)[0];
			spcRealA[1][k] = 10 * Math.log10(listRealA.get(k)[1]);

			spcImagA[0][k] = listImagA.get(k)[0];
			spcImagA[1][k] = 10 * Math.log10(listImagA.get(k)[1]);
		}

		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));

		// Baseband measurements skip the internal gain calibration and also the pwr term in the
		// level offset below.
		if (!basebandMeasurement) {
			double frequency = ConfigManager.getConfig().frequency;
			double twiceFreq = getCurrentDeviceIF();
			
			ConfigManager.cal.calibrateIntGain(frequency, pwr, sensor, ConfigManager.beatPower, preamp, twiceFreq, true, spc[0]);
			ConfigManager.cal.calibrateIntGain(frequency, pwr, sensor, ConfigManager.beatPower, preamp, twiceFreq, true, spc[1]);
			ConfigManager.cal.calibrateIntGain(frequency, pwr, sensor, ConfigManager.beatPower, preamp, twiceFreq, true, spcAbsA);
			ConfigManager.cal.calibrateIntGain(frequency, pwr, sensor, ConfigManager.beatPower, preamp, twiceFreq, true, spcRealA);
			ConfigManager.cal.calibrateIntGain(frequency, pwr, sensor, ConfigManager.beatPower, preamp, twiceFreq, true, spcImagA);
		}

		if (onlyA) {
			// With onlyA set, every spectrum is shifted by the mean of both channel corrections.
			// Otherwise only the two returned spectra are shifted, by channel A's correction, and
			// the phase-manager traces stay unadjusted.
			adjustLevel(spc[0], (basebandMeasurement ? 0 : pwr) + 0.5 * (levelAdjustment[0] + levelAdjustment[1]));
			adjustLevel(spc[1], (basebandMeasurement ? 0 : pwr) + 0.5 * (levelAdjustment[0] + levelAdjustment[1]));
			adjustLevel(spcAbsA, (basebandMeasurement ? 0 : pwr) + 0.5 * (levelAdjustment[0] + levelAdjustment[1]));
			adjustLevel(spcRealA, (basebandMeasurement ? 0 : pwr) + 0.5 * (levelAdjustment[0] + levelAdjustment[1]));
			adjustLevel(spcImagA, (basebandMeasurement ? 0 : pwr) + 0.5 * (levelAdjustment[0] + levelAdjustment[1]));
		} else {
			adjustLevel(spc[0], (basebandMeasurement ? 0 : pwr) + levelAdjustment[0]);
			adjustLevel(spc[1], (basebandMeasurement ? 0 : pwr) + levelAdjustment[0]);
		}

		System.currentTimeMillis();
		// Only the first spectrum receives the two true flags in the thinning call. The second is
		// thinned with both set to false.
		spc[0] = cutAtOffsetRange(thinoutFreq100M(spc[0], minFreq, maxFreq, stg, true, true, pltInfo.axes.yUnit, onlyA, availableCores, threadIndex, null));
		spc[1] = cutAtOffsetRange(thinoutFreq100M(spc[1], minFreq, maxFreq, stg, false, false, pltInfo.axes.yUnit, onlyA, availableCores, threadIndex, null));
		
		PhaseManager.setAllTrace(spcAbsA, spcPhaseA, spcRealA, spcImagA);
		
		List<double[]> lastRelativeIntermediateNoisefloorData = new ArrayList<double[]>();
		
		if (oldNoisefloorData != null) {
			// new data up to 100 MHz, blended into the old data up to 200 MHz, old data above
			for (int k = 0; k < spc[1][0].length; k++) {
				// The band is chosen from spc[0]'s frequency axis while values come from spc[1].
				// This assumes both thinned spectra share the same frequency points and length.
				if (spc[0][0][k] <= 1e8) {
					lastRelativeIntermediateNoisefloorData.add(new double[] { spc[1][0][k], spc[1][1][k] });
				} else if (spc[0][0][k] <= 2e8) {
					// The blend weight falls linearly from 1 at 100 MHz to 0 at 200 MHz. For
					// example, at 150 MHz a = 0.5, giving an equal mix of the new value and the
					// nearest old value.
					double a = (2e8 - spc[0][0][k]) / 1e8;
					double f = spc[1][0][k];
					double oldValue = oldNoisefloorData[1][Helper.findNearest(oldNoisefloorData[0], f)];
					lastRelativeIntermediateNoisefloorData.add(new double[] { f, a * spc[1][1][k] + (1 - a) * oldValue });
				}
			}
			// Old points above 200 MHz are appended after the new points. The result stays ordered
			// only if the old data is ascending in frequency.
			for (int k = 0; k < oldNoisefloorData[0].length; k++) {
				if (oldNoisefloorData[0][k] > 2e8)
					lastRelativeIntermediateNoisefloorData.add(new double[] { oldNoisefloorData[0][k], oldNoisefloorData[1][k] });
			}
		} else {
			// With no previous data, only points up to 200 MHz are kept.
			for (int k = 0; k < spc[1][0].length; k++) {
				if (spc[0][0][k] <= 2e8)
					lastRelativeIntermediateNoisefloorData.add(new double[] { spc[1][0][k], spc[1][1][k] });
			}
		}

		lastRelativeNoisefloorData = new double[2][lastRelativeIntermediateNoisefloorData.size()];
		for (int k = 0; k < lastRelativeIntermediateNoisefloorData.size(); k++) {
			lastRelativeNoisefloorData[0][k] = lastRelativeIntermediateNoisefloorData.get(k)[0];
			lastRelativeNoisefloorData[1][k] = lastRelativeIntermediateNoisefloorData.get(k)[1];
		}
		
		// The stored noise floor is replaced on every call, so the next blend uses the smoothed
		// result.
		lastRelativeNoisefloorData = Helper.smooth(lastRelativeNoisefloorData, 0);
		
		return spc;
	}
	
	private double getCurrentDeviceIF() {
		// Only analog boards at or above ANALOG20G_3C report the IF in use. Older boards return 0.
		if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3C)) {
			return ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_IF_USED).asDouble(0.0);
		} else {
			return 0.0d;
		}
	}
	
	private boolean isDeviceLowbandMixerSelected(double frequency) {
		return (frequency < 1.3e9);
	}
	
	/**
	 * Returns a copy of the source curve.
	 * 
	 * @param sourceCurve
	 * @param weights
	 * @param mapping
	 * @return a copy of sourceCurve
	 */
	private double[][] shadowReverseCorrelation(double[][] sourceCurve, int[] weights, double[] mapping) {
		for (int i = 0; i < weights.length; i++) {
		}
		
		double[][] srcCurve = new double[2][sourceCurve[0].length];
		System.arraycopy(sourceCurve[0], 0, srcCurve[0], 0, srcCurve[0].length);
		System.arraycopy(sourceCurve[1], 0, srcCurve[1], 0, srcCurve[1].length);
		return srcCurve;
	}
	
	private double[][] updateOldShadowCurve(double[][] curve, int[] weights, double[] mapping) {
		// Returns null for a null or empty curve.
		if (curve == null || curve[0].length < 1)
			return null;
		
		double[] map = new double[weights.length];
		for (int i = 0; i < weights.length; i++) {
			// The weights are mapped to dB-like offsets, -5*log10(w). A weight of 100 gives -10. A
			// weight of 0 gives positive infinity.
			map[i] = -5 * Math.log10(weights[i]);
		}
		final int N = 100;
		// The stride D is chosen so that roughly N = 100 points are kept per decade. For example,
		// 10000 points across 2 decades gives D = 50. D becomes 0 for short or narrow curves,
		// which makes the next division fail. The first frequency must be positive and the last
		// larger than the first.
		int D = (int) (curve[0].length / (Math.log10(curve[0][curve[0].length - 1] / curve[0][0]) * N));
		double[][] oldCurve = new double[2][curve[0].length/D+1];
		
		for (int i = 0; i < oldCurve[0].length; i++) {
			int n = i * D;
			if (n >= curve[0].length)
				n = curve[0].length - 1;
			
			// The octave level is 5 minus the decade of the frequency, clamped to 0..6, so weights
			// and mapping need at least 7 entries. For example, 1 kHz gives level 2.
			int octLevel = 5 - (int) Math.log10(curve[0][n]);
			if (octLevel < 0)
				octLevel = 0;
			else if (octLevel > 6)
				octLevel = 6;
			
			oldCurve[0][i] = curve[0][n];

			oldCurve[1][i] = Helper.getWindowMean(curve[1], n, 3) + map[octLevel] + mapping[octLevel];
		}
		
		return oldCurve;
	}
	
	@Deprecated
	protected Complex[][] convertSingleChannelFFT(ConnectionManager.Board source, 
			Complex[] sigamp, int L, double Fs) {
		
		int k = source == ConnectionManager.Board.A ? 0 : 1;
		// The dB correction becomes a linear factor: 1/L divided by 10^(dB/20). For example, 6 dB
		// with L = 1000 gives about 0.0005.
		double adjustedCalibration = 1.0 / L / Math.pow(10.0, levelAdjustment[k] / 20.0);
		Complex FFTCalibrationF = levelAdjust ? new Complex(adjustedCalibration, 0) : new Complex(1.0 / L, 0);

		Complex[][] spc = new Complex[2][sigamp.length];
		for (int i = 0; i < sigamp.length; i++) {
			// Bin i is placed at Fs*(i+1)/L, one bin above the index.
			spc[0][i] = new Complex(Fs * (i + 1.0) / L, 0);
			spc[1][i] = sigamp[i].multiply(FFTCalibrationF);
			spc[1][i] = new Complex(spc[1][i].abs(), 0);
		}

		return spc;
	}

	@Deprecated
	protected double[][] convertTodBm(Complex[][] spc, ConnectionManager.Board source) {
		if (spc == null || spc.length != 2)
			return null;

		boolean correction = source == ConnectionManager.Board.BOTH;
		double[][] ff = getAmplitude(spc);

		if (correction) {
			for (int i = 0; i < ff[0].length; i++) {
				// The combined-board data is square-rooted before the dB conversion.
				ff[1][i] = Math.sqrt(ff[1][i]);
			}
		}

		double R = 1.0;

		for (int i = 0; i < ff[0].length; i++) {
			ff[1][i] = 20 * Math.log10(ff[1][i] * Math.sqrt(R));
		}

		return ff;
	}

	protected double[][] getAmplitude(Complex[][] sp) {
		if (sp == null || sp.length != 2)
			return null;

		double[][] ff = new double[2][sp[0].length];
		for (int i = 0; i < sp[0].length; i++) {
			ff[0][i] = sp[0][i].getReal();
			ff[1][i] = sp[1][i].abs();
		}

		return ff;
	}

	@Deprecated
	private Complex[][] difference(Complex[][] spc, int L, double Fs) {
		Complex[] sigampA = spc[0];
		Complex[] sigampB = spc[1];

		Complex[] FFTCalibrationF = new Complex[] { new Complex(1.0 / L, 0),
				new Complex(1.0 / L, 0) };
		if (levelAdjust) {
			FFTCalibrationF[0] = new Complex(1.0 / L / Math.pow(10.0, levelAdjustment[0] / 20.0), 0);
			FFTCalibrationF[1] = new Complex(1.0 / L / Math.pow(10.0, levelAdjustment[1] / 20.0), 0);
		}
		
		Complex[][] spcn = new Complex[2][sigampA.length];
		for (int i = 0; i < sigampA.length; i++) {
			spcn[0][i] = new Complex(Fs * (i + 1.0) / L, 0);
			// The result is B scaled by A's correction minus A scaled by B's correction.
			spcn[1][i] = sigampB[i].multiply(FFTCalibrationF[0]);
			spcn[1][i] = spcn[1][i].subtract(sigampA[i].multiply(FFTCalibrationF[1]));
		}

		return spcn;
	}

	@Deprecated
	protected double[][][] mergeData(double[][][] under, double[][][] over,
			double[] thr) {
		int l = under.length;
		int i = 0;
		int in = 0;
		int nu = 0;
		Log.i("merge: freqDiv = %.1fHz (under: min=%.1fHz, max=%.1fHz, over: min=%.1fHz, max=%.1fHz)\n", thr[1], under[0][0][0], under[0][0][under[0][0].length - 1], over[0][0][0], over[0][0][over[0][0].length - 1]);

		double[][][] merged = new double[l][2][under[0][0].length + over[0][0].length];
		double[][][] mrg = new double[l][1][1];

		for (int k = 0; k < l; k++) {
			i = 0;
			in = 0;
			nu = 0;
			
			// The leading scans below thr[0] and thr[1] have no bound, so each array must contain
			// a point at or above its threshold.
			while (under[k][0][i] < thr[0])
				i++;
			while(i < under[k][0].length && under[k][0][i] < thr[1] && nu < merged[k][0].length){
				merged[k][0][nu] = under[k][0][i];
				merged[k][1][nu] = under[k][1][i];
				i++;
				nu++;
			}
			while (over[k][0][in] < thr[1])
				in++;
			while(in < over[k][0].length && over[k][0][in] < thr[2] && nu < merged[k][0].length){
				merged[k][0][nu] = over[k][0][in];
				merged[k][1][nu] = over[k][1][in];
				in++;
				nu++;
			}

			// Each channel is trimmed to the nu points actually merged, taking under-points in
			// [thr0, thr1) and over-points in [thr1, thr2).
			mrg[k] = new double[2][nu];

			for (int iu = 0; iu < nu; iu++) {
				mrg[k][0][iu] = merged[k][0][iu];
				mrg[k][1][iu] = merged[k][1][iu];
			}
		}

		return mrg;
	}

}
