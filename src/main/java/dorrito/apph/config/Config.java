package dorrito.apph.config;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.SpecManager2;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.conn.ConnectionHandler;
import dorrito.apph.data.ISample;
import dorrito.apph.data.ISample.eScale;
import dorrito.apph.data.ISample.eUnit;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.gui.signalfeedback.SignalPanel;
import dorrito.apph.gui.signalfeedback.SignalPanel.FrequencyRange;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.ChanSel;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerRepeat;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerSource2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.TriggerType2;
import dorrito.apph.gui.tabs.TransientAnalyzerTab.WideBandRange2;
import dorrito.apph.gui.tabs.VCOCharacterizationTab.DUTType;
import dorrito.apph.gui.tabs.VCOCharacterizationTab.VCOUnit;
import dorrito.apph.threadmanager.Helper;
import dorrito.apph.threadmanager.Helper.VideoBandwidth;
import dorrito.apph.version.APVersionControl;
import dorrito.apph.conn.APDevice.MeasurementType;
import dorrito.apph.conn.APDevice.ReferenceMode;
import dorrito.apph.conn.ConnectionManager;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * class that contains all config variables
 *
 */
public class Config implements Serializable {

	/**
	 * Changing this value makes Config objects written by Java serialization under the current
	 * value unreadable, because the stored and declared serialVersionUID no longer match.
	 */
	private static final long serialVersionUID = 7419252589214492737L;

	/**
	 * general settings (GUI version, config version, last device address),
	 * saved with the config.
	 */
	GeneralConfig general = new GeneralConfig();
	
	//- global//
	public boolean spurDetectMaster = true;
	
	public double spurThreshold = 2;
	
	public double frequency = -1;
	
	public double f1,f2,f3,f4,f5;
	
	public int freqcounter = 0;

	/**
	 * Value indicating if pulses are detected automatically.
	 */
	public boolean autoDetectPulse = true;

	/**
	 * bit length of a pulsed signal
	 */
	public double bitLength = 0;
	/**
	 * longest time with no pulse
	 */
	public double pulseLongestOff = 0;
	
	/**
	 * variables for manual pulse detection overrule 
	 */
	private boolean detectedPulse = false;

	//  // --- TAB CONFIGS --- //
	
	/**
	 * Variables for the phase noise tab.
	 */
	public PnConfig pn = new PnConfig();

	/**
	 * Variables for the amplitude noise tab.
	 */
	public AnATEConfig an = new AnATEConfig();

	/**
	 * Variables for the additive phase noise tab.
	 */
	public ApnConfig apn = new ApnConfig();

	/**
	 * Variables for the frequency noise plot.
	 */
	public FnATEConfig fn = new FnATEConfig();

	/**
	 * Variables for the baseband noise tab.
	 */
	public BBConfig bn = new BBConfig();
	
	/**
	 * Variables for the transient analyzer tab.
	 */
	public TranConfig ta = new TranConfig();

	/**
	 * Variables for the time stability tab.
	 */
	public StabConfig ts = new StabConfig();

	/**
	 * Variables for the vco characterization tab.
	 */
	public VCOConfig vco = new VCOConfig();
	
	/**
	 * Variables for the spectrum monitoring tab.
	 */
	public SpecConfig sm = new SpecConfig();
	//   // -- TAB CONFIG END -- //
	

	/**
	 * Stores whether the frequency range of the DUT is set to manual or not
	 * (auto).
	 * 
	 * @return true if the frequency range is set to auto, false if not
	 */
	public boolean isAutoFreqEnabled() {
		// return the setting
		return getSigDetConfig().freqRg != SignalPanel.FrequencyRange.MANUAL;
	}

	/**
	 * Sets the frequency range of the DUT to auto or manual.
	 * 
	 * @param autoFreq frequency range auto if true
	 */
	public void setAutoFreq(boolean autoFreq) {
		// get the current config for the tab
		SigDetConfig sigDetConfig = getSigDetConfig();
		// check if the range is set to auto
		if (autoFreq) {
			// if the range is manual, set it to auto
			if (sigDetConfig.freqRg == SignalPanel.FrequencyRange.MANUAL)
				sigDetConfig.freqRg = SignalPanel.FrequencyRange.AUTO;
		} else {
			// if auto set, set range to manual
			sigDetConfig.freqRg = FrequencyRange.MANUAL;
		}
	}

	/**
	 * Stores if the pulsed option is enabled or not.
	 * 
	 * @return true if the pulsed option is enabled
	 */
	public boolean isPulsedEnabled() {
		// return the corresponding setting
		return getSigDetConfig().plsEn;
	}

	/**
	 * Returns the duty cycle as a number between 0 and 1.
	 * 
	 * @return the duty cycle
	 */
	public double getPulseDetectionDutyCycle() {
		// Reads from the signal detection config of the currently selected measurement type, so
		// the result changes when the selection changes.
		return getSigDetConfig().dc;
	}

	/**
	 * Returns the pulse rate frequency in Hz.
	 * 
	 * @return the pulse rate frequency
	 */
	public double getPulseDetectionRate() {
		// Like the duty cycle, this comes from the selected type's signal detection config.
		// isPulseDetected divides by it to get the period.
		return getSigDetConfig().plsRt;
	}

	/**
	 * Getter for a configuration parameter (contMeas) based on the currently selected measurement type.
	 *
	 * @return the cont. meas. state
	 */
	public boolean getContMeasStatus() {
		// get the configuration for the selected measurement type
		switch (ConfigManager.getSelectedMeasurementType()) {
			// Every type without its own case, such as transient analysis, time stability or
			// spectrum monitoring, reports the phase noise flag.
			case PN_MEASUREMENT:
				return pn.contMeas;
			case APN_MEASUREMENT:
				return apn.contMeas;
			case AN_ATE_MEASUREMENT:
				return an.contMeas;
			case FN_ATE_MEASUREMENT:
				return fn.contMeas;
			case BB_MEASUREMENT:
				return bn.contMeas;
			case VCO_ATE_CHARACTERIZATION_MEASUREMENT:
				return vco.contMeas;
			default:
				return pn.contMeas;
		}
	}

	/**
	 * Setter for a configuration parameter (contMeas) based on the currently selected measurement type.
	 *
	 * @param contMeas the cont. meas. state
	 */
	public void setContMeasStatus(boolean contMeas) {
		// set the varibale asociated with the specified config and the set value
		switch (ConfigManager.getSelectedMeasurementType()) {
			case AN_ATE_MEASUREMENT:
				an.contMeas = contMeas;
				break;
			case APN_MEASUREMENT:
				apn.contMeas = contMeas;
				break;
			case BB_MEASUREMENT:
				bn.contMeas = contMeas;
				break;
			case FN_ATE_MEASUREMENT:
				fn.contMeas = contMeas;
				break;
			case VCO_ATE_CHARACTERIZATION_MEASUREMENT:
				vco.contMeas = contMeas;
				break;
		}
		// the phase noise config is always updated
		pn.contMeas = contMeas;
	}

	/**
	 * Returns the status of the import data variable of the specified tab setting.
	 *
	 * @return the import data status
	 */
	public boolean getAutoImportStatus() {
		// return the auto import status for the configurations of each tab
		switch (ConfigManager.getSelectedMeasurementType()) {
			// The VCO type has no case here, unlike getContMeasStatus, so it reports the phase
			// noise auto-save flag together with every other unlisted type.
			case PN_MEASUREMENT:
				return pn.autoSave;
			case APN_MEASUREMENT:
				return apn.autoSave;
			case AN_ATE_MEASUREMENT:
				return an.autoSave;
			case FN_ATE_MEASUREMENT:
				return fn.autoSave;
			case BB_MEASUREMENT:
				return bn.autoSave;
			default:
				return pn.autoSave;
		}
	}

	/**
	 * Sets the auto import status for the specified configuration of each tab.
	 *
	 * @param autoSave auto data import checkbox status
	 */
	public void setAutoImportStatus(boolean autoSave) {
		// set the auto import status for all tabs
		switch (ConfigManager.getSelectedMeasurementType()) {
			case AN_ATE_MEASUREMENT:
				an.autoSave = autoSave;
				break;
			case APN_MEASUREMENT:
				apn.autoSave = autoSave;
				break;
			case BB_MEASUREMENT:
				bn.autoSave = autoSave;
				break;
			case FN_ATE_MEASUREMENT:
				fn.autoSave = autoSave;
				break;
		}
		// the phase noise config is always updated
		pn.autoSave = autoSave;
	}
	

	/**
	 * Getter method for the spur listener
	 *
	 * @return the unit of the configuration
	 */
	public ISample.eUnit getSpurUnit() {
		// get selected measurement type and set the unit
		switch (ConfigManager.getSelectedMeasurementType()) {
			// Each tab keeps its own spur unit in its main plot config. The default is dBc_p_Hz,
			// set in MainPlotConfig.
			case PN_MEASUREMENT:
				return pn.mnPl.spurUnit;
			case APN_MEASUREMENT:
				return apn.mnPl.spurUnit;
			case AN_ATE_MEASUREMENT:
				return an.mnPl.spurUnit;
			case FN_ATE_MEASUREMENT:
				return fn.mnPl.spurUnit;
			case BB_MEASUREMENT:
				return bn.mnPl.spurUnit;
			// Transient analysis has no mnPl, so its spur unit comes from the burst analysis plot
			// config.
			case TRANSIENT_ANALYSIS_MEASUREMENT:
				return ta.burstAnalysisPlot.spurUnit;
			default:
				return pn.mnPl.spurUnit;
		}
	}
	/**
	 * Returns the offset configuration based on the currently selected measurement type.
	 * 
	 * @return the offset configuration of the current device type
	 */
	public OffsetConfig getOffset() {
		// Resolved on every call, so a reference kept by the caller stays tied to the type that
		// was selected when it was fetched.
		return getOffsetFromMeasType(ConfigManager.getSelectedMeasurementType());
	}

