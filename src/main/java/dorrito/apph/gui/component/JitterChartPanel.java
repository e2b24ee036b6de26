/*
 * Chart panel that, after JFreeChart paints normally, overlays vertical marker lines at each power
 * of ten across the first series' x range plus its largest x. Between each neighbouring pair of
 * marks it adds a boxed label giving the rise in interpolated y, scaled into a time unit.
 * refreshMarks rebuilds the mark positions and their y deltas from the dataset, and paintComponent
 * only reads them. Both lists are filled and read while holding the lock on marks, so they stay
 * the same length. print reuses paintComponent on a page-sized chart with a white background.
 */
package dorrito.apph.gui.component;

import dorrito.apph.config.language.Lang;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.security.Log;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Panel with a JFreeChart inside that also allows
 * to show vertical markers 
 */
public class JitterChartPanel extends ChartPanel {

	private static final long serialVersionUID = -7052073420854062059L;

	/**
	 * X positions of the vertical markers in ascending order, rebuilt by refreshMarks.
	 */
	private final List<Double> marks				= new ArrayList<>();
	/**
	 * One entry per mark: index 0 holds the y rise from the previous mark (from zero for the
	 * first), index 1 the interpolated y at the mark itself.
	 */
	private final List<double[]> delta			= new ArrayList<>();

