/*
 * Writes the datasets of a DatasetList into one indented XML document, with one tab element per
 * dataset kind that has data. The public entry point writes to a temp file whose name rotates over
 * ten slots. It adds the document start and the outer PLOTDATA and TAB_LIST elements, then calls
 * one writer per non-empty dataset list. Each writer adds its own TAB element. When the document
 * is complete, the temp file is copied to the target. All elements go through the openNode,
 * createNode and closeNode helpers, which share the static tabCounter for indentation, so every
 * openNode must be matched by a closeNode in reverse order. Numeric arrays and series are stored
 * as Java-serialized double arrays encoded as Base64 text, and a static flag tells other code
 * whether an export is running.
 */
package dorrito.apph.data.export;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.MainPlotConfig;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.PlotXmlTag.PlotTags;
import dorrito.apph.data.plot.Dataset;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.PlotDataset2.MeasurementInfo;
import dorrito.apph.data.plot.SpectrumDataset;
import dorrito.apph.data.plot.StabilityDataset;
import dorrito.apph.data.plot.StabilityDataset.StabMeasInfo;
import dorrito.apph.data.plot.StabilityDataset.StabPlotData;
import dorrito.apph.data.plot.TransientDataset;
import dorrito.apph.data.plot.TransientDataset.TranMeasInfo;
import dorrito.apph.data.plot.TransientDataset.TranPlotData;
import dorrito.apph.data.plot.VCODataset;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.security.Log;
import dorrito.apph.security.OSUtil;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.DTD;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;

import org.apache.commons.io.FileUtils;
import org.jfree.data.xy.XYSeries;

/**
 * Holds only static state and static methods, so every export in the process shares the same flag,
 * temp-file counter and indentation depth.
 */
public class XmlSaver {
	/**
	 * Set to true when saveDatasetToFile_xml starts and back to false just before it returns; read
	 * through isPlotBeingSaved.
	 */
	private static boolean savingInProgress = false;
	/**
	 * Slot number used in the temp file name. It is incremented after each export and wraps to 0
	 * once it reaches maxTempFileCounter, so the names cycle through XmlExportTemp0.xml to
	 * XmlExportTemp9.xml.
	 */
	private static int tempFileCounter = 0;
	/** number of temporary export files that are cycled through */
	private static final int maxTempFileCounter = 10;
	/**
	 * Current XML nesting depth, which is also the number of tab characters written before each
	 * start or end tag. openNode raises it after writing its tag, and closeNode lowers it before
	 * writing its tag.
	 */
	private static int tabCounter = 0;


	/**
	 * Writes the datasets from <code>datasets</code> to the given file in
	 * <code>File file</code>
	 * 
	 * @param file     target file
	 * @param config   Configuration
	 * @param datasets input data
	 * 
	 * @throws IOException
	 * @return <code>true</code>, if the automatic exporting has been finished
	 *         correctly. Otherwise return false.
	 */
	public static boolean saveDatasetToFile_xml(File file, Config config, Dataset.DatasetList datasets) throws IOException {
		// Raised for the whole export so callers polling isPlotBeingSaved can see that a save is
		// running.
		savingInProgress = true;
		// Starts true and is ANDed with each writer's result, so a single writer returning false
		// makes the whole export report false.
		boolean extractingFinished = true;
		// Resets the indentation so each export starts at depth 0, even if an earlier export ended
		// with elements still open.
		tabCounter = 0;

		// Appends the extension when it is missing: "plots" becomes "plots.xml". The check is
		// case-sensitive, so "plots.XML" becomes "plots.XML.xml".
		if (!file.getPath().endsWith(".xml")) {
			file = new File(file.getPath() + ".xml");
		}

		// Wraps the slot number before use. For example, after ten exports the counter is 10, is
		// reset here to 0, and XmlExportTemp0.xml is reused.
		if (tempFileCounter >= maxTempFileCounter) {
			tempFileCounter = 0;
		}

		File tempFile = null;
		// Only the path separator differs between the two branches; both build
		// ConfigManager.getTempPath() plus XmlExportTemp<n>.xml.
		if (OSUtil.isWindows()) {
			tempFile = new File(
					ConfigManager.getTempPath() + "\\" + "XmlExportTemp" + Integer.toString(tempFileCounter) + ".xml");
		} else {
			tempFile = new File(
					ConfigManager.getTempPath() + "/" + "XmlExportTemp" + Integer.toString(tempFileCounter) + ".xml");
		}

		// Removes a leftover file from the export that last used this slot, so the new document
		// does not start from old content.
		if (tempFile.exists()) {
			tempFile.delete();
		}

		// A failure to create the file is only logged; the export goes on and the FileOutputStream
		// below opens the same path.
		try {
			tempFile.createNewFile();
		} catch (IOException e) {
			Log.exception(e);
		}

		// Everything is written to the temp file first; the target file is only touched by the
		// copy at the end, after the document has been closed.
		try {
			XMLOutputFactory outFactory = XMLOutputFactory.newInstance();
			// The writer encodes the output as UTF-8, to match the encoding declared in the
			// start-document event.
			XMLEventWriter eventWriter = outFactory.createXMLEventWriter(new FileOutputStream(tempFile), "UTF-8");
			XMLEventFactory eventFactory = XMLEventFactory.newInstance();
			// A DTD event holding just a newline is used to put raw line breaks into the output.
			// The helpers use the same trick with "\t" for indentation.
			DTD end = eventFactory.createDTD("\n");

			// start document
			eventWriter.add(
					eventFactory.createStartDocument(PlotTags.ENCODING.toString(), PlotTags.XML_VERSION.toString()));
			// Puts a line break after the XML declaration so the root element starts on its own
			// line.
			eventWriter.add(end);

			// start PLOTDATA node
			XmlSaver.openNode(eventWriter, PlotTags.XML_PLOTDATA.toString());

			// start TAB-LIST
			XmlSaver.openNode(eventWriter, PlotTags.TAB_LIST.toString());

			// Each block runs only for a non-null, non-empty list, because every writer reads
			// element 0 for its tab attribute. The single & does not short-circuit, so later
			// writers still run after an earlier one has returned false.
			if (datasets.getPhnDataset() != null && datasets.getPhnDataset().size() > 0) {
				extractingFinished = extractingFinished
						& XmlSaver.savePlotDatasetToFile_xml(eventWriter, config.pn.mnPl, datasets.getPhnDataset());
			}

			// Same pattern as above, pairing each dataset list with its own MainPlotConfig from
			// config.
			if (datasets.getBbDataset() != null && datasets.getBbDataset().size() > 0) {
				extractingFinished = extractingFinished
						& XmlSaver.savePlotDatasetToFile_xml(eventWriter, config.bn.mnPl, datasets.getBbDataset());
			}
			// Each list of PlotDataset2 goes through the same savePlotDatasetToFile_xml; only the
			// config entry and the list passed in differ.
			if (datasets.getAnATEDataset() != null && datasets.getAnATEDataset().size() > 0) {
				extractingFinished = extractingFinished
						& XmlSaver.savePlotDatasetToFile_xml(eventWriter, config.an.mnPl, datasets.getAnATEDataset());
			}
			if (datasets.getFnATEDataset() != null && datasets.getFnATEDataset().size() > 0) {
				extractingFinished = extractingFinished
						& XmlSaver.savePlotDatasetToFile_xml(eventWriter, config.fn.mnPl, datasets.getFnATEDataset());
			}
			// One more PlotDataset2 list using the shared writer with its own config entry.
			if (datasets.getApnDataset() != null && datasets.getApnDataset().size() > 0) {
				extractingFinished = extractingFinished
						& XmlSaver.savePlotDatasetToFile_xml(eventWriter, config.apn.mnPl, datasets.getApnDataset());
			}
			// The burst list also uses the PlotDataset2 writer, but takes its settings from
			// config.ta.burstAnalysisPlot instead of an mnPl entry.
			if (datasets.getTranBurstDataset() != null && datasets.getTranBurstDataset().size() > 0) {
				extractingFinished = extractingFinished & XmlSaver.savePlotDatasetToFile_xml(eventWriter,
						config.ta.burstAnalysisPlot, datasets.getTranBurstDataset());
			}
			// Transient, spectrum, stability and VCO lists each have their own writer and take no
			// config, because their settings come from the dataset objects.
			if (datasets.getTranDataset() != null && datasets.getTranDataset().size() > 0) {
				extractingFinished = extractingFinished
						& XmlSaver.saveTranDatasetToFile_xml(eventWriter, datasets.getTranDataset());
			}
			// The spectrum writer declares XMLStreamException; if it throws, the catch at the end
			// of this try handles it and the remaining writers are skipped.
			if (datasets.getSpecDataset() != null && datasets.getSpecDataset().size() > 0) {
				extractingFinished = extractingFinished
						& XmlSaver.saveSpecDatasetToFile_xml(eventWriter, datasets.getSpecDataset());
			}
			// The stability writer catches its own stream and IO errors and reports them through
			// its return value.
			if (datasets.getStabDataset() != null && datasets.getStabDataset().size() > 0) {
				extractingFinished = extractingFinished
						& XmlSaver.saveStabDatasetToFile_xml(eventWriter, datasets.getStabDataset());
			}
			// The VCO writer throws XMLStreamException like the spectrum writer, so its errors
			// also end the try block.
			if (datasets.getVCODataset() != null && datasets.getVCODataset().size() > 0) {
				extractingFinished = extractingFinished
						& XmlSaver.saveVCODatasetToFile_xml(eventWriter, datasets.getVCODataset());
			}

			// end TAB-LIST node
			XmlSaver.closeNode(eventWriter, PlotTags.TAB_LIST.toString());

			// end PLOTDATA NODE
			XmlSaver.closeNode(eventWriter, PlotTags.XML_PLOTDATA.toString());

			// end document
			eventWriter.add(eventFactory.createEndDocument());

			// Flushing and closing before the copy makes sure the temp file holds the whole
			// document, including the end-document event.
			eventWriter.flush();
			eventWriter.close();

			// Copies the finished document over the target, overwriting any file already at that
			// path.
			FileUtils.copyFile(tempFile, file);
		} catch (IOException | XMLStreamException e) {
			Log.w("Could not write plot correctly: " + e.getLocalizedMessage());
			extractingFinished = false;
		}

		// The flag is cleared and the slot advanced on both success and failure, so a failed
		// export does not reuse its temp file next time.
		savingInProgress = false;
		tempFileCounter++;
		return extractingFinished;
	}

