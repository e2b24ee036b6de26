package dorrito.apph.gui.component.markerButton;

import dorrito.apph.threadmanager.Helper;

import java.util.ArrayList;
import java.util.List;

/*
 * Class: Peak
 * Description: Represents a feature in the frequency spectrum by storing its frequency,
 *              absolute value, and amplitude relative to baseline.
 */
public final class Peak {
    // Instance variables
    public double frequency;    // Frequency where peak occurs
    public double value;        // Absolute amplitude value
    public double amplitude;    // Amplitude above baseline

    /*
     * Method: createPeak
     * Description: Creates a Peak object from a point in the spectrum data.
     * Parameters:  data - double[][] - Spectrum data
     *              position - int - Index in the data array
     *              minValue - double - Minimum value in spectrum for baseline
     * Returns:     Peak - New peak object
     */
    public static Peak createPeak(double[][] data, int position, double minValue) {
        // data[0] holds frequencies and data[1] holds values, so position must be a valid index in
        // both rows.
        Peak p = new Peak();
        p.frequency = data[0][position];
        p.value = data[1][position];
        // The amplitude is measured from the global minimum; for example, a value of -20 with a
        // minimum of -80 gives 60.
        p.amplitude = p.value - minValue;

        return p;
    }

    /*
     * Method: findPeaks
     * Description: Discovers all valid peaks in spectrum having amplitude
     *              greater than 10 dB above the global minimum amplitude.
     * Parameters:  data - double[][] - Spectrum data
     * Returns:     List<Peak> - All detected peaks
     */
    public static List<Peak> findPeaks(double[][] data) {
        var extremes = Helper.getExtremes(data[1]);
        // extremes[1] is used as the spectrum minimum.
        double min = extremes[1];

        List<Peak> peaks = new ArrayList<>();

        // A peak must exceed the minimum by more than 10 units, in the same units as data[1].
        double peakThreshold = 10;

        // Scan for local maxima exceeding threshold
        for (int i = 1; i < data[0].length - 1; i++) {
            if (isPeak(data, i, min, peakThreshold)){
                peaks.add(createPeak(data, i, min));
            }
        }

        return peaks;
    }

    /*
     * Method: isPeak
     * Description: Determines if point is local maximum exceeding threshold.
     * Parameters:  data - double[][] - Spectrum data
     *              i - int - Index to check
     *              min - double - Baseline amplitude
     *              threshold - double - Dynamic range threshold
     * Returns:     boolean - True if valid peak found
     */
    public static boolean isPeak(double[][] data, int i, double min, double threshold) {
        return isLocalMaxima(data[1], i) && isAboveThreshold(data[1][i], min, threshold);
    }

    /*
     * Method: isLocalMaxima
     * Description: Checks if point is highest among neighbors.
     * Parameters:  data - double[] - Spectrum amplitude data
     *              i - int - Point index to check
     * Returns:     boolean - True if point is local maximum
     */
    public static boolean isLocalMaxima(double[] data, int i) {
        // Strict comparisons mean a flat top of two or more equal samples is never reported as a
        // peak.
        return data[i - 1] < data[i] && data[i + 1] < data[i];
    }

    /*
     * Method: isAboveThreshold
     * Description: Verifies peak rises sufficiently above baseline.
     * Parameters:  value - double - Peak amplitude to check
     *              min - double - Baseline amplitude
     *              threshold - double - Required dynamic range
     * Returns:     boolean - True if amplitude exceeds threshold
     */
    public static boolean isAboveThreshold(double value, double min, double threshold) {
        return value > min + threshold;
    }
}
