/*
 * Contract for adapters that copy one config section into or out of an opened file config.
 */
package dorrito.apph.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

public interface ConfigSettings
{
	void mapSettingsToConfigFile(CommentedFileConfig fileConfig);
	void mapConfigFileToSettings(CommentedFileConfig fileConfig);
}
