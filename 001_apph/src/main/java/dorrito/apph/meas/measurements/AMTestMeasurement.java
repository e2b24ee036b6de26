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
import dorrito.apph.main.APVersionControl;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;

import java.io.IOException;
import java.util.ArrayList;

import org.jfree.data.Range;

/**************************************************************************************************/
/** ***   M E A S U R E M E N T **************************************************************** ***/
/**************************************************************************************************/
public class AMTestMeasurement extends Measurement {

	/**
	 * Static state shared by every instance and kept across runs. The valid flags let a later
	 * measureFull reuse the beat settings (validP with minimal) and the input attenuation (validA)
	 * instead of searching again. Nothing in this class sets the flags back to false.
	 */
	public static class CurrentStatus{
		  public static boolean	validF=false;
		  public static boolean	validP=false;
		  public static boolean	validM=false;
		  public static boolean	validA=false;

		  public static double freq;
		  public static double power;
		  public static MeasurementSettings minimal=new MeasurementSettings();
		  public static double attvalue;
	}
  
	  /** lock state of the measured frequency */
	  public enum eFreqState{LOCKED,UNLOCKED,NO_FREQ}
	  public boolean searchdone=false;
	  /** plot none freq domains? */
	  private static final boolean PLOT_NONEFREQ_DOMAIN                 = true;


	  /**
	   * Beat levels in dB for channel A (index 0) and channel B (index 1), computed from the beat
	   * read. They also feed levelAdjustment.
	   */
	  private final double[] beat = {0,0};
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
	
	  public eFreqState currentLockState;
	  
	  
	  /**
	   * The lock state starts as NO_FREQ, so the first measureFull with autoFreq enabled runs the
	   * frequency search.
	   */
	  public AMTestMeasurement(MeasurementCommunication _parent) {
          super(_parent);
          currentLockState=eFreqState.NO_FREQ;
      }

