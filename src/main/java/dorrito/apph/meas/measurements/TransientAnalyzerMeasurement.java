/*
 * Runs the transient analysis, which records how frequency, phase or power change over time on the
 * connected device, and turns the raw samples into plot traces. measureFull starts a worker thread
 * that configures the device through SCPI commands, starts a capture, waits until the device is
 * idle, then reads, converts and publishes the data. The settings and derived values (sample
 * counts, dividers, local oscillator, prescalers, filter delay) are static fields of
 * TransientManager that every method here reads or writes, so calculateParameters has to run
 * before any command or read that depends on them. A numeric snapshot from getCurrentState lets
 * the loop notice changed settings, reconfigure, and cut short a wait that is still in progress.
 * When narrowband power is enabled together with narrowband frequency or phase (mono mode), both
 * boards are tuned to the narrowband base frequency, channel A carries FM, channel B carries AM
 * and no wideband trace is produced.
 */
package dorrito.apph.meas.measurements;

import static dorrito.apph.threadmanager.Helper.copyArray;
import static dorrito.apph.threadmanager.Helper.mod;
import static dorrito.apph.threadmanager.Helper.setMaskedToNaN;
import static dorrito.apph.threadmanager.Helper.setOutsidersToNaN;
import static dorrito.apph.threadmanager.Helper.videoFilter;
import static dorrito.apph.threadmanager.Helper.videoFilterCutoff;

import java.util.ArrayList;
import java.util.List;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerRepeat;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerSource2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerType2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.WideBandRange2;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.DeviceName;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.component.eStat;

/** Provides the measurement process for the transient analysis */
public class TransientAnalyzerMeasurement extends Measurement {

	/**
	 * Widens the narrowband window used to mask wideband samples by half again. For a 1000 MHz
	 * center and a 10 MHz span the accepted wideband band is 992.5 to 1007.5 MHz.
	 */
	private static final double MASK_NB_LEEWAY = 1.5;

	/**
	 * Holds no state of its own: every setting and derived value lives in TransientManager, so
	 * separate instances share it.
	 */
	public TransientAnalyzerMeasurement(MeasurementCommunication parent) {
		super(parent);
	}

	/**
	 * Transient captures run at fixed configured frequencies, so no frequency search is offered.
	 */
	@Override
	public boolean frequencySearchEnabled() {
		return false;
	}

