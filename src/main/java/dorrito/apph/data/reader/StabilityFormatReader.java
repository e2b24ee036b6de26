/*
 * Loads saved stability plots from files by first finding the data format version and then handing
 * the file to the loader registered for that version. The public entry point scans the XML for the
 * VERSION tag, stores the caller's event reader in a static field, and calls the matching Loader.
 * The only registered loader, Loader_v10, either resumes on that shared reader or opens the file
 * again. It walks the XML events, filling measurement info from single-value tags and plot arrays
 * from Base64-encoded serialized double arrays, and passes the finished dataset to
 * StabilityManager. The loader map is built lazily by whichever public method runs first.
 */
package dorrito.apph.data.reader;

import dorrito.apph.config.manager.StabilityManager;
import dorrito.apph.data.PlotXmlTag;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.StabilityDataset;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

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

public class StabilityFormatReader {
	
	/** Map which maps a specific version number to the corresponding data format loader. */
	private static Map<Integer, Loader> loaderMap;
	/** The {@link XMLEventReader} is used to read XML files. */
	private static XMLEventReader xmlEventReader = null;
	
	// private methods
	
	private static void initLoaderMap(){
			// Only version 10 is registered, so every other version number has no loader,
			// including the 0 used when no version is found.
			loaderMap = new HashMap<Integer,Loader>();
			loaderMap.put(10, new Loader_v10());
	}
	
	// public methods
	
