/*
 * Lets the user edit a device serial number one character per cell. setInitialValues splits an
 * 18-character string into 16 cells by skipping its characters at indexes 3 and 13. These cells
 * appear in a disabled current row and an editable new row, laid out in groups of 3, 9 and 4 with
 * dash labels between them. showSettingsDialog blocks on the modal dialog until Ok or Cancel hides
 * it, after which getNewSerial joins the new cells back into dash-separated groups. A nested label
 * UI draws the column captions rotated.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.gui.component.button.GradientButton;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.AffineTransform;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicLabelUI;

public class SetSerialNumberDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	public static final int NONE = -1;
	public static final int CANCEL = 0;
	public static final int OK = 1;
	private int selected = NONE;
	private JTextField[] oldSerialTextField;
	private JTextField[] newSerialTextField;
	private JButton okButton;
	private JButton cancelButton;

	public SetSerialNumberDialog(JFrame frame) {
		super(frame, "Edit Serial Number", true);
		DialogHelper.installEscapeToCloseDialog(this);
		initDialog(frame);
	}

	public void initDialog(JFrame frame) {
		Insets horizontalEmptyEdge = new Insets(0, 0, 0, 0);

		setLayout(new GridBagLayout());

		JLabel labelCurrentSerial = new JLabel("current SN:");
		labelCurrentSerial.setHorizontalTextPosition(SwingConstants.RIGHT);
		JLabel labelNewSerial = new JLabel("new SN:");
		labelNewSerial.setHorizontalTextPosition(SwingConstants.RIGHT);

		// Selecting from 0 to 1 highlights the first character, so typing into a one-character
		// cell replaces its content instead of adding to it.
		FocusListener focusListener = new FocusListener() {
			// select text on focus
			@Override
			public void focusGained(FocusEvent e) {
				JTextField t = (JTextField) e.getSource();
				t.setSelectionStart(0);
				t.setSelectionEnd(1);
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		};

		// specify labels
		Vector<String> descriptions = new Vector<>();
		descriptions.add(" device type");
		descriptions.add(" device version");
		descriptions.add(" case format");
		descriptions.add(" interface");
		descriptions.add(" controller");
		descriptions.add(" analog board");
		descriptions.add(" supply");
		descriptions.add(" options");
		descriptions.add(" digitizer");
		descriptions.add(" internal source");
		descriptions.add(" GPIB");
		descriptions.add(" Reserved");
		descriptions.add(" index 1");
		descriptions.add(" index 2");
		descriptions.add(" index 3");
		descriptions.add(" index 4");

		// initialize settings elements
		oldSerialTextField = new JTextField[16];
		newSerialTextField = new JTextField[16];
		JLabel[] newSerialLabels = new JLabel[16];

		for (int i = 0; i < newSerialTextField.length; ++i) {

			newSerialLabels[i] = new JLabel(descriptions.get(i));
			// false picks the counterclockwise rotation, so captions read bottom to top.
			newSerialLabels[i].setUI(new VerticalLabelUI(false));

			newSerialTextField[i] = new JTextField();
			newSerialTextField[i].setHorizontalAlignment(SwingConstants.CENTER);
			newSerialTextField[i].addFocusListener(focusListener);

			oldSerialTextField[i] = new JTextField();
			oldSerialTextField[i].setHorizontalAlignment(SwingConstants.CENTER);
			oldSerialTextField[i].setEnabled(false);

		}
		JLabel seperatorOld[] = new JLabel[2];
		JLabel seperatorNew[] = new JLabel[2];
		for (int i = 0; i < seperatorOld.length; ++i) {
			seperatorOld[i] = new JLabel("-");
			seperatorOld[i].setHorizontalAlignment(SwingConstants.CENTER);
			seperatorNew[i] = new JLabel("-");
			seperatorNew[i].setHorizontalAlignment(SwingConstants.CENTER);
		}

		// initialize buttons
		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout(FlowLayout.RIGHT));
		okButton = new GradientButton("Ok");
		cancelButton = new GradientButton("Cancel");

		buttons.add(okButton);
		buttons.add(cancelButton);

		okButton.setPreferredSize(new Dimension(70, 25));
		cancelButton.setPreferredSize(new Dimension(120, 25));

		okButton.setActionCommand("ok");
		cancelButton.setActionCommand("cancel");

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		// place components

		addToDialog(this, buttons, new Dimension(375, 30),
				new GridBagConstraints(0, 4, 20, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						horizontalEmptyEdge, 0, 0));

		// place the serial columns, with separators at positions 3 and 13
		for (int i = 0; i < 18; ++i) {
			// Grid column 0 holds the row titles, so serial column i sits at gridx 1 + i. Row 1
			// holds captions, row 2 the current cells and row 3 the new cells, with the info label
			// in row 0 and the buttons in row 4 spanning 20 columns.
			addToDialog(this, getComp(i, newSerialLabels, seperatorOld), new Dimension(15, 120), new GridBagConstraints(1 + i, 1, 1, 1, 0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, horizontalEmptyEdge, 0, 0));
			addToDialog(this, getComp(i, oldSerialTextField, seperatorOld), new Dimension(15, 20), new GridBagConstraints(1 + i, 2, 1, 1, 0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, horizontalEmptyEdge, 0, 0));
			addToDialog(this, getComp(i, newSerialTextField, seperatorNew), new Dimension(15, 20), new GridBagConstraints(1 + i, 3, 1, 1, 0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, horizontalEmptyEdge, 0, 0));

		}

		JLabel info = new JLabel("Please fill in the new serial number");
		addToDialog(this, info, new Dimension(375, 20), new GridBagConstraints(0, 0, 20, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, horizontalEmptyEdge, 0, 0));

		addToDialog(this, labelCurrentSerial, new Dimension(90, 20), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, horizontalEmptyEdge, 0, 0));
		addToDialog(this, labelNewSerial, new Dimension(90, 20), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, horizontalEmptyEdge, 0, 0));

		setSize(395, 250);
		setResizable(false);
		setLocationRelativeTo(frame);
	}

	/**
	 * Maps one of the 18 grid columns to its component: columns 3 and 13 give the separators, and
	 * each separator passed shifts the array index down by one. For example column 12 gives cell
	 * 11 and column 17 gives cell 15.
	 */
	private JComponent getComp(int i, JComponent[] serialTextFields, JLabel[] seperator) {
		if(i < 3) {
			return serialTextFields[i];
		}
		else if(i == 3) {
			return seperator[0];
		}
		else if(i < 13) {
			return serialTextFields[i-1];
		}
		else if(i == 13) {
			return seperator[1];
		}
		else {
			return serialTextFields[i-2];
		}
	}

	/**
	 * Maps a cell index to its position in the 18-character serial string, skipping indexes 3 and
	 * 13: cell 2 gives 2, cell 3 gives 4, cell 11 gives 12 and cell 12 gives 14. This equals the
	 * cell's grid column in getComp.
	 */
	private int getSerialStringIndex(int i) {
		if(i < 3) {
			return i;
		}
		else if(i < 12) {
			return i+1;
		}
		else {
			return i+2;
		}
	}

	/**
	 * Modal, so setVisible returns only after the dialog is hidden; selected stays NONE unless Ok
	 * or Cancel was pressed.
	 */
	public int showSettingsDialog() {
		setVisible(true);
		return selected;
	}

	/**
	 * A string of any other length is ignored and leaves the cells unchanged. Otherwise both rows
	 * get the same character, so the new row starts as a copy of the current one.
	 */
	public void setInitialValues(String s) {
		if(s.length() != 18)
			return;
		for (int i = 0; i < oldSerialTextField.length; ++i) {
			char snChar = s.charAt(getSerialStringIndex(i));
			oldSerialTextField[i].setText(""+snChar);
			newSerialTextField[i].setText(""+snChar);
		}
	}

	/**
	 * Setting minimum, preferred and maximum to one size pins each cell, because the constraints
	 * here use zero weights and no fill.
	 */
	private static void addToDialog(Container container, JComponent component, Dimension size, GridBagConstraints gbc) {
		component.setMinimumSize(size);
		component.setPreferredSize(size);
		component.setMaximumSize(size);
		container.add(component, gbc);
	}
	
	/**
	 * Joins cells 0-2, 3-11 and 12-15 with dashes between them, matching the positions
	 * setInitialValues skips. With one character per cell the result has 18 characters, but the
	 * fields accept any length, so an empty or longer cell changes that length.
	 */
	public String getNewSerial() {
		String serialPart1 = "";
		String serialPart2 = "";
		String serialPart3 = "";
		String serialNew = "";
		for (int i = 0; i < 3; ++i) {
			serialPart1 += newSerialTextField[i].getText();
		}
		serialNew = serialPart1 + "-";
		for (int i = 3; i < 12; ++i) {
			serialPart2 += newSerialTextField[i].getText();
		}
		
		serialNew += serialPart2 + "-";

		for (int i = 12; i < 16; ++i) {
			serialPart3 += newSerialTextField[i].getText();
		}
		serialNew += serialPart3;
		return serialNew;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equalsIgnoreCase("ok")) {
			selected = OK;
			setVisible(false);
		} else if (cmd.equalsIgnoreCase("cancel")) {
			selected = CANCEL;
			setVisible(false);
		}

	}

	/**
	 * BasicLabelUI implementation that rotates the label text 90 degrees.
	 */
	class VerticalLabelUI extends BasicLabelUI {

		protected boolean clockwise;
		/**
		 * Reused by every paint call and zeroed before each layout, so values from the previous
		 * paint don't carry over.
		 */
		private final Rectangle paintIconR = new Rectangle();
		private final Rectangle paintTextR = new Rectangle();
		private final Rectangle paintViewR = new Rectangle();
		private Insets paintViewInsets = new Insets(0, 0, 0, 0);

		VerticalLabelUI(boolean clockwise) {
			super();
			this.clockwise = clockwise;
		}

		/**
		 * Swaps the base width and height for the rotated text. JComponent returns an explicitly
		 * set preferred size before asking the UI, so labels sized through addToDialog keep their
		 * fixed 15 by 120 size.
		 */
		@Override
		public Dimension getPreferredSize(JComponent c) {
			Dimension dim = super.getPreferredSize(c);
			return new Dimension(dim.height, dim.width);
		}

		@Override
		public void paint(Graphics g, JComponent c) {

			JLabel label = (JLabel) c;
			String text = label.getText();
			Icon icon = (label.isEnabled()) ? label.getIcon() : label.getDisabledIcon();

			if ((icon == null) && (text == null)) {
				return;
			}

			FontMetrics fm = g.getFontMetrics();
			paintViewInsets = c.getInsets(paintViewInsets);

			paintViewR.x = paintViewInsets.left;
			paintViewR.y = paintViewInsets.top;

			// Use inverted height & width
			paintViewR.height = c.getWidth() - (paintViewInsets.left + paintViewInsets.right);
			paintViewR.width = c.getHeight() - (paintViewInsets.top + paintViewInsets.bottom);

			paintIconR.x = paintIconR.y = paintIconR.width = paintIconR.height = 0;
			paintTextR.x = paintTextR.y = paintTextR.width = paintTextR.height = 0;

			// layoutCL places text and icon in the unrotated view, where the component's height is
			// the available width; for a 15 by 120 label that is a strip 120 wide and 15 high,
			// less insets.
			String clippedText = layoutCL(label, fm, text, icon, paintViewR, paintIconR, paintTextR);

			Graphics2D g2 = (Graphics2D) g;
			AffineTransform tr = g2.getTransform();

			if (clockwise) {
				// This branch maps layout point (x, y) to device point (width - y, x), so text
				// runs top to bottom.
				g2.rotate(Math.PI / 2);
				g2.translate(0, -c.getWidth());
			} else {
				// Rotating by -90 degrees and then translating by minus the height maps layout
				// point (x, y) to device point (y, height - x), so text starting at x = 0 is drawn
				// from the bottom edge upward.
				g2.rotate(-Math.PI / 2);
				g2.translate(-c.getHeight(), 0);
			}

			if (icon != null) {
				icon.paintIcon(c, g, paintIconR.x, paintIconR.y);
			}

			if (text != null) {
				int textX = paintTextR.x;
				// Text is drawn at its baseline, so the ascent is added to the top of the text
				// rectangle.
				int textY = paintTextR.y + fm.getAscent();

				if (label.isEnabled()) {
					paintEnabledText(label, g, clippedText, textX, textY);
				} else {
					paintDisabledText(label, g, clippedText, textX, textY);
				}
			}

			// Restores the saved transform so the rotation does not affect later painting with the
			// same Graphics.
			g2.setTransform(tr);
		}
	}
}
