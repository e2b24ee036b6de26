package dorrito.apph.gui;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.language.Lang.Str;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.UnitConverter;
import dorrito.apph.data.export.ExportManager;
import dorrito.apph.data.marker.Marker3;
import dorrito.apph.data.marker.MarkerListener;
import dorrito.apph.data.plot.Dataset;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.gui.component.APPHLogAxis;
import dorrito.apph.gui.component.APPHSmallLogAxis;
import dorrito.apph.gui.component.APXYLineAndShapeRenderer;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.gui.tabs.AdditivePhNTab;
import dorrito.apph.gui.tabs.PhNTab;
import dorrito.apph.security.Log;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * 
 * Plots
 * 
 */
public class PlotPanel extends JPanel {
	
	private Tab parent = null;

	private JFreeChart allanChart;
	private JFreeChart phnChart;
	private XYSeriesCollection collection;
	private XYSeriesCollection allanData;
	private XYSeries allanSeries;
	private XYSeries statPNSeries;
	private JPanel statPanel;
	private MarkerChartPanel allanChartPanel;
	private MarkerChartPanel statPNChartPanel;

	private ValueAxis allanXAxis;
	private ValueAxis allanYAxis;

	private boolean rightJitterMarkerUpdateBlock = false;
	private boolean leftJitterMarkerUpdateBlock = false;
	private final Marker3 leftJitterMarker = new Marker3(12E3, 0,  // init at 12 kHz
			Color.BLUE, Marker3.Orientation.VERTICAL, null, 0, new BasicStroke(1f));
	private final Marker3 rightJitterMarker = new Marker3(20E6, 0, // init at 20 MHz	
			Color.BLUE, Marker3.Orientation.VERTICAL, null, 0, new BasicStroke(1f));
	private final Marker3 windowJitterMarker = new Marker3(1E6, 0, 
			new Color(0.7f, 0.7f, 1, (float)0.2), Marker3.Orientation.VERTICAL
			, new Color(0.7f, 0.7f, 1, 0), 1E6, new BasicStroke(1f));

	private final Statistics currentStatistics = new Statistics();

	private final Marker3 leftAllanMarker = new Marker3(12E3, 0,  // init at 12 kHz
			Color.BLUE, Marker3.Orientation.VERTICAL, null, 0, new BasicStroke(1f));
	private final Marker3 rightAllanMarker = new Marker3(20E6, 0, // init at 20 MHz	
			Color.BLUE, Marker3.Orientation.VERTICAL, null, 0, new BasicStroke(1f));
	private final Marker3 windowAllanMarker = new Marker3(1E6, 0, 
			new Color(0.7f, 0.7f, 1, (float)0.2), Marker3.Orientation.VERTICAL
			, new Color(0.7f, 0.7f, 1, 0), 1E6, new BasicStroke(1f));

	private final XYSeries statJitterSeries = new XYSeries("jitterPlot");

