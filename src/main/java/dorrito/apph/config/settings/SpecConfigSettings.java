/*
 * Saves and restores the spectrum monitoring settings as one "spec" table of the configuration
 * file. Writing stores frequencies, level and division values, two marker lists through
 * Mapper.To.markerSettings, and the bandwidth and averaging options, then attaches the table with
 * a comment. Reading casts each value back into the held SpecConfig and rebuilds the markers in
 * place.
 */
package dorrito.apph.config.settings;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigSettings;
import dorrito.apph.config.manager.SpecManager2;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

/**
 * Implementation of the {@link ConfigSettings} interface for a
 * {@code SpecConfig} object.
 *
 */
public class SpecConfigSettings implements ConfigSettings {

    private final Config.SpecConfig config;

    public SpecConfigSettings(final Config.SpecConfig config) {
        this.config = config;
    }

    @Override
    public final void mapSettingsToConfigFile(CommentedFileConfig config) {
        CommentedConfig sub = config.createSubConfig();
        // Start and Stop Frequency
        sub.set("frequencyStart", this.config.startFreq);
        sub.set("frequencyStop", this.config.stopFreq);
        // Center and Span Frequency
        sub.set("frequencyCenter", this.config.centFreq);
        sub.set("frequencySpan", this.config.spanFreq);
        sub.set("referenceLevel", this.config.refLvl);
        sub.set("divisionFactor", this.config.divFctr);
        sub.set("divisionNumber", this.config.nDiv);
        // Marker Config
        Mapper.To.markerSettings(sub, "marker", this.config.mrks);
        Mapper.To.markerSettings(sub, "deltas", this.config.mrkDeltas);
        // Other Settings
        sub.set("autoStatusRBW", this.config.autoRbw);
        sub.set("manualRBW", this.config.rbw);
        sub.set("autoStatusVBW", this.config.autoVbw);
        sub.set("manualVBW", this.config.vbw);
        // The averaging mode is read back with SpecManager2.AveragingMode.valueOf, so its stored
        // form must be the constant name.
        sub.set("averagingMode", this.config.avgMode);
        sub.set("iterationCount", this.config.nIter);

        config.set("spec", sub);
        config.setComment("spec", "Spectrum Monitoring Settings");
    }

    @Override
    public final void mapConfigFileToSettings(CommentedFileConfig config) {
        CommentedConfig sub = config.get("spec");
        // Each of these casts needs the stored number to be a Double; a value stored as another
        // numeric type fails with ClassCastException.
        this.config.startFreq = (Double) sub.get("frequencyStart");
        this.config.stopFreq = (Double) sub.get("frequencyStop");
        this.config.centFreq = (Double) sub.get("frequencyCenter");
        this.config.spanFreq = (Double) sub.get("frequencySpan");
        this.config.refLvl = (Double) sub.get("referenceLevel");
        this.config.divFctr = (Double) sub.get("divisionFactor");
        this.config.nDiv = (Double) sub.get("divisionNumber");
        // mrks and mrkDeltas must already hold the expected number of markers, since markerConfig
        // only replaces existing slots.
        Mapper.From.markerConfig(sub, "marker", this.config.mrks);
        Mapper.From.markerConfig(sub, "deltas", this.config.mrkDeltas);
        this.config.autoRbw = (Boolean) sub.get("autoStatusRBW");
        this.config.rbw = (Double) sub.get("manualRBW");
        this.config.autoVbw = (Boolean) sub.get("autoStatusVBW");
        this.config.vbw = (Double) sub.get("manualVBW");
        this.config.avgMode = SpecManager2.AveragingMode.valueOf((String) sub.get("averagingMode"));
        // iterationCount must be stored as an Integer for this cast to succeed.
        this.config.nIter = (Integer) sub.get("iterationCount");
    }

}
