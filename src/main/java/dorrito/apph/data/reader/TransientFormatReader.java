/*
 * Restores a saved transient-analyzer plot from an XML file by first finding the file's data
 * format version and then handing the rest of the parse to the loader registered for that version.
 * loadPlotFromFile reads events up to the VERSION element and leaves the shared static reader
 * positioned just after it. The chosen loader then continues on that same reader, so the version
 * scan and the load must run in that order on one stream. Loader_v10 fills a new TransientDataset
 * tag by tag, decodes axis arrays from Base64-encoded serialized double arrays, and passes the
 * finished dataset to TransientManager. newest reports whether a version number is at least as
 * high as every registered loader version.
 */
package dorrito.apph.data.reader;

import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.data.PlotXmlTag.PlotTags;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.data.plot.TransientDataset;
import dorrito.apph.data.plot.TransientDataset.TranMeasInfo;
import dorrito.apph.data.plot.TransientDataset.TranPlotData;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.NarrowBandSpan;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerRepeat;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerSource2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerType2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.WideBandRange2;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.Helper.VideoBandwidth;

import static dorrito.apph.data.PlotXmlTag.PlotTags.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.jfree.data.xy.XYDataItem;

//=======================================================================
/**
 * TransientFormatReader
 * <p>
 * Static class containing all plot loaders for the different data formats
 * contained in the APPH versions.
 * <p>
 * Purpose: provide backwards compability for old data formats.
 */
public class TransientFormatReader {

	// Key = data format version
	private static Map<Integer, Loader> loaderMap = null;
	
	// XML event reader
	private static XMLEventReader xmlEventReader = null;
		
	//=======================================================================
	/**
	 * Loads a Transient plot from a file. If the data format is not supported,
	 * nothing will be done.
	 * @param file File from where the plot should be loaded from.
	 * @param r XMLEventReader used to read the file.
	 */
	public static void loadPlotFromFile(File file, XMLEventReader r) {

		// The loader map is built lazily on the first load, or by newest() if that runs first.
		if (loaderMap == null) { initLoaderMap(); }
		
		// Stays 0 when the file name does not end in "xml" or no VERSION element is found before
		// the stream ends. No loader is registered under 0, so such files only produce the
		// "unsupported data format" log line.
		int version = 0;
		
		// The absolute path is used only for the "xml" suffix test. The log message further down
		// uses the short name from file.getName().
		String filename = file.getAbsolutePath();
		
		// The static field is reset on every call, so a reader left over from an earlier load
		// (possibly closed) is never reused. Loader_v10 reads from this same field instead of
		// taking the reader as a parameter.
		xmlEventReader = r;
		
		// Get the data format version of the file.
		if (filename.endsWith("xml")) {
			
			// This factory is only used when the caller passed no reader. External entity
			// resolution is turned off before any reader is created from it.
			XMLInputFactory f = XMLInputFactory.newInstance();
			f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			
			try {
				// A reader is opened here only when none was supplied. That same reader is then
				// consumed by the loader and closed at the end of this method.
				if (r == null) { xmlEventReader = f.createXMLEventReader(new FileReader(file)); } 
				
				XMLEvent e;
				// The scan stops at the first VERSION start element. Every event before it,
				// including the document's opening elements, is consumed here and never seen by
				// the loader, so the loader must not rely on reading those earlier tags.
				while(xmlEventReader.hasNext()) {
					
					e = xmlEventReader.nextEvent();
					
					// Only start elements are checked. Text, end elements and other events before
					// the version tag are skipped without effect.
					if (e.isStartElement()) {
						
						StartElement e1 = e.asStartElement();
						
						if (e1.getName().getLocalPart()
								.equals(PlotTags.VERSION.toString())) {
							// Found the version!
							version = Integer.parseInt(xmlEventReader.nextEvent().asCharacters().getData());
							// Leaving the loop right after the version's character event keeps the
							// reader positioned there, so the loader picks up with the next tag in
							// the file.
							break;
						}
					}
					
				}
				
			} catch (FileNotFoundException | XMLStreamException ex) {
				// After an I/O or stream error the version keeps its last value, usually 0. The
				// map lookup below still runs, so the result is normally the "unsupported" log
				// line.
				Log.w("Could not load plots correctly: " + ex.getLocalizedMessage());
			}
		}
		
		// Choose the correct loader from the loader map
		if(loaderMap.containsKey(version)) {
			// Exactly one loader runs per file, chosen by the exact version number. A file tagged
			// with version 9 or 11 finds no entry and falls through to the log line.
			loaderMap.get(version).loadPlotFromFile(file);
		}
		else {
			// The arguments are printf-style: the short file name and the version number that had
			// no loader.
			Log.d("%s contains unsupported data format (v%d)", file.getName(), version);
		}
		
		// A reader opened here is closed only once the loader has finished with it. A reader
		// passed in by the caller stays open, because the caller goes on reading from it.
		if (r == null && xmlEventReader != null) {
			try {
				// Only a reader opened in this method gets here, because r is null. A
				// caller-supplied reader is left open so the caller can go on reading from it.
				xmlEventReader.close();
			} catch (XMLStreamException ex) {
				Log.w("Could not load plots correctly: " + ex.getLocalizedMessage());
			}
		}
	}
		
