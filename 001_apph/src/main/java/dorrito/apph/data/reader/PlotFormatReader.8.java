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

public class PlotFormatReader
{
	/**
	 * One implementation per file format version; each reads fields in the exact order they were
	 * written, so any change to a read shifts every field after it.
	 */
	private static interface Loader
	{
		public void loadPlotFromFile(File f, Config.MainPlotConfig cfg, PlotPanel panel, Set<Color> usedColors, List<PlotDataset2> list);
		public void loadWindowPositions(File f, PlotPanel panel);
	}
	
	
	
	/**
	 * PlotFormat version 28, reads the spur unit of the MainPlotConfig
	 */
	private static class Loader_v28 implements Loader
	{
		private static final int version = 28;
		

		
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
				// The version word must match exactly; a file of any other version is closed and
				// left untouched, so cfg, panel and list keep their state.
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

				// Only version 28 pushes the axis labels to the panel here.
				panel.setAxisLabel(cfg.chart.x.lbl, cfg.chart.y.lbl);

				cfg.chart.x.scale = ISample.eScale.getScale(stream.readInt());
				cfg.chart.y.scale = ISample.eScale.getScale(stream.readInt());
			
				//the range is only kept if auto range is off
				Range range;
				boolean autorange = stream.readBoolean(); //read auto range switch
				range = new Range(stream.readDouble(), stream.readDouble()); //read range
				// With auto range on, 0 and 0 are stored for min and max, but both doubles are
				// still read to keep the stream aligned.
				cfg.chart.x.rgMin = autorange ? 0 : range.getLowerBound();
				cfg.chart.x.rgMax = autorange ? 0 : range.getUpperBound();
			
				//same for the y-axis
				autorange = stream.readBoolean();
				range = new Range(stream.readDouble(), stream.readDouble());
				cfg.chart.y.rgMin = autorange ? 0 : range.getLowerBound();
				cfg.chart.y.rgMax = autorange ? 0 : range.getUpperBound();
				
				cfg.spurUnit = ISample.eUnit.getUnit(stream.readInt());
			
				//window positions
				count = stream.readInt();

				// The positions array is checked against the file length before allocation; other
				// counts here drive loops only and fail with an IOException at end of file.
				PlotFormatReader.checkArraySize(count, f, 4);
				int[] positions = new int[count];

				for (int j = 0; j < count; j++) positions[j] = stream.readInt();

				panel.getChartPanel().setWinPositions(positions);

				//markers
				count = stream.readInt();

				// Old markers are cleared before loading so the file's markers replace them rather
				// than add to them.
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
					//name
					int nameSize = stream.readInt();
					String name = "";

					for (int j = 0; j < nameSize; j++) name += stream.readChar();

					Color tColor = new Color(stream.readInt(), stream.readInt(), stream.readInt());

					double start = stream.readDouble();
					double stop = stream.readDouble();
					double step = stream.readDouble();
					double center = stream.readDouble();

					String tUnit = stream.readUTF();
					// Units, type and reference board are stored as enum constant names via
					// readUTF; an unknown name throws IllegalArgumentException, which the
					// IOException handler does not catch.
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
					// Derived rather than stored: ts = swt / rbw, e.g. swt 0.5 and rbw 100 give
					// 0.005; an rbw of 0 yields Infinity or NaN, not an exception.
					double ts = swt/rbw; //converted to ts
					
					tUnit = stream.readUTF();
					PlotDataset2.PlotMeasurementType type = PlotDataset2.PlotMeasurementType.valueOf(tUnit);

					String refBoard = stream.readUTF();
					// Every loaded dataset is bound to board A; only the reference board comes
					// from the file.
					Reference sampleRef = new Reference(Reference.ReferenceBoard.valueOf(refBoard), ConnectionManager.Board.A);
					long tempTime = stream.readLong();
					Date date = new Date(tempTime);
					boolean visible = stream.readBoolean();

