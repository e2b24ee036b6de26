/*
 * Builds a PDF report titled with the additive phase-noise mode label from the plot panel's chart
 * and the current dataset. run builds page one and then page two, and closes the document before
 * opening the file. Page one holds the measurement text groups and the marker and spur tables,
 * then the chart image on a landscape page. The chart image comes from a ReportChartPanel whose
 * print callback draws an info label, marker glyphs and spur numbers over the data area, turning
 * data values into pixels through the plot's axes. Page two is a table of the dataset's full data.
 */
package dorrito.apph.data.export.pdf;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;

public class AmplitudeNoiseReport extends BaseReport  {

    public AmplitudeNoiseReport(File file, PlotPanel plot) {
        super(file, REPORT_TITLE, plot);
    }

    /**
     * The static initializer runs before any constructor, so this title is already set when the
     * constructor passes it to super; the language strings are read once, when the class loads.
     */
    private static final String REPORT_TITLE = String.format("%s %s - %s",
            OEMManager.getMeasurementTitle(), Lang.get(Lang.Str.SAVE_REPORT), Lang.get(Lang.Str.MODE_ADDITIVE_PHASENOISE));

    @Override
    public void run() {
        // The document is closed even if building a page fails; the PDF is opened only after it is closed.
        try {
            createPage1();
            createPage2();
        } finally {
            document.close();
        }
        openPDF();
    }

    /**
     * The chart goes between the landscape and portrait page switches, so the tables before it and
     * page two after it are kept off the chart's page.
     */
    private void createPage1() {

        addSectionTitle(Lang.get(Lang.Str.SAVE_MEASUREMENT));

        TextGroup.addToDocument(document, getDutInformation(), getMeasureParamInfo());

        MarkerTable markerTable = new MarkerTable(plotPanel.getMarkers());
        SpurTable spurTable = new SpurTable(plotPanel.getChartPanel().getSpurList());
        // Markers come from the plot panel and spurs from its chart panel; both tables are passed
        // in one call.
        KeyValueIdTable.addToDocument(document, List.of(markerTable.createTable(), spurTable.createTable()));

        nextPageLandscape();

        // Plot Chart
        addImage(getPlotChart().createImage());

        nextPagePortrait();
    }

    private ReportChartPanel getPlotChart() {
        // Wraps the live chart at its current on-screen size, so the image has the layout shown in
        // the GUI.
        ReportChartPanel reportChartPanel = new ReportChartPanel(plotPanel.getChartPanel().getChart(), plotPanel.getChartPanel().getSize());

        // The overlays are drawn in this order, so spur numbers paint over marker glyphs and
        // markers paint over the info label; each reads the data area when it runs.
        reportChartPanel.SetPrintCallback(g2 -> {
            drawInfoLabel(g2, reportChartPanel.getScreenDataArea());
            drawMarkers(g2, reportChartPanel.getScreenDataArea());
            drawSpurNumbers(g2, reportChartPanel.getScreenDataArea());
        });

        return reportChartPanel;
    }

    private void drawInfoLabel(Graphics2D g2, Rectangle2D screenDataArea) {

        // The baseline is 3 px above the data area's top and 2 px in from its left, so the text
        // sits in the margin above the plot.
        int xPos = (int) (screenDataArea.getX() + 2);
        int yPos = (int) (screenDataArea.getY() - 3);
        // Saved and restored at the end so the bold 16 pt font does not carry into the later
        // overlays.
        Font bkp = g2.getFont();

        String s = "";

        g2.setColor(Color.BLACK);
        g2.setStroke(new BasicStroke(1));

        g2.setFont(g2.getFont().deriveFont(Font.BOLD, 16));

        // A null field prints as empty, except the GUI version, which prints as "-"; e.g. no
        // timestamp, description "X", serial "1" and firmware "2" give " - X 1 (v2) - GUI v-".
        s = String.format("%s",
                          dataset.getMeasurementInfo().timeStamp == null ?
                          "" :
                          dataset.getMeasurementInfo().timeStamp);
        s += String.format(" - %s %s (v%s)",
                           dataset.getMeasurementInfo().deviceDescription == null ?
                           "" :
                           dataset.getMeasurementInfo().deviceDescription,
                           dataset.getMeasurementInfo().deviceSerial == null ?
                           "" :
                           dataset.getMeasurementInfo().deviceSerial,
                           dataset.getMeasurementInfo().deviceFW == null ?
                           "" :
                           dataset.getMeasurementInfo().deviceFW);
        s += String.format(" - GUI v%s",
                           dataset.getMeasurementInfo().guiVersion == null ?
                           "-" :
                           dataset.getMeasurementInfo().guiVersion);
        g2.drawString(s, xPos, yPos);


        g2.setFont(bkp);
    }

