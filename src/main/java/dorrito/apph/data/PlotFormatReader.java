/*
 * Restores saved plots from a versioned binary file into a PlotConfig, a PlotPanel and a shared
 * list of PlotDataset objects. The two public entry points read only the file's leading int. They
 * look it up in a lazily built map that holds one loader per format number from 10 to 28, and hand
 * the file to that loader. The loader opens the file again, checks the number once more and reads
 * its own layout field by field. Each loader fills the header settings, loads markers, builds one
 * dataset per stored trace, appends it to the shared list with a table-row event, and finally
 * refreshes the panel. The layouts carry no field tags, so one missing or extra read shifts every
 * later value, and each loader must mirror its format exactly.
 */
package dorrito.apph.data;

import dorrito.apph.config.Config.PlotConfig;
import dorrito.apph.config.Reference;
import dorrito.apph.config.Reference.Ref;
import dorrito.apph.conn.ConnectionManager.Board;
import dorrito.apph.data.PlotDataset.PlotMeasurementType;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.security.Log;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Has only static state and static entry points, so callers never need an instance. The nested
 * loaders call newest and getDBCPHZSeries and use dummyRef directly.
 */
public class PlotFormatReader {
	
	/**
	 * Maps a format number to its loader and stays null until either entry point first runs
	 * initLoaderMap. The keys are compared with the first int of a file.
	 */
	private static Map<Integer,Loader> loaderMap = null;
	
	/**
	 * Reference handed to every dataset loaded by the loaders for formats 10 to 25, which read
	 * none from the file. From format 26 on, each trace reads its own Ref name and gets a
	 * Reference with Board.A instead.
	 */
	private static final Reference dummyRef = new Reference(Ref.INTERNAL_APPHIS_2B,Board.A);
	
