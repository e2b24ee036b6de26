/*
 * Keeps a chart polygon as a flat x,y coordinate array plus fill colour and bound type, and turns
 * it into a JFreeChart XYPolygonAnnotation; every null constructor argument falls back to the
 * static defaults.
 */
package dorrito.apph.data;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.jfree.chart.annotations.XYPolygonAnnotation;

public class Constraint {

	public enum ConstraintType {
		UPPER_BOUND,
		LOWER_BOUND,
		BLOCK_BOUND
	}
	
	private static final Color defaultColor = new Color(1.0f, 0.5f, 0.5f, 0.2f);
	/**
	 * Default polygon is the single point (0, 0) in flat form {x0, y0}.
	 */
	private static final double[] defaultPoints = {0, 0};
	private static final ConstraintType defaultType = ConstraintType.BLOCK_BOUND;
	
	private double[] points;
	private Color color;
	private ConstraintType type;
	
	public Constraint() {
		points = defaultPoints;
		color = defaultColor;
		type = defaultType;
	}
	
	public Constraint(List<double[]> points, Color color, ConstraintType type) {
		if (type == null) {
			this.type = defaultType;
		} else {
			this.type = type;
		}
		
		if (color == null) {
			this.color = defaultColor;
		} else {
			this.color = color;
		}
		
		if (points == null) {
			this.points = defaultPoints;
		} else {
			// Conversion from List<double[]> to double[]
			this.points = new double[2*points.size()];
			int i = 0;
			for (double[] p : points) {
				this.points[2*i + 0] = p[0];
				this.points[2*i + 1] = p[1];
				i++;
			}
		}
	}
	
	public Constraint(double[] points, Color color, ConstraintType type) {
		if (type == null) {
			this.type = defaultType;
		} else {
			this.type = type;
		}
		
		if (color == null) {
			this.color = defaultColor;
		} else {
			this.color = color;
		}
		
		if (points == null) {
			this.points = defaultPoints;
		} else {
			// Copies the caller's array, which must already be flat x,y pairs, so later edits to
			// it leave the constraint unchanged.
			this.points = Arrays.copyOf(points, points.length);
		}
	}
	
	public ConstraintType getType() {
		return type;
	}
	
	public XYPolygonAnnotation getAnnotation() {
		// Stroke and outline paint are passed as null, so only the fill colour is supplied.
		return new XYPolygonAnnotation(this.points, null, null, this.color);
	}
	
}