	/**
	 * A list of general plot settings and settings of the datasets is exported into
	 * a XML file.
	 * 
	 * @param eventWriter the XML writer
	 * @param config      Configuration
	 * @param dataset     input data
	 * 
	 * @return <code>true</code>, if the automatic exporting has been finished
	 *         correctly. Otherwise return false.
	 */
	private static boolean savePlotDatasetToFile_xml(XMLEventWriter eventWriter, MainPlotConfig config,
			List<PlotDataset2> dataset) {
		// Both auto-range flags start false and are set only when the matching axis range is 0 to
		// 0.
		boolean autoRange = false;
		boolean yAutoRange = false;
		// Set again at the end of the try and in the catch, so the return value only reflects
		// whether an exception was thrown.
		boolean extractingFinished = true;

		try {
			// The tab attribute comes from the first dataset's source only; all datasets in the
			// list are written under this one TAB element.
			String tabAttribute = dataset.get(0).getDatasetSource().toString();

			// Opens the TAB element with its attribute and raises the indentation for all
			// following settings.
			XmlSaver.openNode(eventWriter, PlotTags.TAB.toString(), tabAttribute);

			// The version tag lets a reader tell which layout of plot-dataset children follows.
			XmlSaver.createNode(eventWriter, PlotTags.VERSION.toString(), PlotTags.PLOT_DATASET_VERSION.toString());

			XmlSaver.createNode(eventWriter, PlotTags.TITLE.toString(), config.chart.title);

			// The five visibility flags are written as "true" or "false" via String.valueOf.
			XmlSaver.createNode(eventWriter, PlotTags.SHOW_LEGEND.toString(), String.valueOf(config.wLeg.vis));
			XmlSaver.createNode(eventWriter, PlotTags.SHOW_MARKER_LIST.toString(), String.valueOf(config.wMark.vis));
			XmlSaver.createNode(eventWriter, PlotTags.SHOW_SPUR_LIST.toString(), String.valueOf(config.wSpur.vis));
			XmlSaver.createNode(eventWriter, PlotTags.SHOW_STATISTICS.toString(), String.valueOf(config.wStat.vis));
			XmlSaver.createNode(eventWriter, PlotTags.SHOW_BASIC_INFO.toString(), String.valueOf(config.wDUT.vis));

			// The axis unit and scale are written with toEnumString, and the label with
			// String.valueOf.
			XmlSaver.createNode(eventWriter, PlotTags.X_UNIT.toString(), config.chart.x.unit.toEnumString());
			XmlSaver.createNode(eventWriter, PlotTags.X_LABEL.toString(), String.valueOf(config.chart.x.lbl));
			XmlSaver.createNode(eventWriter, PlotTags.X_SCALE.toString(), config.chart.x.scale.toEnumString());
			// X_RANGE groups the auto flag and both limits into one nested block.
			XmlSaver.openNode(eventWriter, PlotTags.X_RANGE.toString());
			// Zero for both limits means auto range. For example, rgMin=0 and rgMax=0 give "true",
			// while rgMin=-10 and rgMax=0 give "false"; both limits are still written either way.
			if (config.chart.x.rgMax == 0 && config.chart.x.rgMin == 0) {
				autoRange = true;
			}
			XmlSaver.createNode(eventWriter, PlotTags.X_AUTO_RANGE.toString(), String.valueOf(autoRange));
			// The limits are written unchanged even when auto range is true, so a reader gets both
			// the flag and the raw values.
			XmlSaver.createNode(eventWriter, PlotTags.X_RANGE_MIN.toString(), String.valueOf(config.chart.x.rgMin));
			XmlSaver.createNode(eventWriter, PlotTags.X_RANGE_MAX.toString(), String.valueOf(config.chart.x.rgMax));
			XmlSaver.closeNode(eventWriter, PlotTags.X_RANGE.toString());

			// The Y axis follows the same layout as the X axis above.
			XmlSaver.createNode(eventWriter, PlotTags.Y_UNIT.toString(), config.chart.y.unit.toEnumString());
			XmlSaver.createNode(eventWriter, PlotTags.Y_LABEL.toString(), String.valueOf(config.chart.y.lbl));
			XmlSaver.createNode(eventWriter, PlotTags.Y_SCALE.toString(), config.chart.y.scale.toEnumString());
			XmlSaver.openNode(eventWriter, PlotTags.Y_RANGE.toString());
			// Same zero-zero rule as the X axis, kept in its own flag so the two axes are
			// independent.
			if (config.chart.y.rgMax == 0 && config.chart.y.rgMin == 0) {
				yAutoRange = true;
			}
			XmlSaver.createNode(eventWriter, PlotTags.Y_AUTO_RANGE.toString(), String.valueOf(yAutoRange));
			XmlSaver.createNode(eventWriter, PlotTags.Y_RANGE_MIN.toString(), String.valueOf(config.chart.y.rgMin));
			XmlSaver.createNode(eventWriter, PlotTags.Y_RANGE_MAX.toString(), String.valueOf(config.chart.y.rgMax));
			XmlSaver.closeNode(eventWriter, PlotTags.Y_RANGE.toString());
			// The spur unit is a chart-wide setting, written once per tab rather than per dataset.
			XmlSaver.createNode(eventWriter, PlotTags.SPUR_UNIT.toString(), config.spurUnit.toEnumString());

			// Every dataset in the list becomes a PLOT_DATASET child of this element.
			XmlSaver.openNode(eventWriter, PlotTags.PLOT_DATASET_LIST.toString());

			// The loop index becomes each element's index attribute, so datasets are numbered 0,
			// 1, 2 in list order.
			for (int i = 0; i < dataset.size(); i++) {
				// Measurement info and display settings come from the same list element, i.
				MeasurementInfo measurementInfo = dataset.get(i).getMeasurementInfo();
				PlotDataset2 plotDataset = dataset.get(i);

				// Opens the dataset element with its index attribute; it is closed after the
				// shadow trace data at the end of the loop body.
				XmlSaver.openNode(eventWriter, PlotTags.PLOT_DATASET.toString(), i);

				// Name, device data and GUI version come from the measurement info and are passed
				// as text without String.valueOf.
				XmlSaver.createNode(eventWriter, PlotTags.DATA_NAME.toString(), dataset.get(i).getName());
				XmlSaver.createNode(eventWriter, PlotTags.DEV_SERIAL.toString(), measurementInfo.deviceSerial);
				XmlSaver.createNode(eventWriter, PlotTags.DEV_DESC.toString(), measurementInfo.deviceDescription);
				XmlSaver.createNode(eventWriter, PlotTags.DEV_FW.toString(), measurementInfo.deviceFW);
				XmlSaver.createNode(eventWriter, PlotTags.GUI_V.toString(), measurementInfo.guiVersion);
				XmlSaver.createNode(eventWriter, PlotTags.DEV_SERIAL.toString(), measurementInfo.deviceSerial);
				// The colour is written as three COLOR children indexed 0, 1 and 2 for red, green
				// and blue; for example, Color(255,128,0) gives 255, 128 and 0.
				XmlSaver.openNode(eventWriter, PlotTags.DATA_COLOR.toString());
				final Color color = plotDataset.getColor();
				XmlSaver.createNode(eventWriter, PlotTags.COLOR.toString(), String.valueOf(color.getRed()), 0);
				XmlSaver.createNode(eventWriter, PlotTags.COLOR.toString(), String.valueOf(color.getGreen()), 1);
				XmlSaver.createNode(eventWriter, PlotTags.COLOR.toString(), String.valueOf(color.getBlue()), 2);
				XmlSaver.closeNode(eventWriter, PlotTags.DATA_COLOR.toString());

				// Measurement parameters are written as their String.valueOf text, one leaf
				// element per value.
				XmlSaver.createNode(eventWriter, PlotTags.CARRIER_FREQUENCY.toString(), String.valueOf(measurementInfo.fC));
				XmlSaver.createNode(eventWriter, PlotTags.POWER.toString(), String.valueOf(measurementInfo.p));
				XmlSaver.createNode(eventWriter, PlotTags.IF_GAIN.toString(), String.valueOf(measurementInfo.ifGain));
				XmlSaver.createNode(eventWriter, PlotTags.F_BW.toString(), String.valueOf(measurementInfo.fBW));
				// Per-dataset units are written here in addition to the chart-wide units in the
				// tab header.
				XmlSaver.createNode(eventWriter, PlotTags.X_UNIT.toString(), plotDataset.getxUnit().toEnumString());
				XmlSaver.createNode(eventWriter, PlotTags.Y_UNIT.toString(), plotDataset.getyUnit().toEnumString());
				XmlSaver.createNode(eventWriter, PlotTags.N_AVER.toString(), String.valueOf(measurementInfo.aver));
				XmlSaver.createNode(eventWriter, PlotTags.N_CORR.toString(), String.valueOf(measurementInfo.corr));
				// Display settings (spur display, margin, smoothing, dB shift) come from the
				// dataset object, not the measurement info.
				XmlSaver.createNode(eventWriter, PlotTags.SHOW_SPUR.toString(), String.valueOf(plotDataset.isShowSpur()));
				XmlSaver.createNode(eventWriter, PlotTags.SPUR_MARGIN.toString(), String.valueOf(plotDataset.getSpurMargin()));
				XmlSaver.createNode(eventWriter, PlotTags.SMOOTHING_APERTURE.toString(), String.valueOf(plotDataset.getSmoothingAperture()));
				XmlSaver.createNode(eventWriter, PlotTags.SCALE_FACTOR_IN_DB.toString(), String.valueOf(plotDataset.getShiftDB()));
				// The two values of each A/B pair are written as separate sibling elements.
				XmlSaver.createNode(eventWriter, PlotTags.K_PHI_A.toString(), String.valueOf(measurementInfo.kPhiA));
				XmlSaver.createNode(eventWriter, PlotTags.K_PHI_B.toString(), String.valueOf(measurementInfo.kPhiB));
				XmlSaver.createNode(eventWriter, PlotTags.SENS_A.toString(), String.valueOf(measurementInfo.sensA));
				XmlSaver.createNode(eventWriter, PlotTags.SENS_B.toString(), String.valueOf(measurementInfo.sensB));
				// The total measurement time is written with String.valueOf, like the other
				// measurement values.
				XmlSaver.createNode(eventWriter, PlotTags.MEASUREMENT_TIME.toString(),
						String.valueOf(measurementInfo.totalMeasurementTime));
				// The pulse settings are written as three sibling values.
				XmlSaver.createNode(eventWriter, PlotTags.PULSED.toString(), String.valueOf(measurementInfo.pulsed));
				XmlSaver.createNode(eventWriter, PlotTags.PULSE_RATE.toString(), String.valueOf(measurementInfo.pulseRate));
				XmlSaver.createNode(eventWriter, PlotTags.DUTY_CYCLE.toString(), String.valueOf(measurementInfo.dutyCycle));
				// The type is written with toString rather than toEnumString.
				XmlSaver.createNode(eventWriter, PlotTags.TYPE.toString(), measurementInfo.type.toString());
				// The reference value comes from the dataset object.
				XmlSaver.createNode(eventWriter, PlotTags.REF.toString(), String.valueOf(plotDataset.getReference()));
				// The time stamp is stored as the numeric value returned by getTime(), not as
				// formatted text.
				XmlSaver.createNode(eventWriter, PlotTags.TIME_STAMP.toString(),
						String.valueOf(measurementInfo.timeStamp.getTime()));
				// The dataset's visibility is written as true or false.
				XmlSaver.createNode(eventWriter, PlotTags.SHOW.toString(), String.valueOf(plotDataset.isVisible()));
				// The lower and upper offsets are written as two sibling elements.
				XmlSaver.createNode(eventWriter, PlotTags.OFFSET_LOW.toString(), String.valueOf(measurementInfo.offsetMin));
				XmlSaver.createNode(eventWriter, PlotTags.OFFSET_UP.toString(), String.valueOf(measurementInfo.offsetMax));

				// One child is written per sampRes entry. Each tag name is built by formatting
				// SAMP_RES_FACT_N with j, and each child also carries j as its index attribute;
				// three entries give children for j = 0, 1 and 2.
				XmlSaver.openNode(eventWriter, PlotTags.SAMP_RES.toString());
				for (int j = 0; j < measurementInfo.sampRes.length; j++) {
					XmlSaver.createNode(eventWriter,
							String.format(PlotTags.SAMP_RES_FACT_N.toString(), Integer.valueOf(j)),
							String.valueOf(measurementInfo.sampRes[j]), j);
				}
				// The SAMP_RES block is closed after every entry has been written.
				XmlSaver.closeNode(eventWriter, PlotTags.SAMP_RES.toString());

				// The frequency range and manual frequency are written as plain values.
				XmlSaver.createNode(eventWriter, PlotTags.FREQ_RANGE.toString(), String.valueOf(measurementInfo.freqRg));
				XmlSaver.createNode(eventWriter, PlotTags.MANUAL_FREQ.toString(), String.valueOf(measurementInfo.manFreq));
				// Both channel blocks use the same child tag names, so a reader tells them apart
				// only by the CHAN_1 or CHAN_2 parent.
				XmlSaver.openNode(eventWriter, PlotTags.CHAN_1.toString());
				XmlSaver.createNode(eventWriter, PlotTags.SENS_EX.toString(),
						String.valueOf(measurementInfo.refCh1.sensEx));
				XmlSaver.createNode(eventWriter, PlotTags.TR_LOW.toString(), String.valueOf(measurementInfo.refCh1.lTRg));
				XmlSaver.createNode(eventWriter, PlotTags.TR_UP.toString(), String.valueOf(measurementInfo.refCh1.uTRg));
				XmlSaver.closeNode(eventWriter, PlotTags.CHAN_1.toString());
				// The second channel block uses refCh2 with the same three child tags.
				XmlSaver.openNode(eventWriter, PlotTags.CHAN_2.toString());
				XmlSaver.createNode(eventWriter, PlotTags.SENS_EX.toString(),
						String.valueOf(measurementInfo.refCh2.sensEx));
				XmlSaver.createNode(eventWriter, PlotTags.TR_LOW.toString(), String.valueOf(measurementInfo.refCh2.lTRg));
				XmlSaver.createNode(eventWriter, PlotTags.TR_UP.toString(), String.valueOf(measurementInfo.refCh2.uTRg));
				XmlSaver.closeNode(eventWriter, PlotTags.CHAN_2.toString());
				// The supply blocks reuse SUP_STATUS, SUP_VOLTAGE and SUP_CURRENT under different
				// parents.
				XmlSaver.openNode(eventWriter, PlotTags.SUP_1.toString());
				XmlSaver.createNode(eventWriter, PlotTags.SUP_STATUS.toString(), String.valueOf(measurementInfo.sup1.stat));
				XmlSaver.createNode(eventWriter, PlotTags.SUP_VOLTAGE.toString(),
						String.valueOf(measurementInfo.sup1.volt));
				XmlSaver.createNode(eventWriter, PlotTags.SUP_CURRENT.toString(),
						String.valueOf(measurementInfo.sup1.curr));
				XmlSaver.closeNode(eventWriter, PlotTags.SUP_1.toString());
				// The second supply block reads sup2.
				XmlSaver.openNode(eventWriter, PlotTags.SUP_2.toString());
				XmlSaver.createNode(eventWriter, PlotTags.SUP_STATUS.toString(), String.valueOf(measurementInfo.sup2.stat));
				XmlSaver.createNode(eventWriter, PlotTags.SUP_VOLTAGE.toString(),
						String.valueOf(measurementInfo.sup2.volt));
				XmlSaver.createNode(eventWriter, PlotTags.SUP_CURRENT.toString(),
						String.valueOf(measurementInfo.sup2.curr));
				XmlSaver.closeNode(eventWriter, PlotTags.SUP_2.toString());
				// The DUT_TUNE block writes only status and voltage, with no current child.
				XmlSaver.openNode(eventWriter, PlotTags.DUT_TUNE.toString());
				XmlSaver.createNode(eventWriter, PlotTags.SUP_STATUS.toString(), String.valueOf(measurementInfo.dut.stat));
				XmlSaver.createNode(eventWriter, PlotTags.SUP_VOLTAGE.toString(), String.valueOf(measurementInfo.dut.volt));
				XmlSaver.closeNode(eventWriter, PlotTags.DUT_TUNE.toString());

				// The original data is stored as a nested element holding an item count and Base64
				// X and Y arrays.
				XmlSaver.createNodeSerializedData(eventWriter, PlotTags.DATA_TEMP.toString(), plotDataset.getOriginalData());

				// The SPUR_LIST element is always written, even when the dataset has no spurs.
				XmlSaver.openNode(eventWriter, PlotTags.SPUR_LIST.toString());
				ArrayList<Spur2> spurs = plotDataset.getSpurList();
				// Each spur gets a SPUR element whose index attribute is its position in the list.
				for (int k = 0; k < spurs.size(); k++) {
					XmlSaver.openNode(eventWriter, PlotTags.SPUR.toString(), k);
					final Spur2 spur = spurs.get(k);
					XmlSaver.createNode(eventWriter, PlotTags.FREQ.toString(), String.valueOf(spur.getSpurFrequency()));
					// The threshold is read with a null argument.
					XmlSaver.createNode(eventWriter, PlotTags.THRESH.toString(), String.valueOf(spur.getSpurThreshold(null)));
					XmlSaver.createNode(eventWriter, PlotTags.REP_VALUE.toString(), String.valueOf(spur.getReplacement()));
					XmlSaver.createNode(eventWriter, PlotTags.DBCPHZ_VAL.toString(), String.valueOf(spur.getSpurDBcpHzPeak()));
					XmlSaver.createNode(eventWriter, PlotTags.DBC_VAL.toString(), String.valueOf(spur.getSpurDBcPeak()));
					// Each spur's own data series is nested inside its SPUR element in the same
					// size, X and Y layout as the original data.
					XmlSaver.createNodeSerializedData(eventWriter, PlotTags.DBCPHZ_TEMP.toString(), spur.getSpurData());
					XmlSaver.closeNode(eventWriter, PlotTags.SPUR.toString());// SPUR N
				}
				XmlSaver.closeNode(eventWriter, PlotTags.SPUR_LIST.toString());

				// The shadow flag, size and trace together describe the relative noise floor.
				XmlSaver.createNode(eventWriter, PlotTags.SHOW_SHADOW.toString(),
						String.valueOf(plotDataset.isShowRelativeNoiseFloor()));

				// The noise floor may be null; the size is then 0, and serializeData returns null,
				// so SHADOW_TRACE_DATA is written as an empty element.
				double[] noiseFloor = plotDataset.getRelativeNoisefloor();
				final int size = noiseFloor == null ? 0 : noiseFloor.length;

				XmlSaver.createNode(eventWriter, PlotTags.SHADOW_SIZE.toString(), String.valueOf(size));

				String encodedBytes = serializeData(noiseFloor);
				XmlSaver.createNodeBase64(eventWriter, PlotTags.SHADOW_TRACE_DATA.toString(), encodedBytes);

				// Closes the PLOT_DATASET element opened at the top of the loop body.
				XmlSaver.closeNode(eventWriter, PlotTags.PLOT_DATASET.toString());
			}
			// Closes the dataset list after the last dataset has been written.
			XmlSaver.closeNode(eventWriter, PlotTags.PLOT_DATASET_LIST.toString());

			// end TAB node
			XmlSaver.closeNode(eventWriter, PlotTags.TAB.toString());
			// Reached only if every element above was written without an exception.
			extractingFinished = true;
		} catch (XMLStreamException | IOException e) {
			// Errors are not logged here; the caller sees only a false result.
			extractingFinished = false;
		}
		return extractingFinished;
	}

