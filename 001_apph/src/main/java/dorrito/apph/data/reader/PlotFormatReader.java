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
import dorrito.cm.device.Reference;
import dorrito.cm.manager.ConnectionManager;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class PlotFormatReader
{
	private static Map<Integer, Loader> loaderMap;
	private static final Reference dummyRef = new Reference(Reference.ReferenceBoard.INTERNAL_APPHIS_2B, ConnectionManager.Board.A);
	private static XMLEventReader xmlEventReader = null;

	public static void loadPlotFromFile(File file, MainPlotConfig plotConfig, PlotPanel plotPanel, Set<Color> plotColorSet, List<PlotDataset2> plotDataSet, XMLEventReader xmlReader)
	{
		if (loaderMap == null)
			initLoaderMap();

		int version = 0;
		String path = file.getAbsolutePath();
		// The extension test is case-sensitive and has no dot, so "plot.XML" matches no branch and
		// any name ending in "xml", "apph" or "csv" is taken as that format. With no match,
		// version stays 0, which no loader handles.
		if (path.endsWith("xml")) {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities are switched off, so the file cannot make the parser pull in other
			// files or URLs.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			try {
				// A reader supplied by the caller is used as is and may already be advanced. A new
				// reader is opened only when none is given.
				if (xmlReader == null)
					xmlReader = factory.createXMLEventReader(new FileReader(file));
				// The reader is kept in a static field, so the last file's reader is shared by all
				// callers.
				PlotFormatReader.xmlEventReader = xmlReader;

				// search the version tag, the reader is only closed when it was found
				boolean found = false;
				// Events are consumed until the VERSION start tag, so the reader is left just
				// after that tag.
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
					// The reader is closed only on this path.
					version = Integer.parseInt(xmlReader.nextEvent().asCharacters().getData());
					xmlReader.close();
				}
			} catch (FileNotFoundException | XMLStreamException e) {
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		} else if (path.endsWith("apph")) {
			ObjectInputStream input = null;
			try {
				// Newer .apph files start with an object stream header followed by an int. Files
				// written without that header fail here and fall back to reading a plain int from
				// the start.
				input = new ObjectInputStream(new FileInputStream(file));
				version = input.readInt();
			} catch (IOException e) {
				Log.w("loading old version");
				// A return of -1 matches no registered loader, so an unreadable old file is only
				// logged.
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
			// CSV files carry no version and are always handed to the v70 loader.
			version = 70;
		}

		// An unknown or 0 version is only logged. The table refresh below still runs in every
		// case.
		if (loaderMap.containsKey(version))
			loaderMap.get(version).loadPlotFromFile(file, plotConfig, plotPanel, plotColorSet, plotDataSet);
		else
			Log.d("%s contains unsupported data format (v%d)", file.getName(), version);

		plotPanel.refreshPlotDataTable();
	}

	/**
	 * Reads the first four bytes as a big-endian int, the header written by the pre-object-stream
	 * formats. Returns -1 on any read error.
	 */
	public static int getOldVersionFromFile(File file)
	{
		DataInputStream input = null;
		try {
			input = new DataInputStream(new FileInputStream(file));
			int version = input.readInt();
			Log.d("%s contains old version: v%d", file.getName(), version);
			return version;
		} catch (IOException e) {
			Log.exception(e);
			return -1;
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
	 * Only files with an object stream header are accepted here; old headerless files fail with an
	 * IOException and are only logged.
	 */
	public static void loadWindowPositions(File file, PlotPanel plotPanel)
	{
		if (loaderMap == null)
			initLoaderMap();

		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(new FileInputStream(file));
			int version = input.readInt();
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
	 * Keys must match the int stored in each file. Adding a format version needs an entry here, or
	 * its files are reported as unsupported.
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
		// Requires loaderMap to be initialised. With keys up to 70, newest(10) is false and
		// newest(70) is true.
		for (Integer key : loaderMap.keySet()) {
			if (key.intValue() > version)
				return false;
		}
		return true;
	}

	/**
	 * Points are copied first and spur points appended. For example, 100 points and 3 spurs give
	 * 103 items. XYSeries sorts by x by default, so spur points end up interleaved with the trace.
	 */
	protected static XYSeries getDBCPHZSeries(XYSeries series, ArrayList<Spur> spurList)
	{
		XYSeries dbcSeries = new XYSeries(series.getKey() + "_dbc");
		for (int i = 0; i < series.getItemCount(); i++)
			dbcSeries.add(series.getDataItem(i));
		for (Spur spur : spurList)
			dbcSeries.add(spur.frequency, spur.dBcpHz());
		return dbcSeries;
	}

	public static PlotDataset2 convertOldDataset(PlotPanel plotPanel, PlotDataset plot)
	{
		PlotInfo plotInfo = plot.getPlotInfo();
		// Offset, reference, signal detection and supply settings come from the panel's current
		// configuration, not from the file. Only the pulse, averaging and PlotInfo values come
		// from the old dataset.
		PlotDataset2.MeasurementInfo info = new PlotDataset2.MeasurementInfo(plot.getMeasurementType(),
				plot.getReference(), plotPanel.getOffsetConfig().offFreqMin, plotPanel.getOffsetConfig().offFreqMax,
				plotPanel.getAdvMeasConfig().refMode, plotPanel.getAdvMeasConfig().sampRes, plotPanel.getSigDetConfig().freqRg,
				plotPanel.getSigDetConfig().manFreq, plotPanel.getAdvMeasConfig().ch1, plotPanel.getAdvMeasConfig().ch2,
				((Config.SupConfig) plotPanel.getSupConfig()).sup1, ((Config.SupConfig) plotPanel.getSupConfig()).sup2,
				((Config.SupConfig) plotPanel.getSupConfig()).dut, plot.isPulsed(), plot.getPulseRate(),
				plot.getPulseWidth(), plot.getDutyCycle(), plot.getNAver(), plot.getNCorr(), plotInfo.fBW,
				plotInfo.fC, plotInfo.p, plotInfo.kPhiA, plotInfo.kPhiB, plotInfo.sensA, plotInfo.sensB,
				plotInfo.ifGain, plotInfo.totalMeasurementTime, plotInfo.timeStamp, plotInfo.deviceSerial,
				plotInfo.deviceFW, plotInfo.deviceDescription, plotInfo.guiVersion);
		PlotDataset2.PlotSetup setup = new PlotDataset2.PlotSetup(plotInfo.name, plotInfo.axes, plot.getColor(),
				plot.isVisible(), plot.isSelected(), plot.getSmoothingAperture(), plot.getScaleFactor(),
				plot.isShowShadowTrace(), false, plot.isShowSpur(), plot.getSpurMargin());
		List<Spur2> spurList = new ArrayList<>();
		for (Spur spur : plot.getSpurList()) {
			// Each old spur becomes a 1-unit window centred on its frequency. For example, 1000.0
			// gives 999.5 to 1000.5. The reduced levels are the dBc and dBc/Hz values minus rep(),
			// and the spur carries two empty arrays.
			spurList.add(new Spur2(spur.originalIndex, spur.frequency - 0.5, spur.frequency, spur.frequency + 0.5,
					spur.dBc(), spur.dBcpHz(), spur.dBc() - spur.rep(), spur.dBcpHz() - spur.rep(), spur.rep(),
					new double[][]{new double[0], new double[0]}));
		}
		// The same series object is passed as both data and shadow trace by the old loaders.
		return new PlotDataset2(plotPanel, plot.getData(), plot.getShadowTrace(), info, setup, spurList);
	}

	//************************************************************************************ Interface for loaders 	
	private interface Loader
	{
		void loadPlotFromFile(File file, MainPlotConfig plotConfig, PlotPanel plotPanel, Set<Color> plotColorSet, List<PlotDataset2> plotDataSet);
		void loadWindowPositions(File file, PlotPanel plotPanel);
	}

    //********************************************************************************************** Loader for version 10
	private static class Loader_v10 implements Loader {

		private static final int version = 10;

		@Override
		public void loadWindowPositions(File file, PlotPanel plotPanel) {
			// not implemented in v10
		}
		
		@Override
		public void loadPlotFromFile(File file, MainPlotConfig plotConfig, PlotPanel plotPanel, Set<Color> plotColorSet, List<PlotDataset2> plotDataSet) {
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
				// Only an exact version 10 is accepted; any other header closes the stream and
				// returns without touching plotConfig.
				if (version < 10 || version > 10) {
					input.close();
					return;
				}
				
				int nSeries = input.readInt();
							
				int xUnit = input.readInt();
				plotConfig.chart.x.unit = eUnit.getUnit(xUnit);
				
				int yUnit = input.readInt();
				plotConfig.chart.y.unit = eUnit.getUnit(yUnit);

				// Lengths are counts of chars, and each char takes two bytes (UTF-16 via
				// readChar).
				int titleLength = input.readInt();
				
				String title = "";
				for (int i = 0; i < titleLength; i++) title += input.readChar();
				
				plotConfig.chart.title = title;
				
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
				
				plotPanel.setAxisLabel(plotConfig.chart.x.lbl, plotConfig.chart.y.lbl);
				
				plotConfig.chart.x.scale = eScale.getScale(input.readInt());
				plotConfig.chart.y.scale = eScale.getScale(input.readInt());
								
				boolean isAutoRgX = input.readBoolean();
				// JFreeChart's Range rejects a lower bound above the upper bound with an
				// IllegalArgumentException, which is not an IOException.
				Range rangeX = new Range(input.readDouble(), input.readDouble());
				// An auto-ranged axis is stored as 0.0 for both bounds, whatever the file holds.
				plotConfig.chart.x.rgMin = isAutoRgX ? 0.0 : rangeX.getLowerBound();
				plotConfig.chart.x.rgMax = isAutoRgX ? 0.0 : rangeX.getUpperBound();
				
				boolean isAutoRgY = input.readBoolean();
				Range rangeY = new Range(input.readDouble(), input.readDouble());
				plotConfig.chart.y.rgMin = isAutoRgY ? 0.0 : rangeY.getLowerBound();
				plotConfig.chart.y.rgMax = isAutoRgY ? 0.0 : rangeY.getUpperBound();
				
				int nMarker = input.readInt();
				
				// reset the markers only when the panel has no marker list yet
				if(plotPanel.getMarkers() == null)	plotPanel.clearMarkers();
				
				// Markers are appended to the existing list, so loading twice duplicates them.
				for (int i = 0; i < nMarker; i++) 
				{
					double freq = input.readDouble();
					
					int unit = input.readInt();
					
					boolean isDelta = input.readBoolean();
					
					// The marker amplitude is set to -1.0 because the file stores only frequency,
					// unit and delta flag.
					Marker mark = new Marker(freq, -1.0, eUnit.getUnit(unit), isDelta);
					plotPanel.getMarkers().add(mark);
				}
				
				// load plot series & smoothing factor
				for (int mySeries = 0; mySeries < nSeries; mySeries++) 
				{
					int keyLength = input.readInt();
					
					String key = "";
					for (int i = 0; i < keyLength; i++) key += input.readChar();

					// Three ints give red, green and blue, each required to be 0 to 255 by
					// java.awt.Color, which throws an IllegalArgumentException otherwise.
					Color color = new Color(input.readInt(), input.readInt(), input.readInt());

					double smoothingFactor = input.readDouble();
					double scaleFactor = input.readDouble();

					boolean visible = input.readBoolean();
					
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
					
					// The NONE measurement type and the shared dummy reference are used because
					// this format stores neither.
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
					
					// setData receives a fresh PlotInfo with the same values as the constructor,
					// together with the spur list.
					plot.setData(mySeriesObj, 
							new PlotInfo(PlotMeasurementType.NONE, scaleFactor, smoothingFactor, 0, 	0,	 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1,	false,	0,	0,	0, null, null, null, null), 
							spurList);
					plot.setSpurData(getDBCPHZSeries(mySeriesObj, spurList));

					// convert to new data set
					plotDataSet.add(convertOldDataset(plotPanel, plot));
					// The row index is that of the element just added, so the add must come first.
					plotPanel.getModel().fireTableRowsInserted(plotDataSet.size()-1, plotDataSet.size()-1);
					
					// remove from color set
					plotColorSet.remove(color);
				}

				plotPanel.refreshRenderer();
				plotPanel.refreshAxes();
				plotPanel.refreshMarkerList();
				// The stream is closed here only after a complete read.
				input.close();
			}
			catch (IOException e) {
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}
		
	}

	//********************************************************************************************** Loader for version 11
	private static class Loader_v11 implements Loader {

		private static final int version = 11;
		
		@Override
		public void loadWindowPositions(File file, PlotPanel plotPanel) {
			// not implemented in v11
		}
		
		@Override
		public void loadPlotFromFile(File file, MainPlotConfig plotConfig, PlotPanel plotPanel, Set<Color> plotColorSet, List<PlotDataset2> plotDataSet) {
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
				// Only an exact version 11 is accepted.
				if (version < 11 || version > 11) {
					input.close();
					return;
				}
				
				int nSeries = input.readInt();
							
				int xUnit = input.readInt();
				plotConfig.chart.x.unit = eUnit.getUnit(xUnit);
				
				int yUnit = input.readInt();
				plotConfig.chart.y.unit = eUnit.getUnit(yUnit);

				int titleLength = input.readInt();
				
				String title = "";
				for (int i = 0; i < titleLength; i++) title += input.readChar();
				
				plotConfig.chart.title = title;
				
				// This boolean sits where v10 stores showMarkVal, and it is not copied into
				// plotConfig.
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
					plotPanel.getMarkers().add(mark);
				}
				
				// load plot series & smoothing factor
				for (int mySeries = 0; mySeries < nSeries; mySeries++) 
				{
					int keyLength = input.readInt();
					
					String key = "";
					for (int i = 0; i < keyLength; i++) key += input.readChar();

					Color color = new Color(input.readInt(), input.readInt(), input.readInt());

					double smoothingFactor = input.readDouble();
					double scaleFactor = input.readDouble();
					
					// The only layout change from v10 in the series block: an 8-byte millisecond
					// timestamp read before the visible flag.
					Date timeStamp = new Date(input.readLong());
					boolean visible = input.readBoolean();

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
					
					plot.setData(mySeriesObj, new PlotInfo(PlotMeasurementType.NONE, scaleFactor, smoothingFactor, 0, 	0,	 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1,	false,	0,	0,	0, null, null, null, null, timeStamp), spurList);
					plot.setSpurData(getDBCPHZSeries(mySeriesObj, spurList));
					// The add and the row index read from size() happen under the list's lock, so
					// another thread adding in between cannot shift the reported row.
					synchronized(plotDataSet)
					{
						plotDataSet.add(convertOldDataset(plotPanel, plot));
						plotPanel.getModel().fireTableRowsInserted(plotDataSet.size()-1, plotDataSet.size()-1);
					}
					
					// remove from color set
					plotColorSet.remove(color);
				}

				plotPanel.refreshRenderer();
				plotPanel.refreshAxes();
				plotPanel.refreshMarkerList();
				// Unlike v10, the plot is also redrawn after loading.
				plotPanel.refreshPlot();
				
				input.close();
			}
			catch (IOException e) {
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}
		
	}
}