	/**
	 * Returns the offset configuration based on the measurement type.
	 * 
	 * @param t measurement type to get the configuration from
	 * @return the offset configuration for the specified measurement type
	 */
	public OffsetConfig getOffsetFromMeasType(MeasurementType t) {
		// return the measurement type based on the given argument
		switch (t) {
			// Only PN, APN, AN, FN and BB have their own offset ranges. Every other type reads and
			// edits pn.off.
			case PN_MEASUREMENT:
				return pn.off;
			case APN_MEASUREMENT:
				return apn.off;
			case AN_ATE_MEASUREMENT:
				return an.off;
			case FN_ATE_MEASUREMENT:
				return fn.off;
			case BB_MEASUREMENT:
				return bn.off;
			default:
				return pn.off;
		}
	}

	/**
	 * Returns the supply configuration based on the currently selected measurement type.
	 *
	 * @return the supply configuration of the current device type
	 */
	public SupConfig getSupConfig() {
		return getSupConfigFromMeasType(ConfigManager.getSelectedMeasurementType());
	}

	/**
	 * Returns the supply configuration based on the measurement type.
	 *
	 * @param t measurement type to get the configuration from
	 * @return the supply configuration for the specified measurement type
	 */
	public SupConfig getSupConfigFromMeasType(MeasurementType t) {
		// return the measurement config based on the given argument
		switch (t) {
			// Time stability and spectrum monitoring have no supply config and share pn.sup. For
			// VCO the declared type is SupConfig, but the object is a VcoSupConfig.
			case PN_MEASUREMENT:
				return pn.sup;
			case APN_MEASUREMENT:
				return apn.sup;
			case AN_ATE_MEASUREMENT:
				return an.sup;
			case FN_ATE_MEASUREMENT:
				return fn.sup;
			case BB_MEASUREMENT:
				return bn.sup;
			case VCO_ATE_CHARACTERIZATION_MEASUREMENT:
				return vco.sup;
			case TRANSIENT_ANALYSIS_MEASUREMENT:
				return ta.sup;
			default:
				return pn.sup;
		}
	}


	/**
	 * Returns the signal detection configuration based on the currently selected measurement type.
	 *
	 * @return the signal detection configuration of the current device type
	 */
	public SigDetConfig getSigDetConfig() {
		// isAutoFreqEnabled, setAutoFreq and the pulse getters all go through here, so they act on
		// the selected type's config.
		return getSigDetConfigFromMeasType(ConfigManager.getSelectedMeasurementType());
	}

	/**
	 * Returns the signal detection configuration based on the measurement type.
	 *
	 * @param t measurement type to get the configuration from
	 * @return the signal detection configuration for the specified measurement type
	 */
	public SigDetConfig getSigDetConfigFromMeasType(MeasurementType t) {
		// return the signal detection config based on the measurement type
		switch (t) {
			// BB and transient analysis have no signal detection config and fall through to
			// pn.sig. Edits made while either is selected therefore change the phase noise
			// settings.
			case PN_MEASUREMENT:
				return pn.sig;
			case APN_MEASUREMENT:
				return apn.sig;
			case AN_ATE_MEASUREMENT:
				return an.sig;
			case FN_ATE_MEASUREMENT:
				return fn.sig;
			case VCO_ATE_CHARACTERIZATION_MEASUREMENT:
				return vco.sig;
			case TIME_STABILITY_MEASUREMENT:
				return ts.sig;
			default:
				return pn.sig;
		}
	}

	/**
	 * Returns the statitstics configuration based on the currently selected measurement type.
	 * 
	 * @return the statistics configuration of the current device type
	 */
	public StatConfig getStatisticsConfig() {
		// return the statistic configuration based on the current measurement type
		switch (ConfigManager.getSelectedMeasurementType()) {
			// Only APN has a separate statistics config. Every other type, listed or not, uses the
			// phase noise one.
			case APN_MEASUREMENT:
				return apn.stat;
			case PN_MEASUREMENT:
			default:
				return pn.stat;
		}
	}

	/**
	 * Setter for a configuration parameter (contMeas) based on the currently selected measurement type.
	 *
	 * @param contMeas the cont. meas. state
	 */
	public void setContMeas(boolean contMeas) {
		// set the config variable asociated with the set value
		switch (ConfigManager.getSelectedMeasurementType()) {
			case AN_ATE_MEASUREMENT:
				an.contMeas = contMeas;
				break;
			case APN_MEASUREMENT:
				apn.contMeas = contMeas;
				break;
			case BB_MEASUREMENT:
				bn.contMeas = contMeas;
				break;
			case FN_ATE_MEASUREMENT:
				fn.contMeas = contMeas;
				break;
			case VCO_ATE_CHARACTERIZATION_MEASUREMENT:
				vco.contMeas = contMeas;
				break;
		}
		// the phase noise config is always updated
		pn.contMeas = contMeas;
	}

	/**
	 * Setter for the auto save data boolean of the configuration.
	 *
	 * @param autoSave the auto save state
	 */
	public void setAutoSaveTrace(boolean autoSave) {

		// set the auto import variable to the specified state
		switch (ConfigManager.getSelectedMeasurementType()) {
			case AN_ATE_MEASUREMENT:
				an.autoSave = autoSave;
				break;
			case APN_MEASUREMENT:
				apn.autoSave = autoSave;
				break;
			case BB_MEASUREMENT:
				bn.autoSave = autoSave;
				break;
			case FN_ATE_MEASUREMENT:
				fn.autoSave = autoSave;
				break;
		}
		// the phase noise config is always updated
		pn.autoSave = autoSave;
	}
	
	/**
	 * Auxiliary method to get the advanced measurement configuration based on the
	 * currently selected measurement type.
	 * 
	 * @return the advanced measurement configuration of the current device type
	 */
	public AdvMeasConfig getAdvMeasConfig() {
		return getAdvMeasConfigFromMeasType(ConfigManager.getSelectedMeasurementType());
	}
	
	/**
	 * Returns the advanced measurement config for the given type. Only PN, APN and BB carry one,
	 * and every other type gets pn.adv.
	 */
	public AdvMeasConfig getAdvMeasConfigFromMeasType(MeasurementType t) {
		// return the advanced measurement config based on the measurement type
		switch (t) {
			case PN_MEASUREMENT:
				return pn.adv;
			case APN_MEASUREMENT:
				return apn.adv;
			case BB_MEASUREMENT:
				return bn.adv;
		}
		// Reached for any type not listed above, including AN and FN, which have no advanced
		// config.
		return pn.adv;
	}

	/**
	 * Auxiliary method to get the average configuration based on the
	 * currently selected measurement type.
	 * 
	 * @return the average measurement configuration of the current device type
	 */
	public AvgConfig getAvgConfig() {
		return getAvgConfigFromMeasType(ConfigManager.getSelectedMeasurementType());
	}

	/**
	 * Auxiliary method to get the average measurement configuration based on the
	 * measurement type.
	 * 
	 * @param t measurement type to get the configuration from
	 * @return the average configuration for the specified measurement type
	 */
	public AvgConfig getAvgConfigFromMeasType(MeasurementType t) {
		// return the measurement type based on the given argument
		switch (t) {
			case PN_MEASUREMENT:
				return pn.avg;
			case APN_MEASUREMENT:
				return apn.avg;
			case AN_ATE_MEASUREMENT:
				return an.avg;
			case FN_ATE_MEASUREMENT:
				return fn.avg;
			case BB_MEASUREMENT:
				return bn.avg;
		}
		// VCO, transient analysis, time stability and spectrum monitoring share the phase noise
		// averages.
		return pn.avg;
	}
	
	/**
	 * Auxiliary method to get the main plot config based on the
	 * currently selected measurement type.
	 * 
	 * @return the main plot measurement configuration of the current device type
	 */
	public MainPlotConfig getMainPlotConfiguration() {
		return getMainPlotConfigFromMeasType(ConfigManager.getSelectedMeasurementType());
	}

	/**
	 * Auxiliary method to get the main plot config based on the measurement type.
	 * 
	 * @param t measurement type to get the configuration from
	 * @return the main plot configuration for the specified measurement type
	 */
	public MainPlotConfig getMainPlotConfigFromMeasType(MeasurementType t) {
		// return the measurement type based on the given argument
		switch (t) {
			case PN_MEASUREMENT:
				return pn.mnPl;
			case APN_MEASUREMENT:
				return apn.mnPl;
			case AN_ATE_MEASUREMENT:
				return an.mnPl;
			case FN_ATE_MEASUREMENT:
				return fn.mnPl;
			case BB_MEASUREMENT:
				return bn.mnPl;
		}
		// Types without a main plot config resolve to pn.mnPl. Transient analysis keeps its plot
		// in ta.burstAnalysisPlot, which is not reachable from here.
		return pn.mnPl;
	}

	/**
	 * Auxiliary method to set the main plot config based on the measurement type.
	 *
	 * @param t		measurement type to get the configuration from
	 * @param mnPl	main plot configuration for the specified measurement type
	 */
	public void setMainPlotConfigFromMeasType(MainPlotConfig mnPl, MeasurementType t) {
		// set the measurement type based on the arguments
		switch (t) {
			case AN_ATE_MEASUREMENT:
				an.mnPl = mnPl;
				break;
			case APN_MEASUREMENT:
				apn.mnPl = mnPl;
				break;
			case BB_MEASUREMENT:
				bn.mnPl = mnPl;
				break;
			case FN_ATE_MEASUREMENT:
				fn.mnPl = mnPl;
				break;
		}
		// the phase noise config is always updated
		pn.mnPl = mnPl;
	}


