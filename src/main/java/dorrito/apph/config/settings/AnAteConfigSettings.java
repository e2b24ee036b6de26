/*
 * Converts an amplitude-noise settings object to and from one "anATE" table in a commented config
 * file. Writing builds a new sub-config and fills it through Mapper.To helpers and two direct
 * keys. It then stores the table under "anATE" with a comment. Reading fetches that table and
 * fills the same held object through the matching Mapper.From helpers.
 */
package dorrito.apph.config.settings;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigSettings;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

public class AnAteConfigSettings implements ConfigSettings {

    /**
     * Held by reference, so a load writes straight into the caller's object and nothing is
     * returned.
     */
    private final Config.AnATEConfig config;

    public AnAteConfigSettings(Config.AnATEConfig config) {
        this.config = config;
    }

    @Override
    public final void mapSettingsToConfigFile(CommentedFileConfig file) {
        // The table is filled completely before it is attached to the file.
        CommentedConfig anAteConfig = file.createSubConfig();


        Mapper.To.signalDetectionSettings(anAteConfig, config.sig);
        Mapper.To.offsetSettings(anAteConfig, config.off);
        Mapper.To.averagesSettings(anAteConfig, config.avg);
        Mapper.To.supplySettings(anAteConfig, config.sup);

        // Same key names as the reads below; a rename must change both sides or saved values stop
        // loading.
        anAteConfig.set("continuousMeasurement", config.contMeas);
        anAteConfig.set("saveTrace", config.autoSave);

        Mapper.To.mainPlotSettings(anAteConfig, config.mnPl);

        file.set("anATE", anAteConfig);
        file.setComment("anATE", "Amplitude Noise Settings");
    }

    @Override
    public final void mapConfigFileToSettings(CommentedFileConfig file) {
        // get returns null when the file has no "anATE" key, and that value goes straight to the
        // mappers.
        CommentedConfig anAteConfig = file.get("anATE");

        Mapper.From.signalDetectionConfig(anAteConfig, config.sig);
        Mapper.From.offsetConfig(anAteConfig, config.off);
        Mapper.From.averagesConfig(anAteConfig, config.avg);
        Mapper.From.supplyConfig(anAteConfig, config.sup);

        // get takes its type from this assignment, so a stored value of another type fails here at
        // runtime.
        config.contMeas = anAteConfig.get("continuousMeasurement");
        config.autoSave = anAteConfig.get("saveTrace");

        Mapper.From.mainPlotConfig(anAteConfig, config.mnPl);
    }

}
