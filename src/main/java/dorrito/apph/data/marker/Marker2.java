/*
 * A plot marker with a position, value, orientation and stroke, plus an optional shaded range and
 * an optional delay. Changing the position pushes the new value into each registered text field
 * and simulates an Enter key there. Changing the delay notifies each registered IDelayChanger.
 * Selecting the marker makes getColor return black without losing the stored colour.
 */
package dorrito.apph.data.marker;

import dorrito.apph.data.ISample;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

public class Marker2 {
    /**
     * Used only by the no-argument constructor as the stroke.
     */
    private final BasicStroke        DEFAULT_STROKE       = new BasicStroke(1);
    private final ISample.eUnit      unit;
    private final MarkerOrientation  orientation;
    private final Stroke             stroke;
    private final List<JTextField>   listeningTextFields  = new ArrayList<>();
    private final List<IDelayChanger> delayUpdaters        = new ArrayList<>();
    private       double             position;
    private       double             value;
    private       boolean            drawValue;
    private       boolean            hasRange;
    private       double             range;
    private       Color              rangeColor;
    private       boolean            showMarker;
    private       boolean            inRange             = true;
    private       Color              color;
    private       double             delayValue;
    private       boolean            showDelay;
    private       boolean selected;

    public Marker2(double position, ISample.eUnit unit, boolean showMarker, Color color, Stroke stroke, MarkerOrientation orientation) {
        this.position = position;
        this.unit = unit;
        this.showMarker = showMarker;
        this.color = color;
        this.orientation = orientation;
        this.stroke = stroke;
    }

    /**
     * Leaves the colour, range colour and value at their defaults, so getColor returns null unless
     * the marker is selected.
     */
    public Marker2() {
        this.position = 0;
        this.unit = ISample.eUnit.dBc_p_Hz;
        this.showMarker = false;
        this.orientation = MarkerOrientation.HORIZONTAL;
        this.stroke = DEFAULT_STROKE;
    }

    /**
     * The flag decides whether a range is drawn at all; the width and colour are stored either
     * way.
     */
    public void setRange(boolean draw, double range, Color color) {
        hasRange = draw;
        this.range = range;
        rangeColor = color;
    }

    public Stroke getStroke() {
        return stroke;
    }

    // Region: Functions

    public boolean hasRange() {
        return hasRange;
    }

    public double getRange() {
        return range;
    }

    public Color getRangeColor() {
        return rangeColor;
    }

    public Color getColor() {
        // Selection overrides the stored colour without changing it, so deselecting restores the
        // original.
        if (selected) return Color.black;
        return color;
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

    // Endregion Functions

    // Region: Properties

    public ISample.eUnit getUnit() {
        return unit;
    }

    public void setInRange(boolean value) {
        inRange = value;
    }

    public void setPosition(double value) {
        position = value;
        // Each non-null field gets the position divided by 1e6 with six decimals; for example
        // 2.5e6 becomes "2.500000". The field is then sent Enter so its own key handling takes the
        // new value.
        listeningTextFields.forEach(tf -> {
            if (tf != null) {
                tf.setText(String.format("%f", position / 1e6));
                tf.requestFocusInWindow();
                // The key is dispatched to the field itself, since requestFocusInWindow does
                // not guarantee focus right away.
                tf.dispatchEvent(new KeyEvent(tf, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            }
        });
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void addDelayUpdater(IDelayChanger delayUpdater) {
        delayUpdaters.add(delayUpdater);
    }

    // Endregion Properties

    // Region: Subroutines

    public void addListeningTextField(JTextField tf) {
        listeningTextFields.add(tf);
    }

    public void clearListeningTextField() {
        listeningTextFields.clear();
    }

    public void setDrawValue(boolean value) {
        drawValue = value;
    }

    public void setShowMarker(boolean value) {
        showMarker = value;
    }

    public boolean isInRange() {
        return inRange;
    }

    // Endregion Subroutines

    // Region: Helper Functions

    public int compareTo(Marker o) {
        // Compares this position with a Marker's frequency and returns −1, 0 or 1; Marker2 does
        // not implement Comparable, so sorting code cannot use this directly.
        if (position < o.getFrequency())
            return -1;
        else if (position == o.getFrequency())
            return 0;
        else
            return 1;
    }

    public String getPositionString() {
        // Shows the raw position with six decimals and no unit scaling, unlike Marker's frequency
        // string.
        return String.format("%f", position);
    }

    // Endregion Helper Functions

    public void setDelay(boolean showDelay, double delay) {
        // Both values are stored before any updater runs, and updaters are told the delay even
        // when showDelay is false; null entries are skipped.
        delayValue = delay;
        this.showDelay = showDelay;
        for (var delayUpdater : delayUpdaters) {
            if (delayUpdater != null) {
                delayUpdater.updateDelay(delayValue);
            }
        }
    }

    public boolean isShowDelay() {
        return showDelay;
    }

    public double getDelayValue() {
        return delayValue;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The no-argument constructor uses HORIZONTAL.
     */
    public enum MarkerOrientation {
        HORIZONTAL,
        VERTICAL,
        POINT,
    }

    /**
     * Receives the new delay value each time setDelay is called.
     */
    public interface IDelayChanger {
        void updateDelay(double delay);
    }
}
