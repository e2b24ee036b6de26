/*
 * Lets text into a document only when every inserted or replacing character is a digit, e, E or a
 * dot, and beeps without changing anything otherwise. Only the new text is checked, so 1.2.3
 * passes, and an empty replacement also matches.
 */
package dorrito.apph.gui.component;

import java.awt.Toolkit;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class FrequencyOnlyDocumentFilter extends DocumentFilter {
    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
    throws BadLocationException {
	if (Pattern.compile("[\\deE\\.]*").matcher(text).matches()) {
	    super.insertString(fb, offset, text, attr);
	} else {
	    Toolkit.getDefaultToolkit().beep();
	}
    }
    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr)
    throws BadLocationException {
	if (Pattern.compile("[\\deE\\.]*").matcher(text).matches()) {
	    super.replace(fb, offset, length , text, attr);
	} else {
	    Toolkit.getDefaultToolkit().beep();
	}
    }
}
