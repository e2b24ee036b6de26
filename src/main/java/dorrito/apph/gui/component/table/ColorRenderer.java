/*
 * Paints a table cell as one shared opaque JLabel whose background is the cell's Color value. A
 * one-pixel border takes the background that the default renderer picks for that cell, so
 * selection shows as a frame around the color.
 */
package dorrito.apph.gui.component.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * The ColorRenderer class, sets the colored JLabel background colors
 * 
 *
 */
public class ColorRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
	private static final long serialVersionUID = -2398479625198709031L;
	Border unselectedBorder = null;
	Border selectedBorder = null;
	boolean isBordered = false;
	JLabel label = new JLabel();

	public ColorRenderer(boolean isBordered) {
		label.setOpaque(true);
	}

	/**
	 * Sets the renderer color to be the color value
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// The default renderer is called with an empty string only to read its background for this
		// cell's selection and focus state.
		JLabel l = (JLabel) super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
		
		// Any non-Color value throws ClassCastException here.
		label.setBackground((Color) value);
		
		unselectedBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, l.getBackground());
		
		label.setBorder(unselectedBorder);
		
		return label;
	}
}
