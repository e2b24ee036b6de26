/*
 * Builds a three-page PDF report of an absolute phase noise measurement from the current state of
 * the plot panel, using the document, dataset and plotPanel inherited from BaseReport. run creates
 * the pages in a fixed order. The first page holds DUT and parameter text plus the marker and spur
 * tables, then a landscape page carries the main chart with drawn-in overlays. The next page holds
 * residual noise and jitter statistics with the Allan chart, and the last holds the full trace as
 * a table. The document is always closed, and the PDF is opened only when every page was created
 * without an exception.
 */
package dorrito.apph.data.export.pdf;

import dorrito.apph.config.language.Lang;
import dorrito.apph.config.manager.ConfigManager;
import dorrito.apph.data.ISample;
import dorrito.apph.data.spur.Spur2;
import dorrito.apph.gui.PlotPanel;
import dorrito.apph.gui.chartpanel.APChartPanel2;
import dorrito.apph.security.OEMManager;
import dorrito.apph.threadmanager.Helper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;

public class AbsolutePnReport extends BaseReport{

	/**
	 * Computed once when the class is initialized, so the title uses the language active at that
	 * moment.
	 */
	private static final String REPORT_TITLE = String.format("%s %s - %s",
			OEMManager.getMeasurementTitle(), Lang.get(Lang.Str.SAVE_REPORT),
			Lang.get(Lang.Str.MODE_ABSOLUTE_PHASENOISE));
	
	public AbsolutePnReport(File outputFile, PlotPanel plotPanel) {
		super(outputFile, REPORT_TITLE, plotPanel);
	}

	@Override
	public void run() {
		// If a page throws, the finally block still closes the document, and the exception skips
		// openPDF.
		try {
			createPage1();
			createPage2();
			createPage3();
		} finally {
			document.close();
		}
		openPDF();
	}

	private void createPage1() {
		addSectionTitle(Lang.get(Lang.Str.SAVE_MEASUREMENT));
		TextGroup.addToDocument(document, getDutInformation(), getMeasureParamInfo());
		
		// Both tables are built from the markers and spur list shown on screen at the time the
		// report runs.
		final MarkerTable markerTable = new MarkerTable(plotPanel.getMarkers());
		final SpurTable spurTable = new SpurTable(plotPanel.getChartPanel().getSpurList());
		KeyValueIdTable.addToDocument(document, 
				List.of(markerTable.createTable(), spurTable.createTable()));
		// The chart image gets a landscape page; the following nextPagePortrait restores portrait
		// for the statistics page.
		nextPageLandscape();
		
		addImage(getPlotChart().createImage());
		nextPagePortrait();
	}
	
	/**
	 * The main chart is wrapped at its on-screen size, so the data area matches the one the user
	 * sees. The callback draws the info label, markers and spur numbers into the graphics it
	 * receives, placing them by pixel position within that data area.
	 */
	private ReportChartPanel getPlotChart(){
		final ReportChartPanel chartPanel = new ReportChartPanel(
				plotPanel.getChartPanel().getChart(),
				plotPanel.getChartPanel().getSize()
				);
		chartPanel.SetPrintCallback((g) -> {
			drawInfoLabel(g, chartPanel.getScreenDataArea());
			drawMarkers(g, chartPanel.getScreenDataArea());
			drawSpurNumbers(g, chartPanel.getScreenDataArea());
		});
		
		return chartPanel;
	}

	private void drawInfoLabel(Graphics2D g2d, Rectangle2D dataArea) {
		int labelX = (int) (dataArea.getX() + 2);
		int labelY = (int) (dataArea.getY() - 3);
		Font prevFont = g2d.getFont();
		
		g2d.setColor(Color.BLACK);
		g2d.setStroke(new BasicStroke(1));
		g2d.setFont(g2d.getFont().deriveFont(Font.BOLD, 16));
		String date = String.format("%s",
				dataset.getMeasurementInfo().timeStamp != null ? dataset.getMeasurementInfo().timeStamp : "");
		final String guiVersion = String.format("GUI v%s",
				dataset.getMeasurementInfo().guiVersion != null ? dataset.getMeasurementInfo().guiVersion : "-");
		final String dut = String.format("%s %s (v%s)",
				dataset.getMeasurementInfo().deviceDescription != null ? dataset.getMeasurementInfo().deviceDescription : "",
				dataset.getMeasurementInfo().deviceSerial != null ? dataset.getMeasurementInfo().deviceSerial : "",
				dataset.getMeasurementInfo().deviceFW != null ? dataset.getMeasurementInfo().deviceFW : ""); 
		
		g2d.drawString(String.format("%s - %s - %s", date, dut, guiVersion), labelX , labelY);
		//reset original font
		g2d.setFont(prevFont);
	}

