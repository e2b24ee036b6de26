package dorrito.apph.meas.measurements.noisefloor;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.measurements.lock.Locking;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;
import dorrito.cm.device.APDevice;
import dorrito.cm.manager.ConnectionManager;
import dorrito.cm.utility.eStat;
import java.io.IOException;

import org.jfree.data.Range;

public class NoisefloorMeasurement extends Measurement {
	private static final String XLABEL = Lang.get(Lang.Str.PN_XLABEL);
	private static final String YLABEL = Lang.get(Lang.Str.PN_YLABEL);
	
	private static APAxes timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null);
	
	public static class CurrentStatus {
		public static boolean validF = false;
		public static boolean validP = false;
		public static boolean validA = false;
		public static double freq = 0.0;
		public static double power = 0.0;
		public static MeasurementSettings minimal = new MeasurementSettings();
		public static double attvalue = 0.0;
		public static boolean internal = true;
		public static boolean locked = false;
		public static int Nr = 0;
	}

	boolean autoDisabled = false;


	private double[] readFreq_NOGAIN(ConnectionManager.Board board, int powerRange, int samples, boolean plot, boolean doFiltering) {
		double[] results = {-1.0, -1.0, -1.0, -1.0, -1.0}; // amplitude A (V), frequency A (Hz), amplitude B (V), frequency B (Hz), nr of periods
		double[][][] data;
		int powerrange = powerRange;
		int currentBoards = 1;
		int nrOfTimeSamples = samples;
		if (board.contains(ConnectionManager.Board.B)) currentBoards = 2;
		// With two boards a single sample is not allowed, so one sample is raised to two; this
		// count is also used for the plot range and for Tspl.
		if (currentBoards == 2 && samples == 1) nrOfTimeSamples = 2; // two boards have to use at least two samples
		data = readTimeSamples(powerrange, nrOfTimeSamples, currentBoards);
		if (checkStopMeasurement(false)) return results;
		int secondsSamplingRate = 1;
		try {
			// Filtering runs only on analog boards older than ANALOG20G_3A; any exception from the
			// device query skips filtering and leaves secondsSamplingRate at 1.
			if (doFiltering && !ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(dorrito.cm.device.APDevice.AnalogBoard.ANALOG20G_3A)) {
				Log.i("readFreq_NOGAIN: Filtering samples");
				data[0][1] = Helper.lowPass10Percent(data[0][1]);
				if (currentBoards == 2) data[1][1] = Helper.lowPass10Percent(data[1][1]);
				secondsSamplingRate = 10;
			}
		} catch (Exception e) {
			// that's fine
		}
		MeasurementSettings set = new MeasurementSettings();
		set.set(powerRange, nrOfTimeSamples, currentBoards);
		plot_timedomain(data, powerrange, nrOfTimeSamples, currentBoards, set.getMeasurementTimeS());
		double[][] dataA = null, dataB = null;
		if (board.contains(ConnectionManager.Board.A)) {
			dataA = data[0];
		}
		if (board.contains(ConnectionManager.Board.B)) {
			dataB = data[1];
		}
		// The integer division runs before the cast, so nrOfTimeSamples smaller than the base
		// sampling rate gives Tspl = 0 and the frequency results below become infinite or NaN;
		// secondsSamplingRate scales the time per sample by ten when the low-pass filter was
		// applied.
		double Tspl = (double) (nrOfTimeSamples / ConnectionHandler.getCurrentDevice().getBaseSamplingRate())*secondsSamplingRate;
		StringBuffer sb = new StringBuffer("readFreq - ");
		if (board.contains(ConnectionManager.Board.A)) {
			double[] ext = Helper.getExtremes(dataA[1], 1);
			// A peak-to-peak swing below 0.05 V on board A counts as no signal and returns all -1
			// values, even when board B was requested too.
			if ((double) (ext[0] - ext[1]) < 0.05) return results;
			// The hysteresis thresholds sit 20 % inside the extremes, e.g. extremes 0.5 and -0.5
			// give thresholds -0.3 and 0.3, so noise near zero does not add crossings.
			int[] zc = Helper.findAllZeroCrossings_hyst(dataA[1], 1, (double) (ext[1] + (double) (ext[0] - ext[1]) * 0.2), (double) (ext[0] - (double) (ext[0] - ext[1]) * 0.2));
			// Two crossings make one period, so 5 crossings give (5 - 1) / 2 = 2 periods.
			double nper = ((double) zc.length - 1.0) / 2.0;
			results[0] = (double) ext[0] - (double) ext[1];
			if (nper >= 1.0) {
				// periode durch doppelte halbwellen-laengen-mittelung ermitteln
				double mean_period = (double) (zc[zc.length - 1] - zc[0]) / (double) nper;

				// The edge threshold is a quarter of the peak-to-peak value and is not offset by
				// the minimum, so it only sits inside the signal for waveforms roughly centred on
				// zero.
				double limi = (double) (ext[0] - ext[1]) * 0.25;
				int edgecntr = 0;
				int lastedge = 0;
				int state = 0;
				int[] zar = new int[1000];
				int j = 0;
				// Finds the first sample on either side of the threshold and stores it as the
				// start edge; a sample exactly equal to limi is skipped.
				for (j = 0; j < (int) dataA[1].length; j++) {
					if (dataA[1][j] < limi) {
						state = -1;
						zar[0] = j;
						break;
					}
					if (dataA[1][j] > limi) {
						state = 1;
						zar[0] = j;
						break;
					}
				}
				for (j = j; j < (int) dataA[1].length; j++) {
					// An edge counts only when at least a quarter of the mean period has passed
					// since the last one, which rejects ripple around the threshold.
					if (state == 1 && dataA[1][j] < limi && (double) ((double) j - (double) zar[edgecntr]) > (double) (mean_period / 4.0)) {
						edgecntr++;
						zar[edgecntr] = j;
						state = -1;
					}
					if (state == -1 && dataA[1][j] > limi && (double) ((double) j - (double) zar[edgecntr]) > (double) (mean_period / 4.0)) {
						edgecntr++;
						zar[edgecntr] = j;
						state = 1;
					}
					// zar holds 1000 entries, so the scan ends once 999 edges are stored, keeping
					// edgecntr + 1 inside the array.
					if (edgecntr > 998) j = (int) dataA[1].length;
				}
				// Rounding down to an even count makes zar[0] to zar[edgecntr] span whole periods,
				// e.g. 7 edges become 6, which is 3 periods.
				edgecntr = 2 * (int) (0.5 * (double) (edgecntr)); // auf sicher gerades setzen
				// -1 wegen periodenlaenge geht nur bis vor nullpunkt
				results[1] = 1 / (double) ((double) (mean_period - 1) * Tspl);
				results[4] = nper;
				// Frequency is periods divided by elapsed time: edgecntr / 2 periods over
				// (zar[edgecntr] - zar[0]) samples of Tspl seconds each.
				if (edgecntr > 0) results[1] = (1 / (double) Tspl * (double) (edgecntr) / (double) (2)) / (double) (zar[edgecntr] - zar[0]);
			}
			sb.append(String.format("   > A: %.2fkHz, %.3fV, %.1f periods", results[1] / 1e3, results[0], results[4]));
		}
		if (board.contains(ConnectionManager.Board.B)) {
			double[] ext = Helper.getExtremes(dataB[1], 1);
			// Board B uses 25 % hysteresis margins instead of 20 % and has no minimum-swing check,
			// and its amplitude is stored only when a full period was found.
			int[] zc = Helper.findAllZeroCrossings_hyst(dataB[1], 1, (double) (ext[1] + (double) (ext[0] - ext[1]) * 0.25), (double) (ext[0] - (double) (ext[0] - ext[1]) * 0.25));
			double nper = ((double) zc.length - 1.0) / 2.0;
			if (nper >= 1.0) {
				// periode durch doppelte halbwellen-laengen-mittelung ermitteln
				double mean_period = (double) (zc[zc.length - 1] - zc[0]) / (double) nper;

				double limi = (double) (ext[0] - ext[1]) * 0.25;
				int edgecntr = 0;
				int lastedge = 0;
				int state = 0;
				int[] zar = new int[1000];
				int j = 0;
				for (j = 0; j < (int) dataB[1].length; j++) {
					if (dataB[1][j] < limi) {
						state = -1;
						zar[0] = j;
						break;
					}
					if (dataB[1][j] > limi) {
						state = 1;
						zar[0] = j;
						break;
					}
				}
				for (j = j; j < (int) dataB[1].length; j++) {
					if (state == 1 && dataB[1][j] < limi && (double) ((double) j - (double) zar[edgecntr]) > (double) (mean_period / 4.0)) {
						edgecntr++;
						zar[edgecntr] = j;
						state = -1;
					}
					if (state == -1 && dataB[1][j] > limi && (double) ((double) j - (double) zar[edgecntr]) > (double) (mean_period / 4.0)) {
						edgecntr++;
						zar[edgecntr] = j;
						state = 1;
					}
					if (edgecntr > 998) j = (int) dataB[1].length;
				}
				edgecntr = 2 * (int) (0.5 * (double) (edgecntr)); // auf sicher gerades setzen
				results[2] = (double) (ext[0] - ext[1]);
				// -1 wegen periodenlaenge geht nur bis vor nullpunkt
				results[3] = 1 / (double) ((double) (mean_period - 1) * Tspl);
				// When both boards are measured, the period count of B overwrites that of A.
				results[4] = nper;
				if (edgecntr > 0) results[3] = (1 / (double) Tspl * (double) (edgecntr) / (double) (2)) / (double) (zar[edgecntr] - zar[0]);
			}
			sb.append(String.format("   > B: %.2fkHz, %.3fV, %.1f periods", results[3] / 1e3, results[2], results[4]));
		}
		// For board B alone, the B values are copied into slots 0 and 1 so callers can always read
		// the result from the A positions.
		if (board == ConnectionManager.Board.B) {
			results[0] = results[2];
			results[1] = results[3];
		}
		return results;
	}




	private void plot_timedomain(double[][][] data, int powerrange, int nrOfTimeSamples, int currentBoards, double Tm) {
		double xmax = 0.015;
		// Without a positive measurement time the time axis falls back to 15 ms.
		if (Tm > 0) xmax = Tm;
		timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, new Range(0.0, xmax), null);
		dorrito.apph.config.manager.ConfigManager.setTimeTrace(data[0], timeAxis, (double) -1.0, (double) 1.0, 1, true);
		// With one board the second trace is cleared by passing null data with an axis that has no
		// range.
		if (currentBoards > 1) dorrito.apph.config.manager.ConfigManager.setTimeTrace(data[1], timeAxis, (double) -1.0, (double) 1.0, 2, true);
		else dorrito.apph.config.manager.ConfigManager.setTimeTrace(null, new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null), (double) -1.0, (double) 1.0, 2, true);
	}


	public double getFreq() {
		double freqDUTB = 0.0;
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_FREQ_MEAS);
		// Board NONE is queried after the command was sent to board A; a failed reply gives -1.0,
		// which after scaling returns about -0.999991 rather than exactly -1.
		freqDUTB = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_FREQ, 2000).asDouble(-1.0) * 0.999991;
		return freqDUTB;
	}

	public void prepareDeviceForFreqSearch() {
		try {
			// Initialisation runs once per doInit request; when it throws IOException doInit stays
			// true, so the next call tries again.
			if (ConfigManager.doInit) {
				initializeDevice(ConnectionManager.Board.BOTH);
				ConfigManager.doInit = false;
			}
		} catch (IOException e) {
			// that's fine
		}
	}



	public void set_attenuation() {
		Config config = dorrito.apph.config.manager.ConfigManager.getConfig();
		double atq = 0.0;
		// At 20 GHz and above no power is read, the beat power is reported as 0 and auto
		// attenuation resets to 0 dB.
		if (config.frequency < 20e9) {
			atq = readPower();
			double pre = ConnectionHandler.getPrescaler();
			dorrito.apph.config.manager.ConfigManager.beatPower = (double) atq;
			// Attenuation is only adjusted for a prescaler below 2, and only the branch above 5
			// sends it to the device; the other branches only change the stored value.
			if (pre < 2) {
				// Exactly 350 MHz matches neither frequency condition, and a power of exactly -2,
				// 1 or 5 matches none of the ranges, so the attenuation stays as it was.
				if (((atq < -2) && (config.frequency < 350e6))
						|| ((atq < 1) && (config.frequency > 350e6))) {
					if (config.getAdvMeasConfig().autoAtt) config.getAdvMeasConfig().att = 32.0;
				}
				if ((atq > 1) && (atq < 5)) {
					if (config.getAdvMeasConfig().autoAtt) config.getAdvMeasConfig().att = 0.0;
				}
				if ((atq > -2) && (atq < 1)) {
					// Between -2 and 1 a value of 0 or 32 is kept, so the 32 dB set for low power
					// is not undone by a later reading in this band.
					if (config.getAdvMeasConfig().autoAtt && config.getAdvMeasConfig().att != 0 && config.getAdvMeasConfig().att != 32) config.getAdvMeasConfig().att = 0.0;
				}
				if (atq > 5.0) {
					if (config.getAdvMeasConfig().autoAtt) {
						if (config.frequency < 30e6) {
							// Below 30 MHz the attenuation is 1 dB per dB above 5, e.g. 9.4 gives
							// 4 dB; at higher frequencies it is 1 dB per 2 dB, e.g. 9.4 gives 2
							// dB.
							config.getAdvMeasConfig().att = (double) Math.round((atq - 5.0) / 1.0);
						} else if (config.frequency < 300e6) {
							config.getAdvMeasConfig().att = (double) Math.round((atq - 5.0) / 2.0);
						} else {
							config.getAdvMeasConfig().att = (double) Math.round((atq - 5.0) / 2.0);
						}
					}
					ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, (SCPI.CMD_IN_ATT.addParameter(String.format("%.1f", config.getAdvMeasConfig().att))));
				}
			}

		} else {
			if (config.getAdvMeasConfig().autoAtt) config.getAdvMeasConfig().att = 0.0;
			dorrito.apph.config.manager.ConfigManager.beatPower = (double) 0.0;
		}
		dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.MEAS_SELECTION);
	}


	public void ATE_measureFull(boolean useCheckStopSleep) {
		if (!ConnectionHandler.isConnected()) {
			ConfigManager.printMessage(eStat.WARN_CONNECTION, ConnectionManager.Board.NONE);
			return;
		}
		dorrito.apph.config.manager.ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
		TimeManager.startTimer();
		measSuccessful = false;
		ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE);
		ConfigManager.printRawMessage(String.format("delay: %.3fs", TimeManager.getMeasurementTimeS()));
		Config config = dorrito.apph.config.manager.ConfigManager.getConfig();
		try {
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
			Log.i("-----------------------------------------------------------------------------------");
			Log.i(" ---> Start ATE");

			double[][] res = null;
			ConnectionManager.Board currentBoard = ConnectionManager.Board.BOTH;
			PlotDataset2.PlotMeasurementType currentMeas = PlotDataset2.PlotMeasurementType.ABSOLUTE_PHASENOISE;
			APAxes traceAxes = new APAxes(XLABEL, YLABEL, ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG, ISample.eScale.LIN, null, null);

			do {
				// A stop request returns from inside the try, so the finally block restores the
				// GUI but measSuccessful stays false and no done message is printed.
				if (checkStopMeasurement(useCheckStopSleep)) return;
				res = ATE_performMeasurement(currentBoard, traceAxes, ConfigManager.reset, currentMeas, config.getAvgConfig().nCor, config.getAvgConfig().nAvg);
				// The reset flag is consumed by the first pass, so later continuous passes add to
				// the running average instead of restarting it.
				ConfigManager.reset = false;

				ConfigManager.setShadowTrace(null, ISample.eUnit.dBV_p_Hz);
				ConfigManager.setVarianceTrace(null, ISample.eUnit.dBV_p_Hz);

				double pnGain = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_PN_GAIN).asDouble(-1.0);
				APDevice d = ConnectionHandler.getCurrentDevice();
				String serial = d.getSerial();
				String fw = d.getFirmwareVersion();
				String name = d.getFullName();
				String gui = APVersionControl.getVersionString();


				PlotInfo info = new PlotInfo(
						currentMeas,
						Locking.loopFnA,
						config.frequency,
						ConfigManager.beatPower,
						pnGain,
						config.getAvgConfig().nAvg,
						config.getAvgConfig().nCor,
						traceAxes,
						0.2,
						0.2,
						config.getAdvMeasConfig().getSens(ConnectionManager.Board.A),
						config.getAdvMeasConfig().getSens(ConnectionManager.Board.B),
						0.0,
						config.isPulseDetected(),
						config.getSigDetConfig().plsRt,
						config.bitLength,
						config.getSigDetConfig().dc,
						serial,
						fw,
						name,
						gui);
				info.fBW = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_PN_LOOPBW).asDouble(-1.0);
				info.kPhiA = info.kPhiB = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_PN_KPHI).asDouble(-1.0);

				if (checkStopMeasurement(useCheckStopSleep)) return;

				info.totalMeasurementTime = TimeManager.getMeasurementTimeS();
				ConfigManager.setTrace(res, null, false, info, null);

				if (config.getAutoImportStatus()) ConfigManager.importTraceToPlots(15);

			} while (config.getContMeasStatus());
			ConfigManager.printRawMessage(String.format("Time elapsed (after measurement): %.3fs", TimeManager.getMeasurementTimeS()));
		} catch (IOException e) {
			Log.exception(e);
		} finally {
			Log.i("-----------------------------------------------------------------------------------");
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
			ConfigManager.setShadowTrace(null, ISample.eUnit.dBc_p_Hz);
			ConfigManager.setVarianceTrace(null, ISample.eUnit.dBV_p_Hz);
		}
		measSuccessful = true;
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, TimeManager.getMeasurementTimeS());
	}


	@Override
	public boolean frequencySearchEnabled() {
		return true;
	}

	@Override
	public void periodicFrequencyCheck() {
		// The previous signal settings are saved first so that a stop during the search can
		// restore them in the finally block.
		DetectedSignal oldDetectedSignal = new DetectedSignal().getFromConfiguration();
		try {
			updateSupplyCurrentFromDevice();
			dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON_UPDATE);
			dorrito.apph.config.manager.ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
			Config config = dorrito.apph.config.manager.ConfigManager.getConfig();
			if (!ConnectionHandler.isConnected()) return;
			if (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A).isExternal()) {
				if (config.isAutoFreqEnabled() || !ConnectionHandler.getCurrentDevice().hasAnalogOlderThan(dorrito.cm.device.APDevice.AnalogBoard.ANALOG20G_4A)) {
					Log.w("periodicFrequencyCheck: EXTERNAL & AUTO");
					fullSearch_20G_ATE();
				} else {
					// autoDisabled makes the READY message and the -100 beat power happen once per
					// change into this state; it is cleared again when the automatic search runs.
					if (autoDisabled) return;
					autoDisabled = true;
					ConfigManager.printMessage(eStat.READY, ConnectionManager.Board.NONE);
					dorrito.apph.config.manager.ConfigManager.beatValid = true;
					dorrito.apph.config.manager.ConfigManager.beatPower = -100.0;
				}
				dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				return;
			}
			// Coming back from external reference turns auto frequency on again and asks for a
			// device reinitialisation.
			if (!NoisefloorMeasurement.CurrentStatus.internal) {
				Log.i("ConfigManager.doInit  EXECUTE INITIALIZE !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				ConfigManager.doInit = true;
				NoisefloorMeasurement.CurrentStatus.internal = true;
				config.setAutoFreq(true);
				ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);
			}
			ConfigManager.printMessage(eStat.UNWARN_FDUT_SEARCH, ConnectionManager.Board.NONE);
			if (config.isAutoFreqEnabled() || !ConnectionHandler.getCurrentDevice().hasAnalogOlderThan(dorrito.cm.device.APDevice.AnalogBoard.ANALOG20G_4A)) {
				autoDisabled = false;
				dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
				dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
				fullSearch_20G_ATE();
				return;
			}
			Log.i("periodicFrequencyCheck:   f = %.4f MHz ", config.frequency / 1e6);
			// The frequency is sent 200 kHz above the configured value, and pulse mode is on only
			// around frequencySearch.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", config.frequency + 200e3)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("ON"));
			frequencySearch();
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_PN_PULSE_ENABLE.addParameter("OFF"));
			if (autoDisabled) return;
			autoDisabled = true;
			ConfigManager.printMessage(eStat.READY, ConnectionManager.Board.NONE);
			dorrito.apph.config.manager.ConfigManager.beatValid = true;
			dorrito.apph.config.manager.ConfigManager.beatPower = -100.0;
			dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			dorrito.apph.config.manager.ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
			return;
		} finally {
			if (checkStopMeasurement(false)) {
				oldDetectedSignal.applyToConfiguration();
			}
		}
	}
}
