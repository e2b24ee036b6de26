package dorrito.apph.meas;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.PhaseManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.Staging;
import dorrito.apph.meas.measurements.lock.Locking;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.version.APVersionControl;
import dorrito.cm.device.APDevice;
import dorrito.cm.manager.ConnectionManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.apache.commons.math.complex.Complex;

public abstract class Measurement {
	
	protected double[] 		levelAdjustment = new double[]{0, 0};


	
	/**
	 * Picks the frequency plan for the connected device. A device with FPGA 2A or higher and nine
	 * FFT stages always takes the 100M plan, even on newer firmware. Other devices on firmware
	 * 0.4.43b1 or later take the added-stage plan, and only older ones fall through to the table
	 * below.
	 */
	public static Staging getStaging(double rbw, int maxCorrelations, int maxNFFT, boolean withoutLimitForSimulation) {
		if (ConnectionHandler.getCurrentDevice().hasFPGA2AorHigher() 
				&& ConnectionHandler.getCurrentDevice().getAvailableFFTStages() == 9)
			return getStaging100M(rbw,maxCorrelations,maxNFFT, withoutLimitForSimulation);
		
		
		// firmware check for the stage change
		if (APVersionControl.isFirmwareNewerOrEqual( ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.43b1"))
			return getStaging_added_stage(rbw);

		// in case not the newest device: 
		Staging staging;
		// Index 0 is the fastest stage; each later stage covers one decade lower at a tenth of the
		// sampling rate in fS.
		double[] low = new double[]{		1000000., 		100000., 		10000., 		1000., 	100., 		10., 		1., 		0.100};
		double[] high = new double[]{	50000000., 	1000000., 		100000., 		10000., 	1000., 	100., 		10., 		5.0};
		double[] fS = new double[]{		125000000., 	12500000., 	1250000.,		125000., 	12500., 	1250.,		125.,	 	12.5};
		
		
		// Fewer stages for a wider rbw, so the slow low-frequency stages are skipped; e.g. rbw 100
		// gives 5 stages.
		int stages = 9;	
		if (rbw == 5.0) 	stages = 7;
		if (rbw >   5.0)  	stages = 6;
		if (rbw >  50.0) 	stages = 5;
		if (rbw > 500.0) 	stages = 4;
		if (rbw > 5000.0) 	stages = 3;
		
		double overlapWith50MHz = 5.;
		
		
		// Moves each stage boundary up by the overlap factor. The lower stage's low edge and its
		// own high edge both become 5x the old high, so neighbouring stages still meet. E.g.
		// high[5]=100 gives low[4]=high[5]=500.
		for (int i = stages-1; i > 0; i--) 
			if (i < 7) {
				low[	i-1 	]		=  overlapWith50MHz * high[	i	];	
				high[ 	i    	] 	=  overlapWith50MHz * high[	i	];
			}


		// These checks run in order, so the smallest matching rbw wins; each one keeps low[6]
		// equal to high[7] so the last two stages stay joined.
		if (rbw < 5.0) {
			low[7] = 1.;
			high[7] = 5.;
			low[6] = high[7];
			high[6] = 50.;
		}
		
		if (rbw < 1.) {
			low[7] = 0.5;
			high[7] = 2.;
			low[6] = high[7];
			high[6] = 50.;
		}
		if (rbw < 0.5) {
			low[7] = 0.1;
			high[7] = 2.;
			low[6] = high[7];
			high[6] = 50.;
		}
		
		if (rbw < 0.1) {
			low[7] = 0.05;
			high[7] = 2.;
			low[6] = high[7];
			high[6] = 50.;
		}
		if (rbw < 0.05) {
			low[7] = 0.01;
			high[7] = 2.;
			low[6] = high[7];
			high[6] = 50.;
		}
		
				
		
		staging = new Staging();
		staging.low = low;
		staging.high = high;
		staging.stages = stages;
		staging.fS = fS;

		// One more decade of correlations for each stage in use; e.g. 6 stages gives 10^5 for
		// stage 0.
		int numberOfCorrForFirstStage = (int) Math.pow(10, (stages == 8 ? stages - 2 : stages - 1)); 
		
				
		int ind = 0;
		
		staging.nFFT = new int[8];
		// Every stage starts at 512 points; only the last two are changed below for specific rbw
		// values.
		Helper.setIntArray(	512, new int[][]	{staging.nFFT});
		
		// Exact comparisons, so only these listed rbw values get the extra correlations and FFT
		// sizes.
		if (rbw == 0.01)		numberOfCorrForFirstStage *= 8;			
		if (rbw == 0.05)		numberOfCorrForFirstStage *= 8;
		if (rbw == 0.1)			numberOfCorrForFirstStage *= 4;
		if (rbw == 0.5)			numberOfCorrForFirstStage *= 2;
		if (rbw == 1.)			numberOfCorrForFirstStage *= 1;
		
		
		if (rbw == 0.01)		staging.nFFT[ind+6] = 256;			
		if (rbw == 0.05)		staging.nFFT[ind+6] = 128;
		if (rbw == 0.1)			staging.nFFT[ind+6] = 128;
		if (rbw == 0.5)			staging.nFFT[ind+6] = 128;
		if (rbw == 1.)			staging.nFFT[ind+6] = 128;
		if (rbw == 5.)			numberOfCorrForFirstStage *= 2;
		if (rbw == 5.)			staging.nFFT[ind+6] = 128;
		
		if (rbw == 0.01)		staging.nFFT[ind+7] = 4096;			
		if (rbw == 0.05)		staging.nFFT[ind+7] = 4096;	
		if (rbw == 0.1) {		
staging.nFFT[ind+7] = 2048;

staging.nFFT[ind+7] = 4096;
staging.nFFT[ind+6] = 512;
																		
		Log.i("0.1 --------------------------------- "+ staging.nFFT[ind+6]);
		}		
		if (rbw == 0.5) 		staging.nFFT[ind+7] = 1024;	
		if (rbw == 1.) 			staging.nFFT[ind+7] = 512;	
		if (rbw == 5.)		 	staging.nFFT[ind+7] = 128;
		
										
		staging.nCorr = new int[8];
		// Each stage gets a tenth of the previous one's count, never below 1 and capped per stage.
		staging.nCorr[0] = (int) Math.min(900000,  Math.max(numberOfCorrForFirstStage / 1., 1));
		staging.nCorr[1] = (int) Math.min(900000,  Math.max(numberOfCorrForFirstStage / 10., 1));
		staging.nCorr[2] = (int) Math.min(500000,  Math.max(numberOfCorrForFirstStage / 100., 1));
		staging.nCorr[3] = (int) Math.min(100000,  Math.max(numberOfCorrForFirstStage / 1000., 1));
		staging.nCorr[4] = (int) Math.min(100000,  Math.max(numberOfCorrForFirstStage / 10000., 1));
		staging.nCorr[5] = (int) Math.min(100000,  Math.max(numberOfCorrForFirstStage / 100000., 1));
	
		// Integer division of the last two FFT sizes; e.g. 4096/256*3-2 gives 46.
		staging.nCorr[6] = (int) Math.min(100000,  Math.max(staging.nFFT[7] / staging.nFFT[6] * 3 - 2, 1));
		staging.nCorr[7] = (int) Math.min(100000,  Math.max(1, 1));
	
		
		return staging;
	}

	/**
	 * Returns null when the device has fewer than nine FFT stages, so callers must check the
	 * result.
	 */
	public static Staging getStaging100M(double rbw, int maxCorrelations, int maxNFFT, boolean withoutLimitForSimulation) {
		
		ConnectionHandler.getCurrentDevice().getAvailableFFTStages();
		int stagesInDevice =  ConnectionHandler.getCurrentDevice().getAvailableFFTStages();
		if(stagesInDevice < 9) {
			return null;
		}

		int stages ;
		double[] stageLimits = new double[]{	1000000, 		100000, 		10000, 		1000, 	100, 		10, 		1, 		0.100, 0.010};
		double[] low = new double[]{		5000000, 		500000, 		50000, 		5000, 	500, 		50, 		5., 	0.5, 0.05};
		double[] high = new double[]{	100000000, 	5000000, 	500000, 	50000, 	5000, 	500, 		50., 	5.0, 0.5};
		double[] fS = new double[]{			250000000, 	12500000, 	1250000,	125000, 	12500, 	1250,		125,	 	12.5, 1.25};

			
		if (rbw == 0.1) {
			high[7] = 0.8;
			low[6] = high[7] ;
		}
		if (rbw == 0.01) {
			high[7] = 0.8;
			low[6] = high[7] ;
			high[8] = 0.08;
			low[7] = high[8] ;
		}
		

		// the last stage is the first one whose limit is reached by the rbw
		stages = 0;
		// rbw must be at least 0.01, otherwise stages stays 0 and the index below goes negative.
		// E.g. rbw 100 first meets the limit at index 4, giving 5 stages.
		for (int i=0; i<stagesInDevice; i++) {
			
			if (stageLimits[i] <= rbw) {
				stages=1+i;
				break;
			}
			
		}
		
		
		// The last stage starts exactly at the requested rbw.
		low[	stages-1 	]		= rbw;
		
		Staging staging = new Staging();
		staging.low = low;
		staging.high = high;
		staging.stages = stages;
		staging.fS = fS;

		
		staging.nFFT = new int[9];
		Helper.setIntArray(	512, new int[][]	{staging.nFFT});
		staging.nFFT[8] = 512;
		staging.nFFT[0] = 4096;
		
		
		// A configured size replaces the default only if it is positive, and for stage 0 only if
		// it is 4096. The overwrite array must not be longer than nine entries.
		for (int i=0; i<ConfigManager.overwriteFFTSize.length; i++)
			if ((i!=0 || ConfigManager.overwriteFFTSize[i] == 4096) && ConfigManager.overwriteFFTSize[i]>0) 
				staging.nFFT[i] = ConfigManager.overwriteFFTSize[i];					// does NOT check if # is power of 2
		
		// Halving comes after the overwrite, so it also applies to a configured size.
		staging.nFFT[stages-1]/=2;
		

		
		int ind = 0;
		
				
		staging.nCorr = new int[9];
		staging.nCorr[stages-1] = 1;
		
		double nCorr 			= 1;
		
		for (int i=-2+stages; i>=ind; i--) {
			// Walks from the last stage toward stage 0. Each step multiplies by 10 for the decade
			// in sample rate and by the FFT-size ratio, capped at 100000. E.g. nFFT 256 after 512
			// gives 10*1*256/512 = 5.
			nCorr = 10 * nCorr * staging.nFFT[i+1] / staging.nFFT[i]; 
			staging.nCorr[i] = (int) Math.max(	1., Math.min(100000, nCorr ));
		}				
		
		// Stages from index 4 upward keep three times their count.
		for (int i=-2+stages; i>=4; i--) 
			staging.nCorr[i] *= 3;				
		
		
		staging.fact = 1;
					
		// Only exact decade rbw values from 10 to 10^6 reset the count. For any other value nCorr
		// keeps what the loop above left in it.
		if (maxCorrelations >= 1) {									// only if correlations are limited
			if (rbw >=	10) {	
				
				if (rbw ==	1000000) 		nCorr = Math.min(maxCorrelations, 1000000);
				if (rbw ==	100000) 		nCorr = Math.min(maxCorrelations, 100000);
				if (rbw ==	10000) 			nCorr = Math.min(maxCorrelations, 10000);
				if (rbw ==	1000) 			nCorr = Math.min(maxCorrelations, 1000);
				if (rbw ==	100) 			nCorr = Math.min(maxCorrelations, 100);
				if (rbw ==	10) 			nCorr = Math.min(maxCorrelations, 10);
				
				staging.nCorr[stages-1] = (int) nCorr;	
				
				
				staging.fact = Math.max(1, staging.nCorr[stages-1]);
				
							
				
				// Same cascade as above, started from the limited count, with stage 3 divided by
				// three.
				for (int i=-2+stages; i>ind-1; i--) {
					nCorr = 10 * nCorr * staging.nFFT[i+1] / staging.nFFT[i]; 
					if (i==3)
						nCorr/=3.;
					staging.nCorr[i] = (int) Math.max(	1., Math.min(100000, nCorr ));
				}				
		
			}
	
		}
		
		
		// Stage 0 and stages forced to 512 points keep their counts; the rest are shared out by
		// sample budget below.
		List<int[]> indAndNCorr = new ArrayList<>();
		for (int i=0; i<stages; i++) {
			if (i==ind)
				continue;
			if (ConfigManager.overwriteFFTSize[i] == 512)
				continue;
			
			indAndNCorr.add(new int[] {i, staging.nCorr[i]});
			
		}
		

		if (!indAndNCorr.isEmpty()) {
			int usedSoftFFTSamples = 0;
			double timAllStages = 1;
			for (int i=0; i<stages; i++) {
				// Uses the counts from before they are reset, so the budget follows the slowest
				// stage's time.
				double timeAllStges = 1./  staging.fS[i] * staging.nFFT[i] * staging.nCorr[i];				
				timAllStages = Math.max(timAllStages, timeAllStges);
				Log.d("stage %d: %.3fs -> new max: %.3fs", i, timeAllStges, timAllStages);
			}
			
			// Sample budget: the longest stage time times 250000; e.g. 0.5 s gives 125000 samples.
			int softFFTSamples = (int) (timAllStages * 100000 * 2.5);
			
			for (int[] indAndN : indAndNCorr) {
				staging.nCorr[indAndN[0]] = 1;
				usedSoftFFTSamples += staging.nFFT[indAndN[0]];
			}
			
			boolean bDone = false;
			
			// Round robin: each pass adds one correlation to every stage still below its original
			// count. The loop stops when the budget is used up or no stage can grow.
			while (!bDone && usedSoftFFTSamples < softFFTSamples) {			
				Log.i("total soft FFT samples: %d   usedSamples=%d ", softFFTSamples, usedSoftFFTSamples);
				bDone = true;
				
				for (int[] indAndN : indAndNCorr) 
					if (staging.nCorr[indAndN[0]] < indAndN[1]) {
						staging.nCorr[indAndN[0]] += 1;
						usedSoftFFTSamples += staging.nFFT[indAndN[0]];
						bDone = false;
					}
			}
		}
		

		return staging;
	}	


	public static Staging getStaging_added_stage(double rbw) {					// for firmware >= 0.4.43b1
		Staging staging;
		
		double[] low = new double[]	{		5000000., 		500000., 		50000., 	5000., 		500., 		50., 		5., 		0.5, 0.05};
		double[] high = new double[]{		50000000., 	5000000., 		500000., 	50000., 	5000., 	500., 		50., 		5.0, 0.5};

		
		int stages = 9;	
		if (rbw == 0.1) 	stages = 8;		
		if (rbw == 1.) 		stages = 7;		
		if (rbw >   5.0)  	stages = 6;
		if (rbw >  50.0) 	stages = 5;
		if (rbw > 500.0) 	stages = 4;
		if (rbw > 5000.0) 	stages = 3;

		Log.i("getStaging_added_stage: Work with additional stage");
		
		
		if (stages<7)
			low[stages-1] = low[stages-1] / 5.;	
		if (stages==7) {
			low[6] = 1.;
			low[5] = 10.;
			
			high[6] = 10.;
		}
		
		if (stages==8){
			low[7] = 0.1;
			high[7] = 0.8;				

			high[6] = 10.;
			low[6] = high[7] ;
			
			low[5] = 10.;
		}
		
		
		if (rbw < 0.05) {
			low[8] = 0.01;
			high[8] = 0.1;

			low[7] = 0.1;
			high[7] = 5.;	
			high[6] = 10.;
			low[6] = 0.8;
			low[5] = 10.;
			
			low[6] = high[7] ;
			high[6] = 50.;
		}
		
				
		
		
		staging = new Staging();
		staging.low = low;
		staging.high = high;
		staging.stages = stages;
		staging.fS = new double[]	{		125000000., 	12500000., 	1250000.,	125000., 	12500., 	1250,		125.,	 	12.5, 1.25};
		
		
		// Eight or more stages use 10^6 for stage 0, the same as seven stages.
		int numberOfCorrForFirstStage = (int) Math.pow(10, (stages >= 8 ? 6 : stages - 1)); 
		
		staging.nCorr = new int[9];
		staging.nCorr[0] = (int) Math.min(900000,  Math.max(numberOfCorrForFirstStage / 1., 1));
		staging.nCorr[1] = (int) Math.min(900000,  Math.max(numberOfCorrForFirstStage / 10., 1));
		staging.nCorr[2] = (int) Math.min(900000,  Math.max(numberOfCorrForFirstStage / 100., 1));

		staging.nCorr[3] = (int) Math.min(100000,  Math.max(numberOfCorrForFirstStage / 1000., 1));
		staging.nCorr[4] = (int) Math.min(100000,  Math.max(numberOfCorrForFirstStage / 10000., 1));
		staging.nCorr[5] = (int) Math.min(100000,  Math.max(numberOfCorrForFirstStage / 100000., 1));
		staging.nCorr[6] = (int) Math.min(100000,  Math.max(numberOfCorrForFirstStage / 1000000., 1));


		staging.nFFT = new int[9];
		Helper.setIntArray(	512, new int[][]	{staging.nFFT});

		// These fixed tables replace the computed counts for the three listed rbw values.
		if (rbw == 0.01) {
			staging.nFFT[8] = 512;
			staging.nFFT[7] = 512;
			staging.nFFT[6] = 512;
			
			staging.nCorr[8] = 1;
			staging.nCorr[7] = 15;
			staging.nCorr[6] = 150;
			staging.nCorr[5] = 1500;
			staging.nCorr[4] = 15000;
			staging.nCorr[3] = 100000;
			staging.nCorr[2] = 1000000;
			staging.nCorr[1] = 1000000;
			staging.nCorr[0] = 1000000;
		}
		if (rbw == 0.1) {
			staging.nFFT[7] = 512;
			staging.nFFT[6] = 512;
			
			staging.nCorr[7] = 1;
			staging.nCorr[6] = 15;
			staging.nCorr[5] = 100;
			staging.nCorr[4] = 1000;
			staging.nCorr[3] = 10000;
			staging.nCorr[2] = 100000;
			staging.nCorr[1] = 1000000;
			staging.nCorr[0] = 1000000;
		}
		if (rbw == 1.) {
			staging.nFFT[6] = 512;

			staging.nCorr[6] = 1;
			staging.nCorr[5] = 13;
			staging.nCorr[4] = 100;				
			staging.nCorr[3] = 1000;
			staging.nCorr[2] = 15000;
			staging.nCorr[1] = 100000;
			staging.nCorr[0] = 1000000;
		}
		
		
		
		return staging;
	}	
	


	
	public double[][] getLastFFTSamplesShadow() {
		return lastRelativeNoisefloorData;
	}
	
	private double[][]		lastRelativeNoisefloorData, oldNoisefloorData;
	private double[][][] getPlotData( boolean isAveraging, 
			boolean isLastAveraging,	
			 List<Complex[]> speq,  Staging staging,  double yMin, double yMax, PlotInfo typeVsFrequency,  int FFTSizeSimulation, int consecutivePolynomes) {
		
		List<double[]> spectrum = new ArrayList<double[]>();
		List<double[]> spectrumImag = new ArrayList<double[]>();
		List<double[]> spectrumPhase = new ArrayList<double[]>();
		// Holds one stage's frequency axis, so no stage may have more than 4096 FFT points.
		double[] fNow = new double[4096];
		// The analog board is selected before the gain, path and preamp state are read.
		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
		
		boolean bbMeas = ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.BB_MEASUREMENT;
		boolean pnMeas = ConfigManager.getSelectedMeasurementType() == APDevice.MeasurementType.PN_MEASUREMENT;
		
		double level = ConnectionHandler.getCurrentGain();
		ConnectionHandler.IFPath path = ConnectionHandler.getCurrentPath();
		boolean preamp = ConnectionHandler.isPreampEnabled();

		int ind = 0;
		double fS;		
		for (int j = ind; j < staging.stages; j++) {
				fS = staging.fS[j];			
				
				
				if (APVersionControl.isFirmwareNewerOrEqual( ConnectionHandler.getCurrentDevice().getFirmwareVersion(),"0.4.43b1")) {
					for (int k=0;k < staging.nFFT[j]; k++) {
						// Newer firmware uses a half-bin shift on the axis.
						fNow[k] = ((double)k - 0.5) * fS * 0.5 / ((double)staging.nFFT[j] - 1);
					}
				} else {
					// stages after the seventh run at the base sampling rate
					if (j>6) {											
						// On older firmware the stages after the seventh use the device base rate
						// divided by 10^6 as their axis rate.
						fS = ConnectionHandler.getCurrentDevice().getBaseSamplingRate()	/ Math.pow (10, 6);
					}	
					for (int k=0;k < staging.nFFT[j]; k++) {
						fNow[k] = k * fS * 0.5 / ((double)staging.nFFT[j] - 1);
					}
					
				}
					
		
				Complex[] spectrumForStageAt062000 = deembed(pnMeas,	 new double[]{Locking.loopFnA, Locking.loopZetaA, staging.nFFT[j], fS}, staging.nFFT[j], speq.get(j), level);

				
				int indAtLowFrequency;
				// Skips bins below the stage's low edge but always stops at the last bin, so the
				// index stays in range.
				for (indAtLowFrequency = 0; indAtLowFrequency < staging.nFFT[j] - 1 && fNow[indAtLowFrequency] < staging.low[j]; indAtLowFrequency++) {};

				for (int l = indAtLowFrequency; l < staging.nFFT[j] && fNow[l] < staging.high[j]; l++) {
					
					// Above 100 kHz the full magnitude is used; below it only the absolute real
					// part.
					if (fNow[l]> 100000) {
						spectrum.add(		new double[]{fNow[l], spectrumForStageAt062000[l].abs()} 			);
					}
					else {
						spectrum.add(	new double[]{fNow[l], Math.abs(spectrumForStageAt062000[l].getReal())} 			);
					}

					spectrumImag.add(		new double[]{fNow[l], Math.abs(spectrumForStageAt062000[l].getImaginary())} 			);
					spectrumPhase.add(		new double[]{fNow[l], Math.atan2(spectrumForStageAt062000[l].getImaginary(), spectrumForStageAt062000[l].getReal())} 			);
				}
		}			

	
		Comparator<double[]> ascendingFrequency = new Comparator<double[]>() {
			@Override
			public int compare(double[] o1, double[] o2) {
				if (o1[0] < o2[0])
					return -1;
				if (o1[0] > o2[0])
					return 1;
				return 0;
			}
		};

		// Stages are added from high to low frequency and overlap, so each list is sorted by
		// frequency. All three are sorted the same way, so their indices stay aligned.
		Collections.sort(spectrum, ascendingFrequency);
		Collections.sort(spectrumImag, ascendingFrequency);
		Collections.sort(spectrumPhase, ascendingFrequency);
	
		
		double[][][] plotData = new double[2][2][spectrum.size()];
		double[][] plotDataPahse = new double[2][spectrumPhase.size()];	
		
		
		
		lastRelativeNoisefloorData = new double[2][spectrum.size()];
		
		for (int j = 0; j < spectrum.size(); j++) {
			plotData[0][0][j] = spectrum.get(j)[0];
			
			// Power in dB; a zero value gives negative infinity.
			plotData[0][1][j] = 10 * Math.log10(spectrum.get(j)[1]);

			plotData[1][0][j] = spectrum.get(j)[0];
			plotData[1][1][j] = 10 * Math.log10(spectrumImag.get(j)[1]) ;
			
			plotDataPahse[0][j] = spectrumPhase.get(j)[0];		
			plotDataPahse[1][j] = spectrumPhase.get(j)[1] * 180/Math.PI;	
		}
	
		
		PhaseManager.setPhaseTrace(plotDataPahse);
			
			
		ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));


		if (!bbMeas) {
			double frequency = ConfigManager.getConfig().frequency;	
			
			boolean lowband = isDeviceLowbandMixerSelected(frequency);
	
			double deviceIF = getCurrentDeviceIF();
			
			ConfigManager.cal.calibrateIntGain(frequency, level, path, ConfigManager.beatPower, preamp, deviceIF, lowband, plotData[0]);
			
		}				
		// When averaging, the mean of both level adjustments is used; otherwise only the first.
		// Baseband measurements ignore the gain.
		if (isAveraging)
			adjustLevel(plotData[0], (bbMeas ? 0 : level) + 1./2. * (levelAdjustment[0] + levelAdjustment[1])); 
			else
				adjustLevel(plotData[0], (bbMeas ? 0 : level) + levelAdjustment[0]); 
		
		if (!bbMeas) {
			double frequency = ConfigManager.getConfig().frequency;	
			
			boolean lowband = isDeviceLowbandMixerSelected(frequency);
	
			double deviceIF = getCurrentDeviceIF();
			
			ConfigManager.cal.calibrateIntGain(frequency, level, path, ConfigManager.beatPower, preamp, deviceIF, lowband, plotData[1]);
		}
		if (isAveraging)
			adjustLevel(plotData[1], (bbMeas ? 0 : level) + 1./2. * (levelAdjustment[0] + levelAdjustment[1])); 
			else
				adjustLevel(plotData[1], (bbMeas ? 0 : level) +  levelAdjustment[0] ); 

		
		
		
		
		long startTime = System.currentTimeMillis();
		plotData[0] = thinoutFreq(plotData[0], yMin, yMax, true, true, typeVsFrequency.axes.yUnit, isAveraging, FFTSizeSimulation, consecutivePolynomes);
		plotData[0] = cutAtOffsetRange(plotData[0]);
		
		plotData[1] = thinoutFreq(plotData[1], yMin, yMax, false, false, typeVsFrequency.axes.yUnit, isAveraging, FFTSizeSimulation, consecutivePolynomes);
		plotData[1] = cutAtOffsetRange(plotData[1]);

		List<double[]> test = new ArrayList<>();
		if (oldNoisefloorData != null) {
			for (int j=0; j<plotData[1][0].length; j++) {
				// Up to 100 kHz only the new curve is kept. Up to 2 MHz it is faded linearly into
				// the old curve: the fraction is 1 at 100 kHz and 0 at 2 MHz, e.g. 0.5 at 1.05
				// MHz. Above 2 MHz only the old curve is kept.
				if (plotData[0][0][j]<=1e5) {									// up to 100kHz
					test.add(new double[] {plotData[1][0][j], plotData[1][1][j]});	// new measurement only
				} else if (plotData[0][0][j]<=2e6) {							// between 100kHz and 2MHz merging area
					double fraction = (2e6-plotData[0][0][j]) / 1.9e6;
					double fre = plotData[1][0][j];							// frequency
					double measured = plotData[1][1][j];							// new measurement
					double old = oldNoisefloorData[1][Helper.findNearest(oldNoisefloorData[0], fre)];			// old measurement at same frequencie
					
					test.add(new double[] {fre, fraction * measured +  (1.-fraction) * old});  // intorpolate betwin twho curves
				}
			} 

			for (int j=0; j<oldNoisefloorData[0].length; j++) {
				if (oldNoisefloorData[0][j]>2e6) {									// above 2MHz
					test.add(new double[] {oldNoisefloorData[0][j], oldNoisefloorData[1][j]});	// old measurement only
				} 
			} 

			
		} else {
			// Without an earlier curve, only points up to 2 MHz are kept.
			for (int j=0; j<plotData[1][0].length; j++) {
				if (plotData[0][0][j]<=2e6) {
					test.add(new double[] {plotData[1][0][j], plotData[1][1][j]});
				}				
			} 
		}
	
		
		lastRelativeNoisefloorData = new double[2][test.size()];

		for (int j=0; j<test.size(); j++) {
			lastRelativeNoisefloorData[0][j] =  test.get(j)[0];
			lastRelativeNoisefloorData[1][j] =  test.get(j)[1];
		}

		
		// Smoothed after merging, so the 100 kHz and 2 MHz seams are also smoothed.
		lastRelativeNoisefloorData = Helper.smooth(lastRelativeNoisefloorData, 0.05);

		
		return plotData;
	}
	
}
