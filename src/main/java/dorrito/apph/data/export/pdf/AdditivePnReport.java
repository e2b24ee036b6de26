/*
 * Builds a three-page PDF report for an additive phase noise measurement from a live plot panel.
 * The first page holds DUT and parameter text, marker and spur tables, and a landscape chart
 * image. The second holds residual-noise jitter figures and the Allan chart. The third holds the
 * full data table. run builds the pages in order, closes the inherited document and then opens the
 * PDF. The chart image gets its overlays through a print callback that draws onto the chart's data
 * area, using the inherited dataset and plotPanel fields.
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

/* ####################################################
 * Desc:
 * Report for the measurment mode MODE_ADDITIVE_PHASENOISE
 */
public class AdditivePnReport extends BaseReport {

	/**
	 * Computed once when the class is initialized, so every report built in this run uses the
	 * strings in effect at that moment.
	 */
	private static final String REPORT_TITLE = String.format("%s %s - %s", OEMManager.getMeasurementTitle(), Lang.get( Lang.Str.SAVE_REPORT ), Lang.get( Lang.Str.MODE_ADDITIVE_PHASENOISE ));

	/* ===== Methods ==================================== */

	public AdditivePnReport(File file, PlotPanel plotPanel) {
		super( file, REPORT_TITLE, plotPanel );
	}

	/**
	 * If a page throws, the exception propagates after the document is closed, and openPDF is not
	 * reached.
	 */
	public void run() { 
		try {
			createPage1();
			createPage2();
			createPage3();
		} 
		finally { 
			// The document is closed even if building a page fails; the PDF is opened only after it is closed.
			document.close(); 
		}
		openPDF();
	}
	

	private void createPage1() { 
		addSectionTitle( Lang.get( Lang.Str.SAVE_MEASUREMENT ) );
		
		TextGroup.addToDocument( document, 
				getDutInformation(),
				getMeasureParamInfo() );
		
		// Both tables are built from the plot panel's current markers and spur list at the moment
		// the report runs.
		MarkerTable markerTable =  new MarkerTable( plotPanel.getMarkers() );
		SpurTable spurTable =  new SpurTable( plotPanel.getChartPanel().getSpurList() );
		KeyValueIdTable.addToDocument( document, List.of( 
				markerTable.createTable(), spurTable.createTable() ) );
		
		// The chart gets its own landscape page, and the page after it is switched back to
		// portrait for the statistics section.
		nextPageLandscape();
		addImage( getPlotChart().createImage() );
		nextPagePortrait();
	}
	
	private ReportChartPanel getPlotChart() {
		// The report panel reuses the live chart with its on-screen size, so axis-to-pixel
		// conversions in the callback match the displayed layout.
		ReportChartPanel chartPanel = new ReportChartPanel( plotPanel.getChartPanel().getChart(), plotPanel.getChartPanel().getSize() );
		chartPanel.SetPrintCallback( (g) -> { 
			drawInfoLabel( g, chartPanel.getScreenDataArea() );
			// drawMarkers leaves its 20-point font set on the graphics, so drawSpurNumbers, which
			// runs after it, measures and draws in that font.
			drawMarkers( g, chartPanel.getScreenDataArea() );
			drawSpurNumbers( g, chartPanel.getScreenDataArea() );
		} );
		return chartPanel;
	}
	
	private void drawInfoLabel( Graphics2D g2, Rectangle2D dataArea ) {
		// The baseline sits 2 px right of the data area's left edge and 3 px above its top, so the
		// label falls in the margin above the plot.
		int x = (int)( dataArea.getX() + 2 );
		int y = (int)( dataArea.getY() - 3 );
		Font oldFont = g2.getFont();
		g2.setColor( Color.BLACK );
		g2.setStroke( new BasicStroke( 1 ) );
		g2.setFont( g2.getFont().deriveFont( Font.BOLD, 16f ) );
		// Null device fields become empty text and a null GUI version becomes "-", giving for
		// example "<timestamp> -  (v) - GUI v-" when nothing is known.
		String infoText = String.format( "%s - %s - %s"
				, String.format( "%s", dataset.getMeasurementInfo().timeStamp == null ? "" : dataset.getMeasurementInfo().timeStamp )
				, String.format( "%s %s (v%s)"
						, dataset.getMeasurementInfo().deviceDescription == null ? "":dataset.getMeasurementInfo().deviceDescription
						, dataset.getMeasurementInfo().deviceSerial == null ? "":dataset.getMeasurementInfo().deviceSerial
						, dataset.getMeasurementInfo().deviceFW == null ? "":dataset.getMeasurementInfo().deviceFW )
				, String.format( "GUI v%s", dataset.getMeasurementInfo().guiVersion == null ? "-":dataset.getMeasurementInfo().guiVersion ) );
		g2.drawString( infoText, x, y );
		// Only the font is restored; the black color and 1-px stroke stay set for the later
		// callbacks.
		g2.setFont( oldFont );
	}
	
