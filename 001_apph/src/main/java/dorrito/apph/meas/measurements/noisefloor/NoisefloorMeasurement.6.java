package dorrito.apph.meas.measurements.noisefloor;

import dorrito.apph.config.Config;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.config.meas.MeasurementSettings;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.SpurDetector;
import dorrito.apph.gui.Gui;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.measurements.lock.Locking;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;
import dorrito.cm.device.APDevice;
import dorrito.cm.manager.ConnectionManager;
import dorrito.cm.utility.eStat;
import java.io.IOException;

import javax.swing.JOptionPane;

public class NoisefloorMeasurement extends Measurement
{
	private static final String XLABEL = Lang.get(Lang.Str.PN_XLABEL);
	private static final String YLABEL = Lang.get(Lang.Str.PN_YLABEL);

	private static APAxes timeAxis = new APAxes(Lang.get(Lang.Str.PN_TIME_XLABEL), Lang.get(Lang.Str.PN_TIME_YLABEL), ISample.eUnit.s, ISample.eUnit.V, ISample.eScale.LIN, ISample.eScale.LIN, null, null);

	protected double DELTAV=0;

	public static class CurrentStatus
	{
		public static boolean validF = false;
		public static boolean validP = false;
		public static boolean validA = false;
		public static double freq = 0;
		public static double power = 0;
		public static MeasurementSettings minimal = new MeasurementSettings();
		public static double attvalue = 0;
		public static boolean internal = true;
		public static boolean locked = false;
		public static int Nr = 0;
	}

