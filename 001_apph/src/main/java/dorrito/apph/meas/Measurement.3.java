package dorrito.apph.meas;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.GuiUpdate;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.Staging;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.data.spur.SpurDetector;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.version.APVersionControl;
import dorrito.cm.device.APDevice;
import dorrito.cm.device.APDevice.MeasurementType;
import dorrito.cm.manager.ConnectionManager.Board;
import dorrito.cm.utility.eStat;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.math.complex.Complex;

/**
 * This class controls the measurement. Performs a measurement with the given
 * parameter.
 */
public abstract class Measurement {

	public MeasurementCommunication parent;
	protected List<Spur2> spur2List;
	private double[][] oldNoisefloorData;
	
	/**
	 * This call triggers a new measurement and calculates the phase noise spectrum.
	 * 
	 * The general principle is that a final FFT size is determined and the optimum FPGA configuration
	 * (how many stages with which correlation/down sampling factor) is computed. 
	 * The computation time is estimated at this point.
	 *
	 * @param board
	 * @param plotFlag
	 * @param plotInfo
	 * @param nAver
	 * @param nAverageGUI
	 *
	 * @return dataPlot
	 * @throws IOException
	 */
	protected double[][] readFFTSamples(Board board, boolean plotFlag,
			final PlotInfo plotInfo, int nAver, final int nAverageGUI)
			throws IOException {
		// The correlator needs at least this firmware. Older devices stop the measurement and get
		// null.
		if (!APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler
				.getCurrentDevice().getFirmwareVersion(), "0.4.14beta6")) {
			// firmware too old for the correlator
			parent.stopMeasurement();
			return null;
		}
		// new measurement method starting with FPGA2A
		if (ConnectionHandler.getCurrentDevice().hasFPGA2AorHigher()) { 
			// Devices with FPGA2A or newer use the separate path, and none of the setup below
			// applies to them.
			return readFFTSamples100M(board, plotFlag, plotInfo, nAver, nAverageGUI);
		}
		
		boolean xCorr = board.contains(Board.B);

		ConnectionHandler.measurementMillis = 0;

		ConfigManager.refreshConfig(GuiUpdate.ALL);
		Config config = ConfigManager.getConfig();
		double minOffset = config.getOffsetMin();
		double maxOffset = config.getOffsetMax();
		// A detected pulse limits the highest offset to its rate.
		if (config.isPulseDetected()) {
			maxOffset = Math.min(maxOffset, config.getSigDetConfig().plsRt);
		}
		plotInfo.axes.xUnit = eUnit.Hz;

		// time measurement
		long timeStart = System.currentTimeMillis();
		
		// Compute the optimum setup:
		Staging staging = getStaging(minOffset, nAver, nAverageGUI);
		double[] stagesMinOffsets = staging.low;
		double[] stagesMaxOffsets = staging.high;
		int stagesCnt = staging.stages;
		final int fpgaStages = stagesCnt;
		// corrn is a copy, so the factor applied below does not change staging.nCorr, which the
		// correction values read later.
		int[] corrn = new int[9];
		System.arraycopy(staging.nCorr, 0, corrn, 0, 9);

        if (minOffset >= 10 && nAver > 1) {
        	// determine factor
        	staging.fact = nAver;
        
        	final int fPlot = staging.fact;
    		// The factor is capped so that fact*10 does not exceed minOffset; e.g. nAver=20,
    		// minOffset=100 gives 200/100 > 1, so fact becomes 10. The division is floating point
    		// because minOffset is a double.
    		if (fPlot*10/minOffset > 1)
    		{
    			staging.fact = (int) (minOffset / 10);
    		}
    		// and apply factor
        	for (int i = 0; i < corrn.length; i++) {
        		corrn[i] *= staging.fact;
        	}   
    		
        	// amend last stage: subdivide again for factor>=10:
        	if (staging.fact >= 10 && stagesCnt < 7) {
        		// insert new stage at the end
                stagesCnt++;
                // The appended stage correlates a tenth as often as the stage before it and reuses
                // that stage's FFT size. The stage before it now starts at five times its old
                // lower bound, and the new stage covers the gap from minOffset up to that bound.
                corrn[stagesCnt - 1] = corrn[stagesCnt - 2] / 10;
                staging.nFFT[stagesCnt - 1] = staging.nFFT[stagesCnt - 2];
                stagesMinOffsets[stagesCnt - 1] = minOffset;
                double newOffset = stagesMinOffsets[stagesCnt - 2] * 5;
                stagesMinOffsets[stagesCnt - 2] = newOffset;
                stagesMaxOffsets[stagesCnt - 1] = newOffset;        
        	}        	
		}
        