	/**
	 * Loads every stored trace and the plot settings from file into c, panel, colorSet and
	 * plotDataset. Only the first four bytes are read here, and readInt takes them big-endian, so
	 * a file that starts with writeInt(28) selects Loader_v28. The loader opens its own stream, so
	 * this one is used for nothing else and is closed in the finally block.
	 */
	public static void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
		// initLoaderMap builds a fresh map each time it runs, so this null check keeps the map
		// from being rebuilt on every load.
		if (loaderMap == null)
			initLoaderMap();
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			int version = in.readInt();
			// A number with no registered loader, such as 9 or 29, only produces a debug log line,
			// and c, panel and plotDataset are left untouched.
			if (loaderMap.containsKey(version))
				loaderMap.get(version).loadPlotFromFile(file, c, panel, colorSet, plotDataset);
			else
				Log.d("%s contains unsupported data format (v%d)",
						file.getName(), version	);
		} catch (IOException e) {
			// Catches a missing file, since FileNotFoundException is an IOException, and a file
			// shorter than four bytes, where readInt throws EOFException. Each loader catches its
			// own IOExceptions, so read failures inside a loader are logged there and never reach
			// this handler.
			Log.exception(e);
		} finally {
			try {
				// in is still null when the FileInputStream constructor throws, and this check
				// keeps the finally block from calling close on null.
				if (in != null)
					in.close();
			} catch (IOException e) { Log.exception(e); }
		}
	}
	
	/**
	 * Restores only the saved window positions, using the same version dispatch as
	 * loadPlotFromFile. The loaders for formats 10 to 26 implement this as an empty method, so for
	 * those files the call does nothing.
	 */
	public static void loadWindowPositions(File file, PlotPanel panel) {
		if (loaderMap == null)
			initLoaderMap();
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			// Same four-byte version probe as in loadPlotFromFile. The chosen loader reopens the
			// file and reads through the whole header itself to reach the positions.
			int version = in.readInt();
			if (loaderMap.containsKey(version))
				loaderMap.get(version).loadWindowPositions(file, panel);
			else
				Log.d("%s contains unsupported data format (v%d)",
						file.getName(), version	);
		} catch (IOException e) {
			Log.exception(e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) { Log.exception(e); }
		}
	}
	
	/**
	 * Registers one loader per supported format number. A new format needs a new Loader class and
	 * a put here, and newest then treats the largest key as the current format with no other
	 * change.
	 */
	private static void initLoaderMap() {
		loaderMap = new HashMap<Integer,Loader>();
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
		// 28 is the largest key, so Loader_v28 is the only loader for which newest returns true,
		// and the only one that starts loading without the debug log line.
		loaderMap.put(28, new Loader_v28());
	}
	
	/**
	 * Returns true when no registered format number is larger than version. With keys 10 to 28,
	 * newest(28) is true, newest(27) is false because 28 > 27, and newest(40) is true. It reads
	 * loaderMap without the lazy null check, so an entry point must have built the map first; this
	 * holds whenever a loader calls it.
	 */
	public static boolean newest(int version) {
		// Only the keys matter here; the loop stops at the first larger key it finds, in whatever
		// order the HashMap yields them.
		for (Integer v : loaderMap.keySet()) {
			if (v > version)
				return false;
		}
		return true;
	}
	
	/**
	 * Derives the extra series that formats 10 to 24 do not store. It makes a new XYSeries keyed
	 * by the source key plus "_dbc", fills it with every point of series, then adds one point per
	 * spur at (frequency, dBcpHz()). Example: key "A" with (100, -90) and (1000, -110), plus one
	 * spur at frequency 500, gives "A_dbc" with three points. A default XYSeries sorts by x and
	 * allows duplicate x values, so the spur point sorts between the two trace points. A spur at
	 * an x already present adds a second point instead of replacing the first.
	 */
	protected static XYSeries getDBCPHZSeries(XYSeries series, ArrayList<Spur> vSpur) {
		// getKey returns a Comparable, and the string concatenation calls its toString, so any key
		// type gives a String key for the copy.
		XYSeries copy = new XYSeries(series.getKey() + "_dbc");
		for (int i = 0; i < series.getItemCount(); i++)
			copy.add(series.getDataItem(i));
		// The spur list may be empty. The copy then holds exactly the trace points under the new
		// key.
		for (Spur s : vSpur)
			copy.add(s.frequency, s.dBcpHz());
		return copy;
	}
	
	/**
	 * Contract for reading one file format. Both methods receive the File rather than an open
	 * stream, so every implementation reads from the very first byte, the version int included.
	 */
	private static interface Loader {
		void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset);
		void loadWindowPositions(File file, PlotPanel panel);
	}
	
	/**
	 * Reads format 10, the oldest layout handled. Each trace stores a name, a color,
	 * carrierFrequency, fBW and a visibility flag, then its points and spur records of four
	 * doubles. There is no time stamp, so PlotInfo is built with the 15-argument form that has no
	 * Date.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v10 implements Loader {
		/**
		 * Compared with the stream's first int and passed to newest and the log line. It must
		 * equal the key this class is registered under in initLoaderMap.
		 */
		private static final int version = 10;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			// Logs at debug level whenever a newer format is registered. Format 28 is registered,
			// so this line always fires for format 10 files.
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName()	);
			// Opens a stream at the start of the file, separate from the one the dispatcher
			// opened. If the file cannot be opened any more, the method returns before touching
			// any state.
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				int v = in.readInt();
				// Guards against a file of another format: the stream is closed and nothing is
				// changed. Through the dispatcher the two numbers match unless the file changed
				// between the two reads.
				if (v != version) {
					in.close();
					return;
				}
				// Number of stored traces, used as the bound of the per-trace loop further down. A
				// value of 0 gives settings and markers but no datasets.
				int mCh = in.readInt();
				// Header units are stored as int codes and converted through
				// ISample.eUnit.getUnit, x first, then y.
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				// Strings here are an int character count followed by that many two-byte chars
				// from readChar. A title "PN" takes 4 bytes for the count and 4 for the chars, and
				// a count of 0 gives an empty title.
				int NStr = in.readInt();
				String plotTitleRead = "";
				for (int i=0;i<NStr;i++)
					plotTitleRead += in.readChar();
				c.title = plotTitleRead;
				
				// Format 10 is the only format whose first header flag is stored into c.showUnits.
				// Every later loader reads the same boolean and drops it.
				c.showUnits = in.readBoolean();
				c.showLegend = in.readBoolean();
				// Format 10 has no legend-frequency flag, so the setting is forced off without a
				// read.
				c.showFreqInLeg = false;
				// The flag order is fixed: units, legend, marker list, statistics. Format 10 has
				// no spur-list or basic-info flag, so those fields of c keep their previous
				// values.
				c.showMarkerList = in.readBoolean();
				c.showStatistics = in.readBoolean();
		
				// Axis labels use the same count-and-chars encoding as the title and are built
				// straight into c by concatenation.
				NStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<NStr;i++)
					c.xLabel += in.readChar();
				NStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<NStr;i++)
					c.yLabel += in.readChar();
				// The labels go to the panel as soon as both are read, before scales and ranges.
				// The remaining header values are only stored in c here.
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				// Scale codes are ints converted through ISample.eScale.getScale, x before y.
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				// Each axis stores an auto flag followed by a lower and an upper bound. Both
				// doubles are present even when the flag is set and must be read, or every later
				// field shifts by 16 bytes.
				boolean xAuto = in.readBoolean();
				// JFreeChart's Range constructor throws IllegalArgumentException when the lower
				// bound is above the upper one. That is not an IOException, so such bytes end the
				// load here without reaching the warning handler.
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				// An automatic axis is stored in c as the pair 0, 0. Example: xAuto false with
				// bounds 10.0 and 1.0E6 gives xRangeMin 10.0 and xRangeMax 1.0E6, while xAuto true
				// with the same bytes gives 0 and 0.
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				// The y axis follows with the same three-field layout and the same 0, 0 rule for
				// an automatic range.
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				
				
				// Marker count. In this format each record is xPos, a unit code and a draw flag,
				// 13 bytes in all, with no marker number.
				int N = in.readInt();
				// clearMarkers runs only when getMarkers returns null. When the panel already has
				// a list, the loaded markers are appended to the markers already in it.
				if (panel.getMarkers() == null)
					panel.clearMarkers();
				for (int i = 0; i < N; i++) {
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					panel.getMarkers().add(m);
				}
				
				// One pass per stored trace. Every field of a trace must be read before the next
				// trace's name count, because the traces follow each other with no separator.
				for (int ch = 0; ch < mCh; ch++) {
					NStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < NStr; i++)
						dataName += in.readChar();
					// The color is three ints, red, green and blue. java.awt.Color throws
					// IllegalArgumentException for a component outside 0 to 255, and that
					// exception is not caught here.
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					// Format 10 stores no power value, so carrierFrequency is followed directly by
					// fBW and then the visibility flag.
					double carrierFrequency = in.readDouble();
					double fBW = in.readDouble();
					boolean show = in.readBoolean();
					
					// The trace series is keyed by its name. It is passed both as the main data
					// and as the second series argument of PlotDataset, because this format stores
					// no separate second series.
					XYSeries dataTemp = new XYSeries(dataName);
					
					// nItem x,y pairs of 16 bytes each, so a trace of 801 points takes 12816 bytes
					// after its count.
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					// Spur records here are four doubles. The fourth is read once into temp and
					// passed twice, as the fourth and fifth Spur arguments. Java evaluates
					// arguments left to right, so a record 1000, 2, 3, -80 becomes Spur(1000, 2,
					// 3, -80, -80, 0).
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					double temp = 0;
					for (int j = 0; j < nSpur; j++) {
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								temp = in.readDouble(),
								temp,
								0));
					}
					// Wraps the panel's current axes once per trace. The same APAxes object goes
					// into both PlotInfo instances below.
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// The type is NONE and the reference is dummyRef because format 10 stores
					// neither. The PlotInfo slots for power and the later per-trace values are
					// filled with constants.
					PlotDataset tSet = new PlotDataset(dataName, PlotMeasurementType.NONE, dummyRef,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									0.0,					// no power value
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					// Hands the dataset a second PlotInfo with the same values, together with
					// vSpur. The constructor takes no spur list, so this is the only place the
					// spur objects reach the dataset.
					tSet.setData(dataTemp,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									0.0,					// no power value
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,             // no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,            
									0.0,
									0.0
							),vSpur);
					// Format 10 stores no second series, so getDBCPHZSeries derives it from the
					// trace points and the spur list read above.
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					// Format 10 appends and fires the event without locking plotDataset. The event
					// names the new last row: with 3 datasets already present, the list grows to 4
					// and rows 3 to 3 are reported.
					plotDataset.add(tSet);
					panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					// Color.equals compares the packed RGB value, so any entry of colorSet equal
					// to the trace's color is removed, even if it is a different Color object.
					colorSet.remove(dataColor);
				}
				// The refreshes run once after all traces are added, not once per trace. Format 10
				// ends without the refreshPlot call that every later loader makes.
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				// Settings, markers and datasets applied before a failed read stay in place. The
				// handler below only logs.
				in.close();
			} catch (IOException e1) { 
				// A truncated file surfaces here as EOFException and is logged as a warning. The
				// caller gets no signal that the load was partial.
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * Format 10 holds no window positions, so this is empty and the dispatcher's call has no
		 * effect for such a file.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}
	
	/**
	 * Reads format 11, which differs from format 10 in two places. The first header flag is read
	 * and dropped instead of stored, and each trace carries a time stamp as a long just before its
	 * visibility flag.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v11 implements Loader {
		private static final int version = 11;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			// Still true for format 11 files, because 28 is registered. The check only adds a
			// debug line and changes nothing that is loaded.
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName()	);
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				int v = in.readInt();
				// A mismatch here leaves c, the panel and plotDataset untouched, since no field
				// has been read yet.
				if (v != version) {
					in.close();
					return;
				}
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				int NStr = in.readInt();
				String plotTitleRead = "";
				for (int i=0;i<NStr;i++)
					plotTitleRead += in.readChar();
				c.title = plotTitleRead;
				
				// The flag is consumed only to keep the stream aligned, and c.showUnits keeps its
				// previous value.
				in.readBoolean();
				c.showLegend = in.readBoolean();
				// Format 11 still has no legend-frequency flag, so the setting is forced off as in
				// format 10.
				c.showFreqInLeg = false;
				c.showMarkerList = in.readBoolean();
				c.showStatistics = in.readBoolean();
		
				NStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<NStr;i++)
					c.xLabel += in.readChar();
				NStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<NStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				// Same layout as format 10: auto flag, lower bound, upper bound. An automatic axis
				// is stored as 0, 0.
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				
				
				// Marker records are still 13 bytes without a number, and they are appended to an
				// existing list instead of replacing it.
				int N = in.readInt();
				if (panel.getMarkers() == null)
					panel.clearMarkers();
				for (int i = 0; i < N; i++) {
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					panel.getMarkers().add(m);
				}
				
				for (int ch = 0; ch < mCh; ch++) {
					NStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < NStr; i++)
						dataName += in.readChar();
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					double fBW = in.readDouble();
					// Date(long) takes milliseconds since the Unix epoch. The value sits between
					// fBW and the visibility flag and becomes the last PlotInfo argument.
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					// Spur records keep the four-double layout, with the fourth value reused as
					// the fifth Spur argument.
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					double temp = 0;
					for (int j = 0; j < nSpur; j++) {
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								temp = in.readDouble(),
								temp,
								0));
					}
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// From format 11 on, PlotInfo receives the time stamp as its final argument.
					// The type stays NONE and the reference stays dummyRef.
					PlotDataset tSet = new PlotDataset(dataName, PlotMeasurementType.NONE, dummyRef,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									0.0,					// no power value
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					// The second PlotInfo also carries timeStamp, so both PlotInfo objects handed
					// to the dataset hold the same time.
					tSet.setData(dataTemp,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									0.0,					// no power value
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,             // no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					// The second series is still derived from the points and spurs, because format
					// 11 does not store one.
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					// Appending and firing under the list's monitor keeps the reported row equal
					// to the dataset just added, provided other writers lock the same list. With 5
					// entries before, rows 5 to 5 are reported.
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
				}
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				// From this format on, refreshPlot runs after the renderer, axes and marker-list
				// refreshes.
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * Format 11 has no window positions, so there is nothing to restore.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}
	
	/**
	 * Reads format 12, which adds a spur-list flag to the header and an int number at the start of
	 * each marker record.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v12 implements Loader {
		private static final int version = 12;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			// Logs for format 12 files as well, since a newer format is registered.
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName()	);
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				int v = in.readInt();
				if (v != version) {
					in.close();
					return;
				}
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				int NStr = in.readInt();
				String plotTitleRead = "";
				for (int i=0;i<NStr;i++)
					plotTitleRead += in.readChar();
				c.title = plotTitleRead;
				
				// The discarded first flag keeps its place, so the stream stays aligned with the
				// flags that follow.
				in.readBoolean();
				c.showLegend = in.readBoolean();
				c.showFreqInLeg = false;
				c.showMarkerList = in.readBoolean();
				// The spur-list flag sits between the marker-list and statistics flags. Reading it
				// out of order would store the statistics value in c.showSpurList.
				c.showSpurList = in.readBoolean();
				c.showStatistics = in.readBoolean();
		
				NStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<NStr;i++)
					c.xLabel += in.readChar();
				NStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<NStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				
				
				// Marker count for records of 17 bytes each: number, xPos, unit code and draw
				// flag.
				int N = in.readInt();
				if (panel.getMarkers() == null)
					panel.clearMarkers();
				for (int i = 0; i < N; i++) {
					// The number comes first in each record and is written onto the Marker after
					// construction, because the constructor takes no number.
					int num = in.readInt();
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					m.number = num;
					panel.getMarkers().add(m);
				}
				
				// The per-trace layout is the same as in format 11: name, color, carrierFrequency,
				// fBW, time stamp, visibility, points and spurs.
				for (int ch = 0; ch < mCh; ch++) {
					NStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < NStr; i++)
						dataName += in.readChar();
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					double fBW = in.readDouble();
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					double temp = 0;
					// Each spur record still has four doubles, and the fourth also fills the fifth
					// argument.
					for (int j = 0; j < nSpur; j++) {
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								temp = in.readDouble(),
								temp,
								0));
					}
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, PlotMeasurementType.NONE, dummyRef,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									0.0,					// no power value
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					tSet.setData(dataTemp,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									0.0,					// no power value
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,             // no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					// The second series is still derived by getDBCPHZSeries, because format 12
					// stores none.
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					// Same locked append-and-notify step as in format 11, so the row index matches
					// the position of the new dataset.
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
				}
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				// refreshPlot runs last, after the marker list has been rebuilt from the markers
				// read above.
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * No window positions exist in format 12.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}
	
	/**
	 * Reads format 13, which adds a basic-info flag as the last header flag and a power value per
	 * trace between carrierFrequency and fBW.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v13 implements Loader {
		private static final int version = 13;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName() );
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			// Every read below follows the format 13 order. A file saved in another layout is
			// rejected by the version check, not detected field by field.
			try {
				int v = in.readInt();
				if (v != version) {
					in.close();
					return;
				}
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				int NStr = in.readInt();
				String plotTitleRead = "";
				for (int i=0;i<NStr;i++)
					plotTitleRead += in.readChar();
				c.title = plotTitleRead;
				
				in.readBoolean();
				c.showLegend = in.readBoolean();
				c.showFreqInLeg = false;
				c.showMarkerList = in.readBoolean();
				c.showSpurList = in.readBoolean();
				c.showStatistics = in.readBoolean();
				// The last of the six header flags in this format. The full order is units
				// (dropped), legend, marker list, spur list, statistics, basic info.
				c.showBasicInfo = in.readBoolean();
		
				NStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<NStr;i++)
					c.xLabel += in.readChar();
				NStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<NStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				
				
				// Same 17-byte numbered marker record as in format 12.
				int N = in.readInt();
				if (panel.getMarkers() == null)
					panel.clearMarkers();
				for (int i = 0; i < N; i++) {
					int num = in.readInt();
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					m.number = num;
					panel.getMarkers().add(m);
				}
				
				for (int ch = 0; ch < mCh; ch++) {
					NStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < NStr; i++)
						dataName += in.readChar();
					// Color components must lie in 0 to 255. Otherwise Color throws before any
					// further field of the trace is read.
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					// Power is read between carrierFrequency and fBW. It replaces the 0.0 that
					// formats 10 to 12 pass as the fourth PlotInfo argument.
					double power = in.readDouble();
					double fBW = in.readDouble();
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					// Point pairs follow the visibility flag directly. A count of 0 gives an empty
					// series, and the trace is still added.
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					double temp = 0;
					for (int j = 0; j < nSpur; j++) {
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								temp = in.readDouble(),
								temp,
								0));
					}
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// Power now fills the fourth PlotInfo slot, while the fifth to seventh slots
					// stay 0.0, 0 and 0.
					PlotDataset tSet = new PlotDataset(dataName, PlotMeasurementType.NONE, dummyRef,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN, 			// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					tSet.setData(dataTemp,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					// The second series is still derived, as format 13 stores none.
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
				}
				// Panel refreshes follow the same order as in formats 11 and 12.
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * Format 13 holds no window positions.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}
	
	/**
	 * Reads format 14. After fBW, each trace adds a spur-display flag, a spur margin and a
	 * smoothing aperture, which are applied to the dataset after setData.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v14 implements Loader {
		private static final int version = 14;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName() );
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				// Reads the first four bytes again, because this stream starts at the beginning of
				// the file.
				int v = in.readInt();
				if (v != version) {
					in.close();
					return;
				}
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				int NStr = in.readInt();
				String plotTitleRead = "";
				for (int i=0;i<NStr;i++)
					plotTitleRead += in.readChar();
				c.title = plotTitleRead;
				
				in.readBoolean();
				c.showLegend = in.readBoolean();
				c.showFreqInLeg = false;
				c.showMarkerList = in.readBoolean();
				c.showSpurList = in.readBoolean();
				c.showStatistics = in.readBoolean();
				// Same six header flags as format 13, in the same order.
				c.showBasicInfo = in.readBoolean();
		
				NStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<NStr;i++)
					c.xLabel += in.readChar();
				NStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<NStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				
				
				int N = in.readInt();
				if (panel.getMarkers() == null)
					panel.clearMarkers();
				// Each marker record has a number, position, unit and draw flag, in that order.
				for (int i = 0; i < N; i++) {
					int num = in.readInt();
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					m.number = num;
					panel.getMarkers().add(m);
				}
				
				for (int ch = 0; ch < mCh; ch++) {
					NStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < NStr; i++)
						dataName += in.readChar();
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					double power = in.readDouble();
					double fBW = in.readDouble();
					// Three values follow fBW in this order: showSpur, spurMargin and
					// smoothingAperture, 17 bytes in all. The time stamp comes after them.
					boolean showSpur = in.readBoolean();
					double spurMargin = in.readDouble();
					double smoothingAperture = in.readDouble();
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					// Spur records are still the four-double form with a reused fourth value.
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					double temp = 0;
					for (int j = 0; j < nSpur; j++) {
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								temp = in.readDouble(),
								temp,
								0));
					}
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, PlotMeasurementType.NONE, dummyRef,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN, 			// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					tSet.setData(dataTemp,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					// The second series is derived here for the last format before stored
					// correlation values appear. The setters below then configure the same
					// dataset.
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					// These setters run before the dataset is added to plotDataset, so the row
					// event fires for a dataset that is already fully configured.
					tSet.setSpurHandling(showSpur, spurMargin);
					tSet.setSmoothing(smoothingAperture);
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
				}
				// The refreshes run once after all traces have been read.
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * No window positions exist in format 14.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}
	
	/**
	 * Reads format 15, which stores two ints per trace right after fBW. Once the dataset exists,
	 * the first is written to the PlotInfo field aver and the second to corr.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v15 implements Loader {
		private static final int version = 15;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName() );
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				int v = in.readInt();
				if (v != version) {
					in.close();
					return;
				}
				// The trace count comes first, before units and title, as in every format handled
				// here.
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				int NStr = in.readInt();
				String plotTitleRead = "";
				for (int i=0;i<NStr;i++)
					plotTitleRead += in.readChar();
				c.title = plotTitleRead;
				
				in.readBoolean();
				c.showLegend = in.readBoolean();
				c.showFreqInLeg = false;
				c.showMarkerList = in.readBoolean();
				c.showSpurList = in.readBoolean();
				c.showStatistics = in.readBoolean();
				// The header flags are unchanged from format 13.
				c.showBasicInfo = in.readBoolean();
		
				NStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<NStr;i++)
					c.xLabel += in.readChar();
				NStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<NStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				
				
				int N = in.readInt();
				if (panel.getMarkers() == null)
					panel.clearMarkers();
				// Numbered marker records as in format 12.
				for (int i = 0; i < N; i++) {
					int num = in.readInt();
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					m.number = num;
					panel.getMarkers().add(m);
				}
				
				for (int ch = 0; ch < mCh; ch++) {
					NStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < NStr; i++)
						dataName += in.readChar();
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					double power = in.readDouble();
					double fBW = in.readDouble();
					// Two ints come before the spur flag, 8 bytes in all. PlotInfo still receives
					// 0 and 0 in its sixth and seventh slots, and the stored pair is written onto
					// its fields afterwards.
					int correlation = in.readInt();
					int maxCorrelation = in.readInt();
					boolean showSpur = in.readBoolean();
					double spurMargin = in.readDouble();
					double smoothingAperture = in.readDouble();
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					double temp = 0;
					for (int j = 0; j < nSpur; j++) {
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								temp = in.readDouble(),
								temp,
								0));
					}
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// The constructor still gets 0 and 0 for the two int slots. The values read
					// above are applied after setData.
					PlotDataset tSet = new PlotDataset(dataName, PlotMeasurementType.NONE, dummyRef,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					tSet.setData(dataTemp,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					// The derived second series is set before the spur handling, correlation and
					// smoothing steps below.
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					tSet.setSpurHandling(showSpur, spurMargin);
					// These assignments go through getPlotInfo after setData, so they land on
					// whatever PlotInfo the dataset holds at that point. The variable correlation
					// goes to aver and maxCorrelation to corr.
					tSet.getPlotInfo().aver = correlation;
					tSet.getPlotInfo().corr = maxCorrelation;
					tSet.setSmoothing(smoothingAperture);
					// Locked append and row event as in the earlier formats. The dataset is
					// complete before other code can see it in the list.
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
				}
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * No window positions exist in format 15.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}
	
	/**
	 * Reads format 16, which matches format 15 except that every spur record starts with a UTF
	 * string, read and dropped.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v16 implements Loader {
		private static final int version = 16;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName() );
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				int v = in.readInt();
				if (v != version) {
					in.close();
					return;
				}
				// The header reads are the same as in format 15.
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				int NStr = in.readInt();
				String plotTitleRead = "";
				for (int i=0;i<NStr;i++)
					plotTitleRead += in.readChar();
				c.title = plotTitleRead;
				
				in.readBoolean();
				c.showLegend = in.readBoolean();
				c.showFreqInLeg = false;
				c.showMarkerList = in.readBoolean();
				c.showSpurList = in.readBoolean();
				c.showStatistics = in.readBoolean();
				c.showBasicInfo = in.readBoolean();
		
				NStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<NStr;i++)
					c.xLabel += in.readChar();
				NStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<NStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				
				
				int N = in.readInt();
				if (panel.getMarkers() == null)
					panel.clearMarkers();
				for (int i = 0; i < N; i++) {
					int num = in.readInt();
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					m.number = num;
					panel.getMarkers().add(m);
				}
				
				// The per-trace layout up to the spur count matches format 15: name, color,
				// carrierFrequency, power, fBW, two ints, spur flag, margin, aperture, time stamp,
				// visibility.
				for (int ch = 0; ch < mCh; ch++) {
					NStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < NStr; i++)
						dataName += in.readChar();
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					double power = in.readDouble();
					double fBW = in.readDouble();
					int correlation = in.readInt();
					int maxCorrelation = in.readInt();
					boolean showSpur = in.readBoolean();
					double spurMargin = in.readDouble();
					double smoothingAperture = in.readDouble();
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					double temp = 0;
					// readUTF consumes a two-byte length and then that many bytes of modified
					// UTF-8, so the four doubles start right after the string, whatever its
					// length. A 3-byte string plus 32 bytes of doubles makes a 37-byte record.
					for (int j = 0; j < nSpur; j++) {
						in.readUTF();	// per-spur string, skipped
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								temp = in.readDouble(),
								temp,
								0));
					}
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, PlotMeasurementType.NONE, dummyRef,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					tSet.setData(dataTemp,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					// The spur series is still derived from the points and spurs, because format
					// 16 does not store it.
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					tSet.setSpurHandling(showSpur, spurMargin);
					tSet.getPlotInfo().aver = correlation;
					tSet.getPlotInfo().corr = maxCorrelation;
					tSet.setSmoothing(smoothingAperture);
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
				}
				// The same refresh sequence runs after the last trace.
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * No window positions exist in format 16.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}
	
	/**
	 * Reads format 17. Each trace has an extra boolean between its points and its spur count,
	 * which is read and dropped. Each spur record carries five doubles, all passed to Spur.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v17 implements Loader {
		private static final int version = 17;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName() );
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				int v = in.readInt();
				if (v != version) {
					in.close();
					return;
				}
				// The header layout is unchanged from format 16.
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				int NStr = in.readInt();
				String plotTitleRead = "";
				for (int i=0;i<NStr;i++)
					plotTitleRead += in.readChar();
				c.title = plotTitleRead;
				
				in.readBoolean();
				c.showLegend = in.readBoolean();
				c.showFreqInLeg = false;
				c.showMarkerList = in.readBoolean();
				c.showSpurList = in.readBoolean();
				c.showStatistics = in.readBoolean();
				c.showBasicInfo = in.readBoolean();
		
				NStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<NStr;i++)
					c.xLabel += in.readChar();
				NStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<NStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				
				
				int N = in.readInt();
				if (panel.getMarkers() == null)
					panel.clearMarkers();
				// Markers are read in the numbered 17-byte form.
				for (int i = 0; i < N; i++) {
					int num = in.readInt();
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					m.number = num;
					panel.getMarkers().add(m);
				}
				
				for (int ch = 0; ch < mCh; ch++) {
					NStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < NStr; i++)
						dataName += in.readChar();
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					double power = in.readDouble();
					double fBW = in.readDouble();
					int correlation = in.readInt();
					int maxCorrelation = in.readInt();
					boolean showSpur = in.readBoolean();
					double spurMargin = in.readDouble();
					double smoothingAperture = in.readDouble();
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					// Among the formats handled here, only format 17 stores a boolean at this
					// position. It is read and dropped so that nSpur comes from the right bytes.
					in.readBoolean();
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					// Each record has five doubles after the dropped string, and each is passed
					// once. A record 1000, 2, 3, -80, -85 gives Spur(1000, 2, 3, -80, -85, 0),
					// where the older formats would repeat -80.
					for (int j = 0; j < nSpur; j++) {
						in.readUTF();	// per-spur string, skipped
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(),
								in.readDouble(),
								0));
					}
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, PlotMeasurementType.NONE, dummyRef,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN, 			// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					tSet.setData(dataTemp,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					// The second series is still derived by getDBCPHZSeries from the points and
					// the five-value spurs.
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					tSet.setSpurHandling(showSpur, spurMargin);
					tSet.getPlotInfo().aver = correlation;
					tSet.getPlotInfo().corr = maxCorrelation;
					tSet.setSmoothing(smoothingAperture);
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
				}
				// The same refresh sequence runs after all traces are added.
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * No window positions exist in format 17.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}
	
	/**
	 * Reads format 18, which adds a spur unit code to the header right after the y range. It has
	 * no extra boolean before the spur count, unlike format 17.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v18 implements Loader {
		private static final int version = 18;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName() );
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				// Version probe for format 18. A format 17 file stops here rather than being read
				// with this layout.
				int v = in.readInt();
				if (v != version) {
					in.close();
					return;
				}
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				int NStr = in.readInt();
				String plotTitleRead = "";
				for (int i=0;i<NStr;i++)
					plotTitleRead += in.readChar();
				c.title = plotTitleRead;
				
				in.readBoolean();
				c.showLegend = in.readBoolean();
				c.showFreqInLeg = false;
				c.showMarkerList = in.readBoolean();
				c.showSpurList = in.readBoolean();
				c.showStatistics = in.readBoolean();
				c.showBasicInfo = in.readBoolean();
		
				NStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<NStr;i++)
					c.xLabel += in.readChar();
				NStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<NStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				// The spur unit code follows directly after this y bound and is applied through
				// setSpurUnit rather than a plain field.
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				c.setSpurUnit(ISample.eUnit.getUnit(in.readInt()));	// new info added in v18
				
				// Markers follow the spur unit in this format, so the spur unit must be read first
				// for the marker count to be correct.
				int N = in.readInt();
				if (panel.getMarkers() == null)
					panel.clearMarkers();
				for (int i = 0; i < N; i++) {
					int num = in.readInt();
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					m.number = num;
					panel.getMarkers().add(m);
				}
				
				for (int ch = 0; ch < mCh; ch++) {
					NStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < NStr; i++)
						dataName += in.readChar();
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					double power = in.readDouble();
					double fBW = in.readDouble();
					int correlation = in.readInt();
					int maxCorrelation = in.readInt();
					boolean showSpur = in.readBoolean();
					double spurMargin = in.readDouble();
					double smoothingAperture = in.readDouble();
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					// The spur count follows the last data point directly, with no flag at this
					// position as format 17 has.
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					for (int j = 0; j < nSpur; j++) {
						in.readUTF();	// per-spur string, skipped
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(),
								in.readDouble(),
								0));
					}
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, PlotMeasurementType.NONE, dummyRef,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN, 			// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					tSet.setData(dataTemp,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					// The second series is still derived, since format 18 does not store it.
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					tSet.setSpurHandling(showSpur, spurMargin);
					tSet.getPlotInfo().aver = correlation;
					tSet.getPlotInfo().corr = maxCorrelation;
					tSet.setSmoothing(smoothingAperture);
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
				}
				// Refreshes are unchanged from formats 11 to 17.
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * No window positions exist in format 18.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}
	
	/**
	 * Reads format 19, which adds per-trace x and y units stored as UTF names after fBW. They are
	 * applied with setUnit once the spur series is set.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v19 implements Loader {
		private static final int version = 19;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName() );
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				int v = in.readInt();
				if (v != version) {
					in.close();
					return;
				}
				// The header is read exactly as in format 18, spur unit included.
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				int NStr = in.readInt();
				String plotTitleRead = "";
				for (int i=0;i<NStr;i++)
					plotTitleRead += in.readChar();
				c.title = plotTitleRead;
				
				in.readBoolean();
				c.showLegend = in.readBoolean();
				c.showFreqInLeg = false;
				c.showMarkerList = in.readBoolean();
				c.showSpurList = in.readBoolean();
				c.showStatistics = in.readBoolean();
				c.showBasicInfo = in.readBoolean();
		
				NStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<NStr;i++)
					c.xLabel += in.readChar();
				NStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<NStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				c.setSpurUnit(ISample.eUnit.getUnit(in.readInt()));	// new info added in v18
				
				int N = in.readInt();
				if (panel.getMarkers() == null)
					panel.clearMarkers();
				for (int i = 0; i < N; i++) {
					int num = in.readInt();
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					m.number = num;
					panel.getMarkers().add(m);
				}
				
				for (int ch = 0; ch < mCh; ch++) {
					// The trace name is collected in a StringBuffer. The bytes read are still an
					// int count followed by two-byte chars.
					int nStr = in.readInt();
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < nStr; i++)
						sb.append(in.readChar());
					String dataName = sb.toString();				// string method in writing/reading changed in v19
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					double power = in.readDouble();
					double fBW = in.readDouble();
					// Unlike the header units, which are int codes, these per-trace units are
					// looked up by name with eUnit.valueOf, so the stored text must match a name
					// exactly.
					ISample.eUnit xUnit = ISample.eUnit.valueOf(in.readUTF());		// new info added since v19
					ISample.eUnit yUnit = ISample.eUnit.valueOf(in.readUTF());		// new info added since v19
					int correlation = in.readInt();
					int maxCorrelation = in.readInt();
					boolean showSpur = in.readBoolean();
					double spurMargin = in.readDouble();
					double smoothingAperture = in.readDouble();
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					// Five-double spur records, each after a dropped string, as in format 18.
					for (int j = 0; j < nSpur; j++) {
						in.readUTF();	// per-spur string, skipped
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(),
								in.readDouble(),
								0));
					}
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, PlotMeasurementType.NONE, dummyRef,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN, 			// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					tSet.setData(dataTemp,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					// The derived spur series is set first. The stored units follow, then spur
					// handling, correlation values and smoothing.
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					// setUnit runs after setSpurData and before setSpurHandling, and every later
					// loader keeps that order.
					tSet.setUnit(xUnit, yUnit);
					tSet.setSpurHandling(showSpur, spurMargin);
					tSet.getPlotInfo().aver = correlation;
					tSet.getPlotInfo().corr = maxCorrelation;
					tSet.setSmoothing(smoothingAperture);
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
				}
				// Panel refreshes are unchanged for format 19.
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * No window positions exist in format 19.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}
	
	/**
	 * Reads format 20, which stores the legend-frequency flag in the header instead of forcing it
	 * off, and builds the title in a StringBuffer.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v20 implements Loader {
		private static final int version = 20;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName() );
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				int v = in.readInt();
				if (v != version) {
					in.close();
					return;
				}
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				// The title keeps the count-and-chars layout, and only the Java code that joins
				// the chars changes.
				int nStr = in.readInt();
				StringBuffer sb = new StringBuffer();
				for (int i=0;i<nStr;i++)
					sb.append(in.readChar());
				c.title = sb.toString();
				
				in.readBoolean();
				c.showLegend = in.readBoolean();
				// The third header flag is now read from the file. Formats before 20 set it to
				// false without a read.
				c.showFreqInLeg = in.readBoolean();
				c.showMarkerList = in.readBoolean();
				c.showSpurList = in.readBoolean();
				c.showStatistics = in.readBoolean();
				c.showBasicInfo = in.readBoolean();
		
				nStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<nStr;i++)
					c.xLabel += in.readChar();
				nStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<nStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				c.setSpurUnit(ISample.eUnit.getUnit(in.readInt()));	// new info added in v18
				
				int N = in.readInt();
				if (panel.getMarkers() == null)
					panel.clearMarkers();
				for (int i = 0; i < N; i++) {
					int num = in.readInt();
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					m.number = num;
					panel.getMarkers().add(m);
				}
				
				for (int ch = 0; ch < mCh; ch++) {
					// The trace name is built by concatenation again. The byte layout is the same,
					// so either way of building the string reads the same bytes.
					nStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < nStr; i++)
						dataName += in.readChar();
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					double power = in.readDouble();
					double fBW = in.readDouble();
					// Per-trace units are read by name as in format 19, right after fBW.
					ISample.eUnit xUnit = ISample.eUnit.valueOf(in.readUTF());		// new info added since v19
					ISample.eUnit yUnit = ISample.eUnit.valueOf(in.readUTF());		// new info added since v19
					int correlation = in.readInt();
					int maxCorrelation = in.readInt();
					boolean showSpur = in.readBoolean();
					double spurMargin = in.readDouble();
					double smoothingAperture = in.readDouble();
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					for (int j = 0; j < nSpur; j++) {
						in.readUTF();	// per-spur string, skipped
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(),
								in.readDouble(),
								0));
					}
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset tSet = new PlotDataset(dataName, PlotMeasurementType.NONE, dummyRef,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN, 			// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					tSet.setData(dataTemp,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									0,
									0,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					// Format 20 is still a format without a stored second series, so it is derived
					// here.
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					tSet.setUnit(xUnit, yUnit);
					tSet.setSpurHandling(showSpur, spurMargin);
					tSet.getPlotInfo().aver = correlation;
					tSet.getPlotInfo().corr = maxCorrelation;
					tSet.setSmoothing(smoothingAperture);
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
				}
				// The same refresh sequence as format 19.
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * No window positions exist in format 20.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}
	
	/**
	 * Reads format 21. It adds a per-trace scale factor after smoothingAperture, passes the two
	 * averaging ints into PlotInfo, and clears existing markers before adding the loaded ones.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v21 implements Loader {
		private static final int version = 21;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName() );
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				int v = in.readInt();
				if (v != version) {
					in.close();
					return;
				}
				// The header is read as in format 20: flags first, then labels, scales, ranges and
				// spur unit.
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				int nStr = in.readInt();
				StringBuffer sb = new StringBuffer();
				for (int i=0;i<nStr;i++)
					sb.append(in.readChar());
				c.title = sb.toString();
				
				in.readBoolean();
				c.showLegend = in.readBoolean();
				c.showFreqInLeg = in.readBoolean();
				c.showMarkerList = in.readBoolean();
				c.showSpurList = in.readBoolean();
				c.showStatistics = in.readBoolean();
				c.showBasicInfo = in.readBoolean();
		
				nStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<nStr;i++)
					c.xLabel += in.readChar();
				nStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<nStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				c.setSpurUnit(ISample.eUnit.getUnit(in.readInt()));	// new info added in v18
				
				int N = in.readInt();
				// From this format on, clearMarkers runs when the panel already has a marker list,
				// so a load replaces the markers shown instead of adding to them.
				if (panel.getMarkers() != null)
					panel.clearMarkers();
				for (int i = 0; i < N; i++) {
					int num = in.readInt();
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					m.number = num;
					panel.getMarkers().add(m);
				}
				
				for (int ch = 0; ch < mCh; ch++) {
					nStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < nStr; i++)
						dataName += in.readChar();
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					double power = in.readDouble();
					double fBW = in.readDouble();
					ISample.eUnit xUnit = ISample.eUnit.valueOf(in.readUTF());		// new info added since v19
					ISample.eUnit yUnit = ISample.eUnit.valueOf(in.readUTF());		// new info added since v19
					// nAver and nCorr sit where formats 15 to 20 store their two ints. They now
					// fill PlotInfo's sixth and seventh slots as well as the aver and corr fields
					// below.
					int nAver = in.readInt();
					int nCorr = in.readInt();
					boolean showSpur = in.readBoolean();
					double spurMargin = in.readDouble();
					double smoothingAperture = in.readDouble();
					// The scale factor is read after smoothingAperture and before the time stamp,
					// and is applied through setScaleFactor after smoothing.
					double scaleFactorInDB = in.readDouble();
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					for (int j = 0; j < nSpur; j++) {
						in.readUTF();	// per-spur string, skipped
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(),
								in.readDouble(),
								0));
					}
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// nAver and nCorr are passed here for the first time instead of 0 and 0.
					PlotDataset tSet = new PlotDataset(dataName, PlotMeasurementType.NONE, dummyRef,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									nAver,
									nCorr,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN, 			// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					tSet.setData(dataTemp,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									0.0,
									nAver,
									nCorr,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					tSet.setUnit(xUnit, yUnit);
					tSet.setSpurHandling(showSpur, spurMargin);
					// Sets the values the PlotInfo constructor already received, so whichever
					// PlotInfo getPlotInfo returns ends up holding nAver and nCorr.
					tSet.getPlotInfo().aver = nAver;
					tSet.getPlotInfo().corr = nCorr;
					tSet.setSmoothing(smoothingAperture);
					// Applied last among the dataset setters, after smoothing.
					tSet.setScaleFactor(scaleFactorInDB);
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
				}
				// From format 21 on, refreshPlot runs both before and after the renderer, axes and
				// marker-list refreshes.
				panel.refreshPlot();
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * No window positions exist in format 21.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}
	
	/**
	 * Reads format 22. It adds an IF gain per trace after power and a shadow trace after the
	 * spurs, and sets the shadow values once the dataset is already in plotDataset.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v22 implements Loader {
		private static final int version = 22;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			// Names the outer class explicitly, but resolves to the same static newest that the
			// other loaders call unqualified.
			if (!PlotFormatReader.newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName() );
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				int v = in.readInt();
				if (v != version) {
					in.close();
					return;
				}
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				int nStr = in.readInt();
				StringBuffer sb = new StringBuffer();
				for (int i=0;i<nStr;i++)
					sb.append(in.readChar());
				c.title = sb.toString();
				
				in.readBoolean();
				c.showLegend = in.readBoolean();
				c.showFreqInLeg = in.readBoolean();
				c.showMarkerList = in.readBoolean();
				c.showSpurList = in.readBoolean();
				c.showStatistics = in.readBoolean();
				c.showBasicInfo = in.readBoolean();
		
				nStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<nStr;i++)
					c.xLabel += in.readChar();
				nStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<nStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				c.setSpurUnit(ISample.eUnit.getUnit(in.readInt()));	// added in v18
				
				int N = in.readInt();
				// As in format 21, existing markers are cleared before the loaded ones are added.
				if (panel.getMarkers() != null)
					panel.clearMarkers();
				for (int i = 0; i < N; i++) {
					int num = in.readInt();
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					m.number = num;
					panel.getMarkers().add(m);
				}
				
				for (int ch = 0; ch < mCh; ch++) {
					nStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < nStr; i++)
						dataName += in.readChar();
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					double power = in.readDouble();
					// ifGain sits between power and fBW and fills PlotInfo's fifth slot, which
					// earlier formats pass as 0.0.
					double ifGain = in.readDouble();
					double fBW = in.readDouble();
					ISample.eUnit xUnit = ISample.eUnit.valueOf(in.readUTF());		// added in v19
					ISample.eUnit yUnit = ISample.eUnit.valueOf(in.readUTF());		// added in v19
					int nAver = in.readInt();
					int nCorr = in.readInt();
					boolean showSpur = in.readBoolean();
					double spurMargin = in.readDouble();
					double smoothingAperture = in.readDouble();
					double scaleFactorInDB = in.readDouble();
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					for (int j = 0; j < nSpur; j++) {
						in.readUTF();	// per-spur string, skipped
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(),
								in.readDouble(),
								0));
					}
					// The shadow block comes after the last spur record: a flag, a count, then
					// that many doubles.
					boolean showShadow = in.readBoolean();		// added in v22
					int nShadow = in.readInt();					// shadow trace
					// A count of 0 or less leaves the shadow trace null and reads nothing more. A
					// count of 3 reads 24 bytes into a three-element array.
					double[] shadowTrace = nShadow > 0 ? new double[nShadow] : null;			// added in v22
					for (int j = 0; j < nShadow; j++)
						shadowTrace[j] = in.readDouble();		// added in v22
					
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// ifGain now fills the fifth PlotInfo slot. kPhiA to sensB are still NaN,
					// because format 22 does not store them.
					PlotDataset tSet = new PlotDataset(dataName, PlotMeasurementType.NONE, dummyRef,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									ifGain,
									nAver,
									nCorr,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN, 			// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					tSet.setData(dataTemp,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									ifGain,
									nAver,
									nCorr,
									axes,
									Double.NaN,				// no kPhiA value
									Double.NaN,				// no kPhiB value
									Double.NaN,             // no sensA value
									Double.NaN,             // no sensB value
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					// The spur series is still derived by getDBCPHZSeries for format 22.
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					tSet.setUnit(xUnit, yUnit);
					tSet.setSpurHandling(showSpur, spurMargin);
					tSet.getPlotInfo().aver = nAver;
					tSet.getPlotInfo().corr = nCorr;
					tSet.setSmoothing(smoothingAperture);
					tSet.setScaleFactor(scaleFactorInDB);
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
					// The shadow trace and its flag are set after the add and the row event, so
					// the event fires before the dataset holds its shadow data.
					tSet.setShadowTrace(shadowTrace);
					tSet.setShowShadowTrace(showShadow);
				}
				// Refreshes run as in format 21, with refreshPlot at the start and the end.
				panel.refreshPlot();
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * No window positions exist in format 22.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}
	
	/**
	 * Reads format 23, which stores kPhiA, kPhiB, sensA and sensB per trace after the scale factor
	 * and passes them to PlotInfo in place of NaN.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v23 implements Loader {
		private static final int version = 23;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName() );
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				int v = in.readInt();
				if (v != version) {
					in.close();
					return;
				}
				// The header is unchanged from format 22.
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				int nStr = in.readInt();
				StringBuffer sb = new StringBuffer();
				for (int i=0;i<nStr;i++)
					sb.append(in.readChar());
				c.title = sb.toString();
				
				in.readBoolean();
				c.showLegend = in.readBoolean();
				c.showFreqInLeg = in.readBoolean();
				c.showMarkerList = in.readBoolean();
				c.showSpurList = in.readBoolean();
				c.showStatistics = in.readBoolean();
				c.showBasicInfo = in.readBoolean();
		
				nStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<nStr;i++)
					c.xLabel += in.readChar();
				nStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<nStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				c.setSpurUnit(ISample.eUnit.getUnit(in.readInt()));	// added in v18
				
				int N = in.readInt();
				// Markers replace the panel's current ones, as in formats 21 and 22.
				if (panel.getMarkers() != null)
					panel.clearMarkers();
				for (int i = 0; i < N; i++) {
					int num = in.readInt();
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					m.number = num;
					panel.getMarkers().add(m);
				}
				
				for (int ch = 0; ch < mCh; ch++) {
					nStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < nStr; i++)
						dataName += in.readChar();
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					double power = in.readDouble();
					double ifGain = in.readDouble();
					double fBW = in.readDouble();
					ISample.eUnit xUnit = ISample.eUnit.valueOf(in.readUTF());		// added in v19
					ISample.eUnit yUnit = ISample.eUnit.valueOf(in.readUTF());		// added in v19
					int nAver = in.readInt();
					int nCorr = in.readInt();
					boolean showSpur = in.readBoolean();
					double spurMargin = in.readDouble();
					double smoothingAperture = in.readDouble();
					double scaleFactorInDB = in.readDouble();
					// Four doubles, 32 bytes, in the order kPhiA, kPhiB, sensA, sensB, directly
					// before the time stamp. They fill the PlotInfo slots that earlier formats set
					// to Double.NaN.
					double kPhiA = in.readDouble();
					double kPhiB = in.readDouble();
					double sensA = in.readDouble();
					double sensB = in.readDouble();
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					for (int j = 0; j < nSpur; j++) {
						in.readUTF();	// per-spur string, skipped
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(),
								in.readDouble(),
								0));
					}
					// The shadow block keeps the format 22 layout and position.
					boolean showShadow = in.readBoolean();		// added in v22
					int nShadow = in.readInt();					// shadow trace
					double[] shadowTrace = nShadow > 0 ? new double[nShadow] : null;			// added in v22
					for (int j = 0; j < nShadow; j++)
						shadowTrace[j] = in.readDouble();		// added in v22
					
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// The four stored values now fill the PlotInfo slots that formats 10 to 22 set
					// to NaN. The type is still NONE.
					PlotDataset tSet = new PlotDataset(dataName, PlotMeasurementType.NONE, dummyRef,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									ifGain,
									nAver,
									nCorr,
									axes,
									kPhiA,
									kPhiB,
									sensA,
									sensB,
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					tSet.setData(dataTemp,
							new PlotInfo(PlotMeasurementType.NONE,
									fBW, 
									carrierFrequency,
									power,
									ifGain,
									nAver,
									nCorr,
									axes,
									kPhiA,
									kPhiB,
									sensA,
									sensB,
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					// Format 23 is still a format whose spur series is derived here rather than
					// read.
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					tSet.setUnit(xUnit, yUnit);
					tSet.setSpurHandling(showSpur, spurMargin);
					tSet.getPlotInfo().aver = nAver;
					tSet.getPlotInfo().corr = nCorr;
					tSet.setSmoothing(smoothingAperture);
					tSet.setScaleFactor(scaleFactorInDB);
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
					tSet.setShadowTrace(shadowTrace);
					tSet.setShowShadowTrace(showShadow);
				}
				// Refreshes are unchanged.
				panel.refreshPlot();
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * No window positions exist in format 23.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}
	
	/**
	 * Reads format 24, which stores a measurement type name per trace after sensB. That type is
	 * used for the dataset and its PlotInfo instead of NONE.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v24 implements Loader {
		private static final int version = 24;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName() );
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				int v = in.readInt();
				if (v != version) {
					in.close();
					return;
				}
				// The header reads are identical to format 23.
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				int nStr = in.readInt();
				StringBuffer sb = new StringBuffer();
				for (int i=0;i<nStr;i++)
					sb.append(in.readChar());
				c.title = sb.toString();
				
				in.readBoolean();
				c.showLegend = in.readBoolean();
				c.showFreqInLeg = in.readBoolean();
				c.showMarkerList = in.readBoolean();
				c.showSpurList = in.readBoolean();
				c.showStatistics = in.readBoolean();
				c.showBasicInfo = in.readBoolean();
		
				nStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<nStr;i++)
					c.xLabel += in.readChar();
				nStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<nStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				c.setSpurUnit(ISample.eUnit.getUnit(in.readInt()));	// added in v18
				
				int N = in.readInt();
				if (panel.getMarkers() != null)
					panel.clearMarkers();
				for (int i = 0; i < N; i++) {
					int num = in.readInt();
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					m.number = num;
					panel.getMarkers().add(m);
				}
				
				for (int ch = 0; ch < mCh; ch++) {
					nStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < nStr; i++)
						dataName += in.readChar();
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					double power = in.readDouble();
					double ifGain = in.readDouble();
					double fBW = in.readDouble();
					ISample.eUnit xUnit = ISample.eUnit.valueOf(in.readUTF());		// added in v19
					ISample.eUnit yUnit = ISample.eUnit.valueOf(in.readUTF());		// added in v19
					int nAver = in.readInt();
					int nCorr = in.readInt();
					boolean showSpur = in.readBoolean();
					double spurMargin = in.readDouble();
					double smoothingAperture = in.readDouble();
					double scaleFactorInDB = in.readDouble();
					double kPhiA = in.readDouble();
					double kPhiB = in.readDouble();
					double sensA = in.readDouble();
					double sensB = in.readDouble();
					// The name is resolved with PlotMeasurementType.valueOf, so it must match a
					// constant name exactly. The same value goes into the constructor and both
					// PlotInfo objects.
					PlotMeasurementType type = PlotMeasurementType.valueOf(in.readUTF()); // added in v24
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					for (int j = 0; j < nSpur; j++) {
						in.readUTF();	// per-spur string, skipped
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(),
								in.readDouble(),
								0));
					}
					boolean showShadow = in.readBoolean();		// added in v22
					int nShadow = in.readInt();					// shadow trace
					double[] shadowTrace = nShadow > 0 ? new double[nShadow] : null;			// added in v22
					for (int j = 0; j < nShadow; j++)
						shadowTrace[j] = in.readDouble();		// added in v22
					
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// The type read from the file replaces NONE, while the reference is still
					// dummyRef because format 24 stores none.
					PlotDataset tSet = new PlotDataset(dataName, type, dummyRef,
							new PlotInfo(type,
									fBW, 
									carrierFrequency,
									power,
									ifGain,
									nAver,
									nCorr,
									axes,
									kPhiA,
									kPhiB,
									sensA,
									sensB,
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dataTemp,
					dataColor,
					show,
					false
					);
					tSet.setData(dataTemp,
							new PlotInfo(type,
									fBW, 
									carrierFrequency,
									power,
									ifGain,
									nAver,
									nCorr,
									axes,
									kPhiA,
									kPhiB,
									sensA,
									sensB,
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					// Format 24 is the last format here whose spur series is derived by
					// getDBCPHZSeries rather than read.
					tSet.setSpurData(getDBCPHZSeries(dataTemp,vSpur));
					tSet.setUnit(xUnit, yUnit);
					tSet.setSpurHandling(showSpur, spurMargin);
					tSet.getPlotInfo().aver = nAver;
					tSet.getPlotInfo().corr = nCorr;
					tSet.setSmoothing(smoothingAperture);
					tSet.setScaleFactor(scaleFactorInDB);
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
					tSet.setShadowTrace(shadowTrace);
					tSet.setShowShadowTrace(showShadow);
				}
				// Same refresh order as formats 21 to 23.
				panel.refreshPlot();
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * No window positions exist in format 24.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}

    /**
     * Reads format 25, which stores a second series per trace right after the data points. The
     * stored series is used as given and getDBCPHZSeries is not called.
     */
    @SuppressWarnings("unused")
    private static class Loader_v25 implements Loader {
        private static final int version = 25;
        @Override
        public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
            if (!newest(version))
                Log.d("Loader_v%d loading plot from %s",
                        version, file.getName() );
            DataInputStream in = null;
            try {
                in = new DataInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e1) {
                return;
            }
            try {
                int v = in.readInt();
                if (v != version) {
                    in.close();
                    return;
                }
                // The header layout is unchanged from format 24.
                int mCh = in.readInt();
                c.xUnit = ISample.eUnit.getUnit(in.readInt());
                c.yUnit = ISample.eUnit.getUnit(in.readInt());

                int nStr = in.readInt();
                StringBuffer sb = new StringBuffer();
                for (int i=0;i<nStr;i++)
                    sb.append(in.readChar());
                c.title = sb.toString();

                in.readBoolean();
                c.showLegend = in.readBoolean();
                c.showFreqInLeg = in.readBoolean();
                c.showMarkerList = in.readBoolean();
                c.showSpurList = in.readBoolean();
                c.showStatistics = in.readBoolean();
                c.showBasicInfo = in.readBoolean();

                nStr = in.readInt();
                c.xLabel = "";
                for (int i=0;i<nStr;i++)
                    c.xLabel += in.readChar();
                nStr = in.readInt();
                c.yLabel = "";
                for (int i=0;i<nStr;i++)
                    c.yLabel += in.readChar();
                panel.setAxisLabel(c.xLabel, c.yLabel);

                c.xScale = ISample.eScale.getScale(in.readInt());
                c.yScale = ISample.eScale.getScale(in.readInt());

                Range xR;
                Range yR;
                boolean xAuto = in.readBoolean();
                xR = new Range(
                        in.readDouble(),
                        in.readDouble()
                );
                c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
                c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
                boolean yAuto = in.readBoolean();
                yR = new Range(
                        in.readDouble(),
                        in.readDouble()
                );
                c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
                c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
                c.setSpurUnit(ISample.eUnit.getUnit(in.readInt()));	// added in v18

                int N = in.readInt();
                // Loaded markers replace existing ones.
                if (panel.getMarkers() != null)
                    panel.clearMarkers();
                for (int i = 0; i < N; i++) {
                    int num = in.readInt();
                    double xPos = in.readDouble();
                    ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
                    boolean draw = in.readBoolean();
                    Marker m = new Marker(xPos,-1,unit,draw);
                    m.number = num;
                    panel.getMarkers().add(m);
                }

                for (int ch = 0; ch < mCh; ch++) {
                    nStr = in.readInt();
                    String dataName = "";
                    for (int i = 0; i < nStr; i++)
                        dataName += in.readChar();
                    Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
                    double carrierFrequency = in.readDouble();
                    double power = in.readDouble();
                    double ifGain = in.readDouble();
                    double fBW = in.readDouble();
                    ISample.eUnit xUnit = ISample.eUnit.valueOf(in.readUTF());		// added in v19
                    ISample.eUnit yUnit = ISample.eUnit.valueOf(in.readUTF());		// added in v19
                    int nAver = in.readInt();
                    int nCorr = in.readInt();
                    boolean showSpur = in.readBoolean();
                    double spurMargin = in.readDouble();
                    double smoothingAperture = in.readDouble();
                    double scaleFactorInDB = in.readDouble();
                    double kPhiA = in.readDouble();
                    double kPhiB = in.readDouble();
                    double sensA = in.readDouble();
                    double sensB = in.readDouble();
                    // The type name keeps the format 24 position, after sensB and before the time
                    // stamp.
                    PlotMeasurementType type = PlotMeasurementType.valueOf(in.readUTF()); // added in v24
                    Date timeStamp = new Date(in.readLong());
                    boolean show = in.readBoolean();

                    XYSeries dataTemp = new XYSeries(dataName);
                    int nItem = in.readInt();
                    for (int i = 0; i < nItem; i++) {
                        dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
                    }
                    XYSeries dBcpHzTemp = new XYSeries(dataName); // added in v25
                    // Same layout as the data points, an int count then x,y pairs. This series is
                    // keyed by the plain trace name, without the "_dbc" suffix that
                    // getDBCPHZSeries adds.
                    int nDBCPHZ = in.readInt();
                    for (int i = 0; i < nDBCPHZ; i++) {
                        dBcpHzTemp.add(new XYDataItem(in.readDouble(), in.readDouble()));
                    }
                    int nSpur = in.readInt();
                    ArrayList<Spur> vSpur = new ArrayList<Spur>();
                    for (int j = 0; j < nSpur; j++) {
                        in.readUTF();	// per-spur string, skipped
                        vSpur.add(new Spur(
                        in.readDouble(),
                        in.readDouble(),
                        in.readDouble(),
                        in.readDouble(),
                        in.readDouble(),
                        0));
                    }
                    boolean showShadow = in.readBoolean();		// added in v22
                    int nShadow = in.readInt();					// shadow trace
                    double[] shadowTrace = nShadow > 0 ? new double[nShadow] : null;			// added in v22
                    for (int j = 0; j < nShadow; j++)
                        shadowTrace[j] = in.readDouble();		// added in v22

                    APAxes axes = new APAxes(panel.getCurrentAxes());
                    // The stored series replaces dataTemp as the second series argument, and
                    // setSpurData below receives the same object.
                    PlotDataset tSet = new PlotDataset(dataName, type, dummyRef,
                            new PlotInfo(type,
                                    fBW,
                                    carrierFrequency,
                                    power,
                                    ifGain,
                                    nAver,
                                    nCorr,
                                    axes,
                                    kPhiA,
                                    kPhiB,
                                    sensA,
                                    sensB,
                                    false,
                                    0.0,
                                    0.0,
                                    timeStamp
                            ),
                            dataTemp,
                            dBcpHzTemp,		// added in v25
                            dataColor,
                            show,
                            false
                    );
                    tSet.setData(dataTemp,
                            new PlotInfo(type,
                                    fBW,
                                    carrierFrequency,
                                    power,
                                    ifGain,
                                    nAver,
                                    nCorr,
                                    axes,
                                    kPhiA,
                                    kPhiB,
                                    sensA,
                                    sensB,
                                    false,
                                    0.0,
                                    0.0,
                                    timeStamp
                            ),vSpur);
                    tSet.setSpurData(dBcpHzTemp);	// added in v25
                    tSet.setUnit(xUnit, yUnit);
                    tSet.setSpurHandling(showSpur, spurMargin);
                    tSet.getPlotInfo().aver = nAver;
                    tSet.getPlotInfo().corr = nCorr;
                    tSet.setSmoothing(smoothingAperture);
                    tSet.setScaleFactor(scaleFactorInDB);
                    synchronized (plotDataset) {
                        plotDataset.add(tSet);
                        panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
                    }
                    // Color removal, shadow trace and shadow flag follow the locked append, as in
                    // formats 22 to 24.
                    colorSet.remove(dataColor);
                    tSet.setShadowTrace(shadowTrace);
                    tSet.setShowShadowTrace(showShadow);
                }
                // Refreshes are unchanged.
                panel.refreshPlot();
                panel.refreshRenderer();
                panel.refreshAxes();
                panel.refreshMarkerList();
                panel.refreshPlot();
                in.close();
            } catch (IOException e1) {
                Log.w("Could not load plots correctly: " + e1.getLocalizedMessage());
            }
        }
        /**
         * No window positions exist in format 25.
         */
        @Override
        public void loadWindowPositions(File file, PlotPanel panel) {

        }
    }

	/**
	 * Reads format 26, which stores a Ref name per trace after the measurement type and builds the
	 * dataset's Reference from it.
	 */
	@SuppressWarnings("unused")
	private static class Loader_v26 implements Loader {
		private static final int version = 26;
		@Override
		public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s",
						version, file.getName() );
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				return;
			}
			try {
				int v = in.readInt();
				if (v != version) {
					in.close();
					return;
				}
				// The header is read as in format 25.
				int mCh = in.readInt();
				c.xUnit = ISample.eUnit.getUnit(in.readInt());
				c.yUnit = ISample.eUnit.getUnit(in.readInt());
				
				int nStr = in.readInt();
				StringBuffer sb = new StringBuffer();
				for (int i=0;i<nStr;i++)
					sb.append(in.readChar());
				c.title = sb.toString();
				
				in.readBoolean();
				c.showLegend = in.readBoolean();
				c.showFreqInLeg = in.readBoolean();
				c.showMarkerList = in.readBoolean();
				c.showSpurList = in.readBoolean();
				c.showStatistics = in.readBoolean();
				c.showBasicInfo = in.readBoolean();
		
				nStr = in.readInt();
				c.xLabel = "";
				for (int i=0;i<nStr;i++)
					c.xLabel += in.readChar();
				nStr = in.readInt();
				c.yLabel = "";
				for (int i=0;i<nStr;i++)
					c.yLabel += in.readChar();
				panel.setAxisLabel(c.xLabel, c.yLabel);
				
				c.xScale = ISample.eScale.getScale(in.readInt());
				c.yScale = ISample.eScale.getScale(in.readInt());
				
				Range xR;
				Range yR;
				boolean xAuto = in.readBoolean();
				xR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
				c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
				boolean yAuto = in.readBoolean();
				yR = new Range(
						in.readDouble(),
						in.readDouble()
								);
				c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
				c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
				c.setSpurUnit(ISample.eUnit.getUnit(in.readInt()));	// added in v18
				
				int N = in.readInt();
				if (panel.getMarkers() != null)
					panel.clearMarkers();
				for (int i = 0; i < N; i++) {
					int num = in.readInt();
					double xPos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean draw = in.readBoolean();
					Marker m = new Marker(xPos,-1,unit,draw);
					m.number = num;
					panel.getMarkers().add(m);
				}
				
				for (int ch = 0; ch < mCh; ch++) {
					nStr = in.readInt();
					String dataName = "";
					for (int i = 0; i < nStr; i++)
						dataName += in.readChar();
					Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
					double carrierFrequency = in.readDouble();
					double power = in.readDouble();
					double ifGain = in.readDouble();
					double fBW = in.readDouble();
					ISample.eUnit xUnit = ISample.eUnit.valueOf(in.readUTF());		// added in v19
					ISample.eUnit yUnit = ISample.eUnit.valueOf(in.readUTF());		// added in v19
					int nAver = in.readInt();
					int nCorr = in.readInt();
					boolean showSpur = in.readBoolean();
					double spurMargin = in.readDouble();
					double smoothingAperture = in.readDouble();
					double scaleFactorInDB = in.readDouble();
					double kPhiA = in.readDouble();
					double kPhiB = in.readDouble();
					double sensA = in.readDouble();
					double sensB = in.readDouble();
					PlotMeasurementType type = PlotMeasurementType.valueOf(in.readUTF()); // added in v24
					// Only the Ref name is stored. It is resolved with Ref.valueOf, and the
					// Reference is always built with Board.A.
					Reference ref = new Reference(Ref.valueOf(in.readUTF()),Board.A);
					Date timeStamp = new Date(in.readLong());
					boolean show = in.readBoolean();
					
					XYSeries dataTemp = new XYSeries(dataName);
					
					int nItem = in.readInt();
					for (int i = 0; i < nItem; i++) {
						dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
					}
					// The stored second series follows the data points, as in format 25.
					XYSeries dBcpHzTemp = new XYSeries(dataName); // added in v25
					int nDBCPHZ = in.readInt();
					for (int i = 0; i < nDBCPHZ; i++) {
					    dBcpHzTemp.add(new XYDataItem(in.readDouble(), in.readDouble()));
					}
					int nSpur = in.readInt();
					ArrayList<Spur> vSpur = new ArrayList<Spur>();
					for (int j = 0; j < nSpur; j++) {
						in.readUTF();	// per-spur string, skipped
						vSpur.add(new Spur(
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(), 
								in.readDouble(),
								in.readDouble(),
								0));
					}
					boolean showShadow = in.readBoolean();		// added in v22
					int nShadow = in.readInt();					// shadow trace
					double[] shadowTrace = nShadow > 0 ? new double[nShadow] : null;			// added in v22
					for (int j = 0; j < nShadow; j++)
						shadowTrace[j] = in.readDouble();		// added in v22
					
					APAxes axes = new APAxes(panel.getCurrentAxes());
					// ref replaces dummyRef, which none of the later loaders use.
					PlotDataset tSet = new PlotDataset(dataName, type, ref,
							new PlotInfo(type,
									fBW, 
									carrierFrequency,
									power,
									ifGain,
									nAver,
									nCorr,
									axes,
									kPhiA,
									kPhiB,
									sensA,
									sensB,
									false,
									0.0,
									0.0,
									timeStamp
					),
					dataTemp,
					dBcpHzTemp,
					dataColor,
					show,
					false
					);
					tSet.setData(dataTemp,
							new PlotInfo(type,
									fBW, 
									carrierFrequency,
									power,
									ifGain,
									nAver,
									nCorr,
									axes,
									kPhiA,
									kPhiB,
									sensA,
									sensB,
									false,
									0.0,
									0.0,
									timeStamp
							),vSpur);
					// The stored series is also the spur series, so no derivation happens for
					// format 26.
					tSet.setSpurData(dBcpHzTemp);	// added in v25
					tSet.setUnit(xUnit, yUnit);
					tSet.setSpurHandling(showSpur, spurMargin);
					tSet.getPlotInfo().aver = nAver;
					tSet.getPlotInfo().corr = nCorr;
					tSet.setSmoothing(smoothingAperture);
					tSet.setScaleFactor(scaleFactorInDB);
					synchronized (plotDataset) {
						plotDataset.add(tSet);
						panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
					}
					colorSet.remove(dataColor);
					tSet.setShadowTrace(shadowTrace);
					tSet.setShowShadowTrace(showShadow);
				}
				// Refreshes are unchanged.
				panel.refreshPlot();
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				in.close();
			} catch (IOException e1) { 
				Log.w("Could not load plots correctly: " + e1.getLocalizedMessage()); 
			}
		}
		/**
		 * No window positions exist in format 26.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			
		}
	}

	/**
	 * Reads format 27, which stores an int array of window positions in the header after the spur
	 * unit and applies it to the chart panel. It is the first loader whose loadWindowPositions
	 * reads anything.
	 */
	@SuppressWarnings("unused")
    private static class Loader_v27 implements Loader {
        private static final int version = 27;
        @Override
        public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
            if (!newest(version))
                Log.d("Loader_v%d loading plot from %s",
                        version, file.getName() );
            DataInputStream in = null;
            try {
                in = new DataInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e1) {
                return;
            }
            try {
                int v = in.readInt();
                if (v != version) {
                    in.close();
                    return;
                }
                // The header up to the spur unit is identical to format 26. The window positions
                // follow it.
                int mCh = in.readInt();
                c.xUnit = ISample.eUnit.getUnit(in.readInt());
                c.yUnit = ISample.eUnit.getUnit(in.readInt());

                int nStr = in.readInt();
                StringBuffer sb = new StringBuffer();
                for (int i=0;i<nStr;i++)
                    sb.append(in.readChar());
                c.title = sb.toString();

                in.readBoolean();
                c.showLegend = in.readBoolean();
                c.showFreqInLeg = in.readBoolean();
                c.showMarkerList = in.readBoolean();
                c.showSpurList = in.readBoolean();
                c.showStatistics = in.readBoolean();
                c.showBasicInfo = in.readBoolean();

                nStr = in.readInt();
                c.xLabel = "";
                for (int i=0;i<nStr;i++)
                    c.xLabel += in.readChar();
                nStr = in.readInt();
                c.yLabel = "";
                for (int i=0;i<nStr;i++)
                    c.yLabel += in.readChar();
                panel.setAxisLabel(c.xLabel, c.yLabel);

                c.xScale = ISample.eScale.getScale(in.readInt());
                c.yScale = ISample.eScale.getScale(in.readInt());

                Range xR;
                Range yR;
                boolean xAuto = in.readBoolean();
                xR = new Range(
                        in.readDouble(),
                        in.readDouble()
                );
                c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
                c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
                boolean yAuto = in.readBoolean();
                yR = new Range(
                        in.readDouble(),
                        in.readDouble()
                );
                c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
                c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
                c.setSpurUnit(ISample.eUnit.getUnit(in.readInt()));	// added in v18

                // An int count, then that many ints. A count of 0 passes an empty array, and a
                // negative count throws NegativeArraySizeException, which the IOException handler
                // does not catch.
                int nInt = in.readInt();		// added in v27
                int[] winPos = new int[nInt];
                for (int i = 0; i < nInt; i++)
                    winPos[i] = in.readInt();
                // The positions are applied before markers and traces are read, so they stay set
                // even if a later read fails.
                panel.getChartPanel().setWinPositions(winPos);

                int N = in.readInt();
                // Existing markers are cleared before the loaded ones are added, as in formats 21
                // to 26.
                if (panel.getMarkers() != null)
                    panel.clearMarkers();
                for (int i = 0; i < N; i++) {
                    int num = in.readInt();
                    double xPos = in.readDouble();
                    ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
                    boolean draw = in.readBoolean();
                    Marker m = new Marker(xPos,-1,unit,draw);
                    m.number = num;
                    panel.getMarkers().add(m);
                }

                for (int ch = 0; ch < mCh; ch++) {
                    nStr = in.readInt();
                    String dataName = "";
                    for (int i = 0; i < nStr; i++)
                        dataName += in.readChar();
                    Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
                    double carrierFrequency = in.readDouble();
                    double power = in.readDouble();
                    double ifGain = in.readDouble();
                    double fBW = in.readDouble();
                    ISample.eUnit xUnit = ISample.eUnit.valueOf(in.readUTF());		// added in v19
                    ISample.eUnit yUnit = ISample.eUnit.valueOf(in.readUTF());		// added in v19
                    int nAver = in.readInt();
                    int nCorr = in.readInt();
                    boolean showSpur = in.readBoolean();
                    double spurMargin = in.readDouble();
                    double smoothingAperture = in.readDouble();
                    double scaleFactorInDB = in.readDouble();
                    double kPhiA = in.readDouble();
                    double kPhiB = in.readDouble();
                    double sensA = in.readDouble();
                    double sensB = in.readDouble();
                    PlotMeasurementType type = PlotMeasurementType.valueOf(in.readUTF()); // added in v24
                    // Same Ref lookup as in format 26, always with Board.A.
                    Reference ref = new Reference(Ref.valueOf(in.readUTF()),Board.A);
                    Date timeStamp = new Date(in.readLong());
                    boolean show = in.readBoolean();

                    XYSeries dataTemp = new XYSeries(dataName);

                    int nItem = in.readInt();
                    for (int i = 0; i < nItem; i++) {
                        dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
                    }
                    XYSeries dBcpHzTemp = new XYSeries(dataName); // added in v25
                    int nDBCPHZ = in.readInt();
                    for (int i = 0; i < nDBCPHZ; i++) {
                        dBcpHzTemp.add(new XYDataItem(in.readDouble(), in.readDouble()));
                    }
                    int nSpur = in.readInt();
                    ArrayList<Spur> vSpur = new ArrayList<Spur>();
                    for (int j = 0; j < nSpur; j++) {
                        in.readUTF();	// per-spur string, skipped
                        vSpur.add(new Spur(
                                in.readDouble(),
                                in.readDouble(),
                                in.readDouble(),
                                in.readDouble(),
                                in.readDouble(),
                                0));
                    }
                    // The shadow block follows the spurs, as in formats 22 to 26.
                    boolean showShadow = in.readBoolean();		// added in v22
                    int nShadow = in.readInt();					// shadow trace
                    double[] shadowTrace = nShadow > 0 ? new double[nShadow] : null;			// added in v22
                    for (int j = 0; j < nShadow; j++)
                        shadowTrace[j] = in.readDouble();		// added in v22

                    APAxes axes = new APAxes(panel.getCurrentAxes());
                    PlotDataset tSet = new PlotDataset(dataName, type, ref,
                            new PlotInfo(type,
                                    fBW,
                                    carrierFrequency,
                                    power,
                                    ifGain,
                                    nAver,
                                    nCorr,
                                    axes,
                                    kPhiA,
                                    kPhiB,
                                    sensA,
                                    sensB,
                                    false,
                                    0.0,
                                    0.0,
                                    timeStamp
                            ),
                            dataTemp,
                            dBcpHzTemp,
                            dataColor,
                            show,
                            false
                    );
                    tSet.setData(dataTemp,
                            new PlotInfo(type,
                                    fBW,
                                    carrierFrequency,
                                    power,
                                    ifGain,
                                    nAver,
                                    nCorr,
                                    axes,
                                    kPhiA,
                                    kPhiB,
                                    sensA,
                                    sensB,
                                    false,
                                    0.0,
                                    0.0,
                                    timeStamp
                            ),vSpur);
                    // The stored series is used as is, as in formats 25 and 26.
                    tSet.setSpurData(dBcpHzTemp);	// added in v25
                    tSet.setUnit(xUnit, yUnit);
                    tSet.setSpurHandling(showSpur, spurMargin);
                    tSet.getPlotInfo().aver = nAver;
                    tSet.getPlotInfo().corr = nCorr;
                    tSet.setSmoothing(smoothingAperture);
                    tSet.setScaleFactor(scaleFactorInDB);
                    synchronized (plotDataset) {
                        plotDataset.add(tSet);
                        panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
                    }
                    colorSet.remove(dataColor);
                    tSet.setShadowTrace(shadowTrace);
                    tSet.setShowShadowTrace(showShadow);
                }
                // The refresh order matches formats 21 to 26.
                panel.refreshPlot();
                panel.refreshRenderer();
                panel.refreshAxes();
                panel.refreshMarkerList();
                panel.refreshPlot();
                in.close();
            } catch (IOException e1) {
                Log.w("Could not load plots correctly: " + e1.getLocalizedMessage());
            }
        }
        /**
         * Reads the header only as far as the window positions and applies nothing else. Each
         * earlier field is read into a local and dropped so the stream reaches the position array.
         * The field order here must match the header read by loadPlotFromFile.
         */
        @Override
        public void loadWindowPositions(File file, PlotPanel panel) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e1) {
                return;
            }
            try {
                // The version, trace count and both unit codes are read only to move the stream
                // forward. The version is not compared with 27, so this method relies on the
                // dispatcher having chosen it.
                int v = in.readInt();
                int mCh = in.readInt();
                int xUnit = in.readInt();
                int yUnit = in.readInt();

                // Next come the title, the seven header flags and the two labels. Each string is a
                // count plus two-byte chars, and none of these values is used.
                int nStr = in.readInt();
                StringBuffer sb = new StringBuffer();
                for (int i=0;i<nStr;i++)
                    sb.append(in.readChar());

                boolean showUnits = in.readBoolean();
                boolean showLegend = in.readBoolean();
                boolean showFreqInLeg = in.readBoolean();
                boolean showMarkerList = in.readBoolean();
                boolean showSpurList = in.readBoolean();
                boolean showStatistics = in.readBoolean();
                boolean showBasicInfo = in.readBoolean();

                nStr = in.readInt();
                StringBuffer sb2 = new StringBuffer();
                for (int i=0;i<nStr;i++)
                    sb2.append(in.readChar());

                nStr = in.readInt();
                StringBuffer sb3 = new StringBuffer();
                for (int i=0;i<nStr;i++)
                    sb3.append(in.readChar());

                // Both scales, the two auto flags with their bounds, and the spur unit are
                // skipped. That is 8 + 2 + 32 + 4 = 46 bytes.
                int xScale = in.readInt();
                int yScale = in.readInt();
                boolean xAuto = in.readBoolean();
                double xMin = in.readDouble();
                double xMax = in.readDouble();
                boolean yAuto = in.readBoolean();
                double yMin = in.readDouble();
                double yMax = in.readDouble();
                int spurUnit = in.readInt();

				int nInt = in.readInt();
				int[] winPos = new int[nInt];
				for (int i = 0; i < nInt; i++)
					winPos[i] = in.readInt();
				// The only effect of this method. Markers, datasets and the plot settings are left
				// unchanged.
				panel.getChartPanel().setWinPositions(winPos);

                in.close();
            } catch (IOException e) {
                // A failure is logged twice, as an exception and as a warning. The panel keeps its
                // previous positions, because setWinPositions is reached only after all earlier
                // reads succeed.
                Log.exception(e);
                Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
            }
        }
    }
    /**
     * Reads format 28, the largest registered number. Each trace adds pulse settings after sensB,
     * which go to PlotInfo in the slots that earlier formats fill with false, 0.0 and 0.0.
     */
    @SuppressWarnings("unused")
    private static class Loader_v28 implements Loader {
        private static final int version = 28;
        @Override
        public void loadPlotFromFile(File file, PlotConfig c, PlotPanel panel, Set<Color> colorSet, List<PlotDataset> plotDataset) {
            // newest(28) is true while 28 is the largest key, so format 28 files load without the
            // debug line.
            if (!newest(version))
                Log.d("Loader_v%d loading plot from %s",
                        version, file.getName() );
            DataInputStream in = null;
            try {
                in = new DataInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e1) {
                return;
            }
            try {
                int v = in.readInt();
                if (v != version) {
                    in.close();
                    return;
                }
                // The header matches format 27, window positions included.
                int mCh = in.readInt();
                c.xUnit = ISample.eUnit.getUnit(in.readInt());
                c.yUnit = ISample.eUnit.getUnit(in.readInt());

                int nStr = in.readInt();
                StringBuffer sb = new StringBuffer();
                for (int i=0;i<nStr;i++)
                    sb.append(in.readChar());
                c.title = sb.toString();

                in.readBoolean();
                c.showLegend = in.readBoolean();
                c.showFreqInLeg = in.readBoolean();
                c.showMarkerList = in.readBoolean();
                c.showSpurList = in.readBoolean();
                c.showStatistics = in.readBoolean();
                c.showBasicInfo = in.readBoolean();

                nStr = in.readInt();
                c.xLabel = "";
                for (int i=0;i<nStr;i++)
                    c.xLabel += in.readChar();
                nStr = in.readInt();
                c.yLabel = "";
                for (int i=0;i<nStr;i++)
                    c.yLabel += in.readChar();
                panel.setAxisLabel(c.xLabel, c.yLabel);

                c.xScale = ISample.eScale.getScale(in.readInt());
                c.yScale = ISample.eScale.getScale(in.readInt());

                Range xR;
                Range yR;
                boolean xAuto = in.readBoolean();
                xR = new Range(
                        in.readDouble(),
                        in.readDouble()
                );
                c.xRangeMin = xAuto ? 0 : xR.getLowerBound();
                c.xRangeMax = xAuto ? 0 : xR.getUpperBound();
                boolean yAuto = in.readBoolean();
                yR = new Range(
                        in.readDouble(),
                        in.readDouble()
                );
                c.yRangeMin = yAuto ? 0 : yR.getLowerBound();
                c.yRangeMax = yAuto ? 0 : yR.getUpperBound();
                c.setSpurUnit(ISample.eUnit.getUnit(in.readInt()));	// added in v18

                // The count-and-ints window position array, read at the same place as in format
                // 27.
                int nInt = in.readInt();		// added in v27
                int[] winPos = new int[nInt];
                for (int i = 0; i < nInt; i++)
                    winPos[i] = in.readInt();
                panel.getChartPanel().setWinPositions(winPos);

                int N = in.readInt();
                // Loaded markers replace the panel's existing ones.
                if (panel.getMarkers() != null)
                    panel.clearMarkers();
                for (int i = 0; i < N; i++) {
                    int num = in.readInt();
                    double xPos = in.readDouble();
                    ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
                    boolean draw = in.readBoolean();
                    Marker m = new Marker(xPos,-1,unit,draw);
                    m.number = num;
                    panel.getMarkers().add(m);
                }

                for (int ch = 0; ch < mCh; ch++) {
                    nStr = in.readInt();
                    String dataName = "";
                    for (int i = 0; i < nStr; i++)
                        dataName += in.readChar();
                    Color dataColor = new Color(in.readInt(),in.readInt(),in.readInt());
                    double carrierFrequency = in.readDouble();
                    double power = in.readDouble();
                    double ifGain = in.readDouble();
                    double fBW = in.readDouble();
                    ISample.eUnit xUnit = ISample.eUnit.valueOf(in.readUTF());		// added in v19
                    ISample.eUnit yUnit = ISample.eUnit.valueOf(in.readUTF());		// added in v19
                    int nAver = in.readInt();
                    int nCorr = in.readInt();
                    boolean showSpur = in.readBoolean();
                    double spurMargin = in.readDouble();
                    double smoothingAperture = in.readDouble();
                    double scaleFactorInDB = in.readDouble();
                    double kPhiA = in.readDouble();
                    double kPhiB = in.readDouble();
                    double sensA = in.readDouble();
                    double sensB = in.readDouble();
                    // Three values, 17 bytes: the pulsed flag, pulseRate and dutyCycle. They come
                    // after sensB and before the measurement type name.
                    boolean pulsed = in.readBoolean();
                    double pulseRate = in.readDouble();
                    double dutyCycle = in.readDouble();
                    PlotMeasurementType type = PlotMeasurementType.valueOf(in.readUTF()); // added in v24
                    Reference ref = new Reference(Ref.valueOf(in.readUTF()),Board.A);
                    Date timeStamp = new Date(in.readLong());
                    boolean show = in.readBoolean();

                    XYSeries dataTemp = new XYSeries(dataName);

                    int nItem = in.readInt();
                    for (int i = 0; i < nItem; i++) {
                        dataTemp.add(new XYDataItem(in.readDouble(),in.readDouble()));
                    }
                    XYSeries dBcpHzTemp = new XYSeries(dataName); // added in v25
                    int nDBCPHZ = in.readInt();
                    for (int i = 0; i < nDBCPHZ; i++) {
                        dBcpHzTemp.add(new XYDataItem(in.readDouble(), in.readDouble()));
                    }
                    int nSpur = in.readInt();
                    ArrayList<Spur> vSpur = new ArrayList<Spur>();
                    for (int j = 0; j < nSpur; j++) {
                        in.readUTF();	// per-spur string, skipped
                        vSpur.add(new Spur(
                                in.readDouble(),
                                in.readDouble(),
                                in.readDouble(),
                                in.readDouble(),
                                in.readDouble(),
                                0));
                    }
                    boolean showShadow = in.readBoolean();		// added in v22
                    int nShadow = in.readInt();					// shadow trace
                    double[] shadowTrace = nShadow > 0 ? new double[nShadow] : null;			// added in v22
                    for (int j = 0; j < nShadow; j++)
                        shadowTrace[j] = in.readDouble();		// added in v22

                    APAxes axes = new APAxes(panel.getCurrentAxes());
                    // The pulse values fill the thirteenth to fifteenth PlotInfo slots, which
                    // every earlier loader sets to false, 0.0 and 0.0.
                    PlotDataset tSet = new PlotDataset(dataName, type, ref,
                            new PlotInfo(type,
                                    fBW,
                                    carrierFrequency,
                                    power,
                                    ifGain,
                                    nAver,
                                    nCorr,
                                    axes,
                                    kPhiA,
                                    kPhiB,
                                    sensA,
                                    sensB,
                                    pulsed,			 // added v28
                                    pulseRate, 		 // added v28
                                    dutyCycle, 		 // added v28
                                    timeStamp
                            ),
                            dataTemp,
                            dBcpHzTemp,
                            dataColor,
                            show,
                            false
                    );
                    tSet.setData(dataTemp,
                            new PlotInfo(type,
                                    fBW,
                                    carrierFrequency,
                                    power,
                                    ifGain,
                                    nAver,
                                    nCorr,
                                    axes,
                                    kPhiA,
                                    kPhiB,
                                    sensA,
                                    sensB,
                                    pulsed,			 // added v28
                                    pulseRate, 		 // added v28
                                    dutyCycle, 		 // added v28
                                    timeStamp
                            ),vSpur);
                    // The stored second series doubles as the spur series, with no derivation.
                    tSet.setSpurData(dBcpHzTemp);	// added in v25
                    tSet.setUnit(xUnit, yUnit);
                    tSet.setSpurHandling(showSpur, spurMargin);
                    tSet.getPlotInfo().aver = nAver;
                    tSet.getPlotInfo().corr = nCorr;
                    tSet.setSmoothing(smoothingAperture);
                    tSet.setScaleFactor(scaleFactorInDB);
                    synchronized (plotDataset) {
                        plotDataset.add(tSet);
                        panel.getModel().fireTableRowsInserted(plotDataset.size()-1, plotDataset.size()-1);
                    }
                    // Color removal and the shadow settings follow the locked append, as in
                    // formats 22 to 27.
                    colorSet.remove(dataColor);
                    tSet.setShadowTrace(shadowTrace);
                    tSet.setShowShadowTrace(showShadow);
                }
                // The refreshes run after the last trace, in the same order as formats 21 to 27.
                panel.refreshPlot();
                panel.refreshRenderer();
                panel.refreshAxes();
                panel.refreshMarkerList();
                panel.refreshPlot();
                in.close();
            } catch (IOException e1) {
                Log.w("Could not load plots correctly: " + e1.getLocalizedMessage());
            }
        }
        /**
         * The header layout up to the window positions is the same as in format 27, because the
         * pulse fields belong to each trace and come after the positions. This method therefore
         * reads the same bytes as Loader_v27's version.
         */
        @Override
        public void loadWindowPositions(File file, PlotPanel panel) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e1) {
                return;
            }
            try {
                // As in format 27, the leading int is read without being compared to 28.
                int v = in.readInt();
                int mCh = in.readInt();
                int xUnit = in.readInt();
                int yUnit = in.readInt();

                int nStr = in.readInt();
                StringBuffer sb = new StringBuffer();
                for (int i=0;i<nStr;i++)
                    sb.append(in.readChar());

                // The seven header flags are read in loadPlotFromFile order and dropped.
                boolean showUnits = in.readBoolean();
                boolean showLegend = in.readBoolean();
                boolean showFreqInLeg = in.readBoolean();
                boolean showMarkerList = in.readBoolean();
                boolean showSpurList = in.readBoolean();
                boolean showStatistics = in.readBoolean();
                boolean showBasicInfo = in.readBoolean();

                nStr = in.readInt();
                StringBuffer sb2 = new StringBuffer();
                for (int i=0;i<nStr;i++)
                    sb2.append(in.readChar());

                nStr = in.readInt();
                StringBuffer sb3 = new StringBuffer();
                for (int i=0;i<nStr;i++)
                    sb3.append(in.readChar());

                // Scales, ranges and the spur unit are read only to reach the position array.
                int xScale = in.readInt();
                int yScale = in.readInt();
                boolean xAuto = in.readBoolean();
                double xMin = in.readDouble();
                double xMax = in.readDouble();
                boolean yAuto = in.readBoolean();
                double yMin = in.readDouble();
                double yMax = in.readDouble();
                int spurUnit = in.readInt();

                int nInt = in.readInt();
                int[] winPos = new int[nInt];
                for (int i = 0; i < nInt; i++)
                    winPos[i] = in.readInt();
                // Sets the positions only after every earlier header field has been read without
                // error.
                panel.getChartPanel().setWinPositions(winPos);

                in.close();
            } catch (IOException e) {
                Log.exception(e);
                Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
            }
        }
    }
}
