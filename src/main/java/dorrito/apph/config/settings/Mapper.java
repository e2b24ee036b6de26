/*
 * Converts the application's nested settings objects to and from a hierarchical night-config tree:
 * the nested class To writes and the nested class From reads. Each To method builds a fresh
 * sub-config with createSubConfig, fills it with values (recursing for axes, windows, supplies and
 * channels), then attaches it to its parent under one key. Each From method reads leaf values from
 * the config it is given by dotted paths built with getSubKey, and assigns them into settings
 * objects that already exist. The two sides share key names only by repeating the same string
 * literals, so a key renamed on one side must be renamed on the other.
 */
package dorrito.apph.config.settings;

import dorrito.apph.config.Config;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.data.ISample;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.gui.signalfeedback.SignalPanel;
import dorrito.apph.conn.APDevice;

import com.electronwill.nightconfig.core.CommentedConfig;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

final class Mapper {

    /**
     * Joins two path segments with a dot, which night-config treats as a step into a nested table.
     * For example, getSubKey("mainPlot", "legend") gives "mainPlot.legend", and a second call with
     * "visible" gives "mainPlot.legend.visible". A segment that itself contains a dot adds a
     * further level of nesting.
     */
    private static String getSubKey(String parentKey, String subKey) {
        return String.format("%s.%s", parentKey, subKey);
    }

    /**
     * Parses a "#rrggbb" string by taking characters 1–2, 3–4 and 5–6 as hexadecimal red, green
     * and blue; for example, "#ff8000" gives (255, 128, 0). Character 0 is skipped without a check
     * and anything after index 6 is ignored. A string shorter than seven characters throws
     * StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException. The result
     * is always fully opaque.
     */
    private static Color stringToColor(String text) {
        return new Color(
                Integer.parseInt(text.substring(1, 3), 16),
                Integer.parseInt(text.substring(3, 5), 16),
                Integer.parseInt(text.substring(5, 7), 16));
    }

