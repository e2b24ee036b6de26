/*
 * Renders a String cell right-aligned, colouring the text by the dataset at the same row index in
 * the list given to the constructor. The row number is used directly as an index into that list,
 * so the list must match the table's row order. The foreground follows the dataset's export flag,
 * while the background and font come from the superclass using the table's selection state.
 */
package dorrito.apph.gui.component.table;

import dorrito.apph.data.plot.PlotDataset2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class StringExportRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
    
    private static final long serialVersionUID = 111438105319956044L;
    Border unselectedBorder = null;
    Border selectedBorder = null;
    JLabel label = new JLabel();
    private final List<PlotDataset2> plotDataset;
    
    public StringExportRenderer(List<PlotDataset2> plotDataset) {
        // The list is held by reference, so changes made to it later are seen on the next render.
        this.plotDataset = plotDataset;
        label.setOpaque(true);
        label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 3));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // A row outside the list's size throws IndexOutOfBoundsException.
        PlotDataset2 data = plotDataset.get(row);
        // Non-String cell values fail this cast with a ClassCastException.
        label.setText((String) value);
        
        if(data.isSelectedForExport()) { // Selected datasets are drawn in black
            label.setForeground(new Color(0,0,0));
        } else {
            label.setForeground(data.getColor());
        }
        // Apply the styling of the original renderer
        JLabel label0 = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        label.setBackground(label0.getBackground());
        label.setFont(label0.getFont().deriveFont(Font.PLAIN)); // Table Font should not be Bold
        
        return label;
    }
}
