/*
 * Paints a button as a vertical gradient derived from its background color, with a gray outline,
 * and leaves text and icon to the standard button painting.
 */
package dorrito.apph.gui.component.button;

import dorrito.apph.config.manager.ColorManager;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JButton;

public class GradientButton extends JButton {

    private static final long serialVersionUID = 8879889361736732277L;

    public GradientButton() {
        super();
        // With content fill and opacity off, the superclass paint draws no background of its own
        // over the gradient.
        setContentAreaFilled(false);
        setOpaque(false);
        setFocusPainted(false);
        setFocusable(false);
    }

    public GradientButton(String text) {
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
        // The gradient runs from half height to the bottom; this GradientPaint is acyclic, so the
        // upper half is solid top color.
        g2d.setPaint(new GradientPaint(new Point(0, (int)(getHeight()*0.5)), colorTop, new Point(0, getHeight()), colorBottom));
        g2d.fillRect(0, 0, getWidth(), getHeight());  // this paints the gradient

        g2d.setPaint(Color.GRAY);
        // Width and height minus one keep the one-pixel outline inside the component.
        g2d.drawRect(0, 0, getWidth()-1, getHeight()-1);

        g2d.dispose();
        super.paintComponent(g);  // paints the text and the icon of the button
    }
}
