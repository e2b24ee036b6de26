/*
 * Renders x/y data as JFreeChart line charts in a Swing window and can save the window contents as
 * a PNG. There are two parallel pipelines. One takes PlotTrace arrays with ViewConfig2, where each
 * trace carries its own name, color and point/line flags. The other takes lists of double[][] with
 * ViewConfig, where labels and colors come from parallel lists and a text panel can be painted
 * beside the chart. Both build an XYSeriesCollection, create the chart, replace its axes through
 * configureAxes and its renderer through setConstraints or setConstraints2, add the legend as an
 * in-plot annotation, pack the frame and optionally snapshot it. Every double[][] holds x values
 * in row 0 and y values in row 1.
 */
package dorrito.apph.data;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTitleAnnotation;
import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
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

public class Plotting {
	public static void main (String [] args) {
		
	}
	
	/**
	 * Uses a fixed title and a 600x400 plot, with linear axes labelled x and y. Both ranges are
	 * null, so both axes auto-range.
	 */
	public static void showInWindow(PlotTrace... traces ) {
		ViewConfig2 viewConfig = new ViewConfig2("Spectrum Calibration", 600, 400);
		AxesConfig axesConfig = new AxesConfig(false, "x", null, false, "y", null);
		savePlot(null, true, traces, axesConfig, viewConfig );
	}
	public static void showInWindow(ViewConfig2 viewConfig, AxesConfig axesConfig, PlotTrace... traces) {
		savePlot(null, true, traces, axesConfig, viewConfig);
	}
	/**
	 * Wraps one data set for the ViewConfig pipeline. ViewConfig gets null means, so no constraint
	 * annotations are added. With textWidth 0 and content left null, the side text panel has zero
	 * width.
	 */
	public static void plotInWindow(int width, int height ,boolean showLines, boolean showShapes, AxesConfig axesConfig, double[][]xy, String legend, Color color) { // single plot
		ViewConfig viewConfig = new ViewConfig(null, null, width, 0, height, showLines, showShapes);
		viewConfig.plotLabels=new ArrayList<>(Arrays.asList(legend));
		viewConfig.plotColors=new ArrayList<>(Arrays.asList(color));
		List<double[][]> xyList = new ArrayList<>();
		xyList.add(xy);
		savePlot(null, true, xyList, axesConfig, viewConfig);
	}
	/**
	 * Same as the overload above, but with linear auto-ranged axes, lines on and point shapes off.
	 */
	public static void plotInWindow(int width, int height, double[][]xy, String legend, Color color) { // single plot
		AxesConfig axesConfig= new AxesConfig(false, "x", null, false, "y", null);
		ViewConfig viewConfig = new ViewConfig(null, null, width, 0, height, true, false);
		viewConfig.plotLabels=new ArrayList<>(Arrays.asList(legend));
		viewConfig.plotColors=new ArrayList<>(Arrays.asList(color));
		List<double[][]> xyList = new ArrayList<>();
		xyList.add(xy);
		savePlot(null, true, xyList, axesConfig, viewConfig);
	}
	/**
	 * Labels and colors are listed in the same order as the data, because savePlot and
	 * setConstraints pair them by index.
	 */
	public static void plotInWindow(int width, int height, double[][]xy1, String legend1, Color color1 , double[][]xy2, String legend2, Color color2) {// double plot
		AxesConfig axesConfig= new AxesConfig(false, "x", null, false, "y", null);
		ViewConfig viewConfig = new ViewConfig(null, null, width, 0, height, true, false);
		viewConfig.plotLabels=new ArrayList<>(Arrays.asList(legend1, legend2));
		viewConfig.plotColors=new ArrayList<>(Arrays.asList(color1, color2));
		List<double[][]> xyList = new ArrayList<>();
		xyList.add(xy1);
		xyList.add(xy2);
		savePlot(null, true, xyList, axesConfig, viewConfig);
	}
	/**
	 * Each series is filled with notify=false, and one change event is fired afterwards, so
	 * listeners hear once per series rather than once per point. The inner loop length comes from
	 * row 0, so row 1 must be at least as long. From viewConfig, only the title, plot size and
	 * constraints are read here.
	 */
	private static void savePlot(File plotFile, boolean showWindow, PlotTrace[] traces, AxesConfig axesConfig, ViewConfig2 viewConfig) {
		boolean saveFile= (plotFile!=null) ? true : false;
		XYSeriesCollection plotDataSetCollection = new XYSeriesCollection();
		for (int i=0; i<traces.length; i++ ) {
			XYSeries data = new XYSeries(traces[i].name);
			double[][]coord=traces[i].data;
			for (int j=0; j<coord[0].length; j++) {
				data.add(coord[0][j], coord[1][j], false);
			}
			data.fireSeriesChanged();
			plotDataSetCollection.addSeries(data);
		}

		JFrame plotFrame = new JFrame("Plot");
		JPanel outerPanel = new JPanel(new MigLayout());

		// The factory's built-in legend, tooltips and URLs are turned off, and a legend is
		// attached below as an annotation instead. The axes and renderer are replaced right after
		// creation, so the factory defaults are not kept.
		JFreeChart chart = ChartFactory.createXYLineChart(viewConfig.title, axesConfig.xLabel, axesConfig.yLabel, plotDataSetCollection, PlotOrientation.VERTICAL, false, false, false);
		ChartPanel chartPanel = new ChartPanel(chart);
		configureAxes(chart, axesConfig);
		setConstraints2(chart, viewConfig, traces);
		outerPanel.setBackground(Color.WHITE);
		plotFrame.setContentPane(outerPanel);
		// The MigLayout "!" suffix fixes the chart panel at exactly the configured width and
		// height, and this in turn sets the packed frame size.
		outerPanel.add(chartPanel, String.format("w %d!, h %d!", viewConfig.plotWidth, viewConfig.plotHeight));

		LegendTitle lt = new LegendTitle(chart.getXYPlot());
		lt.setItemFont(new Font("Arial", Font.PLAIN, 12));
		lt.setBackgroundPaint(new Color(200, 200, 255, 100));
		lt.setFrame(new BlockBorder(Color.white));
		lt.setPosition(RectangleEdge.BOTTOM);
		// Anchors the legend's bottom-right corner at relative plot coordinates (1.0, 0.0), which
		// is the lower-right corner of the data area. Its width is capped at 48 percent of the
		// plot.
		XYTitleAnnotation ta = new XYTitleAnnotation(1.0,.0,lt,RectangleAnchor.BOTTOM_RIGHT);
		ta.setMaxWidth(0.48);  
		chart.getXYPlot().addAnnotation(ta);

		// pack must come before the snapshot, because takeSnapShot sizes its image from the
		// panel's current size, which is zero before layout.
		plotFrame.pack();
		plotFrame.invalidate();
		plotFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		plotFrame.setResizable(false);
		if(showWindow)
			plotFrame.setVisible(true);
		if (saveFile)
			takeSnapShot(outerPanel, plotFile);
	}
	public static void savePlot(File plotFile, boolean showWindow, List<double[][]> plotDataList, AxesConfig axesConfig, ViewConfig viewConfig) {
		boolean saveFile= (plotFile!=null) ? true : false;
		XYSeriesCollection plotDataSetCollection = new XYSeriesCollection();
		for (int k=0; k<plotDataList.size(); k++ ) {
			// Labels are read by index k, so plotLabels needs at least as many entries as
			// plotDataList. setConstraints likewise reads one color per label.
			XYSeries s2 = new XYSeries(viewConfig.plotLabels.get(k));
			double[][]data=plotDataList.get(k);
			for (int i=0; i<data[0].length; i++) {
				s2.add(data[0][i], data[1][i], false);
			}
			s2.fireSeriesChanged();
			plotDataSetCollection.addSeries(s2);
		}

		JFrame plotFrame = new JFrame("Plot");
		JPanel outerPanel = new JPanel(new MigLayout());

		JFreeChart chart = ChartFactory.createXYLineChart(viewConfig.title, axesConfig.xLabel, axesConfig.yLabel, plotDataSetCollection, PlotOrientation.VERTICAL, false, false, false);
		ChartPanel chartPanel = new ChartPanel(chart);
		configureAxes(chart, axesConfig);
		setConstraints(chart, viewConfig);

		// An anonymous panel that paints viewConfig.content as text on each repaint. Because
		// viewConfig is captured by reference, later changes to its fields show on the next paint.
		JPanel textField = new JPanel(new MigLayout()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				drawAdditionStuff(g, viewConfig);
			}
		};
		
