package dorrito.apph.data.reader;

import dorrito.apph.config.Config;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.security.Log;
import dorrito.cm.device.Reference;
import dorrito.cm.manager.ConnectionManager;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Reads saved plot files of the different format versions into the panel and its datasets.
 */
public class PlotFormatReader {

	private static final Reference dummyRef = new Reference(Reference.ReferenceBoard.INTERNAL_APPHIS_2B, ConnectionManager.Board.A);

	// interfaces
	private interface Loader {
		/**
		 * Reads one plot file into the given config, panel and dataset list; colours used by
		 * loaded datasets are removed from the pool.
		 */
		void loadPlotFromFile(File file, Config.MainPlotConfig oldConfig, PlotPanel panel, Set<Color> colorPool,
				List<PlotDataset2> plotData);
		void loadWindowPositions(File file, PlotPanel panel);
	}

	private static class Loader_v12 implements Loader {
		/**
		 * Must equal the version int at the start of the file for this loader to parse it.
		 */
		private static final int version = 12;

		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig oldConfig, PlotPanel panel, Set<Color> colorPool,
				List<PlotDataset2> plotData) {
			// Only loaders for versions older than the newest log that they are in use.
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				// A missing file is ignored silently: nothing is logged and no state is changed.
				return;
			}
			try {
				int ver = dis.readInt();
				// A file of another version is not parsed here; the stream is closed and the
				// method returns without touching the config or panel, so the caller can try a
				// different loader.
				if (ver != version) {
					dis.close();
					return;
				}
				// Dataset count, read now but only used after the header and marker block, since
				// the datasets are stored last.
				int size = dis.readInt(); // size
				oldConfig.chart.x.unit = ISample.eUnit.getUnit(dis.readInt()); // xunit
				oldConfig.chart.y.unit = ISample.eUnit.getUnit(dis.readInt()); // yunit
				int ts = dis.readInt();
				String ti = "";
				// Strings are stored as an int count followed by that many two-byte chars; a count
				// of 0 gives an empty title, and a negative count reads nothing.
				for (int i = 0; i < ts; i++) // title
					ti += dis.readChar();
				oldConfig.chart.title = ti;
				// The legend flag is read and discarded; it must still be consumed or every later
				// field would be read one byte out of place.
				dis.readBoolean(); // legend
				oldConfig.wLeg.vis = dis.readBoolean(); // legendwindow
				oldConfig.wMark.vis = dis.readBoolean(); // markerwindow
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
				panel.setAxisLabel(oldConfig.chart.x.lbl, oldConfig.chart.y.lbl);
				oldConfig.chart.x.scale = ISample.eScale.getScale(dis.readInt()); // xscaling
				oldConfig.chart.y.scale = ISample.eScale.getScale(dis.readInt()); // yscaling
				boolean xdef = dis.readBoolean(); // xdef
				// The range is always read from the stream, even when xdef is set, so the reader
				// stays aligned with the following fields; with xdef true the stored bounds are
				// discarded and 0 is stored for both ends.
				Range xrange = new Range(dis.readDouble(), dis.readDouble()); // newxrange
				oldConfig.chart.x.rgMin = (xdef ? 0D : xrange.getLowerBound());
				oldConfig.chart.x.rgMax = (xdef ? 0D : xrange.getUpperBound());
				boolean ydef = dis.readBoolean(); // ydef
				// As with the x range, both doubles are consumed regardless of ydef; with ydef
				// true the y range becomes 0 to 0.
				Range yrange = new Range(dis.readDouble(), dis.readDouble()); // newyrange
				oldConfig.chart.y.rgMin = (ydef ? 0D : yrange.getLowerBound());
				oldConfig.chart.y.rgMax = (ydef ? 0D : yrange.getUpperBound());
				int markers = dis.readInt(); // marker size
				// Markers from the file are appended to the existing list, which is only created
				// when absent; markers already present are kept.
				if (panel.getMarkers() == null)
					panel.clearMarkers(); // create empty marker ArrayList
				for (int m = 0; m < markers; m++) {
					int markNum = dis.readInt(); // marker number
					double markVal = dis.readDouble(); // marker freq
					ISample.eUnit markUnit = ISample.eUnit.getUnit(dis.readInt()); // marker unit
					boolean mark = dis.readBoolean(); // marker on dataset index
					// The second marker value is not stored in the file and starts at -1.
					Marker marker = new Marker(markVal, -1D, markUnit, mark);
					marker.number = markNum;
					panel.getMarkers().add(marker);
				}
				// Datasets are read in file order; each is appended and announced to the table
				// before the next one is read.
				for (int d = 0; d < size; d++) {
					int dts = dis.readInt();
					String dt = "";
					for (int j = 0; j < dts; j++) // dataset title
						dt += dis.readChar();
					// Colour is stored as three ints for red, green and blue; each must be within
					// 0 to 255 or the Color constructor throws IllegalArgumentException, which is
					// not caught here.
					Color rgb = new Color(dis.readInt(), dis.readInt(), dis.readInt()); // colour
					double power = dis.readDouble(); // power level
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
						// Each spur entry occupies exactly four doubles in the file; the fourth is
						// used for both the fourth and fifth Spur arguments, and the last argument
						// is fixed at 0.
						double value;
						// the fourth stored value is passed twice
						spur_list.add(new Spur(dis.readDouble(), dis.readDouble(), dis.readDouble(),
								value = dis.readDouble(), value, 0));
					}
					// The file holds no axes, so each dataset gets its own copy of the panel's
					// current axes.
					APAxes axes = new APAxes(panel.getCurrentAxes()); // cloned, since not loaded from file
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
					// The same measurement info is passed both at construction and here, together
					// with the spur list, which the constructor does not receive.
					dataset.setData(series, new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, ifbw, power, 0D, 0D, 0, 0,
							axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1D, false, 0D, 0D, 0D, null,
							null, null, null, time), spur_list);
					dataset.setSpurData(getDBCPHZSeries(series, spur_list));
					// Adding and firing the insert event under the same lock keeps the reported
					// row index equal to the position just added.
					synchronized (plotData) {
						// The list receives the converted dataset, not the PlotDataset built
						// above.
						plotData.add(convertOldDataset(panel, dataset));
						panel.getModel().fireTableRowsInserted(plotData.size()-1, plotData.size()-1);
					}
					// The dataset's colour is taken out of the pool so it is not handed to another
					// dataset.
					colorPool.remove(rgb);
				}
				// final configuration
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				dis.close();
			} catch (IOException e) {
				// A truncated or malformed file ends here after some fields, markers or datasets
				// may already have been applied; the stream is not closed on this path and the
				// panel refresh calls are skipped.
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}

		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			// do nothing
		}
	}
	
	private static class Loader_v13 implements Loader {
		/**
		 * Must equal the version int at the start of the file for this loader to parse it.
		 */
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
				// New in this version: the DUT window flag follows the stats window flag, so files
				// of version 12 are read by the older loader.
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
					// New in this version: sensitivity sits between power level and IFBW.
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
					dataset.setData(series, new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, ifbw, power, sens,
							0D, 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1D, false, 0D, 0D, 0D,
							null, null, null, null, time), spur_list);
					dataset.setSpurData(getDBCPHZSeries(series, spur_list));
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

		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			// do nothing
		}
	}
	
	private static class Loader_v14 implements Loader {
		/**
		 * Must equal the version int at the start of the file for this loader to parse it.
		 */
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
					double sens = dis.readDouble(); // sensitivity
					double ifbw = dis.readDouble(); // IFBW
					// New in this version: spur handling flag, its value and smoothing come after
					// IFBW and before the creation date.
					boolean spurHandling = dis.readBoolean(); // spur handling
					double spurValue = dis.readDouble(); // spur handling value
					double smoothing = dis.readDouble(); // smoothing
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
					dataset.setData(series, new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, ifbw, power, sens,
							0D, 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1D, false, 0D, 0D, 0D,
							null, null, null, null, time), spur_list);
					dataset.setSpurData(getDBCPHZSeries(series, spur_list));
					// Spur handling and smoothing are applied after the data and spur series are
					// set, and before the dataset is converted and added.
					dataset.setSpurHandling(spurHandling, spurValue);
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

		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {
			// do nothing
		}
	}
	
	
}
