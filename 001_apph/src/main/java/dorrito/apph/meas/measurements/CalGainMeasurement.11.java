package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.gui.Tab.ReferenceNoiseMode;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;

import java.io.IOException;

import org.jfree.data.Range;

public class CalGainMeasurement extends Measurement {

	private static APAxes timeAxis = new APAxes("Time","Voltage",eUnit.s,eUnit.V, eScale.LIN, eScale.LIN, null, null);
	
	//Helper fct for Loop gain
	 private boolean NEW_lockInAPPH20G(ConnectionManager.Board b , LockParam pA, LockParam pB, double pp1, double pp2, boolean lastiter) throws IOException
	 {
		 Config param = ConfigManager.getConfig();
		 boolean UseBoardB = b.contains(ConnectionManager.Board.B);
		 //finding Vground
		 double VGNDA = getGND(0);
		 double VGNDB = getGND(1);
		 //init Volt for HelperLock
		 double freq = param.frequency; //Frequency to be measure
		 // The unclamped amplitudes are kept for checklock; only the helper voltage step below
		 // uses the 0.3 floor.
		 double amp1 = pp1;
		 double amp2 = pp2;
		 if(pp1 < 0.3) pp1 = 0.3;
		 if(pp2 < 0.3) pp2 = 0.3;
		 // Helper voltages sit symmetrically around ground, with Vup below it. For example,
		 // VGND=2.5 and pp=0.8 give Vdown=2.7 and Vup=2.3; the pp/2 variants below give 2.9 and
		 // 2.1.
		 double VdownA = VGNDA+pp1/4;
		 double VupA   = VGNDA-pp1/4;
		 double VdownB = VGNDB+pp2/4;
		 double VupB   = VGNDB-pp2/4;
		 
		 // Tune window. For example, vTuneMax=15 gives VTmax=13.75 and VTmin=1.5; board A's
		 // maximum is used for both boards.
		 double VTmax = 0.95*param.phn.getvTuneMax(ConnectionManager.Board.A) - 0.5;
		 double VTmin = 0.1*param.phn.getvTuneMax(ConnectionManager.Board.A);
		 double Vcenter = 7.2;  //center of the range used for locking
		 double Vrange = 1.0;  //threshold to checklock again
		 
		 Log.i("--------------------------------> _TEST_Analog2B_lockAPPH20G------------------------------------------------------");
		 Log.i("------> _TEST_Analog2B_lockAPPH20G: START VgndA : "+VGNDA+" VgndB : "+VGNDB+" Vcenter : "+Vcenter);
 	
		 // The two mode flags are read separately, so the LN block below can override values set
		 // in the high-sensitivity block.
		 boolean isHighSens = ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS;
		 boolean isLN = ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.LN;
		 
		 if(isHighSens)
		 {
		   VTmin = 0.05;
		   VTmax = 0.65*param.phn.getvTuneMax(ConnectionManager.Board.A);
		   Vcenter = 1.4;
		   Vrange = 0.9;
		 
		   VdownA = VGNDA+pp1/2;
		   VupA   = VGNDA-pp1/2;
		   VdownB = VGNDB+pp2/2;
		   VupB   = VGNDB-pp2/2;
		 }
		 
		 
		 if(isLN)
		 {
			 Log.i("-------------------------------------------------------------------------------------------------------> LN LN!!");
			 Vrange = 2.0;
			 VdownA = VGNDA+pp1/2;
			 VupA   = VGNDA-pp1/2;
			 VdownB = VGNDB+pp2/2;
			 VupB   = VGNDB-pp2/2;
		 }
		  
		 long start = System.currentTimeMillis();
		 Board failed = b; //will contain wich board fails
		 Board locked = Board.NONE;

		 boolean lockedA = false;	
		 boolean lockedB = false;	
		 timeAxis = new APAxes("Time","Voltage",eUnit.s,eUnit.V, eScale.LIN, eScale.LIN, new Range(0,32e-3), null);
					
		 MeasurementSettings set = new MeasurementSettings();
		 // Sample count grows as omega falls. For example, below 30 MHz with omega=50,
		 // N=4096*4*16=262144 and div=16*4=64. High-sensitivity mode then replaces both with 256.
		 set.N = (int) Math.pow(2,8);
		 set.div = 1024;
		 set.ch= 2;
		 if(ConfigManager.getConfig().frequency < 30e6)
		 {
			 set.N = (int) Math.pow(2,12);
			 set.div = 16;
		 }
		 if(pA.omega < 120) set.N = set.N * 4;	 //adapt for low omega
		 if(pA.omega < 60) {
			 set.N = set.N * 16;	 //adapt for low omega
			 set.div = set.div*4;
		 }
		 
		 if(isHighSens){
			 set.div = 256;
			 set.N = 256;
		 }
		 
		 															
		//adapt R3 resistance to omega
		 double r3a = pA.r1;
		 double r3b = pB.r1;
		 // On older analog boards the helper resistance is scaled down from r1. For example,
		 // r1=1500 gives 750 and r1=20000 gives 2000, because the second test overrides the first.
		 if(!ConnectionManager.getCurrentDevice().hasAnalogOrNewer(AnalogBoard.ANALOG20G_2A))
		 {
			 if(pA.r1 > 1000) r3a = 0.5*pA.r1;
			 if(pA.r1 > 10000) r3a = 0.1*pA.r1;
			 if(pB.r1 > 1000) r3b = 0.5*pB.r1;
			 if(pB.r1 > 10000) r3b = 0.1*pB.r1;
			 VdownA = VGNDA+pp1/2;
			 VupA   = VGNDA-pp1/2;
			 VdownB = VGNDB+pp2/2;
			 VupB   = VGNDB-pp2/2;
			 Log.i("------> 1C BOARD!!");
		 }
		 else
		 {					
			r3a = 1e3;
			r3b = 1e3;
			if(ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.LN)
			{
				 r3a = 1e4;
				 r3b = 1e4;	
				 double factor = 0.5;
				 if(pA.r1 > 1e4) 
					 factor = 0.15;
				 factor = 1;
				 if(pA.omega < 600)
				 {
					r3a = factor*pA.r1;
					r3b = factor*pB.r1;
				 }
			}
		 
			 if(isHighSens)
			 {
				if(pA.r1 > 1000) r3a = 1.0*pA.r1;
				if(pA.r1 > 10000) r3a = 1.0*pA.r1;
				if(pB.r1 > 1000) r3b = 1.0*pB.r1;
				if(pB.r1 > 10000) r3b = 1.0*pB.r1;
			}
		}
		 
		 lockedA = false;
		 lockedB = false;
		 double[] tune = {0,0};
		 double tuneAold = -1;
		 double tuneBold = -1;

		 double tuneA = 0;
		 double tuneB = 0;
		
		//-----------------------------INIT BOARD----------------------------------//	
		ConnectionManager.sendCommand(Board.BOTH, ConnectionManager.Cmd.MODE, "QUAD");
		// While helping, R1 and R3 are both set to the helper resistance; a board's own r1 is
		// restored only once it counts as locked.
		ConnectionManager.sendCommand(Board.BOTH, ConnectionManager.Cmd.LOOP_C, String.format("%d", pA.cN));   //homogenise board capa
		ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3a)));  
		ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(r3a)));  
		
		ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3b))); 
		ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(r3b))); 
	
		ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f", LockParam.roundResistance(pA.r2))); //Reset r2
		ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R2, String.format("%.0f", LockParam.roundResistance(pB.r2)));
    
		tune = getTune();
		tuneA = tune[0];
		tuneB = tune[1];
					    
		//-----------------------------check lock status---------------------------//	
		locked = checklock(amp1,amp2, UseBoardB, set, 0.5);
		if(checkStopMeasurement(false)) return false;
		
		//a board only counts as locked if its tune voltage is also within range
		lockedA = locked.contains(Board.A) && tuneA>VTmin && tuneA < VTmax;
		lockedB = locked.contains(Board.B) && tuneB>VTmin && tuneB < VTmax;
				
		//########################### SWEEP VTUNE ONCE  #######################//
		if(lockedA)
		{
			ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(pA.r1)));
		}
		if(lockedB)
		{
			ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(pB.r1))); 
		}
		double VdirA = VdownA;
		double VdirB = VdownB;
			  			    	
		// A tune voltage in the lower half of the window starts the sweep upward (Vup, below
		// ground), otherwise downward.
		if(tuneA < VTmax/2) VdirA = VupA;
		if(tuneB < VTmax/2) VdirB = VupB;
		ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VdirA));	
		ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VdirB));	
			  			    
		if(!lockedA)  ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.MODE, "HELP");
		if(!lockedB)  ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.MODE, "HELP"); 
			  			    
		if(VdirA < VGNDA) 
			 Log.i("------> _TEST_Analog2B_lockAPPH20G: START with VdirA : UP");
		else 
			 Log.i("------> _TEST_Analog2B_lockAPPH20G: START with VdirA : DOWN");
			  			    	
		if(VdirB < VGNDA) 
			 Log.i("------> _TEST_Analog2B_lockAPPH20G: START with VdirB : UP");
		else 
			 Log.i("------> _TEST_Analog2B_lockAPPH20G: START with VdirB : DOWN");							
			  			    
		Log.i("------> _TEST_Analog2B_lockAPPH20G: START with VtuneA : "+tuneA+ " VtuneB : "+tuneB+" LockA="+lockedA+" LockB="+lockedB+" /  VtuneMAX="+VTmax);
		

		if(lockedA && lockedB)
		{
			if(freq<9.9e6 || ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS)
			{
				locked = checklock(amp1,amp2, UseBoardB, set, 0.5);
			}
			else
  	  			locked = checklock(amp1,amp2, UseBoardB, set, 0.5);
			
			if(checkStopMeasurement(false)) return false;
			
			lockedA = locked.contains(Board.A);
			// When board B is not used it is treated as locked, so only A decides the result.
			lockedB = !UseBoardB || locked.contains(Board.B);
		  			  
			Log.i("* START lock ok? A="+lockedA+" B="+lockedB);
		  	if(lockedA && lockedB)
		  	{
			  	Log.i(" START: Verify lock with QUADTEST ");
			  	// Up to five extra quadrature checks, 50 ms apart, before falling back to helper
			  	// mode on both boards.
			  	int i = 0;
			  	boolean lock = checkQuadrature(UseBoardB, set, 0.5) && checkTuneValid();
			  	if(checkStopMeasurement(false)) return false;
			  	for( ; i < 5 && !lock; i++)
			  	{	  	    	
			  		lock = checkQuadrature(UseBoardB, set, 0.5) && checkTuneValid();
			  		if(checkStopMeasurement(false)) return false;
			  		sleepMs(50);
			  		Log.i((i+1)+" locked = "+lock);
			  	}	
			  	if(i == 5 && !lock )
			  	{
			  		lockedA = false;
			  		lockedB = false;
			  		ConnectionManager.sendCommand(Board.BOTH, ConnectionManager.Cmd.MODE, "HELP");
			  		Log.i("NO QUAD LOCK AT START. Continue locking");
			  	}
			  	else if(lock)
			  	{
			  		Log.i(" QUAD LOCKED CONFIRMED.");
			  	}
			}
		}

	   
		//########################### LOOP QUADLOCK ##################################
		//measure time for lock
		long timeforlock = 6000;
		long timeElapsed = System.currentTimeMillis();
		while(!(lockedA && (!UseBoardB || lockedB)) && (System.currentTimeMillis()-timeElapsed < timeforlock))
	  	{
			  tune = getTune();
			  tuneAold  =tuneA;
			  tuneBold = tuneB;
			  tuneA = tune[0];
			  tuneB = tune[1];
			  
			  if(isHighSens){
				  if(Math.abs(tuneA-tuneAold) < 0.02 && (tuneA < VTmin || tuneA > VTmax)){
					  Log.i(" STUCK A.");
					  ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.MODE, "HELP");
					  ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(500.0)));
				  }if(Math.abs(tuneB-tuneBold) < 0.02 && (tuneB < VTmin || tuneB > VTmax)){
					  Log.i(" STUCK B.");
					  ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.MODE, "HELP");
					  ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(500.0)));
				  }
			  }
		  	
			  sleepMs(10);
			  	
			  double dA = Math.abs(Vcenter-tuneA);
			  double dB = Math.abs(Vcenter-tuneB);
			 
			  // The lock state is only re-read once a tune voltage is within Vrange of Vcenter.
			  // Outside that band the previous lockedA and lockedB are kept.
			  if(dA < Vrange || dB < Vrange )
			  { 
				  if(freq<2.99e7 || ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS)
				  {
					  locked = checklock(amp1,amp2, UseBoardB, set, 0.8);
				  }
				  else  locked = checklock(amp1,amp2,UseBoardB, set, 0.5);
				  
				  if(checkStopMeasurement(false)) return false;
				  // A board reported as locked is rejected if its tune voltage is outside the
				  // VTmin to VTmax window.
				  lockedA = locked.contains(Board.A) && tuneA>VTmin && tuneA < VTmax;
				  lockedB = locked.contains(Board.B) && tuneB>VTmin && tuneB < VTmax;
			  }
			  
			  if(lockedA)
			  {
				  ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.MODE, "QUAD");  
				  ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(pA.r1)));
			  }
				
			  if(lockedB)
			  {
				 ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.MODE, "QUAD");  
				 ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(pB.r1)));
			  }

				  // recheck BOTH and read the status:
			  if(lockedA || lockedB )
			  {
			  	tune = getTune();
			  	tuneA = tune[0];
			  	tuneB = tune[1];

				if(freq<2.99e7 || ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS)
				{
					locked = checklock(amp1, amp2, UseBoardB, set, 0.8);
				}
			  	else  locked = checklock(amp1, amp2, UseBoardB, set, 0.8);  
			    
			  	if(checkStopMeasurement(false)) return false;
			  	if(lockedA) lockedA = locked.contains(Board.A) && tuneA > VTmin && tuneA < VTmax;
			  	if(lockedB) lockedB = locked.contains(Board.B) && tuneB > VTmin && tuneB < VTmax;
			  	if(lockedA) Log.i("lockAPPH20G:  A now locked  in Quad : Vtune=%.2f",tuneA);
			  	if(lockedB)  Log.i("lockAPPH20G:  B now locked  in Quad : Vtune=%.2f",tuneB);
			  		  
			  	if(!lockedA) //failed lock during quad => back to helper mode
			  	{
			  		 ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.MODE, "HELP");
			  		 ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3a)));
			  		 ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(r3a)));
			 	}
			  	if(!lockedB)
			  	{
			  		ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.MODE, "HELP");
			  		ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3b)));
			  		ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(r3b)));
			  	}
			  }
			  
			  if(lockedA && lockedB )
			  {
				  Log.i(" VERIFY LOCK WITH QUADTEST :  "+set.toString()+" -> "+set.getMeasurementTimeS()+"s");
			  	  int i = 0;
			  	  boolean lock;
				  if(freq<2.99e7 || ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS)
				  {
					lock = checkQuadrature(UseBoardB, set, 0.8);
				  }
				  else lock = checkQuadrature(UseBoardB, set, 0.5); 
			  		
			  	if(checkStopMeasurement(false)) return false;
			  		
			  	for( ; i < 5 && !lock; i++)
			  	{
			  		// The wait scales inversely with omega. For example, omega=150 gives 10 ms;
			  		// omega above 1500 gives 0 after the int cast.
			  		sleepMs((int)(1500/pA.omega));
			  		
			  		if(freq<2.99e7 || ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS)
					{
						lock = checkQuadrature(UseBoardB, set, 0.8);
					 }
					 else lock = checkQuadrature(UseBoardB, set, 0.5);  	
						  		
					 if(checkStopMeasurement(false)) return false;
							               	
					 Log.i("    "+(i+1)+" locked = "+locked);
						  
					 }
					 // After five failed quadrature retries both boards restart helping. Otherwise
					 // the lock is confirmed and the loop is left early.
					 if(i == 5 && !lock )
					 {
						  lockedA = false;
					      lockedB = false;
					      ConnectionManager.sendCommand(Board.BOTH, ConnectionManager.Cmd.MODE, "HELP");
					      ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3a)));
					      ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(r3a)));
					      ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3b)));
					      ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R1, String.format("%.0f", LockParam.roundResistance(r3b)));
					      Log.i("ERROR: NO QUAD LOCKED. Continue locking"); 					
				     }
					 else
					 {
						  Log.i(" QUAD LOCKED CONFIRMED.");
						  break;
					 }
				  
					
			  }
			  	  	
			  if(tuneA > VTmax)
			  {
				  // The direction changes only if the helper was pushing the other way. Each
				  // reversal moves Vdown 10% closer to ground, so the swing shrinks. For example,
				  // 2.7 around 2.5 becomes 2.68.
				  if(VdirA < VGNDA) //go DOWN
				  {
					  VdirA = VdownA;
					  VdownA =  VdownA - (VdownA-VGNDA)/10;
					  Log.i("go DOWN A"+" Vup="+VupA+" Vdown="+VdownA);
					  if(!lockedA)  ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VdirA));	
				  }
														
				  ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3a))); //reset loop R3
			  }
			  if(tuneA < VTmin)
			  {
				  // Same narrowing for the upward voltage. For example, Vup 2.3 around 2.5 becomes
				  // 2.32.
				  if(VdirA > VGNDA)//go UP
				  {
					  VdirA =  VupA;
					  VupA =  VupA + (VGNDA-VupA)/10;
					  Log.i("go UP A"+" Vup="+VupA+" Vdown="+VdownA);
					  if(!lockedA) ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VdirA));
				  }
				  ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3a))); //reset loop R3
			  }
				  	  	  	
			  if(tuneB > VTmax)
			  {
				  if(VdirB < VGNDB)//go DOWN
			  	  {
					  VdirB = VdownB;
					  VdownB = VdownB - (VdownB-VGNDB)/10;
					  Log.i("go DOWN B"+" Vup="+VupB+" Vdown="+VdownB);
					  if(!lockedB) ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VdirB));
			  	  }
				  ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3b))); //reset loop R3
			  }
			  if(tuneB < VTmin)
			  {
				  if(VdirB > VGNDB)//go UP
				  {
					  VdirB = VupB;
					  VupB =  VupB + (VGNDB-VupB)/10;
					  Log.i("go UP B"+" Vup="+VupB+" Vdown="+VdownB);
					  if(!lockedB) ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VdirB));
				  }
				
				  ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(r3b))); //reset loop R3
			  }
			  	  
			  if(checkStopMeasurement(false)) return false;
		 } 
		
		 
		 boolean quad = true;
		 // Reaching this point before the deadline means the loop exited on lock. On timeout,
		 // failed keeps the requested boards and the method returns false.
		 if((System.currentTimeMillis()-timeElapsed < timeforlock))
		 {
			 Log.i(((System.currentTimeMillis()-start))+" LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : ");
			//finding VTune value
		    tune = getTune();
		    tuneA = tune[0];
			tuneB = tune[1];
		    
			// Tune voltages more than 20% of VTmax apart are logged as a false lock. Only the
			// window flags are recomputed, and the result is not changed.
			if(Math.abs(tuneA-tuneB) > 0.2*VTmax) //false lock
			{
				 lockedA = tuneA > VTmin && tuneA < VTmax;
				 lockedB = tuneB > VTmin && tuneB < VTmax;
				 Log.i("ERROR: FALSE LOCK DETECTED  tuneA="+tuneA+" tuneB="+tuneB);
			}
			
			ConnectionManager.sendCommand(Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.0));
			 	   
			failed = Board.NONE;
			
			// This early return skips the R3 and helper-voltage reset below.
			if(freq > 9.9e6 && !lastiter)
				{
				Log.i(" LOCK is not stable. Increase BW");
				return false;
				}
		}
		 
		// Loop R3 goes back to each board's r1, and the helper voltage is parked at ground.
		ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(pA.r1))); //reset loop R3
	    ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOOP_R3, String.format("%.0f", LockParam.roundResistance(pB.r1))); //reset loop R3 
	    ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VGNDA));	  
	    ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.LOCKHELPER_VOLT, String.format("%.2f", VGNDB));	 

		
		Log.i(" QUADLOCK true / failed Boards = "+failed);
		
		return ((failed == Board.NONE) ? true : false);
	 }
	 
		
}
