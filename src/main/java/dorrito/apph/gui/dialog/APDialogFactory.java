package dorrito.apph.gui.dialog;

import dorrito.apph.gui.Gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;

public class APDialogFactory {

	/**
	 * A progress dialog that the caller can keep from appearing, or hide again, by setting
	 * showDialog to false; dispose() does the same. A detection that ends before the dialog is
	 * built on the EDT therefore never shows it.
	 */
	public static class IndefiniteDialog extends JDialog {

		private static final long serialVersionUID = 1L;

		public volatile boolean showDialog = true;

		@Override
		public void dispose() {
			showDialog = false;
			super.dispose();
		}
	}

	/**
	 * The dialog shown while ConnectionHandler connects to a device.
	 */
	private static IndefiniteDialog connectingDialog;

	public static void showAboutDialog(JFrame parent){
		new AboutDialog(parent);
	}

	public static void showSupportDialog(JFrame parent){
		new SupportDialog(parent);
	}

	/**
	 * Shows "Connecting to device <address>." until hideConnectingDialog is called; a dialog still
	 * open from an earlier call is closed first.
	 */
	public static void showConnectingDialog(String address) {
		hideConnectingDialog();
		connectingDialog = showIndefiniteProgressDialog(Gui.gui, String.format("Connecting to device %s.", address));
	}

	public static void hideConnectingDialog() {
		final IndefiniteDialog diag = connectingDialog;
		connectingDialog = null;
		if (diag != null) {
			diag.setVisible(false);
			diag.dispose();
		}
	}

	public static void showConnectionRefusedDialog(String ip) {
	}
	
	/**
	 * Shows the progress bar with no vertical offset.
	 */
	public static IndefiniteDialog showIndefiniteProgressDialog(final Component parent, final String message) {
		return showIndefiniteProgressDialog(parent, message, true, 0);
	}
	
	/**
	 * shows an indefinite progress dialog
	 * @param parent the component shown as the parent
	 * @param message the message in the dialog
	 * @return the dialog, user has to dispose()
	 */
	public static IndefiniteDialog showIndefiniteProgressDialog(final Component parent, final String message, final boolean includeProgressBar, final int offset) {

		// The dialog is returned at once and filled in later on the EDT, so the caller may dispose
		// it (or clear showDialog) before it becomes visible; it is then not shown at all.
		final IndefiniteDialog diag = new IndefiniteDialog();

		final String[] split = message.split("\n");

		new Thread(new Runnable() {

			@Override
			public void run() {
				
				try {
					SwingUtilities.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							if (!diag.showDialog)
								return;
							diag.setAlwaysOnTop(true);
							diag.setUndecorated(true);
							diag.getRootPane().setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
							diag.setLayout(new MigLayout());
							
							JLabel[] lab = new JLabel[split.length];
							for (int i = 0; i < split.length; i++) {
								lab[i] = new JLabel(split[i]);
								lab[i].setFont(lab[i].getFont().deriveFont(18f).deriveFont(Font.BOLD));
								lab[i].setForeground(Color.DARK_GRAY);
								// Every line wraps except the last when there is no progress bar,
								// which avoids an empty row.
								diag.add(lab[i], (!includeProgressBar && i >= split.length-1) ? "" : "wrap");
							}
							
							if (includeProgressBar) {
								JProgressBar pb = new JProgressBar();
								pb.setIndeterminate(true);
								diag.add(pb, "pushx, growx");
							}
							diag.pack();
							
							diag.setLocationRelativeTo(parent);
							Point p = diag.getLocation();
							// A positive offset moves the dialog up, and a negative one moves it
							// down.
							diag.setLocation(p.x, p.y-offset);
							// setOpacity needs the dialog to be undecorated, so setUndecorated
							// must come before it.
							diag.setOpacity(0);
							diag.setVisible(true);
							
							// fade in, then keep watching showDialog and hide the dialog once it
							// is cleared; the timer stops then
							new Timer(20, new ActionListener() {

								private int counter;
								
								@Override
								public void actionPerformed(ActionEvent e) {
									if (!diag.showDialog) {
										diag.setVisible(false);
										((Timer)e.getSource()).stop();
										return;
									}
									// Goes from 0.1 to 1.0 in ten steps of 20 ms, about 200 ms in
									// total.
									if (counter < 10) {
										counter++;
										diag.setOpacity(counter*0.1f);
									}
								}
							}).start();
						}
					});
					
				} catch (Exception e) {}

				
			}
		}).start();

		return diag;
	}

	public static void showErrorDialog(dorrito.apph.gui.Gui gui, String title, String message) {
		JOptionPane.showMessageDialog(Gui.gui, message, title, JOptionPane.ERROR_MESSAGE);
	}

	public static void showShortInformation(int timeMs, String message) {

		// The -60 offset puts the message 60 px below center.
		final JDialog diag = showIndefiniteProgressDialog(Gui.gui, message, false, -60);

		final Timer timer = new Timer(timeMs, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// fade out, then dispose
				new Timer(20, new ActionListener() {
					// Fades out over ten ticks; at zero the dialog is disposed before the final
					// opacity is set.
					private int counter = 10;

					@Override
					public void actionPerformed(ActionEvent e) {
						counter--;
						if (counter == 0) {
							diag.setVisible(false);
							diag.dispose();
							((Timer)e.getSource()).stop();
						}
						diag.setOpacity(counter*0.1f);
					}
				}).start();
			}
		});
		// Fires once after timeMs; the fade-out then adds about 200 ms.
		timer.setInitialDelay(timeMs);
		timer.setRepeats(false);
		timer.start();

		diag.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Clicking closes the dialog at once and stops the pending fade-out.
				timer.stop();
				diag.setVisible(false);
				diag.dispose();					
			}
		});


	}
}
