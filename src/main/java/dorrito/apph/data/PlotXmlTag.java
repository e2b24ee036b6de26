/*
 * Maps the key strings of a plot XML document to enum constants, each of which carries a default
 * value. Each PlotTags constant pairs a key string, which toString returns, with a defaultValue
 * string. A static map is built once from all constants, so getTagByString can turn a parsed key
 * back into its constant and falls back to NONE for undeclared keys. Comments group the constants
 * into sections for the document header, tabs, spectrum, transient, stability and VCO settings,
 * their data blocks, and spur entries.
 */
package dorrito.apph.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no state of its own and serves only as the enclosing type for PlotTags.
 */
public class PlotXmlTag {
	/**
	 * Declaration order matters for lookup: when two constants share a key, the one declared later
	 * replaces the earlier one in the lookup map.
	 */
	public enum PlotTags {
		// top
		ENCODING("UTF-8", ""), XML_VERSION("1.0", ""), DT("dt", ""), SERIAL_ENCODING("binary.base64", ""), 
		INDEX("index", "0"), 
		// tab
		TAB("tab", ""), TAB_LIST("tabList", ""), PLOT_DATASET_VERSION("60", ""), TRAN_DATASET_VERSION("10", ""), STAB_DATASET_VERSION("10", ""),
		SPEC_DATASET_VERSION("10", ""), VCO_DATASET_VERSION("10", ""), XML_PLOTDATA("xmlPlotdata", ""), VERSION("version", "0"), TITLE("title", ""),
		SHOW_LEGEND("showLegend", "false"), SHOW_MARKER_LIST("showMarkerList", "false"),
		SHOW_SPUR_LIST("showSpurList", "false"), SHOW_STATISTICS("showStatistics", "false"), SHOW_BASIC_INFO("showBasicInfo", "false"),
		/**
		 * MEAS_TYPE and TYPE share the key "type". Because TYPE is declared later,
		 * getTagByString("type") yields TYPE, and MEAS_TYPE can be reached only by direct
		 * reference.
		 */
		TIME_STAMP("timeStamp", "0"), SHOW("show", "true"), MEAS_TYPE("type", ""), TYPE("type", ""), DATA_NAME("dataName", ""),
		DEV_SERIAL("devSerial", "-"), DEV_DESC("devDesc", "unknown device"), DEV_FW("devFW", "-"), GUI_V("guiV", "-"),
		MEASUREMENT_TIME("measurementTime", "-1"),
		// spec
		OFFSET_LOW("lowerOffset", "10"), OFFSET_UP("upperOffset", "100e6"), 
		// other spec
		SAMP_RES("samplingResolution", ""), SAMP_RES_FACT_N("samplingResolutionFactor%d", "1"),
		FREQ_RANGE("frequencyRange", "AUTO"), MANUAL_FREQ("manualFrequency", "1e6"), REF_MODE("reference", "Internal References - Standard"),
		// VCO
		CHAN_1("channel1", ""), CHAN_2("channel2", ""), SENS_EX("sensitivityExternal", "1"),
		// VCO Channel
		TR_LOW("tuneRangeLower", "0"), TR_UP("tuneRangeUpper", "3"),
		// other VCO
		SUP_1("supply1", ""), SUP_2("supply2", ""), DUT_TUNE("DUTTune", ""), SUP_STATUS("supplyStatus", "false"),
		// VCO Supply
		SUP_VOLTAGE("supplyVoltage", "0"), SUP_CURRENT("supplyCurrent", "0"),
		// spec
		X_AXIS("xAxis", ""), X_UNIT("xUnit", "Hz"), X_LABEL("xLabel", "Offset Frequency [Hz]"), 
		X_SCALE("xScale", "LOG"), X_RANGE("xRange", ""), X_AUTO_RANGE("xAutoRange", "true"), 
		X_RANGE_MIN("xRangeMin", "1e0"), X_RANGE_MAX("xRangeMax", "10e6"), Y_AXIS("yAxis", ""), 
		Y_UNIT("yUnit", "dBc_p_Hz"), Y_LABEL("yLabel", "SSB Phase Noise [dBc/Hz]"), Y_SCALE("yScale", "LIN"), 
		Y_RANGE("yRange", ""), Y_AUTO_RANGE("yAutoRange", "true"), Y_RANGE_MIN("yRangeMin", "-200"), Y_RANGE_MAX("yRangeMax", "0"),
		SPUR_UNIT("spurUnit", "Hz"),
		// spec Dataset list
		PLOT_DATASET_LIST("plotDatasetList", ""), PLOT_DATASET("plotDataset", ""), 
		// spec Dataset
		DATA_COLOR("dataColor", ""), COLOR("color", "0"), CARRIER_FREQUENCY("carrierFrequency", "0"), 
		POWER("power", "0"), IF_GAIN("ifGain", "0"), F_BW("fBW", "0"), N_AVER("nAver", "0"), N_CORR("nCorr", "0"), SHOW_SPUR("showSpur", "true"), 
		SPUR_MARGIN("spurMargin", "0"), SMOOTHING_APERTURE("smoothingAperture", "0"), 
		SCALE_FACTOR_IN_DB("scaleFactorInDB", "0"),
		K_PHI_A("kPhiA", "0"), K_PHI_B("kPhiB", "0"), SENS_A("sensA", "0"), SENS_B("sensB", "0"),
		PULSED("pulsed", "false"), PULSE_RATE("pulseRate", "0"), DUTY_CYCLE("dutyCycle", "0"),
		REF("ref", "NONE"),
		// tran
		ENABLE_WB("enableWb", "TRUE"), ENABLE_NB("enableNb", "FALSE"), 
        AUTO_WB_FREQ_RANGE("autoWbFreqRange", "FALSE"), AUTO_NB_FREQ_RANGE("autoNbFreqRange", "FALSE"), 
        AUTO_NB_POWER_RANGE("autoNbPowerRange", "FALSE"), AUTO_NB_PHASE_RANGE("autoNbPhaseRange", "FALSE"), 
        AUTO_PHASE_CORR("autoPhaseCorr", "FALSE"),
        ENABLE_WB_FREQ("enableWbFreq", "TRUE"), ENABLE_NB_FREQ("enableNbFreq", "TRUE"), 
        ENABLE_NB_POWER("enableNbPower", "TRUE"), ENABLE_NB_PHASE("enableNbPhase", "TRUE"),
        LO("LO", "0"),
		WB_N("wbN", "0"), WB_TIME_SPAN("wbTimeSpan", "0"), WB_TIME_DIV("wbTimeDiv", "0"), WB_REAL_SPAN("wbRealSpan", "0"), 
        WB_DIV("wbDiv", "0"), WB_MUX_DIV("wbMuxDiv", "0"), WB_RANGE("wbRange", "0"),
		NB_N("nbN", "0"), NB_TIME_SPAN("nbTimeSpan", "0"), NB_TIME_DIV("nbTimeDiv", "0"), NB_BASE_FREQ("nbBaseFreq", "0"), NB_FREQ_SPAN("nbFreqSpan", "0"), NB_FREQ_CENTER("nbFreqCenter", "0"), 
        NB_PHASE_REF("nbPhaseRef", "0"), NB_DIV("nbDiv", "0"), NB_SPAN("nbSpan", "0"), NB_PRESCALER("nbPrescaler", "0"), NB_FREQ_SPAN_FILTER("nbFreqSpanFilter", "0"),
		TRIGGERED("triggered", "0"), TRIGGER_OFFSET("triggerOffset", "0"), TRIGGER_HYST("triggerHysteresis", "0"), TRIGGER_LEVEL1("triggerLevel1", "0"), TRIGGER_LEVEL2("triggerLevel2", "0"),
		TRIGGER_REPEAT("triggerRepeating", "CONTINUOUS"), TRIGGER_TYPE("triggerType", "0"), TRIGGER_SRC("triggerSource", "0"),
		VIDEO_BW("videoBW", "NONE"), VIDEO_FILTER_DELAY("videoFilterDelay", "0"),
		//tran Data
		WB_FREQ_DATA("wbFreqData", ""), NB_FREQ_DATA("nbFreqData", ""), NB_POWER_DATA("nbPowerData", ""), NB_PHASE_DATA("nbPhaseData", ""), CONSTELL_DATA("constellData", ""),
		
