package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.Reference;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;

import java.io.IOException;

public class AMTestMeasurement extends Measurement {

	/**
	 * This method tunes the helper voltage until the selected boards lock. It returns true only if
	 * the final lock check reports no failed board. pA and pB are not read here.
	 */
	private boolean lockInHELPER(ConnectionManager.Board board, final LockParam pA, final LockParam pB, final LockParam quadA, final LockParam quadB, double pp1, double pp2) throws IOException {
		boolean boardA = board.contains(ConnectionManager.Board.A);
		boolean boardB = board.contains(ConnectionManager.Board.B);

		double Vdown=5.0, Vup=0.0;
		
		if(boardA) {
			Log.i("     Set parameters for HELPER: " + quadA.toString(false));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R1, String.format("%.0f", quadA.r1));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R3, String.format("%.0f", quadA.r3));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R2, String.format("%.0f", quadA.r2));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_C , String.format("%d",    quadA.cN));
			
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "HELP");
		}

		if(boardB) {
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R1, String.format("%.0f", quadB.r1));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R3, String.format("%.0f", quadB.r3));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R2, String.format("%.0f", quadB.r2));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_C , String.format("%d",    quadB.cN));
			
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "HELP");
		}

		ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.SELECT_ANALOG_BOARD, "A");
		String tuneAstr = ConnectionManager.sendQuery(Query.VTUNE, null);
		double tuneA = Double.parseDouble(tuneAstr);
		ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.SELECT_ANALOG_BOARD, "B");
		String tuneBstr = ConnectionManager.sendQuery(Query.VTUNE, null);
		double tuneB = Double.parseDouble(tuneBstr);
		// The timeout scales with 1/sqrt(quadA.omega/6). With omega 6 the wait is 1000, and with
		// omega 24 it is 500. quadA.omega is used even when only board B is selected.
		Board failed = waitForLock(board, pp1, pp2, 1000/Math.sqrt(quadA.omega / 6.0), false);
		
		// step the helper voltage up (and down again) until both boards lock with Vtune in range
		while((failed != ConnectionManager.Board.NONE || tuneA < 1 || tuneA > 14 || tuneB < 1 || tuneB > 14) && Vup < 2.5) {
			if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOCKHELPER_VOLT, String.format("%.1f", Vup));
			if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOCKHELPER_VOLT, String.format("%.1f", Vup));

			// This loop keeps polling while a failed board's Vtune is below 14. It only ends once
			// that board locks or its Vtune climbs to 14, so there is no count limit.
			while((tuneA < 14 && failed.contains(ConnectionManager.Board.A)) || (tuneB < 14 && boardB && failed.contains(ConnectionManager.Board.B))) {
				// The analog board is selected before each VTUNE query, because the query itself
				// names no board. Both boards are read on every pass.
				ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.SELECT_ANALOG_BOARD, "A");
				tuneAstr = ConnectionManager.sendQuery(Query.VTUNE, null);
				tuneA = Double.parseDouble(tuneAstr);
				ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.SELECT_ANALOG_BOARD, "B");
				tuneBstr = ConnectionManager.sendQuery(Query.VTUNE, null);
				tuneB = Double.parseDouble(tuneBstr);
				failed = waitForLock(board, pp1, pp2, 10000/Math.sqrt(quadA.omega / 6.0), false);
				ConfigManager.printRawMessage("VTUNE: A: Vtune=" + (boardA ? tuneAstr : -1) + (boardB ? ", B: Vtune=" + tuneBstr : ""));
				Log.i("ufe " + Vup + " : VtuneA : " + tuneA + " VtuneB : " + tuneB + " failed lock =" + failed);
			}


			if(failed.contains(ConnectionManager.Board.A) || failed.contains(ConnectionManager.Board.B)) {
				// Board A always gets Vdown here, even when only board B failed.
				ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOCKHELPER_VOLT, String.format("%.1f", Vdown));
				if(failed.contains(ConnectionManager.Board.B)) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOCKHELPER_VOLT, String.format("%.1f", Vdown));
				// This loop is the downward counterpart. It polls while a failed board's Vtune is
				// above 1.
				while((tuneA > 1 && failed.contains(ConnectionManager.Board.A)) || (tuneB > 1 && boardB && failed.contains(ConnectionManager.Board.B))) {
					ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.SELECT_ANALOG_BOARD, "A");
					tuneAstr = ConnectionManager.sendQuery(Query.VTUNE, null);
					tuneA = Double.parseDouble(tuneAstr);
					ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.SELECT_ANALOG_BOARD, "B");
					tuneBstr = ConnectionManager.sendQuery(Query.VTUNE, null);
					tuneB = Double.parseDouble(tuneBstr);
					failed = waitForLock(board, pp1, pp2, 10000/Math.sqrt(quadA.omega / 6.0), false);
					ConfigManager.printRawMessage("VTUNE: A: Vtune=" + (boardA ? tuneAstr : -1) + (boardB ? ", B: Vtune=" + tuneBstr : ""));
					Log.i("abe " + Vdown + " : VtuneA : " + tuneA + " VtuneB : " + tuneB + " failed lock =" + failed);

				}
			}
			// Vdown and Vup each close a quarter of the gap to 2.5, so Vup runs 0, 0.625, about
			// 1.09, 1.45 and Vdown runs 5, 4.375, about 3.91, 3.55. The outer loop exits once Vup
			// reaches 2.5.
			Vdown = Vdown - 0.25 * (2.5 - Vup);
			Vup = Vup + 0.25 * (2.5 - Vup);
		}

		Log.i(" LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : Vup=" + Vup + " Vdown=" + Vdown);
		Log.i("     LOCKED with VtuneA : " + tuneA + " VtuneB : " + tuneB);
		Log.i("     LOCKED failed = " + failed);

		// After a lock there is one more lock check and a fixed 5 s settle. failed can become
		// non-NONE again in that check.
		if(!failed.contains(ConnectionManager.Board.A) && !failed.contains(ConnectionManager.Board.B)) {
			failed = waitForLock(board, pp1, pp2, 10000/Math.sqrt(quadA.omega / 6.0), false);

			sleepMs( 5000 );
		}
		if(failed == ConnectionManager.Board.NONE) return true; else return false;
	}

	/**
	 * This method locks in PLL mode with the pA/pB loop values. It returns true as soon as a lock
	 * check reports no failure, and otherwise makes one retry.
	 */
	private boolean lockInPLL(ConnectionManager.Board board, final LockParam pA, final LockParam pB, final LockParam quadA, final LockParam quadB, double pp1, double pp2) throws IOException {
		Config config = ConfigManager.getConfig();
		double freq     = config.frequency;

		if(board.contains(ConnectionManager.Board.A)) {

			Log.i("     Set parameters for PLL A: " + pA.toString(false) + ", M2");		
			// The tune voltage starts at the midpoint of the configured range. For example, with
			// min 1 and max 14 it is set to 7.500.
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.VTUNE, String.format("%.3f", (config.phn.getvTuneMax(ConnectionManager.Board.A) + config.phn.getvTuneMin(ConnectionManager.Board.A)) / 2));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.INVERT_CHARGEPUMP, "INV");
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R1, String.format("%.0f", pA.r1));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R3, String.format("%.0f", pA.r3));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R2, String.format("%.0f", pA.r2));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_C, String.format("%d", pA.cN));

			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "PLL");
		}
		if(board.contains(ConnectionManager.Board.B)) {

			Log.i("     Set parameters for PLL B: " + pB.toString(false) + ", M2");
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.VTUNE, String.format("%.3f", (config.phn.getvTuneMax(ConnectionManager.Board.B) + config.phn.getvTuneMin(ConnectionManager.Board.B)) / 2));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.INVERT_CHARGEPUMP, "INV");
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R1, String.format("%.0f", pB.r1));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R3, String.format("%.0f", pB.r3));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R2, String.format("%.0f", pB.r2));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_C, String.format("%d", pB.cN));

			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "PLL");

		}

		// The INTERNAL_6010 reference sets both charge pumps to NORM, after the INV sent above.
		if(ConfigManager.getConfig().phn.references[0].type == Reference.Ref.INTERNAL_6010) {
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.INVERT_CHARGEPUMP, "NORM");
		}
		Board failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega / 6.0), false);
		Log.i("M2 failed lock = " + failed);


		if(failed == ConnectionManager.Board.NONE) return true;

		// In the 230–250 MHz and 480–520 MHz bands, failed locks get fixed R1/R3/R2 values before
		// the retry.
		if((freq > 230E6 && freq < 250E6) || (freq > 480E6 && freq < 520E6)) {
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.LOOP_R1, String.format("%.0f", 10E3));
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.LOOP_R3, String.format("%.0f", 25E3));
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.LOOP_R2, String.format("%.0f", 10E3));
		}
		// Only an external reference triggers the NORM retry. With any other reference, a failed
		// first lock is final.
		if(ConfigManager.getConfig().phn.references[0].type.isExternal()) {
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.INVERT_CHARGEPUMP, "NORM");
			failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega / 6.0), false);
			Log.i("M2 CP=NORM failed = " + failed);
		}
		if(failed == ConnectionManager.Board.NONE) return true; else return false;
	}

	/**
	 * This method locks in QUAD mode and returns the boards that failed the last lock check. If a
	 * stop is requested, the full board set is returned instead.
	 */
	private ConnectionManager.Board lockInQUAD(ConnectionManager.Board board, final LockParam pllA, final LockParam pllB, final LockParam quadA, final LockParam quadB, double pp1, double pp2) throws IOException {
		ConnectionManager.Board failed = board;
		boolean boardA = board.contains(ConnectionManager.Board.A);
		boolean boardB = board.contains(ConnectionManager.Board.B);

		if(boardA) Log.i("     Set parameters for QUAD A: " + quadA);
		if(boardB) Log.i("     Set parameters for QUAD B: " + quadB);

		double freq = ConfigManager.getConfig().frequency;

		// The helper voltage is fixed at 2.5 and HELP mode is entered before the loop resistors
		// are stepped.
		if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOCKHELPER_VOLT, String.format("%.1f", 2.5));
		if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOCKHELPER_VOLT, String.format("%.1f", 2.5));

		if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "HELP");
		if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "HELP");

		if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R3, String.format("%.0f", 25E3));
		if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R3, String.format("%.0f", 25E3));
		// R1 starts at 1/25 of its target value and is raised to the target later. For example,
		// 50000 becomes 2000.
		if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R1, String.format("%.0f", quadA.r1/25.));
		if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R1, String.format("%.0f", quadB.r1/25.));


		// ANALOG_1F skips the reduced-R1 phase. It sets R1 and R2 at once and checks the lock a
		// single time.
		if(ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F) {
			if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R1, String.format("%.0f", quadA.r1));
			if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R1, String.format("%.0f", quadB.r1));

			if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R2, String.format("%.0f", quadA.r2));
			if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R2, String.format("%.0f", quadB.r2));

			failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega / 6.0), true);
			Log.i("after R2 failed = " + failed);
		} else {
			// With an OCXO, the loop waits a settle time, sets the full R1, checks the lock, and
			// then sets R2.
			if(ConnectionManager.getCurrentDevice().hasOCXO()) {
				sleepMs( (int) (5000/Math.sqrt(quadA.omega / 6.0)) );

				if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R1, String.format("%.0f", quadA.r1));
				if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R1, String.format("%.0f", quadB.r1));
				
				failed = waitForLock(board, pp1, pp2, 3000/Math.sqrt(quadA.omega / 6.0), true);
				Log.i("after R1 failed  = " + failed);

				if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R2, String.format("%.0f", quadA.r2));
				if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R2, String.format("%.0f", quadB.r2));

				failed = waitForLock(board, pp1, pp2, 3000/Math.sqrt(quadA.omega / 6.0), true);
				Log.i("after R2 failed = " + failed);
			} else {
				// This band uses 220 MHz as its lower edge, while lockInPLL uses 230 MHz.
				if((freq > 220E6 && freq < 250E6) || (freq > 480E6 && freq < 520E6)) {
					sleepMs(2000);
				} else {
					sleepMs( (int) (3000/Math.sqrt(quadA.omega / 6.0)) );
				}

				if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R1, String.format("%.0f", quadA.r1));
				if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R1, String.format("%.0f", quadB.r1));

				failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega / 6.0), true);
				Log.i("after R1 failed = " + failed);

				// WAIT UNTIL NO DRIFT
				waitUntilNoDrift(board, pp1, pp2, (int) (5000/Math.sqrt(quadA.omega / 6.0)) );

				if((freq > 220E6 && freq < 250E6) || (freq > 480E6 && freq < 520E6)) {
					// In these bands, R2 is first set to ten times its value and then brought back
					// to the target below.
					if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R2, String.format("%.0f", 10 * quadA.r2));
					if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R2, String.format("%.0f", 10 * quadB.r2));
					
					failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega / 6.0), true);
					Log.i("after R2x10 failed = " + failed);
					sleepMs( (int) (5000/Math.sqrt(quadA.omega / 6.0)) );
				}
				if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R2, String.format("%.0f", quadA.r2));
				if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R2, String.format("%.0f", quadB.r2));
				
				failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega / 6.0), true);
				Log.i("after R2 failed = " + failed);

				waitUntilNoDrift(board, pp1, pp2, (int) (5000/Math.sqrt(quadA.omega / 6.0)) );
			}
		}
		// A stop request skips the rest of the sequence, including the HIGHPASS setting.
		if(checkStopMeasurement(false)) return board;

		// quad compensation done
		if(failed != ConnectionManager.Board.NONE) {
			// A failed quad lock is reported, but the sequence continues and failed is still
			// returned.
			ConfigManager.printMessage(eStat.ERR_LOCK_QUAD, failed);
		}

		sleepMs( 1000 );

		// Only board A's helper voltage is lowered to 2.3 and then to 2.2, with a plot after each
		// change.
		if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOCKHELPER_VOLT, String.format("%.1f", 2.3));
		sleepMs( 1000 );

		plotA( 8192, 32);

		if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOCKHELPER_VOLT, String.format("%.1f", 2.2));
		sleepMs(1000);
		plotA( 8192, 32);

		sleepMs(1000);
		plotA( 8192, 32);

		sleepMs(1000);
		plotA( 8192, 32);

		sleepMs(1000);

		// HIGHPASS is enabled on both boards only at the end, after the helper-voltage plots.
		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.HIGHPASS, "1");
		sleepMs( 1000 );

		return failed;
	}
}
