/*
 * Opens one TOML config file through the night-config library and moves a ConfigSettings object's
 * values into or out of it. The constructor builds a synchronous, autosaving, insertion-ordered
 * file config that creates the file and its folders when missing. It then loads the file and wraps
 * it in a ConfigMapper, which the save and load methods delegate to.
 */
package dorrito.apph.config;

import dorrito.cm.log.Logger;

import com.electronwill.nightconfig.core.ConfigFormat;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The ConfigFileHandler is responsible for handling the config file.
 */
public final class ConfigFileHandler
{
	private final Path configPath;
	private final CommentedFileConfig fileConfig;
	private final ConfigMapper configMapper;
	private final ConfigSettings settings;


	ConfigFileHandler(Path configPath, ConfigSettings settings)
	{
		this.configPath = configPath;
		// configPath must be assigned first, because setupFileConfig reads it.
		this.fileConfig = setupFileConfig();
		this.fileConfig.load();
		this.configMapper = new ConfigMapper(fileConfig);
		this.settings = settings;
	}
	
		
	/**
	 * Returns true both when it creates the file and when the file already exists.
	 */
	private static boolean createConfigFile(Path file, ConfigFormat<?> format) throws IOException
	{
		Files.createDirectories(file.getParent());
		if (!Files.exists(file))
		{
			Files.createFile(file);
			format.initEmptyFile(file);
			Logger.debug("Created config file %s", file);
		}
		return true;
	}
	
	void saveSettings()
	{
		this.configMapper.saveConfigSettings(settings);
	}
	
	void loadSettings()
	{
		this.configMapper.loadConfigSettings(settings);
	}

	
	public CommentedFileConfig getFileConfig()
	{
		return fileConfig;
	}

	
	private CommentedFileConfig setupFileConfig()
	{
		return CommentedFileConfig
				.builder(this.configPath)
				.sync()
				.preserveInsertionOrder()
				.autosave()
				.onFileNotFound(ConfigFileHandler::createConfigFile)
				.writingMode(WritingMode.REPLACE)
				.build();
	}
}
