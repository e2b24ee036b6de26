/*
 * Runs plot file features through the running program's own menus and dialogs, with every file
 * kept in a fresh JUnit temp directory. The program is started once for the class, and before each
 * test the absolute phase noise tab holds exactly one plot made from a known 40-point trace. That
 * plot is the reference the tests compare against, and restore clears it again and reselects the
 * tab that was open before. Dialogs are answered from the answers queued on a PlotFileDialogs, and
 * logOf captures the console output so the tests can check the messages the loaders print.
 */
package dorrito.apph.data;

import static dorrito.apph.data.PlotFileDialogs.select;
import static dorrito.apph.data.PlotFileDialogs.waitFor;
import static dorrito.apph.data.PlotFileDialogs.xy;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.jfree.data.xy.XYSeries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jmatio.io.MatFileReader;
import com.jmatio.types.MLDouble;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import dorrito.apph.StandIn;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.StabilityManager;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.export.ExportManager;
import dorrito.apph.data.plot.Dataset;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.data.plot.StabilityDataset;
import dorrito.apph.data.plot.TransientDataset;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.Tab;
import dorrito.apph.security.Log;
import dorrito.apph.version.APVersionControl;
import jxl.Cell;
import jxl.CellType;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * Plot files: Plot > Export/Import Trace Data per format, the readers' version branches, the PDF
 * report and the debug CSV load, driven from the program's menu with its own dialogs answered.
 */
class PlotFilesTest {

	/**
	 * JUnit creates and deletes this directory for each test, so exported and hand-written files
	 * never leak between tests.
	 */
	@TempDir
	File dir;
	private PlotPanel pn;
	/**
	 * The tab that was selected before the test, reselected in restore so each test leaves the
	 * window as it found it.
	 */
	private Tab startTab;

	@BeforeAll
	static void start() {
		// startProgram only calls Main when Gui.gui is still null, so the program is shared with
		// other test classes in the same JVM.
		StandIn.startProgram();
	}

	@BeforeEach
	void measuredTrace() throws Exception {
		startTab = Gui.gui.getSelectedTab();
		final Tab pnTab = Gui.gui.getTabByPlotMeasurementType(PlotMeasurementType.ABSOLUTE_PHASENOISE);
		select(pnTab);
		pn = pnTab.getPlotPanel();
		// Plots left by an earlier test would break the one-plot assertion below, so the list is
		// emptied on the EDT first.
		SwingUtilities.invokeAndWait(() -> pn.clearPlots());
		// the trace a phase-noise measurement hands over at its end, then imported into the list
		final double[][] d = new double[2][40];
		// x = 10^(i/6) and y = -80 - 12*log10(x) = -80 - 2i: i = 0 gives 1 Hz and -80, i = 6 gives
		// 10 Hz and -92, and i = 39 gives about 3.16 MHz and -158.
		for (int i = 0; i < 40; i++) {
			d[0][i] = Math.pow(10, i / 6.0);
			d[1][i] = -80 - 12 * Math.log10(d[0][i]);
		}
		ConfigManager.setTrace(d, null, false, new PlotInfo(PlotMeasurementType.ABSOLUTE_PHASENOISE, 1, 100e6, 5, 0, 1, 1,
				new APAxes("Offset", "L", eUnit.Hz, eUnit.dBc_p_Hz, eScale.LOG, eScale.LIN, null, null),
				1, 1, 1, 1, 1, false, 0, 0, 0, "SN", "FW", "DESC", "GUI"), new ArrayList<>());
		// The trace reaches the panel asynchronously, so the test polls for up to 15 s until all
		// 40 points have arrived.
		waitFor(() -> pn.getTraces().size() > 0 && pn.getTraces().get(0).getFullData().getItemCount() == 40);
		ConfigManager.importTraceToPlots();
		assertEquals(1, pn.getPlots().size());
	}

	@AfterEach
	void restore() throws Exception {
		SwingUtilities.invokeAndWait(() -> pn.clearPlots());
		select(startTab);
	}

