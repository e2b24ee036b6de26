/*
 * Shows a list of double-valued points as integer slider positions: the point at list index i sits
 * at slider value getMinimum() + i, and getValueDouble and setValueDouble translate between the
 * two. Points are added, enabled or disabled, sorted or cleared through the methods that edit vec,
 * and several of these call updateLabels, which fits the maximum to the list length and rebuilds
 * the label table, with grey text for disabled points. The inner UI class replaces the default
 * thumb handling: any press on an enabled slider starts a drag, dragging sets the value from the
 * thumb centre, and the thumb is drawn as a narrow rounded bar scaled by sliderSize.
 */
package dorrito.apph.gui.component;

import dorrito.apph.security.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

@SuppressWarnings("serial")
public class APSlider extends JSlider {
	private static final long serialVersionUID = 1L;
	/**
	 * Font that updateLabels gives every point label; setFont and getFont only read and write this
	 * field, so a new font reaches the labels at the next updateLabels call.
	 */
	private Font labelFont = new Font( null, 0, 8 );
	public void setFont(Font value) {
		this.labelFont = value;
	}
	
	public Font getFont () {
		return labelFont;
	}
	
    /**
     * UI delegate installed by updateUI. The track listener sets lowerDragging and the change
     * handler reads it, so while a drag is under way the thumb follows the mouse instead of being
     * placed again from the model value.
     */
    public class SingleRangeSliderUI extends BasicSliderUI {
	private final Color thumbColor     = new Color(0.2f, 0.7f, 1.0f);
	private final Color thumbColorDisabled = new Color(0.5f, 0.5f, 0.5f);
	private transient boolean lowerDragging;
	Rectangle originalRect = null;

	public SingleRangeSliderUI(final APSlider slider) {
	    super(slider);
	}

	/**
	 * Repeats super.installUI until it finishes without a NullPointerException, logging each
	 * failed attempt.
	 */
	@Override public void installUI(JComponent c) {
		boolean dayDone = false;
		while (!dayDone)
			try {
		    super.installUI(c);
		    dayDone = true;
		    } catch (NullPointerException e) {
		    Log.d("Failed installing UI for APSlider, retry");
		}
	}
	
