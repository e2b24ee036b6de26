package dorrito.apph.meas;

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
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.meas.measurements.PhNMeasurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.version.APVersionControl;
import dorrito.cm.device.APDevice;
import dorrito.cm.manager.ConnectionManager;
import dorrito.cm.utility.eStat;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Manager for the measurement. */
public abstract class Measurement {

	// FIELD SECTION ========================================================

	/** Reference to the communication with GUI */
	public MeasurementCommunication parent;
	/** List of spurs in the measured range for the 'Sens' box in TracePanel */
	protected List<Spur2> spur2List;
	/** Is true if the measurement finished successfully */
	protected boolean measSuccessful;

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
		Config c = ConfigManager.getConfig();

		// check
		if (xy == null || xy.length != 2 || xy[0].length == 0) {
			return xy;
		}

		final double fMin = c.getOffsetMin();
		double fMax = c.getOffsetMax();

		// Account for the detector pulse resonance
		if (c.isPulsedEnabled()) {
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
			cutXY = new double[2][0]; // empty data
			return cutXY;
		} else {
			final int N = xy[0].length;
			// find index range to cut
			int idxMin = 0;
			while (idxMin < N && xy[0][idxMin] <= rangeLimits[0]) idxMin++;
			idxMin--;
			if (idxMin < 0) {
				idxMin = 0;
			}
			if (idxMin >= N)
				return new double[2][0]; // empty data

			// Mirrors the lower search: walks down past points at or above fMax, then steps
			// forward one so the first point at or above fMax is kept. The clamps below keep both
			// indices inside 0..N-1.
			int idxMax = N - 1;
			while (idxMax > 0 && xy[0][idxMax] >= rangeLimits[1]) idxMax--;
			idxMax++;
			if (idxMax > N - 1)
				idxMax = N - 1;
			if (idxMax < 0)
				return new double[2][0]; // empty data

			// cut the data
			cutXY = new double[2][idxMax - idxMin + 1];
			System.arraycopy(xy[0], idxMin, cutXY[0], 0, idxMax - idxMin + 1);
			System.arraycopy(xy[1], idxMin, cutXY[1], 0, idxMax - idxMin + 1);
		}

		// cut the spur list
		for (Iterator<Spur2> iter = spur2List.iterator(); iter.hasNext();) {
			Spur2 s = iter.next();
			if ((s.getSpurFrequency() < rangeLimits[0]) || (s.getSpurFrequency() > rangeLimits[1]))
				iter.remove();
		}