	@Test
	void exportThenImportGivesBackTheSameTraces() throws Exception {
		final double[][] measured = xy(pn.getPlots().get(0).getDataSeries());
		// Each export consumes two answers: the file for the chooser, which also selects the
		// filter whose description contains the extension, and 0 for the first button of the
		// option pane that follows.
		for (String ext : new String[] { "xml", "csv", "mat", "xls" })
			new PlotFileDialogs().answer(new File(dir, "trace." + ext), 0).click(Lang.get(Lang.Str.MENU_PLOT_EXPORT_DATA));
		for (String ext : new String[] { "xml", "csv" }) {
			// Clearing first makes the imported plot the only one, so index 0 is the one read
			// back; the text formats are compared within 1e-6 for x and 1e-5 for y.
			SwingUtilities.invokeAndWait(() -> pn.clearPlots());
			new PlotFileDialogs().answer(new File(dir, "trace." + ext)).click(Lang.get(Lang.Str.MENU_PLOT_IMPORT_DATA));
			assertEquals(1, pn.getPlots().size(), ext);
			assertArrayEquals(measured[0], xy(pn.getPlots().get(0).getDataSeries())[0], 1e-6, ext);
			assertArrayEquals(measured[1], xy(pn.getPlots().get(0).getDataSeries())[1], 1e-5, ext);
		}
		// MAT and XLS are export-only formats: read back with their libraries
		final MLDouble mat = (MLDouble) new MatFileReader(new File(dir, "trace.mat")).getContent().values().stream()
				.filter(a -> a instanceof MLDouble && a.getN() == 40).findFirst().get();
		// The MAT variable is found by its 40 columns; row 0 must hold the x values and row 1 the
		// y values.
		assertArrayEquals(measured[0], mat.getArray()[0], 1e-9);
		assertArrayEquals(measured[1], mat.getArray()[1], 1e-9);
		final Workbook wb = Workbook.getWorkbook(new File(dir, "trace.xls"));
		final List<Double> cells = new ArrayList<>();
		for (Sheet s : wb.getSheets())
			for (int r = 0; r < s.getRows(); r++)
				for (Cell c : s.getRow(r))
					if (c.getType() == CellType.NUMBER)
						cells.add(((NumberCell) c).getValue());
		wb.close();
		// Only checks that each y value appears somewhere among the numeric cells, not where it
		// sits in the sheet.
		for (double y : measured[1])
			assertTrue(cells.stream().anyMatch(v -> Math.abs(v - y) < 1e-6), "xls holds " + y);
	}

