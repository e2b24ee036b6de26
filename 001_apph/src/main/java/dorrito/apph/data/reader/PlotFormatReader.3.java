package dorrito.apph.data.reader;

import dorrito.apph.config.Config.MainPlotConfig;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.PlotDataset;
import dorrito.apph.data.PlotInfo;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;
import dorrito.apph.data.spur.Spur;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.security.Log;
import dorrito.cm.device.Reference;
import dorrito.cm.device.Reference.ReferenceBoard;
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
 * @category Data Input/Output
 *
 */
public class PlotFormatReader
{
	/**
	 * Placeholder reference shared by every loaded dataset, since these files store no device
	 * reference.
	 */
	private static final Reference dummyRef = new Reference(ReferenceBoard.INTERNAL_APPHIS_2B, ConnectionManager.Board.A);

	/**
	 * One implementation per file format version. Each checks the leading version int and reads
	 * nothing further on a mismatch, so a caller can try each loader in turn.
	 */
	private static interface Loader
	{
		void loadPlotFromFile(File f, MainPlotConfig config, PlotPanel panel, Set<Color> usedColors, List<PlotDataset2> plots);
		void loadWindowPositions(File f, PlotPanel panel);
	}

	/**
	 * Reads format 15: a version int, the chart header, the markers, then plotCount plot records.
	 * Every field is read in a fixed order, so any change here must match the writer byte for
	 * byte.
	 */
	private static class Loader_v15 implements Loader
	{
		private static final int version = 15;
		
		@Override
		public void loadPlotFromFile(File f, MainPlotConfig config, PlotPanel panel, Set<Color> usedColors, List<PlotDataset2> plots)
		{
			// Logs only when this is not the newest format version.
			if(!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, f.getName());
			DataInputStream dis = null;
			try
			{
				// A missing file is dropped silently, leaving config, panel and plots untouched.
				dis = new DataInputStream(new FileInputStream(f));
			}
			catch (FileNotFoundException e) { return; }
			
			try
			{
				// The first int is the format version. On a mismatch nothing past it is read and
				// nothing is changed.
				if(dis.readInt() != version)
				{
					dis.close();
					return;
				}
				
				// plot data
				int plotCount = dis.readInt();
				// Units and scales are stored as ints and mapped back through eUnit.getUnit and
				// eScale.getScale.
				config.chart.x.unit = eUnit.getUnit(dis.readInt());
				config.chart.y.unit = eUnit.getUnit(dis.readInt());
				int len = dis.readInt();
				// Strings are stored as an int length followed by that many two-byte chars. A
				// length of 0 gives an empty string.
				String plotTitle = "";
				for(int i = 0; i < len; i++)
					plotTitle += dis.readChar();
				config.chart.title = plotTitle;
				// This value must still be read to keep the stream aligned.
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
				// Both bounds are always read, even in auto mode, so the stream stays aligned.
				// Range needs lower <= upper. When auto is set, 0 is stored for both min and max.
				Range rgX = new Range(dis.readDouble(), dis.readDouble());
				config.chart.x.rgMin = (autoX) ? 0 : rgX.getLowerBound();
				config.chart.x.rgMax = (autoX) ? 0 : rgX.getUpperBound();
				boolean autoY = dis.readBoolean();
				Range rgY = new Range(dis.readDouble(), dis.readDouble());
				config.chart.y.rgMin = (autoY) ? 0 : rgY.getLowerBound();
				config.chart.y.rgMax = (autoY) ? 0 : rgY.getUpperBound();
				
				// markers
				int mCount = dis.readInt();
				// Markers are appended to the panel's list, not replacing existing ones.
				if(panel.getMarkers() == null)
					panel.clearMarkers();
				for(int i = 0; i < mCount; i++)
				{
					int n = dis.readInt();
					double pos = dis.readDouble();
					eUnit unit = eUnit.getUnit(dis.readInt());
					boolean act = dis.readBoolean();
					// The stored position and unit are restored. The active flag comes from the
					// file and the number is set afterwards.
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
					// Each channel must be in 0..255, or Color throws.
					Color usedColor = new Color(r, g, b);
					double mGF = dis.readDouble();
					double mBB = dis.readDouble();
					double mEL = dis.readDouble();
					int avrg = dis.readInt();
					int corr = dis.readInt();
					boolean spurs = dis.readBoolean();
					double thres = dis.readDouble();
					double smooth = dis.readDouble();
					// Stored as milliseconds since the epoch.
					Date date = new Date(dis.readLong());
					boolean vis = dis.readBoolean();
					
					XYSeries samples = new XYSeries(title);
					int dSize = dis.readInt();
					// Each point is an x double followed by a y double. Java evaluates the
					// arguments left to right, which fixes that order.
					for(int j = 0; j < dSize; j++)
						samples.add(new XYDataItem(dis.readDouble(), dis.readDouble()));
					
					int spurCount = dis.readInt();
					ArrayList<Spur> origSpurs = new ArrayList<>();
					for(int j = 0; j < spurCount; j++)
					{
						// this format stores four values; the fourth is passed twice
						double value;
						// The arguments are evaluated left to right, so the assignment to value
						// runs before value is passed again. Reordering these arguments would
						// change which bytes land where.
						origSpurs.add(new Spur(dis.readDouble(), dis.readDouble(), dis.readDouble(), value = dis.readDouble(), value, 0));
					}
					
					// creating objects
					APAxes axes = new APAxes(panel.getCurrentAxes());
					PlotDataset data = new PlotDataset(title
							, PlotMeasurementType.NONE, dummyRef
									, new PlotInfo(PlotMeasurementType.NONE, mEL, mGF, mBB, 0, 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, null, date)
									, samples, samples, usedColor, vis, false);
					// The PlotInfo is built again here rather than reusing the one passed to the
					// constructor.
					data.setData(samples, new PlotInfo(PlotMeasurementType.NONE, mEL, mGF, mBB, 0, 0, 0, axes, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, false, 0, 0, 0, null, null, null, null, date), origSpurs);
					data.setSpurData(getDBCPHZSeries(samples, origSpurs));
					data.setSpurHandling(spurs, thres);
					// Averaging and correlation counts are set on the PlotInfo after setData, so
					// setData does not overwrite them.
					data.getPlotInfo().aver = avrg;
					data.getPlotInfo().corr = corr;
					data.setSmoothing(smooth);
					
					// The add and the row event share one lock, so plots.size()-1 is the index of
					// the row just added.
					synchronized (plots)
					{
						plots.add(convertOldDataset(panel, data));
						panel.getModel().fireTableRowsInserted(plots.size()-1, plots.size()-1);
					}
					// The colour is now taken by a loaded plot, so it is removed from the free
					// pool.
					usedColors.remove(usedColor);
				}
				
				// Refreshes run once, after all plots and markers are in place.
				panel.refreshRenderer();
				panel.refreshAxes();
				panel.refreshMarkerList();
				panel.refreshPlot();
				
				dis.close();
			}
			catch (IOException e)
			{
				// A truncated or malformed file ends the load here. Plots and markers read before
				// the error stay loaded.
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}

		/**
		 * This format stores no window positions.
		 */
		@Override
		public void loadWindowPositions(File f, PlotPanel panel)
		{
			// nothing
		}
	}
	
