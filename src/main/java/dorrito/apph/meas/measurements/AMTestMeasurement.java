/*
 * Runs an amplitude-noise measurement on a two-board device and holds the frequency-search and
 * locking routines that it and the periodic check use. measureFull sets frequency, references and
 * paths, can search the DUT frequency, and finds minimal beat settings, tuning sensitivity and
 * input attenuation. It then reads the beat amplitudes, locks each board through a PLL stage and
 * then a QUAD stage, and loops on FFT reads that become plot traces. The static CurrentStatus
 * fields keep frequency, beat settings, power and attenuation between runs so later runs can skip
 * those steps. currentLockState is set by the freqSearch helper methods and decides the branch
 * periodicFrequencyCheck takes.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.Reference.Ref;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.conn.connections.NamedPipe;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotDataset.PlotMeasurementType;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.IOException;
import java.util.ArrayList;

import org.jfree.data.Range;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.config.Reference;
import dorrito.apph.config.meas.LockParam;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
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
import dorrito.apph.config.Config.GuiUpdate;
import static dorrito.apph.conn.ConnectionManager.disableReference;
import static dorrito.apph.conn.ConnectionManager.sendCommand;
import static dorrito.apph.conn.ConnectionManager.sendQuery;

/**************************************************************************************************/
/** ***   M E A S U R E M E N T **************************************************************** ***/
/**************************************************************************************************/
public class AMTestMeasurement extends Measurement {

	/**
	 * Static cache shared by every instance and kept across runs. validP with minimal lets
	 * measureFull reuse beat settings instead of detecting them, and validA with attvalue lets it
	 * skip attenuation adjustment. validF, freq and validM are written by the search routines. The
	 * power checks and periodicFrequencyCheck clear the flags together when the beat is too weak
	 * or the reference is external.
	 */
	public static class CurrentStatus{
		  public static boolean	validF=false;
		  public static boolean	validP=false;
		  public static boolean	validM=false;
		  public static boolean	validA=false;

		  public static double freq;
		  public static double power;
		  /**
		   * Starts as a fresh settings object, so the search code can write N and div into it
		   * before any measurement has stored detected settings.
		   */
		  public static MeasurementSettings minimal=new MeasurementSettings();
		  public static double attvalue;
	}
  
	  /** lock state of the measured frequency */
	  public enum eFreqState{LOCKED,UNLOCKED,NO_FREQ}
	  /**
	   * Becomes true after frequencyFullSearch_new or fullSearchForPeriodicFreqSearch finds a
	   * frequency. While it is true, frequencyFullSearch_new first tries a quick two-point beat
	   * check and returns before scanning windows if the beat is still in range.
	   */
	  public boolean searchdone=false;
	  /** plot none freq domains? */
	  private static final boolean PLOT_NONEFREQ_DOMAIN                 = true;


	  /**
	   * Beat power in dB per channel, derived in measureFull from the peak-to-peak values as
	   * 10*log10(pp^2*2.5). For example pp = 0.2 V gives 10*log10(0.1) = -10 dB. These values feed
	   * the level adjustment after locking.
	   */
	  private final double[] beat = {0,0};
	  /**
	   * Frequency axis label of the amplitude-noise plot built in each measurement loop pass.
	   */
	  private static final String xL = "Frequency";
	  
	  /** amplitude noise axis label */
	  private static final String yL = "Amplitude Noise";

	  /** switch if AD board 1B was recognized*/
	  protected boolean AD_BOARD_1B = false;

