/*
 * Collects static helpers for a measurement GUI. It formats times, angles, voltages and
 * frequencies as strings with unit names from Lang, and parses configuration text into numbers,
 * booleans, dates and enums, falling back to caller defaults. It also provides array statistics,
 * FIR and moving-average filters, zero-crossing and pulse-timing analysis, windowed FFTs, PNG
 * screenshots, file backup and creation, downloads and Swing dialogs. Many methods work only on
 * the caller's arrays, with 2D arrays laid out as {x-values, y-values}. Some state is shared and
 * mutable: triggerPositiveSlope advances shift on every call, the clock methods keep per-ID
 * timestamps and sums, tic must precede toc, and fft_complex goes through windowing_dcremoval,
 * which fills a lazy cosine table, rewrites the input's y row and leaves its window sum in S2 for
 * callers to read afterwards.
 */
package dorrito.apph.threadmanager;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.DebugPlotter;
import dorrito.apph.data.FileManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.tabs.TransientAnalyzerTab;
import dorrito.apph.meas.Measurement;
import dorrito.apph.security.Log;
import dorrito.apph.security.OEMManager;
import dorrito.apph.security.OSUtil;
import dorrito.apph.config.Reference;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math.complex.Complex;
import org.apache.commons.math.stat.regression.SimpleRegression;
import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jtransforms.fft.DoubleFFT_1D;

import static dorrito.apph.config.language.Lang.Str.*;

/**
 * Every member, including the nested enums, is static, so the class is used without instances; the
 * mutable static fields are shared by all callers.
 */
public class Helper {

    /**
     * Twenty-one coefficients that lowPass10Percent applies with the middle entry, index 10
     * (length / 2), aligned on the output sample; each output is divided by the sum of the taps
     * that fell inside the array, so the gain stays one at the edges too.
     */
    private static final double[] FILTER_TAPS_10P = {-0.05301018365131711, -0.01854654066815328, -0.012987435714716455,
            -9.957325483575241e-05, 0.01985187049142429, 0.0453240537591354, 0.07370708657120852, 0.10137235737208547,
            0.12467042720004382, 0.14020037863681242, 0.14565030734120032, 0.14020037863681242, 0.12467042720004382,
            0.10137235737208547, 0.07370708657120852, 0.0453240537591354, 0.01985187049142429, -9.957325483575241e-05,
            -0.012987435714716455, -0.01854654066815328, -0.05301018365131711};

    /**
     * lowPass3Percent applies these coefficients in the same centred, sum-normalized way. Unlike
     * the other tap tables this field is neither private nor final, so code in the same package
     * can replace or edit it and so change that filter.
     */
    static double[] FILTER_TAPS_3P = {-0.051791784508082854, -0.005498952224867869, -0.005450166519601827,
            -0.00516876546502428, -0.004643261440546796, -0.0038358635559576186, -0.0026392251973643643,
            -0.0013153538814411336, 0.00035492278147023425, 0.002287564814790599, 0.004488343355312559,
            0.006927955931813335, 0.0095501639070699, 0.012398853321001317, 0.015385785402435518, 0.018489580365266853,
            0.021657980664461497, 0.024851188572373954, 0.028040983912915485, 0.031143699382780863,
            0.034132062656029354, 0.036953496477854036, 0.03956842236975421, 0.04193274425868444, 0.043991809578927545,
            0.04573352636067682, 0.04711992025431558, 0.04812801476051299, 0.048737973380975685, 0.048936801766807626,
            0.048737973380975685, 0.04812801476051299, 0.04711992025431558, 0.04573352636067682, 0.043991809578927545,
            0.04193274425868444, 0.03956842236975421, 0.036953496477854036, 0.034132062656029354, 0.031143699382780863,
            0.028040983912915485, 0.024851188572373954, 0.021657980664461497, 0.018489580365266853,
            0.015385785402435518, 0.012398853321001317, 0.0095501639070699, 0.006927955931813335, 0.004488343355312559,
            0.002287564814790599, 0.00035492278147023447, -0.0013153538814411336, -0.002639225197364368,
            -0.0038358635559576195, -0.004643261440546795, -0.0051687654650242835, -0.005450166519601827,
            -0.005498952224867869, -0.051791784508082854};

    /**
     * Sample offset that triggerPositiveSlope adds to the trigger point. Every call raises it by 5
     * and wraps it to 0 once it exceeds 200; being public and static, it is shared by all callers.
     */
    public static int shift = 0;

    /**
     * Start time in milliseconds for each timer ID used by startClock, printClock and pauseClock.
     * pauseClock stores 0 here, and printClock reads that as a paused timer with no running time.
     */
    private static Map<String, Long> startTimeStamps = new HashMap<String, Long>();
    /**
     * Milliseconds accumulated for each timer ID by pauseClock; printClock adds the currently
     * running segment to this.
     */
    private static Map<String, Long> clockSums = new HashMap<>();

    /**
     * Tap table that videoFilter chooses for VideoBandwidth.PERCENT_25. Like the other video
     * tables it is applied centred on each sample and divided by the sum of the taps that met a
     * non-NaN sample.
     */
    private static final double[] VIDEO_FILTER_25P = {9.0381770302e-05, 9.0830542447e-05, -4.6593597291e-05,
            -0.00031691957605, -0.00058584974464, -0.00063457411146, -0.00030139930809, 0.00035802141999,
            0.0010171735923, 0.0012175090632, 0.00066200841376, -0.00050889681027, -0.0016746452124, -0.0020310435195,
            -0.0011091268575, 0.00079888788702, 0.0026405229248, 0.0031429772431, 0.0016443725223, -0.0013006633995,
            -0.0040207080618, -0.0046248893812, -0.0022511301831, 0.0021235514876, 0.0059626537691, 0.00657337519,
            0.0029008840393, -0.0034319546467, -0.0086934832763, -0.0091460106252, -0.003556353516, 0.0054961415379,
            0.012614854517, 0.012649201629, 0.0041750033241, -0.0088320950186, -0.018567148909, -0.017789120029,
            -0.0047132243704, 0.014656463806, 0.028734234453, 0.0265889279, 0.0051308520364, -0.026915294899,
            -0.051171524989, -0.047695474446, -0.0053954979796, 0.070566452293, 0.15866076473, 0.22894890951,
            0.25573733374, 0.22894890951, 0.15866076473, 0.070566452293, -0.0053954979796, -0.047695474446,
            -0.051171524989, -0.026915294899, 0.0051308520364, 0.0265889279, 0.028734234453, 0.014656463806,
            -0.0047132243704, -0.017789120029, -0.018567148909, -0.0088320950186, 0.0041750033241, 0.012649201629,
            0.012614854517, 0.0054961415379, -0.003556353516, -0.0091460106252, -0.0086934832763, -0.0034319546467,
            0.0029008840393, 0.00657337519, 0.0059626537691, 0.0021235514876, -0.0022511301831, -0.0046248893812,
            -0.0040207080618, -0.0013006633995, 0.0016443725223, 0.0031429772431, 0.0026405229248, 0.00079888788702,
            -0.0011091268575, -0.0020310435195, -0.0016746452124, -0.00050889681027, 0.00066200841376, 0.0012175090632,
            0.0010171735923, 0.00035802141999, -0.00030139930809, -0.00063457411146, -0.00058584974464,
            -0.00031691957605, -4.6593597291e-05, 9.0830542447e-05, 9.0381770302e-05};

    /**
     * Tap table that videoFilter uses for VideoBandwidth.PERCENT_12P5.
     */
    private static final double[] VIDEO_FILTER_12P5 = {-0.00044676272434, -0.00097199082248, -0.0016045458538,
            -0.0022637943784, -0.0028412547726, -0.0032151068451, -0.0032702844119, -0.0029212874647, -0.0021338557551,
            -0.00094123835652, 0.00054886838007, 0.0021595221525, 0.0036628855197, 0.0048105039391, 0.0053719727435,
            0.0051764632653, 0.0041503081698, 0.0023436103465, -6.0197005002e-05, -0.0027557774666, -0.0053491750426,
            -0.0074102420841, -0.0085379589483, -0.0084294966034, -0.006942174235, -0.0041373669069, -0.00029709945709,
            0.0040925801093, 0.0083927078661, 0.01189294576, 0.013914335181, 0.013919824496, 0.011616622834,
            0.007034157045, 0.00056358396569, -0.0070507158167, -0.014770982282, -0.021373369412, -0.025591657824,
            -0.026280353253, -0.022576227013, -0.014036226122, -0.00073163992046, 0.016716683321, 0.037170004013,
            0.059069491096, 0.080590492839, 0.099835744314, 0.11504428302, 0.12479018229, 0.12814601621, 0.12479018229,
            0.11504428302, 0.099835744314, 0.080590492839, 0.059069491096, 0.037170004013, 0.016716683321,
            -0.00073163992046, -0.014036226122, -0.022576227013, -0.026280353253, -0.025591657824, -0.021373369412,
            -0.014770982282, -0.0070507158167, 0.00056358396569, 0.007034157045, 0.011616622834, 0.013919824496,
            0.013914335181, 0.01189294576, 0.0083927078661, 0.0040925801093, -0.00029709945709, -0.0041373669069,
            -0.006942174235, -0.0084294966034, -0.0085379589483, -0.0074102420841, -0.0053491750426, -0.0027557774666,
            -6.0197005002e-05, 0.0023436103465, 0.0041503081698, 0.0051764632653, 0.0053719727435, 0.0048105039391,
            0.0036628855197, 0.0021595221525, 0.00054886838007, -0.00094123835652, -0.0021338557551, -0.0029212874647,
            -0.0032702844119, -0.0032151068451, -0.0028412547726, -0.0022637943784, -0.0016045458538, -0.00097199082248,
            -0.00044676272434};

    /**
     * Tap table that videoFilter uses for VideoBandwidth.PERCENT_10.
     */
    private static final double[] VIDEO_FILTER_10P = {-3.981329705e-05, -5.5020441826e-05, -5.6366082192e-05,
            -3.3079187762e-05, 2.4275602905e-05, 0.00012080767248, 0.00025427807415, 0.00041272562901, 0.00057346583586,
            0.00070408696312, 0.00076581300184, 0.00071921236847, 0.00053175395081, 0.00018622457218, -0.00031138306235,
            -0.00092613123618, -0.0015921400383, -0.002215600237, -0.0026834433359, -0.0028774560397, -0.002692636844,
            -0.0020576232701, -0.00095423954455, 0.00056721010487, 0.0023802198578, 0.0042846442499, 0.0060211176171,
            0.0072973394944, 0.0078244290077, 0.007359755823, 0.0057511485676, 0.0029764303753, -0.00082795389464,
            -0.0053547568196, -0.010134157484, -0.014564049826, -0.017961246208, -0.019629533566, -0.018937877978,
            -0.015400102959, -0.0087463942488, 0.0010227833438, 0.013608282878, 0.028414690563, 0.044585397744,
            0.061068276324, 0.076706084281, 0.090342486841, 0.10093236332, 0.1076442008, 0.10994300148, 0.1076442008,
            0.10093236332, 0.090342486841, 0.076706084281, 0.061068276324, 0.044585397744, 0.028414690563,
            0.013608282878, 0.0010227833438, -0.0087463942488, -0.015400102959, -0.018937877978, -0.019629533566,
            -0.017961246208, -0.014564049826, -0.010134157484, -0.0053547568196, -0.00082795389464, 0.0029764303753,
            0.0057511485676, 0.007359755823, 0.0078244290077, 0.0072973394944, 0.0060211176171, 0.0042846442499,
            0.0023802198578, 0.00056721010487, -0.00095423954455, -0.0020576232701, -0.002692636844, -0.0028774560397,
            -0.0026834433359, -0.002215600237, -0.0015921400383, -0.00092613123618, -0.00031138306235, 0.00018622457218,
            0.00053175395081, 0.00071921236847, 0.00076581300184, 0.00070408696312, 0.00057346583586, 0.00041272562901,
            0.00025427807415, 0.00012080767248, 2.4275602905e-05, -3.3079187762e-05, -5.6366082192e-05,
            -5.5020441826e-05, -3.981329705e-05};

    /**
     * Tap table that videoFilter uses for VideoBandwidth.PERCENT_5.
     */
    private static final double[] VIDEO_FILTER_05P = {0.00012885848248, 0.00024341213496, 0.00039164959294,
            0.0005731752294, 0.00078498897665, 0.0010211406028, 0.0012725251654, 0.0015268552431, 0.0017688387239,
            0.0019805814834, 0.0021422225632, 0.0022327959858, 0.002231298799, 0.0021179301297, 0.001875451833,
            0.0014906086597, 0.00095553563377, 0.00026907333711, -0.00056209127476, -0.0015225395653, -0.0025875664435,
            -0.0037230204498, -0.004885587908, -0.0060235513448, -0.007078030286, -0.0079846883747, -0.0086758657207,
            -0.0090830707873, -0.0091397433223, -0.0087841801649, -0.0079625004409, -0.00663151674, -0.0047613751456,
            -0.0023378299617, 0.00063597118986, 0.0041382997628, 0.0081283414807, 0.012546431941, 0.017315058596,
            0.022340620955, 0.027515905945, 0.032723201304, 0.037837938535, 0.042732729831, 0.047281642021,
            0.05136453617, 0.054871294748, 0.057705759912, 0.059789216262, 0.061063269208, 0.061491994983,
            0.061063269208, 0.059789216262, 0.057705759912, 0.054871294748, 0.05136453617, 0.047281642021,
            0.042732729831, 0.037837938535, 0.032723201304, 0.027515905945, 0.022340620955, 0.017315058596,
            0.012546431941, 0.0081283414807, 0.0041382997628, 0.00063597118986, -0.0023378299617, -0.0047613751456,
            -0.00663151674, -0.0079625004409, -0.0087841801649, -0.0091397433223, -0.0090830707873, -0.0086758657207,
            -0.0079846883747, -0.007078030286, -0.0060235513448, -0.004885587908, -0.0037230204498, -0.0025875664435,
            -0.0015225395653, -0.00056209127476, 0.00026907333711, 0.00095553563377, 0.0014906086597, 0.001875451833,
            0.0021179301297, 0.002231298799, 0.0022327959858, 0.0021422225632, 0.0019805814834, 0.0017688387239,
            0.0015268552431, 0.0012725251654, 0.0010211406028, 0.00078498897665, 0.0005731752294, 0.00039164959294,
            0.00024341213496, 0.00012885848248};

    /**
     * Tap table that videoFilter uses for VideoBandwidth.PERCENT_1P25.
     */
    private static final double[] VIDEO_FILTER_1P25 = {0.0056520680021, 0.0058608160519, 0.0060695778727,
            0.0062781530845, 0.0064863400032, 0.0066939358955, 0.0069007372377, 0.007106539976, 0.0073111397885,
            0.0075143323492, 0.0077159135923, 0.0079156799774, 0.0081134287553, 0.0083089582328, 0.0085020680381,
            0.0086925593839, 0.0088802353305, 0.009064901046, 0.0092463640653, 0.0094244345456, 0.0095989255204,
            0.0097696531485, 0.009936436961, 0.010099100103, 0.010257469571, 0.010411376449, 0.010560656129,
            0.010705148544, 0.010844698375, 0.010979155268, 0.011108374034, 0.011232214851, 0.011350543447,
            0.011463231293, 0.011570155767, 0.011671200332, 0.011766254689, 0.011855214927, 0.011937983671,
            0.012014470211, 0.012084590627, 0.012148267907, 0.012205432047, 0.012256020153, 0.012299976525,
            0.012337252734, 0.012367807686, 0.012391607684, 0.012408626469, 0.01241884526, 0.012422252777,
            0.01241884526, 0.012408626469, 0.012391607684, 0.012367807686, 0.012337252734, 0.012299976525,
            0.012256020153, 0.012205432047, 0.012148267907, 0.012084590627, 0.012014470211, 0.011937983671,
            0.011855214927, 0.011766254689, 0.011671200332, 0.011570155767, 0.011463231293, 0.011350543447,
            0.011232214851, 0.011108374034, 0.010979155268, 0.010844698375, 0.010705148544, 0.010560656129,
            0.010411376449, 0.010257469571, 0.010099100103, 0.009936436961, 0.0097696531485, 0.0095989255204,
            0.0094244345456, 0.0092463640653, 0.009064901046, 0.0088802353305, 0.0086925593839, 0.0085020680381,
            0.0083089582328, 0.0081134287553, 0.0079156799774, 0.0077159135923, 0.0075143323492, 0.0073111397885,
            0.007106539976, 0.0069007372377, 0.0066939358955, 0.0064863400032, 0.0062781530845, 0.0060695778727,
            0.0058608160519, 0.0056520680021};

    /**
     * Any exception returns defaultVal, including the NullPointerException for a null string and
     * NumberFormatException for text such as "abc". Unlike parseDouble further down there is no
     * pattern check, so "NaN", "Infinity", hex floats and blanks around the number are accepted as
     * far as Double.parseDouble accepts them.
     */
    static public double str2Double ( String s, double defaultVal ) {
        try {
            return Double.parseDouble ( s );
        } catch ( Exception e ) {
            return defaultVal;
        }
    }

    /**
     * Formats a millisecond duration with the two largest non-zero units, such as days and hours,
     * taking the unit names from Lang. Negative input returns null.
     */
    public static String getTimeStr_ms(double time_ms) {
        if (time_ms < 0)
            return null;
        String out = "";
        // Each step keeps the whole part of the current unit and scales the leftover fraction to
        // the next smaller unit. For 90061000 ms that is 1.0424 days, so 1 whole day, then 0.0424
        // * 24 = 1.017 hours, so 1 whole hour.
        double days = time_ms / (24.0 * 60.0 * 60.0 * 1000.0);
        double days_frac = Math.floor(days);
        double hours = (days - days_frac) * 24.0;
        double hours_frac = Math.floor(hours);
        double mins = (hours - hours_frac) * 60;
        double mins_frac = Math.floor(mins);
        double secs = (mins - mins_frac) * 60;
        // Only the first non-zero unit and the one below it are printed, and smaller parts are
        // dropped: the 90061000 ms example prints one day and one hour and loses the remaining
        // minute and second.
        if (days_frac > 0) {
            out = String.format("%.0f%s %.0f%s", days_frac, Lang.get(UNIT_DAY), hours_frac, Lang.get(UNIT_HOUR));
        } else if (hours_frac > 0) {
            out = String.format("%.0f%s %.0f%s", hours_frac, Lang.get(UNIT_HOUR), mins_frac, Lang.get(UNIT_MINUTE));
        } else if (mins_frac > 0) {
            // In the minutes branch the seconds use %.0f, so 30.6 s rounds to 31.
            out = String.format("%.0f%s %.0f%s", mins_frac, Lang.get(UNIT_MINUTE), secs, Lang.get(UNIT_SECOND));
        } else if (secs > 10) {
            out = String.format("%.1f%s", secs, Lang.get(UNIT_SECOND));
        } else if (secs > 1) {
            out = String.format("%.2f%s", secs, Lang.get(UNIT_SECOND));
        } else {
            out = String.format("%.0f%s", secs * 1000.0, Lang.get(UNIT_MILLISECOND));
        }
        return out;
    }
    /**
     * Formats seconds with a single unit, from days down to femtoseconds. The tests are strict, so
     * a value exactly on a boundary falls to the smaller unit: 3600 s prints as 60.0 minutes and 1
     * s as 1000.0 ms. Negative input returns null, and zero lands in the last branch as 0.00
     * femtoseconds.
     */
    public static String getTimeStr_s(double time) {
        if (time < 0)
            return null;
        String out = "";
        if (time > 24.0 * 3600) { //day
            out = String.format("%.1f%s", time / (24.0 * 3600.0), Lang.get(UNIT_DAY));
        } else if (time > 3600) { //hr
            out = String.format("%.1f%s", time / 3600, Lang.get(UNIT_HOUR));
        } else if (time > 60) { //min
            out = String.format("%.1f%s", time / 60, Lang.get(UNIT_MINUTE));
        } else if (time > 1) { //sec
            out = String.format("%.1f%s", time, Lang.get(UNIT_SECOND));
        } else if (time > 1E-3) { //ms
            out = String.format("%.1f%s", time * 1E3, Lang.get(UNIT_MILLISECOND));
        } else if (time > 1E-6) { //us
            out = String.format("%.1f%s", time * 1E6, Lang.get(UNIT_MICROSECOND));
        } else if (time > 1E-9) { //ns
            out = String.format("%.1f%s", time * 1E9, Lang.get(UNIT_NANOSECOND));
        } else if (time > 1E-11) { //ps
            out = String.format("%.1f%s", time * 1E12, Lang.get(UNIT_PICOSECOND));
        } else if (time > 1E-12) { //ps
            out = String.format("%.2f%s", time * 1E12, Lang.get(UNIT_PICOSECOND));
        } else if (time > 1E-15) { //fs
            out = String.format("%.1f%s", time * 1E15, Lang.get(UNIT_FEMTOSECOND));
        } else {
            out = String.format("%.2f%s", time * 1E15, Lang.get(UNIT_FEMTOSECOND));
        }
        return out;
    }

