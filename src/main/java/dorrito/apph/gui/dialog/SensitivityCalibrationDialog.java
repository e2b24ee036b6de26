/*
 * Runs a modal dialog that measures the internal tuning sensitivity of analog channels A and B and
 * sends it to the device. showSettingsDialog halts periodic measurements, loads the current
 * sensitivities into the text fields and shows the window. Each measure button starts a worker
 * thread that steps the tune voltage across the device's range. At each step it samples the ADC
 * through readTimeSamples, turns zero crossings into a beat frequency in readFreq, and plots
 * frequency against voltage. From the points around the lowest beat it derives a sensitivity
 * scaled to 100 MHz and writes it to the field, which Send passes to the device.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.Config;
import dorrito.apph.config.Reference;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.AnalogBoard;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.conn.ConnectionManager.Cmd;
import dorrito.apph.conn.ConnectionManager.Query;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.component.APButton;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Acts as its own listener for the close button; the option chosen is kept in selected and
 * returned by showSettingsDialog after the modal window closes.
 */
public class SensitivityCalibrationDialog extends JDialog implements ActionListener{
	private static final long serialVersionUID = 1L;

	/** "No selection" option. */
	public static final int NONE = -1;
	
	/** "Cancel"-Option. */
	public static final int CANCEL = 0;
	
	/** "OK"-Option. */
	public static final int OK = 1;

	/** Selected value. */
	private int selected = NONE;
	/** Input field with sensitivity value of channel A. */
	private JTextField sensAText;
	/** Input field with sensitivity value of channel B. */
	private JTextField sensBText;
	/** Input field with carrier frequency value. */
	private JTextField freqTextField;
	/** Close button. */
	private APButton closeButton;
	/** Main window. */
	private final Gui parent;
	
	/**
	 * Plot series for each channel; created in getPlot, so initDialog must run before any
	 * measurement calls setPlotData.
	 */
	XYSeries aSeries, bSeries;

	/**
	 * Chart built over both series; its colours come from ConfigManager.colorizeChart.
	 */
	private JFreeChart chart;

	/**
	 * Chart panel added to the dialog layout below the input rows.
	 */
	private ChartPanel panel;

	/**
	 * Creates a new {@link SensitivityCalibrationDialog} as a child of <code>parent</code>.
	 * 
	 * @param parent
	 * 		<code>Gui</code> main window where the settings dialog is showed
	 */
	public SensitivityCalibrationDialog(Gui parent) {
		// The dialog is modal, so setVisible(true) in showSettingsDialog blocks until the window
		// is hidden.
		super(parent, "Sensitivity Calibration", true);
		this.parent = parent;
		initDialog(parent);
	}

	/** Prepares values for first usage. */
	private void prepareValues() {
		// Without a connection the fields keep their default "1".
		if (!ConnectionManager.isConnected()) {
			return;
		}
		// read internal sensitivities
		ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "A");
		// The query is answered for whichever analog board the previous command selected, so the
		// selection must come first.
		String str = ConnectionManager.sendQuery(Query.INTERNAL_SENS, null);
		try {
			// The parse only validates the reply; an unparseable or null reply ends the method, so
			// a bad answer for A also leaves B unread.
			Double.parseDouble(str);
		} catch (NumberFormatException | NullPointerException e) {
			return;
		}
		if (str != null)
			sensAText.setText(str);
		