	/**
	 * gets the config of the tab based on the given measurement type
	 * 
	 * @param t measurement type from which we want the tab
	 * @return the tab config that corresponds to the given measurement type
	 */
	public TabConfig getTabConfigFromMeasType(MeasurementType t) {
		// return the current tab configuration based on the selected measurement type
		switch (t) {
		// Both spectrum monitoring types map to the same SpecConfig instance.
		case PN_MEASUREMENT:
			return pn;
		case APN_MEASUREMENT:
			return apn;
		case AN_ATE_MEASUREMENT:
			return an;
		case TIME_STABILITY_MEASUREMENT:
			return ts;
		case FN_ATE_MEASUREMENT:
			return fn;
		case BB_MEASUREMENT:
			return bn;
		case VCO_ATE_CHARACTERIZATION_MEASUREMENT:
			return vco;
		case TRANSIENT_ANALYSIS_MEASUREMENT:
			return ta;
		case SPECTRUM_MONITORING_MEASUREMENT:
		case SPECTRUM_MONITORING_MEASUREMENT_NEW:
			return sm;
		}
		// Any other measurement type yields null, so callers must check the result before using
		// it.
		return null;
	}

	/**
	 * Returns the minimum offset frequency of the selected measurement type.
	 * 
	 * @return Minimum offset frequency.
	 */
	public double getOffsetMin() {
		// return the offset based on the selected measurement type
		return getOffset().offFreqMin;
	}

	/**
	 * Returns the maximum offset frequency of the selected measurement type.
	 *
	 * @return Maximum offset frequency.
	 */
	public double getOffsetMax() {
		// return the offset based on the selected measurement type
		return getOffset().offFreqMax;
	}
	
	/**
	 * Returns the pulse detected value of the config
	 * @return		config value of the detected pulse
	 */
	public boolean isPulseDetected() {
		// Stays false when the device has neither the NPS nor the PULSE option, so such devices
		// never report a pulse.
		boolean returning = false;
		
		// The NPS option is checked first. With NPS the stored flag is returned as is, whether or
		// not PULSE is also present.
		if(ConnectionManager.getCurrentDevice().hasOptionNPS()){
			// pulse detected value equals the state of the detectedPulse
			returning = detectedPulse;
		}
		else if (ConnectionManager.getCurrentDevice().hasOptionPULSE()) {
			
			double dutyCycle = getPulseDetectionDutyCycle();
			double frequencyOfDutyCycle = getPulseDetectionRate();
			
			// device IDs below 455 skip the duty cycle check
			int tempVersion = Helper.parseInt(ConnectionManager.getCurrentDevice().getDeviceID(), 0);
			// A device ID that does not parse falls back to 0, so it also takes this early return
			// and skips the duty cycle and ON-length check.
			if (tempVersion < 455) {
				return detectedPulse;
			}
			
			// check duty and frequency
			// a duty cycle below 2% or an ON length below 1 us is not accepted
		    if (dutyCycle >= 0.02 && 1 / frequencyOfDutyCycle * dutyCycle >= 1E-6) {
		    	// ON length is period times duty cycle. Example: dc 0.5 and plsRt 10000 Hz give
		    	// 1/10000 * 0.5 = 50 us, which is accepted. dc 0.01 fails the 2% bound. dc 0.5 at
		    	// 1 MHz gives 0.5 us, which fails the 1 us bound.
		    	returning = detectedPulse;
	  		}else {
	  			// A plsRt of 0 makes 1/plsRt infinite, so only the 2% duty cycle bound can reject
	  			// it.
	  			returning = false;
	  		}
		}
		
		// The stored flag only comes through when the device options and, for PULSE, both bounds
		// allow it.
		return returning;
	}
	
	/**
	 * Sets the pulse detected value of the config
	 * @param value the detected pulse
	 */
	public void setPulseDetected(boolean value) {
		// Stores the raw flag. isPulseDetected may still report false depending on device options
		// and the pulse parameters.
		detectedPulse = value;
	}
	
	/**
	 * Method returning the prescaler for the current frequency
	 *
	 * @return the prescaler
	 */
	public double getPrescaler() {
		// check if ATE mode is used
		if (ConfigManager.useATEMode)
			return 1;
		// initialize prescaler
		double prescaler = 1.0;
		// lopp throug all potential prescaler values
		for (; prescaler < 8 ; prescaler *= 2) {
			// check for each prescaler if it is possible to reach the current frequency
			if (frequency / prescaler <= 4E8)
				// if yes we found the correct prescaler break
				break;
		}
		// return prescaler
		return prescaler;
	}

	// ----------------------------------//
	// --- basic config classes --- //
	// ----------------------------------//
	
	public static class GeneralConfig {
		/**
		 * Placeholder for the GUI version
		 */
		public String guiVersion = APVersionControl.version;
		
		/**
		 * Placeholder for the config version
		 */
		public int configVersion = 1;
		
		/**
		 * Placeholder for the last used device address
		 */
		public String lastDeviceAddress = "0.0.0.0";

	}
	
	/**
	 * class containing the offset values of the tab
	 */
	public static class OffsetConfig {
		/**
		 * parameters for the offset frequency range
		 */
		public double offFreqMin = 10;
		/**
		 * This is the field default. The no-arg constructors of the PN, APN, AN, FN and BB configs
		 * lower the maximum to 1e6.
		 */
		public double offFreqMax = 1e8;
		/**
		 * Default constructor
		 */
		public OffsetConfig() {
		}
		/**
		 * Constructor
		 * 
		 * @param offFreqMin  minimum of frequency range
		 * @param offFreqMax  maximum of frequency range
		 */
		public OffsetConfig(double offFreqMin, double offFreqMax) {
			this.offFreqMin = offFreqMin;
			this.offFreqMax = offFreqMax;
		}
	}
	
	/**
	 * Signal detection settings per tab. freqRg MANUAL is what isAutoFreqEnabled treats as manual,
	 * and any other range counts as auto. dc is a fraction between 0 and 1, and plsRt is in Hz.
	 */
	public static class SigDetConfig {
		/**
		 * Placeholder for the Frequencyrange
		 */
		public FrequencyRange freqRg = FrequencyRange.AUTO;

		/**
		 * Placeholder for the DUTs manual Frequency
		 */
		public double manFreq = 1e6;
		/**
		 * Parameters for the Pulsed option
		 */
		public boolean plsEn = false;
		/**
		 * Duty cycle as a number between 0 and 1.
		 */
		public double dc = 0.5;
		/**
		 *  Frequency corresponding to the period T0.
		 */
		public double plsRt = 10000;

		/**
		 * default constructor
		 */
		public SigDetConfig() {
		}
		
		/**
		 * config constructor for each parameter
		 * @param freqRg - parameter to set the frequency range of the dut
		 * @param manFreq - manuel frequency input 
		 * @param plsEn - value if the dut needs pulsed detection
		 * @param dc - duty cycle as a number between 0 and 1.
		 * @param plsRt - Frequency corresponding to the period T0.
		 */
		public SigDetConfig(FrequencyRange freqRg, double manFreq, boolean plsEn, double dc,
				double plsRt) {
			this.freqRg = freqRg;
			this.manFreq = manFreq;
			this.plsEn = plsEn;
			this.dc = dc;
			this.plsRt = plsRt;
		}
	}
	
	/**
	 * Helper class for ChartConfig class. Stores the configurations for a chart
	 * x and y axis.
	 * 
	 */
	public static class AxisConfig {
		/** Label of the chart axis. */
		public String lbl = "";
		/** Selected scale, e.g. eScale.LIN / eScale.LOG */
		public eScale scale = eScale.LIN;
		/**
		 * Selected unit of the axis, see eUnit for details.
		 */
		public eUnit unit = eUnit.NO_UNIT;
		/** Selected auto range. */
		public boolean autoRg = false;
		/** Min. range, lower boundary of the chart. */
		public double rgMin = 0;
		/** Max. range, upper boundary of the chart. */
		public double rgMax = 1;
		/** Manually adjusted sacing of the grid lines. */
		public double tickItv = 1;
		public AxisConfig() {
		}
		
		/**
		 * Stores all values as given. No check is made that rgMin is below rgMax or that tickItv
		 * is positive.
		 */
		public AxisConfig(String lbl, eScale scale, eUnit unit, boolean autoRg, double rgMin, double rgMax, double tickItv) {
			this.lbl = lbl;
			this.scale = scale;
			this.unit = unit;
			this.autoRg = autoRg;
			this.rgMin = rgMin;
			this.rgMax = rgMax;
			this.tickItv = tickItv;
		}
	}
	
	/**
	 * Helper class for the AdvMeasurementConfig class. Stores the settings for a
	 * given channel (A/B).
	 * 
	 */
	public static class RefChannelConfig implements Serializable {
		/**
		 * default constructor
		 */
		public RefChannelConfig() {
		}

		/**
		 * The trigger range bounds lTRg and uTRg are stored as given, without ordering checks.
		 */
		public RefChannelConfig(double sensIn, double sensEx, boolean autoSensDet, double lTRg, double uTRg) {
			this.sensIn = sensIn;
			this.sensEx = sensEx;
			this.autoSensDet = autoSensDet;
			this.lTRg = lTRg;
			this.uTRg = uTRg;
		}

		/**
		 * internal sensitivity of the channel
		 */
		public double sensIn = 1;
		/**
		 * external sensitivity of the channel
		 */
		public double sensEx = 1;
		/**
		 * true if the searched sensitivity should be set from the referenced signal
		 */
		public boolean autoSensDet = false;
		/**
		 * low bound of trigger range
		 */
		public double lTRg = 0;
		/**
		 * high bound of trigger range
		 */
		public double uTRg = 3;
	}
	
