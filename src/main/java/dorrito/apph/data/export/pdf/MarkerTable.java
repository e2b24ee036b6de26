/*
 * Builds one three-column marker table with larger padding and fonts, holding one row per marker:
 * its number, its frequency rounded to whole hertz, and its current value to one decimal.
 */
package dorrito.apph.data.export.pdf;

import dorrito.apph.config.language.Lang;
import dorrito.apph.data.export.pdf.BaseReport.KeyValueIdTable;
import dorrito.apph.data.marker.Marker;

import java.util.List;

public final class MarkerTable
{
	private final List<Marker> markers;
	
	public MarkerTable(List<Marker> markers)
	{
		this.markers = markers;
	}
	
	public KeyValueIdTable createTable() 
	{
		String title = Lang.get(Lang.Str.PLOT_BUTTON_MARKERS);
		KeyValueIdTable table = new KeyValueIdTable(title);
		// Set after the constructor, so the title cell keeps padding 2, while the rows and the
		// outer wrapping cell use 10.
		table.setPadding(10);
		table.setFontSizes(12, 10, 10);
		table.addColumnHeaders("ID", Lang.get(Lang.Str.UNIT_HZ), Lang.get(Lang.Str.UNIT_DBCPHZ));
		for (Marker marker : markers) 
		{
			table.addRow(marker.getNumberString(), String.format("%.0f", marker.getFrequency()), 
					String.format("%.1f", marker.getCurrentValue()));
		}
		return table;
	}
}
