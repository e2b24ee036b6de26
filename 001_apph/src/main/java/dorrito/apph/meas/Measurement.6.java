package dorrito.apph.meas;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.ISample;
import dorrito.apph.data.Staging;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.data.spur.SpurDetector;
import dorrito.apph.data.spur.SpurUtilities;
import dorrito.apph.security.Log;
import dorrito.cm.device.APDevice;
import dorrito.cm.manager.ConnectionManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import org.apache.commons.math.complex.Complex;
import org.jtransforms.fft.DoubleFFT_1D;

public abstract class Measurement {
	public static final Random rand = new Random();

	
	/**
	 * Real Cos Table Length in FFT, 2^13
	 */
	private static final int NcosTable = (int) Math.pow(2, 13);

	protected static float[] cosTable;

	private static boolean initCosTable = false;

	protected List<Spur2> spur2List;

	private static enum ThinoutMethod {
		LINEAR, STATISTICAL_SIMULATION, NEAREST_NEIGHBOUR
	};

	public static enum WindowFunction{
		RECTANGULAR(Lang.get(Lang.Str.MAIN_WINDOW_RECTANGULAR)),
		HANN(Lang.get(Lang.Str.MAIN_WINDOW_HANN)),
		HFT248(Lang.get(Lang.Str.MAIN_WINDOW_HFT248)),
		BLACKMAN_HARRIS(Lang.get(Lang.Str.MAIN_WINDOW_BLACKMANHARRIS)),
		NUTALL(Lang.get(Lang.Str.MAIN_WINDOW_NUTALL));
		
		private String label = "";

		private WindowFunction(String label) { this.label = label; }
		
		public String toString() { return label; }
	};


