/*
 * Opens Swing windows that show JFreeChart line charts laid out in a MigLayout grid, as a quick
 * way to look at numeric data while debugging. plotInWindow walks the grid row by row, builds a
 * chart for each Plot with createChart, then swaps in axes from its AxesConfig through createAxes,
 * so that order matters. Each Trace holds its points as a 2-row array, x in row 0 and y in row 1,
 * which createChart copies into one XYSeries per trace. The config classes are plain holders with
 * public fields. Trace keeps a static counter, shared by every Trace, that names unnamed traces.
 */
package dorrito.apph.data;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTitleAnnotation;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;

public class DebugPlot2 {

	public static void main(String[] args) {

		// The first trace runs through 7 full sine cycles between -170 and 170, and the second
		// through a quarter cycle backwards; both span 10 kHz to 100 MHz on a log x axis.
		double[][] data1 = createSine(150, 7, 10e3, 100e6, -170, 170);
		double[][] data2 = createSine(50, -0.25, 10e3, 100e6, -160, -50);

		plotInWindow(
				new WindowConfig(null, 900, 400, 2, 1),
				new Plot(new AxesConfig(true, null, null, false, "phase [°]", new Range(-180, 180)),
						new Trace(data1, new TraceConfig("phase", Color.blue, true, false))),
				new Plot(new AxesConfig(true, "offset", null, false, "SSB PN [dBc/Hz]", new Range(-180, -50)),
						new Trace(data2, new TraceConfig("PN", Color.red, true, false))));
	}

	/**
	 * Returns x in row 0 and y in row 1, with x evenly spaced from x1 to x2 inclusive and y
	 * swinging between y1 and y2; period is the number of full cycles across all nPoint points.
	 */
	public static double[][] createSine(int nPoint, double period, double x1, double x2, double y1, double y2) {

		double[][] data = new double[2][nPoint];

		for (int i = 0; i < nPoint; i++) {
			// The step divides by nPoint - 1 so that the last point lands exactly on x2.
			data[0][i] = x1 + i * (x2 - x1) / (nPoint - 1);
			// The sine is shifted to 0..1 and then scaled into y1..y2; at i = 0, sin is 0, so y is
			// the midpoint, e.g. 0 for -170..170.
			data[1][i] = y1 + (y2 - y1) * (1 + Math.sin(i * period * 2 * Math.PI / nPoint)) / 2.0;
		}
		return data;
	}

	/**
	 * Fills nRow by nCol cells left to right, then top to bottom; plots past nRow * nCol are not
	 * shown, and if there are fewer plots the remaining cells stay empty.
	 */
	public static void plotInWindow(WindowConfig wc, Plot... plots) {

		JFrame f = new JFrame(wc.windowTitle);

		f.setLayout(new MigLayout("insets 10", "", ""));

		for (int i = 0; i < wc.nRow; i++)
			for (int j = 0; j < wc.nCol; j++) {

				// Row-major index into plots, e.g. with nCol = 2 the cell at row 1, column 0 gets
				// k = 2.
				int k = j + i * wc.nCol;
				if (plots.length > k) {

					JFreeChart chart = createChart(plots[k]);
					createAxes(chart, plots[k].ac.xLog, plots[k].ac.xLabel, plots[k].ac.xRange, plots[k].ac.yLog, plots[k].ac.yLabel, plots[k].ac.yRange);
					// The last column adds "wrap" so MigLayout starts a new row after it; push and
					// grow let each chart take an equal share of the space.
					String colParameters = String.format("push, grow%s", j == wc.nCol - 1 ? ", wrap" : "");

					ChartPanel cp = new ChartPanel(chart);
					cp.setMaximumDrawHeight(1000);
					cp.setMaximumDrawWidth(1000);
					cp.setMinimumDrawWidth(10);
					cp.setMinimumDrawHeight(10);
					cp.setMouseWheelEnabled(true);

					f.add(cp, colParameters);
				}
			}

		f.setSize(wc.windowWidth, wc.windowHeight);

		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.setVisible(true);
	}