	//=======================================================================
	/**
	 * Initializes the loader map
	 */
	private static void initLoaderMap() {
		// Keys are data format version numbers, and each maps to the single loader instance for
		// that format.
		loaderMap = new HashMap<Integer, Loader>();

		// NOTE: Add new loaders for old data version in the order of newer => older
		loaderMap.put(Loader_v10.version, new Loader_v10());
	}

	//=======================================================================
	/**
	 * Checks if the supplied version number is still supported.
	 * @return True if the version number is the newest version number available,
	 * else false.
	 */
	public static boolean newest(int version) {
		
		// The map may be built here instead of in loadPlotFromFile, whichever of the two runs
		// first.
		if (loaderMap == null) { initLoaderMap(); }
		// Any registered version higher than the argument makes it outdated. With only version 10
		// registered, newest(9) returns false, while newest(10) and newest(11) both return true.
		for (int key : loaderMap.keySet()) {
			if (key > version) { return false; }
		}
		
		// This is also reached when the map is empty, so every version counts as newest if no
		// loader is registered.
		return true;
	}
		
	//#######################################################################
	/**
	 * Loader interface for API independence.
	 */
	private interface Loader {
		/**
		 * Loads a plot from a .xml file. The plot will be handed to the TransientManager.
		 * @param file File from where the plot should be loaded from.
		 */
		public void loadPlotFromFile(File file);
	}
	
	//#######################################################################
	/**
	 * Loader for v10 data format.
	 */
	private static class Loader_v10 implements Loader {

		/**
		 * Map key under which this loader is registered. It also appears in the "loading dataset"
		 * debug line.
		 */
		private static final int version = 10;
		
		/**
		 * Stateless apart from the shared static reader, so one instance in the map serves every
		 * load.
		 */
		public Loader_v10() {}
		