	  /**
	   * Runs one amplitude-noise measurement, or repeats it while continuousMeasurement is set.
	   * Each stop check returns early and skips the success flag. An IOException still falls
	   * through to measSuccessful = true after the GUI is enabled again.
	   */
	  @Override
	  public void measureFull(boolean baseProcess) {
		  
		  Log.d("test AM measurement");
		  
		    //first check if device is connect
		    if (!ConnectionManager.isConnected()) {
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
		    Config config = ConfigManager.getConfig();

		    resetLoopParameter();

		    /*********** DISABLE AUTO PRESCALER ************/
		    if(ConfigManager.useATEMode){
		      // ATE mode pins the prescaler at 1 and turns off automatic selection. Otherwise the
		      // device picks the prescaler, which is corrected for later when levelAdjustment is
		      // computed.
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
		      Log.i((config.amp.xCorr()?"* XCOR":"* SINGLE")+" initial configuration at freq="+config.frequency);
		      /************* CONFIGURE THE HARDWARE DEVICE TO THE DEFAULT STATE *************/
		      /********* select external reference and the correct sensitivity **************/
		      /*****if there is an internal reference, it will be initialized their**********/

		      
			  double Lockfreq = config.frequency;

			  // round the frequency to the coarsest step that stays within the tuning range
			  boolean success=false;
			  double sens0 = config.phn.getSens(Board.A);
			    // Tries rounding steps of 1 MHz, 100 kHz and 10 kHz, and stops at the first one
			    // whose rounded frequency lies within the usable tuning span. The span is the
			    // midpoint of vTuneMin and vTuneMax minus 1, times the sensitivity of board A. For
			    // example, with vTune from 0 to 10 and a sensitivity of 1000 Hz per volt, the span
			    // is (5 - 1) * 1000 = 4000 Hz. A 1 MHz step is accepted only if the nearest whole
			    // MHz is less than 4 kHz away. If no step fits, Lockfreq keeps the configured
			    // frequency unchanged.
			    for (int roundto = 1000000; !success && roundto > 1000; roundto /= 10) {
			      // Lockfreq / roundto is a double, so Math.round returns a long, and multiplying
			      // by roundto gives a whole multiple of the step.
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
		      // Reference B is enabled only in cross-correlation, where both boards are used.
		      // Single mode uses board A alone.
		      ConnectionManager.enableReference(config.phn.references[0]);
		      if (config.amp.xCorr()) ConnectionManager.enableReference(config.phn.references[1]);
		      else ConnectionManager.disableReference(config.phn.references[1]);

		      /**** setting the measurement frequency ****/
		      ConnectionManager.sendCommand(Board.BOTH,Cmd.FREQ,String.format("%.0f",Lockfreq));
		      /*****   because the sensitivity has to be set before, we need an init here, too   *****/
		      newSens = initializeDevice(Board.BOTH);
		      // Only internal references report a sensitivity from the device, so only then is the
		      // config overwritten with the returned values.
		      if(ConfigManager.getConfig().phn.references[0].type.isInternal()){
		        ConfigManager.updateFromGui(Config.GuiUpdate.REF_SELECTION);
		        config.phn.setSens(Board.A,newSens[0]);
		        config.phn.setSens(Board.B,newSens[1]);
		        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		      }
		      
		      /****    setting sources to default    ****/
		      ConnectionManager.sendCommand(Board.A,Cmd.MODE,"OPEN");
		      ConnectionManager.setPath(Board.A, Cmd.PN);
		      ConnectionManager.sendCommand(Board.A,Cmd.IN_ATT,String.format("%.1f",0.0));
		      ConnectionManager.sendCommand(Board.B,Cmd.MODE,"OPEN");
		      ConnectionManager.setPath(Board.B, Cmd.PN);
		      ConnectionManager.sendCommand(Board.B,Cmd.IN_ATT,String.format("%.1f",0.0));
		      
		      /******************************************/
		      /********  AUTO FREQUENCY DETECTION ********/
		      /******************************************/
		      if (config.autoFreq && currentLockState == eFreqState.NO_FREQ){
			      Log.i("* auto frequency detection");
			      // A failed search requests a stop. The check on the next line then ends the
			      // method.
			      if(!frequencyFullSearch(true)){
			        parent.stopMeasurement();
			      }
			      if(checkStopMeasurement(baseProcess)) return;
			      
			    	newSens = initializeDevice(Board.BOTH);
			        
			        ConfigManager.updateFromGui(Config.GuiUpdate.REF_SELECTION);
			        config.phn.setSens(Board.A,newSens[0]);
			        config.phn.setSens(Board.B,newSens[1]);
			        ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
			        config = ConfigManager.getConfig();
			        
			        // After the search the config holds the detected frequency, which replaces the
			        // rounded Lockfreq.
			        Lockfreq = config.frequency;
			        ConnectionManager.sendCommand(Board.BOTH,Cmd.FREQ,String.format("%.0f",Lockfreq));
		      }
		      if (config.amp.xCorr()) ConnectionManager.enableReference(config.phn.references[1]);
			
		      Log.i(" ----------------------------------------Measure:     ValidP="+CurrentStatus.validP);
		      MeasurementSettings minimal;
		      
		      // Reuses the beat settings from an earlier run. The channel count is refreshed
		      // because the xCorr mode may have changed since then.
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
		      
		      // The frequency and both VTUNE values are sent again right before the beat
		      // detection, so it starts from the minimum tune voltage.
		      ConnectionManager.sendCommand(Board.BOTH,Cmd.FREQ,String.format("%.0f",Lockfreq));
		      ConnectionManager.sendCommand(Board.A,   Cmd.VTUNE,String.format("%.1f",config.phn.getvTuneMin(Board.A)));
		      ConnectionManager.sendCommand(Board.B,   Cmd.VTUNE,String.format("%.1f",config.phn.getvTuneMin(Board.B)));
		      
		      long start2 = System.currentTimeMillis();
		      if (config.amp.xCorr())
		        ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, Board.BOTH);
		      else
		        ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, Board.A);

		      minimal = getMinimalBeatSettings(config.amp.xCorr() ? Board.BOTH : Board.A,true);
		      if(checkStopMeasurement(baseProcess))return;
		      if (config.amp.xCorr())
		        ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, Board.BOTH, System.currentTimeMillis() - start2);
		      else
		        ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, Board.A, System.currentTimeMillis() - start2);
		      
		      // The time axis spans one capture of the minimal settings, with the voltage range
		      // fixed to -1 to 1.
		      timeAxis.xRange = new Range(0.0,minimal.getMeasurementTimeS());
		      timeAxis.yRange = new Range(-1.0, 1.0);
		      
