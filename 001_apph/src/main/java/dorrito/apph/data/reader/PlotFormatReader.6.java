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

@SuppressWarnings("deprecation")
public class PlotFormatReader 
{
	private static final Reference dummyRef = new Reference(Reference.ReferenceBoard.INTERNAL_APPHIS_2B, ConnectionManager.Board.A);

	private interface Loader
	{
		public void loadPlotFromFile(File file, Config.MainPlotConfig config, PlotPanel plotPanel, Set<Color> setColorsLeft, List<PlotDataset2> plotList);

		public void loadWindowPositions(File file, PlotPanel panel);	
	}

	/**
	 * Reads the version-24 layout, whose plots carry no stored dBc/Hz series; the spur series is
	 * rebuilt from the trace and spur list instead.
	 */
	private static class Loader_v24 implements Loader
	{
		private static final int version = 24;

		@Override
		public void loadWindowPositions(File file, PlotPanel panel)
		{
		}
		
		/**
		 * Fields are read strictly in file order, since the stream has no tags; adding, dropping
		 * or reordering any read shifts every later value. Any IOException, including a truncated
		 * file, stops the load and only logs a warning, so the config, markers and plots read
		 * before that point stay applied.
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
				// A file of any other version is left untouched: the stream is closed and nothing
				// in the config or panel is changed.
				if(in.readInt() != version) { in.close(); return; } //version
				plotCount = in.readInt(); //plotCount

				config.chart.x.unit = ISample.eUnit.getUnit(in.readInt());
				config.chart.y.unit = ISample.eUnit.getUnit(in.readInt());

				int cSize = in.readInt(); //title length
				// Strings are stored as an int length followed by that many two-byte chars, not as
				// modified UTF-8; a length of zero or less gives an empty string.
				StringBuffer sb = new StringBuffer();
				for(int i = 0; i < cSize; i++)
					sb.append(in.readChar());
				config.chart.title = sb.toString();


				// These booleans must still be consumed to keep the stream aligned, even though
				// their values are dropped.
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
				// The range is always read, even in auto mode, because both doubles sit in the
				// stream regardless; Range rejects a lower bound above the upper one, and that
				// exception is not an IOException, so it is not caught here.
				axRangeX = new Range(in.readDouble(), in.readDouble());

				// Zero for both bounds is how auto-ranging is stored in the config, e.g. auto with
				// a stored range of 10..1e6 still yields rgMin 0 and rgMax 0.
				config.chart.x.rgMin = axAutoX ? 0 : axRangeX.getLowerBound();
				config.chart.x.rgMax = axAutoX ? 0 : axRangeX.getUpperBound();

				axAutoY = in.readBoolean();
				axRangeY = new Range(in.readDouble(), in.readDouble());

				config.chart.y.rgMin = axAutoY ? 0 : axRangeY.getLowerBound();
				config.chart.y.rgMax = axAutoY ? 0 : axRangeY.getUpperBound();

				config.spurUnit = ISample.eUnit.getUnit(in.readInt());

				int mCount = in.readInt(); //marker count
				// Existing markers are replaced, not merged; when getMarkers() returns null
				// nothing is cleared, and the add in the loop below then depends on a non-null
				// list whenever mCount is above zero.
				if(plotPanel.getMarkers() != null)
					plotPanel.clearMarkers();

				for(int i = 0; i < mCount; i++)
				{					
					int num = in.readInt();
					double pos = in.readDouble();
					ISample.eUnit unit = ISample.eUnit.getUnit(in.readInt());
					boolean readOnly = in.readBoolean();

					// A Y position of -1.0 is passed because the file holds no marker Y value.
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

					// Color components are stored as three ints in red, green, blue order; values
					// outside 0..255 make the Color constructor throw.
					Color color = new Color(in.readInt(), in.readInt(), in.readInt());

					double fDUT = in.readDouble();

					double fdcdc = in.readDouble();

					double pDUT = in.readDouble();

					double pdcdc = in.readDouble();

					// Per-plot units are stored by enum name, unlike the chart units read as ints
					// above; an unknown name throws IllegalArgumentException, which escapes the
					// IOException handler.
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

					ArrayList<Spur> spurList = new ArrayList<>();


					cSize = in.readInt();
					for(int j = 0; j < cSize; j++)
					{
						in.readUTF(); //spur type name, ignored
						
						// The five spur doubles are consumed in argument order, left to right, so
						// their order in the stream must match the Spur constructor's parameter
						// order.
						spurList.add(new Spur(in.readDouble(), in.readDouble(), in.readDouble(), 
								in.readDouble(), in.readDouble(), 0));						
					}

					boolean showShadowTrace = in.readBoolean();

					// A stored size of zero or less leaves the shadow null rather than empty, and
					// no doubles are read for it.
					double[] shadow = null;
					int shSize = in.readInt();
					if(shSize > 0)
						shadow = new double[shSize];
					for(int j = 0; j < shSize; j++)
						shadow[j] = in.readDouble();

					// Every loaded plot gets a fresh copy of the panel's current axes, so the file
					// itself carries no per-plot axes.
					APAxes axes = new APAxes(plotPanel.getCurrentAxes());

					PlotInfo plotInfo = new PlotInfo(unit,
							pdcdc, fDUT, fdcdc, pDUT,
							aver, corr,
							axes,
							infoValue1, infoValue2, infoValue3, infoValue4,
							-1.0, false, 0.0, 0.0, 0.0,
							null, null, null, null, date);

					PlotDataset plot = new PlotDataset(pID, unit, dummyRef,
							plotInfo, data, data, color, showShadow, false);

					// A second, separate PlotInfo with the same values is passed here rather than
					// reusing plotInfo above.
					plot.setData(data, new PlotInfo(unit,
							pdcdc, fDUT, fdcdc, pDUT,
							aver, corr,
							axes,
							infoValue1, infoValue2, infoValue3, infoValue4,
							-1.0, false, 0.0, 0.0, 0.0,
							null, null, null, null, date), spurList);
					plot.setSpurData(PlotFormatReader.getDBCPHZSeries(data, spurList));

					plot.setUnit(unitX, unitY);

					plot.setSpurHandling(usedSpurHandling, deltaSpurs);
					plot.getPlotInfo().aver = aver;
					plot.getPlotInfo().corr = corr;
					plot.setSmoothing(smoothing);
					plot.setScaleFactor(scalfact);

					// The add and the row-inserted event are made under the list lock so the
					// reported index plotList.size() - 1 is the row just added, e.g. a list
					// growing from 2 to 3 fires rows 2..2.
					synchronized (plotList) {
						plotList.add(convertOldDataset(plotPanel, plot));
						plotPanel.getModel().fireTableRowsInserted(plotList.size() - 1, plotList.size() - 1);
					}

					// The loaded color is taken out of the free color pool so new plots do not
					// reuse it.
					setColorsLeft.remove(color);

					// The shadow is set on the old dataset after it has already been converted and
					// added to the list.
					plot.setShadowTrace(shadow);
					plot.setShowShadowTrace(showShadowTrace);

				}

				// refreshPlot runs both first and last, around the renderer, axis and marker
				// refreshes.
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
	 * Reads the version-25 layout, which matches version 24 except that each plot also stores its
	 * dBc/Hz series right after the trace points.
	 */
	private static class Loader_v25 implements Loader
	{
		private static final int version = 25;

