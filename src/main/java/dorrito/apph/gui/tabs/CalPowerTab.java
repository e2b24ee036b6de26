/*
 * Power-calibration tab that reuses the generic Tab but swaps its start action, plot tabs and side
 * panel. Clicking start queues a START_POWERCAL request with ThreadManager. Results come back
 * through the public setters: setCalibrationTrace draws curves, setCalibrationString and
 * setNumberOfCalPoints fill the parameter panel, and setPowerCalMarker adds a chart marker. The
 * chart, its axes, the stored y range, seriesList, renderer and legend are shared by these
 * methods. The chart is built lazily by getpCalPanel, which adaptGui calls during construction.
 */
package dorrito.apph.gui.tabs;

import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.config.manager.PowerCalibManager;
import dorrito.apph.config.meas.RefMeas;
import dorrito.apph.data.APAxes;
import dorrito.apph.data.ISample;
import dorrito.apph.data.Marker3;
import dorrito.apph.gui.Gui;
import dorrito.apph.gui.Tab;
import dorrito.apph.gui.component.APLogAxis;
import dorrito.apph.gui.component.APXYLineAndShapeRenderer;
import dorrito.apph.gui.component.MarkerChartPanel;
import dorrito.apph.threadmanager.ThreadManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CalPowerTab extends Tab {
	
	private static final long serialVersionUID = 1L;
	private JPanel parametersPanel;
	private JTextArea pCalTextArea;
	private JTextField calPointCountTextField;
	
	private JPanel pCalPanel;
	private Range pCalRange;
	
	private XYSeriesCollection pCalData;
	private MarkerChartPanel pCalChartPanel;
	private JFreeChart pCalChart;
	
	private ValueAxis pCalXAxis;
	private ValueAxis pCalYAxis;
	
	/**
	 * One chart curve with its legend label and color; the label stays null until a trace is set,
	 * and a null label keeps the curve out of the legend.
	 */
	private class Plot {
		XYSeries series;
		String label;
		Color color;
	
		public Plot(XYSeries s, String l, Color c) {
			series = s;
			label = l;
			color = c;
		}
	}
	
	/**
	 * Entry i matches dataset series i and renderer series i, because entries are appended to
	 * seriesList and pCalData in the same loop.
	 */
	List<Plot> seriesList = new ArrayList<Plot>();
	/**
	 * Colors for trace indexes 1 to 12; a higher index gets a random hue with saturation and
	 * brightness 0.8.
	 */
	final Color[] seriesColorStart = new Color[] {
			new Color(0xff),
			new Color(0x80),
			new Color(0xff0000),
			new Color(0x800000),
			new Color(0x8800),
			new Color(0x4400),
			new Color(0x8888),
			new Color(0x4444),
			new Color(0x880088),
			new Color(0x440044),
			new Color(0xFF4500),
			new Color(0x882200)};
	
	public CalPowerTab(Gui gui) {
		super(gui);
		PowerCalibManager.initialize(this);
		adaptGui();
	}
	
	// -----------------------------------------------------------------------------------------------------------//
	// methods

	private void adaptGui() {
		// Drops every listener the base Tab attached, so a click only queues the power calibration
		// request at priority.
		for(ActionListener l : getStartButton().getActionListeners())
			getStartButton().removeActionListener(l);
		getStartButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ThreadManager.addMeasRequestPriority(ThreadManager.eMeasRequest.START_POWERCAL);
			}
		});
		
		getConnectivitySchematicButton().setVisible(false);
		
		// change axis and names
		getPlotTabbedPane().setTitleAt(getPlotTabbedPane().indexOfComponent(getPlotPanel().getTimePanel()), "Calibration Results");
		
		// Takes the generic plot, time, data, statistics, frequency and stat views out of the
		// tabbed pane before the calibration chart is added.
		getPlotTabbedPane().remove(getPlotPanel());
		getPlotTabbedPane().remove(getPlotPanel().getTimePanel());
		getPlotTabbedPane().remove(getPlotPanel().getDataPanel());
		getPlotTabbedPane().remove(getPlotPanel().getStatisticsPanel());
		getPlotTabbedPane().remove(getPlotPanel().getFreqPanel());
		getPlotTabbedPane().remove(getStatPanel());
		
		getPlotTabbedPane().add(getpCalPanel());
		getPlotTabbedPane().setTitleAt(getPlotTabbedPane().indexOfComponent(getpCalPanel()), "New Calibration Results");
		
		// layout
		removeAll();
		// Two columns: setup panel above the parameter panel on the left, both fixed at 460 px
		// wide, and the tabbed chart on the right spanning both rows; the second row grows.
		setLayout(new MigLayout("insets 0, hidemode 2", "[][]", "[][grow,fill]"));
		add(getSetupPanel(), String.format("w %d!", 460));
		add(getPlotTabbedPane(), "spany 2, grow, push, wrap");
		add(getListPanel(), String.format("w %d!, grow, pushy", 460));
	}

	private JPanel getpCalPanel() {
		if(pCalPanel == null) {
			pCalPanel = new JPanel();
		
			// The y axis starts on auto range here; this -1..1 value is applied only once
			// refreshTimeAxes runs.
			pCalRange = new Range(-1, 1);
			pCalData = new XYSeriesCollection();
			pCalChart = ChartFactory.createXYLineChart("", "", "", pCalData, PlotOrientation.VERTICAL, true, true, false);
			ConfigManager.colorizeChart(pCalChart);
			
			XYPlot plot = pCalChart.getXYPlot();
			plot.setDomainGridlinesVisible(true);
			plot.setRangeGridlinesVisible(true);
			
			pCalXAxis = new NumberAxis("Time [s]");
			// Starting x range 1e6 to 3e10 on a linear axis; each trace replaces it with its own
			// axes.xRange.
			setpCalXRange(new Range(1E06, 3E10));
			
			pCalYAxis = new NumberAxis("RAW Data []");
			pCalYAxis.setAutoRange(true);
			((NumberAxis) pCalYAxis).setAutoRangeIncludesZero(false);
		
			plot.setDomainAxis(pCalXAxis);
			plot.setRangeAxis(pCalYAxis);
			plot.setDomainMinorGridlinesVisible(true);
		
			pCalChartPanel = new MarkerChartPanel(pCalChart);
			pCalChartPanel.setMaximumDrawHeight(5000);
			pCalChartPanel.setMaximumDrawWidth(5000);
			pCalChartPanel.setMinimumDrawWidth(10);
			pCalChartPanel.setMinimumDrawHeight(10);
		
			pCalPanel.setLayout(new BorderLayout());
			pCalPanel.add(pCalChartPanel, BorderLayout.CENTER);
			pCalChartPanel.setMouseWheelEnabled(true);
			pCalChartPanel.setAutoscrolls(true);
			pCalChartPanel.updateUI();
			pCalChartPanel.setDomainZoomable(true);
			pCalChartPanel.setRangeZoomable(true);
			// This later call wins, so wheel zoom ends up off while drag zoom stays on for both
			// axes.
			pCalChartPanel.setMouseWheelEnabled(false);
			
			// seriesList is still empty here, so the first renderer has no per-series settings and
			// the legend is empty.
			refreshpCalRenderer();
			refreshpCalLegend();
		}
		return pCalPanel;
	}

	protected JPanel getListPanel() {
		if(parametersPanel == null) {
			parametersPanel = new JPanel();
			parametersPanel.setBorder(BorderFactory.createTitledBorder(null, "Parameters", TitledBorder.LEFT, TitledBorder.TOP, new Font("null", Font.BOLD, 12), Color.BLUE));
			parametersPanel.setLayout(new MigLayout("insets 0, hidemode 3", "", "top, align 50%"));
			
			// parametersPanel is already assigned, so these calls return it instead of recursing.
			getListPanel().add(new JLabel("Calibration Points"), "");
			getListPanel().add(getCalPointCountTextField(), "pushx, w 50!, wrap");
			getListPanel().add(new JScrollPane(getpCalTextArea()), "spanx, push, grow");
		}
		return parametersPanel;
	}
	
	private JTextField getCalPointCountTextField() {
		if(calPointCountTextField == null) {
			calPointCountTextField = new JTextField("0");
			calPointCountTextField.setEditable(false);
		}
		return calPointCountTextField;
	}
	
	private JTextArea getpCalTextArea() {
		if(pCalTextArea == null) {
			pCalTextArea = new JTextArea();
		}
		return pCalTextArea;
	}
	
	@Override
	public void setRefMeasurement(RefMeas refMeas) {
		
		RefMeas rm = refMeas;
		// SINGLE_A and SINGLE_B both map to the SINGLE entry; the loop matches items by
		// description and changes the selection only when it differs, and leaves it unchanged if
		// nothing matches.
		if(refMeas == RefMeas.SINGLE_A || refMeas == RefMeas.SINGLE_B)
			rm = RefMeas.SINGLE;
		else
			rm = refMeas;
		
		for(int i=0; i<getMeasurementSelectionComboBox().getItemCount(); ++i) {
			if( ! getMeasurementSelectionComboBox().getItemAt(i).equals(rm.getDesc())) continue;
			if(getMeasurementSelectionComboBox().getSelectedIndex() != i)
				getMeasurementSelectionComboBox().setSelectedIndex(i);
			break;
		}
	}
	
	public void setCalibrationString(String newStr) {
		getpCalTextArea().setText(newStr);
		// Moving the caret to the end makes the scroll pane show the newest text.
		getpCalTextArea().setCaretPosition(getpCalTextArea().getDocument().getLength());
	}
	
	public String getCalibrationString() {
		return pCalTextArea.getText();
	}
	
	public void setNumberOfCalPoints(int n) {
		getCalPointCountTextField().setText(String.format("%d", n));
	}
	
	@Override
	public void userSavePlotToFile() {
		JOptionPane.showMessageDialog(Gui.gui, "This tab doesn't support saving.", "Saving not supported.", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Swaps an axis only when its current type does not match the requested scale; a new axis
	 * starts with an empty label and default range, so the caller sets both afterwards.
	 */
	private void setpCalScale(ISample.eScale xScale, ISample.eScale yScale) {
		
		if(! (pCalXAxis instanceof APLogAxis)  && xScale == ISample.eScale.LOG) {
			pCalXAxis = new APLogAxis("");
			((APLogAxis) pCalXAxis).setMinorTickCount(10);
			((APLogAxis) pCalXAxis).setMinorTickMarksVisible(true);
			((APLogAxis) pCalXAxis).setBase(10.0);
			
			pCalChart.getXYPlot().setDomainAxis(pCalXAxis);
		}else if(! (pCalXAxis instanceof NumberAxis)  && xScale == ISample.eScale.LIN) {
			pCalXAxis = new NumberAxis("");
			
			pCalChart.getXYPlot().setDomainAxis(pCalXAxis);
		}
		
		if(! (pCalYAxis instanceof APLogAxis) && yScale == ISample.eScale.LOG) {
			pCalYAxis = new APLogAxis("");
			((APLogAxis) pCalYAxis).setMinorTickCount(10);
			((APLogAxis) pCalYAxis).setMinorTickMarksVisible(true);
			((APLogAxis) pCalYAxis).setBase(10.0);
			
			pCalChart.getXYPlot().setRangeAxis(pCalYAxis);
		}else if(! (pCalYAxis instanceof NumberAxis) && yScale == ISample.eScale.LIN) {
			pCalYAxis = new NumberAxis("");
			
			pCalChart.getXYPlot().setRangeAxis(pCalYAxis);
		}
		
	}
	
	protected void refreshpCalLegend() {
		// update legend
		LegendItemCollection legenditemcollection = new LegendItemCollection();
		LegendItem legenditem = null;  
		
		for(int i=0; i<seriesList.size(); ++i) {
			String label = seriesList.get(i).label;
			// Renderer series i and seriesList entry i share an index; hidden or unlabeled curves
			// are skipped.
			if( ! pCalChart.getXYPlot().getRenderer().isSeriesVisible(i) || label == null) continue;
			
			legenditem = new LegendItem(label, "-", null,null, new Rectangle(6, 6), seriesList.get(i).color);
			
			legenditemcollection.add(legenditem);
		}
		// Fixed items replace the chart's automatic legend, which would otherwise list the
		// placeholder names "series N".
		pCalChart.getXYPlot().setFixedLegendItems(legenditemcollection);
	}
	
	protected void setpCalXRange(Range range) {
		
		// Without this a linear axis would stretch its auto range to reach zero.
		if((pCalXAxis instanceof NumberAxis))
			((NumberAxis) pCalXAxis).setAutoRangeIncludesZero(false);
		 // range is null when auto range is selected
		if(range == null)
			pCalXAxis.setAutoRange(true);
		else
			pCalXAxis.setRange(range);
	}

	protected void setpCalYRange(Range range) {
		// Stored so refreshTimeAxes can reapply it; null selects auto range.
		pCalRange = range;
		refreshTimeAxes();
	}
	
	private void refreshTimeAxes() {
		if(pCalYAxis == null) return;
		// NullPointerException and IndexOutOfBoundsException are swallowed, leaving the axis as it
		// was.
		try {
			// range is null when auto range is selected
			if(pCalRange != null)
				pCalYAxis.setRange(pCalRange);
			else
				pCalYAxis.setAutoRange(true);
	
			if(pCalChart == null || pCalChart.getXYPlot() == null) return;
			pCalChart.getXYPlot().setRangeAxis(pCalYAxis);
		}catch (NullPointerException | IndexOutOfBoundsException e) {
		}
	}
	
	private void refreshpCalRenderer() {
		APXYLineAndShapeRenderer r = new APXYLineAndShapeRenderer();
		// Width 1 with round cap and round join (both constants are 1).
		Stroke stroke = new BasicStroke(1.0f, 1, 1);
		
		for(int i=0; i<seriesList.size(); ++i) {
			r.setSeriesStroke(i, stroke);
			// A zero-size shape means points draw no marker, only the connecting lines.
			r.setSeriesShape(i, new Rectangle(new Dimension(0,0)) );
			r.setSeriesPaint(i, seriesList.get(i).color);
			r.setSeriesVisible(i, true);
		}
		pCalChart.getXYPlot().setRenderer(r);
		
		// tool tip background color
		UIManager.put("ToolTip.background", new Color(0.9f,0.9f,0.9f));
		// These UIManager and ToolTipManager settings are global: tooltips appear at once and stay
		// until the mouse leaves, across the whole application.
		UIManager.put("ToolTip.font", null);
		// tool tip timings in milliseconds
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
		ToolTipManager.sharedInstance().setInitialDelay(0);
	}
	
	/**
	 * 
	 * @param index starts with 1
	 */
	public void setCalibrationTrace(final double[][] data, final String label, final APAxes axes, final int yMin, final int yMax, final int index) {
		// Every chart change runs on the Swing event thread, so callers may call from a
		// measurement thread. Null data only hides the curve at index-1.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if(data == null) {
					pCalChart.getXYPlot().getRenderer().setSeriesVisible(index-1, false);
					return;
				}
		
				setpCalScale(axes.xScale, axes.yScale);
				
				// apply new axis units
				pCalXAxis.setLabel(axes.xLabel + " [" + axes.xUnit.getName() + "]");
				pCalYAxis.setLabel(axes.yLabel + " [" + axes.yUnit.getName() + "]");
				
				XYDataItem[] dataSave = getPlotPanel().convert(data, 1);
				
				int prevSize = seriesList.size();
				// Appends placeholder curves with null labels until the list reaches index; with
				// two curves and index 4, "series 2" and "series 3" are added.
				while(index > seriesList.size()) {
					XYSeries series = new XYSeries(String.format("series %d", seriesList.size()));
					seriesList.add(new Plot(series,
											null, 
											(index <= seriesColorStart.length) ? seriesColorStart[index-1] : Color.getHSBColor((float) Math.random(), 0.8f, 0.8f)
											));
					pCalData.addSeries(series);
				}
				// The renderer is rebuilt only when curves were added, giving new indexes a stroke
				// and color and making every curve visible.
				if(index > prevSize)
					refreshpCalRenderer();
				
				seriesList.get(index-1).label = label;
				XYSeries series = seriesList.get(index-1).series;
				// Points are added without notification and one fireSeriesChanged follows, so the
				// chart redraws once instead of per point.
				series.clear();
				for(int i=0; i<dataSave.length; ++i)
				{
					series.add(dataSave[i], false);
				}
				series.fireSeriesChanged();
				pCalChart.getXYPlot().getRenderer().setSeriesVisible(index-1, true);
				setpCalXRange(axes.xRange);
				// yMin 0 and yMax 10 give a fixed 0..10 range; equal or reversed bounds fall back
				// to axes.yRange, where null means auto range.
				setpCalYRange((yMin<yMax) ? new Range(yMin, yMax) : axes.yRange);
				refreshpCalLegend();
			}
		});
	}
	
	public void setPowerCalMarker(Marker3 marker) {
		// Returns silently until the chart panel has been built by getpCalPanel.
		if(pCalChartPanel == null)
			return;
		
		ArrayList<Marker3> list = new ArrayList<>();
		list.add(marker);
		// Repaints the chart whenever the marker's x value changes.
		marker.addXValueListener(new Marker3.IListeners() {
			@Override
			public void valueChanged(double val) {
				pCalChartPanel.repaint();
			}
		});
		pCalChartPanel.setShowMarkerWindow(false);
		// The list holds only this marker, which becomes the marker shown on the chart.
		pCalChartPanel.setMarkers3(list, null, null);
		pCalChartPanel.repaint();
	}
}
