/*
 * Writes the PDF report for a transient (burst) measurement from the dataset and plot panel
 * inherited from BaseReport. The first section lists the measurement parameters and puts a styled
 * copy of the plot on its own landscape page. The second section returns to portrait and holds the
 * full data table. run builds both sections, always closes the document, and then opens the PDF.
 */
package dorrito.apph.data.export.pdf;

import dorrito.apph.config.language.Lang;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;

import java.io.File;

public class TransientReport extends BaseReport {
    /**
     * Built once, when the class is initialized, from the language and OEM title in effect at that
     * moment.
     */
    private static final String REPORT_TITLE =
            String.format("%s %s - %s",
                          OEMManager.getMeasurementTitle(),
                          Lang.get(Lang.Str.SAVE_REPORT),
                          Lang.get(Lang.Str.TRAN_SUBTAB_BURST));

    public TransientReport(File file, PlotPanel plotPanel) {
        super(file, REPORT_TITLE, plotPanel);
    }

    @Override
    public void run() {
        try {
            createPage1();
            createPage2();
        }
        finally {
            // The document is closed even if building a page throws; the PDF is opened only after it is closed.
            document.close();
        }
        // Only reached if both pages were built; otherwise the exception propagates after the
        // document has been closed.
        openPDF();
    }

    private void createPage1() {
        // Measurement Information
        addSectionTitle(Lang.get(Lang.Str.SAVE_MEASUREMENT));
        var group = new TextGroup(Lang.get(Lang.Str.SAVE_MEASPARAMS));
        // The shift row is left out when the shift is exactly zero.
        if (dataset.getShiftDB() != 0) {
            group.addRow(Lang.get(Lang.Str.DIALOG_DATASETTOOLTIP_SHIFT),
                         String.format("%.1f %s", dataset.getShiftDB(), Lang.get(Lang.Str.UNIT_DB)));
        }
        group.addRow(Lang.get(Lang.Str.SAVE_SELECTEDTRACE), dataset.getName());
        // The target frequency is formatted with a precision argument of 6.
        group.addRow(Lang.get(Lang.Str.SAVE_TARGETFREQ),
                     Helper.freq2StrPrec(dataset.getMeasurementInfo().fC, 6));
        TextGroup.addToDocument(document, group);
        // Transient Plot
        nextPageLandscape();
        addImage(new ReportChartPanel(plotPanel.getChartPanel().getChart(),
                                      plotPanel.getChartPanel().getSize()).createImage());
        nextPagePortrait();
    }

    private void createPage2() {
        // Transient
        addSectionTitle(Lang.get(Lang.Str.TRAN_SUBTAB_TRAN));
        var dataTable = new DataTable(dataset.getFullData());
        // The table is built from the dataset's full data, not a reduced set.
        KeyValueTable.addToDocument(document, dataTable.build(56));
    }
}
