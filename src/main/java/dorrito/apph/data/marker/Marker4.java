/*
 * Declares fields for a marker with separate show flags and shift and factor pairs for x and y.
 * The only code beyond the fields is a constructor that fixes x at 0.0. Because x is final, it
 * stays 0.0, and every other field keeps its Java default of false, 0.0 or null, apart from y,
 * which starts at 0.0.
 */
package dorrito.apph.data.marker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Marker4 {
	public static final BasicStroke DEFAULT_STROKE = new BasicStroke(1f);
	public static final Color DEFAULT_COLOR = Color.BLACK;
	
	public enum Orientation {
		HORIZONTAL,
		VERTICAL,
		NONE
	}
	
	private final List<MarkerListener> xValueListeners = new CopyOnWriteArrayList<MarkerListener>();
	private final List<MarkerListener> yValueListeners = new CopyOnWriteArrayList<MarkerListener>();
	private final List<MarkerListener> rangeListeners =  new CopyOnWriteArrayList<MarkerListener>();
	
	/**
	 * x is final and assigned once in the constructor; y stays assignable.
	 */
	private final double x; private double y = 0.0;
	private Orientation orientation;
	private boolean hasRange;
	private double range;
	private boolean snapToSelectedCurve;
	private boolean selected;
	private Color colorMarker;
	private Color colorRange;
	private Stroke lineStroke;
	
	
	private boolean showMarker;
	private boolean showPoint;
	private boolean showLine;
	private boolean showBorders;
	private boolean showIfOutside;
	private boolean showRange;
	
	private double xShift, xFactor;
	private double yShift, yFactor;
	
	public Marker4() {
		super();
		this.x = 0.0;
	}
	
	

}
