/*
 * Loads saved plot data into a PlotPanel, picking a reader by the format number of the file.
 * loadPlotFromFile finds that number from a VERSION element for XML, a leading int for "apph"
 * files, or the fixed value 70 for CSV. It then passes the file to the Loader that initLoaderMap
 * registered under that number in loaderMap. The loaders for 10 to 30 reopen the file, check the
 * number, write chart settings into the MainPlotConfig, add markers and append PlotDataset2
 * objects converted from legacy PlotDataset ones; 50 hands the stream to
 * PlotDataset2.readFromFile. For XML, the static xmlEventReader carries the open reader so
 * Loader_v60 carries on from where the version search stopped.
 */
package dorrito.apph.data.reader;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.MainPlotConfig;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.PlotXmlTag;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.data.spur.Spur;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.security.Log;
import dorrito.apph.config.Reference;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.config.Reference.ReferenceBoard;
import dorrito.apph.config.manager.ColorManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.data.ISample;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.signalfeedback.SignalPanel;
import dorrito.apph.threadmanager.Helper;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Every member shown here is static. Callers use loadPlotFromFile, loadWindowPositions and
 * getOldVersionFromFile. The loaders share newest, getDBCPHZSeries, convertOldDataset,
 * checkArraySize and dummyRef.
 */
public class PlotFormatReader
{
	/**
	 * Maps a format number to the loader that reads it. It stays null until the first call to
	 * loadPlotFromFile, loadWindowPositions or newest runs initLoaderMap, and is then kept for the
	 * life of the class.
	 */
	private static Map<Integer, Loader> loaderMap;
	/**
	 * Reference given to datasets from the formats 10 to 25, which store no reference of their
	 * own. Every such dataset gets this one object, bound to INTERNAL_APPHIS_2B on Board.A.
	 */
	private static final Reference dummyRef = new Reference(Reference.ReferenceBoard.INTERNAL_APPHIS_2B, ConnectionManager.Board.A);
	/**
	 * Reader left just after the VERSION element by loadPlotFromFile, so that Loader_v60 can go on
	 * reading from it without opening the file again. Each XML load that obtains a reader
	 * overwrites it.
	 */
	private static XMLEventReader xmlEventReader = null;

	/**
	 * Finds the format number of file and hands all arguments except xmlReader to the matching
	 * loader, then refreshes the panel's data table whatever the outcome. The path ending chooses
	 * how the number is found. "xml" is scanned for a VERSION element, "apph" is read as a leading
	 * int, and "csv" maps straight to 70. Any other ending leaves the number at 0, which has no
	 * loader, so only the unsupported-format message is passed to Log.d. endsWith tests raw text,
	 * so a path ending in "myxml" also takes the XML branch.
	 */
	public static void loadPlotFromFile(File file, MainPlotConfig plotConfig, PlotPanel plotPanel, Set<Color> plotColorSet, List<PlotDataset2> plotDataSet, XMLEventReader xmlReader)
	{
		// Lazy set-up: the map is built on the first call and reused afterwards.
		if (loaderMap == null)
			initLoaderMap();

		// 0 means no number was found; no loader is registered under 0, so such a file reaches the
		// unsupported-format branch below.
		int version = 0;
		String path = file.getAbsolutePath();
		if (path.endsWith("xml")) {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Turns off support for external entities, so the parser does not resolve entity
			// references that point outside the document.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			try {
				// A reader passed in by the caller is used as it is and the file is not opened a
				// second time; only a null argument makes a new reader on a FileReader.
				if (xmlReader == null)
					xmlReader = factory.createXMLEventReader(new FileReader(file));
				// Stored before the search starts because Loader_v60 takes no reader argument and
				// reads from this static field instead.
				PlotFormatReader.xmlEventReader = xmlReader;

				// search the version tag, the reader is only closed when it was found
				boolean found = false;
				// Every event before the first VERSION start tag is consumed here. Any chart tag
				// placed ahead of VERSION is therefore gone by the time Loader_v60 continues from
				// this reader.
				while (xmlReader.hasNext()) {
					XMLEvent event = xmlReader.nextEvent();
					if (event.isStartElement() && event.asStartElement().getName().getLocalPart()
							.equals(PlotXmlTag.PlotTags.VERSION.toString())) {
						found = true;
						break;
					}
				}
				if (found) {
					// The version is the character event right after the VERSION start tag, so the
					// tag must hold only an integer with no leading comment or whitespace event.
					// The reader is closed only on this path, and left open for the v60 loader,
					// which goes on reading from here.
					version = Integer.parseInt(xmlReader.nextEvent().asCharacters().getData());
					if (version != 60)
						xmlReader.close();
				}
			} catch (FileNotFoundException | XMLStreamException e) {
				// An exception before the number is parsed leaves version at 0, so the dispatch
				// below reports an unsupported format. An exception from close after parsing keeps
				// the parsed number and the load still goes ahead.
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		} else if (path.endsWith("apph")) {
			// Declared outside the try so the finally block can close it whether or not the header
			// and the int were read.
			ObjectInputStream input = null;
			try {
				// The ObjectInputStream constructor reads and checks the object-stream header. A
				// file written with a plain DataOutputStream has no such header, so the
				// constructor throws and the catch reads the first raw int instead.
				input = new ObjectInputStream(new FileInputStream(file));
				// On an object stream, readInt reads from block data, so this is the first int
				// written after the header.
				version = input.readInt();
			} catch (IOException e) {
				Log.w("loading old version");
				// Fallback for files without an object-stream header: the first four bytes are
				// read as a big-endian int. A failure there yields -1, and no loader is registered
				// under -1.
				version = getOldVersionFromFile(file);
			} finally {
				try {
					if (input != null)
						input.close();
				} catch (IOException e) {
					Log.exception(e);
				}
			}
		} else if (path.endsWith("csv")) {
			// A CSV file carries no number of its own; the extension alone selects Loader_v70.
			version = 70;
		}

		// Example: a binary file whose first int is 23 goes to Loader_v23. A first int of 31 or 40
		// has no entry, so the file is only reported and nothing is loaded.
		if (loaderMap.containsKey(version))
			loaderMap.get(version).loadPlotFromFile(file, plotConfig, plotPanel, plotColorSet, plotDataSet);
		else
			Log.d("%s contains unsupported data format (v%d)", file.getName(), version);

		// Runs after every branch, including an unsupported format or a load that failed partway.
		plotPanel.refreshPlotDataTable();
	}

	/**
	 * Reads the first four bytes of file through a DataInputStream as a big-endian int, with no
	 * check for an object-stream header. Returns that int, or -1 when the file cannot be opened or
	 * holds fewer than four bytes. Example: a file that starts with the bytes 00 00 00 17 yields
	 * 23.
	 */
	public static int getOldVersionFromFile(File file)
	{
		DataInputStream input = null;
		try {
			input = new DataInputStream(new FileInputStream(file));
			// readInt needs four bytes; a shorter file raises EOFException, which the IOException
			// catch turns into the -1 result.
			int version = input.readInt();
			Log.d("%s contains old version: v%d", file.getName(), version);
			return version;
		} catch (IOException e) {
			Log.exception(e);
			return -1;
		} finally {
			try {
				// The stream is closed in finally on both the success and the failure path; an
				// error while closing is only logged and does not change the returned value.
				if (input != null)
					input.close();
			} catch (IOException e) {
				Log.exception(e);
			}
		}
	}

