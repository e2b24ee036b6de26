package dorrito.apph.gui;

import static dorrito.apph.gui.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dorrito.apph.StandIn;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.conn.APDevice;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.conn.ConnectionManager;
import dorrito.apph.gui.dialog.ChooseDeviceDialog;
import dorrito.apph.gui.dialog.DeviceInfoDialog;
import dorrito.apph.gui.dialog.DeviceSelfTestDialog;
import dorrito.apph.gui.dialog.NetworkConfigDialog;
import dorrito.apph.version.APVersionControl;
import dorrito.stub.instrument.InstrumentStandIn;

/** Device menu: Connect (listed device, manual IP), Disconnect, Info, Network Configuration, calibration, firmware, license, self-test, clear. */
class DeviceMenuTest {

	/**
	 * Set by each test; null if the test fails before starting one, hence the check in tearDown.
	 */
	private InstrumentStandIn standIn;

	/**
	 * Holds the calibration, firmware, licence and log files, and is removed by JUnit after each
	 * test.
	 */
	@TempDir
	Path dir;

	@AfterEach
	void tearDown() {
		try {
			ConnectionHandler.disconnect();
		} finally {
			if (standIn != null)
				standIn.stop();
		}
	}

	/**
	 * Device > Connect, the stand-in chosen from the list (ip null) or Manual IP typed, Select: returns
	 * when the connect attempt is over.
	 */
	private void connectByDialog(String ip) throws Exception {
		// clickLater keeps the test thread free while the modal dialog is open.
		clickLater(menuItem(Lang.get(Str.MENU_DEVICE_CONNECT)));
		ChooseDeviceDialog dialog = waitForWindow(ChooseDeviceDialog.class);
		JList<?> list = onEdt(() -> find(dialog, JList.class, l -> true));
		if (ip == null)
			waitUntil("stand-in listed", () -> list.getModel().getSize() > 0
					&& list.getModel().getElementAt(0).toString().contains("STANDIN (127.0.0.1)"));
		runEdt(() -> {
			if (ip == null)
				list.setSelectedIndex(0);
			else {
				// The dialog's first check box switches to manual entry, and its first text field
				// takes the address.
				find(dialog, JCheckBox.class, c -> true).doClick();
				find(dialog, JTextField.class, t -> true).setText(ip);
			}
			button(dialog, Lang.get(Str.DIALOG_CONNECT_BUTTON_SELECT)).doClick();
		});
		waitUntil("dialog closed", () -> !dialog.isShowing());
	}

	@Test
	void connectToTheListedDeviceThenAgainWithManualIp() throws Exception {
		StandIn.startProgram();
		standIn = StandIn.start();
		// The first round picks the listed device and the second types the address. Each round
		// ends disconnected, so the next connect starts clean.
		for (String ip : new String[] { null, "127.0.0.1" }) {
			connectByDialog(ip);
			waitUntil("connected", ConnectionHandler::isConnected);
			final APDevice device = ConnectionHandler.getCurrentDevice();
			assertEquals(InstrumentStandIn.DEFAULT_SERIAL, device.getSerial());
			assertEquals(InstrumentStandIn.DEFAULT_FIRMWARE, device.getFirmwareVersion());
			assertFalse(device.hasOptionAPN());
			// A leading "0" in the error queue answer means the instrument logged no error.
			assertEquals("0", ConnectionManager.get().sendQuery("SYST:ERR:ALL?").asString().split(",")[0]);

			clickLater(menuItem(Lang.get(Str.MENU_DEVICE_DISCONNECT)));
			waitUntil("disconnect", () -> !ConnectionHandler.isConnected());
		}
	}

	@Test
	void malformedManualIpIsRefusedWithConnectionFailedMessage() throws Exception {
		StandIn.startProgram();
		standIn = StandIn.start();
		// The status area is cleared so the failure message found below can only come from this
		// attempt.
		runEdt(() -> Gui.gui.getSelectedTab().getStatusArea().setText(""));
		// 300 is out of range for an address octet.
		connectByDialog("127.0.0.300");
		waitUntil("connection failed message", () -> Gui.gui.getSelectedTab().getStatusArea().getText()
				.contains(Lang.get(Str.CONSOLE_CON_FAILURE)));
		assertFalse(ConnectionHandler.isConnected());
	}

