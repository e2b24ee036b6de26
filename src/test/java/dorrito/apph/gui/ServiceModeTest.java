package dorrito.apph.gui;

import static dorrito.apph.gui.SwingDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dorrito.apph.StandIn;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.CalibManager;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.meas.Calibration;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.gui.dialog.GUIResponsivenessTestDialog;
import dorrito.apph.gui.dialog.GUIResponsivenessTestSimpleDialog;
import dorrito.apph.gui.dialog.PowerCalibrationDialog;
import dorrito.apph.gui.dialog.SetSerialNumberDialog;
import dorrito.apph.gui.dialog.SingleValueCalibrationDialog;
import dorrito.apph.security.DebugManager;
import dorrito.apph.version.APVersionControl;
import dorrito.stub.instrument.InstrumentStandIn;

/** The DEBUG menu jobs, behind the service-mode gate (set here by the test's own call). */
class ServiceModeTest {

	private InstrumentStandIn standIn;

	@TempDir
	Path dir;

	@BeforeEach
	void connect() throws Exception {
		standIn = StandIn.startAndConnect();
		assertFalse(onEdt(() -> Gui.getDebugMenu().isVisible()), "service mode is off by default");
		APVersionControl.setDebugVersion(true, false);
		assertTrue(onEdt(() -> Gui.getDebugMenu().isVisible()));
	}

	@AfterEach
	void tearDown() throws Exception {
		try {
			// Service mode is switched off before the disconnect, so the tab refresh it triggers
			// runs while still connected.
			APVersionControl.setDebugVersion(false, false);
			// each change of mode (and the connect) refreshes the tabs: a cut query would reconnect into the next test
			waitForTabWorkers();
			ConnectionHandler.disconnect();
		} finally {
			standIn.stop();
		}
	}

	private static AbstractButton command(JDialog d, String actionCommand) {
		// Buttons are matched by action command, ignoring case, so the match does not depend on
		// the localized label.
		return find(d, AbstractButton.class, b -> actionCommand.equalsIgnoreCase(b.getActionCommand()));
	}

	@Test
	void amAndLoopCalibrationIsWrittenIntoTheDeviceTable() throws Exception {
		clickLater(menuItem("AM & Loop Calibration"));
		SingleValueCalibrationDialog dialog = waitForWindow(SingleValueCalibrationDialog.class);
		runEdt(() -> {
			// Fields are taken by position: fields 0, 3 and 7 become the 1st, 4th and 8th values
			// after the 33001 key in the table row.
			findAll(dialog, JTextField.class).get(0).setText("1.5");
			// C1 and the counter ppm with the three decimals the dialog shows
			findAll(dialog, JTextField.class).get(3).setText("1.234");
			findAll(dialog, JTextField.class).get(7).setText("0.125");
			command(dialog, "send").doClick();
		});
		waitUntil("table written", () -> ConnectionHandler.getCalibrationTable(false).contains("33001;1.5;"));
		String table = ConnectionHandler.getCalibrationTable(false);
		// (?s) lets .* span newlines, and \b rejects a longer number such as 0.1250 in the ninth
		// field.
		assertTrue(table.matches("(?s).*33001;1\\.5;[^;]*;[^;]*;1\\.234;[^;]*;[^;]*;[^;]*;0\\.125\\b.*"), table);
	}

	@Test
	void powerCalibrationIsWrittenIntoTheDeviceTable() throws Exception {
		clickLater(menuItem("Power Calibration"));
		PowerCalibrationDialog dialog = waitForWindow(PowerCalibrationDialog.class);
		runEdt(() -> {
			// The defaults are loaded first, so the send writes a complete power table.
			command(dialog, "default").doClick();
			command(dialog, "send").doClick();
		});
		waitUntil("table written", () -> ConnectionHandler.getCalibrationTable(false).contains("33002;"));
		String table = ConnectionHandler.getCalibrationTable(false);
		// Writing row 33002 must keep the table headed by row 33000.
		assertTrue(table.startsWith("33000"), "the other rows are kept: " + table);
	}

	@Test
	void uploadCalibrationFileSendsAValidTableAndRefusesAnInvalidOne() throws Exception {
		Path good = dir.resolve("good.cal"), bad = dir.resolve("bad.cal");
		// One value in row 33000 is changed from 0.1 to 0.2, so a successful upload shows up in
		// the device table.
		String table = InstrumentStandIn.emptyCalibTable().replace("33000 ; 0;0.1;2000000", "33000 ; 0;0.2;2000000");
		Files.writeString(good, table);
		Files.writeString(bad, "this is no calibration table\n");

		clickLater(menuItem(Lang.get(Str.MENU_DEVICE_CALUP)));
		// answerOptionPane returns the message shown, which is compared with the localized
		// warning.
		assertEquals(Lang.get(Str.DIALOG_CALUP_WARNING), answerOptionPane(JOptionPane.OK_OPTION));
		chooseFile(good.toFile());
		assertEquals(Lang.get(Str.DIALOG_CALUP_SUCCESS), answerOptionPane(JOptionPane.OK_OPTION));
		assertTrue(ConnectionHandler.getCalibrationTable(false).contains("0;0.2;2000000"));

		clickLater(menuItem(Lang.get(Str.MENU_DEVICE_CALUP)));
		answerOptionPane(JOptionPane.OK_OPTION);
		chooseFile(bad.toFile());
		JDialog invalid = waitForWindow(JDialog.class, d -> "Invalid calibration file".equals(d.getTitle()));
		// The invalid-file dialog is answered through its JOptionPane's value, after which the
		// failure message follows.
		runEdt(() -> findAll(invalid, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION));
		assertEquals(Lang.get(Str.DIALOG_CALUP_FAIL), answerOptionPane(JOptionPane.OK_OPTION));
		assertTrue(ConnectionHandler.getCalibrationTable(false).contains("0;0.2;2000000"), "device table unchanged");
	}

