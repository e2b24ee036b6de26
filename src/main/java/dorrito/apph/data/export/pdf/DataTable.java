/*
 * Turns an XY series of frequency and power values into PDF tables, one per decade band of the x
 * value. build groups the items by band, then makes a KeyValueTable for each band. Each table's
 * title shows the band limits, its unit header is chosen from that title, and its rows are evenly
 * thinned to a maximum count.
 */
package dorrito.apph.data.export.pdf;

import dorrito.apph.config.language.Lang;
import dorrito.apph.data.export.pdf.BaseReport.KeyValueTable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public final class DataTable
{
	/**
	 * Inclusive upper limits of the bands; any x above the last limit goes to an extra index equal
	 * to the array length.
	 */
	private static final double[] LIMITS = new double[] {0.1, 1, 10, 100, 1e3, 1e4, 1e5, 1e6, 1e7, 1e8};
	private final XYSeries fullData;
	
	public DataTable(XYSeries series)
	{
		fullData = series;
	}
	
	public List<KeyValueTable> build(int maximumNumberOfRows)
	{
		// Only bands that contain items get a table, and an empty series yields an empty list.
		final Map<Integer, List<XYDataItem>> groupedData = splitDataIntoGroups(fullData);
		return groupedData.entrySet().stream()
				.map(e -> createTable(e.getKey(), e.getValue(), maximumNumberOfRows))
				.collect(Collectors.toList());
	}

	private Map<Integer, List<XYDataItem>> splitDataIntoGroups(XYSeries series)
	{
		return IntStream.range(0, series.getItemCount())
				.mapToObj(series::getDataItem)
				.collect(Collectors.groupingBy(i -> getGroupIndex(i.getXValue())));
	}
	
	/**
	 * Example: x = 5e4 exceeds every limit from 0.1 to 1e4 and first fits under 1e5, giving index
	 * 6; x = 1e3 gives 4. Zero or negative x lands at 0, and NaN fails every comparison and lands
	 * at 10.
	 */
	private int getGroupIndex(double xValue)
	{
		for (int i = 0; i < LIMITS.length; i++) 
		{
			if (xValue <= LIMITS[i]) 
			{ 
				return i;									// 0 = Group 1, ... , 9 = Group 10
			}
		}
		return LIMITS.length;
	}
	
	private KeyValueTable createTable(int groupIndex, List<XYDataItem> data, int maximumNumberOfRows)
	{
		String title = createTitleForTable(groupIndex);
		KeyValueTable table = new KeyValueTable(title);
		String unit;
		// The unit follows the suffix that formatTableTitle produces. Index 5 gives "1k - 10k",
		// which contains "0k", so its unit is kHz. Indexes 0 and 1 contain "0." (or "0," under a
		// decimal-comma locale) and get millihertz, which matches how formatFrequency scales those
		// values.
		if (title.contains("0M")) 
		{
			unit = Lang.get(Lang.Str.UNIT_MHZ);
		}
		else if (title.contains("0k")) 
		{
			unit = Lang.get(Lang.Str.UNIT_KHZ);
		}
		else if (title.contains("0.") || title.contains("0,")) 
		{
			unit = Lang.get(Lang.Str.UNIT_MILLIHZ);
		}
		else
		{
			unit = Lang.get(Lang.Str.UNIT_HZ);
		}
		table.addColumnHeaders(unit, Lang.get(Lang.Str.UNIT_DBCPHZ));
		List<XYDataItem> reducedData = subsampleData(data, maximumNumberOfRows);
		reducedData.forEach(i -> table.addRow(formatFrequency(i.getXValue()), formatPower(i.getYValue())));
		return table;
	}
	
	private List<XYDataItem> subsampleData(List<XYDataItem> data, int maximumNumberOfRows) 
	{
		List<XYDataItem> result = new ArrayList<>();
		int totalSize = data.size();
		// When the data already fits, the same list is returned unchanged.
		if (totalSize <= maximumNumberOfRows) 
		{
			return data; 
		}
		// Picks evenly spaced indexes: 25 items with 10 rows give a ratio of 2.5 and indexes 0, 2,
		// 5, 7, 10, 12, 15, 17, 20, 22, all below totalSize. A maximum of 0 or less with non-empty
		// data yields no rows.
		double ratio = (double) totalSize / maximumNumberOfRows;
		for (int i = 0; i < maximumNumberOfRows; i++) 
		{
			int index = (int) Math.floor(i * ratio);
			result.add(data.get(index));
		}
		return result;
	}
	
	private String createTitleForTable(int groupIndex)
	{
		// Index 0 starts at 0.01 instead of 0, and Math.min keeps the extra index inside the
		// array.
		double lower = (groupIndex == 0) ? 0.01 : LIMITS[groupIndex-1];
		double upper = LIMITS[Math.min(groupIndex, LIMITS.length-1)];
		return formatTableLimits(lower, upper);
	}

	private String formatTableLimits(double lower, double upper)
	{
		return String.format("%s - %s", formatTableTitle(lower), formatTableTitle(upper));
	}
	
	/**
	 * Uses the default locale, so the decimal separator may be a comma. For example, 0.01 prints
	 * "0.01", 1 prints "1.0", 1e3 prints "1k", 1e5 prints "100k" and 1e6 prints "1M".
	 */
	private String formatTableTitle(double x)
	{
		if (x <= 1e-2) 
		{
			return String.format("%.2f", x);
		}
		if (x <= 1e0) 
		{
			return String.format("%.1f", x);
		}
		if (x <= 1e1) 
		{
			return String.format("%.0f", x);
		}
		if (x <= 1e2) 
		{
			return String.format("%.0f", x);
		}
		if (x <= 1e3) 
		{
			return String.format("%.0fk", x/1e3);
		}
		if (x <= 1e5)
		{
			return String.format("%.0fk", x/1e3);
		}
		return String.format("%.0fM", x/1e6);
	}
	
	/**
	 * Scales the value to the band's unit. Up to 0.1 it is multiplied by 1000 with one decimal
	 * (0.05 gives "50.0"), and up to 1 it is multiplied by 1000 with none. Up to 1e3 it stays as
	 * is, up to 1e6 it is divided by 1e3 (2.5e4 gives "25.00"), and above that it is divided by
	 * 1e6.
	 */
	private String formatFrequency(double frequency) 
	{
		if (frequency <= 1e-1) 
		{
			return new DecimalFormat("0.0").format(frequency * 1e3); 
		}
		if (frequency <= 1e0) 
		{
			return new DecimalFormat("0").format(frequency * 1e3); 
		}
		if (frequency <= 1e3) 
		{
			return new DecimalFormat("0.00").format(frequency); 
		}
		if (frequency <= 1e6) 
		{
			return new DecimalFormat("0.00").format(frequency/1e3); 
		}
		return new DecimalFormat("0.00").format(frequency/1e6);
	}
	
	private String formatPower(double power)
	{
		return String.format("%.1f", power);
	}
}
