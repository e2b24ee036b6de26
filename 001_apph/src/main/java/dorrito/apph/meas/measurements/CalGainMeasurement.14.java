package dorrito.apph.meas.measurements;

import static dorrito.apph.conn.ConnectionManager.sendCommand;
import static dorrito.apph.conn.ConnectionManager.sendQuery;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import java.util.ArrayList;

/**
 * 
 * Class to perform the Gain Calibration for the interactive alignment
 * Contains the frequency search, get beat etc utilities to set the actual GUI Alignment values
 */

public class CalGainMeasurement extends Measurement  {
	public static class CurrentStatus {
		public static boolean validF;
		public static boolean validP;
		public static boolean validM;
		public static boolean validA;
		public static double freq;
		public static double power;
		public static MeasurementSettings minimal = new MeasurementSettings();
		public static double attvalue;
		public static boolean internal = true;
		public static boolean locked = false;
		public static int Nr = 0;
	};
	
	//Frequency trace which has to be saved when measured
	private final ArrayList<double[]> freqTraceList = new ArrayList<double[]>();
	private final long freqTraceStart = System.currentTimeMillis();

	private double frequencySearchArround_DIRECT(Board board, double ppm, double[] f){
		Config config = ConfigManager.getConfig();
		int		bit=0, waitTimeMs = 50;
		double  start, stop, deltaF;
		String 	statStr = "";
		double 	fMiddle, fold;
		boolean beatChecked = false, found = false;

		start = f[0]; stop = f[2]; 
		// Start frequencies below 2 MHz are raised to 2 MHz, so the start check only runs when
		// start is strictly above that floor.
		if(start < (double)2E6) start = (double)2E6;

		Log.i( "frequencySearchArround_DIRECT: FREQ SEARCH BETWEEN with start = %.1f  stop = %.1f", start, stop);

		//first check start and stop frequencies  
		if(start > (double)2E6){
			// Status is read after each edge: a 1 at the start or a 0 at the stop means the target
			// is outside the bracket, and the search gives up with -1.
			sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", start) ); //start in FF should give "1",start in FB sould give "0"
			sleepMs(300);
			statStr = sendQuery( Query.GET_STATUS, null  );
			if( statStr == null || statStr.isEmpty() ) return  -1.0;
			try {
				bit =Integer.parseInt(statStr); 
			}catch (NumberFormatException e){}
			if( bit == 1) return -1.0;
		}
		// The stop check only runs below 6.1 GHz, so a higher stop is taken as valid without a
		// status read.
		if( stop < (double)6.1E9){
			sendCommand(Board.A, Cmd.FREQ , String.format("%.0f", stop) );
			sleepMs(300); 	
			if((start <= (double)2.3E8) && (stop > (double)2.3E8)) {
				sleepMs(100); //conservative, because of hardwar crossover 
			}
			if((start <= (double)4.0E8) && (stop > (double)4.0E8)) {
				sleepMs(100); //conservative, because of potential hardwar crossover to 20GHz widebandBAB 
			}
			statStr = sendQuery( Query.GET_STATUS, null  );
			if( statStr == null || statStr.isEmpty() ) return  -1.0; 
			try {
				bit =Integer.parseInt(statStr); 
			}catch (NumberFormatException e){}	
			if( bit == 0) return -1.0; 
		}
		
		//search frequency stop and start  with getStatus
		fMiddle=start; fold =start;
		do{
			sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", fMiddle) );
			config.frequency = (double)fMiddle;
			// Intermediate values are shown only once the bracket is within 1 % of start, which
			// keeps the GUI from redrawing on every step.
			if((Math.abs(start-stop)/start)<0.01) ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);  // just display the "live search" value if the bracket is below 1%
			// Settling time grows with the frequency and with the bracket width: at fMiddle = 1e9
			// and a 100 MHz bracket it is 50 + 4 + 4 = 58 ms.
			deltaF   =(int)(50.0+ fMiddle/2.5E8+ (stop-start)/25E6);// settling time in ms
			// Extra settling is added only when the step moves down across the boundary, judged
			// from the previous midpoint fold.
			if((fMiddle <= (double)2.3E8) && (fold > (double)2.3E8)) {
				deltaF += 200; //conservative, because of hardwar crossover
			}
			if((fMiddle <= (double)4.0E8) && (fold > (double)4.0E8)) {
				deltaF += 200; //conservative, because of potential hardwar crossover to 20GHz widebandBAB 
			}
			sleepMs((int)deltaF);
			statStr = sendQuery( Query.GET_STATUS, null  );
			if( statStr == null || statStr.isEmpty() ) return  -1.0; 
			try {
				bit =Integer.parseInt(statStr); 
			}catch (NumberFormatException e){}	
			
			// The width is tested after the status is read, so the last bit read belongs to the
			// final fMiddle and later decides the sign of the beat correction.
			if( (stop-start) < 250000) { found = true; break; } //stop bisection when start-stop is too close to get a result
			// Status 1 means fMiddle lies above the target, so the upper bound moves down; any
			// other value, including an unparsable reply that leaves the old bit, moves the lower
			// bound up.
			if( bit == 1) stop = fMiddle; else start = fMiddle;
			fold = fMiddle; 
			fMiddle=(stop+start)/2.0;
		}while(!parent.isMeasurementStopped());

