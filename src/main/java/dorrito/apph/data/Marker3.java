/*
 * Holds a chartable marker: an x/y point, its orientation, an optional range band with its own
 * orientation and colour, a line stroke, and flags for selection, value drawing and snapping to a
 * curve. Setters return this so calls can be chained. setX, setY and setRange store the new value
 * and then synchronously call each listener in that value's list, in the order they were added,
 * unless told not to fire. The lists are CopyOnWriteArrayLists, so a listener that adds or clears
 * listeners during a notification does not break the loop in progress.
 */
package dorrito.apph.data;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Marker3 {
	private double x;
	private double y;
	private boolean showMarker;
	private Orientation orientation;
	private boolean hasRange;
	private double range;
	private Orientation rangeOrientation;
	private boolean drawLines;
	private boolean drawValue;
	private Color rangeColor;
	private Color color;
	private final Stroke lineStroke;
	private final List<IListeners> xValueListeners = new CopyOnWriteArrayList<>();
	private final List<IListeners> yValueListeners = new CopyOnWriteArrayList<>();
	private final List<IListeners> rangeListeners = new CopyOnWriteArrayList<>();
	private boolean selected;
	private boolean snapValueToCurve;

	private final BasicStroke DEFAULT_STROKE = new BasicStroke(1);
	private final Color DEFAULT_COLOR = Color.BLACK;

	public enum Orientation {
		HORIZONTAL, VERTICAL, NONE;
	}

	/**
	 * Builds a hidden black marker at (0, 0) with horizontal orientation, a vertical range
	 * orientation and a range of zero, with every other flag off.
	 */
	public Marker3() {
		hasRange = drawLines = drawValue = selected = false;
		showMarker = false;
		orientation = Orientation.HORIZONTAL;
		rangeOrientation = Orientation.VERTICAL;
		range = x = y = 0;
		rangeColor = color = DEFAULT_COLOR;
		lineStroke = DEFAULT_STROKE;
	}

	/**
	 * The marker starts visible. hasRange depends on rColor being non-null, and drawLines on
	 * lineStroke being non-null. The range orientation is perpendicular to the marker: HORIZONTAL
	 * gives VERTICAL, VERTICAL gives HORIZONTAL, and NONE falls through to VERTICAL. selected,
	 * drawValue and snapValueToCurve stay false.
	 */
	public Marker3(final double x, final double y, final Color color, final Orientation orientation, final Color rColor,
			final double range, final Stroke lineStroke) {
		showMarker = true;
		this.x = x;
		this.y = y;
		this.color = color;
		this.orientation = orientation;
		hasRange = rColor != null;
		rangeColor = rColor;
		this.range = range;
		drawLines = lineStroke != null;
		this.lineStroke = lineStroke;
		rangeOrientation = orientation == Orientation.HORIZONTAL ? Orientation.VERTICAL
				: orientation == Orientation.VERTICAL ? Orientation.HORIZONTAL : Orientation.VERTICAL;

	}

	public Marker3 setShowMarker(final boolean b) {
		showMarker = b;
		return this;
	}

	public boolean isShowMarker() {
		return showMarker;
	}

	public Marker3 setDrawLines(final boolean b) {
		drawLines = b;
		return this;
	}

	public boolean isDrawLines() {
		return drawLines;
	}

	public Marker3 setDrawValue(final boolean enable) {
		drawValue = enable;
		return this;
	}

	public boolean isDrawValue() {
		return drawValue;
	}

	/**
	 * Always notifies the x listeners.
	 */
	public Marker3 setX(final double position) {
		return setX(position, true);
	}

	/**
	 * Sets the x position and optionally notifies the x value listeners
	 * 
	 * @param value
	 *            the new x position
	 * @param fireUpdate
	 *            whether the listeners are notified
	 */
	public Marker3 setX(final double value, final boolean fireUpdate) {
		// x is assigned before any listener runs, so a listener that calls getX already sees the
		// new value.
		x = value;
		if (fireUpdate) {
			for (final IListeners listener : xValueListeners) {
				listener.valueChanged(x);
			}
		}
		return this;
	}

	public double getX() {
		return x;
	}

	/**
	 * Always notifies the y listeners.
	 */
	public Marker3 setY(final double value) {
		return setY(value, true);
	}

	public Marker3 setY(final double value, final boolean fireUpdate) {
		y = value;
		if (fireUpdate) {
			for (final IListeners listener : yValueListeners) {
				listener.valueChanged(y);
			}
		}
		return this;
	}

	public double getY() {
		return y;
	}

	/**
	 * Leaves rangeOrientation unchanged; only the full constructor derives the range orientation
	 * from the marker orientation.
	 */
	public Marker3 setOrientation(final Orientation marker) {
		orientation = marker;
		return this;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public interface IListeners {
		void valueChanged(double value);
	}

	public boolean hasRange() {
		return hasRange;
	}

	/**
	 * A null colour or a null orientation keeps the previous one, so setRange(true, 5, null, null)
	 * changes only the flag and the width. Range listeners are always called with the new range,
	 * even when enable is false.
	 */
	public Marker3 setRange(final boolean enable, final double range, final Orientation rangeOrientation, final Color col) {
		hasRange = enable;
		this.range = range;
		if (col != null) {
			rangeColor = col;
		}
		if (rangeOrientation != null) {
			this.rangeOrientation = rangeOrientation;
		}
		for (final IListeners listener : rangeListeners) {
			listener.valueChanged(this.range);
		}
		return this;
	}

	/**
	 * Same as the four-argument form, except that the range listeners are called only when
	 * fireUpdate is true.
	 */
	public Marker3 setRange(final boolean enable, final double range, final Orientation rangeOrientation, final Color col,
			final boolean fireUpdate) {
		hasRange = enable;
		this.range = range;
		if (col != null) {
			rangeColor = col;
		}
		if (rangeOrientation != null) {
			this.rangeOrientation = rangeOrientation;
		}
		if (fireUpdate) {
			for (final IListeners listener : rangeListeners) {
				listener.valueChanged(this.range);
			}
		}
		return this;
	}

	public double getRange() {
		return range;
	}

	public Color getRangeColor() {
		return rangeColor;
	}

	public Orientation getRangeOrientation() {
		return rangeOrientation;
	}

	public Marker3 setSelected(final boolean b) {
		selected = b;
		return this;
	}

	public boolean isSelected() {
		return selected;
	}

	public Stroke getStroke() {
		return lineStroke;
	}

	/**
	 * While the marker is selected this returns black, so a marker whose own colour is black looks
	 * the same in either state.
	 */
	public Color getColor() {
		return selected ? Color.black : color;
	}

	public void addXValueListener(final IListeners updater) {
		xValueListeners.add(updater);
	}

	/**
	 * After this, setX no longer notifies anyone until a new listener is added.
	 */
	public void clearXValueListeners() {
		xValueListeners.clear();
	}

	public void addYValueListener(final IListeners updater) {
		yValueListeners.add(updater);
	}

	public void clearYValueListeners() {
		yValueListeners.clear();
	}

	public void addRangeListener(final IListeners updater) {
		rangeListeners.add(updater);
	}

	public void clearRangeListeners() {
		rangeListeners.clear();
	}

	public Marker3 setSnapValueToCurve(final boolean b) {
		snapValueToCurve = b;
		return this;
	}

	public boolean isSnapValueToCurve() {
		return snapValueToCurve;
	}

}
