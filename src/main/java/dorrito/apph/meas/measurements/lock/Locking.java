/*
 * Locks the channel PLLs of the analog boards onto the measured beat. It computes a loop filter,
 * programs it over SCPI, then drives a lock-helper voltage until the beat disappears from captured
 * time traces. performLock_20G is the entry point: it gets resistor, capacitor index and natural
 * frequency per channel from getLockParameter20G and hands them to lockInAPPH20G. That method
 * picks the pulse path or one of three CW search routines by analog board and reference mode, and
 * the outer loop retries with a wider bandwidth when a try fails. The search routines share
 * checklock, checkQuadrature, checkTuneValid and checkBWincreaseNeeded, which all read raw samples
 * through readTimeSamples and push the traces to the GUI. State is shared through static fields:
 * published loop frequency, damping and tune voltages, the increaseBWneeded verdict passed from a
 * search routine back to the retry loop, and BEATA/BEATB and timeAxis, which checks write and
 * later steps read.
 */
package dorrito.apph.meas.measurements.lock;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.meas.measurements.PhNMeasurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice;
import dorrito.cm.log.Level;
import dorrito.cm.log.Logger;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.gui.component.eStat;

import java.io.IOException;

import org.jfree.data.Range;


/**
 * Only static members, so the fields below act as one lock state shared by the whole program.
 */
public class Locking {

		public static final int MAX_TRY = 2;
		public static final double OFFSET_PPM = 20e-6;
		private static final int DIV_TIME_MIN = 1, DIV_TIME_MAX = 256;
		public static boolean checkPhaseAfterLocking = true;
		/**
		 * Loop frequency (omega/2π) and damping per channel from the last successful
		 * performLock_20G, plus the tune voltage read back after lock. The tune voltages start at
		 * -100, but resetLoopParameter sets all six values to 0 at the start of every lock run.
		 */
		public static double loopFnA, loopZetaA, loopFnB, loopZetaB, lockedVTuneA = -100, lockedVTuneB = -100;
		/**
		 * increaseBWneeded is set by a search routine when checkBWincreaseNeeded still sees a beat
		 * after lock. performLock_20G then applies an extra factor 1.3 to the next bandwidth and
		 * clears the flag.
		 */
		public static boolean increaseBWneeded = false, lockedA = false, lockedB = false;
		/**
		 * DELTAV shifts the 7.20 V tune center used by the CW search routines. Rfilter is a series
		 * resistance that getLockParameter20G subtracts before rounding R1 and adds back
		 * afterwards. That method resets it to 100 on every call, so an outside assignment lasts
		 * only until the next filter calculation.
		 */
		public static double DELTAV = 0, Rfilter = 100.0;
		