	@Override protected TrackListener createTrackListener(JSlider slider) {
	    return new RangeTrackListener();
	}
	@Override protected ChangeListener createChangeListener(JSlider slider) {
	    return new ChangeHandler();
	}
	public class ChangeHandler implements ChangeListener {
	    @Override public void stateChanged(ChangeEvent e) {
		// During a drag, moveLowerThumb has already placed the thumb under the mouse; placing it
		// again from the value here would pull it to the value's pixel in the middle of the drag.
		if (!lowerDragging) {
		    calculateThumbLocation();
		    slider.repaint();
		}
	    }
	}
	public class RangeTrackListener extends TrackListener {
	    /**
	     * Stores the gap between the press point and the thumb's leading edge along the slider
	     * axis, so later drags keep the thumb under the same point of the cursor; because
	     * upperPressed is always true, a press away from the thumb also starts a drag.
	     */
	    @Override public void mousePressed(MouseEvent e) {
		if (!slider.isEnabled()) { return; }
		currentMouseX = e.getX();
		currentMouseY = e.getY();
		if (slider.isRequestFocusEnabled()) {
		    slider.requestFocus();
		}
		// A press anywhere on the slider starts dragging the thumb
		boolean upperPressed = true;
		int lowerPos = 0;
		if (upperPressed) {
		    switch (slider.getOrientation()) {
			case JSlider.VERTICAL: {
			    offset = currentMouseY - thumbRect.y;
			    break;
		    }
			case JSlider.HORIZONTAL: {
			    offset = currentMouseX - thumbRect.x;
			    break;
		    }
		}
		    lowerDragging = true;
		    return;
		} else {
		    lowerDragging = false;
		}
	    }
	    @Override
	    public void mouseReleased(MouseEvent e) {
		// The flag is cleared before setValueIsAdjusting(false), so any change event that call
		// fires passes through ChangeHandler and the thumb is placed at the pixel of the final
		// value.
		lowerDragging = false;
		slider.setValueIsAdjusting(false);
		super.mouseReleased(e);
	    }
	    @Override
	    public void mouseDragged(MouseEvent e) {
		if (!slider.isEnabled()) { return; }
		currentMouseX = e.getX();
		currentMouseY = e.getY();
		if (lowerDragging) {
		    slider.setValueIsAdjusting(true);
		    moveLowerThumb();
		}
	    }
	    @Override
	    public boolean shouldScroll(int direction) {
		return false;
	    }
	    /**
	     * Moves the thumb to the mouse minus offset, clamped so that its centre stays between the
	     * track start and the pixel of the maximum, then sets the value for the centre pixel.
	     * Example, horizontal and not inverted: track x 10, thumb width 24, offset 5, mouse at 200
	     * and hMax 109 give thumbLeft 195, which is clamped to 109 - 12 = 97, so the centre is 109
	     * and the value becomes the maximum.
	     */
	    private void moveLowerThumb() {
		int thumbMiddle = 0;
		switch (slider.getOrientation()) {
			case JSlider.VERTICAL: {
			    int halfThumbHeight = thumbRect.height / 2;
			    int thumbTop = currentMouseY - offset;
			    int trackTop = trackRect.y;
			    int trackBottom = trackRect.y + (trackRect.height - 1);
			    // Upper travel limit is the position of the maximum;
			    // which end it replaces depends on drawInverted.
			    int vMax = yPositionForValue(slider.getMaximum());
			    if (drawInverted()) {
				trackBottom = vMax;
			    } else {
				trackTop = vMax;
			    }
			    thumbTop = Math.min(Math.max(thumbTop, trackTop - halfThumbHeight),
					    trackBottom - halfThumbHeight);
			    setThumbLocation(thumbRect.x, thumbTop);
			    thumbMiddle = thumbTop + halfThumbHeight;
			    slider.setValue(valueForYPosition(thumbMiddle));
			    break;
		    }
			case JSlider.HORIZONTAL: {
			    int halfThumbWidth = thumbRect.width / 2;
			    int thumbLeft = currentMouseX - offset;
			    int trackLeft = trackRect.x;
			    int trackRight = trackRect.x + (trackRect.width - 1);
			    int hMax = xPositionForValue(slider.getMaximum());
			    if (drawInverted()) {
				trackLeft = hMax;
			    } else {
				trackRight = hMax;
			    }
			    thumbLeft = Math.min(Math.max(thumbLeft, trackLeft - halfThumbWidth),
					    trackRight - halfThumbWidth);
			    setThumbLocation(thumbLeft, thumbRect.y);
			    thumbMiddle = thumbLeft + halfThumbWidth;
			    slider.setValue(valueForXPosition(thumbMiddle));
			    break;
		    }
			// Any other orientation value leaves the thumb and the value unchanged.
			default:
			    return;
		}
	    }
	}
	/**
	 * Scales the inherited size by the outer sliderSize, and the cast truncates: 12 by 12 with the
	 * default 2.0 becomes 24 by 24, and a factor of 1.5 gives 18.
	 */
	@Override protected void calculateThumbSize() {
	    super.calculateThumbSize();
	    int x = thumbRect.x;
	    int y = thumbRect.y;
	    int width = (int)(thumbRect.width*sliderSize);
	    int height = (int)(thumbRect.height*sliderSize);
	    thumbRect = new Rectangle(x, y, width, height);
	}
	
	/**
	 * Rounds the upper end (value + extent) to the nearest tick counted from the minimum, using
	 * minor spacing when it is positive and major spacing otherwise, and changes the extent so
	 * that the upper end lands there. Example: minimum 0, minor spacing 5, value 8 and extent 0
	 * give 8 / 5 = 1.6, which rounds to 2, so the extent is set to 2.
	 */
	@Override protected void calculateThumbLocation() {
	    super.calculateThumbLocation();
	    // Adjust upper value to snap to ticks if necessary.
	    if (slider.getSnapToTicks()) {
		int upperValue = slider.getValue() + slider.getExtent();
		int snappedValue = upperValue;
		int majorTickSpacing = slider.getMajorTickSpacing();
		int minorTickSpacing = slider.getMinorTickSpacing();
		int tickSpacing = 0;
		if (minorTickSpacing > 0) {
		    tickSpacing = minorTickSpacing;
		} else if (majorTickSpacing > 0) {
		    tickSpacing = majorTickSpacing;
		}
		if (tickSpacing != 0) {
		    // If it's not on a tick, change the value
		    if ((upperValue - slider.getMinimum()) % tickSpacing != 0) {
			float temp = (float)(upperValue - slider.getMinimum()) / (float)tickSpacing;
			int whichTick = Math.round(temp);
			snappedValue = slider.getMinimum() + (whichTick * tickSpacing);
		    }

		    if (snappedValue != upperValue) {
			slider.setExtent(snappedValue - slider.getValue());
		    }
		}
	    }
	}
	/**
	 * Base size before calculateThumbSize applies sliderSize.
	 */
	@Override protected Dimension getThumbSize() {
	    return new Dimension(12, 12);
	}
	
