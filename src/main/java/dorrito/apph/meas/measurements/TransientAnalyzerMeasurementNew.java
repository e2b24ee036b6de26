/*
 * Runs a time-domain transient capture. measureFull clears the stored traces and configures the
 * device. A worker thread then repeatedly arms a capture, polls a status bit until it is done, and
 * reads wide-band frequency, narrow-band frequency or phase, and narrow-band power traces, handing
 * each one to TransientManager together with a PlotInfo. All settings and derived sample counts,
 * dividers, prescalers and delays are static TransientManager fields, so calculateParameters must
 * run before the commands and readers that depend on them. A numeric snapshot of the settings is
 * compared on every pass, so values that change mid-run trigger a reconfiguration before the next
 * capture.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TimeManager;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.NarrowBandSpan;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerRepeat;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerSource2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerType2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.WideBandRange2;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

/**
 * Measurement driven by a MeasurementCommunication parent; the worker thread started in
 * measureFull calls parent.stopMeasurement when its loop ends.
 */
public class TransientAnalyzerMeasurementNew extends Measurement {

    public TransientAnalyzerMeasurementNew(MeasurementCommunication parent) {
        super(parent);
    }

    @Override
    public void measureFull(boolean singleSweep) {
        /* Clear Traces */
        TransientManager.burstList.clear();
        // Passing null for both the trace and the PlotInfo resets all four stored traces before
        // any capture; later calls in processDataAndPlot pass the run's PlotInfo instead.
        TransientManager.setWBFreqTrace((double[][]) null, null);
        TransientManager.setNBFreqTrace((double[][]) null, null);
        TransientManager.setNBPhaseTrace((double[][]) null, null);
        TransientManager.setNBPowerTrace((double[][]) null, null);

        /* Start measurement */
        Log.d("************************************************************************************************");
        Log.d("****************************** Time Domain Measurement *****************************************");
        Log.d("************************************************************************************************");
        // The elapsed time since this call is reported by getMeasurementTimeS in the final done
        // message.
        TimeManager.startTimer();

        /* Get Device type */
        APDevice device = ConnectionManager.getDevice();
        final String serialnumber = device.getSerial();
        // Despite its name, date holds the firmware version string; it fills the PlotInfo slot
        // after the serial number.
        final String date = device.getFWVersion();
        final String deviceType = device.getFullName();
        final String version = APVersionControl.getVersionString();

        /* Create axes */
        APAxes axes = new APAxes("Time [s]", "Frequency [MHz]", ISample.eUnit.s, ISample.eUnit.Hz, ISample.eScale.LIN, ISample.eScale.LIN, null, null);

        /* Start the measurement */
        final PlotInfo pi = new PlotInfo(PlotDataset2.PlotMeasurementType.TRANSIENT_ANALYSIS, 0.0, 0.0, 0.0, 0.0, 1, 1, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1.0, false, 0.0, 0.0, 0.0, serialnumber, date, deviceType, version);
        // Whatever happens inside, including an exception, the finally block sends ABORT, turns
        // continuous capture off and re-enables the GUI.
        try {
            /* Disable GUI */
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);

            /* Initial Configuration */
            ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, 0.0, 0.0, 0.0, 0.0);
            // The first configuration runs on the calling thread before the worker starts. The
            // worker's snapshot is taken afterwards, so its first pass reconfigures only if
            // settings changed in between.
            configureMeasurement();

            /* Measure */
            Thread trigger = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The snapshot is taken once per run. isReconfigNeccessary overwrites it
                        // in place whenever it reports a change, so each change of settings causes
                        // one reconfiguration rather than one on every pass.
                        double[] currentState = getCurrentState();
                        do {
                            if (isReconfigNeccessary(currentState)) {
                                configureMeasurement();
                            }
                            // Send start function:
                            if (TransientManager.triggerSource == TriggerSource2.NO_TRIGGER) {
                                TransientManager.setTriggered(true);
                            } else {
                                TransientManager.setTriggered(false);
                            }

                            // Each pass of the loop arms exactly one capture; the status bit
                            // polled by waitForMeasurementToFinish reports when it has finished.
                            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.DIAG_START_FVST, null);

