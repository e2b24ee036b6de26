/*
 * A range slider built on JSlider whose lower thumb is the model value and whose upper thumb is
 * value plus extent. Each integer position from the minimum upward indexes a list of points, each
 * holding a double value, a label and separate enable flags for the two thumbs; updateLabels keeps
 * one integer slot per point and builds the label table from the list. A change listener runs
 * snapSliders after every model change, and snapSliders moves a thumb back inside the enabled
 * points through the double-valued setters, which pick the nearest point by a scan of the sorted
 * list. The inner UI class paints both thumbs and the band between them, routes mouse drags to one
 * thumb at a time, and repositions the thumbs on model changes except while a drag is under way.
 */
package dorrito.apph.gui.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A JSlider that can operate with a range (upper and lower thumb), as well
 *  as display points at which the thumbs can snap to. The thumbs can also be
 *  disabled at certain points.
 */
public class APRangeSlider extends JSlider {
    private static final long serialVersionUID = 1L;
    private static final Font BASE_LABEL_FONT = new Font(null, Font.PLAIN, 8);
    /**
     * Font for the point labels only; the overrides below store and return it without calling the
     * JComponent versions, and it reaches the labels only when updateLabels next runs.
     */
    private Font labelFont = BASE_LABEL_FONT;

    @Override
    public void setFont(final Font font) {
        this.labelFont = font;
    }

    @Override
    public Font getFont() {
        return this.labelFont;
    }

    /**
     * Points in ascending value order once sorted; the point at index i sits at slider position
     * getMinimum() + i. The nearest-point searches assume this order.
     */
    private final ArrayList<ValuePair> vec = new ArrayList<ValuePair>();
    /**
     * When false, a thumb cannot be picked up with the mouse and is painted grey; the int and
     * double setters and scrollByUnit/scrollByBlock do not check these flags.
     */
    private boolean enableLower = true;
    private boolean enableUpper = true;
    /**
     * Factor applied to the UI's 12x12 base thumb size, so the default of 2 gives 24x24 thumbs; a
     * new value is used the next time the UI recomputes thumb sizes.
     */
    private float sliderSize = 2;

    /**
     * Rebuilds the label table from the point list and, if needed, first resets the maximum so the
     * integer range holds exactly one slot per point. For example, with a minimum of -1 and three
     * points the maximum becomes 1 and the labels go to keys -1, 0 and 1. Labels of points that
     * neither thumb may use are greyed.
     */
    private void updateLabels() {
        final int tableSize = vec.size();
        if (tableSize != getMaximum() - getMinimum() + 1) {
            // Changing the maximum fires a model change, so snapSliders runs here against the list
            // as it stands.
            setMaximum(getMinimum() + tableSize - 1);
        }

        final Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
        int i = getMinimum();
        for (final ValuePair vp : vec) {
            if (vp.enabledLower || vp.enabledUpper) {
                vp.label.setForeground(Color.black);
            } else {
                vp.label.setForeground(Color.gray);
            }
            labelTable.put(i, vp.label);
            labelTable.get(i).setFont(labelFont);
            i++;
        }
        setLabelTable(labelTable);
    }

    public void setEnableLower(final boolean enable) {
        this.enableLower = enable;
    }

    public void setEnableUpper(final boolean enable) {
        this.enableUpper = enable;
    }

    /**
     * One selectable point: the double it stands for, the label drawn under its slot, and whether
     * each thumb may rest on it.
     */
    public class ValuePair implements Comparable<ValuePair> {
        public double value = 0;
        public JLabel label = new JLabel();
        public boolean enabledUpper = true;
        public boolean enabledLower = true;

        public ValuePair(final double value, final JLabel label) {
            this.label = label;
            this.value = value;
        }

        @Override
        public int compareTo(final ValuePair vp) {
            // Compares on hundredths, truncated toward zero: 1.004 against 1.0 gives (int) 0.4 =
            // 0, so values closer than 0.01 compare equal and keep their insertion order under
            // Collections.sort, which is stable.
            return (int) (100 * (value - vp.value));
        }
    }

