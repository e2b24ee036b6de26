/*
 * Drives a phase noise analyser over SCPI. It finds the frequency and beat of the device under
 * test, locks the reference, runs phase noise measurements and hands the resulting traces to
 * ConfigManager. periodicFrequencyCheck calls fullSearch_20G_ATE, which runs frequencySearch,
 * validates the frequency and the pulse parameters, recomputes CurrentStatus.minimal through
 * getMinimalSettings and plots the beat. measureFull then reads the beat amplitudes, locks, checks
 * the phase, adjusts the gain and reads FFT samples, or hands over to ATE_measureFull in ATE mode.
 * State is shared through static fields of CurrentStatus and ConfigManager and through the static
 * timeAxis, which several methods replace before they plot.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.PhaseManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.DebugPlot2;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.Plotting;
import dorrito.apph.data.TuneSensitivityManager;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.SpurDetector;
import dorrito.apph.debug.DebugUtils;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.dialog.APDialogFactory;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.meas.measurements.beat.BeatRead;
import dorrito.apph.meas.measurements.lock.Locking;
import dorrito.apph.meas.measurements.signaldetection.FrequencySearchManager;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;
import dorrito.cm.conn.response.Answer;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.config.Reference;
import dorrito.cm.log.Logger;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.component.eStat;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;

import org.jfree.data.Range;

/**
 * Phase noise measurement.
 */
public class PhNMeasurement extends Measurement
{
	/**
	 * Set to true for AD-Board with one channel.
	 */
	protected static final boolean AD_BOARD_1B = false;

	/**
	 * Label for x axis.
	 */
	private static final String XLABEL = Lang.get(Lang.Str.PN_XLABEL);

	/**
	 * Label for Y axis.
	 */
	private static final String YLABEL = Lang.get(Lang.Str.PN_YLABEL);

	/**
	 * Class containing information about current measurement state.
	 */
	public static class CurrentStatus
	{
		/**
		 * Set to true if frequency data is valid.
		 */
		public static boolean validF = false;

		/**
		 * Set to true if power data is valid.
		 */
		public static boolean validP = false;

		/**
		 * Set to true if beat signal data is valid
		 */
		public static boolean validA = false;

		/**
		 * Current measurement frequency in Hz.
		 */
		public static double freq = 0.0;

		/**
		 * Current measurement power in dBm.
		 */
		public static double power = 0.0;

		/**
		 * minimal settings
		 */
		public static MeasurementSettings minimal = new MeasurementSettings();

		public static double attvalue = 0.0;

		/**
		 * When this is false, the next periodicFrequencyCheck on an internal reference sets
		 * ConfigManager.doInit, turns auto frequency search on and sets this back to true.
		 */
		public static boolean internal = true;
		
		public static boolean locked = false;
		
		public static int Nr= 0;
	}

	/**
	 * Class containing information about signal detected during frequency search.
	 */
	public class DetectedSignal
	{
		/**
		 * Set to true if signal was detected.
		 */
		public boolean signalDetected = false;

		/**
		 * Frequency of detected signal in Hz.
		 */
		public double frequency = 0.0;

		/**
		 * Power of detected signal in dBm.
		 */
		public double power = 0.0;

		/**
		 * Set to true if signal is pulsed.
		 */
		public boolean pulsedSignal = false;

		/**
		 * Pulse width in seconds.
		 */
		public double pulseWidth = 0.0;

		/**
		 * Pulse period in seconds.
		 */
		public double pulsePeriod = 0.0;

		/**
		 * Leaves every field at its default: no signal, zero frequency and power, not pulsed, zero
		 * pulse width and period.
		 */
		public DetectedSignal()
		{

		}

		/**
		 * Pulse fields stay at their defaults; chain setPulsed to fill them.
		 */
		public DetectedSignal(boolean signalDetected, double frequency, double power)
		{
			this.signalDetected = signalDetected;
			this.frequency = frequency;
			this.power = power;
		}

		/**
		 * Returns this so that it can be chained onto a constructor, e.g. new DetectedSignal(true,
		 * f, p).setPulsed(true, w, T).
		 */
		public DetectedSignal setPulsed(boolean pulsed, double pulseWidth, double pulsePeriod)
		{
			this.pulsedSignal = pulsed;
			this.pulseWidth = pulseWidth;
			this.pulsePeriod = pulsePeriod;
			return this;
		}

		/**
		 * Simply take the parameters from the current configuration.
		 * @return this object
		 */
		public DetectedSignal getFromConfiguration()
		{
			// Any positive configured frequency counts as a detected signal; zero or -1, the value
			// fullSearch_20G_ATE stores when nothing is found, counts as no signal.
			Config newConf = ConfigManager.getConfig();
			this.signalDetected = newConf.frequency > 0;
			this.frequency = newConf.frequency;
			this.power = ConfigManager.beatPower;

			this.pulsedSignal = newConf.isPulseDetected();
			// Converts rate and duty cycle into times, e.g. plsRt 1000 Hz and dc 0.1 give a period
			// of 1 ms and a width of 0.1 ms. With plsRt 0, as performBeatRead leaves it in CW,
			// Java double division gives an infinite period.
			this.pulsePeriod = 1.0/newConf.pn.sig.plsRt;
			this.pulseWidth = this.pulsePeriod * newConf.pn.sig.dc;
			return this;
		}

		/**
		 * Apply the settings in this DetectedSignal object to the current configuration.
		 * The beat is only marked valid if the power is above -20 dBm.
		 */
		public void applyToConfiguration()
		{
			// Inverse of getFromConfiguration. The beat validity is derived from the stored power
			// alone, so a signal read back with -100 dBm is applied as invalid.
			Config newConf = ConfigManager.getConfig();
			ConfigManager.beatValid = this.power > -20;
			newConf.frequency = this.frequency;
			ConfigManager.beatPower = this.power;

			// pulsed signal detection
			newConf.setPulseDetected(this.pulsedSignal);
			// Turns times back into rate and duty cycle, e.g. period 1 ms and width 0.1 ms give
			// plsRt 1000 Hz and dc 0.1. A default object with period 0 yields an infinite rate and
			// a NaN duty cycle under double arithmetic.
			newConf.pn.sig.plsRt = 1.0/this.pulsePeriod;
			newConf.pn.sig.dc = this.pulseWidth / this.pulsePeriod;
			// The pulse width is also stored as bitLength, which ATE_measureFull passes to
			// PlotInfo.
			newConf.bitLength = this.pulseWidth;
			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
		}
	}

	/**
	 * Debug output files.
	 */
	private static final File phaseFile = new File("C:\\Users\\user\\Documents\\220502 Example\\phase.csv");
	private static final File timeFile = new File("C:\\Users\\user\\Documents\\220502 Example\\time.csv");

	/**
	 * x-y axis parameter of time traces
	 */
	private static APAxes timeAxis = new APAxes(
			Lang.get(Lang.Str.PN_TIME_XLABEL),
			Lang.get(Lang.Str.PN_TIME_YLABEL), ISample.eUnit.s,
			ISample.eUnit.V,
			ISample.eScale.LIN, ISample.eScale.LIN, null, null);

	protected boolean adjustgainneeded = true;
	/**
	 * Last power reading from the quick path of fullSearch_20G_ATE. A new reading that differs
	 * from it by more than 0.1 dB triggers a full frequency search.
	 */
	double _power = -100.0;
	/**
	 * Time in milliseconds of the last search that found a signal. It is compared against 10 s in
	 * pulsed mode and 5 s in CW mode.
	 */
	long _timeSinceLastSearch = System.currentTimeMillis();
	/**
	 * Makes a pulsed search rerun after a CW search, even when the 10 s window has not expired.
	 */
	boolean lastSearchWasPulsed = false;
	/**
	 * Makes the first valid frequency of this instance count as new, so the minimal settings and
	 * the f1 to f5 history are always initialised once.
	 */
	boolean firstsearch = true;
	/**
	 * Makes the READY message and the beat override in manual frequency mode happen only once,
	 * until an auto search clears the flag.
	 */
	boolean autoDisabled = false;

	public PhNMeasurement(MeasurementCommunication parent)
	{
		// The parent is used later to signal measurement start, to stop measurements and to query
		// the current request.
		super(parent);
	}

	/**
	 * Saves a two channel time domain recording of about the given duration to a CSV file.
	 */
	private void saveChannelTimeMeasurement(final File file, final int numberOfSamples, final double wishDuration) {
		// Despite its name this is the wanted interval between samples in seconds, e.g. 1 ms over
		// 1001 samples gives 1 µs.
		double wishSampleRate = wishDuration / (numberOfSamples - 1);
		int div;
		// Finds the smallest power of two with 4e-9 * div at least the wanted interval; for 1 µs,
		// 128 gives 0.512 µs, so div ends at 256 (1.024 µs).
		for(div = 1; 4E-9*div < wishSampleRate; div *= 2);
		final double[][][] traces = this.readTimeSamples(numberOfSamples, div, 2);
		// Column order is the time axis of channel 1, then the values of channel 1 and channel 2,
		// matching the header t, ch1, ch2.
		final double[][] plotValues = new double[][] { traces[0][0], traces[0][1], traces[1][1] };
		DebugUtils.savePlotsToCSV(file, " ", false, null, new String[] {"t", "ch1", "ch2"}, plotValues);
	}

	private double getBeatA(final int numberOfSamples, final int downsampling, final boolean usePulse, final boolean usePLLInitMode) {
		// The second channel is read only for pulsed cross-correlation measurements; otherwise the
		// second time trace is cleared below.
		final int noOfChannels = usePulse && ConfigManager.getConfig().pn.adv.xCorr() ?
				2 : 1;
		final double[][][] channel = readTimeSamples(numberOfSamples, downsampling, noOfChannels);
		// A stop request returns the same -1.0 that stands for no beat, so callers cannot tell the
		// two apart.
		if(this.checkStopMeasurement(false))
			return -1.0;
		// The low pass is applied before the plot and the edge search, so both see the filtered
		// trace.
		if(usePLLInitMode) {
			//apply low pass filter to all channels
			channel[0][1] = Helper.lowPass10Percent(channel[0][1]);
			if(noOfChannels == 2)
				channel[1][1] = Helper.lowPass10Percent(channel[1][1]);
		}
		if(usePulse) {
			// Duration of the recording in seconds, N * downsampling / base rate, used as the
			// fixed x range of the pulse plot.
			final double wishDurationS = numberOfSamples * downsampling /
					ConnectionHandler.getCurrentDevice().getBaseSamplingRate();	
			timeAxis = new APAxes(
					Lang.get(Lang.Str.PN_TIME_XLABEL),
					Lang.get(Lang.Str.PN_TIME_YLABEL),
					ISample.eUnit.s,
					ISample.eUnit.V,
					ISample.eScale.LIN,
					ISample.eScale.LIN,
					new Range(0, wishDurationS),
					null);
			ConfigManager.setTimeTrace(channel[0], timeAxis, -1.0, 1.0, 1, true);
			if(noOfChannels == 2)
				ConfigManager.setTimeTrace(channel[1], timeAxis, -1.0, 1.0, 2, true);
			else
				ConfigManager.setTimeTrace(null, timeAxis, -1.0, 1.0, 2, true);
		}
		// Only the first channel is used to derive the frequency, even when two channels were
		// read.
		final double[][] beat = channel[0];
		//determine an adequate trigger level (=50% amplitude)
		final double[] extremesPls = Helper.getExtremes(beat[1], 2);
		// Peak to peak below 0.02 counts as no beat, e.g. extremes 0.01 and 0.0 return -1.
		if(extremesPls[0] - extremesPls[1] < 0.02)
			return -1; //amplitude is too low

		// Trigger level in the middle with 20 % of peak to peak hysteresis on both sides; for a
		// maximum of 0.5 and a minimum of -0.3 an edge must rise above 0.26 and then fall below
		// -0.06.
		final double midPls = (extremesPls[0] + extremesPls[1]) / 2.0;
		final double hYPlsLo = (extremesPls[0] - extremesPls[1]) * 0.2;
		final double hYPlsHi = (extremesPls[0] - extremesPls[1]) * 0.2;

		//first trigger event
		int newTrig = nextFallingEdge(beat[1], 0, midPls, hYPlsLo, hYPlsHi);
		// Kept so that the frequency spans from the first to the last counted edge.
		final int firstTrig = newTrig; //save first trigger index
		int lastTrig = 0; //index of last counted trigger point
		int secondToLastTrig = -1;
		int curTrig = newTrig;
		int trigCnt = 0;   //number of trigger points
		//search in rising and falling edges
		while(newTrig < beat[1].length) {
			// After more than three edges, a period that differs from the previous one by a ratio
			// outside 0.7 to 1.4 ends counting, e.g. 100 samples followed by 150 gives 1.5 and
			// stops.
			newTrig = nextFallingEdge(beat[1], newTrig, midPls, hYPlsLo, hYPlsHi);
			if(newTrig >= beat[1].length)
				break;
			else if(trigCnt > 3 && ((double)(newTrig-curTrig)/(curTrig-secondToLastTrig) < 0.7 ||
					(double)(newTrig-curTrig)/(curTrig-secondToLastTrig) > 1.4))
				break; //trigger times not periodic any more
			else {
				// Only edges that passed the periodicity check move lastTrig, so a broken-off
				// pulse tail is not included in the average.
				lastTrig = newTrig;
				++trigCnt;
				secondToLastTrig = curTrig;
				curTrig = newTrig;
			}
		}
		// Frequency is edges per span: first edge at 10, last at 1010 and 10 edges give 100
		// samples per period; with downsampling 4 and a base rate of 100 MHz that is 4 µs, i.e.
		// 250 kHz.
		if(trigCnt >= 1)
			return 1.0 / (((double)(lastTrig-firstTrig)/trigCnt) * (downsampling /
					ConnectionHandler.getCurrentDevice().getBaseSamplingRate()));

		return -1.0; //no trigger points found, return ERROR
	}

