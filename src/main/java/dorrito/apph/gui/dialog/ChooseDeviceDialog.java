/*
 * Lists devices found on the given connections, refreshing every two seconds on a background
 * thread, and lets the user pick one by double-click or Select, or type an IP address instead. A
 * static running flag allows one showing dialog at a time: a dialog built while another is showing
 * starts no refresh timer, and its showDeviceChooseDialog returns CANCEL at once. The caller
 * constructs the dialog, calls showDeviceChooseDialog, and on SELECT reads getSelectedItem, which
 * prefers the typed address when its box is ticked.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.conn.DeviceConnection;
import dorrito.apph.conn.APDevice;
import dorrito.apph.config.language.Lang;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

public class ChooseDeviceDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	public static final int NONE = -1;
	public static final int CANCEL = 0;
	public static final int SELECT = 1;
	/**
	 * Stays NONE when the dialog is closed by Escape or the window button, since only Select,
	 * Cancel and a double-click assign it.
	 */
	private int selected = NONE;
	
	private JList<APDevice> deviceList;
	private Timer refreshTimer;
	private Timer labelTimer;
	private JLabel refreshTagLabel;
	/**
	 * Set while a search is in progress so a timer tick does not start a second one; it is set in
	 * the timer action and cleared in the invokeLater callback, both on the EDT.
	 */
	private boolean refreshing = false;
	private final ArrayList<DeviceConnection> connections;
	private final List<APDevice.DeviceName> filter;
	private JCheckBox manualIPCheckBox;
	private JTextField manualIPTextField;
	/**
	 * Shared by all instances and true only while a showDeviceChooseDialog call is in progress.
	 */
	private static boolean running = false;
	
	public ChooseDeviceDialog(JFrame parent, ArrayList<DeviceConnection> devices, List<APDevice.DeviceName> filter) {
		super(parent, Lang.get(Lang.Str.DIALOG_CONNECT_TITLE), true);
		
		installEscapeToCloseDialog(this);
		
		this.connections = devices;
		this.filter = filter;
		
		initComponents(parent);
		
		if(!running) {
	        refreshTimer = new Timer(2000, new ActionListener() {
	
				public void actionPerformed(ActionEvent e) {
					// Searches off the EDT, so "Refreshing" shows; a transport switched off (null, e.g. GPIB) is skipped.
					if(refreshing) return;
					refreshing = true;
					refreshTagLabel.setText(Lang.get(Lang.Str.DIALOG_CONNECT_REFRESH));
					new Thread(() -> {
						List<APDevice> found = new ArrayList<APDevice>();
						for(DeviceConnection c : connections)
							if(c != null) found.addAll(c.searchForDevices(filter));
						SwingUtilities.invokeLater(() -> {
							// The previous choice is reapplied after the list is replaced, so a
							// device equal to it stays selected; if none is equal, nothing is
							// selected.
							APDevice sel = deviceList.getSelectedValue();
							deviceList.setListData(found.toArray(new APDevice[0]));
							deviceList.setSelectedValue(sel, false);
							refreshTagLabel.setText("");
							refreshing = false;
						});
					}).start();
				}
	        });
	        // An initial delay of 0 starts the first search as soon as the timer starts, then
	        // every 2000 ms.
	        refreshTimer.setInitialDelay(0);
	        refreshTimer.setRepeats(true);
	        refreshTimer.start();
		}
	}
	
	private void initComponents(final JFrame parent) {
		deviceList = new JList<APDevice>();
		
		deviceList.setFont(deviceList.getFont().deriveFont(17f).deriveFont(Font.PLAIN));
		deviceList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click chooses the highlighted device in the same way as Select.
				if(e.getClickCount() == 2) {
					selected = SELECT;
					dispose();
				}
			}
		});
		
		refreshTagLabel = new JLabel();		
		JButton selectBtn = new GradientButton(Lang.get(Lang.Str.DIALOG_CONNECT_BUTTON_SELECT));
		selectBtn.setFont(selectBtn.getFont().deriveFont(15f).deriveFont(Font.PLAIN));
		selectBtn.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				selected = SELECT;
				dispose();
			}
		});
		JButton cancelBtn = new GradientButton(Lang.get(Lang.Str.DIALOG_BUTTON_CANCEL));
		cancelBtn.setFont(cancelBtn.getFont().deriveFont(15f).deriveFont(Font.PLAIN));
		cancelBtn.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				selected = CANCEL;
				dispose();
			}
		});
		
		JScrollPane deviceListScrollPane = new JScrollPane(deviceList);
		deviceListScrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(30, 0));
		
		manualIPCheckBox = new JCheckBox(Lang.get(Lang.Str.DIALOG_CONNECT_MANUALIP));
		manualIPTextField = new JTextField("");
		manualIPTextField.setEnabled(false);
		manualIPCheckBox.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// Ticking the box switches input from the list to the address field, so only one
				// of them is enabled at a time.
				manualIPTextField.setEnabled(manualIPCheckBox.isSelected());
				deviceList.setEnabled(!manualIPCheckBox.isSelected());
			}
		});
		manualIPTextField.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// Pressing Enter in the address field acts as Select.
				selectBtn.doClick();
			}
		});
		manualIPTextField.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// When a double-click reaches the field while the box is unticked, doClick ticks
				// the box so its listener enables the field, and the field then gets the focus.
				if(e.getClickCount() == 2 && !manualIPCheckBox.isSelected()) {
					manualIPCheckBox.doClick();
					manualIPTextField.requestFocus();
				}
			}
		});
		
		this.setLayout(new MigLayout("insets 5, wrap 1", "[fill, grow]", ""));
		
		this.add(deviceListScrollPane, "h 200!");
		this.add(manualIPCheckBox, "split 2");
		this.add(manualIPTextField, "pushx, growx");
		this.add(refreshTagLabel, "w 140!, split 3, pushx, growx");
		this.add(selectBtn, "");
		this.add(cancelBtn, "");
		
		this.pack();
		this.setResizable(false);
		this.setLocationRelativeTo(parent);
	}
	
	/**
	 * Returns CANCEL without showing anything while another dialog of this class is showing.
	 * Otherwise it blocks in the modal setVisible until the dialog is hidden, stops the refresh
	 * timer and returns the recorded result; the finally block clears running even if showing
	 * throws.
	 */
	public int showDeviceChooseDialog() {
		if(running)
			return CANCEL;
		try {
			running = true;
			this.setModal(true);
			this.setVisible(true);
			while(selected == NONE && isVisible());
			if(refreshTimer != null)
				refreshTimer.stop();
			return selected;
		}
		finally {
			running = false;
		}
	}
	
	public APDevice getSelectedItem() {
		// With the box ticked, the typed text is resolved through InetAddress.getByName into an
		// Ethernet device, and text that cannot be resolved yields a new blank APDevice. Otherwise
		// the list selection is returned, which is null when nothing is selected.
		if(manualIPCheckBox.isSelected()) {
			try {
				APDevice d = new APDevice();
				d.setConnectionType(APDevice.ConnectionType.ETHERNET);
				d.setDeviceFromBroadcast("", InetAddress.getByName(manualIPTextField.getText()));
				return d;
			} catch (UnknownHostException e) {
				return new APDevice();
			}
		}
		return deviceList.getSelectedValue();
	}
	/**
	 * Index into the current list, or -1 when nothing is selected; each refresh rebuilds the list,
	 * so the index refers to the list as it is at the time of the call.
	 */
	public int getSelectedIndex() {
		return deviceList.getSelectedIndex();
	}
	
	/**
	 * Binds Escape, while any component in the dialog has focus, to dispose the dialog without
	 * setting a result.
	 */
	public static void installEscapeToCloseDialog(final JDialog dialog){
		AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		};
		
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
		dialog.getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);
	}
}