	@Test
	void readersPickTheLoaderByVersion() throws Exception {
		final double[][] measured = xy(pn.getPlots().get(0).getDataSeries());
		// .apph: version 50 (object stream) as ExportManager writes it
		final List<PlotDataset2> l = ExportManager.convertList(pn.getPlots().get(0).getDataSeries(), new double[] { 0, 1, 0, 1 },
				"apph trace", "Offset", "L", eUnit.Hz, eUnit.dBc_p_Hz, eScale.LOG, eScale.LIN, PlotMeasurementType.ABSOLUTE_PHASENOISE);
		final File apph = new File(dir, "old.apph");
		assertTrue(ExportManager.savePlotToFile_apph(apph, l));
		// .xml with a VERSION no loader has
		final File xml = new File(dir, "v.xml");
		// The XML is first written with the current format and then edited, so only the version
		// number differs from a loadable file.
		ExportManager.savePlotToFile_xml(xml, new Dataset.DatasetList(new ArrayList<>(pn.getPlots())));
		final File v99 = new File(dir, "v99.xml");
		Files.writeString(v99.toPath(), Files.readString(xml.toPath()).replace("<version>60</version>", "<version>99</version>"));
		// old .apph without object stream header: a plain int version first
		final File raw = new File(dir, "raw.apph");
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(raw))) {
			// Just four bytes, an int 99 with no object stream header, to reach the reader's
			// old-version branch.
			o.writeInt(99);
		}
		SwingUtilities.invokeAndWait(() -> pn.clearPlots());
		final String log = logOf(() -> {
			new PlotFileDialogs().answer(apph).click(Lang.get(Lang.Str.MENU_PLOT_IMPORT_DATA));
			assertEquals(1, pn.getPlots().size());
			assertArrayEquals(measured[1], xy(pn.getPlots().get(0).getDataSeries())[1], 1e-9);
			new PlotFileDialogs().answer(v99).click(Lang.get(Lang.Str.MENU_PLOT_IMPORT_DATA));
			new PlotFileDialogs().answer(raw).click(Lang.get(Lang.Str.MENU_PLOT_IMPORT_DATA));
			// Still one plot: the v99 and raw imports must each fail without adding anything.
			assertEquals(1, pn.getPlots().size());
			return null;
		});
		assertTrue(log.contains("v99.xml contains unsupported data format (v99)"), log);
		assertTrue(log.contains("raw.apph contains old version: v99") && log.contains("raw.apph contains unsupported data format (v99)"), log);
	}

	@Test
	void aFileThatIsNoPlotFileGivesTheCodesMessage() throws Exception {
		final File notes = new File(dir, "notes.xml");
		// Well-formed XML without a version element, which the loader reports as v0; the second
		// file fails in the parser instead.
		Files.writeString(notes.toPath(), "<?xml version=\"1.0\"?><notes><note>hello</note></notes>");
		final File broken = new File(dir, "broken.xml");
		Files.writeString(broken.toPath(), "this is not xml");
		final String log = logOf(() -> {
			new PlotFileDialogs().answer(notes).click(Lang.get(Lang.Str.MENU_PLOT_IMPORT_DATA));
			new PlotFileDialogs().answer(broken).click(Lang.get(Lang.Str.MENU_PLOT_IMPORT_DATA));
			return null;
		});
		assertEquals(1, pn.getPlots().size());
		assertTrue(log.contains("notes.xml contains unsupported data format (v0)"), log);
		assertTrue(log.contains("Could not load plots correctly: ParseError"), log);
	}

	@Test
	void stabilityAndTransientFilesLoadOnTheirTabsOnce() throws Exception {
		final double[][] adev = { { 1e-3, 1e-2, 1e-1, 1 }, { 1e-9, 5e-10, 2e-10, 1e-10 } };
		final double[][] time = { { 0, 1, 2 }, { 10, 11, 12 } };
		final StabilityDataset sd = new StabilityDataset(new StabilityDataset.StabPlotData(null, adev, time, time),
				new StabilityDataset.StabMeasInfo(PlotMeasurementType.TIME_STABILITY, new Date(), "SN", "FW", "D", "G",
						false, false, false, false, false, 1e7, 1e6, 1e6, 1, 10));
		// A list with no phase noise plots that carries only the stability dataset.
		final Dataset.DatasetList sl = new Dataset.DatasetList(new ArrayList<PlotDataset2>());
		sl.setStabDataset(List.of(sd));
		final File stab = new File(dir, "stab.xml");
		assertTrue(ExportManager.savePlotToFile_xml(stab, sl));

		final XYSeries wb = new XYSeries("wb");
		// Five points, x from 0 to 4 µs and y from 100000000 to 100000040 Hz; the same series
		// fills all four frequency slots.
		for (int i = 0; i < 5; i++)
			wb.add(i * 1e-6, 100e6 + i * 10);
		final TransientDataset.TranMeasInfo ti = new TransientDataset.TranMeasInfo();
		ti.timeStamp = new Date();
		final TransientDataset td = new TransientDataset(new TransientDataset.TranPlotData(wb, wb, wb, wb, new XYSeries("c")), ti);
		final Dataset.DatasetList tl = new Dataset.DatasetList(new ArrayList<PlotDataset2>());
		tl.setTranDataset(List.of(td));
		final File tran = new File(dir, "tran.xml");
		assertTrue(ExportManager.savePlotToFile_xml(tran, tl));

		select(Gui.gui.getTabByPlotMeasurementType(PlotMeasurementType.TIME_STABILITY));
		// The file is queued twice; a second chooser would consume the spare answer, so seen
		// having one entry proves there is a single chooser and a single load.
		PlotFileDialogs dl = new PlotFileDialogs().answer(stab, stab);
		dl.click(Lang.get(Lang.Str.MENU_PLOT_IMPORT_DATA));
		assertEquals(1, dl.seen.size(), dl.seen.toString());
		// The loaded dataset must be a new object read from the file, not the one saved above.
		assertNotSame(sd, StabilityManager.getCurrentDataset());
		assertArrayEquals(adev[1], StabilityManager.getCurrentDataset().getPlotData().adevTSTAB[1], 1e-20);

		select(Gui.gui.getTabByPlotMeasurementType(PlotMeasurementType.TRANSIENT_ANALYSIS));
		dl = new PlotFileDialogs().answer(tran, tran);
		dl.click(Lang.get(Lang.Str.MENU_PLOT_IMPORT_DATA));
		// one file chooser, one load
		assertEquals(1, dl.seen.size(), dl.seen.toString());
		assertNotSame(td, TransientManager.getCurrentDataset());
		assertArrayEquals(xy(wb)[1], xy(TransientManager.getCurrentDataset().getPlotData().wbFreqData)[1], 1e-3);
	}

	@Test
	void pdfReportWritesAPdf() throws Exception {
		final JTabbedPane sub = Gui.gui.getTabByPlotMeasurementType(PlotMeasurementType.ABSOLUTE_PHASENOISE).getPlotTabbedPane();
		// The statistics sub-tab and the first table row are selected, with the selection made
		// inside an adjusting sequence that ends in one completed change.
		SwingUtilities.invokeAndWait(() -> {
			sub.setSelectedComponent(pn.getStatisticsPanel());
			final ListSelectionModel m = pn.getPlotDataTable().getSelectionModel();
			m.setValueIsAdjusting(true);
			m.setSelectionInterval(0, 0);
			m.setValueIsAdjusting(false);
		});
		final File pdf = new File(dir, "report.pdf");
		new PlotFileDialogs().answer(pdf).click(Lang.get(Lang.Str.MENU_PLOT_PDF));
		// The PDF is written asynchronously, so the test waits until it is over 1000 bytes and
		// ends with the %%EOF trailer.
		waitFor(() -> pdf.length() > 1000 && new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).trim().endsWith("%%EOF"));
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
		// residual PM as the statistics tab draws it ("%.4f deg")
		final Field f = PlotPanel.class.getDeclaredField("currentStatistics");
		f.setAccessible(true);
		final Object st = f.get(pn);
		final Field deg = st.getClass().getField("PMdeg");
		deg.setAccessible(true);
		final PdfReader r = new PdfReader(pdf.getPath());
		String text = "";
		for (int i = 1; i <= r.getNumberOfPages(); i++)
			text += new PdfTextExtractor(r).getTextFromPage(i);
		// Spaces are stripped from both sides because text extraction may split or join words
		// differently from the drawn label.
		assertTrue(text.replace(" ", "").contains((Lang.get(Lang.Str.PLOT_WIN_STAT_PM) + String.format("%.4f", deg.getDouble(st))).replace(" ", "")), text);
		// Copied out of the temp directory, which JUnit deletes, so the report can be inspected
		// after the run.
		Files.copy(pdf.toPath(), new File(System.getProperty("java.io.tmpdir"), "PlotFilesTest-report.pdf").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	void loadCsvDataIntoPlotNeedsServiceMode() throws Exception {
		final File csv = new File(dir, "debug.csv");
		// The first line holds 1e7, followed by a row of x values and a row of y values; the
		// plotted y must come out as -90, -100, -110.
		Files.writeString(csv.toPath(), "1e7\n10,100,1000\n-90,-100,-110\n");
		// Service mode is switched off first to show that the debug menu is hidden without it.
		SwingUtilities.invokeAndWait(() -> APVersionControl.setDebugVersion(false, false));
		assertTrue(!Gui.getDebugMenu().isVisible());
		try {
			SwingUtilities.invokeAndWait(() -> APVersionControl.setDebugVersion(true, false));
			assertTrue(Gui.getDebugMenu().isVisible());
			new PlotFileDialogs().answer(csv).click("Load CSV data into plot");
			waitFor(() -> pn.getTraces().size() > 0 && pn.getTraces().get(0).getFullData().getItemCount() == 3);
			assertArrayEquals(new double[] { -90, -100, -110 }, xy(pn.getTraces().get(0).getFullData())[1], 1e-9);
		} finally {
			// Turned off again even if an assertion failed, so later tests run without the debug
			// menu.
			SwingUtilities.invokeAndWait(() -> APVersionControl.setDebugVersion(false, false));
		}
	}

	// ---- helpers

	/** Runs the action with debug logging on and returns what the program logged meanwhile. */
	private static String logOf(Callable<Void> action) throws Exception {
		final PrintStream out = System.out, err = System.err;
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Stdout and stderr share one autoflushing buffer, so messages from both reach the
		// capture.
		final PrintStream tee = new PrintStream(b, true);
		final boolean debug = Log.DEBUG;
		System.setOut(tee);
		System.setErr(tee);
		// Debug logging is forced on so that debug-level loader messages are captured as well.
		Log.DEBUG = true;
		try {
			action.call();
		} finally {
			Log.DEBUG = debug;
			System.setOut(out);
			System.setErr(err);
			// The captured output is echoed to the original stdout so it still appears in the test
			// output.
			out.print(b);
		}
		return b.toString();
	}
}
