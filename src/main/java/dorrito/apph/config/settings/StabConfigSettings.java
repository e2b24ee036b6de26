package dorrito.apph.config.settings;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigSettings;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

/**
 * This class is a specialized configuration handler responsible for managing the settings related to the time stability
 * measurement in conjunction with the {@link Config.StabConfig} configuration object.
 * It implements the ConfigSettings interface, providing implementations for mapping configuration data
 * between the application's internal settings and a persistent configuration file.
 */
public class StabConfigSettings implements ConfigSettings {

    /**
     * The application configuration object specific to time stability settings, which holds the current
     * state of the associated properties.
     */
    private final Config.StabConfig config;

    /**
     * ctor: Initializes the configuration handler with the given settings object.
     *
     * @param config the {@link Config.StabConfig} object containing specific configuration settings
     *               for the time stability part of the application
     */
    public StabConfigSettings(Config.StabConfig config) {
        this.config = config;
    }

    /**
     * Maps the application's internal configuration settings to a {@link CommentedFileConfig} for persistence.
     * The settings are stored in a structured format with relevant comments for readability.
     * This method groups the time stability configurations under a subgroup named "stab".
     *
     * @param config the {@link CommentedFileConfig} instance that will store the serialized configuration data
     *               by associating values with corresponding keys and appending descriptive comments
     */
    @Override
    @SuppressWarnings("DuplicatedCode")
    public final void mapSettingsToConfigFile(CommentedFileConfig config) {

        // The whole section is rebuilt on every save, so keys not set below are dropped from the
        // "stab" group rather than kept from an earlier file.
        var subConfig = config.createSubConfig();

        // SIGNAL DETECTION
        // ================
        Mapper.To.signalDetectionSettings(subConfig, this.config.sig);

        // The key "reference" must match the one read back in mapConfigFileToSettings, or the
        // value is lost on the next load.
        subConfig.set("reference", this.config.extRef);

        // add the content to a new group
        config.set("stab", subConfig);
        // The comment is attached to the "stab" key itself, so it has to come after the group is
        // set under that key.
        config.setComment("stab", "Time Stability Settings");
    }

    /**
     * Retrieves settings from a structured configuration file and updates the corresponding settings in the application.
     * This method reads the "stab" section of the provided configuration file and maps the associated values to the respective fields
     * in the app configuration for time stability settings.
     *
     * @param config the {@link CommentedFileConfig} instance that contains the persisted configuration data
     */
    @Override
    public final void mapConfigFileToSettings(CommentedFileConfig config) {

        // Throws a NullPointerException further down if the file has no "stab" section, since the
        // cast of a missing entry yields null.
        var subConfig = (CommentedConfig)config.get("stab");

        // SIGNAL DETECTION
        // ================
        Mapper.From.signalDetectionConfig(subConfig, this.config.sig);

        // Assigned as read, without a type check; a mistyped entry in the file fails here with a
        // ClassCastException or is stored as is.
        this.config.extRef = subConfig.get("reference");
    }

}
