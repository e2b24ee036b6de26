package dorrito.apph.meas;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.Staging;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.data.spur.SpurDetector;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.tabs.ANATETab;
import dorrito.apph.gui.tabs.AdditivePhNTab;
import dorrito.apph.gui.tabs.FFTAnalyzerTab;
import dorrito.apph.gui.tabs.FNATETab;
import dorrito.apph.gui.tabs.PhNTab;
import dorrito.apph.gui.tabs.SpecMonitoringTab2;
import dorrito.apph.gui.tabs.SpectrumMonitoringTab;
import dorrito.apph.gui.tabs.TransientAnalyzerTab;
import dorrito.apph.gui.tabs.VCOCharacterizationTab;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.cm.device.APDevice;
import dorrito.cm.log.Logger;
import dorrito.cm.manager.ConnectionManager;
import dorrito.cm.manager.ConnectionManager.Board;
import dorrito.cm.utility.eStat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;

public abstract class Measurement {

	public final static Random rand = new Random();

	private final static int SHADOW_NPERDEC = 100;
	private final static int POINTS_PER_DECADE = 200;
	private final static int DIV_TIME_MIN = 1;
	private final static int DIV_TIME_MAX = 256;

	private final static int NcosTable = (int) Math.pow(2.0, 13.0);
	protected static float[] cosTable;
	private static boolean initCosTable = false;

	public long freqTraceStart = System.currentTimeMillis();
	public ArrayList<double[]> freqTraceList = new ArrayList<double[]>();

	public MeasurementCommunication parent;

	public boolean checkBlocked;
	protected List<Spur2> spur2List;

	protected MeasurementSettings measSettings = new MeasurementSettings();

	protected boolean levelAdjust;
	protected double[] levelAdjustment = { 0.0, 0.0 };

	protected boolean measSuccessful;
	protected boolean finiteValues;

	long currentFTW = 0L;

	private double[][] lastRelativeNoisefloorData;
	private double[][] oldNoisefloorData;

	public Measurement(MeasurementCommunication parent) {
		this.parent = parent;
		this.spur2List = new ArrayList<>();
		this.measSuccessful = false;
	}
	
	/**
	 * Returns the nFFT of the first of the 7 staging bands whose inclusive low..high range
	 * contains freq. Returns 1 if no band matches.
	 */
	public static int getNFFT(double freq, Staging staging) {
		// find the appropriate staging value to the entered fundamental frequency:
		int nFFT = 1;
		for (int i = 0; i < 7; i++) {
			if ((freq >= staging.low[i]) && (freq <= staging.high[i])) {
				nFFT = staging.nFFT[i];
				break;
			}
		}
		return nFFT;
	}
	
	/**
	 * The divider is 10 raised to the index of the matching band, so band 3 gives 1000. Returns 1
	 * if no band matches.
	 */
	public static int getDiv_20G(double freq, Staging staging) {
		// find the appropriate staging value to the entered fundamental frequency:
		int div_20G = 1;
		for (int i = 0; i < 7; i++) {
			if ((freq >= staging.low[i]) && (freq <= staging.high[i])) {
				int base = 10;
				div_20G = (int) Math.pow(base, i);
				break;
			}
		}
		return div_20G;
	}
	

	@Deprecated
	public static int getStage(double freq) {
		// Maps decades to stages 0..5. For example, 1e3 gives 5 - 3 = 2, and anything at or above
		// 1e5 gives 0.
		int out = (5 - (int) Math.log10(freq));
		if (out < 0)
			out = 0;
		if (out > 5)
			out = 5;
		return out;
	}

	public static void onTabChanged(Tab tab) {

		if (!ConnectionHandler.isConnected())
			return;
		if (Initializer.blockInit)
			return;

		initializeMeasurementMode(tab, true);
	}

