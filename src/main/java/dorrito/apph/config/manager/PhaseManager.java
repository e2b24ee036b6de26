/*
 * Builds one lazily created JFreeChart panel that plots phase against log-scaled offset frequency,
 * and stores the latest phase, magnitude, real and imaginary traces in static fields. getPhasePlot
 * must run before setPhaseTrace can plot, because the dataset that setPhaseTrace replaces is
 * created there. setPnChart lets each phase update copy the phase-noise chart's fixed range-axis
 * space so that the axes of both plots line up.
 */
package dorrito.apph.config.manager;

import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.chartpanel.APChartPanel2;
import dorrito.apph.gui.component.APLogAxis;
import dorrito.apph.security.OEMManager;

import java.io.File;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class PhaseManager
{

	private static ChartPanel chartPanel;
	private static XYSeriesCollection dataset;
	private static JFreeChart phaseChart;
	private static JFreeChart pnChart;

	public static double[][] phaseTrace = null;
	public static double[][] realTrace = null;
	public static double[][] imagTrace = null;

	/**
	 * Gibt den Plot der Phasenmessung zurück.
	 *
	 * @param parent
	 *            PlotPanel
	 * @return Phasenplot
	 */
	public static ChartPanel getPhasePlot(PlotPanel parent)
	{
		// The panel is created once; later calls return the same panel and ignore their parent
		// argument.
		if (chartPanel == null) {
			dataset = new XYSeriesCollection();
			phaseChart = ChartFactory.createXYLineChart(null,
					"Offset Frequency [Hz]", "Phase [°]", dataset,
					PlotOrientation.VERTICAL, false, false, false);
			// Log-Achse konfigurieren
			APLogAxis domainAxis = new APLogAxis(null);
			NumberAxis rangeAxis = new NumberAxis("Phase [°]");
			phaseChart.getXYPlot().setDomainAxis(domainAxis);
			phaseChart.getXYPlot().setRangeAxis(rangeAxis);
			rangeAxis.setRange(-10, 10);
			rangeAxis.setTickUnit(new NumberTickUnit(60));
			domainAxis.setLowerMargin(0.02);
			domainAxis.setUpperMargin(0.02);
			// Design des Charts
			ConfigManager.colorizeChart(phaseChart, true);

			// Zugehöriges ChartPanel
			chartPanel = new APChartPanel2(new File(OEMManager.getChartSettingsFolder(), "config_Chart_special_Phase.txt"), parent, phaseChart, false);
			chartPanel.setMaximumDrawHeight(5000);
			chartPanel.setMaximumDrawWidth(5000);
			chartPanel.setMinimumDrawWidth(10);
			chartPanel.setMinimumDrawHeight(10);
			// Seeds the plot with 100 points, all at (0, 0), so the chart starts with a series.
			setPhaseTrace(new double[2][100]);
		}
		return chartPanel;
	}

	public static void setVisibility(boolean vis)
	{
		if (chartPanel != null) {
			chartPanel.setVisible(vis);
		}
	}

	public static void setAllTrace(double[][] abs, double[][] phase, double[][] real, double[][] imag)
	{
		setPhaseTrace(phase);
		setComplexTrace(abs, real, imag);
	}

	public static void setPhaseTrace(double[][] matrix)
	{
		phaseTrace = matrix;
		// Each trace is a two-row matrix, with x values in row 0 and y values in row 1. Any other
		// shape is stored but not plotted, so the previous series stays shown. Row 1 must be at
		// least as long as row 0.
		if (phaseTrace == null || phaseTrace.length != 2
				|| phaseTrace[0] == null) {
			return;
		}

		// Neue Reihe erstellen
		XYSeries series = new XYSeries("Phase");

		int lnth = phaseTrace[0].length;
		for (int i = 0; i < lnth; i++) {
			// Passing false defers the change event for each point, and fireSeriesChanged then
			// signals once for the whole series.
			series.add(phaseTrace[0][i], phaseTrace[1][i], false);
		}
		series.fireSeriesChanged();
		// Dataset ersetzen
		dataset.removeAllSeries();
		dataset.addSeries(series);
		// Achsenabstand vom Phasenrauschplot übernehmen
		if (phaseChart != null && pnChart != null) {
			AxisSpace as = pnChart.getXYPlot().getFixedRangeAxisSpace();
			if (as != null) {
				// The values are copied into a new AxisSpace rather than sharing the phase-noise
				// chart's instance. If that chart has no fixed space, the phase plot keeps its
				// current one.
				AxisSpace new_space = new AxisSpace();
				new_space.setTop(as.getTop());
				new_space.setLeft(as.getLeft());
				new_space.setBottom(as.getBottom());
				new_space.setRight(as.getRight());
				phaseChart.getXYPlot().setFixedRangeAxisSpace(new_space);
			}
		}
	}

	public static void setComplexTrace(double[][] abs, double[][] real, double[][] imag)
	{
		PhaseManager.absTrace = abs;
		PhaseManager.realTrace = real;
		PhaseManager.imagTrace = imag;
		// These checks only validate. All three traces are already stored before them, and nothing
		// is plotted from them here.
		if (absTrace == null || absTrace.length != 2
				|| absTrace[0] == null) {
			return;
		}
		if (realTrace == null || realTrace.length != 2
				|| realTrace[0] == null) {
			return;
		}
		if (imagTrace == null || imagTrace.length != 2
				|| imagTrace[0] == null) {
			return;
		}
	}

	public static void setPnChart(JFreeChart pnChart)
	{
		PhaseManager.pnChart = pnChart;
	}

	/**
	 * Magnitude trace set by setComplexTrace, in the same two-row layout.
	 */
	public static double[][] absTrace = null;
}
