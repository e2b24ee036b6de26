/*
 * Draws draggable markers over a JFreeChart XY plot and adds a readout box, print support and
 * copying to the clipboard. The readout shows the positions of the first two vertical markers and
 * their difference. A mouse press hit-tests the marker list in order, selects the first marker
 * within a few pixels of the pointer and turns chart zooming off. Drags then move that marker, or
 * one end of its range, in data coordinates, and the release clears the selection and turns
 * zooming back on. On each repaint the chart draws first, then curve-following vertical markers
 * are snapped onto the first series, then each marker is drawn in place or pinned just outside the
 * plot edge. Stored marker values differ from plotted ones by yShift on y and, for relative-unit
 * markers, by TransientManager.triggerOffset on x.
 */
package dorrito.apph.gui.component;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.TransientManager;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.marker.Marker3;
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
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;

/**
 * Combines ChartPanel's zoom and popup behaviour with marker editing. The marker list it draws and
 * edits is the same list object handed to setMarkers3 and returned by getMarkers3.
 */
public class MarkerChartPanel extends ChartPanel implements PrintingChartPanel
{
	private static final long serialVersionUID = -7052073420854062059L;
	
	/**
	 * Held by reference, so changes made through the caller's list show on the next repaint. Null
	 * entries are skipped by hit-testing and by the per-marker drawing loop, and paintComponent
	 * locks on this list while drawing.
	 */
	private List<Marker3>								markers               = new ArrayList<>();
	/**
	 * Gates hit-testing in mousePressed. It starts false, so no marker can be picked up until
	 * setMarkerDraggable(true) is called.
	 */
	private boolean										isMarkerDraggable;
	/**
	 * When true, the x position reached by a drag is passed through snapToGrid before it is
	 * applied to the marker.
	 */
	private boolean										snapMarkerToGrid;
	/**
	 * Set by mousePressed, moved by mouseDragged and cleared by mouseReleased. Dragging does
	 * nothing while it is null.
	 */
	private Marker3										selectedMarker        = null;
	/**
	 * Written only when a NONE-orientation marker is picked. mouseDragged reads it only for such
	 * markers that have a range.
	 */
	private boolean										selectedP1            = false;											// select first marker point for multi point markers
	private boolean										selectedP2            = false;											// select second marker point for multi point markers
	/**
	 * Picks the formatting used for x values in the readout box (see getString).
	 */
	private eUnit										xUnit;
	/**
	 * Picks the formatting used for y values and y differences in the readout box.
	 */
	private eUnit										yUnit;
	private boolean										showMarkerWindows     = true;												// true if the marker value window should be drawn
	/**
	 * Subtracted from the stored y before a marker is plotted or hit-tested, and added back when a
	 * press or drag writes a y value. Stored values therefore stay in unshifted units.
	 */
	private double										yShift                = 0;												// move markers by a fixed offset in y direction
	private boolean										relativeMode          = false;
	/**
	 * Half-width in pixels of the hit zone around the pointer, so a click selects within a 10
	 * pixel wide band. It is also reused as the pixel offset of the relative-mode asterisk.
	 */
	private final static int							SNAP_TO_POINT_DISTANCE= 5;
	
	/**
	 * Set only when a NONE-orientation marker is picked, and cleared on release. Other code reads
	 * it through isDraggingMarker.
	 */
	private boolean draggingMarker = false;	
	
	/**
	 * Last drag position in data units (after grid snapping, before clamping). Only mouseDragged
	 * writes these fields, because mousePressed declares local variables of the same names.
	 * getChartVal reads them and resets them.
	 */
	private double chartX = 0;
	private double chartY = 0;

	/**
	 * Sets draw-size limits, installs the press/release and drag listeners, then relabels one
	 * entry of ChartPanel's built-in popup menu.
	 */
	public MarkerChartPanel(JFreeChart chart)
	{
		super(chart);
		
		// Maximum width to draw
		setMaximumDrawHeight(10000);
		setMaximumDrawWidth(10000);
		// ChartPanel renders at these limits and scales the image when the panel is smaller than
		// the minimum or larger than the maximum. The wide 10 to 10000 window keeps the chart
		// drawn at the panel's real size in practice.
		setMinimumDrawWidth(10);
		setMinimumDrawHeight(10);
		
		// Press selects a marker, release ends the drag. The drag itself is handled by the motion
		// listener below.
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// Rewriting x with its own value lets Marker3 recompute whatever it derives from x
				// once the drag ends.
				if(selectedMarker != null)
				{
					selectedMarker.setSelected(false);
					selectedMarker.setX(selectedMarker.getX());					// refresh marker frequency
				}
				selectedMarker = null;
				
				// Allow zooming again
				setDomainZoomable(true);
				setRangeZoomable(true);
				
				
				
				repaint();
				// Cleared after the repaint request. isDraggingMarker therefore reports false from
				// the moment the button is released.
				draggingMarker = false;
			}
			