	private void drawMarkers(Graphics2D g2d, Rectangle2D dataArea) {
		XYPlot xyPlot = plotPanel.getChartPanel().getChart().getXYPlot();
		Range xrange = xyPlot.getDomainAxis().getRange();
		FontMetrics metrics = g2d.getFontMetrics();
		g2d.setFont(g2d.getFont().deriveFont(Font.PLAIN, 20));
		
		plotPanel.getMarkers().forEach(m -> {
			// A marker is drawn only if its frequency lies inside the visible domain range, it
			// reports isInRange, and it is set to be shown.
			if (m.getFrequency() < xrange.getLowerBound()) {
				return;
			}
			if (m.getFrequency() > xrange.getUpperBound()) {
				return;
			}
			if (!m.isInRange()) {
				return;
			}
			if (!m.isShowMarker()) {
				return;
			}
			
			//use java2d values so that they directly match the pixels on the screen
			int x = (int) xyPlot.getDomainAxis().valueToJava2D(m.getFrequency(), dataArea, xyPlot.getDomainAxisEdge());
			int y = (int) xyPlot.getRangeAxis().valueToJava2D(m.getCurrentValue(), dataArea, xyPlot.getRangeAxisEdge());

			final int circleSize = 3;
			// With circleSize 3 this is 24 px. The triangle's base lies 24 px above the point, and
			// the value label sits 36 px from it.
			final int crosshairSize = 8*circleSize;//size of the marker triangle and offset of the value label
			
			String sMarkerNumber = String.format("%d", m.number);
			
			//marker number label
			int labelW = metrics.stringWidth(sMarkerNumber);
			int labelH = metrics.getAscent();
			int labelHd = metrics.getDescent();
			int labelX = x - labelW/2;
			// The number's baseline is one full line height below the marker point, so the number
			// appears under the dot.
			int labelY = y + metrics.getHeight(); //= leading + ascent + descent
			
			//draw transparent rect in background
			g2d.setColor(new Color(1f, 1f, 1f, .5f));
			// The half-transparent white box pads the text by 5 px on each side and spans from
			// ascent to descent around the baseline.
			g2d.fillRect(labelX-5, labelY-labelH, labelW+2*5, labelH+labelHd);
			//draw marker number
			g2d.setColor(Color.BLACK);
			g2d.drawString(sMarkerNumber, labelX, labelY);
			
			//draw marker position circle
			g2d.fillOval(x-circleSize, y-circleSize, 2*circleSize, 2*circleSize);
			
			//draw triangle above marker
			Polygon polygon = new Polygon();
			// For y = 100 the apex is (int)(96.85) = 96, 4 px above the point. 24*4/11 is 8 in
			// integer math, so the base runs from x-8 to x+8 at y-24.
			polygon.addPoint(x, (int) (y-3-circleSize*0.05));
			polygon.addPoint(x-crosshairSize*4/11, y-crosshairSize);
			polygon.addPoint(x+crosshairSize*4/11, y-crosshairSize);
			g2d.fill(polygon);
			
			//marker value label
			String sMarkerValue = m.getValueString();
			int markerValueW = g2d.getFontMetrics().stringWidth(sMarkerValue);
			labelX = x - markerValueW/2;
			labelY = (int) (y - 1.5f*crosshairSize);
			//place the value below the marker if it would leave the top of the image
			if(labelY-labelH < 10) {
				labelY = (int) (y + 1.5f*crosshairSize);
			}
			g2d.setColor(new Color(1f, 1f, 1f, .5f));
			g2d.fillRect(labelX-5, labelY-labelH, markerValueW+2*5, labelH+labelHd);
			g2d.setColor(Color.BLACK);
			g2d.drawString(m.getValueString(), labelX, labelY);
		});
	}
	