	/**
	 * Checks for the highest version of saved data in this class.
	 * @param dataFormat the version of data format that needs to be checked
	 * @return true if the given version is the highest
	 */
	public static boolean newest(int dataFormat) {
		// A version counts as newest when no registered loader has a higher number. The loader
		// map is built here as well if no plot file has been loaded yet.
		if(loaderMap == null) {
			initLoaderMap();
		}
		// With only key 10 registered, newest(10) and newest(11) return true, while newest(9)
		// returns false because 10 > 9.
		for(int v:loaderMap.keySet()) {
			if(v > dataFormat) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Depending on the file's version number, the correct loader method will be called.
	 * @param file the file which contains the plot
	 * @param xmlEventReader this one is already associated with the given {@link File}
	 */
	public static void loadPlotFromFile(File file, XMLEventReader xmlEventReader) {
		// The map is also built lazily here, so a load works whether or not newest was called
		// first.
		if(loaderMap == null) {
			initLoaderMap();
		}
		// Stays 0 when the path does not end in xml, when no VERSION tag is found, or when reading
		// fails before the tag is reached; 0 has no loader, so such files are only logged.
		int version = 0;
		final String f = file.getAbsolutePath();
		// Must be set before the loader is called, because Loader_v10 reads this static field to
		// decide whether to reuse the caller's reader or open the file itself; a null argument
		// also clears any reader left from an earlier call.
		StabilityFormatReader.xmlEventReader = xmlEventReader;
		// check the version of plot data format
		if(f.endsWith("xml")) {
			XMLEventReader eventReader;
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Turns off external entity resolution for readers built by this factory; a reader
			// passed in by the caller is used as given.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			try {
				if(xmlEventReader != null) {
					eventReader = xmlEventReader;
				}
				else {
					FileReader fileReader = new FileReader(file);
					eventReader = factory.createXMLEventReader(fileReader);
				}
				// Events are consumed only up to the first VERSION tag, so a shared reader is left
				// positioned just after the version text for the loader.
				while(eventReader.hasNext()) {
					XMLEvent event = eventReader.nextEvent();
					// search for the version tag
					if(event.isStartElement()) {
						StartElement startElement = event.asStartElement();
						if(startElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.VERSION.toString())) {
							// get the version
							event = eventReader.nextEvent();
							// The event right after the start tag is taken as the version text;
							// for example, text 10 gives version 10 and selects Loader_v10.
							version = Integer.parseInt(event.asCharacters().getData());
							// A reader passed in by the caller stays open, because the v10
							// loader later reuses that same reader through the static field.
							if(xmlEventReader == null) {
								eventReader.close();
							}
							break;
						}
					}
				}
			}catch (FileNotFoundException | XMLStreamException e) {
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}
		// use one of the data format loaders
		if(loaderMap.containsKey(version)) {
			loaderMap.get(version).loadPlotFromFile(file);
		}else {
			Log.d("%s contains unsupported data format (v%d)", file.getName(), version);
		}
	}
	
	// INNER INTERFACES
	
	private interface Loader {
		/**
		 * Receives only the file; implementations take the shared XML reader, if there is one,
		 * from the outer class's static field.
		 */
		public void loadPlotFromFile(File file);
	}
	
	// INNER CLASSES
	
	/**
	 * Loader for data format version 10.<br>
	 * Loads plot data from the given file and writes it to the {@link StabilityManager#setCurrentDatasetFromFile(StabilityDataset)}.<br>
	 * Version 10 is using {@link Base64#getEncoder()} to encode the data.<br>
	 * = <b>SUPPORTS DATA IN XML FILE FORMAT ONLY!</b> =
	 */
	private static class Loader_v10 implements Loader {
		
		// PRIVATE STATIC FINALS
		
		private final static int version = 10;
		
		// METHODS
		
		@Override
		public void loadPlotFromFile(File file) {
			// init data objects
			PlotXmlTag.PlotTags currentTag = null;
			
			// Fields of sInfo and sPData are written as their tags are met; sData reaches
			// StabilityManager only after the TAB end tag is read without a caught exception.
			final StabilityDataset sData = new StabilityDataset();
			final StabilityDataset.StabMeasInfo sInfo = sData.getMeasInfo();
			final StabilityDataset.StabPlotData sPData = sData.getPlotData();
			
			// Shared by all four data blocks and never cleared between them, so a block stores an
			// axis pair once both axes have been set, by this block or an earlier one.
			double[] xData = null, yData = null;
			
			Log.d("StabilityDataset Loader_v%d loading dataset from %s", version, file.getName());
			
			// reader may have been set earlier by an additional Reader
			XMLEventReader eventReader;
			XMLEvent event;
			EndElement endElement = null;
			StartElement startElement = null;
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			try {
				// When the caller supplied a reader, parsing resumes right after the VERSION text
				// it already read; otherwise the file is opened and read from its start.
				if(xmlEventReader != null) {
					eventReader = xmlEventReader;
				}
				else {
					FileReader fileReader = new FileReader(file);
					eventReader = factory.createXMLEventReader(fileReader);
				}
				// The loop reads events until the end tag of TAB. It keeps going while no end tag
				// has been seen yet.
				do{
					event = eventReader.nextEvent();
					if(event.isEndElement()) {
						// Holds the most recent end tag assigned here or in a data block, which
						// the loop condition tests against TAB. End tags consumed by the
						// single-value cases below are not recorded.
						endElement = event.asEndElement();
						// check for parent end element
					}else if(event.isStartElement()) {
						startElement = event.asStartElement();
						currentTag = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
						if(currentTag == null) {
							Log.w(String.format("Unsupported XML tag found: \"%s\". Its value was not loaded.", startElement.getName().getLocalPart()));
							// Inside a do-while, continue jumps to the loop condition, so an
							// unknown tag is skipped and its text and end events are then read as
							// ordinary events and ignored.
							continue;
						}
						switch(currentTag) {
						case TYPE:{
							// Only the one event after the start tag is read; for an empty element
							// that event is the end tag, so isCharacters is false and the field
							// keeps its initial value.
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								String data = event.asCharacters().getData();
								// The second argument is the tag's declared default, converted to
								// the field's type; the remaining single-value cases follow the
								// same pattern.
								sInfo.type = Helper.parseMeasurementType(data, PlotDataset2.PlotMeasurementType.valueOfDesc(PlotXmlTag.PlotTags.TYPE.defaultValue));
							}
							break;
						}case TIME_STAMP:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								String data = event.asCharacters().getData();
								// The default is read as epoch milliseconds; if it is not a valid
								// long, the NumberFormatException ends loading through the catch
								// below.
								Date defaultTime = new Date(Long.parseLong(PlotXmlTag.PlotTags.TIME_STAMP.defaultValue));
								sInfo.timeStamp = Helper.parseDate(data, defaultTime);
							}
							break;
						}case DEV_SERIAL:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								sInfo.deviceSerial = event.asCharacters().getData();
							}
							break;
						}case DEV_FW:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								sInfo.deviceFW = event.asCharacters().getData();
							}
							break;
						}case DEV_DESC:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								sInfo.deviceDescription = event.asCharacters().getData();
							}
							break;
						}case GUI_V:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								sInfo.guiVersion = event.asCharacters().getData();
							}
							break;
						}case PREAMP:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								String data = event.asCharacters().getData();
								sInfo.preamp = Helper.parseBoolean(data, Boolean.parseBoolean(PlotXmlTag.PlotTags.PREAMP.defaultValue));
							}
							break;
						}case ENABLE_FILTER:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								String data = event.asCharacters().getData();
								sInfo.filter = Helper.parseBoolean(data, Boolean.parseBoolean(PlotXmlTag.PlotTags.ENABLE_FILTER.defaultValue));
							}
							break;
						}case DDC:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								String data = event.asCharacters().getData();
								sInfo.ddc = Helper.parseBoolean(data, Boolean.parseBoolean(PlotXmlTag.PlotTags.DDC.defaultValue));
							}
							break;
						}case EXT_REF:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								String data = event.asCharacters().getData();
								sInfo.extRef = Helper.parseBoolean(data, Boolean.parseBoolean(PlotXmlTag.PlotTags.EXT_REF.defaultValue));
							}
							break;
						}case SHOW_ADEV_PN:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								String data = event.asCharacters().getData();
								sInfo.showAdevPn = Helper.parseBoolean(data, Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_ADEV_PN.defaultValue));
							}
							break;
						}case F_DUT:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								String data = event.asCharacters().getData();
								sInfo.fDut = Helper.parseDouble(data, Double.parseDouble(PlotXmlTag.PlotTags.F_DUT.defaultValue));
							}
							break;
						}case F_IFADC:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								String data = event.asCharacters().getData();
								sInfo.fIFADC = Helper.parseDouble(data, Double.parseDouble(PlotXmlTag.PlotTags.F_IFADC.defaultValue));
							}
							break;
						}case F_IFCOUNT:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								String data = event.asCharacters().getData();
								sInfo.fIFCounter = Helper.parseDouble(data, Double.parseDouble(PlotXmlTag.PlotTags.F_IFCOUNT.defaultValue));
							}
							break;
						}case GATE_TIME:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								String data = event.asCharacters().getData();
								sInfo.gateTime = Helper.parseDouble(data, Double.parseDouble(PlotXmlTag.PlotTags.GATE_TIME.defaultValue));
							}
							break;
						}case MEAS_TIME:{
							event = eventReader.nextEvent();
							if(event.isCharacters()) {
								String data = event.asCharacters().getData();
								sInfo.measurementTime = Helper.parseDouble(data, Double.parseDouble(PlotXmlTag.PlotTags.MEAS_TIME.defaultValue));
							}
							break;
						}case ADEV_TSTAB_DATA:{
							// Reads the block's children until its own end tag arrives. The same
							// structure repeats for the other three data blocks, which differ only
							// in the closing tag and the target field.
							do{
								event = eventReader.nextEvent();
								if(event.isEndElement()) {
									endElement = event.asEndElement();
									// check for parent end element
								}else if(event.isStartElement()) {
									startElement = event.asStartElement();
									PlotXmlTag.PlotTags parse = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
									// getTagByString never gives null: an unknown child tag gives
									// NONE, which no case below matches.
									switch(parse) {
									case DATA_SIZE:{
										event = eventReader.nextEvent();
										if(event.isCharacters()) {
											String data = event.asCharacters().getData();
											Helper.parseInt(data, Integer.parseInt(PlotXmlTag.PlotTags.DATA_SIZE.defaultValue));
										}
										break;
									}case X_AXIS:{
										// The parser may split long text into several character
										// events, so chunks are joined until the first other event
										// arrives. That event is the axis's end tag, which is
										// consumed here and not recorded in endElement.
										event = eventReader.nextEvent();
										String data = "";
										while(event.isCharacters()) {
											data += event.asCharacters().getData();
											event = eventReader.nextEvent();
										}
										// An empty axis gives an empty string, which
										// deserializeData turns into null.
										xData = deserializeData(data);
										break;
									}case Y_AXIS:{
										event = eventReader.nextEvent();
										String data = "";
										while(event.isCharacters()) {
											data += event.asCharacters().getData();
											event = eventReader.nextEvent();
										}
										yData = deserializeData(data);
										break;
									}default:{
										break;}
									}
								}
							}while(!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.ADEV_TSTAB_DATA.toString()));
							// If either axis is still null, adevTSTAB is left unset and nothing
							// from this block is stored.
							if(xData != null && yData != null) {
								// Clones give the field arrays of its own, separate from xData and
								// yData, which later blocks may pair again.
								sPData.adevTSTAB = new double[][] {xData.clone(), yData.clone()};
							}
							break;
						}case ADEV_PN_DATA:{
							do{
								event = eventReader.nextEvent();
								if(event.isEndElement()) {
									endElement = event.asEndElement();
									// check for parent end element
								}else if(event.isStartElement()) {
									startElement = event.asStartElement();
									PlotXmlTag.PlotTags parse = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
									switch(parse) {
									case DATA_SIZE:{
										event = eventReader.nextEvent();
										if(event.isCharacters()) {
											String data = event.asCharacters().getData();
											Helper.parseInt(data, Integer.parseInt(PlotXmlTag.PlotTags.DATA_SIZE.defaultValue));
										}
										break;
									}case X_AXIS:{
										event = eventReader.nextEvent();
										String data = "";
										while(event.isCharacters()) {
											data += event.asCharacters().getData();
											event = eventReader.nextEvent();
										}
										xData = deserializeData(data);
										break;
									}case Y_AXIS:{
										event = eventReader.nextEvent();
										String data = "";
										while(event.isCharacters()) {
											data += event.asCharacters().getData();
											event = eventReader.nextEvent();
										}
										yData = deserializeData(data);
										break;
									}default:{
										break;}
									}
								}
							}while(!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.ADEV_PN_DATA.toString()));
							if(xData != null && yData != null) {
								sPData.adevPN = new double[][] {xData.clone(), yData.clone()};
							}
							break;
						}case TIME_1_DATA:{
							do{
								event = eventReader.nextEvent();
								if(event.isEndElement()) {
									endElement = event.asEndElement();
									// check for parent end element
								}else if(event.isStartElement()) {
									startElement = event.asStartElement();
									PlotXmlTag.PlotTags parse = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
									switch(parse) {
									case DATA_SIZE:{
										event = eventReader.nextEvent();
										if(event.isCharacters()) {
											String data = event.asCharacters().getData();
											Helper.parseInt(data, Integer.parseInt(PlotXmlTag.PlotTags.DATA_SIZE.defaultValue));
										}
										break;
									}case X_AXIS:{
										event = eventReader.nextEvent();
										String data = "";
										while(event.isCharacters()) {
											data += event.asCharacters().getData();
											event = eventReader.nextEvent();
										}
										xData = deserializeData(data);
										break;
									}case Y_AXIS:{
										event = eventReader.nextEvent();
										String data = "";
										while(event.isCharacters()) {
											data += event.asCharacters().getData();
											event = eventReader.nextEvent();
										}
										yData = deserializeData(data);
										break;
									}default:{
										break;}
									}
								}
							}while(!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.TIME_1_DATA.toString()));
							if(xData != null && yData != null) {
								sPData.time1 = new double[][] {xData.clone(), yData.clone()};
							}
							break;
						}case TIME_2_DATA:{
							do{
								event = eventReader.nextEvent();
								if(event.isEndElement()) {
									endElement = event.asEndElement();
									// check for parent end element
								}else if(event.isStartElement()) {
									startElement = event.asStartElement();
									PlotXmlTag.PlotTags parse = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
									switch(parse) {
									case DATA_SIZE:{
										event = eventReader.nextEvent();
										if(event.isCharacters()) {
											String data = event.asCharacters().getData();
											Helper.parseInt(data, Integer.parseInt(PlotXmlTag.PlotTags.DATA_SIZE.defaultValue));
										}
										break;
									}case X_AXIS:{
										event = eventReader.nextEvent();
										String data = "";
										while(event.isCharacters()) {
											data += event.asCharacters().getData();
											event = eventReader.nextEvent();
										}
										xData = deserializeData(data);
										break;
									}case Y_AXIS:{
										event = eventReader.nextEvent();
										String data = "";
										while(event.isCharacters()) {
											data += event.asCharacters().getData();
											event = eventReader.nextEvent();
										}
										yData = deserializeData(data);
										break;
									}default:{
										break;}
									}
								}
							}while(!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.TIME_2_DATA.toString()));
							if(xData != null && yData != null) {
								sPData.time2 = new double[][] {xData.clone(), yData.clone()};
							}
							break;
						}default:{
								break;
							}
						}
					}
				}while(endElement == null || !endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.TAB.toString()));
				Log.d("StabilityDataset was loaded successfully.");
				// Skipped whenever a caught exception ends the loop, so after a failed load the
				// manager is not called.
				StabilityManager.setCurrentDatasetFromFile(sData);		
			} catch(XMLStreamException | IOException e) {
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			} catch(EnumConstantNotPresentException | NumberFormatException e) {
				// currentTag is the last top-level tag dispatched, so a parse error inside a data
				// block is reported under that block's tag.
				Log.w(String.format("Could not load plots correctly: Parsing error at XML tag \"%s\"", currentTag.toString()));
			}
		}
		/**
		 * Decodes Base64 text into bytes holding one Java-serialized double array and returns that
		 * array. Returns null for null or empty input, and also when deserialization fails, after
		 * logging the error.
		 */
		private static double[] deserializeData(String data) throws IOException {
			if(data == null || data.length() == 0) {
				return null;
			}
			double[] array = null;
			// The text becomes UTF-8 bytes before decoding; Base64 characters are all ASCII, so
			// this encoding maps them byte for byte.
			byte[] ba = data.getBytes(StandardCharsets.UTF_8);
			ba = Base64.getDecoder().decode(ba);
		    try {
		    	ByteArrayInputStream bais = new ByteArrayInputStream(ba);
		    	ObjectInputStream ois = new ObjectInputStream(bais) {
		    		@Override
		    		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		    			// Only a class descriptor with the name of double[] resolves, so a stream
		    			// holding any other type, such as a Double[] or a list, fails with
		    			// InvalidClassException before any object of that type is built.
		    			if(!double[].class.getName().equals(desc.getName())) {
		    				throw new InvalidClassException(desc.getName(), "Unsupported class in plot data");
		    			}
		    			return super.resolveClass(desc);
		    		}
		    		@Override
		    		protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
		    			// Proxy classes are always refused; together with the check above, this
		    			// means readObject can yield only a double array.
		    			throw new InvalidClassException("Unsupported proxy class in plot data");
		    		}
		    	};
		    	array = (double[])ois.readObject();
		    	ois.close();
		    } catch(IOException | ClassNotFoundException e) {
				// Refused classes and malformed streams both end here; array stays null, and the
				// caller treats the axis as missing.
				Log.exception(e);
			}
			return array;
		}
		@SuppressWarnings("unused")
		private static String checkForUnsupportedChars(String data) {
			// check for unsupported characters
			while(data.matches("(.*)\\[LessThan\\](.*)")) {
				data = data.replace("[LessThan]", "<");
			}
			while(data.matches("(.*)\\[GreaterThan\\](.*)")) {
				data = data.replace("[GreaterThan]", ">");
			}
			return data;
		}
	}
}
