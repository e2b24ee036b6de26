package dorrito.apph.gui.component.table;

import dorrito.apph.data.plot.PlotDataset2;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model listing datasets with visibility, name, frequency, time and color
 * 
 */
public class APTableModel extends AbstractTableModel {

	private static final long serialVersionUID = -4867376509509769860L;

	// Datasets shown in the table
	List<PlotDataset2> dataset = new ArrayList<>();

	// Time format
	final SimpleDateFormat SIMPLE_FORMAT = new SimpleDateFormat("MM/dd/yy HH:mm");

	/**
	 * Sets the dataset list
	 */
	public void setDataSet(List<PlotDataset2> datas) {
		// The caller's list is kept by reference, not copied, so addData modifies that list.
		dataset = datas;
		fireTableDataChanged();
	}
	
	public void addData(PlotDataset2 data) {
		dataset.add(data);
		fireTableRowsInserted(dataset.size()-1, dataset.size()-1);
	}

	/**
	 * Returns the column count in the table
	 */
	@Override
	public int getColumnCount() {
		return 5;
	}

	/**
	 * Returns the number of rows in the table
	 */
	@Override
	public int getRowCount() {
		return dataset.size();
	}

	@Override
	public String getColumnName(int column) {
		return "";
	}

	/**
	 * Returns the value at (rowIndex,columnIndex)
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Columns are: 0 visibility, 1 dataset, 2 frequency, 3 time, 4 color.
		if (columnIndex == 0)
			// show field
			return dataset.get(rowIndex).isVisible();
		else if (columnIndex == 1)
			// dataset field
			return dataset.get(rowIndex);
		else if (columnIndex == 2)
			// frequency
			return dataset.get(rowIndex).getMeasurementInfo().getDUTFreqStr();
		else if (columnIndex == 3)
			// time
			return SIMPLE_FORMAT.format(dataset.get(rowIndex).getMeasurementInfo().timeStamp);
		else if (columnIndex == 4)
			// Color
			return dataset.get(rowIndex).getColor();
		return "error";
	}

	/**
	 * Return the Class of the column number
	 */
	@Override
	public Class getColumnClass(int columnIndex) {
		// The class is taken from row 0, so calling this with an empty table throws
		// IndexOutOfBoundsException; column 0 yields Boolean, which gives a checkbox.
		return (getValueAt(0, columnIndex)).getClass();
	}

	/**
	 * Returns true if the cells on the given column is editable
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only visibility, name and color can be edited; the frequency and time columns are
		// read-only.
		if (columnIndex == 0)
			// show
			return true;
		else if (columnIndex == 1)
			// name
			return true;
		else if (columnIndex == 4)
			// Color
			return true;
		return false;
	}

	/**
	 * Sets values of dataset property on checkboxes and with new names
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// Checkbox click
		if (columnIndex == 0) {
			// The value types must match the column classes (Boolean, String, Color), or the casts
			// throw ClassCastException.
			dataset.get(rowIndex).setVisible((boolean) value);
		} // dataset name change
		else if (columnIndex == 1) {
			dataset.get(rowIndex).setName((String) value);
		} else if (columnIndex == 4) {
			dataset.get(rowIndex).setColor((Color) value);
		}
		fireTableCellUpdated(rowIndex, columnIndex);
	}

}
