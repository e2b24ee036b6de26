/*
 * List cell renderer that shows each PlotDataset as a checkbox carrying the dataset's name,
 * visibility and colour instead of the usual label.
 */
package dorrito.apph.gui.component;

import dorrito.apph.data.PlotDataset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;

public class APListCellRenderer extends DefaultListCellRenderer
{
	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		final PlotDataset item  = (PlotDataset) value;
		// The superclass call is used only to read the default opacity and font; a new fixed 60 by
		// 17 px checkbox is built for every cell, and each value must be a PlotDataset or the cast
		// fails.
		final JLabel defRenderer = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		final JCheckBox newRenderer = new JCheckBox(item.getName());
		newRenderer.setSelected(item.isVisible());
		newRenderer.setMinimumSize(new Dimension(60,17));
		newRenderer.setMaximumSize(new Dimension(60,17));
		newRenderer.setPreferredSize(new Dimension(60,17));

		newRenderer.setForeground(item.getColor());
		newRenderer.setOpaque(defRenderer.isOpaque());
		newRenderer.setBackground(Color.white);
		// Selected rows get a bold font on grey, and the others stay on white.
		if(isSelected)
		{
			newRenderer.setFont(defRenderer.getFont().deriveFont(Font.BOLD));
			newRenderer.setBackground(new Color(200,200,200));
		}
		return newRenderer;
	}

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		g.setColor(Color.blue);
		g.drawLine(0,0,this.getSize().width,this.getSize().height);
	}

}
