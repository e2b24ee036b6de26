package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.Reference;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

public class CalGainMeasurement extends Measurement {
	
	/**
	 * -100 marks a tuning voltage that has not been read back after a lock.
	 */
	protected double lockedVTuneA = -100.0;
	protected double lockedVTuneB = -100.0;
		
		
		
		private boolean performLock_20G(Board board, double pp1, double pp2) throws IOException {
			this.resetLoopParameter();
			boolean boardA = board.contains(Board.A);
			boolean boardB = board.contains(Board.B);
	
			ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
			Config config = ConfigManager.getConfig();
	
			// optimize bandwidth according to beat notes, then lock, then increase bandwidth
			
			double fnPrefA; // bandwidth values
			double fnPrefA_old = 0;
			fnPrefA = 1.0;
			
			// warn if beats are too different
			if (board==Board.BOTH && (pp1/pp2>1.2 || pp1/pp2<.8)) {
				Log.w("ERROR: Beats on Ch2 unequal!!");
			}
			
			LockParam quadA = null;
			LockParam quadB = null;
	
			boolean locked = false, increasedA = false;
			double factA = 1.0, factB = 1.0;
			int trycount = 0;
			
			boolean overwrite = false;
			final int maxtries = 3;
			
			while (!locked && trycount < maxtries) {
				trycount++;
	
				// Calculate values for QUAD mode
				quadA = getLockParameter20G(config.phn.getSens(Board.A), pp1, fnPrefA, factA, overwrite);
								
				if (boardB) {
					// get parameters for channel B				
					// not autodetect, but use fixed fn from A (need same FN for comparison)
					quadB = getLockParameter20G(config.phn.getSens(Board.B), pp2, quadA.omega/(2*Math.PI), 1.0, true);
				} else {
					quadB = quadA;
				}
				
				ConfigManager.printRawMessage(String.format("PLL CH1: "+quadA));
				if (boardB) {
					ConfigManager.printRawMessage(String.format("PLL CH2: " + quadB));
				}
				ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2,
						(quadA.omega / (2 * Math.PI)));
				
				if (checkStopMeasurement(false)) {
					return false;
				}
	
				// if init PLL frequency for A increased and new value is outside realistic boundaries
				if (boardA && increasedA
						&& ((quadA.omega / (2 * Math.PI) <= 0) || (quadA.omega / (2 * Math.PI) > config.phn.getSens(Board.A)))) {
					ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.A);
				}
	
				long start;
	
				// lock in all available boards
				start = System.currentTimeMillis();
				
				ConfigManager.printMessage(eStat.START_LOCK_HELPER, board);
				// now lock with lockHelper and measure time
				if (config.phn.references[0].type.isExternal()&&(ConnectionManager.getCurrentDevice().getAnalogBoard()==AnalogBoard.ANALOG20G_1C)) {
					locked = EXTERNAL_NEW_lockInAPPH20G(board, quadA, quadB, pp1, pp2);
				} else {
					// The last of the three tries is flagged to the lock routine.
					locked = NEW_lockInAPPH20G(board, quadA, quadB, pp1, pp2, (trycount == 3) ? true : false);
				}
				
				ConfigManager.printRawMessage(String.format("--> Time elapsed for lock only: %d",
						(System.currentTimeMillis() - start)));
				if (locked) {
					ConfigManager.printMessage(eStat.DONE_LOCK_HELPER, board, (System.currentTimeMillis() - start));
				}
				
				if (checkStopMeasurement(false)) {
					return false;
				}
	
				// not locked: retry with wider loop bandwidth
				if (!locked) {
						ConfigManager.printMessage(eStat.ERR_LOCK_HELPER, board,
								(System.currentTimeMillis() - start));
						overwrite = true;
						
						// A failed 20G try restarts from 1.25 × the configured loop bandwidth, and
						// the result is doubled if it falls below 6. For example, 4 becomes 5,
						// then 10. The result is capped at 50000.
						fnPrefA = 1.25*config.phn.loopBandwidth;
						if (fnPrefA<6) {
							fnPrefA*=2;
						}
						if (fnPrefA>50000) {
							fnPrefA=50000;
						}
						
						factA = 1.0;
						increasedA = true;
				}
				
