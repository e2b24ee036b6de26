package dorrito.apph.meas.measurements;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.PowerCalibManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.Marker3;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.calibration.Calibrator;
import dorrito.apph.gui.Gui;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.meas.MeasurementCommunication;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;

import org.jfree.data.Range;

/**
 * Calibrate/measure raw power, and rf sensitivity and accuracy.
 */
public class CalPowerAndRFTestMeasurement extends PhNMeasurement {

	private static final double LOW = 0.004; // In->Out ratio, e.g. power leveling range
	private static final double HIGH = 0.100; // In->Out ratio, e.g. power leveling range
	private static final double FACTOR = 2.0;
	private static final double THRESH = 0.5; // normal detection (0.5dB)
	private static final double THRESH_2B = 1; // less accurate (1dB)

	public CalPowerAndRFTestMeasurement(MeasurementCommunication _parent) {
		super(_parent);
	}

	@Override
	public void measureFull(boolean baseProcess) {

		try {
			this.initializeDevice(ConnectionManager.Board.BOTH);
		} catch (IOException e) {
			Log.exception(e);
		}

		// start phase noise measurement
		super.measureFull(baseProcess);

	}

	private static final APAxes axes = new APAxes("Frequency", "RAW Data", ISample.eUnit.Hz, ISample.eUnit.NO_UNIT,
			ISample.eScale.LOG, ISample.eScale.LIN, null, null);

	private static final int PAUSE_POWER_MEAS_MS = 30;
	private static final int PAUSE_APPH_CONFIG_MS = 8000;

	private static final double FREQMIN = 4e6;
	private static final double FREQMAX = 27e9;

	private static final double MAX_ERROR_DB = 0.2;
	private static final double MIN_DELTA_PERCENT = 0.005; // relative stepping stop criterion

	/**
	 * Steps defined in e.g. 1,2,3 ... 10,11,12,13 ... 100,110,...130
	 *
	 * @param start fmin in Hz
	 * @param stop  fmax in Hz
	 * @param steps devision of the decade
	 * @return grid items with the frequency in [0] and NaN for the measurements
	 */
	private static List<double[]> createPowerCalGrid(double start, double stop, double steps) {

		// define base frequencies to search for
		List<double[]> grid = new ArrayList<>();

		// prepare for ranges
		double startDecade = Math.pow(10, (int) Math.log10(start));
		// The number of decades comes from the integer parts of log10. Example: 4 MHz to 3 GHz
		// gives 9 - 6 + 1 = 4 decades, starting at 1 MHz.
		int nDec = ((int) Math.log10(stop) - (int) Math.log10(start)) + 1;
		for (int d = 0; d < nDec; d++) { // decades

			double decade = Math.pow(10, d);
			// The bound 10 - steps/2 keeps the next decade's 1.0 from being added twice when
			// floating-point steps land just below 10. Example: steps 0.2 gives 1.0, 1.2, and so
			// on up to 9.8.
			for (double i = 1; i < 10 - (steps / 2); i += steps) { // steps per decade
				double value = startDecade * decade * i;

				// Multiples below start are skipped. The break only leaves the current decade, and
				// later decades stop at their first value because every value there is larger
				// still.
				if (value < start) { // continue on small values
					continue;
				} else if (value > stop) {
					break;
				} else {
					// Slots 1 and 2 hold readings at POWER[0] and POWER[1] without the preamp.
					// Slots 3 and 4 hold the same readings with the preamp.
					grid.add(new double[] { value, Double.NaN, Double.NaN, Double.NaN, Double.NaN });
				}
			}
		}
		// Start and stop are added if the decade steps miss them, so the grid always covers
		// exactly [start, stop]. Each item holds the frequency followed by four NaN slots for
		// readings 1 to 4.
		if (grid.get(0)[0] > start) {
			grid.add(0, new double[] { start, Double.NaN, Double.NaN, Double.NaN, Double.NaN });
		}
		if (grid.get(grid.size() - 1)[0] < stop) {
			grid.add(new double[] { stop, Double.NaN, Double.NaN, Double.NaN, Double.NaN });
		}
		return grid;
	}

	private double getPowerUncalibrated() {
		ConnectionManager.Query q = ConnectionManager.Query.POW_RAW;
		String resp = ConnectionManager.sendQuery(q, null);
		return Helper.parseDouble(resp, -100.0);
	}

	/**
	 * Measure the raw power with two different powers set.
	 *
	 * @param dev  cal generator
	 * @param item cal result item
	 * @param idx1 index 1 in the cal result item
	 * @param idx2 index 2 in the cal result item
	 * @param p1   power level 1
	 * @param p2   power level 2
	 * @return false if measurement should be aborted
	 */
	private boolean fillInRawPowerMeasurement(APDevice dev, double[] item, int idx1, int idx2, double p1, double p2) {

		if (checkStopMeasurement(true)) {
			return false;
		}

		// set frequency
		ConfigManager.getConfig().frequency = item[0];
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

		// power meas 1
		ConnectionManager.setAPSIN_FrequencyAndPower(dev.getIPAddressAsString(), item[0], p1);
		// This pause lets the generator settle before the raw reading. Without it the reading can
		// still reflect the previous level.
		sleepMs(PAUSE_POWER_MEAS_MS);
		item[idx1] = getPowerUncalibrated();

		// power meas 2
		ConnectionManager.setAPSIN_FrequencyAndPower(dev.getIPAddressAsString(), item[0], p2);
		sleepMs(PAUSE_POWER_MEAS_MS);
		item[idx2] = getPowerUncalibrated();

		return true;
	}

	/**
	 * Only F pass.
	 *
	 * This function is used by the powerCal_testing only
	 *
	 * @param dev  cal generator
	 * @param item cal result item
	 * @param ind  index in the cal result item
	 * @return false if measurement should be aborted
	 */
	private boolean fillInRawPowerMeasurement_fonly(APDevice dev, double[] item, int ind) {

		if (checkStopMeasurement(true)) {
			return false;
		}

		// set frequency
		ConfigManager.getConfig().frequency = item[0];
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);

