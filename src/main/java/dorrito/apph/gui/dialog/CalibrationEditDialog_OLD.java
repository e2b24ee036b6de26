/*
 * Shows two paired calibration tables in a modal dialog, lets the user edit, save, load, reset or
 * clear them, and reports whether Send or Cancel was chosen. Each element of the list passed in or
 * returned is a two-row array: its first row fills table A and its second row fills table B, so
 * row i of both tables comes from the same element. The table models hold the values as
 * Locale.ROOT strings, and getTable parses them back to doubles. The loaders feed their results to
 * setTable, which rebuilds both models and their renderers. Callers build the dialog, call
 * showCalibrationDialog, and read getTable when it returns SEND.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.manager.ConfigManager;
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
import java.util.Locale;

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

public class CalibrationEditDialog_OLD extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Result codes returned by showCalibrationDialog; selected stays NONE (-1) when the dialog is
	 * closed with Escape or the window button, since only Send and Cancel assign it.
	 */
	public static final int NONE = -1;
	public static final int CANCEL = 0;
	public static final int SEND = 1;
	private int selected = -1;
	
	/**
	 * Table A shows row 0 and table B shows row 1 of each calibration element, so both are filled
	 * from the same list and have the same row count.
	 */
	private JTable calibrationTableA;
	private JTable calibrationTableB;
	
	public CalibrationEditDialog_OLD(JFrame parent, ArrayList<double[][]> calibData, boolean showAllButtons) {
		super(parent, "Edit Calibration Table", true);
		
		DialogHelper.installEscapeToCloseDialog(this);

		
		this.setLayout(new MigLayout("insets 2"));
		
		this.calibrationTableA = new JTable();
		this.calibrationTableB = new JTable();
		
		calibrationTableA.setCellSelectionEnabled(true);
		calibrationTableB.setCellSelectionEnabled(true);
		calibrationTableA.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		calibrationTableB.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// Each table has eight string columns, so a source row must hold at most eight values or
		// the copy below throws ArrayIndexOutOfBoundsException.
		String[][] dataA = new String[calibData.size()][8];
        String[][] dataB = new String[calibData.size()][8];
        for(int i = 0; i < calibData.size(); i++) {
        	double[] rowA = calibData.get(i)[0];
        	double[] rowB = calibData.get(i)[1];
        	for(int j = 0; j < rowA.length; j++) {
        		// Locale.ROOT keeps a dot as the decimal separator so Double.parseDouble in
        		// getTable can read the text back; for example 0.5 is stored as "0.500000".
        		dataA[i][j] = String.format(Locale.ROOT, "%f", rowA[j]);
        	}
        	for(int j = 0; j < rowB.length; j++) {
        		dataB[i][j] = String.format(Locale.ROOT, "%f", rowB[j]);
        	}
        }
        String[] columns = new String[]{"Frequency", "0dB", "10dB", "20dB", "30dB", "40dB", "50dB", "60dB"};
        DefaultTableModel modelA = new DefaultTableModel(dataA, columns);
        DefaultTableModel modelB = new DefaultTableModel(dataB, columns);
        this.calibrationTableA.setModel(modelA);
        this.calibrationTableB.setModel(modelB);
        
        // One renderer per column index, shared by both tables; it changes only how a cell looks,
        // while the model keeps the full six-decimal string.
        TableCellRenderer[] headerRenderer = new TableCellRenderer[modelA.getColumnCount()];

		for(int i = 0; i < modelA.getColumnCount(); ++i) {
			final int column = i;
			headerRenderer[i] = new TableCellRenderer() {
	            public Component getTableCellRendererComponent(JTable table, Object value,
	                                boolean isSelected, boolean hasFocus, int row, int col) {
	                	
	            	JLabel label = new JLabel((String)value);
	            	label.setBackground(isSelected ? Color.lightGray : Color.white);
	            	label.setOpaque(true);
                	try {
                		double d = Double.parseDouble((String)value);
                		// Frequency cells of 10 or more drop the decimals (1500.0 shows as 1500),
                		// smaller ones keep two (2.5 shows as 2.50), and every dB column keeps one
                		// (3.14 shows as 3.1); text that does not parse is shown as typed.
                		if(column == 0 && d >= 10)
                			label.setText(String.format("%.0f", d));
                		else if(column == 0 && d <= 10)
                			label.setText(String.format("%.2f", d));
                		else
                			label.setText(String.format("%.1f", d));
                	}
                	catch(NumberFormatException e) {}
	                return label;
	            }
	        };
		}
		
		//Cell formatting
        for(int i = 0; i < modelA.getColumnCount(); ++i) {
        	// Renderers are attached by column index, so this has to follow setModel, which
        	// creates the table's columns.
        	calibrationTableA.getColumnModel().getColumn(i).setCellRenderer(headerRenderer[i]);
        }
        for(int i = 0; i < modelB.getColumnCount(); ++i) {
        	calibrationTableB.getColumnModel().getColumn(i).setCellRenderer(headerRenderer[i]);
        }
        
		JPanel c = new JPanel();
		c.setLayout(new MigLayout("insets 5"));
		
		JScrollPane sp = new JScrollPane(calibrationTableA);
		
		JScrollPane sp2 = new JScrollPane(calibrationTableB);
		// Sharing one scroll bar model keeps both tables scrolled to the same row range.
		sp2.getVerticalScrollBar().setModel(sp.getVerticalScrollBar().getModel());
		
		// Table A may shrink vertically while table B takes the remaining height.
		c.add(sp, "pushx, shrinky, growx, wrap");
		c.add(sp2, "pushx, pushy, growx");
		
		JPanel p = new JPanel();
		p.setLayout(new MigLayout("insets 1"));
		JButton sendBtn = new JButton("Send");
		JButton cancelBtn = new GradientButton("Cancel");
		JButton clearTBtn = new GradientButton("Clear");
		JButton saveBtn = new JButton("Save");
		JButton loadBtn = new GradientButton("Load");
		JButton defBtn = new GradientButton("Default");
		
		// Without showAllButtons only Save, Load and Cancel are visible.
		sendBtn.setVisible(showAllButtons);
		defBtn.setVisible(showAllButtons);
		clearTBtn.setVisible(showAllButtons);
		
		sendBtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// The result is recorded before dispose, which hides the modal dialog and lets
				// showCalibrationDialog return it.
				selected = SEND;
				dispose();
			}
		});
		
		cancelBtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				selected = CANCEL;
				dispose();
			}
		});
		defBtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				defaultTable();
			}
		});
		saveBtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				saveTable();
			}
		});
		loadBtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				loadTable();
			}
		});
		clearTBtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				emptyTable();
			}
		});
		
		p.add(saveBtn, "");
		p.add(loadBtn, "");
		p.add(defBtn, "");
		p.add(clearTBtn, "");
		p.add(sendBtn, "pushx, right");
		p.add(cancelBtn, "");
		
		this.add(c, "push, grow, wrap");
		this.add(p, "pushx, growx, right");
		
		this.setSize(600, 500);
		
		this.setLocationRelativeTo(parent);
	}
	
	/**
	 * Writes the current tables to a user-chosen file in ConfigManager's text form; a null file
	 * means the user cancelled. getTable runs first, so a cell that does not parse as a number
	 * throws before anything is created on disk.
	 */
	protected void saveTable() {
		File savFile = FileManager.userSaveFile(FileManager.FileExtension.CAL);

        if (savFile == null)
        	return;
        
        ArrayList<double[][]> calTable = getTable();
		
		try {
			// Missing parent folders and the file are created first; if that fails, the stack
			// trace is printed and nothing is written.
			if(!savFile.exists()) {
				if(!savFile.getParentFile().exists()) {
					savFile.getParentFile().mkdirs();
				}
				savFile.createNewFile();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		
		try {
			FileUtils.writeStringToFile(savFile, ConfigManager.convertCalTableToString(calTable));
        } catch (IOException e1) {
        	// A write failure is only logged; the dialog stays open and unchanged.
        	Log.exception(e1);
        }
	}

	/**
	 * Replaces both tables with the parsed contents of a user-chosen file; cancelling the chooser
	 * leaves them as they are.
	 */
	protected void loadTable() {
		File loadFile = FileManager.userOpenFile(FileManager.FileExtension.CAL);
		if (loadFile == null)
			return;
		ArrayList<double[][]> loadCalTable = ConfigManager.convertStringToCalTable(ConfigManager.readTableFromFile(loadFile));
		setTable(loadCalTable);
	}

	/**
	 * Resets both tables to ConfigManager's default table text, parsed the same way as a loaded
	 * file.
	 */
	private void defaultTable() {
		ArrayList<double[][]> loadCalTable = ConfigManager.convertStringToCalTable(ConfigManager.getDefaultCalibTable());
		setTable(loadCalTable);
		
	}

	/**
	 * Replaces both tables with ConfigManager's empty table text.
	 */
	private void emptyTable() {
		ArrayList<double[][]> loadCalTable = ConfigManager.convertStringToCalTable(ConfigManager.getEmptyCalibTable());
		setTable(loadCalTable);
	}

	/**
	 * Blocks in the modal setVisible until the dialog is hidden; the loop then ends because
	 * isVisible is false, and the recorded result is returned, NONE if neither Send nor Cancel was
	 * pressed.
	 */
	public int showCalibrationDialog() {
		this.setModal(true);
		this.setVisible(true);
		while(selected == NONE && isVisible());
		return selected;
	}
	
	/**
	 * Parses every cell of both models into doubles and pairs row i of A with row i of B as one
	 * element, the same shape the constructor takes. The row count comes from table A, and any
	 * cell text that is not a number makes Double.parseDouble throw.
	 */
	public ArrayList<double[][]> getTable() {
		ArrayList<double[][]> res = new ArrayList<double[][]>();
		DefaultTableModel modelA = (DefaultTableModel)this.calibrationTableA.getModel();
		DefaultTableModel modelB = (DefaultTableModel)this.calibrationTableB.getModel();
		for(int i = 0; i < modelA.getRowCount(); i++) {
			double[] newRowA = new double[8];
			double[] newRowB = new double[8];
			for(int j = 0; j < newRowA.length; j++) {
				String cellA = (String)modelA.getValueAt(i, j);
				String cellB = (String)modelB.getValueAt(i, j);
				newRowA[j] = Double.parseDouble(cellA);
				newRowB[j] = Double.parseDouble(cellB);
			}
			res.add(new double[][]{newRowA, newRowB});
		}
		return res;
	}

	/**
	 * Rebuilds both models from the list, dropping unsaved edits and the selection. It then
	 * reattaches the column renderers, because a new model recreates the columns without them.
	 */
	public void setTable(ArrayList<double[][]> table) {
		String[][] dataA = new String[table.size()][8];
        String[][] dataB = new String[table.size()][8];
        for(int i = 0; i < table.size(); i++) {
        	double[] rowA = table.get(i)[0];
        	double[] rowB = table.get(i)[1];
        	for(int j = 0; j < rowA.length; j++) {
        		dataA[i][j] = String.format(Locale.ROOT, "%f", rowA[j]);
        	}
        	for(int j = 0; j < rowB.length; j++) {
        		dataB[i][j] = String.format(Locale.ROOT, "%f", rowB[j]);
        	}
        }
        String[] columns = new String[]{"Frequency", "0dB", "10dB", "20dB", "30dB", "40dB", "50dB", "60dB"};
        DefaultTableModel modelA = new DefaultTableModel(dataA, columns);
        DefaultTableModel modelB = new DefaultTableModel(dataB, columns);
        this.calibrationTableA.setModel(modelA);
        this.calibrationTableB.setModel(modelB);
        
		TableCellRenderer[] headerRenderer = new TableCellRenderer[modelA.getColumnCount()];

		for(int i = 0; i < modelA.getColumnCount(); ++i) {
			final int column = i;
			headerRenderer[i] = new TableCellRenderer() {
	            public Component getTableCellRendererComponent(JTable table, Object value,
	                                boolean isSelected, boolean hasFocus, int row, int col) {
	                	
	            	JLabel label = new JLabel((String)value);
	            	label.setBackground(isSelected ? Color.lightGray : Color.white);
	            	label.setOpaque(true);
                	try {
                		double d = Double.parseDouble((String)value);
                		if(column == 0 && d >= 10)
                			label.setText(String.format("%.0f", d));
                		else if(column == 0 && d <= 10)
                			label.setText(String.format("%.2f", d));
                		else
                			label.setText(String.format("%.1f", d));
                	}
                	catch(NumberFormatException e) {}
	                return label;
	            }
	        };
		}
		
		//Cell formatting
        for(int i = 0; i < modelA.getColumnCount(); ++i) {
        	calibrationTableA.getColumnModel().getColumn(i).setCellRenderer(headerRenderer[i]);
        }
        for(int i = 0; i < modelB.getColumnCount(); ++i) {
        	calibrationTableB.getColumnModel().getColumn(i).setCellRenderer(headerRenderer[i]);
        }
	}
}