		/**
		 * Time axis for the lock traces. Each search routine replaces it with a 0..32e-3 range,
		 * and checklock replaces it with the real capture span. checkQuadrature plots against
		 * whichever was set last.
		 */
		private static APAxes timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL),
				Lang.get(Lang.Str.PN_TIME_YLABEL), eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null);		
		/**
		 * Beat rate per channel from the latest checklock: periods counted in the trace divided by
		 * N*div/250,000,000. Only July20_CW_lockAPPH20G reads these, to pick R3 against the
		 * sensitivity.
		 */
		private static double BEATA=0, BEATB=0;

		/**
		 * Runs up to maxTries lock attempts and returns true only when a search routine reports
		 * lock; after the last failure it stops the measurement. The beats feed the phase-detector
		 * gain (half the beat) in the filter calculation and the lock thresholds in the checks. On
		 * success the loop parameters and tune voltages are written to the static fields.
		 */
		public static boolean performLock_20G(MeasurementCommunication communication, Board board,
				double beatA_MHz, double beatB_MHz) throws IOException {
			resetLoopParameter();
			boolean useBoardA = board.contains(Board.A);
			boolean useBoardB = board.contains(Board.B);

			// Config is refreshed and fetched once here. getLockParameter20G later overwrites its
			// bandwidth field, and the failure branch below reads that value back.
			ConfigManager.refreshConfig(GuiUpdate.ALL);
			Config config = ConfigManager.getConfig();
			// Starting bandwidth. On the first try getLockParameter20G ignores it, because
			// whileDone is false and it derives its own value from the device.
			double bwPLL = 0.5;
			double vTuneGuess1 = 0;
			
			LockParam lockParameter_AnalogA = null, lockParameter_AnalogB = null;
			boolean locked = false;
			boolean whileDone = false;
			double factBW = 1.0;
			int count = 0;

			// A ratio outside 0.8..1.2 only logs a warning. For example, 10 MHz against 8 MHz
			// gives 1.25, which warns, but locking continues.
			if (board == Board.BOTH && ((beatA_MHz / beatB_MHz) > 1.2 || (beatA_MHz / beatB_MHz) < 0.8)) {
				Log.w("ERROR: Beats on Ch2 unequal!!  Try anyways..");
			}

			int maxTries;
			// Pulsed signals get nine tries, continuous ones three. The last try is flagged to
			// lockInAPPH20G so that it skips the bandwidth-stability check.
			if (config.getSigDetConfig().plsEn && config.isPulseDetected())
				maxTries = 9;
			else
				maxTries = 3;
			
			while (!locked && count < maxTries) {
				count++;
				// Channel A drives the bandwidth choice. whileDone is false only before the first
				// failure, so later tries use the widened bwPLL set at the end of this loop.
				lockParameter_AnalogA = getLockParameter20G(config.getAdvMeasConfig().getSens(Board.A), beatA_MHz,
						bwPLL, factBW, whileDone);
				if (lockParameter_AnalogA == null)
					break;

				if (useBoardB) {
					// Channel B is seeded with A's loop frequency omega/2π and whileDone=true, so
					// it aims for the same bandwidth. With one board, B refers to A's object, so
					// later writes to omega reach both.
					lockParameter_AnalogB = getLockParameter20G(config.getAdvMeasConfig().getSens(Board.B), beatB_MHz,
							lockParameter_AnalogA.omega / (2 * Math.PI), 1.0, true);
				} else
					lockParameter_AnalogB = lockParameter_AnalogA;
				if (lockParameter_AnalogB == null)
					break;

				// Bandwidths more than 10 percent apart, relative to A, trigger a recomputation of
				// both from channel B's sensitivity and beat, each seeded with the other's
				// frequency. Example: omegas of 600 and 680 differ by 80/600 = 13 percent.
				if (Math.abs(lockParameter_AnalogA.omega - lockParameter_AnalogB.omega)
						/ lockParameter_AnalogA.omega > 0.1) {
					lockParameter_AnalogA = getLockParameter20G(config.getAdvMeasConfig().getSens(Board.B),
							beatB_MHz, lockParameter_AnalogB.omega / (2 * Math.PI), 1.0, true);
					lockParameter_AnalogB = getLockParameter20G(
							config.getAdvMeasConfig().getSens(Board.B), beatB_MHz,
							lockParameter_AnalogA.omega / (2 * Math.PI), 1.0, true);
				}

				vTuneGuess1 = lockParameter_AnalogA.omega / (2 * Math.PI);
				// both boards must use the same loop capacitor
				while (lockParameter_AnalogA.cN != lockParameter_AnalogB.cN) {
					// Each pass asks for a 10 percent higher frequency on A and matches B to it.
					// This changes the resistances until both channels pick the same capacitor
					// index.
					vTuneGuess1 = lockParameter_AnalogA.omega / (2 * Math.PI) * 1.1;
					lockParameter_AnalogA = getLockParameter20G(config.getAdvMeasConfig().getSens(Board.A),
							beatA_MHz, vTuneGuess1, factBW, true);
					lockParameter_AnalogB = getLockParameter20G(config.getAdvMeasConfig().getSens(Board.B),
							beatB_MHz, lockParameter_AnalogA.omega / (2 * Math.PI), 1.0, true);
				}

				// For pulsed signals the instrument's automatic loop setting is switched off and
				// the loop bandwidth is sent as omega/(2π) in whole units; omega 628.3 sends 100.
				if (config.getSigDetConfig().plsEn
						&& config.isPulseDetected()) {
					ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LOOP_AUTO.addParameter("0"));
					ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LOOP_BW
							.addParameter(
									String.format("%.0f", 0.5 * lockParameter_AnalogA.omega / Math.PI)));
				}

				ConfigManager
						.printRawMessage(String.format("PLL CH1: " + lockParameter_AnalogA));
				if (useBoardB)
					ConfigManager
							.printRawMessage(String.format("PLL CH2: " + lockParameter_AnalogB));

				ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board,
						lockParameter_AnalogA.cN, lockParameter_AnalogA.r1, lockParameter_AnalogA.r2,
						lockParameter_AnalogA.omega / (2 * Math.PI));

				// A user stop here returns false before any filter is programmed, and
				// stopMeasurement is not called.
				if (communication.checkStopMeasurement(false))
					return false;

				// From the second try on, an A bandwidth that is not positive or exceeds A's
				// sensitivity is reported as an error, but the attempt still proceeds.
				if (useBoardA && whileDone) {
					if (lockParameter_AnalogA.omega / (2 * Math.PI) <= 0.0 || lockParameter_AnalogA.omega / (2 * Math.PI) > config.getAdvMeasConfig().getSens(Board.A)) {
						ConfigManager.printMessage(eStat.ERR_CALCULATE_LOOP, Board.A);
					}
				}

				
				// Wall-clock time of the lock step alone, logged in seconds.
				long time = System.currentTimeMillis();
										
				ConfigManager.printMessage(eStat.START_LOCK_HELPER, board);

				// count == maxTries marks the final attempt.
				locked = lockInAPPH20G(communication, board, lockParameter_AnalogA, lockParameter_AnalogB, beatA_MHz, beatB_MHz, (count == maxTries));

				long time2 = System.currentTimeMillis();
				ConfigManager.printRawMessage(String.format("--> Time elapsed for lock only: %.3fs", (double) (time2 - time) / 1e3));
				if (locked)
					ConfigManager.printMessage(eStat.DONE_LOCK_HELPER, board, (double) (time2 - time) / 1e3);

				if (communication.checkStopMeasurement(false))
					return false;

				if (!locked) {
					Log.w("#" + count + "  ERROR: no lock, increasing BW!!");
					ConfigManager.printMessage(eStat.ERR_LOCK_HELPER, board, (double) (time2 - time) / 1e3);
					whileDone = true;
					// The next bandwidth starts from the value getLockParameter20G stored in the
					// config (omega/6.28 of this try). It is multiplied by 1.3, doubled if still
					// below 6, multiplied by 1.3 again if the search asked for it, and capped at
					// 500. Example: 4 becomes 5.2, then 10.4, then 13.52 with increaseBWneeded
					// set.
					bwPLL = config.getAdvMeasConfig().bwPLL * 1.3;
					if (bwPLL < 6.0)
						bwPLL = bwPLL * 2;
					if (increaseBWneeded)
						bwPLL = bwPLL * 1.3;
					if (bwPLL > 500.0)
						bwPLL = 500.0;

					factBW = 1.0;

					// The flag is consumed here, so a stability verdict affects only the next try.
					increaseBWneeded = false;
				}
			}

			// Reached after maxTries failures, or when a filter calculation returned null and
			// broke the loop.
			if (!locked) {
				// stopMeasurement is called only on this final failure path.
				communication.stopMeasurement();
				ConfigManager.printMessage(eStat.ERR_LOCK_PROCESS, Board.BOTH);
				return false;
			}
			else {

				// Logs fn using 6.28 in place of 2π, so the printed value differs slightly from
				// loopFnA.
				Logger.info("#" + count + "  finished locking: fn=%.1f Hz ", lockParameter_AnalogA.omega / 6.28);
				if (useBoardA) {
					loopFnA = lockParameter_AnalogA.omega / (2 * Math.PI);
					// Damping is recovered from the rounded filter as R2*C*omega/2, the inverse of
					// how getLockParameter20G sized R2 from zeta. Example: R2 = 15924, C = 1e-6
					// and omega = 62.8 give about 0.5.
					loopZetaA = lockParameter_AnalogA.r2 * lockParameter_AnalogA.getC() * lockParameter_AnalogA.omega / 2;
					// The tune query is addressed to Board.NONE, so the analog board is selected
					// first and the value read is stored for that board.
					ConnectionHandler.sendCommand(Board.A, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
					lockedVTuneA = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asDouble();
				}

				if (useBoardB) {
					loopFnB = lockParameter_AnalogB.omega / (2 * Math.PI);
					loopZetaB = lockParameter_AnalogB.r2 * lockParameter_AnalogB.getC() * lockParameter_AnalogB.omega / 2;
					ConnectionHandler.sendCommand(Board.B, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
					lockedVTuneB = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_VTUNE).asDouble();
				}

				// With pulse detection the published damping is fixed at 0.7 for both channels,
				// overriding the values computed above.
				if (config.getSigDetConfig().plsEn
						&& config.isPulseDetected()) {
					loopZetaB = 0.7;
					loopZetaA = 0.7;
				}

			}

			return true;
		}

		/**
		 * Sizes a loop filter for one channel. It picks a target bandwidth, then walks the
		 * capacitor list from index 3 down until R1 = Kd*Kvco/(omegaN²*C) and R2 =
		 * 2*zeta/(omegaN*C) both fall in range. It rounds both values and returns them with the
		 * natural frequency they actually give. It returns null when the firmware capacitor query
		 * yields nothing. As side effects it writes the config bandwidth and refreshes the GUI.
		 */
		private static LockParam getLockParameter20G(double sens, double beat_MHz, double bwPLL, double factBW,
				boolean whileDone) {
			// A non-positive sensitivity falls back to 10, so the gains stay positive and the
			// square roots below stay real.
			if (sens <= 0.0)
				sens = 10.0;
			APDevice dev = ConnectionHandler.getCurrentDevice();
			// Kvco = 2π*sens and Kd = half the beat. For sens 10 and a 1 MHz beat, kLoop =
			// 0.5*62.83 = 31.4.
			double kvco = 1.0 * sens * 2 * Math.PI;
			double kd = beat_MHz / 2;
			double kLoop = kd * kvco;
			double[] cList;
			// Firmware 0.4.92 or newer reports the capacitor values as a comma-separated list;
			// older firmware uses the array stored with the analog board. A non-numeric entry
			// makes Double.parseDouble throw NumberFormatException. The list must hold at least
			// four values, because the search starts at cList[3].
			if (APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.92")) {
				String loopCList = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_LOOPC_LIST).asString();
				if (loopCList == null) {
					Logger.log(Level.WARNING, "Can't lock parameter because %s returned nothing",
							SCPI.QRY_LOOPC_LIST.getCommand());
					return null;
				}
				String[] values = loopCList.split(",");
				cList = new double[values.length];
				for (int i = 0; i < values.length; i++)
					cList[i] = Double.parseDouble(values[i]);
			} else {
				cList = ConnectionHandler.getCurrentDevice().getAnalogBoard().getCArray();
			}
			Config config = ConfigManager.getConfig();
			double r1_Ohm = 0, r2_Ohm = 0;
			Rfilter = 100.0;
			// Only the first try derives a default bandwidth; later tries keep the bwPLL passed
			// in. In the blocks below, each later match overrides earlier ones.
			if (!whileDone) {
				// Starting guess sqrt(Kvco/30); for sens 10 this is sqrt(62.83/30) = 1.45.
				bwPLL = Math.sqrt(kvco / 30);
				Logger.info("getLockParameter20G: " + dev.getReferenceMode(Board.A));
				// With an external reference, a bandwidth under 1 becomes 0.5.
				if (dev.getReferenceMode(Board.A) == APDevice.ReferenceMode.EXTERNAL && bwPLL < 1.0)
					bwPLL = 0.5;
				// The frequency tiers run from high to low, so the lowest matching threshold wins.
				// At 1e8 Hz the standard mode gives 40, or 10 on 3C and newer boards.
				if (dev.getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_STANDARD) {
					bwPLL = 100;
					if (config.frequency < 5e9)
						bwPLL = 50;
					if (config.frequency < 2e8)
						bwPLL = 40;
					if (config.frequency < 5e7)
						bwPLL = 5;
					if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3C)) {
						bwPLL = 40;
						if (config.frequency < 5e9)
							bwPLL = 20;
						if (config.frequency < 1.3e9)
							bwPLL = 10;
						if (config.frequency < 5e7)
							bwPLL = 5;
					}
				}
				// In low-noise mode, pulse settings raise the bandwidth to 15, but any frequency
				// below 2e9 sets it back to 5, and below 2e7 to 1.
				if (dev.getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_LOWNOISE) {
					bwPLL = 5;
					if (config.getSigDetConfig().plsEn)
						bwPLL = 15;
					if (config.frequency < 2e9)
						bwPLL = 5;
					if (config.frequency < 2e8)
						bwPLL = 5;
					if (config.frequency < 2e7)
						bwPLL = 1;
				}
				// On 3C and newer boards this replaces every value chosen above with
				// sqrt(kLoop/30), clamped to 15, with values under 1 set to 0.5. Example: kLoop
				// 31.4 gives 1.02; kLoop 9000 gives 17.3, which is clamped to 15.
				if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3C)) {
					bwPLL = Math.sqrt(kLoop / 30);
					if (bwPLL < 1.0)
						bwPLL = 0.5;
					if (bwPLL > 15.0)
						bwPLL = 15.0;
					if (config.getSigDetConfig().plsEn && config.isPulseDetected()) {
						// Pulse case: sqrt(kLoop/9.4e-6/25000)/6.28, capped at 30. kLoop 31.4
						// gives sqrt(133.6)/6.28 = 1.84.
						bwPLL = Math.sqrt(kLoop / 9.4e-6 / 25000) / 6.28;
						if (bwPLL > 30.0)
							bwPLL = 30.0;
					}
				}
			}
			// Damping target: 0.5 by default, 0.7 for external references, 0.3 for low-noise, and
			// 3.0 for detected pulses (0.7 on 3C boards). Later checks override earlier ones.
			double zeta = 0.5;
			if (dev.getReferenceMode(Board.A).isExternal())
				zeta = 0.7;
			if (dev.getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_LOWNOISE)
				zeta = 0.3;
			if (config.getSigDetConfig().plsEn && config.isPulseDetected()) {
				zeta = 3.0;
				if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3C))
					zeta = 0.7;
			}
			// cN is a 1-based capacitor index; 4 selects cList[3], the first one tried.
			int cN = 4;
			// With autoPLL off, the configured bandwidth replaces both the computed and the
			// passed-in value. With autoPLL on, the chosen value is written back to the config.
			if (!ConfigManager.getConfig().getAdvMeasConfig().autoPLL)
				bwPLL = config.getAdvMeasConfig().bwPLL;
			else
				config.getAdvMeasConfig().bwPLL = bwPLL;
			// The bandwidth is clamped to 0.25..500 whatever its source.
			if (bwPLL > 500.0)
				bwPLL = 500.0;
			if (bwPLL < 0.25)
				bwPLL = 0.25;
			// After a failed pulsed try the filter is not recalculated. Fixed values 10, 10, 10
			// with capacitor index 4 and omega = 2π*bwPLL are returned, and the final config
			// update and refresh below are skipped.
			if (whileDone && config.getSigDetConfig().plsEn && config.isPulseDetected())
				return new LockParam(10.0, 10.0, 10.0, cN, bwPLL * 2 * Math.PI);

			double zetaUsed = 0;
			boolean filterFound = false;
			// omegaN uses 6.28 for 2π; bwPLL 10 gives 62.8.
			double omegaN = 6.28 * bwPLL * factBW;
			Logger.info("getLockParameter20G: Find Filter for   sens=" + sens + " Kd=" + kd + " fn=" + omegaN / 6.3 + " Zeta=" + zeta);
			// try the loop capacitors from the largest down until R1 and R2 are in range
			while (!filterFound && cN > 0) {
				// Worked case: kLoop 31.4, omegaN 62.8 and a capacitor value of 1e-6 give R1 =
				// 31.4/3944/1e-6 ≈ 7962. With zeta 0.5, R2 = 1/62.8/1e-6 ≈ 15924. Both are inside
				// the accepted window, so the first capacitor is kept.
				double c = cList[cN - 1] / 1.0;
				zetaUsed = zeta;
				r1_Ohm = kLoop / omegaN / omegaN / c;
				// R1 above 100 k is pulled to exactly 100 k by raising omegaN by sqrt(R1/100k),
				// since R1 falls with omegaN squared. If R2 at the new omegaN would still exceed
				// 100 k, omegaN is raised again by that ratio and R1 is recomputed.
				if (r1_Ohm > 100000.0) {
					omegaN = omegaN * Math.sqrt(r1_Ohm / 100000.0);
					r1_Ohm = kLoop / omegaN / omegaN / c;
					double r2_Test = 2 * zetaUsed / omegaN / c;
					if (r2_Test > 100000.0) {
						omegaN = omegaN * r2_Test / 100000.0;
						r1_Ohm = kLoop / omegaN / omegaN / c;
						Logger.info("r1 & r2 > RMAX-->   sens=" + sens + " Kd=" + kd + " fn=" + omegaN / 6.3 + " Zeta=" + zeta);
					}
					Logger.info("r1>RMAX-->   sens=" + sens + " Kd=" + kd + " fn=" + omegaN / 6.3 + " Zeta=" + zeta);
				}
				r2_Ohm = 2 * zetaUsed / omegaN / c;
				// An R2 between 100 k and 200 k is brought to 100 k by scaling omegaN. If that
				// leaves R1 between 400 and 800, omegaN is lowered so R1 becomes exactly 800, and
				// R2 is recomputed. An R2 of 200 k or more is left for the validity test below.
				if (r2_Ohm > 100000.0 && r2_Ohm < 200000.0) {
					omegaN = omegaN * r2_Ohm / 100000.0;
					r1_Ohm = kLoop / omegaN / omegaN / c;
					if (r1_Ohm < 800.0 && r1_Ohm > 400.0) {
						omegaN = omegaN * Math.sqrt(r1_Ohm / 800.0);
						r1_Ohm = kLoop / omegaN / omegaN / c;
					}
					r2_Ohm = 2 * zetaUsed / omegaN / c;
					Logger.info("r2>RMAX-->   sens=" + sens + " Kd=" + kd + " fn=" + omegaN / 6.3 + " Zeta=" + zeta);
				}
				// R2 between 200 and 400 is raised to 400, which then passes the R2 > 300 test.
				if (r2_Ohm > 200.0 && r2_Ohm < 400.0)
					r2_Ohm = 400.0;
				factBW = 1.0;
				// The filter is valid only with R1 in (500, 100000.1] and R2 in (300, 100000.1].
				// Otherwise omegaN is restored from bwPLL and the next smaller capacitor index is
				// tried.
				if (r1_Ohm > 500.0 && r1_Ohm <= 100000.1 && r2_Ohm > 300.0 && r2_Ohm <= 100000.1) {
					Logger.info("getLockParameter20G: VALID LF: C=" + c + "  und R1=" + r1_Ohm + "  und R2=" + r2_Ohm + " z="
							+ r2_Ohm * cList[cN - 1] * omegaN / 2);
					filterFound = true;
				} else {
					Logger.info("getLockParameter20G: INVALID LF: C=" + c + "  und R1=" + r1_Ohm + "  und R2=" + r2_Ohm + " z="
							+ r2_Ohm * cList[cN - 1] * omegaN / 2);
					factBW = 1.0;
					omegaN = 6.28 * bwPLL * factBW;
					cN--;
				}
			}
			// No capacitor passed: index 1 is used with the R1 and R2 left by the last pass. The
			// exception is an R1 under 400, which is replaced by the rounded 250, and omegaN and
			// R2 are then derived again from it.
			if (cN == 0) {
				cN = 1;
				if (r1_Ohm < 400.0) {
					r1_Ohm = LockParam.roundResistance(250.0);
					// Example: kLoop 31.4 and C = 1e-6 with R1 = 250 give omegaN = sqrt(125600) ≈
					// 354.
					omegaN = Math.sqrt(kLoop / r1_Ohm / cList[cN - 1]);
					r2_Ohm = LockParam.roundResistance(2 * zetaUsed / omegaN / cList[cN - 1]);
				}
				Log.w("WARNING: NO FILTER FOUND. Using last LOOP FILTER QUAD sens=" + sens + " fact=" + factBW + " fn=" + omegaN / 6.3
						+ " C=" + cN + "  und R1=" + r1_Ohm + "  und R2=" + r2_Ohm + " z=" + r2_Ohm * cList[cN - 1] * omegaN / 2);
			}
			// Rfilter is taken off before rounding and added back afterwards, so only the
			// remaining part of R1 is rounded. omega is then recomputed from the rounded R1, so
			// the returned frequency matches the programmed values.
			double r1_Rounded = LockParam.roundResistance(r1_Ohm - Rfilter);
			double r2_Rounded = LockParam.roundResistance(r2_Ohm);
			double omega = Math.sqrt(kLoop / (r1_Rounded + Rfilter) / cList[cN - 1]);
			Logger.info("getLockParameter20G: ---> USE LOOP FILTER (sens=" + sens + " Kd=" + kd + " fn=" + omega / 6.3 + "): C="
					+ cN + " / R1=" + r1_Rounded + " / R2=" + r2_Rounded + " ZETA="
					+ r2_Rounded * cList[cN - 1] * omega / 2);
			// The config bandwidth is overwritten with omega/6.28. performLock_20G reads this
			// value to build the next try's bandwidth after a failure.
			config.getAdvMeasConfig().bwPLL = omega / 6.28;
			ConfigManager.refreshConfig(GuiUpdate.ALL);
			// R1 including Rfilter is passed as both the first and the third argument.
			return new LockParam(r1_Rounded + Rfilter, r2_Rounded, r1_Rounded + Rfilter, cN, omega);
		}

		/**
		 * Dispatches one lock attempt. The pulse path lets the instrument lock itself. Otherwise,
		 * 3C-or-newer boards go to July20_CW_lockAPPH20G in low-noise mode and to
		 * Analog3C_CW_lockAPPH20G in other modes, and older boards go to CW_lockAPPH20G.
		 * lastLocking is passed through unchanged.
		 */
		private static boolean lockInAPPH20G(MeasurementCommunication communication, Board board,
				LockParam lockParameter_AnalogA, LockParam lockParameter_AnalogB,
				double beat_A, double beat_B, boolean lastLocking) throws IOException {

			Config config = ConfigManager.getConfig();
			if (config.getSigDetConfig().plsEn
					&& config.isPulseDetected()) {
	            String pllerr;
	            Logger.info("Before INIT: SYST:ERR:ALL? --> "+ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL).asString());
	            
	            ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TRIG_INIT);
	            // Polls by waiting for averaging, then reading the error queue with a 2 s timeout.
	            // A null reply, or a reply starting with the code in the loop condition, repeats
	            // the poll. A user stop sends ABORT and returns false.
	            do {
	                ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_CALC_WAIT_AVER.addParameter("ALL,1000"));
	                pllerr =  ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL.setTimeout(2_000)).asString();
	                Logger.info("After INIT: SYST:ERR:ALL? --> "+pllerr);
	                if(communication.checkStopMeasurement(false)) {
	                	ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ABORT);
	                	return false;
	                }
	            } while(pllerr == null || pllerr.startsWith("-393416,"));
	            // A reply starting with "0," counts as lock. The instrument's loop bandwidth is
	            // then read back, multiplied by 6.28, stored in A's omega and copied to B;
	            // performLock_20G later publishes it as loopFnA/B.
	            if(pllerr.startsWith("0,")) {
					lockParameter_AnalogA.omega  = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ATE_PN_LOOPBW).asDouble()*6.28;
					lockParameter_AnalogB.omega = lockParameter_AnalogA.omega;
					ConfigManager.printRawMessage(String.format("ATE PLL CH1/2: "+lockParameter_AnalogA));
					return true;
	            }
	            else
	            	return false;

			} else if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3C))
                if(ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A)==APDevice.ReferenceMode.INTERNAL_LOWNOISE)
                	return July20_CW_lockAPPH20G(communication, board, lockParameter_AnalogA, lockParameter_AnalogB, beat_A, beat_B, lastLocking);
                else	
                    return Analog3C_CW_lockAPPH20G(communication, board, lockParameter_AnalogA, lockParameter_AnalogB, beat_A, beat_B, lastLocking);
            else
                return CW_lockAPPH20G(communication, board, lockParameter_AnalogA, lockParameter_AnalogB, beat_A, beat_B, lastLocking);
		}

		/**
		 * Search routine for 3C-or-newer boards in low-noise reference mode. It programs the
		 * filter with a start R1 and a threefold R2 and tests whether the beat is already gone.
		 * Otherwise it drives each board in HELP mode, stepping the lock-helper voltage until
		 * checklock sees no beat. It then switches that board to QUAD and confirms with repeated
		 * quadrature checks. It returns true only if lock comes before the timeout and the tune
		 * voltages agree.
		 */
		private static boolean July20_CW_lockAPPH20G(MeasurementCommunication communication, Board board,
				LockParam lockParameter_AnalogA, LockParam lockParameter_AnalogB,
				double beat_A, double beat_B, boolean lastLocking) throws IOException {

			Config config = ConfigManager.getConfig();
			APDevice dev = ConnectionHandler.getCurrentDevice();

			boolean useBoardB = board.contains(Board.B);
			// Both grounds are 2.5 V, from getGND.
			double vGND1 = getGND(0);
			double vGND2 = getGND(1);
			double f_Hz = config.frequency;
			// The unclamped beats are kept for the lock thresholds in checklock; the clamped
			// copies (at least 0.6) only size the helper-voltage steps.
			double beat_A_fact = beat_A, beat_B_fact = beat_B;

			if (beat_A < 0.6)
				beat_A = 0.6;
			if (beat_B < 0.6)
				beat_B = 0.6;

			// Helper voltages sit a quarter beat above and below ground; a beat of 1.0 gives 2.75
			// and 2.25.
			double vUpA = vGND1 + beat_A / 4, vDownA = vGND1 - beat_A / 4, vUpB = vGND2 + beat_B / 4,
					vDownB = vGND2 - beat_B / 4;
			// The tune window is the reference's tuning range shrunk by 0.2 V on each side.
			double vTuneMax = dev.getReference(Board.A).getReferenceTuneMax() - 0.20;
			double vTuneMin = dev.getReference(Board.A).getReferenceTuneMin() + 0.20;
			// Here vCenter and vRng serve only the low-noise window and the tune-agreement test.
			double vCenter = 7.20 + DELTAV, vRng = 2.0;

			boolean external = dev.getReferenceMode(Board.A).isExternal();
			boolean ExtLN = ConnectionHandler.getCurrentDevice()
							.getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_LOWNOISE;
			double kvco = config.getAdvMeasConfig().getSens(Board.A);
			// The caller chooses this routine with the same low-noise test, so this branch applies
			// on that path. It sets the window to vCenter ± 7 (0.2..14.2 with DELTAV 0) and
			// half-beat steps; the steps go back to quarter beats further down.
			if(ExtLN) {
				Logger.info("-------------------------------------------------------------------------------------------------------> LN LN!!");
				vRng = 14;
				vTuneMin = vCenter - vRng / 2;
				vTuneMax = vCenter + vRng / 2;
				vUpA = vGND1 + beat_A / 2;
				vDownA = vGND1 - beat_A / 2;
				vUpB = vGND2 + beat_B / 2;
				vDownB = vGND2 - beat_B / 2;
			}

			// Six seconds of search; 25 s below 30 MHz or in low-noise mode.
			long timeoutMillis = 6000;
			if (ConfigManager.getConfig().frequency < 30e6)
				timeoutMillis = 25000;

			long startlocking = System.currentTimeMillis();
			long PreLockTimeUp = System.currentTimeMillis();
			long PreLockTimeDown = System.currentTimeMillis();
			// lockB starts as the requested boards and becomes NONE only when the search ends in
			// time.
			ConnectionManager.Board lockB = board;

			timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL),
					Lang.get(Lang.Str.PN_TIME_YLABEL), eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, new Range(0, 32e-3),
					null);

			// Capture for the lock checks covers two channels: 2^10 samples at divider 256, or
			// 2^13 below 30 MHz. Loops with omega < 120 take four times the samples. Loops with
			// omega < 60, and low-noise mode, each multiply the divider by four.
			MeasurementSettings testSettings = new MeasurementSettings();
			testSettings.N = (int) Helper.p2(10);
			testSettings.div = 256;
			testSettings.ch = 2;

			if (ConfigManager.getConfig().frequency < 30e6) {
				testSettings.N = (int) Helper.p2(13);
				testSettings.div = 256;
			}

			if (lockParameter_AnalogA.omega < 120) {
				testSettings.N = testSettings.N * 4;
			}
			if (lockParameter_AnalogA.omega < 60) {
				testSettings.div = testSettings.div * 4;
			}
			if(ExtLN)
				testSettings.div = testSettings.div * 4;

			// Start value for R1 and R3: 1000 in low-noise mode, except that omega < 600 keeps the
			// computed R1.
			double r1_Ohm_A_Fact = lockParameter_AnalogA.r1, r1_Ohm_B_Fact = lockParameter_AnalogB.r1;
			if (ExtLN) {
				timeoutMillis = 25000;
				vUpA = vGND1 + beat_A / 4;
				vDownA = vGND1 - beat_A / 4;

				vUpB = vGND2 + beat_B / 4;
				vDownB = vGND2 - beat_B / 4;
				r1_Ohm_A_Fact = 1000;
				r1_Ohm_B_Fact = 1000;
				
				// Steps narrower than 0.1 V are widened to ±0.1 V around ground; a beat of 0.3
				// gives 0.075 and is widened.
				if(vUpA - vGND1 < 0.1){
					vDownA = vGND1 - 0.1;
					vUpA = vGND1 + 0.1;
				}
				if(vUpB - vGND2 < 0.1){
					vDownB = vGND2 - 0.1;
					vUpB = vGND2 + 0.1;
				}
					
				if(lockParameter_AnalogA.omega < 600){
					r1_Ohm_A_Fact = lockParameter_AnalogA.r1;
					r1_Ohm_B_Fact = lockParameter_AnalogB.r1;
				}
			}
			
			int count = 0;
			boolean locked = false;
			Logger.info("-------------------------------->  July20_CW_lockAPPH20G  ------------------------------------------------------");

			// Both boards start in QUAD with the selected capacitor. R3 and R1 get the start
			// value, and R2 gets three times its computed value, which is lowered to the computed
			// R2 once both boards lock.
			ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("QUAD"));
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_C
					.addParameter(String.format("%d", lockParameter_AnalogA.cN)));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_C
					.addParameter(String.format("%d", lockParameter_AnalogB.cN)));
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Fact))));
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R1
					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Fact))));

			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Fact))));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R1
					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Fact))));

			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R2
					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(lockParameter_AnalogA.r2*3))));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R2
					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(lockParameter_AnalogB.r2*3))));

			double VT1 = 0, VT2 = 0;
			
			double[] tuneA_B = getTune(communication);
			VT1=tuneA_B[0];
			VT2=tuneA_B[1];
	     
	    	// Initial test at threshold 0.2 times the beat. A board counts as locked only if its
	    	// beat is gone and its tune voltage lies inside the window.
	    	ConnectionManager.Board Lockinitial_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, 0.2);
	        if(communication.checkStopMeasurement(false))
	            return false;

			boolean	LockA = Lockinitial_XYZ.contains(Board.A) && (VT1 > vTuneMin && VT1 < vTuneMax);
			boolean	LockB = Lockinitial_XYZ.contains(Board.B) && (VT2 > vTuneMin && VT2 < vTuneMax);
	    	if(LockA) ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(lockParameter_AnalogA.r1))));
	    	if(LockB) ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(lockParameter_AnalogB.r1))));							
			
			// The first helper voltage is the upper step when the tune is at least half of
			// vTuneMax, otherwise the lower one.
			double vSet1 = vUpA;
			double vSet2 = vUpB;
	    	if(VT1<vTuneMax/2) vSet1=vDownA;
	    	if(VT2<vTuneMax/2) vSet2=vDownB;
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet1)));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet2)));
		
	    	// Boards not already locked switch to HELP mode for the search.
	    	if(!LockA) ConnectionHandler.sendCommand(Board.A, SCPI.CMD_MODE.addParameter("HELP"));
	    	if(!LockB) ConnectionHandler.sendCommand(Board.B, SCPI.CMD_MODE.addParameter("HELP"));
			Logger.info("July20_lockAPPH20G: START with Vtmin : " + vTuneMin + " VRange : " + vRng + " /  VtuneMAX=" + vTuneMax + " /  kvco=" + kvco);
	        							
	    	// Both locked at start: a recheck, then the quadrature and tune-agreement check runs
	    	// five times 50 ms apart. Only the last result counts, and a failure sends both boards
	    	// to HELP.
	    	if(LockA && LockB) {
		    	ConnectionManager.Board Lockinitial_XYZ1 = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, 0.2);
				if (communication.checkStopMeasurement(false))
					return false;

				LockA = Lockinitial_XYZ1.contains(Board.A);
				LockB = !useBoardB || Lockinitial_XYZ1.contains(Board.B);

				if(LockA && LockB) {
		        	Logger.info("July20_lockAPPH20G START: Verify lock with QUADTEST ");			
					count=0;
					
					locked = checkQuadrature(communication, useBoardB, testSettings, 0.2) && checkTuneValid(communication);

			        if(communication.checkStopMeasurement(false))
			            return false;
			        
					tuneA_B = getTune(communication);
					VT1=tuneA_B[0];
					VT2=tuneA_B[1];
					
					while((count<5)) { 
						locked = checkQuadrature(communication, useBoardB, testSettings, 0.2) && checkTuneValid(communication);
						if(communication.checkStopMeasurement(false))
				            return false;	
						sleepMs(50);
						count=count+1;
		    			Logger.info(count + " locked = " + locked);	
					}
					if(count==5 && locked==false) {
						LockA=false;
						LockB=false;
						ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
		            	Logger.info("July20_lockAPPH20G: NO QUAD LOCK AT START. Continue locking");						
					}
					else Logger.info("July20_lockAPPH20G: QUAD LOCKED CONFIRMED.");		        
				}
	    	}
		        
		    long Start1 = System.currentTimeMillis();

			// With an external reference the initial lock result is discarded, and both boards
			// always go through the search.
			if(external){
				ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
				LockB=false;
				LockA=false;
			}
			
			// Continues until A, and B when used, are locked, or until the timeout passes.
			while ((LockA == false || (useBoardB && LockB == false)) && (System.currentTimeMillis() - Start1) < timeoutMillis) {
							    
				// The values read last in each pass drive the helper-voltage steps at the bottom.
				tuneA_B = getTune(communication);
				VT1=tuneA_B[0];
				VT2=tuneA_B[1];
            	sleepMs(10);
            	
				// Unlike the initial test, no tune window is applied here; any board without a
				// visible beat goes to QUAD at once.
				ConnectionManager.Board lockCheck_XYZ1 = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, 0.2);
				LockA = lockCheck_XYZ1.contains(Board.A);
				LockB = lockCheck_XYZ1.contains(Board.B);

				if (LockA) {
		        	Logger.info("July20_lockAPPH20G: lockedA-->  VtuneA/ VtuneB=%.2f  / %.2f", VT1, VT2);		               
                	ConnectionHandler.sendCommand(Board.A, SCPI.CMD_MODE.addParameter("QUAD"));    		
	            }	    		
				if (LockB) {
					Logger.info("July20_lockAPPH20G: lockedB-->  VtuneA/ VtuneB=%.2f  / %.2f", VT1, VT2);		               
		            ConnectionHandler.sendCommand(Board.B, SCPI.CMD_MODE.addParameter("QUAD"));								
				}	    			    		
				// After switching, a second check decides, at threshold 0.8 below 29.9 MHz and 0.2
				// otherwise. Tune voltages more than vRng (14 in low-noise mode) apart unlock both
				// boards, and each unlocked board goes back to HELP.
				if(LockA || LockB) {
					tuneA_B = getTune(communication);
					VT1=tuneA_B[0];
					VT2=tuneA_B[1];
					
					ConnectionManager.Board lockCheck_XYZ;
					if((f_Hz<29.9e6)) {
		    			lockCheck_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, 0.8);
					}		
	                else {	                    
						lockCheck_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, 0.2);
	                }
		            if(communication.checkStopMeasurement(false))
		                    return false;
		 
		            LockA=lockCheck_XYZ.contains(Board.A);
		            LockB=lockCheck_XYZ.contains(Board.B);

		            if((Math.abs(VT1-VT2)>vRng)) {
						LockA=false;
						LockB=false;
		            }

		            if(LockA==false) {ConnectionHandler.sendCommand(Board.A, SCPI.CMD_MODE.addParameter("HELP"));}
		            if(LockB==false) {ConnectionHandler.sendCommand(Board.B, SCPI.CMD_MODE.addParameter("HELP"));}
	            }
				
	            // R3 follows the beat rate from the last checklock, compared with channel A's
	            // configured sensitivity. Above 1.5 times it, R3 drops to 5 percent of the start
	            // value; below 0.5 times, nothing changes; in between, R3 returns to the start
	            // value. Both sending cases also resend HELP whatever the lock state.
	            if(BEATA>1.5*kvco) {
	                ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
	    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Fact*0.05))));
                	ConnectionHandler.sendCommand(Board.A, SCPI.CMD_MODE.addParameter("HELP"));
	            } else if(BEATA<0.5*kvco) ;
	            else {
                	ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Fact))));
	                ConnectionHandler.sendCommand(Board.A, SCPI.CMD_MODE.addParameter("HELP"));
	            }
	            if(BEATB>1.5*kvco) {
	                ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
	    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Fact*0.05))));
                	ConnectionHandler.sendCommand(Board.B, SCPI.CMD_MODE.addParameter("HELP"));
	            }	            
	            else if(BEATB<0.5*kvco) ;
	            else {
                	ConnectionHandler.sendCommand(Board.B, SCPI.CMD_MODE.addParameter("HELP"));
	                ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
	    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Fact))));
	            }

							        					             
	            // Both locked: R2 is lowered from three times to the computed value. After 300 ms
	            // the quadrature check must pass six times in a row, spaced 1500/omega ms apart
	            // (15 ms for omega 100). Any failure returns both boards to HELP and the search
	            // goes on.
	            if(LockA && LockB) {
		        	Logger.info("July20_lockAPPH20G: VERIFY LOCK WITH QUADTEST :  " + testSettings.toString() + " -> "+ testSettings.getMeasurementTimeS()+"s");
                	ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R2
	    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(lockParameter_AnalogA.r2))));								
                	ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R2
	    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(lockParameter_AnalogB.r2))));
                	sleepMs(300);

	    	    	count=0;		            					
    				if((f_Hz<29.9e6)) {
    					locked = checkQuadrature(communication, useBoardB, testSettings, 0.8) ;
    				}	            					
	                else {
	                	locked = checkQuadrature(communication, useBoardB, testSettings, 0.2);	            					
	                }
	                
    				if(communication.checkStopMeasurement(false))
		                    return false;

    				while((count<5) && (locked==true) ) { 
						sleepMs((int) (1500 / lockParameter_AnalogA.omega));
	        			count=count+1;
	    				if((f_Hz<29.9e6)) {
	    					locked = checkQuadrature(communication, useBoardB, testSettings, 0.8) ;
	    				}	            					
		                else {
		                	locked = checkQuadrature(communication, useBoardB, testSettings, 0.2);	            					
		                }
		                
	    				if(communication.checkStopMeasurement(false))
			                    return false;
		                
		    			Logger.info("    " + count + " locked = " + locked);	
    				}		            					
    				if(locked) {
    					Logger.info(" QUAD LOCKED CONFIRMED.");
    					break;
    				}
					LockA=false;
					LockB=false;
					ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("HELP")); 
					Logger.info("ERROR: NO QUAD LOCKED. Continue locking");						
	            }           				
				
				long now = System.currentTimeMillis();
				// move the lock helper voltage while the tune voltage is outside its range
				if (VT1 > vTuneMax && (vSet1 < vGND1 || (now - PreLockTimeUp) > 1000)) {				
					Logger.info("CHECK VOLTAGE RANGES:  tA=" + (now - PreLockTimeUp) + " tB =" + (now - PreLockTimeDown));					
					// Stepping example with ground 2.5 and vUpA 2.75: a pass with the helper below
					// ground applies 2.75 and moves vUpA to 2.725. Once more than a second has
					// passed with the helper above ground, vUpA grows by a fifth of its offset to
					// 2.77, is applied, then shrinks to 2.743. The voltage is sent only while the
					// board is unlocked.
					if((now-PreLockTimeUp)>1000 && vSet1 > vGND1) {
						PreLockTimeUp = now;
						vUpA = vUpA + (vUpA - vGND1) / 5;
					}					
					vSet1 = vUpA;
					vUpA = vUpA - (vUpA - vGND1) / 10;
					if(LockA==false)
						ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet1)));
	            
	            }
				// The timer PreLockTimeUp serves both directions of board A, and PreLockTimeDown
				// both directions of board B.
				if (VT1 < vTuneMin && (vSet1 > vGND1 || (now - PreLockTimeUp) > 1000)) {				
					if((now-PreLockTimeUp)>1000 && vSet1 < vGND1) {
						PreLockTimeUp = now;
						vDownA = vDownA - (vGND1 - vDownA) / 5;
					}					
					vSet1 = vDownA;
					vDownA = vDownA + (vGND1 - vDownA) / 10;
					if(LockA==false)
						ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet1)));
				}

				if (VT2 > vTuneMax && (vSet2 < vGND2 || (now - PreLockTimeDown) > 1000)) {				
					if((now-PreLockTimeDown)>1000 && vSet2 > vGND2) {
						PreLockTimeDown = now;
						vUpB = vUpB + (vUpB - vGND2) / 5;
					}					
					vSet2 = vUpB;
					vUpB = vUpB - (vUpB - vGND2) / 10;
					if(LockB==false)
						ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet2)));
	            
	            }
				if (VT2 < vTuneMin && (vSet2 > vGND2 || (now - PreLockTimeDown) > 1000)) {				
					if((now-PreLockTimeDown)>1000 && vSet2 < vGND2) {
						PreLockTimeDown = now;
						vDownB = vDownB - (vGND2 - vDownB) / 5;
					}					
					vSet2 = vDownB;
					vDownB = vDownB + (vGND2 - vDownB) / 10;
					if(LockB==false)
						ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet2)));
				}
			
	            if(communication.checkStopMeasurement(false))
                    return false;

			}

			// Time is left only when the loop ended through lock. On timeout, lockB keeps the
			// requested boards and the result is false.
			if ((System.currentTimeMillis() - Start1) < timeoutMillis) {
					Logger.info((System.currentTimeMillis() - startlocking)
							+ " LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : ");   
					lockB = ConnectionManager.Board.NONE;
					double[] tuneA_B1 = getTune(communication);
					VT1=tuneA_B1[0];
					VT2=tuneA_B1[1];

					// Tune voltages differing by more than 20 percent of vTuneMax flag a false
					// lock on both boards.
					if (useBoardB && (Math.abs(VT1 - VT2) > 0.2 * vTuneMax)) {
						Logger.info("ERROR: FALSE LOCK DETECTED  tuneA=" + VT1 + " tuneB=" + VT2);
						lockB = ConnectionManager.Board.BOTH;						
					}					

					// External references get a settling wait of the minimal measurement time.
					// During it, quadrature checks run every 300 ms with their results ignored,
					// only redrawing the traces; the log states twice that time.
					if (dev.getReferenceMode(Board.A).isExternal()) {
						double T =  PhNMeasurement.CurrentStatus.minimal.getMeasurementTimeS();
				        double FModTime = System.currentTimeMillis();		            	
				        Logger.info("wait to stabilize for " + 2*T + " secs");		            	
				        while (System.currentTimeMillis() - FModTime < 1000*T) {
						    checkQuadrature(communication, useBoardB, testSettings, 0.2) ;
							sleepMs(300);
				        }
					}
		            
		            // Above 9.9 MHz, and except on the last try, a remaining swing over 0.25 V
		            // marks the lock as unstable. The flag then asks performLock_20G for a wider
		            // bandwidth, and false is returned before the filter is finalized.
		            if((f_Hz>9.9e6) && lastLocking==false) {
		    			boolean increase = checkBWincreaseNeeded(communication, testSettings);
						if(increase==true) {
			    			Logger.info(" LOCK is not stable. Increase BW");			    			
						    increaseBWneeded=true;
			            	return false;
						}
		            }
			}
			// Finalizes the filter: computed R2, R3 set to the computed R1, and helper voltages
			// back to ground.
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R2
					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(lockParameter_AnalogA.r2))));

			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R2
					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(lockParameter_AnalogB.r2))));
			
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(lockParameter_AnalogA.r1))));

			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(lockParameter_AnalogB.r1))));

			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vGND1)));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vGND2)));
			
        	Logger.info(" QUADLOCK true / failed Boards = " + lockB);
			// True only when lockB was cleared and no false lock was found.
			if(lockB == ConnectionManager.Board.NONE) return true;
			else return false;
		}

		/**
		 * Search routine for boards older than 3C, with the same overall structure as
		 * July20_CW_lockAPPH20G. Lock is checked only when a tune voltage is within vRng of
		 * vCenter. R1 and R3 are reset to the start value whenever a board is unlocked or out of
		 * window, and confirmation retries until one quadrature check passes.
		 */
		private static boolean CW_lockAPPH20G(MeasurementCommunication communication, Board board,
				LockParam lockParameter_AnalogA, LockParam lockParameter_AnalogB, double beat_A, double beat_B, boolean lastLocking)
				throws IOException {
			Config config = ConfigManager.getConfig();
			APDevice dev = ConnectionHandler.getCurrentDevice();

			boolean useBoardB = board.contains(Board.B);
			double vGND1 = getGND(0);
			double vGND2 = getGND(1);
			double f_Hz = config.frequency;
			double beat_A_fact = beat_A, beat_B_fact = beat_B;

			if (beat_A < 0.6)
				beat_A = 0.6;
			if (beat_B < 0.6)
				beat_B = 0.6;
			
			double vUpA = vGND1 + beat_A / 4, vDownA = vGND1 - beat_A / 4, vUpB = vGND2 + beat_B / 4,
					vDownB = vGND2 - beat_B / 4;
			// Example: a 10 V tune maximum gives a window of 1.0 to 9.0 V.
			double vTuneMax = (0.95* dev.getReference(Board.A).getReferenceTuneMax()) - 0.5;
			double vTuneMin = 0.10* dev.getReference(Board.A).getReferenceTuneMax();
			double vCenter = 7.20 + DELTAV, vRng = 2.0;

			Logger.info("-------------------------------->  CW_lockAPPH20G  ------------------------------------------------------");
			Logger.info("CW_lockAPPH20G: START VgndA : " + vGND1 + " VgndB : " + vGND2 + " Vcenter : " + vCenter + " Vmax : " + vTuneMax);

			boolean ExtHS = ConnectionHandler.getCurrentDevice()
							.getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS;
			boolean external = dev.getReferenceMode(Board.A).isExternal();
			boolean ExtLN = ConnectionHandler.getCurrentDevice()
							.getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_LOWNOISE;
			
			// High-sensitivity mode uses 0.05 V up to 65 percent of the maximum, center 1.4 V,
			// vRng 0.9 and half-beat steps.
			if (ExtHS) {
				vTuneMin = 0.05;
				vTuneMax = 0.65 * dev.getReference(Board.A).getReferenceTuneMax();
				vCenter = 1.4;
				vRng = 0.9;
				vUpA = vGND1 + beat_A / 2;
				vDownA = vGND1 - beat_A / 2;
				vUpB = vGND2 + beat_B / 2;
				vDownB = vGND2 - beat_B / 2;
			}
			
			// Low-noise mode keeps the default upper limit, lowers the minimum to 0.5 V and widens
			// vRng to 15; external references also get 15.
			if(ExtLN) {
				Logger.info("-------------------------------------------------------------------------------------------------------> LN LN!!");
				vRng = 15;
				vTuneMin = 0.5;
				vUpA = vGND1 + beat_A / 2;
				vDownA = vGND1 - beat_A / 2;
				vUpB = vGND2 + beat_B / 2;
				vDownB = vGND2 - beat_B / 2;
			}
			
			if(external) {
				Logger.info("-------------------------------------------------------------------------------------------------------> EXT!!");
				vRng = 15;
			}
			
			long timeoutMillis = 6000;
			if (ConfigManager.getConfig().frequency < 30e6)
				timeoutMillis = 25000;

			long startlocking = System.currentTimeMillis();
			long PreLockTimeUp = System.currentTimeMillis();
			long PreLockTimeDown = System.currentTimeMillis();
			ConnectionManager.Board lockB = board;

			timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL),
					Lang.get(Lang.Str.PN_TIME_YLABEL), eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, new Range(0, 32e-3),
					null);

			MeasurementSettings testSettings = new MeasurementSettings();
			testSettings.N = (int) Helper.p2(10);
			testSettings.div = 16;
			testSettings.ch = 2;

			// Below 30 MHz the capture uses 2^12 samples, and 3A and newer boards also cut the
			// divider to 3.
			if (ConfigManager.getConfig().frequency < 30e6) {
				testSettings.N = (int) Helper.p2(12);
				testSettings.div = 16;
				if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3A)) {
					testSettings.N = (int) Helper.p2(12);
					testSettings.div = 3;
				}
			}

			if (lockParameter_AnalogA.omega < 120) {
				testSettings.N = testSettings.N * 4;

			}
			// Very narrow loops multiply the samples by 16 on top of the factor 4 above, so 2^10
			// becomes 2^16, and multiply the divider by 4.
			if (lockParameter_AnalogA.omega < 60) {
				testSettings.N = testSettings.N * 16;
				testSettings.div = testSettings.div * 4;
			}

			if(ExtLN)
				testSettings.div = testSettings.div*16;
			
			// High-sensitivity mode overrides all of the above with 256 samples at divider 256.
			if(ExtHS) {
				testSettings.div = 256;
				testSettings.N = 256;
			}
			// Start value for R1 and R3 is 1000. Low-noise mode with omega below 600 uses 20
			// percent of the computed R1 instead.
			double r1_Ohm_A_Start = 1000, r1_Ohm_B_Start = 1000;
			if (ExtLN) {
				timeoutMillis = 25000;
				vUpA = vGND1 + beat_A / 4;
				vDownA = vGND1 - beat_A / 4;

				vUpB = vGND2 + beat_B / 4;
				vDownB = vGND2 - beat_B / 4;
				r1_Ohm_A_Start = 1000;
				r1_Ohm_B_Start = 1000;
				
				if(vUpA - vGND1 < 0.1){
					vDownA = vGND1 - 0.1;
					vUpA = vGND1 + 0.1;
				}
				if(vUpB - vGND2 < 0.1){
					vDownB = vGND2 - 0.1;
					vUpB = vGND2 + 0.1;
				}
					
				if(lockParameter_AnalogA.omega < 600){
					r1_Ohm_A_Start = 0.20*lockParameter_AnalogA.r1;
					r1_Ohm_B_Start = 0.20*lockParameter_AnalogB.r1;
				}
			}
			
			int count = 0;
			boolean locked = false;

			ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("QUAD"));
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_C
					.addParameter(String.format("%d", lockParameter_AnalogA.cN)));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_C
					.addParameter(String.format("%d", lockParameter_AnalogB.cN)));

			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R1
					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));

			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R1
					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
			
			// R2 gets its computed value at once and is not changed later in this routine.
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R2
					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(lockParameter_AnalogA.r2))));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R2
					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(lockParameter_AnalogB.r2))));
				
			double VT1 = 0, VT2 = 0;
			double VT1old, VT2old;
			double  Vdiff=0, Vdiff2=0;
			
			double[] tuneA_B = getTune(communication);
			VT1=tuneA_B[0];
			VT2=tuneA_B[1];
			
			// Lock threshold factor is 0.5, or 0.8 when either clamped beat exceeds 1.5.
			double SpecialThreshold = 0.5;
			if(beat_A>1.5 || beat_B>1.5) SpecialThreshold = 0.8;
			ConnectionManager.Board Lockinitial_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, SpecialThreshold);
	        if(communication.checkStopMeasurement(false))
	            return false;
	        
			boolean	LockA = Lockinitial_XYZ.contains(Board.A) && (VT1 > vTuneMin && VT1 < vTuneMax);
			boolean	LockB = Lockinitial_XYZ.contains(Board.B) && (VT2 > vTuneMin && VT2 < vTuneMax);
	    	if(LockA) ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(lockParameter_AnalogA.r1))));
	    	if(LockB) ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(lockParameter_AnalogB.r1))));
	    		        
			double vSet1 = vUpA;
			double vSet2 = vUpB;
	    	if(VT1<vTuneMax/2) vSet1=vDownA;
	    	if(VT2<vTuneMax/2) vSet2=vDownB;
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet1)));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet2)));
		
	        // Unlocked boards go to HELP with R3 and R1 at the start value; locked boards got the
	        // computed R1 just above.
	        if(LockA==false) {
	        	ConnectionHandler.sendCommand(Board.A, SCPI.CMD_MODE.addParameter("HELP"));
    			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
    			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R1
    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
	        }
	        if(LockB==false) {
	        	ConnectionHandler.sendCommand(Board.B, SCPI.CMD_MODE.addParameter("HELP"));
    			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
    			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R1
    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
	        }
			
			Logger.info("CW_lockAPPH20G: START with VtuneA : " + VT1 + " VtuneB : " + VT2 + " LockA=" + LockA + " LockB=" + LockB + 
					" /  VtuneMAX=" + vTuneMax);
			
	    	// Both threshold branches use 0.5, and a single-board run counts B as locked.
	    	if(LockA && LockB) {
	    		ConnectionManager.Board lockCheck_XYZ;
	            if(f_Hz<9.9e6 || ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS) {
	    			lockCheck_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, 0.5);
				}		
	            else {
					lockCheck_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, 0.5);
	            }
		        if(communication.checkStopMeasurement(false))
		            return false;
	
		        LockA=lockCheck_XYZ.contains(Board.A);
		        LockB=!useBoardB || lockCheck_XYZ.contains(Board.B);
			
		        if(LockA && LockB) {
		        	Logger.info("CW_lockAPPH20G START: Verify lock with QUADTEST ");			
					
					count=0;
					
					locked = checkQuadrature(communication, useBoardB, testSettings, 0.2) && checkTuneValid(communication);

			        if(communication.checkStopMeasurement(false))
			            return false;
			        
					tuneA_B = getTune(communication);
					VT1=tuneA_B[0];
					VT2=tuneA_B[1];
					
					// Always runs five times; only the last result is kept.
					while((count<5)) { 
						locked = checkQuadrature(communication, useBoardB, testSettings, 0.2) && checkTuneValid(communication);
						if(communication.checkStopMeasurement(false))
				            return false;	
						sleepMs(50);
						count=count+1;
		    			Logger.info(count + " locked = " + locked);	
					}
					if(count==5 && locked==false) {
						LockA=false;
						LockB=false;
						ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
		            	Logger.info("CW_lockAPPH20G: NO QUAD LOCK AT START. Continue locking");						
					}
					else Logger.info("CW_lockAPPH20G: QUAD LOCKED CONFIRMED.");		        
		        }
	    	}
		        
		    // The timeout is measured from here, after the initial checks.
		    long Start1 = System.currentTimeMillis();
	        
			if(external){
				ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
				LockB=false;
				LockA=false;	        	
			}
			while ((LockA == false || (useBoardB && LockB == false)) && (System.currentTimeMillis() - Start1) < timeoutMillis) {
				tuneA_B = getTune(communication);
				// The previous reading is kept to detect a board whose tune voltage no longer
				// moves.
				VT1old=VT1;
				VT2old=VT2;
				VT1=tuneA_B[0];
				VT2=tuneA_B[1];

				// In high-sensitivity mode, a tune voltage outside the window that moved less than
				// 0.02 V since the last pass counts as stuck. That board goes to HELP with R3 at
				// 500.
				if(ExtHS){
		            if(Math.abs(VT1-VT1old)<0.02 && (VT1<vTuneMin || VT1>vTuneMax)){
		 		        Logger.info("CW_lockAPPH20G: STUCK A.");		               
		              	ConnectionHandler.sendCommand(Board.A, SCPI.CMD_MODE.addParameter("HELP"));
		    			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
		    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(500))));            	
		            }
		            if(Math.abs(VT2-VT2old)<0.02 && (VT2<vTuneMin || VT2>vTuneMax)){
					 	Logger.info("CW_lockAPPH20G: STUCK B.");		               
		              	ConnectionHandler.sendCommand(Board.B, SCPI.CMD_MODE.addParameter("HELP"));
		    			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
		    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(500))));
		            }
		        }
            	sleepMs(10);
            	
				Vdiff=Math.abs(vCenter-VT1);Vdiff2=Math.abs(vCenter-VT2);
				// Lock is checked only when a tune voltage is within vRng of vCenter; with center
				// 7.2 and vRng 2 that means a tune between 5.2 and 9.2. The result also requires
				// the tune window.
				if (Vdiff < vRng || Vdiff2 < vRng) {
					ConnectionManager.Board lockCheck_XYZ;
			        if(f_Hz<2.99e7 || ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS) {	        	
						lockCheck_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, 0.8);
					}		
	                else {
						lockCheck_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, SpecialThreshold);
	                }
				        
					if(communication.checkStopMeasurement(false))
						return false;
	
					LockA = lockCheck_XYZ.contains(Board.A) && (VT1 > vTuneMin && VT1 < vTuneMax); 
					LockB = lockCheck_XYZ.contains(Board.B) && (VT2 > vTuneMin && VT2 < vTuneMax); 
				}
				// A locked board switches to QUAD and gets its computed R1.
				if (LockA) {
                	ConnectionHandler.sendCommand(Board.A, SCPI.CMD_MODE.addParameter("QUAD"));
    				ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(lockParameter_AnalogA.r1))));    		
	            }	    		
				if (LockB) {
		            ConnectionHandler.sendCommand(Board.B, SCPI.CMD_MODE.addParameter("QUAD"));								
					ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(lockParameter_AnalogB.r1))));								
				}	    			    		
				if(LockA || LockB) {
					tuneA_B = getTune(communication);
					VT1=tuneA_B[0];
					VT2=tuneA_B[1];
					
					ConnectionManager.Board lockCheck_XYZ;
					if((f_Hz<2.99e7) || (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS)) {
		    			lockCheck_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, 0.8);
					}		
	                else {
		    			lockCheck_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, 0.8);
	                }
		            if(communication.checkStopMeasurement(false))
		                    return false;
		 
	                // The recheck at threshold 0.8 can only clear a lock, never set one.
	                if(LockA) LockA=lockCheck_XYZ.contains(Board.A) && (VT1 > vTuneMin && VT1 < vTuneMax);
	                if(LockB) LockB=lockCheck_XYZ.contains(Board.B) && (VT2 > vTuneMin && VT2 < vTuneMax);					

		            if(LockA) Logger.info("CW_lockAPPH20G:  A now locked  in Quad : Vtune=%.2f", VT1);
		            if(LockB) Logger.info("CW_lockAPPH20G:  B now locked  in Quad : Vtune=%.2f", VT2); else Logger.info("CW_lockAPPH20G:  B NOT locked  in Quad : Vtune=%.2f", VT2);
	
			        // Tune voltages more than vRng apart unlock both boards; unlocked boards
			        // return to HELP with the start R1 and R3.
			        if(Math.abs(VT1 - VT2) > vRng) {
						LockA=false;
						LockB=false;
	                	Logger.info("CW_lockAPPH20G:  tune A/B different : VtuneA/B=%.2f  / %.2f", VT1, VT2);					
		            }
		
		            if(LockA==false) {
	                	ConnectionHandler.sendCommand(Board.A, SCPI.CMD_MODE.addParameter("HELP"));
		    			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
		    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
		    			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R1
		    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
		            }
		            if(LockB==false) {
	                	ConnectionHandler.sendCommand(Board.B, SCPI.CMD_MODE.addParameter("HELP"));
		    			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
		    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
		    			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R1
		    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
		            }
	            }
	            // Confirmation allows up to six quadrature checks, the first 300 ms after
	            // switching and the rest 1500/omega ms apart. The first pass ends it and breaks
	            // the search loop; six failures reset both boards to HELP with the start R1 and
	            // R3.
	            if(LockA && LockB) {
		        	Logger.info("CW_lockAPPH20G: VERIFY LOCK WITH QUADTEST :  " + testSettings.toString() + " -> "+ testSettings.getMeasurementTimeS()+"s");
                	sleepMs(300);
    				
	    	    	count=0;		            					
    				if((f_Hz<2.99e7) || (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS)) {
    					locked = checkQuadrature(communication, useBoardB, testSettings, 0.8) ;
    				}	            					
	                else {
	                	locked = checkQuadrature(communication, useBoardB, testSettings, 0.2) ;	            					
	                }
	                
    				if(communication.checkStopMeasurement(false))
		                    return false;

    				// retry until the quadrature check passes
    				while((count<5) && (locked==false) ) { 
						sleepMs((int) (1500 / lockParameter_AnalogA.omega));
	        			count=count+1;
	    				if((f_Hz<2.99e7) || (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS)) {
	    					locked = checkQuadrature(communication, useBoardB, testSettings, 0.8) ;
	    				}	            					
		                else {
		                	locked = checkQuadrature(communication, useBoardB, testSettings, 0.2) ;	            					
		                }
		                
	    				if(communication.checkStopMeasurement(false))
			                    return false;
		                
		    			Logger.info("    " + count + " locked = " + locked);	
    				}		            					
    				if(count!=5 || locked) {
    					Logger.info(" QUAD LOCKED CONFIRMED.");
    					break;
    				}
					LockA=false;
					LockB=false;
					ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("HELP")); 
					ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
	    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
					ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R1
	    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));

					ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
	    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
					ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R1
	    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));

					Logger.info("ERROR: NO QUAD LOCKED. Continue locking");						
	            }           				
				
				long now = System.currentTimeMillis();
				// move the lock helper voltage while the tune voltage is outside its range
				if (VT1 > vTuneMax) {
					// Stepping works as in July20_CW_lockAPPH20G. R3 is also reset to the start
					// value on every pass where the tune is outside the window, whether or not the
					// helper voltage moved.
					if (vSet1 < vGND1 || (now - PreLockTimeUp) > 1000) {				
						Logger.info("CHECK VOLTAGE RANGES:  tA=" + (now - PreLockTimeUp) + " tB =" + (now - PreLockTimeDown));					
						if((now-PreLockTimeUp)>1000 && vSet1 > vGND1) {
							PreLockTimeUp = now;
							vUpA = vUpA + (vUpA - vGND1) / 5;
						}					
						vSet1 = vUpA;
						vUpA = vUpA - (vUpA - vGND1) / 10;
			            Logger.info("go DOWN A Vup=" + vDownA + " Vdown=" + vUpA + " r3a=" + r1_Ohm_A_Start);
						if(LockA==false)
							ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet1)));
					}
					ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
							.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
	            }
				if (VT1 < vTuneMin) {
					if (vSet1 > vGND1 || (now - PreLockTimeUp) > 1000) {				
						Logger.info("CHECK VOLTAGE RANGES:  tA=" + (now - PreLockTimeUp) + " tB =" + (now - PreLockTimeDown));					
						if((now-PreLockTimeUp)>1000 && vSet1 < vGND1) {
							PreLockTimeUp = now;
							vDownA = vDownA - (vGND1 - vDownA) / 5;
						}					
						vSet1 = vDownA;
						vDownA = vDownA + (vGND1 - vDownA) / 10;
			            Logger.info("go UP A Vup=" + vDownA + " Vdown=" + vUpA + " r3a=" + r1_Ohm_A_Start);
						if(LockA==false)
							ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet1)));
					}
					ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
							.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
				}

				if (VT2 > vTuneMax) {
					if (vSet2 < vGND2 || (now - PreLockTimeDown) > 1000) {				
						Logger.info("CHECK VOLTAGE RANGES:  tA=" + (now - PreLockTimeUp) + " tB =" + (now - PreLockTimeDown));					
						if((now-PreLockTimeDown)>1000 && vSet2 > vGND2) {
							PreLockTimeDown = now;
							vUpB = vUpB + (vUpB - vGND2) / 5;
						}					
						vSet2 = vUpB;
						vUpB = vUpB - (vUpB - vGND2) / 10;
			            Logger.info("go DOWN B Vup=" + vDownB + " Vdown=" + vUpB + " r3b=" + r1_Ohm_B_Start);
						if(LockB==false)
							ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet2)));
					}
					ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
							.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
	            }
				if (VT2 < vTuneMin) {
					if (vSet2 > vGND2 || (now - PreLockTimeDown) > 1000) {				
						Logger.info("CHECK VOLTAGE RANGES:  tA=" + (now - PreLockTimeUp) + " tB =" + (now - PreLockTimeDown));					
						if((now-PreLockTimeDown)>1000 && vSet2 < vGND2) {
							PreLockTimeDown = now;
							vDownB = vDownB - (vGND2 - vDownB) / 5;
						}					
						vSet2 = vDownB;
						vDownB = vDownB + (vGND2 - vDownB) / 10;
			            Logger.info("go UP B Vup=" + vDownB + " Vdown=" + vUpB + " r3b=" + r1_Ohm_B_Start);
						if(LockB==false)
							ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet2)));
					}
					ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
							.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
				}
			
	            if(communication.checkStopMeasurement(false))
                    return false;

			}
			
			// Only a lock reached in time gets to the checks below.
			if ((System.currentTimeMillis() - Start1) < timeoutMillis) {
					Logger.info((System.currentTimeMillis() - startlocking)
							+ " LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : ");					

					lockB = ConnectionManager.Board.NONE;
					double[] tuneA_B1 = getTune(communication);
					VT1=tuneA_B1[0];
					VT2=tuneA_B1[1];

					if (useBoardB && (Math.abs(VT1 - VT2) > 0.2 * vTuneMax)) {
						Logger.info("ERROR: FALSE LOCK DETECTED  tuneA=" + VT1 + " tuneB=" + VT2);
						lockB = ConnectionManager.Board.BOTH;						
					}					
					// After lock, the gain is set to 0.0 on both boards through the gain command.
					ConnectionHandler.sendCommand(Board.BOTH, SCPI.getGainCommand().addParameter(String.format("%.1f", 0.0)));

					if (dev.getReferenceMode(Board.A).isExternal()) {
						double T =  PhNMeasurement.CurrentStatus.minimal.getMeasurementTimeS();
				        double FModTime = System.currentTimeMillis();		            	
				        Logger.info("wait to stabilize for " + 2*T + " secs");		            	
				        while (System.currentTimeMillis() - FModTime < 1000*T) {
						    checkQuadrature(communication, useBoardB, testSettings, 0.2) ;
							sleepMs(300);
				        }
					}
		            
		            if((f_Hz>9.9e6) && lastLocking==false) {
		    			boolean increase = checkBWincreaseNeeded(communication, testSettings);
						if(increase==true) {
			    			Logger.info(" LOCK is not stable. Increase BW");			    			
						    increaseBWneeded=true;
			            	return false;
						}
		            }
			}
			// R2 already holds its computed value, so only R3 and the helper voltages are
			// finalized here.
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(lockParameter_AnalogA.r1))));

			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(lockParameter_AnalogB.r1))));

			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vGND1)));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vGND2)));
			
        	Logger.info(" QUADLOCK true / failed Boards = " + lockB);
			if(lockB == ConnectionManager.Board.NONE) return true;
			else return false;
		}

		/**
		 * Search routine for 3C-or-newer boards outside low-noise mode, with the same structure as
		 * CW_lockAPPH20G. It uses the July20 window and capture settings, a fixed threshold factor
		 * 0.2 and vRng 15 in every mode. R3 drops to a tenth of its start value while the tune is
		 * far from vCenter, and confirmation needs six passing quadrature checks in a row.
		 */
		private static boolean Analog3C_CW_lockAPPH20G(MeasurementCommunication communication, Board board,
				LockParam lockParameter_AnalogA, LockParam lockParameter_AnalogB, double beat_A, double beat_B, boolean lastLocking)
				throws IOException {

			Config config = ConfigManager.getConfig();
			APDevice dev = ConnectionHandler.getCurrentDevice();

			boolean useBoardB = board.contains(Board.B);
			double vGND1 = getGND(0);
			double vGND2 = getGND(1);
			double f_Hz = config.frequency;
			double beat_A_fact = beat_A, beat_B_fact = beat_B;

			if (beat_A < 0.6)
				beat_A = 0.6;
			if (beat_B < 0.6)
				beat_B = 0.6;

			double vUpA = vGND1 + beat_A / 4, vDownA = vGND1 - beat_A / 4, vUpB = vGND2 + beat_B / 4,
					vDownB = vGND2 - beat_B / 4;
			// The window is the reference's tuning range minus 0.2 V on each side.
			double vTuneMax = dev.getReference(Board.A).getReferenceTuneMax() - 0.20;
			double vTuneMin = dev.getReference(Board.A).getReferenceTuneMin() + 0.20;
			double vCenter = 7.2 + DELTAV, vRng = 2.00;
			
			boolean external = dev.getReferenceMode(Board.A).isExternal();
			boolean ExtLN = ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_LOWNOISE;

			// In low-noise mode above 100 kHz the window becomes vCenter ± 7; the second test
			// above 8 GHz sets the same values again.
			if(ExtLN) {
				Logger.info("-------------------------------------------------------------------------------------------------------> LN LN!!");
				vTuneMin = 0.5;
				if(config.frequency > 100_000 ) {
					vRng = 14.0;
					vTuneMin = vCenter - vRng / 2;
					vTuneMax = vCenter + vRng / 2;
				}
				if(config.frequency > 8_000_000_000.0 ) {
					vRng = 14.0;
					vTuneMin = vCenter - vRng / 2;
					vTuneMax = vCenter + vRng / 2;
				}
				
				vUpA = vGND1 + beat_A  / 2;
				vDownA = vGND1 - beat_A  / 2;
				vUpB = vGND2 + beat_B  / 2;
				vDownB = vGND2 - beat_B  / 2;
			}
			
			// vRng is 15 on both branches, replacing the 14 set above.
			if(external) {
				Logger.info("-------------------------------------------------------------------------------------------------------> EXT!!");
				vRng = 15;
			} else
				vRng = 15;
			
			long timeoutMillis = 6000;
			if (ConfigManager.getConfig().frequency < 30e6)
				timeoutMillis = 25000;
			
			long startlocking = System.currentTimeMillis();
			long PreLockTimeUp = System.currentTimeMillis();
			long PreLockTimeDown = System.currentTimeMillis();
			ConnectionManager.Board lockB = board;

			timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL),
					Lang.get(Lang.Str.PN_TIME_YLABEL), eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, new Range(0, 32e-3),
					null);

			MeasurementSettings testSettings = new MeasurementSettings();
			testSettings.N = (int) Helper.p2(10);
			testSettings.div = 256;
			testSettings.ch = 2;

			// Capture settings match July20_CW_lockAPPH20G.
			if (ConfigManager.getConfig().frequency < 30e6) {
				testSettings.N = (int) Helper.p2(13);
				testSettings.div = 256;
			}

			if (lockParameter_AnalogA.omega < 120) {
				testSettings.N = testSettings.N * 4;
			}

			if (lockParameter_AnalogA.omega < 60) {
				testSettings.div = testSettings.div * 4;
			}

			if(ExtLN)
				testSettings.div = testSettings.div * 4;
			
			// Start value for R1 and R3 is 1000. Low-noise mode with omega below 600 keeps the
			// computed R1.
			double r1_Ohm_A_Start = 1000, r1_Ohm_B_Start = 1000;
			if (ExtLN) {
				timeoutMillis = 25000;
				vUpA = vGND1 + beat_A / 4;
				vDownA = vGND1 - beat_A / 4;

				vUpB = vGND2 + beat_B / 4;
				vDownB = vGND2 - beat_B / 4;
				r1_Ohm_A_Start = 1000;
				r1_Ohm_B_Start = 1000;
				
				if(vUpA - vGND1 < 0.1){
					vDownA = vGND1 - 0.1;
					vUpA = vGND1 + 0.1;
				}
				if(vUpB - vGND2 < 0.1){
					vDownB = vGND2 - 0.1;
					vUpB = vGND2 + 0.1;
				}
					
				if(lockParameter_AnalogA.omega < 600){
					r1_Ohm_A_Start = lockParameter_AnalogA.r1;
					r1_Ohm_B_Start = lockParameter_AnalogB.r1;
				}
			}
			
			int count = 0;
			boolean locked = false;
			Logger.info("-------------------------------->  3C_CW_lockAPPH20G  ------------------------------------------------------");
			Logger.info("3C_lockAPPH20G: START VgndA : " + vGND1 + " VgndB : " + vGND2 + " Vcenter : " + vCenter + " Vmax : " + vTuneMax);
			ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("QUAD"));
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_C
					.addParameter(String.format("%d", lockParameter_AnalogA.cN)));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_C
					.addParameter(String.format("%d", lockParameter_AnalogB.cN)));

			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R1
					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));

			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R1
					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));

			// R2 is set to its computed value once and stays there.
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R2
					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(lockParameter_AnalogA.r2))));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R2
					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(lockParameter_AnalogB.r2))));
				
			double VT1 = 0, VT2 = 0;
			double Vdiff = 0, Vdiff2 = 0;

			double[] tuneA_B = getTune(communication);
			VT1=tuneA_B[0];
			VT2=tuneA_B[1];

			// Fixed lock threshold factor of 0.2 times the beat.
			double SpecialThreshold = 0.2;
			ConnectionManager.Board Lockinitial_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, SpecialThreshold);
	        if(communication.checkStopMeasurement(false))
	            return false;

			boolean	LockA = Lockinitial_XYZ.contains(Board.A) && (VT1 > vTuneMin && VT1 < vTuneMax);
			boolean	LockB = Lockinitial_XYZ.contains(Board.B) && (VT2 > vTuneMin && VT2 < vTuneMax);
	    	if(LockA)
	    		ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(lockParameter_AnalogA.r1))));
	        if(LockB) 
	    		ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(lockParameter_AnalogB.r1))));							
	    		        
			double vSet1 = vUpA;
			double vSet2 = vUpB;
	    	if(VT1<vTuneMax/2) vSet1=vDownA;
	    	if(VT2<vTuneMax/2) vSet2=vDownB;
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet1)));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet2)));
		
	        if(LockA==false) {
	        	ConnectionHandler.sendCommand(Board.A, SCPI.CMD_MODE.addParameter("HELP"));
    			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
    			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R1
    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
	        }
	        if(LockB==false) {
	        	ConnectionHandler.sendCommand(Board.B, SCPI.CMD_MODE.addParameter("HELP"));
    			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
    			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R1
    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
	        }
			
			Logger.info("CW_lockAPPH20G: START with Vtmin : " + vTuneMin + " VRange : " + vRng + " /  VtuneMAX=" + vTuneMax);
			
	    	if(LockA && LockB) {
	    		     		
				// Both locked at start: a recheck, then five quadrature and tune-agreement checks
				// 50 ms apart, keeping the last result.
				ConnectionManager.Board Lockinitial_XYZ1 = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, SpecialThreshold);
	            if(communication.checkStopMeasurement(false))
	                return false;	        	
	            
	            LockA=Lockinitial_XYZ1.contains(Board.A);
	            LockB=!useBoardB || Lockinitial_XYZ1.contains(Board.B);				
	            
	            if(LockA && LockB) {
		        	Logger.info("CW_lockAPPH20G START: Verify lock with QUADTEST ");
					count=0;
					locked = checkQuadrature(communication, useBoardB, testSettings, 0.2) && checkTuneValid(communication);
			        
					if(communication.checkStopMeasurement(false))
			                return false;
			        
					tuneA_B = getTune(communication);
					VT1=tuneA_B[0]; 
					VT2=tuneA_B[1]; 
					
					while((count<5)) {
						locked = checkQuadrature(communication, useBoardB, testSettings, 0.2) && checkTuneValid(communication);
						if(communication.checkStopMeasurement(false))
				            return false;	
						sleepMs(50);
						count=count+1;
		    			Logger.info(count + " locked = " + locked);	
					}
					if(count==5 && locked==false) {
						LockA=false;
						LockB=false;
						ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
		            	Logger.info("CW_lockAPPH20G: NO QUAD LOCK AT START. Continue locking");						
					}
					else Logger.info("CW_lockAPPH20G: QUAD LOCKED CONFIRMED.");
	    		}
	        }
		        
		    // The timeout is measured from here.
		    long Start1 = System.currentTimeMillis();
	        
			if(external){
				ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("HELP"));
				LockB=false;
				LockA=false;	        	
			}
			
			while ((LockA == false || (useBoardB && LockB == false)) && (System.currentTimeMillis() - Start1) < timeoutMillis) {
				tuneA_B = getTune(communication);
				VT1=tuneA_B[0];
				VT2=tuneA_B[1];
            	sleepMs(10);
            	
				Vdiff=Math.abs(vCenter-VT1);Vdiff2=Math.abs(vCenter-VT2);
				
				// lower R3 while the tune voltage is far away from the center
				if (Vdiff < vRng) {
					// With a start value of 1000, R3 is 1000 while the tune is within vRng of the
					// center, and 100 otherwise.
					ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
							.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));									
				}
				else {
					ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
							.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start * 0.10))));									
				}
				if (Vdiff2 < vRng) {
					ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
							.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));									
				}
				else {
					ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
							.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start * 0.10))));									
				}

				// Lock is checked only when a tune is within vRng of the center, at threshold 0.8
				// below 29.9 MHz and 0.2 otherwise. The tune window must hold too.
				if (Vdiff < vRng || Vdiff2 < vRng) {
					ConnectionManager.Board lockCheck_XYZ;
					if(f_Hz<29.9e6) {
						lockCheck_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, 0.8);
					}
					else {
						lockCheck_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, 0.2);
					}
					if(communication.checkStopMeasurement(false))
                        return false;

					LockA=lockCheck_XYZ.contains(Board.A) && (VT1 > vTuneMin && VT1 < vTuneMax);
					LockB=lockCheck_XYZ.contains(Board.B) && (VT2 > vTuneMin && VT2 < vTuneMax);					
				}				
				// Locked boards go to QUAD with their computed R1.
				if (LockA) {
		        	Logger.info("CW_lockAPPH20G: lockedA-->  VtuneA/ VtuneB=%.2f  / %.2f", VT1, VT2);		               
                	ConnectionHandler.sendCommand(Board.A, SCPI.CMD_MODE.addParameter("QUAD"));
    				ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(lockParameter_AnalogA.r1))));    		
	            }	    		
				if (LockB) {
					Logger.info("CW_lockAPPH20G: lockedB-->  VtuneA/ VtuneB=%.2f  / %.2f", VT1, VT2);		               
		            ConnectionHandler.sendCommand(Board.B, SCPI.CMD_MODE.addParameter("QUAD"));								
					ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R1.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(lockParameter_AnalogB.r1))));								
				}	    			    		
				if(LockA || LockB) {
					tuneA_B = getTune(communication);
					VT1=tuneA_B[0];
					VT2=tuneA_B[1];
					
					ConnectionManager.Board lockCheck_XYZ;
					if((f_Hz<2.99e7)) {
		    			lockCheck_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, 0.8);
					}		
	                else {	                    
						lockCheck_XYZ = checklock(communication, beat_A_fact, beat_B_fact, useBoardB, testSettings, 0.2);
	                }
		            if(communication.checkStopMeasurement(false))
		                    return false;
		 
		            // The recheck can only clear a lock.
		            if(LockA) LockA=lockCheck_XYZ.contains(Board.A) && (VT1 > vTuneMin && VT1 < vTuneMax);
		            if(LockB) LockB=lockCheck_XYZ.contains(Board.B) && (VT2 > vTuneMin && VT2 < vTuneMax);					

		            if(LockA) Logger.info("CW_lockAPPH20G:  A now locked  in Quad : Vtune=%.2f", VT1);
		            if(LockB) Logger.info("CW_lockAPPH20G:  B now locked  in Quad : Vtune=%.2f", VT2); else Logger.info("CW_lockAPPH20G:  B NOT locked  in Quad : Vtune=%.2f", VT2);
		            
		            if(Math.abs(VT1 - VT2) > vRng) {
						LockA=false;
						LockB=false;
						Logger.info("CW_lockAPPH20G:  tune A/B different : VtuneA/B=%.2f  / %.2f", VT1, VT2);
		            }		
		            
		            // Unlocked boards return to HELP with the start R1 and R3.
		            if(LockA==false) {
		            	ConnectionHandler.sendCommand(Board.A, SCPI.CMD_MODE.addParameter("HELP"));
		    			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
		    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
		    			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R1
		    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
		            }
		                
		            if(LockB==false) {
		            	ConnectionHandler.sendCommand(Board.B, SCPI.CMD_MODE.addParameter("HELP"));
		    			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
		    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
		    			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R1
		    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
		            }
 		            
	            }
	            
 	            // Confirmation needs the first check and five more, spaced 1500/omega ms apart,
 	            // all to pass. The threshold is 0.8 below 29.9 MHz or in high-sensitivity mode,
 	            // otherwise 0.2.
 	            if(LockA && LockB) {

		        	Logger.info("CW_lockAPPH20G: VERIFY LOCK WITH QUADTEST :  " + testSettings.toString() + " -> "+ testSettings.getMeasurementTimeS()+"s");
                	sleepMs(300);
    				
	    	    	count=0;		            					
    				if((f_Hz<2.99e7) || (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS)) {
    					locked = checkQuadrature(communication, useBoardB, testSettings, 0.8) ;
    				}	            					
	                else {
	                	locked = checkQuadrature(communication, useBoardB, testSettings, 0.2) ;	            					
	                }
	                
    				if(communication.checkStopMeasurement(false))
		                    return false;

    				while((count<5) && (locked==true) ) { 
						sleepMs((int) (1500 / lockParameter_AnalogA.omega));
	        			count=count+1;
	    				if((f_Hz<2.99e7) || (ConnectionHandler.getCurrentDevice().getReferenceMode(Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS))
	    					locked = checkQuadrature(communication, useBoardB, testSettings, 0.8) ;
		                else
		                	locked = checkQuadrature(communication, useBoardB, testSettings, 0.2) ;	            					
		                
	    				if(communication.checkStopMeasurement(false))
			                    return false;
		                
		    			Logger.info("    " + count + " locked = " + locked);	
    				}		            					
    				if(locked) {
    					Logger.info(" QUAD LOCKED CONFIRMED.");
    					break;
    				}
					LockA=false;
					LockB=false;
					ConnectionHandler.sendCommand(Board.BOTH, SCPI.CMD_MODE.addParameter("HELP")); 
					
					ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
	    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
					ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R1
	    					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));

					ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
	    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
					ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R1
	    					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));

					Logger.info("ERROR: NO QUAD LOCKED. Continue locking");						
	            }           				
				
				long now = System.currentTimeMillis();
				// move the lock helper voltage while the tune voltage is outside its range
				if (VT1 > vTuneMax) {
					// Stepping and the R3 reset work as in CW_lockAPPH20G.
					if (vSet1 < vGND1 || (now - PreLockTimeUp) > 1000) {				
						Logger.info("CHECK VOLTAGE RANGES:  tA=" + (now - PreLockTimeUp) + " tB =" + (now - PreLockTimeDown));					
						if((now-PreLockTimeUp)>1000 && vSet1 > vGND1) {
							PreLockTimeUp = now;
							vUpA = vUpA + (vUpA - vGND1) / 5;
						}					
						vSet1 = vUpA;
						vUpA = vUpA - (vUpA - vGND1) / 10;
			            Logger.info("go DOWN A Vup=" + vDownA + " Vdown=" + vUpA + " r3a=" + r1_Ohm_A_Start);
						if(LockA==false)
							ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet1)));
					}
					ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
							.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
	            }
				if (VT1 < vTuneMin) {
					if (vSet1 > vGND1 || (now - PreLockTimeUp) > 1000) {				
						Logger.info("CHECK VOLTAGE RANGES:  tA=" + (now - PreLockTimeUp) + " tB =" + (now - PreLockTimeDown));					
						if((now-PreLockTimeUp)>1000 && vSet1 < vGND1) {
							PreLockTimeUp = now;
							vDownA = vDownA - (vGND1 - vDownA) / 5;
						}					
						vSet1 = vDownA;
						vDownA = vDownA + (vGND1 - vDownA) / 10;
			            Logger.info("go UP A Vup=" + vDownA + " Vdown=" + vUpA + " r3a=" + r1_Ohm_A_Start);
						if(LockA==false)
							ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet1)));
					}
					ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
							.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(r1_Ohm_A_Start))));
				}

				if (VT2 > vTuneMax) {
					if (vSet2 < vGND2 || (now - PreLockTimeDown) > 1000) {				
						Logger.info("CHECK VOLTAGE RANGES:  tA=" + (now - PreLockTimeUp) + " tB =" + (now - PreLockTimeDown));					
						if((now-PreLockTimeDown)>1000 && vSet2 > vGND2) {
							PreLockTimeDown = now;
							vUpB = vUpB + (vUpB - vGND2) / 5;
						}					
						vSet2 = vUpB;
						vUpB = vUpB - (vUpB - vGND2) / 10;
			            Logger.info("go DOWN B Vup=" + vDownB + " Vdown=" + vUpB + " r3b=" + r1_Ohm_B_Start);
						if(LockB==false)
							ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet2)));
					}
					ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
							.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
	            }
				if (VT2 < vTuneMin) {
					if (vSet2 > vGND2 || (now - PreLockTimeDown) > 1000) {				
						Logger.info("CHECK VOLTAGE RANGES:  tA=" + (now - PreLockTimeUp) + " tB =" + (now - PreLockTimeDown));					
						if((now-PreLockTimeDown)>1000 && vSet2 < vGND2) {
							PreLockTimeDown = now;
							vDownB = vDownB - (vGND2 - vDownB) / 5;
						}					
						vSet2 = vDownB;
						vDownB = vDownB + (vGND2 - vDownB) / 10;
			            Logger.info("go UP B Vup=" + vDownB + " Vdown=" + vUpB + " r3b=" + r1_Ohm_B_Start);
						if(LockB==false)
							ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vSet2)));
					}
					ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
							.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(r1_Ohm_B_Start))));
				}
			
	            if(communication.checkStopMeasurement(false))
                    return false;

			}

			if ((System.currentTimeMillis() - Start1) < timeoutMillis) {
					Logger.info((System.currentTimeMillis() - startlocking)
							+ " LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : ");					

					lockB = ConnectionManager.Board.NONE;
					double[] tuneA_B1 = getTune(communication);
					VT1=tuneA_B1[0];
					VT2=tuneA_B1[1];

					// A false lock is flagged when the tunes differ by more than 20 percent of
					// vTuneMax; with vTuneMax 14.2 that is 2.84 V.
					if (useBoardB && (Math.abs(VT1 - VT2) > 0.2 * vTuneMax)) {
						Logger.info("ERROR: FALSE LOCK DETECTED  tuneA=" + VT1 + " tuneB=" + VT2);
						lockB = ConnectionManager.Board.BOTH;						
					}					

					if (dev.getReferenceMode(Board.A).isExternal()) {
						double T =  PhNMeasurement.CurrentStatus.minimal.getMeasurementTimeS();
				        double FModTime = System.currentTimeMillis();		            	
				        Logger.info("wait to stabilize for " + 2*T + " secs");		            	
				        while (System.currentTimeMillis() - FModTime < 1000*T) {
						    checkQuadrature(communication, useBoardB, testSettings, 0.2) ;
							sleepMs(300);
				        }
					}
		            
		            // Above 9.9 MHz, and except on the last try, a remaining swing sets
		            // increaseBWneeded and returns false.
		            if((f_Hz>9.9e6) && lastLocking==false) {
		    			boolean increase = checkBWincreaseNeeded(communication, testSettings);
						if(increase==true) {
			    			Logger.info(" LOCK is not stable. Increase BW");			    			
						    increaseBWneeded=true;
			            	return false;
						}
		            }
			}
			// R2 kept its computed value from the start; only R3 and the helper voltages are
			// finalized.
			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOOP_R3
					.addParameter(String.format("%.0f", lockParameter_AnalogA.roundResistance(lockParameter_AnalogA.r1))));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOOP_R3
					.addParameter(String.format("%.0f", lockParameter_AnalogB.roundResistance(lockParameter_AnalogB.r1))));

			ConnectionHandler.sendCommand(Board.A, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vGND1)));
			ConnectionHandler.sendCommand(Board.B, SCPI.CMD_LOCKHELPER_VOLT.addParameter(String.format("%.2f", vGND2)));
			
        	Logger.info(" QUADLOCK true / failed Boards = " + lockB);
			if(lockB == ConnectionManager.Board.NONE) return true;
			else return false;
		}

		/**
		 * Captures one trace per channel and reports which boards no longer show a beat. A board
		 * counts as locked when its peak-to-peak swing is below SpecialTreshold times its beat
		 * value. It also records BEATA/BEATB, redraws the time traces, and returns NONE on a user
		 * stop.
		 */
		private static ConnectionManager.Board checklock(MeasurementCommunication communication,
				double beat_A_fact, double beat_B_fact, boolean useBoardB,
				MeasurementSettings testSettings, double SpecialTreshold){	
	        double[][][] wfm = null;
	        int lock_A = 0, lock_B = 0;
	        // readTimeSamples returns null on short data or a stop. The read repeats until data
	        // arrives, and a stop exits the loop.
	        while (wfm == null) {
	            wfm = readTimeSamples(communication, testSettings.N, testSettings.div, testSettings.ch);
	            if(communication.checkStopMeasurement(false))
	                return Board.NONE;
	        }         
	        int Check = 1;
	        // Below 30 MHz the traces are low-pass filtered and getExtremes is called with 10
	        // instead of 1.
	        if(ConfigManager.getConfig().frequency < 30e6){
	        	wfm[0][1]=Helper.lowPass3Percent(wfm[0][1]);
	        	if(useBoardB) wfm[1][1]=Helper.lowPass3Percent(wfm[1][1]);	
        		Check = 10;
	        }
			// Channel index 1 is evaluated even when only A is used; every caller sets
			// testSettings.ch = 2, so wfm[1] exists.
			for(int board=0; board < 2; board++) {

		        // Example: factor 0.2 and beat 1.0 mean a swing under 0.2 counts as lock.
		        double threshold = SpecialTreshold*beat_A_fact;
		        if(board == 1)
		        	threshold = SpecialTreshold*beat_B_fact;
				
		        double[] beats = Helper.getExtremes(wfm[board][1], Check);

		        // For 2^10 samples at divider 256, w = 262144, so the span is 1.05 ms and 10
		        // counted periods give about 9537.
		        double w = testSettings.N*testSettings.div;
		        if(board == 0)
		        	BEATA=Helper.getPeriods(wfm[board][1])/(w/250_000_000);
		        else
		        	BEATB=Helper.getPeriods(wfm[board][1])/(w/250_000_000);
		        
		        // peak-to-peak below the threshold means the beat has vanished
		        if( (beats[0] - beats[1]) < threshold){
		        	if(board == 0){
		        		Logger.info("\t\tchecklock  LOCK A  --> OK");
		        		lock_A = 1;
		        	} else {
		        		Logger.info("\t\tchecklock  LOCK B --> OK");
		        		lock_B = 1;
		        	}
		        }
			}
			// The plotted axis uses the device's base sampling rate.
			double MeasurementTime = ((testSettings.N*testSettings.div)/ConnectionHandler.getCurrentDevice().getBaseSamplingRate());
			timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL),
					Lang.get(Lang.Str.PN_TIME_YLABEL), eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, new Range(0, MeasurementTime),
					null); 

			// Channel B's trace is drawn only when B is used; otherwise the second trace is set
			// with null.
			ConfigManager.setTimeTrace(wfm[0], timeAxis, -1, 1, 1, true);
			if(useBoardB)
				ConfigManager.setTimeTrace(wfm[1], timeAxis, -1, 1, 2, true);
			else
				ConfigManager.setTimeTrace(null, timeAxis, -1,1, 2,true);

			if(lock_A == 1) {
				if(lock_B == 1) return Board.BOTH;
				else 			return Board.A;
			} else {
				if(lock_B == 1) return Board.B;
				else 			return Board.NONE;
			}
		}
		
		/**
		 * Tests that both channels sit still inside the mixer range. Each trace's swing must be at
		 * most SpecialThreshold, with its extremes inside 0.9 times the mixer voltage limits. The
		 * two channel means must lie within 0.02 V of each other. Both channels are always tested,
		 * even with one board, and a stop returns false.
		 */
		private static boolean checkQuadrature(MeasurementCommunication communication, boolean useBoardB,
												MeasurementSettings testSettings, double SpecialThreshold) {
			double vMin = 0.9* ConnectionHandler.getCurrentDevice().getMinMixerVolt();
			double vMax = 0.9* ConnectionHandler.getCurrentDevice().getMaxMixerVolt();
			double[][][] wfm = null;
	        boolean quadr = true;
	        while (wfm == null) {
	            wfm = readTimeSamples(communication, testSettings.N, testSettings.div, testSettings.ch);
	            if(communication.checkStopMeasurement(false))
	                return false;
	        }       
	        
	        // Below 30 MHz both traces are low-pass filtered first.
	        if(ConfigManager.getConfig().frequency < 30e6) {
	        	wfm[0][1]=Helper.lowPass10Percent(wfm[0][1]);
	        	wfm[1][1]=Helper.lowPass10Percent(wfm[1][1]);	
	        }

	        // mean of channel 1, then the difference of the channel means
	        double Aver = 0;
	        double[] ext;
	        // The update clause judges the channel just read, so the loop stops after the first
	        // failing channel.
	        for(int i=0 ; i<2 && quadr; quadr = !((ext[0]- ext[1]) > SpecialThreshold) && !(ext[0] > vMax) && !(ext[1] < vMin), i++) {
	        	ext = Helper.getExtremes(wfm[i][1], 10);
	        	if(i == 0)
	        		Aver = Helper.getMean(wfm[i][1]);
	        	else
	        		Aver = Math.abs(Aver - Helper.getMean(wfm[i][1]));
			}
	        
			// Example: means of 2.51 and 2.48 differ by 0.03 and fail.
			if(Aver>0.02) {
				Logger.info("-------------------------------------------------  FAIL LOCK Becuase Channel 1-2  Aver= "+Aver);
				quadr = false;
			}
			// The traces use the timeAxis last set by checklock or by a search routine.
			ConfigManager.setTimeTrace(wfm[0], timeAxis, -1, 1, 1, true);
			if(useBoardB) 
				ConfigManager.setTimeTrace(wfm[1], timeAxis, -1, 1, 2, true);
			
			return quadr;
		}

		// lock helper ground voltage, the same for both boards
		private static double getGND(int b) {
			// The index is ignored.
			return 2.5;
		}

		private static boolean checkTuneValid(MeasurementCommunication communication) {
			double[] V = getTune(communication);
			// The tune voltages of A and B must differ by less than 5 V.
			return Math.abs(V[0] - V[1]) < 5;
		}
		
		/**
		 * Returns true when either channel still swings more than 0.25 V after lock. It also
		 * returns true on a user stop during the read, in which case callers set increaseBWneeded
		 * and return false.
		 */
		private static boolean checkBWincreaseNeeded(MeasurementCommunication communication, MeasurementSettings testSettings) {
	        double[][][] wfm = null;
	        while (wfm == null) {
	            wfm = readTimeSamples(communication, testSettings.N, testSettings.div, testSettings.ch);
	            if(communication.checkStopMeasurement(false))
	                return true;
	        }         
	        double[] ext = new double[2];
	        double Amplitude1 = 0, Amplitude2 = 0;
	        for(int k = 0; k<2; ++k) {
	        	ext = Helper.getExtremes(wfm[k][1], 10);
	        	if(k==0) Amplitude1 = ext[0] - ext[1];
	        	else Amplitude2 = ext[0] - ext[1];	        		
	        }
	        // Example: extremes of 2.6 and 2.3 give 0.3 and ask for a wider bandwidth.
	        if(Amplitude1 > 0.25 || Amplitude2 > 0.25) return true;
	        else return false;
		}

		private static double[] getTune(MeasurementCommunication communication) {
			// Tune voltages come from refreshing the DUT info tab; callers take index 0 as A and
			// index 1 as B.
			return communication.updateDUTInfoTab();
		}
		
		/**
		 * Reads raw samples from the instrument and converts them to volts, returned as
		 * [channel][0 = time, 1 = voltage][sample]. It returns null, after asking for a repeat,
		 * when the data is short or a stop was requested.
		 */
		protected static double[][][] readTimeSamples(MeasurementCommunication communication, int samples, int div, int channels) {
			if(div < 1)
			    div = 1;
			// More than 2^21 requested samples are cut to 2^21 with a warning.
			int samplesRead = samples;
			if(samplesRead > Helper.p2(21)) {
			     Log.w("Too many samples requested. Going down to 2^21 samples.");
			     samplesRead = (int) Helper.p2(21);
			}
			byte[] inData = ConnectionHandler.sampleBytes(samplesRead, div, channels);
			if(communication.checkStopMeasurement(false))
			    inData = null;
		
			// The length check uses the requested count: two bytes per sample per channel.
			if(inData == null || inData.length < (2*samples*channels)) {
			    Log.w("(Locking) readTimeSamples: Not enough data received; expected div=%d samples=%d; received inData.length=%d", div, samples, (inData==null ? -1 : inData.length));
			    communication.signalMeasurementShouldRepeat();
			    return null;
			}
			APDevice dev = ConnectionHandler.getCurrentDevice();
			// Sample spacing is div/baseRate, and volts = vMin + u*FSR/2^bits. For example, a
			// -1..1 V range at 12 bits gives an LSB of 2/4096, and u = 2048 maps to 0 V.
			double dt = (double) div / ConnectionHandler.getCurrentDevice().getBaseSamplingRate();
			double vMin = dev.getMinMixerVolt(), vMax = dev.getMaxMixerVolt();
			double FSR = vMax - vMin;
			double lsb = FSR / (1 << dev.getADCBits()); 
			double offset = vMin ;
			int lsb1, lsb2, u;
			// interleaved 16 bit little endian samples per channel
			double[][][] data = new double[channels][2][samplesRead];
			// For sample 3 of channel 1 with two channels, the bytes are at offsets 14 and 15.
			// Bytes 0x34 then 0x12 give u = 0x1234 = 4660.
			for(int i0 = 0; i0 < samplesRead; ++i0)
			    for(int k = 0; k < channels; ++k) {
			        lsb1 = ((int) inData[(i0 * 2 * channels) + (2 * k) + 0]) & 0xff;
			        lsb2 = ((int) inData[(i0 * 2 * channels) + (2 * k) + 1]) & 0xff;
			        u = (lsb2 << 8) + lsb1;
			        data[k][0][i0] = i0 * dt;
			        data[k][1][i0] = lsb * u  + offset;
			    }       
			return data;
		}

		/**
		 * An interrupt ends the wait early. The exception is swallowed, so callers carry on as if
		 * the delay had elapsed.
		 */
		public static void sleepMs(int ms) {
			try {
				java.lang.Thread.sleep(ms);
			} catch (InterruptedException e) {
			}
		}
		
		/**
		 * Sets all six values to 0, including the tune voltages, which start at -100 before the
		 * first lock.
		 */
		private static void resetLoopParameter() {
			lockedVTuneA = 0;
			lockedVTuneB = 0;
			loopZetaA = 0;
			loopZetaB = 0;
			loopFnA = 0;
			loopFnB = 0;
		}
		
		/**
		 * Locks through the instrument's ATE lock-only mode. It enables the mode, reads the error
		 * queue, triggers, then waits for averaging and polls the queue until the reply is neither
		 * null nor starts with the code in the loop condition. A reply starting with "0," means
		 * locked, and the mode is switched off again before returning. The object and the two beat
		 * arguments are not read.
		 */
		public static boolean performLockATE(MeasurementCommunication communication, Object object,  double beat_A, double beat_B) {

		    ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_LOCKONLY.addParameter("1"));
		    ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL);
		    
		    String pllerr;
	        ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_TRIG_INIT);
	        do {
	            ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_CALC_WAIT_AVER.addParameter("NEXT,1000"));
	            pllerr =  ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_ERR_ALL).asString();
	        } while(pllerr == null || pllerr.startsWith("-393416,"));
		        
		    boolean lockA = pllerr.startsWith("0,");
		    ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_ATE_PN_LOCKONLY.addParameter("0"));
			return lockA;
		}
}
