/*
 * Lets the user view and change the network settings of the currently connected device. showDialog
 * first blocks periodic measurements and waits until the running one stops. It then queries the
 * device for address, subnet mask, gateway and DHCP mode to prefill four text fields per address
 * and a mode box, and shows the modal dialog. If Apply was chosen and the connection is still up,
 * it joins the fields into dotted strings and sends them as commands, ending with a reset command.
 * Finally it unblocks measurements and returns which button closed the dialog.
 */
package dorrito.apph.gui.dialog;

import dorrito.apph.config.language.Lang;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.SCPI;
import dorrito.apph.gui.component.button.GradientButton;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;
import dorrito.apph.threadmanager.ThreadManager.eMeasRequest;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionManager.Board;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class NetworkConfigDialog extends JDialog {

	/**
	 * Result codes returned by showDialog; NONE remains when the dialog is closed without either
	 * button.
	 */
	public static final int NONE = -1, CANCEL = 0, APPLY = 1;
	
	private static final long serialVersionUID = 1L;

	/**
	 * Four fields per address, one for each dotted part, filled and read in index order 0 to 3.
	 */
	private final JTextField[] ipTextField = new JTextField[4], subnetTextField = new JTextField[4],
			gateTextField = new JTextField[4];
	private final JComboBox<DHCP> dhcpComboBox;
	private final JButton applyButton, cancelButton;
	private int selected = NONE;

	public NetworkConfigDialog(JFrame parent) {
		super(parent, Lang.get(Lang.Str.DIALOG_NETWORK_TITLE), true);
		DialogHelper.installEscapeToCloseDialog(this);
		// Reads the current device while the dialog is being built, so a device must be available
		// at that point or the host name call fails.
		final JLabel deviceLbl = new JLabel(Lang.get(Lang.Str.DIALOG_NETWORK_DEVICE) + ": "
				+ ConnectionHandler.getCurrentDevice().getHostName()
				+ " (" + ConnectionHandler.getCurrentDevice().getSerial() + ")");
		final JLabel ipLbl = new JLabel(Lang.get(Lang.Str.DIALOG_NETWORK_IP)), subnetLbl = new JLabel(
				Lang.get(Lang.Str.DIALOG_NETWORK_SUBNET)), gateLbl = new JLabel(
						Lang.get(Lang.Str.DIALOG_NETWORK_GATEWAY));

		// add textfields for each label
		for (int i = 0; i < 4; i++) {
			ipTextField[i] = new JTextField();
			subnetTextField[i] = new JTextField();
			gateTextField[i] = new JTextField();
			ipTextField[i].setHorizontalAlignment(JTextField.CENTER);
			subnetTextField[i].setHorizontalAlignment(JTextField.CENTER);
			gateTextField[i].setHorizontalAlignment(JTextField.CENTER);
		}

		final JLabel dhcpLbl = new JLabel("DHCP");
		// Items display by enum name, and each carries the command parameter that is sent when
		// applying.
		dhcpComboBox = new JComboBox<>(new DHCP[] { DHCP.AUTO, DHCP.DHCP, DHCP.MANUAL });

		applyButton = new GradientButton(Lang.get(Lang.Str.DIALOG_BUTTON_APPLY));
		cancelButton = new GradientButton(Lang.get(Lang.Str.DIALOG_BUTTON_CANCEL));

		// add button listeners
		registerListeners();

		setLayout(new MigLayout("insets 3, gap 0 3", "grow"));
		// The device line spans the label column, the four address columns and the filler column;
		// each address row ends with a pushing empty label, so the fields keep their fixed 50 px
		// width.
		add(deviceLbl, "spanx 6, wrap");
		add(ipLbl, "gapright 10!");
		for (int i = 0; i < 4; i++)
			add(ipTextField[i], "w 50!");
		add(new JLabel(), "pushx, wrap");
		add(subnetLbl, "gapright 10!");
		for (int i = 0; i < 4; i++)
			add(subnetTextField[i], "w 50!");
		add(new JLabel(), "pushx, wrap");
		add(gateLbl, "gapright 10!");
		for (int i = 0; i < 4; i++)
			add(gateTextField[i], "w 50!");
		add(new JLabel(), "pushx, wrap");
		add(dhcpLbl, "gapright 10!");
		add(dhcpComboBox, "spanx, wrap");
		add(applyButton, "spanx, split 2, pushx, right");
		add(cancelButton, "");
		pack();

		// final adjustments
		setResizable(false);
		setLocationRelativeTo(parent);
	}

	private void registerListeners() {
		applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Apply and Cancel both close the dialog and record which one was used; showDialog
				// reads that value once the dialog is no longer visible.
				dispose();
				selected = APPLY;
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				dispose();
				selected = CANCEL;
			}
		});

		FocusListener fl = new FocusListener() {

			@Override
			public void focusGained(final FocusEvent e) {
				final JTextField tf = (JTextField) e.getSource();
				tf.setSelectionStart(0);
				tf.setSelectionEnd(tf.getText().length());
			}

			@Override
			public void focusLost(final FocusEvent e) {
			}
		};

		// focus listener to automatically select the whole text
		for (int i = 0; i < 4; i++) {
			ipTextField[i].addFocusListener(fl);
			subnetTextField[i].addFocusListener(fl);
			gateTextField[i].addFocusListener(fl);
		}
	}

	/**
	 * Shows the dialog. Executing this method will fill in the values and set the
	 * visibility to true. It will only return if the dialog is closed
	 * 
	 * @return one of the following constants: {@code #APPLY, #CANCEL, #NONE}
	 */
	public int showDialog() {
		// if dhcp box is null, error opening the dialog
		if (dhcpComboBox == null) {
			return NONE;
		}
		// Set before the stop request and cleared just before returning, so periodic measurements
		// stay off for the whole time the dialog is open.
		ThreadManager.periodicMeasurementsBlocked = true;
		ThreadManager.addMeasRequest(eMeasRequest.STOP);
		// Polls every 100 ms until the measurement has stopped, so the device queries below do not
		// overlap a running measurement.
		while (ThreadManager.isMeasurementRunning()) {
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e1) { /* ignore */ }
		}

		// fill in values
		prepareValues();

		// show dialog and wait for the user to select
		setVisible(true);

		// wait until a button was pressed or the dialog was closed
		while (selected == NONE && isVisible())
			;

		// apply settings
		if (selected == APPLY && ConnectionHandler.isConnected()) {
			final String ip = ipTextField[0].getText() + "." + ipTextField[1].getText() + "." + ipTextField[2].getText()
					+ "." + ipTextField[3].getText();
			final String subnet = subnetTextField[0].getText() + "." + subnetTextField[1].getText() + "."
					+ subnetTextField[2].getText() + "." + subnetTextField[3].getText();
			final String gate = gateTextField[0].getText() + "." + gateTextField[1].getText() + "."
					+ gateTextField[2].getText() + "." + gateTextField[3].getText();
			// The selected enum's cmd value, such as MAN for MANUAL.
			final String dhcp = ((DHCP) dhcpComboBox.getSelectedItem()).cmd;

			Log.i("IP: '" + ip + "'");
			Log.i("Subnet: '" + subnet + "'");
			Log.i("Gateway: '" + gate + "'");
			Log.i("DHCP: '" + dhcp + "'");

			// The DHCP mode is sent before the addresses, each address is wrapped in double
			// quotes, and the reset command with an empty parameter comes last.
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LAN_DHCP.addParameter(dhcp));

			// for the moment, this is a one-time applying. It will not be checked if the
			// device is the same as before
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LAN_IP.addParameter("\"" + ip + "\""));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LAN_SUBNET.addParameter("\"" + subnet + "\""));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LAN_GATEWAY.addParameter("\"" + gate + "\""));
			ConnectionHandler.sendCommand(Board.NONE, SCPI.CMD_LAN_RESET.addParameter(""));
		}
		// Runs whether or not the settings were applied.
		ThreadManager.periodicMeasurementsBlocked = false;
			return this.selected;
	}

	/**
	 * Fills the dialog (text fields) with the current values of the device, if
	 * possible
	 */
	private void prepareValues() {
		NetworkConfig netConf = null;
		final APDevice dev = ConnectionHandler.getCurrentDevice();
		// Queries are sent only for a device with a valid serial; otherwise the fields keep their
		// current text.
		if (dev != null && dev.hasValidSerial()) {
			// get values from device
			netConf = new NetworkConfig();
			netConf.ip = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_IP).asString();
			netConf.subnet = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_SUBNET).asString();
			netConf.gateway = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_GATEWAY).asString();
			final String dhcp = ConnectionHandler.sendQuery(Board.NONE, SCPI.QRY_DHCP).asString();
			// Matches the reply regardless of case; any answer other than DHCP or AUTO, including
			// MAN, selects MANUAL.
			netConf.dhcp = dhcp.equalsIgnoreCase("DHCP") ? DHCP.DHCP
					: (dhcp.equalsIgnoreCase("AUTO") ? DHCP.AUTO : DHCP.MANUAL);
		}

		// Nothing is filled in when no device data was read or when the address reply is null.
		if (netConf == null || netConf.ip == null) {
			return;
		}
		final String[] ipStr = splitIP(netConf.ip), gateStr = splitIP(netConf.gateway),
				subnetStr = splitIP(netConf.subnet);
		for (int i = 0; i < 4; i++) {
			ipTextField[i].setText(ipStr[i]);
			subnetTextField[i].setText(subnetStr[i]);
			gateTextField[i].setText(gateStr[i]);
		}
		dhcpComboBox.setSelectedItem(netConf.dhcp);
	}

	/** Splits the address string (enclosed in quotes) into four parts */
	private String[] splitIP(final String fusedIP) {
		// An empty or missing value gives four zeros.
		if (fusedIP == null || fusedIP.isEmpty()) {
			return new String[] { "0", "0", "0", "0" };
		}
		String s = fusedIP.substring(1, fusedIP.length() - 1);
		final String[] parts = new String[4];

		for (int i = 0; i < 3; i++) {
			final int idx = s.indexOf(".");
			parts[i] = s.substring(0, idx);
			s = s.substring(idx + 1);
		}
		parts[3] = s;

		return parts;
	}

	/**
	 * Holder for one set of values read from the device; the defaults are empty strings and AUTO.
	 */
	public class NetworkConfig {
		public String ip = "", gateway = "", subnet = "";
		public DHCP dhcp = DHCP.AUTO;
		public NetworkConfig() {
		}
	}

	enum DHCP {
		MANUAL("MAN"), AUTO("AUTO"), DHCP("DHCP");
		/**
		 * Parameter string sent with the DHCP command.
		 */
		public String cmd;

		DHCP(final String str) {
			this.cmd = str;
		}
	}
}
