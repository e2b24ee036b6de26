/*
 * Extends a JFreeChart panel with movable measurement markers drawn over an XY plot, and adds
 * printing and clipboard copy. Marker X values are kept in their own units and multiplied by
 * marker3xFactor to get domain-axis values, while marker Y values use the range axis directly. A
 * mouse press picks a visible marker within a few pixels of the pointer and turns off zooming, a
 * drag moves or resizes it, and releasing the button clears the selection and turns zooming back
 * on. Each repaint first snaps curve-following vertical markers to the first series. It then draws
 * every shown marker either in place or pinned just outside the plot edge, and finally a readout
 * box for the first two vertical markers.
 */
package dorrito.apph.gui.component;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.data.marker.Marker3.Orientation;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.Helper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class TransientChartPanel extends ChartPanel implements PrintingChartPanel {
	private static final long serialVersionUID = -7052073420854062059L;

	/**
	 * The live marker list: setMarkers3 replaces it with the caller's list, and paintComponent
	 * locks on it while drawing.
	 */
	private List<Marker3> markers = new ArrayList<Marker3>();
	/**
	 * Checked only in mousePressed, so it decides whether a new marker can be picked up; it is
	 * false until setMarkerDraggable is called.
	 */
	private boolean isMarkerDraggable;
	/**
	 * Marker picked by the last press; mouseDragged moves it and mouseReleased clears it.
	 */
	private Marker3 selectedMarker = null;
	/**
	 * Set when a press lands on the P1 end of a NONE marker's range, so a drag resizes from that
	 * end while the other end stays fixed.
	 */
	private boolean selectedP1 = false;
	/**
	 * Same as selectedP1 for the P2 end; it is only set when P1 was not chosen.
	 */
	private boolean selectedP2 = false;
	/**
	 * Units that pick the number formatting in the readout box; set together by setMarkers3.
	 */
	private eUnit xUnit;
	private eUnit yUnit;
	/**
	 * Turns the readout box for the first two vertical markers on or off; it does not affect the
	 * markers themselves.
	 */
	private boolean showMarkerWindows = true;
	/**
	 * Multiplier from marker X to domain-axis value; pointer positions and axis bounds are divided
	 * by it, so it has to be set before markers are painted or dragged.
	 */
	private double marker3xFactor;
	/**
	 * Divided by 1E6 and added to marker Y values only in the readout box text; drawn marker
	 * positions ignore it.
	 */
	private double marker3yShift;

	/**
	 * Half-width in pixels of the hit zone around a marker line or point; a press counts only when
	 * it is strictly within ±5 pixels.
	 */
	private static final int SNAP_TO_POINT_DISTANCE = 5;

	/**
	 * Creates a panel for the specified chart.
	 *
	 * @param chart
	 *            the chart.
	 */
	public TransientChartPanel(final JFreeChart chart) {
		super(chart);

		// Applies the application's chart colours once, before the mouse listeners are attached.
		ConfigManager.colorizeChart(chart);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (selectedMarker != null) {
					selectedMarker.setSelected(false);
				}
				selectedMarker = null;
				setDomainZoomable(true);
				setRangeZoomable(true);
				repaint();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (!isMarkerDraggable) {
					return;
				}

				Point2D p = e.getPoint();
				Rectangle2D dataArea = getScreenDataArea();
				XYPlot plot = (XYPlot) chart.getPlot();
				ValueAxis yAxis = plot.getRangeAxis();
				ValueAxis xAxis = plot.getDomainAxis();
				// Converts the pointer to data values and clamps each one to the visible axis
				// bounds, so a marker cannot be pushed off the axes. X is then divided by the
				// factor to get marker units; for example axis 0..10, pointer at 12 and factor 2
				// give 10 / 2 = 5.
				double y = yAxis.java2DToValue(p.getY(), dataArea, plot.getRangeAxisEdge());
				double x = xAxis.java2DToValue(p.getX(), dataArea, plot.getDomainAxisEdge());
				// adjust the new values
				x = (x < xAxis.getLowerBound() ? xAxis.getLowerBound() : (x > xAxis.getUpperBound() ? xAxis.getUpperBound() : x)) / marker3xFactor;
				y = y < yAxis.getLowerBound() ? yAxis.getLowerBound() : (y > yAxis.getUpperBound() ? yAxis.getUpperBound() : y);

				if (selectedMarker != null) {
					selectedMarker.setSelected(false);
				}
				// Any earlier selection is dropped before the hit test, so at most one marker is
				// selected afterwards.
				selectedMarker = null;

				// determine the pixel bounds of the plot area
				// margin=3 pixel
				int left = (int) plot.getDomainAxis().valueToJava2D(plot.getDomainAxis().getRange().getLowerBound(), getScreenDataArea(), plot.getDomainAxisEdge());
				int right = (int) plot.getDomainAxis().valueToJava2D(plot.getDomainAxis().getRange().getUpperBound(), getScreenDataArea(), plot.getDomainAxisEdge());
				int top = (int) plot.getRangeAxis().valueToJava2D(plot.getRangeAxis().getRange().getUpperBound(), getScreenDataArea(), plot.getRangeAxisEdge());
				int bottom = (int) plot.getRangeAxis().valueToJava2D(plot.getRangeAxis().getRange().getLowerBound(), getScreenDataArea(), plot.getRangeAxisEdge());

				Range xRange = plot.getDomainAxis().getRange();
				Range yRange = plot.getRangeAxis().getRange();
				// Markers are tested in list order and the first hit wins: each branch returns as
				// soon as it selects a marker.
				for (Marker3 m : markers) {
					if (!m.isShowMarker())
						continue;
					if (m.getOrientation() == Orientation.HORIZONTAL) {
						double yValue = yAxis.valueToJava2D(m.getY(), dataArea, plot.getRangeAxisEdge());
						// A horizontal marker whose Y is off the visible range is tested at its
						// pinned spot 3 pixels beyond the top or bottom edge, which is where
						// drawMarkerOutside paints it.
						if (!(m.getY() >= yRange.getLowerBound() && m.getY() <= yRange.getUpperBound())) {
							yValue = Math.max(Math.min(yValue, bottom + 3), top - 3);
						}
						// A hit moves the marker's Y to the pointer at once and turns off zooming,
						// so the drag is not taken as a zoom rectangle.
						if (p.getY() > yValue - SNAP_TO_POINT_DISTANCE && p.getY() < yValue + SNAP_TO_POINT_DISTANCE) {
							setDomainZoomable(false);
							setRangeZoomable(false);
							m.setY(y);
							selectedMarker = m;
							if (selectedMarker != null) {
								selectedMarker.setSelected(true);
							}
							return;
						}
					} else if (m.getOrientation() == Orientation.VERTICAL) {
						double xValue = xAxis.valueToJava2D(m.getX() * marker3xFactor, dataArea, plot.getDomainAxisEdge());
						// A vertical marker off the visible X range is tested at its pinned spot 3
						// pixels beyond the left or right edge; a hit moves its X to the pointer.
						if (!(m.getX() * marker3xFactor >= xRange.getLowerBound() && m.getX() * marker3xFactor <= xRange.getUpperBound())) {
							xValue = Math.min(Math.max(xValue, left - 3), right + 3);
						}
						if (p.getX() > xValue - SNAP_TO_POINT_DISTANCE && p.getX() < xValue + SNAP_TO_POINT_DISTANCE) {
							setDomainZoomable(false);
							setRangeZoomable(false);
							m.setX(x);
							selectedMarker = m;
							if (selectedMarker != null) {
								selectedMarker.setSelected(true);
							}
							return;
						}
					} else if (m.getOrientation() == Orientation.NONE) {
						// For a free point, the centre and both range ends are converted to
						// pixels. middleOutside records whether any of them had to be pinned to
						// the window, and a pinned point later blocks resizing by an end.
						double x1 = xAxis.valueToJava2D(m.getX() * marker3xFactor, dataArea, plot.getDomainAxisEdge());
						double y1 = yAxis.valueToJava2D(m.getY(), dataArea, plot.getRangeAxisEdge());
						boolean middleOutside = (top - 3 > y1 || bottom + 3 < y1 || left - 3 > x1 || right + 3 < x1);
						// adjust marker to window
						y1 = Helper.restrictToWindow(y1, top - 3, bottom + 3);
						x1 = Helper.restrictToWindow(x1, left - 3, right + 3);

						// Without a range all four coordinates equal the centre, so the hit zone
						// is just the point. For a vertical range, y1a is the Y + range/2 end (P1)
						// and y2a the Y - range/2 end (P2); for a horizontal range, x1a is the
						// low-X end (P1) and x2a the high-X end (P2).
						double x1a = x1, x2a = x1, y1a = y1, y2a = y1;
						if (m.hasRange()) {
							if (m.getRangeOrientation() == Orientation.VERTICAL) {
								y1a = yAxis.valueToJava2D(m.getY() + m.getRange() / 2, dataArea, plot.getRangeAxisEdge());
								y2a = yAxis.valueToJava2D(m.getY() - m.getRange() / 2, dataArea, plot.getRangeAxisEdge());
							} else if (m.getRangeOrientation() == Orientation.HORIZONTAL) {
								x1a = xAxis.valueToJava2D((m.getX() - m.getRange() / 2) * marker3xFactor, dataArea, plot.getDomainAxisEdge());
								x2a = xAxis.valueToJava2D((m.getX() + m.getRange() / 2) * marker3xFactor, dataArea, plot.getDomainAxisEdge());
							}

							middleOutside = middleOutside || top - 3 > y1a || bottom + 3 < y1a || left - 3 > x1a || right + 3 < x1a;
							middleOutside = middleOutside || top - 3 > y2a || bottom + 3 < y2a || left - 3 > x2a || right + 3 < x2a;
							// adjust smallRange to window
							y1a = Helper.restrictToWindow(y1a, top - 3, bottom + 3);
							y2a = Helper.restrictToWindow(y2a, top - 3, bottom + 3);
							x1a = Helper.restrictToWindow(x1a, left - 3, right + 3);
							x2a = Helper.restrictToWindow(x2a, left - 3, right + 3);
						}

						// The press is widened into a square of ±5 pixels around the pointer.
						double y1l = e.getY() - SNAP_TO_POINT_DISTANCE;
						double y1u = e.getY() + SNAP_TO_POINT_DISTANCE;
						double x1l = e.getX() - SNAP_TO_POINT_DISTANCE;
						double x1u = e.getX() + SNAP_TO_POINT_DISTANCE;

						// The press hits when that square overlaps the box spanned by the two
						// ends, so the whole segment can be grabbed, not only its ends. Unlike the
						// line markers, a free point does not move on press.
						boolean middle = x1l <= x2a && x1u >= x1a && y1l <= y2a && y1u >= y1a;

						if (middle) {
							setRangeZoomable(false);
							setDomainZoomable(false);
							selectedMarker = m;
							if (selectedMarker != null) {
								selectedMarker.setSelected(true);
							}

							// prefer P1
							selectedP1 = !middleOutside && (!m.isDrawLines() && x1l <= x1a && x1u >= x1a && y1l <= y1a && y1u >= y1a);
							// An end is picked only for markers drawn with end dots rather than
							// lines, and only if nothing was pinned. When the square covers both
							// ends P1 wins; if neither end is picked, a drag moves the whole
							// marker.
							selectedP2 = !middleOutside && (!m.isDrawLines() && !selectedP1 && x1l <= x2a && x1u >= x2a && y1l <= y2a && y1u >= y2a);
							return;
						}
					}
				}
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			// Dragging does nothing unless a press selected a marker; the pointer goes through the
			// same clamp and X scaling as in mousePressed.
			public void mouseDragged(MouseEvent e) {
				if (selectedMarker != null) {
					Point2D p = e.getPoint();
					Rectangle2D dataArea = getScreenDataArea();
					XYPlot plot = (XYPlot) chart.getPlot();
					ValueAxis yAxis = plot.getRangeAxis();
					ValueAxis xAxis = plot.getDomainAxis();
					double y = yAxis.java2DToValue(p.getY(), dataArea, plot.getRangeAxisEdge());
					double x = xAxis.java2DToValue(p.getX(), dataArea, plot.getDomainAxisEdge());
					// adjust the new values
					x = (x < xAxis.getLowerBound() ? xAxis.getLowerBound() : (x > xAxis.getUpperBound() ? xAxis.getUpperBound() : x)) / marker3xFactor;
					y = y < yAxis.getLowerBound() ? yAxis.getLowerBound() : (y > yAxis.getUpperBound() ? yAxis.getUpperBound() : y);

					// Line markers move along one axis only: horizontal markers change Y and
					// vertical markers change X.
					if (selectedMarker.getOrientation() == Orientation.HORIZONTAL) {
						selectedMarker.setY(y);
					} else if (selectedMarker.getOrientation() == Orientation.VERTICAL) {
						selectedMarker.setX(x);
					} else if (selectedMarker.getOrientation() == Orientation.NONE) {
						// For a horizontal range, Y follows the pointer and X depends on the
						// grabbed end. Dragging P1 keeps the high end fixed: with X 10 and range 4
						// the ends are 8 and 12, and moving P1 to 6 gives range 6 and X 9,
						// spanning 6 to 12. Moving it past 12 clamps the range to 0 with X at 12.
						if (selectedMarker.hasRange() && selectedMarker.getRangeOrientation() == Orientation.HORIZONTAL) {
							selectedMarker.setY(y);
							double range = selectedMarker.getRange();
							double xlow = selectedMarker.getX() - range / 2;
							double xhigh = selectedMarker.getX() + range / 2;
							if (selectedP1) {
								range = Math.max(xhigh - x, 0);
								selectedMarker.setX(xhigh - range / 2);
							} else if (selectedP2) {
								range = Math.max(x - xlow, 0);
								selectedMarker.setX(xlow + range / 2);
							} else {
								selectedMarker.setX(x);
							}
							selectedMarker.setRange(true, range, null, null);
						} else if (selectedMarker.hasRange() && selectedMarker.getRangeOrientation() == Orientation.VERTICAL) {
							selectedMarker.setX(x);
							double range = selectedMarker.getRange();
							double ylow = selectedMarker.getY() + range / 2;
							double yhigh = selectedMarker.getY() - range / 2;
							if (selectedP1) {
								range = Math.max(y - yhigh, 0);
								selectedMarker.setY(yhigh + range / 2);
							} else if (selectedP2) {
								range = Math.max(ylow - y, 0);
								selectedMarker.setY(ylow - range / 2);
							} else {
								selectedMarker.setY(y);
							}
							selectedMarker.setRange(true, range, null, null);
						} else {
							// A NONE marker without a range, or with any other range orientation,
							// follows the pointer in both axes.
							selectedMarker.setX(x);
							selectedMarker.setY(y);
						}
					}
					repaint();
				}
			}
		});
	}

	public void setMarkers3(List<Marker3> markers, eUnit xUnit, eUnit yUnit) {
		// Keeps the given list itself rather than a copy, so later changes by the caller appear on
		// the next repaint.
		this.markers = markers;
		this.xUnit = xUnit;
		this.yUnit = yUnit;
		this.repaint();
	}

	@Override
	public void paintComponent(Graphics g) {
		try {
			// Errors from the chart's own painting are caught so the marker drawing below still
			// runs.
			super.paintComponent(g);
		} catch (Exception e) {
		}
		// Snapping runs before drawing, so curve-following markers are painted at the current
		// curve Y.
		refreshMarkers();
		Rectangle2D dataArea = getScreenDataArea();
		// Marker graphics use a 10 point face of the current font family.
		g.setFont(new Font(g.getFont().getFamily(), Font.PLAIN, 10));

		XYPlot plot = getChart().getXYPlot();

		Range xRange = plot.getDomainAxis().getRange();
		Range yRange = plot.getRangeAxis().getRange();

		// Pixel edges of the visible plot: top comes from the upper range bound and bottom from
		// the lower, and both are shared by drawMarker and drawMarkerOutside.
		int left = (int) plot.getDomainAxis().valueToJava2D(xRange.getLowerBound(), dataArea, plot.getDomainAxisEdge());
		int right = (int) plot.getDomainAxis().valueToJava2D(xRange.getUpperBound(), dataArea, plot.getDomainAxisEdge());
		int bottom = (int) plot.getRangeAxis().valueToJava2D(yRange.getLowerBound(), dataArea, plot.getRangeAxisEdge());
		int top = (int) plot.getRangeAxis().valueToJava2D(yRange.getUpperBound(), dataArea, plot.getRangeAxisEdge());

		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Becomes true only if a shown vertical marker exists; this gates the readout box.
		boolean hasV = false;

		synchronized (markers) {
			for (Marker3 m : markers) {
				if (!m.isShowMarker()) {
					continue;
				}
				if (m.getOrientation() == Orientation.VERTICAL) {
					hasV = true;
				}
				boolean inside = true;

				// check if marker lines are outside the plot area (go beyond)
				double xm = m.getX();
				// The X test divides the axis bounds by the factor instead of scaling X. For
				// example axis 0..100 with factor 10 accepts marker X from 0 to 10.
				boolean isXInsideDomainAxis = xm >= xRange.getLowerBound() / marker3xFactor && xm <= xRange.getUpperBound() / marker3xFactor;
				boolean isYInsideRangeAxis = m.getY() >= yRange.getLowerBound() && m.getY() <= yRange.getUpperBound();
				// A marker counts as outside only when the coordinate that matters for its
				// orientation leaves the visible range: Y for horizontal, X for vertical, and
				// either one for a free point.
				inside &= !(m.getOrientation() == Orientation.HORIZONTAL && !isYInsideRangeAxis);
				inside &= !(m.getOrientation() == Orientation.VERTICAL && !isXInsideDomainAxis);
				inside &= !(m.getOrientation() == Orientation.NONE && !(isXInsideDomainAxis && isYInsideRangeAxis));

				if (inside) {
					drawMarker(g, m, left, right, bottom, top);
				} else {
					drawMarkerOutside(g, m, left, right, bottom, top);
				}
			}
		}

		// draw reference marker windows if exists one set of vertical marker
		if (hasV && showMarkerWindows) {
			// Readout text uses an 11 point face, set before the font metrics are read for sizing.
			g.setFont(new Font(g.getFont().getFamily(), Font.PLAIN, 11));
			Marker3 m1 = null;
			Marker3 m2 = null;
			// only the first two vertical markers are used
			for (Marker3 m : markers) {
				// Slots are filled in list order regardless of visibility, so a hidden first
				// vertical marker still takes slot 1 and is simply left out of the box.
				if (m.getOrientation() == Orientation.VERTICAL) {
					if (m1 == null) {
						m1 = m;
					} else {
						if (m2 == null) {
							m2 = m;
						}
					}
				}
			}

			boolean m1m2 = m1 != null && m2 != null && m1.isShowMarker() && m2.isShowMarker();
			boolean m1Show = m1 != null && m1.isShowMarker();
			boolean m2Show = m2 != null && m2.isShowMarker();
			if (!m1Show && !m2Show)
				return;
			// Marker 2's row moves down one line only when marker 1's row is drawn.
			int m2shift = m1Show ? 1 : 0;

			// draw background rectangle
			FontMetrics fm = g.getFontMetrics();
			// Both markers shown gives 1 + 1 + 1 = 3 lines; with only one shown there is 1 line
			// and no delta row.
			int lines = (m1m2 ? 1 : 0) + (m1Show ? 1 : 0) + (m2Show ? 1 : 0);
			int x = (int) dataArea.getX();
			int y = (int) dataArea.getY();
			int lineShift = 3;
			int lineHeight = fm.getHeight() + lineShift;
			// Height covers a 10 pixel top margin, the extra lines, one text ascent and padding;
			// the rectangle is drawn 10 pixels shorter than this value.
			int height = 10 + (lines - 1) * lineHeight + fm.getAscent() + 3 + 10;
			int width = 250;
			y += 10;
			// The 250 pixel wide box sits 10 pixels in from the top and right edges of the data
			// area.
			x = (int) (x + dataArea.getWidth() - 10 - width);

			g.setColor(Helper.brighter(Color.DARK_GRAY, 0.1));
			g.fillRect(x, y, width, height - 10);
			g.setColor(new Color(0f, 0f, 0f, 0.3f));
			g.drawRect(x, y, width, height - 10);

			// write text
			g.setColor(new Color(0f, 0f, 0f, 0.6f));
			int xHead = x + 5; // offset (5 to 255)
			int yHead = y + 5 + fm.getAscent();
			int yshift = 0;
			int xshift = 10;
			// Column layout: labels right-align at maxwidth, X values 80 pixels further (xshift +
			// intercolumn), and Y values 180 pixels further (xshift + 170).
			int intercolumn = 70;
			double m1x = m1.getX();
			double m2x = m2 == null ? 0 : m2.getX();
			// Both Y values get the same shift, so the shift appears in the marker rows but
			// cancels out of the Y delta.
			double m1y = m1.getY() + marker3yShift / 1E6;
			double m2y = m2 == null ? 0 : m2.getY() + marker3yShift / 1E6;
			String m1s = Lang.get(Str.PLOT_MARKER_MARKER) + " 1:";
			String m2s = Lang.get(Str.PLOT_MARKER_MARKER) + " 2:";
			String ds = Lang.get(Str.PLOT_MARKER_DELTA) + ":";
			String m1xs = !m1.isShowMarker() ? "-" : getDomainString(m1x);
			String m1ys = !m1.isShowMarker() ? "-" : getRangeString(m1y);
			String m2xs = !m2Show ? "-" : getDomainString(m2x);
			String m2ys = !m2Show ? "-" : getRangeString(m2y);
			// Deltas are absolute differences, so the order of the markers does not matter. The X
			// delta uses the normal formatter and the Y delta uses the delta formatter.
			String dxs = !m1m2 ? "-" : getDomainString(Math.abs(m2x - m1x));
			String dys = !m1m2 ? "-" : getRangeDeltaString(Math.abs(m2y - m1y));
			// The marker 1 label's width sets the right edge of the label column, and the other
			// labels right-align to it.
			int maxwidth = fm.stringWidth(m1s);
			// draw labels
			g.setColor(m1.getColor());
			if (m1Show)
				g.drawString(m1s, xHead + maxwidth - fm.stringWidth(m1s), yHead + yshift * lineHeight);
			if (m1Show)
				g.drawString(m1xs, xHead + maxwidth + xshift + intercolumn - fm.stringWidth(m1xs), yHead + yshift * lineHeight);
			if (m1Show)
				g.drawString(m1ys, xHead + maxwidth + xshift + 170 - fm.stringWidth(m1ys), yHead + yshift * lineHeight);
			yshift += m2shift;
			g.setColor(m2Show ? m2.getColor() : g.getColor());
			if (m2Show)
				g.drawString(m2s, xHead + maxwidth - fm.stringWidth(m2s), yHead + yshift * lineHeight);
			if (m2Show)
				g.drawString(m2xs, xHead + maxwidth + xshift + intercolumn - fm.stringWidth(m2xs), yHead + yshift * lineHeight);
			if (m2Show)
				g.drawString(m2ys, xHead + maxwidth + xshift + 170 - fm.stringWidth(m2ys), yHead + yshift * lineHeight);

			// show difference only if two markers are set
			g.setColor(new Color(0f, 0f, 0f, 0.6f));
			// The delta row goes one line below marker 2's row and is drawn only when both markers
			// are shown.
			yshift++;
			if (m1m2)
				g.drawString(ds, xHead + maxwidth - fm.stringWidth(ds), yHead + yshift * lineHeight);
			if (m1m2)
				g.drawString(dxs, xHead + maxwidth + xshift + intercolumn - fm.stringWidth(dxs), yHead + yshift * lineHeight);
			if (m1m2)
				g.drawString(dys, xHead + maxwidth + xshift + 170 - fm.stringWidth(dys), yHead + yshift * lineHeight);
		}
	}

	private String getRangeString(double y) {
		return getString(y, yUnit);
	}

	private String getRangeDeltaString(double y) {
		return getDeltaString(y, yUnit);
	}

	private String getDomainString(double x) {
		return getString(x, xUnit);
	}

	/**
	 * Picks the formatter by unit. MHz values are scaled to Hz first, so 2.5 MHz reaches
	 * getFrequencyString as 2.5e6. Other units get two decimals followed by the unit's own text.
	 */
	private String getString(double value, eUnit unit) {
		if (unit == eUnit.Hz) {
			return getFrequencyString(value);
		} else if (unit == eUnit.MHz) {
			return getFrequencyString(value * 1e6);
		} else if (unit == eUnit.s) {
			return getTimeString(value);
		} else if (unit == eUnit.dB) {
			return getDBString(value);
		} else if (unit == eUnit.dBc_p_Hz) {
			return getDBcPHzString(value);
		} else if (unit == eUnit.dBm_p_Hz) {
			return getDBmPHzString(value);
		} else if (unit == eUnit.ppm) {
			return getPPMString(value);
		} else {
			return String.format("%.2f%s", value, unit.toString());
		}
	}

	/**
	 * Matches getString except that dBc/Hz and dBm/Hz differences go through getDBString, so they
	 * show the plain dB unit with no per-Hz or dBm suffix.
	 */
	private String getDeltaString(double value, eUnit unit) {
		if (unit == eUnit.Hz) {
			return getFrequencyString(value);
		} else if (unit == eUnit.MHz) {
			return getFrequencyString(value * 1e6);
		} else if (unit == eUnit.s) {
			return getTimeString(value);
		} else if (unit == eUnit.dB) {
			return getDBString(value);
		} else if (unit == eUnit.dBc_p_Hz) {
			return getDBString(value);
		} else if (unit == eUnit.dBm_p_Hz) {
			return getDBString(value);
		} else if (unit == eUnit.ppm) {
			return getPPMString(value);
		} else {
			return String.format("%.2f%s", value, unit.toString());
		}
	}

	private String getDBString(double value) {
		// Values below 0.1, including every negative value, get two decimals and all others get
		// one: 0.05 gives 0.05 and 3.14159 gives 3.1, each followed by the dB unit text.
		if (value < 0.1) {
			return String.format("%.2f%s", value, Lang.get(Str.UNIT_DB));
		} else {
			return String.format("%.1f%s", value, Lang.get(Str.UNIT_DB));
		}
	}

	private String getDBcPHzString(double value) {
		// Shows the value with one decimal, then the dBc text, a slash and the Hz text.
		return String.format("%.1f%s/%s", value, Lang.get(Str.UNIT_DBC), Lang.get(Str.UNIT_HZ));
	}

	private String getDBmPHzString(double value) {
		return String.format("%.1f%s", value, Lang.get(Str.UNIT_DBM));
	}

	private String getPPMString(double value) {
		return String.format("%.1f%s", value, Lang.get(Str.UNIT_PPM));
	}

	private String getTimeString(double value) {
		// Times and frequencies go through UnitConverter.val2Str, with 5 and 7 as the second
		// argument respectively.
		return UnitConverter.val2Str(value, 5, Lang.get(Str.UNIT_SECOND));
	}

	private String getFrequencyString(double value) {
		return UnitConverter.val2Str(value, 7, Lang.get(Str.UNIT_HZ));
	}

	/**
	 * Set markers are draggable or not draggable
	 * 
	 * @param isMarkerDraggable
	 */
	public void setMarkerDraggable(boolean isMarkerDraggable) {
		// Only affects later presses; a marker already picked can still be dragged until the
		// button is released.
		this.isMarkerDraggable = isMarkerDraggable;
	}

	private void drawMarker(Graphics g, Marker3 m, int left, int right, int bottom, int top) {
		// Draws a marker whose relevant coordinate is on screen, at X scaled by the factor; the
		// marker size of 3 gives dots 6 pixels across.
		Graphics2D g2 = (Graphics2D) g;
		XYPlot plot = getChart().getXYPlot();
		int xm = (int) plot.getDomainAxis().valueToJava2D(m.getX() * marker3xFactor, getScreenDataArea(), plot.getDomainAxisEdge());
		int ym = (int) plot.getRangeAxis().valueToJava2D(m.getY(), getScreenDataArea(), plot.getRangeAxisEdge());
		int marker = 3;

		g2.setColor(m.getColor());
		g2.setStroke(m.getStroke());

		if (m.getOrientation() == Orientation.NONE) {
			if (m.hasRange()) {
				// draw small range
				g2.setColor(m.getRangeColor());
				// With drawLines, a vertical range draws only the span, in the range colour.
				// Without it, the end dots and the span use the marker colour. Both branches reset
				// to the marker colour before the centre dot.
				if (m.getRangeOrientation() == Orientation.VERTICAL) {
					int y1 = (int) plot.getRangeAxis().valueToJava2D(m.getY() - m.getRange() / 2.0, getScreenDataArea(), plot.getRangeAxisEdge());
					int y2 = (int) plot.getRangeAxis().valueToJava2D(m.getY() + m.getRange() / 2.0, getScreenDataArea(), plot.getRangeAxisEdge());
					if (m.isDrawLines()) {
						g2.drawLine(xm, y1, xm, y2);
						g2.setColor(m.getColor());
					} else {
						g2.setColor(m.getColor());
						g2.fillOval(xm - marker, y1 - marker, marker * 2, marker * 2);
						g2.fillOval(xm - marker, y2 - marker, marker * 2, marker * 2);
						g2.drawLine(xm, y1, xm, y2);
					}
					// draw standard marker
					if (m.isDrawValue()) {
						g2.fillOval(xm - marker, ym - marker, marker * 2, marker * 2);
					}
				} else if (m.getRangeOrientation() == Orientation.HORIZONTAL) {
					// Like the hit test in mousePressed, this span reaches half the range on
					// each side of X.
					int x1 = (int) plot.getDomainAxis().valueToJava2D((m.getX() - m.getRange() / 2.0) * marker3xFactor, getScreenDataArea(), plot.getDomainAxisEdge());
					int x2 = (int) plot.getDomainAxis().valueToJava2D((m.getX() + m.getRange() / 2.0) * marker3xFactor, getScreenDataArea(), plot.getDomainAxisEdge());
					// With drawLines, only the span is drawn in the range colour; otherwise dots
					// mark both ends, matching the P1 and P2 handles that mousePressed lets the
					// user grab.
					if (m.isDrawLines()) {
						g2.drawLine(x1, ym, x2, ym);
						g2.setColor(m.getColor());
					} else {
						g2.setColor(m.getColor());
						g2.fillOval(x1 - marker, ym - marker, marker * 2, marker * 2);
						g2.fillOval(x2 - marker, ym - marker, marker * 2, marker * 2);
						g2.drawLine(x1, ym, x2, ym);
					}
					// draw standard marker
					if (m.isDrawValue()) {
						g2.fillOval(xm - marker, ym - marker, marker * 2, marker * 2);
					}
				}
			} else {
				if (m.isDrawValue()) {
					// draw standard marker
					g2.fillOval(xm - marker, ym - marker, marker * 2, marker * 2);
				}
			}
		} else if (m.getOrientation() == Orientation.HORIZONTAL) {
			// The range band of a horizontal marker appears only with drawLines and a vertical
			// range orientation: two full-width lines at Y ± range/2 with a fill at alpha 50
			// between them.
			if (m.hasRange() && m.isDrawLines()) {
				// draw small range
				g2.setColor(m.getRangeColor());
				if (m.getRangeOrientation() == Orientation.VERTICAL) {
					int y1 = (int) plot.getRangeAxis().valueToJava2D(m.getY() + m.getRange() / 2.0, getScreenDataArea(), plot.getRangeAxisEdge());
					int y1a = (int) plot.getRangeAxis().valueToJava2D(m.getY() - m.getRange() / 2.0, getScreenDataArea(), plot.getRangeAxisEdge());
					g2.drawLine(right, y1, left, y1);
					g2.drawLine(right, y1a, left, y1a);
					g2.setColor(new Color(g2.getColor().getRed(), g2.getColor().getGreen(), g2.getColor().getBlue(), 50));
					g2.fillRect(left, y1, right - left, y1a - y1);
				}
			}
			// draw full horizontal line
			g2.setColor(m.getColor());
			// draw standard marker
			if (m.isDrawValue()) {
				g2.fillOval(xm - marker, ym - marker, marker * 2, marker * 2);
			}
			if (m.isDrawLines()) {
				g2.drawLine(right, ym, left, ym);
			}
		} else if (m.getOrientation() == Orientation.VERTICAL) {
			// With drawLines and a horizontal range, a vertical marker gets a band at alpha 50 in
			// the marker colour, filled across the full plot height from X - range to X + range.
			if (m.hasRange() && m.isDrawLines()) {
				if (m.getRangeOrientation() == Orientation.HORIZONTAL) {
					// draw small range
					int x1 = (int) plot.getDomainAxis().valueToJava2D((m.getX() - m.getRange()) * marker3xFactor, getScreenDataArea(), plot.getDomainAxisEdge());
					int x1a = (int) plot.getDomainAxis().valueToJava2D((m.getX() + m.getRange()) * marker3xFactor, getScreenDataArea(), plot.getDomainAxisEdge());
					g2.setColor(new Color(g2.getColor().getRed(), g2.getColor().getGreen(), g2.getColor().getBlue(), 50));
					g2.fillRect(x1, top, x1a - x1, bottom - top);
				}
			}
			g2.setStroke(m.getStroke());
			g2.setColor(m.getColor());
			// draw standard marker: in 24 pixel length from line
			if (m.isDrawValue()) {
				// The outline triangle, 12 pixels wide and 24 tall, points down at the marker's Y
				// when that pixel is strictly inside the plot, and at the bottom edge otherwise.
				if (ym < bottom && ym > top) {
					drawTriangle(g2, false, xm, ym, xm - 2 * marker, ym - 24, xm + 2 * marker, ym - 24);
				} else {
					// draw triangle on bottom
					drawTriangle(g2, false, xm, bottom, xm - 2 * marker, bottom - 24, xm + 2 * marker, bottom - 24);
				}
			}
			// draw lines on bottom axis and top axis
			if (m.isDrawLines()) {
				// Small filled triangles sit just outside the bottom and top edges with their tips
				// on the edge, and the line between them is drawn at alpha 70.
				drawTriangle(g2, true, xm, bottom, xm - marker, bottom + 2 * marker, xm + marker, bottom + 2 * marker);
				drawTriangle(g2, true, xm, top, xm - marker, top - 2 * marker, xm + marker, top - 2 * marker);
				g.setColor(new Color(m.getColor().getRed(), m.getColor().getGreen(), m.getColor().getBlue(), 70));
				g.drawLine(xm, top, xm, bottom);
			}
		}
	}

	private void drawMarkerOutside(Graphics g, Marker3 m, int left, int right, int bottom, int top) {
		Graphics2D g2 = (Graphics2D) g;
		XYPlot plot = getChart().getXYPlot();
		// Draws a marker whose relevant coordinate is off the visible range, pinned 3 pixels
		// beyond the nearest edge, the same spot mousePressed tests. le, ri, to and bo recompute
		// the plot edges from the axes.
		int le = (int) plot.getDomainAxis().valueToJava2D(plot.getDomainAxis().getRange().getLowerBound(), getScreenDataArea(), plot.getDomainAxisEdge());
		int ri = (int) plot.getDomainAxis().valueToJava2D(plot.getDomainAxis().getRange().getUpperBound(), getScreenDataArea(), plot.getDomainAxisEdge());
		int to = (int) plot.getRangeAxis().valueToJava2D(plot.getRangeAxis().getRange().getUpperBound(), getScreenDataArea(), plot.getRangeAxisEdge());
		int bo = (int) plot.getRangeAxis().valueToJava2D(plot.getRangeAxis().getRange().getLowerBound(), getScreenDataArea(), plot.getRangeAxisEdge());
		int xm = (int) plot.getDomainAxis().valueToJava2D(m.getX() * marker3xFactor, getScreenDataArea(), plot.getDomainAxisEdge());
		int ym = (int) plot.getRangeAxis().valueToJava2D(m.getY(), getScreenDataArea(), plot.getRangeAxisEdge());
		// adjust marker to window
		xm = Math.min(Math.max(xm, le - 3), ri + 3);
		ym = Math.max(Math.min(ym, bo + 3), to - 3);
		int marker = 3;

		g2.setColor(m.getColor());
		g2.setStroke(m.getStroke());

		// A free point is drawn as a dot at the pinned spot. Horizontal and vertical markers are
		// drawn only with drawLines, in full marker colour, without the transparency used in
		// drawMarker.
		if (m.getOrientation() == Orientation.NONE) {
			if (m.isShowMarker()) {
				g2.fillOval(xm - marker, ym - marker, marker * 2, marker * 2);
			}
		} else if (m.getOrientation() == Orientation.HORIZONTAL) {
			// draw full horizontal line
			if (m.isDrawLines()) {
				g2.drawLine(right, ym, left, ym);
			}
		} else if (m.getOrientation() == Orientation.VERTICAL) {
			// draw lines on bottom axis and top axis
			if (m.isDrawLines()) {
				drawTriangle(g2, true, xm, bottom, xm - marker, bottom + 2 * marker, xm + marker, bottom + 2 * marker);
				drawTriangle(g2, true, xm, top, xm - marker, top - 2 * marker, xm + marker, top - 2 * marker);
				g.drawLine(xm, top, xm, bottom);
			}
		}
	}

	private void drawTriangle(Graphics2D g, boolean fill, int x1, int y1, int x2, int y2, int x3, int y3) {
		// Repeating the first vertex closes the outline, so both the filled and the stroked
		// triangle have all three sides.
		int xpoints[] = { x1, x2, x3, x1 };
		int ypoints[] = { y1, y2, y3, y1 };

		GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xpoints.length);
		polyline.moveTo(xpoints[0], ypoints[0]);

		for (int index = 1; index < xpoints.length; index++) {
			polyline.lineTo(xpoints[index], ypoints[index]);
		}

		if (fill) {
			g.fill(polyline);
		} else {
			g.draw(polyline);
		}
	}

	/**
	 * Set Markers to the functions which are currently shown.
	 * 
	 * Only vertical markers snap to the data.
	 */
	public void refreshMarkers() {
		try {
			// Only the first series of the dataset is used, and only vertical markers with curve
			// snapping get a new Y, interpolated at their scaled X. A dataset with no series
			// leaves every marker untouched, and the casts need the dataset to be an
			// XYSeriesCollection.
			if (((XYSeriesCollection) getChart().getXYPlot().getDataset()).getSeriesCount() <= 0) {
				return;
			}
			XYSeries series = ((XYSeriesCollection) getChart().getXYPlot().getDataset()).getSeries(0);
			for (Marker3 m : markers) {
				if (m.isSnapValueToCurve() && m.getOrientation() == Orientation.VERTICAL) {
					m.setY(getYValueFromSeries(series, m.getX() * marker3xFactor));
				}
			}
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from the series lookup is logged, and any markers not
			// yet reached keep their previous Y.
			Log.exception(e);
		}
	}

	/**
	 * Detect peak of series, and sets markers x, y to the (first) maximum
	 * 
	 * @param mark
	 */
	public void detectPeak(Marker3 mark) {
		XYSeries series = ((XYSeriesCollection) getChart().getXYPlot().getDataset()).getSeries(0);
		// Series with fewer than 3 items leave the marker unchanged.
		if (series.getItemCount() < 3) {
			return;
		}
		XYDataItem dataItem = series.getDataItem(0);

		double y0 = -Double.MAX_VALUE;
		double x0 = 0;

		// Scans every item of the first series. The strict comparison keeps the first of equal
		// maxima, and starting from -Double.MAX_VALUE makes the first item the initial candidate.
		for (int i = 0; i < series.getItemCount(); i++) {
			dataItem = series.getDataItem(i);
			if (y0 < dataItem.getYValue()) {
				x0 = dataItem.getXValue();
				y0 = dataItem.getYValue();
			}
		}
		// X is divided by marker3xFactor, so it is stored in unscaled marker units.
		mark.setX(x0 / marker3xFactor, true);
		mark.setY(y0, true);
	}

	/**
	 * Returns a y value of the series at x.
	 * 
	 * @param series
	 * @param x
	 * @return value for this x, linearly interpolated. For points outside the
	 *         range of the series, 0 is returned
	 */
	private double getYValueFromSeries(XYSeries series, double x) {
		// Fewer than 3 items returns 0 without interpolating.
		if (series.getItemCount() < 3) {
			return 0;
		}
		double xa, xb;
		double ya, yb;
		XYDataItem dataItem;

		int i = 0;
		// find index of x in series
		for (; i < series.getItemCount(); i++) {
			dataItem = series.getDataItem(i);
			if (dataItem.getXValue() > x) {
				break;
			}
		}

		// Example with X 0,1,2,3 and Y 0,10,20,30: x = 1.5 stops at i = 2 and gives 10 + 10 * 0.5
		// = 15. x = 3 runs to the end and the last pair gives 30. x = 5 or -1 falls outside the
		// chosen pair and returns 0.
		if (i == series.getItemCount()) {
			// at the end of the series, use the last two points
			xa = series.getDataItem(series.getItemCount() - 2).getXValue();
			xb = series.getDataItem(series.getItemCount() - 1).getXValue();
			ya = series.getDataItem(series.getItemCount() - 2).getYValue();
			yb = series.getDataItem(series.getItemCount() - 1).getYValue();
		} else if (i == 0) {
			// at the start, use the first two dataItem
			xa = series.getDataItem(0).getXValue();
			xb = series.getDataItem(1).getXValue();
			ya = series.getDataItem(0).getYValue();
			yb = series.getDataItem(1).getYValue();
		} else {
			// use the dataItem around
			xa = series.getDataItem(i - 1).getXValue();
			xb = series.getDataItem(i).getXValue();
			ya = series.getDataItem(i - 1).getYValue();
			yb = series.getDataItem(i).getYValue();
		}

		if (x > xb || x < xa) {
			return 0;
		}

		return ya + (yb - ya) * (x - xa) / (xb - xa);
	}

	public List<Marker3> getMarkers3() {
		// Returns the live list, so changes made through it show on the next repaint.
		return markers;
	}

	@Override
	public void createChartPrintJob() {
		// Prints in landscape through this panel's print method, only if the user confirms the
		// dialog; a printer error is shown in a message dialog.
		PrinterJob printJob = PrinterJob.getPrinterJob();
		PageFormat pf = new PageFormat();
		pf.setOrientation(PageFormat.LANDSCAPE);
		printJob.setPrintable(this, pf);
		if (printJob.printDialog()) {
			try {
				printJob.print();
			} catch (PrinterException e) {
				JOptionPane.showMessageDialog(this, e);
			}
		}
	}

	@Override
	public boolean printOutChart() {
		// Returns true whether or not the dialog was confirmed or printing succeeded.
		createChartPrintJob();
		return true;
	}

	@Override
	public String getTitle() {
		TextTitle t = getChart().getTitle();
		// Returns null when the chart has no title.
		return t == null ? null : t.getText();
	}

	@Override
	public void setTitle(String arg0) {
		getChart().setTitle(arg0);
	}

	@Override
	public void doSaveAs() throws IOException {
		super.doSaveAs();
	}

	@Override
	public void doCopy() {
		// Renders the whole panel, markers and readout included, at its current size into an ARGB
		// image and places it on the system clipboard.
		BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		paint(image.getGraphics());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
	}

	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) {
		// Uses a grow factor of 1.5 for the standard printing path.
		return this.print(g, pf, pageIndex, 1.5);
	}

	/**
	 * Print method with growing factor
	 * 
	 * @see ChartPanel#print
	 * @param g
	 * @param pf
	 * @param pageIndex
	 * @param grow
	 *            factor
	 * @return
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex, double grow) {
		// The chart background is switched to white for printing, and page 0 is the only page.
		getChart().setBackgroundPaint(Color.white);
		if (pageIndex != 0) {
			return (Printable.NO_SUCH_PAGE);
		}
		final Graphics2D g2d = (Graphics2D) g;
		final double x = pf.getImageableX();
		final double y = pf.getImageableY();
		// The chart is laid out on a canvas grow times the printable area and then scaled by
		// 1/grow. For example a 500 by 700 area at grow 1.5 is laid out at 750 by 1050 and printed
		// at two thirds scale, so text and lines come out smaller relative to the plot.
		final double w = pf.getImageableWidth() * grow;
		final double h = pf.getImageableHeight() * grow;
		final Dimension preDimension = this.getSize();
		this.setSize((int) w, (int) h);
		// The translate comes before the scale, so the page offset is applied in page units.
		g2d.translate(x, y);
		g2d.scale(1 / grow, 1 / grow);
		this.paintComponent(g2d);
		// The on-screen size and background are put back after painting, so the enlarged layout
		// does not remain on screen.
		this.setSize(preDimension);
		getChart().setBackgroundPaint(PlotPanel.chartbgColor);
		return (Printable.PAGE_EXISTS);
	}

	/**
	 * Wraps one image for the clipboard and offers only the image flavour; a request for any other
	 * flavour throws UnsupportedFlavorException.
	 */
	private class ImageSelection implements Transferable {

		private final Image image;

		public ImageSelection(Image image) {
			this.image = image;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (DataFlavor.imageFlavor.equals(flavor)) {
				return image;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}
	}

	public void setShowMarkerWindow(boolean show) {
		// Read on every repaint, so a change shows once the panel is repainted.
		showMarkerWindows = show;
	}

	public void setMarker3XFactor(double xFactor) {
		// Takes effect on the next repaint or mouse event; stored marker X values are not
		// rescaled.
		this.marker3xFactor = xFactor;
	}

	public void setMarker3YShift(double yShift) {
		// Only changes the readout text, not any stored marker value.
		this.marker3yShift = yShift;
	}

}
