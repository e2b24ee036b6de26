/*
 * Saves and restores the absolute phase noise settings as one "pn" table of the configuration
 * file. Writing assembles signal detection, offsets, advanced measurement, averages, supply, two
 * flags, main plot and statistics into a fresh sub-config with the Mapper.To writers, then
 * attaches it with a comment. Reading fetches the "pn" table and passes it to the matching
 * Mapper.From readers, which assign into the existing nested settings objects.
 */
package dorrito.apph.config.settings;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigSettings;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

/**
 * Implementation of the {@link ConfigSettings} interface for a
 * {@code PnConfig} object.
 *
 */
public class PnConfigSettings implements ConfigSettings {

    /**
     * Reads assign into this referenced object, so the caller's PnConfig instance is the one that
     * changes.
     */
    private final Config.PnConfig config;

    public PnConfigSettings(final Config.PnConfig config) {
        this.config = config;
    }

    @Override
    public final void mapSettingsToConfigFile(CommentedFileConfig config) {
        CommentedConfig sub = config.createSubConfig();
        Mapper.To.signalDetectionSettings(sub, this.config.sig);
        Mapper.To.offsetSettings(sub, this.config.off);
        Mapper.To.advancedMeasurementSettings(sub, this.config.adv);
        Mapper.To.averagesSettings(sub, this.config.avg);
        Mapper.To.supplySettings(sub, this.config.sup);
        sub.set("continuousMeasurement", this.config.contMeas);
        sub.set("saveTrace", this.config.autoSave);
        Mapper.To.mainPlotSettings(sub, this.config.mnPl);
        Mapper.To.statisticsSettings(sub, this.config.stat);

        config.setComment("pn", "Absolute Phase Noise Settings");
        config.set("pn", sub);
    }

    @Override
    public final void mapConfigFileToSettings(CommentedFileConfig config) {
        // The Mapper.From readers receive this table, so their paths, such as "offsets.minimum",
        // are relative to "pn".
        CommentedConfig sub = config.get("pn");
        Mapper.From.signalDetectionConfig(sub, this.config.sig);
        Mapper.From.offsetConfig(sub, this.config.off);
        Mapper.From.advancedMeasurementConfig(sub, this.config.adv);
        Mapper.From.averagesConfig(sub, this.config.avg);
        Mapper.From.supplyConfig(sub, this.config.sup);
        // Both flags must be stored as booleans for these casts to succeed.
        this.config.contMeas = (Boolean) sub.get("continuousMeasurement");
        this.config.autoSave = (Boolean) sub.get("saveTrace");
        Mapper.From.mainPlotConfig(sub, this.config.mnPl);
        Mapper.From.statisticsConfig(sub, this.config.stat);
    }

}
