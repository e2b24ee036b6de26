/*
 * Runs a baseband noise measurement. It first checks the connection, disables the GUI, clears the
 * trace and adjusts the gain, then derives a level correction from the gain and the analog board.
 * It reads and shows time-domain samples for one or both boards, then loops reading averaged FFT
 * spectra and publishing each one with plot metadata, repeating while continuous mode is on. A
 * stop check follows each acquisition. Once the try block is entered, the finally block re-enables
 * the GUI and clears the shadow and variance traces on every exit.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.component.eStat;

import java.io.IOException;

public class BBMeasurement extends Measurement {
	
	// Abscissa and ordinate labels of the spectrum plot:
	private static final String xL = Lang.get(Lang.Str.BB_XLABEL);
	private static final String yL = Lang.get(Lang.Str.BB_YLABEL);
	
	public BBMeasurement(MeasurementCommunication measComm) {
		super(measComm);
	}
	
	/** 
	 * Baseband measurement process.
	 */
	@Override
	public void measureFull(boolean spanChanged) {
		// Without a connection the method returns before the try block, so the GUI is never
		// disabled and the finally block does not run.
		if (!ConnectionHandler.isConnected()) {
			ConfigManager.printMessage(eStat.WARN_CONNECTION, Board.NONE);
			return;
		}
		TimeManager.startTimer();

		try {
			// Disable the GUI during the measurement
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
			ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
			ConfigManager.setTrace(null, null, false, null, null);
			// The result stays false on any early return or IOException and is set true only after
			// the loop ends normally.
			measSuccessful = false;

			ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE, 0.0, 0.0, 0.0, 0.0);
			Config cfg = ConfigManager.getConfig();
			cfg.setPulseDetected(false);

			double[] aDev = new double[] {0, 0};		// Deviation for LNA power adjust
			// Cross-correlation mode needs both boards; otherwise only board A is used.
			Board cBoard = cfg.bn.xCorr() ? Board.BOTH : Board.A;
			// The first setting is 2^12 = 4096, the same count later passed to readTimeSamples.
			adjustGain(cBoard, new MeasurementSettings((int)Math.pow(2, 12), 32, 2));

			// Both channels start from the current gain. On a new-enough analog board an offset is
			// added by gain band: gain 30 gives 30.5, gain 12 gives 14.0, and gain 6 gives 7.0.
			levelAdjustment[0] = 0.0 + ConnectionHandler.getCurrentGain();
			levelAdjustment[1] = 0.0 + ConnectionHandler.getCurrentGain();
			if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3A)) {
				if (ConnectionHandler.getCurrentGain() >= 24) {
					levelAdjustment[0] += 0.5;
					levelAdjustment[1] += 0.5;
				} else if (ConnectionHandler.getCurrentGain() >= 12) {
					levelAdjustment[0] += 2.0;
					levelAdjustment[1] += 2.0;
				} else {
					levelAdjustment[0] += 1.0;
					levelAdjustment[1] += 1.0;
				}
			}
			Log.i("Gain corr    %f ", levelAdjustment[0]);
			if (Math.abs(aDev[0]) > 0.78 || Math.abs(aDev[1]) > 0.78) {
				ConfigManager.printMessage(eStat.ERR_ADJUST_LNA, Board.BOTH);
				return;
			}
			levelAdjust = true;
			ConfigManager.printMessage(eStat.DONE_ADJUST_LNA, Board.BOTH, TimeManager.getMeasurementTimeS());
			double[][][] timeSamples = readTimeSamples((int)Math.pow(2, 12), 1, 2);
			if (checkStopMeasurement(spanChanged)) {
				return;
			}
			APAxes timeAxes = new APAxes(Lang.get(Lang.Str.BB_TIME_XLABEL), Lang.get(Lang.Str.BB_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null);
			// Index 0 is drawn as time trace 1, and index 1 as trace 2 only in cross-correlation
			// mode.
			ConfigManager.setTimeTrace(timeSamples[0], timeAxes, -1.0, 1.0, 1, false);
			if (cfg.bn.xCorr()) {
				ConfigManager.setTimeTrace(timeSamples[1], new APAxes(Lang.get(Lang.Str.BB_TIME_XLABEL), Lang.get(Lang.Str.BB_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null), -1.0, 1.0, 2, false);
			}
			if (checkStopMeasurement(spanChanged)) {
				return;
			}
			// ... End signal
			levelAdjust = true;

			boolean firstRound = true;	// first round always runs, further rounds only in continuous mode
			APAxes axes = new APAxes(xL, yL, ISample.eUnit.Hz, ISample.eUnit.dBV_p_Hz, ISample.eScale.LOG, ISample.eScale.LOG, null, null);
			// Config is fetched again on each check, so switching off continuous mode ends the
			// loop after the current round finishes.
			while(firstRound || ConfigManager.getConfig().getContMeasStatus()) {
				firstRound = false;
				// Device identity is re-read on every round, so each trace carries current serial
				// and firmware metadata.
				APDevice currentDevice = ConnectionHandler.getCurrentDevice();
				String productID = currentDevice.getSerial();
				String fwVersion = currentDevice.getFirmwareVersion();
				String deviceName = currentDevice.getFullName();
				String softwareVersion = APVersionControl.getVersionString();
				PlotInfo pInfo = new PlotInfo(PlotMeasurementType.BASEBAND, 0, 0, ConfigManager.beatPower, ConnectionHandler.getCurrentGain(), 1, cfg.bn.avg.nCor, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, 0, false, 0, 0, 0, productID,fwVersion,deviceName,softwareVersion);
				Log.w(" preparing trace -> %s", pInfo.axes.yUnit);
				Board board = cfg.bn.xCorr() ? Board.BOTH : Board.A;
				double[][] tr1 = readFFTSamples(board, true, pInfo, cfg.bn.avg.nCor, cfg.bn.avg.nAvg);
				if (checkStopMeasurement(spanChanged)) {
					return;
				}
				// The shadow spectrum belongs to the preceding readFFTSamples call, so it must be
				// taken right after that call.
				double[][] tr2 = getLastFFTSamplesShadow();
				if (checkStopMeasurement(spanChanged)) {
					return;
				}
				
				Log.w(" incoming trace -> %s", pInfo.axes.yUnit);
				// The time is stamped after acquisition, so it includes the FFT read of this
				// round.
				pInfo.totalMeasurementTime = TimeManager.getMeasurementTimeS();
				ConfigManager.setTrace(tr1, tr2, false, pInfo, spur2List);
				
				if (cfg.getAutoImportStatus()) { // Auto Import during measurement
					ConfigManager.importTraceToPlots(15);
				}

			} // End measurement loop

		} catch (IOException e) {
			// After the stack trace is printed the finally block still runs, but no completion
			// message is printed.
			e.printStackTrace();
			return;
		} finally {
			// This also runs on each stop-check return inside the loop.
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
			ConfigManager.setShadowTrace(null, ISample.eUnit.nV_p_sqrt_Hz);
			ConfigManager.setVarianceTrace(null, ISample.eUnit.dBV_p_Hz);
		}
		
		measSuccessful = true;
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, TimeManager.getMeasurementTimeS());

	}

	@Override
	public boolean frequencySearchEnabled() {
		// Baseband measurements are never driven by a frequency search.
		return false;
	}

	@Override
	public void periodicFrequencyCheck() {
		// It only refreshes the supply current and the config buttons; no frequency is checked
		// here.
		updateSupplyCurrentFromDevice();
		ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON_UPDATE);
	}
}