	/**
	 * This method creates a data array with, per stage, a number of freq points per decade that depends on the FFT size of the stage.
	 * The goal is to get a smooth curve when plotting the phase noise or the AM noise.
	 * @param inputData [0] = freq, [1] = asd (or asdB)
	 * @return the thinned out data, or the input data if it is empty or invalid
	 */
	protected double[][] thinoutFreq100M(double[][] inputData, double freqStart, double freqStop,
			Staging staging, boolean newSpurList, boolean addSpur, ISample.eUnit unit,
			boolean interpolationEnabled, int maxSpurs, int maxSpursPerSlice, Set<Double> fError) {
		if (inputData == null || inputData.length != 2 || inputData[0] == null || inputData[0].length == 0)
			return inputData;

		// Prepares the spur detection
		if (newSpurList) {
			spur2List = new ArrayList<Spur2>();
			SpurDetector.setSpurList(spur2List);
		}

		long t0 = System.currentTimeMillis();

		if (addSpur)
			SpurDetector.detectSpurs(inputData, unit, interpolationEnabled, maxSpurs, maxSpursPerSlice);


		// Expands the freq range a bit
		freqStart = freqStart * 0.95;
		freqStop = freqStop * 1.05;

		int d1 = (int) (Math.floor(Math.log10(freqStart)));
		int d2 = (int) (1d + Math.floor(Math.log10(freqStop)));
		double nDecades = (double) (d2 - d1);

		// d2 is always greater than d1 for ascending positive limits, so this only triggers when
		// the limits are reversed by more than a decade. A start at or below zero gives d1 equal
		// to Integer.MIN_VALUE, and the subtraction overflows.
		if (nDecades < 0) {
			Log.w("illegal input order: %fHz-%fHz -> %d-%d -> nDec = %f", freqStart, freqStop, d1, d2, nDecades);
			return inputData;
		}

		
		/// Build the new Frequency array
		
		
			List<Double> listDouble = new ArrayList<Double>();

			for (int i = 0; i < staging.stages; i++) {
				double midFreq = (staging.low[i] + staging.high[i]) / 2;
				// Computes the decade as floor(log10(midFreq)) for midFreq >= 1e-5. For example,
				// midFreq = 3e4 gives 4.
				int decade = -5 + (int) (5 + Math.log10(midFreq));
				// Sets the points per decade from the stage's FFT size. An FFT size of 512 gives
				// 200, and 1024 gives 400. The stage frequencies span 10^(decade-1) up to
				// 10^(decade+2).
				int N = 200 * ConfigManager.overwriteFFTSize[i] / 512;

				for (double m = -N; m < 2 * N; m++) {
					double freq = Math.pow(10, decade) * Math.pow(10, m / N);

					// Keeps only the frequencies inside both the widened global range and this
					// stage's [low, high] band. The grid ascends, so the loop stops after passing
					// the upper limit.
					if (freq < freqStart)
						continue;
					if (freq < staging.low[i])
						continue;
					else if (freq > freqStop)
						break;
					else if (freq > staging.high[i])
						break;
					else
						listDouble.add(freq);
					}
				}
		// Mixes the extra fError frequencies into the grid. Duplicates stay, because the list is
		// only sorted, never de-duplicated.
		if (fError != null)
			listDouble.addAll(fError);
			

		Collections.sort(listDouble);

		int Nelements = listDouble.size();
		double[] xy_FreqBuf = new double[Nelements]; // temp buffer
		for (int i = 0; i < Nelements; i++)
			xy_FreqBuf[i] = listDouble.get(i);

		
		double[][] thinnedOut = new double[2][Nelements]; // data for output
		int inputIndex = 1;
		int N = 50;
		
		List<Integer> avgIndexList = new ArrayList<Integer>();
		for (int i = 0; i < N && i < inputData[0].length; i++)
			avgIndexList.add(i);

		
		Set<Integer> spurIndex = new HashSet<Integer>();
		// Needs spur2List to be set already, either by newSpurList or by an earlier call;
		// otherwise this throws.
		for (Spur2 s: spur2List)
			spurIndex.add(s.originalIndex);
		
		long t1 = System.currentTimeMillis();
		
		
		// Performs the stuff to reduce the amount of data points
		ThinoutMethod fAvg = ThinoutMethod.LINEAR;
		
		double inputFreq, inputPSD, outputFreq, outputPSD;
		double reg[] = null;
		for (int i = 0; i < Nelements; i++) {
			outputFreq = xy_FreqBuf[i];
			outputPSD = 0;

			// Advances inputIndex to the first input at or above outputFreq, capped at the last
			// index. inputIndex starts at 1, so the index-1 neighbour always exists. An input with
			// a single point would read index 1 out of bounds.
			while (inputIndex < inputData[0].length - 1 && inputData[0][inputIndex] < outputFreq)
				inputIndex++;

			// 2nd Order Polynomial Fit
			if (fAvg == ThinoutMethod.STATISTICAL_SIMULATION) {
				// Where the input spacing is no wider than the output step, the raw value is
				// taken. Otherwise a quadratic fit is used over a 50-point sliding window.
				if ((i > 0) && ((inputData[0][inputIndex] - inputData[0][inputIndex - 1]) <= (outputFreq - xy_FreqBuf[i-1])))
					outputPSD = inputData[1][inputIndex];
				else {
					// update the average list
					while (N < inputData[0].length
							&& inputData[0][N] / outputFreq <= 2
							&& Math.abs(inputData[0][avgIndexList.get(0)] - outputFreq) > Math.abs(inputData[0][N] - outputFreq)) {
						
						N = N + 1;
						if (spurIndex.contains(N-1))
							continue;
						
						avgIndexList.remove(0);
						avgIndexList.add(N - 1);
					}

					reg = SpurUtilities.getRegressionCoefficients2ndOrder(avgIndexList, inputData, -1);

					double stdDev, diff;
					stdDev = 0;

					for (Integer j : avgIndexList) {
						diff = (reg[0] * inputData[0][j] * inputData[0][j]) + (reg[1] * inputData[0][j]) + (reg[2]);
						stdDev = stdDev + (inputData[1][j] - diff) * (inputData[1][j] - diff);
					}

					// Dividing by size-1 needs at least two points in the window; a single input
					// point gives 0/0.
					stdDev = (double) (Math.sqrt(stdDev / (avgIndexList.size() - 1)));

					// Adds Gaussian noise at half the residual std deviation, so the output is not
					// reproducible from run to run.
					outputPSD = reg[0] * outputFreq * outputFreq + reg[1] * outputFreq + (reg[2]) + rand.nextGaussian() * 0.5 * stdDev;
				}
			}

			else if (fAvg == ThinoutMethod.LINEAR) {
				inputFreq = inputData[0][inputIndex - 1];
				inputPSD = inputData[1][inputIndex - 1];
				// Linear interpolation between the neighbouring inputs. It also extrapolates past
				// the ends of the input, and equal adjacent frequencies divide by zero.
				outputPSD = inputPSD + (outputFreq - inputFreq) / (inputData[0][inputIndex] - inputFreq) * (inputData[1][inputIndex] - inputPSD);
			}
			else if (fAvg == ThinoutMethod.NEAREST_NEIGHBOUR)
				outputPSD = inputData[1][inputIndex];
			
			
			// A spur at the bracketing input index overrides the interpolated value with its
			// replacement.
			if (addSpur) {
				for (Spur2 sp: spur2List) {
					if (sp.originalIndex == inputIndex) {
						// replace the psd of the current index
						outputPSD = sp.getReplacement();
						break;
					}
				}
			}
			
			thinnedOut[0][i] = outputFreq;
			thinnedOut[1][i] = outputPSD;
		}
		
		long t2 = System.currentTimeMillis();

		if (addSpur)
			SpurDetector.cleanUpSpurList(thinnedOut);

		return thinnedOut;
	}

