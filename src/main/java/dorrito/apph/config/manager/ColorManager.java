package dorrito.apph.config.manager;

import dorrito.apph.gui.Gui;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class ColorManager
{

	private static double angle = 110.3;
	private static double offset = 100;
	private static final float SATURATION = 0.8f;
	private static final float BRIGHTNESS = 0.8f;

	private static int defaultIteration = 0;

	// ID des Objekts, Anzahl der Farbänderungen.
	private static Map<Object, Integer> iterations = new HashMap<Object, Integer>();
	// Bereits verwendete Farben des Objekts.
	private static Map<Object, Set<Color>> usedColors = new HashMap<Object, Set<Color>>();

	/**
	 * F&uuml;gt eine neue Farbe zum Objekt.
	 *
	 * @param id
	 * @param c
	 *            Farbe
	 */
	public static void addUsedColor(Object id, Color c)
	{
		if (!usedColors.containsKey(id)) {
			usedColors.put(id, new HashSet<Color>());
		}
		usedColors.get(id).add(c);
	}

	/**
	 * Gibt zur&uuml;ck, ob das Objekt die Farbe bereits verwendet.
	 *
	 * @param id
	 * @param c
	 *            Farbe
	 */
	public static boolean isColorUsed(Object id, Color c)
	{
		if (!usedColors.containsKey(id)) {
			return false;
		}
		return usedColors.get(id).contains(c);
	}

	/**
	 * Gibt eine noch nicht verwendete Farbe zur&uuml;ck.
	 *
	 * @param o
	 *            Objekt
	 * @return Farbe
	 */
	public static Color getUnusedColor(Object o)
	{
		int i;
		// Loops until it finds a colour not yet used by this object. Once every hue this stepping
		// can reach is used, the loop never ends.
		while (true) {
			if (o == null) {
				// A null object shares one global counter, and its used colours are stored under
				// the null key of the map.
				i = defaultIteration++;
			} else {
				// Existiert bereits ein Zähler für das Objekt?
				if (iterations.containsKey(o)) {
					i = iterations.get(o);
				} else {
					i = 0;
				}
				// Der Nächste nutzt den Nächsten...
				iterations.put(o, i + 1);
			}
			// Each step moves the hue by angle degrees, wrapped to 360 and then scaled to the
			// range 0 to 1. For example, i = 2 gives (220.6 + 100) % 360 = 320.6, which is about
			// 0.89.
			float r = (float) (((i * angle + offset) % 360) / 360.0);
			Color c = Color.getHSBColor(r, SATURATION, BRIGHTNESS);
			if (!isColorUsed(o, c)) {
				addUsedColor(o, c);
				return c;
			}
		}
	}

	public static void main(String[] args)
	{
		showCurrentPalette();
	}

	private static void showCurrentPalette()
	{
		JFrame f = new JFrame();
		JPanel p = new JPanel(
				new MigLayout("insets 0",
						String.format("%d[%d]%d", 3, 30, 3),
						String.format("%d[%d]%d", 3, 30, 3)));
		JLabel[] labels = new JLabel[300];
		p.add(new JLabel(String.format("angle delta: %.1f°, offset: %.1f°",
				angle, offset)), "spanx, wrap");
		String s;
		for (int i = 0; i < labels.length; i++) {
			Color c = getUnusedColor(p);
			labels[i] = new JLabel();
			labels[i].setOpaque(true);
			labels[i].setHorizontalAlignment(SwingConstants.CENTER);
			labels[i].setBackground(c);
			s = String.format("%d", i);
			labels[i].setText(s);
			labels[i].setFont(
					labels[i].getFont().deriveFont((float) (12 - s.length())));
			labels[i].setForeground(getContrastColor(c));
			p.add(labels[i], String.format("w %d!, h %d!%s", 30, 30,
					i % 30 == 29 ? ", wrap" : ""));
		}
		f.setContentPane(p);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setAlwaysOnTop(true);
		f.setLocationRelativeTo(Gui.gui);
		f.setSize(1010, 393);
		f.setVisible(true);
	}

	public static Color getContrastColor(Color c)
	{
		// Luma weights out of 1000. The sum is an integer, so the division by 1000 discards the
		// remainder before the threshold of 128 is checked.
		double y = (299 * c.getRed() + 587 * c.getGreen() + 114 * c.getBlue())
				/ 1000;
		return y >= 128 ? Color.black: Color.white;
	}

	/** Colour of the solid top half of a gradient button: its background. */
	public static Color getTopColor(Color background)
	{
		return background;
	}

	/** Colour at the bottom edge of a gradient button: a darker shade of its background. */
	public static Color getBottomColor(Color background)
	{
		return background.darker();
	}

	private static Color getColorFromID(int value)
	{
		int f;
		int[] sums = new int[3];
		int i = 0;
		do {
			for (int j = 0; j < 3; j++) {
				f = value >> j;
				f &= 0x01;
				sums[j] += f;
			}
			value >>= 3;
			i++;
		} while (value > 0);
		int maxHue = 220;
		for (int j = 0; j < 3; j++) {
			// Each sum counts the set bits at position j of every 3-bit group. It is scaled by the
			// number of groups, so each channel stays between 0 and 220.
			sums[j] = sums[j] * maxHue / i;
		}
		return new Color(sums[0], sums[1], sums[2], 192);
	}

}