	/**
	 * tab config class generalized for the advanced settings needed within the
	 * tab.
	 */
	public static class AdvMeasConfig {
		// <sample size config>//
		public RefMeas refMeas = RefMeas.SINGLE;
		/**
		 * The sensitivity getters and setters do not read refMode. They ask the current device for
		 * its reference mode on each call.
		 */
		public ReferenceMode refMode = ReferenceMode.INTERNAL_STANDARD;
		public RefChannelConfig ch1 = new RefChannelConfig();
		public RefChannelConfig ch2 = new RefChannelConfig();
		public boolean spHdlg = true;
		/** Unsynced sample resolution in S = 1/(SR) */
		public int [] sampRes = new int[] {1,1,1,1,1,1,1,1,1}; 
		public boolean autoPLL = true;
		public double bwPLL = 1;
		public boolean autoAtt = true;
		public double att = 0;
		/**
		 * LOConfig values are enum constants, so every AdvMeasConfig built with this default
		 * shares the same two objects. Calling setFreqValue, setPowerValue or setActive through
		 * one tab's array changes them for all tabs.
		 */
		public LOConfig[] lo = new LOConfig[] {LOConfig.LO_1_CONFIG, LOConfig.LO_2_CONFIG};

		public AdvMeasConfig() {
			
		}
		
		/**
		 * All arguments are stored by reference, including the arrays and channel configs, so
		 * later changes by the caller show up in this config.
		 */
		public AdvMeasConfig(RefMeas refMeas, ReferenceMode refMode, RefChannelConfig ch1, RefChannelConfig ch2,
				boolean spHdlg, int[] sampRes, boolean autoPLL, double bwPLL, boolean autoAtt, double att,
				LOConfig[] lo) {
			this.refMeas = refMeas;
			this.refMode = refMode;
			this.ch1 = ch1;
			this.ch2 = ch2;
			this.spHdlg = spHdlg;
			this.sampRes = sampRes;
			this.autoPLL = autoPLL;
			this.bwPLL = bwPLL;
			this.autoAtt = autoAtt;
			this.att = att;
			this.lo = lo;
		}


		/**
		 * Returns the sensitivity based on the selected board to decide if we get
		 * the value for the external or internal.
		 * 
		 * @param board to use the correct reference channel and reference mode
		 * @return sensitivity of the selected reference channel
		 */
		public double getSens(ConnectionManager.Board board) {
			// need to check if the board is one or two and select the correct channel (board B -> channel 2)
			if (board == ConnectionManager.Board.B) {
				// if the reference mode is external, return the external one for the second channel
				if (ConnectionHandler.getCurrentDevice().getReferenceMode(board).isExternal())
					return ch2.sensEx;
				else 
					// else return the internal sensitivity for second channel
					return ch2.sensIn;
			}
			else {
				// do the same for board one
				if (ConnectionHandler.getCurrentDevice().getReferenceMode(board).isExternal())
					return ch1.sensEx;
				else 
				return ch1.sensIn;
			}
		}

		/**
		 * Sets the sensitivity based on the selected board to decide if we set the
		 * value for the external or internal.
		 * 
		 * @param board to set the correct reference channel and reference mode
		 * @param sensEx the sensitivity value to set
		 */
		public void setSens(ConnectionManager.Board board, double sensEx) {
			// need to check if the board is one or two and select the correct channel (board B -> channel 2)
			if (board == ConnectionManager.Board.B) {
				// if the reference mode is external, set the external one for the second channel
				if (ConnectionHandler.getCurrentDevice().getReferenceMode(board).isExternal())
					ch2.sensEx = sensEx;
				else 
					// else set the internal sensitivity for second channel
					ch2.sensIn = sensEx;
				// if second channel internal sensitivity is not positive, set it to 1.3
				if (ch2.sensIn <= 0)
					ch2.sensIn = 1.3;
			}
			else {
				// do the same for board one
				if (ConnectionHandler.getCurrentDevice().getReferenceMode(board).isExternal())
					ch1.sensEx = sensEx;
				else 
				ch1.sensIn = sensEx;
				// if first channel external sensitivity is not positive, set it to 1.3
				if (ch1.sensEx <= 0)
					ch1.sensEx = 1.3;
			}
		}
		
		/**
		 * Sets the external sensitivity to the specified board.
		 *
		 * @param board to set the correct reference channel and reference mode
		 * @param sensEx corresponding external sensitivity as double
		 */
		public void setExtSens(ConnectionManager.Board board, double sensEx) {
			// Board containing board A -> set external sensitivity to channel one
			if (board.contains(ConnectionManager.Board.A))
				ch1.sensEx = sensEx;
			// Board containing board B -> set external sensitivity to channel two
			if (board.contains(ConnectionManager.Board.B))
				ch2.sensEx = sensEx;
		}
		
		/**
		 * Returns the external sensitivity to the specified board.
		 *
		 * @param board to set the correct reference channel and reference mode
		 * @return the corresponding external sensitivity as double
		 */
		public double getExtSens(ConnectionManager.Board board) {
			// board B -> return the external sensitivity of channel two
			if (board == ConnectionManager.Board.B)
				return ch2.sensEx;
			// board A or both board -> normally return the external sensitivity of channel one
			return ch1.sensEx;
		}

		/**
		 * Returns whether cross-correlation is enabled.
		 *
		 * @return true if the reference measurement is XCORR or SINGLE_B
		 *
		 */
		public boolean xCorr() {
			// get information from advanced measurement config if for selected meas type
			// the cross-correlation is enabled
			return refMeas == RefMeas.XCORR || refMeas == RefMeas.SINGLE_B;
		}
	}
	
	/**
	 * configuration class related to the local oscillator options of the
	 * advanced measurement
	 * 
	 */
	public enum LOConfig {

		/**
		 * Each constant carries mutable state that lives once per JVM. The TEMP pair appears to be
		 * a second set of the same defaults: 1e9 frequency, 5e6 to 2e10 range, power 20.
		 */
		LO_1_CONFIG(false, 1e9, 5e6, 2E10, 20.0),  		// first config, standard value 
		LO_2_CONFIG(false, 1e9, 5e6, 2E10, 20.0),		// second config, standard value 
		LO_1_TEMP(false, 1e9, 5e6, 2E10, 20.0),  		// first config temporary var 
		LO_2_TEMP(false, 1e9, 5e6, 2E10, 20.0);	// second config temporary var 

		/**
		 * Java serializes enum constants by name only. This mutable state is therefore not written
		 * with the constant and is not restored on reading.
		 */
		private boolean active;

		/**
		 * Value of the frequency.
		 */
		private double freqValue;
		
		/**
		 * Minimum of the frequencys that can be set.
		 */
		private final double freqMin;
		
		/**
		 * Maximum of the frequencys that can be set.
		 */
		private final double freqMax;
		
		/**
		 * Value of the power.
		 */
		private double powerValue;

		/**
		 * Constructor method for the LO configs.
		 * 
		 * @param active	value determine if the lo is active
		 * @param freqValue	frequency value of the lo
		 * @param freqMin	minimum value of the frequency
		 * @param freqMax	maximum value of the frequency
		 * @param power		power value of the lo
		 */
		LOConfig(boolean active, double freqValue, double freqMin, double freqMax, double power) {
			this.active = active;
			this.freqValue = freqValue;
			this.freqMin = freqMin;
			this.freqMax = freqMax;
			this.powerValue = power;
		}
		
		/**
		 * Method returns the active value.
		 * 
		 * @return true if lo is active, false if not
		 */
		public boolean isAcitve() {
			return active;
		}

		/**
		 * Method returns the frequency value.
		 * 
		 * @return the value of the frequency of this object
		 */
		public double getFreqValue() {
			return freqValue;
		}
		
		/**
		 * Method returns the frequency minimum value.
		 * 
		 * @return the minimum value of the frequency of this object
		 */
		public double getFreqMin() {
			return freqMin;
		}

		/**
		 * Method returns the frequency maximum value.
		 * 
		 * @return the maximum value of the frequency of this object
		 */
		public double getFreqMax() {
			return freqMax;
		}
		
		/**
		 * Method returns the power value.
		 * 
		 * @return the value of the power
		 */
		public double getPowerValue() {
			return powerValue;
		}
		
		/**
		 * Method sets new active base on the param.
		 * 
		 * @param active	new active state of the object
		 */
		public void setActive(boolean active) {
			this.active = active;
		}

		/**
		 * Method sets new frequency value base on the param.
		 * 
		 * @param frequency	new frequency state of the object
		 */
		public void setFreqValue(double frequency) {
			this.freqValue = frequency;
		}
		
		/**
		 * Method sets new power value base on the param.
		 * 
		 * @param power	new power state of the object
		 */
		public void setPowerValue(double power) {
			this.powerValue = power;
		}

	}

	/**
	 * class containing config for averages
	 */
	public static class AvgConfig {
		/**
		 * parameters for the averages
		 */
		public int nCor = 100;
		/**
		 * Only stored here. No lower bound is enforced on either count.
		 */
		public int nAvg = 1;
		/**
		 * Default constructor
		 */
		public AvgConfig() {
		}
		
		public AvgConfig(int nCor, int nAvg) {
			this.nCor = nCor;
			this.nAvg = nAvg;
		}
	}
	
	/**
	 * class containing config for one supply
	 */
	public static class SupTypConfig implements Serializable {
		public boolean stat = false;
		public double volt = 0;
		public double curr = 0;
		/**
		 * Default constructor
		 */
		public SupTypConfig() {
		}
		
		/**
		 * Parameters for each supply
		 */
		public SupTypConfig(boolean stat, double volt, double curr) {
			this.stat = stat;
			this.volt = volt;
			this.curr = curr;
		}
	
	}

	/**
	 * DUT supply for VCO characterization, given as a voltage sweep from lowVolt to upVolt instead
	 * of one voltage and current.
	 */
	public static class DutVcoSupConfig {
		public boolean stat = false;
		public double lowVolt = 0;
		public double upVolt = 0;
		