		// measurement stopped before the bisection converged
		if(!found) return -1.0;
		
		//now start to find the right beat
		Log.i( "frequencySearchArround_DIRECT: Binary Search detected %.1f", fMiddle);


		double freqBeat = getBeatA((int)Math.pow(2,11), 1, false , false);

		// The beat has no sign, so the side is taken from the last status bit of the bisection.
		if( bit == 1 ) fMiddle -= freqBeat;else fMiddle += freqBeat;  //correct with a crude beat measurement
		sendCommand( Board.A, Cmd.FREQ  ,String.format("%.0f", fMiddle +5000.0) ); //test the other sign choice!
		double tmp = getBeatA((int)Math.pow(2,11),1, false , false); freqBeat = tmp;
		config.frequency = fMiddle; //set frequency to bin search value
		// A beat between 0 and 0.4 MHz at the 5 kHz offset counts as a hit; otherwise a coarse
		// scan from 40 MHz below to 30 MHz above fMiddle follows.
		if(freqBeat > 0 && freqBeat < 400000/*0.4MHz*/ ) return fMiddle;		
		Log.i( "Binary Search failed with %.1f and Beat= %.1f Hz Ampl = %.1f", fMiddle, freqBeat, tmp);


		//now check if frequency range is forbidden by exact beat
		double fstep;
		// The scan window is 70 MHz wide and starts 40 MHz below the bisection result, with 2 MHz
		// steps or 1 MHz steps near the 2 MHz floor.
		double fstart = fMiddle - 4E+7, fstop = fstart + 70E+6;
		if(fstart < 2.1E+8 && fstart > 2.09E8) fstart = 2.3E8; //to avoid 200 MHz range
		if(fstart < 2.0E6)  {
			fstart = 2.05E6;
			fstep = 1.0E6;
			fstop = fstart + 10.0E6;	
		}else{
			fstep = 2.0E6; //increment 2 MHz for all others
		}