	@Test
	void multiPowerTablesSavedToACalibrationFileLoadBack() throws Exception {
		Calibration cal = new Calibration(Calibration.Content.EMPTY);
		// Starts from the device's current table, so the saved file holds real rows besides the
		// new power tables.
		cal.setFromString(ConnectionHandler.getCalibrationTable(false));
		ArrayList<double[]> rows = new ArrayList<>();
		rows.add(new double[] { -7, 2500, 3500, 2600, 3700 });
		rows.add(new double[] { -1, 2450, 3550, 2650, 3650 });
		cal.addNewPowerCal(rows, 1e9, 4e6, 3e9, 1);
		File file = dir.resolve("multi.cal").toFile();
		cal.saveToFile(file);
		String saved = cal.convertToString(false);
		// The two rows are saved transposed: the header 33110 lists the powers -7 and -1, and each
		// following line holds one value from each row, as in 0;2500;2450.
		assertTrue(saved.contains("33110;-7;-1\n0;2500;2450\n"), saved);
		// A file loaded back must produce exactly the same string.
		assertEquals(saved, new Calibration(file).convertToString(false));
	}

	@Test
	void setSerialNumberSendsOldAndNewSerial() throws Exception {
		clickLater(menuItem("Set Serial Number"));
		SetSerialNumberDialog dialog = waitForWindow(SetSerialNumberDialog.class);
		runEdt(() -> {
			List<JTextField> f = findAll(dialog, JTextField.class);
			f.get(f.size() - 1).setText("2");
			command(dialog, "ok").doClick();
		});
		// The last text field takes "2", so the expected serial is the default's first 17
		// characters plus "2".
		String newSerial = InstrumentStandIn.DEFAULT_SERIAL.substring(0, 17) + "2";
		// DIAG:SN must read that serial twice, joined by a comma.
		waitUntil("serial set", () -> (newSerial + "," + newSerial).equals(standIn.getSetting("DIAG:SN")));
	}

	@Test
	void serviceSwitchesAteModePlotLimitAndCalibrationSelection() throws Exception {
		boolean ate = ConfigManager.useATEMode;
		// Both values are kept so the finally block can check that the second round of clicks
		// restored them.
		Object calMode = CalibManager.useCalibrationMode;
		AbstractButton ateItem = menuItem("Enable ATE Measurement Mode."), limitItem = menuItem("No Plot Visibility Limit"),
				cal3G = menuItem("always use 3 GHz calibration table"), calAuto = menuItem("choose automatically");
		try {
			runEdt(() -> {
				ateItem.doClick();
				limitItem.doClick();
				cal3G.doClick();
			});
			assertEquals(!ate, ConfigManager.useATEMode);
			assertTrue(DebugManager.isAllowInfinitePlots);
			assertTrue(cal3G.isSelected());
			assertFalse(calAuto.isSelected());
			assertEquals(CalibManager.CalibrationMode.ALWAYS_3G, CalibManager.useCalibrationMode);
		} finally {
			// Each item toggles, so clicking it again undoes the change; the calibration selection
			// is set back by choosing automatic.
			runEdt(() -> {
				ateItem.doClick();
				limitItem.doClick();
				calAuto.doClick();
			});
			assertEquals(ate, ConfigManager.useATEMode);
			assertFalse(DebugManager.isAllowInfinitePlots);
			assertEquals(calMode, CalibManager.useCalibrationMode);
		}
	}

	@Test
	void createLanguageFileWritesEveryString() throws Exception {
		File out = dir.resolve("language.txt").toFile();
		clickLater(menuItem("Create Language File with current Language"));
		chooseFile(out);
		waitUntil("language file", () -> out.length() > 0);
		// A non-empty file only shows that writing has started; the short pause gives the writer
		// time to finish before the read.
		Thread.sleep(200);
		String text = Files.readString(out.toPath());
		assertTrue(text.startsWith("# Language File"), text);
		assertTrue(text.contains("MENU_DEVICE_CONNECT;"), text);
	}

	@Test
	void responsivenessTestsOpen() throws Exception {
		clickLater(menuItem("GUI Responsiveness Test"));
		GUIResponsivenessTestDialog full = waitForWindow(GUIResponsivenessTestDialog.class);
		runEdt(full::dispose);
		clickLater(menuItem("GUI Responsiveness Simple Test"));
		GUIResponsivenessTestSimpleDialog simple = waitForWindow(GUIResponsivenessTestSimpleDialog.class);
		runEdt(simple::dispose);
	}

	@Test
	void switchToCustomerModeLeavesServiceMode() throws Exception {
		File modeFile = ConfigManager.getServiceModeFile();
		// The file's bytes are kept, or null if it is absent, so finally can restore or delete it.
		byte[] before = modeFile.exists() ? Files.readAllBytes(modeFile.toPath()) : null;
		try {
			AbstractButton customer = menuItem("Switch to Customer Mode");
			runEdt(customer::doClick);
			assertFalse(APVersionControl.debugVersion);
			assertFalse(onEdt(() -> Gui.getDebugMenu().isVisible()));
			assertTrue(modeFile.exists());
		} finally {
			if (before != null)
				Files.write(modeFile.toPath(), before);
			else
				modeFile.delete();
		}
	}
}
