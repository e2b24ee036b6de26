/*
 * Runs a looping spectrum-monitoring measurement. Each pass may re-read the signal frequency and
 * power from a counter, tunes board A to the center frequency plus a correction shift, and reads
 * one or two spectra taken at different LO offsets. Each raw spectrum is calibrated, scaled by the
 * prescaler, mapped to absolute frequency, cropped to the configured span and level-shifted. When
 * the span is above 1000, the two spectra are merged by keeping the lower value at each index.
 * Most settings and results live in static SpecManager fields, which periodicFrequencyCheck also
 * reads and writes; freq, pow and freqSearchCount carry counter readings from one loop pass to the
 * next.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.SpecManager;
import dorrito.apph.config.manager.SpecManager.AveragingMode;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.component.eStat;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

public class SpectrumMonitoringMeasurement extends Measurement {
	/**
	 * performFrequencySearchWhileRunning compares its post-incremented counter with this value, so
	 * a counter reading happens on every second call.
	 */
	private static final int	SEARCH_INTERVALL		= 1;

	private static final String	XLABEL					= Lang.get(Lang.Str.SPEC_XLABEL);
	private static final String	YLABEL					= Lang.get(Lang.Str.SPEC_YLABEL);

	/**
	 * Window widths as a fraction of the point count; with 100 points, 0.06 gives 6, which is
	 * rounded up to an odd 7.
	 */
	private static final double	SMOOTHING_APERTURE		= 0.06;
	private static final double	REMOVAL_APERTURE		= 0.06;

	/**
	 * A point counts as a spur only if it exceeds the smoothed curve by more than this many local
	 * RMS deviations; the replacement noise is scaled by SIMULATION_STD_FAC.
	 */
	private static final double	REMOVE_STD_FAC			= 1.00;
	private static final double	SIMULATION_STD_FAC		= 0.50;
	@SuppressWarnings("unused")
	private static final double	REMOVAL_MASK			= 0.005;

	/**
	 * The last counter frequency and power; they persist between passes because a new reading is
	 * taken only on every second search call.
	 */
	public double				freq					= 0.0;
	public double				pow						= 0.0;

	private int					freqSearchCount			= 0;

	public SpectrumMonitoringMeasurement(MeasurementCommunication measurementCommunication) {
		super(measurementCommunication);
	}

	@Deprecated
	private double[][] removeSideSpurs(double[][] data) {
		if (data == null)
			return null;

		// Row 0 holds frequencies and row 1 holds levels; this method and the others below index
		// rows the same way.
		final int n = data[0].length;

		double[] y;
		final double[][] result = new double[2][n];
		result[0] = Arrays.copyOf(data[0], n);
		result[1] = Arrays.copyOf(data[1], n);

		for (int i = 0; i < 2; i++) {
			y = smooth(data[1], SMOOTHING_APERTURE);
			result[1] = removeSpurs(result, y, REMOVAL_APERTURE);
		}

		return result;
	}

	/**
	 * Centered moving average whose window width is a fraction of the length, forced odd.
	 * Out-of-range neighbours are replaced by the first or last sample. For width 3, the first
	 * output is (2*y0+y1)/3 and the second is (y0+y1+y2)/3.
	 */
	private double[] smooth(double[] y, double smoothingAperture) {
		final int n = y.length;

		int width = (int) (n * smoothingAperture);
		if (width < 1)
			width = 1;
		if (width % 2 == 0)
			width++;
		if (width == 1 || n <= 1)
			return y;

		double floater = 0;
		final double[] smoothed = new double[n];
		final double factor = 1.0 / width;

		// Preloads the running sum with width copies of edge-clamped samples, so the first
		// subtraction inside the loop leaves a valid window.
		for (int j = -(width / 2) - 1; j < (width / 2); j++) {
			if (j < 0)
				floater += y[0];
			else
				floater += y[j];
		}

		// Each step drops the sample leaving the window and adds the one entering it, so the cost
		// is linear in n rather than n times width.
		for (int i = 0; i < n; i++) {
			if (i - (width / 2) - 1 > 0)
				floater = floater - y[i - (width / 2) - 1];
			else
				floater = floater - y[0];
			if (i + (width / 2) < n)
				floater = floater + y[i + (width / 2)];
			else
				floater = floater + y[n - 1];
			smoothed[i] = factor * floater;
		}
		return smoothed;
	}

	/**
	 * Computes a moving RMS of the residual data minus smoothed, using the same odd window and
	 * edge clamping as smooth. A point is replaced by the smoothed value plus Gaussian noise of
	 * 0.5 times the local RMS only when three things hold: it lies outside max(10*rbw, 1000) Hz of
	 * centerF, it lies above the smoothed curve, and its excess is greater than the local RMS. All
	 * other points are copied unchanged.
	 */
	private double[] removeSpurs(double[][] data, double[] smoothed, double removalAperture) {
		final int n = data[0].length;

		int width = (int) (n * removalAperture);
		if (width < 1)
			width = 1;
		if (width % 2 == 0)
			width++;
		if (n <= 1)
			return data[1];

		final double[] result = new double[n];
		double floater = 0;
		final double factor = 1.0 / width;

		for (int j = -(width / 2) - 1; j < (width / 2); j++) {
			if (j < 0)
				floater += (data[1][0] - smoothed[0]) * (data[1][0] - smoothed[0]);
			else
				floater += (data[1][j] - smoothed[j]) * (data[1][j] - smoothed[j]);
		}
		final Random generator = new Random();
		double total;

		for (int i = 0; i < n; i++) {
			int i1 = i - (width / 2) - 1;
			int i2 = i + (width / 2);
			if (i1 > 0)
				floater = floater - (data[1][i1] - smoothed[i1]) * (data[1][i1] - smoothed[i1]);
			else
				floater = floater - (data[1][0] - smoothed[0]) * (data[1][0] - smoothed[0]);
			if (i2 < n)
				floater = floater + (data[1][i2] - smoothed[i2]) * (data[1][i2] - smoothed[i2]);
			else
				floater = floater + (data[1][n - 1] - smoothed[n - 1]) * (data[1][n - 1] - smoothed[n - 1]);
			// Local RMS of the residual over the current window.
			total = Math.sqrt(floater * factor);
			if (!(Math.abs(data[0][i] - SpecManager.centerF) < Math.max(10 * SpecManager.rbw, 1000)) && (data[1][i] > smoothed[i]) && ((data[1][i] - smoothed[i]) > REMOVE_STD_FAC * total)) {
				result[i] = smoothed[i];
				result[i] = smoothed[i] + generator.nextGaussian() * total * SIMULATION_STD_FAC;
			} else
				result[i] = data[1][i];
		}

		return result;
	}

	@Deprecated
	private void applyVideoBandwidth(double[][] data) {
		// The integer ratio of rbw to vbw sets the averaging window. For example, rbw/vbw = 4
		// gives a window of 4, which smooth raises to 5.
		final int n = (int) (SpecManager.rbw / SpecManager.vbw);
		if (n > 1)
			data[1] = smooth(data[1], n);
	}

	/**
	 * Same running average as the other smooth, but the window is a point count. It is clipped to
	 * half the length and made odd; a null array is returned as is.
	 */
	private double[] smooth(double[] y, int n) {
		if (y == null)
			return y;

		final int len = y.length;

		if (n < 1)
			n = 1;
		if (n > len / 2)
			n = len / 2;
		if (n % 2 == 0)
			n++;
		if (n == 1 || len <= 1)
			return y;

		double floater = 0;
		final double[] smoothed = new double[len];
		final double factor = 1.0 / n;

		for (int j = -(n / 2) - 1; j < (n / 2); j++) {
			if (j < 0)
				floater += y[0];
			else
				floater += y[j];
		}

		for (int i = 0; i < len; i++) {
			if (i - (n / 2) - 1 > 0)
				floater = floater - y[i - (n / 2) - 1];
			else
			floater = floater - y[0];
			if (i + (n / 2) < len)
				floater = floater + y[i + (n / 2)];
			else
				floater = floater + y[len - 1];
			smoothed[i] = factor * floater;
		}
		return smoothed;
	}

	// ################## MEASUREMENT START ####################

	@Override
	public boolean frequencySearchEnabled() {
		return true;
	}

	@Override
	public void periodicFrequencyCheck() {
		// The search call below runs even when frequencySearch is off, and in that case it clears
		// freqFound before this method returns.
		ConfigManager.stableFrequency = true;
		performFrequencySearchWhileRunning();
		if (!SpecManager.frequencySearch)
			return;

		final double freq = readCounter();
		double power = readPower();
		// Above 27e9 the power reading is not used and is set to 0, as in
		// performFrequencySearchWhileRunning.
		if (freq > 27e9)
			power = 0;

		// readCounter passes -1 to asDouble, so a result that is not positive leaves freqFound
		// false and the center frequency unchanged.
		SpecManager.freqFound = freq > 0;
		SpecManager.centerFrequency = freq;
		SpecManager.expectedPower = power;
		if (SpecManager.freqFound)
			SpecManager.updateCenterFrequency();
		ConfigManager.refreshGui(Config.GuiUpdate.START_BUTTON);
	}

	@Override
	public void measureFull(boolean s) {
		Log.d("Spectrum Monitoring Measurement");
		TimeManager.startTimer();
		try {
			ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);
			ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE, 0, 0, 0, 0);

			// Resetting freq and freqSearchCount makes the first pass skip the counter, because 0
			// == 1 fails. With freq at 0, freqFound is false, so the first pass queries the power
			// with RF off instead.
			pow = 0;
			freq = 0;
			SpecManager.expectedPower = -90;
			freqSearchCount = 0;
			do { // Endless Loop in wait-state until stop button pressed
				performFrequencySearchWhileRunning();

				// The tuned frequency includes frequencyShift, the correction measured from the
				// spectrum peak of the previous pass.
				ConnectionHandler.sendCommand(Board.A, SCPI.CMD_FREQ.addParameter(String.format("%.0f", SpecManager.centerFrequency + SpecManager.frequencyShift)));
				if (!SpecManager.freqFound) {
					ConnectionHandler.sendCommand(Board.A, SCPI.CMD_RF.addParameter("OFF"));
					// The current expectedPower is passed to asDouble, which is assumed here to
					// keep that value as the fallback.
					SpecManager.expectedPower = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_POW).asDouble(SpecManager.expectedPower);
					ConnectionHandler.sendCommand(Board.A, SCPI.CMD_RF.addParameter("ON"));
				}
				calculateParameter();

				ConnectionHandler.sendCommand(Board.B, SCPI.CMD_RF.addParameter("OFF"));
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_PREAMP.addParameter("OFF"));
				// The LO offset is divided by the prescaler, and scaleByPrescaler later multiplies
				// the frequency axis back up.
				ConnectionHandler.sendCommand(Board.A, SCPI.CMD_FREQ_OFFSET.addParameter(String.format("%.0f", SpecManager.LOOffset1 / SpecManager.prescaler)));
				sleepMs(50);

				final double[][][] dataHugeSpan = readSpectrumData();

				// Returning here or at a stop check skips the done message at the end, but the
				// finally block still re-enables the GUI.
				if (dataHugeSpan[0] == null)
					return;

				if (checkStopMeasurement(false))
					return;

				ConfigManager.cal.calibrateIntGain(ConfigManager.getConfig().frequency, 10., ConnectionHandler.getCurrentPath(), ConfigManager.beatPower, false, 0., true, dataHugeSpan[0]);
				scaleByPrescaler(dataHugeSpan[0], SpecManager.prescaler);
				dataHugeSpan[0] = adjustForLO(dataHugeSpan[0], SpecManager.centerFrequency, SpecManager.LOOffset1);
				// Normalizes the levels so the spectrum peak sits at expectedPower.
				shiftLevel(dataHugeSpan[0], SpecManager.expectedPower, 1);

				if (SpecManager.frequencySpan > 1000) {
					ConnectionHandler.sendCommand(Board.A, SCPI.CMD_FREQ_OFFSET.addParameter(String.format("%.0f", SpecManager.LOOffset2 / SpecManager.prescaler)));
					sleepMs(50);
					final double[][][] dataLargeSpan = readSpectrumData();
					if (dataLargeSpan[0] == null)
						return;

					if (checkStopMeasurement(false))
						return;

					ConfigManager.cal.calibrateIntGain(ConfigManager.getConfig().frequency, 10., ConnectionHandler.getCurrentPath(), ConfigManager.beatPower, false, 0., true, dataLargeSpan[0]);
					scaleByPrescaler(dataLargeSpan[0], SpecManager.prescaler);
					dataLargeSpan[0] = adjustForLO(dataLargeSpan[0], SpecManager.centerFrequency, SpecManager.LOOffset2);
					shiftLevel(dataLargeSpan[0], SpecManager.expectedPower, 1);

					// The huge-span trace keeps, index by index, the lower of the two levels, up
					// to the length of the shorter trace.
					minimizeLevel(dataHugeSpan[0], dataLargeSpan[0]);
				}

				double oldShift = SpecManager.frequencyShift;
				updateFrequencyShift(dataHugeSpan[0]);
				// The shift is applied as the change from the old shift to the new one, because
				// the trace was taken while the old shift was in effect.
				dataHugeSpan[0] = shiftFrequency(dataHugeSpan[0], oldShift - SpecManager.frequencyShift, 1);

				SpecManager.setSpectrumTrace(dataHugeSpan[0], null);

			} while (!checkStopMeasurement(true));
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
		}
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, TimeManager.getMeasurementTimeS());

	}

	/**
	 * Does nothing useful while averaging is on: it clears freqFound so that tuning is left to the
	 * power query in measureFull.
	 */
	private void performFrequencySearchWhileRunning() {
		if (!SpecManager.frequencySearch || SpecManager.averaging != AveragingMode.NO_AVERAGING) {
			SpecManager.freqFound = false;
			return;
		}

		if (freqSearchCount++ == SEARCH_INTERVALL) {
			freqSearchCount = 0;
			freq = readCounter();
			if (freq > 27e9) {
				pow = 0;
				SpecManager.relativeMode = true;
			} else {
				pow = readPower();
				SpecManager.relativeMode = false;
			}
			Log.d("measured freq: %.6f MHz @ %.1f dBm", freq / 1e6, pow);
		}

		SpecManager.freqFound = freq > 0;
		if (SpecManager.freqFound) {
			SpecManager.updateCenterFrequency();
			// Recenters when the counter differs by more than a tenth of the span or by more than
			// 0.5 dB. For example, with a 1e6 span the frequency threshold is 100000.
			if (Math.abs(freq - SpecManager.centerFrequency) > SpecManager.frequencySpan / 10 || Math.abs(pow - SpecManager.expectedPower) > 0.5) {
				Log.i("signal changed too much, adjust center frequency: %s @ %.1f dBm", Helper.f2S(freq), pow);
				SpecManager.centerFrequency = freq;
				SpecManager.expectedPower = pow;
			}
		}
	}

	private void calculateParameter() {
		SpecManager.prescaler = (int) ConnectionHandler.getPrescaler();

		// For span 1e6 and prescaler 1, LOOffset1 = 596570.5 and LOOffset2 = 527570.5.
		SpecManager.LOOffset1 = 1.193141 * SpecManager.frequencySpan / 2.0 * SpecManager.prescaler * 1.;
		SpecManager.LOOffset2 = 1.055141 * SpecManager.frequencySpan / 2.0 * SpecManager.prescaler * 1.;
		Log.d("LO A: %.1fMHz  LO B: %.1fMHz, span: %s", (SpecManager.centerFrequency + SpecManager.LOOffset1) / 1E6, (SpecManager.centerFrequency + SpecManager.LOOffset2) / 1E6, Helper.f2S(SpecManager.frequencySpan));
	}

	private double[][][] readSpectrumData() {
		final Config config = ConfigManager.getConfig();
		final APAxes axes = new APAxes(XLABEL, YLABEL, eUnit.Hz, eUnit.dBc_p_Hz, eScale.LOG, eScale.LIN, null, null);
		final APDevice c = ConnectionHandler.getCurrentDevice();
		final String serial = c.getSerial();
		final String firmwareVersion = c.getFirmwareVersion();
		final String name = c.getFullName();
		final String appVersion = APVersionControl.getVersionString();
		PlotInfo info = new PlotInfo(PlotMeasurementType.ABSOLUTE_PHASENOISE, 0, config.frequency, ConfigManager.beatPower, ConnectionHandler.getCurrentGain(), config.getAvgConfig().nAvg, config.getAvgConfig().nCor, axes, 1, 1,
				config.getAdvMeasConfig().getSens(Board.A), config.getAdvMeasConfig().getSens(Board.B), -1, false, 0., 0., 0., serial, firmwareVersion, name, appVersion);

		try {
			// The cast truncates the result; span 1e6 gives stage 2 and span 1e5 gives stage 3.
			int stage = (int) Math.log10(1e8 / SpecManager.frequencySpan);
			Log.i("stage = %d: freqSpan = %s", stage, Helper.f2S(SpecManager.frequencySpan));
			final double[][] dataA = readSpectrum(Board.A, stage, SpecManager.frequencySpan, info, 1, 1);
			// Only board A is read, so callers use element 0 alone. An IOException yields { null,
			// null }, which ends measureFull.
			final double[][] dataB = null;

			return new double[][][] { dataA, dataB };

		} catch (IOException e) {
			Log.exception(e);
		}
		return new double[][][] { null, null };
	}

	private void scaleByPrescaler(double[][] data, double prescaler) {
		Log.d("scale by prescaler %.0f", prescaler);
		if (data == null)
			return;

		final int n = data[0].length;

		for (int i = 0; i < n; i++)
			data[0][i] *= prescaler;
	}

	/**
	 * Turns the offset axis into absolute frequency: freq + shift + factor*x. For a positive
	 * shift, factor is -1 and the points are walked in reverse, so an ascending input stays
	 * ascending. With center 1e9 and shift 596570.5, an offset of 100000 maps to 1000496570.5.
	 * Only points in [center - span/2, center + span/2) are kept, counted in the first pass so the
	 * second pass can fill an array of exact size.
	 */
	private double[][] adjustForLO(double[][] data, double freq, double shift) {
		if (data == null)
			return null;

		final int n = data[0].length;
		int m = 0;

		final double f1 = SpecManager.centerFrequency - SpecManager.frequencySpan / 2;
		final double f2 = SpecManager.centerFrequency + SpecManager.frequencySpan / 2;

		final double factor = (shift > 0) ? -1 : 1;

		final double[][] array = new double[2][n];

		for (int i = 0; i < n; i++) {
			int index = (factor > 0) ? i : (n - 1) - i;
			array[0][i] = freq + shift + factor * data[0][index];
			array[1][i] = data[1][index];
			if ((array[0][i] >= f1) && (array[0][i] < f2))
				m++;
		}

		final double[][] reduced = new double[2][m];
		int k = 0;
		for (int i = 0; i < n; i++) {
			if ((array[0][i] >= f1) && (array[0][i] < f2)) {
				reduced[0][k] = array[0][i];
				reduced[1][k++] = array[1][i];
			}
		}

		return reduced;
	}

	/**
	 * maxP and relativeMaxFreq are refreshed only while a frequency is found; otherwise the last
	 * stored maxP is subtracted. The peak then lands at adj. The loss argument is not read.
	 */
	private void shiftLevel(double[][] data, double adj, double loss) {
		if (SpecManager.frequencySearch && SpecManager.freqFound) {
			final double[] m = Helper.getExtremes(data[1]);
			SpecManager.maxP = m[0];
			SpecManager.relativeMaxFreq = data[0][(int) m[2]];
		}
		final int n = data[1].length;
		for (int i = 0; i < n; i++)
			data[1][i] = data[1][i] - SpecManager.maxP + adj;
	}

	private void minimizeLevel(double[][] dataA, double[][] dataB) {
		final int n = dataA[1].length;
		for (int i = 0; i < n; i++)
			if (i < dataB[1].length)
				if (dataA[1][i] > dataB[1][i])
					dataA[1][i] = dataB[1][i];
	}

	/**
	 * Finds the highest level and adds back the current shift to get the peak frequency as tuned.
	 * The new shift is the distance from that peak to the counter frequency freq. When its ratio
	 * to freq exceeds 50e-6, it is replaced by ±50e-6 with the same sign.
	 */
	private void updateFrequencyShift(double[][] data) {
		if (SpecManager.freqFound) {
			final double f = freq;

			double maxKey = 0;
			double maxValue = -Double.MAX_VALUE;
			final int size = data[0].length;
			for (int i = 0; i < size; i++)
				if (maxValue < data[1][i]) {
					maxValue = data[1][i];
					maxKey = data[0][i] + SpecManager.frequencyShift;

				}
			SpecManager.frequencyShift = maxKey - f;
			if (Math.abs(SpecManager.frequencyShift) / f > 50e-6)
				SpecManager.frequencyShift = Math.signum(SpecManager.frequencyShift) * 50e-6;
			Log.d("freqsearch: %s, peak in Data: %s -> new frequency shift: %s", Helper.f2S(f), Helper.f2S(maxKey), Helper.f2S(SpecManager.frequencyShift));
		}
	}

	/**
	 * Edits data[0] in place before cropping, so the caller's array also holds the moved
	 * frequencies. The returned copy keeps only points inside the span window.
	 */
	private double[][] shiftFrequency(double[][] data, double shift, double prescaler) {
		if (data == null)
			return null;

		final int n = data[0].length;
		int m = 0;

		final double f1 = SpecManager.centerFrequency - SpecManager.frequencySpan / 2;
		final double f2 = SpecManager.centerFrequency + SpecManager.frequencySpan / 2;

		for (int i = 0; i < n; i++) {
			data[0][i] = prescaler * data[0][i] + shift;
			if ((data[0][i] >= f1) && (data[0][i] < f2))
				m++;
		}

		final double[][] reduced = new double[2][m];
		int k = 0;
		for (int i = 0; i < n; i++) {
			if ((data[0][i] >= f1) && (data[0][i] < f2)) {
				reduced[0][k] = data[0][i];
				reduced[1][k++] = data[1][i];
			}
		}

		return reduced;
	}

	private double readCounter() {
		ConnectionHandler.sendCommand(Board.A, SCPI.CMD_FREQ_EXEC);
		// The error queue is read between triggering the count and reading the result. Both
		// queries pass 20000 as the timeout argument.
		ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL, 20000);
		return ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_CALC_FREQ, 20000).asDouble(-1);

	}

	public double readPower() {
		return ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_CALC_POW, 20000).asDouble(-1);
	}

}