		//=======================================================================
		/**
		 * Loads a plot from a .xml file. The plot will be handed to the TransientManager.
		 * @param file File from where the plot should be loaded from.
		 */
		public void loadPlotFromFile(File file) {
						
			// Holds the most recently recognised start tag, so the parse-error handler at the end
			// can name the tag whose value failed to parse.
			PlotTags tag = null;
			// Holds the last end element that was recorded. It drives both the inner do-while
			// exits of the data blocks and the outer end-of-document check against TAB.
			EndElement element = null;
			
			// A fresh dataset is built on each call, so nothing from an earlier load carries over
			// into it.
			TransientDataset ds = new TransientDataset();
			
			// Fields are written straight into these objects taken from ds, so the dataset fills
			// up in place as tags are read.
			TranMeasInfo measInfo = ds.getMeasInfo();
			TranPlotData plotData = ds.getPlotData();
			
			// dataSize and both axis arrays are shared by all data blocks. A block that lacks its
			// own DATA_SIZE or axis tag reuses whatever the previous block left here.
			int dataSize = 0;
			
			double[] xAxis = null;
			double[] yAxis = null;
			
			
			Log.d("TransientDataset Loader_v%d loading dataset from %s", version, file.getName());
		
			// Used only when loadPlotFromFile did not leave a reader in the static field. In the
			// normal path the reader from the version scan is reused.
			XMLInputFactory f = XMLInputFactory.newInstance();
			f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			
			try {
				
				// Reusing the existing reader means parsing resumes right after the VERSION text,
				// not at the start of the file.
				if (xmlEventReader == null) { xmlEventReader = f.createXMLEventReader(new FileReader(file)); } 
				
				// Loop through all elements
				while (true) {
					
					// Each pass consumes exactly one event. Value tags below may consume further
					// events inside the same pass.
					XMLEvent e = xmlEventReader.nextEvent();
					
					// Only end elements update element. Any end element consumed inside a case
					// below is not recorded here.
					if (e.isEndElement()) { element = e.asEndElement(); }
					
					else if (e.isStartElement()) {
					
						StartElement e1 = e.asStartElement();
						
						String s = e1.getName().getLocalPart();
						
						// Returns null for a local name that matches no PlotTags entry. Such names
						// take the "Unsupported XML tag" branch and are logged but otherwise
						// skipped.
						tag = PlotTags.getTagByString(s);

						if (tag != null) {
			
							// Take action according to the tag
							switch (tag) {
							// Each scalar case follows the same pattern: read the next event, and
							// if it is text, parse it into the matching measInfo field. The tag's
							// own defaultValue is passed to the Helper parser as its second
							// argument.
							case TYPE:
								
								// For an empty element such as <TYPE/>, the next event is the end
								// element instead of text. The field then keeps its prior value,
								// and that end element is consumed without being stored in
								// element.
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.type = Helper.parseMeasurementType(e.asCharacters().getData(), PlotMeasurementType.valueOfDesc(TYPE.defaultValue)); 
								}
								
								break;
								
							case TIME_STAMP:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									// The default is read as a long and passed to Date(long),
									// which treats it as milliseconds since the epoch.
									measInfo.timeStamp = Helper.parseDate(e.asCharacters().getData(), new Date(Long.parseLong(TIME_STAMP.defaultValue))); 
								}
								
								break;
								
							case DEV_SERIAL:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									// Device strings are stored exactly as read, with no parsing
									// or default applied.
									measInfo.deviceSerial = e.asCharacters().getData(); 
								}
								
								break;
								
							case DEV_FW:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.deviceFW = e.asCharacters().getData(); 
								}
								
								break;
								
							case DEV_DESC:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.deviceDescription = e.asCharacters().getData(); 
								}
								
								break;
								
							case GUI_V:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.guiVersion = e.asCharacters().getData(); 
								}
								
								break;
								
							case ENABLE_WB_FREQ:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									// Boolean.parseBoolean yields true only for "true" in any
									// letter case, so the default text becomes false if it is
									// anything else.
									measInfo.enableWbFreq = Helper.parseBoolean(e.asCharacters().getData(), Boolean.parseBoolean(ENABLE_WB_FREQ.defaultValue)); 
								}
								
								break;
								
