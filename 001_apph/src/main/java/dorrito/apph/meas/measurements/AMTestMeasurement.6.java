package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.Reference.Ref;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import java.io.IOException;

import static dorrito.apph.config.Config.GuiUpdate.ALL;
import static dorrito.apph.config.Config.GuiUpdate.FREQUENCY;
import static dorrito.apph.config.manager.ConfigManager.refreshGui;
import static dorrito.apph.conn.ConnectionManager.Board.A;
import static dorrito.apph.conn.ConnectionManager.Board.BOTH;
import static dorrito.apph.conn.ConnectionManager.Cmd.FREQ;
import static dorrito.apph.conn.ConnectionManager.Cmd.INVERT_CHARGEPUMP;
import static dorrito.apph.conn.ConnectionManager.Cmd.LNA_GAIN;
import static dorrito.apph.conn.ConnectionManager.Cmd.MODE;
import static dorrito.apph.conn.ConnectionManager.Cmd.PN;
import static dorrito.apph.conn.ConnectionManager.Cmd.VTUNE;
import static dorrito.apph.conn.ConnectionManager.Query.FM_SENS;

public class AMTestMeasurement extends Measurement{

	public boolean searchdone=false;
	private APAxes timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN,null, null);
	
	/**
	 * Checks if the boards are locked by looking at the x/y voltages.
	 * Returns NONE as soon as no board is unlocked, otherwise the unlocked
	 * boards once the measurement is stopped or the timeout has passed.
	 */
	@SuppressWarnings("unused")
	private Board waitForLock(Board board, double p_p1, double p_p2, double timeout_ms, boolean quad){
		long t0=System.currentTimeMillis();
		Board retVal = board;
		do{
			// The NONE check comes before the next read, so the first pass always measures and the
			// loop ends as soon as a check reports no unlocked board.
			if(retVal==Board.NONE)
				return Board.NONE;
			//check lock quality
			retVal = checkLockWithMeasurement(board, measSettings, p_p1, p_p2, quad);
		}while(!checkStopMeasurement(false) && !(System.currentTimeMillis()-t0>timeout_ms));
		return retVal;
	}

	/* returns the unlocked boards with measurements settings defined by set and peak-to-peak
	 * voltages pp1 and pp2.*/
	private Board checkLockWithMeasurement(Board board, MeasurementSettings set, double pp1, double pp2, boolean quad){
		boolean tmpIsWhileBool=false;
		double[][][] lockData=null;
		do{
			// Data is read on the first pass and evaluated on the second, so a stop request before
			// any read returns the input board unchanged.
			if(lockData!=null){
				if(board.contains(Board.A))
					ConfigManager.setTimeTrace(lockData[0], timeAxis, -1, 1, 1);

				if(board.contains(Board.B))
					ConfigManager.setTimeTrace(lockData[1], timeAxis, -1, 1, 2);
				
				return getUnlockedBoards(board, lockData, pp1, pp2, quad);
			}
			lockData = readTimeSamples(set.N,set.div,set.ch);
		}while(!checkStopMeasurement(tmpIsWhileBool));		
		return board;
	}

	private Board getUnlockedBoards(Board board, double[][][] lockData, double pp1,
			double pp2, boolean quad) {
		Board retVal;
		double pp1Meas=0,pp2Meas=0,avg1=0,avg2=0;
		if(board.contains(Board.A)){
			//check boards
			double[] temp = Helper.getExtremes(lockData[0][1], 10);
			// Helper.getExtremes returns max at [0] and min at [1], so this is peak-to-peak and
			// the next line is the absolute midpoint.
			pp1Meas = temp[0]-temp[1];
			avg1 = Math.abs(temp[0]+temp[1])/2;
		}
		if(board.contains(Board.B)){
			//check boards
			double[] temp = Helper.getExtremes(lockData[1][1], 10);
			pp2Meas = temp[0]-temp[1];
			avg2 = Math.abs(temp[0]+temp[1])/2;
		}
		// Offset threshold: 0.1 V in quad mode, 1.0 V otherwise; a board whose mean of extremes is
		// above it counts as unlocked.
		double quadLockRange=0.1;
		if(!quad)
			quadLockRange=1.0;

		if(board.contains(Board.A) && avg1 > quadLockRange && board.contains(Board.B) && avg2>quadLockRange)
			retVal = Board.BOTH;
		else if(board.contains(Board.A) && avg1 > quadLockRange)
			retVal = Board.A;
		else if(board.contains(Board.B) && avg2 > quadLockRange)
			retVal = Board.B;
		else {
			double p=0.5;
			// If no board shows a DC offset, a board counts as unlocked when its measured
			// peak-to-peak exceeds half the expected value.
			if(board.contains(Board.A) && p*pp1 < pp1Meas && board.contains(Board.B) && p*pp2 < pp2Meas)
				retVal=Board.BOTH;
			else if(board.contains(Board.A) && p*pp1 < pp1Meas)
				retVal=Board.A;
			else if(board.contains(Board.B) && p*pp2 < pp2Meas){
				retVal=Board.B;
			}
			else{
				retVal= Board.NONE;
			}
		}
		return retVal;
	}
	
	/**
	 * Runs the full frequency search without changing the GUI.
	 * @return true if the search succeeded, false otherwise
	 */
	public boolean frequencyFullSearch(boolean initialize) {
		boolean result = frequencyFullSearch_new(initialize, false);
		return result;
	}
	
	/**
	 * Searches the DUT frequency with board A and sets the result on both boards.
	 * @param initialize initialise the device before searching
	 * @param changeGUI signal the search and print its messages in the GUI
	 * @return result of freqSearchSuccess_unlocked() if a frequency was found, of freqSearchFailed() otherwise
	 */
	public boolean frequencyFullSearch_new(final boolean initialize, final boolean changeGUI){
		Log.i("frequencyFullSearch_new");
		ConfigManager.updateFromGui(ALL);
		long start = System.currentTimeMillis();
		ConfigManager.setTimeTrace(null,  null, 0, 0, 3);
		if(changeGUI)
			parent.signalMeasurementStarted(eMeasRequest.START_FREQSEARCH);
		if(changeGUI)
			ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);
	
		if(changeGUI)
			ConfigManager.printMessage(eStat.START_FDUT_SEARCH, A);
		ConfigManager.updateFromGui(ALL);
		Config config = ConfigManager.getConfig();
		
		// A non-positive frequency would make every window around f empty, so 10 MHz is used
		// instead.
		if(config.frequency<=0)
			config.frequency=10e6;
		
		// The search tunes reference 0 itself, so it cannot run while that reference is external.
		if(config.phn.references[0].type==Ref.EXTERNAL){
			if(changeGUI)
				ConfigManager.printMessage(eStat.WARN_FDUT_SEARCH, A);
			if(changeGUI)
				ConfigManager.printMessage(eStat.STOP_FDUT_SEARCH, A, config.frequency);
			return freqSearchFailed();
		}
		ConnectionManager.enableReference(config.phn.references[0]);
		ConnectionManager.disableReference(config.phn.references[1]);
		
		final double freqBefore = config.frequency;
		double searchFreq = config.frequency;
		final double f = config.frequency;
		
		if(initialize){
			try {
				 initializeDevice(A);
				ConnectionManager.sendCommand(BOTH, FREQ, String.format("%.0f",searchFreq));
				ConnectionManager.sendCommand(A, MODE, "OPEN");
				//set vtune to average voltage
				ConnectionManager.sendCommand(A, VTUNE, String.format("%.1f",(config.phn.getvTuneMin(A)+config.phn.getvTuneMax(A))/2));
				ConnectionManager.setPath(A, PN);
				ConnectionManager.sendCommand(A, INVERT_CHARGEPUMP,"NORM");
				// low LNA gain for the search
				ConnectionManager.sendCommand(BOTH, LNA_GAIN, String.format("%.1f",0.0));
				ConnectionManager.enableReference(config.phn.references[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		double ppm=1e-6;
		if(parent.isMeasurementStopped()){
			if(changeGUI)
				ConfigManager.printMessage(eStat.STOP_FDUT_SEARCH, A, freqBefore);
			return freqSearchFailed();
		}
		//try a fast search (extreme settings) and see if it is unlocked
		if(searchdone){
			double[] freqBeat1 = {0, 0};
			double[] freqBeat2 = {0, 0};
			//very fast and very inaccurate measurement settings only for checking if we are unlocked
			ConnectionManager.sendCommand(BOTH, LNA_GAIN, String.format("%.1f",60.0));
			// Half the tuning span times the sensitivity, i.e. the frequency swing of the
			// midpoint-to-end tuning range; its inverse sets the measurement time.
			double expectedFreq=config.phn.getSens(A)*(config.phn.getvTuneMax(A)-config.phn.getvTuneMin(A))/2.;
			//choose measurement time (equivalent) to 5* corresponding locking bandwidth
			double wantedMeasurementTime=5/expectedFreq;
			// At least 500 ms is measured, whatever the locking bandwidth suggests.
			if(wantedMeasurementTime<500e-3) //lowest possible measurement time
				wantedMeasurementTime=500e-3;
			MeasurementSettings fastSet = new MeasurementSettings();
			fastSet.set((int)Math.pow(2, 8),1,1);
			fastSet.div=2;
			// N doubles up to 2^15 first, then div doubles, until the record is long enough; N
			// alone bounds the sample count per read.
			while(fastSet.getMeasurementTimeS()<wantedMeasurementTime){
				Log.i("fastSearch: Tunemin=%.1f, N=%d, div=%d",config.phn.getvTuneMin(A),fastSet.N, fastSet.div);
				if(fastSet.N<Math.pow(2, 15))
					fastSet.N=fastSet.N*2;
				else
					fastSet.div=fastSet.div*2;
			}

			// Reads the beat at both tuning ends and then returns VTUNE to the midpoint, so the
			// device keeps its searching position afterward.
			ConnectionManager.sendCommand(A, VTUNE, String.format("%.1f",config.phn.getvTuneMax(A)));
			freqBeat1 = readFreq_NOGAIN(A, fastSet.N, fastSet.div, false);
			ConnectionManager.sendCommand(A, VTUNE, String.format("%.1f",config.phn.getvTuneMin(A)));
			freqBeat2 = readFreq_NOGAIN(A, fastSet.N, fastSet.div, false);
			ConnectionManager.sendCommand(A, VTUNE, String.format("%.1f",(config.phn.getvTuneMax(A)+config.phn.getvTuneMin(A))/2));

			if(checkStopMeasurement(false)){
				if(changeGUI)
					ConfigManager.printMessage(eStat.STOP_FDUT_SEARCH, A, freqBefore);
				return freqSearchFailed();
			}

			//beat present at both tuning ends and below the tuning range: previous result still holds
			if(freqBeat1[1]>0 && freqBeat2[1]>0 && 
					Math.min(freqBeat1[1], freqBeat2[1])<config.phn.getSens(A)*(config.phn.getvTuneMax(A)+config.phn.getvTuneMin(A))/2 ){
				if(changeGUI)
					ConfigManager.printMessage(eStat.DONE_FDUT_SEARCH, A, searchFreq, 0.0);

				return freqSearchSuccess_unlocked();
			}
			ConnectionManager.sendCommand(BOTH, LNA_GAIN, String.format("%.1f",0.0));
		}
		//frequency windows {low, center, high} searched one after the other
		double[][] f2 = {   {0.85*f, f, 1.15*f}, 	//window around expected frequency
				{5e6, 8e7,1.7e8}
				,{1.5e8, 3e8,4.8e8}
				,{4.001e8, 4.4e8,5.0e8}
				,{4.0e8, 8.0e8,1.1e9}
				,{9.0e8, 1.5e9, 2.1e9}
				,{1.9e9, 2.5e9,3.1e9}
				,{2.9e9, 3.5e9, 4.1e9}
				,{3.9e9, 4.5e9,5.1e9}
				,{5.0e9,5.3e9,5.9e9}
				,{5.2e9,5.5e9,6.1e9}
				,{5.3e9,5.6e9,6.1e9}
				,{5.4e9,5.8e9,6.2e9}
		};
		if(ConnectionManager.getCurrentDevice().hasIS400Source()){
			f2 = new double[][]{
				{0.9*f, f, 1.1*f}, 	//window around expected frequency   
				{5e6, 8e7,1.7e8},	
				{1.6e8, 1.8e8,2.0e8},	
				{1.7e8, 2.0e8,2.3e8},	
				{2.2e8, 2.5e8,2.8e8},
				{1.5e8, 3e8,4.1e8}
			};
		}
		int i;
		for(i=0;i<f2.length;i++){
			searchFreq = frequencySearchArround(A, 1e-6, f2[i]);
			if(parent.isMeasurementStopped()){
				if(changeGUI)
					ConfigManager.printMessage(eStat.STOP_FDUT_SEARCH, A, freqBefore);
				return freqSearchFailed();

			}else if(searchFreq>0){
				break;
			}
		}
		if(searchFreq>0){
			ConnectionManager.sendCommand(A, FREQ, String.format("%.0f",searchFreq));
			if(!checkForBeat()){
				if(changeGUI)
					ConfigManager.printMessage(eStat.STOP_FDUT_SEARCH, A, freqBefore);
				return freqSearchFailed();
			}
			MeasurementSettings bSet = getMinimalBeatSettings(A, true);
			if(bSet==null){
				if(changeGUI)
					ConfigManager.printMessage(eStat.STOP_FDUT_SEARCH, A, freqBefore);
				return freqSearchFailed();
			}
			double fBeat = 0;
			try {
				double f_low, f_high, tmpRes, maxerr, minerr;
				fBeat = readBeatAndFreq(A, bSet.N, bSet.div, false, 0)[1];//read rough value of beat-freq to adjust our window
				if(fBeat<=0){if(changeGUI)ConfigManager.printMessage(eStat.STOP_FDUT_SEARCH, A, freqBefore);return freqSearchFailed();}
				// The rough beat sets a ±2·fBeat window; one of the two ends should lie close to
				// the DUT frequency, and the end with the smaller beat becomes the new guess.
				f_low=searchFreq-2*fBeat;  f_high=searchFreq+2*fBeat;
				ConnectionManager.sendCommand(A, FREQ, String.format("%.0f",f_low));
				sleepMs(100);
				minerr = readBeatAndFreq(A, bSet.N, bSet.div, false, 1)[1];
				sleepMs(100);
				ConnectionManager.sendCommand(A, FREQ, String.format("%.0f",f_high));
				sleepMs(100);
				tmpRes = readBeatAndFreq(A, bSet.N, bSet.div, false, 1)[1];
				// The smaller beat marks the side nearer the DUT, so searchFreq follows it.
				if(minerr<tmpRes){
					searchFreq = f_low;
				} else{
					searchFreq = f_high;
				}
				//keep the larger beat in maxerr and the smaller one in minerr
				if(minerr<tmpRes){
					maxerr = tmpRes;
				}else{
					maxerr = minerr;
					minerr = tmpRes;
				}
				//measure again with very high precision to find the zero-crossing
				minerr = 1e6; //set to very high value so that next conditional will be satisfied
				double analysersensitivity = -1; //stays -1 if the sensitivity is unknown
								
				if(config.phn.references[0].type.isInternal()){
					//use FM-Sense command of the internal source
					String fmSense = ConnectionManager.sendQuery(FM_SENS, null);
					if(fmSense!=null && !fmSense.isEmpty()){
						try{
							final double prescaler = ConnectionManager.getPrescaler();
							analysersensitivity = prescaler*Double.parseDouble(fmSense);
						}catch(NumberFormatException e){
							analysersensitivity=-1;
						}
					}else{
						analysersensitivity=-1;
					}
				}

				int samples = 128;
				// The loop ends only once the smaller beat drops to or below analysersensitivity;
				// while that stays -1 (no internal reference or an unreadable FM_SENS reply), no
				// positive beat can satisfy it, so the loop exits only through a failed read or an
				// exception.
				while(minerr>analysersensitivity){
					// A beat of at least 10 kHz needs the fast divider 2, while a smaller one uses
					// divider 256 for a longer record and finer resolution.
					if(maxerr<10000){
						bSet.div=256;
					}else{
						bSet.div=2;
					}
					// Samples doubles from 128 until the record covers about 40 periods of the
					// smallest beat, with the sample time taken as div/2e6 s. Example: minerr=1000
					// Hz and div=256 give 40/1000/1.28e-4 = 312.5, so samples grows to 512.
					while(samples<40/minerr/(bSet.div/2e6)){
						samples=samples*2;
					}
					//measure fBeat and accordingly change f_window
					ConnectionManager.sendCommand(BOTH, FREQ, String.format("%.0f",searchFreq));
					if(searchFreq>0){
						config.frequency=searchFreq;
					}
					refreshGui(FREQUENCY);
					fBeat = readBeatAndFreq(A, samples, bSet.div, false, 0)[1];
					if(fBeat<=0){if(changeGUI==true)ConfigManager.printMessage(eStat.STOP_FDUT_SEARCH, A, freqBefore);return freqSearchFailed();}
					
					// The window is ±fBeat around the current guess: the side with the smaller
					// beat is kept, so each pass steps toward the frequency where the beat
					// vanishes.
					f_low=searchFreq-fBeat;  f_high=searchFreq+fBeat;
					ConnectionManager.sendCommand(A, FREQ, String.format("%.0f",f_low));
					sleepMs(100);
					minerr = readBeatAndFreq(A, samples, bSet.div, false, 1)[1];
					ConnectionManager.sendCommand(A, FREQ, String.format("%.0f",f_high));
					sleepMs(100);
					tmpRes = readBeatAndFreq(A, samples, bSet.div, false, 1)[1];
					if(minerr<tmpRes){
						searchFreq = f_low;
					}else
						searchFreq = f_high;
					if(minerr<tmpRes)
						maxerr = tmpRes;
					else{
						maxerr = minerr;
						minerr = tmpRes;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(changeGUI==true)
					ConfigManager.printMessage(eStat.STOP_FDUT_SEARCH, A, freqBefore);
				return freqSearchFailed();
			}catch(NullPointerException e){
				e.printStackTrace();
				if(changeGUI==true)
					ConfigManager.printMessage(eStat.STOP_FDUT_SEARCH, A, freqBefore);
				return freqSearchFailed();
			}
			ConnectionManager.sendCommand(BOTH, FREQ, String.format("%.0f",searchFreq));
			//if the found frequency is close enough to a whole MHz, round to it
			if(config.phn.references[0].type.isInternal()){
				double sensitity = -1;
				String fmSense = ConnectionManager.sendQuery(FM_SENS, null);
				if(fmSense!=null && !fmSense.isEmpty()){
					try{
						sensitity = ConnectionManager.getPrescaler()*Double.parseDouble(fmSense);
					}catch(NumberFormatException e){
						sensitity=-1;
					}
				}else{
					sensitity=-1;
				}
				double nextNMHzFreq = Math.round(searchFreq/1e6)*1e6;
				Log.i("sens=%.1fHz/V, f=%.0fHz (~%.0fHz)", sensitity, searchFreq, nextNMHzFreq);
				// The MHz-rounded frequency is taken only if its offset stays within sensitivity
				// times the midpoint of the tuning range. Example: 5 kHz/V with tuning 0..10 V
				// allows 25 kHz, so 100.012 MHz is rounded to 100 MHz.
				boolean wouldOthersideBeOk = Math.abs(nextNMHzFreq-searchFreq)<sensitity*(double)(config.phn.getvTuneMax(A)+config.phn.getvTuneMin(A))/2;
				if(wouldOthersideBeOk)
					searchFreq=nextNMHzFreq;
			}
			ConnectionManager.sendCommand(BOTH, FREQ, String.format("%.0f",searchFreq));

			if(changeGUI==true)
				ConfigManager.printMessage(eStat.DONE_FDUT_SEARCH, A, searchFreq, System.currentTimeMillis()-start);
			// Marks a completed search so the next call first tries the fast unlock check.
			searchdone=true;
			
			config.frequency=searchFreq;
			refreshGui(FREQUENCY);
			return freqSearchSuccess_unlocked();
		}else{
			// On failure, both boards and the config return to the frequency the search started
			// from.
			ConnectionManager.sendCommand(BOTH, FREQ, String.format("%.0f",f));
			config.frequency=f;
			refreshGui(FREQUENCY);
			if(changeGUI==true)
				ConfigManager.printMessage(eStat.STOP_FDUT_SEARCH, A, f);
			return freqSearchFailed();
		}
	}


}