	/**
	 * Builds the statistics view lazily on first call and returns the same panel afterwards. Not
	 * synchronized, so it is meant to be called on the UI thread.
	 */
	public JPanel getStatisticsPanel() {
		if (statPanel == null) {

			statPanel = new JPanel();

			// allan chart
			allanSeries = new XYSeries("Allan Deviation");
			allanData = new XYSeriesCollection();
			allanData.addSeries(allanSeries);
			allanChart = ChartFactory.createXYLineChart(
					"", "", "", 
					allanData, 
					PlotOrientation.VERTICAL, 
					false, false, false
					);
			ConfigManager.colorizeChart(allanChart, true);
			XYPlot plot = (XYPlot) allanChart.getXYPlot();

			plot.setDomainGridlinesVisible(true);
			plot.setRangeGridlinesVisible(true);

			allanXAxis = new APPHLogAxis(String.format("\u03c4 [%s]", Lang.get(Str.UNIT_SECOND)));
			allanYAxis = new APPHSmallLogAxis(Lang.get(Str.PLOT_STATISTICS_ADEV) + " \u03c3(\u03c4)", 1.e10);

			allanChart.setTitle(Lang.get(Str.PLOT_STATISTICS_ADEV_TITLE));
			allanChart.getTitle().setFont(allanChart.getTitle().getFont().deriveFont(14f));
			allanChart.getTitle().setPadding(0, 0, 0, 0);
			plot.setDomainAxis(allanXAxis);
			plot.setRangeAxis(allanYAxis);
			plot.setDomainMinorGridlinesVisible(true);

			// phn chart with jitter range
			statPNSeries = new XYSeries("Phase Noise");
			XYSeriesCollection statPNCollection = new XYSeriesCollection();
			statPNCollection.addSeries(statPNSeries);
			XYSeriesCollection statJitterCollection = new XYSeriesCollection();
			statJitterCollection.addSeries(statJitterSeries);
			phnChart = ChartFactory.createXYLineChart(
					"", "", "", 
					statPNCollection, 
					PlotOrientation.VERTICAL, 
					false, false, false
					);
			ConfigManager.colorizeChart(phnChart, true);
			XYPlot statPNPlot = (XYPlot) phnChart.getXYPlot();
			statPNPlot.setDomainGridlinesVisible(true);
			statPNPlot.setRangeGridlinesVisible(true);
			// Dataset 0 holds phase noise on the left axis and dataset 1 holds jitter on the right
			// axis, each with its own renderer below.
			statPNPlot.setDataset(0, statPNCollection);
			statPNPlot.setDataset(1, statJitterCollection);
			APXYLineAndShapeRenderer statPNRenderer = new APXYLineAndShapeRenderer();
			BasicStroke noiseStroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND); 
			statPNRenderer.setSeriesStroke(0, noiseStroke );
			// A zero-size shape draws lines without point symbols.
			statPNRenderer.setSeriesShape(0, new Rectangle(new Dimension(0, 0)));
			statPNRenderer.setSeriesPaint(0, Color.RED);
			statPNRenderer.setSeriesVisible(0, true);
			APXYLineAndShapeRenderer statJitterRenderer = new APXYLineAndShapeRenderer();
			statJitterRenderer.setSeriesStroke(0, noiseStroke);
			statJitterRenderer.setSeriesShape(0, new Rectangle(new Dimension(0, 0)));
			statJitterRenderer.setSeriesPaint(0, Color.BLUE);
			statJitterRenderer.setSeriesVisible(0, true);
			statPNPlot.setRenderer(0, statPNRenderer);
			statPNPlot.setRenderer(1, statJitterRenderer);
			ValueAxis phnsXAxis = new APPHLogAxis(String.format("%s [%s]", Lang.get(Str.PLOT_XLABEL_OFFSET), Lang.get(Str.UNIT_HZ)));
			NumberAxis phnsYAxis1 = new NumberAxis(String.format("%s [%s/%s]", Lang.get(Str.PLOT_YLABEL_PN), Lang.get(Str.UNIT_DBC), Lang.get(Str.UNIT_HZ)));
			NumberAxis phnsYAxis2 = new NumberAxis(String.format("%s [%s]", Lang.get(Str.PLOT_STATISTICS_PN_YLABEL2), Lang.get(Str.UNIT_FEMTOSECOND)));
			phnsYAxis1.setAutoRangeIncludesZero(false);
			phnsYAxis2.setAutoRangeIncludesZero(false);
			// The 40 % top margin keeps the jitter curve clear of the statistics box drawn in the
			// top-right corner.
			phnsYAxis2.setUpperMargin(0.4);
			statPNPlot.setDomainAxis(phnsXAxis);
			statPNPlot.setRangeAxis(0, phnsYAxis1);
			statPNPlot.setRangeAxis(1, phnsYAxis2);
			statPNPlot.mapDatasetToRangeAxis(0, 0);
			statPNPlot.mapDatasetToRangeAxis(1, 1);

			allanChartPanel = createStatAllanChartPanel(allanChart);
			allanChartPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
			statPNChartPanel = createStatPNChartPanel(phnChart);
			statPNChartPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

			phnChart.setTitle(Lang.get(Str.PLOT_STATISTICS_PN_TITLE));
			phnChart.getTitle().setFont(phnChart.getTitle().getFont().deriveFont(14f));
			phnChart.getTitle().setPadding(0, 0, 0, 0);

			statPanel.setLayout(new MigLayout("wrap 2, insets 3")); 
			// The export button skips the first column, so it sits above the Allan chart in the
			// second column.
			statPanel.add(getExportADEVButton(), "skip 1, w 50%, pushx");
			statPanel.add(statPNChartPanel, "w 50%, pushy, growy");
			statPanel.add(allanChartPanel, "w 50%, pushy, growy");
			
			allanChartPanel.setMouseWheelEnabled(false);
			allanChartPanel.setAutoscrolls(true);
			allanChartPanel.updateUI();
			refreshTimeRenderer();
			refreshTimeLegend();
		}
		