	public static void initializeMeasurementMode(Tab tab, boolean stopMeas) {

		// Periodic measurements are blocked while the device is reconfigured and released again at
		// the end. An exception thrown in between would leave them blocked.
		ThreadManager.periodicMeasurementsBlocked = true;
		if (stopMeas)
			ThreadManager.stopAllMeasurements();

		Config config = ConfigManager.getConfig();

		Initializer.initPhaseNoise(config);

		// Every mode first resets the ATE mode to internal with the pulse disabled. The
		// tab-specific init then applies its own settings on top.
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_MODE.addParameter("INTN"));
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("OFF"));

		if (tab instanceof PhNTab) {
			Initializer.initPhaseNoise(config);

		} else if (tab instanceof AdditivePhNTab) {
			Initializer.initAdditivePhaseNoise(config);

		} else if (tab instanceof FFTAnalyzerTab) {
			Initializer.initBB(config);

		} else if (tab instanceof ANATETab) {

			Initializer.initAMATE(config);

		} else if (tab instanceof FNATETab) {
			Initializer.initFMATE(config);

		} else if (tab instanceof TransientAnalyzerTab) {
			Initializer.initTransient(config);

		} else if (tab instanceof VCOCharacterizationTab) {
			Initializer.initVCOATECharacterization(config);
		} else if (tab instanceof SpectrumMonitoringTab || tab instanceof SpecMonitoringTab2) {
			Initializer.initSpectrumMonitoring(config);
		}

		ThreadManager.periodicMeasurementsBlocked = false;
	}

	/**
	 * Check if frequency search is enabled for this measurement or not.
	 * 
	 * @return Return true, if frequency search is possible.
	 */
	public abstract boolean frequencySearchEnabled();

	/**
	 * Periodically check the frequency of the device.
	 */
	public abstract void periodicFrequencyCheck();

	public abstract void measureFull(boolean includeBasic);

	public List<Spur2> getSpurList() {
		return spur2List;
	}

	public double[] initializeDevice(Board board) throws IOException {

		double[] gainAdjust = new double[] { 1.0, 1.0 };

		Config config = ConfigManager.getConfig();

		// With an external reference, channel gains come from the configured sensEx values, each
		// floored at 0.05. With an internal reference, both gains stay at 1.0.
		if (!ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isInternal()) {
			gainAdjust[0] = config.getAdvMeasConfig().ch1.sensEx;
			gainAdjust[1] = config.getAdvMeasConfig().ch2.sensEx;

			if (gainAdjust[0] < 0.05)
				gainAdjust[0] = 0.05;
			if (gainAdjust[1] < 0.05)
				gainAdjust[1] = 0.05;
		}

		return gainAdjust;
	}

	@Deprecated
	protected double[][][] readADCSamples(int samples, int divTime, int numPorts) {

		if (divTime < 1)
			divTime = 1;
		if (samples > Helper.p2(21)) {
			Log.w("Too many samples requested. Going down to 2^21 samples.");
			samples = (int) Helper.p2(21);
		}

		byte[] set = ConnectionHandler.sampleBytes(samples, divTime, numPorts);
		if (checkStopMeasurement(false))
			set = null;

		// A stop request or a short reply counts as a failed read: the measurement is stopped and
		// null is returned, so callers must check for null.
		if (set == null || set.length < 2 * samples * numPorts) {
			parent.stopMeasurement();
			return null;
		}

		double div = 1.0 / (ConnectionHandler.getCurrentDevice().getBaseSamplingRate() / divTime);

		double set2[][][] = new double[numPorts][2][samples];

		for (int i = 0; i < samples; i++) {
			for (int port = 0; port < numPorts; port++) {

				// Each sample is two bytes per port, interleaved by port and stored little-endian:
				// low byte first, then high byte.
				int byte1 = set[i * numPorts * 2 + 2 * port + 0] & 0xFF;
				int byte2 = set[i * numPorts * 2 + 2 * port + 1] & 0xFF;

				set2[port][0][i] = i * div;
				set2[port][1][i] = (byte2 << 8) + byte1;
			}
		}

		return set2;
	}

	public boolean checkStopMeasurement(boolean print) {

		// While checkBlocked is set, stop requests are ignored and every check reports "keep
		// running".
		if (checkBlocked)
			return false;

		if (parent.isMeasurementStopped() || !ConnectionHandler.isMeasurementRunning()
				|| !ConnectionManager.get().isConnected()) {
			// Only the printing call also resets the level adjustment, so silent checks leave it
			// untouched.
			if (print) {
				levelAdjust = false;
				levelAdjustment[0] = 0;
				levelAdjustment[1] = 0;
				ConfigManager.printMessage(eStat.STOP_MEASUREMENT_PROCESS, Board.NONE);
			}
			return true;
		}
		return false;
	}

	@Deprecated
	protected void recordTimeSamples(File out, final int samples, final int divTime, final int numPorts) {

		byte[] set = ConnectionHandler.sampleBytes(samples, divTime, numPorts);
		Log.d("-> recorded %d bytes of data.", set == null ? 0 : set.length);

		try {
			if (set == null)
				set = new byte[] { 0 };
			IOUtils.write(set, new FileOutputStream(out));
		} catch (Exception e) {
			Log.exception(e);
		}
	}

	protected MeasurementSettings getMinimalBeatSettings(Board board, boolean moreSamples) {

		// standard:
		MeasurementSettings settings = new MeasurementSettings();
		settings.setExp(8, 2, 2);

		Board canal = Board.NONE;

		Config config = ConfigManager.getConfig();
		final int divMax = DIV_TIME_MAX;
		final int sampleMin = 8;
		final int sampleMax = 17;
		int samples = (int) Math.pow(2, sampleMin);
		int divTime = 2;
		int exp = sampleMin;

		double sens = config.getAdvMeasConfig().getSens(Board.A) * 2.0;
		Log.i(" sensitivity=" + sens);

		// First guess: grow divTime, then samples, until the record spans at least two periods at
		// twice the configured sensitivity. Because divTime < 4192 is checked in the loop
		// condition, the divTime < 8384 branch is always taken, so only divTime grows here.
		while ((((sens * samples * divTime) / ConnectionHandler.getCurrentDevice().getBaseSamplingRate()) < 2)
				&& (samples < Math.pow(2, sampleMax) && divTime < 4192)) {

			if (divTime < 8384) {
				divTime *= 2;
				continue;
			}

			if (samples < (int) Math.pow(2, sampleMax - 2)) {
				samples *= 2;
				exp++;
			}
		}

		double beatfreq = countA(samples, divTime, false);
		Log.i("1. Guess Determined Minimal: sensitivity=" + sens + " beatfreq=" + beatfreq + " N=" + samples + " div="
				+ divTime);
		// Then measure, and while no beat is found, double the samples up to 2^16 before doubling
		// divTime up to DIV_TIME_MAX.
		while ((beatfreq < 0) && (samples < Math.pow(2, sampleMax - 1) && divTime < divMax)) {
			if (samples < (int) Math.pow(2, sampleMax - 1)) {
				samples *= 2;
				exp++;
			} else if (divTime < divMax) {
				divTime *= 2;
			}
			beatfreq = countA(samples, divTime, false);
		}

		Log.i("Final Determined Minimal: beatfreq=" + beatfreq + " N=" + samples + " div=" + divTime);

		settings.setExp(exp, divTime, 2);

		if (checkStopMeasurement(false)) {
			ConfigManager.printMessage(eStat.ERR_DETECT_BEATFREQ, canal);
			settings = null;
		}

		// A successful result is also kept as a copy in measSettings for later steps.
		if (settings != null) {
			measSettings = settings.clone();
		}
		return settings;
	}

	/**
	 * Estimates the beat frequency on port 0 by counting falling edges. Returns -1 if the read
	 * fails, a stop is requested, the swing is below 0.01, or no edge is found.
	 */
	private double countA(int samples, int divTime, boolean burst) {

		double[][][] set = readTimeSamples(samples, divTime, 1);
		if (checkStopMeasurement(false) || set == null)
			return -1;
		double[][] set2 = set[0];
		double[] extrema = Helper.getExtremes(set2[1], 2);
		double center = (extrema[0] + extrema[1]) / 2.0;
		// extrema[0] is treated as the maximum and extrema[1] as the minimum. A near-flat signal
		// has no usable edges.
		if (extrema[0] - extrema[1] < 0.01)
			return -1;
		double dLow, dHigh;
		// Hysteresis: a falling edge counts only after the signal has risen 35% of the swing above
		// center and then dropped 35% below it. This rejects noise around center.
		dLow = (extrema[0] - extrema[1]) * 0.35;
		dHigh = (extrema[0] - extrema[1]) * 0.35;
		int index = nextFE(set2[1], 0, center, dLow, dHigh);
		int first = index;
		int n = 0;
		int last = 0;
		int current = first;
		int previous = -1;
		while (index < set2[1].length) {

			index = nextFE(set2[1], index, center, dLow, dHigh);

			if (index >= set2[1].length)
				continue;

			// After four edges, stop counting once a period changes by more than -30% / +40% from
			// the previous one. This keeps an irregular tail from skewing the average.
			if (n > 3 && (((index - current) / (double) (current - previous) < 0.7)
					|| ((index - current) / (double) (current - previous) > 1.4)))
				break;

			previous = current;
			current = index;
			last = index;
			n++;

		}
		if (n >= 1) {
			// Average period in samples over n edges. For example, edges at 10 and 110 with n = 4
			// give 25 samples per period. The frequency is then baseRate / (25 * divTime).
			double ts = (last - first) / (double) n;
			return 1.0 / (ts * (((double) divTime / ConnectionHandler.getCurrentDevice().getBaseSamplingRate())));
		}

		return -1;
	}

	protected double[][][] readTimeSamples(int samples, int divTime, int numPorts) {

		if (divTime < 1)
			divTime = 1;
		// Requests above 2^21 samples are clamped rather than rejected, so the returned arrays can
		// be shorter than asked for.
		if (samples > Helper.p2(21)) {
			Logger.warning("Too many samples requested. Going down to 2^21 samples.");
			samples = (int) Helper.p2(21);
		}

		byte[] set = ConnectionHandler.sampleBytes(samples, divTime, numPorts);

		if (checkStopMeasurement(false))
			set = null;

		// A short or missing reply does not stop the measurement here. It asks the caller to
		// repeat and returns null instead.
		if (set == null || set.length < 2 * samples * numPorts) {
			Logger.warning("Not enough data received; expected div=%d samples=%d; received inData.length=%d", divTime,
					samples, (set == null) ? -1 : set.length);
			parent.signalMeasurementShouldRepeat();
			return null;
		}

		final APDevice apInfo = ConnectionHandler.getCurrentDevice();
		// Seconds per sample: divTime divided by the base sampling rate. For example, divTime 4 at
		// a base rate of 100 MHz gives 40 ns.
		final double div = divTime / ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
		final double vMin = apInfo.getMinMixerVolt();
		final double overflow = (1 << apInfo.getADCBits());
		// Volts per ADC count. The raw count 0 maps to vMin and the full ADC range maps to the max
		// mixer voltage. With 16 bits and a span of 2 V, one count is about 30.5 µV.
		final double mult = (apInfo.getMaxMixerVolt() - vMin) / overflow;

		double[][][] set2 = new double[numPorts][2][samples];

		for (int i = 0; i < samples; i++) {
			for (int port = 0; port < numPorts; port++) {

				// Same interleaved little-endian layout as the deprecated reader. Index = (sample
				// * numPorts + port) * 2.
				int byte1 = set[i * numPorts * 2 + 2 * port + 0] & 0xFF;
				int byte2 = set[i * numPorts * 2 + 2 * port + 1] & 0xFF;

				set2[port][0][i] = i * div;
				set2[port][1][i] = ((byte2 << 8) + byte1) * mult + vMin;
			}
		}

		return set2;
	}

	/**
	 * Returns the index just after the next falling crossing below center - dHigh, or set.length
	 * if none is found.
	 */
	private int nextFE(double[] set, int index, double center, double dLow, double dHigh) {
		while (index < set.length && set[index] - center - dLow < 0)
			index++;
		while (index < set.length && set[index] - center + dHigh > 0)
			index++;
		return index;
	}

	@Deprecated
	protected double[] getExtrema(double[] set) {

		int diff = 10;
		double[] out = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE, 0, 0 };

		if (set == null)
			return new double[] { 0, 0, 0, 0 };

		// For short inputs, the 10-sample margin is dropped so the edge test still fits inside the
		// array.
		if (0.9 * set.length <= 2 * diff)
			diff = 0;

		int idMin = 0;
		int idMax = set.length;
		for (int i = 0; i < set.length; i++) {
			if (out[0] > set[i]) {
				idMin = i;
				out[0] = set[i];
			}
			if (out[1] < set[i]) {
				idMax = i;
				out[1] = set[i];
			}
		}

		// out[3] = 1 flags that the minimum or maximum lies within the outer 5% (plus margin) of
		// the record, so the extremum may be truncated.
		if ((idMin < 0.05 * set.length + diff) || (idMin > 0.95 * set.length - diff)
				|| (idMax < 0.05 * set.length + diff) || (idMax > 0.95 * set.length - diff)) {
			out[3] = 1;
		}

		out[2] = out[1] - out[0];

		return out;
	}

	private boolean checkSaturation(Board board) {

		final double gain = ConnectionHandler.getCurrentGain();

		double[][][] data = readTimeSamples(1024, 512, 2);
		// A REPEAT request raised by a short read returns "not saturated" without stopping, so the
		// caller can retry.
		if (parent.getCurrentMeasurement() == eMeasRequest.REPEAT)
			return false;
		if (checkStopMeasurement(false) || data == null) {
			parent.stopMeasurement();
			if (!ConnectionHandler.isConnected())
				ConfigManager.printMessage(eStat.ERR_CONNECTION, Board.NONE);
			return false;
		}

		ConfigManager.setTimeTrace(data[0],
				new APAxes(Lang.get(Str.MAIN_TIME_XLABEL), Lang.get(Str.MAIN_TIME_YLABEL), eUnit.s, eUnit.V,
						eScale.LIN, eScale.LIN, null, null),
				-1.0, 1.0, 1, false);

		if (board.contains(Board.B)) {
			ConfigManager.setTimeTrace(data[1],
					new APAxes(Lang.get(Str.MAIN_TIME_XLABEL), Lang.get(Str.MAIN_TIME_YLABEL), eUnit.s, eUnit.V,
							eScale.LIN, eScale.LIN, null, null),
					-1.0, 1.0, 2, false);
		}

		// Reads both ports regardless of board, so port 1 is always tested too.
		return isSaturated(data[0][1], gain) || isSaturated(data[1][1], gain);
	}

	private boolean checkSaturation2(Board board) {

		// Limits are 95% of the mixer voltage range. The checks run on the running min and max, so
		// the method returns at the first sample where either port leaves that window.
		double vlimitMin = ConnectionHandler.getCurrentDevice().getMinMixerVolt() * 0.95;
		double vlimitMax = ConnectionHandler.getCurrentDevice().getMaxMixerVolt() * 0.95;
		double vLimitWidth = vlimitMax - vlimitMin;

		double[][][] data = readTimeSamples(1024 * 8, 1024, 2);
		if (parent.getCurrentMeasurement() == eMeasRequest.REPEAT)
			return false;
		if (checkStopMeasurement(false) || data == null) {
			parent.stopMeasurement();
			if (!ConnectionHandler.isConnected())
				ConfigManager.printMessage(eStat.ERR_CONNECTION, Board.NONE);
			return false;
		}

		ConfigManager.setTimeTrace(data[0],
				new APAxes(Lang.get(Str.MAIN_TIME_XLABEL), Lang.get(Str.MAIN_TIME_YLABEL), eUnit.s, eUnit.V,
						eScale.LIN, eScale.LIN, null, null),
				-1.0, 1.0, 1, false);

		if (board.contains(Board.B)) {
			ConfigManager.setTimeTrace(data[1],
					new APAxes(Lang.get(Str.MAIN_TIME_XLABEL), Lang.get(Str.MAIN_TIME_YLABEL), eUnit.s, eUnit.V,
							eScale.LIN, eScale.LIN, null, null),
					-1.0, 1.0, 2, false);
		}

		double maxv = -10;
		double minv = 10;

		double maxv2 = -10;
		double minv2 = 10;
		for (int i = 0; i < data[0][1].length; i++) {
			if (data[0][1][i] > maxv)
				maxv = data[0][1][i];
			if (data[0][1][i] < minv)
				minv = data[0][1][i];

			if (minv < vlimitMin || maxv > vlimitMax || maxv - minv > vLimitWidth) {
				Log.i("i=%d:   maxv1=%.2f minv1=%.2f    vLimitMin=%.2f vLimitMax=%.2f", i, maxv, minv, vlimitMin,
						vlimitMax);
				return true;
			}
			if (data[1][1][i] > maxv2)
				maxv2 = data[1][1][i];
			if (data[1][1][i] < minv2)
				minv2 = data[1][1][i];

			if (minv2 < vlimitMin || maxv2 > vlimitMax || maxv2 - minv2 > vLimitWidth) {
				Log.i("i=%d:   maxv2=%.2f minv2=%.2f    vLimitMin=%.2f vLimitMax=%.2f", i, maxv2, minv2, vlimitMin,
						vlimitMax);
				return true;
			}
		}

		return false;

	}

	protected double[] checkTune() {

		double[] vtunes = new double[] { 0.0, 0.0 };

		if (!ConnectionHandler.sendCommand(Board.A, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A")))
			return vtunes;

		vtunes[0] = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asDouble(0);

		// If selecting board B fails, only the board A voltage is returned and board B stays 0.0.
		if (!ConnectionHandler.sendCommand(Board.B, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B")))
			return vtunes;

		vtunes[1] = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asDouble(0);

		return vtunes;
	}

	public double[] updateDUTInfoTab() {

		double[] vtunes = { 0.0, 0.0 };

		if (!ConnectionHandler.sendCommand(Board.A, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A")))
			return vtunes;

		vtunes[0] = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asDouble();

		if (!ConnectionHandler.sendCommand(Board.B, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B")))
			return vtunes;

		vtunes[1] = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asDouble();

		double time = (System.currentTimeMillis() - freqTraceStart) / 1000.0;
		freqTraceList.add(new double[] { time, (double) SpurDetector.setFrequency / 1e6, ConfigManager.beatPower,
				vtunes[1], vtunes[0] });
		// Keeps only the last 30 seconds of frequency, power and tune-voltage history. The times
		// in the arrays are relative to now, so they are zero or negative.
		while (!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < time - 30)
			freqTraceList.remove(0);

		double[][] frequency = new double[2][freqTraceList.size()];
		double[][] power = new double[2][freqTraceList.size()];
		double[][] voltages = new double[3][freqTraceList.size()];
		for (int i = 0; i < freqTraceList.size(); i++) {
			frequency[1][i] = freqTraceList.get(i)[1];
			frequency[0][i] = freqTraceList.get(i)[0] - time;

			power[1][i] = freqTraceList.get(i)[2];
			power[0][i] = freqTraceList.get(i)[0] - time;

			voltages[1][i] = freqTraceList.get(i)[3];
			voltages[2][i] = freqTraceList.get(i)[4];
			voltages[0][i] = freqTraceList.get(i)[0] - time;
		}

		while (!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < time - 30)
			freqTraceList.remove(0);

		return vtunes;
	}
}