	protected double[][] thinoutFreq(double[][] inputData, double fStart, double fStop,
			boolean newSpurList, boolean addSpur, ISample.eUnit unit,
			boolean interpolationEnabled, int maxSpurs, int maxSpursPerSlice) {
		if (inputData == null || inputData.length != 2 || inputData[0] == null || inputData[0].length == 0)
			return inputData;

		// Prepares the spur detection
		if (newSpurList) {
			spur2List = new ArrayList<Spur2>();
			SpurDetector.setSpurList(spur2List);
		}

		long t0 = System.currentTimeMillis();

		if (addSpur)
			SpurDetector.detectSpurs(inputData, unit, interpolationEnabled, maxSpurs, maxSpursPerSlice);


		// Expands the freq range a bit
		fStart = fStart * 0.95;
		fStop = fStop * 1.05;

		int d1 = (int) (Math.floor(Math.log10(fStart)));
		int d2 = (int) (1d + Math.floor(Math.log10(fStop)));
		double nDecades = (double) (d2 - d1);

		if (nDecades < 0) {
			Log.d("%fHz-%fHz -> %d-%d -> nDec = %f", fStart, fStop, d1, d2, nDecades);
			return inputData;
		}

		
		/// Build the new Frequency array
		
		int N = 200;
		// Sizes the buffer for 200 points per decade over d1 to d2 inclusive. The in-range check
		// keeps the count at or below the buffer length.
		double[] xy_FreqBuf = new double[(int)(nDecades * N + 1)];
		int Nelements = 0;
		for (int D = d1; D <= d2; D++) {
			double decade = Math.pow(10, D);

			for (double m = 0; m < N; m++) {
				double freq = decade * Math.pow(10, m / N);

				if (freq >= fStart && freq <= fStop)
					xy_FreqBuf[Nelements++] = freq;
			}
		}
		double[] xy_FreqBuf2 = new double[Nelements];
		System.arraycopy(xy_FreqBuf, 0, xy_FreqBuf2, 0, Nelements);
		
		double[][] thinnedOut = new double[2][Nelements]; // data for output
		int inputIndex = 1;
		// N is reused; from here on it is the window size and the next candidate index for the
		// fit.
		N = 50;
		
		List<Integer> avgIndexList = new ArrayList<Integer>();
		for (int i = 0; i < N && i < inputData[0].length; i++)
			avgIndexList.add(i);

		
		Set<Integer> spurIndex = new HashSet<Integer>();
		for (Spur2 s: spur2List)
			spurIndex.add(s.originalIndex);
		
		long t1 = System.currentTimeMillis();
		
		
		// Performs the stuff to reduce the amount of data points
		ThinoutMethod fAvg = ThinoutMethod.LINEAR;
		
		double inputFreq, inputPSD, outputFreq, outputPSD;
		double reg[] = null;
		for (int i = 0; i < Nelements; i++) {
			outputFreq = xy_FreqBuf2[i];
			outputPSD = 0;

			while (inputIndex < inputData[0].length - 1 && inputData[0][inputIndex] < outputFreq)
				inputIndex++;

			// 2nd Order Polynomial Fit
			if (fAvg == ThinoutMethod.STATISTICAL_SIMULATION) {
				
				if ((i > 0) && ((inputData[0][inputIndex] - inputData[0][inputIndex - 1]) <= (outputFreq - xy_FreqBuf2[i-1])))
					outputPSD = inputData[1][inputIndex];
				else {
					// update the average list
					while (N < inputData[0].length
							&& inputData[0][N] / outputFreq <= 2
							&& Math.abs(inputData[0][avgIndexList.get(0)] - outputFreq) > Math.abs(inputData[0][N] - outputFreq)) {
						
						N = N + 1;
						if (spurIndex.contains(N-1))
							continue;
						
						avgIndexList.remove(0);
						avgIndexList.add(N - 1);
					}

					reg = SpurUtilities.getRegressionCoefficients2ndOrder(avgIndexList, inputData, -1);

					double stdDev, diff;
					stdDev = 0;

					for (Integer j : avgIndexList) {
						diff = (reg[0] * inputData[0][j] * inputData[0][j]) + (reg[1] * inputData[0][j]) + (reg[2]);
						stdDev = stdDev + (inputData[1][j] - diff) * (inputData[1][j] - diff);
					}

					stdDev = (double) (Math.sqrt(stdDev / (avgIndexList.size() - 1)));

					outputPSD = reg[0] * outputFreq * outputFreq + reg[1] * outputFreq + (reg[2]) + rand.nextGaussian() * 0.5 * stdDev;
				}
			}

			else if (fAvg == ThinoutMethod.LINEAR) {
				inputFreq = inputData[0][inputIndex - 1];
				inputPSD = inputData[1][inputIndex - 1];
				outputPSD = inputPSD + (outputFreq - inputFreq) / (inputData[0][inputIndex] - inputFreq) * (inputData[1][inputIndex] - inputPSD);
			}
			else if (fAvg == ThinoutMethod.NEAREST_NEIGHBOUR)
				outputPSD = inputData[1][inputIndex];
			
			
			if (addSpur) {
				for (Spur2 sp: spur2List) {
					if (sp.originalIndex == inputIndex) {
						// replace the psd of the current index
						outputPSD = sp.getReplacement();
						break;
					}
				}
			}
			
			thinnedOut[0][i] = outputFreq;
			thinnedOut[1][i] = outputPSD;
		}
		
		long t2 = System.currentTimeMillis();

		// Unlike thinoutFreq100M, which cleans against the thinned output, this cleans the spur
		// list against inputData.
		if (addSpur)
			SpurDetector.cleanUpSpurList(inputData);
		return thinnedOut;
	}
	