	/**
	 * All settings and the time series of TransientDataset are written in a XML
	 * file.
	 * 
	 * @return <code>true</code>, if the exporting has been finished correctly.
	 *         Otherwise return false.
	 */
	private static boolean saveTranDatasetToFile_xml(XMLEventWriter eventWriter, List<TransientDataset> dataset) {
		// Starts true and is set again at the end of the try or in the catch.
		boolean extractingFinished = true;

		try {
			// Only element 0 of the list is used, both for the tab attribute and for all the
			// measurement info and plot data below.
			String tabAttribute = dataset.get(0).getDatasetSource().toString();
			XmlSaver.openNode(eventWriter, PlotTags.TAB.toString(), tabAttribute);

			// All the settings below are read from this one measurement-info object.
			TranMeasInfo mInfo = dataset.get(0).getMeasInfo();

			// Each value is written as a leaf element directly under the TAB element, without a
			// per-dataset wrapper.
			XmlSaver.createNode(eventWriter, PlotTags.VERSION.toString(), PlotTags.TRAN_DATASET_VERSION.toString());
			XmlSaver.createNode(eventWriter, PlotTags.TYPE.toString(), mInfo.type.toString());
			XmlSaver.createNode(eventWriter, PlotTags.TIME_STAMP.toString(), String.valueOf(mInfo.timeStamp.getTime()));

			// Device fields are wrapped in String.valueOf, so a null field is written as the text
			// "null".
			XmlSaver.createNode(eventWriter, PlotTags.DEV_SERIAL.toString(), String.valueOf(mInfo.deviceSerial));
			XmlSaver.createNode(eventWriter, PlotTags.DEV_FW.toString(), String.valueOf(mInfo.deviceFW));
			XmlSaver.createNode(eventWriter, PlotTags.DEV_DESC.toString(), String.valueOf(mInfo.deviceDescription));
			XmlSaver.createNode(eventWriter, PlotTags.GUI_V.toString(), String.valueOf(mInfo.guiVersion));

			// The enable flags and auto-range flags are written as "true" or "false".
			XmlSaver.createNode(eventWriter, PlotTags.ENABLE_WB_FREQ.toString(), String.valueOf(mInfo.enableWbFreq));
			XmlSaver.createNode(eventWriter, PlotTags.ENABLE_NB_FREQ.toString(), String.valueOf(mInfo.enableNbFreq));
			XmlSaver.createNode(eventWriter, PlotTags.ENABLE_NB_POWER.toString(), String.valueOf(mInfo.enableNbPower));
			XmlSaver.createNode(eventWriter, PlotTags.ENABLE_NB_PHASE.toString(), String.valueOf(mInfo.enableNbPhase));
			XmlSaver.createNode(eventWriter, PlotTags.ENABLE_WB.toString(), String.valueOf(mInfo.enableWb));
			XmlSaver.createNode(eventWriter, PlotTags.ENABLE_NB.toString(), String.valueOf(mInfo.enableNb));
			XmlSaver.createNode(eventWriter, PlotTags.AUTO_WB_FREQ_RANGE.toString(),
					String.valueOf(mInfo.autoWbFreqRangeAxis));
			XmlSaver.createNode(eventWriter, PlotTags.AUTO_NB_FREQ_RANGE.toString(),
					String.valueOf(mInfo.autoNbFreqRangeAxis));
			XmlSaver.createNode(eventWriter, PlotTags.AUTO_NB_POWER_RANGE.toString(),
					String.valueOf(mInfo.autoNbPowerRangeAxis));
			XmlSaver.createNode(eventWriter, PlotTags.AUTO_NB_PHASE_RANGE.toString(),
					String.valueOf(mInfo.autoNbPhaseRangeAxis));
			XmlSaver.createNode(eventWriter, PlotTags.AUTO_PHASE_CORR.toString(),
					String.valueOf(mInfo.enableAutoPhaseCorr));

			// The next two groups of settings use the WB_ and NB_ tag prefixes matching their
			// field names.
			XmlSaver.createNode(eventWriter, PlotTags.LO.toString(), String.valueOf(mInfo.LO));
			XmlSaver.createNode(eventWriter, PlotTags.WB_N.toString(), String.valueOf(mInfo.wbN));
			XmlSaver.createNode(eventWriter, PlotTags.WB_TIME_SPAN.toString(), String.valueOf(mInfo.wbTimeSpan));
			XmlSaver.createNode(eventWriter, PlotTags.WB_TIME_DIV.toString(), String.valueOf(mInfo.wbTimeDiv));
			XmlSaver.createNode(eventWriter, PlotTags.WB_REAL_SPAN.toString(), String.valueOf(mInfo.wbRealSpan));
			XmlSaver.createNode(eventWriter, PlotTags.WB_DIV.toString(), String.valueOf(mInfo.wbDiv));
			XmlSaver.createNode(eventWriter, PlotTags.WB_MUX_DIV.toString(), String.valueOf(mInfo.wbMuxDiv));
			XmlSaver.createNode(eventWriter, PlotTags.WB_RANGE.toString(), String.valueOf(mInfo.wbRange));

			XmlSaver.createNode(eventWriter, PlotTags.NB_N.toString(), String.valueOf(mInfo.nbN));
			XmlSaver.createNode(eventWriter, PlotTags.NB_TIME_SPAN.toString(), String.valueOf(mInfo.nbTimeSpan));
			XmlSaver.createNode(eventWriter, PlotTags.NB_TIME_DIV.toString(), String.valueOf(mInfo.nbTimeDiv));
			XmlSaver.createNode(eventWriter, PlotTags.NB_BASE_FREQ.toString(), String.valueOf(mInfo.nbBaseFreq));
			XmlSaver.createNode(eventWriter, PlotTags.NB_FREQ_SPAN.toString(), String.valueOf(mInfo.nbFreqSpan));
			XmlSaver.createNode(eventWriter, PlotTags.NB_FREQ_CENTER.toString(), String.valueOf(mInfo.nbFreqCenter));
			XmlSaver.createNode(eventWriter, PlotTags.NB_PHASE_REF.toString(), String.valueOf(mInfo.nbPhaseRef));
			XmlSaver.createNode(eventWriter, PlotTags.NB_DIV.toString(), String.valueOf(mInfo.nbDiv));
			XmlSaver.createNode(eventWriter, PlotTags.NB_SPAN.toString(), String.valueOf(mInfo.nbSpan));
			XmlSaver.createNode(eventWriter, PlotTags.NB_PRESCALER.toString(), String.valueOf(mInfo.nbPrescaler));

			XmlSaver.createNode(eventWriter, PlotTags.NB_FREQ_SPAN_FILTER.toString(), String.valueOf(mInfo.nbFreqSpanFilter));

			// The trigger settings come next, followed by the two video values.
			XmlSaver.createNode(eventWriter, PlotTags.TRIGGERED.toString(), String.valueOf(mInfo.triggered));
			XmlSaver.createNode(eventWriter, PlotTags.TRIGGER_OFFSET.toString(), String.valueOf(mInfo.triggerOffset));
			XmlSaver.createNode(eventWriter, PlotTags.TRIGGER_HYST.toString(), String.valueOf(mInfo.triggerHysteresis));
			XmlSaver.createNode(eventWriter, PlotTags.TRIGGER_LEVEL1.toString(), String.valueOf(mInfo.triggerLevel1));
			XmlSaver.createNode(eventWriter, PlotTags.TRIGGER_LEVEL2.toString(), String.valueOf(mInfo.triggerLevel2));
			XmlSaver.createNode(eventWriter, PlotTags.TRIGGER_REPEAT.toString(), String.valueOf(mInfo.triggerRepeating));
			XmlSaver.createNode(eventWriter, PlotTags.TRIGGER_TYPE.toString(), String.valueOf(mInfo.triggerType));
			XmlSaver.createNode(eventWriter, PlotTags.TRIGGER_SRC.toString(), String.valueOf(mInfo.triggerSource));
			XmlSaver.createNode(eventWriter, PlotTags.VIDEO_BW.toString(), String.valueOf(mInfo.videoBW));
			XmlSaver.createNode(eventWriter, PlotTags.VIDEO_FILTER_DELAY.toString(), String.valueOf(mInfo.videoFilterDelay));

			// Each series goes through createNodeSerializedData, which writes a size child plus
			// Base64-encoded X and Y arrays.
			TranPlotData plotData = dataset.get(0).getPlotData();
			XmlSaver.createNodeSerializedData(eventWriter, PlotTags.WB_FREQ_DATA.toString(), plotData.wbFreqData);
			XmlSaver.createNodeSerializedData(eventWriter, PlotTags.NB_FREQ_DATA.toString(), plotData.nbFreqData);
			XmlSaver.createNodeSerializedData(eventWriter, PlotTags.NB_POWER_DATA.toString(), plotData.nbPowerData);
			XmlSaver.createNodeSerializedData(eventWriter, PlotTags.NB_PHASE_DATA.toString(), plotData.nbPhaseData);
			XmlSaver.createNodeSerializedData(eventWriter, PlotTags.CONSTELL_DATA.toString(), plotData.constellData);

			// Closes the TAB element opened at the start of this method.
			XmlSaver.closeNode(eventWriter, PlotTags.TAB.toString());

			extractingFinished = true;
		} catch (XMLStreamException | IOException e) {
			extractingFinished = false;
		}
		return extractingFinished;
	}