    /**
     * Inverse of stringToColor: each channel becomes two lowercase hex digits, so Color(255, 128,
     * 0) gives "#ff8000" and Color(0, 10, 5) gives "#000a05". Alpha is not written, so a
     * translucent color reads back opaque.
     */
    private static String colorToString(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(),
                color.getBlue());
    }

    /**
     * Writers. Each method creates its child from the config it receives and fills it completely
     * before attaching it with config.set, which replaces any value already under that key. Public
     * methods use a fixed key for their section; private helpers take the key from the caller, so
     * one helper can fill several sibling tables.
     */
    public static final class To {

        /**
         * Stores one supply's status, voltage and current under subKey; supplyTypeConfig reads
         * them back with the same three keys.
         */
        private static void supplyTypeSettings(CommentedConfig config,
                String subKey, Config.SupTypConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            sub.set("status", settings.stat);
            sub.set("voltage", settings.volt);
            sub.set("current", settings.curr);
            config.set(subKey, sub);
        }

        /**
         * Same shape as supplyTypeSettings except the second and third values are a lower and an
         * upper voltage, so this table must be read with dutVcoSupplyTypeConfig, not
         * supplyTypeConfig.
         */
        private static void dutVcoSupplyTypeSettings(CommentedConfig config,
                String subKey, Config.DutVcoSupConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            sub.set("status", settings.stat);
            sub.set("lowerVoltage", settings.lowVolt);
            sub.set("upperVoltage", settings.upVolt);
            config.set(subKey, sub);
        }

        /**
         * Reads through accessor methods rather than fields; loConfig restores the values with
         * setActive, setFreqValue and setPowerValue.
         */
        private static void loSettings(CommentedConfig config, String subKey,
                Config.LOConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            sub.set("active", settings.isAcitve());
            sub.set("frequency", settings.getFreqValue());
            sub.set("power", settings.getPowerValue());
            config.set(subKey, sub);
        }

        /**
         * Writes the chart values, with colors as hex strings and the two axes as nested tables
         * "axisX" and "axisY" inside the chart table. A reader reaches them as, for example,
         * mainPlot.chart.axisX.label, which is why chartConfig adds the "chart" segment itself.
         */
        private static void chartSettings(CommentedConfig config, String subKey,
                Config.ChartConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            sub.set("title", settings.title);
            sub.set("legendLabelShowsFrequency", settings.isFreqLbl);
            sub.set("showCrosshair", settings.showXhair);
            sub.set("colorBackground", colorToString(settings.bgClr));
            sub.set("colorGrid", colorToString(settings.gridClr));
            sub.set("font", settings.font);
            sub.set("labelFontSize", settings.lblFS);
            sub.set("tickFontSize", settings.tickFS);
            sub.set("crosshairFontSize", settings.xhairFS);
            sub.set("overlayFontSize", settings.ovlFS);
            // Axis Config
            axisSettings(sub, "axisX", settings.x);
            axisSettings(sub, "axisY", settings.y);
            config.set(subKey, sub);
        }

        private static void windowSettings(CommentedConfig config, String subKey,
                Config.WindowConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            sub.set("visible", settings.vis);
            sub.set("x", settings.x);
            sub.set("y", settings.y);
            config.set(subKey, sub);
        }

        private static void referenceChannelSettings(CommentedConfig config,
                String subKey, Config.RefChannelConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            sub.set("internalTuningSensitivity", settings.sensIn);
            sub.set("externalTuningSensitivity", settings.sensEx);
            sub.set("autoSensitivityDetectionEnabled", settings.autoSensDet);
            sub.set("lowerTuneRangeVoltage", settings.lTRg);
            sub.set("upperTuneRangeVoltage", settings.uTRg);
            config.set(subKey, sub);
        }

        /**
         * Unit and scale are stored as the enum values; axisConfig reads them back as strings
         * through valueOf, so the file must hold the constant names.
         */
        private static void axisSettings(CommentedConfig config, String subKey,
                Config.AxisConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            sub.set("autoRange", settings.autoRg);
            sub.set("label", settings.lbl);
            sub.set("rangeMinimum", settings.rgMin);
            sub.set("rangeMaximum", settings.rgMax);
            sub.set("unit", settings.unit);
            sub.set("scale", settings.scale);
            sub.set("tickInterval", settings.tickItv);
            config.set(subKey, sub);
        }

        public static void statisticsSettings(CommentedConfig config,
                Config.StatConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            sub.set("lowerMarker", settings.lMark);
            sub.set("upperMarker", settings.uMark);
            config.set("statistics", sub);
        }

        public static void phaseMonitoringSettings(CommentedConfig config,
                Config.PhaMonConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            sub.set("showLimits", settings.showLim);
            sub.set("timeSpan", settings.tSpan);
            config.set("phaseMonitoring", sub);
        }

        public static void signalDetectionSettings(CommentedConfig config,
                Config.SigDetConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            sub.set("frequencyRange", settings.freqRg);
            sub.set("frequencyManual", settings.manFreq);
            sub.set("pulsedEnabled", settings.plsEn);
            sub.set("dutyCycle", settings.dc);
            sub.set("pulseRate", settings.plsRt);
            config.set("signalDetection", sub);
        }

        public static void offsetSettings(CommentedConfig config,
                Config.OffsetConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            sub.set("minimum", settings.offFreqMin);
            sub.set("maximum", settings.offFreqMax);
            config.set("offsets", sub);
        }

        public static void averagesSettings(CommentedConfig config,
                Config.AvgConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            sub.set("correlations", settings.nCor);
            sub.set("averages", settings.nAvg);
            config.set("averages", sub);
        }

        /**
         * Builds one "supply" table holding three nested tables, supply1, supply2 and dut, each
         * with status, voltage and current.
         */
        public static void supplySettings(CommentedConfig config,
                Config.SupConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            supplyTypeSettings(sub, "supply1", settings.sup1);
            supplyTypeSettings(sub, "supply2", settings.sup2);
            supplyTypeSettings(sub, "dut", settings.dut);
            config.set("supply", sub);
        }

        /**
         * Like supplySettings, but under "vcoSupply", and its dut entry carries lower and upper
         * voltages instead of voltage and current.
         */
        public static void vcoSupplySettings(CommentedConfig config,
                Config.VcoSupConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            supplyTypeSettings(sub, "supply1", settings.sup1);
            supplyTypeSettings(sub, "supply2", settings.sup2);
            dutVcoSupplyTypeSettings(sub, "dut", settings.dut);
            config.set("vcoSupply", sub);
        }

        public static void advancedMeasurementSettings(CommentedConfig config,
                Config.AdvMeasConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            // The reference-measurement value goes under the key "referenceChannel";
            // advancedMeasurementConfig reads it from the same key with RefMeas.valueOf.
            sub.set("referenceChannel", settings.refMeas);
            sub.set("referenceMode", settings.refMode);
            sub.set("spurHandlingEnabled", settings.spHdlg);
            // The int array is boxed into a List<Integer> because the config holds lists rather
            // than primitive arrays; for example, {1, 2, 4} becomes [1, 2, 4].
            sub.set("samplingResolutionFactors", Arrays
                    .stream(settings.sampRes)
                    .boxed()
                    .collect(Collectors.toList()));
            sub.set("autoPllBandwidthSelectionEnabled", settings.autoPLL);
            sub.set("PllBandwidth", settings.bwPLL);
            sub.set("autoInputAttenuationEnabled", settings.autoAtt);
            sub.set("inputAttenuation", settings.att);
            // With an empty lo array no LO tables are written. Otherwise only the first two
            // entries become lo1 and lo2, so a non-empty array needs at least two elements, and
            // any entries past the second are not stored.
            if (settings.lo.length > 0) {
                loSettings(sub, "lo1", settings.lo[0]);
                loSettings(sub, "lo2", settings.lo[1]);
            }
            referenceChannelSettings(sub, "channel1", settings.ch1);
            referenceChannelSettings(sub, "channel2", settings.ch2);
            config.set("advancedMeasurement", sub);
        }

        /**
         * Each window is written as its own nested table. The key "DUT" is upper case and must
         * match mainPlotConfig exactly, because keys are compared as plain strings.
         */
        public static void mainPlotSettings(CommentedConfig config,
                Config.MainPlotConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            chartSettings(sub, "chart", settings.chart);
            // mainPlotConfig expects this list to read back as strings naming Config.plotWindows
            // constants, in draw order.
            sub.set("drawOrder", settings.drawOrder);
            windowSettings(sub, "legend", settings.wLeg);
            windowSettings(sub, "DUT", settings.wDUT);
            windowSettings(sub, "marker", settings.wMark);
            sub.set("showMarkers", settings.showMark);
            sub.set("showMarkerValues", settings.showMarkVal);
            windowSettings(sub, "spurs", settings.wSpur);
            sub.set("spuriousMargin", settings.spurMarg);
            sub.set("smoothingAperture", settings.smoothingApt);
            sub.set("showSmoothedOverlay", settings.showSmoothedOvl);
            sub.set("showRelativeNoiseFloor", settings.showRelNF);
            sub.set("showSpurs", settings.showSpurs);
            sub.set("spurUnit", settings.spurUnit);
            windowSettings(sub, "statistics", settings.wStat);
            config.set("mainPlot", sub);
        }

        /**
         * Unlike the other public writers, this one takes its key from the caller, so
         * tranPlotConfig must be given the same key as its parentKey.
         */
        public static void tranPlotSettings(CommentedConfig config,
                String subKey, Config.TranPlotConfig settings) {
            CommentedConfig sub = config.createSubConfig();
            sub.set("status", settings.stat);
            sub.set("autoRangeEnabled", settings.autoRg);
            config.set(subKey, sub);
        }

        /**
         * Writes one entry per marker, keyed by its 1-based position: three markers give keys "1",
         * "2" and "3". Each value is String.valueOf of the marker, which is "null" for a null
         * element. markerConfig rebuilds markers from these strings with
         * Marker.getMarkerFromString.
         */
        public static void markerSettings(CommentedConfig config, String subKey,
                List<Marker> markers) {
            CommentedConfig sub = config.createSubConfig();
            for (int i = 0; i < markers.size(); i++) {
                sub.set(String.valueOf(i + 1), String.valueOf(markers.get(i)));
            }
            config.set(subKey, sub);
        }

    }

    /**
     * Readers. Each method assigns into the settings object passed in, reading leaves by dotted
     * path from the config it is given instead of descending into sub-configs. Because config.get
     * is generic, each value is cast to the target type only at assignment: a value stored as
     * another type fails there with ClassCastException. An enum name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    public static final class From {

        private static void supplyTypeConfig(CommentedConfig config,
                Config.SupTypConfig settings, String parentKey) {
            settings.stat = config.get(
                    getSubKey(parentKey, "status"));
            settings.volt = config.get(
                    getSubKey(parentKey, "voltage"));
            settings.curr = config.get(
                    getSubKey(parentKey, "current"));
        }

        /**
         * Mirror of loSettings; parentKey already includes the section, for example
         * "advancedMeasurement.lo1".
         */
        private static void loConfig(CommentedConfig config,
                Config.LOConfig settings, String parentKey) {
            settings.setActive(config.get(
                    getSubKey(parentKey, "active")));
            settings.setFreqValue(config.get(
                    getSubKey(parentKey, "frequency")));
            settings.setPowerValue(config.get(
                    getSubKey(parentKey, "power")));
        }

        private static void dutVcoSupplyTypeConfig(CommentedConfig config,
                Config.DutVcoSupConfig settings, String parentKey) {
            settings.stat = config.get(
                    getSubKey(parentKey, "status"));
            settings.lowVolt = config.get(
                    getSubKey(parentKey, "lowerVoltage"));
            settings.upVolt = config.get(
                    getSubKey(parentKey, "upperVoltage"));
        }

        private static void axisConfig(CommentedConfig config,
                Config.AxisConfig settings, String parentKey) {
            settings.autoRg = config.get(
                    getSubKey(parentKey, "autoRange"));
            settings.lbl = config.get(
                    getSubKey(parentKey, "label"));
            settings.rgMin = config.get(
                    getSubKey(parentKey, "rangeMinimum"));
            settings.rgMax = config.get(
                    getSubKey(parentKey, "rangeMaximum"));
            // valueOf matches names exactly and is case sensitive, so a differently cased spelling
            // of a unit or scale throws IllegalArgumentException.
            settings.unit = ISample.eUnit.valueOf(config.get(
                    getSubKey(parentKey, "unit")));
            settings.scale = ISample.eScale.valueOf(config.get(
                    getSubKey(parentKey, "scale")));
            settings.tickItv = config.get(
                    getSubKey(parentKey, "tickInterval"));
        }

        /**
         * parentKey is the plot key, not the chart key. This method inserts the "chart." segment
         * itself, so chartConfig(config, s, "mainPlot") reads "mainPlot.chart.title". That matches
         * where chartSettings wrote the value under subKey "chart".
         */
        private static void chartConfig(CommentedConfig config,
                Config.ChartConfig settings, String parentKey) {
            settings.title = config.get(
                    getSubKey(parentKey, "chart.title"));
            settings.isFreqLbl = config.get(
                    getSubKey(parentKey, "chart.legendLabelShowsFrequency"));
            settings.showXhair = config.get(
                    getSubKey(parentKey, "chart.showCrosshair"));
            // Both colors come back from the "#rrggbb" strings that chartSettings wrote through
            // colorToString.
            settings.bgClr = stringToColor(config.get(
                    getSubKey(parentKey, "chart.colorBackground")));
            settings.gridClr = stringToColor(config.get(
                    getSubKey(parentKey, "chart.colorGrid")));
            settings.font = config.get(
                    getSubKey(parentKey, "chart.font"));
            settings.lblFS = config.get(
                    getSubKey(parentKey, "chart.labelFontSize"));
            settings.tickFS = config.get(
                    getSubKey(parentKey, "chart.tickFontSize"));
            settings.xhairFS = config.get(
                    getSubKey(parentKey, "chart.crosshairFontSize"));
            settings.ovlFS = config.get(
                    getSubKey(parentKey, "chart.overlayFontSize"));
            // Axis Config
            axisConfig(config, settings.x,
                    getSubKey(parentKey, "chart.axisX"));
            // axisConfig extends this path to leaves such as "mainPlot.chart.axisY.label".
            axisConfig(config, settings.y,
                    getSubKey(parentKey, "chart.axisY"));
        }

        /**
         * parentKey names the window table, for example "mainPlot.legend", and visible, x and y
         * are read beneath it.
         */
        private static void windowConfig(CommentedConfig config,
                Config.WindowConfig settings, String parentKey) {
            settings.vis = config.get(
                    getSubKey(parentKey, "visible"));
            settings.x = config.get(
                    getSubKey(parentKey, "x"));
            settings.y = config.get(
                    getSubKey(parentKey, "y"));
        }

        private static void referenceChannelConfig(CommentedConfig config,
                Config.RefChannelConfig settings, String parentKey) {
            settings.sensIn = config.get(
                    getSubKey(parentKey, "internalTuningSensitivity"));
            settings.sensEx = config.get(
                    getSubKey(parentKey, "externalTuningSensitivity"));
            settings.autoSensDet = config.get(
                    getSubKey(parentKey, "autoSensitivityDetectionEnabled"));
            settings.lTRg = config.get(
                    getSubKey(parentKey, "lowerTuneRangeVoltage"));
            settings.uTRg = config.get(
                    getSubKey(parentKey, "upperTuneRangeVoltage"));
        }

        public static void signalDetectionConfig(CommentedConfig config,
                Config.SigDetConfig settings) {
            // The stored range must be the name of a SignalPanel.FrequencyRange constant.
            settings.freqRg = SignalPanel.FrequencyRange.valueOf(
                    config.get("signalDetection.frequencyRange"));
            settings.manFreq = config.get(
                    "signalDetection.frequencyManual");
            settings.plsEn = config.get(
                    "signalDetection.pulsedEnabled");
            settings.dc = config.get(
                    "signalDetection.dutyCycle");
            settings.plsRt = config.get(
                    "signalDetection.pulseRate");
        }

        /**
         * Reads the three tables written by supplySettings. Paths are absolute within config, for
         * example "supply.supply1.voltage".
         */
        public static void supplyConfig(CommentedConfig config,
                Config.SupConfig settings) {
            supplyTypeConfig(config, settings.sup1,
                    "supply.supply1");
            supplyTypeConfig(config, settings.sup2,
                    "supply.supply2");
            supplyTypeConfig(config, settings.dut,
                    "supply.dut");
        }

        public static void offsetConfig(CommentedConfig config,
                Config.OffsetConfig settings) {
            settings.offFreqMin = config.get(
                    "offsets.minimum");
            settings.offFreqMax = config.get(
                    "offsets.maximum");
        }

        public static void averagesConfig(CommentedConfig config,
                Config.AvgConfig settings) {
            settings.nCor = config.get(
                    "averages.correlations");
            settings.nAvg = config.get(
                    "averages.averages");
        }

        /**
         * The dut entry is read with the lower/upper voltage reader, matching how
         * vcoSupplySettings wrote it.
         */
        public static void vcoSupplyConfig(CommentedConfig config,
                Config.VcoSupConfig settings) {
            supplyTypeConfig(config, settings.sup1,
                    "vcoSupply.supply1");
            supplyTypeConfig(config, settings.sup2,
                    "vcoSupply.supply2");
            dutVcoSupplyTypeConfig(config, settings.dut,
                    "vcoSupply.dut");
        }

        public static void advancedMeasurementConfig(CommentedConfig config,
                Config.AdvMeasConfig settings) {
            settings.refMeas = RefMeas.valueOf(
                    config.get(
                            "advancedMeasurement.referenceChannel"));
            settings.refMode = APDevice.ReferenceMode.valueOf(
                    config.get(
                            "advancedMeasurement.referenceMode"));
            settings.spHdlg = config.get(
                    "advancedMeasurement.spurHandlingEnabled");
            // Both LO tables are read whatever the array length, so settings.lo must have at least
            // two elements and the file must contain lo1 and lo2.
            loConfig(config, settings.lo[0],
                    "advancedMeasurement.lo1");
            loConfig(config, settings.lo[1],
                    "advancedMeasurement.lo2");
            // A raw list type is used because the element type is only checked when each element
            // is cast below.
            ArrayList sampResList = config.get(
                    "advancedMeasurement.samplingResolutionFactors");
            // The array length, not the stored list size, decides how many factors are read. The
            // list needs at least that many entries, or get throws IndexOutOfBoundsException, and
            // any extra entries are ignored. For example, a 3-element array reads items 0 to 2 of
            // a 5-item list.
            for (int i = 0; i < settings.sampRes.length; i++) {
                // Each element must be stored as an Integer; any other numeric type fails this
                // cast.
                settings.sampRes[i] = (Integer) sampResList.get(i);
            }
            settings.autoPLL = config.get(
                    "advancedMeasurement.autoPllBandwidthSelectionEnabled");
            settings.bwPLL = config.get(
                    "advancedMeasurement.PllBandwidth");
            settings.autoAtt = config.get(
                    "advancedMeasurement.autoInputAttenuationEnabled");
            settings.att = config.get(
                    "advancedMeasurement.inputAttenuation");
            referenceChannelConfig(config, settings.ch1,
                    "advancedMeasurement.channel1");
            referenceChannelConfig(config, settings.ch2,
                    "advancedMeasurement.channel2");
        }

        public static void mainPlotConfig(CommentedConfig config,
                Config.MainPlotConfig settings) {
            // Passes "mainPlot" rather than "mainPlot.chart" because chartConfig appends the chart
            // segment itself.
            chartConfig(config, settings.chart,
                    "mainPlot");
            List drawOrderList = config.get(
                    "mainPlot.drawOrder");
            // Clearing first makes the stored order replace the current one instead of being
            // appended to it. For example, a two-entry current order and a two-entry stored list
            // leave two entries, not four.
            settings.drawOrder.clear();
            // Each element is cast to String and looked up by constant name, keeping list order.
            // An invalid element throws partway through, leaving drawOrder only partly filled.
            drawOrderList.forEach((el) -> settings.drawOrder.add(
                    Config.plotWindows.valueOf((String) el)));
            windowConfig(config, settings.wLeg,
                    "mainPlot.legend");
            windowConfig(config, settings.wDUT,
                    "mainPlot.DUT");
            windowConfig(config, settings.wMark,
                    "mainPlot.marker");
            settings.showMark = config.get(
                    "mainPlot.showMarkers");
            settings.showMarkVal = config.get(
                    "mainPlot.showMarkerValues");
            windowConfig(config, settings.wSpur,
                    "mainPlot.spurs");
            settings.spurMarg = config.get(
                    "mainPlot.spuriousMargin");
            settings.smoothingApt = config.get(
                    "mainPlot.smoothingAperture");
            settings.showSmoothedOvl = config.get(
                    "mainPlot.showSmoothedOverlay");
            settings.showRelNF = config.get(
                    "mainPlot.showRelativeNoiseFloor");
            settings.showSpurs = config.get(
                    "mainPlot.showSpurs");
            settings.spurUnit = ISample.eUnit.valueOf(
                    config.get("mainPlot.spurUnit"));
            windowConfig(config, settings.wStat,
                    "mainPlot.statistics");
        }

        /**
         * parentKey must be the same key that was passed as subKey to tranPlotSettings.
         */
        public static void tranPlotConfig(CommentedConfig config,
                String parentKey, Config.TranPlotConfig settings) {
            settings.stat = config.get(
                    getSubKey(parentKey, "status"));
            settings.autoRg = config.get(
                    getSubKey(parentKey, "autoRangeEnabled"));
        }

        public static void statisticsConfig(CommentedConfig config,
                Config.StatConfig settings) {
            settings.lMark = config.get(
                    "statistics.lowerMarker");
            settings.uMark = config.get(
                    "statistics.upperMarker");
        }

        public static void phaseMonitoringConfig(CommentedConfig config,
                Config.PhaMonConfig settings) {
            settings.showLim = config.get(
                    "phaseMonitoring.showLimits");
            settings.tSpan = config.get(
                    "phaseMonitoring.timeSpan");
        }

        /**
         * Only replaces existing slots, so the list must already hold as many elements as markers
         * to be read, and any stored entries beyond its size are ignored. The list must also
         * support set. Slot i is read from key i + 1, matching the 1-based keys written by
         * markerSettings.
         */
        public static void markerConfig(CommentedConfig config, String parentKey,
                List<Marker> markers) {
            for (int i = 0; i < markers.size(); i++) {
                markers.set(i, Marker.getMarkerFromString(
                        (String) config.get(getSubKey(parentKey, String.valueOf(i + 1)))));
            }
        }

    }

}
