package dorrito.apph.meas.measurements;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

public class CalGainMeasurement extends Measurement {

	/** x axis for oscillations */
	private static APAxes timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null);
	
	/** tune voltages of both boards are valid if they differ by less than 2.5 V */
	private boolean checkTuneValid() {
		double[] tune = {0.0 , 0.0};
		tune=getTune();
		// A difference of exactly 2.5 V already counts as invalid.
		if (Math.abs(tune[0]-tune[1])<2.5) 
			return true;
		else
			return false;

	}

	/**
	 * Acquire oscillations (repeated only while no samples could be read) and check whether the signal is locked,
	 * i.e. does not exceed the ADC limits and has less than maxDev difference between minimum and maximum value.
	 * The acquired oscillation is set as time trace in ConfigManager.
	 * @param quadatureOscilloscope boolean if the second channel should also be set as time trace
	 * @param set MeasurementSettings containing sample rate, number of samples, channels
	 * @param maxDev oscillation volt
	 * @return boolean true if locked
	 */
	private boolean checkQuadrature(boolean quadatureOscilloscope, MeasurementSettings set, double maxDev) {
		double vLimitMax = +1.0;
		double vLimitMin = -1.0;

		// The limits are 90 % of the device ADC range, so a signal close to clipping already
		// counts as unlocked.
		vLimitMin = 0.9 * ConnectionManager.getCurrentDevice().getMinADCVolt();
		vLimitMax = 0.9 * ConnectionManager.getCurrentDevice().getMaxADCVolt();

		double [][][] temp = null;	// to note the oscilloscope read data

		// temp is null on the first pass, so the loop reads samples first. It analyses them on the
		// next pass and returns, and only repeats the read while no samples were returned.
		boolean quadok = true;		// to start the loop
		do {
			if (temp!=null) {
				// Below 30 MHz both channels are low-pass filtered before their extremes are
				// taken.
				if (ConfigManager.getConfig().frequency<30_000_000) {	// 30 MHz
					temp[0][1] = Helper.lowPass10Percent(temp[0][1]);
					temp[1][1] = Helper.lowPass10Percent(temp[1][1]);
				}
				// The loop stops at the first channel that fails.
				for (int ch1=0; ch1<2 && quadok; ch1++) {
					double[] tempf;
					// here analyze of the oscillations
					tempf=Helper.getExtremes(temp[ch1][1], 10);
					// These checks can only clear quadok, never set it back, so one failed channel
					// or limit marks the signal unlocked.
					quadok = (tempf[0]-tempf[1])>maxDev? false : quadok;
					quadok = (tempf[0]>vLimitMax)?false:quadok;
					quadok = (tempf[1]<vLimitMin)?false:quadok;
				}
				// The time trace is published even when the signal is not locked.
				ConfigManager.setTimeTrace(temp[0], timeAxis, -1, +1, 1);
				if (quadatureOscilloscope)
					ConfigManager.setTimeTrace(temp[1], timeAxis, -1, +1, 2);
				return quadok;
			}
						
			temp = readTimeSamples(set.N, set.div, set.ch);
		} while ( !checkStopMeasurement(false) ) ;
		// Reached only when the measurement is stopped before samples could be analysed.
		return false;
	}


	/**
	 * try to lockin HELPER/QUADRATURE with HELPER parameters passed by quadA and quadB
	 * After this has been done the measurement is done in QUADRATURE mode.
	 * If it fails to lock in QUADRATURE mode, switch to HELPER mode anyway
	 * @param pp1 passed on to the lock checks
	 * @param pp2 passed on to the lock checks
	 * @return boolean true if locked, false if not locked or aborted
	 * @throws IOException  if sending a command fails
	 */
	private boolean lockInHELPER(ConnectionManager.Board board, LockParam quadA, LockParam quadB, double pp1, double pp2) throws IOException  {

		boolean boardA = board.contains(ConnectionManager.Board.A);
		boolean boardB = board.contains(ConnectionManager.Board.B);

		double Vdown = 5.0;
		double Vup = 0.0;
		
		final double VTmax = 11.0;
		final double VTmin = 2.0;

		Log.i("* lock in HELPER");

		double[] tune = {0.0 , 0.0};
		
		if (boardA) {
			/* Set HELPER loop parameters on board A */
			Log.i("     Set parameters for HELPER A: " +quadA.toString(false));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R1, String.format("%.0f", quadA.r1));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R3, String.format("%.0f", quadA.r3));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R2, String.format("%.0f", quadA.r2));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_C, String.format("%d", quadA.cN));
			if (boardA)
				ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "HELP");
			else
				ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "QUAD");
		}
		if (boardB) {
			/* Set HELPER loop parameters on board B */
			Log.i("     Set parameters for HELPER B: "+quadB.toString(false));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R1, String.format("%.0f", quadB.r1));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R3, String.format("%.0f", quadB.r3));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R2, String.format("%.0f", quadB.r2));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_C, String.format("%d", quadB.cN));
			if (boardB)
				ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "HELP");
			else
				ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "QUAD");
		}

		tune=getTune();
		double tuneA = tune[0];
		double tuneB = tune[1];
		ConnectionManager.Board failed = board;
		// A board that is not selected counts as already locked, so the loop conditions only wait
		// on the selected boards.
		boolean lockedA = boardA ? false : true;
		boolean lockedB = boardB ? false : true;

		double VAold = 0.0;
		double VBold = 0.0;

		int count=0;
		// At most 5 up/down rounds run, each starting from a narrower voltage pair.
		while ((!lockedA || (!lockedB&&boardB)) && count<5) {
			/* Try to lock in HELPER going up */
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.LOCKHELPER_VOLT, String.format("%.1f", Vup));
			Log.i("START GO UP with V="+Vup+" VtuneA : "+tuneA+" VtuneB : "+tuneB + " LockA="+lockedA + " LockB="+lockedB);

			count++;
			int count2=0;
			// Because && binds tighter than ||, the 25-pass limit applies only to the board B
			// clause. The board A clause ends only when A locks, its tune reaches VTmax, or the
			// measurement is stopped.
			while ((tuneA < VTmax && !lockedA) || (boardB && tuneB < VTmax && !lockedB) && count2<25) {
				count2++;
				// check oscillation
				tune = getTune();
				tuneA = tune[0];
				tuneB = tune[1];
				// A board counts as locked when its tune lies strictly between 2 V and 11 V and
				// has moved less than 10 mV since the previous pass.
				lockedA=(tuneA<VTmax && tuneA>VTmin && Math.abs(tuneA-VAold)<0.01) ? true: false;
				lockedB=(tuneB<VTmax && tuneB>VTmin && Math.abs(tuneB-VBold)<0.01) ? true: false;
				if ((tuneA-VAold)<-0.1) Log.i("WARNING: oscilating A Vtune="+tuneA + " before Vtune="+VAold);
				if (boardB&&(tuneB-VBold)<-0.1) {
					Log.i("WARNING: oscilating B Vtune="+tuneB + " before Vtune="+VBold);
				}
				Log.i("----- GO UP with Vup=" +Vup+  " VtuneA : "+tuneA+" VtuneB : "+tuneB+" LockA="+lockedA + " LockB="+lockedB);

				// The lock is checked with up to 300 before the tune-based lock flags are trusted.
				failed = waitForLock(board, pp1, pp2, 300, false);
				if (lockedA || lockedB) {
					sleepMs(10);
					failed = waitForLock(board, pp1, pp2, 300, false);
					lockedA = failed.contains(ConnectionManager.Board.A) ? false:true;
					lockedB = failed.contains(ConnectionManager.Board.B) ? false:true;
					if (lockedA || (boardB&&lockedB)){
						VAold = tuneA;
						tune = getTune();
						tuneA =tune[0];
						tuneB =tune[1];
						lockedA=(tuneA<VTmax && Math.abs(tuneA-VAold)<0.01) ? true: false;
						if (lockedA) {
							// Once HELPER has settled, the board is switched to QUAD. If QUAD does
							// not hold the lock, it is put back into HELP and the sweep continues.
							ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "QUAD");
							failed = waitForLock(board, pp1, pp2, 300, false);
							lockedA = !failed.contains(ConnectionManager.Board.A);
							if (!lockedA) {
								ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "HELP");
								Log.i("A: Sorry, no");
							}
						}
						lockedB=(tuneB<VTmax && Math.abs(tuneB-VBold)<0.01) ? true: false;
						if (boardB&&lockedB) {
							ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "QUAD");
							failed = waitForLock(board, pp1, pp2, 300, false);
							lockedB = !failed.contains(ConnectionManager.Board.B);
							if (!lockedB) {
								ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "HELP");
								Log.i("B: Sorry, no");
							}
						}
					}
				}
				// The current tune is remembered so the next pass can measure the drift against
				// it.
				VAold = tuneA;
				VBold = tuneB;
				// A stop request aborts with false and leaves the boards in whatever mode they
				// reached.
				if (checkStopMeasurement(false)) {
					return false;
				}
			}
			
			if (!lockedA || (!lockedB&&boardB)) {
				/* Try to lock in HELPER going down */
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.LOCKHELPER_VOLT, String.format("%.1f", Vdown));
				tune = getTune();
				tuneA = tune[0];
				tuneB = tune[1];
				Log.i("START GO DOWN with Vdown="+Vdown+" VtuneA : "+tuneA+" VtuneB : "+tuneB + " LockA="+lockedA + " LockB="+lockedB);
				
				// The old values are reset so the first down pass counts as settled only if the
				// tune already sits within 10 mV of 0 V.
				VAold=0;
				VBold=0;
				count2=0;
				// Same precedence as the up sweep: count2<25 limits only the board B clause, and
				// the board A clause runs until A locks, its tune falls to VTmin, or a stop.
				while ((tuneA > VTmin && !lockedA) || (boardB && tuneB > VTmin && !lockedB) && count2<25) {
					count2++;
					tune = getTune();
					tuneA = tune[0];
					tuneB = tune[1];
					lockedA=(tuneA<VTmax && tuneA>VTmin && Math.abs(tuneA-VAold)<0.01) ? true: false;
					lockedB=(tuneB<VTmax && tuneB>VTmin && Math.abs(tuneB-VBold)<0.01) ? true: false;
					Log.i("----> GO DOWN with Vdown="+Vdown+" VtuneA : "+tuneA+" VtuneB : "+tuneB + " LockA="+lockedA + " LockB="+lockedB);
					failed = waitForLock(board, pp1, pp2, 300, false);
					if ((tuneA-VAold)>0.1&&(tuneA<VTmax)) Log.i("WARNING: oscilating A"); 
					if ((tuneB-VBold)>0.1&&(tuneB<VTmax)) Log.i("WARNING: oscilating B");
					if (lockedA || lockedB) {
						sleepMs(10);
						// The settle time scales with 1/sqrt(omega/6): omega=6 gives 1000,
						// omega=24 gives 500.
						failed = waitForLock(board, pp1, pp2, 1000/Math.sqrt(quadA.omega/6.0), false);
						lockedA = lockedA && !failed.contains(ConnectionManager.Board.A);
						lockedB = lockedB && !failed.contains(ConnectionManager.Board.B);
						if (lockedA || (boardB&&lockedB)){
							VAold = tuneA;
							tune = getTune();
							tuneA =tune[0];
							tuneB =tune[1];
							lockedA=(tuneA>VTmin && Math.abs(tuneA-VAold)<0.01) ? true: false;
							if (lockedA) {
								ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "QUAD");
								failed = waitForLock(board, pp1, pp2, 300, false);
								lockedA = !failed.contains(ConnectionManager.Board.A);
								if (!lockedA) {
									ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "HELP");
									Log.i("A: Sorry, no");
								}
							}
							lockedB=(tuneB>VTmin && Math.abs(tuneB-VBold)<0.01) ? true: false;
							if (boardB&&lockedB) {
								ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "QUAD");
								failed = waitForLock(board, pp1, pp2, 300, false);
								lockedB = !failed.contains(ConnectionManager.Board.B);
								if (!lockedB) {
									ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "HELP");
									Log.i("B: Sorry, no");
								}
							}
						}
					}
					VAold = tuneA;
					VBold = tuneB;
					if (checkStopMeasurement(false)) {
						return false;
					}
				}
			}

			// Stop widening as soon as every selected board is locked.
			if (lockedA && (!boardB||lockedB)) {
				break;
			} else {
				// The down and up start voltages each move a quarter of the way toward 2.6 V each
				// round. Vdown is updated first, so it still uses the old Vup. Example: Vup=0,
				// Vdown=5 gives Vdown=4.35, Vup=0.65, then Vdown=3.8625, Vup=1.1375.
				Vdown=Vdown-(2.6-Vup)*0.25;
				Vup=Vup+(2.6-Vup)*0.25;
			}
		}
		
		Log.i(" LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : Vup="+Vup + " Vdown="+Vdown);
		Log.i("     HELPER LOCKED with VtuneA : "+tuneA+" VtuneB : "+tuneB + "  failed="+failed);
		// Uses the same omega scaling with a 5000 base, e.g. 5000 for omega=6 and 2500 for
		// omega=24, truncated to int.
		waitUntilNoDrift(board, pp1, pp2, (int)(5000/Math.sqrt(quadA.omega/6.0)));
	
		/* if success, also go into quadrature */
		if (lockedA && lockedB) {
			// With both boards locked, R1 and R2 are lowered to 80 % of their HELPER values on
			// both boards.
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R1, String.format("%.0f", 0.8*quadA.r1));
			ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R2, String.format("%.0f", 0.8*quadA.r2));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R1, String.format("%.0f", 0.8*quadB.r1));
			ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R2, String.format("%.0f", 0.8*quadB.r2));
			waitUntilNoDrift(board, pp1, pp2, 1*(int)(5000/Math.sqrt(quadA.omega/6.0)));
			failed=waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega/6.0), false);
			
			waitUntilNoDrift(board, pp1, pp2, 1*(int)(5000/Math.sqrt(quadA.omega/6.0)));
			Log.i("     AND in QUAD failed= "+failed );
		}
 		// The result depends only on the last waitForLock report: true only when no board failed.
 		if (failed==ConnectionManager.Board.NONE) {
 			return true;
 		} else {
 			return false;
 		}
		

	}

}