	/**
	 * Writes a TAB element carrying the first dataset's source as its attribute and nothing inside
	 * it.
	 */
	private static boolean saveSpecDatasetToFile_xml(XMLEventWriter eventWriter, List<SpectrumDataset> dataset)
			throws XMLStreamException {
		// Nothing in this method changes the flag, so it returns the value it starts with here.
		boolean extractingFinished = false;

		// An XMLStreamException is not caught here; it goes up to saveDatasetToFile_xml's catch.
		String tabAttribute = dataset.get(0).getDatasetSource().toString();
		XmlSaver.openNode(eventWriter, PlotTags.TAB.toString(), tabAttribute);

		// only the empty tab node is written for spectrum data

		XmlSaver.closeNode(eventWriter, PlotTags.TAB.toString());

		return extractingFinished;
	}

	/**
	 * Same layout as the transient writer: only element 0 of the list is written, as leaf values
	 * directly under the TAB element.
	 */
	private static boolean saveStabDatasetToFile_xml(XMLEventWriter eventWriter, List<StabilityDataset> dataset)
			throws XMLStreamException {
		boolean extractingFinished = true;

		try {
			// The first dataset's source becomes the tab attribute.
			String tabAttribute = dataset.get(0).getDatasetSource().toString();
			XmlSaver.openNode(eventWriter, PlotTags.TAB.toString(), tabAttribute);

			// The settings below come from the first dataset's measurement info.
			StabMeasInfo mInfo = dataset.get(0).getMeasInfo();

			// The version tag is written with PlotTags.TRAN_DATASET_VERSION.
			XmlSaver.createNode(eventWriter, PlotTags.VERSION.toString(), PlotTags.TRAN_DATASET_VERSION.toString());
			XmlSaver.createNode(eventWriter, PlotTags.TYPE.toString(), mInfo.type.toString());
			XmlSaver.createNode(eventWriter, PlotTags.TIME_STAMP.toString(), String.valueOf(mInfo.timeStamp.getTime()));

			// Device fields are wrapped in String.valueOf, so a null field is written as the text
			// "null".
			XmlSaver.createNode(eventWriter, PlotTags.DEV_SERIAL.toString(), String.valueOf(mInfo.deviceSerial));
			XmlSaver.createNode(eventWriter, PlotTags.DEV_FW.toString(), String.valueOf(mInfo.deviceFW));
			XmlSaver.createNode(eventWriter, PlotTags.DEV_DESC.toString(), String.valueOf(mInfo.deviceDescription));
			XmlSaver.createNode(eventWriter, PlotTags.GUI_V.toString(), String.valueOf(mInfo.guiVersion));

			// The following flags and frequency and timing values are each written as one leaf
			// element.
			XmlSaver.createNode(eventWriter, PlotTags.PREAMP.toString(), String.valueOf(mInfo.preamp));
			XmlSaver.createNode(eventWriter, PlotTags.ENABLE_FILTER.toString(), String.valueOf(mInfo.filter));
			XmlSaver.createNode(eventWriter, PlotTags.DDC.toString(), String.valueOf(mInfo.ddc));
			XmlSaver.createNode(eventWriter, PlotTags.EXT_REF.toString(), String.valueOf(mInfo.extRef));
			XmlSaver.createNode(eventWriter, PlotTags.SHOW_ADEV_PN.toString(), String.valueOf(mInfo.showAdevPn));

			XmlSaver.createNode(eventWriter, PlotTags.F_DUT.toString(), String.valueOf(mInfo.fDut));
			XmlSaver.createNode(eventWriter, PlotTags.F_IFADC.toString(), String.valueOf(mInfo.fIFADC));
			XmlSaver.createNode(eventWriter, PlotTags.F_IFCOUNT.toString(), String.valueOf(mInfo.fIFCounter));
			XmlSaver.createNode(eventWriter, PlotTags.GATE_TIME.toString(), String.valueOf(mInfo.gateTime));
			XmlSaver.createNode(eventWriter, PlotTags.MEAS_TIME.toString(), String.valueOf(mInfo.measurementTime));

			// Four series are stored, each with a size and Base64 X and Y arrays.
			StabPlotData plotData = dataset.get(0).getPlotData();
			XmlSaver.createNodeSerializedData(eventWriter, PlotTags.ADEV_TSTAB_DATA.toString(), plotData.adevTSTAB);
			XmlSaver.createNodeSerializedData(eventWriter, PlotTags.ADEV_PN_DATA.toString(), plotData.adevPN);
			XmlSaver.createNodeSerializedData(eventWriter, PlotTags.TIME_1_DATA.toString(), plotData.time1);
			XmlSaver.createNodeSerializedData(eventWriter, PlotTags.TIME_2_DATA.toString(), plotData.time2);

			// Closes the TAB element opened at the start of this method.
			XmlSaver.closeNode(eventWriter, PlotTags.TAB.toString());

			extractingFinished = true;
		} catch (XMLStreamException | IOException e) {
			extractingFinished = false;
		}
		return extractingFinished;
	}

