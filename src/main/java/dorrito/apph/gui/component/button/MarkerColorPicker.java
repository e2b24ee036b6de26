/*
 * Shows a marker's color as a button swatch and, on click, lets the user pick a new color that is
 * stored on the marker and drawn on the chart.
 */
package dorrito.apph.gui.component.button;

import dorrito.apph.data.marker.Marker;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.chartpanel.APChartPanel2;

import com.bric.swing.ColorPicker;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.plaf.basic.BasicButtonUI;

public class MarkerColorPicker extends JButton {

    public MarkerColorPicker(Marker marker, APChartPanel2 cp) {
        // The basic UI with opacity on paints the background as a plain color swatch.
        setUI(new BasicButtonUI());
        setOpaque(true);
        setBackground(marker.getColor());
        addActionListener(e -> {
            Color c = ColorPicker.showDialog(Gui.gui, marker.getColor(), true);
            // A null result leaves the swatch and marker unchanged; otherwise the chart is
            // repainted to show the new color.
            if(c != null) {
                setBackground(c);
                marker.setColor(c);
                cp.repaint();
            }
        });
    }
}
