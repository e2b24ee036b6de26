package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import static dorrito.apph.conn.ConnectionManager.disableReference;
import static dorrito.apph.conn.ConnectionManager.sendCommand;
import static dorrito.apph.conn.ConnectionManager.sendQuery;

import java.io.IOException;
import java.util.ArrayList;

public class AMTestMeasurement extends Measurement {
	private final ArrayList<double[]> freqTraceList = new ArrayList<>();
	private final long freqTraceStart = System.currentTimeMillis();
	public eFreqState currentLockState = eFreqState.NO_FREQ;

	public static class CurrentStatus {
		public static boolean validF = false;
		public static boolean validP = false;
		public static boolean validM = false;
		public static boolean validA = false;
		public static double freq;
		public static double power;
		public static MeasurementSettings minimal = new MeasurementSettings();
		public static double attvalue;
	}

	public enum eFreqState {
		LOCKED,
		UNLOCKED,
		NO_FREQ
	}
	
	private double frequencySearchArround_DIRECT(Board device, double ppm1, double[] f) {
		Config config = ConfigManager.getConfig();
		int Print_wait=20;
		String answer = "";
		double dff=-1.0;
		double ff=-1.0;
		double f_start =f[0];
		double f_stop = f[2];
		if(f_start<2000000.0) { f_start = 2000000.0; }
		int bit=0;
		boolean beat = false;		 
		
		sendCommand(Board.A, Cmd.INVERT_CHARGEPUMP,"NORM");
		
		Log.i("FREQ SEARCH BETWEEN with start = %.1f  stop = %.1f", f_start, f_stop);
				
		// Test extrema
		if (f_start > 2000000.0) {
			sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_start));
			sleepMs(200);
			answer = sendQuery(Query.GET_STATUS,null);
			if (answer == null || answer.isEmpty()) { return -1.0; }
			try {
				bit = Integer.parseInt(answer);				 
			} catch (NumberFormatException ignore) {}								
			if (bit==1) { Log.i("TEST FAILS  F  < %.1f",f_start); }
			if (bit==1) { return -1;}
		}			

		// At f_stop the status must be 1; a 0 means the target lies above the range. Stops of 6.1
		// GHz or more skip this check.
		if (f_stop < 6100000000.0) {                   
			sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_stop));
			sleepMs(50);
			if (f_start <= 230000000 && f_stop > 230000000) {
					sleepMs(200);}
			if (f_start <= 400000000 && f_stop > 400000000) {
					sleepMs(200);}
			answer = sendQuery(Query.GET_STATUS,null);
			if (answer == null || answer.isEmpty()) { return -1.0; }
			try {
				bit = Integer.parseInt(answer);				 
			} catch (NumberFormatException ignore) {}								
			if (bit==0) { Log.i("TEST FAILS  F  > %.1f",f_stop); }
			if (bit==0) { return -1.0;}
		}
	
		// binary search
		Log.i("RUN binary test with start = %.1f  stop = %.1f",f_start, f_stop);
		double f_next= f_start;	
		double f_last= f_start;
		boolean detected = false;
		do {	                       
		    sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_next));			   
		    config.frequency=f_next;
		    if (Math.abs(f_start-f_stop)/f_start < 0.01) {ConfigManager.refreshGui(GuiUpdate.FREQUENCY); }
		    // Settle time grows with frequency and with the remaining span: at 1 GHz with a 100
		    // MHz span the wait is 20+4+4 = 28 ms.
		    sleepMs((int)(Print_wait+f_next / 250000000.0+(f_stop-f_start)/25000000));
		    // Crossing 230 MHz or 400 MHz downward gets 200 ms extra settling before the status is
		    // read.
		    if (f_next <= 230000000 && f_last > 230000000) {
		    		sleepMs(200);}		                
			if (f_next <= 400000000 && f_last > 400000000) {
					sleepMs(200);}
		    answer = sendQuery(Query.GET_STATUS,null);	
		    if (answer == null || answer.isEmpty()) { return -1.0; }
			try {
				bit = Integer.parseInt(answer);				 
			} catch (NumberFormatException ignore) {}		                
		    // Span is tested before the interval is narrowed, so the final f_next is the last
		    // frequency actually sent and its status bit is still in bit.
		    if ((f_stop - f_start) < 250000.0) {
		    		Log.i("Binary Search detected %.1f",f_next);
		    		detected = true;
		    		break;              
		    }
			if (bit==1) { 
				f_stop=f_next;              
			} else {
				f_start=f_next;              
			}    
			f_last = f_next;
			f_next = (f_start + f_stop) / 2.0;
		} while (!parent.isMeasurementStopped());
		// Reaching here without detection means the measurement was stopped.
		if (!detected) { return -1.0; }
		int NN= (int) Math.pow(2, 12);
		int n_interleaved=1;
		double[] att= readFreq_NOGAIN(Board.A, NN, n_interleaved,false);               
		double freq3=f_next;
		double delta_freq=att[1];            
		// The beat from readFreq_NOGAIN gives no sign, so the side of the offset follows the last
		// status bit.
		if (bit == 1) {
		    f_next=f_next-delta_freq;             
		} else {
		    f_next=f_next+delta_freq;
		}

		sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_next));
		att= readFreq_NOGAIN(Board.A, NN, n_interleaved,false);
                
		// If the beat grew after stepping by delta_freq, the step went the wrong way, so the
		// frequency moves 2*delta_freq back to the other side of the binary-search result.
		if (att[1] > delta_freq) {
		    if (bit == 1) {
		        f_next=f_next+2*delta_freq ;
		    } else {
		        f_next=f_next-2*delta_freq;
		    }
		    att= readFreq_NOGAIN(Board.A, NN, n_interleaved,true);
		}                

		delta_freq=att[1];
		freq3=f_next;
		config.frequency=f_next;
		sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_next));
		// Accepted when the beat is positive and under 100 kHz with amplitude above 0.03, or when
		// the beat is negative; && binds before ||, so a negative beat is accepted whatever its
		// amplitude.
		if (  (delta_freq>0.0 && (delta_freq<100000) ) && att[0]>0.03 || delta_freq<0) {  
			return f_next;
		}
		else
		{
			Log.i("Binary Search failed with %.1f and Beat= %.1f Hz Ampl = %.1f",f_next,delta_freq,att[0] );            
			
			f_start=freq3-40000000.0;
			f_stop=f_start+70000000.0;
			double x = 2000000.0;
			// A start just below 210 MHz is moved to 230 MHz, skipping that band.
			if ((f_start < 210000000) && (f_start > 209000000)) {
			    f_start=230000000;
			} 
			// Near the 2 MHz floor the sweep uses 1 MHz steps over a 10 MHz window instead of 2
			// MHz steps over 70 MHz.
			if (f_start < 2000000) {
			    f_start=2050000;
			    x = 1000000.0;
			    f_stop=f_start+10000000.0;
			} 
			f_next=f_start;
				
			// slow sweep for a beat
			while (f_next < f_stop) {
			    sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_next));
			    int NN2=(int) Math.pow(2, 9);
			    att=readFreq_NOGAIN(Board.A, NN2, n_interleaved,false);
			    delta_freq=att[1];
			    if (att[0] > 0.1) {
			        if (delta_freq < 110000 && att[0] > 0.1 || delta_freq < 0) {
			        	return f_next;
			        }                    
			        
			        // fine sweep until the beat is stable
			        ff=f_next-1.0e6;
			        boolean out=true;
			        do {	
			        	// The fine sweep goes in 200 kHz steps from 1 MHz below the coarse hit up
			        	// to 30 MHz above the binary-search result; hitting that bound leaves out
			        	// true, and the coarse sweep resumes from ff.
			        	if ( !(ff < freq3+3.0e7) ){ break;}                        
			            ff=ff+2.0e5;
		            	sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", ff));
			            dff=delta_freq;
			            att=readFreq_NOGAIN(Board.A, NN2, n_interleaved,false);
			            delta_freq=att[1];
			            // A hit needs the beat to change by less than 250 kHz from the previous
			            // step, so a single jump is not taken as lock.
			            if ( Math.abs(dff-delta_freq) < 250000.0 &&  (delta_freq > 0.0 && (delta_freq < 110000) ) && att[0] > 0.1 || delta_freq < 0) {
			            	out = false;
			            	break;
			            }
			            
			        } while(true);
			        if (!out) {
			        	return ff;
			        }
			        f_next = ff;
			    }
			    f_next=f_next+x;
			}
			
		}
		
		return -1.0;
	}
		
	private double frequencySearchArround(Board device, double ppm, double[] f) {
		Config config = ConfigManager.getConfig();
		int Print_wait=120;
		String answer = "";
		double f_start =f[0];
		double f_stop = f[2];
		int bit=0;
		boolean beat = false;		                
		Log.i("START FREQ = %.1f",f_start);
		sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_start));
		sleepMs(Print_wait);
		answer = sendQuery(Query.GET_STATUS,null);
		try {
			// Any missing or unparseable status aborts here, unlike the loop below, which keeps
			// the previous bit.
			if (answer==null || answer.isEmpty() || Integer.parseInt(answer)==1) { return -1;}
		} catch (NumberFormatException e) { return -1; }
		sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_stop));
		sleepMs(Print_wait);
		answer = sendQuery(Query.GET_STATUS,null);
		try {
			if (answer==null || answer.isEmpty() || Integer.parseInt(answer)==0) { return -1;}
		} catch (NumberFormatException e) { return -1; }              
		Log.i("START FREQ ="+f_start);
		do {	                        
		    double f_next=(f_start+f_stop)/2.0;
		    sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_next));
		    config.frequency=f_next;
		    Log.i("FREQ = %.1f",f_next);
		    if (Math.abs(f_start-f_stop)/f_start < 0.01) {ConfigManager.refreshGui(GuiUpdate.FREQUENCY); }
		    sleepMs(Print_wait);
		    answer = sendQuery(Query.GET_STATUS,null);	
		    if (answer == null || answer.isEmpty()) { return -1.0; }
			try {
				bit = Integer.parseInt(answer);				 
			} catch (NumberFormatException ignore) {}		                
		    if (bit==1) {
		        f_stop=f_next;
		    } else {
		        f_start=f_next;
		    }
		    // Ends once the interval is narrower than ppm times the midpoint of the original
		    // range, and accepts only if a beat is seen.
		    if ((f_stop - f_start) < (f[0]+f[2])/2.0*ppm) {
		        f_next=(f_start+f_stop)/2.0;
		        sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_next));			    
		        if (checkForBeat()) {
		        	return f_next;
		        } else {
		        	return -1.0;
		        }
		    }
		    // f_next here is the midpoint before narrowing, not the new centre.
		    if ((f_stop - f_start) < 250000.0) {
		        sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_next));
		        config.frequency=f_next;
		    	Log.i("Completed at %.1f",f_next);
		        return f_next;
		    }
		} while (!parent.isMeasurementStopped());
		return -1.0;
	} 				
	
	private boolean checkForBeat() {
		// checkBlocked is set during the sample read and cleared afterwards, also when the read
		// threw NullPointerException.
		checkBlocked=true;
		// If reading throws NullPointerException, beat stays at -30 and the result is false.
		double beat=-30, pp = 1e-30;		
		try {
			int bSamples = (int)Math.pow(2,12);
			double[][][] values=readTimeSamples( bSamples ,2,1);
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			for(int i = 0; i < bSamples; i++) {	
				if (min > values[0][1][i]) {
					min = values[0][1][i];
				}
				if (max < values[0][1][i]) {
					max = values[0][1][i];
				}
			}			
			pp=Math.abs(max-min);
			if (pp>0) {
				// Peak-to-peak converted to a dB level; pp = 0.1 gives 10*log10(0.025) ≈ -16,
				// above the -20 threshold.
				beat=10.0*Math.log10(Math.pow(pp,2)*2.5);
			}
		} catch ( java.lang.NullPointerException e) { }	
		checkBlocked=false;
		if (beat>-20) {
			return true;
		}
		return false;
	}
			
	public void plotSensitivity(Board device, int plotSensAcc) {
		if (device.contains(Board.A)) {
			parent.signalMeasurementStarted(eMeasRequest.START_SENSITIVITYA);	
		}
		if (device.contains(Board.B)) {
			parent.signalMeasurementStarted(eMeasRequest.START_SENSITIVITYB);	
		}
		ConfigManager.selectedPlotPanel = 1;
		ConfigManager.refreshGui(GuiUpdate.PLOT_TAB);
		try {
			ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);
			// Returning here still runs the finally block, so the GUI is re-enabled.
			if (plotSensAcc == -1) return;
			Config config = ConfigManager.getConfig();
			initializeDevice(device);
			ConnectionManager.setPath(device, Cmd.PN);
			sendCommand(device, Cmd.FREQ, String.format("%f", config.frequency));
			sendCommand(device, Cmd.MODE, "OPEN");
			findQuickSensitivity(device, new MeasurementSettings(),plotSensAcc);
			
		} catch (IOException e) {		
		} finally {
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
		}
	}
	
	private boolean checkBeatForPeriodicFreqSearch() {
		
		// 1. Update phase noise data
		ConfigManager.updateFromGui(GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();
		if (!ConnectionManager.isConnected()) { return freqSearchFailed(); }
		if (config.phn.references[0].type.isExternal()) { return freqSearchFailed(); }
		if (parent.isMeasurementStopped()) { return freqSearchFailed(); }
		
		// 2. Fast phase noise measurement to get beat frequencies
		double freqBeat1 = 0;
		double freqBeat2 = 0;
		
		// Minimum measurement time
		double expectedFreq = config.phn.getSens(Board.A)*(config.phn.getvTuneMax(Board.A)-config.phn.getvTuneMin(Board.A))/2.0;
		double wantedMeasurementTime = 10.0 / expectedFreq;
		
		// TODO Find fast but accurate setting
		MeasurementSettings fastSet = new MeasurementSettings();
		fastSet.set((int) Math.pow(2, 12), 1, 1);
		// Doubles N up to 2^17 first, then doubles div, until the measurement time covers ten
		// periods of the expected beat or div reaches 128. Example: expectedFreq 1000 Hz gives a
		// wanted time of 10 ms.
		while (fastSet.getMeasurementTimeS() < wantedMeasurementTime && fastSet.div < 128) {
			if (fastSet.N < Math.pow(2, 17)) fastSet.N *= 2;
			else fastSet.div *= 2;
		}
		if(checkStopMeasurement(false)) { return true; }
		
		// measure at Vtune max and min
		sendCommand(Board.A,ConnectionManager.Cmd.IN_ATT,"0");
		sendCommand(Board.A,Cmd.VTUNE,String.format("%.1f", config.phn.getvTuneMax(Board.A)-2.0));
		freqBeat1 = getBeatA(fastSet.N, fastSet.div, false);
		sendCommand(Board.A,Cmd.VTUNE,String.format("%.1f", config.phn.getvTuneMin(Board.A)+2.0));
		freqBeat2 = getBeatA(fastSet.N, fastSet.div, false);
		
		// A stop at this point returns false, while the earlier stop check returns true.
		if(checkStopMeasurement(false)) return false;
		
		if (freqBeat1 <= 0 && freqBeat2 <= 0) {
			// Unlocked
			return freqSearchFailed();
		}
		// A beat above 14 times the sensitivity is treated as no source present.
		if (freqBeat1 > 14*config.phn.getSens(Board.A)) {
			// no source A
			return freqSearchFailed();
		}
		if (freqBeat2 > 14*config.phn.getSens(Board.A)) {
			// no source
			return freqSearchFailed();
		}
		double corrected = 0;
		// If the two beats together exceed twice vTuneMax times the sensitivity, they cannot
		// straddle the lock point, so the step is a quarter of their sum toward the smaller beat;
		// otherwise half their difference centres the tuning range.
		if (freqBeat1+freqBeat2 > 2*config.phn.getvTuneMax(Board.A)*config.phn.getSens(Board.A)) {
			// Frequency not in range!
			if (freqBeat1 > freqBeat2)   corrected = - (freqBeat1 + freqBeat2) / 4.0;
			else 					   	 corrected = + (freqBeat1 + freqBeat2) / 4.0;											
		} else {
			corrected = - (freqBeat1 - freqBeat2) / 2.0; 
		}

		double prescaler = ConnectionManager.getPrescaler();
		config.frequency += prescaler*corrected;
		ConfigManager.beatValid=true;
		CurrentStatus.validP=true;
		
    	sendCommand(Board.A,Cmd.VTUNE,String.format("%.1f",7.0));
		// Search for actual lock
		sendCommand(Board.BOTH,Cmd.FREQ,String.format("%.0f", config.frequency+prescaler*freqBeat1));    		
		double beat = prescaler*getBeatA(fastSet.N, fastSet.div, false);
		// N is doubled until a positive beat appears or N reaches 200000.
		while (beat<=0 && fastSet.N < 200000) {
			fastSet.N *= 2;
			beat = prescaler*getBeatA(fastSet.N, fastSet.div, false);
		}
		
		// Equivalent to frequency += prescaler*freqBeat1 - beat: the offset applied to the FREQ
		// command is kept and the beat measured at 7 V is taken off.
		config.frequency -= -prescaler*freqBeat1+beat;
		sleepMs(50);
		sendCommand(Board.BOTH,Cmd.FREQ,String.format("%.0f", config.frequency));
		Log.i("Freq found (7V)="+config.frequency);
		
		// 3. Find sensitivity
		ConnectionManager.updateSensFromDevice();
		
		double currentTime = (System.currentTimeMillis() - freqTraceStart )/1000.0;
		freqTraceList.add(new double[] {currentTime,config.frequency,ConfigManager.beatPower});
		// Keeps only the last 30 s of frequency and power points; times are stored relative to
		// now, so they are zero or negative.
		while (!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < currentTime-30.0) { // TODO time window adjustable?
			freqTraceList.remove(0);
		}
		
		double[][] data=new double[2][freqTraceList.size()];
		double[][] dataP=new double[2][freqTraceList.size()];
		
		
		for(int i=0; i<freqTraceList.size(); i++) {
			data[0][i] = dataP[0][i] = freqTraceList.get(i)[0]-currentTime;
			data[1][i] = freqTraceList.get(i)[1];
			dataP[1][i] = freqTraceList.get(i)[2];			
		}
		
		double d = config.phn.refA_intvTuneMax-config.phn.refA_intvTuneMin;
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		ConfigManager.setFreqTrace(data,dataP, null,config.frequency-d/2.0*config.phn.refIntSensA, config.frequency+d/2.0*config.phn.refIntSensA);
		return freqSearchSuccess_unlocked();
	} 
	
	
	
	private boolean checkTuneVoltageForPeriodicFreqSearch() {
		Config config = ConfigManager.getConfig();
		// 1. Check connection and internal source
		if (!ConnectionManager.isConnected()) { return freqSearchFailed(); }
		if (config.phn.references[0].type.isExternal()) { return freqSearchFailed(); }
		if (parent.isMeasurementStopped()) { return freqSearchFailed(); }
		
		// 3. Open both loops and disable the second reference
		currentLockState = eFreqState.UNLOCKED;
		sendCommand(Board.A,Cmd.MODE,"OPEN");
		sendCommand(Board.B,Cmd.MODE,"OPEN");
		disableReference(config.phn.references[1]);
		
		// 5. measure beat frequencies
		return checkBeatForPeriodicFreqSearch();
	}
	
}