        //--------------------- stage range labels ---
    	final String[] stageRanges = new String[stagesCnt];
		for (int i = 0; i < stagesCnt; i++) {
			stageRanges[i] = String.format("%s-%s", Helper.f2S(stagesMinOffsets[i]), Helper.f2S(stagesMaxOffsets[i]));
			// Labels are padded to 13 characters so the stage log lines stay aligned.
			while (stageRanges[i].length() < 13) {
				stageRanges[i] = stageRanges[i] + " ";
			}
		}
		//------------Set FPGA Stages and Correlation -----------------
		ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_STAG
								.addParameter(String.format("%d", stagesCnt)));
		// One correlation command is sent per active stage, in order, after the stage count.
		if (stagesCnt >= 1) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR0
								.addParameter(String.format("%d", corrn[0])));
		if (stagesCnt >= 2) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR1
								.addParameter(String.format("%d", corrn[1])));
		if (stagesCnt >= 3) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR2
								.addParameter(String.format("%d", corrn[2])));
		if (stagesCnt >= 4) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR3
								.addParameter(String.format("%d", corrn[3])));
		if (stagesCnt >= 5) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR4
								.addParameter(String.format("%d", corrn[4])));					
		if (stagesCnt >= 6) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR5
								.addParameter(String.format("%d", corrn[5])));
		if (stagesCnt >= 7) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR6
								.addParameter(String.format("%d", corrn[6])));
		if (stagesCnt >= 8) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_CORR7
								.addParameter(String.format("%d", corrn[7])));
		//------------------ FFT sizes of the last stages
		if (stagesCnt >= 7) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_FFTSIZE6
								.addParameter(String.format("%d", staging.nFFT[6])));
		if (stagesCnt >= 8) ConnectionHandler
				.sendCommand(
						Board.NONE,
						SCPI.CMD_FPGA_FFTSIZE7
								.addParameter(String.format("%d", staging.nFFT[7])));
		
		ConnectionHandler.sendCommand(
				Board.NONE,
				SCPI.CMD_FPGA_CHAN
				.addParameter(xCorr ? "XCOR" : "A"));

		// allocate answer buffer:
		List<Complex[]> fSpec = new ArrayList<>();
		// One more slot than there are FPGA stages.
		for (int i = 0; i <= fpgaStages; i++) {
			fSpec.add(null);
		}

		APDevice device = ConnectionHandler.getCurrentDevice();

		// Averaging is split into nInLoop inner passes of fact correlations each; e.g. nAver=20
		// with fact=10 gives 2 passes, while fact=1 gives one pass per requested average.
		int nInLoop = nAver / staging.fact;
		List<Complex[]> fSpecAver = null;
		int[] ncor = new int[7];
		double[][][] cumuSumData = null;
		double[][] shadowData = null;
		double[][] dataAverage = null;
		double[] spectrumShadowOffset = new double[7];

		// <editor-fold defaultstate="collapsed" desc="Calculate estimated Measurement time">
		
		StringBuffer sb1 = new StringBuffer();
		sb1.append("readFFTSamples20G: ALL General measurement settings:");
		for (int i = 0; i < stagesCnt; i++) {
			sb1.append(String.format(
					"\n   stage%d %s (%d)  FFT_%d", 
					i, stageRanges[i], corrn[i], staging.nFFT[i] ));
		} 
		Log.i(sb1.toString());
		Log.d(sb1.toString());

		// sample period of the last fpga stage [ms]
		double dsLow = 1000 * Math.pow(10, Math.min(7, fpgaStages-1)) / device.getBaseSamplingRate();

		// time for complete FFT
		double timeLow = staging.nFFT[Math.min(7, fpgaStages-1)] * dsLow * staging.fact;

		// newer firmware (0.4.43b1)
		if (APVersionControl.isFirmwareNewerOrEqual(
				ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.43b1")) {
			// With this firmware the sample period is taken one decade lower per stage, and one
			// FFT block takes twice as long as before.
			dsLow = 1000 * Math.pow(10, Math.min(7, fpgaStages)) / device.getBaseSamplingRate();
			timeLow = staging.nFFT[fpgaStages-1] * dsLow * staging.fact * 2;
		}
		
		Log.i("ds=%.3f ms @FFT%d (%d stages) -> exp: %.3f ms x %d x %d   (fact=%d)",
				dsLow, staging.nFFT[fpgaStages-1], fpgaStages, timeLow, nInLoop, nAverageGUI, staging.fact);

		// Estimated total time = one block time × inner passes × GUI averages. It is used both for
		// the progress message and for the read timeout.
		double timeAll = timeLow * (nInLoop * nAverageGUI);
		Log.i("  -> %.3fs", timeAll / 1000);
		// </editor-fold>
		
		// check the tune voltage
		checkTune();
		config.frequency = SpurDetector.setFrequency;

		// <editor-fold defaultstate="collapsed" desc="Measurement">		
		long nextRefresh = System.currentTimeMillis(); // refresh DUTInfoTab
		int nOfAver = nAverageGUI;
		boolean firstLoop = true;
		for (int iAver = 1; iAver <= nOfAver; iAver++) {
			plotInfo.aver = iAver;

			// ------------------------------------------------------------
			for (int i = 0; i < nInLoop; i++) {
				// giter counts the correlations done so far and iter the planned total; their
				// ratio scales elapsed time into the remaining time estimate.
				int giter = ((iAver - 1) * nInLoop + i) * staging.fact;
				int iter = nAverageGUI * nInLoop * staging.fact;
				if (i == 0 && iAver == 1) {
					ConfigManager
							.printMessage(
									board == Board.BOTH ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT,
									Board.NONE, i * staging.fact, nInLoop * staging.fact, iAver - 1,
									nAverageGUI, (System.currentTimeMillis() - timeStart) / 1000.,
									timeAll / 1000);
				}
				
				// <editor-fold defaultstate="collapsed" desc="Refresh config and check settings. Prepare for next iteration:">
				ConfigManager.refreshConfig(GuiUpdate.ALL);
				// Changing the offset range in the GUI ends the inner loop early. firstLoop=false
				// then keeps this partial result out of dataAverage. With a pulse detected the
				// range is not compared, because maxOffset was clamped to the pulse rate.
				if (!config.isPulseDetected()
						&& (minOffset != config.getOffsetMin() || maxOffset != config.getOffsetMax())) {
					firstLoop = false;
					break;
				}				
				firstLoop = true;

				nInLoop = nAver / staging.fact;
				nOfAver = nAverageGUI;
				
				plotInfo.corr = (i + 1) * staging.fact;
				
				// </editor-fold>
								
				//------ Main work: measure FFT data and convert time to frequency series in FPGA --------------
				long measTime = System.currentTimeMillis();
				// The timeout is 1.2 times the estimated time of one pass, with a floor of 10 s.
				fSpec = ConnectionHandler.readMemAll20G(stagesCnt, Math.max(10000, 1.2 * timeAll / (nInLoop * nAverageGUI)), this);
				if (i == 0) {
					Log.i("readFFTSamples20G: Pure measurement time per corr: %.3fs", (System.currentTimeMillis() - measTime) / 1000.);
				}

				// On a short or missing reply the measurement is stopped, and the
				// checkStopMeasurement call below then returns null before fSpec is used.
				if (fSpec == null || fSpec.size() < fpgaStages) {
					parent.stopMeasurement();
				}

				// User has stopped the measurement!
				if (checkStopMeasurement(false)) {
					// return null if smth goes wrong or measurement is faulty
					return null;
				}

				// <editor-fold defaultstate="collapsed" desc="Calculate averaging, Shadow-Curve and correction values">
				if (fSpecAver == null) {
					// The first pass is kept by reference, so later passes write into the arrays
					// returned by that read.
					fSpecAver = fSpec;
				} else {
					// running average over the correlations
					Complex C5 = new Complex(i, 0);
					// Running mean: new = (spec + avg*i) / (i+1), so after pass i every earlier
					// pass carries weight 1/(i+1). This relies on the arrays of the first pass
					// being kept as fSpecAver and updated in place.
					Complex C6 = new Complex(1.0 / (i + 1), 0);
					
					for (int k = 0; k < fSpec.size(); k++) {
						Complex[] spk = fSpec.get(k);
						Complex[] sak = fSpecAver.get(k);
						for (int l = 0; l < spk.length; l++) {
							sak[l] = spk[l].add(sak[l].multiply(C5))
									.multiply(C6);
						}
					}
				}

				// Plot data is rebuilt during the first average, and on every later average only
				// once, after its last inner pass.
				if (iAver == 1 || i == nInLoop - 1) {
					cumuSumData = getPlotData(xCorr, plotFlag, fSpecAver, staging,
							minOffset, maxOffset, plotInfo, nAver,
							nAverageGUI);
				}

				// ------------Set Correction-Values
				if (iAver == 1) {
					for (int k = 0; k < 7; k++) {
						// Correction counts grow with the number of completed passes: pass i
						// covers (i+1) times the base correlations of each stage.
						ncor[k] = (i + 1) * staging.nCorr[k];
					}
					// User has stopped the measurement!
					if (checkStopMeasurement(false)) {
						// return null if smth goes wrong or measurement is
						// faulty
						return null;
					}

					if ((board == Board.BOTH) && (i == 0)) {
						// The shadow curve is computed only once, from the first cross-correlation
						// pass of the first average, and later passes only rescale it through
						// ncor.
						shadowData = shadowReverseCorrelation(cumuSumData[0],
								ncor, spectrumShadowOffset);
					}
					oldNoisefloorData = updateOldShadowCurve(shadowData, ncor, spectrumShadowOffset);

					cumuSumData = getPlotData(xCorr, plotFlag, fSpecAver,
							staging, minOffset, maxOffset, plotInfo,
							nAver, nAverageGUI);
					// GUI update
					plotInfo.totalMeasurementTime = TimeManager.getMeasurementTimeS();
					ConfigManager.setTrace(cumuSumData[0],
									getLastFFTSamplesShadow(), true, plotInfo, spur2List);
				}
				double timeNow = (System.currentTimeMillis() - timeStart) / 1000.;
				ConfigManager
						.printMessage(
								board == Board.BOTH ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT,
								Board.NONE, (i + 1) * staging.fact, nInLoop * staging.fact, iAver - 1,
								nOfAver, timeNow, timeNow / (giter + 1)
										* iter);
				ConfigManager.refreshConfig(GuiUpdate.ALL); 
				// </editor-fold>

				// -------check stuff
				if (ConfigManager.getSelectedMeasurementType() == MeasurementType.PN_MEASUREMENT) { // PN
					long now = System.currentTimeMillis();
					// The DUT info tab and tune voltages are refreshed at most once per second,
					// and always on the last pass.
					if (now - nextRefresh > 1000 || i == nInLoop - 1) {
						nextRefresh = System.currentTimeMillis();
						// update the DUT info tab and get the tune voltages
						double[] volts = updateDUTInfoTab();
						Log.i("readFFTSamples20G: Tune A/B = %.1f / %.1f V  \t ", volts[0], volts[1]);
						if (checkSaturation2(board)) {

						}
					}
				} else {
					// PPN
					checkSaturation(board);
				}
			}
			plotInfo.aver = iAver;
			plotInfo.corr = nAver;
			if (firstLoop) {
				// The mean over GUI averages is weighted by (iAver-1)/iAver, so each completed
				// average counts equally.
				dataAverage = Helper.averageInPlot(dataAverage, cumuSumData[0], (iAver - 1.0) / iAver);
			}
			
			// GUI update
			ConfigManager.setTrace(dataAverage,
					getLastFFTSamplesShadow(), true, plotInfo.createClone(), spur2List);
		}

		// -----------
		double timeTotal = (System.currentTimeMillis() - timeStart) / 1000.;
		ConfigManager
				.printMessage(
						board == Board.BOTH ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT,
						Board.NONE, nInLoop * staging.fact, nInLoop * staging.fact, nOfAver,
						nOfAver, timeTotal, timeTotal);

		// </editor-fold>
		return dataAverage;
	}

	/**
	 * This call performs a single measurement, without subdividing an FFT size
	 * into sub cycles.
	 *
	 * @param board
	 * @param FFTSize stage whose spectrum is returned
	 * @param center
	 * @return spectrum of the selected stage
	 * @throws IOException
	 */
    protected double[][] readSpectrum(Board board, int FFTSize, double center, PlotInfo plotInfo, int nAver, int nAverage) throws IOException {

    	ConnectionHandler.measurementMillis = 0;

    	ConfigManager.refreshConfig(GuiUpdate.ALL);
    	Config config = ConfigManager.getConfig();
    	double offsetMin = config.getOffsetMin();
    	plotInfo.axes.xUnit = eUnit.Hz;
    	Staging staging = getStaging(offsetMin, nAver, nAverage);
        // The stage count sent to the FPGA is one more than the index of the requested stage, so
        // every stage up to it is enabled.
        final int stageSpectrum = FFTSize + 1;

        final int[] corrSpectrum = {
            2, 2, 2, 1, 1, 1, 1, 1
        };
        // ----------------------------------all
        ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_STAG
                .addParameter(String.format("%d", stageSpectrum)));

        if (stageSpectrum>=1) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR0.addParameter(
                String.format("%d", corrSpectrum[0])));
        if (stageSpectrum>=2) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR1.addParameter(
                String.format("%d", corrSpectrum[1])));
        if (stageSpectrum>=3) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR2.addParameter(
                String.format("%d", corrSpectrum[2])));
        if (stageSpectrum>=4) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR3.addParameter(
                String.format("%d", corrSpectrum[3])));
        if (stageSpectrum>=5) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR4.addParameter(
                String.format("%d", corrSpectrum[4])));
        if (stageSpectrum>=6) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR5.addParameter(
                String.format("%d", corrSpectrum[5])));
        if (stageSpectrum>=7) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR6.addParameter(
                String.format("%d", corrSpectrum[6])));
        if (stageSpectrum >= 8) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_CORR7.addParameter(
                String.format("%d", corrSpectrum[7])));
        
        if (ConnectionHandler.getCurrentDevice().hasFPGA2AorHigher()) {
        	// On FPGA2A or newer, the middle stages get fixed FFT sizes in place of the computed
        	// ones.
        	staging.nFFT[1] = staging.nFFT[2] = staging.nFFT[3] = 4096;
        	staging.nFFT[4] = 2024;
        }
        if (staging.stages >= 1) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE0.addParameter(
                String.format("%d", staging.nFFT[0])));
        if (staging.stages >= 2) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE1.addParameter(
                String.format("%d", staging.nFFT[1])));
        if (staging.stages >= 3) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE2.addParameter(
                String.format("%d", staging.nFFT[2])));
        if (staging.stages >= 4) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE3.addParameter(
                String.format("%d", staging.nFFT[3])));
        if (staging.stages >= 5) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE4.addParameter(
                String.format("%d", staging.nFFT[4])));        
        if (staging.stages >= 6) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE5.addParameter(
                String.format("%d", staging.nFFT[5])));
        if (staging.stages >= 7) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE6.addParameter(
                String.format("%d", staging.nFFT[6])));
        if (staging.stages >= 8) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE7.addParameter(
                String.format("%d", staging.nFFT[7])));
        if (staging.stages >= 9) ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_FPGA_FFTSIZE8.addParameter(
                String.format("%d", staging.nFFT[8])));

    	ConnectionHandler.sendCommand(
    			Board.NONE,
    			SCPI.CMD_FPGA_CHAN
    			.addParameter(board.contains(Board.B) ? "XCOR" : "A"));
        
        Log.d("Staging: selected %d with factor %d (down to %s)", staging.stages,
        		staging.fact, Helper.f2S(staging.low[staging.stages-1]));
        for (int i = staging.stages-1; i >= 0; i--) {
        	Log.d("    stage %d: %s \t- %s\tFFT_%d - nCorr: %d",i, 
					Helper.f2S(staging.low[i]), Helper.f2S(staging.high[i]), staging.nFFT[i], staging.nCorr[i]);
        }

    	List<Complex[]> spectr = null;
    	// ----------------------------------------meas
    	config.frequency = SpurDetector.setFrequency;
    	// Fixed 20 s timeout for a single spectrum read.
    	spectr = ConnectionHandler.readMemAll20G(stageSpectrum, Math.max(10000, 20000), this);

    	// On a short reply the measurement is stopped, and the check below returns null.
    	if (spectr == null || spectr.size() < FFTSize) {
    		parent.stopMeasurement();
    	}

    	// User has stopped the measurement!
    	if (checkStopMeasurement(false)) {
    		// return null if smth goes wrong or measurement is faulty
    		return null;
    	}

    	// transfer to log scale
    	double[][] data = getPlotSpectrum(spectr, FFTSize, staging.nFFT, center, plotInfo);    	
    	readTimeSamples(32, 1, 2);    	
    	return data;
    }

    /**
     * Calculates an optimum stage 
     * 
     * @param minOffset
     * @param nAver
     * @param nAverage
     * @return
     */
    public static Staging getStaging(double minOffset, int nAver, int nAverage) {
    	return getStaging(minOffset, nAver, nAverage, true);
    }
 
    
    /**
     * Converts the FFT result of one stage into a frequency / log magnitude plot.
     */
    private double[][] getPlotSpectrum(final List<Complex[]> fft, int fft_stage,
    		int[] dtn, double center, PlotInfo plotInfo) {

    	try {
    		double[] AD7505clock = new double[1024 * 4];
    		int stage = fft_stage;
    		ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));

    		// Sampling rate of the stage
    		double freq0 = ConnectionHandler.getCurrentDevice().getBaseSamplingRate()
    				/ Math.pow(10, stage);

    		// On FPGA2A or newer, every stage after the first runs at half the decade rate.
    		if (ConnectionHandler.getCurrentDevice().hasFPGA2AorHigher() && (stage > 0)) {
    			freq0 /= 2;
    		}
    		// ----------------------------------------finding frequency
    		// step
    		for (int i = 0; i < (dtn[stage]); i++) {
    			// Bins are spaced linearly from 0 to the Nyquist frequency, half of freq0. The
    			// buffer holds 4096 entries, so dtn[stage] must not exceed that.
    			AD7505clock[i] = 0.5 * i * freq0 / (dtn[stage] - 1);
    		}

    		// --------------------------place fft in plot (only if valid)
    		int k = 0;
    		// Skips bins below zero; with the formula above none are negative, so k stays 0.
    		while (AD7505clock[k] < 0) {
    			k++;
    		}

    		double[][] data = new double[2][dtn[stage] - k];
    		Complex[] fftResult = fft.get(stage);
    		for (int i = k; i < dtn[stage]; i++) {
    			data[0][i - k] = AD7505clock[i];
    			// Level in dB from the bin magnitude with 10·log10; a zero bin gives negative
    			// infinity.
    			data[1][i - k] = 10 * Math.log10(fftResult[i].abs());
    		}

    		return data;
    	} catch (Exception e) {
    		Log.exception(e);
    	}
    	return null;
    }
}
