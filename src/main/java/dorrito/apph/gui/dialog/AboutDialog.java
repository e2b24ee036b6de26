package dorrito.apph.gui.dialog;

import dorrito.apph.gui.component.APButton;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.security.OEMManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public AboutDialog(JFrame parent) {
		super(parent, "About", true);
		Color versionColor = new Color(0.5f, 0.5f, 0.5f);
		
		final int logoWidth = 230;
		final int labelWidth = 170;
		final int titleHeight = 30;
		final int buttonHeight = 30;
		final int copyrightHeight = 80;
		final int rowHeight = 30;

		this.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		// With fill NONE and zero weights, each cell shows its component centred at its preferred
		// size, which is why every component gets fixed sizes.
		final int defAnchor = GridBagConstraints.CENTER;
		final int defFill = GridBagConstraints.NONE;
		final Insets defInset = new Insets(0,0,0,0);

		JLabel titleLabel = new JLabel(OEMManager.getGUIName());
		titleLabel.setHorizontalAlignment(JLabel.LEFT);
		titleLabel.setVerticalAlignment(JLabel.BOTTOM);
		titleLabel.setFont(new Font(null, Font.BOLD, 16));
		titleLabel.setForeground(OEMManager.getCompanyColor());
		setAllSizes(titleLabel, new Dimension(labelWidth,titleHeight));
		c = new GridBagConstraints(1, 0, 1, 1, 0, 0, defAnchor, defFill, defInset, 0, 0);
		this.add(titleLabel, c);

		JPanel subinfoPanel = new JPanel();
		subinfoPanel.setLayout(new GridBagLayout());
		// Height 3*30/2 = 45 gives each of the panel's three text rows 15 pixels (rowHeight/2).
		setAllSizes(subinfoPanel, new Dimension(labelWidth, 3*rowHeight/2));

		c = new GridBagConstraints(1, 1, 1, 1, 0, 0, defAnchor, defFill, defInset, 0, 0);
		this.add(subinfoPanel, c);

		// first row: version

		JLabel versionLabel = new JLabel(APVersionControl.version);
		// Each info row pairs a 51-pixel caption in column 0, with a 10-pixel right inset, and a
		// 118-pixel value in column 1. The three rows differ only in gridy and text.
		versionLabel.setFont(new Font(null, Font.BOLD, 11));
		versionLabel.setForeground(versionColor);
		versionLabel.setHorizontalAlignment(JLabel.LEFT);
		setAllSizes(versionLabel, new Dimension(118, rowHeight/2));
		
		JLabel ver = new JLabel("version");
		ver.setForeground(versionColor);
		ver.setFont(new Font(null, Font.BOLD, 11));
		ver.setHorizontalAlignment(JLabel.LEFT);
		setAllSizes(ver, new Dimension(51, rowHeight/2));
		subinfoPanel.add(ver, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,10), 0, 0));
		subinfoPanel.add(versionLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));

		// second row: date

		JLabel dateLabel = new JLabel(APVersionControl.getGUIDateString());
		dateLabel.setFont(new Font(null, Font.BOLD, 11));
		dateLabel.setForeground(versionColor);
		dateLabel.setHorizontalAlignment(JLabel.LEFT);
		setAllSizes(dateLabel, new Dimension(118, rowHeight/2));
		
		JLabel date = new JLabel("date");
		date.setForeground(versionColor);
		date.setFont(new Font(null, Font.BOLD, 11));
		date.setHorizontalAlignment(JLabel.LEFT);
		setAllSizes(date, new Dimension(51, rowHeight/2));
		subinfoPanel.add(date, new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,10), 0, 0));
		subinfoPanel.add(dateLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));

		// third row: Java version

		JLabel javaLabel = new JLabel(System.getProperty("java.version"));
		// Shows the runtime actually running the GUI, read from the standard java.version system
		// property.
		javaLabel.setFont(new Font(null, Font.BOLD, 11));
		javaLabel.setForeground(versionColor);
		javaLabel.setHorizontalAlignment(JLabel.LEFT);
		setAllSizes(javaLabel, new Dimension(118, rowHeight/2));
		
		JLabel javaNameLabel = new JLabel("java");
		javaNameLabel.setForeground(versionColor);
		javaNameLabel.setFont(new Font(null, Font.BOLD, 11));
		javaNameLabel.setHorizontalAlignment(JLabel.LEFT);
		setAllSizes(javaNameLabel, new Dimension(51, rowHeight/2));
		subinfoPanel.add(javaNameLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,10), 0, 0));
		subinfoPanel.add(javaLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));

		String company = OEMManager.getCompanyName();
		String shortComp = OEMManager.getCompanyShortName();
		// The html wrapper lets JLabel wrap the long notice over several lines inside its fixed
		// 170 by 80 box.
		final String copyStr = "<html>\u00a9 2010-2015 " + company + ". All Rights Reserved. The " + shortComp + " logo is a trademark of " + company + ".</html>";

		JLabel copyLabel = new JLabel(copyStr);
		copyLabel.setHorizontalAlignment(JLabel.LEADING);
		copyLabel.setFont(new Font(null, Font.PLAIN, 10));
		copyLabel.setForeground(new Color(0,0,0));
		setAllSizes(copyLabel, new Dimension(labelWidth, copyrightHeight));
		c = new GridBagConstraints(1, 3, 2, 1, 0, 0, defAnchor, defFill, defInset, 0, 0);
		this.add(copyLabel, c);

		APButton okButton = new APButton("Ok");
		okButton.setFocusPainted(false); // remove focus ring
		setAllSizes(okButton, new Dimension(100, buttonHeight));
		c = new GridBagConstraints(0, 4, 2, 1, 0, 0, defAnchor, defFill, defInset, 0, 0);
		// Ok only disposes the dialog, which closes it and lets the blocked constructor call
		// return.
		okButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				dispose();
			}
		});
		this.add(okButton, c);

		// The label is fixed at 230 by 140 whatever the size of the image OEMManager.getLogoAbout
		// supplies.
		Image logoImage = (new ImageIcon(OEMManager.getLogoAbout())).getImage();
		JLabel logoLabel = new JLabel(new ImageIcon(logoImage));
		setAllSizes(logoLabel, new Dimension(logoWidth, 140));
		c = new GridBagConstraints(0, 0, 1, 4, 0, 0, defAnchor, defFill, defInset, 0, 0);
		this.add(logoLabel, c);

		// setSize is used rather than pack, so the window is 420 (230+170+20) by 250 whatever the
		// components' sizes add up to.
		this.setSize(logoWidth+labelWidth+20, 250);
		setResizable(false);
		this.setLocationRelativeTo(parent);
		// Must stay last: for a modal dialog this call blocks until the dialog is hidden or
		// disposed.
		this.setVisible(true);
	}

	/**
	 * sets all sizes (minimum, maximum and preferred size) to the given value
	 */
	private void setAllSizes( JComponent comp, Dimension d ) {
		// Equal minimum, preferred and maximum sizes make the layout managers treat the component
		// as rigid.
		comp.setMinimumSize(d);
		comp.setPreferredSize(d);
		comp.setMaximumSize(d);
	}
}
