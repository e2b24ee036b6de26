/*
 * Shows a modal column of radio buttons, one per option, with OK and Cancel, and reports which
 * option was picked. Button labels come from ports, while the strings returned and matched come
 * from portTitles at the same index, so ports must have at least as many entries as portTitles.
 * The caller may preselect an option with setSelected, then calls showChooseDialog and reads
 * getSelectedItem on SELECT.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.language.Lang;
import dorrito.apph.gui.component.button.GradientButton;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;

public class ChooseDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	public static final int NONE = -1;
	public static final int CANCEL = 0;
	public static final int SELECT = 1;
	private int selected = NONE;
	
	private final ButtonGroup group = new ButtonGroup();
	private final String[] options;
	private final JRadioButton[] buttons;
	
	public ChooseDialog(JFrame parent, String title, String[] portTitles, String[] ports) {
		super(parent, title, true);
		
		DialogHelper.installEscapeToCloseDialog(this);
		
		this.options = portTitles;
		
		this.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		Insets zeroIns = new Insets(0, 0, 0, 0);
		
		// Sized by portTitles; an empty array makes the buttons[0] selection below throw, so at
		// least one option is required.
		buttons = new JRadioButton[portTitles.length];
		
		for(int i = 0; i < buttons.length; i++) {
			buttons[i] = new JRadioButton(ports[i]);
			// Each option gets its own row spanning grid columns 1 and 2; OK and Cancel then share
			// the row after the last option.
			gbc = new GridBagConstraints(1, i, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, zeroIns, 0, 0);
			this.addToDialog(buttons[i], new Dimension(160, 20), gbc);
			group.add(buttons[i]);
		}
		buttons[0].setSelected(true);
		
		JButton selectBtn = new GradientButton(Lang.get(Lang.Str.DIALOG_BUTTON_OK));
		gbc = new GridBagConstraints(1, portTitles.length, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 
				new Insets(5, 0, 0, 0), 0, 0);
		this.addToDialog(selectBtn, new Dimension(80, 20), gbc);
		selectBtn.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				ChooseDialog.this.dispose();
				selected = SELECT;
			}
		});
		JButton cancelBtn = new GradientButton(Lang.get(Lang.Str.DIALOG_BUTTON_CANCEL));
		gbc = new GridBagConstraints(2, portTitles.length, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 
				new Insets(5, 0, 0, 0), 0, 0);
		this.addToDialog(cancelBtn, new Dimension(80, 20), gbc);
		cancelBtn.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				ChooseDialog.this.dispose();
				selected = CANCEL;
			}
		});
			
		// Height allows 20 pixels per option plus 70 more, so three options give a 180 by 130
		// dialog.
		this.setSize(180, portTitles.length*20 + 20 + 50);
		this.setResizable(false);
		this.setLocationRelativeTo(parent);
	}
	
	/**
	 * Blocks in the modal setVisible until the dialog closes; the result is NONE when it was
	 * closed with Escape or the window button.
	 */
	public int showChooseDialog() {
		this.setVisible(true);
		while(selected == NONE && isVisible());
		return selected;
	}
	
	/**
	 * Returns the title of the first selected button, or null if none is selected.
	 */
	public String getSelectedItem() {
		for(int i = 0; i < buttons.length; i++) {
			if(buttons[i].isSelected())
				return options[i];
		}
		return null;
	}
	
	/**
	 * Giving the same minimum, preferred and maximum size keeps GridBagLayout from resizing the
	 * component.
	 */
	private void addToDialog(JComponent c, Dimension d, GridBagConstraints g) {
		c.setMinimumSize(d);
		c.setPreferredSize(d);
		c.setMaximumSize(d);
		this.add(c, g);
	}
	
	/**
	 * Selects the first option whose title equals item, and the button group then deselects the
	 * others; an unknown or null item leaves the current choice unchanged.
	 */
	public void setSelected(String item) {
		for(int i = 0; i < buttons.length; i++) {
			if(options[i].equals(item)) {
				buttons[i].setSelected(true);
				break;
			}
		}
	}
}
