/*
 * Fills six chart series, one per board and per 10M, 100M and 1000M range, with calibration
 * points. The register methods must run before any plot call, since plotData looks up the stored
 * series and clears it at once; an unregistered series or an index outside 0 to 2 leaves the
 * lookup null and throws there.
 */
package dorrito.apph.data.calibration;

import dorrito.apph.conn.ConnectionManager;

import org.jfree.data.xy.XYSeries;

public class SensitivityCalibratorManager {

	// The measurement data is held in these data sets

	//@formatter:off

	public static void register10MSeries(XYSeries seriesA, XYSeries seriesB) {		SensitivityCalibratorManager.series10MA  = seriesA;	SensitivityCalibratorManager.series10MB  = seriesB;	}
	public static void register100MSeries(XYSeries seriesA, XYSeries seriesB) {		SensitivityCalibratorManager.series100MA  = seriesA;	SensitivityCalibratorManager.series100MB  = seriesB;	}
	public static void register1000MSeries(XYSeries seriesA, XYSeries seriesB) {		SensitivityCalibratorManager.series1000MA  = seriesA;	SensitivityCalibratorManager.series1000MB  = seriesB;	}

	//@formatter:on

	static XYSeries series10MA = null;
	static XYSeries series10MB = null;
	static XYSeries series100MA = null;
	static XYSeries series100MB = null;
	static XYSeries series1000MA = null;
	static XYSeries series1000MB = null;

	//@formatter:off

	public static void plotData10MA(double[][] pointsA) {		plotData(ConnectionManager.Board.A, 0, pointsA); }
	/**
	 * The index is 0 for 10M, 1 for 100M and 2 for 1000M, the order plotData switches on.
	 */
	public static void plotData100MA(double[][] pointsA) {		plotData(ConnectionManager.Board.A, 1, pointsA); }
	public static void plotData1000MA(double[][] pointsA) {		plotData(ConnectionManager.Board.A, 2, pointsA); }

	public static void plotData10MB(double[][] pointsB) {		plotData(ConnectionManager.Board.B, 0, pointsB); }
	public static void plotData100MB(double[][] pointsB) {		plotData(ConnectionManager.Board.B, 1, pointsB); }
	public static void plotData1000MB(double[][] pointsB) {		plotData(ConnectionManager.Board.B, 2, pointsB); }

	//@formatter:on

	/**
	 * @param points
	 *            an array with two dimensions: [0] x values, [1] y values
	 */
	public static void plotData(ConnectionManager.Board board, int index, double[][] points) {

		XYSeries series = null;

		// Any board other than A, including null, selects the B series.
		if (board == ConnectionManager.Board.A) {
			if (index == 0) {
				series = series10MA;
			}
			if (index == 1) {
				series = series100MA;
			}
			if (index == 2) {
				series = series1000MA;
			}
		} else {
			if (index == 0) {
				series = series10MB;
			}
			if (index == 1) {
				series = series100MB;
			}
			if (index == 2) {
				series = series1000MB;
			}
		}

		// Clearing runs before the input check, so null or malformed points leave the chart empty
		// rather than stale.
		series.clear();

		if (points == null || points.length != 2)
			return;

		// points[1] must be at least as long as points[0], or the loop throws partway with the
		// series partly filled.
		for (int i = 0; i < points[0].length; i++) {
			// Adding with notify false avoids one change event per point; the single event after
			// the loop redraws once.
			series.add(points[0][i], points[1][i], false);
		}

		series.fireSeriesChanged();
	}
}
