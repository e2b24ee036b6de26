/*
 * Keeps one shared debug window whose chart gathers every trace passed to addTrace until
 * clearTraces is called. The frame and chart are built lazily on the first addTrace; the chart is
 * bound to the static dataset, so added series show without rebuilding it. Style settings go into
 * parameters in the same order as the series go into the dataset, and refreshRenderer uses that
 * shared index to build a new renderer after each addition.
 */
package dorrito.apph.data;

import dorrito.apph.gui.Gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTitleAnnotation;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;

public class DebugPlotter {

	private static final boolean ACTIVATE = true;
	private static boolean init = false;
	private static final XYSeriesCollection dataset = new XYSeriesCollection();
	// per series: description, color, shapes visible, lines visible
	private static List<Object[]> parameters = new ArrayList<>();
	private static JFreeChart chart = null;
	private static JFrame frame;

	/**
	 * Plots the points from index i1 to i2 inclusive, every step-th one, e.g. i1 = 0, i2 = 10,
	 * step = 5 takes points 0, 5 and 10; i2 must be a valid index in both rows.
	 */
	public static void addTrace(double[][] trace, int i1, int i2, int step, String description, Color col, boolean shapesVisible, boolean linesVisible) {
		// The window is created before the trace is checked, so even a rejected trace opens it.
		if (!init) initializePlot();


		if (trace == null || trace.length != 2 || trace[0].length < 1) return;

		XYSeries xySeries = new XYSeries(description);
		for(int i = i1; i <= i2; i = i + step)
			xySeries.add(trace[0][i], trace[1][i], false);
		xySeries.fireSeriesChanged();

		// The entry goes in before the series, so that on each refresh it sits at the same index
		// as its series.
		parameters.add(new Object[]{description, col, shapesVisible, linesVisible});
		dataset.addSeries(xySeries);

		refreshRenderer();

		// Shows the window again if the user closed it, because closing only hides it.
		frame.setVisible(true);
	}

	/**
	 * Leaves the window and its renderer as they are; the next addTrace rebuilds the styles.
	 */
	public static void clearTraces() {
		dataset.removeAllSeries();
		parameters.clear();
	}

	private static void refreshRenderer() {

		// A new renderer is built each time so that the styles of every series, old and new, are
		// set again from parameters.
		XYLineAndShapeRenderer xyLineAndShapeRenderer = new XYLineAndShapeRenderer();
		BasicStroke stroke = new BasicStroke(1.f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

		XYPlot xyPlot = chart.getXYPlot();
		for(int c = 0; c < parameters.size(); c++) {

			Object[] parameter = parameters.get(c);

			xyLineAndShapeRenderer.setSeriesShapesVisible(c, (Boolean) parameter[2]);
			xyLineAndShapeRenderer.setSeriesLinesVisible(c, (Boolean) parameter[3]);
			xyLineAndShapeRenderer.setSeriesStroke(c, stroke);
			xyLineAndShapeRenderer.setSeriesShape(c, new Rectangle(new Dimension(2, 2)));
			xyLineAndShapeRenderer.setSeriesPaint(c, (Color) parameter[1]);
			xyLineAndShapeRenderer.setSeriesFillPaint(c, (Color) parameter[1]);
		}

		xyPlot.setRenderer(xyLineAndShapeRenderer);
		// REVERSE draws series 0 last, so the trace added first stays on top.
		xyPlot.setSeriesRenderingOrder(SeriesRenderingOrder.REVERSE);

		LegendTitle legend = new LegendTitle(xyPlot);

		legend.setItemFont(new Font("Dialog", Font.PLAIN, 9));
		legend.setBackgroundPaint(new Color(200, 200, 255, 100));
		legend.setFrame(new BlockBorder(Color.white));
		legend.setPosition(RectangleEdge.BOTTOM);

		// Relative coordinates put the legend's bottom-right corner 2% in from the bottom-right
		// corner of the data area.
		XYTitleAnnotation ta = new XYTitleAnnotation(
				0.98,
				0.02,
				legend,
				RectangleAnchor.BOTTOM_RIGHT);
		ta.setMaxWidth(0.48);

		xyPlot.addAnnotation(ta);

		// These are global Swing settings, so they change tooltips across the whole application
		// and not only in this chart.
		UIManager.put("ToolTip.background", new Color(0.9f, 0.9f, 0.9f));
		UIManager.put("ToolTip.font", null);
        // Tooltips show at once and stay until the mouse moves off.
        ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
        ToolTipManager.sharedInstance().setInitialDelay(0);
	}

	private static void initializePlot() {
		frame = new JFrame("Debug Plot");
		// The static dataset is passed in, so series added to it later are drawn by this chart.
		chart = ChartFactory.createXYLineChart(
				null, null, null, dataset,
				PlotOrientation.VERTICAL,
				true, false, false);

		ChartPanel chartPanel = new ChartPanel(chart);
		frame.setContentPane(chartPanel);

		frame.setSize(1300, 1000);
  		frame.setLocationRelativeTo(Gui.gui);
		// Hiding instead of disposing keeps the frame and chart so later addTrace calls can reuse
		// them.
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

		frame.setVisible(true);
		// Set last, so a failure while building the window leaves init false and the next addTrace
		// tries again.
		init = true;
	}
}