	/**
	 * Reads the format number as the int after an object-stream header and lets that loader
	 * restore the docked window positions. Unlike loadPlotFromFile, there is no fallback read of a
	 * raw leading int. A file without the header makes the constructor throw, the message goes to
	 * Log.e and nothing is restored. Only the loaders for 27 to 30 read positions; the other
	 * loaders have empty bodies.
	 */
	public static void loadWindowPositions(File file, PlotPanel plotPanel)
	{
		if (loaderMap == null)
			initLoaderMap();

		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(new FileInputStream(file));
			int version = input.readInt();
			// A number with no loader, for example 31, is only reported; the panel is not touched.
			if (loaderMap.containsKey(version))
				loaderMap.get(version).loadWindowPositions(file, plotPanel);
			else
				Log.d("%s contains unsupported data format (v%d)", file.getName(), version);
		} catch (IOException e) {
			Log.e(e.getLocalizedMessage());
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
				Log.exception(e);
			}
		}
	}

	/**
	 * Registers one loader instance per supported number: 10 through 30, then 50, 60 and 70, which
	 * makes 24 entries. A new format needs an entry here. The largest key also decides which
	 * loader newest treats as current, and that loader skips its debug message.
	 */
	private static void initLoaderMap()
	{
		loaderMap = new HashMap<>();
		loaderMap.put(10, new Loader_v10());
		loaderMap.put(11, new Loader_v11());
		loaderMap.put(12, new Loader_v12());
		loaderMap.put(13, new Loader_v13());
		loaderMap.put(14, new Loader_v14());
		loaderMap.put(15, new Loader_v15());
		loaderMap.put(16, new Loader_v16());
		loaderMap.put(17, new Loader_v17());
		loaderMap.put(18, new Loader_v18());
		loaderMap.put(19, new Loader_v19());
		loaderMap.put(20, new Loader_v20());
		loaderMap.put(21, new Loader_v21());
		loaderMap.put(22, new Loader_v22());
		loaderMap.put(23, new Loader_v23());
		loaderMap.put(24, new Loader_v24());
		loaderMap.put(25, new Loader_v25());
		loaderMap.put(26, new Loader_v26());
		loaderMap.put(27, new Loader_v27());
		loaderMap.put(28, new Loader_v28());
		loaderMap.put(29, new Loader_v29());
		loaderMap.put(30, new Loader_v30());
		loaderMap.put(50, new Loader_v50());
		loaderMap.put(60, new Loader_v60());
		loaderMap.put(70, new Loader_v70());
	}

	// true if no registered loader handles a version above the given one
	public static boolean newest(int version)
	{
		// With keys up to 70, newest(10) is false and newest(70) is true.
		if (loaderMap == null)
			initLoaderMap();
		// HashMap gives no iteration order, so every key is checked; a single key above version is
		// enough to return false.
		for (Integer key : loaderMap.keySet()) {
			if (key.intValue() > version)
				return false;
		}
		// Also true for a number above the largest key, such as 99, and for a number that has no
		// loader at all.
		return true;
	}

	/**
	 * Builds a copy of series under its key plus "_dbc" and inserts one point per spur, at the
	 * spur's frequency with the value from dBcpHz(). The one-argument XYSeries constructor sorts
	 * by x and allows equal x values, so spur points land among the data points in x order.
	 * Example: points (10, -100) and (100, -110) with one spur at 50 whose dBcpHz() is -90 give
	 * "key_dbc" holding (10, -100), (50, -90) and (100, -110).
	 */
	protected static XYSeries getDBCPHZSeries(XYSeries series, ArrayList<Spur> spurList)
	{
		XYSeries dbcSeries = new XYSeries(series.getKey() + "_dbc");
		// The source series is only read here; all additions go to dbcSeries. An empty spur list
		// gives a plain copy of the points.
		for (int i = 0; i < series.getItemCount(); i++)
			dbcSeries.add(series.getDataItem(i));
		for (Spur spur : spurList)
			dbcSeries.add(spur.frequency, spur.dBcpHz());
		return dbcSeries;
	}

	/**
	 * Turns a legacy PlotDataset into a PlotDataset2 for the panel. MeasurementInfo mixes values
	 * carried by the dataset and its PlotInfo with the panel's offset, advanced-measurement,
	 * signal-detection and supply settings at the moment of loading. PlotSetup takes name, axes
	 * and display options from the dataset. Each legacy Spur becomes a Spur2 whose window spans
	 * 0.5 on either side of its frequency.
	 */
	public static PlotDataset2 convertOldDataset(PlotPanel plotPanel, PlotDataset plot)
	{
		PlotInfo plotInfo = plot.getPlotInfo();
		// The panel getters are read at conversion time, so loading the same file under different
		// panel settings gives different MeasurementInfo values.
		PlotDataset2.MeasurementInfo info = new PlotDataset2.MeasurementInfo(plot.getMeasurementType(),
				plot.getReference(), plotPanel.getOffsetConfig().offFreqMin, plotPanel.getOffsetConfig().offFreqMax,
				plotPanel.getAdvMeasConfig().refMode, plotPanel.getAdvMeasConfig().sampRes, plotPanel.getSigDetConfig().freqRg,
				plotPanel.getSigDetConfig().manFreq, plotPanel.getAdvMeasConfig().ch1, plotPanel.getAdvMeasConfig().ch2,
				plotPanel.getSupConfig().sup1, plotPanel.getSupConfig().sup2,
				plotPanel.getSupConfig().dut, plot.isPulsed(), plot.getPulseRate(),
				plot.getPulseWidth(), plot.getDutyCycle(), plot.getNAver(), plot.getNCorr(), plotInfo.fBW,
				plotInfo.fC, plotInfo.p, plotInfo.kPhiA, plotInfo.kPhiB, plotInfo.sensA, plotInfo.sensB,
				plotInfo.ifGain, plotInfo.totalMeasurementTime, plotInfo.timeStamp, plotInfo.deviceSerial,
				plotInfo.deviceFW, plotInfo.deviceDescription, plotInfo.guiVersion);
		// Arguments follow the dataset's own getters and PlotInfo; the constant false in ninth
		// position is not taken from the dataset.
		PlotDataset2.PlotSetup setup = new PlotDataset2.PlotSetup(plotInfo.name, plotInfo.axes, plot.getColor(),
				plot.isVisible(), plot.isSelected(), plot.getSmoothingAperture(), plot.getScaleFactor(),
				plot.isShowShadowTrace(), false, plot.isShowSpur(), plot.getSpurMargin());
		List<Spur2> spurList = new ArrayList<>();
		// Example: a spur at frequency 1000 with dBc() -60, dBcpHz() -80 and rep() 3 becomes a
		// Spur2 with window 999.5 to 1000.5, values -60 and -80, reduced values -63 and -83, and 3
		// passed as the ninth argument.
		for (Spur spur : plot.getSpurList()) {
			// The last argument is a two-row array with zero columns each, since a legacy spur
			// holds no trace of its own.
			spurList.add(new Spur2(spur.originalIndex, spur.frequency - 0.5, spur.frequency, spur.frequency + 0.5,
					spur.dBc(), spur.dBcpHz(), spur.dBc() - spur.rep(), spur.dBcpHz() - spur.rep(), spur.rep(),
					new double[][]{new double[0], new double[0]}));
		}
		// Data and shadow trace come from the dataset's getters, while the spur list is the
		// converted Spur2 list, not getSpurList().
		return new PlotDataset2(plotPanel, plot.getData(), plot.getShadowTrace(), info, setup, spurList);
	}

	//************************************************************************************ Interface for loaders 	
	private interface Loader
	{
		/**
		 * Reads one format: checks the number of the file, fills plotConfig, adds markers to
		 * plotPanel, appends datasets to plotDataSet and removes their colors from plotColorSet.
		 */
		void loadPlotFromFile(File file, MainPlotConfig plotConfig, PlotPanel plotPanel, Set<Color> plotColorSet, List<PlotDataset2> plotDataSet);
		/**
		 * Restores only the docked window layout of the chart panel; formats that store none leave
		 * the body empty.
		 */
		void loadWindowPositions(File file, PlotPanel plotPanel);
	}

    //********************************************************************************************** Loader for version 10
	private static class Loader_v10 implements Loader {

		/**
		 * Format number for this loader. loadPlotFromFile passes it to newest, while its version
		 * check compares a local of the same name against the literal 10.
		 */
		private static final int version = 10;

		@Override
		public void loadWindowPositions(File file, PlotPanel plotPanel) {
			// not implemented in v10
		}
		
		/**
		 * Layout of version 10, in read order: number, series count, two unit codes, title, four
		 * flags, two labels, two scale codes, two groups of auto flag and two bounds, and a marker
		 * count with markers of position, unit code and flag. Then, for each series: key, three
		 * color ints, two doubles, a visibility flag, the points, and spurs of four doubles each.
		 */
		@Override
		public void loadPlotFromFile(File file, MainPlotConfig plotConfig, PlotPanel plotPanel, Set<Color> plotColorSet, List<PlotDataset2> plotDataSet) {
			// newest(10) is false while higher formats are registered, so this message is written.
			// Only the loader for the largest key stays silent.
			if(!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			
			// read from file
			DataInputStream input = null;
			try {
				input = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				// A missing file returns silently, with no log and no change to config, panel or
				// list.
				return;
			}
			
			try 
			{
				// This local shadows the class constant of the same name; the check below compares
				// against the literal 10.
				int version = input.readInt();
				// Same as version != 10. The stream is closed here because this path returns
				// before the normal close at the end.
				if (version < 10 || version > 10) {
					input.close();
					return;
				}
				
				// The series count drives the dataset loop at the end. Every field in between has
				// to be consumed first, because the stream is read strictly in order.
				int nSeries = input.readInt();
							
				int xUnit = input.readInt();
				// eUnit.getUnit turns the stored int code into a unit constant; the mapping of
				// codes is decided there.
				plotConfig.chart.x.unit = eUnit.getUnit(xUnit);
				
				int yUnit = input.readInt();
				plotConfig.chart.y.unit = eUnit.getUnit(yUnit);

				int titleLength = input.readInt();
				
				String title = "";
				// Each readChar consumes two bytes as one UTF-16 unit, and titleLength counts
				// units, not bytes. Example: a length of 3 reads six more bytes and yields a
				// three-character title; a length of 0 gives the empty string.
				for (int i = 0; i < titleLength; i++) title += input.readChar();
				
				plotConfig.chart.title = title;
				
				// In this format the first flag goes to showMarkVal, while later formats read the
				// same position and drop it. There is no spur-window or DUT-window flag yet.
				plotConfig.showMarkVal = input.readBoolean();
				plotConfig.wLeg.vis = input.readBoolean();
				plotConfig.wMark.vis = input.readBoolean();
				plotConfig.wStat.vis = input.readBoolean();
				
				int xLabelLength = input.readInt();
				
				plotConfig.chart.x.lbl = "";
				for (int i = 0; i < xLabelLength; i++) plotConfig.chart.x.lbl += input.readChar();
				
				int yLabelLength = input.readInt();
				
				plotConfig.chart.y.lbl = "";
				for (int i = 0; i < yLabelLength; i++) plotConfig.chart.y.lbl += input.readChar();
				
				// Both labels are pushed to the panel as soon as they are read, before any dataset
				// exists.
				plotPanel.setAxisLabel(plotConfig.chart.x.lbl, plotConfig.chart.y.lbl);
				
				plotConfig.chart.x.scale = eScale.getScale(input.readInt());
				plotConfig.chart.y.scale = eScale.getScale(input.readInt());
								
				boolean isAutoRgX = input.readBoolean();
				// JFreeChart's Range constructor requires lower <= upper and throws
				// IllegalArgumentException otherwise; that exception is not an IOException.
				Range rangeX = new Range(input.readDouble(), input.readDouble());
				// With the auto flag set, both bounds become 0.0, but the two doubles are still
				// read so the stream stays aligned with the next field. Example: auto false with
				// 1e3 and 1e6 sets rgMin to 1000 and rgMax to 1000000.
				plotConfig.chart.x.rgMin = isAutoRgX ? 0.0 : rangeX.getLowerBound();
				plotConfig.chart.x.rgMax = isAutoRgX ? 0.0 : rangeX.getUpperBound();
				
				boolean isAutoRgY = input.readBoolean();
				Range rangeY = new Range(input.readDouble(), input.readDouble());
				plotConfig.chart.y.rgMin = isAutoRgY ? 0.0 : rangeY.getLowerBound();
				plotConfig.chart.y.rgMax = isAutoRgY ? 0.0 : rangeY.getUpperBound();
				
				// Loaded markers are appended; a marker list the panel already holds is not
				// emptied in this format, so existing markers stay ahead of the loaded ones.
				int nMarker = input.readInt();
				
				// reset the markers only when the panel has no marker list yet
				if(plotPanel.getMarkers() == null)	plotPanel.clearMarkers();
				
				for (int i = 0; i < nMarker; i++) 
				{
					double freq = input.readDouble();
					
					int unit = input.readInt();
					
					boolean isDelta = input.readBoolean();
					
					// -1.0 fills the second argument because this format stores only position,
					// unit code and flag for a marker.
					Marker mark = new Marker(freq, -1.0, eUnit.getUnit(unit), isDelta);
					plotPanel.getMarkers().add(mark);
				}
				
				// load plot series & smoothing factor
				for (int mySeries = 0; mySeries < nSeries; mySeries++) 
				{
					// Key length in UTF-16 units; the key is read one readChar at a time, like the
					// title.
					int keyLength = input.readInt();
					
					String key = "";
					for (int i = 0; i < keyLength; i++) key += input.readChar();

					// Three ints read as red, green and blue in that order, since Java evaluates
					// arguments left to right. Color throws IllegalArgumentException for any
					// component outside 0 to 255.
					Color color = new Color(input.readInt(), input.readInt(), input.readInt());

					double smoothingFactor = input.readDouble();
					double scaleFactor = input.readDouble();

					boolean visible = input.readBoolean();
					
					// One XYSeries per dataset under the stored key; it is passed as both the data
					// series and the second series of the PlotDataset.
					XYSeries mySeriesObj = new XYSeries(key);

					int nPoint = input.readInt();
					
					for (int i = 0; i < nPoint; i++) {
						// Each point is read as x then y; the series keeps them sorted by x
						// whatever order they have in the file.
						mySeriesObj.add(new XYDataItem(input.readDouble(), input.readDouble()));
					}

					int nSpur = input.readInt();
					
					// Spurs follow the points directly. A count of 0 gives an empty list and
					// consumes no further bytes.
					ArrayList<Spur> spurList = new ArrayList<>();
					for (int i = 0; i < nSpur; i++) {
						// four values per spur, the fourth one is passed twice
						double lastValue;
						spurList.add(new Spur(input.readDouble(), input.readDouble(), input.readDouble(), lastValue = input.readDouble(), lastValue,0));
					}
					// The file holds no axes, so each dataset gets its own copy of the panel's
					// current axes.
					APAxes axes = new APAxes(plotPanel.getCurrentAxes());
					
					// Built with measurement type NONE and the shared dummyRef. The NaN, -1 and
					// null arguments fill PlotInfo slots for which this format stores nothing.
					PlotDataset plot = new PlotDataset(
							key,
							PlotMeasurementType.NONE, 
							dummyRef, 
							new PlotInfo(PlotMeasurementType.NONE, scaleFactor, smoothingFactor, 0, 	0,	 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1,	false,	0,	0,	0, null, null, null, null),
							mySeriesObj,
							mySeriesObj, 
							color, 
							visible, 
							false);
					
					// setData receives a second PlotInfo built from the same arguments, together
					// with the spur list, which the constructor does not take.
					plot.setData(mySeriesObj, 
							new PlotInfo(PlotMeasurementType.NONE, scaleFactor, smoothingFactor, 0, 	0,	 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1,	false,	0,	0,	0, null, null, null, null), 
							spurList);
					// Version 10 stores no separate spur series, so one is derived from the points
					// and spurs.
					plot.setSpurData(getDBCPHZSeries(mySeriesObj, spurList));

					// convert to new data set
					plotDataSet.add(convertOldDataset(plotPanel, plot));
					// Reports the row just appended, at index size - 1, to the panel's table
					// model.
					plotPanel.getModel().fireTableRowsInserted(plotDataSet.size()-1, plotDataSet.size()-1);
					
					// remove from color set
					plotColorSet.remove(color);
				}

				// Renderer, axes and marker list are refreshed once, after all series are added.
				plotPanel.refreshRenderer();
				plotPanel.refreshAxes();
				plotPanel.refreshMarkerList();
				input.close();
			}
			catch (IOException e) {
				// A truncated file ends here. Settings, markers and datasets already applied stay
				// in place, and the final refresh calls are skipped.
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}
		
	}

	//********************************************************************************************** Loader for version 11
	private static class Loader_v11 implements Loader {

		/**
		 * Format number 11; inside loadPlotFromFile a local read from the file shadows it, as in
		 * version 10.
		 */
		private static final int version = 11;
		
		@Override
		public void loadWindowPositions(File file, PlotPanel plotPanel) {
			// not implemented in v11
		}
		
		/**
		 * Version 11 has the version 10 layout, except that the first header flag is no longer
		 * stored in showMarkVal and each series adds a long timestamp between the scale value and
		 * the visibility flag.
		 */
		@Override
		public void loadPlotFromFile(File file, MainPlotConfig plotConfig, PlotPanel plotPanel, Set<Color> plotColorSet, List<PlotDataset2> plotDataSet) {
			// Writes the loading message because 11 is not the largest registered number.
			if(!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			
			// read from file
			DataInputStream input = null;
			try {
				input = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				return;
			}
			
			try 
			{
				int version = input.readInt();
				// Any number other than 11 closes the stream and returns before anything is
				// written to the config.
				if (version < 11 || version > 11) {
					input.close();
					return;
				}
				
				// Series count; the header reads below run in the same order as in version 10.
				int nSeries = input.readInt();
							
				int xUnit = input.readInt();
				plotConfig.chart.x.unit = eUnit.getUnit(xUnit);
				
				int yUnit = input.readInt();
				plotConfig.chart.y.unit = eUnit.getUnit(yUnit);

				int titleLength = input.readInt();
				
				String title = "";
				// Title characters are appended one at a time; a title length of 0 leaves the
				// title empty.
				for (int i = 0; i < titleLength; i++) title += input.readChar();
				
				plotConfig.chart.title = title;
				
				boolean shadowTrace = input.readBoolean();
				plotConfig.wLeg.vis = input.readBoolean();
				plotConfig.wMark.vis = input.readBoolean();
				plotConfig.wStat.vis = input.readBoolean();
				
				int xLabelLength = input.readInt();
				
				plotConfig.chart.x.lbl = "";
				for (int i = 0; i < xLabelLength; i++) plotConfig.chart.x.lbl += input.readChar();
				
				int yLabelLength = input.readInt();
				
				plotConfig.chart.y.lbl = "";
				for (int i = 0; i < yLabelLength; i++) plotConfig.chart.y.lbl += input.readChar();
				
				plotPanel.setAxisLabel(plotConfig.chart.x.lbl, plotConfig.chart.y.lbl);
				
				plotConfig.chart.x.scale = eScale.getScale(input.readInt());
				plotConfig.chart.y.scale = eScale.getScale(input.readInt());
							
				boolean isAutoRgX = input.readBoolean();
				// The two bounds are read even when auto is true, so the y group that follows
				// starts at the right offset.
				Range rangeX = new Range(input.readDouble(), input.readDouble());
				plotConfig.chart.x.rgMin = isAutoRgX ? 0.0 : rangeX.getLowerBound();
				plotConfig.chart.x.rgMax = isAutoRgX ? 0.0 : rangeX.getUpperBound();
				
				boolean isAutoRgY = input.readBoolean();
				Range rangeY = new Range(input.readDouble(), input.readDouble());
				plotConfig.chart.y.rgMin = isAutoRgY ? 0.0 : rangeY.getLowerBound();
				plotConfig.chart.y.rgMax = isAutoRgY ? 0.0 : rangeY.getUpperBound();
				
				int nMarker = input.readInt();
				
				// reset the markers only when the panel has no marker list yet
				if(plotPanel.getMarkers() == null)	plotPanel.clearMarkers();
				
				for (int i = 0; i < nMarker; i++) 
				{
					double freq = input.readDouble();
					
					int unit = input.readInt();
					
					boolean isDelta = input.readBoolean();
					
					Marker mark = new Marker(freq, -1.0, eUnit.getUnit(unit), isDelta);
					// Appended after the markers the panel already holds.
					plotPanel.getMarkers().add(mark);
				}
				
				// load plot series & smoothing factor
				for (int mySeries = 0; mySeries < nSeries; mySeries++) 
				{
					int keyLength = input.readInt();
					
					String key = "";
					for (int i = 0; i < keyLength; i++) key += input.readChar();

					// Color components are read as three separate ints rather than one packed
					// value.
					Color color = new Color(input.readInt(), input.readInt(), input.readInt());

					double smoothingFactor = input.readDouble();
					double scaleFactor = input.readDouble();
					
					// Milliseconds since the epoch, wrapped in a Date and passed as the last
					// PlotInfo argument.
					Date timeStamp = new Date(input.readLong());
					boolean visible = input.readBoolean();

					// The series key is the stored name, so two datasets with the same name share
					// a key.
					XYSeries mySeriesObj = new XYSeries(key);

					int nPoint = input.readInt();
					
					for (int i = 0; i < nPoint; i++) {
						mySeriesObj.add(new XYDataItem(input.readDouble(), input.readDouble()));
					}

					int nSpur = input.readInt();
					
					ArrayList<Spur> spurList = new ArrayList<>();
					for (int i = 0; i < nSpur; i++) {
						// four values per spur, the fourth one is passed twice
						double lastValue;
						spurList.add(new Spur(input.readDouble(), input.readDouble(), input.readDouble(), lastValue = input.readDouble(), lastValue,0));
					}
					APAxes axes = new APAxes(plotPanel.getCurrentAxes());
					
					PlotDataset plot = new PlotDataset(
							key,
							PlotMeasurementType.NONE, 
							dummyRef, 
							new PlotInfo(PlotMeasurementType.NONE, scaleFactor, smoothingFactor, 0, 	0,	 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1,	false,	0,	0,	0, null, null, null, null, timeStamp), 
							mySeriesObj,
							mySeriesObj, 
							color, 
							visible, 
							false);
					
					// The same Date object goes into both PlotInfo objects.
					plot.setData(mySeriesObj, new PlotInfo(PlotMeasurementType.NONE, scaleFactor, smoothingFactor, 0, 	0,	 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1,	false,	0,	0,	0, null, null, null, null, timeStamp), spurList);
					plot.setSpurData(getDBCPHZSeries(mySeriesObj, spurList));
					// The list's monitor is held across the add and the row event, so another
					// thread locking the same list cannot change size() between the two steps.
					synchronized(plotDataSet)
					{
						plotDataSet.add(convertOldDataset(plotPanel, plot));
						plotPanel.getModel().fireTableRowsInserted(plotDataSet.size()-1, plotDataSet.size()-1);
					}
					
					// remove from color set
					plotColorSet.remove(color);
				}

				// The closing refreshes run after the last dataset, so the panel redraws once
				// rather than once per dataset.
				plotPanel.refreshRenderer();
				plotPanel.refreshAxes();
				plotPanel.refreshMarkerList();
				// Unlike version 10, the plot itself is also refreshed after renderer, axes and
				// marker list.
				plotPanel.refreshPlot();
				
				input.close();
			}
			catch (IOException e) {
				// Any read error, including end of file before all datasets, is reported here;
				// partial results stay applied.
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}
		
	}

	/**
	 * Version 12 adds a spur-window flag to the header and a leading number to each marker. Each
	 * dataset stores a name, color, power, bandwidth, date and a flag, followed by points and
	 * spurs of four doubles.
	 */
	private static class Loader_v12 implements Loader {
		private static final int version = 12;

		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig oldConfig, PlotPanel panel, Set<Color> colorPool,
				List<PlotDataset2> plotData) {
			// Logs because 12 is below the largest registered number.
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				// No file means no change: the method returns before config, panel or list are
				// touched.
				return;
			}
			try {
				int ver = dis.readInt();
				// Here the class constant itself is compared, since the local is named ver and
				// shadows nothing.
				if (ver != version) {
					dis.close();
					return;
				}
				// Dataset count, used only by the loop that follows the markers.
				int size = dis.readInt(); // size
				oldConfig.chart.x.unit = ISample.eUnit.getUnit(dis.readInt()); // xunit
				oldConfig.chart.y.unit = ISample.eUnit.getUnit(dis.readInt()); // yunit
				int ts = dis.readInt();
				String ti = "";
				for (int i = 0; i < ts; i++) // title
					ti += dis.readChar();
				oldConfig.chart.title = ti;
				dis.readBoolean(); // legend
				oldConfig.wLeg.vis = dis.readBoolean(); // legendwindow
				oldConfig.wMark.vis = dis.readBoolean(); // markerwindow
				// The spur-window flag first appears here; version 10 and 11 files leave wSpur as
				// it was.
				oldConfig.wSpur.vis = dis.readBoolean(); // spurwindow
				oldConfig.wStat.vis = dis.readBoolean(); // statswindow
				int xs = dis.readInt();
				oldConfig.chart.x.lbl = ""; // xlabel
				for (int i = 0; i < xs; i++)
					oldConfig.chart.x.lbl += dis.readChar();
				int ys = dis.readInt();
				oldConfig.chart.y.lbl = ""; // ylabel
				for (int i = 0; i < ys; i++)
					oldConfig.chart.y.lbl += dis.readChar();
				// The panel gets both labels right after they are read, as in the earlier formats.
				panel.setAxisLabel(oldConfig.chart.x.lbl, oldConfig.chart.y.lbl);
				oldConfig.chart.x.scale = ISample.eScale.getScale(dis.readInt()); // xscaling
				oldConfig.chart.y.scale = ISample.eScale.getScale(dis.readInt()); // yscaling
				boolean xdef = dis.readBoolean(); // xdef
				Range xrange = new Range(dis.readDouble(), dis.readDouble()); // newxrange
				oldConfig.chart.x.rgMin = (xdef ? 0D : xrange.getLowerBound());
				oldConfig.chart.x.rgMax = (xdef ? 0D : xrange.getUpperBound());
				boolean ydef = dis.readBoolean(); // ydef
				Range yrange = new Range(dis.readDouble(), dis.readDouble()); // newyrange
				oldConfig.chart.y.rgMin = (ydef ? 0D : yrange.getLowerBound());
				oldConfig.chart.y.rgMax = (ydef ? 0D : yrange.getUpperBound());
				// Marker count; with a count of 0 the loop is skipped and the panel list keeps
				// only the entries it had.
				int markers = dis.readInt(); // marker size
				if (panel.getMarkers() == null)
					panel.clearMarkers(); // create empty marker ArrayList
				for (int m = 0; m < markers; m++) {
					// The marker number is stored on the number field after the Marker is built.
					int markNum = dis.readInt(); // marker number
					double markVal = dis.readDouble(); // marker freq
					ISample.eUnit markUnit = ISample.eUnit.getUnit(dis.readInt()); // marker unit
					boolean mark = dis.readBoolean(); // marker on dataset index
					Marker marker = new Marker(markVal, -1D, markUnit, mark);
					marker.number = markNum;
					panel.getMarkers().add(marker);
				}
				// One pass per stored dataset, reading the whole record before any object is
				// built.
				for (int d = 0; d < size; d++) {
					int dts = dis.readInt();
					String dt = "";
					for (int j = 0; j < dts; j++) // dataset title
						dt += dis.readChar();
					Color rgb = new Color(dis.readInt(), dis.readInt(), dis.readInt()); // colour
					// Read as power then bandwidth, but PlotInfo receives ifbw before power.
					double power = dis.readDouble(); // power level
					double ifbw = dis.readDouble(); // IFBW
					Date time = new Date(dis.readLong()); // creation date
					boolean spurs = dis.readBoolean(); // spurs displayed?

					// Raw points under the dataset title; this series is also passed as the
					// constructor's second series.
					XYSeries series = new XYSeries(dt); // raw data
					int values = dis.readInt(); // raw data size
					for (int j = 0; j < values; j++) // raw data
						series.add(new XYDataItem(dis.readDouble(), dis.readDouble()));

					// Spur count; each spur takes four doubles, 32 bytes.
					int spursize = dis.readInt(); // spur info size
					ArrayList<Spur> spur_list = new ArrayList<Spur>(); // spur info
					for (int j = 0; j < spursize; j++) {
						double value;
						// the fourth stored value is passed twice
						spur_list.add(new Spur(dis.readDouble(), dis.readDouble(), dis.readDouble(),
								value = dis.readDouble(), value, 0));
					}
					APAxes axes = new APAxes(panel.getCurrentAxes()); // cloned, since not loaded from file
					// Type NONE and dummyRef, since this format stores neither a measurement type
					// nor a reference.
					PlotDataset dataset = new PlotDataset(
							dt,
							PlotDataset2.PlotMeasurementType.NONE,
							dummyRef,
							new PlotInfo(
									PlotDataset2.PlotMeasurementType.NONE, // type
									ifbw, // ifbw
									power, // power
									0D,
									0D,
									0,
									0,
									axes,
									Double.NaN,
									Double.NaN,
									Double.NaN,
									Double.NaN,
									-1D,
									false,
									0D,
									0D,
									0D,
									null,
									null,
									null,
									null,
									time // creation timestamp
							), series, series,
							rgb, spurs, false
					);
					// setData repeats the PlotInfo values and adds the spur list read above.
					dataset.setData(series, new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, ifbw, power, 0D, 0D, 0, 0,
							axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1D, false, 0D, 0D, 0D, null,
							null, null, null, time), spur_list);
					// As in the earlier formats, the spur series is computed from points and spurs
					// instead of being read.
					dataset.setSpurData(getDBCPHZSeries(series, spur_list));
					// Add and row event happen under the list's lock, so the reported index is the
					// element just added.
					synchronized (plotData) {
						plotData.add(convertOldDataset(panel, dataset));
						panel.getModel().fireTableRowsInserted(plotData.size()-1, plotData.size()-1);
					}
					// The dataset's color is taken out of colorPool; Set.remove does nothing for a
					// color not in the set.
					colorPool.remove(rgb);
				}
				// final configuration
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				dis.close();
			} catch (IOException e) {
				// An I/O error partway keeps what was applied and skips the final refreshes.
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}

		/**
		 * Version 12 files hold no window positions, so nothing is read.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			// do nothing
		}
	}
	
	/**
	 * Version 13 extends version 12 with a DUT-window flag after the statistics flag and a
	 * sensitivity value after each dataset's power.
	 */
	private static class Loader_v13 implements Loader {
		private static final int version = 13;
		
		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig oldConfig, PlotPanel panel, Set<Color> colorPool,
				List<PlotDataset2> plotData) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				return;
			}
			try {
				// The check comes before any config field is written, so a file with a different
				// number leaves plotConfig untouched.
				int ver = dis.readInt();
				if (ver != version) {
					dis.close();
					return;
				}
				int size = dis.readInt(); // size
				oldConfig.chart.x.unit = ISample.eUnit.getUnit(dis.readInt()); // xunit
				oldConfig.chart.y.unit = ISample.eUnit.getUnit(dis.readInt()); // yunit
				int ts = dis.readInt();
				String ti = "";
				for (int i = 0; i < ts; i++) // title
					ti += dis.readChar();
				oldConfig.chart.title = ti;
				dis.readBoolean(); // legend
				oldConfig.wLeg.vis = dis.readBoolean(); // legendwindow
				oldConfig.wMark.vis = dis.readBoolean(); // markerwindow
				oldConfig.wSpur.vis = dis.readBoolean(); // spurwindow
				oldConfig.wStat.vis = dis.readBoolean(); // statswindow
				// New in this format, read between the statistics flag and the x label length.
				oldConfig.wDUT.vis = dis.readBoolean(); // dutwindow
				int xs = dis.readInt();
				oldConfig.chart.x.lbl = ""; // xlabel
				for (int i = 0; i < xs; i++)
					oldConfig.chart.x.lbl += dis.readChar();
				int ys = dis.readInt();
				oldConfig.chart.y.lbl = ""; // ylabel
				for (int i = 0; i < ys; i++)
					oldConfig.chart.y.lbl += dis.readChar();
				// Axis labels are applied to the panel before the scales and ranges are read.
				panel.setAxisLabel(oldConfig.chart.x.lbl, oldConfig.chart.y.lbl);
				oldConfig.chart.x.scale = ISample.eScale.getScale(dis.readInt()); // xscaling
				oldConfig.chart.y.scale = ISample.eScale.getScale(dis.readInt()); // yscaling
				boolean xdef = dis.readBoolean(); // xdef
				Range xrange = new Range(dis.readDouble(), dis.readDouble()); // newxrange
				oldConfig.chart.x.rgMin = (xdef ? 0D : xrange.getLowerBound());
				oldConfig.chart.x.rgMax = (xdef ? 0D : xrange.getUpperBound());
				boolean ydef = dis.readBoolean(); // ydef
				Range yrange = new Range(dis.readDouble(), dis.readDouble()); // newyrange
				oldConfig.chart.y.rgMin = (ydef ? 0D : yrange.getLowerBound());
				oldConfig.chart.y.rgMax = (ydef ? 0D : yrange.getUpperBound());
				// Markers keep the version 12 record: number, position, unit code and flag.
				int markers = dis.readInt(); // marker size
				if (panel.getMarkers() == null)
					panel.clearMarkers(); // create empty marker ArrayList
				for (int m = 0; m < markers; m++) {
					int markNum = dis.readInt(); // marker number
					double markVal = dis.readDouble(); // marker freq
					ISample.eUnit markUnit = ISample.eUnit.getUnit(dis.readInt()); // marker unit
					boolean mark = dis.readBoolean(); // marker on dataset index
					Marker marker = new Marker(markVal, -1D, markUnit, mark);
					marker.number = markNum;
					panel.getMarkers().add(marker);
				}
				for (int d = 0; d < size; d++) {
					int dts = dis.readInt();
					String dt = "";
					for (int j = 0; j < dts; j++) // dataset title
						dt += dis.readChar();
					Color rgb = new Color(dis.readInt(), dis.readInt(), dis.readInt()); // colour
					double power = dis.readDouble(); // power level
					// Sensitivity lies between power and bandwidth in the file and becomes the
					// fourth PlotInfo argument.
					double sens = dis.readDouble(); // sensitivity
					double ifbw = dis.readDouble(); // IFBW
					Date time = new Date(dis.readLong()); // creation date
					boolean spurs = dis.readBoolean(); // spurs displayed?
					XYSeries series = new XYSeries(dt); // raw data
					int values = dis.readInt(); // raw data size
					for (int j = 0; j < values; j++) // raw data
						series.add(new XYDataItem(dis.readDouble(), dis.readDouble()));
					int spursize = dis.readInt(); // spur info size
					ArrayList<Spur> spur_list = new ArrayList<Spur>(); // spur info
					for (int j = 0; j < spursize; j++) {
						double value;
						// the fourth stored value is passed twice
						spur_list.add(new Spur(
								dis.readDouble(), dis.readDouble(),
								dis.readDouble(), value = dis.readDouble(), value,
								0));
					}
					APAxes axes = new APAxes(panel.getCurrentAxes()); // cloned, since not loaded from file
					// PlotInfo order is ifbw, power, sens, then zeros and the axes copy.
					PlotDataset dataset = new PlotDataset(
							dt,
							PlotDataset2.PlotMeasurementType.NONE,
							dummyRef,
							new PlotInfo(
									PlotDataset2.PlotMeasurementType.NONE, // type
									ifbw, // ifbw
									power, // power
									sens, // sensitivity
									0D,
									0,
									0,
									axes, // axes
									Double.NaN,
									Double.NaN,
									Double.NaN,
									Double.NaN,
									-1D,
									false,
									0D,
									0D,
									0D,
									null,
									null,
									null,
									null,
									time // creation timestamp
							), series, series,
							rgb, spurs, false
					);
					// The second PlotInfo uses the same values, so both carry the sensitivity.
					dataset.setData(series, new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, ifbw, power, sens,
							0D, 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1D, false, 0D, 0D, 0D,
							null, null, null, null, time), spur_list);
					dataset.setSpurData(getDBCPHZSeries(series, spur_list));
					// Lock held for the add and the row event, as in version 12.
					synchronized (plotData) {
						plotData.add(convertOldDataset(panel, dataset));
						panel.getModel().fireTableRowsInserted(plotData.size()-1, plotData.size()-1);
					}
					colorPool.remove(rgb);
				}
				// final configuration
				panel.refreshRenderer();
				// Axes are refreshed after the renderer, so ranges set in the config above take
				// effect here.
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				dis.close();
			} catch (IOException e) {
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}

		/**
		 * Version 13 files hold no window positions.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			// do nothing
		}
	}
	
	/**
	 * Version 14 keeps the version 13 header. Each dataset adds a spur-handling flag with its
	 * value, and a smoothing value, between the bandwidth and the date.
	 */
	private static class Loader_v14 implements Loader {
		private static final int version = 14;
		
		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig oldConfig, PlotPanel panel, Set<Color> colorPool,
				List<PlotDataset2> plotData) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				return;
			}
			try {
				int ver = dis.readInt();
				if (ver != version) {
					dis.close();
					return;
				}
				// Dataset count for the loop after the markers.
				int size = dis.readInt(); // size
				oldConfig.chart.x.unit = ISample.eUnit.getUnit(dis.readInt()); // xunit
				oldConfig.chart.y.unit = ISample.eUnit.getUnit(dis.readInt()); // yunit
				int ts = dis.readInt();
				String ti = "";
				for (int i = 0; i < ts; i++) // title
					ti += dis.readChar();
				oldConfig.chart.title = ti;
				dis.readBoolean(); // legend
				oldConfig.wLeg.vis = dis.readBoolean(); // legendwindow
				oldConfig.wMark.vis = dis.readBoolean(); // markerwindow
				oldConfig.wSpur.vis = dis.readBoolean(); // spurwindow
				oldConfig.wStat.vis = dis.readBoolean(); // statswindow
				oldConfig.wDUT.vis = dis.readBoolean(); // dutwindow
				int xs = dis.readInt();
				oldConfig.chart.x.lbl = ""; // xlabel
				for (int i = 0; i < xs; i++)
					oldConfig.chart.x.lbl += dis.readChar();
				int ys = dis.readInt();
				oldConfig.chart.y.lbl = ""; // ylabel
				for (int i = 0; i < ys; i++)
					oldConfig.chart.y.lbl += dis.readChar();
				panel.setAxisLabel(oldConfig.chart.x.lbl, oldConfig.chart.y.lbl);
				oldConfig.chart.x.scale = ISample.eScale.getScale(dis.readInt()); // xscaling
				oldConfig.chart.y.scale = ISample.eScale.getScale(dis.readInt()); // yscaling
				boolean xdef = dis.readBoolean(); // xdef
				Range xrange = new Range(dis.readDouble(), dis.readDouble()); // newxrange
				oldConfig.chart.x.rgMin = (xdef ? 0D : xrange.getLowerBound());
				oldConfig.chart.x.rgMax = (xdef ? 0D : xrange.getUpperBound());
				boolean ydef = dis.readBoolean(); // ydef
				Range yrange = new Range(dis.readDouble(), dis.readDouble()); // newyrange
				oldConfig.chart.y.rgMin = (ydef ? 0D : yrange.getLowerBound());
				oldConfig.chart.y.rgMax = (ydef ? 0D : yrange.getUpperBound());
				// A marker count of 0 leaves the loop empty but still creates the list when it was
				// missing.
				int markers = dis.readInt(); // marker size
				if (panel.getMarkers() == null)
					panel.clearMarkers(); // create empty marker ArrayList
				for (int m = 0; m < markers; m++) {
					int markNum = dis.readInt(); // marker number
					double markVal = dis.readDouble(); // marker freq
					ISample.eUnit markUnit = ISample.eUnit.getUnit(dis.readInt()); // marker unit
					boolean mark = dis.readBoolean(); // marker on dataset index
					Marker marker = new Marker(markVal, -1D, markUnit, mark);
					marker.number = markNum;
					panel.getMarkers().add(marker);
				}
				// The dataset record grows by one flag and two doubles compared with version 13,
				// eleven bytes more before the date.
				for (int d = 0; d < size; d++) {
					int dts = dis.readInt();
					String dt = "";
					for (int j = 0; j < dts; j++) // dataset title
						dt += dis.readChar();
					Color rgb = new Color(dis.readInt(), dis.readInt(), dis.readInt()); // colour
					double power = dis.readDouble(); // power level
					double sens = dis.readDouble(); // sensitivity
					double ifbw = dis.readDouble(); // IFBW
					// Read here but applied only after setData, through setSpurHandling.
					boolean spurHandling = dis.readBoolean(); // spur handling
					double spurValue = dis.readDouble(); // spur handling value
					double smoothing = dis.readDouble(); // smoothing
					// Creation date in milliseconds since the epoch.
					Date time = new Date(dis.readLong()); // creation date
					boolean spurs = dis.readBoolean(); // spurs displayed?
					XYSeries series = new XYSeries(dt); // raw data
					int values = dis.readInt(); // raw data size
					for (int j = 0; j < values; j++) // raw data
						series.add(new XYDataItem(dis.readDouble(), dis.readDouble()));
					// Spur records still hold four doubles each.
					int spursize = dis.readInt(); // spur info size
					ArrayList<Spur> spur_list = new ArrayList<Spur>(); // spur info
					for (int j = 0; j < spursize; j++) {
						double value;
						// the fourth stored value is passed twice
						spur_list.add(new Spur(
								dis.readDouble(), dis.readDouble(),
								dis.readDouble(), value = dis.readDouble(), value,
								0));
					}
					APAxes axes = new APAxes(panel.getCurrentAxes()); // cloned, since not loaded from file
					PlotDataset dataset = new PlotDataset(
							dt,
							PlotDataset2.PlotMeasurementType.NONE,
							dummyRef,
							new PlotInfo(
									PlotDataset2.PlotMeasurementType.NONE, // type
									ifbw, // ifbw
									power, // power
									sens, // sensitivity
									0D,
									0,
									0,
									axes, // axes
									Double.NaN,
									Double.NaN,
									Double.NaN,
									Double.NaN,
									-1D,
									false,
									0D,
									0D,
									0D,
									null,
									null,
									null,
									null,
									time // creation timestamp
									), series, series,
									rgb, spurs, false
					);
					// setData takes the same PlotInfo values and the spur list.
					dataset.setData(series, new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, ifbw, power, sens,
							0D, 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1D, false, 0D, 0D, 0D,
							null, null, null, null, time), spur_list);
					dataset.setSpurData(getDBCPHZSeries(series, spur_list));
					// Spur handling and smoothing are applied after the data and spur series are
					// in place.
					dataset.setSpurHandling(spurHandling, spurValue);
					// The stored smoothing value is handed to setSmoothing.
					dataset.setSmoothing(smoothing);
					synchronized (plotData) {
						plotData.add(convertOldDataset(panel, dataset));
						panel.getModel().fireTableRowsInserted(plotData.size()-1, plotData.size()-1);
					}
					colorPool.remove(rgb);
				}
				// final configuration
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				dis.close();
			} catch (IOException e) {
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}

		/**
		 * No window positions in version 14.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			// do nothing
		}
	}
	
	

	/**
	 * Version 15 keeps the version 13 header and changes the dataset record. Three doubles,
	 * averaging and correlation counts, spur handling, smoothing, date and visibility come before
	 * the points, and spurs still hold four values.
	 */
	private static class Loader_v15 implements Loader
	{
		private static final int version = 15;
		
		@Override
		public void loadPlotFromFile(File f, MainPlotConfig config, PlotPanel panel, Set<Color> usedColors, List<PlotDataset2> plots)
		{
			if(!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, f.getName());
			DataInputStream dis = null;
			try
			{
				dis = new DataInputStream(new FileInputStream(f));
			}
			catch (FileNotFoundException e) { return; }
			
			try
			{
				// The check reads and drops the int in one step; nothing else in this loader needs
				// the value.
				if(dis.readInt() != version)
				{
					dis.close();
					return;
				}
				
				// plot data
				int plotCount = dis.readInt();
				// Units, title, flags, labels, scales and ranges follow in the same order as in
				// version 13.
				config.chart.x.unit = eUnit.getUnit(dis.readInt());
				config.chart.y.unit = eUnit.getUnit(dis.readInt());
				int len = dis.readInt();
				String plotTitle = "";
				for(int i = 0; i < len; i++)
					plotTitle += dis.readChar();
				config.chart.title = plotTitle;
				dis.readBoolean(); // ignored
				config.wLeg.vis = dis.readBoolean();
				config.wMark.vis = dis.readBoolean();
				config.wSpur.vis = dis.readBoolean();
				config.wStat.vis = dis.readBoolean();
				config.wDUT.vis = dis.readBoolean();
				len = dis.readInt();
				config.chart.x.lbl = "";
				for(int i = 0; i < len; i++)
					config.chart.x.lbl += dis.readChar();
				len = dis.readInt();
				config.chart.y.lbl = "";
				for(int i = 0; i < len; i++)
					config.chart.y.lbl += dis.readChar();
				// Labels are applied to the panel right away.
				panel.setAxisLabel(config.chart.x.lbl, config.chart.y.lbl);
				config.chart.x.scale = eScale.getScale(dis.readInt());
				config.chart.y.scale = eScale.getScale(dis.readInt());
				boolean autoX = dis.readBoolean();
				Range rgX = new Range(dis.readDouble(), dis.readDouble());
				config.chart.x.rgMin = (autoX) ? 0 : rgX.getLowerBound();
				config.chart.x.rgMax = (autoX) ? 0 : rgX.getUpperBound();
				boolean autoY = dis.readBoolean();
				Range rgY = new Range(dis.readDouble(), dis.readDouble());
				config.chart.y.rgMin = (autoY) ? 0 : rgY.getLowerBound();
				config.chart.y.rgMax = (autoY) ? 0 : rgY.getUpperBound();
				
				// markers
				int mCount = dis.readInt();
				// A missing marker list is created before any marker is added.
				if(panel.getMarkers() == null)
					panel.clearMarkers();
				for(int i = 0; i < mCount; i++)
				{
					int n = dis.readInt();
					double pos = dis.readDouble();
					eUnit unit = eUnit.getUnit(dis.readInt());
					boolean act = dis.readBoolean();
					Marker marker = new Marker(pos, -1, unit, act);
					marker.number = n;
					panel.getMarkers().add(marker);
				}
				
				// Dataset loop; each pass reads a complete record and adds one converted dataset.
				for(int i = 0; i < plotCount; i++)
				{
					// reading data
					int titleSize = dis.readInt();
					String title = "";
					for(int j = 0; j < titleSize; j++)
						title += dis.readChar();
					// Components read into locals first, then combined into the Color.
					int r = dis.readInt();
					int g = dis.readInt();
					int b = dis.readInt();
					Color usedColor = new Color(r, g, b);
					// Read in the order mGF, mBB, mEL, but PlotInfo receives mEL first, then mGF
					// and mBB.
					double mGF = dis.readDouble();
					double mBB = dis.readDouble();
					double mEL = dis.readDouble();
					// The averaging and correlation counts are not given to the constructor; they
					// are written into the PlotInfo after setData.
					int avrg = dis.readInt();
					int corr = dis.readInt();
					boolean spurs = dis.readBoolean();
					// Spur-handling threshold paired with the flag before it.
					double thres = dis.readDouble();
					double smooth = dis.readDouble();
					Date date = new Date(dis.readLong());
					boolean vis = dis.readBoolean();
					
					// Points are stored under the dataset title.
					XYSeries samples = new XYSeries(title);
					int dSize = dis.readInt();
					for(int j = 0; j < dSize; j++)
						samples.add(new XYDataItem(dis.readDouble(), dis.readDouble()));
					
					int spurCount = dis.readInt();
					ArrayList<Spur> origSpurs = new ArrayList<>();
					// Four doubles per spur, 32 bytes each.
					for(int j = 0; j < spurCount; j++)
					{
						// this format stores four values; the fourth is passed twice
						double value;
						origSpurs.add(new Spur(dis.readDouble(), dis.readDouble(), dis.readDouble(), value = dis.readDouble(), value, 0));
					}
					
					// creating objects
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// Type NONE and dummyRef, as no measurement type or reference is stored.
					PlotDataset data = new PlotDataset(title
							, PlotMeasurementType.NONE, dummyRef
									, new PlotInfo(PlotMeasurementType.NONE, mEL, mGF, mBB, 0, 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, null, date)
									, samples, samples, usedColor, vis, false);
					// setData gets an equal PlotInfo and the spur list.
					data.setData(samples, new PlotInfo(PlotMeasurementType.NONE, mEL, mGF, mBB, 0, 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, null, date), origSpurs);
					data.setSpurData(getDBCPHZSeries(samples, origSpurs));
					data.setSpurHandling(spurs, thres);
					// Written into the object getPlotInfo returns after setData and setSpurData.
					data.getPlotInfo().aver = avrg;
					data.getPlotInfo().corr = corr;
					data.setSmoothing(smooth);
					
					// Add and row event under the list's lock.
					synchronized (plots)
					{
						plots.add(convertOldDataset(panel, data));
						panel.getModel().fireTableRowsInserted(plots.size()-1, plots.size()-1);
					}
					usedColors.remove(usedColor);
				}
				
				// The refreshes after the loop apply config, markers and datasets to the display
				// in one go.
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				
				dis.close();
			}
			catch (IOException e)
			{
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}

		/**
		 * No window positions in version 15.
		 */
		@Override
		public void loadWindowPositions(File f, PlotPanel panel)
		{
			// nothing
		}
	}
	
	/**
	 * Version 16 matches version 15, except that each spur record begins with a UTF string that is
	 * read and dropped.
	 */
	private static class Loader_v16 implements Loader
	{
		private static final int version = 16;
		
		@Override
		public void loadPlotFromFile(File f, MainPlotConfig config, PlotPanel panel, Set<Color> usedColors, List<PlotDataset2> plots)
		{
			if(!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, f.getName());
			DataInputStream dis = null;
			try
			{
				dis = new DataInputStream(new FileInputStream(f));
			}
			catch (FileNotFoundException e) { return; }
			
			try
			{
				// A number other than 16 closes the stream and returns.
				if(dis.readInt() != version)
				{
					dis.close();
					return;
				}
				
				// plot data
				int plotCount = dis.readInt();
				config.chart.x.unit = eUnit.getUnit(dis.readInt());
				config.chart.y.unit = eUnit.getUnit(dis.readInt());
				int len = dis.readInt();
				String plotTitle = "";
				for(int i = 0; i < len; i++)
					plotTitle += dis.readChar();
				config.chart.title = plotTitle;
				// The first of six header flags, read and dropped as in versions 12 to 15.
				dis.readBoolean(); // ignored
				config.wLeg.vis = dis.readBoolean();
				config.wMark.vis = dis.readBoolean();
				config.wSpur.vis = dis.readBoolean();
				config.wStat.vis = dis.readBoolean();
				config.wDUT.vis = dis.readBoolean();
				len = dis.readInt();
				config.chart.x.lbl = "";
				for(int i = 0; i < len; i++)
					config.chart.x.lbl += dis.readChar();
				len = dis.readInt();
				config.chart.y.lbl = "";
				for(int i = 0; i < len; i++)
					config.chart.y.lbl += dis.readChar();
				panel.setAxisLabel(config.chart.x.lbl, config.chart.y.lbl);
				config.chart.x.scale = eScale.getScale(dis.readInt());
				config.chart.y.scale = eScale.getScale(dis.readInt());
				boolean autoX = dis.readBoolean();
				Range rgX = new Range(dis.readDouble(), dis.readDouble());
				config.chart.x.rgMin = (autoX) ? 0 : rgX.getLowerBound();
				config.chart.x.rgMax = (autoX) ? 0 : rgX.getUpperBound();
				boolean autoY = dis.readBoolean();
				Range rgY = new Range(dis.readDouble(), dis.readDouble());
				config.chart.y.rgMin = (autoY) ? 0 : rgY.getLowerBound();
				config.chart.y.rgMax = (autoY) ? 0 : rgY.getUpperBound();
				
				// markers
				int mCount = dis.readInt();
				if(panel.getMarkers() == null)
					panel.clearMarkers();
				for(int i = 0; i < mCount; i++)
				{
					int n = dis.readInt();
					double pos = dis.readDouble();
					eUnit unit = eUnit.getUnit(dis.readInt());
					boolean act = dis.readBoolean();
					Marker marker = new Marker(pos, -1, unit, act);
					marker.number = n;
					panel.getMarkers().add(marker);
				}
				
				// Dataset record identical to version 15 up to the spur list.
				for(int i = 0; i < plotCount; i++)
				{
					// reading data
					int titleSize = dis.readInt();
					String title = "";
					for(int j = 0; j < titleSize; j++)
						title += dis.readChar();
					int r = dis.readInt();
					int g = dis.readInt();
					int b = dis.readInt();
					Color usedColor = new Color(r, g, b);
					double mGF = dis.readDouble();
					double mBB = dis.readDouble();
					double mEL = dis.readDouble();
					int avrg = dis.readInt();
					int corr = dis.readInt();
					boolean spurs = dis.readBoolean();
					double thres = dis.readDouble();
					double smooth = dis.readDouble();
					Date date = new Date(dis.readLong());
					boolean vis = dis.readBoolean();
					
					XYSeries samples = new XYSeries(title);
					int dSize = dis.readInt();
					for(int j = 0; j < dSize; j++)
						samples.add(new XYDataItem(dis.readDouble(), dis.readDouble()));
					
					// Spur count for the records that follow the points.
					int spurCount = dis.readInt();
					ArrayList<Spur> origSpurs = new ArrayList<>();
					// readUTF consumes a two-byte length and that many bytes of modified UTF-8, so
					// the string must be read even though its text is not used.
					for(int j = 0; j < spurCount; j++)
					{
						dis.readUTF(); // skipped
						// this format stores four values; the fourth is passed twice
						double value;
						origSpurs.add(new Spur(dis.readDouble(), dis.readDouble(), dis.readDouble(), value = dis.readDouble(), value, 0));
					}
					
					// creating objects
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// Construction and setup are the same as in version 15.
					PlotDataset data = new PlotDataset(title
							, PlotMeasurementType.NONE, dummyRef
									, new PlotInfo(PlotMeasurementType.NONE, mEL, mGF, mBB, 0, 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, null, date)
									, samples, samples, usedColor, vis, false);
					data.setData(samples, new PlotInfo(PlotMeasurementType.NONE, mEL, mGF, mBB, 0, 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, null, date), origSpurs);
					data.setSpurData(getDBCPHZSeries(samples, origSpurs));
					data.setSpurHandling(spurs, thres);
					data.getPlotInfo().aver = avrg;
					data.getPlotInfo().corr = corr;
					// The smoothing value is applied last among the dataset settings.
					data.setSmoothing(smooth);
					
					synchronized (plots)
					{
						plots.add(convertOldDataset(panel, data));
						panel.getModel().fireTableRowsInserted(plots.size()-1, plots.size()-1);
					}
					usedColors.remove(usedColor);
				}
				
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				
				dis.close();
			}
			catch (IOException e)
			{
				// An error inside a spur record leaves the datasets added so far in the list.
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}

		/**
		 * No window positions in version 16.
		 */
		@Override
		public void loadWindowPositions(File f, PlotPanel panel)
		{
			// nothing
		}
	}
	
	/**
	 * Version 17 adds one dropped flag between the points and the spur count. Each spur now holds
	 * five stored doubles, passed to Spur in file order with no value repeated.
	 */
	private static class Loader_v17 implements Loader
	{
		private static final int version = 17;
		
		@Override
		public void loadPlotFromFile(File f, MainPlotConfig config, PlotPanel panel, Set<Color> usedColors, List<PlotDataset2> plots)
		{
			if(!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, f.getName());
			DataInputStream dis = null;
			try
			{
				dis = new DataInputStream(new FileInputStream(f));
			}
			catch (FileNotFoundException e) { return; }
			
			try
			{
				// A number other than 17 ends the load before any read of the header.
				if(dis.readInt() != version)
				{
					dis.close();
					return;
				}
				
				// plot data
				int plotCount = dis.readInt();
				config.chart.x.unit = eUnit.getUnit(dis.readInt());
				config.chart.y.unit = eUnit.getUnit(dis.readInt());
				int len = dis.readInt();
				String plotTitle = "";
				for(int i = 0; i < len; i++)
					plotTitle += dis.readChar();
				config.chart.title = plotTitle;
				dis.readBoolean(); // ignored
				config.wLeg.vis = dis.readBoolean();
				config.wMark.vis = dis.readBoolean();
				config.wSpur.vis = dis.readBoolean();
				config.wStat.vis = dis.readBoolean();
				config.wDUT.vis = dis.readBoolean();
				len = dis.readInt();
				config.chart.x.lbl = "";
				for(int i = 0; i < len; i++)
					config.chart.x.lbl += dis.readChar();
				len = dis.readInt();
				config.chart.y.lbl = "";
				for(int i = 0; i < len; i++)
					config.chart.y.lbl += dis.readChar();
				panel.setAxisLabel(config.chart.x.lbl, config.chart.y.lbl);
				config.chart.x.scale = eScale.getScale(dis.readInt());
				config.chart.y.scale = eScale.getScale(dis.readInt());
				boolean autoX = dis.readBoolean();
				Range rgX = new Range(dis.readDouble(), dis.readDouble());
				config.chart.x.rgMin = (autoX) ? 0 : rgX.getLowerBound();
				config.chart.x.rgMax = (autoX) ? 0 : rgX.getUpperBound();
				boolean autoY = dis.readBoolean();
				Range rgY = new Range(dis.readDouble(), dis.readDouble());
				config.chart.y.rgMin = (autoY) ? 0 : rgY.getLowerBound();
				config.chart.y.rgMax = (autoY) ? 0 : rgY.getUpperBound();
				
				// markers
				int mCount = dis.readInt();
				if(panel.getMarkers() == null)
					panel.clearMarkers();
				// Marker records match versions 12 to 16.
				for(int i = 0; i < mCount; i++)
				{
					int n = dis.readInt();
					double pos = dis.readDouble();
					eUnit unit = eUnit.getUnit(dis.readInt());
					boolean act = dis.readBoolean();
					Marker marker = new Marker(pos, -1, unit, act);
					marker.number = n;
					panel.getMarkers().add(marker);
				}
				
				for(int i = 0; i < plotCount; i++)
				{
					// reading data
					int titleSize = dis.readInt();
					String title = "";
					for(int j = 0; j < titleSize; j++)
						title += dis.readChar();
					int r = dis.readInt();
					int g = dis.readInt();
					int b = dis.readInt();
					Color usedColor = new Color(r, g, b);
					double mGF = dis.readDouble();
					double mBB = dis.readDouble();
					double mEL = dis.readDouble();
					int avrg = dis.readInt();
					int corr = dis.readInt();
					boolean spurs = dis.readBoolean();
					double thres = dis.readDouble();
					double smooth = dis.readDouble();
					Date date = new Date(dis.readLong());
					boolean vis = dis.readBoolean();
					
					// Points are read as count, then x and y pairs.
					XYSeries samples = new XYSeries(title);
					int dSize = dis.readInt();
					for(int j = 0; j < dSize; j++)
						samples.add(new XYDataItem(dis.readDouble(), dis.readDouble()));
					
					dis.readBoolean(); // skipped
					// The spur count follows the dropped flag directly.
					int spurCount = dis.readInt();
					ArrayList<Spur> origSpurs = new ArrayList<>();
					for(int j = 0; j < spurCount; j++)
					{
						dis.readUTF(); // skipped
						// Five doubles read left to right in argument order, then 0 as the last
						// argument.
						origSpurs.add(new Spur(dis.readDouble(), dis.readDouble(), dis.readDouble(), dis.readDouble(), dis.readDouble(), 0));
					}
					
					// creating objects
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// Construction matches version 15 and 16.
					PlotDataset data = new PlotDataset(title
							, PlotMeasurementType.NONE, dummyRef
									, new PlotInfo(PlotMeasurementType.NONE, mEL, mGF, mBB, 0, 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, null, date)
									, samples, samples, usedColor, vis, false);
					data.setData(samples, new PlotInfo(PlotMeasurementType.NONE, mEL, mGF, mBB, 0, 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, null, date), origSpurs);
					data.setSpurData(getDBCPHZSeries(samples, origSpurs));
					data.setSpurHandling(spurs, thres);
					data.getPlotInfo().aver = avrg;
					data.getPlotInfo().corr = corr;
					data.setSmoothing(smooth);
					
					synchronized (plots)
					{
						// The row index is taken from the list size while the lock is held.
						plots.add(convertOldDataset(panel, data));
						panel.getModel().fireTableRowsInserted(plots.size()-1, plots.size()-1);
					}
					usedColors.remove(usedColor);
				}
				
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				
				dis.close();
			}
			catch (IOException e)
			{
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}

		/**
		 * No window positions in version 17.
		 */
		@Override
		public void loadWindowPositions(File f, PlotPanel panel)
		{
			// nothing
		}
	}
	
	/**
	 * Version 18 adds a default spur unit after the axis ranges. Each dataset stores three
	 * doubles, averaging and correlation counts, a mask flag with its value, smoothing, a date and
	 * a flag, then points and spurs of a UTF string and five doubles.
	 */
	private static class Loader_v18 implements Loader {

		private final static int version = 18;
		
		/**
		 * Empty: version 18 files hold no window positions.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel plotPanel) {
		}
		
		/**
		 * Header layout matches versions 13 to 17 up to the ranges, then the spur unit code
		 * follows.
		 */
		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig mainConfig,
				PlotPanel plotPanel, Set<Color> availColors, List<PlotDataset2> list) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream f = null;
			// Declared before the try and filled from the header; it bounds the dataset loop.
			int numTotalDatasets;
			try {
				f = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				return;
			}
			try {
				// A number other than 18 closes the stream and returns.
				if (f.readInt()!=version) {
					f.close();
					return;
				}
				numTotalDatasets = f.readInt();
				mainConfig.chart.x.unit = ISample.eUnit.getUnit(f.readInt());
				mainConfig.chart.y.unit = ISample.eUnit.getUnit(f.readInt());
				int stringLenghtTitle = f.readInt();
				String title = "";
				for (int i = 0;i<stringLenghtTitle;i++)
					title+=f.readChar();
				mainConfig.chart.title = title;
				f.readBoolean();//skipped flag
				mainConfig.wLeg.vis = f.readBoolean();//showLegend
				mainConfig.wMark.vis = f.readBoolean();//showMarker
				mainConfig.wSpur.vis = f.readBoolean();//showSpurs
				mainConfig.wStat.vis = f.readBoolean();//showStats
				mainConfig.wDUT.vis = f.readBoolean();//showDUTControl
				int stringLenghtAx1 = f.readInt();
				mainConfig.chart.x.lbl = "";
				for (int i = 0;i<stringLenghtAx1;i++)
					mainConfig.chart.x.lbl+=f.readChar();
				int stringLenghtAx2 = f.readInt();
				mainConfig.chart.y.lbl = "";
				for (int i = 0;i<stringLenghtAx2;i++)
					mainConfig.chart.y.lbl+=f.readChar();
				plotPanel.setAxisLabel(mainConfig.chart.x.lbl, mainConfig.chart.y.lbl);
				mainConfig.chart.x.scale = ISample.eScale.getScale(f.readInt());//axis1Scale
				mainConfig.chart.y.scale = ISample.eScale.getScale(f.readInt());//axis2Scale
				// Auto flag first, then the two bounds, read regardless of the flag.
				boolean autoRange1 = f.readBoolean();
				Range r1 = new Range(f.readDouble(), f.readDouble());
				mainConfig.chart.x.rgMin = autoRange1?0:r1.getLowerBound();//range1.minimum
				mainConfig.chart.x.rgMax = autoRange1?0:r1.getUpperBound();//range1.maximum
				boolean autoRange2 = f.readBoolean();
				Range r2 = new Range(f.readDouble(), f.readDouble());
				mainConfig.chart.y.rgMin = autoRange2?0:r2.getLowerBound();//range2.minimum
				mainConfig.chart.y.rgMax = autoRange2?0:r2.getUpperBound();//range2.maximum
				// First format with a stored spur unit; older formats leave mainConfig.spurUnit
				// untouched.
				mainConfig.spurUnit = ISample.eUnit.getUnit(f.readInt());//defaultSpurUnit
				int numberOfMarkers = f.readInt();
				// A missing marker list is created so that the add calls below have a list to
				// fill.
				if (plotPanel.getMarkers()==null)
					plotPanel.clearMarkers();
				for (int i = 0;i<numberOfMarkers;i++) {
					int numMarker = f.readInt();
					double xMarker = f.readDouble();
					ISample.eUnit xUnit = ISample.eUnit.getUnit(f.readInt());
					boolean showValue = f.readBoolean();
					Marker m = new Marker(xMarker, -1, xUnit, showValue);
					m.number = numMarker;
					plotPanel.getMarkers().add(m);
				}
				for (int j = 0;j<numTotalDatasets;j++) {
					int stringLengthDS = f.readInt();
					String name = "";
					for (int i = 0;i<stringLengthDS;i++)
						name+=f.readChar();
					// The three Color arguments are read red, green, blue in left-to-right order.
					Color c = new Color(f.readInt(), f.readInt(), f.readInt());//color
					// Read in the order x0, dx, rbw.
					double x0 = f.readDouble();
					double dx = f.readDouble();
					double rbw = f.readDouble();
					int aver = f.readInt();
					int corr = f.readInt();
					boolean useMask = f.readBoolean();
					double mask = f.readDouble();//mask
					double smoothing = f.readDouble();//smoothing
					Date startTS = new Date(f.readLong());//startTimestamp
					boolean hideSeries = f.readBoolean();//hideSeries
					//Create series
					XYSeries series = new XYSeries(name);
					// Point count, then x and y pairs.
					int numXYPoints = f.readInt();
					for (int i = 0;i<numXYPoints;i++)
						series.add(new XYDataItem(f.readDouble(), f.readDouble()));
					//Get spurs
					int numSpurs = f.readInt();
					ArrayList<Spur> spurs = new ArrayList<Spur>();
					for (int i = 0;i<numSpurs;i++) {
						// The spur type string is consumed and dropped before the five values.
						f.readUTF();
						spurs.add(new Spur(f.readDouble(), f.readDouble(), f.readDouble(), f.readDouble(), f.readDouble(), 0));
					}
					//Finish
					APAxes rxAxes = new APAxes(plotPanel.getCurrentAxes());
					// PlotInfo gets rbw first, then x0 and dx, not the file order x0, dx, rbw.
					PlotDataset ds = new PlotDataset(
							name, PlotDataset2.PlotMeasurementType.NONE, dummyRef, 
							new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, rbw, x0, dx, 0, 0, 0, rxAxes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, null,startTS), 
							series, series, c, hideSeries, false);
					ds.setData(series, new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, rbw, x0, dx, 0, 0, 0, rxAxes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, null,startTS), spurs);
					ds.setSpurData(getDBCPHZSeries(series, spurs)); //save spur data
					// useMask and mask are passed to setSpurHandling, the call earlier formats use
					// for spur handling and threshold.
					ds.setSpurHandling(useMask, mask);
					ds.getPlotInfo().aver = aver;
					ds.getPlotInfo().corr = corr;
					ds.setSmoothing(smoothing);
					synchronized(list) {
						list.add(convertOldDataset(plotPanel, ds));
						plotPanel.getModel().fireTableRowsInserted(list.size()-1, list.size()-1);
					}
					// The color is removed from availColors after the dataset is in the list.
					availColors.remove(c);
				}
				plotPanel.refreshRenderer();
				plotPanel.refreshAxes();
				plotPanel.refreshMarkerList();
				plotPanel.refreshPlot();
				f.close();
			} catch (IOException e) {
				// A failure partway keeps what was applied before it.
				Log.w("Could not load plots correctly: "+e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Version 19 matches version 18, except that each dataset stores two unit names after its
	 * three doubles; setUnit applies them.
	 */
	private static class Loader_v19 implements Loader {
		
		private final static int version = 19;
		
		/**
		 * No window positions in version 19.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel plotPanel) {
		}
		
		/**
		 * Header reading is the same as in version 18.
		 */
		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig mainConfig,
				PlotPanel plotPanel, Set<Color> availColors, List<PlotDataset2> list) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream f = null;
			int numTotalDatasets;
			try {
				f = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				return;
			}
			try {
				if (f.readInt()!=version) {
					f.close();
					return;
				}
				numTotalDatasets = f.readInt();
				mainConfig.chart.x.unit = ISample.eUnit.getUnit(f.readInt());
				mainConfig.chart.y.unit = ISample.eUnit.getUnit(f.readInt());
				int stringLenghtTitle = f.readInt();
				String title = "";
				for (int i = 0;i<stringLenghtTitle;i++)
					title+=f.readChar();
				mainConfig.chart.title = title;
				f.readBoolean();//skipped flag
				mainConfig.wLeg.vis = f.readBoolean();//showLegend
				mainConfig.wMark.vis = f.readBoolean();//showMarker
				mainConfig.wSpur.vis = f.readBoolean();//showSpurs
				mainConfig.wStat.vis = f.readBoolean();//showStats
				mainConfig.wDUT.vis = f.readBoolean();//showDUTControl
				int stringLenghtAx1 = f.readInt();
				mainConfig.chart.x.lbl = "";
				for (int i = 0;i<stringLenghtAx1;i++)
					mainConfig.chart.x.lbl+=f.readChar();
				int stringLenghtAx2 = f.readInt();
				mainConfig.chart.y.lbl = "";
				for (int i = 0;i<stringLenghtAx2;i++)
					mainConfig.chart.y.lbl+=f.readChar();
				plotPanel.setAxisLabel(mainConfig.chart.x.lbl, mainConfig.chart.y.lbl);
				mainConfig.chart.x.scale = ISample.eScale.getScale(f.readInt());//axis1Scale
				mainConfig.chart.y.scale = ISample.eScale.getScale(f.readInt());//axis2Scale
				boolean autoRange1 = f.readBoolean();
				Range r1 = new Range(f.readDouble(), f.readDouble());
				mainConfig.chart.x.rgMin = autoRange1?0:r1.getLowerBound();//range1.minimum
				mainConfig.chart.x.rgMax = autoRange1?0:r1.getUpperBound();//range1.maximum
				boolean autoRange2 = f.readBoolean();
				Range r2 = new Range(f.readDouble(), f.readDouble());
				mainConfig.chart.y.rgMin = autoRange2?0:r2.getLowerBound();//range2.minimum
				mainConfig.chart.y.rgMax = autoRange2?0:r2.getUpperBound();//range2.maximum
				mainConfig.spurUnit = ISample.eUnit.getUnit(f.readInt());//defaultSpurUnit
				int numberOfMarkers = f.readInt();
				if (plotPanel.getMarkers()==null)
					plotPanel.clearMarkers();
				for (int i = 0;i<numberOfMarkers;i++) {
					int numMarker = f.readInt();
					double xMarker = f.readDouble();
					ISample.eUnit xUnit = ISample.eUnit.getUnit(f.readInt());
					boolean showValue = f.readBoolean();
					Marker m = new Marker(xMarker, -1, xUnit, showValue);
					m.number = numMarker;
					plotPanel.getMarkers().add(m);
				}
				for (int j = 0;j<numTotalDatasets;j++) {
					int stringLengthDS = f.readInt();
					// The key is built in a StringBuffer instead of by repeated concatenation; the
					// resulting text is the same.
					StringBuffer name = new StringBuffer();
					for (int i = 0;i<stringLengthDS;i++)
						name.append(f.readChar());
					String seriesKey = name.toString();
					Color c = new Color(f.readInt(), f.readInt(), f.readInt());//color
					double x0 = f.readDouble();
					double dx = f.readDouble();
					double rbw = f.readDouble();
					// The stored text must equal an eUnit constant name. Enum.valueOf throws
					// IllegalArgumentException otherwise, and the handler below catches only
					// IOException.
					ISample.eUnit unitX = ISample.eUnit.valueOf(f.readUTF());
					// The second unit name follows directly and goes to setUnit's second argument.
					ISample.eUnit unitY = ISample.eUnit.valueOf(f.readUTF());
					int aver = f.readInt();
					int corr = f.readInt();
					boolean useMask = f.readBoolean();
					double mask = f.readDouble();//mask
					double smoothing = f.readDouble();//smoothing
					Date startTS = new Date(f.readLong());//startTimestamp
					boolean hideSeries = f.readBoolean();//hideSeries
					//Create series
					XYSeries series = new XYSeries(seriesKey);
					int numXYPoints = f.readInt();
					for (int i = 0;i<numXYPoints;i++)
						series.add(new XYDataItem(f.readDouble(), f.readDouble()));
					//Get spurs
					int numSpurs = f.readInt();
					ArrayList<Spur> spurs = new ArrayList<Spur>();
					for (int i = 0;i<numSpurs;i++) {
						f.readUTF();
						spurs.add(new Spur(f.readDouble(), f.readDouble(), f.readDouble(), f.readDouble(), f.readDouble(), 0));
					}
					//Finish
					APAxes rxAxes = new APAxes(plotPanel.getCurrentAxes());
					PlotDataset ds = new PlotDataset(
							seriesKey, PlotDataset2.PlotMeasurementType.NONE, dummyRef, 
							new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, rbw, x0, dx, 0, 0, 0, rxAxes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, null,startTS), 
							series, series, c, hideSeries, false);
					ds.setData(series, new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, rbw, x0, dx, 0, 0, 0, rxAxes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, null,startTS), spurs);
					ds.setSpurData(getDBCPHZSeries(series, spurs)); //save spur data
					// Units are set after setSpurData and before spur handling and smoothing.
					ds.setUnit(unitX, unitY);
					ds.setSpurHandling(useMask, mask);
					ds.getPlotInfo().aver = aver;
					ds.getPlotInfo().corr = corr;
					ds.setSmoothing(smoothing);
					synchronized(list) {
						list.add(convertOldDataset(plotPanel, ds));
						plotPanel.getModel().fireTableRowsInserted(list.size()-1, list.size()-1);
					}
					// The color leaves availColors once the dataset has been added.
					availColors.remove(c);
				}
				plotPanel.refreshRenderer();
				plotPanel.refreshAxes();
				plotPanel.refreshMarkerList();
				plotPanel.refreshPlot();
				f.close();
			} catch (IOException e) {
				Log.w("Could not load plots correctly: "+e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Version 20 matches version 19 with one more dropped flag between the legend flag and the
	 * marker-window flag, giving seven header flags.
	 */
	private static class Loader_v20 implements Loader {
		
		private final static int version = 20;

		@Override
		public void loadWindowPositions(File file, PlotPanel plotPanel) {
		}
		
		/**
		 * Header as in version 19 except for the extra flag.
		 */
		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig mainConfig, PlotPanel plotPanel, 
				Set<Color> availColors, List<PlotDataset2> list) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream f = null;
			int numTotalDatasets;
			try {
				f = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				return;
			}
			try {
				if (f.readInt()!=version) {
					f.close();
					return;
				}
				numTotalDatasets = f.readInt();
				mainConfig.chart.x.unit = ISample.eUnit.getUnit(f.readInt());
				mainConfig.chart.y.unit = ISample.eUnit.getUnit(f.readInt());
				int stringLenghtTitle = f.readInt();
				// Title collected in a StringBuffer.
				StringBuffer title = new StringBuffer();
				for (int i = 0;i<stringLenghtTitle;i++)
					title.append(f.readChar());
				mainConfig.chart.title = title.toString();
				f.readBoolean();//skipped flag
				mainConfig.wLeg.vis = f.readBoolean();//showLegend
				f.readBoolean();//skipped flag
				// This is the fourth of the seven flags; reading one flag fewer would shift every
				// field after it.
				mainConfig.wMark.vis = f.readBoolean();//showMarker
				mainConfig.wSpur.vis = f.readBoolean();//showSpurs
				mainConfig.wStat.vis = f.readBoolean();//showStats
				mainConfig.wDUT.vis = f.readBoolean();//showDUTControl
				int stringLenghtAx1 = f.readInt();
				mainConfig.chart.x.lbl = "";
				for (int i = 0;i<stringLenghtAx1;i++)
					mainConfig.chart.x.lbl+=f.readChar();
				int stringLenghtAx2 = f.readInt();
				mainConfig.chart.y.lbl = "";
				for (int i = 0;i<stringLenghtAx2;i++)
					mainConfig.chart.y.lbl+=f.readChar();
				plotPanel.setAxisLabel(mainConfig.chart.x.lbl, mainConfig.chart.y.lbl);
				mainConfig.chart.x.scale = ISample.eScale.getScale(f.readInt());//axis1Scale
				mainConfig.chart.y.scale = ISample.eScale.getScale(f.readInt());//axis2Scale
				boolean autoRange1 = f.readBoolean();
				Range range1 = new Range(f.readDouble(), f.readDouble());
				mainConfig.chart.x.rgMin = autoRange1?0:range1.getLowerBound();//range1.minimum
				mainConfig.chart.x.rgMax = autoRange1?0:range1.getUpperBound();//range1.maximum
				boolean autoRange2 = f.readBoolean();
				Range range2 = new Range(f.readDouble(), f.readDouble());
				mainConfig.chart.y.rgMin = autoRange2?0:range2.getLowerBound();//range2.minimum
				mainConfig.chart.y.rgMax = autoRange2?0:range2.getUpperBound();//range2.maximum
				// Spur unit code, read before the markers as in versions 18 and 19.
				mainConfig.spurUnit = ISample.eUnit.getUnit(f.readInt());//defaultSpurUnit
				int numberOfMarkers = f.readInt();
				if (plotPanel.getMarkers()==null)
					plotPanel.clearMarkers();
				for (int i = 0;i<numberOfMarkers;i++) {
					int numMarker = f.readInt();
					double xMarker = f.readDouble();
					ISample.eUnit xUnit = ISample.eUnit.getUnit(f.readInt());
					boolean showValue = f.readBoolean();
					Marker m = new Marker(xMarker, -1, xUnit, showValue);
					m.number = numMarker;
					plotPanel.getMarkers().add(m);
				}
				for (int j = 0;j<numTotalDatasets;j++) {
					int stringLengthDS = f.readInt();
					String name = "";
					for (int i = 0;i<stringLengthDS;i++)
						name+=f.readChar();
					Color c = new Color(f.readInt(), f.readInt(), f.readInt());//color
					double x0 = f.readDouble();
					double dx = f.readDouble();
					double rbw = f.readDouble();
					// Units are read by name, as in version 19.
					ISample.eUnit unitX = ISample.eUnit.valueOf(f.readUTF());
					ISample.eUnit unitY = ISample.eUnit.valueOf(f.readUTF());
					int aver = f.readInt();
					int corr = f.readInt();
					boolean useMask = f.readBoolean();
					double mask = f.readDouble();//mask
					double smoothing = f.readDouble();//smoothing
					Date startTS = new Date(f.readLong());//startTimestamp
					boolean hideSeries = f.readBoolean();//hideSeries
					//Create series
					XYSeries series = new XYSeries(name);
					int numXYPoints = f.readInt();
					for (int i = 0;i<numXYPoints;i++)
						series.add(new XYDataItem(f.readDouble(), f.readDouble()));
					//Get spurs
					int numSpurs = f.readInt();
					ArrayList<Spur> spurs = new ArrayList<Spur>();
					for (int i = 0;i<numSpurs;i++) {
						f.readUTF();
						spurs.add(new Spur(f.readDouble(), f.readDouble(), f.readDouble(), f.readDouble(), f.readDouble(), 0));
					}
					//Finish
					APAxes rxAxes = new APAxes(plotPanel.getCurrentAxes());
					PlotDataset ds = new PlotDataset(
							name, PlotDataset2.PlotMeasurementType.NONE, dummyRef, 
							new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, rbw, x0, dx, 0, 0, 0, rxAxes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, null,startTS), 
							series, series, c, hideSeries, false);
					ds.setData(series, new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, rbw, x0, dx, 0, 0, 0, rxAxes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, null,startTS), spurs);
					ds.setSpurData(getDBCPHZSeries(series, spurs)); //save spur data
					// Units applied through setUnit after the spur series.
					ds.setUnit(unitX, unitY);
					ds.setSpurHandling(useMask, mask);
					ds.getPlotInfo().aver = aver;
					ds.getPlotInfo().corr = corr;
					ds.setSmoothing(smoothing);
					synchronized(list) {
						list.add(convertOldDataset(plotPanel, ds));
						plotPanel.getModel().fireTableRowsInserted(list.size()-1, list.size()-1);
					}
					availColors.remove(c);
				} 
				plotPanel.refreshRenderer();
				plotPanel.refreshAxes();
				plotPanel.refreshMarkerList();
				plotPanel.refreshPlot();
				f.close();
			} catch (IOException e) {
				Log.w("Could not load plots correctly: "+e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Version 21 keeps the version 20 header. Each dataset holds three doubles, units, counts,
	 * spur handling, smoothing and a correction value used as the scale factor, then date,
	 * visibility, points and spurs. Markers the panel already shows are cleared before the file's
	 * markers are added.
	 */
	private static class Loader_v21 implements Loader {
		private static final int version = 21;

		/**
		 * Loads one version 21 file into mpc, pp and plots.
		 */
		@Override
		public void loadPlotFromFile(File file, MainPlotConfig mpc, PlotPanel pp, Set<Color> colorAvailable, List<PlotDataset2> plots) {
			if(!newest(version)) Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream d = null;
			try {
				d = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}

			// All reads run inside one try, so an error in any field ends the load at that point.
			try{
				// check version number
				int vCheck = d.readInt();
				if(vCheck != version){
					d.close();
					return;
				}

				int count = d.readInt();
				mpc.chart.x.unit = ISample.eUnit.getUnit(d.readInt());
				mpc.chart.y.unit = ISample.eUnit.getUnit(d.readInt());
				int titlelength = d.readInt();

				StringBuffer title = new StringBuffer();
				for(int i= 0; i < titlelength; i++){
					title.append(d.readChar());
				}
				mpc.chart.title = title.toString();

				// Seven header flags as in version 20; the first and third are read and dropped.
				d.readBoolean();
				mpc.wLeg.vis = d.readBoolean();
				d.readBoolean();
				mpc.wMark.vis = d.readBoolean();
				mpc.wSpur.vis = d.readBoolean();
				mpc.wStat.vis = d.readBoolean();
				mpc.wDUT.vis = d.readBoolean();

				int xlength = d.readInt();
				mpc.chart.x.lbl = "";
				for(int i = 0; i < xlength; i++){
					mpc.chart.x.lbl += d.readChar();
				}
				int ylength = d.readInt();
				mpc.chart.y.lbl = "";
				for(int i = 0; i < ylength; i++){
					mpc.chart.y.lbl += d.readChar();
				}
				pp.setAxisLabel(mpc.chart.x.lbl, mpc.chart.y.lbl);

				mpc.chart.x.scale = eScale.getScale(d.readInt());
				mpc.chart.y.scale = eScale.getScale(d.readInt());

				// Auto flag for the first range group, followed by its two bounds.
				boolean aX = d.readBoolean();
				Range x = new Range(d.readDouble(), d.readDouble());
				mpc.chart.x.rgMin = aX? 0 : x.getLowerBound();
				mpc.chart.x.rgMax = aX? 0 : x.getUpperBound();

				boolean aY = d.readBoolean();
				Range y = new Range(d.readDouble(), d.readDouble());
				mpc.chart.y.rgMin = aY? 0 : y.getLowerBound();
				mpc.chart.y.rgMax = aY? 0 : y.getUpperBound();

				// Spur unit code, the last header field before the markers.
				mpc.spurUnit = ISample.eUnit.getUnit(d.readInt());

				int markerSize = d.readInt();
				// From this format on, a marker list that exists is cleared, so the file's markers
				// replace the panel's rather than being appended.
				if(pp.getMarkers() != null)
					pp.clearMarkers();
				for(int i = 0; i < markerSize; i++){
					int number = d.readInt();
					double freq = d.readDouble();
					eUnit xunit = eUnit.getUnit(d.readInt());
					boolean delta = d.readBoolean();
					Marker m = new Marker(freq, -1., xunit, delta);
					m.number = number;
					pp.getMarkers().add(m);
				}

				// Dataset loop; each record is read completely before the dataset is built.
				for(int i = 0; i < count; i++){

					int lengthName = d.readInt();
					String name = "";
					for(int n = 0; n < lengthName; n++)
						name += d.readChar();
					Color color = new Color(d.readInt(), d.readInt(), d.readInt());

					double tmin = d.readDouble();
					double tmax = d.readDouble();
					double tres = d.readDouble();

					eUnit xunit = eUnit.valueOf(d.readUTF());
					eUnit yunit = eUnit.valueOf(d.readUTF());

					int aver = d.readInt();
					int corr = d.readInt();

					boolean shndl = d.readBoolean();
					double shndlrg = d.readDouble();

					double smooth = d.readDouble();
					// Read after smoothing and applied last through setScaleFactor.
					double correction = d.readDouble();

					Date date = new Date(d.readLong());

					boolean visible = d.readBoolean();

					XYSeries dbc = new XYSeries(name);

					int measurementLength = d.readInt();

					for(int j = 0; j < measurementLength; j++){
						dbc.add(new XYDataItem(d.readDouble(), d.readDouble()));
					}

					int spurCount = d.readInt();

					ArrayList<Spur> spurList = new ArrayList<Spur>();
					for(int j = 0; j < spurCount; j++){
						d.readUTF();
						spurList.add(new Spur(d.readDouble(), d.readDouble(), d.readDouble(), d.readDouble(), d.readDouble(), 0));
					}

					APAxes ax = new APAxes(pp.getCurrentAxes());
					// The averaging and correlation counts now go into the constructor's PlotInfo,
					// and are written again after setData.
					PlotDataset newData = new PlotDataset(name, PlotMeasurementType.NONE, dummyRef, new PlotInfo(PlotMeasurementType.NONE, tmin, tmax, tres, 0., aver, corr, ax, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1., false, 0., 0., 0., null, null, null, null, date), dbc, dbc, color, visible, false);
					newData.setData(dbc, new PlotInfo(PlotMeasurementType.NONE, tmin, tmax, tres, 0., aver, corr, ax, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1., false, 0., 0., 0., null, null, null, null, date), spurList);
					newData.setSpurData(getDBCPHZSeries(dbc, spurList));
					newData.setUnit(xunit, yunit);
					newData.setSpurHandling(shndl, shndlrg);
					newData.getPlotInfo().aver = aver;
					newData.getPlotInfo().corr = corr;
					// Smoothing applied before the scale factor.
					newData.setSmoothing(smooth);
					newData.setScaleFactor(correction);
					// Add and row event under the list's lock.
					synchronized(plots){
						plots.add(convertOldDataset(pp, newData));
						pp.getModel().fireTableRowsInserted(plots.size() -1, plots.size() -1);
					}
					colorAvailable.remove(color);
				}
				// refreshPlot runs both before and after the renderer, axes and marker refreshes.
				pp.refreshPlot();
				pp.refreshRenderer(); // sets colors of series
				pp.refreshAxes();
				pp.refreshMarkerList();
				pp.refreshPlot();
				d.close();
			} catch (IOException e) {
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}

		/**
		 * Version 21 files store no window positions.
		 */
		@Override
		public void loadWindowPositions(File f, PlotPanel pp) {
			// this info is not available in old files
		}
	}

	/**
	 * Version 22 extends version 21 with a fourth double after the three and a shadow trace after
	 * the spurs. The shadow trace is stored as a visibility flag, a count and that many doubles.
	 */
	private static class Loader_v22 implements Loader{
		private static final int version = 22;

		/**
		 * Header reading matches version 21, including the marker clearing.
		 */
		@Override
		public void loadPlotFromFile(File file, MainPlotConfig mpc, PlotPanel pp, Set<Color> colorAvailable, List<PlotDataset2> plots) {
			if(!newest(version)) Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream d = null;
			try {
				d = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}

			try{
				// check version number
				int vCheck = d.readInt();
				if(vCheck != version){
					d.close();
					return;
				}

				int count = d.readInt();
				mpc.chart.x.unit = ISample.eUnit.getUnit(d.readInt());
				mpc.chart.y.unit = ISample.eUnit.getUnit(d.readInt());
				int titlelength = d.readInt();

				StringBuffer title = new StringBuffer();
				for(int i= 0; i < titlelength; i++){
					title.append(d.readChar());
				}
				mpc.chart.title = title.toString();

				d.readBoolean();
				mpc.wLeg.vis = d.readBoolean();
				d.readBoolean();
				mpc.wMark.vis = d.readBoolean();
				mpc.wSpur.vis = d.readBoolean();
				mpc.wStat.vis = d.readBoolean();
				mpc.wDUT.vis = d.readBoolean();

				int xlength = d.readInt();
				mpc.chart.x.lbl = "";
				for(int i = 0; i < xlength; i++){
					mpc.chart.x.lbl += d.readChar();
				}
				int ylength = d.readInt();
				mpc.chart.y.lbl = "";
				for(int i = 0; i < ylength; i++){
					mpc.chart.y.lbl += d.readChar();
				}
				pp.setAxisLabel(mpc.chart.x.lbl, mpc.chart.y.lbl);

				mpc.chart.x.scale = eScale.getScale(d.readInt());
				mpc.chart.y.scale = eScale.getScale(d.readInt());

				boolean aX = d.readBoolean();
				Range x = new Range(d.readDouble(), d.readDouble());
				mpc.chart.x.rgMin = aX? 0 : x.getLowerBound();
				mpc.chart.x.rgMax = aX? 0 : x.getUpperBound();

				boolean aY = d.readBoolean();
				Range y = new Range(d.readDouble(), d.readDouble());
				mpc.chart.y.rgMin = aY? 0 : y.getLowerBound();
				mpc.chart.y.rgMax = aY? 0 : y.getUpperBound();

				mpc.spurUnit = ISample.eUnit.getUnit(d.readInt());

				int markerSize = d.readInt();
				if(pp.getMarkers() != null)
					pp.clearMarkers();
				for(int i = 0; i < markerSize; i++){
					int number = d.readInt();
					double freq = d.readDouble();
					eUnit xunit = eUnit.getUnit(d.readInt());
					boolean delta = d.readBoolean();
					Marker m = new Marker(freq, -1., xunit, delta);
					m.number = number;
					pp.getMarkers().add(m);
				}

				for(int i = 0; i < count; i++){

					int lengthName = d.readInt();
					String name = "";
					for(int n = 0; n < lengthName; n++)
						name += d.readChar();
					Color color = new Color(d.readInt(), d.readInt(), d.readInt());

					double tmin = d.readDouble();
					double tmax = d.readDouble();
					double tres = d.readDouble();
					// The fourth double, passed as the fifth PlotInfo argument where version 21
					// passes 0.
					double toffs = d.readDouble();

					eUnit xunit = eUnit.valueOf(d.readUTF());
					eUnit yunit = eUnit.valueOf(d.readUTF());

					int aver = d.readInt();
					int corr = d.readInt();

					boolean shndl = d.readBoolean();
					double shndlrg = d.readDouble();

					double smooth = d.readDouble();
					double correction = d.readDouble();

					Date date = new Date(d.readLong());

					boolean visible = d.readBoolean();

					XYSeries dbc = new XYSeries(name);

					int measurementLength = d.readInt();

					for(int j = 0; j < measurementLength; j++){
						dbc.add(new XYDataItem(d.readDouble(), d.readDouble()));
					}

					int spurCount = d.readInt();

					ArrayList<Spur> spurList = new ArrayList<Spur>();
					for(int j = 0; j < spurCount; j++){
						d.readUTF();
						spurList.add(new Spur(d.readDouble(), d.readDouble(), d.readDouble(), d.readDouble(), d.readDouble(), 0));
					}

					// Shadow visibility flag, applied through setShowShadowTrace.
					boolean shadowVis = d.readBoolean();
					int shadowTraceLength = d.readInt();
					// A count of 0 or below leaves shadowTrace null and the loop does not run.
					// Example: a count of 3 reads 24 bytes into a three-element array.
					double[] shadowTrace = shadowTraceLength > 0 ? new double[shadowTraceLength] : null;
					for(int j= 0; j < shadowTraceLength; j++){
						shadowTrace[j] = d.readDouble();
					}

					APAxes ax = new APAxes(pp.getCurrentAxes());
					// Construction as in version 21, with toffs in the fifth PlotInfo slot.
					PlotDataset newData = new PlotDataset(name, PlotMeasurementType.NONE, dummyRef, new PlotInfo(PlotMeasurementType.NONE, tmin, tmax, tres, toffs, aver, corr, ax, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1., false, 0., 0., 0., null, null, null, null, date), dbc, dbc, color, visible, false);
					newData.setData(dbc, new PlotInfo(PlotMeasurementType.NONE, tmin, tmax, tres, toffs, aver, corr, ax, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1., false, 0., 0., 0., null, null, null, null, date), spurList);
					newData.setSpurData(getDBCPHZSeries(dbc, spurList));
					newData.setUnit(xunit, yunit);
					newData.setSpurHandling(shndl, shndlrg);
					newData.getPlotInfo().aver = aver;
					newData.getPlotInfo().corr = corr;
					newData.setSmoothing(smooth);
					newData.setScaleFactor(correction);
					// A null trace is passed on when the file held none.
					newData.setShadowTrace(shadowTrace);
					// Visibility is set after the trace itself.
					newData.setShowShadowTrace(shadowVis);
					synchronized(plots){
						plots.add(convertOldDataset(pp, newData));
						pp.getModel().fireTableRowsInserted(plots.size() -1, plots.size() -1);
					}
					colorAvailable.remove(color);
				}
				pp.refreshPlot();
				pp.refreshRenderer(); // sets colors of series
				pp.refreshAxes();
				pp.refreshMarkerList();
				pp.refreshPlot();
				d.close();
			} catch (IOException e) {
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}

		@Override
		public void loadWindowPositions(File f, PlotPanel pp) {
			// this info is not available in old files
		}
	}

	/**
	 * Version 23 adds four doubles per dataset after the correction value. They fill the four
	 * PlotInfo slots that earlier formats set to NaN.
	 */
	private static class Loader_v23 implements Loader{

		private static final int version = 23;

		/**
		 * Header and marker handling match version 22.
		 */
		@Override
		public void loadPlotFromFile(File file, MainPlotConfig mpc, PlotPanel pp, Set<Color> colorAvailable, List<PlotDataset2> plots) {
			if(!newest(version)) Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream d = null;
			try {
				d = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}

			try{
				// check version number
				int vCheck = d.readInt();
				if(vCheck != version){
					d.close();
					return;
				}

				int count = d.readInt();
				mpc.chart.x.unit = ISample.eUnit.getUnit(d.readInt());
				mpc.chart.y.unit = ISample.eUnit.getUnit(d.readInt());
				int titlelength = d.readInt();

				StringBuffer title = new StringBuffer();
				for(int i= 0; i < titlelength; i++){
					title.append(d.readChar());
				}
				mpc.chart.title = title.toString();

				d.readBoolean();
				mpc.wLeg.vis = d.readBoolean();
				d.readBoolean();
				mpc.wMark.vis = d.readBoolean();
				mpc.wSpur.vis = d.readBoolean();
				mpc.wStat.vis = d.readBoolean();
				mpc.wDUT.vis = d.readBoolean();

				int xlength = d.readInt();
				mpc.chart.x.lbl = "";
				for(int i = 0; i < xlength; i++){
					mpc.chart.x.lbl += d.readChar();
				}
				int ylength = d.readInt();
				mpc.chart.y.lbl = "";
				for(int i = 0; i < ylength; i++){
					mpc.chart.y.lbl += d.readChar();
				}
				pp.setAxisLabel(mpc.chart.x.lbl, mpc.chart.y.lbl);

				mpc.chart.x.scale = eScale.getScale(d.readInt());
				mpc.chart.y.scale = eScale.getScale(d.readInt());

				boolean aX = d.readBoolean();
				Range x = new Range(d.readDouble(), d.readDouble());
				mpc.chart.x.rgMin = aX? 0 : x.getLowerBound();
				mpc.chart.x.rgMax = aX? 0 : x.getUpperBound();

				boolean aY = d.readBoolean();
				Range y = new Range(d.readDouble(), d.readDouble());
				mpc.chart.y.rgMin = aY? 0 : y.getLowerBound();
				mpc.chart.y.rgMax = aY? 0 : y.getUpperBound();

				mpc.spurUnit = ISample.eUnit.getUnit(d.readInt());

				int markerSize = d.readInt();
				if(pp.getMarkers() != null)
					pp.clearMarkers();
				for(int i = 0; i < markerSize; i++){
					int number = d.readInt();
					double freq = d.readDouble();
					eUnit xunit = eUnit.getUnit(d.readInt());
					boolean delta = d.readBoolean();
					Marker m = new Marker(freq, -1., xunit, delta);
					m.number = number;
					pp.getMarkers().add(m);
				}

				for(int i = 0; i < count; i++){

					int lengthName = d.readInt();
					String name = "";
					for(int n = 0; n < lengthName; n++)
						name += d.readChar();
					Color color = new Color(d.readInt(), d.readInt(), d.readInt());

					double tmin = d.readDouble();
					double tmax = d.readDouble();
					double tres = d.readDouble();
					double toffs = d.readDouble();

					eUnit xunit = eUnit.valueOf(d.readUTF());
					eUnit yunit = eUnit.valueOf(d.readUTF());

					int aver = d.readInt();
					int corr = d.readInt();

					boolean shndl = d.readBoolean();
					double shndlrg = d.readDouble();

					double smooth = d.readDouble();
					double correction = d.readDouble();

					// Read as dist, gain, bandDist, bandGain and passed to PlotInfo in that order.
					double dist = d.readDouble();
					double gain = d.readDouble();
					double bandDist = d.readDouble();
					double bandGain = d.readDouble();

					// The date follows the four new values.
					Date date = new Date(d.readLong());

					boolean visible = d.readBoolean();

					XYSeries dbc = new XYSeries(name);

					int measurementLength = d.readInt();

					for(int j = 0; j < measurementLength; j++){
						dbc.add(new XYDataItem(d.readDouble(), d.readDouble()));
					}

					int spurCount = d.readInt();

					ArrayList<Spur> spurList = new ArrayList<Spur>();
					for(int j = 0; j < spurCount; j++){
						d.readUTF();
						spurList.add(new Spur(d.readDouble(), d.readDouble(), d.readDouble(), d.readDouble(), d.readDouble(), 0));
					}

					boolean shadowVis = d.readBoolean();
					int shadowTraceLength = d.readInt();
					double[] shadowTrace = shadowTraceLength > 0 ? new double[shadowTraceLength] : null;
					for(int j= 0; j < shadowTraceLength; j++){
						shadowTrace[j] = d.readDouble();
					}

					APAxes ax = new APAxes(pp.getCurrentAxes());
					// The four values occupy the slots right after the axes copy.
					PlotDataset newData = new PlotDataset(name, PlotMeasurementType.NONE, dummyRef, new PlotInfo(PlotMeasurementType.NONE, tmin, tmax, tres, toffs, aver, corr, ax, dist, gain, bandDist, bandGain, -1., false, 0., 0., 0., null, null, null, null, date), dbc, dbc, color, visible, false);
					newData.setData(dbc, new PlotInfo(PlotMeasurementType.NONE, tmin, tmax, tres, toffs, aver, corr, ax, dist, gain, bandDist, bandGain, -1., false, 0., 0., 0., null, null, null, null, date), spurList);
					newData.setSpurData(getDBCPHZSeries(dbc, spurList));
					newData.setUnit(xunit, yunit);
					newData.setSpurHandling(shndl, shndlrg);
					newData.getPlotInfo().aver = aver;
					newData.getPlotInfo().corr = corr;
					newData.setSmoothing(smooth);
					newData.setScaleFactor(correction);
					newData.setShadowTrace(shadowTrace);
					newData.setShowShadowTrace(shadowVis);
					synchronized(plots){
						plots.add(convertOldDataset(pp, newData));
						pp.getModel().fireTableRowsInserted(plots.size() -1, plots.size() -1);
					}
					colorAvailable.remove(color);
				}
				pp.refreshPlot();
				pp.refreshRenderer(); // sets colors of series
				pp.refreshAxes();
				pp.refreshMarkerList();
				pp.refreshPlot();
				d.close();
			} catch (IOException e) {
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}

		@Override
		public void loadWindowPositions(File f, PlotPanel pp) {
			// this info is not available in old files
		}
	}


	/**
	 * Version 24 changes the dataset record to four doubles, units, counts, spur handling,
	 * smoothing, scale factor, four info values, a measurement type name, a date and a flag.
	 * Points, spurs and the shadow trace follow.
	 */
	private static class Loader_v24 implements Loader
	{
		private static final int version = 24;

		/**
		 * Version 24 files store no window positions.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel)
		{
		}
		
		/**
		 * Header layout matches versions 20 to 23.
		 */
		public void loadPlotFromFile(File file, Config.MainPlotConfig config, PlotPanel plotPanel, Set<Color> setColorsLeft, List<PlotDataset2> plotList)
		{	
			if(!newest(version)) { Log.d("Loader_v%d loading plot from %s", version, file.getName()); }

			DataInputStream in;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} 
			catch (FileNotFoundException e) { return; }

			// Declared outside the try and assigned once each from the header.
			boolean axAutoX;
			boolean axAutoY;
			Range axRangeX;
			Range axRangeY;

			// Dataset count; it bounds the loop after the markers.
			int plotCount;

			try
			{
				// Version check and early close on a mismatch.
				if(in.readInt() != version) { in.close(); return; } //version
				plotCount = in.readInt(); //plotCount

				config.chart.x.unit = ISample.eUnit.getUnit(in.readInt());
				config.chart.y.unit = ISample.eUnit.getUnit(in.readInt());

				int cSize = in.readInt(); //title length
				StringBuffer sb = new StringBuffer();
				for(int i = 0; i < cSize; i++)
					sb.append(in.readChar());
				config.chart.title = sb.toString();


				in.readBoolean(); //ignored
				config.wLeg.vis = in.readBoolean();

				in.readBoolean(); //ignored

				config.wMark.vis = in.readBoolean();
				config.wSpur.vis = in.readBoolean();
				config.wStat.vis = in.readBoolean();
				config.wDUT.vis = in.readBoolean();

				cSize = in.readInt(); //x label length
				config.chart.x.lbl = "";
				for(int i = 0; i < cSize; i++)
					config.chart.x.lbl += in.readChar();

				cSize = in.readInt(); //y label length
				config.chart.y.lbl = "";
				for(int i = 0; i < cSize; i++)
					config.chart.y.lbl += in.readChar();

				plotPanel.setAxisLabel(config.chart.x.lbl, config.chart.y.lbl);


				config.chart.x.scale = ISample.eScale.getScale(in.readInt());
				config.chart.y.scale = ISample.eScale.getScale(in.readInt());

				axAutoX = in.readBoolean();
				axRangeX = new Range(in.readDouble(), in.readDouble());

				config.chart.x.rgMin = axAutoX ? 0 : axRangeX.getLowerBound();
				config.chart.x.rgMax = axAutoX ? 0 : axRangeX.getUpperBound();

				axAutoY = in.readBoolean();
				axRangeY = new Range(in.readDouble(), in.readDouble());

				config.chart.y.rgMin = axAutoY ? 0 : axRangeY.getLowerBound();
				config.chart.y.rgMax = axAutoY ? 0 : axRangeY.getUpperBound();

				// Spur unit code before the marker count.
				config.spurUnit = ISample.eUnit.getUnit(in.readInt());

				int mCount = in.readInt(); //marker count
				// An existing marker list is cleared, so the loaded markers replace it.
				if(plotPanel.getMarkers() != null)
					plotPanel.clearMarkers();

				for(int i = 0; i < mCount; i++)
				{					
					int num = in.readInt();
					double pos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					// The flag is passed as the Marker's last argument, like the flag of the older
					// formats.
					boolean readOnly = in.readBoolean();

					Marker m = new Marker(pos, -1.0, unit, readOnly);

					m.number = num;

					plotPanel.getMarkers().add(m);
				}

				for(int i = 0; i < plotCount; i++)
				{
					cSize = in.readInt();
					String pID = "";
					for(int j = 0; j < cSize; j++)
						pID += in.readChar();					

					Color color = new Color(in.readInt(), in.readInt(), in.readInt());

					// Read in the order fDUT, fdcdc, pDUT, pdcdc, but PlotInfo receives pdcdc
					// first, then fDUT, fdcdc and pDUT.
					double fDUT = in.readDouble();

					double fdcdc = in.readDouble();

					double pDUT = in.readDouble();

					double pdcdc = in.readDouble();

					// Unit names go through Enum.valueOf and must match constant names exactly.
					ISample.eUnit unitX = ISample.eUnit.valueOf(in.readUTF());

					ISample.eUnit unitY = ISample.eUnit.valueOf(in.readUTF());

					int aver = in.readInt();

					int corr = in.readInt();

					boolean usedSpurHandling = in.readBoolean();
					double deltaSpurs = in.readDouble();

					double smoothing = in.readDouble();

					// Scale factor applied through setScaleFactor after the other settings.
					double scalfact = in.readDouble();

					double infoValue1 = in.readDouble();
					double infoValue2 = in.readDouble();
					double infoValue3 = in.readDouble();
					double infoValue4 = in.readDouble();

					// The stored name must match a PlotMeasurementType constant exactly. The type
					// replaces the NONE of older formats in both PlotInfo and PlotDataset.
					PlotDataset2.PlotMeasurementType unit = PlotDataset2.PlotMeasurementType.valueOf(in.readUTF());

					Date date = new Date(in.readLong());

					// This flag is the constructor's eighth argument.
					boolean showShadow = in.readBoolean();

					// Points under the dataset identifier.
					XYSeries data = new XYSeries(pID);
					cSize = in.readInt();
					double x, y;
					for(int j = 0; j < cSize; j++)
					{
						x = in.readDouble();
						y = in.readDouble();
						data.add(new XYDataItem(x, y));
					}

					ArrayList<Spur> spurList = new ArrayList<>();


					cSize = in.readInt();
					for(int j = 0; j < cSize; j++)
					{
						in.readUTF(); //spur type name, ignored
						
						spurList.add(new Spur(in.readDouble(), in.readDouble(), in.readDouble(), 
								in.readDouble(), in.readDouble(), 0));						
					}

					boolean showShadowTrace = in.readBoolean();

					// Stays null for a count of 0 or below.
					double[] shadow = null;
					int shSize = in.readInt();
					if(shSize > 0)
						shadow = new double[shSize];
					// For a null array this loop runs zero times, since shSize is not positive.
					for(int j = 0; j < shSize; j++)
						shadow[j] = in.readDouble();

					APAxes axes = new APAxes(plotPanel.getCurrentAxes());

					// This PlotInfo goes to the constructor; setData below receives a second one
					// built from the same values.
					PlotInfo plotInfo = new PlotInfo(unit,
							pdcdc, fDUT, fdcdc, pDUT,
							aver, corr,
							axes,
							infoValue1, infoValue2, infoValue3, infoValue4,
							-1.0, false, 0.0, 0.0, 0.0,
							null, null, null, null, date);

					// The measurement type read above is passed here instead of NONE; the
					// reference is still dummyRef.
					PlotDataset plot = new PlotDataset(pID, unit, dummyRef,
							plotInfo, data, data, color, showShadow, false);

					// setData with an equal PlotInfo and the spur list.
					plot.setData(data, new PlotInfo(unit,
							pdcdc, fDUT, fdcdc, pDUT,
							aver, corr,
							axes,
							infoValue1, infoValue2, infoValue3, infoValue4,
							-1.0, false, 0.0, 0.0, 0.0,
							null, null, null, null, date), spurList);
					// Spur series still computed from points and spurs in this format.
					plot.setSpurData(PlotFormatReader.getDBCPHZSeries(data, spurList));

					// Units set after the spur series, as in versions 19 to 23.
					plot.setUnit(unitX, unitY);

					plot.setSpurHandling(usedSpurHandling, deltaSpurs);
					plot.getPlotInfo().aver = aver;
					plot.getPlotInfo().corr = corr;
					plot.setSmoothing(smoothing);
					plot.setScaleFactor(scalfact);
					plot.setShadowTrace(shadow);
					plot.setShowShadowTrace(showShadowTrace);

					// Add and row event under the list's lock.
					synchronized (plotList) {
						plotList.add(convertOldDataset(plotPanel, plot));
						plotPanel.getModel().fireTableRowsInserted(plotList.size() - 1, plotList.size() - 1);
					}

					setColorsLeft.remove(color);

				}

				// The display is refreshed twice, before and after renderer, axes and markers.
				plotPanel.refreshPlot();
				plotPanel.refreshRenderer();
				plotPanel.refreshAxes();
				plotPanel.refreshMarkerList();

				plotPanel.refreshPlot();
				in.close();
			} 
			catch (IOException e) {
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}
	}



	/**
	 * Version 25 matches version 24, plus a second point series stored after the main points. That
	 * stored series replaces the one older formats computed with getDBCPHZSeries.
	 */
	private static class Loader_v25 implements Loader
	{
		private static final int version = 25;

		@Override
		public void loadWindowPositions(File file, PlotPanel panel)
		{
		}
		
		/**
		 * Header layout matches version 24.
		 */
		public void loadPlotFromFile(File file, Config.MainPlotConfig config, PlotPanel plotPanel, Set<Color> setColorsLeft, List<PlotDataset2> plotList)
		{	
			if(!newest(version)) { Log.d("Loader_v%d loading plot from %s", version, file.getName()); }

			DataInputStream in;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} 
			catch (FileNotFoundException e) { return; }

			boolean axAutoX;
			boolean axAutoY;
			Range axRangeX;
			Range axRangeY;

			int plotCount;

			try
			{
				if(in.readInt() != version) { in.close(); return; } //version
				plotCount = in.readInt(); //plotCount

				config.chart.x.unit = ISample.eUnit.getUnit(in.readInt());
				config.chart.y.unit = ISample.eUnit.getUnit(in.readInt());

				int cSize = in.readInt(); //title length
				StringBuffer sb = new StringBuffer();
				for(int i = 0; i < cSize; i++)
					sb.append(in.readChar());
				config.chart.title = sb.toString();


				in.readBoolean(); //ignored
				config.wLeg.vis = in.readBoolean();

				in.readBoolean(); //ignored

				config.wMark.vis = in.readBoolean();
				config.wSpur.vis = in.readBoolean();
				config.wStat.vis = in.readBoolean();
				config.wDUT.vis = in.readBoolean();

				cSize = in.readInt(); //x label length
				config.chart.x.lbl = "";
				for(int i = 0; i < cSize; i++)
					config.chart.x.lbl += in.readChar();

				cSize = in.readInt(); //y label length
				config.chart.y.lbl = "";
				for(int i = 0; i < cSize; i++)
					config.chart.y.lbl += in.readChar();

				plotPanel.setAxisLabel(config.chart.x.lbl, config.chart.y.lbl);


				config.chart.x.scale = ISample.eScale.getScale(in.readInt());
				config.chart.y.scale = ISample.eScale.getScale(in.readInt());

				axAutoX = in.readBoolean();
				axRangeX = new Range(in.readDouble(), in.readDouble());

				config.chart.x.rgMin = axAutoX ? 0 : axRangeX.getLowerBound();
				config.chart.x.rgMax = axAutoX ? 0 : axRangeX.getUpperBound();

				axAutoY = in.readBoolean();
				axRangeY = new Range(in.readDouble(), in.readDouble());

				config.chart.y.rgMin = axAutoY ? 0 : axRangeY.getLowerBound();
				config.chart.y.rgMax = axAutoY ? 0 : axRangeY.getUpperBound();

				config.spurUnit = ISample.eUnit.getUnit(in.readInt());

				int mCount = in.readInt(); //marker count
				if(plotPanel.getMarkers() != null)
					plotPanel.clearMarkers();

				for(int i = 0; i < mCount; i++)
				{					
					int num = in.readInt();
					double pos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean readOnly = in.readBoolean();

					Marker m = new Marker(pos, -1.0, unit, readOnly);

					m.number = num;

					plotPanel.getMarkers().add(m);
				}

				for(int i = 0; i < plotCount; i++)
				{
					cSize = in.readInt();
					String pID = "";
					for(int j = 0; j < cSize; j++)
						pID += in.readChar();					

					Color color = new Color(in.readInt(), in.readInt(), in.readInt());

					double fDUT = in.readDouble();

					double fdcdc = in.readDouble();

					double pDUT = in.readDouble();

					double pdcdc = in.readDouble();

					ISample.eUnit unitX = ISample.eUnit.valueOf(in.readUTF());

					ISample.eUnit unitY = ISample.eUnit.valueOf(in.readUTF());

					int aver = in.readInt();

					int corr = in.readInt();

					boolean usedSpurHandling = in.readBoolean();
					double deltaSpurs = in.readDouble();

					double smoothing = in.readDouble();

					double scalfact = in.readDouble();

					double infoValue1 = in.readDouble();
					double infoValue2 = in.readDouble();
					double infoValue3 = in.readDouble();
					double infoValue4 = in.readDouble();

					PlotDataset2.PlotMeasurementType unit = PlotDataset2.PlotMeasurementType.valueOf(in.readUTF());

					Date date = new Date(in.readLong());

					// Flag passed as the constructor's eighth argument, as in version 24.
					boolean showShadow = in.readBoolean();

					XYSeries data = new XYSeries(pID);
					cSize = in.readInt();
					double x, y;
					for(int j = 0; j < cSize; j++)
					{
						x = in.readDouble();
						y = in.readDouble();
						data.add(new XYDataItem(x, y));
					}

					// Second series under the same key as the main one, read as count then x and y
					// pairs.
					XYSeries dbcphz = new XYSeries(pID);
					// The count is read anew; the two series may differ in length.
					cSize = in.readInt();
					double dbcphzX, dbcphzY;
					for(int j = 0; j < cSize; j++)
					{
						dbcphzX = in.readDouble();
						dbcphzY = in.readDouble();
						dbcphz.add(new XYDataItem(dbcphzX, dbcphzY));
					}

					ArrayList<Spur> spurList = new ArrayList<>();


					cSize = in.readInt();
					for(int j = 0; j < cSize; j++)
					{
						in.readUTF(); //spur type name, ignored
						
						spurList.add(new Spur(in.readDouble(), in.readDouble(), in.readDouble(), 
								in.readDouble(), in.readDouble(), 0));
					}

					boolean showShadowTrace = in.readBoolean();

					double[] shadow = null;
					int shSize = in.readInt();
					if(shSize > 0)
						shadow = new double[shSize];
					for(int j = 0; j < shSize; j++)
						shadow[j] = in.readDouble();

					APAxes axes = new APAxes(plotPanel.getCurrentAxes());

					PlotInfo plotInfo = new PlotInfo(unit,
							pdcdc, fDUT, fdcdc, pDUT,
							aver, corr,
							axes,
							infoValue1, infoValue2, infoValue3, infoValue4,
							-1.0, false, 0.0, 0.0, 0.0,
							null, null, null, null, date);

					// dbcphz becomes the second series of the PlotDataset and, below, its spur
					// data.
					PlotDataset plot = new PlotDataset(pID, unit, dummyRef,
							plotInfo, data, dbcphz, color, showShadow, false);

					plot.setData(data, new PlotInfo(unit,
							pdcdc, fDUT, fdcdc, pDUT,
							aver, corr,
							axes,
							infoValue1, infoValue2, infoValue3, infoValue4,
							-1.0, false, 0.0, 0.0, 0.0,
							null, null, null, null, date), spurList);
					// Taken straight from the file; no spur points are merged in here.
					plot.setSpurData(dbcphz);

					plot.setUnit(unitX, unitY);

					plot.setSpurHandling(usedSpurHandling, deltaSpurs);
					plot.getPlotInfo().aver = aver;
					plot.getPlotInfo().corr = corr;
					plot.setSmoothing(smoothing);
					plot.setScaleFactor(scalfact);
					plot.setShadowTrace(shadow);
					plot.setShowShadowTrace(showShadowTrace);

					synchronized (plotList) {
						plotList.add(convertOldDataset(plotPanel, plot));
						plotPanel.getModel().fireTableRowsInserted(plotList.size() - 1, plotList.size() - 1);
					}

					setColorsLeft.remove(color);

				}

				plotPanel.refreshPlot();
				plotPanel.refreshRenderer();
				plotPanel.refreshAxes();
				plotPanel.refreshMarkerList();

				plotPanel.refreshPlot();
				in.close();
			}
			catch (IOException e) {
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}
	}

	

	/**
	 * Version 26 stores a measurement mode and a reference board name per dataset, so each dataset
	 * gets its own Reference instead of dummyRef. It also keeps the stored second series and the
	 * shadow trace.
	 */
	private static class Loader_v26 implements Loader {

		private static final int version = 26;

		/**
		 * Header as in versions 24 and 25, with spur unit and markers.
		 */
		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig config, PlotPanel plotPanel, Set<Color> usedColors,
				List<PlotDataset2> datasets) {
			if (!PlotFormatReader.newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream data;
			try {
				data = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				return;
			}
			// Loop counters shared by all loops below; each loop resets its own counter.
			int i, j;
			try {
				if (data.readInt() != version) {
					data.close();
					return;
				}
				// Trace count; it bounds the dataset loop.
				int numTraces = data.readInt();

				// load units of axis
				config.chart.x.unit = ISample.eUnit.getUnit(data.readInt());
				config.chart.y.unit = ISample.eUnit.getUnit(data.readInt());
				int titleLen = data.readInt();
				StringBuffer sb;
				sb = new StringBuffer();
				for (i = 0; i < titleLen; i++) {
					sb.append(data.readChar());
				}
				config.chart.title = sb.toString();

				// window visibility; the skipped flags are no longer used
				data.readBoolean();
				config.wLeg.vis = data.readBoolean();
				data.readBoolean();
				config.wMark.vis = data.readBoolean();
				config.wSpur.vis = data.readBoolean();
				config.wStat.vis = data.readBoolean();
				config.wDUT.vis = data.readBoolean();

				// load axes labels
				int lblLen = data.readInt();
				config.chart.x.lbl = "";
				for (i = 0; i < lblLen; i++) {
					config.chart.x.lbl += data.readChar();
				}
				lblLen = data.readInt();
				config.chart.y.lbl = "";
				for (i = 0; i < lblLen; i++) {
					config.chart.y.lbl += data.readChar();
				}
				plotPanel.setAxisLabel(config.chart.x.lbl, config.chart.y.lbl);

				// load axes scales
				config.chart.x.scale = ISample.eScale.getScale(data.readInt());
				config.chart.y.scale = ISample.eScale.getScale(data.readInt());

				// read axis range
				boolean xAuto = data.readBoolean();
				Range xr = new Range(data.readDouble(), data.readDouble());
				config.chart.x.rgMin = xAuto ? 0 : xr.getLowerBound();
				config.chart.x.rgMax = xAuto ? 0 : xr.getUpperBound();
				boolean yAuto = data.readBoolean();
				Range yr = new Range(data.readDouble(), data.readDouble());
				config.chart.y.rgMin = yAuto ? 0 : yr.getLowerBound();
				config.chart.y.rgMax = yAuto ? 0 : yr.getUpperBound();

				// read spur unit
				config.spurUnit = ISample.eUnit.getUnit(data.readInt());

				// load markers
				int number = data.readInt();
				if (plotPanel.getMarkers() != null)
					plotPanel.clearMarkers();
				for (i = 0; i < number; i++) {
					int markNumber = data.readInt();
					double markPos = data.readDouble();
					ISample.eUnit markUnit = ISample.eUnit.getUnit(data.readInt());
					boolean markMode = data.readBoolean();
					Marker marker = new Marker(markPos, -1.0, markUnit, markMode);
					marker.number = markNumber;
					plotPanel.getMarkers().add(marker);
				}

				// read PlotDatasets
				for (i = 0; i < numTraces; i++) {

					// read name
					int strlen = data.readInt();
					// Name read one char at a time; a length of 0 gives the empty string.
					String traceName = "";
					for (j = 0; j < strlen; j++) {
						traceName += data.readChar();
					}

					// read color
					Color col = new Color(data.readInt(), data.readInt(), data.readInt());

					// read PlotInfo
					double fstart = data.readDouble();
					double fstop = data.readDouble();
					double sSpac = data.readDouble();
					double maxPwr = data.readDouble();
					// Two unit names read one after the other; the first goes to setUnit's first
					// argument.
					ISample.eUnit pwrSourceUnit = ISample.eUnit.valueOf(data.readUTF()),
							traceUnit = ISample.eUnit.valueOf(data.readUTF());
					int nAvr = data.readInt();
					int nCorr = data.readInt();
					boolean spurRemove = data.readBoolean();
					double spurThreshold = data.readDouble();
					double smoothing = data.readDouble();
					double scaleFactor = data.readDouble();
					double pwrSour = data.readDouble();
					double pwrDUT = data.readDouble();
					double pwrRef = data.readDouble();
					double vSubRef = data.readDouble();
					// The mode name must match a PlotMeasurementType constant.
					PlotDataset2.PlotMeasurementType pMode =
							PlotDataset2.PlotMeasurementType.valueOf(data.readUTF());
					// The board name must match a ReferenceBoard constant; the Reference here is
					// bound to Board.A whatever the file says.
					Reference ref = new Reference(Reference.ReferenceBoard.valueOf(data.readUTF()), ConnectionManager.Board.A);
					Date date = new Date(data.readLong());
					boolean visible = data.readBoolean();

					// read samples
					XYSeries d = new XYSeries(traceName);
					int nSamples = data.readInt();
					for (j = 0; j < nSamples; j++) {
						d.add(new XYDataItem(data.readDouble(), data.readDouble()));
					}
					// Second series, read with its own count.
					XYSeries sData = new XYSeries(traceName);
					nSamples = data.readInt();
					for (j = 0; j < nSamples; j++) {
						sData.add(new XYDataItem(data.readDouble(), data.readDouble()));
					}

					// read spurs; the stored reference board of each spur is skipped
					int nSpurs = data.readInt();
					ArrayList<Spur> spurs = new ArrayList<Spur>();
					for (j = 0; j < nSpurs; j++) {
						// Each spur record starts with a UTF string that is read and dropped.
						data.readUTF();
						spurs.add(new Spur(data.readDouble(), data.readDouble(), data.readDouble(),
								data.readDouble(), data.readDouble(), 0));
					}
					boolean showshadow = data.readBoolean();
					int lensh = data.readInt();
					double[] trace = null;
					// The array exists only for a positive count; otherwise trace stays null and
					// the loop is skipped.
					if (lensh > 0)
						trace = new double[lensh];
					for (j = 0; j < lensh; j++) {
						trace[j] = data.readDouble();
					}
					APAxes axes = new APAxes(plotPanel.getCurrentAxes());
					// PlotInfo gets maxPwr first, then fstart, fstop and sSpac. The four power
					// values fill the slots after the axes.
					PlotDataset trace1 = new PlotDataset(traceName, pMode, ref,
							new PlotInfo(pMode, maxPwr, fstart, fstop, sSpac, nAvr, nCorr, axes, pwrSour, pwrDUT, pwrRef, vSubRef, -1.0, false, 0, 0, 0, null, null, null, null, date),
							d, sData, col, visible, false);
					trace1.setData(d, new PlotInfo(pMode, maxPwr, fstart, fstop, sSpac, nAvr, nCorr, axes, pwrSour, pwrDUT, pwrRef, vSubRef, -1.0, false, 0, 0, 0, null, null, null, null, date), spurs);
					// sData is both the constructor's second series and the spur data.
					trace1.setSpurData(sData);
					trace1.setUnit(pwrSourceUnit, traceUnit);
					trace1.setSpurHandling(spurRemove, spurThreshold);
					trace1.getPlotInfo().aver = nAvr;
					trace1.getPlotInfo().corr = nCorr;
					trace1.setSmoothing(smoothing);
					trace1.setScaleFactor(scaleFactor);
					trace1.setShadowTrace(trace);
					trace1.setShowShadowTrace(showshadow);
					// Add and row event under the lock, using the class-qualified helper.
					synchronized (datasets) {
						datasets.add(PlotFormatReader.convertOldDataset(plotPanel, trace1));
						plotPanel.getModel().fireTableRowsInserted(datasets.size()-1, datasets.size()-1);
					}
					usedColors.remove(col);

				}
				plotPanel.refreshPlot();
				plotPanel.refreshRenderer();
				plotPanel.refreshAxes();
				plotPanel.refreshMarkerList();
				plotPanel.refreshPlot();
				data.close();
			} catch (IOException e) {
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}

		}

		@Override
		public void loadWindowPositions(File file, PlotPanel plotPanel) {
		}
	}

	/**
	 * Version 27 adds docked window positions after the spur unit: a count and that many ints,
	 * handed to the chart panel. It is the first format whose loadWindowPositions reads anything.
	 */
	private static class Loader_v27 implements Loader {

		private static final int version = 27;

		/**
		 * Header as in version 26, plus the positions block before the markers.
		 */
		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig config, PlotPanel plotPanel, Set<Color> usedColors,
				List<PlotDataset2> datasets) {
			if (!PlotFormatReader.newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream data;
			try {
				data = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				return;
			}
			int i, j;
			try {
				if (data.readInt() != version) {
					data.close();
					return;
				}
				int numTraces = data.readInt();

				// load units of axis
				config.chart.x.unit = ISample.eUnit.getUnit(data.readInt());
				config.chart.y.unit = ISample.eUnit.getUnit(data.readInt());
				int titleLen = data.readInt();
				StringBuffer sb;
				sb = new StringBuffer();
				for (i = 0; i < titleLen; i++) {
					sb.append(data.readChar());
				}
				config.chart.title = sb.toString();

				// window visibility; the skipped flags are no longer used
				data.readBoolean();
				config.wLeg.vis = data.readBoolean();
				data.readBoolean();
				config.wMark.vis = data.readBoolean();
				config.wSpur.vis = data.readBoolean();
				config.wStat.vis = data.readBoolean();
				config.wDUT.vis = data.readBoolean();

				// load axes labels
				int lblLen = data.readInt();
				config.chart.x.lbl = "";
				for (i = 0; i < lblLen; i++) {
					config.chart.x.lbl += data.readChar();
				}
				lblLen = data.readInt();
				config.chart.y.lbl = "";
				for (i = 0; i < lblLen; i++) {
					config.chart.y.lbl += data.readChar();
				}
				plotPanel.setAxisLabel(config.chart.x.lbl, config.chart.y.lbl);

				// load axes scales
				config.chart.x.scale = ISample.eScale.getScale(data.readInt());
				config.chart.y.scale = ISample.eScale.getScale(data.readInt());

				// read axis range
				boolean xAuto = data.readBoolean();
				Range xr = new Range(data.readDouble(), data.readDouble());
				config.chart.x.rgMin = xAuto ? 0 : xr.getLowerBound();
				config.chart.x.rgMax = xAuto ? 0 : xr.getUpperBound();
				boolean yAuto = data.readBoolean();
				Range yr = new Range(data.readDouble(), data.readDouble());
				config.chart.y.rgMin = yAuto ? 0 : yr.getLowerBound();
				config.chart.y.rgMax = yAuto ? 0 : yr.getUpperBound();

				// read spur unit
				config.spurUnit = ISample.eUnit.getUnit(data.readInt());

				// load window positions
				int nPositions = data.readInt();
				// The count sizes the array directly; a negative count raises
				// NegativeArraySizeException, which is not an IOException.
				int[] positions = new int[nPositions];
				for (i = 0; i < nPositions; i++) {
					positions[i] = data.readInt();
				}
				// Positions are applied while plots are loaded as well as through
				// loadWindowPositions.
				plotPanel.getChartPanel().setWinPositions(positions);

				// load markers
				int number = data.readInt();
				// A marker list that exists is cleared before the file's markers are added.
				if (plotPanel.getMarkers() != null)
					plotPanel.clearMarkers();
				for (i = 0; i < number; i++) {
					int markNumber = data.readInt();
					double markPos = data.readDouble();
					ISample.eUnit markUnit = ISample.eUnit.getUnit(data.readInt());
					boolean markMode = data.readBoolean();
					Marker marker = new Marker(markPos, -1.0, markUnit, markMode);
					marker.number = markNumber;
					plotPanel.getMarkers().add(marker);
				}

				// read PlotDatasets
				for (i = 0; i < numTraces; i++) {

					// read name
					int strlen = data.readInt();
					String traceName = "";
					for (j = 0; j < strlen; j++) {
						traceName += data.readChar();
					}

					// read color
					Color col = new Color(data.readInt(), data.readInt(), data.readInt());

					// read PlotInfo
					double fstart = data.readDouble();
					double fstop = data.readDouble();
					double sSpac = data.readDouble();
					double maxPwr = data.readDouble();
					ISample.eUnit pwrSourceUnit = ISample.eUnit.valueOf(data.readUTF()),
							traceUnit = ISample.eUnit.valueOf(data.readUTF());
					int nAvr = data.readInt();
					int nCorr = data.readInt();
					boolean spurRemove = data.readBoolean();
					double spurThreshold = data.readDouble();
					double smoothing = data.readDouble();
					double scaleFactor = data.readDouble();
					double pwrSour = data.readDouble();
					double pwrDUT = data.readDouble();
					double pwrRef = data.readDouble();
					double vSubRef = data.readDouble();
					PlotDataset2.PlotMeasurementType pMode =
							PlotDataset2.PlotMeasurementType.valueOf(data.readUTF());
					Reference ref = new Reference(Reference.ReferenceBoard.valueOf(data.readUTF()), ConnectionManager.Board.A);
					Date date = new Date(data.readLong());
					boolean visible = data.readBoolean();

					// read samples
					XYSeries d = new XYSeries(traceName);
					int nSamples = data.readInt();
					for (j = 0; j < nSamples; j++) {
						d.add(new XYDataItem(data.readDouble(), data.readDouble()));
					}
					XYSeries sData = new XYSeries(traceName);
					nSamples = data.readInt();
					for (j = 0; j < nSamples; j++) {
						sData.add(new XYDataItem(data.readDouble(), data.readDouble()));
					}

					// read spurs; the stored reference board of each spur is skipped
					int nSpurs = data.readInt();
					ArrayList<Spur> spurs = new ArrayList<Spur>();
					for (j = 0; j < nSpurs; j++) {
						data.readUTF();
						spurs.add(new Spur(data.readDouble(), data.readDouble(), data.readDouble(),
								data.readDouble(), data.readDouble(), 0));
					}
					boolean showshadow = data.readBoolean();
					int lensh = data.readInt();
					double[] trace = null;
					if (lensh > 0)
						trace = new double[lensh];
					for (j = 0; j < lensh; j++) {
						trace[j] = data.readDouble();
					}
					APAxes axes = new APAxes(plotPanel.getCurrentAxes());
					PlotDataset trace1 = new PlotDataset(traceName, pMode, ref,
							new PlotInfo(pMode, maxPwr, fstart, fstop, sSpac, nAvr, nCorr, axes, pwrSour, pwrDUT, pwrRef, vSubRef, -1.0, false, 0, 0, 0, null, null, null, null, date),
							d, sData, col, visible, false);
					trace1.setData(d, new PlotInfo(pMode, maxPwr, fstart, fstop, sSpac, nAvr, nCorr, axes, pwrSour, pwrDUT, pwrRef, vSubRef, -1.0, false, 0, 0, 0, null, null, null, null, date), spurs);
					trace1.setSpurData(sData);
					trace1.setUnit(pwrSourceUnit, traceUnit);
					trace1.setSpurHandling(spurRemove, spurThreshold);
					trace1.getPlotInfo().aver = nAvr;
					trace1.getPlotInfo().corr = nCorr;
					trace1.setSmoothing(smoothing);
					trace1.setScaleFactor(scaleFactor);
					trace1.setShadowTrace(trace);
					trace1.setShowShadowTrace(showshadow);
					synchronized (datasets) {
						datasets.add(PlotFormatReader.convertOldDataset(plotPanel, trace1));
						plotPanel.getModel().fireTableRowsInserted(datasets.size()-1, datasets.size()-1);
					}
					usedColors.remove(col);

				}
				plotPanel.refreshPlot();
				plotPanel.refreshRenderer();
				plotPanel.refreshAxes();
				plotPanel.refreshMarkerList();
				plotPanel.refreshPlot();
				data.close();
			} catch (IOException e) {
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}

		}

		/**
		 * Reads only the header up to the window positions, skipping each earlier field in the
		 * order loadPlotFromFile reads it. The number is read but not compared, since the caller
		 * already matched it. Example: a 5-char title and 3-char labels mean 10 bytes skipped for
		 * the title and 6 for each label.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel plotPanel) {
			DataInputStream data;
			try {
				data = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				return;
			}
			int i;
			try {
				// skip version, number of traces and axis units
				data.readInt();
				// Second of four ints: the trace count, then the two unit codes.
				data.readInt();
				data.readInt();
				data.readInt();
				// skip title
				int len = data.readInt();
				for (i = 0; i < len; i++) {
					data.readChar();
				}
				// skip window visibility flags
				for (i = 0; i < 7; i++) {
					// Seven flags, the same seven that loadPlotFromFile reads from the first
					// dropped flag to the DUT window.
					data.readBoolean();
				}
				// skip axes labels
				len = data.readInt();
				for (i = 0; i < len; i++) {
					data.readChar();
				}
				len = data.readInt();
				for (i = 0; i < len; i++) {
					data.readChar();
				}
				// skip axes scales, ranges and spur unit
				data.readInt();
				// Two scale ints, two groups of flag and two doubles, and the spur unit int: 2*4 +
				// 2*(1 + 16) + 4 = 46 bytes.
				data.readInt();
				data.readBoolean();
				data.readDouble();
				data.readDouble();
				data.readBoolean();
				data.readDouble();
				data.readDouble();
				data.readInt();

				// load window positions
				int nPositions = data.readInt();
				// The positions array has the stored count.
				int[] positions = new int[nPositions];
				for (i = 0; i < nPositions; i++) {
					positions[i] = data.readInt();
				}
				// Only the chart panel's window positions change; config, markers and datasets are
				// left as they are.
				plotPanel.getChartPanel().setWinPositions(positions);
				data.close();
			} catch (IOException e) {
				Log.exception(e);
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}
	}

	
	
	
	/**
	 * PlotFormat version 28, reads the spur unit of the MainPlotConfig
	 */
	private static class Loader_v28 implements Loader
	{
		/**
		 * Format number 28, compared with the first int and passed to newest.
		 */
		private static final int version = 28;
		

		
		/**
		 * Version 28 keeps the version 27 header and bounds-checks the position count. Each
		 * dataset stores four doubles, units, counts, spur handling, smoothing, scale factor, four
		 * level values, an auto-ranging flag, and two doubles from which ts is derived. Type,
		 * board, date and visibility follow, then points, spur series, spur list and shadow trace.
		 */
		public void loadPlotFromFile(File f, Config.MainPlotConfig cfg, PlotPanel panel, Set<Color> usedColors, List<PlotDataset2> list)
		{
			if (!PlotFormatReader.newest(version)) Log.d("Loader_v%d loading plot from %s", version, f.getName());

			// Reused for every length and count read in this method.
			int count;
			StringBuffer buf;

			DataInputStream stream = null;
			try { stream = new DataInputStream(new FileInputStream(f)); }
			catch (FileNotFoundException e)  { return; }
			
			try
			{
				// A mismatch closes the stream and returns at once.
				if (stream.readInt() != version) { stream.close(); return; }

				//number of datasets
				int datasetCount = stream.readInt();

				//plot config
				cfg.chart.x.unit = ISample.eUnit.getUnit(stream.readInt());
				cfg.chart.y.unit = ISample.eUnit.getUnit(stream.readInt());

				count = stream.readInt();
				// Three statements on one line: the title is collected, then stored in cfg.
				buf = new StringBuffer(); for (int j = 0; j < count; j++) buf.append(stream.readChar()); cfg.chart.title = buf.toString();

				//window visibility flags
				stream.readBoolean(); //unused
				cfg.wLeg.vis = stream.readBoolean();
				stream.readBoolean(); //unused
				cfg.wMark.vis = stream.readBoolean();
				cfg.wSpur.vis = stream.readBoolean();
				cfg.wStat.vis = stream.readBoolean();
				cfg.wDUT.vis = stream.readBoolean();
						
				//x-axis
				count = stream.readInt();

				cfg.chart.x.lbl = "";

				for (int j = 0; j < count; j++) cfg.chart.x.lbl += stream.readChar();

				//y-axis
				count = stream.readInt();

				cfg.chart.y.lbl = "";

				for (int j = 0; j < count; j++) cfg.chart.y.lbl += stream.readChar();

				panel.setAxisLabel(cfg.chart.x.lbl, cfg.chart.y.lbl);

				cfg.chart.x.scale = ISample.eScale.getScale(stream.readInt());
				cfg.chart.y.scale = ISample.eScale.getScale(stream.readInt());
			
				//the range is only kept if auto range is off
				Range range;
				// The flag is read first so the two bounds that follow can be ignored when it is
				// set.
				boolean autorange = stream.readBoolean(); //read auto range switch
				range = new Range(stream.readDouble(), stream.readDouble()); //read range
				cfg.chart.x.rgMin = autorange ? 0 : range.getLowerBound();
				cfg.chart.x.rgMax = autorange ? 0 : range.getUpperBound();
			
				//same for the y-axis
				autorange = stream.readBoolean();
				range = new Range(stream.readDouble(), stream.readDouble());
				cfg.chart.y.rgMin = autorange ? 0 : range.getLowerBound();
				cfg.chart.y.rgMax = autorange ? 0 : range.getUpperBound();
				
				// Spur unit code, the last header field before the positions.
				cfg.spurUnit = ISample.eUnit.getUnit(stream.readInt());
			
				//window positions
				count = stream.readInt();

				// Window positions are 4-byte ints, so a count above file length / 4 cannot be
				// satisfied. The check throws before the array is created. Example: in a 2000-byte
				// file the largest accepted count is 500.
				PlotFormatReader.checkArraySize(count, f, 4);
				// Allocated only after the size check has passed.
				int[] positions = new int[count];

				for (int j = 0; j < count; j++) positions[j] = stream.readInt();

				panel.getChartPanel().setWinPositions(positions);

				//markers
				count = stream.readInt();

				// An existing list is cleared; the loaded markers replace it.
				if (panel.getMarkers() != null) panel.clearMarkers();

				// Locals shared by all marker passes.
				int marknumb; double freq; ISample.eUnit xunit; Marker marker;
				boolean active;

				for (int i = 0; i < count; i++) 
				{
					marknumb = stream.readInt(); 	//marker nr.
					freq = stream.readDouble();	//x-value
					xunit = ISample.eUnit.getUnit(stream.readInt());	//x-unit
					active = stream.readBoolean(); 	//active state

					//no level is stored
					marker = new Marker(freq, -1, xunit, active);
					marker.number = marknumb;

					panel.getMarkers().add(marker);
				}

				//finally read in the datasets
				for (int i = 0; i < datasetCount; i++)
				{
					//name
					int nameSize = stream.readInt();
					String name = "";

					for (int j = 0; j < nameSize; j++) name += stream.readChar();

					// Color read as three ints.
					Color tColor = new Color(stream.readInt(), stream.readInt(), stream.readInt());

					double start = stream.readDouble();
					double stop = stream.readDouble();
					double step = stream.readDouble();
					double center = stream.readDouble();

					// Each unit name is read into tUnit, then converted; the same variable later
					// holds the type name.
					String tUnit = stream.readUTF();
					ISample.eUnit xUnit = ISample.eUnit.valueOf(tUnit);
					tUnit = stream.readUTF();
					ISample.eUnit lvlunit = ISample.eUnit.valueOf(tUnit);
					
					int aver = stream.readInt();
					int corr = stream.readInt();

					boolean useSpurs = stream.readBoolean();
					double spurThresh = stream.readDouble();
					
					double smoothing = stream.readDouble();
					double scaleFactor = stream.readDouble();
					
					// Four level values, passed to PlotInfo in this order after the axes copy.
					double minLevel = stream.readDouble();
					double maxLevel = stream.readDouble();
					double minRef = stream.readDouble();
					double maxRef = stream.readDouble();
					// Auto-ranging flag, passed to PlotInfo right after the -1.
					boolean automaticRanging = stream.readBoolean();
					
					double rbw = stream.readDouble();
					double swt = stream.readDouble();
					// ts is swt divided by rbw in floating point. Example: swt 0.5 with rbw 1000
					// gives 0.0005. An rbw of 0 gives Infinity, or NaN when swt is also 0, with no
					// exception thrown.
					double ts = swt/rbw; //converted to ts
					
					tUnit = stream.readUTF();
					PlotDataset2.PlotMeasurementType type = PlotDataset2.PlotMeasurementType.valueOf(tUnit);

					// Board name converted by Enum.valueOf and bound to Board.A.
					String refBoard = stream.readUTF();
					Reference sampleRef = new Reference(Reference.ReferenceBoard.valueOf(refBoard), ConnectionManager.Board.A);
					// Milliseconds since the epoch.
					long tempTime = stream.readLong();
					Date date = new Date(tempTime);
					boolean visible = stream.readBoolean();

					//read x- and y-values
					XYSeries series = new XYSeries(name);
					count = stream.readInt();
					for (int j = 0; j < count; j++) series.add(new XYDataItem(stream.readDouble(), stream.readDouble()));

					//read in spur data
					XYSeries spurs = new XYSeries(name);
					count = stream.readInt();

					for (int j = 0; j < count; j++) spurs.add(new XYDataItem(stream.readDouble(), stream.readDouble()));

					//read in spur list
					count = stream.readInt();
	
					ArrayList<Spur> spurLst = new ArrayList<Spur>();
					for (int j = 0; j < count; j++)
					{
						//spur name (unused)
						stream.readUTF();
		
						//five spur values, passed to the spur in the order they are stored
						spurLst.add(new Spur(stream.readDouble(), stream.readDouble(), stream.readDouble(),
											 stream.readDouble(), stream.readDouble(), 0));
					}
										
					// Shadow visibility flag precedes the shadow count.
					boolean showShadowTrace = stream.readBoolean();
					
					double[] shadowTrace = null;
					count = stream.readInt();
					if (count > 0)
					{
						// Shadow values are 8-byte doubles, so the limit is file length / 8. A
						// count of 0 or below skips both the check and the array.
						PlotFormatReader.checkArraySize(count, f, 8);
						shadowTrace = new double[count];
						for (int j = 0; j < count; j++)
						{
							shadowTrace[j] = stream.readDouble();
						}
					}
					
					//create corresponding APAxes
					APAxes ax = new APAxes(panel.getCurrentAxes());
					
					//create a new PlotDataset
					PlotDataset dataset = new PlotDataset(name, type, sampleRef,
														  new PlotInfo(type, center, start, stop, step, aver, corr, ax, 
																  	   minLevel, maxLevel, minRef, maxRef, -1, automaticRanging, 
																  	   rbw, ts, swt, null, null, null, null, date),
														  series, spurs, tColor, visible, false);
					// PlotInfo takes center first, then start, stop and step. The slots after the
					// four levels hold -1, automaticRanging, rbw, ts and swt.
					dataset.setData(series, 
									new PlotInfo(type, center, start, stop, step, aver, corr, ax, 
											  	 minLevel, maxLevel, minRef, maxRef, -1, automaticRanging, 
											  	 rbw, ts, swt, null, null, null, null, date),
									spurLst); 
					// The stored spur series is used as is.
					dataset.setSpurData(spurs);
					dataset.setUnit(xUnit, lvlunit);
					dataset.setSpurHandling(useSpurs, spurThresh);
					dataset.getPlotInfo().aver = aver;
					dataset.getPlotInfo().corr = corr;
					dataset.setSmoothing(smoothing);
					dataset.setScaleFactor(scaleFactor);
					dataset.setShadowTrace(shadowTrace);
					dataset.setShowShadowTrace(showShadowTrace);
					
					//add to list
					synchronized (list) 
					{
						// Adds the converted dataset while the list's lock is held.
						list.add(PlotFormatReader.convertOldDataset(panel, dataset));
					}
					// Color removed from usedColors after the add.
					usedColors.remove(tColor);
				}

				//updates the whole plot area, axes, markerlist and so on
				panel.refreshPlot();
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();

				stream.close();
			}
			catch (IOException e)
			{
				Log.w("Could not load plots correctly: "+e.getLocalizedMessage());
			}

		}

		/**
		 * Skips the header fields ahead of the positions by collecting the reads in array
		 * initializers. Java evaluates initializer elements left to right, so the reads happen in
		 * file order. The number is read but not compared.
		 */
		public void loadWindowPositions(File f, PlotPanel panel)
		{
			DataInputStream stream = null;
			try { stream = new DataInputStream(new FileInputStream(f)); }
			catch (FileNotFoundException e)  { return ; }
			
			
			try
			{
				int count;
				StringBuffer buf;

				//version, number of datasets and axis units (ignored)
				int[] itemAxesView = {stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt()};
				
				//title
				count = stream.readInt(); 
				buf = new StringBuffer(); for (int j = 0; j < count; j++) buf.append(stream.readChar());
				
				boolean[] checkboxes = {stream.readBoolean(), stream.readBoolean(), stream.readBoolean(), stream.readBoolean(), 
										stream.readBoolean(), stream.readBoolean(), stream.readBoolean()};
				
				//x-axis
				count = stream.readInt();

				for (int i = 0; i < count; i++) stream.readChar();

				//y-axis
				count = stream.readInt();

				for (int i = 0; i < count; i++) stream.readChar();

				//axis scales, ranges and spur unit (ignored)
				Object[] unneededSettingsAxes = {stream.readInt(), stream.readInt(), stream.readBoolean(), stream.readDouble(),
												 stream.readDouble(), stream.readBoolean(), stream.readDouble(), stream.readDouble(), 
												 stream.readInt()};
				
				//window positions
				count = stream.readInt();

				// Same bound as in loadPlotFromFile: at most file length / 4 ints.
				PlotFormatReader.checkArraySize(count, f, 4);
				int[] positions = new int[count];

				//read them in
				for (int i = 0; i < count; i++) positions[i] = stream.readInt();

				//assign them as new window positions
				panel.getChartPanel().setWinPositions(positions);

				// Closed only after the positions are applied.
				stream.close();
			}
			catch (IOException ex)
			{
				Log.exception(ex);
				Log.w("Could not load plots correctly: "+ex.getLocalizedMessage());
			}

		}
		
	}

	
	
	/**
	 * PlotFormat version 29, reads four label strings per dataset after its name
	 */
	private static class Loader_v29 implements Loader
	{
		private static final int version = 29;
		
		
		
		/**
		 * Version 29 matches version 28, except that each dataset name is followed by four more
		 * length-prefixed strings. These fill the four PlotInfo string slots that version 28
		 * leaves null.
		 */
		public void loadPlotFromFile(File f, Config.MainPlotConfig cfg, PlotPanel panel, Set<Color> usedColors, List<PlotDataset2> list)
		{
			if (!PlotFormatReader.newest(version)) Log.d("Loader_v%d loading plot from %s", version, f.getName());

			int count;
			StringBuffer buf;

			DataInputStream stream = null;
			try { stream = new DataInputStream(new FileInputStream(f)); }
			catch (FileNotFoundException e)  { return; }
			
			try
			{
				// A mismatch closes the stream and returns.
				if (stream.readInt() != version) { stream.close(); return; }

				//number of datasets
				int datasetCount = stream.readInt();

				//plot config
				cfg.chart.x.unit = ISample.eUnit.getUnit(stream.readInt());
				cfg.chart.y.unit = ISample.eUnit.getUnit(stream.readInt());

				count = stream.readInt();
				buf = new StringBuffer(); for (int j = 0; j < count; j++) buf.append(stream.readChar()); cfg.chart.title = buf.toString();

				//window visibility flags
				stream.readBoolean(); //unused
				cfg.wLeg.vis = stream.readBoolean();
				stream.readBoolean(); //unused
				cfg.wMark.vis = stream.readBoolean();
				cfg.wSpur.vis = stream.readBoolean();
				cfg.wStat.vis = stream.readBoolean();
				cfg.wDUT.vis = stream.readBoolean();
						
				//x-axis
				count = stream.readInt();

				cfg.chart.x.lbl = "";

				for (int j = 0; j < count; j++) cfg.chart.x.lbl += stream.readChar();

				//y-axis
				count = stream.readInt();

				cfg.chart.y.lbl = "";

				for (int j = 0; j < count; j++) cfg.chart.y.lbl += stream.readChar();

				// Scale codes follow the y label directly.
				cfg.chart.x.scale = ISample.eScale.getScale(stream.readInt());
				cfg.chart.y.scale = ISample.eScale.getScale(stream.readInt());
			
				//the range is only kept if auto range is off
				Range range;
				boolean autorange = stream.readBoolean(); //read auto range switch
				range = new Range(stream.readDouble(), stream.readDouble()); //read range
				cfg.chart.x.rgMin = autorange ? 0 : range.getLowerBound();
				cfg.chart.x.rgMax = autorange ? 0 : range.getUpperBound();
			
				//same for the y-axis
				autorange = stream.readBoolean();
				range = new Range(stream.readDouble(), stream.readDouble());
				cfg.chart.y.rgMin = autorange ? 0 : range.getLowerBound();
				cfg.chart.y.rgMax = autorange ? 0 : range.getUpperBound();
				
				// Spur unit code, then the positions block.
				cfg.spurUnit = ISample.eUnit.getUnit(stream.readInt());
				
				//window positions
				count = stream.readInt();

				PlotFormatReader.checkArraySize(count, f, 4);
				int[] positions = new int[count];

				for (int j = 0; j < count; j++) positions[j] = stream.readInt();

				panel.getChartPanel().setWinPositions(positions);

				//markers
				count = stream.readInt();

				if (panel.getMarkers() != null) panel.clearMarkers();

				int marknumb; double freq; ISample.eUnit xunit; Marker marker;
				boolean active;

				for (int i = 0; i < count; i++) 
				{
					marknumb = stream.readInt(); 	//marker nr.
					freq = stream.readDouble();	//x-value
					xunit = ISample.eUnit.getUnit(stream.readInt());	//x-unit
					active = stream.readBoolean(); 	//active state

					//no level is stored
					marker = new Marker(freq, -1, xunit, active);
					marker.number = marknumb;

					panel.getMarkers().add(marker);
				}

				//finally read in the datasets
				for (int i = 0; i < datasetCount; i++)
				{
					// Declared per dataset and reused for each name read below.
					String tUnit, refBoard;
					
					//name
					int nameSize = stream.readInt();
					String name = "";

					for (int j = 0; j < nameSize; j++) name += stream.readChar();
					
					//xLbl
					int xLblSize = stream.readInt();
					// Strings are read in the order xLbl, yLbl, yLblLO, xLblTrans, but PlotInfo
					// receives xLbl, yLblLO, yLbl, xLblTrans.
					String xLbl = "";

					for (int j = 0; j < xLblSize; j++) xLbl += stream.readChar();
					
					//yLbl
					int yLblSize = stream.readInt();
					// The yLbl string is the second of the four, read like the name.
					String yLbl = "";

					for (int j = 0; j < yLblSize; j++) yLbl += stream.readChar();
					
					//yLblLO
					int lblXLblSize = stream.readInt();
					String yLblLO = "";

					for (int j = 0; j < lblXLblSize; j++) yLblLO += stream.readChar();
					
					//xLblTrans
					int lblHPesSize = stream.readInt();
					String xLblTrans = "";

					for (int j = 0; j < lblHPesSize; j++) xLblTrans += stream.readChar();

					// Color follows the four strings.
					Color tColor = new Color(stream.readInt(), stream.readInt(), stream.readInt());

					double start = stream.readDouble();
					double stop = stream.readDouble();
					double step = stream.readDouble();
					double center = stream.readDouble();

					tUnit = stream.readUTF();
					ISample.eUnit xUnit = ISample.eUnit.valueOf(tUnit);
					tUnit = stream.readUTF();
					ISample.eUnit lvlunit = ISample.eUnit.valueOf(tUnit);
					
					int aver = stream.readInt();
					int corr = stream.readInt();

					boolean useSpurs = stream.readBoolean();
					double spurThresh = stream.readDouble();
					
					double smoothing = stream.readDouble();
					double scaleFactor = stream.readDouble();
					
					double minLevel = stream.readDouble();
					double maxLevel = stream.readDouble();
					double minRef = stream.readDouble();
					double maxRef = stream.readDouble();
					boolean automaticRanging = stream.readBoolean();
					
					double rbw = stream.readDouble();
					double swt = stream.readDouble();
					// Same rule as version 28: swt / rbw, which is Infinity for an rbw of 0.
					double ts = swt/rbw; //converted to ts
					
					tUnit = stream.readUTF();
					PlotDataset2.PlotMeasurementType type = PlotDataset2.PlotMeasurementType.valueOf(tUnit);

					refBoard = stream.readUTF();
					Reference sampleRef = new Reference(Reference.ReferenceBoard.valueOf(refBoard), ConnectionManager.Board.A);
					long tempTime = stream.readLong();
					Date date = new Date(tempTime);
					boolean visible = stream.readBoolean();

					//read x- and y-values
					XYSeries series = new XYSeries(name);
					count = stream.readInt();
					for (int j = 0; j < count; j++) series.add(new XYDataItem(stream.readDouble(), stream.readDouble()));

					//read in spur data
					XYSeries spurs = new XYSeries(name);
					count = stream.readInt();

					for (int j = 0; j < count; j++) spurs.add(new XYDataItem(stream.readDouble(), stream.readDouble()));

					//read in spur list
					count = stream.readInt();
	
					ArrayList<Spur> spurLst = new ArrayList<Spur>();
					for (int j = 0; j < count; j++)
					{
						//spur name (unused)
						stream.readUTF();
		
						//five spur values, passed to the spur in the order they are stored
						spurLst.add(new Spur(stream.readDouble(), stream.readDouble(), stream.readDouble(),
											 stream.readDouble(), stream.readDouble(), 0));
					}
										
					boolean showShadowTrace = stream.readBoolean();
					
					double[] shadowTrace = null;
					count = stream.readInt();
					if (count > 0)
					{
						// Each double takes 8 bytes, hence the divisor 8.
						PlotFormatReader.checkArraySize(count, f, 8);
						shadowTrace = new double[count];
						for (int j = 0; j < count; j++)
						{
							shadowTrace[j] = stream.readDouble();
						}
					}
					
					//create corresponding APAxes
					APAxes ax = new APAxes(panel.getCurrentAxes());
					
					//create a new PlotDataset
					PlotDataset dataset = new PlotDataset(name, type, sampleRef,
														  new PlotInfo(type, center, start, stop, step, aver, corr, ax, 
																  	   minLevel, maxLevel, minRef, maxRef, -1, automaticRanging, 
																  	   rbw, ts, swt, xLbl, yLblLO, yLbl, xLblTrans, date),
														  series, spurs, tColor, visible, false);
					// setData gets an equal PlotInfo, including the four strings, and the spur
					// list.
					dataset.setData(series, 
									new PlotInfo(type, center, start, stop, step, aver, corr, ax, 
											  	 minLevel, maxLevel, minRef, maxRef, -1, automaticRanging, 
											  	 rbw, ts, swt, xLbl, yLblLO, yLbl, xLblTrans, date),
									spurLst); 
					dataset.setSpurData(spurs);
					dataset.setUnit(xUnit, lvlunit);
					dataset.setSpurHandling(useSpurs, spurThresh);
					dataset.getPlotInfo().aver = aver;
					dataset.getPlotInfo().corr = corr;
					dataset.setSmoothing(smoothing);
					dataset.setScaleFactor(scaleFactor);
					dataset.setShadowTrace(shadowTrace);
					dataset.setShowShadowTrace(showShadowTrace);
					
					//add to list
					synchronized (list) 
					{
						// Add under the list's lock.
						list.add(PlotFormatReader.convertOldDataset(panel, dataset));
					}
					usedColors.remove(tColor);
				}

				//updates the whole plot area, axes, markerlist and so on
				panel.refreshPlot();
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();

				stream.close();
			}
			catch (IOException e)
			{
				Log.w("Could not load plots correctly: "+e.getLocalizedMessage());
			}

		}

		/**
		 * Same as the version 28 reader. The new strings sit inside the dataset records, so the
		 * positions keep the same offset.
		 */
		public void loadWindowPositions(File f, PlotPanel panel)
		{
			DataInputStream stream = null;
			try { stream = new DataInputStream(new FileInputStream(f)); }
			catch (FileNotFoundException e)  { return ; }
			
			
			try
			{
				int count;
				StringBuffer buf;

				//version, number of datasets and axis units (ignored)
				int[] itemAxesView = {stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt()};
				
				//title
				count = stream.readInt(); 
				buf = new StringBuffer(); for (int j = 0; j < count; j++) buf.append(stream.readChar());
				
				boolean[] checkboxes = {stream.readBoolean(), stream.readBoolean(), stream.readBoolean(), stream.readBoolean(), 
										stream.readBoolean(), stream.readBoolean(), stream.readBoolean()};
				
				//x-axis
				count = stream.readInt();

				for (int i = 0; i < count; i++) stream.readChar();

				//y-axis
				count = stream.readInt();

				for (int i = 0; i < count; i++) stream.readChar();

				//axis scales, ranges and spur unit (ignored)
				Object[] unneededSettingsAxes = {stream.readInt(), stream.readInt(), stream.readBoolean(), stream.readDouble(),
												 stream.readDouble(), stream.readBoolean(), stream.readDouble(), stream.readDouble(), 
												 stream.readInt()};
				
				//window positions
				count = stream.readInt();

				// At most file length / 4 ints are accepted.
				PlotFormatReader.checkArraySize(count, f, 4);
				int[] positions = new int[count];

				//read them in
				for (int i = 0; i < count; i++) positions[i] = stream.readInt();

				//assign them as new window positions
				panel.getChartPanel().setWinPositions(positions);

				stream.close();
			}
			catch (IOException ex)
			{
				Log.exception(ex);
				Log.w("Could not load plots correctly: "+ex.getLocalizedMessage());
			}

		}
		
	}
	
	/**
	 * Throws IOException when count is negative or larger than the file could hold at elementSize
	 * bytes each; the callers' IOException handlers then report the failure. The bound uses the
	 * full file length, not the bytes left. Example: a 1000-byte file allows counts 0 to 250 for
	 * ints and 0 to 125 for doubles.
	 */
	private static void checkArraySize(int count, File f, int elementSize) throws IOException
	{
		if (count < 0 || count > f.length() / elementSize)
			throw new IOException("Invalid array size " + count + " in " + f.getName());
	}
	
    
    /**
     * Version 30 keeps the header of versions 27 to 29. Each dataset adds five strings, a second
     * scale factor, a temperature, two cable losses, a sensitivity and a calibration flag, plus
     * two values whose ratio is stored as jitterWebber. Each loaded color is also registered with
     * ColorManager.
     */
    private static class Loader_v30 implements Loader {

        private static final int version = 30;

        /**
         * Loads one version 30 file into pConfig, p and l.
         */
        @Override
        public void loadPlotFromFile(File f, Config.MainPlotConfig pConfig, PlotPanel p, Set<Color> set, List<PlotDataset2> l) {
            if (!newest(version))
                Log.d("Loader_v%d loading plot from %s", version, f.getName());
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new FileInputStream(f));
            } catch (FileNotFoundException e1) {
                return;
            }
            try {
                // Read into a local first, then compared with the constant.
                int mainVersion = dis.readInt();
                if (mainVersion != version) {
                    dis.close();
                    return;
                }
                // Plot count; it bounds the dataset loop.
                int nrPlots = dis.readInt();
                                
                pConfig.chart.x.unit = ISample.eUnit.getUnit(dis.readInt());
                pConfig.chart.y.unit = ISample.eUnit.getUnit(dis.readInt());
                		
                int sizeT = dis.readInt();
                StringBuffer strTitle = new StringBuffer();
                for (int j = 0; j < sizeT; j++)
                    strTitle.append(dis.readChar());
                pConfig.chart.title = strTitle.toString();
                
                dis.readBoolean(); // value not used
                pConfig.wLeg.vis = dis.readBoolean();
                dis.readBoolean(); // value not used
                pConfig.wMark.vis = dis.readBoolean();
                pConfig.wSpur.vis = dis.readBoolean();
                pConfig.wStat.vis = dis.readBoolean();
                pConfig.wDUT.vis = dis.readBoolean();
                            
                int sizeLbl = dis.readInt();
                pConfig.chart.x.lbl = "";
                for (int j = 0; j < sizeLbl; j++)
                    pConfig.chart.x.lbl += dis.readChar();    
                sizeLbl = dis.readInt();
                pConfig.chart.y.lbl = "";
                for (int j = 0; j < sizeLbl; j++)
                    pConfig.chart.y.lbl += dis.readChar();
                
                pConfig.chart.x.scale = ISample.eScale.getScale(dis.readInt());
                pConfig.chart.y.scale = ISample.eScale.getScale(dis.readInt());
                		
                boolean bRg = dis.readBoolean();
                Range rgX = new Range(dis.readDouble(), dis.readDouble());
                pConfig.chart.x.rgMin = (bRg) ? 0 : rgX.getLowerBound();
                pConfig.chart.x.rgMax = (bRg) ? 0 : rgX.getUpperBound();
                
                bRg = dis.readBoolean();
                Range rgY = new Range(dis.readDouble(), dis.readDouble());
    
                pConfig.chart.y.rgMin = (bRg) ? 0 : rgY.getLowerBound();
                pConfig.chart.y.rgMax = (bRg) ? 0 : rgY.getUpperBound();
                
                pConfig.spurUnit = ISample.eUnit.getUnit(dis.readInt());
                
                // Positions are read without a size check; the stored count alone sizes the array.
                int nrDocked = dis.readInt();
                // A negative count raises NegativeArraySizeException here.
                int[] winPos = new int[nrDocked];
                for (int k = 0; k < nrDocked; k++)
                    winPos[k] = dis.readInt();
                p.getChartPanel().setWinPositions(winPos);

                // Marker count; an existing list is cleared first.
                int nrMarkers = dis.readInt();
                if (p.getMarkers() != null)
                    p.clearMarkers();
                for (int k = 0; k < nrMarkers; k++) {
                    int markerNumber = dis.readInt();
                    double freq = dis.readDouble();
                    ISample.eUnit markerUnit = ISample.eUnit.getUnit(dis.readInt());
                    boolean isSynthMarker = dis.readBoolean();
                    Marker m = new Marker(freq, -1.0, markerUnit, isSynthMarker);
                    m.number = markerNumber;
                    p.getMarkers().add(m);
                }
                
                for (int k = 0; k < nrPlots; k++) {
                    sizeT = dis.readInt();
                    String title = "";
                    for (int j = 0; j < sizeT; j++)
                        title += dis.readChar();
                    sizeT = dis.readInt();
                    // Strings are read in the order title, comment, measUser, cableNr, extraInfo,
                    // but PlotInfo takes them as comment, cableNr, measUser, extraInfo.
                    String comment = "";
                    for (int j = 0; j < sizeT; j++)
                        comment += dis.readChar();
                    sizeT = dis.readInt();
                    String measUser = "";
                    for (int j = 0; j < sizeT; j++)
                        measUser += dis.readChar();
                    sizeT = dis.readInt();
                    String cableNr = "";
                    for (int j = 0; j < sizeT; j++)
                        cableNr += dis.readChar();
                    sizeT = dis.readInt();
                    String extraInfo = "";
                    for (int j = 0; j < sizeT; j++)
                        extraInfo += dis.readChar();
                    
                    int r = dis.readInt();
                    int g = dis.readInt();
                    int b = dis.readInt();
                    Color c = new Color(r, g, b);
                    // Read in the order freqMin, freqMax, nrSteps, powerFixed.
                    double freqMin = dis.readDouble();
                    double freqMax = dis.readDouble();
                    // The step count is stored as a double.
                    double nrSteps = dis.readDouble();
                    double powerFixed = dis.readDouble();
                    
                    // The unit name must match an eUnit constant.
                    String strPrim = dis.readUTF();
                    ISample.eUnit primUnit = ISample.eUnit.valueOf(strPrim);
                    
                    String strSec = dis.readUTF();
                    ISample.eUnit secUnit = ISample.eUnit.valueOf(strSec);
                    
                    int avFac = dis.readInt();
                    int corrFac = dis.readInt();
                    
                    boolean removeSpur = dis.readBoolean();
                    double spurThreshold = dis.readDouble();
                    double smoothingAlpha = dis.readDouble();
                    double scaleFactorPri = dis.readDouble();
                    // The primary factor goes to setScaleFactor; the secondary one fills the first
                    // PlotInfo value slot after the axes.
                    double scaleFactorSec = dis.readDouble();
                    
                    double dutTemp = dis.readDouble();
                    double lossCableA = dis.readDouble();
                    double lossCableB = dis.readDouble();
                    double sensitivity = dis.readDouble();
                    
                    // Calibration flag, passed to PlotInfo right after sensitivity.
                    boolean bCalibrated = dis.readBoolean();
                    double mechSWR = dis.readDouble();
                    double jitter = dis.readDouble();
                    // Plain division: jitter 2e-12 with mechSWR 4 gives 5e-13. A mechSWR of 0
                    // gives Infinity, or NaN if jitter is also 0.
                    double jitterWebber = jitter / mechSWR;
                    
                    String mtStr = dis.readUTF();
                    PlotDataset2.PlotMeasurementType mt = PlotDataset2.PlotMeasurementType.valueOf(mtStr);
                    
                    String refBoard = dis.readUTF();
                    // The board name must match a ReferenceBoard constant; Board.A is fixed.
                    Reference ref = new Reference(Reference.ReferenceBoard.valueOf(refBoard), ConnectionManager.Board.A);
                    long date = dis.readLong();
                    Date d = new Date(date);
                    
                    boolean bShowGraph = dis.readBoolean();

                    // Points under the dataset title.
                    XYSeries series = new XYSeries(title);
                    int num = dis.readInt();
                    for (int i = 0; i < num; i++)
                        series.add(new XYDataItem(dis.readDouble(), dis.readDouble()));
                    
                    XYSeries spurData = new XYSeries(title);
                    int num2 = dis.readInt();
                    for (int i = 0; i < num2; i++)
                        spurData.add(new XYDataItem(dis.readDouble(), dis.readDouble()));
                    
                    // Each spur record is a UTF string, which is dropped, followed by five
                    // doubles.
                    int nrSpurs = dis.readInt();
                    List<Spur> spurList = new ArrayList<>();
                    for (int i = 0; i < nrSpurs; i++) {
                        dis.readUTF(); // value not used
                        Spur spur = new Spur(dis.readDouble(), dis.readDouble(), dis.readDouble(), dis.readDouble(), dis.readDouble(), 0);
                        spurList.add(spur);
                    }
                    
                    boolean showShadowTrace = dis.readBoolean();
                    int numElements = dis.readInt();
                    // Null for a count of 0 or below.
                    double[] shadowData = numElements > 0 ? new double[numElements] : null;
                    for (int i = 0; i < numElements; i++)
                        shadowData[i] = dis.readDouble();
                    
                    APAxes apAxes = new APAxes(p.getCurrentAxes());
                    // PlotInfo order: powerFixed, freqMin, freqMax, nrSteps, the two counts and
                    // the axes. Then come scaleFactorSec, dutTemp, both losses, sensitivity,
                    // bCalibrated, mechSWR, jitterWebber, jitter and the four strings.
                    PlotDataset newPl = new PlotDataset(title, mt, ref, new PlotInfo(mt, powerFixed, freqMin, freqMax, nrSteps, avFac, corrFac, 
                            apAxes, scaleFactorSec, dutTemp, lossCableA, lossCableB, sensitivity, bCalibrated, mechSWR, jitterWebber, 
                            jitter, comment, cableNr, measUser, extraInfo, d), series, spurData, c, bShowGraph, false);
                    // setData with an equal PlotInfo and the spur list.
                    newPl.setData(series, new PlotInfo(mt, powerFixed, freqMin, freqMax, nrSteps, avFac, corrFac, apAxes, 
                            scaleFactorSec, dutTemp, lossCableA, lossCableB, sensitivity, bCalibrated, mechSWR, jitterWebber, 
                            jitter, comment, cableNr, measUser, extraInfo, d), spurList);
                    newPl.setSpurData(spurData);
                    newPl.setUnit(primUnit, secUnit);
                    newPl.setSpurHandling(removeSpur, spurThreshold);
                    newPl.getPlotInfo().aver = avFac;
                    newPl.getPlotInfo().corr = corrFac;
                    newPl.setSmoothing(smoothingAlpha);
                    newPl.setScaleFactor(scaleFactorPri);
                    newPl.setShadowTrace(shadowData);
                    newPl.setShowShadowTrace(showShadowTrace);
                    // The lock covers the conversion, the add, the ColorManager call and the row
                    // event.
                    synchronized (l) {
                        PlotDataset2 newPl2 = convertOldDataset(p, newPl);
                        l.add(newPl2);
                        // Registered with ColorManager inside the lock, before the row event.
                        ColorManager.addUsedColor(p, newPl.getColor());
                        p.getModel().fireTableRowsInserted(l.size() - 1, l.size() - 1);
                    }
                    // Color also removed from the caller's set.
                    set.remove(c);
                }
                p.refreshPlot();
                p.refreshRenderer();
                p.refreshAxes();
                p.refreshMarkerList();
                p.refreshPlot();
                dis.close();
            } catch (IOException e) {
                Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
            }
        }

        /**
         * Same skip sequence as versions 27 to 29, written with Object arrays whose elements are
         * read left to right.
         */
        @Override
        public void loadWindowPositions(File f, PlotPanel p) {
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new FileInputStream(f));
            } catch (FileNotFoundException e) {
                return;
            }
            try {
                // The four leading ints are skipped: number, plot count and two unit codes.
                @SuppressWarnings("unused")
                Object[] s2 = {dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt()};
                int sizeTitle = dis.readInt();
                for (int i = 0; i < sizeTitle; i++)
                    dis.readChar();
                @SuppressWarnings("unused")
                Object[] s3 = {dis.readBoolean(), dis.readBoolean(), dis.readBoolean(), dis.readBoolean(), 
                                            dis.readBoolean(), dis.readBoolean(), dis.readBoolean()};
                int sizeX = dis.readInt();
                for (int i = 0; i < sizeX; i++)
                    dis.readChar();
                int sizeY = dis.readInt();
                for (int i = 0; i < sizeY; i++)
                    dis.readChar();
                @SuppressWarnings("unused")
                Object[] s5 = {dis.readInt(), dis.readInt(), dis.readBoolean(), dis.readDouble(), dis.readDouble(),
                                            dis.readBoolean(), dis.readDouble(), dis.readDouble(), dis.readInt()};
                // Positions are read without a size check, as in loadPlotFromFile.
                int nrDocked = dis.readInt();
                int[] winPos = new int[nrDocked];
                for (int k = 0; k < nrDocked; k++)
                    winPos[k] = dis.readInt();
                p.getChartPanel().setWinPositions(winPos);

                dis.close();
            }
            catch (IOException e1) {
                Log.exception(e1);
                Log.w("Could not load plots correctly: " + e1.getLocalizedMessage());
            }
        }
    }
    
    /**
     * Version 50 files are object streams. After the number and the plot count,
     * PlotDataset2.readFromFile reads everything, so this loader sets no chart config and no
     * markers itself.
     */
    private static class Loader_v50 implements Loader {

        private static final int version = 50;

        /**
         * Writes the loading message, then delegates to loadPlots.
         */
        @Override
        public void loadPlotFromFile(File file, Config.MainPlotConfig conf, PlotPanel p, Set<Color> set, List<PlotDataset2> l) {
            if (!newest(version))
                Log.d("Loader_v%d loading plot from %s", version, file.getName());
            // The boolean result of loadPlots is not used here.
            loadPlots(file, conf, p, set, l);
        }
        
        @Override
        public void loadWindowPositions(File f, PlotPanel p) {}
        
        /**
         * Returns true after a full read, and false when the file cannot be opened, the number is
         * not 50, or an IOException occurs.
         */
        public boolean loadPlots(File plotFile, Config.MainPlotConfig conf, PlotPanel p, Set<Color> set, List<PlotDataset2> l) {
            ObjectInputStream ois = null;
            try {
                FileInputStream fis = new FileInputStream(plotFile);
                // Any exception while opening, including a file without an object-stream header,
                // is logged and ends the load with false.
                ois = new ObjectInputStream(fis);
            } catch (Exception e) {
                Log.exception(e);
                return false;
            }
            try {
                // readInt reads from the object stream's block data after the header.
                int mainVersion = ois.readInt();
                if (mainVersion != version) {
                    ois.close();
                    return false;
                }
                // Plot count passed on to readFromFile.
                int nrPlots = ois.readInt();
                // readFromFile appends to l while the list's lock is held.
                synchronized (l) {
                    PlotDataset2.readFromFile(p, ois, l, nrPlots);
                    // Walks every entry of l, including entries present before this call. Each
                    // pass removes that entry's color from set, registers it with ColorManager and
                    // reports row l.size() - 1.
                    for (PlotDataset2 pl : l) {
                        p.getModel().fireTableRowsInserted(l.size() - 1, l.size() - 1);
                        set.remove(pl.getColor());
                        ColorManager.addUsedColor(p, pl.getColor());
                    }
                }
                // Refreshes run once after the whole list is processed.
                p.refreshPlot();
                p.refreshRenderer();
                p.refreshAxes();
                p.refreshMarkerList();
                p.refreshPlot();
                ois.close();

            } catch (IOException e) {
                // An I/O error returns false after logging.
                Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
                return false;
            }
            return true;
        }
    }
    

    /**
     * Version 60 reads XML events from the reader loadPlotFromFile left after the VERSION element,
     * or from a new reader if none is stored. Top-level tags set chart settings. PLOT_DATASET_LIST
     * holds PLOT_DATASET elements, each turned straight into a PlotDataset2 without legacy
     * conversion.
     */
    private static class Loader_v60 implements Loader {

        private static final int version = 60;

        /**
         * Loads the XML chart settings and datasets into plotConfig, parent and plotDataList.
         */
        @Override
        public void loadPlotFromFile(File file, Config.MainPlotConfig plotConfig, PlotPanel parent, Set<Color> usedDataColors, List<PlotDataset2> plotDataList) {
            // The literal 60 is passed instead of the class constant; the value is the same.
            if (!PlotFormatReader.newest(60))
                Log.d("PlotDataset Loader_v%d loading dataset from %s", 60, file.getName());
            XMLEventReader reader;
            EndElement endElement = null;
            StartElement startElement;
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // The factory is used only when no stored reader exists.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            try {
                // The stored reader takes precedence, so the file argument is opened only when
                // loadPlotFromFile left no reader.
                if (xmlEventReader == null)
                    xmlEventReader = factory.createXMLEventReader(new FileReader(file));
                reader = xmlEventReader;
                String eName;

                // Main loop, one event per pass: start tags are dispatched by name, and end tags
                // are kept in endElement for the loop conditions.
                do {
                    XMLEvent event = reader.nextEvent();
                    // endElement is shared by every nested loop below; each inner loop leaves it
                    // set to the end tag that ended that loop.
                    if (event.isEndElement()) {
                        endElement = event.asEndElement();
                    } else if (event.isStartElement()) {
                        startElement = event.asStartElement();
                        // A null tag skips the switch and leads to the Log.w call at the end.
                        PlotXmlTag.PlotTags tag = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                        if (tag != null) {
                            switch (tag) {
                                case X_UNIT:
                                    // Value tags read the next event and use it only when it is
                                    // character data. An empty element yields an end event
                                    // instead, and the field keeps its value.
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        // Helper.parseEUnit gets the text and, as second argument,
                                        // the X_UNIT default converted with eUnit.valueOf.
                                        plotConfig.chart.x.unit = Helper.parseEUnit(event.asCharacters().getData(), ISample.eUnit.valueOf(PlotXmlTag.PlotTags.X_UNIT.defaultValue));
                                    }
                                    break;
                                case Y_UNIT:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.chart.y.unit = Helper.parseEUnit(event.asCharacters().getData(), ISample.eUnit.valueOf(PlotXmlTag.PlotTags.Y_UNIT.defaultValue));
                                    }
                                    break;
                                case TITLE:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        // The title is taken from the single character event after
                                        // the start tag.
                                        plotConfig.chart.title = event.asCharacters().getData();
                                    }
                                    break;
                                case SHOW_LEGEND:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        // Each window flag is parsed with the tag's default
                                        // converted by Boolean.parseBoolean as second argument.
                                        plotConfig.wLeg.vis = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_LEGEND.defaultValue));
                                    }
                                    break;
                                case SHOW_MARKER_LIST:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.wMark.vis = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_MARKER_LIST.defaultValue));
                                    }
                                    break;
                                case SHOW_SPUR_LIST:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.wSpur.vis = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_SPUR_LIST.defaultValue));
                                    }
                                    break;
                                case SHOW_STATISTICS:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.wStat.vis = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_STATISTICS.defaultValue));
                                    }
                                    break;
                                case SHOW_BASIC_INFO:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.wDUT.vis = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_BASIC_INFO.defaultValue));
                                    }
                                    break;
                                case X_LABEL:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.chart.x.lbl = event.asCharacters().getData();
                                    }
                                    break;
                                case X_SCALE:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.chart.x.scale = Helper.parseEScale(event.asCharacters().getData(), ISample.eScale.valueOf(PlotXmlTag.PlotTags.X_SCALE.defaultValue));
                                    }
                                    break;
                                case X_RANGE:
                                    // Both bounds start at 0 and auto at false, so a missing child
                                    // leaves that value at its start.
                                    double
                                            upper = 0,
                                            lower = 0;
                                    boolean auto = false;
                                    // Inner loop over the X_RANGE children until the X_RANGE end
                                    // tag.
                                    do {
                                        event = reader.nextEvent();
                                        if (event.isEndElement()) {
                                            endElement = event.asEndElement();
                                        } else if (event.isStartElement()) {
                                            startElement = event.asStartElement();
                                            eName = startElement.getName().getLocalPart();
                                            // Children are looked up by name; only the auto flag
                                            // and the two bounds change a variable.
                                            switch (PlotXmlTag.PlotTags.getTagByString(eName)) {
                                                case X_AUTO_RANGE:
                                                    event = reader.nextEvent();
                                                    if (event.isCharacters()) {
                                                        auto = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.X_AUTO_RANGE.defaultValue));
                                                    }
                                                    break;
                                                case X_RANGE_MIN:
                                                    event = reader.nextEvent();
                                                    if (event.isCharacters()) {
                                                        lower = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.X_RANGE_MIN.defaultValue));
                                                    }
                                                    break;
                                                case X_RANGE_MAX:
                                                    event = reader.nextEvent();
                                                    if (event.isCharacters()) {
                                                        upper = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.X_RANGE_MIN.defaultValue));
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.X_RANGE.toString()));
                                    // Bounds are ordered with min and max, so swapped values still
                                    // give a valid range. Example: a stored minimum of 1e6 and
                                    // maximum of 1e3 set rgMin to 1000 and rgMax to 1000000.
                                    plotConfig.chart.x.rgMin = auto ? 0.0 : Math.min(upper, lower);
                                    plotConfig.chart.x.rgMax = auto ? 0.0 : Math.max(upper, lower);
                                    break;
                                case Y_LABEL:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.chart.y.lbl = event.asCharacters().getData();
                                    }
                                    break;
                                case Y_SCALE:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.chart.y.scale = Helper.parseEScale(event.asCharacters().getData(), ISample.eScale.valueOf(PlotXmlTag.PlotTags.Y_SCALE.defaultValue));
                                    }
                                    break;
                                case Y_RANGE:
                                    // Locals declared in the X_RANGE case are in scope for the
                                    // whole switch block but are not definitely assigned when
                                    // control jumps to this case, so they are assigned again here.
                                    upper = 0;
                                    lower = 0;
                                    auto = false;
                                    // Same inner-loop shape as X_RANGE, ending at the Y_RANGE end
                                    // tag.
                                    do {
                                        event = reader.nextEvent();
                                        if (event.isEndElement()) {
                                            endElement = event.asEndElement();
                                        } else if (event.isStartElement()) {
                                            startElement = event.asStartElement();
                                            eName = startElement.getName().getLocalPart();
                                            switch (PlotXmlTag.PlotTags.getTagByString(eName)) {
                                                case Y_AUTO_RANGE:
                                                    event = reader.nextEvent();
                                                    if (event.isCharacters()) {
                                                        auto = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.Y_AUTO_RANGE.defaultValue));
                                                    }
                                                    break;
                                                case Y_RANGE_MIN:
                                                    event = reader.nextEvent();
                                                    if (event.isCharacters()) {
                                                        lower = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.Y_RANGE_MIN.defaultValue));
                                                    }
                                                    break;
                                                case Y_RANGE_MAX:
                                                    event = reader.nextEvent();
                                                    if (event.isCharacters()) {
                                                        upper = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.Y_RANGE_MIN.defaultValue));
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.Y_RANGE.toString()));
                                    // The bounds are not reordered here. Range requires lower <=
                                    // upper and throws IllegalArgumentException otherwise.
                                    Range yRange = new Range(lower, upper);
                                    plotConfig.chart.y.rgMin = auto ? 0.0 : yRange.getLowerBound();
                                    plotConfig.chart.y.rgMax = auto ? 0.0 : yRange.getUpperBound();
                                    break;
                                case SPUR_UNIT:
                                    event = reader.nextEvent();
                                    if (event.isCharacters()) {
                                        plotConfig.spurUnit = Helper.parseEUnit(event.asCharacters().getData(), ISample.eUnit.valueOf(PlotXmlTag.PlotTags.SPUR_UNIT.defaultValue));
                                    }
                                    break;
                                // Every dataset of the list is read inside this case before the
                                // outer loop continues.
                                case PLOT_DATASET_LIST:
                                    // index holds the INDEX attribute of the dataset being read.
                                    int index;
                                    // Counts closed PLOT_DATASET elements from -1, so the first
                                    // close makes it 0. A dataset ends when its close makes this
                                    // count equal its INDEX, so indices must run 0, 1, 2 in
                                    // document order.
                                    int datLst = -1;
                                    do {
                                        event = reader.nextEvent();
                                        if (event.isEndElement()) {
                                            endElement = event.asEndElement();
                                        } else if (event.isStartElement()) {
                                            startElement = event.asStartElement();
                                            // Only PLOT_DATASET start tags begin a dataset; other
                                            // start tags at this level are passed over.
                                            if (startElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.PLOT_DATASET.toString())) {
                                                // getAttributeByName returns null when the element
                                                // has no INDEX attribute, so every PLOT_DATASET
                                                // needs one for getValue to succeed.
                                                index = Helper.parseInt(startElement.getAttributeByName(new QName(PlotXmlTag.PlotTags.INDEX.toString())).getValue(),
                                                        Integer.parseInt(PlotXmlTag.PlotTags.INDEX.defaultValue));
                                                String name = "";
                                                String
                                                    devSerial = null,
                                                    devDesc = null,
                                                    devFWVer = null,
                                                    guiVer = null;
                                                Color lineColor = null;
                                                // Values for tags a dataset leaves out: most numbers
                                                // 0.0, offsetLow 10, offsetUp and manualFreq 1E08.
                                                double
                                                    foi = 0.0,
                                                    poi = 0.0,
                                                    gain = 0.0,
                                                    fBW = 0.0,
                                                    spurMargin = 0.0,
                                                    smoothingAperture = 0.0,
                                                    scaleFactorInDB = 0.0,
                                                    kPhiA = 0.0,
                                                    kPhiB = 0.0,
                                                    sensA = 0.0,
                                                    sensB = 0.0,
                                                    measurementTime = 0.0,
                                                    pRate = 0.0,
                                                    dCycle = 0.0,
                                                    offsetLow = 10.0,
                                                    offsetUp = 1E08,
                                                    manualFreq = 1E08;
                                                // data_size is shared by the point data, the spur
                                                // data and the shadow size tags; the last one read
                                                // wins.
                                                int
                                                    nAver = 0,
                                                    nCorr = 0,
                                                    data_size = 0;
                                                boolean
                                                    showSpur = false,
                                                    isPulsed = false,
                                                    show = false,
                                                    showShadow = false;
                                                PlotDataset2.PlotMeasurementType type = null;
                                                ArrayList<Spur2> spurs = null;
                                                double[] shadowTraceData = null, xAxisValues = null, yAxisValues = null;
                                                // Nine entries, each 1 until a SAMP_RES child with
                                                // that index replaces it.
                                                int[] samplePoints = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1};// [i] how many pts for i-th freq range
                                                // Starting values for range and reference mode when
                                                // the dataset lacks those tags.
                                                SignalPanel.FrequencyRange sampleRange = SignalPanel.FrequencyRange.AUTO;
                                                APDevice.ReferenceMode refMode = APDevice.ReferenceMode.INTERNAL_STANDARD;
                                                Config.RefChannelConfig refChannel1 = new Config.RefChannelConfig();
                                                Config.RefChannelConfig refChannel2 = new Config.RefChannelConfig();
                                                Config.SupTypConfig dutPwrConfig1 = new Config.SupTypConfig();
                                                Config.SupTypConfig dutPwrConfig2 = new Config.SupTypConfig();
                                                Config.SupTypConfig dutPwrConfigT = new Config.SupTypConfig();
                                                // series stays null unless a DATA_TEMP element
                                                // appears.
                                                XYSeries series = null;
                                                Reference ref = null;
                                                Date date = null;
                                                // Per-dataset loop: reads children until this
                                                // dataset's own PLOT_DATASET end tag.
                                                do {
                                                    event = reader.nextEvent();
                                                    if (event.isEndElement()) {
                                                        endElement = event.asEndElement();
                                                        // Every PLOT_DATASET end raises datLst by one, so
                                                        // the loop condition below can match it against
                                                        // index.
                                                        if (endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.PLOT_DATASET.toString())) {
                                                            datLst++;
                                                        }
                                                    } else if (event.isStartElement()) {
                                                        startElement = event.asStartElement();
                                                        eName = startElement.getName().getLocalPart();
                                                        switch (PlotXmlTag.PlotTags.getTagByString(eName)) {
                                                            case DATA_NAME:
                                                                // Gathers every consecutive character event, since a
                                                                // parser may deliver one text node in several
                                                                // pieces. The loop stops at the first event that is
                                                                // not text.
                                                                for (event = reader.nextEvent(); event.isCharacters(); event = reader.nextEvent()) {
                                                                    name += event.asCharacters().getData();
                                                                }
                                                                // Placeholders for angle brackets become the
                                                                // characters again; see checkForUnsupportedChars.
                                                                name = checkForUnsupportedChars(name);
                                                                break;
                                                            // Device and version strings stay null when absent.
                                                            case DEV_SERIAL:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    devSerial = event.asCharacters().getData();
                                                                }
                                                                break;
                                                            case DEV_DESC:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    devDesc = event.asCharacters().getData();
                                                                }
                                                                break;
                                                            case DEV_FW:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    devFWVer = event.asCharacters().getData();
                                                                }
                                                                break;
                                                            case GUI_V:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    guiVer = event.asCharacters().getData();
                                                                }
                                                                break;
                                                            case DATA_COLOR:
                                                                // Components missing from the document stay 0, and a
                                                                // child whose index is outside 0 to 2 is ignored.
                                                                int[] clr = new int[3];
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        // Each color child needs an INDEX attribute.
                                                                        int colorIndex = Helper.parseInt(startElement.getAttributeByName(new QName(PlotXmlTag.PlotTags.INDEX.toString())).getValue(),
                                                                                Integer.parseInt(PlotXmlTag.PlotTags.INDEX.defaultValue));
                                                                        event = reader.nextEvent();
                                                                        if (event.isCharacters() && colorIndex >= 0 && colorIndex < clr.length) {
                                                                            clr[colorIndex] = Helper.parseInt(event.asCharacters().getData(), Integer.parseInt(PlotXmlTag.PlotTags.COLOR.defaultValue));
                                                                        }

                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.DATA_COLOR.toString()));
                                                                // Example: components 255, 128 and 0 give Color(255,
                                                                // 128, 0). Color throws IllegalArgumentException for
                                                                // a component above 255 or below 0.
                                                                lineColor = new Color(clr[0], clr[1], clr[2]);
                                                                break;
                                                            case CARRIER_FREQUENCY: // FOI
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    // Parsed with Helper.parseDouble and the tag's
                                                                    // default as second argument.
                                                                    foi = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.CARRIER_FREQUENCY.defaultValue));
                                                                }
                                                                break;
                                                            case POWER: // POI
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    poi = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.POWER.defaultValue));
                                                                }
                                                                break;
                                                            case IF_GAIN: // GAIN
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    gain = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.IF_GAIN.defaultValue));
                                                                }
                                                                break;
                                                            case F_BW: // FILTER BANDWIDTH
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    fBW = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.F_BW.defaultValue));
                                                                }
                                                                break;
                                                            case X_UNIT:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    Helper.parseEUnit(event.asCharacters().getData(), ISample.eUnit.valueOf(PlotXmlTag.PlotTags.X_UNIT.defaultValue));// value not used
                                                                }
                                                                break;
                                                            case Y_UNIT:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    Helper.parseEUnit(event.asCharacters().getData(), ISample.eUnit.valueOf(PlotXmlTag.PlotTags.X_UNIT.defaultValue));// value not used
                                                                }
                                                                break;
                                                            /* SAMPLER SETUP */
                                                            case N_AVER:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    // Counts parsed with Helper.parseInt and
                                                                    // Integer.parseInt of the tag default; a default
                                                                    // that is not an integer raises
                                                                    // NumberFormatException, caught at the end.
                                                                    nAver = Helper.parseInt(event.asCharacters().getData(), Integer.parseInt(PlotXmlTag.PlotTags.N_AVER.defaultValue));
                                                                }
                                                                break;
                                                            case N_CORR:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    nCorr = Helper.parseInt(event.asCharacters().getData(), Integer.parseInt(PlotXmlTag.PlotTags.N_CORR.defaultValue));
                                                                }
                                                                break;
                                                            case SHOW_SPUR:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    showSpur = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_SPUR.defaultValue));
                                                                }
                                                                // falls through to SPUR_MARGIN
                                                            case SPUR_MARGIN:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    spurMargin = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SPUR_MARGIN.defaultValue));
                                                                }
                                                                break;
                                                            case SMOOTHING_APERTURE:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    smoothingAperture = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SMOOTHING_APERTURE.defaultValue));
                                                                }
                                                                break;
                                                            case SCALE_FACTOR_IN_DB:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    scaleFactorInDB = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble((PlotXmlTag.PlotTags.SCALE_FACTOR_IN_DB.defaultValue)));
                                                                }
                                                                break;
                                                            // sensor correction
                                                            case K_PHI_A:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    kPhiA = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.K_PHI_A.defaultValue));
                                                                }
                                                                break;
                                                            case K_PHI_B:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    kPhiB = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.K_PHI_B.defaultValue));
                                                                }
                                                                break;
                                                            case SENS_A:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    sensA = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SENS_A.defaultValue));
                                                                }
                                                                break;
                                                            case SENS_B:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    sensB = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SENS_B.defaultValue));
                                                                }
                                                                break;
                                                            // measurement parameters
                                                            case MEASUREMENT_TIME:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    measurementTime = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.MEASUREMENT_TIME.defaultValue));
                                                                }
                                                                break;
                                                            // pulse parameters
                                                            case PULSED:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    // Pulse flag, passed to MeasurementInfo with the
                                                                    // rate, the derived tPer and the duty cycle.
                                                                    isPulsed = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.PULSED.defaultValue));
                                                                }
                                                                break;
                                                            case PULSE_RATE:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    pRate = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.PULSE_RATE.defaultValue));
                                                                }
                                                                break;
                                                            case DUTY_CYCLE:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    dCycle = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.DUTY_CYCLE.defaultValue));
                                                                }
                                                                break;
                                                            /* METADATA */
                                                            case TYPE:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    // Helper.parseMeasurementType gets the text and the
                                                                    // TYPE default converted with valueOfDesc.
                                                                    type = Helper.parseMeasurementType(event.asCharacters().getData(), PlotDataset2.PlotMeasurementType.valueOfDesc(PlotXmlTag.PlotTags.TYPE.defaultValue));
                                                                }
                                                                break;
                                                            case REF: // Reference type
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    // Each dataset gets a Reference on Board.A for the
                                                                    // parsed board.
                                                                    ref = new Reference(Helper.parseReferenceBoard(event.asCharacters().getData(), Reference.ReferenceBoard.valueOf(PlotXmlTag.PlotTags.REF.defaultValue)), ConnectionManager.Board.A);
                                                                }
                                                                break;
                                                            case TIME_STAMP:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    // Milliseconds since the epoch; without TIME_STAMP,
                                                                    // date stays null for MeasurementInfo.
                                                                    date = new Date(Helper.parseLong(event.asCharacters().getData(), Long.parseLong(PlotXmlTag.PlotTags.TIME_STAMP.defaultValue)));
                                                                }
                                                                break;
                                                            case SHOW:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    show = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW.defaultValue));
                                                                }
                                                                break;
                                                            /* USER SETUP */
                                                            case MANUAL_FREQ:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    // Manual frequency, passed to MeasurementInfo after
                                                                    // the sample range.
                                                                    manualFreq = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.MANUAL_FREQ.defaultValue));
                                                                }
                                                                break;
                                                            case OFFSET_LOW:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    offsetLow = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.DUTY_CYCLE.defaultValue));
                                                                }
                                                                break;
                                                            case OFFSET_UP:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    offsetUp = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.DUTY_CYCLE.defaultValue));
                                                                }
                                                                break;
                                                            case SAMP_RES:
                                                                // Each SAMP_RES child carries an INDEX attribute;
                                                                // its value lands in samplePoints when the index is
                                                                // within 0 to 8.
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        // An INDEX attribute is needed on every SAMP_RES
                                                                        // child.
                                                                        int resIndex = Helper.parseInt(startElement.getAttributeByName(new QName(PlotXmlTag.PlotTags.INDEX.toString())).getValue(),
                                                                                Integer.parseInt(PlotXmlTag.PlotTags.INDEX.defaultValue));
                                                                        event = reader.nextEvent();
                                                                        if (event.isCharacters() && resIndex >= 0 && resIndex < samplePoints.length) {
                                                                            samplePoints[resIndex] = Helper.parseInt(event.asCharacters().getData(), Integer.parseInt(PlotXmlTag.PlotTags.SAMP_RES_FACT_N.defaultValue));
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.SAMP_RES.toString()));
                                                                break;
                                                            case FREQ_RANGE:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    // The frequency range text gets the same placeholder
                                                                    // replacement as the name before lookup.
                                                                    sampleRange = SignalPanel.FrequencyRange.getFrequencyRangeByString(checkForUnsupportedChars(event.asCharacters().getData()));
                                                                }
                                                                break;
                                                            case REF_MODE:
                                                                event = reader.nextEvent();
                                                                if (event.isCharacters()) {
                                                                    // Reference mode looked up by its stored string.
                                                                    refMode = APDevice.ReferenceMode.getReferenceModeByString(event.asCharacters().getData());
                                                                }
                                                                break;
                                                            case CHAN_1:
                                                                // CHAN_1 and CHAN_2 fill separate RefChannelConfig
                                                                // objects from the same three child tags.
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        PlotXmlTag.PlotTags t = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                        switch (t) {
                                                                            case SENS_EX:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    refChannel1.sensEx = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SENS_EX.defaultValue));
                                                                                }
                                                                                break;
                                                                            case TR_LOW:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    refChannel1.lTRg = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.TR_LOW.defaultValue));
                                                                                }
                                                                                break;
                                                                            case TR_UP:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    refChannel1.uTRg = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.TR_UP.defaultValue));
                                                                                }
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.CHAN_1.toString()));
                                                                break;
                                                            case CHAN_2:
                                                                // Same child tags as CHAN_1, written into
                                                                // refChannel2.
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        PlotXmlTag.PlotTags t = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                        switch (t) {
                                                                            case SENS_EX:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    refChannel2.sensEx = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SENS_EX.defaultValue));
                                                                                }
                                                                                break;
                                                                            case TR_LOW:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    refChannel2.lTRg = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.TR_LOW.defaultValue));
                                                                                }
                                                                                break;
                                                                            case TR_UP:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    refChannel2.uTRg = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.TR_UP.defaultValue));
                                                                                }
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.CHAN_2.toString()));
                                                                break;
                                                            /* DUT setup */
                                                            case SUP_1:
                                                                // SUP_1, SUP_2 and DUT_TUNE each fill their own
                                                                // SupTypConfig. All three read status and voltage;
                                                                // the first two also read current.
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        PlotXmlTag.PlotTags t = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                        switch (t) {
                                                                            case SUP_STATUS:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfig1.stat = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SUP_STATUS.defaultValue));
                                                                                }
                                                                                break;
                                                                            case SUP_VOLTAGE:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfig1.volt = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SUP_VOLTAGE.defaultValue));
                                                                                }
                                                                                break;
                                                                            case SUP_CURRENT:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfig1.curr = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SUP_CURRENT.defaultValue));
                                                                                }
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.SUP_1.toString()));
                                                                break;
                                                            case SUP_2:
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        PlotXmlTag.PlotTags t = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                        switch (t) {
                                                                            case SUP_STATUS:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfig2.stat = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SUP_STATUS.defaultValue));
                                                                                }
                                                                                break;
                                                                            case SUP_VOLTAGE:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfig2.volt = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SUP_VOLTAGE.defaultValue));
                                                                                }
                                                                                break;
                                                                            case SUP_CURRENT:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfig2.curr = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SUP_CURRENT.defaultValue));
                                                                                }
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.SUP_2.toString()));
                                                                break;
                                                            // DUT_TUNE reads only status and voltage into
                                                            // dutPwrConfigT.
                                                            case DUT_TUNE:
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        PlotXmlTag.PlotTags t = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                        switch (t) {
                                                                            case SUP_STATUS:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfigT.stat = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SUP_STATUS.defaultValue));
                                                                                }
                                                                                break;
                                                                            case SUP_VOLTAGE:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    dutPwrConfigT.volt = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.SUP_VOLTAGE.defaultValue));
                                                                                }
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.DUT_TUNE.toString()));
                                                                break;
                                                            // DATA ARRAYS
                                                            case DATA_TEMP:
                                                                // DATA_TEMP holds DATA_SIZE and the two Base64
                                                                // arrays. The series is built only after its end
                                                                // tag, when all three are known.
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        PlotXmlTag.PlotTags t = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                        switch (t) {
                                                                            case DATA_SIZE:
                                                                                event = reader.nextEvent();
                                                                                if (event.isCharacters()) {
                                                                                    data_size = Helper.parseInt(event.asCharacters().getData(), Integer.parseInt(PlotXmlTag.PlotTags.DATA_SIZE.defaultValue));
                                                                                }
                                                                                break;
                                                                            case X_AXIS:
                                                                                event = reader.nextEvent();  // fetch all data
                                                                                // Split text events are joined before decoding,
                                                                                // since the Base64 text must be decoded as a whole.
                                                                                String contents = "";
                                                                                while (event.isCharacters()) {
                                                                                    contents += event.asCharacters().getData();
                                                                                    event = reader.nextEvent();
                                                                                }
                                                                                // deserializeData returns null when decoding fails,
                                                                                // which gives an empty series below.
                                                                                xAxisValues = deserializeData(contents);
                                                                                break;
                                                                            case Y_AXIS:
                                                                                event = reader.nextEvent();
                                                                                contents = "";
                                                                                while (event.isCharacters()) {
                                                                                    contents += event.asCharacters().getData();
                                                                                    event = reader.nextEvent();
                                                                                }
                                                                                yAxisValues = deserializeData(contents);
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.DATA_TEMP.toString()));
                                                                // These arrays and data_size are shared with the
                                                                // spur and shadow cases below, so the series is
                                                                // built here, before a later tag can overwrite them.
                                                                series = new XYSeries(name);
                                                                // Example: DATA_SIZE 500 with 500 x values and 498 y
                                                                // values gives 498 points. A missing or undecodable
                                                                // array gives an empty series.
                                                                int itemCount = (xAxisValues == null || yAxisValues == null) ? 0
                                                                        : Math.min(data_size, Math.min(xAxisValues.length, yAxisValues.length));
                                                                for (int i = 0; i < itemCount; ++i) {
                                                                    series.add(new XYDataItem(xAxisValues[i], yAxisValues[i]));
                                                                }
                                                                break;
                                                            case SPUR_LIST:
                                                                // A SPUR_LIST element replaces any spur list read
                                                                // earlier for this dataset.
                                                                spurs = new ArrayList<>();
                                                                // Counts closed SPUR elements from -1 and is matched
                                                                // against spurIndex, the same way datLst is matched
                                                                // against the dataset index.
                                                                int spurInt = -1;
                                                                do {
                                                                    event = reader.nextEvent();
                                                                    if (event.isEndElement()) {
                                                                        endElement = event.asEndElement();
                                                                    } else if (event.isStartElement()) {
                                                                        startElement = event.asStartElement();
                                                                        // Only SPUR start tags begin a spur record.
                                                                        if (startElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.SPUR.toString())) {
                                                                            double sprAll = 0.0;
                                                                            double sprFq = 0.0;
                                                                            double sprPower = 0.0;
                                                                            double dbcPhzVal = 0.0;
                                                                            double dbcVal = 0.0;
                                                                            double[][] spurPlot = null;
                                                                            // Each SPUR needs an INDEX attribute, because
                                                                            // getAttributeByName gives null without it.
                                                                            int spurIndex = Helper.parseInt(startElement.getAttributeByName(new QName(PlotXmlTag.PlotTags.INDEX.toString())).getValue(),
                                                                                    Integer.parseInt(PlotXmlTag.PlotTags.INDEX.defaultValue));
                                                                            // Per-spur loop, ending at the SPUR end tag whose
                                                                            // count matches spurIndex.
                                                                            do {
                                                                                event = reader.nextEvent();
                                                                                if (event.isEndElement()) {
                                                                                    endElement = event.asEndElement();
                                                                                    if (endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.SPUR.toString())) {
                                                                                        spurInt++;
                                                                                    }
                                                                                } else if (event.isStartElement()) {
                                                                                    startElement = event.asStartElement();
                                                                                    PlotXmlTag.PlotTags t = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                                    switch (t) {
                                                                                        case FREQ:
                                                                                            event = reader.nextEvent();
                                                                                            if (event.isCharacters()) {
                                                                                                sprFq = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.FREQ.defaultValue));
                                                                                            }
                                                                                            break;
                                                                                        case THRESH:
                                                                                            event = reader.nextEvent();
                                                                                            if (event.isCharacters()) {
                                                                                                sprAll = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.THRESH.defaultValue));
                                                                                            }
                                                                                            break;
                                                                                        case REP_VALUE:
                                                                                            event = reader.nextEvent();
                                                                                            if (event.isCharacters()) {
                                                                                                sprPower = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.REP_VALUE.defaultValue));
                                                                                            }
                                                                                            break;
                                                                                        case DBCPHZ_VAL:
                                                                                            event = reader.nextEvent();
                                                                                            if (event.isCharacters()) {
                                                                                                dbcPhzVal = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.DBCPHZ_VAL.defaultValue));
                                                                                            }
                                                                                            break;
                                                                                        case DBC_VAL:
                                                                                            event = reader.nextEvent();
                                                                                            if (event.isCharacters()) {
                                                                                                dbcVal = Helper.parseDouble(event.asCharacters().getData(), Double.parseDouble(PlotXmlTag.PlotTags.DBC_VAL.defaultValue));
                                                                                            }
                                                                                            break;
                                                                                        case DBCPHZ_TEMP:
                                                                                            // DBCPHZ_TEMP reuses data_size, xAxisValues and
                                                                                            // yAxisValues from the dataset scope, and spurPlot
                                                                                            // then refers to these two arrays.
                                                                                            do {
                                                                                                event = reader.nextEvent();
                                                                                                if (event.isEndElement()) {
                                                                                                    endElement = event.asEndElement();
                                                                                                } else if (event.isStartElement()) {
                                                                                                    startElement = event.asStartElement();
                                                                                                    PlotXmlTag.PlotTags t1 = PlotXmlTag.PlotTags.getTagByString(startElement.getName().getLocalPart());
                                                                                                    switch (t1) {
                                                                                                        case DATA_SIZE:
                                                                                                            event = reader.nextEvent();
                                                                                                            if (event.isCharacters()) {
                                                                                                                data_size = Helper.parseInt(event.asCharacters().getData(), Integer.parseInt(PlotXmlTag.PlotTags.DATA_SIZE.defaultValue));
                                                                                                            }
                                                                                                            break;
                                                                                                        case X_AXIS:
                                                                                                            event = reader.nextEvent();  // fetch all data
                                                                                                            String contents = "";
                                                                                                            while (event.isCharacters()) {
                                                                                                                contents += event.asCharacters().getData();
                                                                                                                event = reader.nextEvent();
                                                                                                            }
                                                                                                            xAxisValues = deserializeData(contents);
                                                                                                            break;
                                                                                                        case Y_AXIS:
                                                                                                            event = reader.nextEvent();
                                                                                                            contents = "";
                                                                                                            while (event.isCharacters()) {
                                                                                                                contents += event.asCharacters().getData();
                                                                                                                event = reader.nextEvent();
                                                                                                            }
                                                                                                            yAxisValues = deserializeData(contents);
                                                                                                            break;
                                                                                                        default:
                                                                                                            break;
                                                                                                    }
                                                                                                }
                                                                                            } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.DBCPHZ_TEMP.toString()));
                                                                                            // Row 0 holds the x values and row 1 the y values.
                                                                                            spurPlot = new double[][]{xAxisValues, yAxisValues};
                                                                                            break;
                                                                                        default:
                                                                                            break;
                                                                                    }
                                                                                }
                                                                            } while (!(endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.SPUR.toString()) && spurIndex == spurInt));
                                                                            // The spur window comes from the first and last x
                                                                            // value of its DBCPHZ_TEMP data. Example: x values
                                                                            // 990, 1000, 1010 give bounds 990 and 1010. A SPUR
                                                                            // needs DBCPHZ_TEMP with at least one x value for
                                                                            // these reads.
                                                                            final double lowBnd = spurPlot[0][0];
                                                                            final double upBnd = spurPlot[0][spurPlot[0].length - 1];
                                                                            // The THRESH value fills both threshold slots, and
                                                                            // REP_VALUE goes in the ninth.
                                                                            spurs.add(new Spur2(spurIndex, lowBnd, sprFq, upBnd, dbcVal, dbcPhzVal, sprAll, sprAll, sprPower, spurPlot));
                                                                        }
                                                                    }
                                                                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.SPUR_LIST.toString()));
                                                                break;
                                                            case SHOW_SHADOW:
                                                                event = reader.nextEvent();  // fetch SHOW_SHADOW
                                                                if (event.isCharacters()) {
                                                                    // Shadow visibility flag, passed to PlotSetup.
                                                                    showShadow = Helper.parseBoolean(event.asCharacters().getData(), Boolean.parseBoolean(PlotXmlTag.PlotTags.SHOW_SHADOW.defaultValue));
                                                                }
                                                                break;
                                                            case SHADOW_SIZE:
                                                                event = reader.nextEvent();  // fetch shadow size
                                                                if (event.isCharacters()) {
                                                                    // The shadow count is written to the shared
                                                                    // data_size.
                                                                    data_size = Helper.parseInt(event.asCharacters().getData(), Integer.parseInt(PlotXmlTag.PlotTags.SHADOW_SIZE.defaultValue));
                                                                }
                                                                break;
                                                            case SHADOW_TRACE_DATA:
                                                                event = reader.nextEvent();  // fetch shadow data
                                                                // Text events are joined as for the point arrays.
                                                                String contents = "";
                                                                while (event.isCharacters()) {
                                                                    contents += event.asCharacters().getData();
                                                                    event = reader.nextEvent();
                                                                }
                                                                // Empty SHADOW_TRACE_DATA leaves shadowTraceData
                                                                // null instead of decoding an empty string.
                                                                if (contents.length() > 0) {
                                                                    shadowTraceData = deserializeData(contents);
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }

                                                } while (!(endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.PLOT_DATASET.toString()) && index == datLst));
                                                // tPer = dCycle / pRate in floating point. Example:
                                                // dCycle 0.2 and pRate 1000 give 0.0002. With both
                                                // left at 0 the result is NaN, and a zero pRate with
                                                // a nonzero dCycle gives Infinity.
                                                double tPer = dCycle / pRate;
                                                // A copy of the panel's current axes, since the
                                                // document holds none.
                                                APAxes a = new APAxes(parent.getCurrentAxes());
                                                // MeasurementInfo gathers the values read for this
                                                // dataset in the constructor's order, including
                                                // samplePoints, both reference channels and the
                                                // three supply configs.
                                                PlotDataset2.MeasurementInfo mInfo = new PlotDataset2.MeasurementInfo(type, ref, offsetLow, offsetUp, refMode,
                                                        samplePoints, sampleRange, manualFreq, refChannel1, refChannel2,
                                                        dutPwrConfig1, dutPwrConfig2, dutPwrConfigT,
                                                        isPulsed, pRate,
                                                        tPer, dCycle,
                                                        nAver, nCorr, fBW, foi, poi, kPhiA, kPhiB, sensA, sensB, gain, measurementTime, date,
                                                        devSerial, devFWVer, devDesc, guiVer);
                                                // PlotSetup takes name, axes copy, color,
                                                // visibility, smoothing, shift and spur display
                                                // values; both false arguments are constants.
                                                PlotDataset2.PlotSetup vis = new PlotDataset2.PlotSetup(name,
                                                        a,
                                                        lineColor, show, false,
                                                        smoothingAperture,
                                                        scaleFactorInDB, showShadow, false,
                                                        showSpur,
                                                        spurMargin);
                                                // Built directly, without legacy conversion; spurs
                                                // stays null when the dataset has no SPUR_LIST.
                                                PlotDataset2 plot = new PlotDataset2(parent, series, shadowTraceData, mInfo, vis, spurs);
                                                // The shift is set again after construction, with
                                                // the same scaleFactorInDB that PlotSetup received.
                                                plot.setShiftDB(scaleFactorInDB);

                                                // Appended to plotDataList as soon as its end tag is
                                                // reached.
                                                plotDataList.add(plot);
                                                // The dataset's color is registered with
                                                // ColorManager for the panel.
                                                ColorManager.addUsedColor(parent, plot.getColor());
                                            }
                                        }
                                    } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.PLOT_DATASET_LIST.toString()));
                                    break;
                                default:
                                    break;
                            }
                        } else
                            Log.w(String.format("Unsupported XML tag found: \"%s\". Its value was not loaded.", startElement.getName().getLocalPart()));
                    }

                } while (!endElement.getName().getLocalPart().equals(PlotXmlTag.PlotTags.TAB.toString()) && reader.hasNext());
                // Reached once the TAB end tag is seen or the events run out.
                parent.refreshPlot();
                parent.refreshRenderer();
                parent.refreshAxes();
                parent.refreshMarkerList();
                parent.refreshPlot();
                // The message names the measurement type of the panel's tab, looked up through the
                // global Gui instance.
                Log.d(String.format("PlotDataset from %s tab was loaded successfully.", Gui.gui.getPlotMeasurementTypeByTab(parent.getParentTab()).toString()));
            } catch (XMLStreamException | IOException xse) {
                // XML or I/O errors keep the settings and datasets applied so far, and the
                // refreshes above are skipped.
                Log.w("Could not load plots correctly: " + xse.getLocalizedMessage());
            } catch (EnumConstantNotPresentException | NumberFormatException ecn) {
                // Unknown enum constants and malformed numbers end the load with a generic
                // message; datasets already added stay in the list.
                Log.w("Could not load plots correctly: Parsing error");
            }
        }

		/**
		 * This format stores no window positions for this loader.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {

		}

		// decodes a Base64 string holding a serialized double[]
		private static double[] deserializeData(String str) throws IOException {
			// Stays null when decoding or reading fails.
			double[] array = null;
			try {
				// The text is Base64, so its UTF-8 bytes are the same as its characters.
				byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
				// The basic decoder throws IllegalArgumentException for any character outside its
				// alphabet, line breaks included; the catch below handles that.
				byte[] dataDecoded = Base64.getDecoder().decode(bytes);
				ByteArrayInputStream bis = new ByteArrayInputStream(dataDecoded);
				// An anonymous subclass, so each class name in the stream is checked before any
				// object is built.
				ObjectInputStream ois = new ObjectInputStream(bis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// only a double[] is expected in this data
						if (!"[D".equals(desc.getName()))
							throw new InvalidClassException(desc.getName(), "unexpected class in plot data");
						return super.resolveClass(desc);
					}
				};
				// After resolveClass has accepted only the double array class, the cast cannot
				// fail.
				array = (double[]) ois.readObject();
				ois.close();
			} catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
				// Errors are logged and null is returned instead of thrown.
				Log.exception(e);
			}
			return array;
		}

		/**
		 * Replaces the placeholders [LessThan] and [GreaterThan] with < and >. Example:
		 * "a[LessThan]b[GreaterThan]c" becomes "a<b>c". String.matches must match the whole text
		 * and "." does not match line breaks, so text with a line break comes back unchanged.
		 */
		private static String checkForUnsupportedChars(String str) {
			// replace changes every occurrence at once; the while test then runs again on the
			// result.
			while (str.matches("(.*)\\[LessThan\\](.*)"))
				str = str.replace("[LessThan]", "<");
			// Same step for the greater-than placeholder.
			while (str.matches("(.*)\\[GreaterThan\\](.*)"))
				str = str.replace("[GreaterThan]", ">");
			return str;
		}
    }

	/**
	 * Reads a CSV file as pairs of lines, x values then y values separated by semicolons. Each
	 * pair becomes one PlotDataset2 of type ABSOLUTE_PHASENOISE with fixed settings.
	 */
	private static class Loader_v70 implements Loader {
		private static final int version = 70;

		/**
		 * Loads every pair in file into plots and registers their colors.
		 */
		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig mainConfig, PlotPanel parent,
									 Set<Color> usedColors, List<PlotDataset2> plots) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());

			try {
				// The whole file is read into memory. Files.readAllLines decodes UTF-8 and throws
				// an IOException for malformed bytes.
				List<String> lines = Files.readAllLines(file.toPath());
				// Stops at size - 1 so that lines.get(i + 1) stays in range; the last line cannot
				// start a pair.
				for (int i = 0; i < lines.size() - 1; i++) {
					String line = lines.get(i).trim();
					// Lines starting with # and blank lines are skipped.
					if (line.startsWith("#") || line.isEmpty())
						continue;
					// The line after a value line is taken as its y values.
					String line2 = lines.get(i+1).trim();
					// When the line after a value line is a comment or blank, that value line is
					// dropped and the scan resumes at the next line.
					if (line2.startsWith("#") || line2.isEmpty())
						continue;
					// split(";") drops trailing empty tokens, so "1;2;" yields two tokens.
					String[] fstTokens = line.split(";");
					String[] sndTokens = line2.split(";");

					// Extra tokens on the longer line are ignored. Example: "1;2;3" over
					// "-100;-110" gives two points, (1, -100) and (2, -110).
					int newLen0 = Math.min(fstTokens.length, sndTokens.length);
					// A random suffix gives separately imported traces different keys.
					XYSeries series = new XYSeries("trace " + Math.random());
					for (int j = 0; j < newLen0; j++)
						series.add(Helper.str2Double(fstTokens[j], Double.NaN), Helper.str2Double(sndTokens[j], Double.NaN), false);
					// One change event for the whole series after all points are in.
					series.fireSeriesChanged();
					// Each dataset gets its own copy of the panel's current axes.
					APAxes currentAxes = new APAxes(parent.getCurrentAxes());
					// Uses INTERNAL_APPHIS_3B on Board.A, not the dummyRef of the binary loaders.
					Reference refTemp = new Reference(Reference.ReferenceBoard.INTERNAL_APPHIS_3B, ConnectionManager.Board.A);
					// The current time is used as the measurement date.
					Date meaDate = Calendar.getInstance().getTime();
					// create MeasurementInfo
					/**
					 * Some information of the measurement is not available -> using one of the config just for default of type
					 */
					PlotDataset2.MeasurementInfo mesa = new PlotDataset2.MeasurementInfo(
							PlotDataset2.PlotMeasurementType.ABSOLUTE_PHASENOISE,
							refTemp,
							0,
							0,
							APDevice.ReferenceMode.INTERNAL_STANDARD,
							new int[]{},
							SignalPanel.FrequencyRange.AUTO,
							0,
							new Config.RefChannelConfig(),
							new Config.RefChannelConfig(),
							new Config.SupTypConfig(),
							new Config.SupTypConfig(),
							new Config.SupTypConfig(),
							false,
							0,
							0,
							0,
							1,
							1,
							0,
							0,
							0,
							0,
							0,
							0,
							0,
							0,
							0,
							meaDate,
							"na",
							"na",
							"na",
							"na");

					// create PlotSetup
					/**
					 * Some information of the measurement is not available -> using one of the config just for default of type
					 */
					PlotDataset2.PlotSetup setup = new PlotDataset2.PlotSetup(
							"csv import",
							currentAxes,
							Color.blue,
							true,
							false,
							0, 0, false, false, false, 20
					);
					// create and add the PlotDataset2
					PlotDataset2 set = new PlotDataset2(parent, series, null, mesa, setup, new ArrayList<>());

					// Every pair adds a dataset named "csv import" in blue, so several imported
					// traces share name and color.
					plots.add(set);
					// The new dataset's color is registered with ColorManager.
					ColorManager.addUsedColor(parent, set.getColor());
					i++;
				}
				// Refreshes run once after all pairs are added.
				parent.refreshPlot();
				parent.refreshRenderer();
				parent.refreshAxes();
				parent.refreshMarkerList();
				parent.refreshPlot();
			} catch (IOException e) {
				// Only readAllLines throws IOException here, so a failure happens before any
				// dataset is added.
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}

		/**
		 * CSV files hold no window positions.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {

		}

	}

}
