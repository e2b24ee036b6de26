/*
 * Reads look-and-feel defaults from one text field, one label and one button created when the
 * class loads, and offers their background, border and font through static getters. The values
 * reflect the look and feel that was active when these private instances were built, since nothing
 * here updates them afterwards.
 */
package dorrito.apph.gui.component;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class DefaultComponents {

	private static final JTextField defaultTextField = new JTextField();
	private static final JLabel defaultLabel = new JLabel();
	private static final JButton defaultButton = new JButton();
	
	public static Color getDefaultTextFieldBackground() {
		return defaultTextField.getBackground();
	}
	
	public static Border getDefaultTextFieldBorder() {
		return defaultTextField.getBorder();
	}
	
	public static Color getDefaultButtonBackground() {
		return defaultButton.getBackground();
	}
	
	public static Color getDefaultLabelBackground() {
		return defaultLabel.getBackground();
	}
	
	public static Font getDefaultLabelFont() {
		return defaultLabel.getFont();
	}
}