		@Override
		public void loadWindowPositions(File file, PlotPanel panel)
		{
		}
		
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

					// The stored dBc/Hz series is used directly as spur data, instead of being
					// recomputed from the trace as version 24 does.
					XYSeries dbcphz = new XYSeries(pID);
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

					// Unlike version 24, which passes the trace twice, the stored dBc/Hz series is
					// passed as the second series.
					PlotDataset plot = new PlotDataset(pID, unit, dummyRef,
							plotInfo, data, dbcphz, color, showShadow, false);

					plot.setData(data, new PlotInfo(unit,
							pdcdc, fDUT, fdcdc, pDUT,
							aver, corr,
							axes,
							infoValue1, infoValue2, infoValue3, infoValue4,
							-1.0, false, 0.0, 0.0, 0.0,
							null, null, null, null, date), spurList);
					plot.setSpurData(dbcphz);

					plot.setUnit(unitX, unitY);

					plot.setSpurHandling(usedSpurHandling, deltaSpurs);
					plot.getPlotInfo().aver = aver;
					plot.getPlotInfo().corr = corr;
					plot.setSmoothing(smoothing);
					plot.setScaleFactor(scalfact);

					synchronized (plotList) {
						plotList.add(convertOldDataset(plotPanel, plot));
						plotPanel.getModel().fireTableRowsInserted(plotList.size() - 1, plotList.size() - 1);
					}

					setColorsLeft.remove(color);

					plot.setShadowTrace(shadow);
					plot.setShowShadowTrace(showShadowTrace);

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

	
}
