package dorrito.apph.meas.measurements.noisefloor;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.measurements.lock.Locking;
import dorrito.apph.security.Log;
import dorrito.cm.device.APDevice;
import dorrito.cm.device.APDevice.ReferenceMode;
import dorrito.cm.manager.ConnectionManager.Board;
import dorrito.cm.utility.eStat;
import java.io.IOException;

public class NoisefloorMeasurement extends Measurement {

	protected double lockedVTuneA = -100, lockedVTuneB = -100;

	protected boolean increaseBWneeded = false;

	@SuppressWarnings("static-access")
	private boolean performLock_20G(Board board, double beatsA, double beatsB)
			throws IOException {
		boolean lockA = false;
		boolean lockB = false;
		int lockCounter = 0;
		int lockRetry = 0;
		resetLoopParameter();
		lockA = board.contains(Board.A);
		lockB = board.contains(Board.B);

		ConfigManager.refreshConfig(GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();
		double bwPLL = 0.5;
		// if lock chanel 1 and chan 2, check if  beatA=~beatB
		if (board == Board.BOTH && (beatsA / beatsB > 1.2 || beatsA / beatsB < 0.8))
			Log.w("ERROR: Beats on Ch2 unequal!!  Try anyways..");

		LockParam p1 = null;
		LockParam p2 = null;
		boolean lockIncreasedBW = false;

		boolean lock = false;
		double loopSpeedDec = 1;
		int maxLocks = 3;
		// Pulsed signals get five lock attempts instead of three.
		if (config.isPulsedEnabled() && config.isPulseDetected())
			maxLocks = 5;
		while (!lock && lockCounter < maxLocks) {
			lockCounter++;
			p1 = getLockParameter20G( config.getAdvMeasConfig().getSens(Board.A), beatsA, bwPLL, loopSpeedDec,  lockIncreasedBW  );

			if (lockB)
				p2 = getLockParameter20G(  config.getAdvMeasConfig().getSens(Board.B), beatsB, p1.omega / (2 * Math.PI), 1,  true );
			else
				p2 = p1;

			// When the two channels' loop frequencies differ by more than 10% relative to channel
			// 1, both are recomputed from channel B's sensitivity and beats so they converge on a
			// common omega.
			if (Math.abs(p1.omega - p2.omega) / p1.omega > 0.1) {

				p1 = getLockParameter20G( config.getAdvMeasConfig().getSens(Board.B), beatsB, p2.omega / (2 * Math.PI), 1,  true);
				p2 = getLockParameter20G(  config.getAdvMeasConfig().getSens(Board.B), beatsB, p1.omega / (2 * Math.PI), 1,  true);

			}

			double fn = p1.omega / (2 * Math.PI);
			// raise the loop frequency by 10% until both channels use the same divider
			while (p1.cN != p2.cN) {
				fn = p1.omega / (2 * Math.PI) * 1.1;
				p1 = getLockParameter20G(  config.getAdvMeasConfig().getSens(Board.A), beatsA, fn, loopSpeedDec,  true);
				p2 = getLockParameter20G( config.getAdvMeasConfig().getSens(Board.B), beatsB, p1.omega / (2 * Math.PI), 1,  true);
			}

			if (config.isPulsedEnabled() && config.isPulseDetected()) {
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LOOP_AUTO.addParameter("0"));
				// Loop bandwidth is sent as omega/(2*pi) in Hz, written here as .5*omega/pi; for
				// example omega 6283 gives "1000".
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LOOP_BW.addParameter( String.format("%.0f", .5 * p1.omega / Math.PI)));
			}

			ConfigManager.printRawMessage( String.format("PLL CH1: " + p1));
			if (lockB)
				ConfigManager.printRawMessage( String.format("PLL CH2: " + p2));
			
			ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP,
					board, p1.cN, p1.r1, p1.r2, p1.omega / (2 * Math.PI));

			if (checkStopMeasurement(false))
				return false;

			if (lockA)
				if (lockRetry != 0
						&& (p1.omega / (2 * Math.PI) <= 0 || p1.omega / (2 * Math.PI) > config.getAdvMeasConfig().getSens(Board.A))) {

					// TODO take lowest current value as wortst case
					ConfigManager.printMessage(
							eStat.ERR_CALCULATE_LOOP, Board.A);

				}
			
			
			
			long tStart = System.currentTimeMillis();
			ConfigManager.printMessage(eStat.START_LOCK_HELPER, board);
			// The last attempt is flagged so the lock routine can treat it as final.
			lock = lockInAPPH20G(board, p1, p2, beatsA, beatsB, lockCounter == maxLocks);
			ConfigManager.printRawMessage(String.format("--> Time elapsed for lock only: %.3fs", (System.currentTimeMillis() - (double)tStart) / 1000.0 ) );
			
