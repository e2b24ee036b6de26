/*
 * Runs the program in a child JVM through ChildProgram, using a JUnit temporary directory. The
 * files it writes on exit are then read both by the asserts and by the next start in the same
 * directory.
 */
package dorrito.apph.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;

/** Jobs that end the program: File > Exit (and the restore on the next start) and the language switch. */
class ExitAndLanguageJobTest {

	@Test
	void exitSavesPlotsAndWindowPositionAndTheNextStartRestoresThem(@TempDir Path dir) throws Exception {
		// The first run adds a trace, sets the window bounds and exits through the menu, which
		// must end with code 0.
		final List<String> first = ChildProgram.run(dir.toFile(), "trace,bounds,exit", null, "-e");
		assertTrue(first.contains("exit=0"), first.toString());
		assertTrue(ChildProgram.read(dir.resolve("resources/settings/startupPlot.xml").toFile()).contains("<tabList>"));
		assertTrue(dir.resolve("resources/loc.dat").toFile().length() > 0);

		// The second start in the same directory must restore the bounds and the one plot saved by
		// the first.
		final List<String> next = ChildProgram.run(dir.toFile(), "report", null, "-e");
		assertTrue(next.contains("bounds=37,41,900,700"), next.toString());
		assertTrue(next.contains("plots=1"), next.toString());
	}

	@Test
	void languageSwitchSavesTheChoiceAndClosesTheProgram(@TempDir Path dir) throws Exception {
		final List<String> out = ChildProgram.run(dir.toFile(), "russian", null, "-e");

		assertTrue(out.contains("languageMessage=" + Lang.get(Str.DIALOG_LANGUAGE_RESTART_MESSAGE)), out.toString());
		assertTrue(out.contains("exit=0"), out.toString());
		// The file must hold exactly RUSSIAN, with no line break.
		assertEquals("RUSSIAN", ChildProgram.read(new File(dir.toFile(), "resources/languageSettings.txt")));
	}
}