	@SuppressWarnings("Duplicates")
	@Override
	public void measureFull(final boolean asymMode) {
		Log.e("Noisefloor Measurement");
		Config cfg = ConfigManager.getConfig();
		APDevice dev = ConnectionHandler.getCurrentDevice();
		TimeManager.startTimer();
		try {
			JOptionPane.showConfirmDialog(Gui.gui, "Turn Off DUT");
			if (!ConnectionHandler.isConnected()) {
				ConfigManager.printMessage(eStat.WARN_CONNECTION, ConnectionManager.Board.NONE);
				return;
			}
			ConfigManager.refreshConfig(Config.GuiUpdate.ALL);
			Log.i("-----------------------------------------------------------------------------------");
			measSuccessful = false; //assume failure. will be set true at end of measurement
			ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE);
            ConfigManager.printRawMessage(String.format("DELAY FROM CLICK TO MEASUREFULL: %.3fs", TimeManager.getMeasurementTimeS()));

			ConfigManager.setTimeTrace(null, timeAxis, -1.0, 1.0, 1, false);
			ConfigManager.setTimeTrace(null, timeAxis, -1.0, 1.0, 2, false);

			// Auto prescaler is turned on for beat measurement
            ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_AUTO_PRESCALER.addParameter("ON"));

			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);

			ConnectionHandler.updateSensFromDevice();
			double tempFreq = 0;
			// newer analog boards use the exact frequency, older ones snap to a nearby frequency
			if (ConnectionHandler.getCurrentDevice().hasAnalogNewerOrEqualThan(APDevice.AnalogBoard.ANALOG20G_3C)) {
				double exactFrequency = cfg.frequency;
				tempFreq = exactFrequency;
			}
			else
			{
				tempFreq = snaptofreq();
			}
			if (APVersionControl.debugVersion) ConfigManager.printRawMessage(String.format("USE FREQUENCY = %.6f  MHz", tempFreq / 1e6));


            if (dev.getReferenceMode(ConnectionManager.Board.A).isExternal()) {
                cfg.getAdvMeasConfig().setSens(ConnectionManager.Board.A, cfg.getAdvMeasConfig().ch1.sensEx);
                cfg.getAdvMeasConfig().setSens(ConnectionManager.Board.B, cfg.getAdvMeasConfig().ch2.sensEx);
                ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);
			}

            boolean isExternalReference = dev.getReferenceMode(ConnectionManager.Board.A).isExternal();

            // Beat detection runs with an external reference, or when no minimal settings are
            // cached. Otherwise the settings from an earlier run are reused.
            if (isExternalReference || CurrentStatus.minimal == null) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_REFERENCE_MODE.addParameter("EXT")); // set external reference mode
				Log.i("* detect beatMeasurementSettings");

				long tstart = System.currentTimeMillis();
				if (cfg.getAdvMeasConfig().xCorr()) {
					ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, ConnectionManager.Board.BOTH);
				} else {
					ConfigManager.printMessage(eStat.START_DETECT_BEATFREQ, ConnectionManager.Board.A);
				}

				CurrentStatus.minimal = getMinimalSettings(ConnectionManager.Board.A);

				if (checkStopMeasurement(asymMode)) return;
				if (cfg.getAdvMeasConfig().xCorr()) {
					ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, ConnectionManager.Board.BOTH, (System.currentTimeMillis() - tstart) / 1000.0);
				} else {
					ConfigManager.printMessage(eStat.DONE_DETECT_BEATFREQ, ConnectionManager.Board.A, (System.currentTimeMillis() - tstart) / 1000.0);
				}
			}
			if (checkStopMeasurement(asymMode)) return;

			ConfigManager.printRawMessage(String.format("Time elapsed: (after init) %.3fs", TimeManager.getMeasurementTimeS()));

			double minv = dev.getReference(ConnectionManager.Board.A).getReferenceTuneMin();
			double maxv = dev.getReference(ConnectionManager.Board.A).getReferenceTuneMax();
			// Parks the external tune voltage in the middle of the reference tuning range.
			double tunevolt = 0.5 * (maxv + minv);
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_TUNE_EXT_VOLT.addParameter(String.format("%.6f", tunevolt)));
			// Fixed values of 0.8 mean the beat-power checks below pass without any reading. Board
			// A is reported as 0.4.
			double[] beatpower = {0.8,0.8};
			ConfigManager.printRawMessage(String.format("Time elapsed: (after beat read) %.3fs", TimeManager.getMeasurementTimeS()));

			if (checkStopMeasurement(asymMode)) return;

			// check beat power
            if (beatpower[0] <= 0 || cfg.getAdvMeasConfig().xCorr() && beatpower[1] <= 0) {
                if (beatpower[0] < 0 && beatpower[0]>-1.5) ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, ConnectionManager.Board.A, TimeManager.getMeasurementTimeS());
                if (cfg.getAdvMeasConfig().xCorr() && beatpower[1] < 0 && beatpower[1]>-1.5) ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, ConnectionManager.Board.B, TimeManager.getMeasurementTimeS());
                ConfigManager.printMessage(eStat.STOP_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE);
                parent.stopMeasurement();
                checkStopMeasurement(asymMode);
                return;
            }
            if (beatpower[0] > 0 && beatpower[0]<0.02 && !cfg.isPulsedEnabled()) ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, ConnectionManager.Board.A, TimeManager.getMeasurementTimeS());
            else if (beatpower[0] > 0 &&beatpower[0]<0.02) ConfigManager.printMessage(eStat.WARN_DETECT_BEAT, ConnectionManager.Board.A, TimeManager.getMeasurementTimeS());
            if (cfg.getAdvMeasConfig().xCorr() && beatpower[1] > 0 && beatpower[1]<0.02 && !cfg.isPulsedEnabled()) ConfigManager.printMessage(eStat.ERR_DETECT_BEAT, ConnectionManager.Board.B, TimeManager.getMeasurementTimeS());
            else if (cfg.getAdvMeasConfig().xCorr() && beatpower[1] > 0 && beatpower[1]<0.02) ConfigManager.printMessage(eStat.WARN_DETECT_BEAT, ConnectionManager.Board.B, TimeManager.getMeasurementTimeS());

            // Pulsed operation accepts a much weaker beat, down to 0.0001 instead of 0.02.
            if (beatpower[0] > 0.02 || (cfg.isPulsedEnabled() && beatpower[0] > 0.0001)) {
            	ConfigManager.printMessage(eStat.DONE_DETECT_BEAT, ConnectionManager.Board.A, tempFreq, ConnectionHandler.getCurrentGain(), beatpower[0]/2.0);
            } else {
            	parent.stopMeasurement();
            	if (checkStopMeasurement(asymMode)) return;
            }

			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("A"));
            if (cfg.getAdvMeasConfig().xCorr()) {
                if (beatpower[1] > 0.0001) ConfigManager.printMessage(eStat.DONE_DETECT_BEAT, ConnectionManager.Board.B, tempFreq, ConnectionHandler.getCurrentGain(), beatpower[1]/2.0);
                else {
                	parent.stopMeasurement();
                	if (checkStopMeasurement(asymMode)) return;
                }
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_SELECT_ANALOG_BOARD.addParameter("B"));
            }
			if (checkStopMeasurement(asymMode)) return;

			ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_FREQ.addParameter(String.format("%.0f", tempFreq)));

			ConfigManager.printMessage(eStat.START_LOCK_PROCESS, ConnectionManager.Board.BOTH);
			ConfigManager.printRawMessage(String.format("Time elapsed (before lock): %.3fs", TimeManager.getMeasurementTimeS()));
			ConfigManager.printRawMessage(String.format("Time elapsed (after lock): %.3fs", TimeManager.getMeasurementTimeS()));

			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.getGainCommand().addParameter("30"));

			// sweep from -20% to +20% of the set frequency until the user confirms the time trace
			double fstart = 0.8 * cfg.frequency;
			double fstop = 1.2 * cfg.frequency;
			double df = fstart;
			double freq = cfg.frequency;
			// The sweep advances geometrically in 1% steps from 0.8x to 1.2x the configured
			// frequency, which is about 19 steps. If the user never answers Yes, freq and
			// cfg.frequency stay unchanged.
			for (; df < fstop; df *= 1.01) {
				ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_FREQ.addParameter(String.format("%.0f", df)));
				sleepMs(100);
				double[][][] data = readTimeSamples(4096, 512, 2);
				ConfigManager.setTimeTrace(data[0], timeAxis, -1.0, 1.0, 1, false);
				ConfigManager.setTimeTrace(data[1], timeAxis, -1.0, 1.0, 2, false);
				Log.e("Frequency: %s", Helper.f2S(df));
				int rr = JOptionPane.showConfirmDialog(Gui.gui, "Ok?");
				if (rr == JOptionPane.YES_OPTION) {
					freq = df;
					cfg.frequency = freq;
					break;
				}
				if (rr == JOptionPane.CANCEL_OPTION) {
					// step back so the same frequency is shown again
					df = df / 1.0201;
				}
			}

			adjustGain(cfg.getAdvMeasConfig().xCorr() ? ConnectionManager.Board.BOTH : ConnectionManager.Board.A, CurrentStatus.minimal);

			if (checkStopMeasurement(asymMode)) return;

			ConfigManager.printRawMessage(String.format("Time elapsed (after gain adjust): %.3fs", TimeManager.getMeasurementTimeS()));

			double ref;
			if (cfg.getAdvMeasConfig().refMeas == RefMeas.SINGLE_EQUALDUT) {
				ref = 9.0;
			} else {
				ref = 6.0;
			}

			levelAdjust = true;
			// The level offset is the reference dB value plus the beat amplitude in dB after two
			// halvings. For example, with beatpower 0.8 and ref 6 the result is 6 + 20*log10(0.2),
			// about -7.98 dB.
			levelAdjustment[0] = ref + 20 * Math.log10(beatpower[0] / 2 / 2);
			levelAdjustment[1] = ref + 20 * Math.log10(beatpower[1] / 2 / 2);

			double preDiv = ConnectionHandler.getPrescaler();
			// Subtracts the prescaler division in dB, so a prescaler of 2 lowers both offsets by
			// about 6.02 dB.
			levelAdjustment[0] -= 20 * Math.log10(preDiv);
			levelAdjustment[1] -= 20 * Math.log10(preDiv);

			APAxes axis = new APAxes(XLABEL, YLABEL, ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG, ISample.eScale.LIN, null, null);

			do//cont. measurement
			{
				if (ConfigManager.getConfig().getContMeasStatus())
					TimeManager.startTimer(); //reset time in case of continuous measurement
				String serial = dev.getSerial();
				String firmVersion = dev.getFirmwareVersion();
				String sourceName = dev.getFullName();
				String swVersion = APVersionControl.getVersionString();
                Config.SigDetConfig sigDetConfig = cfg.getSigDetConfig();

                PlotInfo trace = new PlotInfo(
                    PlotDataset2.PlotMeasurementType.ABSOLUTE_PHASENOISE,
                    Locking.loopFnA,
                    cfg.frequency, ConfigManager.beatPower, ConnectionHandler.getCurrentGain(),
                    cfg.getAvgConfig().nAvg, cfg.getAvgConfig().nCor, axis,
                    beatpower[0] / (2),
                    beatpower[1] / (2),
                    cfg.getAdvMeasConfig().getSens(ConnectionManager.Board.A),
                    cfg.getAdvMeasConfig().getSens(ConnectionManager.Board.B),
                    0, cfg.isPulseDetected(),
                            sigDetConfig.plsRt,
                            sigDetConfig.dc / sigDetConfig.plsRt,
                            sigDetConfig.dc,
                    serial, firmVersion, sourceName, swVersion
                    );

				if (checkStopMeasurement(asymMode)) return;

				double[][] result = readFFTSamples(cfg.getAdvMeasConfig().xCorr() ? ConnectionManager.Board.BOTH : ConnectionManager.Board.A, true, trace, cfg.getAvgConfig().nCor, cfg.getAvgConfig().nAvg);
				double[][] fftshadow = getLastFFTSamplesShadow();

				Log.i("---> MeasureFull completed.");
				Log.i("-----------------------------------------------------------------------------------");

				ConfigManager.setShadowTrace(null, ISample.eUnit.dBV_p_Hz);
				ConfigManager.setVarianceTrace(null, ISample.eUnit.dBV_p_Hz);

				if (checkStopMeasurement(asymMode))
				return;

				trace.aver = cfg.getAvgConfig().nAvg;
				trace.corr = cfg.getAvgConfig().nCor;
				trace.totalMeasurementTime = TimeManager.getMeasurementTimeS();

				ConfigManager.setTrace(result, fftshadow, ConfigManager.showResidualNoisefloor, trace, spur2List);

				if (cfg.getAutoImportStatus())
					ConfigManager.importTraceToPlots(15);

				ConfigManager.printRawMessage(String.format("Time elapsed (after measurement): %.3fs", TimeManager.getMeasurementTimeS()));
			}
			while (cfg.getContMeasStatus());
		} catch (IOException exc) {
			Log.exception(exc);
		} finally {
			// Reference mode is read from the device again at this point, so NORM is restored only
			// if the device still reports an external reference.
			if (dev.getReferenceMode(ConnectionManager.Board.A).isExternal())
			{
				ConnectionHandler.sendCommand(ConnectionManager.Board.NONE, SCPI.CMD_REFERENCE_MODE.addParameter("NORM"));
			}
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_MODE.addParameter("OPEN"));
            ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.getGainCommand().addParameter(String.format("%d", 0)));
			if (cfg.isPulsedEnabled()) {
				Log.d("Perform Frequency Search after measurement.");
				fullSearch_20G_ATE();
				fullSearch_20G_ATE();
				Log.d("Perform Frequency Search after measurement. -> Done");
			}
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
            ConfigManager.setShadowTrace(null, ISample.eUnit.dBc_p_Hz);
            ConfigManager.setVarianceTrace(null, ISample.eUnit.dBV_p_Hz);
        }
        // This line is reached only when the try block completes or an IOException is caught.
        // Early returns and other exceptions skip it.
        measSuccessful = true; //finished normally
        ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, TimeManager.getMeasurementTimeS());
    }

    private double snaptofreq() {
        Config cfg = ConfigManager.getConfig();

        double presc = ConnectionHandler.getPrescaler();
        double freqToSet = cfg.frequency;


        int snapped = 0;
        if (ConnectionHandler.getCurrentDevice().hasAPPHIS1XSource())
        {
            // Scales the target frequency to a 32-bit tuning word against a 3 GHz clock; for 1 GHz
            // this gives about 1431655765. The cast truncates toward zero.
            long FTW =  (long) ((Math.pow(2,32)-1) / 3e9 * freqToSet); // frequency tuning word
            double DELTAF = cfg.getAdvMeasConfig().getSens(ConnectionManager.Board.A) * presc;

            double deltafresfreq = 3.e9/Math.pow(2,32);

            long df_bits = 1;
            // clear low FTW bits while the resulting frequency step stays below 5 x sensitivity
            for (; deltafresfreq * 2 * df_bits < 5*DELTAF; df_bits *= 2) {
                FTW = FTW & (-1-df_bits);
            }

            // Converts the rounded tuning word back to Hz with the same 3e9/(2^32-1) factor used
            // above. On this path the method returns before DELTAV is updated.
            freqToSet = 3.e9 / (Math.pow(2,32)-1) * FTW;
            Log.i(" FTW = "+FTW);
            SpurDetector.setFrequency = freqToSet;
            return freqToSet;
        }

        double DELTAF = cfg.getAdvMeasConfig().getSens(ConnectionManager.Board.A) * presc;
        // The snap tolerance grows with the reference tune range and the sensitivity. In internal
        // high-sensitivity mode it is replaced by half the sensitivity.
        double refRes = ConnectionHandler.getCurrentDevice().getReference(ConnectionManager.Board.A).getReferenceTuneMax() / 4.5 * DELTAF;
        if (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A) == APDevice.ReferenceMode.INTERNAL_HIGHSENS) {
            refRes = 0.5 * DELTAF;
        }
        // Tries rounding to 1 MHz first, then to 100 kHz, 10 kHz and finally 10 kHz granularity is
        // the last step, since div 1000 fails the loop test. The first grid point within refRes
        // wins. If none is close enough, freqToSet keeps the configured frequency.
        for (int div = 1000000; snapped == 0 && div > 1000; div /= 10) {
            double freqTmp = Math.round(freqToSet / div) * div;

            if (Math.abs(freqTmp - freqToSet) < refRes) {
                freqToSet = freqTmp;
                snapped = 1;
            }
        }

        // DELTAV holds the tuning voltage that covers the offset left by snapping: the frequency
        // difference divided by the sensitivity times the prescaler. It is zero when no snap
        // occurred.
        DELTAV = (cfg.frequency - freqToSet) / DELTAF;
        Log.i("snaptofreq: snap frequency="+freqToSet+" sens="+DELTAF+" deltaV="+DELTAV);

        SpurDetector.setFrequency = freqToSet;
        return freqToSet;
    }



    public MeasurementSettings getMinimalSettings(ConnectionManager.Board board) {
		MeasurementSettings tmpStg = new MeasurementSettings();

		tmpStg.setExp(11, 2, 2);

		Config cfg = ConfigManager.getConfig();

		ConnectionHandler.updateSensFromDevice();
		ConfigManager.refreshGui(Config.GuiUpdate.REF_SENSITIVITY);

		double sampleschosen;
		if (ConnectionHandler.getCurrentDevice().getReferenceMode(ConnectionManager.Board.A).isExternal()) {
			double maxv;

			tmpStg.div = 32768;
			maxv = cfg.getAdvMeasConfig().getSens(ConnectionManager.Board.A);
			if (maxv < 0.2) {
				maxv = 0.2;
			}

			// The divider is chosen by sensitivity thresholds, with later checks overriding
			// earlier ones. For example, a sensitivity of 3000 gives div 8.
			if (maxv > 50) tmpStg.div = 1024;
			if (maxv > 2000) tmpStg.div = 8;
			if (maxv > 8000) tmpStg.div = 1;
			// The capture time is 2 / sensitivity, with sensitivity clamped to at least 0.2, which
			// caps the time at 10 s.
			sampleschosen = 2/maxv;
			tmpStg.exp = 12;
			tmpStg.N = (int) Math.pow(2, tmpStg.exp);

			// At 30 MHz and above, div is doubled until 2^12 samples span the chosen time. Below
			// 30 MHz the same doubling happens after N is recomputed further down.
			if (!(cfg.frequency < 30e6))
			{
				while (tmpStg.getMeasurementTimeS() < sampleschosen)
				{
					tmpStg.div = 2 * tmpStg.div;
				}
			}
		} else {
			if (cfg.isPulsedEnabled()) {
				if (cfg.getSigDetConfig().plsRt > 0)
				{
					// Covers two pulse periods. A pulse rate of 10 kHz gives 0.2 ms and div 4,
					// since the check is a strict greater-than.
					sampleschosen = 2 / (cfg.getSigDetConfig().plsRt);

					tmpStg.div = 4;

					if (sampleschosen>0.2e-3) tmpStg.div=8;
					if (sampleschosen>0.4e-3) tmpStg.div=16;
				}
				else
				{
					sampleschosen = 4e-3;
					tmpStg.div = 1024;
				}
			} else {
				sampleschosen = 100e-6;

				tmpStg.div = 9;

				// The checks run in order and the last true one wins. Above 100 MHz div is always
				// 4, so the 4 GHz check changes nothing.
				if (cfg.frequency > 20e9) sampleschosen = 8*100e-6;
				if (cfg.frequency > 31e6) tmpStg.div = 32;
				if (cfg.frequency > 100e6) tmpStg.div = 4;
				if (cfg.frequency > 4e9) tmpStg.div = 4;
			}
		}
		// The sample count comes from capture time times base rate divided by div, capped at 2^20.
		tmpStg.N = (int) (sampleschosen * ConnectionHandler.getCurrentDevice().getBaseSamplingRate() / tmpStg.div);
		if (tmpStg.N > Math.pow(2, 20))
			tmpStg.N = (int) Math.pow(2, 20);


		int minexp=8;
		tmpStg.exp = minexp;
		while (Math.pow(2, tmpStg.exp) < tmpStg.N) tmpStg.exp++;
		tmpStg.N = (int) Math.pow(2, tmpStg.exp);

		if (cfg.frequency < 30e6)
		{
			// Below 30 MHz, div keeps doubling until the rounded record covers the chosen capture
			// time.
			while (tmpStg.getMeasurementTimeS() < sampleschosen)
			{
				tmpStg.div = 2 * tmpStg.div;
			}
		}

		return tmpStg;
	}

}
