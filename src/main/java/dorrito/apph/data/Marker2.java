/*
 * Holds a plot marker's position in Hz, its value and unit, and its display settings: colour,
 * stroke, orientation, an optional range band and a delay value. Two kinds of registered receivers
 * are driven from here. setPosition writes the new position in MHz into each listening text field,
 * focuses it and sends a synthetic Enter keystroke. setDelay passes the delay to each
 * IDelayChanger. Selection only changes the reported colour. Both receiver lists are plain
 * ArrayLists iterated in place on the caller's thread.
 */
package dorrito.apph.data;

import dorrito.apph.security.Log;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Robot;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

public class Marker2 {
	private double position;
	private double value;
	private final ISample.eUnit unit;
	private boolean drawValue;
	private boolean hasRange;
	private double range;
	private Color rangeColor;
	private boolean showMarker;
	private boolean inRange = true;
	private final MarkerOrientation orientation;
	private Color c;
	private final Stroke stroke;
	private final List<JTextField> listeningTextFields = new ArrayList<>();
	private final List<IDelayChanger> delayUpdaters = new ArrayList<>();
	private double delayValue;
	private boolean showDelay;
	private boolean selected;

	/**
	 * This is a per-instance stroke one unit wide. Only the no-argument constructor uses it, and
	 * field initialisers run before the constructor body, so it is already set there.
	 */
	private final BasicStroke DEFAULT_STROKE = new BasicStroke(1);

	public enum MarkerOrientation {
		HORIZONTAL, VERTICAL, POINT;
	}

	public Marker2(final double position, final ISample.eUnit unitMeasured, final boolean showMarker, final Color c, final Stroke s,
			final MarkerOrientation orientation) {
		this.position = position;
		unit = unitMeasured;
		this.showMarker = showMarker;
		this.c = c;
		this.orientation = orientation;
		this.stroke = s;
	}

	/**
	 * Builds a hidden horizontal marker at 0 in dBc_p_Hz. No colour is set, so getColor returns
	 * null unless the marker is selected.
	 */
	public Marker2() {
		showMarker = false;
		position = 0;
		unit = ISample.eUnit.dBc_p_Hz;
		orientation = MarkerOrientation.HORIZONTAL;
		stroke = DEFAULT_STROKE;
	}

	/**
	 * Only stores the range settings; no receiver is notified.
	 */
	public void setRange(final boolean enable, final double range, final Color col) {
		hasRange = enable;
		this.range = range;
		this.rangeColor = col;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public boolean hasRange() {
		return hasRange;
	}

	public double getRange() {
		return range;
	}

	public Color getRangeColor() {
		return rangeColor;
	}

	/**
	 * While the marker is selected this returns black in place of its own colour.
	 */
	public Color getColor() {
		return selected ? Color.black : c;
	}

	public boolean isDrawValue() {
		return drawValue;
	}

	public MarkerOrientation getOrientation() {
		return orientation;
	}

	public boolean isShowMarker() {
		return showMarker;
	}

	public double getPosition() {
		return position;
	}

	public double getValue() {
		return value;
	}

	@Override
	public String toString() {
		return getPositionString();
	}

	public ISample.eUnit getUnit() {
		return unit;
	}

	public void setInRange(final boolean b) {
		inRange = b;
	}

	/**
	 * Sets the position in the plot in Hz and updates the listening text fields
	 * 
	 * @param value
	 *            Position in Hz
	 */
	public void setPosition(final double value) {
		// For each non-null field, the text is the position divided by 1e6 in %f format, so 2.5e6
		// Hz becomes "2.500000". The field then requests focus, and a new java.awt.Robot presses
		// and releases Enter. That key event goes to whichever component holds focus when it is
		// processed. If creating the Robot throws an AWTException, the exception is logged and the
		// loop moves on to the next field.
		position = value;
		for (final JTextField tf : listeningTextFields) {
			if (tf != null) {
				tf.setText(String.format("%f", value / 1e6));
				tf.requestFocusInWindow();

				try {
					final Robot robot = new Robot();
					robot.keyPress(KeyEvent.VK_ENTER);
					robot.keyRelease(KeyEvent.VK_ENTER);
				} catch (final AWTException e) {
					Log.exception(e);
				}
			}
		}
	}

	public void setValue(final double value) {
		this.value = value;
	}

	public void addDelayUpdater(final IDelayChanger updater) {
		delayUpdaters.add(updater);
	}

	/**
	 * Adds an element which will be updated when the marker position is changed
	 * 
	 * @param tf
	 *            the text field to update
	 */
	public void addListeningTextField(final JTextField tf) {
		listeningTextFields.add(tf);
	}

	/**
	 * Removes all the listening text fields.
	 */
	public void clearListeningTextField() {
		listeningTextFields.clear();
	}

	public void setDrawValue(final boolean draw) {
		drawValue = draw;
	}

	public void setShowMarker(final boolean b) {
		showMarker = b;
	}

	public boolean isInRange() {
		return inRange;
	}

	/**
	 * Compares this marker's position with a Marker's frequency and returns -1, 0 or 1.
	 */
	public int compareTo(final Marker o) {
		if (position < o.getFrequency()) {
			return -1;
		} else if (position == o.getFrequency()) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Prints the raw position in Hz with %f, unscaled, so 1.5e6 gives "1500000.000000".
	 */
	public String getPositionString() {
		return String.format("%f", position);
	}

	public interface IDelayChanger {
		void updateDelay(double value);
	}

	/**
	 * Stores both values first, then calls each non-null updater with the delay value. This
	 * happens even when enable is false.
	 */
	public void setDelay(final boolean enable, final double value) {
		delayValue = value;
		showDelay = enable;
		for (final IDelayChanger updater : delayUpdaters) {
			if (updater != null) {
				updater.updateDelay(delayValue);
			}
		}

	}

	public boolean isShowDelay() {
		return showDelay;
	}

	public double getDelayValue() {
		return delayValue;
	}

	public void setSelected(final boolean b) {
		selected = b;
	}

	public boolean isSelected() {
		return selected;
	}

}
