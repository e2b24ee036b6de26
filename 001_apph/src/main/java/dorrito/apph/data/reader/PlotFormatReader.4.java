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
 * Reads the binary plot files in formats 18, 19 and 20. Each loader parses one exact layout, so a
 * change to the writer's field order needs a new loader rather than an edit here.
 */
public class PlotFormatReader {

	/**
	 * One shared Reference given to every loaded dataset, because these file layouts store no
	 * device information.
	 */
	private static final Reference dummyRef = new Reference(Reference.ReferenceBoard.INTERNAL_APPHIS_2B, ConnectionManager.Board.A);
	
	/**
	 * Each loader handles exactly one file version and returns quietly when the file carries a
	 * different version number.
	 */
	private static interface Loader {
		public void loadPlotFromFile(File file, Config.MainPlotConfig mainConfig,
				PlotPanel plotPanel, Set<Color> availColors, List<PlotDataset2> list);
		public void loadWindowPositions(File file, PlotPanel plotPanel);
	}
	
	private static class Loader_v18 implements Loader {

		private final static int version = 18;
		
		/**
		 * Files of this version hold no window positions, so there is nothing to restore.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel plotPanel) {
		}
		
		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig mainConfig,
				PlotPanel plotPanel, Set<Color> availColors, List<PlotDataset2> list) {
			// Debug logging only happens when this loader is not the newest format.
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
				// The first int must equal this loader's version. On a mismatch the file is closed
				// before anything in mainConfig or plotPanel is touched.
				if (f.readInt()!=version) {
					f.close();
					return;
				}
				// From here every read must follow the writer's order exactly. Skipping or
				// reordering one field shifts every later value, and a wrong count usually ends in
				// an EOFException.
				numTotalDatasets = f.readInt();
				mainConfig.chart.x.unit = ISample.eUnit.getUnit(f.readInt());
				mainConfig.chart.y.unit = ISample.eUnit.getUnit(f.readInt());
				int stringLenghtTitle = f.readInt();
				String title = "";
				// Strings are stored as an int count followed by that many 2-byte chars. A count
				// of zero or less leaves the string empty.
				for (int i = 0;i<stringLenghtTitle;i++)
					title+=f.readChar();
				mainConfig.chart.title = title;
				// This flag is read only to move past its byte, and its value is discarded.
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
				// The pair is stored lower bound first, and JFree's Range needs lower <= upper.
				// The pair is read even when autorange is set, so that the following fields line
				// up.
				Range r1 = new Range(f.readDouble(), f.readDouble());
				// With autorange on, both bounds are stored as 0 rather than the file values.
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
				// Each marker record is an int number, a double x, an int unit code and a boolean.
				// The y value starts as -1.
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
					// Colour is stored as three ints, red, green and blue, and each must be within
					// 0..255 or the Color constructor throws.
					Color c = new Color(f.readInt(), f.readInt(), f.readInt());//color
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
					int numXYPoints = f.readInt();
					for (int i = 0;i<numXYPoints;i++)
						series.add(new XYDataItem(f.readDouble(), f.readDouble()));
					//Get spurs
					int numSpurs = f.readInt();
					ArrayList<Spur> spurs = new ArrayList<Spur>();
					for (int i = 0;i<numSpurs;i++) {
						// A UTF string precedes each spur's five doubles. It is read and dropped,
						// and the sixth Spur argument is always 0.
						f.readUTF();
						spurs.add(new Spur(f.readDouble(), f.readDouble(), f.readDouble(), f.readDouble(), f.readDouble(), 0));
					}
					//Finish
					APAxes rxAxes = new APAxes(plotPanel.getCurrentAxes());
					PlotDataset ds = new PlotDataset(
							name, PlotDataset2.PlotMeasurementType.NONE, dummyRef, 
							new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, rbw, x0, dx, 0, 0, 0, rxAxes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, (String)null,startTS), 
							series, series, c, hideSeries, false);
					// This PlotInfo carries the same values as the one given to the constructor.
					ds.setData(series, new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, rbw, x0, dx, 0, 0, 0, rxAxes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, (String)null,startTS), spurs);
					ds.setSpurData(getDBCPHZSeries(series, spurs)); //save spur data
					ds.setSpurHandling(useMask, mask);
					// aver and corr are set after setData, so they are not replaced by the
					// PlotInfo passed there.
					ds.getPlotInfo().aver = aver;
					ds.getPlotInfo().corr = corr;
					ds.setSmoothing(smoothing);
					// The add and the table event share one lock, so list.size()-1 is the index of
					// the row just added. Example: a list with 3 entries becomes 4 entries and
					// fires row 3.
					synchronized(list) {
						list.add(convertOldDataset(plotPanel, ds));
						plotPanel.getModel().fireTableRowsInserted(list.size()-1, list.size()-1);
					}
					// The loaded colour leaves the pool of free colours, so later plots do not
					// reuse it.
					availColors.remove(c);
				}
				// Renderer, axes, markers and plot are refreshed once, after all datasets are
				// added.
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
	 * Same layout as version 18, except that each dataset also stores its X and Y unit names after
	 * rbw.
	 */
	private static class Loader_v19 implements Loader {
		
		private final static int version = 19;
		
