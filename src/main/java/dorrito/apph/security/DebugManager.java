package dorrito.apph.security;

import dorrito.apph.config.manager.ConfigManager;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;

public class DebugManager {
	/**
	 * A plain ArrayList: adding a component while setDebugMode iterates may throw
	 * ConcurrentModificationException.
	 */
	private static final List<Component> visibilityList = new ArrayList<Component>();

	/**
	 * Shows or hides the components that are only visible in debug mode.
	 */
	public static void setDebugMode(boolean debug) {
		// Only components registered before this call are toggled. Later ones keep their own
		// visibility until the next call.
		for (Component c : visibilityList) {
			c.setVisible(debug);
		}
	}

	public static void addToVisibilityList(Component comp) {
		visibilityList.add(comp);
	}

	/**
	 * Low noise menu item
	 */
	static JCheckBoxMenuItem lowNoiseMenuItem;

	public static void setLowNoiseOptionMenuItem(JCheckBoxMenuItem item) {
		lowNoiseMenuItem = item;
	}

	public static void setLowNoiseOption(boolean b) {
		// The config flag is set even before a menu item is registered; the item only mirrors it.
		ConfigManager.enableLowNoiseMode = b;
		if (lowNoiseMenuItem != null)
			lowNoiseMenuItem.setSelected(b);
	}

	/**
	 * Frequency rounding menu item
	 */
	static JCheckBoxMenuItem freqRoundMenuItem;

	public static void setFreqRoundMenuItem(JCheckBoxMenuItem item) {
		freqRoundMenuItem = item;
	}

	public static void setFreqRound(boolean b) {
		ConfigManager.enableFrequencyRounding = b;
		if (freqRoundMenuItem != null)
			freqRoundMenuItem.setSelected(b);
	}

	/**
	 * Set from the debug menu; lets a debug build show plots with 100000 or more visible points.
	 */
	public static boolean isAllowInfinitePlots = false;
}