	private static JFreeChart createChart(Plot p) {

		// With a null plot, no chart is built and null is returned.
		if (p == null) return null;

		XYSeriesCollection dataset = new XYSeriesCollection();
		// The chart's own legend is turned off; the legend is instead drawn inside the data area
		// as an annotation further down.
		JFreeChart chart = ChartFactory.createXYLineChart(p.vc.title, null, null, dataset, PlotOrientation.VERTICAL, false, false, false);

		XYPlot xyPlot = chart.getXYPlot();
		XYLineAndShapeRenderer xyLineAndShapeRenderer = (XYLineAndShapeRenderer) xyPlot.getRenderer();

		for (int i = 0; i < p.nTrace; i++) {

			Trace t = p.traces[i];
			XYSeries series = new XYSeries(t.config.name);

			double[][] data = t.data;
			// A trace whose data has fewer than two rows, or a null row, adds no series and sets
			// no style.
			if (data != null && data.length >= 2 && data[0] != null && data[1] != null) {
				// If the rows differ in length, the extra points of the longer row are dropped.
				int n = Math.min(data[0].length, data[1].length);

				for (int j = 0; j < n; j++)
					series.add(data[0][j], data[1][j], false);
			} else
				continue;

			// Points were added with notification off, so a single change event is fired here,
			// after the loop.
			series.fireSeriesChanged();
			dataset.addSeries(series);
			// Styles are set by the trace's position i in the plot.
			xyLineAndShapeRenderer.setSeriesPaint(i, t.config.color);
			xyLineAndShapeRenderer.setSeriesShapesVisible(i, t.config.showShape);
			xyLineAndShapeRenderer.setSeriesLinesVisible(i, t.config.showLine);
		}

		// Fixes the range-axis area to 60 pixels on the left, so the data areas of charts stacked
		// in one column line up whatever the width of their tick labels.
		AxisSpace as = new AxisSpace();
		as.setTop(0);
		as.setLeft(60);
		as.setBottom(0);
		as.setRight(0);
		xyPlot.setFixedRangeAxisSpace(as);

		LegendTitle legend = new LegendTitle(xyPlot);

		legend.setItemFont(new Font("Dialog", Font.PLAIN, 9));
		legend.setBackgroundPaint(new Color(200, 200, 255, 100));
		legend.setFrame(new BlockBorder(Color.white));
		legend.setPosition(RectangleEdge.BOTTOM);

		// Coordinates are relative to the data area, so (0, 1) with a TOP_LEFT anchor places the
		// legend in its top-left corner.
		XYTitleAnnotation ta = new XYTitleAnnotation(
				0,
				1,
				legend,
				RectangleAnchor.TOP_LEFT);
		// The legend may take at most 48% of the data area's width.
		ta.setMaxWidth(0.48);

		xyPlot.addAnnotation(ta);
		return chart;
	}

	/**
	 * Uses one 800 by 600 cell, so only the first plot is shown.
	 */
	public static void plotInWindow(Plot... plots) {
		plotInWindow(new WindowConfig(null, 800, 600, 1, 1), plots);
	}

	public static void plotInWindow(Trace... traces) {
		plotInWindow(new WindowConfig(null, 800, 600, 1, 1), new Plot(traces));
	}

	/**
	 * With no range, the axis sets its bounds from the data, leaves zero out, and adds a 10%
	 * margin below; otherwise the given range is fixed.
	 */
	private static NumberAxis getLinearAxis(String label, Range r) {

		NumberAxis na = new NumberAxis(label);
		if (r == null) {
			na.setAutoRange(true);
			na.setAutoRangeIncludesZero(false);
			na.setLowerMargin(0.1);
		} else
			na.setRange(r);

		return na;
	}