	/**
	 * Like the spectrum writer, this writes an empty TAB element for the first dataset's source.
	 */
	private static boolean saveVCODatasetToFile_xml(XMLEventWriter eventWriter, List<VCODataset> dataset)
			throws XMLStreamException {
		// Nothing in this method changes the flag, so it returns the value it starts with here.
		boolean extractingFinished = false;

		// Stream errors go up to the caller's catch.
		String tabAttribute = dataset.get(0).getDatasetSource().toString();
		XmlSaver.openNode(eventWriter, PlotTags.TAB.toString(), tabAttribute);

		XmlSaver.closeNode(eventWriter, PlotTags.TAB.toString());

		return extractingFinished;
	}

	/**
	 * Adds nodes to the XMLEventWriter
	 * 
	 * @param eventWriter the XMLEventWriter
	 * @param name        name of Tag
	 * @param value       text between tag
	 * 
	 * @throws XMLStreamException if the node cannot be created
	 */
	private static void createNode(XMLEventWriter eventWriter, String name, String value) throws XMLStreamException {

		// Gets a new factory on each call; the newline and tab DTD events are only used for
		// whitespace.
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		DTD end = eventFactory.createDTD("\n");
		DTD tab = eventFactory.createDTD("\t");
		StartElement startElement = eventFactory.createStartElement("", "", name);

		// Indents by the current depth; a leaf node does not change tabCounter.
		for (int i = 0; i < tabCounter; i++) {
			eventWriter.add(tab);
		}
		// The whole leaf is written on one line: indentation, start tag, text, end tag, newline.
		eventWriter.add(startElement);

		// Angle brackets in the value are replaced with placeholder text before it is written as
		// character data.
		eventWriter.add(eventFactory.createCharacters(checkForUnsupportedChars(value)));
		EndElement endElement = eventFactory.createEndElement("", "", name);
		eventWriter.add(endElement);
		eventWriter.add(end);
	}