				if (checkStopMeasurement(false)) {
					return false;
				}
			}
			
			// After three failed tries the whole measurement is stopped, not just this lock
			// attempt.
			if (!locked && trycount >= maxtries) {
				parent.stopMeasurement();
				ConfigManager.printMessage(eStat.ERR_LOCK_PROCESS, Board.BOTH);
				return false;
			}
			
			// store loop parameters and tuning voltage
			if (boardA) {
				loopFnA = quadA.omega / (2 * Math.PI);
				loopZetaA = quadA.r2 * quadA.getC() * quadA.omega / 2;
				ConnectionManager.sendCommand(Board.A, Cmd.SELECT_ANALOG_BOARD, "A");
				String tune = ConnectionManager.sendQuery(Query.VTUNE, null);
				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneA = Double.parseDouble(tune);
					}
				} catch (NumberFormatException ignore) {
				}
			}	
			if (boardB) {
				loopFnB = quadB.omega / (2 * Math.PI);
				loopZetaB = quadB.r2 * quadB.getC() * quadB.omega / 2;
				ConnectionManager.sendCommand(Board.B, Cmd.SELECT_ANALOG_BOARD, "B");
				String tune = ConnectionManager.sendQuery(Query.VTUNE, null);
				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneB = Double.parseDouble(tune);
					}
				} catch (NumberFormatException ignore) {
				}
			}		
		
			return true;
		}

		private boolean performLock(Board board, double pp1, double pp2) throws IOException {
			this.resetLoopParameter();
			boolean boardA = board.contains(Board.A);
			boolean boardB = board.contains(Board.B);
	
			ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
			Config config = ConfigManager.getConfig();
	
			// initial bandwidth from sensitivity, at least 5, unless set manually
			double fnPrefA = Math.sqrt(config.phn.getSens(Board.A) / 10);
			double fnPrefB = fnPrefA;
			double fnPrefA_old = 0, fnPrefB_old = 0;
			if (fnPrefA < 5) {
				fnPrefA = 5;
			}
			if (fnPrefB < 5) {
				fnPrefB = 5;
			}
			if (!ConfigManager.getConfig().phn.autoLoopBW) {
				fnPrefA = config.phn.loopBandwidth;
				fnPrefB = config.phn.loopBandwidth;
			}
	
			double amp1 = pp1, amp2 = pp2;
			// ANALOG_1F locks with fixed amplitude 2.0 and 20 dB LNA gain. The gain is reset to 0
			// dB only after a successful lock; the early-return paths leave it at 20 dB.
			if (ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F) {
				amp1 = 2.0;
				amp2 = 2.0;
				ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.1f", 20.0));
			}
	
			LockParam pllA = null;
			LockParam pllB = null;
			LockParam quadA = null;
			LockParam quadB = null;
	
			boolean locked = false, increasedA = false, increasedB = false;
			double factA = 1.0, factB = 1.0;
			int trycount = 0;
	
			while (!locked && trycount < 3) {
				trycount++;
	
				// Calculate values for QUAD mode
				if (boardA) {
					quadA = getLockParameterQuad(config.phn.getSens(Board.A), pp1, fnPrefA, factA);
				}
				if (boardB) {
					quadB = getLockParameterQuad(config.phn.getSens(Board.B), pp2, fnPrefB, factB);
				}
				// The loop bandwidth is always taken from quadA, even when only board B is
				// requested. quadA must therefore be set, or this throws a NullPointerException.
				config.phn.loopBandwidth = quadA.omega / (2 * Math.PI);
				ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
	
				// get PLL parameters
				if (boardA) {
					pllA = getLockParameterPLL(quadA, config.phn.getSens(Board.A), pp1, fnPrefA);
				}
				if (boardB) {
					pllB = getLockParameterPLL(quadB, config.phn.getSens(Board.B), pp2, fnPrefB);
				}
				
				if (boardA) {
					ConfigManager.printRawMessage("CALC PLL A: " + pllA.toString(false) + "\n> CALC QUADA: " + quadA);
				}
				if (boardB) {
					ConfigManager.printRawMessage("CALC PLL B: " + pllB.toString(false) + "\n> CALC QUADB: " + quadB);
				}
				ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2,
						(quadA.omega / (2 * Math.PI)));
	
				if (checkStopMeasurement(false)) {
					return freqSearchSuccess_unlocked();
				}
	
				// if bandwidth was increased but new value is outside realistic boundaries
				if (boardA && increasedA
						&& ((quadA.omega / (2 * Math.PI) <= fnPrefA_old) || (quadA.omega / (2 * Math.PI) > config.phn.getSens(Board.A)))) {
					ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.A);
				}
				if (boardB && increasedB
						&& ((quadB.omega / (2 * Math.PI) <= fnPrefB_old) || (quadB.omega / (2 * Math.PI) > config.phn.getSens(Board.B)))) {
					ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.B);
				}
	
				Board prelock = Board.BOTH;
				boolean helperlock = false;
				long start = System.currentTimeMillis();
	
				// pre-lock in PLL mode, on failure try lock helper (ANALOG_1F only)
				prelock = lockInPLL(board, pllA, pllB, quadA, quadB, amp1, amp2);
				if (prelock == Board.NONE) {
					ConfigManager.printMessage(eStat.DONE_LOCK_PLL, board, (System.currentTimeMillis() - start));
				} else {
					ConfigManager.printMessage(eStat.ERR_LOCK_PLL, board);
					if (ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F) {
						ConfigManager.printMessage(eStat.START_LOCK_HELPER, board);
						ConfigManager.printRawMessage(String.format("--> Time elapsed (before starting lock): %d",
								(System.currentTimeMillis() - start)));
						helperlock = lockInHELPER(board, quadA, quadB, amp1, amp2);
						ConfigManager.printRawMessage(String.format("--> Time elapsed (after completing lock): %d",
								(System.currentTimeMillis() - start)));
						if (helperlock) {
							ConfigManager.printMessage(eStat.DONE_LOCK_HELPER, board, (System.currentTimeMillis() - start));
						}
					}
				}
	
				if (checkStopMeasurement(false)) {
					return false;
				}
	
				// final lock in QUAD mode
				start = System.currentTimeMillis();
				Board quadLock = Board.NONE;
				// If the lock helper succeeded, quadLock stays NONE, so the QUAD lock step is
				// skipped and the loop counts as locked.
				if (!helperlock) {
					quadLock = lockInQUAD(board, pllA, pllB, quadA, quadB, amp1, amp2);
				}
				if (quadLock == Board.NONE) {
					locked = true;
					ConfigManager.printMessage(eStat.DONE_LOCK_QUAD, board, (System.currentTimeMillis() - start));
				} else {
					// Any partial failure is widened to BOTH, so the retry below always widens
					// bandwidth on every requested board.
					quadLock = Board.BOTH;
					ConfigManager.printMessage(eStat.ERR_LOCK_QUAD, board);
				}
				Log.i("perform lock: Quadlock failed = " + quadLock + " lock = " + locked);
	
				// not locked: retry with 10% wider bandwidth
				if (quadLock.contains(Board.A) || quadLock.contains(Board.B)) {
					fnPrefA_old = quadA.omega / (2 * Math.PI);
					fnPrefA = 1.1 * quadA.omega / (2 * Math.PI);
					factA = 1.0;
					increasedA = true;
					if (board.contains(Board.B)) {
						fnPrefB_old = quadB.omega / (2 * Math.PI);
						fnPrefB = 1.1 * quadB.omega / (2 * Math.PI);
						factB = 1.0;
						increasedB = true;
					}
				}
	
				if (checkStopMeasurement(false)) {
					return freqSearchSuccess_unlocked();
				}
			}
	
			if (!locked && trycount >= 3) {
				parent.stopMeasurement();
				return false;
			}
			
			ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.1f", 0.0));
	
			// store loop parameters and tuning voltage
			if (boardA) {
				ConfigManager.printRawMessage(String.format("Lock A: " + quadA));
				ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2,
						(quadA.omega / (2 * Math.PI)));
				loopFnA = quadA.omega / (2 * Math.PI);
				loopZetaA = quadA.r2 * quadA.getC() * quadA.omega / 2;
				ConnectionManager.sendCommand(Board.A, Cmd.SELECT_ANALOG_BOARD, "A");
				String tune = ConnectionManager.sendQuery(Query.VTUNE, null);
				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneA = Double.parseDouble(tune);
					}
				} catch (NumberFormatException ignore) {
				}
			}
			if (boardB) {
				ConfigManager.printRawMessage(String.format("Lock B: " + quadB));
				loopFnB = quadB.omega / (2 * Math.PI);
				loopZetaB = quadB.r2 * quadB.getC() * quadB.omega / 2;
				ConnectionManager.sendCommand(Board.B, Cmd.SELECT_ANALOG_BOARD, "B");
				String tune = ConnectionManager.sendQuery(Query.VTUNE, null);
				try {
					if (tune != null && !tune.isEmpty()) {
						lockedVTuneB = Double.parseDouble(tune);
					}
				} catch (NumberFormatException ignore) {
				}
			}
			
			return freqSearchSuccess_locked();
		}


	/**
	 * Wait until the locked loop stops drifting.
	 * 
	 * @param board
	 *            board for locking
	 * @param maxTime_ms
	 *            ms timeout for automated loop bandwidth adjustment
	 * @return true once no drift occurs; false if maxTime_ms exceeded, lock lost
	 *         or measurement aborted
	 */
	private boolean waitUntilNoDrift(Board board, double pp1, double pp2, double maxTime_ms) {
		// A channel counts as settled once successive mean values differ by less than 5 × the
		// value in the second slot returned by Helper.getMeanVar.
		final double sigmaFac = 5.0; // threshold for change sqrt(<(mean(N_t-1)-mean(N_t-2))^2>_t), decides whether
										// still drifting

		boolean boardA = board.contains(Board.A);
		boolean boardB = board.contains(Board.B);
		boolean drifting = true;
		boolean driftingA = true, driftingB = true;
		double[][][] lockData;
		double[] avgA, avgB;
		// Starting at -100 makes the first comparison almost always report drift, so at least two
		// reads are needed before a channel can count as settled.
		double lastValueA = -100, lastValueB = -100;
		long start = System.currentTimeMillis();

		while (drifting && (System.currentTimeMillis() - start < maxTime_ms)) {
			lockData = readTimeSamples(measSettings.N, measSettings.div, measSettings.ch);

			if (checkStopMeasurement(false)) {
				return false;
			}

			// check if lock still ok
			Board unlocked = getUnlockedBoards(board, lockData, pp1, pp2, true);
			// Losing lock ends the wait as a failure immediately, whatever time remains.
			if (unlocked != Board.NONE) {
				// TODO should ALSO recalculate a reasonable bandwidth based on last
				// mean/sigma values
				return false;
			}

			// get mean value.
			avgA = new double[] { 0, 0 };
			avgB = new double[] { 0, 0 };

			if (boardA) {
				avgA = Helper.getMeanVar(lockData[0][1]); // TODO channel index for board
			}
			// Board B's data is only read when a second channel array exists. Otherwise avgB stays
			// {0,0}, and the drift test becomes |0 - last| < 0, which never clears.
			if (boardB && lockData.length > 1) {
				avgB = Helper.getMeanVar(lockData[1][1]); // TODO channel index for board
			}

			// if difference to prev value smaller than threshold, no drift occurs
			if (boardA) {
				// Once a channel stops drifting it stays marked as settled. Later drift is not
				// re-detected.
				if (Math.abs(avgA[0] - lastValueA) < sigmaFac * avgA[1]) {
					driftingA = false;
				}
				lastValueA = avgA[0];
			}
			if (boardB) {
				if (Math.abs(avgB[0] - lastValueB) < sigmaFac * avgB[1]) {
					driftingB = false;
				}
				lastValueB = avgB[0];
			}

			// Only requested boards count toward drifting, so an unrequested board's flag staying
			// true does not block the exit.
			drifting = (boardA && driftingA) || (boardB && driftingB);

		} // end while
		return !drifting;
	}

	/**
	 * PLL lock (M2). If it fails, failed boards are switched to QUAD mode with high
	 * bandwidth; for ANALOG_1F boards with external reference, other charge pump
	 * polarities and frequencies are tried instead.
	 * 
	 * @param board
	 * @param pA
	 * @param pB
	 * @param quadA
	 * @param quadB
	 * @return boards that failed to lock
	 * @throws IOException
	 */
	private Board lockInPLL(Board board, LockParam pA, LockParam pB, LockParam quadA, LockParam quadB, double pp1,
			double pp2) throws IOException {
		Config config = ConfigManager.getConfig();
		double freq = config.frequency;
		
		Log.i("* lock in PLL");
			getTune();
			if (board.contains(Board.A)) {
				Log.i("     Set parameters for PLL A: " + pA.toString(false) + ", M2");	
				ConnectionManager.sendCommand(Board.A, Cmd.INVERT_CHARGEPUMP, "INV");
				ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R1, String.format("%.0f", pA.r1));
				ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R3, String.format("%.0f", pA.r3));
				ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R2, String.format("%.0f", pA.r2));
				ConnectionManager.sendCommand(Board.A, Cmd.LOOP_C, String.format("%d", pA.cN));
				ConnectionManager.sendCommand(Board.A, Cmd.MODE, "PLL");
				
			}
			if (board.contains(Board.B)) { 
				Log.i("     Set parameters for PLL B: " + pB.toString(false) + ", M2");	
				ConnectionManager.sendCommand(Board.B, Cmd.INVERT_CHARGEPUMP, "INV");
				ConnectionManager.sendCommand(Board.B, Cmd.LOOP_R1, String.format("%.0f", pB.r1));
				ConnectionManager.sendCommand(Board.B, Cmd.LOOP_R3, String.format("%.0f", pB.r3));
				ConnectionManager.sendCommand(Board.B, Cmd.LOOP_R2, String.format("%.0f", pB.r2));
				ConnectionManager.sendCommand(Board.B, Cmd.LOOP_C, String.format("%d", pB.cN));
				ConnectionManager.sendCommand(Board.B, Cmd.MODE, "PLL");
				
			}
			
			// This is applied after the per-board INV setting, so with an INTERNAL_6010 reference
			// both boards start in NORM polarity.
			if (ConfigManager.getConfig().phn.references[0].type == Reference.Ref.INTERNAL_6010) {
				ConnectionManager.sendCommand(Board.BOTH, Cmd.INVERT_CHARGEPUMP, "NORM");
			}
		
				// Stage one tries PLL mode with a 1000 ms wait. Any board still unlocked is
				// carried into the fallback stages below, which reuse the same failed set.
				Board failed = waitForLock(board, pp1, pp2, 1000, false);				
				Log.i("M2 failed lock = " + failed);
				if (failed==Board.NONE) {
					return failed;
				}
				
				// second trial: switch failed boards to QUAD mode
				if (ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG_1F) {
					// The fallback switches only the failed boards to QUAD mode, with very high
					// bandwidth. Boards that already locked in PLL are left untouched.
					ConnectionManager.sendCommand(failed, Cmd.MODE, "QUAD");
					//  very high bandwidth
					ConnectionManager.sendCommand(failed, Cmd.LOOP_R1, String.format("%.0f", 100.0));
					ConnectionManager.sendCommand(failed, Cmd.LOOP_R3, String.format("%.0f", 25000.0));
					ConnectionManager.sendCommand(failed, Cmd.LOOP_R2, String.format("%.0f", 100000.0));
					// The fallback timeout shrinks as the loop bandwidth grows:
					// 5000/sqrt(omega/6). For example, omega = 600 gives 5000/10 = 500 ms, and
					// omega = 6 gives the full 5000 ms. quadA must be non-null here even when only
					// board B is requested.
					failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega/6), false);
					Log.i("HIGH BW QUAD failed lock = " + failed);
					return failed;
				} else {							
					// ANALOG_1F boards get no QUAD fallback. With an external reference they cycle
					// through charge pump polarities and a second frequency. With an internal
					// reference the first failed set is returned unchanged.
					if (ConfigManager.getConfig().phn.references[0].type.isExternal()) {
						// now try other polarity
						ConnectionManager.sendCommand(Board.BOTH, Cmd.INVERT_CHARGEPUMP, "NORM");
						
						failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega/6), false);
						Log.i("M2 CP=NORM failed = " + failed);
						if (failed==Board.NONE) {
							return failed;
						}
						// set other frequency
						if (freq<450E6) {
							ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ, String.format("%.0f", 100E6));
						} else {
							ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ, String.format("%.0f", 1000E6));
						}
						
						// now try every other polarity
						
						ConnectionManager.sendCommand(Board.BOTH, Cmd.INVERT_CHARGEPUMP, "INV");
						
						failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega/6), false);
						Log.i("M2 with other polarity PLL = " + failed);
						if (failed==Board.NONE) {
							return failed;
						}
						
						ConnectionManager.sendCommand(Board.BOTH, Cmd.INVERT_CHARGEPUMP, "NORM");
						
						failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega/6), false);
					}
					return failed;
									
				}
	}
	/**
	 * Read tuning values via updateTab.
	 * 
	 * @return
	 */
	private double[] getTune(){
		return updateTab();		
	}
	
	/**
	 * Average ground level of the given channel, relative to 2.5 V.
	 * 
	 * @return
	 */
	private double getGND(int channel){		
		double result =2.5; 
		double[][][] temp = null;
		
		// Samples are read at most once. The loop then exits either after averaging or when the
		// measurement is stopped.
		while (true) {
			if (temp != null) {
				double _avgGND = 0;
						
				for (int j = 0; j < 8192; j++) {
					_avgGND+=temp[channel][1][j];
				}
				// The value is 2.5 minus the mean of 8192 samples from data row 1 of the channel.
				// If stopped before data arrives, the plain 2.5 is returned.
				result = 2.5 - ( _avgGND/8192 );
				 break;
			} else {
				temp = readTimeSamples(8192, 256, 2);
			}
			if (checkStopMeasurement(false)) {
				break;
			}		
		}
		return result;
	}
		
}