	/**
	 * Labels each spur with its 1-based index in the spur list. The label is placed above the
	 * spur's peak, using the peak value in the spur unit from the main plot configuration.
	 */
	private void drawSpurNumbers(Graphics2D g2d, Rectangle2D dataArea){
		FontMetrics metrics = g2d.getFontMetrics();
		
		JFreeChart jChart = plotPanel.getChartPanel().getChart();
		List<Spur2> spurList = plotPanel.getChartPanel().getSpurList();
		ISample.eUnit spurUnit = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;

		for(int index=0; index<spurList.size(); index++) {
			String spurNumber = String.format("%d", index+1);
			Spur2 spur = spurList.get(index);
			double peakValue = spur.getPeakValue(false, spurUnit);
			//get spur position in screen pixels 
			int x = (int)jChart.getXYPlot().getDomainAxis().valueToJava2D(spur.getSpurFrequency(), dataArea, jChart.getXYPlot().getDomainAxisEdge());
			int y = (int)jChart.getXYPlot().getRangeAxis().valueToJava2D(peakValue, dataArea, jChart.getXYPlot().getRangeAxisEdge());

			//spur number label
			int labelW = metrics.stringWidth(spurNumber);
			int labelH = metrics.getAscent();
			int labelHd = metrics.getDescent();
			int labelX = x - labelW/2;
			// labelY is the top of the outline box. Since the text baseline is at the box bottom
			// (top plus ascent plus descent), the box sits one line height above the spur point.
			int labelY = y - metrics.getHeight();
			
			//draw transparent rect outline around the label
			g2d.setColor(new Color(1f, 1f, 1f, .5f));
			g2d.drawRect(labelX, labelY, labelW, labelH+labelHd);
			//draw spur number
			g2d.setColor(Color.BLUE);
			g2d.drawString(spurNumber, labelX, labelY+labelH+labelHd);
		}
		
		// The color is set back to black so drawing after the callback does not continue in blue.
		g2d.setColor(Color.BLACK);
	}