	/**
	 * Adds nodes to the XMLEventWriter with index attribute
	 * 
	 * @param eventWriter the XMLEventWriter
	 * @param name        name of Tag
	 * @param value       text between tag
	 * @param number      index attribute of tag
	 * 
	 * @throws XMLStreamException if the node cannot be created
	 */
	private static void createNode(XMLEventWriter eventWriter, String name, String value, int number)
			throws XMLStreamException {

		// Same as the two-argument createNode, plus an index attribute.
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		DTD end = eventFactory.createDTD("\n");
		DTD tab = eventFactory.createDTD("\t");
		StartElement startElement = eventFactory.createStartElement("", "", name);
		// Indents by the current depth.
		for (int i = 0; i < tabCounter; i++) {
			eventWriter.add(tab);
		}
		eventWriter.add(startElement);
		// The attribute event must come directly after the start element and before any
		// characters, or it cannot belong to that element.
		eventWriter.add(eventFactory.createAttribute(PlotTags.INDEX.toString(), String.valueOf(number)));
		eventWriter.add(eventFactory.createCharacters(checkForUnsupportedChars(value)));
		EndElement endElement = eventFactory.createEndElement("", "", name);
		eventWriter.add(endElement);
		eventWriter.add(end);
	}

	/**
	 * Adds fields of the DataArray to the XMLEventWriter
	 * 
	 * @param eventWriter the XMLEventWriter
	 * @param name        name of Tag
	 * @param base64Data  Data as Base64 - encoded String
	 * 
	 * @throws XMLStreamException if the node cannot be created
	 */
	private static void createNodeBase64(XMLEventWriter eventWriter, String name, String base64Data)
			throws XMLStreamException {

		// Like createNode, but without character replacement: Base64 text uses only letters,
		// digits, '+', '/' and '=', so it has no angle brackets.
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		DTD end = eventFactory.createDTD("\n");
		DTD tab = eventFactory.createDTD("\t");
		StartElement startElement = eventFactory.createStartElement("", "", name);
		// Indents by the current depth.
		for (int i = 0; i < tabCounter; i++) {
			eventWriter.add(tab);
		}
		eventWriter.add(startElement);
		// Adds a namespace declaration to the start tag, binding prefix PlotTags.DT to
		// PlotTags.SERIAL_ENCODING. Like an attribute, it has to come before the text.
		eventWriter.add(eventFactory.createNamespace(PlotTags.DT.toString(), PlotTags.SERIAL_ENCODING.toString()));
		// A null string leaves the element empty; this is how missing arrays are shown.
		if (base64Data != null) {
			eventWriter.add(eventFactory.createCharacters(base64Data));
		}
		EndElement endElement = eventFactory.createEndElement("", "", name);
		eventWriter.add(endElement);
		eventWriter.add(end);
	}