		return statPanel;
	}

	private MarkerChartPanel createStatPNChartPanel(JFreeChart chart) {

		final MarkerChartPanel chartPanel = new  MarkerChartPanel(chart) {
			private static final long serialVersionUID = -2703658995973491790L;
			public void paintComponent(Graphics g) {

				super.paintComponent(g);

				Rectangle2D screenDataArea = this.getScreenDataArea();     
				XYPlot xyPlot = this.getChart().getXYPlot(); 
				Range xRange = xyPlot.getDomainAxis().getRange();
				Range yRange = xyPlot.getRangeAxis().getRange();
				// This method converts data coordinates to screen (java2D) coordinates.
				g.setFont(new Font(null, 0, 10));
				int statY = (int) (xyPlot.getRangeAxis().valueToJava2D(yRange.getUpperBound(), screenDataArea, xyPlot.getRangeAxisEdge()));
				int statX = (int) (xyPlot.getDomainAxis().valueToJava2D(xRange.getLowerBound(), screenDataArea, xyPlot.getDomainAxisEdge()));
				double width = (int) (screenDataArea.getWidth());

				g.setFont(g.getFont().deriveFont(14f));
				FontMetrics fm = g.getFontMetrics();
				// Only the span (upper minus lower) of the configured jitter range is shown, as
				// the integration bandwidth.
				double jitStart [] = ConfigManager.getJitterRange();
				final String strings [] = new String [] {
						String.format("%s (%s, %.2f %s)", Lang.get(Str.PLOT_STATISTICS_STAT_TXT1),
								UnitConverter.freq2Str(currentStatistics.fC), currentStatistics.p, Lang.get(Str.UNIT_DBM)),
								String.format(" "),
								String.format("  %s: %s", Lang.get(Str.PLOT_STATISTICS_STAT_TXT2), UnitConverter.time2Str(currentStatistics.jitterValue)),
								String.format("  %s: %.4f %s", Lang.get(Str.PLOT_STATISTICS_STAT_TXT3), currentStatistics.PMdeg, Lang.get(Str.UNIT_DEGREE)),
								String.format("  %s: %.2f %s / %.2f %s", Lang.get(Str.PLOT_STATISTICS_STAT_TXT3), currentStatistics.PMdeg * 1e3, Lang.get(Str.UNIT_MILLIDEGREE), currentStatistics.PMrad * 1e6, Lang.get(Str.UNIT_MICRORADIAN)),
								String.format("  %s: %s", Lang.get(Str.PLOT_STATISTICS_STAT_TXT4), UnitConverter.freq2Str(currentStatistics.FM)),
								String.format("  %s: %.2f %s / %s", Lang.get(Str.PLOT_STATISTICS_STAT_TXT5), currentStatistics.integralPN, Lang.get(Str.UNIT_DBC), UnitConverter.freq2Str(jitStart[1]-jitStart[0])),
				};
				int stringWidth;
				double maxWidth = 0;
				for (String string : strings) {
					stringWidth = fm.stringWidth(string);
					maxWidth = Math.max(maxWidth, stringWidth);
				}
				// The minimum width stops the box from shrinking and jumping around when the
				// values get short.
				maxWidth = Math.max(maxWidth, 300);

				int stringHeight = fm.getHeight();

				g.setColor(new Color(0.9f, 0.9f, 1, 1));
				// The box is anchored to the top-right corner of the data area, 10 px in from the
				// right edge and 10 px down. It is at least 300 px wide and one line height tall
				// per text line, plus 5 px padding on each side. The "+ stringHeight - 5 -
				// stringHeight" part reduces to an offset of -5.
				g.fillRect((int)(statX + width - 10 - maxWidth - 5), (int) (statY + 10 + stringHeight - 5 - stringHeight),
						(int) (maxWidth + 10), (int) (strings.length * stringHeight + 10));

				g.setColor(g.getColor().darker());
				g.drawRect((int)(statX + width - 10 - maxWidth - 5), (int) (statY + 10 + stringHeight - 5 - stringHeight),
						(int) (maxWidth + 10), (int) (strings.length * stringHeight + 10));

				g.setColor(new Color(0, 0, 0, 0.8f));
				for (int i = 0; i < strings.length; i ++) {
					// Baselines are placed 0.3 line below each slot so that text sits inside the
					// box drawn above.
					g.drawString(strings[i], (int)(statX + width - 10 - maxWidth), (int) (statY + 10 + stringHeight + (i - 0.3) * stringHeight)); 
				}
			}
			@Override
			public void restoreAutoBounds() {
				// Nothing to fit while the phase noise series is empty, so the current axis ranges
				// are kept as they are.
				if (statPNSeries == null || statPNSeries.isEmpty()) return;
				double minY = statPNSeries.getMinY();
				double maxY = statPNSeries.getMaxY();
				// Pads the phase noise axis by 5 % of the data span on each side. Example: data
				// from -160 to -60 dBc/Hz gives a range of -165 to -55. If all points are equal
				// the span is zero and the range collapses to one value.
				getChart().getXYPlot().getRangeAxis(0).setRange(minY - 0.05 * (maxY - minY), maxY + 0.05 * (maxY - minY));
				double height = getSize().getHeight() - 50;
				// Scales the right-hand axis so the largest jitter value sits about 200 px below
				// the top of the plot area, leaving room for the statistics box. Example: panel
				// height 550 gives a height of 500, so a jitter maximum of 60 maps to an upper
				// bound of 500 * 60 / 300 = 100. At a height of 200 px or less the divisor is zero
				// or negative and the result is infinite or negative; the floor of 100 below only
				// catches the negative case.
				double maxYJitter = height * statJitterSeries.getMaxY() / (height - 200);
				maxYJitter = Math.max(100, maxYJitter);
				getChart().getXYPlot().getRangeAxis(1).setRange(0, maxYJitter);
				// The lower x bound starts 20 % below the first offset, and the upper bound is
				// always fixed at 1.5 GHz. The empty-series branch cannot run here, because the
				// method returns at its first line when the series is empty.
				Range currentRangeX = new Range(0.8 * (statPNSeries == null || statPNSeries.isEmpty()?0.8:statPNSeries.getMinX()), 1.5e9);
				getChart().getXYPlot().getDomainAxis().setRange(currentRangeX);
			}
		};

		// The jitter axis depends on the panel height, so bounds are recomputed on every resize.
		chartPanel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				chartPanel.restoreAutoBounds();
			}
		});

		chartPanel.restoreAutoBounds();

		chartPanel.setMaximumDrawHeight(5000);
		chartPanel.setMaximumDrawWidth(5000);
		chartPanel.setMinimumDrawWidth(10);
		chartPanel.setMinimumDrawHeight(10);

		leftJitterMarker.setDrawLines(true).setDrawValue(false).setRange(false, 0, null, null);;
		rightJitterMarker.setDrawLines(true).setDrawValue(false).setRange(false, 0, null, null);
		windowJitterMarker.setDrawLines(false).setDrawValue(false).setShowMarker(true);
		windowJitterMarker.setRange(true, 1e6, Marker3.Orientation.HORIZONTAL, windowJitterMarker.getRangeColor());
		// The window marker must follow the edge markers, so it is synced before they are moved
		// and again after every drag.
		updateWindowMarker(windowJitterMarker, leftJitterMarker, rightJitterMarker);
		leftJitterMarker.setX(12e3);
		rightJitterMarker.setX(20e6);
		leftJitterMarker.addXValueListener(new MarkerListener() {
			public void valueChanged(double newValue) {
				// Re-entry guard, because setX below notifies this same listener again. Without
				// it, clamping would recurse.
				if (!leftJitterMarkerUpdateBlock) {
					leftJitterMarkerUpdateBlock = true;
					// Keeps the left marker at least 1 Hz below the right one, so the jitter range
					// never becomes empty or inverted.
					if (newValue >= rightJitterMarker.getX()) newValue = rightJitterMarker.getX() - 1;
					// Writes into the shared array returned by the config manager. The polling
					// thread picks up this change as well.
					ConfigManager.getJitterRange()[0] = newValue;
					leftJitterMarker.setX(newValue);
					updateWindowMarker(windowJitterMarker, leftJitterMarker, rightJitterMarker);
					refreshJitter();
					leftJitterMarkerUpdateBlock = false;
				}
			}
		});
		rightJitterMarker.addXValueListener(new MarkerListener() {
			public void valueChanged(double newValue) {
				if (!rightJitterMarkerUpdateBlock) {
					rightJitterMarkerUpdateBlock = true;
					// Mirror of the left-marker rule: the right marker always stays at least 1 Hz
					// above the left one.
					if (newValue <= leftJitterMarker.getX()) newValue = leftJitterMarker.getX() + 1;
					ConfigManager.getJitterRange()[1] = newValue;
					rightJitterMarker.setX(newValue);
					updateWindowMarker(windowJitterMarker, leftJitterMarker, rightJitterMarker);					
					refreshJitter();
					rightJitterMarkerUpdateBlock = false; 
				}
			}
		});

		// Polls the shared jitter range every 500 ms and refreshes only when a bound has changed.
		// This covers changes made outside these markers. The loop never ends, and any exception
		// is logged without stopping it.
		java.lang.Thread jitRangeRefresher = new Thread(new Runnable() {
			public void run() {
				// Copied so that later in-place writes to the shared array show up as a
				// difference.
				double oldJitStart [] = ConfigManager.getJitterRange().clone();
				while (true) {
					try {
						ThreadManager.sleepMs(500);
						final double jitStart [] = ConfigManager.getJitterRange();
						if (jitStart[0] != oldJitStart[0] ||
								jitStart[1] != oldJitStart[1]) {
							refreshJitter();
							oldJitStart[0] = jitStart[0];
							oldJitStart[1] = jitStart[1];
						}
					} catch (Exception e) {
						Log.exception(e);
					}
				}
			}
		});
		// The poller runs only when the parent is one of the two phase noise tabs. It is a plain
		// thread that is never stopped.
		if (parent instanceof PhNTab) {
			jitRangeRefresher.start();
		} else if (parent instanceof AdditivePhNTab) {
			jitRangeRefresher.start();
		}
		chartPanel.setMarkers3(Arrays.asList(leftJitterMarker, rightJitterMarker, windowJitterMarker)
				, ISample.eUnit.V, ISample.eUnit.MHz);
		chartPanel.setShowMarkerWindow(false);
		chartPanel.setMarkerDraggable(true);
		chartPanel.setMarkerSnapToGrid(true);

		return chartPanel;

	}

	private MarkerChartPanel createStatAllanChartPanel(JFreeChart chart) {
		allanChartPanel = new MarkerChartPanel(chart) {
			private static final long serialVersionUID = 1L;
			@Override
			public void doSaveAs() throws IOException {
				// "Save as" on this chart goes through the ADEV export instead of the default
				// image save.
				userSaveADEVDataToFile();
			}
		};

		allanChartPanel.restoreAutoBounds();

		allanChartPanel.setMaximumDrawHeight(5000);
		allanChartPanel.setMaximumDrawWidth(5000);
		allanChartPanel.setMinimumDrawWidth(10);
		allanChartPanel.setMinimumDrawHeight(10);

		// rename the export data menu item of the popup menu
		((JMenuItem)((JPopupMenu)((JMenu)allanChartPanel.getPopupMenu().getSubElements()[2]).getSubElements()[0]).getSubElements()[0]).setText(Lang.get(Str.PLOT_CHOOSEFILE));	
		
		leftAllanMarker.setDrawLines(true).setDrawValue(false).setRange(false, 0, null, null);;
		rightAllanMarker.setDrawLines(true).setDrawValue(false).setRange(false, 0, null, null);
		windowAllanMarker.setDrawLines(false).setDrawValue(false).setShowMarker(true);
		windowAllanMarker.setRange(true, 1e6, Marker3.Orientation.HORIZONTAL, windowAllanMarker.getRangeColor());
		// Only the window marker is attached here, so the Allan chart shows a shaded band but no
		// draggable edges.
		java.util.List<Marker3> markers = Arrays.asList(windowAllanMarker);
		allanChartPanel.setMarkers3(markers, ISample.eUnit.V, ISample.eUnit.MHz);
		allanChartPanel.setShowMarkerWindow(false);
		allanChartPanel.setMarkerDraggable(false);
		// Syncs the window from the jitter markers, not from the Allan markers configured above.
		updateWindowMarker(windowJitterMarker, leftJitterMarker, rightJitterMarker);
		return allanChartPanel;
	}

	public void userSaveADEVDataToFile() {
		// Exports the Allan series as time and frequency columns on linear scales.
		List exportDataset = ExportManager.convertList(allanData, 1, new double [] {0, 1, 0, 1e6}, new String[] {"Frequency"}, "Time", "Frequency"
				, ISample.eUnit.s, ISample.eUnit.Hz, ISample.eScale.LIN, ISample.eScale.LIN, PlotDataset2.PlotMeasurementType.VCO_CHARACTERIZATION);
		ExportManager.userSaveDataset(allanChartPanel, new Dataset.DatasetList(exportDataset), true, "", PlotDataset2.PlotMeasurementType.VCO_CHARACTERIZATION);
	}
}
