/*
 * Paints a fixed-size icon: a white circle outlined in black, four coloured dots spaced evenly
 * inside its rim, and a small gray bar with an orange block near the top-left. The size given to
 * the constructor is what getIconWidth and getIconHeight report.
 */
package dorrito.apph.gui.tabs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import javax.swing.Icon;

public class ColorPickerIcon implements Icon {
  private int width, height;
  
  public ColorPickerIcon(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y)
  {
    // Draws on a copy of the Graphics object, disposed at the end, so the antialiasing and colour
    // changes do not carry over to the caller.
    Graphics2D g2d = (Graphics2D) g.create();
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    g2d.setColor(Color.WHITE);
    g2d.fillOval(x, y, width, height);
    g2d.setColor(Color.BLACK);

    g2d.drawOval(x, y, width, height);
    
    Color[] colors = {
        new Color(0x19730B),
        new Color(0x1B5AA2),
        new Color(0x721DD7),
        new Color(0x8A122F)
    };

    for (int i = 0, n = colors.length; i < n; i++)
    {
      g2d.setColor(colors[i]);
      // With n = 4 the angles are 0, 90, 180 and 270 degrees. The dot centre sits width/2 − 10
      // from the icon centre, and the 5 is subtracted to centre the 10-pixel dot. For example,
      // with width 40 and i = 0, sx = x + 20 + 10 − 5 = x + 25.
      double angle = 2 * Math.PI / n * i;
      int sx = (int) (x + width / 2. + (width / 2. - 10) * Math.cos(angle) - 5);
      int sy = (int) (y + height / 2. + (width / 2. - 10) * Math.sin(angle) - 5);
      g2d.fill(new Ellipse2D.Double(sx, sy, 10, 10));
    }

    g2d.setColor(Color.GRAY);
    // The bar and block use fixed pixel offsets and do not scale with the icon size.
    g2d.fillRect(x +5, y + 5, 2,20);
    g2d.setColor(Color.ORANGE);
    g2d.fillRect(x +3, y + 25, 6,10);

    g2d.dispose();
  }

  @Override
  public int getIconWidth()
  {
    return width;
  }

  @Override
  public int getIconHeight()
  {
    return height;
  }
}
