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
import dorrito.apph.conn.APDevice;
import dorrito.cm.log.Logger;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.component.eStat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import org.apache.commons.math.complex.Complex;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.config.manager.PhaseManager;
import dorrito.apph.meas.measurements.lock.Locking;
import java.util.Collections;
import java.util.Comparator;
import dorrito.apph.data.spur.SpurUtilities;
import java.util.HashSet;
import java.util.Set;
import org.jtransforms.fft.DoubleFFT_1D;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur;
import dorrito.apph.meas.measurements.PhNMeasurement;
import java.util.Iterator;
import org.jfree.data.Range;

/**
 * This class controls the measurement. Performs a measurement with the given
 * parameter.
 */
public abstract class Measurement {

	/**
	 * Shared generator for the Gaussian term added in the STATISTICAL_SIMULATION branch of the two
	 * thinout methods.
	 */
	public final static Random rand = new Random();

	/**
	 * Target points per decade of the downsampled shadow curve built in updateOldShadowCurve.
	 */
	private final static int SHADOW_NPERDEC = 100;
	/**
	 * Points per decade of the logarithmic output grid built in thinoutFreq.
	 */
	private final static int POINTS_PER_DECADE = 200;
	private final static int DIV_TIME_MIN = 1;
	/**
	 * Upper bound for the time divider in the second search loop of getMinimalBeatSettings.
	 */
	private final static int DIV_TIME_MAX = 256;

	/**
	 * Real Cos Table Length in FFT, 2^13
	 */
	private final static int NcosTable = (int) Math.pow(2.0, 13.0);
	/**
	 * One full cosine period sampled at NcosTable points, built lazily by initCosTable; the window
	 * functions read it at index n*NcosTable/L (modulo the table length for the harmonics) instead
	 * of calling Math.cos for each sample.
	 */
	protected static float[] cosTable;
	/**
	 * Set once cosTable has been filled, so initCosTable builds the table only on its first call.
	 */
	private static boolean initCosTable = false;

	/**
	 * Reference time for the rolling 30-second trace kept in freqTraceList; the elapsed seconds
	 * stored there are measured from this instant.
	 */
	public long freqTraceStart = System.currentTimeMillis();
	/**
	 * Rows appended by updateDUTInfoTab, each {seconds since freqTraceStart, set frequency in MHz,
	 * beat power, tune voltage B, tune voltage A}; rows older than 30 s are dropped on each
	 * update.
	 */
	public ArrayList<double[]> freqTraceList = new ArrayList<double[]>();

	/** Reference to the communication with GUI */
	public MeasurementCommunication parent;

	/**
	 * While true, checkStopMeasurement returns false whatever the stop, run or connection state
	 * is.
	 */
	public boolean checkBlocked;
	/** List of spurs in the measured range for the 'Sens' box in TracePanel */
	protected List<Spur2> spur2List;

	/**
	 * Copy of the last settings found by getMinimalBeatSettings, stored as a clone so later edits
	 * to the returned object do not change it.
	 */
	protected MeasurementSettings measSettings = new MeasurementSettings();

	/**
	 * Enables the dB correction of levelAdjustment in the deprecated conversion helpers;
	 * checkStopMeasurement(true) clears it together with both correction terms.
	 */
	protected boolean levelAdjust;
	/** dB correction terms. Index 0: A, index 1: B */
	protected double[] levelAdjustment = { 0.0, 0.0 };

	/** Is true if the measurement finished successfully */
	protected boolean measSuccessful;
	protected boolean finiteValues;

	long currentFTW = 0L;

	/** the last relative noisefloor data, the term "relative" is used to distinguish the measurement from the estimated absolute noise floor */
	private double[][] lastRelativeNoisefloorData;
	/** the previous noise floor data, blended into the new noise floor above 100 MHz */
	private double[][] oldNoisefloorData;

	/**
	 * The spur list starts empty rather than null because cutAtOffsetRange and the thinout methods
	 * iterate it before any spur detection has run.
	 */
	public Measurement(MeasurementCommunication parent) {
		this.parent = parent;
		this.spur2List = new ArrayList<>();
		this.measSuccessful = false;
	}
	
	/**
	 * Scans the first seven staging bands for the first one whose inclusive range [low, high]
	 * contains freq and returns that band's FFT size; if no band matches, the result is 1. Staging
	 * must hold at least seven entries in low, high and nFFT.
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
	 * Same band scan as getNFFT, but returns 10 to the power of the matching band index: a match
	 * at index 3 gives 1000, and no match gives 1.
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
	

	/**
	 * Returns 5 minus the truncated decade of freq, clamped to 0..5. For 2500 Hz, log10 is 3.39,
	 * truncated to 3, giving 2; 1e7 gives -2, clamped to 0; 0.5 Hz truncates -0.3 to 0 and gives
	 * 5.
	 */
	@Deprecated
	public static int getStage(double freq) {
		int out = (5 - (int) Math.log10(freq));
		if (out < 0)
			out = 0;
		if (out > 5)
			out = 5;
		return out;
	}

	/**
	 * Reinitializes the measurement mode for the newly selected tab, but only while a device is
	 * connected and Initializer has not blocked initialization; running measurements are always
	 * stopped first.
	 */
	public static void onTabChanged(Tab tab) {

		if (!ConnectionHandler.isConnected())
			return;
		if (Initializer.blockInit)
			return;

		initializeMeasurementMode(tab, true);
	}