    /**
     * Converts radians to degrees (rad * 180 / PI) and picks degrees, millidegrees or
     * microdegrees. For example 0.01 rad is 0.573 degree, which falls to the millidegree branch
     * and prints 572.96. Negative angles return null.
     */
    public static String getDegreeStr(double rad) {
        if (rad < 0)
            return null;
        String out = "";
        double deg = rad * 360.0 / (2.0 * Math.PI);
        if (deg > 1) { //deg
            out = String.format("%.2f%s", deg, Lang.get(UNIT_DEGREE));
        } else if (deg > 1E-3) { //mdeg
            out = String.format("%.2f%s", deg * 1E3, Lang.get(UNIT_MILLIDEGREE));
        } else if (deg > 1E-6) { //udeg
            out = String.format("%.2f%s", deg * 1E6, Lang.get(UNIT_MICRODEGREE));
        } else { //udeg
            // Values at or below 1E-6 degree, including zero, stay in microdegrees but get three
            // decimals instead of two.
            out = String.format("%.3f%s", deg * 1E6, Lang.get(UNIT_MICRODEGREE));
        }
        return out;
    }

    /**
     * Same scheme as getDegreeStr without the conversion: 0.0005 rad is not above 1E-3, so it
     * prints 500.00 in microradians. Negative input returns null, and zero and values at or below
     * 1E-6 print with three decimals.
     */
    public static String getRadStr(double rad) {
        if (rad < 0)
            return null;
        String out = "";
        if (rad > 1) { //rad
            out = String.format("%.2f%s", rad, Lang.get(UNIT_RADIAN));
        } else if (rad > 1E-3) { //mrad
            out = String.format("%.2f%s", rad * 1E3, Lang.get(UNIT_MILLIRADIAN));
        } else if (rad > 1E-6) { //urad
            out = String.format("%.2f%s", rad * 1E6, Lang.get(UNIT_MICRORADIAN));
        } else { //urad
            out = String.format("%.3f%s", rad * 1E6, Lang.get(UNIT_MICRORADIAN));
        }
        return out;
    }

    /**
     * Chooses the number of decimals so that about three significant digits remain: 12.3 V gets
     * one decimal and 0.05 V gets four (0.0500). The unit is appended without a space. Negative
     * and zero values pass every test and print with seven decimals.
     */
    public static String getVoltageString(double vrms) {
        String out = "";
        if (vrms > 10) { //v
            out = String.format("%.1f", vrms);
        } else if (vrms > 1) { //v
            out = String.format("%.2f", vrms);
        } else if (vrms > 1E-1) { //v
            out = String.format("%.3f", vrms);
        } else if (vrms > 1E-2) { //v
            out = String.format("%.4f", vrms);
        } else if (vrms > 1E-3) { //v
            out = String.format("%.5f", vrms);
        } else if (vrms > 1E-4) { //v
            out = String.format("%.6f", vrms);
        } else { //v
            out = String.format("%.7f", vrms);
        }
        out += Lang.get(UNIT_VOLT);
        return out;
    }


    /**
     * Returns defaultVal on any parse failure, including null. Integer.parseInt does not trim, so
     * " 5" gives the default, as do out-of-range text such as "3000000000" and decimals such as
     * "5.0"; parseInt further down trims first.
     */
    public static int str2Int ( String s, int defaultVal ) {
        try {
            return Integer.parseInt ( s );
        } catch ( Exception e ) {
            return defaultVal;
        }
    }

    /**
     * Picks Hz, kHz, MHz or GHz, with a blank before the unit. A boundary value goes to the larger
     * unit: 1000 Hz prints 1.0 kHz and 2500 Hz prints 2.5 kHz. Negative frequencies return null;
     * f2S handles the sign instead.
     */
    public static String freq2Str(double freq_Hz) {
        if (freq_Hz < 0)
            return null;
        String out = "";
        if (freq_Hz < 1) {
            out = String.format("%.2f %s", freq_Hz, Lang.get ( UNIT_HZ ));
        } else if (freq_Hz < 10) { //x.x Hz
            out = String.format("%.1f %s", freq_Hz, Lang.get ( UNIT_HZ ));
        } else if (freq_Hz < 1E3) { //xxx Hz
            out = String.format("%.0f %s", freq_Hz, Lang.get ( UNIT_HZ ));
        } else if (freq_Hz < 1E4) { //x.x kHz
            out = String.format("%.1f %s", freq_Hz / 1E3, Lang.get ( UNIT_KHZ ));
        } else if (freq_Hz < 1E6) { //xxx kHz
            out = String.format("%.0f %s", freq_Hz / 1E3, Lang.get ( UNIT_KHZ ));
        } else if (freq_Hz < 1E7) { //x.x MHz
            out = String.format("%.1f %s", freq_Hz / 1E6, Lang.get ( UNIT_MHZ ));
        } else if (freq_Hz < 1E9) { //xxx MHz
            out = String.format("%.0f %s", freq_Hz / 1E6, Lang.get ( UNIT_MHZ ));
        } else {
            out = String.format("%.1f %s", freq_Hz / 1E9, Lang.get ( UNIT_GHZ ));
        }
        return out;
    }

    /**
     * Formats the magnitude from nanohertz up to GHz and puts '-' in front for negative input, so
     * -1.5E6 Hz becomes "-1.5 MHz". Zero needs its own case because otherwise it would count as
     * below 1E-6 and print 0 nHz.
     */
    public static String f2S(double f_Hz) {
        String out = "";
        double absf = Math.abs(f_Hz);

        if (absf == 0) {
            out = "0 " + Lang.get ( UNIT_HZ );
        } else if (absf < 1E-6) {
            out =  String.format("%.0f %s", absf * 1E9,   Lang.get ( UNIT_NANOHZ ));
        } else if (absf < 1E-5) {
            out =  String.format("%.1f %s", absf * 1E6,   Lang.get ( UNIT_MICROHZ ));
        } else if (absf < 1E-3) {
            out =  String.format("%.0f %s", absf * 1E6,   Lang.get ( UNIT_MICROHZ ));
        } else if (absf < 0.01) {
            out =  String.format("%.1f %s", absf * 1E3,   Lang.get ( UNIT_MILLIHZ ));
        } else if (absf < 1) {
            out =  String.format("%.0f %s", absf * 1E3,   Lang.get ( UNIT_MILLIHZ ));
        } else if (absf < 10) {
            out =  String.format("%.1f %s", absf,   Lang.get ( UNIT_HZ ));
        } else if (absf < 1E3) {
            out =  String.format("%.0f %s", absf,   Lang.get ( UNIT_HZ ));
        } else if (absf < 1E4) {
            out =  String.format("%.1f %s", absf / 1E3,   Lang.get ( UNIT_KHZ ));
        } else if (absf < 1E6) {
            out =  String.format("%.0f %s", absf / 1E3,   Lang.get ( UNIT_KHZ ));
        } else if (absf < 1E7) {
            out =  String.format("%.1f %s", absf / 1E6,   Lang.get ( UNIT_MHZ ));
        } else if (absf < 1E9) {
            out =  String.format("%.1f %s", absf / 1E6,   Lang.get ( UNIT_MHZ ));
        } else if (absf < 1E10) {
            out =  String.format("%.2f %s", absf / 1E9,   Lang.get ( UNIT_GHZ ));
        } else if (absf < 1E12) {
            out =  String.format("%.2f %s", absf / 1E9,   Lang.get ( UNIT_GHZ ));
        } else {
            out =  String.format("%.3f %s", absf / 1E9,   Lang.get ( UNIT_GHZ ));
        }

        if (f_Hz < 0) {
            out =  "-" + out;
        }
        return out;
    }

    /**
     * Seconds counterpart to f2S: picks ns, µs, ms or s, with fewer decimals as the number grows,
     * so 0.0042 s gives "4.2 ms" and 0.42 s gives "420 ms". Negative input returns null; 10 s and
     * more stay in whole seconds, as there is no minute or hour unit.
     */
    public static String t2S(double t_s) {
        if (t_s < 0)
            return null;
        String out = "";

        if (t_s == 0) {
            out = "0 " + Lang.get ( UNIT_SECOND );
        } else if (t_s < 1E-6) {
            out =  String.format("%.0f %s", t_s * 1E9,   Lang.get ( UNIT_NANOSECOND ));
        } else if (t_s < 1E-5) {
            out =  String.format("%.1f %s", t_s * 1E6,   Lang.get ( UNIT_MICROSECOND ));
        } else if (t_s < 1E-3) {
            out =  String.format("%.0f %s", t_s * 1E6,   Lang.get ( UNIT_MICROSECOND ));
        } else if (t_s < 0.01) {
            out =  String.format("%.1f %s", t_s * 1E3,   Lang.get ( UNIT_MILLISECOND ));
        } else if (t_s < 1) {
            out =  String.format("%.0f %s", t_s * 1E3,   Lang.get ( UNIT_MILLISECOND ));
        } else if (t_s < 10) {
            out =  String.format("%.1f %s", t_s,   Lang.get ( UNIT_SECOND ));
        } else {
            out =  String.format("%.0f %s", t_s,   Lang.get ( UNIT_SECOND ));
        }
        return out;
    }

    /**
     * Formats a frequency rounded to the nearest multiple of fStep_Hz, with just enough decimals
     * to show that step in whichever unit is chosen.
     */
    public static String freq2StrPrec(double freq_Hz, double fStep_Hz) {
        // Example: 1234567.89 Hz with a 10 Hz step gives round(123456.789) = 123457, times 10 =
        // 1234570.
        double roundedValue = Math.round ( freq_Hz / fStep_Hz ) * fStep_Hz;

        // calculate accurate precision
        int i = -3;
        while ( roundedValue != 0 && roundedValue / Math.pow ( 10, i + 1 ) % 1 == 0 ) i++;
        // i counts upward from -3 while the value is still a whole multiple of 10^(i + 1), so it
        // ends at the last power of ten that divides the value. The
        // negated result is the number of decimals needed in Hz. Values that are exact multiples
        // of 1000 stop at i = 3 or more and give a negative precision, which the clamps below turn
        // into 0 decimals.
        int precision = i * -1;

        // p holds the decimals for GHz (the Hz decimals plus 9), loses three for each smaller unit
        // and is clamped at zero. For 1234570 the loop ends at i = 1, so precision is -1, the
        // formats get 8, 5, 2 and 0 decimals, and the MHz branch prints 1.23457 MHz.
        String strGHz, strMHz, strkHz, strHz;
        int p = precision + 9;
        if ( p < 0 ) p = 0;
        strGHz = "%." + p + "f " + Lang.get ( UNIT_GHZ );
        p = p - 3;
        if ( p < 0 ) p = 0;
        strMHz = "%." + p + "f " + Lang.get ( UNIT_MHZ );
        p = p - 3;
        if ( p < 0 ) p = 0;
        strkHz = "%." + p + "f " + Lang.get ( UNIT_KHZ );
        p = p - 3;
        if ( p < 0 ) p = 0;
        strHz = "%." + p + "f " + Lang.get ( UNIT_HZ );

        String out = "";
        // The unit is chosen from the rounded value, so 999999.6 Hz with a 1 Hz step rounds to
        // 1000000 and is printed in MHz.
        if (roundedValue < 1E3) {
            out = String.format(strHz, roundedValue);
        } else if (roundedValue < 1E6) { // 1 <= f < 1E3 kHz
            out = String.format(strkHz, roundedValue / 1E3);
        } else if (roundedValue < 1E9) { // 1 <= f < 1E3 MHz
            out = String.format(strMHz, roundedValue / 1E6);
        } else {
            out = String.format(strGHz, roundedValue / 1E9);
        }
        return out;
    }

    /**
     * Pads on the left with blanks to at least length characters; longer strings are returned
     * unchanged.
     */
    @Deprecated
    public static String freq2Str(double freq, int length) {
        String str = freq2Str(freq);
        while (str.length() < length) {
            str = " " + str;
        }
        return str;
    }

    /**
     *
     * @param x
     * @return 2^x
     */
    static public double p2 ( int x ) {
        // Used below to size the cosine table, p2(18) = 262144; negative exponents give fractions
        // such as p2(-1) = 0.5.
        return Math.pow ( 2.0, x );
    }

    /**
     * Get the integer part of log base 2.
     *
     * @param x must be positive, otherwise an IllegalArgumentException is thrown
     * @return floor(log2(x))
     */
    static public int log2(int x) {
        if (x <= 0)
            throw new IllegalArgumentException();
        // numberOfLeadingZeros counts the zero bits above the highest set bit, so 31 minus it is
        // that bit's position: 1000 has 22 leading zeros, giving 9, and 2^9 = 512 <= 1000 < 1024.
        return 31 - Integer.numberOfLeadingZeros(x);
    }

    /**
     * Extremes of the moving average over periodLength samples
     * @return array[4] = {max, min, maxIndex, minIndex}
     */
    public static double[] getExtremes(final double[] array, int periodLength) {
        // Starting from -MAX_VALUE and MAX_VALUE lets the first window mean replace both. If no
        // window is evaluated, these starting values and index 0 are returned unchanged.
        double[] extremes = {-Double.MAX_VALUE, Double.MAX_VALUE, 0, 0};
        // Window starts run from 0 to length - periodLength - 1, and the indices returned are
        // window starts. Example: periodLength 3 over {1,2,3,4,5} evaluates starts 0 and 1 with
        // means 2 and 3, giving {3, 2, 1, 0}.
        for (int i = 0; i < array.length - periodLength; ++i) {
            double sum = 0.0;
            for (int j = 0; j < periodLength; j++)
                sum += array[i + j];
            // Each window is summed from scratch, so the cost grows with length times
            // periodLength.
            double value = sum / periodLength;
            if (extremes[0] < value) {
                extremes[0] = value;
                extremes[2] = i;
            }
            if (extremes[1] > value) {
                extremes[1] = value;
                extremes[3] = i;
            }
        }
        return extremes;
    }

    /**
     * Counts pulses with hysteresis. A count is made when the signal rises above 0.03 after being
     * marked low, and it is only marked low again once it drops below -0.03, so noise between the
     * two levels cannot add counts. {0.1, -0.1, 0.1, -0.1, 0.1} counts 2. The array must have at
     * least one element.
     */
    public static int getPeriods(double[] array) {

        int periodsFound = 0;
        // A signal that already starts above 0.03 counts as inside a pulse, so that first pulse is
        // not counted.
        boolean foundPeaks = array[0] > 0.03;
        for (int i = 0; i < array.length; i++) {
            if (!foundPeaks && array[i] > 0.03) {
                foundPeaks = true;
                periodsFound++;
            }
            if (array[i] < -0.03) {
                foundPeaks = false;
            }
        }
        return periodsFound;
    }

    /**
     * Return max, min and their positions
     * @param array
     * @return array[4] = {max, min, maxIndex, minIndex}
     */
    public static double[] getExtremes(final double[] array) {
        // Strict comparisons keep the first index when a value repeats, NaN entries never win, and
        // an empty array returns the starting values with indices 0.
        double[] extremes = {-Double.MAX_VALUE, Double.MAX_VALUE, 0, 0};
        for (int i = 0; i < array.length; ++i) {
            if (extremes[0] < array[i]) {
                extremes[0] = array[i];
                extremes[2] = i;
            }
            if (extremes[1] > array[i]) {
                extremes[1] = array[i];
                extremes[3] = i;
            }
        }
        return extremes;
    }

    /**
     * Bounds are inclusive and an empty array returns true. A NaN entry fails both comparisons and
     * so counts as inside.
     */
    @Deprecated
    public static boolean isInsideRange(double[] data, double min, double max) {
        for (int i = 0; i < data.length; i++)
            if ( data[i]   < min ||
                 data[i]   > max )
                return false;
        return true;
    }

    /**
     * Inclusive at both ends; a NaN point returns false.
     */
    public static boolean isInsideRange(double point, double min, double max) {
        return point >= min  && point <= max;
    }

    /**
     *
     * @param data
     * @param key
     * @return index of value that is closest to key
     */
    public static int findNearest(double[] data, double key) {
        // Linear scan over unsorted data. Returns -1 for an empty array or one holding only NaN,
        // because a NaN distance never compares below min_dist. On equal distances the first index
        // wins.
        int index = -1;
        double min_dist = Double.MAX_VALUE;
        for (int i = 0; i < data.length; i++)
            if (Math.abs(key - data[i]) < min_dist) {
                index = i;
                min_dist = Math.abs(key - data[i]);
            }
        return index;
    }

    /**
     *
     * @param data
     * @param startX
     * @param stopX
     * @return index of the maximum, -1 if none is found
     */
    @Deprecated
    public static int findMaxInRange(double[][] data, double startX, double stopX) {
        // data[0] holds x and data[1] holds y. The x bounds are exclusive, so a point exactly at
        // startX or stopX is ignored. The first index with the largest y inside wins, and -1 means
        // no x fell strictly inside.
        int maxYIndex = -1;
        double maxYValue = -Double.MAX_VALUE;
        for ( int i = 0; i < data[0].length; i++ ) {
            if ( startX < data[0][i] && data[0][i] < stopX    // Restrict search range
                 && maxYValue < data[1][i] ) {
                maxYValue = data[1][i];
                maxYIndex = i;
            }
        }
        return maxYIndex;
    }

    /**
     * @deprecated
     * Find first Zero-Crossing
     */
    @Deprecated
    public static int findFirstZeroCrossing(double[] data, int skipSamples) {
        // The sign of data[skipSamples] is the reference, and the first later sample with a
        // different Math.signum is returned. An exact 0 counts as a change because its signum is
        // 0. The scan stops skipSamples before the end, and -1 means no change was seen.
        double refSign = Math.signum(data[skipSamples]);
        for (int i = skipSamples; i < data.length - skipSamples; i++) {
            if (refSign != Math.signum(data[i])) {
                return i;
            }
        }
        return -1;
    }

    @Deprecated
    public static int[] findAllZeroCrossings(double[] data, int skipSamples) {
        ArrayList<Integer> foundPeaks = new ArrayList<>();
        // Exact zeros are skipped, so {1, 0, -1} reports index 2. After every hit the reference
        // takes the new sign, so all alternating crossings are found.
        double refSign = Math.signum(data[skipSamples]);
        for (int i = skipSamples; i < data.length - skipSamples; i++)
            if (refSign != Math.signum(data[i]) && data[i] != 0 ) {
                foundPeaks.add(i);
                refSign = Math.signum(data[i]);
                // With the loop's own increment, the next sample tested is i + skipSamples + 1: a
                // hit at 10 with skipSamples 2 resumes at 13.
                i += skipSamples; // Safety margin for next run
            }
        int[] peakIndexes = new int[foundPeaks.size()];
        for (int i = 0; i < foundPeaks.size(); i++) {
            peakIndexes[i] = foundPeaks.get(i);
        }
        return peakIndexes;
    }


    /**
     * Debug routine
     * @param args
     */
    public static void main(String[] args) {
        // Builds two 500-sample traces of five cycles each and passes them to DebugPlotter for a
        // visual check; nothing is returned or saved.
        int N = 500;
        double[][] sine = new double[2][N];
        for (int i = 0; i < N; ++i) {
            sine[0][i] = i;
            sine[1][i] = Math.sin(i *  2 * Math.PI / N * 5);
        }

        double[][] sine3 = new double[2][N];
        for (int i = 0; i < N; ++i) {
            sine3[0][i] = i;
            sine3[1][i] = Math.exp(i / N) * Math.cos(i *  2 * Math.PI / N * 5);
        }

        DebugPlotter.addTrace(sine, 0, N-1, 1, "a", Color.BLUE, true, true);
        DebugPlotter.addTrace(sine3, 0, N-1, 5, "b", Color.RED, true, false);
    }

    /**
     * @deprecated
     * Saves an double array to a file.
     * @param filePath e.g. "/home/user/test.txt"
     * @param data e.g. new double[]{1.1, 2.2, 3.3, 4.4}
     */
    @Deprecated
    public static void saveDoubleArrayToFile(String filePath, double[] data) {
        // Writes all values on one comma-separated line with ten decimals, replacing any existing
        // file. Errors are only printed, so callers cannot tell whether the file was written. The
        // writer is closed in finally either way.
        PrintWriter out = null;
        try {
            out = new PrintWriter(filePath, "UTF-8");
            for (int i = 0; i < data.length; i++)
                out.print(String.format("%s%.10f", i == 0 ? "" : ",", data[i]));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if ( out != null ) {
                out.close();
            }
        }

    }

