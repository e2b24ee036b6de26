package dorrito.apph.gui.component.markerButton;

import dorrito.apph.data.marker.DeltaMarker;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.threadmanager.Helper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/*
 * Class: MarkerVisuals
 * Description: Handles the visual representation of markers and their connections, including
 *              triangle shapes, connector lines, and labels. Works with both regular and delta markers.
 */
public class MarkerVisuals {
    // Constants
    private static final int MARKER_SIZE = 3;                  // Size of point indicator
    /**
     * Half-base of the triangle is MARKER_WIDTH * 4 / 11, which is 8 px in integer math, so the
     * triangle is 16 px wide and 24 px tall.
     */
    private static final int MARKER_WIDTH = 24;                // Size of triangle shape

    // Stroke definitions for different line types
    private static final BasicStroke STROKE =
            new BasicStroke(2f);
    /**
     * Dash pattern {5f} alternates 5 px drawn and 5 px blank, starting at phase 0.
     */
    private static final Stroke STROKE_DASHED =
            new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
                    0, new float[] {5f}, 0);

    // Label font
    private static final Font FONT_LABEL = new Font("Arial",Font.PLAIN,16);

    // Instance variables
    private final Graphics2D g2;              // Graphic context for drawing
    private final Rectangle2D plotArea;       // Plot area bounds
    private final Marker marker;              // Associated marker

    // Storage for marker text box areas to prevent overlap
    private final Rectangle2D.Double[] areas;

    /*
     * Constructor: MarkerVisuals
     * Description: Initializes marker visuals with graphics context and marker.
     * Parameters:  g2 - Graphics2D - Graphics context for drawing
     *              plotArea - Rectangle2D - Bounds of the plotting area
     *              marker - Marker - Marker to draw
     */
    public MarkerVisuals(Graphics2D g2, Rectangle2D plotArea, Marker marker) {
        this.g2 = g2;
        this.plotArea = plotArea;
        this.marker = marker;

        // Initialize storage for possible delta marker text boxes
        areas = new Rectangle2D.Double[4];
        areas[0] = new Rectangle2D.Double();
        areas[1] = new Rectangle2D.Double();
        areas[2] = new Rectangle2D.Double();
        areas[3] = new Rectangle2D.Double();
    }

    /*
     * Method: drawIcon
     * Description: Orchestrates the drawing of all marker visual elements.
     * Parameters:  none
     * Returns:     void
     */
    public void drawIcon() {
        // Order matters: the triangle reuses the color set in drawMarkerPoint, and the label is
        // drawn last so it sits on top.
        drawMarkerPoint();
        drawMarkerTriangle();
        drawMarkerNumber();
    }

    /*
     * Method: drawMarkerPoint
     * Description: Draws a small dot at the marker position.
     * Parameters:  none
     * Returns:     void
     */
    private void drawMarkerPoint() {
        int x = marker.getPoint().x;
        int y = marker.getPoint().y;

        g2.setColor(marker.getColor());
        g2.setStroke(STROKE);
        // The dot is 6x6 px centered on the marker point, because MARKER_SIZE is a radius.
        g2.fillOval(x - MARKER_SIZE, y - MARKER_SIZE, 2 * MARKER_SIZE, 2 * MARKER_SIZE);
    }

    /*
     * Method: drawMarkerTriangle
     * Description: Draws a triangle shape above/below the marker based on marker type.
     * Parameters:  none
     * Returns:     void
     */
    private void drawMarkerTriangle() {
        int x = marker.getPoint().x;
        int y = marker.getPoint().y;

        // Calculate triangle points based on marker type
        int[] yPoints = new int[3];
        // The tip starts next to the dot, and the base is MARKER_WIDTH away, below the point for
        // delta markers and above it for regular ones.
        if (marker instanceof DeltaMarker) {
            // Below the marker for delta markers
            yPoints[0] = (int) (y + MARKER_SIZE + MARKER_WIDTH * 0.05);
            yPoints[1] = y + MARKER_WIDTH;
            yPoints[2] = y + MARKER_WIDTH;
        } else {
            // Above the marker for regular markers
            yPoints[0] = (int) (y + MARKER_SIZE - MARKER_WIDTH * 0.05);
            yPoints[1] = y - MARKER_WIDTH;
            yPoints[2] = y - MARKER_WIDTH;
        }

        // Create and draw triangle
        Polygon p = new Polygon();
        p.addPoint(x, yPoints[0]);
        p.addPoint(x - MARKER_WIDTH * 4 / 11, yPoints[1]);
        p.addPoint(x + MARKER_WIDTH * 4 / 11, yPoints[2]);
        g2.fill(p);
    }

    /*
     * Method: drawMarkerNumber
     * Description: Draws marker/delta number text next to the triangle.
     * Parameters:  none
     * Returns:     void
     */
    private void drawMarkerNumber() {
        String markerText;
        // Format text based on marker type
        if (marker instanceof DeltaMarker) {
            DeltaMarker deltaMarker = (DeltaMarker) marker;
            // Delta labels use the delta number, while regular markers use the marker number.
            markerText = String.format("D%d", deltaMarker.deltaNumber);
        } else {
            markerText = String.format("M%d", marker.number);
        }

        drawStringInBounds(markerText);
    }

    /*
     * Method: drawStringInBounds
     * Description: Draws the label text at the position computed for the marker.
     * Parameters:  s - String - Text to draw
     * Returns:     void
     */
    private void drawStringInBounds(String s) {
        // The bounds are measured with the font that is current before FONT_LABEL bold is set, so
        // the centering width can differ from the drawn text's width.
        Rectangle2D fontBounds = g2.getFontMetrics().getStringBounds(s, g2);
        Point center = adjustTextPosition(fontBounds);

        g2.setFont(FONT_LABEL.deriveFont((Font.BOLD)));
        g2.drawString(s, center.x, center.y);
    }

    /*
     * Method: adjustTextPosition
     * Description: Calculates the label position, horizontally centered on the marker.
     * Parameters:  bounds - Rectangle2D - Text bounds
     * Returns:     Point - Position for text
     */
    private Point adjustTextPosition(Rectangle2D bounds) {
        double width = bounds.getWidth();
        double height = bounds.getHeight();
        Point pos = marker.getPoint().getLocation();

        // drawString takes a baseline, so the text height is added to clear the triangle below, or
        // subtracted to clear the triangle above.
        if (marker instanceof DeltaMarker) {
            // Position below marker for delta markers
            pos.translate((int) -width / 2, (int) (MARKER_WIDTH + height));
        } else {
            // Position above marker for regular markers
            pos.translate((int) -width / 2, (int) -(MARKER_WIDTH / 2. + height));
        }
        return pos;
    }

    //================================ Marker Connection Lines ================================

    /*
     * Method: drawLines
     * Description: Draws dashed lines connecting delta markers to their reference markers.
     * Parameters:  none
     * Returns:     void
     */
    public void drawLines() {
        // The caller's stroke is restored afterwards so the dashed stroke does not leak into later
        // drawing.
        Stroke previousStroke = g2.getStroke();
        g2.setStroke(STROKE_DASHED);

        // Draw connecting lines for each delta marker that should be shown
        for (DeltaMarker dMarker : marker.getDeltas()) {
            if (shouldDrawDeltaMarker(dMarker)) {
                LinePair lines = getConnectorLines(dMarker);
                g2.draw(lines.first());
                g2.draw(lines.second());
            }
        }
        g2.setStroke(previousStroke);
    }

    /*
     * Method: shouldDrawDeltaMarker
     * Description: Determines if a delta marker should be visible and properly positioned.
     * Parameters:  dMarker - DeltaMarker - Delta marker to check
     * Returns:     boolean - True if marker should be drawn
     */
    private boolean shouldDrawDeltaMarker(DeltaMarker dMarker) {
        // A delta is skipped when it is hidden, out of range, horizontally outside the plot, or
        // compares equal to this marker.
        boolean shouldDraw = dMarker.isShowMarker()
                && dMarker.isInRange()
                && dMarker.getPoint().x >= plotArea.getX()
                && dMarker.getPoint().x <= plotArea.getMaxX()
                && dMarker.compareTo(marker) != 0;

        if (!shouldDraw)
            System.out.println("draw");

        return shouldDraw;
    }

    /*
     * Method: getConnectorLines
     * Description: Calculates the points for two lines connecting a marker and delta marker.
     * Parameters:  dMarker - DeltaMarker - Delta marker to connect to
     * Returns:     LinePair - The two lines forming the connection
     */
    private LinePair getConnectorLines(DeltaMarker dMarker) {
        // The vertical segment always starts from whichever point is lower on screen (larger y),
        // and the diagonal then runs to the other point.
        Point markerPoint = marker.getPoint();
        Point dMarkerPoint = dMarker.getPoint();
        Line2D.Double[] lines = new Line2D.Double[2];

        // Calculate connection points based on relative marker positions
        if (markerPoint.y > dMarkerPoint.y) {
            int height = Math.abs(markerPoint.y - dMarkerPoint.y);
            // The bend sits 16.18% of the vertical gap below the upper point; for example, a gap
            // of 100 px puts the bend 16 px below it.
            int connectY = (int) (dMarkerPoint.y + 0.1618 * height);

            // Vertical and diagonal line pair
            lines[0] = new Line2D.Double(markerPoint.x, markerPoint.y,
                    markerPoint.x, connectY);
            lines[1] = new Line2D.Double(markerPoint.x, connectY,
                    dMarkerPoint.x, dMarkerPoint.y);
        } else {
            int height = Math.abs(dMarkerPoint.y - markerPoint.y);
            int connectY = (int) (markerPoint.y + 0.1618 * height);

            // Vertical and diagonal line pair (reversed)
            lines[0] = new Line2D.Double(dMarkerPoint.x, dMarkerPoint.y,
                    dMarkerPoint.x, connectY);
            lines[1] = new Line2D.Double(dMarkerPoint.x, connectY,
                    markerPoint.x, markerPoint.y);
        }

        return new LinePair(lines[0], lines[1]);
    }

    /*
     * Record: LinePair
     * Description: Immutable pair of Line2D objects for connection visualization
     */
    private record LinePair(Line2D first, Line2D second) {}


    //========================== Delta Marker Text Display ==========================

    /*
     * Method: drawTextBox
     * Description: Draws information boxes for all visible delta markers including
     *              connectors between the boxes and their markers.
     * Parameters:  none
     * Returns:     void
     */
    public void drawTextBox() {
        // Draw connectors first to ensure they stay behind boxes
        for (DeltaMarker dMarker : marker.getDeltas()) {
            if (shouldDrawDeltaMarker(dMarker)) {
                // getTextBox also records the box in areas, so this first pass fills areas before
                // the overlap checks made for later boxes.
                Rectangle2D.Double textBox = getTextBox(dMarker);
                drawLine( getTextBoxConnector(dMarker, textBox));
            }
        }

        // Finally draw the information boxes
        for (DeltaMarker dMarker : marker.getDeltas()) {
            if (shouldDrawDeltaMarker(dMarker)) {
                Rectangle2D.Double rect = areas[dMarker.deltaNumber - 1];
                Line2D textB = getTextBoxConnector(dMarker, rect);

                drawBox(dMarker, rect);
            }
        }
    }

    /*
     * Method: drawLine
     * Description: Helper method to draw a line with the current stroke.
     * Parameters:  l - Line2D - Line to draw
     * Returns:     void
     */
    private void drawLine(Line2D l){
        // The stroke is saved and restored around the draw, which leaves the caller's stroke
        // unchanged.
        var lastStroke = g2.getStroke();
        g2.draw(l);
        g2.setStroke(lastStroke);
    }

    /*
     * Method: drawBox
     * Description: Draws an information box containing delta marker data.
     * Parameters:  dMarker - DeltaMarker - Delta marker to display
     *              rect - Rectangle2D.Double - Box location and size
     * Returns:     void
     */
    private void drawBox(DeltaMarker dMarker, Rectangle2D.Double rect) {
        // Draw box background and border
        g2.setColor(Color.WHITE);
        // The box is filled white first so the connectors drawn beneath it are hidden, and then
        // outlined in the marker color.
        g2.fill(rect);
        g2.setColor(marker.getColor());
        g2.draw(rect);

        // Prepare text content
        String strF = "\u0394f: " + Helper.f2S(dMarker.getFrequency() - marker.getFrequency());
        String strP = String.format("\u0394p: %.1f %s",
                dMarker.getCurrentValue() - marker.getCurrentValue(), "dB");

        // Draw text content
        g2.setFont(FONT_LABEL);
        // The 18 and 33 baselines fit two 16 pt lines inside the 40 px box height.
        g2.drawString(strF, (int) rect.x + 5, (int) rect.y + 18);
        g2.drawString(strP, (int) rect.x + 5, (int) rect.y + 33);
    }

    /*
     * Method: getTextBox
     * Description: Calculates position for a delta marker's text box, ensuring it
     *              stays within plot bounds and avoids other text boxes.
     * Parameters:  marker - DeltaMarker - Delta marker to position box for
     * Returns:     Rectangle2D.Double - Calculated box position
     */
    private Rectangle2D.Double getTextBox(DeltaMarker marker) {
        Point otherPoint = this.marker.getPoint();
        Point thisPoint = marker.getPoint();

        // Initialize box dimensions
        int width = 110;
        // sideX starts as the half-width (55) and becomes an offset, so by default the box begins
        // 55 px to the right of the delta.
        int sideX = width / 2;
        int height = 40;
        int sideY;

        // Calculate vertical center based on marker positions
        int connectorHeight = Math.abs(otherPoint.y - thisPoint.y);
        // The box's top is set halfway between the two markers vertically, measured from the
        // delta's y.
        if (otherPoint.y < thisPoint.y)
            sideY = thisPoint.y - connectorHeight / 2;
        else
            sideY = thisPoint.y + connectorHeight / 2;

        // Adjust horizontal position to stay in plot area
        sideX = thisPoint.x + sideX;
        // The box flips to the left when it would cross the right edge, or when the delta is left
        // of the reference; the flip places it 165 px to the left of the point, and only if that
        // stays inside the plot.
        if (sideX + width > plotArea.getMaxX() || thisPoint.x < otherPoint.x) {
            int tempX = thisPoint.x - width - width / 2;
            if (tempX > plotArea.getX())
                sideX = tempX;
        }

        // Adjust vertical position to stay in plot area
        if (otherPoint.y + height > plotArea.getMaxY() || otherPoint.y < plotArea.getY())
            sideY -= otherPoint.y / 2;

        // Create and store final box
        Rectangle2D.Double rect = new Rectangle2D.Double(sideX, sideY, width, height);
        // The box is stored before the overlap adjustment; since the same object is mutated in
        // place, the slot ends up holding the adjusted position.
        areas[marker.deltaNumber - 1] = rect;

        adjustForOverlap(rect, marker.deltaNumber - 1);

        return rect;
    }

    /*
     * Method: adjustForOverlap
     * Description: Adjusts box position to avoid overlap with other text boxes.
     * Parameters:  rect - Rectangle2D.Double - Current box position, adjusted in place
     *              index - int - Index of current box
     * Returns:     void
     */
    private void adjustForOverlap(Rectangle2D.Double rect, int index){
        for (int i = 0; i < areas.length; i++) {
            // Each overlap pushes the box three box heights (120 px) away, then clamps it inside
            // the plot, so a clamped box can still overlap a box checked earlier.
            if(i != index && areas[i] != null && rect.intersects(areas[i])){
                if(rect.getY() > areas[i].getY())
                    rect.y -= 3.0 * rect.getHeight();
                else
                    rect.y += 3.0 * rect.getHeight();

                // Ensure box stays within plot bounds
                if (rect.getY() < plotArea.getY())
                    rect.y = plotArea.getY();
                else if (rect.getMaxY() > plotArea.getMaxY())
                    rect.y = plotArea.getMaxY() - rect.getHeight();

                // The horizontal clamp runs only when an overlap was found.
                if (rect.getX() < plotArea.getX())
                    rect.x = plotArea.getX();
                else if (rect.getMaxX() > plotArea.getMaxX())
                    rect.x = plotArea.getMaxX() - rect.getWidth();
            }
        }
    }

    /*
     * Method: getTextBoxConnector
     * Description: Creates line connecting delta marker to its text box.
     * Parameters:  dMarker - DeltaMarker - Delta marker to connect
     *              rect - Rectangle2D.Double - Text box position
     * Returns:     Line2D - Connecting line
     */
    private Line2D.Double getTextBoxConnector(DeltaMarker dMarker, Rectangle2D.Double rect){
        Point markerPoint = dMarker.getPoint();

        double x1, y1;

        // The connector starts on the box side that faces the delta and stretches at most half the
        // box width outward, limited by the distance to the plot edge.
        x1 = rect.getMaxX();
        y1 = rect.getCenterY();

        // Calculate connection point based on relative positions
        double width = Math.min(rect.getWidth() / 2, plotArea.getMaxX() - x1);
        if (markerPoint.x < rect.getCenterX()) {
            x1 = rect.getMinX();
            width = Math.min(rect.getWidth() / 2, x1 - plotArea.getMinX());
        }

        double x2 = x1 + (markerPoint.x < rect.getCenterX() ? -width : width);
        // The far end takes the delta's y but not its x, so the line points toward the delta's
        // height without reaching the point itself.
        double y2 = markerPoint.y;

        return new Line2D.Double(x1, y1, x2, y2);
    }
}