	/**
	 * Two-phase scan: first waits for the signal to rise above the upper threshold, then for it to
	 * fall below the lower one. Started from a previous result, which lies below the lower
	 * threshold, each call therefore advances one full period.
	 */
	private int nextFallingEdge(final double[] y, final int startIndex, final double midLevel, final double lowerHysteresis, final double upperHysteresis) {
		int curTrig;
		//search time domain until rising threshold achieved
		for(curTrig = startIndex; curTrig < y.length && y[curTrig] - midLevel - lowerHysteresis < 0.0; ++curTrig);
		//search time domain until falling threshold achieved
		for(; curTrig < y.length && y[curTrig] - midLevel + upperHysteresis > 0.0; ++curTrig);
		// Returns y.length when no complete falling edge follows, which callers use as the
		// not-found value.
		return curTrig;
	}


	/**
	 * Debug helper that shows a trace and blocks the calling thread until the user answers the
	 * dialog.
	 */
	private void plotAndBlock(final double[][] trace) 
	{
		//plot values in window
		Plotting.plotInWindow(800, 600, trace, "first measurement", Color.blue);
		// The dialog answer is not evaluated; any choice continues.
		JOptionPane.showConfirmDialog(Gui.gui, "ready to proceed?");
	}

	/**
	 * Older detection of the reference sensitivity.
	 * Measures the beat frequency at four tuning voltages and derives the sensitivity from them.
	 * 
	 * @param steps Only logged.
	 * @return The sensitivity as a double.
	 * @throws IOException If communication to the hardware was unsuccessful.
	 */
	@SuppressWarnings("unused")
	private double findQuickSensitivity_old(final Board board, final MeasurementSettings minimal, final int steps) throws IOException {
		// Without a connection it returns 0 before touching the time traces or the device.
		if(!ConnectionHandler.isConnected())
			return 0.0;

		// cannot find good sensitivity value if there is no dut
		ConfigManager.setTimeTrace(null, null, 0, 0, 1, false);
		ConfigManager.setTimeTrace(null, null, 0, 0, 2, false);

		final Config config = ConfigManager.getConfig();
		final Reference ref1 = ConnectionHandler.getCurrentDevice().getReference(Board.A);
		final Reference ref2 = ConnectionHandler.getCurrentDevice().getReference(Board.B);
		double sens = 0;
		// vtune range
		double vTuneMin = ref1.getReferenceTuneMin();
		double vTuneMax = ref1.getReferenceTuneMax();

		// Only exactly Board.B uses the second reference's tuning range; A and BOTH use the first
		// one.
		if(board == Board.B) {
			vTuneMin = ref2.getReferenceTuneMin();
			vTuneMax = ref2.getReferenceTuneMax();
		}
		ConfigManager.refreshConfig(Config.GuiUpdate.FREQUENCY);
		//show Dialog. Will be invisible for short detections.

		final APDialogFactory.IndefiniteDialog myDialog = APDialogFactory.showIndefiniteProgressDialog(Gui.gui, "Detect tuning sensitivity.");

		// Whatever path leaves this block, the finally part resets gain and tuning voltage on the
		// board and closes the progress dialog.
		try {
			//lock boundaries to 'ensure' a fixed sensitivity value
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TUNE1_EXT_RANGE_MAX.addParameter(
					String.format("%.6f", ref1.getReferenceTuneMax())));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TUNE2_EXT_RANGE_MAX.addParameter(
					String.format("%.6f", ref2.getReferenceTuneMax())));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TUNE1_EXT_RANGE_MIN.addParameter(
					String.format("%.6f", ref1.getReferenceTuneMin())));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TUNE2_EXT_RANGE_MIN.addParameter(
					String.format("%.6f", ref2.getReferenceTuneMin())));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TUNE1_EXT_RANGE_MAX.addParameter(
					String.format("%.6f", ref1.getReferenceTuneMax())));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TUNE2_EXT_RANGE_MAX.addParameter(
					String.format("%.6f", ref2.getReferenceTuneMax())));

			//apply first vtune value
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_TUNE_EXT_VOLT.addParameter(
					String.format("%.6f", ref1.getReferenceTuneMin())));
			// Both boards start from the lower end of their own tuning range before the selected
			// board is swept.
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_TUNE_EXT_VOLT.addParameter(
					String.format("%.6f", ref2.getReferenceTuneMin())));
			//switch both ADs into OPEN-mode and produce a beat signal

			ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("OPEN"));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_IN_ATT.addParameter("0"));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.getGainCommand().
					addParameter(String.valueOf(0)));

			// Four tuning points at 0 %, 20 %, 80 % and 100 % of the range; 0 V to 10 V gives 0,
			// 2, 8 and 10 V.
			final double d = vTuneMax - vTuneMin;
			final double[] vtune = new double[] {
					vTuneMin,
					vTuneMin + 0.2 * d,
					vTuneMin + 0.8 * d,
					vTuneMax };
			final double[] freq = new double[] { -1, -1, -1, -1 };

			Log.i("findQuickSensitivity: steps=%d V = %s V for f=%.1f Hz",
					steps, Arrays.toString(vtune), config.frequency);
			// These values only appear in the log line of the first step; each step then restarts
			// its search from N = 1024 and div = 131072.
			int div = TuneSensitivityManager.getMinDiv();
			int divMax = TuneSensitivityManager.getMaxDiv(div);
			final int NMin = TuneSensitivityManager.getMinN();
			final int NMax = TuneSensitivityManager.getMaxN();
			//newer analog boards allow a higher upper bound for div
			if(ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(AnalogBoard.ANALOG20G_3A))
				divMax = 262144;

			// Newer analog boards allow div up to 262144, so the resolution search can go one
			// doubling further from 131072.
			int N = NMin;
			ConfigManager.printMessage(eStat.START_DETECT_REF_SENS, board);

			for(int i = 0; i < 4; i++) {
				ConnectionHandler.sendCommand(board, SCPI.CMD_TUNE_EXT_VOLT.addParameter(
						String.format("%.6f", vtune[i])));
				
				Log.i("  Measure at %.1fV  with div=%d and N=%d  / maxN=%d / maxDiv=%d", 
						vtune[i], div, N, NMax, divMax);
				// A peak-to-peak reading below 0.05 at any step aborts with 0 and an error
				// message, without trying other voltages.
				if(getPPMeasurement(1024, 131072, board) < 0.05) {
					ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, board);
					return sens;
				}
				double result[]; //index 0 is amplitude, 1 is frequency, 4 is periods
				// The search starts afresh for every step, so a long setting found at one voltage
				// does not carry over to the next.
				N = 1024;
				div = 131072;
				// A beat counts as found with amplitude of at least 0.05, positive frequency and
				// at least one full period.
				while(true) {
					result = readFreq_NOGAIN(board, N, div, true, config.frequency < 31e6);
					if(this.checkStopMeasurement(false))
						return sens;
					Log.i("  | check {N=2^%d,div=%d,ch=%s} -> beat=%.2fHz, amp=%.2fV with %.1f periods",
							Helper.log2(N), div, board, result[1], result[0], result[4]);
					sleepMs(10);

					//check if a beat was detected
					if((result[0] >= 0.05) && result[1] > 0 && result[4] >= 1) {
						Log.i("    -> found");
						sleepMs(10);
						break;
					}
					// div doubles up to divMax, then N doubles while it is at most NMax, so N can
					// reach 2 * NMax; with NMax 4096 it goes 2048, 4096, 8192 before the search
					// gives up with frequency 0.
					if(div < divMax)
						div *= 2; //if no beat reattempt with decreased resolution
					else if(N <= NMax)
						N *= 2; //or increased measurement time
					else if(div < divMax)
						div *= 2;
					else {
						result[1] = 0;
						break;
					}
				}
				// Indices of freq follow vtune; steps that were not reached keep -1.
				freq[i] = result[1];  //store the measured beat value in the index of its Vtune value
				//do not continue if we have no beat at i==0 and i==3
				if(i==0 || i==3)
					if(freq[i] <= 0.0)
						break;

				if(freq[i] > 0)
					Log.i("    -> measureable beat with {N=2^%d,div=%d,ch=%s}", Helper.log2(N), div, board);
				else Log.i("    -> no beat found");
			}

			// Hides the progress dialog before any warning boxes are shown.
			myDialog.showDialog = false;
			Log.i("  %s V -> %s Hz", Arrays.toString(vtune), Arrays.toString(freq));

			// Beat frequencies should first fall towards zero as the voltage rises; a beat at 20 %
			// more than 1 % above the one at 0 % means the zero beat is not inside the range.
			if(freq[1] > freq[0] * 1.01) {
				ConfigManager.printMessage(eStat.ERR_DETECT_REF_SENS, board, (freq[3] - freq[0]) /
						vTuneMax, (freq[3] - freq[0]) / vTuneMax, ((freq[0]) / (freq[3] - freq[0])) * vTuneMax);
				JOptionPane.showMessageDialog(Gui.gui,
						Lang.get(Lang.Str.PN_DIALOG_REFERENCETOOHIGH) + freq[3] +
						" " + Lang.get(Lang.Str.UNIT_HZ),
						Lang.get(Lang.Str.PN_DIALOG_REFERENCETOOHIGH_TITLE),
						JOptionPane.WARNING_MESSAGE);
				return sens; //0
			}
			// Mirror check at the upper end: the beat at 80 % more than 1 % above the one at 100 %
			// also means the zero beat lies outside the range.
			if(freq[2] > freq[3] * 1.01) {
				ConfigManager.printMessage(eStat.ERR_DETECT_REF_SENS, board, -(freq[3] - freq[0]) /
						vTuneMax, -(freq[3] - freq[0]) / vTuneMax, ((freq[0]) / (freq[3] - freq[0])) * vTuneMax);
				JOptionPane.showMessageDialog(Gui.gui,
						Lang.get(Lang.Str.PN_DIALOG_REFERENCETOOLOW) + freq[0] +
						" " + Lang.get(Lang.Str.UNIT_HZ),
						Lang.get(Lang.Str.PN_DIALOG_REFERENCETOOHIGH_TITLE),
						JOptionPane.WARNING_MESSAGE);
				return sens; //0
			}
			// The beat passes through zero inside the range, so the frequencies on both sides add:
			// 3 kHz at 0 V and 7 kHz at 10 V give 1000 Hz/V.
			if(freq[0] > 0.0 && freq[3] > 0.0) 
				sens = (Math.abs(freq[3]) + Math.abs(freq[0])) / (vtune[3] - vtune[0]);

			// Inner points give a second estimate that is averaged in, e.g. 1 kHz at 2 V and 5 kHz
			// at 8 V also give 1000 Hz/V.
			if(freq[2] > 0 && freq[1] > 0) {
				final double sens2 = (Math.abs(freq[2]) + Math.abs(freq[1])) / (vtune[2] - vtune[1]);
				sens = (sens > 0) ? ((sens + sens2) / 2) : sens2;
			}

			Log.i("sens = %.2f Hz/V  expV= %.1f V ", sens, (freq[0] / (freq[3] + freq[0]))* vTuneMax);
			// A negative result, which needs a reversed tuning range, is replaced by 10 Hz/V.
			if(sens < 0.0)
				sens = 10.0;
			ConfigManager.printMessage(eStat.DONE_DETECT_REF_SENS, board, sens, sens,
					((freq[0]) / (freq[3] +freq[0])) * vTuneMax);

			// BOTH stores the same value on both channels.
			if (board.contains(Board.A))
				config.getAdvMeasConfig().setSens(Board.A, sens);
			if (board.contains(Board.B))
				config.getAdvMeasConfig().setSens(Board.B, sens);

			ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		} finally {
			//set back gain and vtune to save value
			ConnectionHandler.sendCommand(board, SCPI.getGainCommand().
					addParameter(String.format("%.1f", 0d)));
			// Tuning voltage 0 V and gain 0 are restored on the measured board only.
			ConnectionHandler.sendCommand(board, SCPI.CMD_TUNE_EXT_VOLT.addParameter(
					String.format("%.6f", 0d)));
			myDialog.setVisible(false); myDialog.dispose();
		}
		// Infinite or NaN results, e.g. from a zero voltage span, are replaced by 100 Hz/V.
		return (Double.isInfinite(sens) || Double.isNaN(sens)) ? 100 : sens;
	}

	/**
	 * Reads time samples and derives beat amplitude and frequency per channel by counting
	 * threshold crossings.
	 */
	private double[] readFreq_NOGAIN(final Board board, int exp, int div, final boolean forceFFT, final boolean doFilter) {
		// Layout: 0 and 1 are amplitude and frequency of A, 2 and 3 those of B, 4 the period count
		// of the last evaluated channel; -1 marks values that were not measured.
		final double[] results = { -1, -1, -1, -1, -1 }; //defined return values
		int N = exp;
		int chNo = 1;
		// Any board that contains B reads two channels, so BOTH and B both give chNo 2.
		if(board.contains(Board.B)){
			chNo = 2; //two active channels
		}
		// Two-channel reads need div of at least 2, so 1 is raised to 2.
		if(chNo == 2 && div == 1) {
			div = 2; //no div1 for two channel measurement
		}
		final double[][][] readsamples = readTimeSamples(N, div, chNo);
		if(this.checkStopMeasurement(false))
			return results;
		// Stays 1 unless filtering runs; after filtering it scales the sample interval used for
		// the frequency by ten.
		int dwnSample = 1;
		try {
			//if an older analog board than 3a is installed do filtering if selected
			if(doFilter) {
				// Filtering runs only on boards older than 3A; any exception in this block is
				// swallowed and the evaluation continues with whatever samples and dwnSample were
				// reached.
				if(!ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(
						AnalogBoard.ANALOG20G_3A)) {
					Log.i("readFreq_NOGAIN: Filtering samples");
					//digital filtering of both traces if exists
					readsamples[0][1] = Helper.lowPass10Percent(readsamples[0][1]);
					if(chNo == 2)
						readsamples[1][1] = Helper.lowPass10Percent(readsamples[1][1]);
					dwnSample = 10;
				}
			}
		} catch(final Exception e1) {
		}
		final MeasurementSettings ms = new MeasurementSettings();
		ms.set(N, div, chNo);
		// The plot range is the measurement time of these settings.
		plot_timedomain(readsamples, N, div, chNo, ms.getMeasurementTimeS());

		double[][] beat1 = null;
		if(board.contains(Board.A))
			beat1 = readsamples[0];
		double[][] beat2 = null;
		if(board.contains(Board.B))
			beat2 = readsamples[1];

		// Seconds per sample, not a rate: div / base rate, times dwnSample.
		final double sampleRate = dwnSample * (div / ConnectionHandler.getCurrentDevice().getBaseSamplingRate());
		final StringBuffer debugMsg = new StringBuffer("readFreq - ");
		if(board.contains(Board.A)) {
			int iTrigger;
			final double[] extremes = Helper.getExtremes(beat1[1], 1);
			// A peak to peak below 0.05 on A returns before B is evaluated, so BOTH then yields
			// all -1.
			if(extremes[0] - extremes[1] < 0.05)
				return results; //no signal found
			// Crossings with hysteresis at 20 % and 80 % of the signal range; two crossings make
			// one period.
			final int[] arrZero = Helper.findAllZeroCrossings_hyst(beat1[1], 1,
					extremes[1] + (extremes[0] - extremes[1]) * 0.20,
					extremes[0] - (extremes[0] - extremes[1]) * 0.20);
			// E.g. 21 crossings give (21 - 1) / 2 = 10 periods.
			final double numberOfPeriods = (arrZero.length - 1) / 2.0;

			results[0] = extremes[0] - extremes[1];
			if(numberOfPeriods >= 1) {
				int total_periods = 0;
				// Average period in samples over the span of all crossings, used to reject
				// crossings closer than a quarter period.
				final double estimated_period = (arrZero[arrZero.length - 1] - arrZero[0]) / numberOfPeriods;
				// A quarter of peak to peak measured from zero, not from the minimum, serves as
				// the switching level for the state machine.
				final double middleA = (extremes[0] - extremes[1]) * 0.25;
				final int[] periodA = new int[1000]; //trigger points in trace A
				int state = 0; //= 0 -> unknown / 1=> 3/4 high  / -1 3/4 low

				// The first sample picks the starting state; a sample exactly at the level is
				// skipped.
				for(iTrigger = 0; iTrigger < beat1[1].length; iTrigger++) {
					if(beat1[1][iTrigger] < middleA) {
						periodA[0] = iTrigger;
						state = -1;
						break;
					}
					else if(beat1[1][iTrigger] > middleA) {
						periodA[0] = iTrigger;
						state = 1;
						break;
					}
				}
				//start finding trigger points...
				while(iTrigger < beat1[1].length && total_periods < 999) {
					// Records alternating crossings of the level, each at least a quarter period
					// after the previous one, up to 999 entries so periodA does not overflow.
					if(state == 1 && beat1[1][iTrigger] < middleA && (iTrigger - periodA[total_periods] >
					(estimated_period / 4))) {
						total_periods++;
						periodA[total_periods] = iTrigger;
						state = -1;
					}
					if(state == -1 && beat1[1][iTrigger] > middleA && (iTrigger - periodA[total_periods] >
					(estimated_period / 4))) {
						total_periods++;
						periodA[total_periods] = iTrigger;
						state = 1;
					}
					iTrigger++;
				}
				// Rounds down to an even count so that the span covers whole periods, e.g. 7
				// crossings become 6.
				total_periods = (int)(2.0 * Math.floor(total_periods * 0.5)); //keep even number of periods
				// Fallback from the estimated period when the state machine finds no crossings.
				results[1] = 1 / ((estimated_period - 1) * sampleRate);   //default frequency
				results[4] = numberOfPeriods;
				// Two crossings per period: 20 crossings over 1000 samples at 1 µs give 10 periods
				// in 1 ms, so 10 kHz.
				if(total_periods > 0)
					results[1] = 1 / sampleRate * total_periods / 2.0 / (periodA[total_periods] - periodA[0]);
			}
			debugMsg.append(String.format("   > A: %.2fkHz, %.3fV, %.1f periods",
					results[1] / 1000, results[0], results[4]));
		}
		if(board.contains(Board.B)) {
			int iTriggerB = 0;
			// Same evaluation as for A but with 25 % hysteresis and without the amplitude early
			// return.
			final double[] ExtremB = Helper.getExtremes(beat2[1], 1);
			final int[] ArrZB =
					Helper.findAllZeroCrossings_hyst(beat2[1], 1, ExtremB[1] +
							(ExtremB[0] - ExtremB[1]) * 0.25,
							ExtremB[0] - (ExtremB[0] - ExtremB[1]) * 0.25);
			final double numberOfPeriodsB = (ArrZB.length - 1) / 2.0;

			// Amplitude of B is stored only when at least one period is seen; otherwise index 2
			// stays -1.
			if(numberOfPeriodsB >= 1) {
				final double estimated_period = (ArrZB[ArrZB.length - 1] - ArrZB[0]) / numberOfPeriodsB;
				final double middle = (ExtremB[0] - ExtremB[1]) * 0.25;
				int number_of_periods = 0;
				final int[] ArrayB = new int[1000]; //trigger points in trace B
				int state = 0; //= 0 -> unknown / 1=> 3/4 high  / -1 3/4 low
				for(iTriggerB = 0; iTriggerB < beat2[1].length; iTriggerB++) {
					if(beat2[1][iTriggerB] < middle) {
						ArrayB[0] = iTriggerB;
						state = -1;
						break;
					}
					else if(beat2[1][iTriggerB] > middle) {
						ArrayB[0] = iTriggerB;
						state = 1;
						break;
					}
				}
				//start finding trigger points
				while(iTriggerB < beat2[1].length && number_of_periods < 999) {
					if(state == 1 && beat2[1][iTriggerB] < middle && (iTriggerB - ArrayB[number_of_periods]
							> (estimated_period / 4))) {
						number_of_periods++;
						ArrayB[number_of_periods] = iTriggerB;
						state = -1;
					}
					if(state == -1 && beat2[1][iTriggerB] > middle && (iTriggerB - ArrayB[number_of_periods]
							> (estimated_period / 4))) {
						number_of_periods++;
						ArrayB[number_of_periods] = iTriggerB;
						state = 1;
					}
					iTriggerB++;
				}

				number_of_periods = (int)(2.0 * Math.floor(number_of_periods * 0.5)); //keep even number of periods
				results[2]  = ExtremB[0] - ExtremB[1];
				// Fallback frequency for B from the estimated period, replaced by the crossing
				// count below when one exists.
				results[3] = 1 / ((estimated_period-1) * sampleRate);//default frequency
				results[4] = numberOfPeriodsB;

				if(number_of_periods > 0)
					results[3] = 1 / sampleRate * number_of_periods / 2 / (ArrayB[number_of_periods] -
							ArrayB[0]);
			}
			debugMsg.append(String.format("   > B: %.2fkHz, %.3fV, %.1f periods",
					results[3] / 1000, results[2], results[4]));
		}

		// For B alone the results move to indices 0 and 1, so callers always read amplitude and
		// frequency there.
		if(board == Board.B) {
			results[0] = results[2]; //copy in first index
			results[1] = results[3]; //beat frequency result
		}
		return results; //defined return values
	}

	/**
	 * Replaces the shared timeAxis and shows one or two time traces.
	 */
	private void plot_timedomain(final double[][][] readsamples, final int N, final int div, final int chNo, final double measuredTime) {
		// With pulsed or external reference operation the last setTimeTrace flag is false.
		final boolean externRef = ConfigManager.getConfig().isPulsedEnabled() ||
				ConfigManager.getConfig().getAdvMeasConfig().refMode.isExternal();
		// A non-positive measurement time falls back to a 15 ms axis.
		timeAxis = new APAxes(
				Lang.get(Lang.Str.PN_TIME_XLABEL),
				Lang.get(Lang.Str.PN_TIME_YLABEL),
				ISample.eUnit.s,
				ISample.eUnit.V,
				ISample.eScale.LIN,
				ISample.eScale.LIN,
				new Range(0, measuredTime > 0 ? measuredTime : 0.015),
				null);
		ConfigManager.setTimeTrace(readsamples[0], timeAxis, -1.0, 1.0, 1, !externRef);
		// In single-channel reads the second trace is cleared with an axis without range.
		if(chNo > 1)
			ConfigManager.setTimeTrace(readsamples[1], timeAxis, -1.0, 1.0, 2, !externRef);
		else
			ConfigManager.setTimeTrace(null, new APAxes(
					Lang.get(Lang.Str.PN_TIME_XLABEL),
					Lang.get(Lang.Str.PN_TIME_YLABEL),
					ISample.eUnit.s,
					ISample.eUnit.V,
					ISample.eScale.LIN,
					ISample.eScale.LIN,
					null,
					null), -1.0, 1.0, 2, !externRef);
	}

	/**
	 * Estimates the beat frequency of both channels from a single period each, using the
	 * predetermined minimal settings.
	 */
	private double[] checkbeat_external(final double hYLoLevel, final double hyYHiLevel, final boolean check2nd) {
		double[] result = { 0, 0 }; //defined return values

		final MeasurementSettings ms = new MeasurementSettings();

		ms.ch = 2;
		// Only div and N are taken from CurrentStatus.minimal; two channels are always read.
		ms.div = CurrentStatus.minimal.div; //use predetermined fast settings
		ms.N = CurrentStatus.minimal.N;

		//take set of time samples
		double[][][] readsamples = null;
		// Retries until samples arrive; only a stop request leaves the loop early, returning {0,
		// 0}.
		while(readsamples == null) {
			readsamples = readTimeSamples(ms.N, ms.div, ms.ch);
			if(this.checkStopMeasurement(false))
				return result;
		}
		// Seconds per sample, used to convert the period in samples into a frequency.
		final double sampleRate = ms.div / ConnectionHandler.getCurrentDevice().getBaseSamplingRate();

		//set time axis range
		final double wishDurationS = ms.N * ms.div / ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
		timeAxis = new APAxes(
				Lang.get(Lang.Str.PN_TIME_XLABEL),
				Lang.get(Lang.Str.PN_TIME_YLABEL),
				ISample.eUnit.s,
				ISample.eUnit.V,
				ISample.eScale.LIN,
				ISample.eScale.LIN,
				new Range(0, wishDurationS),
				null);
		ConfigManager.setTimeTrace(readsamples[0], timeAxis, -1.0, 1.0, 1, true);
		if(check2nd) {
			ConfigManager.setTimeTrace(readsamples[1], timeAxis, -1.0, 1.0, 2, true);
		}

		// Both hysteresis values derive from hYLoLevel at 40 %, e.g. 0.1 gives 0.04 on each side
		// of zero.
		final double hYLoLevel2 = 0.4 * hYLoLevel;
		final double hyYHiLevel2 = 0.4 * hYLoLevel;

		//use both traces
		for(int iTrace = 0; iTrace < 2; iTrace++) {
			// Both traces are evaluated even when check2nd is false; that flag only controls the
			// plot of the second trace.
			final double[][] beatTimeDomain = readsamples[iTrace];
			//first trigger event in time domain
			final int firstTrig = nextFallingEdge(beatTimeDomain[1], 0, 0, hYLoLevel2, hyYHiLevel2);
			int lastTrig = 0; //index of last trigger point
			int trigCnt = 0;   //number of trigger points

			//only the next falling edge is evaluated
			final int newTrig = nextFallingEdge(beatTimeDomain[1], firstTrig, 0, hYLoLevel2, hyYHiLevel2);
			// Without a second falling edge the channel yields -1.
			if(newTrig < beatTimeDomain[1].length) {
				lastTrig = newTrig;
				++trigCnt;
			}
			// One period between the two edges: edges at 100 and 600 with 1 µs per sample give 2
			// kHz.
			if(trigCnt >= 1) //at least two trigger points measured
				result[iTrace] = 1.0 / (((double)(lastTrig-firstTrig)/trigCnt) * sampleRate);
			else result[iTrace] = -1.0;
		}
		return result;
	}

	/**
	 * Takes a sweep to determine the reference sensitivity of the VCXO for one channel.
	 * @param board
	 */

	public void plotSensitivity(final Board board){
		// Both start signals are sent for BOTH.
		if (board.contains(Board.A)) {
			parent.signalMeasurementStarted(ThreadManager.eMeasRequest.START_SENSITIVITYA);
		}
		if(board.contains(Board.B)){
			parent.signalMeasurementStarted(ThreadManager.eMeasRequest.START_SENSITIVITYB);
		}
		// Switches to the plot panel at index 1 before the sweep draws into it.
		ConfigManager.selectedPlotPanel = 1;
		ConfigManager.refreshGui(Config.GuiUpdate.PLOT_TAB);
		try {
			// The GUI stays disabled until the finally block re-enables it, even when the
			// measurement fails.
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
			// The same sensitivity is stored for every board contained in the request.
			final double sens = findQuickSensitivity(board);
			if (board.contains(Board.A)) {
				ConfigManager.getConfig().getAdvMeasConfig().setSens(Board.A, sens);
			}
			if(board.contains(Board.B)) {
				ConfigManager.getConfig().getAdvMeasConfig().setSens(Board.B, sens);
			}
			ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		} catch(final IOException e1) {
		} finally {
			// An IOException is swallowed here, leaving the stored sensitivities unchanged.
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
		}
	}

	/**
	 * Measures the tuning sensitivity.
	 * @throws IOException 
	 */
	private double findQuickSensitivity(final Board board) throws IOException {
	  // Delegates to the 9-point sweep; findQuickSensitivity_old is not called here.
	  return measSensitivity(board);
	}

	/**
	 * Derives the sensitivity of the VCXO reference for one channel.
	 * @param board
	 * @return sensitivity
	 */
	protected double measSensitivity(final Board board) {
		// Returns 0 when not connected, when a read is aborted or on an IOException.
		double sens = 0;
		if(!ConnectionManager.get().isConnected())
			return sens;

		// cannot find good sensitivity value if there is no dut
		ConfigManager.setTimeTrace(null, null, 0, 0, 1, false);
		ConfigManager.setTimeTrace(null, null, 0, 0, 2, false);

		// The tuning range comes from the reference of the requested board.
		final double vTuneMin = ConnectionHandler.getCurrentDevice().getReference(board).getReferenceTuneMin();
		final double vTuneMax = ConnectionHandler.getCurrentDevice().getReference(board).getReferenceTuneMax();
		ConfigManager.refreshConfig(Config.GuiUpdate.FREQUENCY);

		Log.w("measure sensitivity on channel %s with tuning range %.1fV to %.1fV (%s)",
				board.toString(), vTuneMin, vTuneMax, ConnectionHandler.getCurrentDevice().getReference(board).getReferenceMode());

		final Reference ref1 = ConnectionHandler.getCurrentDevice().getReference(Board.A);
		final Reference ref2 = ConnectionHandler.getCurrentDevice().getReference(Board.B);

		//lock boundaries to 'ensure' a fixed sensitivity value
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TUNE1_EXT_RANGE_MAX.addParameter(
				String.format("%.6f", ref1.getReferenceTuneMax())));
		// Range limits are set for both references, with the maximum sent before and after the
		// minimum.
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TUNE2_EXT_RANGE_MAX.addParameter(
				String.format("%.6f", ref2.getReferenceTuneMax())));
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TUNE1_EXT_RANGE_MIN.addParameter(
				String.format("%.6f", ref1.getReferenceTuneMin())));
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TUNE2_EXT_RANGE_MIN.addParameter(
				String.format("%.6f", ref2.getReferenceTuneMin())));
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TUNE1_EXT_RANGE_MAX.addParameter(
				String.format("%.6f", ref1.getReferenceTuneMax())));
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TUNE2_EXT_RANGE_MAX.addParameter(
				String.format("%.6f", ref2.getReferenceTuneMax())));

		//apply first vtune value
		ConnectionHandler.sendCommand(Board.A, SCPI.CMD_TUNE_EXT_VOLT.addParameter(
				String.format("%.6f", ref1.getReferenceTuneMin())));
		ConnectionHandler.sendCommand(Board.B, SCPI.CMD_TUNE_EXT_VOLT.addParameter(
				String.format("%.6f", ref2.getReferenceTuneMin())));
		//switch both ADs into OPEN-mode and produce a beat signal
	
		ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("OPEN"));
		// The reference is switched to external mode for the sweep; measSensitivity itself does
		// not switch it back.
		ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_REFERENCE_MODE.addParameter("EXT"));
		ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_IN_ATT.addParameter("0"));
		ConnectionHandler.sendCommand(Board.BOTH, SCPI.getGainCommand().
				addParameter(String.valueOf(10)));

		// 8 steps give 9 points including both ends, e.g. 0 V to 8 V in 1 V steps.
		final double steps = 8;
		final double d = (vTuneMax - vTuneMin) / steps;
		final double[] vTune = new double[9];
		final double[] freq = new double[9];
		try {
			//apply first vtune value
			ConnectionHandler.sendCommand(board, SCPI.CMD_TUNE_EXT_VOLT.addParameter(
					String.format("%.6f", vTuneMin)));
			// Gain 10 is first set on both boards, then 40 on the measured one.
			ConnectionHandler.sendCommand(board, SCPI.getGainCommand().
					addParameter(String.valueOf(40)));
			
			// Unmeasured points are NaN so that the trace shows only points already taken.
			for(int i = 0; i < steps+1; i++) {
				vTune[i] = vTuneMin + i * d;
				freq[i] = Double.NaN;
			}
			//measure all points to gather beat signal data
			for(int i = 0; i < steps+1; i++) {
				// The analog board is selected again for every point before its voltage is set.
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter(
						board.toString()));
				ConnectionHandler.sendCommand(board, SCPI.CMD_TUNE_EXT_VOLT.addParameter(
						String.format("%.6f", vTune[i])));
				// 32768 samples at div 16384; a null result means the read was aborted.
				final double[] result = readFreq(board, 32768, 16384, true, 0);
				if(result == null)
					return 0.0; //measurement was aborted
				freq[i] = result[1];
				timeAxis.xAutorange = true;

				// The trace is redrawn after every point, so the sweep appears progressively.
				ConfigManager.setRefTuningTraces(board, true, new double[][] { vTune, freq }, false, null);
			}
			// The tuning voltage afterwards is half the span, which equals the midpoint only when
			// the range starts at 0 V.
			ConnectionHandler.sendCommand(board, SCPI.CMD_TUNE_EXT_VOLT.addParameter(
					String.format("%.6f", (vTuneMax-vTuneMin) * 0.5)));
			ConnectionHandler.sendCommand(Board.BOTH, SCPI.getGainCommand().
					addParameter(String.valueOf(0)));
			// Uses points 2/6 and 3/5, symmetric around the middle, where the beat passes zero so
			// both frequencies add: 1 kHz/V centred at 4 V gives (2000 + 2000) / 4 and (1000 +
			// 1000) / 2, both 1000 Hz/V.
			sens = ((freq[2] + freq[6])/(vTune[6] - vTune[2]) + (freq[3] + freq[5])/(vTune[5] - vTune[3]))*0.5;
			Log.w("    -> sensitivity: %.1f Hz/V", sens);
		} catch(final IOException ioe) {
			// The exception is logged and 0 returned instead of being thrown.
			Log.exception(ioe);
			sens = 0.0;
		}
		return sens;
	}
	/**
	 * Estimates the period count and frequency of one channel from zero crossings with hysteresis.
	 */
	private double[] readFreq(final Board board, int exp, int div, final boolean forceFFT, final int filterSamples) throws IOException {
		final double[] results = { -1, -1 }; //defined return values
		int N = exp;
		// Two channels are always read; the board only selects which trace is evaluated.
		final int chNo = 2;
		final double[][][] readsamples = readTimeSamples(N, div, chNo);

		// Null samples mean an aborted read and are passed on as null.
		if(readsamples == null)
			return null;
		// trace choice
		double[][] beat1 = null;
		// Any board other than B, including BOTH, evaluates the first channel.
		if(board == Board.B)
			beat1 = readsamples[1];
		else beat1 = readsamples[0];

		// forceFFT only controls whether the raw trace is shown.
		if(forceFFT)
			ConfigManager.setRefTuningTraces(board, false, null, true, beat1);

		// Waits 200 ms after showing the trace before evaluating it.
		ThreadManager.sleepMs(200);

		// Seconds per sample from div and the device base rate.
		final double sampleRateX = div /  ConnectionManager.get().getDevice().getBaseSamplingRate();
		//in a measureable range, we should have at least two periods
		//to estimate the oscillation frequency
		final int[] ArrZB = Helper.findAllZeroCrossings_hyst(beat1[1], 15, 0.80 *
				ConnectionManager.get().getDevice().getMinMixerVolt(), 0.80 *
				ConnectionManager.get().getDevice().getMaxMixerVolt());
		// E.g. 7 crossings give 3 periods; more than one period is required, otherwise {-1, -1} is
		// returned.
		final double numberOfPeriodsB = (ArrZB.length - 1) / 2.0;
		// Frequency from the average crossing period; with fewer crossings both results stay -1.
		if(numberOfPeriodsB > 1) {
			final double estimated_period = (ArrZB[ArrZB.length - 1] - ArrZB[0]) / numberOfPeriodsB;
			results[0] = numberOfPeriodsB;
			results[1] = 1 / ((estimated_period - 1) * sampleRateX); //default frequency
		}

		return results;
	}

	/**
	 * Reads the calibrated input power.
	 */
	private double getPower() {
		// Reads the raw power of board A and calibrates it for the configured frequency.
		final Config config = ConfigManager.getConfig();
		ConnectionHandler.sendCommand(Board.A, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
		double power;
		final String response = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_POW).asString();

		// An empty or missing answer counts as no signal, -100 dBm.
		if(response == null || response.isEmpty())
			return -100;
		try {
			// A non-numeric answer is caught and also gives -100 dBm.
			power = ConfigManager.calibratePower(config.frequency, false , Double.parseDouble(response));

		} catch(final NumberFormatException nfe) {
			power = -100;
		}

		return power;
	}

	/**
	 * Measures the frequency seen by the frequency counter.
	 */
	public double getFreq() {
		// Starts a counter measurement on board A before querying the result with a 2 s timeout.
		ConnectionHandler.sendCommand(Board.A, SCPI.CMD_FREQ_MEAS);
		// A failed query gives -1 scaled by the factor, so callers should test for negative values
		// rather than for -1 exactly.
		return ConnectionHandler.sendQuery(Board.NONE,SCPI.QRY_FREQ, 2000).asDouble(-1d) * 0.999991;
	}

	public void prepareDeviceForFreqSearch() {
			// doInit is cleared only after a successful initialisation, so a failed one is retried
			// on the next call.
			try {
				if (ConfigManager.doInit) {
					this.initializeDevice(Board.BOTH);
					ConfigManager.doInit  = false;
				}
			} catch (final IOException e3) {
			}
	}

	@Override
	public boolean frequencySearchEnabled() {
		// The PN measurement always takes part in the periodic frequency search.
		return true;
	}

	@Override
	public void periodicFrequencyCheck() {
		// The frequency search manager can skip this check for the PN measurement type.
		if (FrequencySearchManager.skipDetection(APDevice.MeasurementType.PN_MEASUREMENT))
			return;

		// Snapshot of the signal before the search, restored in finally if the search is stopped
		// before storing a frequency.
		final DetectedSignal oldSig = new DetectedSignal().getFromConfiguration();
		try {
			this.updateSupplyCurrentFromDevice(); //measure needed currents from the device
			ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON_UPDATE);

			ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
			final Config config = ConfigManager.getConfig();
			//no execution without connection
			if(!ConnectionHandler.isConnected())
				return;

			// With external reference the auto search runs on any board, while manual mode is
			// handled once on boards older than 4A.
			if(ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
				//normal search if auto frequency search is enabled, else do a request
				if(!config.isAutoFreqEnabled() &&
						!ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(AnalogBoard.ANALOG20G_4A)) {
					//do manual frequency search only once after connection to a module
					if(this.autoDisabled)
						return;
					// Marks manual mode as handled so later checks return without touching the
					// device.
					this.autoDisabled = true;
					ConfigManager.printMessage(eStat.READY, Board.NONE);
					// The beat is forced valid with power -100 so that later steps do not stop for
					// lack of a beat.
					ConfigManager.beatValid = true;
					//overwrite beat power to keep power calculation from stopping
					ConfigManager.beatPower = -100;
				}
				else
					fullSearch_20G_ATE();
				// All paths of the external branch return here; finally still reports the signal
				// to the manager.
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				return;
			}

			// A previous change away from internal reference requests a full device
			// initialisation.
			if(!CurrentStatus.internal) {
				Log.i("ConfigManager.doInit  EXECUTE INITIALIZE !");
				ConfigManager.doInit = true;
				CurrentStatus.internal = true;
				config.setAutoFreq(true);
				ConfigManager.refreshGui(Config.GuiUpdate.PULSED);
			}
			ConfigManager.printMessage(eStat.UNWARN_FDUT_SEARCH, Board.NONE);

			// Boards 4A and newer always use the full search, whatever the auto setting.
			if(config.isAutoFreqEnabled() ||
					ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(AnalogBoard.ANALOG20G_4A)) {
				//normal search if auto frequency search is enabled
				this.autoDisabled = false;
				ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				fullSearch_20G_ATE();
				return;
			}

			//a manual frequency search was requested
			Log.i("periodicFrequencyCheck:   f = %.4f MHz ", config.frequency/1e6);
			// Manual mode starts the search 200 kHz above the configured frequency; the returned
			// frequency is not stored here.
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(
					String.format("%.0f", config.frequency+200_000)));
			// The search result is discarded; the configured frequency stays as the user set it.
			frequencySearch();

			//do manual frequency search only once after connection to a module
			if(this.autoDisabled)
				return;
			// Later manual checks repeat the search but skip the READY message and beat override.
			this.autoDisabled = true;
			ConfigManager.printMessage(eStat.READY, Board.NONE);
			if(ConfigManager.getConfig().isPulsedEnabled())
				ConfigManager.printMessage(eStat.VALID_DUT, Board.NONE);
			ConfigManager.beatValid = true;
			//overwrite beat power to keep power calculation from stopping
			ConfigManager.beatPower = -100;

			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
		} finally {
			// A search that was stopped before it found a signal restores the previous one; a
			// signal it has already stored is kept. The last signal is always passed on to the
			// manager.
			if(this.checkStopMeasurement(false) && !(ConfigManager.getConfig().frequency > 0))
				oldSig.applyToConfiguration();
			//call handler to remove old signals and add new one
			FrequencySearchManager.applyLastSignal(APDevice.MeasurementType.PN_MEASUREMENT,
					ConfigManager.getConfig().frequency, ConfigManager.beatPower);
		}
	}

	@Override
	public void measureFull(final boolean disableGUI) {
		// Full phase noise measurement: beat detection, locking, gain adjustment and FFT, repeated
		// while continuous measurement is on. Only normal completion of the loop reaches the
		// success lines after finally; every return inside try skips them.
		final Config config = ConfigManager.getConfig();
		final APDevice device = ConnectionHandler.getCurrentDevice();
		TimeManager.startTimer();
		try {
			if(!ConnectionHandler.isConnected()) {
				ConfigManager.printMessage(eStat.WARN_CONNECTION, Board.NONE);
				return;
			}
			// ATE mode handles non-pulsed measurements; older boards than 3C first need the PN ATE
			// mode command. finally still restores mode and gain afterwards.
			if(!config.isPulsedEnabled() && ConfigManager.useATEMode) {
				if(!ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(AnalogBoard.ANALOG20G_3C))
					ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_MODE.addParameter("PN"));
				this.ATE_measureFull(disableGUI);
				return;
			}
			ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
			Logger.info("%s------------------------------------------------------" +
					" Starting Measurement ------------------------------------------------------%s", "\033[0;33m", "\033[0m");
			// Reset so that any early return leaves the measurement marked as failed.
			measSuccessful = false;

			ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE);
			ConfigManager.printRawMessage(String.format("DELAY FROM CLICK TO MEASUREFULL: %.3fs",
					TimeManager.getMeasurementTimeS()));

			//clear time trace
			ConfigManager.setTimeTrace(null, timeAxis, -1.0, 1.0, 1, false);
			ConfigManager.setTimeTrace(null, timeAxis, -1.0, 1.0, 2, false);
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
			
			// update sensitivity via download from device.
			ConnectionHandler.updateSensFromDevice();
			final double freq = config.frequency;
			// The stored external sensitivities replace the downloaded values for both channels.
			if(device.getReferenceMode(Board.A).isExternal()) {
				config.pn.adv.setSens(Board.A, config.pn.adv.ch1.sensEx);
				config.pn.adv.setSens(Board.B, config.pn.adv.ch2.sensEx);
				ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
			}
			//determine beat measurement settings
			if(device.getReferenceMode(Board.A).isExternal() || CurrentStatus.minimal == null) {
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_REFERENCE_MODE.addParameter("EXT"));
				Logger.info("Detecting beat measurement settings");
				final long tTmp = System.currentTimeMillis();
				if(config.pn.adv.xCorr())
					ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, Board.BOTH);
				else
					ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, Board.A);

				// Minimal beat settings are recomputed for external references; these settings are
				// later mutated by performBeatRead.
				CurrentStatus.minimal = getMinimalSettings(Board.A);
				if (this.checkStopMeasurement(disableGUI))
					return;

				if(config.pn.adv.xCorr())
					ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, Board.BOTH, (System.currentTimeMillis() -
							tTmp) / 1000.0);
				else
					ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, Board.A, (System.currentTimeMillis() -
							tTmp) / 1000.0);
			}

			if (this.checkStopMeasurement(disableGUI))
				return;
			ConfigManager.printRawMessage(String.format("Time elapsed: (after init) %.3fs", TimeManager.getMeasurementTimeS()));

			double[] beats;
			if(config.isPulsedEnabled()) //set pulse on if required
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("ON"));

			// Returns peak-to-peak beat amplitudes in volts, or -1 for both when the two channels
			// differ too much.
			beats = performBeatRead(config.pn.adv.xCorr() ?  Board.BOTH : Board.A,
					CurrentStatus.minimal, true, 0);
			
			ConfigManager.printRawMessage(String.format("Time elapsed: (after beat read) %.3fs", TimeManager.getMeasurementTimeS()));
			if(this.checkStopMeasurement(disableGUI))
				return;

			//stop if no beat was detected
			if(beats[0] <= 0 || config.pn.adv.xCorr() && beats[1] <= 0) {
				// Only values near -1 produce the beat error message; a zero amplitude stops
				// silently.
				if(beats[0] < 0 && beats[0] > -1.5)
					ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, Board.A,
							TimeManager.getMeasurementTimeS());
				if(config.pn.adv.xCorr() && beats[1] < 0 && beats[1] > -1.5)
					ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, Board.B,
							TimeManager.getMeasurementTimeS());
				ConfigManager.printMessage(eStat.STOP_MEASUREMENT_PROCESS, Board.NONE);
				parent.stopMeasurement();
				this.checkStopMeasurement(disableGUI);
				ThreadManager.sleepMs(200);
				return;
			}

			// Amplitudes below 0.02 V are errors for CW and only warnings for pulsed signals.
			if(beats[0] > 0 && beats[0] < 0.02 && !config.isPulsedEnabled())
				ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, Board.A,
						TimeManager.getMeasurementTimeS());
			if(beats[0] < 0.02)
				ConfigManager.printMessage(eStat.WARN_DETECT_BEAT, Board.A,
						TimeManager.getMeasurementTimeS());

			if(config.pn.adv.xCorr() && beats[1] > 0)
				if(beats[1] < 0.02 && !config.isPulsedEnabled())
					ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, Board.B,
							TimeManager.getMeasurementTimeS());
				else if(beats[1] < 0.02)
					ConfigManager.printMessage(eStat.WARN_DETECT_BEAT, Board.B,
						TimeManager.getMeasurementTimeS());

			// The reported kphi is half the peak to peak, e.g. 0.8 V gives 0.4.
			if(beats[0] > 0.02 || (config.isPulsedEnabled() && beats[0] > 0.0001))
				ConfigManager.printMessage(eStat.DONE_DETECT_BEAT, Board.A, freq,
						ConnectionHandler.getCurrentGain(), beats[0] / 2.0);
			else {
				parent.stopMeasurement();
				if(this.checkStopMeasurement(disableGUI))
					return;
			}
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));

			if(config.pn.adv.xCorr()) {
				if(beats[1] > 0.0001)
					ConfigManager.printMessage(eStat.DONE_DETECT_BEAT, Board.B, freq,
							ConnectionHandler.getCurrentGain(), beats[1] / 2.0);
				else {
					parent.stopMeasurement();
					if(this.checkStopMeasurement(disableGUI))
						return;
				}
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
			}
		
			if(this.checkStopMeasurement(disableGUI))
				return;
			//set carrier frequency
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", freq)));

			ConfigManager.printMessage(eStat.START_LOCK_PROCESS, Board.BOTH);
			ConfigManager.printRawMessage(String.format("Time elapsed (before lock): %.3fs",
					TimeManager.getMeasurementTimeS()));

			//try to achieve locked phase relation, at most three attempts
			int reLockCounter = 0;
			// The gain before each lock attempt is kept so that it can be restored if the phase
			// check fails.
			double old_gain;
			// At most three lock attempts: after the first two the phase is checked at LNA gain 40
			// and a failure restores gain, opens the loop and rereads the beats; the third attempt
			// breaks out at once without a check.
			while(true) {
				// Queried on every attempt, so a restored gain is what the next attempt starts
				// with.
				old_gain = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_LNA_GAIN).asDouble();
				final boolean lockSuccessful = Locking.performLock_20G(parent,
						config.pn.adv.xCorr() ? Board.BOTH : Board.A, beats[0], beats[1]);

				if(!lockSuccessful) {
					ConfigManager.printMessage(eStat.NO_LOCK, Board.BOTH);
					parent.stopMeasurement();
					if(this.checkStopMeasurement(disableGUI))
						return;
				}
				// Trace: counter 1 and 2 go on to the phase check, counter 3 exceeds 2 and leaves
				// the loop.
				if(++reLockCounter > 2) //avoid infinite loop
					break;
				ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_LNA_GAIN.addParameter(
						String.format("%.0f", 40.0)));
				
				// The check runs at LNA gain 40, which stays set when it passes.
				if(this.checkPhaseAfterLocking(false))
					break; //phase is valid--> perform measurement

				Logger.debug(" -> phase after locking is not ok! -> repeat locking process");
				// Restores the earlier gain and opens the loop so that the beat can be read again.
				ConnectionHandler.sendCommand(Board.BOTH,
						SCPI.CMD_LNA_GAIN.addParameter(String.format("%.0f", old_gain)));
				ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("OPEN"));
				beats = performBeatRead(config.pn.adv.xCorr() ?  Board.BOTH : Board.A,
						CurrentStatus.minimal, true, 0);
			}
			Logger.debug(" -> phase after locking is ok! -> continue with measurement");
			ConfigManager.printRawMessage(String.format("Time elapsed (after lock): %.3fs",
					TimeManager.getMeasurementTimeS()));

			// adjust gain
			adjustGain(config.pn.adv.xCorr() ?  Board.BOTH : Board.A, CurrentStatus.minimal);
			if(this.checkStopMeasurement(disableGUI))
				return;
			ConfigManager.printRawMessage(String.format("Time elapsed (after gain adjust): %.3fs",
					TimeManager.getMeasurementTimeS()));

			// Reference spectra get 9 dB bias for single measurements with an equal DUT, otherwise
			// 6 dB.
			double bias = config.pn.adv.refMeas == RefMeas.SINGLE_EQUALDUT ? 9 : 6;  //bias for reference spectra
			levelAdjust = true; //mark that calibration data is used
			// bias + 20 log10(beat / 4): a beat of 0.8 V gives 20 log10(0.2) = -13.98 dB, so -7.98
			// dB with 6 dB bias.
			levelAdjustment[0] =  bias + 20*Math.log10(beats[0] / 2.0 / 2.0);
			levelAdjustment[1] =  bias + 20*Math.log10(beats[1] / 2.0 / 2.0);

			// Adjust level adjustment to the prescaler
			final double prescaler = ConnectionHandler.getPrescaler();
			// Subtracts 20 log10 of the prescaler, e.g. about 6.02 dB for a prescaler of 2.
			levelAdjustment[0] = levelAdjustment[0] - 20*Math.log10(prescaler);
			levelAdjustment[1] = levelAdjustment[1] - 20*Math.log10(prescaler);
			
			// Adds the frequency-dependent corrections near 2.8 GHz to both channels.
			specialCase2G8();
			//Create new axis
			final APAxes traceAxis = new APAxes(
					XLABEL,
					YLABEL,
					ISample.eUnit.Hz,
					ISample.eUnit.dBc_p_Hz,
					ISample.eScale.LOG,
					ISample.eScale.LIN,
					null,
					null);

			// Beat amplitudes of the previous pass; both zero marks that no baseline exists yet.
			double[] y = new double[] { 0, 0 };
			do {
				// In continuous mode every pass times itself from its own start.
				if (ConfigManager.getConfig().getContMeasStatus())
					TimeManager.startTimer();
				//collect measurement data before measurement is started (configuration may be changed during it)
				final String sn = device.getSerial();
				// Device data is read before the measurement so that it matches the settings in
				// use.
				final String fw = device.getFirmwareVersion();
				final String guiV = device.getFullName();
				final String libV = APVersionControl.getVersionString();

				// kphi of each channel is half its peak-to-peak beat.
				final PlotInfo plotInfo =
						new PlotInfo(PlotDataset2.PlotMeasurementType.ABSOLUTE_PHASENOISE,
							Locking.loopFnA,
							config.frequency,
							ConfigManager.beatPower,
							ConnectionHandler.getCurrentGain(),
							config.pn.avg.nAvg,
							config.pn.avg.nCor,
							traceAxis,
							beats[0] / 2.0, //first channel kphi
							beats[1] / 2.0, //second channel kphi
							config.pn.adv.getSens(Board.A), //sensitivity used for calculations on ch-A
							config.pn.adv.getSens(Board.B), //sensitivity used for calculations on ch-B
							0.0,
							config.isPulseDetected(),
							config.pn.sig.plsRt,
							config.pn.sig.dc / config.pn.sig.plsRt, // bit length
							config.pn.sig.dc,
							sn, fw, guiV, libV);

				if (this.checkStopMeasurement(disableGUI))
					return;

				//perform phase noise measurement
				final double[][] phn = readFFTSamples(config.pn.adv.xCorr() ? Board.BOTH : Board.A,
						true, plotInfo, config.pn.avg.nCor, config.pn.avg.nAvg);

				// a newly requested measurement interrupts the continuous one
				if (this.parent.getCurrentMeasurement() == ThreadManager.eMeasRequest.REPEAT) {
					// continue jumps to the loop condition, so a repeat request only runs again in
					// continuous mode; otherwise the loop ends and the measurement reports success
					// without a trace.
					Logger.debug("Repeating the measurement");
					continue;
				}
				// Shadow samples of the last FFT read are passed with the trace.
				final double[][] shadowTrace = this.getLastFFTSamplesShadow();
				Logger.info("%s------------------------------------------------------" +
						" Measurement Completed ------------------------------------------------------%s", 
						"\033[1;92m", //bold green
						"\033[0m"); //reset text attributes
				ConfigManager.setShadowTrace(null, ISample.eUnit.dBV_p_Hz);
				ConfigManager.setVarianceTrace(null, ISample.eUnit.dBV_p_Hz);
				if(this.checkStopMeasurement(disableGUI))
					return;
				//update current setting information in plot
				plotInfo.aver = config.pn.avg.nAvg;
				plotInfo.corr = config.pn.avg.nCor;
				plotInfo.totalMeasurementTime = TimeManager.getMeasurementTimeS();
				ConfigManager.setTrace(phn, shadowTrace, ConfigManager.showResidualNoisefloor,
						plotInfo, spur2List);
				if(ConfigManager.getConfig().getAutoImportStatus()) {
					ConfigManager.importTraceToPlots(15);
				}
				ConfigManager.printRawMessage(String.format("Time elapsed (after measurement): %.3fs",
						TimeManager.getMeasurementTimeS()));
				//check for changes of the beat amplitude and force new frequency search
				if(ConfigManager.getConfig().getContMeasStatus() == true) {
					// Continuous mode rechecks the beat between passes with a short two-channel
					// read.
					final double [][][] readsamples = readTimeSamples(32768, 2, 2);
					if(readsamples != null) {
						final int noOfChannels = readsamples.length;
						final int noOfSamples = readsamples[0][0].length;
						double [] sum = new double[noOfChannels];
						for(int k = 0; k < noOfChannels; k++) {
							double maximum = -Double.MAX_VALUE;
							double minimum = Double.MAX_VALUE;
							for(int l = 0; l < noOfSamples; l++) {
								double sample = readsamples[k][1][l];
								if(sample > maximum) maximum = sample;
								if(sample < minimum) minimum = sample;
							}
							// Peak to peak of each channel's values.
							sum[k] = maximum - minimum;
						}
						// The first pass only stores the baseline.
						if(y[0] == 0 && y[1] == 0)
							System.arraycopy(sum, 0, y, 0, 2);
						else {
							double deltaY1 = Math.abs(sum[0] - y[0]);
							double deltaY2 = Math.abs(sum[1] - y[1]);
							double percentageA = deltaY1 / y[0] * 100.0;
							double percentageB = deltaY2 / y[1] * 100.0;
							// A change above 50 % on either channel, or no change at all on both,
							// counts as a lost beat: 0.4 V dropping to 0.15 V is 62.5 %.
							if(percentageA > 50.0 || percentageB > 50.0 || (percentageA == 0.0 && percentageB == 0.0)) {
								Logger.debug("Beat is lost, triggering signal detection");
								ConfigManager.beatPower = 0;
								ConfigManager.beatValid = false;
								// Returns without the success lines, with the beat marked invalid
								// so that the next search looks for a signal again.
								return;
							}
							else System.arraycopy(sum, 0, y, 0, 2);
						}
					}
				}
			} while (ConfigManager.getConfig().getContMeasStatus() == true);
		} catch(final IOException e) {
			// IOExceptions are logged and the method returns, skipping the success lines.
			Log.exception(e);
			return;
		} finally {
			//leave external reference mode if activated
			if(device.getReferenceMode(Board.A).isExternal())
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_REFERENCE_MODE.addParameter("NORM"));

			//restore previously enforced settings
			ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("OPEN"));
			ConnectionHandler.sendCommand(Board.BOTH, SCPI.getGainCommand().
					addParameter(String.format("%d", 0)));

			if(config.isPulsedEnabled())
				Log.d("Perform Frequency Search after measurement.");

			// The GUI is re-enabled on every exit path, including early returns.
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
			ConfigManager.setVarianceTrace(null, ISample.eUnit.dBV_p_Hz);
			ConfigManager.setShadowTrace(null, ISample.eUnit.dBc_p_Hz);
		}
		// Reached only after the loop finishes normally.
		measSuccessful = true;
		NamedPipe.measurementSuccessFul = true;
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, TimeManager.getMeasurementTimeS());
	}

	/**
	 * Reads the tuning voltages and updates the frequency, power and vtune traces of the last 30 s.
	 * @return tuning voltages of channel A and B
	 */
	@Override
	public double[] updateDUTInfoTab() {
		// Appends one sample per call to the shared trace list and shows the last 30 s.
		final Config config = ConfigManager.getConfig();
		final double[] vTune = { 0, 0 };
		final Answer answerA = ConnectionHandler.sendQuery(Board.A, SCPI.QRY_VTUNE);
		final Answer answerB = ConnectionHandler.sendQuery(Board.B, SCPI.QRY_VTUNE);
		// A missing answer is logged and reads as 0 V.
		if(answerA == null) {
			Logger.warning("Answer1 was null");
			vTune[0] = 0;
		}
		else vTune[0] = answerA.asDouble(vTune[0]);
		if(answerB == null) {
			Logger.warning("Answer2 was null");
			vTune[1] = 0;
		}
		else vTune[1] = answerB.asDouble(vTune[1]);
		// Seconds since freqTraceStart.
		final double now = (System.currentTimeMillis() - freqTraceStart) / 1000.0;
		// Entry layout: time, frequency in MHz, beat power, tuning voltage of B, then of A.
		freqTraceList.add(new double[] { now, config.frequency / 1e6, ConfigManager.beatPower, vTune[1], vTune[0] });
		// Drops entries older than 30 s, e.g. at now = 45 an entry at 10 s goes and one at 20 s
		// stays.
		while(!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < now - 30)
			freqTraceList.remove(0);
		final double[][] freqTrace = new double[2][freqTraceList.size()];
		final double[][] powerTrace = new double[2][freqTraceList.size()];
		final double[][] vTuneTrace = new double[3][freqTraceList.size()];
		for(int i = 0; i < freqTraceList.size(); i++) {
			// Times are shown relative to now, so the newest point sits at 0 and older ones are
			// negative.
			final double t = freqTraceList.get(i)[0] - now;
			vTuneTrace[0][i] = t;
			powerTrace[0][i] = t;
			freqTrace[0][i] = t;
			freqTrace[1][i] = freqTraceList.get(i)[1];
			powerTrace[1][i] = freqTraceList.get(i)[2];
			vTuneTrace[1][i] = freqTraceList.get(i)[3];
			vTuneTrace[2][i] = freqTraceList.get(i)[4];
		}
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		// The frequency plot is limited to ±5 ppm of the current frequency.
		ConfigManager.setFreqTrace(freqTrace, powerTrace, vTuneTrace, 0.999995 * config.frequency,
				1.000005 * config.frequency);
		while(!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < now - 30)
			freqTraceList.remove(0);
		return vTune;
	}

	public void ATE_measureFull(final boolean disableGUI) {
		// ATE variant: the device runs the measurement and reports gain, loop bandwidth and kphi
		// itself.
		if(!ConnectionHandler.isConnected()) {
			ConfigManager.printMessage(eStat.WARN_CONNECTION, Board.NONE);
			return;
		}
		ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
		//start timer for determination of total execution time
		TimeManager.startTimer();
		// Reset so that returns inside the loop leave the measurement marked failed.
		this.measSuccessful = false;

		ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE);
		ConfigManager.printRawMessage(String.format("delay: %.3fs", TimeManager.getMeasurementTimeS()));
		final Config config = ConfigManager.getConfig();

		try {
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
			Log.i("-----------------------------------------------------------------------------------");
			Log.i(" ---> Start ATE");
			//create new axis and measure ATE
			final APAxes traceAxis = new APAxes(
					XLABEL,
					YLABEL,
					ISample.eUnit.Hz,
					ISample.eUnit.dBc_p_Hz,
					ISample.eScale.LOG,
					ISample.eScale.LIN,
					null,
					null);
			do {
				if(this.checkStopMeasurement(disableGUI))
					return;

				// Clearing spur list
				spur2List = new ArrayList<>();
				// A fresh spur list per pass is shared with SpurDetector, so spurs from earlier
				// passes are dropped.
				SpurDetector.setSpurList(spur2List);

				// The reset flag set by fullSearch_20G_ATE after a frequency or power change is
				// passed once and cleared right after.
				final double[][] phnSamplesOpen = ATE_performMeasurement(Board.BOTH,
						traceAxis, ConfigManager.reset, PlotDataset2.PlotMeasurementType.ABSOLUTE_PHASENOISE,
						config.pn.avg.nCor, config.pn.avg.nAvg);
				ConfigManager.reset = false;

				ConfigManager.setShadowTrace(null, ISample.eUnit.dBV_p_Hz);
				ConfigManager.setVarianceTrace(null, ISample.eUnit.dBV_p_Hz);
				// The gain comes from the device; -1 marks a failed query.
				final double gain =
						ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_PN_GAIN).asDouble(-1.0);

				//collect device information
				final APDevice device = ConnectionHandler.getCurrentDevice();
				final String sn = device.getSerial();
				final String fw = device.getFirmwareVersion();
				final String guiV = device.getFullName();
				final String libV = APVersionControl.getVersionString();

				final PlotInfo plotInfo =
						new PlotInfo(PlotDataset2.PlotMeasurementType.ABSOLUTE_PHASENOISE,
							Locking.loopFnA,
							config.frequency,
							ConfigManager.beatPower,
							gain,
							config.pn.avg.nAvg,
							config.pn.avg.nCor,
							traceAxis,
							0.2,
							0.2,
							config.pn.adv.getSens(Board.A), //sensitivity used for calculations on ch-A
							config.pn.adv.getSens(Board.B), //sensitivity used for calculations on ch-B
							0.0,
							config.isPulseDetected(),
							config.pn.sig.plsRt,
							config.bitLength,
							config.pn.sig.dc,
							sn, fw, guiV, libV);

				//add additional information to plot
				plotInfo.fBW = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_PN_LOOPBW).asDouble(-1.0);
				// The 0.2 placeholders in the constructor are replaced with the device's kphi for
				// both channels.
				plotInfo.kPhiA = plotInfo.kPhiB =
						ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_PN_KPHI).asDouble(-1.0);

				if(this.checkStopMeasurement(disableGUI))
					return;
				plotInfo.totalMeasurementTime = TimeManager.getMeasurementTimeS(); 
				ConfigManager.setTrace(phnSamplesOpen, null, false, plotInfo, null);
				if(ConfigManager.getConfig().getAutoImportStatus()) 
					ConfigManager.importTraceToPlots(15);
			} while(ConfigManager.getConfig().getContMeasStatus() == true);
			ConfigManager.printRawMessage(String.format("Time elapsed (after measurement): %.3fs", TimeManager.getMeasurementTimeS()));
		} catch (final IOException e) {
			// IOExceptions are logged and the success lines are skipped.
			Log.exception(e);
			return;
		} finally {
			Log.i("-----------------------------------------------------------------------------------");
			//release gui and reset traces
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
			ConfigManager.setShadowTrace(null, ISample.eUnit.dBc_p_Hz);
			ConfigManager.setVarianceTrace(null, ISample.eUnit.dBV_p_Hz);
		}
		this.measSuccessful = true;
		NamedPipe.measurementSuccessFul = true;
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE,TimeManager.getMeasurementTimeS());
	}

	/**
	 * Reads the beat amplitudes of the selected boards.
	 * @return peak to peak beat amplitudes of channel A and B, {-1, -1} if the beats of both channels differ too much
	 */
	protected double[] performBeatRead(final Board board, final MeasurementSettings ms, final boolean showBeat,
			final int mode) throws IOException {
		// Returns peak-to-peak beat amplitudes, twice the kphi from BeatRead. The settings object
		// passed in is modified in place when the measurement time has to grow.
		final Config config = ConfigManager.getConfig();
		final APDevice device = ConnectionHandler.getCurrentDevice();
		// A pulsed signal is marked as detected only if both pulsed beats exceed 0.4 mV and the
		// duty cycle is at most 1.01. Otherwise the pulse settings are reset to CW, and the beats
		// are read in CW below.
		config.setPulseDetected(false);
		if(config.isPulsedEnabled()) {
			// Only a pulsed result that passes the check returns early; its kphi values are also
			// sent to the device.
			final double[] pulsedBeats = PULSED_performBeatRead(board, ms, showBeat, mode);
			ConfigManager.refreshGui(Config.GuiUpdate.PULSED_FORCED);
			if(pulsedBeats[0] > 0.0004 && pulsedBeats[1] > 0.0004 && config.pn.sig.dc < 1.01) {
				config.setPulseDetected(true);
				ConnectionHandler.sendCommand(Board.A, SCPI.CMD_ATE_PN_KPHI.addParameter(
						String.format("%.6f", 0.5 * pulsedBeats[0])));
				ConnectionHandler.sendCommand(Board.B, SCPI.CMD_ATE_PN_KPHI.addParameter(
						String.format("%.6f", 0.5 * pulsedBeats[1])));
				return pulsedBeats;
			}
			// Resets the pulse settings to CW values before the CW read.
			config.pn.sig.dc = 1.0;
			config.pn.sig.plsRt = 0.0;
			ConfigManager.refreshGui(Config.GuiUpdate.PULSED);
			Log.i("Invalid BEAT in PULSE  --> perform beat read in CW");
			ConfigManager.printRawMessage(String.format("Invalid Pulse Signal --> use CW mode"));
		}
		// Kept so that the internal reference path can restore the frequency after its offset
		// read.
		final String oldFreq = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_FREQ).asString();
		final double vTuneMax = device.getReference(Board.A).getReferenceTuneMax();
		final double vTuneMin = device.getReference(Board.A).getReferenceTuneMin();
		double beatA;
		double beatB;
		// Non-internal references are measured at the top of the tuning range.
		if(!device.getReferenceMode(Board.A).isInternal()) {
			ConnectionHandler.sendCommand(board, SCPI.CMD_TUNE_EXT_VOLT.addParameter(
					String.format("%.6f", vTuneMax)));
			while(true) {
				// Beyond 5 s of measurement time the search gives up with -1; the two peak-to-peak
				// reads are only taken, their results are not used.
				if(ms.getMeasurementTimeS() > 5.0) {
					getPPMeasurement(ms.N, ms.div, Board.A);
					getPPMeasurement(ms.N, ms.div, Board.B);
					beatA = beatB = -1.0;
					break;
				}
				// kphi for both channels at the current settings.
				final double[] kphi = BeatRead.getKphi(board, showBeat, config.frequency, ms.N, ms.div);
				beatA = 2.0 * kphi[0];
				beatB = 2.0 * kphi[1];
				// A beat of at least 0.05 V on A, and on B when B is requested, ends the search
				// and moves the tuning voltage to the middle of the range.
				if(!(beatA < 0.05) && (!board.contains(Board.B) || !(beatB < 0.05))) {
					ConnectionHandler.sendCommand(board, SCPI.CMD_TUNE_EXT_VOLT.addParameter(
							String.format("%.6f", 0.5 * (vTuneMax + vTuneMin))));
					break;
				}
				//beat too small: extend the measurement time
				ms.N *= 2;
				// Doubling both N and div quadruples the measurement time per round, so the 5 s
				// limit is reached after a few rounds.
				ms.div *= 2;
			}
		}
		else {
			// The frequency is offset 500 kHz to create a beat; older boards between 1.299 and 1.3
			// GHz use -500 kHz.
			double offset = 500_000;
			if(device.hasAnalogOlderThan(AnalogBoard.ANALOG20G_4A) && config.frequency > 1.299e9
					&& config.frequency < 1.3e9)
				offset = -offset;
			Log.w("setting frequency to %s", Helper.f2S(config.frequency + offset));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(
					String.format("%.0f", config.frequency + offset)));
			// Internal references use fixed short settings of 4096 samples at div 4.
			final double[] kphi = BeatRead.getKphi(board, showBeat, config.frequency, 4096, 4);
			// The frequency text queried before is sent back unchanged.
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(oldFreq));
			beatA = 2.0 * kphi[0];
			beatB = 2.0 * kphi[1];
		}
		// For BOTH, A must lie within 80 % to 120 % of B: with B = 0.6, 0.5 passes and 0.45 fails.
		if(board == Board.BOTH && (beatA < 0.8 * beatB || beatA > 1.2 * beatB)) {
			Log.w("performBeatRead: completed with UNEQUAL beats: KphiA=" + beatA / 2.0 + " KphiB=" + beatB / 2.0);
			return new double[] { -1, -1 };
		}
		Log.d("performBeatRead: completed: KphiA=" + beatA / 2.0 + " KphiB=" + beatB / 2.0);
		return new double[] { beatA, beatB };
	}

	/**
	 * Checks that the phase trace after locking stays within limits; false asks the caller to lock
	 * again.
	 */
	public boolean checkPhaseAfterLocking(final boolean performLateRecovery) {
		// Also returns true when checking is disabled or the signal is pulsed, so those cases
		// never trigger a relock.
		if(!Locking.checkPhaseAfterLocking) return true; //no check if disabled
		final Config config = ConfigManager.getConfig();
		if(config.isPulsedEnabled())
			return true;
		// The gain is adjusted before reading, using the same minimal settings as the measurement.
		adjustGain(config.pn.adv.xCorr() ? Board.BOTH : Board.A, CurrentStatus.minimal);
		final APAxes axis = new APAxes(XLABEL, YLABEL, ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG,
				ISample.eScale.LIN, null, null);
		final PlotInfo measInfo = new PlotInfo(PlotDataset2.PlotMeasurementType.ABSOLUTE_PHASENOISE,
						Locking.loopFnA,
						config.frequency,
						ConfigManager.beatPower,
						ConnectionHandler.getCurrentGain(),
						config.pn.avg.nAvg,
						config.pn.avg.nCor,
						axis,
						0.4,
						0.4,
						config.pn.adv.getSens(Board.A), //sensitivity used for calculations on ch-A
						config.pn.adv.getSens(Board.B), //sensitivity used for calculations on ch-B
						0.0,
						config.isPulseDetected(),
						config.pn.sig.plsRt,
						config.pn.sig.dc / config.pn.sig.plsRt, // bit length
						config.pn.sig.dc,
						"[SN]", "[FW]", "[Desc]", "[GUI]");
		// The start offset is forced to 10 Hz during the check and restored in finally.
		final double tmpOOFs = config.pn.off.offFreqMin; //remember currently set measurement start offset
		try {
			ConfigManager.blockTrace(true); //disallow selection by user
			//set to safe minimal off frequency
			config.pn.off.offFreqMin = 10.0;
			// Phase trace limited to 10 kHz to 99 MHz offset and reduced with Helper.subsample
			// before the check.
			final double[][] newPhi  = Helper.subsample(200, Helper.cutOff(PhaseManager.phaseTrace,
					10e3, 99e6)); //band limited and subsampled phase trace

			// The late recovery path takes an extra measurement and writes and plots the traces
			// for inspection.
			if(performLateRecovery) {
				//perform measurement
				final double[][] ssb = Helper.subsample(200, Helper.cutOff(readFFTSamples100M(Board.BOTH, false, measInfo,
						10, 1), 10e3, 99e6)); //band limited and subsampled ssb trace
				final double[][] absPhi = Helper.subsample(200, Helper.cutOff(PhaseManager.absTrace,
						10e3, 99e6));
				final double[][] realPhi = Helper.subsample(200, Helper.cutOff(PhaseManager.realTrace,
						10e3, 99e6));
				final double[][] imagPhi = Helper.subsample(200, Helper.cutOff(PhaseManager.imagTrace,
						10e3, 99e6));

				//for debugging the traces are saved to disk and plotted
				DebugUtils.savePlotsToCSV(phaseFile, " ", false, null,
						new String[] {"f", "n", "a", "p", "r", "i"},
						new double[][] { ssb[0], ssb[1], absPhi[1], newPhi[1], realPhi[1], imagPhi[1] });
				DebugPlot2.plotInWindow(
					new DebugPlot2.WindowConfig(null, 900, 350, 2, 1),
					new DebugPlot2.Plot(
						new DebugPlot2.AxesConfig(true, null, new Range(9e3, 1e8), false, "phase [" +
							'\u00b0' + ']', new Range(-180, 180)),
							new DebugPlot2.Trace(newPhi, new DebugPlot2.TraceConfig("phase", Color.blue, true, false))),
					new DebugPlot2.Plot(
						new DebugPlot2.AxesConfig(true, "offset", new Range(9e3, 1e8), false, "SSB PN [dBc/Hz]", new Range(-180, -120)),
							new DebugPlot2.Trace(realPhi, new DebugPlot2.TraceConfig("real", Color.blue, true, false)),
							new DebugPlot2.Trace(imagPhi, new DebugPlot2.TraceConfig("imag", Color.red, true, false)),
							new DebugPlot2.Trace(absPhi, new DebugPlot2.TraceConfig("abs", Color.black, true, false))));
			}
			//check entire trace for min/max phase
			double mn =  Double.MAX_VALUE;
			double mx = -Double.MAX_VALUE;
			// The last point has no neighbour and is skipped.
			for(int i = 0; i < newPhi[1].length - 1; i++) {
				double a = newPhi[1][i];
				// Each adjacent pair contributes its smaller-magnitude value, so a single spike is
				// ignored: 10, 80, 15 yields 10 and 15.
				if(Math.abs(newPhi[1][i]) > Math.abs(newPhi[1][i + 1]))
					a = newPhi[1][i + 1];
				// Offsets below 5 MHz are ignored.
				if(newPhi[0][i]  < 5e6)
					continue; //ignore influenced points
				if(mn > a)
					mn = a;
				if(mx < a)
					mx = a;
			}

			// A spread above 300 degrees or any value beyond ±60 degrees fails the check.
			if(mx - mn > 300)
				return false;
			if(mx > 60 || mn < -60)
				return false;
		} catch(final IOException e) {
			Log.exception(e);
			// A read error is logged and the phase is treated as valid.
			return true;
		} finally {
			// Runs on every path, including the early returns above.
			config.pn.off.offFreqMin = tmpOOFs;
			ConfigManager.blockTrace(false);
		}
		return true;
	}

	private void specialCase2G8() {
		// Level corrections near 2.8 GHz: 2.7996 GHz gives +0.5 + 4.5 = 5.0 dB, 2.7999 GHz gives
		// 3.9 dB, 2.8001 GHz gives -0.5 dB, 2.8003 GHz gives -1.0 dB; further away they add
		// nothing.
		final double freq = ConfigManager.getConfig().frequency;
		// Frequencies of 2.8 GHz and above take the second branch.
		if(freq < 2.8e9) {
			double gap = 0;
			if(freq > 2.798e9)
				gap += 0.5;
			if(freq > 2.7995e9)
				gap += 4.5;
			if (freq > 2.7998e9)
				gap -= 1.1;
			levelAdjustment[0] += gap;
			levelAdjustment[1] += gap;
		}
		else {
			// 2.8 GHz up to 2.8002 GHz gets +0.5 - 1.0 = -0.5 dB.
			double gap = 0;
			if(freq < 2.8002e9)
				gap += 0.5;
			if(freq < 2.8005e9)
				gap -= 1.0;
			levelAdjustment[0] += gap;
			levelAdjustment[1] += gap;
		}
	}

	/**
	 * Determines the frequency to be locked and validates the detected DUT signal.
	 * @return true if a valid DUT signal was found
	 */
	public boolean fullSearch_20G_ATE() {

		// Searches or reuses the DUT frequency, validates it and the pulse parameters, and returns
		// true only when the signal is valid enough to measure.
		ConfigManager.refreshConfig(Config.GuiUpdate.ALL);

		final Config config = ConfigManager.getConfig();
		int measActive = 0;
		double freq;
		//store old settings
		final double power = ConfigManager.beatPower;
		final double power2 = 0;
		// False until the first search since connecting, which forces a new pulsed search.
		final boolean oldFoundStatus = ConnectionHandler.getCurrentDevice().isFrequencySearchDoneSinceConnect();
		final long currentTime = System.currentTimeMillis();
		// Newer boards search with the reference in NORM mode; the CW branch switches it back to
		// EXT afterwards.
		if(ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_4A)
				&& ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal())
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_REFERENCE_MODE.addParameter("NORM"));
		if(config.isPulsedEnabled()) {
			// A new pulsed search runs when none has run since connecting, the frequency is
			// invalid or negative, more than 10 s have passed, or the previous search was CW.
			if(!oldFoundStatus || !Double.isFinite(config.frequency) || config.frequency < 0 ||
					currentTime > this._timeSinceLastSearch + 10000 || !this.lastSearchWasPulsed) {
				if(ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_4A)) {
					// The search starts 200 kHz above a known frequency.
					if(config.frequency > 0) {
						ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(String.format(
								"%.0f", config.frequency + 200_000)));
					}
					// The DC filter is selected before and after the search.
					ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_SELECT_FPGA_FILTER.addParameter("DC"));
					freq = this.frequencySearch();
					config.frequency = freq;
					this.lastSearchWasPulsed = true;
					// After a successful search the device is parked 20 MHz above the found
					// frequency.
					if(freq > 0)
						ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", freq + 20e6)));
					ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_SELECT_FPGA_FILTER.addParameter("DC"));

					// In auto mode duty cycle and pulse rate are read back and shown, then it
					// waits 2 s.
					if(config.isAutoFreqEnabled()) {
						config.pn.sig.dc = this.readDutyCycle();
						config.pn.sig.plsRt = this.readPulseRate();
						ConfigManager.refreshGui(Config.GuiUpdate.PULSED);
						sleepMs(2000);
		
					}
					Log.i("-----------------------------------------> SEARCH PULSED  f = %.4f MHz  DC=%.2f  PR=%.2f  ", freq/1e6, config.pn.sig.dc,
						config.pn.sig.plsRt);

					measActive = freq > 0 ? 1 : 0;
				}
				else {
					// Older boards first try a transient detection and only then the frequency
					// search; the frequency is taken from the configuration.
					if(frequencyViaTransient(20000, 32))
						this.frequencySearch();
					freq = config.frequency;
					Log.i("fullSearch_20G_ATE PULSED: raw f = %.4f MHz time passed=%.3f s", freq / 1e6,
							(currentTime - this._timeSinceLastSearch) / 1000.0);
					// The frequency is set 100 kHz and then 200 kHz above the found one before RF
					// is switched on.
					if(freq > 0) {
						ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(String.format(
								"%.0f", freq + 100_000)));
					}
					if(freq > 0) {
						ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(
								String.format("%.0f", freq + 200_000)));
					}
					ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("ON"));
				}
				// Only a successful search renews the 10 s window.
				if(freq > 0) this._timeSinceLastSearch = currentTime;
			}
			else {
				Log.w("we have a signal - check it and enable start button");
				// Within the window the stored frequency and pulse settings are reused without
				// touching the device.
				freq = config.frequency;
				Log.i("-----------------------------------------> ------ PULSED  f = %.4f MHz  DC=%.2f  PR=%.2f  ",
						freq / 1e6, config.pn.sig.dc, config.pn.sig.plsRt);
				Log.w("-----------------------------------------> ------ PULSED  f = %.4f MHz  DC=%.2f  PR=%.2f  ",
						freq / 1e6, config.pn.sig.dc, config.pn.sig.plsRt);
			}
			// Pulsed signals carry no power value, so the later CW power check does not apply.
			ConfigManager.beatPower = -100; //no power info for pulsed
		}
		else {
			this.lastSearchWasPulsed = false;
			ConfigManager.pulsedBeatLow = false;
			// Quick path within 5 s of the last full search, for 1 MHz to 1.3 GHz on boards 3A and
			// newer. It does not renew the timestamp, so a full search runs again at the first
			// check after 5 s.
			if(currentTime < this._timeSinceLastSearch + 5000 && config.frequency > 1e6 &&
					config.frequency < 1.30e9 && ConnectionHandler.getCurrentDevice().
					hasAnalogNewerOrEqualThan(AnalogBoard.ANALOG20G_3A)) {
				// A failed RF OFF command ends the search with false.
				if(!ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("OFF")))
					return false;
				
				final double powerRead = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_POW, 3000).asDouble(-1);
				// A power reading of exactly -40 clears the stored frequency.
				if(powerRead == -40) 
					config.frequency = -1;

				// A power change of more than 0.1 dB since the last reading triggers a full
				// search; otherwise the stored frequency is reused.
				if (Math.abs(powerRead - this._power)>0.1) {
					freq = frequencySearch();
					this._power = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_POW, 3000).asDouble(-1d);
				} else {
					freq = config.frequency;
				}
				// The reading taken before the search is kept as the new comparison value.
				this._power = powerRead;
				ConfigManager.beatPower = this._power;
				if (!ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal())
					ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("ON"));
			}
			else {
				// Full search, followed by power and timestamp updates.
				freq = this.frequencySearch(); //perform full search
				ConfigManager.beatPower = this.readPower();
				// Older boards than 4A report 0 power above 27 GHz.
				if(ConnectionHandler.getCurrentDevice().hasAnalogOlderThan(AnalogBoard.ANALOG20G_4A) && freq > 27e9)
					ConfigManager.beatPower = 0;
				this._timeSinceLastSearch = System.currentTimeMillis();
			}
			if(ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_4A)
					&& ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal())
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_REFERENCE_MODE.addParameter("EXT"));
			//set 500kHz offset
			if(freq > 0)
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(
						String.format("%.0f", freq + 500_000)));
		}

		if(this.checkStopMeasurement(false))
			return false;

		//check for basic spec of freq
		final double minFreq = 0.49e6;
		final double maxFreq = ConnectionHandler.getMaxPNDutFrequency();
		// Valid frequencies lie above 0.49 MHz and up to the device's maximum.
		final boolean validFreq = freq > minFreq && freq <= maxFreq;

		// 10 ppm tolerance, 1.2 ppm on the low noise internal reference: a 5 kHz change at 1 GHz
		// is 5 ppm, stable normally but new on low noise.
		double baseTol = 1e-5;
		if(ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A) ==
				APDevice.ReferenceMode.INTERNAL_LOWNOISE)
			baseTol = 1.2e-6;
		// Invalid frequencies clear the history and the beat, so the DUT info shows no signal.
		if(!validFreq) {
			config.f1 = -1;
			config.frequency = -1;
			ConfigManager.beatPower = -100; //overwrite with no signal value
			config.freqcounter = 1;
			ConfigManager.beatValid = false;
		}

		if(validFreq) {
			// A new frequency resets the history, recomputes the minimal settings and sets
			// ConfigManager.reset for the next measurement.
			if(Math.abs((freq - config.frequency)/freq) > baseTol || this.firstsearch) {
				this.firstsearch = false; 
				Log.i("fullSearch ATE: NEW f = " + freq/1e6 + " MHz ");
				ConfigManager.stableFrequency = false;
				CurrentStatus.minimal = getMinimalSettings(Board.A);
				config.freqcounter = 1;
				ConfigManager.reset = true;
				
				config.f5 = config.f4 = config.f3 = config.f2 = config.f1 =
				config.frequency = freq;
			}
			else {
				// The counter cycles 1 to 5 so that f1 to f5 hold the last five stable readings;
				// after 5 it wraps to 1 and overwrites f1.
				config.freqcounter++;
				ConfigManager.stableFrequency = true;
				if (config.freqcounter > 5)
					config.freqcounter = 1;
				if (config.freqcounter == 1)
					config.f1 = freq;
				if (config.freqcounter == 2)
					config.f2 = freq;
				if (config.freqcounter == 3)
					config.f3 = freq;
				if (config.freqcounter == 4)
					config.f4 = freq;
				if (config.freqcounter == 5)
					config.f5 = freq;
				// config.frequency ends as the latest reading.
				config.frequency = (config.f1 + config.f2 + config.f3 + config.f4 + config.f5)/5;
				config.frequency = freq;
			}
			if(config.isPulsedEnabled()) {
				// pulsedBeatLow comes from plotBeat, which runs after this check, so it reflects
				// the previous search. The checks run in order and only the first match is
				// reported; all except low peak power keep the beat valid.
				if(ConfigManager.pulsedBeatLow) {
					ConfigManager.beatValid = false;
					ConfigManager.printMessage(eStat.LOW_PEAKPOWER, Board.BOTH);
				}
				else {
					//check pulse parameters
					if(config.pn.sig.dc > 0.9) {
						ConfigManager.beatValid = true;
						ConfigManager.printMessage(eStat.HIGH_DUTYCYCLE, Board.BOTH);
					}
					else if(config.pn.sig.plsRt >= 0 && config.pn.sig.plsRt < 1e3 || Double.isNaN(config.pn.sig.plsRt)) {
						ConfigManager.beatValid = true;
						ConfigManager.printMessage(eStat.LOW_PRF, Board.BOTH);
					}
					else if(config.pn.sig.dc >= 0 && config.pn.sig.dc < 0.02 || Double.isNaN(config.pn.sig.dc)) {
						ConfigManager.beatValid = true;
						ConfigManager.printMessage(eStat.LOW_DUTYCYCLE, Board.BOTH);
					}
					else if(config.pn.sig.dc / config.pn.sig.plsRt < 2e-6) {
						// Pulse width is dc / plsRt: dc 0.05 at 50 kHz gives 1 µs, below the 2 µs
						// limit.
						ConfigManager.beatValid = true;
						ConfigManager.printMessage(eStat.LOW_PULSEWIDTH, Board.BOTH);
					}
					else {
						ConfigManager.beatValid = true;
						ConfigManager.printMessage(eStat.VALID_DUT, Board.NONE);
					}
					ConfigManager.refreshGui(Config.GuiUpdate.PULSED);
				}
			}
			else {
				ConfigManager.beatValid = true;
				ConfigManager.printMessage(eStat.VALID_DUT, Board.NONE);
			}
			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
			// Also resets the minimal settings and offsets the frequency for the beat plot.
			plotBeatDuringFrequencySearch(config, freq);

			if(this.checkStopMeasurement(false)) 
				return false;

			if (!validFreq) 
				ConfigManager.beatValid = false;
			// The first measurement after a power change of more than 0.3 dB uses a reset.
			if (Math.abs(power - ConfigManager.beatPower) > 0.3){
				ConfigManager.reset = true;
			}
			// With external reference RF is switched off after the search.
			if(ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal())
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_RF.addParameter("OFF"));
			
			// && binds before ||, so either pulsed with valid beat, duty cycle 0.02 to 0.9 and
			// rate above 1 kHz, or any beat power above -20 dBm passes.
			if(config.isPulsedEnabled() &&
				ConfigManager.beatValid && config.pn.sig.dc >= 0.02 &&
				config.pn.sig.dc <= 0.9 && config.pn.sig.plsRt > 1e3 || ConfigManager.beatPower > -20) {
				ConfigManager.printMessage(eStat.VALID_DUT, Board.NONE);
				this.updateDUTInfoTab();
				//continuous start if enabled
				if(ConfigManager.getConfig().getContMeasStatus() == true)
					ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.START_MEASUREMENT);
				return true;
			}
			else if(!config.isPulsedEnabled()) {
				// CW signals at -20 dBm or below, e.g. -25 dBm, get a low power message and return
				// false.
				ConfigManager.printMessage(eStat.LOW_POWER, Board.BOTH);
			}
		}
		else {
			// Without a valid frequency both time traces are cleared.
			ConfigManager.setTimeTrace(null, timeAxis, -1.0, 1.0, 1, false);
			ConfigManager.setTimeTrace(null, timeAxis, -1.0, 1.0, 2, false);
			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
			ConfigManager.printMessage(eStat.NO_DUT, Board.NONE);
		}
		return false;
	}

	/**
	 * Performs the digital frequency search.
	 * There is no error handling if the frequency detection fails.
	 *
	 */
	public double frequencySearch() {
		// Returns the found frequency in Hz, or -1 when not connected or the query fails.
		final Config config = ConfigManager.getConfig();
		if(!ConnectionHandler.isConnected())
			return -1.0;

		// The error queue is read out first so that the search starts without old errors.
		ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL); //clean error queue
		// The first call after connecting always performs a full search.
		if(!ConnectionHandler.getCurrentDevice().isFrequencySearchDoneSinceConnect())
			ConnectionHandler.getCurrentDevice().setFreqSearchDoneSinceConnect();
		else //after the first search only the power is refreshed if auto search is disabled
			if(!config.isAutoFreqEnabled() && ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(
					AnalogBoard.ANALOG20G_4A)) {

				// In manual mode on newer boards a non-positive frequency is returned unchanged.
				if(config.frequency <= 0)
					return config.frequency;//finish frequency detection without doing anything

				if(config.isPulsedEnabled())
					ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("ON"));
				// Only the power is measured; the configured frequency is returned.
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_POW_EXEC); //power detection only
				if(config.isPulsedEnabled())
				{
					ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("OFF"));
				}
				return config.frequency;
			}

		if(config.isPulsedEnabled())
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("ON"));
		// Pulse mode is enabled only around the search command.
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ_EXEC);
		if(config.isPulsedEnabled()) {
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("OFF"));
		}
		// Waits up to 20 s for the result.
		return ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_CALC_FREQ, 20000).asDouble(-1.0);
	}

	public double readDutyCycle() {
		ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL); //clean error queue
		// Returns 0 if the duty cycle cannot be read.
		return ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_DUTYCYCLE,
				20000).asDouble(0);
	}

	public double readPulseRate() {
		ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL); //clean error queue
		// Returns 0 if the pulse rate cannot be read.
		return ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_PULSERATE,
				20000).asDouble(0);
	}

	/**
	 * Determines the current beat power
	 * @return beat power, -40 if it could not be read
	 */
	public double readPower() {
		ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL); //clean error queue
		return ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_CALC_POW, 20000).asDouble(-40);
	}

	public MeasurementSettings getMinimalSettings(final Board board) {
		// Chooses the shortest sampling settings that still show the beat: a time span, a divider,
		// and N rounded up to a power of two between 2^8 and 2^20.
		final MeasurementSettings ms = new MeasurementSettings();
		ms.setExp(11, 2, 2);
		double time;
		final Config config = ConfigManager.getConfig();
		ConnectionHandler.updateSensFromDevice();
		ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		// With external reference the divider depends on the expected sensitivity, at least 0.2
		// Hz/V, and the span is 2 / sensitivity seconds.
		if(ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isExternal()) {
			ms.div = 32768;
			double expSens=config.pn.adv.getSens(Board.A);
			// E.g. 100 Hz/V gives div 1024 and a 20 ms span; above 2000 Hz/V div is 8, above 8000
			// Hz/V 1.
			if (expSens < 0.2)
				expSens = 0.2;
			if(expSens > 50)
				ms.div = 1024;
			if(expSens > 2000)
				ms.div = 8;
			if(expSens > 8000)
				ms.div = 1;
			
			ms.exp = 12;
			ms.N = (int) Math.pow(2, 12);
			// At 30 MHz and above, div doubles until the measurement time with 4096 samples
			// reaches this span.
			time=2.0/expSens;
			if (!(config.frequency < 0.030e9))
				while(ms.getMeasurementTimeS() < time) 
					ms.div *= 2;
				
		}
		else {
			if(ConfigManager.getConfig().isPulsedEnabled()) {
				if(ConfigManager.getConfig().pn.sig.plsRt > 0) {
					// Pulsed signals use 1.5 pulse periods, with div 1 up to 200 µs, 8 up to 400
					// µs and 16 beyond.
					time = 1.5 / ConfigManager.getConfig().pn.sig.plsRt; //1.5 pulses
					if (time>200e-6) 
						ms.div = 8;
					else ms.div = 1;
					if (time>400e-6) 
						ms.div = 16;
				}
				else {
					// An unknown pulse rate uses 4 ms at div 1024.
					time = 0.004; //4ms
					ms.div = 1024;
				}
			}
			else{
				// CW uses 30 µs, or 0.8 ms above 20 GHz, with div 9, 32 above 30.1 MHz and 4 above
				// 100 MHz.
				ms.div = 9;
				time = 30e-6;
				if(config.frequency > 0.2e11)
					time = 0.0008;
				if(config.frequency > 30.1e6)
					ms.div = 32;
				if(config.frequency > 100e6)
					ms.div = 4;
				if(config.frequency > 4.0e9)
					ms.div = 4;
			}
		}
		// N covers the span: 30 µs at div 4 with a base rate of 1 GHz gives 7500, rounded up to
		// 8192.
		ms.N = (int) (time * ConnectionHandler.getCurrentDevice().getBaseSamplingRate() / ms.div);
		// Capped at 2^20 samples.
		if(ms.N > Math.pow(2, 20))
			ms.N = (int) Math.pow(2, 20);
		// The exponent starts at 8, so N is at least 256.
		ms.exp = 8;
		while(Math.pow(2, ms.exp) < ms.N)
			ms.exp ++;
		ms.N = (int) Math.pow(2, ms.exp);
		// Below 30 MHz div doubles until the span is reached with the final N.
		if (config.frequency < 0.030e9)
			while(ms.getMeasurementTimeS() < time) 
				ms.div *= 2;
		return ms;
	}

	private void plotBeatDuringFrequencySearch(final Config config, final double frequency) {
		// Offsets the frequency by 500 kHz to produce a beat, or by -500 kHz on older boards
		// between 1.299 and 1.3 GHz.
		double tempFreq = 500_000;
		if(ConnectionManager.get().getDevice().hasAnalogOlderThan(AnalogBoard.ANALOG20G_4A) &&
				config.frequency > 1.299e9 && config.frequency < 1.3e9)
			tempFreq = -tempFreq;
		// The offset is applied to the configured frequency, not to the frequency passed in.
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%f", config.frequency + tempFreq)));
		// The shared minimal settings are recomputed here as a side effect.
		CurrentStatus.minimal = getMinimalSettings(Board.A);
		// Waits 300 ms after the frequency change before sampling.
		sleepMs(300);
		final int noOfChannels = config.pn.adv.xCorr() ? 2 : 1;
		tempFreq = frequency;
		// Filtering is used below 30 MHz.
		if(ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A).isInternal())
			plotBeat(CurrentStatus.minimal.N, CurrentStatus.minimal.div, noOfChannels, tempFreq < 30e6);
		else plotBeat(CurrentStatus.minimal.N, CurrentStatus.minimal.div, noOfChannels,
				tempFreq < 30e6);
	}
	/**
	 * Reads the beat signal and plots it in the time domain.
	 *
	 */
	private void plotBeat(final int N, final int div, final int chNo, final boolean filtering) {
		// Reads, filters and offset-corrects the beat, then plots it, and in pulsed mode records
		// whether the beat is too low.
		final MeasurementSettings ms = new MeasurementSettings();
		ms.set(N, div, chNo);
		double timeSpan = ms.getMeasurementTimeS();
		// A non-positive span falls back to 0.1 s.
		if(timeSpan <= 0)
			timeSpan = 0.1;
		// The axis shows 90 % of the span.
		timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL),
				Lang.get(Lang.Str.PN_TIME_YLABEL),
				ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN,
				ISample.eScale.LIN, new Range(0, timeSpan * 0.9), null);
		final double[][][] traceC = readTimeSamples(N, div, chNo);
		if(this.checkStopMeasurement(false))
			return;
		// The 10 % low pass is applied to both channels when two are read.
		if(filtering) {
			//digital filtering of both traces if exists
			traceC[0][1] = Helper.lowPass10Percent(traceC[0][1]);
			if(chNo == 2 )
				traceC[1][1] = Helper.lowPass10Percent(traceC[1][1]);
		}
		//remove offsets
		ConfigManager.offset[0] = Helper.removeOffset(traceC[0][1]);
		// The removed offsets are stored in ConfigManager.offset, one per channel.
		if(chNo == 2)
			ConfigManager.offset[1] = Helper.removeOffset(traceC[1][1]);
		final boolean pulsed = ConfigManager.getConfig().isPulsedEnabled();
		final boolean externalReference =
				ConnectionManager.get().getDevice().getReferenceMode(Board.A).isExternal();
		// The last flag is false for pulsed signals and external references.
		ConfigManager.setTimeTrace(traceC[0], timeAxis, -1, 1.0, 1, !pulsed && !externalReference);
		ConfigManager.setTimeTrace(chNo == 2 ? traceC[1] : null, timeAxis, -1, 1.0, 2, !pulsed && !externalReference);

		if(ConfigManager.getConfig().isPulsedEnabled()) {
			final double extremes[] = Helper.getExtremes(traceC[0][1]);
			// Pulsed beats below 40 mV peak to peak are marked low; fullSearch_20G_ATE then
			// reports low peak power and marks the beat invalid.
			ConfigManager.pulsedBeatLow = extremes[0] - extremes[1] < 0.040;
		}
	}

}
