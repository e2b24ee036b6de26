/*
 * Lays out A4 PDF reports for a plot panel using the com.lowagie PDF classes. The constructor
 * builds the Document, binds a PdfWriter to the target file, installs a centred title header and a
 * numbered footer, and then opens the document, so subclasses only add content and implement
 * run(). Helper methods add section titles, images fitted to the page, and page breaks that switch
 * between portrait and landscape A4. Each nested table builder holds one PdfPTable and collects
 * rows through addRow. Its static addToDocument methods wrap one or more builders side by side in
 * an outer table before adding it to the document.
 */
package dorrito.apph.data.export.pdf;

import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.chartpanel.APChartPanel2;
import dorrito.apph.security.OEMManager;
import dorrito.cm.log.Logger;

import com.lowagie.text.Chunk;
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
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Declares Runnable without implementing run(), so each concrete report supplies run(); by the
 * time it runs, the constructor has already opened the document.
 */
public abstract class BaseReport implements Runnable
{
	/**
	 * Target PDF, and also the file that openPDF hands to the desktop viewer.
	 */
	protected final File file;
	protected final PlotPanel plotPanel;
	/**
	 * The panel's selected dataset and chart jitter as they were at construction; these fields are
	 * never refreshed afterwards.
	 */
	protected final PlotDataset2 dataset; 
	protected final APChartPanel2.Jitter jitter;
	/**
	 * Created in setupDocument and already open when the constructor returns. Nothing in this
	 * class closes it, and the PDF file is only complete once it is closed.
	 */
	protected Document document;
	/**
	 * Bound to document in setupPdfWriter, and writes each page to the file as the document
	 * produces it.
	 */
	protected PdfWriter writer;
	
	/**
	 * Order matters here. The writer must be attached before document.open(), and the header and
	 * footer are set before opening so the first page carries them too. A writer failure surfaces
	 * as a RuntimeException from this constructor.
	 */
	public BaseReport(File file, String reportTitle, PlotPanel plotPanel) 
	{
		this.file = file;
		this.plotPanel = plotPanel;
		dataset = plotPanel.getSelectedDataset();
		jitter = plotPanel.getChartPanel().getJitter();
		setupDocument();
		setupPdfWriter(file.getAbsolutePath());
		addReportTitle(reportTitle);
		document.open();
		document.addCreationDate();
		document.addAuthor(OEMManager.getCompanyName());
	}
	
	/**
	 * Looks up Calibri with Identity-H encoding for Unicode text, not embedded, then applies size
	 * and style to the returned Font. Every text cell in this file gets its font here; only the
	 * page header phrase uses the default font.
	 */
	protected static Font getFont(int size, int style) 
	{
		Font f = FontFactory.getFont("Calibri", BaseFont.IDENTITY_H, false);
		f.setSize(size);
		f.setStyle(style);
		return f;
	}
	
	/**
	 * Portrait A4 with margins of 35 left, 35 right, 50 top and 35 bottom, in points. Mirroring
	 * swaps left and right on even pages, which has no visible effect while both are 35.
	 */
	private void setupDocument() 
	{
        document = new Document(PageSize.A4);
        document.setMargins(35, 35, 50, 35);
        document.setMarginMirroring(true);
	}
	
	private void setupPdfWriter(String filePathName) 
	{
		try 
		{
			// If this fails, the error is logged and rethrown unchecked, so the report stops
			// instead of producing no file.
			writer = PdfWriter.getInstance(document, new FileOutputStream(filePathName));
			writer.setInitialLeading(16);
	        // Strict image sequence keeps images in the order they were added relative to text.
	        // Without it, text following an image that does not fit on the page could move ahead
	        // of that image.
	        writer.setStrictImageSequence(true);
		}
		catch (IOException ex) 
		{
			Logger.log(ex, "Failed to set up PdfWriter");
			throw new RuntimeException("Failed to set up PdfWriter", ex);
		}
	}
	