	/**
	 * Same layout as format 15, except that each spur record starts with a UTF string, which is
	 * read and discarded.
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
					
					XYSeries samples = new XYSeries(title);
					int dSize = dis.readInt();
					for(int j = 0; j < dSize; j++)
						samples.add(new XYDataItem(dis.readDouble(), dis.readDouble()));
					
					int spurCount = dis.readInt();
					ArrayList<Spur> origSpurs = new ArrayList<>();
					for(int j = 0; j < spurCount; j++)
					{
						// The string is read only to advance past it.
						dis.readUTF(); // skipped
						// this format stores four values; the fourth is passed twice
						double value;
						origSpurs.add(new Spur(dis.readDouble(), dis.readDouble(), dis.readDouble(), value = dis.readDouble(), value, 0));
					}
					
					// creating objects
					APAxes axes = new APAxes(panel.getCurrentAxes());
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

		@Override
		public void loadWindowPositions(File f, PlotPanel panel)
		{
			// nothing
		}
	}
	
	/**
	 * Differs from format 16 in two ways: a boolean comes before the spur count, and each spur
	 * stores five doubles, so none is duplicated.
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
					
					XYSeries samples = new XYSeries(title);
					int dSize = dis.readInt();
					for(int j = 0; j < dSize; j++)
						samples.add(new XYDataItem(dis.readDouble(), dis.readDouble()));
					
					// This boolean must still be read before the spur count to keep the stream
					// aligned.
					dis.readBoolean(); // skipped
					int spurCount = dis.readInt();
					ArrayList<Spur> origSpurs = new ArrayList<>();
					for(int j = 0; j < spurCount; j++)
					{
						dis.readUTF(); // skipped
						// The five doubles are passed in file order, which left-to-right argument
						// evaluation guarantees.
						origSpurs.add(new Spur(dis.readDouble(), dis.readDouble(), dis.readDouble(), dis.readDouble(), dis.readDouble(), 0));
					}
					
					// creating objects
					APAxes axes = new APAxes(panel.getCurrentAxes());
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

		@Override
		public void loadWindowPositions(File f, PlotPanel panel)
		{
			// nothing
		}
	}
}