    /**
     * Constructs a RangeSlider with minimum and maximum values of 0 and 100.
     */
    public APRangeSlider() {
        // No points are created here, so until points are added the 0..100 range has no matching
        // list entries and getValueDouble returns 0.
        super(0, 100);
        setFocusable(false);
        setPaintLabels(true);
        setMajorTickSpacing(1);
        // Every model change runs snapSliders, pulling the thumbs back inside the enabled points.
        // The (min, max) constructor registers the same listener.
        addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                snapSliders();
            }
        });
    }

    /**
     * Constructs a RangeSlider using given min and max values. Each value is
     * assigned a JLabel for display. This constructor also determines the
     * major spacing to equal 1.
     *
     * @param min a minimum RangeSlider
     * @param max a maximum RangeSlider
     */
    public APRangeSlider(final int min, final int max) {
        super(min, max);

        for (int i = min; i <= max; i++) {
            // One point per integer, valued at that integer and labelled with its decimal text, so
            // the range already matches the list when updateLabels runs.
            vec.add(new ValuePair(i, new JLabel(String.format("%d", i))));
        }
        updateLabels();
        setFocusable(false);
        setPaintLabels(true);
        setMajorTickSpacing(1);
        addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                snapSliders();
            }
        });
    }

    @Override
    public void updateUI() {
        // Installs the range UI in place of the look-and-feel slider UI; this runs whenever the
        // look and feel is refreshed.
        setUI(new APSliderUI(this));
        /*
         * Update all labels. This ensures that the current Look and Feel's
         * labels are used.
         */
        updateLabelUIs();
    }

    @Override
    public int getValue() {
        return super.getValue();
    }

    public int getLowerValue() {
        return getValue();
    }

    public double getValueDouble() {
        // Translates the lower thumb's integer position into a list index; positions with no
        // point, as in the no-argument constructor's range, yield 0.
        final int vpindex = getValue() - getMinimum();
        if (vpindex >= 0 && vpindex < vec.size()) {
            return vec.get(vpindex).value;
        }
        return 0;
    }

    public double getLowerValueDouble() {
        return getValueDouble();
    }

    @Override
    public void setValue(final int lowerValue) {
        // Moves only the lower thumb while the upper position (value + extent) stays fixed.
        final int oldValue = getValue();
        if (oldValue == lowerValue) {
            return;
        }

        // Compute new value & extent to maintain upperValue invariant.
        final int oldExtent = getExtent();
        // Clamps the new lower value to between the minimum and the current upper position, then
        // grows or shrinks the extent by the same amount. With value 2 and extent 5 (upper 7),
        // setValue(9) gives newValue = min(max(0, 9), 7) = 7 and newExtent = 5 + 2 - 7 = 0;
        // setValue(-3) with minimum 0 gives value 0 and extent 7.
        final int newValue = Math.min(Math.max(getMinimum(), lowerValue), oldValue + oldExtent);
        final int newExtent = oldExtent + oldValue - newValue;

        getModel().setRangeProperties(newValue, newExtent, getMinimum(), getMaximum(), getValueIsAdjusting());
    }

    public void setLowerValue(final int lowerValue) {
        setValue(lowerValue);
    }

    public void setLowerValueDouble(final double lowerValue) {
        boolean found = false;
        int nearest = 0;
        // Finds the first point whose value is at least the target and steps back one if the
        // previous point is strictly closer, so a tie goes to the higher point. With points 0, 1.5
        // and 3, a target of 1.0 stays on 1.5 (0.5 is not more than 1.0), while 0.5 steps back to
        // 0 (1.0 > 0.5).
        for (int i = 0; i < vec.size(); i++) {
            final ValuePair vp = vec.get(i);
            if (vp.value >= lowerValue) {
                /* Move back one if the distance is closer */
                if (i > 0 && Math.abs(vp.value - lowerValue) > Math.abs(vec.get(i - 1).value - lowerValue)) {
                    i--;
                }
                found = true;
                nearest = i + getMinimum();
                break;
            }
        }
        // A target above every point puts the lower thumb on the highest point, and an empty
        // list puts it on the minimum.
        if (!found) {
            nearest = getMinimum() + vec.size() - 1;
        }

        final int oldValue = getValue();
        if (oldValue == nearest) {
            return;
        }

        // Compute new value & extent to maintain upperValue invariant.
        final int oldExtent = getExtent();
        // Same clamping as setValue: the lower thumb never passes the upper one, so a nearest
        // point above the upper thumb leaves the lower thumb on the upper position.
        final int newValue = Math.min(Math.max(getMinimum(), nearest), oldValue + oldExtent);
        final int newExtent = oldExtent + oldValue - newValue;

        getModel().setRangeProperties(newValue, newExtent, getMinimum(), getMaximum(), getValueIsAdjusting());
    }

    public void setValueDouble(final double lowerValue) {
        setLowerValueDouble(lowerValue);
    }

    public double getUpperValueDouble() {
        // Index of the upper thumb in the point list; any index outside the list, negative or past
        // the end, reports Double.MAX_VALUE, which snapSliders treats as above every enabled
        // point.
        final int vpindex = getValue() + getExtent() - getMinimum();
        try {
            return vec.get(vpindex).value;
        } catch (final IndexOutOfBoundsException e) {
            return Double.MAX_VALUE;
        }
    }

    public int getUpperValue() {
        return getValue() + getExtent();
    }

    /**
     * Sets the upper value by adjusting the extent, keeping it between the
     * lower value and the maximum.
     *
     * @param upperValue an integer value
     * @see #setValue
     * @see #setExtent
     */
    public void setUpperValue(final int upperValue) {
        /*
         * Compute new extent to span from lowerValue to upperValue.
         * Ensure that the upperValue is not less than lowerValue.
         * Also ensure that the upperValue does not extend past maximum
         */
        final int lowerValue = getValue();
        // Extent is clamped to [0, maximum - lower], so a target below the lower thumb collapses
        // the range onto it and a target past the end pins the upper thumb to the maximum. With
        // lower 3, maximum 10: upper 1 gives extent 0, upper 15 gives extent 7.
        final int newExtent = Math.min(Math.max(0, upperValue - lowerValue), getMaximum() - lowerValue);
        setExtent(newExtent);
    }

    public void setUpperValueDouble(final double upperValue) {
        boolean found = false;
        int nearest = 0;
        // Same nearest-point search as setLowerValueDouble, but the resulting position is applied
        // as an extent, so it can never fall below the lower thumb.
        for (int i = 0; i < vec.size(); i++) {
            final ValuePair vp = vec.get(i);
            if (vp.value >= upperValue) {
                /* Move back one if the distance is closer */
                if (i > 0 && Math.abs(vp.value - upperValue) > Math.abs(vec.get(i - 1).value - upperValue)) {
                    i--;
                }
                found = true;
                nearest = i + getMinimum();
                break;
            }
        }
        if (!found) {
            // A target above every point puts the upper thumb on the maximum, which is the last
            // point while the range matches the list.
            nearest = getMaximum();
        }
        final int lowerValue = getValue();
        final int newExtent = Math.min(Math.max(0, nearest - lowerValue), getMaximum() - lowerValue);
        setExtent(newExtent);
    }

    /**
     * Add a new point to the JSlider
     * @param value The value which this point represents
     * @param label The text of its JLabel
     */
    public void addNewPoint(final double value, final String label) {
        final ValuePair newPoint = new ValuePair(value, new JLabel(label));
        // Grows the range by one slot, at the bottom for negative values and otherwise at the top;
        // updateLabels then corrects the maximum to the list size. Because positions index the
        // sorted list, a new point can shift which point an existing thumb position stands for.
        if (value < 0) {
            // The range change fires a model change, so snapSliders runs before the new point is
            // in the list.
            setMinimum(getMinimum() - 1);
        } else {
            setMaximum(getMaximum() + 1);
        }
        vec.add(newPoint);
        // Sorting keeps the list in the order the nearest-point searches and label keys rely on.
        Collections.sort(vec);
        updateLabels();
    }

    /**
     * Add a new point to the JSlider
     * @param value The value which this point represents
     * @param label The text of its JLabel
     * @param enabled is it enabled
     */
    public void addNewPoint(final double value, final String label, final boolean enabled) {
        final ValuePair newPoint = new ValuePair(value, new JLabel(label));
        // Sets both thumbs' flags together; setEnablePointsInLowerRange and
        // setEnablePointsInUpperRange can split them later.
        newPoint.enabledUpper = enabled;
        newPoint.enabledLower = enabled;
        if (value < 0) {
            setMinimum(getMinimum() - 1);
        } else {
            setMaximum(getMaximum() + 1);
        }
        vec.add(newPoint);
        Collections.sort(vec);
        updateLabels();
    }

    /**
     * Set whether points in a certain range should be enabled
     * @param low The lowest point at which to set enable
     * @param high The highest point at which to set enable
     * @param enable Whether or not the points should be enabled
     */
    public void setEnablePointsInRange(final double low, final double high, final boolean enable) {
        // Runs the lower pass and then the upper pass, so the labels are rebuilt twice.
        setEnablePointsInLowerRange(low, high, enable);
        setEnablePointsInUpperRange(low, high, enable);
    }

    /**
     * Set whether points in a certain range should be enabled
     * @param low The lowest point at which to set enable
     * @param high The highest point at which to set enable
     * @param enable Whether or not the upper points should be enabled
     */
    public void setEnablePointsInUpperRange(final double low, final double high, final boolean enable) {
        // Bounds are inclusive. Only flags and label colours change here; the thumbs are not moved
        // until the next model change runs snapSliders.
        for (final ValuePair vp : vec) {
            if (vp.value >= low && vp.value <= high) {
                vp.enabledUpper = enable;
            }
        }
        updateLabels();
    }

    /**
     * Set whether points in a certain range should be enabled
     * @param low The lowest point at which to set enable
     * @param high The highest point at which to set enable
     * @param enable Whether or not the lower points should be enabled
     */
    public void setEnablePointsInLowerRange(final double low, final double high, final boolean enable) {
        for (final ValuePair vp : vec) {
            if (vp.value >= low && vp.value <= high) {
                vp.enabledLower = enable;
            }
        }
        updateLabels();
    }

    /**
     * Enable the upper and lower thumbs of this range slider exclusively
     *  on a range of values.
     * @param low the lower value.
     * @param high the upper value.
     */
    public void enableRangeExclusively(final double low, final double high) {
        // The first pass disables every finite point, so only points inside [low, high] stay
        // usable by either thumb afterwards.
        setEnablePointsInRange(-Double.MAX_VALUE, Double.MAX_VALUE, false);
        setEnablePointsInRange(low, high, true);
    }

    public double getHighestEnabledUpperPoint() {
        // Starts at -Double.MAX_VALUE, which is returned unchanged when no point is enabled for
        // the upper thumb; the lowest-point searches likewise return Double.MAX_VALUE.
        double val = -Double.MAX_VALUE;
        for (final ValuePair vp : vec) {
            if (vp.enabledUpper) {
                if (vp.value > val) {
                    val = vp.value;
                }
            }
        }
        return val;
    }

    public double getLowestEnabledUpperPoint() {
        double val = Double.MAX_VALUE;
        for (final ValuePair vp : vec) {
            if (vp.enabledUpper) {
                if (vp.value < val) {
                    val = vp.value;
                }
            }
        }
        return val;
    }

    public double getHighestEnabledLowerPoint() {
        double val = -Double.MAX_VALUE;
        for (final ValuePair vp : vec) {
            if (vp.enabledLower) {
                if (vp.value > val) {
                    val = vp.value;
                }
            }
        }
        return val;
    }

    public double getLowestEnabledLowerPoint() {
        double val = Double.MAX_VALUE;
        for (final ValuePair vp : vec) {
            if (vp.enabledLower) {
                if (vp.value < val) {
                    val = vp.value;
                }
            }
        }
        return val;
    }

    /**
     * Reset this slider
     */
    public void clearPoints() {
        // Collapses the integer range below one slot and empties the list; labels are not rebuilt
        // until a point is added, and addNewPoint then sizes the range from the list.
        setMinimum(0);
        setMaximum(-1);
        vec.clear();
    }

    /**
     * Sort the points in this slider, smallest first
     */
    public void sortPoints() {
        // Reorders only; call updateLabels-driven methods such as addNewPoint if the label keys
        // must follow the new order.
        Collections.sort(vec);
    }

    /**
     * Get the ArrayList of the points in this slider
     * @return the ArrayList
     */
    public ArrayList<ValuePair> getPoints() {
        // Returns the live list after sorting, so changes made through it change this slider's
        // points directly.
        sortPoints();
        return vec;
    }

    class APSliderUI extends BasicSliderUI {
        private final Color thumbColor         = new Color(0.2f, 0.7f, 1);
        private final Color thumbColorDisabled = new Color(0.5f, 0.5f, 0.5f);
        private final Color rangeColorEnabled  = new Color(0.2f, 0.7f, 1);
        private final Color rangeColorDisabled = Color.LIGHT_GRAY;
        /**
         * Bounds of the upper thumb; the lower thumb uses the inherited thumbRect. It is created
         * in installUI, before the superclass lays out the thumbs.
         */
        private Rectangle upperThumbRect;
        /**
         * Which thumb was last picked up: it is painted on top, wins hit-testing when the thumbs
         * overlap, and receives keyboard scrolling.
         */
        private boolean upperThumbSelected;

        /**
         * Set while a thumb is being dragged; ChangeHandler skips repositioning then, so the
         * dragged thumb follows the mouse in pixels rather than jumping to integer positions.
         */
        private transient boolean lowerDragging;
        private transient boolean upperDragging;

        public APSliderUI(final APRangeSlider b) {
            super(b);
        }

        @Override
        public void installUI(final JComponent c) {
            // Must exist before super.installUI, which lays out the slider and so calls the
            // overridden calculateThumbSize and calculateThumbLocation that use this rectangle.
            upperThumbRect = new Rectangle();
            super.installUI(c);
        }

        @Override
        protected TrackListener createTrackListener(final JSlider slider) {
            return new RangeTrackListener();
        }

        @Override
        protected ChangeListener createChangeListener(final JSlider slider) {
            return new ChangeHandler();
        }

        @Override
        protected void calculateThumbSize() {
            /* Scale both thumbs by the slider size. */
            super.calculateThumbSize();
            // Scales the base 12x12 size from getThumbSize; with sliderSize 2 both thumbs become
            // 24x24. The upper thumb is sized from thumbRect before thumbRect itself is scaled.
            upperThumbRect.setSize((int) (thumbRect.width * sliderSize), (int) (thumbRect.height * sliderSize));
            thumbRect.setSize((int) (thumbRect.width * sliderSize), (int) (thumbRect.height * sliderSize));
        }

        @Override
        protected void calculateThumbLocation() {
            /* Call superclass method for lower thumb location. */
            super.calculateThumbLocation();

            /* Adjust upper value to snap to ticks if necessary. */
            if (slider.getSnapToTicks()) {
                // Snaps the upper position to the nearest tick, preferring minor spacing. With
                // minimum 0, tick spacing 5 and upper 7: 7 % 5 = 2, 7 / 5 = 1.4 rounds to 1, so
                // the upper position becomes 5. With the constructors' major spacing of 1 and no
                // minor spacing every integer is a tick and nothing changes.
                final int upperValue = slider.getValue() + slider.getExtent();
                int snappedValue = upperValue;
                final int majorTickSpacing = slider.getMajorTickSpacing();
                final int minorTickSpacing = slider.getMinorTickSpacing();
                int tickSpacing = 0;

                if (minorTickSpacing > 0) {
                    tickSpacing = minorTickSpacing;
                } else if (majorTickSpacing > 0) {
                    tickSpacing = majorTickSpacing;
                }

                if (tickSpacing != 0) {
                    // If it's not on a tick, change the value
                    if ((upperValue - slider.getMinimum()) % tickSpacing != 0) {
                        final float temp = (float) (upperValue - slider.getMinimum()) / (float) tickSpacing;
                        final int whichTick = Math.round(temp);
                        snappedValue = slider.getMinimum() + (whichTick * tickSpacing);
                    }

                    if (snappedValue != upperValue) {
                        slider.setExtent(snappedValue - slider.getValue());
                    }
                }
            }

            /* Calculate upper thumb location.  The thumb is centered over its
             * value on the track.
             */
            if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
                // Centres the upper thumb on its value along the track and aligns it with the
                // track's top or left edge across it.
                int upperPosition = xPositionForValue(slider.getValue() + slider.getExtent());
                upperThumbRect.x = upperPosition - (upperThumbRect.width / 2);
                upperThumbRect.y = trackRect.y;

            } else {
                final int upperPosition = yPositionForValue(slider.getValue() + slider.getExtent());
                upperThumbRect.x = trackRect.x;
                upperThumbRect.y = upperPosition - (upperThumbRect.height / 2);
            }
        }

        @Override
        protected Dimension getThumbSize() {
            return new Dimension(12, 12);
        }

        @Override
        public void paint(final Graphics g, final JComponent c) {
            super.paint(g, c);

            /* paintThumb does nothing, so both thumbs are drawn here,
             * with the selected one painted last (on top).
             */
            super.paintTicks(g);

            // The selected thumb is drawn second so it appears on top where the two overlap; only
            // thumbs inside the clip are painted.
            final Rectangle clip = g.getClipBounds();
            if (upperThumbSelected) {
                if (clip.intersects(thumbRect)) {
                    paintLowerThumb(g);
                }
                if (clip.intersects(upperThumbRect)) {
                    paintUpperThumb(g);
                }
            } else {
                if (clip.intersects(upperThumbRect)) {
                    paintUpperThumb(g);
                }
                if (clip.intersects(thumbRect)) {
                    paintLowerThumb(g);
                }
            }
        }

        @Override
        public void paintTrack(final Graphics g) {
            super.paintTrack(g);

            final Rectangle t = trackRect;
            if (slider.getOrientation() == SwingConstants.HORIZONTAL) {
                // Draws a 4-pixel band between the centres of the two thumbs; cy = height / 2 - 2
                // puts rows cy..cy+3 around the track's middle, and subtracting t.x after
                // translating by t.x keeps the thumb centres in component coordinates.
                final int cy = t.height / 2 - 2;
                final int loc = thumbRect.x + thumbRect.width / 2;
                final int upperLoc = upperThumbRect.x + upperThumbRect.width / 2;
                final Color oldColor = g.getColor();
                g.translate(t.x, t.y + cy);
                if (slider.isEnabled()) {
                    g.setColor(rangeColorEnabled);
                } else {
                    g.setColor(rangeColorDisabled);
                }
                for (int i = 0; i <= 3; i += 1) {
                    g.drawLine(loc - t.x, i, upperLoc - t.x, i);
                }
                g.translate(-t.x, -(t.y + cy));
                g.setColor(oldColor);
            } else {
                final int cx = t.width / 2 - 2;
                final int loc = thumbRect.y + thumbRect.height / 2;
                final int upperLoc = upperThumbRect.y + upperThumbRect.height / 2;
                final Color oldColor = g.getColor();
                g.translate(t.x + cx, t.y);
                if (slider.isEnabled()) {
                    g.setColor(rangeColorEnabled);
                } else {
                    g.setColor(rangeColorDisabled);
                }
                for (int i = 0; i <= 3; i += 1) {
                    g.drawLine(i, loc - t.y, i, upperLoc - t.y);
                }
                g.translate(-(t.x + cx), -t.y);
                g.setColor(oldColor);
            }
        }

        /**
         * Overrides the superclass method to do nothing.  Thumb painting
         * is handled within the <code>paint()</code> method.
         */
        @Override
        public void paintThumb(final Graphics g) {
        }

        private void paintLowerThumb(final Graphics g) {
            final Rectangle knobBounds = thumbRect;
            final int w = knobBounds.width;
            final int h = knobBounds.height;

            // Works on a copy of the Graphics so the antialiasing hint and translation do not leak
            // into later painting; the copy is disposed at the end.
            final Graphics2D g2d = (Graphics2D) g.create();
            final Shape thumbShape = createThumbShape(w - 1, h - 1);

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.translate(knobBounds.x + 2, knobBounds.y);
            // Grey when either the whole slider or this thumb is disabled.
            g2d.setColor(isEnabled() && enableLower ? thumbColor : thumbColorDisabled);
            g2d.fill(thumbShape);
            g2d.setColor(Color.GRAY);
            g2d.draw(thumbShape);

            g2d.dispose();
        }

        private void paintUpperThumb(final Graphics g) {
            final Rectangle knobBounds = upperThumbRect;
            final int w = knobBounds.width;
            final int h = knobBounds.height;

            final Graphics2D g2d = (Graphics2D) g.create();
            final Shape thumbShape = createThumbShape(w - 1, h - 1);

            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.translate(knobBounds.x + 2, knobBounds.y);
            g2d.setColor(isEnabled() && enableUpper ? thumbColor : thumbColorDisabled);
            g2d.fill(thumbShape);
            g2d.setColor(Color.GRAY);
            g2d.draw(thumbShape);

            g2d.dispose();
        }

        /**
         * Creates a narrow rounded rectangle within a w x h box.
         */
        private Shape createThumbShape(final int width, final int height) {
            // A strip across the middle of the box, from 0.3w to 0.6w. For a 24x24 thumb (w = h =
            // 23) it starts at x 6.9, is 6.9 wide and 23 tall, with arcs of 2.07 by 6.9.
            return new RoundRectangle2D.Double(0.3 * width, 0, 0.3 * width, height, 0.3 * 0.3 * width, height * 0.3);
        }

        /**
         * Moves the upper thumb and repaints the union of its old and new bounds, so neither the
         * vacated area nor the new area is left stale.
         */
        private void setUpperThumbLocation(final int x, final int y) {
            final Rectangle ur = new Rectangle();
            ur.setBounds(upperThumbRect);
            upperThumbRect.setLocation(x, y);
            SwingUtilities.computeUnion(upperThumbRect.x, upperThumbRect.y, upperThumbRect.width, upperThumbRect.height, ur);
            slider.repaint(ur.x, ur.y, ur.width, ur.height);
        }

        @Override
        public void scrollByBlock(final int direction) {
            synchronized (slider) {
                // A block is a tenth of the range, but at least 1 when the range is not empty.
                // With minimum 0 and maximum 25 it is 2.
                int blockIncrement = (slider.getMaximum() - slider.getMinimum()) / 10;
                if (blockIncrement <= 0 && slider.getMaximum() > slider.getMinimum()) {
                    blockIncrement = 1;
                }
                final int delta = blockIncrement * (direction > 0 ? POSITIVE_SCROLL : NEGATIVE_SCROLL);

                // Only the selected thumb moves; the lower thumb goes through setValue, which
                // stops it at the upper thumb.
                if (upperThumbSelected) {
                    final int oldExtent = ((APRangeSlider) slider).getUpperValue();
                    ((APRangeSlider) slider).setUpperValue(oldExtent + delta);
                } else {
                    final int oldValue = slider.getValue();
                    slider.setValue(oldValue + delta);
                }
            }
        }

        @Override
        public void scrollByUnit(final int direction) {
            synchronized (slider) {
                final int delta = 1 * (direction > 0 ? POSITIVE_SCROLL : NEGATIVE_SCROLL);
                if (upperThumbSelected) {
                    final int oldExtent = ((APRangeSlider) slider).getUpperValue();
                    ((APRangeSlider) slider).setUpperValue(oldExtent + delta);
                } else {
                    final int oldValue = slider.getValue();
                    slider.setValue(oldValue + delta);
                }
            }
        }

        public class RangeTrackListener extends TrackListener {
            public RangeTrackListener() {
                super();
            }

            @Override
            public void mousePressed(final java.awt.event.MouseEvent e) {
                if (!slider.isEnabled()) {
                    return;
                }

                currentMouseX = e.getX();
                currentMouseY = e.getY();

                if (slider.isRequestFocusEnabled()) {
                    slider.requestFocus();
                }

                boolean lowerPressed = false;
                boolean upperPressed = false;

                // The selected thumb is tested first, so it wins when the press lands where both
                // thumbs overlap; a thumb turned off with enableLower or enableUpper is never
                // picked up.
                if (upperThumbSelected) {
                    if (upperThumbRect.contains(currentMouseX, currentMouseY)) {
                        if (enableUpper) {
                            upperPressed = true;
                        }
                    } else if (thumbRect.contains(currentMouseX, currentMouseY)) {
                        if (enableLower) {
                            lowerPressed = true;
                        }
                    }
                } else {
                    if (thumbRect.contains(currentMouseX, currentMouseY)) {
                        if (enableLower) {
                            lowerPressed = true;
                        }
                    } else if (upperThumbRect.contains(currentMouseX, currentMouseY)) {
                        if (enableUpper) {
                            upperPressed = true;
                        }
                    }
                }

                if (lowerPressed) {
                    switch (slider.getOrientation()) {
                        case SwingConstants.VERTICAL:
                            // Offset keeps the grip point under the mouse, so the thumb does not
                            // jump its edge to the cursor when dragging starts.
                            offset = currentMouseY - thumbRect.y;
                            break;
                        case SwingConstants.HORIZONTAL:
                            offset = currentMouseX - thumbRect.x;
                            break;
                    }
                    upperThumbSelected = false;
                    lowerDragging = true;
                    return;
                }
                lowerDragging = false;

                if (upperPressed) {
                    switch (slider.getOrientation()) {
                        case SwingConstants.VERTICAL:
                            offset = currentMouseY - upperThumbRect.y;
                            break;
                        case SwingConstants.HORIZONTAL:
                            offset = currentMouseX - upperThumbRect.x;
                            break;
                    }
                    upperThumbSelected = true;
                    upperDragging = true;
                    return;
                }
                // A press outside both thumbs starts no drag; the superclass press handling is not
                // called, and shouldScroll returning false keeps track clicks from scrolling.
                upperDragging = false;
            }

            @Override
            public void mouseReleased(final java.awt.event.MouseEvent e) {
                // The drag flags are cleared before the adjusting flag drops, so the change fired
                // by setValueIsAdjusting(false) reaches ChangeHandler, which then snaps both
                // thumbs onto their integer positions.
                lowerDragging = false;
                upperDragging = false;
                slider.setValueIsAdjusting(false);
                super.mouseReleased(e);
            }

            @Override
            public void mouseDragged(final java.awt.event.MouseEvent e) {
                if (!slider.isEnabled()) {
                    return;
                }

                currentMouseX = e.getX();
                currentMouseY = e.getY();

                if (lowerDragging) {
                    // Marks the model as adjusting for the length of the drag; mouseReleased turns
                    // it back off.
                    slider.setValueIsAdjusting(true);
                    moveLowerThumb();
                } else if (upperDragging) {
                    slider.setValueIsAdjusting(true);
                    moveUpperThumb();
                }
            }

            @Override
            public boolean shouldScroll(final int direction) {
                return false;
            }

            private void moveLowerThumb() {
                final int thumbMiddle;
                switch (slider.getOrientation()) {
                    case SwingConstants.VERTICAL:
                        final int halfThumbHeight = thumbRect.height / 2;
                        int thumbTop = currentMouseY - offset;
                        int trackTop = trackRect.y;
                        int trackBottom = trackRect.y + (trackRect.height - 1);
                        // The upper thumb's pixel position becomes the lower thumb's limit: it
                        // replaces the top edge when values grow upward and the bottom edge when
                        // drawn inverted.
                        final int upperY = yPositionForValue(slider.getValue() + slider.getExtent());

                        // Apply bounds to thumb position.
                        if (drawInverted()) {
                            trackBottom = upperY;
                        } else {
                            trackTop = upperY;
                        }

                        // Keeps the thumb centre between the limits, since the bounds are applied
                        // to the top edge minus half the thumb height.
                        thumbTop = Math.max(thumbTop, trackTop - halfThumbHeight);
                        thumbTop = Math.min(thumbTop, trackBottom - halfThumbHeight);

                        setThumbLocation(thumbRect.x, thumbTop);

                        // Update slider value.
                        thumbMiddle = thumbTop + halfThumbHeight;
                        // The value comes from the thumb centre, not the mouse, and setValue
                        // clamps it again at the upper position.
                        slider.setValue(valueForYPosition(thumbMiddle));
                        break;

                    case SwingConstants.HORIZONTAL:
                        final int halfThumbWidth = thumbRect.width / 2;
                        int thumbLeft = currentMouseX - offset;
                        int trackLeft = trackRect.x;
                        int trackRight = trackRect.x + (trackRect.width - 1);
                        final int upperX = xPositionForValue(slider.getValue() + slider.getExtent());

                        // Apply bounds to thumb position.
                        if (drawInverted()) {
                            // Horizontal counterpart: the upper thumb's x replaces the right edge
                            // normally and the left edge when inverted.
                            trackLeft = upperX;
                        } else {
                            trackRight = upperX;
                        }

                        thumbLeft = Math.max(thumbLeft, trackLeft - halfThumbWidth);
                        thumbLeft = Math.min(thumbLeft, trackRight - halfThumbWidth);

                        setThumbLocation(thumbLeft, thumbRect.y);

                        // Update slider value.
                        thumbMiddle = thumbLeft + halfThumbWidth;
                        slider.setValue(valueForXPosition(thumbMiddle));
                        break;

                    default:
                        return;
                }
            }

            private void moveUpperThumb() {
                final int thumbMiddle;
                switch (slider.getOrientation()) {
                    case SwingConstants.VERTICAL:
                        final int halfThumbHeight = thumbRect.height / 2;
                        int thumbTop = currentMouseY - offset;
                        int trackTop = trackRect.y;
                        int trackBottom = trackRect.y + (trackRect.height - 1);
                        // Mirror of moveLowerThumb: the lower thumb's position bounds the upper
                        // thumb from the other side.
                        final int lowerY = yPositionForValue(slider.getValue());

                        // Apply bounds to thumb position.
                        if (drawInverted()) {
                            trackTop = lowerY;
                        } else {
                            trackBottom = lowerY;
                        }

                        thumbTop = Math.max(thumbTop, trackTop - halfThumbHeight);
                        thumbTop = Math.min(thumbTop, trackBottom - halfThumbHeight);

                        setUpperThumbLocation(thumbRect.x, thumbTop);

                        // Update slider extent.
                        thumbMiddle = thumbTop + halfThumbHeight;
                        // Sets the extent from the centre's value; the model keeps the extent
                        // between 0 and the maximum minus the lower value.
                        slider.setExtent(valueForYPosition(thumbMiddle) - slider.getValue());
                        break;

                    case SwingConstants.HORIZONTAL:
                        final int halfThumbWidth = thumbRect.width / 2;
                        int thumbLeft = currentMouseX - offset;
                        int trackLeft = trackRect.x;
                        int trackRight = trackRect.x + (trackRect.width - 1);
                        final int lowerX = xPositionForValue(slider.getValue());

                        // Apply bounds to thumb position.
                        if (drawInverted()) {
                            trackRight = lowerX;
                        } else {
                            trackLeft = lowerX;
                        }

                        thumbLeft = Math.max(thumbLeft, trackLeft - halfThumbWidth);
                        thumbLeft = Math.min(thumbLeft, trackRight - halfThumbWidth);

                        setUpperThumbLocation(thumbLeft, thumbRect.y);

                        // Update slider extent.
                        thumbMiddle = thumbLeft + halfThumbWidth;
                        // Horizontal counterpart; the upper thumb uses the lower thumb's y and
                        // size, as both thumbs are the same size.
                        slider.setExtent(valueForXPosition(thumbMiddle) - slider.getValue());
                        break;

                    default:
                        return;
                }
            }
        }

        public class ChangeHandler implements ChangeListener {
            @Override
            public void stateChanged(final ChangeEvent arg0) {
                // Replaces the default change handling: after any change not caused by a drag,
                // both thumbs are recomputed from the model and the whole slider repainted.
                if (!lowerDragging && !upperDragging) {
                    calculateThumbLocation();
                    slider.repaint();
                }
            }
        }
    }

    /**
     * Snap the sliders back into the range of enabled points when they lie outside it
     */
    public void snapSliders() {
        // Checks the lower thumb against the highest and then the lowest enabled lower point, then
        // the upper thumb likewise. Each setter changes the model and fires a change, so
        // snapSliders runs again nested inside this call before the remaining checks.
        double val = getHighestEnabledLowerPoint();
        if (getLowerValueDouble() > val) {
            setLowerValueDouble(val);
        }
        val = getLowestEnabledLowerPoint();
        if (getLowerValueDouble() < val) {
            setLowerValueDouble(val);
        }
        val = getHighestEnabledUpperPoint();
        // An upper position with no point reports Double.MAX_VALUE and is pulled to the highest
        // enabled upper point.
        if (getUpperValueDouble() > val) {
            setUpperValueDouble(val);
        }
        val = getLowestEnabledUpperPoint();
        if (getUpperValueDouble() < val) {
            setUpperValueDouble(val);
        }
    }

    public void setSliderSize(final float size) {
        // Stored only; the thumbs are resized the next time the UI recomputes thumb sizes, for
        // example on updateUI.
        sliderSize = size;
    }
}