							case ENABLE_NB_FREQ:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.enableNbFreq = Helper.parseBoolean(e.asCharacters().getData(), Boolean.parseBoolean(ENABLE_NB_FREQ.defaultValue)); 
								}
								
								break;
								
							case ENABLE_NB_POWER:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.enableNbPower = Helper.parseBoolean(e.asCharacters().getData(), Boolean.parseBoolean(ENABLE_NB_POWER.defaultValue)); 
								}
								
								break;
								
							case ENABLE_NB_PHASE:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.enableNbPhase = Helper.parseBoolean(e.asCharacters().getData(), Boolean.parseBoolean(ENABLE_NB_PHASE.defaultValue)); 
								}
								
								break;
								
							case ENABLE_WB:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.enableWb = Helper.parseBoolean(e.asCharacters().getData(), Boolean.parseBoolean(ENABLE_WB.defaultValue)); 
								}
								
								break;
								
							case ENABLE_NB:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.enableNb = Helper.parseBoolean(e.asCharacters().getData(), Boolean.parseBoolean(ENABLE_NB.defaultValue)); 
								}
								
								break;
								
							case AUTO_WB_FREQ_RANGE:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.autoWbFreqRangeAxis = Helper.parseBoolean(e.asCharacters().getData(), Boolean.parseBoolean(AUTO_WB_FREQ_RANGE.defaultValue)); 
								}
								
								break;
								
							case AUTO_NB_FREQ_RANGE:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.autoNbFreqRangeAxis = Helper.parseBoolean(e.asCharacters().getData(), Boolean.parseBoolean(AUTO_NB_FREQ_RANGE.defaultValue)); 
								}
								
								break;
								
							case AUTO_NB_POWER_RANGE:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.autoNbPowerRangeAxis = Helper.parseBoolean(e.asCharacters().getData(), Boolean.parseBoolean(AUTO_NB_POWER_RANGE.defaultValue)); 
								}
								
								break;
								
							case AUTO_NB_PHASE_RANGE:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.autoNbPhaseRangeAxis = Helper.parseBoolean(e.asCharacters().getData(), Boolean.parseBoolean(AUTO_NB_PHASE_RANGE.defaultValue)); 
								}
								
								break;
								
							case AUTO_PHASE_CORR:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.enableAutoPhaseCorr = Helper.parseBoolean(e.asCharacters().getData(), Boolean.parseBoolean(AUTO_PHASE_CORR.defaultValue)); 
								}
								
								break;
								
							case LO:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									// Double.parseDouble on the tag default throws
									// NumberFormatException if that text is not numeric. The
									// handler at the end of this method catches it and logs the
									// tag name.
									measInfo.LO = Helper.parseDouble(e.asCharacters().getData(), Double.parseDouble(LO.defaultValue)); 
								}
								
								break;
								
							case WB_N:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.wbN = Helper.parseInt(e.asCharacters().getData(), Integer.parseInt(WB_N.defaultValue)); 
								}
								
								break;
								
							case WB_TIME_SPAN:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.wbTimeSpan = Helper.parseDouble(e.asCharacters().getData(), Double.parseDouble(WB_TIME_SPAN.defaultValue)); 
								}
								
								break;
								
							case WB_TIME_DIV:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.wbTimeDiv = Helper.parseInt(e.asCharacters().getData(), Integer.parseInt(WB_TIME_DIV.defaultValue)); 
								}
								
								break;
								
							case WB_REAL_SPAN:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.wbRealSpan = Helper.parseDouble(e.asCharacters().getData(), Double.parseDouble(WB_REAL_SPAN.defaultValue)); 
								}
								
								break;
								
							case WB_DIV:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.wbDiv = Helper.parseInt(e.asCharacters().getData(), Integer.parseInt(WB_DIV.defaultValue)); 
								}
								
								break;
								
							case WB_MUX_DIV:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.wbMuxDiv = Helper.parseInt(e.asCharacters().getData(), Integer.parseInt(WB_MUX_DIV.defaultValue)); 
								}
								
								break;
								
							case WB_RANGE:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									// Enum-valued fields resolve their fallback through a lookup
									// on the enum type, using the tag's default string.
									measInfo.wbRange = Helper.parseWideBandRange2(e.asCharacters().getData(), WideBandRange2.getRangeByString(WB_RANGE.defaultValue)); 
								}
								
								break;
								
							case NB_N:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.nbN = Helper.parseInt(e.asCharacters().getData(), Integer.parseInt(NB_N.defaultValue)); 
								}
								
								break;
								
							case NB_TIME_SPAN:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.nbTimeSpan = Helper.parseDouble(e.asCharacters().getData(), Double.parseDouble(NB_TIME_SPAN.defaultValue)); 
								}
								
								break;
								
							case NB_TIME_DIV:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.nbTimeDiv = Helper.parseInt(e.asCharacters().getData(), Integer.parseInt(NB_TIME_DIV.defaultValue)); 
								}
								
								break;
								
							case NB_BASE_FREQ:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.nbBaseFreq = Helper.parseDouble(e.asCharacters().getData(), Double.parseDouble(NB_BASE_FREQ.defaultValue)); 
								}
								
								break;
								
							case NB_FREQ_SPAN:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.nbFreqSpan = Helper.parseDouble(e.asCharacters().getData(), Double.parseDouble(NB_FREQ_SPAN.defaultValue)); 
								}
								
								break;
								
							case NB_FREQ_CENTER:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.nbFreqCenter = Helper.parseDouble(e.asCharacters().getData(), Double.parseDouble(NB_FREQ_CENTER.defaultValue)); 
								}
								
								break;
								
							case NB_PHASE_REF:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.nbPhaseRef = Helper.parseDouble(e.asCharacters().getData(), Double.parseDouble(NB_PHASE_REF.defaultValue)); 
								}
								
								break;
								
							case NB_DIV:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.nbDiv = Helper.parseInt(e.asCharacters().getData(), Integer.parseInt(NB_DIV.defaultValue)); 
								}
								
								break;
								
							case NB_SPAN:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.nbSpan = Helper.parseDouble(e.asCharacters().getData(), Double.parseDouble(NB_SPAN.defaultValue)); 
								}
								
								break;
								
							case NB_PRESCALER:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.nbPrescaler = Helper.parseInt(e.asCharacters().getData(), Integer.parseInt(NB_PRESCALER.defaultValue)); 
								}
								
								break;
								
							case NB_FREQ_SPAN_FILTER:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.nbFreqSpanFilter = Helper.parseNarrowBandSpan(e.asCharacters().getData(), NarrowBandSpan.getRangeByString(NB_FREQ_SPAN_FILTER.defaultValue)); 
								}
								
								break;
								
							case TRIGGERED:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.triggered = Helper.parseBoolean(e.asCharacters().getData(), Boolean.parseBoolean(TRIGGERED.defaultValue)); 
								}
								
								break;
								
							case TRIGGER_OFFSET:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.triggerOffset = Helper.parseDouble(e.asCharacters().getData(), Double.parseDouble(TRIGGER_OFFSET.defaultValue)); 
								}
								
								break;
								
							case TRIGGER_HYST:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.triggerHysteresis = Helper.parseDouble(e.asCharacters().getData(), Double.parseDouble(TRIGGER_HYST.defaultValue)); 
								}
								
								break;
								
							case TRIGGER_LEVEL1:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.triggerLevel1 = Helper.parseDouble(e.asCharacters().getData(), Double.parseDouble(TRIGGER_LEVEL1.defaultValue)); 
								}
								
								break;
								
							case TRIGGER_LEVEL2:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.triggerLevel2 = Helper.parseDouble(e.asCharacters().getData(), Double.parseDouble(TRIGGER_LEVEL2.defaultValue)); 
								}
								
								break;
								
							case TRIGGER_REPEAT:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									// Here and for VIDEO_BW, the default is resolved with the
									// enum's valueOf, so it must match a constant name exactly.
									measInfo.triggerRepeating = Helper.parseTriggerRepeat(e.asCharacters().getData(), TriggerRepeat.valueOf(TRIGGER_REPEAT.defaultValue)); 
								}
								
								break;
								
							case TRIGGER_TYPE:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.triggerType = Helper.parseTriggerType2(e.asCharacters().getData(), TriggerType2.getTriggerTypeByString(TRIGGER_TYPE.defaultValue)); 
								}
								
								break;
								
							case TRIGGER_SRC:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.triggerSource = Helper.parseTriggerSource2(e.asCharacters().getData(), TriggerSource2.getTriggerSourceByString(TRIGGER_SRC.defaultValue)); 
								}
								
								break;
								
							case VIDEO_BW:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.videoBW = Helper.parseVideoBandwidth(e.asCharacters().getData(), VideoBandwidth.valueOf(VIDEO_BW.defaultValue)); 
								}
								
								break;
								
							case VIDEO_FILTER_DELAY:
								
								e = xmlEventReader.nextEvent();
								
								if (e.isCharacters()) { 
									measInfo.videoFilterDelay = Helper.parseDouble(e.asCharacters().getData(), Double.parseDouble(VIDEO_FILTER_DELAY.defaultValue)); 
								}
								
								break;
								
							// Reads the nested DATA_SIZE, X_AXIS and Y_AXIS children until the
							// closing WB_FREQ_DATA tag. The values are then paired into the
							// wide-band frequency series.
							case WB_FREQ_DATA:
								
								// The loop condition tests the last recorded end element. It
								// therefore stops only when the WB_FREQ_DATA end tag itself is
								// read at this level, not when a child element closes.
								do {
									e = xmlEventReader.nextEvent();

									if (e.isEndElement()) { element = e.asEndElement(); }
									
									else if (e.isStartElement()) {

										e1 = e.asStartElement();
										
										// Tags other than the three handled here fall through
										// without effect. Their text and end events are consumed
										// by later passes of this loop.
										switch(PlotTags.getTagByString(e1.getName().getLocalPart())) {
										case DATA_SIZE:
											
											e = xmlEventReader.nextEvent();
											
											if (e.isCharacters()) { 
												dataSize = Helper.parseInt(e.asCharacters().getData(), Integer.parseInt(DATA_SIZE.defaultValue)); 
											}
											
											break;
										case X_AXIS:
											
											e = xmlEventReader.nextEvent();
											
											// s is reused as a buffer, so it is cleared before
											// each axis is assembled.
											s = "";
											
											// StAX may deliver one text node as several character
											// events. They are concatenated until the first
											// non-text event, which is the axis end element, and
											// that event is consumed here without being recorded.
											while (e.isCharacters()) {
												
												// Assemble the packages
												s += e.asCharacters().getData();
												
												e = xmlEventReader.nextEvent();
											}
											
											// Yields null if the serialized array could not be
											// read. The shared xAxis is then null for the pairing
											// loop below.
											xAxis = deserializeData(s);

											break;
										case Y_AXIS:
											
											e = xmlEventReader.nextEvent();
											
											s = "";
											
											while (e.isCharacters()) {
												
												// Assemble the packages
												s += e.asCharacters().getData();
													
												e = xmlEventReader.nextEvent();
											}
											
											// Deserialize from Base64 String
											yAxis = deserializeData(s);
											
											break;

										}
									}
									
								} while (!element.getName().getLocalPart()
										.equals(WB_FREQ_DATA.toString()));
								
								// Pairs values by index for the first dataSize entries. For
								// example, dataSize 3 adds (x[0],y[0]), (x[1],y[1]) and
								// (x[2],y[2]), and any further array elements are ignored.
								for (int i = 0; i < dataSize; i++) {
									plotData.wbFreqData.add(new XYDataItem(xAxis[i], yAxis[i]));
								}
									
								break;

							// Same block structure as WB_FREQ_DATA, ending at the NB_FREQ_DATA end
							// tag and filling the narrow-band frequency series.
							case NB_FREQ_DATA:
								
								do {
									e = xmlEventReader.nextEvent();

									if (e.isEndElement()) { element = e.asEndElement(); }
									
									else if (e.isStartElement()) {

										e1 = e.asStartElement();
										
										switch(PlotTags.getTagByString(e1.getName().getLocalPart())) {
										case DATA_SIZE:
											
											e = xmlEventReader.nextEvent();
											
											if (e.isCharacters()) { 
												dataSize = Helper.parseInt(e.asCharacters().getData(), Integer.parseInt(DATA_SIZE.defaultValue)); 
											}
											
											break;
										case X_AXIS:
											
											e = xmlEventReader.nextEvent();
											
											s = "";
											
											while (e.isCharacters()) {
												
												// Assemble the packages
												s += e.asCharacters().getData();
												
												e = xmlEventReader.nextEvent();
											}
											
											xAxis = deserializeData(s);

											break;
										case Y_AXIS:
											
											e = xmlEventReader.nextEvent();
											
											s = "";
											
											while (e.isCharacters()) {
												
												// Assemble the packages
												s += e.asCharacters().getData();
													
												e = xmlEventReader.nextEvent();
											}
											
											// Deserialize from Base64 String
											yAxis = deserializeData(s);
											
											break;

										}
									}
									
								} while (!element.getName().getLocalPart()
										.equals(NB_FREQ_DATA.toString()));
								
								// Uses the dataSize read inside this block, or the previous
								// block's value if this block had no DATA_SIZE.
								for (int i = 0; i < dataSize; i++) {
									plotData.nbFreqData.add(new XYDataItem(xAxis[i], yAxis[i]));
								}
								
								break;

							// Same block structure, ending at the NB_POWER_DATA end tag and
							// filling the narrow-band power series.
							case NB_POWER_DATA:
								
								do {
									e = xmlEventReader.nextEvent();

									if (e.isEndElement()) { element = e.asEndElement(); }
									
									else if (e.isStartElement()) {

										e1 = e.asStartElement();
										
										switch(PlotTags.getTagByString(e1.getName().getLocalPart())) {
										case DATA_SIZE:
											
											e = xmlEventReader.nextEvent();
											
											if (e.isCharacters()) { 
												dataSize = Helper.parseInt(e.asCharacters().getData(), Integer.parseInt(DATA_SIZE.defaultValue)); 
											}
											
											break;
										case X_AXIS:
											
											e = xmlEventReader.nextEvent();
											
											s = "";
											
											while (e.isCharacters()) {
												
												// Assemble the packages
												s += e.asCharacters().getData();
												
												e = xmlEventReader.nextEvent();
											}
											
											xAxis = deserializeData(s);

											break;
										case Y_AXIS:
											
											e = xmlEventReader.nextEvent();
											
											s = "";
											
											while (e.isCharacters()) {
												
												// Assemble the packages
												s += e.asCharacters().getData();
													
												e = xmlEventReader.nextEvent();
											}
											
											// Deserialize from Base64 String
											yAxis = deserializeData(s);
											
											break;

										}
									}
									
								} while (!element.getName().getLocalPart()
										.equals(NB_POWER_DATA.toString()));
								
								for (int i = 0; i < dataSize; i++) {
									plotData.nbPowerData.add(new XYDataItem(xAxis[i], yAxis[i]));
								}
								
								break;

							// Same block structure, ending at the NB_PHASE_DATA end tag and
							// filling the narrow-band phase series.
							case NB_PHASE_DATA:
								
								do {
									e = xmlEventReader.nextEvent();

									if (e.isEndElement()) { element = e.asEndElement(); }
									
									else if (e.isStartElement()) {

										e1 = e.asStartElement();
										
										switch(PlotTags.getTagByString(e1.getName().getLocalPart())) {
										case DATA_SIZE:
											
											e = xmlEventReader.nextEvent();
											
											if (e.isCharacters()) { 
												dataSize = Helper.parseInt(e.asCharacters().getData(), Integer.parseInt(DATA_SIZE.defaultValue)); 
											}
											
											break;
										case X_AXIS:
											
											e = xmlEventReader.nextEvent();
											
											s = "";
											
											while (e.isCharacters()) {
												
												// Assemble the packages
												s += e.asCharacters().getData();
												
												e = xmlEventReader.nextEvent();
											}
											
											xAxis = deserializeData(s);

											break;
										case Y_AXIS:
											
											e = xmlEventReader.nextEvent();
											
											s = "";
											
											while (e.isCharacters()) {
												
												// Assemble the packages
												s += e.asCharacters().getData();
													
												e = xmlEventReader.nextEvent();
											}
											
											// Deserialize from Base64 String
											yAxis = deserializeData(s);
											
											break;

										}
									}
									
								} while (!element.getName().getLocalPart()
										.equals(NB_PHASE_DATA.toString()));
								
								for (int i = 0; i < dataSize; i++) {
									plotData.nbPhaseData.add(new XYDataItem(xAxis[i], yAxis[i]));
								}
								
								break;

							// Same block structure, ending at the CONSTELL_DATA end tag. Its x/y
							// pairs go into the constellation series.
							case CONSTELL_DATA:
								
								do {
									e = xmlEventReader.nextEvent();

									if (e.isEndElement()) { element = e.asEndElement(); }
									
									else if (e.isStartElement()) {

										e1 = e.asStartElement();
										
										switch(PlotTags.getTagByString(e1.getName().getLocalPart())) {
										case DATA_SIZE:
											
											e = xmlEventReader.nextEvent();
											
											if (e.isCharacters()) { 
												dataSize = Helper.parseInt(e.asCharacters().getData(), Integer.parseInt(DATA_SIZE.defaultValue)); 
											}
											
											break;
										case X_AXIS:
											
											e = xmlEventReader.nextEvent();
											
											s = "";
											
											while (e.isCharacters()) {
												
												// Assemble the packages
												s += e.asCharacters().getData();
												
												e = xmlEventReader.nextEvent();
											}
											
											xAxis = deserializeData(s);

											break;
										case Y_AXIS:
											
											e = xmlEventReader.nextEvent();
											
											s = "";
											
											while (e.isCharacters()) {
												
												// Assemble the packages
												s += e.asCharacters().getData();
													
												e = xmlEventReader.nextEvent();
											}
											
											// Deserialize from Base64 String
											yAxis = deserializeData(s);
											
											break;

										}
									}
									
								} while (!element.getName().getLocalPart()
										.equals(CONSTELL_DATA.toString()));
								
								for (int i = 0; i < dataSize; i++) {
									plotData.constellData.add(new XYDataItem(xAxis[i], yAxis[i]));
								}
								
								break;

							}
						}
						
						else {
							// Unknown tag
							Log.w(String.format("Unsupported XML tag found: \"%s\". Its value " +
									"was not loaded.", e1.getName().getLocalPart()));
						}
					}
					
					// Check for end of document
					if (element.getName().getLocalPart().equals(TAB.toString())) {
						// Reaching this log line is the only way out of the loop that leads to
						// handing the dataset to TransientManager below.
						Log.d("TransientDataset was loaded successfully.");
						break;
					}
				}
				
				// Add the dataset to the TransientManager
				TransientManager.setCurrentDatasetFromFile(ds);
				
			} catch (XMLStreamException | IOException e) {
				// Any stream or I/O error skips the hand-off to TransientManager, so a partly read
				// dataset is discarded.
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			} catch (EnumConstantNotPresentException | NumberFormatException ex) {
				// Reports the last recognised tag as the likely source of a failed number or enum
				// parse. The dataset is not handed over in this case either.
				Log.w(String.format("Could not load plots correctly: Parsing error at XML tag \"%s\"", tag.toString()));
			}
		}
		
		/**
		 * Deserializes a Base64 encoded input String to an array of doubles.
		 * @param data Base64 String containing a serialized double array.
		 * @return Deserialized data as a double array, or null if it could not be read.
		 * @throws IOException if there is a problem reading the data
		 */
		private static double[] deserializeData(String data) throws IOException {
			
			// deserialized data array
			double[] dataArray = null;
			
			// Encode to UTF-8
			byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
			
			// Decode from Base64
			bytes = Base64.getDecoder().decode(bytes);
			
			// Byte array input stream, e.g. bytes -> double[]
			ByteArrayInputStream byteIn = null;
			// Declared outside the try so the stream stays in scope for the close call after
			// readObject.
			ObjectInputStream decompres = null;
			
			try {
				// Wraps the decoded bytes, which must hold a Java-serialized object stream.
				// Base64.getDecoder() is the basic decoder, which accepts no line breaks or
				// characters outside the Base64 alphabet.
				byteIn = new ByteArrayInputStream(bytes);
				// The anonymous subclass limits which classes the stream may resolve while
				// readObject runs.
				decompres = new ObjectInputStream(byteIn) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						// Plot axis data is always stored as a double array
						if (!double[].class.getName().equals(desc.getName())) {
							// Only the double[] class name is accepted. Any other class named in
							// the stream stops deserialization before that class is resolved, and
							// the exception is caught and logged below.
							throw new InvalidClassException(desc.getName(), "Unexpected class in plot data");
						}
						// For a double array, normal resolution proceeds.
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces)
							throws IOException, ClassNotFoundException {
						// Every dynamic proxy descriptor is refused outright, whatever interfaces
						// it lists.
						throw new InvalidClassException("Unexpected proxy class in plot data");
					}
				};
				// The cast matches the class filter above, which already admits only double[].
				dataArray = (double[]) decompres.readObject();
				// Reached only when reading succeeds. On failure the stream is not closed here,
				// though it wraps only an in-memory array.
				decompres.close();
			} catch (IOException | ClassNotFoundException e) {
				// Errors are logged rather than rethrown, so callers receive null instead of an
				// exception.
				Log.exception(e);
			}
			
			// Null if reading failed, otherwise the decoded array.
			return dataArray;
		}
		
		/**
		 * Some characters are not allowed in XML documents. These must be substituted.
		 * However, these substitutes could also end up in the axis titles, so these must
		 * be filtered to get the original values.
		 * @param str String to check
		 * @return Filtered String
		 */
		private static String checkForUnsupportedChars(String str) {
			// String.replace swaps every occurrence in one pass, so this loop runs its body at
			// most once. For example, "a[LessThan]b[LessThan]c" becomes "a<b<c".
			while(str.matches("(.*)\\[LessThan\\](.*)")) {
				str = str.replace("[LessThan]", "<");
			}
			// Same substitution for the greater-than marker, applied after the less-than one.
			while(str.matches("(.*)\\[GreaterThan\\](.*)")) {
				str = str.replace("[GreaterThan]", ">");
			}
			// Strings without either marker are returned unchanged.
			return str;
		}
	}
}
