/*
 * Builds a landscape A4 PDF report with iText. The constructor opens the document with a centred
 * title header and a page-numbered footer. Callers then add headings, a centred image and tables,
 * and call close to finish the file. The table factories return PdfPTable objects that are not yet
 * in the document, so the caller places them, for example through addTablesSideBySide, which wraps
 * several tables into one borderless row. Marker, spur and numeric tables read their rows from a
 * PlotPanel; the numeric tables group the selected dataset's points into seven frequency ranges
 * and thin each range to at most 30 rows.
 */
package dorrito.apph.data.export.pdf;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.ISample;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.security.OEMManager;
import dorrito.cm.log.Logger;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jfree.data.xy.XYDataItem;

public class PdfGenerator implements Closeable {
    
    private static final Font FONT_HEADLINE = FontFactory.getFont(FontFactory.HELVETICA, 14, Font.BOLD);
    private static final Font FONT_TITLE = FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD);
    
    /**
     * Package-private, like the small and bold fonts below, so other classes in this package can
     * style cells to match.
     */
    static final Font FONT_DEFAULT = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL);
    
    static final Font FONT_SMALL = FontFactory.getFont(FontFactory.HELVETICA, 8, Font.NORMAL);
    
    static final Font FONT_BOLD = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD);
    
	private final Document document;
	
	/**
	 * Only the constructor uses the writer: it binds the document to the output file and sets
	 * leading and image ordering.
	 */
	private final PdfWriter writer;
	
	/**
	 * The FileOutputStream is opened here, so an unwritable path fails in the constructor with an
	 * IOException before any content exists.
	 */
	public PdfGenerator(String fileName, String title) throws DocumentException, IOException {
		document = new Document(PageSize.A4.rotate());
		// iText takes the margins as left, right, top and bottom, so the inner margin is 36 pt and
		// the outer one 72 pt.
		document.setMargins(36, 72, 15, 15);  // ohne head/footer
		document.setMarginMirroring(true); // margins mirrored on alternating pages
		writer = PdfWriter.getInstance(document, new FileOutputStream(fileName));
		writer.setInitialLeading(16);
		// Images are placed strictly in call order, instead of iText holding back an image that
		// does not fit while later text moves up onto the current page.
		writer.setStrictImageSequence(true);
		// The header and footer are set before open so the first page already carries them; iText
		// applies header changes made after open only from the next page.
		addHeader(title);
		document.open();
		document.addCreationDate();
		document.addAuthor(OEMManager.getCompanyName());
	}
	
    /**
     * The header repeats the title on every page without a page number. The footer is built with
     * true, so it shows only the running page number, right-aligned with no border or padding.
     */
    private void addHeader(String title) throws DocumentException {
        HeaderFooter header = new HeaderFooter(new Phrase(title), false);
        header.setAlignment(Element.ALIGN_CENTER);
        document.setHeader(header);

        HeaderFooter footer = new HeaderFooter(true);
        footer.setPadding(0);
        footer.setAlignment(Element.ALIGN_RIGHT);
        footer.setBorder(Rectangle.NO_BORDER);
        document.setFooter(footer);
    }
	
	public void addTitle(String title) throws DocumentException {
		Paragraph paragraph = new Paragraph(title, FONT_HEADLINE);
		paragraph.setSpacingAfter(10);
		document.add(paragraph);
	}

	/**
	 * Scales the image to 43.2 % and pins it at an absolute position that centres it on the
	 * landscape page, ignoring the margins. For example, a 1000 by 600 image becomes 432 by 259.2
	 * pt and lands at x = (842 - 432) / 2 = 205, y = (595 - 259.2) / 2 = 167.9.
	 */
	public void addImage(String path) throws DocumentException, IOException {
        Image image = Image.getInstance(path);
        image.setAlignment(Image.TEXTWRAP);
        image.scalePercent(43.2f);
        image.setAbsolutePosition(
            (PageSize.A4.rotate().getWidth() - image.getScaledWidth()) / 2,
            (PageSize.A4.rotate().getHeight() - image.getScaledHeight()) / 2
        );
        document.add(image);
    }

	/**
	 * The outer table is built from a column count, so every nested table gets an equal share of
	 * the width. A null or empty list is rejected rather than producing an empty row.
	 */
	public void addTablesSideBySide(List<PdfPTable> tables) throws DocumentException {
        if (tables == null || tables.isEmpty()) {
            throw new DocumentException("No tables provided");
        }

        // Create a new table with one row and the number of columns equal to the number of tables
        PdfPTable mainTable = new PdfPTable(tables.size());
        mainTable.setWidthPercentage(100);

        // Add each table as a cell in the main table
        for (int i = 0; i < tables.size(); i++) {
            PdfPCell cell = new PdfPCell(tables.get(i));
            cell.setPaddingRight(i < tables.size() - 1 ? 10f : 0f); // Add padding between tables except for the last one
            cell.setBorder(Rectangle.NO_BORDER);
            mainTable.addCell(cell);
        }

        // Add the main table to the document
        document.add(mainTable);
    }

    /**
     * Create a table for the PDF
     *
     * @param data  data to add to table; every entry in the array represents a row
     * */
    public PdfPTable createTable(String title, String[][] data) throws DocumentException {
        // The column count comes from the first row, so an empty array leaves nothing to size the
        // table by. BadElementException is a subtype of DocumentException.
        if (data.length == 0) {
            throw new BadElementException("No data to add to table " + title);
        }
        // PdfPTable fills cells left to right and starts a new row after data[0].length cells, so
        // each inner array becomes one row when it has that many entries.
        PdfPTable table = new PdfPTable(data[0].length);

        // Header
        PdfPCell header = new PdfPCell(new Paragraph(title, FONT_TITLE));
        // The title cell spans every column, so it forms the table's first row on its own.
        header.setColspan(data[0].length);
        header.setBorder(Rectangle.NO_BORDER);
        table.addCell(header);

        // Data
        for (String[] row : data) {
            for (String cell : row) {
                PdfPCell pdfCell = new PdfPCell(new Paragraph(cell, FONT_DEFAULT));
                pdfCell.setBorder(Rectangle.NO_BORDER);
                table.addCell(pdfCell);
            }
        }
        return table;
    }

    /**
     * Create a marker table for the PDF
     *
     * @param plotPanel plotPanel containing markers
     * */
    public PdfPTable createMarkerTable(PlotPanel plotPanel) throws DocumentException {
        // Returns null instead of an empty table, so callers must check the result before placing
        // it.
        if (plotPanel.getMarkers().isEmpty()) {
            Logger.warning("No markers to add");
            return null;
        }
        // Two columns with relative widths 0.5 and 0.4, which is about 56 % and 44 % of the table
        // width.
        PdfPTable table = new PdfPTable(new float[] { 0.5f, 0.4f });

        // Header
        PdfPCell header = new PdfPCell(new Paragraph(Lang.get(Lang.Str.PLOT_BUTTON_MARKERS), FONT_TITLE));
        header.setColspan(2);
        header.setBorder(Rectangle.NO_BORDER);
        table.addCell(header);

        // Data
        PdfPCell frequency = new PdfPCell(new Paragraph(Lang.get(Lang.Str.UNIT_HZ), FONT_BOLD));
        PdfPCell value = new PdfPCell(new Paragraph(Lang.get(Lang.Str.UNIT_DBCPHZ), FONT_BOLD));
        Color color = new Color(0, 150, 200);
        frequency.setHorizontalAlignment(Element.ALIGN_RIGHT);
        frequency.setBackgroundColor(color);
        frequency.setPadding(2);
        value.setHorizontalAlignment(Element.ALIGN_CENTER);
        value.setBackgroundColor(color);
        value.setPadding(2);
        table.addCell(frequency);
        table.addCell(value);
        for (Marker marker : plotPanel.getMarkers()) {
            double freq = marker.getFrequency();
            double val = marker.getCurrentValue();
            // %,.1f adds the locale's grouping separators; for example, 12345.67 prints as
            // 12,345.7 in an English locale.
            PdfPCell freqCell = new PdfPCell(new Paragraph(String.format("%,.1f", freq), FONT_DEFAULT));
            freqCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            freqCell.setVerticalAlignment(Element.ALIGN_CENTER);

            PdfPCell valCell = new PdfPCell(new Paragraph(String.format("%.1f", val), FONT_DEFAULT));
            valCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            valCell.setVerticalAlignment(Element.ALIGN_CENTER);

            table.addCell(freqCell);
            table.addCell(valCell);
        }
        return table;
    }

    public PdfPTable createSpursTable(PlotPanel plotPanel) {
        // The displayed spur list is fetched here only to test for emptiness and fetched again
        // below; when nothing is displayed, null is returned.
        if (plotPanel.getCurrentDisplayedSpurList(10).isEmpty()) {
            Logger.warning("No spurs to add");
            return null;
        }

        // The configured spur unit sets the sort key, the value column and, through toString, that
        // column's header. In the sort, reversed() applies only to the peak-minus-replacement
        // comparator, so ties fall back to ascending frequency. For example, differences of 12, 12
        // and 8 at 3 kHz, 1 kHz and 2 kHz come out ordered 1 kHz, 3 kHz, 2 kHz, and only the first
        // 28 spurs are kept.
        ISample.eUnit unit = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;
        // Limit spurs to 28, sort by peak value minus replacement (descending) then by frequency (ascending)
        List<Spur2> spurs = plotPanel.getCurrentDisplayedSpurList(10)
            .stream()
            .sorted(Comparator
                .comparingDouble((Spur2 e) -> (e.getPeakValue(false, unit) - e.getReplacement())).reversed()
                .thenComparingDouble(Spur2::getSpurFrequency))
            .limit(28)
            .toList();

        PdfPTable table = new PdfPTable(new float[] { 0.5f, 0.4f });

        // Header
        PdfPCell header = new PdfPCell(new Paragraph(Lang.get(Lang.Str.PLOT_BUTTON_SPURS), FONT_TITLE));
        header.setColspan(2);
        header.setBorder(Rectangle.NO_BORDER);
        table.addCell(header);

        // Data
        PdfPCell frequency = new PdfPCell(new Paragraph(Lang.get(Lang.Str.UNIT_HZ), FONT_BOLD));
        PdfPCell value = new PdfPCell(new Paragraph(unit.toString(), FONT_BOLD));
        Color color = new Color(0, 150, 200);
        frequency.setHorizontalAlignment(Element.ALIGN_RIGHT);
        frequency.setBackgroundColor(color);
        frequency.setPadding(2);
        value.setHorizontalAlignment(Element.ALIGN_CENTER);
        value.setBackgroundColor(color);
        value.setPadding(2);
        table.addCell(frequency);
        table.addCell(value);
        for (Spur2 spur : spurs) {
            double freq = spur.getSpurFrequency();
            double val = spur.getPeakValue(false, unit);
            // %.0f prints whole hertz with no grouping, unlike the marker table's grouped
            // one-decimal format.
            PdfPCell freqCell = new PdfPCell(new Paragraph(String.format("%.0f", freq), FONT_DEFAULT));
            freqCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            freqCell.setVerticalAlignment(Element.ALIGN_CENTER);

            PdfPCell valCell = new PdfPCell(new Paragraph(String.format("%.1f", val), FONT_DEFAULT));
            valCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            valCell.setVerticalAlignment(Element.ALIGN_CENTER);

            table.addCell(freqCell);
            table.addCell(valCell);
        }
        return table;
    }
    /**
     * Create the numeric tables of the selected dataset for the PDF
     *
     * @param plotPanel plotPanel containing datasets
     * */
    public List<PdfPTable> createNumericTables(PlotPanel plotPanel) throws DocumentException {
        // getNumericData returns one list per frequency range in ascending order, and titles[i]
        // labels list i, so the two must keep the same length and order.
        List<List<String[]>> structuredData = getNumericData(plotPanel);

        String[] titles = { "0.1 - 50", "50 - 500", "500 - 5k", "5k - 50k", "50k - 500k", "500k - 5M", "5M - 50M" };

        // A range without points yields null from createNumericPdfTable, so the result keeps one
        // slot per range and may contain nulls.
        return IntStream.range(0, structuredData.size())
            .mapToObj(i -> createNumericPdfTable(structuredData.get(i), titles[i]))
            .collect(Collectors.toList());
    }

    /**
     * Each row must hold at least two strings, the frequency first and then the value, already
     * formatted by getNumericData and printed here in the small font.
     */
    private PdfPTable createNumericPdfTable(List<String[]> data, String title) throws DocumentException {
        if (data.isEmpty()) {
            Logger.warning("No data in table");
            return null;
        }
        PdfPTable table = new PdfPTable(new float[] { 0.5f, 0.4f });

        // Header
        PdfPCell header = new PdfPCell(new Paragraph(title, FONT_BOLD));
        header.setColspan(2);
        header.setBorder(Rectangle.NO_BORDER);
        header.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(header);

        // Column headers
        PdfPCell frequency = new PdfPCell(new Paragraph(Lang.get(Lang.Str.UNIT_HZ), FONT_DEFAULT));
        PdfPCell value = new PdfPCell(new Paragraph(Lang.get(Lang.Str.UNIT_DBCPHZ), FONT_DEFAULT));
        Color color = new Color(0, 150, 200);
        frequency.setHorizontalAlignment(Element.ALIGN_RIGHT);
        frequency.setPadding(2);
        frequency.setBackgroundColor(color);
        value.setHorizontalAlignment(Element.ALIGN_CENTER);
        value.setBackgroundColor(color);
        value.setPadding(2);
        table.addCell(frequency);
        table.addCell(value);

        // Data
        for (String[] row : data) {
            PdfPCell freqCell = new PdfPCell(new Paragraph(row[0], FONT_SMALL));
            freqCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            freqCell.setVerticalAlignment(Element.ALIGN_CENTER);

            PdfPCell valCell = new PdfPCell(new Paragraph(row[1], FONT_SMALL));
            valCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            valCell.setVerticalAlignment(Element.ALIGN_CENTER);

            table.addCell(freqCell);
            table.addCell(valCell);
        }

        return table;
    }

    /**
     * The cast is unchecked because XYSeries.getItems returns a raw List.
     */
    @SuppressWarnings("unchecked")
    private List<List<String[]>> getNumericData(PlotPanel plotPanel) {
        // These are the upper bounds of the seven ranges; the last one comes from the device that
        // ConnectionHandler currently reports.
        double[] thresholds = { 50, 500, 5_000, 50_000, 500_000, 5_000_000, ConnectionHandler.getCurrentDevice().getOffsetMax() };

        // One empty list is created per range up front, so every index i exists before points are
        // sorted into the ranges.
        List<List<String[]>> structuredData = new ArrayList<>(thresholds.length);
        for (int i = 0; i < thresholds.length; i++) {
            structuredData.add(new ArrayList<>());
        }

        // Populate structuredData based on thresholds
        for (XYDataItem value : (List<XYDataItem>) plotPanel.getSelectedDataset().getFullData().getItems()) {
            for (int i = 0; i < thresholds.length; i++) {
                // A point goes into the first range whose upper bound it is strictly below and
                // whose previous bound it is strictly above. For example, x = 120 fails 120 < 50
                // and then passes 120 < 500 and 120 > 50, so it lands in range 1.
                if (value.getXValue() < thresholds[i] &&(i == 0 || value.getXValue() > thresholds[i - 1])) {
                    structuredData.get(i).add(new String[] { String.format("%,.1f", value.getXValue()), String.format("%.1f", value.getYValue()) });
                    break;
                }
            }
        }

        // Sample each category down to at most 30 entries
        int maxEntries = 30;
        // The step is set by the largest range and shared by all ranges, so smaller ranges are
        // thinned in proportion. With 300 points in the largest range, sampleRate = 300 / 30 = 10
        // and a 45-point range keeps indices 0, 10, 20, 30 and 40. When the largest range has 30
        // points or fewer, the rate is 1 and everything is kept.
        int maxSize = structuredData.stream().mapToInt(List::size).max().orElse(0);
        double sampleRate = maxSize * 1.0d / Math.min(maxEntries, maxSize);

        List<List<String[]>> limitedData = new ArrayList<>();
        for (List<String[]> list : structuredData) {
            List<String[]> sampledList = new ArrayList<>();
            // The index is a double stepped by the possibly fractional rate and truncated on
            // access. With a largest range of 45 points the rate is 1.5, which picks 0, 1, 3, 4, 6
            // and so on for exactly 30 entries.
            for (double i = 0; i < list.size(); i += sampleRate) {
                sampledList.add(list.get((int) i));
            }
            limitedData.add(sampledList);
        }

        return limitedData;
    }

	@Override
	public void close() {
		document.close();
	}
}
