package dorrito.apph.config.settings;

import dorrito.apph.config.Config;
import dorrito.apph.config.ConfigSettings;
import dorrito.apph.gui.tabs.TransientAnalyzerTab;
import dorrito.apph.threadmanager.Helper;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

/**
 * This class is responsible for managing the configuration settings related to the VCO transient analyze solution
 * using the {@link Config.TranConfig} configuration object.
 *
 */
public class TranConfigSettings implements ConfigSettings {
	
	/**
	 * The application configuration object specific to the transient analyze solution, which holds the current
	 * state of the associated settings.
	 */
	private final Config.TranConfig config;

	/**
	 * Constructor that binds the provided {@link Config.TranConfig} determining the settings of the transient analyze solution
	 *
	 * @param config The {@link Config.TranConfig} object containing the transient analyze configuration.
	 */
	public TranConfigSettings(Config.TranConfig config) {
		this.config = config;
	}

	/**
	 * Maps the current tab configuration settings to a {@link CommentedFileConfig} object.
	 * This method processes and translates the internal configuration values into a format
	 * suitable for serialization or writing to a configuration file, ensuring all relevant
	 * associated settings are included.
	 *
	 * @param config The {@link CommentedFileConfig} instance where the mapped configuration data
	 *               will be stored. The target file will contain the serialized settings of
	 *               the current tab.
	 */
	@Override
	public final void mapSettingsToConfigFile(CommentedFileConfig config) {
		// Keys written here must match those read in mapConfigFileToSettings one for one; a
		// renamed key makes older files fail on load.
		var subConfig = config.createSubConfig();
		Mapper.To.supplySettings(subConfig, this.config.sup);
		// Span, resolution and narrow-band span are stored by label and parsed back with
		// fromString, so changing a label breaks reading existing files.
		subConfig.set("timeSpan", this.config.timeSpan.getLabel());
		subConfig.set("timeResolution", this.config.timeResolution.getLabel());
		// The enum object is passed to the file as is, while reading goes through getEnumByString,
		// so the stored text must be a string accepted by that lookup.
		subConfig.set("fmVideoFilter", this.config.videoBandwidth); // enum-based
		subConfig.set("channelSelection", this.config.channelSelection);
		subConfig.set("wbFrequencyRange", this.config.wideBandFrequencyRange);
		subConfig.set("nbFrequencyCenter", this.config.narrowBandCenterFrequency);
		subConfig.set("nbFrequencySpan", this.config.narrowBandFrequencySpan.getLabel());
		subConfig.set("nbPhaseCorrection", this.config.narrowBandPhaseCorrection);
		subConfig.set("nbAutoPhaseCorrection", this.config.narrowBandAutoPhaseCorrection);
		subConfig.set("triggerSource", this.config.triggerSource);
		subConfig.set("triggerRepetition", this.config.triggerRepeat);
		subConfig.set("triggerType", this.config.triggerType);
		subConfig.set("triggerLevel", this.config.triggerLevel);
		subConfig.set("triggerHysteresis", this.config.triggerHysteresis);
		subConfig.set("wbFrequencyAutoRangeEnabled", this.config.wbFrequencyAutoRangeEnabled);
		subConfig.set("nbFrequencyAutoRangeEnabled", this.config.nbFrequencyAutoRangeEnabled);
		subConfig.set("nbPowerAutoRangeEnabled", this.config.nbPowerAutoRangeEnabled);
		subConfig.set("nbPhaseAutoRangeEnabled", this.config.nbPhaseAutoRangeEnabled);
		subConfig.set("nbPhaseUnwrapEnabled", this.config.nbPhaseUnwrappingEnabled);
		Mapper.To.mainPlotSettings(subConfig, this.config.burstAnalysisPlot);
		subConfig.set("burstMarkerLow", this.config.burstAnalysisLowerMarker);
		subConfig.set("burstMarkerUp", this.config.burstAnalysisUpperMarker);
		// add the content to a new group
		config.set("tran", subConfig);
		config.setComment("tran", "Transient Analyzer Settings");
	}

	/**
	 * Updates the current tab configuration settings by mapping values from a given
	 * {@link CommentedFileConfig}. This method reads the configuration file and applies
	 * the stored values to the appropriate fields of this tab, ensuring all relevant
	 * associated settings are loaded and applied.
	 *
	 * @param config The {@link CommentedFileConfig} instance containing the serialized
	 *               configuration data. The file is used to restore the settings of
	 *               the current tab to their persistent states.
	 */
	@Override
	public final void mapConfigFileToSettings(CommentedFileConfig config) {
		// A file without a "tran" section gives null here and the first access in
		// Mapper.From.supplyConfig then fails.
		var subConfig = (CommentedConfig) config.get("tran");
		Mapper.From.supplyConfig(subConfig, this.config.sup);
		this.config.timeSpan = Config.TranConfig.TimeSpan.fromString((String)subConfig.get("timeSpan"));
		this.config.timeResolution = Config.TranConfig.TimeResolution.fromString((String)subConfig.get("timeResolution"));
		this.config.videoBandwidth = Helper.VideoBandwidth.getEnumByString((String)subConfig.get("fmVideoFilter")); // enum-based
		// valueOf needs the exact constant name; a renamed constant or a missing key throws and
		// stops loading of the rest of this section.
		this.config.channelSelection = TransientAnalyzerTab.ChanSel.valueOf((String)subConfig.get("channelSelection"));
		this.config.wideBandFrequencyRange = TransientAnalyzerTab.WideBandRange2.valueOf((String)subConfig.get("wbFrequencyRange"));
		// Numeric and boolean entries are assigned without conversion, so the type stored in the
		// file must match the field type.
		this.config.narrowBandCenterFrequency = subConfig.get("nbFrequencyCenter");
		this.config.narrowBandFrequencySpan = Config.TranConfig.NarrowBandFrequencySpan.fromString((String)subConfig.get("nbFrequencySpan"));
		this.config.narrowBandPhaseCorrection = subConfig.get("nbPhaseCorrection");
		this.config.narrowBandAutoPhaseCorrection = subConfig.get("nbAutoPhaseCorrection");
		this.config.triggerSource = TransientAnalyzerTab.TriggerSource2.valueOf((String)subConfig.get("triggerSource"));
		this.config.triggerRepeat = TransientAnalyzerTab.TriggerRepeat.valueOf((String)subConfig.get("triggerRepetition"));
		this.config.triggerType = TransientAnalyzerTab.TriggerType2.valueOf((String)subConfig.get("triggerType"));
		this.config.triggerLevel = subConfig.get("triggerLevel");
		this.config.triggerHysteresis = subConfig.get("triggerHysteresis");
		this.config.wbFrequencyAutoRangeEnabled = subConfig.get("wbFrequencyAutoRangeEnabled");
		this.config.nbFrequencyAutoRangeEnabled = subConfig.get("nbFrequencyAutoRangeEnabled");
		this.config.nbPowerAutoRangeEnabled = subConfig.get("nbPowerAutoRangeEnabled");
		this.config.nbPhaseAutoRangeEnabled = subConfig.get("nbPhaseAutoRangeEnabled");
		this.config.nbPhaseUnwrappingEnabled = subConfig.get("nbPhaseUnwrapEnabled");
		// Reads the same plot keys that Mapper.To.mainPlotSettings wrote into this group, so both
		// calls must use the same sub-config.
		Mapper.From.mainPlotConfig(subConfig, this.config.burstAnalysisPlot);
		this.config.burstAnalysisLowerMarker = subConfig.get("burstMarkerLow");
		this.config.burstAnalysisUpperMarker = subConfig.get("burstMarkerUp");
	}
}