	private TextGroup getDutInformation() {
		final String groupTitle = Lang.get(Lang.Str.PLOT_BUTTON_DUTINFO);
		final TextGroup textGroup = new TextGroup(groupTitle);
		
		//Measurement Description
		textGroup.addRow(Lang.get(Lang.Str.SAVE_SELECTEDTRACE), dataset.getName());
		// A missing timestamp is shown as empty text, as in the info label.
		textGroup.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_DATE),
				dataset.getMeasurementInfo().timeStamp != null ? dataset.getMeasurementInfo().timeStamp.toString() : "");
		textGroup.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_DUTFREQ), 
				Helper.freq2StrPrec(dataset.getMeasurementInfo().fC, 6.0));
		textGroup.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_DUTPOW), formatPower());
		return textGroup;
	}
	
	private String formatPower() {
		// With pulsed mode enabled in the configuration, the power row shows the not-available
		// text instead of the stored value.
		if (ConfigManager.getConfig().isPulsedEnabled()) {
			return Lang.get(Lang.Str.DIALOG_DATASETTOOLTIP_NA);
		} else {
			// Example: p = 7 gives "7.0" followed by the localized dBm unit.
			return String.format("%.1f %s", dataset.getMeasurementInfo().p, Lang.get(Lang.Str.UNIT_DBM));
		}
	}
	
	private TextGroup getMeasureParamInfo() {
		final String groupTitle = Lang.get(Lang.Str.SAVE_MEASPARAMS);
		final TextGroup textGroup = new TextGroup(groupTitle);
		
		textGroup.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_KPHI), formatKphi());
		textGroup.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_TUNESLOPE), formatTuneSlope());
		textGroup.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_PLLBW), formatPllBw());
		textGroup.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_CORR), String.valueOf(dataset.getMeasurementInfo().corr));
		textGroup.addRow(Lang.get(Lang.Str.PLOT_WIN_INFO_REF), String.valueOf(dataset.getMeasurementInfo().reference.getReferenceMode()));
		
		// The shift row appears only when a nonzero dB shift is applied to the dataset.
		if (dataset.getShiftDB() != 0) {
			textGroup.addRow(Lang.get(Lang.Str.DIALOG_DATASETTOOLTIP_SHIFT), 
					String.format("%.1f %s", dataset.getShiftDB(), Lang.get(Lang.Str.UNIT_DB)));
		}
		
		return textGroup;
	}
	
	private String formatKphi() {
		// Shows the A and B values with three decimals, e.g. 0.5 and 0.25 give "0.500 / 0.250"
		// followed by the localized volt/radian unit.
		return String.format("%.3f / %.3f %s/%s", 
				dataset.getMeasurementInfo().kPhiA, dataset.getMeasurementInfo().kPhiB,
				Lang.get(Lang.Str.UNIT_VOLT), Lang.get(Lang.Str.UNIT_RADIAN));
	}

	private String formatTuneSlope() {
		// Tune slopes are rounded to whole numbers, e.g. 1234.6 gives "1235".
		return String.format("%.0f / %.0f %s/%s",
				dataset.getMeasurementInfo().sensA, dataset.getMeasurementInfo().sensB,
				Lang.get(Lang.Str.UNIT_HZ), Lang.get(Lang.Str.UNIT_VOLT));
	}
	
	private String formatPllBw() {
		return String.format("%.1f %s", dataset.getMeasurementInfo().fBW, Lang.get(Lang.Str.UNIT_HZ));
	}
	
	private void createPage2() {
		addSectionTitle(Lang.get(Lang.Str.PLOT_BUTTON_STATISTICS));
		TextGroup.addToDocument(document, getResidualNoiseInfo());
		// The refresh comes after the residual noise text is built but before the Allan chart and
		// its size are read, so only the image depends on it.
		plotPanel.refreshStatisticsTab_wait();
		
		final JFreeChart chart = plotPanel.getAllanChartPanel().getChart();
		final Dimension dimension = plotPanel.getAllanChartPanel().getSize();
		addImage(new ReportChartPanel(chart, dimension).createImage());
		
		nextPage();
	}
	
	private TextGroup getResidualNoiseInfo() {
		final String groupTitle = Lang.get(Lang.Str.SAVE_RESIDUALNOISE);
		final TextGroup tG = new TextGroup(groupTitle);
		
		tG.addRow(Lang.get(Lang.Str.PLOT_STATISTICS_STAT_RANGE), formatJitterRange());
		tG.addRow(Lang.get(Lang.Str.PLOT_WIN_STAT_RMSJITTER), formatJitterRms());
		// toDegrees shows that pm is held in radians.
		tG.addRow(Lang.get(Lang.Str.PLOT_WIN_STAT_PM), 
				String.format("%.4f %s", Math.toDegrees(plotPanel.getChartPanel().getJitter().pm), Lang.get(Lang.Str.UNIT_DEGREE_SIGN)));
		tG.addRow(Lang.get(Lang.Str.PLOT_WIN_STAT_FM), 
				String.format("%s", APChartPanel2.getFreqStr(plotPanel.getChartPanel().getJitter().fm)));
		tG.addRow(Lang.get(Lang.Str.PLOT_WIN_STAT_INTEG), formatJitterIntegral());
		
		return tG;
	}

	private String formatJitterRange() {
		return String.format("%s - %s",
				APChartPanel2.getFreqStr(plotPanel.getChartPanel().getJitter().range.getLowerBound()),
				APChartPanel2.getFreqStr(plotPanel.getChartPanel().getJitter().range.getUpperBound()));
	}

	private String formatJitterRms() {
		// Scaling by 1e12 pairs with the picosecond unit, e.g. a jitter of 1.5e-13 prints as
		// "0.1500".
		return String.format("%.4f %s", plotPanel.getChartPanel().getJitter().jitter * 1e12, Lang.get(Lang.Str.UNIT_PICOSECOND));
	}

	private String formatJitterIntegral() {
		// The integrated phase noise is followed by the width of the integration range. For
		// example, a range of 10 kHz to 1 MHz prints the 990 kHz difference, formatted by
		// getFreqStr.
		return String.format("%.1f %s / %s",
				plotPanel.getChartPanel().getJitter().intPhn, Lang.get(Lang.Str.UNIT_DBC),
				APChartPanel2.getFreqStr(plotPanel.getChartPanel().getJitter().range.getUpperBound() -
										plotPanel.getChartPanel().getJitter().range.getLowerBound())
				);
	}
		
	private void createPage3() {
		addSectionTitle(Lang.get(Lang.Str.SAVE_PNTABLE));
		// The table is built from the dataset's full data, not from the visible chart range.
		final DataTable dataTable = new DataTable(dataset.getFullData());
		final List<KeyValueTable> tables = dataTable.build(56);
		KeyValueTable.addToDocument(document, tables);
	}
}