	/**
	 * Reduces the number of samples to the <code>newSamples</code> parameter value. Thinout is performed in time-domain.
	 * @param inputData [0] = time, [1] = power
	 * @param newSamples number of samples of the output
	 * @return the thinned out data, or the input data if it has not two rows
	 */
	@Deprecated
	protected double[][] thinoutTime(double[][] inputData, int newSamples) {
		if (inputData.length != 2)
			return inputData;

		if (newSamples == inputData[0].length) {
			// simply copy input to output
			double[][] output = new double[2][newSamples];
			System.arraycopy(inputData[0], 0, output[0], 0, newSamples);
			System.arraycopy(inputData[1], 0, output[1], 0, newSamples);
			return output;
		}

		// Picks samples by index floor(i*skip). For example, 1000 inputs into 300 outputs gives
		// skip of about 3.33, so the picks are 0, 3, 6, 9, 13 and so on.
		double skip = (double) inputData[0].length / (double) newSamples;

		double[][] outputData = new double[2][newSamples];

		for (int i = 0; i < newSamples; i++) {
			// direct access
			outputData[0][i] = inputData[0][(int) (i * skip)];
			outputData[1][i] = inputData[1][(int) (i * skip)];
		}
		return outputData;
	}
	
	/**
	 * Calculates the One-Sided FFT magnitude of uniformly sampled input data in time axis [0]=time, [1]=amplitude.
	 * 
	 * @param inputData input
	 * @return FFT result, [0] is frequency, [1] is the magnitude normalized by the FFT length,
	 *         or null if the time step is zero
	 */
	@Deprecated
	protected double[][] fft_real(double[][] inputData, boolean deembedEnable, double[] delayTable, double delay) {
		double fStop;
		if (inputData[0].length > 1)
			fStop = inputData[0][1] - inputData[0][0];
		else
			fStop = 0;
		
		if (fStop == 0)
			return null;
		
		// fStop is really the time step dt, and fStart is the sample rate 1/dt. Bin i is labelled
		// (i+1)*fs/L, shifted one bin from the FFT's k*fs/L.
		double fStart = 1 / fStop;
		Complex[] fftResult = fft_complex(inputData, deembedEnable, true, delayTable, delay);
		if (fftResult == null)
			return null;

		int timeLength = inputData[0].length;
		double[][] tempResult = new double[2][fftResult.length];
		double factor = 1d / (double) fftResult.length;

		for (int i = 0; i < fftResult.length; i++) {
			double rei = factor * fftResult[i].abs();

			tempResult[0][i] = (fStart * (i + 1d)) / timeLength;
			tempResult[1][i] = rei;
		}
		return tempResult;
	}

