/*
 * Runs a frequency-versus-time transient measurement on two channels and publishes wide-band and
 * narrow-band traces through TransientManager. measureFull clears old traces and calls
 * configureMeasurement, which uses calculateParameters and configureWideBandRange to derive sample
 * counts, dividers and frequencies and send them to the boards. It then starts a capture, polls
 * for completion in waitForMeasurementToFinish, and converts the raw floats with the
 * readTransientData methods. Single mode takes one capture; repeating modes loop on a worker
 * thread that reconfigures whenever a snapshot from getCurrentState differs from the live
 * settings. All settings and derived values are static TransientManager fields shared by the
 * caller, the worker and the GUI.
 */
package dorrito.apph.meas.measurements;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotDataset.PlotMeasurementType;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.component.eStat;
import dorrito.apph.gui.tabs.TransientAnalyzerTab;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerRepeat;
import dorrito.apph.gui.tabs.TransientAnalyzerTab2.NarrowBandSpan;
import dorrito.apph.gui.tabs.TransientAnalyzerTab2.TriggerSource2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab2.TriggerType2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab2.WideBandRange2;
import dorrito.apph.meas.Measurement;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.Helper.VideoBandwidth;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eGuiRequest;

import javax.swing.JOptionPane;

public class TransientAnalyzerMeasurement2 extends Measurement {

	public TransientAnalyzerMeasurement2(MeasurementCommunication _parent) {
		super(_parent);
	}

