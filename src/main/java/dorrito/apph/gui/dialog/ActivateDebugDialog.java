/*
 * Asks for a service-mode password in a modal dialog. When the typed text exactly equals an entry
 * of debugPassword, the dialog switches the application into debug mode through APVersionControl.
 * The constructor builds the layout through initDialog. The caller then calls showDialog, which
 * blocks until actionPerformed hides the dialog, and reads back OK, CANCEL or NONE from the
 * selected field.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.gui.component.APButton;
import dorrito.apph.version.APVersionControl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * This class represents a dialog where you can enter a password to switch
 * into service-mode.
 */

public class ActivateDebugDialog extends JDialog implements ActionListener{

	private static final long serialVersionUID = 1L;
	
	public static final int NONE = -1;
	public static final int CANCEL = 0;
	public static final int OK = 1;
	/**
	 * Stays NONE if the dialog is closed without pressing a button. It is never reset, so in that
	 * case a later showDialog call returns the previous choice.
	 */
	private int selected = NONE;
	
	private JPasswordField activationTextField;
	
	private APButton okButton;
	private APButton cancelButton;
	
	private final String[] debugPassword = {"<DEBUG_PASSWORD_1>", "<DEBUG_PASSWORD_2>"};
	
	/**
	 * Creates the dialog for entering the service mode password.
	 * @param parent
	 */
	public ActivateDebugDialog(JFrame parent) {
		super(parent, "Switch to Service Mode", true);
		
		initDialog(parent);
	}
	
	public void initDialog(JFrame parent) {
		this.setLayout(new MigLayout("insets 5", "", ""));
		
		JLabel oldLabel = new JLabel("Activation Password:");
		oldLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

		activationTextField = new JPasswordField();
		activationTextField.setEchoChar('*');
		
		okButton = new APButton("Ok");
		cancelButton = new APButton("Cancel");
		
		// actionPerformed dispatches on these command strings, matching them case-insensitively.
		okButton.setActionCommand("ok");
		cancelButton.setActionCommand("cancel");
		
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		this.add(new JLabel("Enter password to switch to service mode."), "spanx, wrap");
		
		this.add(oldLabel, "");
		this.add(activationTextField, "w 150!, gapbottom 20, wrap");
		
		this.add(okButton, "spanx, split 2, pushx, right");
		this.add(cancelButton, "");
		
		pack();
		
		this.setResizable(false);
		this.setLocationRelativeTo(parent);
		
		// Pressing Enter in the password field clicks Ok, so it takes the same path through
		// actionPerformed.
		activationTextField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okButton.doClick();
			}
		});
	}
	
	public int showDialog() {
		// Blocks here until actionPerformed hides the dialog, so selected is already set when it
		// is read.
		setVisible(true);
		
		return selected;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		
		if(cmd.equalsIgnoreCase("ok")) {
			for(final String password : debugPassword) {
				// The match is exact and case-sensitive. The first match turns debug mode on and
				// the loop stops.
				if(new String(activationTextField.getPassword()).equals(password)) {
					APVersionControl.setDebugVersion(true, true);
					break;
				}
			}
			// OK is reported whether or not a password matched, so showDialog's result tells only
			// which button was pressed.
			selected = OK;
			setVisible(false);
			return;
		}
		
		if(cmd.equalsIgnoreCase("cancel")) {
			selected = CANCEL;
			setVisible(false);
			return;
		}
	}
}
