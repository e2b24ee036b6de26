/*
 * Runs a time-stability measurement on a connected instrument and turns its raw counter readings
 * into a relative-frequency trace and an Allan deviation curve. periodicFrequencyCheck finds the
 * signal frequency and power, decides whether the signal is usable, and can queue a measurement
 * start. measureFull sets up the reference and counter, then polls blocks of eight-row data into
 * the shared StabilityManager.data until stopped. A background thread periodically runs
 * processData, which fills StabilityManager.time1 and adev, and then hands copies to the Swing
 * thread. The static removeFromStart counter and the processBucket semaphore are shared by all
 * instances.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.StabilityManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.conn.APDevice;
import dorrito.cm.log.Level;
import dorrito.cm.log.Logger;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.component.eStat;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ArrayUtils;

public class TimeStabilityMeasurement extends Measurement {
	// FIR filter coefficients used to smooth the relative frequency trace
	private static final double[] FILTER_COEFFICIENTS = new double[] { 
    	0.0000, 0.0000, 0.0000, 0.0000, 0.0000, 0.0001, 0.0001, 0.0001, 0.0002, 0.0002, 
    	0.0003, 0.0004, 0.0006, 0.0007, 0.0009, 0.0011, 0.0014, 0.0017, 0.0021, 0.0025, 
    	0.0030, 0.0035, 0.0041, 0.0048, 0.0055, 0.0063, 0.0072, 0.0081, 0.0091, 0.0101, 
    	0.0112, 0.0123, 0.0135, 0.0147, 0.0159, 0.0171, 0.0183, 0.0194, 0.0206, 0.0217, 
    	0.0228, 0.0238, 0.0247, 0.0255, 0.0262, 0.0269, 0.0274, 0.0277, 0.0280, 0.0281, 
    	0.0281, 0.0280, 0.0277, 0.0274, 0.0269, 0.0262, 0.0255, 0.0247, 0.0238, 0.0228, 
    	0.0217, 0.0206, 0.0194, 0.0183, 0.0171, 0.0159, 0.0147, 0.0135, 0.0123, 0.0112, 
    	0.0101, 0.0091, 0.0081, 0.0072, 0.0063, 0.0055, 0.0048, 0.0041, 0.0035, 0.0030, 
    	0.0025, 0.0021, 0.0017, 0.0014, 0.0011, 0.0009, 0.0007, 0.0006, 0.0004, 0.0003, 
    	0.0002, 0.0002, 0.0001, 0.0001, 0.0001, 0.0000, 0.0000, 0.0000, 0.0000, 0.0000 
	};
	/**
	 * Count of leading samples still to drop from the accumulated data; measureFull resets it and
	 * removeDatapointsFromStart counts it down to 0.
	 */
	private static int removeFromStart = 100;
	
	/**
	 * With 100 filter taps this is 105; prepareForPlot uses it as its calibration span and needs
	 * at least three times this, 315 points.
	 */
	private final int plotOffset = FILTER_COEFFICIENTS.length + 5;
	/**
	 * Power from the previous quick check; the quick path runs a new frequency search only when
	 * power moves by more than 0.1 from this.
	 */
	double lastPower = -100;
	/**
	 * Set 10 s in the past so the first periodicFrequencyCheck takes the full-search branch.
	 */
	long lastSearchTime = System.currentTimeMillis() - 10000;
	private double plotSlope = 0;
	private double plotIntercept = 0;
	private boolean plotCalibrated = false;
	/**
	 * One permit, so at most one processing thread runs at a time; it is static, so the limit
	 * holds across instances.
	 */
	private static final Semaphore processBucket = new Semaphore(1);

	public TimeStabilityMeasurement(MeasurementCommunication communication) {
		super(communication);
	}
	
	@Override
	public boolean frequencySearchEnabled() {
		return true;
	}
	
	/**
	 * Does nothing when disconnected; when automatic frequency is off it only refreshes the
	 * frequency display.
	 */
	@Override
	public void periodicFrequencyCheck() {
		if(!ConnectionHandler.isConnected())
			return;
		
		if(!ConfigManager.getConfig().isAutoFreqEnabled()) {
			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			return;
		} else {
			ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
		}
					
		Config config = ConfigManager.getConfig();
		double frequency = 0;
		double powerOld = ConfigManager.beatPower;
		double power;
		final int validTimeFreq = 10000;

		long now = System.currentTimeMillis();

		// Quick path: within 10 s of the last full search, with a frequency strictly between 1e6
		// and 1.3e9 and a new enough analog board. lastSearchTime is not updated here, so a full
		// search happens again once the 10 s run out.
		if (now < (lastSearchTime + validTimeFreq) && (config.frequency > 1.0e6) && (config.frequency < 1.3e9)
				&& ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3A)) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_RF.addParameter("OFF"));
			power = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_POW, 3000).asDouble(-1.0);
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_RF.addParameter("ON"));

			// RF is switched off only for the power query and then back on. A change above 0.1
			// counts as a moved signal and triggers a new search; when the search returns a
			// positive value, the command is sent with that value minus 1e6.
			double deltaPower = Math.abs(power - lastPower);
			if (deltaPower > 0.1) {
				frequency = frequencySearch();
				if (frequency > 0.0) {
					ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
							SCPI.CMD_FREQ.addParameter(String.format("%.0f", frequency - 1.0e6)));
				}
			} else {
				frequency = config.frequency;
			}
			lastPower = power;
			ConfigManager.beatPower = readPower();
		} else {
			// Full path: fresh search and power reading, and the 10 s quick-check window restarts
			// from now.
			frequency = frequencySearch();
			ConfigManager.beatPower = readPower();
			lastSearchTime = now;
		}
		if(checkStopMeasurement(false)) {
			return;
		}
		ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL);
		// A search failure gives -1.0, which lands in the else branch; this clears
		// config.frequency and reports that no DUT was found.
		if ((frequency > 0.0) && (frequency <= ConnectionHandler.getMaxFNDutFrequency())) {
			ConfigManager.stableFrequency = true;
			Log.i("fullSearch ATE: f = " + frequency / 1.0e6 + " MHz ");
			config.frequency = frequency;
			ConfigManager.beatValid = true;
			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(Config.GuiUpdate.BEAT_POWER);
		} else {
			config.frequency = 0.0d;
			ConfigManager.beatValid = false;
			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.printMessage(eStat.NO_DUT, ConnectionManager.Board.NONE);
		}
		ConnectionHandler.updateSensFromDevice();
		ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		
		// A beat power change above 0.3 since the start of this check sets the reset flag.
		if(Math.abs(powerOld - ConfigManager.beatPower) > 0.3) {
			ConfigManager.reset = true;
		}
		
		// The signal counts as valid when power is above -20 or the frequency is above 26e9; only
		// then can a continuous measurement be queued.
		if((ConfigManager.beatPower > -20.0) || (config.frequency > 26e9)) {
			ConfigManager.printMessage(eStat.VALID_DUT, ConnectionManager.Board.NONE);
			updateDUTInfoTab();
			if (ConfigManager.getConfig().getContMeasStatus()) {
				ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.START_MEASUREMENT);
			}
		} else {
			ConfigManager.printMessage(eStat.LOW_POWER, ConnectionManager.Board.BOTH);
		}
	}

	/**
	 * The GUI is disabled for the whole run. The finally block always aborts the instrument and
	 * re-enables the GUI, but an early return from a stop check skips setting measSuccessful and
	 * the completion message.
	 */
	@Override
	public void measureFull(boolean manual) {
		if(!ConnectionHandler.isConnected()) {
			ConfigManager.printMessage(eStat.WARN_CONNECTION, ConnectionManager.Board.NONE);
			return;
		}
		
		try {
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
			ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
			StabilityManager.deleteADEVTraceTStab();
			StabilityManager.updateADEVTraceTStab();
			plotCalibrated = false;
			ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, 0.0, 0.0, 0.0, 0.0);
			measSuccessful = false;
			StabilityManager.fDut = ConfigManager.getConfig().frequency;

			Log.d("Configuration:\n" + "  fDut: %f Hz\n" + "  fIFADC: %f Hz\n" + "  fIFCounter: %f Hz\n"
					+ "  filter: %b\n" + "  gateTime: %f s\n" + "  measurementTime: %f s\n" + "  preamp: %b\n"
					+ "  ddc: %b", StabilityManager.fDut, StabilityManager.fIFADC, StabilityManager.fIFCounter,
					StabilityManager.filter, StabilityManager.gateTime, StabilityManager.measurementTime,
					StabilityManager.preamp, StabilityManager.ddc);
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ABORT);
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_MODE.addParameter("TRAN"));
			
			// External reference: each lock poll uses a 5 s query timeout and loops until locked
			// or until the measurement is stopped.
			if (StabilityManager.extRef) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_IS_REF_STAT.addParameter("EXT"));
				
				// wait for the reference lock; abort the measurement if stopped meanwhile
				while (!ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_IS_REF_LOCKED, 5000).asBoolean(false)) {
					if (checkStopMeasurement(false)) {
						return;
					}
				}
				
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_FN_REFSOURCE.addParameter("EXT"));
				
				while (StabilityManager.extRef && !ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_FPGA_REF_LOCKED, 5000).asBoolean(false)) {
					if (checkStopMeasurement(false)) {
						return;
					}
				}
				
				// The analog board select and external reference setting are sent again after the
				// FPGA lock and must lock once more, followed by a fixed 5 s wait.
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_IS_REF_STAT.addParameter("EXT"));
				while (!ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_IS_REF_LOCKED, 5000).asBoolean(false)) {
					if (checkStopMeasurement(false)) {
						return;
					}
				}
				
				sleepMs(5000);
			} else {
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_FN_REFSOURCE.addParameter("INT"));
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_IS_REF_STAT.addParameter("INT"));
			}
			// Locale.ROOT keeps a '.' decimal separator in the command whatever the default locale
			// is.
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_FREQ.addParameter(String.format(Locale.ROOT, "%f", StabilityManager.fDut + StabilityManager.fIFADC)));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_PREAMP.addParameter(String.format("%s", StabilityManager.preamp ? "ON" : "OFF")));
			ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_OPC);
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_STAB_CNTR_STOP);
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_STAB_CNTR_FILT.addParameter(StabilityManager.filter ? "ON" : "OFF"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
					SCPI.CMD_ATE_STAB_CNTR_DDC_STAT.addParameter(StabilityManager.ddc ? "ON" : "OFF"));

			if (StabilityManager.ddc) {
				// The phase increment is the IF difference times 4.0e-9 times 2^32, rounded. For
				// example, a 1e6 difference gives 0.004 × 4294967296 ≈ 17179869.
				int ddcPhaseIncrement = (int) Math
						.round((StabilityManager.fIFADC - StabilityManager.fIFCounter) * 4.0e-9 * Math.pow(2, 32));
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,SCPI.CMD_ATE_STAB_CNTR_DDC_PINC.addParameter(String.format("%d", ddcPhaseIncrement)));
			} else {
				// Without DDC the counter IF equals the ADC IF, so later code can use fIFCounter
				// in both cases.
				StabilityManager.fIFCounter = StabilityManager.fIFADC;
			}

			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_STAB_CNTR_GATE.addParameter(String.format("%.3f", 0.01)));

			// The gate is set to 0.01 and then read back; the read-back value drives sample
			// timing, removeFromStart and the tau range. The old value is kept if the reply cannot
			// be parsed.
			StabilityManager.gateTime = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_STAB_CNTR_GATE).asDouble(StabilityManager.gateTime);
			Log.w("measuring with gate time: %s", Helper.t2S(StabilityManager.gateTime));
			ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL);
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_STAB_START);

			StabilityManager.data = new double[8][0];
			long startTime = System.currentTimeMillis();
			double delayTime = 2;
			// Warm-up samples to discard scale inversely with the gate time: 500 at a 0.01 s gate,
			// 5000 at a 0.001 s gate.
			removeFromStart = (int)(500 * (0.01 / StabilityManager.gateTime));
	
			TimeManager.startStoringData();
			
			// Each pass waits for a positive byte count, reads one block and appends it row by
			// row. A stop during the byte-count wait only leaves the inner loop, so one more read
			// happens before the stop check after it breaks out.
			while(!checkStopMeasurement(false)) {
				int recordLength = -1;
				while(recordLength <= 0) {
					recordLength = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ATE_CNTR_BYTES).asInteger(-1);
					if(checkStopMeasurement(false))
						break;
				}
				StabilityManager.measurementTime = (System.currentTimeMillis() - startTime) / 1000.0;
				double[][] data = ConnectionHandler.readStabilityFloatList(SCPI.CMD_ATE_STAB_READ);
				if(checkStopMeasurement(false)) {
					break;
				}
				for(int i = 0; i < 8; i++) {
					StabilityManager.data[i] = ArrayUtils.addAll(StabilityManager.data[i], data[i]);
				}
				// Until the warm-up count is used up, whole blocks are replaced by empty rows.
				// Once it reaches 0, the call returns its input unchanged, so the second call has
				// no further effect in these cases.
				StabilityManager.data = removeDatapointsFromStart(StabilityManager.data,StabilityManager.data.length);
				StabilityManager.data = removeDatapointsFromStart(StabilityManager.data,StabilityManager.data.length);
				if(StabilityManager.data == null || StabilityManager.data[0].length < 100) {
					continue;
				}
				double t = (System.currentTimeMillis() - startTime) / 1000.0;
				if (t > delayTime) {
					// Processing runs every 2 s during the first 60 s, every 5 s up to 10000 s,
					// then every 20 s. If the previous run still holds the permit, this slot is
					// skipped, but delayTime still advances.
					if(processBucket.tryAcquire()) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									processData(true);
									// Copies are taken on the worker thread so the Swing task gets
									// a snapshot that the next processData run cannot change.
									final double[][] time1 = Helper.copy2DArray(StabilityManager.time1);
									final double[][] time2 = Helper.copy2DArray(StabilityManager.time2);
									StabilityManager.adevTStab = StabilityManager.adev;
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public void run() {
											StabilityManager.setTimeTrace(time1, time2);
											StabilityManager.updateADEVTraceTStab();
											StabilityManager.setCurrentDatasetFromMeasurement();
										}
									});
								} finally {
									processBucket.release();
								}
							}
							
						}, "TimeStabilityProcessData").start();
						Logger.log(Level.DEBUG, "processing");

					}

					if(t < 60) {
						delayTime += 2d;
					} else if (t < 10000) {
						delayTime += 5d;
					} else {
						delayTime += 20d;
					}
				}
			}
		
			TimeManager.stopStoringData();
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ABORT);
			ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
		} finally {
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ABORT);
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
		}

		measSuccessful = true;
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, 0.0);
	}
	
	/**
	 * Removes the first removeFromStart columns from every row. Example: with 500 left and 300
	 * columns, it returns empty rows and leaves 200; with 200 left and 350 columns, it keeps 150
	 * columns and sets the count to 0.
	 */
	private static double[][] removeDatapointsFromStart(double[][] data, int dimension) {
		if(removeFromStart <= 0)
			return data;
		
		int dataToRemove = data[0].length;
		if(dataToRemove <= removeFromStart) {
			removeFromStart -= dataToRemove;
			return new double[dimension][0];
		}
		
		// Column counts are taken from row 0, so all rows are expected to have equal length.
		double[][] dataNew = new double[dimension][data[0].length-removeFromStart];
		for (int i = 0; i < data[0].length-removeFromStart; i++) {
			for (int j = 0; j < dimension; j++) {
				dataNew[j][i] = data[j][i+removeFromStart];
			}
		}
		removeFromStart = 0;
		return dataNew;
	}

	/**
	 * Works on a copy of StabilityManager.data. It clears adev, time1 and time2 first, so readers
	 * see null until new results are assigned, and time2 is not reassigned here. With plot false
	 * it stops after the raw time and frequency trace.
	 */
	private void processData(boolean plot) {
		double Ndivider = 4294967296.0d;
		double f_ref = 250.0e6d;

		double[][] data = Helper.copy2DArray(StabilityManager.data);
		StabilityManager.adev = null;
		StabilityManager.time2 = null;
		StabilityManager.time1 = null;
		if (data == null || data[0].length == 0) {
			return;
		}
		double[] N_c = new double[data[0].length];
		double[] N_LO = new double[data[0].length];
		double[] N_R_div_N_total_old = new double[data[0].length];

		for (int i = 0; i < data[0].length; i++) {
			N_c[i] = data[3][i];
			N_LO[i] = data[4][i];
			N_R_div_N_total_old[i] = data[5][i]/ Ndivider;
		}
		double[] dN_c = new double[data[0].length - 1];
		// Counters wrap at 2^32, so a negative difference has 2^32 added back. Example: 4294967290
		// to 5 gives -4294967285, plus 4294967296, equals 11.
		for (int i = 0; i < dN_c.length; i++) {
			dN_c[i] = N_c[i + 1] - N_c[i];
			if (dN_c[i] < 0) {
				dN_c[i] += Ndivider;
			}
		}
		double[] dN_total_c = new double[data[0].length - 1];
		for (int i = 0; i < dN_total_c.length; i++) {
			// Row 5 is scaled down by 2^32 and subtracted from row 4 before differencing, so each
			// interval uses the combined value; wrap correction works as for dN_c.
			dN_total_c[i] = N_LO[i + 1] - N_R_div_N_total_old[i+1] - (N_LO[i] - N_R_div_N_total_old[i]);
			if (dN_total_c[i] < 0) {
				dN_total_c[i] += Ndivider;
			}
		}
		double[] dN_LO = new double[data[0].length - 1];
		for (int i = 0; i < dN_LO.length; i++) {
			dN_LO[i] = N_LO[i + 1] - N_LO[i];
			if (dN_LO[i] < 0) {
				dN_LO[i] += Ndivider;
			}
		}
		double[] freq1 = new double[data[0].length - 1];
		double[] freq2 = new double[data[0].length - 1];
		double freq1_old = 0;
		double freq2_old = 0;
		// Only NaN results, as from 0/0, are replaced, and they take the last non-NaN value,
		// starting from 0.
		for (int i = 0; i < freq1.length; i++) {
			freq1[i] = f_ref * (dN_c[i] / dN_LO[i]);
			freq2[i] = f_ref * (dN_c[i] / dN_total_c[i]);
			if (Double.isNaN(freq1[i])) {
				freq1[i] = freq1_old;
			} else {
				freq1_old = freq1[i];
			}
			if (Double.isNaN(freq2[i])) {
				freq2[i] = freq2_old;
			} else {
				freq2_old = freq2[i];
			}
		}
		double[] time = new double[data[0].length - 1];
		for (int i = 0; i < time.length; i++) {
			time[i] = i * StabilityManager.gateTime;
		}
		StabilityManager.time1 = new double[][] { time, freq2 };
		if (!plot) {
			return;
		}
		// Frequency is scaled by 10e9 (1e10), offset-removed, divided by fDut and filtered. The
		// plot multiplies this by 1e-4, and getAllanDeviation divides by 1e10 to undo the scaling.
		double[] relPlot = new double[freq2.length];
		for (int i = 0; i < relPlot.length; i++) {
			relPlot[i] = freq2[i] * 10e9;
		}
		Helper.removeOffset(relPlot);
		for (int i = 0; i < relPlot.length; i++) {
			relPlot[i] /= StabilityManager.fDut;
		}
		
		relPlot = Helper.applyFilter(relPlot, FILTER_COEFFICIENTS);
		
		StabilityManager.time1 = prepareForPlot(new double[][] { time, Helper.multiply(relPlot, 1e-4) });
		
		double fSample = 1 / StabilityManager.gateTime;
		// Integer arithmetic: 100 columns gives 1 and is raised to 25, 4000 gives 50, and 40000
		// gives 500, which is capped at 400.
		int steps = Math.max(25, Math.min(400, 50 * data[0].length / 4000));
		double[] tSamples = new double[steps];

		double tMin = StabilityManager.gateTime;
		double tMax = StabilityManager.measurementTime / 4;
		// Tau values are log-spaced from tMin toward tMax; the upper end is a quarter of the elapsed
		// time. The last point stops one step short of tMax because i < length.
		for (int i = 0; i < tSamples.length; i++) {
			tSamples[i] = Math
					.pow(10, Math.log10(tMin) + (Math.log10(tMax) - Math.log10(tMin)) / tSamples.length * 1 * i);
		}

		StabilityManager.adev = getAllanDeviation(fSample, relPlot, tSamples);
	}

	@SuppressWarnings("unused")
	private boolean checkSanityOfData() {
		final double[][] time1 = StabilityManager.time1;
		final double[][] time2 = StabilityManager.time2;
		final double[][] adev = StabilityManager.adev;
		
		if(time1 != null) {
			int length = time1[0].length;
			for(int i = 0; i < length; i++) {
				if(!Double.isFinite(time1[1][i])) {
					Log.w(" error in time1, index %d: %s", i, Arrays.toString(time1[1]));
					break;
				}
			}
		}
		
		if(time2 != null) {
			int length = time2[0].length;
			for(int i = 0; i < length; i++) {
				if(!Double.isFinite(time2[1][i])) {
					Log.w(" error in time2, index %d: %s", i, Arrays.toString(time2[1]));
					break;
				}
			}
		}
		
		if(adev != null) {
			int length = adev[0].length;
			for(int i = 0; i < length; i++) {
				if(!Double.isFinite(adev[1][i])) {
					Log.w(" error in adev, index %d: %s", i, Arrays.toString(adev[1]));
					break;
				}
			}
		}
		
		return true;
	}

	/**
	 * Returns null below 315 points. The first call of a measurement stores the rise over the
	 * first 105 points as plotSlope. Later calls scale each trace so its own rise matches that, so
	 * the first call's yScale is 1.
	 */
	private double[][] prepareForPlot(double[][] data) {
		if (data == null || data[0] == null || data[0].length < plotOffset * 3)
			return null;

		if (!plotCalibrated) {
			plotIntercept = 0;
			plotSlope = data[1][plotOffset - 1] - data[1][0];
			plotCalibrated = true;
		}

		int length = data[1].length;
		// Stride for subsampling that aims at about 1000 points; for example, 5000 points give a
		// stride of 5.
		int divisions = Math.max(1, length / 1000);

		double yOffset = data[1][0];
		double yScale = plotSlope / (data[1][plotOffset - 1] - data[1][0]);
		TimeManager.timeData = Helper.copy2DArray(data);

		// The first and last 100 points, one filter length each, are left out of the plot.
		double[] x = Helper.subsample(data[0], FILTER_COEFFICIENTS.length, divisions,
				length - FILTER_COEFFICIENTS.length);
		double[] y = Helper.subsample(data[1], FILTER_COEFFICIENTS.length, divisions,
				length - FILTER_COEFFICIENTS.length);
		double[][] returnPlot = new double[][] { x, y };

		for (int i = 0; i < returnPlot[1].length; i++) {
			returnPlot[0][i] -= 1;
			returnPlot[1][i] = plotIntercept + yScale * (returnPlot[1][i] - yOffset);
		}

		// When a writer is open, the full-resolution copy gets the same shift and scaling as the
		// plot and is saved.
		if (TimeManager.timeWriter != null) {
			for (int i = 0; i < TimeManager.timeData[1].length; i++) {
				TimeManager.timeData[0][i] -= 1;
				TimeManager.timeData[1][i] = plotIntercept + yScale * (TimeManager.timeData[1][i] - yOffset);
			}
			TimeManager.saveTimeData(TimeManager.timeData, FILTER_COEFFICIENTS.length);
		}

		return returnPlot;
	}

	/**
	 * Overlapping Allan deviation: y[j] is the mean of m consecutive samples kept as a running
	 * sum. Averages m apart are differenced and squared, and the result is sqrt(sum / (length + 1
	 * - 2m) / 2). If any tau leaves five or fewer differences, the whole result is null.
	 */
	private double[][] getAllanDeviation(double fSample, double[] data, double[] tSamples) {
		double[][] adev = new double[][] { tSamples, new double[tSamples.length] };

		int length = data.length;
		int steps = tSamples.length;

		int[] m = new int[steps];
		for (int i = 0; i < steps; i++) {
			// m is the averaging length in samples for each tau, truncated to an integer and at least 1.
			m[i] = Math.max(1, (int) Math.floor(tSamples[i] * fSample));
		}

		double[] adevSTD = new double[steps];
		double[] adevSTDE = new double[steps];
		double[] mdevTUR = new double[steps];
		double[] mdevSTD = new double[steps];
		double[] adev_tmp = new double[steps];
		double[] adevVector = new double[steps];

		for (int i = 0; i < steps; i++) {
			// The running update adds the sample entering the window and subtracts the one leaving
			// it, each divided by m.
			double[] y = new double[length - m[i] + 1];
			y[0] = Helper.sum(data, 0, m[i] - 1) / m[i];
			for (int j = 1; j < y.length; j++) {
				y[j] = y[j - 1] + (data[j + m[i] - 1] - data[j - 1]) / m[i];
			}
			adevSTD[i] = Helper.std(y, 0, m[i], length - m[i]);
			adevSTDE[i] = adevSTD[i] / Math.sqrt(length * 1d / m[i]);
			mdevTUR[i] = Math.sqrt(0.5 * Helper.getMean(Helper.pow(Helper.diff(y, 0, m[i], length - m[i]), 2)));
			mdevSTD[i] = mdevTUR[i] / Math.sqrt(length * 1d / m[i]);
			int p1 = m[i];
			int p2 = length - m[i];
			// yLow covers y[m..length-m] and yHigh covers y[0..length-2m], so both have length -
			// 2m + 1 entries. Example: length 100 and m 48 give 5, which returns null.
			if (p2 - p1 + 1 <= 5) {
				return null;
			}

			double[] yLow = new double[p2 - p1 + 1];
			for (int j = p1; j <= p2; j++) {
				yLow[j - p1] = y[j];
			}
			int eIndex = length - 2 * m[i];
			double[] yHigh = new double[eIndex - 0 + 1];
			for (int j = 0; j <= eIndex; j++) {
				yHigh[j - 0] = y[j];
			}

			double[] squared = new double[yLow.length];
			for (int j = 0; j < squared.length; j++) {
				squared[j] = ((yLow[j] - yHigh[j]) * (yLow[j] - yHigh[j]));
			}
			adev_tmp[i] = Math.sqrt(Helper.sum(squared, 0, squared.length - 1) / (length + 1 - 2 * m[i]) / 2.0);
			adevVector[i] = adev_tmp[i] / Math.sqrt(length - m[i]);
		}
		// The 1/1e10 factor undoes the 10e9 scaling applied to relPlot in processData.
		for (int i = 0; i < adev[1].length; i++) {
			adev[0][i] = tSamples[i];
			adev[1][i] = adev_tmp[i] / 1.0E10;
		}
		return adev;
	}

	/**
	 * A search is run on board A first; if the result is not positive, including the -1.0
	 * fallback, it retries after switching the mode to PN. A result of 0 or below still means
	 * failure.
	 */
	public double frequencySearch() {
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_FREQ_EXEC);
		ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL, 20000);
		double frequency = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_CALC_FREQ, 20000).asDouble(-1.0);

		if (frequency <= 0.0) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_MODE.addParameter("PN"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_FREQ_EXEC);
			ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL, 20000);
			frequency = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_CALC_FREQ, 20000).asDouble(-1.0);
			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_ATE_MODE.addParameter("PN"));
		}
		return frequency;
	}

	/**
	 * Falls back to the plain power query when the calculated beat power is below -10 or cannot be
	 * parsed.
	 */
	public double readPower() {
		double beatPower = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_CALC_POW, 20000).asDouble(-1.0);
		if (beatPower < -10.0d)
			beatPower = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_POW).asDouble(-1.0);
		return beatPower;
	}
}