	/**
	 * Opens the file in the system's default viewer when the platform supports it, and otherwise
	 * does nothing; an IOException is only logged. Call it after the document is closed, because
	 * the writer completes the file on close.
	 */
	protected void openPDF() 
	{
		try 
		{
			if(Desktop.isDesktopSupported()) 
			{
				Desktop desktop = Desktop.getDesktop();
				if(desktop.isSupported(Desktop.Action.OPEN)) 
				{
					desktop.open(file);
				}
			}
		}
		catch (IOException ex) 
		{
			Logger.log(ex, "Failed to open PDF file");
		}
	}
	
	/**
	 * The header shows the title centred on every page in the default font, without a page number.
	 * The footer is numbered, right-aligned and borderless. Both must be set before
	 * document.open() to appear on the first page, which is why the constructor calls this before
	 * opening.
	 */
	protected void addReportTitle(String title) throws DocumentException 
	{
		HeaderFooter headerFooter = new HeaderFooter(new Phrase(title), false);
		headerFooter.setAlignment(Element.ALIGN_CENTER);
		document.setHeader(headerFooter);
		// footer
		HeaderFooter footerTemp = new HeaderFooter(true);
		footerTemp.setPadding(PdfPCell.NO_BORDER);
		footerTemp.setAlignment(Element.ALIGN_RIGHT);
		footerTemp.setBorder(Rectangle.NO_BORDER);
		document.setFooter(footerTemp);			
	}
	
	/**
	 * Bold 14 pt paragraph followed by 15 points of space.
	 */
	protected void addSectionTitle(String title) throws DocumentException 
	{
		Paragraph p = new Paragraph(title, getFont(14, Font.BOLD));
		p.setSpacingAfter(15f);
		document.add(p);
	}
	
	/**
	 * Encodes the image to PNG in memory and wraps the bytes as a PDF image. It then scales the
	 * image to fit inside the margins of the current page size, keeping the aspect ratio. On
	 * portrait A4 (595 by 842) that area is 525 by 757, so a 1000 by 600 image becomes 525 by 315.
	 * Encoding failures are rethrown unchecked.
	 */
	protected void addImage(BufferedImage image)
	{
		Image img;
		try (ByteArrayOutputStream imgBytes = new ByteArrayOutputStream())
		{
			ImageIO.write(image, "png", imgBytes);
			img = Image.getInstance(imgBytes.toByteArray());
			float pageWidth = document.getPageSize().getWidth();
			float pageHeight = document.getPageSize().getHeight();
			img.scaleToFit(pageWidth-document.leftMargin()-document.rightMargin(), pageHeight-document.topMargin()-document.bottomMargin());
			// Centres the image horizontally, at x = (595 - 525) / 2 = 35 in the example above,
			// and rests it on the bottom margin instead of placing it at the current text
			// position.
			img.setAbsolutePosition((pageWidth-img.getScaledWidth())/2, document.bottom());
			document.add(img);
		} 
		catch (IOException ex)
		{
			throw new RuntimeException("Error while adding image to document", ex);
		}
	}
	
	/**
	 * Forces a page break through the text flow and leaves the page size unchanged.
	 */
	protected void nextPage() 
	{
		document.add(Chunk.NEXTPAGE);
	}

	/**
	 * Copies only the width and height of rotated A4 (842 by 595), so the new page has a landscape
	 * shape with no rotation attribute. The new size applies from the page that newPage() starts.
	 */
	protected void nextPageLandscape() 
	{
		document.setPageSize(new Rectangle(0, 0, PageSize.A4.rotate().getWidth(), PageSize.A4.rotate().getHeight()));
		document.newPage();
	}
	
	/**
	 * Restores portrait A4 the same way for the page that follows.
	 */
	protected void nextPagePortrait() 
	{
		document.setPageSize(new Rectangle(0, 0, PageSize.A4.getWidth(), PageSize.A4.getHeight()));
		document.newPage();
	}
	