	  /** time domain plot axes */
	  private APAxes timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null);

	  /** these two variables contain the locked Vtune values for the two channels. */
	  protected double lockedVTuneA=-100.0, lockedVTuneB=-100.0;

	  /** time counters */
	  long startM3=0;
	  double VTUNEA=0.0, VTUNEB=0.0;
	  
	  /** local list of unique frequency traces */
	  private final ArrayList<double[]> freqTraceList = new ArrayList<double[]>();
	  /** start time of the frequency trace list */
	  private final long freqTraceStart = System.currentTimeMillis();
	
	  /**
	   * Lock state read by periodicFrequencyCheck. freqSearchFailed sets NO_FREQ,
	   * freqSearchSuccess_unlocked and the tune-voltage check set UNLOCKED, and
	   * freqSearchSuccess_locked sets LOCKED.
	   */
	  public eFreqState currentLockState;
	  
	  
	  public AMTestMeasurement(MeasurementCommunication _parent) {
          super(_parent);
          // A new instance has no known frequency, so the first measureFull with autoFreq enabled
          // runs a full frequency search, and periodicFrequencyCheck starts in its full-search
          // branch.
          currentLockState=eFreqState.NO_FREQ;
      }

	  /**
	   * Runs one amplitude-noise measurement, or repeats it while continuousMeasurement is set.
	   * Each stop check returns early and skips the success flag. An IOException also returns
	   * early and skips the success flag after the GUI is enabled again.
	   */
	  @Override
	  public void measureFull(boolean baseProcess) {
		  
		  Log.d("test AM measurement");
		  
		    //first check if device is connect
		    if (!ConnectionManager.isConnected()) {
		      // This return comes before measSuccessful is reset, so the flag keeps the value from
		      // the previous run.
		      ConfigManager.printMessage(eStat.WARN_CONNECTION,Board.NONE);
		      return;
		    }
		    
		    //collect latest state of the gui
		    ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		    //set the time of measurement start
		    long start = System.currentTimeMillis();
		    //reset flag for measurement success
		    measSuccessful = false;
		    ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS,Board.NONE);
		    // Read after updateFromGui so the config reflects the GUI; later steps may replace
		    // this reference with a fresh getConfig result.
		    Config config = ConfigManager.getConfig();

		    // Sets the locked Vtune values to -100 and loop fn and zeta to 0. The loopFnA stored
		    // in each PlotInfo is therefore 0 unless performLock reaches its locked branch.
		    resetLoopParameter();

		    /*********** DISABLE AUTO PRESCALER ************/
		    if(ConfigManager.useATEMode){
		      // In ATE mode the prescaler is pinned to 1 with auto selection off; otherwise the
		      // device chooses the prescaler.
		      ConnectionManager.sendCommand(Board.BOTH,Cmd.AUTO_PRESCALER,"OFF");
		      ConnectionManager.sendCommand(Board.BOTH,Cmd.PRESCALER, "1");
		    }else{
		      ConnectionManager.sendCommand(Board.BOTH,Cmd.AUTO_PRESCALER,"ON");
		    }
		    
		    /***********************************************************************/
		    /***********        INITIALIZE LINKED PHASE NOISE PROCESS        *******/
		    /***********************************************************************/
		    try {
		      //open threadManager measurement loop, while only the measurements run
		      ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
		      // The DISABLE_GUI request above pairs with the ENABLE_GUI request in the finally
		      // block, so every early return inside this try gives the GUI back.
		      Log.i((config.amp.xCorr()?"* XCOR":"* SINGLE")+" initial configuration at freq="+config.frequency);
		      /************* CONFIGURE THE HARDWARE DEVICE TO THE DEFAULT STATE *************/
		      /********* select external reference and the correct sensitivity **************/
		      /*****if there is an internal reference, it will be initialized their**********/

		      
			  double Lockfreq = config.frequency;

			  // round the frequency to the coarsest step that stays within the tuning range
			  boolean success=false;
			  // Board A's sensitivity and Vtune limits decide how far the frequency may be
			  // rounded; board B's limits are not used.
			  double sens0 = config.phn.getSens(Board.A);
			    // Tries the 1 MHz, 100 kHz and 10 kHz grids in that order and keeps the first
			    // rounding whose shift is below (mid Vtune - 1 V) * sensitivity. With Vtune 0..10
			    // V and 1000 Hz/V the limit is 4000 Hz, so 100,002,500 Hz rounds to 100,000,000
			    // Hz. If no grid fits, Lockfreq stays unrounded.
			    for (int roundto = 1000000; !success && roundto > 1000; roundto /= 10) {
			      double nextNMHzFreq = Math.round(Lockfreq / roundto) * roundto;
			      if (Math.abs(nextNMHzFreq - Lockfreq) < ((config.phn.getvTuneMin(Board.A) + config.phn.getvTuneMax(Board.A)) / 2.0 - 1.0) * sens0) {
			        Lockfreq = nextNMHzFreq;
			        success = true;
			      }
			    }

				Log.i(" ----------------------------------------REF MEASURE FREQUENCY=="+String.format("%.8f    ",Lockfreq));
			  
			  if(APVersionControl.debugVersion){
				  ConfigManager.printRawMessage(String.format("USE FREQUENCY = %.6f  MHz", Lockfreq/1e6));
			  }
			  
		      double[] newSens;
		      // Reference 0 is always enabled. Reference 1 is enabled only in cross-correlation
		      // mode and switched off otherwise.
		      ConnectionManager.enableReference(config.phn.references[0]);
		      if (config.amp.xCorr()) ConnectionManager.enableReference(config.phn.references[1]);
		      else ConnectionManager.disableReference(config.phn.references[1]);

		      /**** setting the measurement frequency ****/
		      ConnectionManager.sendCommand(Board.BOTH,Cmd.FREQ,String.format("%.0f",Lockfreq));
		      /*****   because the sensitivity has to be set before, we need an init here, too   *****/
		      newSens = initializeDevice(Board.BOTH);
		      // initializeDevice on the line above returns one sensitivity per board. These are
		      // copied into the config, and the GUI sensitivity fields refreshed, only when
		      // reference 0 is internal.
		      if(ConfigManager.getConfig().phn.references[0].type.isInternal()){
		        ConfigManager.updateFromGui(Config.GuiUpdate.REF_SELECTION);
		        config.phn.setSens(Board.A,newSens[0]);
		        config.phn.setSens(Board.B,newSens[1]);
		        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		      }
		      
		      /****    setting sources to default    ****/
		      ConnectionManager.sendCommand(Board.A,Cmd.MODE,"OPEN");
		      // Both boards start with the loop open, the PN path selected and 0 dB input
		      // attenuation, so beat detection below begins from a known state.
		      ConnectionManager.setPath(Board.A, Cmd.PN);
		      ConnectionManager.sendCommand(Board.A,Cmd.IN_ATT,String.format("%.1f",0.0));
		      ConnectionManager.sendCommand(Board.B,Cmd.MODE,"OPEN");
		      ConnectionManager.setPath(Board.B, Cmd.PN);
		      ConnectionManager.sendCommand(Board.B,Cmd.IN_ATT,String.format("%.1f",0.0));
		      
		      /******************************************/
		      /********  AUTO FREQUENCY DETECTION ********/
		      /******************************************/
		      if (config.autoFreq && currentLockState == eFreqState.NO_FREQ){
			      // The auto search runs only while no frequency is known. Once a search succeeds
			      // the state becomes UNLOCKED, and later runs use the configured frequency.
			      Log.i("* auto frequency detection");
			      // A failed search asks the parent to stop, and the stop check below then returns
			      // before anything is configured at the searched frequency.
			      if(!frequencyFullSearch(true)){
			        parent.stopMeasurement();
			      }
			      if(checkStopMeasurement(baseProcess)) return;
			      
			    	// The search used board A only and changed the frequency. The device is
			    	// therefore initialised again, its returned sensitivities are written to the
			    	// config, and the searched frequency is sent to both boards.
			    	newSens = initializeDevice(Board.BOTH);
			        
			        ConfigManager.updateFromGui(Config.GuiUpdate.REF_SELECTION);
			        config.phn.setSens(Board.A,newSens[0]);
			        config.phn.setSens(Board.B,newSens[1]);
			        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
			        config = ConfigManager.getConfig();
			        
			        Lockfreq = config.frequency;
			        ConnectionManager.sendCommand(Board.BOTH,Cmd.FREQ,String.format("%.0f",Lockfreq));
		      }
		      // frequencyFullSearch_new disables reference 1, so cross-correlation needs it
		      // enabled again here.
		      if (config.amp.xCorr()) ConnectionManager.enableReference(config.phn.references[1]);
			
		      Log.i(" ----------------------------------------Measure:     ValidP="+CurrentStatus.validP);
		      MeasurementSettings minimal;
		      
		      // Beat settings cached by an earlier run are reused, and only the channel count is
		      // updated: 2 for cross-correlation, 1 otherwise. measSettings points at the same
		      // object because performLock, waitForLock and waitUntilNoDrift take their sample
		      // counts from measSettings.
		      if ( CurrentStatus.validP && ( CurrentStatus.minimal != null ) ) {
		    	  CurrentStatus.minimal.ch = config.amp.xCorr()?2:1;
		    	  minimal = CurrentStatus.minimal;
		    	  measSettings = CurrentStatus.minimal;
		      }
		      else{
		      /******************************************************/
		      	  /*****************    DETECT BEAT     *****************/
		      /******************************************************/
		      ConnectionManager.sendCommand(Board.A,Cmd.VTUNE,String.format("%.1f",config.phn.getvTuneMin(Board.A)));

		      /******        GET MINIMAL MEASUREMENT SETTINGS AND BEAT         ******/
		      
		      Log.i("* detect beat"+"MeasurementSettings");
		      
		      ConnectionManager.sendCommand(Board.BOTH,Cmd.FREQ,String.format("%.0f",Lockfreq));
		      // Both boards are set to their minimum Vtune before the settings search, the same
		      // starting point performBeatRead uses.
		      ConnectionManager.sendCommand(Board.A,   Cmd.VTUNE,String.format("%.1f",config.phn.getvTuneMin(Board.A)));
		      ConnectionManager.sendCommand(Board.B,   Cmd.VTUNE,String.format("%.1f",config.phn.getvTuneMin(Board.B)));
		      
		      long start2 = System.currentTimeMillis();
		      if (config.amp.xCorr())
		        ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, Board.BOTH);
		      else
		        ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, Board.A);

		      // Finds the sample count and divider that capture the beat, for both boards in
		      // cross-correlation mode and for board A otherwise. The result sizes the later time
		      // reads.
		      minimal = getMinimalBeatSettings(config.amp.xCorr() ? Board.BOTH : Board.A,true);
		      if(checkStopMeasurement(baseProcess))return;
		      if (config.amp.xCorr())
		        ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, Board.BOTH, System.currentTimeMillis() - start2);
		      else
		        ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, Board.A, System.currentTimeMillis() - start2);
		      
		      // The time plot spans one full record of the detected settings, with a fixed ±1 V
		      // vertical range.
		      timeAxis.xRange = new Range(0.0,minimal.getMeasurementTimeS());
		      timeAxis.yRange = new Range(-1.0, 1.0);
		      
			      // Caching the settings lets the next run skip beat detection while validP stays
			      // set.
			      CurrentStatus.validP = true;
			      CurrentStatus.minimal = minimal;
		      }
		      
		      double[] sens = new double[]{0.0,0.0};
		      /*************************************************/
		      /********    AUTO SENSTIVITY DETECTION    ********/
		      /*************************************************/
		      
		      if(config.phn.refA_autoSensDetect || config.phn.refB_autoSensDetect){
		    	  // Clears time trace slot 3 once when either board's sensitivity is to be
		    	  // detected.
		    	  ConfigManager.setTimeTrace(null,null,0.0,0.0,3);
		      }
		      if (config.phn.refA_autoSensDetect) { // automatic sensitivity detect will be started
		        Log.i("* detect sensitivity");
		        long start3 = System.currentTimeMillis();
		        ConfigManager.printMessage(eStat.START_DETECT_REF_SENS,Board.A);
		        // For an external reference only the voltage sweep gives the sensitivity.
		        if(config.phn.references[0].type.isExternal()){
		          sens[0] = findSensitivity(Board.A);
		          if(checkStopMeasurement(baseProcess)) return;
		        }else{
		          //sensitivity
		          /** fact is calibration factor */
		          boolean is1C = ConnectionManager.getCurrentDevice().getAnalogBoard()==APDevice.AnalogBoard.ANALOG_1C;
		          double fact = (config.phn.references[0].type == Ref.INTERNAL_6010) ? (is1C ? 1.1666666f : 2.0f*3.1f/4.0f) : 1.0f;
		          int it = 0;
		          double currentSens = 0.0;
		          // The loop runs at most six times, with it going 0..5, and stops once the sweep
		          // returns a positive value. Each pass first takes the device sensitivity into
		          // refIntSensA and shows it.
		          while(sens[0] <= 0 && it++ <= 5){
		            config = ConfigManager.getConfig();
		            //update sensitivity value from device
		            ConnectionManager.updateSensFromDevice();
		            sens[0] = config.phn.refIntSensA;
		            ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		            //sensitivity search
		            currentSens = 3*sens[0];
		            // The sweep result replaces the device value. A stop during the sweep returns
		            // 0, and the stop check then returns from measureFull.
		            sens[0] = findSensitivity(Board.A);
		            if(checkStopMeasurement(baseProcess)) return;
		          }
		        }
		        // Zero means no sweep produced a sensitivity: the error is shown, a stop is
		        // requested and checked, and the run ends.
		        if (sens[0] == 0) {
		          ConfigManager.printMessage(eStat.ERR_DETECT_REF_SENS,Board.A);
		          parent.stopMeasurement();
		          checkStopMeasurement(baseProcess);
		          return;
		        }
		        ConfigManager.printMessage(eStat.DONE_DETECT_REF_SENS,Board.A,config.frequency, sens[0], System.currentTimeMillis() - start3);
		        // The locking stage later derives loop filter values from this sensitivity.
		        config.phn.setSens(Board.A, sens[0]);
		      }
		      // Board B's sensitivity is only detected when both boards are used.
		      if (config.amp.xCorr() && config.phn.refB_autoSensDetect) { // automatic sensitivity detect will be started
		        long start3 = System.currentTimeMillis();
		        ConfigManager.printMessage(eStat.START_DETECT_REF_SENS,Board.B);
		        if(config.phn.references[1].type.isExternal()){
		          sens[1] = findSensitivity(Board.B);
		          if(checkStopMeasurement(baseProcess)) return;
		        }else{
		          //sensitivity
		          /** fact is calibration factor */
		          boolean is1C = ConnectionManager.getCurrentDevice().getAnalogBoard()==APDevice.AnalogBoard.ANALOG_1C;
		          double fact = (config.phn.references[1].type == Ref.INTERNAL_6010) ? (is1C ? 1.1666666f : 2.0f*3.1f/4.0f) : 1.0f;
		          int it = 0;
		          double currentSens = 0.0;
		          while(sens[1] <= 0 && it++ <= 5){
		            config = ConfigManager.getConfig();
		            try{
		              // For board B the FM sensitivity is queried directly and divided by the
		              // factor for the reference type. A reply that is null or not a number leaves
		              // sens[1] unchanged.
		              String fmReply = ConnectionManager.sendQuery(Query.FM_SENS, null);
		              if (fmReply != null) sens[1] = Double.parseDouble(fmReply)/ fact;
		            }catch (NumberFormatException nfe){
		            }
		            // Both internal sensitivity fields are written so the GUI refresh shows the
		            // pair; sens[0] holds the value detected above or is still 0.
		            config.phn.refIntSensA = sens[0];
		            config.phn.refIntSensB = sens[1];
		            ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		            //sensitivity search
		            currentSens = 3*sens[1];
		            sens[1] = findSensitivity(Board.B);
		            if(checkStopMeasurement(baseProcess)) return;
		          }
		        }
		        if (sens[1] == 0) {
		          ConfigManager.printMessage(eStat.ERR_DETECT_REF_SENS, Board.B);
		          parent.stopMeasurement();
		          checkStopMeasurement(baseProcess);
		          return;
		        }
		        ConfigManager.printMessage(eStat.DONE_DETECT_REF_SENS,Board.B,config.frequency, sens[1], System.currentTimeMillis() - start3);
		        config.phn.setSens(Board.B, sens[1]);
		      }
		      if(checkStopMeasurement(baseProcess)) return;
		      // Board A goes back to its minimum Vtune after the sweeps, which leave the tune
		      // voltage elsewhere.
		      ConnectionManager.sendCommand(Board.A,Cmd.VTUNE,String.format("%.1f",config.phn.getvTuneMin(Board.A)));

		      
		      //use fixed attenuation, then adjust attenuation for both channels using Board.A
			      if ( config.phn.autoAtt && ! (CurrentStatus.validA) ) {
			        long start3 = System.currentTimeMillis();
			        Log.i("* adjust input attenuation");
			        ConfigManager.printMessage(eStat.START_ADJUST_INATT,Board.NONE);
			        double tempAttenuation = adjustInputAttenuation_new(Board.A,minimal.clone());
			        if(checkStopMeasurement(baseProcess)) return;
			        // -1 means the adjustment saw a stop. The error is shown, a stop is requested,
			        // and the stop check normally returns here.
			        if (tempAttenuation == -1.0) {
			          ConfigManager.printMessage(eStat.ERR_ADJUST_INATT,Board.NONE);
			          parent.stopMeasurement();
			          if(checkStopMeasurement(baseProcess)) return;
			        }
			        config.phn.attenuation = tempAttenuation;
			        CurrentStatus.validA = true;
			        CurrentStatus.attvalue = tempAttenuation;
			        ConfigManager.printMessage(eStat.DONE_ADJUST_INATT,Board.NONE,config.phn.attenuation,System.currentTimeMillis() - start3);
			      }
			      Log.i(" ----------------------------------------Measure:     Att in dB: "+config.phn.attenuation);
			      // The adjusted or configured attenuation is applied to both boards.
			      ConnectionManager.sendCommand(Board.BOTH,Cmd.IN_ATT,String.format("%.1f",config.phn.attenuation));
			      
		      /******************************************/
		      /********    READ BEAT   ********/
		      /******************************************/      
		      Log.i("* read beat");
		      double pp[];
		      // performBeatRead returns peak-to-peak beat amplitudes per board. It gives -1 on
		      // failure and -2 when board A's beat exceeds what the tuning range can reach. In
		      // single-board mode pp[1] is 0 on success.
		      if (config.amp.xCorr()) {
		        pp = performBeatRead(Board.BOTH,minimal.clone(),true,0);
		        if(pp[0] == -2.0){
		          ConfigManager.printMessage(eStat.ERR_NO_OVERLAP,Board.A,System.currentTimeMillis());
		        }
		      } else {
		        pp = performBeatRead(Board.A,minimal.clone(),true,0);
		        if(pp[0] == -2.0){
		          ConfigManager.printMessage(eStat.ERR_NO_OVERLAP,Board.A,System.currentTimeMillis());
		        }
		        if(pp[1] == -2.0){
		          ConfigManager.printMessage(eStat.ERR_NO_OVERLAP,Board.B,System.currentTimeMillis());
		        }
		      }
		      if(checkStopMeasurement(baseProcess)) return;
		      // Example: pp = 0.02 V gives 10*log10(0.001) = -30 dB, the limit tested next. A
		      // failed read of -1 gives 10*log10(2.5) ≈ 4 dB, so failures are caught by the pp > 0
		      // tests further down instead.
		      beat[0] = 10*Math.log10(Math.pow(pp[0], 2)*2.5);// pp[0] and pp[1] are only the Beat results
		      beat[1] = 10*Math.log10(Math.pow(pp[1], 2)*2.5);// pp[0] and pp[1] are only the Beat results
		      /** check for beat amplitude to be not to low */
		      if (beat[0] < -30 || (beat[1] < -30 && config.amp.xCorr())) {
		        // When both boards are weak, only board A is reported.
		        if (beat[0] < -30) {
		          ConfigManager.printMessage(eStat.ERR_DETECT_BEAT,Board.A);
		        }else{
		          ConfigManager.printMessage(eStat.ERR_DETECT_BEAT,Board.B);
		        }
		        ConfigManager.printMessage(eStat.STOP_MEASUREMENT_PROCESS,Board.NONE);
		        parent.stopMeasurement();
		        if(checkStopMeasurement(baseProcess))return;
		      }
		        // Board A is selected before its gain is read, so the reported gain and amplitude,
		        // half the peak-to-peak value, belong to that board.
		        ConnectionManager.sendCommand(Board.NONE,Cmd.SELECT_ANALOG_BOARD,"A");
		        if (pp[0] > 0) {
		          ConfigManager.printMessage(eStat.DONE_DETECT_BEAT,Board.A,Lockfreq,ConnectionManager.getCurrentGain(),pp[0] / 2.0);
		        } else {
		          ConfigManager.printMessage(eStat.ERR_DETECT_BEAT,Board.A);
		          parent.stopMeasurement();
		          if(checkStopMeasurement(baseProcess))return;
		        }
		        /*****************   CHANNEL B  ******************/
		        if (config.amp.xCorr()) {
		          ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "B");
		          if (pp[1] > 0) {
		            ConfigManager.printMessage(eStat.DONE_DETECT_BEAT,Board.B,Lockfreq,ConnectionManager.getCurrentGain(),pp[1] / 2.0);
		          } else {
		            ConfigManager.printMessage(eStat.ERR_DETECT_BEAT,Board.B);
		            parent.stopMeasurement();
		            if(checkStopMeasurement(baseProcess))return;
		          }
		        }
		      // Final guard: non-positive amplitudes end the run here even if the stop requests
		      // above did not.
		      if (pp[0] <= 0 || (pp[1] <= 0 && config.amp.xCorr())){
		          parent.stopMeasurement();
		          checkStopMeasurement(baseProcess);
		          return;
		      }
		      if(checkStopMeasurement(baseProcess)) return;
		      Log.i("* locking process");
		      ConfigManager.printMessage(eStat.START_LOCK_PROCESS,Board.BOTH);
		      
		        // Loop filter values are computed from each board's sensitivity and these
		        // peak-to-peak amplitudes.
		        if (!performLock(config.amp.xCorr() ? Board.BOTH : Board.A,pp[0],pp[1])) {
		          parent.stopMeasurement();
		          if(checkStopMeasurement(baseProcess)) return;
		        }
		        /**   DETECT SATURATION    **/
		        Log.i("* check saturation");
		        Log.i("---------------------------------------------------------   USE "+minimal);
		        // During calibration the high-pass filter and LNA gain come from CalibManager;
		        // otherwise adjustGain chooses the gain using the beat settings.
		        if(CalibManager.isCalibrating()){
		        	if(!CalibManager.useHighPass){
		        		ConnectionManager.sendCommand(config.amp.xCorr()?Board.BOTH:Board.A,Cmd.HIGHPASS,"0");
		        	}
		        	else{
			        		ConnectionManager.sendCommand(config.amp.xCorr()?Board.BOTH:Board.A,Cmd.HIGHPASS,"1");
		        	}
		        	ConnectionManager.sendCommand(config.amp.xCorr()?Board.BOTH:Board.A, Cmd.LNA_GAIN, String.format("%.0f",CalibManager.useGain));
		        }else{
		        	adjustGain(config.amp.xCorr() ? Board.BOTH : Board.A, minimal);
		        }
		        if(checkStopMeasurement(baseProcess)) return;

		        
		        if (config.amp.xCorr()) {
		        	ConnectionManager.sendCommand(Board.BOTH,Cmd.SELECT_ADFILTER,"0");
		        } 
		        else{
		        	ConnectionManager.sendCommand(Board.BOTH,Cmd.SELECT_ADFILTER,"0");
		        }
			        
		      	Log.i("* measure phase noise");

		      /***********************************************************************/
		      /*****************    DETECT LEVEL FOR CONT FREQ MEAS     **************/
		      /***********************************************************************/
		      double mirrorCorrection = config.amp.refMeas == RefMeas.SINGLE_EQUALDUT ? 9 : 6;
		      // The beat level plus 9 dB in SINGLE_EQUALDUT mode, or 6 dB otherwise, is stored as
		      // the level adjustment with levelAdjust switched on.
		      levelAdjust = true;
		      levelAdjustment[0] = beat[0]+mirrorCorrection;
		      levelAdjustment[1] = beat[1]+mirrorCorrection;
		      
		      // correct the level by the prescaler division
		      if ((ConnectionManager.getCurrentDevice().getAnalogBoard()==APDevice.AnalogBoard.ANALOG_1F) || (ConnectionManager.getCurrentDevice().getAnalogBoard()==APDevice.AnalogBoard.ANALOG20G_1B))
		      {
		    	  // On these two analog boards the level is lowered by the prescaler division in
		    	  // dB; a prescaler of 4 removes 20*log10(4) ≈ 12.04 dB.
		    	  double pre = ConnectionManager.getPrescaler();
		    	  levelAdjustment[0] = levelAdjustment[0]-20*Math.log10(pre);
		    	  levelAdjustment[1] = levelAdjustment[1]-20*Math.log10(pre);
		      }
		      
		      /******   MEASUREMENT LOOP    *****/
		      boolean first = true;
		      // Runs once, then repeats while continuousMeasurement stays set. Each pass builds a
		      // fresh PlotInfo with the current gain, beat power and board A loop bandwidth, reads
		      // FFT samples and passes data and shadow data to the trace store.
		      while (first||ConfigManager.continuousMeasurement) {
		        first = false;
		        if(checkStopMeasurement(baseProcess)) return;
		        APAxes axes = new APAxes(xL, yL, ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG, ISample.eScale.LIN, null, null);
		        PlotInfo pi = new PlotInfo(PlotMeasurementType.AMPLITUDE_NOISE, loopFnA, config.frequency, ConfigManager.beatPower, ConnectionManager.getCurrentGain(), config.nAver, config.nCorr, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, false, 0,0);
		        double[][] readData = readFFTSamples(config.amp.xCorr() ? Board.BOTH : Board.A,true,pi);
		        double[][] shadowData = getLastFFTSamplesShadow();
		        if(checkStopMeasurement(baseProcess)) return;
		        
		        if(CalibManager.isCalibrating()){
		        	// Calibration traces are named from mode and gain; cross-correlation with gain
		        	// 20 gives calBoth20dB.
		        	pi.name =String.format("cal%s%.0fdB",config.amp.xCorr()?"Both":"A",CalibManager.useGain);
		        }
		        
		        ConfigManager.setTrace(readData, shadowData, false, pi,dBcpHzTrace,spurList);
		        // With autoImport each new trace is also copied into the plots.
		        if (ConfigManager.autoImport) ConfigManager.importTraceToPlots(15);
		      }

		    } catch (IOException ex) {
		      // a communication error ends the measurement without success
		      return;
		    } finally {
		      // Runs on every exit, including early returns and an IOException, so the GUI is
		      // enabled and the shadow trace cleared.
		      ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
		      ConfigManager.setShadowTrace(null, ISample.eUnit.dBc_p_Hz);
		    }
		    // Reached only when the try block finishes normally; every early return above skips
		    // these success flags.
		    measSuccessful = true;
		    NamedPipe.measurementSuccessFul=true;
		    ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS,Board.NONE,(System.currentTimeMillis() - start));
		    
	  }
    

	/**
	 * Sets the input attenuation from the beat amplitudes measured with full and with zero attenuation
	 * @return the attenuation set, -1 if the measurement was stopped
	 * @throws IOException 
	 */
	private double adjustInputAttenuation_new(Board board, MeasurementSettings minimal) throws IOException {
		
		// set full input attenuation to always measure
		ConnectionManager.sendCommand(board, Cmd.IN_ATT, "20.0");
		
		// Beat level at 20 dB attenuation: half the peak-to-peak value, squared and scaled by 10,
		// in dB. For 0.4 V peak-to-peak this is 10*log10(0.04*10) ≈ -4 dB.
		double fullAttBeat = 10*Math.log10(Math.pow(0.5*getAmpA(minimal.N, minimal.div, false),2)*10);
		
		// getAmpA returns -1 after a stop, so this check decides whether the reading can be used.
		if(checkStopMeasurement(false)) return -1;
		
		// if beat amplitudes were too low, set RF port attenuation to zero immediately
		if(fullAttBeat < -20.0){ // rms value of the sine
			// Below -20 dB even full attenuation leaves too little beat to compare, so 0 dB is
			// stored and returned without a second reading.
			ConfigManager.getConfig().phn.attenuation = 0.0;
			return 0.0;
		}
		
		// set zero input attenuation
		ConnectionManager.sendCommand(board, Cmd.IN_ATT, "0.0");
		
		// measure without attenuator
		double noAttBeat = 10*Math.log10(Math.pow(0.5*getAmpA(minimal.N, minimal.div, false),2)*10);
		
		// get difference and round to 0.5dB
		double newAtt = Math.round(2*(20.0-(noAttBeat-fullAttBeat)))/2.0;
		
		if(checkStopMeasurement(false)) return -1;
		
		// newAtt is 20 dB minus the level difference between the two readings, rounded to a 0.5 dB
		// grid. Example: -10 dB at full and +8 dB at zero attenuation differ by 18 dB, giving 2.0
		// dB. The result is clamped to 0..31.5 dB.
		if(newAtt>31.5) newAtt = 31.5;
		if(newAtt<0.0) newAtt = 0.0;
		
		// change the value in ConfigManager
		ConfigManager.getConfig().phn.attenuation = newAtt;
		// set the att on the HW
		ConnectionManager.sendCommand(board, Cmd.IN_ATT, String.format("%.1f", newAtt));
		// The value goes both to the config and to the hardware, so callers may use either the
		// return value or config.phn.attenuation.
		Log.d(" adjustInputAttenuation: -> use %.1fdB", newAtt);
		return newAtt;
	}
	
	
	/**
	 * count periods to get beatnote frequency
	 * @return number of periods and frequency per channel, -1 where it could not be deduced
	 */
	private double[] readFreq(Board board, int samples, int div, boolean plot, int domainToPlot) {
		// Slots are {periods A, frequency A, periods B, frequency B}; each stays -1 when its
		// channel shows too few crossings.
		double[] outData = new double[]{-1, -1, -1, -1};
		int bSamples = samples;
		// nChan starts at 2 here, so two channels are always read and a divider of 1 always
		// becomes 2.
		int nChan = 2;
		if(board.contains(Board.B)) nChan = 2;
		if(nChan==2 && div==1) div = 2;

		// measure frequency of signal at ADC
		double[][][] temp = readTimeSamples(bSamples, div, nChan);
		if(checkStopMeasurement(false)) return outData;

		// Plots use fixed ±5 V bounds; trace 2 is cleared when board B is not measured.
		if(plot){
			// update both time domain traces
			ConfigManager.setTimeTrace(temp[0], new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
					eScale.LIN, null, null), -5, 5, 1);
			if(board.contains(Board.B))
				ConfigManager.setTimeTrace(temp[1], new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
						eScale.LIN, null, null), -5, 5, 2);
			else ConfigManager.setTimeTrace(null, new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
					eScale.LIN, null, null), -5, 5, 2);
		}

		double[][] beatDataA = null;
		if(board.contains(Board.A)) beatDataA = temp[0];
		double[][] beatDataB = null;
		if(board.contains(Board.B)) beatDataB = temp[1];

		// Sample interval in seconds: the divider over the base sampling rate.
		double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate();

		int[] zIndA, zIndB;
		if(board.contains(Board.A)){
			// ChA: find all zero crossings and compute beatnote period
			zIndA = Helper.findAllZeroCrossings_hyst(beatDataA[1], 15, 0.8*ConnectionManager.getCurrentDevice().getMinADCVolt(), 0.8*ConnectionManager.getCurrentDevice().getMaxADCVolt());
			// Crossings alternate in direction, so n crossings span (n-1)/2 periods, and more than
			// one period (at least four crossings) is required. Example: 9 crossings from sample
			// 100 to 900 give 4 periods of 200 samples. With ds = 1 µs the frequency is 1/(199 µs)
			// ≈ 5025 Hz.
			double nPeriodA = (double)(zIndA.length-1)/2;
			if(nPeriodA>1.0){
				double dpA = (zIndA[zIndA.length-1]-zIndA[0])/(nPeriodA);
				outData[0] = nPeriodA;
				outData[1] = 1/((dpA-1)*ds);
			}
		}
		if(board.contains(Board.B)){
			// ChB: find all zero crossings and compute beatnote period
			zIndB = Helper.findAllZeroCrossings_hyst(beatDataB[1], 15, 0.8*ConnectionManager.getCurrentDevice().getMinADCVolt(), 0.8*ConnectionManager.getCurrentDevice().getMaxADCVolt());
			double nPeriodB = (double)(zIndB.length-1)/2;
			if(nPeriodB>1.0){
				double dpB = (zIndB[zIndB.length-1]-zIndB[0])/(nPeriodB);
				outData[2] = nPeriodB;
				outData[3] = 1/((dpB-1)*ds);
			}
		}
		// For board B alone its results are copied into the first two slots, so callers can read
		// slots 0 and 1 for any single board.
		if(board==Board.B){
			outData[0] = outData[2];
			outData[1] = outData[3];
		}
		return outData;
	}

	/**
	 * Measures beat frequency and peak-to-peak span with the LNA gain at 0 dB. Returns {span A,
	 * frequency A, span B, frequency B}, with -1 where no period was found; board B's values are
	 * copied to the front when it is measured alone.
	 */
	private double[] readFreq_NOGAIN(Board board, int samples, int div, boolean plot) {
		double[] outData = new double[]{-1, -1, -1, -1};
		int bSamples = samples;
		int nChan = 1;
		// One channel is read unless board B is included.
		if(board.contains(Board.B)) nChan = 2;
		if(nChan==2 && div==1) div = 2;

		// set lna gain for beat measurement 
		ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, String.format("%.1f", 0d));

		// measure frequency of signal at ADC
		double[][][] temp = readTimeSamples(bSamples, div, nChan);
		if(checkStopMeasurement(false)){
			return outData;
		}

		double[][] beatDataA = null;
		if(board.contains(Board.A)) beatDataA = temp[0];
		double[][] beatDataB = null;
		if(board.contains(Board.B)) beatDataB = temp[1];

		double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate();

		int[] zIndA, zIndB;
		if(board.contains(Board.A)){
			// ChA: find all zero crossings and compute beatnote period
			double[] extA = Helper.getExtremes(beatDataA[1], 1);
			// Hysteresis bands lie a quarter of the span inside each extreme, so noise near the
			// midpoint adds no crossings. At least three crossings, one full period, are needed.
			zIndA = Helper.findAllZeroCrossings_hyst(beatDataA[1], 1, extA[1]+(extA[0]-extA[1])*0.25, extA[0]-(extA[0]-extA[1])*0.25);
			double nPeriodA = (double)(zIndA.length-1)/2;
			if(nPeriodA>=1){
				int ind = 0;
				double dpA = (zIndA[zIndA.length-1]-zIndA[0])/(nPeriodA);
				// th is a quarter of the span. The marker loop records indices where the signal
				// passes th in alternating direction, ignoring passes closer than a quarter period
				// to the last marker, up to 999 markers.
				double th = (extA[0]-extA[1])*0.25;
				int m[] = new int[1000];
				int sign = 0;
				int i = 0;
				// Finds the first sample on either side of th; its side sets the direction of the
				// next marker.
				for(i=0; i<beatDataA[1].length; i++){
					if(beatDataA[1][i]<th){ m[0] = i; sign = -1; break;}
					if(beatDataA[1][i]>th){ m[0] = i; sign = 1; break;}
				}
				for(; (i<beatDataA[1].length&&ind<999); i++){
					if(sign==1&&beatDataA[1][i]<th&&(double)(i-m[ind])>dpA/4.0){
						m[++ind] = i; sign = -1;
					}
					if(sign==-1&&beatDataA[1][i]>th&&(double)(i-m[ind])>dpA/4.0){
						m[++ind] = i; sign = 1;
					}
				}
				// Rounds the marker count down to even so m[0]..m[ind] spans whole periods: 7
				// markers become 6, which is three periods. With m[6]-m[0] = 600 samples and ds =
				// 1 µs this gives 3/(600 µs) = 5000 Hz. With fewer than two markers the
				// zero-crossing estimate above stays.
				ind = 2*(int)(0.5*ind);
				outData[0] = extA[0]-extA[1];
				outData[1] = 1/((dpA-1)*ds);
				if(ind>0){
					outData[1] = 1/ds*(double)ind/2/(m[ind]-m[0]);
				}
			}
		}
		if(board.contains(Board.B)){
			// ChB: find all zero crossings and compute beatnote period
			double[] extB = Helper.getExtremes(beatDataB[1], 1);
			zIndB = Helper.findAllZeroCrossings_hyst(beatDataB[1], 1, extB[1]+(extB[0]-extB[1])*0.25, extB[0]-(extB[0]-extB[1])*0.25);
			double nPeriodB = (double)(zIndB.length-1)/2;
			// Board B uses the same marker method on its own samples.
			if(nPeriodB>=1){
				double dpB = (zIndB[zIndB.length-1]-zIndB[0])/(nPeriodB);
				double th = (extB[0]-extB[1])*0.25;
				int ind = 0;
				int m[] = new int[1000];
				int sign = 0;
				int i = 0;
				for(i=0; i<beatDataB[1].length; i++){
					if(beatDataB[1][i]<th){ m[0] = i; sign = -1; break;}
					if(beatDataB[1][i]>th){ m[0] = i; sign = 1; break;}
				}
				for(; (i<beatDataB[1].length&&ind<999); i++){
					if(sign==1&&beatDataB[1][i]<th&&(double)(i-m[ind])>dpB/4.0){
						m[++ind] = i; sign = -1;
					}
					if(sign==-1&&beatDataB[1][i]>th&&(double)(i-m[ind])>dpB/4.0){
						m[++ind] = i; sign = 1;
					}
				}
				ind = 2*(int)(0.5*ind);
				outData[2] = extB[0]-extB[1];
				outData[3] = 1/((dpB-1)*ds);
				if(ind>0){
					outData[3] = 1/ds*(double)ind/2/(m[ind]-m[0]);
				}
			}
		}
		if(board==Board.B){
			outData[0] = outData[2];
			outData[1] = outData[3];
		}

		// Plots only when a frequency was found; the x range covers five beat periods, for example
		// 1 ms for a 5 kHz beat.
		if(plot && outData[1]>0.0){
			// update both time domain traces
			ConfigManager.setTimeTrace(temp[0], new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
					eScale.LIN, new Range(0, 5/outData[1]), null), -1, 1, 1);
			if(board.contains(Board.B))
				ConfigManager.setTimeTrace(temp[1], new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
						eScale.LIN, null, null), -1, 1, 2);
			else ConfigManager.setTimeTrace(null, new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
					eScale.LIN, null, null), -1, 1, 2);
		}

		return outData;
	}
	
	/**
	 * Returns the next index for the next falling edge 
	 * @param array data array
	 * @param currentIndex current index, function finds next falling edge starting from here
	 * @param offset if data has no zero mean, the offset can be added
	 * @param hystNeg negative hysteresis
	 * @param hystPos positive hysteresis
	 * @return index of falling edge
	 */
	private int nextFallingEdge(double[] array, int currentIndex, double offset, double hystNeg, double hystPos){
		// First waits for the signal to reach offset+hystNeg, then for it to fall to
		// offset-hystPos. The returned index is the first sample at or below that lower bound, or
		// array.length if none follows. Starting at an index already below the bound therefore
		// moves to the next full cycle.
		while(currentIndex < array.length && array[currentIndex]-offset-hystNeg < 0) // skip values below offset+hystNeg
			currentIndex++;
		while(currentIndex < array.length && array[currentIndex]-offset+hystPos > 0) // skip values above offset-hystPos
			currentIndex++;
		return currentIndex;
	}
	
	
	/**
	 * Reads one channel and returns the peak-to-peak span of its extremes, or -1 after a stop;
	 * callers must catch that -1 with their own stop check.
	 */
	private double getAmpA(int samples, int div, boolean plot) {
		int bSamples = samples;
		
		// measure 
		double[][][] temp = readTimeSamples(bSamples, div, 1);
		if(checkStopMeasurement(false)) return -1;
		
		
		double[][] beatDataA = temp[0];
		
		// peak-to-peak amplitude
		double[] minmax = Helper.getExtremes(beatDataA[1], 2);
		return minmax[0]-minmax[1];
	}

	
	/**
	 * count periods to get beatnote frequency
	 * @return beat frequency, -1 if it could not be deduced
	 */
	private double getBeatA(int samples, int div, boolean plot) {
		int bSamples = samples;
		
		// set lna gain for beat measurement 
		ConnectionManager.sendCommand(Board.A, Cmd.LNA_GAIN, String.format("%.1f", 0d));
		
		double[][][] temp = readTimeSamples(bSamples, div, 1);
		if(checkStopMeasurement(false)) return -1;

		double[][] beatDataA = temp[0];
		

		double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		int periodCount = 0;
		int start = 0;
		int stop = 0;
		
		// amplitude (max-min) and mean level
		double[] minmax = Helper.getExtremes(beatDataA[1], 2);
		// Hysteresis is 15% of the span on each side of the midpoint; a span below 0.01 V returns
		// -1 as no beat.
		double hystNeg = 0.15*(minmax[0]-minmax[1]);
		double hystPos = 0.15*(minmax[0]-minmax[1]);
		double mean = (minmax[0]+minmax[1])/2;
		
		if(minmax[0]-minmax[1]<0.01) return -1; // ampl too low

		
		// search for first falling edge
		int i = nextFallingEdge(beatDataA[1], 0, mean, hystNeg, hystPos);
		// start is the first falling edge, and periods are counted from it.
		start = i;
		
		// count periods
		int i1 = -1;
		int i2 = i;
		while(i < beatDataA[1].length){
			i = nextFallingEdge(beatDataA[1], i, mean, hystNeg, hystPos);
			if(i < beatDataA[1].length){
				// After four periods, an edge whose interval is below 0.7 or above 1.4 times the
				// previous one ends the count. With intervals of 100, 100, 100, 100 and then 150
				// samples, the ratio 1.5 stops counting at four periods, so envelope-length gaps
				// stay out of the average.
				if(periodCount>3&& (((double)(i -i2)/(i2-i1)<0.7) || ((double)(i -i2)/(i2-i1)>1.4))){
					// interval was different from the last one
					// break off to avoid measureing the envelope of the curve
					break;
				} else  stop = i;
				periodCount++;
				i1 = i2;
				i2 = i;
			}
		}

		if(periodCount>=1){
			// Average period in samples over the counted edges; the result is 1/(dpA*ds), so 200
			// samples at 1 µs give 5000 Hz.
			double dpA = (double)(stop-start)/periodCount;

			if(plot) {
				// beat on trace 1
				ConfigManager.setTimeTrace(	temp[0], new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
						eScale.LIN, new Range(0, 5/(1/(dpA*ds))), null), -1, 1, 1);
				// no trace on board b
				ConfigManager.setTimeTrace(	null, new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
						eScale.LIN, null, null), -1, 1, 2);
			}

			return 1/(dpA*ds);
		} else return -1;
	}
	
	/**
	 * Reads one channel, plots a full record of samples*ds seconds on trace 1, clears trace 2 and
	 * returns -1 in every case. lockInQUAD calls it only for display.
	 */
	private double plotA(int samples, int div) {
		
		int bSamples = samples;
		double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate();

		double[][][] temp = readTimeSamples(bSamples, div, 1);
		if(checkStopMeasurement(false)) return -1;
		
		ConfigManager.setTimeTrace(	temp[0], new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
				eScale.LIN, new Range(0, samples*ds), null), -1, 1, 1);
		ConfigManager.setTimeTrace(	null, new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
				eScale.LIN, null, null), -1, 1, 2);
		return -1;
	}
	
	
	/**
	 * measure frequency by counting periods
	 * @param percentHyst positive hysteresis as fraction of the amplitude
	 * @return frequency, -1 if it could not be deduced
	 */
	private double countFrequency(int samples, int div, boolean plot, double percentHyst) {
		int bSamples = samples;
		
		// measure frequency of signal at ADC
		double[][][] temp = readTimeSamples(bSamples, div, 1);
		if(checkStopMeasurement(false)) return -1;

		double[][] beatDataA = temp[0];
		

		double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		// The sample interval gets a fixed scale factor before periods are converted to frequency.
		ds *= 1.000125; // correction factor for the sample interval
		int periodCount = 0;
		int start = 0;
		int stop = 0;
		
		// amplitude (max-min) and mean level
		double mean = Helper.getMean(beatDataA[1]);
		double[] minmax = Helper.getExtremes(beatDataA[1], 2);
		double hystNeg = 0.2*(minmax[0]-minmax[1]);
		double hystPos = percentHyst*(minmax[0]-minmax[1]);
		// The getMean result is replaced by the midpoint of the extremes as the crossing level.
		// hystNeg is fixed at 20% of the span and hystPos follows percentHyst.
		mean = (minmax[0]+minmax[1])/2;
		
		
		// search for first falling edge
		int i = nextFallingEdge(beatDataA[1], 0, mean, hystNeg, hystPos);
		start = i;
		
		// count periods
		int i1 = -1;
		int i2 = i;
		Log.d("    -> amplitude: %f, hystPos: %f   hystNeg = %f ", minmax[0]-minmax[1], hystPos, hystNeg);
		while(i < beatDataA[1].length){
			i = nextFallingEdge(beatDataA[1], i, mean, hystNeg, hystPos);
			if(i < beatDataA[1].length){
				// Same interval-ratio rule as getBeatA: after four periods, a jump outside
				// 0.7..1.4 times the last interval ends the count.
				if(periodCount>3&& (((double)(i -i2)/(i2-i1)<0.7) || ((double)(i -i2)/(i2-i1)>1.4))){
					// interval was different from the last one
					// break off to avoid measureing the envelope of the curve
					break;
				} else  stop = i;
				periodCount = periodCount + 1;
				i1 = i2;
				i2 = i;
			}
		}
		
		// plot
		if(plot) ConfigManager.setTimeTrace(	beatDataA, new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN,
				eScale.LIN, null, null), 0, 0, 1);
		
		// Trace 2 shows the crossing level as a horizontal line across the whole record.
		if(plot) ConfigManager.setTimeTrace(new double[][]{{beatDataA[0][0], beatDataA[0][beatDataA[0].length-1]}, {mean, mean}},
				new APAxes(	"Time", "Voltage", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), 0, 0, 2);
		
		if(periodCount>=1){
			double dpA = (double)(stop-start)/periodCount; 
			Log.d("    -> periods: %s, samples: %s   frequency = %s", periodCount, (stop-start), Helper.freq2StrPrec(1/(dpA*ds), 10.0));
			// Example: 10 periods over 4000 samples give dpA = 400; with ds = 1.000125 µs the
			// result is about 2499.7 Hz.
			return 1/(dpA*ds);
		} else return -1;
	}
	

	/**
	 * reads the beat and gets its peak-to-peak amplitude and the frequency of the FFT maximum
	 * @return amplitude and frequency of channel A and of channel B, -1 if no data was received
	 */
	private double[] readBeatAndFreq(Board board, int samples, int div, boolean plot, int domainToPlot) throws IOException {
		double[] outData = new double[]{-1, -1, -1, -1};
		double ppA = 0, ppB = 0;
		int bSamples = samples;
		int nChan = 1;
		if(board.contains(Board.B)) nChan = 2;
		
		// 	read channels
		double[][][] temp;
		temp = readTimeSamples(bSamples, div, nChan);
		if(checkStopMeasurement(false)){
			Log.e("performBeatRead(): no data received");
			return outData;
		}

		double[][] beatDataA = temp[0];
		double[][] beatDataB = null;
		if(board.contains(Board.B)) beatDataB = temp[1];
		
		double maxA = -50; double minA = 50; double maxB = -50; double minB = 50;
		
		// Peak-to-peak values come from the first bSamples entries, which must exist in each
		// channel; with one channel ppB copies ppA.
		for(int i = 0; i<bSamples; i++){
			if(minA>beatDataA[1][i]) minA = beatDataA[1][i];
			if(maxA<beatDataA[1][i]) maxA = beatDataA[1][i];
			ppA = Math.abs(maxA - minA);
		}
		if(beatDataB != null) {
			for(int i = 0; i<bSamples; i++){
				if(minB>beatDataB[1][i]) minB = beatDataB[1][i];
				if(maxB<beatDataB[1][i]) maxB = beatDataB[1][i];
			}
			ppB = Math.abs(maxB - minB);
		} else {
			ppB = ppA;
		}
		
		double[][] dataB = null, dataA = thinoutTime(beatDataA, beatDataA[0].length);
		if(beatDataB != null) dataB = thinoutTime(beatDataB, beatDataB[0].length);
		
		
		double avgA = 0;
		double avgB = 0;
		
		// beat -> zero mean (subtract mean), ChA
		for(int i = 0; i<beatDataA[0].length; i++) avgA += beatDataA[1][i];
		// Removing the mean before fft_real keeps the DC component out of the spectrum, and the
		// search below also starts at bin 1.
		avgA = avgA/beatDataA[0].length;
		for(int i = 0; i<beatDataA[0].length; i++) beatDataA[1][i] = beatDataA[1][i]-avgA;
		beatDataA = fft_real(beatDataA, false, null, 0);
		
		if(beatDataB != null) {
			// beat -> zero mean (subtract mean), ChB
			for(int i = 0; i<beatDataB[0].length; i++) avgB += beatDataB[1][i];
			avgB = avgB/beatDataB[0].length;
			for(int i = 0; i<beatDataB[0].length; i++) beatDataB[1][i] = beatDataB[1][i]-avgB;
			beatDataB = fft_real(beatDataB, false, null, 0);
		}
		
		// plot
		if(plot){
			ConfigManager.setTimeTrace(dataA, timeAxis, -1, 1, 1);
			if(dataB != null){
				ConfigManager.setTimeTrace(dataB, timeAxis, -1, 1, 2);
			}
		}
		
		// frequency of the FFT maximum
		double fA = 0;
		double maxFFTA = -1;
		double fB = 0;
		double maxFFTB = -1;
		// Scans bins 1 up to half the length for the largest nonzero magnitude and returns its
		// frequency; with no such bin fA stays 0.
		for(int i = 1; i<beatDataA[0].length/2; i++){
			if(maxFFTA<beatDataA[1][i] && beatDataA[1][i] != 0) {
				fA = beatDataA[0][i];
				maxFFTA = beatDataA[1][i];
			}
		}
		
		if(beatDataB !=null) {
			for(int i = 1; i<beatDataB[0].length/2; i++){
				if(maxFFTB<beatDataB[1][i] && beatDataB[1][i] != 0) {
					fB = beatDataB[0][i];
					maxFFTB = beatDataB[1][i];
				}
			}
		}
		
		outData[0] = ppA; 
		outData[1] = fA;
		outData[2] = ppB;
		outData[3] = fB;
		
		// For board B alone its values move to slots 0 and 1.
		if(board == Board.B) {
			outData[0] = ppB; 
			outData[1] = fB;
		}

		return outData;
		
	}

	/**
	 * Function to read the N-point sampled beat signals from ADC
	 */
	private double[] performBeatRead(ConnectionManager.Board board, MeasurementSettings set, boolean plot, int domainToPlot) throws IOException {
		Config config = ConfigManager.getConfig();
		boolean ZERO_CROSSING = true;
		// badOut {-1,-1} marks failure or a stop, and {-2,-2} marks a board A beat above the
		// tuning range. Otherwise the result is the estimated peak-to-peak amplitude per board.
		double[] badOut = { -1, -1 };
		double[] pp = { 0, 0 };

		/*
		 * make sure V-Tune is set to minimum to find the highest beats
		 */
		if (board.contains(ConnectionManager.Board.A)) {
			// Starting from minimum Vtune gives each board its highest beat; the 50 kHz loop below
			// raises Vtune from there.
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f", config.phn.getvTuneMin(Board.A)));
		}
		if (board.contains(ConnectionManager.Board.B)) {
			ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.VTUNE, String.format("%.1f", config.phn.getvTuneMin(Board.B)));
		}

		double freqBeatA = -1;
		double freqBeatB = -1;
		/*
		 * Step 1: take a sample and see if we can measure the beat note; if not then increase the sensitivity until we get a measurement at all.
		 */
		double[] tempFreqBeat = readFreq_NOGAIN(board, set.N, set.div, true);
		if (checkStopMeasurement(false))
			return badOut;

		if (board.contains(ConnectionManager.Board.A)) {
			freqBeatA = tempFreqBeat[1];
		}
		if (board.contains(ConnectionManager.Board.B)) {
			freqBeatB = tempFreqBeat[3];
		}
		Log.i("  setA   N=%d div=%d Beat=%f", set.N, set.div, freqBeatA);
		// Doubles the divider while a needed beat is missing, up to 256; from div 1 that is eight
		// doublings, each followed by a fresh read. The settings object passed in keeps the
		// enlarged values.
		while ((freqBeatA < 0 || (board.contains(ConnectionManager.Board.B) && freqBeatB < 0)) && set.div < 256 && set.N < Math.pow(2.0, 17)) {
			if (set.div < 256) {
				set.div = set.div * 2;
			} else {
				set.N = set.N * 2;
			}

			tempFreqBeat = readFreq_NOGAIN(board, set.N, set.div, true);
			if (checkStopMeasurement(false))
				return badOut;

			if (board.contains(ConnectionManager.Board.A)) {
				freqBeatA = tempFreqBeat[1];
			}
			if (board.contains(ConnectionManager.Board.B)) {
				freqBeatB = tempFreqBeat[3];
			}
			Log.i("  set   N=%d B=%d", set.N, set.div);
		}
		// Quit only if beat for A fails
		if (tempFreqBeat[1] <= 0)
			return badOut;

		// check beat note for consistency with the sensitivity measured before
		if (tempFreqBeat[1] > config.phn.getSens(Board.A) * (config.phn.getvTuneMax(Board.A) - config.phn.getvTuneMin(Board.A))) {
			// A beat higher than sensitivity times the Vtune span cannot be tuned out; 1000 Hz/V
			// over 10 V allows at most 10 kHz. measureFull reports this -2 as no overlap.
			return new double[] { -2, -2 };
		} else {
			Log.i("  Frequency  A=%.1fHz B=%.1fHz", freqBeatA, freqBeatB);
		}

		// if beat is greater than 50kHz (or B greater than 50kHz), shift V-Tune
		double nMaxFreq = 50000;
		double shiftVA = 0;
		double shiftVB = 0;
		// Raises each board's Vtune by 1 V per pass until its beat is at most 50 kHz. Once the
		// shift exceeds the Vtune span a stop is requested, and the stop check after the next read
		// returns badOut.
		while (freqBeatA > nMaxFreq || (board.contains(ConnectionManager.Board.B) && freqBeatB > nMaxFreq)) {
			if (board.contains(ConnectionManager.Board.A) && freqBeatA > nMaxFreq) {
				shiftVA = shiftVA + 1;
				Log.i(" A Adjust Vtune  dV=%.1f V sens=%.1fHz", shiftVA, config.phn.getSens(Board.A));
				if (shiftVA > config.phn.getvTuneMax(Board.A) - config.phn.getvTuneMin(Board.A)) { // saturated
					parent.stopMeasurement();
				}
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f", config.phn.getvTuneMin(Board.A) + shiftVA));
			}
			if (board.contains(ConnectionManager.Board.B) && freqBeatB > nMaxFreq) {
				shiftVB = shiftVB + 1;
				Log.i(" B Adjust Vtune  dV=%.1f V sens=%.1fHz", shiftVB, config.phn.getSens(Board.B));
				if (shiftVB > config.phn.getvTuneMax(Board.B) - config.phn.getvTuneMin(Board.B)) { // saturated
					parent.stopMeasurement();
				}
				ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.VTUNE, String.format("%.1f", config.phn.getvTuneMin(Board.B) + shiftVB));
			}

			// Read again
			tempFreqBeat = readFreq_NOGAIN(board, set.N, set.div, true);
			if (checkStopMeasurement(false))
				return badOut;
			freqBeatA = tempFreqBeat[1];
			freqBeatB = tempFreqBeat[3];
		}

		int dA = 15;
		int dB = 15;
		if (board.contains(ConnectionManager.Board.A)) {
			// Samples per beat period are N divided by the cycles in one record; 10/360 of that is
			// the sample distance for 10 degrees of phase. Example: N = 4096, a 0.1 s record and a
			// 1 kHz beat give 40.96 samples per period and dA = 1. A result of 0 stops the
			// measurement.
			double samplesPerPeriodA = set.N / (freqBeatA * set.getMeasurementTimeS());
			dA = (int) (samplesPerPeriodA * 10 / 360); // 10 degrees difference
		}
		if (board.contains(ConnectionManager.Board.B)) {
			double samplesPerPeriodB = set.N / (freqBeatB * set.getMeasurementTimeS());
			dB = (int) (samplesPerPeriodB * 10 / 360); // 10 degrees difference
		}
		if (dA <= 0 || dB <= 0) {
			parent.stopMeasurement();
			return badOut;
		}

		// Read the time trace with higher sampling
		set.N = set.N * 4;
		// The amplitude read uses four times the samples found above, with one channel unless both
		// boards are measured.
		double[][][] temp = readTimeSamples(set.N, set.div, (board == Board.BOTH) ? 2 : 1);
		if (checkStopMeasurement(false))
			return badOut;
		// Remove DC offset and calculate P2P
		Helper.removeOffset(temp[0][1]);
		if (board.contains(ConnectionManager.Board.B))
			Helper.removeOffset(temp[1][1]);

		if (board.contains(ConnectionManager.Board.A))
			ConfigManager.setTimeTrace(temp[0], new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null), -1, 1, 1);
		if (board.contains(ConnectionManager.Board.B))
			ConfigManager.setTimeTrace(temp[1], new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null), -1, 1, 2);

		double[] extA1 = Helper.getExtremes(temp[0][1], 1);

		double[] extB1 = new double[] { -1, 1, 0, 0 }; // needed for only A path
		if (board.contains(ConnectionManager.Board.B))
			extB1 = Helper.getExtremes(temp[1][1], 1);

		pp[0] = Math.abs(extA1[0] - extA1[1]);
		pp[1] = Math.abs(extB1[0] - extB1[1]);

		// Crossings use a band of ±5% of the peak-to-peak span and the 10-degree distance dA.
		int[] zIndA = Helper.findAllZeroCrossings_hyst(temp[0][1], dA, -0.05 * pp[0], 0.05 * pp[0]);
		int[] zIndB = null;
		// Crossings alternate rising and falling, so two crossings make one period: 9 crossings
		// give 4 periods. An empty result gives dpA = 0, which the check below rejects.
		double nPeriodA = (zIndA.length - 1) / (double) 2;
		double dpA = zIndA.length > 0 ? (zIndA[zIndA.length - 1] - zIndA[0]) / nPeriodA : 0;
		double dpB = 0;
		double beatA = 0;
		double beatB = 0;
		// Offset in samples for ±10 degrees around a crossing, taken from the measured period; 0
		// fails the read because the slope cannot be sampled.
		int d10degreePhase = (int) (dpA * 10 / (360));
		Log.i("* performBeatRead:  dpA=" + dpA + ", d10degreePhase=" + d10degreePhase + ", nPeriod=" + nPeriodA + ", dA=" + dA);

		if (zIndA.length > 0 && nPeriodA > 0 && d10degreePhase != 0) {
			int nTemp = temp[0][1].length;
			int countA = zIndA.length;
			// Around a crossing of A*sin, samples ±d apart differ by about 2*d*2πA/dp, so
			// multiplying by dp/(2d) gives 2πA per crossing. Summing these, then dividing by the
			// number of usable crossings and by 2π, leaves the amplitude A. Crossings too close to
			// either end are dropped from the count.
			for (int i = 0; i < zIndA.length; i++) {
				if (zIndA[i] + d10degreePhase < nTemp && zIndA[i] - d10degreePhase >= 0)
					beatA += Math.abs(temp[0][1][zIndA[i] + d10degreePhase] - temp[0][1][zIndA[i] - d10degreePhase]) * dpA / (2 * (d10degreePhase)); // good approximation of beatnote
				else
					countA--;
			}
			beatA /= countA * 2 * Math.PI; // factor 2 -> P2P-> Amplitude
			if (board.contains(ConnectionManager.Board.B)) {
				zIndB = Helper.findAllZeroCrossings_hyst(temp[1][1], dB, -0.05 * pp[1], 0.05 * pp[1]);

				double nPeriodB = (zIndB.length - 1) / (double) 2;
				dpB = zIndB.length > 0 ? (zIndB[zIndB.length - 1] - zIndB[0]) / nPeriodB : 0;
				d10degreePhase = (int) (dpB * 10 / (360));
				Log.i("* performBeatRead:  dpB=" + dpB + ", d10degreePhase=" + d10degreePhase + ", nPeriod=" + nPeriodB + ", dB=" + dB);
				// Board B uses its own period and offset; a failure here stops the measurement
				// even if board A succeeded.
				if (zIndB.length <= 0 || nPeriodB <= 0 || d10degreePhase == 0) {
					parent.stopMeasurement();
					return badOut;
				}

				nTemp = temp[1][1].length;
				int countB = zIndB.length;
				for (int i = 0; i < zIndB.length; i++) {
					if (zIndB[i] + d10degreePhase < nTemp && zIndB[i] - d10degreePhase >= 0)
						beatB += Math.abs(temp[1][1][zIndB[i] + d10degreePhase] - temp[1][1][zIndB[i] - d10degreePhase]) * dpB / (2 * (d10degreePhase));
					else
						countB--;
				}
				beatB /= countB * 2 * Math.PI;
			}

			if (plot) {
				if (board.contains(ConnectionManager.Board.A)) {
					ConfigManager.setTimeTrace(thinoutTime(temp[0], temp[0][0].length), timeAxis, -1, 1, 1);
				} else
					ConfigManager.setTimeTrace(null, null, 0, 0, 1);

				if (board.contains(ConnectionManager.Board.B)) {
					ConfigManager.setTimeTrace(thinoutTime(temp[1], temp[1][0].length), timeAxis, -1, 1, 2);
				} else
					ConfigManager.setTimeTrace(null, null, 0, 0, 2);
			}
			double[] outPP = { 2 * beatA, 2 * beatB }; // factor 2 -> P2P amplitude

			/*
			 * check beat vs. P2P
			 */
			if (Math.max(outPP[0], pp[0]) / Math.min(outPP[0], pp[0]) > 10)
				return badOut;

			// Reached only when board A's slope estimate and its extreme-based span agree within a
			// factor of 10; 0.5 V against 0.04 V, a ratio of 12.5, returns badOut above.
			return outPP;
		} else {
			parent.stopMeasurement();
			return badOut;
		}
	}

	/**
	 * Measures the tuning sensitivity with a sweep of 10 steps.
	 */
	private double findSensitivity(ConnectionManager.Board board) throws IOException {
		return findQuickSensitivity(board, new MeasurementSettings(), 10);
	}

	/**
	 * Sweeps V-Tune over its range in Nsteps steps and derives the sensitivity from the beat frequencies around the minimum.
	 */
	private double findQuickSensitivity(ConnectionManager.Board board, MeasurementSettings set, int Nsteps) throws IOException {
		// Clears both time traces so the sweep curve starts empty.
		ConfigManager.setTimeTrace(null, null, 0, 0, 1);
		ConfigManager.setTimeTrace(null, null, 0, 0, 2);

		Config config = ConfigManager.getConfig();

		// The reference of a board not being swept is disabled during the sweep and enabled again
		// after it.
		if (!board.contains(ConnectionManager.Board.A))
			ConnectionManager.disableReference(config.phn.references[0]);

		if (!board.contains(ConnectionManager.Board.B))
			ConnectionManager.disableReference(config.phn.references[1]);

		double outSens = 0;
		double vTuneMin = config.phn.getvTuneMin(Board.A);
		double vTuneMax = config.phn.getvTuneMax(Board.A);
		int factor = 64;
		if (board == ConnectionManager.Board.B) {
			vTuneMin = config.phn.getvTuneMin(Board.B);
			vTuneMax = config.phn.getvTuneMax(Board.B);
		}
		// Vtune is quantised to a grid of 10/94 V starting at -5 V, and the limits are rounded
		// inward onto it. For 0..10 V and 10 steps the step is floor(1/(10/94))*(10/94) = 9*10/94
		// ≈ 0.957 V, giving int(10/0.957)+1 = 11 points.
		double discreteStepUnit = 10. / 94;

		vTuneMin = -5 + Math.ceil((vTuneMin - -5) / discreteStepUnit) * discreteStepUnit;
		vTuneMax = -5 + Math.floor((vTuneMax - -5) / discreteStepUnit) * discreteStepUnit;

		double tuneStep = Math.floor((vTuneMax - vTuneMin) / (double) Nsteps / (double) discreteStepUnit) * discreteStepUnit;
		if (tuneStep == 0) // set to one DQ steps, no matter what
			tuneStep = discreteStepUnit;

		int N = (int) ((vTuneMax - vTuneMin) / tuneStep) + 1;
		double[] volt = new double[N];
		double[] freq = new double[N];

		int div = 2;
		// samples start at 64 times the default record length and div at 2; both grow below until
		// a beat is measurable.
		int samples = factor * set.N;

		// Maximum LNA gain during the sweep; it is reset to 0 dB after the sweep.
		ConnectionManager.sendCommand(board, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 60.));
		ConnectionManager.sendCommand(board, ConnectionManager.Cmd.VTUNE, String.format("%.1f", vTuneMin));

		double[] temp = null;
		temp = readFreq(board, samples, div, false, 0);
		if (checkStopMeasurement(false))
			return outSens;

		// Until the first point yields a frequency, div is multiplied by 4 while below 128 (2, 8,
		// 32, 128), and then samples by 4. Reaching 2^18 samples gives up and returns 0.
		while (temp[1] < 0) {
			freq[0] = temp[1];
			if (temp[1] < 0) {
				if (div < 128)
					div *= 4;
				else {
					samples *= 4;

					if (samples >= (int) Math.pow(2.0, 18))
						return outSens;
				}
			}
			temp = readFreq(board, samples, div, false, 0);
			Log.i("With N=%d, div=%d, ch=%s Periods=%.2f freq=%.1f", samples, div, board, temp[0], temp[1]);
			if (checkStopMeasurement(false))
				return outSens;
		}

		Log.i("Got measureable beat with N=%d, div=%d, ch=%s Periods=%.2f", samples, div, board, temp[0]);
		APAxes sensAxes = new APAxes("Tune Voltage", "Beat Frequency", ISample.eUnit.V, ISample.eUnit.Hz, ISample.eScale.LIN, ISample.eScale.LIN, new Range(config.phn.getvTuneMin(Board.A), config.phn.getvTuneMax(Board.A)),
				null);
		double minFreq = Double.MAX_VALUE;
		int index = 0;
		double lastF = 1e4;
		boolean is1C = ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1C;
		// Factor applied to every swept frequency, chosen by the type of reference 0 and the
		// analog board.
		double fact = (config.phn.references[0].type == Reference.Ref.INTERNAL_6010) ? ((is1C) ? 0.85714287f : 1.15053763f) : 1f;
		double maxF = 0;

		for (int i = 0; i < N; i++) {
			volt[i] = vTuneMin + i * tuneStep;

			ConnectionManager.sendCommand(board, ConnectionManager.Cmd.VTUNE, String.format("%.1f", volt[i]));
			double[] inFreq = readFreq(board, samples, div, false, 0);
			if (checkStopMeasurement(false))
				return outSens;

			// Retries a failed point at higher resolution while the last frequency is above 5% of
			// the largest so far; lastF starts at 1e4 and maxF at 0, so the first point always
			// retries. factor caps the growth at 8192. When every limit is reached the point is
			// forced to 0.1 Hz, which ends the loop.
			while (inFreq[1] < 0 && lastF > 0.05 * maxF) {
				if (factor < 8192) {
					if (div < 128) {// try higher precision
						factor *= 4;
						div *= 4;
						inFreq = readFreq(board, samples, div, false, 0);
						if (checkStopMeasurement(false))
							return outSens;

					} else if (samples < (int) Math.pow(2.0, 18)) {
						samples *= 4;
						factor *= 4;
						inFreq = readFreq(board, samples, div, false, 0);
						if (checkStopMeasurement(false))
							return outSens;

					} else {
						inFreq[1] = .1;
						inFreq[0] = .1;
					}
				} else {
					inFreq[1] = .1;
					inFreq[0] = .1;
				}
			}
			Log.i(" done v=%.1fV > f=%.1fHz  factor=%d samples=%d div=%d  periods=%.1f lastF=%.1fHz", volt[i], freq[i], factor, samples, div, inFreq[0], lastF);
			freq[i] = fact * inFreq[1];
			lastF = freq[i] * 1;
			if (maxF < freq[i])
				maxF = freq[i];

			if (freq[i] < minFreq) {
				minFreq = freq[i];
				index = i;
			}

			// too many periods measured: lower the factor again
			if (inFreq[0] > 3) {
				// Halves samples while above 1024, or else div while above 2, as long as more than
				// three periods were seen. inFreq[0] is halved each pass, so the loop ends even
				// when neither can shrink.
				while (inFreq[0] > 3 && factor > 1) {
					if (samples > (int) Math.pow(2.0, 10)) {
						samples /= 2;
						factor /= 2;
					} else {
						if (div > 2) {
							div /= 2;
							factor /= 2;
						}
					}
					inFreq[0] /= 2;
				}
			}
			// Redraws the sweep so far on trace 1 for board A and on trace 2 otherwise.
			double[][] tempPlot = new double[2][i + 1];
			for (int k = 0; k < tempPlot[0].length; k++) {
				tempPlot[0][k] = volt[k];
				tempPlot[1][k] = freq[k];
			}
			ConfigManager.setTimeTrace(tempPlot, sensAxes, 0, 0, (board == Board.A) ? 1 : 2);
			Log.i(" Final v=%.1fV > fB=%.1fHz  factor=%d samples=%d div=%d  periods=%.1f", volt[i], freq[i], factor, samples, div, inFreq[0]);

		}

		// After the sweep Vtune is set to half the swept span. The sensitivity below takes two
		// points 8 steps apart around the minimum; when the beat falls to zero between them, their
		// beat sum over their voltage difference is the slope. 4000 Hz and 4200 Hz across 7.66 V
		// give about 1070 Hz/V. Near either end the pair runs from the minimum toward the middle.
		ConnectionManager.sendCommand(board, ConnectionManager.Cmd.VTUNE, String.format("%.1f", ((vTuneMax - vTuneMin) * 0.5)));

		// calculate the sensitivity via small area around minimum.
		if (index > 4 && index < N - 4)
			outSens = (freq[index - 4] + freq[index + 4]) / (volt[index + 4] - volt[index - 4]);
		else if (index <= 4)
			outSens = (freq[index] + freq[index + 8]) / (volt[index + 8] - volt[index]);
		else
			outSens = (freq[index - 8] + freq[index]) / (volt[index] - volt[index - 8]);

		if (!board.contains(ConnectionManager.Board.A))
			ConnectionManager.enableReference(config.phn.references[0]);
		if (!board.contains(ConnectionManager.Board.B))
			ConnectionManager.enableReference(config.phn.references[1]);

		ConnectionManager.sendCommand(board, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.));
		ConfigManager.updateFromGui(Config.GuiUpdate.REF_SELECTION);

		// The result is stored for every board in the sweep, then the GUI sensitivity fields are
		// refreshed.
		if (board.contains(ConnectionManager.Board.A))
			config.phn.setSens(Board.A, outSens);
		if (board.contains(ConnectionManager.Board.B))
			config.phn.setSens(Board.B, outSens);

		ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);

		return outSens;
	}

	/**
	 * Gets the PLL lock parameters.
	 *
	 * @param quad
	 *            starting lock parameter set.
	 * @return
	 *         The calculated Lock Parameter set
	 */
	private LockParam getLockParameterPLL(LockParam quad, double Kvco, double Kpd, double fnPref) {

		// Resistors start at 250 Ω after rounding. The source options change only R2, raising it
		// below 160 MHz and again below 20 MHz.
		double r1 = LockParam.roundResistance(250);
		double r2 = LockParam.roundResistance(250);
		double r3 = LockParam.roundResistance(250);
		int cN = quad.cN;

		// For OCXO devices R2 becomes 25 kΩ below 20 MHz; for the other two source options it
		// becomes 5 kΩ.
		if (ConnectionManager.getCurrentDevice().hasOCXO()) {
			r1 = LockParam.roundResistance(50000);
			r1 = LockParam.roundResistance(250);
			r2 = LockParam.roundResistance(250);
			r3 = LockParam.roundResistance(250);
			cN = quad.cN;
			if (ConfigManager.getConfig().frequency < 160e6)
				r2 = LockParam.roundResistance(500);
			if (ConfigManager.getConfig().frequency < 20e6)
				r2 = LockParam.roundResistance(25000);
		}

		if (ConnectionManager.getCurrentDevice().hasOCXO_15V() || ConnectionManager.getCurrentDevice().hasIS6GSource()) {
			r1 = LockParam.roundResistance(250);
			r2 = LockParam.roundResistance(250);
			r3 = LockParam.roundResistance(250);
			cN = quad.cN;
			if (ConfigManager.getConfig().frequency < 160e6)
				r2 = LockParam.roundResistance(500);
			if (ConfigManager.getConfig().frequency < 20e6)
				r2 = LockParam.roundResistance(5000);
		}

		// The capacitor index is copied from the QUAD result, so both stages use the same
		// capacitor.
		LockParam outParam = new LockParam(r1, r2, r3, cN, 0);

		// The caller passes sensitivity as Kvco and peak-to-peak as Kpd. Example: 1000 Hz/V and
		// 0.2 V give Kv ≈ 6283 and Kd = 0.1, so K ≈ 3142 on a board with gain 5. omega is then
		// sqrt(K/(R1*C))/(2π).
		double Kv = (Kvco * 2 * Math.PI);
		double Kd = Kpd / 2.;

		// analog boards 1E and 1F use a loop gain factor of 1, all others 5
		double K = (ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG_1E &&
				ConnectionManager.getCurrentDevice().getAnalogBoard() != APDevice.AnalogBoard.ANALOG_1F ? 5 : 1) * Kd * Kv;

		outParam.omega = Math.sqrt(K / (outParam.r1 * outParam.getC())) / (2 * Math.PI);

		return outParam;
	}

	/**
	 * Reports Lock parameter for the QUAD stage based on the loop bandwidth in the
	 * fnPref variable.
	 * 
	 * @param sens  needs to be positive
	 * @param vPP   needs to be positive
	 */
	private LockParam getLockParameterQuad(double sens, double vPP, double fnPref, double fact) {
		double Gain = (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1E
				|| ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F) ? 1 : 5;
		double Kvco = sens * 2 * Math.PI;
		double Kd = vPP / 2;
		double K = Gain * Kd * Kvco;
		double[] c = ConnectionManager.getCurrentDevice().getCArray();
		double[] ZETA = { 1, 1, 1, 1 };
		// Convert fn in Hz to rad/s:
		double wn = 6.28 * fnPref * Math.sqrt(fact);
		if (wn > Kvco)
			wn = Kvco;

		int cN = 3;
		if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F)
			cN = 3;

		// Compute LOOP FILTER parameter
		double zeta = 0.7;
		boolean validFilter = false;
		double r1 = 0;
		double r2 = 0;
		Log.i("Desired fn=" + fnPref);
		// Tries capacitor indices from 3 down to 1, with damping 1 taken from ZETA. R1 = K/(wn²C)
		// and R2 = 2ζ/(wn C), and an R2 between 300 and 1000 Ω is raised to 1000 Ω.
		while (!validFilter && cN > 0) {
			double C = c[cN - 1] / 1;
			zeta = ZETA[cN - 1];
			r1 = K / wn / wn / C;
			r2 = 2 * zeta / wn / C;

			if (r2 > 300 && r2 < 1000)
				r2 = 1000;
			fact = 1;
			// Raise the natural frequency until R1 is small enough
			while (r1 > 250000) {
				// Each pass multiplies fact by 1.2, so wn² grows and R1 shrinks by that factor.
				// With K ≈ 3142, fnPref = 10 Hz and C = 1 µF, R1 starts near 797 kΩ and needs
				// seven passes (1.2^7 ≈ 3.58) to reach about 222 kΩ.
				fact *= 1.2;
				wn = 6.28 * fnPref * Math.sqrt(fact);
				r1 = K / wn / wn / C;
				r2 = 2 * zeta / wn / C;
				if (r2 > 300 && r2 < 1000)
					r2 = 1000;
			}

			// A filter is accepted only when both resistors exceed 800 Ω; otherwise fact and wn
			// are reset and the next smaller capacitor is tried.
			if (r1 > 800 && r2 > 800) {
				r1 = LockParam.roundResistance(r1);
				r2 = LockParam.roundResistance(r2);
				validFilter = true; // filter found
			} else { // change filter and try again
				fact = 1;
				wn = 6.28 * fnPref * Math.sqrt(fact);
				if (wn > Kvco)
					wn = Kvco;
				cN--;
			}
		}

		// When no capacitor is accepted, index 1 is used with the last, unrounded resistor values.
		if (cN == 0) {
			cN = 1;
			Log.w("WARNING: NO FILTER FOUND. Using last LOOP FILTER QUAD sens=" + sens + " fact=" + fact + " fn="
					+ (wn / 6.3) + " C=" + cN + " gain=" + Gain + "  und R1=" + r1 + "  und R2=" + r2 + " z="
					+ (r2 * c[cN - 1] * wn / 2));
		}

		Log.i("LOOP FILTER QUAD sens=" + sens + " fact=" + fact + " fn=" + (wn / 6.3) + " C=" + cN + " gain=" + Gain
				+ "  und R1=" + r1 + "  und R2=" + r2 + " z=" + (r2 * c[cN - 1] * wn / 2));
		fnPref = wn / 6.28;
		// R3 is fixed at 25 kΩ and omega holds wn in rad/s; callers divide by 2π to report Hz.
		LockParam p = new LockParam(r1, r2, 25000.0, cN, wn);

		return p;
	}

	/**
	 * Fixed resistors of 500 Ω, 25 kΩ and 250 Ω on the given capacitor; only wn = sqrt(K/(C*R1))
	 * depends on sensitivity and amplitude.
	 */
	private LockParam getLockParameterHelper(double sens, double vPP, int cN) {
		double Kvco = sens * 2 * Math.PI;
		double Kd = vPP / 2;
		double K = Kd * Kvco;
		double[] c = ConnectionManager.getCurrentDevice().getCArray();
		double r1 = 500;
		double r2 = 25000;
		double wn = Math.sqrt(K / c[cN - 1] / r1);

		LockParam p = new LockParam(r1, r2, 250, cN, wn);

		Log.i("LOOP FILTER HELPER sens=" + sens + " fn=" + (wn / 6.3) + " C=" + cN + "  und R1=" + r1 + "  und R2="
				+ r2 + " z=" + (r2 * c[cN - 1] * wn / 2));

		return p;
	}

	/**
	 * -100 marks a Vtune that was not read back, and fn and zeta of 0 mark loops without a
	 * recorded lock.
	 */
	private void resetLoopParameter() {
		lockedVTuneB = -100;
		lockedVTuneA = -100;
		loopZetaB = 0;
		loopZetaA = 0;
		loopFnB = 0;
		loopFnA = 0;
	}

	/**
	 * Computes loop filters, locks the PLL stage and then the QUAD stage, and repeats until the
	 * boards lock without drift or the measurement stops. Every exit returns true, since both
	 * success helpers return true; callers find a stop through their own stop check.
	 */
	private boolean performLock(Board board, double pp1, double pp2) throws IOException {
		resetLoopParameter();
		boolean boardA = board.contains(Board.A);
		boolean boardB = board.contains(Board.B);
		ConfigManager.updateFromGui(Config.GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();
		Log.i("IS400 locking process: now always used");

		/* Compute target loop bandwidth */
		double fnPrefA = Math.sqrt(config.phn.getSens(Board.A) / 10.);
		double fnPrefB = fnPrefA;
		double fnPrefA_old = 0.0;
		double fnPrefB_old = 0.0;
		if (fnPrefA < 5) {
			fnPrefA = 5;
		}
		if (fnPrefB < 5) {
			fnPrefB = 5;
		}
		if (!ConfigManager.getConfig().phn.autoLoopBW) {
			fnPrefA = config.phn.loopBandwidth;
			fnPrefB = config.phn.loopBandwidth;
		}

		LockParam pllA = null;
		LockParam pllB = null;
		LockParam quadA = null;
		LockParam quadB = null;
		LockParam helperA = null;
		LockParam helperB = null;
		boolean locked = false;
		boolean increasedA = false;
		boolean increasedB = false;
		double factA = 1;
		double factB = 1;

		/* Display neutral values */
		double xaxes = measSettings.N * measSettings.div / 4.166E06;
		// timeAxis is replaced here with a range derived from measSettings; the lock checks and
		// drift waits plot their reads on it.
		timeAxis = new APAxes("Time", "Voltage", ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN,
				ISample.eScale.LIN, new Range(0, xaxes), null);
		ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 1);
		if (board.contains(Board.B))
			ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2);
		else
			ConfigManager.setTimeTrace(null, timeAxis, -1, 1, 2);

		/* Start locking */
		do {

			/* Lock found in the previous pass: report loop parameters and read VTUNE */
			if (locked) {
				// The locked pass records loop fn and damping, R2*C*omega/2, for the plots. It
				// reads each board's Vtune after selecting that board and keeps -100 when the
				// reply is missing or not a number.
				if (boardA) {
					ConfigManager.printRawMessage(String.format("Lock A: " + quadA));
					ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2,
							quadA.omega / (2 * Math.PI));
					loopFnA = quadA.omega / (2 * Math.PI);
					loopZetaA = quadA.r2 * quadA.getC() * quadA.omega / 2;
					ConnectionManager.sendCommand(Board.A, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "A");
					String tune = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE, null);
					try {
						if (tune != null && !tune.isEmpty())
							lockedVTuneA = Double.parseDouble(tune);
					} catch (NumberFormatException e) {
						// keep the previous VTUNE value
					}
				}
				if (boardB) {
					ConfigManager.printRawMessage(String.format("Lock B: " + quadB));
					loopFnB = quadB.omega / (2 * Math.PI);
					loopZetaB = quadB.r2 * quadB.getC() * quadB.omega / 2;
					ConnectionManager.sendCommand(Board.B, ConnectionManager.Cmd.SELECT_ANALOG_BOARD, "B");
					String tune = ConnectionManager.sendQuery(ConnectionManager.Query.VTUNE, null);
					try {
						if (tune != null && !tune.isEmpty())
							lockedVTuneB = Double.parseDouble(tune);
					} catch (NumberFormatException e) {
						// keep the previous VTUNE value
					}
				}
				// The high-pass filter is set to 1 in both branches; only the debug message
				// differs.
				if (ConfigManager.getConfig().offsetFreqMin >= 2.0) {
					ConnectionManager.sendCommand(Board.BOTH, ConnectionManager.Cmd.HIGHPASS, "1");
					Log.i("SET HIGHPASS to 1");
					if (APVersionControl.debugVersion)
						ConfigManager.printRawMessage(String.format("SET HP TO 1"));
				} else {
					ConnectionManager.sendCommand(Board.BOTH, ConnectionManager.Cmd.HIGHPASS, "1");
					Log.i("SET HIGHPASS to 1");
					if (APVersionControl.debugVersion)
						ConfigManager.printRawMessage(String.format("SET HP TO 1; deembed HP w Fc=2 Hz"));
				}
				// Returns true and marks the state LOCKED.
				return freqSearchSuccess_locked();
			}

			/**
			 * Compute lock and filter parameters for the PLL and both QUAD stages.
			 */
			if (boardA)
				quadA = getLockParameterQuad(config.phn.getSens(Board.A), pp1, fnPrefA, 1.0);
			// QUAD values are computed first because the helper and PLL parameters reuse their
			// capacitor index; fact starts at 1.0.
			if (boardB)
				quadB = getLockParameterQuad(config.phn.getSens(Board.B), pp2, fnPrefB, 1.0);
			if (boardA)
				helperA = getLockParameterHelper(config.phn.getSens(Board.A), pp1, quadA.cN);
			if (boardB)
				helperB = getLockParameterHelper(config.phn.getSens(Board.B), pp2, quadB.cN);
			if (boardA)
				pllA = getLockParameterPLL(quadA, config.phn.getSens(Board.A), pp1, fnPrefA);
			if (boardB)
				pllB = getLockParameterPLL(quadB, config.phn.getSens(Board.B), pp2, fnPrefB);

			if (boardA)
				ConfigManager.printRawMessage("CALC PLL A: " + pllA.toString(false) + "\n" + "> CALC QUADA: "
						+ quadA.toString());
			if (boardB)
				ConfigManager.printRawMessage("CALC PLL B: " + pllB.toString(false) + "\n" + "> CALC QUADB: "
						+ quadB.toString());

			// Board A's QUAD bandwidth becomes the configured loop bandwidth.
			config.phn.loopBandwidth = quadA.omega / (2 * Math.PI);
			/* Display FILTERS */
			ConfigManager.printMessage(eStat.DONE_CALCULATE_LOOP, board, quadA.cN, quadA.r1, quadA.r2,
					quadA.omega / (2 * Math.PI)); /* This is for QUAD loop filter */

			if (checkStopMeasurement(false))
				return freqSearchSuccess_unlocked();

			/* PLL lock */
			boolean prelock = false;
			long start = System.currentTimeMillis();
			ConfigManager.printMessage(eStat.START_LOCK_PLL, board); // PLL
			// A failed PLL lock does not stop the sequence; the QUAD stage is tried anyway.
			prelock = lockInPLL(board, pllA, pllB, quadA, quadB, pp1, pp2);
			if (prelock)
				ConfigManager.printMessage(eStat.DONE_LOCK_PLL, board, (System.currentTimeMillis() - start));

			if (checkStopMeasurement(false))
				return freqSearchSuccess_unlocked();

			/* Lock in QUAD stage */
			start = System.currentTimeMillis();
			ConfigManager.printMessage(eStat.START_LOCK_QUAD, board); // QUAD
			ConnectionManager.Board quadLock = lockInQUAD(board, pllA, pllB, quadA, quadB, pp1, pp2);
			// NONE means every board passed the QUAD lock checks. The run then waits up to 5 s for
			// the lock voltages to stop drifting before marking the lock.
			if (quadLock == Board.NONE) {
				if (waitUntilNoDrift(board, pp1, pp2, 5000.0)) {
					locked = true;
					ConfigManager.printMessage(eStat.DONE_LOCK_QUAD, board, (System.currentTimeMillis() - start));
				} else {
					quadLock = Board.BOTH;
					ConfigManager.printMessage(eStat.ERR_LOCK_QUAD, board);
				}
			}

		} while (!checkStopMeasurement(false));

		return freqSearchSuccess_unlocked();
	}

	/**
	 * Polls lock samples for up to maxTime_ms. It returns true once each board's mean changes by
	 * less than 5 times the spread value that getMeanVar returns second. An unlocked board or a
	 * stop returns false at once. lastValue starts at -100, so normally the first read only sets
	 * the baseline.
	 */
	private boolean waitUntilNoDrift(Board board, double pp1, double pp2, double maxTime_ms) {
		double sigmaFac = 5.0;
		boolean boardA = board.contains(Board.A);
		boolean boardB = board.contains(Board.B);
		boolean drifting = true;
		boolean driftingA = true;
		boolean driftingB = true;
		double lastValueA = -100;
		double lastValueB = -100;
		long start = System.currentTimeMillis();
		driftCheck: while (drifting && System.currentTimeMillis() - start < maxTime_ms) {
			double[][][] lockData = null;
			do {
				if (lockData != null) {
					if (boardA)
						ConfigManager.setTimeTrace(lockData[0], timeAxis, -1, 1, 1);
					if (boardB)
						ConfigManager.setTimeTrace(lockData[1], timeAxis, -1, 1, 2);
					ConnectionManager.Board unlocked = getUnlockedBoards(board, lockData, pp1, pp2, true);
					if (unlocked != Board.NONE)
						return false;

					double[] avgA = { 0, 0 };
					double[] avgB = { 0, 0 };
					if (boardA)
						avgA = Helper.getMeanVar(lockData[0][1]);
					if (boardB)
						avgB = Helper.getMeanVar(lockData[1][1]);

					if (boardA) {
						if (Math.abs(avgA[0] - lastValueA) < sigmaFac * avgA[1])
							driftingA = false;
						lastValueA = avgA[0];
					}
					if (boardB) {
						if (Math.abs(avgB[0] - lastValueB) < sigmaFac * avgB[1])
							driftingB = false;
						lastValueB = avgB[0];
					}
					drifting = (boardA && driftingA) || (boardB && driftingB);
					// Each outer pass makes exactly one read; this continue goes back to the time
					// and drift test with lockData null again.
					continue driftCheck;
				}
				// A stop detected right after this read falls through to return false.
				lockData = readTimeSamples(measSettings.N, measSettings.div, measSettings.ch);
			} while (!checkStopMeasurement(false));
			// Measurement stopped
			return false;
		}
		return !drifting;
	}

	/**
	 * Locks through the helper stage by stepping the helper voltage. Vup rises from 0 toward 2.5 V
	 * and Vdown falls from 5 V toward 2.5 V, each by a quarter of the remaining distance per
	 * round: 0, 0.625, 1.094 V and 5, 4.375, 3.906 V. Each round polls Vtune until it reaches 14 V
	 * (up) or 1 V (down) or the lock holds. Rounds continue while a board is unlocked or its Vtune
	 * is outside 1..14 V.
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
		// The first lock wait is 1000/sqrt(omega/6) ms; for omega = 62.8 rad/s that is about 309
		// ms.
		Board failed = waitForLock(board, pp1, pp2, 1000/Math.sqrt(quadA.omega / 6.0), false);
		
		// step the helper voltage up (and down again) until both boards lock with Vtune in range
		while((failed != ConnectionManager.Board.NONE || tuneA < 1 || tuneA > 14 || tuneB < 1 || tuneB > 14) && Vup < 2.5) {
			if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOCKHELPER_VOLT, String.format("%.1f", Vup));
			if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOCKHELPER_VOLT, String.format("%.1f", Vup));

			while((tuneA < 14 && failed.contains(ConnectionManager.Board.A)) || (tuneB < 14 && boardB && failed.contains(ConnectionManager.Board.B))) {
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
				ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOCKHELPER_VOLT, String.format("%.1f", Vdown));
				if(failed.contains(ConnectionManager.Board.B)) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOCKHELPER_VOLT, String.format("%.1f", Vdown));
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
			Vdown = Vdown - 0.25 * (2.5 - Vup);
			Vup = Vup + 0.25 * (2.5 - Vup);
		}

		Log.i(" LOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOCK : Vup=" + Vup + " Vdown=" + Vdown);
		Log.i("     LOCKED with VtuneA : " + tuneA + " VtuneB : " + tuneB);
		Log.i("     LOCKED failed = " + failed);

		// The final lock check and the 5 s settle run only when no board failed, and that check
		// decides the return value.
		if(!failed.contains(ConnectionManager.Board.A) && !failed.contains(ConnectionManager.Board.B)) {
			failed = waitForLock(board, pp1, pp2, 10000/Math.sqrt(quadA.omega / 6.0), false);

			sleepMs( 5000 );
		}
		if(failed == ConnectionManager.Board.NONE) return true; else return false;
	}

	/**
	 * Puts each board into PLL mode at mid Vtune with the charge pump inverted and the PLL
	 * resistors and capacitor set, then waits 5000/sqrt(omega/6) ms for lock. For omega = 62.8
	 * rad/s that is about 1545 ms. On failure it tries fixed resistors in two frequency bands and,
	 * for an external reference, the normal charge pump.
	 */
	private boolean lockInPLL(ConnectionManager.Board board, final LockParam pA, final LockParam pB, final LockParam quadA, final LockParam quadB, double pp1, double pp2) throws IOException {
		Config config = ConfigManager.getConfig();
		double freq     = config.frequency;

		if(board.contains(ConnectionManager.Board.A)) {

			Log.i("     Set parameters for PLL A: " + pA.toString(false) + ", M2");		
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

		// For this internal reference type the charge pump returns to normal on both boards before
		// the first wait.
		if(ConfigManager.getConfig().phn.references[0].type == Reference.Ref.INTERNAL_6010) {
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.INVERT_CHARGEPUMP, "NORM");
		}
		Board failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega / 6.0), false);
		Log.i("M2 failed lock = " + failed);


		if(failed == ConnectionManager.Board.NONE) return true;

		// Between 230 and 250 MHz and between 480 and 520 MHz both boards get R1 10 kΩ, R3 25 kΩ
		// and R2 10 kΩ. The second wait follows only for an external reference.
		if((freq > 230E6 && freq < 250E6) || (freq > 480E6 && freq < 520E6)) {
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.LOOP_R1, String.format("%.0f", 10E3));
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.LOOP_R3, String.format("%.0f", 25E3));
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.LOOP_R2, String.format("%.0f", 10E3));
		}
		if(ConfigManager.getConfig().phn.references[0].type.isExternal()) {
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.INVERT_CHARGEPUMP, "NORM");
			failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega / 6.0), false);
			Log.i("M2 CP=NORM failed = " + failed);
		}
		if(failed == ConnectionManager.Board.NONE) return true; else return false;
	}

	/**
	 * Switches to helper mode at 2.5 V with R3 at 25 kΩ and R1 at one 25th of its target. It then
	 * sets the final R1 and R2 in a device-specific order, waiting for lock with the tight QUAD
	 * limits after each change. Afterwards board A's helper voltage steps to 2.3 V and 2.2 V with
	 * a plot each second, and the high-pass filter is enabled. Returns the boards still unlocked,
	 * or the full board set on a stop.
	 */
	private ConnectionManager.Board lockInQUAD(ConnectionManager.Board board, final LockParam pllA, final LockParam pllB, final LockParam quadA, final LockParam quadB, double pp1, double pp2) throws IOException {
		ConnectionManager.Board failed = board;
		boolean boardA = board.contains(ConnectionManager.Board.A);
		boolean boardB = board.contains(ConnectionManager.Board.B);

		if(boardA) Log.i("     Set parameters for QUAD A: " + quadA);
		if(boardB) Log.i("     Set parameters for QUAD B: " + quadB);

		double freq = ConfigManager.getConfig().frequency;

		if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOCKHELPER_VOLT, String.format("%.1f", 2.5));
		if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOCKHELPER_VOLT, String.format("%.1f", 2.5));

		if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MODE, "HELP");
		if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.MODE, "HELP");

		if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R3, String.format("%.0f", 25E3));
		if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R3, String.format("%.0f", 25E3));
		if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R1, String.format("%.0f", quadA.r1/25.));
		if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R1, String.format("%.0f", quadB.r1/25.));


		// This analog board sets the final R1 and R2 together and waits once.
		if(ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F) {
			if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R1, String.format("%.0f", quadA.r1));
			if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R1, String.format("%.0f", quadB.r1));

			if(boardA) ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.LOOP_R2, String.format("%.0f", quadA.r2));
			if(boardB) ConnectionManager.sendCommand(ConnectionManager.Board.B, Cmd.LOOP_R2, String.format("%.0f", quadB.r2));

			failed = waitForLock(board, pp1, pp2, 5000/Math.sqrt(quadA.omega / 6.0), true);
			Log.i("after R2 failed = " + failed);
		} else {
			// OCXO devices settle first, then set R1 and R2 one at a time, each followed by a
			// 3000/sqrt(omega/6) ms lock wait.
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
				// Other devices settle 2 s in the 220–250 MHz and 480–520 MHz bands. In those
				// bands R2 passes through ten times its value before the final R2. Drift waits
				// follow R1 and the final R2.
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
		if(checkStopMeasurement(false)) return board;

		// quad compensation done
		if(failed != ConnectionManager.Board.NONE) {
			// An unlocked board is reported, but the helper-voltage steps below still run.
			ConfigManager.printMessage(eStat.ERR_LOCK_QUAD, failed);
		}

		sleepMs( 1000 );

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

		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.HIGHPASS, "1");
		sleepMs( 1000 );

		return failed;
	}
	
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
			// Checked at the top of each pass, so a NONE result returns on the next pass. If the
			// timeout expires right after a NONE result, the final return also gives NONE.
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
			if(lockData!=null){
				if(board.contains(Board.A))
					ConfigManager.setTimeTrace(lockData[0], timeAxis, -1, 1, 1);

				if(board.contains(Board.B))
					ConfigManager.setTimeTrace(lockData[1], timeAxis, -1, 1, 2);
				
				// Each call makes one read and plots it before judging; a stop before any data
				// returns the whole board set as unlocked.
				return getUnlockedBoards(board, lockData, pp1, pp2, quad);
			}
			lockData = readTimeSamples(set.N,set.div,set.ch);
		}while(!checkStopMeasurement(tmpIsWhileBool));		
		return board;
	}

	/**
	 * A board counts as unlocked when the midpoint of its extremes is farther from zero than 0.1 V
	 * (QUAD) or 1.0 V (other stages). It also counts as unlocked when its span exceeds half the
	 * beat peak-to-peak measured before locking. Offset tests take precedence. Example: QUAD,
	 * extremes 0.05 and -0.03 V, beat 0.4 V give midpoint 0.01 V and span 0.08 V, so the board is
	 * locked.
	 */
	private Board getUnlockedBoards(Board board, double[][][] lockData, double pp1,
			double pp2, boolean quad) {
		Board retVal;
		double pp1Meas=0,pp2Meas=0,avg1=0,avg2=0;
		if(board.contains(Board.A)){
			//check boards
			double[] temp = Helper.getExtremes(lockData[0][1], 10);
			pp1Meas = temp[0]-temp[1];
			avg1 = Math.abs(temp[0]+temp[1])/2;
		}
		if(board.contains(Board.B)){
			//check boards
			double[] temp = Helper.getExtremes(lockData[1][1], 10);
			pp2Meas = temp[0]-temp[1];
			avg2 = Math.abs(temp[0]+temp[1])/2;
		}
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
		
		// A missing frequency starts the search at 10 MHz.
		if(config.frequency<=0)
			config.frequency=10e6;
		
		// A reference of type EXTERNAL fails the search immediately.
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
		
		// An IOException during initialisation is printed, and the search continues with the
		// device in its current state.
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
			// Quick check after an earlier search: beats at both Vtune ends are read at maximum
			// LNA gain.
			double[] freqBeat1 = {0, 0};
			double[] freqBeat2 = {0, 0};
			//very fast and very inaccurate measurement settings only for checking if we are unlocked
			ConnectionManager.sendCommand(BOTH, LNA_GAIN, String.format("%.1f",60.0));
			// expectedFreq is half the beat range the tuning covers. The record must last 5 of its
			// periods and at least 0.5 s: 1000 Hz/V over 10 V gives 5000 Hz and 1 ms, raised to
			// 0.5 s. N doubles from 256 up to 2^15, then div doubles.
			double expectedFreq=config.phn.getSens(A)*(config.phn.getvTuneMax(A)-config.phn.getvTuneMin(A))/2.;
			//choose measurement time (equivalent) to 5* corresponding locking bandwidth
			double wantedMeasurementTime=5/expectedFreq;
			if(wantedMeasurementTime<500e-3) //lowest possible measurement time
				wantedMeasurementTime=500e-3;
			MeasurementSettings fastSet = new MeasurementSettings();
			fastSet.set((int)Math.pow(2, 8),1,1);
			fastSet.div=2;
			while(fastSet.getMeasurementTimeS()<wantedMeasurementTime){
				Log.i("fastSearch: Tunemin=%.1f, N=%d, div=%d",config.phn.getvTuneMin(A),fastSet.N, fastSet.div);
				if(fastSet.N<Math.pow(2, 15))
					fastSet.N=fastSet.N*2;
				else
					fastSet.div=fastSet.div*2;
			}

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

				// A beat at both ends means the previous frequency is kept without scanning.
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
		// Devices with this source scan a ±10% window first and then a shorter list of fixed
		// windows; the others scan ±15% and windows up to 6.2 GHz. frequencySearchArround uses
		// only the first and last entry of each window.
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
			// Windows are tried in order and the first positive result wins; a stop returns
			// failure at once.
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
			// The binary search only brackets the frequency; a beat must be visible before
			// refining.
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
				// Probes 2·fBeat below and above, and the search moves to the side with the
				// smaller beat. A 10 kHz beat at 100 MHz probes 99.98 and 100.02 MHz.
				f_low=searchFreq-2*fBeat;  f_high=searchFreq+2*fBeat;
				ConnectionManager.sendCommand(A, FREQ, String.format("%.0f",f_low));
				sleepMs(100);
				minerr = readBeatAndFreq(A, bSet.N, bSet.div, false, 1)[1];
				sleepMs(100);
				ConnectionManager.sendCommand(A, FREQ, String.format("%.0f",f_high));
				sleepMs(100);
				tmpRes = readBeatAndFreq(A, bSet.N, bSet.div, false, 1)[1];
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
								
				// For an internal reference the target is the FM sensitivity reply times the
				// prescaler; refinement continues while the smaller beat is above that value.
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

				// samples doubles from 128 until the record holds 40 periods of the smaller beat
				// at div/2e6 s per sample. Example: minerr 1000 Hz with div 2 needs 40000 samples,
				// so 65536 is used. div is 256 when the larger beat is below 10 kHz, else 2.
				int samples = 128;
				while(minerr>analysersensitivity){
					if(maxerr<10000){
						bSet.div=256;
					}else{
						bSet.div=2;
					}
					while(samples<40/minerr/(bSet.div/2e6)){
						samples=samples*2;
					}
					//measure fBeat and accordingly change f_window
					ConnectionManager.sendCommand(BOTH, FREQ, String.format("%.0f",searchFreq));
					// Each pass stores the current estimate in the config and shows it before the
					// next probe.
					if(searchFreq>0){
						config.frequency=searchFreq;
					}
					refreshGui(FREQUENCY);
					fBeat = readBeatAndFreq(A, samples, bSet.div, false, 0)[1];
					if(fBeat<=0){if(changeGUI==true)ConfigManager.printMessage(eStat.STOP_FDUT_SEARCH, A, freqBefore);return freqSearchFailed();}
					
					// Probes ±fBeat, so the step shrinks with the beat.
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
				// Rounds to a whole MHz when the shift stays below sensitivity times the Vtune
				// midpoint. With 1000 Hz/V and Vtune 0..10 V, 100,003,000 Hz becomes 100,000,000
				// Hz. A sensitivity of -1 never allows rounding.
				double nextNMHzFreq = Math.round(searchFreq/1e6)*1e6;
				Log.i("sens=%.1fHz/V, f=%.0fHz (~%.0fHz)", sensitity, searchFreq, nextNMHzFreq);
				boolean wouldOthersideBeOk = Math.abs(nextNMHzFreq-searchFreq)<sensitity*(double)(config.phn.getvTuneMax(A)+config.phn.getvTuneMin(A))/2;
				if(wouldOthersideBeOk)
					searchFreq=nextNMHzFreq;
			}
			ConnectionManager.sendCommand(BOTH, FREQ, String.format("%.0f",searchFreq));

			if(changeGUI==true)
				ConfigManager.printMessage(eStat.DONE_FDUT_SEARCH, A, searchFreq, System.currentTimeMillis()-start);
			// Enables the quick two-point check for the next search.
			searchdone=true;
			
			config.frequency=searchFreq;
			refreshGui(FREQUENCY);
			return freqSearchSuccess_unlocked();
		}else{
			// No window gave a frequency, so the starting frequency is restored on the hardware
			// and in the config.
			ConnectionManager.sendCommand(BOTH, FREQ, String.format("%.0f",f));
			config.frequency=f;
			refreshGui(FREQUENCY);
			if(changeGUI==true)
				ConfigManager.printMessage(eStat.STOP_FDUT_SEARCH, A, f);
			return freqSearchFailed();
		}
	}
	
	/**
	 * Brackets the DUT frequency in [f[0], f[2]] using the device status bit. A 1 at the lower
	 * edge is logged as the DUT being below the window, and a 0 at the upper edge as above it;
	 * either returns -1. A binary search narrows the window below 250 kHz, then the beat sets the
	 * final offset. If that beat cannot be used, a coarse and a fine sweep around the result look
	 * for one.
	 */
	private double frequencySearchArround_DIRECT(Board device, double ppm1, double[] f) {
		Config config = ConfigManager.getConfig();
		int Print_wait=20;
		String answer = "";
		double dff=-1.0;
		double ff=-1.0;
		double f_start =f[0];
		double f_stop = f[2];
		// The lower edge is clamped to 2 MHz. An edge exactly at 2 MHz, or an upper edge at or
		// above 6.1 GHz, skips its edge test.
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

		if (f_stop < 6100000000.0) {                   
			sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_stop));
			sleepMs(50);
			// Windows that span 230 MHz or 400 MHz get 200 ms more settling.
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
		    // Settling time in ms is 20 + f/250 MHz + span/25 MHz. At 1 GHz with a 1 GHz span that
		    // is 20 + 4 + 40 = 64 ms, and it falls as the span narrows.
		    sleepMs((int)(Print_wait+f_next / 250000000.0+(f_stop-f_start)/25000000));
		    if (f_next <= 230000000 && f_last > 230000000) {
		    		sleepMs(200);}		                
			if (f_next <= 400000000 && f_last > 400000000) {
					sleepMs(200);}
		    answer = sendQuery(Query.GET_STATUS,null);	
		    if (answer == null || answer.isEmpty()) { return -1.0; }
			try {
				bit = Integer.parseInt(answer);				 
			} catch (NumberFormatException ignore) {}		                
		    // This test comes before the window update, so once the span is under 250 kHz the
		    // frequency just set is the result.
		    if ((f_stop - f_start) < 250000.0) {
		    		Log.i("Binary Search detected %.1f",f_next);
		    		detected = true;
		    		break;              
		    }
			// Status 1 moves the upper edge down and status 0 moves the lower edge up; a reply
			// that cannot be parsed keeps the previous bit.
			if (bit==1) { 
				f_stop=f_next;              
			} else {
				f_start=f_next;              
			}    
			f_last = f_next;
			f_next = (f_start + f_stop) / 2.0;
		} while (!parent.isMeasurementStopped());
		if (!detected) { return -1.0; }
		int NN= (int) Math.pow(2, 12);
		int n_interleaved=1;
		// Reads the beat once with 4096 samples and steps by that beat toward the side the last
		// status points to. If the beat then grows, the step went the wrong way, so it goes twice
		// as far back.
		double[] att= readFreq_NOGAIN(Board.A, NN, n_interleaved,false);               
		double freq3=f_next;
		double delta_freq=att[1];            
		if (bit == 1) {
		    f_next=f_next-delta_freq;             
		} else {
		    f_next=f_next+delta_freq;
		}

		sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_next));
		att= readFreq_NOGAIN(Board.A, NN, n_interleaved,false);
                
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
		// Accepted when the beat is between 0 and 100 kHz with a span above 0.03 V, or when no
		// beat frequency could be read (-1).
		if (  (delta_freq>0.0 && (delta_freq<100000) ) && att[0]>0.03 || delta_freq<0) {  
			return f_next;
		}
		else
		{
			Log.i("Binary Search failed with %.1f and Beat= %.1f Hz Ampl = %.1f",f_next,delta_freq,att[0] );            
			
			// Fallback sweep from 40 MHz below the result over 70 MHz in 2 MHz steps. A start just
			// below 210 MHz moves to 230 MHz. A start below 2 MHz becomes 2.05 MHz with a 10 MHz
			// span and 1 MHz steps.
			f_start=freq3-40000000.0;
			f_stop=f_start+70000000.0;
			double x = 2000000.0;
			if ((f_start < 210000000) && (f_start > 209000000)) {
			    f_start=230000000;
			} 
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
			    // Only points with a span above 0.1 V are examined; a beat below 110 kHz, or one
			    // that cannot be read, returns that point.
			    if (att[0] > 0.1) {
			        if (delta_freq < 110000 && att[0] > 0.1 || delta_freq < 0) {
			        	return f_next;
			        }                    
			        
			        // fine sweep until the beat is stable
			        ff=f_next-1.0e6;
			        // Fine sweep in 200 kHz steps from 1 MHz below. It stops when the beat changes
			        // by less than 250 kHz between steps and is below 110 kHz, or at 30 MHz above
			        // the binary-search result. A miss resumes the coarse sweep from the last fine
			        // point.
			        boolean out=true;
			        do {	
			        	if ( !(ff < freq3+3.0e7) ){ break;}                        
			            ff=ff+2.0e5;
		            	sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", ff));
			            dff=delta_freq;
			            att=readFreq_NOGAIN(Board.A, NN2, n_interleaved,false);
			            delta_freq=att[1];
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
		
	/**
	 * Binary search between f[0] and f[2] driven by the status bit, with 120 ms settling per step.
	 * It returns -1 when the DUT lies outside the edges or a reply is missing or cannot be parsed.
	 * It ends below 250 kHz span with the last midpoint, or below ppm times the window centre when
	 * a beat is also present. Example: 85..115 MHz halves from 30 MHz to about 234 kHz in seven
	 * steps.
	 */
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
		    // The GUI frequency is refreshed only once the window is narrower than 1% of its lower
		    // edge.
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
		    if ((f_stop - f_start) < (f[0]+f[2])/2.0*ppm) {
		        f_next=(f_start+f_stop)/2.0;
		        sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_next));			    
		        if (checkForBeat()) {
		        	return f_next;
		        } else {
		        	return -1.0;
		        }
		    }
		    if ((f_stop - f_start) < 250000.0) {
		        sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", f_next));
		        config.frequency=f_next;
		    	Log.i("Completed at %.1f",f_next);
		        return f_next;
		    }
		} while (!parent.isMeasurementStopped());
		return -1.0;
	} 				
	
	/**
	 * Reads 4096 samples from one channel and accepts a beat above -20 dB, computed as
	 * 10*log10(pp^2*2.5). 0.1 V peak-to-peak gives about -16 dB and passes; 0.05 V gives about -22
	 * dB and fails.
	 */
	private boolean checkForBeat() {
		// checkBlocked is cleared after the read, also after a caught NullPointerException, which
		// leaves beat at -30 so the result is false.
		checkBlocked=true;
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
				beat=10.0*Math.log10(Math.pow(pp,2)*2.5);
			}
		} catch ( java.lang.NullPointerException e) { }	
		checkBlocked=false;
		if (beat>-20) {
			return true;
		}
		return false;
	}
			
	/**
	 * Runs a sensitivity sweep with plotSensAcc steps for the given boards and shows it on plot
	 * panel 1. A value of -1 returns before the device is touched. The finally block re-enables
	 * the GUI in every case, and an IOException ends the sweep silently.
	 */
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
	
	/**
	 * Re-estimates the DUT frequency from two quick beat readings with the loop open, moves to it,
	 * and adds it to a 30 s history of frequency and power plotted as a trace. Returns false when
	 * not connected, with an external reference, after a stop, or when the beat is missing or too
	 * large. Returns true on success, and also when a stop is found right after sizing.
	 */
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
		// The record must cover 10 periods of half the tunable beat range. N doubles from 4096 up
		// to 2^17, then div doubles, stopping at div 128.
		double wantedMeasurementTime = 10.0 / expectedFreq;
		
		// TODO Find fast but accurate setting
		MeasurementSettings fastSet = new MeasurementSettings();
		fastSet.set((int) Math.pow(2, 12), 1, 1);
		while (fastSet.getMeasurementTimeS() < wantedMeasurementTime && fastSet.div < 128) {
			if (fastSet.N < Math.pow(2, 17)) fastSet.N *= 2;
			else fastSet.div *= 2;
		}
		if(checkStopMeasurement(false)) { return true; }
		
		// measure at Vtune max and min
		sendCommand(Board.A,ConnectionManager.Cmd.IN_ATT,"0");
		// Beats are read 2 V inside each Vtune limit, with 0 dB input attenuation on board A.
		sendCommand(Board.A,Cmd.VTUNE,String.format("%.1f", config.phn.getvTuneMax(Board.A)-2.0));
		freqBeat1 = getBeatA(fastSet.N, fastSet.div, false);
		sendCommand(Board.A,Cmd.VTUNE,String.format("%.1f", config.phn.getvTuneMin(Board.A)+2.0));
		freqBeat2 = getBeatA(fastSet.N, fastSet.div, false);
		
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
		// If the two beats sum to more than twice vTuneMax times the sensitivity, the frequency
		// moves a quarter of that sum toward the smaller beat; otherwise it moves by half their
		// difference. Beats of 3000 and 7000 Hz inside the range give +2000 Hz, scaled by the
		// prescaler.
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
		while (beat<=0 && fastSet.N < 200000) {
			fastSet.N *= 2;
			beat = prescaler*getBeatA(fastSet.N, fastSet.div, false);
		}
		
		// Same as frequency = frequency + p·b1 − beat: the probe frequency set above, at 7 V
		// Vtune, minus the beat measured there.
		config.frequency -= -prescaler*freqBeat1+beat;
		sleepMs(50);
		sendCommand(Board.BOTH,Cmd.FREQ,String.format("%.0f", config.frequency));
		Log.i("Freq found (7V)="+config.frequency);
		
		// 3. Find sensitivity
		ConnectionManager.updateSensFromDevice();
		
		// History entries are {seconds since construction, frequency, beat power}, and entries
		// older than 30 s are dropped from the front.
		double currentTime = (System.currentTimeMillis() - freqTraceStart )/1000.0;
		freqTraceList.add(new double[] {currentTime,config.frequency,ConfigManager.beatPower});
		while (!freqTraceList.isEmpty() && freqTraceList.get(0)[0] < currentTime-30.0) { // TODO time window adjustable?
			freqTraceList.remove(0);
		}
		
		double[][] data=new double[2][freqTraceList.size()];
		double[][] dataP=new double[2][freqTraceList.size()];
		
		
		for(int i=0; i<freqTraceList.size(); i++) {
			// Times are shifted so the newest point sits at 0 and older ones at negative seconds.
			data[0][i] = dataP[0][i] = freqTraceList.get(i)[0]-currentTime;
			data[1][i] = freqTraceList.get(i)[1];
			dataP[1][i] = freqTraceList.get(i)[2];			
		}
		
		double d = config.phn.refA_intvTuneMax-config.phn.refA_intvTuneMin;
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		// The y range spans half the internal Vtune span times the internal sensitivity on each
		// side of the new frequency.
		ConfigManager.setFreqTrace(data,dataP, null,config.frequency-d/2.0*config.phn.refIntSensA, config.frequency+d/2.0*config.phn.refIntSensA);
		return freqSearchSuccess_unlocked();
	} 
	
	
	
	/**
	 * Opens both loops, marks the state UNLOCKED, disables reference 1 and returns the result of
	 * the beat check.
	 */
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

	/**
	 * Finds the DUT frequency on the ANALOG_1F board by measuring a divided copy of the signal
	 * through the MUX path in three ranges. A guess counts only if a beat appears on the PN path,
	 * and it is then refined with beat readings on both sides. Returns false on a stop or when no
	 * range gives a beat. Success stores the frequency in the config and CurrentStatus and sets
	 * the state UNLOCKED.
	 */
	public boolean fullSearch_1F() {
		Log.d("  fullSearch_1F: ");

		double ratio;

		double tmp;
		boolean found = false;
		double freq = -1;

		final Config config = ConfigManager.getConfig();
		
		if (!ConnectionManager.isConnected())
			return freqSearchFailed();
		
		if (config.phn.references[0].type.isExternal()) {
			return freqSearchFailed();
		}


		if (parent.isMeasurementStopped())
			return false;

		ConnectionManager.enableReference(config.phn.references[0]);
		ConnectionManager.disableReference(config.phn.references[1]);
		
		if (parent.isMeasurementStopped())
			return false;

		try {
			// Initialisation failures are ignored; the range tests below then find nothing.
			initializeDevice(ConnectionManager.Board.A);
			// First try to find a frequency from the prescaler directly

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "OPEN");
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 60.0));

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, "0");
			config.phn.attenuation = 0;

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.VTUNE, String.format("%.1f", (config.phn.refA_intvTuneMin + config.phn.refA_intvTuneMax) / 2));

			ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX);
			
		} catch (IOException e) {
			
		}
		
		if (parent.isMeasurementStopped())
			return false;

		if (!found) {
			Log.d("  try 50MHz (ADF4002)");
			// First range: divider 2000, so a counted 25 kHz means 50 MHz; accepted between 1 and
			// 150 MHz.
			ratio = 2000;

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, "10E6");
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX, "ON");
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d", (int) ratio));
			sleepMs(250);

			// countFrequency reads one channel at div 1 with 40% positive hysteresis; a failed
			// count gives -1 and so a negative frequency.
			tmp = countFrequency(8192, 1, false, 0.4);
			freq = tmp * ratio;
			if (freq > 1e6 && freq <= 150e6)
				Log.d("    -> first guess after MUX measurement: %s", Helper.freq2StrPrec(freq, 10));

			if (freq > 1e6 && freq <= 150e6)
				found = true;

			if (found) {
				ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);
				
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
				tmp = getBeatA(16384, 1, false);
				if (tmp <= 0)
					found = false;
			}
		}

		if (parent.isMeasurementStopped())
			return false;

		if (!found) {
			Log.d("  try 13GHz (prescaler /4)");
			// Second range: frequency set to 13 GHz and divider 100000, with the count scaled by
			// 800000, so 1250 Hz means 1 GHz. Accepted between 150 MHz and 25 GHz.
			ratio = 100000;

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, "13E9");
			ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX);
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d", (int) ratio));
			sleepMs(250);

			tmp = countFrequency(16384, 1, false, 0.02);
			freq = tmp * (4 * 200000);
			if (freq > 150e6 && freq < 25e9)
				Log.d("    -> first guess after MUX measurement: %s", Helper.freq2StrPrec(freq, 10));

			if (freq > 150e6 && freq < 25e9)
				found = true;

			if (found) {
				ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
				// A beat must appear at the guessed frequency on the PN path; otherwise the next
				// range is tried.
				tmp = getBeatA(1024, 1, false);
				if (tmp <= 0)
					found = false;
			}
		}

		if (parent.isMeasurementStopped())
			return false;

		if (!found) {
			Log.d("  try 1GHz (ADF4106)");
			// Third range: divider 2000 with a further factor of 4, so the count is scaled by
			// 8000; accepted between 100 MHz and 1 GHz.
			ratio = 2000;

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, "1000E6");
			ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX);
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d", (int) ratio));
			sleepMs(250);

			double ratio1 = 4;

			tmp = countFrequency(8192, 1, false, 0.02);
			freq = tmp * (ratio * ratio1);
			if (freq > 100e6 && freq < 1e9)
				Log.d("    -> first guess after MUX measurement: %s", Helper.freq2StrPrec(freq, 10));

			if (freq > 100e6 && freq < 1e9)
				found = true;

			if (found) {
				ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
				tmp = getBeatA(1024, 1, false);
				if (tmp <= 0)
					found = false;
			}
		}

		if (parent.isMeasurementStopped())
			return false;

		if (!found)
			return false;

		ConnectionManager.updateSensFromDevice();
		
		ConfigManager.getConfig().frequency = freq;
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);

		double prescaler = ConnectionManager.getPrescaler();

		int N = 1024;
		int mulVal = 1;
		double bf = config.phn.getSens(ConnectionManager.Board.A);

		// grow the sample count first, then the divider, until the record is long enough
		while ((bf * N * mulVal / 2e6) < 2 && (mulVal < 128)) {
			// Example: 1000 Hz/V needs N*mulVal of at least 4000, so N grows 1024, 2048, 4096 and
			// stops. N is capped at 2^18 before mulVal grows, up to 128.
			if (N < Math.pow(2, 18))
				N *= 2;
			else
				mulVal *= 2;
		}

		double freqBeat = getBeatA(N, mulVal, true);

		if (parent.isMeasurementStopped())
			return false;

		if (freqBeat <= 0) {
			// With no beat, the frequency shifts up by twice the sensitivity for one more try.
			freq += 2 * bf;

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
			freqBeat = getBeatA(N, mulVal, false);

			if (parent.isMeasurementStopped())
				return false;

			Log.d("no beat found and shifted by : new beat is %s", Helper.freq2StrPrec(2 * bf, 1), Helper.freq2StrPrec(freqBeat, 1));
			if (freqBeat <= 0) {
				Log.d("sorry, no beat found: %s", Helper.freq2StrPrec(freqBeat, 1));
				return false;
			}
		}

		// Above 500 kHz the frequency is tried at f+p·b and f−p·b and left on the side with the
		// smaller beat before the final step.
		if (freqBeat > 500e3) {

			// first adjust the frequency once !
			freq = freq + prescaler * freqBeat;

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
			double beat1 = getBeatA(N, mulVal, false);

			if (parent.isMeasurementStopped())
				return false;

			freq = freq - 2 * prescaler * freqBeat;
			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
			double beat2 = getBeatA(N, mulVal, false);

			if (parent.isMeasurementStopped())
				return false;

			if (beat1 < beat2) {
				freq = freq + 2 * prescaler * freqBeat;
				ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq));
			}

			freqBeat = getBeatA(N, mulVal, false);

			if (parent.isMeasurementStopped())
				return false;

			Log.d("    ->  adjusted freqeuency is %s new beat is %s", Helper.freq2StrPrec(freq, 1), Helper.freq2StrPrec(freqBeat, 1));
		}

		Log.d("    -> with this guess, beat found: %s   sensitivity is %s/V", Helper.freq2StrPrec(freqBeat, 1), Helper.freq2StrPrec(bf, 1));

		double freq1 = freq - 0.5 * prescaler * freqBeat;
		double freq2 = freq + 0.5 * prescaler * freqBeat;

		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq1));
		sleepMs(10);
		double beat1 = getBeatA(N, mulVal, false);

		if (parent.isMeasurementStopped())
			return false;

		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq2));
		sleepMs(10);
		double beat2 = getBeatA(N, mulVal, false);

		if (parent.isMeasurementStopped())
			return false;

		double finalGuess = 0;
		// Beats that cannot be read count as 1 Hz, so the comparison still picks a side.
		if (beat1 < 0)
			beat1 = 1;
		if (beat2 < 0)
			beat2 = 1;

		// The probes sit half a beat either side, and the DUT lies one full beat away on the side
		// with the smaller beat. At 100 MHz with prescaler 1 and a 10 kHz beat, probes at 99.995
		// and 100.005 MHz read 5 and 15 kHz, so the guess is 99.99 MHz.
		if (beat2 > beat1) {
			finalGuess = freq - prescaler * freqBeat;
		} else {
			finalGuess = freq + prescaler * freqBeat;
		}

		Log.d("  LOW freq=%.6f MHz and beat=%s HIGH: freq=%.6f MHz and beat=%s   -> finalGuess = %.6f MHz", freq1 / 1e6, Helper.freq2Str(beat1), freq2 / 1e6, Helper.freq2Str(beat2), finalGuess / 1e6);

		ConnectionManager.updateSensFromDevice();

		ConfigManager.getConfig().frequency = finalGuess;
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		
		CurrentStatus.validF = true;
		CurrentStatus.freq = finalGuess;

		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", finalGuess));

		return freqSearchSuccess_unlocked();
	}

	/**
	 * Full DUT search for the periodic check, handed to fullSearch_1F on that analog board. It
	 * first reads the beat at the current frequency. If that beat cannot be used, windows are
	 * scanned with frequencySearchArround_DIRECT and the beat settings are cached. The result is
	 * refined with probes two beats either side, stored in the config and CurrentStatus, and the
	 * state set UNLOCKED.
	 */
	public boolean fullSearchForPeriodicFreqSearch() {

		// for 1F:
		if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F)
			return fullSearch_1F();

		final Config config = ConfigManager.getConfig();
		
		if (!ConnectionManager.isConnected())
			return freqSearchFailed();

		
		if (config.phn.references[0].type.isExternal()) {
			return freqSearchFailed();
		}


		if (parent.isMeasurementStopped())
			return false;

		double searchFreq = config.frequency;

		ConnectionManager.enableReference(config.phn.references[0]);
		ConnectionManager.disableReference(config.phn.references[1]);

		
		if (parent.isMeasurementStopped())
			return false;

		try {
			initializeDevice(ConnectionManager.Board.A);

			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f", (config.phn.getvTuneMin(ConnectionManager.Board.A) + config.phn.getvTuneMax(ConnectionManager.Board.A)) / 2));

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", searchFreq));
			ConnectionManager.setPath(ConnectionManager.Board.A, ConnectionManager.Cmd.PN);

			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MODE, "OPEN");
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.INVERT_CHARGEPUMP, "NORM");

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, String.format("%.1f", 0.0));
			ConnectionManager.enableReference(config.phn.references[0]);

		} catch (IOException e) {
			
		}
		
		final double ppm = 1e-6;

		if (parent.isMeasurementStopped())
			return false;

		double freqBeat = 0;
		double amp = -1;

		int N = (int) Math.pow(2, 12);
		int mulVal = 1;
		double bf = config.phn.getSens(ConnectionManager.Board.A);

		while ((bf * N * mulVal / 2e6) < 2 && (mulVal < 128)) {
			if (N < Math.pow(2, 16))
				N *= 2;
			else
				mulVal *= 2;
		}

		// This first read uses div 1 with the grown N.
		double[] tmp = readFreq_NOGAIN(ConnectionManager.Board.A, N, 1, false);
		freqBeat = tmp[1];
		amp = tmp[0];

		// For beats above 10 kHz the status bit is checked two beats below and above. A 1 below or
		// a 0 above marks the beat as -1 so the window scan runs, and a status that cannot be
		// parsed returns false.
		if (freqBeat > 10000 && freqBeat != -1) {
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", searchFreq - 2 * freqBeat));
			sleepMs(20);
			String statStr = "";

			statStr = ConnectionManager.sendQuery(ConnectionManager.Query.GET_STATUS, null);

			try {
				if (statStr == null || statStr.isEmpty() || Integer.parseInt(statStr) == 1)
					freqBeat = -1;
				ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", searchFreq + 2 * freqBeat));
				sleepMs(20);

				statStr = ConnectionManager.sendQuery(ConnectionManager.Query.GET_STATUS, null);
				
					if (statStr == null || statStr.isEmpty() || Integer.parseInt(statStr) == 0)
						freqBeat = -1;
			} catch (java.lang.NumberFormatException ex) {
				return false;
			}

		}

		// The window scan runs when the beat is missing, above 500 kHz or below 0.03 V span, or
		// when the last beat power is below -12 dB.
		if (freqBeat < 0 || freqBeat > 500e3 || amp < 0.03 || ConfigManager.beatPower < -12) {

			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f", (config.phn.getvTuneMax(ConnectionManager.Board.A) + config.phn.getvTuneMin(ConnectionManager.Board.A)) / 2));

			// Only the first and third value of each row bound the search;
			// frequencySearchArround_DIRECT does not read the middle one.
			double[][] f = {
					{searchFreq - 11e6, 22e6, searchFreq + 11e6},
					{5e6,5e6,15e6},
					{10e6,85e6,230e6},
					{224e6,6e6,233e6},
					{231e6,100e6,400e6},
					{250e6,100e6,401e6},
					{280e6,100e6,401e6},
					{299e6,100e6,401e6}};
			
			if (!ConnectionManager.getCurrentDevice().hasIS400Source()) {
			
				f = new double[][] { 
					{searchFreq - 100e6, 1e6, searchFreq + 100e6},
					{5e9,1e9,6.1e9},
					{400e6,1e9,5.1e9},
					{3e9,1e9,5.1e9},
					{2e9,1e9,4.1e9},
					{900e6,1e9,3e9},
					{400e6,1e9,6e9},
					{5e6,5e6,15e6},
					{10e6,85e6,230e6},
					{224e6,6e6,250e6},
					{231e6,100e6,255e6},
					{250e6,100e6,400e6},
					{350e6,100e6,399999999},
					{299e6,100e6,401e6},
					{400e6,100e6,480e6}};
		
			}
		
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.IN_ATT, "0");

			
			// Windows are tried in order until one returns a positive frequency; if none does,
			// false is returned with the state unchanged.
			for (int i = 0; i < f.length; i++) {
				searchFreq = frequencySearchArround_DIRECT(ConnectionManager.Board.A, ppm, f[i]);

				if (parent.isMeasurementStopped())
					return false;
				if (searchFreq > 0)
					break;

			}

			if (searchFreq < 0) {
				return false;
			}
			
			CurrentStatus.freq = searchFreq;

			ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", searchFreq));
					
			ConnectionManager.updateSensFromDevice();

			ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
			ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);

			N = (int) Math.pow(2, 12);
			mulVal = 1;
			bf = config.phn.getSens(ConnectionManager.Board.A);

			// Here N is capped at 2^14 before mulVal grows.
			while ((bf * N * mulVal / 2e6) < 2 && (mulVal < 128)) {
				if (N < Math.pow(2, 14))
					N *= 2;
				else
					mulVal *= 2;
			}

			tmp = readFreq_NOGAIN(ConnectionManager.Board.A, N, mulVal, false);
			freqBeat = tmp[1];
			amp = tmp[0];
			
			// The settings just sized become the cached minimal beat settings for measureFull,
			// with two channels.
			if (CurrentStatus.minimal == null) {
				CurrentStatus.minimal = new MeasurementSettings();
			}
						
			CurrentStatus.minimal.N = N;
			CurrentStatus.minimal.div = mulVal;
			CurrentStatus.minimal.ch = 2;
			CurrentStatus.validM = true;
		}

		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f", (config.phn.getvTuneMin(ConnectionManager.Board.A) + config.phn.getvTuneMax(ConnectionManager.Board.A)) / 2));

		// Probes two beats below and above. With the DUT at 99.98 MHz and a 20 kHz beat at 100
		// MHz, the probes at 99.96 and 100.04 MHz read 20 and 60 kHz, so the result is 99.96 +
		// 0.02 = 99.98 MHz.
		double freq1 = searchFreq - 2 * freqBeat;
		double freq2 = searchFreq + 2 * freqBeat;

		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq1));
		sleepMs(10);
		double beat1 = readFreq_NOGAIN(ConnectionManager.Board.A, N, 1, false)[1];

		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", freq2));
		sleepMs(10);
		double beat2 = readFreq_NOGAIN(ConnectionManager.Board.A, N, 1, false)[1];

		if (beat1 < 0)
			beat1 = 1;
		if (beat2 < 0)
			beat2 = 1;

		if (beat1 < beat2) {
			searchFreq = freq1 + freqBeat;
		} else {
			searchFreq = freq2 - freqBeat;
		}

		CurrentStatus.minimal.N = N;
		CurrentStatus.minimal.div = mulVal;
		CurrentStatus.validF = true;
		CurrentStatus.freq = searchFreq;

		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", searchFreq));

		// Restores the configured attenuation on board A.
		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.IN_ATT, ""+config.phn.attenuation);

		currentLockState = eFreqState.UNLOCKED;
		ConfigManager.updateFromGui(Config.GuiUpdate.REF_SELECTION);
		ConnectionManager.updateSensFromDevice();
		ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", searchFreq));

		searchdone = true;

		currentLockState = eFreqState.UNLOCKED;
		config.frequency = searchFreq;
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

		Log.d(" fullSearchForPeriodicFreqSearch:     completed f=%.8f    ", searchFreq);
		
		sleepMs(100);
		return freqSearchSuccess_unlocked();

	}

    /**
     * Measures beat power and frequency on the ANALOG_1F board for the periodic check. Above 6.1
     * GHz the power check is skipped and the beat marked valid at -100. Below that, the prescaler
     * is fixed to 1 and a band-dependent attenuation is set before reading. The finally block
     * restores auto prescaler, frequency, 0 V Vtune and attenuation on every exit.
     */
    private boolean measureBeatForPeriodicFreqSearch_1F() {
        Config config = ConfigManager.getConfig();
        MeasurementSettings fastSet = new MeasurementSettings();
        try {
        	if (!ConnectionManager.isConnected())
        		return freqSearchFailed();

        	// external reference not supported
        	if (config.phn.references[0].type.isExternal()) {
                return freqSearchFailed();
            }

        	if (checkStopMeasurement(false))
                return false;

        	// we need to measure the beat Vpp now. Thus, first, go to a tune voltage in the middle of the range
        	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.VTUNE, String.format("%.1f", 0.0));

        	// measure fast
        	fastSet.set((int) Math.pow(2, 10), 1, 1);
        	// if expected frequency known, take into account to match measurement time
        	double expectedFreq = config.phn.getSens(ConnectionManager.Board.A) * (config.phn.getvTuneMax(ConnectionManager.Board.A)-config.phn.getvTuneMin(ConnectionManager.Board.A)) / 2 / config.getPrescaler();
        	double wantedMeasurementTime = 5/expectedFreq; // need to collect "5" beats to get good beat frequency measurement
        	// N doubles up to 2^16, then div, stopping at div 128; the expected beat here is
        	// divided by the prescaler.
        	while (fastSet.getMeasurementTimeS() < wantedMeasurementTime && fastSet.div < 128) {
        		if (fastSet.N < Math.pow(2, 16))
        			fastSet.N *= 2;
        		else
        			fastSet.div *= 2;
        	}
        	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.LNA_GAIN, "0");

        	// enable cross correlation if needed
        	if (config.amp.xCorr())
        		ConnectionManager.enableReference(config.phn.references[1]);

        	// make sure there is enough power to attempt a frequency search
        	if (config.frequency > 6.1e9) {
        		// this is in the currently unmeasurable range, do not perform power check
        		ConfigManager.beatPower = -100;
        		CurrentStatus.validP = true;
        		ConfigManager.beatValid = true;
        	}
        	else { // below 6.1e9, do perform a power measurement
	        	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "OFF");
	    		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.PRESCALER, "1");
	        	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency));
	
	    		// Attenuation by band: 20 dB, 15 above 700 MHz, 5 above 3 GHz, 0 above 5 GHz, so a
	    		// 4 GHz DUT gets 5 dB.
	    		double att = 20;
	    		if (config.frequency > 700e6)
	    			att = 15;
	    		if (config.frequency > 3e9)
	    			att = 5;
	    		if (config.frequency > 5e9)
	    			att = 0;
	    		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", att));
	    		double pp = getAmpA(fastSet.N, fastSet.div, true);
	    		getBeatA(fastSet.N, fastSet.div, true); // update beat frequency in display
	    		Log.i("beat power="+ConfigManager.beatPower);
	    		double corr = 10*Math.log10(pp * pp * 2.5); // 2.5 is the beat power gain of the AP
	    		// Example: 0.2 V peak-to-peak gives -10 dB, to which convertBeatToDutPower adds
	    		// the attenuation and from which it subtracts the interpolated loss.
	    		ConfigManager.beatPower = convertBeatToDutPower(corr, config.frequency, att);
	    		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
	    		ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency));
	        	// Below -20 the beat is invalid, and every status flag is cleared before failing.
	        	if (ConfigManager.beatPower < -20) {
	        		ConfigManager.beatValid = false;
	        	}
	        	CurrentStatus.validP = ConfigManager.beatValid;
	        	ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
	        	if (ConfigManager.beatPower < -20) {
	        		// hide beat and error power
	        		CurrentStatus.validA = false;
	        		CurrentStatus.validF = false;
	        		CurrentStatus.validM = false;
	        		CurrentStatus.validP = false;
	        		ConfigManager.beatValid = false;
	        		return freqSearchFailed();
	        	}
        	}

        	// found a plausible frequency, adjust input attenuation
        	try {
        		if (config.phn.autoAtt) {
        			adjustInputAttenuation_new(ConnectionManager.Board.BOTH, fastSet);

        			if (checkStopMeasurement(false))
        				return false;
        		}

            	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
            } catch (IOException e) { } // unable to adjust input attenuation, go on anyway

        	// show beat frequency
        	if (config.frequency > 6.1e9)
        		getBeatA(fastSet.N, fastSet.div, true);
        } finally {
        	// Runs after every return above, including the failure returns, so those also restore
        	// auto prescaler, frequency, Vtune and attenuation.
        	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.AUTO_PRESCALER, "ON");
        	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.FREQ, String.format("%.0f", config.frequency));

        	// put the tune voltage back to 0
            try {
            	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.VTUNE, String.format("%.1f", 0.0));

            	if (config.phn.autoAtt) {
            		// With autoAtt the attenuation is adjusted a second time here, at 0 V Vtune.
            		adjustInputAttenuation_new(ConnectionManager.Board.BOTH, fastSet);

            		if (checkStopMeasurement(false))
                        return false;
            	}

            	// set back to selected attenuation
            	ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
            } catch (IOException e) { } // unable to adjust input attenuation, go on anyway
        }

		// status for GUI
		CurrentStatus.validA = true;

        // Reached only when no return inside the try or finally block ran.
        return true;
    }

    /**
     * Reads the beat power at 0 V Vtune, converts it to DUT power, and adjusts the attenuation
     * again when the power moves. Outside the ANALOG_1F branch every path returns false.
     */
    private boolean measureBeatForPeriodicFreqSearch() {
    	if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG_1F) {
    		return measureBeatForPeriodicFreqSearch_1F();
    	}

    	Log.d("  measureBeatForPeriodicFreqSearch: ");
    	Config config = ConfigManager.getConfig();

        if (!ConnectionManager.isConnected())
    		return freqSearchFailed();

        // external reference not supported
    	if (config.phn.references[0].type.isExternal()) {
            return freqSearchFailed();
        }

        if (checkStopMeasurement(false))
            return false;

        // measure very fast (2^10 * 1)
    	MeasurementSettings fastSet = new MeasurementSettings();
    	fastSet.set((int) Math.pow(2, 10), 1, 1);
    	double expectedFreq = config.phn.getSens(ConnectionManager.Board.A) * (config.phn.getvTuneMax(ConnectionManager.Board.A)-config.phn.getvTuneMin(ConnectionManager.Board.A)) / 2;
    	double wantedMeasurementTime = 5/expectedFreq; // need to collect "5" beats to get good beat frequency measurement
    	while (fastSet.getMeasurementTimeS() < wantedMeasurementTime && fastSet.div < 128) {
    		if (fastSet.N < Math.pow(2, 16))
    			fastSet.N *= 2;
    		else
    			fastSet.div *= 2;
    	}

    	// set back to previous attenuation
    	if (CurrentStatus.validP) {
    		// When the last power reading was valid, the attenuation stored then is restored
    		// first.
    		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.IN_ATT, String.format("%.1f", config.phn.attenuation));
    	}

    	// set tune voltage to 0V
    	ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.VTUNE, String.format("%.1f", 0.0));

    	// measure power using peak amplitude of beat
    	double pp = getAmpA(fastSet.N, fastSet.div, false);
        if (checkStopMeasurement(false))
            return false;
        double pBeat = 10*Math.log10(pp * pp * 2.5); // beat power gain of AP is 2.5
        // Example: 0.2 V peak-to-peak gives -10 dB, then the attenuation is added and the
        // calibration loss subtracted.
        double corr = convertBeatToDutPower(pBeat, config.frequency, config.phn.attenuation);
        Log.d("Vpp=%.3f V, beatpower=%.1f dBm (uncorr %.1fdBm), att=%.1fdB", pp, corr, pBeat, config.phn.attenuation);
        if (corr < -20) {
        	ConfigManager.beatValid = false;
        }
        CurrentStatus.validP = ConfigManager.beatValid;
        CurrentStatus.attvalue = config.phn.attenuation;

    	// when a certain power is set, install some hysteresis to avoid attenuation being changed constantly
        try {
        	// With autoAtt, attenuation is adjusted only when the power moved more than 1 dB from
        	// the stored value, the span exceeds 0.38 V, or the power is below -10 with
        	// attenuation still applied. Example: -5 then -5.6 with a 0.2 V span keeps the
        	// attenuation and leaves beatPower unchanged.
        	if (!config.phn.autoAtt) // only adjust attenuation automatically if desired
        		ConfigManager.beatPower = corr;
        	else if (Math.abs(corr-ConfigManager.beatPower) > 1 || pp > 0.38 || (corr < -10 && config.phn.attenuation > 0)) {
	            double a = adjustInputAttenuation_new(ConnectionManager.Board.A, fastSet);

	            pp = getAmpA(fastSet.N, fastSet.div, false);
	            if (checkStopMeasurement(false))
	                return false;
	            pBeat = 10*Math.log10(pp * pp * 2.5); // beat power gain of AP is 2.5
	            corr = convertBeatToDutPower(pBeat, config.frequency, a);
	            ConfigManager.beatPower = corr;
	            // After adjustment the validity limit is -15, stricter than the -20 used before.
	            if (corr < -15) {
	            	ConfigManager.beatValid = false;
	            }
	            CurrentStatus.validP = ConfigManager.beatValid;
	            CurrentStatus.attvalue = config.phn.attenuation;
	        }
        } catch (IOException e) {
            // unable to adjust attenuation, ignore warning but print stack trace
            e.printStackTrace();
        }
        // The failure test uses the stored beatPower, which only the paths above refresh.
        if (ConfigManager.beatPower < -20) {
    		ConfigManager.beatPower = corr;
    		// hide beat and error power
    		CurrentStatus.validA = false;
    		CurrentStatus.validF = false;
    		CurrentStatus.validM = false;
    		CurrentStatus.validP = false;
    		ConfigManager.beatValid = false;
    		return freqSearchFailed();
    	}
        return false;
    }

    /**
     * Use calibration values to convert the measured beat power to DUT noise power
     * @param beat measured beat power
     * @param f frequency used to interpolate the calibration loss
     * @param att input attenuation
     * @return DUT power
     */
    private double convertBeatToDutPower(double beat, double f, double att) {
    	double loss = 0;
    	// Each calibration row is {frequency, loss}; rows must be in rising frequency for the
    	// search below.
    	double[] mixF = new double[ConfigManager.powerCalibration.size()];
    	double[] mixLoss = new double[ConfigManager.powerCalibration.size()];
    	for (int i = 0; i < mixF.length; i++) {
    		mixF[i] = ConfigManager.powerCalibration.get(i)[0];
    		mixLoss[i] = ConfigManager.powerCalibration.get(i)[1];
    	}
    	int ind = 1;
    	// Finds the first row at or above f, starting at index 1, and interpolates linearly with
    	// the row before it. An f below the first row extrapolates from the first two rows, and an
    	// f above all rows uses the mean loss. Rows {1 GHz, 3} and {2 GHz, 5} at 1.5 GHz give loss
    	// 4, so beat -10 with 5 dB attenuation yields -9.
    	while (ind < mixF.length && mixF[ind] < f) {
    		ind++;
    	}
    	if (ind < mixF.length) {
    		loss = mixLoss[ind-1] + (f-mixF[ind-1])/(mixF[ind]-mixF[ind-1])*(mixLoss[ind]-mixLoss[ind-1]);
    	}
    	else {
    		loss = Helper.getMean(mixLoss);
    	}
        return beat + att - loss;
    }

    /**
     * Returns false so callers treat the search as failed. It always puts the state back to
     * NO_FREQ.
     */
    private boolean freqSearchFailed() {
    	currentLockState = eFreqState.NO_FREQ;
    	// A non-positive frequency becomes 10 MHz, so later frequency commands have a positive
    	// value.
    	if (ConfigManager.getConfig().frequency <= 0)
        	ConfigManager.getConfig().frequency = 1e7;

        ConfigManager.beatPower = -100;
        ConfigManager.beatValid = false;
        ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
        ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
        return false;
    }

    /**
     * Returns true and marks the frequency known but unlocked, with the same 10 MHz default as the
     * failure helper; beat power is left as measured.
     */
    private boolean freqSearchSuccess_unlocked() {
    	currentLockState = eFreqState.UNLOCKED;
    	if (ConfigManager.getConfig().frequency <= 0)
        	ConfigManager.getConfig().frequency = 1e7;

        ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
        ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
        return true;
    }

    /**
     * Returns true and marks the loop locked; only the beat power display is refreshed.
     */
    private boolean freqSearchSuccess_locked() {
    	if (ConfigManager.getConfig().frequency <= 0)
        	ConfigManager.getConfig().frequency = 1e7;

    	currentLockState = eFreqState.LOCKED;
        ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
        return true;
    }

    @Override
    public boolean frequencySearchEnabled() {
        return false;
    }

    @Override
    public void periodicFrequencyCheck() {
        // Reads the GUI, then acts on currentLockState. LOCKED runs the tune-voltage check, the
        // beat check and a full search, stopping at the first that returns true. UNLOCKED runs the
        // beat check and, unless that set the state to NO_FREQ, the power measurement. NO_FREQ
        // runs a full search.
        ConfigManager.updateFromGui(GuiUpdate.ALL);
        if (!ConnectionManager.isConnected()) {
            return;
        }

        // external reference not supported
        if (ConfigManager.getConfig().phn.references[0].type.isExternal()) {
            // An external reference cannot be retuned, so the status flags are cleared, with the
            // warning shown only when autoFreq is on.
            if (ConfigManager.getConfig().autoFreq)
                ConfigManager.printMessage(eStat.WARN_FDUT_SEARCH, ConnectionManager.Board.NONE);
            CurrentStatus.validF = false; CurrentStatus.validA = false; CurrentStatus.validM = false; CurrentStatus.validP = false;
            ConfigManager.beatValid = false;
            ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
            return;
        }
        ConfigManager.printMessage(eStat.UNWARN_FDUT_SEARCH, ConnectionManager.Board.NONE);

        // Manual frequency outside a test measurement: status flags are cleared, and the beat is
        // shown as valid at -100 once, until beatValid is cleared again.
        if ((!ConfigManager.getConfig().autoFreq) && (!super.parent.isTestMeasurement())) {
            CurrentStatus.validP = false; CurrentStatus.validM = false; CurrentStatus.validA = false; CurrentStatus.validF = false;
            if (!ConfigManager.beatValid) {
                ConfigManager.beatValid = true;
                ConfigManager.beatPower = -100;
                ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
                ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
            }
            return;
        }
        ConfigManager.refreshGui(GuiUpdate.FREQUENCY);
        ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
        switch (currentLockState) {
        case LOCKED :
        	// 1) check for tune voltage unlocking
        	if (checkTuneVoltageForPeriodicFreqSearch())
        		return;

        	// 2) quick AP search, beat power measurement only
        	if (checkBeatForPeriodicFreqSearch())
        		return;

        	// 3) full frequency search
        	fullSearchForPeriodicFreqSearch();
            break;
        case UNLOCKED :
        	// 1) quick AP search, beat power measurement only
        	checkBeatForPeriodicFreqSearch();
            ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);

            // 2 beat measurement to detect unlocking
            if (currentLockState != eFreqState.NO_FREQ && measureBeatForPeriodicFreqSearch())
                return;
            break;
        case NO_FREQ :
        	ConfigManager.beatValid = false;
            ConfigManager.refreshGui(GuiUpdate.BEAT_POWER);
        	// full frequency search
        	fullSearchForPeriodicFreqSearch();
            break;
        }
    }
}