		/**
		 * constructor for the dut 
		 */
		public DutVcoSupConfig() {
		
		}
		
		public DutVcoSupConfig(boolean stat, double lowVolt, double upVolt) {
			this.stat = stat;
			this.lowVolt = lowVolt;
			this.upVolt = upVolt;
		}
	}

	/**
	 * class containing the supply configs
	 */
	public static class SupConfig {
		/**
		 * Three independent supply entries, all off at 0 V and 0 A by default.
		 */
		public SupTypConfig sup1 = new SupTypConfig();
		public SupTypConfig sup2 = new SupTypConfig();
		public SupTypConfig dut = new SupTypConfig();
		 
		public SupConfig() {
			
		}
		
		public SupConfig(SupTypConfig sup1, SupTypConfig sup2, SupTypConfig dut) {
			this.sup1 = sup1;
			this.sup2 = sup2;
			this.dut = dut;
		}
	}

	/**
	 * class config entry for the Characterisation
	 *
	 */
	public static class VcoSupConfig extends SupConfig {
		// sup1 and sup2 are the inherited entries; this dut (the tune sweep) is apart from SupConfig.dut
		public DutVcoSupConfig dut = new DutVcoSupConfig();
		
		/**
		 * Constructor for the Variable SupConfig info
		 */
		public VcoSupConfig() {
		}
		
		public VcoSupConfig(SupTypConfig sup1, SupTypConfig sup2, DutVcoSupConfig dut) {
			this.sup1 = sup1;
			this.sup2 = sup2;
			this.dut = dut;
		}
	}