		/**
		 * Files of this version hold no window positions, so there is nothing to restore.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel plotPanel) {
		}
		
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
				// The first int must equal 19, otherwise the file is closed with nothing changed.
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
					StringBuffer name = new StringBuffer();
					for (int i = 0;i<stringLengthDS;i++)
						name.append(f.readChar());
					// This one string is both the series key and the dataset name.
					String seriesKey = name.toString();
					Color c = new Color(f.readInt(), f.readInt(), f.readInt());//color
					double x0 = f.readDouble();
					double dx = f.readDouble();
					double rbw = f.readDouble();
					// Units are stored as enum constant names in modified UTF-8. valueOf needs an
					// exact name and throws IllegalArgumentException, not IOException, for any
					// other text.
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
					XYSeries series = new XYSeries(seriesKey);
					int numXYPoints = f.readInt();
					for (int i = 0;i<numXYPoints;i++)
						series.add(new XYDataItem(f.readDouble(), f.readDouble()));
					//Get spurs
					int numSpurs = f.readInt();
					ArrayList<Spur> spurs = new ArrayList<Spur>();
					for (int i = 0;i<numSpurs;i++) {
						// A UTF string precedes each spur's five doubles. It is read and dropped,
						// and the sixth Spur argument is always 0.
						f.readUTF();
						spurs.add(new Spur(f.readDouble(), f.readDouble(), f.readDouble(), f.readDouble(), f.readDouble(), 0));
					}
					//Finish
					APAxes rxAxes = new APAxes(plotPanel.getCurrentAxes());
					PlotDataset ds = new PlotDataset(
							seriesKey, PlotDataset2.PlotMeasurementType.NONE, dummyRef, 
							new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, rbw, x0, dx, 0, 0, 0, rxAxes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, (String)null,startTS), 
							series, series, c, hideSeries, false);
					ds.setData(series, new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, rbw, x0, dx, 0, 0, 0, rxAxes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, (String)null,startTS), spurs);
					ds.setSpurData(getDBCPHZSeries(series, spurs)); //save spur data
					// Units from the file are applied after setData, so they are the values the
					// dataset keeps.
					ds.setUnit(unitX, unitY);
					ds.setSpurHandling(useMask, mask);
					ds.getPlotInfo().aver = aver;
					ds.getPlotInfo().corr = corr;
					ds.setSmoothing(smoothing);
					// The add and the table event share one lock, so the fired row index is the
					// entry just added.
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
	 * Same as version 19, except that the header has one more boolean directly after the legend
	 * flag.
	 */
	private static class Loader_v20 implements Loader {
		
		private final static int version = 20;

		/**
		 * Files of this version hold no window positions, so there is nothing to restore.
		 */
		@Override
		public void loadWindowPositions(File file, PlotPanel plotPanel) {
		}
		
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
				// The first int must equal 20, otherwise the file is closed with nothing changed.
				if (f.readInt()!=version) {
					f.close();
					return;
				}
				numTotalDatasets = f.readInt();
				mainConfig.chart.x.unit = ISample.eUnit.getUnit(f.readInt());
				mainConfig.chart.y.unit = ISample.eUnit.getUnit(f.readInt());
				int stringLenghtTitle = f.readInt();
				StringBuffer title = new StringBuffer();
				for (int i = 0;i<stringLenghtTitle;i++)
					title.append(f.readChar());
				mainConfig.chart.title = title.toString();
				f.readBoolean();//skipped flag
				mainConfig.wLeg.vis = f.readBoolean();//showLegend
				// This boolean exists only in version 20. It is read and discarded, and leaving it
				// out would shift every later field by one byte.
				f.readBoolean();//skipped flag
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
				// The pair is read even when autorange is set, so that the following fields line
				// up.
				Range range1 = new Range(f.readDouble(), f.readDouble());
				mainConfig.chart.x.rgMin = autoRange1?0:range1.getLowerBound();//range1.minimum
				mainConfig.chart.x.rgMax = autoRange1?0:range1.getUpperBound();//range1.maximum
				boolean autoRange2 = f.readBoolean();
				Range range2 = new Range(f.readDouble(), f.readDouble());
				mainConfig.chart.y.rgMin = autoRange2?0:range2.getLowerBound();//range2.minimum
				mainConfig.chart.y.rgMax = autoRange2?0:range2.getUpperBound();//range2.maximum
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
					// Enum names must match exactly, or valueOf throws.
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
						// A UTF string precedes each spur's five doubles. It is read and dropped.
						f.readUTF();
						spurs.add(new Spur(f.readDouble(), f.readDouble(), f.readDouble(), f.readDouble(), f.readDouble(), 0));
					}
					//Finish
					APAxes rxAxes = new APAxes(plotPanel.getCurrentAxes());
					PlotDataset ds = new PlotDataset(
							name, PlotDataset2.PlotMeasurementType.NONE, dummyRef, 
							new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, rbw, x0, dx, 0, 0, 0, rxAxes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, (String)null,startTS), 
							series, series, c, hideSeries, false);
					ds.setData(series, new PlotInfo(PlotDataset2.PlotMeasurementType.NONE, rbw, x0, dx, 0, 0, 0, rxAxes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, (String)null,startTS), spurs);
					ds.setSpurData(getDBCPHZSeries(series, spurs)); //save spur data
					ds.setUnit(unitX, unitY);
					ds.setSpurHandling(useMask, mask);
					ds.getPlotInfo().aver = aver;
					ds.getPlotInfo().corr = corr;
					ds.setSmoothing(smoothing);
					// The add and the table event share one lock, so the fired row index is the
					// entry just added.
					synchronized(list) {
						list.add(convertOldDataset(plotPanel, ds));
						plotPanel.getModel().fireTableRowsInserted(list.size()-1, list.size()-1);
					}
					// The loaded colour is removed from the free pool.
					availColors.remove(c);
				} 
				plotPanel.refreshRenderer();
				plotPanel.refreshAxes();
				plotPanel.refreshMarkerList();
				plotPanel.refreshPlot();
				f.close();
			} catch (IOException e) {
				// Only a warning is logged, and datasets added before the failure stay in the
				// list.
				Log.w("Could not load plots correctly: "+e.getLocalizedMessage());
			}
		}
	}
}
