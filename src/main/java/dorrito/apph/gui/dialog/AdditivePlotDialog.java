/*
 * Shows a floating, undecorated window of four line charts, one for each gain setting of 0, 10, 20
 * and 30 dB. Each chart overlays a channel-1 trace in red, a channel-2 trace in blue and a black
 * line at zero. The first plot call builds the dialog and wires the static series into it. Later
 * plot calls only refill those same series, and the charts redraw through their change events.
 * closePlot hides the window and empties the shared panel, so the next plot call builds a new
 * dialog around the same series.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.gui.Gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dialog;

import javax.swing.JDialog;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class AdditivePlotDialog {

    /**
     * True from the first initialize until closePlot. While it holds, plot reuses the existing
     * charts instead of building new ones.
     */
    private static boolean initialized = false;

    private static final boolean show00 = true;
    private static final boolean show10 = true;
    private static final boolean show20 = true;
    private static final boolean show30 = true;

    private static final int wPlot = 250;
    private static final int hPlot = 300;

    private static final int border = 10;

    /**
     * Null until the first plot call. closePlot only hides it, and the next initialize replaces
     * the reference.
     */
    private static JDialog dialog = null;
    /**
     * Zero insets and zero column gaps, so the four fixed-size charts sit edge to edge in the
     * packed dialog.
     */
    private static JPanel panel = new JPanel(new MigLayout(String.format("insets %d", 0), "[]0", "[]0"));

    /**
     * These series live for the whole class and are re-added to each new chart collection by
     * initialize, while plot clears and refills them in place. Names ending in A hold channel 1
     * and names ending in B hold channel 2.
     */
    private static XYSeries series00A = new XYSeries("CH1 0 dB");
    private static XYSeries series10A = new XYSeries("CH1 10 dB");
    private static XYSeries series20A = new XYSeries("CH1 20 dB");
    private static XYSeries series30A = new XYSeries("CH1 30 dB");
    private static XYSeries series00B = new XYSeries("CH2 0 dB");
    private static XYSeries series10B = new XYSeries("CH2 10 dB");
    private static XYSeries series20B = new XYSeries("CH2 20 dB");
    private static XYSeries series30B = new XYSeries("CH2 30 dB");
    /**
     * Each chart's third series, a flat line at y = 0 across the same x values as the data.
     */
    private static XYSeries line00 = new XYSeries("line 0 dB");
    private static XYSeries line10 = new XYSeries("line 10 dB");
    private static XYSeries line20 = new XYSeries("line 20 dB");
    private static XYSeries line30 = new XYSeries("line 30 dB");

    public static void plot(
            int count,
            double[][] ch1_0,
            double[][] ch2_0,
            double[][] ch1_10,
            double[][] ch2_10,
            double[][] ch1_20,
            double[][] ch2_20,
            double[][] ch1_30,
            double[][] ch2_30) {

        // The window is built lazily on the first call, so the series are already attached to
        // visible charts before they are filled.
        if (!initialized)
            initialize();

        series00A.clear();
        series10A.clear();
        series20A.clear();
        series30A.clear();
        series00B.clear();
        series10B.clear();
        series20B.clear();
        series30B.clear();
        line00.clear();
        line10.clear();
        line20.clear();
        line30.clear();

        // Each input array is read as two rows, with row 0 holding x and row 1 holding y. Each row
        // must have at least count entries, and a null array leaves its series empty.
        for (int i=0; i<count; i++) {

            // All series share one x per point, taken from the first non-null channel-1 array in
            // 0, 10, 20, 30 order, so channel-2 x values are never read. If every channel-1 array
            // is null, every point, including those of the zero lines, sits at x = 0.0.
            double x =
                    ch1_0 != null ? ch1_0[0][i] :
                    ch1_10 != null ? ch1_10[0][i] :
                    ch1_20 != null ? ch1_20[0][i] :
                    ch1_30 != null ? ch1_30[0][i] :
                    0.0;

            // Adding with notify set to false avoids one chart redraw per point. The change events
            // are sent once per series after the loop.
            if (ch1_0 != null)
                series00A.add(x, ch1_0[1][i], false);
            if (ch1_10 != null)
                series10A.add(x, ch1_10[1][i], false);
            if (ch1_20 != null)
                series20A.add(x, ch1_20[1][i], false);
            if (ch1_30 != null)
                series30A.add(x, ch1_30[1][i], false);

            if (ch2_0 != null)
                series00B.add(x, ch2_0[1][i], false);
            if (ch2_10 != null)
                series10B.add(x, ch2_10[1][i], false);
            if (ch2_20 != null)
                series20B.add(x, ch2_20[1][i], false);
            if (ch2_30 != null)
                series30B.add(x, ch2_30[1][i], false);

            // The zero lines span exactly the x range of the plotted data because they reuse the
            // same x values.
            line00.add(x, 0, false);
            line10.add(x, 0, false);
            line20.add(x, 0, false);
            line30.add(x, 0, false);

        }

        series00A.fireSeriesChanged();
        series10A.fireSeriesChanged();
        series20A.fireSeriesChanged();
        series30A.fireSeriesChanged();
        series00B.fireSeriesChanged();
        series10B.fireSeriesChanged();
        series20B.fireSeriesChanged();
        series30B.fireSeriesChanged();
        line00.fireSeriesChanged();
        line10.fireSeriesChanged();
        line20.fireSeriesChanged();
        line30.fireSeriesChanged();

    }

    /**
     * Hides the dialog rather than disposing it and detaches the chart panels, then clears the
     * flag so the next plot rebuilds everything. Calling it before any plot only clears the flag,
     * because dialog is checked for null.
     */
    public static void closePlot() {
        if (dialog != null)
            dialog.setVisible(false);
        if (panel != null)
            panel.removeAll();
        initialized = false;
    }

    /**
     * Each chart gets its own collection in the order channel 1, channel 2, zero line. This fixes
     * the series indices 0, 1 and 2 that the shared renderer colours below.
     */
    private static void initialize() {

        initialized = true;

        dialog = new JDialog(Gui.gui);

        XYSeriesCollection data00 = new XYSeriesCollection();
        data00.addSeries(series00A);
        data00.addSeries(series00B);
        data00.addSeries(line00);
        JFreeChart plot00 = ChartFactory.createXYLineChart("0dB", null, null, data00, PlotOrientation.VERTICAL, false, false, false);

        XYSeriesCollection data10 = new XYSeriesCollection();
        data10.addSeries(series10A);
        data10.addSeries(series10B);
        data10.addSeries(line10);
        JFreeChart plot10 = ChartFactory.createXYLineChart("10dB", null, null, data10, PlotOrientation.VERTICAL, false, false, false);

        XYSeriesCollection data20 = new XYSeriesCollection();
        data20.addSeries(series20A);
        data20.addSeries(series20B);
        data20.addSeries(line20);
        JFreeChart plot20 = ChartFactory.createXYLineChart("20dB", null, null, data20, PlotOrientation.VERTICAL, false, false, false);

        XYSeriesCollection data30 = new XYSeriesCollection();
        data30.addSeries(series30A);
        data30.addSeries(series30B);
        data30.addSeries(line30);
        JFreeChart plot30 = ChartFactory.createXYLineChart("30dB", null, null, data30, PlotOrientation.VERTICAL, false, false, false);

        // A fixed y range of -1 to 1 on all four charts stops auto-ranging from rescaling between
        // updates. Values outside it are cut off at the chart edge.
        plot00.getXYPlot().getRangeAxis().setRange(-1, 1);
        plot10.getXYPlot().getRangeAxis().setRange(-1, 1);
        plot20.getXYPlot().getRangeAxis().setRange(-1, 1);
        plot30.getXYPlot().getRangeAxis().setRange(-1, 1);

        plot00.getXYPlot().getRangeAxis().setTickLabelsVisible(false);
        plot10.getXYPlot().getRangeAxis().setTickLabelsVisible(false);
        plot20.getXYPlot().getRangeAxis().setTickLabelsVisible(false);
        plot30.getXYPlot().getRangeAxis().setTickLabelsVisible(false);

        plot00.getXYPlot().getDomainAxis().setTickLabelsVisible(false);
        plot10.getXYPlot().getDomainAxis().setTickLabelsVisible(false);
        plot20.getXYPlot().getDomainAxis().setTickLabelsVisible(false);
        plot30.getXYPlot().getDomainAxis().setTickLabelsVisible(false);

        ChartPanel chart00 = new ChartPanel(plot00);
        ChartPanel chart10 = new ChartPanel(plot10);
        ChartPanel chart20 = new ChartPanel(plot20);
        ChartPanel chart30 = new ChartPanel(plot30);

        chart00.setDomainZoomable(false);
        chart00.setRangeZoomable(false);
        chart10.setDomainZoomable(false);
        chart10.setRangeZoomable(false);
        chart20.setDomainZoomable(false);
        chart20.setRangeZoomable(false);
        chart30.setDomainZoomable(false);
        chart30.setRangeZoomable(false);

        // Draw limits of 10 to 1000 pixels cover the 250 by 300 size, so each chart is drawn at
        // its real size instead of being scaled from the panel's default limits.
        chart00.setMinimumDrawHeight(10);
        chart00.setMaximumDrawHeight(1000);
        chart00.setMinimumDrawWidth(10);
        chart00.setMaximumDrawWidth(1000);
        chart10.setMinimumDrawHeight(10);
        chart10.setMaximumDrawHeight(1000);
        chart10.setMinimumDrawWidth(10);
        chart10.setMaximumDrawWidth(1000);
        chart20.setMinimumDrawHeight(10);
        chart20.setMaximumDrawHeight(1000);
        chart20.setMinimumDrawWidth(10);
        chart20.setMaximumDrawWidth(1000);
        chart30.setMinimumDrawHeight(10);
        chart30.setMaximumDrawHeight(1000);
        chart30.setMinimumDrawWidth(10);
        chart30.setMaximumDrawWidth(1000);

        // One renderer serves all four plots, drawing lines only with no point shapes, using
        // three-pixel round strokes. Series 0 is red, series 1 is blue and series 2 is black.
        BasicStroke s = new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        XYLineAndShapeRenderer r = new XYLineAndShapeRenderer(true, false);
        for (int i=0; i<3; i++) {
            r.setSeriesPaint(i, i == 0 ? Color.red : i == 1 ? Color.blue : Color.black);
            r.setSeriesStroke(i, s);
        }

        plot00.getXYPlot().setRenderer(r);
        plot10.getXYPlot().setRenderer(r);
        plot20.getXYPlot().setRenderer(r);
        plot30.getXYPlot().setRenderer(r);

        // The exclamation mark fixes each chart's size, and with no wrap constraint all four
        // charts stay in one row.
        panel.add(chart00, String.format("w %d!, h %d!", wPlot, hPlot));
        panel.add(chart10, String.format("w %d!, h %d!", wPlot, hPlot));
        panel.add(chart20, String.format("w %d!, h %d!", wPlot, hPlot));
        panel.add(chart30, String.format("w %d!, h %d!", wPlot, hPlot));

        panel.setOpaque(false);

        dialog.setContentPane(panel);
        dialog.setUndecorated(true);
        // Packing sizes the dialog to the charts so its width can be read for placement.
        dialog.pack();

        int w = dialog.getWidth();

        // Always on top and modeless, so the charts stay visible while the main window keeps
        // taking input.
        dialog.setAlwaysOnTop(true);
        dialog.setModalityType(Dialog.ModalityType.MODELESS);

        // place the dialog near the right edge of the main window
        int x = Gui.gui.getX() + Gui.gui.getWidth() - w - 20 - 2*border;
        int y = Gui.gui.getY() + hPlot + 50 + border;

        // Example: a main window at x = 100 with width 1400 and a packed width of 1000 gives x =
        // 100 + 1400 - 1000 - 20 - 20 = 460. In every case y is 360 pixels below the main window's
        // top.
        dialog.setLocation(x, y);

        dialog.setVisible(true);

    }

}
