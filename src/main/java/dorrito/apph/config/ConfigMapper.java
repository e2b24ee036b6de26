/*
 * Moves values between a ConfigSettings object and an opened file config. Saving maps the values
 * into the config and then writes it to disk; loading only reads.
 */
package dorrito.apph.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

final class ConfigMapper
{
	private final CommentedFileConfig fileConfig;

	ConfigMapper(CommentedFileConfig fileConfig)
	{
		this.fileConfig = fileConfig;
	}
	
	void saveConfigSettings(ConfigSettings settings)
	{		
		settings.mapSettingsToConfigFile(this.fileConfig);
		this.fileConfig.save();
	}

	void loadConfigSettings(ConfigSettings settings)
	{
		settings.mapConfigFileToSettings(this.fileConfig);
	}

}