	private void drawMarkers( Graphics2D g2, Rectangle2D dataArea )
	{
		XYPlot plot = plotPanel.getChartPanel().getChart().getXYPlot();
		Range freqRange = plot.getDomainAxis().getRange();
		FontMetrics fontMetrics = g2.getFontMetrics();
		
		g2.setFont( g2.getFont().deriveFont( Font.PLAIN, 20f ) );
		
		plotPanel.getMarkers().forEach( marker -> { 
			// Markers are skipped when their frequency lies outside the visible domain axis, when
			// they are not in range, or when they are hidden.
			if ( marker.getFrequency() < freqRange.getLowerBound() ) return;
			if ( marker.getFrequency() > freqRange.getUpperBound() ) return;
			if ( !marker.isInRange() )      return;
			if ( !marker.isShowMarker() )   return;
			
			// Frequency and current value are mapped to pixel coordinates inside the data area,
			// using the axes' configured edges.
			int x = (int) plot.getDomainAxis().valueToJava2D( marker.getFrequency(), dataArea, plot.getDomainAxisEdge() );
			int y = (int) plot.getRangeAxis().valueToJava2D( marker.getCurrentValue(), dataArea, plot.getRangeAxisEdge() );
			
			// With r = 3 the dot is 6 px wide, and s = 24 makes the triangle 24 px tall with a
			// half-width of 4*24/11 = 8 px by integer division.
			int r = 3;
			int s = 8*r;
			
			/* Draw text box with number */
			String text = String.format( "%d", marker.number );
			int textWidth = fontMetrics.stringWidth( text );
			int ascent = fontMetrics.getAscent();
			int desent = fontMetrics.getDescent();
			int tx = x - textWidth/2;
			// The number box sits one line height below the marker point.
			int ty = y + fontMetrics.getHeight();
			g2.setColor( new Color( 1f, 1f, 1f, 0.5f ) );
			g2.fillRect( tx-5, ty - ascent, textWidth+2*5, ascent + desent );
			g2.setColor( Color.BLACK );
			g2.drawString( text, tx, ty );
			
			/* Display circle */
			int cx = x-r;
			int cy = y-r;
			int d = 2*r;
			g2.fillOval( cx, cy, d, d );
			
			/* Draw marker triangle pointing down */
			Polygon p = new Polygon();
			// The tip is at (int)(y - 3.15), for example 96 for y = 100, so it stops just above
			// the dot, while the base lies at y - 24.
			p.addPoint( x, (int)( y-3 - 0.05*r ) );
			p.addPoint( x - 4*s/11, y - s );
			p.addPoint( x + 4*s/11, y - s );
			g2.fill( p );
			
			/* Draw textbox with value above/below marker */
			text = marker.getValueString();
			textWidth = g2.getFontMetrics().stringWidth( text );
			tx = x - textWidth/2;
			// The value text goes 36 px above the point, and flips to 36 px below if its top would
			// come within 10 px of the image top. For example, y = 40 with ascent 15 gives ty = 4
			// and 4 - 15 < 10, so ty becomes 76.
			ty = (int) ( y - 1.5f * s );
			if ( ty - ascent < 10 )
				ty = (int) ( y + 1.5f * s );
			g2.setColor( new Color( 1f, 1f, 1f, 0.5f ) );
			g2.fillRect( tx-5, ty - ascent, textWidth+2*5, ascent + desent );
			g2.setColor( Color.BLACK );
			g2.drawString( marker.getValueString(), tx, ty );
		} );
	}
	
