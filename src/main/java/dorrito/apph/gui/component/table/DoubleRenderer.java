/*
 * Renders numeric cells as right-aligned text, choosing the number of decimals from the value's
 * magnitude. Inputs that are not a Double or a parsable String show the localized INVALID text.
 * The background and plain font are copied from the superclass, which receives the table's real
 * selection state.
 */
package dorrito.apph.gui.component.table;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;

import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class DoubleRenderer extends DefaultTableCellRenderer implements TableCellRenderer {
    
    private static final long serialVersionUID = 111438105319956044L;
    JLabel label;
    
    public DoubleRenderer() {

    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Lazily create the label used for display
        if (label == null) {
            label = new JLabel();
            label.setOpaque(true);
            label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 3));
            label.setHorizontalAlignment(SwingConstants.RIGHT);
        }

        // adjust formatting of numbers
        try {
            double d = 0;
            // Null, Integer and other types fail both instanceof tests and end up marked invalid.
            boolean valid = true;
            if (value instanceof Double) {
                d = ((Double) value).doubleValue();
            } else if (value instanceof String) {
                // Unparsable text throws NumberFormatException, which the catch below turns into
                // the INVALID text.
                d = Double.parseDouble((String) value);
            } else {
                valid = false;
            }

            if (valid) {
                // Precision by magnitude: 0.456 gives "0.46", 12.34 gives "12.3", and 250.7 gives
                // "251". NaN fails both comparisons and prints as "NaN".
                if (Math.abs(d) < 1) {
                    label.setText(String.format("%.2f", d));
                } else if (Math.abs(d) < 200) {
                    label.setText(String.format("%.1f", d));
                } else {
                    label.setText(String.format("%.0f", d));
                }

            } else {
                label.setText(Lang.get(Str.INVALID));
            }
        } catch (Exception e) {
            label.setText(Lang.get(Str.INVALID));
        }
        
        // Apply the styling of the original renderer
        JLabel label0 = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        label.setBackground(label0.getBackground());
        label.setFont(label0.getFont().deriveFont(Font.PLAIN)); // Table Font should not be Bold

        return label;
    }
}
