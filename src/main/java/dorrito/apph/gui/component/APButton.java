/*
 * A Swing button that paints its own vertical gradient fill and border, switching to a brighter
 * palette while the mouse is over it. One base colour drives every shade: the look-and-feel button
 * background, unless setColor supplies another. Each colour change recomputes the derived shade,
 * rollover and border colours. A mouse listener flips the rollover flag, and painting uses
 * whichever colour pair that flag selects.
 */
package dorrito.apph.gui.component;

import dorrito.apph.threadmanager.Helper;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.UIManager;

public class APButton extends JButton {
    
    private static final long serialVersionUID = 3134874921553634786L;

    /**
     * Fallback base colour, restored when setColor receives null.
     */
    private final Color defaultColor;
    
    private Color col;
        
    private Color rollCol;
    
    private Color shCol;
    
    private Color shRollCol;
    
    private Color borderCol;
    
    /**
     * Set only by this class's own mouse listener, because Swing's built-in rollover tracking is
     * turned off in init.
     */
    private boolean rollOver;
    
    public APButton(String str) {
        super(str);
        defaultColor = UIManager.getLookAndFeelDefaults().getColor("Button.background");
        col = defaultColor;
        rollCol = null;
        shCol = null;
        shRollCol = null;
        borderCol = null;
        rollOver = false;
        init();
    }
    
    public APButton() {
        defaultColor = UIManager.getLookAndFeelDefaults().getColor("Button.background");
        col = defaultColor;
        rollCol = null;
        shCol = null;
        shRollCol = null;
        borderCol = null;
        rollOver = false;
        init();
    }
    
    private void init() {
        
        // Without this, the inherited painting would fill over the custom gradient; the label is
        // still drawn on top of it.
        setContentAreaFilled(false);
        setFocusable(false);
        updateColors();
        setRolloverEnabled(false);
        
        addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent e) {
                rollOver = false;
                repaint();
            }

            public void mouseEntered(MouseEvent e) {
                rollOver = true;
                repaint();
            }
        });
    }
    
    public void setColor(Color color) {
        col = color==null?defaultColor:color;
        updateColors();
    }
    
    private void updateColors() {
        shCol = Helper.darker(col,0.9);
        rollCol = Helper.brighter(col, 0.4);
        shRollCol = Helper.darker(rollCol, 0.9);
        // The border always comes from the rollover colour, so it stays the same whether or not
        // the mouse is over the button.
        borderCol = Helper.darker(rollCol, 0.6);
        repaint();
    }
        
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setForeground(enabled?Color.DARK_GRAY:Color.GRAY);
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        // A copy is used so the gradient paint does not leak into the original Graphics that
        // super.paintComponent later uses to draw the label.
        Graphics2D g2 = (Graphics2D)g.create();
        Color color = rollOver?rollCol:col;
        Color shColor = rollOver?shRollCol:shCol;

        // The gradient starts at one third of the height, so the band above it is plain colour.
        // For example, at height 30, rows 0–10 are solid and rows 10–30 blend toward the shade.
        g2.setPaint(new GradientPaint(
            new Point(0, getHeight()/3), color,
            new Point(0, getHeight()), shColor));
        g2.fillRect(0, 0, getWidth(), getHeight());
 
        g2.setColor(borderCol);
        // Width and height minus 1 keep the outline inside the component's bounds.
        g2.drawRect(0, 0, getWidth()-1, getHeight()-1);
        g2.dispose();
        super.paintComponent(g);
    }
}
