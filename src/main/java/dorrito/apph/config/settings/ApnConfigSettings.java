/*
 * Converts additive-phase-noise settings to and from one "apn" table in a commented config file.
 * Besides the sections the other measurement types share, it also maps advanced-measurement,
 * statistics and phase-monitoring groups. Writing builds a new sub-config through Mapper.To and
 * stores it under "apn". Reading takes that table and fills the same held object through
 * Mapper.From in the same order, using the same key names.
 */
package dorrito.apph.config.settings;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigSettings;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

public class ApnConfigSettings implements ConfigSettings {

    /**
     * Shared with the caller; loading mutates it in place.
     */
    private final Config.ApnConfig config;

    public ApnConfigSettings(Config.ApnConfig config) {
        this.config = config;
    }

    @Override
    public final void mapSettingsToConfigFile(CommentedFileConfig file) {
        // Each Mapper.To call adds its own keys to this one table, so two mappers using the same
        // key would overwrite each other.
        CommentedConfig apnConfig = file.createSubConfig();

        Mapper.To.signalDetectionSettings(apnConfig, config.sig);
        Mapper.To.offsetSettings(apnConfig, config.off);
        Mapper.To.advancedMeasurementSettings(apnConfig, config.adv);
        Mapper.To.averagesSettings(apnConfig, config.avg);
        Mapper.To.supplySettings(apnConfig, config.sup);

        apnConfig.set("continuousMeasurement", config.contMeas);
        apnConfig.set("saveTrace", config.autoSave);

        Mapper.To.mainPlotSettings(apnConfig, config.mnPl);
        Mapper.To.statisticsSettings(apnConfig, config.stat);
        Mapper.To.phaseMonitoringSettings(apnConfig, config.phm);

        // Here the comment is set before the table is stored, while the sibling classes store
        // first.
        file.setComment("apn", "Additive Phase Noise Settings");
        file.set("apn", apnConfig);
    }

    @Override
    public final void mapConfigFileToSettings(CommentedFileConfig file) {
        // If the file lacks "apn", get yields null and that null is passed on to every mapper
        // below.
        CommentedConfig apnConfig = file.get("apn");

        Mapper.From.signalDetectionConfig(apnConfig, config.sig);
        Mapper.From.offsetConfig(apnConfig, config.off);
        Mapper.From.advancedMeasurementConfig(apnConfig, config.adv);
        Mapper.From.averagesConfig(apnConfig, config.avg);
        Mapper.From.supplyConfig(apnConfig, config.sup);

        // The target type is inferred from the field, so a value of a different stored type fails
        // at runtime.
        config.contMeas = apnConfig.get("continuousMeasurement");
        config.autoSave = apnConfig.get("saveTrace");
        Mapper.From.mainPlotConfig(apnConfig, config.mnPl);
        Mapper.From.statisticsConfig(apnConfig, config.stat);
        Mapper.From.phaseMonitoringConfig(apnConfig, config.phm);
    }

}
