/*
 * Builds the report's spur table with one row per spur in list order. Rows are numbered from 1 and
 * show the frequency in Hz and the peak value in the configured spur unit.
 */
package dorrito.apph.data.export.pdf;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.spur.Spur2;

import java.util.List;

public class SpurTable {
    /**
     * Read from the configuration once when the table is created, so later configuration changes
     * do not affect this instance.
     */
    private final ISample.eUnit spurUnit = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;
    private final List<Spur2>   spurList;

    public SpurTable(List<Spur2> spurList) {
        this.spurList = spurList;
    }

    public BaseReport.KeyValueIdTable createTable() {
        String title = Lang.get(Lang.Str.PLOT_BUTTON_SPURS);
        var    table = new BaseReport.KeyValueIdTable(title);
        table.setPadding(10f);
        table.setFontSizes(12, 10, 10);
        table.addColumnHeaders("ID", ISample.eUnit.Hz.toString(), spurUnit.toString());
        // Example: the third spur at 1234.6 Hz with a peak of −85.27 gives the row "3", "1235",
        // "−85.3".
        for (int i = 0; i < spurList.size(); i++) {
            var spur = spurList.get(i);
            table.addRow(String.valueOf(i + 1),
                         String.format("%.0f", spur.getSpurFrequency()),
                         String.format("%.1f", spur.getPeakValue(false, spurUnit)));
        }
        return table;
    }

}
