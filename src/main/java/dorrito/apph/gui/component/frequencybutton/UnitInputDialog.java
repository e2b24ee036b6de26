package dorrito.apph.gui.component.frequencybutton;

import dorrito.apph.threadmanager.Helper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * A class to input values with a popup dialog showing up a number with
 * different units. The dialog is then closed and it will provide the new value
 * when the dialog loses focus or a unit button or Enter is pressed.
 * 
 */
public class UnitInputDialog extends JDialog {

	/**
	 * Values are entered with on-screen digit buttons or by typing. A confirm button sets the unit
	 * factor, Enter uses a factor of 1, and Escape or loss of focus uses -1.
	 */
	private static final long serialVersionUID = -3659896799044892434L;

	private final static int BUTTON_WIDTH = 40;
	private final static int BUTTON_LWIDTH = 40;
	private final static int BUTTON_HEIGHT = 25;
	private final static int GAP = 5;

	private double frequency = 0;
	private final boolean isAutoSelected = false;

	private Component owner = null;
	private final JTextField freqField = new JTextField();
	private final List<ValueChangedListener> listeners = new ArrayList<ValueChangedListener>();

	private final WindowFocusListener focusListener = new WindowFocusListener() {

		@Override
		public void windowGainedFocus(final WindowEvent arg0) {
		}

		@Override
		public void windowLostFocus(final WindowEvent arg0) {
			// Closing sends the typed text back with a factor of -1, which NumberButton2 takes as a
			// cancel.
			closeDialog(-1);
		}
	};