	/**
	 * Only refreshes the supply current and the configuration button. The device frequency is
	 * never re-checked here.
	 */
	@Override
	public void periodicFrequencyCheck() {
		updateSupplyCurrentFromDevice();
		ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON_UPDATE);
	}

	/**
	 * Blocks the caller until checkStopMeasurement reports a stop, while a separate worker thread
	 * does the actual configuring, capturing and plotting.
	 */
	@Override
	public void measureFull(boolean baseProcess) {

		// Clears the bursts and all four traces so that nothing from an earlier run is shown if
		// this run ends before new data arrives.
		TransientManager.burstList.clear();

		TransientManager.setWBFreqTrace(null, null);
		TransientManager.setNBFreqTrace(null, null);
		TransientManager.setNBPhaseTrace(null, null);
		TransientManager.setNBPowerTrace(null, null);

		// information for saving dataset
		Log.d("************************************************************************************************");
		Log.d("*********************************** Transient Analysis *****************************************");
		Log.d("************************************************************************************************");

		// Starts the timer whose elapsed time is printed with the DONE message at the end.
		TimeManager.startTimer();
		APDevice device = ConnectionHandler.getCurrentDevice();
		String deviceModel = device.getSerial();
		String deviceFirmware = device.getFirmwareVersion();
		String deviceName = device.getFullName();
		String appVersion = APVersionControl.getVersionString();
		// The frequency fields are zero and points and averages are one, because the transient
		// traces carry their own time axis. The device and app identifiers are recorded so a saved
		// dataset can be traced back to what produced it.
		final PlotInfo pi = new PlotInfo(PlotDataset2.PlotMeasurementType.TRANSIENT_ANALYSIS, // plot measurement type
				0, // start in MHz
				0, // stop in MHz
				0, // pnaPower
				0, // ifBW
				1, // points
				1, // averages
				new APAxes("Time [s]", // x label
						"Frequency [MHz]", // y label
						eUnit.s, // x unit
						eUnit.Hz, // y unit
						eScale.LIN, // x scale
						eScale.LIN, // y scale
						null, null), // atten
				Double.NaN, // observed minimum
				Double.NaN, // specified minimum
				Double.NaN, // specified minimum uncorrected
				Double.NaN, // observed maximum
				-1.0, // center frequency
				false, // is diff
				0.0, // adc samples
				0.0, // adc shift samples
				0.0, // adc decimation
				deviceModel, deviceFirmware, deviceName, appVersion);

		// Exceptions thrown inside the worker thread are not caught here, because Java exceptions
		// do not cross threads. Only failures on this thread reach the catch below.
		try {

			// Disables the GUI for the whole run. The finally block enables it again whatever way
			// the run ends.
			ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);
			ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE, 0, 0, 0, 0);

			// Runs the configure, capture, read and plot cycle off the calling thread, so this
			// thread is free to poll for a stop.
			new Thread(new Runnable() {
				public void run() {
					try {

						// Called twice in a row before the first snapshot is taken. Only the
						// second call's state is what the loop compares against.
						configureMeasurement();
						configureMeasurement();

						// Snapshot used to detect settings that change while the loop is running.
						// isReconfigNeccessary updates it in place whenever it reports a change.
						double[] current = getCurrentState();

						// Runs once for single triggering and repeats while the repeat mode is
						// CONTINUOUS and no stop has been requested.
						do {

							if (isReconfigNeccessary(current)) {
								configureMeasurement();
							} // look for changes in the layout

							// With no trigger source the capture counts as triggered at once.
							// Otherwise the flag stays false until a capture completes and is
							// processed.
							if (TransientManager.triggerSource == TriggerSource2.NO_TRIGGER) {
								TransientManager.setTriggered(true);
							} else {
								TransientManager.setTriggered(false);
							}

							// Starts one capture. The configuration already set the trigger source
							// to IMM, an internal channel or EXT.
							ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_DIAG_START_FVST);
							// Returns false if a stop is requested or a setting changes before the
							// device reports idle. In that case nothing is plotted on this pass.
							boolean success = waitForMeasurementToFinish();

							// The stop is checked again after a successful wait so that data is
							// not plotted after the user stopped.
							if (success && !checkStopMeasurement(baseProcess)) { // not stopped
								TransientManager.setTriggered(true);
								processDataAndPlot(pi);
							}

						} while (!checkStopMeasurement(baseProcess)
								&& TransientManager.triggerRepeating == TriggerRepeat.CONTINUOUS);

					} finally {
						// Runs however the worker ends, including by an exception, so the parent
						// is told the measurement stopped in every case.
						parent.stopMeasurement();
					}
				}
			}).start();

			// Polls every 500 ms. The hardware abort and the GUI re-enable in the finally block
			// happen only after this loop exits.
			while (!checkStopMeasurement(baseProcess)) {
				ThreadManager.sleepMs(500);
			}

		} catch (Exception e) {
			Log.exception(e);
		} finally {
			// Aborts any capture still pending and turns continuous capture off, so the device is
			// not left armed after the run.
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ABORT);
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_DIAG_FVST_CONT.addParameter("OFF"));
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
		}

		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, TimeManager.getMeasurementTimeS());

	}

	/**
	 * configure the measurement
	 */
	protected void configureMeasurement() {

		// Order matters here: calculateParameters sets wbN, wbDiv, nbBaseFreq and
		// videoFilterDelay, and the commands that follow read them.
		Log.d("*********************************** Start Configuration *****************************************");

		// Samples per second at divider 1. Dividing by wbDiv gives the actual capture rate used
		// for the trigger offset below.
		double baseSamplingRate = ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
		calculateParameters();
		// Mono mode covers narrowband power together with narrowband frequency or phase. For
		// example, power plus phase is mono, while power alone or frequency alone is not.
		boolean mono = (TransientManager.enableNbFreq || TransientManager.enableNbPhase)
				&& TransientManager.enableNbPower;

		// mono enable
		if (!mono) {
			// Outside mono mode channel A always demodulates FM for the wideband trace. Channel B
			// uses FM when narrowband frequency or phase is needed and AM otherwise.
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_DIAG_FVST_DEMOD_MONO.addParameter("OFF"));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_DIAG_FVST_DEMOD_CHANNEL_A.addParameter("FM"));
			if (!TransientManager.enableNbFreq && !TransientManager.enableNbPhase) {
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_DIAG_FVST_DEMOD_CHANNEL_B.addParameter("AM"));
			} else {
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_DIAG_FVST_DEMOD_CHANNEL_B.addParameter("FM"));
			}
		} else {
			// In mono mode both channels watch the narrowband signal, with FM on A for frequency
			// and phase and AM on B for power.
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_DIAG_FVST_DEMOD_MONO.addParameter("ON"));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_DIAG_FVST_DEMOD_CHANNEL_A.addParameter("FM"));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_DIAG_FVST_DEMOD_CHANNEL_B.addParameter("AM"));
		}

		// RF on/off
		if (TransientManager.enableNbFreq || TransientManager.enableNbPhase || TransientManager.enableNbPower) {
			// Board B is switched on only when one of the narrowband traces is enabled.
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_RF.addParameter("ON"));
		} else {
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_RF.addParameter("OFF"));
		}

		// Wideband range setup tunes board A, so it is skipped in mono mode, where board A is
		// tuned to the narrowband base frequency instead.
		if (!mono) {
			configureWideBandRange();
		}
		// Tunes to nbBaseFreq, which is offset from the requested center by a multiple of the
		// prescaler (see calculateParameters), rather than to the center itself.
		if (TransientManager.nbInRange()) {
			// B is always narrow frequency
			if (mono) {
				ConnectionHandler.sendCommand(Board.A,
						SCPI.CMD_FREQ.addParameter(String.format("%.0f", TransientManager.nbBaseFreq)));
			}
			ConnectionHandler.sendCommand(Board.B,
					SCPI.CMD_FREQ.addParameter(String.format("%.0f", TransientManager.nbBaseFreq)));
		}

		// Both channels get the same sample count and divider, so their samples line up one to one
		// in time.
		ConnectionHandler.sendCommand(Board.NONE,
				SCPI.CMD_DIAG_FVST_SAMP_A.addParameter(String.format("%d", TransientManager.wbN)));
		ConnectionHandler.sendCommand(Board.NONE,
				SCPI.CMD_DIAG_FVST_DIV_A.addParameter(String.format("%d", TransientManager.wbDiv)));
		ConnectionHandler.sendCommand(Board.NONE,
				SCPI.CMD_DIAG_FVST_SAMP_B.addParameter(String.format("%d", TransientManager.wbN)));
		ConnectionHandler.sendCommand(Board.NONE,
				SCPI.CMD_DIAG_FVST_DIV_B.addParameter(String.format("%d", TransientManager.wbDiv)));

		// Continuous capture is off. Repetition is driven from measureFull by starting one capture
		// per pass.
		ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_DIAG_FVST_CONT.addParameter("OFF"));

		if (TransientManager.triggerSource == TriggerSource2.NO_TRIGGER) {
			// IMM starts recording as soon as the capture is started, without waiting for a
			// trigger.
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_DIAG_FVST_TRIG_SOURCE.addParameter("IMM"));
		} else if (TransientManager.triggerSource.isInternal()) {

			// scale trigger level
			int wbConversionFactor = TransientManager.wbMuxDiv * TransientManager.wbRange.presc;
			// The Hz level computed here is not sent. The levels actually sent come from
			// getTriggerLevel below.
			double triggerLevelHz = TransientManager.triggerLevel1 * 1.0E6 / wbConversionFactor;

			// The trigger channel depends on which channel carries the triggering FM signal (see
			// getTriggerChannel).
			ConnectionHandler.sendCommand(Board.NONE,
					SCPI.CMD_DIAG_FVST_TRIG_SOURCE.addParameter(getTriggerChannel()));
			// The slope may be inverted to match an inverted frequency axis (see getTriggerMode).
			ConnectionHandler.sendCommand(Board.NONE,
					SCPI.CMD_DIAG_FVST_TRIG_MODE.addParameter(getTriggerMode(TransientManager.triggerType)));

			// Both levels are converted from MHz into the device's counter units. Level 2 is used
			// only by the non-edge trigger types.
			double triggerLevelA = getTriggerLevel(TransientManager.triggerLevel1);
			double triggerLevelB = getTriggerLevel(TransientManager.triggerLevel2);
			double triggerHysteresis = getHysteresis(TransientManager.triggerHysteresis);

			// Edge triggers use one level plus hysteresis. Every other type uses the level pair
			// LEV1 and LEV2 and sends no hysteresis.
			if (TransientManager.triggerType == TriggerType2.NEGATIVE
					|| TransientManager.triggerType == TriggerType2.POSITIVE) {
				ConnectionHandler.sendCommand(Board.NONE,
						SCPI.CMD_DIAG_FVST_TRIG_LEV.addParameter(String.format("%.3f", triggerLevelA)));
				ConnectionHandler.sendCommand(Board.NONE,
						SCPI.CMD_DIAG_FVST_TRIG_HYST.addParameter(String.format("%.6f", triggerHysteresis)));
			} else {
				ConnectionHandler.sendCommand(Board.NONE,
						SCPI.CMD_DIAG_FVST_TRIG_LEV1.addParameter(String.format("%.3f", triggerLevelA)));
				ConnectionHandler.sendCommand(Board.NONE,
						SCPI.CMD_DIAG_FVST_TRIG_LEV2.addParameter(String.format("%.3f", triggerLevelB)));
			}

			// The trigger offset is given in seconds and converted to samples at the capture rate,
			// plus one. For example, 1 ms at 1e6 samples per second gives 1 + 1000 = 1001 samples.
			double offsetSamples = 1 + (int) (TransientManager.triggerOffset
					* (baseSamplingRate / TransientManager.wbDiv));
			// When the video filter is active, 50 more samples are recorded ahead of the trigger,
			// matching the 50-sample videoFilterDelay that calculateParameters sets.
			if (TransientManager.videoFilterDelay != 0) {
				offsetSamples += 50;
			}
			ConnectionHandler.sendCommand(Board.NONE,
					SCPI.CMD_DIAG_FVST_TRIG_OFFSA.addParameter(String.format("%.0f", offsetSamples)));
			ConnectionHandler.sendCommand(Board.NONE,
					SCPI.CMD_DIAG_FVST_TRIG_OFFSB.addParameter(String.format("%.0f", offsetSamples)));

		} else if (TransientManager.triggerSource == TriggerSource2.EXTERNAL) {

			// An external trigger passes the trigger type's command unchanged, since no frequency
			// axis inversion applies to it.
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_DIAG_FVST_TRIG_SOURCE.addParameter("EXT"));
			ConnectionHandler.sendCommand(Board.NONE,
					SCPI.CMD_DIAG_FVST_TRIG_MODE.addParameter(TransientManager.triggerType.getCommand()));

			// Uses the same offset calculation as the internal trigger branch.
			double offsetSamples = 1 + (int) (TransientManager.triggerOffset
					* (baseSamplingRate / TransientManager.wbDiv));
			if (TransientManager.videoFilterDelay != 0) {
				offsetSamples += 50;
			}
			ConnectionHandler.sendCommand(Board.NONE,
					SCPI.CMD_DIAG_FVST_TRIG_OFFSA.addParameter(String.format("%.0f", offsetSamples)));
			ConnectionHandler.sendCommand(Board.NONE,
					SCPI.CMD_DIAG_FVST_TRIG_OFFSB.addParameter(String.format("%.0f", offsetSamples)));

		}

		// Leaves the device idle after configuration. The capture itself is started later with
		// CMD_DIAG_START_FVST.
		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ABORT);

		Log.d("*********************************** End Configuration *****************************************");

	}

	/** returns a double array of the current state */
	protected double[] getCurrentState() {
		// Eighteen entries in a fixed order that isReconfigNeccessary depends on. Index 3 is
		// always 0.0, and the enum and boolean settings are encoded as numbers so they can be
		// compared as doubles.
		return new double[] { TransientManager.triggerLevel1, TransientManager.triggerLevel2,
				TransientManager.triggerOffset, 0.0, TransientManager.wbTimeSpan, // 5
				TransientManager.nbTimeSpan, TransientManager.wbTimeDiv, TransientManager.nbTimeDiv,
				TransientManager.nbFreqCenter, TransientManager.nbFreqSpan, // 10
				triggerType2Double(TransientManager.triggerType), freqRange2Double(TransientManager.wbRange),
				TransientManager.enableNb ? 1.0 : 0.0, TransientManager.enableWb ? 1.0 : 0.0,
				videoBW2Double(TransientManager.videoBw), videoBW2Double(TransientManager.nbFreqSpanFilter.filter),
				triggerSource2Double(TransientManager.triggerSource),
				enables2Double(TransientManager.enableWbFreq, TransientManager.enableNbFreq,
						TransientManager.enableNbPhase, TransientManager.enableNbPower) };
	}

	/** check if state has changed since last measurement */
	protected boolean isReconfigNeccessary(double[] state) {

		// Compares each tracked setting against the snapshot and, on any difference, overwrites
		// the whole snapshot, so the next call reports only changes made after this one.
		boolean isNeccesaary = false;
		// Each entry groups one or two indices. A single true entry is enough to require a
		// reconfiguration.
		List<Boolean> changes = new ArrayList<>();
		// Exact double comparison is enough, because the snapshot values are copied from these
		// same fields.
		changes.add(state[0] != TransientManager.triggerLevel1 || state[1] != TransientManager.triggerLevel2);
		changes.add(state[2] != TransientManager.triggerOffset || state[3] != 0);
		changes.add(state[4] != TransientManager.wbTimeSpan || state[5] != TransientManager.nbTimeSpan);
		changes.add(state[6] != TransientManager.wbTimeDiv || state[7] != TransientManager.nbTimeDiv);
		changes.add(state[8] != TransientManager.nbFreqCenter || state[9] != TransientManager.nbFreqSpan); // 4
		changes.add(state[10] != triggerType2Double(TransientManager.triggerType));
		changes.add(state[11] != freqRange2Double(TransientManager.wbRange));
		changes.add(state[12] != (TransientManager.enableNb ? 1.0 : 0.0)
				|| state[13] != (TransientManager.enableWb ? 1.0 : 0.0));
		changes.add(state[14] != videoBW2Double(TransientManager.videoBw)
				|| state[15] != videoBW2Double(TransientManager.nbFreqSpanFilter.filter));
		changes.add(state[16] != triggerSource2Double(TransientManager.triggerSource));
		changes.add(state[17] != enables2Double(TransientManager.enableWbFreq, TransientManager.enableNbFreq,
				TransientManager.enableNbPhase, TransientManager.enableNbPower));
		// Returns true on the first changed group. The later groups are then not inspected.
		for (boolean changed : changes) {
			if (changed) {
				isNeccesaary = true;
				break;
			}
		}
		// The caller's array is updated in place, which is how both measureFull and
		// waitForMeasurementToFinish keep track of the last applied state.
		if (isNeccesaary) { // set state to new value for next time
			state[0] = TransientManager.triggerLevel1;
			state[1] = TransientManager.triggerLevel2;
			state[2] = TransientManager.triggerOffset;
			state[3] = 0;
			state[4] = TransientManager.wbTimeSpan;
			state[5] = TransientManager.nbTimeSpan;
			state[6] = TransientManager.wbTimeDiv;
			state[7] = TransientManager.nbTimeDiv;
			state[8] = TransientManager.nbFreqCenter;
			state[9] = TransientManager.nbFreqSpan;
			state[10] = triggerType2Double(TransientManager.triggerType);
			state[11] = freqRange2Double(TransientManager.wbRange);
			state[12] = TransientManager.enableNb ? 1.0 : 0.0;
			state[13] = TransientManager.enableWb ? 1.0 : 0.0;
			state[14] = videoBW2Double(TransientManager.videoBw);
			state[15] = videoBW2Double(TransientManager.nbFreqSpanFilter.filter);
			state[16] = triggerSource2Double(TransientManager.triggerSource);
			state[17] = enables2Double(TransientManager.enableWbFreq, TransientManager.enableNbFreq,
					TransientManager.enableNbPhase, TransientManager.enableNbPower);

		}
		// True means the device must be configured again before the next capture.
		return isNeccesaary;
	}

	/**
	 * the function waits for measurement to finish, returns true if measurement
	 * finished, or false if aborted (eg. one of the settings changed)
	 */
	private boolean waitForMeasurementToFinish() {

		// A stop requested before the capture was polled makes the wait report failure straight
		// away.
		if (checkStopMeasurement(false)) {
			return false;
		}

		// Status 0 means idle. A reply that reads as any other value, including the -1 fallback
		// passed here, keeps the loop polling.
		boolean idle = (ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_FVST_STATUS_BIT).asInteger(-1) == 0);

		// Uses its own snapshot, separate from the one in measureFull. A change breaks this wait,
		// and the outer snapshot, which is still old, then triggers the reconfiguration on the
		// next pass.
		double[] current = getCurrentState();

		while (!idle && !isReconfigNeccessary(current)) {

			// Polls the status every 50 ms until the device is idle, a setting changes or a stop
			// is requested.
			sleepMs(50);
			idle = (ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_FVST_STATUS_BIT).asInteger(-1) == 0);

			if (checkStopMeasurement(false)) {
				return false;
			}

		}

		// A change in settings exits the loop while idle is still false, so that case counts as
		// aborted.
		return idle; // false when aborted, true otherwise
	}

	/**
	 * Reads the enabled channels from the device and publishes the traces. The mono decision must
	 * match the one made in configureMeasurement, because it decides which board carries which
	 * signal.
	 */
	protected void processDataAndPlot(PlotInfo pi) {
		double[][] nbFreqData = null;
		double[][] nbFreqPowerData = null;
		double[][] nbPowerData = null;

		boolean mono = (TransientManager.enableNbFreq || TransientManager.enableNbPhase)
				&& TransientManager.enableNbPower;

		if (!mono) {

			// 1. READ WIDEBAND
			double[][] wbFreqData = readTransientDataWBFreq(Board.A, 0); // in MHz

			// Marks each wideband sample that is NaN or lies outside the widened narrowband
			// window. Masked samples are later blanked out of the narrowband data.
			boolean[] mask = generateNBMaskFromWB(wbFreqData,
					(TransientManager.nbFreqCenter - MASK_NB_LEEWAY * TransientManager.nbFreqSpan / 2) / 1E6,
					(TransientManager.nbFreqCenter + MASK_NB_LEEWAY * TransientManager.nbFreqSpan / 2) / 1E6);

			// The stop is checked after each device read so that a stopped run publishes no
			// partial traces.
			if (checkStopMeasurement(false)) {
				return;
			}
			if (TransientManager.enableWbFreq) {
				TransientManager.setWBFreqTrace(wbFreqData, pi);
			}

			// 2. READ NARROW BAND

			if (TransientManager.nbInRange()) {

				// 2.1. POWER
				if (TransientManager.enableNbPower) {

					// Outside mono mode, narrowband power enabled means frequency and phase are
					// both off, so power is the only narrowband trace read on this branch.
					nbPowerData = readTransientDataNBPower(Board.B, 0); // in dB

					// In burst mode the mask is not applied, so the narrowband samples are kept
					// even where the wideband signal falls outside the window.
					if (!TransientManager.burstMode && nbPowerData != null) {
						setMaskedToNaN(nbPowerData[1], mask);
					}
					if (checkStopMeasurement(false)) {
						return;
					}
					TransientManager.setNBPowerTrace(copyArray(nbPowerData), pi);

				} else { // IF NO POWER, THEN READ FREQUENCY

					// Narrowband frequency comes from board B here. Phase, when enabled, is
					// derived from the same samples rather than read separately.
					nbFreqPowerData = readTransientDataNBFreq(Board.B, 0); // in MHz

					// mask out wideband outlier
					if (!TransientManager.burstMode && nbFreqPowerData != null) {
						setMaskedToNaN(nbFreqPowerData[1], mask);
					}
					if (checkStopMeasurement(false)) {
						return;
					}

					// ADJUST ZERO PHASE OFFSET (ONLY IF NB FREQ/PHASE)
					if (TransientManager.enableAutoPhaseCorr) {
						// Despite the variable name, this is the mean frequency offset, converted
						// from MHz to Hz. A null read or an all-NaN result gives a correction of
						// 0.
						double median = nbFreqPowerData == null ? 0
								: Helper.getMean(nbFreqPowerData[1]) * 1.0E6;
						if (Double.isNaN(median)) {
							median = 0;
						}
						TransientManager.setPhaseCorr(median);
					}
					// ------------------------------------------------
					// calculate phase if necessary
					if (TransientManager.enableNbPhase) {
						// Works on copyArray's result, keeping nbFreqPowerData itself for the
						// frequency trace below.
						double[][] phaseData = calculatePhaseFromFrequencyData(copyArray(nbFreqPowerData),
								TransientManager.nbPhaseRef);
						TransientManager.setNBPhaseTrace(phaseData, pi);
					}

					if (TransientManager.enableNbFreq) {
						TransientManager.setNBFreqTrace(copyArray(nbFreqPowerData), pi);
					}

				}

			} else { // out of range, set to null
				// Out of range, all narrowband traces are cleared, while the wideband trace set
				// above stays.
				TransientManager.setNBPowerTrace(null, pi);
				TransientManager.setNBFreqTrace(null, pi);
				TransientManager.setNBPhaseTrace(null, pi);
			}

		} else { // ----------------------------------------- MONO
			// ADJUST PHASE
			if (TransientManager.nbInRange()) {
				// In mono mode narrowband FM comes from board A, since both boards are tuned to
				// the narrowband base frequency.
				if (TransientManager.enableAutoPhaseCorr) {
					nbFreqData = readTransientDataNBFreq(Board.A, 0);
					double median = 0;
					if (nbFreqData == null) {
						median = 0;
					} else {
						// Converts the mean from MHz to Hz and rounds it to three decimals. For
						// example, 0.0123456789 MHz becomes 12345678.9, rounds to 12345679 and
						// gives 12345.679 Hz. NaN yields 0, because Math.round(NaN) is 0.
						median = Math.round(Helper.getMean(nbFreqData[1]) * 1.0E9) / 1000.0;
					}
					TransientManager.setPhaseCorr(median);
				}
				// ------------------------------------------------
				if (TransientManager.enableNbFreq) {
					// Reuses the samples already read for the phase correction, so board A is read
					// at most once per pass here.
					nbFreqData = nbFreqData == null ? readTransientDataNBFreq(Board.A, 0) : nbFreqData;
					if (checkStopMeasurement(false)) {
						return;
					}
					TransientManager.setNBFreqTrace(nbFreqData, pi); // MHz
				}
				if (TransientManager.enableNbPhase) {
					// Phase is computed from the same frequency samples as the frequency trace,
					// and only falls back to a fresh read when none were taken.
					double[][] phaseData = calculatePhaseFromFrequencyData(
							nbFreqData == null ? readTransientDataNBFreq(Board.A, 0) : nbFreqData,
							TransientManager.nbPhaseRef);
					if (checkStopMeasurement(false)) {
						return;
					}
					TransientManager.setNBPhaseTrace(phaseData, pi);
				}
				// Power comes from board B, which demodulates AM in mono mode.
				if (TransientManager.enableNbPower) {
					double[][] powerData = readTransientDataNBPower(Board.B, 0);
					if (checkStopMeasurement(false)) {
						return;
					}
					TransientManager.setNBPowerTrace(powerData, pi);
				}
			} else { // out of range
				TransientManager.setNBPowerTrace(null, pi);
				TransientManager.setNBFreqTrace(null, pi);
				TransientManager.setNBPhaseTrace(null, pi);
			}

		}

		// Runs after every branch, including the out-of-range ones, so the current dataset always
		// reflects this pass.
		TransientManager.setCurrentDatasetFromMeasurement();
	}

	/** recalculate all the parameters */
	private void calculateParameters() {

		// Derives the sample count and divider for a requested time span, capped at maxMem samples
		// per channel.
		double baseSamplingRate = ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
		int maxMem = 8388608;

		// First guess at the sample count at the requested divider: span times the capture rate.
		TransientManager.wbN = (int) (TransientManager.wbTimeSpan * (baseSamplingRate / TransientManager.wbTimeDiv));
		// If that guess exceeds maxMem, the divider is multiplied by the integer ratio. For
		// example, a 20,000,000-sample guess gives (int)(20e6 / 8388608) = 2, so wbDiv is doubled,
		// then capped at 2^30.
		TransientManager.wbDiv = Math.min(1073741824, TransientManager.wbTimeDiv
				* (TransientManager.wbN > maxMem ? (int) (1.0 * TransientManager.wbN / maxMem) : 1));
		// The count is recomputed at the new divider and clipped to maxMem, because the integer
		// ratio can round down. In the example above, about 10,000,000 samples are clipped to
		// 8,388,608.
		TransientManager.wbN = (int) Math.min(maxMem,
				TransientManager.wbTimeSpan * (baseSamplingRate / TransientManager.wbDiv));
		// An odd count is rounded up to the next even number.
		TransientManager.wbN = (TransientManager.wbN % 2 == 0) ? TransientManager.wbN : TransientManager.wbN + 1;
		// Span in milliseconds: samples divided by samples per second gives seconds, which is then
		// multiplied by 1000.
		TransientManager.wbSpan = TransientManager.wbN / (baseSamplingRate / TransientManager.wbDiv) * 1000.0;

		// Board B is tuned to the requested center first, so that the prescaler queried next is
		// the one that applies at that frequency.
		ConnectionHandler.sendCommand(Board.B,
				SCPI.CMD_FREQ.addParameter(String.format("%.0f", TransientManager.nbFreqCenter)));
		TransientManager.nbPrescaler = (int) ConnectionHandler.getPrescaler();

		Log.w("1. Narrow Band: correct with prescaler = %d (for f=%s)", TransientManager.nbPrescaler,
				Helper.f2S(TransientManager.nbFreqCenter));

		// The base frequency lies 25 MHz times the prescaler above the center, or 50 MHz times the
		// prescaler on FPGA 2A or higher. For example, with prescaler 2 and a 1000 MHz center that
		// is 1050 or 1100 MHz.
		TransientManager.nbBaseFreq = TransientManager.nbFreqCenter + 25.0E6 * TransientManager.nbPrescaler;

		if (ConnectionHandler.getCurrentDevice().hasFPGA2AorHigher()) {
			TransientManager.nbBaseFreq = TransientManager.nbFreqCenter + 50.0E6 * TransientManager.nbPrescaler;
		}

		// The narrowband span comes from the selected span filter, and narrowband sampling follows
		// the wideband count and divider.
		TransientManager.nbFreqSpan = TransientManager.nbFreqSpanFilter.span;
		TransientManager.nbN = TransientManager.wbN;
		TransientManager.nbDiv = TransientManager.wbDiv;
		TransientManager.nbSpan = TransientManager.nbFreqSpan;

		// Only with no video filter and the 50 MHz span is there no filter delay. Every other
		// combination adds the delay and its extra samples.
		if (TransientManager.videoBw == Helper.VideoBandwidth.NONE
				&& TransientManager.nbFreqSpanFilter == TransientAnalyzerTab.NarrowBandSpan.SPAN_50M) {
			TransientManager.videoFilterDelay = 0;
		} else {
			// Both counts grow by 100 samples. The delay is 50 samples expressed in seconds, for
			// example 50 / (1e6 / 1) = 50 µs at 1e6 samples per second with divider 1.
			TransientManager.nbN = TransientManager.wbN += 100;
			TransientManager.videoFilterDelay = 50 / (ConnectionHandler.getCurrentDevice().getBaseSamplingRate()
					/ TransientManager.nbDiv);
		}

	}

	/** configure the wideband range */
	private void configureWideBandRange() {

		// Sets wbMuxDiv for the selected wideband range and reads back the prescaler that applies
		// to it. Both values feed the trigger level conversion and the wideband frequency
		// conversion.
		Log.d("*********************************** Wideband Configuration *****************************************");
		// configure wide range
		double LO2 = 0;
		if (TransientManager.wbRange == TransientAnalyzerTab.WideBandRange2.ALG2B_1M_50M) {
			LO2 = 1E9;
			TransientManager.wbMuxDiv = 1;
		} else if (TransientManager.wbRange == TransientAnalyzerTab.WideBandRange2.ALG2B_5M_200M) {
			LO2 = 1E9;
			TransientManager.wbMuxDiv = 16;
		} else if (TransientManager.wbRange == TransientAnalyzerTab.WideBandRange2.ALG2B_50M_2G4) {
			LO2 = 1E9;
			TransientManager.wbMuxDiv = 64;
		} else if (TransientManager.wbRange == TransientAnalyzerTab.WideBandRange2.ALG2B_2G2_7G5) {
			LO2 = 4E9;
			TransientManager.wbMuxDiv = 512;
		} else if (TransientManager.wbRange == TransientAnalyzerTab.WideBandRange2.ALG2B_7G5_26G5) {
			LO2 = 24E9;
			TransientManager.wbMuxDiv = 512;
		} else if (TransientManager.wbRange == WideBandRange2.ALG3A_5M_100M) {
			LO2 = 50E6;
			TransientManager.wbMuxDiv = 1;
		} else if (TransientManager.wbRange == WideBandRange2.ALG3A_20M_400M) {
			LO2 = 160E6;
			TransientManager.wbMuxDiv = 4;
		} else if (TransientManager.wbRange == WideBandRange2.ALG3A_80M_1G6) {
			// For this range LO2 follows the narrowband center when it is at 1.3 GHz or above, and
			// is 500 MHz otherwise.
			LO2 = (TransientManager.nbFreqCenter < 1.3E9) ? 500E6 : TransientManager.nbFreqCenter;
			TransientManager.wbMuxDiv = 16;
		} else if (TransientManager.wbRange == WideBandRange2.ALG3A_320M_3G) {
			// Here the choice is reversed: LO2 is the narrowband center below 1.3 GHz and 1.5 GHz
			// otherwise.
			LO2 = (TransientManager.nbFreqCenter < 1.3E9) ? TransientManager.nbFreqCenter : 1.5E9;
			TransientManager.wbMuxDiv = 64;
		} else if (TransientManager.wbRange == WideBandRange2.ALG3A_1G3_26G) {
			LO2 = 2.4E9;
			TransientManager.wbMuxDiv = 16;
		} else if (TransientManager.wbRange == WideBandRange2.ALG3A_5G2_40G) {
			// This range tunes board A to a fixed 24 GHz with divider 64 directly, instead of
			// using LO2.
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_FREQ.addParameter("24000e6"));
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_MUX_DIVIDER.addParameter(String.format("%d", 64)));
			TransientManager.wbMuxDiv = 64;
		} else {
			// only the remaining ranges tune board A to LO2 and set the divider here
			if (TransientManager.wbRange == WideBandRange2.ALG4A_5M_100M) {
				// A zero LO means the wideband frequencies are used as measured. A positive LO
				// makes later code invert the axis as LO minus the measured frequency.
				TransientManager.LO = 0;
				LO2 = 50E6;
				TransientManager.wbMuxDiv = 1;
			} else if (TransientManager.wbRange == WideBandRange2.ALG4A_20M_400M) {
				TransientManager.LO = 0;
				LO2 = 50E6;
				TransientManager.wbMuxDiv = 4;
			} else if (TransientManager.wbRange == WideBandRange2.ALG4A_80M_1800M) {
				TransientManager.LO = 0;
				LO2 = 50E6;
				TransientManager.wbMuxDiv = 16;
			} else if (TransientManager.wbRange == WideBandRange2.ALG4A_320M_3G) {
				TransientManager.LO = 0;
				LO2 = 2.0E9;
				TransientManager.wbMuxDiv = 32;
			} else if (TransientManager.wbRange == WideBandRange2.ALG4A_500M_7G) {
				TransientManager.LO = 0;
				LO2 = 4.0E9;
				TransientManager.wbMuxDiv = 32;
			} else if (TransientManager.wbRange == WideBandRange2.ALG4A_500M_15G) {
				TransientManager.LO = 0;
				LO2 = 4.0E9;
				TransientManager.wbMuxDiv = 32;
			} else if (TransientManager.wbRange == WideBandRange2.ALG4A_14G_21G) {
				TransientManager.LO = 22e9;
				LO2 = 22e9;
				TransientManager.wbMuxDiv = 32;
			} else if (TransientManager.wbRange == WideBandRange2.ALG4A_17G_26G) {
				TransientManager.LO = 26.5e9;
				LO2 = 26.5e9;
				TransientManager.wbMuxDiv = 32;
			} else if (TransientManager.wbRange == WideBandRange2.ALG4A_17G_29G) {
				TransientManager.LO = 30e9;
				LO2 = 30e9;
				// On the APPH20G device this range uses 26.5 GHz instead of 30 GHz.
				if (ConnectionHandler.getCurrentDevice().getDeviceName() == DeviceName.APPH20G) {
					TransientManager.LO = 26.5e9;
					LO2 = 26.5e9;
				}
				TransientManager.wbMuxDiv = 32;
			} else if (TransientManager.wbRange == WideBandRange2.ALG4A_27G_40G) {
				TransientManager.LO = 41.0e9;
				LO2 = 41.0e9;
				TransientManager.wbMuxDiv = 32;
			}
			// Board A is tuned before its divider is set. The prescaler read below reflects this
			// tuning.
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_FREQ.addParameter(String.format("%f", LO2)));
			ConnectionHandler.sendCommand(Board.A,
					SCPI.CMD_MUX_DIVIDER.addParameter(String.format("%d", TransientManager.wbMuxDiv)));
		}

		// end configure wide range
		TransientManager.wbRange.presc = (int) ConnectionHandler.getPrescaler();
		// The prescaler is stored on the selected range constant, where the conversions in
		// getTriggerLevel, getHysteresis and readTransientDataWBFreq read it.
		Log.d("Wideband: LO=%s div=%d presc=%d", Helper.f2S(TransientManager.LO), TransientManager.wbMuxDiv,
				TransientManager.wbRange.presc);
		Log.d("*********************************** End Wideband Configuration *****************************************");
	}

	/** get the Trigger channel */
	private String getTriggerChannel() {
		// Wideband triggers watch channel A, which always carries wideband FM outside mono mode.
		if (TransientManager.triggerSource == TriggerSource2.WIDEBAND_F) {
			return "A";
		} else if (TransientManager.triggerSource == TriggerSource2.NARROWBAND_F) {
			// For a narrowband trigger the channel is B unless mono mode is used, matching which
			// channel carries narrowband FM.
			if (!((TransientManager.enableNbFreq || TransientManager.enableNbPhase)
					&& TransientManager.enableNbPower)) {
				// Outside mono mode narrowband FM is on channel B. In mono mode it moves to
				// channel A.
				return "B";
			} else {
				return "A";
			}
		} else {
			return "A";
		}
	}

	/** get the Trigger mode */
	private String getTriggerMode(TriggerType2 type) {

		// Rising and falling are swapped wherever the measured value falls as the real frequency
		// rises, which happens for wideband with a positive LO and always for narrowband.
		if (TransientManager.triggerSource == TriggerSource2.WIDEBAND_F) {

			// With a positive LO the recorded value is LO minus frequency, so a rising input
			// frequency appears as a falling value.
			if (TransientManager.LO > 0) {
				if (type == TriggerType2.NEGATIVE) {
					return TriggerType2.POSITIVE.getCommand();
				} else if (type == TriggerType2.POSITIVE) {
					return TriggerType2.NEGATIVE.getCommand();
				}
			}
			return type.getCommand();

		} else if (TransientManager.triggerSource == TriggerSource2.NARROWBAND_F) {
			// Narrowband values are nbBaseFreq minus frequency, scaled by the prescaler (see
			// getTriggerLevel), so the slope is always inverted.
			if (type == TriggerType2.NEGATIVE) {
				return TriggerType2.POSITIVE.getCommand();
			} else if (type == TriggerType2.POSITIVE) {
				return TriggerType2.NEGATIVE.getCommand();
			} else {
				return type.getCommand();
			}
		} else {
			// Other sources, and non-edge types, pass the command through unchanged.
			return type.getCommand();
		}
	}

	/** gets the Trigger Level */
	private double getTriggerLevel(double in) {
		// Converts a level in MHz into the value the device compares against, using the same
		// scaling the read methods undo.
		if (TransientManager.triggerSource == TriggerSource2.WIDEBAND_F) {

			// scale trigger level
			double conversionFactor = TransientManager.wbMuxDiv * TransientManager.wbRange.presc;
			// For example, 800 MHz with divider 16 and prescaler 2 gives 800e6 / 32 = 25e6.
			double out = in * 1.0E6 / conversionFactor;

			// invert if necessary
			if (TransientManager.LO > 0.0) {
				// With LO = 22 GHz, 20000 MHz gives (22e9 − 20e9) / 32 = 62.5e6, which mirrors the
				// inversion done when the wideband data is read.
				out = (TransientManager.LO - in * 1.0E6) / conversionFactor;
			}

			return out;

		} else if (TransientManager.triggerSource == TriggerSource2.NARROWBAND_F) {
			double conversionFactor = TransientManager.nbPrescaler;
			// Mirrors readTransientDataNBFreq. With base 1100 MHz and prescaler 2, a 999.99 MHz
			// level gives (1100e6 − 999.99e6) / 2 = 50.005e6.
			double out = (TransientManager.nbBaseFreq - in * 1.0E6) / conversionFactor;

			return out;
		} else {
			// External and immediate triggers pass the level through unscaled.
			return in;
		}
	}

	/** gets the hysteresis */
	private double getHysteresis(double in) {
		// Hysteresis is a width, not an absolute level, so it is only divided by the same factors
		// as the levels. No LO or base frequency offset applies.
		if (TransientManager.triggerSource == TriggerSource2.WIDEBAND_F) {
			double conversionFactor = TransientManager.wbMuxDiv * TransientManager.wbRange.presc;
			// For example, 1e6 with divider 16 and prescaler 2 gives 31250.
			double out = in / conversionFactor;
			return out;

		} else if (TransientManager.triggerSource == TriggerSource2.NARROWBAND_F) {
			double conversionFactor = TransientManager.nbPrescaler;
			double out = in / conversionFactor;
			return out;
		} else {
			return in;
		}
	}

	/** returns the double to a Trigger Type */
	private double triggerType2Double(TriggerType2 in) {
		// Encoding for the change snapshot only. Every type other than NEGATIVE and POSITIVE
		// shares the code 0.0.
		if (in == TriggerType2.NEGATIVE) {
			return 2.0;
		} else if (in == TriggerType2.POSITIVE) {
			return 3.0;
		} else {
			return 0.0;
		}
	}

	/** returns the double to a Frequency Range */
	private double freqRange2Double(WideBandRange2 in) {
		// Gives each wideband range its own number in the snapshot. A range without a listed
		// branch shares 0 with PRESC1_5M_2G5, so switching between such ranges is not seen as a
		// change.
		if (in == WideBandRange2.PRESC1_5M_2G5) {
			return 0.0;
		} else if (in == WideBandRange2.PRESC1_5M_2G5_AMP) {
			return 1.0;
		} else if (in == WideBandRange2.PRESC2_500M_6G) {
			return 2.0;
		} else if (in == WideBandRange2.PRESC4_1G_12G) {
			return 3.0;
		} else if (in == WideBandRange2.PRESC8_2G_24G) {
			return 4.0;
		} else if (in == WideBandRange2.ALG2B_1M_50M) {
			return 5.0;
		} else if (in == WideBandRange2.ALG2B_5M_200M) {
			return 6.0;
		} else if (in == WideBandRange2.ALG2B_50M_2G4) {
			return 7.0;
		} else if (in == WideBandRange2.ALG2B_2G2_7G5) {
			return 8.0;
		} else if (in == WideBandRange2.ALG2B_7G5_26G5) {
			return 9.0;
		} else if (in == WideBandRange2.ALG3A_5M_100M) {
			return 10.0;
		} else if (in == WideBandRange2.ALG3A_20M_400M) {
			return 11.0;
		} else if (in == WideBandRange2.ALG3A_80M_1G6) {
			return 12.0;
		} else if (in == WideBandRange2.ALG3A_320M_3G) {
			return 13.0;
		} else if (in == WideBandRange2.ALG3A_1G3_26G) {
			return 14.0;
		} else if (in == WideBandRange2.ALG3A_5G2_40G) {
			return 15.0;
		} else if (in == WideBandRange2.ALG4A_5M_100M) {
			return 16.0;
		} else if (in == WideBandRange2.ALG4A_20M_400M) {
			return 17.0;
		} else if (in == WideBandRange2.ALG4A_80M_1800M) {
			return 18.0;
		} else if (in == WideBandRange2.ALG4A_320M_3G) {
			return 19.0;
		} else if (in == WideBandRange2.ALG4A_500M_15G) {
			return 20.0;
		} else if (in == WideBandRange2.ALG4A_14G_21G) {
			return 21.0;
		} else if (in == WideBandRange2.ALG4A_17G_26G) {
			return 22.0;
		} else if (in == WideBandRange2.ALG4A_17G_29G) {
			return 23.0;
		} else if (in == WideBandRange2.ALG4A_27G_40G) {
			return 24.0;
		}
		return 0;
	}

	/** returns the double to a Video Bandwidth */
	private double videoBW2Double(Helper.VideoBandwidth in) {
		// Snapshot encoding for video bandwidths. Unlisted values share 0 with NONE.
		if (in == Helper.VideoBandwidth.NONE) {
			return 0;
		} else if (in == Helper.VideoBandwidth.PERCENT_1P25) {
			return 1.0;
		} else if (in == Helper.VideoBandwidth.PERCENT_12P5) {
			return 2.0;
		} else if (in == Helper.VideoBandwidth.PERCENT_5) {
			return 3.0;
		} else if (in == Helper.VideoBandwidth.PERCENT_10) {
			return 4.0;
		} else if (in == Helper.VideoBandwidth.PERCENT_25) {
			return 5.0;
		}
		return 0;
	}

	/** returns the double to a Trigger Source */
	private double triggerSource2Double(TriggerSource2 in) {
		// Snapshot encoding for trigger sources. The value 3 is not used.
		if (in == TriggerSource2.NO_TRIGGER) {
			return 0;
		} else if (in == TriggerSource2.WIDEBAND_F) {
			return 1.0;
		} else if (in == TriggerSource2.NARROWBAND_F) {
			return 2.0;
		} else if (in == TriggerSource2.EXTERNAL) {
			return 4.0;
		} else {
			// An unknown source is logged with a stack trace and then encoded as 0, the same value
			// as NO_TRIGGER.
			Log.e("trigger source not found -> uncomment again");
			Log.printStackTrace();
		}
		return 0;
	}

	/** returns the double to the Enables */
	private double enables2Double(boolean enableWbFreq, boolean enableNbFreq, boolean enableNbPhase,
			boolean enableNbPower) {
		// Bit mask of the four trace enables, so each combination gives its own value. For
		// example, wideband frequency plus narrowband power gives 1 + 8 = 9.
		return (enableWbFreq ? 1 : 0) + (enableNbFreq ? 2 : 0) + (enableNbPhase ? 4 : 0) + (enableNbPower ? 8 : 0);
	}

	/**
	 * READ WIDEBAND DATA. The return is in the format: [ [time_s]
	 * [frequency_MHz] ], with frequency_MHz = NaN where not in band
	 */
	private double[][] readTransientDataWBFreq(Board board, double estimatedMeasureTimeMS) {

		// limits of the wideband range
		double markerStart = TransientManager.wbRange.highMHz;
		// markerStart holds the range's upper limit and markerEnd its lower limit, as used in the
		// acceptance test below.
		double markerEnd = TransientManager.wbRange.lowMHz;

		// A zero sample count returns null without querying the device. Callers treat null as no
		// data.
		if (TransientManager.wbN == 0) {
			return null;
		} // no sampling points

		int cnt = TransientManager.wbN;

		// Both read queries use the same command. Only the channel letter differs.
		SCPI cmd = SCPI.QRY_DIAG_READ_TRANSIENT.addParameter((board == Board.A) ? "A" : "B");

		byte[] result = ConnectionHandler.sampleBytes(board, cmd);

		// The stop is checked before the result, so a user stop takes priority over a failed read.
		if (checkStopMeasurement(false)) {
			return null;
		} // abort by user
		if (result == null) {
			return null;
		} // error on device

		// The conversion may return more samples than requested. Only the first wbN are used, and
		// fewer than wbN is an error.
		double[] freq = convertByteArrayToDoubleArray(result);

		// Row 0 holds time in seconds and row 1 holds frequency in MHz.
		double[][] out = new double[2][cnt];

		// seconds per sample
		double step = ((double) TransientManager.wbDiv / ConnectionHandler.getCurrentDevice().getBaseSamplingRate());

		if (freq.length < TransientManager.wbN) {
			Log.e("got %d samples, %d requested", freq.length, TransientManager.wbN);
			return null;
		}

		// Raw values are divided down by the mux divider and the prescaler. Multiplying by their
		// product restores the frequency in Hz.
		double conversionFactor = TransientManager.wbMuxDiv * TransientManager.wbRange.presc;

		// out[0][0] corresponds with freq[0] -> no delay needed, if filter delay ->
		// align to zero later by shifting
		for (int j = 0; j < TransientManager.wbN; j++) {
			// Sample 0 is placed at minus the filter delay minus the trigger offset, so time 0
			// lines up with the trigger. estimatedMeasureTimeMS is 0 for every call in this class.
			out[0][j] = estimatedMeasureTimeMS + j * step - TransientManager.videoFilterDelay
					- TransientManager.triggerOffset;
			// fill with frequency values after excluding outlier
			double f = (freq[j] > 0) ? freq[j] * conversionFactor / 1.0e6 : Double.NaN;
			// if freq is down-converted, invert axes
			if (TransientManager.LO > 0) {
				// For a down-converted range the measured value is LO minus signal. For example,
				// LO 22000 MHz and a measured 2000 MHz give 20000 MHz.
				f = (TransientManager.LO / 1.0e6 - f);
			}
			// Logs one sample, index 10, as a spot check of the LO and limits.
			if (j == 10) {
				Log.d("LO = %f MHz  low=%f  high=%f Wide: %f", TransientManager.LO / 1.0e6, markerEnd, markerStart, f);
			}
			// mask outliers
			out[1][j] = (f >= markerEnd * 0.999 && f <= markerStart * 1.001) ? f : Double.NaN;

		}

		// The video filter runs after out-of-band samples have been set to NaN. The narrowing by
		// 0.1% on each side keeps samples just outside the nominal range: 80 to 1800 MHz accepts
		// 79.92 to 1801.8 MHz.
		videoFilter(out[1], TransientManager.videoBw);

		// The cutoff is applied only when the 100 extra samples from calculateParameters were
		// recorded.
		if (TransientManager.videoFilterDelay != 0) {
			out = videoFilterCutoff(out, 100);
		}

		return out;

	}

	/** generates the NB mask from wideband mask */
	private boolean[] generateNBMaskFromWB(double[][] wbFreqData, double lowMHz, double highMHz) {

		// Null or malformed input gives a null mask, which callers pass on as is.
		if ((wbFreqData == null) || !(wbFreqData.length == 2)) {
			return null;
		}

		int length = wbFreqData[0].length;
		boolean[] mask = new boolean[length];

		for (int i = 0; i < length; i++) {
			// True marks a sample to blank. NaN wideband samples are always masked, so narrowband
			// data is kept only where the wideband signal is valid and inside the window.
			mask[i] = Double.isNaN(wbFreqData[1][i]) || wbFreqData[1][i] < lowMHz || wbFreqData[1][i] > highMHz;
		}

		return mask;

	}

	/**
	 * READ NARROWBAND DATA POWER. The return is in the format: [
	 * [time_s] [power_dB] ]
	 */
	private double[][] readTransientDataNBPower(Board board, double estimatedMeasureTimeMS) {

		// Uses nbN and nbDiv, which calculateParameters sets equal to the wideband values.
		if (TransientManager.nbN == 0) {
			return null;
		} // no sampling points

		int cnt = TransientManager.nbN;
		SCPI cmd = SCPI.QRY_DIAG_READ_TRANSIENT.addParameter((board == Board.A) ? "A" : "B");

		// The sample count check and the timing match readTransientDataWBFreq.
		byte[] result = ConnectionHandler.sampleBytes(board, cmd);

		if (checkStopMeasurement(false)) {
			return null;
		} // abort by user

		if (result == null) {
			return null;
		} // error on device

		// Each value is treated as an amplitude and converted with 20 log10. A zero sample gives
		// negative infinity, and a negative one gives NaN.
		double[] power = convertByteArrayToDoubleArray(result);

		double[][] out = new double[2][cnt];

		// seconds per sample
		double step = ((double) TransientManager.nbDiv / ConnectionHandler.getCurrentDevice().getBaseSamplingRate());

		// Fewer samples than nbN is logged as an error and returns null.
		if (power.length < TransientManager.nbN) {
			Log.e("got %d samples, %d requested", power.length, TransientManager.nbN);
			return null;
		}

		// out[0][0] corresponds to freq[0] -> no delay, if video filter ->
		// align to zero later by shifting
		double max = -Double.MAX_VALUE;
		// Finds the largest dB value while filling the rows.
		for (int j = 0; j < TransientManager.nbN; j++) {
			out[0][j] = estimatedMeasureTimeMS + j * step - TransientManager.videoFilterDelay
					- TransientManager.triggerOffset;
			// For example, amplitudes 1.0 and 0.5 give 0 dB and about −6.02 dB.
			double pdB = 20 * Math.log10(power[j]); // voltage -> power
			if (pdB > max) {
				max = pdB;
			}
			out[1][j] = pdB;
		}

		// normalize max to zero
		for (int j = 0; j < TransientManager.nbN; j++) {
			// Subtracts the peak so the strongest sample reads 0 dB and every other value is
			// relative to it.
			out[1][j] -= max;
		}

		// No video filter is applied to power. Only the extra delay samples are handled here.
		if (TransientManager.videoFilterDelay != 0) {
			out = videoFilterCutoff(out, 100);
		}

		return out;

	}

	/**
	 * READ NARROWBAND DATA FREQUENCY. The return is in the format: [
	 * [time_s] [frequency_MHz] ]
	 */
	private double[][] readTransientDataNBFreq(Board board, double estimatedMeasureTimeMS) {

		// Returns the offset from nbFreqCenter in MHz, not the absolute frequency.
		if (TransientManager.nbN == 0) {
			return null;
		} // no sampling points

		int cnt = TransientManager.nbN;
		SCPI cmd = SCPI.QRY_DIAG_READ_TRANSIENT.addParameter((board == Board.A) ? "A" : "B");

		byte[] result = ConnectionHandler.sampleBytes(board, cmd);

		if (checkStopMeasurement(false)) {
			return null;
		} // abort by user

		if (result == null) {
			return null;
		} // error on device

		double[] freq = convertByteArrayToDoubleArray(result);

		double[][] out = new double[2][cnt];

		// seconds per sample
		double step = ((double) TransientManager.nbDiv / ConnectionHandler.getCurrentDevice().getBaseSamplingRate());

		if (freq.length < TransientManager.nbN) {
			Log.e("got %d samples, %d requested", freq.length, TransientManager.nbN);
			return null;
		}
		double conversionFactor = TransientManager.nbPrescaler;

		// out[0][0] corresponds to freq[0] -> no delay, if video filter ->
		// align to zero later by shifting
		for (int j = 0; j < TransientManager.nbN; j++) {
			out[0][j] = estimatedMeasureTimeMS + j * step - TransientManager.videoFilterDelay
					- TransientManager.triggerOffset;
			// Inverts the down-conversion. With base 1100 MHz and prescaler 2, a raw 50.005e6
			// gives (1100e6 − 100.01e6) / 1e6 = 999.99 MHz. Non-positive raw values become NaN.
			double f = (freq[j] > 0) ? (TransientManager.nbBaseFreq - freq[j] * conversionFactor) / 1.0E6 : Double.NaN;
			// Continuing the example, a 1000 MHz center gives an offset of −0.01 MHz.
			out[1][j] = f - (TransientManager.nbFreqCenter / 1.0E6);
		}
		// The span filter runs before the user's video bandwidth filter, and both run before the
		// cutoff and the range check.
		videoFilter(out[1], TransientManager.nbFreqSpanFilter.filter);
		videoFilter(out[1], TransientManager.videoBw);

		if (TransientManager.videoFilterDelay != 0) {
			out = videoFilterCutoff(out, 100);
		}

		// The span is in Hz, so its halves are converted to MHz to match the data. A 10 MHz span
		// keeps offsets from −5 to +5 MHz.
		double low = -TransientManager.nbFreqSpan / 2.0;
		double high = TransientManager.nbFreqSpan / 2.0;

		setOutsidersToNaN(out[1], low / 1.0E6, high / 1.0E6);

		return out;

	}

	/**
	 * CALCULATE PHASE FROM FREQUENCY DATA. the return is in the format: [
	 * [time_s], [phase_Deg] ]
	 * 
	 * @param out
	 *            data from fvst
	 */
	private double[][] calculatePhaseFromFrequencyData(double[][] out, double phaseRef) {
		// Needs at least two time points, because the step is taken from the first two times.
		if (out == null || out.length == 0) {
			return out;
		}

		// Row 0 of the result copies the time axis, and row 1 holds phase in degrees.
		int cnt = out[0].length;

		double[][] phase = new double[out.length][cnt];

		// Despite its name, this is the time step in seconds between samples, not a frequency.
		double deltaf = (out[0][1] - out[0][0]);
		double sum = 0;

		for (int k = 0; k < cnt; k++) {
			phase[0][k] = out[0][k];

			// Turns the stored MHz offset back into an absolute frequency in Hz so that it can be
			// compared with phaseRef.
			double df = nbFreqFromData(out[1][k]);
			// Phase gained in one step: 360 × dt × (phaseRef − f). For example, a 1000 Hz
			// difference over 1 µs gives 0.36°.
			double addSum = (360 * deltaf * (phaseRef - df));

			// A NaN sample adds nothing, so the running sum carries across gaps instead of being
			// lost.
			if (!Double.isNaN(addSum)) {
				sum += addSum;
			}

			// NaN samples stay NaN in the output, even though the sum continues behind them.
			phase[1][k] = Double.isNaN(addSum) ? Double.NaN : sum;

		}

		// shift the curve to zero
		double shift = 0;
		// Finds the last non-NaN phase, searching from the end down to index 1. Index 0 is never
		// chosen, and if nothing is found the shift stays 0.
		for (int k = cnt - 1; k > 0; k--) {
			if (!Double.isNaN(phase[1][k])) {
				shift = phase[1][k];
				break;
			}
		}

		// shift to fit range or allow to exceed
		if (TransientManager.enableNarrowBandAutoUnwrapping) {
			// Without wrapping, the whole curve is moved so that the last valid sample reads 0°.
			for (int k = 0; k < cnt; k++) {
				phase[1][k] = phase[1][k] - shift;
			}
		} else {
			// Subtracting 180 and then removing it again after mod places the last valid sample at
			// 0°. The other samples are wrapped into a 360° window around it.
			shift -= 180;
			for (int k = 0; k < cnt; k++) {
				phase[1][k] = mod(phase[1][k] - shift, 360.0) - 180;
			}
		}

		return phase;
	}

	/** converts a frequency offset in MHz to the absolute frequency in Hz */
	private double nbFreqFromData(double fmin) {

		double LO;
		LO = TransientManager.nbFreqCenter;
		// Adds the MHz offset, scaled to Hz, to the narrowband center. For example, −0.01 MHz at
		// 1000 MHz gives 999.99e6 Hz.
		double freq = LO + fmin * 1E6;

		return freq;
	}

}
