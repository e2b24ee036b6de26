/*
 * Keeps one static config file path and saves or loads each section of an in-memory Config through
 * it. Each section object is turned into its matching ConfigSettings adapter. A fresh
 * ConfigFileHandler then opens the file for that one section, so saving or loading a complete
 * config reopens the file once per section. The path stays null until setConfigPathByUser
 * succeeds, and until then every save and load does nothing.
 */
package dorrito.apph.config;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.settings.AnAteConfigSettings;
import dorrito.apph.config.settings.ApnConfigSettings;
import dorrito.apph.config.settings.BbConfigSettings;
import dorrito.apph.config.settings.FnAteConfigSettings;
import dorrito.apph.config.settings.GeneralConfigSettings;
import dorrito.apph.config.settings.PnConfigSettings;
import dorrito.apph.config.settings.SpecConfigSettings;
import dorrito.apph.config.settings.StabConfigSettings;
import dorrito.apph.config.settings.TranConfigSettings;
import dorrito.apph.config.settings.VcoConfigSettings;
import dorrito.apph.gui.Gui;
import dorrito.apph.security.OEMManager;
import dorrito.cm.log.Logger;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFileChooser;

import org.jfree.ui.FilesystemFilter;

public final class ConfigHandler
{
	/**
	 * Only setConfigPathByUser assigns this; getDefaultConfigPath does not.
	 */
	private static Path configPath;

	public static <T> void saveConfig(T config)
	{
		ConfigHandler.saveConfigToFile(ConfigHandler.configPath, getConfigSettings(config));
	}


	/**
	 * Writes ten sections in turn, each through its own file handler on the same path.
	 */
	public static void saveCompleteConfig(Config config)
	{
		saveConfig(config.general);
		saveConfig(config.pn);
		saveConfig(config.apn);
		saveConfig(config.an);
		saveConfig(config.fn);
		saveConfig(config.bn);
		saveConfig(config.ta);
		saveConfig(config.ts);
		saveConfig(config.vco);
		saveConfig(config.sm);
	}


	public static <T> void loadConfig(T config)
	{
		ConfigHandler.loadConfigFromFile(ConfigHandler.configPath, getConfigSettings(config));
	}


	/**
	 * Loads the same ten sections in the same order as saveCompleteConfig.
	 */
	public static void loadCompleteConfig(Config config)
	{
		loadConfig(config.general);
		loadConfig(config.pn);
		loadConfig(config.apn);
		loadConfig(config.an);
		loadConfig(config.fn);
		loadConfig(config.bn);
		loadConfig(config.ta);
		loadConfig(config.ts);
		loadConfig(config.vco);
		loadConfig(config.sm);
	}

	public static boolean setConfigPathByUser()
	{
		File defaultFileChooserPath = new File("config.toml");
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(Lang.get(Lang.Str.DIALOG_TITLE_SELECT_CONFIG_FILE));
		// With the catch-all filter off, the .toml filter is the only one offered.
		fileChooser.setAcceptAllFileFilterUsed(false); 
		FilesystemFilter tomlFilter = new FilesystemFilter(".toml", ".toml");
		fileChooser.addChoosableFileFilter(tomlFilter);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setSelectedFile(defaultFileChooserPath);
		int answer = fileChooser.showDialog(Gui.gui, Lang.get(Lang.Str.DIALOG_BUTTON_SELECT));
		
		if (answer == JFileChooser.APPROVE_OPTION)
		{
			File selectedFile = fileChooser.getSelectedFile();
			// Appends the extension when it is missing, so a typed name of settings becomes
			// settings.toml. The check ignores case, so NAME.TOML is kept as is.
			if (!selectedFile.getName().toLowerCase().endsWith(".toml"))
			{
				selectedFile = new File(selectedFile.getAbsolutePath() + ".toml");
			}
			ConfigHandler.configPath = selectedFile.toPath();
			Logger.debug("Using config path %s", ConfigHandler.configPath);
			return true;
		}
		else
		{
			// Any other answer, such as cancel, leaves configPath unchanged.
			return false;
		}
	}

	public static Path getDefaultConfigPath()
	{
		return Paths.get(OEMManager.getApplicationDataFolder(), "config.toml");
	}

	public static Path getConfigPath()
	{
		return ConfigHandler.configPath;
	}
	
	
	/**
	 * A null path means no file was chosen yet, so nothing is written.
	 */
	private static void saveConfigToFile(Path path, ConfigSettings settings)
	{
		if (path == null)
		{
			return;
		}
		ConfigFileHandler fileHandler = new ConfigFileHandler(path, settings);
		fileHandler.saveSettings();
	}

	private static void loadConfigFromFile(Path path, ConfigSettings settings)
	{
		if (path == null)
		{
			return;
		}
		ConfigFileHandler fileHandler = new ConfigFileHandler(path, settings);
		// An empty file, such as one the handler just created, is first filled from the current
		// in-memory values. Those values thus act as defaults, and the load that follows reads
		// them back.
		if (fileHandler.getFileConfig().isEmpty()) 
		{
			fileHandler.saveSettings();
			Logger.debug("Initialized new config file");
		}
		fileHandler.loadSettings();
	}

	
	/**
	 * Chooses the adapter by the runtime class of the section; any type not listed throws
	 * IllegalArgumentException.
	 */
	private static <T> ConfigSettings getConfigSettings(T config)
	{
		if (config instanceof Config.GeneralConfig gc)
		{
			return new GeneralConfigSettings(gc);
		}
		else if (config instanceof Config.PnConfig pc)
		{
			return new PnConfigSettings(pc);
		}
		else if (config instanceof Config.ApnConfig apnc)
		{
			return new ApnConfigSettings(apnc);
		}
		else if (config instanceof Config.AnATEConfig anc)
		{
			return new AnAteConfigSettings(anc);
		}
		else if (config instanceof Config.FnATEConfig fnc)
		{
			return new FnAteConfigSettings(fnc);
		}
		else if (config instanceof Config.BBConfig bnc)
		{
			return new BbConfigSettings(bnc);
		}
		else if (config instanceof Config.TranConfig tc)
		{
			return new TranConfigSettings(tc);
		}
		else if (config instanceof Config.StabConfig tc)
		{
			return new StabConfigSettings(tc);
		}
		else if (config instanceof Config.VCOConfig vc)
		{
			return new VcoConfigSettings(vc);
		}
		else if (config instanceof Config.SpecConfig sc)
		{
			return new SpecConfigSettings(sc);
		}
		else
		{
			throw new IllegalArgumentException("Unsupported configuration type: " + config.getClass());
		}
	}
}
