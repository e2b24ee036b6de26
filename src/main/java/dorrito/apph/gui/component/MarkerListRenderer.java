/*
 * Renders each marker list cell as a new panel of three fixed-width labels showing the marker's
 * number, position and value, left to right. The default renderer is called only for its
 * selection-dependent background and opacity, which are copied onto the panel and labels so
 * highlighting still shows.
 */
package dorrito.apph.gui.component;

import dorrito.apph.data.marker.Marker;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class MarkerListRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

		// The cast expects the list to hold only Marker objects.
		Marker m = (Marker) value;
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	
		JPanel p = new JPanel();
	
		JLabel labelNum = new JLabel(m.getNumberString());
		JLabel labelPosition = new JLabel(m.getPositionString());
		JLabel labelValue = new JLabel(m.getValueString());

		// Position and value use a 13-point font and the number a smaller 10-point one, both
		// derived from the label's default font.
		Font font = labelPosition.getFont().deriveFont((float) 13);
		labelNum.setFont(labelPosition.getFont().deriveFont((float) 10));
		labelPosition.setFont(font);
		labelValue.setFont(font);
	
		labelPosition.setHorizontalAlignment(JLabel.RIGHT);
		labelValue.setHorizontalAlignment(JLabel.RIGHT);


		// Equal minimum, maximum and preferred sizes pin each column width so the columns line up
		// across rows.
		labelNum.setMinimumSize(new Dimension(13, 15));
		labelNum.setMaximumSize(new Dimension(13, 15));
		labelNum.setPreferredSize(new Dimension(13, 15));

		labelPosition.setMinimumSize(new Dimension(59, 15));
		labelPosition.setMaximumSize(new Dimension(59, 15));
		labelPosition.setPreferredSize(new Dimension(59, 15));

		labelValue.setMinimumSize(new Dimension(85, 15));
		labelValue.setMaximumSize(new Dimension(85, 15));
		labelValue.setPreferredSize(new Dimension(85, 15));

		labelNum.setOpaque(label.isOpaque());
		labelPosition.setOpaque(label.isOpaque());
		labelValue.setOpaque(label.isOpaque());
		p.setOpaque(label.isOpaque());

		labelNum.setBackground(label.getBackground());
		labelPosition.setBackground(label.getBackground());
		labelValue.setBackground(label.getBackground());
		p.setBackground(label.getBackground());

		// Left-aligned flow with 15 pixels between labels and a 3-pixel vertical gap.
		p.setLayout(new FlowLayout(FlowLayout.LEFT, 15, 3));
		p.add(labelNum);
		p.add(labelPosition);
		p.add(labelValue);

		return p;
		}
}