	private static final BasicStroke STROKE_MARKER = new BasicStroke(1.f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	private static final Color COLOR_MARKER				= new Color(0.03f, 0.30f, 0.01f);

	public JitterChartPanel(JFreeChart chart) {
		super(chart);
	}

	@Override
	public void paintComponent(Graphics g) {
		// Any exception from the chart's own painting is swallowed so the overlay is still drawn.
		try {
			// must be called before any drawing happens
			super.paintComponent(g);
		} catch (Exception ex) {
			// do nothing
		}
		
		Rectangle2D drawArea = getScreenDataArea();
		XYPlot plot = getChart().getXYPlot();
		Range range = plot.getRangeAxis().getRange();

		// Screen y coordinates of the range axis bounds, so each marker spans the full visible
		// height of the data area.
		int startDataPos = (int) plot.getRangeAxis().valueToJava2D(range.getLowerBound(), drawArea, plot.getRangeAxisEdge());
		int stopDataPos = (int) plot.getRangeAxis().valueToJava2D(range.getUpperBound(), drawArea, plot.getRangeAxisEdge());

		Graphics2D g2 = (Graphics2D) g;
		g2.setStroke(STROKE_MARKER);
		g2.setColor(COLOR_MARKER);
		g.setFont(new Font(null, Font.PLAIN, 12));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		synchronized (marks) {
			for (int i = 0; i < marks.size(); i++) {
				double xPos = this.marks.get(i);
				drawMarker(g, xPos, startDataPos, stopDataPos);
				
				if (i > 0) {
					// geometric middle between this mark and the previous one
					double freq = xPos / Math.sqrt(xPos / this.marks.get(i-1));
					drawDelta(g, freq, delta.get(i));
				}
			}
		}
	}

	/** Draw a vertical line on the chart */
	private void drawMarker(Graphics g, double xSpectrumPos, int startPosY, int stopPosY) {

		XYPlot plot = getChart().getXYPlot();
		// Converts the data x to a screen column in the current data area.
		int posX = (int) plot.getDomainAxis().valueToJava2D(xSpectrumPos, getScreenDataArea(), plot.getDomainAxisEdge());

		g.drawLine(posX, stopPosY, posX, startPosY);
	}

	/** Draw a number in [fs] | [ps] | [ns] | [as]... */
	private void drawDelta(Graphics g, double xSpectrumPos, double delta[]) {

		FontMetrics fm = g.getFontMetrics();
		double pn = delta[0];
		double pos = delta[1];
		String s = getDeltaString(pn);
		int w = fm.stringWidth(s) + 4;
		int h = fm.getAscent() + 4;

		XYPlot plot = getChart().getXYPlot();
		// Left edge of the data area plus 2 pixels; the label is never placed further left than
		// this.
		int present = 2 + (int) plot.getDomainAxis().valueToJava2D(plot.getDomainAxis().getLowerBound(), getScreenDataArea(),
				plot.getDomainAxisEdge());
		int posX = (int) plot.getDomainAxis().valueToJava2D(xSpectrumPos, getScreenDataArea(), plot.getDomainAxisEdge());
		// Centre the label on the x position, then clamp it so it stays inside the plot's left
		// edge.
		posX = Math.max(present, posX - w / 2);
		// Baseline sits 4 pixels above the screen y of the mark's own interpolated value
		// (delta[1]).
		int posY = -4 + (int) plot.getRangeAxis().valueToJava2D(pos, getScreenDataArea(), plot.getRangeAxisEdge());


		g.setColor(Color.white);
		g.fillRect(posX, posY - h + 2, w, h);
		// Box outline uses the marker colour at alpha 51 of 255, about 20 percent opacity.
		g.setColor(new Color(COLOR_MARKER.getRed(), COLOR_MARKER.getGreen(), COLOR_MARKER.getBlue(), 51));
		g.drawRect(posX, posY - h + 2, w, h);
		g.setColor(COLOR_MARKER);
		// Vertically centres the text inside the box.
		g.drawString(s, posX + 2, posY - h / 2 + fm.getAscent() / 2);
	}

	private static String getDeltaString(double deltaValue) {
		// Chooses scale and precision by magnitude, e.g. 2500 gives "+2.5" with the picosecond
		// unit and 0.5 gives "+500" with the attosecond unit; 0.001 and below, including zero, are
		// printed unscaled with the femtosecond unit.
		if (deltaValue > 1e6) 					return String.format("+%.1f %s", deltaValue * 1.e-6, Lang.get(Lang.Str.UNIT_NANOSECOND));
		else if (deltaValue > 1000) 		return String.format("+%.1f %s", deltaValue * 1.e-3, Lang.get(Lang.Str.UNIT_PICOSECOND));
		else if (deltaValue > 100) 			return String.format("+%.0f %s", deltaValue * 1.e+0, Lang.get(Lang.Str.UNIT_FEMTOSECOND));
		else if (deltaValue > 10) 			return String.format("+%.1f %s", deltaValue * 1.e+0, Lang.get(Lang.Str.UNIT_FEMTOSECOND));
		else if (deltaValue > 1) 				return String.format("+%.2f %s", deltaValue * 1.e0, Lang.get(Lang.Str.UNIT_FEMTOSECOND));
		else if (deltaValue > 0.001) 		return String.format("+%.0f %s", deltaValue * 1.e3, Lang.get(Lang.Str.UNIT_ATTOSECOND));
		else         				      		return String.format("+%.1f %s", deltaValue, Lang.get(Lang.Str.UNIT_FEMTOSECOND));
	}

	public void refreshMarks() {
		try {
			// Only the first series of the plot's dataset, which must be an XYSeriesCollection,
			// drives the marks.
			XYSeries series = ((XYSeriesCollection) getChart().getXYPlot().getDataset()).getSeries(0);

			if (series == null || series.isEmpty()) {
				return;
			}

			// determine next marks
			double lowerBound = Math.pow(10, Math.floor(Math.log10(series.getMinX())));
			double upperBound = series.getMaxX();
			double previous = 0;
			synchronized (marks) {
				marks.clear();
				delta.clear();
				// Starts at the largest power of ten not above the smallest x and steps by factors
				// of ten: min x 3.2 and max x 250 give marks 1, 10, 100, then 250 is appended. A
				// min x of zero or below gives a start of zero or NaN, so no decade marks are
				// added.
				for (double value = lowerBound; value > 0 && value <= upperBound; value *= 10) {
					marks.add(value);
					final double power = getYValueFromSeries(series, value);
					// Store the rise from the previous mark's y, starting from zero, together with
					// this mark's y.
					delta.add(new double[] {power - previous, power});
					previous = power;
				}
				// The largest x always closes the list, even when it already equals the last
				// decade mark.
				marks.add(upperBound);
				final double power = getYValueFromSeries(series, upperBound);
				delta.add(new double[] {power - previous, power});
			}

		} catch (IllegalArgumentException ex) {
			Log.exception(ex);
		}
	}
	
	/** Return the Y value from series at position x by linear interpolation */
	private double getYValueFromSeries(XYSeries series, double x) {
		
		// Fewer than three points yields 0 instead of interpolating.
		if (series.getItemCount() < 3) {
			return 0;
		}
		
		int index = 0;
		// Finds the first point whose x is strictly greater than the target; the scan expects
		// points in ascending x.
		while (index < series.getItemCount() && !(series.getDataItem(index).getXValue() > x)) {
			index++;
		}
		
		double xLow;
		double xHigh;
		double yLow;
		double yHigh;

		// Past the last point or before the first, the outermost pair of points is used as the
		// bracket.
		if (index == series.getItemCount()) {
			xLow = series.getDataItem(series.getItemCount() - 2).getXValue();
			xHigh = series.getDataItem(series.getItemCount() - 1).getXValue();
			yLow = series.getDataItem(series.getItemCount() - 2).getYValue();
			yHigh = series.getDataItem(series.getItemCount() - 1).getYValue();
		} else if (index == 0) {
			xLow = series.getDataItem(0).getXValue();
			xHigh = series.getDataItem(1).getXValue();
			yLow = series.getDataItem(0).getYValue();
			yHigh = series.getDataItem(1).getYValue();
		} else {
			xLow = series.getDataItem(index - 1).getXValue();
			xHigh = series.getDataItem(index).getXValue();
			yLow = series.getDataItem(index - 1).getYValue();
			yHigh = series.getDataItem(index).getYValue();
		}

		// No extrapolation: targets outside the chosen pair return 0. Example: points (1,2),
		// (10,5), (100,8) and x = 50 bracket 10..100 and give 5 + 3 * 40/90 ≈ 6.33; x = 100 uses
		// the last pair and returns 8.
		if (x > xHigh || x < xLow) {
			return 0;
		} else {
			return yLow + (yHigh - yLow) * (x - xLow) / (xHigh - xLow);
		}
	}
	
	/** Used for print */
	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		this.getChart().setBackgroundPaint(Color.white);
		// Only a single page is printed.
		if (pageIndex != 0) {
			return NO_SUCH_PAGE;
		}
		Graphics2D g2 = (Graphics2D) graphics;
		final double imageX = pageFormat.getImageableX();
		final double imageY = pageFormat.getImageableY();
		final double imageWidth = pageFormat.getImageableWidth();
		final double imageHeight = pageFormat.getImageableHeight();

		Dimension size = getSize();
		// Temporarily resize to the imageable area so the chart lays out to the page, paint at the
		// page origin, then restore the on-screen size.
		setSize((int) imageWidth, (int) imageHeight);
		g2.translate(imageX, imageY);
		paintComponent(g2);
		setSize(size);

		// Switches back from the white print background to the screen background.
		this.getChart().setBackgroundPaint(PlotPanel.chartbgColor);
		return PAGE_EXISTS;
	}
}
