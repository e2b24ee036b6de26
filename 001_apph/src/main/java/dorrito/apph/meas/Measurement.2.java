package dorrito.apph.meas;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.Staging;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.data.spur.SpurDetector;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.cm.device.APDevice;
import dorrito.cm.manager.ConnectionManager;
import dorrito.cm.utility.eStat;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.math.complex.Complex;

public abstract class Measurement {

	protected double[][] readFFTSamples100M(final ConnectionManager.Board board, boolean isAutomeasure,
			final PlotInfo pi, final int correlations, final int averages)
			throws IOException {
		final boolean xcor    = board.contains(ConnectionManager.Board.B);
		ConnectionHandler.measurementMillis = 0;

		ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
		final Config config = ConfigManager.getConfig();
		double winsorising_min = config.getOffsetMin();
		double winsorising_max = config.getOffsetMax();
		// In pulse mode, outside APN measurement, the upper offset bound is capped at the detected
		// pulse rate.
		if (config.isPulseDetected() && ConfigManager.getSelectedMeasurementType() != APDevice.MeasurementType.APN_MEASUREMENT) {
			winsorising_max = Math.min(winsorising_max, config.getSigDetConfig().plsRt);
		}

		pi.axes.xUnit =  ISample.eUnit.Hz;
		final long startMillis = System.currentTimeMillis();
		final Staging staging = getStaging100M(winsorising_min, correlations, averages, true); 

		// Stages run from 1 to 9; a CORRn and FFTSIZEn command is sent only for stages below
		// staging.stages, so nCorr and nFFT must have at least that many entries.
		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_STAG.addParameter(String.format("%d", staging.stages)));
		if (staging.stages >=1) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR0.addParameter(String.format("%d", staging.nCorr[0])));
		if (staging.stages >=2) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR1.addParameter(String.format("%d", staging.nCorr[1])));
		if (staging.stages >=3) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR2.addParameter(String.format("%d", staging.nCorr[2])));
		if (staging.stages >=4) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR3.addParameter(String.format("%d", staging.nCorr[3])));
		if (staging.stages >=5) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR4.addParameter(String.format("%d", staging.nCorr[4])));
		if (staging.stages >=6) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR5.addParameter(String.format("%d", staging.nCorr[5])));
		if (staging.stages >=7) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR6.addParameter(String.format("%d", staging.nCorr[6])));
		if (staging.stages >=8) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR7.addParameter(String.format("%d", staging.nCorr[7])));
		if (staging.stages >=9) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CORR8.addParameter(String.format("%d", staging.nCorr[8])));
		if (staging.stages >=1) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE0.addParameter(String.format("%d", staging.nFFT[0])));
		if (staging.stages >=2) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE1.addParameter(String.format("%d", staging.nFFT[1])));
		if (staging.stages >=3) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE2.addParameter(String.format("%d", staging.nFFT[2])));
		if (staging.stages >=4) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE3.addParameter(String.format("%d", staging.nFFT[3])));
		if (staging.stages >=5) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE4.addParameter(String.format("%d", staging.nFFT[4])));
		if (staging.stages >=6) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE5.addParameter(String.format("%d", staging.nFFT[5])));
		if (staging.stages >=7) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE6.addParameter(String.format("%d", staging.nFFT[6])));
		if (staging.stages >=8) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE7.addParameter(String.format("%d", staging.nFFT[7])));
		if (staging.stages >=9) ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_FFTSIZE8.addParameter(String.format("%d", staging.nFFT[8])));
		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FPGA_CHAN.addParameter(xcor ? "XCOR" : "A"));

		final List<Complex[]	> 	stage_samp_cmplx 	= new ArrayList<>();
		// Holds stages+1 null slots, one more than the number of stages.
		for (int i = 0; i <= staging.stages; i++) stage_samp_cmplx.add(null);
		// correlations / staging.fact is evaluated before Math.ceil; if fact is an int, the
		// division is integer division and the ceil has no effect, so 10 correlations with fact 3
		// give 3 loops, not 4.
		int corrsCount = (int) Math.ceil (correlations / staging.fact);
		List<Complex[]> aver_samp_cmplx 	= null;
		final int		corrIdx[] 	= new int[7];
		double[][][] curves        	= null;
		double[][]	 plt_X_avg  	= null;

		double[][]  plt_X_shadow   	= null;
		final double[] calc_sensi  	= new double[7]; 

		final double currentMeasurementTimeMS = calculateMeasurementTime(staging, correlations, averages);
 		checkTune();
		config.frequency = SpurDetector.setFrequency;
		final int orig_fftSize0 = staging.nFFT[0];
		// Stage 0's FFT size is replaced only after the time estimate and the hardware setup
		// commands, which both used the staged value; orig_fftSize0 keeps the value computed by
		// getStaging100M.
		staging.nFFT[0] = ConfigManager.overwriteFFTSize[0];

		long lastUIupdate = System.currentTimeMillis();
		int averCount = averages;
		boolean offsetsUnchanged = true;
		for (int a = 1; a <= averCount; a++) {
			if (pi != null) pi.aver = a;
			for (int c = 0; c < corrsCount; c++) {

				// Correlations done so far, counted in device correlations (loops times fact);
				// used with corrCountAll to estimate the remaining time in the progress message.
				final int corrCountDone = ((a-1) * corrsCount + c + 1) * staging.fact;
				final int corrCountAll  = averCount * corrsCount * staging.fact;
				if (c == 0 && a == 1) ConfigManager.printMessage(board == ConnectionManager.Board.BOTH ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT, ConnectionManager.Board.NONE, c*staging.fact, correlations, a-1, averages, (System.currentTimeMillis() - startMillis) / 1000., (currentMeasurementTimeMS)/1000.0);
 				ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
				// a changed offset range aborts the current average unless a pulse is detected
				offsetsUnchanged = !(!config.isPulseDetected() && 
						(winsorising_min != config.getOffsetMin() || winsorising_max != config.getOffsetMax()));
				if (!offsetsUnchanged) {
					break;
				}
				corrsCount = (int) Math.ceil (correlations / staging.fact);
				averCount = averages;
				if (pi != null) pi.corr = (c + 1) * staging.fact;

    			long startMillisFFT = System.currentTimeMillis();
				// Read timeout is 1.2 times the expected time per correlation block, but never
				// less than 10000 ms.
				final List<Complex[]> fft_samp = ConnectionHandler.readMemAll20G(staging.stages, Math.max(10000., 1.2 * currentMeasurementTimeMS / (corrsCount * averCount)), this);

				if (c < 3) {
					double measrement_millis = System.currentTimeMillis() - startMillisFFT;
		    		Log.i("readFFTSamples20G100M: Pure measurement time per corr: %.3fs", measrement_millis/1000.);
				}
				// A null or short result asks the parent to stop, and the next check returns null
				// to the caller.
				if (fft_samp == null || fft_samp.size() < staging.stages) parent.stopMeasurement();
				if (checkStopMeasurement(false)) return null;


				// The first block read is kept as the accumulator itself, so later reads are
				// averaged into that list in place.
				if (aver_samp_cmplx == null) aver_samp_cmplx = fft_samp;
				else {
					// running mean over the correlations of the current average
					Complex inc = new Complex(1./(c+1), 0);
					Complex old = new Complex(c, 0); 
					for (int i = 0; i < fft_samp.size(); i++) {
						Complex[] amps			= fft_samp.get(i); 
						Complex[] aver_amps 	= aver_samp_cmplx.get(i); 
						for (int j=0; j<amps.length; j++) {
							// Running mean over the correlations: new = (sample + old_mean * c) /
							// (c+1). With c=2, a mean of 4 and a new sample of 7 give (7 + 8) / 3
							// = 5.
							aver_amps[j] = amps[j].add(aver_amps[j].multiply(old)).multiply(inc);
						}
					}
				}
    			if (a == 1 || c == corrsCount -1) {
					curves = getPlotData100M(xcor, isAutomeasure, aver_samp_cmplx, staging, winsorising_min, winsorising_max, pi, correlations, averages);
    			}


				// During the first average the live trace is refreshed after every correlation
				// block; later averages redraw only at their last block.
				if (a == 1) {
					// This reads nCorr[0..6], so staging.nCorr must have at least 7 entries, even
					// when fewer stages are used.
					for (int i = 0; i < 7; i++)
						corrIdx[i] = (c+1) * staging.nCorr[i];
					if (checkStopMeasurement(false)) return null;
					// The shadow curve is computed only once, on the first correlation of a
					// two-board measurement; otherwise it stays null when passed on.
					if (board == ConnectionManager.Board.BOTH && c == 0)
						plt_X_shadow = shadowReverseCorrelation(curves[0], corrIdx, calc_sensi);
					oldNoisefloorData = updateOldShadowCurve(plt_X_shadow, corrIdx, calc_sensi);
					curves = getPlotData100M(xcor, isAutomeasure, aver_samp_cmplx, staging, winsorising_min, winsorising_max, pi, correlations, averages);
    				pi.totalMeasurementTime = TimeManager.getMeasurementTimeS();
    				ConfigManager.setTrace(curves[0], getLastFFTSamplesShadow(),
    						ConfigManager.showResidualNoisefloor, pi, spur2List);
				}
				
				final double measurementTimeS = (System.currentTimeMillis() - startMillis) / 1000.;
				ConfigManager.printMessage(board == ConnectionManager.Board.BOTH ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT, ConnectionManager.Board.NONE, (c+1)*staging.fact, correlations, a-1, averages, measurementTimeS, measurementTimeS / (corrCountDone + 1) * corrCountAll);
    			if (ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.PN_MEASUREMENT) {
    				// PN mode throttles saturation checks and GUI refresh to once every 2 s, plus
    				// always on the last correlation of an average.
    				if (System.currentTimeMillis() - lastUIupdate > 2000 || c == corrsCount -1) {
    					lastUIupdate = System.currentTimeMillis();
    					checkSaturation(board);
    					updateDUTInfoTab();
    					ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
    				}
				} else if (ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.APN_MEASUREMENT) 
				{
		    		ConnectionHandler.getCurrentGain();
					double[][][] timeTrace = null; 
					timeTrace = readTimeSamples(1024, 512, 2); 
					if (timeTrace != null) {
						ConfigManager.setTimeTrace(timeTrace[0], new APAxes(Lang.get(Lang.Str.MAIN_TIME_XLABEL), Lang.get(Lang.Str.MAIN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN,
				    			null, null), -1.0, 1.0, 1, false);
						if (board.contains(ConnectionManager.Board.B)) 
							ConfigManager.setTimeTrace(timeTrace[1], new APAxes(Lang.get(Lang.Str.MAIN_TIME_XLABEL), Lang.get(Lang.Str.MAIN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN,
					    			null, null), -1.0, 1.0, 2, false);
					}

				}
			}
			
			pi.aver = a; 
			pi.corr = correlations; 
			// Helper.averageInPlot is given weight (a-1)/a, so average a joins the running mean of
			// the earlier averages; for a=1 the weight is 0, for a=4 it is 0.75. An average cut
			// short by an offset change is left out.
			if (offsetsUnchanged) plt_X_avg 	= Helper.averageInPlot(plt_X_avg, curves[0], (a-1.) / a);

			ConfigManager.setTrace(plt_X_avg, getLastFFTSamplesShadow(),
					true, pi.createClone(), spur2List);
		}

		final double measurementTime = (System.currentTimeMillis() - startMillis) / 1000.;
		// The final message reports the full counts as done and the elapsed time as the total
		// time.
		ConfigManager.printMessage(board == ConnectionManager.Board.BOTH ? eStat.DONE_MEASUREMENT_XCORR : eStat.DONE_MEASUREMENT, ConnectionManager.Board.NONE, corrsCount*staging.fact, corrsCount*staging.fact, averCount, averCount, measurementTime, measurementTime);
		return plt_X_avg;
	}		

	/**
	 * Estimates the duration as the longest stage time, not the sum of all stages. Per stage: 2 *
	 * nFFT * sampling period * correlations * averages, divided by 3 when correlations > 5.
	 * Example: nFFT 1000 at 1 MHz, 10 correlations, 1 average gives 2*1000*1e-6*10/3 s, about 6.7
	 * ms.
	 */
	private double calculateMeasurementTime(Staging staging, final int correlations,
			final int averages) {
		double measurementTimeMS = 0;
		final APDevice currentDevice = ConnectionHandler.getCurrentDevice(); 
    	for (int i=0; i<staging.stages; i++) {
    		final double samplingPeriod = 1. / currentDevice.getStageSamplingRate(i);
    		final double measurementTime = 2*staging.nFFT[i] * samplingPeriod * correlations /
    										(correlations > 5 ? 3. : 1.) * averages;
    		if (measurementTimeMS < measurementTime*1000) measurementTimeMS = measurementTime*1000.;
    	}		
    	return  measurementTimeMS;
	}

	protected List<Spur2> spur2List;
	private double[][] oldNoisefloorData;
	public MeasurementCommunication parent;

}