	/* Draw a number box above the spur */
	private void drawSpurNumbers( Graphics2D g2, Rectangle2D dataArea )
	{
		FontMetrics fontMetrics = g2.getFontMetrics();
		JFreeChart chart = plotPanel.getChartPanel().getChart();
		List<Spur2> spurList = plotPanel.getChartPanel().getSpurList();
		ISample.eUnit spurUnit = ConfigManager.getConfig().getMainPlotConfiguration().spurUnit;
		
		for (int i = 0; i < spurList.size(); i++)
		{
			// Spurs are labelled by their 1-based position in the chart panel's spur list.
			String text = String.format( "%d", i+1 );
			Spur2 spur = spurList.get( i );
			// The peak is read in the spur unit from the main plot configuration, and that value
			// is placed on the range axis.
			double peakValue = spur.getPeakValue( false, spurUnit );
			int x = (int) chart.getXYPlot().getDomainAxis().valueToJava2D( spur.getSpurFrequency(), dataArea, chart.getXYPlot().getDomainAxisEdge() );
			int y = (int) chart.getXYPlot().getRangeAxis().valueToJava2D( peakValue, dataArea, chart.getXYPlot().getRangeAxisEdge() );
			
			int textWidth = fontMetrics.stringWidth( text );
			int ascent = fontMetrics.getAscent();
			int desent = fontMetrics.getDescent();
			int tx = x - textWidth/2;
			// The outline box sits one line height above the peak, and the number's baseline is
			// drawn at the box's bottom edge, ty + ascent + descent.
			int ty = y - fontMetrics.getHeight();
			g2.setColor( new Color( 1f, 1f, 1f, 0.5f ) );
			g2.drawRect( tx, ty, textWidth, ascent + desent );
			g2.setColor( Color.BLUE );
			g2.drawString( text, tx, ty + ascent + desent );
		}
		
		// The color is reset because the loop leaves it blue.
		g2.setColor( Color.BLACK );
	}
	
	private TextGroup getDutInformation() {
		String title = Lang.get( Lang.Str.PLOT_BUTTON_DUTINFO );
		TextGroup group = new TextGroup( title );
		group.addRow( Lang.get( Lang.Str.SAVE_SELECTEDTRACE ), dataset.getName() );
		// Like the info label, this row shows a missing timestamp as empty text.
		group.addRow( Lang.get( Lang.Str.PLOT_WIN_INFO_DATE ), dataset.getMeasurementInfo().timeStamp == null ? "" : dataset.getMeasurementInfo().timeStamp.toString() );
		group.addRow( Lang.get( Lang.Str.PLOT_WIN_INFO_DUTFREQ ), Helper.freq2StrPrec( dataset.getMeasurementInfo().fC, 6 ) );
		group.addRow( Lang.get( Lang.Str.PLOT_WIN_INFO_DUTPOW ), formatPower() );
		return group;
	}
	
	private String formatPower() {
		// In pulsed mode the power is reported as not available instead of the stored value.
		return ConfigManager.getConfig().isPulsedEnabled() ? 
				Lang.get( Lang.Str.DIALOG_DATASETTOOLTIP_NA ) : 
				String.format( "%.1f %s", dataset.getMeasurementInfo().p, Lang.get( Lang.Str.UNIT_DBM ) );
	}

	
	private TextGroup getMeasureParamInfo() {
		String title = Lang.get( Lang.Str.SAVE_MEASPARAMS );
		TextGroup group = new TextGroup( title );
		group.addRow( Lang.get( Lang.Str.PLOT_WIN_INFO_KPHI ), formatKphi() );
		group.addRow( Lang.get( Lang.Str.PLOT_WIN_INFO_TUNESLOPE ), formatTuneSlope() );
		group.addRow( Lang.get( Lang.Str.PLOT_WIN_INFO_PLLBW ), formatPllBw() );
		group.addRow( Lang.get( Lang.Str.PLOT_WIN_INFO_CORR ), String.valueOf( dataset.getMeasurementInfo().corr ) );
		group.addRow( Lang.get( Lang.Str.PLOT_WIN_INFO_REF ), String.valueOf(dataset.getMeasurementInfo().reference.getReferenceMode()) );
		// The shift row appears only when a non-zero dB shift is applied to the dataset.
		if ( dataset.getShiftDB() != 0)
			group.addRow( Lang.get( Lang.Str.DIALOG_DATASETTOOLTIP_SHIFT ), String.format( "%.1f %s", dataset.getShiftDB(), Lang.get( Lang.Str.UNIT_DB ) ) );
		return group;
	}