					//read x- and y-values
					XYSeries series = new XYSeries(name);
					count = stream.readInt();
					// Each point is two doubles, x then y.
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
					// A count of 0 leaves the shadow trace null rather than an empty array.
					if (count > 0)
					{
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
					dataset.setData(series, 
									new PlotInfo(type, center, start, stop, step, aver, corr, ax, 
											  	 minLevel, maxLevel, minRef, maxRef, -1, automaticRanging, 
											  	 rbw, ts, swt, null, null, null, null, date),
									spurLst); 
					dataset.setSpurData(spurs);
					dataset.setUnit(xUnit, lvlunit);
					dataset.setSpurHandling(useSpurs, spurThresh);
					// aver and corr are set again after setData, which replaces the PlotInfo, so
					// the stored values are the ones kept.
					dataset.getPlotInfo().aver = aver;
					dataset.getPlotInfo().corr = corr;
					dataset.setSmoothing(smoothing);
					dataset.setScaleFactor(scaleFactor);
					dataset.setShadowTrace(shadowTrace);
					dataset.setShowShadowTrace(showShadowTrace);
					
					//add to list
					synchronized (list) 
					{
						list.add(PlotFormatReader.convertOldDataset(panel, dataset));
					}
					// The dataset's colour is taken out of the free pool so new datasets do not
					// reuse it.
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
				// Any read error, including a truncated file, stops loading part way; datasets and
				// markers read so far stay applied and the stream is not closed.
				Log.w("Could not load plots correctly: "+e.getLocalizedMessage());
			}

		}

		/**
		 * Reads only the window positions and must skip every earlier field with the same sizes as
		 * loadPlotFromFile, so both methods change together when the header layout changes; the
		 * version word is skipped, not checked.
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
				
				// Seven flags, matching the two unused and five window visibility flags read by
				// loadPlotFromFile.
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
	 * PlotFormat version 29, reads four label strings per dataset after its name
	 */
	private static class Loader_v29 implements Loader
	{
		private static final int version = 29;
		
		
		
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
				// The version word must match exactly; a file of any other version is closed and
				// left untouched, so cfg, panel and list keep their state.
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

				cfg.chart.x.scale = ISample.eScale.getScale(stream.readInt());
				cfg.chart.y.scale = ISample.eScale.getScale(stream.readInt());
			
				//the range is only kept if auto range is off
				Range range;
				boolean autorange = stream.readBoolean(); //read auto range switch
				range = new Range(stream.readDouble(), stream.readDouble()); //read range
				// With auto range on, 0 and 0 are stored for min and max, but both doubles are
				// still read to keep the stream aligned.
				cfg.chart.x.rgMin = autorange ? 0 : range.getLowerBound();
				cfg.chart.x.rgMax = autorange ? 0 : range.getUpperBound();
			
				//same for the y-axis
				autorange = stream.readBoolean();
				range = new Range(stream.readDouble(), stream.readDouble());
				cfg.chart.y.rgMin = autorange ? 0 : range.getLowerBound();
				cfg.chart.y.rgMax = autorange ? 0 : range.getUpperBound();
				
				cfg.spurUnit = ISample.eUnit.getUnit(stream.readInt());
				
				//window positions
				count = stream.readInt();

				// The positions array is checked against the file length before allocation; other
				// counts here drive loops only and fail with an IOException at end of file.
				PlotFormatReader.checkArraySize(count, f, 4);
				int[] positions = new int[count];

				for (int j = 0; j < count; j++) positions[j] = stream.readInt();

				panel.getChartPanel().setWinPositions(positions);

				//markers
				count = stream.readInt();

				// Old markers are cleared before loading so the file's markers replace them rather
				// than add to them.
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
					String tUnit, refBoard;
					
					//name
					int nameSize = stream.readInt();
					String name = "";

					for (int j = 0; j < nameSize; j++) name += stream.readChar();
					
					//xLbl
					int xLblSize = stream.readInt();
					String xLbl = "";

