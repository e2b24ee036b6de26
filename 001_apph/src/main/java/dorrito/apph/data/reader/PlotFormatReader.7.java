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
 * Loads stored plot files.<br>
 * Each file format version is read by its own implementation of the Loader interface.
 */
public class PlotFormatReader {

	/**
	 * Each implementation reads one file version; loadPlotFromFile applies the file's chart
	 * settings to config and the panel and adds the traces to datasets.
	 */
	private interface Loader {
		public void loadPlotFromFile(File file, Config.MainPlotConfig config, PlotPanel plotPanel, Set<Color> usedColors, List<PlotDataset2> datasets);

		public void loadWindowPositions(File file, PlotPanel plotPanel);
	}

	/**
	 * Reads format version 26, which stores no window positions; its loadWindowPositions therefore
	 * does nothing.
	 */
	private static class Loader_v26 implements Loader {

		private static final int version = 26;

		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig config, PlotPanel plotPanel, Set<Color> usedColors,
				List<PlotDataset2> datasets) {
			// The debug line is logged only when this loader is not for the newest format.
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
				// The first int is the format version; a file of another version is closed and
				// left unread, so no config field is changed.
				if (data.readInt() != version) {
					data.close();
					return;
				}
				// The trace count comes before the header but the traces are read only after the
				// markers, so it is kept until then.
				int numTraces = data.readInt();

				// load units of axis
				config.chart.x.unit = ISample.eUnit.getUnit(data.readInt());
				config.chart.y.unit = ISample.eUnit.getUnit(data.readInt());
				int titleLen = data.readInt();
				StringBuffer sb;
				sb = new StringBuffer();
				// Strings are stored as an int length followed by that many chars.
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
				// The range is still read when the flag is set so the stream stays aligned; an
				// auto axis stores 0 for both bounds.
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
				// Markers already on the panel are replaced by those in the file.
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
					// Units here are stored as enum names with readUTF, unlike the header units,
					// which are stored as ints; a name not in the enum throws
					// IllegalArgumentException, which the IOException handler does not catch.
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
					// Only the reference board name is stored; the connection board is always set
					// to A.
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
						// Each spur record begins with a UTF string that is read and dropped,
						// followed by five doubles.
						data.readUTF();
						spurs.add(new Spur(data.readDouble(), data.readDouble(), data.readDouble(),
								data.readDouble(), data.readDouble(), 0));
					}
					boolean showshadow = data.readBoolean();
					int lensh = data.readInt();
					// A stored length of 0 or less leaves the shadow trace null, and no values are
					// read.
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
					// The list and the table row event are updated under one lock so the inserted
					// row index matches the list size. Example: after the third add, size is 3 and
					// row 2 is reported.
					synchronized (datasets) {
						datasets.add(PlotFormatReader.convertOldDataset(plotPanel, trace1));
						plotPanel.getModel().fireTableRowsInserted(datasets.size()-1, datasets.size()-1);
					}
					// Frees the trace's color from the caller's set of used colors.
					usedColors.remove(col);
					// The shadow trace is set on the old dataset after its converted form has been
					// added to the list.
					trace1.setShadowTrace(trace);
					trace1.setShowShadowTrace(showshadow);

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
	 * Reads format version 27, laid out like version 26 except for a block of window positions
	 * after the spur unit and before the markers.
	 */
	private static class Loader_v27 implements Loader {

		private static final int version = 27;

		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig config, PlotPanel plotPanel, Set<Color> usedColors,
				List<PlotDataset2> datasets) {
			// The debug line is logged only when this loader is not for the newest format.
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
				// The first int is the format version; a file of another version is closed and
				// left unread, so no config field is changed.
				if (data.readInt() != version) {
					data.close();
					return;
				}
				// The trace count comes before the header but the traces are read only after the
				// markers, so it is kept until then.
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
				// The range is still read when the flag is set so the stream stays aligned; an
				// auto axis stores 0 for both bounds.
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
				// A negative stored count throws NegativeArraySizeException, which the IOException
				// handler does not catch.
				int[] positions = new int[nPositions];
				for (i = 0; i < nPositions; i++) {
					positions[i] = data.readInt();
				}
				plotPanel.getChartPanel().setWinPositions(positions);

				// load markers
				int number = data.readInt();
				// Markers already on the panel are replaced by those in the file.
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
					// Units here are stored as enum names with readUTF, unlike the header units,
					// which are stored as ints; a name not in the enum throws
					// IllegalArgumentException, which the IOException handler does not catch.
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
					// Only the reference board name is stored; the connection board is always set
					// to A.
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
						// Each spur record begins with a UTF string that is read and dropped,
						// followed by five doubles.
						data.readUTF();
						spurs.add(new Spur(data.readDouble(), data.readDouble(), data.readDouble(),
								data.readDouble(), data.readDouble(), 0));
					}
					boolean showshadow = data.readBoolean();
					int lensh = data.readInt();
					// A stored length of 0 or less leaves the shadow trace null, and no values are
					// read.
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
					// The list and the table row event are updated under one lock so the inserted
					// row index matches the list size. Example: after the third add, size is 3 and
					// row 2 is reported.
					synchronized (datasets) {
						datasets.add(PlotFormatReader.convertOldDataset(plotPanel, trace1));
						plotPanel.getModel().fireTableRowsInserted(datasets.size()-1, datasets.size()-1);
					}
					// Frees the trace's color from the caller's set of used colors.
					usedColors.remove(col);
					// The shadow trace is set on the old dataset after its converted form has been
					// added to the list.
					trace1.setShadowTrace(trace);
					trace1.setShowShadowTrace(showshadow);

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
		 * Must skip exactly the fields loadPlotFromFile reads before the window positions; if the
		 * header layout changes, both methods have to change together or the positions are read
		 * from the wrong bytes.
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
				// A negative stored count throws NegativeArraySizeException, which the IOException
				// handler does not catch.
				int[] positions = new int[nPositions];
				for (i = 0; i < nPositions; i++) {
					positions[i] = data.readInt();
				}
				plotPanel.getChartPanel().setWinPositions(positions);
				data.close();
			} catch (IOException e) {
				Log.exception(e);
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}
	}

}
