/*
 * Builds a Swing tab that measures, shows and edits the tuning sensitivity in Hz/V of three
 * reference oscillators on two channels, and the instrument's ppm frequency offset. Pressing the
 * start button runs performCalibration on its own thread. It stops periodic measurements, then for
 * each enabled oscillator sweeps the tuning voltage in measSensitivity. That method reads ADC
 * samples through readTimeSamples, counts beat periods in readFreq and writes the slope into that
 * oscillator's text fields. Afterwards measPPM averages counter readings, and
 * updateCalibrationFromTextFields range-checks all six values, stores them through Calibrator and
 * sends the 100 MHz pair to the device. The static running flag is shared by the button and every
 * worker loop, and selected, sensAText and sensBText must be set before measSensitivity so results
 * and plots reach the right oscillator.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.Config;
import dorrito.apph.config.Const;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.APDevice.AnalogBoard;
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
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Tab holding one row per oscillator (fields plus plot), a frequency counter row and a start/stop
 * button; all widgets are created lazily by their getters and cached in the fields below.
 */
public class CalSensitivityTab extends Tab {
	private static final long serialVersionUID = 5324629655473262746L;
	
	// *****************************  Calibration Tab  *****************************
	private JPanel calPanel;
	/**
	 * Plot panels and their two series (CH A, CH B) per oscillator; the series are handed to
	 * SensitivityCalibratorManager, which fills them during a sweep.
	 */
	private JPanel time100MPanel;
	private JPanel time10MPanel;
	private JPanel time1000MPanel;
	private XYSeries time100MASeries;
	private XYSeries time100MBSeries;
	private XYSeries time10MASeries;
	private XYSeries time1000MASeries;
	private XYSeries time10MBSeries;
	private XYSeries time1000MBSeries;
	
	/**
	 * Each array holds two fields, index 0 for CH A and index 1 for CH B, and the values are kept
	 * in Hz/V formatted with one decimal.
	 */
	private JTextField[] sens10MTextField;
	private JTextField[] sens100MTextField;
	private JTextField[] sens1000MTextField;
	
	/**
	 * Point to the CH A / CH B fields of the oscillator currently being calibrated; setSensitivity
	 * writes into them, so they must be assigned before measSensitivity runs.
	 */
	private JTextField sensAText;
	private JTextField sensBText;
	/**
	 * freqText shows the averaged counter frequency in MHz (read-only); ppmText shows the derived
	 * offset and can be edited by the user.
	 */
	private JTextField freqText;
	private JTextField ppmText;
	
	private JFreeChart time100MChart;
	private JFreeChart time10MChart;
	private JFreeChart time1000MChart;
	
	// Default sensitivities and accepted intervals in Hz/V
	private static final double SENS_10M_DEF	= 30.0,		SENS_100M_DEF	= 300.0,	SENS_1000M_DEF	= 10000.0;
	/**
	 * Accepted intervals used by updateCalibrationFromTextFields; a value outside them triggers a
	 * dialog offering the matching default from the line above.
	 */
	private static final double SENS_10M_MIN	= 20.0,		SENS_100M_MIN	= 140.0,	SENS_1000M_MIN	= 7000.0;
	private static final double SENS_10M_MAX	= 40.0,		SENS_100M_MAX	= 450.0,	SENS_1000M_MAX	= 13500.0;
	/**
	 * Carrier frequency in Hz used for the ppm measurement and for switching both boards during
	 * calibration.
	 */
	private static final double CAL_FREQ = 1e8;
	
	// 0 -> 10 MHz OCXO
	// 1 -> 100 MHz OCXO
	// 2 -> 1000 MHz SAW
	private int selected = 1;
	
	/**
	 * Start/stop toggle: its label and color change while performCalibration is inside the
	 * oscillator loop and are restored in the inner finally block.
	 */
	private APButton calStartButton;
	private JCheckBox enable10MCheckBox;
	private JCheckBox enable100MCheckBox;
	private JCheckBox enable1000MCheckBox;
	/**
	 * Four labels per oscillator: indices 0 and 2 are channel captions, 1 and 3 are unit captions
	 * placed after the text fields.
	 */
	private JLabel[] sens10MLabels;
	private JLabel[] sens100MLabels;
	private JLabel[] sens1000MLabels;
	private JPanel cal10MPanel;
	private JPanel cal100MPanel;
	private JPanel cal1000MPanel;
	/**
	 * One small hint label per oscillator, indexed 0, 1, 2 like the selected field.
	 */
	private JLabel[] applyTagLabel;
	/**
	 * Builds the whole layout at construction time; device values are read again in enterPanel.
	 */
	public CalSensitivityTab(Gui gui) {
		super(gui);
		adaptGUI();
	}
	
	/**
	 * removeAll before adding keeps a repeated call from stacking the cached calibration panel
	 * twice.
	 */
	private void adaptGUI() {
		removeAll();
		add(getCalibrationPanel(), "push, grow");
	}
	