		// power meas 1
		ConnectionManager.setAPSIN_Frequency(dev.getIPAddressAsString(), item[0]);
		sleepMs(PAUSE_POWER_MEAS_MS);
		item[ind] = getPowerUncalibrated();

		return true;
	}

	/**
	 * The two calibration levels in dBm are 10 dB apart. The dB error math in fineTuneCalibration
	 * depends on this difference.
	 */
	private static final double[] POWER = { 0.0, 10.0 };

	private String[] printString;

	private boolean fineTuneAborted;

	public void powerCal_individualDetectors() {

		Log.d("Power Calibration - individual detectors");

		try {
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);

			Marker3 marker = new Marker3(1e6, 0, Color.MAGENTA.darker(), Marker3.Orientation.VERTICAL, null, 0.0,
					new BasicStroke(3));
			marker.setDrawValue(false).setDrawLines(true).setShowMarker(true);
			PowerCalibManager.setPowerCalMarker(marker);

			double[] searchGrid = { 0.5, 0.25, 0.75 }; // three use this search scheme

			// default recipe
			double[] fDetector = { 1.0e9, 3.0e9, 6.0e9, 20.0e9 };
			// Each row gives the frequency span covered by the detector table at the same index in
			// fDetector. Both arrays must stay the same length.
			double[][] fDetLim = { { 4e6, 3.0e9 }, { 1.0e9, 6.0e9 }, { 3.0e9, 13.0e9 }, { 7.0e9, FREQMAX } };

			// devices below 8 GHz
			if (ConnectionManager.getCurrentDevice().getMaxDutFrequency() < 8e9) {
				fDetector = new double[] { 1.0e9, 3.0e9, 6.0e9 };
				fDetLim = new double[][] { { 4e6, 3.0e9 }, { 1.0e9, 6.0e9 }, { 3.0e9, 8.0e9 } };
			}

			// This board uses fewer detectors with wider spans. The check comes after the
			// below-8-GHz override, so it replaces that choice.
			if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG20G_2B) {
				fDetector = new double[] { 1.0e9, 3.0e9, 20e9 };
				fDetLim = new double[][] { { 4e6, 3.0e9 }, { 1.0e9, 10.0e9 }, { 7.0e9, FREQMAX } };

				// devices below 8 GHz
				if (ConnectionManager.getCurrentDevice().getMaxDutFrequency() < 8e9) {
					fDetector = new double[] { 1.0e9, 3.0e9 };
					fDetLim = new double[][] { { 4e6, 3.0e9 }, { 1.0e9, 8.0e9 } };
				}

			}

			// clear the plots
			ArrayList<double[]> empty = new ArrayList<>();
			// Each detector uses four traces, one per power level and preamp state, so trace
			// indexes run from 1 to 4 * fDetector.length.
			for (int i = 1; i <= 4 * fDetector.length; i++) {
				this.updatePowerCalPlot(empty, null, 1, i);
			}

			// prepare power values
			double fMin = FREQMIN;
			double fMax = Math.min(FREQMAX, ConnectionManager.getCurrentDevice().getMaxPowerFrequency());

			// prepare measurement device
			Calibrator.userSelectAPSIN();

			// Abort if not possible
			if (Calibrator.selectedAPSIN == null || !Calibrator.selectedAPSIN.isValid()) {
				// After this dialog, the check below skips the measurement. The finally block
				// still restores the GUI.
				JOptionPane.showMessageDialog(Gui.gui, "No valid signal generator selected in '4. Cal:FINAL'.",
						"Invalid Signal Generator", JOptionPane.ERROR_MESSAGE);
			}
			if (Calibrator.selectedAPSIN != null && Calibrator.selectedAPSIN.isValid()) {

				APDevice dev = Calibrator.selectedAPSIN;
				for (int detector = 0; detector < fDetector.length; detector++) {

					// The preamp is measured only for low detector frequencies. The threshold is
					// higher on the 2B board.
					boolean measurePreamp = fDetector[detector] < 2.0e9;
					if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG20G_2B) {
						measurePreamp = fDetector[detector] < 7.0e9;
					}

					// get the fMax for this step
					double fStart = Math.max(fDetLim[detector][0], FREQMIN); // take care that it is never lower than
					// fmin
					double fStop = Math.min(fDetLim[detector][1], fMax); // customer might select lower fMax

					// configure measurement
					List<double[]> grid = createPowerCalGrid(fStart, fStop, 0.2);

					// configure generator
					ConnectionManager.setAPSIN(dev.getIPAddressAsString(), grid.get(0)[0], POWER[0], true);
					ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ,
							String.format("%.0f", fDetector[detector]));
					ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.RF, "OFF");

					sleepMs(PAUSE_APPH_CONFIG_MS); // wait for settling time to avoid load variations
					if (fDetector[detector] > 5e9) {
						// Detectors above 5 GHz wait a total of 8 s + 20 s of settling time.
						sleepMs(PAUSE_APPH_CONFIG_MS + 12000); // wait for settling time to avoid load variations
					}

					// prepere plot labels
					String l1 = String.format("%.0fGHz %.0fdBm", fDetector[detector] / 1e9, POWER[0]);
					String l2 = String.format("%.0fGHz %.0fdBm", fDetector[detector] / 1e9, POWER[1]);
					String l3 = String.format("%.0fGHz P %.0fdBm", fDetector[detector] / 1e9, POWER[0]);
					String l4 = String.format("%.0fGHz P %.0fdBm", fDetector[detector] / 1e9, POWER[1]);
					// Each detector owns a block of 2 * POWER.length = 4 trace indexes. Example:
					// detector 2 uses traces 9 to 12.
					int indexOut = detector * 2 * POWER.length;

					// measure without preamplifier
					Log.d("  Configuration %d (%.0fGHz - no preamp)", detector + 1, fDetector[detector] / 1e9);
					ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.PREAMP, "OFF");

					this.updateConsoleText(grid, fDetector, fDetLim, detector);
					for (double[] item : grid) {
						if (!fillInRawPowerMeasurement(dev, item, 1, 2, POWER[0], POWER[1])) {
							return;
						}
						marker.setX(item[0]);
						this.updatePowerCalPlot(grid, l1, 1, indexOut + 1);
						this.updatePowerCalPlot(grid, l2, 2, indexOut + 2);
					}

					// measure with preamplifier
					if (measurePreamp) {
						Log.d("  Configuration %d (%.0fGHz - preamp)", detector + 1, fDetector[detector] / 1e9);
						ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.PREAMP, "ON");
						for (double[] item : grid) {
							if (!fillInRawPowerMeasurement(dev, item, 3, 4, POWER[0], POWER[1])) {
								return;
							}
							marker.setX(item[0]);
							this.updatePowerCalPlot(grid, l3, 3, indexOut + 3);
							this.updatePowerCalPlot(grid, l4, 4, indexOut + 4);
						}
					}

					// fine tune
					this.fineTuneCalibration(dev, grid, searchGrid, measurePreamp, marker, l1, l2, l3, l4, 1, 2, 3, 4,
							indexOut); // first raw preamp off
					if (this.fineTuneAborted) {
						return;
					}
					this.updateConsoleText(grid, fDetector, fDetLim, detector);

					if (measurePreamp) {
						this.fineTuneCalibration(dev, grid, searchGrid, measurePreamp, marker, l3, l4, l1, l2, 3, 4, 1,
								2, indexOut); // first raw only preamp
						if (this.fineTuneAborted) {
							return;
						}
					}
					this.updateConsoleText(grid, fDetector, fDetLim, detector);

					// final dump
					Log.d("  final size: %d", grid.size());
					this.validateSorting(grid);

					// fill data
					if (!measurePreamp) { // fill in second table
						// Without the preamp, the preamp columns get the no-preamp values, so
						// every table row has all four readings filled.
						for (double[] d : grid) {
							d[3] = d[1];
							d[4] = d[2];
						}
					}

					// add to general calibration table
					this.addCalibration(grid, fDetector[detector], fDetLim[detector], measurePreamp);

					// add extra value for 3GHz->6GHz
					if (fDetector[detector] == 3.0e9) {
						Log.i("  Add extra cal");
						if (ConnectionManager.getCurrentDevice().getAnalogBoard() == APDevice.AnalogBoard.ANALOG20G_2B) { // only for certain hardware
							// On the 2B board, the 3 GHz table is also registered under 6 GHz,
							// because that board has no 6 GHz detector.
							this.addCalibration(grid, 6.0e9, fDetLim[detector], measurePreamp);
						}
					}
				}

			}
		} finally {

			// clean up
			if (Calibrator.selectedAPSIN != null && Calibrator.selectedAPSIN.isValid()) {
				ConnectionManager.setAPSIN(Calibrator.selectedAPSIN.getIPAddressAsString(), 100e6, 0, false);
				ConnectionManager.closeAPSIN();
			}

			// back to standard
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);

			// Clearing the table summary here lets the next run start with fresh per-detector
			// lines.
			this.printString = null;
		}
	}

	private void updateConsoleText(List<double[]> grid, double[] fDetector, double[][] fDetLim, int i) {
		// The array is sized on the first call of a run. Index i must be below fDetector.length.
		if (this.printString == null) {
			this.printString = new String[fDetector.length];
		}
		this.printString[i] = String.format("Table %s (%s - %s): %d", Helper.f2S(fDetector[i]),
				Helper.f2S(fDetLim[i][0]), Helper.f2S(fDetLim[i][1]), grid.size());

		StringBuffer sb = new StringBuffer();
		for (String s : this.printString) {
			if (s != null) {
				sb.append(String.format("%s\n", s));
			}
		}
		PowerCalibManager.setCurrentCalibrationString(sb.toString(), grid.size());
	}

	/**
	 * Check a grid for continuously increasing frequency.
	 *
	 * @param grid
	 */
	private void validateSorting(List<double[]> grid) {
		// Starting from 0 means any non-positive or repeated frequency is logged. The grid is not
		// changed.
		double previous = 0;
		for (double[] d : grid) {
			if (previous < d[0]) {
				previous = d[0];
			} else {
				Log.e("not sorted: %.0f -> %.0f", previous, d[0]);
			}
		}
	}

	/**
	 * Adds interpolation points wherever the measured values deviate from the linear interpolation.
	 *
	 * @param grid
	 * @param search
	 * @param m
	 * @param idx1
	 * @param idx2
	 */
	protected void fineTuneCalibration(APDevice dev, List<double[]> grid, double[] search, boolean bothChannels,
			Marker3 m, String l1, String l2, String l3, String l4, int idx1, int idx2, int idx3, int idx4,
			int indexOut) {

		// Inserted points keep only idx1 and idx2 filled. They are collected here so that the
		// second preamp state can be measured on them afterwards.
		List<double[]> added = new ArrayList<>();
		this.fineTuneAborted = false;

		// Indexes 1 and 2 hold readings without the preamp and indexes 3 and 4 hold readings with
		// it, so the preamp state follows from idx1.
		ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.PREAMP,
				(idx1 < 2) ? "OFF" : "ON");

		// Sweep through all values
		for (int ind = 0; (ind + 1) < grid.size(); ind++) {

			// get interpolation items
			double[] p1 = grid.get(ind);
			double[] p2 = grid.get(ind + 1);

			// points are already close enough
			if (((p2[0] - p1[0]) / p2[0]) < MIN_DELTA_PERCENT) {
				continue;
			}

			// linear interpolation
			for (int i = 0; i < search.length; i++) {
				// The point is placed at the fraction search[i] between p1 and p2, so the search
				// order 0.5, 0.25, 0.75 tests the midpoint first. Example: p1 at 1 GHz and p2 at
				// 1.2 GHz with search 0.25 give a point at 1.05 GHz.
				double[] p = new double[] { p1[0] + (p2[0] - p1[0]) * search[i], Double.NaN, Double.NaN, Double.NaN,
						Double.NaN };
				m.setX(p[0]);
				if (!fillInRawPowerMeasurement(dev, p, idx1, idx2, POWER[0], POWER[1])) {
					this.fineTuneAborted = true;
					return;
				}

				// calculate interpolation
				double m1_est = p1[idx1] + (p2[idx1] - p1[idx1]) * search[i];
				double m2_est = p1[idx2] + (p2[idx2] - p1[idx2]) * search[i];

				// Each error turns a raw-reading deviation into dB by scaling it with the
				// interpolated spread between the two power levels, which stands for the 10 dB
				// step between POWER[0] and POWER[1]. Example: a spread of 20 raw units and a
				// deviation of 0.5 gives 0.5 / 20 * 10 = 0.25 dB, which fails MAX_ERROR_DB.
				double err1 = Math.abs((p[idx1] - m1_est) / (m2_est - m1_est) * (POWER[1] - POWER[0]));
				double err2 = Math.abs((p[idx2] - m2_est) / (m2_est - m1_est) * (POWER[1] - POWER[0]));
				// err3 checks the difference between the two readings, that is the slope, and not
				// either reading alone.
				double err3 = Math
						.abs((p[idx2] - p[idx1] - (m2_est - m1_est)) / (m2_est - m1_est) * (POWER[1] - POWER[0]));

				boolean pass = err1 < MAX_ERROR_DB && err2 < MAX_ERROR_DB && err3 < MAX_ERROR_DB;

				// A failing point is inserted right after p1, and ind is decremented so that the
				// loop retries the interval from p1 to the new point. Refinement goes on until
				// each interval passes or becomes narrower than MIN_DELTA_PERCENT.
				if (!pass) {
					grid.add(ind + 1, p);
					added.add(p);
					ind--;
					this.updatePowerCalPlot(grid, l1, idx1, indexOut + idx1);
					this.updatePowerCalPlot(grid, l2, idx2, indexOut + idx2);
					break;
				}
			}

		}

		// measure the added points on the other channel
		if (bothChannels) {
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.PREAMP,
					(idx3 > 2) ? "ON" : "OFF");
			// Sorting keeps the second-channel sweep in ascending frequency order, because
			// refinement adds points in no fixed order.
			Collections.sort(added, new Comparator<double[]>() {
				@Override
				public int compare(double[] d1, double[] d2) {
					if (d1[0] == d2[0]) {
						return 0;
					} else if (d1[0] < d2[0]) {
						return -1;
					}
					return 1;
				}
			});
			for (double[] d : added) {

				// A stop request ends the measurement of the added points.
				if (!this.fillInRawPowerMeasurement(dev, d, idx3, idx4, POWER[0], POWER[1])) {
					this.fineTuneAborted = true;
					return;
				}
				m.setX(d[0]);
				this.updatePowerCalPlot(grid, l3, idx3, indexOut + idx3);
				this.updatePowerCalPlot(grid, l4, idx4, indexOut + idx4);
			}
		}

	}

	private void addCalibration(List<double[]> grid, double freq, double[] fDetLim, boolean enablePreamp) {

		// fill data
		ArrayList<double[]> calibration = new ArrayList<>();
		for (double[] d : grid) {
			calibration.add(d);
		}

		// Write into global list
		Calibrator.addNewPowerCalTable(calibration, freq, fDetLim[0], fDetLim[1], enablePreamp ? 1 : 0);
	}

	public void powerCal_testing() {

		Log.d("Power Calibration - 3 detectors");

		Marker3 marker = new Marker3(1e6, 0, Color.MAGENTA, Marker3.Orientation.VERTICAL, null, 0.0,
				new BasicStroke(1));
		marker.setDrawValue(false).setDrawLines(true).setShowMarker(true);
		PowerCalibManager.setPowerCalMarker(marker);

		double[] searchGrid = { 0.5, 0.25, 0.75 }; // three use this search scheme

		double FREQMIN = 4e6;
		double FREQMAX = 27e9;

		double MAX_ERROR_DB = 0.1;
		double MIN_DELTA_PERCENT = 0.01;

		double POWER1_DBM = 0.0;
		double POWER2_DBM = 10.0;

		double[] fDetector = { 1.0e9, 3.0e9 };
		double[][] fDetLim = { { 4e6, 3.0e9 }, { 1.0e9, 27e9 }, { 1.0e9, 27e9 }, { 1.0e9, 27e9 }, { 1.0e9, 27e9 } };
		boolean[] preamps = new boolean[1];

		// prepare power values
		double fMin = FREQMIN;
		double fMax = Math.min(FREQMAX, ConnectionManager.getCurrentDevice().getMaxPowerFrequency());

		// prepare measurement device
		Calibrator.userSelectAPSIN();

		// Abort if not possible
		if (Calibrator.selectedAPSIN == null || !Calibrator.selectedAPSIN.isValid()) {
			JOptionPane.showMessageDialog(Gui.gui, "No valid signal generator selected in '4. Cal:FINAL'.",
					"Invalid Signal Generator", JOptionPane.ERROR_MESSAGE);
		}
		if (Calibrator.selectedAPSIN != null && Calibrator.selectedAPSIN.isValid()) {

			APDevice dev = Calibrator.selectedAPSIN;
			for (int detector = 0; detector < fDetector.length; detector++) {

				for (int preamp = 0; preamp < preamps.length; preamp++) {

					ConnectionManager.setAPSIN(dev.getIPAddressAsString(), 10e6, 0, true);
					String labL = String.format("%.0fGHz P%d 0", fDetector[detector] / 1e9, preamp);
					String labH = String.format("%.0fGHz P%d 10", fDetector[detector] / 1e9, preamp);
					String labOff = String.format("%.0fGHz Off", fDetector[detector] / 1e9, preamp);
					String labOn = String.format("%.0fGHz On", fDetector[detector] / 1e9, preamp);

					// configure DUT
					ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.PREAMP,
							String.format("%s", preamps[preamp] ? "ON" : "OFF"));

					ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ,
							String.format("%.0f", fDetector[detector]));

					double fStart = Math.max(fDetLim[detector][0], FREQMIN); // take care that it is never lower than
					// fmin
					double fStop = Math.min(fDetLim[detector][1], fMax); // customer might select lower fMax
					List<double[]> grid = createPowerCalGrid(fStart, fStop, 0.5);
					int nPerFreq = 4;

					// LOW
					ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.RF, "OFF");
					ConnectionManager.setAPSIN_FrequencyAndPower(dev.getIPAddressAsString(), grid.get(0)[0], 0.0); // warmup
					for (double[] item : grid) {
						ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ,
								String.format("%.0f", item[0]));
						if (!this.fillInRawPowerMeasurement_fonly(dev, item, 1)) {
							return;
						}
						marker.setX(item[0]);
						// Each frequency uses four traces, hence the stride nPerFreq. With one
						// preamp state, detector 1 starts at trace 5.
						this.updatePowerCalPlot(grid, labL, labH, labOff, labOn,
								1 + detector * preamps.length * nPerFreq + preamp * nPerFreq); // *4 due to 4-item cal
					}

					// HIGH
					int label = 1 + detector * preamps.length * nPerFreq + preamp * nPerFreq;
					ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.RF, "ON");
					ConnectionManager.setAPSIN_FrequencyAndPower(dev.getIPAddressAsString(), grid.get(0)[0], 0.0); // warmup
					for (double[] item : grid) {
						ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ,
								String.format("%.0f", item[0]));
						if (!this.fillInRawPowerMeasurement_fonly(dev, item, 2)) {
							return;
						}
						marker.setX(item[0]);
						this.updatePowerCalPlot(grid, labL, labH, labOff, labOn, label);
					}

					// Att
					ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.RF, "OFF");
					ConnectionManager.setAPSIN(dev.getIPAddressAsString(), grid.get(0)[0], 0.0, false); // warmup
					for (double[] item : grid) {
						ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ,
								String.format("%.0f", item[0]));
						if (!this.fillInRawPowerMeasurement_fonly(dev, item, 3)) {
							return;
						}
						marker.setX(item[0]);
						this.updatePowerCalPlot(grid, labL, labH, labOff, labOn, label);
					}

					// Att on
					ConnectionManager.sendCommand(ConnectionManager.Board.BOTH, ConnectionManager.Cmd.RF, "ON");
					ConnectionManager.setAPSIN(dev.getIPAddressAsString(), grid.get(0)[0], 0.0, false); // warmup
					for (double[] item : grid) {
						ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ,
								String.format("%.0f", item[0]));
						if (!this.fillInRawPowerMeasurement_fonly(dev, item, 4)) {
							return;
						}
						marker.setX(item[0]);
						this.updatePowerCalPlot(grid, labL, labH, labOff, labOn, label);
					}

					boolean asdf = true;
				}

			}

		}

	}

	private void updatePowerCalPlot(List<double[]> grid, String labelLow, String labelHigh, String labelOff,
			String labelOn, int index) {
		// populate table data - Channel 1
		double[][] dataA = new double[2][grid.size()];
		double[][] dataB = new double[2][grid.size()];
		for (int i = 0; i < grid.size(); i++) {
			double[] d = grid.get(i);
			dataA[0][i] = dataB[0][i] = d[0]; // fill x value
			dataA[1][i] = d[1]; // fill data
			dataB[1][i] = d[2]; // fill data
		}

		// populate table data - Channel 2
		double[][] dataC = new double[2][grid.size()];
		double[][] dataD = new double[2][grid.size()];
		for (int i = 0; i < grid.size(); i++) {
			double[] d = grid.get(i);
			dataC[0][i] = dataD[0][i] = d[0]; // fill x value
			dataC[1][i] = d[3]; // fill data
			dataD[1][i] = d[4]; // fill data
		}

		PowerCalibManager.setCalibrationTrace(dataA, labelLow, axes, 0, 0, index);
		PowerCalibManager.setCalibrationTrace(dataB, labelHigh, axes, 0, 0, index + 1);
		PowerCalibManager.setCalibrationTrace(dataC, labelOff, axes, 0, 0, index + 2);
		PowerCalibManager.setCalibrationTrace(dataD, labelOn, axes, 0, 0, index + 3);

	}

	private void updatePowerCalPlot(List<double[]> grid, String label, int indexIn, int indexOut) {
		// populate table data - Channel 1
		double[][] data = new double[2][grid.size()];
		for (int i = 0; i < grid.size(); i++) {
			double[] d = grid.get(i);
			data[0][i] = d[0]; // fill x value
			data[1][i] = d[indexIn]; // fill data
		}

		PowerCalibManager.setCalibrationTrace(data, label, axes, 0, 0, indexOut);

	}

	public void powerCal() {

		// do calibration
		this.powerCal_individualDetectors();

		boolean asdf = true;
	}

	public void sensitivityRFTest_new() {

		Log.d("RF Sensitivity Measurement");

		try {

			Calibrator.userSelectAPSIN();
			if (Calibrator.selectedAPSIN == null || !Calibrator.selectedAPSIN.isValid()) {
				JOptionPane.showMessageDialog(Gui.gui, "No valid signal generator selected in '4. Cal:FINAL'.",
						"Invalid Signal Generator", JOptionPane.ERROR_MESSAGE);
			}
			if (Calibrator.selectedAPSIN != null && Calibrator.selectedAPSIN.isValid()) {
				APDevice dev = Calibrator.selectedAPSIN;

				// prepare measurement
				double fmax = ConnectionManager.getCurrentDevice().getMaxPowerFrequency();
				double f = 5e6; // fmin

				final int N = 80;
				final double DETECT_THRESHOLD_PPM = 1000;
				final double MIN_POWER = -25;
				final double MAX_POWER = 5;
				final double INC_POW = +1.0; // dB
				final double DEC_POW = -3.0; // dB

				APAxes timeAxis = new APAxes("Frequency", "Sensitivity", ISample.eUnit.Hz, ISample.eUnit.dB,
						ISample.eScale.LOG, ISample.eScale.LIN, new Range(5e6, fmax), null);

				// fac spaces N points logarithmically. Example: 5 MHz to 20 GHz with N = 80 gives
				// a factor of (4000)^(1/79), about 1.111, per step.
				double fac = Math.exp(Math.log(fmax / f) / (N - 1));
				double[] fTest = new double[N];
				double[] rfSens = new double[N];
				double[] powerAcc = new double[N];

				// preparations
				for (int i = 0; i < N; i++) {
					fTest[i] = f;
					f *= fac;
					rfSens[i] = Double.NaN;
					powerAcc[i] = Double.NaN;
				}
				// After the loop, f is one step past the last test frequency. The generator is
				// parked there before the sweep.
				ConnectionManager.setAPSIN(dev.getIPAddressAsString(), f, 0 /* dBm */, true);
				ThreadManager.clearMeasurementQueue(); // ensure no measurement is running during test
				ConfigManager.enablePrinting(false); // no console output during the test

				// measure sensitivity
				double testPow = MIN_POWER; // just a best-start-value, may be wrong
				for (int i = 0; i < fTest.length; i++) {

					// find the correct power
					ConnectionManager.setAPSIN_FrequencyAndPower(dev.getIPAddressAsString(), fTest[i], 0);
					sleepMs(30);

					// frequency search
					double fDetect = 0;
					for (int k = 0; k < 3; k++) { // max 3 tries
						if (checkStopMeasurement(false)) {
							return;
						}
						fDetect = this.frequencySearch();
						// A detection counts only if it lies within 1000 ppm of the set frequency.
						// Example: at 1 GHz the tolerance is ±1 MHz.
						if (!(fDetect > 0 && Math.abs(fDetect - fTest[i]) / fTest[i] * 1e6 <= DETECT_THRESHOLD_PPM)) {
							Log.d("%d: Test %s - not found (%d)", i, Helper.f2S(fTest[i]), k);
						} else {
							Log.d("%d: Test %s - found", i, Helper.f2S(fTest[i]));
							break;
						}
					}

					// if found, measure power
					if (fDetect < 0 || Math.abs(fDetect - fTest[i]) / fTest[i] * 1e6 > DETECT_THRESHOLD_PPM) {
						Log.w("%d: Test %s - failed", i, Helper.f2S(fTest[i]));
					} else {
						sleepMs(300);
						powerAcc[i] = readPower();

						// if found, downscale power to test sensitivity
						ConnectionManager.setAPSIN_FrequencyAndPower(dev.getIPAddressAsString(), fTest[i], testPow);
						sleepMs(300);

						// sensitivity test loop
						for (;;) {

							// check for abort
							if (checkStopMeasurement(false)) {
								return;
							}
							Log.d("   sensMeas: try %.0fdBm", testPow);

							// set power and wait for sweep time
							ConnectionManager.setAPSIN_FrequencyAndPower(dev.getIPAddressAsString(), fTest[i], testPow);
							sleepMs(30);

							// try to found
							fDetect = this.frequencySearch();
							if (fDetect > 0 && Math.abs(fDetect - fTest[i]) / fTest[i] * 1e6 <= DETECT_THRESHOLD_PPM) {
								Log.d("   sensMeas: found it!", testPow);
								rfSens[i] = testPow;
								// After a hit, the next frequency starts 3 dB lower but never
								// below MIN_POWER, because the required power is expected to be
								// similar.
								testPow = Math.max(MIN_POWER, testPow + DEC_POW);
								break; // we found and know the power needed
							} else {

								// not found - inc power
								testPow = Math.min(MAX_POWER, testPow + INC_POW);
								// If the signal is still undetected at MAX_POWER, MAX_POWER is
								// recorded as the sensitivity.
								if (testPow >= MAX_POWER) {
									Log.d("   sensMeas: give up!");
									rfSens[i] = testPow;
									break;
								}
							}
						}

						// send values to GUI
						Log.d("now plot everything");
						// Only points before i are plotted, so the current point appears on the
						// next plot update.
						double[][] data1 = { Arrays.copyOf(fTest, i), Arrays.copyOf(rfSens, i) };
						double[][] data2 = { Arrays.copyOf(fTest, i), Arrays.copyOf(powerAcc, i) };
						ConfigManager.setTimeTrace(data1, timeAxis, -25, 10, 1);
						ConfigManager.setTimeTrace(data2, timeAxis, -25, 10, 2);

					}
				}

				// save to folder for autoCert
				ConfigManager.enableResetTime = false;
				ConfigManager.saveTimeChartToPNG(FileManager.getCalibrationLocation(
						ConnectionManager.getCurrentDevice(), "genericCalCertificate/plot_rfSens.png"));

			}
		} finally {
			if (Calibrator.selectedAPSIN != null && Calibrator.selectedAPSIN.isValid()) {
				ConnectionManager.setAPSIN(Calibrator.selectedAPSIN.getIPAddressAsString(), 100e6, 0, false);
				ConnectionManager.closeAPSIN();
			}
			ConfigManager.enablePrinting(true);
		}

	}

	public static final PlotInfo pi = new PlotInfo(PlotDataset.PlotMeasurementType.ABSOLUTE_PHASENOISE, 0, 100, 0, 0,
			1, 1, new APAxes("", "", ISample.eUnit.Hz, ISample.eUnit.dBc_p_Hz, ISample.eScale.LOG, ISample.eScale.LIN,
					null, null),
			0, 0, 0, 0, false, 0, 0);

	public void sensitivityRFTest() {

		Log.d("RF Sensitivity Measurement");

		try {

			Calibrator.userSelectAPSIN();
			if (Calibrator.selectedAPSIN == null || !Calibrator.selectedAPSIN.isValid()) {
				JOptionPane.showMessageDialog(Gui.gui, "No valid signal generator selected in '4. Cal:FINAL'.",
						"Invalid Signal Generator", JOptionPane.ERROR_MESSAGE);
			}
			if (Calibrator.selectedAPSIN != null && Calibrator.selectedAPSIN.isValid()) {
				APDevice dev = Calibrator.selectedAPSIN;

				// prepare measurement
				final int points = 80;
				double fmax = ConnectionManager.getCurrentDevice().getMaxPowerFrequency();
				double f = 5e6;
				if (!ConnectionManager.getCurrentDevice().hasAnalogOrNewer(APDevice.AnalogBoard.ANALOG20G_2A)) {
					fmax = 26.5e9;
					f = 10e6;
				}
				double[] testF = new double[points];
				double[] rfSensitivity = new double[points];
				double[] powerAccuracyDetection = new double[points];
				double fac = Math.exp(Math.log(fmax / f) / (points - 1));

				ConnectionManager.setAPSIN(dev.getIPAddressAsString(), f, 0 /* dBm */, true);

				// preparations
				for (int i = 0; i < points; i++) {
					testF[i] = f;
					f *= fac;
					rfSensitivity[i] = 0.0;
					powerAccuracyDetection[i] = 0.0;
				}
				ConfigManager.getConfig().autoFreq = true;
				ConfigManager.refreshGui(Config.GuiUpdate.AUTOFREQ);

				ThreadManager.clearMeasurementQueue(); // ensure no measurement is running during test
				ConfigManager.enablePrinting(false); // no console output during the test

				// measure sensitivity
				double lastpower = -15; // just a best-start-value, may be wrong
				ConnectionManager.setAPSIN(dev.getIPAddressAsString(), 100e6, lastpower, true);
				APAxes timeAxis = new APAxes("Frequency", "Sensitivity", ISample.eUnit.Hz, ISample.eUnit.dB,
						ISample.eScale.LOG, ISample.eScale.LIN, new Range(5e6, fmax), null);

				double data1[][] = null, data2[][] = null;
				for (int j = 0; j < testF.length; j++) {

					// check for abort
					if (checkStopMeasurement(true)) {
						return;
					}

					boolean found = false;
					double f1 = 0;
					double p1 = 0;

					// find the correct power
					Log.d("Test Frequency: %.1fM", testF[j] / 1e6);
					ConnectionManager.setAPSIN_FrequencyAndPower(dev.getIPAddressAsString(), testF[j], 0);
					sleepMs(900); // settling time
					ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.FREQ,
							String.format("%.0f", testF[j]));

					// for power checking - try again if the power is off by more than 2 dB
					int count = 0;
					do {
						sleepMs(100);
						f1 = this.frequencySearch();
						p1 = readPower();
					} while (((p1 < 0 - 2.0) || (p1 > 0 + 2.0)) && (count++ < 5));

					Log.d(String.format("   Accuracy: f=%.6f MHz, p=%.1f dBm (set %.1f dBm)", f1 / 1e6, p1, 0.0));
					powerAccuracyDetection[j] = p1;

					// downscale power to test sensitivity
					ConnectionManager.setAPSIN_FrequencyAndPower(dev.getIPAddressAsString(), testF[j], lastpower);

					// sensitivity test loop
					for (double power = lastpower; power <= -10 && !found; power += 1.0) {

						ConnectionManager.setAPSIN_Power(dev.getIPAddressAsString(), power); // change Power
						sleepMs(200); // settling time after a power change

						Log.d("   Sensitivity: test f=%.1f MHz, p=%.1f dBm", testF[j] / 1e6, power);
						// The first search result is thrown away, so the second search sees the
						// new power.
						this.frequencySearch(); // cycle to adopt the change (mainly on low powers)

						f1 = this.frequencySearch();
						found = Math.abs((f1 - testF[j]) / testF[j]) < 0.001;
						if (found) {
							p1 = readPower();
						}

						if (found) {
							Log.d("       found f=%.1f MHz, p=%.1f dBm", f1 / 1e6, power);
						}
						if (found && power > -25 /* absolute sensitivity */) {
							// easy/fast forwarding (next iteration)
							lastpower = power - 1;
						}

						// sensitivity is the set power
						rfSensitivity[j] = power;
						if (!found) {
							lastpower = power;
						}
					}

					// populate table data - Channel 1
					if (CalibManager.getCertMeas() == 0 || CalibManager.getCertMeas() == 1) {
						data1 = new double[][] { Arrays.copyOf(testF, j), Arrays.copyOf(powerAccuracyDetection, j) };
					}
					if (CalibManager.getCertMeas() == 0 || CalibManager.getCertMeas() == 2) {
						// Plotting is capped near 26.5 GHz.
						int ind = Math.min(j, Helper.findNearestIndex(testF, 26.5e9)); // enforce max in case something
						// went wrong
						data2 = new double[][] { Arrays.copyOf(testF, ind), Arrays.copyOf(rfSensitivity, ind) };
					}
					ConfigManager.setTimeTrace(data1, timeAxis, -25, 10, 1);
					ConfigManager.setTimeTrace(data2, timeAxis, -25, 10, 2);
					if (!found) {
						this.printAnyway(String.format("    FREQUENCY SEARCH FAILED %s", Helper.freq2Str(testF[j])));
					}
				}

				// save to folder for autoCert
				ConfigManager.enableResetTime = false;
				ConfigManager.saveTimeChartToPNG(FileManager.getCalibrationLocation(
						ConnectionManager.getCurrentDevice(), "genericCalCertificate/plot_rfSens.png"));

			}
		} finally {
			if (Calibrator.selectedAPSIN != null && Calibrator.selectedAPSIN.isValid()) {
				ConnectionManager.setAPSIN(Calibrator.selectedAPSIN.getIPAddressAsString(), 100e6, 0, false);
			}
			ConfigManager.enablePrinting(true);
			ConnectionManager.closeAPSIN();
		}

	}

	protected class MeasurementData {
		public boolean successful = false;
		public double phasenoise1M;
		public String resp;
		public double[] resultF;
		public double[] resultN;
	}

	protected MeasurementData performATEMeasurement() {

		MeasurementData data = new MeasurementData();

		String AVER = "1000";

		ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.STARTOFF, "10");
		ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.STOPOFF, "50e6");
		ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.SENS_RESET, null);
		ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.TRIG_INIT, null);
		String resp = "";
		String code;
		do {
			ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.CALC_WAIT_AVER,
					"ALL," + AVER);
			resp = ConnectionManager.sendQuery(ConnectionManager.Query.ERR_ALL, null);
			code = resp.split(",")[0];
		} while ("-393416".equals(resp.split(",")[0]));
		data.resp = resp;

		if ("0".equals(code)) {

			ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.CALC_SPOTNOISE, "1e6");
			data.phasenoise1M = Helper.str2Double(
					ConnectionManager.sendQuery(ConnectionManager.Query.CALC_GETSPOTNOISE), 0);

			ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.CALC_OFFSET, null); // [0]
			data.resultF = ConnectionManager.readBinaryFloatList();
			ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.CALC_DATA, null); // [1]
			data.resultN = ConnectionManager.readBinaryFloatList();
		}

		data.successful = "0".equals(code);
		return data;
	}

	/**
	 * Calibrate the power of one freq point.
	 *
	 * @param p    source power
	 * @param item calibration data and result for one point
	 * @return corrected power
	 */
	private static double calibrateOne(double p, double[] item) {
		// The result is the corrected power slope * p - offset, using item[5] as the stored offset
		// and item[6] as the slope.
		return -item[5] + item[6] * p;
	}

	/**
	 * base[0] - frequency<br>
	 *
	 * base[1] - power 1 (In dBm)<br>
	 * base[2] - power 2 (In dBm)<br>
	 *
	 * base[3] - measurement: power 1 (dBm)<br>
	 * base[4] - measurement: power 2 (dBm)<br>
	 *
	 * base[5] - calibration offset<br>
	 * base[6] - calibration slope
	 *
	 * @param f initial frequency
	 * @return new calibration item
	 */
	private static double[] createItem(double f) {
		return new double[] { f, getConfigPow(f), getConfigPow(f) + 10, 0, 0, 0, 0 };
	}

	private static double getConfigPow(double frequency) {
		return 0;
	}

	private void insertCalibration(double[] item) {

		// calculate calibration coefficients
		double b = (item[2] - item[1]) / (item[4] - item[3]);
		double a = item[1] - item[3] * b;

		// check that the calibration does not produce NaN or inf
		if (Double.isInfinite(a) || Double.isInfinite(b) || Double.isNaN(a) || Double.isNaN(b)) {
			a = 0;
			b = 0.5;
		}

		// fill calibration into the calibration table
		item[5] = -a;
		item[6] = b;
	}

	private static double getCableLoss(double f) {
		return 0;
	}

	private void addPointToList(double[] item, int i) {

		final boolean CORRECT_CABLE = false;

		String currentText = PowerCalibManager.getCurrentCalibrationString();
		StringBuffer toAdd = new StringBuffer(String.format("%.0f", item[0]));

		double corr = 0;
		toAdd.append(String.format(";%.5f;%.5f", item[5] + corr, item[6]));

		// write data directly into table
		PowerCalibManager.setCurrentCalibrationString(String.format("%s%s\n", currentText, toAdd.toString()), i);

	}

	private void fillInRawPowerMeasurements(APDevice dev, double[] item) {

		// set frequency
		ConfigManager.getConfig().frequency = item[0];
		ConfigManager.refreshGui(Config.GuiUpdate.FREQUENCY);
		int pauseMs = 30;

		// power meas 1
		ConnectionManager.setAPSIN_FrequencyAndPower(dev.getIPAddressAsString(), item[0], item[1]);
		ConnectionManager.sendCommand(ConnectionManager.Board.NONE, ConnectionManager.Cmd.FREQ,
				String.format("%.0f", item[0]));
		sleepMs(pauseMs);

		// Only boards older than 2D run an explicit frequency execution and detection. The
		// detected frequency is only logged.
		if (!ConnectionManager.getCurrentDevice().hasAnalogOrNewer(APDevice.AnalogBoard.ANALOG20G_2D)) {
			ConnectionManager.sendCommand(ConnectionManager.Board.A, ConnectionManager.Cmd.FREQ_EXEC, "");
			ConnectionManager.sendQuery(ConnectionManager.Query.ERR_ALL);
			double f = Helper.parseDouble(ConnectionManager.sendQuery(ConnectionManager.Query.CALC_FREQ, null, 3000),
					-1);
			Log.i("set f=" + item[0] / 1e6 + " and detected f= " + f / 1e6 + " MHz ");
		}
		item[3] = this.getPoweruncalibrated();

		// power meas 2
		ConnectionManager.setAPSIN_Power(dev.getIPAddressAsString(), item[2]);
		sleepMs(pauseMs);
		item[4] = this.getPoweruncalibrated();

	}

	private double getPoweruncalibrated() {
		// Firmware from 0.4.33beta8 on provides the raw power query. Older firmware falls back to
		// the normal power query.
		boolean rawAvailable = (APVersionControl
				.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(), "0.4.33beta8"));
		ConnectionManager.Query q = (rawAvailable) ? ConnectionManager.Query.POW_RAW : ConnectionManager.Query.POW;
		String resp = ConnectionManager.sendQuery(q, null);
		// A missing or unparsable reply reads as -100.
		if (resp == null || resp.isEmpty()) {
			return -100;
		}
		try {
			return Double.parseDouble(resp);
		} catch (NumberFormatException e) {
			return -100;
		}
	}

	private void printAnyway(String message) {
		// Printing is turned on just for this message and then turned off again, because the
		// sensitivity test runs with printing disabled.
		ConfigManager.enablePrinting(true);
		ConfigManager.printRawMessage(message);
		ConfigManager.enablePrinting(false);
	}

	@Override
	public boolean frequencySearchEnabled() {
		return false;
	}

}
