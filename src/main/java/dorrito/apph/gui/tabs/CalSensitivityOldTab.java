package dorrito.apph.gui.tabs;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.calibration.Calibrator;
import dorrito.apph.data.calibration.SensitivityCalibratorManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APButton;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CalSensitivityOldTab extends Tab {
	
	private static final long serialVersionUID = 5324629655473262746L;

	private JPanel calPanel; 
	private JPanel timePanel;

	private XYSeries timeASeries;
	private XYSeries timeBSeries;

	private JTextField sensAText;
	private JTextField sensBText;
	private JTextField freqText;
	private JTextField ppmText;
	private APButton startButton;
	private JFreeChart timeChart;
	
	public CalSensitivityOldTab(Gui _p) {
		super(_p);
		adaptGUI();
	}
	
	private void adaptGUI() {
		this.removeAll();
		this.add(getCalibrationPanel(), "grow, push");
	}

	private JPanel getCalibrationPanel() {
		if (calPanel == null) {
			calPanel = new JPanel(new MigLayout("insets 5","",""));
			// Reference, sensitivity buttons
			sensAText = new JTextField("200");
			sensAText.setHorizontalAlignment(JTextField.RIGHT);
			sensBText = new JTextField("200");
			sensBText.setHorizontalAlignment(JTextField.RIGHT);
			freqText = new JTextField("tbd");
			
			ppmText = new JTextField("tbd");
			ppmText.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if( Calibrator.getSingleCal()!=null ){
						// An unparsable entry keeps the current ppm. The value only changes when a
						// single calibration already exists.
						double ppm = Helper.str2Double(ppmText.getText(), Calibrator.getSingleCal()[7]);
						Calibrator.getSingleCal()[7] = ppm;
					}
				}
			});
			freqText.setEnabled(false);
			startButton = new APButton("Start Calibration");
			calPanel.add(getSensPlotPanel(), "grow, push, spanx, wrap");

			calPanel.add(new JLabel("Sensitivity A"),"right");
			calPanel.add(sensAText, "w 120!");
			calPanel.add(new JLabel("Hz/V @ 100MHz"), "wrap");
			calPanel.add(new JLabel("Sensitivity B"),"right");
			calPanel.add(sensBText, "w 120!");
			calPanel.add(new JLabel("Hz/V @ 100MHz"), "wrap");
			
			calPanel.add(new JLabel("Frequency"), "right");
			calPanel.add(freqText, "grow");
			calPanel.add(new JLabel("MHz"), "wrap");

			calPanel.add(new JLabel("->"), "right");
			calPanel.add(ppmText, "grow");
			calPanel.add(new JLabel("ppm"), "wrap");

			calPanel.add(startButton, "growx, push, span, top, wrap");

			startButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The calibration runs off the event thread because it blocks for the whole
					// sweep. The static running flag is what lets a second press stop it.
					new Thread(new Runnable() {
						@Override
						public void run() {
							performCalibration();
						}
					},"SensitivityCalibrationDialog.measureButton").start();
				}
			});
		}
		return calPanel;
	}

	private static boolean running = false;

	//1. block measurements
	//2. enable reference
	//3. Measure Sensitivity for board A
	//4. Measure Sensitvity for board B
	//5. Measure Frequency as accurate as possible
	//6. Calculate Sensitivity and Frequency
	//7. Write values to the AP-PH
	//8. save values to disk
	//9. unblock measurements
	private void performCalibration() {	
		// A second press while running only clears the flag; the loops in measSensitivity poll
		// running and return early. It leaves the APSIN and the blocking to the running thread.
		if ( running ) {
			running = false;
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
			return;
		}
		// Blocking is set first so no new periodic measurement starts while the running one is
		// being stopped.
		ThreadManager.periodicMeasurementsBlocked = true;
		int count = 20; // try 20 times maximum every 50 ms to stop the measurement -> about 1 second
		try{
			while (ThreadManager.isMeasurementRunning()) {
				ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {}	
				Log.i("waiting to stop measurement thread");
				if(count--<=0)
					break;
			}
			// The calibration is abandoned if the periodic measurement is still running after
			// about 1 s. The outer finally still unblocks it.
			if(ThreadManager.isMeasurementRunning())
				return;

			Config config = ConfigManager.getConfig();
			ConnectionManager.enableReference(config.phn.references[0]);
			ConnectionManager.enableReference(config.phn.references[1]);
			{
				running = true;
				startButton.setText("Stop");

				try {
					ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.STARTED_MEASUREMENT);
					ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
						
					if(Calibrator.selectedAPSIN == null || !Calibrator.selectedAPSIN.isValid()) {
						Calibrator.userSelectAPSIN();
						if(Calibrator.selectedAPSIN == null || !Calibrator.selectedAPSIN.isValid()) {
							JOptionPane.showMessageDialog(Gui.gui, "No APSIN selected in '4. Cal:FINAL' selected", "No APSIN", JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
						
					boolean rawAvailable = APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(), "0.4.33beta8");
					if(!rawAvailable) {
						int ret = JOptionPane.showConfirmDialog(Gui.gui, "Do you want to clear the ppm calibration on the instrument?", "Cleared ppm calibration needed", JOptionPane.YES_NO_CANCEL_OPTION);
						if( ret==JOptionPane.YES_OPTION ) { //set the calibration reference frequency to zero and write it to the instrument.
							Calibration cal = new Calibration(ConnectionManager.getCalibrationTable(false));
							cal.initSingleCalibration();
							ConnectionManager.sendCalibrationTable(cal.convertToString(false), false);
						} else if ( ret!=JOptionPane.NO_OPTION )//cancelled
							return;
					}
					//set APSIN on and setup the desired frequency
					ConnectionManager.setAPSIN(Calibrator.selectedAPSIN.getIPAddressAsString(), 100.0e6, 0.0, true);
					ConfigManager.getConfig().frequency = 100.0e6;
					ConfigManager.beatValid = true;
					ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ, "100e6");
					ConnectionManager.sendCommand(Board.BOTH, Cmd.RF,   "ON");
					//Measure sensitivity for board A and B
					{
						Log.i("Measuring A Board");
						this.measSensitivity(Board.A);
						Log.i("Measuring B Board");
						this.measSensitivity(Board.B);
					}
					//Measure frequency and ppm
					{
						if(!running) return;
						measPPM();
					}
					{//convert to single calibration format
						double sensA = Helper.parseDouble(sensAText.getText(), -1.0);
						double sensB = Helper.parseDouble(sensBText.getText(), -1.0);
						double ppm = Helper.parseDouble(ppmText.getText(), 0);
						// Slot 7 holds the ppm and slots 8/9 hold sensitivity A/B. A text that
						// fails to parse gives a sensitivity of -1, which sendSensitivity rejects.
						Calibrator.setSingleCal(new double[]{0,0, 1,1,1,1,  1,ppm,sensA,sensB});
					}
					if(!running) return;
					sendSensitivity();
					getPlotPanel().saveChartToFile_png(new File(FileManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "intSens.png")), timeChart, timePanel.getSize());
				} finally {
					ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.STOPPED);
					running = false;
					startButton.setText("Start Calibration");
				}
			}
		} finally {
			if(Calibrator.selectedAPSIN!=null && Calibrator.selectedAPSIN.isValid())
				ConnectionManager.setAPSIN(Calibrator.selectedAPSIN.getIPAddressAsString(), 100.0e6, 0.0, false);
			//unblock periodic measurements
			ThreadManager.periodicMeasurementsBlocked = false;
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
			ConnectionManager.closeAPSIN();//close open query of the APSIN
		}   
	}
	
	private void measPPM(){
		if(!ConnectionManager.isConnected()) return;
		
		try {
			double freq = 0;
			double fExp = 100.0e6; //expected frequency
			double alpha = 0.1;
			int nAvg = 5; //average over 5 measurements
			for(int i=0;i<5;i++){
				ConnectionManager.sendCommand(Board.A, Cmd.FREQ_EXEC, "");
				ConnectionManager.sendQuery(Query.ERR_ALL);
				// Firmware from 0.4.33beta8 on offers a raw frequency query that ignores the
				// stored ppm calibration. Older firmware needs the calibration cleared first, as
				// offered in performCalibration.
				boolean rawAvailable = APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(), "0.4.33beta8");
				Query q = rawAvailable ? Query.CALC_FREQ_RAW : Query.CALC_FREQ;
				String result = ConnectionManager.sendQuery(q, null, 3000);
				double f = Helper.parseDouble(result, fExp);
				// Readings outside ±10% of 100 MHz, or unparsable ones, count as exactly 100 MHz
				// and so pull the ppm toward 0. For example, five readings averaging 100000050 Hz
				// give 0.5 ppm.
				freq += f>0.9*fExp && f<1.1*fExp ? f : fExp;
			}
			freq /= 5.0;
			double ppm = (freq-fExp)/fExp * 1e6;
			if( Calibrator.getSingleCal()!=null )
				Calibrator.getSingleCal()[7] = ppm;
			//update fields
			freqText.setText(String.format("%.6f", freq/1e6));
			ppmText.setText(String.format("%.1f", ppm));
			ppmText.setBackground(new JTextField().getBackground());
		} catch(Exception e){
			Log.exception(e);
			ppmText.setBackground(Color.red);
		}
	}

	public JPanel getSensPlotPanel() {
	    //Setup fixed frequency plot
		if (timePanel == null){

			timePanel = new JPanel();

			timeASeries = new XYSeries("Time Series 1");
			timeASeries.setMaximumItemCount(1024);
			timeBSeries = new XYSeries("Time Series 2");
			timeBSeries.setMaximumItemCount(1024);
			XYSeriesCollection timeData   = new XYSeriesCollection();

			try {
				timeData.addSeries(timeASeries);
				timeData.addSeries(timeBSeries);
			}catch(Exception e) {
				e.printStackTrace();
			}
			timeChart = ChartFactory.createXYLineChart(
					"",
					"",
					"",
					timeData,
					PlotOrientation.VERTICAL,
					true,
					true,
					false);
			ConfigManager.colorizeChart(timeChart);
			NumberAxis timeXAxis = new NumberAxis("Voltage [V]");
			NumberAxis timeYAxis = new NumberAxis("Beat Frequency [Hz]");

			timeYAxis.setAutoRange(true);
			timeChart.getXYPlot().setDomainAxis(timeXAxis);
			timeChart.getXYPlot().setRangeAxis(timeYAxis);
			
			timePanel.setLayout(new BorderLayout());
			timePanel.add(new ChartPanel(timeChart), BorderLayout.CENTER);
			
			SensitivityCalibratorManager.register100MSeries(timeASeries, timeBSeries);
		}
		return this.timePanel;
	}
	
	private void setSensitivity(Board board, double sens) {
		// A zero or negative sensitivity means no measurement, and the field keeps its previous
		// value.
		if(sens<=0.0) return;
		if (board.contains(Board.A)) { sensAText.setText(String.format("%.1f", sens)); }
		if (board.contains(Board.B)) { sensBText.setText(String.format("%.1f", sens)); }
	}
	
	/** 
	 * sets the PN sensitivity of a board by an automatic sensitivity measurement routine
	 * 1. sweep from minVTune to maxVTune in 45 steps
	 * 2. determine local slope around the minimum beat frequency
	 */
	@SuppressWarnings("unused")
	protected void measSensitivity (Board board) {
		if(!ConnectionManager.isConnected()) return;
		
		//local variables
		double vTuneMin = ConnectionManager.getCurrentDevice().getMinISVolt();
		// The top 2 V of the device's tuning range are left out of the sweep.
		double vTuneMax = ConnectionManager.getCurrentDevice().getMaxISVolt()-2;
		double outSens = 0;
		//build up arrays
		double Nsteps = 45;
		double tuneStep = (vTuneMax-vTuneMin) / Nsteps;
		// This evaluates to Nsteps+1 = 46 points, including both vTuneMin and vTuneMax.
		// Floating-point rounding in the division could drop it to 45.
		int N = (int)((vTuneMax-vTuneMin)/(tuneStep))+1;
		int factor = 64;
		double[] volt = new double[N];
		double[] freq = new double[N];
		//some internal configuration constants
		double fCarrier = 100e6;
		int div = 256;
		int samples = (int)Math.pow(2, 10);
		try {
			initializeDevice(Board.BOTH);
			//switch the board to PN
			ConnectionManager.setPath(board, Cmd.PN);
			//start with minimum tuning voltage and maximum LNA gain
			ConnectionManager.sendCommand(board, Cmd.FREQ , String.format("%.0f", fCarrier));
			ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", vTuneMin));
			ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, String.format("%.1f", 56.0));
			ConnectionManager.sendCommand(board, Cmd.IN_ATT,   "0");
			//read samples
			double[] temp = readFreq(board, samples, div, false, 0);
			if(temp==null)
				return;
			Log.i("First trying to find beat "+temp[1]);
			// At vTuneMin the first reading must show a beat before sweeping. Failing that, div is
			// raised first (it is already 256 here, so only samples grow) up to 2^20; after that
			// the method gives up without changing the field, since outSens is still 0.
			while(temp[1]<0){
				if(!running) return;
				
				freq[0] = temp[1];
				if(temp[1]<0){ //not triggering -> increase decimation or number of samples
					if(div<256) //increase decimation first
						div *= 2;
					else if(samples < (int)Math.pow(2, 20)) //then increase number of samples
						samples *= 2;
					else {//no beat frequency found
						Log.i("no beat found --> return with old value");
						setSensitivity(board, outSens);
						return;
					}
					Log.d("retry with div=%d, N=2^%d", div, Helper.log2(samples));
				}
				temp = readFreq(board, samples, div, false, 0);
				if(temp==null)
					return;
			}
			//now triggering at vTuneMin --> sweep up to vTuneMax now
			double minFreq1 = Double.MAX_VALUE;
			int index = 0;
			Log.i("Now sweepingvoltage ");
			for(int i=0;i<N;i++){
				if(!running) return;
				
				//get absolute tune voltage
				volt[i] = vTuneMin + i*tuneStep; //border cases v=vTuneMin and v=vTuneMax
				ConnectionManager.sendCommand(Board.BOTH, Cmd.VTUNE, String.format("%.1f", volt[i]));
				//read samples
				double[] inFreq = readFreq(board, samples, div, false, 0);
				if(inFreq==null)
					return;
				//increase / adapt samples until a significant frequency is found
				while(inFreq[1]<0){
					// The total oversampling factor is capped at 2048. Beyond that the point is
					// forced to 1 Hz / 1 period so the sweep can continue rather than stall.
					if(factor<2048){ //limit the total oversampling factor
						if(div<128){ //increase decimation first
							factor *= 2;
							div    *= 2;
							inFreq = readFreq(board, samples, div, false, 0);
							if(inFreq==null)
								return;
						} else if(samples<(int)Math.pow(2, 15))
						{ //then increase number of samples
							samples *= 2;
							factor  *= 2;
							inFreq = readFreq(board, samples, div, false, 0);
							if(inFreq==null)
								return;
						} else { //no beat found: override the frequency to leave the loop
							inFreq[1] = 1.0;
							inFreq[0] = 1.0;
						} 
					} else { //no beat found: override the frequency to leave the loop
						inFreq[1] = 1.0;
						inFreq[0] = 1.0;
					}
				}
				Log.i(" Vtune=%.1f V > Beat=%.1f Hz  factor=%d samples=%d div=%d  periods=%.1f", volt[i], inFreq[1], factor, samples, div, inFreq[0]);
				freq[i] = inFreq[1];
				
				//handle wrong beat frequencies: more than five times the last frequency is probably wrong!
				if(i>0 && (freq[i]/freq[i-1])>5.0 && freq[i]>1000.0)
					freq[i] = freq[i-1];
				
				if(freq[i]<minFreq1){//find absolute minimum of beat frequency
					minFreq1 = freq[i];
					index = i;
				}

				//adapt decimation again if more than 5 periods were found
				while(inFreq[0]>5.0 && factor>1){
					if(!running) return;
					
					//decrease the decimation by a factor of 2 --> reading is faster
					if(samples>(int)Math.pow(2, 10)){// decrease samples down to 2^10 samples
						samples /= 2;
						factor  /= 2;
					} else if(div>2){// then decrease decimation
						div     /= 2;
						factor  /= 2;
					}
					inFreq[0] /= 2.0;
				}
				//plot temp data
				double[][] tempPlot = new double[2][i+1];
				for(int k=0;k<tempPlot[0].length;k++){
					tempPlot[0][k] = volt[k];
					tempPlot[1][k] = freq[k];
				}
				setPlotData(board, tempPlot);
			}
			//set gain back to minimum and vtune to mid range
			ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, String.format("%.1f", 0.0));//cut power of LNA
			ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", 0.5*(vTuneMax-vTuneMin)));
			// At least 10 points on each side of the minimum are needed; otherwise the fixed 300
			// Hz/V is used.
			if(index>10 && index<N-10) {
				// The slope is taken over ±10 steps around the beat minimum. The frequencies are
				// added, not subtracted, because the beat frequency is unsigned and folds at the
				// minimum: one side is below the zero beat and the other above. It is averaged
				// with the ±9 estimate.
				outSens = (freq[index-10]+freq[index+10])/(volt[index+10]-volt[index-10]);
				outSens += (freq[index-9]+freq[index+9])/(volt[index+9]-volt[index-9]);
				outSens *= 0.5;
				Log.i(" Steps=%d index==%d df=%.1f  dV=%.1f  --> %.1f Hz/V", N, index, freq[index-10]+freq[index+10], volt[index+10]-volt[index-10], outSens);
			} else {
				// This fallback is also reached when the minimum sits at the sweep edges, for
				// example when no zero beat lies in the tuning range.
				outSens = 300; //return with standard sensitivity
			}
			// fCarrier is 100 MHz here, so the factor is 1; it keeps the result in Hz/V @ 100MHz
			// if the carrier changes.
			outSens = outSens * 100e6/fCarrier;//convert to sensitivity @ 100Mhz 
			setSensitivity(board, outSens);
		} catch (IOException e) {
			Log.exception(e);
		}
	}

	/*
	 * A helper function to initialize the boards and set all essential configurations.
	 * 1. Set the channel tuning voltage limits
	 * 2. Set the selected boards with the internal reference and RF on
	 * 3. Set both boards in an open loop
	 * 4. Select the AD-Filter 0
	 */
	public void initializeDevice(Board board) throws IOException {
		Config config = ConfigManager.getConfig();
		// set chn A specific parameters
		if(ConnectionManager.getCurrentDevice().isAPPH6000Family())
			ConnectionManager.sendCommand(Board.A, Cmd.VTUNE_MIN, String.format("%.1f", config.phn.getvTuneMin(Board.A)));
		ConnectionManager.sendCommand(Board.A, Cmd.VTUNE_MAX, String.format("%.1f", config.phn.getvTuneMax(Board.A)));
		if(board.contains(Board.A)) {
			ConnectionManager.sendCommand(Board.A, Cmd.REF_SELECT, "INT");
			ConnectionManager.sendCommand(Board.A, Cmd.RF,         "ON");
		}
		ConnectionManager.sendCommand(Board.A, Cmd.MODE, "OPEN");
		ConnectionManager.sendCommand(Board.A, Cmd.SELECT_ADFILTER, "0");
		
		// set chn B specific parameters
		if(ConnectionManager.getCurrentDevice().isAPPH6000Family())
			ConnectionManager.sendCommand(Board.B, Cmd.VTUNE_MIN, String.format("%.1f", config.phn.getvTuneMin(Board.B)));
		ConnectionManager.sendCommand(Board.B, Cmd.VTUNE_MAX, String.format("%.1f", config.phn.getvTuneMax(Board.B)));
		if(board.contains(Board.B)) {
			ConnectionManager.sendCommand(Board.B, Cmd.REF_SELECT, "INT");
			ConnectionManager.sendCommand(Board.B, Cmd.RF,         "ON");
		}
		ConnectionManager.sendCommand(Board.B, Cmd.MODE, "OPEN");
		ConnectionManager.sendCommand(Board.B, Cmd.SELECT_ADFILTER, "0");
		// Noise averaging is set to 1 only outside the 20G family.
		if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily())
			ConnectionManager.sendCommand(Board.NONE,  Cmd.NOIS_AVG, "1");
	}

	private void setPlotData(Board board, double[][] tempPlot){
		if (board.contains(Board.A))
			SensitivityCalibratorManager.plotData100MA(tempPlot);
		if (board.contains(Board.B))
			SensitivityCalibratorManager.plotData100MB(tempPlot);
	}

	/**
	 * returns the beat: 0=number of periods, 1=frequency (-1 = no beat), 2/3 the same for board B
	 */
	private double[] readFreq(Board board, int samples, int div, boolean plot, int domainToPlot) throws IOException{
		// Slots 0/1 hold periods and frequency for A, slots 2/3 for B. A value of -1 means no beat
		// was found.
		double[] outData = new double[]{-1,-1,-1,-1};		
		int bSamples = samples;
		int nChan = 2;
		double[][][] temp = readTimeSamples(bSamples, div, nChan);
		if(temp==null) return null;
		double[][] beatDataA = null; if(board.contains(Board.A)) beatDataA = temp[0];
		double[][] beatDataB = null; if(board.contains(Board.B)) beatDataB = temp[1];
		//now analyze the beat for both channels
		ThreadManager.sleepMs(500);
		double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();//sampling period
		if(board.contains(Board.A)) {
			int[] zIndA = Helper.findAllZeroCrossings_hyst(beatDataA[1], 15, 0.8*ConnectionManager.getCurrentDevice().getMinADCVolt(), 0.8*ConnectionManager.getCurrentDevice().getMaxADCVolt());
			// Two crossings make one period, so 7 crossings give 3 periods. At least 2 periods
			// (more than 1.0) are needed before a frequency is reported, otherwise the slot stays
			// -1.
			double nPeriodA = (zIndA.length-1)/2.0;
			if(nPeriodA>1.0) {
				double dpA = (zIndA[zIndA.length-1]-zIndA[0])/nPeriodA;
				outData[0] = nPeriodA;
				// dpA is the mean sample distance per beat period, since two zero crossings make
				// one period. The frequency is 1/((dpA-1)*ds), so the period comes out one sample
				// shorter than dpA.
				outData[1] = 1/((dpA-1)*ds); //beat is between half of the zero crossings --> f = 1 / timespan between 2 successive beat minima or maxima
			}
			Log.d("zero crossings: %.1f", nPeriodA);
		}
		if(board.contains(Board.B)) {
		int[] zIndB = Helper.findAllZeroCrossings_hyst(beatDataB[1], 15, 0.8*ConnectionManager.getCurrentDevice().getMinADCVolt(), 0.8*ConnectionManager.getCurrentDevice().getMaxADCVolt());
			double nPeriodB = (zIndB.length-1)/2.0;
			if(nPeriodB>1.0) {
				double dpB = (zIndB[zIndB.length-1]-zIndB[0])/nPeriodB;
				outData[2] = nPeriodB;
				outData[3] = 1/((dpB-1)*ds); //beat is between half of the zero crossings --> f = 1 / timespan between 2 successive beat minima or maxima
			}
			Log.d("zero crossings: %.1f", nPeriodB);
		}
		// For a B-only request the B results are copied into slots 0 and 1, so callers always read
		// slot 0/1 for a single board.
		if(board==Board.B) { //return results for only one device
			outData[0] = outData[2];
			outData[1] = outData[3];
			Log.i(outData[2]+" "+outData[3]);
		}
		return outData;
	}
	protected double[][][] readTimeSamples(int _samples, int div, int readTimeChannels) throws IOException{
		if(div<1)			div = 1;
		while(div<readTimeChannels) 	div *= 2;
		// The sampling period is taken before div is clamped to 256, so time stamps for a
		// requested div above 256 use the unclamped value.
		double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		int samples = _samples;
		if(div>256) {
			Log.w("Requested div=%d. Going down to div=256.", div);
			div = 256;
		}
		// Devices outside the 20G family are capped at 2^17 samples, 20G devices at 2^23.
		if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily() && samples>Math.pow(2,17)){
			Log.w("Too many samples requested. Going down to 2^17 samples.");
			samples = (int) Math.pow(2, 17);
		} else if( samples>Math.pow(2, 23)){
			Log.w("Too many samples requested. Going down to 2^23 samples.");
			samples = (int) Math.pow(2, 23);
		}
		double[][][] outData = new double[readTimeChannels][2][samples];
		
		byte[] inData = new byte[2*samples*readTimeChannels];//read in data as bytes with 2 bytes per value
		
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_SAMP, String.format("%d", samples));
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_DIV,  String.format("%d", div));
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_CHAN, String.format("%d", readTimeChannels));

		inData = ConnectionManager.sampleBytes(samples, div, readTimeChannels);
		if(inData==null) return null;
		// A short read is treated the same as no read; callers see null and abort the whole
		// measurement.
		if(inData.length<2*samples*readTimeChannels) return null;
		
		APDevice dev = ConnectionManager.getCurrentDevice();
		// Volts per ADC count: the full ADC voltage span divided by 2^ADCBits.
		double fact = (dev.getMaxADCVolt()-dev.getMinADCVolt())/(1<<dev.getADCBits());//factor
		double ord  = dev.getMinADCVolt();//offset
		
		boolean switched = !ConnectionManager.getCurrentDevice().isAPPH20GFamily();//Normal device has switched dual channels
		for(int i=0;i<samples;i++){ 
			for(int ch=0;ch<readTimeChannels;ch++) {
				int ub1 = inData[i*2*readTimeChannels+2*ch+0]&0xFF; //first byte
				int ub2 = inData[i*2*readTimeChannels+2*ch+1]&0xFF; //second byte
				// On devices outside the 20G family the channel order in the byte stream is
				// reversed, so channel 0 of the stream lands in the last output slot.
				int ind = switched ? readTimeChannels-1-ch : ch;
				outData[ind][0][i] = i*ds;
				// Each sample holds readTimeChannels little-endian unsigned 16-bit values, low
				// byte first, scaled linearly from the raw count onto the range
				// minADCVolt..maxADCVolt.
				outData[ind][1][i] = ((ub2<<8)+ub1)*fact + ord;
			}//get unsigned short
		}
		return outData;
	}

	protected void sendSensitivity() {
		if(!ConnectionManager.isConnected()) return;
		
		// Slots 8 and 9 hold sensA/sensB. A -1 from an unparsable text field blocks sending either
		// board's value.
		if(Calibrator.getSingleCal()[8]<0 || Calibrator.getSingleCal()[9]<0)
			return;
		ConnectionManager.sendCommand(Board.A, Cmd.INTERNAL_SENS, sensAText.getText());
		ConnectionManager.sendCommand(Board.B, Cmd.INTERNAL_SENS, sensBText.getText());
	}

	@Override
	public void setRefMeasurement(RefMeas refMeas) {
	}

	@Override
	public void userSavePlotToFile() {
		JOptionPane.showMessageDialog(Gui.gui, "This tab doesn't support saving.", "Saving not supported.", JOptionPane.INFORMATION_MESSAGE);
	}

}