		outerPanel.setBackground(Color.WHITE);
		textField.setBackground(Color.WHITE);
		plotFrame.setContentPane(outerPanel);
		outerPanel.add(chartPanel, String.format("w %d!, h %d!", viewConfig.plotWidth, viewConfig.height));
		// With content null, the text panel gets width 0 whatever textWidth is, and growy lets it
		// take the full row height.
		outerPanel.add(textField, String.format("w %d!, growy", viewConfig.content==null ? 0 : viewConfig.textWidth));
		
		LegendTitle lt = new LegendTitle(chart.getXYPlot());
		lt.setItemFont(new Font("Arial", Font.PLAIN, 12));
		lt.setBackgroundPaint(new Color(200, 200, 255, 100));
		lt.setFrame(new BlockBorder(Color.white));
		lt.setPosition(RectangleEdge.BOTTOM);
		XYTitleAnnotation ta = new XYTitleAnnotation(1.0,.0,lt,RectangleAnchor.BOTTOM_RIGHT);
		ta.setMaxWidth(0.48);  
		chart.getXYPlot().addAnnotation(ta);

		plotFrame.pack();
		plotFrame.invalidate();
		plotFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		if(showWindow)
			plotFrame.setVisible(true);
		if (saveFile)
			takeSnapShot(outerPanel, plotFile);
	}

	/**
	 * Every series shares one stroke with round caps and joins and uses a 1x1 rectangle as its
	 * point shape. Each series gets its own color and visibility flags. Series indices follow the
	 * order in which series were added to the collection, which is the order of plotLabels. Each
	 * constraint's annotation is attached to the renderer before the renderer replaces the plot's
	 * default one.
	 */
	private static void setConstraints(JFreeChart chart, ViewConfig viewConfig) {
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		BasicStroke stroke = new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		for (int i=0; i<viewConfig.plotLabels.size(); i++) {
			renderer.setSeriesStroke(i, stroke);
			renderer.setSeriesShape(i, new Rectangle(new Dimension(1, 1)));
			renderer.setSeriesPaint(i, viewConfig.plotColors.get(i));
			renderer.setSeriesVisible(i, true);
			renderer.setSeriesShapesVisible(i, viewConfig.showShapes);
			renderer.setSeriesLinesVisible(i, viewConfig.showLines);
		}
		
		for (Constraint rng : viewConfig.constraints) {
			renderer.addAnnotation(rng.getAnnotation());
		}
		chart.getXYPlot().setRenderer(renderer);
	}
	
	/**
	 * Same styling as setConstraints, except that color and point/line visibility come from each
	 * PlotTrace, and the loop runs over the traces instead of a label list.
	 */
	private static void setConstraints2(JFreeChart chart, ViewConfig2 viewConfig, PlotTrace[] traces) {
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		BasicStroke stroke = new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		for (int i=0; i< traces.length; i++) {
			renderer.setSeriesStroke(i, stroke);
			renderer.setSeriesShape(i, new Rectangle(new Dimension(1, 1)));
			renderer.setSeriesPaint(i, traces[i].color);
			renderer.setSeriesVisible(i, true);
			renderer.setSeriesShapesVisible(i, traces[i].showPoints);
			renderer.setSeriesLinesVisible(i, traces[i].showLines);
		}
		
		for (Constraint rng : viewConfig.constraints) {
			renderer.addAnnotation(rng.getAnnotation());
		}
		chart.getXYPlot().setRenderer(renderer);
	}

	/**
	 * Builds new axes instead of adjusting the factory's, so labels and scale type follow
	 * axesConfig. On linear axes, auto-range does not have to include zero, so data from 1e6 to
	 * 2e6 fills the axis rather than being squeezed near its top. A null range selects
	 * auto-ranging, and a given Range fixes the bounds.
	 */
	private static void configureAxes(JFreeChart chart, AxesConfig axesConfig) {
		XYPlot plot = chart.getXYPlot();
		ValueAxis xAxis, yAxis;
		if (axesConfig.xLog) xAxis=new LogAxis(axesConfig.xLabel);
		else {
			xAxis=new NumberAxis(axesConfig.xLabel);
			((NumberAxis) xAxis).setAutoRangeIncludesZero(false);
		}
		if (axesConfig.yLog) {
			yAxis=new LogAxis(axesConfig.yLabel);
		} else {
			yAxis=new NumberAxis(axesConfig.yLabel);
			((NumberAxis) yAxis).setAutoRangeIncludesZero(false);
		}
		if (axesConfig.xRange==null) xAxis.setAutoRange(true);
		else xAxis.setRange(axesConfig.xRange);
		if (axesConfig.yRange==null) yAxis.setAutoRange(true);
		else yAxis.setRange(axesConfig.yRange);
		plot.setDomainAxis(xAxis);
		plot.setRangeAxis(yAxis);
	}

	/**
	 * Paints the panel off-screen into an RGB image of the panel's size and writes it as PNG.
	 * createNewFile has no effect if the file exists, and ImageIO.write then overwrites it. Any
	 * exception is caught inside, so the caller is not told whether the file was written.
	 */
	private static void takeSnapShot(JPanel component, File file) {
		BufferedImage img = new BufferedImage(component.getSize().width, component.getSize().height, BufferedImage.TYPE_INT_RGB);
		component.paint(img.createGraphics());
		try {
			file.createNewFile();
			ImageIO.write(img, "png", file);
		}
		catch (Exception e) {}
	}


	/**
	 * Starts the text block a quarter of the way down the space left between two 10-pixel margins.
	 * For a clip height of 401, y = 10 + (401 - 1 - 20) / 4 = 105. Line i is drawn at y + (i +
	 * 0.5) times the font ascent. The frame runs from 10 pixels above y down by ascent times the
	 * line count.
	 */
	protected static void drawAdditionStuff(Graphics g, ViewConfig viewConfig) {
		int panelWidth = (int) g.getClipBounds().getWidth() - 1;
		int marginTop = 10;
		int marginBottom = 10;
		int y = marginTop + ((int) g.getClipBounds().getHeight() - 1 - marginTop - marginBottom) / 4;

		if (viewConfig.content != null) {
			g.setFont(g.getFont().deriveFont( 14.0f ));
			g.setColor(Color.black);
			// Each newline-separated piece becomes one drawn line, and the frame height grows with
			// the count.
			String[] items = viewConfig.content.split("\n");
			double lineHeight = g.getFontMetrics().getAscent();
			for (int i=0; i<items.length; i++) {
				g.drawString(items[i], 10, (int) (y + (i+0.5)*lineHeight));
			}
			g.drawRect(0, y - marginTop, panelWidth, (int)( lineHeight*items.length + marginTop));
		}
	}
	/**
	 * configureAxes reads these fields. A log flag switches that axis to a LogAxis, and a null
	 * range selects auto-ranging.
	 */
	public static class AxesConfig {
		public boolean xLog;
		public boolean yLog;
		public String xLabel;
		public String yLabel;
		public Range xRange;
		public Range yRange;
		
		/**
		 * Arguments are grouped per axis: flag, label and range for x, then the same three for y.
		 */
		public AxesConfig(boolean xLog, String xLabel, Range xRange, boolean yLog, String yLabel, Range yRange) {
			super();
			this.xLog = xLog;
			this.xLabel = xLabel;
			this.xRange = xRange;
			this.yLog = yLog;
			this.yLabel = yLabel;
			this.yRange = yRange;
		}
		
	}
	/**
	 * Points and lines are both shown by default. Set showPoints or showLines to false after
	 * construction to hide either.
	 */
	public static class PlotTrace {
		public double[][] data;
		public String name;
		public Color color;
		public boolean showPoints;
		public boolean showLines;
		public PlotTrace(double[][] data, String name, Color color) {
			super();
			this.data = data;
			this.name = name;
			this.color = color;
			this.showPoints = true;
			this.showLines = true;
		}
	}
	/**
	 * The constraint list starts empty. setConstraints2 iterates it, so it must not be set to
	 * null.
	 */
	public static class ViewConfig2 {
		public String title;
		public int plotWidth;
		public int plotHeight;
		public List<Constraint> constraints;
	
		public ViewConfig2(String title, int plotWidth, int plotHeight) {
			super();
			this.constraints = new ArrayList<> ();
			this.title = title;
			this.plotWidth = plotWidth;
			this.plotHeight = plotHeight;
		}
		
	}
	/**
	 * The constructor leaves plotLabels and plotColors null. They must be assigned before
	 * savePlot, which indexes both per series.
	 */
	public static class ViewConfig {
		private final int plotWidth;
		public List<String> plotLabels;
		public List<Color> plotColors;
		public String title;
		public List<Constraint> constraints;
		public String content;
		public boolean showLines;
		public boolean showShapes;
		private final int height;
		private final int textWidth;

		/**
		 * Each entry of statMeans becomes a BLOCK_BOUND constraint in the plotColor color at the
		 * same index, so plotColor needs at least as many entries. A null statMeans yields no
		 * constraints, and plotColor is then not read. sideWidth is stored as the chart width.
		 */
		public ViewConfig(List<double[]> statMeans, List<Color> plotColor, int sideWidth, int textWidth, int height,boolean showLines, boolean showShapes) {
			super();
			this.constraints = new ArrayList<> ();

			int meansLen = statMeans==null ? 0 : statMeans.size();
			for (int i=0; i<meansLen; i++) {
				double[] rng = statMeans.get(i);
				Color c = plotColor.get(i);
				constraints.add(new Constraint(rng, c, Constraint.ConstraintType.BLOCK_BOUND));
			}
			
			this.plotWidth = sideWidth;
			this.textWidth = textWidth;
			this.height = height;
			this.showLines = showLines;
			this.showShapes = showShapes;
		}
	}
}
