/*
 * Slider UI delegate that draws the thumb as a rounded blue bar, grey when the slider is disabled,
 * scaled from 12 by 12 by a fixed factor of 2.0 to 24 by 24. Painting turns on antialiasing before
 * the inherited paint, which calls paintThumb to draw the custom shape.
 */
package dorrito.apph.gui.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class APSliderUI extends BasicSliderUI {
	private final Color thumbColor     = new Color(0.2f, 0.7f, 1.0f);
	private final Color thumbColorDisabled = new Color(0.5f, 0.5f, 0.5f);
	private static final float sliderSize = 2.0f;
	
	public APSliderUI(JSlider b) {
	    super(b);
	}

	
	/**
	 * The hint goes on the Graphics that was passed in, not on a copy, so it also covers the track
	 * and ticks that super.paint draws.
	 */
	@Override public void paint(Graphics g, JComponent c) {
		((Graphics2D)g).setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		super.paint(g, c);
	}
	@Override protected Dimension getThumbSize() {
		return new Dimension(12, 12);
	}
	private Shape createThumbShape(int width, int height) {
	    return new RoundRectangle2D.Double(0.3*width, 0, 0.3*width, height, 0.3*0.3*width, 0.3*height);
	}
	
	@Override protected void calculateThumbSize() {
		super.calculateThumbSize();
		int x = thumbRect.x;
		int y = thumbRect.y;
		int width = (int)(thumbRect.width*sliderSize);
		int height = (int)(thumbRect.height*sliderSize);
		thumbRect = new Rectangle(x, y, width, height);
	}
	@Override public void paintThumb(Graphics g) {
		Rectangle knobBounds = thumbRect;
		int w = knobBounds.width;
		int h = knobBounds.height;
		
		Graphics2D g2 = (Graphics2D)g.create();
		
		Shape thumbShape = createThumbShape(w-1, h-1);
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The bar is drawn 2 pixels right of the thumb rectangle, on a disposable copy of the
		// Graphics.
		g2.translate(knobBounds.x+2, knobBounds.y);
		g2.setColor(slider.isEnabled() ? thumbColor : thumbColorDisabled);
		g2.fill(thumbShape);
		g2.setColor(Color.GRAY);
		g2.draw(thumbShape);
		g2.dispose();
	}
}
