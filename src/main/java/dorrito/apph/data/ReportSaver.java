/*
 * Builds iText PDF reports for a phase noise measurement, plus a two-page certificate document.
 * userSaveReportPDF picks the absolute or additive layout from the measurement type and the
 * concrete tab class. Both layouts first have the PlotPanel write the phase noise plot and the
 * Allan deviation plot as PNG files into the temporary folder. They then open a landscape A4
 * document and add three page tables: plot with parameters, markers, spurs and residual noise with
 * the Allan image, and a decade-bucketed data table. Page builders read the PNGs back by path, so
 * the images must exist first, and every cell helper reassigns the shared cell field before
 * configuring it.
 */
package dorrito.apph.data;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APChartPanel;
import dorrito.apph.gui.tabs.AdditivePhNTab;
import dorrito.apph.gui.tabs.PhNTab;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;

import org.jfree.data.xy.XYDataItem;

public class ReportSaver {

	// temp filenames
	private static final String PLOT_FILENAME = String.format("%s/plot.png", OEMManager.getTemporaryFolder());
	/**
	 * Both paths are fixed once, at class load, from OEMManager's temporary folder, so every
	 * report run overwrites the same two files.
	 */
	private static final String ALLAN_FILENAME = String.format("%s/allan.png", OEMManager.getTemporaryFolder());

	// pdf style
	private static final BaseColor WHITE = BaseColor.WHITE;
	/**
	 * Short aliases for the iText colors used as cell backgrounds and borders; a white border on a
	 * white page makes a cell look borderless.
	 */
	private static final BaseColor DGRAY = BaseColor.DARK_GRAY;
	private static final BaseColor LGRAY = BaseColor.LIGHT_GRAY;
	private static final BaseColor BLACK = BaseColor.BLACK;
	