	/**
	 * The inherited paint is followed by a direct paintTicks call and then the custom thumb, so
	 * the thumb is drawn last, on top of the ticks.
	 */
	@Override public void paint(Graphics g, JComponent c) {
	    super.paint(g, c);
	    super.paintTicks(g);
	    paintLowerThumb(g);
	}
	
	/**
	 * Left empty so the inherited paint draws no default thumb under the custom one.
	 */
	@Override public void paintThumb(Graphics g) {
		// the thumb is drawn by paintLowerThumb
	}
	
	@Override protected void paintMajorTickForHorizSlider( Graphics g, Rectangle tickBounds, int x )
	{
		super.paintMajorTickForHorizSlider(g, tickBounds, x);
	} 

	
	/**
	 * Draws on a copy of the Graphics, so the antialias hint and the translation don't carry over
	 * to later painting; the copy is disposed at the end. The shape is shifted 2 pixels right of
	 * thumbRect, and its colour follows the outer component's enabled state.
	 */
	private void paintLowerThumb(Graphics g) {
	    Rectangle knobBounds = thumbRect;
	    int w = knobBounds.width;
	    int h = knobBounds.height;
	    Graphics2D g2 = (Graphics2D)g.create();
	    Shape thumbShape = createThumbShape(w-1, h-1);
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    g2.translate(knobBounds.x+2, knobBounds.y);
	    g2.setColor(APSlider.this.isEnabled() ? thumbColor : thumbColorDisabled);
	    g2.fill(thumbShape);
	    g2.setColor(Color.GRAY);
	    g2.draw(thumbShape);
	    g2.dispose();
	}
	/**
	 * Full-height bar that starts at 30% of the width and is 30% wide, with corner arcs of 9% of
	 * the width by 30% of the height. For a 24-pixel thumb, width 23 gives a bar from 6.9 to 13.8.
	 */
	private Shape createThumbShape(int width, int height) {
	    return new RoundRectangle2D.Double(0.3*width, 0, 0.3*width, height, 0.3*0.3*width, 0.3*height);
	}


	/**
	 * Steps by a tenth of the range, at least 1 when the range is not empty: 0..25 gives 2. On an
	 * APSlider the step goes through its setValue, which clamps to the range and sets the extent
	 * to 0.
	 */
	@Override public void scrollByBlock(int dir) {
	synchronized (slider) {
		int block = (slider.getMaximum() - slider.getMinimum()) / 10;	
		if (block <= 0 && slider.getMaximum() > slider.getMinimum()) {
		    block = 1;
		}
		int blockIncrement = block * ((dir > 0) ? +1 : -1);
		int value = slider.getValue();
		slider.setValue(value + blockIncrement);
	}
	}
	/**
	 * Steps by one unit through the same clamping setValue.
	 */
	@Override public void scrollByUnit(int dir) {

	synchronized (slider) {
	    int increment = 1 * ((dir > 0) ? +1 : -1);
	    int value = slider.getValue();
	    slider.setValue(value + increment);
	}
	}

    }
    
    /**
     * One slider point: its value, the label drawn at its position (when the label is null, no
     * label is placed) and whether it is enabled (disabled labels are drawn grey).
     */
    public class ValuePair implements Comparable<ValuePair> {
    	public double value = 0.0;
    	public JLabel label = new JLabel();
    	public boolean enabled = true;
    	public ValuePair(double value, JLabel label) {
    		this.label = label;
    		this.value = value;
    	}
		/**
		 * Compares the difference scaled by 100 and truncated to an int, so values less than 0.01
		 * apart count as equal: 1.004 against 1.0 gives (int) 0.4 = 0.
		 */
		@Override
		public int compareTo(ValuePair o) {
			return (int)(100*(this.value - o.value));
		}
    }
	
	/**
	 * Points in slider order: index i belongs to slider value getMinimum() + i. Several methods
	 * lock vec while reading or changing it.
	 */
	private final ArrayList<ValuePair> vec = new ArrayList<>();
	/**
	 * Range 0..1 with an empty point list; no label table is built until points are added.
	 */
	public APSlider() {
	    super(0, 1);
	    this.setMajorTickSpacing(1);
	    this.setFocusable(false);
	    this.setPaintLabels(true);
	}
	