		for(double ff=fstart; ff<fstop; ff+=fstep){
			sendCommand( Board.A, Cmd.FREQ  ,String.format("%.0f",  ff)); //frequency
			tmp = getBeatA((int)Math.pow(2,12),1, false , false);				

			//check if beat at deltaF lower ?but not too small?, otherwise scan found frequency	
			if(tmp > 0){
				// A hit needs a beat below 110 kHz and an amplitude above 5 %; the tmp < 0 branch
				// can never be true inside the tmp > 0 block.
				if(  (tmp < 110000/*0.11*/ && getAmpA((int)Math.pow(2,12),128,false) >0.05/* amplitude larger 5% */ ) || tmp < 0){
					return ff;
				}else {ff-=1.0E6;} // go back 1 MHz
				if(ff <fMiddle + 30.0E6){
					ff += 200000.0;
					sendCommand( Board.A, Cmd.FREQ  , String.format("%.0f",ff));
					double _f = tmp;
					tmp = getBeatA((int)Math.pow(2,12),1, false , false); 
					_f=Math.abs(_f-tmp);//difference with respect to minimal beat
					return ff;		
				}
			}
		}
		return -1.0;
	}

	
	/**
	 * Returns -100 as a sentinel when the reply is empty or cannot be parsed, otherwise the power
	 * calibrated for config.frequency.
	 */
	private double getPower(){ //reads and converts
		Config config = ConfigManager.getConfig();
		sendCommand( Board.A, Cmd.SELECT_ANALOG_BOARD, "A"  );
		String resp;
		resp = sendQuery( Query.POW, null  );
		if( resp == null || resp.isEmpty() ) return -100.0;
		try {
			return	ConfigManager.calibratePower(config.frequency,false,Double.parseDouble(resp));
		} catch (NumberFormatException e) {
			return -100.0;
		} 
	}

	
	/**
	 * Estimates the sign and size of the frequency error from two beats taken 2 x prescaler x 5
	 * kHz apart; the difference should equal deltaF, and a ratio outside 0.8 to 1.2 triggers one
	 * more beat reading.
	 */
	private boolean checkBeatForPeriodicFreqSearch(){
		Config config = ConfigManager.getConfig();
		
		if(!ConfigManager.searchdone) return freqSearchFailed(); 
		Log.i("checkBeatForPeriodicFreqSearch: f="+config.frequency);
		boolean filter = config.frequency < 3.0E7;

		if( !ConnectionManager.isConnected() ) return freqSearchFailed(); // is shared between both references
		if( config.phn.references[0].type.isExternal() ) return freqSearchFailed(); 
		if(parent.isMeasurementStopped())  return freqSearchFailed();
		
		double prescaler = ConnectionManager.getPrescaler();

		double freqBeat1, freqBeat2, deltaF = 5000.0;

		// send gain and find out if a beat becomes visible
		sendCommand( Board.BOTH, Cmd.VTUNE	, String.format("%.1f",7.0));
		sendCommand( Board.BOTH, Cmd.MODE	, "OPEN");
		sendCommand( Board.BOTH, Cmd.LNA_GAIN , String.format("%.1f", 0.0));

		MeasurementSettings fastSet = new MeasurementSettings();
		// The minimal settings are computed lazily, once, and then reused for every later periodic
		// check.
		if( CurrentStatus.minimal == null ){
			Log.i("checkBeatForPeriodicFreqSeeach WARNING: CurrentStatus.minimal  UNDEFINED");
			CurrentStatus.minimal = new MeasurementSettings();
			CurrentStatus.minimal = getMinimalSettings_1F( Board.A );
			if(checkStopMeasurement( false )) return false;
		}
		fastSet = CurrentStatus.minimal;

		// set new frequency and check beat at this frequency

		sendCommand( Board.BOTH, Cmd.FREQ  , String.format("%.0f", config.frequency + (double)prescaler *5000.0));
		// The amplitude snapshot uses four times the minimal N as a quick test before any beat
		// frequency is measured.
		if(getAmpA(4*fastSet.N, fastSet.div,false) < 0.05) //make snapshot with very fast settings
		{ //no beat visible: return and do nothing
			if(checkStopMeasurement( false )) return false;
			Log.i("checkBeatForPeriodicFreqSearch: No beat"); getBeatA((int)Math.pow(2,12), 2, true, false);
			return freqSearchFailed();
		}		 

		// check beat and calculate gradient
		freqBeat1 = 0.0; freqBeat2 = 0.0;
		freqBeat1=getBeatA((int)Math.pow(2,12), 2, true, false); //frequency 1
		if(checkStopMeasurement( false )) return false;
		sendCommand( Board.BOTH, Cmd.FREQ  , String.format("%.0f",  config.frequency + (double)2.0*prescaler*deltaF));
		sleepMs(10);//get the pll in LOCK
		freqBeat2=getBeatA((int)Math.pow(2,12), 2, false, false); // frequency 2
		if(checkStopMeasurement( false )) return false;
		double ratio = (freqBeat2 - freqBeat1)/deltaF; 
		if(ratio < 0.8 ||  ratio > 1.2){ //redo scan
			Log.i("checkBeatForPeriodicFreqSearch: ERROR:  beat1="+freqBeat1+" beat2="+freqBeat2+" should be deltaF="+deltaF);

			if( !ConnectionManager.getCurrentDevice().isAPPH20GFamily() ){
				freqBeat2=getBeatA((int)Math.pow(2,12), 2, false, false);
			}else{
				freqBeat2=getBeatA((int)Math.pow(2,12), 128, false, filter);//apph20G may get a filter as well 
			}
			if(checkStopMeasurement( false )) return false;
		}

		Log.i("checkBeatForPeriodicFreqSearch: pre="+prescaler+" beat1="+freqBeat1+" beat2="+freqBeat2+" should be deltaF="+deltaF);

		// Above 25 MHz, a beat larger than 14 times the board A sensitivity plus deltaF is treated
		// as not found.
		if(config.frequency > (double)2.5E7 && freqBeat1 > 14.0 * config.phn.getSens(Board.A) + deltaF) return  freqSearchFailed();//too highfrequency! not found
		if(freqBeat1 <= 0.0 && freqBeat2 <= 0.0) return freqSearchFailed();

		// get current frequency of desired frequency
		if(freqBeat1>freqBeat2)
			config.frequency += prescaler * (freqBeat1+deltaF);
		else 
			config.frequency -= prescaler *(freqBeat2-2*deltaF);
		sendCommand( Board.BOTH, Cmd.FREQ  , String.format("%.0f",  config.frequency + (double)prescaler * 5000.0));

		ConfigManager.beatValid = true;
		CurrentStatus.validP = true;
		updateTab();
		return freqSearchSuccess_unlocked();
	}

	
	public double getFreq(){
		sendCommand( Board.A, Cmd.FREQ_MEAS , "" );
		final String result = sendQuery( Query.FREQ, null, 2000 );
		try {
			double freq = Double.parseDouble( result );
			// The measured frequency is scaled down by 9 ppm; a null or unparsable reply returns
			// -1.
			return freq * (1-9E-6);
		} catch (Exception e) {
			return -1.0;
		}
	}

	
	public MeasurementSettings getMinimalSettings( Board b ){
		MeasurementSettings set = new MeasurementSettings();
		set.setExp(11, 2, 2 );
		Config c = ConfigManager.getConfig();
		// When the sensitivity is zero the division gives infinity, which is clamped to 0.1 s and
		// then set to 0.1 s explicitly.
		double meastime = 1/c.phn.getSens( Board.A );

		if(meastime < 0.001) meastime = 0.001;
		if(meastime >  0.1) meastime =  0.1;
		if(c.phn.getSens( Board.A )==0.0) meastime = 0.1;
		set.div = 512; //divider trying to speed up display;
		if(meastime>0.01) set.div *=4;

		if( c.phn.references[0].type.isExternal() )	{
			set.div = 512;
			double sens = c.phn.getSens( Board.A );

			// Both branches give 32, so the frequency makes no difference here.
			set.div = (c.frequency < 30E+6) ? 32 : 32; //external version has no filter switch

			if(sens > 1000) set.div=32;
			if(sens > 2000) set.div=8;
			if(sens > 8000) set.div=1;

			set.exp = 12; set.N = (int)Math.pow(2, 12);
			// For external references the minimum capture time is half a period of the external
			// sensitivity; without the low-pass filter the divider doubles until that time is
			// covered.
			meastime = 0.5/c.phn.refExtSensA;
			boolean useLowPassFilter =
					(ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG20G_2D &&
							c.frequency < 30E+6 );
			useLowPassFilter = useLowPassFilter ||
					(ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG20G_2D &&
							c.frequency <  8E+6 );
			if(!useLowPassFilter ) {
				while(set.getMeasurementTimeS() < meastime ) set.div *= 2;//set to minimum divider
			}
		}else{
			set.div = 16;
			meastime = 0.001;
			if(ConnectionManager.getCurrentDevice().hasAnalogOlderThan( AnalogBoard.ANALOG20G_2A )) { //original clock
				if (c.frequency > 2e8 ) set.div = 16; //512 is too agressive!
				if (c.frequency > 3.2e9 )  set.div = 8; //60 is too agressive!
				if( c.frequency < 30e6 ) {
					set.div = 4;//NEW! DETAILED SLOPE DEPENDEND GAIN
					meastime = 0.001;
				}
			}else{
				set.div = 32;// DUMMY 128 for the gain does not work to get a clean 100 MHz sine wave
				meastime = 0.001;
				if( c.frequency < 30e6 ) {
					set.div = 4;//NEW! DETAILED SLOPE DEPENDEND GAIN
					meastime = 0.001;
				}
			}
			// Boards of 2B or newer override every divider chosen above.
			if(ConnectionManager.getCurrentDevice().hasAnalogOrNewer(AnalogBoard.ANALOG20G_2B) ){
				set.div = 8;
				meastime = 0.0001;
				if(c.frequency > 3e7)  set.div = 16; // 256 too agressive
				if(c.frequency > 1e9)  set.div = 2; //256 too agressive
				if(c.frequency > 4e9)  set.div = 2;
				if( c.frequency < 30e6 && ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG20G_2D ) {
					set.div = 1;
					meastime = 0.0005;
				} //0.5 ms otherwise we loose the 500 KHz filter
			}
		}
		// N follows from capture time, sampling rate and divider, is capped at 2^20 and rounded up
		// to a power of two no smaller than 2^8; for example 1 ms at 100 MS/s with div 16 gives
		// 6250, which rounds up to 8192.
		set.N = (int)(meastime * ConnectionManager.getCurrentDevice().getBaseSamplingRate()/set.div);
		if(set.N > Math.pow(2.0,20)) set.N = (int)Math.pow(2.0,20);
		set.exp=8; //smallest power of two that holds N
		while(Math.pow(2,set.exp) < set.N)  set.exp++;
		set.N = (int)Math.pow(2,set.exp);

		if(c.frequency < 30E+6) { //fill the mask, because the 500kHz filter is introducing low frequency noise!
			while(set.getMeasurementTimeS() < meastime ) set.div *= 2;//set to minimum divider
		}
		Log.i("getMinimalSettings:  "+set.toString() + " -> " + set.getMeasurementTimeS()+ "s");
		return set;
	}

	
	public MeasurementSettings getMinimalSettings_old( Board b ){
		MeasurementSettings set = new MeasurementSettings();
		set.setExp(11, 2, 2 );
		Config c = ConfigManager.getConfig();
		double meastime = 1/c.phn.getSens( Board.A );
		Log.i("getMinimalSettings:  sens=" + c.phn.getSens( Board.A ) + " -> 1/sens = "+meastime+"s"); 

		if(meastime < 0.001) meastime = 0.001;
		if(meastime >  0.1) meastime =  0.1;
		set.div = 512; //divider trying to speed up display;
		if(meastime>0.01) set.div *=4;

		if( c.phn.references[0].type.isExternal() ) {
			set.div = (c.frequency < 3e7)?32:512; //external version has no filter
			set.exp = 12; set.N = (int)Math.pow(2, 12);
			meastime = 0.1/c.phn.refExtSensA;
			if(c.frequency > 3e7 )  //take care of divider far out of the capture time
				while(set.getMeasurementTimeS() < meastime ) set.div *= 2;//set to minimum divider
		}else{
			if( c.frequency > 2e8 ) set.div = 128;
			if( c.frequency > 3.2e9 ) set.div = 4;
			if( c.frequency < 30e6 ) {
				set.div = 4;//NEW! DETAILED SLOPE DEPENDEND GAIN
				meastime = 0.001;
			}
		}

		set.N = (int)(meastime * ConnectionManager.getCurrentDevice().getBaseSamplingRate()/set.div);
		if(set.N > Math.pow(2.0,20)) set.N = (int)Math.pow(2.0,20);
		set.exp=8; //smallest power of two that holds N
		while(Math.pow(2,set.exp) < set.N) set.exp++;
		set.N = (int)Math.pow(2,set.exp);

		if(c.frequency < 3e7) { //fill the mask, because the 500kHz filter is introducing low frequency noise!
			while(set.getMeasurementTimeS() < meastime ) set.div *= 2;//set to minimum divider
		}
		Log.i("getMinimalSettings:  "+set.toString() + " -> " + set.getMeasurementTimeS()+ "s");
		return set;
	}
	

	@Override
	public double[] updateTab() {
		double prescaler = ConnectionManager.getPrescaler();
		Config config = ConfigManager.getConfig();
		String tuneBstr;
		double [] tune= {0.0, 0.0};// both boards initialized to zero

		sendCommand( Board.A, Cmd.SELECT_ANALOG_BOARD, "A"  );
		tuneBstr = sendQuery( Query.VTUNE, null  );
		if( tuneBstr != null && !tuneBstr.isEmpty() ) {
			try {	tune[0] = Double.parseDouble(tuneBstr); } catch (NumberFormatException e) { }
		}

		sendCommand( Board.B, Cmd.SELECT_ANALOG_BOARD, "B"  );
		tuneBstr = sendQuery( Query.VTUNE, null  );
		if( tuneBstr != null && !tuneBstr.isEmpty() ) {
			try{ tune[1] = Double.parseDouble(tuneBstr); } catch (NumberFormatException e) { }
		}


		// Frequency trace: time, frequency, beat power and Vtune of both boards
		double currentTime = (double) (System.currentTimeMillis()-freqTraceStart) / 1000d;
		// Each row holds seconds since creation, frequency in MHz, beat power, Vtune B and Vtune
		// A; the plotted traces read Vtune in that order.
		freqTraceList.add ( new double[]{currentTime, config.frequency/(1E+6), ConfigManager.beatPower, tune[1],tune[0]} );
		// only 30 sec of data are plotted! after dataList has the same size, add and remove at same time
		while(!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < currentTime - 30){
			freqTraceList.remove(0);
		}
		//distribute the recorded data in 3 subsets
		double[][] dataF = new double[2][freqTraceList.size()];
		double[][] dataP = new double[2][freqTraceList.size()];
		double[][] dataT = new double[3][freqTraceList.size()];//Vtune saved as additional trace.
		for(int i = 0; i < freqTraceList.size(); i++) {
			// Times are stored relative to now, so plotted x values run from about -30 to 0.
			dataT[0] [i] = dataP[0][i] = dataF[0][i] = freqTraceList.get(i)[0] - currentTime;
			dataF[1][i] = freqTraceList.get(i)[1];
			dataP[1][i] = freqTraceList.get(i)[2];
			dataT[1][i] = freqTraceList.get(i)[3];
			dataT[2][i] = freqTraceList.get(i)[4];
		}
		Log.i("update(): VtuneA : "+ tune[0]+ " VtuneB : " +tune[1]);
		double d= config.phn.refA_intvTuneMax-config.phn.refA_intvTuneMin;
		ConfigManager.refreshGui( GuiUpdate.FREQUENCY );
		// The plot limits are the frequency plus and minus half the internal Vtune span times the
		// sensitivity and the prescaler.
		ConfigManager.setFreqTrace( dataF, dataP, dataT, config.frequency - prescaler * d/2.0 * config.phn.refIntSensA,
				config.frequency + prescaler * d/2.0 * config.phn.refIntSensA );
		// remove old values again
		while(!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < currentTime - 30){
			freqTraceList.remove(0);
		}
		return tune;
	}
	
	
	public MeasurementSettings getMinimalSettings_1F( Board b ){
		MeasurementSettings set = new MeasurementSettings();
		set.setExp(8, 2, 2 );
		Config c = ConfigManager.getConfig();
		double meastime =1/ c.phn.getSens( Board.A );
		// A capture time above 1 s, which comes from a sensitivity below 1, falls back to 1 ms
		// instead of being clamped to 1 s.
		if(meastime >  1) meastime =  0.001;
		if(meastime < 0.001) meastime = 0.001;
		set.div = 8;//divider trying to speed up display;
		if( c.frequency > 0.1e9 ) set.div = 2;
		if( c.frequency > 3.2e9 ) set.div = 2;
		// External references below 99 MHz use divider 256, which makes N much smaller for the
		// same capture time.
		if( c.phn.references[0].type.isExternal() &&  c.frequency < 99e6 ) set.div = 256;
		set.N = (int)(meastime * ConnectionManager.getCurrentDevice().getBaseSamplingRate()/set.div);
		set.exp=8; //smallest power of two that holds N
		while(Math.pow(2,set.exp) < set.N) set.exp++;
		set.N = (int)Math.pow(2,set.exp);
		return set;
	}
}
