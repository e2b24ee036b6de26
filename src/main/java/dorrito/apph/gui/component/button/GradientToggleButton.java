/*
 * Paints a toggle button with a vertical gradient and gray outline, both gradient colors taken
 * from ColorManager for the current background, and lets the standard toggle painting draw text
 * and icon.
 */
package dorrito.apph.gui.component.button;

import dorrito.apph.config.manager.ColorManager;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JToggleButton;

public class GradientToggleButton extends JToggleButton {

    private static final long serialVersionUID = 3413205753648714254L;

    public GradientToggleButton() {
        super();
        // No content fill or opaque background, so only the gradient painted below shows behind
        // the text.
        setContentAreaFilled(false);
        setOpaque(false);
        setFocusPainted(false);
        setFocusable(false);
    }

    public GradientToggleButton(String text) {
        super(text);
        setContentAreaFilled(false);
        setOpaque(false);
        setFocusPainted(false);
        setFocusable(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g.create();
        Color colorTop = ColorManager.getTopColor(getBackground());
        Color colorBottom = ColorManager.getBottomColor(getBackground());
        // The gradient spans half height to bottom; being acyclic, it leaves the upper half in the
        // solid top color.
        g2d.setPaint(new GradientPaint(new Point(0, (int)(getHeight()*0.5)), colorTop, new Point(0, getHeight()), colorBottom));
        g2d.fillRect(0, 0, getWidth(), getHeight());  // this paints the gradient

        g2d.setPaint(Color.GRAY);
        // Inset by one pixel so the right and bottom edges of the outline stay visible.
        g2d.drawRect(0, 0, getWidth()-1, getHeight()-1);

        g2d.dispose();
        super.paintComponent(g);  // paints the text and the icon of the button
    }
}