	/**
	 * Add the time series of XYSeries to the XMLEventWriter
	 * 
	 * @param eventWriter the XMLEventWriter
	 * @param name        name of Tag
	 * @param data        Data as XYSeries
	 * 
	 * @throws XMLStreamException if the node cannot be created
	 * 
	 * @throws IOException        if the data cannot be serialized
	 */
	private static void createNodeSerializedData(XMLEventWriter eventWriter, String name, XYSeries data)
			throws XMLStreamException, IOException {

		String base64Data;

		XmlSaver.openNode(eventWriter, name);
		// The size written is the series item count, which matches the length of each axis array.
		int size = data.getItemCount();
		XmlSaver.createNode(eventWriter, PlotTags.DATA_SIZE.toString(), String.valueOf(size));
		// XYSeries.toArray returns a two-row array with X values in row 0 and Y values in row 1;
		// it is called once per row here.
		base64Data = serializeData(data.toArray()[0]);
		XmlSaver.createNodeBase64(eventWriter, PlotTags.X_AXIS.toString(), base64Data);
		base64Data = serializeData(data.toArray()[1]);
		// The Y values from row 1 go under a separate Y_AXIS element.
		XmlSaver.createNodeBase64(eventWriter, PlotTags.Y_AXIS.toString(), base64Data);
		XmlSaver.closeNode(eventWriter, name);
	}

