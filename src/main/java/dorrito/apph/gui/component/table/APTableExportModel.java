package dorrito.apph.gui.component.table;

import dorrito.apph.data.plot.PlotDataset2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model listing datasets with their frequency and time
 *
 */
public class APTableExportModel extends AbstractTableModel {

	private static final long serialVersionUID = -4867376509509769861L;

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
		return 3;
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
		// All headers are empty strings.
		return "";
	}

	/**
	 * Returns the value at (rowIndex,columnIndex)
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Column 0 returns the dataset object itself, so the cell shows its toString.
		if (columnIndex == 0)
			// dataset field
			return dataset.get(rowIndex);
		else if (columnIndex == 1)
			// frequency
			return dataset.get(rowIndex).getMeasurementInfo().getDUTFreqStr();
		else if (columnIndex == 2)
			// time
			return SIMPLE_FORMAT.format(dataset.get(rowIndex).getMeasurementInfo().timeStamp);
		return "error";
	}

	/**
	 * Return the Class of the column number
	 */
	@Override
	public Class getColumnClass(int columnIndex) {
		// The class is taken from row 0, so calling this with an empty table throws
		// IndexOutOfBoundsException.
		return (getValueAt(0, columnIndex)).getClass();
	}

	/**
	 * Returns true if the cells on the given column is editable
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	/**
	 * Sets values of dataset property with new names
	 */
	@SuppressWarnings("unused")
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// dataset name change
		if (columnIndex == 0) {
			// Because isCellEditable always returns false, a JTable never calls this method.
			dataset.get(rowIndex).setName((String) value);
		}
		else if (columnIndex == 1) {
			dataset.get(rowIndex).getMeasurementInfo().getDUTFreqStr();
		}
		else if (columnIndex == 2) {
			String s = SIMPLE_FORMAT.format(dataset.get(rowIndex).getMeasurementInfo().timeStamp);
		}
			
		fireTableCellUpdated(rowIndex, columnIndex);
	}

}