                            // Process data or abort measurement:
                            if (waitForMeasurementToFinish() && !checkStopMeasurement(singleSweep)) {
                                TransientManager.setTriggered(true);
                                // Process and plot data:
                                processDataAndPlot(pi);
                            }
                        } while (!checkStopMeasurement(singleSweep) && TransientManager.triggerRepeating == TriggerRepeat.CONTINUOUS);
                    } finally {
                        // The parent is notified on every exit from the worker, whether the repeat
                        // mode ended the loop, a stop was requested or an exception escaped.
                        parent.stopMeasurement();
                    }
                }
            });

            trigger.start();

            // The calling thread does not join the worker; it only checks every 500 ms whether a
            // stop has been requested, and then falls through to the abort commands.
            while (!checkStopMeasurement(singleSweep)) {
                ThreadManager.sleepMs(500);
            }
        } catch (Exception exc) {
            Log.exception(exc);
        } finally {
            /* Abort measurement */
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.ABORT, "");
            // Continuous capture is switched off after the abort so the device does not keep
            // acquiring once the run is over.
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.DIAG_FVST_CONT, "OFF");
            /* Enable GUI */
            ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
        }

        /* Done message */
        ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, ConnectionManager.Board.NONE, TimeManager.getMeasurementTimeS());
    }

    /**
     * Method to read, process and plot the data
     */
    protected void processDataAndPlot(PlotInfo pi) {
        // With the wide band enabled, the wide-band trace comes from board A and all narrow-band
        // data from board B, and power excludes frequency and phase. Without it, frequency and
        // phase come from board A and power from board B, and all three can be read. Each read is
        // followed by a stop check, so an abort returns before the trace is stored.
        double[][] quadTrace = (double[][]) null;
        double[][] ampTrace = (double[][]) null;
        double[][] freqTrace = (double[][]) null;
        double[][] phaseTrace = (double[][]) null;

        /* Check if wide band is enabled */
        if (TransientManager.enableWBFreq) {
            /* Read frequency wideband data */
            double[][] fTrace = readTransientDataWBFreq(ConnectionManager.Board.A, 0.0);
            // The narrow-band window is centre ± span/2 in Hz, divided by 1e6 because the
            // wide-band trace is in MHz. For example, a centre of 1e9 and a span of 50e6 give a
            // window of 975 to 1025 MHz.
            boolean[] mask = generateNBMaskFromWB(fTrace, (TransientManager.narrBandFreqCenter - TransientManager.narrBandFreqSpan / 2) / 1e6, (TransientManager.narrBandFreqCenter + TransientManager.narrBandFreqSpan / 2) / 1e6);
            /* Check if measurement abort is requested */
            if (checkStopMeasurement(false)) return;
            /* Set and plot */
            TransientManager.setWBFreqTrace(fTrace, pi);
            /* Check if narrow band config values are in range */
            if (TransientManager.nbInRange()) {
                /* Check if narrow band power enabled */
                if (TransientManager.enableNBPower) {
                    /* Read power chunk data */
                    double[][] pTrace = readTransientDataNBPower(ConnectionManager.Board.B, 0.0);
                    // Outside burst mode, power samples whose wide-band frequency lay outside the
                    // narrow-band window are blanked index by index. This relies on the
                    // narrow-band trace having the wide-band length, which calculateParameters
                    // ensures by copying useWideN into useNarrN.
                    if (!TransientManager.burstMode && pTrace != null) Helper.setMaskedToNaN(pTrace[1], mask);
                    /* Check if measurement abort is requested */
                    if (checkStopMeasurement(false)) return;
                    /* Set and plot */
                    TransientManager.setNBPowerTrace(pTrace, pi);
                } else {
                    /* Check if narrow band phase enabled */
                    if (TransientManager.enableNBPhase) {
                        /* Read frequency chunk data */
                        freqTrace = readTransientDataNBFreq(ConnectionManager.Board.B, 0.0);
                        /* Convert to phase */
                        phaseTrace = calculatePhaseFromFrequencyData(freqTrace, TransientManager.nbPhaseReference);
                        // The phase is derived from freqTrace before freqTrace itself is masked
                        // further down, so masking the frequency does not feed back into the
                        // phase.
                        if (!TransientManager.burstMode && phaseTrace != null) Helper.setMaskedToNaN(phaseTrace[1], mask);
                        /* Check if measurement abort is requested */
                        if (checkStopMeasurement(false)) return;
                        /* Set and plot */
                        TransientManager.setNBPhaseTrace(phaseTrace, pi);
                    }
                    // If the phase branch already read the frequency buffer, it is reused instead
                    // of issuing a second DIAG_READ_TRANSIENT for the same data.
                    if (TransientManager.enableNBFreq) {
                        /* Read frequency chunk data */
                        if (freqTrace == null) {
                            freqTrace = readTransientDataNBFreq(ConnectionManager.Board.B, 0.0);
                        }
                        if (!TransientManager.burstMode && freqTrace != null) Helper.setMaskedToNaN(freqTrace[1], mask);
                        /* Check if measurement abort is requested */
                        if (checkStopMeasurement(false)) return;
                        /* Set and plot */
                        TransientManager.setNBFreqTrace(freqTrace, pi);
                    }
                }
            } else {
                // Narrow-band settings out of range clear all three narrow-band traces, while the
                // wide-band trace set above stays.
                TransientManager.setNBPowerTrace((double[][]) null, pi);
                TransientManager.setNBFreqTrace((double[][]) null, pi);
                TransientManager.setNBPhaseTrace((double[][]) null, pi);
            }
        } else {
            /* No wide band enabled, check if narrow band params in range */
            if (TransientManager.nbInRange()) {
                /* Check if narrow band frequency enabled */
                if (TransientManager.enableNBFreq) {
                    /* Read frequency chunk data */
                    freqTrace = readTransientDataNBFreq(ConnectionManager.Board.A, 0.0);
                    /* Check if measurement abort is requested */
                    if (checkStopMeasurement(false)) return;
                    /* Set and plot */
                    TransientManager.setNBFreqTrace(freqTrace, pi);
                }
                /* Check if narrow band phase enabled */
                if (TransientManager.enableNBPhase) {
                    /* Read frequency chunk data */
                    if (freqTrace == null) {
                        // The same buffer serves both frequency and phase, so the device is read
                        // once when both are enabled. No wide-band mask exists in this branch, so
                        // nothing is blanked.
                        freqTrace = readTransientDataNBFreq(ConnectionManager.Board.A, 0.0);
                    }
                    /* Convert to phase */
                    phaseTrace = calculatePhaseFromFrequencyData(freqTrace, TransientManager.nbPhaseReference);
                    /* Check if measurement abort is requested */
                    if (checkStopMeasurement(false)) return;
                    /* Set and plot */
                    TransientManager.setNBPhaseTrace(phaseTrace, pi);
                }
                // Power is read from board B in both branches because channel B is set to AM
                // whenever no frequency or phase data needs it.
                if (TransientManager.enableNBPower) {
                    /* Read quad data: */
                    quadTrace = readTransientDataNBPower(ConnectionManager.Board.B, 0.0);
                    /* Check if measurement abort is requested */
                    if (checkStopMeasurement(false)) return;
                    /* Set and plot */
                    TransientManager.setNBPowerTrace(quadTrace, pi);
                }
            } else {
                TransientManager.setNBPowerTrace((double[][]) null, pi);
                TransientManager.setNBFreqTrace((double[][]) null, pi);
                TransientManager.setNBPhaseTrace((double[][]) null, pi);
            }
        }
    }

    /**
     * Method to generate a mask to overwrite the data with NaNs if the signal is out of band
     *
     * @param wbTrace data using wide band
     * @param userMin minimum accepted level
     * @param userMax maximum accepted level
     * @return the calculated mask
     */
    private boolean[] generateNBMaskFromWB(double[][] wbTrace, double userMin, double userMax) {
        // The counter tracks samples inside the window, that is, samples whose mask entry is
        // false.
        int numOfTrue = 0;
        // A null trace or one without exactly two rows (time and value) yields a null mask.
        if (wbTrace == null || wbTrace.length != 2) return null;
        boolean[] mask = new boolean[wbTrace[0].length];
        for (int i = 0; i < mask.length; i++) {
            // True marks a sample outside [userMin, userMax]. A NaN value fails both comparisons,
            // so it stays unmasked and is counted as in band.
            mask[i] = wbTrace[1][i] < userMin || wbTrace[1][i] > userMax;
            if (!mask[i]) numOfTrue++;
        }
        // When more than 20% of the samples are in band, the whole mask is cleared, so blanking
        // happens only when the signal is mostly out of band. For example, with 1000 samples, 250
        // in band exceeds 200 and clears the mask, while 150 in band keeps the other 850 samples
        // masked.
        if (numOfTrue > mask.length * 0.2) {
            for (int i = 0; i < mask.length; i++) {
                mask[i] = false;
            }
        }
        return mask;
    }

    /**
     * Method to convert frequency data to phase data for the NB mode
     *
     * @param freqs frequency data
     * @param pRef  phase reference
     * @return the phase data
     */
    private double[][] calculatePhaseFromFrequencyData(double[][] freqs, double pRef) {
        // A null or empty input is returned as is. Otherwise at least two samples are needed,
        // because the time step is taken from the first two timestamps.
        if (freqs == null || freqs.length == 0) return freqs;
        int len = freqs[0].length;
        double[][] phaseTmp = new double[freqs.length][len];
        double phase = 0.0;
        // The time step is assumed to be constant across the trace, as produced by the readers,
        // which space samples by useNarrDiv divided by the base sampling rate.
        double timeStep = freqs[0][1] - freqs[0][0];
        for (int i = 0; i < len; i++) {
            phaseTmp[0][i] = freqs[0][i];
            // Each sample adds 360·dt·(reference − absolute frequency in Hz) degrees. For example,
            // dt = 1e-6 s and a frequency 1000 Hz below pRef add 0.36°. A NaN sample adds nothing
            // and gets NaN, so the running phase holds across gaps.
            double phaseStep = 360 * timeStep * (pRef - nbFreqFromData(freqs[1][i]));
            if (!Double.isNaN(phaseStep)) phase += phaseStep;
            phaseTmp[1][i] = Double.isNaN(phaseStep) ? Double.NaN : phase;
        }
        double p0 = 0.0;
        // The reference is the last non-NaN phase. The loop stops before index 0, and if nothing
        // is found p0 stays 0.
        for (int i = len - 1; i > 0; i--) {
            if (!Double.isNaN(phaseTmp[1][i])) {
                p0 = phaseTmp[1][i];
                break;
            }
        }
        p0 -= 180.0;
        for (int i = 0; i < len; i++) {
            // Subtracting p0 − 180, wrapping by 360 and then subtracting 180 puts the last valid
            // sample at 0°. For example, with p0 = 370, that sample becomes 370 − 190 = 180, then
            // 180 − 180 = 0, and a sample at 460 becomes 90°.
            phaseTmp[1][i] = Helper.mod(phaseTmp[1][i] - p0, 360.0) - 180.0;
        }
        return phaseTmp;
    }

    /**
     * Method to calculate the real frequency value from the data value in narrow band mode
     * Frequency value has to be in MHz
     * Function result value will be in Hz
     *
     * @param f frequency in MHz.
     * @return the frequency value in Hz.
     */
    private double nbFreqFromData(double f) {
        // Narrow-band traces hold offsets from the centre in MHz, so this restores an absolute
        // frequency. For example, 0.5 with a centre of 1e9 gives 1.0005e9 Hz.
        return f * 1.0e6 + TransientManager.narrBandFreqCenter;
    }

    /**
     * Functions converting settings to numeric state values
     */
    private double freqRange2Double(WideBandRange2 vsaFR) {
        // The codes exist only to fill the state array for change detection. Each listed range
        // gets a distinct value from 0 to 15, and any other value also yields 0.0, the same code
        // as PRESC1_5M_2G5.
        if (vsaFR == WideBandRange2.PRESC1_5M_2G5) {
            return 0.0;
        } else if (vsaFR == WideBandRange2.PRESC1_5M_2G5_AMP) {
            return 1.0;
        } else if (vsaFR == WideBandRange2.PRESC2_500M_6G) {
            return 2.0;
        } else if (vsaFR == WideBandRange2.PRESC4_1G_12G) {
            return 3.0;
        } else if (vsaFR == WideBandRange2.PRESC8_2G_24G) {
            return 4.0;
        } else if (vsaFR == WideBandRange2.ALG2B_1M_50M) {
            return 5.0;
        } else if (vsaFR == WideBandRange2.ALG2B_5M_200M) {
            return 6.0;
        } else if (vsaFR == WideBandRange2.ALG2B_50M_2G4) {
            return 7.0;
        } else if (vsaFR == WideBandRange2.ALG2B_2G2_7G5) {
            return 8.0;
        } else if (vsaFR == WideBandRange2.ALG2B_7G5_26G5) {
            return 9.0;
        } else if (vsaFR == WideBandRange2.ALG3A_5M_100M) {
            /* ALG3A filter */
            return 10.0;
        } else if (vsaFR == WideBandRange2.ALG3A_20M_400M) {
            return 11.0;
        } else if (vsaFR == WideBandRange2.ALG3A_80M_1G6) {
            return 12.0;
        } else if (vsaFR == WideBandRange2.ALG3A_320M_3G) {
            return 13.0;
        } else if (vsaFR == WideBandRange2.ALG3A_1G3_26G) {
            return 14.0;
        } else if (vsaFR == WideBandRange2.ALG3A_5G2_40G) {
            return 15.0;
        }
        return 0.0;
    }

    /**
     * Only the two edge types get their own codes; all other trigger types map to 0.0 and look
     * identical in the state array.
     */
    private double triggerType2Double(TriggerType2 type) {
        if (type == TriggerType2.NEGATIVE) {
            return 2.0;
        } else if (type == TriggerType2.POSITIVE) {
            return 3.0;
        }
        return 0.0;
    }

    /**
     * The codes are distinct per bandwidth but do not follow the percentage order; unknown values
     * share 0.0 with NONE.
     */
    private double videoBW2Double(Helper.VideoBandwidth bw) {
        if (bw == Helper.VideoBandwidth.NONE) {
            return 0.0;
        } else if (bw == Helper.VideoBandwidth.PERCENT_1P25) {
            return 1.0;
        } else if (bw == Helper.VideoBandwidth.PERCENT_12P5) {
            return 2.0;
        } else if (bw == Helper.VideoBandwidth.PERCENT_5) {
            return 3.0;
        } else if (bw == Helper.VideoBandwidth.PERCENT_10) {
            return 4.0;
        } else if (bw == Helper.VideoBandwidth.PERCENT_25) {
            return 5.0;
        }
        return 0.0;
    }

    private double enables2Double(boolean wbf, boolean nbf, boolean nbp, boolean nbq) {
        // Packs the four enables into a bit set, so each combination gets its own value. For
        // example, wide-band frequency plus narrow-band power gives 1 + 8 = 9.
        return (wbf ? 1 : 0) + (nbf ? 2 : 0) + (nbp ? 4 : 0) + (nbq ? 8 : 0);
    }

    /**
     * Codes 0, 1, 2 and 4 keep the sources distinct; an unlisted source is logged with a stack
     * trace and reported as 0.0, like NO_TRIGGER.
     */
    private double triggerSource2Double(TriggerSource2 ts) {
        if (ts == TriggerSource2.NO_TRIGGER) {
            return 0.0;
        } else if (ts == TriggerSource2.WIDEBAND_F) {
            return 1.0;
        } else if (ts == TriggerSource2.NARROWBAND_F) {
            return 2.0;
        } else if (ts == TriggerSource2.EXTERNAL) {
            return 4.0;
        }
        Log.e("trigger source not found -> uncomment again");
        Log.printStackTrace();
        return 0.0;
    }

    /**
     * Methods for reconfiguration check
     */
    protected double[] getCurrentState() {
        // The 18 entries are indexed positionally. isReconfigNeccessary compares and rewrites
        // exactly these positions, so any setting added here must be added at the same index in
        // both of its lists. Index 3 is a constant 0.0.
        return new double[]{
                TransientManager.triggerLevel1,
                TransientManager.triggerLevel2,
                TransientManager.triggerOffset,
                0.0,
                TransientManager.timeSpan,
                TransientManager.narrBandTimeSpan,
                TransientManager.wideBandTimeDiv,
                TransientManager.narrBandTimeDiv,
                TransientManager.narrBandFreqCenter,
                TransientManager.narrBandFreqSpan,
                triggerType2Double(TransientManager.triggerType),
                freqRange2Double(TransientManager.wideBandRange),
                (TransientManager.enableNarrBand ? 1.0 : 0.0),
                (TransientManager.enableWideBand ? 1.0 : 0.0),
                videoBW2Double(TransientManager.videoBW),
                videoBW2Double(TransientManager.narrBandFreqSpanFilter.filter),
                triggerSource2Double(TransientManager.triggerSource),
                enables2Double(TransientManager.enableWBFreq, TransientManager.enableNBFreq, TransientManager.enableNBPhase, TransientManager.enableNBPower),
        };
    }

    /**
     * Compares the snapshot with the current settings using exact double equality and, when
     * anything differs, rewrites the caller's array in place. The next call with the same array
     * therefore reports no change until another setting moves.
     */
    protected boolean isReconfigNeccessary(double[] state) {
        boolean trigLevelsNotOk = state[0] != TransientManager.triggerLevel1 || state[1] != TransientManager.triggerLevel2;
        boolean trigOffsetsNotOk = state[2] != TransientManager.triggerOffset || state[3] != 0.0;
        boolean timeSpansNotOk = state[4] != TransientManager.timeSpan || state[5] != TransientManager.narrBandTimeSpan;
        boolean timeDivNotOK = state[6] != TransientManager.wideBandTimeDiv || state[7] != TransientManager.narrBandTimeDiv;
        boolean nbFreqSettingsNotOk = state[8] != TransientManager.narrBandFreqCenter || state[9] != TransientManager.narrBandFreqSpan;
        boolean trigTypeNotOk = state[10] != triggerType2Double(TransientManager.triggerType);
        boolean fRangeNotOk = state[11] != freqRange2Double(TransientManager.wideBandRange);
        boolean enablesNotOk = state[12] != (TransientManager.enableNarrBand ? 1.0 : 0.0) || state[13] != (TransientManager.enableWideBand ? 1.0 : 0.0);
        boolean filtersNotOk = state[14] != videoBW2Double(TransientManager.videoBW) || state[15] != videoBW2Double(TransientManager.narrBandFreqSpanFilter.filter);
        boolean triggerSourceNotOk = state[16] != triggerSource2Double(TransientManager.triggerSource);
        boolean enableNotOk = state[17] != enables2Double(TransientManager.enableWBFreq, TransientManager.enableNBFreq, TransientManager.enableNBPhase, TransientManager.enableNBPower);

        // Any single mismatch is enough, and the flags are computed separately only so each group
        // of settings can be read on its own line.
        boolean reconfigNeccessary = trigLevelsNotOk || trigOffsetsNotOk || timeSpansNotOk || timeDivNotOK || nbFreqSettingsNotOk || trigTypeNotOk || fRangeNotOk || enablesNotOk || filtersNotOk || triggerSourceNotOk || enableNotOk;

        if (reconfigNeccessary) {
            state[0] = TransientManager.triggerLevel1;
            state[1] = TransientManager.triggerLevel2;
            state[2] = TransientManager.triggerOffset;
            state[3] = 0.0;
            state[4] = TransientManager.timeSpan;
            state[5] = TransientManager.narrBandTimeSpan;
            state[6] = TransientManager.wideBandTimeDiv;
            state[7] = TransientManager.narrBandTimeDiv;
            state[8] = TransientManager.narrBandFreqCenter;
            state[9] = TransientManager.narrBandFreqSpan;
            state[10] = triggerType2Double(TransientManager.triggerType);
            state[11] = freqRange2Double(TransientManager.wideBandRange);
            state[12] = (TransientManager.enableNarrBand ? 1.0 : 0.0);
            state[13] = (TransientManager.enableWideBand ? 1.0 : 0.0);
            state[14] = videoBW2Double(TransientManager.videoBW);
            state[15] = videoBW2Double(TransientManager.narrBandFreqSpanFilter.filter);
            state[16] = triggerSource2Double(TransientManager.triggerSource);
            state[17] = enables2Double(TransientManager.enableWBFreq, TransientManager.enableNBFreq, TransientManager.enableNBPhase, TransientManager.enableNBPower);
        }

        return reconfigNeccessary;
    }

    /**
     * Method to configure the device to start the measurement
     */
    protected void configureMeasurement() {
        // The base sampling rate is read once here for the trigger offset conversions below.
        final APDevice device = ConnectionManager.getDevice();
        final double samplerate = device.getBaseSamplingRate();

        /* Calculate params: */
        calculateParameters();

        /* Check if frequency data has to be read (1 or 2 channels) */
        if (TransientManager.enableWBFreq) {
            /* Disable monophonic mode */
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.DIAG_FVST_DEMOD_MONO, "OFF");
            /* Set FM listening mode */
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.DIAG_FVST_DEMOD_CHANNEL_A, "FM");
            // With the wide band on, channel A demodulates it as FM, and channel B gets FM for
            // narrow-band frequency or phase, or AM when only power is needed.
            if (TransientManager.enableNBFreq || TransientManager.enableNBPhase) {
                ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.DIAG_FVST_DEMOD_CHANNEL_B, "FM");
            } else {
                /* NB power is always in Channel B, use AM here: */
                ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.DIAG_FVST_DEMOD_CHANNEL_B, "AM");
            }
        } else {
            /* Enable monophonic mode */
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.DIAG_FVST_DEMOD_MONO, "ON");
            /* Set FM listening mode */
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.DIAG_FVST_DEMOD_CHANNEL_A, "FM");
            /* Set AM listening mode */
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.DIAG_FVST_DEMOD_CHANNEL_B, "AM");

        }
        // Board B's RF is on only when at least one narrow-band trace is enabled.
        if (TransientManager.enableNBFreq || TransientManager.enableNBPhase || TransientManager.enableNBPower) {
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.RF, "ON");
        } else {
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.RF, "OFF");
        }

        // configureWideBandRange sets wideBandMuxDiv and the range's prescaler, which the trigger
        // level conversions below and the wide-band reader divide or multiply by, so it must run
        // before them.
        if (TransientManager.enableWBFreq) {
            /* Set Wide band range and Frequency */
            configureWideBandRange();
        }

        /* Set Frequency */
        if (TransientManager.nbInRange()) {
            /* Set Frequency */
            if (!TransientManager.enableWBFreq) {
                // Without the wide band, channel A carries narrow-band frequency, so board A is
                // tuned to the same base frequency as board B.
                ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, String.format("%.0f", TransientManager.narrBaseFreq));
            }
            ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.FREQ, String.format("%.0f", TransientManager.narrBaseFreq));
        }

        /* Set samples */
        ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_SAMP_A, String.format("%d", TransientManager.useWideN));
        /* Set divider */
        ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_DIV_A, String.format("%d", TransientManager.useWideDiv));
        /* Set samples */
        ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_SAMP_B, String.format("%d", TransientManager.useWideN));
        /* Set divider */
        ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_DIV_B, String.format("%d", TransientManager.useWideDiv));

        /* Disable continuous mode */
        ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, Cmd.DIAG_FVST_CONT, "OFF");

        /* Check if there is no trigger */
        if (TransientManager.triggerSource == TriggerSource2.NO_TRIGGER) {
            /* Set immediate start */
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_TRIG_SOURCE, "IMM");
        }
        /* Check if a trigger is based on the internal DSP */
        else if (TransientManager.triggerSource.isInternal()) {
            // These values only feed the debug log. The levels actually sent come from
            // getTriggerLevel. For example, muxDiv 16, presc 4 and a level of 1000 MHz log 1e9 /
            // 64 = 15625000.
            int muxDiv = TransientManager.wideBandMuxDiv;
            int presc = TransientManager.wideBandRange.presc;
            int div = muxDiv * presc;
            double l1 = TransientManager.triggerLevel1 * 1e6;
            double lFinal = l1 / div;
            Log.d("trigger level: divider = muxDiv(%d) * prescaler (%d) -> level = f(%.0f) / divider(%d) = %.0f", muxDiv, presc, l1, div, lFinal);
            /* Set source channel */
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_TRIG_SOURCE, getTriggerChannel());
            /* Set mode */
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_TRIG_MODE, getTriggerMode(TransientManager.triggerType));
            /* Calculate levels and set them */
            double l1f = getTriggerLevel(TransientManager.triggerLevel1);
            double l2f = getTriggerLevel(TransientManager.triggerLevel2);
            double hysf = getHysteresis(TransientManager.triggerHysteresis);
            Log.d("trigger l1: divider = muxDiv(%d) * prescaler (%d) -> level = f(%.0f) / divider(%d) = %.0f", muxDiv, presc, l1, div, lFinal);
            // Edge triggers send one level plus a hysteresis; every other trigger type sends two
            // levels, level 1 and level 2.
            if (TransientManager.triggerType != TriggerType2.NEGATIVE && TransientManager.triggerType != TriggerType2.POSITIVE) {
                ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_TRIG_LEV1, String.format("%.3f", l1f));
                ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_TRIG_LEV2, String.format("%.3f", l2f));
            } else {
                ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_TRIG_LEV, String.format("%.3f", l1f));
                ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_TRIG_HYST, String.format("%.6f", hysf));
            }
            /* Set trigger offset */
            double offsRaw = 1 + (int) (TransientManager.triggerOffset * (samplerate / TransientManager.useWideDiv));
            // A nonzero filter delay means calculateParameters added extra samples and set a
            // 50-sample delay, so the trigger offset grows by the same 50 samples.
            if (TransientManager.videoFilterDelay != 0.0) {
                offsRaw += 50;
            }
            /* Set trigger offset */
            Log.d("offset 50 = %s, full: %.0f (%s)", UnitConverter.val2Str(50.0 / (samplerate / TransientManager.useNarrDiv), 3, "s"), offsRaw, UnitConverter.val2Str(offsRaw / (samplerate / TransientManager.useNarrDiv), 3, "s"));
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_TRIG_OFFSA, String.format("%.0f", offsRaw));
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_TRIG_OFFSB, String.format("%.0f", offsRaw));
        } else if (TransientManager.triggerSource == TriggerSource2.EXTERNAL) {
            // An external trigger uses the trigger type's own command without the slope swap
            // applied to narrow-band triggers, and sends no level or hysteresis.
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_TRIG_SOURCE, "EXT");
            /* Set mode */
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_TRIG_MODE, TransientManager.triggerType.getCommand());
            /* Set trigger offset */
            double offsRaw = 1 + (int) (TransientManager.triggerOffset * (samplerate / TransientManager.useWideDiv));
            if (TransientManager.videoFilterDelay != 0.0) {
                offsRaw += 50;
            }
            /* Set trigger offset */
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_TRIG_OFFSA, String.format("%.0f", offsRaw));
            ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.DIAG_FVST_TRIG_OFFSB, String.format("%.0f", offsRaw));
        }


        /* Sync step */
        ConnectionManager.sendCommand(ConnectionManager.Board.NONE, Cmd.ABORT, null);
    }

    /**
     * Method to get the trigger mode used for the command
     *
     * @param type trigger type
     */
    private String getTriggerMode(TriggerType2 type) {
        // Narrow-band frequency is computed as narrBaseFreq − raw·prescaler, so the raw value
        // falls when the frequency rises. A rising-edge request therefore becomes a falling edge
        // on the raw data, and the other way round.
        if (TransientManager.triggerSource == TriggerSource2.WIDEBAND_F) {
            /* WB Freq */
            return type.getCommand();
        } else if (TransientManager.triggerSource == TriggerSource2.NARROWBAND_F) {
            /* NB Freq, swap slope */
            if (type == TriggerType2.NEGATIVE) {
                return TriggerType2.POSITIVE.getCommand();
            } else if (type == TriggerType2.POSITIVE) {
                return TriggerType2.NEGATIVE.getCommand();
            } else {
                return type.getCommand();
            }
        } else {
            /* Others, use normal mode */
            return type.getCommand();
        }
    }

    /**
     * Method to get a specific trigger level
     *
     * @param lvl raw trigger level
     */
    private double getTriggerLevel(double lvl) {
        if (TransientManager.triggerSource == TriggerSource2.WIDEBAND_F) {
            /* WB Freq */
            return lvl * 1e6 / (TransientManager.wideBandMuxDiv * TransientManager.wideBandRange.presc);
        } else if (TransientManager.triggerSource == TriggerSource2.NARROWBAND_F) {
            /* NB Freq, level relative to the base frequency */
            double presc = TransientManager.narrBandPrescaler;
            // This inverts the narrow-band conversion in readTransientDataNBFreq. For example, a
            // base of 1.05e9 Hz, prescaler 1 and a level of 1000.01 MHz give 1.05e9 − 1.00001e9 =
            // 4.999e7.
            return (TransientManager.narrBaseFreq - lvl * 1e6) / presc;
        } else {
            /* Others, use normal level */
            return lvl;
        }
    }

    /**
     * Method to get a specific hysteresis level
     *
     * @param hys raw hysteresis
     */
    private double getHysteresis(double hys) {
        // Scaled by the same divider as the matching level, but unlike getTriggerLevel no 1e6
        // factor is applied.
        if (TransientManager.triggerSource == TriggerSource2.WIDEBAND_F) {
            /* WB Freq */
            return hys / (TransientManager.wideBandMuxDiv * TransientManager.wideBandRange.presc);
        } else if (TransientManager.triggerSource == TriggerSource2.NARROWBAND_F) {
            /* NB Freq, scale by prescaler */
            return hys / (TransientManager.narrBandPrescaler);
        } else {
            /* Others, use normal level */
            return hys;
        }
    }

    /**
     * Method to get a specific trigger channel
     *
     * @return the channel
     */
    private String getTriggerChannel() {
        // Matches the channel layout from configureMeasurement: narrow-band frequency lives on
        // channel B only when the wide band occupies channel A.
        if (TransientManager.triggerSource == TriggerSource2.WIDEBAND_F) {
            /* WB Freq */
            return "A";
        } else if (TransientManager.triggerSource == TriggerSource2.NARROWBAND_F) {
            /* NB Freq, swap channel */
            if (TransientManager.enableWBFreq) return "B";
            else return "A";
        } else {
            /* Others, use default channel */
            return "A";
        }
    }

    /**
     * Method for configuring the device for the selected wide band range
     */
    private void configureWideBandRange() {
        // Each listed range tunes board A, sets its mux divider and records a divider in
        // wideBandMuxDiv for the trigger levels and the wide-band reader. Ranges not listed, such
        // as the PRESC ones, send nothing and leave wideBandMuxDiv unchanged.
        if (TransientManager.wideBandRange == WideBandRange2.ALG2B_1M_50M) {
            /* Set ALG2B Wide band preselector 1M-50M */
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, "1000e6");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d", 1));
            TransientManager.wideBandMuxDiv = 1;
        } else if (TransientManager.wideBandRange == WideBandRange2.ALG2B_5M_200M) {
            /* Set ALG2B Wide band preselector 5M-200M */
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, "1000e6");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d", 16));
            TransientManager.wideBandMuxDiv = 16;
        } else if (TransientManager.wideBandRange == WideBandRange2.ALG2B_50M_2G4) {
            /* Set ALG2B Wide band preselector 50M-2.4G */
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, "1000e6");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d", 64));
            TransientManager.wideBandMuxDiv = 64;
        } else if (TransientManager.wideBandRange == WideBandRange2.ALG2B_2G2_7G5) {
            /* Set ALG2B Wide band preselector 2.2G - 7.5G */
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, "4000e6");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d", 256));
            TransientManager.wideBandMuxDiv = 512;
        } else if (TransientManager.wideBandRange == WideBandRange2.ALG2B_7G5_26G5) {
            /* Set ALG2B Wide band preselector 7.5G - 26.5G */
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ, "24000e6");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.MUX_DIVIDER, String.format("%d", 256));
            TransientManager.wideBandMuxDiv = 512;
        } else if (TransientManager.wideBandRange == WideBandRange2.ALG3A_5M_100M) {
            /* Set ALG3A Wide band 5M-100M */
            ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.FREQ, "50e6");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MUX_DIVIDER, String.format("%d", 1));
            TransientManager.wideBandMuxDiv = 1;
        } else if (TransientManager.wideBandRange == WideBandRange2.ALG3A_20M_400M) {
            /* Set ALG3A Wide band 20M-400M */
            ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.FREQ, "160e6");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MUX_DIVIDER, String.format("%d", 4));
            TransientManager.wideBandMuxDiv = 4;
        } else if (TransientManager.wideBandRange == WideBandRange2.ALG3A_80M_1G6) {
            /* Set ALG3A Wide band 80M-1.6G */
            if (TransientManager.narrBandFreqCenter < 1.3e9)
                ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.FREQ, "500e6");
            else
                ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.FREQ, String.format("%.0f", TransientManager.narrBandFreqCenter));
            ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MUX_DIVIDER, String.format("%d", 16));
            TransientManager.wideBandMuxDiv = 16;
        } else if (TransientManager.wideBandRange == WideBandRange2.ALG3A_320M_3G) {
            /* Set ALG3A Wide band 320M-3G */
            if (TransientManager.narrBandFreqCenter < 1.3e9)
                ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.FREQ, String.format("%.0f", TransientManager.narrBandFreqCenter));
            else
                ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.FREQ, "1500e6");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MUX_DIVIDER, String.format("%d", 64));
            TransientManager.wideBandMuxDiv = 64;
        } else if (TransientManager.wideBandRange == WideBandRange2.ALG3A_1G3_26G) {
            /* Set ALG3A Wide band 1.3G-26G */
            ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.FREQ, "24000e6");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MUX_DIVIDER, String.format("%d", 16));
            TransientManager.wideBandMuxDiv = 16;
        } else if (TransientManager.wideBandRange == WideBandRange2.ALG3A_5G2_40G) {
            /* Set ALG3A Wide band 5.2G-40G */
            ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.FREQ, "24000e6");
            ConnectionManager.sendCommand(ConnectionManager.Board.A, Cmd.MUX_DIVIDER, String.format("%d", 64));
            TransientManager.wideBandMuxDiv = 64;
        }

        /* Get the real prescaler */
        TransientManager.wideBandRange.presc = (int) ConnectionManager.getPrescaler();
    }

    /**
     * Returns true only when the status query reads 0. An unparsable reply counts as -1, which
     * means not done.
     */
    private boolean waitForMeasurementToFinish() {
        if (checkStopMeasurement(false)) return false;
        int status = Helper.str2Int(ConnectionManager.sendQuery(Query.FVST_STATUS_BIT), -1);
        boolean done = (status == 0);
        double[] state = getCurrentState();

        while (!done && (!isReconfigNeccessary(state))) {
            // Polls every 50 ms and checks for a stop after each query, returning false at once on
            // a stop.
            sleepMs(50);
            status = Helper.str2Int(ConnectionManager.sendQuery(Query.FVST_STATUS_BIT), -1);
            done = (status == 0);
            if (checkStopMeasurement(false)) return false;
        }

        return done;
    }

    private void calculateParameters() {
        double samplerate = ConnectionManager.getDevice().getBaseSamplingRate();

        /* Calculate wide band parameters: */
        TransientManager.useWideN = (int) (TransientManager.timeSpan * (samplerate / TransientManager.wideBandTimeDiv));
        // When the estimate exceeds 8388608 samples, the divider is multiplied by the integer
        // ratio, capped at 1073741824. In the example, 1e8 / 8388608 = 11, so the divider becomes
        // 11.
        TransientManager.useWideDiv = Math.min(1073741824, TransientManager.wideBandTimeDiv * (TransientManager.useWideN > 8388608 ? TransientManager.useWideN / 8388608 : 1));
        // The count is recomputed with the new divider and capped at 8388608. In the example, 1e8
        // / 11 ≈ 9090909 is capped to 8388608.
        TransientManager.useWideN = (int) Math.min(8388608, TransientManager.timeSpan * (samplerate / TransientManager.useWideDiv));
        if (TransientManager.useWideN % 2 != 0) {
            // An odd count is rounded up by one so the sample count sent to the device is always
            // even at this point.
            TransientManager.useWideN++;
        }
        // Span in milliseconds. In the example, 8388608 · 11 / 1e8 s ≈ 922.7 ms. It is computed
        // before the extra filter samples are added below, so it excludes them.
        TransientManager.useWideSpan = (TransientManager.useWideN / (samplerate / TransientManager.useWideDiv)) * 1000;

        /* Calculate narrow band parameters */
        ConnectionManager.sendCommand(ConnectionManager.Board.B, ConnectionManager.Cmd.FREQ, String.format("%.0f", TransientManager.narrBandFreqCenter));

        /* Get prescaler */
        TransientManager.narrBandPrescaler = (int) ConnectionManager.getPrescaler();

        // The base frequency lies 25 MHz times the prescaler above the centre, or 50 MHz times it
        // on FPGA2A or higher. For example, a centre of 1e9 with prescaler 2 gives 1.1e9.
        TransientManager.narrBaseFreq = TransientManager.narrBandFreqCenter + 25E6 * TransientManager.narrBandPrescaler;

        if (ConnectionManager.getDevice().hasFPGA2AorHigher()) {
            TransientManager.narrBaseFreq = TransientManager.narrBandFreqCenter + 50E6 * TransientManager.narrBandPrescaler;
        }

        // The span always comes from the selected span filter, overwriting any earlier value
        // before it is used as the narrow-band window.
        TransientManager.narrBandFreqSpan = TransientManager.narrBandFreqSpanFilter.span;

        TransientManager.useNarrN = TransientManager.useWideN;
        TransientManager.useNarrDiv = TransientManager.useWideDiv;
        TransientManager.useNarrSpan = TransientManager.narrBandFreqSpan;

        if (TransientManager.videoBW != Helper.VideoBandwidth.NONE || TransientManager.narrBandFreqSpanFilter != NarrowBandSpan.SPAN_50M) {
            // The chained assignment adds 100 samples to both counts, keeping them equal and even.
            // The 50-sample delay, converted to seconds, is what the readers subtract from their
            // time axes and configureMeasurement adds to the trigger offset.
            TransientManager.useNarrN = TransientManager.useWideN += 100;
            TransientManager.videoFilterDelay = 50 / (ConnectionManager.getDevice().getBaseSamplingRate() / TransientManager.useNarrDiv);
        } else {
            TransientManager.videoFilterDelay = 0.0;
        }
    }

    /**
     * Method to read wide band frequency data from the device
     */
    private double[][] readTransientDataWBFreq(ConnectionManager.Board board, double startTime) {
        /* Get the frequency limits */
        final double maxFreq = TransientManager.wideBandRange.highMHz;
        // Range limits are in MHz, the unit of the returned values.
        final double minFreq = TransientManager.wideBandRange.lowMHz;
        /* Check trace length */
        if (TransientManager.useWideN == 0) return (double[][]) null;
        /* Send read transient command to receive data */
        ConnectionManager.sendCommand(board, Cmd.DIAG_READ_TRANSIENT, board == ConnectionManager.Board.A ? "A" : "B");
        /* Sample bytes */
        byte[] data = ConnectionManager.sampleBytes(4 * TransientManager.useWideN);
        /* Check for abort */
        if (checkStopMeasurement(false) || data == null) return (double[][]) null;
        /* Convert bytes to double */
        double[] r = convertByteArrayToDoubleArray(data);
        /* Create output array */
        double[][] out = new double[2][TransientManager.useWideN];
        final double dt = TransientManager.useWideDiv / ConnectionManager.getDevice().getBaseSamplingRate();
        // A short reply is logged and rejected rather than padded.
        if (r.length < TransientManager.useWideN) {
            Log.e("got %d samples, %d requested", r.length, TransientManager.useWideN);
            return (double[][]) null;
        }

        // Raw values multiplied by the mux divider and prescaler give Hz. For example, a raw value
        // of 15625000 with a total of 64 is 1e9 Hz, stored as 1000 MHz.
        final double totalPresc = TransientManager.wideBandMuxDiv * TransientManager.wideBandRange.presc;

        /* Process data */
        for (int i = 0; i < TransientManager.useWideN; i++) {
            out[0][i] = startTime + i * dt;
            out[0][i] -= TransientManager.videoFilterDelay;
            // Shifting by the filter delay and the trigger offset places the first sample at
            // −(delay + offset) seconds.
            out[0][i] -= TransientManager.triggerOffset;
            // A non-positive raw value becomes NaN.
            double freq = (r[i] > 0.0) ? (r[i] * totalPresc / 1e6) : Double.NaN;
            /* Set limits */
            out[1][i] = (freq < minFreq * 0.999 || freq > maxFreq * 1.001) ? Double.NaN : freq;
        }

        /* Filter if enabled */
        Helper.videoFilter(out[1], TransientManager.videoBW);

        if (TransientManager.videoFilterDelay != 0) {
            // Applied only when calculateParameters added the 100 extra samples, which go with a
            // nonzero delay.
            out = Helper.videoFilterCutoff(out, 100);
        }
        /* Return trace */
        return out;
    }

    /**
     * Method to read narrow band frequency data from the device
     */
    private double[][] readTransientDataNBFreq(ConnectionManager.Board board, double startTime) {
        /* Check trace length */
        if (TransientManager.useNarrN == 0) return (double[][]) null;
        /* Send read transient command to receive data */
        ConnectionManager.sendCommand(board, Cmd.DIAG_READ_TRANSIENT, board == ConnectionManager.Board.A ? "A" : "B");
        /* Sample bytes */
        byte[] data = ConnectionManager.sampleBytes(4 * TransientManager.useNarrN);
        /* Check for abort */
        if (checkStopMeasurement(false) || data == null) return (double[][]) null;
        /* Convert bytes to double */
        double[] r = convertByteArrayToDoubleArray(data);
        /* Create output array */
        double[][] out = new double[2][TransientManager.useNarrN];
        final double dt = TransientManager.useNarrDiv / ConnectionManager.getDevice().getBaseSamplingRate();
        if (r.length < TransientManager.useNarrN) {
            Log.e("got %d samples, %d requested", r.length, TransientManager.useNarrN);
            return (double[][]) null;
        }

        final double prescImmediate = TransientManager.narrBandPrescaler;

        /* Process data */
        for (int i = 0; i < TransientManager.useNarrN; i++) {
            out[0][i] = startTime + i * dt;
            out[0][i] -= TransientManager.videoFilterDelay;
            out[0][i] -= TransientManager.triggerOffset;
            double freq = (r[i] > 0.0) ? (TransientManager.narrBaseFreq - r[i] * prescImmediate) / 1e6 : Double.NaN;

            out[1][i] = freq - TransientManager.narrBandFreqCenter / 1e6;
        }

        /* Filter if enabled */
        Helper.videoFilter(out[1], TransientManager.narrBandFreqSpanFilter.filter);
        Helper.videoFilter(out[1], TransientManager.videoBW);

        if (TransientManager.videoFilterDelay != 0) {
            out = Helper.videoFilterCutoff(out, 100);
        }

        double min = -(TransientManager.narrBandFreqSpan / 2.0);
        double max = (TransientManager.narrBandFreqSpan / 2.0);
        // Clipping to ±span/2, converted to MHz, happens after filtering and cutoff, so filtered
        // values outside the window are also blanked.
        Helper.setOutsidersToNaN(out[1], min / 1e6, max / 1e6);

        /* Return trace */
        return out;
    }

    /**
     * Method to read narrow band power data from the device
     */
    private double[][] readTransientDataNBPower(ConnectionManager.Board board, double startTime) {
        /* Check trace length */
        if (TransientManager.useNarrN == 0) return (double[][]) null;
        /* Send read transient command to receive data */
        ConnectionManager.sendCommand(board, Cmd.DIAG_READ_TRANSIENT, board == ConnectionManager.Board.A ? "A" : "B");
        /* Sample bytes */
        byte[] data = ConnectionManager.sampleBytes(4 * TransientManager.useNarrN);
        /* Check for abort */
        if (checkStopMeasurement(false) || data == null) return (double[][]) null;
        /* Convert bytes to double */
        double[] r = convertByteArrayToDoubleArray(data);
        /* Create output array */
        double[][] out = new double[2][TransientManager.useNarrN];
        final double dt = TransientManager.useNarrDiv / ConnectionManager.getDevice().getBaseSamplingRate();
        if (r.length < TransientManager.useNarrN) {
            Log.e("got %d samples, %d requested", r.length, TransientManager.useNarrN);
            return (double[][]) null;
        }

        /* Find the peak and process data */
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < TransientManager.useNarrN; i++) {
            out[0][i] = startTime + i * dt;
            out[0][i] -= TransientManager.videoFilterDelay;
            out[0][i] -= TransientManager.triggerOffset;
            /* Calculate 20*log10 of the data */
            double dbm = 20 * Math.log10(r[i]);
            /* Check for max */
            if (dbm > max) max = dbm;
            out[1][i] = dbm;
        }
        /* Normalize data to peak */
        for (int i = 0; i < TransientManager.useNarrN; i++) {
            // Subtracting the peak puts the strongest sample at 0 dB. For example, raw 1 and 10
            // give 0 and 20, which become −20 and 0. Unlike the frequency readers, no video filter
            // is applied here.
            out[1][i] = out[1][i] - max;
        }

        if (TransientManager.videoFilterDelay != 0) {
            out = Helper.videoFilterCutoff(out, 100);
        }

        /* Return trace */
        return out;
    }

    @Override
    public boolean frequencySearchEnabled() {
        // This measurement never runs a frequency search.
        return false;
    }

    @Override
    public void periodicFrequencyCheck() {
        // Refreshes the supply current reading, then asks the GUI to update its configuration
        // buttons.
        updateSupplyCurrentFromDevice();
        ConfigManager.refreshGui(Config.GuiUpdate.CONFIG_BUTTON_UPDATE);
    }

}