	protected Complex[] fft_complex(double[][] inputData, boolean deembedEnable, boolean useBlackmanHarris,
			double[] delayTable, double delay) {
		return fft_complex(inputData, deembedEnable, (useBlackmanHarris ? WindowFunction.BLACKMAN_HARRIS : WindowFunction.RECTANGULAR), delayTable, delay);
	}

	/**
	 * Calculates One-Sided FFT.
	 * @param inputData Time Domain Data, [0] is time, [1] is amplitude. 
	 * @param deembedEnable enables the deembedding of the result
	 * @param window window function applied before the FFT
	 * @param delayTable deembedding parameters
	 * @param delay passed on to the deembedding
	 * @return the first half of the spectrum
	 */
	@SuppressWarnings("deprecation")
	protected Complex[] fft_complex(double[][] inputData, boolean deembedEnable, WindowFunction window, double[] delayTable, double delay) {
		int L = inputData[1].length;
		// Changes inputData[1] in place, removing the mean and applying the window, so callers
		// lose their raw samples.
		windowing_dcremoval(inputData, window);

		// Packs the real samples as interleaved complex pairs with zero imaginary parts, for
		// complexForward.
		double[] fftBuffer = new double[2 * L];
		for (int i = 0; i < L; i++) {
			fftBuffer[2 * i] = inputData[1][i];
			fftBuffer[2 * i + 1] = 0;
		}
		DoubleFFT_1D dfft = new DoubleFFT_1D(L);
		dfft.complexForward(fftBuffer);
		// Keeps bins 0 to L/2-1; for odd L, integer division drops the middle bin.
		Complex[] fftResult = new Complex[L / 2];
		// keeps the first half of the spectrum
		for (int i = 0; i < L / 2; i++) {
			fftResult[i] = new Complex(fftBuffer[2 * i], fftBuffer[2 * i + 1]);
		}

		return deembed(deembedEnable, delayTable, L / 2, fftResult, delay);
	}

