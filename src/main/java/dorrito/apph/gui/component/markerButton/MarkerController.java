/*
 * Moves one chart marker in response to user actions: peak searches over series 0 of the spectrum
 * dataset, toggling its visibility and extra info, and picking a reference for a delta marker.
 * Each move sets the marker position, then refreshMarkerList works out the power at that position
 * by interpolating between the nearest samples, then the chart panel is repainted. Only activate
 * and showMoreInfo notify the registered MarkerStateListener objects, and they do so after the
 * repaint.
 */
package dorrito.apph.gui.component.markerButton;

import dorrito.apph.data.ISample;
import dorrito.apph.data.marker.DeltaMarker;
import dorrito.apph.data.marker.Marker;
import dorrito.apph.gui.chartpanel.APChartPanel2;
import dorrito.apph.threadmanager.Helper;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class MarkerController {

    private final Marker marker;
    private final XYSeriesCollection spectrumDataset;
    private final APChartPanel2 chartPanel;
    /**
     * Listeners are notified in registration order, and a listener added twice is called twice.
     */
    private final List<MarkerStateListener> listeners = new ArrayList<>();

    /**
     * The peak methods read series 0 of the dataset without checking, so it must hold at least one
     * series before they run.
     */
    public MarkerController(Marker marker, XYSeriesCollection spectrumDataset, APChartPanel2 chartPanel) {
        this.marker = marker;
        this.spectrumDataset = spectrumDataset;
        this.chartPanel = chartPanel;
    }

    /**
     * Moves the marker to the highest point of the spectrum. Does nothing if the
     * spectrum is empty.
     */
    public void findPeak() {
        XYSeries series = spectrumDataset.getSeries(0);
        // Row 0 of the converted array is used as the x (frequency) values and row 1 as the y
        // values.
        double[][] datas = Helper.convertSeriesToArray(series);
        if (datas[0].length == 0) {
            return;
        }

        // Element 2 of the result is used as the sample index of the chosen extreme, so the marker
        // lands on that sample's frequency.
        double[] infos = Helper.getExtremes(datas[1]);

        marker.setPosition(datas[0][(int)infos[2]]);
        marker.setShowMarker(true);
        // The refresh comes after setPosition so the power read-out matches the new position
        // before the repaint.
        refreshMarkerList();
        chartPanel.repaint();
    }

    public void findNextPeak() {
        // Steps down the peaks by power. Among peaks weaker than the marker's current power, or
        // equal in power at a different frequency, the strongest wins. Example: with peaks at -10,
        // -25 and -40 dBm and the marker on -25, the result is -40.
        List<Peak> peaks = Peak.findPeaks(Helper.convertSeriesToArray(spectrumDataset.getSeries(0)));
        if (peaks.isEmpty()) {
            return;
        }

        double markerValue = marker.getCurrentValue();
        double markerFreq = marker.getFrequency();
        Peak bestPeak = null;

        for (Peak peak : peaks) {
            if (peak.value > markerValue || (peak.value == markerValue && peak.frequency == markerFreq)) {
                continue;
            }

            if (bestPeak == null || peak.value > bestPeak.value) {
                bestPeak = peak;
            }
        }

        // No weaker peak is left, so the search wraps to the highest point of the spectrum.
        if (bestPeak == null) {
            findPeak();
        } else {
            marker.setPosition(bestPeak.frequency);
            marker.setShowMarker(true);
            refreshMarkerList();
            chartPanel.repaint();
        }
    }

    /**
     * The selection indexes the chart panel's marker list, and the controller's marker must be a
     * DeltaMarker for the cast.
     */
    public void updateMarkerReference(int selection) {
        Marker refMarker = chartPanel.getMarkers().get(selection);
        ((DeltaMarker)marker).setReference(refMarker);
        chartPanel.repaint();
    }

    /**
     * Sets inRange and, when the marker is in range, its current value in dBm. The value is
     * linearly interpolated between the nearest sample at or below (indexNeg) and at or above
     * (indexPos) the marker frequency.
     */
    private void refreshMarkerList() {
        if (spectrumDataset.getSeriesCount() == 0) {
            return;
        }
        XYSeries series = spectrumDataset.getSeries(0);
        marker.setInRange(true);
        double markerF = marker.getFrequency();

        if (series.isEmpty()) {
            marker.setInRange(false);
            return;
        }

        // These start values exceed any expected distance, and the strict comparisons keep the
        // first sample among equal distances.
        double leastDiffPos = 1e15;
        double leastDiffNeg = 1e15;
        int indexPos = -1, indexNeg = -1;
        for (int i = 0; i < series.getItemCount(); i++) {
            double x = series.getX(i).doubleValue();
            if (markerF <= x) {
                if (x - markerF < leastDiffPos) {
                    leastDiffPos = x - markerF;
                    indexPos = i;
                }
            }
            if (markerF >= x) {
                if (markerF - x < leastDiffNeg) {
                    leastDiffNeg = markerF - x;
                    indexNeg = i;
                }
            }
        }
        // A marker below the first sample or above the last has no neighbour on one side, so it is
        // flagged out of range and keeps its previous value.
        if (indexPos == -1 || indexNeg == -1) {
            marker.setInRange(false);
            return;
        }

        marker.setInRange(true);
        double x1 = series.getX(indexNeg).doubleValue();
        double x2 = series.getX(indexPos).doubleValue();

        if (x1 > markerF || x2 < markerF) {
            marker.setInRange(false);
        } else {
            double y1 = series.getY(indexNeg).doubleValue();
            double y2 = series.getY(indexPos).doubleValue();
            // Example: samples (100, -40) and (200, -20) with the marker at 150 give -40 + 20 * 50
            // / 100 = -30.
            double y = y1 + (y2 - y1) * (markerF - x1) / (x2 - x1);
            // When the marker sits exactly on a sample, both indices match and x2 - x1 is zero, so
            // y1 is used instead of the division result.
            marker.setCurrentValue(indexNeg == indexPos ? y1 : y, ISample.eUnit.dBm);
        }
    }

    /**
     * Finds and sets the marker to the next peak to the right of the current
     * position
     */
    public void findPeakRight() {
        List<Peak> peaks = Peak.findPeaks(Helper.convertSeriesToArray(spectrumDataset.getSeries(0)));
        if (peaks.isEmpty()) {
            return;
        }

        double markerFreq = marker.getFrequency();
        Peak targetPeak = null;

        // Takes the first peak in list order whose frequency is above the marker. If none is
        // found, it wraps to the list's first peak, so repeated presses cycle.
        for (int i = 0; i < peaks.size(); i++) {
            Peak peak = peaks.get(i);
            if (peak.frequency > markerFreq) {
                targetPeak = peak;
                break;
            }
        }

        if (targetPeak == null) {
            targetPeak = peaks.get(0);
        }

        marker.setPosition(targetPeak.frequency);
        marker.setShowMarker(true);
        refreshMarkerList();
        chartPanel.repaint();
    }

    /**
     * Finds and sets the marker to the next peak to the left of the current
     * position
     */
    public void findPeakLeft() {
        List<Peak> peaks = Peak.findPeaks(Helper.convertSeriesToArray(spectrumDataset.getSeries(0)));
        if (peaks.isEmpty()) {
            return;
        }

        double markerFreq = marker.getFrequency();
        Peak targetPeak = null;

        // Scans from the end for the first peak below the marker frequency, and wraps to the last
        // peak when none is found.
        for (int i = peaks.size() - 1; i >= 0; i--) {
            Peak peak = peaks.get(i);
            if (peak.frequency < markerFreq) {
                targetPeak = peak;
                break;
            }
        }

        if (targetPeak == null) {
            targetPeak = peaks.get(peaks.size() - 1);
        }

        marker.setPosition(targetPeak.frequency);
        marker.setShowMarker(true);
        refreshMarkerList();
        chartPanel.repaint();
    }

    /**
     * Adds a listener for marker state changes.
     *
     * @param listener the listener to add
     */
    public void addMarkerStateListener(MarkerStateListener listener) {
        listeners.add(listener);
    }

    /**
     * Notifies all registered listeners of marker state changes.
     */
    private void notifyMarkerStateChanged() {
        // Listeners receive only the shown flag, even when the extra-info setting is what changed.
        boolean isShown = marker.isShowMarker();
        listeners.forEach(l -> l.onMarkerStateChanged(isShown));
    }

    public void activate() {
        // Toggles visibility, refreshes the read-out and repaints before the listeners hear the
        // new state.
        marker.setShowMarker(!marker.isShowMarker());

        refreshMarkerList();
        chartPanel.repaint();
        notifyMarkerStateChanged();
    }

    public void showMoreInfo() {
        // Toggles the extra-info flag, then follows the same refresh, repaint and notify order as
        // activate.
        marker.setShowExtraInfo(!marker.isShowExtraInfo());
        refreshMarkerList();
        chartPanel.repaint();
        notifyMarkerStateChanged();
    }
}