	/**
	 * Built only once and then cached; later calls, including the screenshot in
	 * performCalibration, return the same panel instance.
	 */
	private JPanel getCalibrationPanel() {
		if (calPanel == null) {
			// refreshSensitivityFromDevice runs before any row is laid out, so the text field
			// getters create and fill the six fields first.
			calPanel = new JPanel(new MigLayout("insets 5", "", ""));
			
			// Read calibration values into text fields
			refreshSensitivityFromDevice();
			
			// 10 MHz OCXO
			cal10MPanel = new JPanel(new MigLayout("insets 5"));
			// Each oscillator row is a titled sub-panel with two label/field/unit lines, a spacer,
			// the hint label and the enable checkbox, followed by its plot fixed at 500 pixels
			// wide.
			cal10MPanel.setBorder(BorderFactory.createTitledBorder(null, "10 MHz OCXO (Low Noise)", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			cal10MPanel.add(getSens10MLabels()[0], "w 80!, right");
			cal10MPanel.add(getSens10MTextField()[0], "w 120!");
			cal10MPanel.add(getSens10MLabels()[1], "wrap");
			cal10MPanel.add(getSens10MLabels()[2], "w 80!, right");
			cal10MPanel.add(getSens10MTextField()[1], "w 120!");
			cal10MPanel.add(getSens10MLabels()[3], "wrap");
			cal10MPanel.add(new JLabel(), ""); // spacer
			// Index 0 of the hint labels belongs to the 10 MHz row; the 100 MHz and 1000 MHz rows
			// use 1 and 2.
			cal10MPanel.add(getApplyTagLabel()[0], "spanx, wrap");
			cal10MPanel.add(get10MEnableCheckBox(), "spanx, push, right, bottom");
			calPanel.add(cal10MPanel, "push, grow");
			calPanel.add(get10MPlotPanel(), "w 500!, wrap");
			
			// 100 MHz OCXO
			cal100MPanel = new JPanel(new MigLayout("insets 5"));
			cal100MPanel.setBorder(BorderFactory.createTitledBorder(null, "100 MHz OCXO", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			cal100MPanel.add(getSens100MLabels()[0], "w 80!, right");
			cal100MPanel.add(getSens100MTextField()[0], "w 120!");
			cal100MPanel.add(getSens100MLabels()[1], "wrap");
			cal100MPanel.add(getSens100MLabels()[2], "w 80!, right");
			cal100MPanel.add(getSens100MTextField()[1], "w 120!");
			cal100MPanel.add(getSens100MLabels()[3], "wrap");
			cal100MPanel.add(new JLabel(), ""); // spacer
			cal100MPanel.add(getApplyTagLabel()[1], "spanx, wrap");
			cal100MPanel.add(get100MEnableCheckBox(), "spanx, push, right, bottom");
			calPanel.add(cal100MPanel, "push, grow");
			calPanel.add(get100MPlotPanel(), "w 500!, wrap");
			
			// 1000 MHz SAW
			cal1000MPanel = new JPanel(new MigLayout("insets 5"));
			cal1000MPanel.setBorder(BorderFactory.createTitledBorder(null, "1000 MHz SAW (High Sensitivity)", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			cal1000MPanel.add(getSens1000MLabels()[0], "w 80!, right");
			cal1000MPanel.add(getSens1000MTextField()[0], "w 120!");
			cal1000MPanel.add(getSens1000MLabels()[1], "wrap");
			cal1000MPanel.add(getSens1000MLabels()[2], "w 80!, right");
			cal1000MPanel.add(getSens1000MTextField()[1], "w 120!");
			cal1000MPanel.add(getSens1000MLabels()[3], "wrap");
			cal1000MPanel.add(new JLabel(), ""); // spacer
			cal1000MPanel.add(getApplyTagLabel()[2], "spanx, wrap");
			cal1000MPanel.add(get1000MEnableCheckBox(), "spanx, push, right, bottom");
			calPanel.add(cal1000MPanel, "push, grow");
			calPanel.add(get1000MPlotPanel(), "w 500!, wrap");
			
			// The calibrator panel
			JPanel calCounterPanel = new JPanel(new MigLayout("insets 5"));
			// Create text fields
			freqText = new JTextField("tbd");
			// Both counter fields start with a placeholder until measPPM writes real values.
			ppmText = new JTextField("tbd");
			// Align text fields
			freqText.setHorizontalAlignment(JTextField.RIGHT);
			ppmText.setHorizontalAlignment(JTextField.RIGHT);
			// Pressing enter in the ppm text field writes the value to the calibration
			ppmText.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Index 7 of the single calibration array holds the ppm value, matching the
					// layout built in updateCalibrationFromTextFields; only this in-memory array
					// changes here, nothing is sent to the device.
					if (Calibrator.getSingleCal() != null) {
						double ppm = Helper.str2Double(ppmText.getText(), Calibrator.getSingleCal()[7]);
						Calibrator.getSingleCal()[7] = ppm;
					}
				}
			});
			// Disable frequency text field
			freqText.setEnabled(false);
			// Add components
			calCounterPanel.setBorder(BorderFactory.createTitledBorder(null, "Frequency Counter", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			calCounterPanel.add(new JLabel("Frequency"), "w 80!, right");
			calCounterPanel.add(freqText, "w 120!");
			calCounterPanel.add(new JLabel("MHz"), "wrap");
			calCounterPanel.add(new JLabel("->"), "right");
			calCounterPanel.add(ppmText, "w 120!");
			calCounterPanel.add(new JLabel("ppm"), "wrap");
			
			// Add to main panel
			calPanel.add(calCounterPanel, "push, grow, wrap");
			
			// JButton to start sensitivity calibration
			calStartButton = new APButton("Start Calibration");
			// Each press starts a new worker thread; a press while a calibration is running
			// reaches the stop branch at the top of performCalibration instead of starting a
			// second run.
			calStartButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Running off the event dispatch thread keeps the GUI responsive during the
					// long sleeps and device queries of the calibration.
					new Thread(new Runnable() {
						@Override
						public void run() {
							performCalibration();
						}
					}, "SensitivityCalibrationDialog.measureButton").start();
				}
			});
			// Idle color; performCalibration switches it to the stop color and back.
			calStartButton.setColor(Const.ENABLE_COLOR);
			calStartButton.setForeground(Color.DARK_GRAY);
			calPanel.add(calStartButton, "wrap");
		}
		return calPanel;
	}
	
	/**
	 * Lazily creates the three hint labels at a 9 point font so they stay smaller than the field
	 * captions.
	 */
	private Component[] getApplyTagLabel() {
		if (applyTagLabel == null) {
			applyTagLabel = new JLabel[3];
			// The hint refers to the Enter key: every sensitivity field shares
			// calibrationUpdateActionListener, which rebuilds and sends the calibration.
			applyTagLabel[0] = new JLabel("enter to update calibration");
			applyTagLabel[1] = new JLabel("enter to update calibration");
			applyTagLabel[2] = new JLabel("enter to update calibration");
			applyTagLabel[0].setFont(applyTagLabel[0].getFont().deriveFont(9.0f));
			applyTagLabel[1].setFont(applyTagLabel[1].getFont().deriveFont(9.0f));
			applyTagLabel[2].setFont(applyTagLabel[2].getFont().deriveFont(9.0f));
		}
		return applyTagLabel;
	}
	
	/**
	 * Without a connection all six fields show the defaults, for example 30.0, 300.0 and 10000.0
	 * Hz/V; values are always formatted with one decimal.
	 */
	private void refreshSensitivityFromDevice() {
		APDevice dev = ConnectionManager.isConnected() ? ConnectionManager.getCurrentDevice() : null;
		double s10a = SENS_10M_DEF;
		double s10b = SENS_10M_DEF;
		double s100a = SENS_100M_DEF;
		double s100b = SENS_100M_DEF;
		double s1000a = SENS_1000M_DEF;
		double s1000b = SENS_1000M_DEF;
		if (dev != null) {
			// Newer analog boards keep all six sensitivities in the calibration, ordered 10 MHz
			// A/B, 100 MHz A/B, 1000 MHz A/B, the same order setSensCal writes.
			if (dev.hasAnalogOrNewer(AnalogBoard.ANALOG20G_2B)) { // ANALOG20G
				s10a = ConfigManager.cal.getSensCal()[0];		// 10MHz CH A
				s10b = ConfigManager.cal.getSensCal()[1];		// 10MHz CH B
				s100a = ConfigManager.cal.getSensCal()[2];		// 100MHz CH A
				s100b = ConfigManager.cal.getSensCal()[3];		// 100MHz CH B
				s1000a = ConfigManager.cal.getSensCal()[4];		// 1000MHz CH A
				s1000b = ConfigManager.cal.getSensCal()[5];		// 1000MHz CH B
			} else {
				// Older boards only provide the internal reference sensitivity of the 100 MHz oscillator
				s100a = ConfigManager.getConfig().phn.refIntSensA;
				// The 10 MHz and 1000 MHz fields keep their defaults on this path.
				s100b = ConfigManager.getConfig().phn.refIntSensB;
			}
		}
		getSens10MTextField()[0].setText(String.format("%.1f", s10a));
		getSens100MTextField()[0].setText(String.format("%.1f", s100a));
		getSens1000MTextField()[0].setText(String.format("%.1f", s1000a));
		getSens10MTextField()[1].setText(String.format("%.1f", s10b));
		getSens100MTextField()[1].setText(String.format("%.1f", s100b));
		getSens1000MTextField()[1].setText(String.format("%.1f", s1000b));
	}
	
	/**
	 * All three oscillators show the same unit caption because measSensitivity always sweeps at a
	 * 100 MHz carrier and scales the result to that frequency.
	 */
	private JLabel[] getSens10MLabels() {
		if (sens10MLabels == null) {
			sens10MLabels = new JLabel[4];
			sens10MLabels[0] = new JLabel("Sens CHA");
			sens10MLabels[1] = new JLabel("Hz/V @ 100MHz");
			sens10MLabels[2] = new JLabel("Sens CHB");
			sens10MLabels[3] = new JLabel("Hz/V @ 100MHz");
		}
		return sens10MLabels;
	}
	
	private JLabel[] getSens100MLabels() {
		if (sens100MLabels == null) {
			sens100MLabels = new JLabel[4];
			sens100MLabels[0] = new JLabel("Sens CHA");
			sens100MLabels[1] = new JLabel("Hz/V @ 100MHz");
			sens100MLabels[2] = new JLabel("Sens CHB");
			sens100MLabels[3] = new JLabel("Hz/V @ 100MHz");
		}
		return sens100MLabels;
	}
	
	private JLabel[] getSens1000MLabels() {
		if (sens1000MLabels == null) {
			sens1000MLabels = new JLabel[4];
			sens1000MLabels[0] = new JLabel("Sens CHA");
			sens1000MLabels[1] = new JLabel("Hz/V @ 100MHz");
			sens1000MLabels[2] = new JLabel("Sens CHB");
			sens1000MLabels[3] = new JLabel("Hz/V @ 100MHz");
		}
		return sens1000MLabels;
	}
	
	/**
	 * Shared by all six sensitivity fields so Enter in any of them range-checks and sends the full
	 * set.
	 */
	private final ActionListener calibrationUpdateActionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			updateCalibrationFromTextFields();
		}
	};
	/**
	 * The initial texts here and in the next two getters are replaced right away by
	 * refreshSensitivityFromDevice.
	 */
	private JTextField[] getSens10MTextField() {
		if (sens10MTextField == null) {
			sens10MTextField = new JTextField[2];
			sens10MTextField[0] = new JTextField("30");
			sens10MTextField[1] = new JTextField("30");
			sens10MTextField[0].setHorizontalAlignment(JTextField.RIGHT);
			sens10MTextField[1].setHorizontalAlignment(JTextField.RIGHT);
			sens10MTextField[0].addActionListener(calibrationUpdateActionListener);
			sens10MTextField[1].addActionListener(calibrationUpdateActionListener);
		}
		return sens10MTextField;
	}
	
	private JTextField[] getSens100MTextField() {
		if (sens100MTextField == null) {
			sens100MTextField = new JTextField[2];
			sens100MTextField[0] = new JTextField(0 + "");
			sens100MTextField[1] = new JTextField(0 + "");
			sens100MTextField[0].setHorizontalAlignment(JTextField.RIGHT);
			sens100MTextField[1].setHorizontalAlignment(JTextField.RIGHT);
			sens100MTextField[0].addActionListener(calibrationUpdateActionListener);
			sens100MTextField[1].addActionListener(calibrationUpdateActionListener);
		}
		return sens100MTextField;
	}
	