	private void windowing_dcremoval(double[][] inputData, WindowFunction window) {
		int L = inputData[1].length;
	
		initCosTable();
		
		// DC-removal
		double sum = 0;
		for (int i = 0; i < L; i++) {
			sum += inputData[1][i];
		}
		// L equal to zero gives a NaN mean; a zero-length array still leaves the loop empty.
		sum /= L;
		for (int i = 0; i < inputData[1].length; i++) {
			inputData[1][i] -= sum;
		}

		float[] ck;
		// Uses a periodic step of 2*pi/(L-1), where the cosine-table windows use 2*pi/L.
		double step = 2d * Math.PI / (L - 1d);
		double tmpValue = 0;
		
		switch (window) {
		case HANN:
			// calculate power -> 2*RMS, and then multiply a scaling factor
			// voltage/rms ratio = (sum_i (Vfft_i^2))/ (sum_i (w_i^2))
			double false_power_hann = 0.8165;
			for (int i = 0; i < L; i++) {
				tmpValue = 1d - Math.cos(step * i);
				inputData[1][i] = false_power_hann * tmpValue * inputData[1][i];
			}
			break;

		case BLACKMAN_HARRIS:
			// calculate power -> 2*RMS_voltage, and then multiply a scaling factor
			// a0 = 0.35875, a1 = 0.48829, a2 = 0.14128, a3 = 0.01168
			ck = cosTable;
			// Maps sample n to a table index. With L = 1024, factor = 8; n = 100 gives cos index
			// 800, about cos(2*pi*100/1024). Harmonics wrap with % NcosTable so 2n and 3n stay
			// inside the table.
			double factor = NcosTable * 1d / L;
			double false_power_bh = 1.9689;
			for (int n = 0; n < L; n++) {
				// The first term indexes n*factor without a modulo; it stays below NcosTable only
				// because n < L.
				tmpValue = (  0.35875 
							- 0.48829 * ck[(int)(n * factor)] 
							+ 0.14128 * ck[(int)(2 * n * factor % NcosTable)] 
							- 0.01168 * ck[(int)(3 * n * factor % NcosTable)]);
				inputData[1][n] = false_power_bh * tmpValue * inputData[1][n];
			}
			break;

		case RECTANGULAR:
			// no window
			break;

		case NUTALL:
			// apply Nutall-Window (4-term, continuous-first derivative)
			// x[n] * [ a0 - a1 cos(2*pi*n/N) + a2 cos(4*pi*n/N) - a3 cos(6*pi*n/N) ] (n = 0..N-1)
			// a0 = 0.355768, a1 = 0.487396, a2 = 0.144232, a3 = 0.012604
			ck = cosTable;
			double fac1 = NcosTable * 1d / L;
			double false_power = 1.9689;
			for (int i = 0; i < L; i++) {
				tmpValue = (  0.355768
						    - 0.487396 * ck[(int) (i * fac1)] 
							+ 0.144232 * ck[(int) (2 * i * fac1 % NcosTable)] 
							- 0.012604 * ck[(int) (3 * i * fac1 % NcosTable)]);
				inputData[1][i] = false_power * tmpValue * inputData[1][i];
			}
			break;

		case HFT248:
			// flat-top window with 11 cosine terms
			ck = cosTable;
			double fac = NcosTable * 1d / L;
			double false_power_248 = 1d / Math.sqrt(1);
			for (int i = 0; i < L; i++) {
				tmpValue =    1 // e^jn(0)
							- 1.985844164102 * ck[(int)(i * fac * 1.0 % NcosTable)] // e^jn(w)
							+ 1.791176438506 * ck[(int)(i * fac * 2.0 % NcosTable)] // e^jn(2w)
							- 1.282075284005 * ck[(int)(i * fac * 3.0 % NcosTable)] // e^jn(3w)
							+ 0.667777530266 * ck[(int)(i * fac * 4.0 % NcosTable)] // e^jn(4w)
							- 0.240160796576 * ck[(int)(i * fac * 5.0 % NcosTable)] // e^jn(5w)
							+ 0.056656381764 * ck[(int)(i * fac * 6.0 % NcosTable)] // e^jn(6w)
							- 0.008134974479 * ck[(int)(i * fac * 7.0 % NcosTable)] // e^jn(7w)
							+ 0.000624544650 * ck[(int)(i * fac * 8.0 % NcosTable)] // e^jn(8w)
							- 0.000019808998 * ck[(int)(i * fac * 9.0 % NcosTable)] // e^jn(9w)
							+ 0.000000132974 * ck[(int)(i * fac * 10.0 % NcosTable)]; // e^jn(10w)
				// The HFT248 output is further divided by 2.3772 and 1.12 on top of
				// false_power_248, which evaluates to 1.
				inputData[1][i] = false_power_248 * tmpValue * inputData[1][i] / 2.3772 / 1.12 ;
			}
			break;
		}

	}

