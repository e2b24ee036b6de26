/*
 * Binds the Escape key of a dialog's root pane to an action that disposes the dialog, so the key
 * works while the dialog window has focus.
 */
package dorrito.apph.gui.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class DialogHelper {

	public static void installEscapeToCloseDialog(JDialog d) {
		AbstractAction action = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				d.dispose(); // Hides the dialog and disconnects it from the windowing system
			}
		};

		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus. The input map links
		// the keystroke to a name, and the action map links that name to the action.
		int condition = JComponent.WHEN_IN_FOCUSED_WINDOW;
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		String actionMapKey = "ESCAPE_KEY";

		InputMap InputMap = d.getRootPane().getInputMap(condition);
		InputMap.put(keyStroke, actionMapKey);

		ActionMap actionMap = d.getRootPane().getActionMap();
		actionMap.put(actionMapKey, action);
	}
}
