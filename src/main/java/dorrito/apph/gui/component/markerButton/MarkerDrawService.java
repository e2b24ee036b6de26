/*
 * Paints a translucent table of marker read-outs onto a chart's Graphics2D. Each shown non-delta
 * marker gets one row with its number, frequency and power, followed by a Δf/Δp column pair for
 * each shown delta attached to it. drawMarkersWindow resizes the shared Rectangle to the content
 * and fills it, so it must run first. drawMarkerLabels and drawMarkers then place text from that
 * rectangle's x and y and from the given FontMetrics. Every public drawing method returns without
 * painting unless one of the first eight non-delta markers is shown.
 */
package dorrito.apph.gui.component.markerButton;

import dorrito.apph.config.language.Lang;
import dorrito.apph.data.marker.DeltaMarker;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.gui.component.button.ArrowButton;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class MarkerDrawService {
    private static final int MARGIN = 5;
    /**
     * Column positions divide the fixed MAX_WIDTH span into NUM_COLUMNS equal slots, whatever the
     * window's actual width is.
     */
    private static final int NUM_COLUMNS = 11;
    private static final int MAX_WIDTH = 900;
    /**
     * BASE_WIDTH covers the id, frequency and power columns, and COLUMN_WIDTH is added once per
     * delta pair.
     */
    private static final int BASE_WIDTH = 125;
    private static final int COLUMN_WIDTH = 160;

    // Window fill and border colors
    private static final Color BACKGROUND = new Color(0.8f, 0.8f, 0.8f, 0.4f);
    private static final Color BORDER = new Color(0, 0, 0, 77);

    /**
     * TOP is the baseline of the header row, and data rows sit ROW_HEIGHT further down per row
     * number. Example: window.y 20, ascent 12 and height 15 give TOP 37, ROW_HEIGHT 18 and row 1
     * at y 55.
     */
    private final int TOP;
    private final int ROW_HEIGHT;
    private final Graphics2D g2;
    private final List<Marker> markers;
    private final FontMetrics metrics;
    /**
     * The window rectangle is shared with the caller and is resized in place by drawMarkersWindow.
     */
    private final Rectangle window;
    private final Font markerFont;

    public MarkerDrawService(Graphics2D g2, List<Marker> markers, FontMetrics metrics, Rectangle window) {
        this.g2 = g2;
        this.metrics = metrics;
        this.window = window;
        this.markerFont = new Font(Font.SANS_SERIF, Font.PLAIN, 15);

        // Filter out DeltaMarkers
        this.markers = markers.stream().filter(m -> !(m instanceof DeltaMarker)).collect(Collectors.toList());

        this.TOP = window.y + MARGIN + metrics.getAscent();
        this.ROW_HEIGHT = metrics.getHeight() + 3;
    }

    /**
     * Standalone demo that shows four rows of marker controls in a frame; it uses none of the
     * drawing methods.
     */
    public static void main(String[] args) {
        // Create main frame
        JFrame frame = new JFrame();

        // Create main panel with MigLayout for flexible layout
        JPanel test = new JPanel(new MigLayout("insets 10 10 0 10, hidemode 1", "", ""));
        test.setBorder(BorderFactory.createTitledBorder(null, Lang.get(Lang.Str.PLOT_MARKER_MARKER), TitledBorder.LEFT,
                TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));

        // Add rows to the panel
        JPanel rows = new JPanel(new MigLayout("insets 0, gap 1, hidemode 1", "", ""));

        addRow(rows, 1, new Color(0x19730b));
        addRow(rows, 2, new Color(0x1b5aa2));
        addRow(rows, 3, new Color(0x721dd7));
        addRow(rows, 4, new Color(0x8a122f));

        test.add(rows);

        // Finalize frame setup
        frame.add(test);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setLocationRelativeTo(null);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Uses fixed pixel widths and x offsets so the button, colour button, two peak buttons and
     * checkbox line up across rows.
     */
    private static void addRow(JPanel pane, int markerNumber, Color color) {
        MarkerButton left = new MarkerButton("Marker " + markerNumber, null);
        JButton right = new JButton(null,
                new ImageIcon("S:\\Projects\\Dorrito\\APPH_GUI\\resources\\images\\cursor_color_picker.png"));
        right.setBackground(color);

        PeakButton peakLeft = new PeakButton(ArrowButton.Direction.TOP, null);
        PeakButton peakRight = new PeakButton(ArrowButton.Direction.RIGHT, null);

        JCheckBox more = new JCheckBox("More Info");

        pane.add(left, "w 100!, h 26!, grow");
        pane.add(right, "w 24!, h 24!, x 105");
        pane.add(peakLeft, "w 30!, h 26!, x 145");
        pane.add(peakRight, "w 30!, h 26!, x 190");
        pane.add(more, "x 221, span, wrap");
    }

    /**
     * Resizes the marker window to its content and draws its background and border
     */
    public void drawMarkersWindow() {
        if (!shouldShowMarkers()) {
            return;
        }

        // Sizing happens before the fill, so the fill and border match the current number of rows
        // and delta columns.
        window.setSize(getWindowWidth(), getWindowHeight());

        g2.setColor(BACKGROUND);
        g2.fill(window);
        g2.setColor(BORDER);
        g2.draw(window);
    }

    public void drawMarkers() {
        if (!shouldShowMarkers()) {
            return;
        }

        // The window is not drawn here: the caller draws it first, so its translucent fill lies
        // under the labels and the text.
        int row = 0;
        for (Marker marker : markers) {
            if (!marker.isShowMarker()) {
                continue;
            }

            // Rows follow the order of the shown markers, so they stay inside the window height.
            row++;
            drawMarker(marker, row);

            // Delta columns start after the id, frequency and power columns
            int column = 3;
            for (DeltaMarker delta : marker.getDeltas()) {
                if (!delta.isShowMarker()) {
                    continue;
                }

                // A delta pair's labels are drawn in the header whenever any row uses that column;
                // later rows repaint the same text in the same place.
                drawDeltaMarkerLabels(column);
                drawDeltaMarker(marker, delta, column, row);
                column += 2;
            }
        }
    }

    private void drawMarker(Marker marker, int row) {
        // Row numbers start at 1, which leaves TOP free for the header line.
        int y = TOP + ROW_HEIGHT * row;

        String id = String.valueOf(marker.number);
        String f = marker.getPositionString();
        String dbm = marker.getValueString();

        g2.setColor(Color.black);
        // The id goes in column 0 in black, and the frequency and power go in columns 1 and 2 in
        // the marker's colour, all in the Graphics2D's current font.
        drawCenteredText(id, 0, y);

        g2.setColor(marker.getColor());
        drawCenteredText(f, 1, y);
        drawCenteredText(dbm, 2, y);
    }

    public void drawMarkerLabels() {
        if (!shouldShowMarkers()) {
            return;
        }

        g2.setColor(Color.DARK_GRAY);
        g2.setFont(markerFont);
        // The header labels sit on TOP with no row offset.
        drawCenteredText("f", 1, TOP);
        drawCenteredText("p", 2, TOP);
    }

    private void drawCenteredText(String text, int column, int y) {
        // Centres the text on the column position plus MARGIN by subtracting half the string
        // width, measured with the supplied metrics.
        int xCenter = MARGIN + calculateX(column) - metrics.stringWidth(text) / 2;
        g2.drawString(text, xCenter, y);
    }

    private void drawDeltaMarkerLabels(int column) {
        g2.setColor(Color.DARK_GRAY);
        g2.setFont(markerFont);
        drawCenteredText("\u0394f", column, TOP);
        drawCenteredText("\u0394p", column + 1, TOP);
    }

    private void drawDeltaMarker(Marker mainMarker, DeltaMarker deltaMarker, int column, int row) {
        int y = TOP + ROW_HEIGHT * row;

        // Both differences are delta minus main marker, so a delta above the main marker reads
        // positive.
        String f = f2S(deltaMarker.getFrequency() - mainMarker.getFrequency());
        String db = String.format("%+.1f %s", deltaMarker.getCurrentValue() - mainMarker.getCurrentValue(), "dB");

        g2.setColor(deltaMarker.getColor());
        drawCenteredText(f, column, y);
        drawCenteredText(db, column + 1, y);
    }

    private int calculateX(int column) {
        int x = window.x + MARGIN;
        // Example: window.x 10 gives x 15 and a span of 895. Column 1 lands at 15 + 895 / 11 ≈ 96,
        // and column 3 at 15 + 244 = 259, which becomes 264 after the extra MARGIN.
        x = (int)(x + column / (double)NUM_COLUMNS * ((window.x + MAX_WIDTH) - x));
        // Columns from 3 onward are delta columns and get an extra MARGIN gap.
        return column > 2 ? x + MARGIN : x;
    }

    private boolean shouldShowMarkers() {
        // Only the first eight markers of the filtered list are checked, whereas the row count
        // covers every shown one.
        return markers.stream().limit(8).anyMatch(Marker::isShowMarker);
    }

    private int getRowsCount() {
        // One row per shown marker, which matches the row numbering in drawMarkers.
        return (int)markers.stream().filter(Marker::isShowMarker).count();
    }

    private int getColumnsCount() {
        // The widest row sets the width: the largest number of shown deltas on any shown marker,
        // or 0 when there are none.
        return markers.stream().filter(Marker::isShowMarker)
                .mapToInt(m -> (int)m.getDeltas().stream().filter(Marker::isShowMarker).count()).max().orElse(0);
    }

    private int getWindowWidth() {
        // Example: window.x 10 and two delta pairs give 10 + 125 + 320 + 5 = 460 pixels.
        return window.x + BASE_WIDTH + COLUMN_WIDTH * getColumnsCount() + MARGIN;
    }

    private int getWindowHeight() {
        // Adds a margin above and below, one ROW_HEIGHT per row, and the header ascent plus 3.
        // Example: two rows of 18 with ascent 12 give 10 + 36 + 15 = 61.
        return 2 * MARGIN + getRowsCount() * ROW_HEIGHT + metrics.getAscent() + 3;
    }

    // freq value to string
    private String f2S(double f) {
        // The magnitude is formatted and the sign is set separately. The %+ flag always prints
        // '+', which is replaced by '-' for negatives.
        double value = Math.abs(f);
        String input = "";

        // Zero gets a fixed text with no sign, and the sign step below leaves it alone because f <
        // 0 is false.
        if (value == 0) {
            input = "0 " + Lang.get(Lang.Str.UNIT_HZ);
        } else if (value < 1e-6) {
            // Each band picks a unit and a number of decimals. For example, 2500 falls below 1e4
            // and becomes +2.5 in kHz, while 25000 becomes +25 in kHz.
            input = String.format("%+.0f %s", value * 1e9, Lang.get(Lang.Str.UNIT_NANOHZ));
        } else if (value < 1e-5) {
            input = String.format("%+.1f %s", value * 1e6, Lang.get(Lang.Str.UNIT_MICROHZ));
        } else if (value < 1e-3) {
            input = String.format("%+.0f %s", value * 1e6, Lang.get(Lang.Str.UNIT_MICROHZ));
        } else if (value < 1e-2) {
            input = String.format("%+.1f %s", value * 1e3, Lang.get(Lang.Str.UNIT_MILLIHZ));
        } else if (value < 1) {
            input = String.format("%+.0f %s", value * 1e3, Lang.get(Lang.Str.UNIT_MILLIHZ));
        } else if (value < 1e1) {
            input = String.format("%+.1f %s", value, Lang.get(Lang.Str.UNIT_HZ));
        } else if (value < 1e3) {
            input = String.format("%+.0f %s", value, Lang.get(Lang.Str.UNIT_HZ));
        } else if (value < 1e4) {
            input = String.format("%+.1f %s", value / 1e3, Lang.get(Lang.Str.UNIT_KHZ));
        } else if (value < 1e6) {
            input = String.format("%+.0f %s", value / 1e3, Lang.get(Lang.Str.UNIT_KHZ));
        } else if (value < 1e7) {
            input = String.format("%+.1f %s", value / 1e6, Lang.get(Lang.Str.UNIT_MHZ));
        } else if (value < 1e9) {
            input = String.format("%+.1f %s", value / 1e6, Lang.get(Lang.Str.UNIT_MHZ));
        } else if (value < 1e10) {
            input = String.format("%+.2f %s", value / 1e9, Lang.get(Lang.Str.UNIT_GHZ));
        } else if (value < 1e12) {
            input = String.format("%+.2f %s", value / 1e9, Lang.get(Lang.Str.UNIT_GHZ));
        } else {
            // From 1e12 Hz upward the value stays in GHz, with three decimals.
            input = String.format("%+.3f %s", value / 1e9, Lang.get(Lang.Str.UNIT_GHZ));
        }

        if (f < 0.f) {
            // Replaces the leading '+' with '-', so -2500 gives -2.5 followed by the kHz unit.
            input = "-" + input.substring(1);
        }

        return input;
    }
}