		// stab
		PREAMP("preamp", "TRUE"), ENABLE_FILTER("filter", "TRUE"), DDC("ddc", "FALSE"), EXT_REF("extRef", "FALSE"),
		SHOW_ADEV_PN("showAdevPn", "FALSE"), F_DUT("fDut", "0"), F_IFADC("fIFADC", "100e3"), F_IFCOUNT("fIFCounter", "20e3"),
		GATE_TIME("gateTime", "10e-3"), MEAS_TIME("timeStabMeasTime", "20"),

		// stab data
		ADEV_TSTAB_DATA("adevTStabData", ""), ADEV_PN_DATA("adevPnData", ""), TIME_1_DATA("time1Data", ""), TIME_2_DATA("time2Data", ""),
		
		// data
		DATA_TEMP("dataTemp", ""), DATA_SIZE("dataSize", "0"), SPUR_LIST("spurList", "0"), SPUR("spur", ""), 
		// Spur
		FREQ("freq", "0"), THRESH("thresh", "0"), REP_VALUE("repValue", "0"), DBCPHZ_VAL("dBcpHzVal", "0"), DBC_VAL("dBcVal", "0"), DBCPHZ_TEMP("dBcpHzTemp", "0"),
		// Shadow XML
		SHOW_SHADOW("showShadow", "false"), SHADOW_SIZE("shadowSize", "0"), SHADOW_TRACE_DATA("shadowTraceData", ""),
		
		/**
		 * NONE has an empty key, so the map also returns it for an empty string, and
		 * getTagByString falls back to it for unknown keys.
		 */
		NONE("", "");
		/**
		 * The key string is private and reached through toString, which is also what the lookup
		 * map is keyed on.
		 */
		private final String tag;
		/**
		 * Stored as text even for numeric and boolean settings, such as "100e6" or "TRUE".
		 */
		public final String defaultValue;
		private PlotTags(String tag, String defaultValue) {
			this.tag=tag;
			this.defaultValue=defaultValue;
		}
		@Override
		public String toString() {
			return tag;
		}
		/**
		 * Filled by the static block below. In an enum, static initializers run after all
		 * constants are created, so values() is complete here. The map is private and written only
		 * during class initialization.
		 */
		private static Map<String, PlotTags> TagByString = new HashMap<String, PlotTags>();
		static{
			for(PlotTags tg : PlotTags.values()){
				TagByString.put(tg.toString(), tg);
			}
		}
		/**
		 * Returns the constant whose key equals s, or NONE when nothing matches. A null s also
		 * yields NONE, because HashMap allows a null key and no constant is stored under one.
		 */
		public static PlotTags getTagByString(String s){
			PlotTags result=TagByString.get(s);
			if(result!=null){
				return result;
			}else{
				// result==null
				return PlotTags.NONE; 
			}
		}
	}
}
