/*
 * Edits the device's power correction table as text, one freq;corr;slope row per line. showDialog
 * stops running measurements and fills the text area from the stored calibration. It shows the
 * modal dialog only when the firmware is at least 0.4.8, and returns the button choice once the
 * dialog hides. Send turns the rows into a three-line table, merges it into the device's current
 * calibration table and sends the result, while Save and Load copy the raw text to and from a
 * file.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.FileManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.version.APVersionControl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;

/**
 * Dialog for power calibration settings.
 *
 */
public class PowerCalibrationDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	public static final int NONE = -1;
	public static final int CLOSE = 0;
	public static final int SENT = 1;
	/**
	 * Result code returned by showDialog; it stays NONE unless Send or Close was pressed and is
	 * not reset between showings.
	 */
	private int selected = NONE;
	private JTextArea powerCalibrationTextArea;
	private final Gui parent;
	public PowerCalibrationDialog(Gui parent) {
		super(parent, "Power Calibration", true);
		DialogHelper.installEscapeToCloseDialog(this);
		this.parent = parent;
		initDialog(parent);
	}

	/**
	 * Appends rather than replaces text, and leaves the area empty when no device is connected, in
	 * which case Send also does nothing.
	 */
	private void prepareValues() {
		if (!ConnectionHandler.isConnected())
			return;

		List<double[]> calPoints = ConfigManager.cal.getPowerCal();
		if (calPoints != null) {
			for (double[] calPoint : calPoints) {
				// Each stored point is printed as freq;corr;slope, e.g. {1e6, 0.5, 1} becomes
				// "1.00e+06;0.50;1.00" (decimal marks are always dots).
				powerCalibrationTextArea.append(String.format(Locale.ROOT, "%.2e;%.2f;%.2f\n",calPoint[0], calPoint[1], calPoint[2]));
			}
		} else {
			// Fallback when no power calibration is stored: zero correction and unity slope at
			// frequencies 0 and 1E7.
			powerCalibrationTextArea.append("0;0;1\n1E7;0;1");
		}
	}

	public void initDialog(JFrame frame) {
		setLayout(new MigLayout("insets 5"));

		JLabel note = new JLabel("Power Correction (P = Pi * slope - corr)");
		note.setFont(note.getFont().deriveFont(12f));
		JLabel formatNote = new JLabel("Format: freq;corr;slope");
		formatNote.setFont(formatNote.getFont().deriveFont(9f));

		powerCalibrationTextArea  = new JTextArea();

		JButton send = new GradientButton("Send");
		send.setActionCommand("send");
		send.addActionListener(this);
		JButton close = new GradientButton("Close");
		close.setActionCommand("close");
		close.addActionListener(this);
		JButton setToDefault = new GradientButton("Default");
		setToDefault.setActionCommand("default");
		setToDefault.addActionListener(this);
		JButton save = new GradientButton("Save");
		save.setActionCommand("save");
		save.addActionListener(this);
		JButton load = new GradientButton("Load");
		load.setActionCommand("load");
		load.addActionListener(this);

		add(note, "spanx, pushx, wrap");
		add(formatNote, "spanx, pushx, wrap");
		add(new JScrollPane(powerCalibrationTextArea), "grow, pushy, wrap");
		add(setToDefault, "spanx, split 3, pushx, right");
		add(load, "");
		add(save, "wrap");
		add(new JLabel(), "spanx, split 3, pushx, right");
		add(send, "");
		add(close, "");

		setSize(300,450);
		setResizable(false);

		setLocationRelativeTo(frame);
	}

	protected void sendCalibration() {
		if (!ConnectionHandler.isConnected())
			return;

		String cal = getCalibrationString();
		// The device's current table is fetched and merged with the new rows under the same 33002
		// key that getCalibrationString puts first in its output.
		ConnectionHandler.sendCalibrationTable(ConfigManager.getMergedCalTable("33002", ConnectionHandler.getCalibrationTable(true), cal));
	}

	/**
	 * Builds three ;-separated lines: 33002 followed by the frequencies, 0 followed by the
	 * corrections, and 0 followed by the slopes. For the text "1e6;0;1\n30e9;0.5" it returns
	 * "33002;1000000;30000000000\n0;0.00;0.50\n0;1.00000;1.0", with the missing slope defaulting
	 * to 1. It also refills ConfigManager.powerCalibration with each row's {freq, corr}.
	 */
	private String getCalibrationString() {
		// Splitting on single CR or LF characters turns a CRLF line end into an extra empty row,
		// which fails parseDouble and is skipped by the catch below.
		String[] rows = powerCalibrationTextArea.getText().split("[\\r\\n]");

		ConfigManager.powerCalibration.clear();

		String frequencies = "";
		String correction = "";
		String slope = "";

		for (String row : rows) {
			String[] val = row.split(";");
			try {
				// A row is stored before the later parses run, so a row whose third field fails to
				// parse still lands in powerCalibration, though none of its values are added to
				// the strings.
				ConfigManager.powerCalibration.add(new double[] {Double.parseDouble(val[0]),Double.parseDouble(val[1])});
				String rowSlope;
				if(val.length > 2) {
					rowSlope = String.format(Locale.ROOT, "%.5f;", Double.parseDouble(val[2]));
				} else {
					rowSlope = String.format(Locale.ROOT, "%.1f;", 1D);
				}
				frequencies += String.format(Locale.ROOT, "%.0f;", Double.parseDouble(val[0]));
				correction += String.format(Locale.ROOT, "%.2f;", Double.parseDouble(val[1]));
				slope += rowSlope;
			} catch (NumberFormatException | IndexOutOfBoundsException | NullPointerException e) {
				// malformed or empty rows are skipped
			}
		}

		// Drops the trailing separator; with no valid rows the three lines become "33002;", "0;"
		// and "0;".
		if (frequencies.endsWith(";")) {
			frequencies = frequencies.substring(0,frequencies.length()-1);
		}
		if (correction.endsWith(";")) {
			correction = correction.substring(0,correction.length()-1);
		}
		if (slope.endsWith(";")) {
			slope = slope.substring(0,slope.length()-1);
		}

		return String.format("%s;%s\n0;%s\n0;%s",
				"33002", frequencies, correction, slope);
	}

	public int showDialog() {
		// Stays set while the measurement is stopped and while the dialog or the firmware warning
		// is open, and is cleared only after they return.
		ThreadManager.periodicMeasurementsBlocked = true;

		// order device to stop
		ThreadManager.addMeasRequest(ThreadManager.eMeasRequest.STOP);
		// Polls every 100 ms until the queued STOP takes effect; an interrupt is ignored and
		// polling continues.
		while (ThreadManager.isMeasurementRunning()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		prepareValues();

		// check if the firmware is new enough for this feature
		if (APVersionControl.isFirmwareNewerOrEqual(ConnectionHandler.getCurrentDevice().getFirmwareVersion(), "0.4.8")) {
			// The dialog is modal, so this call blocks until the dialog is hidden, by which time
			// selected holds the choice.
			setVisible(true);
		} else {
			// In this branch the dialog is never shown and selected keeps its previous value,
			// which is NONE on first use.
			JOptionPane.showMessageDialog(parent, 
					"Firmware is outdated. Version 0.4.8 is required at least.",
					"FW version too old",
					JOptionPane.WARNING_MESSAGE);
		}

		ThreadManager.periodicMeasurementsBlocked = false;

		return selected;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equalsIgnoreCase("close")) {
			selected = CLOSE;
			setVisible(false);
		} else if(cmd.equalsIgnoreCase("send")) {
			sendCalibration();
			selected = SENT;
			setVisible(false);
		} else if(cmd.equalsIgnoreCase("default")) {
			powerCalibrationTextArea.setText("1e6;0;1\n30e9;0;1\n");
		} else if(cmd.equalsIgnoreCase("save")) {
			saveCalibrationFile();
		} else if(cmd.equalsIgnoreCase("load")) {
			loadCalibrationFile();
		}
	}
	
	private void loadCalibrationFile() {
		File selectedFile = FileManager.userOpenFile(FileManager.FileExtension.CAL);
		if (selectedFile == null) {
			return;
		}
		
		String cont = "";
		try {
			// This commons-io overload reads with the platform default charset; on failure the
			// text area is cleared instead of keeping its previous text.
			cont = FileUtils.readFileToString(selectedFile);
		} catch (IOException e) {
			Log.exception(e);
			powerCalibrationTextArea.setText("");
			return;
		}
		powerCalibrationTextArea.setText(cont);
	}
	
	private void saveCalibrationFile() {
		File selectedFile = FileManager.userSaveFile(FileManager.FileExtension.CAL);
		if (selectedFile == null) {
			return;
		}
		
		String cont = powerCalibrationTextArea.getText();

		try {
			// Writes the raw text rather than the parsed rows, so Load restores it exactly as
			// typed; write errors are only logged.
			FileUtils.writeStringToFile(selectedFile, cont);
		} catch (IOException e) {
			Log.exception(e);
		}
	}
}