	@Test
	void infoShowsTheConnectedDevice() throws Exception {
		standIn = StandIn.startAndConnect();
		clickLater(menuItem(Lang.get(Str.MENU_DEVICE_INFO)));
		DeviceInfoDialog dialog = waitForWindow(DeviceInfoDialog.class);
		// The text is read on the EDT, and the dialog is disposed before the asserts, so a failing
		// assert does not leave it open.
		String html = onEdt(() -> find(dialog, JTextPane.class, t -> true).getText());
		runEdt(dialog::dispose);
		assertTrue(html.contains(InstrumentStandIn.DEFAULT_SERIAL), html);
		assertTrue(html.contains(InstrumentStandIn.DEFAULT_FIRMWARE), html);
		assertTrue(html.contains("LAN (127.0.0.1)"), html);
		assertTrue(html.contains("02:00:00:00:00:12"), html);
	}

	@Test
	void networkConfigurationReadsAndWritesTheLanSettings() throws Exception {
		standIn = StandIn.startAndConnect();
		clickLater(menuItem(Lang.get(Str.MENU_DEVICE_NETWORK)));
		NetworkConfigDialog dialog = waitForWindow(NetworkConfigDialog.class);
		runEdt(() -> {
			// Text fields in component order; the asserts and writes below rely on that order.
			List<JTextField> f = findAll(dialog, JTextField.class);
			// read from the instrument: 127.0.0.1 / 255.0.0.0 / 0.0.0.0, DHCP
			// fields in order: IP 0..3, subnet 4..7, gateway 8..11
			assertEquals(List.of("127", "0", "0", "1", "255", "0", "0", "0", "0", "0", "0", "0"),
					f.stream().map(JTextField::getText).collect(Collectors.toList()));
			String[] ip = { "192", "168", "1", "50" }, mask = { "255", "255", "255", "0" }, gate = { "192", "168", "1", "1" };
			for (int i = 0; i < 4; i++) {
				f.get(i).setText(ip[i]);
				f.get(4 + i).setText(mask[i]);
				f.get(8 + i).setText(gate[i]);
			}
			JComboBox<?> dhcp = find(dialog, JComboBox.class, c -> true);
			assertEquals("DHCP", dhcp.getSelectedItem().toString());
			dhcp.setSelectedIndex(2);
			button(dialog, Lang.get(Str.DIALOG_BUTTON_APPLY)).doClick();
		});
		// The address settings are checked only once the LAN reset command has been seen.
		waitUntil("LAN reset sent", () -> standIn.getSetting("SYST:COMM:LAN:REST") != null);
		assertEquals("\"192.168.1.50\"", standIn.getSetting("SYST:COMM:LAN:IP"));
		assertEquals("\"255.255.255.0\"", standIn.getSetting("SYST:COMM:LAN:SUBN"));
		assertEquals("\"192.168.1.1\"", standIn.getSetting("SYST:COMM:LAN:GATE"));
		assertEquals("MAN", standIn.getSetting("SYST:COMM:LAN:CONF"));
	}

	@Test
	void downloadCalibrationWritesTheDeviceTableToACalFile() throws Exception {
		standIn = StandIn.startAndConnect();
		Path cal = dir.resolve("device.cal");
		clickLater(menuItem(Lang.get(Str.MENU_DEVICE_CALDOWN)));
		chooseFile(cal.toFile());
		// A non-empty file may still be in the middle of being written, hence the short pause
		// before comparing the whole content.
		waitUntil("cal file written", () -> cal.toFile().length() > 0);
		Thread.sleep(200);
		assertEquals(InstrumentStandIn.emptyCalibTable().trim(), Files.readString(cal).trim());
	}

	/** A firmware package: the header lines name the devices and serials it is built for. */
	private Path firmware(String hostName, String serialPattern) throws Exception {
		// The package holds only the header lines the compatibility check reads.
		Path tar = dir.resolve("fw_" + hostName + ".tar");
		write(tar, "package_device," + hostName + ",end\npackage_sn," + serialPattern + ",end\npackage_version,0.4.181\n");
		return tar;
	}