		ConnectionManager.sendCommand(Board.NONE, Cmd.SELECT_ANALOG_BOARD, "B");
		str = ConnectionManager.sendQuery(Query.INTERNAL_SENS, null);
		try {
			Double.parseDouble(str);
		} catch (NumberFormatException | NullPointerException e) {
			return;
		}
		if (str != null)
			sensBText.setText(str);
	}

	/** Initializes dialog. */
	public void initDialog(JFrame parent) {
		// The config frequency is in Hz and shown in MHz, e.g. 100000000 Hz appears as
		// "100.000000".
		freqTextField = new JTextField(String.format("%.6f", ConfigManager.getConfig().frequency/1E6));
		freqTextField.setHorizontalAlignment(JTextField.RIGHT);
		JLabel freqTabLabel = new JLabel("Carrier Frequency");
		JLabel unitFreqLabel = new JLabel("MHz");

		sensAText = new JTextField("1");
		sensAText.setHorizontalAlignment(JTextField.RIGHT);
		JLabel unitALabel = new JLabel("Hz/V @ 100MHz");
		APButton measureAButton = new APButton("Measure A");
		APButton sendAButton = new APButton("Send");

		sensBText = new JTextField("1");
		sensBText.setHorizontalAlignment(JTextField.RIGHT);
		JLabel unitBLabel = new JLabel("Hz/V @ 100MHz");
		APButton measureBButton = new APButton("Measure B");
		APButton sendBButton = new APButton("Send");

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		
		closeButton = new APButton("Close");
		buttonPanel.add(closeButton);
		closeButton.setPreferredSize(new Dimension(70, 20));
		closeButton.setActionCommand("ok");
		closeButton.addActionListener(this);

		// add and position components 
		setLayout(new MigLayout("insets 5", "", ""));
		
		// MigLayout rows: carrier frequency, channel A, channel B, the plot across all columns,
		// then the close button on the right.
		add(freqTabLabel, "right");
		add(freqTextField, "w 120!");
		add(unitFreqLabel, "wrap");
		
		add(measureAButton, "right");
		add(sensAText, "w 120!");
		add(unitALabel, "");
		add(sendAButton, "wrap, pushx");
		
		add(measureBButton, "right");
		add(sensBText, "w 120!");
		add(unitBLabel, "");
		add(sendBButton, "wrap, pushx");
		
		add(getPlot(), "spanx, wrap");

		add(buttonPanel, "spanx, pushx, right");
		pack();

		setResizable(false);
		setLocationRelativeTo(parent);

		// add listeners
		sendAButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				sendSensitivity(Board.A);
			}
			
		});

		sendBButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				sendSensitivity(Board.B);
			}
		});
		
		measureAButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// The measurement runs on its own thread so the modal dialog stays responsive; the
				// plot and text fields are updated on the event thread.
				new Thread(new Runnable() {
					public void run() {
						Log.i(" Start  A");

						measSensitivity(Board.A);
					}
				}, "SensitivityCalibrationDialog.measureAButton").start();
			}
		});
		
		
		measureBButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				new Thread(new Runnable() {
					public void run() {
						Log.i(" Start  B");

						measSensitivity(Board.B);
					}
				}, "SensitivityCalibrationDialog.measureAButton").start();
			}
		});
		
		
		
	}
	
	
	/**
	 * Ignores zero and negative values, so a failed measurement (outSens left at 0) or an invalid
	 * carrier (negative result) leaves the field untouched; the text is set on the event thread
	 * because callers run on worker threads.
	 */
	private void setSensitivity(final Board board, final double sens) {

		if (sens <= 0) return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (board.contains(Board.A)) {
					sensAText.setText(String.format("%.1f", sens));
				}
				
				if (board.contains(Board.B)) {
					sensBText.setText(String.format("%.1f", sens));
				}
			}
		});
	}

	/**
	 * Runs on a worker thread started by a measure button and blocks on device I/O for every tune
	 * step.
	 */
	protected void measSensitivity(Board board)  {

		if (!ConnectionManager.isConnected()) {
			return;
		}

		// turn off other channels
		Config config = ConfigManager.getConfig();
		// The reference of a channel not being measured is switched off; it is re-enabled when the
		// measurement ends, however it ends.
		if (!board.contains(Board.A)) ConnectionManager.disableReference(ConnectionManager.getCurrentDevice().getReference(Board.A));
		// This happens before the try, while the matching enable calls are in finally, so every
		// return inside the try still restores the references.
		if (!board.contains(Board.B)) ConnectionManager.disableReference(ConnectionManager.getCurrentDevice().getReference(Board.B));
		
		
		// go to min tuning voltage and read out frequency
		double vTuneMin =  ConnectionManager.getCurrentDevice().getMinISVolt() + 3;
		// Three volts are kept clear of each end of the device range; e.g. a range of 0 to 20 V
		// gives a sweep from 3 to 17 V.
		double vTuneMax =  ConnectionManager.getCurrentDevice().getMaxISVolt() - 3;

		double outSens = 0;

		double Nsteps = 40;
		// With the 3 to 17 V sweep the step is 14/40 = 0.35 V and N is normally 41, so volt holds
		// both end points.
		double tuneStep = (vTuneMax - vTuneMin) / Nsteps;
		// The int cast truncates, so floating-point rounding in the division decides whether N is
		// 40 or 41.
		int N = (int) ((vTuneMax - vTuneMin) / tuneStep) + 1;
		
		// determine initial time window size
		int factor = 64;
		// factor is a log-only record of the window growth below; it is doubled and halved with
		// samples or div but never sent to the device.
		double[] volt = new double[N];
		double[] freq = new double[N];
		
		double fCarrier = -1;
		try {
			// The text is in MHz; an unparseable entry gives -1, which skips the FREQ command and
			// later makes the sensitivity negative.
			fCarrier = Double.parseDouble(freqTextField.getText())* 1.e6;
		}
		catch(NumberFormatException nfe) {
			fCarrier = -1;
		}
		
		int div = 8;
		// Start with 1024 samples and a rate divider of 8; both are enlarged while no frequency
		// can be measured.
		int samples = (int) Math.pow(2, 10);

		double temp[];

		try {

			// Device defaults are applied to both boards, then the measured board(s) get the PN
			// path, the lowest tune voltage and 60 dB LNA gain.
			initializeDevice(Board.BOTH);
			
			if (board.contains(Board.A)) {
				ConnectionManager.setPath(Board.A, Cmd.PN);
				ConnectionManager.sendCommand(Board.A, Cmd.VTUNE, String.format("%.1f", vTuneMin));
				ConnectionManager.sendCommand(Board.A, Cmd.LNA_GAIN, String.format("%.1f", 60.0));
				if (fCarrier > 0) ConnectionManager.sendCommand(Board.A, Cmd.FREQ, String.format("%.0f", fCarrier));
			}
			if (board.contains(Board.B)) {
				ConnectionManager.setPath(Board.B, Cmd.PN);
				ConnectionManager.sendCommand(Board.B, Cmd.VTUNE, String.format("%.1f", vTuneMin));
				ConnectionManager.sendCommand(Board.B, Cmd.LNA_GAIN, String.format("%.1f", 60.0));
				if (fCarrier > 0) ConnectionManager.sendCommand(Board.B, Cmd.FREQ, String.format("%.0f", fCarrier));
			}

			temp = readFreq(board, samples, div, false, 0);
			if (temp == null)
				return;

			// A negative frequency means too few zero crossings; div doubles 8, 16, ..., 256, then
			// samples double up to 2^20 before the measurement is abandoned.
			while (temp[1] < 0) {
								
				// freq[0] is overwritten in the sweep loop, so this value is only a placeholder.
				freq[0] = temp[1];			
				if (temp[1] < 0) {
					if (div < 256) {
						div *= 2;
					}
					else {
						if (samples < Math.pow(2, 20)) samples *= 2;
						else {
							Log.i(" Failed with  "+samples + " / "+ div);
							// outSens is still 0 here, so setSensitivity leaves the fields
							// unchanged; the other channels are re-enabled below.
							setSensitivity(board, outSens);
							return;
						}
					}
				}
				Log.i(" Test  "+samples + " / "+ div);

				temp = readFreq(board, samples, div, false, 0);
				if (temp == null)
					return;

			}

			boolean is1C;

			is1C = ConnectionManager.getCurrentDevice().getAnalogBoard() == AnalogBoard.ANALOG_1C;


			// correct for internal/external 
			float fact =1;
			// Readings are scaled only when reference A's hardware is INTERNAL_6010, by 6/7 for a
			// 1C analog board and by 1.1505376 otherwise; the factor is applied to every channel.
			fact = ConnectionManager.getCurrentDevice().getReference(Board.A).hardware == Reference.ReferenceBoard.INTERNAL_6010 ? 
					(is1C ? 6f / 7f : 1.1505376f) : 1;

					// minFreq and index track the sweep point with the lowest beat frequency,
					// which the sensitivity step is centred on.
					double minFreq = Double.MAX_VALUE;
					int index = 0;

					// determine time series and frequencies
					for (int i = 0; i < volt.length; i++) {

						volt[i] = vTuneMin + i * tuneStep;

						// read frequency
	
						ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", volt[i]));
						temp = readFreq(board, samples, div, false, 0);
						if (temp == null)
							return;
						

						Log.d(" Start v=%.1fV > fB=%.1fHz  factor=%d samples=%d div=%d  periods=%.1f",
								volt[i], temp[1], factor, samples, div, temp[0]);
						// try again with longer time window, if f = -1
						while(temp[1] < 0) {						
							// The time window grows by doubling div up to 64, then samples up to
							// 2^15; once both limits or a factor of 2048 are reached the point is
							// forced to 1 Hz so the sweep can continue.
							if (factor < 2048) {
								if (div < 64) {
									factor *= 2;
									div *= 2;
									temp = readFreq(board, samples, div, false, 0);
									if (temp == null)
										return;
								}
								else 
									if (samples < (int) Math.pow(2, 15)) {
										samples *= 2;
										factor *= 2;
										temp = readFreq(board, samples, div, false, 0);
										if (temp == null)
											return;
									}
									else {
										temp[0] = 1;
										temp[1] = 1;
									}
							}
							else {
								temp[0] = 1;
								temp[1] = 1;
							}
						}
						Log.d(" --> Vtune=%.1f V > Beat=%.1f Hz  factor=%d samples=%d div=%d  periods=%.1f",
								volt[i], temp[1], factor, samples, div, temp[0]);

						// stop for outliers
						
						freq[i] = fact * temp[1];
						// A jump of more than five times the previous point to above 1 kHz is
						// treated as an outlier and replaced by the previous value, e.g. 200 Hz
						// followed by 1500 Hz is stored as 200 Hz.
						if (i > 0 && (freq[i] / freq[i-1] > 5 && freq[i] > 1000)) {
							freq[i] = freq[i-1];
						}
						if (freq[i] < minFreq) {
							minFreq = freq[i];
							index = i;
						}
						// reduce factor			
						while (temp[0] > 5 && factor > 1) {

							// When more than 5 periods were seen the window shrinks again, first
							// samples (down to 1024) then div (down to 2), halving the period
							// estimate each time. The loop therefore ends even if neither limit
							// allows shrinking.
							if (samples > (int) Math.pow(2, 10)) {						
								samples /= 2;
								factor /= 2;
							}
							else if (div > 2) {
								div /= 2;
								factor /= 2;
							}
							
							temp[0] /= 2;
						}
						// The plot gets a fresh copy of the points measured so far, so the event
						// thread never reads the arrays while this thread writes them.
						double[][] tempPlot = new double[2][i+1];
						for (int k = 0; k < tempPlot[0].length; k++) {
							tempPlot[0][k] = volt[k];
							tempPlot[1][k] = freq[k];
						}
						setPlotData(board, tempPlot);
						Log.d(" Final v=%.1fV > fB=%.1fHz  factor=%d samples=%d div=%d  periods=%.1f",
								volt[i], freq[i], factor, samples, div, temp[0]);


					}
					// set LNA gain to 0 again
					ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, String.format("%.1f", 0.));
					
					//go back to half tuning range
					ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", 0.5* (vTuneMax - vTuneMin)));
					// calculate sensitivity
					if (index > 10 && index < N - 10) {
						// The beat frequency is unsigned, so points on opposite sides of the
						// minimum are added rather than subtracted. E.g. 3000 Hz and 4000 Hz, 7 V
						// apart, give 1000 Hz/V; the ±9 point pair gives a second estimate and the
						// two are averaged.
						outSens = (freq[index - 10] +freq[index + 10]) / ((volt[index + 10] - volt[index - 10]));
						outSens += (freq[index - 9] +freq[index + 9]) / ((volt[index + 9] - volt[index - 9]));
						outSens *= 0.5;
						Log.d(" Steps=%d index==%d df=%.1f  dV=%.1f",N, index, freq[index - 10] +freq[index + 10],
								volt[index + 10] - volt[index - 10]);
					}
					else
						outSens = 300;

					// Scales to the 100 MHz reference in the field label, e.g. 1000 Hz/V measured
					// at 200 MHz becomes 500; the fallback of 300 is scaled the same way.
					outSens = outSens * 1e8 / fCarrier;

					setSensitivity(board, outSens);

				} catch (IOException e) {
					Log.exception(e);
				} finally {
					// re-enable other channels
					if (!board.contains(Board.A)) ConnectionManager.enableReference(ConnectionManager.getCurrentDevice().getReference(Board.A));
					if (!board.contains(Board.B)) ConnectionManager.enableReference(ConnectionManager.getCurrentDevice().getReference(Board.B));
				}
			}


		/**
		 * Sends commands only for the APPH6000 family; other devices get no setup here. Tune
		 * limits come from reference A's stored range, and gain, attenuation and highpass are
		 * zeroed so the caller can set per-channel values afterwards.
		 */
		public void initializeDevice(Board board) throws IOException {
			Config config = ConfigManager.getConfig();
			
			if (ConnectionManager.getCurrentDevice().isAPPH6000Family()) {
				ConnectionManager.sendCommand(Board.A, Cmd.VTUNE_MIN,
						String.format("%.1f", ConnectionManager.getCurrentDevice().getReference(Board.A).getReferenceTuneMin()));
				ConnectionManager.sendCommand(Board.A, Cmd.VTUNE_MAX,
						String.format("%.1f", ConnectionManager.getCurrentDevice().getReference(Board.A).getReferenceTuneMax()));
				ConnectionManager.sendCommand(Board.BOTH, Cmd.REF_SELECT, "INT");
				ConnectionManager.sendCommand(Board.A, Cmd.VTUNE, String.format("%.1f", 2.0));					
				ConnectionManager.sendCommand(Board.BOTH, Cmd.RF, "ON");
				ConnectionManager.sendCommand(Board.BOTH, Cmd.HIGHPASS, "0");
				ConnectionManager.sendCommand(Board.BOTH, Cmd.LNA_GAIN, "0");
				ConnectionManager.sendCommand(Board.BOTH, Cmd.IN_ATT, "0");
				ConnectionManager.sendCommand(Board.BOTH, Cmd.MODE, "OPEN");
			}

		}
	
	
	/**
	 * Runs on the event thread; points are added without notification and a single change event is
	 * fired per series, so the chart redraws once per update.
	 */
	private void setPlotData(final Board board, final double[][] tempPlot) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (board.contains(Board.A)) {
					aSeries.clear();
					for (int i=0; i< tempPlot[0].length;i++) {
						aSeries.add(tempPlot[0][i], tempPlot[1][i], false);
					}
					aSeries.fireSeriesChanged();
				}
				
				if (board.contains(Board.B)) {
					bSeries.clear();
					for (int i=0; i< tempPlot[0].length;i++) {
						bSeries.add(tempPlot[0][i], tempPlot[1][i], false);
					}
					bSeries.fireSeriesChanged();
				}
			}
		});
	}
	
	/**
	 * Returns {periods, frequency} for A in slots 0 and 1 and for B in slots 2 and 3, each -1 when
	 * not measured. Two channels are always sampled, so div is raised to at least 2.
	 */
	private double[] readFreq(Board board, int samples, int div, 
			boolean plot, int domainToPlot) throws IOException {
		double[] outData = new double[] {-1, -1, -1, -1};
		
		int bSamples;
		
		int nChan = 2;
		
		bSamples = samples;
		if (board.contains(Board.B))
			nChan = 2;
		
		if (nChan == 2 && div == 1)
			div = 2;
		
		// sample data and transform into frequency
		double[][][] temp = readTimeSamples(bSamples, div, nChan);
		
		// A null from the sampler is passed up so callers can stop the measurement.
		if (temp == null)
			return null;
		
		double[][] beatDataA = null;
		if (board.contains(Board.A)) {
			beatDataA = temp[0];
		}
		double[][] beatDataB = null;
		if (board.contains(Board.B)) {
			beatDataB = temp[1];
		}
		
		// sampling interval
		double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		
		// zero crossings and period length

		final int Nhyst = 15;
		double nPeriodA, dpA, nPeriodB, dpB;
		if (board.contains(Board.A)) {
			int[] zIndA = Helper.findAllZeroCrossings_hyst(beatDataA[1], Nhyst,
									0.8*ConnectionManager.getCurrentDevice().getMinADCVolt(), 
									0.8*ConnectionManager.getCurrentDevice().getMaxADCVolt());
			// Two hysteresis crossings make one period, e.g. 11 crossings give 5 periods; at least
			// 2 periods are needed for a frequency.
			nPeriodA = (zIndA.length - 1) / 2.;
			if (nPeriodA > 1) {
				dpA = (zIndA[zIndA.length - 1] - zIndA[0]) / (nPeriodA);
				outData[0] = nPeriodA;
				// E.g. crossings from index 100 to 600 over 5 periods give dp = 100 samples; with
				// ds = 8 µs the result is 1/(99 * 8e-6) ≈ 1263 Hz.
				outData[1] = 1 / ((dpA - 1) * ds);
			}
		}
		
		if (board.contains(Board.B)) {
			int[] zIndB = Helper.findAllZeroCrossings_hyst(beatDataB[1], Nhyst,
									0.8*ConnectionManager.getCurrentDevice().getMinADCVolt(), 
									0.8*ConnectionManager.getCurrentDevice().getMaxADCVolt());
			double[] extB = Helper.getExtremes(beatDataB[1], 1);
			nPeriodB = (zIndB.length - 1) / 2.;
			if (nPeriodB > 1) {
				dpB = (zIndB[zIndB.length - 1] - zIndB[0]) / (nPeriodB);
				outData[2] = extB[0] - extB[1];
				outData[2] = nPeriodB;
				outData[3] = 1 / ((dpB - 1) * ds);
			}
		}

		// channel B alone reports its values in the first two slots
		if (board == Board.B)
		 {
			outData[0] = outData[2];
			outData[1] = outData[3];
		}
		
		return outData;
	}
	
	/**
	 * Sends a command to the APPH to sample a given number of values from the ADC, reads the samples
	 * out and converts them into voltages over time.
	 * 
	 * @param samples
	 * 		<code>int</code> signifying the number of samples
	 * @param div
	 * 		<code>int</code> signifying the division factor to reduce the sample rate
	 * @param channels
	 * 		<code>int</code> number of channels to sample
	 * @return
	 * 		<code>double[][][]</code>, per channel the sample times and voltages; null, if communication error
	 * @throws IOException when something went wrong with the connection
	 */
	protected double[][][] readTimeSamples(int samples, int div, int channels)
				throws IOException {
		// div is at least 1 and doubled until it covers the channel count, e.g. 1 with two
		// channels becomes 2.
		if (div < 1)
			div = 1;
		
		while (div < channels)
			div *= 2;
		// time between samples
		double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		// ds is computed before this clamp, so it follows the requested div.
		if (div > 256) {
			Log.w("Requested div=%d. Going down to div=256.", div);
			div = 256;
		}
		
		if (samples > Math.pow(2, 23)) {
			Log.w("Too many samples requested. Going down to 2^23 samples.");
			samples = (int) Math.pow(2, 23);
		}
		
		// Devices outside the APPH20G family accept at most 2^17 samples; the 20G family accepts
		// up to 2^23.
		if (!ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			if (samples > Math.pow(2, 17)) {
				Log.w("Too many samples requested. Going down to 2^17 samples.");
				samples = (int) Math.pow(2, 17);
			}
		}
		
    	double[][][] outData = new double[channels][2][samples];
    	byte[] inData = new byte[2 * samples * channels];

    	ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_SAMP, String.format("%d", samples));
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_DIV, String.format("%d", div));
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_CHAN, String.format("%d", channels));
		// The returned array replaces the preallocated buffer; it holds two bytes per channel per
		// sample, interleaved by sample.
		inData = ConnectionManager.sampleBytes(samples, div, channels);

		// early termination
		if (inData == null)
			return null;
		
		APDevice dev = ConnectionManager.getCurrentDevice();
		// Volts per ADC count, e.g. a ±10 V range at 16 bits gives 20/65536 V.
		double fact = (dev.getMaxADCVolt() - dev.getMinADCVolt()) / (1 << dev.getADCBits());
		double ord = dev.getMinADCVolt();
		
		// Outside the APPH20G family the channel order in the stream is reversed, so the first
		// pair in each sample goes to the last channel.
		boolean switched = !ConnectionManager.getCurrentDevice().isAPPH20GFamily();
		int ub1, ub2, ind;
		
		for (int i = 0; i < samples; i++) {
			
			for (int ch = 0; ch < channels; ch++) {
				
				ub1 = inData[i * 2 * channels + 2 * ch + 0] & (0xFF);
				ub2 = inData[i * 2 * channels + 2 * ch + 1] & (0xFF);
		
				ind = switched ? (channels - 1 - ch) : ch;
				
				outData[ind][0][i] = i * ds;
				// Each pair is little-endian, e.g. bytes 0x34 then 0x12 give count 0x1234 = 4660,
				// shifted by the minimum ADC voltage.
				outData[ind][1][i] = ((ub2 << 8) + ub1) * fact + ord;
				
			}
			
		}
		
		return outData;
	}


	/** 
	 * Sends the entered sensitivities to the device.
	 * 
	 * @param b
	 * 		<code>Board</code> board(s) to send the sensitivity to
	 * */
	protected void sendSensitivity(Board b) {
		if (!ConnectionManager.isConnected()) {
			return;
		}
		
		if (b.contains(Board.A)) {
			// The text is sent as typed, without checking that it is numeric.
			ConnectionManager.sendCommand(Board.A, Cmd.INTERNAL_SENS, sensAText.getText());
		}
		if (b.contains(Board.B)) {
			ConnectionManager.sendCommand(Board.B, Cmd.INTERNAL_SENS, sensBText.getText());
		}
	}

	/**
	 * Replaces both series, so calling it again detaches any earlier chart from later plot
	 * updates.
	 */
	public ChartPanel getPlot() {
		aSeries = new XYSeries("Channel A");
		bSeries = new XYSeries("Channel B");
		
		final XYSeriesCollection dataset = new XYSeriesCollection();
		
		dataset.addSeries(aSeries);
		dataset.addSeries(bSeries);
		
		chart = ChartFactory.createXYLineChart(
				"",
				"Tune Voltage [V]",
				"Beat Frequency [Hz]",
				dataset,
				PlotOrientation.VERTICAL,
				true,
				false,
				false);
		ConfigManager.colorizeChart(chart);
		panel = new ChartPanel(chart);
		
	     return panel;	
	}

	/**
	 * Returns a value representing the option which was selected by the user
	 * before closing the dialog.
	 * 
	 * @return
	 * 		<code>int</code> selected option (OK, CANCEL or NONE)
	 */
	public int showSettingsDialog() {
		// Periodic measurements are blocked and stopped before the dialog talks to the device, and
		// the method polls every 100 ms until the running measurement ends.
		ThreadManager.periodicMeasurementsBlocked = true;
		ThreadManager.addMeasRequest(eMeasRequest.STOP);
		while (ThreadManager.isMeasurementRunning()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
				
			}
		}
		prepareValues();
		// The dialog is shown only for firmware at least the version named in the warning;
		// otherwise selected stays NONE.
		if (APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(), "0.4.5beta")) {
			setVisible(true);
		} else {
			JOptionPane.showMessageDialog(parent, "Firmware is outdated. Version 0.4.5beta is neccessary at least.", "FW version too old", JOptionPane.WARNING_MESSAGE);
		}
		// Reached after the modal dialog has been hidden, since setVisible(true) blocks until
		// then.
		ThreadManager.periodicMeasurementsBlocked = false;
		return selected;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		// The close button carries the "ok" command, so closing through it reports OK; the
		// window's own close control leaves selected unchanged.
		if (command.equalsIgnoreCase("ok")) {
			selected = OK;
			setVisible(false);
		}else if (command.equalsIgnoreCase("cancel")) {
			selected = CANCEL;
			setVisible(false);
		}
	}
}