			      CurrentStatus.validP = true;
			      CurrentStatus.minimal = minimal;
		      }
		      
		      double[] sens = new double[]{0.0,0.0};
		      /*************************************************/
		      /********    AUTO SENSTIVITY DETECTION    ********/
		      /*************************************************/
		      
		      if(config.phn.refA_autoSensDetect || config.phn.refB_autoSensDetect){
		    	  // The time trace is cleared before the sensitivity search.
		    	  ConfigManager.setTimeTrace(null,null,0.0,0.0,3);
		      }
		      if (config.phn.refA_autoSensDetect) { // automatic sensitivity detect will be started
		        Log.i("* detect sensitivity");
		        long start3 = System.currentTimeMillis();
		        ConfigManager.printMessage(eStat.START_DETECT_REF_SENS,Board.A);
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
		          // Retries at most six times (it goes 0 to 5) while the found sensitivity is not
		          // positive. Each pass reloads the config and the device sensitivity before
		          // searching again.
		          while(sens[0] <= 0 && it++ <= 5){
		            config = ConfigManager.getConfig();
		            //update sensitivity value from device
		            ConnectionManager.updateSensFromDevice();
		            sens[0] = config.phn.refIntSensA;
		            ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		            //sensitivity search
		            currentSens = 3*sens[0];
		            sens[0] = findSensitivity(Board.A);
		            if(checkStopMeasurement(baseProcess)) return;
		          }
		        }
		        // Only exactly zero stops the measurement. A negative result left after the
		        // retries falls through and is stored.
		        if (sens[0] == 0) {
		          ConfigManager.printMessage(eStat.ERR_DETECT_REF_SENS,Board.A);
		          parent.stopMeasurement();
		          checkStopMeasurement(baseProcess);
		          return;
		        }
		        ConfigManager.printMessage(eStat.DONE_DETECT_REF_SENS,Board.A,config.frequency, sens[0], System.currentTimeMillis() - start3);
		        config.phn.setSens(Board.A, sens[0]);
		      }
		      if (config.amp.xCorr() && config.phn.refB_autoSensDetect) { // automatic sensitivity detect will be started
		        long start3 = System.currentTimeMillis();
		        ConfigManager.printMessage(eStat.START_DETECT_REF_SENS,Board.B);
		        if(config.phn.references[1].type.isExternal()){
		          sens[1] = findSensitivity(Board.BOTH);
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
		              // Internal reference B reads FM_SENS and divides it by the calibration
		              // factor. A reply that is not a number leaves sens[1] unchanged, so the loop
		              // retries.
		              sens[1] = Double.parseDouble(ConnectionManager.sendQuery(Query.FM_SENS, null))/ fact;
		            }catch (NumberFormatException nfe){
		            }
		            config.phn.refIntSensA = sens[0];
		            config.phn.refIntSensB = sens[1];
		            ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
		            //sensitivity search
		            currentSens = 3*sens[1];
		            sens[1] = findSensitivity(Board.BOTH);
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
		      ConnectionManager.sendCommand(Board.A,Cmd.VTUNE,String.format("%.1f",config.phn.getvTuneMin(Board.A)));

		      
		      //use fixed attenuation, then adjust attenuation for both channels using Board.A
			      if ( config.phn.autoAtt && ! (CurrentStatus.validA) ) {
			        long start3 = System.currentTimeMillis();
			        Log.i("* adjust input attenuation");
			        ConfigManager.printMessage(eStat.START_ADJUST_INATT,Board.NONE);
			        // The attenuation is found once on board A and then applied to both boards. A
			        // result of -1.0 marks a failure.
			        double tempAttenuation = adjustInputAttenuation_new(Board.A,minimal.clone());
			        if(checkStopMeasurement(baseProcess)) return;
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
			      ConnectionManager.sendCommand(Board.BOTH,Cmd.IN_ATT,String.format("%.1f",config.phn.attenuation));
			      
		      /******************************************/
		      /********    READ BEAT   ********/
		      /******************************************/      
		      Log.i("* read beat");
		      double pp[];
		      if (config.amp.xCorr()) {
		        pp = performBeatRead(Board.BOTH,minimal.clone(),true,0);
		        // A value of -2.0 in pp marks a channel with no overlap. It is reported, but the
		        // measurement only stops on the checks below.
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
		      // Converts the beat amplitude to dB. For example, pp = 1 gives 10*log10(2.5), about
		      // 4.0 dB, and pp = 0.02 gives about -34 dB, which falls below the -30 limit.
		      beat[0] = 10*Math.log10(Math.pow(pp[0], 2)*2.5);// pp[0] and pp[1] are only the Beat results
		      beat[1] = 10*Math.log10(Math.pow(pp[1], 2)*2.5);// pp[0] and pp[1] are only the Beat results
		      /** check for beat amplitude to be not to low */
		      if (beat[0] < -30 || (beat[1] < -30 && config.amp.xCorr())) {
		        if (beat[0] < -30) {
		          ConfigManager.printMessage(eStat.ERR_DETECT_BEAT,Board.A);
		        }else{
		          ConfigManager.printMessage(eStat.ERR_DETECT_BEAT,Board.B);
		        }
		        ConfigManager.printMessage(eStat.STOP_MEASUREMENT_PROCESS,Board.NONE);
		        parent.stopMeasurement();
		        if(checkStopMeasurement(baseProcess))return;
		      }
		        ConnectionManager.sendCommand(Board.NONE,Cmd.SELECT_ANALOG_BOARD,"A");
		        // The beat is reported as pp / 2, on board A selected just before.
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
		      // Stops for any non-positive beat, including the -2.0 no-overlap marker. Channel B
		      // counts only in cross-correlation.
		      if (pp[0] <= 0 || (pp[1] <= 0 && config.amp.xCorr())){
		          parent.stopMeasurement();
		          checkStopMeasurement(baseProcess);
		          return;
		      }
		      if(checkStopMeasurement(baseProcess)) return;
		      Log.i("* locking process");
		      ConfigManager.printMessage(eStat.START_LOCK_PROCESS,Board.BOTH);
		      
		        if (!performLock(config.amp.xCorr() ? Board.BOTH : Board.A,pp[0],pp[1])) {
		          parent.stopMeasurement();
		          if(checkStopMeasurement(baseProcess)) return;
		        }
		        /**   DETECT SATURATION    **/
		        Log.i("* check saturation");
		        Log.i("---------------------------------------------------------   USE "+minimal);
		        // During calibration the highpass filter and LNA gain come from CalibManager.
		        // Otherwise the gain is adjusted automatically from the minimal settings.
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
		      levelAdjust = true;
		      levelAdjustment[0] = beat[0]+mirrorCorrection;
		      levelAdjustment[1] = beat[1]+mirrorCorrection;
		      
		      // correct the level by the prescaler division
		      if ((ConnectionManager.getCurrentDevice().getAnalogBoard()==APDevice.AnalogBoard.ANALOG_1F) || (ConnectionManager.getCurrentDevice().getAnalogBoard()==APDevice.AnalogBoard.ANALOG20G_1B))
		      {
		    	  // On 1F and 20G_1B boards the level is lowered by the prescaler division. For
		    	  // example, a prescaler of 2 subtracts 20*log10(2), about 6.02 dB.
		    	  double pre = ConnectionManager.getPrescaler();
		    	  levelAdjustment[0] = levelAdjustment[0]-20*Math.log10(pre);
		    	  levelAdjustment[1] = levelAdjustment[1]-20*Math.log10(pre);
		      }
		      
		      /******   MEASUREMENT LOOP    *****/
		      boolean first = true;
		      // Always runs at least once. It repeats while continuousMeasurement stays set and no
		      // stop is requested.
		      while (first||ConfigManager.continuousMeasurement) {
		        first = false;
		        if(checkStopMeasurement(baseProcess)) return;
		        APAxes axes = new APAxes(xL, yL, ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG, ISample.eScale.LIN, null, null);
		        PlotInfo pi = new PlotInfo(PlotMeasurementType.AMPLITUDE_NOISE, loopFnA, config.frequency, ConfigManager.beatPower, ConnectionManager.getCurrentGain(), config.nAver, config.nCorr, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, false, 0,0);
		        double[][] readData = readFFTSamples(config.amp.xCorr() ? Board.BOTH : Board.A,true,pi);
		        double[][] shadowData = getLastFFTSamplesShadow();
		        if(checkStopMeasurement(baseProcess)) return;
		        
		        if(CalibManager.isCalibrating()){
		        	// Calibration traces are named after the board and gain, for example
		        	// "calBoth20dB".
		        	pi.name =String.format("cal%s%.0fdB",config.amp.xCorr()?"Both":"A",CalibManager.useGain);
		        }
		        
		        ConfigManager.setTrace(readData, shadowData, false, pi,dBcpHzTrace,spurList);
		        if (ConfigManager.autoImport) ConfigManager.importTraceToPlots(15);
		      }

		    } catch (IOException ex) {
		      // a communication error ends the measurement like a regular finish
		    } finally {
		      // The GUI is enabled again and the shadow trace cleared on every exit, including the
		      // early returns.
		      ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
		      ConfigManager.setShadowTrace(null, ISample.eUnit.dBc_p_Hz);
		    }
		    measSuccessful = true;
		    NamedPipe.measurementSuccessFul=true;
		    ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS,Board.NONE,(System.currentTimeMillis() - start));
		    
	  }
    
}