    /**
     * A marker is drawn only when its frequency lies within the domain axis's current range
     * (bounds included), it is in range, and it is shown. Each one gets its number below the
     * point, a dot, a triangle above it, and its value string above the point, or below it near
     * the top edge. The font set here is not restored afterwards.
     */
    private void drawMarkers(Graphics2D g2, Rectangle2D screenDataArea) {
        final XYPlot plot = plotPanel.getChartPanel().getChart().getXYPlot();

        final Range freqRange = plot.getDomainAxis().getRange();
        final FontMetrics fontMetrics = g2.getFontMetrics();

        // Text
        g2.setFont(g2.getFont().deriveFont(Font.PLAIN, 20));

        // Loop over markers
        plotPanel.getMarkers().forEach(m -> {

            // Marker outside frequency range of axis
            if (m.getFrequency() < freqRange.getLowerBound())
                return;
            if (m.getFrequency() > freqRange.getUpperBound())
                return;

            // Marker in Range
            if (!m.isInRange())
                return;

            // Marker Visible ?
            if (!m.isShowMarker())
                return;

            // Position x,y in screen space
            int x = (int) plot.getDomainAxis()
                              .valueToJava2D(m.getFrequency(),
                                             screenDataArea,
                                             plot.getDomainAxisEdge());
            // Screen y grows downward, so "above the point" means a smaller y.
            int y = (int) plot.getRangeAxis().valueToJava2D(m.getCurrentValue(),
                                                            screenDataArea,
                                                            plot.getRangeAxisEdge());

            // Marker size
            int ms=3;
            // With ms = 3, s is 24 px and the dot is a 6 × 6 oval centred on the point. The
            // triangle's tip is at (int)(y - 3.15), e.g. 96 for y = 100. Its base runs from x - 8
            // to x + 8 at y - 24, because 24 * 4 / 11 = 8 in integer division.
            int s = 8 * ms;

            // Text to display
            String strText = String.format("%d", m.number);
            int strWidth = fontMetrics.stringWidth(strText);
            int strHeight = fontMetrics.getAscent();
            int strDescent = fontMetrics.getDescent();

            // Center text
            int textX = x - strWidth / 2;
            // The number's baseline is one line height below the point, so the label hangs under
            // the dot.
            int textY = y + fontMetrics.getHeight();

            // Box bg
            g2.setColor(new Color(1, 1, 1, 0.5f));
            // All arguments widen to float, so this is full white at 50 % alpha; the box reaches 5
            // px past the text on each side and spans ascent plus descent.
            g2.fillRect(textX - 5, textY - strHeight, strWidth + 10, strHeight + strDescent);

            // Text
            g2.setColor(Color.BLACK);
            g2.drawString(strText, textX, textY);

            // Dot
            int dotX = (x - ms);
            int dotY = (y - ms);
            int dotWidth = 2 * ms;
            int dotHeight = 2 * ms;
            g2.fillOval(dotX, dotY, dotWidth, dotHeight);

            // Triangle above point
            Polygon arrowHead = new Polygon();
            arrowHead.addPoint(x, (int) (y - 3 - ms*0.05));
            arrowHead.addPoint(x - s * 4 / 11, y - s);
            arrowHead.addPoint(x + s * 4 / 11, y - s);
            g2.fill(arrowHead);

            // Display Value String
            strText = m.getValueString();
            strWidth = g2.getFontMetrics().stringWidth(strText);
            textX = x - strWidth / 2;
            // The value baseline sits 36 px (s * 1.5) above the point.
            textY = (int) (y - s * 1.5f);

            // if value string outside -> show below point instead
            if ((textY - strHeight) < 10)
                textY = (int) (y + s * 1.5f);

            // Box bg
            g2.setColor(new Color(1, 1, 1, 0.5f));
            g2.fillRect(textX - 5, textY - strHeight, strWidth + 10, strHeight + strDescent);

            g2.setColor(Color.BLACK);
            g2.drawString(m.getValueString(), textX, textY);

        });

    }

