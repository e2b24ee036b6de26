/*
 * Converts baseband-noise settings to and from one "bb" table in a commented config file. Unlike
 * the other noise modes, it maps no signal-detection group, only offset, advanced-measurement,
 * averages, supply and main-plot groups plus two direct keys. Writing fills a fresh sub-config and
 * stores it under "bb". Reading fills the held object back from that table.
 */
package dorrito.apph.config.settings;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigSettings;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

public class BbConfigSettings implements ConfigSettings {

    /**
     * Held by reference; loading writes into this object.
     */
    private final Config.BBConfig config;

    public BbConfigSettings(Config.BBConfig config) {
        this.config = config;
    }

    @Override
    public final void mapSettingsToConfigFile(CommentedFileConfig file) {
        CommentedConfig bbConfig = file.createSubConfig();

        Mapper.To.offsetSettings(bbConfig, config.off);
        Mapper.To.advancedMeasurementSettings(bbConfig, config.adv);
        Mapper.To.averagesSettings(bbConfig, config.avg);
        Mapper.To.supplySettings(bbConfig, config.sup);

        // Stored as plain keys inside the table rather than through a mapper.
        bbConfig.set("continuousMeasurement", config.contMeas);
        bbConfig.set("saveTrace", config.autoSave);

        Mapper.To.mainPlotSettings(bbConfig, config.mnPl);

        file.set("bb", bbConfig);
        file.setComment("bb", "Baseband Noise Settings");
    }

    @Override
    public final void mapConfigFileToSettings(CommentedFileConfig file) {
        // A missing "bb" key gives null here, which is passed directly to the mappers.
        CommentedConfig bbConfig = file.get("bb");

        Mapper.From.offsetConfig(bbConfig, config.off);
        Mapper.From.advancedMeasurementConfig(bbConfig, config.adv);
        Mapper.From.averagesConfig(bbConfig, config.avg);
        Mapper.From.supplyConfig(bbConfig, config.sup);

        // get infers its type from the field, so a stored value of another type fails at runtime.
        config.contMeas = bbConfig.get("continuousMeasurement");
        config.autoSave = bbConfig.get("saveTrace");
        Mapper.From.mainPlotConfig(bbConfig, config.mnPl);
    }

}