	/*
	 * Nested classes
	 */
	
	public static final class TextGroup
	{
		/**
		 * Space around each group inside the outer table built by addToDocument; TITLE_PADDING
		 * pads only the group's title cell.
		 */
		private static final float PADDING = 10f;
		private static final float TITLE_PADDING = 5f;
		
		/**
		 * Two-column table: the title row spans both columns, then each addRow call appends one
		 * bold label and normal value pair.
		 */
		private final PdfPTable table;
		
		/**
		 * Column widths of 35:65 give the labels about a third of the group's width.
		 */
		public TextGroup(String title) 
		{
			table = new PdfPTable(2);
			table.setWidths(new int[] {35, 65});
			table.addCell(getTitle(title));
		}
		
		/**
		 * Puts each group's table into one cell of an outer table that has one column per group,
		 * so the groups sit side by side across the full text width. At least one group is needed,
		 * since PdfPTable rejects zero columns.
		 */
		public static void addToDocument(Document document, TextGroup... textGroups)
		{
			PdfPTable mainTable = new PdfPTable(textGroups.length);
			mainTable.setWidthPercentage(100f);
			for (TextGroup tg : textGroups)
			{
				mainTable.addCell(format(tg.get()));
			}
			document.add(mainTable);
		}
		
		/**
		 * A single group still spans the full width, as a one-column outer table.
		 */
		public static void addToDocument(Document document, TextGroup textGroup)
		{
			addToDocument(document, new TextGroup[] {textGroup});
		}
		
		private static PdfPCell getTitle(String title)
		{
			final PdfPCell titleCell = new PdfPCell(new Phrase(title, BaseReport.getFont(12, Font.BOLD)));
			titleCell.setHorizontalAlignment(Element.ALIGN_LEFT);
			titleCell.setPadding(TITLE_PADDING);
			titleCell.setColspan(2);
			return titleCell;
		}
		
		/**
		 * The wrapping cell has no border, so the outer table draws no grid around the groups.
		 */
		private static PdfPCell format(PdfPTable pdfPTable)
		{
			PdfPCell cell = new PdfPCell(pdfPTable);
			cell.setBorder(PdfPCell.NO_BORDER);
			cell.setVerticalAlignment(Element.ALIGN_CENTER);
			cell.setPadding(PADDING);
			return cell;
		}
		
		public void addRow(String param, String value) 
		{
			table.addCell(getRowCell(param, BaseReport.getFont(10, Font.BOLD)));
			table.addCell(getRowCell(value, BaseReport.getFont(10, Font.NORMAL)));
		}
		
		private PdfPCell getRowCell(String param, Font font)
		{
			final PdfPCell cell = new PdfPCell(new Phrase(param, font));
			cell.setBorder(PdfPCell.NO_BORDER);
			return cell;
		}
		
		private PdfPTable get()
		{
			return table;
		}
	}
	
	/**
	 * Two-column table with a coloured title row spanning both columns, an optional column-header
	 * row, and bordered, right-aligned data rows in small type.
	 */
	public static final class KeyValueTable 
	{
		// Setup-
		private static final Color COLOR = new Color(255, 0, 0, 177);
		private final Font fontTableHeader = BaseReport.getFont(8, Font.BOLD);          // column name (UPPER)
		private final Font fontColumnHeader = BaseReport.getFont(6, Font.BOLD);         // sub-column names
		private final Font fontTableRows = BaseReport.getFont(6, Font.NORMAL);          // data cell text

		// fields-
		private final PdfPTable table;
		/**
		 * Read each time a cell is created, so setPadding affects only cells built afterwards; the
		 * title cell made in the constructor always keeps 2.
		 */
		private float padding = 2f;
		
		public KeyValueTable(String title) 
		{
			table = new PdfPTable(2);
			table.setWidths(new int[] {50, 50});
			table.addCell(getTableHeader(title));
		}
		
