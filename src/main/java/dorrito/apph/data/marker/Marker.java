/*
 * A numbered marker holding a frequency, a value with its unit, and display flags. It formats
 * these for labels and sorts markers by frequency. Colours come from a static map shared by every
 * Marker and keyed by marker number, so setting the colour for a number changes the map entry that
 * all markers with that number read. A colour change also cascades to the marker's DeltaMarkers.
 * getMarkerFromString rebuilds a marker from text of the form "value multiplier value unit".
 */
package dorrito.apph.data.marker;

import dorrito.apph.config.language.Lang;
import dorrito.apph.data.ISample;

import java.awt.Color;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Marker implements Comparable<Marker>, Serializable {
    /**
     * Shared by all instances; every constructor puts the four default colours for numbers 1 to 4
     * back into it.
     */
    private final static Map<Integer, Color> colorMap = new HashMap<>();
    /**
     * Holds the DeltaMarkers that reference this marker; DeltaMarker.setReference keeps it in
     * step.
     */
    private final        List<DeltaMarker>   references = new ArrayList<>();
    /** The marker number * */
    public               int                 number;
    private              double              xPos;
    private              double              currentValue;
    private              ISample.eUnit       unit;
    private              boolean             draw;
    private              boolean             inRange;
    /**
     * Stays black for markers built without a number; setNumber replaces it with the map entry,
     * which is null for numbers with no entry.
     */
    private              Color               color     = Color.black;
    private              boolean             visible   = true;
    private boolean extraDrawAllowed;
    private Point   point     = new Point();
    private boolean showExtraInfo;

    /**
     * Defaults to position 0, value 0 in dBc/Hz, not drawn, in range, and number 0.
     */
    public Marker() {
        inRange = true;
        draw = false;
        xPos = 0;
        currentValue = 0;
        unit = ISample.eUnit.dBc_p_Hz;
        initializeColorMap();
    }

    public Marker(double xPos, double currentValue, ISample.eUnit unit, boolean draw) {
        inRange = true;
        this.xPos = xPos;
        this.currentValue = currentValue;
        this.unit = unit;
        this.draw = draw;
        initializeColorMap();
    }

    public Marker(int number, double xPos, double currentValue, ISample.eUnit unit, boolean draw) {
        setNumber(number);
        inRange = true;
        this.xPos = xPos;
        this.currentValue = currentValue;
        this.unit = unit;
        this.draw = draw;
        initializeColorMap();
    }

    /**
     * Expects exactly four whitespace-separated tokens; any other count returns a default marker.
     * Example: "2.5", the localized kHz text, "−100.0" and a unit gives position 2500 with value
     * −100.0. A multiplier matching none of the localized units leaves the number in Hz, and bad
     * numbers throw NumberFormatException.
     */
    public static Marker getMarkerFromString(String str) {
        Marker marker = new Marker();
        String[] splits = str.split("\\s+");
        if (splits.length == 4) {
            double freq = Double.parseDouble(splits[0]);
            String freqMultiplier = splits[1];
            if (freqMultiplier.equals(Lang.get(Lang.Str.UNIT_KHZ)))
                freq *= 1e3;
            else if (freqMultiplier.equals(Lang.get(Lang.Str.UNIT_MHZ)))
                freq *= 1e6;
            else if (freqMultiplier.equals(Lang.get(Lang.Str.UNIT_GHZ)))
                freq *= 1e9;
            double value = Double.parseDouble(splits[2]);
            ISample.eUnit unit = ISample.eUnit.getEnumByString(splits[3]);

            marker.setPosition(freq);
            marker.setCurrentValue(value, unit);
        }
        return marker;
    }

    public List<DeltaMarker> getDeltas() {
        return references;
    }

    private void initializeColorMap() {
        colorMap.put(1, new Color(0x19730B));
        colorMap.put(2, new Color(0x1B5AA2));
        colorMap.put(3, new Color(0x721DD7));
        colorMap.put(4, new Color(0x8A122F));
    }

    public void setNumber(int number) {
        this.number = number;
        setColor();
    }

    public boolean isDrawValue() {
        return draw;
    }

    public double getFrequency() {
        return xPos;
    }

    public double getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(double value, ISample.eUnit unit) {
        currentValue = value;
        this.unit = unit;
    }

    @Override
    public String toString() {
        return getPositionString() + ":  " + getValueString();
    }

    public String getFrequencyString() {
        // Scales to GHz, MHz, kHz or Hz and picks decimals so about three significant digits show:
        // 2.5e7 gives "25.0 MHz", 1.5e5 gives "150 kHz", and 5 gives "5.00 Hz".
        if (xPos >= 1E9) return String.format("%.2f %s", xPos / 1E9, Lang.get(Lang.Str.UNIT_GHZ));
        if (xPos >= 1E8) return String.format("%.0f %s", xPos / 1E6, Lang.get(Lang.Str.UNIT_MHZ));
        if (xPos >= 1E7) return String.format("%.1f %s", xPos / 1E6, Lang.get(Lang.Str.UNIT_MHZ));
        if (xPos >= 1E6) return String.format("%.2f %s", xPos / 1E6, Lang.get(Lang.Str.UNIT_MHZ));
        if (xPos >= 1E5) return String.format("%.0f %s", xPos / 1E3, Lang.get(Lang.Str.UNIT_KHZ));
        if (xPos >= 1E4) return String.format("%.1f %s", xPos / 1E3, Lang.get(Lang.Str.UNIT_KHZ));
        if (xPos >= 1E3) return String.format("%.2f %s", xPos / 1E3, Lang.get(Lang.Str.UNIT_KHZ));
        if (xPos >= 1E2) return String.format("%.0f %s", xPos, Lang.get(Lang.Str.UNIT_HZ));
        if (xPos >= 1E1) return String.format("%.1f %s", xPos, Lang.get(Lang.Str.UNIT_HZ));
        return String.format("%.2f %s", xPos, Lang.get(Lang.Str.UNIT_HZ));
    }

    public ISample.eUnit getUnit() {
        return unit;
    }

    public void setDraw(boolean draw) {
        this.draw = draw;
    }

    public boolean isInRange() {
        return inRange;
    }

    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    @Override
    public int compareTo(Marker o) {
        if (this.xPos < o.getFrequency())
            return -1;
        else if (this.xPos == o.getFrequency())
            return 0;
        else
            return 1;
    }

    public String getPositionString() {
        return String.format("%s", getFrequencyString());
    }

    public String getNumberString() {
        String num = String.format("%d", number);
        while (num.length() < 2) num = " " + num;
        return num;
    }

    public String getValueString() {
        // Out-of-range markers show "NA" instead of a stale value.
        if (inRange) return String.format("%.1f %s", currentValue, unit);
        else return "NA";
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color value) {
        // replace only changes numbers already in the map; for any other number the map is
        // unchanged, and setColor then reads null.
        colorMap.replace(number, value);
        setColor();
    }

    public void setColor() {
        // Each registered delta re-reads the map with its own number, which the reference's number
        // was copied into.
        color = colorMap.get(number);
        references.forEach(Marker::setColor);
    }

    public boolean isShowMarker() {
        return visible;
    }

    public void setShowMarker(boolean visible) {
        this.visible = visible;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public boolean isShowExtraInfo() {
        return showExtraInfo;
    }

    public void setShowExtraInfo(boolean showInfo) {
        showExtraInfo = showInfo;
    }

    public void setPosition(double position) {
        xPos = position;
    }
}
