// A small replacement for the ColorPicker of the com.bric library, which no package registry serves:
// it offers only the two showDialog forms the program calls and hands the work to javax.swing.JColorChooser.
package com.bric.swing;

import java.awt.Color;
import java.awt.Window;

import javax.swing.JColorChooser;

public class ColorPicker {

	private ColorPicker() {
	}

	/** Shows a modal colour chooser; returns the chosen colour, or null when cancelled. */
	public static Color showDialog(Window owner, Color originalColor, boolean includeOpacity) {
		return showDialog(owner, "Choose a color", originalColor, includeOpacity);
	}

	/** As above, with a title; includeOpacity lets the user also choose the transparency. */
	public static Color showDialog(Window owner, String title, Color originalColor, boolean includeOpacity) {
		return JColorChooser.showDialog(owner, title, originalColor, includeOpacity);
	}
}