    /**
     * Each spur is labelled with its 1-based list index at its frequency and peak level. The level
     * is read in the unit configured for spurs and placed on the range axis as is.
     */
    private void drawSpurNumbers(Graphics2D g2, Rectangle2D screenDataArea) {
        // Because drawMarkers runs first in the callback and leaves its plain 20 pt font set,
        // these metrics are for that font.
        FontMetrics fontMetrics = g2.getFontMetrics();

        JFreeChart chart = plotPanel.getChartPanel().getChart();
        List<Spur2> spurs = plotPanel.getChartPanel().getSpurList();

        ISample.eUnit unit = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;

        for (int i = 0; i < spurs.size(); i++) {
            String number = String.format("%d", i + 1);
            Spur2 spur = spurs.get(i);
            double level = spur.getPeakValue(false, unit);

            // Position x,y in screen space
            int xPos = (int) chart.getXYPlot()
                                  .getDomainAxis()
                                  .valueToJava2D(spur.getSpurFrequency(),
                                                 screenDataArea,
                                                 chart.getXYPlot().getDomainAxisEdge());
            int yPos = (int) chart.getXYPlot()
                                  .getRangeAxis()
                                  .valueToJava2D(level, screenDataArea, chart.getXYPlot().getRangeAxisEdge());

            int numberWidth = fontMetrics.stringWidth(number);
            int numberHeight = fontMetrics.getAscent();
            int numberDescent = fontMetrics.getDescent();

            // center text
            xPos -= (numberWidth / 2);
            // The box's top is one line height above the peak, and the number's baseline is at the
            // box's bottom edge.
            yPos -= fontMetrics.getHeight();

            // Box bg
            g2.setColor(new Color(1, 1, 1, 0.5f));
            // Only an outline is drawn here, in translucent white, not a filled box as for
            // markers.
            g2.drawRect(xPos, yPos, numberWidth, numberHeight + numberDescent);

            // Number
            g2.setColor(Color.BLUE);
            g2.drawString(number, xPos, yPos + numberHeight + numberDescent);
        }

        // Resets the colour so nothing drawn later inherits the blue.
        g2.setColor(Color.BLACK);
    }

    private TextGroup getDutInformation() {
        String description = Lang.get(Lang.Str.PLOT_BUTTON_DUTINFO);

        TextGroup textGroup = new TextGroup(description);
        textGroup.addRow(Lang.get(Lang.Str.SAVE_SELECTEDTRACE), dataset.getName());
        // As in the chart label, a missing timestamp prints as empty text.
        textGroup.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_DATE),
                         dataset.getMeasurementInfo().timeStamp == null ?
                         "" :
                         dataset.getMeasurementInfo().timeStamp.toString());
        textGroup.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_DUTFREQ),
                         Helper.freq2StrPrec(dataset.getMeasurementInfo().fC, 6));
        textGroup.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_DUTPOW), formatPower());
        return textGroup;
    }

    /**
     * When pulsed mode is on in the global config, the power shows the localized "not available"
     * text; otherwise p is printed to one decimal with the dBm unit, e.g. 3.14159 becomes "3.1".
     */
    private String formatPower() {
        if (ConfigManager.getConfig().isPulsedEnabled())
            return Lang.get(Lang.Str.DIALOG_DATASETTOOLTIP_NA);

        return String.format("%.1f %s",
                             dataset.getMeasurementInfo().p,
                             Lang.get(Lang.Str.UNIT_DBM));
    }

    private TextGroup getMeasureParamInfo() {
        String desc = Lang.get(Lang.Str.SAVE_MEASPARAMS);

        TextGroup t = new TextGroup(desc);

        t.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_KPHI), formatKphi());
        t.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_TUNESLOPE), formatTuneSlope());
        t.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_PLLBW), formatPllBw());
        t.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_CORR), String.valueOf(dataset.getMeasurementInfo().corr));
        // The reference must be non-null here, or the call throws; the mode prints through its
        // string form.
        t.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_REF), String.valueOf(dataset.getMeasurementInfo().reference.getReferenceMode()));


        // The shift row appears only for a non-zero shift, e.g. -3.04 prints as "-3.0" with the dB
        // unit.
        if(dataset.getShiftDB() != 0) {
            t.addRow(Lang.get(Lang.Str.DIALOG_DATASETTOOLTIP_SHIFT),
                    String.format("%.1f %s",
                            dataset.getShiftDB(),
                            Lang.get(Lang.Str.UNIT_DB)));
        }

        return t;
    }

    /**
     * Prints the A and B values to three decimals, e.g. 0.5 and 0.25 give "0.500 / 0.250" followed
     * by the volt/radian unit.
     */
    private String formatKphi() {
        return String.format("%.3f / %.3f %s/%s",
                             dataset.getMeasurementInfo().kPhiA,
                             dataset.getMeasurementInfo().kPhiB,
                             Lang.get(Lang.Str.UNIT_VOLT),
                             Lang.get(Lang.Str.UNIT_RADIAN));
    }

    private String formatTuneSlope() {
        // Rounds both tune slopes to whole numbers, e.g. 1234.6 becomes "1235".
        return String.format("%.0f / %.0f %s/%s",
                             dataset.getMeasurementInfo().sensA,
                             dataset.getMeasurementInfo().sensB,
                             Lang.get(Lang.Str.UNIT_HZ),
                             Lang.get(Lang.Str.UNIT_VOLT));
    }

    private String formatPllBw() {
        return String.format("%.1f %s",
                             dataset.getMeasurementInfo().fBW,
                             Lang.get(Lang.Str.UNIT_HZ));
    }

    private void createPage2() {
        addSectionTitle(Lang.get(Lang.Str.SAVE_ANTABLE));

        // The table is built from the dataset's full data, and its items are added to the document
        // in one call.
        DataTable table = new DataTable(dataset.getFullData());
        List items = table.build(56);

        KeyValueTable.addToDocument(document, items);
    }

}