		/**
		 * Wraps each table in one cell of a single full-width outer row, one column per table.
		 * With setSplitLate(false), that tall row starts on the current page and breaks across
		 * pages rather than first moving to a new page. An empty list would give a zero-column
		 * table.
		 */
		public static void addToDocument(Document doc, List<KeyValueTable> listKeyValueTables)
		{
			final PdfPTable mainTable = new PdfPTable(listKeyValueTables.size());
			mainTable.setWidthPercentage(100f);
			mainTable.setSplitLate(false);
			listKeyValueTables.forEach(x -> mainTable.addCell(x.format(x.get())));
			doc.add(mainTable);		
		}
		
		/**
		 * A single table takes only the left half of the text width instead of stretching across
		 * it.
		 */
		public static void addToDocument(Document doc, KeyValueTable keyValueTables)
		{
			final PdfPTable smallTable = new PdfPTable(1);
			smallTable.setWidthPercentage(50f);
			smallTable.setSplitLate(false);
			smallTable.setHorizontalAlignment(Element.ALIGN_LEFT);
			smallTable.addCell(keyValueTables.format(keyValueTables.get()));
			doc.add(smallTable);		
		}
		
		private PdfPCell getTableHeader(String text) 
		{
			final PdfPCell cell = new PdfPCell(new Phrase(text, fontTableHeader));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setBackgroundColor(COLOR);
			cell.setPadding(padding);
			cell.setPaddingBottom(5f);
			cell.setColspan(2);
			return cell;
		}
		
		private PdfPCell getColumnHeader(String text) 
		{
			final PdfPCell cell = new PdfPCell(new Phrase(text, fontColumnHeader));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setPaddingBottom(3f);
			cell.setPaddingRight(1f);
			return cell;
		}
		
		/**
		 * Marks the title row and this row as headers, so both repeat at the top of each page the
		 * table continues onto. Call it right after the constructor and before addRow, so that the
		 * first two rows are exactly these.
		 */
		public void addColumnHeaders(String paramName, String valueName)
		{
			table.addCell(getColumnHeader(paramName));
			table.addCell(getColumnHeader(valueName));
			table.setHeaderRows(2);
		}
		
		/**
		 * Uses the padding at the time of the call; addToDocument makes this call after all setup
		 * has been done.
		 */
		private PdfPCell format(PdfPTable pdfPTable)
		{
			PdfPCell cell = new PdfPCell(pdfPTable);
			cell.setBorder(PdfPCell.NO_BORDER);
			cell.setVerticalAlignment(Element.ALIGN_CENTER);
			cell.setPadding(padding);
			return cell;
		}
		
		public void setPadding(float padding) 
		{
			this.padding = padding;
		}
		
		/**
		 * Resizes this table's three Font objects in place rather than replacing them.
		 */
		public void setFontSizes(int tableHeader, int columnHeader, int tableRows) 
		{
			fontTableHeader.setSize(tableHeader);
			fontColumnHeader.setSize(columnHeader);
			fontTableRows.setSize(tableRows);
		}
		
		public void addRow(String param, String value) 
		{
			table.addCell(getRowCell(param));
			table.addCell(getRowCell(value));
		}
		
		/**
		 * Right-aligned with 0.5 pt borders; the right padding follows the current padding value.
		 */
		private PdfPCell getRowCell(String word)
		{
			final PdfPCell cell = new PdfPCell(new Phrase(word, fontTableRows));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setPaddingBottom(3f);
			cell.setPaddingRight(padding);
			cell.setBorderWidth(0.5f);
			return cell;
		}
		
		private PdfPTable get()
		{
			return table;
		}
	}
	
