/*
 * Runs an amplitude-noise measurement. Both boards are put on the AM path, and the code finds an
 * input attenuation that keeps the averaged detector level inside a target window. It then adjusts
 * gain, reads averaged FFT spectra and hands them to the plot. measureFull is the only entry
 * point. Its steps run in a fixed order: setup, an optional saturation check, an optional
 * baseline, attenuation stepping, gain, then FFT. The amPeak1/amPeak2 levels are shared between
 * the attenuation search and the plot metadata, and the method writes the inherited levelAdjust,
 * levelAdjustment and measSuccessful state.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;
import dorrito.apph.version.APVersionControl;

import java.io.IOException;

public class AMMeasurement extends Measurement {

	/** Flag to enable plotting of non-frequency domain signals */
	private static final boolean PLOT_NONFREQ_DOMAIN = true;

	/* AM amplitude [V] */
	private double amPeak1 = 0;
	/**
	 * Averaged level for channel B, like amPeak1 for A. Both are reset before each read in the
	 * stepping loop and halved when written to the plot info as DC levels.
	 */
	private double amPeak2 = 0;
	
	/**
	 * Axis labels for the noise spectrum, used with a logarithmic x axis in Hz and a linear y axis
	 * in dBc/Hz.
	 */
	private static final String xL = "Frequency";
	private static final String yL = "Amplitude Noise";

	/**
	 * Constructor with parent.
	 * @param _parent A non-null reference to the measurement communication back-end class
	 */
	public AMMeasurement(MeasurementCommunication _parent) {
		super(_parent);
	}

	/**
	 * Carrier frequency search is off for this measurement, and the periodic frequency check below
	 * does nothing.
	 */
	@Override
	public boolean frequencySearchEnabled() { return false; }
	
	@Override
	public void periodicFrequencyCheck() { }
	
	@Override
	public void measureFull(boolean baseProcess) {		
		
		// Refreshes the settings before getConfig is read a few lines below.
		ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
		long start = System.currentTimeMillis();
		Log.i("AM-Measurement");

		double beat1 = 0;
		double beat2 = 0;
		Config config = ConfigManager.getConfig();
		boolean success = false;
		
		// The early returns on a stop request still pass through the finally clause, so the GUI
		// disabled here is re-enabled and the shadow trace is cleared.
		try {
			ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);
			//Initialization of the devices
			this.initializeDevice(Board.BOTH);	
			ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE, 0.0, 0.0, 0.0, 0.0);
			// Before any samples are read, both boards get the AM path, the high-pass off and LNA
			// gain 0, and both references are disabled.
			ConnectionManager.setPath(Board.BOTH,Cmd.AM);
			ConnectionManager.sendCommand(Board.BOTH,Cmd.FREQ, String.format("%.0f", 100e6));
			ConnectionManager.sendCommand(Board.BOTH,Cmd.HIGHPASS, "0");
			ConnectionManager.sendCommand(Board.BOTH,Cmd.LNA_GAIN, "0");
			ConnectionManager.disableReference(ConnectionManager.getCurrentDevice().getReference(Board.A));
			ConnectionManager.disableReference(ConnectionManager.getCurrentDevice().getReference(Board.B));
			amPeak1 = 0;
			
			// 2^15 = 32768 samples are read for the baseline and stepping reads; the saturation
			// check uses 2^13 = 8192.
			int pSamples = (int)Math.pow(2, 15);
			double dispMin = ConnectionManager.getCurrentDevice().getMinADCVolt();
			double dispMax = ConnectionManager.getCurrentDevice().getMaxADCVolt();
			double[][][] tempData;
			double inatt = 0;
			
			// The saturation search runs only when auto attenuation is set and the device is
			// neither an ANALOG_1F board nor in the 20G family; otherwise stepping starts from 0
			// dB.
			if(config.pn.adv.autoAtt && ConnectionManager.getCurrentDevice().getAnalogBoard() != AnalogBoard.ANALOG_1F && !ConnectionManager.getCurrentDevice().isAPPH20GFamily()){
				//Adjust Input Attenuator
				ConfigManager.printMessage(eStat.START_ADJUST_INATT, Board.NONE);
				inatt = 0;
				// Attenuation rises in 2 dB steps from 0 (0, 2, ..., 30) while either channel is
				// saturated. If 30 dB still saturates, inatt becomes 32 and the loop ends, which
				// the check below treats as failure.
				while(inatt<30.5){
					ConnectionManager.sendCommand(Board.BOTH,Cmd.IN_ATT, String.format("%.1f",inatt));
					ConfigManager.printMessage(eStat.DONE_ADJUST_INATT, Board.NONE, inatt, -1);
					int samples = (int) Math.pow(2, 13);
					tempData = this.readTimeSamples(samples, 1, 2);
					if (checkStopMeasurement(baseProcess)) return;
					ConfigManager.setTimeTrace(tempData[0], new APAxes("Time", "Peak", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax,1, false);
					if(config.getAdvMeasConfig().xCorr())ConfigManager.setTimeTrace(tempData[1], new APAxes("Time", "Peak", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax,2, false);
					Log.d("Adjust: Set Input Attenuator: "+inatt);
					if(isSaturated(tempData[0][1], 50) || isSaturated(tempData[1][1], 50))
						inatt+=2;
					else
						break;
				}
			}
			else
				inatt = 0;
			
			double zero1 = 0;
			double zero2 = 0;
			// On ANALOG_1F and ANALOG20G_1B boards a baseline is taken at 31.5 dB attenuation. The
			// mean of each channel's sample row 1 becomes the zero offset that is subtracted from
			// later levels.
			if(ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F || ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG20G_1B){
				//Get Baseline
				ConnectionManager.sendCommand(Board.BOTH,Cmd.IN_ATT, String.format("%.1f",31.5));
				int samples = pSamples;
				tempData = this.readTimeSamples(samples,2, 2);
				if (checkStopMeasurement(baseProcess)) return;
				for(int i = 0; i<tempData[0][1].length; i++){
					zero1 += tempData[0][1][i];
					zero2 += tempData[1][1][i];
				}
				zero1 = zero1/(double)tempData[0][1].length;
				zero2 = zero2/(double)tempData[1][1].length;
				ConfigManager.setTimeTrace(tempData[0], new APAxes("Time", "Peak", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax,1, false);
				if(config.getAdvMeasConfig().xCorr())ConfigManager.setTimeTrace(tempData[1], new APAxes("Time", "Peak", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax,2, false);
				Log.i("Zero Levels ="+zero1+" and "+zero2);
			}
			
			// This is reached only with inatt at 32 from the saturation search. The measurement
			// ends unsuccessful, and the finally clause still re-enables the GUI.
			if(inatt>30.5){
				measSuccessful = false;
				ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis()-start);
				return;
			}
			//Step the input attenuator until the beat level is in range
			while(inatt>=0 && inatt<30.5){
				Log.d("Set Input Attenuator: "+inatt);
				ConnectionManager.sendCommand(Board.BOTH,Cmd.IN_ATT, String.format("%.1f",inatt));
				sleepMs(200);
				tempData = this.readTimeSamples(pSamples,2, 2);
				if (checkStopMeasurement(baseProcess)) return;
				ConfigManager.setTimeTrace(tempData[0], new APAxes("Time", "Peak", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax,1, false);
				if(config.getAdvMeasConfig().xCorr())ConfigManager.setTimeTrace(tempData[1], new APAxes("Time", "Peak", eUnit.s, eUnit.V, eScale.LIN, eScale.LIN, null, null), dispMin, dispMax,2, false);
				amPeak1 = 0;
				amPeak2 = 0;
				// The level is the plain mean of sample row 1, not a peak search. A mean of zero
				// gives log10(0) = -Infinity below, which is under both windows, so the
				// attenuation is lowered.
				for(int i = 0; i<tempData[0][1].length; i++){
					amPeak1 += tempData[0][1][i];
					amPeak2 += tempData[1][1][i];
				}
				amPeak1 = amPeak1/(double)tempData[0][1].length;
				amPeak2 = amPeak2/(double)tempData[1][1].length;
				
				Log.i("AM Peak  Levels ="+amPeak1+" and "+amPeak2);
				
				// The level in dB is 10·log10(V²·10); for example, 0.1 V gives 0.01·10 = 0.1,
				// which is -10 dB. Baseline boards subtract the offset first and accept levels
				// from -50 to 5 dB.
				if(ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1F || ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG20G_1B){
					amPeak1 = amPeak1-zero1;
					amPeak2 = amPeak2-zero2;
					//Calculate beat position
					beat1 = 10.0 * Math.log10(amPeak1*amPeak1 * 10);
					beat2 = 10.0 * Math.log10(amPeak2*amPeak2 * 10);
					Log.d("Beat="+beat1+" dBm with Att="+inatt+" dB");
					if(beat1 > -50 && beat1 < 5)
						break;
					else if (beat1>-5)
						inatt=inatt+0.5;
					else
						inatt=inatt-0.5;
				}
				else {
					//Calculate beat position
					beat1 = 10.0 * Math.log10(amPeak1*amPeak1 * 10);
					beat2 = 10.0 * Math.log10(amPeak2*amPeak2 * 10);
					Log.d("Beat="+beat1+" dBm with Att="+inatt+" dB");
					// Other boards accept -20 to -5 dB. Outside the window, attenuation moves by
					// 0.5 dB. For example, 0.2 V gives 10·log10(0.4) ≈ -4.0 dB, which is above -5,
					// so inatt rises. The loop also ends once inatt drops below 0 or reaches 30.5.
					if(beat1 > -20 && beat1 < -5)
						break;
					else if (beat1>-5)
						inatt=inatt+0.5;
					else
						inatt=inatt-0.5;
				}
			}
			
			// The chosen attenuation is stored in the config. If no setting fell inside the
			// window, the value here lies outside the range of 0 up to 30.5.
			config.pn.adv.att = inatt;
			ConnectionManager.sendCommand(Board.NONE,Cmd.SELECT_ANALOG_BOARD, "A");
			ConfigManager.printMessage(eStat.DONE_DETECT_AM_PEAK, Board.A, config.frequency, ConnectionManager.getCurrentGain(),beat1);
			if(config.getAdvMeasConfig().xCorr())ConfigManager.printMessage(eStat.DONE_DETECT_AM_PEAK, Board.B, config.frequency, ConnectionManager.getCurrentGain(),beat2);
			Log.d("peak: %.5fV, beat: %.2fdBm\n", amPeak1, beat1);
			//Adjust LNA stage
			ConnectionManager.sendCommand(Board.BOTH,Cmd.HIGHPASS, "1");
			sleepMs(700);
			adjustGain(Board.BOTH, new MeasurementSettings(pSamples, 1, 2));
			
			//Takes mirror calibrations into account.
			ConfigManager.setCalTable(ConnectionManager.getCalibrationTable(false));

			// A fixed 6 dB term plus the per-channel AM calibration is added to each beat level;
			// the sums go into the inherited levelAdjustment array, flagged by levelAdjust.
			double mirrorCorrection = 6;
			
			levelAdjust = true;
			levelAdjustment[0] = beat1+mirrorCorrection+ConfigManager.calibrationAMA;
			levelAdjustment[1] = beat2+mirrorCorrection+ConfigManager.calibrationAMB;

			//Do a FFT calculation (DFT) for the input noise signals.
			double[][] measData = null;
			final APAxes axes = new APAxes(xL,yL,eUnit.Hz,eUnit.dBc_p_Hz,eScale.LOG,eScale.LIN,null,null);
			// The plot metadata carries the halved averaged levels as DC levels; frequencies and
			// total time are left at zero, and the sensitivities at NaN.
			final PlotInfo pi = new PlotInfo(PlotMeasurementType.AMPLITUDE_NOISE,
					0.0,									//Measured phase noise frequency [Hz]
					0.0,									//Set generator frequency [Hz]
					ConfigManager.beatPower,				//Measured power [dBm]
					ConnectionManager.getCurrentGain(),		//Gain [dB]
					config.an.avg.nCor, config.an.avg.nCor,			//Cross-correlations, side
					axes,									//Axes
					this.amPeak1/2.0,							//DC level channel A [V]
					this.amPeak2/2.0,							//DC level channel B [V]
					Double.NaN, Double.NaN,					//Sensitivity A, B
					0.0,									//Total measurement time [s]
					false,									//Pulsed
					0.0, 0.0, 0.0,							//Pulse rate, width, duty cycle
					ConnectionManager.getCurrentDevice().getSerial(),		//Device serial
					ConnectionManager.getCurrentDevice().getFirmwareVersion(),	//Device firmware
					ConnectionManager.getCurrentDevice().getFullName(),		//Device description
					APVersionControl.getVersionString());	//GUI version
			
			// Spectra come from both boards when cross-correlation is on, else from board A only,
			// using the configured correlation and averaging counts. The shadow data is fetched
			// before the stop check.
			measData = readFFTSamples(config.getAdvMeasConfig().xCorr() ? Board.BOTH : Board.A, false, pi, config.an.avg.nCor, config.an.avg.nAvg);
			double[][] shadowData = getLastFFTSamplesShadow();
			if (checkStopMeasurement(baseProcess)) return;

			ConfigManager.setTrace(measData, shadowData, false, pi, spur2List);
			// success turns true only after the trace is set. An IOException skips this step, so
			// measSuccessful reports failure.
			success = true;
		}
		catch(IOException e) { Log.exception(e); }
		finally {
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
			ConfigManager.setShadowTrace(null, eUnit.dBc_p_Hz);
		}
		
		// This line is reached only when the try block completes or throws an IOException. Returns
		// on a stop request skip both this assignment and the done message.
		measSuccessful = success;
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis()-start);
	}
}
