package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.main.APVersionControl;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

import org.jfree.data.Range;

public class AMTestMeasurement extends Measurement {
	private APAxes timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN,
			ISample.eScale.LIN, null, null);

	/* -100 marks that no VTUNE value has been read after a lock */
	protected double lockedVTuneA = -100;
	protected double lockedVTuneB = -100;

	/**
	 * Reports Lock parameter for the QUAD stage based on the loop bandwidth in the
	 * fnPref variable.
	 * 
	 * @param sens  needs to be positive
	 * @param vPP   needs to be positive
	 */
	private LockParam getLockParameterQuad(double sens, double vPP, double fnPref, double fact) {
		// The loop gain is 1 on ANALOG_1E and ANALOG_1F boards and 5 on all others.
		double Gain = (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1E
				|| ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F) ? 1 : 5;
		double Kvco = sens * 2 * Math.PI;
		double Kd = vPP / 2;
		double K = Gain * Kd * Kvco;
		double[] c = ConnectionManager.getCurrentDevice().getCArray();
		double[] ZETA = { 1, 1, 1, 1 };
		// Convert fn in Hz to rad/s:
		double wn = 6.28 * fnPref * Math.sqrt(fact);
		if (wn > Kvco)
			wn = Kvco;

		int cN = 3;
		if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F)
			cN = 3;

		// Compute LOOP FILTER parameter
		double zeta = 0.7;
		boolean validFilter = false;
		double r1 = 0;
		double r2 = 0;
		Log.i("Desired fn=" + fnPref);
		// Capacitors are tried from index cN-1 downward until both resistors come out above 800.
		// If none fits, cN reaches 0.
		while (!validFilter && cN > 0) {
			double C = c[cN - 1] / 1;
			zeta = ZETA[cN - 1];
			r1 = K / wn / wn / C;
			r2 = 2 * zeta / wn / C;

			// R2 values between 300 and 1000 are pushed up to 1000.
			if (r2 > 300 && r2 < 1000)
				r2 = 1000;
			fact = 1;
			// Raise the natural frequency until R1 is small enough
			while (r1 > 250000) {
				fact *= 1.2;
				wn = 6.28 * fnPref * Math.sqrt(fact);
				r1 = K / wn / wn / C;
				r2 = 2 * zeta / wn / C;
				if (r2 > 300 && r2 < 1000)
					r2 = 1000;
			}

			if (r1 > 800 && r2 > 800) {
				r1 = LockParam.roundResistance(r1);
				r2 = LockParam.roundResistance(r2);
				validFilter = true; // filter found
			} else { // change filter and try again
				fact = 1;
				wn = 6.28 * fnPref * Math.sqrt(fact);
				if (wn > Kvco)
					wn = Kvco;
				cN--;
			}
		}

		// cN must be at least 1 before c[cN - 1] is indexed below. With no valid filter, the
		// values from the last attempt are kept.
		if (cN == 0) {
			cN = 1;
			Log.w("WARNING: NO FILTER FOUND. Using last LOOP FILTER QUAD sens=" + sens + " fact=" + fact + " fn="
					+ (wn / 6.3) + " C=" + cN + " gain=" + Gain + "  und R1=" + r1 + "  und R2=" + r2 + " z="
					+ (r2 * c[cN - 1] * wn / 2));
		}

		Log.i("LOOP FILTER QUAD sens=" + sens + " fact=" + fact + " fn=" + (wn / 6.3) + " C=" + cN + " gain=" + Gain
				+ "  und R1=" + r1 + "  und R2=" + r2 + " z=" + (r2 * c[cN - 1] * wn / 2));
		// fnPref is a parameter here, so this assignment does not reach the caller.
		fnPref = wn / 6.28;
		LockParam p = new LockParam(r1, r2, 25000.0, cN, wn);

		return p;
	}

	private LockParam getLockParameterHelper(double sens, double vPP, int cN) {
		double Kvco = sens * 2 * Math.PI;
		double Kd = vPP / 2;
		double K = Kd * Kvco;
		double[] c = ConnectionManager.getCurrentDevice().getCArray();
		double r1 = 500;
		double r2 = 25000;
		// With R1 fixed at 500, wn = sqrt(K / (C·R1)). The helper loop ignores board gain, unlike
		// the QUAD stage.
		double wn = Math.sqrt(K / c[cN - 1] / r1);

		LockParam p = new LockParam(r1, r2, 250, cN, wn);

		Log.i("LOOP FILTER HELPER sens=" + sens + " fn=" + (wn / 6.3) + " C=" + cN + "  und R1=" + r1 + "  und R2="
				+ r2 + " z=" + (r2 * c[cN - 1] * wn / 2));

		return p;
	}

	private void resetLoopParameter() {
		// -100 marks that no VTUNE value has been read yet. The loop fields go to zero until a new
		// lock sets them.
		lockedVTuneB = -100;
		lockedVTuneA = -100;
		loopZetaB = 0;
		loopZetaA = 0;
		loopFnB = 0;
		loopFnA = 0;
	}

	private boolean performLock(Board board, double pp1, double pp2) throws IOException {
		resetLoopParameter();
		boolean boardA = board.contains(Board.A);
		boolean boardB = board.contains(Board.B);
		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();
		Log.i("IS400 locking process: now always used");

		/* Compute target loop bandwidth */
		double fnPrefA = Math.sqrt(config.phn.getSens(Board.A) / 10.);
		double fnPrefB = fnPrefA;
		double fnPrefA_old = 0.0;
		double fnPrefB_old = 0.0;
		if (fnPrefA < 5) {
			fnPrefA = 5;
		}
		if (fnPrefB < 5) {
			fnPrefB = 5;
		}
		// When automatic bandwidth is off, the configured loopBandwidth replaces the computed
		// value for both boards.
		if (!ConfigManager.getConfig().phn.autoLoopBW) {
			fnPrefA = config.phn.loopBandwidth;
			fnPrefB = config.phn.loopBandwidth;
		}

		LockParam pllA = null;
		LockParam pllB = null;
		LockParam quadA = null;
		LockParam quadB = null;
		LockParam helperA = null;
		LockParam helperB = null;
		boolean locked = false;
		boolean increasedA = false;
		boolean increasedB = false;
		double factA = 1;
		double factB = 1;

		/* Display neutral values */
		double xaxes = measSettings.N * measSettings.div / 4.166E06;
		timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN,
				ISample.eScale.LIN, new Range(0, xaxes), null);
		ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 1);
		if (board.contains(Board.B))
			ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2);
		else
			ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2);

		/* Start locking */
		do {

			/* Lock found in the previous pass: report loop parameters and read VTUNE */
			if (locked) {
				if (boardA) {
					ConfigManager.printRawMessage(String.format("Lock A: " + quadA));
					ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2,
							quadA.omega / (2 * Math.PI));
					loopFnA = quadA.omega / (2 * Math.PI);
					loopZetaA = quadA.r2 * quadA.getC() * quadA.omega / 2;
					// The analog board must be selected before the VTUNE query, so the reading
					// belongs to that board.
					ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "A");
					String tune = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE, null);
					try {
						// An empty, null or non-numeric reply leaves lockedVTuneA unchanged.
						if (tune != null && !tune.isEmpty())
							lockedVTuneA = Double.parseDouble(tune);
					} catch (NumberFormatException e) {
						// keep the previous VTUNE value
					}
				}
				if (boardB) {
					ConfigManager.printRawMessage(String.format("Lock B: " + quadB));
					loopFnB = quadB.omega / (2 * Math.PI);
					loopZetaB = quadB.r2 * quadB.getC() * quadB.omega / 2;
					ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "B");
					String tune = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE, null);
					try {
						if (tune != null && !tune.isEmpty())
							lockedVTuneB = Double.parseDouble(tune);
					} catch (NumberFormatException e) {
						// keep the previous VTUNE value
					}
				}
				// HIGHPASS is set to 1 on both branches. Only the debug message differs.
				if (ConfigManager.getConfig().offsetFreqMin >= 2.0) {
					ConnectionManager.sendCommand(Board.BOTH, ConnectionManager.Cmd.HIGHPASS, "1");
					Log.i("SET HIGHPASS to 1");
					if (APVersionControl.debugVersion)
						ConfigManager.printRawMessage(String.format("SET HP TO 1"));
				} else {
					ConnectionManager.sendCommand(Board.BOTH, ConnectionManager.Cmd.HIGHPASS, "1");
					Log.i("SET HIGHPASS to 1");
					if (APVersionControl.debugVersion)
						ConfigManager.printRawMessage(String.format("SET HP TO 1; deembed HP w Fc=2 Hz"));
				}
				return freqSearchSuccess_locked();
			}

			/**
			 * Compute lock and filter parameters for the PLL and both QUAD stages.
			 */
			if (boardA)
				quadA = getLockParameterQuad(config.phn.getSens(Board.A), pp1, fnPrefA, 1.0);
			if (boardB)
				quadB = getLockParameterQuad(config.phn.getSens(Board.B), pp2, fnPrefB, 1.0);
			// The helper and PLL parameters depend on the capacitor chosen by the QUAD stage, so
			// the QUAD stage is computed first.
			if (boardA)
				helperA = getLockParameterHelper(config.phn.getSens(Board.A), pp1, quadA.cN);
			if (boardB)
				helperB = getLockParameterHelper(config.phn.getSens(Board.B), pp2, quadB.cN);
			if (boardA)
				pllA = getLockParameterPLL(quadA, config.phn.getSens(Board.A), pp1, fnPrefA);
			if (boardB)
				pllB = getLockParameterPLL(quadB, config.phn.getSens(Board.B), pp2, fnPrefB);

			if (boardA)
				ConfigManager.printRawMessage("CALC PLL A: " + pllA.toString(false) + "\n" + "> CALC QUADA: "
						+ quadA.toString());
			if (boardB)
				ConfigManager.printRawMessage("CALC PLL B: " + pllB.toString(false) + "\n" + "> CALC QUADB: "
						+ quadB.toString());

			// This reads quadA with no board check, so board A must be part of every lock.
			config.phn.loopBandwidth = quadA.omega / (2 * Math.PI);
			/* Display FILTERS */
			ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2,
					quadA.omega / (2 * Math.PI)); /* This is for QUAD loop filter */

			// A stop request is checked between stages so a stop ends locking before more commands
			// go to the device.
			if (checkStopMeasurement(false))
				return freqSearchSuccess_unlocked();

			/* PLL lock */
			boolean prelock = false;
			long start = System.currentTimeMillis();
			ConfigManager.printMessage(eStat.START_LOCK_PLL, board); // PLL
			prelock = lockInPLL(board, pllA, pllB, quadA, quadB, pp1, pp2);
			if (prelock)
				ConfigManager.printMessage(eStat.DONE_LOCK_PLL, board, (System.currentTimeMillis() - start));

			if (checkStopMeasurement(false))
				return freqSearchSuccess_unlocked();

			/* Lock in QUAD stage */
			start = System.currentTimeMillis();
			ConfigManager.printMessage(eStat.START_LOCK_QUAD, board); // QUAD
			ConnectionManager.Board quadLock = lockInQUAD(board, pllA, pllB, quadA, quadB, pp1, pp2);
			// A successful QUAD lock still has to pass the 5-second drift check before the next
			// pass counts as locked. If the check fails, the whole calculation and locking
			// sequence runs again.
			if (quadLock == Board.NONE) {
				if (waitUntilNoDrift(board, pp1, pp2, 5000.0)) {
					locked = true;
					ConfigManager.printMessage(eStat.DONE_LOCK_QUAD, board, (System.currentTimeMillis() - start));
				} else {
					quadLock = Board.BOTH;
					ConfigManager.printMessage(eStat.ERR_LOCK_QUAD, board);
				}
			}

		} while (!checkStopMeasurement(false));

		return freqSearchSuccess_unlocked();
	}

	private boolean waitUntilNoDrift(Board board, double pp1, double pp2, double maxTime_ms) {
		double sigmaFac = 5.0;
		boolean boardA = board.contains(Board.A);
		boolean boardB = board.contains(Board.B);
		boolean drifting = true;
		boolean driftingA = true;
		boolean driftingB = true;
		double lastValueA = -100;
		double lastValueB = -100;
		long start = System.currentTimeMillis();
		// Each pass of this loop first reads one block of time samples, then judges drift on the
		// next inner pass and jumps back here, so each outer pass costs one sample read.
		driftCheck: while (drifting && System.currentTimeMillis() - start < maxTime_ms) {
			double[][][] lockData = null;
			do {
				if (lockData != null) {
					if (boardA)
						ConfigManager.setTimeTrace(lockData[0], timeAxis, -1, 1, 1);
					if (boardB)
						ConfigManager.setTimeTrace(lockData[1], timeAxis, -1, 1, 2);
					// Any board found unlocked ends the wait at once with false, even while the
					// others are still settling.
					ConnectionManager.Board unlocked = getUnlockedBoards(board, lockData, pp1, pp2, true);
					if (unlocked != Board.NONE)
						return false;

					double[] avgA = { 0, 0 };
					double[] avgB = { 0, 0 };
					if (boardA)
						avgA = Helper.getMeanVar(lockData[0][1]);
					if (boardB)
						avgB = Helper.getMeanVar(lockData[1][1]);

					if (boardA) {
						// A board stops drifting once its mean moves by less than five standard
						// deviations between two reads. The first read is compared against the
						// -100 start value, so it only rarely counts as settled.
						if (Math.abs(avgA[0] - lastValueA) < sigmaFac * avgA[1])
							driftingA = false;
						lastValueA = avgA[0];
					}
					if (boardB) {
						if (Math.abs(avgB[0] - lastValueB) < sigmaFac * avgB[1])
							driftingB = false;
						lastValueB = avgB[0];
					}
					// Only the selected boards count, so a board that is not in use never keeps
					// the loop running.
					drifting = (boardA && driftingA) || (boardB && driftingB);
					continue driftCheck;
				}
				lockData = readTimeSamples(measSettings.N, measSettings.div, measSettings.ch);
			} while (!checkStopMeasurement(false));
			// Measurement stopped
			return false;
		}
		// A timeout with a board still drifting returns false, and the caller then reports a QUAD
		// lock error.
		return !drifting;
	}

}
