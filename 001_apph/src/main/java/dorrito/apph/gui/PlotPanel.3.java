package dorrito.apph.gui;
import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.Constraint;
import dorrito.apph.data.plot.PlotDataset2;
import dorrito.apph.gui.component.APXYLineAndShapeRenderer;
import dorrito.apph.gui.component.MarkerChartPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

@SuppressWarnings("serial")
public class PlotPanel extends JPanel {
	private Tab parent = null;
	private List<PlotDataset2> traceDataset;
	private List<PlotDataset2> plotDataset; // currently selected
	
	private JFreeChart timeChart;
	private JFreeChart freqChart;
	private XYSeriesCollection timeData;
	private XYSeriesCollection freqData;
	private XYSeries timeASeries;
	private XYSeries timeBSeries;
	private XYSeries freqSeries;
	private XYSeries powerSeries;

	private XYSeries freqLowSeries;
	private XYSeries freqHighSeries;
	
	private JPanel timePanel;
	private JPanel tablePanel;
	private JPanel freqPanel;
	private MarkerChartPanel timeChartPanel;
	private ChartPanel freqChartPanel;
	private ValueAxis timeXAxis;
	private ValueAxis timeYAxis;
	private Range timeRange;
	private DefaultTableModel model;
	
	private XYSeries tuneSeries1;
	private XYSeries tuneSeries2;
	private XYSeriesCollection tuneData;
	private JFreeChart tuneChart;
	private ChartPanel tuneChartPanel;
	
	private XYSeriesCollection powerData;
	private JFreeChart powerChart;
	private ChartPanel powerChartPanel;
	