		// replace the last point by the mean of the two points before it
		final int idxLast = cutXY[1].length - 1;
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
		MeasurementSettings m = meas == null ? new MeasurementSettings(1024, 2, 1) : meas.clone();
		double min = ConnectionHandler.getCurrentDevice().getMinMixerVolt();
		double max = ConnectionHandler.getCurrentDevice().getMaxMixerVolt();
		double minTrc = -1.0, maxTrc = 1.0;
		// get time signal
		if (board.contains(ConnectionManager.Board.B))
			m.ch = 2;
		else
			m.ch = 1; // A and BOTH
		m.N = 1024;
		m.div = 64;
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
		// Runs at most two passes and stops early once a pass reaches 32 dB or more; gainBest
		// keeps the highest gain found by any pass.
		for (int loop = 0;; loop++) {
			if (loop == 2 || gainBest >= 32.0) {
				break;
			}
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

			// Below 7 MHz carrier the start gain is lowered in steps (20, 10, 0 dB), and the
			// saturation check further down is skipped, so the first acquired trace is accepted.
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

			boolean sat = true;
			final double dGain = gainD;
			Log.i("adjustGain(): start %f dB", gainS);
			double gain = gainS;
			// Lowers the gain by gainD after each saturated trace and stops once it drops below 20
			// dB. A start gain below 20, for example 0 below 2 MHz, skips the loop, so gain stays
			// at the start value.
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
					trcTmp = readTimeSamples(m.N, m.div, 2);
					if (checkStopMeasurement(false)) {
						return;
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
				if (checkStopMeasurement(false) || trc == null) {
					parent.stopMeasurement();
					ConfigManager.printMessage(eStat.ERR_ADJUST_LNA, board);
					if (!ConnectionHandler.isConnected())
						ConfigManager.printMessage(eStat.ERR_CONNECTION, ConnectionManager.Board.NONE);
					return;
				}

				// check saturation
				if (c.frequency < 7e6) {
					break;
				}
				// Checks only the y row of channel A, then channel B if that board is part of the
				// selection; either one saturating counts as saturated.
				sat = isSaturated(trc[0][1], gainR);
				if (!sat && board.contains(ConnectionManager.Board.B)) {
					sat = isSaturated(trc[1][1], gainR);
				}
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
			if (gain > gainBest)
				gainBest = gain;
			Log.i("adjustGain(): best gain %f dB  ", gain);
		} // loop
		double gain = gainBest;
		// The final gain is at least 20 dB, so the failure check below, which needs gain under 20,
		// cannot pass on this path.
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
		// Allows +/-0.2 V of swing, or +/-0.5 V when the reported gain is under 20 dB. A single
		// sample outside the band counts as saturation; an empty trace never does.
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
		double[] spurP = ConnectionHandler.readBinaryFloatList(SCPI.CMD_CALC_SPUR_DATA);

		// Pairs offsets and powers by index only up to the shorter list, so surplus entries in
		// either list are dropped.
		for (int i = 0; i < spurF.length && i < spurP.length; i++) {
			double xSpur = spurF[i];
			double ySpur = spurP[i];
			double phNRef = 100;
			if (_xy != null) {
				int N = _xy[0].length;
				// Spurs outside the span of the measured trace keep the reference of 100. Inside
				// the span the trace is interpolated linearly between the two bracketing points.
				// Example: points (10 Hz, -100) and (20 Hz, -120) give -110 at 15 Hz.
				if (_xy[0][0] <= xSpur && _xy[0][N - 1] >= xSpur)
					for (int k = 0; k < N - 1; k++) {
						// P(xSpur)
						if (_xy[0][k] <= xSpur && _xy[0][k + 1] >= xSpur) {
							// Despite its name, phNRef holds the spur power minus the interpolated
							// trace value.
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
		double[][] rawXY = null;
		try {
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
			final double corr = _corr;
			final double averages = _averages;

			// set correlation and averages
			int averagesR;
			int corrR;

			final int pointsPerDecade = 250;
			// set PPD
			ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL).asString(); // empty queue!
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
			TimeManager.startTimer();

			double[] xRaw = null;
			boolean firstTest = true;
			averagesR = -1;
			corrR = -1;
			// Both counters start at -1, so at least one cycle always runs. The loop ends only
			// when the device reports both the requested averages and the requested correlations.
			while (averagesR < averages || corrR < corr) {
				// wait for the next average (check error s after that)
				String err;
				// Waits up to 1000 per call for the next average. A null reply, or an error
				// starting with -393416, is treated as a timeout and the wait is sent again.
				do {
					ConnectionHandler.sendCommand(ConnectionManager.Board.NONE,
							SCPI.CMD_CALC_WAIT_AVER.addParameter("NEXT," + 1000));
					err = ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_ERR_ALL).asString();
					if (checkStopMeasurement(false)) {
						return null;
					}
				} while (err == null || err.startsWith("-393416,")); // timeout?

				// Any error other than "0," stops the measurement. The return only happens if the
				// stop check then reports true; otherwise the loop goes on.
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
					xRaw = ConnectionHandler.readBinaryFloatList(SCPI.CMD_ATE_PN_RESULT_OFFSET_LIST);
					firstTest = false;
				}
				// read result
				double[] yRaw = ConnectionHandler.readBinaryFloatList(SCPI.CMD_CALC_DATA);
				double[] pwRaw = ConnectionHandler.readBinaryFloatList(SCPI.CMD_CALC_DATA_POWER);
				if (checkStopMeasurement(false)) {
					return null;
				}

				int skipPoints = 0;
				double cutOffMin = config.getOffsetMin();
				// Skips leading points only while the next point is still below the lower offset,
				// so the last point below the minimum stays as the first point.
				while (xRaw.length > skipPoints + 1 && xRaw[skipPoints + 1] < cutOffMin)
					skipPoints++;

				// Assumes the power list and the offset list are at least as long as yRaw, since
				// all three are indexed together.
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
		// Older firmware cannot answer the current query; the current is then recorded as 0 for
		// both boards. A board with its supply off is also recorded as 0.
		boolean supportsCurrentQuery = APVersionControl.isFirmwareNewerOrEqual(dev.getFirmwareVersion(), "0.4.93");
		boolean isAOn = dev.isSupplyEnabled(ConnectionManager.Board.A);
		boolean isBOn = dev.isSupplyEnabled(ConnectionManager.Board.B);
		double currentA = isAOn && supportsCurrentQuery ? ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_SUPPLY_CURRENT.addParameter("1")).asDouble(0) : 0;
		double currentB = isBOn && supportsCurrentQuery ? ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_SUPPLY_CURRENT.addParameter("2")).asDouble(0) : 0;
		dev.setSupplyCurrent(ConnectionManager.Board.A, currentA);
		dev.setSupplyCurrent(ConnectionManager.Board.B, currentB);
	}

}
