package dorrito.apph.config.settings;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigSettings;
import dorrito.apph.gui.tabs.VCOCharacterizationTab;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class is responsible for managing the configuration settings related to the VCO Characterization Solution
 * using the {@link Config.VCOConfig} configuration object.
 * It implements the ConfigSettings interface, providing implementations for mapping configuration data
 * between the application's internal settings and a persistent configuration file.
 */
public class VcoConfigSettings implements ConfigSettings {

	/**
	 * The application configuration object specific to VCO-related settings, which holds the current
	 * state of the associated properties.
	 */
	private final Config.VCOConfig config;

	/**
	 * Constructor that injects the {@link Config.VCOConfig} object containing the specific configuration
	 * properties for VCO settings into this configuration handler.
	 *
	 * @param config the {@link Config.VCOConfig} object containing specific configuration settings
	 *               for the VCO Characterization Solution of the application
	 */
	public VcoConfigSettings(Config.VCOConfig config) {
		this.config = config;
	}

	/**
	 * Maps the application's internal configuration settings to a {@link CommentedFileConfig} for persistence.
	 * The settings are stored in a structured format with relevant comments for readability.
	 * This method groups the VCO-related configurations under a subgroup named "vco".
	 *
	 * @param config the {@link CommentedFileConfig} instance that will store the serialized configuration data
	 *               by associating values with corresponding keys and appending descriptive comments
	 */
	@Override
	@SuppressWarnings("DuplicatedCode")
	public final void mapSettingsToConfigFile(CommentedFileConfig config) {

		// The "vco" group is rebuilt from scratch each time, so only keys set below survive a
		// save.
		var subConfig = config.createSubConfig();

		// SIGNAL DETECTION
		// ================
		Mapper.To.signalDetectionSettings(subConfig, this.config.sig);

		// continue with actual VCO tab part
		// =================================
		subConfig.set("dutType", this.config.dutT);
		// Enum fields such as dutType and unit are read back with valueOf, so the stored text must
		// be the constant name.
		subConfig.set("unit", this.config.unitT);
		Mapper.To.vcoSupplySettings(subConfig, this.config.sup);
		subConfig.set("tunePoints", this.config.nTune);
		subConfig.set("frequencyStatus", this.config.statFreq);
		subConfig.set("kvcoStatus", this.config.statKvco);
		subConfig.set("supplyCurrentStatus", this.config.statCurr);
		subConfig.set("powerStatus", this.config.statPwr);
		subConfig.set("pushStatus", this.config.statPush);
		subConfig.set("phaseNoiseStatus", this.config.statPhN);
		// The array is boxed into a List because the file holds lists, not primitive arrays; for
		// example {1000.0, 10000.0} is stored as [1000.0, 10000.0].
		subConfig.set("offsetFrequencies", Arrays.stream(this.config.freqOff).boxed().collect(Collectors.toList())); // double[] -> List<Double>
		subConfig.set("continuousMeasurement", this.config.contMeas);
		subConfig.set("voltMarker", this.config.voltMrks);
		subConfig.set("frequencyMarker", this.config.freqMrks);

		// add the content to a new group
		config.set("vco", subConfig);
		config.setComment("vco", "VCO Characterization Settings");
	}

	/**
	 * Retrieves textual settings or configuration data from a structured configuration file and updates the
	 * corresponding settings in the application.
	 * This method reads the "vco" section of the provided configuration file and maps the associated values
	 * to the respective fields in the app configuration for VCO-related settings.
	 *
	 * @param config the {@link CommentedFileConfig} instance that contains the persisted configuration data
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void mapConfigFileToSettings(CommentedFileConfig config) {

		// If the file lacks a "vco" section the cast yields null and the next access fails.
		var subConfig = (CommentedConfig)config.get("vco");

		// SIGNAL DETECTION
		// ================
		Mapper.From.signalDetectionConfig(subConfig, this.config.sig);

		// continue with actual VCO tab part
		// =================================
		this.config.dutT = VCOCharacterizationTab.DUTType.valueOf((String)subConfig.get("dutType"));
		this.config.unitT = VCOCharacterizationTab.VCOUnit.valueOf((String)subConfig.get("unit"));
		Mapper.From.vcoSupplyConfig(subConfig, this.config.sup);
		this.config.nTune = subConfig.get("tunePoints");
		this.config.statFreq = subConfig.get("frequencyStatus");
		this.config.statKvco = subConfig.get("kvcoStatus");
		this.config.statCurr = subConfig.get("supplyCurrentStatus");
		this.config.statPwr = subConfig.get("powerStatus");
		this.config.statPush = subConfig.get("pushStatus");
		this.config.statPhN = subConfig.get("phaseNoiseStatus");
		// Fails with a NullPointerException if the key is missing, and with a ClassCastException
		// if an entry was stored as an integer.
		this.config.freqOff = getDoubleArray(subConfig, "offsetFrequencies"); // List<Double> -> double[]
		this.config.contMeas = subConfig.get("continuousMeasurement");
		this.config.voltMrks = subConfig.get("voltMarker");
		this.config.freqMrks = subConfig.get("frequencyMarker");

	}

	@SuppressWarnings("unchecked")
	private double[] getDoubleArray(CommentedConfig config, String key) {
		// The unchecked cast assumes every element is a Double; the cast only takes effect when
		// each element is unboxed.
		return ((List<Double>)config.get(key)).stream().mapToDouble(Double::doubleValue).toArray();
	}

}
