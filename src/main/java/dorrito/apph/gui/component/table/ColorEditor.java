package dorrito.apph.gui.component.table;

import dorrito.apph.gui.Gui;

import com.bric.swing.ColorPicker;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * The TableCellEditor, opens up the ColorPicker dialog for editing colors
 * in the table
 * 
 *
 */
public class ColorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private static final long serialVersionUID = -5213196946845707242L;
	Color currentColor;
	JButton button;
	JColorChooser colorChooser;
	protected static final String EDIT = "edit";

	public ColorEditor() {
		button = new JButton();
		button.setActionCommand(EDIT);
		button.addActionListener(this);
		button.setBorderPainted(false);
	}

	/**
	 * Handles events from the editor button.
	 */
	public void actionPerformed(ActionEvent e) {
		// The dialog opens on the first click because the button is the editor component.
		if (EDIT.equals(e.getActionCommand())) {
			// The user has clicked the cell, so bring up the dialog.
			button.setBackground(currentColor);
			Color newColor = ColorPicker.showDialog(Gui.gui, currentColor, true);
			// A cancelled dialog returns null, and the previous color is kept.
			if (newColor != null)
				currentColor = newColor;
			// Editing is always stopped, so the table then reads currentColor through
			// getCellEditorValue.
			fireEditingStopped();
		}
	}

	/**
	 * Returns the color
	 */
	public Object getCellEditorValue() {
		return currentColor;
	}

	/**
	 * Returns the button
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The value must be a Color, which APTableModel's column 4 supplies.
		currentColor = (Color) value;
		return button;
	}

}