			if (lock)
				ConfigManager.printMessage(eStat.DONE_LOCK_HELPER, board, (System.currentTimeMillis() - (double)tStart) / 1000.0);
			if (checkStopMeasurement(false))
				return false;
			if (!lock) {
				
				Log.w("#" + lockCounter + "  ERROR: no lock, increasing BW!!");
				ConfigManager.printMessage(eStat.ERR_LOCK_HELPER, board, (System.currentTimeMillis() - (double)tStart) / 1000.0);
				lockIncreasedBW = true;
				// After a failed lock the bandwidth restarts from the configured bwPLL, not the
				// previous value: 1.5x, doubled if still below 6, 1.5x again if increaseBWneeded,
				// then capped at 500. Example: bwPLL 2 gives 3, then 6, then 9 if
				// increaseBWneeded.
				bwPLL = 1.5 * config.getAdvMeasConfig().bwPLL;
				if (bwPLL < 6)
					bwPLL *= 2;

				if (increaseBWneeded)
					bwPLL *= 1.5;
				if (bwPLL > 500)			//max BW is hardcoded to 500
					bwPLL = 500;
				
				loopSpeedDec = 1;
				lockRetry = 1;
				// The flag is consumed here so it only boosts one retry.
				increaseBWneeded = false;
			}
		}

		// Running out of attempts stops the whole measurement, not just this lock.
		if (!lock) {
			parent.stopMeasurement();
			ConfigManager.printMessage(eStat.ERR_LOCK_PROCESS, Board.BOTH);
			return false;
		}

		Log.i("#" + lockCounter + "  finished locking: " + lock);

		if (lockA) {

			Locking.loopFnA = p1.omega / (2 * Math.PI);
			// Damping is r2*C*omega/2; pulsed mode overrides it with a fixed 0.7.
			Locking.loopZetaA = (p1.r2) * (p1.getC()) * p1.omega / 2;
			
			if (config.isPulsedEnabled() && config.isPulseDetected())
				Locking.loopZetaA = 0.7;
			
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
			// The board is selected first because the VTune query goes to Board.NONE and reads
			// whichever board is selected.
			String strVTuneA = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asString();
			
			try {
				// An empty or unparseable reply keeps the previous lockedVTuneA, initially -100.
				if (strVTuneA != null && !strVTuneA.isEmpty()){
					lockedVTuneA = Double.parseDouble(strVTuneA);
				}
			}  catch (NumberFormatException e) {}
		}

		if (lockB) {

			Locking.loopFnB = p2.omega / (2 * Math.PI);
			Locking.loopZetaB = (p2.r2) * (p2.getC()) * p2.omega / 2;
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
			String strVTuneB = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asString();
			try {
				if (strVTuneB != null && !strVTuneB.isEmpty()){
					// Same rule as channel A: on a bad reply lockedVTuneB keeps its previous
					// value.
					lockedVTuneB = Double.parseDouble(strVTuneB);
				}
			}  catch (NumberFormatException e) {}
			
		}

		return true;
	}
	
	
	private double[] getTune(){
		return updateDUTInfoTab();
	}
	
	private double getGND(int channel){
		return 2.5;
	}
	
	
	private boolean checkTuneValid(){
		double[] gnd = new double[]{0, 0};

		double[] tune = getTune();
		// Only the difference matters: channels within 5 of each other are valid.
		return 	 ((Math.abs(tune[0] - tune[1]) < 5)) ? true :false ;			// tune values of both channels must be close to each other
	}

	private boolean lockInAPPH20G(Board board, LockParam p1, LockParam p2, double beatsA, double beatsB, boolean isLastLock )
			throws IOException {
		Config config = ConfigManager.getConfig();
		if (config.isPulsedEnabled() && config.isPulseDetected()) {
			Log.i("Before INIT: SYST:ERR:ALL? --> " + ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL).asString());
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TRIG_INIT);
			String result = null;
			// The wait and error query repeat while the reply is null or starts with error
			// -393416; a stop request aborts the trigger and returns false.
			do {
				ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_CALC_WAIT_AVER.addParameter("ALL,1000"));
				result = ConnectionHandler.sendQuery(Board.NONE,SCPI.QRY_ERR_ALL.setTimeout(2000)).asString();
				Log.i("After INIT: SYST:ERR:ALL? --> " + result);
				
				if (checkStopMeasurement(false)){
					ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ABORT);
					return false;
				}
			} while (result == null || result.startsWith("-393416,"));

			// Only an error-free reply ("0,") counts as a lock; both channels then take the loop
			// bandwidth reported by the device, times 6.28 as an approximation of 2*pi.
			if (result.startsWith("0,")) {
				String strLoopBW = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_PN_LOOPBW).asString();
				
				try {
					p1.omega =Double.parseDouble(strLoopBW) * 6.28;
					p2.omega = p1.omega;
					ConfigManager.printRawMessage( String.format("ATE PLL CH1/2: " + p1));
					
				} catch (Exception e) {}
			
				return true;
			}
			return false;

		} else { // not pulsed:
			// CW locking depends on the analog board revision and, on newer boards, on whether
			// channel A's reference is the internal low-noise one.
			if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3C)) {
				if (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A) == ReferenceMode.INTERNAL_LOWNOISE) {
					return Nov19_CW_lockAPPH20G(board, p1, p2, beatsA, beatsB, isLastLock );
				} else
					return Analog3C_CW_lockAPPH20G(board, p1, p2, beatsA, beatsB, isLastLock );
			} else
				return CW_lockAPPH20G(board, p1, p2, beatsA, beatsB, isLastLock );
		}
	}
	
}