	/**
	 * Constructor
	 * 
	 * @param owner:
	 *            the component next to which the dialog is shown
	 * @param frequency:
	 *            the current value
	 * @param units:
	 *            the possible labels of the units
	 * @param modal:
	 *            when the dialog should be modal or not
	 */
	public UnitInputDialog(final Component owner, final double frequency, final String[] units, final boolean modal) {

		this.owner = owner;
		setLayout(new MigLayout("inset 5", String.format("[]%d[]%d[]%d[]", GAP, GAP, GAP),
				String.format("[]%d[]%d[]%d[]%d[]", GAP, GAP, GAP, GAP)));

		this.frequency = frequency;

		// Index 0 is the backspace button. Indices 1 to 4 map units[3] down to units[0], so
		// confirmButtons[1] applies 1e9 with the highest unit label.
		final JButton[] confirmButtons = new JButton[] { new JButton("<"), new JButton(units[3]),
				new JButton(units[2]), new JButton(units[1]), new JButton(units[0]) };
		final JButton[] digitButtons = new JButton[] { new JButton("0"), new JButton("1"), new JButton("2"),
				new JButton("3"), new JButton("4"), new JButton("5"), new JButton("6"), new JButton("7"),
				new JButton("8"), new JButton("9"), new JButton("."), new JButton("00") };

		final ActionListener buttonListener = new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				if (confirmButtons[0].equals(e.getSource())) {
					// Backspace on an empty field does nothing.
					if (!freqField.getText().isEmpty()) {
						freqField.setText(freqField.getText().substring(0, freqField.getText().length() - 1));
					}
				} else
				// reaction for the buttons !
				if (confirmButtons[1].equals(e.getSource())) {
					closeDialog(1e9);
				} else if (confirmButtons[2].equals(e.getSource())) {
					closeDialog(1e6);
				} else if (confirmButtons[3].equals(e.getSource())) {
					closeDialog(1e3);
				} else if (confirmButtons[4].equals(e.getSource())) {
					closeDialog(1e0);
				} else if (digitButtons[0].equals(e.getSource())) {
					freqField.setText(freqField.getText() + "0");
				} else if (digitButtons[1].equals(e.getSource())) {
					freqField.setText(freqField.getText() + "1");
				} else if (digitButtons[2].equals(e.getSource())) {
					freqField.setText(freqField.getText() + "2");
				} else if (digitButtons[3].equals(e.getSource())) {
					freqField.setText(freqField.getText() + "3");
				} else if (digitButtons[4].equals(e.getSource())) {
					freqField.setText(freqField.getText() + "4");
				} else if (digitButtons[5].equals(e.getSource())) {
					freqField.setText(freqField.getText() + "5");
				} else if (digitButtons[6].equals(e.getSource())) {
					freqField.setText(freqField.getText() + "6");
				} else if (digitButtons[7].equals(e.getSource())) {
					freqField.setText(freqField.getText() + "7");
				} else if (digitButtons[8].equals(e.getSource())) {
					freqField.setText(freqField.getText() + "8");
				} else if (digitButtons[9].equals(e.getSource())) {
					freqField.setText(freqField.getText() + "9");
				} else if (digitButtons[10].equals(e.getSource())) {
					freqField.setText(freqField.getText() + ".");
				} else if (digitButtons[11].equals(e.getSource())) {
					freqField.setText(freqField.getText() + "00");
				}

			}
		};

		if (modal) {
			setModal(true);
		}

		freqField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(final KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					closeDialog(-1);
				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// then you simply enter a new value
					closeDialog(1);
				}
			}
		});
		addWindowFocusListener(focusListener);

		for (final JButton button : confirmButtons) {
			button.setFocusable(false);
			button.setMargin(new Insets(0, 0, 0, 0));
			button.addActionListener(buttonListener);
		}
		for (final JButton button : digitButtons) {
			button.setFocusable(false);
			button.setMargin(new Insets(0, 0, 0, 0));
			button.addActionListener(buttonListener);
		}

		add(freqField, String.format("spanx 3, w %d!, h %d!", 130, BUTTON_HEIGHT));
		add(confirmButtons[0], String.format("w %d!, h %d!, wrap", BUTTON_WIDTH, BUTTON_HEIGHT));
		add(digitButtons[1], String.format("w %d!, h %d!", BUTTON_WIDTH, BUTTON_HEIGHT));
		add(digitButtons[2], String.format("w %d!, h %d!", BUTTON_WIDTH, BUTTON_HEIGHT));
		add(digitButtons[3], String.format("w %d!, h %d!", BUTTON_WIDTH, BUTTON_HEIGHT));
		// A null unit label puts an empty label in that spot so the grid stays aligned.
		add(units[3] == null ? new JLabel() : confirmButtons[1],
				String.format("w %d!, h %d!, wrap", BUTTON_LWIDTH, BUTTON_HEIGHT));
		add(digitButtons[4], String.format("w %d!, h %d!", BUTTON_WIDTH, BUTTON_HEIGHT));
		add(digitButtons[5], String.format("w %d!, h %d!", BUTTON_WIDTH, BUTTON_HEIGHT));
		add(digitButtons[6], String.format("w %d!, h %d!", BUTTON_WIDTH, BUTTON_HEIGHT));
		add(units[2] == null ? new JLabel() : confirmButtons[2],
				String.format("w %d!, h %d!, wrap", BUTTON_LWIDTH, BUTTON_HEIGHT));
		add(digitButtons[7], String.format("w %d!, h %d!", BUTTON_WIDTH, BUTTON_HEIGHT));
		add(digitButtons[8], String.format("w %d!, h %d!", BUTTON_WIDTH, BUTTON_HEIGHT));
		add(digitButtons[9], String.format("w %d!, h %d!", BUTTON_WIDTH, BUTTON_HEIGHT));
		add(units[1] == null ? new JLabel() : confirmButtons[3],
				String.format("w %d!, h %d!, wrap", BUTTON_LWIDTH, BUTTON_HEIGHT));
		add(digitButtons[11], String.format("w %d!, h %d!", BUTTON_WIDTH, BUTTON_HEIGHT));
		add(digitButtons[0], String.format("w %d!, h %d!", BUTTON_WIDTH, BUTTON_HEIGHT));
		add(digitButtons[10], String.format("w %d!, h %d!", BUTTON_WIDTH, BUTTON_HEIGHT));
		add(units[0] == null ? new JLabel() : confirmButtons[4],
				String.format("w %d!, h %d!, wrap", BUTTON_LWIDTH, BUTTON_HEIGHT));
	}

	@Override
	public void paint(final Graphics g) {
		super.paint(g);
		g.setColor(Color.lightGray);
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
	}

	/**
	 * Method to close properly the dialog
	 * 
	 * @param coef:
	 *            transfer a coefficient to the final frequency value so that it is
	 *            easyer to define the right value. -1 is used when the input is
	 *            cancelled.
	 */
	protected void closeDialog(final double coef) {
		// remove the focus listener
		removeWindowFocusListener(focusListener);

		// set the right frequency
		frequency = getFrequencyFromText(coef, freqField.getText());

		// inform the listeners
		fireValueChanged();

		// close the dialog
		setVisible(false);
	}

	/**
	 * Tries to read out the frequency from the text field. When possible the units
	 * k, M or G are understood.
	 * 
	 * @param coeff:
	 *            the default value when no frequency unit specification was found
	 * @param value:
	 *            the value from which the frequency should be read from
	 * @return The value read from the text multiplied by the coefficient
	 */
	private double getFrequencyFromText(double coeff, String value) {

		// a trailing k, M or G overrides the coefficient
		if (value.endsWith("k") || value.endsWith("K")) {
			coeff = 1e3;
			value = value.substring(0, value.length() - 1);
		} else if (value.endsWith("m") || value.endsWith("M")) {
			coeff = 1e6;
			value = value.substring(0, value.length() - 1);
		} else if (value.endsWith("g") || value.endsWith("G")) {
			coeff = 1e9;
			value = value.substring(0, value.length() - 1);
		}

		// Text that cannot be read, including an empty field, falls back to 1 before the factor is
		// applied; for example, an empty field confirmed with MHz gives 1e6.
		return Helper.parseDouble(value, 1.) * coeff;
	}

	/**
	 * Method to show the dialog to the right of the owner component
	 */
	public void showValueDialog() {
		setUndecorated(true);
		setResizable(false);
		// Placed to the right of the owner, top edges aligned. The owner must already be showing
		// on screen.
		setLocation(owner.getLocationOnScreen().x + owner.getWidth(), owner.getLocationOnScreen().y);
		setAlwaysOnTop(true);
		pack();
		// With a modal dialog this call blocks until the dialog is closed.
		setVisible(true);
	}

	/**
	 * get the frequency
	 * 
	 * @return the current value
	 */
	public double getValue() {
		return frequency;
	}

	/**
	 * Simple listener
	 * 
	 * @param l:
	 *            the listener
	 */
	public void addValueChangedListener(final ValueChangedListener l) {
		listeners.add(l);
	}

	/**
	 * Fire the valueChanged event
	 */
	private void fireValueChanged() {
		for (final ValueChangedListener l : listeners) {
			l.valueChanged();
		}
	}

	/**
	 * Getter of the autoSelect boolean
	 * 
	 * @return The state of the autoSelect boolean
	 */
	public boolean isAutoSelected() {
		// Always false here, so a below-minimum result from the dialog clears the auto state in
		// NumberButton2.
		return isAutoSelected;
	}
}