	/**
	 * One point per integer from minimum to maximum, labelled with that integer, so the value and
	 * the position coincide: (2, 4) gives points 2.0, 3.0 and 4.0 at positions 2, 3 and 4.
	 */
	public APSlider(int minimum, int maximum) {
	    super(minimum, maximum);
	    synchronized (vec) {
		for(int i = minimum; i<=maximum; i++) {
			vec.add(new ValuePair(i, new JLabel(String.format("%d", i))));
		}
	    }
	    updateLabels();
	    this.setMajorTickSpacing(1);
	    this.setFocusable(false);
	    this.setPaintLabels(true);
	}
	
	/**
	 * Moves the maximum so that the range has exactly one position per point, then maps each
	 * position minimum + i to the label of vec[i]. A point without a label is skipped but still
	 * counted. Example: minimum 0, maximum 5 and 3 points set the maximum to 2.
	 */
	private void updateLabels() {
		int N = vec.size();
		if (N!=this.getMaximum()-this.getMinimum()+1) {
			// A NullPointerException from setMaximum is ignored, and the label table is still
			// rebuilt.
			try { this.setMaximum( this.getMinimum() + N - 1 ); } catch (NullPointerException npe) {}
		}
		Hashtable<Integer,JLabel> dict = new Hashtable<>();
		int i = this.getMinimum();
		synchronized (vec) {
		for(ValuePair v: vec) {
			if (v.label != null) {
			    if(v.enabled)
			    v.label.setForeground(Color.black);
			    else
			    v.label.setForeground(Color.gray);
			    dict.put(i, v.label);
			    // The font is set again on every rebuild, so labels added since the last rebuild
			    // also get labelFont.
			    dict.get(i).setFont(this.labelFont);
			}
			i++;
		}
		}
		this.setLabelTable(dict);
	}
	
	
	/**
	 * Installs a new SingleRangeSliderUI in place of the look-and-feel delegate, and repeats until
	 * setUI and updateLabelUIs both finish without a NullPointerException.
	 */
	@Override public void updateUI() {
		boolean dayDone = false;
		while (!dayDone)
			try {
		    setUI(new SingleRangeSliderUI(this));
		    updateLabelUIs();
		    dayDone = true;
		    } catch (NullPointerException e) {
		    	Log.d("Failed setting UI and updating labels for APSlider, retry");
		}
	}
	@Override public int getValue() {
	    return super.getValue();
	}
	/**
	 * Maps the position back to its point through index = value - minimum; an index outside the
	 * list, which includes every index when the list is empty, gives 0.
	 */
	public double getValueDouble() {
	    int i = this.getValue() - this.getMinimum();
	    synchronized (vec) {
		if(i<0 || i>=vec.size()) {
		    return 0;
		}
		return vec.get(i).value;
	    }
	}
	/**
	 * Returns early when the value is unchanged, so no event fires. Otherwise n is clamped into
	 * the range (range 0..4 with n = 9 gives 4), and value, extent and bounds are set in one model
	 * call, which fires a single change event.
	 */
	public void setValue(int n) {
	    // Each set stores extent as 0.
	    if(this.getValue() == n) { return; } 
	    int newValue = Math.min(Math.max(this.getMinimum(), n), this.getMaximum());
	    this.getModel().setRangeProperties(newValue, 0, this.getMinimum(), this.getMaximum(), this.getValueIsAdjusting());
	}
	/**
	 * Picks the first point in list order whose value is at least val, or the maximum when no
	 * point is that large. With points 1.0, 2.0 and 5.0 at positions 0..2, val 3.0 gives position
	 * 2. This is the next point up only when vec is ascending, as sortPoints leaves it.
	 */
	public void setValueDouble(double val) {
	    boolean nearest = false;
	    int newValue = 0;
	    synchronized (vec) {
	    for(int i = 0; i<vec.size(); i++) {
	    if(vec.get(i).value >= val) {
	        newValue = i+this.getMinimum();
	        nearest = true;
	        break;
	    }
	    }
	    }
	    if(!nearest) { newValue = this.getMaximum(); }
	    // Keeps the position inside the range when vec holds more entries than the range has
	    // positions.
	    newValue = Math.min(Math.max(this.getMinimum(), newValue), this.getMaximum());
	    // Extent here is 0, as in setValue(int).
	    this.getModel().setRangeProperties(newValue, 0, this.getMinimum(), this.getMaximum(), this.getValueIsAdjusting());
	}
	/**
	 * Returns the enabled flag of the first point that equals val or lies within 1% of val,
	 * relative to val, and false when none matches. For example, val 100 matches 100.5, since 0.5
	 * / 100 = 0.005. With val 0 only an exact match counts, because the relative difference
	 * divides by zero.
	 */
	public boolean isPointEnabledDouble( double val ) {
	    for(int i = 0; i<vec.size(); i++) {
	    if(vec.get(i).value == val) {
	        return vec.get(i).enabled;
	    } else if(Math.abs(vec.get(i).value - val)/Math.abs(val) < 0.01 ) {
	        return vec.get(i).enabled;
	    }
	    }
	    return false;
	}
	
	
	/**
	 * Widens the range by one position, downward for a negative value and upward otherwise, then
	 * appends the point and rebuilds the labels, and updateLabels sets the maximum to match the
	 * list length again. The new point takes the last position until sortPoints reorders vec.
	 */
	public void addNewPoint(double val, String lab) {
	    JLabel new_lab = null;
	    ValuePair new_point;
	    if(lab!= null)
	    	new_point = new ValuePair(val, new JLabel(lab));
	    else {
	    	new_point = new ValuePair(val, null);
	    }
	    if(!vec.contains(new_point)) {
		if(val < 0.0f) { setMinimum(getMinimum() - 1); }
		else            { setMaximum(getMaximum() + 1); }
		synchronized (vec) { vec.add(new_point); }
		updateLabels();
	    }
	}
	public void addNewPoint(double val, String lab, boolean en) {
	    JLabel new_lab = null;
	    ValuePair new_point;
	    if(lab!= null)
	    	new_point = new ValuePair(val, new JLabel(lab));
	    else {
	    	new_point = new ValuePair(val, null);
	    }
	    // The flag is set before updateLabels, so the label is coloured for this state on its
	    // first rebuild.
	    new_point.enabled=en;
	    if(!vec.contains(new_point)) {
		if(val < 0.0f) { setMinimum(getMinimum() - 1); }
		else            { setMaximum(getMaximum() + 1); }
		synchronized (vec) { vec.add(new_point); }
		updateLabels();
	    }
	}
	

