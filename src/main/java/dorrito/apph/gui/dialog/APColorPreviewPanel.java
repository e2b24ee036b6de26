/*
 * Shows a color in a fixed 100x50 panel; setting the panel's foreground fills its one opaque label
 * with that color.
 */
package dorrito.apph.gui.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class APColorPreviewPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    
    private JLabel previewLabel = new JLabel("", SwingConstants.CENTER);
    
    public APColorPreviewPanel() {

        // A one-column grid stretches the single label over the whole panel.
        super(new GridLayout(0, 1));
        previewLabel.setOpaque(true);
        add(previewLabel);
        
        Dimension size = new Dimension(100, 50);
        setMinimumSize(size);
        setMaximumSize(size);
        setPreferredSize(size);
        
        setBorder(BorderFactory.createEmptyBorder(0,0,1,0));
    }
    
    @Override
    public void setForeground(final Color color){
        // The Swing superclass constructor can call this override before previewLabel is
        // initialized, so the field may still be null.
        if(previewLabel != null) {
            previewLabel.setBackground(color);
        }
    }
}