	private Complex[] deembed(boolean enable, double[] delayTable, int L, Complex[] fftResult, double loopBW) {
		Complex[] thinnedOut = new Complex[L];
		
		// setting deembed parameters
		double roll2Fc = 0;
		double dampingFactor = 0;
		double Fseq = 0;
		double failsafe = 0;

		// De-embedding runs only with exactly four parameters; any other length turns it off.
		if (enable && delayTable != null && delayTable.length == 4) {
			roll2Fc = 1.1 * delayTable[0];
			dampingFactor = 1.0 * delayTable[1];   
			Fseq = delayTable[2] * 2;
			failsafe = delayTable[3];
		}
		else {
			enable = false;
		}
		
		// set when the device uses the internal low-noise reference
		boolean parallelOutput = false;
		
		// Reads the current device from ConnectionHandler, so this needs a device present even
		// when de-embedding is disabled.
		if (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_LOWNOISE)
			parallelOutput = true;
		
		double wc = 2 * Math.PI * roll2Fc;
		int n = fftResult.length;
		// Corrects only the bins where omega < 10*wc. Above that, the bins pass through unchanged,
		// and the bins are also left unchanged when de-embedding is disabled.
		for (int Np = 0; Np < Math.min(n, L); Np++) {
			// With de-embedding disabled, Fseq is 0 and omega becomes NaN or infinite. The enable
			// check on the next line keeps that value from being used.
			double omega = 2 * Math.PI * failsafe * Np / Fseq;
			if (enable && (omega < (20 * Math.PI * roll2Fc))) {
				// inverse of the 2nd order high-pass magnitude response
				double df = 2 * dampingFactor * dampingFactor - 1;
				// For omega = 0 this is 1/0, so bin 0 gets an infinite factor whenever
				// de-embedding is enabled.
				double bk = 1 / (omega * omega
						/ (Math.sqrt(wc * wc * wc * wc + (omega * omega * omega * omega) + (df * 2 * wc * wc * omega * omega))));

				if (parallelOutput == true && omega > 0.9 * wc && roll2Fc > 3) {
					double shift = Math.sqrt(roll2Fc - 3) * 0.01;
					double dx = (omega / (2 * wc) < 1) ? 1 / (omega / (2 * wc)) : omega / (2 * wc);
					bk = bk * (1 - shift / (0.1 * dx * dx + 1));
				}

				// Multiplies by the square of the magnitude, bk*bk, not by bk itself.
				Complex correction = new Complex(bk * bk, 0);

				thinnedOut[Np] = fftResult[Np].multiply(correction);
			} else
				thinnedOut[Np] = fftResult[Np];
		}
		
		return thinnedOut;
	}