	/**
	 * Same range rules as getLinearAxis, but the scale is logarithmic.
	 */
	private static NumberAxis getLogAxis(String label, Range r) {

		NumberAxis na = new LogarithmicAxis(label);
		if (r == null) {
			na.setAutoRange(true);
			na.setAutoRangeIncludesZero(false);
			na.setLowerMargin(0.1);
		} else
			na.setRange(r);

		return na;
	}

	/**
	 * Replaces both default axes that ChartFactory created, so labels and ranges come only from
	 * the AxesConfig.
	 */
	private static void createAxes(JFreeChart chart, boolean xLog, String xLabel, Range xRange, boolean yLog, String yLabel, Range yRange) {

		XYPlot plot = (XYPlot) chart.getPlot();
		plot.setDomainAxis(xLog ? getLogAxis(xLabel, xRange) : getLinearAxis(xLabel, xRange));
		plot.setRangeAxis(yLog ? getLogAxis(yLabel, yRange) : getLinearAxis(yLabel, yRange));
	}

	public static class WindowConfig {

		public int windowWidth, windowHeight, nRow, nCol;
		public String windowTitle;

		public WindowConfig(String windowTitle, int windowWidth, int windowHeight, int nRow, int nCol) {
			this.windowTitle = windowTitle;
			this.windowWidth = windowWidth;
			this.windowHeight = windowHeight;
			this.nRow = nRow;
			this.nCol = nCol;
		}
	}

	public static class Plot {

		public AxesConfig ac;
		public ViewConfig vc;
		public Trace[] traces;
		public int nTrace = 0;

		public Plot(AxesConfig ac, ViewConfig vc, Trace... traces) {

			this.ac = ac;
			this.vc = vc;
			this.nTrace = traces.length;
			this.traces = traces;
		}

		public Plot(Trace... traces) {
			// Both axes are linear with no labels and auto ranges.
			this(new AxesConfig(false, null, null, false, null, null), new ViewConfig(null), traces);
		}

		public Plot(AxesConfig ac, Trace... traces) {
			this(ac, new ViewConfig(null), traces);
		}

		public Plot(ViewConfig vc, Trace... traces) {
			this(new AxesConfig(false, null, null, false, null, null), vc, traces);
		}
	}

	public static class AxesConfig {

		public boolean xLog, yLog;
		public String xLabel, yLabel;
		public Range xRange, yRange;

		public AxesConfig(boolean xLog, String xLabel, Range xRange, boolean yLog, String yLabel, Range yRange) {
			this.xLog = xLog;
			this.xLabel = xLabel;
			this.xRange = xRange;
			this.yLog = yLog;
			this.yLabel = yLabel;
			this.yRange = yRange;
		}
	}

	public static class ViewConfig {

		public String title;
		public List<Constraint> constraints = new ArrayList<>();

		/**
		 * The given constraints are copied into the list owned by this config, so later changes to
		 * the caller's list do not show here.
		 */
		public ViewConfig(List<Constraint> constraints, String title) {

			if (constraints != null)
				this.constraints.addAll(constraints);
			this.title = title;
		}

		public ViewConfig(String title) {
			this(null, title);
		}
	}

	public static class Trace {

		public double[][] data;
		public TraceConfig config;
		/**
		 * Shared by all traces; it counts only traces that got a generated name.
		 */
		private static int count = 0;

		public Trace(double[][] data, TraceConfig config) {

			this.data = data;
			this.config = config;
			// Writes the generated name into the passed config itself, so a config shared by
			// several traces keeps the first name it was given.
			if (this.config.name == null)
				this.config.name = "trace" + (++count);
		}

		public Trace(double[][] data) {
			this(data, new TraceConfig("trace" + (++count), Color.blue, true, false));
		}

	}

	public static class TraceConfig {

		public String name;
		public Color color;
		public boolean showLine, showShape;

		public TraceConfig(String name, Color color, boolean showLine, boolean showShape) {
			this.name = name;
			this.color = color;
			this.showLine = showLine;
			this.showShape = showShape;
		}
	}
}