	private JTextField[] getSens1000MTextField() {
		if (sens1000MTextField == null) {
			sens1000MTextField = new JTextField[2];
			sens1000MTextField[0] = new JTextField(0 + "");
			sens1000MTextField[1] = new JTextField(0 + "");
			sens1000MTextField[0].setHorizontalAlignment(JTextField.RIGHT);
			sens1000MTextField[1].setHorizontalAlignment(JTextField.RIGHT);
			sens1000MTextField[0].addActionListener(calibrationUpdateActionListener);
			sens1000MTextField[1].addActionListener(calibrationUpdateActionListener);
		}
		return sens1000MTextField;
	}
	
	/**
	 * The checkbox decides whether performCalibration measures this oscillator; the listener only
	 * greys out the labels, plot and hint, while the text fields stay editable.
	 */
	private JCheckBox get10MEnableCheckBox() {
		if (enable10MCheckBox == null) {
			enable10MCheckBox = new JCheckBox("Calibrate");
			enable10MCheckBox.setSelected(true);
			enable10MCheckBox.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					boolean enabled = enable10MCheckBox.isSelected();
					cal10MPanel.setEnabled(enabled);
					for (int i=0; i<4; i++) getSens10MLabels()[i].setEnabled(enabled);
					get10MPlotPanel().setEnabled(enabled);
					getApplyTagLabel()[0].setEnabled(enabled);
				}
			});
		}
		return enable10MCheckBox;
	}
	
	/**
	 * Same behavior as the 10 MHz checkbox, for the 100 MHz row, which enterPanel never disables.
	 */
	private JCheckBox get100MEnableCheckBox() {
		if (enable100MCheckBox == null) {
			enable100MCheckBox = new JCheckBox("Calibrate");
			enable100MCheckBox.setSelected(true);
			enable100MCheckBox.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					boolean enabled = enable100MCheckBox.isSelected();
					cal100MPanel.setEnabled(enabled);
					for (int i=0; i<4; i++) getSens100MLabels()[i].setEnabled(enabled);
					get100MPlotPanel().setEnabled(enabled);
					getApplyTagLabel()[1].setEnabled(enabled);
				}
			});
		}
		return enable100MCheckBox;
	}
	
	/**
	 * Same behavior as the 10 MHz checkbox, for the 1000 MHz row; enterPanel selects and enables
	 * it only when the device has the high sensitivity option.
	 */
	private JCheckBox get1000MEnableCheckBox() {
		if (enable1000MCheckBox == null) {
			enable1000MCheckBox = new JCheckBox("Calibrate");
			enable1000MCheckBox.setSelected(true);
			enable1000MCheckBox.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					boolean enabled = enable1000MCheckBox.isSelected();
					cal1000MPanel.setEnabled(enabled);
					for (int i=0; i<4; i++) getSens1000MLabels()[i].setEnabled(enabled);
					get1000MPlotPanel().setEnabled(enabled);
					getApplyTagLabel()[2].setEnabled(enabled);
				}
			});
		}
		return enable1000MCheckBox;
	}
	
	/**
	 * Static, so it is shared by every instance; set true when the oscillator loop starts and
	 * polled by all measurement loops, which return as soon as it turns false.
	 */
	private static boolean running = false;
	/**
	 * Runs on a worker thread. Apart from a stop press, periodic measurements are blocked first,
	 * so the measurement thread is not restarted while it is being stopped.
	 */
	private void performCalibration() {
		// The stop branch only clears the flag and re-enables the GUI; the worker thread still
		// running sees the flag at its next check and unwinds through its own finally blocks.
		if (running) {
			// A calibration is already running. It will now be stopped by setting 'running=false'.
			running = false;
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
			return;
		}
		
		// Tell the thread manager not to start periodic measurements.
		// Is reset to false in finally block.
		ThreadManager.periodicMeasurementsBlocked = true;
		
		// With count at 20 the stop loop runs at most 21 times at 50 ms each, about one second,
		// before giving up.
		int count = 20;
		try {
			// Request a stop of the measurement thread and wait a limited time until it has stopped
			while (ThreadManager.isMeasurementRunning()) {
				ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.STOP);
				try { Thread.sleep(50); } catch (InterruptedException e) { }
				Log.i("waiting to stop measurement thread");
				if (count-- <=0) break;
			}
			// If the measurement thread is still alive the run aborts; the outer finally still
			// lifts the block and closes the external oscillator connection.
			if (ThreadManager.isMeasurementRunning()) return;
			
			Config config = ConfigManager.getConfig();
			// Both configured references are enabled before the oscillator loop, since every sweep
			// reads beats on both boards.
			ConnectionManager.enableReference(config.phn.references[0]);
			ConnectionManager.enableReference(config.phn.references[1]);

			try {
				// Any return from here on passes through the inner finally (screenshot, STOPPED,
				// button reset) and then the outer one.
				running = true;
				ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.STARTED_MEASUREMENT);
				ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.DISABLE_GUI);
				
				// Ask user for external oscillator (APSIN) and wait for the user to select one
				if (Calibrator.selectedAPSIN == null || !Calibrator.selectedAPSIN.isValid()){
					// Asks the user for the external oscillator only when none is stored or the
					// stored one is not valid; a second failed check aborts with an error dialog.
					Calibrator.userSelectAPSIN();
					if (Calibrator.selectedAPSIN == null || !Calibrator.selectedAPSIN.isValid()) {
						// If it is _still_ null at this point, abort
						JOptionPane.showMessageDialog(Gui.gui, "No APSIN selected in '4. Cal:FINAL' selected", "No APSIN", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				
				// Calibrate selected oscillators
				for (int selectedOscillator=0; selectedOscillator<=2; selectedOscillator++) {
					// Checked once per oscillator so a stop press between oscillators ends the
					// loop; disabled oscillators are skipped without changing selected.
					if (!running) return; // manual stop of thread requested
					if (selectedOscillator == 0 && !get10MEnableCheckBox().isSelected()) continue;
					if (selectedOscillator == 1 && !get100MEnableCheckBox().isSelected()) continue;
					if (selectedOscillator == 2 && !get1000MEnableCheckBox().isSelected()) continue;
					
					// setPlotData reads this field to route sweep points to the plot of the
					// current oscillator.
					this.selected = selectedOscillator;
					calStartButton.setText("Stop Calibration");
					calStartButton.setColor(Const.ENABLE_STOP_COLOR);
					
					// Set the reference mode of the selected oscillator
					ConnectionManager.sendCommand(Board.NONE, Cmd.REF_MODE, selected==0 ? "LN" : (selected==1 ? "NORM" : "HIGH"));
					if (selected == 0) {
						// The 10 MHz mode waits for the low noise reference and then for another
						// two minutes before sweeping; a stop press during that wait is noticed
						// only afterwards.
						ConnectionManager.waitForLowNoise();
						ThreadManager.sleepMs(120*1000); // Additional 2 minute sleep for 10 MHz OCXO warmup
						if (!running) return; // manual stop of thread requested
					}
					
					// Without raw frequency readout, ask user to clear the ppm calibration on the instrument
					boolean rawAvailable = APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(), "0.4.33beta8");
					// rawAvailable is true when the firmware is at or above the given version;
					// older firmware needs the ppm calibration cleared before the counter reading
					// is used.
					if (!rawAvailable) {
						// Yes clears and uploads a fresh single calibration, No continues
						// unchanged, while Cancel or closing the dialog ends the run.
						int ret = JOptionPane.showConfirmDialog(Gui.gui, "Do you want to clear the ppm calibration on the instrument?", "Cleared ppm calibration needed", JOptionPane.YES_NO_CANCEL_OPTION);
						if (ret == JOptionPane.YES_OPTION) {
							// Reset the single calibration and update it on the instrument
							Calibration cal = new Calibration(ConnectionManager.getCalibrationTable(false));
							cal.initSingleCalibration();
							ConnectionManager.sendCalibrationTable(cal.convertToString(false), false);
						} else if (ret != JOptionPane.NO_OPTION) {
							return;
						}
					}
					
					// First initialize for APSIN measurements
					ConnectionManager.setAPSIN(Calibrator.selectedAPSIN.getIPAddressAsString(), 100e6, 0, true);
					// In high sensitivity mode the external oscillator is set again to 100.012
					// MHz, overriding the 100 MHz setting just made.
					if (ConnectionManager.getCurrentDevice().getReferenceNoiseMode() == ReferenceNoiseMode.HIGH_SENS)
						ConnectionManager.setAPSIN(Calibrator.selectedAPSIN.getIPAddressAsString(), 100.012e6, 0, true);
					
					// Switch device to 100 MHz
					ConfigManager.getConfig().frequency = CAL_FREQ;
					// The configured frequency is set to CAL_FREQ and marked valid before both
					// boards are commanded to 100 MHz with RF on.
					ConfigManager.beatValid = true;
					ConnectionManager.sendCommand(Board.BOTH, Cmd.FREQ, String.format("%.0f", CAL_FREQ));
					ConnectionManager.sendCommand(Board.BOTH, Cmd.RF, "ON");
					
					// Point to text fields
					sensAText = (selected==0)? getSens10MTextField()[0]  : (selected==1? getSens100MTextField()[0] : getSens1000MTextField()[0]);
					sensBText = (selected==0)? getSens10MTextField()[1]  : (selected==1? getSens100MTextField()[1] : getSens1000MTextField()[1]);
					
					// Update input sensitivity
					Log.i("Measuring A Board");
					// Channels are swept one after the other, each with its own acquisition
					// settings, and a stop press between them skips channel B.
					measSensitivity(Board.A);
					if (!running) return; // manual stop of thread requested
					Log.i("Measuring B Board");
					measSensitivity(Board.B);
				}
				// measPPM and the final update run once after all oscillators, so the ppm offset
				// is measured only after a complete run.
				if (!running) return; // manual stop of thread requested
				
				// Measure the ppm offset of the instrument
				measPPM();
				// Update calibration with new PPM and the currently stored sensitivity fields
				updateCalibrationFromTextFields();
				// Clearing the flag here marks a normal finish, so a later button press starts a
				// new run instead of hitting the stop branch.
				running = false;
				
			} finally {
				// Save a screenshot of the whole panel
				try {
					// The screenshot of the whole panel is written even on an aborted run, and an
					// IOException from it is only logged.
					Helper.savePanelScreenshot_png(
						new File(FileManager.getCalibrationLocation(ConnectionManager.getCurrentDevice(), "plots/internalReferenceSensitivity.png")), 
						getCalibrationPanel()
					);
				} catch (IOException e) { Log.exception(e); }
				
				// Restores the start label and color on every exit path of the oscillator loop.
				ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.STOPPED);
				calStartButton.setText("Start Calibration");
				calStartButton.setColor(Const.ENABLE_COLOR);
			}
		} finally {
			// Reset the APSIN if one is selected
			if (Calibrator.selectedAPSIN != null && Calibrator.selectedAPSIN.isValid()) ConnectionManager.setAPSIN(Calibrator.selectedAPSIN.getIPAddressAsString(), 100e6, 0, false);
			// Reset the block
			ThreadManager.periodicMeasurementsBlocked = false;
			// Enable user gui
			ThreadManager.addGuiRequest(ThreadManager.eGuiRequest.ENABLE_GUI);
			// Close APSIN connection
			ConnectionManager.closeAPSIN();
		}
	}
	
	/**
	 * Updates the 'Calibration' with the current sensitivity fields, PPM field and sends it to the APPH.
	 * Sensitivities outside of their expected interval may be replaced by the defaults after asking the user.
	 */
	private void updateCalibrationFromTextFields() {
		// Write text field numeric values to 'Calibration'
		double ppm = Helper.parseDouble(ppmText.getText(), 0);
		// Empty or unparsable fields fall back to their oscillator default; ppm falls back to 0.
		double sens10MA = Helper.parseDouble(getSens10MTextField()[0].getText(), SENS_10M_DEF);
		double sens10MB = Helper.parseDouble(getSens10MTextField()[1].getText(), SENS_10M_DEF);
		double sens100MA = Helper.parseDouble(getSens100MTextField()[0].getText(), SENS_100M_DEF);
		double sens100MB = Helper.parseDouble(getSens100MTextField()[1].getText(), SENS_100M_DEF);
		double sens1000MA = Helper.parseDouble(getSens1000MTextField()[0].getText(), SENS_1000M_DEF);
		double sens1000MB = Helper.parseDouble(getSens1000MTextField()[1].getText(), SENS_1000M_DEF);
		
		// Grade checking
		if ((sens10MA < SENS_10M_MIN || sens10MA > SENS_10M_MAX) && 	JOptionPane.showConfirmDialog(this, String.format("The sensitivity of the 10 MHz CHA is outside of the expected intervall (%.1f Hz/V).\n\nDo you want to replace it with the default value of %.1f Hz/V?", sens10MA, SENS_10M_DEF), "Sensitivity outside of valid intervall", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) sens10MA = SENS_10M_DEF;
		if ((sens10MB < SENS_10M_MIN || sens10MB > SENS_10M_MAX) && 	JOptionPane.showConfirmDialog(this, String.format("The sensitivity of the 10 MHz CHB is outside of the expected intervall (%.1f Hz/V).\n\nDo you want to replace it with the default value of %.1f Hz/V?", sens10MB, SENS_10M_DEF), "Sensitivity outside of valid intervall", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) sens10MB = SENS_10M_DEF;
		if ((sens100MA < SENS_100M_MIN || sens100MA > SENS_100M_MAX) && JOptionPane.showConfirmDialog(this, String.format("The sensitivity of the 100 MHz CHA is outside of the expected intervall (%.1f Hz/V).\n\nDo you want to replace it with the default value of %.1f Hz/V?", sens100MA, SENS_100M_DEF), "Sensitivity outside of valid intervall", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) sens100MA = SENS_100M_DEF;
		if ((sens100MB < SENS_100M_MIN || sens100MB > SENS_100M_MAX) && JOptionPane.showConfirmDialog(this, String.format("The sensitivity of the 100 MHz CHB is outside of the expected intervall (%.1f Hz/V).\n\nDo you want to replace it with the default value of %.1f Hz/V?", sens100MB, SENS_100M_DEF), "Sensitivity outside of valid intervall", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) sens100MB = SENS_100M_DEF;
		if ((sens1000MA < SENS_1000M_MIN || sens1000MA > SENS_1000M_MAX) && JOptionPane.showConfirmDialog(this, String.format("The sensitivity of the 1000 MHz CHA is outside of the expected intervall (%.1f Hz/V).\n\nDo you want to replace it with the default value of %.1f Hz/V?", sens1000MA, SENS_1000M_DEF), "Sensitivity outside of valid intervall", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) sens1000MA = SENS_1000M_DEF;
		if ((sens1000MB < SENS_1000M_MIN || sens1000MB > SENS_1000M_MAX) && JOptionPane.showConfirmDialog(this, String.format("The sensitivity of the 1000 MHz CHB is outside of the expected intervall (%.1f Hz/V).\n\nDo you want to replace it with the default value of %.1f Hz/V?", sens1000MB, SENS_1000M_DEF), "Sensitivity outside of valid intervall", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) sens1000MB = SENS_1000M_DEF;
		
		// Write the possibly changed values to the text fields
		getSens10MTextField()[0].setText(String.format("%.1f", sens10MA));
		// Rewriting the fields shows any accepted defaults and normalizes the text to one decimal,
		// which sendSensitivity later sends verbatim.
		getSens10MTextField()[1].setText(String.format("%.1f", sens10MB));
		getSens100MTextField()[0].setText(String.format("%.1f", sens100MA));
		getSens100MTextField()[1].setText(String.format("%.1f", sens100MB));
		getSens1000MTextField()[0].setText(String.format("%.1f", sens1000MA));
		getSens1000MTextField()[1].setText(String.format("%.1f", sens1000MB));
		
		// Write the values to the mutable calibration object
		Calibrator.setSingleCal(new double[] { 0.0,0.0, 1.0,1.0, 1.0,1.0, 1.0,ppm, sens100MA,sens100MB });
		// The single calibration array just built keeps ppm at index 7 and the 100 MHz pair at 8
		// and 9, where the ppm listener and sendSensitivity read them; this array keeps the
		// six-value order used by refreshSensitivityFromDevice.
		Calibrator.setSensCal(new double[] { sens10MA,sens10MB, sens100MA,sens100MB, sens1000MA,sens1000MB });
		
		// Send to device
		sendSensitivity();
	}
	
	/**
	 * Measures the ppm offset of the instrument at CAL_FREQ with the frequency counter of board A.
	 * The resulting PPM is written to the 'Calibration' and to the 'ppmText' text field.
	 */
	private void measPPM() {
		// Return immediately if not connected
		if (!ConnectionManager.isConnected()) return;
		
		// ############## Calculate PPM ################
		Log.d("PPM calibration");
		
		// Any exception in the measurement is caught below and shown by a red ppm field instead of
		// being propagated to performCalibration.
		try {
			// Set freq of APSIN to the same frequency and wait for sync
			ConnectionManager.setAPSIN(Calibrator.selectedAPSIN.getIPAddressAsString(), CAL_FREQ, 0, true);
			
			// Measure frequency counter
			double freq = 0;
			
			final double fExp = CAL_FREQ;
			final double alpha = 0.1;
			final int nAvg = 5;
			
			// Five counter readings are averaged; each triggers a measurement on board A, reads
			// the error queue and queries either the raw or the calibrated frequency depending on
			// the firmware.
			for (int i=0; i<nAvg; i++) {
				// Trigger frequency measurement and read the error queue
				ConnectionManager.sendCommand(Board.A, Cmd.FREQ_EXEC, "");
				ConnectionManager.sendQuery(Query.ERR_ALL);
				
				boolean rawAvailable = APVersionControl.isFirmwareNewerOrEqual(ConnectionManager.getCurrentDevice().getFWVersion(),
						"0.4.33beta8");
				Query q = rawAvailable ? Query.CALC_FREQ_RAW : Query.CALC_FREQ;
				// The query waits up to 3000 before giving up, as set by the third argument.
				String result = ConnectionManager.sendQuery(q, null, 3000);
				
				// Use 100 MHz if data invalid
				double f = Helper.parseDouble(result, 100e6);
				// Only readings between 90 MHz and 110 MHz count; others become exactly 100 MHz
				// and pull the average toward 0 ppm. Example: four readings of 100.0001 MHz and
				// one bad one average to 100.00008 MHz, giving 0.8 ppm instead of 1.0.
				freq += (f>90e6 && f<1.1*100e6) ? f : 100e6;
			}
			// The offset follows from the average relative to CAL_FREQ: 100.00005 MHz gives (50 /
			// 1e8) * 1e6 = 0.5 ppm.
			freq /= nAvg;
			
			// Calculate difference in PPM
			double ppm = (freq - fExp) / fExp * 1e6;
			
			// Write the calibration to the 'Calibration' object
			if (Calibrator.getSingleCal() != null) Calibrator.getSingleCal()[7] = ppm;
			
			// Write results to text field in GUI and reset its color
			freqText.setText(String.format("%.6f", freq/1e6));
			ppmText.setText(String.format("%.1f", ppm));
			// A fresh text field supplies the look-and-feel default background, undoing the red
			// set by an earlier failure.
			ppmText.setBackground(new JTextField().getBackground());
			Log.d("avg=%s -> %.2f ppm", Helper.f2S(freq), ppm);
			
		} catch (Exception e) {
			Log.exception(e);
			// Set text field red
			ppmText.setBackground(Color.red);
		}
	}
	
	/**
	 * Creates the 10 MHz chart once: two series capped at 1024 points each (older points are
	 * dropped when exceeded), voltage on x and beat frequency on y, registered with
	 * SensitivityCalibratorManager, which receives data through setPlotData.
	 */
	public JPanel get10MPlotPanel() {
		if (time10MPanel == null) {
			time10MPanel = new JPanel();
			time10MASeries = new XYSeries("Time Series 1");
			time10MASeries.setMaximumItemCount(1024);
			time10MBSeries = new XYSeries("Time Series 2");
			time10MBSeries.setMaximumItemCount(1024);
			XYSeriesCollection timeData = new XYSeriesCollection();
			try {
				timeData.addSeries(time10MASeries);
				timeData.addSeries(time10MBSeries);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Legend off, tooltips on, URLs off; the blank axis titles are replaced just below by
			// labeled number axes.
			time10MChart = ChartFactory.createXYLineChart("10 MHz OCXO", "", "", timeData,
					PlotOrientation.VERTICAL, false, true, false);
			ConfigManager.colorizeChart(time10MChart);
			
			NumberAxis timeXAxis = new NumberAxis("Voltage [V]");
			NumberAxis timeYAxis = new NumberAxis("Beat Frequency [Hz]");
			timeYAxis.setAutoRange(true);
			time10MChart.getXYPlot().setDomainAxis(timeXAxis);
			time10MChart.getXYPlot().setRangeAxis(timeYAxis);
			
			time10MPanel.setLayout(new BorderLayout());
			time10MPanel.add(new ChartPanel(time10MChart), BorderLayout.CENTER);
			
			// Registration lets SensitivityCalibratorManager fill these series without holding a
			// reference to this tab.
			SensitivityCalibratorManager.register10MSeries(time10MASeries, time10MBSeries);
		}
		
		return time10MPanel;
	}
	
	
	
	/**
	 * Same construction as the 10 MHz plot, registered as the 100 MHz series pair.
	 */
	public JPanel get100MPlotPanel() {
		if (time100MPanel == null) {
			time100MPanel = new JPanel();
			time100MASeries = new XYSeries("Time Series 1");
			time100MASeries.setMaximumItemCount(1024);
			time100MBSeries = new XYSeries("Time Series 2");
			time100MBSeries.setMaximumItemCount(1024);
			XYSeriesCollection timeData = new XYSeriesCollection();
			try {
				timeData.addSeries(time100MASeries);
				timeData.addSeries(time100MBSeries);
			} catch (Exception e) {
				e.printStackTrace();
			}
			time100MChart = ChartFactory.createXYLineChart("100 MHz OCXO", "", "", timeData,
					PlotOrientation.VERTICAL, false, true, false);
			ConfigManager.colorizeChart(time100MChart);
			
			NumberAxis timeXAxis = new NumberAxis("Voltage [V]");
			NumberAxis timeYAxis = new NumberAxis("Beat Frequency [Hz]");
			timeYAxis.setAutoRange(true);
			time100MChart.getXYPlot().setDomainAxis(timeXAxis);
			time100MChart.getXYPlot().setRangeAxis(timeYAxis);
			
			time100MPanel.setLayout(new BorderLayout());
			time100MPanel.add(new ChartPanel(time100MChart), BorderLayout.CENTER);
			
			SensitivityCalibratorManager.register100MSeries(time100MASeries, time100MBSeries);
		}
		
		return time100MPanel;
	}
	
	/**
	 * Same construction as the 10 MHz plot, registered as the 1000 MHz series pair.
	 */
	public JPanel get1000MPlotPanel() {
		if (time1000MPanel == null) {
			time1000MPanel = new JPanel();
			time1000MASeries = new XYSeries("Time Series 1");
			time1000MASeries.setMaximumItemCount(1024);
			time1000MBSeries = new XYSeries("Time Series 2");
			time1000MBSeries.setMaximumItemCount(1024);
			XYSeriesCollection timeData = new XYSeriesCollection();
			try {
				timeData.addSeries(time1000MASeries);
				timeData.addSeries(time1000MBSeries);
			} catch (Exception e) {
				e.printStackTrace();
			}
			time1000MChart = ChartFactory.createXYLineChart("1000 MHz SAW", "", "", timeData,
					PlotOrientation.VERTICAL, false, true, false);
			ConfigManager.colorizeChart(time1000MChart);
			
			NumberAxis timeXAxis = new NumberAxis("Voltage [V]");
			NumberAxis timeYAxis = new NumberAxis("Beat Frequency [Hz]");
			timeYAxis.setAutoRange(true);
			time1000MChart.getXYPlot().setDomainAxis(timeXAxis);
			time1000MChart.getXYPlot().setRangeAxis(timeYAxis);
			
			time1000MPanel.setLayout(new BorderLayout());
			time1000MPanel.add(new ChartPanel(time1000MChart), BorderLayout.CENTER);
			
			SensitivityCalibratorManager.register1000MSeries(time1000MASeries, time1000MBSeries);
		}
		
		return time1000MPanel;
	}

	/**
	 * Values of zero or below are ignored, so the give-up path in measSensitivity, which passes 0,
	 * leaves the fields unchanged; a board covering both channels writes both fields.
	 */
	private void setSensitivity(Board board, double sens) {
		if (sens <= 0) return;
		if (board.contains(Board.A)) {
			sensAText.setText(String.format("%.1f", sens));
		}
		if (board.contains(Board.B)) {
			sensBText.setText(String.format("%.1f", sens));
		}
	}
	/**
	 * Sweeps the tuning voltage, records the beat frequency against the external oscillator at
	 * each step, finds the beat minimum and derives Hz/V from points on both sides of it. It
	 * adapts decimation and sample count to keep enough beat periods, honors the stop flag and
	 * updates the plot after every step.
	 */
	protected void measSensitivity(Board board) {
		if (!ConnectionManager.isConnected()) return;
		
		// Sweep range of the tuning voltage
		double vTuneMin = ConnectionManager.getCurrentDevice().getMinISVolt();
		// The upper end stays 1.5 V below the device maximum. Example: a range of 0 to 10 V
		// becomes 0 to 8.5 V, a step of 0.189 V, and N of 46 points, or 45 if the floating
		// division lands just below 45.
		double vTuneMax = ConnectionManager.getCurrentDevice().getMaxISVolt() - 1.5;
		double outSens = 0;
		double Nsteps = 45;
		double tuneStep = (vTuneMax - vTuneMin) / Nsteps;
		int N = (int) ((vTuneMax - vTuneMin) / tuneStep) + 1;
		// factor tracks the acquisition length relative to the start settings and doubles or
		// halves along with div or samples; it caps the search at 2048.
		int factor = 64;
		double[] volt = new double[N];
		double[] freq = new double[N];
		double[] temp;
		double fCarrier = 100e6;
		int div = 256;
		if (ConnectionManager.getCurrentDevice().getReferenceNoiseMode() ==
				ReferenceNoiseMode.HIGH_SENS) div /= 8; // -> 32
		int samples = (int) Math.pow(2, 10);
		
		try {
			// Both channels are initialized regardless of which board is swept; the path, carrier,
			// start voltage, gain and attenuation below apply only to the given board.
			initializeDevice(Board.BOTH);
			ConnectionManager.setPath(board, Cmd.PN);
			ConnectionManager.sendCommand(board, Cmd.FREQ, String.format("%.0f", fCarrier));
			ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", vTuneMin));
			ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, String.format("%.1f", 56.0));
			ConnectionManager.sendCommand(board, Cmd.IN_ATT, "0");
			
			// A null result means the connection was lost, and the method returns without touching
			// the fields.
			temp = readFreq(board, samples, div, false, 0);
			if (temp == null) return;
			Log.d("First trying to find beat " + temp[1]);
			
			// Searches for any beat at the lowest voltage: div doubles up to 256, then samples
			// double. At 2^20 samples it gives up; starting from div 256 and 1024 samples that is
			// ten retries.
			do {
				if (!(temp[1] < 0)) break; // beat found!
				if (!running) return; // manual stop of thread requested
				
				// No beat found at lowest voltage, use higher div!
				freq[0] = temp[1]; // store for plot
				
				if (temp[1] < 0) {
					if (div < 256) {
						div = div * 2;
					} else {
						if (samples >= (int) Math.pow(2, 20)) {
							Log.d("no beat found --> return with old value");
							setSensitivity(board, outSens);
							return;
						}
						samples *= 2;
					}
					Log.d("retry with div=%d, N=2^%d", div, Helper.log2(samples));
				}
				
				temp = readFreq(board, samples, div, false, 0);
				if (temp == null) return;
			} while (true);
			
			Log.d("Starting with N=%d, div=%d (-> %.1f periods)", samples, div, temp[0]);
			
			// The smallest beat marks where the two frequencies meet; a strict comparison keeps
			// the first minimum on ties.
			double minFreq1 = Double.MAX_VALUE;
			int index = 0;
			
			// Record beat frequencies from voltage sweep
			for (int i = 0; i < N; i++) {
				if (!running) return; // manual stop of thread requested
				volt[i] = vTuneMin + i * tuneStep;
				ConnectionManager.sendCommand(Board.BOTH, Cmd.VTUNE, String.format("%.1f", volt[i]));
				
				// Read Signal
				double[] inFreq = readFreq(board, samples, div, false, 0);
				if (inFreq == null) return; // not connected anymore
				Log.d("\n------------------------------------------------- %.2f V --------------------------------------------------", volt[i]);
				Log.d(" Start v=%.1fV > fB=%.1fHz  factor=%d samples=%d div=%d  periods=%.1f", volt[i], inFreq[1], factor, samples, div, inFreq[0]);
				
				// Increase div or samples until a beat is found
				while (inFreq[1] < 0) {
					if (factor < 2048) {
						if (div < 128) {
							factor = 2 * factor;
							div = 2 * div;
							inFreq = readFreq(board, samples, div, false, 0);
							if (inFreq == null) return; // not connected anymore
							Log.d(" Adjust D v=%.1fV > fB=%.1fHz  factor=%d samples=%d div=%d  periods=%.1f", volt[i], inFreq[1], factor, samples, div, inFreq[0]);
						} else {
							if (samples < (int) Math.pow(2, 15)) {
								samples *= 2;
								factor *= 2;
								inFreq = readFreq(board, samples, div, false, 0);
								if (inFreq == null) return; // not connected anymore
								Log.d(" Adjust S v=%.1fV > fB=%.1fHz  factor=%d samples=%d div=%d  periods=%.1f", volt[i], inFreq[1], factor, samples, div, inFreq[0]);
							} else {
								inFreq[1] = 1;
								inFreq[0] = 1;
							}
						}
					} else {
						inFreq[1] = 1;
						inFreq[0] = 1;
					}
				}
				Log.d(" Vtune=%.1f V > Beat=%.1f Hz  factor=%d samples=%d div=%d  periods=%.1f", volt[i], inFreq[1], factor, samples, div, inFreq[0]);
				
				freq[i] = inFreq[1];
				if (freq[i] < minFreq1) {
					minFreq1 = freq[i];
					index = i;
				}
				
				// Reduce samples or div for faster plot update, but keep at least 5 periods
				while (((inFreq[0] > 5) && factor > 1)) {
					if (!running) {
						return; // manual stop of thread requested
					}
					if (samples > (int) Math.pow(2, 10)) {
						samples = samples / 2;
						factor = factor / 2;
					} else if (div > 2) {
						div = div / 2;
						factor = factor / 2;
					}
					inFreq[0] = inFreq[0] / 2.0;
				}
				
				// The plot receives all points measured so far, points 0 to i, so the curve grows
				// step by step.
				double[][] tempPlot = new double[2][i + 1];
				for (int k = 0; k < tempPlot[0].length; k++) {
					tempPlot[0][k] = volt[k];
					tempPlot[1][k] = freq[k];
				}
				setPlotData(board, tempPlot);
				Log.d(" Final v=%.1fV > fB=%.1fHz  factor=%d samples=%d div=%d  periods=%.1f", volt[i], freq[i], factor, samples, div, inFreq[0]);
			}
			
			
			// After the sweep the LNA gain is set to 0 and the tuning voltage is moved away from
			// the sweep end.
			ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, String.format("%.1f", 0.0));
			ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", 0.5 * (vTuneMax - vTuneMin)));
			
			// Calculate sensitivity in [Hz / V] around the beat minimum
			if ((index > 10) && (index < N - 10)) {
				// Beats are magnitudes rising on both sides of the minimum, so their sum over the
				// voltage span gives the slope. Example: 300 Hz/V with 0.2 V steps puts 600 Hz at
				// both ±10 points, and 1200 Hz over 4 V is 300 Hz/V.
				outSens = (freq[index - 10] + freq[index + 10])
						/ (volt[index + 10] - volt[index - 10]);
				// The second term uses ±9 points for both frequency and voltage.
				outSens += (freq[index - 9] + freq[index + 9])
						/ (volt[index + 9] - volt[index - 9]);
				outSens *= 0.5; // Average
				Log.i(" Steps=%d index==%d df=%.1f  dV=%.1f  --> %.1f Hz/V", N,
						index, (freq[index - 10] + freq[index + 10]), volt[index + 10] - volt[index - 10], outSens);
			} else {
				outSens = 300;
			}
			
			// With fCarrier at 100 MHz the factor is 1, matching the Hz/V at 100 MHz captions.
			outSens = outSens * fCarrier / 100e6; // Correction for different fCarrier
			setSensitivity(board, outSens);
		} catch (IOException e) {
			Log.exception(e);
		}
	}
	
	// Older variant of measSensitivity
	protected void measSensitivity_old(Board board) {
		if (!ConnectionManager.isConnected()) return;
		
		// Read system settings
		double vTuneMin = ConnectionManager.getCurrentDevice().getMinISVolt();
		double vTuneMax = ConnectionManager.getCurrentDevice().getMaxISVolt() - 2.0;
		double outSens = 0;
		double Nsteps = 45;
		double tuneStep = (vTuneMax - vTuneMin) / Nsteps;
		int N = (int) ((vTuneMax - vTuneMin) / tuneStep) + 1;
		int factor = 64;
		double[] volt = new double[N];
		double[] freq = new double[N];
		double[] temp;
		double fCarrier = 100e6;
		int div = 256;
		int samples = (int) Math.pow(2, 10);
		
		try {
			initializeDevice(Board.BOTH);
			ConnectionManager.setPath(board, Cmd.PN);
			ConnectionManager.sendCommand(board, Cmd.FREQ, String.format("%.0f", fCarrier));
			ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", vTuneMin));
			ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, String.format("%.1f", 56.0));
			ConnectionManager.sendCommand(board, Cmd.IN_ATT, "0");
			
			temp = readFreq(board, samples, div, false, 0);
			if (temp == null) return; // not connected anymore
			
			Log.i("First trying to find beat " + temp[1]);
			
			// Increase div or samples until a beat is found
			while (temp[1] < 0) {
				if (!running) return; // manual stop of thread requested
				
				freq[0] = temp[1];
				if (temp[1] < 0) {
					if (div < 256) {
						div = div*2;
					} else {
						if (samples >= (int) Math.pow(2, 20)) {
							Log.i("no beat found --> return with old value");
							setSensitivity(board, outSens);
							return;
						}
						samples *= 2;
					}
					Log.d("retry with div=%d, N=2^%d", div, Helper.log2(samples));
				}
				
				temp = readFreq(board, samples, div, false, 0);
				if (temp == null) return; // not connected anymore
			}
			
			double minFreq1 = Double.MAX_VALUE;
			int index = 0;
			
			// Now, record beat frequencies from voltage sweep
			Log.i("Now sweepingvoltage ");
			for (int i = 0; i < N; i++) {
				if (!running) return; // manual stop of thread requested
				volt[i] = vTuneMin + i * tuneStep;
				ConnectionManager.sendCommand(Board.BOTH, Cmd.VTUNE, String.format("%.1f", volt[i]));
				
				double[] inFreq = readFreq(board, samples, div, false, 0);
				if (inFreq == null) return; // not connected anymore
				Log.i(" Start v=%.1fV > fB=%.1fHz  factor=%d samples=%d div=%d  periods=%.1f", volt[i], inFreq[1], factor, samples, div, inFreq[0]);
				// Increase div or samples until a beat is found
				while (inFreq[1] < 0) {
					if (factor < 2048) {
						if (div < 128) {
							factor = 2 * factor;
							div = 2 * div;
							inFreq = readFreq(board, samples, div, false, 0);
							if (inFreq == null) return; // not connected anymore
							Log.i(" Adjust D v=%.1fV > fB=%.1fHz  factor=%d samples=%d div=%d  periods=%.1f", volt[i], inFreq[1], factor, samples, div, inFreq[0]);
						} else {
							if (samples < (int) Math.pow(2, 15)) {
								samples *= 2;
								factor *= 2;
								inFreq = readFreq(board, samples, div, false, 0);
								if (inFreq == null) return; // not connected anymore
								Log.i(" Adjust S v=%.1fV > fB=%.1fHz  factor=%d samples=%d div=%d  periods=%.1f", volt[i], inFreq[1], factor, samples, div, inFreq[0]);
							} else {
								inFreq[1] = 1;
								inFreq[0] = 1;
							}
						}
					} else {
						inFreq[1] = 1;
						inFreq[0] = 1;
					}
				}
				Log.i(" Vtune=%.1f V > Beat=%.1f Hz  factor=%d samples=%d div=%d  periods=%.1f", volt[i], inFreq[1], factor, samples, div, inFreq[0]);
				
				freq[i] = inFreq[1];
				
				// A beat above 1 kHz that is more than five times the previous one is replaced by
				// it. Example: 200 Hz followed by 1500 Hz is 7.5 times higher, so 200 Hz is
				// stored.
				if (i > 0 && (freq[i] / freq[i - 1]) > 5 && freq[i] > 1e3) {
					// Beat jumped too high --> keep the previous value
					freq[i] = freq[i - 1];
				}
				// Track the beat minimum
				if (freq[i] < minFreq1) {
					minFreq1 = freq[i];
					index = i;
				}
				
				// Reduce samples or div for faster plot update,
				// but keep at least 5 periods
				while ((inFreq[0] > 5) && factor > 1) {
					if (!running) return; // manual stop of thread requested
					if (samples > (int) Math.pow(2, 10)) {
						samples /= 2;
						factor /= 2;
					} else if (div > 2) {
						div /= 2;
						factor /= 2;
					}
					inFreq[0] /= 2.0;
				}
				
				double[][] tempPlot = new double[2][i + 1];
				for (int k = 0; k < tempPlot[0].length; k++) {
					tempPlot[0][k] = volt[k]; 
					tempPlot[1][k] = freq[k];
				}
				setPlotData(board, tempPlot);
				Log.i(" Final v=%.1fV > fB=%.1fHz  factor=%d samples=%d div=%d  periods=%.1f", volt[i], freq[i], factor, samples, div, inFreq[0]);
			}
			
			ConnectionManager.sendCommand(board, Cmd.LNA_GAIN, String.format("%.1f", 0.0));
			ConnectionManager.sendCommand(board, Cmd.VTUNE, String.format("%.1f", 0.5 * (vTuneMax - vTuneMin)));
			
			// Calculate sensitivity in [Hz / V] around the beat minimum
			if ((index > 10) && (index < N - 10)) {
				outSens = (freq[index - 10] + freq[index + 10])
						/ (volt[index + 10] - volt[index - 10]);
				outSens += (freq[index - 9] + freq[index + 9])
						/ (volt[index + 9] - volt[index - 9]);
				outSens *= 0.5; // Average
				Log.i(" Steps=%d index==%d df=%.1f  dV=%.1f  --> %.1f Hz/V", N,
						index, (freq[index - 10] + freq[index + 10]), volt[index + 10] - volt[index - 10], outSens);
			} else {
				outSens = 300;
			}
			
			outSens = outSens * fCarrier / 100e6; // Correction for different fCarrier
			setSensitivity(board,outSens);
		} catch (IOException e) {
			Log.exception(e);
		}
	}
	
	/**
	 * Both channels always get the maximum tuning voltage, open mode and AD filter 0; only
	 * channels contained in board also get the internal reference and RF on.
	 */
	public void initializeDevice(Board board) throws IOException {
		// Device Init
		Config config = ConfigManager.getConfig();
		
		// CHANNEL A
		if (ConnectionManager.getCurrentDevice().isAPPH6000Family()) {
			// The minimum tuning voltage is sent only to devices of the 6000 family.
			ConnectionManager.sendCommand(Board.A, Cmd.VTUNE_MIN, String.format("%.1f", config.phn.getvTuneMin(Board.A)));
		}
		ConnectionManager.sendCommand(Board.A, Cmd.VTUNE_MAX, String.format("%.1f", config.phn.getvTuneMax(Board.A)));
		if (board.contains(Board.A)) {
			ConnectionManager.sendCommand(Board.A, Cmd.REF_SELECT, "INT");
			ConnectionManager.sendCommand(Board.A, Cmd.RF, "ON");
		}
		ConnectionManager.sendCommand(Board.A, Cmd.MODE, "OPEN");
		ConnectionManager.sendCommand(Board.A, Cmd.SELECT_ADFILTER, "0");
		
		// CHANNEL B
		if (ConnectionManager.getCurrentDevice().isAPPH6000Family()) {
			ConnectionManager.sendCommand(Board.B, Cmd.VTUNE_MIN, String.format("%.1f", config.phn.getvTuneMin(Board.B)));
		}
		ConnectionManager.sendCommand(Board.B, Cmd.VTUNE_MAX, String.format("%.1f", config.phn.getvTuneMax(Board.B)));
		if (board.contains(Board.B)) {
			ConnectionManager.sendCommand(Board.B, Cmd.REF_SELECT, "INT");
			ConnectionManager.sendCommand(Board.B, Cmd.RF, "ON");
		}
		ConnectionManager.sendCommand(Board.B, Cmd.MODE, "OPEN");
		ConnectionManager.sendCommand(Board.B, Cmd.SELECT_ADFILTER, "0");
		
		// Devices outside the APPH20G family
		if (!ConnectionManager.getCurrentDevice().isAPPH20GFamily()) {
			// Outside the 20G family, noise averaging is set to 1.
			ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_AVG, "1");
		}
	}
	
	/**
	 * Routes one sweep snapshot to the plot matching selected and the board; a board covering both
	 * channels updates both series.
	 */
	private void setPlotData(Board board, double[][] tempPlot) {
		if (board.contains(Board.A)) {
			if (selected == 0) SensitivityCalibratorManager.plotData10MA(tempPlot);
			if (selected == 1) SensitivityCalibratorManager.plotData100MA(tempPlot);
			if (selected == 2) SensitivityCalibratorManager.plotData1000MA(tempPlot);
		}
		if (board.contains(Board.B)) {
			if (selected == 0) SensitivityCalibratorManager.plotData10MB(tempPlot);
			if (selected == 1) SensitivityCalibratorManager.plotData100MB(tempPlot);
			if (selected == 2) SensitivityCalibratorManager.plotData1000MB(tempPlot);
		}
	}
	
	/**
	 * Reads time samples of both channels with the given sample count and decimation
	 * and tries to find the beat frequencies. Returns the number of full beat periods and the
	 * beat frequency per channel.
	 * @param board
	 * @param samples
	 * @param div
	 * @param plot Not used
	 * @param domainToPlot Not used
	 * @return {periods of CHA, beat of CHA, periods of CHB, beat of CHB} or null if not connected
	 * @throws IOException 
	 */
	private double [] readFreq(Board board, int samples, int div, boolean plot, int domainToPlot) throws IOException {
		// -1 marks "no beat found"; callers test slot 1 for a negative value to decide whether to
		// retry with longer acquisitions.
		double[] outData = {-1,-1,-1,-1};
		
		int bSamples = samples;
		
		// Two channels are always requested so the interleaved layout matches both boards even
		// when only one is evaluated.
		int nChan = 2; // Needed for storing samples.
		
		// Request time samples of both channels
		double[][][] temp = readTimeSamples(bSamples, div, nChan);
		// A null from the sampler is passed on as null, which every caller treats as a lost
		// connection.
		if (temp == null) return null; // not connected anymore
		
		double[][] beatDataA = null;
		if (board.contains(Board.A)) beatDataA = temp[0];
		double[][] beatDataB = null;
		if (board.contains(Board.B)) beatDataB = temp[1];
		
		// This half-second pause runs on every call, so each sweep step and each retry costs at
		// least 500 ms.
		ThreadManager.sleepMs(500); // additional settling time for the device
		
		// Calculate sample period (down-sampling corrected)
		double ds = div / ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		
		// Zero crossings are counted with hysteresis at 80% of the ADC limits, two per period, and
		// at least four crossings are needed for more than one period. Example: 21 crossings from
		// sample 100 to 5100 give 10 periods of 500 samples, and with a sample period of 1e-5 s
		// the beat is 1/(499*1e-5), about 200.4 Hz.
		if (board.contains(Board.A)) {
			int[] zIndA = Helper.findAllZeroCrossings_hyst(beatDataA[1], 15, 0.8*ConnectionManager.getCurrentDevice().getMinADCVolt(), 0.8*ConnectionManager.getCurrentDevice().getMaxADCVolt());
			double nPeriodA = (zIndA.length-1) / 2.0;
			if (nPeriodA > 1.0) {
				double dpA = (zIndA[zIndA.length-1] - zIndA[0]) / nPeriodA;
				outData[0] = nPeriodA;
				outData[1] = 1/((dpA-1)*ds);
			}
		}
		
		// Channel B is evaluated the same way into slots 2 and 3.
		if (board.contains(Board.B)) {
			int[] zIndB = Helper.findAllZeroCrossings_hyst(beatDataB[1], 15, 0.8*ConnectionManager.getCurrentDevice().getMinADCVolt(), 0.8*ConnectionManager.getCurrentDevice().getMaxADCVolt());
			double nPeriodB = (zIndB.length-1) / 2.0;
			
			if (nPeriodB > 1.0) {
				double dpB = (zIndB[zIndB.length-1] - zIndB[0]) / nPeriodB;
				outData[2] = nPeriodB;
				outData[3] = 1/((dpB-1)*ds);
			}
		}
		
		// For a board of B alone, B's results are copied into slots 0 and 1 so callers always read
		// those two slots; with both boards those slots keep CHA's values.
		if (board == Board.B) {
			outData[0] = outData[2];
			outData[1] = outData[3];
			Log.i(outData[2] + " " + outData[3]);
		}
		
		return outData;
	}
	
	
	/**
	 * Reads ADC time samples of the given number of channels and converts them to voltages.
	 * @param samples
	 * @param div
	 * @param channels
	 * @return per channel: time axis in seconds and voltage. Or null if not connected anymore.
	 * @throws IOException If communication with APPH failed
	 */
	protected double[][][] readTimeSamples(int samples, int div, int channels) throws IOException {
		// Correct inputs
		if (div < 1) div = 1;
		while (div<channels) div *= 2;
		double ds = div/ConnectionManager.getCurrentDevice().getBaseSamplingRate();
		
		
		if (div > 256) {
			Log.w("Requested div=%d. Going down to div=256.", div);
			div = 256;
		}

		// Limit the number of samples depending on the device family
		if(!ConnectionManager.getCurrentDevice().isAPPH20GFamily() && samples > Math.pow(2,17)) {
			Log.w("Too many samples requested. Going down to 2^17 samples.");
			samples = (int) Math.pow(2,17);
		} else if(samples > Math.pow(2,23)){
			Log.w("Too many samples requested. Going down to 2^23 samples.");
			samples = (int) Math.pow(2,23);
		}
		
		double[][][] outData = new double[channels][2][samples];
		// Two bytes per sample per channel, interleaved by sample: sample i of channel ch starts
		// at byte 2*(i*channels + ch).
		byte[] inData = new byte[2 * samples * channels];
		
		// Sample count, decimation and channel count are sent before the byte transfer is started.
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_SAMP, String.format("%d", samples));
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_DIV, String.format("%d", div));
		ConnectionManager.sendCommand(Board.NONE, Cmd.NOIS_CHAN, String.format("%d", channels));
		inData = ConnectionManager.sampleBytes(samples, div, channels);
		if(inData == null) return null;
		// A short transfer is treated like a lost connection and also returns null.
		if (inData.length < 2 * samples * channels) return null;
		
		// Convert data to voltage
		APDevice dev = ConnectionManager.getCurrentDevice();
		// Volts per count is the ADC range divided by 2^bits; for example a 2 V range at 16 bits
		// gives about 30.5 µV per count, offset by the ADC minimum.
		final double fact = (dev.getMaxADCVolt() - dev.getMinADCVolt()) / (1 << dev.getADCBits());
		final double ord = dev.getMinADCVolt();
		
		// Channel order is reversed outside the APPH20G family
		boolean switched = !ConnectionManager.getCurrentDevice().isAPPH20GFamily();
		
		
		for (int i = 0; i < samples; i++) {
			for (int ch = 0; ch < channels; ch++){
				// Each sample is little-endian unsigned: the first byte is the low byte, so bytes
				// 0x34 and 0x12 give 0x1234, which is 4660 counts.
				int ub1 = (inData[i * 2 * channels + 2 * ch + 0] & 0xFF);
				int ub2 = (inData[i * 2 * channels + 2 * ch + 1] & 0xFF);
				// With two channels the reversed order maps byte channel 0 to output index 1 and
				// channel 1 to index 0.
				int ind = switched ? channels - 1 - ch : ch;
				outData[ind][0][i] = i * ds;
				outData[ind][1][i] = ((ub2 << 8) + ub1) * fact + ord;
			}
		}
		
		return outData;
	}
	
	/**
	 * Sends the text of the 100 MHz fields, formatted by updateCalibrationFromTextFields, as
	 * internal sensitivity to each board, but only while connected and when neither stored 100 MHz
	 * value in the single calibration is negative.
	 */
	protected void sendSensitivity() {
		if (!ConnectionManager.isConnected()) return;
		
		// Negative sensitivities are not sent
		if (Calibrator.getSingleCal()[8] < 0 || Calibrator.getSingleCal()[9] < 0) return; // value '-1' should be ignored
		
		// Send to both channels
		ConnectionManager.sendCommand(Board.A, Cmd.INTERNAL_SENS, getSens100MTextField()[0].getText());
		ConnectionManager.sendCommand(Board.B, Cmd.INTERNAL_SENS, getSens100MTextField()[1].getText());
	}
	
	/**
	 * This tab has no reference measurement to show, so the call does nothing.
	 */
	@Override
	public void setRefMeasurement(RefMeas refMeas) {}
	
	/**
	 * Reloads the fields from the device on every entry and ties the 10 MHz and 1000 MHz
	 * checkboxes to the device options; setSelected fires the change listeners, so unavailable
	 * rows are greyed out too.
	 */
	public void enterPanel() {
		refreshSensitivityFromDevice();
		boolean lnAvailable = ConnectionManager.getCurrentDevice().hasLowNoiseOption();
		boolean hsAvailable = ConnectionManager.getCurrentDevice().hasHighSensitivityOption();
		get10MEnableCheckBox().setSelected(lnAvailable);
		get10MEnableCheckBox().setEnabled(lnAvailable);
		get1000MEnableCheckBox().setSelected(hsAvailable);
		get1000MEnableCheckBox().setEnabled(hsAvailable);
		ConfigManager.refreshButtonText(false);
	}
	
	/**
	 * Saving is not offered here; calibration plots are written only as the screenshot at the end
	 * of a run.
	 */
	@Override
	public void userSavePlotToFile() {
		JOptionPane.showMessageDialog(Gui.gui, "This tab doesn't support saving.", "Saving not supported.", JOptionPane.INFORMATION_MESSAGE);
	}
}
