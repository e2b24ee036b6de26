/*
 * Holds the state of one plot marker: its position, how it is drawn, an optional range band, and
 * selection and drag flags. The x, y and range setters notify their own listener list, and their
 * overloads can skip that notice. The lists are copy-on-write, so a listener can add or clear
 * listeners during a notice without breaking the loop. Most setters return the marker, so calls
 * can be chained.
 */
package dorrito.apph.data.marker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Marker3 {
	
	public static final BasicStroke DEFAULT_STROKE = new BasicStroke(1f);
	public static final Color DEFAULT_COLOR = Color.BLACK;
	
	// position of marker
	// actually position of the starting point
	private double x, y;
	
	// show marker
	private boolean showMarker;
	
	// marker orientation
	private Orientation orientation;
	
	// marker has a range
	private boolean hasRange;
	
	// range of marker
	private double range;
	
	// range orientation
	private Orientation rangeOrientation;
	
	// draw corresponding lines
	private boolean drawLines;
	
	// draw value of marker
	private boolean drawValue;
	
	/**
	 * Also decides hasRange in the full constructor: a non-null range color there turns the range
	 * on.
	 */
	private Color rangeColor;
	
	// color of displayed marker
	private Color color;
	
	// line stroke related to value position
	// can be null for no line
	private final Stroke lineStroke;
	
	// marker value listener for x and y changes 
	private final List<MarkerListener> xValueListeners = new CopyOnWriteArrayList<MarkerListener>();
	private final List<MarkerListener> yValueListeners = new CopyOnWriteArrayList<MarkerListener>();
	private final List<MarkerListener> rangeListeners =  new CopyOnWriteArrayList<MarkerListener>();
	
	// marker is selected and highlighted 
	private boolean selected;
	
	/**
	 * Only stored and read back; nothing in this class acts on it.
	 */
	private boolean snapValueToCurve;
	
	// marker values are relative to the trigger offset
	private boolean dependOnTriggerOffset = false;
	
	// marker is dragable
	private boolean dragable;
	
	public enum Orientation {
		HORIZONTAL,
		VERTICAL,
		NONE
	}
	
	/**
	 * Leaves the marker hidden and not draggable, since dragable keeps its default false. It is
	 * horizontal with a vertical range, and lines are off even though a default stroke is set.
	 */
	public Marker3() {
	    super();
		range = 0.0;
		y = 0.0;
		x = 0.0;
		selected = false;
		drawValue = false;
		drawLines = false;
		hasRange = false;
		showMarker = false;
		orientation = Orientation.HORIZONTAL;
		rangeOrientation = Orientation.VERTICAL;
		// The chained assignment gives both the marker and its range the same black default.
		rangeColor = color = DEFAULT_COLOR;
		lineStroke = DEFAULT_STROKE;
	}
	
	/**
	 * Shows the marker and makes it draggable. hasRange is true only for a non-null rangeColor,
	 * and drawLines only for a non-null lineStroke. For example, (1.5, 0, RED, VERTICAL, null,
	 * 2.0, null) keeps range 2.0 but hasRange false, draws no lines, and gets a HORIZONTAL range
	 * orientation.
	 */
	public Marker3(double x, double y, Color color, Orientation orientation, Color rangeColor, double range, Stroke lineStroke) {
		this.x = x;
		this.y = y;
		this.color = color;
		this.showMarker = true;
		this.orientation = orientation;
		this.hasRange = rangeColor != null;
		this.rangeColor = rangeColor;
		this.range = range;
		// lineStroke is final, so a stroke can only be given here; later setDrawLines(true) on a
		// null-stroke marker has no stroke to draw with.
		this.drawLines = lineStroke != null;
		this.lineStroke = lineStroke;
		this.dragable = true;
		// range runs perpendicular to the marker
		if(orientation == Orientation.HORIZONTAL) {
			this.rangeOrientation = Orientation.VERTICAL;
		}
		else if(orientation == Orientation.VERTICAL) {
			this.rangeOrientation = Orientation.HORIZONTAL;
		}
		else {
			// NONE, and also a null orientation, fall through to a vertical range, the same as a
			// horizontal marker.
			this.rangeOrientation = Orientation.VERTICAL;
		}
	}
	
	public Marker3 setShowMarker(boolean showMarker) {
		this.showMarker = showMarker;
		return this;
	}
	
	public boolean isShowMarker() {
		return this.showMarker;
	}
	
	public Marker3 setDrawLines(boolean drawLines) {
		this.drawLines = drawLines;
		return this;
	}
	
	public boolean isDrawLines() {
		return this.drawLines;
	}
	
	public Marker3 setDrawValue(boolean drawValue) {
		this.drawValue = drawValue;
		return this;
	}
	
	public boolean isDrawValue() {
		return this.drawValue;
	}
	
	public Marker3 setX(double x) {
		return setX(x, true);
	}
	
	/**
	 * The value is stored before listeners run, so a listener that reads getX sees the new value.
	 * With fireListeners false the change is silent.
	 */
	public Marker3 setX(double x, boolean fireListeners) {
		this.x = x;
		
		if(fireListeners) {
			for(MarkerListener l : xValueListeners) {
				l.valueChanged(this.x);
			}
		}
		return this;
	}
	
	public double getX() {
		return x;
	}
		
	public Marker3 setY(double y) {
		return setY(y, true);
	}
	
	/**
	 * Same order as setX: store first, then notify the y listeners only.
	 */
	public Marker3 setY(double y, boolean fireListeners) {
		this.y = y;
		if(fireListeners) {
			for(MarkerListener l : yValueListeners) {
				l.valueChanged(this.y);
			}
		}
		return this;
	}
	
	public double getY() {
		return y;
	}
	
	public Marker3 setOrientation(Orientation orientation) {
		this.orientation = orientation;
		return this;
	}
	
	public Orientation getOrientation() {
		return orientation;
	}
	
	public boolean hasRange() {
		return hasRange;
	}
	
	/**
	 * Always notifies range listeners, even when hasRange is false. A null color or orientation
	 * keeps the previous value instead of clearing it.
	 */
	public Marker3 setRange(boolean hasRange, double range, Orientation rangeOrientation, Color rangeColor) {
		this.hasRange = hasRange;
		this.range = range;
		if(rangeColor != null) {
			this.rangeColor = rangeColor;
		}
		if(rangeOrientation != null) {
			this.rangeOrientation = rangeOrientation;
		}
		for(MarkerListener l : rangeListeners) {
			l.valueChanged(this.range);
		}
		return this;
	}
	
	/**
	 * Same as the four-argument form, except the notice can be turned off.
	 */
	public Marker3 setRange(boolean hasRange, double range, Orientation rangeOrientation, Color rangeColor, boolean fireListeners) {
		this.hasRange = hasRange;
		this.range = range;
		if(rangeColor != null) {
			this.rangeColor = rangeColor;
		}
		if(rangeOrientation != null) {
			this.rangeOrientation = rangeOrientation;
		}
		if(fireListeners) {
			for(MarkerListener l : rangeListeners) {
				l.valueChanged(this.range);
			}
		}
		return this;
	}
	
	public double getRange() {
		return this.range;
	}
	
	public Color getRangeColor() {
		return rangeColor;
	}
	
	public Orientation getRangeOrientation() {
		return rangeOrientation;
	}
	
	public Marker3 setSelected(boolean selected) {
		this.selected = selected;
		return this;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
	
	public Stroke getStroke() {
		return lineStroke;
	}
	
	public Color getColor() {
		// While selected the marker reports black, and the stored color is kept so deselecting
		// restores it. A marker already using DEFAULT_COLOR looks the same either way.
		return selected ? Color.black : color;
	}
	
	public void setColor(Color color) {
		this.color = color;
	}
	
	public void addXValueListener(MarkerListener l) {
		xValueListeners.add(l);
	}
	
	public void clearXValueListeners() {
		xValueListeners.clear();
	}
	
	public void addYValueListener(MarkerListener l) {
		yValueListeners.add(l);
	}
	
	public void clearYValueListeners() {
		yValueListeners.clear();
	}
	
	public void addRangeListener(MarkerListener l) {
		rangeListeners.add(l);
	}
	
	public void clearRangeListeners() {
		rangeListeners.clear();
	}
	
	public Marker3 setSnapValueToCurve(boolean snapValueToCurve) {
		this.snapValueToCurve = snapValueToCurve;
		return this;
	}
	
	public boolean isSnapValueToCurve() {
		return this.snapValueToCurve;
	}
	
	public void setDependOnTriggerOffset(boolean dependOnTriggerOffset) {
		this.dependOnTriggerOffset = dependOnTriggerOffset;		
	}
	
	/**
	 * Returns the trigger-offset flag set by setDependOnTriggerOffset.
	 */
	public boolean isRelativeUnits() {
		return this.dependOnTriggerOffset;
	}
	
	public Marker3 setDragable(boolean dragable) {
		this.dragable = dragable;
		return this;
	}
	
	public boolean isDragable() {
		return this.dragable;
	}
}