    /**
     * @deprecated
     * Loads an double array from the first line of a file; relative paths start at the working directory.
     * @param filePath e.g. "/home/user/test.txt"
     * @return new double[]{1.1, 2.2, 3.3, 4.4}
     */
    @Deprecated
    public static double[] loadDoubleArrayFromFile(String filePath) {
        try {
            // Only the first line is read. Fields that parseDouble rejects become 0. Any
            // exception, for example an empty file where lines.get(0) fails, is printed and the
            // method returns null.
            List<String> lines = Files.readAllLines(Paths.get("", filePath), Charset.defaultCharset());
            String[] values = lines.get(0).split(",");
            double[] data = new double[values.length];
            for (int i = 0; i < values.length; ++i) {
                data[i] = parseDouble(values[i], 0);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @deprecated
     * Saves an int array to a file.
     * @param filePath e.g. "/home/user/test.txt"
     * @param data e.g. new int[]{11, 22, 33, 44}
     */
    @Deprecated
    public static void saveIntArrayToFile(String filePath, int[] data) {
        // Integer counterpart of saveDoubleArrayToFile, with the same one-line, comma-separated
        // layout that loadIntArrayFromFile reads back.
        PrintWriter out = null;
        try {
            out = new PrintWriter(filePath, "UTF-8");
            for (int i = 0; i < data.length; i++)
                out.print(String.format("%s%d", i == 0 ? "" : ",", data[i]));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if ( out != null ) {
                out.close();
            }
        }

    }

    /**
     * @deprecated
     * Loads an int array from the first line of a file; relative paths start at the working directory.
     * @param filePath e.g. "/home/user/test.txt"
     * @return new int[]{11, 22, 33, 44}
     */
    @Deprecated
    public static int[] loadIntArrayFromFile(String filePath) {
        try {
            // Fields that do not look like integers become 0. A field beyond the int range makes
            // parseInt throw, and the catch turns that into null for the whole array.
            List<String> lines = Files.readAllLines(Paths.get("", filePath), Charset.defaultCharset());
            String[] values = lines.get(0).split(",");
            int[] data = new int[values.length];
            for (int i = 0; i < values.length; ++i) {
                data[i] = parseInt(values[i], 0);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Find all Zero-Crossings
     * @param data
     * @param skipSamples
     * @param thresholdNegative Negative Threshold
     * @param thresholdPositive Positive Threshold
     * @return Indexes of all zero-crossings
     */
    public static int[] findAllZeroCrossings_hyst(final double[] data, int skipSamples, final double thresholdNegative, final double thresholdPositive) {
        // Classifies each sample as +1 above thresholdPositive, -1 below thresholdNegative, or
        // keeps the previous state inside the band, so noise in the band cannot cause crossings. A
        // crossing is recorded only when the state flips between +1 and -1.
        ArrayList<Integer> foundPeaks = new ArrayList<>();
        int refSign_prev;
        // The first inspected sample may lie inside the band, giving state 0 (unknown). The first
        // sample outside the band then sets the state without recording a crossing.
        if ( data[skipSamples] > thresholdPositive )
            refSign_prev = 1;
        else if ( data[skipSamples] < thresholdNegative )
            refSign_prev = -1;
        else
            refSign_prev = 0;
        for (int i = skipSamples; i < data.length - skipSamples; i++) {
            int refSign;
            if ( data[i] > thresholdPositive )
                refSign = 1;
            else if ( data[i] < thresholdNegative )
                refSign = -1;
            else
                refSign = refSign_prev;
            // Once the state is +1 or -1, samples inside the band keep it, so a change away from 0
            // happens at most once; every later change is a real flip.
            if (refSign_prev != refSign) {
                if (refSign_prev != 0) {
                    // walk back to the last sample that still had the previous sign
                    int j = i;
                    // The index reported is the last sample whose plain sign still matches the old
                    // state. Example with thresholds ±0.1 and {0.5, 0.3, 0.05, -0.02, -0.2}: the
                    // flip is detected at index 4, the walk passes -0.02 and stops at 0.05, so 2
                    // is reported. If no such sample exists, the walk stops at 0.
                    while ( --j > 0 ) {
                        if ( (int)Math.signum ( data[ j ] ) == refSign_prev )
                            break;
                    }
                    foundPeaks.add(j);
                    refSign_prev = refSign;
                    // After a hit the scan jumps skipSamples ahead, the same guard against
                    // re-triggering as in findAllZeroCrossings.
                    i += skipSamples; // Safety margin for next run
                } else {
                    refSign_prev = refSign;
                }
            }
        }
        int[] peakIndexes = new int[foundPeaks.size()];
        for (int i = 0; i < foundPeaks.size(); i++) {
            peakIndexes[i] = foundPeaks.get(i);
        }
        return peakIndexes;
    }

    @Deprecated
    public static double[] cloneArray(double[] data) {
        // Null comes back as null; otherwise a new array with the same values.
        if (data == null) {
            return data;
        }
        double[] out = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = data[i];
        }
        return out;
    }

    @Deprecated
    public static double[][] cloneArray(double[][] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        // Every row is sized and copied using data[0].length, so the input must be rectangular. A
        // longer later row is cut short, and a shorter one throws ArrayIndexOutOfBoundsException.
        double[][] out = new double[data.length][data[0].length];
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[0].length; j++) {
                out[i][j] = data[i][j];
            }
        }
        return out;
    }

    @Deprecated
    public static double[][][] cloneArray(double[][][] data) {
        if (data == null || data.length == 0  || data[0].length == 0) {
            return data;
        }
        // The output shape comes from data[0] and data[0][0], but the loops follow each input
        // row's own length, so all sub-arrays must have those sizes.
        double[][][] out = new double[data.length][data[0].length][data[0][0].length];
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[i].length; j++) {
                for (int k = 0; k < data[i][j].length; k++) {
                    out[i][j][k] = data[i][j][k];
                }
            }
        }
        return out;
    }

    /**
     * Removes the offset of an signal.
     * @param data
     * @return the removed offset
     */
    public static double removeOffset(double[] data) {
        // Subtracts the NaN-skipping mean in place and returns it. NaN entries stay NaN. An array
        // of only NaN values gives a NaN offset, which turns every entry into NaN.
        double offset = Helper.getMean(data);
        for (int i = 0; i < data.length; i++) {
            data[i] -= offset;
        }
        return offset;
    }

    /**
     * Mean and standard deviation, NaN values are skipped
     * @param data
     * @return {mean, standard deviation}
     */
    public static double[] getMeanVar(double[] data) {
        // Sample standard deviation: squared deviations from the NaN-skipping mean are divided by
        // the count of non-NaN values minus one. Example {1, 2, 3, NaN}: mean 2, squared sum 2,
        // count 3, result sqrt(2 / 2) = 1. A single valid value divides 0 by 0 and gives NaN.
        double[] var = {0.0, 0.0}; // {mean, standard deviation}
        int size = data.length;
        double mean = getMean(data);
        double variance = 0;
        for (int i = 0; i < data.length; i++) {
            if (Double.isNaN (data[i] )) {
                size--;
                continue;
            }
            variance += (data[i] - mean) * (data[i] - mean);
        }
        var[0] = mean;
        var[1] = (Math.sqrt(variance / (size-1)));
        return var;
    }

    /**
     * Mean value, NaN values are skipped
     * @param data
     * @return
     */
    public static double getMean(double[] data) {
        // NaN entries are left out of both the sum and the count, so {2, NaN, 4} gives 3. Empty
        // input or input of only NaN divides 0 by 0 and returns NaN.
        int size = data.length;
        double sum = 0;
        for (int i = 0; i < data.length; i++) {
            if (Double.isNaN ( data[i] )) {
                size--;
                continue;
            }
            sum += data[i];
        }
        double mean = sum / size;
        return mean;
    }

    @Deprecated
    public static void convertFromdBcTonVpHz(double[][] plot) {
        int N;
        // Converts the y row in place, and does nothing unless the array has exactly two rows.
        if (plot == null || plot.length != 2)
            return;
        N = plot[0].length;
        for (int i = 0; i < N; i++) {
            plot[1][i] = convertFromdBcTonVpHz(plot[1][i]);
        }
    }

    /**
     * @deprecated
     * Returns the noise density in nV per square root Hz from a dBc value.
     * @param dBc
     * @return
     */
    @Deprecated
    public static double convertFromdBcTonVpHz(double dBc) {
        // sqrt(10^(dBc/10)) equals 10^(dBc/20), the amplitude ratio, then scaled to nano: -160
        // gives 10^-8 * 1E9 = 10.
        return Math.sqrt(Math.pow(10.0, dBc / 10)) * 1E9;
    }

    /**
     * Inverse of convertFromdBcTonVpHz: the input is nV per root Hz. 10
     * * log10((x / 1E9)^2) equals 20 * log10(x / 1E9), so 10 nV gives -160.
     */
    public static double convertFromnVpHzTodBc(double nV_p_sqrt_Hz) {
        return 10 * Math.log10(nV_p_sqrt_Hz / 1E9 * nV_p_sqrt_Hz / 1E9);
    }

    @Deprecated
    public static boolean createFolders(File path) {
        // Returns true when the directory already exists or mkdirs creates it. Returns false when
        // the path is an existing file or creation fails. Each outcome is logged.
        String pathStr = path.getPath();
        if ( path.isFile() ) {
            Log.i ( "Directory : %s is a file", pathStr );
            return false;
        }
        if (path.exists()) {
            Log.i ( "Directory : %s already exists", pathStr );
            return true;
        }
        boolean ok = path.mkdirs();
        if ( ok ) {
            Log.i ( "Directory : %s created succesfully", pathStr );
        } else {
            Log.i("Directory : %s creation failed", pathStr);
        }
        return ok;
    }

    /**
     * TODO: more intelligent brighter, by converting back to HSV value
     * @param color
     * @param Intensity factor of the distance to white, 0 gives white and 1 the unchanged color
     * @return
     */
    public static Color brighter(Color color, double Intensity) {
        if (color == null)
            return null;

        // Moves each channel toward 255 by keeping Intensity times its distance from white: red
        // 120 with Intensity 0.5 becomes 255 - 135 * 0.5 = 187.5, truncated to 187. A null color
        // returns null.
        int i = color.getRed(); //e.g. 120
        i = (int) (255.0 - ((255 - i) * Intensity));

        // The clamping only matters for Intensity outside 0..1: Intensity 2 turns 120 into 255 -
        // 270 = -15, stored as 0.
        if (i > 255)
            i = 255;
        else if (i < 0)
            i = 0;
        int r = i;

        i = color.getGreen();
        i = (int) (255.0 - ((255 - i) * Intensity));
        if (i > 255)
            i = 255;
        else if (i < 0)
            i = 0;
        int g = i;

        i = color.getBlue();
        i = (int) (255.0 - ((255 - i) * Intensity));
        if (i > 255)
            i = 255;
        else if (i < 0)
            i = 0;
        int b = i;

        return new Color(r, g, b);
    }

    /**
     * TODO: more intelligent darker, by converting back to HSV value
     * @deprecated
     */
    @Deprecated
    public static Color darker(Color color, double Intensity) {
        if (color == null)
            return null;

        // Scales each channel toward black: 200 with Intensity 0.5 becomes 100. An Intensity above
        // 1 brightens and is capped at 255; a negative one gives 0.
        int i = color.getRed(); //e.g. 120
        i = (int) (i * Intensity);

        if (i > 255)
            i = 255;
        else if (i < 0)
            i = 0;
        int r = i;

        i = color.getGreen();
        i = (int) (i * Intensity);
        if (i > 255)
            i = 255;
        else if (i < 0)
            i = 0;
        int g = i;

        i = color.getBlue();
        i = (int) (i * Intensity);
        if (i > 255)
            i = 255;
        else if (i < 0)
            i = 0;
        int b = i;

        return new Color(r, g, b);
    }

    /**
     * Get the mean of a window of the y-values.
     * @param Yvalues The y-values.
     * @param indexOfShape Center of window
     * @return
     */
    public static double getWindowMean(double[] Yvalues, int indexOfShape,
                                       int numberOfPointsSumation) {

        // Averages the samples from index - n/2 to index + n/2 inclusive, clipped to the array.
        // Because of integer division an even n still spans n + 1 samples: n = 4 around index 10
        // averages 8..12, five values. Near the start, index 1 averages 0..3, four values.
        int start = indexOfShape - numberOfPointsSumation / 2;
        int end = indexOfShape + numberOfPointsSumation / 2;

        if (start < 0)
            start = 0;

        if (end >= Yvalues.length)
            end = Yvalues.length - 1;

        // A negative window size puts start past end, and the centre sample is then returned
        // alone.
        if (start > end)
            return Yvalues[indexOfShape];

        double sumOfY = 0;

        for (int i = start; i <= end; i++)
            sumOfY += Yvalues[i];

        double yValue = sumOfY / (end - start + 1);

        return yValue;
    }

    /**
     * Splits an int into 4 bytes, least significant byte first.
     *
     * @param x the int integer.
     * @return byte[4]
     */
    public static byte[] get4ByteFromInt(int x) {
        // Splits least significant byte first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}. The
        // unsigned shift keeps the top byte in 0..255 before the cast, even for negative x.
        byte[] buffer = new byte[4];
        buffer[0] = (byte) (( x & 0xFF));
        buffer[1] = (byte) (( x & 0xFF00) >>> 8);
        buffer[2] = (byte) (( x & 0xFF0000) >>> 16);
        buffer[3] = (byte) (( x & 0xFF000000) >>> 24);
        return buffer;
    }

    /**
     * Converts 4 bytes, least significant byte first, into an int.
     *
     * @param buffer Byte array containing the value (4 bytes)
     * @param offset Data is read from this offset
     * @return int, 0 if the buffer is null or too short
     */
    public static int getIntFrom4Bytes(byte[] buffer, int offset) {
        int x = 0;

        // A null buffer, a negative offset or fewer than four bytes after offset return 0, which
        // callers cannot tell apart from a stored zero.
        if (buffer == null || buffer.length < (offset + 4) || offset < 0)
            return x;

        // Masking with 0xFF stops negative bytes from sign-extending. The shifted parts occupy
        // separate bits, so adding equals OR. Bytes {0xFF, 0, 0, 0x80} give 0x800000FF, a negative
        // int.
        x = (((buffer[offset + 0] & 0xFF) << 0)) +
            (((buffer[offset + 1] & 0xFF) << 8)) +
            (((buffer[offset + 2] & 0xFF) << 16)) +
            (((buffer[offset + 3] & 0xFF) << 24));
        return x;
    }

    /**
     * Get a contrast color for a given background color. Based on
     * the weighted luminance (128 or higher gets black, below gets white)
     * @param c
     * @return
     */
    public static Color getContrastColor(Color c) {
        // Integer luminance with weights 299/587/114 per 1000: yellow (255,255,0) gives 225 and
        // gets black, pure blue gives 29 and gets white.
        return (c.getRed() * 299 + c.getGreen() * 587
                + c.getBlue() * 114) / 1000 >= 128 ? Color.black : Color.white;
    }

    @Deprecated
    public static double[][] scale(double[][] S12Scale, double factorY) {
        // Returns a new array with x copied and y multiplied. Input that is null or not two rows
        // is returned as it is.
        if (S12Scale == null || S12Scale.length != 2)
            return S12Scale;
        double[][] scaledS12 = new double[2][S12Scale[0].length];
        for (int j = 0; j < S12Scale[1].length; ++j) {
            scaledS12[0][j] = S12Scale[0][j];
            scaledS12[1][j] = S12Scale[1][j] * factorY;
        }
        return scaledS12;
    }

    /**
     * Parses the string argument as a signed decimal double.
     * @param str the String containing the double.
     * @param defaultVal if parsing fails
     * @return double value if success, else defaultVal
     * @throws NumberFormatException If the string does not contain a parsable double.
     */
    public static double parseDouble(String str, double defaultVal) throws NumberFormatException {
        // Null or blank input returns defaultVal. Only plain decimals pass the pattern: "-1.5",
        // ".5" and "2e-3" parse, while "+1", "1.", "NaN", "Infinity" and hex text return
        // defaultVal without throwing.
        str = str != null ? str.trim() : "";
        if (str == null || str.isEmpty()) {
            return defaultVal;
        }
        if ( str.matches("^-?\\d*\\.?\\d+([eE][+-]?\\d+)?$") ) {
            try {
                // Text that matches the pattern does not fail Double.parseDouble on syntax. A
                // too-large exponent such as "1e999" returns Infinity.
                return Double.parseDouble(str);
            } catch (NumberFormatException e) {
                throw e;
            }
        }
        return defaultVal;
    }

    /**
     * Parses the string argument as a signed decimal integer.
     * The characters in the string must all be decimal digits.
     * @param str the String containing the integer.
     * @param defaultVal if parsing fails
     * @return int value if success, else defaultVal
     * @throws NumberFormatException If the string does not contain a parsable integer.
     */
    public static int parseInt(String str, int defaultVal) throws NumberFormatException {
        // Null or blank gives defaultVal, as does text that is not an optional sign followed by
        // digits, such as "7.0" or "0x10". Digits beyond the int range, such as "3000000000", pass
        // the pattern, so Integer.parseInt throws and the exception reaches the caller.
        str = str != null ? str.trim() : "";
        if (str == null || str.isEmpty()) {
            return defaultVal;
        }
        if ( str.matches("[+-]?\\d+") ) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                throw e;
            }
        }
        return defaultVal;
    }

    /**
     * Accepts 0/1, ON/OFF and TRUE/FALSE after trimming, the words in any case. Null or empty
     * returns defaultVal, but a string of blanks trims to "" and, like any other text, throws
     * NumberFormatException with the original string in the message.
     */
    public static boolean parseBoolean(String string, boolean defaultVal) throws NumberFormatException {
        boolean value;
        if (string == null || string.isEmpty()) {
            return defaultVal;
        }
        String trimmed = string.trim();

        if ("0".equals(trimmed)) {
            value = false;
        } else if ("1".equals(trimmed)) {
            value = true;
        } else if ("ON".equalsIgnoreCase(trimmed)) {
            value = true;
        } else if ("OFF".equalsIgnoreCase(trimmed)) {
            value = false;
        } else if ("TRUE".equalsIgnoreCase(trimmed)) {
            value = true;
        } else if ("FALSE".equalsIgnoreCase(trimmed)) {
            value = false;
        } else {
            throw new NumberFormatException(String.format("Invalid boolean: %s", string));
        }
        return value;
    }

    public static ISample.eUnit parseEUnit(String string, ISample.eUnit defaultVal) {
        // Matches the exact constant name after trimming, so case matters. An unknown or
        // differently cased name falls back to defaultVal instead of passing on valueOf's
        // IllegalArgumentException.
        ISample.eUnit rv = defaultVal;
        if (string == null || string.isEmpty()) {
            return defaultVal;
        }
        string = string.trim();
        try {
            rv = ISample.eUnit.valueOf(string);
            if (rv == null) {
                rv = defaultVal;
            }
        } catch (IllegalArgumentException e) {
            rv = defaultVal;
        }
        return rv;
    }

    public static ISample.eScale parseEScale(String string, ISample.eScale defaultVal) {
        ISample.eScale value;
        if (string == null || string.isEmpty()) {
            return defaultVal;
        }
        string = string.trim();
        try {
            value = ISample.eScale.valueOf(string);
            if (value == null) {
                return defaultVal;
            }
            return value;
        } catch (IllegalArgumentException e) {
            return defaultVal;
        }
    }

    /**
     * A new formatter per call means no SimpleDateFormat instance, which is not thread-safe, is
     * shared. The pattern is day/month/year and the formatter is lenient by default, so an
     * out-of-range day rolls into the next month; text after a valid date is ignored.
     */
    public static Date parseDate(String string, Date defaultVal) {
        Date value;
        if (string == null || string.isEmpty()) {
            return defaultVal;
        }
        string = string.trim();
        try {
            value = new SimpleDateFormat("dd/MM/yyyy").parse ( string );
            if (value == null) {
                return defaultVal;
            }
            return value;
        } catch (ParseException e) {
            return defaultVal;
        }
    }

    /**
     * The trimmed string is matched against descriptions through valueOfDesc rather than against
     * constant names. An IllegalArgumentException from that lookup gives defaultVal.
     */
    public static PlotDataset2.PlotMeasurementType parseMeasurementType(String string, PlotDataset2.PlotMeasurementType defaultVal) {
        PlotDataset2.PlotMeasurementType rv;
        if (string == null || string.isEmpty()) {
            return defaultVal;
        }
        string = string.trim();
        try {
            rv = PlotDataset2.PlotMeasurementType.valueOfDesc ( string );
            if (rv == null && rv != PlotDataset2.PlotMeasurementType.NONE) {
                rv = defaultVal;
            }
        } catch (IllegalArgumentException e) {
            rv = defaultVal;
        }
        return rv;
    }

    /**
     * Exact constant names after trimming; unknown names give defaultVal.
     */
    public static Reference.ReferenceBoard parseReferenceBoard(String string, Reference.ReferenceBoard defaultVal) {
        Reference.ReferenceBoard rv;
        if (string == null || string.isEmpty()) {
            return defaultVal;
        }
        string = string.trim();
        try {
            rv = Reference.ReferenceBoard.valueOf(string);
            if (rv == null && rv != Reference.ReferenceBoard.NONE) {
                rv = defaultVal;
            }
        } catch (IllegalArgumentException e) {
            rv = defaultVal;
        }
        return rv;
    }

    /**
     * Matches the constant name such as "PERCENT_10", not the desc text "10%"; unknown names give
     * defaultVal. VideoBandwidth.getEnumByString looks up the same names.
     */
    public static VideoBandwidth parseVideoBandwidth(String string, VideoBandwidth defaultVal) {
        VideoBandwidth rv;
        if (string == null || string.isEmpty()) {
            return defaultVal;
        }
        string = string.trim();
        try {
            rv = VideoBandwidth.valueOf(string);
            if (rv == null) {
                rv = defaultVal;
            }
        } catch (IllegalArgumentException e) {
            rv = defaultVal;
        }
        return rv;
    }

    /**
     * Same name-based lookup as parseVideoBandwidth, for the trigger repeat mode.
     */
    public static TransientAnalyzerTab.TriggerRepeat parseTriggerRepeat(String string, TransientAnalyzerTab.TriggerRepeat defaultVal) {
        TransientAnalyzerTab.TriggerRepeat rv;
        if (string == null || string.isEmpty()) {
            return defaultVal;
        }
        string = string.trim();
        try {
            rv = TransientAnalyzerTab.TriggerRepeat.valueOf(string);
            if (rv == null) {
                rv = defaultVal;
            }
        } catch (IllegalArgumentException e) {
            rv = defaultVal;
        }
        return rv;
    }

    /**
     * Uses the enum's own string lookup; a null result or an IllegalArgumentException gives
     * defaultVal.
     */
    public static TransientAnalyzerTab.TriggerType2 parseTriggerType2(String string, TransientAnalyzerTab.TriggerType2 defaultVal) {
        TransientAnalyzerTab.TriggerType2 rv;
        if (string == null || string.isEmpty()) {
            return defaultVal;
        }
        string = string.trim();
        try {
            rv = TransientAnalyzerTab.TriggerType2.getTriggerTypeByString ( string );
            if (rv == null) {
                rv = defaultVal;
            }
        } catch (IllegalArgumentException e) {
            rv = defaultVal;
        }
        return rv;
    }

    /**
     * Same pattern as parseTriggerType2, using the trigger source lookup.
     */
    public static TransientAnalyzerTab.TriggerSource2 parseTriggerSource2(String string, TransientAnalyzerTab.TriggerSource2 defaultVal) {
        TransientAnalyzerTab.TriggerSource2 rv;
        if (string == null || string.isEmpty()) {
            return defaultVal;
        }
        string = string.trim();
        try {
            rv = TransientAnalyzerTab.TriggerSource2.getTriggerSourceByString ( string );
            if (rv == null) {
                rv = defaultVal;
            }
        } catch (IllegalArgumentException e) {
            rv = defaultVal;
        }
        return rv;
    }

    /**
     * Same pattern, using WideBandRange2.getRangeByString.
     */
    public static TransientAnalyzerTab.WideBandRange2 parseWideBandRange2(String string, TransientAnalyzerTab.WideBandRange2 defaultVal) {
        TransientAnalyzerTab.WideBandRange2 rv;
        if (string == null || string.isEmpty()) {
            return defaultVal;
        }
        string = string.trim();
        try {
            rv = TransientAnalyzerTab.WideBandRange2.getRangeByString ( string );
            if (rv == null) {
                rv = defaultVal;
            }
        } catch (IllegalArgumentException e) {
            rv = defaultVal;
        }
        return rv;
    }

    /**
     * Same pattern, using NarrowBandSpan.getRangeByString.
     */
    public static TransientAnalyzerTab.NarrowBandSpan parseNarrowBandSpan(String string, TransientAnalyzerTab.NarrowBandSpan defaultVal) {
        TransientAnalyzerTab.NarrowBandSpan rv;
        if (string == null || string.isEmpty()) {
            return defaultVal;
        }
        string = string.trim();
        try {
            rv = TransientAnalyzerTab.NarrowBandSpan.getRangeByString ( string );
            if (rv == null) {
                rv = defaultVal;
            }
        } catch (IllegalArgumentException e) {
            rv = defaultVal;
        }
        return rv;
    }

    /**
     * Same rules as parseInt with the long range: digit strings beyond the long range match the
     * pattern and make Long.parseLong throw to the caller.
     */
    public static long parseLong(String str, long defaultVal) throws NumberFormatException {
        str = str != null ? str.trim() : "";
        if (str == null || str.isEmpty()) {
            return defaultVal;
        }
        if ( str.matches("[+-]?\\d+") ) {
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException e) {
                throw e;
            }
        }
        return defaultVal;
    }

    /**
     * Returns a new array of the input's length and leaves the input unchanged.
     */
    public static double[] lowPass10Percent(double[] unfilteredData) {
        double[] data = new double[unfilteredData.length];

        for (int i = 0; i < data.length; i++)
        {
            double sum1 = 0;
            double sum2 = 0;
            // FIR pass with the 21 taps centred on i. Taps that fall outside the array are skipped
            // and left out of the divisor, keeping unit gain at the edges.
            for (int j = 0; j < FILTER_TAPS_10P.length; j++)
                if (i - (FILTER_TAPS_10P.length / 2) + j < 0)
                    continue;
                else if (i - (FILTER_TAPS_10P.length / 2) + j > unfilteredData.length - 1)
                    continue;
                else
                {
                    sum1 += FILTER_TAPS_10P[j];
                    sum2 += FILTER_TAPS_10P[j] * unfilteredData[i - (FILTER_TAPS_10P.length / 2) + j];
                }
            data[i] = sum2 / sum1;
        }

        // the FIR result above is replaced by a 100 point moving average of the input
        for (int i = 0; i < data.length; i++) {
            double sum1 = 0;

            // The window covers the 100 samples from i - 5 to i + 94. Outputs with i < 5 and the
            // last 94 outputs sum fewer than 100 samples but are still divided by 100.
            for (int j = 0; j < 100; j++)
                if (i - (100 / 20) + j < 0)
                    continue;
                else if (i - (100 / 20) + j > unfilteredData.length - 1)
                    continue;
                else
                    sum1 += unfilteredData[i - (100 / 20) + j];

            data[i] = sum1 / 100;
        }
        return data;
    }

    /**
     * Same centred, sum-normalized FIR as the first pass of lowPass10Percent, using
     * FILTER_TAPS_3P; returns a new array of the same length.
     */
    public static double[] lowPass3Percent(double[] unfilteredData) {
        double[] data = new double[unfilteredData.length];

        for (int i = 0; i < data.length; i++) {
            double sum1 = 0;
            double sum2 = 0;

            for (int j = 0; j < FILTER_TAPS_3P.length; j++)
                if (i - (FILTER_TAPS_3P.length / 2) + j < 0)
                    continue;
                else if (i - (FILTER_TAPS_3P.length / 2) + j > unfilteredData.length - 1)
                    continue;
                else {
                    sum1 += FILTER_TAPS_3P[j];
                    sum2 += FILTER_TAPS_3P[j] * unfilteredData[i - (FILTER_TAPS_3P.length / 2) + j];
                }

            // sum1 is the sum of the taps that overlapped the array. Dividing by it rather than by
            // the full tap sum keeps edge outputs on the signal's scale.
            data[i] = sum2 / sum1;
        }
        return data;
    }

    /**
     * Triggers on the positive slope
     * @deprecated
     * @param waveform
     * @param trigger
     * @return
     */
    @Deprecated
    public static double[][] triggerPositiveSlope(double[][] waveform, double trigger) {
        // Finds the first i where y is below trigger and the next sample is at or above it. If no
        // such point exists, the loop leaves triggerPoint at length - 1.
        int triggerPoint = 0;
        while (triggerPoint < waveform[0].length - 1) {
            if (waveform[1][triggerPoint] < trigger && waveform[1][triggerPoint+1] >= trigger)
                break;
            triggerPoint++;
        }

        // The shared shift is added before it grows by 5, so successive calls start 0, 5, 10 ...
        // 200 samples after the crossing and then wrap back to 0. The result therefore depends on
        // how many calls came before, from any caller.
        triggerPoint += shift;
        shift += 5;
        if (shift > 200)
            shift = 0;

        // A start too close to the end falls back to 0, so for inputs of two or more samples the
        // output holds at least two.
        if (triggerPoint > waveform[0].length-2) {
            triggerPoint = 0;
        }

        // Output x values are shifted so the trigger sample sits at x = 0; y values are copied.
        double[][] triggeredWaveform = new double[2][waveform[0].length - triggerPoint];
        for (int i = triggerPoint; i < waveform[0].length; i++)
        {
            triggeredWaveform[0][i - triggerPoint] = waveform[0][i] - waveform[0][triggerPoint];
            triggeredWaveform[1][i - triggerPoint] = waveform[1][i];
        }
        return triggeredWaveform;
    }

    /**
     * Fills every given array with value. With no arrays nothing happens, and a null array among
     * them throws NullPointerException.
     */
    public static void setDoubleArray(double value, double[] ...dataArrays) {
        for (int i = 0; i < dataArrays.length; ++i) {
            for (int j = 0; j < dataArrays[i].length; ++j) {
                dataArrays[i][j] = value;
            }
        }
    }

    /**
     * Integer counterpart of setDoubleArray.
     */
    public static void setIntArray(int value, int[] ...dataArrays) {
        for (int i = 0; i < dataArrays.length; ++i) {
            for (int j = 0; j < dataArrays[i].length; ++j) {
                dataArrays[i][j] = value;
            }
        }
    }

    @Deprecated
    public static void startClock(String timerID) {
        // Starting again under the same ID replaces the start time but keeps the sum collected by
        // pauseClock, so start/pause pairs add up.
        startTimeStamps.put(timerID, System.currentTimeMillis());
    }

    @Deprecated
    public static double printClock(String timerID) {
        // Logs the accumulated sum plus the running segment, but returns only the running segment
        // in seconds. Example: started at 1000 ms, paused at 3500 (sum 2500), restarted at 5000
        // and printed at 6000 logs 3.500 s and returns 1.0. A paused timer (start 0) adds nothing.
        long current = System.currentTimeMillis();
        double time_s_i = 0;
        long sum = clockSums.containsKey ( timerID ) ? clockSums.get ( timerID ) : 0;
        if ((startTimeStamps.containsKey(timerID))) {
            long start = startTimeStamps.get(timerID);
            if ( start ==0 ) {
                time_s_i = 0;
            } else {
                time_s_i = (current - start) / 1000.0;
            }
        }
        Log.w ( "  %s: %.3fs", timerID, sum / 1000.0 + time_s_i );
        return time_s_i;
    }

    @Deprecated
    public static void pauseClock(String timerID) {
        // Adds the time since the last start to the sum and marks the timer paused by storing 0,
        // which printClock recognises.
        long current = System.currentTimeMillis();
        long sum = clockSums.containsKey ( timerID ) ? clockSums.get ( timerID ) : 0;
        long start = startTimeStamps.containsKey(timerID) ? startTimeStamps.get(timerID) : 0;
        clockSums.put( timerID, sum + (current - start) );
        startTimeStamps.put(timerID, 0L);
    }

    private static double convertDBCPHZtoNVPSQRTHZ(double dBc_p_Hz) {
        // Same conversion as convertFromdBcTonVpHz, written directly as 10^(x/20) * 1E9: -160
        // dBc/Hz gives 10 nV per root Hz.
        return ( Math.pow ( 10.0, (dBc_p_Hz)/20.0 ) ) * 1E9;
    }

    /**
     * Rebuilds a spur with its peak, per-Hz peak, replacement and spur data converted, keeping
     * index, frequencies and the dB thresholds as they were. The y row of the array returned by
     * getSpurData is overwritten in place before it goes to the new Spur2.
     */
    private static Spur2 convertDBCPHZtoNVPSQRTHZ_Spur2(Spur2 spur) {
        double peak = convertDBCPHZtoNVPSQRTHZ ( spur.getPeakValue ( false, ISample.eUnit.dBc ));
        double peakPerHz = convertDBCPHZtoNVPSQRTHZ ( spur.getPeakValue ( false, ISample.eUnit.dBc_p_Hz ));
        double replacement = convertDBCPHZtoNVPSQRTHZ ( spur.getReplacement ());

        double[][] spurData = spur.getSpurData ();

        // A null spur data array gives length -1, and the conversion loop is skipped.
        int length = spurData == null ? -1 : spurData[0].length;
        for ( int i = 0; i < length; i++ )
            spurData[1][i] = convertDBCPHZtoNVPSQRTHZ ( spurData[1][ i ]);

        return new Spur2 ( spur.originalIndex,
                           spur.getSpurFrequencyStart (),
                           spur.getSpurFrequency (),
                           spur.getSpurFrequencyStop (),
                           peak, peakPerHz,
                           spur.getSpurThreshold (  ISample.eUnit.dBc ),
                           spur.getSpurThreshold (  ISample.eUnit.dBc_p_Hz ),
                           replacement,
                           spurData
        );
    }

    /**
     * Inverse of convertDBCPHZtoNVPSQRTHZ: 10 nV gives 20 * log10(1E-8) = -160, and zero gives
     * negative infinity.
     */
    private static double convertNVPSQRTHZtoDBCPHZ(double nV_p_sqrt_Hz) {
        return (20 * Math.log10 ( (nV_p_sqrt_Hz)/1E9 ));
    }

    /**
     * Mirror of convertDBCPHZtoNVPSQRTHZ_Spur2, going from nV per root Hz back to dB. The spur
     * data's y row is again overwritten in place.
     */
    private static Spur2 convertNVPSQRTHZtoDBCPHZ_Spur2(Spur2 spur) {
        double peak = convertNVPSQRTHZtoDBCPHZ ( spur.getPeakValue ( false, ISample.eUnit.dBc ));
        double peakPerHz = convertNVPSQRTHZtoDBCPHZ ( spur.getPeakValue ( false, ISample.eUnit.dBc_p_Hz ));
        double replacement = convertNVPSQRTHZtoDBCPHZ ( spur.getReplacement ());

        double[][] spurData = spur.getSpurData ();

        int length = spurData == null ? -1 : spurData[0].length;
        for ( int i = 0; i < length; i++ )
            spurData[1][i] = convertNVPSQRTHZtoDBCPHZ ( spurData[1][ i ]);

        return new Spur2 ( spur.originalIndex,
                           spur.getSpurFrequencyStart (),
                           spur.getSpurFrequency (),
                           spur.getSpurFrequencyStop (),
                           peak, peakPerHz,
                           spur.getSpurThreshold (  ISample.eUnit.dBc ),
                           spur.getSpurThreshold (  ISample.eUnit.dBc_p_Hz ),
                           replacement,
                           spurData
        );
    }

    /**
     * Converts the y values of a dataset to originalUnits, which here is the unit converted to.
     * dBV_p_Hz and dBc_p_Hz use the same formulas. The series is rebuilt from getOriginalData,
     * spurs are replaced by converted copies, and the relative noise floor is converted in place
     * before everything is stored back.
     */
    public static void convertYUnitPlotDataset(PlotDataset2 plotData2, ISample.eUnit originalUnits) {

        ISample.eUnit oldUnits = plotData2.getyUnit();
        // Nothing to do when the dataset already uses the requested unit.
        if ( oldUnits == originalUnits )
            return;

        XYSeries originalCopy = plotData2.getOriginalData();
        // A new series under the same key receives the converted points.
        XYSeries originalCopyNew = new XYSeries (plotData2.getKey());

        // Both come from the dataset itself. The noise floor array is converted element by element
        // and the spur list is cleared and refilled, so these objects are changed rather than
        // replaced.
        double[] rbw_noisefloor = plotData2.getRelativeNoisefloor();
        List<Spur2> spurList = plotData2.getSpurList();

        // Convert plotData2
        if ( oldUnits == ISample.eUnit.dBV_p_Hz || oldUnits == ISample.eUnit.dBc_p_Hz ) {
            if ( originalUnits == ISample.eUnit.nV_p_sqrt_Hz ) {
                for ( int i = 0; i < originalCopy.getItemCount (); i++ ) {
                    XYDataItem xyDataItem = originalCopy.getDataItem ( i );
                    originalCopyNew.add (
                            xyDataItem.getXValue (),
                            convertDBCPHZtoNVPSQRTHZ ( xyDataItem.getYValue () ));
                }
                List<Spur2> spurList2 = new ArrayList<> ();
                for ( Spur2 spur : spurList ) {
                    spurList2.add ( convertDBCPHZtoNVPSQRTHZ_Spur2 ( spur ));
                }
                // The list taken from the dataset is emptied and refilled with the converted
                // spurs, so it stays the same list object.
                spurList.clear ();
                spurList.addAll ( spurList2 );
                int length = rbw_noisefloor == null ? -1 : rbw_noisefloor.length;
                for ( int i = 0; i < length; i++ )
                    rbw_noisefloor[i] = convertDBCPHZtoNVPSQRTHZ ( rbw_noisefloor[ i ]);
            } else if ( originalUnits == ISample.eUnit.dBV_p_Hz || originalUnits == ISample.eUnit.dBc_p_Hz ) {
                // same scale, data is copied unchanged
                for ( int i = 0; i < originalCopy.getItemCount (); i++ ) {
                    XYDataItem xyDataItem = originalCopy.getDataItem ( i );
                    originalCopyNew.add ( xyDataItem.getXValue (), xyDataItem.getYValue () );
                }
            }
        } else if ( oldUnits == ISample.eUnit.nV_p_sqrt_Hz ) {
            // [nV / sqrt(Hz)] = [1E9 * 10^(dBc_p_Hz / 20)]
            if ( originalUnits == ISample.eUnit.dBV_p_Hz || originalUnits == ISample.eUnit.dBc_p_Hz ) {
                for ( int i = 0; i < originalCopy.getItemCount (); i++ ) {
                    XYDataItem xyDataItem = originalCopy.getDataItem ( i );
                    originalCopyNew.add (
                                    xyDataItem.getXValue (),
                                    convertNVPSQRTHZtoDBCPHZ ( xyDataItem.getYValue ()));
                }
                List<Spur2> spurList2 = new ArrayList<> ();
                for ( Spur2 spur : spurList ) {
                    spurList2.add ( convertNVPSQRTHZtoDBCPHZ_Spur2 ( spur ));
                }
                spurList.clear ();
                spurList.addAll ( spurList2 );
                int length = rbw_noisefloor == null ? -1 : rbw_noisefloor.length;
                for ( int i = 0; i < length; i++ )
                    rbw_noisefloor[i] = convertNVPSQRTHZtoDBCPHZ ( rbw_noisefloor[ i ]);
            }
        }
        // Unit and data are stored back on every path that reaches this point, with the x unit
        // kept as it was.
        plotData2.setUnit ( plotData2.getxUnit (), originalUnits );
        plotData2.setData ( originalCopyNew, rbw_noisefloor, spurList );
    }

    /**
     * Converts every second value (the y-values) of the annotation data
     * @param annotationData
     * @param oldUnits
     * @param newUnits
     */
    public static void convertYUnitAnnotationData(double[] annotationData, ISample.eUnit oldUnits, ISample.eUnit newUnits) {

        // Interleaved pairs {x0, y0, x1, y1, ...}: only the odd indices, the y values, are
        // converted, in place. From dB to nV, -160 at index 1 becomes 10. Other unit pairs leave
        // the array unchanged.
        if ( oldUnits == newUnits )
            return;
        if ( annotationData == null )
            return;

        // Convert annotations
        if ( oldUnits == ISample.eUnit.dBV_p_Hz || oldUnits == ISample.eUnit.dBc_p_Hz ) {
            if ( newUnits == ISample.eUnit.nV_p_sqrt_Hz ) {
                for ( int i = 1; i < annotationData.length; i += 2 ) {
                    annotationData[i] = Math.pow ( 10.0, (annotationData[i])/20.0 ) * 1E9;
                }
            }
        } else if ( oldUnits == ISample.eUnit.nV_p_sqrt_Hz ) {
            if ( newUnits == ISample.eUnit.dBV_p_Hz || newUnits == ISample.eUnit.dBc_p_Hz ) {
                for ( int i = 1; i < annotationData.length; i += 2 ) {
                    annotationData[i] = 20 * Math.log10 ( (annotationData[i])/1E9 );
                }
            }
        }
    }

    /**
     * Policy for createFile when the target exists: BACKUP moves the old file into an old
     * subfolder, OVERWRITE leaves it for the caller to overwrite, DONT_OVERWRITE keeps it and
     * still reports success, and ASK lets the user choose.
     */
    public static enum FileCreation {
        OVERWRITE,
        BACKUP,
        DONT_OVERWRITE,
        ASK;
    }

    /**
     *
     * @param path
     * @param fideCreation
     * @param openDialog
     * @return if file was created or already exists
     */
    public static boolean createFile(File path, FileCreation fideCreation, final boolean openDialog) {
        // A missing file is created together with any missing parent folders, and true is returned
        // at once without the dialog. An existing file is handled by the policy: true means the
        // caller may go on writing to path, false means it should not.
        try {
            if ( path.exists() == false ) {

                if ( path.getParentFile ().exists () == false ) {
                    path.getParentFile ().mkdirs ();
                }
                path.createNewFile ();

                return true;
            }

            // check what policy to use to overwrite existing files
            int value;
            // The confirm dialog returns 0 for yes, 1 for no, 2 for cancel and -1 when closed. Yes
            // leads to the backup branch, no to overwrite, and the rest to false.
            if ( fideCreation == Helper.FileCreation.ASK ) {
                String pathStr = String.format ( "%s %s", path.getName (), Lang.get ( Lang.Str.DIALOG_ALREADYEXIST ) );
                value = JOptionPane.showConfirmDialog ( Gui.gui,
                                                        pathStr, Lang.get ( Lang.Str.DIALOG_ALREADYEXIST_TITLE ),
                                                        JOptionPane.YES_NO_CANCEL_OPTION );
            } else if ( fideCreation == Helper.FileCreation.BACKUP ) {
                value = 0;
            } else if ( fideCreation == Helper.FileCreation.OVERWRITE ) {
                value = 1;
            } else if ( fideCreation == Helper.FileCreation.DONT_OVERWRITE ) {
                return true;
            } else {
                value = 2;
            }

            // The backup target is parent/old/ followed by a yyyy-MM-dd-HHmmss_ prefix and the
            // file name, so repeated backups of one file sort by time. After a successful move,
            // path no longer exists and the caller can write a fresh file there.
            if ( value == 0 ) { // yes
                // move old file into the "old" subfolder with a timestamp prefix
                Calendar cal = Calendar.getInstance ();
                SimpleDateFormat sdf = new SimpleDateFormat ( "yyyy-MM-dd-HHmmss_" );
                File toFile = null;

                // The two branches differ only in the path separator.
                if ( OSUtil.isWindows () ) {
                    final String folderStr =  String.format ( "%s\\old\\%s%s",
                                                              path.getParent (),
                                                              sdf.format ( cal.getTime () ),
                                                              path.getName ());
                    toFile = new File ( folderStr );
                } else {
                    final String folderStr =  String.format ( "%s/old/%s%s",
                                                              path.getParent (),
                                                              sdf.format ( cal.getTime () ),
                                                              path.getName ());
                    toFile = new File ( folderStr );
                }

                try {
                    FileUtils.moveFile ( path, toFile );
                } catch ( IOException ex ) {
                    Log.exception ( ex );
                    return false;
                }
            } else if ( value == 1 ) { // no
                // existing file is overwritten by the caller
            } else {
                // Cancel or a closed dialog leaves the file untouched and tells the caller not to
                // write.
                return false;
            }

            // Show where the file was saved
            if ( openDialog ) {
                Helper.showHyperlinkDialog ( Lang.get ( Lang.Str.DIALOG_SAVED ),
                                             Lang.get ( Lang.Str.DIALOG_SAVEDTO) + "\n",
                                             path.getAbsolutePath (),
                                             "",
                                             path );
            }

            return true;

        } catch ( IOException ex ) {
            // A failure to create the new file is logged and reported as false.
            Log.exception (ex);
        }
        return false;
    }

    @Deprecated
    public static String changeDateFormat(String date, SimpleDateFormat sdfIn, SimpleDateFormat sdfOut, String defaultVal) {
        String rv;
        try {
            // Parses date with sdfIn and reformats it with sdfOut; text that sdfIn cannot parse
            // gives defaultVal.
            rv = sdfOut.format ( sdfIn.parse ( date ));
        } catch ( ParseException e ) {
            rv = defaultVal;
        }
        return rv;
    }

    /**
     * Shows a message with a link that opens the folder of fToLink
     * @param title
     * @param expl1
     * @param filename
     * @param expl2
     * @param fToLink
     */
    static public void showHyperlinkDialog(String title, String expl1, String filename, String expl2, File fToLink) {
        // Builds an HTML pane styled with the default JLabel font, shows it in a modal plain
        // message dialog over Gui.gui, and lets the link open the folder that contains fToLink.
        String htmlFontSize = "", htmlFontFamily = "", htmlFontWeight = "";
        // Create font for text display
        JLabel label = new JLabel ();
        Font font = label.getFont ();
        htmlFontFamily   = String.format ("font-family:%s;"    , font.getFamily ());
        htmlFontWeight   = String.format ("font-weight:%s;"    , font.isBold () ? "bold" : "normal" );
        htmlFontSize     = String.format ("font-size:%dpt;"    , font.getSize ());
        JEditorPane ep = new JEditorPane ( "text/html",
                "<html><body style='" + htmlFontFamily + htmlFontWeight + htmlFontSize + "'>" +
                        expl1 + "<a href=''>" + filename + "</a>" + expl2 + "</body></html>" );
        // Only ACTIVATED events (clicks) act. The href is empty and unused; the folder to open
        // comes from fToLink. Failures to open the folder are ignored.
        ep.addHyperlinkListener ( new HyperlinkListener () {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if ( e.getEventType ().equals ( HyperlinkEvent.EventType.ACTIVATED )) {
                    try {
                        Desktop.getDesktop ().open ( fToLink.getParentFile () );
                    } catch ( Exception ex ) {
                    }
                }
            }
        } );

        ep.setEditable ( false );
        // Giving the pane the label's background makes it blend into the option pane.
        ep.setBackground ( label.getBackground () );

        JOptionPane.showMessageDialog ( Gui.gui, ep, title, JOptionPane.PLAIN_MESSAGE );
    }


    /**
     *
     * @param title
     * @param url
     * @param file
     * @param showProgressbar
     * @param afterDownloadFinished
     */
    static public void downloadFromURL(final String title,
                                       final URL url,
                                       final File file,
                                       final boolean showProgressbar,
                                       final Runnable afterDownloadFinished) {

        // With a progress bar the download runs on a new thread and the method returns at once;
        // without one it runs on the calling thread and returns when done. In both modes
        // afterDownloadFinished runs after the transfer, also when the transfer failed.
        if ( showProgressbar ) {

            final JProgressBar progressBar = new JProgressBar ( 0, 100 );
            progressBar.setValue ( 0 );
            progressBar.setStringPainted ( true );

            // The dialog is non-modal and the user cannot close it, so it stays until the worker
            // hides it in finally.
            final JDialog progressDialog = new JDialog ( Gui.gui );
            progressDialog.setLayout ( new MigLayout ( "insets 5", "", "" ));
            progressDialog.add ( new JLabel ( title ), "wrap" );
            progressDialog.add ( progressBar, "w 500!" );
            progressDialog.pack ();
            progressDialog.setModal ( false );
            progressDialog.setDefaultCloseOperation ( JDialog.DO_NOTHING_ON_CLOSE );
            progressDialog.setAlwaysOnTop ( true );
            progressDialog.setLocationRelativeTo ( Gui.gui );
            progressDialog.setVisible ( true );

            new Thread () {
                @Override
                public void run() {
                    FileOutputStream fileOutputStream = null;
                    Log.i ( "downloading URL: %s", url );

                    try {
                        // The size comes from a separate HEAD request and is only used for the
                        // percentage and the MB total; it is -1 when the server sends no length.
                        final int fileSize = getFileSize ( url );
                        final double mb = fileSize / (1024D*1024D);

                        ReadableByteChannel rbc = Channels.newChannel ( url.openStream () );
                        fileOutputStream = new FileOutputStream ( file );
                        long numbytesDownloaded = 0;
                        // Bytes move in chunks of 120400, each written at the current end of the
                        // file through transferFrom with an explicit position. The loop ends at
                        // the first transfer that moves no bytes.
                        long numbytesToDownload = 120400;
                        long numbytesDownloadedIter;
                        do {
                            numbytesDownloadedIter = fileOutputStream.getChannel ().transferFrom ( rbc, numbytesDownloaded, numbytesToDownload);
                            numbytesDownloaded += numbytesDownloadedIter;
                            // Percentage of bytes so far, e.g. 60200 of 1204000 gives 5. The
                            // values are copied into finals so the Runnable queued with
                            // invokeLater updates the bar on the event dispatch thread.
                            final int progress = (int) (numbytesDownloaded * 100 / fileSize);
                            final double mbdownloaded = numbytesDownloaded / (1024D*1024D);
                            SwingUtilities.invokeLater ( new Runnable () {
                                @Override
                                public void run() {
                                    progressBar.setValue ( progress );
                                    progressBar.setString ( String.format ( "%.2f %s/%.2f%s", mbdownloaded, Lang.get ( UNIT_MEGABYTE ), mb, Lang.get ( UNIT_MEGABYTE )));
                                }
                            } );
                        } while (numbytesDownloadedIter > 0);

                    } catch ( MalformedURLException  ex ) {
                        Log.exception ( ex );
                    } catch ( IOException  ex ) {
                        Log.exception ( ex );
                    } finally {
                        // The dialog is hidden and the stream closed in finally, whether the
                        // transfer finished or threw.
                        progressDialog.setVisible ( false );
                        try {
                            if ( fileOutputStream != null )
                                fileOutputStream.close ();
                        } catch ( IOException  ex ) {
                            Log.exception ( ex );
                        }
                    }

                    // The callback runs on the worker thread, not on the event dispatch thread.
                    if ( afterDownloadFinished != null )
                        afterDownloadFinished.run ();
                }
            }.start ();
        } else {
            FileOutputStream fileOutputStream = null;
            try {
                // This path deletes an existing file and creates an empty one before writing; the
                // progress path writes into the file stream directly.
                if ( file.exists () )
                    file.delete ();
                file.createNewFile ();
                ReadableByteChannel rbc = Channels.newChannel ( url.openStream () );
                fileOutputStream = new FileOutputStream ( file );
                long numbytesDownloaded = 0;
                long numbytesToDownload = 120400;
                long numbytesDownloadedIter = 0;
                do {
                    numbytesDownloadedIter = fileOutputStream.getChannel ().transferFrom ( rbc, numbytesDownloaded, numbytesToDownload);
                    numbytesDownloaded += numbytesDownloadedIter;
                } while (numbytesDownloadedIter > 0);
            } catch ( Exception ex ) {
                Log.exception ( ex );
            } finally {
                try {
                    if ( fileOutputStream != null )
                        fileOutputStream.close ();
                } catch ( IOException  ex ) {
                    Log.exception ( ex );
                }
            }
            // Here the callback runs on the calling thread after the download returned.
            if ( afterDownloadFinished != null )
                afterDownloadFinished.run ();
        }
    }

    /**
     * Sends a HEAD request and reads the Content-Length header. It returns -1 when the header is
     * missing, when the length does not fit an int, or on an I/O error.
     */
    private static int getFileSize(URL url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection ();
            conn.setRequestMethod ( "HEAD" );
            conn.getInputStream ();
            return conn.getContentLength ();
        } catch ( IOException e ) {
            return -1;
        } finally {
            conn.disconnect ();
        }
    }


    /**
     * Find Index of value that is closest to input 'value' within 'array'
     * @param array
     * @return index
     */
    @Deprecated
    public static int findNearestIndex(final double[] array, final double value) {
        // Null returns 0, the same as a match at index 0, and an empty array throws on array[0].
        // On equal distances the first index is kept.
        if ( array == null )
            return 0;
        final int len = array.length;
        int closest_index = 0;
        double closest = array[0];
        for (int i = 0; i < len; i++) {
            if (Math.abs(value - array[i]) < Math.abs(value - closest)) {
                closest_index = i;
                closest = array[i];
            }
        }
        return closest_index;
    }

    /**
     * Does binary search with input max_diff
     * @param seriesData
     * @param key
     * @param low
     * @param high
     * @param max_diff
     * @return
     */
    public static int findClosestXInXYSeries(final XYSeries seriesData,
                                             final double key,
                                             int low,
                                             int high,
                                             final double max_diff) {
        // Recursive binary search over x values, which must be ascending. It returns the first
        // midpoint within max_diff of key, which need not be the closest point, and -1 once the
        // range is empty. Example with x {0, 10, 20, 30}, key 21 and max_diff 2: mid 1 (10), then
        // mid 2 (20), which is returned.
        if (high < low)
            return -1; // not found
        // The unsigned shift halves the sum correctly even when low + high overflows int.
        int mid = (low + high) >>> 1;
        // Returns -1 when low or high lies outside the series.
        if ( 0 > mid || mid > seriesData.getItemCount () - 1 )
            return -1;
        double midVal = seriesData.getX(mid).doubleValue ();
        if ( Math.abs ( key - midVal ) < max_diff )
            return mid;
        if (key > midVal)
            return findClosestXInXYSeries ( seriesData, key, mid + 1, high, max_diff);
        else if (key < midVal)
            return findClosestXInXYSeries ( seriesData, key, low, mid - 1, max_diff);
        else
            return mid; // key found
    }

    // [2][samples] => {[Xvalues], [Yvalues]}
    // w2 weight of P1, 0 <= w2 <= 1
    // P = w2 * P1 + (1-w2) * P2
    // Only X points present in both plots are kept
    public static double[][] averageInPlot(double[][] P1, double[][] P2, double w2) {
        // A zero weight returns P2 itself, not a copy, so later changes to the result also change
        // P2.
        if ( w2 == 0 )
            return P2;

        ArrayList<double[]> Pout = new ArrayList<> ();
        final int s2 = P2[0].length;
        final int s1 = P1[0].length;

        int i2 = 0;
        for(int i1 = 0; i1 < s1; i1++) {
            final double x1 = P1[0][i1];
            // Both x rows must be ascending: the P2 pointer only moves forward, and each P1 point
            // is paired with the first P2 x that is not below it.
            for(; i2 < s2 && P2[0][i2] < x1; i2++) { }

            // Points are kept only where x is exactly equal. Example: P1 x {1, 2, 3}, P2 x {2, 3,
            // 4}, w2 0.25 give x {2, 3}, each with y = 0.25 * P1 + 0.75 * P2.
            if (i2 < s2 && P2[0][i2] == x1)
                Pout.add ( new double[]{ x1, w2 * P1[1][i1] + (1-w2) * P2[1][i2] } );
        }

        double[][] Pout2 = new double[2][Pout.size ()];
        for(int i = 0; i < Pout2[0].length; i++) {
            final double[] PoutVector = Pout.get ( i );
            Pout2[0][i] = PoutVector[0];
            Pout2[1][i] = PoutVector[1];
        }

        return Pout2;
    }


    @Deprecated
    public static double[][] shiftTrace(double[][] plotIn, double value) {
        // Returns a new array with x copied and value added to each y.
        final int s1 = plotIn[0].length;
        double[][] Pout = new double[2][s1];
        for(int i = 0; i < s1; i++) {
            Pout[0][i] = plotIn[0][i];
            Pout[1][i] = plotIn[1][i] + value;
        }
        return Pout;
    }

    @Deprecated
    public static int getPointsWithinRange(List<Double> data, double lowerlimit, double upperLimit) {
        // Counts values in the closed interval [lowerlimit, upperLimit].
        int num = 0;
        for (double value : data) {
            if (value >= lowerlimit && value <= upperLimit)
                num++;
        }
        return num;
    }

    /**
     * See dialog to save transient file
     * @param extensions
     * @return if set to null user has
     *   clicked on cancel
     */
    static public File getTransientSaveFile(FileManager.FileExtension[] extensions) {
        // Opens FileManager's save dialog; null means the user cancelled. Title and button text
        // are fixed and not taken from Lang.
        File fileOut = FileManager.userSaveFile ( "Save plot to file" , "Save", extensions);
        if (fileOut == null) {
            return null;
        }
        return fileOut;
    }

    /**
     * @param extensions
     * @return if set to null user has
     * clicked on cancel
     */
    static public File getPlotSaveFile(FileManager.FileExtension[] extensions) {
        // Same dialog and texts as getTransientSaveFile.
        File fileOut = FileManager.userSaveFile ( "Save plot to file" , "Save", extensions);

        if (fileOut == null) {
            return null;
        }
        return fileOut;
    }

    /**
     * @param extensions
     * @return if set to null user has
     * clicked on cancel
     */
    static public File getPlotSaveFileExtendedFC(FileManager.FileExtension[] extensions) {
        // Uses FileManager.userSaveFileExtendedFC instead of userSaveFile, with the same title and
        // button text; null still means cancel.
        File fileOut = FileManager.userSaveFileExtendedFC ( "Save plot to file" , "Save", extensions);

        if (fileOut == null) {
            return null;
        }
        return fileOut;
    }

    /**
     * @deprecated
     * Saves a chart screenshot to an PNG file.
     * @param target File object
     * @param chartPanel Chart panel
     */
    @Deprecated
    static public String saveSpectrumPlot_png(final File target, final ChartPanel chartPanel) throws IOException{

        // Check if filename is ending on .png
        String targetName = target.getPath();
        // A missing .png suffix is added to both the full path and the short name, so "plot" is
        // saved as plot.png and "plot.png" is returned.
        String targetNameShort = target.getName ();
        String fileFormat = "png";
        String formatExt = "." + fileFormat;

        if ( ! targetName.endsWith( formatExt) ) {
            targetName = targetName + formatExt;
            targetNameShort += formatExt;
        }
        final File targetPNG = new File( targetName );

        // The chart panel must be displayable, since createImage returns null for a component that
        // is not.
        final Dimension d = chartPanel.getSize();
        try {
            // Creates an empty file and any missing folders first. A failure here is printed and
            // returns null before anything is drawn.
            if (!targetPNG.exists()) {
                if (!targetPNG.getParentFile().exists()) {
                    targetPNG.getParentFile().mkdirs();
                }
                targetPNG.createNewFile();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }

        // Load logo image
        BufferedImage image = null;
        // A logo that fails to load leaves image null, and drawImage then draws nothing in its
        // place.
        try {
            image = ImageIO.read ( ConfigManager.getLogoSmallFile () );
        } catch (IOException e) {
        }

        // Calculate top space and required image size
        final int h = 60;
        // The image is the chart size plus a 60-pixel header, and the buffer is 2 pixels larger
        // each way, leaving a 1-pixel margin.
        final int w = d.width;
        final int h_img = d.height + h;

        // Create buffered image in memory (for painting)
        // setting default white color to the image
        // (default is grey without this)
        final BufferedImage imgbuffer = (BufferedImage) chartPanel.createImage(
                w + 2, h_img + 2 );
        Graphics g = imgbuffer.getGraphics ();

        g.setColor ( Color.white );
        // White fill for the whole buffer, then black for everything below the header, so the
        // header stays white and the chart area has a black backdrop.
        g.fillRect ( 0, 0, w + 2, h_img + 2 );

        // Background
        g.setColor ( Color.black );
        g.fillRect ( 0, h, w + 2, h_img - h + 2 );

        // Add logo
        g.drawImage ( image, 80, 10, null );

        // Add text which equipment was used
        g.setColor ( Color.black );
        g.setFont ( g.getFont ().deriveFont (Font.BOLD, 25) );
        // Header text: the device name from OEMManager in bold 25 pt at x 180, to the right of the
        // logo drawn at x 80.
        g.drawString (OEMManager.getDeviceFullName (), 180, 42);

        // Paint plot
        chartPanel.print(g, new PageFormat() {

            @Override
            public double getImageableX() {
                // Since w equals d.width, the chart is drawn at x = 1 and y = h_img - d.height + 1
                // = 61, just inside the margin and below the header.
                return (w - d.width) / 2 + 1;
            }

            @Override
            public double getImageableY() {
                return h_img - d.height + 1;
            }

            @Override
            public double getImageableWidth() {
                return d.width;
            }

            @Override
            public double getImageableHeight() {
                return d.height;
            }

        }, 0);
        g.dispose();

        try {
            // Write errors are ignored, and the short name is returned whether or not the PNG was
            // written.
            ImageIO.write(imgbuffer, fileFormat, targetPNG);
        } catch (IOException e) {
        }

        return targetNameShort;
    }



    /**
     * Saves a panel screenshot to an PNG file.
     * @param target File object
     * @param panel Panel to take screenshot of
     */
    static public String savePanelScreenshot_png(final File target, final JPanel panel) throws IOException{

        // Check if filename is ending on .png
        String targetName = target.getPath();
        // Same flow as saveSpectrumPlot_png without header, logo or margin: the buffer matches the
        // panel size exactly.
        String targetNameShort = target.getName ();
        String fileFormat = "png";
        String formatExt = "." + fileFormat;

        if ( ! targetName.endsWith( formatExt) ) {
            targetName = targetName + formatExt;
            targetNameShort += formatExt;
        }
        final File targetPNG = new File( targetName );

        // The panel must be displayable so that createImage returns an image.
        final Dimension d = panel.getSize();
        try {
            if (!targetPNG.exists()) {
                if (!targetPNG.getParentFile().exists()) {
                    targetPNG.getParentFile().mkdirs();
                }
                targetPNG.createNewFile();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }

        // Calculate top space and required image size
        final int h = 0;
        final int w = d.width;
        final int h_img = d.height + h;

        // Create buffered image in memory (for painting)
        // setting default white color to the image
        // (default is grey without this)
        final BufferedImage imgbuffer = (BufferedImage) panel.createImage (
                w, h_img );
        Graphics g = imgbuffer.getGraphics ();

        g.setColor ( Color.white );
        g.fillRect ( 0, 0, w, h_img );

        // Paint panel
        g.translate (0, h);
        // paint draws the panel and its children onto the white buffer at the panel's current
        // size; the translate by h changes nothing while h is 0.
        panel.paint ( g );

        g.dispose();

        try {
            ImageIO.write(imgbuffer, fileFormat, targetPNG);
        } catch (IOException e) {
        }

        return targetNameShort;
    }

    /**
     * @deprecated
     * @param plot
     * @return {dutyCycleRatio, frequency_Hz, Kphi_per_rad}
     */
    @Deprecated
    static public double[] getDutyCycle_old(final double[][] plot) {

        // Formula
        // kHz / kHz+333.333kHz -> duty cycle = ON duration / period
        // m = 1.000v / 2pi rad
        // Kphi = phase noise per rad = m * dutyCycle, e.g. 0.01v/rad

        // Constants
        double dutyCycle = 1.0;
        // Estimates duty cycle, frequency and a phase slope from a pulsed trace. Samples near the
        // mid level with a flat slope are marked, short clusters are merged, and the lengths of
        // the runs between state changes are averaged. The starting values above are all
        // overwritten before the return.
        double frequency_Hz = 3000;
        double Kphi_per_rad = 0;

        // Get amplitude and offset of signal
        final double time[] = plot[0];
        final double amp[] = plot[1];
        int N = amp.length;
        double[] extremes = getExtremes ( amp );
        // Amplitude is peak to peak, the mid level lies halfway between max and min, and
        // refLevel_a..refLevel_b spans ±10 % of the amplitude around it: min 0 and max 2 give mid
        // 1 and a band of 0.8..1.2.
        double amplitude = extremes[0] - extremes[1];
        double offset_level = ( extremes[0] + extremes[1] ) / 2.0;
        double refLevel_a = offset_level - amplitude * 0.1;
        double refLevel_b = offset_level + amplitude * 0.1;
        // The slope is the forward difference of the low-passed trace; the last entry compares the
        // final sample with itself and is 0.
        double[] amp_lp = lowPass10Percent ( amp );
        double[] amp_diff = new double[N];
        for(int i=0; i<N; i++) {
            int ii=i+1;
            if (i==N-1) ii--;
            amp_diff[i] = amp_lp[ii]-amp_lp[i];
        }
        // amp_rms is the sample standard deviation of the signed slopes. After taking magnitudes,
        // amp_mu is their mean, and mean plus one standard deviation becomes the outlier limit.
        double amp_rms = getMeanVar (amp_diff)[1];
        // find abnormalities in offset, in case abnormalities occur then the signal
        // higher than normal will be limited
        for(int i=0; i<amp_diff.length; i++) amp_diff[i] = Math.abs ( amp_diff[i]);
        double amp_mu = getMeanVar (amp_diff)[0];

        // Max slope is threshold
        int factor = 1;
        double maxSlope = amp_mu + factor*amp_rms;
        double max = 0;
        // Slopes above the limit take the previous sample's slope, and max tracks the largest
        // slope that remains; entry 0 is left as it was.
        for(int i=1; i<N; i++) {
            amp_diff[i] = Math.abs ( amp_diff[i]);
            if (amp_diff[i] > maxSlope)
                amp_diff[i] = amp_diff[i-1];
            if (max < amp_diff[i])
                max = amp_diff[i];
        }

        // find locations where slope is nearly 0
        // and where level is between ref. levels
        double ratio = 0.2;
        boolean[] nearZeroSlope = new boolean[N];
        boolean[] timeDomainLevel = new boolean[N];
        boolean[] valid = new boolean[N];
        for(int i=0; i<N; i++) {
            // A sample is valid when its slope is below 20 % of that maximum and its level lies
            // inside the mid band, i.e. it sits on a flat stretch near the mid level.
            nearZeroSlope[i] = amp_diff[i] < (ratio * max);
            timeDomainLevel[i] = (amp[i] > refLevel_a && amp[i] < refLevel_b);
            valid[i] = nearZeroSlope[i] && timeDomainLevel[i];
        }

        // Remove small clusters
        int delimterMinLength = 10;
        // For each sample, j counts how far the current value repeats from there. Runs shorter
        // than 10 take the previous sample's value, which spreads the preceding state over short
        // clusters.
        for(int i=1; i<N; i++) {
            int j = -1;
            while (i + (++j) < N)
                if (!(valid[i+j] == valid[i]))
                    break;
            if (j < delimterMinLength)
                valid[i] = valid[i-1];
        }

        // detect all zero-crossings between valid regions
        boolean[] zeroCrossing = new boolean[N];
        // zeroCrossing marks the last sample before each state change. The final sample is always
        // marked so that the run loop below ends.
        for(int i=0; i<N-1; i++)
            zeroCrossing[i] = valid[i] != valid[i+1];
        zeroCrossing[N-1] = true;

        boolean[] state = valid; // alias
        // startPos moves to the first marked sample. Each pass then takes the next marked sample
        // as endPos and measures time[startPos] to time[endPos + 1] for the run between them,
        // classified by the state just after startPos. Runs ending at N - 2 or later are not
        // measured.
        int startPos = -1;
        int nLow = 0, nHigh = 0;
        double avgHigh = 0, avgLow = 0;

        // find 1st zero crossing
        do { startPos++;
        } while (startPos < N-1 && ! zeroCrossing[startPos]);

        // detect each occurrence
        while(startPos < N-1) {

            // try finding end position
            int endPos = startPos;
            boolean stateTmp = state[startPos+1];
            do { endPos++;
            } while(endPos < N-1 && ! zeroCrossing[endPos]);

            // Check if endpos still can have a zero-crossing (signal must at
            // least consists of 3 samples)
            if (endPos < N-2) {
                // detected start and end position of sequence,
                // Calculate the length
                int startPosTmp = startPos;
                int endPosTmp = endPos+1; //jump over zero-crossing to belonging to group
                if (stateTmp == true) {
                    nHigh++;
                    avgHigh += (time[endPosTmp] - time[startPosTmp]);
                } else {
                    nLow++;
                    avgLow += (time[endPosTmp] - time[startPosTmp]);
                }
            }
            startPos = endPos;
        }
        // Valid (mid-level) runs count as High, the others as Low. Averages of Low 0.2 ms and High
        // 0.8 ms give a frequency of 1 / 1 ms = 1000 Hz and a duty cycle of 0.2. With no measured
        // run of one kind, that average is 0 / 0 and the results become NaN.
        avgLow /= nLow;
        avgHigh /= nHigh;
        frequency_Hz = 1.0 / (avgLow + avgHigh);
        dutyCycle = avgLow / (avgLow + avgHigh);
        // Kphi is half the peak-to-peak amplitude times the duty cycle: amplitude 2 V and duty 0.2
        // give 0.2.
        Kphi_per_rad = amplitude / 2.0 * dutyCycle;
        Log.i ( "Average ON(%.5fms) / OFF(%.5fms) -> duty cycle = %.2f%%, Kphi = %.3fV/rad", avgLow*1E3, avgHigh*1E3, dutyCycle*100, Kphi_per_rad );
        return new double[]{ dutyCycle, frequency_Hz, Kphi_per_rad };
    }

    /**
     * Forwards to getUnperiodicPulsedParameters, passing decimation as targetNumberOfAveragings
     * and continuousModulation as continuousFrequency_MHz.
     */
    static public double[] getPulsedParameters(final double[][] plot, final int decimation, final double continuousModulation, final boolean debug) {
        return getUnperiodicPulsedParameters(plot, decimation, continuousModulation, debug);
    }

    /**
     * @deprecated
     * @param plot
     * @return {dutyCycleRatio, frequency_Hz, Kphi_per_rad}
     */
    @Deprecated
    static public double[] getPeriodicPulsedParameters(final double[][] plot) {
        // Formula
        // kHz / kHz+333.333kHz -> duty cycle = ON duration / period
        // m = 1.000v / 2pi rad
        // Kphi = phase noise per rad = m * dutyCycle, e.g. 0.01v/rad

        // Constants
        double dutyCycle = 1.0;
        // Variant of getDutyCycle_old that uses the median instead of the min/max midpoint as the
        // level, skips the slope test, and drops valid runs shorter than half the longest before
        // measuring runs the same way.
        double frequency_Hz = 3000;
        double Kphi_per_rad = 0;

        // Get amplitude and offset of signal
        final double time[] = plot[0];
        final double amp[] = plot[1];
        int N = amp.length;
        double[] extremes = getExtremes ( amp );
        double amplitude = extremes[0] - extremes[1];
        double tolerance = 0.10 * amplitude; // 10% deviations are o.k.

        // Median
        double[] values = amp.clone();
        // Median of a sorted copy, so amp keeps its order: {1, 5, 3, 2} sorts to {1, 2, 3, 5} and
        // gives (2 + 3) / 2 = 2.5.
        Arrays.sort(values);

        double offset_level;
        if (values.length % 2 == 0)
            offset_level = (values[values.length/2] + values[values.length/2 - 1])/2;
        else
            offset_level = values[values.length/2];

        // mark samples close to the median level
        boolean[] valid = new boolean[N];
        // Valid means strictly within 10 % of the peak-to-peak amplitude of the median.
        for(int i=0; i<N; i++) {
            valid[i] = amp[i] > (offset_level - tolerance) && amp[i] < (offset_level + tolerance);
        }

        // Try to find longest sequence e.g. should happen when waiting for modulation
        // mark all sequences shorter than 50% of length as invalid
        int longestSequenceLength = 0;
        int actualRunLength = 0;
        // Longest run of consecutive valid samples, used as the yardstick for the pruning below.
        for(int i=0; i<N; i++) {
            if (valid[i])
                longestSequenceLength = ++actualRunLength > longestSequenceLength ? actualRunLength : longestSequenceLength;
            else
                actualRunLength = 0;
        }

        // Each valid run shorter than half the longest is cleared: with a longest run of 40, a run
        // of 19 is cleared and one of 20 stays.
        for (int i=0; i<N; i++) {
            if (!valid[i]) continue;

            // Check if sequence is shorter than 50% of length of longest sequence
            int j=0;
            while (i+j<N && valid[i+j]) j++;
            if (j < 0.5 * longestSequenceLength) {
                for(int k = 0; k<j; k++)
                    valid[i+k] = false;
            }
            // i jumps to the first sample after the run, and the loop's own increment then skips
            // that sample, which is invalid anyway.
            i += j;
        }


        // detect all zero-crossings between valid regions
        boolean[] zeroCrossing = new boolean[N];
        for(int i=0; i<N-1; i++)
            zeroCrossing[i] = valid[i] != valid[i+1];
        zeroCrossing[N-1] = true;

        boolean[] state = valid; // alias
        int startPos = -1;
        int nLow = 0, nHigh = 0;
        double avgHigh = 0, avgLow = 0;

        // find 1st zero crossing
        do { startPos++;
        } while (startPos < N-1 && ! zeroCrossing[startPos]);

        // detect each occurrence
        while(startPos < N-1) {

            // try finding end position
            int endPos = startPos;
            // The run's state is read one past the marked sample, i.e. from the first sample of
            // the new run.
            boolean stateTmp = state[startPos+1];
            do { endPos++;
            } while(endPos < N-1 && ! zeroCrossing[endPos]);

            // Check if endpos still can have a zero-crossing (signal must at
            // least consists of 3 samples)
            if (endPos < N-2) {
                // detected start and end position of sequence,
                // Calculate the length
                int startPosTmp = startPos;
                int endPosTmp = endPos+1; //jump over zero-crossing to belonging to group
                if (stateTmp == true) {
                    nHigh++;
                    avgHigh += (time[endPosTmp] - time[startPosTmp]);
                } else {
                    nLow++;
                    avgLow += (time[endPosTmp] - time[startPosTmp]);
                }
            }
            startPos = endPos;
        }
        // Same averaging as in getDutyCycle_old: Low runs are the invalid stretches, High runs
        // those near the median, and the log calls the Low average ON.
        avgLow /= nLow;
        avgHigh /= nHigh;
        frequency_Hz = 1.0 / (avgLow + avgHigh);
        dutyCycle = avgLow / (avgLow + avgHigh);
        Kphi_per_rad = amplitude / 2.0 * dutyCycle;
        Log.i ( "Average ON(%.5fms) / OFF(%.5fms) -> duty cycle = %.2f%%, Kphi = %.3fV/rad", avgLow*1E3, avgHigh*1E3, dutyCycle*100, Kphi_per_rad );
        return new double[]{ dutyCycle, frequency_Hz, Kphi_per_rad };
    }

    /**
     * Returns { dutyCycleRatio, pulseRate, Kphi_per_rad, longestOffTime_s, minOnTime_s }
     * @param plot
     * @param targetNumberOfAveragings
     * @param continuousFrequency_MHz factor for Kphi
     * @param debug plot intermediate traces
     * @return
     */
    static public double[] getUnperiodicPulsedParameters(final double[][] plot, final int targetNumberOfAveragings, final double continuousFrequency_MHz, final boolean debug) {
        // Formula
        // kHz / kHz+333.333kHz -> duty cycle = ON duration / period
        // m = 1.000v / 2pi rad
        // Kphi = phase noise per rad = m * dutyCycle, e.g. 0.01v/rad

        double dutyCycle = 1.0;
        // Analyses an aperiodic pulse train. Samples near the median level are marked, steady
        // ramps and very short runs are removed from that mask, and the duty cycle comes from the
        // average run lengths. It also finds the longest span of one segment and the next, the
        // shortest segment over three samples, and the longest valid run. Returns {dutyCycle, 1 /
        // longest two-segment span, Kphi, longest valid run time, shortest segment time} in the x
        // units of plot.
        double Kphi_per_rad = 0;

        // Get amplitude and offset of signal
        final double time[] = plot[0];
        final double amp[] = plot[1];
        int N = amp.length;
        double[] extremes = getExtremes ( plot[1] );
        double amplitude = extremes[0] - extremes[1];
        double tolerance = 0.10 * amplitude; // 10% deviations are o.k.
        // The sample spacing in x units, not a rate. It is used below as
        // seconds per sample.
        final double sampleSpacing = plot[0][1] - plot[0][0];

        // first 1% of data is used for debug plots
        int baseLen = N / 100;
        // Debug traces cover only the first 1 % of samples (N / 100), so with debug on N must be
        // at least 100 for index baseLen - 1 to exist.
        if (debug) {
            DebugPlotter.clearTraces ();
            DebugPlotter.addTrace ( plot, 0, baseLen - 1, 1, "original data", Color.GRAY, false, true );
        }

        // Median
        double[] values = amp.clone();
        // Median level, computed on a sorted copy as in getPeriodicPulsedParameters.
        Arrays.sort(values);
        final double offset_level;
        if (values.length % 2 == 0)
            offset_level = (values[values.length/2] + values[values.length/2 - 1])/2;
        else
            offset_level = values[values.length/2];

        if (debug) {
            DebugPlotter.addTrace ( new double[][]{
                    new double[]{plot[0][0], plot[0][baseLen - 1]},
                    new double[]{offset_level, offset_level}
            }, 0, 1, 1, "median", Color.gray, false, true );
        }

        // mark samples close to the median level
        boolean[] valid = new boolean[N];
        // Starting mask: strictly within 10 % of the peak-to-peak amplitude around the median.
        for(int i=0; i<N; i++) {
            valid[i] = amp[i] > (offset_level - tolerance) && amp[i] < (offset_level + tolerance);
        }

        // valid sequences with a monotonic slope are edges and get marked invalid
        for (int i=0; i<N-1; i++) {
            // Handles each place where an invalid sample is followed by a valid one. The direction
            // of that entering step is basePhase. If every step inside the following valid run
            // keeps that direction, the run is a ramp passing through the median band and is
            // cleared.
            if (valid[i])
                continue;

            if ( ! valid[i+1])
                continue;

            // start of valid sequence
            double basePhase = Math.signum(plot[1][i] - plot[1][i+1]);
            int subSeqStartPos = i+1;
            boolean monotonic = true;

            // Stops at the first invalid sample or the array end while still monotonic, or at the
            // first step that changes direction. In that last case the run stays valid and the
            // outer loop continues from where the check stopped.
            while (monotonic) {
                i++;
                if (i >= N-1 || !valid[i])
                    break;
                double nextPhase =  Math.signum(plot[1][i] - plot[1][i+1]);
                if (nextPhase != basePhase)
                    monotonic = false;
            }

            // k runs up to i inclusive, which is the first invalid sample or the last index;
            // clearing an already invalid sample has no effect.
            if ( monotonic ) {
                for (int k=subSeqStartPos; k<=i; k++)
                    valid[k] = false;
            }

        }
        // sequences shorter than 16 ns take the state of the following sample
        for (int i=0; i<N-1; i++) {
            if (valid[i] == valid[i+1])
                continue;

            // start of sequence
            int subSeqStartPos = i+1;
            do {
                i++;
            } while (i < N-1 && valid[i] == valid[i+1]);

            // With 1 ns spacing, a run of 15 samples (15 ns) takes the following state, while a
            // run of 16 does not, since 16 * 1E-9 is not below 1.6E-8. The x values are treated as
            // seconds here.
            if ( (i-subSeqStartPos+1)*sampleSpacing < 1.6E-8 ) {
                for (int k=subSeqStartPos; k<=i; k++) {
                    valid[k] = valid[i+1];
                }
            }
        }

        // Debug view of the first 1 %: one trace keeps only the valid samples and the other only
        // the invalid ones, with NaN hiding the rest.
        if (debug) {
            double[][] on = new double[2][baseLen];
            double[][] off = new double[2][baseLen];
            for (int i=0; i<baseLen; i++) {
                on[0][i] = off[0][i] = plot[0][i];
                on[1][i] = valid[i] ? plot[1][i] : Double.NaN;
                off[1][i] = valid[i] ? Double.NaN : plot[1][i];
            }
            DebugPlotter.addTrace ( off, 0, baseLen - 1, 1, "ON2", new Color (0,0.6f,0), true, true );
            DebugPlotter.addTrace ( on, 0, baseLen - 1, 1, "OFF2", Color.red, true, true );
        }

        // detect all zero-crossings between valid regions
        boolean[] zeroCrossing = new boolean[N];
        // Transition flags as in the older methods: true on the last sample of each run, and
        // always true on the final sample.
        for(int i=0; i<N-1; i++)
            zeroCrossing[i] = valid[i] != valid[i+1];
        zeroCrossing[N-1] = true;

        // Find the longest run of valid samples
        int longestRunLength = 0;
        int actualRunLength = 0;
        int longestRunStart = 0;
        int longestRunEnd = 0;
        // Longest run of valid samples and where it lies; longestRunLength later sets the scan
        // margins and the returned longest run time.
        for(int i=0; i<N; i++) {
            if (valid[i]) {
                ++actualRunLength;
                if ( actualRunLength > longestRunLength ) {
                    longestRunLength = actualRunLength;
                    longestRunEnd = i;
                    longestRunStart = i - actualRunLength;
                }
            }
            else
                actualRunLength = 0;
        }
        // Clamps both indices into 0..N-1.
        longestRunStart = constrain ( longestRunStart, 0, N-1 );
        longestRunEnd = constrain ( longestRunEnd, 0, N-1 );

        int startPos = -1;
        int nLow = 0, nHigh = 0;
        double avgHigh = 0, avgLow = 0;

        // find 1st zero crossing
        do { startPos++;
        } while (startPos < N-1 && ! zeroCrossing[startPos]);

        // detect each occurrence
        while(startPos < N-1) {

            // try finding end position
            int endPos = startPos;
            // Run timing as in getDutyCycle_old: Low sums the invalid runs and High the valid
            // ones.
            boolean stateTmp = valid[startPos+1];
            do { endPos++;
            } while(endPos < N-1 && ! zeroCrossing[endPos]);

            // Check if endpos still can have a zero-crossing (signal must at
            // least consists of 3 samples)
            if (endPos < N-2) {
                // detected start and end position of sequence,
                // Calculate the length
                int startPosTmp = startPos;
                int endPosTmp = endPos+1; //jump over zero-crossing to belonging to group
                if (stateTmp == true) {
                    nHigh++;
                    avgHigh += (time[endPosTmp] - time[startPosTmp]);
                } else {
                    nLow++;
                    avgLow += (time[endPosTmp] - time[startPosTmp]);
                }
            }
            startPos = endPos;
        }

        // count all samples
        int i = longestRunLength / 2;
        // The span analysis starts half the longest valid run into the trace, then moves to the
        // first sample whose transition flag differs from zeroCrossing[0], so counting begins at a
        // run boundary.
        int actualZeros = 0;
        int remainingZeros = 0;

        // move i to the first sample whose zero-crossing flag differs from the first one
        for( i=i+1; i<N-1; i++) {
            if (zeroCrossing[i] == zeroCrossing[0])
                continue;
            break;
        }

        // max_off and min_on are counted in samples. The ends of the trace, each half the longest
        // valid run wide, are left out of the scan.
        long max_off = 0;
        long min_on = Long.MAX_VALUE;
        long k = 0;

        // remainingZeros covers the current segment plus the one before it, because at each
        // transition it restarts from the length just finished. max_off is therefore the longest
        // pair of adjacent segments, one ON and one OFF. Segments of 3, 5 and 4 samples give pair
        // sums 3, 8 and 9, so max_off is 9.
        for( i=i+1; i<N-longestRunLength/2; i++) {
            actualZeros++;
            remainingZeros++;

            // Longest off time search
            if ( zeroCrossing[i] ) { // next zero crossing
                // save last best
                if (remainingZeros > max_off) {
                    max_off = remainingZeros;
                }

                // reset markers
                remainingZeros = actualZeros;
                actualZeros = 0;
            }

            // Short on time search
            ++k;

            // k counts samples since the last transition, so min_on keeps the shortest segment
            // longer than 3 samples; segments of up to 3 samples are ignored.
            if ( zeroCrossing[i] ) { // next zero crossing
                // save last best
                if (k < min_on && k > 3) { // 3 because it cannot be less in time domain
                    min_on = k;
                }

                // reset markers
                k = 0;
            }
        }

        // With no qualifying segment, min_on stays at Long.MAX_VALUE, and this check turns it into
        // 0.
        if ( min_on > N-1 ) {
            min_on = 0;
        }

        // output final results
        avgLow /= nLow;
        // Duty cycle = average invalid run / (invalid + valid average). Run times multiply sample
        // counts by the x spacing of the first two points, and the rate is the inverse of the
        // longest two-segment span: max_off 9 at 1 ns spacing gives 1 / 9 ns, about 1.1E8 per x
        // unit.
        avgHigh /= nHigh;
        dutyCycle = avgLow / (avgLow + avgHigh);
        double longestRunTime = longestRunLength * (plot[0][1] - plot[0][0]);
        double frequency_GHz = 1.0 / (max_off * (plot[0][1] - plot[0][0]) );
        double shortestRunTime = min_on * (plot[0][1] - plot[0][0]);
        // Kphi scales continuousFrequency_MHz, not the amplitude, by half the duty cycle: 100 with
        // duty 0.2 gives 10.
        Kphi_per_rad = continuousFrequency_MHz / 2.0 * dutyCycle;
        Log.i ( "Average ON(%.5fms) / OFF(%.5fms) -> duty cycle = %.2f%%, Kphi = %.3fV/rad, longestOff = %s, bitLength = %s, pulseRate = %s", avgLow * 1E3, avgHigh * 1E3, dutyCycle * 100,
                Kphi_per_rad, UnitConverter.time2Str(longestRunTime), UnitConverter.time2Str(shortestRunTime), UnitConverter.freq2Str(frequency_GHz)+"/s" );
        return new double[]{ dutyCycle, frequency_GHz, Kphi_per_rad, longestRunTime, shortestRunTime };
    }

    /**
     * Clamps into [min, max]; when min > max the max check runs last, so max wins.
     */
    public static int constrain(int integer, int min, int max) {
        int tmp = integer;
        if (tmp < min)
            tmp = min;
        if (tmp > max)
            tmp = max;
        return tmp;
    }

    /**
     * Average beat angle in degrees from the linear regression slope around each pulse
     * @deprecated
     * @param plot
     * @param pulsePositions
     * @param marginLeft
     * @param spaceOfOnesInSamples
     * @return
     */
    @Deprecated
    static public double approximateBeat(final double[][] plot, final int[] pulsePositions, final int marginLeft, final double spaceOfOnesInSamples) {
        // For each pulse a line is fitted to the samples within marginLeft on both sides. Its
        // slope times the window's x span, divided by 2 * spaceOfOnesInSamples, gives an angle in
        // radians. The magnitudes are averaged over all pulses and converted to degrees. With no
        // pulses the average is 0 / 0, which is NaN.
        double avgK = 0;
        final int N = plot[0].length;
        final int M = pulsePositions.length;
        SimpleRegression simpleRegressionProblem = new SimpleRegression ();
        for(int i=0; i<pulsePositions.length; i++)
        {
            final int startPos = Math.max(0, pulsePositions[i] - marginLeft);
            final int endPos = Math.min(N-1, pulsePositions[i] + marginLeft);

            // subTrace rows are {x, y} pairs, the layout SimpleRegression.addData(double[][])
            // expects.
            double[][] subTrace = new double[endPos-startPos+1][2];
            for(int j=startPos; j<=endPos; j++) {
                subTrace[j-startPos][0] = plot[0][j];
                subTrace[j-startPos][1] = plot[1][j];
            }

            // clear() resets the regression so that each pulse is fitted on its own samples only.
            simpleRegressionProblem.clear ();
            simpleRegressionProblem.addData ( subTrace );
            double k = simpleRegressionProblem.getSlope ();
            final double beatMulitplications = Math.abs ( k * (plot[0][endPos] - plot[0][startPos]) / (2.0 * spaceOfOnesInSamples) );
            avgK += beatMulitplications;
        }
        final double beatAngle = avgK * 360.0 / (M * 2 * Math.PI);
        return beatAngle;
    }

    /**
     * Scales into a new array and leaves the input unchanged; null returns null. Gives the same
     * result as multiply further down.
     */
    public static double[] multiplyArray(double[] array, double k) {
        if (array == null)
            return null;
        double[] out = new double[array.length];
        for(int i=0; i<out.length; i++)
            out[i] = array[i] * k;
        return out;
    }

    /**
     * Shortened conversion of a 2d array into a string that can be easily printed to the console e.g. to debug the
     * content of the array.
     * @deprecated
     * @param array
     * @param numPts
     * @return
     */
    @Deprecated
    public static String array2d2Str(double[][] array, int numPts) {
        // The checks come first and return messages instead of throwing, so the output can always
        // be logged.
        if (array == null)
            return "array is null";
        if (array.length != 2)
            return String.format ( "array size is %d != 2", array.length );
        final int len = array[0].length;
        if (len != array[1].length)
            return String.format ( "subarrays not equal size: %d != %d", len, array[1].length );

        StringBuffer stringBuffer = new StringBuffer (  );
        // If numPts is set reduce output to the first and last numPts points
        // the middle point is replaced by NAN
        double[][] arrayShort;
        // The array is shortened only when numPts >= 0 and it is longer than 2 * numPts. numPts 2
        // on ten points prints x0, x1, NaN, x8, x9, and the same for y. A negative numPts prints
        // everything.
        if (numPts < 0 || len <= numPts * 2) {
            arrayShort = array;
        } else {
            arrayShort = new double[2][numPts * 2 + 1];
            arrayShort[0][numPts] = Double.NaN;
            arrayShort[1][numPts] = Double.NaN;
            for(int i=0; i<numPts; i++) {
                arrayShort[0][i] = array[0][i];
                arrayShort[1][i] = array[1][i];
                arrayShort[0][numPts*2 - i] = array[0][len-1 - i];
                arrayShort[1][numPts*2 - i] = array[1][len-1 - i];
            }
        }

        stringBuffer.append ( Arrays.toString ( arrayShort[0] ) + "\n" );
        stringBuffer.append ( Arrays.toString ( arrayShort[1] ) );
        return stringBuffer.toString ();
    }

    /**
     * Restricts a value between window_start and window_end
     * @param value
     * @param window_start
     * @param window_end
     * @return
     */
    public static double restrictToWindow(double value, int window_start, int window_end) {
        // Clamps to the window, upper bound first, so if window_start > window_end the result is
        // window_start.
        double restrictedPos = Math.min ( value, window_end );
        restrictedPos = Math.max ( restrictedPos, window_start );
        return restrictedPos;
    }

    /**
     * Moving average over the y-values of a two-dimensional array, the x-values are copied.
     * The first dimension of the array must have a length of two.
     * @param currentIn Array which must have two dimensions (x, and y values) and each dimension must have exactly
     *                  the same length
     * @param movingAvgLen Length of moving average as fraction of the number of points
     * @return average filtered array
     */
    public static double[][] smooth(final double[][] currentIn, final double movingAvgLen) {
        // Centred moving average of odd length, with the edges padded by the first and last y.
        // Returns a new array, or the input itself when the window would be a single sample or
        // there is at most one point.
        if(currentIn == null || currentIn.length != 2)
            return null;

        final int xLen = currentIn[0].length;
        // The window length is that fraction of the point count, at least 1, raised to the next
        // odd number: 100 points at 0.04 give 4, made 5, so two samples on each side.
        int lenOfAveraging = (int)(xLen * movingAvgLen);
        if (lenOfAveraging < 1)
            lenOfAveraging = 1;
        if (lenOfAveraging % 2 == 0) // make the length odd
            lenOfAveraging++;
        if (lenOfAveraging == 1 || xLen <= 1)
            return currentIn;

        final double[][] filteredCurrent = new double[2][xLen];
        double movingAvg = 0;
        double fractionOne = 1.0 / lenOfAveraging;
        // Fills the running sum for the window centred on index -1, counting positions before 0 as
        // y[0]; for length 5 that is y[0] four times plus y[1].
        for(int i = -(lenOfAveraging/2)-1; i < (lenOfAveraging/2); i++) { // Sum up the first fraction
            if (i < 0)
                movingAvg += currentIn[1][0];
            else
                movingAvg += currentIn[1][i];
        }
        // Each step drops the sample leaving the window and adds the one entering it, both clamped
        // to the ends, so each output costs constant time. For i = 0 the sum becomes 3 * y[0] +
        // y[1] + y[2].
        for(int i = 0; i < xLen; i++) {
            if(i-(lenOfAveraging/2)-1 > 0)
                movingAvg -= currentIn[1][i-(lenOfAveraging/2)-1];
            else
                movingAvg -= currentIn[1][0];
            if(i+(lenOfAveraging/2) < xLen) // use last value if exceeding borders
                movingAvg += currentIn[1][i+(lenOfAveraging/2)];
            else
                movingAvg += currentIn[1][xLen-1];
            filteredCurrent[0][i] = currentIn[0][i];
            filteredCurrent[1][i] = movingAvg * fractionOne;
        }

        return filteredCurrent;
    }

    /**
     * Removes all values before cutOffLower and after cut-off upper
     * @param data
     * @param cutOffLower
     * @param cutOffUpper
     * @return
     */
    public static double[][] cutOff(double[][] data, double cutOffLower, double cutOffUpper) {
        // Keeps points whose x lies in the closed interval [cutOffLower, cutOffUpper], in their
        // original order, in a new array.
        if (data == null || data.length != 2)
            return null;

        final int len = data[0].length;
        ArrayList<double[]> filtered = new ArrayList<> ();
        for ( int i = 0; i < len; i++ ) {
            final double val_x = data[0][i];
            if ( val_x < cutOffLower )
                continue;
            if ( val_x > cutOffUpper )
                continue;
            filtered.add ( new double[]{ data[0][i], data[1][i] } );
        }

        double[][] dataOut = new double[2][filtered.size ()];
        for(int i=0; i<filtered.size (); i++) {
            dataOut[0][i] = filtered.get ( i )[0];
            dataOut[1][i] = filtered.get ( i )[1];
        }

        return dataOut;
    }

    /**
     * Filters the array in place. NONE returns at once; each other constant selects its tap table.
     * The result goes into a temporary array first, so every output uses only unfiltered input,
     * and is then copied back.
     */
    public static void videoFilter(double[] plotOut, VideoBandwidth videoFilterBW) {

        double[] filterTaps = null;
        if ( videoFilterBW == VideoBandwidth.NONE )
            return;
        if ( videoFilterBW == VideoBandwidth.PERCENT_5 )
            filterTaps = VIDEO_FILTER_05P;
        if ( videoFilterBW == VideoBandwidth.PERCENT_10 )
            filterTaps = VIDEO_FILTER_10P;
        if ( videoFilterBW == VideoBandwidth.PERCENT_25 )
            filterTaps = VIDEO_FILTER_25P;
        if ( videoFilterBW == VideoBandwidth.PERCENT_1P25 )
            filterTaps = VIDEO_FILTER_1P25;
        if ( videoFilterBW == VideoBandwidth.PERCENT_12P5 )
            filterTaps = VIDEO_FILTER_12P5;

        double[] data = new double[plotOut.length];
        double sum1, sum2;

        for (int i = 0; i < data.length; i++) {
            sum1 = 0;
            sum2 = 0;
            // Taps that fall outside the array or on NaN samples are skipped and left out of sum1,
            // so gaps and edges do not pull the output toward zero. If every covered sample is
            // NaN, 0 / 0 makes the output NaN.
            for (int j = 0; j < filterTaps.length; j++) {
                if (i - (filterTaps.length / 2) + j < 0)
                    continue;
                else if (i - (filterTaps.length / 2) + j > plotOut.length - 1)
                    continue;
                else if (Double.isNaN ( plotOut[i - (filterTaps.length / 2) + j] ))
                    continue;
                else {
                    sum1 += filterTaps[j];
                    sum2 += filterTaps[j] * plotOut[i - (filterTaps.length / 2) + j];
                }
            }
            data[i] = sum2 / sum1;
        }

        for (int i = 0; i < data.length; i++)
            plotOut[i] = data[i];
    }

    /**
     * Drops numSamplesRemove samples in total, half from the start (rounded down) and the rest
     * from the end: length 100 with 20 removed keeps indices 10..89, and with 21 removed keeps
     * 10..88. Input of the wrong shape or with too few samples is returned unchanged.
     */
    public static double[][] videoFilterCutoff(double[][] plot_filt, int numSamplesRemove) {
        // Remove outliers from FIR filter
        if (plot_filt == null || plot_filt.length != 2 ||
            plot_filt[0].length != plot_filt[1].length ||
            plot_filt[0].length <= numSamplesRemove)
            return plot_filt;

        double[][] plot_filt_t = new double[2][plot_filt[0].length - numSamplesRemove];
        final int offset = numSamplesRemove / 2;
        for(int i=0; i<plot_filt_t[0].length; i++) {
            plot_filt_t[0][i] = plot_filt[0][i + offset];
            plot_filt_t[1][i] = plot_filt[1][i + offset];
        }

        return plot_filt_t;
    }

    /**
     * Set all values outside the range of min and max to 'Not a Number' (NaN)
     *
     * @param array Array
     * @param min Minimum allowable value
     * @param max Maximum allowable value
     */
    public static void setOutsidersToNaN(double[] array, double min, double max) {
        // Bounds are inclusive, and NaN entries stay NaN because both comparisons are false.
        if (array == null)
            return;

        for (int p = 0; p < array.length; p++) {
            if (array[p] < min || array[p] > max)
                array[p] = Double.NaN;
        }
    }

    /**
     * Get Median from unsorted ArrayList of Doubles.
     *
     * @param median ArrayList
     * @return Median
     */
    public static double getMedianFromUnsortedArrayList(
            ArrayList<Double> median) {
        // Sorting a copy leaves the caller's list in its original order.
        ArrayList<Double> sortedList = new ArrayList<>(median);
        Collections.sort(sortedList);
        return getMedianFromSortedArrayList(sortedList);
    }

    /**
     * Get Median from sorted ArrayList of Doubles.
     *
     * @param median ArrayList
     * @return Median
     */
    public static double getMedianFromSortedArrayList(ArrayList<Double> median) {
        // Odd sizes take the middle element and even sizes the mean of the two middle ones: {1, 2,
        // 4, 7} gives 3. An empty list throws IndexOutOfBoundsException.
        int middlePoint = median.size() / 2;

        double medianValue;
        if (median.size() % 2 == 1)
            medianValue = median.get(middlePoint);
        else
            medianValue =
                    (median.get(middlePoint - 1) + median.get(middlePoint)) / 2.0;
        return medianValue;
    }

    /**
     * Get Mean from unsorted ArrayList of Doubles.
     *
     * @param meanArrayList ArrayList
     * @return Mean value, may be NaN if ArrayList is empty. Zero if all items in ArrayList are
     * zero or values of items added up to zero
     */
    @Deprecated
    public static double getMeanFromUnsortedArrayList(
            ArrayList<Double> meanArrayList) {
        double sum = 0.0;
        for (double nextElement : meanArrayList)
            sum += nextElement;
        sum /= meanArrayList.size();
        return sum;
    }

    /**
     * Divide by numerator by denominator and return the remainder.
     *
     * @param numerator Numerator
     * @param denominator Divisor
     * return Remainder, always positive for a positive divisor as opposed to {@link
     * Math#IEEEremainder(double, double)}
     */
    public static double mod(double numerator, double denominator) {
        // Java's % keeps the sign of the numerator; adding the denominator and taking % again
        // moves negative results into [0, denominator). mod(-7, 3) gives -1 + 3 = 2, and mod(7, 3)
        // stays 1.
        return (numerator % denominator + denominator) % denominator;
    }

    /**
     * Set values to Nan where the matching booleans of another array are set
     *
     * @param array Double values
     * @param booleans binary values
     */
    public static void setMaskedToNaN(final double[] array,
                                      final boolean[] booleans) {
        // booleans must be at least as long as array; a null array does nothing.
        if (array == null)
            return;

        for (int p = 0; p < array.length; p++)
            if (booleans[p])
                array[p] = Double.NaN;
    }

    /**
     * Linear mapping of value from [min_in, max_in] to [min_out, max_out]
     */
    public static double map(double value, double min_in, double max_in, double min_out, double max_out) {
        // Example: map(5, 0, 10, 100, 200) = 150. Values outside the input range are extrapolated,
        // not clamped, and equal min_in and max_in divide by zero.
        return min_out + ( value - min_in ) * ( max_out-min_out) / (max_in-min_in);
    }

    /**
     * Get peak to peak value
     *
     * @param samples Samples, may be null
     * @return Peak to peak value, returns max double value {@link
     * Double#MAX_VALUE} if samples are null
     */
    public static double getPeakPeak(final double[] samples) {
        // An empty array returns -MAX_VALUE - MAX_VALUE, which overflows to negative infinity.
        if (samples == null)
            return Double.MAX_VALUE;

        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;

        for (double value : samples) {
            if (min > value)
                min = value;
            if (max < value)
                max = value;
        }

        return max - min;
    }

    /**
     * Convert AttributedString to String.
     *
     * @param attributedString Input string
     * @return Standard string
     */
    public static String convertAttributedString2String(AttributedString attributedString) {
        // Starts with the current character, then appends next() until the index reaches the end.
        // The last next() returns the DONE character, which the substring removes. An empty string
        // yields only DONE, so the result is empty.
        AttributedCharacterIterator attributedCharacterIterator = attributedString.getIterator();
        String str = "" + attributedCharacterIterator.current();
        while ( attributedCharacterIterator.getIndex() < attributedCharacterIterator.getEndIndex() ) {
            str += attributedCharacterIterator.next();
        }
        // Remove the trailing DONE character
        str = str.substring(0, str.length() - 1);
        return str;
    }

    /**
     * Reads an unsigned 32 bit value stored least significant byte first.
     *
     * @param array byte array that keeps 4 bytes (8*4 = 32bit)
     * @param start position from where the bytes are read out
     * @return unsigned value
     */
    public static long byteArray2UINT32(byte[] array, int start) {
        // Masking with 0xFFL widens each byte to a non-negative long, so the top bit of the fourth
        // byte cannot make the result negative: {0xFF, 0xFF, 0xFF, 0xFF} gives 4294967295. The
        // caller must supply four bytes from start.
        return (array[start] & 0xFFL) << 0 | (array[start + 1] & 0xFFL) << 8
                | (array[start + 2] & 0xFFL) << 16
                | (array[start + 3] & 0xFFL) << 24;
    }

    /**
     * Normalized FIR filter; the first and last nTaps values are replaced by the nearest settled value.
     * @param in
     * @param h
     * @return
     */
    public static double[] applyFilter(double[] in, double[] h) {
        // Null arguments, and input shorter than 2 * nTaps samples, come back unchanged as the
        // same array.
        if (in == null || h == null)
            return in;
        int impulseLen = in.length;
        int nTaps = h.length;
        if (impulseLen < 2 * nTaps)
            return in;

        double[] impulse = new double[impulseLen];
        for(int i = 0; i < impulse.length; i++) {
            double acc = 0;
            double weights = 0;
            for(int j = 0; j < nTaps; j++) {
                // pos = i + nTaps/2 - j walks the input backwards as j grows, a convolution
                // centred on i. Partial windows at the edges are divided by the taps actually
                // used.
                final int pos = i - (j - nTaps / 2);
                if (pos < 0) continue;
                if (pos >= impulseLen) continue;
                acc += h[j]*in[pos];
                weights += h[j];
            }
            impulse[i] = acc / weights;
        }

        // The first and last nTaps outputs are overwritten with the values at index nTaps and
        // length - 1 - nTaps, both computed from full windows.
        final double firstValue = impulse[Math.min(impulse.length - 1, nTaps)];
        final double lastValue = impulse[Math.max(0, impulse.length - 1 - nTaps)];
        for(int i = 0; i<nTaps; i++) {
            impulse[i] = firstValue;
            impulse[impulseLen-1 - i] = lastValue;
        }
        return impulse;
    }

    /**
     * Sums array[start] through array[end] inclusive. end is a double compared with the int index,
     * so 3.5 includes index 3.
     */
    public static double sum(double[] array, int start, double end) {
        double sum = 0;
        for(int i=start; i<=end; i++) {
            sum += array[i];
        }
        return sum;
    }

    /**
     * Mean of every step-th value between start and end, NaN values are skipped
     * @param array
     * @param start
     * @param step
     * @param end
     * @return
     */
    public static double mean(double[] array, int start, double step, double end) {
        // Averages array[start], array[start + step], ... up to end inclusive, skipping NaN. A
        // non-positive step or start >= end returns NaN. For {1, 5, 3, 7, 5} with start 0, step 2
        // and end 4 it averages 1, 3 and 5 to 3.
        if ( step <= 0 || start >= end )
            return Double.NaN;
        double mean = 0;
        int length = 0;
        for(int i=start; i<=end;  i+=step) {
            if (Double.isNaN ( array[i] ))
                continue;
            mean += array[i];
            length++;
        }
        return mean / length;
    }

    /**
     * Population standard deviation of every step-th value, NaN values are skipped
     * @param array
     * @param start
     * @param step
     * @param end
     * @return
     */
    public static double std(double[] array, int start, int step, int end) {
        // Population standard deviation: the divisor is the number of non-NaN values used, not one
        // less. For {1, 5, 3, 7, 5} with step 2, the values 1, 3, 5 around mean 3 give sqrt(8 / 3)
        // ≈ 1.63.
        if ( step <= 0 || start >= end )
            return Double.NaN;
        double mean = mean (array, start, step, end);
        double variance = 0;
        int length = 0;
        for(int i=start; i<=end;  i+=step) {
            if (Double.isNaN ( array[i] ))
                continue;
            variance += (array[i]-mean)*(array[i]-mean);
            length++;
        }
        return Math.sqrt ( variance / length);
    }

    /**
     * e.g. calculate diff between array[0] and array[4]
     * @param array
     * @param startIndex
     * @param step
     * @param endIndex
     * @return
     */
    public static double[] diff(double[] array, int startIndex, int step, int endIndex) {
        // Differences between samples step apart: start 0, step 2, end 7 give numPoints 7 / 2 + 1
        // = 4 and three differences a[2]-a[0], a[4]-a[2], a[6]-a[4]. An invalid step or range
        // returns an empty array.
        if ( step <= 0 || startIndex >= endIndex )
            return new double[]{};
        final int numSamplesToConsider = endIndex-startIndex;
        int numPoints = numSamplesToConsider / step + 1;
        double[] diff = new double[numPoints-1];
        for(int i=0; i<numPoints-1; i++) {
            diff[i] = array[startIndex + (i+1)*step] - array[startIndex + (i)*step];
        }
        return diff;
    }

    public static double[] pow(double[] y, double d) {
        // An empty array is returned as it is; otherwise a new array of y[i]^d, e.g. d = 0.5 for
        // square roots, where negative y give NaN.
        if (y.length <= 0 )
            return y;
        double[] dataOut = new double[y.length];
        for(int i=0; i<y.length; i++) {
            dataOut[i]=(Math.pow(y[i], d));
        }
        return dataOut;
    }

    public static double[] subsample(double[] data, int start, int step, int end) {
        // start >= end is tested before clamping. Then start and end are forced into the array and
        // step becomes its absolute value, at least 1: start 0, step 3, end 10 yields indices 0,
        // 3, 6, 9.
        if (data == null)
            return null;
        if ( start >= end )
            return new double[]{};
        final int length = data.length;
        start = Math.max ( 0, start );
        end = Math.min ( length-1, end );
        step = Math.max ( 1, Math.abs ( step ) ); // always positive

        int numSamplesToConsider = end-start;
        int numPoints = numSamplesToConsider / step+1;
        double[] out = new double[numPoints];
        for(int i=0; i<numPoints; i++) {
            out[i] = data[start + (i)*step];
        }
        return out;
    }

    /**
     * New array with offset added to each value; null returns null.
     */
    public static double[] addOffset(double[] data, double offset) {
        if (data==null)
            return null;
        int length = data.length;
        double[] out = new double[length];
        for(int i=0; i<length; i++)
            out[i] = data[i] + offset;
        return out;
    }

    /**
     * Scales by factor; returns a new array, or null for null.
     */
    public static double[] multiply(double[] data, double factor) {
        if (data==null)
            return null;
        int length = data.length;
        double[] out = new double[length];
        for(int i=0; i<length; i++)
            out[i] = data[i] * factor;
        return out;
    }

    /**
     * A single shared timestamp for tic/toc, so nested or concurrent timings overwrite each other.
     */
    private static long ticTocStart = 0L;

    /**
     * Stores the current wall-clock time in milliseconds for the next toc().
     */
    public static void tic() {
        ticTocStart = System.currentTimeMillis ();
    }

    /**
     * @return seconds since the last tic()
     */
    public static double toc() {
        // Before any tic, ticTocStart is 0 and toc returns the seconds since the epoch.
        long ticTocNow = System.currentTimeMillis ();
        double deltaTocTic_s = ( ticTocNow - ticTocStart ) / 1E3;
        return deltaTocTic_s;
    }

    /**
     * Truncates to numPointNew or pads with fillValue; an equal length returns the same array
     * without copying.
     */
    @Deprecated
    public static double[] dataPadding(double[] array, int numPointNew, double fillValue) {
        if (array==null)
            return null;
        int numPointsOld = array.length;
        if ( numPointsOld == numPointNew )
            return array;

        double[] dataOut = new double[numPointNew];
        for(int i=0; i<numPointNew; i++)
        {
            if ( i >= numPointsOld )
                dataOut[i] = fillValue;
            else
                dataOut[i] = array[i];
        }
        return dataOut;
    }

    @Deprecated
    public static boolean isPowerOf2(int x) {
        // x & (x - 1) clears the lowest set bit, so the result is zero exactly when at most one
        // bit is set: 8 & 7 = 0, while 12 & 11 = 8.
        return (x & (x-1)) == 0;
    }

    /**
     * Replace all values of samples set to not a number (NaN) to zero. Replace all n samples to zero
     * if NaN, too
     * @param data input 1d array
     * @param n replace n samples below and n samples above a NaN
     * @return num of samples that were replaced
     */
    public static int replaceNANwithZero(double[] data, int n) {
        // Each NaN is counted once and set to 0, and its non-NaN neighbours within n on both sides
        // are zeroed too; neighbouring NaNs are left for the outer loop to count. With n = 1, {1,
        // NaN, 3} becomes {0, 0, 0} and the method returns 1.
        if (data == null || data.length < 1)
            return 0;
        int numReplaced = 0;
        double length = data.length;
        for (int i = 0; i < length; i++) {
            if (Double.isNaN ( data[i] )) {
                numReplaced++;
                data[i] = 0;
                for(int j = -n; j <= n; j++) {
                    if (i+j < 0 || i+j >= length)
                        continue;
                    if (Double.isNaN ( data[i+j] ))
                        continue;
                    data[i+j] = 0;
                }
            }
        }
        return numReplaced;
    }

    /** Holds value of property cosTable. */
    private static float cosTable[];

    /** Holds value of property Ncos. */
    private static final int Ncos = (int) p2 ( 18 );

    /** Holds value of property init. */
    private static boolean initCosTable = false;

    /**
     * Initializes the cos table.
     */
    private static void initCosTable() {
        // On first use, fills a 2^18-entry float table with cos(2*PI*i/Ncos); later calls return
        // at once. The window code indexes it with j * Ncos / N truncated, so cos(2*PI*j/N) is
        // read from the nearest lower table entry.
        if ( initCosTable )
            return;
        cosTable = new float[ Ncos ];
        for ( int i = 0; i < Ncos; ++i )
            cosTable[ i ] = (float) Math.cos ( 2.0 * Math.PI * i / Ncos );
        initCosTable = true;
    }

    /** Holds value of property S2. */
    public static double S2 = 0.0;

    /**
     * Removes the DC value and applies the window function, S2 is set accordingly
     * @param data
     * @param windowFunction
     */
    private static void windowing_dcremoval(final double[][] data, Measurement.WindowFunction windowFunction) {
        // Subtracts the mean of the y row in place, then multiplies the row by the chosen window
        // and sums the window's normalization into S2. fft_complex transforms the changed data
        // afterwards.
        double mean_sample_value;

        int N = data[1].length;
        initCosTable();
        // Set DC Value to zero
        mean_sample_value = 0;
        // The mean includes every sample, so a single NaN makes the whole row NaN.
        for ( int i = 0; i < N; ++i )
            mean_sample_value += data[ 1 ][ i ];
        mean_sample_value /= N;

        for ( int j = 0; j < data[1].length; ++j )
            data[ 1 ][ j ] -= mean_sample_value;

        // new window
        double x = 2.0 * Math.PI / ( N - 1 );
        // S2 is reset on each call. BLACKMAN_HARRIS and NUTALL add squared coefficients, HANN and
        // HFT248 add the coefficients themselves, and RECTANGULAR sets N. Any other constant
        // leaves S2 at 0 and the data unwindowed apart from the mean removal.
        S2 = 0;

        switch ( windowFunction ) {
            // Blackman-Harris Window
            case BLACKMAN_HARRIS:
                // R maps sample j to table index j * Ncos / N. The 2j and 3j terms wrap with %
                // Ncos because those products can run past the table.
                double R = ( 1.0 * Ncos ) / N;
                for ( int j = 0; j < N; j++ ) {
                    // Calculate coefficient
                    double coeff = 0.35875;
                    coeff += -0.48829 * cosTable[ (int) ( j * R ) ];
                    coeff += +0.14128
                             * cosTable[ (int) ( ( ( 2 * j * R ) ) % Ncos ) ];
                    coeff += -0.01168
                             * cosTable[ (int) ( ( ( 3 * j * R ) ) % Ncos ) ];
                    // Every coefficient is multiplied by the same fixed factor before it is
                    // applied and squared into S2.
                    coeff *= 1.9689; // correction value
                    // Apply Window function
                    data[ 1 ][ j ] *= coeff;
                    // Calculate S2
                    S2 += coeff * coeff;
                }
                break;

            // Nutall-Blackman Window
            case NUTALL:
                double R1 = ( 1.0 * Ncos ) / N;
                for ( int j = 0; j < N; j++ ) {
                    // Calculate coefficient
                    double coeff = 0.355768;
                    coeff += -0.487396 * cosTable[ (int) ( j * R1 ) ];
                    coeff += 0.144232
                             * cosTable[ (int) ( ( ( 2 * j * R1 ) ) % Ncos ) ];
                    coeff += -0.012604
                             * cosTable[ (int) ( ( ( 3 * j * R1 ) ) % Ncos ) ];
                    coeff *= 1.9689; // correction value
                    // Apply Window function
                    data[ 1 ][ j ] *= coeff;
                    // Calculate S2
                    S2 += coeff * coeff;
                }
                break;

            // Hann
            case HANN:
                for ( int i = 0; i < N; ++i ) {
                    // Hann uses Math.cos directly with period N - 1, so the first and last samples
                    // get weight 0.
                    double wndw = 0.8165 * ( 1.0 - Math.cos ( i * x ) );
                    data[ 1 ][ i ] = wndw * data[ 1 ][ i ];
                    // Calculate S2 of Window
                    S2 += wndw;
                }
                break;

            case HFT248:
                // Number of cosine terms
                int M = 10;
                // Ten cosine coefficients, one for each harmonic m = 1..10, in the order the loop
                // below uses them.
                double[] hftCoeff = new double[] {
                        -1.985844164102,
                        1.791176438506,
                        -1.282075284005,
                        0.667777530266,
                        -0.240160796576,
                        0.056656381764,
                        -0.008134974479,
                        0.00062454465,
                        -1.9808998e-05,
                        1.32974e-07 };
                double w = 0;
                double R2 = 1.0 * Ncos / N;
                for ( int j = 0; j < N; j++ ) {
                    // HFT248D: w = 1 + sum of the signed cosine terms
                    w = 1.0;
                    for ( int m = 1; m <= M; m++ )
                        w += hftCoeff[m-1] * cosTable[(int)( j * R2 * m % Ncos )];
                    // Each window value is 1 plus the ten table-based harmonic terms, divided by
                    // two fixed factors both before it scales the sample and before it is added to
                    // S2.
                    data[ 1 ][ j ] = w * data[ 1 ][ j ] / 2.3772 / 1.12;
                    // Calculate S2 of Window
                    S2 += w / 2.3772 / 1.12;
                }
                break;

            // Rectangular window
            case RECTANGULAR:
                // A rectangular window leaves the data as it is, and S2 is the sample count.
                S2 = N;
                break;
            default:
                break;
        }
    }

    /**
     * Windows the y row in place, runs a complex FFT of length L with zero imaginary parts, and
     * returns the first L / 2 bins, DC first; L = 8 gives bins 0 to 3. The caller's plot data is
     * left windowed and mean-free, and S2 holds the window sum for this call.
     */
    public static Complex[] fft_complex(final double[][] plotAxisAndOrdinate, final Measurement.WindowFunction windowFunction) {
        int L = plotAxisAndOrdinate[ 1 ].length;
        windowing_dcremoval(plotAxisAndOrdinate, windowFunction);

        int nfft = L;
        // JTransforms complexForward expects interleaved re, im pairs, so the buffer holds 2 * L
        // values with every odd slot 0; the transform overwrites it in place.
        double[] sampleData = new double[2 * nfft];
        for (int i = 0; i < L; i++ ) {
            sampleData[2 * i] = plotAxisAndOrdinate[ 1 ][ i ];
            sampleData[2 * i + 1] = 0.0;
        }
        // A new DoubleFFT_1D is built on each call for the current length, which need not be a
        // power of two.
        DoubleFFT_1D fftDo = new DoubleFFT_1D(nfft);
        fftDo.complexForward ( sampleData );

        int resultLength = L / 2;
        Complex[] result = new Complex[ resultLength ];
        for ( int i = 0; i < resultLength; ++i )
            result[ i ] = new Complex( sampleData[ 2 * i ], sampleData[ 2 * i + 1 ]);
        return result;
    }

    /**
     * Magnitude spectrum. deltaX is the x spacing, and its inverse is used as the sample
     * rate. Bin j is labelled (j + 1) * rate / N, so the first entry, the DC bin, is given the
     * frequency of bin 1. Fewer than two points returns null.
     */
    public static double[][] fft_real(final double[][] plotAxisAndOrdinate, final Measurement.WindowFunction windowFunction) {
        // deltaX stays 0 with fewer than two points or equal first x values, and null is then
        // returned.
        double deltaX = 0;
        final int numSteps = plotAxisAndOrdinate[0].length;
        if (numSteps > 1)
            deltaX = plotAxisAndOrdinate[0][1] - plotAxisAndOrdinate[0][0];
        if ( deltaX == 0 )
            return null;

        // The x spacing comes from the first two points only, so x must be evenly spaced.
        final double sampleRate = 1.0 / deltaX;
        final Complex[] y = Helper.fft_complex ( plotAxisAndOrdinate, windowFunction );
        if ( y == null )
            return null;
        final int N = plotAxisAndOrdinate[0].length;
        double magnitude,
                f;

        final double spectrum[][] = new double[ 2 ][ y.length ];
        for ( int j = 0; j < y.length; ++j ) {
            // Magnitude is the bin's complex absolute value with no further scaling; S2 is not
            // applied here.
            magnitude = 1 * y[ j ].abs ();

            // Convert FFT index to frequency in Hz
            f = sampleRate * ( j + 1.0 ) / ( N );
            spectrum[ 0 ][ j ] = f;
            spectrum[ 1 ][ j ] = magnitude;
        }
        return spectrum;
    }

    /**
     * Copies into a new rectangular array sized by the first row. Null, an empty outer array or an
     * empty first row is returned as it is.
     */
    public static double[][] copy2DArray(final double[][] plotData) {
        if (plotData == null)
            return null;

        if (plotData.length < 1)
            return plotData;
        if (plotData[0].length < 1)
            return plotData;

        final int n1 = plotData.length;
        final int n2 = plotData[0].length;

        final double plotDataCopy[][] = new double[ n1 ][ n2 ];

        for ( int i = 0; i < n1; ++i )
            for ( int j = 0; j < n2; ++j )
                plotDataCopy[ i ][ j ] = plotData[ i ][ j ];
        return plotDataCopy;
    }

    /**
     * Convert Java color to HTML color string
     *
     * @param c Color. Throw NullPointerException if null.
     * @return CSS code of color, e.g. "#FFFFFF" (for white)
     */
    public static final String toHexString(final Color c) throws NullPointerException {
        // Masks off alpha, then pads on the left to six digits: blue (0, 0, 255) gives "ff",
        // padded to "#0000ff". The hex digits are lowercase.
        String hex = Integer.toHexString(c.getRGB() & 0xffffff);
        if (hex.length() < 6)
            hex = "000000".substring(0, 6 - hex.length ()) + hex;
        return "#" + hex;
    }

    /**
     * Load plot data from file. Format in CSV
     * @param fileName absolute file path
     * @param prevSampleRate array of size 1, for Xdelta between data points
     * @return two-dimensional double array, {x-values, y-values} or null if failed
     */
    public static double[][] loadPlotFromFile(String fileName, double[] prevSampleRate) {
        try {
            List<String> lines = Files.readAllLines(Paths.get("", fileName), Charset.defaultCharset());
            prevSampleRate[0] = parseDouble(lines.get(0).split(",")[0], 1E7);
            String[] xValues = lines.get(1).split(",");
            String[] yValues = lines.get(2).split(",");
            int length = xValues.length;
            double[][] data = new double[2][length];
            for (int i = 0; i < length; i++) {
                data[0][i] = parseDouble ( xValues[i], 0 );
                data[1][i] = parseDouble ( yValues[i], 0 );
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Find position of element in array that has
     * minimum distance to key
     * @param key
     * @param x
     * @return
     */
    public static int findClosestIndex(double key, double[] x) {
        // Null or empty input returns -1; ties keep the first index.
        if (x ==null)
            return -1;
        int length = x.length;
        int pos = -1;
        double diff = Double.MAX_VALUE;
        for (int i=0; i<length; i++) {
            double diffTemp = Math.abs(key-x[i]);
            if (diffTemp < diff) {
                diff = diffTemp;
                pos = i;
            }
        }
        return pos;
    }

    /**
     * Converts an XYSeries object to 2d double array
     * @param xySeries object
     * @return {x-array, y-array}
     */
    public static double[][] convertSeriesToArray(XYSeries xySeries) {
        // Null gives a 2 x 0 array rather than null. The casts need every x and y to be a Double;
        // any other Number subtype throws ClassCastException.
        if ( xySeries == null )
            return new double[2][0];

        final int itemCount = xySeries.getItemCount ();
        // Convert XYSeries to double[][]
        final double output[][] = new double[2][itemCount];
        for(int i=0; i<itemCount; i++) {
            output[0][i] = (Double) xySeries.getX ( i );
            output[1][i] = (Double) xySeries.getY ( i );
        }
        return output;
    }

    /**
     * e.g.
     * -16.9,-1.11
     * -16.9,-1.17
     * -2.2,-0.22
     * Debugging usage detailed output: show all values.
     * @param array
     */
    public static void printArray2D(final double[][] array) {
        // Logs each row on one line with comma-separated %f values. All rows are read with the
        // first row's length.
        if ( array == null ) {
            Log.d ( "null" );
            return;
        }
        final int n1 = array.length;
        if ( n1 == 0 ) {
            Log.d ( "empty array (n1 = 0)" );
            return;
        }
        final int n2 = array[0].length;
        if ( n2 == 0 )
            Log.d ( "empty array (n2 = 0)" );
        final StringBuffer buffer = new StringBuffer (  );
        for(int i1=0; i1<n1; i1++) {
            for(int i2=0; i2<n2; i2++)
                buffer.append ( String.format ( "%s%f", i2 == 0 ? "" : ",", array[i1][i2] ));
            buffer.append ( "\n" );
        }
        Log.d ( buffer.toString () );
    }

    /**
     * Returns the element with the largest magnitude in a[startIndex..endIndex] inclusive, the
     * first one on ties; an empty range returns null.
     */
    public static Complex max(final Complex[] a, int startIndex, int endIndex) {
        double maxPower = -1.0;
        Complex maxComplex = null;
        for(int i=startIndex; i<=endIndex; i++) {
            if ( a[i].abs () > maxPower ) {
                maxComplex = a[i];
                maxPower = a[i].abs ();
            }
        }
        return maxComplex;
    }

    public static double[][] copyArray(final double[][] source){
        // Deep copy row by row, each row with its own length, so ragged arrays keep their shape; a
        // null row throws NullPointerException.
        double[][] target = new double[source.length][];
        for (int i = 0;i < source.length;i++)
        {
            final double[] S = source[i];
            int count = S.length;
            target[i] = new double[count];
            // This is an alternative to a loop of the coordinates of S
            // into target[i].
            System.arraycopy(S, 0, target[i], 0, count);
        }
        return target;
    }

    /**
     * Subsample a given 2D array an transform to defined length.
     * @param numPointsMax resampled array of data
     * @param data input data
     * @return
     */
    public static double[][] subsample(int numPointsMax, final double[][] data) {
        // Arrays with fewer than numPointsMax points are returned as they are. Otherwise points
        // are picked at index (int)(x * delta) with delta = lenX / numPointsMax: 1000 points down
        // to 250 give delta 4 and indices 0, 4, 8 ... 996.
        if ( data == null )
            return null;
        final int lenY = data.length;
        final int lenX = data[0].length;
        if ( lenX < numPointsMax )
            return data;

        final double delta = (lenX) * 1.0 / numPointsMax;
        final int numPoints = (int)(lenX / delta);
        double[][] dataRS = new double[lenY][numPoints];
        for(int x=0; x<numPoints; x++) {
            final int xOffset = (int)(x*delta);
            for(int y=0; y<lenY; y++) {
                dataRS[y][x] = data[y][xOffset];
            }
        }
        return dataRS;
    }

    public static double interpolate(double ampMin, double ampMax, double current_mA_min, double current_mA_max, double current_mA) {
        // Linear approximation (first order interpolation), clamped at the borders
        double out = 0;
        // Linear interpolation, clamped to ampMin and ampMax outside the current range: with
        // 10..20 mA mapping to 1..3, 15 mA gives 2. Equal bounds with current_mA on them divide 0
        // by 0 and give NaN.
        if (current_mA < current_mA_min)
            out = ampMin;
        else if (current_mA > current_mA_max)
            out = ampMax;
        else
            out = ampMin + (ampMax - ampMin) * (current_mA - current_mA_min) / (current_mA_max - current_mA_min);
        return out;
    }

    /**
     * Video filter widths that videoFilter selects and parseVideoBandwidth parses; desc holds the
     * label text.
     */
    public enum VideoBandwidth {
        NONE("-"),
        PERCENT_25("25%"),
        PERCENT_10("10%"),
        PERCENT_5("5%"),
        PERCENT_12P5("2.5%"),
        PERCENT_1P25("0.4%");

        public String desc;

        /**
         * Lookup table built once when the enum is initialised, keyed by toString(), which for
         * this enum is the constant name.
         */
        private static Map<String, VideoBandwidth> EnumByString = new HashMap<String, VideoBandwidth> ();

        static
        {
            for (VideoBandwidth d : VideoBandwidth.values()) {
                EnumByString.put(d.toString(), d);
            }
        }

        VideoBandwidth(String desc) {
            this.desc = desc;
        }

        /**
         * Looks up by constant name such as "PERCENT_5"; an unknown name, including desc text such
         * as "5%", returns null.
         */
        public static VideoBandwidth getEnumByString(String code) {
            return EnumByString.get(code);
        }
    }
}
