/*
 * Renders a JFreeChart as a single-page PDF written to the stream given at construction, with the
 * page sized exactly to the requested width and height. exportChart opens an iText Document on
 * that stream and draws the chart through a Graphics2D taken from a PdfTemplate of the same size.
 * It then places the template at the page origin and closes the document, so each call writes one
 * complete PDF.
 */
package dorrito.apph.data.export;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.jfree.chart.JFreeChart;

public class PDFChartExporter {

	public static void main(String[] args) throws FileNotFoundException {
	}
	
	private OutputStream out;

	public PDFChartExporter(OutputStream out) {
		this.out = out;
	}

	public void exportChart(JFreeChart chart, int width, int height) throws IOException {
		final Rectangle pagesize = new Rectangle(width, height);
		final Document document = new Document(pagesize);
		PdfWriter writer = null;
		
		try {
			writer = PdfWriter.getInstance(document, out);
		} catch (DocumentException e) {
			// The iText exception is wrapped so callers handle only IOException; its class name
			// and message are kept in the new message.
			throw new IOException("Root cause " + e.getClass().getName() + ", " + e.getMessage());
		}
		document.open();
		DefaultFontMapper mapper = new DefaultFontMapper();
		FontFactory.registerDirectories();
		mapper.insertDirectory("C:\\WINNT\\Fonts");
		PdfContentByte cb = writer.getDirectContent();
		PdfTemplate tp = cb.createTemplate(width, height);
		Graphics2D g2d = tp.createGraphics(width, height, mapper);
		tp.setWidth(width);
		tp.setHeight(height);
		// The chart is drawn into a rectangle of the same size as the template and the page, so it
		// fills the whole page.
		chart.draw(g2d, new java.awt.Rectangle(width, height));
		// Disposing the graphics completes the drawing into the template, so this has to happen
		// before the template is added to the page.
		g2d.dispose();
		cb.addTemplate(tp, 0, 0);
		document.close();
	}
}
