/*
 * Edits a gain calibration through three tables, one each for the 5M, 20M and 50M groups, whose
 * rows each start with a frequency. setCalibration splits each flat calibration row into the three
 * tables as formatted strings, and getCalibration parses the cells back and joins them into one
 * row per frequency. The buttons either replace the table contents from a file, the default
 * calibration or a cleared one, or write the current tables to a file. showCalibrationDialog
 * blocks while the modal window is shown and returns SEND, CANCEL, or NONE if it was closed any
 * other way.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.meas.Calibration;
import dorrito.apph.data.FileManager;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.security.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;

/**
 * A dialog that presents the user with an editable table of calibration data.
 * <p>
 * The 5M, 20M and 50M tables share one vertical scroll bar model, and each
 * column gets a renderer that formats its decimals.
 */
public class CalibrationEditDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Result codes returned by showCalibrationDialog. selected stays NONE until Send or Cancel is
	 * pressed.
	 */
	public static final int NONE = -1;
	public static final int CANCEL = 0;
	public static final int SEND = 1;

	private int selected = NONE;
	/**
	 * setCalibration replaces their models wholesale. All three must have the same number of rows,
	 * because getCalibration walks rows by the 5M table's count.
	 */
	private final JTable calibrationTable05M, calibrationTable20M, calibrationTable50M;

	/**
	 * Constructs a new calibration dialog.
	 *
	 * @param gui Reference to the main frame.
	 * @param cal The calibration shown in the tables.
	 * @param iconEnabled Whether the Send, Default and Clear buttons are shown.
	 */
	public CalibrationEditDialog(final JFrame gui, final Calibration cal, boolean iconEnabled) {

		// Modal, so showing the dialog blocks the caller until it is hidden or disposed.
		super(gui, "Edit Calibration Table", true);
		DialogHelper.installEscapeToCloseDialog(this);

		setLayout(new MigLayout("insets 2"));

		calibrationTable05M = new JTable();
		calibrationTable20M = new JTable();
		calibrationTable50M = new JTable();
		calibrationTable05M.setCellSelectionEnabled(true);
		calibrationTable20M.setCellSelectionEnabled(true);
		calibrationTable50M.setCellSelectionEnabled(true);
		calibrationTable05M.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		calibrationTable20M.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		calibrationTable50M.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The tables must exist before this call, because setCalibration installs models and
		// renderers on them.
		setCalibration(cal);

		// create calibration panel containing table
		final JPanel panelCal = new JPanel();
		panelCal.setLayout(new MigLayout("insets 5"));

		final JScrollPane scrollPane05M = new JScrollPane(calibrationTable05M);
		final JScrollPane scrollPane20M = new JScrollPane(calibrationTable20M);
		final JScrollPane scrollPane50M = new JScrollPane(calibrationTable50M);
		// With the 5M model shared, scrolling any of the three tables scrolls all of them, which
		// keeps rows of the same frequency aligned.
		scrollPane20M.getVerticalScrollBar().setModel(scrollPane05M.getVerticalScrollBar().getModel());
		scrollPane50M.getVerticalScrollBar().setModel(scrollPane05M.getVerticalScrollBar().getModel());
		panelCal.add(new JLabel("5M"), "pushx, shrinky, left, wrap");
		panelCal.add(scrollPane05M, "pushx, shrinky, growx, wrap");
		panelCal.add(new JLabel("20M"), "pushx, shrinky, left, wrap");
		panelCal.add(scrollPane20M, "pushx, shrinky, growx, wrap");
		panelCal.add(new JLabel("50M"), "pushx, shrinky, left, wrap");
		panelCal.add(scrollPane50M, "pushx, pushy, growx");

		// create button panel with buttons to send/cancel/save/load/etc.
		final JPanel panelButtons = new JPanel();
		panelButtons.setLayout(new MigLayout("insets 1"));
		final JButton buttonSend = new JButton("Send");
		final JButton buttonCancel = new GradientButton("Cancel");
		final JButton buttonClear = new GradientButton("Clear");
		final JButton buttonSave = new JButton("Save");
		final JButton buttonLoad = new GradientButton("Load");
		final JButton buttonDefault = new GradientButton("Default");
		buttonSend.setVisible(iconEnabled);
		buttonDefault.setVisible(iconEnabled);
		buttonClear.setVisible(iconEnabled);

		buttonSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Disposing ends the modal wait in showCalibrationDialog, which then returns the
				// value set here.
				selected = SEND;
				dispose();
			}
		});

		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selected = CANCEL;
				dispose();
			}
		});

		buttonDefault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				defaultTable();
			}
		});

		buttonSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveTable();
			}
		});

		buttonLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadTable();
			}
		});

		buttonClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				emptyTable();
			}
		});

		panelButtons.add(buttonSave, "");
		panelButtons.add(buttonLoad, "");
		panelButtons.add(buttonDefault, "");
		panelButtons.add(buttonClear, "");
		panelButtons.add(buttonSend, "pushx, right");
		panelButtons.add(buttonCancel, "");

		add(panelCal, "push, grow, wrap");
		add(panelButtons, "pushx, growx, right");
		setSize(600, 500);
		setLocationRelativeTo(gui);

	}

	/**
	 * Writes the calibration rebuilt from the current cell text, so unsaved edits are included. A
	 * null file means nothing is written. Non-numeric cells make getCalibration throw before any
	 * file is written, and write failures are only logged while the dialog stays open.
	 */
	protected void saveTable() {
		File output = FileManager.userSaveFile(FileManager.FileExtension.CAL);
		if (output == null)
			return;
		Calibration cal = getCalibration();
		try {
			// This commons-io overload takes no charset, so the platform default encoding applies.
			FileUtils.writeStringToFile(output, cal.convertToString());
		}
		catch (IOException e) {
			Log.exception(e);
		}
	}

	/**
	 * Replaces all three tables with the file's calibration, and any unsaved edits are lost.
	 */
	protected void loadTable() {
		File input = FileManager.userOpenFile(FileManager.FileExtension.CAL);
		if (input == null)
			return;
		Calibration cal = new Calibration(input);
		setCalibration(cal);
	}

	private void defaultTable() {
		setCalibration(new Calibration());
	}

	/**
	 * Starts from the default calibration so its gain stages still define the columns, then clears
	 * it before showing.
	 */
	private void emptyTable() {
		Calibration cal = new Calibration();
		cal.clearCalibration();
		setCalibration(cal);
	}

	/**
	 * setVisible on a modal dialog returns only once the dialog is hidden or disposed, so the loop
	 * normally ends at once. Closing the window without Send or Cancel returns NONE.
	 */
	public int showCalibrationDialog() {
		setModal(true);
		setVisible(true);
		while (selected == NONE && isVisible()) {}
		return selected;
	}

	/**
	 * Each output row is laid out as the frequency, then the 5M gains, the 20M gains and the 50M
	 * gains. Example with 4 gain stages: each row has 13 values, and 20M table column 3 (col 2)
	 * goes to index 1 + 4 + 2 = 7.
	 */
	public Calibration getCalibration() {
		Calibration cal = new Calibration();
		List<double[]> tableData = new ArrayList<double[]>();

		DefaultTableModel calibrationTableModel05M = (DefaultTableModel) calibrationTable05M.getModel();
		DefaultTableModel calibrationTableModel20M = (DefaultTableModel) calibrationTable20M.getModel();
		DefaultTableModel calibrationTableModel50M = (DefaultTableModel) calibrationTable50M.getModel();

		// The column count comes from a fresh Calibration's gain stages, so each table must have
		// at least that many gain columns.
		int mixColumns = cal.getGainStages().length;
		int tableColumns = 1 + (3*mixColumns);
		for (int row=0; row<calibrationTableModel05M.getRowCount(); row++) {
			double[] data = new double[tableColumns];
			// The frequency is read from the 5M table only, so edits to the frequency column of
			// the 20M or 50M table are not read. Cells must hold parsable number strings,
			// otherwise a NumberFormatException escapes this method.
			data[0] = Double.parseDouble((String) calibrationTableModel05M.getValueAt(row, 0));
			for (int col=0; col<mixColumns; col++)
				data[1+(0*mixColumns)+col] = Double.parseDouble((String) calibrationTableModel05M.getValueAt(row, 1+col));
			for (int col=0; col<mixColumns; col++)
				data[1+(1*mixColumns)+col] = Double.parseDouble((String) calibrationTableModel20M.getValueAt(row, 1+col));
			for (int col=0; col<mixColumns; col++)
				data[1+(2*mixColumns)+col] = Double.parseDouble((String) calibrationTableModel50M.getValueAt(row, 1+col));
			tableData.add(data);
		}
		cal.setGainCalMix(tableData, cal.getGainStages());
		return cal;
	}

	/**
	 * A null gain list yields three tables with headers and no rows. Each source row must hold at
	 * least 1 + 3 × stages values.
	 */
	public void setCalibration(Calibration cal) {

		List<double[]> calData = cal.getGainCalMix();
		if (calData == null)
			calData = new ArrayList<double[]>();

		int mixColumns = cal.getGainStages().length;
		int tableColumns = 1 + mixColumns;
		Object[][] frequencyColumn05M = new String[calData.size()][tableColumns];
		Object[][] frequencyColumn20M = new String[calData.size()][tableColumns];
		Object[][] frequencyColumn50M = new String[calData.size()][tableColumns];
		for (int row=0; row<calData.size(); row++) {
			double[] data = calData.get(row);
			// %f keeps six decimals in the cell text, so 1.5 becomes 1.500000. The renderers below
			// shorten only what is displayed, so getCalibration reads back the full text.
			frequencyColumn05M[row][0] = String.format("%f", data[0]);
			frequencyColumn20M[row][0] = String.format("%f", data[0]);
			frequencyColumn50M[row][0] = String.format("%f", data[0]);
			for (int col=0; col<mixColumns; col++)
				frequencyColumn05M[row][1+col] = String.format("%f", data[1+(0*mixColumns)+col]);
			for (int col=0; col<mixColumns; col++)
				frequencyColumn20M[row][1+col] = String.format("%f", data[1+(1*mixColumns)+col]);
			for (int col=0; col<mixColumns; col++)
				frequencyColumn50M[row][1+col] = String.format("%f", data[1+(2*mixColumns)+col]);
		}

		Object[] columnLabels = new Object[tableColumns];
		columnLabels[0] = "Frequency";
		for (int col=0; col<mixColumns; col++)
			columnLabels[1+col] = String.format("%.0fdB", cal.getGainStages()[col]);

		final DefaultTableModel calibrationTableModel05M = new DefaultTableModel(frequencyColumn05M, columnLabels);
		final DefaultTableModel calibrationTableModel20M = new DefaultTableModel(frequencyColumn20M, columnLabels);
		final DefaultTableModel calibrationTableModel50M = new DefaultTableModel(frequencyColumn50M, columnLabels);
		calibrationTable05M.setModel(calibrationTableModel05M);
		calibrationTable20M.setModel(calibrationTableModel20M);
		calibrationTable50M.setModel(calibrationTableModel50M);

        // Renderers are set after setModel because a new model makes the JTable recreate its
        // columns, which drops any renderer set earlier. The renderer for each column index is
        // shared by all three tables.
        TableCellRenderer[] renderers = new TableCellRenderer[tableColumns];
        for (int i=0; i<tableColumns; i++) {
            final int col = i;
            renderers[i] = new TableCellRenderer() {
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    JLabel label = new JLabel((String) value);
                    label.setBackground(isSelected ? Color.lightGray : Color.white);
                    label.setOpaque(true);
                    try {
                        double val = Double.parseDouble((String) value);
                        // Frequencies of 10 or more show no decimals (12.345 shows 12), and
                        // exactly 10 takes this first branch. Smaller frequencies show two
                        // decimals (2.5 shows 2.50), and gain columns show one (0.456 shows 0.5).
                        if (col == 0 && val >= 10)
                            label.setText(String.format("%.0f", val));
                        else if (col == 0 && val <= 10)
                            label.setText(String.format("%.2f", val));
                        else
                            label.setText(String.format("%.1f", val));
                    }
                    catch (Exception e) {
                        // not a number: keep the raw text
                    }
                    return label;
                }
            };
        }

        for (int column=0; column<calibrationTableModel05M.getColumnCount(); column++)
            calibrationTable05M.getColumnModel().getColumn(column).setCellRenderer(renderers[column]);
        for (int column=0; column<calibrationTableModel20M.getColumnCount(); column++)
            calibrationTable20M.getColumnModel().getColumn(column).setCellRenderer(renderers[column]);
        for (int column=0; column<calibrationTableModel50M.getColumnCount(); column++)
            calibrationTable50M.getColumnModel().getColumn(column).setCellRenderer(renderers[column]);

	}

}
