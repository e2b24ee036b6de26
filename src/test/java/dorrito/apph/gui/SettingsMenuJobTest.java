/*
 * Checks File > Settings Save, Load and Reset through the running program's own menu. Each test
 * starts the program with StandIn.startProgram, changes a value in the Config from
 * ConfigManager.getConfig, and clicks Save. It approves a file in the chooser the action opens,
 * waits for the event thread, changes the value again, and then loads the file back. The steps
 * must run in this order: click, then chooseFile, then waitForEventThread. Each test puts the
 * changed values back in its finally block.
 */
package dorrito.apph.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dorrito.apph.StandIn;
import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigHandler;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.conn.APDevice;
import dorrito.apph.data.plot.PlotDataset2.PlotMeasurementType;

/** Job: File > Settings > Save, Load and Reset of the TOML settings. */
class SettingsMenuJobTest {

	/**
	 * The item is found by its text in the current language. clickLater queues the click, so the
	 * file chooser the action opens does not hold the test thread, and chooseFile can then find
	 * it.
	 */
	private static void click(Str item) throws Exception {
		SwingDriver.clickLater(SwingDriver.menuItem(Lang.get(item)));
	}

	/** the menu actions run on the event thread: this returns once the action has finished */
	private static void waitForEventThread() throws Exception {
		SwingDriver.runEdt(() -> {
		});
	}

	@Test
	void settingsSavedToAFileLoadBackAndResetToDefaults(@TempDir Path dir) throws Exception {
		StandIn.startProgram();
		final Config cfg = ConfigManager.getConfig();
		// The auto-import check box of the absolute phase noise tab. This test shows it is bound
		// to cfg.pn.autoSave and to the saveTrace key in the TOML file.
		final Tab pnTab = Gui.gui.getTabByPlotMeasurementType(PlotMeasurementType.ABSOLUTE_PHASENOISE);
		final JCheckBox saveTrace = pnTab.getAutoImportCheckBox();
		// Kept so the finally block can put the box back, even when no backup was written.
		final boolean before = SwingDriver.onEdt(saveTrace::isSelected);
		final Path toml = dir.resolve("settings.toml");
		final Path backup = dir.resolve("backup.toml");
		try {
			SwingDriver.runEdt(() -> Gui.gui.selectMeasurementTab(APDevice.MeasurementType.PN_MEASUREMENT));
			// Set on the event thread before Save, so the value that Save writes comes from the
			// ticked box.
			SwingDriver.runEdt(() -> saveTrace.setSelected(true));
			click(Str.MENU_FILE_SETTINGS_SAVE);
			// the program adds the .toml ending
			SwingDriver.chooseFile(dir.resolve("settings").toFile());
			waitForEventThread();
			final String saved = Files.readString(toml);
			// The file text is the failure message, so a failed check shows what was written.
			assertTrue(saved.contains("saveTrace = true"), saved);
			// The backup exists only once Save has worked, so the finally block reloads settings
			// only in that case.
			Files.copy(toml, backup);

			SwingDriver.runEdt(() -> saveTrace.setSelected(false));
			// Unticking the box has already updated the config by the time runEdt returns.
			assertFalse(cfg.pn.autoSave);
			click(Str.MENU_FILE_SETTINGS_LOAD);
			SwingDriver.chooseFile(toml.toFile());
			waitForEventThread();
			assertTrue(cfg.pn.autoSave);
			// Load must update both the config and the check box.
			assertTrue(SwingDriver.onEdt(saveTrace::isSelected));

			// Reset opens no file chooser, so no file is approved before waiting.
			click(Str.MENU_FILE_SETTINGS_RESET);
			waitForEventThread();
			assertFalse(cfg.pn.autoSave);
			assertFalse(SwingDriver.onEdt(saveTrace::isSelected));
			// After Reset, settings.toml no longer holds saveTrace = true, so Reset also rewrites
			// that file.
			assertFalse(Files.readString(toml).contains("saveTrace = true"));
		} finally {
			// the running program gets its settings from before the test back
			if (Files.exists(backup)) {
				// The backup replaces settings.toml before loadCompleteConfig runs on the event
				// thread. refreshGui(ALL) then pushes the reloaded values into every control.
				Files.copy(backup, toml, StandardCopyOption.REPLACE_EXISTING);
				SwingDriver.runEdt(() -> {
					ConfigHandler.loadCompleteConfig(cfg);
					ConfigManager.refreshGui(Config.GuiUpdate.ALL);
				});
			}
			SwingDriver.runEdt(() -> saveTrace.setSelected(before));
		}
	}

	@Test
	void apnAveragesSavedToAFileLoadBack(@TempDir Path dir) throws Exception {
		StandIn.startProgram();
		final Config cfg = ConfigManager.getConfig();
		final int before = cfg.apn.avg.nAvg;
		try {
			// Set straight in the config without the GUI, so Save writes whatever the field holds.
			// For example, 7 is saved, 3 overwrites it, and Load must bring back 7.
			cfg.apn.avg.nAvg = 7;
			click(Str.MENU_FILE_SETTINGS_SAVE);
			SwingDriver.chooseFile(dir.resolve("apn").toFile());
			waitForEventThread();
			cfg.apn.avg.nAvg = 3;
			click(Str.MENU_FILE_SETTINGS_LOAD);
			// The chooser got "apn" when saving; the program added the ending, so Load picks
			// apn.toml.
			SwingDriver.chooseFile(dir.resolve("apn.toml").toFile());
			waitForEventThread();
			assertEquals(7, cfg.apn.avg.nAvg);
		} finally {
			cfg.apn.avg.nAvg = before;
		}
	}

	@Test
	void vcoSupplySavedToAFileLoadsBack(@TempDir Path dir) throws Exception {
		StandIn.startProgram();
		final Config cfg = ConfigManager.getConfig();
		final APDevice.MeasurementType vco = APDevice.MeasurementType.VCO_ATE_CHARACTERIZATION_MEASUREMENT;
		// The supply settings are looked up per measurement type, here for the VCO
		// characterization.
		final double before = cfg.getSupConfigFromMeasType(vco).sup1.volt;
		try {
			cfg.getSupConfigFromMeasType(vco).sup1.volt = 3.3;
			click(Str.MENU_FILE_SETTINGS_SAVE);
			SwingDriver.chooseFile(dir.resolve("vco").toFile());
			waitForEventThread();
			cfg.getSupConfigFromMeasType(vco).sup1.volt = 0;
			click(Str.MENU_FILE_SETTINGS_LOAD);
			SwingDriver.chooseFile(dir.resolve("vco.toml").toFile());
			waitForEventThread();
			// assertEquals without a tolerance compares exactly, so 3.3 must come back from the
			// file text unchanged.
			assertEquals(3.3, cfg.getSupConfigFromMeasType(vco).sup1.volt);
		} finally {
			cfg.getSupConfigFromMeasType(vco).sup1.volt = before;
		}
	}
}
