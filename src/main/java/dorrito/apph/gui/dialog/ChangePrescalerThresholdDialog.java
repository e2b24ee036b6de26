/*
 * Opens a small non-modal dialog that reads the prescaler threshold from the device, lets the user
 * edit it in MHz, and on Apply sends the typed text to both boards. The constructor lays out the
 * controls, wires the buttons and shows the dialog, so creating an instance is enough to display
 * it.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.conn.ConnectionManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ChangePrescalerThresholdDialog extends JDialog 
{
	private static final long serialVersionUID = -440912531453022983L;
	private JTextField thresholdTextField;
	private final JButton applyButton;
	private final JButton cancelButton;

		
	
	public ChangePrescalerThresholdDialog(JFrame parent)
	{
		super(parent);
		DialogHelper.installEscapeToCloseDialog(this);
		this.setTitle("Prescaler Threshold Dialog");
		
		setLayout(new MigLayout("insets 5",	"", ""));
		
		applyButton = new GradientButton("Apply");
		cancelButton = new GradientButton("Cancel");
		add(new JLabel("Prescaler Threshold"), "spanx, split 3");
		add(getThresholdTextField(),  "growx, pushx");
		add(new JLabel("MHz"), "wrap");
		// Fixed-width empty label at the start of the button row, placed before Apply and Cancel.
		add(new JLabel(), "spanx, split 3, w 100!, right");
		add(applyButton, "");
		add(cancelButton, "");		

		registerListeners();
		
		pack();
		setResizable(false);
		setLocationRelativeTo(parent);
		setVisible(true);
	}
	
	private String retrieveThresholdFromDevice(){
		return ConnectionHandler.sendQuery(ConnectionManager.Board.NONE, SCPI.QRY_PRESCALER_THRESHOLD).asString();
	}
	
	/**
	 * Creates the field on first use, so the device is queried once, when the constructor adds the
	 * field; later calls return the same field.
	 */
	private JTextField getThresholdTextField(){
		if(thresholdTextField == null){
			thresholdTextField = new JTextField(retrieveThresholdFromDevice());
		}
		return thresholdTextField;
	}
	/**
	 * Apply passes the field text unchanged as the command parameter; either way the dialog is
	 * only hidden, not disposed.
	 */
	private void closeDialog(boolean send){
		if(send){
			ConnectionHandler.sendCommand(ConnectionManager.Board.BOTH, SCPI.CMD_PRESCALER_THRESHOLD.addParameter(getThresholdTextField().getText()));
		}
		this.setVisible(false);
	}
	private void registerListeners(){
		applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				closeDialog(true);
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				closeDialog(false);
			}
		});
	}
	
}
