package dorrito.apph.data.reader;

import dorrito.apph.config.Config;
import dorrito.apph.config.manager.ColorManager;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.signalfeedback.SignalPanel;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;
import dorrito.cm.device.APDevice;
import dorrito.cm.device.Reference;
import dorrito.cm.manager.ConnectionManager;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import org.jfree.data.xy.XYSeries;

/**
 * Reader of saved plot files
 */
public class PlotFormatReader {
	private interface Loader {

		void loadPlotFromFile(File file, Config.MainPlotConfig mainConfig, PlotPanel parent,
				Set<Color> usedColors, List<PlotDataset2> plots);

		void loadWindowPositions(File file, PlotPanel panel);

	}

	private static class Loader_v60 implements Loader {
		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig mainConfig, PlotPanel parent,
									 Set<Color> usedColors, List<PlotDataset2> plots) {
		}

		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {

		}

		// decodes a Base64 string holding a serialized double[]
		private static double[] deserializeData(String str) throws IOException {
			double[] array = null;
			try {
				byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
				byte[] dataDecoded = Base64.getDecoder().decode(bytes);
				ByteArrayInputStream bis = new ByteArrayInputStream(dataDecoded);
				ObjectInputStream ois = new ObjectInputStream(bis);
				// Any failure is logged and null is returned, so callers have to handle a null
				// array.
				array = (double[]) ois.readObject();
				ois.close();
			} catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
				Log.exception(e);
			}
			return array;
		}

		private static String checkForUnsupportedChars(String str) {
			// Both the loop and replace act on every occurrence. A text without the markers comes
			// back unchanged.
			while (str.matches("(.*)\\[LessThan\\](.*)"))
				str = str.replace("[LessThan]", "<");
			while (str.matches("(.*)\\[GreaterThan\\](.*)"))
				str = str.replace("[GreaterThan]", ">");
			return str;
		}
	}

	private static class Loader_v70 implements Loader {
		private static final int version = 70;

		@Override
		public void loadPlotFromFile(File file, Config.MainPlotConfig mainConfig, PlotPanel parent,
									 Set<Color> usedColors, List<PlotDataset2> plots) {
			if (!newest(version))
				Log.d("Loader_v%d loading plot from %s", version, file.getName());

			try {
				List<String> lines = Files.readAllLines(file.toPath());
				// Rows are read in pairs: a non-comment line of x values followed by a line of y
				// values. The loop stops one before the end so lines.get(i+1) stays in range, and
				// a lone last line is never read.
				for (int i = 0; i < lines.size() - 1; i++) {
					String line = lines.get(i).trim();
					if (line.startsWith("#") || line.isEmpty())
						continue;
					String line2 = lines.get(i+1).trim();
					// If the y line is blank or a comment, the x line is skipped alone and the
					// next pass treats that blank line as a new x line.
					if (line2.startsWith("#") || line2.isEmpty())
						continue;
					String[] fstTokens = line.split(";");
					String[] sndTokens = line2.split(";");

					// Extra tokens on the longer line are dropped. For example, 5 x values and 3 y
					// values give 3 points.
					int newLen0 = Math.min(fstTokens.length, sndTokens.length);
					// The random suffix gives each imported series its own key, so two traces
					// loaded from one file do not share a name.
					XYSeries series = new XYSeries("trace " + Math.random());
					for (int j = 0; j < newLen0; j++)
						series.add(Helper.str2Double(fstTokens[j], Double.NaN), Helper.str2Double(sndTokens[j], Double.NaN), false);
					series.fireSeriesChanged();
					// Each trace gets its own copy of the panel's current axes, not a shared
					// reference.
					APAxes currentAxes = new APAxes(parent.getCurrentAxes());
					Reference refTemp = new Reference(Reference.ReferenceBoard.INTERNAL_APPHIS_3B, ConnectionManager.Board.A);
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

					plots.add(set);
					ColorManager.addUsedColor(parent, set.getColor());
					// Skips the y line just consumed, so the next pass starts at the line after
					// the pair.
					i++;
				}
				// These refreshes run once after all traces are added, not per trace.
				parent.refreshPlot();
				parent.refreshRenderer();
				parent.refreshAxes();
				parent.refreshMarkerList();
				parent.refreshPlot();
			} catch (IOException e) {
				// An unreadable file is only logged. Traces already added to plots stay there.
				Log.w("Could not load plots correctly: " + e.getLocalizedMessage());
			}
		}

		@Override
		public void loadWindowPositions(File file, PlotPanel panel) {

		}

	}

}
