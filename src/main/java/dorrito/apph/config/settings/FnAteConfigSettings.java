/*
 * Converts high-drift absolute-phase-noise settings to and from one "fnATE" table in a commented
 * config file. It maps the same groups as the amplitude-noise mode: signal detection, offset,
 * averages, supply, main plot, and two direct keys. Writing builds a new sub-config and stores it
 * under "fnATE" with a comment. Reading fetches that table and fills the held object in place.
 */
package dorrito.apph.config.settings;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigSettings;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

public class FnAteConfigSettings implements ConfigSettings {

    /**
     * Shared with the caller; loading changes its fields directly.
     */
    private final Config.FnATEConfig config;

    public FnAteConfigSettings(Config.FnATEConfig config) {
        this.config = config;
    }

    @Override
    public final void mapSettingsToConfigFile(CommentedFileConfig file) {
        // Attached to the file only after every mapper has written into it.
        CommentedConfig fnAteConfig = file.createSubConfig();

        Mapper.To.signalDetectionSettings(fnAteConfig, config.sig);
        Mapper.To.offsetSettings(fnAteConfig, config.off);
        Mapper.To.averagesSettings(fnAteConfig, config.avg);
        Mapper.To.supplySettings(fnAteConfig, config.sup);

        fnAteConfig.set("continuousMeasurement", config.contMeas);
        fnAteConfig.set("saveTrace", config.autoSave);

        Mapper.To.mainPlotSettings(fnAteConfig, config.mnPl);

        file.set("fnATE", fnAteConfig);
        file.setComment("fnATE", "Absolute Phase Noise (High Drift) Settings");
    }

    @Override
    public final void mapConfigFileToSettings(CommentedFileConfig file) {
        // get returns null when "fnATE" is absent, and the mappers receive that null unchanged.
        CommentedConfig fnAteConfig = file.get("fnATE");

        Mapper.From.signalDetectionConfig(fnAteConfig, config.sig);
        Mapper.From.offsetConfig(fnAteConfig, config.off);
        Mapper.From.averagesConfig(fnAteConfig, config.avg);
        Mapper.From.supplyConfig(fnAteConfig, config.sup);

        // Key names must match those written above, or a reload leaves these from a null lookup.
        config.contMeas = fnAteConfig.get("continuousMeasurement");
        config.autoSave = fnAteConfig.get("saveTrace");

        Mapper.From.mainPlotConfig(fnAteConfig, config.mnPl);
    }

}