	public String timeSeriesALegendStr = Lang.get(Lang.Str.PLOT_TIME_CHANNEL) + " 1";
	public String timeSeriesBLegendStr = Lang.get(Lang.Str.PLOT_TIME_CHANNEL) + " 2";

	
	private final List<Constraint> timePanelConstraints = new ArrayList<Constraint>();

	
	/**
	 * Creates the frequency, power and tune charts once and caches the panel. Series start hidden
	 * and have to be made visible elsewhere.
	 */
	public JPanel getFreqPanel() {
		if (freqPanel == null) {
			freqPanel = new JPanel();
			// the DUT frequency
			freqSeries = new XYSeries("DUT frequency vs. time");
			freqLowSeries = new XYSeries("low");
			freqHighSeries = new XYSeries("high");
			powerSeries = new XYSeries("DUT power vs. time");
			tuneSeries1 = new XYSeries("Channel 1");
			tuneSeries2 = new XYSeries("Channel 2");
			freqData = new XYSeriesCollection();
			// Series index follows the order they are added, so low = 0, frequency = 1 and high =
			// 2, which is the order the paint and visibility calls below expect.
			freqData.addSeries(freqLowSeries);
			freqData.addSeries(freqSeries);
			freqData.addSeries(freqHighSeries);
			powerData = new XYSeriesCollection();
			powerData.addSeries(powerSeries);
			tuneData = new XYSeriesCollection();
			tuneData.addSeries(tuneSeries1);
			tuneData.addSeries(tuneSeries2);
			
			freqChart = ChartFactory.createXYLineChart("", "", "", freqData, PlotOrientation.VERTICAL, false, false, false);
			tuneChart = ChartFactory.createXYLineChart("", "", "", tuneData, PlotOrientation.VERTICAL, false, false, false);
			powerChart = ChartFactory.createXYLineChart("", "", "", powerData, PlotOrientation.VERTICAL, false, false, false);

			ConfigManager.colorizeChart(freqChart, true);
			ConfigManager.colorizeChart(tuneChart, true);
			ConfigManager.colorizeChart(powerChart, true);

			final XYPlot xyPlot = freqChart.getXYPlot();
			xyPlot.getRenderer().setSeriesPaint(0, new Color(0f, 0f, 0f));
			xyPlot.getRenderer().setSeriesPaint(1, Color.BLUE);
			xyPlot.getRenderer().setSeriesPaint(2, new Color(0f, 0f, 0f));
			xyPlot.getRenderer().setSeriesVisible(0, false);
			xyPlot.getRenderer().setSeriesVisible(1, false);
			xyPlot.getRenderer().setSeriesVisible(2, false);
			xyPlot.setDomainGridlinesVisible(true);
			xyPlot.setRangeGridlinesVisible(true);
			NumberAxis xNumAx = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_INFO_XLABEL), Lang.get(Lang.Str.UNIT_SECOND)));
			// The x axis shows the last 30 seconds, with 0 standing for now.
			xNumAx.setRange(-30, 0);
			final NumberAxis yAxisFreq = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_INFO_FREQ_YLABEL), Lang.get(Lang.Str.UNIT_MHZ)));
			yAxisFreq.setAutoRange(true);
			yAxisFreq.setAutoRangeIncludesZero(false);
			xyPlot.setDomainMinorGridlinesVisible(true);
			xyPlot.setDomainAxis(xNumAx);
			xyPlot.setRangeAxis(yAxisFreq);

			final XYPlot xyPlot2 = tuneChart.getXYPlot();
			xyPlot2.getRenderer().setSeriesPaint(0, Color.BLUE);
			xyPlot2.getRenderer().setSeriesVisible(0, false);
			xyPlot2.setDomainGridlinesVisible(true);
			xyPlot2.setRangeGridlinesVisible(true);
			NumberAxis xNumAxTune = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_INFO_XLABEL), Lang.get(Lang.Str.UNIT_SECOND)));
			xNumAxTune.setRange(-30, 0);
			final NumberAxis yAxisTune = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_INFO_TUNE_YLABEL), Lang.get(Lang.Str.UNIT_VOLT)));
			// The tune axis is fixed at 0 to 15 V rather than auto-ranged.
			yAxisTune.setRange(0, 15);
			yAxisTune.setAutoRangeIncludesZero(false);
			xyPlot2.setDomainMinorGridlinesVisible(true);
			xyPlot2.setDomainAxis(xNumAxTune);
			xyPlot2.setRangeAxis(yAxisTune);

			
			final XYPlot xyPlot3 = powerChart.getXYPlot();
			xyPlot3.getRenderer().setSeriesPaint(0, Color.BLUE);
			xyPlot3.getRenderer().setSeriesVisible(0, false);
			xyPlot3.setDomainGridlinesVisible(true);
			xyPlot3.setRangeGridlinesVisible(true);
			NumberAxis xNumAxPower = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_INFO_XLABEL), Lang.get(Lang.Str.UNIT_SECOND)));
			xNumAxPower.setRange(-30, 0);
			final NumberAxis yAxisPower = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_INFO_POWER_YLABEL), Lang.get(Lang.Str.UNIT_DBM)));
			yAxisPower.setAutoRange(true);
			yAxisPower.setAutoRangeIncludesZero(false);
			xyPlot3.setDomainMinorGridlinesVisible(true);
			xyPlot3.setDomainAxis(xNumAxPower);
			xyPlot3.setRangeAxis(yAxisPower);
			
			freqChartPanel = new ChartPanel(freqChart);
			freqChartPanel.setMaximumDrawHeight(5000);
			freqChartPanel.setMaximumDrawWidth(5000);
			freqChartPanel.setMinimumDrawWidth(10);
			freqChartPanel.setMinimumDrawHeight(10);
			freqChartPanel.setMouseWheelEnabled(true);
			freqChartPanel.setAutoscrolls(true);
			freqChartPanel.updateUI();
			// Zoom and pan freqChartPanel
			freqChartPanel.setDomainZoomable(true);
			freqChartPanel.setRangeZoomable(true);
			// Mouse wheel zoom was switched on above and is switched off again here, so the wheel
			// ends up disabled. The same applies to the other chart panels.
			freqChartPanel.setMouseWheelEnabled(false);

			powerChartPanel = new ChartPanel(powerChart);
			powerChartPanel.setMaximumDrawHeight(5000);
			powerChartPanel.setMaximumDrawWidth(5000);
			powerChartPanel.setMinimumDrawWidth(10);
			powerChartPanel.setMinimumDrawHeight(10);
			powerChartPanel.setMouseWheelEnabled(true);
			powerChartPanel.setAutoscrolls(true);
			powerChartPanel.updateUI();
			// Zoom and pan powerChartPanel
			powerChartPanel.setDomainZoomable(true);
			powerChartPanel.setRangeZoomable(true);
			powerChartPanel.setMouseWheelEnabled(false);

			tuneChartPanel = new ChartPanel(tuneChart);
			tuneChartPanel.setMaximumDrawHeight(5000);
			tuneChartPanel.setMaximumDrawWidth(5000);
			tuneChartPanel.setMinimumDrawWidth(10);
			tuneChartPanel.setMinimumDrawHeight(10);
			tuneChartPanel.setMouseWheelEnabled(true);
			tuneChartPanel.setAutoscrolls(true);
			tuneChartPanel.updateUI();
			// Zoom and pan tuneChartPanel
			tuneChartPanel.setDomainZoomable(true);
			tuneChartPanel.setRangeZoomable(true);
			tuneChartPanel.setMouseWheelEnabled(false);

			
			// layout
			freqPanel.setLayout(new MigLayout("insets 10", ""));

			freqPanel.add(freqChartPanel, "grow, push, wrap");
			freqPanel.add(powerChartPanel, "grow, push, wrap");
			freqPanel.add(tuneChartPanel, "grow, push, wrap");
		}
		return freqPanel;
	}
	
	

	/**
	 * Creates the time chart once and caches it; later calls return the same panel.
	 * refreshTimeRenderer and refreshTimeLegend need timeChart, so they have to stay after it is
	 * created.
	 */
	public JPanel getTimePanel() {
		if (timePanel == null) {
			timePanel = new JPanel();
			timeRange = new Range(-1, 1);

			timeASeries = new XYSeries("Time Series 1");
			// Each series keeps at most 20000 points. Once that count is passed, the oldest points
			// are dropped.
			timeASeries.setMaximumItemCount(20000);
			timeBSeries = new XYSeries("Time Series 2");
			timeBSeries.setMaximumItemCount(20000);
			timeData = new XYSeriesCollection();
			try {
				timeData.addSeries(timeASeries);
				timeData.addSeries(timeBSeries);
			} catch (Exception e) {
				e.printStackTrace();
			}
			timeChart = ChartFactory.createXYLineChart("", "", "", timeData, PlotOrientation.VERTICAL, true, true, false);
			ConfigManager.colorizeChart(timeChart, true);

			// Customize the time plot
			final XYPlot xyPlot = timeChart.getXYPlot();
			xyPlot.getRenderer().setSeriesVisible(0, false);
			xyPlot.getRenderer().setSeriesVisible(1, false);
			xyPlot.setDomainGridlinesVisible(true);
			xyPlot.setRangeGridlinesVisible(true);
			timeXAxis = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_TIME_XLABEL), Lang.get(Lang.Str.UNIT_SECOND)));
			// Called after timeXAxis is assigned, since setting the range works on that axis.
			setTimeXRange(new Range(0, 0.015));
			timeYAxis = new NumberAxis(String.format("%s [%s]", Lang.get(Lang.Str.PLOT_TIME_YLABEL), Lang.get(Lang.Str.UNIT_VOLT)));
			((NumberAxis)timeYAxis).setAutoRange(true);
			xyPlot.setDomainAxis(timeXAxis);
			xyPlot.setRangeAxis(timeYAxis);
			xyPlot.setDomainMinorGridlinesVisible(true);

			timeChartPanel = new MarkerChartPanel(timeChart);
			
			timeChartPanel.setMaximumDrawHeight(5000);
			timeChartPanel.setMaximumDrawWidth(5000);
			timeChartPanel.setMinimumDrawWidth(10);
			timeChartPanel.setMinimumDrawHeight(10);
			
			timePanel.setLayout(new MigLayout());
			timePanel.add(timeChartPanel, "push, grow");
			
			// Zoom and pan timeChartPanel
			timeChartPanel.setMouseWheelEnabled(true);
			timeChartPanel.setAutoscrolls(true);
			timeChartPanel.updateUI();
			timeChartPanel.setDomainZoomable(true);
			timeChartPanel.setRangeZoomable(true);
			timeChartPanel.setMouseWheelEnabled(false);
			
			refreshTimeRenderer();
			refreshTimeLegend();
		}
		return timePanel;
	}

	
	/**
	 * The legend is built by hand so that it only lists the series the renderer currently shows.
	 * The colours here repeat the red and blue set in refreshTimeRenderer and must be changed
	 * together with them.
	 */
	public void refreshTimeLegend() {
		LegendItemCollection lic = new LegendItemCollection();
		Stroke stroke = null;
		
		LegendItem net1 = new LegendItem(timeSeriesALegendStr, "-", null, null,
				new Rectangle(6, 6), Color.RED);
		if (timeChart.getXYPlot().getRenderer().isSeriesVisible(0)) {
			lic.add(net1);
		}
		LegendItem net2 = new LegendItem(timeSeriesBLegendStr, "-", null, null,
				new Rectangle(6, 6), Color.BLUE);
		if (timeChart.getXYPlot().getRenderer().isSeriesVisible(1)) {
			lic.add(net2);
		}
		timeChart.getXYPlot().setFixedLegendItems(lic);
	}
	
    /**
     * Each change to the constraint list rebuilds the renderer, so the annotations on the chart
     * always follow the list.
     */
    public void clearTimePanelConstraints() {
    	timePanelConstraints.clear();
    	refreshTimeRenderer();
    }
    
    public void addTimePanelConstraints(Constraint constraint) {
    	timePanelConstraints.add(constraint);
    	refreshTimeRenderer();
    }
    
	/**
	 * Builds a new renderer on every call and installs it on the time chart. Series styles, which
	 * start out hidden, and the constraint annotations are all set again from the start, so the
	 * current constraint list is the only source of annotations.
	 */
	public void refreshTimeRenderer() {
		
		APXYLineAndShapeRenderer renderer = new APXYLineAndShapeRenderer();
		BasicStroke stroke = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		renderer.setSeriesStroke(0, stroke);
		// A zero-size shape means no point markers are drawn, only the lines.
		renderer.setSeriesShape(0, new Rectangle(new Dimension(0,0)));
		renderer.setSeriesPaint(0, Color.RED);
		renderer.setSeriesVisible(0, false);
		
		renderer.setSeriesStroke(1, stroke);
		renderer.setSeriesShape(1, new Rectangle(new Dimension(0,0)));
		renderer.setSeriesPaint(1, Color.BLUE);
		renderer.setSeriesVisible(1, false);
		
		for (Constraint constraint : timePanelConstraints) {
			renderer.addAnnotation(constraint.getAnnotation());
		}

		timeChart.getXYPlot().setRenderer(renderer);
		
		// These tooltip settings are global to Swing, so they apply to every tooltip in the
		// application, not just this chart.
		UIManager.put("ToolTip.background", new Color(0.9f, 0.9f, 0.9f));
		UIManager.put("ToolTip.font", null);
		// A dismiss delay of Integer.MAX_VALUE keeps a tooltip up for as long as the pointer stays
		// still, and a zero initial delay makes it show at once.
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
		ToolTipManager.sharedInstance().setInitialDelay(0);
		
	}

	public JPanel getDataPanel() {
		if (tablePanel == null) {
			tablePanel = new JPanel();
			tablePanel.setLayout(new MigLayout("insets 0", "", ""));
			String[] columnNames = new String[] {
					Lang.get(Lang.Str.PLOT_XLABEL_OFFSET),
					"V",
			};
			model = new DefaultTableModel(columnNames, 0);
			JTable table = new JTable(model) {
				private static final long serialVersionUID = 2857498864613063813L;

				@Override
				public boolean isCellEditable(int row, int column) {
					return false;
				};
			};

			table.setGridColor(Color.lightGray);
			table.setColumnSelectionAllowed(false);
			table.setRowSelectionAllowed(false);
			table.setCellSelectionEnabled(true);
			JScrollPane dataPane = new JScrollPane(table);
			dataPane.getVerticalScrollBar().setUnitIncrement(50);
			tablePanel.add(dataPane, "w 80%, right, pushy, growy");
		}

		return tablePanel;
	}

	private void clearDataTable() {
	}

	/**
	 * Merges the selected series into a table of strings, one row per distinct x value and one
	 * column per series. The header row is returned through headers[0].
	 */
	private String[][] getDataTableArray(String[][] headers, int xfmt, int yfmt) {
		int jj[] = getPlotDataTable().getSelectedRows();
		int sss = jj.length;
		XYSeries[] sers = new XYSeries[sss];
		String[] yUnits = new String[sss];
		// With no selected rows the first trace is shown instead. If that trace is missing or
		// empty, sss stays 0 and the result has only the x column and no rows.
		if (sss == 0) {
			// if no rows are selected, display the first trace
			if (traceDataset.size() != 0 && !traceDataset.get(0).getFullData().isEmpty()) {
				sers = new XYSeries[] {traceDataset.get(0).getFullData()};
				yUnits = new String[] {traceDataset.get(0).getName() + " [" + traceDataset.get(0).getyUnit() + "]"};
				sss = 1;
			} else {
				clearDataTable();
			}
		} else {
			for (int i = 0; i < sss; i++) {
				// The selected row indices are used directly as positions in plotDataset, so the
				// rows of the plot data table must line up with that list.
				sers[i] = plotDataset.get(jj[i]).getFullData();
				yUnits[i] = plotDataset.get(jj[i]).getName() + " [" + plotDataset.get(jj[i]).getyUnit() + "]";
			}
		}

		// The caller hands in a one-element array and gets the header row back through slot 0: the
		// x column first, then one column per series.
		headers[0] = new String[sss + 1];
		headers[0][0] = String.format("%s [%s]", Lang.get(Lang.Str.PLOT_XLABEL_OFFSET), Lang.get(Lang.Str.UNIT_HZ));
		for (int i = 0; i < sss; i++) {
			headers[0][i+1] = yUnits[i];
		}

		// The TreeSet gives the union of all x values in ascending order with duplicates merged,
		// so series sampled at shared x values end up on one row. For example, x values {1,2} and
		// {2,3} give rows 1, 2 and 3.
		SortedSet<Double> xxs = new TreeSet<>();
		for (int i = 0; i < sss; i++) {
			for (int j = 0; j < sers[i].getItemCount(); j++) {
				xxs.add(sers[i].getX(j).doubleValue());
			}
		}

		List<Double> xx = new ArrayList<Double>(xxs);

		// Builds a format such as "%.2f" from the digit count, so xfmt = 2 prints 1.5 as "1.50".
		String xfmtstr = String.format("%%.%df", xfmt);
		String yfmtstr = String.format("%%.%df", yfmt);
		String[][] data = new String[xx.size()][sss+1];
		for (int i = 0; i < xx.size(); i++) {
			data[i][0] = String.format(xfmtstr, xx.get(i));
		}
		// merge all series on the common sorted x values; missing points stay empty
		for (int i = 0; i < sss; i++) {
			int pos = 0;
			for (int j = 0; j < xx.size(); j++) {
				double x = xx.get(j);
				// Each series is walked once with a cursor that only moves forward, so this relies
				// on every series being sorted by ascending x; an unsorted series would leave
				// cells empty that have a value.
				while (pos < sers[i].getItemCount() && x > sers[i].getX(pos).doubleValue()) {
					pos++;
				}
				// When x lies past the last point the cursor is clamped back to the last index, so
				// the equality test below fails cleanly instead of reading out of range. An empty
				// series gives -1 here, which the pos >= 0 check catches.
				if (pos >= sers[i].getItemCount())
					pos = sers[i].getItemCount() - 1;
				// Matching is by exact double equality against the merged x values, so a point
				// only fills a cell when its x is bit-for-bit the same value that went into the
				// sorted set.
				if (pos >= 0 && x == sers[i].getX(pos).doubleValue()) {
					data[j][i + 1] = String.format(yfmtstr, sers[i].getY(pos).doubleValue());
				} else {
					data[j][i + 1] = "";
				}
			}
		}
		return data;
	}

	private void refreshDataTable() {
		// The table is only rebuilt while the data panel is the selected tab. In any other tab
		// nothing is done, so the table may hold old data until a later refresh.
		Component c = parent.getPlotTabbedPane().getSelectedComponent();
		if (c != getDataPanel())
			return;

		String[][] headers = new String[1][1];
		String[][] data = getDataTableArray(headers, 2, 1);
		// setDataVector replaces both the rows and the column headers, so the number of columns
		// follows the number of selected series each time.
		model.setDataVector(data, headers[0]);
		model.fireTableDataChanged();
	}

}
