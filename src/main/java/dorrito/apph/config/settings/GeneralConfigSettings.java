/*
 * Stores the GUI version, config version and last device address as top-level keys of the config
 * file, with no sub-table. Reading copies those keys back into the held general-settings object.
 */
package dorrito.apph.config.settings;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigSettings;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

public class GeneralConfigSettings implements ConfigSettings {

    /**
     * Held by reference; reading writes into it.
     */
    private final Config.GeneralConfig config;

    public GeneralConfigSettings(Config.GeneralConfig config) {
        this.config = config;
    }

    @Override
    public void mapSettingsToConfigFile(CommentedFileConfig file) {
        // Written at the top level of the file, next to the per-mode tables.
        file.set("guiVersion", config.guiVersion);
        file.set("configVersion", config.configVersion);
        file.set("lastDeviceAddress", config.lastDeviceAddress);
        file.setComment("version", "General GUI settings");
    }

    @Override
    public void mapConfigFileToSettings(CommentedFileConfig file) {
        // get returns null for an absent key, and that null is assigned unchanged.
        this.config.guiVersion = file.get("guiVersion");
        this.config.configVersion = file.get("configVersion");
        this.config.lastDeviceAddress = file.get("lastDeviceAddress");
    }

}