	@Test
	void firmwareForTheDeviceIsSentAndForAnotherDeviceRefused() throws Exception {
		standIn = StandIn.startAndConnect();
		// The test runs outside the debug version, so the firmware compatibility check applies.
		assertFalse(APVersionControl.debugVersion);

		// another device (host name and serial): the menu path refuses it with the code's message
		clickLater(menuItem(Lang.get(Str.MENU_DEVICE_FWUP)));
		chooseFile(firmware("APPH6040", "999-*********-****").toFile());
		assertEquals(Lang.get(Str.DIALOG_FW_UPLOAD_FAIL), answerOptionPane(JOptionPane.OK_OPTION));
		// No DIAG:FW:UPD setting means nothing reached the instrument, and the main window must be
		// enabled again.
		assertNull(standIn.getSetting("DIAG:FW:UPD"));
		assertTrue(onEdt(Gui.gui::isEnabled));

		// right host name, wrong serial: still incompatible
		assertFalse(APVersionControl.isFirmwareCompatibleToCurrentDevice(firmware("STANDIN", "221-016306900-0002").toFile()));

		// the package for this device is sent (what the progress dialog runs) and the update started
		Path fw = firmware("STANDIN", "221-01630690*-****");
		assertTrue(APVersionControl.isFirmwareCompatibleToCurrentDevice(fw.toFile()));
		// sendFirmware is called directly, without the progress dialog, and must report success.
		assertTrue(ConnectionHandler.sendFirmware(fw.toFile()));
		waitUntil("update started", () -> standIn.getSetting("DIAG:FW:UPD") != null);
	}

	@Test
	void licenseFileIsSentAndTheOptionListReadAgain() throws Exception {
		standIn = StandIn.startAndConnect();
		Path lic = dir.resolve("device.lic");
		// The licence content ends with the serial, which is how the upload is recognised below.
		write(lic, "LICENCE-FOR-" + InstrumentStandIn.DEFAULT_SERIAL);
		clickLater(menuItem(Lang.get(Str.MENU_DEVICE_LICENSEUP)));
		chooseFile(lic.toFile());
		assertEquals("License file has been successfully uploaded.", answerOptionPane(JOptionPane.OK_OPTION));
		waitUntil("licence received", () -> new String(standIn.getUploadedLicence(), StandardCharsets.US_ASCII)
				.endsWith("LICENCE-FOR-" + InstrumentStandIn.DEFAULT_SERIAL));
		// the job's thread reads the options again: it ends first, or the tear-down cuts its query and
		// it reconnects into the next test
		waitUntil("options read", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("Gui.uploadLicense")));
		// the options are the ones the instrument lists: the stand-in enables none from a licence
		assertFalse(ConnectionHandler.getCurrentDevice().hasOptionAPN());
		assertFalse(ConnectionHandler.getCurrentDevice().hasOptionAM());
	}

	@Test
	void selfTestPassesAndItsLogIsSaved() throws Exception {
		standIn = StandIn.startAndConnect();
		clickLater(menuItem(Lang.get(Str.MENU_DEVICE_SELFTEST)));
		DeviceSelfTestDialog dialog = waitForWindow(DeviceSelfTestDialog.class);
		JTextArea log = onEdt(() -> find(dialog, JTextArea.class, t -> true));
		runEdt(() -> button(dialog, "Start Test").doClick());
		waitUntil("self-test completed", () -> log.getText().contains("Device self-test completed"));
		assertTrue(log.getText().contains("All device self-tests passed"), log.getText());

		Path saved = dir.resolve("selftest.log");
		// clickLater is used because Save opens a modal file chooser.
		clickLater(button(dialog, "Save Test"));
		chooseFile(saved.toFile());
		waitUntil("log saved", () -> saved.toFile().length() > 0);
		runEdt(() -> button(dialog, "Cancel").doClick());
		// A short pause before comparing the saved file with the log shown in the dialog.
		Thread.sleep(200);
		assertEquals(log.getText(), Files.readString(saved));
	}

	@Test
	void clearUserDataDeletesTheUserFiles() throws Exception {
		standIn = StandIn.startAndConnect();
		clickLater(menuItem(Lang.get(Str.MENU_DEVICE_CLEAR)));
		waitUntil("user data cleared", () -> standIn.getSetting("MEM:FILE:DEL:ALL") != null);
		// the job (on the EDT) ends first, or the tear-down cuts its *OPC? and it reconnects into the next test
		runEdt(() -> { });
	}

	/**
	 * Writes the text as US-ASCII bytes.
	 */
	static void write(Path p, String s) throws Exception {
		Files.write(p, s.getBytes(StandardCharsets.US_ASCII));
	}
}