	/** Class for the visibility of the pop-up windows in the main plot. */
	public static class WindowConfig {
		/**
		 * x and y are stored as given, and no check is made that they lie on screen.
		 */
		public boolean vis = false;
		public int x = 0;
		public int y = 0;
		/**
		 * default constructor
		 */
		public WindowConfig() {
		}
		/**
		 * visibility window constructor
		 * @param vis if visible or not
		 * @param x parameter for the x axis
		 * @param y parameter for the y axis
		 */
		public WindowConfig(boolean vis, int x, int y) {
			this.vis = vis;
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Main config for the plot.
	 */
	public static class MainPlotConfig {
		// <main plot chart>//
		public ChartConfig chart = new ChartConfig();
		/** All plotwindows. Required so that we can keep there z-position */
		public ArrayList<plotWindows> drawOrder = new ArrayList<plotWindows>(
				Arrays.asList(plotWindows.DUT_INFO, plotWindows.LEGEND, plotWindows.MARKERS,
						plotWindows.SPURS, plotWindows.STATISTICS));
		/** Visibility settings for the pop-up windows in the main plot. */
		public WindowConfig wLeg = new WindowConfig();
		public WindowConfig wDUT = new WindowConfig();
		// <child window markers>//
		public WindowConfig wMark = new WindowConfig();
		public boolean showMark = true;
		public boolean showMarkVal = false;
		// </child window markers>//
		/**
		 * child window spurs
		 */
		public WindowConfig wSpur = new WindowConfig();
		public boolean showSpurs = false;
		public double spurMarg = 0;
		// <spurs for other diagram>//
		public double smoothingApt = 0;
		public boolean showSmoothedOvl = false;
		public boolean showRelNF = false;
		// unit of the spur values //
		public eUnit spurUnit = eUnit.dBc_p_Hz;
		// </spurs for other diagram>//
		/**
		 * child window statistics
		 */
		public WindowConfig wStat = new WindowConfig();
		// </child window statistics>//
		// </main plot chart>//
		public MainPlotConfig() {
		}
		
		/**
		 * drawOrder and the spur and smoothing fields are not parameters here, so they keep their
		 * field defaults.
		 */
		public MainPlotConfig(ChartConfig chart, WindowConfig wLeg, WindowConfig wDUT, WindowConfig wMark,
				boolean showMark, boolean showMarkVal, WindowConfig wSpur, boolean showSpurs, WindowConfig wStat) {
			this.chart = chart;
			this.wLeg = wLeg;
			this.wDUT = wDUT;
			this.wMark = wMark;
			this.showMark = showMark;
			this.showMarkVal = showMarkVal;
			this.wSpur = wSpur;
			this.showSpurs = showSpurs;
			this.wStat = wStat;
		}
		
	}

	/**
	 * config class for the chart
	 *
	 */
	public static class ChartConfig {
		// <basic configs>//
		/** Title of the chart. */
		public String title = "";
		/** Sets the frequency label. */
		public boolean isFreqLbl = false;
		/**
		 * Background color of the chart.
		 */
		public Color bgClr = Color.WHITE;
		/**
		 * Grid line color.
		 */
		public Color gridClr = Color.BLACK;
		/** Show cross-hair on plot. */
		public boolean showXhair = true;
		// </basic configs>//
		// <font size configs>//
		public String font = "Dialog";
		/** Label font size. Title and axis labels. */
		public int lblFS = 22;
		/** Tick label font size. */
		public int tickFS = 16;
		/** Cross-hair label font size */
		public int xhairFS = 15;
		/** Overlay text font size */
		public int ovlFS = 15;
		// </font size configs>//
		// <scale>//
		public AxisConfig x = new AxisConfig(Lang.get(Lang.Str.PN_XLABEL), eScale.LOG, eUnit.Hz, true, 0.1, 1000000, 1.0);
		/**
		 * The default y range of -200 to 0 fits dBc/Hz. Tab constructors change the label and unit
		 * of this axis but not its range.
		 */
		public AxisConfig y = new AxisConfig(Lang.get(Lang.Str.PN_YLABEL), eScale.LIN, eUnit.dBc_p_Hz, true, -200, 0, 1);
		
		public ChartConfig() {
		}
		
		public ChartConfig(String title, boolean isFreqLbl, Color bgClr, Color gridClr, boolean showXhair, String font,
				int lblFS, int tickFS, int xhairFS, int ovlFS, AxisConfig x, AxisConfig y) {
			this.title = title;
			this.isFreqLbl = isFreqLbl;
			this.bgClr = bgClr;
			this.gridClr = gridClr;
			this.showXhair = showXhair;
			this.font = font;
			this.lblFS = lblFS;
			this.tickFS = tickFS;
			this.xhairFS = xhairFS;
			this.ovlFS = ovlFS;
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * phase monitor settings
	 */
	public static class PhaMonConfig {
		public boolean showLim = true;
		public double tSpan = 1.0;
		
		public PhaMonConfig() {
		}
		
		public PhaMonConfig(boolean showLim, double tSpan) {
			this.showLim = showLim;
			this.tSpan = tSpan;
		}
		
	}

	/**
	 * Configuration class for the settings of the transient plot.
	 */
	public static class TranPlotConfig {
		public boolean stat;
		public boolean autoRg;
		
		public TranPlotConfig() {
		}
		public TranPlotConfig(boolean stat, boolean autoRg) {
			this.stat = stat;
			this.autoRg = autoRg;
		}
		
	}

	/**
	 * Configuration class for the statistic values of the main plot
	 */
	public static class StatConfig {
		/**
		 * parameters for the statistic configuration
		 */
		public double lMark;
		public double uMark;
		
		public StatConfig() {
		}
		
		public StatConfig(double lMark, double uMark) {
			this.lMark = lMark;
			this.uMark = uMark;
		}
	}

	/**
	 * general tab config class for the basic config instances
	 *
	 */
	public static abstract class TabConfig {

	}

	///---	Tab Configs	---///

	/**
	 * config options for the phase noise tab
	 */
	public static class PnConfig extends TabConfig {
		// <signal config>//
		public SigDetConfig sig = new SigDetConfig();
		// </signal config>//
		// <offset> for FFT/CORR//
		/**
		 * config parameters
		 */
		public OffsetConfig off = new OffsetConfig();
		/**
		 * config parameters for advanced measurements
		 */
		public AdvMeasConfig adv = new AdvMeasConfig();
		/**
		 * config for the averages
		 */
		public AvgConfig avg = new AvgConfig();
		/**
		 * config for the supply
		 */
		public SupConfig sup = new SupConfig();
		/**
		 * config for continues measurements
		 */
		public boolean contMeas = false;
		/**
		 * config parameter for autosave
		 */
		public boolean autoSave = false;
		/**
		 * main plot config
		 */
		public MainPlotConfig mnPl = new MainPlotConfig();
		/**
		 * config parameters for the statistic
		 */
		public StatConfig stat = new StatConfig();
		
		/**
		 * Runs after the field initializers and overrides the shared defaults with the phase noise
		 * labels, units, XCORR and a 10 Hz to 1 MHz offset range.
		 */
		public PnConfig() {
			mnPl.chart.x.lbl = Lang.get(Lang.Str.PN_XLABEL);
			mnPl.chart.x.unit = eUnit.Hz;
			mnPl.chart.x.scale = eScale.LOG;
			mnPl.chart.y.lbl = Lang.get(Lang.Str.PN_YLABEL);
			mnPl.chart.y.unit = eUnit.dBc_p_Hz;
			mnPl.chart.y.scale = eScale.LIN;
			adv.refMeas = RefMeas.XCORR;
			off.offFreqMin = 10;
			off.offFreqMax = 1000000;
			adv.ch1.sensIn = 300;
			adv.ch1.sensEx = 1.2;
			adv.ch1.autoSensDet = false;
			adv.ch1.sensIn = 300;
			adv.ch1.sensEx = 1;
			adv.ch1.autoSensDet = false;
		}
		
		/**
		 * Stores every part by reference. The label and unit setup of the no-arg constructor does
		 * not run here.
		 */
		public PnConfig(SigDetConfig sig, OffsetConfig off, AdvMeasConfig adv, AvgConfig avg, SupConfig sup,
				boolean contMeas, boolean autoSave, MainPlotConfig mnPl, StatConfig stat) {
			this.sig = sig;
			this.off = off;
			this.adv = adv;
			this.avg = avg;
			this.sup = sup;
			this.contMeas = contMeas;
			this.autoSave = autoSave;
			this.mnPl = mnPl;
			this.stat = stat;
		}
		
	}

	/**
	 * config options for additive phase noise tab
	 */
	public static class ApnConfig extends TabConfig {
		// <signal config>//
		public SigDetConfig sig = new SigDetConfig();
		// </signal config>//
		// <offset> for FFT/CORR//
		/**
		 * config parameters
		 */
		public OffsetConfig off = new OffsetConfig();
		/**
		 * config parameters for advanced measurements
		 */
		public AdvMeasConfig adv = new AdvMeasConfig();
		/**
		 * config for averages
		 */
		public AvgConfig avg = new AvgConfig();
		/**
		 * config for the supply
		 */
		public SupConfig sup = new SupConfig();
		/**
		 * config for continues measurement
		 */
		public boolean contMeas = false;
		/**
		 * config parameter for autosave
		 */
		public boolean autoSave = false;
		/**
		 * main plot config
		 */
		public MainPlotConfig mnPl = new MainPlotConfig();
		/**
		 * config parameters for the statistical part
		 */
		public StatConfig stat = new StatConfig();
		/**
		 * config parameters for the phase monitor
		 */
		public PhaMonConfig phm = new PhaMonConfig();
		
		/**
		 * Returns whether cross-correlation is enabled.
		 * 
		 * @return true if the reference measurement is XCORR or SINGLE_B
		 * 
		 */
		public boolean xCorr() {
			// get apn config and check if cross core is selected
			return adv.refMeas == RefMeas.XCORR || adv.refMeas == RefMeas.SINGLE_B;
		}
		
		/**
		 * Same setup pattern as PnConfig, with the APN labels. The channel sensitivities keep the
		 * RefChannelConfig defaults.
		 */
		public ApnConfig() {
			mnPl.chart.x.lbl = Lang.get(Lang.Str.APN_XLABEL);
			mnPl.chart.x.unit = eUnit.Hz;
			mnPl.chart.x.scale = eScale.LOG;
			mnPl.chart.y.lbl = Lang.get(Lang.Str.APN_YLABEL);
			mnPl.chart.y.unit = eUnit.dBc_p_Hz;
			mnPl.chart.y.scale = eScale.LIN;
			adv.refMeas = RefMeas.XCORR;
			off.offFreqMin = 10;
			off.offFreqMax = 1000000;
		}

		public ApnConfig(SigDetConfig sig, OffsetConfig off, AdvMeasConfig adv, AvgConfig avg, SupConfig sup,
				boolean contMeas, boolean autoSave, MainPlotConfig mnPl, StatConfig stat, PhaMonConfig phm) {
			this.sig = sig;
			this.off = off;
			this.adv = adv;
			this.avg = avg;
			this.sup = sup;
			this.contMeas = contMeas;
			this.autoSave = autoSave;
			this.mnPl = mnPl;
			this.stat = stat;
			this.phm = phm;
		}
		
	}

	/**
	 * config options for the amplitude noise tab
	 */
	public static class AnATEConfig extends TabConfig {
		// <signal config>//
		public SigDetConfig sig = new SigDetConfig();
		// </signal config>//
		// <offset> for FFT/PFNAFT//
		/**
		 * config parameters
		 */
		public OffsetConfig off = new OffsetConfig();
		/**
		 * config for the averages
		 */
		public AvgConfig avg = new AvgConfig();
		/**
		 * config for the supply
		 */
		public SupConfig sup = new SupConfig();
		/**
		 * config to check if the measurement is continues
		 */
		public boolean contMeas = false;
		/**
		 * config parameter for autosave
		 */
		public boolean autoSave = false;
		/**
		 * main plot config
		 */
		public MainPlotConfig mnPl = new MainPlotConfig();
		
		
		/**
		 * AN has no advanced config, so only the plot and offset defaults are set here.
		 */
		public AnATEConfig() {
			mnPl.chart.x.lbl = Lang.get(Lang.Str.AN_XLABEL);
			mnPl.chart.x.unit = eUnit.Hz;
			mnPl.chart.x.scale = eScale.LOG;
			mnPl.chart.y.lbl = Lang.get(Lang.Str.AN_YLABEL);
			mnPl.chart.y.unit = eUnit.dBc_p_Hz;
			mnPl.chart.y.scale = eScale.LIN;
			off.offFreqMin = 10;
			off.offFreqMax = 1000000;
		}
		
		/**
		 * mnPl is not a parameter and the no-arg body does not run, so the plot keeps the
		 * ChartConfig default labels and units.
		 */
		public AnATEConfig(SigDetConfig sig, OffsetConfig off, AvgConfig avg, SupConfig sup, boolean contMeas,
				boolean autoSave) {
			this.sig = sig;
			this.off = off;
			this.avg = avg;
			this.sup = sup;
			this.contMeas = contMeas;
			this.autoSave = autoSave;
		}
		
	}

	/**
	 * config options for the frequency noise tab
	 */
	public static class FnATEConfig extends TabConfig {
		// <signal config>//
		public SigDetConfig sig = new SigDetConfig();
		// </signal config>//
		/**
		 * config parameters
		 */
		public OffsetConfig off = new OffsetConfig();
		/**
		 * config for the averages
		 */
		public AvgConfig avg = new AvgConfig();
		/**
		 * config for the supply
		 */
		public SupConfig sup = new SupConfig();
		/**
		 * config to check if the measurement is continues
		 */
		public boolean contMeas = false;
		/**
		 * config parameter for autosave
		 */
		public boolean autoSave = false;
		/**
		 * main plot config
		 */
		public MainPlotConfig mnPl = new MainPlotConfig();
		
		public FnATEConfig() {
			mnPl.chart.x.lbl = Lang.get(Lang.Str.FN_XLABEL);
			mnPl.chart.x.unit = eUnit.Hz;
			mnPl.chart.x.scale = eScale.LOG;
			mnPl.chart.y.lbl = Lang.get(Lang.Str.FN_YLABEL);
			mnPl.chart.y.unit = eUnit.dBc_p_Hz;
			mnPl.chart.y.scale = eScale.LIN;
			off.offFreqMin = 10;
			off.offFreqMax = 1000000;
		}
		
		/**
		 * sig is not a parameter, so it keeps a fresh default SigDetConfig, and mnPl keeps the
		 * ChartConfig defaults.
		 */
		public FnATEConfig(OffsetConfig off, AvgConfig avg, SupConfig sup, boolean contMeas, boolean autoSave) {
			this.off = off;
			this.avg = avg;
			this.sup = sup;
			this.contMeas = contMeas;
			this.autoSave = autoSave;
		}
		
	}

	/**
	 * config options for the baseband noise tab
	 */
	public static class BBConfig extends TabConfig {
		/**
		 * config parameters
		 */
		public OffsetConfig off = new OffsetConfig();
		/**
		 * config parameters for advanced measurements
		 */
		public AdvMeasConfig adv = new AdvMeasConfig();
		/**
		 * config for the averages
		 */
		public AvgConfig avg = new AvgConfig();
		/**
		 * config for the supply
		 */
		public SupConfig sup = new SupConfig();
		/**
		 * config to check if the measurement is continues
		 */
		public boolean contMeas = false;
		/**
		 * config parameter for autosave
		 */
		public boolean autoSave = false;
		/**
		 * main plot config
		 */
		public MainPlotConfig mnPl = new MainPlotConfig();
		
		/**
		 * Returns whether cross-correlation is enabled.
		 * 
		 * @return true if the reference measurement is XCORR or SINGLE_B
		 */
		public boolean xCorr() {
			// SINGLE_B also counts as cross-correlation here, the same as in AdvMeasConfig.xCorr.
			return adv.refMeas == RefMeas.XCORR || adv.refMeas == RefMeas.SINGLE_B;
		}
		
		/**
		 * BB uses a log y axis in nV/sqrt(Hz), unlike the dBc/Hz linear axis of the other noise
		 * tabs.
		 */
		public BBConfig() {
			mnPl.chart.x.lbl = Lang.get(Lang.Str.BB_XLABEL);
			mnPl.chart.x.unit = eUnit.Hz;
			mnPl.chart.x.scale = eScale.LOG;
			mnPl.chart.y.lbl = Lang.get(Lang.Str.BB_YLABEL);
			mnPl.chart.y.unit = eUnit.nV_p_sqrt_Hz;
			mnPl.chart.y.scale = eScale.LOG;
			adv.refMeas = RefMeas.XCORR;
			off.offFreqMin = 10;
			off.offFreqMax = 1000000;
		}
		
		public BBConfig(OffsetConfig off, AdvMeasConfig adv, AvgConfig avg, SupConfig sup, boolean contMeas,
				boolean autoSave) {
			this.off = off;
			this.adv = adv;
			this.avg = avg;
			this.sup = sup;
			this.contMeas = contMeas;
			this.autoSave = autoSave;
		}
		
	}

	/**
	 * config options for the transient analyzer tab
	 */
	public static class TranConfig extends TabConfig {

		/**
		 * time fraction for the burst analysis plot
		 */
		public enum TimeSpan {
		    /**
		     * Labels are built once, when the enum is initialized, in the language active at that
		     * moment. A later language change does not update them.
		     */
		    TIME_SPAN_10US(  0, String.format("10.0 %s",  Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    TIME_SPAN_20US(  1, String.format("20.0 %s",  Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    TIME_SPAN_50US(  2, String.format("50.0 %s",  Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    TIME_SPAN_100US( 3, String.format("100.0 %s", Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    TIME_SPAN_200US( 4, String.format("200.0 %s", Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    TIME_SPAN_500US( 5, String.format("500.0 %s", Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    TIME_SPAN_1MS(   6, String.format("1.0 %s",   Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    TIME_SPAN_2MS(   7, String.format("2.0 %s",   Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    TIME_SPAN_5MS(   8, String.format("5.0 %s",   Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    TIME_SPAN_10MS(  9, String.format("10.0 %s",  Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    TIME_SPAN_20MS( 10, String.format("20.0 %s",  Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    TIME_SPAN_50MS( 11, String.format("50.0 %s",  Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    TIME_SPAN_100MS(12, String.format("100.0 %s", Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    TIME_SPAN_200MS(13, String.format("200.0 %s", Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    TIME_SPAN_500MS(14, String.format("500.0 %s", Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    TIME_SPAN_1S(   15, String.format("1.0 %s",   Lang.get(Lang.Str.UNIT_SECOND))),
		    TIME_SPAN_10S(  16, String.format("10.0 %s",  Lang.get(Lang.Str.UNIT_SECOND))),
		    TIME_SPAN_30S(  17, String.format("30.0 %s",  Lang.get(Lang.Str.UNIT_SECOND))),
		    TIME_SPAN_1M(   18, String.format("1.0 %s",   Lang.get(Lang.Str.UNIT_MINUTE)));

		    private final int index;

		    private final String label;

			/**
			 * Constructor for the timespan enum.
			 * @param index		value for indexing
			 * @param label		string that represent the enum element
			 */
		    private TimeSpan(int index, String label) {
		        this.index = index;
		        this.label = label;
		    }

		    /**
		     * Method returning the index value of the enum
		     * 
		     * @return returns the index value of the enum
		     */
		    public int getIndex() { return this.index; }

		    /**
		     * Method returning the string representing the enum
		     * 
		     * @return the given string representation of the enum
		     */
		    public String getLabel() { return this.label; }

		    /**
		     * Method returning the enum object of the given index
		     * 
		     * @param i		the index of the searched enum
		     * @return		the enum element corresponds to the given index
		     */
			public static TimeSpan fromIndex(int i) {
		        // Indices run from 0 to 18 in declaration order, so a lookup by index matches a
		        // lookup by ordinal.
		        for (TimeSpan t : values()) {
		            if (t.getIndex() == i)
		                return t;
		        }
		        // An unknown index throws instead of returning null, so callers passing stored
		        // indices must handle the exception.
		        throw new IllegalArgumentException("Invalid TimeSpan Index: " + i);
		    }

		    /**
		     * Method returning the enum object of the given string
		     * 
		     * @param s		the string of the searched enum
		     * @return		the enum element corresponds to the given string
		     */
		    public static TimeSpan fromString(String s) {
		    	 // Matches on the localized label. A label saved under another language will not
		    	 // match and throws.
		    	 for (TimeSpan t : values()) {
		            if (t.getLabel().equals(s))
		            	 return t;
		         }
		         throw new IllegalArgumentException("Invalid TimeSpan: " + s);
		    }
		}

		/**
		 * time resolution for the burst analysis plot
		 */
		public enum TimeResolution {
		    /**
		     * Indices 0 to 20 follow declaration order, and the label strings, like TimeSpan's,
		     * depend on the language at initialization.
		     */
		    RESOLUTION_32NS( 0,  String.format("32.0 %s",  Lang.get(Lang.Str.UNIT_NANOSECOND))),
		    RESOLUTION_64NS( 1,  String.format("64.0 %s",  Lang.get(Lang.Str.UNIT_NANOSECOND))),
		    RESOLUTION_128NS(2,  String.format("128.0 %s", Lang.get(Lang.Str.UNIT_NANOSECOND))),
		    RESOLUTION_256NS(3,  String.format("256.0 %s", Lang.get(Lang.Str.UNIT_NANOSECOND))),
		    RESOLUTION_512NS(4,  String.format("512.0 %s", Lang.get(Lang.Str.UNIT_NANOSECOND))),
		    RESOLUTION_1US(  5,  String.format("1.0 %s",   Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    RESOLUTION_2US(  6,  String.format("2.0 %s",   Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    RESOLUTION_5US(  7,  String.format("5.0 %s",   Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    RESOLUTION_10US( 8,  String.format("10.0 %s",  Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    RESOLUTION_20US( 9,  String.format("20.0 %s",  Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    RESOLUTION_50US( 10, String.format("50.0 %s",  Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    RESOLUTION_100US(11, String.format("100.0 %s", Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    RESOLUTION_200US(12, String.format("200.0 %s", Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    RESOLUTION_500US(13, String.format("500.0 %s", Lang.get(Lang.Str.UNIT_MICROSECOND))),
		    RESOLUTION_1MS(  14, String.format("1.0 %s",   Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    RESOLUTION_2MS(  15, String.format("2.0 %s",   Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    RESOLUTION_5MS(  16, String.format("5.0 %s",   Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    RESOLUTION_10MS( 17, String.format("10.0 %s",  Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    RESOLUTION_20MS( 18, String.format("20.0 %s",  Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    RESOLUTION_50MS( 19, String.format("50.0 %s",  Lang.get(Lang.Str.UNIT_MILLISECOND))),
		    RESOLUTION_100MS(20, String.format("100.0 %s", Lang.get(Lang.Str.UNIT_MILLISECOND)));

		    private final int index;

		    private final String label;

			/**
			 * Constructor for the time resolution element.
			 * @param index		value for indexing
			 * @param label		string that represent the enum element
			 */
			private TimeResolution(int index, String label) {
				this.index = index;
				this.label = label;
			}

			/**
			 * Method returning the index value of the enum
			 * 
			 * @return returns the index value of the enum
			 */
			public int getIndex() { return this.index; }

			/**
			 * Method returning the string representing the enum
			 * 
			 * @return the given string representation of the enum
			 */
			public String getLabel() { return this.label; }

			/**
			 * Method returning the enum object of the given index
			 * 
			 * @param i		the index of the searched enum
			 * @return		the enum element corresponds to the given index
			 */
			public static TimeResolution fromIndex(int i) {
				for (TimeResolution r : values()) {
					if (r.getIndex() == i)
						return r;
				}
				// An unknown index throws IllegalArgumentException rather than returning null.
				throw new IllegalArgumentException("Invalid TimeResolution Index: " + i);
			}

			/**
			 * Method returning the enum object of the given string
			 * 
			 * @param s		the string of the searched enum
			 * @return		the enum element corresponds to the given string
			 */
			public static TimeResolution fromString(String s) {
				 for (TimeResolution r : values()) {
					 if (r.getLabel().equals(s))
						 return r;
				 }
				 throw new IllegalArgumentException("Invalid TimeResolution: " + s);
			}
		}


		/**
		 * frequency span for the transient analysis plot
		 */
		public enum NarrowBandFrequencySpan {
			/**
			 * Spans are ordered by index, not by size. Index 0 is the widest span and index 3 the
			 * narrowest.
			 */
			FREQUENCY_SPAN_80MHZ(  0,   String.format("80 %s",   Lang.get(Lang.Str.UNIT_MHZ))),
			FREQUENCY_SPAN_50MHZ(  1,   String.format("50 %s",   Lang.get(Lang.Str.UNIT_MHZ))),
			FREQUENCY_SPAN_1_25MHZ(2,   String.format("1.25 %s", Lang.get(Lang.Str.UNIT_MHZ))),
			FREQUENCY_SPAN_200KHZ( 3,   String.format("200 %s",  Lang.get(Lang.Str.UNIT_KHZ)));

			private final int index;

			private final String label;

			/**
			 * Constructor for the narrow band field.
			 * @param index		value for indexing
			 * @param label		string that represent the enum element
			 */
			private NarrowBandFrequencySpan(int index, String label) {
				this.index = index;
				this.label = label;
			}

			/**
			 * Method returning the index value of the enum
			 * 
			 * @return returns the index value of the enum
			 */
			public int getIndex() { return this.index; }

			/**
			 * Method returning the string representing the enum
			 * 
			 * @return the given string representation of the enum
			 */
			public String getLabel() { return this.label; }

			/**
			 * Method returning the enum object of the given index
			 * 
			 * @param i		the index of the searched enum
			 * @return		the enum element corresponds to the given index
			 */
			public static NarrowBandFrequencySpan fromIndex(int i) {
				for (NarrowBandFrequencySpan f : values()) {
					if (f.getIndex() == i)
						return f;
				}
				// An unknown index throws IllegalArgumentException rather than returning null.
				throw new IllegalArgumentException("Invalid Frequency Span Index: " + i);
			}

			/**
			 * Method returning the enum object of the given string
			 * 
			 * @param s		the string of the searched enum
			 * @return		the enum element corresponds to the given string
			 */
			public static NarrowBandFrequencySpan fromString(String s) {
				 for (NarrowBandFrequencySpan f : values()) {
					 if (f.getLabel().equals(s))
						 return f;
				 }
				 throw new IllegalArgumentException("Invalid Frequency Span: " + s);
			}
		}

		/**
		 * supply configuration
		 */
		public SupConfig sup = new SupConfig();
		/**
		 * time range for the burst analyzer
		 */
		public TimeSpan timeSpan = TimeSpan.TIME_SPAN_1MS;
		/**
		 * Resolution of the burst analyzer
		 */
		public TimeResolution timeResolution = TimeResolution.RESOLUTION_1US;
		/**
		 * Video bandwidth
		 */
		public VideoBandwidth videoBandwidth = VideoBandwidth.NONE;
		/**
		 * Channels for the burst measurement
		 */
		public ChanSel channelSelection = ChanSel.WB_FREQ_NB_FREQ;
		/**
		 * Frequency Range of the wide band transient measurement.
		 */
		public WideBandRange2 wideBandFrequencyRange = WideBandRange2.ALG3A_5M_100M;
		/**
		 * Center frequency of the narrow band transient measurement.
		 */
		public double narrowBandCenterFrequency = 1e8;
		/**
		 * Frequency Span of the narrow band transient frequency.
		 */
		public NarrowBandFrequencySpan narrowBandFrequencySpan = NarrowBandFrequencySpan.FREQUENCY_SPAN_80MHZ;
		/**
		 * Phase offset.
		 */
		public double narrowBandPhaseCorrection = 0;
		/**
		 * Enables or disables the phase correction.
		 */
		public boolean narrowBandAutoPhaseCorrection = false;
		/**
		 * Trigger method.
		 */
		public TriggerSource2 triggerSource = TriggerSource2.NO_TRIGGER;
		/**
		 * Single or repeat run.
		 */
		public TriggerRepeat triggerRepeat = TriggerRepeat.SINGLE;
		/**
		 * Trigger Type.
		 */
		public TriggerType2 triggerType = TriggerType2.POSITIVE;
		/**
		 * Trigger level.
		 */
		public double triggerLevel = 1000;
		/**
		 * Trigger hysteresis.
		 */
		public double triggerHysteresis = 1e-3;
		/**
		 * Enables or disables the auto range for the WB frequency channel.
		 */
		public boolean wbFrequencyAutoRangeEnabled;
		/**
		 * Enables or disables the auto range for the NB frequency channel.
		 */
		public boolean nbFrequencyAutoRangeEnabled;
		/**
		 * Enables or disables the auto range for the NB power channel.
		 */
		public boolean nbPowerAutoRangeEnabled;
		/**
		 * Enables or disables the auto range for the NB phase channel.
		 */
		public boolean nbPhaseAutoRangeEnabled;
		/**
		 * Enables or disables phase unwrapping.
		 */
		public boolean nbPhaseUnwrappingEnabled;
		// <misc>//
		/**
		 * burst analyzer specific config
		 */
		public MainPlotConfig burstAnalysisPlot = new MainPlotConfig();
		/**
		 * bursth limits
		 */
		public double burstAnalysisLowerMarker = 0;
		/**
		 * The lower and upper burst markers default to 0 and 5. No ordering is enforced between
		 * them.
		 */
		public double burstAnalysisUpperMarker = 5;
		// </misc>//
	}

	/**
	 * time stability config options
	 */
	public static class StabConfig extends TabConfig {
		/**
		 * Signal detection configuration
		 */
		public SigDetConfig sig = new SigDetConfig();
		/**
		 * config parameter for ext. Ref. check
		 */
		public boolean extRef = false;
		
		public StabConfig() {
		}
		
		public StabConfig(SigDetConfig sig, boolean extRef) {
			this.sig = sig;
			this.extRef = extRef;
		}
	}

	/**
	 * config options for the vco characterization
	 */
	public static class VCOConfig extends TabConfig {
		/**
		 * Signal detection configuration
		 */
		public SigDetConfig sig = new SigDetConfig();
		//config parameters for vco
		/**
		 * DUT type selector
		 */
		public DUTType dutT = DUTType.VCO;
		/**
		 * Unit selector
		 */
    	public VCOUnit unitT = VCOUnit.MHZ;
    	/**
    	 * config for the supplies for vco
    	 */
    	public VcoSupConfig sup = new VcoSupConfig();
    	/**
    	 * number of tuning points
    	 */
    	public int nTune = 10;
    	/**
    	 * config to check the frequency in the tab
    	 */
    	public boolean statFreq = true;
    	/**
    	 * config parameter for Kvco
    	 */
    	public boolean statKvco = true;
    	/**
    	 * config parameter to check for the current
    	 */
    	public boolean statCurr = true;
    	/**
    	 * config parameter to check the rf power
    	 */
    	public boolean statPwr = true;
    	/**
    	 * config parameter to check for the push
    	 */
    	public boolean statPush = true;
    	/**
    	 * config parameter for the phase noise
    	 */
    	public boolean statPhN = true;
    	/**
    	 * config parameter for different frequency offsets
    	 */
    	public double[] freqOff = new double[8];
    	/**
    	 * config parameter for continuos measurement
    	 */
    	public boolean contMeas = false;
    	/**
    	 * config parameter for the voltage markers
    	 */
    	public List<Double> voltMrks = new ArrayList<Double>(Arrays.asList(0.0));
    	/**
    	 * config for the frequency markers
    	 */
    	public List<Double> freqMrks = new ArrayList<Double>(Arrays.asList(0.0));
    	
    	/**
    	 * All fields keep their initializers. freqOff holds eight zero offsets, and each marker
    	 * list holds a single 0.0.
    	 */
    	public VCOConfig() {
		}
		
    	public VCOConfig(SigDetConfig sig, DUTType dutT, VCOUnit unitT, VcoSupConfig sup, int nTune, boolean statFreq,
				boolean statKvco, boolean statCurr, boolean statPwr, boolean statPush, boolean statPhN,
				double[] freqOff, boolean contMeas, Double[] voltMarkers, Double[] freqMarkers) {
			this.sig = sig;
			this.dutT = dutT;
			this.unitT = unitT;
			this.sup = sup;
			this.nTune = nTune;
			this.statFreq = statFreq;
			this.statKvco = statKvco;
			this.statCurr = statCurr;
			this.statPwr = statPwr;
			this.statPush = statPush;
			this.statPhN = statPhN;
			this.freqOff = freqOff;
			this.contMeas = contMeas;
			// Arrays.asList returns a fixed-size list backed by the given array. add or remove on
			// these lists throws UnsupportedOperationException, and a null array throws
			// NullPointerException.
			this.voltMrks = Arrays.asList(voltMarkers);
			this.freqMrks = Arrays.asList(freqMarkers);
		}
	}

	/**
	 * config options for the Spetcrum monitoring configuration
	 */
	public static class SpecConfig extends TabConfig {		

		/**
		 *  Starting frequency in Hz.
		 */
		public double startFreq = 2e9;
		
		/**
		 * Stopping frequency in Hz.
		 */
		public double stopFreq = 10e9;
		
		/**
		 *  Center frequency in Hz.
		 */
		public double centFreq = 6e9;
		
		/**
		 * Frequency span in Hz.
		 */
		public double spanFreq = 4e9;
		
		/**
		 * Reference level.
		 */
		public double refLvl = 0;
		
		/**
		 * Division factor.
		 */
		public double divFctr = 10;
		
		/**
		 * Number of divisions vertical.
		 */
		public double nDiv = 10;
		
		/**
		 * Markers
		 */
		public ArrayList<Marker> mrks = new ArrayList<Marker>(Arrays.asList(new Marker(),new Marker(),new Marker(),new Marker()));
		/**
		 * Four delta markers, one for each entry in mrks. The two lists are created with the same
		 * size.
		 */
		public ArrayList<Marker> mrkDeltas = new ArrayList<Marker>(Arrays.asList(new Marker(),new Marker(),new Marker(),new Marker()));
		/**
		 * Use auto resolution bandwith.
		 */
		public boolean autoRbw = false;
		
		/**
		 * Resolution bandwidth.
		 */
		public double rbw = 1000;
		
		/**
		 * Use auto video bandwith.
		 */
		public boolean autoVbw = false;
		
		/**
		 * Video bandwidth.
		 */
		public double vbw =1000;
		
		/**
		 * Averaging mode.
		 */
		public SpecManager2.AveragingMode avgMode = SpecManager2.AveragingMode.NO_AVERAGING;
		
		/**
		 * Number of iterations for averaging.
		 */
		public int nIter = 1;
		
	}

	/**
	 * enum for the master to update configs
	 */
	public static enum GuiUpdate {
		/**
		 * Keys the GUI uses to choose which part to refresh after a config change. ALL is a single
		 * key of its own.
		 */
		FREQUENCY,
		AUTOFREQ,
		FREQ_SEARCH_RANGE,
		REF_SENSITIVITY,
		REF_AUTOSENS,
		PLOT,
		DEVICE,
		ALL,
		OFFSET_RANGE,
		BEAT_POWER,
		PLOT_TAB,
		MEAS_SELECTION,
		TAB_AVAILABILITY,
		PULSED,
		PULSED_FORCED,
		CONFIG_BUTTON,
		CONFIG_BUTTON_UPDATE,
		EXT_REF, START_BUTTON,
		SUPPLY,
		REF_SELECTION,
		REF_TUNERANGE;
	}

	/**
	 * Enum to link the custom name ID from the config names to keep
	 * backwards-compatibility.
	 * 
	 */
	public enum plotWindows {
		/**
		 * The string IDs are what gets stored in config files. Renaming a constant is harmless,
		 * but changing an ID breaks lookup of configs already saved.
		 */
		LEGEND("legend"), DUT_INFO("dutInfo"), MARKERS("markers"), SPURS("spurs"), STATISTICS("statistics");

		/** Title of the given Window */
		String name;
		/**
		 * Filled once in the static block below, after all constants exist.
		 */
		private static Map<String, plotWindows> EnumByString = new HashMap<>();

		/** Fills the lookup map from name ID to enum element. */
		static {
			for(plotWindows window : values()) {
				// Uses the overridden toString, so the keys are the lowercase IDs such as
				// "dutInfo", not the constant names.
				EnumByString.put(window.toString(), window);
			}
		}

		plotWindows(String name) {
			this.name = name;
		}

		/**
		 * Returns the given name ID.
		 * 
		 * @return Title of given Window
		 */
		@Override
		public String toString() {
			return this.name;
		}

		/**
		 * Method returning the enum object of the given string
		 * 
		 * @param s		the string of the searched enum
		 * @return		the enum element corresponds to the given string
		 */
		public static plotWindows getEnumByString(String s) {
			// Returns null for an ID not in the map, including a constant name such as "LEGEND".
			return EnumByString.get(s);
		}
	}
}
