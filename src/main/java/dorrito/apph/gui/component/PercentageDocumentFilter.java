/*
 * Document filter for a numeric text field that lets typed or pasted text through only when every
 * character is a digit, e or E, or a dot; otherwise it beeps and drops the edit.
 */
package dorrito.apph.gui.component;

import java.awt.Toolkit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class PercentageDocumentFilter extends DocumentFilter {
	
	@Override
	public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {

		// Matches the inserted piece alone, not the full field text; an empty string matches.
		Pattern regEx = Pattern.compile("[\\deE\\.]*");

		Matcher matcher = regEx.matcher(string);

		if (matcher.matches()) {
			super.insertString(fb, offset, string, attr);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {

		// Same character rule as insertString; an empty replacement text matches and is passed on.
		Pattern pattern = Pattern.compile("[\\deE\\.]*");

		Matcher matcher = pattern.matcher(text);

		if (matcher.matches()) {
			super.replace(fb, offset, length, text, attrs);
		} else {
			Toolkit.getDefaultToolkit().beep();
		}
	}
}