	/**
	 * Inclusive on both ends; when start is greater than stop, no point matches. The labels are
	 * recoloured afterwards.
	 */
	public void setEnablePointsInRange( double start, double stop, boolean enable ) {
	    for ( ValuePair point: vec ) {
		if(point.value >= start && point.value <= stop) { point.enabled = enable; }
	    }
	    updateLabels();
	}
	/**
	 * Returns -Double.MAX_VALUE when no point is enabled or vec is empty.
	 */
	public double getHighestEnabledPoint() {
	    double r = -Double.MAX_VALUE;
	    for ( ValuePair point: vec ) {
		if( point.enabled && point.value > r ) {
		    r = point.value;
		}
	    }
	    return r;
	}
	/**
	 * Returns Double.MAX_VALUE when no point is enabled or vec is empty.
	 */
	public double getLowestEnabledPoint() {
	    double r = Double.MAX_VALUE;
	    for ( ValuePair point: vec ) {
		if(point.enabled && point.value < r) { r = point.value; }
	    }
	    return r;
	}
	
	
	/**
	 * The label table isn't rebuilt here, so the old labels stay until the next updateLabels call.
	 */
	public void clearPoints() {
	    this.setMinimum(0);
	    this.setMaximum(-1);
	    synchronized (vec) { vec.clear(); }
	}

	/**
	 * Sorts by ascending value through ValuePair.compareTo, then rebuilds the labels so that each
	 * label moves with its point.
	 */
	public void sortPoints() {
	    synchronized (vec) { Collections.sort(vec); }
	    updateLabels();
	}
	/**
	 * Sorts before returning, and returns vec itself, so changes a caller makes to the list change
	 * the slider's points.
	 */
	public ArrayList<ValuePair> getPoints() {
		sortPoints();
		return vec;
	}
	/**
	 * Scale factor read by SingleRangeSliderUI.calculateThumbSize; the default 2.0 doubles the
	 * 12-pixel thumb.
	 */
	private float sliderSize = 2.0f;
	public void setSliderSize(float size) {
		this.sliderSize = size;
	}
}