	/**
	 * Three-column variant of KeyValueTable with widths of 20:40:40, adding an id column before
	 * the key and value. Its padding, header and placement rules are the same.
	 */
	public static final class KeyValueIdTable 
	{
		// Setup-
		private static final Color COLOR = new Color(255, 0, 0, 177);
		private final Font fontTableHeader = BaseReport.getFont(8, Font.BOLD);          // column name (UPPER)
		private final Font fontColumnHeader = BaseReport.getFont(6, Font.BOLD);         // sub-column names
		private final Font fontTableRows = BaseReport.getFont(6, Font.NORMAL);          // data cell text

		// fields-
		private final PdfPTable table;
		private float padding = 2f;
		
		public KeyValueIdTable(String title) 
		{
			table = new PdfPTable(3);
			table.setWidths(new int[] {20, 40, 40});
			table.addCell(getTableHeader(title));
		}
		
		public static void addToDocument(Document doc, List<KeyValueIdTable> listKeyValueIdTables)
		{
			final PdfPTable mainTable = new PdfPTable(listKeyValueIdTables.size());
			mainTable.setWidthPercentage(100f);
			mainTable.setSplitLate(false);
			listKeyValueIdTables.forEach(x -> mainTable.addCell(x.format(x.get())));
			doc.add(mainTable);		
		}
		
		public static void addToDocument(Document doc, KeyValueIdTable keyValueIdTables)
		{
			final PdfPTable smallTable = new PdfPTable(1);
			smallTable.setWidthPercentage(50f);
			smallTable.setSplitLate(false);
			smallTable.setHorizontalAlignment(Element.ALIGN_LEFT);
			smallTable.addCell(keyValueIdTables.format(keyValueIdTables.get()));
			doc.add(smallTable);		
		}
		
		private PdfPCell getTableHeader(String text) 
		{
			final PdfPCell cell = new PdfPCell(new Phrase(text, fontTableHeader));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setBackgroundColor(COLOR);
			cell.setPadding(padding);
			cell.setPaddingBottom(5f);
			cell.setColspan(3);
			return cell;
		}
		
		/**
		 * Same header rule as KeyValueTable: the title and this row repeat on each page, so call
		 * it before adding rows.
		 */
		public void addColumnHeaders(String idName, String paramName, String valueName) 
		{
			table.addCell(getColumnHeader(idName));
			table.addCell(getColumnHeader(paramName));
			table.addCell(getColumnHeader(valueName));
			table.setHeaderRows(2);
		}
		
		private PdfPCell getColumnHeader(String text) 
		{
			final PdfPCell cell = new PdfPCell(new Phrase(text, fontColumnHeader));
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setPaddingBottom(3f);
			cell.setPaddingRight(1f);
			return cell;
		}
		
		private PdfPCell format(PdfPTable pdfPTable)
		{
			PdfPCell cell = new PdfPCell(pdfPTable);
			cell.setBorder(PdfPCell.NO_BORDER);
			cell.setVerticalAlignment(Element.ALIGN_CENTER);
			cell.setPadding(padding);
			return cell;
		}
		
		public void setPadding(float padding) 
		{
			this.padding = padding;
		}
		
		public void setFontSizes(int tableHeader, int columnHeader, int tableRows) 
		{
			fontTableHeader.setSize(tableHeader);
			fontColumnHeader.setSize(columnHeader);
			fontTableRows.setSize(tableRows);
		}
		
		/**
		 * Cells are filled left to right in argument order, matching the header order of id, key,
		 * value.
		 */
		public void addRow(String markerIndex, String frequency, String power) 
		{
			table.addCell(getRowCell(markerIndex));
			table.addCell(getRowCell(frequency));
			table.addCell(getRowCell(power));
		}
		
		private PdfPCell getRowCell(String word)
		{
			final PdfPCell cell = new PdfPCell(new Phrase(word, fontTableRows));
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setPaddingBottom(3f);
			cell.setPaddingRight(padding);
			cell.setBorderWidth(0.5f);
			return cell;
		}
		
		private PdfPTable get()
		{
			return table;
		}
	}
}