	/**
	 * Runs one measurement session. Whatever happens, including exceptions and early returns, the
	 * outer finally sends ABORT, turns continuous mode off and re-enables the GUI.
	 */
	@Override
	public void measureFull(boolean baseProcess) {
		// Clearing both traces first means a channel that is disabled in this run shows no data
		// left over from a previous run.
		TransientManager.setNarrowBandTrace(null, null);
		TransientManager.setWideBandTrace(null, null);
		Log.d("************************************************************************************************");
		Log.d("****************************** Time Domain Measurement *****************************************");
		Log.d("************************************************************************************************");
		// One PlotInfo, with time in seconds against frequency, is shared by every trace published
		// during this call.
		final PlotInfo pi = new PlotInfo(PlotMeasurementType.TRANSIENT_ANALYSIS, 0, 0, 0, 0,
				1, 1, new APAxes("Time [s]", "Frequency [MHz]", eUnit.s, eUnit.Hz, eScale.LIN, eScale.LIN, null, null),
				Double.NaN, Double.NaN, Double.NaN, Double.NaN, false, 0, 0);

		long start = System.currentTimeMillis();
		try {
			ThreadManager.addGuiRequest(eGuiRequest.DISABLE_GUI);
			ConfigManager.printMessage(eStat.START_MEASUREMENT_PROCESS, Board.NONE, 0, 0, 0, 0);
			Log.d("measure: %b / %b", TransientManager.enableWideBand, TransientManager.enableNarrBand);
			// Configuring before the mode branch ensures the single capture and the first repeated
			// capture both use the current settings.
			configureMeasurement();
			if (TransientManager.triggerRepeating == TriggerRepeat.SINGLE) {
				try {
					ConnectionManager.sendCommand(Board.BOTH, Cmd.DIAG_FVST_CONT, "OFF");
					ConnectionManager.sendCommand(Board.A, Cmd.DIAG_START_FVST, null);
					// Returning here still runs both finally blocks, so stopMeasurement, ABORT and
					// ENABLE_GUI also happen on an early exit.
					if (!waitForMeasurementToFinish() || checkStopMeasurement(baseProcess))
						return;

					double[][] dataA = null;
					// time domain measurement always has channel A = wideband = fast
					if (TransientManager.enableWideBand) {
						// Each read is followed by a stop check, so a stop during a long transfer
						// discards the data instead of publishing it.
						dataA = readTransientDataWide(Board.A, 0);
						if (checkStopMeasurement(baseProcess))
							return;
						TransientManager.setWideBandTrace(dataA, pi);
					}
					if (TransientManager.enableNarrBand) {
						// choose already set narrow-band spans
						double[][] dataB = readTransientDataNarrow(Board.B, 0);
						if (checkStopMeasurement(baseProcess))
							return;
						TransientManager.setNarrowBandTrace(dataB, pi);
					}
				} finally {
					// The single capture ends the session whether it succeeded, returned early or
					// threw.
					parent.stopMeasurement();
				}
			} else {
				// The triggered and free-running branches run the same capture loop on a worker
				// thread; they differ only in the extra log line. The trigger source itself was
				// already sent by configureMeasurement.
				if (TransientManager.triggerSource != TriggerSource2.NO_TRIGGER) {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								double[] state;
								ConnectionManager.sendCommand(Board.BOTH, Cmd.DIAG_FVST_CONT, "OFF");
								// This snapshot belongs to the worker. isReconfigNeccessary
								// overwrites it in place, so the hardware is reconfigured only
								// when a setting has changed since the last pass.
								state = getCurrentState();
								while (!checkStopMeasurement(baseProcess)) {
									if (isReconfigNeccessary(state)) {
										configureMeasurement();
									}
									ConnectionManager.sendCommand(Board.NONE, Cmd.DIAG_START_FVST, null);
									// A capture that did not finish, because of a stop or a
									// settings change, skips to the next pass. There, either the
									// loop condition ends the worker or the reconfiguration check
									// applies the new settings.
									if (!waitForMeasurementToFinish() || checkStopMeasurement(baseProcess))
										continue;

									double[][] dataA = null;
									// time domain measurement always has channel A = wideband = fast
									if (TransientManager.enableWideBand) {
										dataA = readTransientDataWide(Board.A, 0);
										// Returning ends the worker thread; its finally block
										// still calls stopMeasurement.
										if (checkStopMeasurement(baseProcess))
											return;
										TransientManager.setWideBandTrace(dataA, pi);
									}
									if (TransientManager.enableNarrBand) {
										// choose already set narrow-band spans
										double[][] dataB = readTransientDataNarrow(Board.B, 0);
										if (checkStopMeasurement(baseProcess))
											return;
										TransientManager.setNarrowBandTrace(dataB, pi);
									}
								}
							} finally {
								parent.stopMeasurement();
							}
						}
					});
					t.start();
					// The calling thread blocks here, polling every 500 ms until a stop is seen.
					// Only then does the outer finally send ABORT and re-enable the GUI.
					while (!checkStopMeasurement(baseProcess)) {
						ThreadManager.sleepMs(500);
					}
				} else {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								double[] state;
								Log.i("start freerun");
								ConnectionManager.sendCommand(Board.BOTH, Cmd.DIAG_FVST_CONT, "OFF");
								state = getCurrentState();
								while (!checkStopMeasurement(baseProcess)) {
									if (isReconfigNeccessary(state)) {
										configureMeasurement();
									}

									ConnectionManager.sendCommand(Board.NONE, Cmd.DIAG_START_FVST, null);
									if (!waitForMeasurementToFinish() || checkStopMeasurement(baseProcess))
										continue;

									double[][] dataA = null;
									// time domain measurement always has channel A = wideband = fast
									if (TransientManager.enableWideBand) {
										dataA = readTransientDataWide(Board.A, 0);
										if (checkStopMeasurement(baseProcess))
											return;
										TransientManager.setWideBandTrace(dataA, pi);
									}
									if (TransientManager.enableNarrBand) {
										// choose already set narrow-band spans
										double[][] dataB = readTransientDataNarrow(Board.B, 0);
										if (checkStopMeasurement(baseProcess))
											return;
										TransientManager.setNarrowBandTrace(dataB, pi);
									}
								}
							} finally {
								parent.stopMeasurement();
							}
						}
					});
					t.start();
					while (!checkStopMeasurement(baseProcess)) {
						ThreadManager.sleepMs(500);
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so the DONE message below is still printed.
			Log.exception(e);
		} finally {
			ConnectionManager.sendCommand(Board.NONE, Cmd.ABORT, "");
			ConnectionManager.sendCommand(Board.NONE, Cmd.DIAG_FVST_CONT, "OFF");
			ThreadManager.addGuiRequest(eGuiRequest.ENABLE_GUI);
		}
		// Reports the elapsed wall-clock time in milliseconds since the session started.
		ConfigManager.printMessage(eStat.DONE_MEASUREMENT_PROCESS, Board.NONE, System.currentTimeMillis() - start);
	}

	/**
	 * this method filters unwanted frequencies: narrow-band samples are set to NaN
	 * where the wide-band frequency (and its neighbours) lies outside the
	 * narrow-band window
	 */
	private void filterNarrowUsingWide(double[][] narrow, double[][] wide) {
		if (wide == null || narrow == null)
			return;
		// The length comes from the wide trace, so the narrow trace must have at least as many
		// samples.
		int n = wide[1].length;
		// The acceptance window is a fixed ±23.5 MHz around the narrow-band centre, independent of
		// the selected narrow span.
		double narrSpan = 23.5e6;
		double narrMin = TransientManager.narrBandFreqCenter - narrSpan;
		double narrMax = TransientManager.narrBandFreqCenter + narrSpan;

		boolean[] valid = new boolean[n];
		for (int i = 0; i < n; i++) {
			// Wide-band values are in MHz and are scaled to Hz to compare with the centre, which
			// is in Hz.
			double val = wide[1][i] * 1e6;
			valid[i] = narrMin < val && narrMax > val;
			if (!valid[i]) {
				// An outside sample is kept if any wide sample within about n/100+2 positions lies
				// inside the window. For n=1000 and i=500, k runs from 488 to 511. The upper bound
				// n-1 keeps the last sample from ever serving as a neighbour.
				for (int k = Math.max(0, i - n / 100 - 2); k < Math.min(n - 1, i + n / 100 + 2); k++) {
					double neighbour = wide[1][k] * 1e6;
					if (narrMin < neighbour && narrMax > neighbour) {
						valid[i] = true;
						break;
					}
				}
			}
		}

		for (int i = 0; i < n; i++) {
			// TODO behaviour of PlotEntry plots of NaN vs. valid ones
			narrow[1][i] = valid[i] ? narrow[1][i] : Double.NaN;
		}
	}

	/**
	 * Asks the user for a sample count, reads raw samples of two channels with readADCSamples,
	 * plots each unless histograms are shown, and saves one channel as a MAT file.
	 */
	private void debugPlotTimeData() {
		try {
			ThreadManager.sleepMs(100);
			// Offers 14 choices, powers of two from 2^7 (128) to 2^20 (1048576).
			int nSel = 2 * 7;
			int nSelStart = 7;
			String[] selection = new String[nSel];
			int[] samples = new int[nSel];
			for (int i = 0; i < nSel; i++) {
				samples[i] = 1 << (nSelStart + i);
				selection[i] = String.format("2^%d (%d)", nSelStart + i, samples[i]);
			}
			Object response = JOptionPane.showInputDialog(Gui.gui, "number of samples (div=1)", "Select", -1, null,
					selection, selection[Math.min(nSel - 1, 10)]);
			// Cancelling the dialog switches repeat mode to single and reads nothing.
			if (response == null) {
				TransientManager.triggerRepeating = TransientAnalyzerTab.TriggerRepeat.SINGLE;
				return;
			}
			// Falls back to the smallest count if the response matches no label.
			int nSample = samples[0];
			for (int i = 0; i < nSel; i++) {
				if (selection[i].equals(response)) {
					nSample = samples[i];
					break;
				}
			}
			double[][][] debugData = readADCSamples(nSample, 1, 2);
			if (checkStopMeasurement(false))
				return;
			if (!TransientManager.showHistogramms)
				TransientManager.debugTimeData(0, debugData[0]);
			if (!TransientManager.showHistogramms)
				TransientManager.debugTimeData(1, debugData[1]);

			// Saves the second channel when narrow band is enabled, otherwise the first.
			if (TransientManager.enableNarrBand)
				Helper.saveArrayAsMat(Helper.getPlotSaveFile("mat", "Matlab Data"), debugData[1],
						PlotMeasurementType.NONE);
			else
				Helper.saveArrayAsMat(Helper.getPlotSaveFile("mat", "Matlab Data"), debugData[0],
						PlotMeasurementType.NONE);
		} catch (NullPointerException e) {
			/*
			 * if plot requires Histogramm dataset, wideBand/narrBand data could still be
			 * null...
			 */
			Log.exception(e);
		}
	}

	/**
	 * Encodes the range as a number so it fits the double[] snapshot. Unlisted constants and null
	 * also give 0, the same code as PRESC1_5M_2G5.
	 */
	private double freqRange2Double(WideBandRange2 wideBandRange) {
		if (wideBandRange == WideBandRange2.PRESC1_5M_2G5)
			return 0;
		if (wideBandRange == WideBandRange2.PRESC1_5M_2G5_AMP)
			return 1;
		if (wideBandRange == WideBandRange2.PRESC2_500M_6G)
			return 2;
		if (wideBandRange == WideBandRange2.PRESC4_1G_12G)
			return 3;
		if (wideBandRange == WideBandRange2.PRESC8_2G_24G)
			return 4;
		if (wideBandRange == WideBandRange2.ALG2B_1M_50M)
			return 5;
		if (wideBandRange == WideBandRange2.ALG2B_5M_200M)
			return 6;
		if (wideBandRange == WideBandRange2.ALG2B_50M_2G4)
			return 7;
		if (wideBandRange == WideBandRange2.ALG2B_2G2_7G5)
			return 8;
		if (wideBandRange == WideBandRange2.ALG2B_7G5_26G5)
			return 9;
		return 0;
	}

	/**
	 * Encodes the trigger type for the snapshot; unlisted values and null give 0, like IN.
	 */
	private double triggerType2Double(TriggerType2 triggerType) {
		if (triggerType == TriggerType2.IN)
			return 0;
		if (triggerType == TriggerType2.OUT)
			return 1;
		if (triggerType == TriggerType2.NEGATIVE)
			return 2;
		if (triggerType == TriggerType2.POSITIVE)
			return 3;
		return 0;
	}

	/**
	 * Encodes the video bandwidth for the snapshot. The codes are only compared for equality, so
	 * they need not follow the percentage order.
	 */
	private double videoBW2Double(VideoBandwidth bw) {
		if (bw == VideoBandwidth.NONE)
			return 0;
		if (bw == VideoBandwidth.PERCENT_1P25)
			return 1;
		if (bw == VideoBandwidth.PERCENT_12P5)
			return 2;
		if (bw == VideoBandwidth.PERCENT_5)
			return 3;
		if (bw == VideoBandwidth.PERCENT_10)
			return 4;
		if (bw == VideoBandwidth.PERCENT_25)
			return 5;
		return 0;
	}

	/**
	 * Encodes the trigger source for the snapshot; unlisted values and null give 0, like
	 * NO_TRIGGER.
	 */
	private double triggerSource2Double(TriggerSource2 source) {
		if (source == TriggerSource2.NO_TRIGGER)
			return 0;
		if (source == TriggerSource2.INTERNAL)
			return 1;
		if (source == TriggerSource2.EXTERNAL)
			return 2;
		return 0;
	}

	/**
	 * Captures the 17 settings that affect hardware configuration. The index order must match
	 * isReconfigNeccessary exactly, or changes would be missed or misreported.
	 */
	protected double[] getCurrentState() {
		double[] state = { TransientManager.triggerLevel1, TransientManager.triggerLevel2,
				TransientManager.wideBandTriggerOffset, TransientManager.narrBandTriggerOffset,
				TransientManager.wideBandTimeSpan,
				TransientManager.narrBandTimeSpan, TransientManager.wideBandTimeDiv, TransientManager.narrBandTimeDiv,
				TransientManager.narrBandFreqCenter, TransientManager.narrBandFreqSpan,
				// triggerType, freqRange, enableNarr, enableWide
				(double) triggerType2Double(TransientManager.triggerType),
				(double) freqRange2Double(TransientManager.wideBandRange),
				(double) (TransientManager.enableNarrBand ? 1 : 0), (double) (TransientManager.enableWideBand ? 1 : 0),
				videoBW2Double(TransientManager.videoBW), videoBW2Double(TransientManager.narrBandFreqSpanFilter.filter),
				(double) triggerSource2Double(TransientManager.triggerSource) };
		return state;
	}

	/**
	 * Compares each snapshot entry with exact inequality. A NaN setting compares unequal to
	 * itself, so it would report a change on every call.
	 */
	protected boolean isReconfigNeccessary(double[] state) {
		boolean levels = (state[0] != TransientManager.triggerLevel1) || (state[1] != TransientManager.triggerLevel2);
		boolean offsets = (state[2] != TransientManager.wideBandTriggerOffset)
				|| (state[3] != TransientManager.narrBandTriggerOffset);
		boolean spans = (state[4] != TransientManager.wideBandTimeSpan) || (state[5] != TransientManager.narrBandTimeSpan);
		boolean divs = (state[6] != TransientManager.wideBandTimeDiv) || (state[7] != TransientManager.narrBandTimeDiv);
		boolean narrow = (state[8] != TransientManager.narrBandFreqCenter)
				|| (state[9] != TransientManager.narrBandFreqSpan);
		boolean trigg = state[10] != triggerType2Double(TransientManager.triggerType);
		boolean range = state[11] != freqRange2Double(TransientManager.wideBandRange);
		boolean select = (state[12] != (TransientManager.enableNarrBand ? 1 : 0))
				|| (state[13] != (TransientManager.enableWideBand ? 1 : 0));
		boolean filter = (state[14] != videoBW2Double(TransientManager.videoBW))
				|| (state[15] != videoBW2Double(TransientManager.narrBandFreqSpanFilter.filter));
		boolean triggSource = (state[16] != triggerSource2Double(TransientManager.triggerSource));
		boolean changed = levels || offsets || spans || divs || narrow || trigg || range || select || filter
				|| triggSource;
		// Refreshing the caller's array in place makes the next call return false until another
		// setting changes.
		if (changed) {
			state[0] = TransientManager.triggerLevel1;
			state[1] = TransientManager.triggerLevel2;
			state[2] = TransientManager.wideBandTriggerOffset;
			state[3] = TransientManager.narrBandTriggerOffset;
			state[4] = TransientManager.wideBandTimeSpan;
			state[5] = TransientManager.narrBandTimeSpan;
			state[6] = TransientManager.wideBandTimeDiv;
			state[7] = TransientManager.narrBandTimeDiv;
			state[8] = TransientManager.narrBandFreqCenter;
			state[9] = TransientManager.narrBandFreqSpan;
			// triggerType, freqRange, enableNarr, enableWide
			state[10] = (double) triggerType2Double(TransientManager.triggerType);
			state[11] = (double) freqRange2Double(TransientManager.wideBandRange);
			state[12] = (double) (TransientManager.enableNarrBand ? 1 : 0);
			state[13] = (double) (TransientManager.enableWideBand ? 1 : 0);
			state[14] = videoBW2Double(TransientManager.videoBW);
			state[15] = videoBW2Double(TransientManager.narrBandFreqSpanFilter.filter);
			state[16] = triggerSource2Double(TransientManager.triggerSource);
		}
		return changed;
	}

	/**
	 * calculateParameters must run first because it sets the sample counts, dividers and
	 * narrBaseFreq used below. configureWideBandRange must run before the trigger block because it
	 * sets the mux divider and prescaler used in the trigger divider.
	 */
	protected void configureMeasurement() {
		Log.d("configureMeasurement()");
		calculateParameters();
		// select base frequency for fast sweeps and set manually
		configureWideBandRange();
		// The narrow channel is tuned to the base frequency from calculateParameters rather than
		// to its centre, so the read-back formula in readTransientDataNarrow can recover the
		// offset.
		if (TransientManager.enableNarrBand) {
			// use prescaler as multiplier for channel B
			ConnectionManager.sendCommand(Board.B, Cmd.FREQ,
					String.format("%.0f", (double) TransientManager.narrBaseFreq));
		}
		// Both channels receive the wide-band sample count and divider; calculateParameters copies
		// the same values into the narrow fields.
		ConnectionManager.sendCommand(Board.NONE, Cmd.DIAG_FVST_SAMP_A,
				String.format("%d", TransientManager.useWideN));
		ConnectionManager.sendCommand(Board.NONE, Cmd.DIAG_FVST_DIV_A,
				String.format("%d", TransientManager.useWideDiv));
		// both channels get the same sample settings
		ConnectionManager.sendCommand(Board.NONE, Cmd.DIAG_FVST_SAMP_B,
				String.format("%d", TransientManager.useWideN));
		ConnectionManager.sendCommand(Board.NONE, Cmd.DIAG_FVST_DIV_B,
				String.format("%d", TransientManager.useWideDiv));

		if (TransientManager.triggerSource == TriggerSource2.NO_TRIGGER) {
			ConnectionManager.sendCommand(Board.A, Cmd.DIAG_FVST_TRIG_SOURCE, "IMM");
		} else if (TransientManager.triggerSource == TriggerSource2.INTERNAL) {
			ConnectionManager.sendCommand(Board.A, Cmd.DIAG_FVST_TRIG_SOURCE, "A");
			// TODO add leveling
			// TODO add high power scaling factor
			double divider = TransientManager.wideBandMuxDiv * TransientManager.wideBandRange.presc;
			ConnectionManager.sendCommand(Board.A, Cmd.DIAG_FVST_TRIG_MODE, TransientManager.triggerType.getCommand());
			// Edge trigger types use one level plus hysteresis; the other types (IN, OUT) use a
			// two-level window.
			if (TransientManager.triggerType == TriggerType2.NEGATIVE
					|| TransientManager.triggerType == TriggerType2.POSITIVE) {
				ConnectionManager.sendCommand(Board.A, Cmd.DIAG_FVST_TRIG_LEV,
						String.format("%.0f", TransientManager.triggerLevel1 * 1e6 / divider));
				ConnectionManager.sendCommand(Board.A, Cmd.DIAG_FVST_TRIG_HYST,
						String.format("%.3f", TransientManager.hysteresis / divider));
			} else {
				ConnectionManager.sendCommand(Board.A, Cmd.DIAG_FVST_TRIG_LEV1,
						String.format("%.0f", TransientManager.triggerLevel1 * 1e6 / divider));
				ConnectionManager.sendCommand(Board.A, Cmd.DIAG_FVST_TRIG_LEV2,
						String.format("%.0f", TransientManager.triggerLevel2 * 1e6 / divider));
			}
			// Converts the trigger offset in seconds to samples at 1.25e8/useWideDiv samples per
			// second, truncated, plus one. For example, 1e-6 s with divider 1 gives 125+1 = 126.
			double wideOffset = 1 + (int) ((double) TransientManager.wideBandTriggerOffset
					* (1.25e8 / TransientManager.useWideDiv));
			if (TransientManager.videoFilterDelay != 0) {
				// Adds the same 50-sample delay that calculateParameters accounts for in
				// videoFilterDelay.
				wideOffset += 50;
			}
			// useNarrDiv equals useWideDiv after calculateParameters, so this logs the wide-band
			// timing.
			Log.d("offset 50 = %s, full: %.0f (%s)",
					UnitConverter.val2Str(50 / (1.25e8 / TransientManager.useNarrDiv), 3, "s"), wideOffset,
					UnitConverter.val2Str(wideOffset / (1.25e8 / TransientManager.useNarrDiv), 3, "s"));
			ConnectionManager.sendCommand(Board.NONE, Cmd.DIAG_FVST_TRIG_OFFSA,
					String.format("%.0f", wideOffset));
			ConnectionManager.sendCommand(Board.NONE, Cmd.DIAG_FVST_TRIG_OFFSB,
					String.format("%.0f", wideOffset));

		} else if (TransientManager.triggerSource == TriggerSource2.EXTERNAL) {
			// An external trigger needs only a mode and offset; no levels are sent.
			ConnectionManager.sendCommand(Board.A, Cmd.DIAG_FVST_TRIG_SOURCE, "EXT");
			ConnectionManager.sendCommand(Board.A, Cmd.DIAG_FVST_TRIG_MODE, TransientManager.triggerType.getCommand());

			double wideOffset = 1 + (int) ((double) TransientManager.wideBandTriggerOffset
					* (1.25e8 / TransientManager.useWideDiv));
			if (TransientManager.videoFilterDelay != 0) {
				wideOffset += 50;
			}
			ConnectionManager.sendCommand(Board.NONE, Cmd.DIAG_FVST_TRIG_OFFSA,
					String.format("%.0f", wideOffset));
			ConnectionManager.sendCommand(Board.NONE, Cmd.DIAG_FVST_TRIG_OFFSB,
					String.format("%.0f", wideOffset));

		}
		// ABORT leaves the boards idle after configuration, so the next DIAG_START_FVST starts a
		// fresh capture.
		ConnectionManager.sendCommand(Board.NONE, Cmd.ABORT, null);
	}

	/**
	 * For the ALG2B ranges, sets a fixed board A frequency and mux divider. The assignment inside
	 * format both stores the divider in TransientManager and sends it.
	 */
	private void configureWideBandRange() {
		if (TransientManager.wideBandRange == WideBandRange2.ALG2B_1M_50M) {
			ConnectionManager.sendCommand(Board.A, Cmd.FREQ, "1000e6");
			ConnectionManager.sendCommand(Board.A, Cmd.MUX_DIVIDER,
					String.format("%d", TransientManager.wideBandMuxDiv = 1));
		} else if (TransientManager.wideBandRange == WideBandRange2.ALG2B_5M_200M) {
			ConnectionManager.sendCommand(Board.A, Cmd.FREQ, "1000e6");
			ConnectionManager.sendCommand(Board.A, Cmd.MUX_DIVIDER,
					String.format("%d", TransientManager.wideBandMuxDiv = 16));
		} else if (TransientManager.wideBandRange == WideBandRange2.ALG2B_50M_2G4) {
			ConnectionManager.sendCommand(Board.A, Cmd.FREQ, "1000e6");
			ConnectionManager.sendCommand(Board.A, Cmd.MUX_DIVIDER,
					String.format("%d", TransientManager.wideBandMuxDiv = 64));
		} else if (TransientManager.wideBandRange == WideBandRange2.ALG2B_2G2_7G5) {
			ConnectionManager.sendCommand(Board.A, Cmd.FREQ, "4000e6");
			ConnectionManager.sendCommand(Board.A, Cmd.MUX_DIVIDER,
					String.format("%d", TransientManager.wideBandMuxDiv = 256));
			// On this board or newer, the stored divider becomes 512 while 256 is the value sent.
			// The stored value is the one used for trigger and frequency scaling.
			if (ConnectionManager.getCurrentDevice().hasAnalogOrNewer(AnalogBoard.ANALOG20G_2D)) {
				TransientManager.wideBandMuxDiv = 512;
			}
		} else if (TransientManager.wideBandRange == WideBandRange2.ALG2B_7G5_26G5) {
			ConnectionManager.sendCommand(Board.A, Cmd.FREQ, "24000e6");
			ConnectionManager.sendCommand(Board.A, Cmd.MUX_DIVIDER,
					String.format("%d", TransientManager.wideBandMuxDiv = 256));
			if (ConnectionManager.getCurrentDevice().hasAnalogOrNewer(AnalogBoard.ANALOG20G_2D)) {
				TransientManager.wideBandMuxDiv = 512;
			}
		} else {
			// The prescaler ranges use a mux divider of 1, so only the prescaler scales their
			// readings.
			TransientManager.wideBandMuxDiv = 1;
		}
		// The prescaler is read back after the FREQ command and written into the enum constant, so
		// every user of that constant sees it.
		TransientManager.wideBandRange.presc = (int) ConnectionManager.getPrescaler();
	}

	/**
	 * Waits for the measurement to finish and checks if user
	 * clicked the stop button.
	 *
	 * @return false if stopped or the settings changed before the measurement
	 *         finished
	 */
	private boolean waitForMeasurementToFinish() {
		// A status reply of 0 means finished; an unparseable reply maps to -1 and counts as
		// unfinished.
		if (checkStopMeasurement(false))
			return false;
		boolean finished = Helper.str2Int(ConnectionManager.sendQuery(Query.FVST_STATUS_BIT), -1) == 0;
		// This snapshot is local, so a settings change ends the wait but leaves the worker's own
		// snapshot stale, which triggers reconfiguration on its next pass.
		double[] state;
		if (!finished)
			state = getCurrentState();
		else
			return finished;

		while (!finished && !isReconfigNeccessary(state)) {
			// Polls the status every 50 ms.
			sleepMs(50);
			finished = Helper.str2Int(ConnectionManager.sendQuery(Query.FVST_STATUS_BIT), -1) == 0;
			if (checkStopMeasurement(false))
				return false;
		}
		return finished;
	}

	/**
	 * calculates sample counts, dividers and the narrow-band base frequency; both
	 * channels use the wide-band sample settings.
	 */
	private void calculateParameters() {
		// Caps the sample count at 2^23 and the divider at 2^30; the base sample clock is 1.25e8
		// Hz.
		final int maxN = (int) 8388608;
		final int maxDiv = (int) 1073741824;
		TransientManager.useWideN = (int) (TransientManager.wideBandTimeSpan
				* (1.25e8 / TransientManager.wideBandTimeDiv));
		// If the requested count exceeds maxN, the divider grows by the integer ratio. For
		// example, a 1 s span with divider 1 gives 125000000 samples, ratio 14, divider 14, then
		// 8928571 samples, which is capped to 8388608.
		TransientManager.useWideDiv = Math.min(maxDiv, TransientManager.wideBandTimeDiv
				* (TransientManager.useWideN > maxN ? (TransientManager.useWideN / maxN) : 1));
		TransientManager.useWideN = (int) Math.min(maxN,
				TransientManager.wideBandTimeSpan * (1.25e8 / TransientManager.useWideDiv));
		// Forces an even sample count.
		if (TransientManager.useWideN % 2 != 0)
			TransientManager.useWideN++;
		// Actual captured span in milliseconds for the chosen count and divider.
		TransientManager.useWideSpan = TransientManager.useWideN / (1.25e8 / TransientManager.useWideDiv)
				* 1E3;

		// Tunes board B to the centre first only so the prescaler for that frequency can be read
		// back.
		ConnectionManager.sendCommand(Board.B, Cmd.FREQ,
				String.format("%.0f", TransientManager.narrBandFreqCenter));
		TransientManager.narrBandPrescaler = (int) ConnectionManager.getPrescaler();
		Log.i("1. Narrow Band: correct with prescaler = %d", TransientManager.narrBandPrescaler);
		// The base frequency sits 25 MHz times the prescaler above the centre. For example, a
		// centre of 1e9 with prescaler 2 gives 1.05e9.
		TransientManager.narrBaseFreq = TransientManager.narrBandFreqCenter
				+ 2.5e7 * TransientManager.narrBandPrescaler + 0;
		TransientManager.narrBandFreqSpan = TransientManager.narrBandFreqSpanFilter.span;
		TransientManager.useNarrN = TransientManager.useWideN;
		TransientManager.useNarrDiv = TransientManager.useWideDiv;
		TransientManager.useNarrSpan = TransientManager.narrBandFreqSpan;
		// Any video filter or narrower span adds 100 samples to both channels. The delay is 50
		// samples at the sample rate; with divider 1, that is 50/1.25e8 = 400 ns. useWideSpan was
		// computed before this and excludes those samples.
		if (TransientManager.videoBW != VideoBandwidth.NONE
				|| TransientManager.narrBandFreqSpanFilter != NarrowBandSpan.SPAN_50M) {
			TransientManager.useNarrN = TransientManager.useWideN += 100;
			TransientManager.videoFilterDelay = (double) 50 / (1.25e8 / TransientManager.useNarrDiv);
		} else {
			TransientManager.videoFilterDelay = 0;
		}
	}

	/**
	 * Returns [time s][frequency MHz], or null if no samples are configured, a stop occurs, no
	 * data arrive or too few samples arrive.
	 */
	private double[][] readTransientDataWide(Board b, double dt) {
		double highFreqMHz = TransientManager.wideBandRange.highMHz;
		double lowFreqMHz = TransientManager.wideBandRange.lowMHz;
		if (TransientManager.useWideN == 0)
			return null;

		ConnectionManager.sendCommand(b, Cmd.DIAG_READ_TRANSIENT, b == Board.A ? "A" : "B");
		// Each sample is a 4-byte float.
		byte[] data = ConnectionManager.sampleBytes(4 * TransientManager.useWideN);
		if (checkStopMeasurement(false))
			return null;
		if (data != null) {
			double[] converted = convertByteArrayToDoubleArray(data);
			double[][] output = new double[2][TransientManager.useWideN];
			double ds = (((double) TransientManager.useWideDiv) / 1.25e8);
			if (converted.length < TransientManager.useWideN) {
				Log.e("got %d samples, %d requested", converted.length, TransientManager.useWideN);
				return null;
			}
			double offset = 0;
			// Raw readings are multiplied by mux divider times prescaler to give Hz, then divided
			// by 1e6 for MHz.
			double prescaler = TransientManager.wideBandMuxDiv * TransientManager.wideBandRange.presc;
			for (int i = 0; i < TransientManager.useWideN; i++) {
				// TODO correct time vector to start sample at 0
				output[0][i] = (dt + offset + (double) i * ds) - TransientManager.videoFilterDelay;
				double v = converted[i] > 0 ? converted[i] * prescaler / 1e6 : Double.NaN;
				// Keeps values within 0.1% of the range limits. For 50–2400 MHz, it accepts 49.95
				// to 2402.4 MHz and sets anything else to NaN.
				output[1][i] = v >= lowFreqMHz * 0.999 && v <= highFreqMHz * 1.001 ? v : Double.NaN;
			}
			Helper.videoFilter(output[1], TransientManager.videoBW);
			// Cutoff uses the same 100 extra samples added in calculateParameters.
			if (TransientManager.videoFilterDelay != 0)
				output = Helper.videoFilterCutoff(output, 100);
			return output;
		}
		return null;
	}

	/**
	 * Returns [time s][deviation from narrow centre in MHz], with the same null cases as the wide
	 * read.
	 */
	private double[][] readTransientDataNarrow(Board b, double dt) {
		if (TransientManager.useNarrN == 0)
			return null;

		ConnectionManager.sendCommand(b, Cmd.DIAG_READ_TRANSIENT, b == Board.A ? "A" : "B");
		byte[] data = ConnectionManager.sampleBytes(4 * TransientManager.useNarrN);
		if (checkStopMeasurement(false))
			return null;
		if (data != null) {
			double[] converted = convertByteArrayToDoubleArray(data);
			double[][] output = new double[2][TransientManager.useNarrN];
			double ds = (((double) TransientManager.useNarrDiv) / 1.25e8);
			if (converted.length < TransientManager.useNarrN) {
				Log.e("got %d samples, %d requested", converted.length, TransientManager.useNarrN);
				return null;
			}
			double offset = 0;
			double presc = TransientManager.narrBandPrescaler;
			for (int i = 0; i < TransientManager.useNarrN; i++) {
				// TODO correct time vector to start sample at 0
				output[0][i] = (dt + offset + (double) i * ds) - TransientManager.videoFilterDelay;
				// Frequency is the base minus raw times prescaler. For example, base 1.05e9,
				// prescaler 2 and raw 2.4e7 give 1002 MHz; after subtracting the 1000 MHz centre,
				// the result is 2 MHz. Non-positive raw values give NaN.
				double v = converted[i] > 0 ? (TransientManager.narrBaseFreq - converted[i] * presc) / 1e6
						: Double.NaN;
				output[1][i] = v - TransientManager.narrBandFreqCenter / 1e6;
			}
			Log.d("delay: %s -> %fs", UnitConverter.val2Str(TransientManager.videoFilterDelay, 4, "s"),
					TransientManager.videoFilterDelay);
			Log.d("span: %s", TransientManager.narrBandFreqSpanFilter);
			Log.d("video: %s", TransientManager.videoBW);
			// filtered data videoForm has to be extracted by truncating the dataset
			Helper.videoFilter(output[1], TransientManager.narrBandFreqSpanFilter.filter);
			Helper.videoFilter(output[1], TransientManager.videoBW);
			if (TransientManager.videoFilterDelay != 0)
				output = Helper.videoFilterCutoff(output, 100);
			// Values beyond half the span on either side, converted from Hz to MHz, are set to
			// NaN.
			double min = -TransientManager.narrBandFreqSpan / 2;
			double max = TransientManager.narrBandFreqSpan / 2;
			Helper.setOutsidersToNaN(output[1], min / 1e6, max / 1e6);
			return output;
		}
		return null;
	}

	private double[] convertByteArrayToDoubleArray(byte[] data) {
		// 4 bytes per sample, little-endian float
		int n = data.length / 4;
		double[] outdata = new double[n];
		for (int i = 0; i < n; i++) {
			int ub1 = data[i * 4 + 0] & 0xFF; // LSB
			int ub2 = data[i * 4 + 1] & 0xFF;
			int ub3 = data[i * 4 + 2] & 0xFF;
			int ub4 = data[i * 4 + 3] & 0xFF; // MSB
			// Assembles the four bytes least-significant first into IEEE float bits.
			outdata[i] = Float.intBitsToFloat((ub1 & 0xFF) | (ub2 & 0xFF) << 8 | (ub3 & 0xFF) << 16 | (ub4 & 0xFF) << 24);
		}
		return outdata;
	}

	/**
	 * No periodic frequency check runs during this measurement.
	 */
	@Override
	public void periodicFrequencyCheck() {
	}

	/**
	 * Frequency search is disabled for this measurement.
	 */
	@Override
	public boolean frequencySearchEnabled() {
		return false;
	}
}