	/**
	 * Builds the shared cosine table once; cosTable[k] = cos(2*pi*k/8192). Not synchronized, so
	 * two first callers on different threads may both build it, and each ends up with an equal
	 * table.
	 */
	protected static void initCosTable() {
		if (initCosTable == true)
			return;
		
		cosTable = new float[NcosTable];
		for (int k = 0; k < NcosTable; k++)
			cosTable[k] = (float) Math.cos(k * 2 * Math.PI / NcosTable);
	
		initCosTable = true;
	}
	
	
	/**
	 * Simultaneously calculates I and Q FFT: I is [0] and Q is [1]
	 * 
	 * @param inputData1
	 *            I data
	 * @param inputData2
	 *            Q data
	 * @param deembedEnable
	 *            enables the deembedding of the results
	 * @return results C(0) to C(L/2 - 1) for I at [0], and Q at [1]
	 */
	@Deprecated
	protected Complex[][] dualfft_complex(double[][] inputData1, double[][] inputData2, boolean deembedEnable, boolean useNutall,
			double[] delayTable1, double[] delayTable2, double delay) {
		int N = inputData1[1].length;
		if (useNutall == true)
			windowing_dcremoval(inputData1, WindowFunction.NUTALL);
		else
			windowing_dcremoval(inputData1, WindowFunction.RECTANGULAR);
		
		if (useNutall == true)
			windowing_dcremoval(inputData2, WindowFunction.NUTALL);
		else
			windowing_dcremoval(inputData2, WindowFunction.RECTANGULAR);

		double[] fftBuffer = new double[2 * N];
		for (int i = 0; i < N; i++) {
			fftBuffer[2 * i] = inputData1[1][i];
			fftBuffer[2 * i + 1] = inputData2[1][i];
		}

		DoubleFFT_1D dfft = new DoubleFFT_1D(N);
		dfft.complexForward(fftBuffer);

		double inv2 = 1d / 2d;
		int NM2 = 2 * (N - 1); // index of the last complex value in the buffer
		Complex[][] C = new Complex[2][N / 2];
		for (int i = 0; i < N/2; i++) {
			double re1 = fftBuffer[2 * i];
			double im1 = fftBuffer[2 * i + 1]; // I
			// Reads bin N-1-i, not N-i. When two real signals are packed as re + j*im, they are
			// split using the mirrored bin. This offset by one bin is what these indices produce.
			double re2 = fftBuffer[NM2 - 2 * i];
			double im2 = fftBuffer[NM2 - 2 * i + 1]; // Q

			double reI = (re1 + re2) * inv2;
			double imI = (im1 - im2) * inv2;

			double reQ = (im1 + im2) * inv2;
			double imQ = -(re1 - re2) * inv2;

			C[0][i] = new Complex(reI, imI);
			C[1][i] = new Complex(reQ, imQ);
		}

		C[0] = deembed(deembedEnable, delayTable1, N/2, C[0], delay);
		C[1] = deembed(deembedEnable, delayTable2, N/2, C[1], delay);

		return C;
	}
	
	
	@Deprecated
	protected double[][] convertTodBm(double[][] Vfft, int FFTLength, double divide, double window){
		if (Vfft == null || Vfft.length != 2)
			return null;
		
		// For the base rate 4.1666667 MHz divided by 1, with window 2, the rate is halved to about
		// 2.083 MHz.
		double Fsampling = 4.1666667E06 / divide;
		if (window == 2 && divide == 1)
			Fsampling = Fsampling / 2d;
		
		double[][] Vrms = new double[2][Vfft[0].length];
		// ENBW compensation:
		// RBW = 10 * log (Fsamp/2/N)
		double that_RBW = (10 * Math.log10(Fsampling / 2 / FFTLength));
		Log.i("   RBW = %.3f = 10log(Fs/2/N) = 10log(%.1f/2/%d)", that_RBW, Fsampling, FFTLength);
		double img_factor = Math.sqrt(10);
		double tmpValue;
		for (int i = 0; i < Vfft[0].length; i++) {
			Vrms[0][i] = Vfft[0][i];
			tmpValue = Vfft[1][i] * img_factor;
			// Multiplies by sqrt(10) before 20*log10, which adds 10 dB. A magnitude of zero gives
			// negative infinity.
			Vrms[1][i] = 20 * Math.log10(tmpValue) - that_RBW;
		}
		return Vrms;
	}

	protected void adjustLevel(double[][] data, double thisRBW) {
		if (data == null || data.length != 2)
			return;

		int N = data[0].length;
		for (int i = 0; i < N; i++) {
			// Subtracts thisRBW in place from every level value; the frequency row is left
			// unchanged.
			data[1][i] -= thisRBW; 
		}
	}


}