					for (int j = 0; j < xLblSize; j++) xLbl += stream.readChar();
					
					//yLbl
					int yLblSize = stream.readInt();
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

					Color tColor = new Color(stream.readInt(), stream.readInt(), stream.readInt());

					double start = stream.readDouble();
					double stop = stream.readDouble();
					double step = stream.readDouble();
					double center = stream.readDouble();

					tUnit = stream.readUTF();
					// Units, type and reference board are stored as enum constant names via
					// readUTF; an unknown name throws IllegalArgumentException, which the
					// IOException handler does not catch.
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
					// Derived rather than stored: ts = swt / rbw, e.g. swt 0.5 and rbw 100 give
					// 0.005; an rbw of 0 yields Infinity or NaN, not an exception.
					double ts = swt/rbw; //converted to ts
					
					tUnit = stream.readUTF();
					PlotDataset2.PlotMeasurementType type = PlotDataset2.PlotMeasurementType.valueOf(tUnit);

					refBoard = stream.readUTF();
					// Every loaded dataset is bound to board A; only the reference board comes
					// from the file.
					Reference sampleRef = new Reference(Reference.ReferenceBoard.valueOf(refBoard), ConnectionManager.Board.A);
					long tempTime = stream.readLong();
					Date date = new Date(tempTime);
					boolean visible = stream.readBoolean();

					//read x- and y-values
					XYSeries series = new XYSeries(name);
					count = stream.readInt();
					// Each point is two doubles, x then y.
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
					// A count of 0 leaves the shadow trace null rather than an empty array.
					if (count > 0)
					{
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
					dataset.setData(series, 
									new PlotInfo(type, center, start, stop, step, aver, corr, ax, 
											  	 minLevel, maxLevel, minRef, maxRef, -1, automaticRanging, 
											  	 rbw, ts, swt, xLbl, yLblLO, yLbl, xLblTrans, date),
									spurLst); 
					dataset.setSpurData(spurs);
					dataset.setUnit(xUnit, lvlunit);
					dataset.setSpurHandling(useSpurs, spurThresh);
					// aver and corr are set again after setData, which replaces the PlotInfo, so
					// the stored values are the ones kept.
					dataset.getPlotInfo().aver = aver;
					dataset.getPlotInfo().corr = corr;
					dataset.setSmoothing(smoothing);
					dataset.setScaleFactor(scaleFactor);
					
					//add to list
					synchronized (list) 
					{
						list.add(PlotFormatReader.convertOldDataset(panel, dataset));
					}
					// The dataset's colour is taken out of the free pool so new datasets do not
					// reuse it.
					usedColors.remove(tColor);
					
					// Here the shadow trace is set after the dataset has already been converted
					// and added to the list, unlike in version 28.
					dataset.setShadowTrace(shadowTrace);
					dataset.setShowShadowTrace(showShadowTrace);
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
				// Any read error, including a truncated file, stops loading part way; datasets and
				// markers read so far stay applied and the stream is not closed.
				Log.w("Could not load plots correctly: "+e.getLocalizedMessage());
			}

		}

		/**
		 * Reads only the window positions and must skip every earlier field with the same sizes as
		 * loadPlotFromFile, so both methods change together when the header layout changes; the
		 * version word is skipped, not checked.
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
				
				// Seven flags, matching the two unused and five window visibility flags read by
				// loadPlotFromFile.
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
	 * elementSize is the stored size of one element in bytes: 4 for an int, 8 for a double.
	 */
	private static void checkArraySize(int count, File f, int elementSize) throws IOException
	{
		// Rejects negative counts and counts whose elements could not fit in the whole file, e.g.
		// 1000 ints need 4000 bytes, so in a 2000 byte file the limit is 500; this stops a corrupt
		// length from allocating a huge array before any read fails.
		if (count < 0 || count > f.length() / elementSize)
			throw new IOException("Invalid array size " + count + " in " + f.getName());
	}
	
}
