/*
 * Makes an off-screen copy of an existing JFreeChart, restyles it for a report, and paints it into
 * an image. The constructor clones the chart and then enlarges its axis and title fonts, adds
 * padding and a white background, and sizes the panel. createImage prints the panel into an ARGB
 * image of that size. During printing, printComponent draws the chart and then hands the graphics
 * to an optional PrintCallback so callers can draw on top. The font comes from a fixed TrueType
 * file, with a SansSerif fallback if loading fails.
 */
package dorrito.apph.data.export.pdf;

import dorrito.cm.log.Logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleInsets;

public class ReportChartPanel extends ChartPanel {
    /**
     * Runs last in printComponent, after the chart is drawn, on a context already set to an
     * 18-point chart font with antialiasing and quality rendering on.
     */
    public interface PrintCallback {
        void print(Graphics2D g2);
    }

    /**
     * Field initializers run after the super constructor returns, so the font is ready before the
     * constructor body styles the axes.
     */
    private final Font          chartFont = createFont();
    private       PrintCallback callback;

    public ReportChartPanel(JFreeChart originalChart, Dimension size) {
        // The clone is styled instead of the caller's chart; if cloning is refused, createClone
        // returns the original, and the styling below then changes the caller's chart.
        super(createClone(originalChart));

        // Configure panel
        setSize(size);
        // ChartPanel scales its drawing once the panel is larger than its maximum draw size, so
        // raising both limits lets large report panels draw at full resolution.
        setMaximumDrawHeight(5000); // Set large maximum height for report
        setMaximumDrawWidth(5000); // Set large maximum width for report
        setBorder(BorderFactory.createLineBorder(Color.GRAY, 2, true));

        // Configure chart
        XYPlot xyPlot = getChart().getXYPlot();
        ValueAxis xAxis = xyPlot.getDomainAxis();
        ValueAxis yAxis = xyPlot.getRangeAxis();

        // Set axis label and tick label fonts
        double baseFontSize = 15;
        // 15 × 1.4 gives 21-point bold for both axis labels and the title, while tick labels use a
        // fixed 20 points.
        xAxis.setLabelFont(chartFont.deriveFont(Font.BOLD, (float) baseFontSize * 1.4f));
        xAxis.setTickLabelFont(chartFont.deriveFont(20f));
        yAxis.setLabelFont(chartFont.deriveFont(Font.BOLD, (float) baseFontSize * 1.4f));
        yAxis.setTickLabelFont(chartFont.deriveFont(20f));

        getChart().getTitle().setFont(chartFont.deriveFont(Font.BOLD, (float) baseFontSize * 1.4f));
        getChart().setPadding(new RectangleInsets(10, 10, 10, 10));
        getChart().setBackgroundPaint(Color.white);
    }

    /**
     * Returns a clone when JFreeChart supports it; otherwise it falls back to the same instance.
     */
    private static JFreeChart createClone(JFreeChart originalChart) {
        try {
            return (JFreeChart) originalChart.clone();
        }
        catch (CloneNotSupportedException e) {
            return originalChart;
        }
    }

    /**
     * Stand-alone preview: loads saved chart data by name, renders the Allan panel's chart through
     * createImage, and shows the image in a window.
     */
    public static void main(String[] args) {
        var chartData = ReportChartData.loadFromDisk("offset_001_100M");
        BufferedImage image = new ReportChartPanel(chartData.allanPanel.chart,
                                                   chartData.allanPanel.size).createImage();
        JFrame frame = new JFrame("Image Display");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Point pt = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
        // translate adds to the current point, so x becomes 2x − 8 and y drops by 700; a centre of
        // (960, 540) becomes (1912, −160).
        pt.translate(pt.x - 8, -700);
        frame.setLocation(pt);
        frame.setPreferredSize(new Dimension(1936, 1176));
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The image is drawn inset at (8, 50) inside the preview panel.
                g.drawImage(image, 8, 50, this);
            }
        };
        int width = chartData.allanPanel.size.width;
        int height = chartData.allanPanel.size.height;
        panel.setPreferredSize(new Dimension(width + 10, height));
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
    }

    public void SetPrintCallback(PrintCallback callback) {
        this.callback = callback;
    }

    /**
     * The image takes the panel's current width and height, which the constructor sets; a zero
     * width or height makes the BufferedImage constructor throw.
     */
    public BufferedImage createImage() {
        // Create a BufferedImage to capture the panel's content
        BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        // printAll goes through printComponent, so the callback output ends up in the image too.
        printAll(g2d); // Paint the panel into the BufferedImage
        g2d.dispose();
        return image;
    }

    /**
     * The chart is painted first, so the font and rendering hints set afterwards only affect what
     * the callback draws.
     */
    @Override
    public void printComponent(Graphics g) {
        super.printComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        g2d.setFont(chartFont.deriveFont(18f));
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // With no callback set, the image holds just the chart.
        if (callback != null) {
            callback.print(g2d);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Helper functions
    // -----------------------------------------------------------------------------------------------------------------

    private Font createFont() {
        // Reads a fixed Windows font path; a missing or unreadable file or a bad font format logs
        // a warning and returns plain 12-point SansSerif instead of 14-point Calibri.
        try {
            String fontPath = "C:\\Windows\\Fonts\\calibri.ttf";
            return Font.createFont(Font.TRUETYPE_FONT, new File(fontPath)).deriveFont(Font.PLAIN, 14f);
        }
        catch (FontFormatException | IOException e) {
            Logger.warning("Failed to load Calibri font, falling back to default font");
        }
        return new Font("SansSerif", Font.PLAIN, 12);
    }
}