	/**
	 * Add the time series of 2-D array to the XMLEventWriter
	 * 
	 * @param eventWriter the XMLEventWriter
	 * @param name        name of Tag
	 * @param data        Data as 2-D array
	 * 
	 * @throws XMLStreamException if the node cannot be created
	 * 
	 * @throws IOException        if the data cannot be serialized
	 */
	private static void createNodeSerializedData(XMLEventWriter eventWriter, String name, double[][] data)
			throws XMLStreamException, IOException {
		String base64Data;

		// Opens the wrapper first so the size and both axes are nested one level deeper.
		XmlSaver.openNode(eventWriter, name);
		// A null array gives size 0 and two empty axis elements. Otherwise the size is taken from
		// row 0, which holds the X values.
		int size = data == null ? 0 : data[0].length;
		XmlSaver.createNode(eventWriter, PlotTags.DATA_SIZE.toString(), String.valueOf(size));
		// Row 0 holds the X values and row 1 the Y values, matching the XYSeries overload.
		base64Data = serializeData(data == null ? null : data[0]);
		XmlSaver.createNodeBase64(eventWriter, PlotTags.X_AXIS.toString(), base64Data);
		base64Data = serializeData(data == null ? null : data[1]);
		XmlSaver.createNodeBase64(eventWriter, PlotTags.Y_AXIS.toString(), base64Data);
		// Closes the wrapper, which brings tabCounter back to its value on entry.
		XmlSaver.closeNode(eventWriter, name);

	}

	/**
	 * Opens a node in the XMLEventWriter and increases the indentation
	 * 
	 * @param eventWriter the XMLEventWriter
	 * @param name        name of Tag
	 * 
	 * @throws XMLStreamException if the node cannot be created
	 */
	private static void openNode(XMLEventWriter eventWriter, String name) throws XMLStreamException {

		// Writes a start tag on its own line with no text, so children follow on the next lines.
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		DTD tab = eventFactory.createDTD("\t");
		DTD end = eventFactory.createDTD("\n");
		StartElement startElement = eventFactory.createStartElement("", "", name);
		// Indents at the current depth and raises it afterwards, so children sit one level deeper:
		// PLOTDATA at 0, TAB_LIST at 1, TAB at 2.
		for (int i = 0; i < tabCounter; i++) {
			eventWriter.add(tab);
		}
		eventWriter.add(startElement);
		eventWriter.add(end);

		// Must be matched by the decrement in closeNode, or all later lines are indented at the
		// wrong depth.
		tabCounter++;
	}

	/**
	 * Adds nodes to the XMLEventWriter with index attribute
	 * 
	 * @param eventWriter the XMLEventWriter
	 * @param name        name of Tag
	 * @param number      index attribute of tag
	 * 
	 * @throws XMLStreamException if the node cannot be created
	 */
	private static void openNode(XMLEventWriter eventWriter, String name, int number) throws XMLStreamException {

		// Same as the one-argument openNode, plus an index attribute; used for repeated children
		// such as datasets and spurs.
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		DTD tab = eventFactory.createDTD("\t");
		DTD end = eventFactory.createDTD("\n");
		StartElement startElement = eventFactory.createStartElement("", "", name);
		for (int i = 0; i < tabCounter; i++) {
			eventWriter.add(tab);
		}
		eventWriter.add(startElement);
		// The attribute is added before the newline event so it still belongs to the open start
		// element.
		eventWriter.add(eventFactory.createAttribute(PlotTags.INDEX.toString(), String.valueOf(number)));
		eventWriter.add(end);
		// Raises the depth after the start tag, as in the one-argument openNode.
		tabCounter++;
	}

	/**
	 * Adds nodes to the XMLEventWriter with tab name attribute
	 * 
	 * @param eventWriter the XMLEventWriter
	 * @param name        name of Tag
	 * @param tabName     tab name attribute of tag
	 * 
	 * @throws XMLStreamException if the node cannot be created
	 */
	private static void openNode(XMLEventWriter eventWriter, String name, String tabName) throws XMLStreamException {

		// Same as the one-argument openNode, but the attribute carries the tab name and uses
		// PlotTags.TAB as its attribute name.
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		DTD tab = eventFactory.createDTD("\t");
		DTD end = eventFactory.createDTD("\n");
		StartElement startElement = eventFactory.createStartElement("", "", name);
		for (int i = 0; i < tabCounter; i++) {
			eventWriter.add(tab);
		}
		eventWriter.add(startElement);
		// The attribute is added before the newline event so it still belongs to the open start
		// element.
		eventWriter.add(eventFactory.createAttribute(PlotTags.TAB.toString(), tabName));
		eventWriter.add(end);
		// Raises the depth after the start tag, as in the other openNode overloads.
		tabCounter++;
	}

	/**
	 * Closes nodes in the XMLEventWriter
	 * 
	 * @param eventWriter the XMLEventWriter
	 * @param name        name of Tag
	 * 
	 * @throws XMLStreamException if the node cannot be closed
	 */
	private static void closeNode(XMLEventWriter eventWriter, String name) throws XMLStreamException {

		// The newline and tab DTD events are only used for whitespace around the end tag.
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();
		DTD end = eventFactory.createDTD("\n");
		DTD tab = eventFactory.createDTD("\t");
		// Lowered before indenting, so the end tag lines up with its start tag. For example, a TAB
		// opened at depth 2 raised the counter to 3, which drops back to 2 here.
		tabCounter--;
		EndElement endElement = eventFactory.createEndElement("", "", name);
		for (int i = 0; i < tabCounter; i++) {
			eventWriter.add(tab);
		}
		// The end element's name must match the innermost open start element.
		eventWriter.add(endElement);
		eventWriter.add(end);
	}

	/**
	 * Take the given data and convert to a binary representation using
	 * {@link java.io.ObjectOutputStream} and a {@link java.io.ByteArrayOutputStream}.
	 *
	 * This binary representation is then converted to a text using
	 * {@link java.util.Base64}.
	 *
	 * @return a base64-encoded String, or <code>null</code> for no data or on failure.
	 * 
	 * @throws IOException
	 */
	private static String serializeData(double[] oBj) throws IOException {
		// A null array gives null, which createNodeBase64 writes as an empty element.
		if (oBj == null) {
			return null;
		}
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		String base64 = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			// Writes the whole array object, header included, in Java serialization format, so
			// reading it back needs an ObjectInputStream.
			oos.writeObject(oBj);
			// Encode object from bytes to base64
			byte[] bytes = baos.toByteArray();
			// The basic Base64 encoder adds no line breaks, so the text fits in one element on one
			// line.
			bytes = Base64.getEncoder().encode(bytes);
			base64 = new String(bytes, StandardCharsets.UTF_8);

		} catch (IOException e) {
			// A serialization error is logged, and null is returned.
			Log.exception(e);

		} finally {
			baos.close();
			oos.close();
		}
		return base64;
	}

	/**
	 * Replaces the characters &lt; and &gt; with placeholder text.
	 *
	 * @param text text to check
	 * @return String
	 * 
	 */
	private static String checkForUnsupportedChars(String text) {
		// A null value is returned unchanged.
		if (text == null) {
			return text;
		}

		// String.replace swaps every '<' in one pass, and the replacement has no angle brackets,
		// so each loop ends after at most one replacement. For example, "a<b>c" becomes
		// "a[LessThan]b[GreaterThan]c".
		while (text.matches("(.*)<(.*)")) {
			text = text.replace("<", "[LessThan]");
		}
		// The '>' pass runs after the '<' pass on the already-changed text.
		while (text.matches("(.*)>(.*)")) {
			text = text.replace(">", "[GreaterThan]");
		}
		return text;
	}

	/**
	 * Lets other code check whether saveDatasetToFile_xml is still running, because the flag is
	 * set at its start and cleared before it returns.
	 */
	public static boolean isPlotBeingSaved() {
		return XmlSaver.savingInProgress;
	}

}
