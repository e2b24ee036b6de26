/*
 * Shows a modal dialog that loads the device's AM correction, loop factors and frequency counter
 * ppm into text fields and writes edited values back to the device. showDialog is the entry point.
 * It blocks periodic measurements, requests a measurement stop and waits for it, fills the fields
 * through prepareValues, and shows the dialog only when the firmware is at least 0.4.8. On Send,
 * every field is validated first, then sendCalibration stores the parsed numbers in
 * ConfigManager's static fields and sends a merged calibration table. The button handler records
 * the outcome in selected, which showDialog returns.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class SingleValueCalibrationDialog extends JDialog implements
		ActionListener {

	/**
	 * The three int constants below are the result codes showDialog can return.
	 */
	private static final long serialVersionUID = 1L;
	public static final int NONE = -1;
	public static final int CLOSE = 0;
	public static final int SENT = 1;

	/**
	 * This is not reset between calls, so it keeps the last outcome. It is NONE only until a
	 * button has been pressed once.
	 */
	private int selected = NONE;

	private JTextField amAText;
	private JTextField amBText;

	private JTextField rFactText;
	private JTextField c1Text;
	private JTextField c2Text;
	private JTextField c3Text;
	private JTextField c4Text;

	private JTextField counterText;

	private JButton closeButton;

	/**
	 * This is the owner of the firmware warning shown by showDialog.
	 */
	private final Gui parent;

	public SingleValueCalibrationDialog(final Gui parent) {
		// The dialog is modal, so setVisible(true) in showDialog blocks until a button handler
		// hides it.
		super(parent, "AM & Loop Calibration", true);

		DialogHelper.installEscapeToCloseDialog(this);
		this.parent = parent;
		initDialog(parent);
	}

	/**
	 * With no connection the fields are left untouched, which means empty on the first showing.
	 */
	private void prepareValues() {
		if (!ConnectionHandler.isConnected()) {
			return;
		}

		// The values read below are those ConfigManager holds once setCalTable has taken the
		// freshly read table.
		ConfigManager.setCalTable(ConnectionHandler.getCalibrationTable(true));

		// Locale.ROOT keeps '.' as the decimal separator, which Double.parseDouble needs when the
		// text is sent back. For example, 2.04 is shown as "2.0".
		amAText.setText(String.format(Locale.ROOT, "%.1f", ConfigManager.calibrationAMA));
		amBText.setText(String.format(Locale.ROOT, "%.1f", ConfigManager.calibrationAMB));

		rFactText.setText(String.format(Locale.ROOT, "%.3f", ConfigManager.calibrationLoopR));
		c1Text.setText(String.format(Locale.ROOT, "%.3f", ConfigManager.calibrationLoopC1));
		c2Text.setText(String.format(Locale.ROOT, "%.3f", ConfigManager.calibrationLoopC2));
		c3Text.setText(String.format(Locale.ROOT, "%.3f", ConfigManager.calibrationLoopC3));
		c4Text.setText(String.format(Locale.ROOT, "%.3f", ConfigManager.calibrationLoopC4));

		counterText.setText(String.format(Locale.ROOT, "%.3f", ConfigManager.calibrationCounter));

	}

	public void initDialog(JFrame frame) {

		// Selects the whole text on focus gain and clears the selection on focus loss
		FocusListener selectOnFocusListener = new FocusListener() {
			// Setting both ends to 0 drops the highlight and leaves the caret at the start.
			@Override
			public void focusLost(FocusEvent e) {
				((JTextField) e.getSource()).setSelectionStart(0);
				((JTextField) e.getSource()).setSelectionEnd(0);
			}

			@Override
			public void focusGained(FocusEvent e) {
				((JTextField) e.getSource()).setSelectionStart(0);
				((JTextField) e.getSource()).setSelectionEnd(((JTextField) e.getSource()).getText().length());
			}
		};

		// Initialize all the Labels, Panels, TextFields, and buttons
		JLabel amCorrectionLabel = new JLabel("AM Correction");
		JLabel channel1Label = new JLabel("Channel 1");
		amAText = new JTextField();
		amAText.setHorizontalAlignment(SwingConstants.RIGHT);
		amAText.addFocusListener(selectOnFocusListener);

		JLabel amADbLabel = new JLabel("dB");
		JLabel channel2Label = new JLabel("Channel 2");
		amBText = new JTextField();
		amBText.setHorizontalAlignment(SwingConstants.RIGHT);
		amBText.addFocusListener(selectOnFocusListener);
		JLabel amBDbLabel = new JLabel("dB");

		rFactText = new JTextField();
		rFactText.setHorizontalAlignment(SwingConstants.RIGHT);
		rFactText.addFocusListener(selectOnFocusListener);
		c1Text = new JTextField();
		c1Text.setHorizontalAlignment(SwingConstants.RIGHT);
		c1Text.addFocusListener(selectOnFocusListener);
		c2Text = new JTextField();
		c2Text.setHorizontalAlignment(SwingConstants.RIGHT);
		c2Text.addFocusListener(selectOnFocusListener);
		c3Text = new JTextField();
		c3Text.setHorizontalAlignment(SwingConstants.RIGHT);
		c3Text.addFocusListener(selectOnFocusListener);
		c4Text = new JTextField();
		c4Text.setHorizontalAlignment(SwingConstants.RIGHT);
		c4Text.addFocusListener(selectOnFocusListener);

		counterText = new JTextField();
		counterText.setHorizontalAlignment(SwingConstants.RIGHT);
		counterText.addFocusListener(selectOnFocusListener);

		JButton sendButton = new GradientButton("Send");
		sendButton.setActionCommand("send");
		sendButton.addActionListener(this);

		closeButton = new GradientButton("Close");
		closeButton.setActionCommand("close");
		closeButton.addActionListener(this);

		// Initialize the Layout Manager
		MigLayout dialogLayout = new MigLayout("insets 5");

		// Add components to the dialog using the MigLayout manager:
		setLayout(dialogLayout);
		// The section headings use a 9 pt font.
		amCorrectionLabel.setFont(amCorrectionLabel.getFont().deriveFont(9f));
		add(amCorrectionLabel, "spanx, pushx, wrap");
		add(channel1Label, "");
		// split 2 puts the field and its dB label in one cell, and w 50! fixes the field's width
		// at 50 px.
		add(amAText, "split 2, w 50!");
		add(amADbLabel, "wrap");

		add(channel2Label, "");
		add(amBText, "split 2, w 50!");
		add(amBDbLabel, "wrap");

		// Each separator spans all columns, so it stretches across the whole dialog.
		add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, growx, pushx, wrap");
		JLabel loopFactorsLabel = new JLabel("Loop Factors (real value = factor x adcValue)");
		loopFactorsLabel.setFont(loopFactorsLabel.getFont().deriveFont(9f));
		add(loopFactorsLabel, "gaptop 5px, spanx, pushx, wrap");
		add(new JLabel("R"), "");
		add(new JLabel("x"), "split 2");
		add(rFactText, "growx, wrap");
		add(new JLabel("C\u2081"), "");
		add(new JLabel("x"), "split 2");
		add(c1Text, "growx, wrap");
		add(new JLabel("C\u2082"), "");
		add(new JLabel("x"), "split 2");
		add(c2Text, "growx, wrap");
		add(new JLabel("C\u2083"), "");
		add(new JLabel("x"), "split 2");
		add(c3Text, "growx, wrap");
		add(new JLabel("C\u2084"), "");
		add(new JLabel("x"), "split 2");
		add(c4Text, "growx, wrap");

		add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, growx, pushx, wrap");
		JLabel counterLabel = new JLabel("Frequency Counter (real value = (1 - ppm * 1E-6) x counterValue)");
		counterLabel.setFont(counterLabel.getFont().deriveFont(9f));
		add(counterLabel, "gaptop 5px, spanx, pushx, wrap");
		// The empty label fills the first column, so the ppm field lines up with the other fields
		// in the second column.
		add(new JLabel(""), "");
		add(counterText, "split 2, growx");
		add(new JLabel("ppm"), "wrap");

		add(new JSeparator(SwingConstants.HORIZONTAL), "spanx, growx, pushx, wrap");
		add(sendButton, "spanx, split 2, pushx, right");
		add(closeButton, "");

		// pack sizes the dialog to the layout before it is centred on the frame.
		pack();

		setResizable(false);
		setLocationRelativeTo(frame);
	}

	protected void sendCalibration() {

		// Without a connection nothing is parsed or stored.
		if (!ConnectionHandler.isConnected()) {
			return;
		}

		// The fields are parsed one by one into ConfigManager. A bad entry stops the parsing
		// there: the fields before it are already stored, and it and the later ones keep their old
		// values. Nothing is sent then.
		try {
			ConfigManager.calibrationAMA = Double.parseDouble(amAText.getText());
			ConfigManager.calibrationAMB = Double.parseDouble(amBText.getText());
			ConfigManager.calibrationLoopR = Double.parseDouble(rFactText.getText());
			ConfigManager.calibrationLoopC1 = Double.parseDouble(c1Text.getText());
			ConfigManager.calibrationLoopC2 = Double.parseDouble(c2Text.getText());
			ConfigManager.calibrationLoopC3 = Double.parseDouble(c3Text.getText());
			ConfigManager.calibrationLoopC4 = Double.parseDouble(c4Text.getText());
			ConfigManager.calibrationCounter = Double.parseDouble(counterText.getText());
		} catch (NumberFormatException | IndexOutOfBoundsException | NullPointerException exc) {
			// Invalid input: the remaining values keep their previous content
			return;
		}

		// The first field is the fixed "33001" entry. The AM values go out with one decimal, and
		// the loop factors and the counter ppm with three, as the dialog shows them.
		String calibrationString = String.format(Locale.ROOT, "%s;%.1f;%.1f;%.3f;%.3f;%.3f;%.3f;%.3f;%.3f", "33001",
												ConfigManager.calibrationAMA, ConfigManager.calibrationAMB,
												ConfigManager.calibrationLoopR, ConfigManager.calibrationLoopC1,
												ConfigManager.calibrationLoopC2, ConfigManager.calibrationLoopC3,
												ConfigManager.calibrationLoopC4, ConfigManager.calibrationCounter);


		// The new entry is passed, together with a freshly read table, to
		// Calibration.getMergedCalString, and the result is what goes to the device.
		ConnectionHandler.sendCalibrationTable(Calibration.getMergedCalString(ConnectionHandler.getCalibrationTable(true), calibrationString));

	}

	public int showDialog() {

		// Block periodic measurements while the calibration dialog is open
		ThreadManager.periodicMeasurementsBlocked = true;

		ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.STOP);
		// Polls every 100 ms until the running measurement has stopped, before prepareValues
		// queries the device.
		while (ThreadManager.isMeasurementRunning()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException exc) {
				// Do nothing
			}
		}
		
		prepareValues();

		// On older firmware the dialog is never shown, and the returned value is whatever selected
		// already held.
		if (APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.8")) {
			setVisible(true);
		} else {
			JOptionPane.showMessageDialog(parent, "Firmware is outdated. Version 0.4.8 is required at least.",
											"FW version too old", JOptionPane.WARNING_MESSAGE);
		}
		
		// This is reached only after the modal dialog has been hidden, or after the warning was
		// closed.
		ThreadManager.periodicMeasurementsBlocked = false;

		return selected;
	}

	@Override
	public void actionPerformed(ActionEvent event) {

		String actionCommand = event.getActionCommand();

		// The commands are compared case-insensitively against the strings set in initDialog.
		if (actionCommand.equalsIgnoreCase("close")) {

			selected = CLOSE;
			setVisible(false);
		} else if (actionCommand.equalsIgnoreCase("send")) {

			// Because of this check, the partial store described in sendCalibration is not reached
			// from this handler. A bad entry leaves the dialog open so it can be corrected.
			if (!allFieldsNumeric()) {
				JOptionPane.showMessageDialog(this, "Please enter valid numbers in all fields.",
												"Invalid input", JOptionPane.WARNING_MESSAGE);
				return;
			}

			sendCalibration();
			// selected becomes SENT once sendCalibration returns, whether or not a connection was
			// present.
			selected = SENT;
			setVisible(false);
		}
	}

	private boolean allFieldsNumeric() {
		try {
			// Double.parseDouble trims whitespace and accepts forms such as "1e3", "NaN" or
			// "Infinity", so all of these pass. An empty field throws NumberFormatException, and
			// the method returns false.
			for (JTextField field : new JTextField[] { amAText, amBText, rFactText, c1Text, c2Text, c3Text, c4Text, counterText }) {
				Double.parseDouble(field.getText());
			}
			return true;
		} catch (NumberFormatException | NullPointerException exc) {
			return false;
		}
	}

}