	private String formatKphi() {
		// Channel A and B values are shown side by side as "A / B" with three decimals; the tune
		// slope below uses the same layout with no decimals.
		return String.format( "%.3f / %.3f %s/%s", dataset.getMeasurementInfo().kPhiA, dataset.getMeasurementInfo().kPhiB, Lang.get( Lang.Str.UNIT_VOLT ), Lang.get( Lang.Str.UNIT_RADIAN ) );
	}

	private String formatTuneSlope() {
		return String.format( "%.0f / %.0f %s/%s", dataset.getMeasurementInfo().sensA, dataset.getMeasurementInfo().sensB, Lang.get( Lang.Str.UNIT_HZ ), Lang.get( Lang.Str.UNIT_VOLT ) );
	}
	
	private String formatPllBw() {
		return String.format( "%.1f %s", dataset.getMeasurementInfo().fBW, Lang.get( Lang.Str.UNIT_HZ ) );
	}

	private void createPage2() { 
		addSectionTitle( Lang.get( Lang.Str.PLOT_BUTTON_STATISTICS) );
		
		TextGroup.addToDocument( document, 
				getResidualNoiseInfo() );
		
		// The statistics tab is refreshed before the Allan chart and its size are read for the
		// image.
		plotPanel.refreshStatisticsTab_wait();
		JFreeChart allanChart = plotPanel.getAllanChartPanel().getChart();
		Dimension allanSize = plotPanel.getAllanChartPanel().getSize();
		
		ReportChartPanel allanChartPanel =  new ReportChartPanel( allanChart, allanSize );
		addImage( allanChartPanel.createImage() );
		nextPage();
	}
	
	private BaseReport.TextGroup getResidualNoiseInfo() {
		String title = Lang.get( Lang.Str.SAVE_RESIDUALNOISE );
		BaseReport.TextGroup group = new BaseReport.TextGroup( title );
		group.addRow( Lang.get( Lang.Str.PLOT_STATISTICS_STAT_RANGE ), formatJitterRange() );
		group.addRow( Lang.get( Lang.Str.PLOT_WIN_STAT_RMSJITTER ), formatJitterRms() );
		// Math.toDegrees treats pm as radians; the result is shown with four decimals.
		group.addRow( Lang.get( Lang.Str.PLOT_WIN_STAT_PM ), String.format("%.4f %s", Math.toDegrees( plotPanel.getChartPanel().getJitter().pm ), Lang.get( Lang.Str.UNIT_DEGREE_SIGN ) ) );
		group.addRow( Lang.get( Lang.Str.PLOT_WIN_STAT_FM ), String.format("%s", APChartPanel2.getFreqStr( plotPanel.getChartPanel().getJitter().fm ) ) );
		group.addRow( Lang.get( Lang.Str.PLOT_WIN_STAT_INTEG ), formatJitterIntegral() );
		return group;
	}

	private String formatJitterRange() {
		return String.format( "%s - %s"
				, APChartPanel2.getFreqStr( plotPanel.getChartPanel().getJitter().range.getLowerBound() )
				, APChartPanel2.getFreqStr( plotPanel.getChartPanel().getJitter().range.getUpperBound() ) );
	}

	private String formatJitterRms() {
		// The jitter value is scaled by 1e12 for the picosecond label; for example, 1.5e-13 gives
		// "0.1500".
		return String.format( "%.4f %s"
				, plotPanel.getChartPanel().getJitter().jitter * 1e12
				, Lang.get( Lang.Str.UNIT_PICOSECOND ) );
	}

	private String formatJitterIntegral() {
		// The integration bandwidth is the width of the jitter range; for example, a range of 10
		// Hz to 1 MHz passes 999990 Hz to getFreqStr.
		return String.format( "%.1f %s / %s"
				, plotPanel.getChartPanel().getJitter().intPhn
				, Lang.get( Lang.Str.UNIT_DBC )
				, APChartPanel2.getFreqStr( plotPanel.getChartPanel().getJitter().range.getUpperBound() - plotPanel.getChartPanel().getJitter().range.getLowerBound() ) );
	}
	
	private void createPage3() {
		addSectionTitle( Lang.get( Lang.Str.SAVE_PNTABLE) );
		
		DataTable table = new DataTable( dataset.getFullData() );
		
		// The full data is split by build into a list of tables, which are then added to the
		// document together.
		List<KeyValueTable> tables = table.build( 56 );
		
		KeyValueTable.addToDocument( document, tables );
	}
	
	
}
