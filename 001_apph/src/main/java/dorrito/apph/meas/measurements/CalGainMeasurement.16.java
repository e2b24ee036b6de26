package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.io.IOException;

public class CalGainMeasurement extends Measurement
{
	//current status
	public static class CurrentStatus
	{
		public static boolean validF = false;
		public static boolean validP = false;
		public static boolean validM = false;
		public static boolean validA = false;
		public static double freq;
		public static double power;
		public static MeasurementSettings minimal = new MeasurementSettings();
		public static double attvalue;
		public static boolean internal = true;
		public static boolean locked = false;
		public static int Nr = 0;
	}

	private boolean measureBeatForPeriodicFreqSearch_1F()
	{
		Config config = ConfigManager.getConfig();
		MeasurementSettings fastSet = new MeasurementSettings();
		
		try {
			if(!ConnectionManager.isConnected()) return freqSearchFailed();
			if(config.phn.references[0].type.isExternal()) return freqSearchFailed();
			if(checkStopMeasurement(false)) return false;
			
			fastSet = CurrentStatus.minimal;
			
			// Above 6.1 GHz the beat is not measured. The power is forced to -100 dBm, but both
			// flags are still set to valid.
			if(config.frequency > 6.1e9) 
			{
				ConfigManager.beatPower = -100;
				CurrentStatus.validP = true;
				ConfigManager.beatValid = true;
			}
			else
			{

				// For the measurement, the prescaler is held at 1 and the tuning is set 5000 Hz
				// above the DUT frequency.
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "OFF");
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.PRESCALER, "1");
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency + 5000));
				
				// The fixed input attenuation steps down as frequency rises: 20 dB, then 15 dB
				// above 0.7 GHz, then 8 dB above 3 GHz.
				double att = 20.0;	
				if(config.frequency > 0.7e9) att = 15.0;
				if (config.frequency>3e9) att = 8;
				if (config.frequency>5e9) att = 8.;
				
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", att));

				double pp = getAmpA( fastSet.N, fastSet.div, false);

				if (checkStopMeasurement(false) ) return false;
				
				// A negative amplitude is treated as a failed reading and aborts the search
				// without the failure bookkeeping.
				if (pp < 0 || checkStopMeasurement(false)) return false;

				// With pp as the peak-to-peak voltage, pp*pp*2.5 is taken as the power in mW
				// before 10*log10 turns it into dBm. Example: pp = 0.2 V gives 0.1 mW, which is
				// -10 dBm.
				double beatpower = convertBeatToDutPower(10. * Math.log10(pp*pp*2.5), config.frequency, att);// some corrections and assumption, inlcuding coupler coupling and pad attenuation
				// A change of more than 0.5 dB since the last reading marks the attenuation as
				// stale, so the finally block adjusts it again.
				if (Math.abs(beatpower - ConfigManager.beatPower) > 0.5 )
				{
					CurrentStatus.validA = false;
				}
				ConfigManager.beatPower = beatpower;
				Log.i("measureBeatForPeriodicFreqSearch_1F: Deteced RF strength (dBm)=" + ConfigManager.beatPower);
				
				if (ConfigManager.beatPower < -20)
				{
					CurrentStatus.validA = false;
					ConfigManager.beatValid = false;
				}	
				CurrentStatus.validP = ConfigManager.beatValid;
				ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);

				if (ConfigManager.beatPower < -20 ) return freqSearchFailed();
				
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency - 5000));
				
			}
		}
		finally
		{
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency + 5000));

			// auto attenuation
			try
			{
				if (config.phn.autoAtt && !CurrentStatus.validA)
				{
					// This only runs when auto attenuation is enabled and the level was judged
					// stale or too weak.
					config.phn.attenuation = adjustInputAttenuation(ConnectionManager.Board.BOTH, fastSet, false );
					if(checkStopMeasurement(false)) return false;
				}
					ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
					Log.i(" ATT WITH PRESCALER ON: -> %.1fdB", config.phn.attenuation);
			}
			catch (IOException e){
			}

		}

		// This line is reached only when no early return fired. The attenuation is then taken as
		// valid for the next call.
		CurrentStatus.validA = true;
		return true;		
	}	


	/**
	 * Measures the beat level, retunes the attenuation if needed and returns true only when the
	 * search failed. Otherwise it returns false.
	 */
	private boolean measureBeatForPeriodicFreqSearch()
	{
		// 20G-family devices skip the beat measurement and report an unlocked success. 1F analog
		// boards use their own routine.
		if (ConnectionManager.getCurrentDevice().isAPPH20GFamily()) return freqSearchSuccess_unlocked();
		if(ConnectionManager.getCurrentDevice().getAnalogBoard()==APDevice.AnalogBoard.ANALOG_1F)
			return measureBeatForPeriodicFreqSearch_1F();
			
		Config config = ConfigManager.getConfig();

		if(!ConnectionManager.isConnected()) return freqSearchFailed();
		
		if(config.phn.references[0].type.isExternal()) 
		{
			return freqSearchFailed();
		}

		if (checkStopMeasurement(false)) return false;
		
		MeasurementSettings frfast = CurrentStatus.minimal;

		double pp = getAmpA(frfast.N,frfast.div,false);

		if(checkStopMeasurement(false)) return false;

		double beat =convertBeatToDutPower(10. * Math.log10(pp*pp*2.5), 
				config.frequency, config.phn.attenuation);

		Log.i("measureBeatForPeriodicFreqSearch:  Vpp=%.3f V, beatpower=%.1f dBm (uncorr %.1fdBm), att=%.1fdB",pp, beat,10. * Math.log10(pp*pp*2.5), config.phn.attenuation);
		if(beat < -20) ConfigManager.beatValid = false;
		CurrentStatus.validP = ConfigManager.beatValid;
		
		try
		{
			if(config.phn.autoAtt)
			{
				// The attenuation is readjusted when the level moved more than 3 dB, the amplitude
				// exceeds 0.38 Vpp, or the signal is weak while attenuation is still applied.
				if((Math.abs(beat - ConfigManager.beatPower)>3 || pp> 0.38|| (beat < -10 && config.phn.attenuation>0)))
				{
					double attAdjusted = adjustInputAttenuation(ConnectionManager.Board.BOTH, frfast, false );
					ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));

					pp=getAmpA(frfast.N,frfast.div,false);//measure Vpp again
					if(checkStopMeasurement(false)) return false;
					
					beat =convertBeatToDutPower(10. * Math.log10(pp*pp*2.5), 
							config.frequency ,attAdjusted);//again for new attenuation
					ConfigManager.beatPower = beat;
					// After readjustment the validity limit is -15 dBm, stricter than the -20 dBm
					// used before.
					if(beat < -15) ConfigManager.beatValid = false;
					CurrentStatus.validP = ConfigManager.beatValid;
					
					Log.i("after adjust Vpp = %.1f Vpp beatpower=%.1f dBm  att=%.1fdB", pp,beat, config.phn.attenuation);
				}
			}
			else
			{
				ConfigManager.beatPower = beat;
			}
			ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
			Log.i("Vpp = %.1f Vpp beatpower=%.1f dBm  att=%.1fdB", pp,beat, config.phn.attenuation);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// This reads the stored beatPower, which is only updated here when auto attenuation ran a
		// readjustment or is off.
		if(ConfigManager.beatPower<-20)
		{
			ConfigManager.beatPower=beat;

			CurrentStatus.validA = false;
			CurrentStatus.validF = false;
			CurrentStatus.validM = false;
			CurrentStatus.validP = false;
			ConfigManager.beatValid = false;

			return freqSearchFailed();
		}

		return false;		
	}

	private double convertBeatToDutPower(double beat, double f, double att)
	{
		double loss = 0;

		double[] mF = new double[ConfigManager.powerCalibration.size()];
		double[] mL = new double[ConfigManager.powerCalibration.size()];
		for (int i = 0; i < mF.length; i++)
		{
			mF[i] = ConfigManager.powerCalibration.get(i)[0];
			mL[i] = ConfigManager.powerCalibration.get(i)[1];
		}
		int ind = 1;
		// Finds the first calibration point at or above f, starting at index 1 so that ind - 1 is
		// always a valid lower neighbour when ind is in range.
		while (ind < mF.length && mF[ind] < f)
			ind++;

		// Linear interpolation between the two neighbouring points. Example: points (1e9, 10) and
		// (2e9, 14) with f = 1.5e9 give loss = 10 + 0.5 * 4 = 12. When f lies above the last
		// point, or the table has fewer than two entries, the mean of all losses is used.
		if (ind < mF.length)
			loss = mL[ind - 1] + (f - mF[ind - 1]) / (mF[ind] - mF[ind - 1]) * (mL[ind] - mL[ind - 1]);
		else
			loss = Helper.getMean(mL);

		// The DUT power is the beat level plus the input attenuation minus the calibrated path
		// loss.
		return beat + att - loss;
	}
	
	/**
	 * Always returns true, so callers see that the search finished, here with NO_FREQ. A
	 * non-positive frequency is replaced with 10 MHz.
	 */
	private boolean freqSearchFailed() 
	{
		currentLockState = eFreqState.NO_FREQ;
		if (ConfigManager.getConfig().frequency<=0) ConfigManager.getConfig().frequency=1e7;
		ConfigManager.beatPower = -100;
		ConfigManager.beatValid = false;
		ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
		return true;
	}

	/**
	 * 20G devices fall back to 5 MHz when no frequency is set.
	 */
	private boolean freqSearchSuccess_unlocked() 
	{
		currentLockState = eFreqState.UNLOCKED;
		if (ConfigManager.getConfig().frequency<=0) ConfigManager.getConfig().frequency=5e6;
		ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
		ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
		return true;
	}

	private boolean freqSearchSuccess_locked() 
	{
		if (ConfigManager.getConfig().frequency<=0) ConfigManager.getConfig().frequency=5e6;
		currentLockState = eFreqState.LOCKED;
		ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
		return true;
	}

	
	public enum eFreqState{LOCKED,UNLOCKED,NO_FREQ}
	public eFreqState currentLockState = eFreqState.NO_FREQ;



	/**
	 * Locks one or both boards by first trying QUAD mode, then helper mode for any board that did
	 * not lock. In helper mode the helper voltage flips whenever the beat frequency rises, and R3
	 * grows by a factor of 1.5 on each flip.
	 */
	private boolean EXTERNAL_NEW_lockInAPPH20G(Board board, LockParam quadA, LockParam quadB, double pp1, double pp2) throws IOException
	{
		boolean allLocked;
		boolean bothboards = board.contains(Board.B);

		int maxtry = 20;
		Board failed = board;
		Board locked = Board.NONE;

		Log.i("     Set parameters for HELPER A&B (20G): %s", quadA.toString(false));

		boolean lockedA = false;
		boolean lockedB = false;
		int trynr = 0;
		double VGNDA, VdownA, VupA;
		double VGNDB, VdownB, VupB;
		VGNDA = 2.5;
		VGNDB = 2.5;
		// The two helper voltages sit symmetrically around 2.5 V using the amplitudes passed in,
		// before pp1 and pp2 are overwritten with 1.6 below.
		VdownA = VGNDA + pp1 / 2;
		VupA = VGNDA - pp1 / 2;
		VdownB = VGNDB + pp2 / 2;
		VupB = VGNDB - pp2 / 2;

		ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, String.format("%.1f", 26.0) );

		double R3 = 500;
		pp1 = 1.6;
		pp2 = 1.6;

		//***INITIALIZATION AND FIRST LOCK***

		ConnectionManager.sendCommand(Board.BOTH, Cmd.MODE, "QUAD");
		
		ConnectionManager.sendCommand(Board.BOTH, Cmd.LOOP_C, String.format("%d", quadA.cN));//set the Capacitor value
		ConnectionManager.sendCommand(Board.BOTH, Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(R3)));
		ConnectionManager.sendCommand(Board.BOTH, Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(R3)));

		ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R2, String.format("%.0f", LockParam.roundResistance(quadA.r2)));
		ConnectionManager.sendCommand(Board.B, Cmd.LOOP_R2, String.format("%.0f", LockParam.roundResistance(quadB.r2)));
		
		lockedA = false;
		lockedB = false;
					
		double[] freq = { 0, 0 };
		double fA = 1e6;
		double fB = 1e6;

		locked = checklock(pp1, pp2, bothboards, CurrentStatus.minimal, 0.7);

		lockedA = locked.contains(Board.A);
		lockedB = locked.contains(Board.B);

		double amp1 = pp1;
		double amp2 = pp2;

		if (lockedA)
		{
			ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(quadA.r1)));
		}
		if (lockedB)
		{
			ConnectionManager.sendCommand(Board.B, Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(quadB.r1)));
		}

		if (!lockedA) ConnectionManager.sendCommand(Board.A, Cmd.MODE, "HELP");
		if (!lockedB) ConnectionManager.sendCommand(Board.B, Cmd.MODE, "HELP");

		ConnectionManager.sendCommand(Board.BOTH, Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(R3)));
		
		double VdirA = VupA;
		double VdirB = VupB;

		//set initial lock polarity
		if (!lockedA)
		{
			ConnectionManager.sendCommand(Board.A, Cmd.LOCKHELPER_VOLT, String.format("%.1f", VdirA));
		}
		if (!lockedB)
		{
			ConnectionManager.sendCommand(Board.B, Cmd.LOCKHELPER_VOLT, String.format("%.1f", VdirB));
		}

		
		//***LOCK LOOP ITERATIONS***

		while ((!lockedA || (bothboards && !lockedB)) && R3 < 1e5 && trynr < maxtry)
		{
			trynr++;
			
			freq = checkbeat_external(amp1, amp2, bothboards);

			// While the beat keeps falling, the threshold tracks it at 99 %. A rise above the
			// threshold means the sweep runs the wrong way, so the polarity flips and the
			// threshold resets to 1 MHz.
			if (freq[0] > fA )//check beatnote
			{
				if (!lockedA)
				{
					VdirA = VdirA == VdownA ? VupA : VdownA;
					
					ConnectionManager.sendCommand(Board.A, Cmd.LOCKHELPER_VOLT, String.format("%.1f", VdirA));
					fA = 1e6;
					// Each flip multiplies R3 by 1.5, starting at 500. The loop ends once R3
					// reaches 1e5, which takes about 14 flips.
					R3 *= 1.5;
					ConnectionManager.sendCommand(Board.BOTH, Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(R3)));
				}
			}
			else
			{
				fA = freq[0] * 0.99;
				
			}
			if (freq[1] > fB)//check beatnote
			{
				if (!lockedB)
				{
					VdirB = VdirB == VdownB ? VupB : VdownB;
					ConnectionManager.sendCommand(Board.B, Cmd.LOCKHELPER_VOLT, String.format("%.1f", VdirB));
					fB = 1e6;
					R3 *= 1.5;
					ConnectionManager.sendCommand(Board.BOTH, Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(R3)));
				}
			}
			else
			{
				fB = freq[1] * 0.99;
			}

			Log.i("fA=" + freq[0] + " fB=" + freq[1] + " LockA=" + lockedA + " LockB=" + lockedB + " VA=" + VdirA + " VB=" + VdirB);
			
			// A reading of -1 from either board triggers a fresh QUAD lock attempt. Boards that
			// still do not lock return to helper mode with R1 equal to R3.
			if (freq[0] == -1 || freq[1] == -1)// if either beatnote goes out of range or unlocked it loses the lock
			{
				if (!lockedA) ConnectionManager.sendCommand(Board.A, Cmd.MODE, "QUAD");
				if (!lockedB) ConnectionManager.sendCommand(Board.B, Cmd.MODE, "QUAD");
				locked = checklock(pp1, pp2, bothboards, CurrentStatus.minimal, 0.7);

				lockedA = locked.contains(Board.A);
				lockedB = locked.contains(Board.B);

				if (lockedA)
				{
					ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(quadA.r1)));
				}
				if (lockedB)
				{
					ConnectionManager.sendCommand(Board.B, Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(quadB.r1)));
				}

				// with both boards relocked, check the lock once more
				if (lockedA && lockedB)
				{
					locked = checklock(pp1, pp2, bothboards, CurrentStatus.minimal, 0.7);
					lockedA = locked.contains(Board.A);
					lockedB = locked.contains(Board.B);
				}
				
				if (!lockedA)
				{
					ConnectionManager.sendCommand(Board.A, Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(R3)));
					ConnectionManager.sendCommand(Board.A, Cmd.MODE, "HELP");
				}
				if (!lockedB)
				{
					ConnectionManager.sendCommand(Board.B, Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(R3)));
					ConnectionManager.sendCommand(Board.B, Cmd.MODE, "HELP");
				}
			}
			

			if(checkStopMeasurement(false)) return false;
			if(checkStopMeasurement(false)) return false;
		}

		// Success is judged by both limits being unreached, not by the lock flags.
		allLocked = R3 < 1e5 && trynr < maxtry;
		if(allLocked) failed = Board.NONE;


		Log.i(" LOCK after " + trynr +" iterations: : "+ (failed == Board.NONE));
		if (failed == Board.NONE)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 when the counter reply does not parse, or when the error queue holds anything
	 * other than the no-error code "0,". The first ERR_ALL query clears old errors before the
	 * reading.
	 */
	public double readCounter()
	{
		ConnectionManager.sendCommand(Board.A, Cmd.FREQ_EXEC, "");

		ConnectionManager.sendQuery(Query.ERR_ALL);
		String result = ConnectionManager.sendQuery(Query.CALC_FREQ, null, 3000);
		double f = -1.;
		try
		{
			f = Double.parseDouble(result);
		}
		catch (Exception e)
		{
			return f;
		}

		String resp = ConnectionManager.sendQuery(Query.ERR_ALL, null);
		if( !resp.startsWith("0," ))
		{
			Log.i("No DUT:"  + resp);
			f= -1.;
		}

		return f;
	}
	
	/**
	 * Returns -1 when the reply does not parse, which can't be told apart from a real reading of
	 * -1 dBm.
	 */
	public double readPower()
	{
		String result = ConnectionManager.sendQuery(Query.CALC_POW, null, 3000);
		try
		{
			double pow = Double.parseDouble(result);
			return pow;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * The input attenuation is chosen from the measured power. At or above 15 GHz the attenuation
	 * is zero and the beat power is reported as 0.
	 */
	public void set_attenuation()
	{
		Config config = ConfigManager.getConfig();
		double fmax = 1.5e10;
		double power = 0;
		if (config.frequency < fmax)
		{
			power = readPower();
			double prescaler = ConnectionManager.getPrescaler();
			ConfigManager.beatPower = power;
			if (prescaler < 2)
			{
				if(ConnectionManager.getCurrentDevice().hasAnalogOlderThan(APDevice.AnalogBoard.ANALOG20G_2A))
				{
					if (power < -2 && config.frequency < 350e6 || power < 1 && config.frequency > 350e6)
					{
						if (config.phn.autoAtt)
							config.phn.attenuation = 32;
					}

					if (power > 1 && power < 5 && config.phn.autoAtt) config.phn.attenuation = 0;
					if (power > -2 && power < 1 && config.phn.autoAtt)
					{
						if (config.phn.attenuation != 0 && config.phn.attenuation!=32)
							config.phn.attenuation = 0;
					}

					if (power > 5)
					{
						if (config.phn.autoAtt)
						{
							// Above 5 dBm the excess power is converted to dB of attenuation.
							// Example: 11 dBm at 100 MHz gives round(6 / 2) = 3 dB.
							if (config.frequency < 3e7) config.phn.attenuation =
									Math.round((power - 5) / 1);
							else if(config.frequency < 3e8) config.phn.attenuation =
									Math.round((power - 5) / 2);
							else config.phn.attenuation =
									Math.round((power - 5) / 2);
						}
					}
				}
				else
				{
					// Newer analog boards only switch between 32 dB and 0 dB. This happens even
					// when auto attenuation is off.
					if(power < 3) config.phn.attenuation = 32;
					else config.phn.attenuation = 0;
				}
			}
			else
			{
				if (config.phn.autoAtt) config.phn.attenuation = 0;
			}
		}
		else
		{
			if (config.phn.autoAtt) config.phn.attenuation = 0;
			ConfigManager.beatPower = 0;
		}

		ConnectionManager.sendCommand(Board.BOTH, Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
		ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
	}
}