	/**
	 * Applies the base phase-noise initialization and the internal ATE mode with pulse mode off
	 * for every tab, then the tab-specific initializer; a tab that matches none of the listed
	 * types keeps only the phase-noise setup.
	 */
	public static void initializeMeasurementMode(Tab tab, boolean stopMeas) {

		// Set before stopAllMeasurements and cleared only at the end, so periodic measurements
		// stay blocked for the whole reinitialization.
		ThreadManager.periodicMeasurementsBlocked = true;
		if (stopMeas)
			ThreadManager.stopAllMeasurements();

		Config config = ConfigManager.getConfig();

		Initializer.initPhaseNoise(config);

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

	/**
	 * Returns the live list, not a copy; the thinout methods replace it when a new spur list is
	 * requested and cutAtOffsetRange removes entries from it.
	 */
	public List<Spur2> getSpurList() {
		return spur2List;
	}

	/**
	 * Returns gain factors {A, B}. Both are 1.0 when board A uses the internal reference;
	 * otherwise each is the channel's external sensitivity from the advanced config, raised to at
	 * least 0.05, so a setting of 0.01 yields 0.05.
	 */
	public double[] initializeDevice(Board board) throws IOException {

		double[] gainAdjust = new double[] { 1.0, 1.0 };

		Config config = ConfigManager.getConfig();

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

	/**
	 * Reads raw ADC codes without voltage scaling. The byte stream interleaves ports sample by
	 * sample, two little-endian bytes per value, so with two ports sample 1 of port 1 sits at
	 * bytes 6 and 7. Short or missing data stops the measurement and returns null.
	 */
	@Deprecated
	protected double[][][] readADCSamples(int samples, int divTime, int numPorts) {

		if (divTime < 1)
			divTime = 1;
		// Requests are capped at 2^21 samples, so a request for 2^22 reads 2^21.
		if (samples > Helper.p2(21)) {
			Log.w("Too many samples requested. Going down to 2^21 samples.");
			samples = (int) Helper.p2(21);
		}

		byte[] set = ConnectionHandler.sampleBytes(samples, divTime, numPorts);
		if (checkStopMeasurement(false))
			set = null;

		if (set == null || set.length < 2 * samples * numPorts) {
			parent.stopMeasurement();
			return null;
		}

		// Seconds per sample at this divider, used to build the time axis.
		double div = 1.0 / (ConnectionHandler.getCurrentDevice().getBaseSamplingRate() / divTime);

		double set2[][][] = new double[numPorts][2][samples];

		for (int i = 0; i < samples; i++) {
			for (int port = 0; port < numPorts; port++) {

				int byte1 = set[i * numPorts * 2 + 2 * port + 0] & 0xFF;
				int byte2 = set[i * numPorts * 2 + 2 * port + 1] & 0xFF;

				set2[port][0][i] = i * div;
				// Unsigned 16-bit code: high byte times 256 plus low byte, 0..65535.
				set2[port][1][i] = (byte2 << 8) + byte1;
			}
		}

		return set2;
	}

	/**
	 * Reports whether work should end: the parent stopped the measurement, no measurement is
	 * running, or the connection is gone. With print set it also clears the level correction and
	 * posts the stop message, so callers that poll silently pass false.
	 */
	public boolean checkStopMeasurement(boolean print) {

		if (checkBlocked)
			return false;

		if (parent.isMeasurementStopped() || !ConnectionHandler.isMeasurementRunning()
				|| !ConnectionManager.get().isConnected()) {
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

	/**
	 * Writes the raw sample bytes to the given file unchanged; when no data arrives a single zero
	 * byte is written instead, and any write error is only logged.
	 */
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

	/**
	 * Searches for the smallest sample count and divider at which countA can measure the beat
	 * frequency, then stores the result as exponent, divider and channel count. On a stop request
	 * it reports a beat-detection error and returns null without touching measSettings.
	 */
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

		// Twice the configured sensitivity of board A is used as the expected signal rate in the
		// first estimate below.
		double sens = config.getAdvMeasConfig().getSens(Board.A) * 2.0;
		Log.i(" sensitivity=" + sens);

		// Grows the divider until sens*samples*divTime/baseRate reaches 2. Because the inner test
		// divTime < 8384 always holds inside this loop, only divTime doubles here (2, 4, ... up to
		// 8192); samples stays at 2^8.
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

		// A negative count means no stable beat was found with these settings.
		double beatfreq = countA(samples, divTime, false);
		Log.i("1. Guess Determined Minimal: sensitivity=" + sens + " beatfreq=" + beatfreq + " N=" + samples + " div="
				+ divTime);
		// While counting fails, doubles the sample count up to 2^16 first, then the divider up to
		// 256, counting again after each step. If the first loop already left the divider above
		// 256, only the sample count can grow.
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

		// The default 8/2/2 set above is always replaced here by the searched exponent and
		// divider.
		settings.setExp(exp, divTime, 2);

		if (checkStopMeasurement(false)) {
			ConfigManager.printMessage(eStat.ERR_DETECT_BEATFREQ, canal);
			settings = null;
		}

		// Stores a copy so the caller may modify the returned object freely.
		if (settings != null) {
			measSettings = settings.clone();
		}
		return settings;
	}

	/**
	 * Counts falling edges in a single-port capture and converts the mean edge spacing to a
	 * frequency; returns -1 on a stop, missing data, a peak-to-peak below 0.01 V, or when no
	 * second edge is found.
	 */
	private double countA(int samples, int divTime, boolean burst) {

		double[][][] set = readTimeSamples(samples, divTime, 1);
		if (checkStopMeasurement(false) || set == null)
			return -1;
		double[][] set2 = set[0];
		// Index 0 is used as the maximum and index 1 as the minimum, so the midpoint and the span
		// follow from them.
		double[] extrema = Helper.getExtremes(set2[1], 2);
		double center = (extrema[0] + extrema[1]) / 2.0;
		if (extrema[0] - extrema[1] < 0.01)
			return -1;
		double dLow, dHigh;
		// Hysteresis of 35% of the peak-to-peak on each side of the midpoint, so noise near the
		// midpoint is not counted as an edge.
		dLow = (extrema[0] - extrema[1]) * 0.35;
		dHigh = (extrema[0] - extrema[1]) * 0.35;
		// The first edge found is the reference; the loop below measures the distance of later
		// edges from it.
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

			// After more than three edges, an interval that differs from the previous one by a
			// ratio outside 0.7..1.4 ends the count, so a glitch or a missed edge does not skew
			// the mean.
			if (n > 3 && (((index - current) / (double) (current - previous) < 0.7)
					|| ((index - current) / (double) (current - previous) > 1.4)))
				break;

			previous = current;
			current = index;
			last = index;
			n++;

		}
		// With edges at samples 10 and 410 and n = 4, the period is 100 samples; at divider 2 the
		// result is baseRate/200.
		if (n >= 1) {
			double ts = (last - first) / (double) n;
			return 1.0 / (ts * (((double) divTime / ConnectionHandler.getCurrentDevice().getBaseSamplingRate())));
		}

		return -1;
	}

	/**
	 * Reads interleaved 16-bit samples like readADCSamples but scales each code to volts using the
	 * device's mixer voltage range and ADC width. Short data asks the parent to repeat the
	 * measurement instead of stopping it and returns null.
	 */
	protected double[][][] readTimeSamples(int samples, int divTime, int numPorts) {

		if (divTime < 1)
			divTime = 1;
		if (samples > Helper.p2(21)) {
			Logger.warning("Too many samples requested. Going down to 2^21 samples.");
			samples = (int) Helper.p2(21);
		}

		byte[] set = ConnectionHandler.sampleBytes(samples, divTime, numPorts);

		if (checkStopMeasurement(false))
			set = null;

		if (set == null || set.length < 2 * samples * numPorts) {
			Logger.warning("Not enough data received; expected div=%d samples=%d; received inData.length=%d", divTime,
					samples, (set == null) ? -1 : set.length);
			parent.signalMeasurementShouldRepeat();
			return null;
		}

		final APDevice apInfo = ConnectionHandler.getCurrentDevice();
		// Seconds between samples at this divider.
		final double div = divTime / ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
		final double vMin = apInfo.getMinMixerVolt();
		// Number of ADC codes, 2^bits; for a 16-bit ADC this is 65536.
		final double overflow = (1 << apInfo.getADCBits());
		// Volts per code. With a mixer range of -1..1 V and 16 bits, mult is 2/65536, so code
		// 32768 maps to 0.0 V and code 0 to -1.0 V.
		final double mult = (apInfo.getMaxMixerVolt() - vMin) / overflow;

		double[][][] set2 = new double[numPorts][2][samples];

		for (int i = 0; i < samples; i++) {
			for (int port = 0; port < numPorts; port++) {

				int byte1 = set[i * numPorts * 2 + 2 * port + 0] & 0xFF;
				int byte2 = set[i * numPorts * 2 + 2 * port + 1] & 0xFF;

				set2[port][0][i] = i * div;
				set2[port][1][i] = ((byte2 << 8) + byte1) * mult + vMin;
			}
		}

		return set2;
	}

	/**
	 * Returns the index of the next falling crossing at or after index: first skips samples below
	 * center+dLow until the signal is high, then skips samples above center-dHigh until it is low.
	 * Returns set.length when no such crossing exists.
	 */
	private int nextFE(double[] set, int index, double center, double dLow, double dHigh) {
		while (index < set.length && set[index] - center - dLow < 0)
			index++;
		while (index < set.length && set[index] - center + dHigh > 0)
			index++;
		return index;
	}

	/**
	 * Returns {min, max, max-min, flag}; the flag is 1 when the minimum or the maximum lies within
	 * the first or last 5% of the samples plus a 10-sample margin. For 1000 samples, positions
	 * below 60 or above 940 set the flag. A null input gives all zeros.
	 */
	@Deprecated
	protected double[] getExtrema(double[] set) {

		int diff = 10;
		double[] out = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE, 0, 0 };

		if (set == null)
			return new double[] { 0, 0, 0, 0 };

		// For arrays of 22 or fewer samples the 10-sample margin is dropped so the edge zones stay
		// inside the array.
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

		if ((idMin < 0.05 * set.length + diff) || (idMin > 0.95 * set.length - diff)
				|| (idMax < 0.05 * set.length + diff) || (idMax > 0.95 * set.length - diff)) {
			out[3] = 1;
		}

		out[2] = out[1] - out[0];

		return out;
	}

	/**
	 * Reads 1024 samples at divider 512 on both ports, shows the traces and tests both channels
	 * against the current gain's voltage window. Returns false, meaning not saturated, on a repeat
	 * request or a failed read; a failed read also stops the measurement.
	 */
	private boolean checkSaturation(Board board) {

		final double gain = ConnectionHandler.getCurrentGain();

		double[][][] data = readTimeSamples(1024, 512, 2);
		// A repeat request is set by readTimeSamples when data was short, in which case data is
		// null and the measurement should not be stopped.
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

		// Both ports are read above, so channel B is tested even when only board A is in use.
		return isSaturated(data[0][1], gain) || isSaturated(data[1][1], gain);
	}

	/**
	 * Tests both channels of an 8192-sample capture at divider 1024 against 95% of the mixer
	 * voltage limits and returns true at the first sample that pushes a channel's running extremes
	 * beyond them. With a -1..1 V range the limits are -0.95 and 0.95 V.
	 */
	private boolean checkSaturation2(Board board) {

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

		// Start values outside any mixer range, so the first sample sets both extremes.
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

	/**
	 * Selects analog board A, queries its tune voltage, then does the same for B; returns {A, B}.
	 * A failed board selection returns early with the remaining entries at 0.0, since each query
	 * goes to Board.NONE and relies on the preceding selection.
	 */
	protected double[] checkTune() {

		double[] vtunes = new double[] { 0.0, 0.0 };

		// The selection must succeed before the query, because the query itself carries no board.
		if (!ConnectionHandler.sendCommand(Board.A, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A")))
			return vtunes;

		vtunes[0] = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asDouble(0);

		if (!ConnectionHandler.sendCommand(Board.B, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B")))
			return vtunes;

		vtunes[1] = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asDouble(0);

		return vtunes;
	}

	/**
	 * Reads both tune voltages like checkTune, appends a row to freqTraceList and prunes the
	 * rolling window; returns the tune voltages {A, B}.
	 */
	public double[] updateDUTInfoTab() {

		double[] vtunes = { 0.0, 0.0 };

		if (!ConnectionHandler.sendCommand(Board.A, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A")))
			return vtunes;

		vtunes[0] = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asDouble();

		if (!ConnectionHandler.sendCommand(Board.B, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B")))
			return vtunes;

		vtunes[1] = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asDouble();

		// Elapsed seconds since freqTraceStart; the row below stores this together with the set
		// frequency in MHz, the beat power and the tune voltages B and A.
		double time = (System.currentTimeMillis() - freqTraceStart) / 1000.0;
		freqTraceList.add(new double[] { time, SpurDetector.setFrequency / 1e6, ConfigManager.beatPower,
				vtunes[1], vtunes[0] });
		// Drops rows more than 30 s old: at time 100 s every row stamped before 70 s is removed.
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

		// The list is not changed between the two prunes, so this pass removes nothing further.
		while (!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < time - 30)
			freqTraceList.remove(0);

		return vtunes;
	}

	/**
	 * Correlating measurement for devices with the nine-stage FPGA. It programs the staging, then
	 * for each average reads corrsCount spectra from the device, keeps a running mean of the
	 * complex spectra, converts it to a plot trace and averages the traces over the averages.
	 * Intermediate traces and progress messages are pushed to ConfigManager; it returns null when
	 * the measurement is stopped or a read fails.
	 */
	protected double[][] readFFTSamples100M(final ConnectionManager.Board board, boolean isAutomeasure,
			final PlotInfo pi, final int correlations, final int averages)
			throws IOException {
		// Including board B selects the cross-correlation channel; otherwise only channel A is
		// measured.
		final boolean xcor    = board.contains(ConnectionManager.Board.B);
		ConnectionHandler.measurementMillis = 0;

		ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
		final Config config = ConfigManager.getConfig();
		// Offset range of the plot; with a detected pulse, except in additive phase noise mode,
		// the upper limit is capped at the pulse rate.
		double winsorising_min = config.getOffsetMin();
		double winsorising_max = config.getOffsetMax();
		if (config.isPulseDetected() && ConfigManager.getSelectedMeasurementType() != APDevice.MeasurementType.APN_MEASUREMENT) {
			winsorising_max = Math.min(winsorising_max, config.getSigDetConfig().plsRt);
		}

		pi.axes.xUnit =  ISample.eUnit.Hz;
		final long startMillis = System.currentTimeMillis();
		// The lower offset limit is passed as the resolution bandwidth, which decides how many
		// stages are used.
		final Staging staging = getStaging100M(winsorising_min, correlations, averages, true); 

		// Programs the stage count, then correlation counts and FFT sizes only for stages that
		// exist, up to nine.
		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_STAG.addParameter(String.format("%d", staging.stages)));
		if (staging.stages >=1) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR0.addParameter(String.format("%d", staging.nCorr[0])));
		if (staging.stages >=2) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR1.addParameter(String.format("%d", staging.nCorr[1])));
		if (staging.stages >=3) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR2.addParameter(String.format("%d", staging.nCorr[2])));
		if (staging.stages >=4) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR3.addParameter(String.format("%d", staging.nCorr[3])));
		if (staging.stages >=5) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR4.addParameter(String.format("%d", staging.nCorr[4])));
		if (staging.stages >=6) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR5.addParameter(String.format("%d", staging.nCorr[5])));
		if (staging.stages >=7) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR6.addParameter(String.format("%d", staging.nCorr[6])));
		if (staging.stages >=8) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR7.addParameter(String.format("%d", staging.nCorr[7])));
		if (staging.stages >=9) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR8.addParameter(String.format("%d", staging.nCorr[8])));
		if (staging.stages >=1) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE0.addParameter(String.format("%d", staging.nFFT[0])));
		if (staging.stages >=2) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE1.addParameter(String.format("%d", staging.nFFT[1])));
		if (staging.stages >=3) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE2.addParameter(String.format("%d", staging.nFFT[2])));
		if (staging.stages >=4) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE3.addParameter(String.format("%d", staging.nFFT[3])));
		if (staging.stages >=5) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE4.addParameter(String.format("%d", staging.nFFT[4])));
		if (staging.stages >=6) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE5.addParameter(String.format("%d", staging.nFFT[5])));
		if (staging.stages >=7) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE6.addParameter(String.format("%d", staging.nFFT[6])));
		if (staging.stages >=8) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE7.addParameter(String.format("%d", staging.nFFT[7])));
		if (staging.stages >=9) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE8.addParameter(String.format("%d", staging.nFFT[8])));
		// XCOR when board B is included, otherwise channel A only.
		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CHAN.addParameter(xcor ? "XCOR" : "A"));

		final List<Complex[]	> 	stage_samp_cmplx 	= new ArrayList<>();
		for (int i = 0; i <= staging.stages; i++) stage_samp_cmplx.add(null);
		// Reads per average. The division is integer, so 10 correlations with fact 3 give 3 reads.
		int corrsCount = (int) Math.ceil (correlations / staging.fact);
		List<Complex[]> aver_samp_cmplx 	= null;
		final int		corrIdx[] 	= new int[7];
		double[][][] curves        	= null;
		double[][]	 plt_X_avg  	= null;

		double[][]  plt_X_shadow   	= null;
		final double[] calc_sensi  	= new double[7]; 

		// Estimated total time in ms, used for progress messages and the read timeout.
		final double currentMeasurementTimeMS = calculateMeasurementTime(staging, correlations, averages);
 		checkTune();
		config.frequency = SpurDetector.setFrequency;
		// Stage 0 is reprogrammed in software to the overwritten FFT size after the device was set
		// up; getPlotData100M scales it back, so an overwrite of 1024 makes its frequency axis use
		// 1024*4096/1024 = 4096 points.
		final int orig_fftSize0 = staging.nFFT[0];
		staging.nFFT[0] = ConfigManager.overwriteFFTSize[0];

		long lastUIupdate = System.currentTimeMillis();
		int averCount = averages;
		boolean offsetsUnchanged = true;
		// Outer loop: averages of whole plots; inner loop: correlation reads averaged in the
		// complex domain.
		for (int a = 1; a <= averCount; a++) {
			if (pi != null) pi.aver = a;
			for (int c = 0; c < corrsCount; c++) {

				// Correlations done and total, both counted in units of staging.fact, used for the
				// time-left estimate below.
				final int corrCountDone = ((a-1) * corrsCount + c + 1) * staging.fact;
				final int corrCountAll  = averCount * corrsCount * staging.fact;
				// A progress message with zero done is shown before the first read.
				if (c == 0 && a == 1) ConfigManager.printMessage(board == ConnectionManager.Board.BOTH ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT, ConnectionManager.Board.NONE, c*staging.fact, correlations, a-1, averages, (System.currentTimeMillis() - startMillis) / 1000., (currentMeasurementTimeMS)/1000.0);
 				ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
				// a changed offset range aborts the current average unless a pulse is detected
				offsetsUnchanged = !(!config.isPulseDetected() && 
						(winsorising_min != config.getOffsetMin() || winsorising_max != config.getOffsetMax()));
				// If the user changed the offset range while no pulse is detected, the current
				// average is abandoned and not included in plt_X_avg.
				if (!offsetsUnchanged) {
					break;
				}
				corrsCount = (int) Math.ceil (correlations / staging.fact);
				averCount = averages;
				if (pi != null) pi.corr = (c + 1) * staging.fact;

    			long startMillisFFT = System.currentTimeMillis();
				// Timeout per read: the larger of 10 s and 1.2 times the estimated time per read.
				// An estimate of 60000 ms over 3 reads and 2 averages gives 12000 ms.
				final List<Complex[]> fft_samp = ConnectionHandler.readMemAll20G(staging.stages, Math.max(10000., 1.2 * currentMeasurementTimeMS / (corrsCount * averCount)), this);

				if (c < 3) {
					double measrement_millis = System.currentTimeMillis() - startMillisFFT;
		    		Log.i("readFFTSamples20G100M: Pure measurement time per corr: %.3fs", measrement_millis/1000.);
				}
				// A missing or short result stops the measurement, and the check on the next line
				// then returns null.
				if (fft_samp == null || fft_samp.size() < staging.stages) parent.stopMeasurement();
				if (checkStopMeasurement(false)) return null;


				// The first read's list becomes the running mean itself and is updated in place
				// afterwards.
				if (aver_samp_cmplx == null) aver_samp_cmplx = fft_samp;
				else {
					// running mean over the correlations of the current average
					Complex inc = new Complex(1./(c+1), 0);
					// Running mean over the reads of this average: mean = (x + mean*c)/(c+1). At c
					// = 0 of a later average this replaces the mean with the new read, so each
					// average starts fresh.
					Complex old = new Complex(c, 0); 
					for (int i = 0; i < fft_samp.size(); i++) {
						Complex[] amps			= fft_samp.get(i); 
						Complex[] aver_amps 	= aver_samp_cmplx.get(i); 
						for (int j=0; j<amps.length; j++) {
							aver_amps[j] = amps[j].add(aver_amps[j].multiply(old)).multiply(inc);
						}
					}
				}
    			// Trace conversion runs after every read of the first average, and for later
    			// averages only after their last read.
    			if (a == 1 || c == corrsCount -1) {
					curves = getPlotData100M(xcor, isAutomeasure, aver_samp_cmplx, staging, winsorising_min, winsorising_max, pi, correlations, averages);
    			}


				// During the first average the correlation counts per stage are tracked and the
				// old noise-floor curve is rebuilt, so the plot below is converted again with it.
				if (a == 1) {
					for (int i = 0; i < 7; i++)
						corrIdx[i] = (c+1) * staging.nCorr[i];
					if (checkStopMeasurement(false)) return null;
					// The shadow copy is taken only from the first read of a cross-correlation;
					// otherwise plt_X_shadow stays null and oldNoisefloorData becomes null below.
					if (board == ConnectionManager.Board.BOTH && c == 0)
						plt_X_shadow = shadowReverseCorrelation(curves[0], corrIdx, calc_sensi);
					// oldNoisefloorData is read by getPlotData100M when it builds the relative
					// noise floor, so it must be set before the conversion on the next line.
					oldNoisefloorData = updateOldShadowCurve(plt_X_shadow, corrIdx, calc_sensi);
					curves = getPlotData100M(xcor, isAutomeasure, aver_samp_cmplx, staging, winsorising_min, winsorising_max, pi, correlations, averages);
    				pi.totalMeasurementTime = TimeManager.getMeasurementTimeS();
    				ConfigManager.setTrace(curves[0], getLastFFTSamplesShadow(),
    						ConfigManager.showResidualNoisefloor, pi, spur2List);
				}
				
				final double measurementTimeS = (System.currentTimeMillis() - startMillis) / 1000.;
				// Time-left estimate: elapsed time divided by reads done plus one, times all
				// reads.
				ConfigManager.printMessage(board == ConnectionManager.Board.BOTH ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT, ConnectionManager.Board.NONE, (c+1)*staging.fact, correlations, a-1, averages, measurementTimeS, measurementTimeS / (corrCountDone + 1) * corrCountAll);
    			// For phase noise, saturation and the DUT info tab are refreshed at most every 2 s
    			// and after the last read; for additive phase noise a short time trace is read and
    			// shown after every read.
    			if (ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.PN_MEASUREMENT) {
    				if (System.currentTimeMillis() - lastUIupdate > 2000 || c == corrsCount -1) {
    					lastUIupdate = System.currentTimeMillis();
    					checkSaturation(board);
    					updateDUTInfoTab();
    					ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
    				}
				} else if (ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.APN_MEASUREMENT) 
				{
		    		ConnectionHandler.getCurrentGain();
					double[][][] timeTrace = null; 
					// 1024 samples at divider 512 on both ports, only for display.
					timeTrace = readTimeSamples(1024, 512, 2); 
					if (timeTrace != null) {
						ConfigManager.setTimeTrace(timeTrace[0], new APAxes(Lang.get(Lang.Str.MAIN_TIME_XLABEL), Lang.get(Lang.Str.MAIN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN,
				    			null, null), -1.0, 1.0, 1, false);
						if (board.contains(ConnectionManager.Board.B)) 
							ConfigManager.setTimeTrace(timeTrace[1], new APAxes(Lang.get(Lang.Str.MAIN_TIME_XLABEL), Lang.get(Lang.Str.MAIN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN,
					    			null, null), -1.0, 1.0, 2, false);
					}

				}
			}
			
			// After the inner loop the plot info shows the completed average with the full
			// correlation count.
			pi.aver = a; 
			pi.corr = correlations; 
			// Weighted average of plot traces with weight (a-1)/a, e.g. 2/3 for the third average;
			// an abandoned average leaves the previous result unchanged.
			if (offsetsUnchanged) plt_X_avg 	= Helper.averageInPlot(plt_X_avg, curves[0], (a-1.) / a);

			// A clone of the plot info is passed so later changes to pi do not alter the stored
			// trace.
			ConfigManager.setTrace(plt_X_avg, getLastFFTSamplesShadow(),
					true, pi.createClone(), spur2List);
		}

		final double measurementTime = (System.currentTimeMillis() - startMillis) / 1000.;
		// Final message reporting all correlations and averages as done, with elapsed time as both
		// used and total time.
		ConfigManager.printMessage(board == ConnectionManager.Board.BOTH ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT, ConnectionManager.Board.NONE, corrsCount*staging.fact, corrsCount*staging.fact, averCount, averCount, measurementTime, measurementTime);
		return plt_X_avg;
	}		

	/**
	 * Estimates the time in ms as the maximum over stages of 2*nFFT sample periods times
	 * correlations (divided by 3 above five correlations) times averages.
	 */
	private double calculateMeasurementTime(Staging staging, final int correlations,
			final int averages) {
		double measurementTimeMS = 0;
		final APDevice currentDevice = ConnectionHandler.getCurrentDevice(); 
    	for (int i=0; i<staging.stages; i++) {
    		final double samplingPeriod = 1. / currentDevice.getStageSamplingRate(i);
    		// For nFFT 512 at 12500 Hz: 2*512/12500 = 0.08192 s; with 10 correlations divided by 3
    		// and 2 averages this is about 0.546 s, i.e. 546 ms.
    		final double measurementTime = 2*staging.nFFT[i] * samplingPeriod * correlations /
    										(correlations > 5 ? 3. : 1.) * averages;
    		if (measurementTimeMS < measurementTime*1000) measurementTimeMS = measurementTime*1000.;
    	}		
    	return  measurementTimeMS;
	}
	
	/**
	 * This call triggers a new measurement and calculates the phase noise spectrum.
	 * 
	 * The general principle is that a final FFT size is determined and the optimum FPGA configuration
	 * (how many stages with which correlation/down sampling factor) is computed. 
	 * The computation time is estimated at this point.
	 *
	 * @param board
	 * @param plotFlag
	 * @param plotInfo
	 * @param nAver
	 * @param nAverageGUI
	 *
	 * @return dataPlot
	 * @throws IOException
	 */
	protected double[][] readFFTSamples(Board board, boolean plotFlag,
			final PlotInfo plotInfo, int nAver, final int nAverageGUI)
			throws IOException {
		// Devices below this firmware version cannot run the correlator, so the measurement is
		// stopped and null returned.
		if (!APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler
				.getCurrentDevice().getFirmwareVersion(), "0.4.14beta6")) {
			// firmware too old for the correlator
			parent.stopMeasurement();
			return null;
		}
		// new measurement method starting with FPGA2A
		if (ConnectionHandler.getCurrentDevice().hasFPGA2AorHigher()) { 
			// nAver is passed on as the correlation count and nAverageGUI as the number of
			// averages.
			return readFFTSamples100M(board, plotFlag, plotInfo, nAver, nAverageGUI);
		}
		
		boolean xCorr = board.contains(Board.B);

		ConnectionHandler.measurementMillis = 0;

		ConfigManager.refreshConfig(GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();
		// Offset range of the plot; with a detected pulse the upper limit is capped at the pulse
		// rate.
		double minOffset = config.getOffsetMin();
		double maxOffset = config.getOffsetMax();
		if (config.isPulseDetected()) {
			maxOffset = Math.min(maxOffset, config.getSigDetConfig().plsRt);
		}
		plotInfo.axes.xUnit = eUnit.Hz;

		// time measurement
		long timeStart = System.currentTimeMillis();
		
		// Compute the optimum setup:
		Staging staging = getStaging(minOffset, nAver, nAverageGUI);
		// These arrays are the staging's own arrays, so inserting a stage below also changes
		// staging.low and staging.high.
		double[] stagesMinOffsets = staging.low;
		double[] stagesMaxOffsets = staging.high;
		int stagesCnt = staging.stages;
		final int fpgaStages = stagesCnt;
		int[] corrn = new int[9];
		// Correlation counts are copied so multiplying them by the factor leaves staging.nCorr
		// unchanged.
		System.arraycopy(staging.nCorr, 0, corrn, 0, Math.min(corrn.length, staging.nCorr.length));

        // With a minimum offset of at least 10 Hz and more than one correlation, the correlations
        // are spread over the stages by a factor: nAver by default, or minOffset/10 when
        // nAver*10/minOffset exceeds 1.
        if (minOffset >= 10 && nAver > 1) {
        	// determine factor
        	staging.fact = nAver;
        
        	final int fPlot = staging.fact;
    		// minOffset 100 with nAver 50 gives 50*10/100 = 5, so the factor becomes 10; nAver 5
    		// gives 0.5 and the factor stays 5.
    		if (fPlot*10/minOffset > 1)
    		{
    			staging.fact = (int) (minOffset / 10);
    		}
    		// and apply factor
        	for (int i = 0; i < corrn.length; i++) {
        		// Every stage's correlation count is multiplied by the factor, including unused
        		// trailing entries.
        		corrn[i] *= staging.fact;
        	}   
    		
        	// amend last stage: subdivide again for factor>=10:
        	if (staging.fact >= 10 && stagesCnt < 7) {
        		// insert new stage at the end
                stagesCnt++;
                // The added stage gets a tenth of the previous stage's correlations and its FFT
                // size. The previous stage's lower edge is raised fivefold and becomes the new
                // stage's upper edge, and the new stage starts at minOffset: a previous lower edge
                // of 1000 Hz becomes 5000 Hz.
                corrn[stagesCnt - 1] = corrn[stagesCnt - 2] / 10;
                staging.nFFT[stagesCnt - 1] = staging.nFFT[stagesCnt - 2];
                stagesMinOffsets[stagesCnt - 1] = minOffset;
                double newOffset = stagesMinOffsets[stagesCnt - 2] * 5;
                stagesMinOffsets[stagesCnt - 2] = newOffset;
                stagesMaxOffsets[stagesCnt - 1] = newOffset;        
        	}        	
		}
        
        //--------------------- stage range labels ---
    	final String[] stageRanges = new String[stagesCnt];
		// Range labels are padded to 13 characters so the logged stage table lines up.
		for (int i = 0; i < stagesCnt; i++) {
			stageRanges[i] = String.format("%s-%s", Helper.f2S(stagesMinOffsets[i]), Helper.f2S(stagesMaxOffsets[i]));
			while (stageRanges[i].length() < 13) {
				stageRanges[i] = stageRanges[i] + " ";
			}
		}
		//------------Set FPGA Stages and Correlation -----------------
		ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_STAG
								.addParameter(String.format("%d", stagesCnt)));
		// Only the first eight correlation counts are sent, and among the FFT sizes only those of
		// stages 7 and 8.
		if (stagesCnt >= 1) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR0
								.addParameter(String.format("%d", corrn[0])));
		if (stagesCnt >= 2) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR1
								.addParameter(String.format("%d", corrn[1])));
		if (stagesCnt >= 3) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR2
								.addParameter(String.format("%d", corrn[2])));
		if (stagesCnt >= 4) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR3
								.addParameter(String.format("%d", corrn[3])));
		if (stagesCnt >= 5) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR4
								.addParameter(String.format("%d", corrn[4])));					
		if (stagesCnt >= 6) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR5
								.addParameter(String.format("%d", corrn[5])));
		if (stagesCnt >= 7) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR6
								.addParameter(String.format("%d", corrn[6])));
		if (stagesCnt >= 8) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR7
								.addParameter(String.format("%d", corrn[7])));
		//------------------ FFT sizes of the last stages
		if (stagesCnt >= 7) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_FFTSIZE6
								.addParameter(String.format("%d", staging.nFFT[6])));
		if (stagesCnt >= 8) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_FFTSIZE7
								.addParameter(String.format("%d", staging.nFFT[7])));
		
		// XCOR when board B is included, otherwise channel A only.
		ConnectionHandler.sendCommand(
				Board.NONE,
				SCPI.CMD_FPGA_CHAN
				.addParameter(xCorr ? "XCOR" : "A"));

		// allocate answer buffer:
		List<Complex[]> fSpec = new ArrayList<>();
		// Sized by the original stage count, before any stage was inserted.
		for (int i = 0; i <= fpgaStages; i++) {
			fSpec.add(null);
		}

		APDevice device = ConnectionHandler.getCurrentDevice();

		// Reads per average, by integer division: 10 correlations with fact 3 give 3 reads.
		int nInLoop = nAver / staging.fact;
		List<Complex[]> fSpecAver = null;
		int[] ncor = new int[7];
		double[][][] cumuSumData = null;
		double[][] shadowData = null;
		double[][] dataAverage = null;
		double[] spectrumShadowOffset = new double[7];

		// <editor-fold defaultstate="collapsed" desc="Calculate estimated Measurement time">
		
		StringBuffer sb1 = new StringBuffer();
		sb1.append("readFFTSamples20G: ALL General measurement settings:");
		for (int i = 0; i < stagesCnt; i++) {
			sb1.append(String.format(
					"\n   stage%d %s (%d)  FFT_%d", 
					i, stageRanges[i], corrn[i], staging.nFFT[i] ));
		} 
		Log.i(sb1.toString());
		Log.d(sb1.toString());

		// sample period of the last fpga stage [ms]
		double dsLow = 1000 * Math.pow(10, Math.min(7, fpgaStages-1)) / device.getBaseSamplingRate();

		// time for complete FFT
		double timeLow = staging.nFFT[Math.min(7, fpgaStages-1)] * dsLow * staging.fact;

		// newer firmware (0.4.43b1)
		if (APVersionControl.isFirmwareNewerOrEqual(
				ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.43b1")) {
			// The sample period of the last stage in ms times its FFT size and the factor gives
			// the time of one read. With a base rate of 1.25e8 Hz and 5 stages, 1000*1e5/1.25e8 =
			// 0.8 ms per sample, and this branch doubles the read time.
			dsLow = 1000 * Math.pow(10, Math.min(7, fpgaStages)) / device.getBaseSamplingRate();
			timeLow = staging.nFFT[fpgaStages-1] * dsLow * staging.fact * 2;
		}
		
		Log.i("ds=%.3f ms @FFT%d (%d stages) -> exp: %.3f ms x %d x %d   (fact=%d)",
				dsLow, staging.nFFT[fpgaStages-1], fpgaStages, timeLow, nInLoop, nAverageGUI, staging.fact);

		// Total estimate: time per read times reads per average times averages.
		double timeAll = timeLow * (nInLoop * nAverageGUI);
		Log.i("  -> %.3fs", timeAll / 1000);
		// </editor-fold>
		
		// check the tune voltage
		checkTune();
		config.frequency = SpurDetector.setFrequency;

		// <editor-fold defaultstate="collapsed" desc="Measurement">		
		long nextRefresh = System.currentTimeMillis(); // refresh DUTInfoTab
		// Both loop limits are reloaded inside the inner loop from the same inputs, so they stay
		// constant during the measurement.
		int nOfAver = nAverageGUI;
		boolean firstLoop = true;
		for (int iAver = 1; iAver <= nOfAver; iAver++) {
			plotInfo.aver = iAver;

			// ------------------------------------------------------------
			for (int i = 0; i < nInLoop; i++) {
				int giter = ((iAver - 1) * nInLoop + i) * staging.fact;
				int iter = nAverageGUI * nInLoop * staging.fact;
				if (i == 0 && iAver == 1) {
					ConfigManager
							.printMessage(
									board == Board.BOTH ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT,
									Board.NONE, i * staging.fact, nInLoop * staging.fact, iAver - 1,
									nAverageGUI, (System.currentTimeMillis() - timeStart) / 1000.,
									timeAll / 1000);
				}
				
				// <editor-fold defaultstate="collapsed" desc="Refresh config and check settings. Prepare for next iteration:">
				ConfigManager.refreshConfig(GuiUpdate.ALL);
				// A changed offset range without a detected pulse ends this average; firstLoop
				// false then keeps it out of the averaged result.
				if (!config.isPulseDetected()
						&& (minOffset != config.getOffsetMin() || maxOffset != config.getOffsetMax())) {
					firstLoop = false;
					break;
				}				
				firstLoop = true;

				nInLoop = nAver / staging.fact;
				nOfAver = nAverageGUI;
				
				plotInfo.corr = (i + 1) * staging.fact;
				
				// </editor-fold>
								
				//------ Main work: measure FFT data and convert time to frequency series in FPGA --------------
				long measTime = System.currentTimeMillis();
				// Timeout per read: at least 10 s, otherwise 1.2 times the estimated time per
				// read.
				fSpec = ConnectionHandler.readMemAll20G(stagesCnt, Math.max(10000, 1.2 * timeAll / (nInLoop * nAverageGUI)), this);
				if (i == 0) {
					Log.i("readFFTSamples20G: Pure measurement time per corr: %.3fs", (System.currentTimeMillis() - measTime) / 1000.);
				}

				// A missing or short result stops the measurement; the check below then returns
				// null.
				if (fSpec == null || fSpec.size() < fpgaStages) {
					parent.stopMeasurement();
				}

				// User has stopped the measurement!
				if (checkStopMeasurement(false)) {
					// return null if smth goes wrong or measurement is faulty
					return null;
				}

				// <editor-fold defaultstate="collapsed" desc="Calculate averaging, Shadow-Curve and correction values">
				if (fSpecAver == null) {
					// The first read's list becomes the running mean itself and is updated in
					// place afterwards.
					fSpecAver = fSpec;
				} else {
					// running average over the correlations
					Complex C5 = new Complex(i, 0);
					// Running mean over the reads: mean = (x + mean*i)/(i+1). At i = 0 of a later
					// average the mean is replaced by the new read, so each average starts fresh.
					Complex C6 = new Complex(1.0 / (i + 1), 0);
					
					for (int k = 0; k < fSpec.size(); k++) {
						Complex[] spk = fSpec.get(k);
						Complex[] sak = fSpecAver.get(k);
						for (int l = 0; l < spk.length; l++) {
							sak[l] = spk[l].add(sak[l].multiply(C5))
									.multiply(C6);
						}
					}
				}

				// Trace conversion runs after every read of the first average, and for later
				// averages only after their last read.
				if (iAver == 1 || i == nInLoop - 1) {
					cumuSumData = getPlotData(xCorr, plotFlag, fSpecAver, staging,
							minOffset, maxOffset, plotInfo, nAver,
							nAverageGUI);
				}

				// ------------Set Correction-Values
				if (iAver == 1) {
					// During the first average the accumulated correlation counts per stage feed
					// the old noise-floor curve, and the plot is converted again so getPlotData
					// can use it.
					for (int k = 0; k < 7; k++) {
						ncor[k] = (i + 1) * staging.nCorr[k];
					}
					// User has stopped the measurement!
					if (checkStopMeasurement(false)) {
						// return null if smth goes wrong or measurement is
						// faulty
						return null;
					}

					// The shadow copy is taken only from the first read of a cross-correlation,
					// otherwise shadowData stays null and so does oldNoisefloorData.
					if ((board == Board.BOTH) && (i == 0)) {
						shadowData = shadowReverseCorrelation(cumuSumData[0],
								ncor, spectrumShadowOffset);
					}
					oldNoisefloorData = updateOldShadowCurve(shadowData, ncor, spectrumShadowOffset);

					cumuSumData = getPlotData(xCorr, plotFlag, fSpecAver,
							staging, minOffset, maxOffset, plotInfo,
							nAver, nAverageGUI);
					// GUI update
					plotInfo.totalMeasurementTime = TimeManager.getMeasurementTimeS();
					ConfigManager.setTrace(cumuSumData[0],
									getLastFFTSamplesShadow(), true, plotInfo, spur2List);
				}
				// Time-left estimate: elapsed seconds divided by reads done plus one, times all
				// reads.
				double timeNow = (System.currentTimeMillis() - timeStart) / 1000.;
				ConfigManager
						.printMessage(
								board == Board.BOTH ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT,
								Board.NONE, (i + 1) * staging.fact, nInLoop * staging.fact, iAver - 1,
								nOfAver, timeNow, timeNow / (giter + 1)
										* iter);
				ConfigManager.refreshConfig(GuiUpdate.ALL); 
				// </editor-fold>

				// -------check stuff
				if (ConfigManager.getSelectedMeasurementType() == MeasurementType.PN_MEASUREMENT) { // PN
					long now = System.currentTimeMillis();
					// For phase noise, the DUT info and the saturation check run at most once per
					// second and after the last read; other measurement types check saturation
					// after every read.
					if (now - nextRefresh > 1000 || i == nInLoop - 1) {
						nextRefresh = System.currentTimeMillis();
						// update the DUT info tab and get the tune voltages
						double[] volts = updateDUTInfoTab();
						Log.i("readFFTSamples20G: Tune A/B = %.1f / %.1f V  \t ", volts[0], volts[1]);
						if (checkSaturation2(board)) {

						}
					}
				} else {
					// PPN
					checkSaturation(board);
				}
			}
			plotInfo.aver = iAver;
			plotInfo.corr = nAver;
			// Only averages that ran to the end without an offset change are folded into the
			// result, with weight (iAver-1)/iAver.
			if (firstLoop) {
				dataAverage = Helper.averageInPlot(dataAverage, cumuSumData[0], (iAver - 1.0) / iAver);
			}
			
			// GUI update
			ConfigManager.setTrace(dataAverage,
					getLastFFTSamplesShadow(), true, plotInfo.createClone(), spur2List);
		}

		// -----------
		double timeTotal = (System.currentTimeMillis() - timeStart) / 1000.;
		ConfigManager
				.printMessage(
						board == Board.BOTH ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT,
						Board.NONE, nInLoop * staging.fact, nInLoop * staging.fact, nOfAver,
						nOfAver, timeTotal, timeTotal);

		// </editor-fold>
		return dataAverage;
	}

	/**
	 * This call performs a single measurement, without subdividing an FFT size
	 * into sub cycles.
	 *
	 * @param board
	 * @param FFTSize stage whose spectrum is returned
	 * @param center
	 * @return spectrum of the selected stage
	 * @throws IOException
	 */
    protected double[][] readSpectrum(Board board, int FFTSize, double center, PlotInfo plotInfo, int nAver, int nAverage) throws IOException {

    	// Reads a single spectrum: the staging is computed for the lower offset limit, fixed
    	// correlation counts are programmed, and the spectrum of stage FFTSize is returned on a
    	// log scale.
    	ConnectionHandler.measurementMillis = 0;

    	ConfigManager.refreshConfig(GuiUpdate.ALL);
    	Config config = ConfigManager.getConfig();
    	double offsetMin = config.getOffsetMin();
    	plotInfo.axes.xUnit = eUnit.Hz;
    	Staging staging = getStaging(offsetMin, nAver, nAverage);
        // FFTSize + 1 stages are programmed so the requested stage index is the last one the
        // device computes.
        final int stageSpectrum = FFTSize + 1;

        // Fixed correlation counts: 2 for the first three stages and 1 for the rest.
        final int[] corrSpectrum = {
            2, 2, 2, 1, 1, 1, 1, 1
        };
        // ----------------------------------all
        ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_STAG
                .addParameter(String.format("%d", stageSpectrum)));

        if (stageSpectrum>=1) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR0.addParameter(
                String.format("%d", corrSpectrum[0])));
        if (stageSpectrum>=2) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR1.addParameter(
                String.format("%d", corrSpectrum[1])));
        if (stageSpectrum>=3) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR2.addParameter(
                String.format("%d", corrSpectrum[2])));
        if (stageSpectrum>=4) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR3.addParameter(
                String.format("%d", corrSpectrum[3])));
        if (stageSpectrum>=5) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR4.addParameter(
                String.format("%d", corrSpectrum[4])));
        if (stageSpectrum>=6) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR5.addParameter(
                String.format("%d", corrSpectrum[5])));
        if (stageSpectrum>=7) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR6.addParameter(
                String.format("%d", corrSpectrum[6])));
        if (stageSpectrum >= 8) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR7.addParameter(
                String.format("%d", corrSpectrum[7])));
        
        // On FPGA2A devices stages 2 to 4 use 4096 points and stage 5 uses 2024; these sizes also
        // set the frequency axis in getPlotSpectrum.
        if (ConnectionHandler.getCurrentDevice().hasFPGA2AorHigher()) {
        	staging.nFFT[1] = staging.nFFT[2] = staging.nFFT[3] = 4096;
        	staging.nFFT[4] = 2024;
        }
        // FFT sizes are sent for the staging's own stage count, which can differ from the
        // stageSpectrum stages programmed above.
        if (staging.stages >= 1) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE0.addParameter(
                String.format("%d", staging.nFFT[0])));
        if (staging.stages >= 2) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE1.addParameter(
                String.format("%d", staging.nFFT[1])));
        if (staging.stages >= 3) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE2.addParameter(
                String.format("%d", staging.nFFT[2])));
        if (staging.stages >= 4) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE3.addParameter(
                String.format("%d", staging.nFFT[3])));
        if (staging.stages >= 5) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE4.addParameter(
                String.format("%d", staging.nFFT[4])));        
        if (staging.stages >= 6) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE5.addParameter(
                String.format("%d", staging.nFFT[5])));
        if (staging.stages >= 7) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE6.addParameter(
                String.format("%d", staging.nFFT[6])));
        if (staging.stages >= 8) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE7.addParameter(
                String.format("%d", staging.nFFT[7])));
        if (staging.stages >= 9) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE8.addParameter(
                String.format("%d", staging.nFFT[8])));

    	ConnectionHandler.sendCommand(
    			Board.NONE,
    			SCPI.CMD_FPGA_CHAN
    			.addParameter(board.contains(Board.B) ? "XCOR" : "A"));
        
        // Logs the chosen stages from the last one down, with their ranges, FFT sizes and
        // correlation counts.
        Log.d("Staging: selected %d with factor %d (down to %s)", staging.stages,
        		staging.fact, Helper.f2S(staging.low[staging.stages-1]));
        for (int i = staging.stages-1; i >= 0; i--) {
        	Log.d("    stage %d: %s \t- %s\tFFT_%d - nCorr: %d",i, 
					Helper.f2S(staging.low[i]), Helper.f2S(staging.high[i]), staging.nFFT[i], staging.nCorr[i]);
        }

    	List<Complex[]> spectr = null;
    	// ----------------------------------------meas
    	config.frequency = SpurDetector.setFrequency;
    	// Fixed 20 s timeout for the single read.
    	spectr = ConnectionHandler.readMemAll20G(stageSpectrum, Math.max(10000, 20000), this);

    	// Fewer arrays than FFTSize stops the measurement, and the check below then returns null.
    	if (spectr == null || spectr.size() < FFTSize) {
    		parent.stopMeasurement();
    	}

    	// User has stopped the measurement!
    	if (checkStopMeasurement(false)) {
    		// return null if smth goes wrong or measurement is faulty
    		return null;
    	}

    	// transfer to log scale
    	double[][] data = getPlotSpectrum(spectr, FFTSize, staging.nFFT, center, plotInfo);    	
    	readTimeSamples(32, 1, 2);    	
    	return data;
    }

    /**
     * Calculates an optimum stage 
     * 
     * @param minOffset
     * @param nAver
     * @param nAverage
     * @return
     */
    public static Staging getStaging(double minOffset, int nAver, int nAverage) {
    	// Uses the lower offset limit as resolution bandwidth, nAver as the correlation limit and
    	// nAverage as the FFT-size argument of the four-argument form.
    	return getStaging(minOffset, nAver, nAverage, true);
    }
 
    
    /**
     * Converts the FFT result of one stage into a frequency / log magnitude plot.
     */
    private double[][] getPlotSpectrum(final List<Complex[]> fft, int fft_stage,
    		int[] dtn, double center, PlotInfo plotInfo) {

    	// Builds a linear frequency axis from 0 to half the stage sampling rate and returns
    	// {frequency, 10*log10(|X|)} for every bin of that stage; any exception is logged and null
    	// returned.
    	try {
    		double[] AD7505clock = new double[1024 * 4];
    		int stage = fft_stage;
    		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));

    		// Sampling rate of the stage
    		double freq0 = ConnectionHandler.getCurrentDevice().getBaseSamplingRate()
    				/ Math.pow(10, stage);

    		// On FPGA2A devices every stage after the first runs at half the decade rate.
    		if (ConnectionHandler.getCurrentDevice().hasFPGA2AorHigher() && (stage > 0)) {
    			freq0 /= 2;
    		}
    		// ----------------------------------------finding frequency
    		// step
    		for (int i = 0; i < (dtn[stage]); i++) {
    			// Linear axis with FFT-size points from 0 to freq0/2: for freq0 = 1e6 and 512
    			// points the step is 500000/511, about 978.5 Hz.
    			AD7505clock[i] = 0.5 * i * freq0 / (dtn[stage] - 1);
    		}

    		// --------------------------place fft in plot (only if valid)
    		int k = 0;
    		// All axis values are non-negative, so k stays 0 and every bin is kept.
    		while (AD7505clock[k] < 0) {
    			k++;
    		}

    		double[][] data = new double[2][dtn[stage] - k];
    		Complex[] fftResult = fft.get(stage);
    		for (int i = k; i < dtn[stage]; i++) {
    			data[0][i - k] = AD7505clock[i];
    			// The magnitude is converted with 10*log10, not 20*log10.
    			data[1][i - k] = 10 * Math.log10(fftResult[i].abs());
    		}

    		return data;
    	} catch (Exception e) {
    		Log.exception(e);
    	}
    	return null;
    }


	
	/**
	 * Chooses the stage layout for a resolution bandwidth: nine-stage FPGA2A devices use
	 * getStaging100M, newer firmware uses the nine-stage layout of getStaging_added_stage, and
	 * other devices get the eight-stage table below. Only the first branch uses maxCorrelations
	 * and maxNFFT.
	 */
	public static Staging getStaging(double rbw, int maxCorrelations, int maxNFFT, boolean withoutLimitForSimulation) {
		if (ConnectionHandler.getCurrentDevice().hasFPGA2AorHigher() 
				&& ConnectionHandler.getCurrentDevice().getAvailableFFTStages() == 9)
			return getStaging100M(rbw,maxCorrelations,maxNFFT, withoutLimitForSimulation);
		
		
		// firmware check for the stage change
		if (APVersionControl.isFirmwareNewerOrEqual( ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.43b1"))
			return getStaging_added_stage(rbw);

		// in case not the newest device: 
		Staging staging;
		// Decade bands of the eight stages and their sampling rates, from the fastest stage down
		// to the slowest.
		double[] low = new double[]{		1000000., 		100000., 		10000., 		1000., 	100., 		10., 		1., 		0.100};
		double[] high = new double[]{	50000000., 	1000000., 		100000., 		10000., 	1000., 	100., 		10., 		5.0};
		double[] fS = new double[]{		125000000., 	12500000., 	1250000.,		125000., 	12500., 	1250.,		125.,	 	12.5};
		
		
		// Fewer stages are used for coarser bandwidths: rbw 100 exceeds 50 but not 500, so 5
		// stages remain; rbw 5 gives 7 and anything below 5 keeps 8.
		int stages = 8;	
		if (rbw == 5.0) 	stages = 7;
		if (rbw >   5.0)  	stages = 6;
		if (rbw >  50.0) 	stages = 5;
		if (rbw > 500.0) 	stages = 4;
		if (rbw > 5000.0) 	stages = 3;
		
		double overlapWith50MHz = 5.;
		
		
		// Moves each used stage's upper edge and the previous stage's lower edge to five times the
		// decade edge. With 5 stages, stage 4 becomes 100..5000 Hz and stage 3 starts at 5000 Hz;
		// the last stage's lower edge is unchanged.
		for (int i = stages-1; i > 0; i--) 
			if (i < 7) {
				low[	i-1 	]		=  overlapWith50MHz * high[	i	];	
				high[ 	i    	] 	=  overlapWith50MHz * high[	i	];
			}


		// Finer bandwidths reshape the last two stages; each stricter threshold below overrides
		// the one before, so rbw 0.02 ends with stage 7 at 0.01..2 Hz and stage 6 at 2..50 Hz.
		if (rbw < 5.0) {
			low[7] = 1.;
			high[7] = 5.;
			low[6] = high[7];
			high[6] = 50.;
		}
		
		if (rbw < 1.) {
			low[7] = 0.5;
			high[7] = 2.;
			low[6] = high[7];
			high[6] = 50.;
		}
		if (rbw < 0.5) {
			low[7] = 0.1;
			high[7] = 2.;
			low[6] = high[7];
			high[6] = 50.;
		}
		
		if (rbw < 0.1) {
			low[7] = 0.05;
			high[7] = 2.;
			low[6] = high[7];
			high[6] = 50.;
		}
		if (rbw < 0.05) {
			low[7] = 0.01;
			high[7] = 2.;
			low[6] = high[7];
			high[6] = 50.;
		}
		
				
		
		staging = new Staging();
		staging.low = low;
		staging.high = high;
		staging.stages = stages;
		staging.fS = fS;

		// Correlations of the first stage: 10^(stages-1), or 10^6 with eight stages; 5 stages give
		// 10^4.
		int numberOfCorrForFirstStage = (int) Math.pow(10, (stages == 8 ? stages - 2 : stages - 1)); 
		
				
		int ind = 0;
		
		staging.nFFT = new int[8];
		// Every FFT size starts at 512, and only the exact bandwidth values below change the last
		// two stages.
		Helper.setIntArray(	512, new int[][]	{staging.nFFT});
		
		// Exact comparisons: only these listed bandwidths change the first-stage correlations or
		// the last FFT sizes.
		if (rbw == 0.01)		numberOfCorrForFirstStage *= 8;			
		if (rbw == 0.05)		numberOfCorrForFirstStage *= 8;
		if (rbw == 0.1)			numberOfCorrForFirstStage *= 4;
		if (rbw == 0.5)			numberOfCorrForFirstStage *= 2;
		if (rbw == 1.)			numberOfCorrForFirstStage *= 1;
		
		
		if (rbw == 0.01)		staging.nFFT[ind+6] = 256;			
		if (rbw == 0.05)		staging.nFFT[ind+6] = 128;
		if (rbw == 0.1)			staging.nFFT[ind+6] = 128;
		if (rbw == 0.5)			staging.nFFT[ind+6] = 128;
		if (rbw == 1.)			staging.nFFT[ind+6] = 128;
		if (rbw == 5.)			numberOfCorrForFirstStage *= 2;
		if (rbw == 5.)			staging.nFFT[ind+6] = 128;
		
		if (rbw == 0.01)		staging.nFFT[ind+7] = 4096;			
		if (rbw == 0.05)		staging.nFFT[ind+7] = 4096;	
		// For rbw 0.1 the last stage ends at 4096 points and the stage before at 512.
		if (rbw == 0.1) {		
staging.nFFT[ind+7] = 2048;

staging.nFFT[ind+7] = 4096;
staging.nFFT[ind+6] = 512;
																		
		Log.i("0.1 --------------------------------- "+ staging.nFFT[ind+6]);
		}		
		if (rbw == 0.5) 		staging.nFFT[ind+7] = 1024;	
		if (rbw == 1.) 			staging.nFFT[ind+7] = 512;	
		if (rbw == 5.)		 	staging.nFFT[ind+7] = 128;
		
										
		staging.nCorr = new int[8];
		// Each stage gets a tenth of the previous stage's correlations, at least 1 and at most the
		// cap; 10^4 gives 10000, 1000, 100, 10, 1, 1.
		staging.nCorr[0] = (int) Math.min(900000,  Math.max(numberOfCorrForFirstStage / 1., 1));
		staging.nCorr[1] = (int) Math.min(900000,  Math.max(numberOfCorrForFirstStage / 10., 1));
		staging.nCorr[2] = (int) Math.min(500000,  Math.max(numberOfCorrForFirstStage / 100., 1));
		staging.nCorr[3] = (int) Math.min(100000,  Math.max(numberOfCorrForFirstStage / 1000., 1));
		staging.nCorr[4] = (int) Math.min(100000,  Math.max(numberOfCorrForFirstStage / 10000., 1));
		staging.nCorr[5] = (int) Math.min(100000,  Math.max(numberOfCorrForFirstStage / 100000., 1));
	
		// Integer division: with the default 512/512 this is 1; with 4096 and 256 for rbw 0.01 it
		// is 16*3-2 = 46.
		staging.nCorr[6] = (int) Math.min(100000,  Math.max(staging.nFFT[7] / staging.nFFT[6] * 3 - 2, 1));
		staging.nCorr[7] = (int) Math.min(100000,  Math.max(1, 1));
	
		
		return staging;
	}

	/**
	 * Nine-stage layout for FPGA2A devices; returns null when the device reports fewer than nine
	 * stages. The stage count follows from rbw, FFT sizes come from defaults and
	 * ConfigManager.overwriteFFTSize, and correlation counts are derived backwards from the last
	 * stage and may then be rebalanced to a sample budget.
	 */
	public static Staging getStaging100M(double rbw, int maxCorrelations, int maxNFFT, boolean withoutLimitForSimulation) {
		
		ConnectionHandler.getCurrentDevice().getAvailableFFTStages();
		int stagesInDevice =  ConnectionHandler.getCurrentDevice().getAvailableFFTStages();
		if(stagesInDevice < 9) {
			return null;
		}

		int stages ;
		// Decade limits that decide the stage count; the low and high arrays below are the
		// frequency bands each stage covers.
		double[] stageLimits = new double[]{	1000000, 		100000, 		10000, 		1000, 	100, 		10, 		1, 		0.100, 0.010};
		double[] low = new double[]{		5000000, 		500000, 		50000, 		5000, 	500, 		50, 		5., 	0.5, 0.05};
		double[] high = new double[]{	100000000, 	5000000, 	500000, 	50000, 	5000, 	500, 		50., 	5.0, 0.5};
		double[] fS = new double[]{			250000000, 	12500000, 	1250000,	125000, 	12500, 	1250,		125,	 	12.5, 1.25};

			
		// For rbw 0.1 and 0.01 the boundary between stages 7 and 8 moves to 0.8 Hz, and for 0.01
		// also the boundary between stages 8 and 9 to 0.08 Hz.
		if (rbw == 0.1) {
			high[7] = 0.8;
			low[6] = high[7] ;
		}
		if (rbw == 0.01) {
			high[7] = 0.8;
			low[6] = high[7] ;
			high[8] = 0.08;
			low[7] = high[8] ;
		}
		

		// the last stage is the first one whose limit is reached by the rbw
		stages = 0;
		// The stage count is one more than the index of the first limit at or below rbw: rbw 100
		// matches index 4 and gives 5 stages. rbw must be at least 0.01 for a stage to be found.
		for (int i=0; i<stagesInDevice; i++) {
			
			if (stageLimits[i] <= rbw) {
				stages=1+i;
				break;
			}
			
		}
		
		
		// The last stage starts exactly at the requested bandwidth.
		low[	stages-1 	]		= rbw;
		
		Staging staging = new Staging();
		staging.low = low;
		staging.high = high;
		staging.stages = stages;
		staging.fS = fS;

		
		staging.nFFT = new int[9];
		Helper.setIntArray(	512, new int[][]	{staging.nFFT});
		staging.nFFT[8] = 512;
		// Stage 0 defaults to 4096 points and the others to 512.
		staging.nFFT[0] = 4096;
		
		
		// Overwritten sizes apply when positive; for stage 0 only the value 4096 is accepted, and
		// no check is made that the size is a power of two.
		for (int i=0; i<ConfigManager.overwriteFFTSize.length; i++)
			if ((i!=0 || ConfigManager.overwriteFFTSize[i] == 4096) && ConfigManager.overwriteFFTSize[i]>0) 
				staging.nFFT[i] = ConfigManager.overwriteFFTSize[i];					// does NOT check if # is power of 2
		
		// The last stage's FFT size is halved, so 512 becomes 256.
		staging.nFFT[stages-1]/=2;
		

		
		int ind = 0;
		
				
		staging.nCorr = new int[9];
		// Correlations grow backwards from 1 in the last stage: nCorr =
		// 10*nCorr*nFFT[i+1]/nFFT[i], capped at 100000. With sizes {4096, 512, 256}: stage 1 gets
		// 10*256/512 = 5 and stage 0 gets 10*5*512/4096 = 6.
		staging.nCorr[stages-1] = 1;
		
		double nCorr 			= 1;
		
		for (int i=-2+stages; i>=ind; i--) {
			nCorr = 10 * nCorr * staging.nFFT[i+1] / staging.nFFT[i]; 
			staging.nCorr[i] = (int) Math.max(	1., Math.min(100000, nCorr ));
		}				
		
		// Stages from index 4 up to the second-last get three times their correlations.
		for (int i=-2+stages; i>=4; i--) 
			staging.nCorr[i] *= 3;				
		
		
		staging.fact = 1;
					
		// With a correlation limit and rbw at an exact decade of at least 10 Hz, the last stage
		// gets min(maxCorrelations, rbw) correlations, which also becomes the factor, and the
		// earlier stages are recomputed from it. For rbw 1000 with limit 50 and sizes {4096, 512,
		// 512, 256}: 50, 250, 2500, 3125.
		if (maxCorrelations >= 1) {									// only if correlations are limited
			if (rbw >=	10) {	
				
				if (rbw ==	1000000) 		nCorr = Math.min(maxCorrelations, 1000000);
				if (rbw ==	100000) 		nCorr = Math.min(maxCorrelations, 100000);
				if (rbw ==	10000) 			nCorr = Math.min(maxCorrelations, 10000);
				if (rbw ==	1000) 			nCorr = Math.min(maxCorrelations, 1000);
				if (rbw ==	100) 			nCorr = Math.min(maxCorrelations, 100);
				if (rbw ==	10) 			nCorr = Math.min(maxCorrelations, 10);
				
				staging.nCorr[stages-1] = (int) nCorr;	
				
				
				staging.fact = Math.max(1, staging.nCorr[stages-1]);
				
							
				
				// Unlike the first pass, this recalculation divides index 3 by 3 and does not
				// triple the later stages.
				for (int i=-2+stages; i>ind-1; i--) {
					nCorr = 10 * nCorr * staging.nFFT[i+1] / staging.nFFT[i]; 
					if (i==3)
						nCorr/=3.;
					staging.nCorr[i] = (int) Math.max(	1., Math.min(100000, nCorr ));
				}				
		
			}
	
		}
		
		
		// Collects the stages, other than stage 0, whose overwritten FFT size is not 512, together
		// with their target correlation counts.
		List<int[]> indAndNCorr = new ArrayList<>();
		for (int i=0; i<stages; i++) {
			if (i==ind)
				continue;
			if (ConfigManager.overwriteFFTSize[i] == 512)
				continue;
			
			indAndNCorr.add(new int[] {i, staging.nCorr[i]});
			
		}
		

		// Rebalances those stages to a sample budget: the longest stage time nFFT*nCorr/fS (at
		// least 1 s) times 250000 samples. The listed stages restart at one correlation and are
		// raised one correlation at a time in turns until each reaches its target or the budget is
		// used; a 2 s maximum gives 500000 samples.
		if (!indAndNCorr.isEmpty()) {
			int usedSoftFFTSamples = 0;
			double timAllStages = 1;
			for (int i=0; i<stages; i++) {
				double timeAllStges = 1./  staging.fS[i] * staging.nFFT[i] * staging.nCorr[i];				
				timAllStages = Math.max(timAllStages, timeAllStges);
				Log.d("stage %d: %.3fs -> new max: %.3fs", i, timeAllStges, timAllStages);
			}
			
			int softFFTSamples = (int) (timAllStages * 100000 * 2.5);
			
			for (int[] indAndN : indAndNCorr) {
				staging.nCorr[indAndN[0]] = 1;
				usedSoftFFTSamples += staging.nFFT[indAndN[0]];
			}
			
			boolean bDone = false;
			
			while (!bDone && usedSoftFFTSamples < softFFTSamples) {			
				Log.i("total soft FFT samples: %d   usedSamples=%d ", softFFTSamples, usedSoftFFTSamples);
				bDone = true;
				
				for (int[] indAndN : indAndNCorr) 
					if (staging.nCorr[indAndN[0]] < indAndN[1]) {
						staging.nCorr[indAndN[0]] += 1;
						usedSoftFFTSamples += staging.nFFT[indAndN[0]];
						bDone = false;
					}
			}
		}
		

		return staging;
	}	


	/**
	 * Nine-stage layout used by firmware that added the last stage; bands, correlation counts and
	 * FFT sizes come from fixed tables, with special cases for rbw 0.01, 0.1 and 1.
	 */
	public static Staging getStaging_added_stage(double rbw) {					// for firmware >= 0.4.43b1
		Staging staging;
		
		double[] low = new double[]	{		5000000., 		500000., 		50000., 	5000., 		500., 		50., 		5., 		0.5, 0.05};
		double[] high = new double[]{		50000000., 	5000000., 		500000., 	50000., 	5000., 	500., 		50., 		5.0, 0.5};

		
		// Exact values 0.1 and 1 select 8 and 7 stages; values above 5 cut further, and everything
		// else, including 5 and 0.01, keeps 9.
		int stages = 9;	
		if (rbw == 0.1) 	stages = 8;		
		if (rbw == 1.) 		stages = 7;		
		if (rbw >   5.0)  	stages = 6;
		if (rbw >  50.0) 	stages = 5;
		if (rbw > 500.0) 	stages = 4;
		if (rbw > 5000.0) 	stages = 3;

		Log.i("getStaging_added_stage: Work with additional stage");
		
		
		// With fewer than seven stages the last stage starts at a fifth of its band edge: 5 stages
		// give a lower edge of 100 Hz instead of 500 Hz.
		if (stages<7)
			low[stages-1] = low[stages-1] / 5.;	
		if (stages==7) {
			low[6] = 1.;
			low[5] = 10.;
			
			high[6] = 10.;
		}
		
		if (stages==8){
			low[7] = 0.1;
			high[7] = 0.8;				

			high[6] = 10.;
			low[6] = high[7] ;
			
			low[5] = 10.;
		}
		
		
		// Below 0.05 the last three stages are redrawn; the later assignments to low[6] and
		// high[6] override the earlier ones, leaving 5..50 Hz.
		if (rbw < 0.05) {
			low[8] = 0.01;
			high[8] = 0.1;

			low[7] = 0.1;
			high[7] = 5.;	
			high[6] = 10.;
			low[6] = 0.8;
			low[5] = 10.;
			
			low[6] = high[7] ;
			high[6] = 50.;
		}
		
				
		
		
		staging = new Staging();
		staging.low = low;
		staging.high = high;
		staging.stages = stages;
		// Stage sampling rates fall by a factor of ten per stage.
		staging.fS = new double[]	{		125000000., 	12500000., 	1250000.,	125000., 	12500., 	1250,		125.,	 	12.5, 1.25};
		
		
		// First-stage correlations: 10^6 for 8 or 9 stages, otherwise 10^(stages-1); each later
		// stage gets a tenth, at least 1 and capped.
		int numberOfCorrForFirstStage = (int) Math.pow(10, (stages >= 8 ? 6 : stages - 1)); 
		
		staging.nCorr = new int[9];
		staging.nCorr[0] = (int) Math.min(900000,  Math.max(numberOfCorrForFirstStage / 1., 1));
		staging.nCorr[1] = (int) Math.min(900000,  Math.max(numberOfCorrForFirstStage / 10., 1));
		staging.nCorr[2] = (int) Math.min(900000,  Math.max(numberOfCorrForFirstStage / 100., 1));

		staging.nCorr[3] = (int) Math.min(100000,  Math.max(numberOfCorrForFirstStage / 1000., 1));
		staging.nCorr[4] = (int) Math.min(100000,  Math.max(numberOfCorrForFirstStage / 10000., 1));
		staging.nCorr[5] = (int) Math.min(100000,  Math.max(numberOfCorrForFirstStage / 100000., 1));
		staging.nCorr[6] = (int) Math.min(100000,  Math.max(numberOfCorrForFirstStage / 1000000., 1));


		staging.nFFT = new int[9];
		Helper.setIntArray(	512, new int[][]	{staging.nFFT});

		// Fixed correlation tables replace the computed ones for these exact bandwidths.
		if (rbw == 0.01) {
			staging.nFFT[8] = 512;
			staging.nFFT[7] = 512;
			staging.nFFT[6] = 512;
			
			staging.nCorr[8] = 1;
			staging.nCorr[7] = 15;
			staging.nCorr[6] = 150;
			staging.nCorr[5] = 1500;
			staging.nCorr[4] = 15000;
			staging.nCorr[3] = 100000;
			staging.nCorr[2] = 1000000;
			staging.nCorr[1] = 1000000;
			staging.nCorr[0] = 1000000;
		}
		if (rbw == 0.1) {
			staging.nFFT[7] = 512;
			staging.nFFT[6] = 512;
			
			staging.nCorr[7] = 1;
			staging.nCorr[6] = 15;
			staging.nCorr[5] = 100;
			staging.nCorr[4] = 1000;
			staging.nCorr[3] = 10000;
			staging.nCorr[2] = 100000;
			staging.nCorr[1] = 1000000;
			staging.nCorr[0] = 1000000;
		}
		if (rbw == 1.) {
			staging.nFFT[6] = 512;

			staging.nCorr[6] = 1;
			staging.nCorr[5] = 13;
			staging.nCorr[4] = 100;				
			staging.nCorr[3] = 1000;
			staging.nCorr[2] = 15000;
			staging.nCorr[1] = 100000;
			staging.nCorr[0] = 1000000;
		}
		
		
		
		return staging;
	}	
	


	
	/**
	 * Returns the internal array, not a copy; it is rebuilt on each plot conversion.
	 */
	public double[][] getLastFFTSamplesShadow() {
		return lastRelativeNoisefloorData;
	}
	/**
	 * Converts the averaged complex spectra of all stages into two plot rows, magnitude and
	 * imaginary part, on the frequency axis. It de-embeds, calibrates, subtracts the gain and
	 * level correction, thins out with spur handling and cuts to the offset range. It also
	 * publishes the phase trace and rebuilds lastRelativeNoisefloorData. isAveraging chooses the
	 * level correction and interpolation flag; yMin and yMax act as the frequency range, and the
	 * last two arguments are the spur limits.
	 */
	private double[][][] getPlotData( boolean isAveraging, 
			boolean isLastAveraging,	
			 List<Complex[]> speq,  Staging staging,  double yMin, double yMax, PlotInfo typeVsFrequency,  int FFTSizeSimulation, int consecutivePolynomes) {
		
		List<double[]> spectrum = new ArrayList<double[]>();
		List<double[]> spectrumImag = new ArrayList<double[]>();
		List<double[]> spectrumPhase = new ArrayList<double[]>();
		// Frequency buffer for one stage; it holds at most 4096 points.
		double[] fNow = new double[4096];
		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
		
		boolean bbMeas = ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.BB_MEASUREMENT;
		boolean pnMeas = ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.PN_MEASUREMENT;
		
		double level = ConnectionHandler.getCurrentGain();
		ConnectionHandler.IFPath path = ConnectionHandler.getCurrentPath();
		boolean preamp = ConnectionHandler.isPreampEnabled();

		int ind = 0;
		double fS;		
		for (int j = ind; j < staging.stages; j++) {
				fS = staging.fS[j];			
				
				
				// Bin k sits at (k-0.5)*fS/2/(nFFT-1): at fS 12500 Hz and 512 points bin 1 is
				// about 6.1 Hz.
				if (APVersionControl.isFirmwareNewerOrEqual( ConnectionHandler.getCurrentDevice().getFirmwareVersion(),"0.4.43b1")) {
					for (int k=0;k < staging.nFFT[j]; k++) {
						fNow[k] = ((double)k - 0.5) * fS * 0.5 / ((double)staging.nFFT[j] - 1);
					}
				} else {
					// stages after the seventh run at the base sampling rate
					if (j>6) {											
						// On older firmware stages after the seventh use the base rate divided by
						// 10^6 instead of their table rate.
						fS = ConnectionHandler.getCurrentDevice().getBaseSamplingRate()	/ Math.pow (10, 6);
					}	
					for (int k=0;k < staging.nFFT[j]; k++) {
						fNow[k] = k * fS * 0.5 / ((double)staging.nFFT[j] - 1);
					}
					
				}
					
		
				// De-embeds with the locking loop parameters of channel A when phase noise is
				// measured; otherwise the spectrum passes through unchanged.
				Complex[] spectrumForStageAt062000 = deembed(pnMeas,	 new double[]{Locking.loopFnA, Locking.loopZetaA, staging.nFFT[j], fS}, staging.nFFT[j], speq.get(j), level);

				
				int indAtLowFrequency;
				// First bin at or above the stage's lower edge; the empty loop body only advances
				// the index.
				for (indAtLowFrequency = 0; indAtLowFrequency < staging.nFFT[j] - 1 && fNow[indAtLowFrequency] < staging.low[j]; indAtLowFrequency++) {};

				for (int l = indAtLowFrequency; l < staging.nFFT[j] && fNow[l] < staging.high[j]; l++) {
					
					// Above 100 kHz the full magnitude is used, below it only the absolute real
					// part.
					if (fNow[l]> 100000) {
						spectrum.add(		new double[]{fNow[l], spectrumForStageAt062000[l].abs()} 			);
					}
					else {
						spectrum.add(	new double[]{fNow[l], Math.abs(spectrumForStageAt062000[l].getReal())} 			);
					}

					spectrumImag.add(		new double[]{fNow[l], Math.abs(spectrumForStageAt062000[l].getImaginary())} 			);
					spectrumPhase.add(		new double[]{fNow[l], Math.atan2(spectrumForStageAt062000[l].getImaginary(), spectrumForStageAt062000[l].getReal())} 			);
				}
		}			

	
		// Stages overlap in frequency, so the points are sorted by frequency before they are
		// copied into the plot arrays.
		Comparator<double[]> ascendingFrequency = new Comparator<double[]>() {
			@Override
			public int compare(double[] o1, double[] o2) {
				if (o1[0] < o2[0])
					return -1;
				if (o1[0] > o2[0])
					return 1;
				return 0;
			}
		};

		Collections.sort(spectrum, ascendingFrequency);
		Collections.sort(spectrumImag, ascendingFrequency);
		Collections.sort(spectrumPhase, ascendingFrequency);
	
		
		// Row 0 holds the magnitude trace and row 1 the imaginary trace, both in 10*log10 units.
		double[][][] plotData = new double[2][2][spectrum.size()];
		double[][] plotDataPahse = new double[2][spectrumPhase.size()];	
		
		
		
		lastRelativeNoisefloorData = new double[2][spectrum.size()];
		
		for (int j = 0; j < spectrum.size(); j++) {
			plotData[0][0][j] = spectrum.get(j)[0];
			
			plotData[0][1][j] = 10 * Math.log10(spectrum.get(j)[1]);

			plotData[1][0][j] = spectrum.get(j)[0];
			plotData[1][1][j] = 10 * Math.log10(spectrumImag.get(j)[1]) ;
			
			plotDataPahse[0][j] = spectrumPhase.get(j)[0];		
			plotDataPahse[1][j] = spectrumPhase.get(j)[1] * 180/Math.PI;	
		}
	
		
		PhaseManager.setPhaseTrace(plotDataPahse);
			
			
		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));


		// Calibration is skipped for baseband measurements; the low band is selected below 1.3 GHz
		// carrier frequency.
		if (!bbMeas) {
			double frequency = ConfigManager.getConfig().frequency;	
			
			boolean lowband = isDeviceLowbandMixerSelected(frequency);
	
			double deviceIF = getCurrentDeviceIF();
			
			ConfigManager.cal.calibrateIntGain(frequency, level, path, ConfigManager.beatPower, preamp, deviceIF, lowband, plotData[0]);
			
		}				
		// Subtracts the gain (0 for baseband) plus the level correction: the mean of both channels
		// when isAveraging is set, otherwise channel A only. Gain 20 dB with corrections 2 and 4
		// dB subtracts 23 dB.
		if (isAveraging)
			adjustLevel(plotData[0], (bbMeas ? 0 : level) + 1./2. * (levelAdjustment[0] + levelAdjustment[1])); 
			else
				adjustLevel(plotData[0], (bbMeas ? 0 : level) + levelAdjustment[0]); 
		
		if (!bbMeas) {
			double frequency = ConfigManager.getConfig().frequency;	
			
			boolean lowband = isDeviceLowbandMixerSelected(frequency);
	
			double deviceIF = getCurrentDeviceIF();
			
			ConfigManager.cal.calibrateIntGain(frequency, level, path, ConfigManager.beatPower, preamp, deviceIF, lowband, plotData[1]);
		}
		if (isAveraging)
			adjustLevel(plotData[1], (bbMeas ? 0 : level) + 1./2. * (levelAdjustment[0] + levelAdjustment[1])); 
			else
				adjustLevel(plotData[1], (bbMeas ? 0 : level) +  levelAdjustment[0] ); 

		
		
		
		
		long startTime = System.currentTimeMillis();
		// Only the magnitude row starts a new spur list and detects spurs; the imaginary row is
		// thinned without spur handling.
		plotData[0] = thinoutFreq(plotData[0], yMin, yMax, true, true, typeVsFrequency.axes.yUnit, isAveraging, FFTSizeSimulation, consecutivePolynomes);
		plotData[0] = cutAtOffsetRange(plotData[0]);
		
		plotData[1] = thinoutFreq(plotData[1], yMin, yMax, false, false, typeVsFrequency.axes.yUnit, isAveraging, FFTSizeSimulation, consecutivePolynomes);
		plotData[1] = cutAtOffsetRange(plotData[1]);

		List<double[]> test = new ArrayList<>();
		// Noise floor: the new curve up to 100 kHz, a linear blend between 100 kHz and 2 MHz, and
		// the old curve above 2 MHz. Without an old curve only the new one up to 2 MHz is kept.
		if (oldNoisefloorData != null) {
			for (int j=0; j<plotData[1][0].length; j++) {
				if (plotData[0][0][j]<=1e5) {									// up to 100kHz
					test.add(new double[] {plotData[1][0][j], plotData[1][1][j]});	// new measurement only
				} else if (plotData[0][0][j]<=2e6) {							// between 100kHz and 2MHz merging area
					// Weight of the new curve: 1 at 100 kHz, 0 at 2 MHz; at 1.05 MHz it is 0.5.
					double fraction = (2e6-plotData[0][0][j]) / 1.9e6;
					double fre = plotData[1][0][j];							// frequency
					double measured = plotData[1][1][j];							// new measurement
					double old = oldNoisefloorData[1][Helper.findNearest(oldNoisefloorData[0], fre)];			// old measurement at same frequencie
					
					test.add(new double[] {fre, fraction * measured +  (1.-fraction) * old});  // intorpolate betwin twho curves
				}
			} 

			for (int j=0; j<oldNoisefloorData[0].length; j++) {
				if (oldNoisefloorData[0][j]>2e6) {									// above 2MHz
					test.add(new double[] {oldNoisefloorData[0][j], oldNoisefloorData[1][j]});	// old measurement only
				} 
			} 

			
		} else {
			for (int j=0; j<plotData[1][0].length; j++) {
				if (plotData[0][0][j]<=2e6) {
					test.add(new double[] {plotData[1][0][j], plotData[1][1][j]});
				}				
			} 
		}
	
		
		lastRelativeNoisefloorData = new double[2][test.size()];

		for (int j=0; j<test.size(); j++) {
			lastRelativeNoisefloorData[0][j] =  test.get(j)[0];
			lastRelativeNoisefloorData[1][j] =  test.get(j)[1];
		}

		
		// The merged noise floor is smoothed with parameter 0.05.
		lastRelativeNoisefloorData = Helper.smooth(lastRelativeNoisefloorData, 0.05);

		
		return plotData;
	}
	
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
			// Stage 0 was reprogrammed with an overwritten size below 4096, so the axis is scaled
			// back by 4096/overwrite: 1024 gives 4096 points.
			if (k == 0 && ConfigManager.overwriteFFTSize[0] < 4096) {
				nFFT = nFFT * 4096 / ConfigManager.overwriteFFTSize[0];
			}

			// create f axis of the FFT
			for (int i = 0; i < nFFT; i++)
				freqList[i] = (i - 0.5) * Fs * 0.5 / (nFFT - 1);

			Complex[] fftA;
			
			// De-embedding uses the locking loop parameters of channel A; absoluteScale, true for
			// phase noise, enables it inside deembed.
			if (applyDeembed) {
				fftA = deembed(absoluteScale, new double[] { Locking.loopFnA, Locking.loopZetaA, nFFT, Fs }, nFFT, ffts.get(k), pwr);
			} else {
				fftA = ffts.get(k);
			}
			
			int nFreq = 0;
			// First bin at or above the stage's lower edge.
			while (nFreq < nFFT - 1 && freqList[nFreq] < stg.low[k])
				nFreq++;

			// Stops at the stage's upper edge, the end of the spectrum, or the first null entry;
			// de-embedding returns null entries past the input length.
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
		
		Collections.sort(listA, cp);
		Collections.sort(listA2, cp);
		Collections.sort(listPhaseA, cp);
		Collections.sort(listAbsA, cp);
		Collections.sort(listRealA, cp);
		Collections.sort(listImagA, cp);
		
		// Row 0 is the blended real/magnitude trace and row 1 the imaginary part, both in 10*log10
		// units; the extra arrays feed PhaseManager.
		double[][][] spc = new double[2][2][listA.size()];
		double[][] spcPhaseA = new double[2][listPhaseA.size()];
		double[][] spcAbsA = new double[2][listAbsA.size()];
		double[][] spcRealA = new double[2][listRealA.size()];
		double[][] spcImagA = new double[2][listImagA.size()];
		lastRelativeNoisefloorData = new double[2][listA.size()];
		for (int k = 0; k < listA.size(); k++) {
			spc[0][0][k] = listA.get(k)[0];
			spc[0][1][k] = 10 * Math.log10(listA.get(k)[1]);

			spc[1][0][k] = listA2.get(k)[0];
			spc[1][1][k] = 10 * Math.log10(listA2.get(k)[1]);

			spcPhaseA[0][k] = listPhaseA.get(k)[0];
			spcPhaseA[1][k] = listPhaseA.get(k)[1] * 180.0 / Math.PI;

			spcAbsA[0][k] = listAbsA.get(k)[0];
			spcAbsA[1][k] = 10 * Math.log10(listAbsA.get(k)[1]);

			spcRealA[0][k] = listRealA.get(k)[0];
			spcRealA[1][k] = 10 * Math.log10(listRealA.get(k)[1]);

			spcImagA[0][k] = listImagA.get(k)[0];
			spcImagA[1][k] = 10 * Math.log10(listImagA.get(k)[1]);
		}

		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));

		// Calibration always uses the low-band setting here and the IF queried from the device;
		// baseband measurements skip it.
		if (!basebandMeasurement) {
			double frequency = ConfigManager.getConfig().frequency;
			double twiceFreq = getCurrentDeviceIF();
			
			ConfigManager.cal.calibrateIntGain(frequency, pwr, sensor, ConfigManager.beatPower, preamp, twiceFreq, true, spc[0]);
			ConfigManager.cal.calibrateIntGain(frequency, pwr, sensor, ConfigManager.beatPower, preamp, twiceFreq, true, spc[1]);
			ConfigManager.cal.calibrateIntGain(frequency, pwr, sensor, ConfigManager.beatPower, preamp, twiceFreq, true, spcAbsA);
			ConfigManager.cal.calibrateIntGain(frequency, pwr, sensor, ConfigManager.beatPower, preamp, twiceFreq, true, spcRealA);
			ConfigManager.cal.calibrateIntGain(frequency, pwr, sensor, ConfigManager.beatPower, preamp, twiceFreq, true, spcImagA);
		}

		// When this flag is set (the caller passes true when board B is included) all five traces
		// are shifted by the gain plus the mean of both corrections; otherwise only the two plot
		// rows are shifted by the gain plus channel A's correction.
		if (onlyA) {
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
		// The caller's correlation and average counts arrive as availableCores and threadIndex and
		// are passed on as the spur limits of the thinout.
		spc[0] = cutAtOffsetRange(thinoutFreq100M(spc[0], minFreq, maxFreq, stg, true, true, pltInfo.axes.yUnit, onlyA, availableCores, threadIndex, null));
		spc[1] = cutAtOffsetRange(thinoutFreq100M(spc[1], minFreq, maxFreq, stg, false, false, pltInfo.axes.yUnit, onlyA, availableCores, threadIndex, null));
		
		// The phase-side traces are published unthinned and uncut.
		PhaseManager.setAllTrace(spcAbsA, spcPhaseA, spcRealA, spcImagA);
		
		List<double[]> lastRelativeIntermediateNoisefloorData = new ArrayList<double[]>();
		
		// New data is kept up to 100 MHz, blended into the old curve up to 200 MHz, and the old
		// curve is used above that.
		if (oldNoisefloorData != null) {
			// new data up to 100 MHz, blended into the old data up to 200 MHz, old data above
			for (int k = 0; k < spc[1][0].length; k++) {
				if (spc[0][0][k] <= 1e8) {
					lastRelativeIntermediateNoisefloorData.add(new double[] { spc[1][0][k], spc[1][1][k] });
				} else if (spc[0][0][k] <= 2e8) {
					// Weight of the new data: 1 at 100 MHz, 0 at 200 MHz; at 150 MHz it is 0.5.
					double a = (2e8 - spc[0][0][k]) / 1e8;
					double f = spc[1][0][k];
					double oldValue = oldNoisefloorData[1][Helper.findNearest(oldNoisefloorData[0], f)];
					lastRelativeIntermediateNoisefloorData.add(new double[] { f, a * spc[1][1][k] + (1 - a) * oldValue });
				}
			}
			for (int k = 0; k < oldNoisefloorData[0].length; k++) {
				if (oldNoisefloorData[0][k] > 2e8)
					lastRelativeIntermediateNoisefloorData.add(new double[] { oldNoisefloorData[0][k], oldNoisefloorData[1][k] });
			}
		} else {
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
		
		// Smoothing parameter 0 here, unlike getPlotData.
		lastRelativeNoisefloorData = Helper.smooth(lastRelativeNoisefloorData, 0);
		
		return spc;
	}
	
	/**
	 * Only analog boards of revision 3C or newer report the IF in use; older boards, or a failed
	 * parse, give 0.
	 */
	private double getCurrentDeviceIF() {
		if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3C)) {
			return ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_IF_USED).asDouble(0.0);
		} else {
			return 0.0d;
		}
	}
	
	/**
	 * Carrier frequencies below 1.3 GHz count as the low band.
	 */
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
		
		// Copies both rows so later changes to the source plot do not alter the shadow curve.
		double[][] srcCurve = new double[2][sourceCurve[0].length];
		System.arraycopy(sourceCurve[0], 0, srcCurve[0], 0, srcCurve[0].length);
		System.arraycopy(sourceCurve[1], 0, srcCurve[1], 0, srcCurve[1].length);
		return srcCurve;
	}
	
	/**
	 * Decimates the curve to about SHADOW_NPERDEC points per decade and offsets each point by
	 * -5*log10 of its stage weight plus the mapping term; returns null for a null or empty curve.
	 */
	private double[][] updateOldShadowCurve(double[][] curve, int[] weights, double[] mapping) {
		if (curve == null || curve[0].length < 1)
			return null;
		
		// Weight 100 maps to -10 dB and weight 1000 to -15 dB.
		double[] map = new double[weights.length];
		for (int i = 0; i < weights.length; i++) {
			map[i] = -5 * Math.log10(weights[i]);
		}
		final int N = SHADOW_NPERDEC;
		// Stride between kept points: 10000 points over 1 Hz..1 MHz (6 decades) give 10000/600 =
		// 16, and 10000/16+1 = 626 output points.
		int D = (int) (curve[0].length / (Math.log10(curve[0][curve[0].length - 1] / curve[0][0]) * N));
		double[][] oldCurve = new double[2][curve[0].length/D+1];
		
		for (int i = 0; i < oldCurve[0].length; i++) {
			int n = i * D;
			if (n >= curve[0].length)
				n = curve[0].length - 1;
			
			// Stage index from the decade: 200 kHz gives 5-5 = 0 and 50 Hz gives 5-1 = 4, clamped
			// to 0..6.
			int octLevel = 5 - (int) Math.log10(curve[0][n]);
			if (octLevel < 0)
				octLevel = 0;
			else if (octLevel > 6)
				octLevel = 6;
			
			oldCurve[0][i] = curve[0][n];

			// Each kept point is the mean of a 3-wide window around it, plus the two offsets.
			oldCurve[1][i] = Helper.getWindowMean(curve[1], n, 3) + map[octLevel] + mapping[octLevel];
		}
		
		return oldCurve;
	}
	
	/**
	 * Converts one channel's FFT to {frequency, magnitude}, scaled by 1/L, or with levelAdjust
	 * also divided by 10^(adj/20); a correction of 6 dB roughly halves the magnitude. Bin i sits
	 * at Fs*(i+1)/L.
	 */
	@Deprecated
	protected Complex[][] convertSingleChannelFFT(ConnectionManager.Board source, 
			Complex[] sigamp, int L, double Fs) {
		
		int k = source == ConnectionManager.Board.A ? 0 : 1;
		// Index 0 holds the correction of board A; any other board uses index 1.
		double adjustedCalibration = 1.0 / L / Math.pow(10.0, levelAdjustment[k] / 20.0);
		Complex FFTCalibrationF = levelAdjust ? new Complex(adjustedCalibration, 0) : new Complex(1.0 / L, 0);

		Complex[][] spc = new Complex[2][sigamp.length];
		for (int i = 0; i < sigamp.length; i++) {
			spc[0][i] = new Complex(Fs * (i + 1.0) / L, 0);
			spc[1][i] = sigamp[i].multiply(FFTCalibrationF);
			spc[1][i] = new Complex(spc[1][i].abs(), 0);
		}

		return spc;
	}

	/**
	 * Converts a {frequency, complex} array to {frequency, 20*log10 magnitude}. For BOTH the
	 * square root is taken first, which halves the dB value; an array that is not two rows gives
	 * null.
	 */
	@Deprecated
	protected double[][] convertTodBm(Complex[][] spc, ConnectionManager.Board source) {
		if (spc == null || spc.length != 2)
			return null;

		boolean correction = source == ConnectionManager.Board.BOTH;
		double[][] ff = getAmplitude(spc);

		if (correction) {
			for (int i = 0; i < ff[0].length; i++) {
				ff[1][i] = Math.sqrt(ff[1][i]);
			}
		}

		double R = 1.0;

		for (int i = 0; i < ff[0].length; i++) {
			ff[1][i] = 20 * Math.log10(ff[1][i] * Math.sqrt(R));
		}

		return ff;
	}

	/**
	 * Real part of row 0 becomes the frequency and the magnitude of row 1 the amplitude; an array
	 * that is not two rows gives null.
	 */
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

	/**
	 * Returns B minus A per bin after each is scaled by 1/L and, with levelAdjust, by a factor
	 * taken from levelAdjustment; bin i sits at Fs*(i+1)/L.
	 */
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
			spcn[1][i] = sigampB[i].multiply(FFTCalibrationF[0]);
			spcn[1][i] = spcn[1][i].subtract(sigampA[i].multiply(FFTCalibrationF[1]));
		}

		return spcn;
	}

	/**
	 * For each trace set k, joins the under points with thr[0] <= f < thr[1] and then the over
	 * points with thr[1] <= f < thr[2], trimmed to the points taken. With thresholds {10, 1000,
	 * 1e5} the result runs from 10 Hz to just below 100 kHz.
	 */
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
			
			// These skip loops have no bounds check, so each input must hold a point at or above
			// its threshold.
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

			// The merged buffer holds both inputs; only the points actually taken are copied out.
			mrg[k] = new double[2][nu];

			for (int iu = 0; iu < nu; iu++) {
				mrg[k][0][iu] = merged[k][0][iu];
				mrg[k][1][iu] = merged[k][1][iu];
			}
		}

		return mrg;
	}

	/**
	 * Interpolation choices of the thinout methods; both methods here select LINEAR.
	 */
	private static enum ThinoutMethod {
		LINEAR, STATISTICAL_SIMULATION, NEAREST_NEIGHBOUR
	};

	/**
	 * Window functions with localized labels; toString returns the label so the enum can be shown
	 * in UI lists.
	 */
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
		// Null, malformed or empty input is returned unchanged, without spur detection.
		if (inputData == null || inputData.length != 2 || inputData[0] == null || inputData[0].length == 0)
			return inputData;

		// Prepares the spur detection
		if (newSpurList) {
			// The new list replaces the field and is handed to SpurDetector before detection, so
			// detectSpurs and cutAtOffsetRange work on the same list.
			spur2List = new ArrayList<Spur2>();
			SpurDetector.setSpurList(spur2List);
		}

		long t0 = System.currentTimeMillis();

		// Spurs are detected on the full-resolution input before thinning.
		if (addSpur)
			SpurDetector.detectSpurs(inputData, unit, interpolationEnabled, maxSpurs, maxSpursPerSlice);


		// Expands the freq range a bit
		freqStart = freqStart * 0.95;
		// Widens the range by 5% on each side: 10 Hz..1 MHz becomes 9.5 Hz..1.05 MHz.
		freqStop = freqStop * 1.05;

		// The decade bounds serve only as a sanity check of the range order here.
		int d1 = (int) (Math.floor(Math.log10(freqStart)));
		int d2 = (int) (1d + Math.floor(Math.log10(freqStop)));
		double nDecades = (double) (d2 - d1);

		if (nDecades < 0) {
			Log.w("illegal input order: %fHz-%fHz -> %d-%d -> nDec = %f", freqStart, freqStop, d1, d2, nDecades);
			return inputData;
		}

		
		/// Build the new Frequency array
		
		
			List<Double> listDouble = new ArrayList<Double>();

			// Builds the grid per stage: up to three decades of log-spaced points around the
			// stage's middle frequency, kept only inside both the stage band and the widened
			// range.
			for (int i = 0; i < staging.stages; i++) {
				double midFreq = (staging.low[i] + staging.high[i]) / 2;
				// Decade of the middle frequency: a middle of 2750 Hz gives (int)(5+3.44)-5 = 3.
				// The +5 keeps the truncation correct for middle frequencies down to 1e-5 Hz.
				int decade = -5 + (int) (5 + Math.log10(midFreq));
				// Points per decade scale with the stage's overwritten FFT size: 512 gives 200 and
				// 1024 gives 400.
				int N = 200 * ConfigManager.overwriteFFTSize[i] / 512;

				for (double m = -N; m < 2 * N; m++) {
					double freq = Math.pow(10, decade) * Math.pow(10, m / N);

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
		// Extra frequencies supplied by the caller are added to the grid as they are.
		if (fError != null)
			listDouble.addAll(fError);
			

		// Sorting merges the stage grids; points on shared stage edges may appear twice.
		Collections.sort(listDouble);

		int Nelements = listDouble.size();
		double[] xy_FreqBuf = new double[Nelements]; // temp buffer
		for (int i = 0; i < Nelements; i++)
			xy_FreqBuf[i] = listDouble.get(i);

		
		double[][] thinnedOut = new double[2][Nelements]; // data for output
		// Starts at 1 so the linear interpolation can read the point before it.
		int inputIndex = 1;
		int N = 50;
		
		// Initial window of up to 50 input indices for the polynomial fit of the statistical
		// branch.
		List<Integer> avgIndexList = new ArrayList<Integer>();
		for (int i = 0; i < N && i < inputData[0].length; i++)
			avgIndexList.add(i);

		
		// Input indices of detected spurs, skipped when the fit window moves.
		Set<Integer> spurIndex = new HashSet<Integer>();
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

			// Advances to the first input point at or above the output frequency, stopping at the
			// last input index.
			while (inputIndex < inputData[0].length - 1 && inputData[0][inputIndex] < outputFreq)
				inputIndex++;

			// 2nd Order Polynomial Fit
			if (fAvg == ThinoutMethod.STATISTICAL_SIMULATION) {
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

					stdDev = Math.sqrt(stdDev / (avgIndexList.size() - 1));

					outputPSD = reg[0] * outputFreq * outputFreq + reg[1] * outputFreq + (reg[2]) + rand.nextGaussian() * 0.5 * stdDev;
				}
			}

			else if (fAvg == ThinoutMethod.LINEAR) {
				// Linear interpolation between the bracketing input points: halfway between (100,
				// -120) and (200, -130) gives -125. Beyond the last input point the same line is
				// extrapolated.
				inputFreq = inputData[0][inputIndex - 1];
				inputPSD = inputData[1][inputIndex - 1];
				outputPSD = inputPSD + (outputFreq - inputFreq) / (inputData[0][inputIndex] - inputFreq) * (inputData[1][inputIndex] - inputPSD);
			}
			else if (fAvg == ThinoutMethod.NEAREST_NEIGHBOUR)
				outputPSD = inputData[1][inputIndex];
			
			
			// When a spur sits at the input index used for this point, its replacement value is
			// written instead.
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

		// The spur list is cleaned up against the thinned output.
		if (addSpur)
			SpurDetector.cleanUpSpurList(thinnedOut);

		return thinnedOut;
	}

	/**
	 * Resamples a trace onto a fixed log grid of POINTS_PER_DECADE points per decade within the
	 * widened range, interpolating linearly and replacing values at spur indices; spur detection
	 * and list reset work as in thinoutFreq100M.
	 */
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
		
		int N = POINTS_PER_DECADE;
		// Room for one point per grid step across all decades plus one; for 10 Hz..1 MHz widened
		// to 9.5 Hz..1.05 MHz, d1 = 0 and d2 = 7, so 1401 slots.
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
		// Trims the grid buffer to the points inside the range.
		double[] xy_FreqBuf2 = new double[Nelements];
		System.arraycopy(xy_FreqBuf, 0, xy_FreqBuf2, 0, Nelements);
		
		double[][] thinnedOut = new double[2][Nelements]; // data for output
		int inputIndex = 1;
		// N is reused as the size of the fit window.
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

			// Advances to the first input point at or above the output frequency, stopping at the
			// last input index.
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

					stdDev = Math.sqrt(stdDev / (avgIndexList.size() - 1));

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

		// The spur list is cleaned up against the unthinned input here.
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
		// Picks samples at evenly spaced indices floor(i*length/newSamples): 1000 samples reduced
		// to 100 take indices 0, 10, ..., 990. When newSamples exceeds the length, samples repeat.
		if (inputData.length != 2)
			return inputData;

		if (newSamples == inputData[0].length) {
			// simply copy input to output
			double[][] output = new double[2][newSamples];
			System.arraycopy(inputData[0], 0, output[0], 0, newSamples);
			System.arraycopy(inputData[1], 0, output[1], 0, newSamples);
			return output;
		}

		// A matching length was copied above, so skip differs from 1 here.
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
		// Returns a one-sided magnitude spectrum of evenly sampled data, or null for fewer than
		// two samples or a zero time step. The input's amplitude row is windowed in place by
		// fft_complex.
		double fStop;
		if (inputData[0].length > 1)
			fStop = inputData[0][1] - inputData[0][0];
		else
			fStop = 0;
		
		if (fStop == 0)
			return null;
		
		// fStop holds the time step, so fStart is the sampling rate.
		double fStart = 1 / fStop;
		Complex[] fftResult = fft_complex(inputData, deembedEnable, true, delayTable, delay);
		if (fftResult == null)
			return null;

		int timeLength = inputData[0].length;
		double[][] tempResult = new double[2][fftResult.length];
		double factor = 1d / (double) fftResult.length;

		for (int i = 0; i < fftResult.length; i++) {
			double rei = factor * fftResult[i].abs();

			// Bin i sits at fs*(i+1)/L: with a 1 µs step and 1000 samples the bins are 1 kHz, 2
			// kHz and so on; magnitudes are divided by the number of bins, L/2.
			tempResult[0][i] = (fStart * (i + 1d)) / timeLength;
			tempResult[1][i] = rei;
		}
		return tempResult;
	}

	protected Complex[] fft_complex(double[][] inputData, boolean deembedEnable, boolean useBlackmanHarris,
			double[] delayTable, double delay) {
		// True selects the Blackman-Harris window, false no window.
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
		// Row 1 of the input is changed in place: the mean is removed and the window applied
		// before the transform.
		int L = inputData[1].length;
		windowing_dcremoval(inputData, window);

		// Interleaved real/imaginary buffer for the JTransforms complex transform, with zero
		// imaginary parts.
		double[] fftBuffer = new double[2 * L];
		for (int i = 0; i < L; i++) {
			fftBuffer[2 * i] = inputData[1][i];
			fftBuffer[2 * i + 1] = 0;
		}
		DoubleFFT_1D dfft = new DoubleFFT_1D(L);
		dfft.complexForward(fftBuffer);
		// Keeps bins 0..L/2-1; for real input the upper half mirrors these.
		Complex[] fftResult = new Complex[L / 2];
		// keeps the first half of the spectrum
		for (int i = 0; i < L / 2; i++) {
			fftResult[i] = new Complex(fftBuffer[2 * i], fftBuffer[2 * i + 1]);
		}

		// The delay argument is passed on as deembed's last parameter.
		return deembed(deembedEnable, delayTable, L / 2, fftResult, delay);
	}

	/**
	 * Removes the mean from the amplitude row and multiplies it by the chosen window with a fixed
	 * scale factor, in place.
	 */
	private void windowing_dcremoval(double[][] inputData, WindowFunction window) {
		int L = inputData[1].length;
	
		initCosTable();
		
		// DC-removal
		double sum = 0;
		// The mean is removed before windowing, so the window does not shape a DC offset into
		// low-frequency bins.
		for (int i = 0; i < L; i++) {
			sum += inputData[1][i];
		}
		sum /= L;
		for (int i = 0; i < inputData[1].length; i++) {
			inputData[1][i] -= sum;
		}

		float[] ck;
		// Hann uses Math.cos directly with a period of L-1 samples; the other windows use the
		// cosine table.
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
			// Table index n*NcosTable/L: for L = 1024 the stride is 8, so n = 100 reads entry 800,
			// the cosine of 2π*100/1024. Harmonic terms wrap modulo the table length.
			double factor = NcosTable * 1d / L;
			double false_power_bh = 1.9689;
			for (int n = 0; n < L; n++) {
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
			// Same table lookup as Blackman-Harris, with the Nutall coefficients and the same
			// scale factor.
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
			// Harmonic k of the flat-top window reads index i*fac*k modulo the table length.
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
				inputData[1][i] = false_power_248 * tmpValue * inputData[1][i] / 2.3772 / 1.12 ;
			}
			break;
		}

	}

	/**
	 * Returns L bins where each bin below ten times the corner frequency is multiplied by the
	 * squared inverse of a second-order high-pass magnitude; other bins pass unchanged. Correction
	 * runs only when enable is set and delayTable holds {natural frequency, damping, FFT size,
	 * sampling rate}. Bins beyond the input length stay null, which stops the bin loop in
	 * getPlotData100M.
	 */
	private Complex[] deembed(boolean enable, double[] delayTable, int L, Complex[] fftResult, double loopBW) {
		Complex[] thinnedOut = new Complex[L];
		
		// setting deembed parameters
		double roll2Fc = 0;
		double dampingFactor = 0;
		double Fseq = 0;
		double failsafe = 0;

		// The corner is 1.1 times the given natural frequency, and Fseq is twice the FFT size, so
		// omega below is 2π times the bin frequency fS*Np/(2*nFFT).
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
		
		// The extra shaping below applies only with the internal low-noise reference on board A.
		if (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_LOWNOISE)
			parallelOutput = true;
		
		double wc = 2 * Math.PI * roll2Fc;
		int n = fftResult.length;
		for (int Np = 0; Np < Math.min(n, L); Np++) {
			// For fS 12500 Hz and 512 points, bin 10 is at 12500*10/1024, about 122 Hz.
			double omega = 2 * Math.PI * failsafe * Np / Fseq;
			// Correction stops at omega = 10*wc, i.e. ten times the corner frequency.
			if (enable && (omega < (20 * Math.PI * roll2Fc))) {
				// inverse of the 2nd order high-pass magnitude response
				double df = 2 * dampingFactor * dampingFactor - 1;
				// bk = sqrt(wc^4 + omega^4 + 2(2ζ²-1)wc²omega²)/omega². With ζ = 0.707 the middle
				// term is about 0, so at omega = wc bk is √2 and the applied factor bk² is 2.
				double bk = 1 / (omega * omega
						/ (Math.sqrt(wc * wc * wc * wc + (omega * omega * omega * omega) + (df * 2 * wc * wc * omega * omega))));

				// Above 0.9 wc, and for corners above 3 Hz, bk is reduced by shift/(0.1dx²+1),
				// where dx is omega/(2wc) or its inverse, whichever is at least 1.
				if (parallelOutput == true && omega > 0.9 * wc && roll2Fc > 3) {
					double shift = Math.sqrt(roll2Fc - 3) * 0.01;
					double dx = (omega / (2 * wc) < 1) ? 1 / (omega / (2 * wc)) : omega / (2 * wc);
					bk = bk * (1 - shift / (0.1 * dx * dx + 1));
				}

				Complex correction = new Complex(bk * bk, 0);

				// The squared factor is applied to the complex value, so the phase is unchanged.
				thinnedOut[Np] = fftResult[Np].multiply(correction);
			} else
				thinnedOut[Np] = fftResult[Np];
		}
		
		return thinnedOut;
	}

	/**
	 * Fills cosTable with cos(2πk/NcosTable) on the first call only; later calls return at once.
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
		// Both inputs are windowed in place, and they must have the same length.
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
		// Buffer index of the last complex value; bin i is combined with its mirror bin N-1-i read
		// from NM2-2i.
		int NM2 = 2 * (N - 1); // index of the last complex value in the buffer
		Complex[][] C = new Complex[2][N / 2];
		for (int i = 0; i < N/2; i++) {
			double re1 = fftBuffer[2 * i];
			double im1 = fftBuffer[2 * i + 1]; // I
			double re2 = fftBuffer[NM2 - 2 * i];
			double im2 = fftBuffer[NM2 - 2 * i + 1]; // Q

			// Separates the spectra: I = (X[i] + conj X[mirror])/2 and Q = (X[i] - conj
			// X[mirror])/(2j).
			double reI = (re1 + re2) * inv2;
			double imI = (im1 - im2) * inv2;

			double reQ = (im1 + im2) * inv2;
			double imQ = -(re1 - re2) * inv2;

			C[0][i] = new Complex(reI, imI);
			C[1][i] = new Complex(reQ, imQ);
		}

		// Each channel is de-embedded with its own table.
		C[0] = deembed(deembedEnable, delayTable1, N/2, C[0], delay);
		C[1] = deembed(deembedEnable, delayTable2, N/2, C[1], delay);

		return C;
	}
	
	
	/**
	 * Converts {frequency, voltage} to {frequency, dB}: 20*log10(V*sqrt(10)) minus the bandwidth
	 * term 10*log10(Fs/2/N). The sampling rate is divided by divide and halved again for window 2
	 * with divide 1; an input that is not two rows gives null.
	 */
	@Deprecated
	protected double[][] convertTodBm(double[][] Vfft, int FFTLength, double divide, double window){
		if (Vfft == null || Vfft.length != 2)
			return null;
		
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
		// Frequencies are copied unchanged; only the amplitude is converted.
		for (int i = 0; i < Vfft[0].length; i++) {
			Vrms[0][i] = Vfft[0][i];
			tmpValue = Vfft[1][i] * img_factor;
			Vrms[1][i] = 20 * Math.log10(tmpValue) - that_RBW;
		}
		return Vrms;
	}

	/**
	 * Subtracts a dB offset from every amplitude in place: -100 with an offset of 20 becomes -120.
	 * Null or malformed input is ignored.
	 */
	protected void adjustLevel(double[][] data, double thisRBW) {
		if (data == null || data.length != 2)
			return;

		int N = data[0].length;
		for (int i = 0; i < N; i++) {
			data[1][i] -= thisRBW; 
		}
	}

	/**
	 * Replaces each dB value y with 20*log10(3*10^(y/20) + 10^-3.5) in place: -70 becomes about
	 * -58.0.
	 */
	@Deprecated
	protected void removeRefNoise(double[][] xy) {
		if (xy == null || xy.length != 2)
			return;
		final int N = xy[0].length;
		Log.d("Horrror");
		for (int i = 0; i < N; i++) {
			double P = 20 * Math.log10(Math.pow(10, xy[1][i] / 20.) * 3 + Math.pow(10, -3.5));
			xy[1][i] = P;
		}
	}

	/**
	 * Always false in the shown code, since measSuccessful is only set in the constructor.
	 */
	@Deprecated
	public boolean isMeasurementSuccessful() {
		return measSuccessful;
	}

	/**
	 * Cuts the area of measured plot to the specified settings
	 * 
	 * @param xy The rawXY data
	 * @return The rawXY data cuted to the specified area in the settings
	 */
	protected double[][] cutAtOffsetRange(double[][] xy) {
		// Cuts a trace to the configured offset range, keeping one point outside each limit,
		// removes spurs outside the range from spur2List, and replaces the last amplitude by the
		// mean of the two before it. Null, malformed or empty input is returned unchanged.
		Config c = ConfigManager.getConfig();

		// check
		if (xy == null || xy.length != 2 || xy[0].length == 0) {
			return xy;
		}

		final double fMin = c.getOffsetMin();
		double fMax = c.getOffsetMax();

		// Account for the detector pulse resonance
		if (c.isPulsedEnabled()) {
			// With pulsed mode enabled, both branches cap the upper limit at the pulse rate, and
			// then at 5 MHz.
			if (ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.APN_MEASUREMENT) {
				fMax = Math.min(fMax, c.getSigDetConfig().plsRt);
			}else {
				fMax = Math.min(fMax, c.getSigDetConfig().plsRt);
			}
			fMax = Math.min(5e6, fMax);
		}
		final double rangeLimits[] = { fMin, fMax };
		double[][] cutXY;

		// check whether nothing to cut
		if (rangeLimits[0] >= rangeLimits[1]) {
			// An empty or inverted range yields an empty trace and leaves the spur list unchanged.
			cutXY = new double[2][0]; // empty data
			return cutXY;
		} else {
			final int N = xy[0].length;
			// find index range to cut
			int idxMin = 0;
			while (idxMin < N && xy[0][idxMin] <= rangeLimits[0]) idxMin++;
			// Steps back to the last point at or below the lower limit: for x {1, 10, 100, 1000}
			// and a range 10..500 this is index 1.
			idxMin--;
			if (idxMin < 0) {
				idxMin = 0;
			}
			if (idxMin >= N)
				return new double[2][0]; // empty data

			int idxMax = N - 1;
			while (idxMax > 0 && xy[0][idxMax] >= rangeLimits[1]) idxMax--;
			// Steps forward to the first point at or above the upper limit; in the same example
			// index 3, so the result is {10, 100, 1000}.
			idxMax++;
			if (idxMax > N - 1)
				idxMax = N - 1;
			if (idxMax < 0)
				return new double[2][0]; // empty data

			// cut the data
			cutXY = new double[2][idxMax - idxMin + 1];
			// Copies the inclusive index range of both rows.
			System.arraycopy(xy[0], idxMin, cutXY[0], 0, idxMax - idxMin + 1);
			System.arraycopy(xy[1], idxMin, cutXY[1], 0, idxMax - idxMin + 1);
		}

		// cut the spur list
		for (Iterator<Spur2> iter = spur2List.iterator(); iter.hasNext();) {
			// Spurs outside the range are removed from the shared list, not only from this trace.
			Spur2 s = iter.next();
			if ((s.getSpurFrequency() < rangeLimits[0]) || (s.getSpurFrequency() > rangeLimits[1]))
				iter.remove();
		}

		// replace the last point by the mean of the two points before it
		final int idxLast = cutXY[1].length - 1;
		// With amplitudes ending -100, -102, -90 the last value becomes -101; traces of fewer than
		// three points are left as they are.
		if (idxLast >= 2) {
			cutXY[1][idxLast] = Helper.getMean(new double[] { cutXY[1][idxLast - 1],
					cutXY[1][idxLast - 2] });
		}

		return cutXY;
	}

	/**
	 * The method adjustGain is needed to adjust the gain of the system automatically. Starting from an initial gain,
	 * the gain is lowered step by step. After each step the gain is set, the data is acquired and is checked to see if
	 * a saturation occurs or not
	 * @param board the board(s) to adjust
	 * @param meas settings for reading the time samples, defaults are used if null
	 */
	public void adjustGain(ConnectionManager.Board board, MeasurementSettings meas) {
		// The settings passed in are cloned, so the caller's object is not changed.
		MeasurementSettings m = meas == null ? new MeasurementSettings(1024, 2, 1) : meas.clone();
		double min = ConnectionHandler.getCurrentDevice().getMinMixerVolt();
		double max = ConnectionHandler.getCurrentDevice().getMaxMixerVolt();
		double minTrc = -1.0, maxTrc = 1.0;
		// get time signal
		if (board.contains(ConnectionManager.Board.B))
			m.ch = 2;
		else
			m.ch = 1; // A and BOTH
		// Default capture of 1024 samples at divider 64; in pulsed mode the minimal settings found
		// by PULSED_performBeatRead are used instead, which replaces the 512*128 and 32 assigned
		// just before.
		m.N = 1024;
		m.div = 64;
		// The earlier minimal status is required here, so PULSED_performBeatRead must have run
		// before in pulsed mode.
		if (ConfigManager.getConfig().isPulsedEnabled()) {
			m.N = 512 * 128;
			m.div = 32;

			m.N = PhNMeasurement.CurrentStatus.minimal.N;
			m.div = PhNMeasurement.CurrentStatus.minimal.div;
		}
		ConfigManager.printMessage(eStat.START_ADJUST_LNA, board);
		long tStart = System.currentTimeMillis();
		final double dgainMax = 60.0;
		double gainBest = 0.0;
		Config c = ConfigManager.getConfig();
		// At most two passes, stopping earlier once a gain of at least 32 dB has been found.
		for (int loop = 0;; loop++) {
			if (loop == 2 || gainBest >= 32.0) {
				break;
			}
			// Start gain depends on the analog board, pulsed mode, baseband mode and the carrier:
			// below 7, 4 and 2 MHz it drops to 20, 10 and 0 dB.
			double gainS = 50;
			double gainD = 12.0;

			// spacial Dgain for analog20GHz
			if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3B)) {
				gainS = 50;
				gainD = 10.0;
				if (ConfigManager.getConfig().isPulsedEnabled()) {
					gainS = 20;
					gainD = 10.0;
				}
			}
			if (ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.BB_MEASUREMENT) {
				gainS = 36;
				if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3B))
					gainS = 30;
			}

			// Later thresholds override earlier ones, so 1 MHz ends at 0 dB.
			if (c.frequency < 7e6)
				gainS = 20;
			if (c.frequency < 4e6)
				gainS = 10;
			if (c.frequency < 2e6)
				gainS = 0;
			// time range
			if (!board.contains(ConnectionManager.Board.B))
				ConfigManager.setTimeTrace(null, new APAxes(Lang.get(Lang.Str.MAIN_TIME_XLABEL),
						Lang.get(Lang.Str.MAIN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN,
						ISample.eScale.LIN, null, null), minTrc, maxTrc,
						2, false);

			double[][][] trc = null;

			// Steps the gain down by gainD while the trace saturates: from 50 dB in steps of 10 it
			// tries 50, 40, 30 and 20 and leaves the loop at 10.
			boolean sat = true;
			final double dGain = gainD;
			Log.i("adjustGain(): start %f dB", gainS);
			double gain = gainS;
			// A start gain below 20 dB skips the loop, so no capture is made and the gain stays at
			// the start value.
			while (gain >= 20.0) {
				// set gain
				ConnectionHandler.sendCommand(board,
						SCPI.getGainCommand().addParameter(String.format("%.0f", gain)));
				final double gainR = ConnectionHandler.getCurrentGain();
				Log.i("adjustGain(): set gain %f dB  read from dev= %f dB", gain, gainR);

				trc = null;
				double[][][] trcTmp;
				// get trc till no result
				for (int iter = 0; iter < 3; iter++) {
					// Up to three captures are taken and the last successful one kept; a stop
					// request returns at once.
					trcTmp = readTimeSamples(m.N, m.div, 2);
					if (checkStopMeasurement(false)) {
						return;
					}
					if (trcTmp == null) {
						continue;
					}
					trc = trcTmp;
					ConfigManager.setTimeTrace(trc[0],
							new APAxes(Lang.get(Lang.Str.MAIN_TIME_XLABEL), Lang.get(Lang.Str.MAIN_TIME_YLABEL),
									ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN,
									ISample.eScale.LIN, null, null),
							minTrc, maxTrc, 1, false);
					if (board.contains(ConnectionManager.Board.B)) {
						ConfigManager.setTimeTrace(trc[1],
								new APAxes(Lang.get(Lang.Str.MAIN_TIME_XLABEL), Lang.get(Lang.Str.MAIN_TIME_YLABEL),
										ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN,
										ISample.eScale.LIN, null, null),
								minTrc, maxTrc, 2, false);
					}
				}
				// No usable capture stops the measurement with an LNA error, plus a connection
				// error when disconnected.
				if (checkStopMeasurement(false) || trc == null) {
					parent.stopMeasurement();
					ConfigManager.printMessage(eStat.ERR_ADJUST_LNA, board);
					if (!ConnectionHandler.isConnected())
						ConfigManager.printMessage(eStat.ERR_CONNECTION, ConnectionManager.Board.NONE);
					return;
				}

				// check saturation
				if (c.frequency < 7e6) {
					// Below 7 MHz the first gain that yields a capture is kept without a
					// saturation check.
					break;
				}
				// Saturation is tested on channel A, and on B only when A passes and board B is in
				// use.
				sat = isSaturated(trc[0][1], gainR);
				if (!sat && board.contains(ConnectionManager.Board.B)) {
					sat = isSaturated(trc[1][1], gainR);
				}
				// Saturated: try the next lower gain.
				if (sat) {
					gain -= dGain;
					continue; // while
				}
				ConfigManager.setTimeTrace(trc[0],
						new APAxes(Lang.get(Lang.Str.MAIN_TIME_XLABEL), Lang.get(Lang.Str.MAIN_TIME_YLABEL),
								ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN,
								ISample.eScale.LIN, null, null),
						minTrc, maxTrc, 1, false);
				if (board.contains(ConnectionManager.Board.B)) {
					ConfigManager.setTimeTrace(trc[1],
							new APAxes(Lang.get(Lang.Str.MAIN_TIME_XLABEL), Lang.get(Lang.Str.MAIN_TIME_YLABEL),
									ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN,
									ISample.eScale.LIN, null, null),
							minTrc, maxTrc, 2, false);
				}
				break; // while
			} // while gain
			// Keeps the best gain over the passes; a pass that ran out of steps contributes its
			// last value below 20 dB.
			if (gain > gainBest)
				gainBest = gain;
			Log.i("adjustGain(): best gain %f dB  ", gain);
		} // loop
		// Gains below 20 dB are raised to 20 dB before being sent.
		double gain = gainBest;
		// The gain is sent here and again on the following line with the same value.
		if (gain < 20) {
			gain = 20;
			ConnectionHandler.sendCommand(board, SCPI.getGainCommand().addParameter(String.format("%.0f", gain)));
		}
		// set gain  SCPI.gain
		ConnectionHandler.sendCommand(board, SCPI.getGainCommand().addParameter(String.format("%.0f", gain)));
		// check if automatic adjusting was unsuccessful
		if (gain < 20 && !ConfigManager.getConfig().isPulseDetected()) {
			parent.stopMeasurement();
			ConfigManager.printMessage(eStat.ERR_ADJUST_LNA, board);
			return;
		}
		// Reads back the gain the device actually applied for the log and the message.
		final double gainS = ConnectionHandler.getCurrentGain();
		Log.i("adjustGain(): finished with gain=%.0fdB (%s)", gainS, m);
		ConfigManager.printRawMessage(String.format("SET GAIN TO  = %.0f  dB", gainS));
		ConfigManager.printMessage(eStat.DONE_ADJUST_LNA, board,
				(System.currentTimeMillis() - tStart) / 1000.0);
	}

	/**
	 * The method isSaturated checks whether a time sequency is within allowed mV after setting & changing
	 * the LNA gain the method can be used for signal saturation checking
	 * @param trcY- trace 1dim
	 * @param gain- Gain setup in the instrument for the returned sequency
	 * @return true if a sample is out of band, false otherwise
	 */
	protected boolean isSaturated(double[] trcY, final double gain) {
		// Allowed window of ±0.2 V, widened to ±0.5 V below 20 dB gain; any sample outside it
		// counts as saturation.
		double minTrc = -0.2;
		double maxTrc = 0.2;
		if (gain < 20) {
			minTrc = -0.5;
			maxTrc = 0.5;
		}
		for (int i = 0; i < trcY.length; i++) {
			if (trcY[i] < minTrc || trcY[i] > maxTrc)
				return true;
		}
		return false;
	}

	protected List<Spur> ATE_readSpurs(double[][]_xy) {

		List<Spur> ret = new ArrayList<Spur>();
		// 1. read spur data
		double[] spurF = ConnectionHandler.readBinaryFloatList(SCPI.CMD_CALC_SPUR_OFFSET);
		// Spur offsets and levels are read as two lists; only the indices present in both are
		// used.
		double[] spurP = ConnectionHandler.readBinaryFloatList(SCPI.CMD_CALC_SPUR_DATA);

		for (int i = 0; i < spurF.length && i < spurP.length; i++) {
			double xSpur = spurF[i];
			double ySpur = spurP[i];
			// Reference value used when no trace is given or the spur lies outside it.
			double phNRef = 100;
			if (_xy != null) {
				int N = _xy[0].length;
				// Interpolates the trace linearly at the spur offset and stores the spur level
				// minus that value.
				if (_xy[0][0] <= xSpur && _xy[0][N - 1] >= xSpur)
					for (int k = 0; k < N - 1; k++) {
						// P(xSpur)
						if (_xy[0][k] <= xSpur && _xy[0][k + 1] >= xSpur) {
							// Trace points (1000, -120) and (2000, -130) with a spur at 1500 Hz
							// and -80 give an interpolated -125 and a stored 45; the third Spur
							// argument, -80 - 45, equals the interpolated -125.
							phNRef = ySpur - (_xy[1][k] * (_xy[0][k + 1] - xSpur) + _xy[1][k + 1] * (xSpur - _xy[0][k]))
									/ (_xy[0][k + 1] - _xy[0][k]);
							break;
						}
					}
			}
			if (i < spurP.length) // som e times device rerun wrong arrays
				ret.add(new Spur(spurF[i], phNRef, spurP[i] - phNRef, spurP[i], spurP[i], 1));
		}
		return ret;
	}


	/**
	 * Measure the phase noise with the ATE commands of the device and pass the intermediate results to the plot
	 * @param board
	 * @return
	 * @throws IOException
	 */
	protected double[][] ATE_performMeasurement(ConnectionManager.Board board, APAxes refAxes, boolean showAllTraces,
			PlotDataset2.PlotMeasurementType type, int _corr, int _averages) throws IOException {
		// Runs a phase-noise measurement entirely on the device's ATE engine and polls
		// intermediate results until the device reports the requested averages and correlations.
		// Each result is shown with plot info built from device queries; a stop returns null, and
		// the finally block always aborts the device measurement.
		double[][] rawXY = null;
		try {
			// Offset range, points per decade, correlations and averages are sent before the
			// measurement is started.
			ConnectionHandler.measurementMillis = 0;
			// set axes unit
			refAxes.xUnit = ISample.eUnit.Hz;
			// refresh config
			ConfigManager.refreshConfig(Config.GuiUpdate.OFFSET_RANGE);
			Config config = ConfigManager.getConfig();

			// get parameters
			double fMin, fMax;
			fMin = config.getOffsetMin();
			fMax = config.getOffsetMax();
			// Held as doubles for formatting and for comparing with the progress counts read back
			// from the device.
			final double corr = _corr;
			final double averages = _averages;

			// set correlation and averages
			int averagesR;
			int corrR;

			// Points per decade requested from the device for the result grid.
			final int pointsPerDecade = 250;
			// set PPD
			ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL).asString(); // empty queue!
			// The error queue was read first so errors left over from earlier commands are not
			// taken as measurement errors.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_PN_PPD.addParameter(String.format("%d", pointsPerDecade)));
			// offset range
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_PN_OFFSET_MIN.addParameter(String.format("%.1f", fMin)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_PN_OFFSET_MAX.addParameter(String.format("%.1f", fMax)));
			// correlation settings
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_PN_CORR.addParameter(String.format("%.0f", corr)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_PN_AVER.addParameter(String.format("%.0f", averages)));
			Log.i("ATE: performMeasurement with corr=%.0f, avg=%.0f, %s-%s", corr, averages, UnitConverter.freq2Str(fMin),
					UnitConverter.freq2Str(fMax));

			// set options
			// set detector to always
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_DET_FREQ.addParameter("ALW"));
			// Detection steps are set to run always, and loop settings to automatic.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_PN_DET_ASET.addParameter("ALW"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_PN_DET_KPHI.addParameter("ALW"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_LOOP_AUTO.addParameter("1"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_PN_DET_IFGAIN.addParameter("ALW"));

			// reset measurement
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SENS_RESET);

			// get / reset error queue
			ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL).asString();

			// start measurement
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_TRIG_INIT);
			// Starts the timer whose value is shown as total measurement time.
			TimeManager.startTimer();

			double[] xRaw = null;
			boolean firstTest = true;
			// Start at -1 so the loop runs at least once.
			averagesR = -1;
			corrR = -1;
			// Loops until the device reports at least the requested averages and correlations.
			while (averagesR < averages || corrR < corr) {
				// wait for the next average (check error s after that)
				String err;
				// Waits for the next average with a 1000 ms parameter and reads the error queue;
				// the wait repeats while the queue returns null or the code the comment below
				// marks as a timeout.
				do {
					ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
							SCPI.CMD_CALC_WAIT_AVER.addParameter("NEXT," + 1000));
					err = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL).asString();
					if (checkStopMeasurement(false)) {
						return null;
					}
				} while (err == null || err.startsWith("-393416,")); // timeout?

				// Any other non-zero error reports a lock error, stops the measurement and returns
				// null through the stop check.
				if (!err.startsWith("0,")) {
					Log.e("SYST:ERR:ALL: Errors found. Stop Measurement: " + err);
					ConfigManager.printMessage(eStat.ERR_LOCK_PROCESS, ConnectionManager.Board.NONE);
					parent.stopMeasurement();
					if (checkStopMeasurement(false)) {
						return null;
					}
				}

				// get current average status
				averagesR = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_PN_PREL_AVER, 1000).asInteger(-1);

				// get current correlation status
				corrR = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_PN_PREL_CORR, 1000).asInteger(-1);

				// read xaxis only once
				if (firstTest || xRaw == null) {
					// The offset list is read once and reused for later results, unless the first
					// read returned null.
					xRaw = ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_PN_RESULT_OFFSET_LIST);
					firstTest = false;
				}
				// read result
				double[] yRaw = ConnectionHandler.readBinaryFloatList(SCPI.CMD_CALC_DATA);
				double[] pwRaw = ConnectionHandler.readBinaryFloatList(SCPI.CMD_CALC_DATA_POWER);
				if (checkStopMeasurement(false)) {
					return null;
				}

				// Skips leading points but keeps the last one below the lower offset limit: for
				// offsets {1, 10, 100} and a limit of 50 the result starts at 10.
				int skipPoints = 0;
				double cutOffMin = config.getOffsetMin();
				while (xRaw.length > skipPoints + 1 && xRaw[skipPoints + 1] < cutOffMin)
					skipPoints++;

				// The result and power arrays are indexed by the value count, so the offset list
				// must be at least as long.
				rawXY = new double[2][yRaw.length - skipPoints];
				double[][] pwxy = new double[2][yRaw.length - skipPoints];
				for (int i = skipPoints, j = 0; i < yRaw.length; i++, j++) {
					rawXY[1][j] = yRaw[i];
					rawXY[0][j] = xRaw[i];
					pwxy[1][j] = pwRaw[i];
					pwxy[0][j] = xRaw[i];
				}
				double kPhiA, kPhiB;
				double BW;
				double gainR = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_PN_GAIN).asDouble(-1);
				APDevice dev = ConnectionHandler.getCurrentDevice();
				String serial = dev.getSerial();
				String fwVersion = dev.getFirmwareVersion();
				String instrumentType = dev.getFullName();
				String svnRevision = APVersionControl.getVersionString();
				// Plot info combines the configured settings with the gain, loop bandwidth and
				// phase-detector constant queried from the device.
				PlotInfo info = new PlotInfo(PlotDataset2.PlotMeasurementType.ABSOLUTE_PHASENOISE, 20, config.frequency, ConfigManager.beatPower,
						gainR, _averages, _corr, new APAxes("FREQUENCY", "PhN", ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz,
						ISample.eScale.LOG, ISample.eScale.LIN, null, null),
						0.5, 0.5,
						config.getAdvMeasConfig().getSens(ConnectionManager.Board.A),
						config.getAdvMeasConfig().getSens(ConnectionManager.Board.B), 0, config.isPulseDetected(),
						config.getSigDetConfig().plsRt, config.bitLength, config.getSigDetConfig().dc,
						serial, fwVersion, instrumentType, svnRevision);

				info.axes.xUnit = ISample.eUnit.Hz;
				info.axes.yUnit = ISample.eUnit.dBc_p_Hz; // default
				BW = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_PN_LOOPBW).asDouble(-1.);
				info.fBW = BW;
				// The same queried constant is used for both channels.
				kPhiA = kPhiB = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_PN_KPHI).asDouble(-1);
				info.kPhiA = kPhiA;
				info.kPhiB = kPhiB;
				info.totalMeasurementTime = TimeManager.getMeasurementTimeS();
				ConfigManager.setTrace(rawXY, //
						null,
						false, info, spur2List);
				if (checkStopMeasurement(false)) {
					return null;
				}
				// print progress message
				{
					// Time-left estimate: elapsed time divided by 10*averages + 1, times the
					// requested correlations.
					double time = TimeManager.getMeasurementTimeS();
					ConfigManager.printMessage(board == ConnectionManager.Board.BOTH ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT,
							ConnectionManager.Board.NONE, corrR, corr, averagesR, averages, time, time / (10 * averagesR + 1) * corr);
				}
				ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
			}
		} finally {
			// always stop measurement
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ABORT);
		}
		return rawXY;
	}

	protected void updateSupplyCurrentFromDevice() {
		APDevice dev = ConnectionHandler.getCurrentDevice();
		// The current is queried only for supplies that are on and on firmware that supports the
		// query; otherwise 0 is stored.
		boolean supportsCurrentQuery = APVersionControl.isFirmwareNewerOrEqual(dev.getFirmwareVersion(), "0.4.93");
		boolean isAOn = dev.isSupplyEnabled(ConnectionManager.Board.A);
		boolean isBOn = dev.isSupplyEnabled(ConnectionManager.Board.B);
		// Supply channels are addressed as 1 for board A and 2 for board B.
		double currentA = isAOn && supportsCurrentQuery ? ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_SUPPLY_CURRENT.addParameter("1")).asDouble(0) : 0;
		double currentB = isBOn && supportsCurrentQuery ? ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_SUPPLY_CURRENT.addParameter("2")).asDouble(0) : 0;
		dev.setSupplyCurrent(ConnectionManager.Board.A, currentA);
		dev.setSupplyCurrent(ConnectionManager.Board.B, currentB);
	}



	public boolean frequencyViaTransient(int N, int div) {
		final Config c = ConfigManager.getConfig();
		// Beat power is reset before the search starts.
		ConfigManager.beatPower = 0.0;
		// The current ATE mode is saved so the finally block can restore it.
		String ateMode = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_MODE).asString();
		TransientAnalyzerTab.WideBandRange2 wideBand = TransientAnalyzerTab.WideBandRange2.ALG3A_320M_3G;
		try {
			// Switches to the transient mode, gain 0, FM demodulation on both channels and a fixed
			// multiplexer divider before capturing.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_MODE.addParameter("TRAN"));

			// SET INITIAL GAIN TO 0
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.getGainCommand().addParameter(String.format("%d",0)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_DEMOD_MONO.addParameter("OFF"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_DEMOD_CHANNEL_A.addParameter("FM"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_DEMOD_CHANNEL_B.addParameter("FM"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_MUX_DIVIDER.addParameter(String.format("%d",64)));

			// sample count, divider and trigger of the transient capture
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_SAMP_A.addParameter(String.format("%d", N)));
			// Both channels capture N samples at divider div, single shot, triggered immediately.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_DIV_A.addParameter(String.format("%d", div)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_SAMP_B.addParameter(String.format("%d", N)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_DIV_B.addParameter(String.format("%d", div)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_DIAG_FVST_CONT.addParameter("OFF"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_TRIG_SOURCE.addParameter("IMM"));

			// Column r holds the frequency set on board A and the window in which wideband
			// readings are grouped.
			double[] range0 = { 1e9, 5e9, 1e10  };
			double[] range1 = { 30*1e6, 1.3*1e9, 4*1e9 };
			double[] range2 = { 1.3*1e9, 5*1e9, 20*1e9 };
			int maxRange = 3;

			// With a known carrier above 30 MHz only one pass is made, with column 0 set to the
			// band of that carrier; otherwise all three columns are tried after both boards are
			// set to 5 GHz.
			if (c.frequency > 30*1e6) {
				maxRange = 1;
				if (c.frequency < 1.3e9) {
					range0[0] = 1e9;
				} else if (c.frequency < 5e9) {
					range0[0] = 5e9;
					range1[0] = range1[1];
					range2[0] = range2[1];
				} else {
					range0[0] = 1e10;
					range1[0] = range1[2];
					range2[0] = range2[2];
				}
			} else {
				// no usable frequency known yet: start from a default guess
				ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_FREQ.addParameter(String.format("%f",5e9)));
			}

			boolean validTranAmp_dbc_A = false;
			// Pulse parameters start as continuous, with duty cycle 1 and no pulse rate.
			c.getSigDetConfig().dc = 1.0;
			c.getSigDetConfig().plsRt = 0.0;
			ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_RF.addParameter("OFF"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_RF.addParameter("OFF"));
			// Passes stop as soon as one finds a valid carrier.
			for (int r=0;r<maxRange;r++) {

				if (validTranAmp_dbc_A) {
					break;
				}

				ConnectionHandler.sendCommand(ConnectionManager.Board.A,
											  SCPI.CMD_FREQ.addParameter(String.format("%f",range0[r])));

				// The prescaler read after setting board A's frequency scales the wideband
				// readings.
				wideBand.presc = (int) ConnectionHandler.getPrescaler();
				int smplDivider = 64 * wideBand.presc;

				int cnt = 1;
				double lockInFrequency = -1.0;
				double[] lastFoundFreq = new double[100];
				int numberOfDiffFound = 0;
				// Up to four wideband captures; a frequency is accepted once a capture agrees with
				// an earlier one within 0.1%. Readings 2.001e9 and 2.0005e9 differ by 0.025%, so
				// the second is accepted.
				do {
					if (checkStopMeasurement(false)) {
						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ABORT);
						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_CONT.addParameter("OFF"));
						ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_MODE.addParameter(ateMode));
						return false;
					}

					double freq = frequencyWB(N, div, smplDivider, range1[r], range2[r]);

					// accept a frequency once it has been seen twice
					for (int j=0;j<numberOfDiffFound;j++) {
						// Only the first match is taken, and only positive readings count.
						if (lockInFrequency < 0 && Math.abs(freq-lastFoundFreq[j])/freq < 0.001 && freq > 0) {
							lockInFrequency = freq;
						}
					}
					// Only positive readings are remembered for later comparison; at most four are
					// stored.
					if (freq > 0) {
						lastFoundFreq[numberOfDiffFound] = freq;
						numberOfDiffFound++;
					}
					cnt++;
				} while (!(lockInFrequency > 0.0 || cnt >= 5));


				double beatFreqA = lockInFrequency + 25e6*wideBand.presc;

				// A carrier counts only above 30 MHz; otherwise config frequency is set to -1.
				validTranAmp_dbc_A = lockInFrequency > 30*1e6;
				c.frequency = lockInFrequency;


				if (!validTranAmp_dbc_A) {


					c.frequency = -1.0;

				}

				if (validTranAmp_dbc_A) {

					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_FREQ.addParameter(String.format("%.0f", beatFreqA)));
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_RF.addParameter("ON"));

					double lockInFrequency2 = -1.0;
					// Board B is tuned 25 MHz times the prescaler above the found carrier, and
					// narrowband captures confirm the carrier from the beat.
					double beatFreqB = lockInFrequency + 25e6*ConnectionHandler.getPrescaler();
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_FREQ.addParameter(String.format("%.0f", beatFreqB)));

					// Short pause after switching board B on, before the first narrowband capture.
					sleepMs(50);
					cnt=1;
					while (cnt < 5 && lockInFrequency2 < 0.0) {
						lockInFrequency2 = frequencyNB(N, div, (int) ConnectionHandler.getPrescaler(), beatFreqB);
						cnt++;
					}

					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_RF.addParameter("OFF"));

					// Only a positive narrowband result confirms the carrier; otherwise config
					// frequency and pulse parameters are reset.
					validTranAmp_dbc_A = lockInFrequency2 > 0.0;
					if (validTranAmp_dbc_A) {
						c.frequency = lockInFrequency2;
					} else {
						c.frequency = -1.0;
						c.getSigDetConfig().dc = 0.0;
						c.getSigDetConfig().plsRt = 0.0;
					}
				}
				ConfigManager.refreshGui(Config.GuiUpdate.PULSED_FORCED);
			}
			// Logs whether a carrier was found in the end.
			if (!validTranAmp_dbc_A && !(c.frequency > 0.0)) {
				Log.i("frequencyViaTransient: nothing found f= " + c.frequency);
			}
			else {
				Log.i("frequencyViaTransient: found f= " + c.frequency);
			}


			if (validTranAmp_dbc_A || c.frequency > 0.0) {
				Log.w("Measure Frequency via Transient: N=%d div=%d -> %s", N, div, Helper.f2S(c.frequency));
			} else {
				Log.w("Measure Frequency via Transient: N=%d div=%d -> nothing found", N, div);
			}
			return validTranAmp_dbc_A;
		}
		finally {
					// Always aborts the capture, switches continuous mode off and restores the
					// saved ATE mode, also on an early return.
					ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ABORT);
					ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_FVST_CONT.addParameter("OFF"));
					ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_MODE.addParameter(ateMode));
				}

	}

	public double frequencyWB(int N, int div, int smplDivider, double leftWideband, double rightWideband) {


		// Starts a transient capture and polls the status bit every 50 ms until it reads 0; a stop
		// request returns -1.
		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_START_FVST);


		while (ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_FVST_STATUS_BIT).asInteger(-1) != 0) {
			if (checkStopMeasurement(false)) {
				return -1.0;
			}
			sleepMs(50);
		}

		// The capture of board A arrives as 32-bit floats.
		byte[] readBytes = ConnectionHandler.sampleBytes(ConnectionManager.Board.A,
			SCPI.QRY_DIAG_READ_TRANSIENT.addParameter("A"));

		if ((checkStopMeasurement(false)) || (readBytes == null)) {
			return -1.0;
		}

		double[] dReadBytes = convertByteArrayToDoubleArray(readBytes);

		// Fewer values than requested yields -1.
		if (dReadBytes.length < N) {
			Log.e("got %d samples, %d requested", dReadBytes.length, N);
			return -1.0;
		}

		// Each value times the sample divider gives one frequency reading.
		int MAX_ENTRIES = N;
		double[] lastFoundFreq = new double[MAX_ENTRIES];
		int[] numberInEachFreqBin = new int[MAX_ENTRIES];
		int numberOfDiffFound = 0;

		// group the samples into frequency bins within 2 %
		for(int i=0;i<MAX_ENTRIES;i++) {
			double thisFrequency = dReadBytes[i] * smplDivider;


			boolean isNewValue = true;
			for (int j=0;j<numberOfDiffFound;j++) {
				// A reading joins an existing group when it lies within 2% of the group mean and
				// inside the wideband window; group sums and counts give the means.
				if (Math.abs((lastFoundFreq[j]/numberInEachFreqBin[j]-thisFrequency))/thisFrequency < 0.02 && thisFrequency > leftWideband && thisFrequency < rightWideband) {
					isNewValue = false;
					lastFoundFreq[j] += thisFrequency;
					numberInEachFreqBin[j]++;
					break;
				}
			}
			// Readings that fit no group start a new one only above 2 MHz.
			if (isNewValue && thisFrequency > 2e6) {
				lastFoundFreq[numberOfDiffFound] = thisFrequency;
				numberInEachFreqBin[numberOfDiffFound] = 1;
				numberOfDiffFound++;
			}
		}


		double lockInFrequency = -1.0;
		// The largest group wins and its mean is returned; it must hold more than 10 readings, so
		// 600 of 1000 readings near one value return their mean, while at most 10 give -1.
		double maxf = lastFoundFreq[0];
		int maxn = 1;
		for(int i=0;i<numberOfDiffFound;i++) {
			if (numberInEachFreqBin[i] > maxn) {
				maxf = lastFoundFreq[i]/numberInEachFreqBin[i];
				maxn = numberInEachFreqBin[i];
			}
		}
		if (maxn > 10) {
			lockInFrequency = maxf;
		}

		return lockInFrequency;
	}



	/**
	 * Sleeps for the given milliseconds; an interruption ends the sleep early without being
	 * rethrown.
	 */
	public static void sleepMs(int value) {
		try {
			Thread.sleep(value);
		} catch (InterruptedException ex) {
		}
	}

	public double frequencyNB(int N, int div, int smplDivider, double centerVal) {

		// Starts a transient capture on board B and polls the status bit every 50 ms until it
		// reads 0; a stop request returns -1.
		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_DIAG_START_FVST);

		while (ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_FVST_STATUS_BIT).asInteger(-1) != 0) {
			if (checkStopMeasurement(false)) {
				return -1.0;
			}
			sleepMs(50);
		}

		byte[] readBytes = ConnectionHandler.sampleBytes(ConnectionManager.Board.B,
			SCPI.QRY_DIAG_READ_TRANSIENT.addParameter("B"));

		if ((checkStopMeasurement(false)) || (readBytes == null)) {
			return -1.0;
		}

		double[] dReadBytes = convertByteArrayToDoubleArray(readBytes);

		if (dReadBytes.length < N) {
			Log.e("got %d samples, %d requested", dReadBytes.length, N);
			return -1.0;
		}

		int MAX_ENTRIES = N;
		double[] lastFoundFreq = new double[MAX_ENTRIES];
		int[] numberInEachFreqBin = new int[MAX_ENTRIES];
		int[] numberOfSkippedInitialBins = new int[MAX_ENTRIES];
		int numberOfDiffFound = 0;

		for(int i=0;i<MAX_ENTRIES;i++) {
			// Each reading is the center frequency minus the value times the divider.
			double thisFrequency = centerVal - dReadBytes[i] * smplDivider;


			boolean isNewValue = true;
			for (int j=0;j<numberOfDiffFound;j++) {
				// Groups readings within a relative 1e-5 of a group mean; each group also tracks
				// the negated index where it started.
				if (Math.abs((lastFoundFreq[j]/numberInEachFreqBin[j]-thisFrequency))/thisFrequency < 0.00001) {
					isNewValue = false;
					lastFoundFreq[j] += thisFrequency;
					numberInEachFreqBin[j]++;
					// For groups other than the newest, the negated start index is replaced once
					// the group is seen more than 10 samples after its start.
					if ((numberOfSkippedInitialBins[j] < 0) && (i+numberOfSkippedInitialBins[j]>10) && (j < numberOfDiffFound-1)) {
						numberOfSkippedInitialBins[j] += i;
					}
					break;
				}
			}

			// New groups are opened only for readings between 10 and 90 MHz away from the center.
			if (isNewValue && (Math.abs(thisFrequency - centerVal) > 10000000) && Math.abs(thisFrequency - centerVal) < 90000000) {
				lastFoundFreq[numberOfDiffFound] = thisFrequency;
				numberInEachFreqBin[numberOfDiffFound] = 1;
				numberOfSkippedInitialBins[numberOfDiffFound] = -i;
				numberOfDiffFound++;
			}
		}


		double lockInFrequency = -1.0;
		int numberOfSkippedInitialBins_winner = 1;
		// The largest group with more than one reading wins; maxf is its mean frequency.
		double maxf = lastFoundFreq[0];
		int maxn = 1;
		for(int i=0;i<numberOfDiffFound;i++) {
			if (numberInEachFreqBin[i] > maxn) {
				maxf = lastFoundFreq[i]/numberInEachFreqBin[i];
				maxn = numberInEachFreqBin[i];
				numberOfSkippedInitialBins_winner=numberOfSkippedInitialBins[i];
			}
		}
		double periodValue = 1;
		// skip a pulse that is already running at the start of the record
		int i = 0;
		// Skips a pulse already running at the start of the record, stepping by two samples, then
		// moves three samples further.
		while (i < N && Math.abs((centerVal - dReadBytes[i] * smplDivider) - maxf) / maxf < 0.00001) {
			i += 2;
		}
		// From here the loop searches for two pulse starts; their distance in samples is the pulse
		// period.
		i += 3;
		int laststart = -1;
		// the pulse period is the distance between the starts of two pulses
		while (i<N) {
			// A sample matching the winning frequency within 1e-5 marks a pulse; the first one
			// sets laststart, the next one sets the period.
			double thisf = centerVal - dReadBytes[i] * smplDivider;
			if (Math.abs(thisf - maxf) / maxf < 0.00001) {
				if (laststart >= 0) {
					periodValue = (double) i - (double)laststart;
					break;
				}
				laststart = i;
				// Moves to the end of the current pulse, then skips six samples before searching
				// for the next start.
				while (i < N) {
					thisf = centerVal - dReadBytes[i] * smplDivider;
					if (Math.abs(thisf - maxf) / maxf < 0.00001) {
						i++;
					} else {
						break;
					}
				}
				i += 6;
			}
			else {
				i++;
			}
		}


		// More than two matching readings count as a carrier; the duty cycle and pulse rate are
		// then written to the signal-detection config.
		if (maxn > 2) {
			lockInFrequency = maxf;

			// Duty cycle (10 + group size)/N: 290 readings of 1000 give 0.3.
			ConfigManager.getConfig().getSigDetConfig().dc = (10+maxn)/(1.0*N);

			// Pulse rate 250e6/div/period: divider 10 and a period of 50 samples give 500 kHz;
			// periods of 3 samples or less give 0.
			if (periodValue > 3) {
				ConfigManager.getConfig().getSigDetConfig().plsRt = 250e6 / div / periodValue;
			} else {
				ConfigManager.getConfig().getSigDetConfig().plsRt = 0;
			}

			// Rates above 5 MHz or below 0 are reset to 0.
			if (ConfigManager.getConfig().getSigDetConfig().plsRt > 5e6 || ConfigManager.getConfig().getSigDetConfig().plsRt < 0) {
				ConfigManager.getConfig().getSigDetConfig().plsRt = 0;
			}
		} else {
			lockInFrequency = -1.0;
		}


		return  lockInFrequency;
	}

	protected static double[] convertByteArrayToDoubleArray(byte[] byteArray) {
		// Reads little-endian 32-bit floats; trailing bytes beyond a multiple of four are ignored.
		// Bytes 00 00 80 3F give 1.0.
		int nValue = byteArray.length / 4;
		double doubleArray[] = new double[nValue];

		for (int i = 0; i < nValue; i++) {
			doubleArray[i] = Float.intBitsToFloat((byteArray[i * 4 + 0] & 0xFF & 0xFF) | (byteArray[i * 4 + 1] & 0xFF & 0xFF) << 8 | (byteArray[i * 4 + 2] & 0xFF & 0xFF) << 16 | (byteArray[i * 4 + 3] & 0xFF & 0xFF) << 24);
		}
		return doubleArray;
	}


	/**
	 * Detects the pulse parameters (duty cycle, pulse rate, longest off time, bit length) from time samples,
	 * stores the required sample count and divider in minimal and returns the peak-peak voltages of both channels.
	 */
	protected double[] PULSED_performBeatRead(ConnectionManager.Board board, MeasurementSettings minimal, boolean arteryMode, int N) throws IOException {

		// Peak-to-peak of the reference capture; returned as {0, 0} when the first capture fails.
		double[] vPP_B = {0, 0};
		Config c = ConfigManager.getConfig();
		final Config.SigDetConfig sigDetConf = c.getSigDetConfig();

		try {
			String pathThatIsUsed = "BP5M";
			Log.i("Switching to %s path for Kphi detection", pathThatIsUsed);

			// Single pass: the frequency is offset by 10 MHz and then 100 kHz, the filter path is
			// set and then switched to DC, and 2^21 samples at divider 1 give the reference
			// peak-to-peak voltage.
			for (int pphCount = 0; pphCount < 1; pphCount++) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", c.frequency+10e6)));
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", c.frequency+100e3)));
				ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_SELECT_FPGA_FILTER.addParameter(pathThatIsUsed));
				ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_SELECT_FPGA_FILTER.addParameter("DC"));

				sleepMs(100);
				// Two ports are read only for BOTH.
				double[][][] refData = readTimeSamples(2 * 1024*1024, 1 , (board == ConnectionManager.Board.BOTH) ? 2 : 1);
				if (refData == null) {
					return vPP_B;
				}
				// Index 0 minus index 1 of the extremes gives the peak-to-peak.
				double[] vRangeAmplOneDevice = Helper.getExtremes(refData[0][1]);
				vPP_B[0] = (vRangeAmplOneDevice[0] - vRangeAmplOneDevice[1]);
				Log.i("    set beatFrequency=%s -> vPP=%f -> take as reference vPP", Helper.f2S(100E3), vPP_B[0]);
			}

			// Second capture on the DC path with a 20 MHz offset, used for the pulse parameters.
			pathThatIsUsed = "DC";
			Log.i("Switching to %s path for pulse parameter detection", pathThatIsUsed);
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", c.frequency + 20e6)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_SELECT_FPGA_FILTER.addParameter(pathThatIsUsed));
			sleepMs(100);

			double[] pphKphi = new double[]{1.0, 1.0};
			double[] vPP_A = new double[]{0.0, 0.0};
			double[][][] data = readTimeSamples(2 * 1024*1024, 1, (board == ConnectionManager.Board.BOTH) ? 2 : 1);


			// A stop returns {1.0, 1.0} and a failed capture {0.0, 0.0}, both before any pulse
			// parameter is stored.
			if (checkStopMeasurement(false)) {
				return pphKphi;
			}
			if (data == null) {
				return vPP_A;
			}

			// Calculate key parameters A
			double[] pulsedParameters = Helper.getPulsedParameters(data[0], 1, vPP_B[0], false);
			sigDetConf.dc = pulsedParameters[0];
			sigDetConf.plsRt = pulsedParameters[1];
			c.pulseLongestOff = pulsedParameters[3];
			c.bitLength = pulsedParameters[4];
			vPP_A[0] = 2.0 * pulsedParameters[2];


			// Calculate key parameters B
			if (board.contains(ConnectionManager.Board.B)) {

				// With board B the duty cycle and rate are averaged over both channels, the
				// longest off time comes from B, and the bit length stays from A.
				pulsedParameters = Helper.getPulsedParameters(data[1], 1, vPP_B[0], false);
				sigDetConf.dc = (sigDetConf.dc + pulsedParameters[0]) / 2;
				sigDetConf.plsRt = (sigDetConf.plsRt + pulsedParameters[1]) / 2;
				c.pulseLongestOff = pulsedParameters[3];

				vPP_A[1] = 2.0 * pulsedParameters[2];
			}


			Log.i("1) PULSED performBeatRead   (N=1048576 / Div=1) DutyCycle=" + sigDetConf.dc + " Pulse rate=" + sigDetConf.plsRt);
			Log.i("1) PULSED performBeatRead   ppA=" + vPP_A[0] + "  /  ppB = " + vPP_A[1]);

			ConfigManager.refreshGui(Config.GuiUpdate.PULSED_FORCED);

			// Doubles the divider, up to 1024, while the sampling rate over the divider exceeds
			// 200 times rate/duty: at 100 MHz, 10 kHz and duty 0.5 the limit is 4 MHz, reached at
			// divider 32.
			minimal.div = 1;
			double samplingRate = ConnectionHandler.getCurrentDevice().getBaseSamplingRate();

			while (minimal.div < 1024) {
				if (samplingRate / minimal.div > 200 * sigDetConf.plsRt / sigDetConf.dc) {
					minimal.div *= 2;
				} else {
					break;
				}
			}

			// enough samples for three pulse periods
			int requiredSamples = (int) (3 / sigDetConf.plsRt * (samplingRate) / minimal.div);

			// Smallest power of two from 64 holding three pulse periods: 3/1e4*1e8/32 = 937
			// samples gives 1024; at least 512 is used.
			minimal.N = 64;
			while (minimal.N < requiredSamples && minimal.N <= Integer.MAX_VALUE / 2) {
				minimal.N *= 2;
			}

			Log.i("--> determined required samples PULSED performBeatRead: N=" + minimal.N + "  div=" + minimal.div);

			if (minimal.N < 512) {
				minimal.N = 512;
			}

			// Final capture with the chosen settings, shown as the time trace.
			data = readTimeSamples(minimal.N, minimal.div, (board == ConnectionManager.Board.BOTH) ? 2 : 1);

			if (checkStopMeasurement(false)) {
				return pphKphi;
			}
			// Stored for adjustGain, which uses these settings in pulsed mode.
			PhNMeasurement.CurrentStatus.minimal = minimal;
			APAxes axes = new APAxes(Lang.get(Lang.Str.MAIN_TIME_XLABEL), Lang.get(Lang.Str.MAIN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0, minimal.getMeasurementTimeS()), null);
			if (data != null)
				ConfigManager.setTimeTrace(data[0], axes, -1.0, 1.0, 1, false);

			if (data != null && board.contains(ConnectionManager.Board.B))	{
				ConfigManager.setTimeTrace(data[1], axes, -1.0, 1.0, 2, false);
			}

			// The message is shown only when the rate is finite and the duty cycle is a number.
			if ((Double.isFinite(sigDetConf.plsRt)) && (!Double.isNaN(sigDetConf.dc))) {
				ConfigManager.printRawMessage("Detected Pulse Rate: " + String.format("%.3fkHz", sigDetConf.plsRt / 1000.0) + ", Duty Cycle: " + String.format("%.1f%%", sigDetConf.dc * 100.0) + ", Pulse Width: " + UnitConverter.val2Str(c.bitLength, 3, "s"));
			}

			Log.d("Detected Pulse Rate: %s, Duty Cycle: %.1f%%, Pulse Width: %s, Kphi: %.3f/%.3f V",
				UnitConverter.freq2Str(sigDetConf.plsRt), sigDetConf.dc * 100.0,
				UnitConverter.val2Str(c.bitLength, 5, "s"), vPP_A[0], vPP_A[1]);

			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

			return vPP_A;

		}

		finally {
			sigDetConf.plsRt = sigDetConf.plsRt;
			sigDetConf.dc = sigDetConf.dc;
 		}
	}

	@SuppressWarnings("ConstantConditions")
	protected double getPPMeasurement(int N, int div, ConnectionManager.Board board) {

		// Both ports are read; a failed capture returns 0.
		double[][][] data = readTimeSamples(N, div,2);
		if (data == null) {
			return 0;
		}

		// Returns the smaller peak-to-peak of the selected boards; with neither board selected it
		// stays at Double.MAX_VALUE.
		double ppValue = Double.MAX_VALUE;
		if (board.contains(ConnectionManager.Board.A))	{
			double temp = Helper.getPeakPeak(data[0][1]);
			if (temp < ppValue) {
				ppValue = temp;
			}
		}
		if (board.contains(ConnectionManager.Board.B))	{
			double temp = Helper.getPeakPeak(data[1][1]);
			if (temp < ppValue) {
				ppValue = temp;
			}
		}
		return ppValue;
	}
}