	/**
	 * All fonts are dark gray Helvetica; title and subtitle fonts head sections, normal fills
	 * label cells, and the 9-point font fills every cell written by addDataLine.
	 */
	private static final Font FONT_TITLE = new Font(Font.FontFamily.HELVETICA, 20, Font.BOLD, BaseColor.DARK_GRAY);
	private static final Font FONT_NORMAL = new Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL, BaseColor.DARK_GRAY);
	private static final Font FONT_SUBTITLE = new Font(Font.FontFamily.HELVETICA, 12, Font.BOLDITALIC, BaseColor.DARK_GRAY);
	private static final Font FONT_SMALL_N = new Font(Font.FontFamily.HELVETICA, 9, Font.NORMAL, BaseColor.DARK_GRAY);

	// pdf helper
	private PdfPCell cell;
	/**
	 * Number of frequency decades on the data page; the lim and labels arrays there each hold
	 * exactly this many entries, and the table's 20 columns are derived from it.
	 */
	private static final int N_COL = 7;

	/*
	 * writes a placeholder calibration certificate to a fixed path
	 */
	public String userSaveCalibrationCertificatePDF() {
		File selFile = new File("C:/Users/user/Desktop/test.pdf");

		// Portrait A4 here, while both reports use rotated A4.
		Document doc = new Document(PageSize.A4);
		try {
			// If the output stream can't be opened, the error is logged and null is returned
			// before the document is opened.
			PdfWriter.getInstance(doc, new FileOutputStream(selFile));
		} catch (Exception e) {
			Log.exception(e);
			return null;
		}
		doc.open();
		doc.addCreationDate();
		doc.addAuthor(OEMManager.getCompanyName());

		String title = "Calibration Certificate";

		try {
			// Each page is one table, and newPage forces the second table onto its own page.
			doc.add(cert_getFirstPage(title));
			doc.newPage();
			doc.add(cert_getSecondPage(title));
		} catch (DocumentException e) {
			Log.exception(e);
		} catch (NullPointerException e) {
			// A NullPointerException from page building shows an error dialog instead of a warning
			// page; the document is still closed below.
			JOptionPane.showMessageDialog(Gui.gui, "title", "warning, not working", JOptionPane.ERROR_MESSAGE);
		}
		// Closing runs even after a page error, so the writer always finishes the file it opened.
		doc.close();

		// at the end: clean images
		new File(PLOT_FILENAME).delete();
		new File(ALLAN_FILENAME).delete();

		return selFile.getName();
	}

	/*
	 * the main call method
	 */
	public String userSaveReportPDF(File selFile, ConfigManager.MeasurementType measurementType, Tab tab, PlotPanel plotPanel) {

		// Only PHN_MEASUREMENT is handled, and within it the tab class chooses between absolute
		// (PhNTab) and additive (AdditivePhNTab). Any other type or tab returns null, as does a
		// failure to open the output file in the chosen method; otherwise the file name, not the
		// full path, is returned.
		switch (measurementType) {
		case PHN_MEASUREMENT:
			if (tab instanceof PhNTab) {
				return savePDFReportPhaseNoise(selFile, measurementType, tab, plotPanel);
			} else if (tab instanceof AdditivePhNTab) {
				return savePDFReportAdditive(selFile, measurementType, tab, plotPanel);
			}
			break;
		default: break;
		}

		return null;
	}

	/*
	 * creates additive phase noise report
	 */
	private String savePDFReportAdditive(File selFile, ConfigManager.MeasurementType measurementType, Tab tab, PlotPanel plotPanel) {
		// The plot is rendered at 1500 by 660 pixels and later scaled down in addImage if it is
		// wider than the cell.
		plotPanel.savePlotForReport(new File(PLOT_FILENAME), 1500, 660);
		plotPanel.refreshStatisticsTab(false);
		plotPanel.saveAllanForReport(new File(ALLAN_FILENAME));

		// All three report pages share this landscape orientation.
		Document doc = new Document(PageSize.A4.rotate());
		try {
			PdfWriter.getInstance(doc, new FileOutputStream(selFile));
		} catch (Exception e) {
			Log.exception(e);
			return null;
		}
		doc.open();
		doc.addCreationDate();
		doc.addAuthor(OEMManager.getCompanyName());

		String title = OEMManager.getMeasurementTitle() + " Report - Additive Phase Noise";

		try {
			// Pages are added in order; if a builder throws NullPointerException, pages already
			// added stay and the remaining pages are replaced by one warning table.
			doc.add(report_getFirstPage_PhaseNoise(plotPanel, title));
			doc.newPage();
			doc.add(report_getSecondPage_Statistics(plotPanel, title));
			doc.newPage();
			doc.add(report_getThirdPage_NumericData(plotPanel, title));
		} catch (DocumentException e) {
			Log.exception(e);
		} catch (NullPointerException e) {
			try {
				// Only the warning table follows the failure, so later pages are skipped whichever
				// page failed.
				doc.add(report_getWarningPage(title));
			} catch (DocumentException ee) {
				Log.exception(e);
			}
		}
		doc.close();

		// The file name is returned even when a page failed and the warning was written instead.
		return selFile.getName();
	}

	/*
	 * creates absolute phase noise report
	 */
	private String savePDFReportPhaseNoise(File selFile, ConfigManager.MeasurementType measurementType, Tab tab, PlotPanel plotPanel) {
		// Same sequence as the additive report; the two methods differ only in the title suffix.
		plotPanel.savePlotForReport(new File(PLOT_FILENAME), 1500, 660);
		plotPanel.refreshStatisticsTab(false);
		plotPanel.saveAllanForReport(new File(ALLAN_FILENAME));

		Document doc = new Document(PageSize.A4.rotate());
		try {
			PdfWriter.getInstance(doc, new FileOutputStream(selFile));
		} catch (Exception e) {
			Log.exception(e);
			return null;
		}
		doc.open();
		doc.addCreationDate();
		doc.addAuthor(OEMManager.getCompanyName());

		String title = OEMManager.getMeasurementTitle() + " Report - Absolute Phase Noise";

		try {
			doc.add(report_getFirstPage_PhaseNoise(plotPanel, title));
			doc.newPage();
			doc.add(report_getSecondPage_Statistics(plotPanel, title));
			doc.newPage();
			doc.add(report_getThirdPage_NumericData(plotPanel, title));
		} catch (DocumentException e) {
			Log.exception(e);
		} catch (NullPointerException e) {
			try {
				doc.add(report_getWarningPage(title));
			} catch (DocumentException ee) {
				Log.exception(e);
			}
		}
		doc.close();

		return selFile.getName();
	}

	/**
	 * WARNING PAGE
	 */
	private PdfPTable report_getWarningPage(String title) {
		PdfPTable table;
		float[] cols = {.5f, .5f};
		// Two equal columns; the warning title spans both, so it fills one full row under the
		// header.
		table = getHeaderTable(cols, title);

		addTitle(table, "Warning - no valid dataset selected", 2);

		return table;
	}

	/**
	 * FIRST PAGE - PHASE NOISE PLOT
	 */
	private PdfPTable report_getFirstPage_PhaseNoise(PlotPanel plotPanel, String title) throws NullPointerException {
		// With no selected dataset the page keeps only the header row.
		PlotDataset dataset = plotPanel.getSelectedDataset();

		// define the relative column width
		float[] cols = {.25f, .25f, .25f, .25f};
		// colN is 4: each subtitle spans colN/2 = 2 columns, and each addDupletCell fills 2 cells,
		// so every row holds two label/value pairs, the left pair under DUT Info and the right
		// under Measurement Parameters.
		int colN = cols.length;

		// create and add header
		PdfPTable table = getHeaderTable(cols, title);

		if (dataset == null) {
			return table;
		}

		// add title
		addLineText(table, "Measurement", WHITE, BLACK, Element.ALIGN_CENTER, 20, 10, colN, FONT_TITLE);

		// add sub titles
		addLineText(table, "DUT Info", WHITE, WHITE, Element.ALIGN_CENTER, 10, 10, colN/2, FONT_SUBTITLE);
		addLineText(table, "Measurement Parameters", WHITE, WHITE, Element.ALIGN_CENTER, 10, 10, colN/2, FONT_SUBTITLE);

		// add cells
		addDupletCell(table, "Selected Trace", dataset.getName(), WHITE, WHITE, FONT_NORMAL);
		addDupletCell(table, "Kphi", String.format("%.3f / %.3f V/rad", dataset.getPlotInfo().kPhiA, dataset.getPlotInfo().kPhiB), WHITE, WHITE, FONT_NORMAL);
		addDupletCell(table, "DUT Frequency", Helper.freq2StrPrec(dataset.getPlotInfo().fC, 6d), WHITE, WHITE, FONT_NORMAL);
		addDupletCell(table, "Tune Slope", String.format("%.0f / %.0f Hz/V", dataset.getPlotInfo().sensA, dataset.getPlotInfo().sensB), WHITE, WHITE, FONT_NORMAL);
		addDupletCell(table, "DUT Power", String.format("%.1f dBm", dataset.getPlotInfo().p), WHITE, WHITE, FONT_NORMAL);
		addDupletCell(table, "PLL BW", String.format("%.1f Hz", dataset.getPlotInfo().fBW, dataset.getPlotInfo().kPhiB), WHITE, WHITE, FONT_NORMAL);
		// The blank pair fills the left half so Shift lands on the right under Measurement
		// Parameters; with a scale factor of exactly 0 both pairs are omitted and rows stay
		// complete.
		if (dataset.getScaleFactor() != 0d) {
			addDupletCell(table, "", "", WHITE, WHITE, FONT_NORMAL);
			addDupletCell(table, "Shift", String.format("%.1f dB", dataset.getScaleFactor()), WHITE, WHITE, FONT_NORMAL);
		}

		// add empty empty line
		addLineText(table, "", WHITE, WHITE, Element.ALIGN_CENTER, 20, 10, colN, FONT_NORMAL);

		// add chart image
		addImage(table, PLOT_FILENAME, WHITE, colN);

		return table;
	}

	/**
	 * SECOND PAGE - STATISTICS
	 */
	private PdfPTable report_getSecondPage_Statistics(PlotPanel plotPanel, String title) throws NullPointerException {
		PdfPTable table;
		// Columns of 15, 15 and 70 percent: markers and spurs each take a narrow column spanning
		// two rows, while the wide third column holds the residual noise table in the first row
		// and the Allan image in the second.
		float[] cols = {.15f, .15f, .7f};
		table = getHeaderTable(cols, title);

		addTitle(table, "Statistics", 3);

		// ADD MARKER
		this.cell = new PdfPCell(report_getMarkerTable(plotPanel));
		this.cell.setPadding(10);
		this.cell.setVerticalAlignment(Element.ALIGN_TOP);
		this.cell.setBackgroundColor(WHITE);
		this.cell.setBorderColor(WHITE);
		// Rowspan 2 reserves the cell below, so the Allan image added last falls into the third
		// column of the second row.
		this.cell.setRowspan(2);
		table.addCell(this.cell);
		
		// ADD SPUR
		this.cell = new PdfPCell(report_getSpurTable(plotPanel));
		this.cell.setPadding(10);
		this.cell.setVerticalAlignment(Element.ALIGN_TOP);
		this.cell.setBackgroundColor(WHITE);
		this.cell.setBorderColor(WHITE);
		this.cell.setRowspan(2);
		table.addCell(this.cell);

		// ADD STATISTICS
		this.cell = new PdfPCell(report_getStatTable(plotPanel));
		this.cell.setPadding(10);
		this.cell.setVerticalAlignment(Element.ALIGN_TOP);
		this.cell.setBackgroundColor(WHITE);
		this.cell.setBorderColor(WHITE);
		table.addCell(this.cell);

		// ADD ALLAN DEV PLOT
		Image allanImage = loadImage(ALLAN_FILENAME);
		this.cell = new PdfPCell(allanImage);
		this.cell.setBorderColor(WHITE);
		allanImage.setScaleToFitLineWhenOverflow(true);
		table.addCell(this.cell);

		return table;
	}

	/**
	 * THIRD PAGE - DATA TABLE
	 */
	private PdfPTable report_getThirdPage_NumericData(PlotPanel plotPanel, String title) throws NullPointerException {
		PdfPTable table;
		
		// create and add header
		float[] cols = new float[N_COL * 3 - 1];
		for (int i = 0; i < N_COL; ++i) {
			if (i != 0) {
				cols[3 * i - 1] = 0.1f;
			}
			cols[3 * i] = 1f;
			cols[3 * i + 1] = 0.8f;
		}
		table = getHeaderTable(cols, title);

		// add title
		addTitle(table, "Phase Noise Measurement Data Table", N_COL * 3 - 1);
		
		// Without a dataset the page holds only the header and title rows.
		PlotDataset dataset = plotPanel.getSelectedDataset();
		if (dataset == null) {
			return table;
		}
		
		// create the dataset
		List<XYDataItem> dat = new ArrayList<XYDataItem>();
		// Items of the smoothed series come from a raw list and are cast one by one.
		for (Object o : dataset.getSmoothedData().getItems()) {
			dat.add((XYDataItem) o);
		}
		
		// sort the data in a list of list of double (computing max number of points)
		List<List<double[]>> dataList = new ArrayList<List<double[]>>();
		for (int i = 0; i < N_COL; ++i) {
			dataList.add(new ArrayList<double[]>());
		}
		// Upper bounds of the decade buckets; bucket k takes x strictly between lim[k-1] and
		// lim[k], and bucket 0 anything below 50.
		double[] lim = { 50, 500, 5_000, 50_000, 500_000, 5_000_000, 50_000_000 }; // limits
		
		for (XYDataItem d : dat) {
			for (int k = 0; k < lim.length; ++k) {
				// Example: x = 1200 fails k=0 and k=1, then 1200 < 5000 and 1200 > 500 puts it in
				// bucket 2. An x equal to a limit, such as 500, or at or above 50,000,000 matches
				// no bucket and is left out.
				if (d.getXValue() < lim[k] && (k == 0 || d.getXValue() > lim[k - 1])) {
					dataList.get(k).add(new double[] { d.getXValue(), d.getYValue() });
					break;
				}
			}
		}
		
		// get the max lines
		int maxSize = 0;
		for (List<double[]> a : dataList) {
			if (a.size() > maxSize) {
				maxSize = a.size();
			}
		}
		
		// compute iteration number
		int nLines = Math.min(30, maxSize);
		
		// When every bucket is empty, maxSize and nLines are 0 and step is NaN, but no sampling
		// loop runs since every size is 0, and no data rows follow.
		double step = maxSize * 1d / nLines;
		
		List<List<double[]>> outputList = new ArrayList<List<double[]>>();
		
		for (int i = 0; i < N_COL; ++i) {
			List<double[]> decade = new ArrayList<double[]>();
			// A fractional step is truncated to an index: step 3.5 visits 0, 3.5, 7, 10.5 and
			// picks items 0, 3, 7, 10.
			for (double index = 0; index < dataList.get(i).size(); index += step) {
				decade.add(dataList.get(i).get((int) index));
			}
			outputList.add(decade);
		}
		
		String[] labels = { "0.1 - 50", "50 - 500", "500 - 5k", "5k - 50k", "50k - 500k", "500k - 5M", "5M - 50M" };	
		
		String[] freqStr = new String[N_COL];
		String[] valStr = new String[N_COL];
		
		for (int i = 0; i < N_COL; ++i) {
			// An empty decade gets null label and unit strings, which the line helpers draw as
			// blank white cells, so the 20-column count stays intact.
			if (outputList.get(i).isEmpty()) {
				labels[i] = null;
				freqStr[i] = null;
				valStr[i] = null;
			} else {
				freqStr[i] = "Hz";
				valStr[i] = "dBc/Hz";
			}
		}
		
		// header
		addDataLineHeader(table, Element.ALIGN_CENTER, labels, WHITE);
		addDataLine(table, Element.ALIGN_CENTER, Element.ALIGN_CENTER, freqStr, valStr, LGRAY, DGRAY);
		
		// add the data
		for (int i = 0; i < nLines; ++i) {
			String[] fStr = new String[N_COL];
			String[] vStr = new String[N_COL];
			for (int k = 0; k < N_COL; ++k) {
				if (outputList.get(k).size() > i) {
					// Frequency without decimals, value with one, e.g. (1234.6, -120.04) prints
					// "1235" and "-120.0".
					fStr[k] = String.format("%.0f", outputList.get(k).get(i)[0]);
					vStr[k] = String.format("%.1f", outputList.get(k).get(i)[1]);
				}
			}
			addDataLine(table, Element.ALIGN_RIGHT, Element.ALIGN_CENTER, fStr, vStr, WHITE, DGRAY);
		}

		return table;
	}

	/**
	 * Create marker table
	 */
	public PdfPTable report_getMarkerTable(PlotPanel plotPanel) {
		List<Marker> markers = plotPanel.getMarkers();

		// Two columns, so each addDataLine call with one-element arrays fills exactly one row,
		// frequency then value; no spacer is added before the first entry.
		PdfPTable table = new PdfPTable(new float[] {.5f, .4f});
		table.setWidthPercentage(100);

		// header
		this.cell = new PdfPCell(new Paragraph(new Chunk("Markers", FONT_NORMAL)));
		this.cell.setColspan(2);
		this.cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		this.cell.setBackgroundColor(WHITE);
		this.cell.setBorderColor(WHITE);
		this.cell.setPadding(10);
		table.addCell(this.cell);
		addDataLine(table, Element.ALIGN_CENTER, Element.ALIGN_CENTER, new String[] { "Hz" }, new String[] { "dBc/Hz" }, LGRAY, DGRAY);
		
		// add marker data, up to 28
		int count = 0;
		for (Marker m : markers) {
			// Markers past the 28th are skipped, though the loop still runs over the whole list.
			if (++count > 28) continue;
			String str1 = String.format("%.0f", m.getFrequency());
			String str2 = String.format("%.1f", m.getCurrentValue());
			addDataLine(table, Element.ALIGN_RIGHT, Element.ALIGN_CENTER, new String[] { str1 }, new String[] { str2 }, WHITE, DGRAY);
		}
		// A one-element array holding null gives a blank borderless closing row.
		addDataLine(table, Element.ALIGN_RIGHT, Element.ALIGN_CENTER, new String[1], new String[1], WHITE, DGRAY);
		return table;
	}
	
	/**
	 * Create spur table
	 */
	public PdfPTable report_getSpurTable(PlotPanel plotPanel) {
		
		// create list of spur (limited to 28)
		List<Spur> spurs = new ArrayList<>();
		spurs.addAll(plotPanel.getCurrentDisplayedSpurList(10));
		// Sorts by threshold, largest first: the comparator returns 1 when e1 is lower. Truncation
		// below then keeps the 28 highest-threshold spurs.
		Collections.sort(spurs, new Comparator<Spur>() {
			@Override
			public int compare(Spur e1, Spur e2) {
				if (e1.threshold == e2.threshold) {
					return 0;
				}
				return e1.threshold < e2.threshold ? 1 : -1;
			}
		});
		
		while (spurs.size() > 28) {
			spurs.remove(spurs.size() - 1);
		}

		// sort by frequency
		Collections.sort(spurs, new Comparator<Spur>() {
			@Override
			public int compare(Spur e1, Spur e2) {
				if (e1.frequency == e2.frequency) {
					return 0;
				}
				return e1.frequency > e2.frequency ? 1 : -1;
			}
		});

		PdfPTable table = new PdfPTable(new float[] {.5f, .4f});
		table.setWidthPercentage(100);

		// header
		this.cell = new PdfPCell(new Paragraph(new Chunk("Spurs", FONT_NORMAL)));
		this.cell.setColspan(2);
		this.cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		this.cell.setBackgroundColor(WHITE);
		this.cell.setBorderColor(WHITE);
		this.cell.setPadding(10);
		table.addCell(this.cell);
		// The unit header uses the same ISample unit that getValue converts each spur value to.
		addDataLine(table, Element.ALIGN_CENTER, Element.ALIGN_CENTER, new String[] { "Hz" }, new String[] { ISample.eUnit.dBc_p_Hz.toString() }, LGRAY, DGRAY);
		
		// add spur data, up to 28
		int count = 0;
		for (Spur s : spurs) {
			if (++count > 28) continue;
			String str1 = String.format("%.0f", s.frequency);
			String str2 = String.format("%.1f", s.getValue(false, ISample.eUnit.dBc_p_Hz));
			addDataLine(table, Element.ALIGN_RIGHT, Element.ALIGN_CENTER, new String[] { str1 }, new String[] { str2 }, WHITE, DGRAY);
		}
		addDataLine(table, Element.ALIGN_RIGHT, Element.ALIGN_CENTER, new String[1], new String[1], WHITE, DGRAY);
		return table;
	}

	/**
	 * Create statistic table
	 */
	public PdfPTable report_getStatTable(PlotPanel plotPanel) {
		// Label and value columns; the header spans both, and each of the five addDupletCell calls
		// fills one row.
		APChartPanel.Jitter jitter = plotPanel.getChartPanel().getJitter();

		PdfPTable table = new PdfPTable(new float[] {.3f, .8f});
		table.setWidthPercentage(100);

		// header
		this.cell = new PdfPCell(new Paragraph(new Chunk("Residual Noise", FONT_NORMAL)));
		this.cell.setColspan(2);
		this.cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		this.cell.setBackgroundColor(WHITE);
		this.cell.setBorderColor(WHITE);
		this.cell.setPadding(10);
		table.addCell(this.cell);

		// data
		addDupletCell(table, "Range", String.format("%s - %s", APChartPanel.getFreqStr(jitter.range.getLowerBound()), APChartPanel.getFreqStr(jitter.range.getUpperBound())), WHITE, WHITE, FONT_NORMAL);
		// The jitter value is multiplied by 1e12 for the ps label, e.g. 1.5e-13 prints "0.1500
		// ps".
		addDupletCell(table, "RMS Jitter", String.format("%.4f ps", jitter.jitter * 1e12), WHITE, WHITE, FONT_NORMAL);
		addDupletCell(table, "Residual PM", String.format("%.4f \u00b0", jitter.pm), WHITE, WHITE, FONT_NORMAL);
		addDupletCell(table, "Residual FM", String.format("%s", APChartPanel.getFreqStr(jitter.fm)), WHITE, WHITE, FONT_NORMAL);
		// The bandwidth after the integrated value is the range width, upper minus lower: 10 Hz to
		// 1 MHz passes 999,990 Hz to getFreqStr.
		addDupletCell(table, "Integral PhN", String.format("%.1f dBc / %s", jitter.intPhn, APChartPanel.getFreqStr(jitter.range.getUpperBound() - jitter.range.getLowerBound())), WHITE, WHITE, FONT_NORMAL);

		return table;
	}

	/**
	 * 
	 * @return the generic header table
	 */
	private PdfPTable getHeaderTable(float[] colRelWidth, String title) {
		// Every page table starts here at full page width; the header spans all columns, is
		// right-aligned and keeps only its bottom border, giving a title over a rule. Callers then
		// add rows that fill colRelWidth.length cells.
		PdfPTable table = new PdfPTable(colRelWidth);
		table.setWidthPercentage(100);

		// header
		this.cell = new PdfPCell(new Paragraph(new Chunk(title, FONT_SUBTITLE)));
		this.cell.setColspan(colRelWidth.length);
		this.cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		this.cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		this.cell.setBackgroundColor(WHITE);
		this.cell.setPadding(10);
		this.cell.disableBorderSide(Rectangle.TOP);
		this.cell.disableBorderSide(Rectangle.LEFT);
		this.cell.disableBorderSide(Rectangle.RIGHT);
		table.addCell(this.cell);

		return table;
	}

	/**
	 * Add the image stored on disk to the table
	 */
	private void addImage(PdfPTable table, String fileName, BaseColor border, int colN) {
		// The image cell spans colN columns, and the image is scaled down only when it is wider
		// than the line.
		Image plotImage = loadImage(fileName);
		this.cell = new PdfPCell(plotImage);
		this.cell.setBorderColor(border);
		plotImage.setScaleToFitLineWhenOverflow(true);
		this.cell.setColspan(colN);
		table.addCell(this.cell);
	}

	/**
	 * add one line containing the given string to the table
	 */
	private void addLineText(PdfPTable table, String str, BaseColor background, BaseColor border, int align, float padTop, float padBot, int colN, Font font) {
		// Only the top border remains, colored by the border argument, with the given padding
		// above and below the text.
		this.cell = new PdfPCell(new Paragraph(new Chunk(str, font))); // the chunk has to be wrapped into a paragraph for the cell
		this.cell.setBorderColor(border);
		this.cell.setBackgroundColor(background);
		this.cell.disableBorderSide(Rectangle.BOTTOM);
		this.cell.disableBorderSide(Rectangle.LEFT);
		this.cell.disableBorderSide(Rectangle.RIGHT);
		this.cell.setColspan(colN);
		this.cell.setHorizontalAlignment(align);
		this.cell.setBackgroundColor(WHITE);
		this.cell.setPaddingTop(padTop);
		this.cell.setPaddingBottom(padBot);
		table.addCell(this.cell);
	}

	/**
	 * Add a pair of cell to the table
	 */
	private void addDupletCell(PdfPTable table, String str1, String str2, BaseColor col, BaseColor borderCol, Font font) {
		// Label right-aligned and value left-aligned so the pair meets at its shared edge; each
		// call uses two columns of the row.
		addCellText(table, str1, col, borderCol, Element.ALIGN_RIGHT, font);
		addCellText(table, str2, col, borderCol, Element.ALIGN_LEFT, font);
	}

	/**
	 * Add a cell with a string text to the table
	 */
	private void addCellText(PdfPTable table, String str, BaseColor background, BaseColor border, int align, Font font) {
		this.cell = new PdfPCell(new Paragraph(new Chunk(str, font)));
		// Right padding of 10 keeps right-aligned labels off the cell edge.
		this.cell.setPaddingRight(10);
		this.cell.setBorderColor(border);
		this.cell.setHorizontalAlignment(align);
		this.cell.setBackgroundColor(background);
		table.addCell(this.cell);
	}

	/**
	 * load an image located at file given
	 */
	private Image loadImage(String file) {
		Image image = null;
		try {
			// Both failure kinds are logged and null is returned, so every caller must cope with a
			// null image.
			image = Image.getInstance(file);
		} catch (IOException e) {
			Log.exception(e);
		} catch (BadElementException e) {
			Log.exception(e);
		}
		return image;
	}
	
	/**
	 * adds a header line where each label spans two columns, separated by spacer cells;
	 * null labels give empty white cells
	 */
	public void addDataLineHeader(PdfPTable table, int align1, String[] labels, BaseColor col) {
		
		// Null labels are replaced with "" in the caller's array. Each label spans two columns and
		// a spacer precedes every label after the first, so n labels fill 3n-1 columns, 20 for 7.
		int n = labels.length;
		
		for (int i = 0; i < n; ++i) {
			// add spacer
			if (i != 0) {
				this.cell = new PdfPCell(new Paragraph(""));
				this.cell.setBackgroundColor(WHITE);
				this.cell.setBorderColor(WHITE);
				table.addCell(this.cell);
			}
			
			boolean empty = labels[i] == null;
			if (empty) {
				labels[i] = "";
			}
			
			// add first value cell
			this.cell = new PdfPCell(new Paragraph(new Chunk(labels[i], FONT_NORMAL)));
			this.cell.setColspan(2);
			this.cell.setPaddingBottom(10);
			this.cell.setBorderColor(WHITE);
			this.cell.setHorizontalAlignment(align1);
			this.cell.setBackgroundColor(empty ? WHITE : col);
			table.addCell(this.cell);
		}
		
	}

	/**
	 * adds a data line to the given table: for each entry a frequency cell and a value cell,
	 * separated from the next entry by a spacer cell; a null frequency gives empty borderless cells
	 */
	public void addDataLine(PdfPTable table, int align1, int align2, String[] freqStr, String[] valStr, BaseColor col, BaseColor colBorder) {

		// Per entry a spacer (except before the first), a frequency cell and a value cell: 3n-1
		// cells, e.g. 20 for seven entries and 2 for one.
		int n = freqStr.length;

		for (int i = 0; i < n; ++i) {
			// add spacer
			if (i != 0) {
				this.cell = new PdfPCell(new Paragraph(""));
				this.cell.setBackgroundColor(WHITE);
				// The spacer has every border disabled and a white background, so it only adds a
				// gap.
				this.cell.disableBorderSide(Rectangle.TOP);
				this.cell.disableBorderSide(Rectangle.BOTTOM);
				this.cell.disableBorderSide(Rectangle.LEFT);
				this.cell.disableBorderSide(Rectangle.RIGHT);
				table.addCell(this.cell);
			}

			// Only the frequency entry decides emptiness; when it is null, both strings become ""
			// in the caller's arrays and both cells lose their borders and color.
			boolean emtpy = freqStr[i] == null;

			if (emtpy) {
				valStr[i] = "";
				freqStr[i] = "";
			}
			// add first value cell
			this.cell = new PdfPCell(new Paragraph(new Chunk(freqStr[i], FONT_SMALL_N)));
			this.cell.setHorizontalAlignment(align1);
			this.cell.setBackgroundColor(emtpy ? WHITE : col);
			this.cell.setBorderColor(colBorder);
			if (emtpy) {
				this.cell.disableBorderSide(Rectangle.TOP);
				this.cell.disableBorderSide(Rectangle.BOTTOM);
				this.cell.disableBorderSide(Rectangle.LEFT);
				this.cell.disableBorderSide(Rectangle.RIGHT);
			}
			table.addCell(this.cell);

			// add second value cell
			this.cell = new PdfPCell(new Paragraph(new Chunk(valStr[i], FONT_SMALL_N)));
			this.cell.setHorizontalAlignment(align2);
			this.cell.setBackgroundColor(emtpy ? WHITE : col);
			this.cell.setBorderColor(colBorder);
			if (emtpy) {
				this.cell.disableBorderSide(Rectangle.TOP);
				this.cell.disableBorderSide(Rectangle.BOTTOM);
				this.cell.disableBorderSide(Rectangle.LEFT);
				this.cell.disableBorderSide(Rectangle.RIGHT);
			}
			table.addCell(this.cell);
		}
	}

	/**
	 * CERT - first page
	 */
	public PdfPTable cert_getFirstPage(String title) throws NullPointerException {
		PdfPTable table;
		float[] cols = {.5f, .5f};
		// Header and title across two columns, then an empty cell at least 30 points tall spanning
		// both as vertical space.
		table = getHeaderTable(cols, title);
		
		addTitle(table, "First Page", 2);
		
		// add empty empty line
		this.cell = new PdfPCell(new Paragraph(""));
		this.cell.setBorderColor(WHITE);
		this.cell.setMinimumHeight(30);
		this.cell.setColspan(2);
		table.addCell(this.cell);
		

		return table;
	}

	/**
	 * CERT - second page
	 */
	public PdfPTable cert_getSecondPage(String title) throws NullPointerException {
		PdfPTable table;
		float[] cols = {.5f, .5f};
		// Header and title only, over two equal columns.
		table = getHeaderTable(cols, title);
		
		addTitle(table, "Second Page", 2);

		return table;
	}

	/**
	 * numberOfCols must equal the table's column count so the title fills one whole row; only the
	 * top border remains, and padding of 20 above and 10 below sets it apart.
	 */
	public void addTitle(PdfPTable table, String titleStr, int numberOfCols) {
		this.cell = new PdfPCell(new Paragraph(new Chunk(titleStr, FONT_TITLE)));
		this.cell.disableBorderSide(Rectangle.LEFT);
		this.cell.disableBorderSide(Rectangle.RIGHT);
		this.cell.disableBorderSide(Rectangle.BOTTOM);
		this.cell.setColspan(numberOfCols);
		this.cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		this.cell.setBackgroundColor(WHITE);
		this.cell.setPaddingTop(20);
		this.cell.setPaddingBottom(10);
		table.addCell(this.cell);
	}
}