			@Override
			public void mousePressed(MouseEvent e)
			{
				// With dragging disabled, a press falls through to ChartPanel's own zoom handling.
				if(isMarkerDraggable)
				{
					Point2D pt = e.getPoint();
					Rectangle2D plotArea = getScreenDataArea();
					XYPlot plot = (XYPlot) (Object) chart.getPlot();
					ValueAxis yAxis = plot.getRangeAxis();
					ValueAxis xAxis = plot.getDomainAxis();
					// Local chartX/chartY shadow the fields of the same name, so a press never
					// changes what getChartVal returns.
					double chartY = yAxis.java2DToValue(pt.getY(), plotArea, plot.getRangeAxisEdge());
					double chartX = xAxis.java2DToValue(pt.getX(), plotArea, plot.getDomainAxisEdge());
					
					// Clamps a press in the axis margin to the nearest visible value. For example,
					// with an x range of 0 to 100, a press that maps to -3 becomes 0, so a marker
					// grabbed there lands on the edge.
					if( chartX < xAxis.getLowerBound() )
						chartX = xAxis.getLowerBound();
					else if( chartX > xAxis.getUpperBound() )
						chartX = xAxis.getUpperBound();
					
					if( chartY < yAxis.getLowerBound() )
						chartY = yAxis.getLowerBound();
					else if( chartY > yAxis.getUpperBound() )
						chartY = yAxis.getUpperBound();
					
						
					// Any earlier selection is dropped first, so a press that hits no marker
					// leaves nothing selected and the next drag moves nothing.
					if(selectedMarker != null)
						selectedMarker.setSelected(false);
					selectedMarker = null;
					
					// Pixel bounds of the visible ranges: x1/x2 are the left and right edges, y1
					// is the pixel of the range upper bound and y2 that of the lower bound. With a
					// normal axis y1 is therefore the top edge; paintComponent uses these names
					// the other way round.
					int x1 =  (int)plot.getDomainAxis().valueToJava2D(plot.getDomainAxis().getRange().getLowerBound(), getScreenDataArea(), plot.getDomainAxisEdge());
					int x2 =  (int)plot.getDomainAxis().valueToJava2D(plot.getDomainAxis().getRange().getUpperBound(), getScreenDataArea(), plot.getDomainAxisEdge());
					int y1 =  (int)plot.getRangeAxis().valueToJava2D(plot.getRangeAxis().getRange().getUpperBound(), getScreenDataArea(), plot.getRangeAxisEdge());
					int y2 =  (int)plot.getRangeAxis().valueToJava2D(plot.getRangeAxis().getRange().getLowerBound(), getScreenDataArea(), plot.getRangeAxisEdge());

					Range xRange = plot.getDomainAxis().getRange();
					Range yRange = plot.getRangeAxis().getRange();
					// sort through all markers and find the one which is under the mouse
					for(Marker3 marker : markers)
					{
						// Hidden, non-draggable and null entries cannot be grabbed. Each branch
						// returns on the first hit, so where markers overlap the one earlier in
						// the list wins.
						if(marker != null && marker.isShowMarker() && marker.isDragable())
						{
							// Converts the stored position to plotted coordinates, the same shift
							// drawMarker applies, so the hit zone matches what is on screen.
							double yPos = marker.getY()-yShift;
							double xPos = marker.getX()-(marker.isRelativeUnits() ? TransientManager.triggerOffset:0);
							if(marker.getOrientation() == Marker3.Orientation.HORIZONTAL)
							{
								// convert horizontal roi into pixel
								double yPixel = yAxis.valueToJava2D(yPos, plotArea, plot.getRangeAxisEdge());
								
								// check if marker is inside the plot area
								if(yPos >= yRange.getLowerBound() && yPos <= yRange.getUpperBound())
								{
									// nothing to do
								} else
									// limit marker to plot area
								{
									 // A marker beyond the visible range is drawn 3 pixels outside
									 // the edge by drawMarkerOutside. Clamping its pixel the same
									 // way lets the user grab it there: with y1=40, a marker above
									 // the top is hit by presses between y 32 and 42.
									 yPixel = Math.max(Math.min(yPixel, y2 + 3), y1 - 3);
								}

								// add tolerance (select area of 2x SNAP_TO_POINT_DISTANCE)
								if(pt.getY() > yPixel - SNAP_TO_POINT_DISTANCE && pt.getY() < yPixel + SNAP_TO_POINT_DISTANCE)
								{
									// disable zooming
									setDomainZoomable(false);
									setRangeZoomable(false);
									
									// The marker jumps to the pressed y at once, converted back to
									// stored units by adding yShift.
									marker.setY(chartY + yShift);
									selectedMarker = marker;
									
									if(selectedMarker != null)
										selectedMarker.setSelected(true);
									
									return; // marker found -> stop search
								}

							} 
							else if(marker.getOrientation() == Marker3.Orientation.VERTICAL)
							{
								// convert vertical roi into pixel
								double xPixel = xAxis.valueToJava2D(xPos, plotArea, plot.getDomainAxisEdge());
								
								// check if marker is inside the plot area
								if(xPos >= xRange.getLowerBound() && xPos <= xRange.getUpperBound())
									; // nothing to do
								else // limit marker to plot area
									xPixel = Math.min(Math.max(xPixel, x1 - 3), x2 + 3);

								// add tolerance (select area of 2x SNAP_TO_POINT_DISTANCE)
								if(pt.getX() > xPixel - SNAP_TO_POINT_DISTANCE && pt.getX() < xPixel + SNAP_TO_POINT_DISTANCE)
								{
									// disable zooming
									setDomainZoomable(false);
									setRangeZoomable(false);
									
									// As with the horizontal case, the marker jumps to the press.
									// The trigger offset is re-added for relative-unit markers to
									// return to stored units.
									marker.setX(chartX + (marker.isRelativeUnits() ? TransientManager.triggerOffset:0));
									selectedMarker = marker;
									
									if(selectedMarker != null)
										selectedMarker.setSelected(true);
									
									return; // marker found -> stop search
								}
							} 
							else if(marker.getOrientation() == Marker3.Orientation.NONE)
							{
								// Records whether the centre, or later either range end, lies more
								// than 3 pixels outside the plot. In that case end-point picking
								// is disabled and the drag moves the whole marker.
								boolean outside = false;
								// convert marker center into pixel
								double centerXPixel = xAxis.valueToJava2D(xPos, plotArea, plot.getDomainAxisEdge());
								double centerYPixel = yAxis.valueToJava2D(yPos, plotArea, plot.getRangeAxisEdge());

								// check if marker is inside the plot area
								if(centerYPixel < y1 - 3 || centerYPixel > y2 + 3)
									outside = true;
								if(centerXPixel < x1 - 3 || centerXPixel > x2 + 3)
									outside = true;
								
								// add tolerance of 3 pixels
								centerYPixel = Helper.restrictToWindow(centerYPixel,  y1 - 3, y2 + 3);
								centerXPixel = Helper.restrictToWindow(centerXPixel,  x1 - 3, x2 + 3);
								
								// calculate min and max positions
								double yMinPixel = centerYPixel;
								double yMaxPixel = centerYPixel;
								double xMinPixel = centerXPixel;
								double xMaxPixel = centerXPixel;
								// For a range marker the hit box grows to span both end points.
								// Pixel y grows downward, so yMaxPixel (centre plus half range) is
								// the upper pixel and is numerically smaller than yMinPixel.
								if(marker.hasRange())
								{
									if(marker.getRangeOrientation() == Marker3.Orientation.VERTICAL)
									{
										yMaxPixel = yAxis.valueToJava2D(yPos + marker.getRange()/2, plotArea, plot.getRangeAxisEdge());
										yMinPixel = yAxis.valueToJava2D(yPos - marker.getRange()/2, plotArea, plot.getRangeAxisEdge());
									} else if(marker.getRangeOrientation() == Marker3.Orientation.HORIZONTAL)
									{
										xMinPixel = xAxis.valueToJava2D(xPos - marker.getRange()/2, plotArea, plot.getDomainAxisEdge());
										xMaxPixel = xAxis.valueToJava2D(xPos + marker.getRange()/2, plotArea, plot.getDomainAxisEdge());
									}
									
									// check if marker is inside the plot area
									if(!outside)
										if(yMaxPixel < y1 - 3 || yMaxPixel > y2 + 3 || xMinPixel < x1 - 3 || xMinPixel > x2 + 3)
											outside = true;
									if(!outside)
										if(yMinPixel < y1 - 3 || yMinPixel > y2 + 3 || xMaxPixel < x1 - 3 || xMaxPixel > x2 + 3)
											outside = true;
									
									
									// add tolerance of 3 pixels
									yMaxPixel = Helper.restrictToWindow(yMaxPixel,  y1 - 3, y2 + 3);
									yMinPixel = Helper.restrictToWindow(yMinPixel,  y1 - 3, y2 + 3);
									xMinPixel = Helper.restrictToWindow(xMinPixel,  x1 - 3, x2 + 3);
									xMaxPixel = Helper.restrictToWindow(xMaxPixel,  x1 - 3, x2 + 3);
								}
								
								// A 10 by 10 pixel box centred on the pointer, tested for overlap
								// with the marker's pixel extent.
								double markerYUp 	= pt.getY() - SNAP_TO_POINT_DISTANCE;
								double markerYDown 	= pt.getY() + SNAP_TO_POINT_DISTANCE;
								double markerXLeft 	= pt.getX() - SNAP_TO_POINT_DISTANCE;
								double markerXRight	= pt.getX() + SNAP_TO_POINT_DISTANCE;
								
								// check if marker and area overlap
								boolean yOverlap 	= markerYUp <= yMinPixel && markerYDown >= yMaxPixel;
								boolean xOverlap 	= markerXLeft <= xMaxPixel && markerXRight >= xMinPixel;
								boolean xyOverlap	= yOverlap && xOverlap;
								
								if(xyOverlap)
								{
									draggingMarker = true;
									setRangeZoomable(false);
									setDomainZoomable(false);

									
									selectedMarker = marker;

									if(selectedMarker != null)
										selectedMarker.setSelected(true);

									// P1 is the end at (xMinPixel, yMaxPixel): the left end of a
									// horizontal range or the top end of a vertical one. P2 is the
									// opposite end and can be set only when P1 is not. For a
									// horizontal range centred at pixel 200 with ends at 180 and
									// 220, a press at 183 selects P1. Markers drawn as plain lines
									// never pick an end.
									selectedP1 = !outside && !marker.isDrawLines() && markerXLeft <= xMinPixel && markerXRight >= xMinPixel && (markerYUp <= yMaxPixel && markerYDown >= yMaxPixel);
									selectedP2 = !outside && !marker.isDrawLines() && !selectedP1 && markerXLeft <= xMaxPixel && markerXRight >= xMaxPixel && (markerYUp <= yMinPixel && markerYDown >= yMinPixel);
									return; // marker found -> stop search

								}
							}
						}
					}
				}
			}
		});

		addMouseMotionListener(new MouseMotionAdapter()
		{
			// Runs only while a marker is held, whether or not dragging is still enabled.
			@Override
			public void mouseDragged(MouseEvent e)
			{
				if(selectedMarker != null)
				{
					Point2D pt = e.getPoint();
					Rectangle2D plotArea = getScreenDataArea();
					XYPlot xyPlot = (XYPlot) (Object) chart.getPlot();
					
					ValueAxis rangeAxis = xyPlot.getRangeAxis(); 
					ValueAxis domainAxis = xyPlot.getDomainAxis();

					double xMin =  domainAxis.valueToJava2D(domainAxis.getLowerBound(), plotArea, xyPlot.getDomainAxisEdge());
					double xMax =  domainAxis.valueToJava2D(domainAxis.getUpperBound(), plotArea, xyPlot.getDomainAxisEdge());
					double x = pt.getX();
					// Fraction of the plot width at the pointer: 0 at the left edge, 1 at the
					// right edge, outside 0..1 beyond them. It is handed to
					// restoreBoundsOnMarkerMove.
					double position = (x - xMin)/(xMax-xMin); // relative position of the mouse in the plot area
					
					// These assignments write the fields, unlike in mousePressed, so getChartVal
					// sees the unclamped drag position.
					chartY = rangeAxis.java2DToValue(pt.getY(), plotArea, xyPlot.getRangeAxisEdge());
					chartX = domainAxis.java2DToValue(x, plotArea, xyPlot.getDomainAxisEdge());
	
					// Snapping works on the unclamped value. The clamp below still keeps the
					// result inside the axis range.
					if(snapMarkerToGrid)
						chartX = snapToGrid(chartX, pt.getX(), domainAxis, plotArea, xyPlot.getDomainAxisEdge());

					
					// The marker's current stored position. It is read before any setter below
					// changes it, and it is the base for the fixed end point of a range.
					double traceX = selectedMarker.getX();
					double traceY = selectedMarker.getY();
					
					// check axis limits
					double markerX = chartX;
					// Clamp to the visible x range, then convert to stored units by re-adding the
					// trigger offset for relative-unit markers.
					if(markerX < domainAxis.getLowerBound())
						markerX = domainAxis.getLowerBound();
					else if(markerX > domainAxis.getUpperBound())
						markerX = domainAxis.getUpperBound();
					
					markerX += (selectedMarker.isRelativeUnits() ? TransientManager.triggerOffset:0);
					
					double markerY = chartY;
					if( markerY < rangeAxis.getLowerBound() )
						markerY = rangeAxis.getLowerBound();
					else if( markerY > rangeAxis.getUpperBound() )
						markerY = rangeAxis.getUpperBound();
					
					// Convert the clamped y back to stored units, mirroring the subtraction used
					// when drawing.
					markerY += yShift;
					
					// Horizontal markers follow only y and vertical markers only x; free markers
					// follow both, or resize their range.
					if( selectedMarker.getOrientation() == Marker3.Orientation.HORIZONTAL )
					{
						// update selectedMarker
						selectedMarker.setY(markerY);
					}
					else if( selectedMarker.getOrientation() == Marker3.Orientation.VERTICAL )
					{					
						// update selectedMarker
						selectedMarker.setX(markerX);
					}
					else if(selectedMarker.getOrientation() == Marker3.Orientation.NONE)
					{
						// Horizontal range: y follows the pointer, and a picked end moves while
						// the other end stays put. Example: centre 10, range 4 gives ends 8 and
						// 12; dragging P1 to 9 gives range 3 and centre 10.5. Dragging P1 past 12
						// clamps the range to 0 with the centre on 12.
						if(selectedMarker.hasRange() && selectedMarker.getRangeOrientation() == Marker3.Orientation.HORIZONTAL)
						{
							selectedMarker.setY(markerY);
							double range = selectedMarker.getRange();
							double refX1 = traceX - range/2;
							double refX2 = traceX + range/2;
							
							// move one end point of the range and keep the other one fixed
							if(selectedP1)
							{
								range = Math.max(refX2 - markerX, 0);
								selectedMarker.setX(refX2 - range/2);
							} else if(selectedP2)
							{
								range = Math.max(markerX - refX1, 0);
								selectedMarker.setX(refX1 + range/2);
							} else
							{
								selectedMarker.setX(markerX);
							}
							// Writes back the possibly changed width. When no end was picked, the
							// width is unchanged and only the centre moved.
							selectedMarker.setRange(true, range, null, null);
						}
						else if(selectedMarker.hasRange() && selectedMarker.getRangeOrientation() == Marker3.Orientation.VERTICAL)
						{
							// Vertical range, the mirror of the horizontal case with refY1 as the
							// top end. Example: centre 5, range 2 gives ends 6 and 4; dragging P1
							// (top) to 7 gives range 3 and centre 5.5, keeping 4 fixed.
							selectedMarker.setX(markerX);
							double range = selectedMarker.getRange();
							double refY1 = traceY + range/2;
							double refY2 = traceY - range/2;
							
							// move one end point of the range and keep the other one fixed
							if(selectedP1)
							{
								range = Math.max(markerY - refY2, 0);
								selectedMarker.setY(refY2 + range/2);
							} else if(selectedP2)
							{
								range = Math.max(refY1 - markerY, 0);
								selectedMarker.setY(refY1 - range/2);
							} else
							{
								selectedMarker.setY(markerY);
							}
							selectedMarker.setRange(true, range, null, null);
						}
						else
						{
							selectedMarker.setX(markerX);
							selectedMarker.setY(markerY);
						}
					} 

					// Asks Swing to repaint so the moved marker shows before the axes are
					// refitted.
					repaint();
					
					// restore the auto bounds of the chart
					restoreBoundsOnMarkerMove(position);
				}
			}
		});
		
		((JMenuItem) ((JPopupMenu) ((JMenu) getPopupMenu().getSubElements()[2]).getSubElements()[0]).getSubElements()[0]).setText(Lang.get(Lang.Str.PLOT_CHOOSEFILE));
	}
	
	
	/**
	 * Refits both axes to the data after each drag step. The position argument is not used here
	 * but is passed by the drag handler, so an overriding class can use it.
	 */
	public void restoreBoundsOnMarkerMove(double position)
	{
		// restore the auto bounds of the chart
		restoreAutoBounds();
	}
	
	/**
	 * Snaps only when the rounded value lands within 5 pixels of the pointer (xPos2); otherwise
	 * the raw value is kept. Example: 347 rounds to 300, but if 300 is drawn 40 pixels away, 347
	 * is returned.
	 */
	protected double snapToGrid(double xPos, double xPos2, ValueAxis frequencyXAxis, Rectangle2D plotArea, RectangleEdge domainAxisEdge)
	{
		double val_new = snapToMultiplesOfDecade(xPos);
		
		if( Math.abs(xPos2 - frequencyXAxis.valueToJava2D(val_new, plotArea, domainAxisEdge)) < 5 )
			return(val_new);
		else
			return(xPos);
	}
	
	/**
	 * The decade is 10 raised to the truncated log10. For example, 347 has log10 2.54, giving
	 * decade 100 and result 300. Truncation is toward zero, so 0.047 gets decade 0.1 and rounds to
	 * 0. Negative input yields a NaN log, decade 1 and plain integer rounding.
	 */
	public static double snapToMultiplesOfDecade(double input)
	{
		double decade = Math.pow(10, (int)Math.log10(input));				// get decade
		double val_new = Math.round(input/decade) * decade;					// get multiple of decade
		
		return(val_new);
	}
	
	/**
	 * Replaces the drawn and editable list without copying it, stores the units used by the
	 * readout, and repaints.
	 */
	public void setMarkers3(List<Marker3> markers, eUnit xUnit, eUnit yUnit)
	{
		this.markers = markers;
		this.xUnit = xUnit;
		this.yUnit = yUnit;
		this.repaint();
	}
	
	/**
	 * The chart is painted first and the markers on top of it. Any exception from the chart's own
	 * paint is swallowed, so markers are still drawn.
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		try
		{
			super.paintComponent(g);
		}catch (Exception e) {/*sometimes gives me an exception*/}
		
		// Must run before drawing so curve-following markers use the current data of the first
		// series.
		refreshMarkers();
		
		Rectangle2D plotArea = getScreenDataArea();

		g.setFont(new Font(g.getFont().getFamily(), Font.PLAIN, 10));
		XYPlot xyPlot = getChart().getXYPlot();
		Range xRange = xyPlot.getDomainAxis().getRange();
		Range yRange = xyPlot.getRangeAxis().getRange();

		// Here y1 is the pixel of the range lower bound (usually the bottom) and y2 of the upper
		// bound. drawMarker and drawMarkerOutside rely on this order.
		int x1 =  (int)xyPlot.getDomainAxis().valueToJava2D(xRange.getLowerBound(), plotArea, xyPlot.getDomainAxisEdge());
		int x2 =  (int)xyPlot.getDomainAxis().valueToJava2D(xRange.getUpperBound(), plotArea, xyPlot.getDomainAxisEdge());
		int y1 =  (int)xyPlot.getRangeAxis().valueToJava2D(yRange.getLowerBound(), plotArea, xyPlot.getRangeAxisEdge());
		int y2 =  (int)xyPlot.getRangeAxis().valueToJava2D(yRange.getUpperBound(), plotArea, xyPlot.getRangeAxisEdge());


		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		boolean hasVMarker = false;
		// draw all markers
		synchronized(markers)
		{
			for(Marker3 marker: markers)
			{
				if(marker != null && marker.isShowMarker())
				{
					if(marker.getOrientation() == Marker3.Orientation.VERTICAL)
						hasVMarker = true;

					// check if marker is in the data area of the chart
					boolean inRangeX = true;
					boolean inRangeY = true;

					// Relative-unit markers are plotted without the trigger offset.
					double xPos = marker.getX()-(marker.isRelativeUnits() ? TransientManager.triggerOffset:0);
					double yPos = marker.getY() - yShift;

					double xUp = xRange.getLowerBound();
					double xDown = xRange.getUpperBound();
					double yUp = yRange.getLowerBound();
					double yDown = yRange.getUpperBound();
					// value inside area of chart?
					if(!(xPos >= xUp && xPos <= xDown))	inRangeX = false;
					if(!(yPos >= yUp && yPos <= yDown))	inRangeY = false;

					// check if horizontal / vertical marker are inside and draw only orientation
					boolean draw = true;
					if(marker.getOrientation() == Marker3.Orientation.HORIZONTAL)
					{
						if(!inRangeY)	draw = false;
					} else if(marker.getOrientation() == Marker3.Orientation.VERTICAL)
					{
						if(!inRangeX)	draw = false;
					} else if(marker.getOrientation() == Marker3.Orientation.NONE)
					{
						if(!inRangeX || !inRangeY)	draw = false;
					}
					draw = draw & true;

					if(draw)
						drawMarker(g, marker, x1, x2, y1, y2);
					else
						drawMarkerOutside(g, marker, x1, x2, y1, y2);
				}
			}
		}

		// show marker values
		if(hasVMarker && showMarkerWindows)
		{
			g.setFont(new Font(g.getFont().getFamily(), Font.PLAIN, 11));
			Marker3 mk1 = null;
			Marker3 mk2 = null;
			for(Marker3 m : markers)
				if(m.getOrientation() == Marker3.Orientation.VERTICAL)
					if(mk1 == null)		mk1 = m;
					else if(mk2 == null)	mk2 = m;
			// marker1/marker2 say whether each row can be filled, and both adds the delta row. mk2
			// is only assigned after mk1, so mk1 is non-null whenever either flag is true.
			boolean both = mk1 != null  && mk2 != null && mk1.isShowMarker() && mk2.isShowMarker();
			boolean marker1 = mk1 != null && mk1.isShowMarker();
			boolean marker2 = mk2 != null && mk2.isShowMarker();
			
			if(marker1 || marker2)
			{
				// Row index for marker 2: 0 when marker 1 is hidden, so marker 2 moves up to the
				// first row.
				int min = marker1 ? 1:0;

				FontMetrics fm = g.getFontMetrics();

				// Row count sizes the box. Example: three rows, font height 13 and ascent 10 give
				// (3-1)*(13+3)+10+3+5 = 50, and the box is filled 55 high.
				int lines = (marker1 ? 1:0) + (marker2 ? 1:0) + (both ? 1:0);
		
				int topY = (int)plotArea.getY();

				int space = 3;
				topY += 10;
				int width = 250;
				int pad = 5;
				int height = (lines-1)*(fm.getHeight()+space) + fm.getAscent() + 3 + pad;

				// The 250 pixel wide box sits 10 pixels in from the right edge and 10 below the
				// top of the plot area.
				int topX = (int)(plotArea.getX() + plotArea.getWidth() - 10 - width);

				// draw label
				g.setColor(Helper.brighter(Color.DARK_GRAY, 0.1));
				g.fillRect(topX, topY, width, height + pad);
				g.setColor(new Color(0, 0, 0, 0.3f));
				g.drawRect(topX, topY, width, height + pad);

				// values
				g.setColor(new Color(0, 0, 0, 0.6f));
				topX += 5;
				topY += pad;
				topY += fm.getAscent();

				// X,Y position of marker
				double xPos1 = mk1.getX();
				double xPos2 = mk2 == null ? 0 : mk2.getX();
				double yPos1 = mk1.getY() + yShift/1e6;
				double yPos2 = mk2 == null ? 0 : mk2.getY() + yShift/1e6;


				String idStr = Lang.get(Lang.Str.PLOT_MARKER_MARKER)+" 1:";
				String idStr2 = Lang.get(Lang.Str.PLOT_MARKER_MARKER)+" 2:";
				String idStrDelta = Lang.get(Lang.Str.PLOT_MARKER_DELTA)+":";
				String xStr1 = !mk1.isShowMarker() ? "-":getDomainString(xPos1);
				String yStr1 = !mk1.isShowMarker() ? "-":getRangeString(yPos1);
				
				String xStr2 = !marker2 ? "-":getDomainString(xPos2);
				String yStr2 = !marker2 ? "-":getRangeString(yPos2);
				
				// Differences are absolute values, shown only when both markers are visible;
				// otherwise a dash is shown.
				String xStrDelta = !both ? "-":getDomainString(Math.abs(xPos2 - xPos1));
				String yStrDelta = !both ? "-":getRangeDeltaString(Math.abs(yPos2 - yPos1));

				int xOffsetVal = 70;
				int xOffsetName = 30;
				int offsetUnit = 10;

				// Labels are right-aligned to the width of "Marker 1:". x values are right-aligned
				// to a column 80 pixels further on, and y values to one 100 pixels beyond that.
				int offsetID = g.getFontMetrics().stringWidth(idStr);

				g.setColor(mk1.getColor());
				if(marker1)			g.drawString(idStr, topX+offsetID - g.getFontMetrics().stringWidth(idStr), topY + 0*(fm.getHeight()+space));
				if(marker1)			g.drawString(xStr1, topX+offsetID + offsetUnit + xOffsetVal - g.getFontMetrics().stringWidth(xStr1), topY + 0*(fm.getHeight()+space));
				if(marker1)			g.drawString(yStr1, topX+offsetID + offsetUnit + xOffsetVal + xOffsetVal + xOffsetName - g.getFontMetrics().stringWidth(yStr1), topY  + 0*(fm.getHeight()+space));
				
				// Marker 2 uses its own colour on row min, directly below marker 1 or in its
				// place.
				if(marker2)			g.setColor(mk2.getColor());
				if(marker2)			g.drawString(idStr2, topX+offsetID - g.getFontMetrics().stringWidth(idStr2), topY + min*(fm.getHeight()+space));
				if(marker2)			g.drawString(xStr2, topX+offsetID + offsetUnit + xOffsetVal - g.getFontMetrics().stringWidth(xStr2), topY + min*(fm.getHeight()+space));
				if(marker2)			g.drawString(yStr2, topX+offsetID + offsetUnit + xOffsetVal + xOffsetVal + xOffsetName - g.getFontMetrics().stringWidth(yStr2), topY + min*(fm.getHeight()+space));

				g.setColor(new Color(0, 0, 0, 0.6f));
				// The delta row is fixed at row 2, which is safe because it is drawn only when
				// both marker rows are.
				if(both)			g.drawString(idStrDelta, topX+ + offsetID - g.getFontMetrics().stringWidth(idStrDelta), topY + 2*(fm.getHeight()+space));
				if(both)			g.drawString(xStrDelta, topX+ offsetID + offsetUnit + xOffsetVal - g.getFontMetrics().stringWidth(xStrDelta), topY + 2*(fm.getHeight()+space));
				if(both)			g.drawString(yStrDelta, topX+ offsetID + offsetUnit + xOffsetVal + xOffsetVal + xOffsetName - g.getFontMetrics().stringWidth(yStrDelta), topY + 2*(fm.getHeight()+space));
			}

		}
		// Marks the data origin (0,0) with a red asterisk drawn 5 pixels right of and below it.
		if(relativeMode)
		{
			g.setColor(Color.red);
			g.setFont(g.getFont().deriveFont(Font.BOLD, 20));
			g.drawString("*", (int)xyPlot.getDomainAxis().valueToJava2D(0, getScreenDataArea(), xyPlot.getDomainAxisEdge()) + SNAP_TO_POINT_DISTANCE,
					(int)xyPlot.getRangeAxis().valueToJava2D(0, getScreenDataArea(), xyPlot.getRangeAxisEdge()) + SNAP_TO_POINT_DISTANCE);
		}
	}

	private String getRangeString(double yPos)
	{
		return getString(yPos, yUnit);
	}
	
	private String getRangeDeltaString(double yPos)
	{
		return getDeltaString(yPos, yUnit);
	}
	
	private String getDomainString(double xPos)
	{
		return getString(xPos, xUnit);
	}
	
	/**
	 * MHz values are multiplied by 1e6 before formatting, so 2.5 MHz goes in as 2.5e6 Hz. Unlisted
	 * units fall back to two decimals followed by the enum constant's name.
	 */
	private String getString(double value, eUnit unit)
	{
		if(unit == eUnit.Hz)
			return getFrequencyString(value);
		else if(unit == eUnit.MHz)
			return getFrequencyString(value*1e6);
		else if(unit == eUnit.s)
			return getTimeString(value);
		else if(unit == eUnit.dB)
			return getDBString(value);
		else if(unit == eUnit.dBc_p_Hz)
			return getDBcPHzString(value);
		else if(unit == eUnit.dBm_p_Hz)
			return getDBmPHzString(value);
		else if(unit == eUnit.ppm)
			return getPPMString(value);
		else
			return String.format("%.2f%s", value, unit.toString());
	}
	
	/**
	 * Same as getString except that dBc/Hz and dBm/Hz differences are formatted as plain dB
	 * values.
	 */
	private String getDeltaString(double value, eUnit unit)
	{
		if(unit == eUnit.Hz)
			return getFrequencyString(value);
		else if(unit == eUnit.MHz)
			return getFrequencyString(value*1e6);
		else if(unit == eUnit.s)
			return getTimeString(value);
		else if(unit == eUnit.dB)
			return getDBString(value);
		else if(unit == eUnit.dBc_p_Hz)
			return getDBString(value);
		else if(unit == eUnit.dBm_p_Hz)
			return getDBString(value);
		else if(unit == eUnit.ppm)
			return getPPMString(value);
		else
			return String.format("%.2f%s", value, unit.toString());
	}
	
	/**
	 * Values below 0.1 get two decimals and others one, so 0.05 prints as 0.05 and 3.456 as 3.5.
	 * Negative values also take the two-decimal branch.
	 */
	private String getDBString(double value)
	{
		if(value < 0.1)
			return String.format("%.2f%s", value, Lang.get(Lang.Str.UNIT_DB));
		else
			return String.format("%.1f%s", value, Lang.get(Lang.Str.UNIT_DB));
	}
	
	private String getDBcPHzString(double value)
	{
		// Joins the localized dBc and Hz unit texts with a slash after one decimal.
		return String.format("%.1f%s/%s", value, Lang.get(Lang.Str.UNIT_DBC), Lang.get(Lang.Str.UNIT_HZ));
	}
	
	private String getDBmPHzString(double value)
	{
		return String.format("%.1f%s", value, Lang.get(Lang.Str.UNIT_DBM));
	}
	
	private String getPPMString(double value)
	{
		return String.format("%.1f%s",value, Lang.get(Lang.Str.UNIT_PPM));
	}
	
	/** Returns the time string.*/
	private String getTimeString(double value)
	{
		return UnitConverter.val2Str(value, 5, Lang.get(Lang.Str.UNIT_SECOND));
	}
	
	/** Returns the frequency string.*/
	private String getFrequencyString(double value)
	{
		return UnitConverter.val2Str(value, 7, Lang.get(Lang.Str.UNIT_HZ));
	}
	
	/** Makes the markers draggable*/
	public void setMarkerDraggable(boolean isMarkerDraggable)
	{
		// Affects only later presses. A marker already held keeps moving, because mouseDragged
		// checks only selectedMarker.
		this.isMarkerDraggable = isMarkerDraggable;
	}
	
	/** Make markers snap to a grid of factors of 10*/
	public void setMarkerSnapToGrid(boolean snapMarkerToGrid)
	{
		this.snapMarkerToGrid = snapMarkerToGrid;
	}

	/**
	 * Draws one marker that lies in view, in the plotted coordinates given by the trigger offset
	 * and yShift. x1..y2 are the plot edge pixels, with y1 at the bottom.
	 */
	private void drawMarker(Graphics g, Marker3 marker, int x1, int x2, int y1, int y2)
	{
		Graphics2D g2 = (Graphics2D) g;
		XYPlot xyPlot = getChart().getXYPlot();
		double dx = marker.getX() - (marker.isRelativeUnits() ? TransientManager.triggerOffset : 0);

		double dy = marker.getY() - yShift;
		
		int px = (int)xyPlot.getDomainAxis().valueToJava2D(dx, getScreenDataArea(), xyPlot.getDomainAxisEdge());
		int py =  (int)xyPlot.getRangeAxis().valueToJava2D(dy, getScreenDataArea(), xyPlot.getRangeAxisEdge());

		{
			g2.setColor(marker.getColor());
			g2.setStroke(marker.getStroke());

			if(marker.getOrientation() == Marker3.Orientation.NONE)
			{
				// Free marker with a range: a segment between the two end points. With lines
				// enabled it is a plain segment in the range colour; otherwise both ends get dots
				// and the segment uses the marker colour.
				if(marker.hasRange())
				{
					g2.setColor(marker.getRangeColor());
					if(marker.getRangeOrientation() == Marker3.Orientation.VERTICAL)
					{
						int py1 =  (int)xyPlot.getRangeAxis().valueToJava2D(dy-marker.getRange()/2, getScreenDataArea(), xyPlot.getRangeAxisEdge());
						int py2 =  (int)xyPlot.getRangeAxis().valueToJava2D(dy+marker.getRange()/2, getScreenDataArea(), xyPlot.getRangeAxisEdge());
				
						if(marker.isDrawLines())
						{
							g2.drawLine(px, py1, px, py2);
							// Resets to the marker colour so the centre dot drawn below does not
							// take the range colour.
							g2.setColor(marker.getColor());
						} else
						{
							g2.setColor(marker.getColor());
							g2.fillOval(px-3, py1-3, 6, 6);
							g2.fillOval(px-3, py2-3, 6, 6);
							g2.drawLine(px, py1, px, py2);
						}
						
						if(marker.isDrawValue()) // draw marker center position
							g2.fillOval(px-3, py-3, 6, 6);
					}
					else if(marker.getRangeOrientation() == Marker3.Orientation.HORIZONTAL)
					{	
						// A horizontal range is drawn with half the range on each side of dx, like
						// the vertical case.
						int px1 =  (int)xyPlot.getDomainAxis().valueToJava2D(dx-marker.getRange()/2, getScreenDataArea(), xyPlot.getDomainAxisEdge());
						int px2 =  (int)xyPlot.getDomainAxis().valueToJava2D(dx+marker.getRange()/2, getScreenDataArea(), xyPlot.getDomainAxisEdge());
						if(marker.isDrawLines())
						{
							g2.drawLine(px1, py, px2, py);
							g2.setColor(marker.getColor());
						} else
						{
							g2.setColor(marker.getColor());
							g2.fillOval(px1-3, py-3, 6, 6);
							g2.fillOval(px2-3, py-3, 6, 6);
							g2.drawLine(px1, py, px2, py);
						}
	
						if(marker.isDrawValue()) // draw marker center position
							g2.fillOval(px-3, py-3, 6, 6);
					}
				} else // no range
				{
					if(marker.isDrawValue())
					{
						g2.fillOval(px-3, py-3, 6, 6);
					}
				}
			} else if(marker.getOrientation() == Marker3.Orientation.HORIZONTAL)
			{
				// A horizontal line with a vertical range draws two edge lines across the plot
				// width and a faint (alpha 50) band between them. py1 is the upper end, so py2-py1
				// is a positive height.
				if(marker.hasRange() && marker.isDrawLines())
				{
					g2.setColor(marker.getRangeColor());
					if(marker.getRangeOrientation() == Marker3.Orientation.VERTICAL)
					{
						int py1 =  (int)xyPlot.getRangeAxis().valueToJava2D(dy+marker.getRange()/2, getScreenDataArea(), xyPlot.getRangeAxisEdge());
						int py2 =  (int)xyPlot.getRangeAxis().valueToJava2D(dy-marker.getRange()/2, getScreenDataArea(), xyPlot.getRangeAxisEdge());
				
						g2.drawLine(x2, py1, x1, py1);
						g2.drawLine(x2, py2, x1, py2);
						g2.setColor(new Color(g2.getColor().getRed(), g2.getColor().getGreen(), g2.getColor().getBlue(), 50));
						g2.fillRect(x1, py1, x2-x1, py2-py1);
					}
				}
				
				// The main line spans the full plot width at the marker's y.
				g2.setColor(marker.getColor());

				if(marker.isDrawValue())
					g2.fillOval(px-3, py-3, 6, 6);
				if(marker.isDrawLines())
					g2.drawLine(x2, py, x1, py);
			} else if(marker.getOrientation() == Marker3.Orientation.VERTICAL)
			{
				// A vertical marker with a horizontal range gets a faint band in the current
				// colour (the marker colour set above), reaching a full range to each side of dx
				// and covering the plot height.
				if(marker.hasRange() && marker.getRangeOrientation() == Marker3.Orientation.HORIZONTAL)
				{	
					int px1 =  (int)xyPlot.getDomainAxis().valueToJava2D(dx-marker.getRange(), getScreenDataArea(), xyPlot.getDomainAxisEdge());
					int px2 =  (int)xyPlot.getDomainAxis().valueToJava2D(dx+marker.getRange(), getScreenDataArea(), xyPlot.getDomainAxisEdge());
					g2.setColor(new Color(g2.getColor().getRed(), g2.getColor().getGreen(), g2.getColor().getBlue(), 50));
					g2.fillRect(px1, y2, px2-px1, y1-y2);
				}
				
				g2.setStroke(marker.getStroke());
				g2.setColor(marker.getColor());
	
				if(marker.isDrawValue())
				{
					// When the marker's y is strictly inside the plot, an outlined triangle 12
					// wide and 24 tall points down onto it; otherwise the triangle sits on the
					// bottom edge.
					if(py < y1 && py > y2)
					{
						drawTriangle(g2, false, px, py, px-6, py-24, px+6, py-24);
					} else
					{
						drawTriangle(g2, false, px, y1, px-6, y1-24, px+6, y1-24);
					}
				}
				if(marker.isDrawLines())
				{
					// Small filled triangles at the bottom and top edges point into the plot,
					// joined by a translucent (alpha 70) line.
					drawTriangle(g2, true, px, y1, px-3, y1+6, px+3, y1+6);
					drawTriangle(g2, true, px, y2, px-3, y2-6, px+3, y2-6);
					g.setColor(new Color(marker.getColor().getRed(), marker.getColor().getGreen(), marker.getColor().getBlue(), 70));
					g.drawLine(px, y2, px, y1);
				}
			}
			
		}
	}

	/**
	 * Draws a marker whose position is outside the visible range, pinned 3 pixels past the nearest
	 * plot edge. mousePressed uses the same margin, so the pinned marker can still be grabbed.
	 */
	private void drawMarkerOutside(Graphics g, Marker3 marker, int x1, int x2, int y1, int y2)
	{
		Graphics2D g2 = (Graphics2D) g;
		XYPlot xyPlot = getChart().getXYPlot();
		double xStart = xyPlot.getDomainAxis().getRange().getLowerBound();
		double xEnd = xyPlot.getDomainAxis().getRange().getUpperBound();
		double yStart = xyPlot.getRangeAxis().getRange().getLowerBound();
		double yEnd = xyPlot.getRangeAxis().getRange().getUpperBound();
		
		int xStartPixel =  (int)xyPlot.getDomainAxis().valueToJava2D(xStart, getScreenDataArea(), xyPlot.getDomainAxisEdge());
		int xEndPixel =  (int)xyPlot.getDomainAxis().valueToJava2D(xEnd, getScreenDataArea(), xyPlot.getDomainAxisEdge());
		int yStartPixel =  (int)xyPlot.getRangeAxis().valueToJava2D(yStart, getScreenDataArea(), xyPlot.getRangeAxisEdge());
		int yEndPixel =  (int)xyPlot.getRangeAxis().valueToJava2D(yEnd, getScreenDataArea(), xyPlot.getRangeAxisEdge());
		
		double dx = marker.getX() - (marker.isRelativeUnits() ? TransientManager.triggerOffset : 0);
		double dy = marker.getY() - yShift;
		
		int px = (int)xyPlot.getDomainAxis().valueToJava2D(dx, getScreenDataArea(), xyPlot.getDomainAxisEdge());
		int py =  (int)xyPlot.getRangeAxis().valueToJava2D(dy, getScreenDataArea(), xyPlot.getRangeAxisEdge());
	
		// keep the marker just outside the edge of the plot area
		int px1 = Math.min(Math.max(px, xStartPixel - 3), xEndPixel + 3);
		// yStartPixel is the lower-bound pixel, usually the bottom, so the clamp window runs from
		// 3 pixels above the top to 3 pixels below the bottom.
		int py1 = Math.max(Math.min(py, yStartPixel + 3), yEndPixel - 3);
		
		g2.setColor(marker.getColor());
		g2.setStroke(marker.getStroke());

		// A free marker becomes a single dot at the pinned point, whatever its range settings.
		if(marker.getOrientation() == Marker3.Orientation.NONE)
		{
			if(marker.getRangeOrientation() == Marker3.Orientation.VERTICAL)
			{
				
				if(marker.isShowMarker())
					g2.fillOval(px1-3, py1-3, 6, 6);
				
			
			} else 
			{
				if(marker.isShowMarker())
					g2.fillOval(px1-3, py1-3, 6, 6);
			}
		} else if(marker.getOrientation() == Marker3.Orientation.HORIZONTAL)
		{
			// Horizontal markers outside the range become a full-width line at the pinned y.
			if(marker.isDrawLines())
				g2.drawLine(x2, py1, x1, py1);
		} else if(marker.getOrientation() == Marker3.Orientation.VERTICAL)
		{
			// Vertical markers outside the range become edge triangles and a line at the pinned x.
			if(marker.isDrawLines())
			{
				drawTriangle(g2, true, px1, y1, px1-3, y1+6, px1+3, y1+6);
				drawTriangle(g2, true, px1, y2, px1-3, y2-6, px1+3, y2-6);
				g.drawLine(px1, y2, px1, y1);
			}
		}
		
	}
	
	/** Draws a triangle.
	 * @param fill - true if the triangle should be filled*/
	private void drawTriangle(Graphics2D g2, boolean fill, int p1X, int p1Y, int p2X, int p2Y, int p3X, int p3Y)
	{
		
		// The first point is repeated at the end so the outline path closes back on itself.
		int[] xpoints = {p1X, p2X, p3X, p1X};
		int[] ypoints = {p1Y, p2Y, p3Y, p1Y};

		GeneralPath triangle =
				new GeneralPath(GeneralPath.WIND_EVEN_ODD, xpoints.length);
		triangle.moveTo(xpoints[0], ypoints[0]);

		for (int i = 1; i < xpoints.length; i++) {
			triangle.lineTo(xpoints[i], ypoints[i]);
		};
		if(fill)	g2.fill(triangle);
		else		g2.draw(triangle);
	}
	
	/**
	 * Moves each curve-following vertical marker onto the first series at the marker's x. The
	 * dataset must be an XYSeriesCollection; an empty one returns early. Only
	 * IllegalArgumentException is caught and logged.
	 */
	public void refreshMarkers()
	{
		try
		{
			if(((XYSeriesCollection) getChart().getXYPlot().getDataset()).getSeriesCount() <= 0)	return;
			@SuppressWarnings("unchecked")
			XYSeries trace = ((XYSeriesCollection) getChart().getXYPlot().getDataset()).getSeries(0);
			for(Marker3 m : markers)		// check all markers
				if(m != null && m.isSnapValueToCurve() && m.getOrientation() == Marker3.Orientation.VERTICAL)
					m.setY(getYValueFromSeries(trace, m.getX()));
					
		} catch (IllegalArgumentException e)
		{
			Log.exception(e);
		}
	}
	
	/**
	 * Update the marker position to match the peak position
	 * @param m - marker to move to the peak
	 */
	public void detectPeak(Marker3 m)
	{
		// Moves the marker to the largest y of the first series. The strict comparison keeps the
		// first point on ties. Series with fewer than 3 points leave the marker unchanged. An
		// empty collection makes getSeries(0) throw.
		@SuppressWarnings("unchecked")
		XYSeries trace = ((XYSeriesCollection) getChart().getXYPlot().getDataset()).getSeries(0);
		
		//check if there is enough data
		if(trace.getItemCount() < 3)	return;
		
		double maxX=0, maxY=-Double.MAX_VALUE;
		XYDataItem point;
		for(int i=0; i < trace.getItemCount() ; i++)
		{
			point = trace.getDataItem(i);
			if(maxY < point.getYValue())
			{
				maxX = point.getXValue();
				maxY = point.getYValue();
			}
		}
			
		m.setX(maxX, true);
		m.setY(maxY, true);
		
		repaint();
	}
	
	/** Returns the Y value for a specific x value.
	 * @param x - X boundary for Y value search*/
	private double getYValueFromSeries(XYSeries series, double x)
	{
		// check if series is long enough
		if(series.getItemCount() < 3)	return(0);
		
		
		// find index where the series x values are larger than the marker value
		int index = 0;
		XYDataItem point;
		
		// Finds the first point whose x exceeds the target, assuming x values ascend; a null item
		// also stops the search.
		for(index=0 ; index < series.getItemCount() ; index++)
		{
			point = series.getDataItem(index);
			if(point == null)
				break;
			else
				if(point.getXValue() > x)
					break;
		}
		

		// Picks the pair to interpolate between, then returns 0 if x falls outside it. Example
		// with points (1,10), (2,20), (3,30): x=2.5 gives index 2 and 20+10*0.5 = 25. x=3 uses the
		// last pair and gives 30. x=0.5 gives 0.
		double x1, x2;
		double y1, y2;
		
		if(index == series.getItemCount())
		{
			// take last index
			x1 = series.getDataItem(series.getItemCount()-2).getXValue();
			x2 = series.getDataItem(series.getItemCount()-1).getXValue();
			
			y1 = series.getDataItem(series.getItemCount()-2).getYValue();
			y2 = series.getDataItem(series.getItemCount()-1).getYValue();
		} else if(index == 0)
		{
			// take first two indexes
			x1 = series.getDataItem(0).getXValue();
			x2 = series.getDataItem(1).getXValue();
			
			y1 = series.getDataItem(0).getYValue();
			y2 = series.getDataItem(1).getYValue();
		} else
		{
			// take proper point
			x1 = series.getDataItem(index-1).getXValue();
			x2 = series.getDataItem(index).getXValue();
			
			y1 = series.getDataItem(index-1).getYValue();
			y2 = series.getDataItem(index).getYValue();
		}
		
		// check if x is within the bounds
		if(x > x2 || x < x1)	return(0);
		
		
		// calculate y value for x
		return(y1 + (y2-y1)*(x-x1)/(x2-x1));
	}
	
	/**
	 * Returns the live list, not a copy, so changes by the caller show up on the next repaint.
	 */
	public List<Marker3> getMarkers3()
	{
		return(this.markers);
	}
	

	/**
	 * Prints this panel in landscape after the system print dialog. Cancelling does nothing, and a
	 * PrinterException is shown in a message box.
	 */
	public void createChartPrintJob() {
		PrinterJob pjob = PrinterJob.getPrinterJob();
		PageFormat preformat = new PageFormat();
		preformat.setOrientation(PageFormat.LANDSCAPE);
		pjob.setPrintable(this, preformat);
		if (pjob.printDialog()) {
			try {
				pjob.print();
			} catch (PrinterException e) {
				JOptionPane.showMessageDialog(this, e);
			}
		}
	}
	
	@Override
	public boolean printOutChart()
	{
		createChartPrintJob();
		// Returns true whether the job printed, was cancelled or failed.
		return(true);
	}
	
	@Override
	public String getTitle() {
		TextTitle title = this.getChart().getTitle();
		// Null when the chart has no title.
		return title == null ? null : title.getText();
	}

	@Override
	public void setTitle(String title) {
		this.getChart().setTitle(title);
	}


	@Override
	public void doSaveAs() throws IOException 
	{
		super.doSaveAs();
	}
	
	/**
	 * Paints the whole component, including markers and readout, into an ARGB image the size of
	 * the panel and places it on the system clipboard with no owner callback.
	 */
	public void doCopy() {
		BufferedImage bi = new BufferedImage(getWidth(), getHeight(),
			    BufferedImage.TYPE_INT_ARGB);
		paint(bi.getGraphics());

		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
		          new ImageSelection(bi), null);
	}

	/**
	 * Clipboard wrapper that offers the image in the image flavor and refuses any other flavor.
	 */
	private class ImageSelection implements Transferable {

		private final Image image;

		public ImageSelection(Image image)
		    {
			this.image = image;
		    }

		@Override
		public DataFlavor[] getTransferDataFlavors()
		    {
			return new DataFlavor[]
			{
			    DataFlavor.imageFlavor
		    };     
		    }

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor)
		    {
			return DataFlavor.imageFlavor.equals(flavor);
		    }

		@Override
		public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException
		    {
			if (!DataFlavor.imageFlavor.equals(flavor))
			    {
				throw new UnsupportedFlavorException(flavor);
			    }
			return image;
		    }
	}
	
	@Override
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
		// Printing lays the chart out 1.5 times larger than the page area and shrinks it back.
		return(print(g, pageFormat, pageIndex, 1.5));
	}
	
	/**
	 * Only page 0 exists. The background is white while printing and reset to
	 * PlotPanel.chartbgColor on both exits. The panel is resized to the imageable area times scale
	 * and the graphics scaled by 1/scale, so a 500 by 700 point area is laid out at 750 by 1050
	 * and drawn at two thirds size.
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex, double scale) {
		getChart().setBackgroundPaint(Color.white);
        if (pageIndex != 0) {
        	getChart().setBackgroundPaint(PlotPanel.chartbgColor);
            return NO_SUCH_PAGE;
        }
        Graphics2D g2d = (Graphics2D) g;
        double x = pageFormat.getImageableX();
        double y = pageFormat.getImageableY();
        double w = pageFormat.getImageableWidth()*scale;
        double h = pageFormat.getImageableHeight()*scale;
       

        Dimension prefSize = getSize();
        setSize((int)w,(int)h);
        g2d.translate(x, y);
        g2d.scale(1/scale, 1/scale);
        
        paintComponent(g2d);
        // Restores the on-screen size after the direct paint, so the visible panel does not keep
        // the print layout.
        setSize(prefSize);
        
        getChart().setBackgroundPaint(PlotPanel.chartbgColor);
        return PAGE_EXISTS;
	}

	public void setShowMarkerWindow(boolean showMarkerWindow) {
		this.showMarkerWindows = showMarkerWindow;
	}

	public void setMarker3YShift(double yShift)
	{
		// Takes effect on the next repaint, since no repaint is requested here.
		this.yShift = yShift;
	}
	
	public void setRelativeAsterisk(boolean b) {
		// Turns the red asterisk at the data origin on or off from the next repaint.
		this.relativeMode = b;
	}
	
	public boolean isDraggingMarker()
	{
		return draggingMarker;
	}
	
	/**
	 * Returns the last drag position as {x, y} and resets both to 0, so a second call with no drag
	 * in between returns {0, 0}.
	 */
	public double[] getChartVal()
	{
		double[] v = new double[] {chartX,chartY};
		chartX = 0;
		chartY = 0;
		return v;
	}
}
