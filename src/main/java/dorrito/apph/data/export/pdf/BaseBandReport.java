/*
 * Builds a PDF report for the FFT analyzer mode. Page one holds the current chart image at its
 * on-screen size with no overlays, and page two holds a table of the dataset's full data. run
 * closes the document even when a page fails, then opens the file.
 */
package dorrito.apph.data.export.pdf;

import dorrito.apph.config.language.Lang;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.security.OEMManager;

import java.io.File;
import java.util.List;

public class BaseBandReport extends BaseReport {

    public BaseBandReport(File file, PlotPanel plot) {
        super(file, REPORT_TITLE, plot);
    }

    private static final String REPORT_TITLE = String.format("%s %s - %s",
            OEMManager.getMeasurementTitle(), Lang.get(Lang.Str.SAVE_REPORT), Lang.get(Lang.Str.MODE_FFT_ANALYZER));

    @Override
    public void run() {
        // The document is closed even when a page fails; the PDF is opened only after it is closed.
        try {
            createPage1();
            createPage2();
        } finally {
            document.close();
        }
        openPDF();
    }

    private void createPage1() {

        addSectionTitle(Lang.get(Lang.Str.SAVE_MEASUREMENT));

        // Plot Chart
        addImage(new ReportChartPanel(plotPanel.getChartPanel().getChart(), plotPanel.getChartPanel().getSize()).createImage());


        // Uses a plain page break with no orientation switch, unlike the phase-noise report.
        nextPage();
    }

    private void createPage2() {
        addSectionTitle(Lang.get(Lang.Str.SAVE_PNTABLE));

        DataTable table = new DataTable(dataset.getFullData());
        List items = table.build(56);

        KeyValueTable.addToDocument(document, items);
    }
}
