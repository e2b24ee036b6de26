/*
 * Drives the Help menu's About, service mode and logging items through SwingDriver, after starting
 * the program once for the whole class. Each test clicks an item later on the event thread, so a
 * modal dialog does not block the test. It then waits for the window or file chooser, answers it
 * and checks the result: label texts, the global debug flag and the mode file's bytes, or Log's
 * file output flag and the log file's length. The logging test restores Log's static switches
 * afterwards, because the whole program shares them.
 */
package dorrito.apph.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dorrito.apph.StandIn;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.gui.dialog.AboutDialog;
import dorrito.apph.gui.dialog.ActivateDebugDialog;
import dorrito.apph.security.Log;
import dorrito.apph.version.APVersionControl;

/** Jobs of the Help menu: About, Switch to Service Mode, Activate Logging. */
class HelpMenuJobTest {

	@BeforeAll
	static void start() {
		StandIn.startProgram();
	}

	@Test
	void aboutShowsTheVersionAndDateShippedInResources() throws Exception {
		final String version = Files.readString(Path.of("resources/v.txt")).trim();
		// The shipped date is stored as day.month.year, while the dialog is expected to show it in
		// the default locale's medium date format, so the stored date is parsed and reformatted
		// before the comparison.
		final String date = DateFormat.getDateInstance(DateFormat.MEDIUM)
				.format(new SimpleDateFormat("dd.MM.yyyy").parse(Files.readString(Path.of("resources/d.txt")).trim()));

		SwingDriver.clickLater(SwingDriver.menuItem(Lang.get(Str.MENU_HELP_ABOUT)));
		final AboutDialog about = SwingDriver.waitForWindow(AboutDialog.class);
		final List<String> texts = SwingDriver.onEdt(() -> SwingDriver.findAll(about, JLabel.class).stream()
				.map(JLabel::getText).collect(Collectors.toList()));
		// The dialog is closed before the assertions run, so it is gone even when an assertion
		// fails.
		SwingDriver.runEdt(() -> SwingDriver.button(about, "Ok").doClick());

		assertTrue(texts.contains(version), texts.toString());
		assertTrue(texts.contains(date), texts.toString());
	}

	@Test
	void serviceModeRefusesAWrongPasswordAndWritesNoModeFile() throws Exception {
		final File modeFile = ConfigManager.getServiceModeFile();
		// The mode file's raw bytes are kept so the last assertion can show that a refused
		// password leaves the file unchanged byte for byte.
		final byte[] before = Files.readAllBytes(modeFile.toPath());

		SwingDriver.clickLater(SwingDriver.menuItem(Lang.get(Str.MENU_HELP_SERVICE)));
		final ActivateDebugDialog dialog = SwingDriver.waitForWindow(ActivateDebugDialog.class);
		SwingDriver.runEdt(() -> {
			// The first password field found gets the text. Filling it and pressing Ok run in one
			// event-thread task, so no other event lands between them.
			SwingDriver.find(dialog, JPasswordField.class, f -> true).setText("wrong-password");
			SwingDriver.button(dialog, "Ok").doClick();
		});
		SwingDriver.waitUntil("service mode dialog closed", () -> !dialog.isShowing());

		assertFalse(APVersionControl.debugVersion);
		assertFalse(SwingDriver.onEdt(() -> Gui.getDebugMenu().isVisible()));
		assertArrayEquals(before, Files.readAllBytes(modeFile.toPath()));
	}

	@Test
	void activateLoggingWritesTheLogToTheChosenFileUntilItIsSwitchedOff(@TempDir Path dir) throws Exception {
		// Log's five static switches are saved here and put back in the finally block, since the
		// test turns logging on through the menu and these flags belong to the whole program.
		final boolean info = Log.INFO, debug = Log.DEBUG, comm = Log.COMM, thread = Log.THREAD, jk = Log.JK;
		final JMenuItem item = SwingDriver.menuItem(Lang.get(Str.MENU_HELP_LOGGING));
		final File log = dir.resolve("gui.log").toFile();
		try {
			SwingDriver.clickLater(item);
			// the program adds the .log ending
			SwingDriver.chooseFile(dir.resolve("gui").toFile());
			// Waits both for the flag and for gui.log to exist, gui.log being the chosen name with
			// the ending the program adds.
			SwingDriver.waitUntil("logging on", () -> Log.FILE_OUTPUT && log.exists());
			Log.w("activate logging test");
			SwingDriver.waitUntil("log written", () -> log.length() > 0);
		} finally {
			// The item is a toggle, so it is clicked again only while it is still selected.
			// Because this sits in finally, logging is switched off even if an earlier wait timed
			// out.
			if (SwingDriver.onEdt(item::isSelected))
				SwingDriver.clickLater(item);
			SwingDriver.waitUntil("logging off", () -> !Log.FILE_OUTPUT);
			Log.INFO = info;
			Log.DEBUG = debug;
			Log.COMM = comm;
			Log.THREAD = thread;
			Log.JK = jk;
		}
		// The length is taken after logging is off. The write that follows must leave it
		// unchanged, which shows that output to the file has stopped.
		final long length = log.length();
		Log.w("not logged to the file any more");
		assertTrue(length > 0);
		assertTrue(log.length() == length);
	}
}
