/*
 * Draws a borderless button as a filled arrow that points in one of four directions and turns a
 * hover color under the mouse. The shape is an upward arrow on a 40 by 40 grid, scaled to fit,
 * centered and built once on first use. Painting rotates it about the component center, and hit
 * testing rotates the mouse point back the opposite way, so clicks match what is drawn.
 */
package dorrito.apph.gui.component.button;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.JButton;
import javax.swing.SwingConstants;

public class ArrowButton extends JButton {

    public static enum Direction {
        TOP, RIGHT, DOWN, LEFT
    }

    private static final double BASE_WIDTH = 40;
    private static final double BASE_HEIGHT = 40;
    /**
     * Outline of the upward arrow in base units: a shaft from x 10 to 30 below y 20, and a head
     * spanning the full width up to the tip at (20, 0).
     */
    private static final int[] X = { 0, 10, 10, 30, 30, 40, 20 };
    private static final int[] Y = { 20, 20, 40, 40, 20, 20, 0 };

    private static final Color HOVER_COLOR = new Color(0x8DC987);


    private final Direction direction;
    /**
     * Fill used when not hovered; setBackgroundColor replaces it.
     */
    private Color DEFAULT_COLOR = new Color(0xA5A5A5);
    private Polygon polygon;

    public ArrowButton(Direction direction) {
        super();
        this.direction = direction;
        setHorizontalAlignment(SwingConstants.CENTER);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        setOpaque(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setFocusable(false);
        // Needed for getModel().isRollover() in paintComponent to report hovering.
        setRolloverEnabled(true);
    }

    public void setBackgroundColor(Color color) {
        DEFAULT_COLOR = color;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setColor(getModel().isRollover() ? HOVER_COLOR : DEFAULT_COLOR);

            final AffineTransform af = g2d.getTransform();

            // Each rotation turns about the component center, so the arrow stays centered whatever
            // its direction.
            if(direction != Direction.TOP) {
                if (direction == Direction.RIGHT)
                    g2d.rotate(Math.PI / 2, getWidth() / 2D, getHeight() / 2D);
                else if (direction == Direction.DOWN)
                    g2d.rotate(Math.PI, getWidth() / 2D, getHeight() / 2D);
                else if (direction == Direction.LEFT)
                    g2d.rotate(-Math.PI / 2, getWidth() / 2D, getHeight() / 2D);
            }

            g2d.fillPolygon(getShape());
            g2d.setTransform(af);
        }finally {
            g2d.dispose();
            // With the content area not filled, the superclass paint adds only text or an icon on
            // top of the arrow.
            super.paintComponent(g);
        }
    }

    /**
     * Clicks count only inside the arrow shape, rotated the same way as it is drawn.
     */
    @Override
    public boolean contains(int x, int y) {
        double angle = 0;
        if (direction == Direction.RIGHT)
            angle = Math.PI / 2;
        else if (direction == Direction.DOWN)
            angle = Math.PI;
        else if (direction == Direction.LEFT)
            angle = -Math.PI / 2;
        // Inverse of the paint rotation: turning the point by -angle lets it be tested against the
        // unrotated shape.
        final Point2D point = AffineTransform.getRotateInstance(-angle, getWidth() / 2D, getHeight() / 2D)
                .transform(new Point(x, y), null);
        return getShape().contains(point);
    }

    private java.awt.Polygon getShape() {
        // The polygon is computed from the size at the first call and reused afterwards.
        if(polygon == null) {
            // A uniform scale keeps the arrow's proportions: a 20 by 30 button gives scale 0.5, so
            // the base tip (20, 0) lands at (10, 5) and the base corner (10, 40) at (5, 25).
            final double scale = Math.min(getWidth() / BASE_WIDTH, getHeight() / BASE_HEIGHT);
            final AffineTransform af = AffineTransform.getTranslateInstance(getWidth() / 2D, getHeight() / 2D);
            af.scale(scale, scale);
            af.translate(-BASE_WIDTH / 2, -BASE_HEIGHT / 2);
            polygon = new Polygon();
            for(int i=0; i<X.length; i++) {
                final Point2D point = af.transform(new Point(X[i], Y[i]), null);
                polygon.addPoint((int)point.getX(), (int)point.getY());
            }

            final Rectangle bounds = polygon.getBounds();
            // The preferred size becomes the arrow's pixel bounds.
            setPreferredSize(new Dimension(bounds.width, bounds.height));
        }

        return polygon;
    }
}
