package dorrito.apph.meas.measurements.noisefloor;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.cm.device.APDevice;
import dorrito.cm.manager.ConnectionManager;
import java.io.IOException;

import org.jfree.data.Range;

/**
 * Noisefloor measurement. A quadrature lock is established using the loop resistances of the lock parameters.
 */
public class NoisefloorMeasurement extends Measurement {
	
	/**
	 * Time axis; the lock routine limits it to 32ms.
	 */
	private static APAxes timeAxis = new APAxes(
			Lang.get(Lang.Str.PN_TIME_XLABEL),
			Lang.get(Lang.Str.PN_TIME_YLABEL),
			ISample.eUnit.s,
			ISample.eUnit.V,
			ISample.eScale.LIN,
			ISample.eScale.LIN,
			null,
			null);

	protected boolean increaseBWneeded = false;

	protected double DELTAV = 0.0;

	/**
	 * Shared static state. Every instance reads and writes the same fields.
	 */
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


	/**
	 * Brings board A, and board B if boards contains B, into quadrature lock. Returns true only
	 * when the lock is reached before Timeout and passes the false-lock and bandwidth checks. A
	 * stop request or a failed bandwidth check returns false at once, without the R3 and
	 * helper-voltage restore at the end.
	 */
	private boolean CW_lockAPPH20G(ConnectionManager.Board boards, LockParam lpA, LockParam lpB, double crossA, double crossB, boolean ignoreBW) throws IOException {

		Config config = ConfigManager.getConfig();

		APDevice device = ConnectionHandler.getCurrentDevice();

		boolean lockB = boards.contains(ConnectionManager.Board.B);

		double VgndA = (double) getGND(0);
		double VgndB = (double) getGND(1);
		double freq = config.frequency;

		double crossAA = crossA;
		double crossBB = crossB;

		// The cross values are floored at 0.6 for the helper windows, but the raw values still go
		// to checklock.
		if (crossA < 0.6) {
			crossAA = 0.6;
		}
		if (crossB < 0.6) {
			crossBB = 0.6;
		}

		double PeakSearchUPA = 0.0, PeakSearchDOWNA = 0.0, PeakSearchUPB = 0.0, PeakSearchDOWNB = 0.0;
		// Default helper window is ±cross/4 around ground. Example: crossA 0.4 is floored to 0.6,
		// giving VgndA ±0.15.
		PeakSearchUPA = VgndA + crossAA / 4;
		PeakSearchDOWNA = VgndA - crossAA / 4;
		PeakSearchUPB = VgndB + crossBB / 4;
		PeakSearchDOWNB = VgndB - crossBB / 4;

		// Example: tune max 20 gives an upper limit of 18.5 and VtuneMin 2.0.
		double VvvcoRangeMax2 = 0.95 * device.getReference(ConnectionManager.Board.A).getReferenceTuneMax() - 0.5;
		double VtuneMin = 0.1 * device.getReference(ConnectionManager.Board.A).getReferenceTuneMax();
		double Vcenter = 7.2 + DELTAV;
		double delta = 2.0;

		Log.i("-------------------------------->  CW_lockAPPH20G  ------------------------------------------------------");
		Log.i("CW_lockAPPH20G: START VgndA : " + VgndA + " VgndB : " + VgndB + " Vcenter : " + Vcenter + " Vmax : " + VvvcoRangeMax2);


		// The reference mode is compared by equality, so high-sensitivity and low-noise settings
		// never both apply.
		boolean lowsensA = ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS;

		boolean ext = device.getReferenceMode(ConnectionManager.Board.A).isExternal();

		boolean lownoiseA = ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_LOWNOISE;

		/*
		 *  HIGH SENSITIVE reference
		 */

		if (lowsensA) {
			VtuneMin = 0.05;
			VvvcoRangeMax2 = 0.65 * device.getReference(ConnectionManager.Board.A).getReferenceTuneMax();
			Vcenter = 1.4;
			delta = 0.9;
			// High-sensitivity and low-noise widen the windows to ±cross/2.
			PeakSearchUPA = VgndA + crossAA / 2;
			PeakSearchDOWNA = VgndA - crossAA / 2;
			PeakSearchUPB = VgndB + crossBB / 2;
			PeakSearchDOWNB = VgndB - crossBB / 2;
		}

		/*
		 *  LOW NOISE
		 */

		if (lownoiseA) {
			Log.i("-------------------------------------------------------------------------------------------------------> LN LN!!");
			delta = 15.0;
			VtuneMin = 0.5;
			PeakSearchUPA = VgndA + crossAA / 2;
			PeakSearchDOWNA = VgndA - crossAA / 2;
			PeakSearchUPB = VgndB + crossBB / 2;
			PeakSearchDOWNB = VgndB - crossBB / 2;
		}
    	
    	/*
    	 *  EXT reference
    	 */

		if (ext) {
			Log.i("-------------------------------------------------------------------------------------------------------> EXT!!");
			delta = 15.0;
		}


		//lock timeout
		long Timeout = 6000;
		// Below 30 MHz the lock may take up to 25 s instead of 6 s.
		if (ConfigManager.getConfig().frequency < 3E7) Timeout = 25000;

		long t = System.currentTimeMillis();
		long lastAA = System.currentTimeMillis();
		long lastBB = System.currentTimeMillis();


		boolean lA = false, lB = false;
		boolean lBTemp = lockB;

		// ret keeps the requested boards unless the lock finishes before Timeout, so a timeout
		// returns false unless boards was NONE.
		ConnectionManager.Board ret = boards;
		ConnectionManager.Board nac = ConnectionManager.Board.NONE;
		int AB_lock_cnt = 0, AB_unlock_cnt = 0;
		double VtuneA = 0, VtuneB = 0;

		/*
		 * Lock setup
		 */

		timeAxis = new APAxes(
				Lang.get(Lang.Str.PN_TIME_XLABEL),
				Lang.get(Lang.Str.PN_TIME_YLABEL),
				ISample.eUnit.s,
				ISample.eUnit.V,
				ISample.eScale.LIN,
				ISample.eScale.LIN,
				new Range(0.0, 0.032),
				null);

		MeasurementSettings minsettingsC = new MeasurementSettings();

		// Default quadrature-check settings: N 1024, div 16, channel 2.
		minsettingsC.N = (int) Math.pow(2.0, 10.0);   //N
		minsettingsC.div = 16;   //predel
		minsettingsC.ch = 2;             //channel

		if (ConfigManager.getConfig().frequency < 3E7) {
			minsettingsC.N = (int) Math.pow(2.0, 12.0); //N
			minsettingsC.div = 16;  //predel
			if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3A)) {
				minsettingsC.N = (int) Math.pow(2.0, 12.0); //N
				minsettingsC.div = 3;  //predel
			}
		}

		// Below omega 60 both scalings apply, so N grows 64 times. Example: 1024 becomes 65536.
		if ((double) lpA.omega < 120) minsettingsC.N *= 4;
		if ((double) lpA.omega < 60) {
			minsettingsC.N *= 16;
			minsettingsC.div *= 4;
		}
		if (lownoiseA) {
			minsettingsC.div *= 16;
		}

		// High sensitivity overrides every earlier N and div choice.
		if (lowsensA) {
			minsettingsC.div = 256;
			minsettingsC.N = 256;
		}

		double r2A = lpA.r1;
		double r2B = lpB.r1;

		double r3A = 1000.0, r3B = 1000.0;  //Helpers
		// Low noise then narrows the windows back to ±cross/4, with a floor of ±0.1 V below. It
		// also forces a 25 s timeout.
		if (lownoiseA) {
			Timeout = 25000;
			PeakSearchUPA = VgndA + crossAA / 4;
			PeakSearchDOWNA = VgndA - crossAA / 4;
			PeakSearchUPB = VgndB + crossBB / 4;
			PeakSearchDOWNB = VgndB - crossBB / 4;
			r3A = 1000.0;
			r3B = 1000.0;
			if (PeakSearchUPA - VgndA < 0.1) {
				PeakSearchDOWNA = VgndA - 0.1;
				PeakSearchUPA = VgndA + 0.1;
			}
			if (PeakSearchUPB - VgndB < 0.1) {
				PeakSearchDOWNB = VgndB - 0.1;
				PeakSearchUPB = VgndB + 0.1;
			}
			// Example: r1 5000 gives helper resistance 1000.
			if ((double) lpA.omega < 600.0) {
				r3A = 0.2 * (double) lpA.r1;
				r3B = 0.2 * (double) lpB.r1;
			}
		}

		int oldval = 0;
		int oldvalB = 0;
		double[] oldtuneval = new double[2];
		oldtuneval[0] = 0.0;
		oldtuneval[1] = 0.0;
		double freqdirA = -1.0, freqdirB = -1.0;
		double oldfreqtuneA = 0.0, oldfreqtuneB = 0.0;
		double[] freqtune = new double[2];

		double UP = 0.0, UPb = 0.0;


		ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("QUAD"));
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_C.addParameter(String.format("%d", lpA.cN)));
		ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_C.addParameter(String.format("%d", lpB.cN)));
		// Helper resistance goes into both R3 and R1 first; R1 switches to lpA.r1 / lpB.r1 only
		// once a board is seen locked.
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
		ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
		ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(lpA.r2))));
		ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R2.addParameter(String.format("%.0f", LockParam.roundResistance(lpB.r2))));


		freqtune = getTune();
		VtuneA = freqtune[0];
		VtuneB = freqtune[1];

		double quad = 0.5;
		if ((crossA > 1.5) || (crossB > 1.5)) quad = 0.8;
		ConnectionManager.Board lockRet = checklock(crossA, crossB, lBTemp, minsettingsC, quad);    //Start check
		// A stop request leaves the boards in their current mode and returns false.
		if (checkStopMeasurement(false)) return false;
		//
		// HELPER SETUP
		//
		lA = lockRet.contains(ConnectionManager.Board.A) && ((VtuneA > VtuneMin) && (VtuneA < VvvcoRangeMax2));
		// A board counts as locked only if checklock reports it and its tune voltage lies strictly
		// between VtuneMin and VvvcoRangeMax2.
		lB = lockRet.contains(ConnectionManager.Board.B) && ((VtuneB > VtuneMin) && (VtuneB < VvvcoRangeMax2));

		if (lA) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpA.r1))));
		}
		if (lB) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpB.r1))));
		}

		UP = PeakSearchUPA;
		UPb = PeakSearchUPB;
		// The helper starts on the down side when the tune voltage is in the lower half of the
		// range, else on the up side.
		if (VtuneA < VvvcoRangeMax2 / 2.0) UP = PeakSearchDOWNA;
		if (VtuneB < VvvcoRangeMax2 / 2.0) UPb = PeakSearchDOWNB;
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", UP)));
		ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", UPb)));

		if (lA == false) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_MODE.addParameter("HELP"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
			ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
		}
		if (lB == false) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("HELP"));
			ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
			ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
		}

		Log.i("CW_lockAPPH20G: START with VtuneA : " + VtuneA + " VtuneB : " + VtuneB + " LockA=" + lA + " LockB=" + lB + " /  VtuneMAX=" + VvvcoRangeMax2);

		if (lA && lB) {

			if ((freq < 9.9E06) || (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS)) {
				lockRet = checklock(crossA, crossB, lBTemp, minsettingsC, 0.5);
			} else {
				lockRet = checklock(crossA, crossB, lBTemp, minsettingsC, 0.5);
			}
			if (checkStopMeasurement(false)) return false;
			lA = lockRet.contains(ConnectionManager.Board.A);
			// When B was not requested, B counts as locked here.
			lB = !lockB || lockRet.contains(ConnectionManager.Board.B);
			if (lA && lB) {
				int i = 0;
				boolean a = false;
				Log.i("CW_lockAPPH20G START: Verify lock with QUADTEST ");
				a = (checkQuadrature(lBTemp, minsettingsC, 0.2) && checkTuneValid());
				if (checkStopMeasurement(false)) return false;
				freqtune = getTune();
				VtuneA = freqtune[0];
				VtuneB = freqtune[1];
				while (i < 5) {
					a = (checkQuadrature(lBTemp, minsettingsC, 0.2) && checkTuneValid());
					if (checkStopMeasurement(false)) return false;
					sleepMs(50);
					i++;
					Log.i(i + " locked = " + a);
				}
				// The loop always runs five times, so only the last check decides.
				if (i == 5 && !a) {
					lA = false;
					lB = false;
					ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
					Log.i("CW_lockAPPH20G: NO QUAD LOCK AT START. Continue locking");
				} else Log.i("CW_lockAPPH20G: QUAD LOCKED CONFIRMED.");
			}

		}

		//----------------------------------------------------------------------------------------------
		//    LOCKING
		//----------------------------------------------------------------------------------------------

		long time = System.currentTimeMillis();

		//    EXT REFERENCE -> start in helper mode
		if (ext) {
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
			lA = false;
			lB = false;
		}

		// Runs until A is locked and B is locked or not requested, or until Timeout ms have passed
		// since time. A break after the quadrature check also leaves the loop.
		while ((lA == false || (lockB && lB == false)) && ((System.currentTimeMillis() - time) < Timeout)) {

			double[] freqtuneOLD = new double[2];
			freqtuneOLD = freqtune;
			oldfreqtuneA = freqtuneOLD[0];
			oldfreqtuneB = freqtuneOLD[1];

			freqtune = getTune();
			VtuneA = freqtune[0];
			VtuneB = freqtune[1];

			//----------------------------------------------------------------------
			//  HIGH SENSE: JUST TAKE B IN THE LOCK
			//----------------------------------------------------------------------
			if (lowsensA) {

				if ((Math.abs(VtuneA - oldfreqtuneA) < (0.02)) && ((VtuneA < VtuneMin) || (VtuneA > VvvcoRangeMax2))) {
					Log.i("CW_lockAPPH20G: STUCK A.");

					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("HELP"));
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(500.0))));
				}
				if ((Math.abs(VtuneB - oldfreqtuneB) < (0.02)) && ((VtuneB < VtuneMin) || (VtuneB > VvvcoRangeMax2))) {
					Log.i("CW_lockAPPH20G: STUCK B.");

					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("HELP"));
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(500.0))));
				}
			}

			sleepMs(10);

			double dA = Math.abs(Vcenter - VtuneA);
			double dB = Math.abs(Vcenter - VtuneB);

			// checklock is only run while at least one tune voltage lies within delta of Vcenter.
			if (dA < delta || dB < delta) { //In den Zäunen
				if ((freq < 2.99E07) || (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS)) {
					lockRet = checklock(crossA, crossB, lBTemp, minsettingsC, 0.8);
				} else {
					lockRet = checklock(crossA, crossB, lBTemp, minsettingsC, quad);
				}
				if (checkStopMeasurement(false)) return false;
				lA = lockRet.contains(ConnectionManager.Board.A) && ((VtuneA > VtuneMin) && (VtuneA < VvvcoRangeMax2));
				lB = lockRet.contains(ConnectionManager.Board.B) && ((VtuneB > VtuneMin) && (VtuneB < VvvcoRangeMax2));
			}

			if (lA) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_MODE.addParameter("QUAD"));
				ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpA.r1))));
			}
			if (lB) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("QUAD"));
				ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(lpB.r1))));
			}

			if (lA || lB) {

				freqtune = getTune();
				VtuneA = freqtune[0];
				VtuneB = freqtune[1];

				if ((freq < 2.99E07) || (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS)) {
					lockRet = checklock(crossA, crossB, lBTemp, minsettingsC, 0.8);
				} else {
					lockRet = checklock(crossA, crossB, lBTemp, minsettingsC, 0.8);
				}
				if (checkStopMeasurement(false)) return false;
				if (lA) lA = lockRet.contains(ConnectionManager.Board.A) && ((VtuneA > VtuneMin) && (VtuneA < VvvcoRangeMax2));
				if (lB) lB = lockRet.contains(ConnectionManager.Board.B) && ((VtuneB > VtuneMin) && (VtuneB < VvvcoRangeMax2));

				if (lA) Log.i("CW_lockAPPH20G:  A now locked  in Quad : Vtune=%.2f", VtuneA);
				if (lB) Log.i("CW_lockAPPH20G:  B now locked  in Quad : Vtune=%.2f", VtuneB);
				else Log.i("CW_lockAPPH20G:  B NOT locked  in Quad : Vtune=%.2f", VtuneB);


				//Check if both have the same Vcontrol ?
				if (Math.abs(VtuneA - VtuneB) > delta) {
					lA = false;
					lB = false;
					Log.i("CW_lockAPPH20G:  tune A/B different : VtuneA/B=%.2f  / %.2f", VtuneA, VtuneB);
				}
				if (!lA) {
					ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_MODE.addParameter("HELP"));
					ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
					ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
				}
				if (!lB) {
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_MODE.addParameter("HELP"));
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
				}
			}

			if (lA && lB) {

				Log.i("CW_lockAPPH20G: VERIFY LOCK WITH QUADTEST :  " + minsettingsC.toString() + " -> " + minsettingsC.getMeasurementTimeS() + "s");
				sleepMs(300);

				int i = 0;
				boolean a = false;
				if ((freq < 2.99E07) || (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS)) {
					a = checkQuadrature(lBTemp, minsettingsC, 0.8);
				} else {
					a = checkQuadrature(lBTemp, minsettingsC, 0.2);
				}
				if (checkStopMeasurement(false)) return false;
				// Retries up to five times, waiting 1500/omega ms each. Example: omega 100 gives
				// 15 ms. Five failures put both boards back into helper mode with the helper
				// resistances.
				while (i < 5 && a == false) {
					sleepMs((int) (1500.0 / (double) lpA.omega));
					i++;
					if ((freq < 2.99E07) || (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS)) {
						a = checkQuadrature(lBTemp, minsettingsC, 0.8);
					} else {
						a = checkQuadrature(lBTemp, minsettingsC, 0.2);
					}
					if (checkStopMeasurement(false)) return false;
					Log.i("    " + i + " locked = " + a);
				}
				if (i == 5 && a == false) {
					lA = false;
					lB = false;
					ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
					ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
					ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
					ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
					Log.i("ERROR: NO QUAD LOCKED. Continue locking");

				} else {
					Log.i(" QUAD LOCKED CONFIRMED.");
					break;
				}
			}


			long zzz = System.currentTimeMillis();

			//////////////////////////////////////////////////////////////////////////////////////////////////////
			//  LOCK HELPERS
			//////////////////////////////////////////////////////////////////////////////////////////////////////
			if (VtuneA > VvvcoRangeMax2) {
				// Lock helper for A with tune above range. If the helper is not yet on the lower
				// side, or more than 1 s has passed, the up voltage is first widened by 1/5 (at
				// most once per second). It is then applied and pulled back 1/10 toward ground.
				// Example: VgndA 2.5, PeakSearchUPA 2.7 gives a widened 2.74, UP 2.74, then 2.716
				// kept for the next pass.
				if (UP < VgndA || ((zzz - lastAA) > 1000)) {
					Log.i("CHECK VOLTAGE RANGES:  tA=" + (zzz - lastAA) + " tB =" + (zzz - lastBB));
					if (((zzz - lastAA) > 1000)) {
						if (UP > VgndA) {
							lastAA = zzz;
							PeakSearchUPA = PeakSearchUPA + (PeakSearchUPA - VgndA) / 5.0;
						}
					}

					UP = PeakSearchUPA;
					PeakSearchUPA = PeakSearchUPA - (PeakSearchUPA - VgndA) / 10.0;
					Log.i("go DOWN A Vup=" + PeakSearchDOWNA + " Vdown=" + PeakSearchUPA + " r3a=" + r3A);
					// The helper voltage is sent only while A is unlocked; R3 below is sent in
					// either case.
					if (lA == false)
						ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", UP)));
				}

				ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));

			}
			// Mirror of the branch above for tune below VtuneMin, using the down voltage. Example:
			// VgndA 2.5, PeakSearchDOWNA 2.3 gives 2.26, UP 2.26, then 2.284.
			if (VtuneA < VtuneMin) {
				if (UP > VgndA || ((zzz - lastAA) > 1000)) {
					Log.i("CHECK VOLTAGE RANGES:  tA=" + (zzz - lastAA) + " tB =" + (zzz - lastBB));
					if (((zzz - lastAA) > 1000)) {
						if (UP < VgndA) {
							lastAA = zzz;
							PeakSearchDOWNA = PeakSearchDOWNA - (VgndA - PeakSearchDOWNA) / 5.0;
						}
					}

					UP = PeakSearchDOWNA;
					PeakSearchDOWNA = PeakSearchDOWNA + (VgndA - PeakSearchDOWNA) / 10.0;
					Log.i("go UP A Vup=" + PeakSearchDOWNA + " Vdown=" + PeakSearchUPA + " r3a=" + r3A);
					if (lA == false)
						ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", UP)));
				}

				ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3A))));
			}
			if (VtuneB > VvvcoRangeMax2) {
				if (UPb < VgndB || ((zzz - lastBB) > 1000)) {
					Log.i("CHECK VOLTAGE RANGES:  tA=" + (zzz - lastAA) + " tB =" + (zzz - lastBB));
					if (((zzz - lastBB) > 1000)) {
						if (UPb > VgndB) {
							lastBB = zzz;
							PeakSearchUPB = PeakSearchUPB + (PeakSearchUPB - VgndB) / 5.0;
						}
					}
					UPb = PeakSearchUPB;
					PeakSearchUPB = PeakSearchUPB - (PeakSearchUPB - VgndB) / 10.0;
					Log.i("go DOWN B Vup=" + PeakSearchDOWNB + " Vdown=" + PeakSearchUPB + " r3b=" + r3B);
					if (lB == false)
						ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", UPb)));
				}

				ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));

			}
			if (VtuneB < VtuneMin) {
				if (UPb > VgndB || ((zzz - lastBB) > 1000)) {
					Log.i("CHECK VOLTAGE RANGES:  tA=" + (zzz - lastAA) + " tB =" + (zzz - lastBB));
					if (((zzz - lastBB) > 1000)) {
						if (UPb < VgndB) {
							lastBB = zzz;
							PeakSearchDOWNB = PeakSearchDOWNB - (VgndB - PeakSearchDOWNB) / 5.0;
						}
					}
					UPb = PeakSearchDOWNB;
					PeakSearchDOWNB = PeakSearchDOWNB + (VgndB - PeakSearchDOWNB) / 10.0;
					Log.i("go UP B Vup=" + PeakSearchDOWNB + " Vdown=" + PeakSearchUPB + " r3b=" + r3B);
					if (lB == false)
						ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", UPb)));
				}

				ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(r3B))));
			}

			if (checkStopMeasurement(false)) return false;
        }
        
        //
        //   End LOCKING
        //

		if ((System.currentTimeMillis() - time) < Timeout) {

			Log.i((System.currentTimeMillis() - t) + " LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : ");

			//FALSE LOCK TEST
    		ret=ConnectionManager.Board.NONE;
    		freqtune = getTune();
			VtuneA = freqtune[0];
			VtuneB = freqtune[1];

			if (lockB) {
				// False lock: locked boards whose tunes differ by more than 20% of VvvcoRangeMax2.
				// Example: max 18.5 allows 3.7 V difference. ret becomes BOTH, so the call returns
				// false.
				if (Math.abs(VtuneA - VtuneB) > (0.2) * VvvcoRangeMax2) {

					lA = false;
					lB = false;

					if (VtuneA > VtuneMin && (VtuneA < VvvcoRangeMax2)) lA = true;
					if (VtuneB > VtuneMin && (VtuneB < VvvcoRangeMax2)) lB = true;

					Log.i("ERROR: FALSE LOCK DETECTED  tuneA=" + VtuneA + " tuneB=" + VtuneB);
					ret = ConnectionManager.Board.BOTH;
				}
			}

			//Set gain to zero again from helper mode
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.getGainCommand().addParameter(String.format("%.1f", 0.0)));
			if (device.getReferenceMode(ConnectionManager.Board.A).isExternal()) {
				double compuMeasurementTimet = CurrentStatus.minimal.getMeasurementTimeS();
				long t0l = System.currentTimeMillis();
				Log.i("wait to stabilize for " + (2.0 * compuMeasurementTimet) + " secs");
				// Keeps running quadrature checks for one measurement time of
				// CurrentStatus.minimal, sleeping 300 ms between checks.
				while ((System.currentTimeMillis() - t0l) < (1000.0 * compuMeasurementTimet)) {
					checkQuadrature(lBTemp, minsettingsC, 0.2);
					sleepMs(300);
				}
			}

			// Above 9.9 MHz an unstable lock sets increaseBWneeded and returns false so the caller
			// can retry with more bandwidth.
			if ((freq > 9.9E06) && ignoreBW == false) {  //check lock stability above 9.9 MHz

				if (checkBWincreaseNeeded(minsettingsC)) {
					Log.i(" LOCK is not stable. Increase BW");
					increaseBWneeded = true;
					return false;
				}
			}

		}

		// R3 returns to r1 and the helper voltage to ground on success and on timeout alike.
		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(lpA.r1))));
		ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOOP_R3.addParameter(String.format("%.0f", LockParam.roundResistance(lpB.r1))));

		ConnectionHandler.sendCommand(ConnectionManager.Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", VgndA)));
		ConnectionHandler.sendCommand(ConnectionManager.Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", VgndB)));

		Log.i(" QUADLOCK true / failed Boards = " + ret);

		if (ret == ConnectionManager.Board.NONE) {
			return true;
		} else {
			return false;
		}

	}

}
