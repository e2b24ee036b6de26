package dorrito.apph.data.reader;

import dorrito.apph.config.Config;
import dorrito.apph.config.Config.MainPlotConfig;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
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
 * Reads all different versions of the plot format from disk and converts data
 * into the information handled in mainPlotConfig and PlotDataset
 */
public class PlotFormatReader {
	/**
	 * Shared placeholder reference for datasets read from file, which carry no device of their
	 * own.
	 */
	private static final Reference dummyRef = new Reference(Reference.ReferenceBoard.INTERNAL_APPHIS_2B, ConnectionManager.Board.A);

	/**
	 * One implementation per file format version; each reads the version int first and returns
	 * without changes if it does not match its own.
	 */
	private interface Loader {
		void loadPlotFromFile(File f, Config.MainPlotConfig mainPlotConfig, PlotPanel plotPanel, Set<Color> availableColors, List<PlotDataset2> plotsList);

		/**
		 * For the older plot loaders, we do not need the window positions
		 */
		void loadWindowPositions(File f, PlotPanel plotPanel);
	}

	/**
	 * Version 21 has no time offset, distance or gain fields and no shadow trace; those values
	 * default to 0 and NaN.
	 */
	private static class Loader_v21 implements Loader {
		private static final int version = 21;

		@Override
		public void loadPlotFromFile(File file, MainPlotConfig mpc, PlotPanel pp, Set<Color> colorAvailable, List<PlotDataset2> plots) {
			if(!newest(version)) Log.d("Loader_v%d loading plot from %s", version, file.getName());
			DataInputStream d = null;
			try {
				d = new DataInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e1) {
				// A missing file is ignored silently and nothing is logged.
				return;
			}

			try{
				// check version number
				int vCheck = d.readInt();
				// A file with a different version leaves configuration and plots untouched, so the
				// caller can try another loader on the same file.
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

				// The unnamed booleans are read only to keep the stream aligned; removing either
				// read would shift every later field by one byte and corrupt everything after it.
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
				// A set auto-range flag stores 0 for both bounds, yet the two doubles are still
				// read so the stream position stays correct.
				mpc.chart.x.rgMin = aX? 0 : x.getLowerBound();
				mpc.chart.x.rgMax = aX? 0 : x.getUpperBound();

				boolean aY = d.readBoolean();
				Range y = new Range(d.readDouble(), d.readDouble());
				mpc.chart.y.rgMin = aY? 0 : y.getLowerBound();
				mpc.chart.y.rgMax = aY? 0 : y.getUpperBound();

				mpc.spurUnit = ISample.eUnit.getUnit(d.readInt());

				int markerSize = d.readInt();
				// Existing markers are cleared before loading, so file markers replace rather than
				// extend them; if getMarkers() returns null, the add below would throw.
				if(pp.getMarkers() != null)
					pp.clearMarkers();
				for(int i = 0; i < markerSize; i++){
					int number = d.readInt();
					double freq = d.readDouble();
					eUnit xunit = eUnit.getUnit(d.readInt());
					boolean delta = d.readBoolean();
					// The marker level is not stored in the file and is set to -1.
					Marker m = new Marker(freq, -1., xunit, delta);
					m.number = number;
					pp.getMarkers().add(m);
				}

				// Fields of each trace are read strictly in file order; the stream has no tags, so
				// a reordered or skipped read desynchronises all later traces.
				for(int i = 0; i < count; i++){

					int lengthName = d.readInt();
					String name = "";
					// Each char of a name, title or label is read with readChar, two bytes per
					// character, so the stored length counts characters rather than bytes; trace
					// units just below use readUTF instead and must be written in that form.
					for(int n = 0; n < lengthName; n++)
						name += d.readChar();
					Color color = new Color(d.readInt(), d.readInt(), d.readInt());

					double tmin = d.readDouble();
					double tmax = d.readDouble();
					double tres = d.readDouble();

					// Trace units are stored as enum names via readUTF, so valueOf throws
					// IllegalArgumentException for an unknown name; that is not an IOException and
					// is not caught here.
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
						// The per-spur string is discarded, but it must still be read to reach the
						// five doubles that follow it.
						d.readUTF();
						// Each spur takes exactly five doubles from the file; the sixth
						// constructor argument is always 0 here.
						spurList.add(new Spur(d.readDouble(), d.readDouble(), d.readDouble(), d.readDouble(), d.readDouble(), 0));
					}

					APAxes ax = new APAxes(pp.getCurrentAxes());
					// A PlotDataset is built with the shared dummy reference and measurement type
					// NONE, then converted; the same series dbc is passed twice.
					PlotDataset newData = new PlotDataset(name, PlotMeasurementType.NONE, dummyRef, new PlotInfo(PlotMeasurementType.NONE, tmin, tmax, tres, 0., aver, corr, ax, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1., false, 0., 0., 0., null, null, null, null, date), dbc, dbc, color, visible, false);
					// setData is given a second PlotInfo built from the same values, after which
					// aver and corr are set again explicitly.
					newData.setData(dbc, new PlotInfo(PlotMeasurementType.NONE, tmin, tmax, tres, 0., aver, corr, ax, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1., false, 0., 0., 0., null, null, null, null, date), spurList);
					newData.setSpurData(getDBCPHZSeries(dbc, spurList));
					newData.setUnit(xunit, yunit);
					newData.setSpurHandling(shndl, shndlrg);
					newData.getPlotInfo().aver = aver;
					newData.getPlotInfo().corr = corr;
					newData.setSmoothing(smooth);
					newData.setScaleFactor(correction);
					// Adding to the list and firing the row insert happen under one lock, so the
					// index size()-1 always refers to the row just added.
					synchronized(plots){
						plots.add(convertOldDataset(pp, newData));
						pp.getModel().fireTableRowsInserted(plots.size() -1, plots.size() -1);
					}
					// The trace's colour is taken out of the free pool so later new traces do not
					// reuse it; an absent colour leaves the set unchanged.
					colorAvailable.remove(color);
				}
				// The plot is refreshed both before and after renderer, axes and marker updates,
				// so the final redraw already uses the new colours and axes.
				pp.refreshPlot();
				pp.refreshRenderer(); // sets colors of series
				pp.refreshAxes();
				pp.refreshMarkerList();
				pp.refreshPlot();
				// The stream is closed only on success or on a version mismatch; an IOException
				// skips the close, and whatever traces were added before the failure stay in the
				// list.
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
	 * Version 22 adds a time offset after the resolution and a shadow trace after the spurs; it
	 * otherwise matches version 21 field for field.
	 */
	private static class Loader_v22 implements Loader{
		private static final int version = 22;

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
					// The time offset sits between the resolution and the units; in version 21 it
					// is absent and passed as 0.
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

					// The shadow trace follows the spur block: a visibility flag, a count, and
					// then that many doubles.
					boolean shadowVis = d.readBoolean();
					int shadowTraceLength = d.readInt();
					// A count of zero or less yields a null trace and no further doubles are read.
					double[] shadowTrace = shadowTraceLength > 0 ? new double[shadowTraceLength] : null;
					for(int j= 0; j < shadowTraceLength; j++){
						shadowTrace[j] = d.readDouble();
					}

					APAxes ax = new APAxes(pp.getCurrentAxes());
					PlotDataset newData = new PlotDataset(name, PlotMeasurementType.NONE, dummyRef, new PlotInfo(PlotMeasurementType.NONE, tmin, tmax, tres, toffs, aver, corr, ax, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1., false, 0., 0., 0., null, null, null, null, date), dbc, dbc, color, visible, false);
					newData.setData(dbc, new PlotInfo(PlotMeasurementType.NONE, tmin, tmax, tres, toffs, aver, corr, ax, Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1., false, 0., 0., 0., null, null, null, null, date), spurList);
					newData.setSpurData(getDBCPHZSeries(dbc, spurList));
					newData.setUnit(xunit, yunit);
					newData.setSpurHandling(shndl, shndlrg);
					newData.getPlotInfo().aver = aver;
					newData.getPlotInfo().corr = corr;
					newData.setSmoothing(smooth);
					newData.setScaleFactor(correction);
					synchronized(plots){
						plots.add(convertOldDataset(pp, newData));
						pp.getModel().fireTableRowsInserted(plots.size() -1, plots.size() -1);
					}
					colorAvailable.remove(color);

					// Shadow data is set after the dataset has been added to the list, on the
					// original object rather than the converted one added to plots.
					newData.setShadowTrace(shadowTrace);
					newData.setShowShadowTrace(shadowVis);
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
	 * Version 23 adds four doubles (dist, gain, bandDist, bandGain) between the scale factor and
	 * the date; otherwise it is identical to version 22.
	 */
	private static class Loader_v23 implements Loader{

		private static final int version = 23;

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

					// These four values take the place of the NaN placeholders that older versions
					// pass to PlotInfo.
					double dist = d.readDouble();
					double gain = d.readDouble();
					double bandDist = d.readDouble();
					double bandGain = d.readDouble();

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
					PlotDataset newData = new PlotDataset(name, PlotMeasurementType.NONE, dummyRef, new PlotInfo(PlotMeasurementType.NONE, tmin, tmax, tres, toffs, aver, corr, ax, dist, gain, bandDist, bandGain, -1., false, 0., 0., 0., null, null, null, null, date), dbc, dbc, color, visible, false);
					newData.setData(dbc, new PlotInfo(PlotMeasurementType.NONE, tmin, tmax, tres, toffs, aver, corr, ax, dist, gain, bandDist, bandGain, -1., false, 0., 0., 0., null, null, null, null, date), spurList);
					newData.setSpurData(getDBCPHZSeries(dbc, spurList));
					newData.setUnit(xunit, yunit);
					newData.setSpurHandling(shndl, shndlrg);
					newData.getPlotInfo().aver = aver;
					newData.getPlotInfo().corr = corr;
					newData.setSmoothing(smooth);
					newData.setScaleFactor(correction);
					synchronized(plots){
						plots.add(convertOldDataset(pp, newData));
						pp.getModel().fireTableRowsInserted(plots.size() -1, plots.size() -1);
					}
					colorAvailable.remove(color);

					newData.setShadowTrace(shadowTrace);
					newData.setShowShadowTrace(shadowVis);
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

}
